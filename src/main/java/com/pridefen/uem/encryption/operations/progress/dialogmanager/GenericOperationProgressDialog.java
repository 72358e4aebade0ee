/*
 * Shows an AlertDialog with a title, a progress message and a 0 to 100 progress bar for one
 * running operation, built entirely from the fragment's argument Bundle, whose keys are the KEY_
 * constants that ProgressUIRequestsBuilder fills. The buttons send PendingIntents taken from those
 * arguments: the negative button sends the cancel action, and the positive button and cancelling
 * the dialog send the hide action. The positive button exists only for operations other than OPEN,
 * CLOUD_RENAME and CLOUD_CREATE_FOLDER. updateDialog pushes a new Bundle into a dialog that is
 * already built, so onCreateDialog must run first, because it creates the views that updateDialog
 * writes to.
 */
package com.pridefen.uem.encryption.operations.progress.dialogmanager;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.utils.ProgressUtils;

public class GenericOperationProgressDialog extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Argument keys shared with ProgressUIRequestsBuilder; a sender that uses another key leaves
     * the matching field null, or 0 for the progress.
     */
    public static final String KEY_TITLE = "title";
    public static final String KEY_CANCEL_ACTION = "cancel_action";
    public static final String KEY_HIDE_ACTION = "hide_action";
    public static final String KEY_PROGRESS_MESSAGE = "progress_message";
    public static final String KEY_CURRENT_PROGRESS = "current_progress";
    public static final String KEY_OPERATION = "operation";
    public static final String KEY_HIDE_ACTION_NAME = "hide_action_name";
    public static final String KEY_CANCEL_ACTION_NAME = "cancel_action_name";
    /**
     * The bar's maximum is fixed, so KEY_CURRENT_PROGRESS is read as a percentage: a value of 45
     * fills the bar 45 of 100 steps.
     */
    private static final int RELATIVE_PROGRESS_MAX_VALUE = 100;

    private int currentProgress;
    private String title;
    private PendingIntent hideAction;
    private PendingIntent cancelAction;
    private String progressMessage;
    private ProgressUtils.OperationType operation;
    private String hideActionName;
    private String cancelActionName;
    /**
     * Set to true by the positive button just before the hide action is sent.
     */
    private boolean dismissedByPositiveButton = false;

    /**
     * Kept from the inflated layout so that updateDialog can change the text and bar later; both
     * are null until onCreateDialog has run.
     */
    private TextView progressMessageView;
    private ProgressBar progressBarView;

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        initDialogParams(getArguments());
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(title);
        builder.setView(buildAndInitiateDialogView());
        builder.setNegativeButton(cancelActionName, this);
        if (operation.equals(ProgressUtils.OperationType.OPEN) || operation.equals(ProgressUtils.OperationType.CLOUD_RENAME) || operation.equals(ProgressUtils.OperationType.CLOUD_CREATE_FOLDER)) {
            builder.setOnKeyListener(new Dialog.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {

                    // Swallow the back key so the dialog stays open
                    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP) && !event.isCanceled()) {
                        return true;
                    }
                    return false;
                }
            });
        } else {
            builder.setPositiveButton(hideActionName, this);
            builder.setOnKeyListener(new Dialog.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {
                    Log.d("encryption.UI", "Progress dialog onKey, keyCode = " + keyCode + " event = " + event.getCharacters());
                    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP) && !event.isCanceled()) {
                        return true;
                    }
                    return false;
                }
            });
        }
        initProgressBarState(currentProgress);
        setProgressMessage(progressMessage);
        AlertDialog dialog = builder.create();
        if (operation.equals(ProgressUtils.OperationType.OPEN) || operation.equals(ProgressUtils.OperationType.CLOUD_RENAME) || operation.equals(ProgressUtils.OperationType.CLOUD_CREATE_FOLDER)) {
            dialog.setCanceledOnTouchOutside(false);
        } else {
            dialog.setCanceledOnTouchOutside(true);
        }
        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // The flag is recorded before sending, so it is set even when the send fails.
                dismissedByPositiveButton = true;
                executeHideAction();
                break;
            // AlertDialog closes itself after either button, so the dialog goes away even when the
            // PendingIntent send fails.
            case DialogInterface.BUTTON_NEGATIVE:
                executeCancelAction();
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Log.d("encryption.UI", getClass().getSimpleName() + " onDismiss()");
    }

    /**
     * A cancel, such as a touch outside for operations that allow it, is treated like the hide
     * button.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        executeHideAction();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * If the PendingIntent has been cancelled by its creator, the exception is only printed and
     * nothing else happens.
     */
    private void executeHideAction() {
        try {
            hideAction.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    private void executeCancelAction() {
        try {
            cancelAction.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    private View buildAndInitiateDialogView() {
        View view;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // A null root is passed because AlertDialog supplies the parent when the view is given to
        // setView.
        view = inflater.inflate(R.layout.dialog_generic_progress, null);

        progressMessageView = (TextView) view.findViewById(R.id.generic_progress_message);
        progressBarView = (ProgressBar) view.findViewById(R.id.generic_progressbar);
        // On API 21 exactly the progress drawable keeps its default colour; on every other level
        // it is tinted with the primary colour using SRC_IN.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP) {
            progressBarView.getProgressDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.primary), PorterDuff.Mode.SRC_IN);
        }

        return view;
    }

    /**
     * ProgressBar clamps the progress to the range 0 to max, so a value of 130 shows as full and
     * -5 shows as empty.
     */
    private void initProgressBarState(int progressState) {
        progressBarView.setMax(RELATIVE_PROGRESS_MAX_VALUE);
        progressBarView.setProgress(progressState);
    }

    /**
     * Missing string or Parcelable keys give null, and a missing progress gives 0. Every field is
     * overwritten on each call.
     */
    private void initDialogParams(Bundle args) {
        title = args.getString(KEY_TITLE);
        currentProgress = args.getInt(KEY_CURRENT_PROGRESS);
        progressMessage = args.getString(KEY_PROGRESS_MESSAGE);
        hideActionName = args.getString(KEY_HIDE_ACTION_NAME);
        cancelActionName = args.getString(KEY_CANCEL_ACTION_NAME);
        hideAction = args.getParcelable(KEY_HIDE_ACTION);
        cancelAction = args.getParcelable(KEY_CANCEL_ACTION);
        operation = (ProgressUtils.OperationType) args.getSerializable(KEY_OPERATION);
    }

    private void setProgressMessage(String message) {
        progressMessageView.setText(message);
    }

    /**
     * getDialog() returns null before the dialog has been created.
     */
    private void setDialogTitle(String title) {
        getDialog().setTitle(title);
    }

    private void setHideOptionName(String optionName) {
    }

    private void setCancelOptionName(String optionName) {
    }

    /**
     * All stored parameters are replaced, but only the title, message and progress are refreshed
     * on screen; the button labels, and which buttons exist, stay as first built.
     */
    public void updateDialog(Bundle args) {
        initDialogParams(args);
        setDialogTitle(title);
        setProgressMessage(progressMessage);
        initProgressBarState(currentProgress);
    }
}
