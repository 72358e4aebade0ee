/*
 * Static helpers built around the application-wide operation state cache and timed password
 * removal. The busy checks ask the operation manager's StateCacheHolder for the OperationType
 * recorded under a path, or scan its keys for entries beneath a folder. Two AlarmManager
 * countdowns, one for inactivity and one for screen lock, fire broadcasts. Their PendingIntents
 * are rebuilt the same way on every start and stop, so a later cancel matches the earlier set. The
 * decrypted-entry helpers read stored entries from the database and pass them either to
 * OperationsManager for re-encryption or to the shared queue for removal.
 */
package com.pridefen.uem.encryption.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.crypto.cmkey.KeyManager;
import com.pridefen.uem.encryption.decrypteds.DecryptedEntriesManager;
import com.pridefen.uem.encryption.decrypteds.DecryptedEntriesQueue;
import com.pridefen.uem.encryption.decrypteds.DecryptedEntry;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.enums.StorageType;
import com.pridefen.uem.encryption.item.IconifiedListItemHeader;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.operations.operationsmanager.OperationsManager;
import com.pridefen.uem.encryption.orm.model.CloudFileMetadataORM;
import com.pridefen.uem.encryption.orm.model.CloudParentIDsORM;
import com.pridefen.uem.encryption.service.LongOperationsService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;

public class OperationUtils {
    private static final int screen_lock_check_timer = 1;

    /**
     * Returns the raw state recorded for the exact path; isBusy and isBusyInOperation compare this
     * same value.
     */
    public static ProgressUtils.OperationType getOperationFileBusyBy(String path) {
        return EncryptionApplication.getApplication().getOperationManager().getCacheHolder().getStateCacheHolder().getState(path);
    }

    /**
     * A path counts as busy when its recorded state is anything other than NONE.
     */
    public static boolean isBusy(String path) {
        boolean isbusy;

        EncryptionApplication application = EncryptionApplication.getApplication();
        isbusy = !application.getOperationManager().getCacheHolder().getStateCacheHolder().getState(path).equals(ProgressUtils.OperationType.NONE);

        return isbusy;
    }

    /**
     * Reports whether any cached operation state belongs to path or to something beneath it. How
     * children are matched depends on whether a cloud storage is given and on its path type.
     */
    public static boolean isChildBusy(String path, CloudStorages storage, StorageType storageType) {
        // For local paths (storage null), an empty folder has no children to be busy, so the key
        // scan is skipped; cloud paths always go on.
        if (storage == null && PridefenFileUtils.isFolderEmpty(path)) {
            return false;
        }
        boolean isBusy = false;
        ProgressUtils.StateCacheHolder stateCacheHolder = EncryptionApplication.getApplication().getOperationManager().getCacheHolder().getStateCacheHolder();
        // With no cached states at all, nothing can be busy, whatever the path.
        if (stateCacheHolder.getAllKeysMap().isEmpty()) {
            return false;
        }

        if (storage != null) {
            // Standard cloud paths use the same prefix test as local paths, while Network paths
            // match through child metadata stored in the database.
            switch (storage.getPathType()) {
                case Standard:
                    for (String key : stateCacheHolder.getAllKeysMap().keySet()) {
                        // Matches the path itself and keys nested below it.
                        if (isPathWithin(key, path)) {
                            isBusy = true;
                            break;
                        }
                    }
                    break;
                case Network:
                    // Loads children at every level below path from the database; a null list
                    // means not busy.
                    List<CloudFileMetadataORM> paths = CloudParentIDsORM.getAllLevelChildMetaORMs(EncryptionApplication.getAppContext(), path);
                    if (paths != null) {
                        for (CloudFileMetadataORM file : paths) {
                            for (String key : stateCacheHolder.getAllKeysMap().keySet()) {
                                // This is a substring test: a key counts if it contains a child's
                                // cloud path anywhere, not only as a prefix.
                                if (key.contains(file.getActualPath_on_cloud())) {
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                // Any other path type reports not busy.
                default:
                    break;
            }
        } else {
            for (String key : stateCacheHolder.getAllKeysMap().keySet()) {
                // Matches the path itself and keys nested below it, not siblings like "/a/bc".
                if (isPathWithin(key, path)) {
                    isBusy = true;
                    break;
                }
            }
        }

        return isBusy;
    }

    /**
     * The length test comes before charAt, so charAt runs only when key is strictly longer than
     * path, and the index is always in range. Example: for path "/a/b" and key "/a/b/c", charAt(4)
     * is '/', so the key matches. A path ending in "/", such as "/a/", matches every key that
     * starts with it.
     */
    private static boolean isPathWithin(String key, String path) {
        return key.startsWith(path) && (key.length() == path.length()
                || path.endsWith("/") || key.charAt(path.length()) == '/');
    }

    /**
     * Compares the state against one exact OperationType; a different non-NONE state returns
     * false.
     */
    public static boolean isBusyInOperation(String path, ProgressUtils.OperationType operation) {
        EncryptionApplication application = EncryptionApplication.getApplication();
        return application.getOperationManager().getCacheHolder().getStateCacheHolder().getState(path).equals(operation);
    }

    /**
     * Returns true on the first listed operation equal to the path's state, and false for an empty
     * list. The state is re-read on each pass.
     */
    public static boolean isBusyInOperation(String path, List<ProgressUtils.OperationType> operations) {
        boolean result = false;
        EncryptionApplication application = EncryptionApplication.getApplication();
        for (ProgressUtils.OperationType operation : operations) {
            if (application.getOperationManager().getCacheHolder().getStateCacheHolder().getState(path).equals(operation)) {
                result = true;
                break;
            }
        }
        return result;
    }


    /**
     * Only the action is set and context is not used, so every intent built here is equal for
     * PendingIntent matching.
     */
    private static Intent buildDeletePassOnInactivityIntent(Context context) {
        return new Intent("com.pridefen.uem.encryption.broadcasts.ACTION_REQUEST_DELETE_PASSWORD");
    }

    private static PendingIntent buildPassDeleteOnInactivityPendingIntent(Context context) {
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any existing PendingIntent for this
        // action. Because the intents are equal, the cancel() in
        // stopPasswordDeleteOnInactivityCountdown still matches the alarm.
        return PendingIntent.getBroadcast(context, 0, buildDeletePassOnInactivityIntent(context), PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Does nothing unless a key is active and a nonzero reset time is stored. An alarm set with an
     * equal PendingIntent replaces the earlier one, so calling this again restarts the countdown.
     */
    public static void startPasswordDeleteOnInactivityCountdown(Context context) {
        if (KeyManager.getInstance().hasActiveKey() && PreferenceUtils.getPasswordResetTime(context) != 0) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Converts the stored minutes to milliseconds; for example, 5 becomes 300000 ms.
            long delay = PreferenceUtils.getPasswordResetTime(context) * 60 * 1000;
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, buildPassDeleteOnInactivityPendingIntent(context));
            Log.i("encryption.PASSWORD", "Password reset timer started");
        }
    }

    /**
     * Cancelling and then restarting resets the inactivity countdown to its full length. The
     * restart needs getPasswordResetTimeWhich above zero here, and getPasswordResetTime nonzero
     * inside the start method.
     */
    public static void stopPasswordDeleteOnInactivityCountdown(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(buildPassDeleteOnInactivityPendingIntent(context));
        Log.i("encryption.PASSWORD", "Password deleting countdown stopped");
        if (KeyManager.getInstance().hasActiveKey() && PreferenceUtils.getPasswordResetTimeWhich(context) > 0) {
            startPasswordDeleteOnInactivityCountdown(context);
        }
    }

    private static Intent buildCheckScreenLockIntent() {
        return new Intent("com.pridefen.uem.encryption.broadcast.ACTION_CHECK_SCREEN_LOCK");
    }

    private static PendingIntent buildCheckScreenLockPendingIntent(Context context) {
        return PendingIntent.getBroadcast(context, 0, buildCheckScreenLockIntent(), PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Schedules the screen-lock check broadcast only while a key is active and the
     * reset-after-screen-lock preference is on. rapid selects a fixed 1 s delay instead of the
     * system lock timeout.
     */
    public static void startScreenLockCheckCountdown(Context context, boolean rapid) {
        if (KeyManager.getInstance().hasActiveKey() &&
                PreferenceUtils.isResetPasswordAfterScreenLock(context)) {

            long sleepTimeout = 60 * 1000; //1 MIN
            ContentResolver contentResolver = context.getContentResolver();
            if (rapid) {
                // 60000 / 60 gives a 1000 ms delay.
                sleepTimeout /= 60;
            } else {
                // The system setting is read in milliseconds; 0 is used when it is absent.
                sleepTimeout = Settings.Secure.getInt(contentResolver, "lock_screen_lock_after_timeout", 0);
                Log.d("encryption.PASSWORD", "Screen lock timeout from system = " + sleepTimeout / 1000 + " sec = " + sleepTimeout + " ms");
                // A zero timeout falls back to 1000 ms and switches to rapid, so the alarm below
                // is exact.
                if (sleepTimeout == 0) {
                    sleepTimeout = 60 * 1000 / 60;
                    rapid = true;
                    Log.d("encryption.PASSWORD", "Screen lock timeout pridefen = " + sleepTimeout / 1000 + " sec = " + sleepTimeout + " ms");
                }
            }

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // On API 19 and later, set() is inexact, so only rapid checks use setExact; non-rapid
            // alarms may fire later than sleepTimeout.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && rapid) { // API >= 19
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + sleepTimeout, buildCheckScreenLockPendingIntent(context));
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + sleepTimeout, buildCheckScreenLockPendingIntent(context));
            }
            Log.i("encryption.PASSWORD", "Screen lock detect timer started. Timeout = " + sleepTimeout + " ms");
        }
    }

    /**
     * Cancels any pending screen-lock check; unlike the password countdown, it never restarts it.
     */
    public static void stopScreenLockCheckCountdown(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(buildCheckScreenLockPendingIntent(context));
        Log.i("encryption.PASSWORD", "Screen lock detect countdown stopped");
    }

    /**
     * Returns without work when no key is active, so it must be called while the key still exists.
     * Once the key is gone, nothing is encrypted.
     */
    public static void encryptBeforePasswordDelete(Context context) {
        if (!KeyManager.getInstance().hasActiveKey()) {
            return;
        }
        DecryptedEntriesManager decryptedEntriesManager = new DecryptedEntriesManager(context);
        HashSet<DecryptedEntry> decryptedEntriesDB = decryptedEntriesManager.getDecryptedEntriesFromDB();
        if (decryptedEntriesDB.size() == 0) {
            return;
        }

        List<IconifiedListItemHeader> headers = new ArrayList<>();
        for (DecryptedEntry entry : decryptedEntriesDB) {
            // Each stored entry becomes a header, and all of them are submitted for encryption in
            // one call.
            headers.add(new IconifiedListItemHeader(entry.generateItemHeader()));
        }
        OperationsManager.getInstance().startEncryptionByItemHeader(headers, null);
    }

    public static void forgetAllDecrypted(Context context) {
        DecryptedEntriesManager decryptedEntriesManager = new DecryptedEntriesManager(context);
        HashSet<DecryptedEntry> decryptedEntriesDB = decryptedEntriesManager.getDecryptedEntriesFromDB();
        if (decryptedEntriesDB.size() == 0) {
            return;
        }
        // The entries are appended to the shared singleton queue before removal starts; nothing is
        // removed when the database holds no entries.
        Queue<DecryptedEntry> queue = DecryptedEntriesQueue.getInstance().getQueue();
        for (DecryptedEntry entry : decryptedEntriesDB) {
            queue.add(entry);
        }
        // Casts the application context to EncryptionApplication, which throws ClassCastException
        // if the application is of another class.
        EncryptionApplication app = (EncryptionApplication) context.getApplicationContext();
        app.getOperationManager().startRemovingDecryptedEntriesFromDB();
    }

    /**
     * True when at least one stored entry is valid and not being processed; false when there are
     * none.
     */
    public static boolean hasDecryptedEntries(Context context) {
        boolean result = false;
        DecryptedEntriesManager entriesManager = new DecryptedEntriesManager(context);
        HashSet<DecryptedEntry> entries = entriesManager.getDecryptedEntriesFromDB();
        for (DecryptedEntry entry : entries) {
            // Validity is evaluated for each entry visited, including entries that turn out to be
            // in processing.
            boolean isValid = entry.isDecryptedEntryValid(context);
            if (!entry.isInProcessing(context) && isValid) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the manager's count directly, without the validity and processing filters that
     * hasDecryptedEntries applies.
     */
    public static int getDecryptedCount(Context context) {
        DecryptedEntriesManager entriesManager = new DecryptedEntriesManager(context);
        return entriesManager.getCount();
    }

    public static void sendNavigationPanelOperationsUpdateIntent() {

    }

    public static void startRapidScreenLockCheckCountdown(Context context) {
        startScreenLockCheckCountdown(context, true);
    }

    /**
     * Passes the start time and the OperationType (an enum, sent as a Serializable extra) to
     * LongOperationsService. On API 26 and later, startForegroundService obliges the service to
     * call startForeground shortly after it starts.
     */
    public static void startForegroundService(Context context, ProgressUtils.OperationType operationType, long operationStartTime) {
        Intent startIntent = new Intent(EncryptionApplication.getAppContext(), LongOperationsService.class);
        startIntent.putExtra("extra_operation_start_time", operationStartTime);
        startIntent.putExtra("extra_operation_type", operationType);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(startIntent);
        } else {
            context.startService(startIntent);
        }
    }
}
