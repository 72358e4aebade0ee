/*
 * Contract for a styled preference that exposes its Context and accepts a summary.
 */
package com.pridefen.uem.encryption.utils;

import android.content.Context;

interface PridefenPreferenceInterface {

    void setStyle(int style);

    Context getContext();

    void setSummary(CharSequence mPassword);
}
