/*
 * Wraps the navigation panel as either a sliding pane for two-pane layouts or a start-side drawer
 * otherwise, chosen once in init. Only the matching layout field is filled, so init must run
 * before any other call, and each method branches on isTwoPane to reach that layout.
 * addGenericOpenCloseListener wires the panel's motion to the activity. It hides item options and
 * the keyboard while the panel moves, fades the content in two-pane mode, and broadcasts
 * ACTION_UPDATE_PANEL once the panel opens.
 */
package com.pridefen.uem.encryption.navigationpannel.navigationview;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SlidingPaneLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatDelegate;
import android.view.Gravity;
import android.view.View;

import com.pridefen.uem.encryption.MainEncryptionActivity;
import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.customview.ESSlidingPaneLayout;
import com.pridefen.uem.encryption.fragments.BaseCPMListFragment;
import com.pridefen.uem.encryption.fragments.BaseListFragment;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.navigationpannel.NavigationManager;

public class NavigationViewImpl implements NavigationView {

    private DrawerLayout drawerLayout;
    private ESSlidingPaneLayout slidingPaneLayout;
    /**
     * Written only by init, it decides which of the two layout fields is in use.
     */
    private boolean isTwoPane;

    @Override
    public void init(boolean isTwoPane, AppCompatDelegate activity) {
        this.isTwoPane = isTwoPane;
        if (isTwoPane) {
            slidingPaneLayout = (ESSlidingPaneLayout) activity.findViewById(R.id.pane_layout);
        } else {
            drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        }
    }

    @Override
    public boolean isOpened() {
        if (isTwoPane) {
            return slidingPaneLayout.isOpen();
        } else {
            return drawerLayout.isDrawerOpen(Gravity.START);
        }
    }

    @Override
    public void lock() {
        // Locking applies only to the drawer; in two-pane mode lock and unlock leave the pane
        // untouched.
        if (!isTwoPane) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    @Override
    public void unlock() {
        if (!isTwoPane) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    @Override
    public void open() {
        if (isTwoPane) {
            slidingPaneLayout.openPane();
        } else {
            drawerLayout.openDrawer(Gravity.START);
        }
    }

    @Override
    public void close() {
        if (isTwoPane) {
            slidingPaneLayout.closePane();
        } else {
            drawerLayout.closeDrawer(Gravity.START);
        }
    }

    @Override
    public void addGenericOpenCloseListener(Object host) {
        // host must be a MainEncryptionActivity, or the cast throws ClassCastException.
        final MainEncryptionActivity activity = (MainEncryptionActivity) host;
        // The fader and the navigation manager are created on each call and captured by the
        // listeners below.
        final ContentFaider contentFaider = new MainContentFaider(activity.getContentFaiderView());
        final NavigationManager navigationManager = new NavigationManager(activity.getSupportFragmentManager());

        if (isTwoPane) {
            SlidingPaneLayout.SimplePanelSlideListener listener = new SlidingPaneLayout.SimplePanelSlideListener() {
                @Override
                public void onPanelSlide(View panel, float slideOffset) {
                    super.onPanelSlide(panel, slideOffset);
                    // Only a pane in motion, strictly between 0 and 1, hides item options and the
                    // keyboard and shows the fader. The alpha calls below still run for every
                    // offset, including 0 and 1.
                    if (slideOffset < 1 && slideOffset > 0) {
                        BaseCPMListFragment.requestInterfaceAction(activity, BaseListFragment.InterfaceAction.HideItemOptions, null);
                        BaseCPMListFragment.requestInterfaceAction(activity, BaseListFragment.InterfaceAction.HideKeyboard, null);
                        if (!contentFaider.isVisible()) {
                            contentFaider.showContentFaider();
                        }
                    }
                    contentFaider.setContentFadeAlpha(slideOffset);
                    navigationManager.setNavigationTitlesAlpha(slideOffset);
                    Log.i("pridefen.encryption", this.getClass().getSimpleName() + ": is sliding, offset is " + slideOffset);
                }

                @Override
                public void onPanelOpened(View panel) {
                    super.onPanelOpened(panel);
                    // Sends the local ACTION_UPDATE_PANEL broadcast each time the pane finishes
                    // opening; the drawer branch sends the same one.
                    LocalBroadcastManager.getInstance(panel.getContext()).sendBroadcast(new Intent("com.pridefen.uem.encryption.broadcast.ACTION_UPDATE_PANEL"));
                }

                @Override
                public void onPanelClosed(View panel) {
                    super.onPanelClosed(panel);
                    // The fader is shown only while the pane slides, so it is hidden again once
                    // the pane closes fully.
                    contentFaider.hideContentFaider();
                }
            };
            slidingPaneLayout.setPanelSlideListener(listener);
            // In two-pane mode the toolbar navigation button toggles the pane directly instead of
            // using a drawer toggle.
            activity.getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (slidingPaneLayout.isOpen()) {
                        close();
                    } else {
                        open();
                    }
                }
            });
        } else {
            // The drawer toggle binds the toolbar button to the drawer with the open and close
            // content-description strings; this branch uses no content fader.
            ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, activity.getToolbar(),
                    R.string.left_panel_open_comment, R.string.left_panel_close_comment) {
                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    LocalBroadcastManager.getInstance(drawerView.getContext()).sendBroadcast(new Intent("com.pridefen.uem.encryption.broadcast.ACTION_UPDATE_PANEL"));
                }

                @Override
                public void onDrawerStateChanged(int newState) {
                    // Dragging or settling hides item options and the keyboard before the toggle
                    // updates its own state.
                    if (newState == DrawerLayout.STATE_DRAGGING || newState == DrawerLayout.STATE_SETTLING) {
                        BaseCPMListFragment.requestInterfaceAction(activity, BaseListFragment.InterfaceAction.HideItemOptions, null);
                        BaseCPMListFragment.requestInterfaceAction(activity, BaseListFragment.InterfaceAction.HideKeyboard, null);
                    }
                    super.onDrawerStateChanged(newState);
                }
            };
            // addDrawerListener adds the toggle without replacing other drawer listeners, unlike
            // setPanelSlideListener in the pane branch.
            drawerLayout.addDrawerListener(actionBarDrawerToggle);
        }
    }
}
