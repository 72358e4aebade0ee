/*
 * Receives a local broadcast that carries an operation type as its enum ordinal and cleans up
 * after that type; cleanup() is the sending side. Only ENCRYPTION has work: when the operation
 * manager reports no encryption in progress, the per-file encryption contracts are cleared and the
 * single-time keys deleted.
 */
package com.pridefen.uem.encryption.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.crypto.cmkey.KeyManager;
import com.pridefen.uem.encryption.operations.contractcollector.OperationPerFileContractHolder;
import com.pridefen.uem.encryption.utils.ProgressUtils;

/**
 * Class performs a cleanup in response to finished operation
 */
public class AfterOperationCleanUpReceiver extends BroadcastReceiver {

    public static final String ACTION_CLEAN_UP_AFTER_OPERATION = "com.pridefen.encryption.uem.broadcasts.ACTION_CLEAN_UP_AFTER_OPERATION";
    public static final String EXTRA_OPERATION = "operation";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra yields -1 and the broadcast is ignored.
        int operation = intent.getIntExtra(EXTRA_OPERATION, -1);
        if (operation < 0)
            return;
        ProgressUtils.OperationType operationType = ProgressUtils.OperationType.values()[operation];
        switch (operationType) {
            case ENCRYPTION:
                // Contracts and keys stay in place while encryption is still running, so they are
                // cleared only once no encryption remains in progress.
                if (!((EncryptionApplication) context.getApplicationContext()).getOperationManager().isCrypting()) {
                    OperationPerFileContractHolder.getInstance().clearEncryptionContracts();
                    KeyManager.getInstance().deleteSingleTimeKeys();
                }
                break;
        }
    }

    // send intent to objects who keeps track of finished operation and must perform an cleanup
    // object on receiving end must unwrap passed info and make a decision
    public static void cleanup(Context context, ProgressUtils.OperationType operationType) {
        Intent intent = new Intent(ACTION_CLEAN_UP_AFTER_OPERATION);
        // onReceive maps this ordinal back through OperationType.values(), so sender and receiver
        // rely on the same enum order.
        intent.putExtra(EXTRA_OPERATION, operationType.ordinal());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
