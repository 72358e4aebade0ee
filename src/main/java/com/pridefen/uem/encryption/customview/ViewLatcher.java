/*
 * Disables a view for a short time to block repeated taps, then enables it again. getInstance
 * returns a new instance on each call, and instances keep no state.
 */
package com.pridefen.uem.encryption.customview;

import android.view.View;

import com.pridefen.uem.encryption.log.Log;

public class ViewLatcher {

    private static final int OVERFLOW_LATCH_TIME_MS = 640;

    private ViewLatcher() {
    }

    public static ViewLatcher getInstance() {
        return new ViewLatcher();
    }

    /**
     * A null view is ignored. Each call disables the view at once and posts its re-enabling 640 ms
     * later, so a second call within that window does not extend it; the first posted runnable
     * enables the view on schedule.
     */
    public void latchView(final View view) {
        if (view == null) {
            return;
        }
        Log.i("pridefen.encryption", this.getClass().getSimpleName() + " view " + view.hashCode() + " is latched");
        view.setEnabled(false);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (view != null) {
                    view.setEnabled(true);
                    Log.i("pridefen.encryption", ViewLatcher.class.getSimpleName() + " view latch " + view.hashCode() + " is released");
                }
            }
        }, OVERFLOW_LATCH_TIME_MS);
    }
}
