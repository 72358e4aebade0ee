/*
 * Turns the buttons of a list fragment's multi-select menu into operations. Each action reads the
 * checked items from the fragment's adapter and checks preconditions such as KitKat storage
 * restrictions, an active key or internet access. It then either shows a dialog explaining the
 * refusal, or hands the items to the operations manager, a background queue or a cache held by the
 * application. Copy, move, upload and download stage buffers in the operation manager's cache
 * holder first, then open a directory picker or prepare dialog that carries the work on. The local
 * encrypt, encrypt-with and decrypt actions share one busy flag that rejects a new one while
 * another of them is running.
 */
package com.pridefen.uem.encryption.multiselectmenu.impl;

import android.os.AsyncTask;

import com.pridefen.uem.encryption.MainEncryptionActivity;
import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.bookmark.BMark;
import com.pridefen.uem.encryption.bookmark.BookmarkQueue;
import com.pridefen.uem.encryption.broadcastreceiver.UserInterfaceUpdateReceiver;
import com.pridefen.uem.encryption.cloud.UploadDownloadBuffer;
import com.pridefen.uem.encryption.crypto.cmkey.KeyManager;
import com.pridefen.uem.encryption.decrypteds.DecryptedEntriesQueue;
import com.pridefen.uem.encryption.decrypteds.DecryptedEntry;
import com.pridefen.uem.encryption.dialog.BaseAlertTextDialog;
import com.pridefen.uem.encryption.dialog.KeyIssueDialog;
import com.pridefen.uem.encryption.dialog.KitKatRestrictionsDialog;
import com.pridefen.uem.encryption.fragments.BaseCPMListFragment;
import com.pridefen.uem.encryption.fragments.BookmarksFragment;
import com.pridefen.uem.encryption.fragments.FileManagerFragment;
import com.pridefen.uem.encryption.fragments.adapter.IconifiedTextRecyclerViewAdapter;
import com.pridefen.uem.encryption.item.IconifiedListItem;
import com.pridefen.uem.encryption.item.IconifiedListItemHeader;
import com.pridefen.uem.encryption.itemoptionsmenu.ItemOption;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.multiselectmenu.MultiSelectMenuActionHandler;
import com.pridefen.uem.encryption.multiselectmenu.actions.Unbookmarker;
import com.pridefen.uem.encryption.operations.operationsmanager.OperationsManager;
import com.pridefen.uem.encryption.utils.PridefenFileUtils;
import com.pridefen.uem.encryption.utils.NetworkConnectionUtils;
import com.pridefen.uem.encryption.utils.PreferenceUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils.OperationType;
import com.pridefen.uem.encryption.utils.copymoveoperations.CopyMoveBuffer;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;

public class BaseMenuActionHandler implements MultiSelectMenuActionHandler {
    /**
     * Fragment that supplies everything the actions need: the adapter holding the selection, the
     * context, the fragment manager for dialogs, the storage type passed to the operations
     * manager, and action mode control.
     */
    private BaseCPMListFragment apiProvider;
    /**
     * Busy flag shared only by performActionEncrypt, performActionEncryptWith and
     * performActionDecrypt; each of their return paths sets it back to false.
     */
    private boolean executing;

    public BaseMenuActionHandler(BaseCPMListFragment apiProvider) {
        this.apiProvider = apiProvider;
    }

    @Override
    public boolean performActionSingleAction() {
        // Only a file manager can show the storage list, so other fragments always enter action
        // mode.
        if (apiProvider instanceof FileManagerFragment) {
            File returnedFile = apiProvider.getCurrentFolder();

            // A current folder named storage_list means the list shows storage roots rather than
            // files, so selection mode is refused and false is returned; a null folder does not
            // refuse.
            boolean isKitKat = returnedFile != null && returnedFile.getName().equals("storage_list");

            if (isKitKat) {
                return false;
            }
        }

        apiProvider.enterActionMode();

        return true;
    }

    @Override
    public boolean performActionEncrypt() {
        // A call arriving while any of the three guarded actions is still running is logged and
        // rejected with false, and nothing else happens.
        if (executing) {
            Log.i("pridefen.encryption", "MultiselectMenu: encrypt initiated, locked, rejecting");
            return false;
        } else {
            executing = true;
            Log.i("pridefen.encryption", "MultiselectMenu: encrypt initiated, executing");
        }

        ArrayList<IconifiedListItem> selected_items = new ArrayList<>();
        // The checked items are copied into a new list, so the operation works on a snapshot even
        // if the adapter's selection changes later.
        selected_items.addAll(apiProvider.getAdapter().getCheckedItems());
        MainEncryptionActivity a = (MainEncryptionActivity) apiProvider.getContext();

        // Dialog text depends on the selection: one folder picks the folder message, one file the
        // file message, and two or more items the plural message.
        if (apiProvider.getAdapter().isAllKitKatRestricted()) {
            int extender_id;
            if (selected_items.size() == 1) {
                IconifiedListItem item = selected_items.get(0);
                extender_id = item.isFolder() ? R.string.kitkat_restrictions_dialog_message_decryption_folder : R.string.kitkat_restrictions_dialog_message_decryption_file;
            } else {
                extender_id = R.string.kitkat_restrictions_dialog_message_decryption_items;
            }
            KitKatRestrictionsDialog.showDialog(apiProvider.getFragmentManager(), ItemOption.Options.Encrypt, extender_id);
            executing = false;
            return false;
        }

        // Without an active key, encryption cannot start; the dialog text names Items for two or
        // more selected, otherwise Folder or File from the single item.
        boolean not_key = !KeyManager.getInstance().hasActiveKey();
        if (not_key) {
            KeyIssueDialog.KeyIssueItem item;
            if (selected_items.size() > 1) {
                item = KeyIssueDialog.KeyIssueItem.Items;
            } else {
                item = selected_items.get(0).isFolder() ? KeyIssueDialog.KeyIssueItem.Folder : KeyIssueDialog.KeyIssueItem.File;
            }
            KeyIssueDialog.showNoKeyDialog(apiProvider.getFragmentManager(), OperationType.ENCRYPTION, item);
            executing = false;
            return false;
        }

        // Encryption is handed to the operations manager with the fragment's storage type; action
        // mode ends only after the hand-off.
        OperationsManager.getInstance().startEncryption(selected_items, apiProvider.getStorageType());
        apiProvider.exitActionMode();
        executing = false;
        return true;
    }

    @Override
    public boolean performActionEncryptWith() {
        if (executing) {
            Log.i("pridefen.encryption", "MultiselectMenu: encrypt initiated, locked, rejecting");
            return false;
        } else {
            executing = true;
            Log.i("pridefen.encryption", "MultiselectMenu: encrypt initiated, executing");
        }

        ArrayList<IconifiedListItem> selected_items = new ArrayList<>();
        selected_items.addAll(apiProvider.getAdapter().getCheckedItems());
        MainEncryptionActivity a = (MainEncryptionActivity) apiProvider.getContext();

        // Same KitKat check and message choice as in performActionEncrypt, shown under the Encrypt
        // option.
        if (apiProvider.getAdapter().isAllKitKatRestricted()) {
            int extender_id;
            if (selected_items.size() == 1) {
                IconifiedListItem item = selected_items.get(0);
                extender_id = item.isFolder() ? R.string.kitkat_restrictions_dialog_message_decryption_folder : R.string.kitkat_restrictions_dialog_message_decryption_file;
            } else {
                extender_id = R.string.kitkat_restrictions_dialog_message_decryption_items;
            }
            KitKatRestrictionsDialog.showDialog(apiProvider.getFragmentManager(), ItemOption.Options.Encrypt, extender_id);
            executing = false;
            return false;
        }

        // Unlike plain encryption, this path reaches the operations manager even when no key is
        // active.
        OperationsManager.getInstance().encryptWith(selected_items, apiProvider.getStorageType());
        apiProvider.exitActionMode();
        executing = false;
        return true;
    }

    @Override
    public boolean performActionDecrypt() {
        if (executing) {
            Log.i("pridefen.encryption", "MultiselectMenu: decrypt initiated, locked, rejecting");
            return false;
        } else {
            executing = true;
            Log.i("pridefen.encryption", "MultiselectMenu: decrypt initiated, executing");
        }

        ArrayList<IconifiedListItem> selected_items = new ArrayList<>(apiProvider.getAdapter().getCheckedItems());

        EncryptionApplication enc_app = EncryptionApplication.getApplication(apiProvider.getContext());

        // The KitKat check comes first, so a restricted selection is refused before either
        // decryption route is tried.
        if (apiProvider.getAdapter().isAllKitKatRestricted()) {
            int extender_id;
            if (selected_items.size() == 1) {
                IconifiedListItem item = selected_items.get(0);
                extender_id = item.isFolder() ? R.string.kitkat_restrictions_dialog_message_decryption_folder : R.string.kitkat_restrictions_dialog_message_decryption_file;
            } else {
                extender_id = R.string.kitkat_restrictions_dialog_message_decryption_items;
            }
            KitKatRestrictionsDialog.showDialog(apiProvider.getFragmentManager(), ItemOption.Options.Decrypt, extender_id);
            executing = false;
            return false;
        }

        // With no active key, decryption is still started, but through iterrativeDecrypt instead
        // of being refused as encryption is.
        if (!KeyManager.getInstance().hasActiveKey()) {
            OperationsManager.getInstance().iterrativeDecrypt(selected_items, apiProvider.getStorageType());
            executing = false;
            apiProvider.exitActionMode();
            return true;
        }
        if (apiProvider.getAdapter().isAllSelectedUndecryptable()) {
            OperationsManager.getInstance().iterrativeDecrypt(selected_items, apiProvider.getStorageType());
            executing = false;
            apiProvider.exitActionMode();
            return true;
        }

        // Reached only when a key is active and at least one selected item is not marked
        // undecryptable.
        OperationsManager.getInstance().startDecryption(selected_items, apiProvider.getStorageType());
        apiProvider.exitActionMode();
        executing = false;
        return true;
    }

    @Override
    public boolean performActionSend() {
        ArrayList<IconifiedListItem> selected_items = new ArrayList<>(apiProvider.getAdapter().getCheckedItems());

        ArrayList<File> fileToSend = new ArrayList<>();
        int unenc_count = 0;
        for (IconifiedListItem item : selected_items) {
            if (!item.isFolder() && item.isDownloaded()) {
                if (!item.isEncrypted()) {
                    unenc_count++;
                }
                File f1 = new File(item.getPath_on_device());
                fileToSend.add(f1);
            }
        }

        // Action mode ends before either the warning dialog or the send, so the selection is gone
        // whichever path is taken.
        apiProvider.exitActionMode();
        // The warning dialog is shown instead of sending only when at least one file is
        // unencrypted and the user preference asks for a warning; the dialog receives the full
        // file list and the count.
        if (unenc_count > 0 && PreferenceUtils.isShowWarningBeforeSend(apiProvider.getContext())) {
            BaseCPMListFragment.showEncryptDecryptBeforeOperationAlertDialog(apiProvider.getContext(), fileToSend,
                OperationType.SEND, unenc_count);
        } else {
            PridefenFileUtils.sendFiles((MainEncryptionActivity) apiProvider.getContext(), fileToSend);
        }

        return false;
    }

    @Override
    public boolean performActionDelete() {
        ArrayList<IconifiedListItem> selected_items = new ArrayList<>(apiProvider.getAdapter().getCheckedItems());

        if (apiProvider.getAdapter().isAllKitKatRestricted()) {
            // Action mode ends here before the restriction dialog, unlike the encrypt and decrypt
            // checks, which keep it open.
            apiProvider.exitActionMode();
            int extender_id;
            if (selected_items.size() == 1) {
                IconifiedListItem item = selected_items.get(0);
                extender_id = item.isFolder() ? R.string.kitkat_restrictions_dialog_message_delete_folder : R.string.kitkat_restrictions_dialog_message_delete_file;
            } else {
                extender_id = R.string.kitkat_restrictions_dialog_message_delete_items;
            }

            KitKatRestrictionsDialog.showDialog(apiProvider.getFragmentManager(), ItemOption.Options.Delete, extender_id);
            return false;
        }

        // Internet is required only when every selected item is a cloud item with a version in the
        // cloud; a mixed or local selection is deleted without a network check.
        if (apiProvider.getAdapter().isSelectedAllCloudItemsAndHasVersionInCloud()) {
            if (!NetworkConnectionUtils.isInternetAvailable(apiProvider.getContext())) {
                String title = apiProvider.getString(R.string.dialog_no_internet_title);
                String message = apiProvider.getString(R.string.dialog_no_internet_message);
                BaseAlertTextDialog.showAlertDialog(apiProvider.getFragmentManager(), title, message);
                // On no connection, the alert is shown and action mode stays open with the
                // selection intact.
                return false;
            }
        }

        OperationsManager.getInstance().startDeletion(selected_items, apiProvider.getStorageType());
        return false;
    }

    @Override
    public boolean performActionSelectAll() {
        // Both selection buttons refresh the action buttons afterwards, because what they enable
        // depends on the current selection.
        apiProvider.getAdapter().selectAll();
        apiProvider.updateActionButtons();
        return false;
    }

    @Override
    public boolean performActionDeselectAll() {
        apiProvider.getAdapter().clearSelection();
        apiProvider.updateActionButtons();
        return false;
    }

    @Override
    public boolean performActionBookmark() {
        final ArrayList<IconifiedListItem> items = new ArrayList<>(apiProvider.getAdapter().getCheckedItems());
        final ArrayList<IconifiedListItem> toBookmarkItems = new ArrayList<>();
        final EncryptionApplication app = EncryptionApplication.getApplication(apiProvider.getContext());

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Items already bookmarked are skipped, so only newly marked items enter the queue
                // and a repeated bookmark adds no duplicates.
                for (IconifiedListItem item : items) {
                    if (!item.isBookMarked()) {
                        item.setBookMarked(true);
                        toBookmarkItems.add(item);
                    }
                }
                // The interface is refreshed after the flags change and before queueing, so the
                // list shows the new bookmark state while the queue is still being filled.
                UserInterfaceUpdateReceiver.updateInterfaceLite(app);

                final Queue<BMark> bq = BookmarkQueue.getInstance().getQueue();
                for (IconifiedListItem entry : toBookmarkItems) {
                    bq.add(new BMark(entry.getItemHeader()));
                }
                // The operation manager is started only after every BMark is queued, so it sees
                // the whole batch.
                app.getOperationManager().startBookmarking();
            }
        });
        apiProvider.exitActionMode();
        return true;
    }

    @Override
    public boolean performActionUnbookmark() {
        final Unbookmarker unbookmarker = new Unbookmarker();
        if (apiProvider instanceof BookmarksFragment) {
            unbookmarker.unbookmarkWithRemoval(apiProvider.getAdapter());
        } else {
            unbookmarker.unbookmarkAndNotify(apiProvider.getAdapter());
        }
        apiProvider.exitActionMode();
        return true;
    }

    @Override
    public boolean performActionClear() {
        final WeakReference<IconifiedTextRecyclerViewAdapter> adapterWeakHVH = new WeakReference<>(apiProvider.getAdapter());

        // The list copy is taken before removeItems, so the background task still holds the items
        // after the adapter no longer does.
        final ArrayList<IconifiedListItem> itemsToClear = new ArrayList<>(adapterWeakHVH.get().getCheckedItems());
        adapterWeakHVH.get().removeItems(itemsToClear);

        Runnable task = new Runnable() {
            @Override
            public void run() {
                Queue<DecryptedEntry> deq = DecryptedEntriesQueue.getInstance().getQueue();
                for (IconifiedListItem item : itemsToClear) {
                    IconifiedListItemHeader ilh = item.getItemHeader();
                    deq.add(new DecryptedEntry(ilh));
                }
                EncryptionApplication.getApplication().getOperationManager().startRemovingDecryptedEntriesFromDB();
            }
        };
        Thread t = new Thread(task);
        // NORM_PRIORITY minus one gives a priority of 4 against the default 5, so this database
        // cleanup yields to normal threads.
        t.setPriority(Thread.NORM_PRIORITY - 1);
        t.start();
        apiProvider.exitActionMode();

        return false;
    }

    @Override
    public boolean performActionOverFlow() {
        // Toggles the overflow section: an expanded menu collapses and a collapsed one expands.
        if (apiProvider.getMultiselectMenu().isExpanded()) {
            apiProvider.getMultiselectMenu().collapseMenu();
        } else {
            apiProvider.getMultiselectMenu().expandMenu();
        }

        return false;
    }

    @Override
    public boolean performActionCopy() {
        ArrayList<IconifiedListItem> selected_items = new ArrayList<>(apiProvider.getAdapter().getCheckedItems());
        EncryptionApplication application = EncryptionApplication.getApplication(apiProvider.getContext());

        for (IconifiedListItem item : selected_items) {
            CopyMoveBuffer b = new CopyMoveBuffer(item.getItemHeader());
            application.getOperationManager().getCacheHolder().getTempCopyList().add(b);
        }

        apiProvider.exitActionMode();
        ((MainEncryptionActivity) apiProvider.getContext()).throwPickDirectoryIntent(OperationType.COPY);
        return false;
    }

    @Override
    public boolean performActionMove() {
        ArrayList<IconifiedListItem> selected_items = new ArrayList<>(apiProvider.getAdapter().getCheckedItems());
        EncryptionApplication application = EncryptionApplication.getApplication(apiProvider.getContext());

        if (apiProvider.getAdapter().isAllKitKatRestricted()) {
            int extender_id;
            if (selected_items.size() == 1) {
                IconifiedListItem item = selected_items.get(0);
                extender_id = item.isFolder() ? R.string.kitkat_restrictions_dialog_message_move_folder : R.string.kitkat_restrictions_dialog_message_move_file;
            } else {
                extender_id = R.string.kitkat_restrictions_dialog_message_move_items;
            }
            KitKatRestrictionsDialog.showDialog(apiProvider.getFragmentManager(), ItemOption.Options.Move, extender_id);
            return false;
        }

        for (IconifiedListItem item : selected_items) {
            CopyMoveBuffer b = new CopyMoveBuffer(item.getItemHeader());
            application.getOperationManager().getCacheHolder().getTempMoveList().add(b);
        }

        apiProvider.exitActionMode();
        ((MainEncryptionActivity) apiProvider.getContext()).throwPickDirectoryIntent(OperationType.MOVE);
        return false;
    }

    @Override
    public boolean performCloudActionEncrypt() {
        ArrayList<IconifiedListItem> selected_items = new ArrayList<>();
        selected_items.addAll(apiProvider.getAdapter().getCheckedItems());
        EncryptionApplication enc_app = EncryptionApplication.getApplication();
        MainEncryptionActivity a = (MainEncryptionActivity) apiProvider.getContext();

        boolean not_key = !KeyManager.getInstance().hasActiveKey();
        if (not_key) {
            KeyIssueDialog.KeyIssueItem item;
            if (selected_items.size() > 1) {
                item = KeyIssueDialog.KeyIssueItem.Items;
            } else {
                item = selected_items.get(0).isFolder() ? KeyIssueDialog.KeyIssueItem.Folder : KeyIssueDialog.KeyIssueItem.File;
            }
            KeyIssueDialog.showNoKeyDialog(apiProvider.getFragmentManager(), OperationType.ENCRYPTION, item);
            return false;
        }

        OperationsManager.getInstance().startEncryption(selected_items, apiProvider.getStorageType());

        apiProvider.exitActionMode();

        return true;
    }

    @Override
    public boolean performCloudActionDecrypt() {
        ArrayList<IconifiedListItem> selected_items = new ArrayList<>();
        selected_items.addAll(apiProvider.getAdapter().getCheckedItems());
        EncryptionApplication enc_app = EncryptionApplication.getApplication();

        if (!KeyManager.getInstance().hasActiveKey()) {
            OperationsManager.getInstance().iterrativeDecrypt(selected_items, apiProvider.getStorageType());
            apiProvider.exitActionMode();
            return true;
        }
        if (apiProvider.getAdapter().isAllSelectedUndecryptable()) {
            OperationsManager.getInstance().iterrativeDecrypt(selected_items, apiProvider.getStorageType());
            apiProvider.exitActionMode();
            return true;
        }

        OperationsManager.getInstance().startDecryption(selected_items, apiProvider.getStorageType());
        apiProvider.exitActionMode();
        return true;
    }

    @Override
    public boolean performCloudActionDelete() {
        ArrayList<IconifiedListItem> selected_items = new ArrayList<>(apiProvider.getAdapter().getCheckedItems());

        if (apiProvider.getAdapter().isAllKitKatRestricted()) {
            apiProvider.exitActionMode();

            int extender_id;
            if (selected_items.size() == 1) {
                IconifiedListItem item = selected_items.get(0);
                extender_id = item.isFolder() ? R.string.kitkat_restrictions_dialog_message_delete_folder : R.string.kitkat_restrictions_dialog_message_delete_file;
            } else {
                extender_id = R.string.kitkat_restrictions_dialog_message_delete_items;
            }

            KitKatRestrictionsDialog.showDialog(apiProvider.getFragmentManager(), ItemOption.Options.Delete, extender_id);
            return false;
        }

        OperationsManager.getInstance().startDeletion(selected_items, apiProvider.getStorageType());
        return false;
    }

    @Override
    public boolean performCloudActionSend() {
        // Cloud sending has no separate logic and uses the same downloaded-files-only rule as the
        // local send.
        return performActionSend();
    }

    @Override
    public boolean performActionUpload() {
        if (!NetworkConnectionUtils.isInternetAvailable(apiProvider.getContext())) {
            BaseCPMListFragment.showToast(apiProvider.getContext(), R.string.no_internet_connection_toast);
            return false;
        }
        ArrayList<IconifiedListItem> items = new ArrayList<>();
        items.addAll(apiProvider.getAdapter().getCheckedItems());
        boolean encrypt = false;
        // The preference decides the encrypt flag. always sets it to true and none to false.
        // warning leaves it false and first checks for unencrypted items; if there are none,
        // control falls out of the switch and uploads without encryption.
        switch (PreferenceUtils.getEncryptBeforeUpload(apiProvider.getContext())) {
            case always:
                encrypt = true;
                break;
            case none:
                encrypt = false;
                break;
            case warning:
                CopyOnWriteArrayList<UploadDownloadBuffer> buffers = new CopyOnWriteArrayList<>();
                int unencrypted_count = 0;
                String unencrypted_fileTitle = null;
                // Each unencrypted item raises the count and overwrites the title, so the dialog
                // gets the last one. For example, items A (unencrypted), B (encrypted) and C
                // (unencrypted) give a count of 2, title C and a total of 3.
                for (IconifiedListItem item : items) {
                    if (!item.isEncrypted()) {
                        unencrypted_count++;
                        unencrypted_fileTitle = item.getTitle();
                    }
                    // Cloud items take their size from the global metadata, local items from the
                    // item itself; the buffers are built with encryption off.
                    long size = item.isCloudItem()?item.getGlobalMeta().getSize():item.getSize();
                    UploadDownloadBuffer udl = new UploadDownloadBuffer(item.getCloudStorageType(), item.getPath_on_cloud(), size, false);
                    udl.setIsFolder(item.isFolder());
                    udl.setFileTitle(item.getTitle());
                    udl.setUser_visible_path(item.getUser_visible_path());
                    udl.setDownloaded(item.isDownloaded());
                    udl.setIsCloudItem(item.isCloudItem());
                    udl.setCloudConflictStates(item.getConflictStates());
                    buffers.add(udl);
                }
                apiProvider.exitActionMode();
                apiProvider.updateInterfaceLite();
                // With at least one unencrypted item, the unencrypted buffers are cached under
                // UPLOAD and the dialog takes over; the method returns here, so the buffers below
                // are not built.
                if (unencrypted_count > 0) {
                    EncryptionApplication.getApplication().getOperationManager().getCacheHolder().addListItemsToTheUploadDownloadPrepareCash(OperationType.UPLOAD, buffers);
                    BaseCPMListFragment.showEncryptBeforeUploadAlertDialog(apiProvider.getContext(),  OperationType.UPLOAD, unencrypted_count, unencrypted_fileTitle, buffers.size());
                    return false;
                }
        }

        // The buffers are built again, this time carrying the encrypt flag chosen above. Each
        // buffer copies the cloud storage type, cloud path, size, folder flag, title, visible
        // path, download state and conflict states of its item.
        CopyOnWriteArrayList<UploadDownloadBuffer> uploadDownloadBuffers = new CopyOnWriteArrayList<>();
        for (IconifiedListItem item : items) {
            long size;
            if(item.isCloudItem()) {
                size = item.getGlobalMeta().getSize();
            } else {
                size = item.getSize();
            }
            UploadDownloadBuffer udl = new UploadDownloadBuffer(item.getCloudStorageType(), item.getPath_on_cloud(), size, encrypt);
            udl.setIsFolder(item.isFolder());
            udl.setFileTitle(item.getTitle());
            udl.setUser_visible_path(item.getUser_visible_path());
            udl.setDownloaded(item.isDownloaded());
            udl.setIsCloudItem(item.isCloudItem());
            udl.setCloudConflictStates(item.getConflictStates());
            uploadDownloadBuffers.add(udl);
        }

        apiProvider.updateInterfaceLite();
        // An empty selection produces no buffers, so no dialog opens and only action mode is left.
        if (uploadDownloadBuffers.size() > 0) {
            // A key is needed only if encryption was requested. Without one, the key dialog is
            // chosen by selection size, nothing is cached, and action mode is left through
            // exitActionMode(true).
            if (encrypt && !KeyManager.getInstance().hasActiveKey()) {
                KeyIssueDialog.KeyIssueItem item;
                if (items.size() > 1) {
                    item = KeyIssueDialog.KeyIssueItem.Items;
                } else {
                    item = items.get(0).isFolder() ? KeyIssueDialog.KeyIssueItem.Folder : KeyIssueDialog.KeyIssueItem.File;
                }
                KeyIssueDialog.showNoKeyDialog(apiProvider.getFragmentManager(), OperationType.UPLOAD, item);
                apiProvider.exitActionMode(true);
                return false;
            }
            // The buffers go into the prepare cache under UPLOAD before the prepare dialog opens,
            // so that dialog finds them.
            EncryptionApplication.getApplication().getOperationManager().getCacheHolder().addListItemsToTheUploadDownloadPrepareCash(OperationType.UPLOAD, uploadDownloadBuffers);
            BaseCPMListFragment.showGenericPrepareDialogUploadDownload(apiProvider.getContext(), OperationType.UPLOAD);
        }
        apiProvider.exitActionMode();

        return false;
    }

    @Override
    public boolean performActionDownload() {
        if (!NetworkConnectionUtils.isInternetAvailable(apiProvider.getContext())) {
            String title = apiProvider.getString(R.string.dialog_no_internet_title);
            String message = apiProvider.getString(R.string.dialog_no_internet_message);
            BaseAlertTextDialog.showAlertDialog(apiProvider.getFragmentManager(), title, message);
            return false;
        }

        CopyOnWriteArrayList<UploadDownloadBuffer> uploadDownloadBuffers = new CopyOnWriteArrayList<>();
        ArrayList<IconifiedListItem> items = new ArrayList<>();
        EncryptionApplication application = EncryptionApplication.getApplication();
        items.addAll(apiProvider.getAdapter().getCheckedItems());
        for (IconifiedListItem item : items) {
            // For cloud items, the state cache records DOWNLOAD under the cloud path before the
            // buffers are built; local items get no state entry.
            if (item.isCloudItem()) {
                application.getOperationManager().getCacheHolder().getStateCacheHolder().setState(item.getPath_on_cloud(), OperationType.DOWNLOAD);
            }
            long size;
            if(item.isCloudItem()) {
                size = item.getGlobalMeta().getSize();
            } else {
                size = item.getSize();
            }
            UploadDownloadBuffer udl = new UploadDownloadBuffer(item.getCloudStorageType(), item.getPath_on_cloud(), size);
            udl.setIsFolder(item.isFolder());
            udl.setFileTitle(item.getTitle());
            udl.setUser_visible_path(item.getUser_visible_path());
            udl.setIsCloudItem(item.isCloudItem());
            udl.setCloudConflictStates(item.getConflictStates());
            udl.setDownloaded(item.isDownloaded());
            uploadDownloadBuffers.add(udl);
        }

        apiProvider.updateInterfaceLite();
        // Like upload, the buffers are cached under DOWNLOAD before the prepare dialog opens; an
        // empty selection only ends action mode.
        if (uploadDownloadBuffers.size() > 0) {
            EncryptionApplication.getApplication().getOperationManager().getCacheHolder().addListItemsToTheUploadDownloadPrepareCash(OperationType.DOWNLOAD, uploadDownloadBuffers);
            BaseCPMListFragment.showGenericPrepareDialogUploadDownload(apiProvider.getContext(), OperationType.DOWNLOAD);
        }
        apiProvider.exitActionMode();
        return false;
    }
}
