/*
 * Handles events only for the single action button of the running-operations menu. While the menu
 * is enabled, a click calls performActionSingleAction and a long click shows the cancel-all hint.
 * Every other id is ignored, and null arguments or a null handler make both methods return at
 * once.
 */
package com.pridefen.uem.encryption.multiselectmenu.impl;

import android.view.View;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.fragments.BaseListFragment;
import com.pridefen.uem.encryption.multiselectmenu.MultiSelectMenuActionHandler;
import com.pridefen.uem.encryption.multiselectmenu.MultiselectMenu;
import com.pridefen.uem.encryption.multiselectmenu.MultiselectMenuClickListener;

public class RunningOpsMuliselectMenuClickListener implements MultiselectMenuClickListener {

    /**
     * When this is null, every event is dropped before the view id is read.
     */
    private MultiSelectMenuActionHandler actionsHandler;

    public RunningOpsMuliselectMenuClickListener(MultiSelectMenuActionHandler actionsHandler) {
        this.actionsHandler = actionsHandler;
    }

    @Override
    public void handleClick(View v, MultiselectMenu multiselectMenu) {
        if (v == null) {
            return;
        }
        if (multiselectMenu == null) {
            return;
        }
        if (actionsHandler == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.multiselect_menu_single_action:
                // A disabled menu ignores the tap, so no cancel intents are sent.
                if (!multiselectMenu.isEnabled()) {
                    return;
                }
                // The result is discarded, which fits RunningOpsMultiselectMenuHandler returning
                // false in every case.
                this.actionsHandler.performActionSingleAction();
                break;
            default:
                break;
        }
    }

    @Override
    public void handleLongClick(View v, MultiselectMenu multiselectMenu) {
        if (v == null) {
            return;
        }
        if (multiselectMenu == null) {
            return;
        }
        if (actionsHandler == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.multiselect_menu_single_action:
                // The long-press hint also needs an enabled menu, so a disabled button gives no
                // toast.
                if (!multiselectMenu.isEnabled()) {
                    return;
                }
                BaseListFragment.showToast(v.getContext(), R.string.action_cancel_all);
                break;
            default:
                break;
        }
    }
}
