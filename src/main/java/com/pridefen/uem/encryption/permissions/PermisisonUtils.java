/*
 * Wraps runtime permission checks and requests for external storage writing and account access,
 * and opening this app's system settings page. It also stores two "denied with don't ask" flags in
 * the default SharedPreferences under the public keys, since the rationale check alone cannot tell
 * a never-asked permission from a permanently denied one. Instances hold no state; getInstance
 * builds a new one on each call.
 */
package com.pridefen.uem.encryption.permissions;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

public class PermisisonUtils {
    /**
     * Request codes passed to requestPermissions, which the activity's permission result callback
     * receives to tell the two requests apart.
     */
    public static final int PERMISSION_REQUEST_READ_WRITE_EXTERNAL_STORAGE = 328;
    public static final int PERMISSION_REQUEST_GET_ACCOUNTS = 260;
    public static final String KEY_STORAGE_DENIED_WITH_DONT_ASK = "storage_denied_dont_ask";
    public static final String KEY_ACCOUNTS_DENIED_WITH_DONT_ASK = "accounts_denied_dont_ask";

    private PermisisonUtils() {
    }

    public static PermisisonUtils getInstance() {
        return new PermisisonUtils();
    }

    /**
     * Besides checking, a granted result clears the stored storage don't-ask flag, so a grant made
     * later in system settings resets it. The accounts check below does not clear its flag.
     */
    public boolean hasWriteExternalStoragePemrmission(AppCompatActivity activity) {
        boolean hasPermission = (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (hasPermission) {
            setStorageDeniedWithDontAskFlag(activity, false);
        }
        return hasPermission;
    }

    public boolean hasGetAccountsPermission(AppCompatActivity activity) {
        return (ActivityCompat.checkSelfPermission(activity, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED);
    }

    public void requestExternalStorageWritePermission(AppCompatActivity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_READ_WRITE_EXTERNAL_STORAGE);
    }

    public void requestGetAccountsPermission(AppCompatActivity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.GET_ACCOUNTS}, PERMISSION_REQUEST_GET_ACCOUNTS);
    }

    /**
     * Opens the application details screen for this package through a package: URI. The added
     * flags start it in a new task, keep it out of history and hide it from recents.
     */
    public void gotoAppSettings(AppCompatActivity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.setData(uri);
        activity.startActivity(intent);
    }


    /**
     * Returns false both before the first request and after a denial with "don't ask again", which
     * is why the stored flags exist.
     */
    public boolean isShowStoragePermissionRequestRationale(AppCompatActivity activity) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public boolean isShowAccountsPermissionRequestRationale(AppCompatActivity activity) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.GET_ACCOUNTS);
    }

    /**
     * Defaults to false when the flag has never been written.
     */
    public boolean isStorageDeniedWithDontAsk(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_STORAGE_DENIED_WITH_DONT_ASK, false);
    }

    /**
     * commit writes synchronously, so the flag is saved before this method returns.
     */
    public void setStorageDeniedWithDontAskFlag(Context context, boolean denied) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(KEY_STORAGE_DENIED_WITH_DONT_ASK, denied);
        editor.commit();
    }

    /**
     * Defaults to false when the flag has never been written.
     */
    public boolean isAccountsDeniedWithDontAsk(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_ACCOUNTS_DENIED_WITH_DONT_ASK, false);
    }

    /**
     * commit writes synchronously, so the flag is saved before this method returns.
     */
    public void setAccountsDeniedWithDontAskFlag(Context context, boolean denied) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(KEY_ACCOUNTS_DENIED_WITH_DONT_ASK, denied);
        editor.commit();
    }

}
