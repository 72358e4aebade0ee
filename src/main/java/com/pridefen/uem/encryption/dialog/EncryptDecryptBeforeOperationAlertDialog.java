/*
 * Warns before a Send or Open that items will be encrypted or decrypted. The local file list or a
 * cloud item, the unencrypted count and the operation are read from the arguments. Continue stores
 * the "don't show again" choice as the inverse of the matching warning preference. It then sends
 * the files or opens a plain local file. For an encrypted local file or a cloud item, it puts the
 * item into the cache and broadcasts a request for the prepare dialog. Cancel has no listener, so
 * it only closes the dialog.
 */
package com.pridefen.uem.encryption.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.cloud.UploadDownloadBuffer;
import com.pridefen.uem.encryption.utils.CryptoUtils;
import com.pridefen.uem.encryption.utils.DisplayUtils;
import com.pridefen.uem.encryption.utils.PridefenFileUtils;
import com.pridefen.uem.encryption.utils.NetworkConnectionUtils;
import com.pridefen.uem.encryption.utils.PreferenceUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.io.File;
import java.util.ArrayList;

/*
* alert dialog with warning before encrypt or decrypt items before operation
* for Send / Open operations
* */
public class EncryptDecryptBeforeOperationAlertDialog extends BaseLongOperationDialog implements DialogInterface.OnClickListener {
    public static final String TAG = "EncryptDecryptBeforeOperationAlertDialog";
    public static final String KEY_FILES = "files";
    public static final String KEY_FILE_TITLE = "file_title";
    public static final String NOT_ENCRYPTED_COUNT = "not_encrypted_count";
    public static final String IS_CLOUD_OPERATION = "is_cloud_operation";
    public static final String OPERATION_TYPE = "operation_type";

    private ArrayList<File> files;
    private int notEncryptedCount = 0;
    private String fileTitle;
    private boolean isCloudOperation;
    private ProgressUtils.OperationType typeOfOperation;
    private UploadDownloadBuffer itemForOpen;

    private CheckBox checkBoxDontShowAgain;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The base class dialog returned here is not used; this method builds and returns its own
        // AlertDialog.
        super.onCreateDialog(savedInstanceState);
        String title = "";
        String message = "";
        SpannableStringBuilder ssb = new SpannableStringBuilder(message);

        fileTitle = getArguments().getString(KEY_FILE_TITLE);
        isCloudOperation = getArguments().getBoolean(IS_CLOUD_OPERATION, false);
        // KEY_FILES holds a parcelable UploadDownloadBuffer for cloud operations and a
        // serializable ArrayList<File> otherwise, so only one of itemForOpen and files is set.
        if(isCloudOperation)
            itemForOpen = getArguments().getParcelable(KEY_FILES);
        else
            files = (ArrayList<File>) getArguments().getSerializable(KEY_FILES);
        notEncryptedCount = getArguments().getInt(NOT_ENCRYPTED_COUNT);
        typeOfOperation = ProgressUtils.OperationType.valueOf(getArguments().getString(OPERATION_TYPE));

        View view = LayoutInflater.from(getContext()).inflate(R.layout.check_box_for_dialog, null);
        checkBoxDontShowAgain = (CheckBox) view.findViewById(R.id.ese_dialog_checkbox);
        checkBoxDontShowAgain.setText(getString(R.string.check_box_dont_show_again));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // OPEN names the cloud item's title or the first local file. SEND with one file names it;
        // otherwise it shows the unencrypted count against the list size, for example 2 and 5.
        switch (typeOfOperation) {
            case OPEN:
                title = getString(R.string.operation_open);
                if(isCloudOperation)
                    ssb = DisplayUtils.ESToastCustomizer.applySpanTextFormat(getContext(), getString(R.string.open_decrypt_cloud_dialog_warning_message, itemForOpen.getFileTitle()), null, new String[]{itemForOpen.getFileTitle()});
                else
                    ssb = DisplayUtils.ESToastCustomizer.applySpanTextFormat(getContext(), getString(R.string.open_decrypt_dialog_warning_message, files.get(0).getName()), null, new String[]{files.get(0).getName()});
                break;
            case SEND:
                title = getString(R.string.operation_send);
                if(files.size() == 1)
                    ssb = DisplayUtils.ESToastCustomizer.applySpanTextFormat(getContext(), getString(R.string.send_encrypt_dialog_warning_message_single, files.get(0).getName()), null, new String[]{files.get(0).getName()});
                else
                    ssb = new SpannableStringBuilder(getString(R.string.send_encrypt_dialog_warning_message_multi, notEncryptedCount, files.size()));
                break;
        }

        builder.setTitle(title);
        builder.setMessage(ssb);
        builder.setView(view);
        builder.setPositiveButton(getString(R.string.continue_button), this);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setCancelable(true);

        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (typeOfOperation) {
            case SEND:
                // The preference stores whether to keep warning, so a ticked checkbox stores
                // false.
                PreferenceUtils.setShowWarningBeforeSend(getContext(), !checkBoxDontShowAgain.isChecked());
                PridefenFileUtils.sendFiles(getActivity(), files);
                break;
            case OPEN:
                PreferenceUtils.setShowWarningBeforeOpen(getContext(), !checkBoxDontShowAgain.isChecked());

                if(isCloudOperation)
                    openFile(null);
                else
                    openFile(files.get(0));
                break;
        }
        // The dialog is closed after either branch, including after a cloud open that only showed
        // the no-internet alert.
        dismissAllowingStateLoss();
    }

    /**
     * Picks one of three paths: cloud items need a connection and go through the prepare dialog;
     * encrypted local files are wrapped and go the same way; other files open directly. The file
     * argument is null for cloud items.
     */
    protected void openFile(File file) {
        if(isCloudOperation) {
            if(NetworkConnectionUtils.isInternetAvailable(getContext()))
                sendShowGenericPrepareDialogUploadDownload(ProgressUtils.OperationType.OPEN);
            else
                BaseAlertTextDialog.showAlertDialog(getFragmentManager(), getString(R.string.dialog_no_internet_title), getString(R.string.dialog_no_internet_message));
        } else if(CryptoUtils.isFileEncrypted(file)) {
            // Wraps the local file as an already-downloaded, non-folder buffer with its path,
            // length and name, so the open flow can treat it like a fetched cloud item.
            itemForOpen = new UploadDownloadBuffer(null, file.getPath(), file.length());
            itemForOpen.setIsFolder(false);
            itemForOpen.setDownloaded(true);
            itemForOpen.setFileTitle(file.getName());

            sendShowGenericPrepareDialogUploadDownload(ProgressUtils.OperationType.OPEN);
        } else
            PridefenFileUtils.openFile(getActivity(), file);
    }

    void sendShowGenericPrepareDialogUploadDownload(ProgressUtils.OperationType type) {
        EncryptionApplication app = EncryptionApplication.getApplication();
        Intent intent = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_SHOW_GENERIC_DIALOG");
        intent.putExtra("prepare_to_show", type.name());
        Bundle argument = new Bundle();
        argument.putString("oper_type", type.name());
        intent.putExtras(argument);
        // The item is stored in the cache before the broadcast so receivers handling it can read
        // the item to open.
        EncryptionApplication.getApplication().getOperationManager().getCacheHolder().setCloudOpenItem(itemForOpen);
        app.sendOrderedBroadcast(intent, null);
    }
}
