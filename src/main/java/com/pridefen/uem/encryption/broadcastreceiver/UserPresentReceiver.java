/*
 * Reacts to screen and user-presence broadcasts by starting or stopping a screen-lock check
 * countdown in OperationUtils. If the screen turns off while the keyguard is already showing, it
 * calls ScreenLockCheckReceiver.initKeyDeleteProcedure instead. Each action is tested in its own
 * if, and the actions differ, so one intent runs at most one branch.
 */
package com.pridefen.uem.encryption.broadcastreceiver;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.utils.OperationUtils;

public class UserPresentReceiver extends BroadcastReceiver {

    private static final String TAG = "pridefen.encryption";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_OFF)) {
            Log.i(TAG, "UserPresentReceiver.onReceive() SCREEN OFF");
            // When the keyguard is already up at screen off, the countdown is skipped and the
            // key-delete procedure starts at once.
            if (isKeyboardLocked(context)) {
                ScreenLockCheckReceiver.initKeyDeleteProcedure(context);
            } else {
                OperationUtils.startScreenLockCheckCountdown(context, false);
            }
        }
        if (intent.getAction().equalsIgnoreCase(Intent.ACTION_USER_BACKGROUND)) {
            Log.i(TAG, "UserPresentReceiver.onReceive() USER BACKGROUND");
        }
        if (intent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_ON)) {
            // While the keyguard still shows, turning the screen on leaves the countdown running.
            // ACTION_USER_PRESENT, which arrives after unlock, stops it instead.
            if (!isKeyboardLocked(context)) {
                Log.i(TAG, "UserPresentReceiver.onReceive() SCREEN ON");
                OperationUtils.stopScreenLockCheckCountdown(context);
            }
        }
        if (intent.getAction().equalsIgnoreCase(Intent.ACTION_USER_PRESENT)) {
            OperationUtils.stopScreenLockCheckCountdown(context);
            Log.i(TAG, "UserPresentReceiver.onReceive() USER PRESENT");
        }
    }


    /**
     * True while the keyguard is showing or input is restricted.
     */
    private boolean isKeyboardLocked(Context context) {
        return ((KeyguardManager) context
                .getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode();
    }
}
