/*
 * Serializable snapshot of a cloud account's storage totals and email. totalSpace and freeSpace
 * start at SPACE_UNKNOWN, where the negative constants mark values that are not byte counts.
 * infoValid stays false until it is set.
 */
package com.pridefen.uem.encryption.cloud;

import java.io.Serializable;

public class CloudInfo implements Serializable {

    /**
     * The markers are distinct negative values, so they cannot clash with a zero or positive space
     * value.
     */
    public static final int SPACE_UNKNOWN = -2;
    public static final int SPACE_ERROR = -3;
    public static final int SPACE_UNLIM = -4;

    private static final long serialVersionUID = 4401698403270370173L;

    private long totalSpace = SPACE_UNKNOWN;
    private long freeSpace = SPACE_UNKNOWN;
    private long usedSpace = 0;
    private String email;
    private boolean infoValid = false;


    public CloudInfo() {

    }

    public long getTotalSpace() {
        return totalSpace;
    }

    public void setTotalSpace(long totalSpace) {
        this.totalSpace = totalSpace;
    }

    public long getFreeSpace() {
        return freeSpace;
    }

    public void setFreeSpace(long freeSpace) {
        this.freeSpace = freeSpace;
    }

    public long getUsedSpace() {
        return usedSpace;
    }

    public void setUsedSpace(long userSpace) {
        usedSpace = userSpace;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isInfoValid() {
        return infoValid;
    }

    public void setInfoValid(boolean infoValid) {
        this.infoValid = infoValid;
    }

    /**
     * Restores the same state that a new instance has.
     */
    public void clearInfo() {
        totalSpace = SPACE_UNKNOWN;
        freeSpace = SPACE_UNKNOWN;
        usedSpace = 0;
        email = null;
        infoValid = false;
    }

    /**
     * infoValid takes no part in equality or hashing, so a valid and an invalid snapshot with the
     * same figures compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CloudInfo)) return false;

        CloudInfo cloudInfo = (CloudInfo) o;

        if (totalSpace != cloudInfo.totalSpace) return false;
        if (freeSpace != cloudInfo.freeSpace) return false;
        if (usedSpace != cloudInfo.usedSpace) return false;
        return email != null ? email.equals(cloudInfo.email) : cloudInfo.email == null;

    }

    @Override
    public int hashCode() {
        // Each long is folded to an int by xoring its two halves. For SPACE_UNKNOWN, -2 is
        // 0xFFFFFFFFFFFFFFFE; xor with 0x00000000FFFFFFFF gives 0xFFFFFFFF00000001, which casts to
        // 1.
        int result = (int) (totalSpace ^ (totalSpace >>> 32));
        result = 31 * result + (int) (freeSpace ^ (freeSpace >>> 32));
        result = 31 * result + (int) (usedSpace ^ (usedSpace >>> 32));
        result = 31 * result + (email != null ? email.hashCode() : 0);
        return result;
    }
}
