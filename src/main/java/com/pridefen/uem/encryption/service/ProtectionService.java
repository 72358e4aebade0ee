/*
 * Runs as a sticky service that clients cannot bind to. When it is stopped through its own
 * stopService call, onDestroy fires a PendingIntent carried by that stop intent. The file also
 * declares the LongTimeOperation enum of long-running operation kinds.
 */
package com.pridefen.uem.encryption.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.pridefen.uem.encryption.log.Log;

public class ProtectionService extends Service {

    public static final String ACTION_OPERATION_EVENT = "com.pridefen.uem.encryption.broadcast.ACTION_OPERATION_EVENT";

    public enum LongTimeOperation {
        ENCRYPTION, DECRYPTION, DELETION, CLOUD_DELETION, COPYING, MOVING, UPLOADING, DOWNLOADING,
        OPEN, SEND, BOOKMARK, UNBOOKMARK, CONTROL, UNCONTROL
    }

    public ProtectionService() {}

    private Intent stopIntent = null;

    @Override
    public void onCreate() {
        super.onCreate();
        final IntentFilter theFilter = new IntentFilter();
        theFilter.addAction(Intent.ACTION_SCREEN_OFF);
        theFilter.addAction(Intent.ACTION_SCREEN_ON);
        theFilter.addAction(Intent.ACTION_USER_PRESENT);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // START_STICKY asks the system to recreate the service after it has been killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes any foreground notification the service holds.
        stopForeground(true);
        Log.i("pridefen.encryption", "onDestroy protection service");
        // stopIntent is set only by a stop made through this instance's stopService. Its
        // "pendingIntent" extra is sent, and a canceled PendingIntent is only printed.
        if (stopIntent != null) {
            PendingIntent pendingIntent = stopIntent.getParcelableExtra("pendingIntent");
            try {
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the intent before stopping so that onDestroy can read it.
     */
    @Override
    public boolean stopService(Intent intent) {
        this.stopIntent = intent;
        return super.stopService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
