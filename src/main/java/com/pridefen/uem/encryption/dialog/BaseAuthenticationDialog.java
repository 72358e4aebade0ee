/*
 * Shows a cloud-storage sign-in dialog that collects a login and a password and passes them to an
 * AuthenticationInputHandler taken from the arguments. The dialog switches between input, progress
 * and error modes through its AuthenticationVisualisation methods. An
 * AuthenticationBroadcastReceiver built with this dialog is registered locally for
 * AUTHENTICATION_RESULT_ACTION and unregistered in onDestroy. onCreateDialog builds the views and
 * restores the saved mode and error, and onStart attaches the button listeners and reapplies that
 * mode. On Android O and later, autofill hints are set, then committed when hideUI dismisses the
 * dialog or cancelled when the negative button is pressed.
 */
package com.pridefen.uem.encryption.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.autofill.AutofillManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.cloud.broadcastreceivers.AuthenticationBroadcastReceiver;
import com.pridefen.uem.encryption.exceptions.ESCloudOperationException;
import com.pridefen.uem.encryption.interfaces.AuthenticationInputHandler;
import com.pridefen.uem.encryption.interfaces.AuthenticationVisualisation;

import org.apache.commons.lang3.StringUtils;

public class BaseAuthenticationDialog extends BaseEditTextDialog implements View.OnFocusChangeListener, View.OnTouchListener, AuthenticationVisualisation {

    public static final String TAG = "base_authentication_dialog";

    /**
     * The current mode is saved in the instance state so the same panel comes back after the
     * dialog is recreated.
     */
    private enum DialogMode {INPUT_MODE, PROGRESS_MODE, ERROR_MODE}

    public static final String EXTRA_INPUT_HANDLER = "extra_input_handler";
    public static final String EXTRA_STORAGE_NAME = "extra_storage_name";

    /**
     * These are the keys for the password, mode and error kept across recreation; the login text
     * is handled by BaseEditTextDialog.
     */
    private final String ISP_PASSWORD_TEXT = "isp_password_text";
    private final String ISP_DIALOG_MODE = "isp_dialog_mode";
    private final String ISP_ERROR_TYPE = "isp_error_type";

    private TextInputEditText password_input;
    private TextInputLayout loginInpWrapper;
    private TextInputLayout passInpWrapper;
    private TextView errorTextView;
    ProgressBar signInProgressBar;

    LinearLayout inputContainer;
    LinearLayout errorContainer;
    Button positiveButton;
    private Button neutralButton;

    AuthenticationBroadcastReceiver authenticationResultReceiver;
    AuthenticationInputHandler inputHandler;
    ESCloudOperationException error;
    /**
     * This stays null until a mode method runs or a saved value is restored; onStart skips
     * restoring when it is null.
     */
    private DialogMode dialogMode;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        // The handler travels in the arguments as a Serializable, so any handler passed to
        // showAuthenticationDialog must be serializable.
        inputHandler = ((AuthenticationInputHandler) getArguments().getSerializable(EXTRA_INPUT_HANDLER));
        String storageName = getArguments().getString(EXTRA_STORAGE_NAME);
        // The storage name is appended after a space; a null name would appear as the text "null".
        String title = getString(R.string.dialog_title_cloud_sign_in) + " " + storageName;

        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_authentication_input, null);
        inputContainer = (LinearLayout) dialogView.findViewById(R.id.authentication_input_container);
        errorContainer = (LinearLayout) dialogView.findViewById(R.id.authentication_error_container);
        signInProgressBar = (ProgressBar) dialogView.findViewById(R.id.sign_in_progress_bar);

        loginInpWrapper = (TextInputLayout) dialogView.findViewById(R.id.login_input_wrapper);
        loginInpWrapper.setHint(getText(R.string.hint_login_email));
        // This fills the inherited editText field, so the base class saves the login text and puts
        // it back in onResume.
        editText = (TextInputEditText) dialogView.findViewById(R.id.enter_login_edittext);
        editText.setOnTouchListener(this);
        editText.setOnFocusChangeListener(this);
        editText.addTextChangedListener(loginTextWatcher);
        // The tint is applied only on Lollipop and later, and the text watchers apply it again
        // after each edit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setInputColorStateList(editText);
        }

        passInpWrapper = (TextInputLayout) dialogView.findViewById(R.id.password_input_wrapper);
        passInpWrapper.setHint(getText(R.string.hint_password));
        password_input = (TextInputEditText) dialogView.findViewById(R.id.enter_password_edittext);
        password_input.setOnTouchListener(this);
        password_input.addTextChangedListener(passwordTextwatcher);
        password_input.setOnFocusChangeListener(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setInputColorStateList(password_input);
        }

        errorTextView = (TextView) dialogView.findViewById(R.id.error_details);

        authenticationResultReceiver = new AuthenticationBroadcastReceiver(this);
        // The local registration is paired with unregisterReceiver in onDestroy.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(
                authenticationResultReceiver,
                new IntentFilter(AuthenticationBroadcastReceiver.AUTHENTICATION_RESULT_ACTION));

        // Only the password, mode and error are restored here; the login text is restored by the
        // base class.
        if (savedInstanceState != null) {
            password_input.setText(savedInstanceState.getString(ISP_PASSWORD_TEXT));
            dialogMode = ((DialogMode) savedInstanceState.getSerializable(ISP_DIALOG_MODE));
            error = ((ESCloudOperationException) savedInstanceState.getSerializable(ISP_ERROR_TYPE));
        }

        prepareForAutoFill();

        // Positive and neutral get null listeners only so the buttons exist; onStart swaps in
        // listeners that keep the dialog open.
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setView(dialogView)
                .setPositiveButton(R.string.ok, null)
                .setNeutralButton(R.string.dialog_sign_in_neutral_button, null)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clearAutoFill();
                        hideKeyboard();
                    }
                })
                .create();

        // Outside touches start out disabled; the mode methods set the flag again as the mode
        // changes.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // custom positive/neutral listeners for override default listeners
        // which doesn't dismiss the dialog when button is pressed
        AlertDialog dialog = (AlertDialog) getDialog();
        // The buttons exist only after the dialog is shown, which is why they are looked up here
        // and not in onCreateDialog.
        if (dialog != null) {
            positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Both checks always run, so both fields are flagged in a single tap; when
                    // both are empty, focus ends on the password wrapper because its error is set
                    // last.
                    boolean isAllInputValid = true;

                    if (isLoginEmpty()) {
                        isAllInputValid = false;
                        setLoginEmptyError();
                    }
                    if (isPasswordEmpty()) {
                        isAllInputValid = false;
                        setPasswordEmptyError();
                    }
                    if (!isAllInputValid) {
                        return;
                    }

                    hideKeyboard();
                    // Controls are disabled only after the input is handed off; the dialog stays
                    // open until a mode method or hideUI is called.
                    if (inputHandler != null) {
                        inputHandler.handleAuthenticationInput(editText.getText().toString(), password_input.getText().toString());
                        disableControls();
                    }
                }
            });

            neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            neutralButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    enableInputMode();
                }
            });
            // The neutral button stays hidden until enableErrorMode shows it; enableInputMode
            // hides it again.
            neutralButton.setVisibility(View.GONE);
        }
        // The saved mode is reapplied on every start. In ERROR_MODE the error text is set again
        // because the recreated TextView starts empty.
        if (dialogMode != null) {
            switch (dialogMode) {
                case INPUT_MODE:
                    enableInputMode();
                    break;
                case PROGRESS_MODE:
                    enableProgressMode();
                    break;
                case ERROR_MODE:
                    setError(error);
                    enableErrorMode();
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // If sign-in finished while the dialog was not in front, it is dismissed as soon as it
        // resumes.
        if (inputHandler.isAuthenticationComplete()) {
            hideUI();
        }
        editText.requestFocus();
        showKeyboard(editText);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(authenticationResultReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The password is saved here, while the base class saves the login text.
        outState.putString(ISP_PASSWORD_TEXT, password_input.getText().toString());
        outState.putSerializable(ISP_DIALOG_MODE, dialogMode);
        outState.putSerializable(ISP_ERROR_TYPE, error);
    }

    /**
     * Returning false leaves the touch unconsumed, so the field's normal focus and editing
     * behaviour still runs.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return false;
    }

    public void setInputColorStateList(View v) {
        ViewCompat.setBackgroundTintList(v, ContextCompat.getColorStateList(getContext(), R.color.input_color_state_list));
    }

    /**
     * Typing in the login field clears the wrapper's empty-field error and applies the tint again;
     * the password watcher below does the same for its field.
     */
    private TextWatcher loginTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            loginInpWrapper.setError(null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setInputColorStateList(editText);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };
    private TextWatcher passwordTextwatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            passInpWrapper.setError(null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setInputColorStateList(password_input);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    /**
     * TextUtils.isEmpty is true only for zero length, so a password of spaces counts as filled in.
     */
    private boolean isPasswordEmpty() {
        return TextUtils.isEmpty(password_input.getText().toString());
    }

    private boolean isLoginEmpty() {
        return TextUtils.isEmpty(editText.getText().toString());
    }

    private void setPasswordEmptyError() {
        passInpWrapper.requestFocus();
        passInpWrapper.setError(getText(R.string.password_cannot_be_empty));
    }

    private void setLoginEmptyError() {
        loginInpWrapper.requestFocus();
        loginInpWrapper.setError(getText(R.string.email_cannot_be_empty));
    }

    /**
     * SHOW_IMPLICIT asks the input method to show the keyboard for this field.
     */
    private void showKeyboard(EditText ediText) {
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(ediText, InputMethodManager.SHOW_IMPLICIT);
    }

    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Both fields sit in the same window, so the login field's token hides the keyboard
        // whichever field has focus.
        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * This listener is set only on the two TextInputEditText fields, so the cast holds; it clears
     * the field's own error, not the wrapper's.
     */
    @Override
    public void onFocusChange(View view, boolean focused) {
        if (focused) {
            ((EditText) view).setError(null);
        }
    }

    @Override
    public void showProgress() {
        signInProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void showError() {
        errorContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Error mode hides the input and the progress bar, replaces OK with the neutral button that
     * calls enableInputMode, and allows closing by an outside touch.
     */
    @Override
    public void enableErrorMode() {
        dialogMode = DialogMode.ERROR_MODE;
        signInProgressBar.setVisibility(View.GONE);
        inputContainer.setVisibility(View.GONE);
        errorContainer.setVisibility(View.VISIBLE);
        errorTextView.setVisibility(View.VISIBLE);
        errorContainer.setEnabled(true);
        neutralButton.setVisibility(View.VISIBLE);
        positiveButton.setVisibility(View.GONE);
        getDialog().setCanceledOnTouchOutside(true);
    }

    /**
     * Input mode hides the error panel and the neutral button, shows the input and OK again, and
     * enables the fields.
     */
    @Override
    public void enableInputMode() {
        dialogMode = DialogMode.INPUT_MODE;
        signInProgressBar.setVisibility(View.GONE);
        inputContainer.setVisibility(View.VISIBLE);
        positiveButton.setVisibility(View.VISIBLE);
        errorContainer.setVisibility(View.GONE);
        neutralButton.setVisibility(View.GONE);
        enableControls();
        getDialog().setCanceledOnTouchOutside(true);
    }

    /**
     * Progress mode only adds the progress bar and disables the controls; it does not hide the
     * input or error panels, and it blocks outside touches.
     */
    @Override
    public void enableProgressMode() {
        dialogMode = DialogMode.PROGRESS_MODE;
        showProgress();
        disableControls();
        getDialog().setCanceledOnTouchOutside(false);
    }

    @Override
    public void hideError() {
        errorContainer.setVisibility(View.GONE);
    }

    @Override
    public void showInput() {
        inputContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Disabling the fields and OK prevents a second submission while a result is pending.
     */
    @Override
    public void disableControls() {
        inputContainer.setEnabled(false);
        editText.setEnabled(false);
        password_input.setEnabled(false);
        positiveButton.setEnabled(false);
    }

    @Override
    public void enableControls() {
        inputContainer.setEnabled(true);
        editText.setEnabled(true);
        password_input.setEnabled(true);
        positiveButton.setEnabled(true);
    }

    /**
     * Autofill data is committed before dismissal, while the fields still hold the entered values.
     */
    @Override
    public void hideUI() {
        saveDataToAutofill();
        dismissAllowingStateLoss();
    }

    @Override
    public void setError(ESCloudOperationException e) {
        error = e;
        errorTextView.setText(e.getCloudError().getErrorTitle(getContext()));
    }

    /**
     * The storage name is shown in the title and the handler receives the entered login and
     * password; the fragment is added under TAG.
     */
    public static void showAuthenticationDialog(
            FragmentManager fragmentManager,
            AuthenticationInputHandler inputHandler,
            String storageName) {
        BaseAuthenticationDialog authenticationDialog = new BaseAuthenticationDialog();
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_INPUT_HANDLER, inputHandler);
        args.putString(EXTRA_STORAGE_NAME, storageName);
        authenticationDialog.setArguments(args);
        fragmentManager.beginTransaction().add(authenticationDialog, TAG).commitAllowingStateLoss();
    }

    /**
     * Hints are set only on Android O and later and only when an autofill service is enabled;
     * otherwise the fields are left as they are.
     */
    private void prepareForAutoFill() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AutofillManager afm = getContext().getSystemService(AutofillManager.class);
            if (afm != null && afm.isEnabled()) {
                editText.setAutofillHints(View.AUTOFILL_HINT_EMAIL_ADDRESS);
                password_input.setAutofillHints(View.AUTOFILL_HINT_PASSWORD);
                editText.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
                password_input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
            }
        }
    }

    /**
     * The autofill session is committed only when both fields are non-empty.
     */
    private void saveDataToAutofill() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AutofillManager afm = getContext().getSystemService(AutofillManager.class);
            if (afm != null && afm.isEnabled()) {
                if (editText != null
                        && !StringUtils.isEmpty(editText.getText())
                        && password_input != null
                        && !StringUtils.isEmpty(password_input.getText())) {
                    afm.commit();
                }
            }
        }
    }

    /**
     * Pending autofill is cancelled through each field's own context when the user cancels the
     * dialog.
     */
    private void clearAutoFill() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AutofillManager afm1 = editText.getContext().getSystemService(AutofillManager.class);
            if (afm1 != null && afm1.isEnabled()) {
                afm1.cancel();
            }
            AutofillManager afm2 = password_input.getContext().getSystemService(AutofillManager.class);
            if (afm2 != null && afm2.isEnabled()) {
                afm2.cancel();
            }
        }
    }
}
