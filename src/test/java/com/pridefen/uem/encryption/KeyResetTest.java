package com.pridefen.uem.encryption;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.pridefen.uem.encryption.broadcastreceiver.ScreenLockCheckReceiver;
import com.pridefen.uem.encryption.broadcastreceiver.PasswordDeleteReceiver;
import com.pridefen.uem.encryption.crypto.cmkey.KeyManager;
import com.pridefen.uem.encryption.utils.PreferencesKeys;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 5, automatic reset: the key is deleted after the screen locks and after the chosen time,
 * through the receivers that the application registers at start and the alarms they set.
 */
public class KeyResetTest extends CryptoSteps {

    @Test
    public void keyIsResetAfterScreenLockAndAfterTheChosenTime() throws Exception {
        // the two settings, as the settings screen stores them
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(PreferencesKeys.RESET_PASSWORD_AFTER_SCREEN_LOCK, true)
                .putInt(PreferencesKeys.PASSWORD_RESET_TIME_NEW, 1)   // 5 minutes
                .commit();
        launch();
        setPassword("screen lock");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm reset = alarm(alarms, PasswordDeleteReceiver.ACTION_REQUEST_DELETE_PASSWORD);
        assertNotNull("the reset timer", reset);
        long minutes = (reset.triggerAtTime - System.currentTimeMillis()) / 60000;
        assertTrue("in about 5 minutes: " + minutes, minutes >= 4 && minutes <= 5);

        // the screen goes off before the keyguard locks: a check is scheduled, then finds it locked
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertTrue(KeyManager.getInstance().hasActiveKey());
        ShadowAlarmManager.ScheduledAlarm check = alarm(alarms, ScreenLockCheckReceiver.ACTION_CHECK_SCREEN_LOCK);
        assertNotNull("the screen lock check", check);
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        alarms.fireAlarm(check);
        idle();
        assertFalse("deleted after the screen lock", KeyManager.getInstance().hasActiveKey());
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(false);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle();

        // the time runs out; also with "encrypt decrypted files before reset" on and none to encrypt
        for (boolean encryptBefore : new boolean[]{false, true}) {
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putBoolean(PreferencesKeys.ENCRYPT_FILES_AUTOMATICALLY_BEFORE_PASS_RESET, encryptBefore).commit();
            setPassword("timed " + encryptBefore);
            reset = alarm(alarms, PasswordDeleteReceiver.ACTION_REQUEST_DELETE_PASSWORD);
            assertNotNull("the reset timer", reset);
            alarms.fireAlarm(reset);
            idle();
            assertFalse("deleted after the time, encrypt before = " + encryptBefore, KeyManager.getInstance().hasActiveKey());
        }
    }

    private static ShadowAlarmManager.ScheduledAlarm alarm(ShadowAlarmManager alarms, String action) {
        ShadowAlarmManager.ScheduledAlarm found = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.operation != null && action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                found = alarm;
            }
        }
        return found;
    }
}
