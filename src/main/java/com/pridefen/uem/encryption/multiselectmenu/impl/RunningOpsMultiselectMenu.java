/*
 * A running-operations menu that uses RunningOpsMuliselectMenuClickListener and builds no action
 * views from a resource.
 */
package com.pridefen.uem.encryption.multiselectmenu.impl;

import android.content.Context;

import com.pridefen.uem.encryption.multiselectmenu.AbstractMultiselectMenu;
import com.pridefen.uem.encryption.multiselectmenu.MultiSelectMenuActionHandler;

/***
 * {@link MultiselectMenu} implementaion for running operations state
 */
public class RunningOpsMultiselectMenu extends AbstractMultiselectMenu {

    public RunningOpsMultiselectMenu(Context context, MultiSelectMenuActionHandler actionHandler) {
        super(context, actionHandler);
        this.clickListener = new RunningOpsMuliselectMenuClickListener(actionHandler);
    }

    /**
     * The resource id is ignored and nothing is set up. Unlike BaseMultiselectMenu.init, this
     * leaves the enabled state untouched.
     */
    @Override
    public void init(int arrayResourceId) {

    }
}
