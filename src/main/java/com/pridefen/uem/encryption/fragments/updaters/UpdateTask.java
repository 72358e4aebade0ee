/*
 * A base background task that drains crypt-status updates from the process-wide queue and
 * publishes them one at a time to the UI thread, where subclasses apply them to a fragment's
 * adapter. The loop runs until the task is cancelled or the fragment is collected, and waits while
 * the adapter is missing. On finish or cancel, the fragment's empty view and adapter are refreshed
 * and the queue and fragment references are dropped.
 */
package com.pridefen.uem.encryption.fragments.updaters;

import android.os.AsyncTask;

import com.pridefen.uem.encryption.crypto.CryptStatusUpdateInfo;
import com.pridefen.uem.encryption.fragments.BaseCPMListFragment;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.queue.CryptUpdateQueueCommon;

import java.lang.ref.WeakReference;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public abstract class UpdateTask extends AsyncTask<Void, CryptStatusUpdateInfo, Void> {

    /**
     * The queue is shared with every other task that uses the singleton, so each update is taken
     * by only one task.
     */
    protected BlockingQueue<CryptStatusUpdateInfo> queue;
    /**
     * Held weakly so a running task does not keep a destroyed fragment alive; every use checks it
     * for null.
     */
    protected WeakReference<BaseCPMListFragment> apiProvider;

    public UpdateTask(BaseCPMListFragment provider){
        queue = CryptUpdateQueueCommon.getInstance().getQueue();
        this.apiProvider = new WeakReference<BaseCPMListFragment>(provider);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... voids) {

        CryptStatusUpdateInfo updateInfo = null;

        while (!isCancelled() && apiProvider.get()!= null) {

            BaseCPMListFragment provider = apiProvider.get();
            if (provider == null) break;

            //wait if adapter null
            if (provider.getAdapter() == null) {
                try {
                    // Polls every 50 ms until the fragment has an adapter, because an update could
                    // not be applied without one.
                    TimeUnit.MILLISECONDS.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }

            updateInfo = null;
            try {
                // blocks until an update is available in the queue
                updateInfo = queue.take();
            } catch (InterruptedException e) {
                Log.i("encryption.UI", getClass().getSimpleName() + " CryptStatusUpdateInfo taking was interrupted");
            }
            if(updateInfo != null)
                publishProgress(updateInfo);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (apiProvider.get() == null) return;
        if (apiProvider.get().getAdapter() != null) {
            apiProvider.get().updateEmptyViewVisibility();
            apiProvider.get().getAdapter().notifyDataSetChanged();
        }
        super.onPostExecute(aVoid);
        releaseResources();
    }

    @Override
    protected void onCancelled() {
        if ( apiProvider.get() == null) return;
        if (apiProvider.get().getAdapter() != null) {
            apiProvider.get().updateEmptyViewVisibility();
            apiProvider.get().getAdapter().notifyDataSetChanged();
        }
        Log.i("encryption.UI", getClass().getSimpleName() + " is canceled");
        super.onCancelled();
        releaseResources();
    }

    /**
     * Drops the queue and the fragment reference. Both end paths call it last, after the list has
     * been refreshed.
     */
    private void releaseResources(){
        queue = null;
        apiProvider = null;
    }
}
