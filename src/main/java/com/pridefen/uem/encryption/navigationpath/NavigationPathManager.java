/*
 * Keeps a NavigationPathFragment in one container view and finds it again by a fixed tag.
 * displayPath swaps in a fresh fragment for every path, while clearPath only blanks the current
 * fragment's views.
 */
package com.pridefen.uem.encryption.navigationpath;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class NavigationPathManager {

    private final String TAG_NAVIGATION_PATH = "navigation_path";

    private FragmentManager fragmentManager;
    private int pathContainerId;

    public NavigationPathManager(FragmentManager fragmentManager, int pathContainerId) {
        this.fragmentManager = fragmentManager;
        this.pathContainerId = pathContainerId;
    }

    public void displayPath(Bundle args) {
        NavigationPathFragment fragment = new NavigationPathFragment();
        fragment.setArguments(args);
        // replace drops whichever fragment holds the container; commitAllowingStateLoss lets this
        // run after state is saved, though the change can then be lost on restore.
        fragmentManager.beginTransaction().replace(pathContainerId, fragment, TAG_NAVIGATION_PATH).commitAllowingStateLoss();
    }

    public void clearPath() {
        // When no path fragment has been added yet, nothing happens.
        Fragment pathFragment = fragmentManager.findFragmentByTag(TAG_NAVIGATION_PATH);
        if (pathFragment != null) {
            ((NavigationPathFragment) pathFragment).clearPath();
        }
    }
}
