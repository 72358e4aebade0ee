/*
 * Inflates the action bar menu and keeps references to its search, key creation, key deletion and
 * overflow items. initMenuItems must run before the other methods, because they use these fields.
 * updateMenuItems enables key creation only while no key is being generated and no encryption
 * operation is running. Key deletion additionally needs an active key.
 */
package com.pridefen.uem.encryption.menu;

import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.crypto.cmkey.KeyManager;

public class ESMenuManagerImpl implements ESMenuManager {

    private SearchView searchView;
    private MenuItem search;
    private Menu menu;
    private MenuItem createKey;
    private MenuItem deleteKey;
    private MenuItem overFlow;

    @Override
    public void initMenuItems(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.actionbar, menu);
        this.menu = menu;

        search = menu.findItem(R.id.cpm_device_search);
        createKey = menu.findItem(R.id.create_key);
        deleteKey = menu.findItem(R.id.delete_key);
        overFlow = menu.findItem(R.id.overflow);
    }

    @Override
    public void initSearchView() {
        search.setVisible(false);
    }

    @Override
    public void updateMenuItems() {
        EncryptionApplication instance = EncryptionApplication.getApplication();
        // True only when neither key generation nor an encryption operation is in progress.
        boolean isOperationsPaused = !(KeyManager.getInstance().isGenerating()
                || instance.getOperationManager().isCrypting());
        // Nothing is updated until initMenuItems has found both items.
        if (createKey != null && deleteKey != null) {
            createKey.setEnabled(isOperationsPaused);
            // The icon is set only when the item is enabled; a disabled item keeps whatever icon
            // it already had.
            if (createKey.isEnabled()) {
                createKey.setIcon(R.drawable.create_password);
            }
            if (KeyManager.getInstance().hasActiveKey()) {
                // The title switches between change and create depending on whether a key is
                // already active.
                createKey.setTitle(instance.getString(R.string.change_key));
            } else {
                createKey.setTitle(instance.getString(R.string.create_key));
            }
            // For example, with an active key and key generation running, deletion stays disabled.
            final boolean isKeyDeletionAvailable = KeyManager.getInstance().hasActiveKey() && isOperationsPaused;
            deleteKey.setEnabled(isKeyDeletionAvailable);
            if (deleteKey.isEnabled()) {
                deleteKey.setIcon(R.drawable.delete_key);
            }
        }
    }

    @Override
    public MenuItem getMenuItem(int resId) {
        // Only the overflow id resolves to an item; any other id returns null.
        switch (resId) {
            case R.id.overflow:
                return overFlow;
            default:
                return null;
        }
    }
}
