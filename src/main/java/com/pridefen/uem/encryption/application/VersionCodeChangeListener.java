/*
 * Contract for finding and reporting changes in the app version code. VERSION_CODE_NONE (-1) means
 * no code has been saved yet.
 */
package com.pridefen.uem.encryption.application;

import android.content.Context;

public interface VersionCodeChangeListener {
        int VERSION_CODE_NONE = -1;

        void onVersionCodeChange(int versionCodeSaved, int versionCodeCurrent);

        void checkVersionCode(Context context, VersionCodeChangeListener listener);
    }
