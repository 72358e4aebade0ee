/*
 * A DialogFragment showing a title and a message with a single OK button, built from its argument
 * Bundle. The title is a string resource id. The message is either a raw string with span markers,
 * formatted by DisplayUtils.ESToastCustomizer, or a string resource id. Whether KEY_SPANS is
 * present decides which form is used. The showDialog overloads add the fragment with
 * commitAllowingStateLoss, so adding it after state is saved does not throw, although the dialog
 * may then be lost.
 */
package com.pridefen.uem.encryption.log;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.SpannableStringBuilder;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.utils.DisplayUtils;

/**
 * Dialog with a title and a message, optionally with customized spans.
 */
public class LogsShareFailureDialog extends DialogFragment {

    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_SPANS = "spans";
    private static final String KEY_MESSAGE_ID = "message_id";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getInt returns 0 when no title was stored.
        int title = getArguments().getInt(KEY_TITLE);

        SpannableStringBuilder message;
        // Only the presence of the key matters. Any Bundle from generateArguments or the varargs
        // showDialog takes this branch, even if the spans value is null.
        if (getArguments().containsKey(KEY_SPANS)) {
            String msg = getArguments().getString(KEY_MESSAGE);
            String[] spans = getArguments().getStringArray(KEY_SPANS);

            message = DisplayUtils.ESToastCustomizer.makeCustomizedMessage(getContext(), msg, spans);
        } else {
            // Used by the private showDialog overload, which stores only a message resource id and
            // a title.
            String msg = getString(getArguments().getInt(KEY_MESSAGE_ID));
            message = new SpannableStringBuilder(msg);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A null listener on the OK button still closes the dialog, because AlertDialog dismisses
        // on button clicks.
        builder.setTitle(title)
                .setPositiveButton(R.string.ok, null)
                .setMessage(message);
        return builder.create();
    }

    /**
     * The message comes from a resource id, so onCreateDialog takes the non-span branch.
     */
    private static void showDialog(FragmentManager fm, int messageStringId, int titleStringId) {
        Bundle data = new Bundle();
        data.putInt(KEY_MESSAGE_ID, messageStringId);
        data.putInt(KEY_TITLE, titleStringId);
        LogsShareFailureDialog dialog = new LogsShareFailureDialog();
        dialog.setArguments(data);
        // The fragment is added without a tag, so it can't be looked up by tag later.
        fm.beginTransaction().add(dialog, null).commitAllowingStateLoss();
    }

    /**
     * Spans are stored as given. An explicit null array still adds the key, which selects the span
     * branch.
     */
    public static void showDialog(FragmentManager fm, String message, int titleStringId, String... spans) {
        Bundle data = new Bundle();
        data.putString(KEY_MESSAGE, message);
        data.putInt(KEY_TITLE, titleStringId);
        data.putStringArray(KEY_SPANS, spans);
        LogsShareFailureDialog dialog = new LogsShareFailureDialog();
        dialog.setArguments(data);
        fm.beginTransaction().add(dialog, null).commitAllowingStateLoss();
    }

    /**
     * Does nothing when either argument is null; data is expected to come from generateArguments.
     */
    public static void showDialog(FragmentManager fm, Bundle data) {
        if (data != null && fm != null) {
            LogsShareFailureDialog dialog = new LogsShareFailureDialog();
            dialog.setArguments(data);
            fm.beginTransaction().add(dialog, null).commitAllowingStateLoss();
        }
    }

    /**
     * Builds arguments for the bundle overload of showDialog without showing anything. KEY_SPANS
     * is always added; a null spans array is stored as an empty one.
     */
    public static Bundle generateArguments(String message, int titleStringId, String... spans) {
        Bundle data = new Bundle();
        data.putString(KEY_MESSAGE, message);
        data.putInt(KEY_TITLE, titleStringId);
        data.putStringArray(KEY_SPANS, spans != null ? spans : new String[0]);

        return data;
    }
}
