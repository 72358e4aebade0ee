/*
 * Shows one row per cloud storage type in a list and starts linking whichever row the user taps,
 * first checking for an internet connection and, on Android 6.0 and later, the accounts permission
 * for Google Drive. The tapped cloud is kept in cloudLinkageRequested, and on a later onStart or
 * state restore the fragment navigates into that cloud once it reports linked, then clears the
 * field. A tap that had to wait for the permission is kept in cloudWaitForLink and tried once more
 * in onResume. Between onStart and onStop the fragment listens for local interface-action
 * broadcasts and for storage mount events.
 */
package com.pridefen.uem.encryption.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pridefen.uem.encryption.MainEncryptionActivity;
import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.battery.PowerUtils;
import com.pridefen.uem.encryption.cloud.CloudUtils;
import com.pridefen.uem.encryption.crypto.cmkey.KeyManager;
import com.pridefen.uem.encryption.customview.ESItemDecoration;
import com.pridefen.uem.encryption.customview.ViewLatcher;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.interfaces.UpdateInterfaceLite;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.navigationpannel.navigationcommands.NavigateGenericCloud;
import com.pridefen.uem.encryption.navigationpannel.navigationcommands.NavigationCommandReceiver;
import com.pridefen.uem.encryption.navigationpath.UISection;
import com.pridefen.uem.encryption.permissions.AccountsPermissionRationaleDilaog;
import com.pridefen.uem.encryption.permissions.PermisisonUtils;
import com.pridefen.uem.encryption.storage.MediaManager;
import com.pridefen.uem.encryption.utils.NetworkConnectionUtils;
import com.pridefen.uem.encryption.utils.RecyclerViewUtils;

import java.util.Arrays;
import java.util.List;

public class CloudStoragesLisFragment extends BaseListFragment implements UpdateInterfaceLite, View.OnClickListener {
    /**
     * Bundle key under which a pending link request is saved, so the request survives the fragment
     * being recreated during a cloud sign-in.
     */
    public final static String KEY_CLOUD_LINK_REQUESTED = "cloud_that_requested_link";

    private RecyclerView recyclerView;
    private CloudStoragesAdapter mAdapter;
    private LinearLayoutManager layoutManager;
    private List<CloudStorages> cloudStorages;
    /**
     * Cloud tapped on Android 6.0 or later whose link waits for the accounts permission; onResume
     * tries it at most once, and a link that goes ahead clears it.
     */
    private CloudStorages cloudWaitForLink = null;
    /**
     * Cloud whose link flow has been started; it is cleared once the fragment has navigated into
     * that cloud.
     */
    private CloudStorages cloudLinkageRequested = null;

    private View view;
    /**
     * One instance, registered in each onStart and unregistered in the matching onStop.
     */
    private SdCardReceiver sdCardReceiver = new SdCardReceiver();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast means this fragment can only be attached to a MainEncryptionActivity; any other
        // host throws ClassCastException here.
        activity = (MainEncryptionActivity) context;
        activity.removeMultiSelectMenu();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void hideItemOptions() {

    }

    @Override
    public void initSearchView() {

    }

    @Override
    public void initMenuItems(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.actionbar, menu);
        this.menu = menu;

        // This list has no search, so the shared search item stays hidden.
        search = menu.findItem(R.id.cpm_device_search);
        search.setVisible(false);

        // References are kept so updateMenuItems can enable and rename these items later.
        createKey = menu.findItem(R.id.create_key);
        deleteKey = menu.findItem(R.id.delete_key);
    }

    @Override
    public void updateMenuItems() {
        // This method is also called from a broadcast receiver, so the fragment may no longer be
        // attached and getActivity could return null.
        if (!isAdded()) {
            return;
        }
        EncryptionApplication ea = ((EncryptionApplication) getActivity().getApplication());
        boolean isKeyGenerating = KeyManager.getInstance().isGenerating();
        // Create or change is allowed only when no key is being generated and no encryption
        // operation is running.
        boolean createKeyVisibility = !isKeyGenerating && !ea.getOperationManager().isCrypting();
        if (createKey != null && deleteKey != null) {
            createKey.setEnabled(createKeyVisibility);

            if (KeyManager.getInstance().hasActiveKey()) {
                createKey.setTitle(getString(R.string.change_key));
            } else {
                createKey.setTitle(getString(R.string.create_key));
            }

            // Same as hasActiveKey and not crypting; for example, an active key during encryption
            // leaves delete disabled.
            boolean deleteKeyVisibility = !(!KeyManager.getInstance().hasActiveKey() || ea.getOperationManager().isCrypting());
            deleteKey.setEnabled(deleteKeyVisibility);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CloudStorages[] clouds = CloudStorages.values();
        // Fixed-size list backed by the enum array, so rows follow the enum's declaration order.
        cloudStorages = Arrays.asList(clouds);

        setHasOptionsMenu(true);
        navigateDirection = UISection.CloudManager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.cloud_storages_list_fragment, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        recyclerView = (RecyclerView) view.findViewById(R.id.cs_recyclerview);
        recyclerView.addItemDecoration(new ESItemDecoration());
        recyclerView.addOnScrollListener(RecyclerViewUtils.getInstance().getScrollListener());
        // The layout manager must be set before the adapter is attached in onActivityCreated.
        setRecyclerViewLayoutManager();
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created here rather than in onViewCreated, so recyclerView is already found and the
        // hosting activity is known.
        mAdapter = new CloudStoragesAdapter(cloudStorages, activity);
        mAdapter.setClickListener(this);
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only while a request is pending; if nothing is saved, no request is restored.
        if (outState != null && cloudLinkageRequested != null) {
            outState.putSerializable(KEY_CLOUD_LINK_REQUESTED, cloudLinkageRequested);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (!isAdded()) {
            return;
        }
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(KEY_CLOUD_LINK_REQUESTED)) {
                // If the restored cloud is already linked, the fragment navigates into it now; if
                // not, the request is kept for the check in onStart.
                CloudStorages genericCloud = (CloudStorages) savedInstanceState.getSerializable(KEY_CLOUD_LINK_REQUESTED);
                cloudLinkageRequested = genericCloud;
                if (genericCloud != null && CloudUtils.isLinkedToCloud(genericCloud)) {
                    NavigationCommandReceiver navigationCommandReceiver = (NavigationCommandReceiver) getContext();
                    new NavigateGenericCloud(navigationCommandReceiver, cloudLinkageRequested).navigate();
                    cloudLinkageRequested = null;
                }
            }
        }
    }

    // Keeps the first fully visible item when the layout manager is reused
    private void setRecyclerViewLayoutManager() {
        // A new layout manager starts at the top; a reused one keeps the first fully visible row.
        int scrollPosition = 0;

        if (layoutManager != null) {
            scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        } else {
            layoutManager = new LinearLayoutManager(getContext());
        }

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.scrollToPosition(scrollPosition);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Once the requested cloud reports linked, for example on return from its sign-in flow,
        // the fragment navigates into it. The field is cleared afterwards, so this happens once
        // per request.
        if (cloudLinkageRequested != null && CloudUtils.isLinkedToCloud(cloudLinkageRequested)) {
            NavigationCommandReceiver navigationCommandReceiver = (NavigationCommandReceiver) getContext();
            new NavigateGenericCloud(navigationCommandReceiver, cloudLinkageRequested).navigate();
            cloudLinkageRequested = null;
        }

        // Paired with the unregistration in onStop, so interface actions are handled only while
        // the fragment is started.
        LocalBroadcastManager.getInstance(activity).
                registerReceiver(interfaceActionsReceiver, new IntentFilter("com.pridefen.enryption.broadcast.ACTION_INTERFACE_ACTION"));

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_SHARED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);

        // Media intents carry a file: URI, and a filter without a matching data scheme would not
        // receive them.
        filter.addDataScheme("file");
        activity.registerReceiver(sdCardReceiver, filter);
    }

    @Override
    public void onResume() {
        // Runs first so that, on return from the permission dialog, a deferred link starts before
        // the list refreshes.
        handleWaitingLinkRequestIfHas();
        updateItems();
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(interfaceActionsReceiver);
        activity.unregisterReceiver(sdCardReceiver);
    }

    private BroadcastReceiver interfaceActionsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("interface_action")) {
                // The extra holds the ordinal of an InterfaceAction constant; for example, 0 maps
                // to the first declared constant.
                int actionValue = intent.getIntExtra("interface_action", 0);
                InterfaceAction action = InterfaceAction.values()[actionValue];

                switch (action) {
                    case HideKeyboard:
                        hideKeyboard();
                        break;
                    case UpdateFragmentMenu:
                        updateMenuItems();
                        break;
                    case UpdateFragmentContentLight:
                        updateInterfaceLite();
                        break;
                    // Other actions are not relevant to this list.
                    default:
                        break;
                }
            }
        }
    };

    // UpdateInterfaceLite
    @Override
    public void updateInterfaceLite() {
        if (mAdapter != null) {
            // Redraws the existing rows, for example to update link status, without replacing the
            // list.
            mAdapter.notifyDataSetChanged();
        }
    }

    private void updateItems() {
        if (mAdapter != null) {
            // Hands the adapter the same enum list, which refreshes it on each resume.
            mAdapter.setItems(cloudStorages);
        }
    }

    private void handleWaitingLinkRequestIfHas() {
        // cloudWaitForLink is cleared after one attempt, whether or not the permission was
        // granted, so a declined request is not retried on every resume.
        if (PowerUtils.getInstance().isMarshmallowAndHigher()) {
            if (cloudWaitForLink != null &&
                    PermisisonUtils.getInstance().hasGetAccountsPermission(activity)) {
                CloudUtils.linkToCloud(cloudWaitForLink, activity);
            }
            cloudWaitForLink = null;
        }
    }

    @Override
    public void onClick(View view) {
        ViewLatcher.getInstance().latchView(view);
        int pos = recyclerView.getChildAdapterPosition(view);
        // -1 is RecyclerView.NO_POSITION: the clicked view is no longer bound to a row.
        if (pos == -1) {
            return;
        }

        if (!NetworkConnectionUtils.isInternetAvailable(getContext())) {
            showToast(getContext(), R.string.no_internet_connection_toast);
            return;
        }

        Log.i("encryption.UI", this.getClass().getSimpleName() + " cloud clicked = " + mAdapter.getItem(pos) + " cloudLinkRequested = " + cloudLinkageRequested);

        // A second tap on Google Drive while its link is still pending is ignored; tapping other
        // clouds starts linking again.
        if (mAdapter.getItem(pos).equals(cloudLinkageRequested)) {
            if (cloudLinkageRequested == CloudStorages.GOOGLE_DRIVE) {
                return;
            }
        }

        MainEncryptionActivity activity = (MainEncryptionActivity) getContext();

        if (activity == null) {
            return;
        }

        // Every tap is recorded here, but only Google Drive without the accounts permission
        // returns early and leaves it waiting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            cloudWaitForLink = (CloudStorages) mAdapter.getItem(pos);

            if (cloudWaitForLink.equals(CloudStorages.GOOGLE_DRIVE)) {
                if (!PermisisonUtils.getInstance().hasGetAccountsPermission(activity)) {
                    // If the user denied the permission and chose not to be asked again, the
                    // dialog is shown with false; if a rationale is due, it is shown with true;
                    // otherwise the system prompt is requested directly.
                    if (PermisisonUtils.getInstance().isAccountsDeniedWithDontAsk(activity)) {
                        AccountsPermissionRationaleDilaog.show(getChildFragmentManager(), false);
                    } else if (PermisisonUtils.getInstance().isShowAccountsPermissionRequestRationale(activity)) {
                        AccountsPermissionRationaleDilaog.show(getChildFragmentManager(), true);
                    } else {
                        Log.i("pridefen.encryption", this.getClass().getSimpleName() + " no rationale needed to request permission, requesting");
                        PermisisonUtils.getInstance().requestGetAccountsPermission(activity);
                    }

                    // Linking waits for the permission result; onResume then links the cloud if
                    // the permission was granted.
                    return;
                }
            }
        }

        // Linking goes ahead now, so any deferred tap is dropped and the request is recorded for
        // the checks in onStart and onViewStateRestored.
        cloudWaitForLink = null;
        cloudLinkageRequested = (CloudStorages) mAdapter.getItem(pos);
        CloudUtils.linkToCloud(cloudLinkageRequested, activity);
    }

    /**
     * Lets the host set a pending request directly; the next onStart navigates into that cloud if
     * it is linked.
     */
    public void setCloudLinkageRequested(CloudStorages cloudLinkageRequested) {
        this.cloudLinkageRequested = cloudLinkageRequested;
    }

    private class SdCardReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            MediaManager manager = MediaManager.getInstance();
            // Unmount and mount are passed to MediaManager, with null as the second argument for
            // unmount; eject, shared and removed events are only logged.
            if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                manager.handleStorageUnmounted(context, null);
            } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                manager.handleStorageMounted(context);
            } else {
                Log.i("encryption.SYSTEM", "media event intent: " + intent.toString());
            }
        }
    }

}
