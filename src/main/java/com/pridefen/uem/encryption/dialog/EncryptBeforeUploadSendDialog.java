/*
 * Asks whether items waiting for upload or send should be encrypted first. Operation, counts and
 * the single file title come from the arguments; the item list comes from the operation manager's
 * prepare cache for that operation. OK may store the choice, then either marks items for
 * encryption or stops at a no-key dialog. It then clears the cache and either re-caches the list
 * and broadcasts for the prepare dialog, when there is more than one item, or starts the single
 * upload. Cancel clears the cache.
 */
package com.pridefen.uem.encryption.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.cloud.UploadDownloadBuffer;
import com.pridefen.uem.encryption.crypto.cmkey.KeyManager;
import com.pridefen.uem.encryption.enums.EncryptBeforeUploadSend;
import com.pridefen.uem.encryption.operations.operationsmanager.OperationsManager;
import com.pridefen.uem.encryption.utils.DisplayUtils;
import com.pridefen.uem.encryption.utils.PreferenceUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.util.concurrent.CopyOnWriteArrayList;

/*
* dialog with confirmation for encrypt and upload item or upload not encrypted
* */
public class EncryptBeforeUploadSendDialog extends DialogFragment implements DialogInterface.OnClickListener {
    public static final  String TAG = "encrypt_before_upload_send_dialog";
    public static String EXTRA_ITEMS_FOR_UPLOAD = "items_for_upload";
    public static String OPERATION_TYPE = "operation_type";
    public static String TOTAL_FILES_COUNT = "total_files_count";
    public static String NOT_ENCRYPTED_FILES_COUNT = "files_count";
    public static String SINGLE_FILE_TITLE = "file_name";

    /**
     * Counts read from the arguments; notEncryptedCount chooses the single or multi message and,
     * in onClick, whether a missing key matters.
     */
    private int notEncryptedCount = 0, totalCount = 0;
    private String fileTitle;
    private ProgressUtils.OperationType operation;
    /**
     * Taken from the prepare cache in onCreateDialog and used by onClick, so onClick relies on
     * onCreateDialog having run.
     */
    private CopyOnWriteArrayList<UploadDownloadBuffer> itemsForUpload;

    private CheckBox checkBoxRemember;
    private RadioButton noEncryptRadioBtn, encryptRadioBtn;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = "";
        String message = "";
        String okButton = "";
        SpannableStringBuilder ssb = new SpannableStringBuilder(message);
        View view = null;

        // The argument must hold an OperationType name; a missing or unknown name makes valueOf
        // throw.
        operation = ProgressUtils.OperationType.valueOf(getArguments().getString(OPERATION_TYPE));
        notEncryptedCount = getArguments().getInt(NOT_ENCRYPTED_FILES_COUNT);
        totalCount = getArguments().getInt(TOTAL_FILES_COUNT);
        fileTitle = getArguments().getString(SINGLE_FILE_TITLE);

        itemsForUpload = EncryptionApplication.getApplication().getOperationManager().getCacheHolder().
                getListItemsFromUploadDownloadPrepareCash(operation);

        switch (operation) {
            case UPLOAD:
                okButton = getString(R.string.ok);
                title = getString(R.string.operation_uploading);
                // More than one unencrypted item gives the count message. For UPLOAD the total is
                // the cached list size; SEND instead uses TOTAL_FILES_COUNT. A count of 0 or 1
                // shows the single-file message with fileTitle highlighted.
                if(notEncryptedCount > 1) {
                    message = getContext().getString(R.string.upload_encrypt_dialog_message_multi, notEncryptedCount, itemsForUpload.size());
                    ssb =  new SpannableStringBuilder(message);
                }
                else
                    ssb = DisplayUtils.ESToastCustomizer.applySpanTextFormat(getContext(), getContext().getString(R.string.upload_encrypt_dialog_message_single, fileTitle), null, new String[]{fileTitle});
                break;
            case SEND:
                okButton = getString(R.string.ok);
                title = getString(R.string.operation_send);
                if(notEncryptedCount > 1) {
                    message = getContext().getString(R.string.send_encrypt_dialog_message_multi, notEncryptedCount, totalCount);
                    ssb = new SpannableStringBuilder(message);
                }
                else
                    ssb = DisplayUtils.ESToastCustomizer.applySpanTextFormat(getContext(), getContext().getString(R.string.send_encrypt_dialog_message_single, fileTitle), null, new String[]{fileTitle});
                break;
        }
        // The checkbox and radio buttons are kept in fields because onClick reads their state
        // after the dialog is built.
        view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_encrypt_before_upload, null);
        checkBoxRemember = (CheckBox) view.findViewById(R.id.checkbox_dont_show_again);
        encryptRadioBtn = (RadioButton) view.findViewById(R.id.radio_encrypt);
        noEncryptRadioBtn = (RadioButton) view.findViewById(R.id.radio_not_encrypt);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title).setMessage(ssb)
                .setNegativeButton(R.string.cancel, this)
                .setPositiveButton(okButton, this)
                .setView(view);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case Dialog.BUTTON_POSITIVE:
                // With "remember" ticked the choice is stored: encrypt checked gives always,
                // anything else gives none.
                if(checkBoxRemember.isChecked())
                    PreferenceUtils.setEncryptBeforeUpload(getContext(), encryptRadioBtn.isChecked() ? EncryptBeforeUploadSend.always : EncryptBeforeUploadSend.none);

                if(encryptRadioBtn.isChecked() ) {
                    // Encryption is wanted, there is no active key and at least one item is
                    // unencrypted, so the no-key dialog is shown. The kind is Items for more than
                    // one item, else Folder or File from the first item. The method returns
                    // without dismissing this dialog or clearing the cache.
                    if(!KeyManager.getInstance().hasActiveKey() && notEncryptedCount > 0) {
                        KeyIssueDialog.KeyIssueItem keyIssueItem = itemsForUpload.size() > 1 ? KeyIssueDialog.KeyIssueItem.Items :
                               itemsForUpload.get(0).isFolder() ? KeyIssueDialog.KeyIssueItem.Folder : KeyIssueDialog.KeyIssueItem.File;
                        KeyIssueDialog.showNoKeyDialog(getFragmentManager(), ProgressUtils.OperationType.UPLOAD, keyIssueItem);
                        return;
                    } else {
                        // With a key, or with nothing left unencrypted, every item is flagged for
                        // encryption before the operation.
                        for (UploadDownloadBuffer buffer : itemsForUpload)
                            buffer.setEncryptBeforeOperation(true);
                    }
                }

                // The cache for this operation is emptied, and for more than one item refilled
                // with this list, before the prepare dialog is requested.
                EncryptionApplication.getApplication().getOperationManager().getCacheHolder().clearListItemsInTheUploadDownloadPrepareCash(operation);

                // A single item skips the prepare dialog and goes straight to startUpload, for
                // SEND as well as UPLOAD.
                if(itemsForUpload.size() > 1) {
                    EncryptionApplication.getApplication().getOperationManager().getCacheHolder().addListItemsToTheUploadDownloadPrepareCash(operation, itemsForUpload);
                    sendShowGenericPrepareDialogUploadDownload(operation);
                } else
                    OperationsManager.getInstance().startUpload(itemsForUpload.get(0));

                dismissAllowingStateLoss();
                break;

            case Dialog.BUTTON_NEGATIVE:
                // cancel() rather than dismiss, so onCancel runs and clears the cached items.
                getDialog().cancel();
                break;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Backing out by the Cancel button, back or an outside touch empties this operation's
        // prepare cache so the items are not left waiting.
        EncryptionApplication.getApplication().getOperationManager().getCacheHolder().clearListItemsInTheUploadDownloadPrepareCash(operation);
        super.onCancel(dialog);
    }

    /**
     * Asks receivers of the ordered broadcast to show the prepare dialog for the operation. The
     * broadcast carries the operation name under "prepare_to_show" and "oper_type", plus the
     * encrypt_before_upload_send flag.
     */
    void sendShowGenericPrepareDialogUploadDownload(ProgressUtils.OperationType type) {
        EncryptionApplication app = EncryptionApplication.getApplication();
        Bundle argument = new Bundle();
        Intent intent = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_SHOW_GENERIC_DIALOG");
        intent.putExtra("prepare_to_show", operation.name());
        intent.putExtra("encrypt_before_upload_send", true);
        argument.putString("oper_type", operation.name());
        intent.putExtras(argument);
        app.sendOrderedBroadcast(intent, null);
    }

}
