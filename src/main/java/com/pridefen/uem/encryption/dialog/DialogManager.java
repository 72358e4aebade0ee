/*
 * Shows the app's dialog fragments through one FragmentManager. Each show method builds a dialog,
 * gives it the passed or built arguments, and adds it under a fixed tag in its own transaction.
 * The tags let later calls find a dialog that is already there. The permission, cloud alert,
 * warning and key issue methods look up their own tag first, then either keep a dialog that is
 * showing or dismiss the old one before adding a new one. Every transaction opened here is
 * committed with commitAllowingStateLoss, so calls made after the host saved its state still
 * commit, but the change can be lost on state restore.
 */
package com.pridefen.uem.encryption.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.pridefen.uem.encryption.cache.OperationsPrepareInfoHolder;
import com.pridefen.uem.encryption.operations.result.dialogmanager.GenericOperationResultDialog;
import com.pridefen.uem.encryption.utils.ProgressUtils;

public class DialogManager {
    public static final  String TAG_PREPARE = "prepare";
    public static final  String TAG_PROGRESS = "progress";
    public static final  String TAG_RESULTS = "results";
    /**
     * Tag that showOpenAlertDialog uses both to add the cloud alert and to look for one that is
     * still on screen.
     */
    public static final  String TAG_CLOUD_ALERT = "cloud_alert";
    public static final  String TAG_CLOUD_ERROR = "cloud_error";
    public static final  String TAG_PERMISSION = "permission";

    /**
     * Every dialog is added to and looked up in this manager, so all tags below are only unique
     * within it; set once by the constructor.
     */
    private FragmentManager fragmentManager;

    public DialogManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }


    /*
    * show prepare dialog
    * use bundle to specify parameters
    * */
    public void showGenericPrepareDialog(Bundle arguments) {
        GenericPrepareDialog dialog = new GenericPrepareDialog();
        dialog.setArguments(arguments);
        // Non-cancelable, so back or an outside touch cannot close it; it must be closed through
        // closePrepareDialog or replaced by showGenericPrepareDialogUploadDownload, which both use
        // this same tag.
        dialog.setCancelable(false);
        fragmentManager.beginTransaction().add(dialog, "old_style_prepare_dialog").commitAllowingStateLoss();
    }

    public void closePrepareDialog() {
        Fragment prepareDialog = fragmentManager.findFragmentByTag("old_style_prepare_dialog");
        // Null when no prepare dialog was added or it is already gone; then the call does nothing.
        if(prepareDialog != null)
            fragmentManager.beginTransaction().remove(prepareDialog).commitAllowingStateLoss();
    }

    /*
    * show progress dialog
    * use bundle to specify parameters
    * */
    public void showGenericProgressDialog(Bundle arguments) {
        GenericProgressDialog dialog = new GenericProgressDialog();
        dialog.setArguments(arguments);
        // There is no lookup first, so each call adds another progress dialog under the same tag.
        fragmentManager.beginTransaction().add(dialog, "old_style_progress_dialog").commitAllowingStateLoss();
    }

    /*
    * show dialog with errors if needed and operation result
    * */
    public void showGenericResultDialog(Bundle arguments) {
        GenericOperationResultDialog dialog = new GenericOperationResultDialog();
        dialog.setArguments(arguments);
        fragmentManager.beginTransaction().add(dialog, "operations_result_dialog").commitAllowingStateLoss();
    }

    /*
    * show dialog with error message if there are no data to process
    * */
    public void showGenericNoDataToProcessDialog(ProgressUtils.OperationType operation) {
        GenericNoDataToProcessDialog dialogNoData = new GenericNoDataToProcessDialog();
        Bundle argument = new Bundle();
        // The operation travels as its enum name string, the only argument this dialog gets.
        argument.putString("operation", operation.name());
        dialogNoData.setArguments(argument);
        fragmentManager.beginTransaction().add(dialogNoData, "operations_no_data_dialog").commitAllowingStateLoss();
    }

    /*
    * show permission dialog for operation
    * */
    public void showGenericPermissionDialog(ProgressUtils.OperationType operation, @Deprecated Bundle extra) {
        boolean isDialogExist = false;
        // The cast requires that anything added under this tag is a PermissionForProcessDialog,
        // otherwise a ClassCastException is thrown.
        PermissionForProcessDialog fragment = (PermissionForProcessDialog) fragmentManager.findFragmentByTag(PermissionForProcessDialog.TAG);

        if(fragment != null) {
            // A dialog is kept only when it is visible and for the same operation. For example, a
            // visible dialog for another operation, or a fragment whose dialog is not showing, is
            // dismissed and removed, and a fresh one is added.
            if(fragment.getDialog() != null && fragment.getDialog().isShowing() && fragment.getOperation().equals(operation))
                isDialogExist = true;
            else if(fragment != null) {
                fragment.dismissAllowingStateLoss();
                fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
        }

        if(isDialogExist)
            return;

        // The arguments come from the prepare-info cache for this operation; the extra bundle is
        // not read.
        Bundle args = OperationsPrepareInfoHolder.getInstance().getCache(operation);
        PermissionForProcessDialog permissionDialog = new PermissionForProcessDialog();
        permissionDialog.setArguments(args);
        fragmentManager.beginTransaction().add(permissionDialog, PermissionForProcessDialog.TAG).commitAllowingStateLoss();
    }

    public void showOpenAlertDialog(Bundle bundle) {
        boolean isDialogExist = false;
        Fragment fragment = fragmentManager.findFragmentByTag(DialogManager.TAG_CLOUD_ALERT);

        CloudOpenAlertDialog cloudOpenAlert = fragment != null ? (CloudOpenAlertDialog) fragment : null;

        // Same keep-or-replace rule as the permission dialog, but without an operation check: any
        // visible cloud alert blocks a new one.
        if(cloudOpenAlert != null) {
            if(cloudOpenAlert.getDialog() != null && cloudOpenAlert.getDialog().isShowing())
                isDialogExist = true;
            else if(cloudOpenAlert != null) {
                cloudOpenAlert.dismissAllowingStateLoss();
                fragmentManager.beginTransaction().remove(cloudOpenAlert).commitAllowingStateLoss();
            }
        }

        if(isDialogExist)
            return;

        cloudOpenAlert = new CloudOpenAlertDialog();
        cloudOpenAlert.setArguments(bundle);
        fragmentManager.beginTransaction().add(cloudOpenAlert, DialogManager.TAG_CLOUD_ALERT).commitAllowingStateLoss();
    }

    /*
    * show dialog for prepare upload / download operations
    * */
    public void showGenericPrepareDialogUploadDownload(Bundle arguments) {
        Fragment prepareDialog = fragmentManager.findFragmentByTag("old_style_prepare_dialog");
        // The old prepare dialog is only dismissed here, with no separate remove transaction as in
        // closePrepareDialog; a new non-cancelable one is then added under the same tag.
        if(prepareDialog != null) {
            ((DialogFragment)prepareDialog).dismissAllowingStateLoss();
        }

        GenericPrepareDialog dialog = new GenericPrepareDialog();
        dialog.setArguments(arguments);
        dialog.setCancelable(false);
        fragmentManager.beginTransaction().add(dialog, "old_style_prepare_dialog").commitAllowingStateLoss();
    }

    /*
    * show confirmation dialog for encryption before upload operation
    * ask user to choose upload or encrypt and upload
    * */
    public void showEncryptBeforeUploadAlertDialog(Bundle arguments) {
        EncryptBeforeUploadSendDialog encryptBeforeUpload = new EncryptBeforeUploadSendDialog();
        encryptBeforeUpload.setArguments(arguments);
        fragmentManager.beginTransaction().add(encryptBeforeUpload, EncryptBeforeUploadSendDialog.TAG).commitAllowingStateLoss();
    }

    /*
    * show warning before decryption or encryption for Send / Open operations
    * */
    public void showEncryptDecryptBeforeOperationAlertDialog(Bundle arguments) {
        EncryptDecryptBeforeOperationAlertDialog warning = (EncryptDecryptBeforeOperationAlertDialog) fragmentManager.findFragmentByTag(EncryptDecryptBeforeOperationAlertDialog.TAG);
        // A previous warning is dismissed before the new one is added, so repeated calls replace
        // the warning instead of stacking it.
        if(warning != null)
            warning.dismissAllowingStateLoss();
        warning = new EncryptDecryptBeforeOperationAlertDialog();
        warning.setArguments(arguments);
        fragmentManager.beginTransaction().add(warning, EncryptDecryptBeforeOperationAlertDialog.TAG).commitAllowingStateLoss();
    }

    /*
    * show rename dialog
    * */
    public void showRenameDialog(Bundle arguments) {
        RenameDialog dialog = new RenameDialog();
        dialog.setArguments(arguments);
        fragmentManager.beginTransaction().add(dialog, "rename_dialog").commitAllowingStateLoss();
    }

    /*
    * show error dialog for missing required key to do operation
    * */
    public void showKeyIssueNoKeyDialog(Bundle arguments) {
        KeyIssueDialog dialog = (KeyIssueDialog) fragmentManager.findFragmentByTag("KeyIssuedDialog");
        // Same replace pattern under the tag "KeyIssuedDialog".
        if(dialog != null)
            dialog.dismissAllowingStateLoss();
        dialog = new KeyIssueDialog();
        dialog.setArguments(arguments);
        fragmentManager.beginTransaction().add(dialog, "KeyIssuedDialog").commitAllowingStateLoss();
    }

    /*
    * show generic alert dialog
    * */
    public void showGenericAlertDialog(Bundle args) {
        BaseAlertTextDialog alertTextDialog = new BaseAlertTextDialog();
        alertTextDialog.setArguments(args);
        fragmentManager.beginTransaction().add(alertTextDialog, "base_alert_dialog").commitAllowingStateLoss();
    }

    public void showCloudNavigationErrorDialog(Bundle args) {
        CloudNavigationErrorDialog errorDialog = new CloudNavigationErrorDialog();
        errorDialog.setArguments(args);
        fragmentManager.beginTransaction().add(errorDialog, CloudNavigationErrorDialog.TAG).commitAllowingStateLoss();
    }

    public void showUnexpectedTerminationDialog(Bundle args) {

        // The presence of KEY_PART_STRING selects the power-off variant with that partition id;
        // without it the generic termination dialog is shown.
        if(args.containsKey(AppUnplannedTerminationDialog.KEY_PART_STRING)) {
            String partitionUuid = args.getString(AppUnplannedTerminationDialog.KEY_PART_STRING);
            AppUnplannedTerminationDialog.showPowerOffTerminationDialog(fragmentManager, partitionUuid);
        } else
            AppUnplannedTerminationDialog.showUnexpectedTerminationDialog(fragmentManager);
    }
}
