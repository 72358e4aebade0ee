/*
 * Gives the cloud UI updater access to a list fragment's activity, layout manager, current folder
 * and adapter. It also lets the updater request a reload, check whether the loader has finished
 * and switch loader-driven content updates.
 */
package com.pridefen.uem.encryption.fragments.updaters;

import android.support.v7.widget.LinearLayoutManager;

import com.pridefen.uem.encryption.MainEncryptionActivity;
import com.pridefen.uem.encryption.fragments.adapter.IconifiedTextRecyclerViewAdapter;

import java.io.File;

public interface FragmentListApiProvider{
    public MainEncryptionActivity getMainActivity();
    public LinearLayoutManager getLayoutManager();
    public File getCurrentFolder();
    public IconifiedTextRecyclerViewAdapter getAdapter();
    public void updateItems();
    public boolean isLoaderFinishedWork();
    public void setListUpdateContentFromLoader(boolean value);
}
