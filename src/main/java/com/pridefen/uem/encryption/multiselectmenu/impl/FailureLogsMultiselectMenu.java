/*
 * A failure-logs menu that sends its events to FailureLogsMultiselectMenuClickListener and builds
 * no action views in init.
 */
package com.pridefen.uem.encryption.multiselectmenu.impl;

import android.content.Context;

import com.pridefen.uem.encryption.multiselectmenu.AbstractMultiselectMenu;
import com.pridefen.uem.encryption.multiselectmenu.MultiSelectMenuActionHandler;

/**
 * realization of {@link MultiselectMenu} for failure logs fragment
 */
public class FailureLogsMultiselectMenu extends AbstractMultiselectMenu {

    public FailureLogsMultiselectMenu(Context context, MultiSelectMenuActionHandler actionHandler) {
        super(context, actionHandler);
        this.clickListener = new FailureLogsMultiselectMenuClickListener(actionHandler);
    }

    /**
     * Ignores the resource id. Unlike BaseMultiselectMenu.init, it creates no grid content and
     * does not call setEnabled(false).
     */
    @Override
    public void init(int arrayResourceId) {
        //do nothing
    }
}
