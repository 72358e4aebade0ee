/*
 * Reads and writes the app's settings in the default SharedPreferences through static getters and
 * setters. Each getter supplies its own default when the key is absent, and each setter writes one
 * value and commits it at once. Key strength and password reset time are stored as indexes into
 * string-array resources and turned into numbers on read. Per-cloud values use keys built from a
 * CloudStorages constant's name() plus a suffix. The class keeps no fields, so methods share state
 * only through the stored keys.
 */
package com.pridefen.uem.encryption.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.crypto.engine.EncryptionMode;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.enums.EncryptBeforeUploadSend;
import com.pridefen.uem.encryption.enums.KeyStrength;

/**
 * Every call fetches the default SharedPreferences again, so a value committed by one setter is
 * seen by the matching getter on the next call.
 */
public final class PreferenceUtils {

    /**
     * Defaults to true, so a fresh install counts as a first start until setFirstStart(context,
     * false) is committed.
     */
    public static boolean isFirstStart(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean(PreferencesKeys.FIRST_START, true);
    }

    public static void setFirstStart(Context context, boolean flag) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PreferencesKeys.FIRST_START, flag);
        // commit() writes to storage on the calling thread before it returns. Its boolean result
        // is not checked by any setter in this class.
        editor.commit();
    }

    public static String getSortBy(Context context) {
        // Sort settings are kept as strings and default to PREF_VALUE_NAME and PREF_VALUE_ASC,
        // both "1". Callers must compare them as strings, not ints.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PreferencesKeys.PREF_KEY_SORT_BY, PreferencesKeys.PREF_VALUE_NAME);
    }

    public static String getSortOrder(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PreferencesKeys.PREF_KEY_SORT_ORDER, PreferencesKeys.PREF_VALUE_ASC);
    }

    public static boolean isShowAndProcessHiden(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean(PreferencesKeys.SHOW_AND_PROCESS_HIDDEN, false);
    }

    /**
     * Turns the stored list index into a KeyStrength in three steps: read the index (default 1),
     * look up that entry in crypt_key_strength_values, then parse it as an int for
     * KeyStrength.byValue.
     */
    public static KeyStrength getEncryptionKeyStrength(Context context) {
        int strengthValue = PreferenceManager
                .getDefaultSharedPreferences(context)
                .getInt(PreferencesKeys.ENCRYPTION_KEY_STRENGTH_NEW, 1);
        // The stored index must be within this array, or the lookup below throws
        // ArrayIndexOutOfBoundsException. Every entry must also parse as an int.
        String[] keySizes = context.getResources()
                .getStringArray(R.array.crypt_key_strength_values);

        // For example, a stored index of 2 with a third array entry of "256" passes 256 to
        // byValue. When nothing is stored, index 1 picks the second entry.
        return KeyStrength.byValue(Integer.parseInt(keySizes[strengthValue]));
    }

    /**
     * Uses the same key and the same default of 1 as getEncryptionKeyStrength, so both agree when
     * unset. This returns the raw index, not the key size.
     */
    public static int getEncryptionKeyStrengthWhich(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getInt(PreferencesKeys.ENCRYPTION_KEY_STRENGTH_NEW, 1);
    }

    /**
     * Stores the chosen item's position in crypt_key_strength_values, not a key size.
     * getEncryptionKeyStrength resolves that position later.
     */
    public static void setEncryptionKeyStrength(Context context, int whichItemClicked) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(PreferencesKeys.ENCRYPTION_KEY_STRENGTH_NEW, whichItemClicked);
        editor.commit();
    }

    public static EncryptBeforeUploadSend getEncryptBeforeUpload(Context context) {
        // Enum valueOf matches constant names exactly. The stored string, whether written by
        // setEncryptBeforeUpload via getValue() or taken from the default, must equal a constant's
        // name, or this throws IllegalArgumentException.
        return EncryptBeforeUploadSend.valueOf(
                PreferenceManager.getDefaultSharedPreferences(context)
                        .getString(PreferencesKeys.ENCRYPT_BEFORE_UPLOAD, EncryptBeforeUploadSend.warning.getValue()));
    }

    public static void setEncryptBeforeUpload(Context context, EncryptBeforeUploadSend value) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PreferencesKeys.ENCRYPT_BEFORE_UPLOAD, value.getValue());
        editor.commit();
    }

    public static void setUploadAfterEncrypt(Context context, boolean value) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PreferencesKeys.UPLOAD_AFTER_ENCRYPT, value);
        editor.commit();
    }

    public static boolean isUploadAfterEncrypt(Context context) {
        // Defaults to true, so uploading after encryption is on until setUploadAfterEncrypt stores
        // false.
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean(PreferencesKeys.UPLOAD_AFTER_ENCRYPT, true);
    }

    public static boolean isShowWarningBeforeSend(Context context) {
        // Both warning flags default to true, so the warning shows until the matching setter
        // stores false.
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean(PreferencesKeys.ENCRYPT_BEFORE_SEND_SHOW_WARNING, true);
    }

    public static void setShowWarningBeforeSend(Context context, boolean flag) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PreferencesKeys.ENCRYPT_BEFORE_SEND_SHOW_WARNING, flag);
        editor.commit();
    }

    public static boolean isShowWarningBeforeOpen(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean(PreferencesKeys.DECRYPT_BEFORE_OPEN_SHOW_WARNING, true);
    }

    public static void setShowWarningBeforeOpen(Context context, boolean flag) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PreferencesKeys.DECRYPT_BEFORE_OPEN_SHOW_WARNING, flag);
        editor.commit();
    }

    public static boolean isResetPasswordAfterScreenLock(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean(PreferencesKeys.RESET_PASSWORD_AFTER_SCREEN_LOCK, false);
    }

    /**
     * Stores an index into reset_password_timings_values, not a time. getPasswordResetTime
     * converts it.
     */
    public static void setPasswordResetTime(Context context, int which) {
        SharedPreferences global_settings = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = global_settings.edit();
        editor.putInt(PreferencesKeys.PASSWORD_RESET_TIME_NEW, which);
        editor.commit();
    }

    public static int getPasswordResetTimeWhich(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getInt(PreferencesKeys.PASSWORD_RESET_TIME_NEW, 0);
    }

    /**
     * Resolves the stored index (default 0, the first entry) against
     * reset_password_timings_values. Integer.valueOf parses the entry and the result is
     * auto-unboxed. A non-numeric entry throws NumberFormatException, and an index past the end
     * throws ArrayIndexOutOfBoundsException.
     */
    public static int getPasswordResetTime(Context context) {
        int which = getPasswordResetTimeWhich(context);
        String[] passwordResetTimings = context.getResources().getStringArray(R.array.reset_password_timings_values);
        return Integer.valueOf(passwordResetTimings[which]);
    }

    public static boolean isEncryptAutomaticBeforePassReset(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean(PreferencesKeys.ENCRYPT_FILES_AUTOMATICALLY_BEFORE_PASS_RESET, false);
    }

    public static void setNavigateToSelectedFolder(Context context, boolean value) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PreferencesKeys.NAVIGATE_TO_SELECTED_FOLDER, value);
        editor.commit();
    }

    public static boolean isNavigateToSelectedFolder(Context context) {
        // Both this flag and isShowAndProcessHiden default to false. isAutomaticControl defaults
        // to true.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PreferencesKeys.NAVIGATE_TO_SELECTED_FOLDER, false);
    }

    public static boolean isAutomaticControl(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PreferencesKeys.AUTOMATIC_CONTROL, true);
    }

    /**
     * The token key is the bare constant name with no suffix. This returns null when
     * setCloudAuthToken was never called for that storage.
     */
    public static String getCloudAuthToken(Context context, CloudStorages cloudStorage) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString(cloudStorage.name(), null);
    }

    public static void setCloudPassword(
            final Context context,
            final CloudStorages cloudStorage,
            final String password) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        // For a constant whose name() is A, the password goes under "A_password", next to the
        // token under "A". getCloudPassword returns null when it is unset.
        editor.putString(cloudStorage.name() + "_password", password);
        editor.commit();
    }

    public static String getCloudPassword(Context context, CloudStorages cloudStorage) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString(cloudStorage.name() + "_password", null);
    }

    public static void setCloudAuthToken(
            final Context context,
            final CloudStorages cloudStorage,
            final String token) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(cloudStorage.name(), token);
        editor.commit();
    }

    public static void setCloudStorageIsLinked(Context context, CloudStorages which, boolean value) {

        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        // Uses the "_is_linked" suffix, and isCloudLinked reads it with a default of false. A
        // storage therefore counts as unlinked until this stores true.
        editor.putBoolean(which.name() + "_is_linked", value);
        editor.commit();
    }

    public static boolean isCloudLinked(Context context, CloudStorages which) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean(which.name() + "_is_linked", false);
    }

    public static String getCloudStorageRootFolderID(Context context, CloudStorages which) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString(which.name() + "root_id", "");
    }

    public static void setCloudStorageRootFolderID(Context context, CloudStorages which, String id) {
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(which.name() + "root_id", id);
        editor.commit();
    }

    public static String getPathToFileForOpenOperation(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString(PreferencesKeys.PATH_ON_DEVICE_FOR_OPEN_OPERATION, "");
    }

    public static void setPathToFileForOpenOperation(Context context, String path) {
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putString(PreferencesKeys.PATH_ON_DEVICE_FOR_OPEN_OPERATION, path)
                .commit();
    }

    public static int getAppCurrentVersionCode(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getInt(PreferencesKeys.CURRENT_VERSION_CODE, -1);
    }

    public static void setAppCurrentVersionCode(Context context, int versionCode) {
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putInt(PreferencesKeys.CURRENT_VERSION_CODE, versionCode)
                .commit();
    }

    public static boolean wasPowerOffDuringOperations(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean(PreferencesKeys.DEVICE_POWER_OFF_FLAG, false);
    }

    public static void setPowerOffDuringOperationsflag(Context context, boolean flag) {
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(PreferencesKeys.DEVICE_POWER_OFF_FLAG, flag)
                .commit();
    }

    public static void setCloudAccountEmail(Context context, CloudStorages which, String email) {

        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putString(which.name() + "_email", email)
                .commit();
    }

    public static String getCloudStorageAccountEmail(Context context, CloudStorages which) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString(which.name() + "_email", "");
    }

    /**
     * Reads through EncryptionApplication.getAppContext() instead of a caller's Context, so that
     * context must be available before this is called. An unset value gives Mobile. A stored name
     * that matches no constant makes valueOf throw IllegalArgumentException.
     */
    public static EncryptionMode getEncryptionMode() {
        return EncryptionMode.valueOf(
                PreferenceManager.getDefaultSharedPreferences(EncryptionApplication.getAppContext())
                        .getString(PreferencesKeys.ENCRYPTION_MODE, EncryptionMode.Mobile.name()));
    }

    public static void setEncryptionMode(EncryptionMode mode) {
        // Rejects null up front with a clear message. Otherwise mode.name() would fail with a
        // NullPointerException.
        if (mode == null) {
            throw new IllegalArgumentException(" mode can not be null");
        }
        PreferenceManager
                .getDefaultSharedPreferences(EncryptionApplication.getAppContext())
                .edit()
                .putString(PreferencesKeys.ENCRYPTION_MODE, mode.name())
                .commit();

    }

    public static String getYandexDiskServerAddress(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString(PreferencesKeys.YANDEX_DISK_SERVER_ADDRESS, "https://webdav.yandex.ru");
    }

    public static String getMagentaServerAddress(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString(PreferencesKeys.MAGENTA_SERVER_ADDRESS, "https://webdav.magentacloud.de");
    }

    /**
     * Returns null when unset, which means the Dropbox SDK's own hosts.
     */
    public static String getDropboxServerHost(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString(PreferencesKeys.DROPBOX_SERVER_HOST, null);
    }

    /**
     * The default is Drive.DEFAULT_ROOT_URL.
     */
    public static String getGoogleDriveRootUrl(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString(PreferencesKeys.GOOGLE_DRIVE_ROOT_URL, "https://www.googleapis.com/");
    }

}
