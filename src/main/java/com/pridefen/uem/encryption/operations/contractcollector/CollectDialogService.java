/*
 * Bridges the contract-collecting dialog and the rest of the app. It reads the dialog's title and
 * mode from its argument Bundle, and it reports cancellation or a submitted contract through
 * LocalBroadcastManager, so only receivers inside this process hear them.
 */
package com.pridefen.uem.encryption.operations.contractcollector;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.pridefen.uem.encryption.application.EncryptionApplication;

/**
 * Service for encryption dialog.
 */
class CollectDialogService {

    /**
     * Bundle key for the title string resource id; the value read for it is -1 when the key is
     * absent.
     */
    public static final String DIALOG_TITLE = "dialog_title";
    /**
     * Bundle key for the encryption flag; the value read for it is false when the key is absent.
     */
    public static final String IS_ENCRYPTION = "is_encryption";

    private Bundle arguments;

    public CollectDialogService(Bundle arguments){
        // Fails fast, because every getter dereferences the bundle.
        if (arguments == null) throw new IllegalArgumentException("arguments can not be null");
        this.arguments = arguments;
    }

    public int getDialogTitle(){
        return arguments.getInt(DIALOG_TITLE,-1);
    }

    public void onCancel(){
        //cancel operation
        LocalBroadcastManager.getInstance(EncryptionApplication.getAppContext()).sendBroadcast(new Intent("com.pridefen.enryption.uem.broadcasts.ACTION_COLLECT_CONTRACT_CANCEL"));
    }

    /**
     * The contract is attached as an extra under "encryption_contract", which needs
     * EncryptionContract to be Parcelable or Serializable.
     */
    public void submitContract(EncryptionContract contract){
        //submit the collected contract
        Intent intent = new Intent("com.pridefen.encryption.uem.broadcasts.ACTION_SUBMIT_CONTRACT");
        intent.putExtra("encryption_contract", contract);
        LocalBroadcastManager.getInstance(EncryptionApplication.getAppContext()).sendBroadcast(intent);
    }

    public boolean isEncryption(){
        return arguments.getBoolean(IS_ENCRYPTION, false);
    }
}
