/*
 * Holds the resource ids for a dialog's title, message and up to three buttons, and can be passed
 * through a Parcel. Each button id is an Integer where null means the button is left out.
 * writeToParcel writes the two ints and then, for each button in positive, negative, neutral
 * order, a flag byte (0 for null, 1 followed by the int). The Parcel constructor reads the values
 * back in that same order. The button handlers here do nothing.
 */
package com.pridefen.uem.encryption.dialog;

import android.os.Parcel;
import android.os.Parcelable;

public class CustomDialogProvider implements ICustomDialogProvider {
    /**
     * Both ids stay 0 unless their setters are called.
     */
    private int titleResId;
    private int messageResId;

    private Integer positiveButtonTitleResId = null;
    private Integer negativeButtonTitleResId = null;
    private Integer neutralButtonTitleResId = null;

    @Override
    public int getTitleResId() {
        return titleResId;
    }

    @Override
    public int getMessageResId() {
        return messageResId;
    }

    @Override
    public Integer getPositiveButtonTitleResId() {
        return positiveButtonTitleResId;
    }

    @Override
    public Integer getNegativeButtonTitleResId() {
        return negativeButtonTitleResId;
    }

    @Override
    public Integer getNeutralButtonTitleResId() {
        return neutralButtonTitleResId;
    }

    public void setTitleResId(int titleResId) {
        this.titleResId = titleResId;
    }

    public void setMessageResId(int messageResId) {
        this.messageResId = messageResId;
    }

    public void setPositiveButtonTitleResId(Integer positiveButtonTitleResId) {
        this.positiveButtonTitleResId = positiveButtonTitleResId;
    }

    public void setNegativeButtonTitleResId(Integer negativeButtonTitleResId) {
        this.negativeButtonTitleResId = negativeButtonTitleResId;
    }

    public void setNeutralButtonTitleResId(Integer neutralButtonTitleResId) {
        this.neutralButtonTitleResId = neutralButtonTitleResId;
    }

    /**
     * Empty here; an overriding class supplies the action.
     */
    @Override
    public void positiveButtonHandler() {

    }

    @Override
    public void negativeButtonHandler() {

    }

    @Override
    public void neutralButtonHandler() {

    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor exactly.
        dest.writeInt(this.titleResId);
        dest.writeInt(this.messageResId);

        // Example: positive set, negative and neutral null writes int, int, byte 1, int, byte 0,
        // byte 0.
        if (this.positiveButtonTitleResId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.positiveButtonTitleResId);
        }

        if (this.negativeButtonTitleResId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.negativeButtonTitleResId);
        }

        if (this.neutralButtonTitleResId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.neutralButtonTitleResId);
        }
    }

    public CustomDialogProvider() {
    }

    protected CustomDialogProvider(Parcel in) {
        this.titleResId = in.readInt();
        this.messageResId = in.readInt();

        // A 0 flag means no int follows, so none is read for this button.
        if (in.readByte() == 0) {
            this.positiveButtonTitleResId = null;
        } else {
            this.positiveButtonTitleResId = in.readInt();
        }

        if (in.readByte() == 0) {
            this.negativeButtonTitleResId = null;
        } else {
            this.negativeButtonTitleResId = in.readInt();
        }

        if (in.readByte() == 0) {
            this.neutralButtonTitleResId = null;
        } else {
            this.neutralButtonTitleResId = in.readInt();
        }
    }

    /**
     * Parcelable requires this static CREATOR field to rebuild the object from a Parcel.
     */
    public static final Parcelable.Creator<CustomDialogProvider> CREATOR = new Parcelable.Creator<CustomDialogProvider>() {
        @Override
        public CustomDialogProvider createFromParcel(Parcel source) {
            return new CustomDialogProvider(source);
        }

        @Override
        public CustomDialogProvider[] newArray(int size) {
            return new CustomDialogProvider[size];
        }
    };
}
