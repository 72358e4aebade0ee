/*
 * Shows the navigation drawer: a RecyclerView of items built by NavigationData.init, plus a fixed
 * exit row outside the list. A click on a row marks it selected in NavigationAdapter and runs the
 * row's command. That command reaches the host activity through the NavigationCommandReceiver
 * taken in onAttach; before attach and after detach a no-op stub stands in. The list is rebuilt
 * three ways: local broadcasts handled by panelUpdateReceiver (registered in onViewCreated,
 * unregistered in onDestroy), an AsyncTask that builds off the main thread, and main-looper
 * messages handled in handleMessage, which rebuild synchronously and may select an item. The
 * selected position survives recreation through KEY_ITEM_SELECTED, and deinitialize nulls the
 * adapter, which the update paths check before use.
 */
package com.pridefen.uem.encryption.navigationpannel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pridefen.uem.encryption.MainEncryptionActivity;
import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.cloud.CloudInfo;
import com.pridefen.uem.encryption.cloud.CloudUtils;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.navigationpannel.navigationcommands.NavigationCommandReceiver;
import com.pridefen.uem.encryption.navigationpath.UISection;
import com.pridefen.uem.encryption.utils.RecyclerViewUtils;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;

public class NavigationFragment extends Fragment implements View.OnClickListener, Handler.Callback {
    /**
     * Bundle key for the selected adapter position; it is written in onSaveInstanceState and read
     * back in onCreateView.
     */
    public static final String KEY_ITEM_SELECTED = "item_selected";
    public static final String KEY_TITLES_ALPHA = "titles_alpha";

    /**
     * The receiver checks only whether each extra is present, never its value:
     * EXTRA_UPDATE_UI_OPERATIONS_SECTION refreshes just the operations section, EXTRA_UPDATE_UI
     * rebuilds through the main-looper handler, and a broadcast with neither starts the background
     * rebuild.
     */
    public static final String ACTION_UPDATE_PANEL = "com.pridefen.uem.encryption.broadcast.ACTION_UPDATE_PANEL",
                               EXTRA_UPDATE_UI = "extra_update_ui",
                               EXTRA_UPDATE_UI_OPERATIONS_SECTION = "extra_update_ui_operations_section";

    /**
     * Message what-codes for uiHandler; handleMessage acts on MSG_UPDATE_PANEL_UI.
     */
    private final int MSG_UPDATE_PANEL = 0x2A80,
                      MSG_UPDATE_PANEL_UI = 0x5500;

    /**
     * Key under which updateNavigationPanelUIAndSelectItem stores its one-entry section-to-cloud
     * map in the message bundle.
     */
    private final String MSG_UPDATE_PANEL_DATA_SELECT_ITEM = "msg_update_panel_select_item";
    private ImageView logoImage, headImage;
    private ConstraintLayout rootLayout;
    private DrawerItem exitItem;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private BroadcastReceiver panelUpdateReceiver;
    private boolean isTwoPane;
    private NavigationAdapter adapter;
    /**
     * Starts as the stub, so a rebuild before onAttach passes a no-op receiver to
     * NavigationData.init rather than null.
     */
    private NavigationCommandReceiver commandReceiver = stubCommandReceiver;
    /**
     * Every navigate method does nothing, and navigateLevelUp and navigatePrevious return false.
     */
    private static NavigationCommandReceiver stubCommandReceiver = new NavigationCommandReceiver() {
        @Override
        public void navigateInternalStorage(Bundle arguments, boolean replace) {

        }

        @Override
        public void navigateGenericCloud(Bundle arguments, boolean replace) {

        }

        @Override
        public void navigateExternalStorage(Bundle arguments, boolean replace) {

        }

        @Override
        public void navigateOperations(Bundle arguments, boolean replace) {

        }

        @Override
        public void navigateRunningOperations(Bundle arguments, boolean replace) {

        }

        @Override
        public void navigateDecrypted(Bundle arguments, boolean replace) {

        }

        @Override
        public void navigateBookmarks(Bundle arguments, boolean replace) {

        }

        @Override
        public void navigateFailurelogs(Bundle arguments, boolean replace) {

        }

        @Override
        public void navigateAddCloud(Bundle arguments, boolean replace) {

        }

        @Override
        public boolean navigateLevelUp() {
            return false;
        }

        @Override
        public boolean navigatePrevious() {
            return false;
        }
    };

    /**
     * Bound to the main looper, so handleMessage runs on the UI thread whichever thread posts;
     * this fragment is the callback.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper(), this);

    public NavigationFragment() {
        // Required empty public constructor
        panelUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // A cloud update needs the extra_cloud_info extra; the storage type comes from
                // extra_cloud_storage.
                if (action.equals("action_cloud_info_update") &&
                        intent.hasExtra("extra_cloud_info")) {

                    if (adapter != null) {
                        adapter.updateCloudInfo((CloudStorages) intent.getSerializableExtra("extra_cloud_storage"),
                                (CloudInfo) intent.getSerializableExtra("extra_cloud_info")
                        );
                    }
                    return;

                } else if (action.equals(ACTION_UPDATE_PANEL)) {

                    // The operations extra is tested first, so an intent carrying both extras only
                    // refreshes the operations section.
                    if (intent.hasExtra(EXTRA_UPDATE_UI_OPERATIONS_SECTION)) {
                        if (adapter != null) {
                            adapter.updateOperationsSection();
                        }
                    } else if (intent.hasExtra(EXTRA_UPDATE_UI)) {
                        updateNavigationPanelUI();
                    } else {
                        updateNavigationPanel();
                    }
                    return;

                }
                // Reached only for a cloud-info broadcast lacking extra_cloud_info, because every
                // other matched case returns earlier.
                Log.d("encryption.UI", getClass().getSimpleName() + " panelUpdateReceiver onReceive()");
            }
        };
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host context does not implement
        // NavigationCommandReceiver.
        commandReceiver = (NavigationCommandReceiver) context;
    }


    @Override public void onResume() {
        super.onResume();
    }


    @Override public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onViewCreated.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(panelUpdateReceiver);
        deinitialize();
    }

    @Override public void onDetach() {
        // Later rebuilds then pass the no-op receiver to NavigationData.init instead of the
        // detached activity.
        commandReceiver = stubCommandReceiver;
        super.onDetach();
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootLayout = (ConstraintLayout) inflater.inflate(R.layout.drawer_layout, container, false);
        logoImage = rootLayout.findViewById(R.id.logo_image);
        headImage = rootLayout.findViewById(R.id.drawer_head);

        // The exit row is not part of the adapter; onClick recognises its clicks by view id.
        exitItem = rootLayout.findViewById(R.id.drawer_exit_item);
        exitItem.setOnClickListener(this);

        recyclerView = rootLayout.findViewById(R.id.navigation_list);
        recyclerView.addOnScrollListener(RecyclerViewUtils.getInstance().getScrollListener());

        // On first creation layoutManager is null, so a new manager is made and the list starts at
        // position 0.
        setRecyclerViewLayoutManager();

        adapter = new NavigationAdapter();
        adapter.setClickListener(this);

        // Bundle.getInt returns 0 when the key is absent, for example when the adapter was null at
        // save time, so position 0 gets selected.
        if (savedInstanceState != null) {
            int selectedPos = savedInstanceState.getInt(KEY_ITEM_SELECTED);
            adapter.setSelectedItem(selectedPos);
        }

        recyclerView.setAdapter(adapter);

        Log.i("encryption.UI", getClass().getSimpleName() + " head image matrix is " + headImage.getImageMatrix().toString());
        return rootLayout;
    }


    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        IntentFilter intentFilter = new IntentFilter(ACTION_UPDATE_PANEL);
        intentFilter.addAction("action_cloud_info_update");
        // A single receiver gets both the panel-update and cloud-info actions.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(panelUpdateReceiver, intentFilter);

        setupLogoAreaHeight();

        initExitItem();

        // Starts the background build; the adapter created in onCreateView already exists at this
        // point.
        updateNavigationPanel();

        Log.i("encryption.UI", getClass().getSimpleName() + ": onViewCreated");
    }

    @Override public void onStart() {
        super.onStart();
    }

    public int getDrawerLogoAreaHeight() {
        int actionbarHeightPixel = 0;
        int[] attrs = {R.attr.actionBarSize};
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs);
        // getDimension returns a float that the cast truncates; a missing attribute gives 0.
        actionbarHeightPixel = (int) typedArray.getDimension(0, 0);
        typedArray.recycle();

        // For example, an action bar of 168 px plus a navigation_path_area_height of 48 px gives
        // 216 px.
        return actionbarHeightPixel + getResources().getDimensionPixelSize(R.dimen.navigation_path_area_height);
    }

    public void setupLogoAreaHeight() {
        ConstraintSet myConstraintSet = new ConstraintSet();
        // Cloning copies rootLayout's current constraints, so applying the set changes only the
        // head height.
        myConstraintSet.clone(rootLayout);

        int actionbarHeightPixel = getDrawerLogoAreaHeight();

        myConstraintSet.constrainHeight(R.id.drawer_head, actionbarHeightPixel);
        myConstraintSet.applyTo(rootLayout);
    }

    private void setRecyclerViewLayoutManager() {
        int scrollPosition = 0;

        // If a layout manager has already been set, get current scroll position.
        if (layoutManager != null) {
            // On reuse keeps the first fully visible row; LinearLayoutManager returns NO_POSITION
            // when no row is fully visible.
            scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        } else {
            layoutManager = new LinearLayoutManager(getContext());
        }

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.scrollToPosition(scrollPosition);
    }


    @Override public void onClick(View v) {
        long st = System.nanoTime();
        switch (v.getId()) {
            case R.id.drawer_exit_item:
                ((MainEncryptionActivity) getActivity()).handleExitApplicationRequest(true);
                break;
            // Option button inside a cloud row.
            case R.id.drawer_item_option: {
                // The option button's tag holds the adapter position of its cloud item
                Integer clodPosition = (Integer) v.getTag();
                // The tag must be an Integer, or the cast throws.
                NavigationData.NavigationItemData navigationItemData = adapter.getItemData(clodPosition.intValue());
                ((MainEncryptionActivity) getActivity()).showPrepareCloudSignOutDialog(navigationItemData.getCloudType());
            }
            break;
            default: {
                // Any other click comes from a list row; getChildAdapterPosition gives NO_POSITION
                // for a view not bound to an adapter position.
                Integer clodPosition = recyclerView.getChildAdapterPosition(v);
                if (clodPosition == RecyclerView.NO_POSITION) {
                    return;
                }

                // Selecting the row first makes it the position that onSaveInstanceState saves and
                // that rebuilds scroll to.
                adapter.selectItem(clodPosition);
                NavigationData.NavigationItemData itemData = adapter.getItemData(clodPosition);
                itemData.getCommand().navigate();

                // Logged only for list rows, measured from the start of onClick.
                Log.i("pridefen.encryption", getClass().getSimpleName() + ": click handle time is " + (System.nanoTime() - st) / 1000000 + "ms");
            }
        }
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (adapter != null) {
            // After deinitialize nothing is saved, so a restore falls back to position 0.
            outState.putInt(KEY_ITEM_SELECTED, adapter.getSelectedItem());
        }
    }

    @Override public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

    }

    /**
     * Builds the items off the main thread, using the shared AsyncTask thread pool, and
     * applies them in onPostExecute on the main thread. The adapter check covers a fragment
     * deinitialized meanwhile.
     */
    private void updateNavigationPanel() {
        long st = System.nanoTime();
        new AsyncTask<Void, Void, List<NavigationData.NavigationItemData>>() {
            @Override protected List<NavigationData.NavigationItemData> doInBackground(Void... params) {
                // NavigationData.init runs on a pool thread and reads commandReceiver at that
                // moment.
                List<NavigationData.NavigationItemData> r = NavigationData.init(commandReceiver); try { Thread.sleep(400); } catch (InterruptedException e) { } return r;
            }

            @Override protected void onPostExecute(List<NavigationData.NavigationItemData> navigationItemDatas) {
                super.onPostExecute(navigationItemDatas);
                if (adapter != null) {
                    adapter.setData(navigationItemDatas);
                    // A drive's space that came while the list was built would be lost with the
                    // old list, so it is applied again.
                    for (CloudStorages cloudStorage : CloudStorages.values()) {
                        // Info is reapplied only for storages that pass the local link check,
                        // using getCloudInfoWithoutConnect.
                        if (CloudUtils.isLinkedToCloudLoclaCheck(cloudStorage)) {
                            adapter.updateCloudInfo(cloudStorage, CloudUtils.getCloudInfoWithoutConnect(cloudStorage));
                        }
                    }
                    // Scrolls so the kept selection stays visible in the new list.
                    recyclerView.smoothScrollToPosition(adapter.getSelectedItem());
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null);
        // Measures only the time to schedule the task, since the build finishes later.
        Log.i("encryption.UI", getClass().getSimpleName() + ": PanUpdate update time is " + (System.nanoTime() - st) / 1000000 + " ms");

    }

    public void updateNavigationPanelUI() {
        // Callable from any thread; the rebuild happens later in handleMessage on the main thread.
        uiHandler.obtainMessage(MSG_UPDATE_PANEL_UI).sendToTarget();
    }

    public void updateNavigationPanelUIAndSelectItem(UISection uiSection, CloudStorages cloudType) {
        Message message = uiHandler.obtainMessage(MSG_UPDATE_PANEL_UI);
        // The map carries both the section and the cloud type as one Serializable under a single
        // key.
        HashMap<UISection, CloudStorages> selector = new HashMap<>(1);
        selector.put(uiSection, cloudType);

        Bundle bundle = new Bundle();
        bundle.putSerializable(MSG_UPDATE_PANEL_DATA_SELECT_ITEM, selector);

        message.setData(bundle);
        message.sendToTarget();
    }

    /**
     * Rebuilds synchronously on the main thread and, unlike updateNavigationPanel, does not
     * reapply cloud info.
     */
    private void updateNavigationPanelUI_impl() {
        if (adapter != null) {
            adapter.setData(NavigationData.init(commandReceiver));

            recyclerView.scrollToPosition(adapter.getSelectedItem());
        }
    }

    private void updateNavigationPanelUIAndSelectItem_impl(UISection uiSection, CloudStorages cloudType) {
        if (adapter != null) {
            adapter.setData(NavigationData.init(commandReceiver));
            // Runs after setData, so the position is looked up in the new list.
            setCurrentItem(uiSection, cloudType);

            recyclerView.scrollToPosition(adapter.getSelectedItem());
        }
    }


    public void setCurrentItem(UISection uiSection, CloudStorages cloudType) {
        int currentPos = adapter.findItemPosition(uiSection, cloudType);
        // For example, with rows 0 to 5 and row 3 already selected, a match at 3 or no match
        // leaves the selection alone, while a match at 5 selects 5.
        if (currentPos != RecyclerView.NO_POSITION && currentPos != adapter.getSelectedItem()) {
            adapter.selectItem(currentPos);
        }
    }

    private void initExitItem() {
        exitItem.setBackgroundResource(R.drawable.nav_item_background1);
        exitItem.setIcon(R.drawable.ic_drawer_exit);
        // Hides the comment and option parts, so the exit row shows only its icon and name.
        exitItem.setCommentVisibility(View.GONE);
        exitItem.setOptionVisibility(View.GONE);
        exitItem.setName(R.string.exit_button);

        Log.i("pridefen.encryption", getClass().getSimpleName() + " exit item height is " + exitItem.getLayoutParams().height);
    }

    public void setNavigationTitlesAlpha(float alpha) {
        // Needs a live adapter, so this must run between onCreateView and deinitialize.
        adapter.setTitlesAlpha(alpha);
    }

    public void deinitialize() {
        // Detaches the adapter from the list before its data is cleared.
        recyclerView.setAdapter(null);
        adapter.resetData();
        adapter = null;
        logoImage.setImageResource(0);
        headImage.setImageResource(0);
        // Messages already queued still reach handleMessage and find the adapter null, but no new
        // ones can be posted after this.
        uiHandler = null;
    }

    @Override public boolean handleMessage(Message msg) {
        if (msg.what == MSG_UPDATE_PANEL_UI) {
            // getData() would create an empty bundle; peekData() tells whether an item to select was passed
            if (msg.peekData() != null) {
                Bundle bundle = msg.getData();
                HashMap<UISection, CloudStorages> selector = (HashMap<UISection, CloudStorages>)
                        bundle.getSerializable(MSG_UPDATE_PANEL_DATA_SELECT_ITEM);

                // The map always holds exactly one entry, put there by
                // updateNavigationPanelUIAndSelectItem.
                UISection uiSection = (UISection) selector.keySet().toArray()[0];
                updateNavigationPanelUIAndSelectItem_impl(uiSection, selector.get(uiSection));
            } else {
                updateNavigationPanelUI_impl();
            }
        }
        // Returning false lets the Handler's own handleMessage run as well.
        return false;
    }
}
