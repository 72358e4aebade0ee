package com.pridefen.uem.encryption.multiselectmenu;

import android.view.View;

/**
 * Interface for handling Multiselect menu actions. Client must use this
 * interface to receive events from menu
 */
public interface MultiselectMenuClickListener {

    /**
     * 
     * @param v
     *            view click occurred
     * @param theMultiselectMenu
     *            to add actions and change states if needed
     */
	void handleClick(View v, MultiselectMenu theMultiselectMenu);

    /**
     *
     * @param v
     *            view click occurred
     * @param theMultiselectMenu
     *            to add actions and change states if needed
     */
    void handleLongClick(View v, MultiselectMenu theMultiselectMenu);
}
