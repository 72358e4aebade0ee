/*
 * Registers a DialogCloseReceiver on the host activity for "CLOSE_DIALOG" broadcasts when the
 * dialog is created, and unregisters it in onDestroy. Subclasses must call super.onCreateDialog
 * for the registration to happen.
 */
package com.pridefen.uem.encryption.dialog;

import android.app.Dialog;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class BaseBroadcastReceiverDialog extends DialogFragment {

    private DialogCloseReceiver receiver;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The null check keeps a second onCreateDialog call on the same instance from registering
        // the receiver twice.
        if (receiver == null) {
            receiver = new DialogCloseReceiver(this);
            getActivity().registerReceiver(receiver, new IntentFilter("CLOSE_DIALOG"));
        }
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(receiver);
        super.onDestroy();
    }
}
