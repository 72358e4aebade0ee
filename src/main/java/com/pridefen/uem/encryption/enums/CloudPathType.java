package com.pridefen.uem.encryption.enums;

/**
 * Each CloudStorages constant picks one of these in its constructor.
 */
public enum CloudPathType {

    /**
     * Standard path type used for Dropbox, MagentaCloud and Yandex
     */
    Standard,

    /**
     * Network path type used Google Drive, OneDrive, Box.
     */
    Network
}
