/*
 * Holds shared string constants: the name of a signature text file, the extension for permanently
 * encrypted files, a general log tag, and the finer log tags used to filter output by subsystem.
 */
package com.pridefen.uem.encryption.application;

public class Constants {

    public static final String PASS_SIGNATURE = "pass_signature.txt";
    public static final String TAG = "pridefen.encryption";

    /**
     * The leading dot is part of the value, so it can be appended straight to a base file name.
     */
    public static final String PERMANENT_ENCRYPT_FILE_EXTENSION = ".espe";

    // internal tags for filtering logs
    public static final String TAG_UI = "encryption.UI";
    /**
     * This tag uses the pridefen. prefix, so a filter on encryption.* misses it.
     */
    public static final String TAG_UI_TREE = "pridefen.UI.TREE";
    /**
     * Each tag from here to the end starts with encryption., so one prefix filter on that string
     * matches all of them together.
     */
    public static final String TAG_SYSTEM = "encryption.SYSTEM";
    public static final String TAG_FILE = "encryption.FILE";
    public static final String TAG_DATABASE = "encryption.DATABASE";
    public static final String TAG_PASSWORD = "encryption.PASSWORD";
    public static final String TAG_OPER_EXECUTION = "encryption.execution";
    public static final String TAG_CLOUD_CONNECT = "encryption.connect";
    public static final String TAG_CLOUD_FILES = "encryption.cloudfiles";
    public static final String TAG_NOTIFICATION = "encryption.notification";
    public static final String TAG_CRYPT_UPDATE = "encryption.cr.update";
    public static final String TAG_CRYPT_DECRYPT = "encryption.cr.operation";
    public static final String TAG_COPY_MOVE_UPDATE = "encryption.copmov.upd";
    public static final String TAG_CRYPT_KEY = "encryption.cr.key";
    public static final String TAG_LONG_OPER_UPDATE = "encryption.long_update";
    public static final String TAG_NAVIGATION = "encryption.navigation";
    public static final String TAG_SPEED_TEST = "encryption.speedtest";
}
