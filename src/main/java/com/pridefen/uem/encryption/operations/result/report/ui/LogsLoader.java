/*
 * Loads all stored summaries off the main thread, sorts them with summaryComparator, and caches
 * the last list it delivered. A broadcast sent through notifyObservers marks the content as
 * changed and causes a reload. The broadcast receiver is registered on the first start and
 * unregistered on reset. deliverResult swaps the cached list, passes it on only while started, and
 * clears the list it replaced.
 */
package com.pridefen.uem.encryption.operations.result.report.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.AsyncTaskLoader;

import com.pridefen.uem.encryption.operations.result.report.persist.OperationResultSummary;

import java.util.Collections;
import java.util.List;

/**
 * Responsible for loading logs in background task
 * */
public class LogsLoader extends AsyncTaskLoader<List<OperationResultSummary>> {
    private static final String ACTION_FAILURE_LOGS_IRU_ACTION = "com.pridefen.uem.encryption.broadcasts.ACTION_FAILURE_LOGS_IRU_ACTION";
    private static final int MAX_SUMMARIES_NUMBER_TO_KEEP = 100;
    private List<OperationResultSummary> data;
    private LogsChangesObserver observer;
    private class LogsChangesObserver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // While started, onContentChanged forces a load; while stopped, it sets a flag that
            // onStartLoading reads through takeContentChanged.
            onContentChanged();
        }
    }
    public LogsLoader(Context context) {
        super(context);
    }
    @Override
    public List<OperationResultSummary> loadInBackground() {
        List<OperationResultSummary> logEntries =  OperationResultSummary.getSummaries(getContext());
        // Sorts the freshly loaded list in place before it is returned.
        Collections.sort(logEntries,OperationResultSummary.summaryComparator);
        return logEntries;
    }

    @Override
    protected void onStartLoading() {
        // The cached list is delivered at once, so a consumer that restarts sees data without
        // waiting for a reload.
        if(data != null){
            deliverResult(data);
        }
        if(observer == null){
            observer = new LogsChangesObserver();
            getContext().registerReceiver(observer,new IntentFilter(ACTION_FAILURE_LOGS_IRU_ACTION));
        }
        // A reload happens when a change arrived while stopped or when nothing is cached yet.
        if(takeContentChanged() || data == null){
            forceLoad();
        }
        super.onStartLoading();
    }

    @Override
    public void deliverResult(List<OperationResultSummary> data) {
        // A result that arrives after reset is cleared and dropped.
        if(isReset()){
            releaseResources(data);
            return;
        }
        List<OperationResultSummary> oldData = this.data;
        this.data = data;

        if(isStarted()){
            super.deliverResult(data);
        }

        // The previous list is cleared only when it is a different object from the new one.
        if (oldData != null && oldData != data) {
            releaseResources(oldData);
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(List<OperationResultSummary> data) {
        super.onCanceled(data);
        releaseResources();
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Reset cancels any load, clears and drops the cache, and unregisters the receiver.
        onStopLoading();
        if (data != null) {
            releaseResources(data);
        }
        if(observer != null){
            getContext().unregisterReceiver(observer);
        }

        releaseResources();
    }
    private void releaseResources(){
        data = null;
    }
    private void releaseResources(List<OperationResultSummary> data){
        if(data != null) {
            data.clear();
        }
    }
    public static void notifyObservers(Context context){
        Intent broadcast = new Intent(ACTION_FAILURE_LOGS_IRU_ACTION);
        // Every receiver registered with this action reloads, or marks itself changed if its
        // loader is stopped.
        context.sendBroadcast(broadcast);

    }
}
