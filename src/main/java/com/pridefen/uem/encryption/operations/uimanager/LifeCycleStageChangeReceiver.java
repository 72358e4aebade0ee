/*
 * Relays lifecycle stages between components through broadcasts. postOnResumeEvent and
 * postOnStopEvent send the actions through Context.sendBroadcast. A receiver registered with
 * getGeneralIntentFilter turns them into onResume and onPause calls on its listener. Because the
 * sends are not local, the receiver must be registered through Context.registerReceiver, not
 * LocalBroadcastManager.
 */
package com.pridefen.uem.encryption.operations.uimanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class LifeCycleStageChangeReceiver extends BroadcastReceiver {
	private static final String ACTION_LIFECYCLE_ONRESUME = "com.pridefen.uem.encryption.broadcasts.ACTION_LIFECYCLE_ONRESUME";
	private static final String ACTION_LIFECYCLE_ONSTOP = "com.pridefen.uem.encryption.broadcasts.ACTION_LIFECYCLE_ONSTOP";

	/**
	 * Set once by the constructor and called from onReceive, so it must not be null when a
	 * matching broadcast arrives.
	 */
	private LifeCycleCallbacks lifecycleStageChangeListener;

	public LifeCycleStageChangeReceiver(LifeCycleCallbacks lifeCycleStageChangeListener) {
		lifecycleStageChangeListener = lifeCycleStageChangeListener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(ACTION_LIFECYCLE_ONRESUME)) {
			lifecycleStageChangeListener.onResume();
		}

		// A stop broadcast is reported to the listener as onPause.
		if (action.equals(ACTION_LIFECYCLE_ONSTOP)) {
			lifecycleStageChangeListener.onPause();
		}

	}

	/**
	 * Lists both actions so that one receiver gets resume and stop events.
	 */
	public static IntentFilter getGeneralIntentFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_LIFECYCLE_ONRESUME);
		filter.addAction(ACTION_LIFECYCLE_ONSTOP);
		return filter;
	}

	public static void postOnResumeEvent(Context context) {
		context.sendBroadcast(new Intent(ACTION_LIFECYCLE_ONRESUME));
	}

	public static void postOnStopEvent(Context context) {
		context.sendBroadcast(new Intent(ACTION_LIFECYCLE_ONSTOP));
	}

}
