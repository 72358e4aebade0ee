/*
 * Handles events only for the single action button. While the menu is enabled, a click calls
 * performActionSingleAction and a long click shows the clear-all hint. Every other view id is
 * ignored, and the null guards drop events when the view, the menu or the handler is missing.
 */
package com.pridefen.uem.encryption.multiselectmenu.impl;

import android.view.View;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.fragments.BaseListFragment;
import com.pridefen.uem.encryption.multiselectmenu.MultiSelectMenuActionHandler;
import com.pridefen.uem.encryption.multiselectmenu.MultiselectMenu;
import com.pridefen.uem.encryption.multiselectmenu.MultiselectMenuClickListener;

/**
 * implementation of {@link MultiselectMenuClickListener} for {@link FailureLogsMultiselectMenu}
 */
public class FailureLogsMultiselectMenuClickListener implements MultiselectMenuClickListener {

    /**
     * When this is null, both methods return before looking at the view id.
     */
    private MultiSelectMenuActionHandler actionsHandler;

    public FailureLogsMultiselectMenuClickListener(MultiSelectMenuActionHandler actionsHandler) {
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
                // A disabled menu ignores the tap entirely, so the handler's clear task is not
                // started.
                if (!multiselectMenu.isEnabled()) {
                    return;
                }
                // The return value is discarded, so the menu neither opens nor closes whatever the
                // handler reports.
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
                // Unlike BaseMultiselectMenuClickListener, the hint toast also requires the menu
                // to be enabled, so a long press on a disabled button shows nothing.
                if (!multiselectMenu.isEnabled()) {
                    return;
                }
                BaseListFragment.showToast(v.getContext(), R.string.action_clear_all);
                break;
            default:
                break;
        }
    }
}
