/*
 * Disables a menu item and re-enables it 640 ms later, through a runnable posted on the given
 * view. This briefly blocks repeated selection of the item.
 */
package com.pridefen.uem.encryption.menu;

import android.view.MenuItem;
import android.view.View;

import com.pridefen.uem.encryption.log.Log;

public class MenuItemLatcher {

    private static final int OVERFLOW_LATCH_TIME_MS = 640;


    public void latchMenuItem(View viewForCallBackTask, final MenuItem toLatchItem) {
        // If either argument is null, nothing is done and the item's enabled state is left
        // unchanged.
        if (viewForCallBackTask == null) return;
        if (toLatchItem == null) return;
        toLatchItem.setEnabled(false);
        // The re-enable runs on the view's message queue after OVERFLOW_LATCH_TIME_MS.
        viewForCallBackTask.postDelayed(new Runnable() {
            @Override
            public void run() {
                toLatchItem.setEnabled(true);
            }
        }, OVERFLOW_LATCH_TIME_MS);
        Log.i("pridefen.encryption", getClass().getSimpleName() + " menuitem " + toLatchItem.getTitle() + " is latched");
    }
}
