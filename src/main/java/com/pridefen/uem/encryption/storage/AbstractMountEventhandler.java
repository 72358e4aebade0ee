/*
 * Base for storage mount handlers: it keeps the context and, on mount, sends a local broadcast
 * asking the panel to refresh, leaving unmount handling to each subclass.
 */
package com.pridefen.uem.encryption.storage;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public abstract class AbstractMountEventhandler implements MediaMountEventHandler {

    protected Context context;

    public AbstractMountEventhandler(Context context) {
        this.context = context;
    }

    @Override
    public void onMount() {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.pridefen.uem.encryption.broadcast.ACTION_UPDATE_PANEL"));
    }
}
