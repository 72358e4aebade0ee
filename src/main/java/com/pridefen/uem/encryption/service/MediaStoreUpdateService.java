/*
 * Brings the media store up to date for one file or folder path given in a start intent. A file
 * path is scanned directly. For a folder, a hidden temporary file is created inside it and
 * scanned. The scan callback, a one-shot thread, then deletes that file and scans its path again,
 * so the scanner visits the folder without leaving the file behind. On Lollipop and later the file
 * is created through a DocumentFile obtained from the app's file utilities; earlier versions use
 * File.createNewFile.
 */
package com.pridefen.uem.encryption.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.utils.PridefenFileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class MediaStoreUpdateService extends IntentService {

    /**
     * Key of the path extra. A null or empty value makes onHandleIntent return without scanning.
     */
    public static final String KEY_PATH = "path_to_update";
    public static final String KEY_PATHES = "pathes_to_update";
    public static final String KEY_IS_FOLDER = "isFolder";

    public MediaStoreUpdateService(String name) {
        super(name);
    }

    public MediaStoreUpdateService() {
        super(MediaStoreUpdateService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String path = intent.getStringExtra(KEY_PATH);
        // A missing flag means the path is treated as a file.
        boolean isFolder = intent.getBooleanExtra(KEY_IS_FOLDER, false);

        if (path != null && !path.isEmpty()) {

            // remove last slash if there is one
            char lastSymbol = path.charAt(path.length() - 1);

            // Only one trailing slash is removed. "/a/b/" becomes "/a/b", so the temp path joins
            // with a single slash, while "/a//" would become "/a/".
            if (lastSymbol == '/') {
                path = path.substring(0, path.length() - 1);
            }

            File checkFileObj = new File(path);

            // skip paths that no longer exist
            if (checkFileObj.exists() == false) {
                return;
            }

            if (isFolder) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // create a temporary hidden file in the folder and scan it,
                    // the file is removed once the scan completes

                    try {
                        // This File object is used only to check whether the file exists; the file
                        // is created through the folder's DocumentFile with a wildcard MIME type.
                        File tempFile = new File(path, ".temp.tmp");
                        if (!tempFile.exists()) {
                            PridefenFileUtils.getDocumentFileFromPath(path, this).createFile("*/*", ".temp.tmp");
                        }


                        String pathToCreatedFile = path + "/" + ".temp.tmp";
                        // Scans only if creation actually produced the file; otherwise nothing is
                        // scanned and nothing is deleted.
                        if (tempFile.exists()) {
                            MediaScannerConnection.scanFile(EncryptionApplication
                                    .getAppContext(), new String[]{pathToCreatedFile}, null, new
                                   ScanCompleteHandleThread());
                        }

                    } catch (FileNotFoundException e) {
                        // The exception is printed and the folder is left unscanned.
                        e.printStackTrace();
                    }

                } else {

                    File hidden = new File(path, ".temp.tmp");

                    try {

                        // createNewFile returns false when the file already exists; the existing
                        // file is then scanned and removed as well.
                        if (hidden.createNewFile() || hidden.exists()) {
                            // scan a hidden file
                            MediaScannerConnection.scanFile(EncryptionApplication
                                    .getAppContext(), new String[]{hidden.getPath()}, null, new
                                   ScanCompleteHandleThread());

                        }

                    } catch (IOException e) {
                        // The IOException is printed and no scan is started.
                        e.printStackTrace();
                    }
                }

            } else {
                // A plain file is scanned without a completion listener, so nothing is deleted
                // afterwards.
                MediaScannerConnection.scanFile(EncryptionApplication
                        .getAppContext(), new String[]{path}, null, null);
            }
        }
    }


    /**
     * Returns immediately; the scan happens later on the service's worker thread.
     */
    public static void updatePath(Context context, String path, boolean isFolder) {
        Intent intent = new Intent(context, MediaStoreUpdateService.class);
        intent.putExtra(KEY_PATH, path);
        intent.putExtra(KEY_IS_FOLDER, isFolder);
        context.startService(intent);
    }

    /**
     * A new instance is passed for each scan because a Thread can be started only once.
     * onScanCompleted starts it, so the deletion and the rescan run on their own thread instead of
     * in the scanner callback.
     */
    private static class ScanCompleteHandleThread extends Thread implements MediaScannerConnection.OnScanCompletedListener {

        private String path;
        private Uri uri;

        @Override
        public void onScanCompleted(String path, Uri uri) {
            this.path = path;
            this.uri = uri;
            start();
        }

        @Override
        public void run() {
            // Thread.run does nothing when the thread has no Runnable; the actual work follows.
            super.run();

            // delete the scanned temporary file and rescan its path
            if (this.path != null && !this.path.isEmpty()) {
                // Deletes the temp file, then scans its now-missing path so the scanner registers
                // that the file is gone.
                PridefenFileUtils.deleteFileWithSync(path, EncryptionApplication.getAppContext());
                MediaScannerConnection.scanFile(EncryptionApplication
                        .getAppContext(), new String[]{path}, null, null);
            }
        }
    }
}
