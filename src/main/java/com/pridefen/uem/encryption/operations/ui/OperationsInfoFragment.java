/*
 * Hosts a two-page pager, with running operations at index 0 and FailureLogsFragment at index 1,
 * whose tabs live in the host activity's TabLayout. On restore it picks the page from saved state,
 * then arguments, then the navigation cache, which onDestroy fills. When the orientation is
 * unchanged or unknown, it can move to whichever page has content. Each page change rebuilds the
 * activity's multiselect menu for the current page through PagesChangeListener and the
 * MultiselectMenuClient methods. Between onStart and onStop it listens for local interface-action
 * broadcasts and for media mount broadcasts.
 */
package com.pridefen.uem.encryption.operations.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pridefen.uem.encryption.MainEncryptionActivity;
import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.SettingsActivity;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.dialog.ResetPasswordConfirmDialog;
import com.pridefen.uem.encryption.fragments.BaseListFragment;
import com.pridefen.uem.encryption.fragments.OnBackKeyListener;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.menu.ESMenuManager;
import com.pridefen.uem.encryption.menu.ESMenuManagerImpl;
import com.pridefen.uem.encryption.menu.MenuItemLatcher;
import com.pridefen.uem.encryption.multiselectmenu.AbstractMultiselectMenu;
import com.pridefen.uem.encryption.multiselectmenu.MultiSelectMenuActionHandler;
import com.pridefen.uem.encryption.multiselectmenu.MultiselectMenuClient;
import com.pridefen.uem.encryption.multiselectmenu.impl.FailureLogsActionsHandler;
import com.pridefen.uem.encryption.multiselectmenu.impl.FailureLogsMultiselectMenu;
import com.pridefen.uem.encryption.multiselectmenu.impl.RunningOpsMultiselectMenu;
import com.pridefen.uem.encryption.multiselectmenu.impl.RunningOpsMultiselectMenuHandler;
import com.pridefen.uem.encryption.navigationpannel.navigationcache.NavigationCacheKey;
import com.pridefen.uem.encryption.navigationpath.UISection;
import com.pridefen.uem.encryption.operations.progress.ui.RunningOperationsFragment;
import com.pridefen.uem.encryption.operations.result.report.persist.OperationResultSummary;
import com.pridefen.uem.encryption.operations.result.report.ui.FailureLogsFragment;
import com.pridefen.uem.encryption.storage.MediaManager;
import com.pridefen.uem.encryption.utils.TypeFaces;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

public class OperationsInfoFragment extends Fragment implements MultiselectMenuClient, OnBackKeyListener {
    public static final String KEY_PREVIOUS_ORIENTATION = "previous_orientation";
    public static final String KEY_PAGE_SELECTED = "page_selected";

    private TabLayout tabLayout;

    /**
     * The adapter reports this many pages, and every per-page switch below handles only indexes 0
     * and 1.
     */
    public static final int PAGES_NUM = 2;
    /**
     * Display rotation recorded when the view is created and written to saved state, so a later
     * restore can tell whether the screen turned.
     */
    private int previousOrientation = 0;
    private OperationsViewPager viewPager;
    private OperationsPagerAdapter pagerAdapter;
    private SdCardReceiver sdCardReceiver = new SdCardReceiver();
    private MainEncryptionActivity activity;
    private ESMenuManager menuManager;
    private MenuItemLatcher menuItemLatcher;
    /**
     * Handles local broadcasts sent to the fragment: it either hides the keyboard or refreshes the
     * menu items through menuManager.
     */
    private BroadcastReceiver interfaceActionsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("interface_action")) {
                int actionIndex = intent.getIntExtra("interface_action", 0);
                // The extra holds an enum ordinal, so it must be a valid index into
                // InterfaceAction values; for example, 0 selects the first constant.
                BaseListFragment.InterfaceAction action = BaseListFragment.InterfaceAction.values()[actionIndex];
                switch (action) {
                    case HideKeyboard:
                        hideKeyboard();
                        break;
                    case UpdateFragmentMenu:
                        menuManager.updateMenuItems();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        menuManager = new ESMenuManagerImpl();
        menuItemLatcher = new MenuItemLatcher();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a MainEncryptionActivity, and any other context fails this cast;
        // onDetach clears the reference again.
        this.activity = (MainEncryptionActivity) context;
        activity.setOnBackKeyListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menuManager.initMenuItems(menu, inflater);
        menuManager.initSearchView();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menuManager.updateMenuItems();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        hideKeyboard();
        int id = item.getItemId();
        switch (id) {
            case R.id.settings:
                Intent intent = new Intent(activity, SettingsActivity.class);
                startActivity(intent);
                break;
            case R.id.create_key:
                activity.showSetPasswordDialog();
                break;
            case R.id.delete_key:
                ResetPasswordConfirmDialog.showDialog(getActivity().getSupportFragmentManager());
                break;
            case R.id.about:
                activity.showAbout();
                break;
        }
        // Runs after every selection, including ids not matched above, passing the fragment view
        // and the overflow item to the latcher.
        menuItemLatcher.latchMenuItem(getView(), menuManager.getMenuItem(R.id.overflow));
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.operations_section, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter must be set on the pager before setupWithViewPager, because the tabs are
        // built from the adapter's pages and titles.
        pagerAdapter = new OperationsPagerAdapter(getChildFragmentManager(), getContext());
        viewPager = (OperationsViewPager) view.findViewById(R.id.operations_section_pager);
        tabLayout = activity.getTabLayout();
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new PagesChangeListener(this));
        tabLayout.setupWithViewPager(viewPager);
        // Tab taps jump straight to the matching page, with no scroll animation, through
        // ESOnTabSelectedListener.
        tabLayout.setOnTabSelectedListener(new ESOnTabSelectedListener(viewPager));
        // Must follow setupWithViewPager, because the tab views it walks are created there.
        setupTabsFont();
        setupMultiselectMenu();
        // Compared against the rotation in onViewStateRestored once this value has gone through
        // onSaveInstanceState.
        this.previousOrientation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are read back in onViewStateRestored; the page index takes priority there
        // over arguments and the navigation cache.
        outState.putInt(KEY_PAGE_SELECTED, viewPager.getCurrentItem());
        outState.putInt(KEY_PREVIOUS_ORIENTATION, this.previousOrientation);
    }

    public void setupTabsFont() {
        // Treats the TabLayout's first child as the group of tab views and gives every TextView
        // directly inside each tab the regular Roboto typeface.
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildsCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildsCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTypeface(
                            TypeFaces.get(getContext(), "fonts/Roboto-Regular.ttf"));
                }
            }
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // A value of -1 means no page was requested, and for the orientation it means unknown,
        // which allows the automatic page choice below.
        int targetTab = -1;
        int previousOrientation = -1;
        if (savedInstanceState != null) {
            targetTab = savedInstanceState.getInt(KEY_PAGE_SELECTED, -1);
            previousOrientation = savedInstanceState.getInt(KEY_PREVIOUS_ORIENTATION, -1);
        } else {
            // Arguments are only consulted on a fresh start, for example the bundle from
            // generateCompletedTabToShowArgs, which requests page 1.
            if (getArguments() != null && getArguments().containsKey(KEY_PAGE_SELECTED)) {
                targetTab = getArguments().getInt(KEY_PAGE_SELECTED);
            }
        }
        // When neither saved state nor arguments named a page, the page stored by onDestroy in the
        // navigation cache for the Operations section is used.
        if (targetTab < 0) {
            NavigationCacheKey key = NavigationCacheKey.getinstance(UISection.Operations, null);
            Bundle bundle = EncryptionApplication.getApplication().getNavigationCacheHolder().getStorageState(key);
            targetTab = bundle.getInt(KEY_PAGE_SELECTED, -1);
        }
        // The automatic choice is skipped only after a rotation change, so a turned screen keeps
        // the exact tab it had before.
        if (previousOrientation == getActivity().getWindowManager().getDefaultDisplay().getRotation()
                || previousOrientation == -1) {
            // Example: with no requested page, no running non-canceled operations and three stored
            // summaries, the pager moves to page 1 and stops here.
            if (targetTab == 0 || targetTab == -1) {
                if (EncryptionApplication.getApplication().
                        getOperationManager().getRunningNonCanceledOperations().size() == 0) {
                    List<OperationResultSummary> summaries = OperationResultSummary.getSummaries(getContext());
                    if (summaries.size() > 0) {
                        viewPager.setCurrentItem(1);
                        return;
                    }
                }
            }
            // Example: if page 1 was requested but there are no summaries and two operations are
            // running, the pager moves to page 0 instead.
            if (targetTab == 1 || targetTab == -1) {
                List<OperationResultSummary> summaries = OperationResultSummary.getSummaries(getContext());
                if (summaries.size() == 0 && EncryptionApplication.getApplication().
                        getOperationManager().getRunningNonCanceledOperations().size() > 0) {
                    viewPager.setCurrentItem(0);
                    return;
                }
            }
        }
        // Reached when no automatic rule fired. If the page is still -1, the pager stays on its
        // current item.
        if (targetTab >= 0) {
            viewPager.setCurrentItem(targetTab);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        menuManager.updateMenuItems();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each registration here is undone in onStop, so both receivers stay active only while the
        // fragment is started.
        LocalBroadcastManager.getInstance(activity).registerReceiver(interfaceActionsReceiver,
                new IntentFilter("com.pridefen.enryption.broadcast.ACTION_INTERFACE_ACTION"));
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_SHARED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        // Media broadcasts carry a file URI, so without this data scheme the filter would not
        // match them.
        filter.addDataScheme("file");
        activity.registerReceiver(sdCardReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(interfaceActionsReceiver);
        activity.unregisterReceiver(sdCardReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener is cleared only if it is still this fragment, so a listener set later by
        // another fragment is kept.
        if (this.equals(activity.getOnBackKeyListener())) {
            activity.setOnBackKeyListener(null);
        }
        // Stores the current page in the navigation cache so that the next instance's
        // onViewStateRestored can return to it.
        NavigationCacheKey key = NavigationCacheKey.getinstance(UISection.Operations, null);
        Bundle bundle = EncryptionApplication.getApplication().getNavigationCacheHolder().getStorageState(key);
        bundle.putInt(KEY_PAGE_SELECTED, viewPager.getCurrentItem());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    public int getMenuConfigArrayResId() {
        return 0;
    }

    /**
     * Only unmount and mount events are passed to MediaManager; eject, shared and removed events
     * are only logged.
     */
    private class SdCardReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            MediaManager mm = MediaManager.getInstance();
            if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                mm.handleStorageUnmounted(context, null);
            } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                mm.handleStorageMounted(context);
            } else {
                Log.i("pridefen.encryption", "media event intent: " + intent.toString());
            }
        }
    }

    @Override
    public MultiSelectMenuActionHandler getMenuActionsHandler() {
        // A new handler is created on each call, matching the current page: running operations for
        // 0 and failure logs for 1.
        int currentTab = viewPager.getCurrentItem();
        switch (currentTab) {
            case 0:
                return new RunningOpsMultiselectMenuHandler();
            case 1:
                return new FailureLogsActionsHandler(getContext());
        }
        return null;
    }

    @Override
    public AbstractMultiselectMenu buildMultiselectMenu() {
        AbstractMultiselectMenu menu = null;
        int currentTab = viewPager.getCurrentItem();
        switch (currentTab) {
            case 0:
                menu = new RunningOpsMultiselectMenu(getContext(), getMenuActionsHandler());
                break;
            case 1:
                menu = new FailureLogsMultiselectMenu(getContext(), getMenuActionsHandler());
                break;
        }
        // The menu is given the single-action name and icon for the same page, for example
        // cancel-all with the clear icon on page 0.
        menu.init(getMenuSingleActionNameResId(), getMenuSingleActionIconResId());
        return menu;
    }

    @Override
    public int getMenuSingleActionNameResId() {
        int currentTab = viewPager.getCurrentItem();
        switch (currentTab) {
            case 0:
                return R.string.action_cancel_all;
            case 1:
                return R.string.action_clear_all;
        }
        return 0;
    }

    @Override
    public int getMenuSingleActionIconResId() {
        int currentTab = viewPager.getCurrentItem();
        switch (currentTab) {
            case 0:
            case 1:
                return R.drawable.action_clear;
        }
        return 0;
    }

    @Override
    public void setupMultiselectMenu() {
        // Also called from onViewCreated and from page changes; when the fragment is not attached,
        // nothing is done, since activity may be null.
        if (!isAdded()) return;
        activity.setupMultiselectMenu(buildMultiselectMenu());
        Log.i("pridefen.encryption", getClass().getSimpleName() + " setup multiselectmenu finished");
    }

    @Override
    public void initMultiselectMenuActionStates() {
        if (!isAdded()) return;
        if (pagerAdapter == null) return;
        // The current page fragment must implement MultiselectMenuClient for this cast to hold. It
        // can be null if the adapter has not yet instantiated that page.
        MultiselectMenuClient fragment = (MultiselectMenuClient) pagerAdapter.
                getFragmentByIndex(viewPager.getCurrentItem());
        if (fragment != null) {
            fragment.initMultiselectMenuActionStates();
        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    public void hideKeyboard() {
        if (activity == null) return;
        activity.hideKeyboard(getView());
    }

    /**
     * Builds arguments that make onViewStateRestored ask for the failure logs page at index 1,
     * though the automatic rule can still move to page 0.
     */
    public static Bundle generateCompletedTabToShowArgs() {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_PAGE_SELECTED, 1);
        return bundle;
    }


    /**
     * Holds the client only weakly, so the pager's listener does not keep the fragment reachable
     * after it is gone.
     */
    private static class PagesChangeListener implements ViewPager.OnPageChangeListener {
        private WeakReference<MultiselectMenuClient> multiselectMenuClientWeakReference;

        public PagesChangeListener(MultiselectMenuClient client) {
            this.multiselectMenuClientWeakReference = new WeakReference<>(client);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // On each page change, the menu is rebuilt first and its action states are initialised
            // after, on the newly current page.
            if (multiselectMenuClientWeakReference.get() == null) return;
            multiselectMenuClientWeakReference.get().setupMultiselectMenu();
            multiselectMenuClientWeakReference.get().initMultiselectMenuActionStates();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    private static class ESOnTabSelectedListener implements TabLayout.OnTabSelectedListener {
        private ViewPager viewPager;

        public ESOnTabSelectedListener(ViewPager viewPager) {
            this.viewPager = viewPager;
        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            viewPager.setCurrentItem(tab.getPosition(), false);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    }

    /**
     * Keeps referenceMap in step with the fragments that are currently live, so getFragmentByIndex
     * can return the page fragment at a given position.
     */
    public static class OperationsPagerAdapter extends FragmentPagerAdapter {
        private Context context;
        private HashMap<Integer, Fragment> referenceMap;

        public OperationsPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            this.context = context;
            referenceMap = new HashMap<>();
        }

        @Override
        public int getCount() {
            return PAGES_NUM;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new RunningOperationsFragment();
                    break;
                case 1:
                    fragment = new FailureLogsFragment();
                    break;
            }
            referenceMap.put(position, fragment);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return context.getString(R.string.left_panel_title_running_operations);
                case 1:
                    return context.getString(R.string.left_panel_title_operation_failures);
            }
            return super.getPageTitle(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            referenceMap.remove(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Also records fragments the FragmentManager reattaches after recreation, for which
            // getItem is not called, so the map stays complete.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            referenceMap.put(position, fragment);
            return fragment;
        }

        public Fragment getFragmentByIndex(int position) {
            return referenceMap.get(position);
        }

        public void clearCache() {
            referenceMap.clear();
            referenceMap = null;
        }
    }
}
