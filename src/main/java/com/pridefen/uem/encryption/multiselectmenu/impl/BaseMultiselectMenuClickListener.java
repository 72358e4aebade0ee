/*
 * Turns clicks and long clicks on menu views into handler calls, choosing the call by view id. A
 * click on the single action button calls the handler only while the menu is enabled, and opens
 * the menu when the handler returns true. A click on any other listed action closes the menu when
 * its handler returns true, and a false return leaves the menu as it is. A long click shows a
 * toast naming the action. If the view, the menu or the handler is null, both methods return
 * without doing anything.
 */
package com.pridefen.uem.encryption.multiselectmenu.impl;

import android.view.View;
import android.widget.TextView;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.fragments.BaseListFragment;
import com.pridefen.uem.encryption.multiselectmenu.MultiSelectMenuActionHandler;
import com.pridefen.uem.encryption.multiselectmenu.MultiselectMenu;
import com.pridefen.uem.encryption.multiselectmenu.MultiselectMenuClickListener;

public class BaseMultiselectMenuClickListener implements MultiselectMenuClickListener {

    /**
     * Set once in the constructor. When it is null, every event is dropped by the guards in both
     * methods.
     */
    private MultiSelectMenuActionHandler actionsHandler;

    public BaseMultiselectMenuClickListener(MultiSelectMenuActionHandler actionsHandler) {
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

        // Ids with no case reach default and are ignored.
        switch (v.getId()) {
            case R.id.multiselect_menu_single_action:
                // Only the single action button checks the enabled state. Every other action runs
                // its handler even when the menu is disabled.
                if (!multiselectMenu.isEnabled()) {
                    return;
                }
                // The single action is the only case that opens the menu on a true result. Every
                // other case closes it.
                if (this.actionsHandler.performActionSingleAction()) {
                    multiselectMenu.openMenu();
                }
                break;
            case R.id.action_send:
                // Each of the following cases follows the same rule: a true result means the
                // action was handled and the menu closes, while false leaves it open.
                if (this.actionsHandler.performActionSend()) {
                    multiselectMenu.closeMenu();
                }
                break;
            case R.id.action_selectall:
                if (this.actionsHandler.performActionSelectAll()) {
                    multiselectMenu.closeMenu();
                }
                break;
            case R.id.action_encrypt:
                if (this.actionsHandler.performActionEncrypt()) {
                    multiselectMenu.closeMenu();
                }
                break;
            case R.id.action_download:
                if (this.actionsHandler.performActionDownload()) {
                    multiselectMenu.closeMenu();
                }
                break;
            case R.id.action_deselectall:
                if (this.actionsHandler.performActionDeselectAll()) {
                    multiselectMenu.closeMenu();
                }
                break;
            case R.id.action_decrypt:
                if (this.actionsHandler.performActionDecrypt()) {
                    multiselectMenu.closeMenu();
                }
                break;
            case R.id.action_copy:
                if (this.actionsHandler.performActionCopy()) {
                    multiselectMenu.closeMenu();
                }
                break;
            // The overflow action also goes through the handler and closes the menu on true, like
            // any other action.
            case R.id.action_overflow:
                if (this.actionsHandler.performActionOverFlow()) {
                    multiselectMenu.closeMenu();
                }
                break;
            case R.id.action_delete:
                if (this.actionsHandler.performActionDelete()) {
                    multiselectMenu.closeMenu();
                }
                break;
            case R.id.action_move:
                if (this.actionsHandler.performActionMove()) {
                    multiselectMenu.closeMenu();
                }
                break;
            // The cloud actions call separate handler methods from their local counterparts, so a
            // handler can treat cloud and local items differently.
            case R.id.action_cloud_encrypt:
                if (this.actionsHandler.performCloudActionEncrypt()) {
                    multiselectMenu.closeMenu();
                }
                break;
            case R.id.action_cloud_decrypt:
                if (this.actionsHandler.performCloudActionDecrypt()) {
                    multiselectMenu.closeMenu();
                }
                break;
            case R.id.action_cloud_send:
                if (this.actionsHandler.performCloudActionSend()) {
                    multiselectMenu.closeMenu();
                }
                break;
            case R.id.action_unbookmark:
                if (this.actionsHandler.performActionUnbookmark()) {
                    multiselectMenu.closeMenu();
                }
                break;
            case R.id.action_bookmark:
                if (this.actionsHandler.performActionBookmark()) {
                    multiselectMenu.closeMenu();
                }
                break;
            case R.id.action_cloud_delete:
                if (this.actionsHandler.performCloudActionDelete()) {
                    multiselectMenu.closeMenu();
                }
                break;
            case R.id.action_upload:
                if (this.actionsHandler.performActionUpload()) {
                    multiselectMenu.closeMenu();
                }
                break;
            case R.id.action_clear:
                if (this.actionsHandler.performActionClear()) {
                    multiselectMenu.closeMenu();
                }
                break;
            // This case has no break, but the default it falls into only breaks, so the result is
            // the same as for the other cases.
            case R.id.action_encrypt_with:
                if (this.actionsHandler.performActionEncryptWith()) {
                    multiselectMenu.closeMenu();
                }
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

        // Unlike the click path, this switch does not check whether the menu is enabled, so the
        // hint toast also appears for a disabled single action button.
        switch (v.getId()) {
            case R.id.multiselect_menu_single_action:
                BaseListFragment.showToast(v.getContext(), R.string.action_show_group_menu);
                break;
            case R.id.action_send:
                BaseListFragment.showToast(v.getContext(), R.string.action_send);
                break;
            case R.id.action_selectall:
                BaseListFragment.showToast(v.getContext(), R.string.action_selectall);
                break;
            case R.id.action_encrypt:
                BaseListFragment.showToast(v.getContext(), R.string.action_encrypt);
                break;
            case R.id.action_download:
                BaseListFragment.showToast(v.getContext(), R.string.action_download);
                break;
            case R.id.action_deselectall:
                BaseListFragment.showToast(v.getContext(), R.string.action_deselectall);
                break;
            case R.id.action_decrypt:
                BaseListFragment.showToast(v.getContext(), R.string.action_decrypt);
                break;
            case R.id.action_copy:
                BaseListFragment.showToast(v.getContext(), R.string.action_copy);
                break;
            case R.id.action_overflow:
                // The overflow hint is read from the view's own child label, so the toast shows
                // whatever text that label currently displays. If the child with this id is
                // absent, findViewById returns null and getText throws NullPointerException.
                TextView overflowDescription = (TextView) v.findViewById(R.id.multiselect_action_name);
                BaseListFragment.showToast(v.getContext(), overflowDescription.getText().toString());
                break;
            case R.id.action_delete:
                BaseListFragment.showToast(v.getContext(), R.string.action_delete);
                break;
            case R.id.action_move:
                BaseListFragment.showToast(v.getContext(), R.string.action_move);
                break;
            case R.id.action_cloud_encrypt:
                // The cloud ids reuse the local action strings, so a cloud action's toast looks
                // the same as its local counterpart's.
                BaseListFragment.showToast(v.getContext(), R.string.action_encrypt);
                break;
            case R.id.action_cloud_decrypt:
                BaseListFragment.showToast(v.getContext(), R.string.action_decrypt);
                break;
            case R.id.action_cloud_send:
                BaseListFragment.showToast(v.getContext(), R.string.action_send);
                break;
            case R.id.action_unbookmark:
                BaseListFragment.showToast(v.getContext(), R.string.action_unbookmark);
                break;
            case R.id.action_bookmark:
                BaseListFragment.showToast(v.getContext(), R.string.action_bookmark);
                break;
            case R.id.action_cloud_delete:
                BaseListFragment.showToast(v.getContext(), R.string.action_delete);
                break;
            case R.id.action_upload:
                BaseListFragment.showToast(v.getContext(), R.string.action_upload);
                break;
            case R.id.action_clear:
                BaseListFragment.showToast(v.getContext(), R.string.action_clear);
                break;
            case R.id.action_encrypt_with:
                BaseListFragment.showToast(v.getContext(), R.string.action_encrypt_with);
                break;
            default:
                break;
        }
    }
}
