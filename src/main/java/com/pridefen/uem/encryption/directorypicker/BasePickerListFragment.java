/*
 * Base for the directory-picker list fragments hosted by PickDirectoryActivity. On attach it
 * registers itself as the activity's back-key listener. It offers a writability check for a
 * candidate folder and a single reused toast for messages. The navigation hooks browseTo,
 * restartLoader and onBackPressed do nothing here and are meant to be overridden. The cast in
 * onAttach ties every subclass to PickDirectoryActivity as its host.
 */
package com.pridefen.uem.encryption.directorypicker;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.provider.DocumentFile;
import android.text.SpannableStringBuilder;
import android.widget.Toast;

import com.pridefen.uem.encryption.fragments.OnBackKeyListener;
import com.pridefen.uem.encryption.interfaces.UpdateInterfaceLite;
import com.pridefen.uem.encryption.utils.DisplayUtils;
import com.pridefen.uem.encryption.utils.PridefenFileUtils;

import java.io.File;
import java.io.FileNotFoundException;

public abstract class BasePickerListFragment extends Fragment implements OnBackKeyListener,
        UpdateInterfaceLite {


    /**
     * One toast shared by all showToast overloads, so a new message replaces the visible text
     * instead of queueing another toast.
     */
    private Toast toast;

    @Override
    public void onAttach(Context context) {
        ((PickDirectoryActivity) context).setOnBackKeyListener(this);
        super.onAttach(context);
    }

    /**
     * A file on internal storage that is writable directly returns true at once. Every other file,
     * including an internal one that fails the direct check, is resolved to a DocumentFile through
     * PridefenFileUtils with the activity and that file's canWrite decides. A
     * FileNotFoundException there yields false.
     */
    boolean checkIsFileWritable(File file) {
        if (PridefenFileUtils.isFileOnInternalStorage(file) && DocumentFile.fromFile(file).canWrite()) {
            return true;
        } else {
            DocumentFile documentFile;
            try {
                documentFile = PridefenFileUtils.getDocumentFileFromFile(file, getActivity());
                return documentFile.canWrite();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    protected void showToast(Context context, String message) {
        // The first call builds the toast with this context. Later calls only change its text, so
        // the first context stays in use.
        if (toast == null) {
            toast = DisplayUtils.ESToastCustomizer.makeCustomizedToast(context, message, DisplayUtils.ESToastCustomizer.TOAST_STYLE_LIGHT);
        } else {
            toast.setText(message);
        }
        toast.show();
    }

    protected void showToast(Context context, SpannableStringBuilder ssb) {
        if (toast == null) {
            toast = DisplayUtils.ESToastCustomizer.makeCustomizedToast(context, ssb, DisplayUtils.ESToastCustomizer.TOAST_STYLE_LIGHT);
        } else {
            toast.setText(ssb);
        }
        toast.show();
    }

    protected void showToast(Context context, int resID) {
        if (toast == null) {
            toast = DisplayUtils.ESToastCustomizer.makeCustomizedToast(context, resID, DisplayUtils.ESToastCustomizer.TOAST_STYLE_LIGHT);
        } else {
            toast.setText(resID);
        }
        toast.show();
    }


    public void browseTo(File file) { }

    /**
     * PickDirectoryActivity.onBackPressed only delegates here and ignores the result, so with this
     * default a back press does nothing unless a subclass overrides it.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }

    public void restartLoader() {
    }

    /**
     * Sent as a global broadcast through the context rather than a local one, with the new
     * folder's path under the "created_folder_path" extra.
     */
    public static void sendIntentFolderCreated(Context context, String createdFolderPath) {
        Intent intent = new Intent("com.pridefen.enryption.broadcast.ACTION_FOLDER_CREATED");
        intent.putExtra("created_folder_path", createdFolderPath);
        context.sendBroadcast(intent);
    }
}
