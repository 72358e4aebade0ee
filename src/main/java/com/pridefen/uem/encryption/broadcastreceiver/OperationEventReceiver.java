/*
 * When an operation event arrives, deletes the key only if a deletion was requested earlier and
 * the operation manager reports that no crypting is running.
 */
package com.pridefen.uem.encryption.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.crypto.cmkey.KeyManager;

public class OperationEventReceiver extends BroadcastReceiver {

    public BroadcastReceiver operationEventReceiver;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!EncryptionApplication.getApplication().getOperationManager().isCrypting() && KeyManager.getInstance().isKeyDeletionRequested()) {
            KeyManager.getInstance().deleteKey();
        }
    }

}
