package com.pridefen.uem.encryption.utils;

/**
 * Stores keys for using with {@link android.content.SharedPreferences}
 */
public final class PreferencesKeys {

    /**
     * Package-private; only PreferenceUtils in this package reads it.
     */
    static final String PREF_KEY_SORT_BY = "sort_by";

    // by file name
    public static final String PREF_VALUE_NAME = "1";

    // by last modified date
    public static final String PREF_VALUE_MODIFIED_DATE = "3";

    /**
     * Sort-by and sort-order values are stored as strings such as "1", not as ints.
     */
    static final String PREF_KEY_SORT_ORDER = "sort_order";

    // ascending order
    public static final String PREF_VALUE_ASC = "1";
    /*
    ------------------------------------------------------------------------------------------
    Global section keys
     */
    public static final String RESTORE_DEFAULTS_CHECKBOXES = "restore_default_checkboxes";
    public static final String SHOW_AND_PROCESS_HIDDEN = "show_and_process_hidden";
    static final String FIRST_START = "first_start";
    public static final String SEND_LOG_FILES = "send_log_files";
    public static final String EXPORT_LOG_FILES = "export_log_files";
    /**
     * This key holds a list position that PreferenceUtils maps through a resource array. It does
     * not hold a time value.
     */
    public static final String PASSWORD_RESET_TIME_NEW = "password_reset_time_new";
    public static final String RESET_PASSWORD_AFTER_SCREEN_LOCK = "reset_password_after_screen_lock";
    public static final String ENCRYPT_FILES_AUTOMATICALLY_BEFORE_PASS_RESET = "encrypt_files_automatically_before_password_reset";
    public static final String UPLOAD_AFTER_ENCRYPT = "upload_after_encrypt";
    public static final String ENCRYPT_BEFORE_UPLOAD = "encrypt_before_upload";
    public static final String DECRYPT_BEFORE_OPEN_SHOW_WARNING = "decrypt_before_open";
    public static final String ENCRYPT_BEFORE_SEND_SHOW_WARNING = "encrypt_before_send";
    /**
     * This key also holds a list position. PreferenceUtils maps it through
     * crypt_key_strength_values to a key size.
     */
    public static final String ENCRYPTION_KEY_STRENGTH_NEW = "encryption_key_strength_new";

    /**
     * Per-storage cloud keys are built from CloudStorages constant names in the same file. Any new
     * constant here must not equal such a name or one of its suffixed forms.
     */
    public static final String DROPBOX_AUTH_TOKEN = "dropbox_token";

    static final String NAVIGATE_TO_SELECTED_FOLDER = "navigate_to_selected_folder";

    public static final String AUTOMATIC_CONTROL = "automatic_control";

    /**
     * Path to the file of the pending open operation on the device;
     * an empty string means there is none.
     */
    public static final String PATH_ON_DEVICE_FOR_OPEN_OPERATION = "path_on_device_for_open_operation";

    /**
     * Keyword for storing application version code of installed version in app preferences.
     */
    public static final String CURRENT_VERSION_CODE = "version_code";


    /**
     * Flag telling whether the device was powered off while operations were in progress.
     */
    public static final String DEVICE_POWER_OFF_FLAG = "device_power_off";

    public static final String IGNORE_BATTERY_OPTIMIZATION = "ignore_battery_optimization";

    /**
     * The value is an EncryptionMode constant name, read back with valueOf.
     */
    public static final String ENCRYPTION_MODE = "encryption_mode";

    /**
     * Cloud server addresses. The WebDAV ones hold scheme://host[:port] without a trailing slash,
     * the Dropbox one host[:port] for all four Dropbox host names, the Google Drive one the
     * root URL with its trailing slash.
     */
    public static final String YANDEX_DISK_SERVER_ADDRESS = "yandex_disk_server_address";
    public static final String MAGENTA_SERVER_ADDRESS = "magenta_server_address";
    public static final String DROPBOX_SERVER_HOST = "dropbox_server_host";
    public static final String GOOGLE_DRIVE_ROOT_URL = "google_drive_root_url";
}
