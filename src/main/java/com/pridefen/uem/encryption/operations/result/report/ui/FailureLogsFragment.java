/*
 * Shows the failure log list. onViewCreated wires up the adapter, the divider decoration, a shared
 * scroll listener and an empty view in its loading state, and then onActivityCreated starts a
 * LogsLoader. Each list the loader delivers refreshes the adapter and asks the parent fragment to
 * update the multiselect menu. The empty view then switches to its no-entries look and is visible
 * only when the list is empty, and a background task cancels one notification per summary, using
 * an id derived from its finish time. Clicking a row opens that summary's results dialog in the
 * child fragment manager. As a multiselect menu client, the fragment offers a single clear-all
 * action.
 */
package com.pridefen.uem.encryption.operations.result.report.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pridefen.uem.encryption.MainEncryptionActivity;
import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.customview.EmptyView;
import com.pridefen.uem.encryption.customview.ViewLatcher;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.multiselectmenu.AbstractMultiselectMenu;
import com.pridefen.uem.encryption.multiselectmenu.MultiSelectMenuActionHandler;
import com.pridefen.uem.encryption.multiselectmenu.MultiselectMenuClient;
import com.pridefen.uem.encryption.multiselectmenu.impl.FailureLogsActionsHandler;
import com.pridefen.uem.encryption.multiselectmenu.impl.FailureLogsMultiselectMenu;
import com.pridefen.uem.encryption.operations.result.report.persist.OperationResultSummary;
import com.pridefen.uem.encryption.utils.ProgressUtils;
import com.pridefen.uem.encryption.utils.RecyclerViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Displays list of failure operations logs. When fragment load data, all related notifications
 * are canceled.<p>
 *
 * List of failed operations disclosed by dialog.<p>
 */

public class FailureLogsFragment extends Fragment implements View.OnClickListener,LoaderManager.LoaderCallbacks<List<OperationResultSummary>>,MultiselectMenuClient {
    /**
     * Set in onAttach and cleared in onDetach; setupMultiselectMenu dereferences it, so it works
     * only while the fragment is attached.
     */
    private MainEncryptionActivity activity;
    private RecyclerView recyclerView;
    private FailureLogsAdapter failureLogsAdapter;
    private EmptyView emptyView;
    private LinearLayoutManager layoutManager;
    /**
     * initLoader reuses an existing loader with the same id, so a re-created view gets the cached
     * list instead of starting a fresh load.
     */
    private int LOADER_ID = 0x980000;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a MainEncryptionActivity, otherwise this cast throws when the fragment
        // is attached.
        activity = (MainEncryptionActivity)context;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.failure_logs_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.logs_recyclerView);
        failureLogsAdapter = new FailureLogsAdapter();
        // The listener is set before the adapter is attached, so every inflated row gets it.
        failureLogsAdapter.setClickListener(this);
        recyclerView.setAdapter(failureLogsAdapter);
        recyclerView.addItemDecoration(new LogsListDecorator());
        recyclerView.addOnScrollListener(RecyclerViewUtils.getInstance().getScrollListener());
        emptyView = (EmptyView) view.findViewById(R.id.logs_no_entries_view);
        // The loading state stays until the first non-null list arrives in onLoadFinished.
        emptyView.setAppearence(EmptyView.Appearence.Loading);

        setRecyclerViewLayoutManager();
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Called after onViewCreated, because onLoadFinished uses the adapter and empty view, and
        // a loader that already has data may deliver it at once.
        getLoaderManager().initLoader(LOADER_ID,null,this);
    }
    /**
     * Reuses the existing layout manager and returns to its first fully visible item; on the first
     * call it creates a new manager and scrolls to position 0.
     */
    private void setRecyclerViewLayoutManager(){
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
    public void onClick(View v) {
        ViewLatcher.getInstance().latchView(v);
        switch (v.getId()){
            case R.id.failure_log_item: {
                // The position is NO_POSITION when the clicked view is no longer tied to an
                // adapter item, and such a click is ignored.
                int position = recyclerView.getChildAdapterPosition(v);
                if(position == RecyclerView.NO_POSITION){
                    return;
                }
                OperationResultSummary o = failureLogsAdapter.getData().get(position);
                showResultsDialog(o);
                break;
            }
        }
    }
    private void showResultsDialog(OperationResultSummary o){
        o.showResultsSummaryDialog(getContext(),getChildFragmentManager());
    }
    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onStop() {
        super.onStop();
    }
    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;

    }
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // This runs only when no loader exists yet for LOADER_ID.
        return new LogsLoader(getContext());
    }
    @Override
    public void onLoadFinished(Loader<List<OperationResultSummary>> loader, List<OperationResultSummary> data) {
        // A null result leaves the list, menu and empty view as they were.
        if(data == null){
            return;
        }
        failureLogsAdapter.setData(data);
        // The menu's enabled state depends on the adapter's item count, so this must follow
        // setData.
        requestInitMultiselectMenu();
        emptyView.setAppearence(EmptyView.Appearence.NoEntries);
        // For example, an empty list hides nothing and shows the no-entries view, while three
        // entries hide it.
        emptyView.setVisibility(data.size() > 0 ? View.GONE:View.VISIBLE);

        //delete all notifications related to failure operations
        new ClearNotificationsTask(getContext(),data).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * Cancels the notifications of the given operations on a single background thread.
     */
    private static class ClearNotificationsTask extends AsyncTask<Void,Void,Void>{
        /**
         * A weak reference keeps the queued task from holding the context; if the context is
         * collected first, the task does nothing.
         */
        private WeakReference<Context> context;
        private List<OperationResultSummary> data;

        public ClearNotificationsTask(Context context, List<OperationResultSummary> data) {
            this.context = new WeakReference<>(context);
            // The list is copied because the loader clears the lists it replaces or resets, which
            // would otherwise change it during the loop.
            this.data = new ArrayList<>(data);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The elapsed nanoseconds are divided by 1,000,000 with integer division, so 2,500,000
            // ns is logged as "2ms".
            long t = System.nanoTime(); // timer to measure notifications cancel time
            if(context.get() == null){
                return null;
            }
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context.get());
            for(OperationResultSummary summary:data){
                // Each id comes from the summary's finish time through
                // ProgressUtils.generateIdFromTime; cancelling an id that has no active
                // notification has no effect.
                notificationManagerCompat.cancel(ProgressUtils.generateIdFromTime(summary.getFinishTime()));
            }
            Log.i("pridefen.encryption",getClass().getSimpleName() + ": notifications clear time is " + (System.nanoTime() - t) / (1000 * 1000) + "ms");
            return null;
        }
    }



    @Override
    public MultiSelectMenuActionHandler getMenuActionsHandler() {
        // A new handler is created on every call, including each time buildMultiselectMenu runs.
        return new FailureLogsActionsHandler(getContext());
    }

    @Override
    public AbstractMultiselectMenu buildMultiselectMenu() {
        AbstractMultiselectMenu multiselectMenu = new FailureLogsMultiselectMenu(getContext(),getMenuActionsHandler());
        // The menu is set up with the clear-all name and icon returned by the two getters below.
        multiselectMenu.init(getMenuSingleActionNameResId(),getMenuSingleActionIconResId());
        return multiselectMenu;
    }

    @Override
    public void setupMultiselectMenu() {
        activity.setupMultiselectMenu(buildMultiselectMenu());
    }

    @Override
    public void initMultiselectMenuActionStates() {
        // getContext is null once the fragment is detached, and the cast assumes the host activity
        // is a MainEncryptionActivity.
        if(getContext() == null){
            return;
        }
        MainEncryptionActivity mainEncryptionActivity = (MainEncryptionActivity)getContext();
        // The menu is enabled only while the adapter has at least one entry.
        boolean enabled = failureLogsAdapter != null && failureLogsAdapter.getItemCount() > 0;
        mainEncryptionActivity.getMultiselectMenu().setEnabled(enabled);
    }
    public void requestInitMultiselectMenu() {

        // This is passed on to the parent fragment, which must implement MultiselectMenuClient,
        // otherwise the cast throws; with no parent, nothing happens.
        MultiselectMenuClient client = (MultiselectMenuClient) getParentFragment();
        if(client != null){
            client.initMultiselectMenuActionStates();
        }
    }

    @Override
    public int getMenuConfigArrayResId() {
        // 0 is never a valid resource id, so no config array is given.
        return 0;
    }

    @Override
    public int getMenuSingleActionIconResId() {
        return R.drawable.action_clear;
    }

    @Override
    public int getMenuSingleActionNameResId() {
        return R.string.action_clear_all;
    }

}
