/*
 * Builds the log archive in the background and then, on the main thread, either copies it into a
 * public Downloads subfolder or copies it into the external cache and offers it through a send
 * chooser addressed to support. The archive step runs through ArchiveLogsCommand in
 * doInBackground, so the zip under files/LOG exists before onPostExecute picks the first file the
 * zip filter returns. Failures come back from the copy helpers as string resource ids. Those ids
 * are turned into text and broadcast locally, so that a listener can show a failure dialog.
 */
package com.pridefen.uem.encryption.log;

import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.fragments.BaseListFragment;
import com.pridefen.uem.encryption.log.command.ArchiveLogsCommand;
import com.pridefen.uem.encryption.utils.CommandDeviceInfoUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class ExportLogsTask extends AsyncTask<Boolean, Void, Boolean> {
    private final String SUPPORT_EMAIL = "support.android@vendor.example";
    private final String DEBUG_SUPPORT_EMAIL = "debug.support@vendor.example";
    /**
     * Context used for files, resources, storage and starting activities; it is held for the life
     * of the task.
     */
    private ContextWrapper activity;
    private static ESLogger log = ESLogger.getLogger(ExportLogsTask.class.getSimpleName());

    /**
     * Fixed at construction: true copies the archive to Downloads, false sends it through a
     * chooser.
     */
    private boolean exportOnStorage;

    /**
     * RESULT_OK (0) shares the int return space with the string resource ids returned by the copy
     * helpers, so a status is either 0 or a message id.
     */
    private static final int RESULT_OK = 0;
    private static final int RESULT_NOT_ENOUGHT_SPACE = 1;
    private static final int RESULT_STORAGE_UNMOUNTED = 2;
    private static final int RESULT_UNKNOWN_ERROR = 4;

    public ExportLogsTask(ContextWrapper activity, boolean exportOnStorage) {
        this.activity = activity;
        this.exportOnStorage = exportOnStorage;
    }

    @Override
    protected Boolean doInBackground(Boolean... params) {
        // Defaults to false when no argument is passed; the flag tells the archive command whether
        // to remove the live log too.
        boolean deleteCurrentLog = false;
        if (params != null && params.length > 0) {
            deleteCurrentLog = params[0];
        }
        // Runs synchronously on the worker thread and handles its own errors, so this step always
        // reports true.
        new ArchiveLogsCommand(activity, deleteCurrentLog).execute();
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the main thread after the archive is written, which is why toasts, dialogs and
        // the chooser can be started here.
        if (exportOnStorage) {
            exportLogs();
        } else {
            sendLogs();
        }
        super.onPostExecute(result);
    }

    private void sendLogs() {
        // This is the same directory the archive command writes to; the first zip listed is taken
        // as the archive to send.
        String appLogDirPath = activity.getFilesDir().getPath() + "/LOG";
        File archiveDir = new File(appLogDirPath);
        File[] currentBackupFiles = archiveDir.listFiles(esArchFileFilter);
        if (currentBackupFiles.length > 0) {
            String sourcePath = currentBackupFiles[0].getPath();
            File source = new File(sourcePath);

            String externalCacheDirPath;
            File[] externalCacheDirs = ContextCompat.getExternalCacheDirs(activity);
            // The first external cache dir can be null while storage is unavailable, so that case
            // ends with an error dialog instead of a path.
            if (externalCacheDirs != null && externalCacheDirs.length != 0 && externalCacheDirs[0] != null) {
                externalCacheDirPath = externalCacheDirs[0].getPath();
            } else {
                showGenericErrorDialog(R.string.conflict_reason_app_data_dir_not_available, R.string.send_logs_dialog_title);
                return;
            }

            // For example <cache>/logs/<archive>.zip; the logs subfolder is emptied first so
            // earlier copies do not pile up.
            String targetPath = externalCacheDirPath + "/logs/" + source.getName();

            // deleteOldLogs returns 0 on success and RESULT_UNKNOWN_ERROR (4) otherwise, so any
            // nonzero value stops the send.
            if(deleteOldLogs() != 0) {
                Toast.makeText(activity, "Delete old logs error,\ncache directory unavailable,", Toast.LENGTH_LONG).show();
                return;
            }

            int exportStatus = putLogsToExternalStorage(source, targetPath);

            // Any non-OK status is itself a string resource id and is passed straight to the
            // dialog as the reason.
            if (exportStatus == RESULT_OK) {
                sendFile(new File(targetPath));
            } else {
                showGenericErrorDialog(exportStatus, R.string.send_logs_dialog_title);
            }

        } else {
            showGenericErrorDialog(R.string.no_logs_generated_yet, R.string.send_logs_dialog_title);
        }
    }

    private void exportLogs() {
        String appLogDirPath = activity.getFilesDir().getPath() + "/LOG";
        File archiveDir = new File(appLogDirPath);
        File[] currentBackupFiles = archiveDir.listFiles(esArchFileFilter);
        if (currentBackupFiles.length > 0) {
            String sourcePath = currentBackupFiles[0].getPath();
            File source = new File(sourcePath);

            // The target is Downloads/<full app name>/<archive name>; copyLogs creates the app
            // subfolder when it is missing.
            String download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
            String targetPath = download + "/" + activity.getString(R.string.app_name_full) + "/" + source.getName();
            int exportStatus = putLogsToExternalStorage(source, targetPath);
            // exportStatus is either RESULT_OK or the string resource id of the failure reason
            switch (exportStatus) {
                case RESULT_OK:
                    BaseListFragment.showToast(activity, R.string.export_logs_successful);
                    break;
                // Space and unmounted failures also pass the Downloads folder name as the place
                // the user was saving to.
                case R.string.send_logs_failed_no_space:
                    requestLogsShareExportDialogShow(activity.getString(exportStatus), R.string.export_logs_dialog_title, activity.getString(R.string.download_folder));
                    break;
                case R.string.send_logs_failed_unmounted:
                    requestLogsShareExportDialogShow(activity.getString(exportStatus), R.string.export_logs_dialog_title, activity.getString(R.string.download_folder));
                    break;
                case R.string.send_logs_failed_unknown:
                    showGenericErrorDialog(exportStatus,  R.string.export_logs_dialog_title);
                    break;
                // Covers the other ids copyLogs can return, such as no_logs_generated_yet or
                // logs_aggregation_internal_error.
                default:
                    showGenericErrorDialog(exportStatus, R.string.export_logs_dialog_title);
                    break;
            }

        } else {
            showGenericErrorDialog(R.string.no_logs_generated_yet, R.string.send_logs_dialog_title);
        }
    }

    private FileFilter esArchFileFilter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            String name = pathname.getName();
            // Takes the text after the last dot, so "a.log.zip" gives "zip"; a name with no dot is
            // compared whole.
            String extension = name.substring(name.lastIndexOf(".") + 1, name.length());
            return extension.equals("zip");
            }

    };

    /**
     * Delivery stays in-process through LocalBroadcastManager; a receiver registered for this
     * action reads the bundle built by LogsShareFailureDialog.generateArguments. placeToSave may
     * be left out, as showGenericErrorDialog does.
     */
    public void requestLogsShareExportDialogShow(String reason, int action, @Nullable String... placeToSave ) {
        Bundle arguments = LogsShareFailureDialog.generateArguments(reason, action, placeToSave);
        Intent broadcastIntent = new Intent("com.pridefen.uem.encryption.broadcasts.ACTION_SHOW_LOGS_FAILURE_DIALOG");
        broadcastIntent.putExtras(arguments);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(broadcastIntent);
    }

    private void sendFile(File file) {
        // The authority is the package name plus ".fileprovider" and has to match a provider
        // declared for the app, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(EncryptionApplication.getAppContext(),
                EncryptionApplication.getAppContext().getPackageName() + ".fileprovider", file);
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(uri);

        // A one-element list is sent with ACTION_SEND_MULTIPLE and EXTRA_STREAM; the generic
        // octet-stream type lets any sharing app accept the zip.
        final Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.setType("application/octet-stream");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{SUPPORT_EMAIL});
        intent.putExtra(Intent.EXTRA_SUBJECT, generateEmailSubject());

        // Checking for a matching activity first avoids starting an empty chooser; when none is
        // found, a toast is shown instead.
        final List<ResolveInfo> apps = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        boolean handlerFound = apps.size() > 0;
        if (handlerFound) {
            String title = activity.getString(R.string.unexpected_fail_send_logs);
            activity.startActivity(Intent.createChooser(intent, title));
        } else {
             BaseListFragment.showToast(activity, R.string.no_application_was_found_to_handle_send_request_file);
        }
    }

    private int putLogsToExternalStorage(File archiveDir, String targetPath) {
        File exportFolder = Environment.getExternalStorageDirectory();
        // Requires free space times 0.7 to exceed the archive size. For example, with 100 MB free
        // the limit is 70 MB, so a 75 MB archive returns send_logs_failed_no_space. Free space is
        // read from the primary external storage root, whatever the target path.
        if (exportFolder.getFreeSpace() * 0.7 <= archiveDir.length()) {
            return R.string.send_logs_failed_no_space;
        }
        // Copies only while the storage state is mounted; any other state yields
        // send_logs_failed_unmounted.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            try {
                int result = copyLogs(archiveDir.getPath(), targetPath);
                if (result == RESULT_OK) {
                    // Registers the new file with the media scanner so the copy is indexed and
                    // visible to apps that browse media.
                    MediaScannerConnection.scanFile(activity, new String[]{targetPath}, null, null);
                }
                return result;
            } catch (IOException e) {
                log.warn("Logs export error", e);
                return R.string.send_logs_failed_unknown;
            }
        }
        return R.string.send_logs_failed_unmounted;
    }

    /**
     * Resolves the reason id to text and requests the dialog with no save location.
     */
    private void showGenericErrorDialog(int reasonId, int action) {
        requestLogsShareExportDialogShow(activity.getString(reasonId), action);
    }

    private int copyLogs(String sourcePath, String targetPath) throws IOException {

        File file = new File(sourcePath);

        // Each early return gives a resource id that the callers show as the reason text.
        if (!file.exists()) {
            log.warn("Source file does not exists in path " + sourcePath);
            return R.string.no_logs_generated_yet;
        }

        if (!file.canRead()) {
            log.warn("Source file is not readable in path " + sourcePath);
            return R.string.logs_aggregation_internal_error;
        }

        File logsArchive = new File(targetPath);

        // mkdirs creates the whole missing parent chain, such as Downloads/<app name>; false means
        // it could not be made.
        if (!logsArchive.getParentFile().exists()) {
            if (!logsArchive.getParentFile().mkdirs()) {
                log.warn("Can't create logs dir in cache in path " + logsArchive.getParentFile().getPath());
                return R.string.logs_aggregation_internal_error;
            }
        }

        // The source is opened before the try; if opening the target then fails, the finally still
        // closes the source.
        RandomAccessFile source = new RandomAccessFile(sourcePath, "r");
        RandomAccessFile target = null;
        try {
        // Mode "rw" creates the target when needed, and writing starts at position 0.
        target = new RandomAccessFile(targetPath, "rw");
        FileChannel sourceFileChannel = source.getChannel();
        FileChannel targetFileChannel = target.getChannel();
        // Copies file.length() bytes in one call; force(true) flushes both data and metadata to
        // the device before closing.
        targetFileChannel.transferFrom(sourceFileChannel, 0, file.length());
        targetFileChannel.force(true);

        sourceFileChannel.close();
        targetFileChannel.close();
        } finally {
            // The nested finally closes the target even when closing the source throws.
            try {
                source.close();
            } finally {
                if (target != null) {
                    target.close();
                }
            }
        }
        return RESULT_OK;
    }

    private int deleteOldLogs() {

        String externalCacheDirPath;
        // Uses the same cache root as sendLogs, so this clears the folder that the next copy
        // writes into.
        File[] externalCacheDirs = ContextCompat.getExternalCacheDirs(activity);

        File cacheDir;
        if (externalCacheDirs != null && externalCacheDirs.length != 0) {
            externalCacheDirPath = externalCacheDirs[0].getPath();
        } else {
            return RESULT_UNKNOWN_ERROR;
        }

        StringBuilder logsSavePathBuilder = new StringBuilder(externalCacheDirPath + "/logs");

        cacheDir = new File(logsSavePathBuilder.toString());

        if (!cacheDir.exists()) {
            //there is no logs to delete
            return RESULT_OK;
        }
        // Without write access the files cannot be removed, so that case is reported as an error
        // before any delete is tried.
        if (!cacheDir.canWrite()) {
            return RESULT_UNKNOWN_ERROR;
        }

        // Each entry directly inside the folder is deleted, and success is returned whatever the
        // individual deletes report.
        for (File file : cacheDir.listFiles()) {
            file.delete();
        }

        return RESULT_OK;
    }

    /**
     * Produces a subject such as "LOG. Vendor Encryption: <version> || <maker>/<model>/<release>",
     * so the app version and device are visible in the subject line.
     */
    private String generateEmailSubject() {
        StringBuilder sb = new StringBuilder();
        sb.append("LOG. Vendor Encryption: ");
        sb.append(CommandDeviceInfoUtils.getEncryptionVersion());
        sb.append(" || ");
        sb.append(Build.MANUFACTURER);
        sb.append("/");
        sb.append(Build.MODEL);
        sb.append("/");
        sb.append(Build.VERSION.RELEASE);
        return sb.toString();
    }
}
