/*
 * Starts the activity described by the Intent in the "open_file_intent" extra, using an activity
 * that can be replaced through setmActivity.
 */
package com.pridefen.uem.encryption.broadcastreceiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OpenFileBroadcastReceiver extends BroadcastReceiver {

    public void setmActivity(Activity mActivity) {
        this.mActivity = mActivity;
    }

    public Activity mActivity;

    public OpenFileBroadcastReceiver(Activity mActivity){
        this.mActivity = mActivity;

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent openIntent = intent.getParcelableExtra("open_file_intent");
        // Does nothing if the extra is absent or the activity has been cleared to null.
        if(openIntent!=null && mActivity!=null){
            mActivity.startActivity(openIntent);
        }
    }
}
