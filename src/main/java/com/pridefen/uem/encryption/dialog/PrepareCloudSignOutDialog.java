/*
 * Shows a non-cancelable progress dialog for a cloud sign-out while a background loader counts
 * that storage's files that are out of sync with the cloud, then passes the combined message to
 * the activity's own sign-out dialog. onCreateDialog reads the CloudStorages value from the
 * arguments, builds the base text, adds a warning if files of that storage are in running
 * operations, and starts PreparingSignOutLoader. The loader counts the matching metadata rows by
 * conflict state and turns the counts into text. onLoadFinished appends that text, packs storage
 * and message into a Bundle for MainEncryptionActivity.showCloudSignOutDialog and dismisses the
 * spinner. The Cancel button cancels the load instead.
 */
package com.pridefen.uem.encryption.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pridefen.uem.encryption.MainEncryptionActivity;
import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.enums.CloudFilesConflictStates;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.orm.model.CloudFileMetadataORM;
import com.pridefen.uem.encryption.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.HashSet;

public class PrepareCloudSignOutDialog extends DialogFragment implements LoaderManager.LoaderCallbacks<SpannableStringBuilder> {

    public static final String TAG = "preparing_cloud_signout_dialog";

    public static final int LOADER_ID = 1898505934;

    /**
     * Bundle keys: CLOUD_STORAGE carries the CloudStorages value into this fragment, its loader
     * and the result bundle, and EXIT_MESSAGE carries the final text to the activity.
     */
    public static final String CLOUD_STORAGE = "cloud_storage";
    public static final String EXIT_MESSAGE = "exit_message";

    /**
     * Starts as plain formatted text and is converted to HTML only when the loader returns
     * non-empty text, so the receiver may get either form.
     */
    private String message;
    private CloudStorages cloudStorage;
    private AlertDialog alertDialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The arguments must hold a CloudStorages under CLOUD_STORAGE; if they don't, the
        // getStorageName call on the next line fails.
        cloudStorage = (CloudStorages) getArguments().getSerializable(CLOUD_STORAGE);
        message = getString(R.string.cloud_sign_out_dialog_message, cloudStorage.getStorageName(getContext()));

        // The in-operations warning is decided once, here, and is separated from the base text by
        // a blank line.
        boolean isWarningMessage = EncryptionApplication.getApplication().getOperationManager().getHelper()
                .isFilesOfCloudInRunningOperations(cloudStorage);
        if(isWarningMessage){
            String warningMessage = getResources().getString(R.string.cloud_sign_out_dialog_file_in_operations_message, cloudStorage.getStorageName(getContext()));
            message += "\n\n" + warningMessage;
        }

        final Bundle loaderArgs = new Bundle();
        loaderArgs.putSerializable(CLOUD_STORAGE, cloudStorage);

        // AsyncTaskLoader does nothing on start unless onStartLoading is overridden, so forceLoad
        // is what actually runs loadInBackground; initLoader reuses an existing loader with this
        // id.
        getLoaderManager().initLoader(LOADER_ID, loaderArgs, this).forceLoad();

        View progressView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_progress_spinner, null);
        TextView messageTV = (TextView) progressView.findViewById(R.id.message);
        messageTV.setText(R.string.preparing_to_sign_out_from_cloud_dialog);

        // The dialog shows only a spinner with a preparing text; the built message is never shown
        // here, only forwarded when loading ends.
        alertDialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.dialog_title_cloud_sign_out)
                .setCancelable(false)
                .setView(progressView)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling the pending load keeps its result from reaching
                        // onLoadFinished, so the activity's sign-out dialog is not opened.
                        getLoaderManager().getLoader(LOADER_ID).cancelLoad();
                        dialog.dismiss();
                    }
                })
                .create();

        return alertDialog;
    }

    @Override
    public Loader<SpannableStringBuilder> onCreateLoader(int id, Bundle args) {
        return new PreparingSignOutLoader(getContext(), args);
    }

    @Override
    public void onLoadFinished(Loader<SpannableStringBuilder> loader, SpannableStringBuilder data) {
        // Empty loader text means no out-of-sync files, and message is then forwarded unchanged as
        // plain text.
        if (!TextUtils.isEmpty(data)) {
            message = Html.toHtml(new SpannableStringBuilder(message).append(data));
        }

        Bundle mBundle = new Bundle();
        mBundle.putSerializable(CLOUD_STORAGE, cloudStorage);
        mBundle.putString(EXIT_MESSAGE, message);

        // The hosting activity must be a MainEncryptionActivity, or this cast throws.
        MainEncryptionActivity mainEncryptionActivity = (MainEncryptionActivity) getActivity();
        mainEncryptionActivity.showCloudSignOutDialog(cloudStorage, mBundle);
        alertDialog.dismiss();
    }

    @Override
    public void onLoaderReset(Loader<SpannableStringBuilder> loader) {

    }

    private static class PreparingSignOutLoader extends AsyncTaskLoader<SpannableStringBuilder> {

        private final CloudStorages cloudStorage;

        public PreparingSignOutLoader(Context context, Bundle args) {
            super(context);
            cloudStorage = (CloudStorages) args.getSerializable(CLOUD_STORAGE);
        }

        /**
         * Collects the files of the storage that are not synchronized with the cloud
         * and builds a warning message about them.
         */
        @Override
        public SpannableStringBuilder loadInBackground() {
            // The query is limited to these three conflict states; rows in other states are not
            // counted.
            HashSet<CloudFilesConflictStates> filesConflictStates = new HashSet<>();
            filesConflictStates.add(CloudFilesConflictStates.LocalFileModified);
            filesConflictStates.add(CloudFilesConflictStates.NoVersionInCloud);
            filesConflictStates.add(CloudFilesConflictStates.DifRevisionInCloud);
            ArrayList<CloudFileMetadataORM> notSynchronizedFiles = new ArrayList<>(CloudFileMetadataORM.getCloudFileMetadatasByConflictsForStorage(getContext(), filesConflictStates, cloudStorage));
            return generateMessageForNotSyncedFiles(notSynchronizedFiles);
        }

        private SpannableStringBuilder generateMessageForNotSyncedFiles(ArrayList<CloudFileMetadataORM> notSynchronizedFiles) {
            String message = "";
            // Four counters, one per message kind; every item lands in at most one of them.
            int warnK2M=0;
            int warnK2=0;
            int warnM=0;
            int warnK1=0;

            if (notSynchronizedFiles != null && !notSynchronizedFiles.isEmpty()) {
                // The else-if order decides the bucket: both NoVersionInCloud and
                // LocalFileModified go to warnK2M first, and LocalFileModified is checked before
                // DifRevisionInCloud. For example, items {NoVersionInCloud, LocalFileModified},
                // {NoVersionInCloud} and {LocalFileModified, DifRevisionInCloud} give warnK2M=1,
                // warnK2=1, warnM=1, warnK1=0.
                for (CloudFileMetadataORM item : notSynchronizedFiles) {
                    if (item.getCloudConflictStatesHashSet().contains(CloudFilesConflictStates.NoVersionInCloud) && item.getCloudConflictStatesHashSet().contains(CloudFilesConflictStates.LocalFileModified))
                        warnK2M++;
                    else if (item.getCloudConflictStatesHashSet().contains(CloudFilesConflictStates.NoVersionInCloud)) warnK2++;
                    else if (item.getCloudConflictStatesHashSet().contains(CloudFilesConflictStates.LocalFileModified)) warnM++;
                    else if (item.getCloudConflictStatesHashSet().contains(CloudFilesConflictStates.DifRevisionInCloud)) warnK1++;
                }
            }

            // Each non-zero count adds a line that starts with a newline, using the count both to
            // pick the plural form and as the format argument; with warnK2=2 the k2 plural for
            // quantity 2 is appended with 2 filled in.
            if (warnK2M > 0) {
                message+="\n" + EncryptionApplication.getAppContext().getResources().getQuantityString(R.plurals.dialog_signout_warning_for_k2m_conflicts,
                        warnK2M, warnK2M);

            }
            if (warnK2 > 0) {
                message+="\n" + EncryptionApplication.getAppContext().getResources().getQuantityString(R.plurals.dialog_signout_warning_for_k2_conflicts,
                        warnK2, warnK2);
            }
            if (warnM > 0) {
                message+="\n" + EncryptionApplication.getAppContext().getResources().getQuantityString(R.plurals.dialog_signout_warning_for_m_conflicts,
                        warnM, warnM);
            }
            if (warnK1 > 0) {
                message+="\n" + EncryptionApplication.getAppContext().getResources().getQuantityString(R.plurals.dialog_signout_warning_for_k1_conflicts,
                        warnK1, warnK1);
            }

            // Only the first three counts are passed to makeCustomizedMessage along with the
            // joined text; warnK1 appears only inside the text.
            String[] warns = new String[]{String.valueOf(warnK2M), String.valueOf(warnK2), String.valueOf(warnM)};
            return DisplayUtils.ESToastCustomizer.makeCustomizedMessage(EncryptionApplication.getAppContext(), message, warns);
        }

    }
}
