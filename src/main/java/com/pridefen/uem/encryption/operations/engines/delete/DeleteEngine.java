/*
 * Deletes local files and directory trees, removing children before their parent. delete chooses
 * between plain File deletion and DocumentFile deletion, and uses DocumentFile for paths outside
 * internal storage on Lollipop and later. Each item is checked by PreconditionsChecker. Failures
 * go to DeleteExceptionsHandler, which records a conflict and adds progress, and they also lower
 * the client's result. Successes tick progress through the client, and cancellation is checked
 * between directory entries.
 */
package com.pridefen.uem.encryption.operations.engines.delete;

import android.os.Build;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.utils.PridefenFileUtils;

import java.io.File;

public class DeleteEngine {

    private DeleteEngine() {
    }

    public static DeleteEngine getInstance(){
        return new DeleteEngine();
    }

    /**
     * Progress goes through the client only on success. On failure the handler adds to the global
     * counters directly, so with a client each item is counted once either way.
     */
    public void deleteFile(File toDelete, ClientFeedback client) {

        try {

            PreconditionsChecker checker = new PreconditionsChecker(toDelete);
            checker.check();

            // File.delete reports failure by returning false, so that is turned into an exception
            // to reach the same handler.
            if (!toDelete.delete()) {
                throw new IllegalStateException(" file " + toDelete.getPath() + " was not deleted for some reason");
            }

            if (client != null) {
                client.incrementProgress();
            }

        } catch (Exception e) {
            DeleteExceptionsHandler.getInstance().handleException(e, toDelete);
            if (client != null) {
                client.resetResult();
            }
        }
    }

    public void deleteFolder(File toDelete, ClientFeedback client) {

        // listFiles returns null for a non-directory or on an I/O error, and then only the entry
        // itself is attempted.
        File[] listFiles = toDelete.listFiles();
        if (listFiles != null) {
            if (listFiles.length > 0) {
                for (File file : listFiles) {

                    // Cancelling stops the walk, and the check after the loop then also leaves
                    // this folder in place.
                    if (client != null && client.isCanceled()){
                        break;
                    }

                    if (file.isDirectory()) {
                        deleteFolder(file, client);
                    } else {
                        deleteFile(file, client);
                    }
                }
            }
        }
        if (client != null && client.isCanceled()){
            return;
        }
        // Runs after the children so the folder is empty when PreconditionsChecker tests it. If
        // any child failed, the folder fails with FOLDER_IS_NOT_EMPTY.
        deleteFile(toDelete, client);
    }

    public void delete(File toDelete, ClientFeedback client) {

        if (toDelete == null) {
            throw new IllegalArgumentException(" toDelete file can not be null");
        }

        boolean isDocument = false;

        // Example: a file on removable storage on API 21 or higher takes the DocumentFile route.
        // On older versions, or on internal storage, plain File is used.
        if (!PridefenFileUtils.isFileOnInternalStorage(toDelete)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                isDocument = true;
            }
        }

        // Anything that is not a regular file, including a missing path, takes the folder route,
        // where the precondition check then reports it.
        if (toDelete.isFile()) {
            if (isDocument) {
                deleteDocumentFile(toDelete, client);
            } else {
                deleteFile(toDelete, client);
            }
        } else {
            if (isDocument) {
                deleteDocumentFolder(toDelete, client);
            } else {
                deleteFolder(toDelete, client);
            }
        }

    }

    public void deleteDocumentFile(File toDelete, ClientFeedback client) {

        try {
            PreconditionsChecker checker = new PreconditionsChecker(toDelete);
            checker.check();

            // Only the final delete goes through the DocumentFile resolved for this path. The
            // checks before it still use the plain File.
            if (!PridefenFileUtils.getDocumentFileFromFile(toDelete, EncryptionApplication.getAppContext()).delete()) {
                throw new IllegalStateException(" file " + toDelete.getPath() + " was not deleted for some reason");
            }

            if (client != null) {
                client.incrementProgress();
            }

        } catch (Exception e) {
            DeleteExceptionsHandler.getInstance().handleException(e, toDelete);
            if (client != null) {
                client.resetResult();
            }
        }
    }

    public void deleteDocumentFolder(File toDelete, ClientFeedback client) {

        // Listing and recursion still use java.io.File; each entry's delete is routed through
        // deleteDocumentFile.
        File[] listFiles = toDelete.listFiles();
        if (listFiles != null) {
            if (listFiles.length > 0) {
                for (File file : listFiles) {

                    if (client != null && client.isCanceled()){
                        break;
                    }

                    if (file.isDirectory()) {
                        deleteDocumentFolder(file, client);
                    } else {
                        deleteDocumentFile(file, client);
                    }
                }
            }
        }
        if (client != null && client.isCanceled()){
            return;
        }
        deleteDocumentFile(toDelete, client);
    }
}
