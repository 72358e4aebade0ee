/*
 * Holds the three encrypt-before-upload preference choices, each with a stored string value, a
 * label resource and the index of its entry in the preference list; getValueByIndex maps a chosen
 * list index back to its constant.
 */
package com.pridefen.uem.encryption.enums;

import com.pridefen.uem.encryption.R;

public enum EncryptBeforeUploadSend {
    none("none", R.string.preference_encrypt_before_upload_none, 0),
    warning("warning", R.string.preference_encrypt_before_upload_warning, 1),
    always("always", R.string.preference_encrypt_before_upload_always, 2);

    String value;
    int stringRes;
    int preferenceIndex;

    EncryptBeforeUploadSend(String value, int stringRes, int preferenceIndex) {
        this.value = value;
        this.stringRes = stringRes;
        this.preferenceIndex = preferenceIndex;
    }

    public String getValue() {
        return value;
    }

    /**
     * Enum constants are single shared instances, so this changes the value seen everywhere that
     * constant is used.
     */
    public void setValue(String value) {
        this.value = value;
    }

    public int getPreferenceIndex() {
        return preferenceIndex;
    }

    public int getStringRes() {
        return stringRes;
    }

    /**
     * Scans the constants in order: index 1 gives warning, and an index with no match, such as 3
     * or -1, gives null.
     */
    public static EncryptBeforeUploadSend getValueByIndex(int preferenceIndex) {
        for (EncryptBeforeUploadSend value : values()) {
            if (value.getPreferenceIndex() == preferenceIndex) {
                return value;
            }
        }
        return null;
    }
}
