/*
 * Shows a permission dialog when a copy, move or open request includes items the app lacks storage
 * write access for, then starts the operation once the user grants access or skips those items.
 * onCreateDialog reads the operation, item list and conflict list from the fragment arguments and
 * builds the message. Each onStart rechecks the conflicts with CachedPermissionChecker, removes
 * the ones now permitted and sets allConflictsResolved, which onResume reads to start processing
 * at once. Skipping moves conflicted items out of the item list into preprocessed totals kept in
 * the arguments. startProcessing then fills the copy or move queue or the cloud open item, seeds
 * global progress and broadcasts the start.
 */
package com.pridefen.uem.encryption.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.pridefen.uem.encryption.MainEncryptionActivity;
import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.SDPermishionHandler;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.broadcastreceiver.StartOperationReceiver;
import com.pridefen.uem.encryption.broadcastreceiver.UserInterfaceUpdateReceiver;
import com.pridefen.uem.encryption.cloud.UploadDownloadBuffer;
import com.pridefen.uem.encryption.fragments.adapter.IconifiedTextRecyclerViewAdapter;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.queue.CopyQueue;
import com.pridefen.uem.encryption.queue.MoveQueue;
import com.pridefen.uem.encryption.storage.CachedPermissionChecker;
import com.pridefen.uem.encryption.utils.ProgressUtils;
import com.pridefen.uem.encryption.utils.copymoveoperations.CopyMoveBuffer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;

import org.apache.commons.lang3.StringUtils;

/**
 * The dialog's buttons keep their AlertDialog ids (-1, -2, -3) as view ids, so the single onClick
 * below can switch on them. Replacing the builder's click handling this way keeps the dialog open
 * after a grant click.
 */
public class PermissionForProcessDialog extends BaseLongOperationDialog implements View.OnClickListener {
    public static final String TAG = "PermissionForProcessDialog";
    public static final String KEY_COUNT = "count";
    public static final String KEY_DATA = "keyHash";
    public static final String KEY_OPERATION = "operation";
    public static final String KEY_CONFLICTS = "conflicts";
    public static final String KEY_SIZE = "totalSizeOfFileOrFolder";

    /**
     * These three keys hold the count, byte size and conflict list of items already accounted for
     * before processing. skipConflicts adds to them and writes them back into the same arguments
     * Bundle, and setupOperationData reports them as completed progress.
     */
    public static final String KEY_PREPROCESSED_SIZE = "preprocessed_size";
    public static final String KEY_PREPRECESSED_COUNT = "preprocessed_count";
    public static final String KEY_PREPRECESSED_CONFLICTS = "preprocessed_conflicts";

    private ArrayList<String> dataStringList;
    private ArrayList<Parcelable> dataParcelableList;
    /**
     * Holds ConflictItem entries and shrinks as permissions are found in
     * checkAllConflictsResolved. Its size against dataParcelableList decides the "all in conflict"
     * state.
     */
    private ArrayList<Parcelable> conflicts;
    private ProgressUtils.OperationType operation;
    private boolean allInConflict = false;
    /**
     * Set on every onStart by checkAllConflictsResolved and read in onResume, which runs after
     * onStart and so always sees a fresh value.
     */
    private boolean allConflictsResolved = false;
    /**
     * String resource id for the title, chosen by operation in initBaseValues; it stays 0 for an
     * operation type not handled there.
     */
    private int title;

    private Button positiveButton;
    private Button neutralButton;
    private Button negativeButton;

    /**
     * Builds the dialog from the arguments. The operation argument must be the name of an
     * OperationType constant, because valueOf throws otherwise. The three buttons get null
     * listeners here, and the real handlers are attached in onStart once the buttons exist.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        app = (EncryptionApplication) getActivity().getApplication();
        operation = ProgressUtils.OperationType.valueOf(getArguments().getString(KEY_OPERATION));
        initBaseValues(operation);

        String message = getMessageForOperation(operation);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.skip_conflict_action_name, null)
                .setNegativeButton(R.string.cancel, null)
                .setNeutralButton(R.string.grant_button, null);

        return alertDialogBuilder.create();
    }

    /**
     * super.onStart must come first because DialogFragment shows the dialog there, and getButton
     * gives null until the dialog has been created. The order inside matters too: conflicts are
     * rechecked before updateDialogUIState, so the message and the skip button reflect the
     * conflicts still left. The order applies again when the user returns from the document tree
     * picker.
     */
    @Override
    public void onStart() {
        super.onStart();
        AlertDialog dialog = (AlertDialog) getDialog();
        initButtons(dialog);
        checkAllConflictsResolved(operation);
        updateDialogUIState();
    }

    /**
     * When onStart found every conflict permitted, on the first show or after returning from the
     * picker, processing starts without user input and the dialog dismisses itself.
     */
    @Override
    public void onResume() {
        if (allConflictsResolved) {
            startProcessing(operation);
        }
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Skip first drops the conflicted items from the data list and records them as
            // preprocessed, then starts the operation with the remaining items.
            case Dialog.BUTTON_POSITIVE: // skip
                skipConflicts(operation);
                startProcessing(operation);
                break;

            case Dialog.BUTTON_NEGATIVE: // cancel
                getDialog().cancel();
                break;

            // Opens the system folder picker for a storage tree with persistable read and write
            // grants. The result is delivered to the hosting activity under
            // SDPermishionHandler.WRITE_REQUEST_CODE, not to this dialog. The host must be a
            // MainEncryptionActivity or the cast throws.
            case Dialog.BUTTON_NEUTRAL: // grant
                MainEncryptionActivity activity = (MainEncryptionActivity) getActivity();
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

                activity.startActivityForResult(intent, SDPermishionHandler.WRITE_REQUEST_CODE);
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    public ProgressUtils.OperationType getOperation() {
        return operation;
    }

    /**
     * Cancelling drops all cached item states for this operation and refreshes the interface, so
     * items marked as pending no longer show that state.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        app.getOperationManager().getCacheHolder().getStateCacheHolder().removeAllFor(operation);
        UserInterfaceUpdateReceiver.updateInterfaceLite(app);
        super.onCancel(dialog);
    }

    /**
     * All three handled operations read the same argument keys and differ only in title. Any other
     * operation type leaves both lists null, which later code would dereference.
     */
    private void initBaseValues(ProgressUtils.OperationType operation) {
        switch (operation) {
            case COPY:
                dataParcelableList = getArguments().getParcelableArrayList(KEY_DATA);
                conflicts = getArguments().getParcelableArrayList(KEY_CONFLICTS);
                title = R.string.operation_copying;
                break;

            case MOVE:
                dataParcelableList = getArguments().getParcelableArrayList(KEY_DATA);
                conflicts = getArguments().getParcelableArrayList(KEY_CONFLICTS);
                title = R.string.operation_moving;
                break;

            case OPEN:
                dataParcelableList = getArguments().getParcelableArrayList(KEY_DATA);
                conflicts = getArguments().getParcelableArrayList(KEY_CONFLICTS);
                title = R.string.operation_open;
                break;
        }
    }

    /**
     * Picks wording by item count and conflict state. For MOVE with 3 items and 3 conflicts the
     * message says all selected items lack access; with 3 items and 1 conflict it says some do. A
     * single item is cast to CopyMoveBuffer for COPY and MOVE and to UploadDownloadBuffer for
     * OPEN, and the wording names a file or a folder. An empty list makes the MOVE and OPEN
     * branches throw on get(0).
     */
    private String getMessageForOperation(ProgressUtils.OperationType operation) {
        String resultMessage = null;

        switch (operation) {
            case COPY:
                // COPY wording is about the destination only, defaulting to the plural phrase for
                // zero or several items.
                String selectedDestination = getString(R.string.selected_items_destination);

                if (dataParcelableList.size() == 1) {
                    CopyMoveBuffer one0 = (CopyMoveBuffer) dataParcelableList.get(0);
                    selectedDestination = getString(one0.isFolder() ? R.string.selected_folder_destination
                            : R.string.selected_file_destination);
                }

                resultMessage = getString(R.string.grant_permission_complex_message,
                        getString(R.string.permission_lack_destination_copy, selectedDestination),
                        getString(R.string.grant_permission_recommendation_destination));
                break;

            case MOVE:
                String selectedItems;
                String recommendationPartMove = getString(R.string.recommendation_part_items);

                if (dataParcelableList.size() > 1) {
                    selectedItems = getString(isAllInConflict(operation) ? R.string.selected_items
                            : R.string.selected_items_some);
                } else {
                    CopyMoveBuffer one0Move = (CopyMoveBuffer) dataParcelableList.get(0);
                    selectedItems = getString(one0Move.isFolder() ? R.string.selected_folder
                            : R.string.selected_file);
                    recommendationPartMove = getString(one0Move.isFolder() ? R.string.recommendation_part_folder
                            : R.string.recommendation_part_file);
                }

                resultMessage = getString(R.string.grant_permission_complex_message,
                        getString(R.string.permission_lack_move, selectedItems),
                        getString(R.string.grant_permission_recommendation_source_destination, recommendationPartMove));
                break;

            case OPEN:
                String selectedItemsOpen;
                String recommendationPartOpen = getString(R.string.recommendation_part_file);
                if (dataParcelableList.size() > 1) {
                    selectedItemsOpen = getString(isAllInConflict(operation) ? R.string.selected_items
                            : R.string.selected_items_some);
                } else {
                    UploadDownloadBuffer one0Open = (UploadDownloadBuffer) dataParcelableList.get(0);
                    selectedItemsOpen = getString(one0Open.isFolder() ? R.string.selected_folder
                            : R.string.selected_file);
                    recommendationPartOpen = getString(one0Open.isFolder() ? R.string.recommendation_part_folder
                            : R.string.recommendation_part_file);
                }

                resultMessage = getString(R.string.grant_permission_complex_message,
                        getString(R.string.permission_lack_open, selectedItemsOpen),
                        getString(R.string.grant_permission_recommendation_complex, recommendationPartOpen));
                break;

        }

        return resultMessage;
    }

    /**
     * Each button is fetched once; the null checks stop repeated onStart calls from re-fetching or
     * re-binding them. A button missing from the dialog is simply left unbound.
     */
    private void initButtons(AlertDialog dialog) {
        if (negativeButton == null) {
            negativeButton = dialog.getButton(Dialog.BUTTON_NEGATIVE);
            if (negativeButton != null) {
                negativeButton.setId(Dialog.BUTTON_NEGATIVE);
                negativeButton.setOnClickListener(this);
            }
        }
        if (neutralButton == null) {
            neutralButton = dialog.getButton(Dialog.BUTTON_NEUTRAL);
            if (neutralButton != null) {
                neutralButton.setOnClickListener(this);
                neutralButton.setId(Dialog.BUTTON_NEUTRAL);
            }
        }
        if (positiveButton == null) {
            positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
            if (positiveButton != null) {
                positiveButton.setOnClickListener(this);
                positiveButton.setId(Dialog.BUTTON_POSITIVE);
            }
        }
    }

    /**
     * The skip button is hidden when every item is in conflict, since skipping would leave nothing
     * to process. The message is rebuilt because conflicts may have shrunk since onCreateDialog,
     * changing "all" wording to "some".
     */
    private void updateDialogUIState() {
        allInConflict = isAllInConflict(operation);
        positiveButton.setVisibility(allInConflict ? View.GONE : View.VISIBLE);
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            String message = getMessageForOperation(operation);
            dialog.setMessage(message);
        }
    }

    /**
     * Compares sizes only. With 2 items and 2 conflicts it returns true; operation types not
     * listed return false.
     */
    private boolean isAllInConflict(ProgressUtils.OperationType operation) {
        boolean allInConflict = false;
        switch (operation) {
            case COPY:
                allInConflict = dataParcelableList.size() == conflicts.size();
                break;

            case MOVE:
                allInConflict = dataParcelableList.size() == conflicts.size();
                break;

            case OPEN:
                allInConflict = dataParcelableList.size() == conflicts.size();
                break;
        }

        return allInConflict;
    }

    /**
     * Iterates a copy of the conflicts so removing entries from the field during the loop does not
     * throw ConcurrentModificationException. An empty list counts as resolved for COPY and the
     * default branch, but not for MOVE.
     */
    private void checkAllConflictsResolved(ProgressUtils.OperationType operation) {
        List<Parcelable> conflicts = new ArrayList<Parcelable>(this.conflicts);
        CachedPermissionChecker checker = new CachedPermissionChecker();
        boolean allConflictsResolved = true;

        switch (operation) {
            case COPY:
                // COPY checks only the first conflict's destination and, if permitted, clears
                // every conflict, so all copy conflicts are taken to share that destination.
                if (conflicts.size() > 0) { // only destination conflict
                    ConflictItem item = (ConflictItem) conflicts.get(0);
                    String destPath = item.getDestPath();

                    if (checker.checkPathHasPermission(destPath, getActivity())) {
                        this.conflicts.clear();
                    } else {
                        allConflictsResolved = false;
                    }
                }
                break;

            case MOVE:
                boolean destinationGranted = false;

                // With no conflicts destinationGranted stays false, so a MOVE is reported
                // unresolved.
                if (conflicts.size() > 0) { // destination is granted if it is empty or already has permission
                    ConflictItem item = (ConflictItem) conflicts.get(0);
                    String destPath = item.getDestPath();
                    destinationGranted = TextUtils.isEmpty(destPath)
                            || checker.checkPathHasPermission(destPath, getActivity());
                }

                if (destinationGranted) {

                    Set<String> ofDirectories = new HashSet<String>();

                    // Each source is checked by its parent directory. Permitted ones are removed,
                    // and the loop goes on after a failure so every permitted source is removed in
                    // one pass.
                    for (Parcelable parcelable : conflicts) {
                        ConflictItem item = (ConflictItem) parcelable;
                        String sourcePath = item.getSrcPath();
                        File fileSrc = new File(sourcePath);
                        sourcePath = fileSrc.getParent();
                        if (checker.checkPathHasPermission(sourcePath, getContext())) {
                            this.conflicts.remove(item);
                        } else {
                            allConflictsResolved = false;
                        }
                    }

                } else {
                    allConflictsResolved = false;
                }
                break;

            default:

                Set<String> ofDirectories = new HashSet<String>();

                // Unlike MOVE, this loop stops at the first unpermitted source, so later conflicts
                // stay even if their folders are permitted.
                for (Parcelable parcelable : conflicts) {
                    ConflictItem item = (ConflictItem) parcelable;
                    String sourcePath = item.getSrcPath();
                    File fileSrc = new File(sourcePath);
                    sourcePath = fileSrc.getParent();
                    if (checker.checkPathHasPermission(sourcePath, getContext())) {
                        this.conflicts.remove(item);
                    } else {
                        allConflictsResolved = false;
                        break;
                    }
                }
        }
        this.allConflictsResolved = allConflictsResolved;
    }

    /**
     * dismissAllowingStateLoss avoids the exception a plain dismiss would throw if onResume runs
     * after the state has been saved.
     */
    private void startProcessing(final ProgressUtils.OperationType operation) {
        initProcessingData(operation);
        UserInterfaceUpdateReceiver.updateInterfaceLite(app);
        dismissAllowingStateLoss();
    }


    private void initProcessingData(ProgressUtils.OperationType operation) {
        switch (operation) {
            case COPY:
                initCopyProcessing();
                break;
            case MOVE:
                initMoveProcessing();
                break;
            case OPEN:
                initOpenProcessing();
                break;
        }
        // Broadcast only after the queue or open item has been filled, so the started operation
        // sees the new items.
        StartOperationReceiver.startOperation(getContext(), operation);
    }

    /**
     * init {@link CopyQueue} with data
     */
    private void initCopyProcessing() {
        // History is cleared only when no copy is running. A batch added to a running copy
        // therefore accumulates onto its progress instead of resetting it.
        if (!app.getOperationManager().isCopying()) {
            clearOperationHistory();
        }
        // Items go into the shared singleton queue; after a skip, dataParcelableList no longer
        // holds the skipped items.
        BlockingQueue<CopyMoveBuffer> templateQueue = CopyQueue.getInstance().getQueue();
        for (Parcelable parcelable : dataParcelableList) {
            templateQueue.add((CopyMoveBuffer) parcelable);
        }
        setupOperationData();
    }

    /**
     * init {@link MoveQueue} with data
     */
    private void initMoveProcessing() {
        if (!app.getOperationManager().isMoving()) {
            clearOperationHistory();
        }
        BlockingQueue<CopyMoveBuffer> templateQueue = MoveQueue.getInstance().getQueue();
        for (Parcelable parcelable : dataParcelableList) {
            templateQueue.add((CopyMoveBuffer) parcelable);
        }
        setupOperationData();
    }

    private void initOpenProcessing() {
        if (!app.getOperationManager().isOpening()) {
            clearOperationHistory();
        }
        // Only the first item is used, and an empty list makes get(0) throw.
        UploadDownloadBuffer buffer = (UploadDownloadBuffer) dataParcelableList.get(0);
        EncryptionApplication.getApplication().getOperationManager().getCacheHolder().setCloudOpenItem(buffer);
        setupOperationData();
    }

    private void skipConflicts(ProgressUtils.OperationType operation) {

        switch (operation) {
            // OPEN has nothing to skip, so processing starts with all items.
            case OPEN:
                break;
            case COPY: {
                long prepCount = getArguments().getLong(KEY_PREPRECESSED_COUNT);
                long prepSize = getArguments().getLong(KEY_PREPROCESSED_SIZE);
                ArrayList<Parcelable> prepConflicts = getArguments().getParcelableArrayList(KEY_PREPRECESSED_CONFLICTS);
                for (Parcelable parcelable : conflicts) {
                    ConflictItem item = (ConflictItem) parcelable;
                    CopyMoveBuffer buffer = new CopyMoveBuffer(item.getSrcPath(), item.getDestPath(), item.isFolder(), item.isCloudItem());
                    // The match is made through indexOf, i.e. equals on a buffer rebuilt from the
                    // conflict's source, destination, folder and cloud flags. Conflicts with no
                    // matching item are ignored here.
                    int index = dataParcelableList.indexOf(buffer);
                    if (index >= 0) {
                        buffer = (CopyMoveBuffer) dataParcelableList.remove(index);
                        // A folder counts each non-empty path in its file list. For files of 100
                        // and 50 bytes plus one empty entry, count grows by 2, size by 150, and
                        // two NO_WRITE_PERMISSION conflicts are added. An empty file list adds one
                        // conflict for the folder itself but no count.
                        if (buffer.isFolder()) {
                            for (String file: buffer.getFilesToProcess()) {
                                if (StringUtils.isEmpty(file)) {
                                    continue;
                                }
                                prepCount += 1;
                                prepConflicts.add(new ConflictItem(file,
                                        ProgressUtils.OperationType.COPY,
                                        ConflictItem.ConflictReason.NO_WRITE_PERMISSION));
                                if (!StringUtils.isEmpty(file)) {
                                    prepSize += new File(file).length();
                                }
                                app.getOperationManager().getCacheHolder().getStateCacheHolder().removeState(file);
                            }

                            app.getOperationManager().getCacheHolder().getStateCacheHolder().removeState(buffer.getSrc());
                            if (buffer.getFilesToProcess().size() == 0) {
                                prepConflicts.add(new ConflictItem(buffer.getSrc(),
                                        ProgressUtils.OperationType.COPY,
                                        ConflictItem.ConflictReason.NO_WRITE_PERMISSION));
                            }
                        }  else {
                            // A single file adds 1 to the count and its buffer size in bytes, plus
                            // one conflict.
                            prepCount += 1;
                            prepConflicts.add(new ConflictItem(buffer.getSrc(),
                                    ProgressUtils.OperationType.COPY,
                                    ConflictItem.ConflictReason.NO_WRITE_PERMISSION));
                            prepSize += buffer.getSize();
                            app.getOperationManager().getCacheHolder().getStateCacheHolder().removeState(buffer.getSrc());

                        }

                        IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(getContext(), buffer.getSrc());
                    }
                }
                // Written back into the arguments so setupOperationData reads the updated totals,
                // and so a later skip starts from them.
                getArguments().putLong(KEY_PREPRECESSED_COUNT, prepCount);
                getArguments().putLong(KEY_PREPROCESSED_SIZE, prepSize);
                getArguments().putParcelableArrayList(KEY_PREPRECESSED_CONFLICTS, prepConflicts);
            }
            break;
            case MOVE: {
                long prepCount = getArguments().getLong(KEY_PREPRECESSED_COUNT);
                long prepSize = getArguments().getLong(KEY_PREPROCESSED_SIZE);
                ArrayList<Parcelable> prepConflicts = getArguments().getParcelableArrayList(KEY_PREPRECESSED_CONFLICTS);
                for (Parcelable parcelable : conflicts) {
                    ConflictItem item = (ConflictItem) parcelable;
                    CopyMoveBuffer buffer = new CopyMoveBuffer(item.getSrcPath(), item.getDestPath(), item.isFolder(), item.isCloudItem());
                    int index = dataParcelableList.indexOf(buffer);
                    if (index >= 0) {
                        buffer = (CopyMoveBuffer) dataParcelableList.remove(index);
                        if (buffer.isFolder()) {
                            for (String file: buffer.getFilesToProcess()) {
                                if (StringUtils.isEmpty(file)) {
                                    continue;
                                }
                                prepCount += 1;
                                prepConflicts.add(new ConflictItem(file,
                                        ProgressUtils.OperationType.MOVE,
                                        ConflictItem.ConflictReason.NO_WRITE_PERMISSION));
                                if (!StringUtils.isEmpty(file)) {
                                    prepSize += new File(file).length();
                                }
                                app.getOperationManager().getCacheHolder().getStateCacheHolder().removeState(file);
                            }
                            app.getOperationManager().getCacheHolder().getStateCacheHolder().removeState(buffer.getSrc());
                            if (buffer.getFilesToProcess().size() == 0) {
                                prepConflicts.add(new ConflictItem(buffer.getSrc(),
                                        ProgressUtils.OperationType.MOVE,
                                        ConflictItem.ConflictReason.NO_WRITE_PERMISSION));
                            }
                        }  else {
                            prepCount = prepCount + 1;
                            prepConflicts.add(new ConflictItem(buffer.getSrc(),
                                    ProgressUtils.OperationType.MOVE,
                                    ConflictItem.ConflictReason.NO_WRITE_PERMISSION));
                            prepSize += buffer.getSize();
                            app.getOperationManager().getCacheHolder().getStateCacheHolder().removeState(buffer.getSrc());

                        }
                    }

                    // Unlike COPY, this refresh runs for every conflict, including ones not found
                    // in the list, using the rebuilt buffer's source path.
                    IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(getContext(), buffer.getSrc());
                }
                getArguments().putLong(KEY_PREPRECESSED_COUNT, prepCount);
                getArguments().putLong(KEY_PREPROCESSED_SIZE, prepSize);
                getArguments().putParcelableArrayList(KEY_PREPRECESSED_CONFLICTS, prepConflicts);
            }
            break;
        }

        UserInterfaceUpdateReceiver.updateInterfaceLite(getActivity());
    }

    /**
     * KEY_COUNT and KEY_SIZE add the batch totals of item count and bytes. The preprocessed values
     * are added as already completed, so skipped items still count toward those totals. With
     * totals of 10 items and 1000 bytes, and 2 skipped files of 150 bytes, progress starts at 2 of
     * 10 and 150 of 1000. Preprocessed conflicts go into history without changing progress.
     */
    private void setupOperationData() {
        long size = getArguments().getLong(KEY_COUNT);
        long preprocessedSizeInBytes = getArguments().getLong(KEY_SIZE);
        long preprocessedCount = getArguments().getLong(KEY_PREPRECESSED_COUNT);
        long preprocessedSize = getArguments().getLong(KEY_PREPROCESSED_SIZE);
        ArrayList<ConflictItem> preprocessedConflicts = getArguments().getParcelableArrayList(KEY_PREPRECESSED_CONFLICTS);

        ProgressUtils.addGlobalProgressByType(getActivity(), size, operation);
        ProgressUtils.addGlobalProgressByTypeInBytes(getActivity(), preprocessedSizeInBytes, operation);
        ProgressUtils.addGlobalProgressCompleteByType(getActivity(), preprocessedCount, operation);
        ProgressUtils.addGlobalProgressCompleteByTypeInBytes(getActivity(), preprocessedSize, operation);
        ProgressUtils.addConflictsToHistoryWithoutProgress(getActivity(), preprocessedConflicts, operation);
    }

    /**
     * Clear operation history - progress and conflicts
     */
    private void clearOperationHistory() {
        // Clears the conflict history and both global progress totals for this operation, before a
        // fresh batch adds its own.
        ProgressUtils.clearConflictsHistory(getActivity(), operation);
        ProgressUtils.clearGlobalProgressByType(getActivity(), operation);
        ProgressUtils.clearGlobalProgressByTypeInBytes(getActivity(), operation);
    }
}
