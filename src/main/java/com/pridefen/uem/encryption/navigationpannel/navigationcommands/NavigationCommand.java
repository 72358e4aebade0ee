/*
 * Contract for parcelable navigation commands that navigate, step up a level, undo and hold a
 * swappable receiver.
 */
package com.pridefen.uem.encryption.navigationpannel.navigationcommands;

import android.os.Parcelable;

public interface NavigationCommand extends Parcelable{

    void undo();
    void navigate();
    boolean navigateLevelUp();
    void setCommandReceiver(NavigationCommandReceiver commandReceiver);
    NavigationCommandReceiver getNavigationCommandReceiver();
}
