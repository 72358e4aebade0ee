/*
 * Supplies layout parameters and the text color for the radio buttons the contract controller
 * builds. Key-strength buttons share their row equally. Encryption-mode buttons get fixed
 * fractional weights that fit the controller's weight sum of 1.0, plus vertical margins taken from
 * a dimension resource.
 */
package com.pridefen.uem.encryption.operations.contractcollector;

import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.widget.RadioGroup;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.crypto.engine.EncryptionMode;

public class ContractCollectControllerUtility {
    public RadioGroup.LayoutParams getRadioGroupLayoutParamsKeyStrength(){
        // A weight of 1.0 on every strength button gives each one an equal share of the group,
        // whatever their number.
        return new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT,RadioGroup.LayoutParams.WRAP_CONTENT, 1.0f);
    }

    public RadioGroup.LayoutParams getRadioGroupLayoutParamsEncryptionMode(EncryptionMode encryptionMode){
        RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
        // getDimension returns pixels as a float, and the cast truncates any fraction before it is
        // used as a margin.
        int divider_margin = (int) EncryptionApplication.getAppContext().getResources().getDimension(R.dimen.contract_dialog_radio_button_margins_vertical);
        layoutParams.setMargins(0,divider_margin,0,divider_margin);
        // Mobile and Permanent weights add up to exactly 1.0. Any other mode keeps the default
        // weight of 0 and takes only its wrapped size.
        switch (encryptionMode){
            case Mobile:
                layoutParams.weight=0.57f;
                break;
            case Permanent:
                layoutParams.weight=0.43f;
                break;
        }
        return layoutParams;
    }

    public int getDialogCommentsColor(){
        return ContextCompat.getColor(EncryptionApplication.getAppContext(), R.color.dialog_text_comment);
    }
}
