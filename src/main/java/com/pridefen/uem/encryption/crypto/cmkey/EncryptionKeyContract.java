package com.pridefen.uem.encryption.crypto.cmkey;

import android.os.Parcel;
import android.os.Parcelable;

import com.pridefen.uem.encryption.enums.KeyStrength;

/**
 * Keeps the parameters required for creation and search of the {@link RsaKey}<br>
 * Immutable class Thread safe - for sure!
 */

public class EncryptionKeyContract implements Parcelable {

    /**
     * <b>KeyStrength </b> of encryption <br>
     * contains lenth in bits too
     */
    private  KeyStrength keyStrength;
    /**
     * <b>codePhrase</b> is the String password that is used as seed to generate a key
     */
    private  String codePhrase;

    public EncryptionKeyContract(KeyStrength keyStrength, String codePhrase) {
        if (keyStrength == null)
            throw new IllegalArgumentException(" keyStrength can not be null");
        if (codePhrase == null)
            throw new IllegalArgumentException(" code phrase can not be null");
        if (codePhrase.isEmpty())
            throw new IllegalArgumentException(" code phrase can not be empty");
        this.keyStrength = keyStrength;
        this.codePhrase = codePhrase;
    }

    /**
     * A KeyStrength instance which used for key generation
     *
     * @return the key strength
     */
    public KeyStrength getKeyStrength() {
        return keyStrength;
    }

    /**
     * A code phrase is the String password that is used as seed to generate a key
     *
     * @return the code phrase
     */
    public String getCodePhrase() {
        return codePhrase;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EncryptionKeyContract)) return false;

        EncryptionKeyContract that = (EncryptionKeyContract) o;

        if (keyStrength != that.keyStrength) return false;
        return codePhrase.equals(that.codePhrase);
    }

    @Override
    public int hashCode() {
        int result = keyStrength.hashCode();
        result = 31 * result + codePhrase.hashCode();
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.keyStrength == null ? -1 : this.keyStrength.ordinal());
        dest.writeString(this.codePhrase);
    }

    protected EncryptionKeyContract(Parcel in) {
        int tmpKeyStrength = in.readInt();
        this.keyStrength = tmpKeyStrength == -1 ? null : KeyStrength.values()[tmpKeyStrength];
        this.codePhrase = in.readString();
    }

    public static final Parcelable.Creator<EncryptionKeyContract> CREATOR = new Parcelable.Creator<EncryptionKeyContract>() {
        @Override
        public EncryptionKeyContract createFromParcel(Parcel source) {
            return new EncryptionKeyContract(source);
        }

        @Override
        public EncryptionKeyContract[] newArray(int size) {
            return new EncryptionKeyContract[size];
        }
    };
}
