package com.pridefen.uem.encryption.navigationpannel.navigationview;

import android.support.v7.app.AppCompatDelegate;

/**
 * A navigation panel that is either a sliding pane or a drawer.
 */
public interface NavigationView {

    void init(boolean isTwoPane, AppCompatDelegate application);
    boolean isOpened();
    void lock();
    void unlock();
    void open();
    void close();
    void addGenericOpenCloseListener(Object activity);
}
