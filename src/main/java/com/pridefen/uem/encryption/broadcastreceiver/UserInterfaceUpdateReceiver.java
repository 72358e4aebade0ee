/*
 * Relays UPDATE_UI broadcasts to a UserInterface. An intent with the lite extra calls
 * updateInterfaceLite at once, and only if the listener implements UpdateInterfaceLite. Any other
 * intent schedules a full update on the main thread 200 ms later, passing the intent's extras when
 * it has any. The static helpers send the three variants with Context.sendBroadcast.
 */
package com.pridefen.uem.encryption.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.pridefen.uem.encryption.interfaces.UpdateInterfaceLite;
import com.pridefen.uem.encryption.interfaces.UserInterface;
import com.pridefen.uem.encryption.log.Log;

public class UserInterfaceUpdateReceiver extends BroadcastReceiver {

	public static final String UPDATE_ACTION = "com.pridefen.uem.encryption.broadcast.UPDATE_UI";
	public static final String UPDATE_EXTRA_LOAD_FROM_INTERNET = "com.pridefen.uem.encryption.broadcast.UPDATE_UI_EXTRA_INTERNET";
	public static final String EXTRA_LITE = "lite";

	private UserInterface userInterface;
	/**
	 * Bound to the main looper, so updates run on the UI thread whichever thread delivered the
	 * broadcast.
	 */
	private Handler updateInterfaceHandler = new Handler(Looper.getMainLooper());
	private Runnable updateInterfaceRunnable;
	
	
	@SuppressWarnings("unused")
	private UserInterfaceUpdateReceiver() {
		super();
	}

	public UserInterfaceUpdateReceiver(UserInterface userInterface) {
		super();
		this.userInterface = userInterface;
	}

	@Override
	public void onReceive(Context context, final Intent intent) {
		Log.i("encryption.UI", "UserInterfaceUpdateReceiver received intent.");
		// Only the presence of EXTRA_LITE matters; a listener without the lite interface gets no
		// update at all.
		if (intent.hasExtra(EXTRA_LITE)) {
			if (userInterface instanceof UpdateInterfaceLite) {
				((UpdateInterfaceLite) userInterface).updateInterfaceLite();
				Log.i("encryption.UI", "UserInterfaceUpdateReceiver updating in lite mode...");
			}
		} else {
			// Each broadcast posts its own runnable and earlier pending ones are not removed, so
			// three broadcasts within 200 ms produce three full updates.
			updateInterfaceRunnable = new Runnable() {

				@Override
				public void run() {
					try {
						// userInterface is read when the runnable runs, so a listener set or
						// cleared within the delay is the one that gets called.
						if (userInterface != null) {
							// A plain UPDATE_ACTION intent has no extras, so getExtras returns
							// null and the no-argument update runs.
							if (intent.getExtras() != null) {
								userInterface.updateInterface(intent.getExtras());
							} else {
								userInterface.updateInterface();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			
			updateInterfaceHandler.postDelayed(updateInterfaceRunnable, 200);
		}
           
		
	}

	public void setUserInterfaceUpdateListener(UserInterface userInterface) {
		this.userInterface = userInterface;
	}
	
	public static void updateInterface(Context context) {
		Intent intent = new Intent(UPDATE_ACTION);
		context.sendBroadcast(intent);
	}
	
	public static void updateInterfaceForceLoadFromInternet(Context context) {
		Intent intent = new Intent(UPDATE_ACTION);
		// This receiver never reads the internet flag itself; it reaches the listener only through
		// the extras bundle.
		intent.putExtra(UPDATE_EXTRA_LOAD_FROM_INTERNET, true);
		context.sendBroadcast(intent);
	}
	
	public static void updateInterfaceLite(Context context) {
		Intent intent = new Intent(UPDATE_ACTION);
		intent.putExtra(EXTRA_LITE, true);
		context.sendBroadcast(intent);
	}

}
