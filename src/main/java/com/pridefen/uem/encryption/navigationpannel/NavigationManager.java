/*
 * Lets activity code drive the navigation panel without holding the fragment. Each instance method
 * looks up the NavigationFragment in the R.id.navigation_pannel container at call time and
 * forwards the call. If no fragment is there, the method does nothing. The static
 * updateNavigationPanel instead sends ACTION_UPDATE_PANEL as a local broadcast with no extras,
 * which the fragment's receiver turns into a background rebuild.
 */
package com.pridefen.uem.encryption.navigationpannel;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.navigationpath.UISection;

public class NavigationManager {
    private FragmentManager fragmentManager;

    public NavigationManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void setCurrentItem(UISection uiSection, CloudStorages cloudType) {
        // The cast throws if another fragment type occupies that container.
        NavigationFragment navigationFragment = (NavigationFragment) fragmentManager
                .findFragmentById(R.id.navigation_pannel);
        if (navigationFragment != null) {
            navigationFragment.setCurrentItem(uiSection, cloudType);
        }
    }

    public void updateNavigationPanelUI() {
        NavigationFragment navigationFragment = (NavigationFragment) fragmentManager
                .findFragmentById(R.id.navigation_pannel);
        if (navigationFragment != null) {
            navigationFragment.updateNavigationPanelUI();
        }
    }

    public void updateNavigationPanelUIAndSelectItem(UISection uiSection, CloudStorages cloudType) {
        NavigationFragment navigationFragment = (NavigationFragment) fragmentManager
                .findFragmentById(R.id.navigation_pannel);
        if (navigationFragment != null) {
            navigationFragment.updateNavigationPanelUIAndSelectItem(uiSection, cloudType);
        }
    }

    public void setNavigationTitlesAlpha(float alpha) {
        NavigationFragment fragment = (NavigationFragment) fragmentManager
                .findFragmentById(R.id.navigation_pannel);
        if(fragment != null) {
            fragment.setNavigationTitlesAlpha(alpha);
        }
    }

    public static void updateNavigationPanel(Context context) {
        // No fragment instance is needed; if no receiver is registered, the broadcast goes
        // nowhere.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(NavigationFragment.ACTION_UPDATE_PANEL));
    }
}
