/*
 * Caches the views of the contract dialog layout for the controller. Each getter calls
 * findViewById on the root the first time and returns the stored view after that. The casts assume
 * each id has the matching widget type in the layout. If an id is missing, the getter returns null
 * and looks it up again on the next call.
 */
package com.pridefen.uem.encryption.operations.contractcollector;

import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import com.pridefen.uem.encryption.R;

/**
 * Holds contract collect dialog UI view components
 */
public class ContractDialogViewHolder {
    private View rootView;
    private RadioGroup modeSelector;
    private RadioGroup keyStrengthSelector;
    private TextInputLayout passInputContainer;
    private TextInputEditText passwordInput;
    private TextInputLayout passConfirmContainer;
    private TextInputEditText passConfirmInput;
    private CheckBox useAsDefaultTogle;

    /**
     * Rejected up front because every getter dereferences rootView.
     */
    public ContractDialogViewHolder(View rootView) {
        if (rootView == null) {
            throw new IllegalArgumentException(" rootView can not be null");
        } else {
            this.rootView = rootView;
        }
    }

    /**
     * Lookups are deferred to the first call, so views the controller never asks for are never
     * searched.
     */
    public RadioGroup getEncryptionModeSelector() {
        if (modeSelector == null) {
            modeSelector = (RadioGroup) rootView.findViewById(R.id.encryption_mode_chooser);
        }

        return modeSelector;
    }

    public RadioGroup getKeyStrengthSelector() {
        if (keyStrengthSelector == null) {
            keyStrengthSelector = (RadioGroup) rootView.findViewById(R.id.encryption_strength_chooser);
        }

        return keyStrengthSelector;
    }

    public TextInputLayout getPasswordInputContainer() {
        if (passInputContainer == null) {
            passInputContainer = (TextInputLayout) rootView.findViewById(R.id.contract_password_input_container);
        }

        return passInputContainer;
    }

    /**
     * Holds the code phrase text; its container, from getPasswordInputContainer, is a separate
     * view.
     */
    public TextInputEditText getPasswordInput() {
        if (passwordInput == null) {
            passwordInput = (TextInputEditText) rootView.findViewById(R.id.contract_password_input);
        }

        return passwordInput;
    }

    public TextInputLayout getPasswordConfirmContainer() {
        if (passConfirmContainer == null) {
            passConfirmContainer = (TextInputLayout) rootView.findViewById(R.id.contract_password_confirm_container);
        }

        return passConfirmContainer;
    }

    /**
     * The confirmation field is looked up separately from the first password field.
     */
    public TextInputEditText getPasswordConfirmInput() {
        if (passConfirmInput == null) {
            passConfirmInput = (TextInputEditText) rootView.findViewById(R.id.contract_password_confirm);
        }

        return passConfirmInput;
    }

    /**
     * Checkbox whose state the controller turns into the model's set-as-default flag.
     */
    public CheckBox getUseAsDefaultTogle() {
        if (useAsDefaultTogle == null) {
            useAsDefaultTogle = (CheckBox) rootView.findViewById(R.id.use_as_default_togle);
        }

        return useAsDefaultTogle;
    }
}
