/*
 * Stands in front of a rename or new-folder operation whose target path cannot be written to,
 * explains why and offers to grant access. The operation name and its target travel in the
 * arguments bundle built by the two static show methods. The Grant button asks the host activity
 * to start its access-granting flow without closing this dialog. Each time the dialog resumes,
 * including the first time, it rechecks whether the path is writable; if it is, it opens
 * RenameDialog or CreateFolderDialog and dismisses itself.
 */
package com.pridefen.uem.encryption.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.SDPermishionHandler;
import com.pridefen.uem.encryption.item.IconifiedListItem;
import com.pridefen.uem.encryption.utils.PridefenFileUtils;

public class WriteAccesDialog extends DialogFragment implements View.OnClickListener {
    public static final String KEY_OPERATION = "operation";
    public static final String KEY_ITEM_FOR_OPERATION = "item_for_operation";
    public static final String KEY_PATH_TO_RENAME = "path_to_rename";
    public static final String KEY_CURRENT_FOLDER = "current_folder";
    public static final String KEY_IS_FOLDER = "is_folder";
    public static final int RENAME = 1000;
    public static final int CREATE_FOLDER = 1001;
    private Operation operation;
    private IconifiedListItem item_for_operation;
    private String currentFolder;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // These defaults stay 0 and null only when the operation matches neither case below.
        int title = 0;
        String message = null;

        // valueOf parses the enum name stored by showDialogRename or showDialogCreateFolder; any
        // other string would throw IllegalArgumentException.
        operation = Operation.valueOf(getArguments().getString(KEY_OPERATION));
        // Only showDialogRename supplies this item, so it is null for CreateFolder and is used
        // only in the Rename branches.
        item_for_operation = getArguments().getParcelable(KEY_ITEM_FOR_OPERATION);

        switch (operation) {
            case Rename:
                String typeAffected = getString(item_for_operation.isFolder() ?
                        R.string.selected_folder : R.string.selected_file);

                String recommendationPart = getString(item_for_operation.isFolder() ?
                        R.string.recommendation_part_folder : R.string.recommendation_part_file);

                // The message joins two formatted parts: what cannot be done to the selected file
                // or folder, and the matching recommendation.
                message = getString(R.string.grant_permission_complex_message,
                        getString(R.string.permission_lack_rename, typeAffected),
                        getString(R.string.grant_permission_recommendation_complex, recommendationPart));

                title = R.string.operation_rename;
                break;

            case CreateFolder:
                currentFolder = getArguments().getString(KEY_CURRENT_FOLDER);
                message = getString(R.string.grant_permission_complex_message,
                        getString(R.string.permission_lack_destination_folder),
                        getString(R.string.grant_permission_recommendation_folder));
                title = R.string.operation_create_folder;
                break;

            default:
                break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        // Both buttons get null listeners here; onStart replaces their click handling, so pressing
        // Grant leaves the dialog open for the recheck in onResume.
        builder.setNeutralButton(R.string.grant_button, null);
        builder.setNegativeButton(R.string.cancel, null);

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // super.onStart has shown the dialog, so the buttons can be looked up now.
        AlertDialog dialog = (AlertDialog) getDialog();
        Button cancel = dialog.getButton(Dialog.BUTTON_NEGATIVE);
        Button grant = dialog.getButton(Dialog.BUTTON_NEUTRAL);
        // Button ids are set to their dialog constants so onClick can tell them apart
        if (cancel != null) {
            cancel.setId(Dialog.BUTTON_NEGATIVE);
            cancel.setOnClickListener(this);
        }
        if (grant != null) {
            grant.setOnClickListener(this);
            grant.setId(Dialog.BUTTON_NEUTRAL);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume the path may already be writable, and then the follow-up dialog
        // opens at once without any prompt.
        if (checkPermissionGranted()) {
            startOperation();
        }
    }

    private void startOperation() {
        switch (operation) {
            case Rename:
                RenameDialog.showDialog(getFragmentManager(), item_for_operation);
                // The follow-up dialog is added first, and this one is removed afterwards, so the
                // user goes straight from one to the other.
                this.dismissAllowingStateLoss();
                break;

            case CreateFolder:
                CreateFolderDialog.showDialog(getFragmentManager(), currentFolder);
                this.dismissAllowingStateLoss();
                break;

            default:
                break;
        }
    }

    /**
     * Writability is tested on the item's device path for Rename and on the current folder for
     * CreateFolder; any other operation counts as writable.
     */
    private boolean checkPermissionGranted() {
        boolean isWritable;
        switch (operation) {
            case Rename:
                isWritable = PridefenFileUtils.checkIsPathWritable(
                        item_for_operation.getPath_on_device(), getContext());
                break;

            case CreateFolder:
                isWritable = PridefenFileUtils.checkIsPathWritable(currentFolder, getContext());
                break;

            default:
                isWritable = true;
                break;
        }

        return isWritable;
    }

    public static void showDialogCreateFolder(FragmentManager manager, String currentFolder) {
        WriteAccesDialog dailog = new WriteAccesDialog();
        Bundle args = new Bundle();
        args.putString(KEY_OPERATION, Operation.CreateFolder.name());
        args.putString(KEY_CURRENT_FOLDER, currentFolder);
        dailog.setArguments(args);
        manager.beginTransaction().add(dailog, null).commitAllowingStateLoss();
    }

    public static void showDialogRename(FragmentManager manager, IconifiedListItem listItem) {
        WriteAccesDialog dailog = new WriteAccesDialog();
        Bundle args = new Bundle();
        args.putString(KEY_OPERATION, Operation.Rename.name());
        args.putParcelable(KEY_ITEM_FOR_OPERATION, listItem);
        dailog.setArguments(args);
        manager.beginTransaction().add(dailog, null).commitAllowingStateLoss();
    }

    public enum Operation {
        Rename,
        CreateFolder
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case Dialog.BUTTON_NEGATIVE:
                this.dismissAllowingStateLoss();
                break;
            case Dialog.BUTTON_NEUTRAL:
                ((SDPermishionHandler) getActivity()).throwGrandSDPgermishionIntent();
                break;
            default:
                break;
        }
    }
}
