/*
 * Lets storage kinds supply a display name resolved through a Context.
 */
package com.pridefen.uem.encryption.enums;

import android.content.Context;

public interface StorageName {

    String getStorageName(Context context);
}
