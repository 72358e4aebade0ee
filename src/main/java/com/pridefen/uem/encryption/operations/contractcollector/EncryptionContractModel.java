/*
 * Holds the contract dialog's choices: encryption mode and key strength as enum ordinals, the
 * entered code phrase and the set-as-default flag. Both ordinals start at -1, meaning unset, and
 * fall back to the stored preference the first time they are read. Display-name arrays are built
 * once and cached. The BasedOnCurrentOrder getters turn the stored ordinals back into enum
 * constants.
 */
package com.pridefen.uem.encryption.operations.contractcollector;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.crypto.engine.EncryptionMode;
import com.pridefen.uem.encryption.enums.KeyStrength;
import com.pridefen.uem.encryption.utils.PreferenceUtils;

public class EncryptionContractModel {

    /**
     * Any negative value counts as unset, so setting -1 makes the next read fetch the preference
     * again.
     */
    private int currentEncryptionModeOrder = -1;
    private int currentKeyStrengthOrder = -1;
    private String[] encryptionModeNames;
    private String[] encryptionStrengthNames;
    /**
     * Null until setCodePhraseEntered is called.
     */
    private String codePhraseEntered;
    private boolean setAsDefault = false;


    /**
     * Get encryption mode names in qualified way (to be presented in UI)
     * @return
     */
    public String[] getEncryptionModeNames() {
        // Index i holds the title of the constant with ordinal i, so a list position can be passed
        // straight to setCurrentEncryptionModeOrder.
        if (encryptionModeNames == null) {
            encryptionModeNames = new String[EncryptionMode.values().length];

            for (int i = 0; i < EncryptionMode.values().length; i++) {
                encryptionModeNames[i] = EncryptionMode.values()[i].getTitle(EncryptionApplication.getAppContext());
            }
        }

        return encryptionModeNames;
    }

    /**
     * Get key strength names in qualified way (to be presented in UI)
     * @return
     */
    public String[] getEncryptionStrengthNames() {
        if (encryptionStrengthNames == null) {
            encryptionStrengthNames = new String[KeyStrength.values().length];
            // Same index rule as the mode names: position i is the key strength with ordinal i.
            for (int i = 0; i < KeyStrength.values().length; i++) {
                encryptionStrengthNames[i] = KeyStrength.values()[i].getQualifiedName(EncryptionApplication.getAppContext());
            }
        }

        return encryptionStrengthNames;
    }

    public int getCurrentEncryptionModeOrder() {
        // For example, the first read with -1 loads the saved mode, say ordinal 1, and later reads
        // return 1 without consulting preferences again.
        if (currentEncryptionModeOrder < 0) {
            currentEncryptionModeOrder = PreferenceUtils.getEncryptionMode().ordinal();
        }

        return currentEncryptionModeOrder;
    }

    public int getCurrentKeyStrengthOrder() {
        if (currentKeyStrengthOrder < 0) {
            // Same fallback as for the mode, using the saved key strength.
            currentKeyStrengthOrder = PreferenceUtils.getEncryptionKeyStrength(EncryptionApplication.getAppContext()).ordinal();
        }

        return currentKeyStrengthOrder;
    }

    public boolean doSetAsDefault() {
        return setAsDefault;
    }

    public String getCodePhraseEntered() {
        return codePhraseEntered;
    }

    public void setCurrentEncryptionModeOrder(int currentEncryptionModeOrder) {
        this.currentEncryptionModeOrder = currentEncryptionModeOrder;
    }

    public void setCurrentKeyStrengthOrder(int currentKeyStrengthOrder) {
        this.currentKeyStrengthOrder = currentKeyStrengthOrder;
    }

    public void setCodePhraseEntered(String codePhraseEntered) {
        this.codePhraseEntered = codePhraseEntered;
    }

    public KeyStrength getKeyStrengthBasedOnCurrentOrder() {
        int order = getCurrentKeyStrengthOrder();
        // No range check is made: an order of values().length or more throws
        // ArrayIndexOutOfBoundsException.
        return KeyStrength.values()[order];
    }

    public EncryptionMode getEncryptionModeBasedOnCurrentOrder() {
        int order = getCurrentEncryptionModeOrder();
        // Same indexing rule: the order must be a valid EncryptionMode ordinal.
        return EncryptionMode.values()[order];
    }

    public void setUseAsDefault(boolean checked) {
        setAsDefault = checked;
    }
}
