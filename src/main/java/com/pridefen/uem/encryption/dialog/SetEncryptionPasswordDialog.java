/*
 * Collects a new encryption password twice in a dialog, checks it and asks KeyManager to generate
 * a key from it. onCreateDialog inflates and wires the two fields, and the title depends on
 * whether KeyManager already holds an active key. onStart replaces the OK handler with a check
 * that stops at the first failing rule: first field empty, second field empty, or the two differ.
 * Once the checks pass, key generation is started, the host activity shows progress, the menu is
 * asked to refresh and the dialog closes. Typing, a touch release or gaining focus clears a
 * field's error, and onDestroy detaches every listener.
 */
package com.pridefen.uem.encryption.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.pridefen.uem.encryption.MainEncryptionActivity;
import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.crypto.cmkey.KeyManager;
import com.pridefen.uem.encryption.fragments.BaseCPMListFragment;
import com.pridefen.uem.encryption.fragments.BaseListFragment;
import com.pridefen.uem.encryption.utils.TypeFaces;

public class SetEncryptionPasswordDialog extends BaseEditTextDialog implements View.OnFocusChangeListener,
        View.OnTouchListener {
    public static String TAG = "set_enctypt_password_dialog";
    /**
     * Error holder for the first password field; setPasswordEmptyError writes to it and the first
     * text watcher clears it.
     */
    private TextInputLayout passInpWrapper;
    private TextInputLayout confirmPassInpWrapper;
    /**
     * Second entry of the password; it is compared with editText by exact string equality.
     */
    private TextInputEditText checkPassInput;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog returned by the superclass is not used; the AlertDialog built below is
        // returned instead.
        super.onCreateDialog(savedInstanceState);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View rootView = inflater.inflate(R.layout.dialog_set_password, null);
        passInpWrapper = (TextInputLayout) rootView.findViewById(R.id.password_input_wrapper);
        passInpWrapper.setTypeface(TypeFaces.get(getContext(), "fonts/Roboto-Regular.ttf"));
        confirmPassInpWrapper = (TextInputLayout) rootView.findViewById(R.id.confirm_password_input_wrapper);
        confirmPassInpWrapper.setTypeface(TypeFaces.get(getContext(), "fonts/Roboto-Regular.ttf"));
        passInpWrapper.setHint(getText(R.string.hint_enter_password));
        confirmPassInpWrapper.setHint(getText(R.string.hint_confirm_password));

        // editText is inherited rather than declared here; it holds the password that
        // startPasswordGeneration hands to KeyManager.
        editText = (TextInputEditText) rootView.findViewById(R.id.enter_password_edittext);
        editText.setOnTouchListener(this);
        editText.addTextChangedListener(passwordTextwatcher);
        editText.setOnFocusChangeListener(this);
        // setImportantForAutofill exists only from API 26, so older devices skip it; on newer ones
        // it keeps the autofill service from filling or offering to save these fields.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            editText.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }
        setInputColorStateList(editText);
        checkPassInput = (TextInputEditText) rootView.findViewById(R.id.enter_check_password_edittext);
        checkPassInput.setOnTouchListener(this);
        checkPassInput.setOnFocusChangeListener(this);
        checkPassInput.addTextChangedListener(checkPasswordTextWatcher);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            checkPassInput.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }
        setInputColorStateList(checkPassInput);



        // The positive button gets a null listener here because its real handler is attached in
        // onStart, once the button exists.
        return new AlertDialog.Builder(getActivity())
                .setTitle(KeyManager.getInstance().hasActiveKey() ? R.string.change_key : R.string.create_key)
                .setView(rootView)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        hideKeyboard();
                    }
                })
                .create();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Asks for the soft keyboard to be visible as soon as the dialog window appears.
        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();

        // super.onStart has already shown the dialog, so getButton returns real buttons at this
        // point.
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            // Replaces the default handler so the dialog stays open while the input is invalid
            Button okButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checks run in a fixed order and stop at the first failure, so with "abc" and
                    // an empty second field only the empty-confirmation error appears, and "abc"
                    // against "abd" gives the mismatch error.
                    if (isPasswordEmpty()) {
                        setPasswordEmptyError();
                        return;
                    }
                    if (isCheckPasswordEmpty()) {
                        setCheckPasswordEmptyError();
                        return;
                    }
                    if (!isPasswordChecked()) {
                        setPasswordNotCheckedError();
                        return;
                    }

                    // The keyboard is hidden while editText still has a window token, before the
                    // dialog goes away.
                    hideKeyboard();
                    if (isPasswordGenerating()) {
                        dismissAllowingStateLoss();
                    }

                    // Generation starts before the progress indicator and menu refresh, and the
                    // dialog is dismissed last; getContext must be a MainEncryptionActivity or the
                    // cast fails.
                    startPasswordGeneration();
                    ((MainEncryptionActivity) getContext()).showProgress();
                    BaseCPMListFragment.requestInterfaceAction(
                            getContext(), BaseListFragment.InterfaceAction.UpdateFragmentMenu, null);
                    dismissAllowingStateLoss();
                }
            });
        }
    }

    /**
     * TextUtils.isEmpty only tests for zero length, so a password of spaces such as "   " counts
     * as filled in.
     */
    private boolean isPasswordEmpty() {
        String input = editText.getText().toString();
        boolean isEmptyInput = TextUtils.isEmpty(input);
        return isEmptyInput;
    }

    private boolean isCheckPasswordEmpty() {
        String input = checkPassInput.getText().toString();
        boolean isEmptyInput = TextUtils.isEmpty(input);
        return  isEmptyInput;
    }

    /**
     * Clears any error on the confirmation field and restores its tint, so only the first field
     * shows an error.
     */
    private void setPasswordEmptyError() {
        passInpWrapper.requestFocus();
        passInpWrapper.setError(getText(R.string.password_cannot_be_empty));
        confirmPassInpWrapper.setError(null);
        setInputColorStateList(checkPassInput);
    }

    private void setCheckPasswordEmptyError() {
        confirmPassInpWrapper.requestFocus();
        confirmPassInpWrapper.setError(getText(R.string.check_password_cannot_be_empty));
    }

    private void setPasswordNotCheckedError() {
        confirmPassInpWrapper.requestFocus();
        confirmPassInpWrapper.setError(getText(R.string.reentered_password_mismatch));
    }

    /**
     * Case-sensitive comparison with no trimming: "Abc" and "abc" count as different, and so do
     * "abc" and "abc ".
     */
    private boolean isPasswordChecked() {
        String pass1 = editText.getText().toString();
        String pass2 = checkPassInput.getText().toString();
        return pass1.equals(pass2);
    }

    public boolean isPasswordGenerating() {
        return KeyManager.getInstance().isGenerating();
    }

    /**
     * The key is derived from the first field only; by the time this runs, onStart has checked
     * that both fields match.
     */
    public void startPasswordGeneration() {
        String newPassword = editText.getText().toString();
        KeyManager.getInstance().generateNewKey(newPassword);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus goes to the first field each time the dialog resumes, and the keyboard is
        // requested for it.
        editText.requestFocus();
        showKeyboard(editText);
    }

    private void showKeyboard(EditText mEditText) {
        InputMethodManager inputMethodManager = (InputMethodManager)
                getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);

        inputMethodManager.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Uses editText's window token, which both fields share because they sit in the same dialog
     * window.
     */
    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager)
                getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }


    /**
     * Clears the error on the focused EditText itself, not on its wrapping TextInputLayout.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            ((EditText) v).setError(null);
        }
    }

    /**
     * Each change to the first field drops its wrapper error and restores its tint, so a stale
     * message disappears once the user starts retyping.
     */
    private TextWatcher passwordTextwatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            passInpWrapper.setError(null);
            setInputColorStateList(editText);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private TextWatcher checkPasswordTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            confirmPassInpWrapper.setError(null);
            setInputColorStateList(checkPassInput);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Only a finger release counts, so a tap clears the tapped field's error once, not on every
     * move event.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            switch (v.getId()) {
                case R.id.enter_password_edittext:
                    passInpWrapper.setError(null);
                    setInputColorStateList(editText);
                    break;
                case R.id.enter_check_password_edittext:
                    confirmPassInpWrapper.setError(null);
                    setInputColorStateList(checkPassInput);
                    break;
            }
        }

        // Returning false leaves the touch unconsumed, so normal focus and cursor handling still
        // run.
        return false;
    }

    /**
     * Applies the input_color_state_list tint to a field's background; after an error is cleared,
     * the callers use it to give the field back its normal colouring.
     */
    public void setInputColorStateList(View v) {
        ViewCompat.setBackgroundTintList(v,
                ContextCompat.getColorStateList(getContext(), R.color.input_color_state_list));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Listeners are detached only after the superclass has finished its own teardown.
        releaseResources();
    }

    /**
     * Removes the touch, focus and text listeners and the tints set in onCreateDialog, then drops
     * the watcher and wrapper references.
     */
    public void releaseResources() {
        editText.setOnTouchListener(null);
        editText.setOnFocusChangeListener(null);
        checkPassInput.setOnTouchListener(null);
        checkPassInput.setOnFocusChangeListener(null);
        ViewCompat.setBackgroundTintList(editText, null);
        ViewCompat.setBackgroundTintList(checkPassInput, null);

        // The dialog may already be gone at this point, so buttons are only touched when getDialog
        // still returns one.
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            dialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(null);
            dialog.getButton(Dialog.BUTTON_NEGATIVE).setOnClickListener(null);
        }

        editText.removeTextChangedListener(passwordTextwatcher);
        // Each watcher is removed from its field before its reference is set to null.
        passwordTextwatcher = null;
        checkPassInput.removeTextChangedListener(checkPasswordTextWatcher);
        checkPasswordTextWatcher = null;
        passInpWrapper = null;
        confirmPassInpWrapper = null;
    }
}
