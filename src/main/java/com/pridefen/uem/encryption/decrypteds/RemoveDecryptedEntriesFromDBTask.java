/*
 * Drains the shared DecryptedEntriesQueue on a background thread and deletes each drained entry
 * from the database through DecryptedEntriesManager. When the task finishes or is cancelled, it
 * broadcasts a decrypteds-list update and refreshes the navigation panel on the UI thread.
 */
package com.pridefen.uem.encryption.decrypteds;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.pridefen.uem.encryption.navigationpannel.NavigationManager;

import java.util.ArrayList;
import java.util.List;

public class RemoveDecryptedEntriesFromDBTask extends AsyncTask<Void, Void, Void> {
    private Context context;


    public RemoveDecryptedEntriesFromDBTask(Context context) {
        this.context = context;
    }


    @Override
    protected Void doInBackground(Void... params) {
        // The queue is copied first, and then only those copied entries are removed from it.
        // Entries added while this runs stay queued for a later task. An empty snapshot skips the
        // manager entirely.
        ArrayList<DecryptedEntry> entriesForDeleteFromDB = new ArrayList<>(DecryptedEntriesQueue.getInstance().getQueue());
        DecryptedEntriesQueue.getInstance().getQueue().removeAll(entriesForDeleteFromDB);
        if (entriesForDeleteFromDB.size() == 0)
            return null;
        removeDecryptedEntries(entriesForDeleteFromDB);
        return null;
    }


    /**
     * Runs the same refresh as onPostExecute, so the list and panel still update when the task is
     * cancelled.
     */
    @Override
    protected void onCancelled() {
        sendOperationEventIntent();
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.pridefen.enryption.broadcast.UPDATE_DECRYPTEDS_LIST_ACTION"));
        NavigationManager.updateNavigationPanel(context);
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        sendOperationEventIntent();
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.pridefen.enryption.broadcast.UPDATE_DECRYPTEDS_LIST_ACTION"));
        NavigationManager.updateNavigationPanel(context);
        super.onPostExecute(aVoid);
    }

    /**
     * One manager is created per run and reused for every entry.
     */
    private void removeDecryptedEntries(List<DecryptedEntry> decryptedEntriesForRemoving) {
        DecryptedEntriesManager manager = new DecryptedEntriesManager(context);
        for (DecryptedEntry decryptedEntry : decryptedEntriesForRemoving) {
            manager.deleteDecryptedEntry(decryptedEntry);
        }
    }

    private void sendOperationEventIntent() {
    }
}
