/*
 * Parcelable that carries the user's contract: key data, encryption mode and the set-as-default
 * flag. The dialog builds it and sends it in a broadcast extra, and ContractCollector reads it
 * back from there. The public constructor rejects a null key contract or mode, while the parcel
 * constructor accepts whatever was written.
 */
package com.pridefen.uem.encryption.operations.contractcollector;

import android.os.Parcel;
import android.os.Parcelable;

import com.pridefen.uem.encryption.crypto.cmkey.EncryptionKeyContract;
import com.pridefen.uem.encryption.crypto.engine.EncryptionMode;

/**
 * Contract data for encryption operation
 */
public class EncryptionContract implements Parcelable {

    private EncryptionKeyContract encryptionKeyContract;
    private EncryptionMode encryptionMode;
    private boolean asDefault;

    /**
     * Null checks run before any field is set, so a rejected call assigns nothing.
     */
    public EncryptionContract(EncryptionKeyContract keyData,
                              EncryptionMode encryptionMode, boolean asDefault) {
        if (keyData == null) {
            throw new IllegalArgumentException(" encryption key contract can not be null");
        }

        if (encryptionMode == null) {
            throw new IllegalArgumentException(" encryption mode can not be null");
        }

        encryptionKeyContract = keyData;
        this.encryptionMode = encryptionMode;
        this.asDefault = asDefault;
    }

    public EncryptionKeyContract getEncryptionKeyContract() {
        return encryptionKeyContract;
    }

    public EncryptionMode getEncryptionMode() {
        return encryptionMode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here (key, mode ordinal, flag byte) must match the read order in the
        // Parcel constructor.
        dest.writeParcelable(this.encryptionKeyContract, flags);
        // The mode is stored as its ordinal, with -1 for null; for example ordinal 2 is read back
        // as EncryptionMode.values()[2].
        dest.writeInt(this.encryptionMode == null ? -1 : this.encryptionMode.ordinal());
        // Stored as one byte, 1 or 0; any nonzero byte reads back as true.
        dest.writeByte(this.asDefault ? (byte) 1 : (byte) 0);
    }

    protected EncryptionContract(Parcel in) {
        this.encryptionKeyContract = in.readParcelable(EncryptionKeyContract.class.getClassLoader());
        int tmpEncryptionMode = in.readInt();
        this.encryptionMode = tmpEncryptionMode == -1 ? null : EncryptionMode.values()[tmpEncryptionMode];
        this.asDefault = in.readByte() != 0;
    }

    /**
     * Required by Parcelable; it rebuilds instances through the protected Parcel constructor.
     */
    public static final Parcelable.Creator<EncryptionContract> CREATOR = new Parcelable.Creator<EncryptionContract>() {
        @Override
        public EncryptionContract createFromParcel(Parcel source) {
            return new EncryptionContract(source);
        }

        @Override
        public EncryptionContract[] newArray(int size) {
            return new EncryptionContract[size];
        }
    };

    public boolean doSetAsDefault() {
        return asDefault;
    }
}
