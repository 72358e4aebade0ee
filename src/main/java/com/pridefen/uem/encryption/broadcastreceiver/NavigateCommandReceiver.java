/*
 * Receives a navigation intent and passes it unchanged to the NavigateToComponent supplied at
 * construction, which decides where to go; the receiver itself only logs the intent.
 */
package com.pridefen.uem.encryption.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pridefen.uem.encryption.interfaces.NavigateToComponent;
import com.pridefen.uem.encryption.log.Log;

/**
 * Class listens for contract with dynamic navigation requests and navigates
 * to proper component which handles intent
 */
public class NavigateCommandReceiver extends BroadcastReceiver {

    private NavigateToComponent mNavigateToComponent;

    /**
     * The callback is held for the receiver's lifetime and must not be null, since onReceive calls
     * it without a check.
     */
    public NavigateCommandReceiver(NavigateToComponent navigateToComponent) {
        mNavigateToComponent = navigateToComponent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("encryption.navigation", getClass().getSimpleName() + " navigate intent received, handling " + intent);
        mNavigateToComponent.navigateToImpl(intent);
    }
}
