/*
 * Wires the encryption settings dialog to an EncryptionContractModel. init() fills the
 * key-strength and mode radio groups with buttons, selects the model's current values, and only
 * then attaches listeners, so the initial selection does not write back into the model.
 * Afterwards, each user change flows through a listener into onStrengthChanged, onModeChanged,
 * onUseAsDefaultChanged or the password watcher, which update the model. validatePasswordInput()
 * checks the password stored in the model and the confirmation read from the view, and shows the
 * first error found on the matching container.
 */
package com.pridefen.uem.encryption.operations.contractcollector;

import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatRadioButton;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.crypto.engine.EncryptionMode;
import com.pridefen.uem.encryption.enums.KeyStrength;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.utils.TypeFaces;

class ContractCollectController {
    /**
     * Source of every widget; it must be non-null, which the constructor enforces.
     */
    private ContractDialogViewHolder viewHolder;
    /**
     * Created fresh for each controller, so the starting selections come from the model's
     * defaults.
     */
    private EncryptionContractModel contractModel;

    /**
     * The listeners are kept in fields, which keeps them reachable for the controller's lifetime.
     */
    private RadioGroup.OnCheckedChangeListener keySterngthSelectListener;
    private RadioGroup.OnCheckedChangeListener modeSelectListener;
    private TextWatcher passwordTextWatcher;
    private View.OnTouchListener passInputTouchListener;
    private TextWatcher passwordConfirmationTextWatcher;
    private View.OnTouchListener confirmOnTouchListener;
    private CompoundButton.OnCheckedChangeListener useAsDefaultChangeListener;


    public ContractCollectController(ContractDialogViewHolder viewHolder){
        if(viewHolder ==null) throw new IllegalArgumentException(" viewHolder can not be null");
        this.contractModel = new EncryptionContractModel();
        this.viewHolder = viewHolder;
    }

    /**
     * Each call adds another full set of radio buttons, so call it once per view holder. The flag
     * enables the mode buttons; when false, they show but cannot be changed.
     */
    public void init(boolean isUngoingOpeartion){
        setInputColorStateList(viewHolder.getEncryptionModeSelector());
        setInputColorStateList(viewHolder.getKeyStrengthSelector());
        setInputColorStateList(viewHolder.getPasswordInputContainer());
        setInputColorStateList(viewHolder.getPasswordInput());
        setInputColorStateList(viewHolder.getPasswordConfirmContainer());
        setInputColorStateList(viewHolder.getPasswordConfirmInput());
        setInputColorStateList(viewHolder.getUseAsDefaultTogle());


        viewHolder.getPasswordConfirmContainer().setTypeface(TypeFaces.get(viewHolder.getPasswordConfirmContainer().getContext(), "fonts/Roboto-Regular.ttf" ));
        viewHolder.getPasswordInputContainer().setTypeface(TypeFaces.get(viewHolder.getPasswordInputContainer().getContext(), "fonts/Roboto-Regular.ttf" ));

        ContractCollectControllerUtility utility = new ContractCollectControllerUtility();
        AppCompatRadioButton button;
        RadioGroup.LayoutParams layoutParms = utility.getRadioGroupLayoutParamsKeyStrength();

        RadioGroup group = viewHolder.getKeyStrengthSelector();
        for(int i=0; i<KeyStrength.values().length;i++){
            button = new AppCompatRadioButton(viewHolder.getKeyStrengthSelector().getContext());
            button.setText(String.valueOf(KeyStrength.values()[i].getIntValue()));
            // A key-strength button's id is its numeric strength, not its ordinal, so checkedId
            // must be converted back through KeyStrength.byValue.
            button.setId(KeyStrength.values()[i].getIntValue());
            button.setTextColor(utility.getDialogCommentsColor());
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            Log.d("encryption.UI", getClass().getSimpleName() + " RadioButton strength text size = " + button.getTextSize());
            group.addView(button, i, layoutParms);
        }
        // The model stores strength as an ordinal, so it is turned into the value-based button id
        // before checking.
        group.check(KeyStrength.byOrdinal(contractModel.getCurrentKeyStrengthOrder()).getIntValue());
        keySterngthSelectListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                onStrengthChanged(checkedId);
            }};
        group.setOnCheckedChangeListener(keySterngthSelectListener);

        // A weight sum of 1.0 lets the fractional mode weights from the utility (0.57 and 0.43)
        // split the row in proportion.
        viewHolder.getEncryptionModeSelector().setWeightSum(1.0f);//hack for modes resizing
        for(int i=0; i<EncryptionMode.values().length;i++) {
            layoutParms = utility.getRadioGroupLayoutParamsEncryptionMode(EncryptionMode.values()[i]);

            button = new AppCompatRadioButton(viewHolder.getEncryptionModeSelector().getContext());
            button.setText(EncryptionMode.values()[i].getTitle(viewHolder.getEncryptionModeSelector().getContext()));
            // A mode button's id is the enum ordinal, so checkedId can be stored in the model as
            // is.
            button.setId(EncryptionMode.values()[i].ordinal());
            button.setTextColor(utility.getDialogCommentsColor());
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            Log.d("encryption.UI", getClass().getSimpleName() + " RadioButton text size = " + button.getTextSize());
            button.setEnabled(isUngoingOpeartion);
            button.setSingleLine();
            button.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            viewHolder.getEncryptionModeSelector().addView(button, i, layoutParms);
        }
        viewHolder.getEncryptionModeSelector().check(contractModel.getCurrentEncryptionModeOrder());
        modeSelectListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                onModeChanged(checkedId);
            }};
        viewHolder.getEncryptionModeSelector().setOnCheckedChangeListener(modeSelectListener);

        // The default toggle is disabled while the operation manager reports an encryption run in
        // progress.
        viewHolder.getUseAsDefaultTogle().setEnabled(!EncryptionApplication.getApplication().getOperationManager().isCrypting());

        passwordTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The password is copied into the model on every keystroke; the confirmation field
                // is not stored anywhere, and validation reads it from the view.
                contractModel.setCodePhraseEntered(s.toString());
                viewHolder.getPasswordInputContainer().setError(null);
                viewHolder.getPasswordInputContainer().setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        viewHolder.getPasswordInput().addTextChangedListener(passwordTextWatcher);
        passInputTouchListener = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_UP){
                    viewHolder.getPasswordInputContainer().setError(null);
                    viewHolder.getPasswordInputContainer().setErrorEnabled(false);
                }
                // Returning false leaves the touch unconsumed, so normal focus and cursor handling
                // still happen after the error is cleared.
                return false;
            }
        };
        viewHolder.getPasswordInput().setOnTouchListener(passInputTouchListener);

        passwordConfirmationTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                viewHolder.getPasswordConfirmContainer().setError(null);
                viewHolder.getPasswordConfirmContainer().setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        viewHolder.getPasswordConfirmInput().addTextChangedListener(passwordConfirmationTextWatcher);
        confirmOnTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_UP){
                    viewHolder.getPasswordConfirmContainer().setError(null);
                    viewHolder.getPasswordConfirmContainer().setErrorEnabled(false);
                }
                return false;
            }
        };
        viewHolder.getPasswordConfirmInput().setOnTouchListener(confirmOnTouchListener);

        useAsDefaultChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onUseAsDefaultChanged(isChecked);
            }
        };
        viewHolder.getUseAsDefaultTogle().setOnCheckedChangeListener(useAsDefaultChangeListener);
    }


    public EncryptionContractModel getEncryptionContractModel() {
        return contractModel;
    }

    /**
     * Method for selected encryption mode change event handling
     * @param order position id of selected encryption mode
     */
    public void onModeChanged(int order){
        contractModel.setCurrentEncryptionModeOrder(order);
    }

    /**
     * Method for selected encryption mode key strength options event handling
     * @param value key strength value of the selected button
     */
    public void onStrengthChanged(int value){
        // For example, checkedId 256 would be mapped by byValue to its constant, and that
        // constant's ordinal is what the model stores.
        contractModel.setCurrentKeyStrengthOrder(KeyStrength.byValue(value).ordinal());
    }

    /**
     * Method for selected encryption mode setting default event handling
     * @param useAsDefault - sets current contract as default if enabled
     */
    public void onUseAsDefaultChanged(boolean useAsDefault){
        contractModel.setUseAsDefault(useAsDefault);
    }

    /**
     * check if input password is valid for submit
     * @param codePhrase - input password
     * @return -1 if valid other res id of error message
     */
    public int checkPasswordValidnes(String codePhrase){
        // A null or empty password is reported before the length check, so the length check never
        // sees null.
        if(codePhrase==null || codePhrase.isEmpty()){
            return R.string.password_cannot_be_empty;
        }
        // The limit is 255 characters: 255 passes, and 256 gives the length error.
        if(codePhrase.length()>255){
            return R.string.password_length_exceeds_limit;
        }
        return -1;
    }

    /**
     * check if confirmed password match input
     * @param  codePhraseConfirmed entered password confrirmation
     * @return -1 if valid other res id of error message
     */
    public int checkConfirmationValidnes(String codePhraseConfirmed){
        if(codePhraseConfirmed==null||codePhraseConfirmed.isEmpty()){
            return R.string.check_password_cannot_be_empty;
        }
        // Compares against the live text of the password field, not the model; the two match
        // because the watcher copies every change.
        if(!viewHolder.getPasswordInput().getText().toString().equals(codePhraseConfirmed)){
            return R.string.reentered_password_mismatch;
        }
        return -1;
    }


    public boolean validatePasswordInput(){
        String error=null;
        int hintTextId = checkPasswordValidnes(contractModel.getCodePhraseEntered());
        // String resource ids are positive, so any result above zero is an error; -1 means valid.
        if(hintTextId>0){
            error = viewHolder.getPasswordInput().getContext().getString(hintTextId);
            viewHolder.getPasswordInputContainer().setErrorEnabled(true);
            viewHolder.getPasswordInputContainer().setError(error);
            return false;
        }

        // The confirmation is only checked once the password itself is valid, so at most one error
        // is shown at a time.
        hintTextId = checkConfirmationValidnes(viewHolder.getPasswordConfirmInput().getText().toString());
        if(hintTextId>0){
            error = viewHolder.getPasswordInput().getContext().getString(hintTextId);
            viewHolder.getPasswordConfirmContainer().setErrorEnabled(true);
            viewHolder.getPasswordConfirmContainer().setError(error);
            return false;
        }

        return true;
    }


    public void setInputColorStateList(View view){
        ColorStateList colorStateList = ContextCompat.getColorStateList(view.getContext(),R.color.input_color_state_list);
        // Tints the view's background, not its text, with the shared input color state list.
        ViewCompat.setBackgroundTintList(view,colorStateList);
    }
}
