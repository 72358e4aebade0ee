/*
 * Contract for inflating the action bar menu, setting up search, refreshing item state, and
 * finding items by id.
 */
package com.pridefen.uem.encryption.menu;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public interface ESMenuManager {

    void initMenuItems(Menu menu, MenuInflater inflater);

    void initSearchView();

    void updateMenuItems();

    MenuItem getMenuItem(int id);
}
