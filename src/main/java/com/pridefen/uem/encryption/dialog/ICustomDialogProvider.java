/*
 * Supplies a dialog's title, message and button labels as resource IDs, plus a handler for each
 * button; being Parcelable, it can be put in a Bundle.
 */
package com.pridefen.uem.encryption.dialog;

import android.os.Parcelable;

public interface ICustomDialogProvider extends Parcelable {

    int getTitleResId();

    int getMessageResId();

    void negativeButtonHandler();

    void positiveButtonHandler();

    void neutralButtonHandler();

    Integer getPositiveButtonTitleResId();

    Integer getNegativeButtonTitleResId();

    Integer getNeutralButtonTitleResId();

}
