/*
 * Background task that marks each of an adapter's items as bookmarked or not, by looking up a
 * BMark built from the item header in a BookmarksManager. It works on a snapshot of the item list
 * and writes into the shared item objects. On the UI thread it asks the adapter to redraw
 * everything every 7 items and once more at the end.
 */
package com.pridefen.uem.encryption.fragments.adapter.itemsanalyzer;

import android.os.AsyncTask;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.bookmark.BMark;
import com.pridefen.uem.encryption.bookmark.BookmarksManager;
import com.pridefen.uem.encryption.fragments.adapter.AbstractIconifiedTextRecyclerViewAdapter;
import com.pridefen.uem.encryption.item.IconifiedListItem;
import com.pridefen.uem.encryption.item.IconifiedListItemHeader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MarkStateQualifier extends AsyncTask<Void, Void, Void> {
    public BookmarksManager bookmarksManager;
    public WeakReference<AbstractIconifiedTextRecyclerViewAdapter> adapterWR;

    public WeakReference<AbstractIconifiedTextRecyclerViewAdapter> getAdapterWR() {
        return adapterWR;
    }

    public void setAdapterWR(WeakReference<AbstractIconifiedTextRecyclerViewAdapter> adapterWR) {
        this.adapterWR = adapterWR;
    }

    public BookmarksManager getBookmarksManager() {
        return bookmarksManager;
    }

    public void setBookmarksManager(BookmarksManager bookmarksManager) {
        this.bookmarksManager = bookmarksManager;
    }

    public MarkStateQualifier(AbstractIconifiedTextRecyclerViewAdapter adapter) {
        setAdapterWR(new WeakReference<AbstractIconifiedTextRecyclerViewAdapter>(adapter));
        setBookmarksManager(new BookmarksManager(EncryptionApplication.getAppContext()));
    }

    @Override
    public Void doInBackground(Void... params) {
        // If the adapter has already been collected, there is nothing to mark.
        if(getAdapterWR().get() == null) return null;

        // Snapshot copy, so the loop uses a fixed list while setBookMarked changes the items the
        // adapter shows.
        ArrayList<IconifiedListItem> tempAllItemsList = new ArrayList<>(getAdapterWR().get().getAllItems());

        for (int i = 0; i < tempAllItemsList.size(); i++) {
            if (isCancelled()) return null;

            IconifiedListItem item = tempAllItemsList.get(i);

            if (i > 0 && i % 7 == 0)  {
                // Both values are null; onProgressUpdate ignores them and redraws the whole list,
                // at i = 7, 14, 21 and so on.
                publishProgress(null, null);
            }

            IconifiedListItemHeader itemHeader = item.getItemHeader();
            BMark mark = new BMark(itemHeader);
            item.setBookMarked(getBookmarksManager().isBookmarked(mark));
        }
        return null;
    }

    @Override
    public void onProgressUpdate(Void... values) {
        // Runs on the UI thread and returns when the adapter is gone.
        if (getAdapterWR().get() == null) return;
        getAdapterWR().get().notifyDataSetChanged();
        super.onProgressUpdate(values);
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if(getAdapterWR().get() == null) return;
        getAdapterWR().get().notifyDataSetChanged();
    }
}
