package com.pridefen.uem.encryption.fragments;

/**
 * Callback for back key events. The return value says whether the event was consumed.
 */
public interface OnBackKeyListener {
	/**
	 * Back key (hardware or software) event listener.
	 *
	 * @return true means event was handled somewhere inside implementing class
	 * false means it was not handled there
	 */
	boolean onBackPressed();
}
