/*
 * Parcelable dialog row that groups results by an error enum and a cloud-conflict flag, carrying a
 * file count, title and description. The public constructor derives the title: a
 * ConflictItem.CloudError gives it through getErrorTitle with the application context, and any
 * other enum gives its constant name. Equality and hashing use only the cloud flag and the error,
 * so rows with different counts or text compare equal.
 */
package com.pridefen.uem.encryption.item;

import android.os.Parcel;
import android.os.Parcelable;

import com.pridefen.uem.encryption.application.EncryptionApplication;

public class LongOperationResultDialogConflictItem implements Parcelable {
    boolean isCloudConflict;
    /**
     * Raw Enum so that both ConflictItem.CloudError and other error enums fit. It must be
     * non-null, because the constructor, equals and hashCode all call methods on it.
     */
    Enum error;
    int filesCount = 0;
    String title;
    String description;

    /**
     * Reads in the same order writeToParcel writes. The title is restored as stored, not derived
     * again from the error.
     */
    private LongOperationResultDialogConflictItem(Parcel in) {
        this.isCloudConflict = in.readByte() > 0;
        this.error = (Enum) in.readSerializable();
        this.filesCount = in.readInt();
        this.title = in.readString();
        this.description = in.readString();
    }

    public LongOperationResultDialogConflictItem(Enum error, int filesCount, String description, boolean isCloudConflict) {
        this.error = error;
        this.filesCount = filesCount;
        // A CloudError gives its own title. Other enums fall back to name(), which is the
        // constant's identifier and not display text.
        if (error instanceof ConflictItem.CloudError) {
            this.title = ((ConflictItem.CloudError) error).getErrorTitle(EncryptionApplication.getAppContext());
        } else {
            this.title = error.name();
        }

        this.description = description;
        this.isCloudConflict = isCloudConflict;
    }

    public boolean isCloudConflict() {
        return isCloudConflict;
    }

    public void setIsCloudConflict(boolean isCloudConflict) {
        this.isCloudConflict = isCloudConflict;
    }

    public Enum getError() {
        return error;
    }

    public void setError(Enum error) {
        this.error = error;
    }

    public int getFilesCount() {
        return filesCount;
    }

    public void setFilesCount(int filesCount) {
        this.filesCount = filesCount;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LongOperationResultDialogConflictItem)) return false;

        LongOperationResultDialogConflictItem that = (LongOperationResultDialogConflictItem) o;

        // The file count, title and description are left out, so two rows for the same error and
        // flag match even with different counts.
        if (isCloudConflict != that.isCloudConflict) return false;
        return error.equals(that.error);
    }

    @Override
    public int hashCode() {
        // Combines the same two fields as equals. For example, a cloud conflict whose error hashes
        // to h gives 31 * 1 + h.
        int result = isCloudConflict ? 1 : 0;
        result = 31 * result + error.hashCode();
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The boolean goes as one byte, and the Parcel constructor reads any positive byte back as
        // true.
        dest.writeByte((byte) (this.isCloudConflict ? 1 : 0));
        dest.writeSerializable(this.error);
        dest.writeInt(this.filesCount);
        dest.writeString(this.title);
        dest.writeString(this.description);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<LongOperationResultDialogConflictItem> CREATOR = new Parcelable.Creator<LongOperationResultDialogConflictItem>() {
        public LongOperationResultDialogConflictItem createFromParcel(Parcel in) {
            return new LongOperationResultDialogConflictItem(in);
        }

        public LongOperationResultDialogConflictItem[] newArray(int size) {
            return new LongOperationResultDialogConflictItem[size];
        }
    };
}
