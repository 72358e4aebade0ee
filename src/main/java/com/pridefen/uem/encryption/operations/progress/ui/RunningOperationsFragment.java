/*
 * Displays the operations that are running now and lets a tap on an item cancel that operation.
 * Local broadcasts and lifecycle callbacks call initAdapterUpdate, which queues one delayed
 * request on the main-thread uiHandler. When the request fires, handleMessage passes it to
 * UpdatesHandler on a background HandlerThread, which builds and sorts OperationProgressInfo items
 * from the application's operation manager and posts them back as MSG_UPDATE_ADAPTER_DATA.
 * updateAdapterData then refreshes the adapter, toggles the empty view and asks the parent
 * fragment to re-evaluate the multiselect menu. The handlers and thread are created in onAttach,
 * so they exist before onViewCreated or onStart request an update, and the thread is stopped in
 * onDetach.
 */
package com.pridefen.uem.encryption.operations.progress.ui;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pridefen.uem.encryption.MainEncryptionActivity;
import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.customview.EmptyView;
import com.pridefen.uem.encryption.customview.ViewLatcher;
import com.pridefen.uem.encryption.multiselectmenu.AbstractMultiselectMenu;
import com.pridefen.uem.encryption.multiselectmenu.MultiSelectMenuActionHandler;
import com.pridefen.uem.encryption.multiselectmenu.MultiselectMenuClient;
import com.pridefen.uem.encryption.multiselectmenu.impl.RunningOpsMultiselectMenu;
import com.pridefen.uem.encryption.multiselectmenu.impl.RunningOpsMultiselectMenuHandler;
import com.pridefen.uem.encryption.operations.progress.contentgenerator.dialog.ProgressDialogContentGeneratorFactory;
import com.pridefen.uem.encryption.operations.progress.contentgenerator.notification.ContentGeneratorFactory;
import com.pridefen.uem.encryption.operations.progress.contentgenerator.notification.OperationProgressInfoGenerator;
import com.pridefen.uem.encryption.utils.ProgressUtils;
import com.pridefen.uem.encryption.utils.RecyclerViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Shows currently running operations.
 */
public class RunningOperationsFragment extends Fragment implements View.OnClickListener,
        MultiselectMenuClient, Handler.Callback {

    private static final String HANDLER_THREAD_TAG = "running_operations_handler_thread";
    /**
     * Extra action in the receiver's filter, so any local broadcast with it forces a refresh of
     * the list.
     */
    public static final String ACTION_UPDATE_OPERATIONS_UI_ITEMS = "action_update_operations_ui_item";
    /**
     * Throttle window: every burst of update requests is collapsed into one refresh that runs this
     * long after the first request.
     */
    private static final int UPDATE_REQUESTS_INTERVAL_MS = 350;

    /**
     * Message codes handled by this fragment's handleMessage on the main looper, not by
     * UpdatesHandler.
     */
    public static final int MSG_HANDLE_ADAPTER_DATA_UPDATE_REQUEST = 0x48000;
    public static final int MSG_UPDATE_ADAPTER_DATA = 0x55000;

    private MainEncryptionActivity activity;
    private int LOADER_ID = 0x980000;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private EmptyView emptyView;

    private RunningOperationsAdapter runningOperationsAdapter;
    private Handler updateRequestsHandler = new Handler(Looper.getMainLooper());
    private Handler uiHandler;
    /**
     * Background thread whose looper runs UpdatesHandler, keeping the operation-manager queries
     * and content generation off the main thread.
     */
    private WorkTreadUpdatesHandler workThreadHandler;
    private UpdatesHandler updatesHandler;


    public RunningOperationsFragment() {
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (MainEncryptionActivity) context;
        // Priority 10 is the value of Process.THREAD_PRIORITY_BACKGROUND.
        workThreadHandler = new WorkTreadUpdatesHandler(HANDLER_THREAD_TAG, 10);
        workThreadHandler.start();
        // getLooper is valid only after start(); it waits until the new thread has prepared its
        // looper.
        updatesHandler = new UpdatesHandler(workThreadHandler.getLooper());
        uiHandler = new Handler(Looper.getMainLooper(), this);
        // UpdatesHandler posts its results through this handler, so it must be set before any
        // MSG_GET_RUNNING_TASKS is sent.
        updatesHandler.setUiHandler(uiHandler);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.running_operations_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) view.findViewById(R.id.running_operations_recyclerView);
        runningOperationsAdapter = new RunningOperationsAdapter();
        runningOperationsAdapter.setClickListener(this);
        recyclerView.setAdapter(runningOperationsAdapter);
        recyclerView.addOnScrollListener(RecyclerViewUtils.getInstance().getScrollListener());

        emptyView = (EmptyView) view.findViewById(R.id.running_operations_no_entries_view);
        emptyView.setAppearence(EmptyView.Appearence.NoEntries);

        // Runs after the adapter is attached so that a reused layout manager can restore its
        // scroll position over the new view.
        setRecyclerViewLayoutManager();

        // Requires uiHandler from onAttach; the request is skipped when one is already pending.
        initAdapterUpdate();

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    /**
     * The layout manager is kept in a field across view recreation; on the first call it is
     * created, later calls reattach it and scroll back to its first fully visible item.
     */
    private void setRecyclerViewLayoutManager() {
        int scrollPosition = 0;
        if (layoutManager != null) {
            scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        } else {
            layoutManager = new LinearLayoutManager(getContext());
        }
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.scrollToPosition(scrollPosition);
    }


    /**
     * The clicked view's tag carries the OperationType of its row; the matching dialog content
     * generator supplies the cancel PendingIntent, which is sent directly. If that intent was
     * already cancelled, the exception is only printed.
     */
    @Override
    public void onClick(View view) {
        ViewLatcher.getInstance().latchView(view);
        ProgressUtils.OperationType opType = (ProgressUtils.OperationType) view.getTag();
        try {
            ProgressDialogContentGeneratorFactory
                    .getInstance().getContentGenerator(opType).getCancelAction().send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registering here and unregistering in onStop limits broadcasts to the visible period; the
     * extra initAdapterUpdate picks up changes missed while stopped.
     */
    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter("com.pridefen.uem.encryption.broadcast.ACTION_OPERATION_STATUS_UPDATE");
        filter.addAction(ACTION_UPDATE_OPERATIONS_UI_ITEMS);
        filter.addAction("com.pridefen.uem.encryption,broadcast.ACTION_PROGRESS_UPDATE_DOWNLOAD");
        filter.addAction("com.pridefen.uem.encryption,broadcast.ACTION_PROGRESS_UPDATE_UPLOAD");
        filter.addAction("com.pridefen.uem.encryption.broadcast.ACTION_PROGRESS_UPDATE_COPY");
        filter.addAction("com.pridefen.uem.encryption.broadcast.ACTION_PROGRESS_UPDATE_MOVE");
        filter.addAction("com.pridefen.uem.encryption,broadcast.ACTION_PROGRESS_UPDATE_OPEN");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(updatesRequestsReceiver, filter);
        initAdapterUpdate();
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(updatesRequestsReceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
        // quit discards messages still queued on the worker thread; a new thread is created on the
        // next onAttach.
        workThreadHandler.quit();
    }


    @Override
    public MultiSelectMenuActionHandler getMenuActionsHandler() {
        return new RunningOpsMultiselectMenuHandler();
    }

    @Override
    public int getMenuConfigArrayResId() {
        return 0;
    }

    @Override
    public int getMenuSingleActionNameResId() {
        return R.string.action_cancel_all;
    }

    @Override
    public int getMenuSingleActionIconResId() {
        return R.drawable.action_clear;
    }

    @Override
    public AbstractMultiselectMenu buildMultiselectMenu() {
        RunningOpsMultiselectMenu menu = new RunningOpsMultiselectMenu(getContext(), getMenuActionsHandler());
        menu.init(getMenuSingleActionNameResId(), getMenuSingleActionIconResId());
        return menu;
    }

    @Override
    public void setupMultiselectMenu() {
        activity.setupMultiselectMenu(buildMultiselectMenu());
    }

    /**
     * The menu is enabled only while the adapter holds at least one operation; after detach there
     * is no activity to update.
     */
    @Override
    public void initMultiselectMenuActionStates() {
        if (activity == null) {
            return;
        }
        boolean isEnabled = runningOperationsAdapter != null && runningOperationsAdapter.getItemCount() > 0;
        activity.getMultiselectMenu().setEnabled(isEnabled);
    }

    /**
     * The parent fragment decides the final menu state, so this fragment delegates upward; with no
     * parent nothing happens, and a parent that does not implement MultiselectMenuClient fails the
     * cast.
     */
    public void requestInitMultiselectMenu() {
        MultiselectMenuClient parentFragment = (MultiselectMenuClient) getParentFragment();
        if (parentFragment != null) {
            parentFragment.initMultiselectMenuActionStates();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_HANDLE_ADAPTER_DATA_UPDATE_REQUEST:
                // First stage of the pipeline: the throttled request is moved to the worker
                // thread, which will answer with MSG_UPDATE_ADAPTER_DATA.
                Message message = updatesHandler.obtainMessage(UpdatesHandler.MSG_GET_RUNNING_TASKS);
                updatesHandler.sendMessageDelayed(message, 0);
                break;
            case MSG_UPDATE_ADAPTER_DATA:
                // obj is the list built in UpdatesHandler.handleMessage, created there as an
                // ArrayList.
                ArrayList<OperationProgressInfo> data = (ArrayList<OperationProgressInfo>) msg.obj;
                updateAdapterData(data);
                break;
        }
        // Returning false lets the Handler also run its own handleMessage, which does nothing for
        // the plain uiHandler.
        return false;
    }

    public void updateAdapterData(ArrayList<OperationProgressInfo> data) {
        // Results can arrive after the view was torn down or before it was created; they are then
        // dropped.
        if (runningOperationsAdapter == null) {
            return;
        }
        // A null list is treated as empty, so the empty view is shown and the adapter is cleared.
        if (data == null) {
            data = new ArrayList<>();
        }

        emptyView.setVisibility(data.size() > 0 ? View.GONE : View.VISIBLE);

        runningOperationsAdapter.setData(data);
        requestInitMultiselectMenu();
    }

    /**
     * Coalesces requests: if ten broadcasts arrive within 100 ms, the first queues a message due
     * at 350 ms and the other nine see it pending and return, giving one refresh.
     */
    public void initAdapterUpdate() {
        if (uiHandler.hasMessages(MSG_HANDLE_ADAPTER_DATA_UPDATE_REQUEST)) {
            return;
        }
        Message message = uiHandler.obtainMessage(MSG_HANDLE_ADAPTER_DATA_UPDATE_REQUEST);
        uiHandler.sendMessageDelayed(message, UPDATE_REQUESTS_INTERVAL_MS);
    }

    /**
     * Every registered action leads to the same throttled refresh; the intent contents are
     * ignored.
     */
    private BroadcastReceiver updatesRequestsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            initAdapterUpdate();
        }

    };


    public RunningOperationsAdapter getAdapter() {
        return runningOperationsAdapter;
    }

    public static class WorkTreadUpdatesHandler extends HandlerThread {
        public WorkTreadUpdatesHandler(String name) {
            super(name);
        }

        public WorkTreadUpdatesHandler(String name, int priority) {
            super(name, priority);
        }
    }

    /**
     * Runs on the worker looper; for each MSG_GET_RUNNING_TASKS it builds a snapshot of all
     * running, non-cancelled operations and posts it to uiHandler.
     */
    public static class UpdatesHandler extends Handler {
        public static final int MSG_GET_RUNNING_TASKS = 0x52000;


        public static final int GET_RUNNING_TASKS_DELAY = 320;
        private Handler uiHandler;

        public UpdatesHandler(Looper looper) {
            super(looper);
        }

        public void setUiHandler(Handler uiHandler) {
            this.uiHandler = uiHandler;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_GET_RUNNING_TASKS) {
                // Each call rebuilds the whole list from the operation manager, so a refresh never
                // depends on earlier snapshots.
                HashSet<ProgressUtils.OperationType> operationTypeSet = EncryptionApplication.getApplication()
                        .getOperationManager().getRunningNonCanceledOperations();
                List<OperationProgressInfo> data = new ArrayList<>();
                for (ProgressUtils.OperationType type : operationTypeSet) {
                    long startTime = EncryptionApplication.getApplication().getOperationManager().getOperationStartTime(type);
                    // The generator is chosen by operation type and start time and supplies the
                    // title, text, icon and progress values copied below.
                    OperationProgressInfoGenerator generator = ContentGeneratorFactory.getInstance().getContentGenerator(type, startTime);
                    OperationProgressInfo info = new OperationProgressInfo();
                    info.setTitle(generator.getContentTitle());
                    info.setComment(generator.getContentText(startTime));
                    info.setIcon(generator.getLargeIconLolliPopStyle());
                    info.setOperation(type);
                    info.setStartTime(startTime);
                    info.setCurrProgress(generator.getCurrentProgress());
                    info.setMaxProgress(generator.getMaxProgress());
                    data.add(info);
                }
                // Order comes from OperationProgressInfo's natural ordering, so the adapter
                // receives a sorted list.
                Collections.sort(data);
                Message message = uiHandler.obtainMessage(MSG_UPDATE_ADAPTER_DATA);
                message.obj = data;
                // Handed back to the main thread, where handleMessage passes it to
                // updateAdapterData.
                uiHandler.sendMessage(message);
            }
        }

    }
}
