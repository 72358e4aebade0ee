/*
 * Listener for resume and pause events, as delivered by LifeCycleStageChangeReceiver.
 */
package com.pridefen.uem.encryption.operations.uimanager;

public interface LifeCycleCallbacks {
	void onResume();

	void onPause();
}
