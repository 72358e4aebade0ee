/*
 * Lists the two encryption modes, Mobile and Permanent, each tied to a string resource that
 * getTitle resolves through a Context.
 */
package com.pridefen.uem.encryption.crypto.engine;

import android.content.Context;

import com.pridefen.uem.encryption.R;

public enum EncryptionMode {
    Mobile(R.string.encryption_mode_mobile_title), Permanent(R.string.encryption_mode_permanent_title);
    private int titleId;

    EncryptionMode(int titleId) {
        this.titleId = titleId;
    }

    public String getTitle(Context context) {
        return context.getString(titleId);
    }

}
