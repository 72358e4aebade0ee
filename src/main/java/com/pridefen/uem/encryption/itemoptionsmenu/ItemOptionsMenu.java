/*
 * Builds a popup row of action buttons anchored to one list item and routes each tap to a per-item
 * operation. The constructor inflates a container and adds one ItemOption per requested option. It
 * checks whether the item sits too close to the bottom of the visible display, and from that picks
 * the arrow image, the arrow position and the vertical offset. It then sizes the PopupWindow to
 * the item's visible width and to the item height plus the arrow. Taps are dispatched by view id
 * to an ItemOptionsClickHandler, which then closes the popup, while long presses only show a toast
 * naming the action. The nested ESItemOptionsClickHandler carries out those actions for one
 * IconifiedListItem: guard checks (KitKat restrictions, active key, internet, busy children, write
 * access) show dialogs, and otherwise it stages work in shared queues or caches and starts it
 * through OperationsManager.
 */
package com.pridefen.uem.encryption.itemoptionsmenu;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.pridefen.uem.encryption.MainEncryptionActivity;
import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.bookmark.BMark;
import com.pridefen.uem.encryption.bookmark.BookmarkQueue;
import com.pridefen.uem.encryption.bookmark.UnbookmarkQueue;
import com.pridefen.uem.encryption.cloud.UploadDownloadBuffer;
import com.pridefen.uem.encryption.crypto.cmkey.KeyManager;
import com.pridefen.uem.encryption.decrypteds.DecryptedEntriesQueue;
import com.pridefen.uem.encryption.decrypteds.DecryptedEntry;
import com.pridefen.uem.encryption.dialog.BaseAlertTextDialog;
import com.pridefen.uem.encryption.dialog.KeyIssueDialog;
import com.pridefen.uem.encryption.dialog.KitKatRestrictionsDialog;
import com.pridefen.uem.encryption.dialog.RenameDialog;
import com.pridefen.uem.encryption.dialog.WriteAccesDialog;
import com.pridefen.uem.encryption.enums.CloudFilesConflictStates;
import com.pridefen.uem.encryption.enums.CloudPathType;
import com.pridefen.uem.encryption.fragments.BaseCPMListFragment;
import com.pridefen.uem.encryption.fragments.BaseListFragment;
import com.pridefen.uem.encryption.fragments.adapter.IconifiedTextRecyclerViewAdapter;
import com.pridefen.uem.encryption.item.IconifiedListItem;
import com.pridefen.uem.encryption.item.IconifiedListItemHeader;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.operations.operationsmanager.OperationsManager;
import com.pridefen.uem.encryption.utils.PridefenFileUtils;
import com.pridefen.uem.encryption.utils.NetworkConnectionUtils;
import com.pridefen.uem.encryption.utils.OperationUtils;
import com.pridefen.uem.encryption.utils.PreferenceUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils.OperationType;
import com.pridefen.uem.encryption.utils.copymoveoperations.CopyMoveBuffer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Popup menu for one list row; acts as both click and long-click listener for every option view it
 * creates, so dispatch depends on each option view carrying one of the context_* ids handled
 * below.
 */
public class ItemOptionsMenu implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Anchor for the popup and source of context, resources, size and screen position; set to null
     * by releaseResources.
     */
    private View itemView;

    /**
     * Created once in the constructor and reused by showOptions and hideOptions; after
     * releaseResources it is null, so only isShown may still be called.
     */
    private PopupWindow optionsWindow;

    /**
     * Vertical offset passed to showAsDropDown, fixed once by initYOffset from the
     * bottom-alignment decision made at construction.
     */
    private int yOffset;

    /**
     * Inflated with a null parent, so it has no parent layout params; it becomes the PopupWindow
     * content and receives the arrow view.
     */
    private ViewGroup rootView;

    /**
     * Receiver of the option actions chosen in onClick; set to null by releaseResources.
     */
    private ItemOptionsClickHandler handler;

    /**
     * Reads the item's height and visible rectangles once, so the item must already be laid out;
     * with a height of 0 the popup would be only as tall as the arrow.
     */
    public ItemOptionsMenu(View item, List<ItemOption.Options> optionslist, ItemOptionsClickHandler clickHandler) {
        itemView = item;
        handler = clickHandler;
        LayoutInflater inflater = LayoutInflater.from(itemView.getContext());
        rootView = (ViewGroup)inflater.inflate(R.layout.item_options_container, null);
        LinearLayout container = (LinearLayout) rootView.findViewById(R.id.options_container);
        Resources r = itemView.getResources();

        // The popup height reserves room for the arrow on top of the item height, e.g. a 120 px
        // item with a 24 px arrow gives a 144 px popup.
        int px = r.getDimensionPixelSize(R.dimen.context_menu_arrow_size);
        int height = px + itemView.getHeight();
        // Options are added in list order; each gets weight 1 with wrap-content width, so any
        // spare width in the row is split equally among them.
        for (ItemOption.Options option : optionslist) {
            ItemOption view = ItemOption.get(itemView.getContext(), option);
            // This menu handles clicks for every option itself and tells them apart by view id.
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
            LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    1.0f);
            container.addView(view, llParams);
        }

        // Local visible rect width is used, so a row partly scrolled or clipped sideways gets a
        // popup only as wide as its visible part.
        Rect visibleRect = new Rect();
        itemView.getLocalVisibleRect(visibleRect);
        int menuWidth = visibleRect.width();

        // Computed once and shared by the arrow setup and the offset setup so the arrow direction
        // and the popup placement agree.
        boolean isBottomAllingned = isBottomAlligned();

        initSubmenuArrow(isBottomAllingned);

        initYOffset(isBottomAllingned);

        optionsWindow = new PopupWindow(rootView, menuWidth, height);
        optionsWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
    }

    /**
     * Shows the popup as a drop-down of the item shifted by yOffset; the window is reused, so it
     * can be shown again after hideOptions.
     */
    public void showOptions() {
        optionsWindow.showAsDropDown(itemView, 0, yOffset);
    }

    public void hideOptions() {
        optionsWindow.dismiss();
    }

    /**
     * Null check covers the state after releaseResources, where the window reference has been
     * dropped.
     */
    public boolean isShown() {
        return optionsWindow != null && optionsWindow.isShowing();
    }

    /**
     * Adds a fixed-size arrow image to the root, right-aligned with a right margin, as a pointer
     * toward the item.
     */
    private void initSubmenuArrow(boolean isBottomAllingned) {
        ImageView arrow = new ImageView(itemView.getContext());
        int px = arrow.getResources().getDimensionPixelSize(R.dimen.context_menu_arrow_size);
        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(px, px);
        int marginRight = arrow.getResources().getDimensionPixelSize(R.dimen.context_menu_arrow_margin_right);
        llParams.setMargins(0, 0, marginRight, 0);
        // When the menu is pushed above the item, the inverse arrow is used and placed at top
        // gravity; otherwise the normal arrow sits at bottom gravity.
        arrow.setImageResource(isBottomAllingned ? R.drawable.ic_submenu_arrow_inverse : R.drawable.ic_submenu_arrow);
        llParams.gravity = isBottomAllingned ? Gravity.RIGHT | Gravity.TOP : Gravity.RIGHT | Gravity.BOTTOM;
        arrow.setAlpha(0.95f);
        // Index 0 puts the arrow before the root's existing children; index 1 puts it after the
        // first child, which matches the flipped direction.
        rootView.addView(arrow, isBottomAllingned ? 1 : 0, llParams);
    }

    /**
     * Example with a 120 px item and a 24 px arrow: normally yOffset is -24, pulling the drop-down
     * up by the arrow size; when bottom-aligned it is -240, moving the popup up by two item
     * heights so it opens above the row.
     */
    private void initYOffset(boolean isBottomAllingned) {
        int px = itemView.getResources().getDimensionPixelSize(R.dimen.context_menu_arrow_size);
        int height = itemView.getHeight();
        yOffset = isBottomAllingned ? -2 * height : -1 * px;
    }

    /**
     * True when the space between the item's bottom and the bottom of the visible display frame is
     * no larger than the menu height, i.e. a normal drop-down would not fit below.
     */
    private boolean isBottomAlligned() {
        Rect rect = new Rect();
        itemView.getGlobalVisibleRect(rect);
        Rect displayFrame = new Rect();
        itemView.getWindowVisibleDisplayFrame(displayFrame);
        // Both rects are in screen coordinates, so the difference is the space left under the
        // item, e.g. frame bottom 1800 minus item bottom 1700 gives 100.
        int distanceFromBottom = displayFrame.bottom - rect.bottom;

        Resources r = itemView.getResources();
        int px = r.getDimensionPixelSize(R.dimen.context_menu_arrow_size);
        int menuHeight = rect.height() + px;
        // Continuing the example, a 100 px visible item plus a 24 px arrow gives 124, and 100 <=
        // 124 flips the menu above the item; equality also counts as not fitting.
        return distanceFromBottom <= menuHeight;
    }

    /**
     * Long press only shows a toast with the action's label and never runs the action; returning
     * true for every view consumes the event, including ids not listed.
     */
    @Override
    public boolean onLongClick(View view) {
        switch (view.getId()) {
            case R.id.context_bookmark:
                BaseListFragment.showToast(view.getContext(), R.string.action_bookmark);
                break;
            case R.id.context_clear:
                BaseListFragment.showToast(view.getContext(), R.string.action_clear);
                break;
            // Cloud and local variants of an action share one label string, so both decrypt ids
            // show the same toast.
            case R.id.context_cloud_decrypt:
                BaseListFragment.showToast(view.getContext(), R.string.action_decrypt);
                break;
            case R.id.context_cloud_delete:
                BaseListFragment.showToast(view.getContext(), R.string.action_delete);
                break;
            case R.id.context_cloud_encrypt:
                BaseListFragment.showToast(view.getContext(), R.string.action_encrypt);
                break;
            case R.id.context_cloud_rename:
                BaseListFragment.showToast(view.getContext(), R.string.action_rename);
                break;
            case R.id.context_copy:
                BaseListFragment.showToast(view.getContext(), R.string.action_copy);
                break;
            case R.id.context_decrypt:
                BaseListFragment.showToast(view.getContext(), R.string.action_decrypt);
                break;
            case R.id.context_delete:
                BaseListFragment.showToast(view.getContext(), R.string.action_delete);
                break;
            case R.id.context_download:
                BaseListFragment.showToast(view.getContext(), R.string.action_download);
                break;
            case R.id.context_encrypt:
                BaseListFragment.showToast(view.getContext(), R.string.action_encrypt);
                break;
            case R.id.context_encrypt_with:
                BaseListFragment.showToast(view.getContext(), R.string.action_encrypt_with);
                break;
            case R.id.context_move:
                BaseListFragment.showToast(view.getContext(), R.string.action_move);
                break;
            case R.id.context_rename:
                BaseListFragment.showToast(view.getContext(), R.string.action_rename);
                break;
            case R.id.context_send:
                BaseListFragment.showToast(view.getContext(), R.string.action_send);
                break;
            case R.id.context_unbookmark:
                BaseListFragment.showToast(view.getContext(), R.string.action_unbookmark);
                break;
            case R.id.context_upload:
                BaseListFragment.showToast(view.getContext(), R.string.action_upload);
                break;
        }
        return true;
    }

    /**
     * Runs the handler action for the tapped id and then closes the popup; an id with no case does
     * nothing and leaves the popup open.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The action runs before the popup is dismissed, so a dialog or picker it opens starts
            // while the menu is still visible.
            case R.id.context_bookmark:
                handler.performBookmark();
                hideOptions();
                break;
            case R.id.context_clear:
                handler.performClear();
                hideOptions();
                break;
            case R.id.context_cloud_decrypt:
                handler.performCloudDecrypt();
                hideOptions();
                break;
            case R.id.context_cloud_delete:
                handler.performCloudDelete();
                hideOptions();
                break;
            case R.id.context_cloud_encrypt:
                handler.performCloudEncrypt();
                hideOptions();
                break;
            case R.id.context_cloud_rename:
                handler.performCloudRename();
                hideOptions();
                break;
            case R.id.context_copy:
                handler.performCopy();
                hideOptions();
                break;
            case R.id.context_decrypt:
                handler.performDecrypt();
                hideOptions();
                break;
            case R.id.context_delete:
                handler.performDelete();
                hideOptions();
                break;
            case R.id.context_download:
                handler.performDownload();
                hideOptions();
                break;
            case R.id.context_encrypt:
                handler.performEncrypt();
                hideOptions();
                break;
            case R.id.context_encrypt_with:
                handler.performEncryptWith();
                hideOptions();
                break;
            case R.id.context_move:
                handler.performMove();
                hideOptions();
                break;
            case R.id.context_rename:
                handler.performRename();
                hideOptions();
                break;
            case R.id.context_send:
                handler.performSend();
                hideOptions();
                break;
            case R.id.context_unbookmark:
                handler.performUnbookmark();
                hideOptions();
                break;
            case R.id.context_upload:
                handler.performUpload();
                hideOptions();
                break;
        }
    }

    /**
     * Drops the window, anchor and handler references; showOptions, hideOptions or any click after
     * this would hit null fields, so call it only once the menu is finished with.
     */
    public void releaseResources() {
        optionsWindow = null;
        itemView = null;
        handler = null;
    }

    /**
     * Applies each menu action to the single item passed in, using the activity for dialogs,
     * intents and preferences, and the application object for its operation manager and
     * broadcasts.
     */
    public static class ESItemOptionsClickHandler implements ItemOptionsClickHandler {

        private MainEncryptionActivity activity;
        private IconifiedListItem itemData;
        private EncryptionApplication app;
        private FragmentManager fragmentManager;

        /**
         * The application object is cast to EncryptionApplication, so the activity must belong to
         * that application class.
         */
        public ESItemOptionsClickHandler(MainEncryptionActivity activity, IconifiedListItem item, FragmentManager fragMgr) {
            this.activity = activity;
            this.itemData = item;
            app = (EncryptionApplication) activity.getApplication();
            this.fragmentManager = fragMgr;
        }

        /**
         * Sends an app-wide broadcast carrying the item id so that whatever list shows the row can
         * redraw just that entry.
         */
        private void requestSingleItemViewUpdate(long id) {
            Intent intent = new Intent("com.pridefen.enryption.broadcast.UPDATE_SINGLEITEM_ACTION");
            intent.putExtra("singleitem_id", id);
            app.sendBroadcast(intent);
        }

        /**
         * Plain, unencrypted files trigger the encrypt-or-decrypt-before-send dialog when the
         * warning preference is on; encrypted files, or any file with the warning off, are sent
         * directly.
         */
        @Override
        public void performSend() {
            if (!itemData.isEncrypted() && PreferenceUtils.isShowWarningBeforeSend(activity)) {
                ArrayList<File> files = new ArrayList<>();
                files.add(new File(itemData.getPath_on_device()));
                // The dialog gets a one-element list and a count of 1 because exactly one item is
                // involved.
                BaseCPMListFragment.showEncryptDecryptBeforeOperationAlertDialog(activity, files, OperationType.SEND, 1);
            } else {
                File file = new File(itemData.getPath_on_device());
                PridefenFileUtils.sendFile(activity, file);
            }
        }

        /**
         * The flag is set and the row refreshed before the work is queued, so the star appears at
         * once while storage is updated in the background.
         */
        @Override
        public void performBookmark() {
            IconifiedListItemHeader curr_item_header = itemData.getItemHeader();
            BMark bookmark = new BMark(curr_item_header);
            itemData.setBookMarked(true);
            requestSingleItemViewUpdate(itemData.getItemId());
            // The bookmark must be in the shared queue before startBookmarking runs so the manager
            // finds it there.
            BookmarkQueue.getInstance().getQueue().add(bookmark);
            app.getOperationManager().startBookmarking();
        }

        /**
         * Queues a decrypted entry for the item and starts removing queued entries from the
         * database; the queue is the raw type, so no element type is checked.
         */
        @Override
        public void performClear() {
            Queue decryptedEntriesQueue = DecryptedEntriesQueue.getInstance().getQueue();
            IconifiedListItemHeader curr_item_header = itemData.getItemHeader();
            decryptedEntriesQueue.add(new DecryptedEntry(curr_item_header));
            app.getOperationManager().startRemovingDecryptedEntriesFromDB();
        }

        /**
         * Stages the item in the shared temp copy list, then opens the directory picker with COPY,
         * so the picked destination is applied to what was staged; unlike move, no KitKat check is
         * made.
         */
        @Override
        public void performCopy() {
            IconifiedListItemHeader curr_item_header = itemData.getItemHeader();
            CopyMoveBuffer cmBuffer = new CopyMoveBuffer(curr_item_header);
            app.getOperationManager().getCacheHolder().getTempCopyList().add(cmBuffer);
            Log.i("encryption.UI", "Starting single file copy, appHash = " + app.hashCode());
            activity.throwPickDirectoryIntent(OperationType.COPY);
        }

        /**
         * Decision order: a KitKat-restricted item shows a restriction dialog; with no active key,
         * iterrativeDecrypt is used; with a key, an encrypted file that is not decryptable also
         * goes to iterrativeDecrypt; everything else, including every folder, uses
         * startDecryption.
         */
        @Override
        public void performDecrypt() {
            if (itemData.isKitKatrestricted()) {
                // The dialog text depends on whether the item is a folder or a file, while the
                // option passed stays Decrypt.
                int message = itemData.isFolder() ? R.string.kitkat_restrictions_dialog_message_decryption_folder : R.string.kitkat_restrictions_dialog_message_decryption_file;
                KitKatRestrictionsDialog.showDialog(fragmentManager, ItemOption.Options.Decrypt, message);
                return;
            }
            KeyManager km = KeyManager.getInstance();
            if (!km.hasActiveKey()) {
                OperationsManager.getInstance().iterrativeDecrypt(itemData);
                return;
            }
            if (!itemData.isFolder() && itemData.isEncrypted() && !itemData.isDecryptable()) {
                OperationsManager.getInstance().iterrativeDecrypt(itemData);
            } else {
                OperationsManager.getInstance().startDecryption(itemData);
            }
        }

        /**
         * Only the KitKat restriction blocks deletion; otherwise deletion of the item starts at
         * once with no confirmation shown here.
         */
        @Override
        public void performDelete() {
            if (itemData.isKitKatrestricted()) {
                int message = itemData.isFolder() ? R.string.kitkat_restrictions_dialog_message_delete_folder : R.string.kitkat_restrictions_dialog_message_delete_file;
                KitKatRestrictionsDialog.showDialog(fragmentManager, ItemOption.Options.Delete, message);
                return;
            }
            OperationsManager.getInstance().startDeletion(itemData);
        }

        /**
         * Encryption needs an active key; without one the no-key dialog is shown, typed as Folder
         * or File for its wording, and nothing is started.
         */
        @Override
        public void performEncrypt() {
            if (itemData.isKitKatrestricted()) {
                int message = itemData.isFolder() ? R.string.kitkat_restrictions_dialog_message_encryption_folder : R.string.kitkat_restrictions_dialog_message_encryption_file;
                KitKatRestrictionsDialog.showDialog(fragmentManager, ItemOption.Options.Encrypt, message);
                return;
            }
            KeyManager km = KeyManager.getInstance();
            if (!km.hasActiveKey()) {
                KeyIssueDialog.KeyIssueItem type = itemData.isFolder() ? KeyIssueDialog.KeyIssueItem.Folder : KeyIssueDialog.KeyIssueItem.File;
                KeyIssueDialog.showNoKeyDialog(fragmentManager, OperationType.ENCRYPTION, type);
            } else {
                OperationsManager.getInstance().startEncryption(itemData);
            }
        }

        /**
         * Same staging as copy, but into the temp move list, with the picker opened for MOVE, and
         * guarded by the KitKat restriction first.
         */
        @Override
        public void performMove() {
            if (itemData.isKitKatrestricted()) {
                int message = itemData.isFolder() ? R.string.kitkat_restrictions_dialog_message_move_folder : R.string.kitkat_restrictions_dialog_message_move_file;
                KitKatRestrictionsDialog.showDialog(fragmentManager, ItemOption.Options.Move, message);
                return;
            }
            IconifiedListItemHeader curr_item_header = itemData.getItemHeader();
            CopyMoveBuffer cmBuffer = new CopyMoveBuffer(curr_item_header);
            app.getOperationManager().getCacheHolder().getTempMoveList().add(cmBuffer);

            activity.throwPickDirectoryIntent(OperationType.MOVE);
        }

        /**
         * Checks run in order and the first failing one shows its dialog and stops: KitKat
         * restriction, busy children under the path, then missing write access; only when all pass
         * is the rename dialog shown.
         */
        @Override
        public void performRename() {
            if (itemData.isKitKatrestricted()) {
                int message = itemData.isFolder() ? R.string.kitkat_restrictions_dialog_message_rename_folder : R.string.kitkat_restrictions_dialog_message_rename_file;
                KitKatRestrictionsDialog.showDialog(fragmentManager, ItemOption.Options.Rename, message);
                return;
            }
            // Passing null as the cloud type checks busy state for the local device path.
            if (OperationUtils.isChildBusy(itemData.getPath_on_device(), null, itemData.getStorageType())) {
                // The busy message is formatted with the past-tense operation name and shown under
                // the rename title.
                String message = this.activity.getString(R.string.busy_files_in_operation_folder_message, this.activity.getString(R.string.operation_renamed));
                BaseAlertTextDialog.showAlertDialog(fragmentManager, this.activity.getString(R.string.operation_rename), message);
                return;
            }
            // The write-access check applies only to paths outside internal storage on Android 5.0
            // (API 21) and later; internal paths and older releases skip it.
            boolean isInternalPath = PridefenFileUtils.isFileOnInternalStorage(new File(itemData.getPath_on_device()));
            if ( !isInternalPath && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !PridefenFileUtils.checkIsPathWritable(itemData.getPath_on_device(), this.activity)) {
                WriteAccesDialog.showDialogRename(fragmentManager, itemData);
                return;
            }
            RenameDialog.showDialog(fragmentManager, itemData);
        }

        /**
         * Mirrors performBookmark: clear the flag, refresh the row, queue the bookmark entry, then
         * start the unbookmark pass.
         */
        @Override
        public void performUnbookmark() {
            itemData.setBookMarked(false);
            requestSingleItemViewUpdate(itemData.getItemId());
            BMark bookmark = new BMark(itemData.getItemHeader());
            UnbookmarkQueue.getInstance().getQueue().add(bookmark);
            app.getOperationManager().startUnbookmarking();
        }

        /**
         * With no connection a toast is shown and nothing is queued; otherwise the
         * encrypt-before-upload preference picks one of three paths.
         */
        @Override
        public void performUpload() {
            if (!NetworkConnectionUtils.isInternetAvailable(activity)) {
                BaseListFragment.showToast(activity, R.string.no_internet_connection_toast);
                return;
            }
            boolean encryptBeforeUpload = false;
            switch (PreferenceUtils.getEncryptBeforeUpload(activity)) {
                // always and none only set the flag and fall through to the common upload code
                // after the switch.
                case always: {
                    encryptBeforeUpload = true;
                    break;
                }
                case none: {
                    encryptBeforeUpload = false;
                    break;
                }
                // The warning path builds its own buffer with encryption off and returns without
                // reaching the common code below.
                case warning: {
                    CopyOnWriteArrayList<UploadDownloadBuffer> bufferlist = new CopyOnWriteArrayList<>();
                    String filename = null;
                    int cursorCount = 0;
                    // Only an unencrypted item needs the warning, so the dialog gets a count of 1
                    // and the item's title; for an encrypted item these stay 0 and null and are
                    // not used.
                    if (!itemData.isEncrypted()) {
                        cursorCount = 1;
                        filename = itemData.getTitle();
                    }

                    // Cloud items take their size from the global metadata, other items from their
                    // own size field.
                    long fileSize = itemData.isCloudItem() ? itemData.getGlobalMeta().getSize() : itemData.getSize();
                    UploadDownloadBuffer buffer = new UploadDownloadBuffer(itemData.getCloudStorageType(),
                            itemData.getPath_on_cloud(), fileSize, false);
                    buffer.setIsFolder(itemData.isFolder());
                    buffer.setFileTitle(itemData.getTitle());
                    buffer.setUser_visible_path(itemData.getUser_visible_path());
                    buffer.setIsCloudItem(itemData.isCloudItem());
                    buffer.setDownloaded(itemData.isDownloaded());
                    buffer.setCloudConflictStates(itemData.getConflictStates());
                    bufferlist.add(buffer);
                    // For a plain item the buffer list is parked in the upload/download prepare
                    // cache and the encrypt-before-upload dialog is shown; an already encrypted
                    // item is uploaded at once as is.
                    if (!itemData.isEncrypted()) {
                        EncryptionApplication.getApplication().getOperationManager().getCacheHolder().addListItemsToTheUploadDownloadPrepareCash(OperationType.UPLOAD, bufferlist);
                        BaseCPMListFragment.showEncryptBeforeUploadAlertDialog(activity, OperationType.UPLOAD, cursorCount, filename, 1);
                    } else {
                        OperationsManager.getInstance().startUpload(buffer);
                    }
                    return;
                }
            }
            CopyOnWriteArrayList<UploadDownloadBuffer> bufferlist = new CopyOnWriteArrayList<>();

            long fileSize = itemData.isCloudItem() ? itemData.getGlobalMeta().getSize() : itemData.getSize();
            // The last constructor argument carries the preference choice, true for always and
            // false for none.
            UploadDownloadBuffer buffer = new UploadDownloadBuffer(itemData.getCloudStorageType(),
                    itemData.getPath_on_cloud(), fileSize, encryptBeforeUpload);
            buffer.setIsFolder(itemData.isFolder());
            buffer.setFileTitle(itemData.getTitle());
            buffer.setUser_visible_path(itemData.getUser_visible_path());
            buffer.setIsCloudItem(itemData.isCloudItem());
            buffer.setDownloaded(itemData.isDownloaded());
            buffer.setCloudConflictStates(itemData.getConflictStates());
            bufferlist.add(buffer);
            if (bufferlist.size() > 0) {
                KeyManager km = KeyManager.getInstance();
                // A missing key blocks the upload only when encryption was requested; with none
                // the upload starts regardless of key state.
                if (encryptBeforeUpload && !km.hasActiveKey()) {
                    KeyIssueDialog.KeyIssueItem keyType = itemData.isFolder() ? KeyIssueDialog.KeyIssueItem.Folder : KeyIssueDialog.KeyIssueItem.File;
                    KeyIssueDialog.showNoKeyDialog(fragmentManager, OperationType.UPLOAD, keyType);
                } else {
                    OperationsManager.getInstance().startUpload(buffer);
                }
            }
        }

        /**
         * Without internet an alert dialog is shown rather than a toast and no download is
         * started.
         */
        @Override
        public void performDownload() {
            if (!NetworkConnectionUtils.isInternetAvailable(activity)) {
                BaseAlertTextDialog.showAlertDialog(fragmentManager, activity.getString(R.string.dialog_no_internet_title), activity.getString(R.string.dialog_no_internet_message));
                return;
            }

            CopyOnWriteArrayList<UploadDownloadBuffer> bufferlist = new CopyOnWriteArrayList<>();

            long fileSize = itemData.isCloudItem() ? itemData.getGlobalMeta().getSize() : itemData.getSize();
            // Uses the constructor without an encryption flag, since downloading does not encrypt.
            UploadDownloadBuffer buffer = new UploadDownloadBuffer(itemData.getCloudStorageType(),
                    itemData.getPath_on_cloud(), fileSize);
            buffer.setIsFolder(itemData.isFolder());
            buffer.setFileTitle(itemData.getTitle());
            buffer.setUser_visible_path(itemData.getUser_visible_path());
            buffer.setIsCloudItem(itemData.isCloudItem());
            buffer.setDownloaded(itemData.isDownloaded());
            bufferlist.add(buffer);
            if (bufferlist.size() > 0) {
                // Conflict states are copied onto the buffer before its conflict map is read.
                buffer.setCloudConflictStates(itemData.getConflictStates());
                // When the map holds the None state, the item is first marked as downloading in
                // the state cache and its row refreshed by cloud path, then the download starts;
                // other conflict states start the download without that marking.
                if (buffer.getCloudItemConflictsMap().containsKey(CloudFilesConflictStates.None)) {
                    app.getOperationManager().getCacheHolder().getStateCacheHolder().setState(itemData.getPath_on_cloud(), OperationType.DOWNLOAD);
                    IconifiedTextRecyclerViewAdapter.updateItemByCloudPath(activity, itemData.getPath_on_cloud());
                }
                OperationsManager.getInstance().startDownload(buffer);
            }
        }

        /**
         * Same key check as performEncrypt but without the KitKat restriction guard.
         */
        @Override
        public void performCloudEncrypt() {
            KeyManager km = KeyManager.getInstance();
            if (!km.hasActiveKey()) {
                KeyIssueDialog.KeyIssueItem type = itemData.isFolder() ? KeyIssueDialog.KeyIssueItem.Folder : KeyIssueDialog.KeyIssueItem.File;
                KeyIssueDialog.showNoKeyDialog(fragmentManager, OperationType.ENCRYPTION, type);
            } else {
                OperationsManager.getInstance().startEncryption(itemData);
            }
        }

        /**
         * Same decision as performDecrypt without the KitKat guard: no active key, or an encrypted
         * non-decryptable file, goes to iterrativeDecrypt; otherwise startDecryption.
         */
        @Override
        public void performCloudDecrypt() {
            KeyManager km = KeyManager.getInstance();
            if (!km.hasActiveKey()) {
                OperationsManager.getInstance().iterrativeDecrypt(itemData);
                return;
            } else if (!itemData.isFolder() && itemData.isEncrypted() && !itemData.isDecryptable()) {
                OperationsManager.getInstance().iterrativeDecrypt(itemData);
                return;
            }
            OperationsManager.getInstance().startDecryption(itemData);
        }

        /**
         * A connection is required unless the conflict states include NoVersionInCloud; Network
         * path types open the rename dialog without the busy check, and other cloud types must
         * first pass the busy-children check on the cloud path.
         */
        @Override
        public void performCloudRename() {
            if (!itemData.getConflictStates().contains(CloudFilesConflictStates.NoVersionInCloud)) {
                if (!NetworkConnectionUtils.isInternetAvailable(activity)) {
                    BaseAlertTextDialog.showAlertDialog(fragmentManager, activity.getString(R.string.operation_rename), activity.getString(R.string.dialog_no_internet_message));
                    return;
                }
            }
            if (itemData.getCloudStorageType().getPathType().equals(CloudPathType.Network)) {
                // The rename dialog is requested by broadcasting an intent built from the item
                // instead of through the fragment manager used for local renames.
                Intent i = RenameDialog.getShowDialogIntent(itemData);
                activity.sendBroadcast(i);
                return;
            }
            if (OperationUtils.isChildBusy(itemData.getPath_on_cloud(), itemData.getCloudStorageType(),
                    itemData.getStorageType())) {
                String message = activity.getString(R.string.busy_files_in_operation_folder_message, activity.getString(R.string.operation_renamed));
                BaseAlertTextDialog.showAlertDialog(fragmentManager, activity.getString(R.string.operation_rename), message);
                return;
            }
            Intent i = RenameDialog.getShowDialogIntent(itemData);
            activity.sendBroadcast(i);
        }

        /**
         * As with cloud rename, the internet check is skipped when the conflict states include
         * NoVersionInCloud; here a toast is shown instead of a dialog.
         */
        @Override
        public void performCloudDelete() {
            if (!itemData.getConflictStates().contains(CloudFilesConflictStates.NoVersionInCloud)) {
                if (!NetworkConnectionUtils.isInternetAvailable(activity)) {
                    BaseListFragment.showToast(activity, R.string.no_internet_connection_toast);
                    return;
                }
            }
            OperationsManager.getInstance().startDeletion(itemData);
        }

        /**
         * Reuses the Encrypt option and the encryption messages for the KitKat restriction dialog;
         * otherwise hands the item to encryptWith without checking for an active key here.
         */
        @Override
        public void performEncryptWith() {
            if (itemData.isKitKatrestricted()) {
                int message = itemData.isFolder() ? R.string.kitkat_restrictions_dialog_message_encryption_folder : R.string.kitkat_restrictions_dialog_message_encryption_file;
                KitKatRestrictionsDialog.showDialog(fragmentManager, ItemOption.Options.Encrypt, message);
            } else {
                OperationsManager.getInstance().encryptWith(itemData);
            }
        }

    }

    /**
     * Seven kinds of list entry: plain, bookmarked and cloud files and folders, plus decrypted
     * entries.
     */
    public static enum ItemType {
        File,
        Folder,
        BookmarkedFile,
        BookmarkedFolder,
        Decrypted,
        CloudFolder,
        CloudFile
    }
}
