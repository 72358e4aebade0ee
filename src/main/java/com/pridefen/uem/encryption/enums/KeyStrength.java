/*
 * Lists the supported key sizes in bits, each with a label resource and a second, contextual label
 * resource, which the two name methods turn into text through a Context.
 */
package com.pridefen.uem.encryption.enums;

import android.content.Context;

import com.pridefen.uem.encryption.R;

public enum KeyStrength {
    k1024(1024, R.string.key_strength_strong, R.string.key_strength_strong_context_name),
    k2048(2048, R.string.key_strength_very_strong, R.string.key_strength_very_strong_context_name),
    k4096(4096, R.string.key_strength_extra_strong, R.string.key_strength_extra_strong_context_name);

    KeyStrength(int value, int stringRes, int stringResContextName) {
        this.value = value;
        this.stringRes = stringRes;
        this.stringResContextName = stringResContextName;
    }

    public int getIntValue() {
        return value;
    }

    int value, stringRes, stringResContextName;

    public String getQualifiedName(Context context) {
        return context.getString(stringRes);
    }

    public String getContextQualifiedName(Context context) {
        return context.getString(stringResContextName);
    }

    /**
     * Matches the bit size exactly, so 2048 gives k2048 and any other number, such as 3072, gives
     * null.
     */
    public static KeyStrength byValue(int value) {
        for (KeyStrength strength : values()) {
            if (strength.value == value)
                return strength;
        }
        return null;
    }

    /**
     * Indexes values() directly: 0, 1 and 2 give k1024, k2048 and k4096, and any other ordinal
     * throws ArrayIndexOutOfBoundsException.
     */
    public static KeyStrength byOrdinal(int ordinal){
        return values()[ordinal];
    }
}
