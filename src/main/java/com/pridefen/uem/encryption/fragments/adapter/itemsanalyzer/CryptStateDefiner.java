/*
 * Background task that recomputes the crypt flags of every downloaded item that is not a folder,
 * then tells the adapter which rows changed. The constructor snapshots the adapter's item list on
 * the calling thread. doInBackground queries CPMFacade for each file path and writes the results
 * into the shared item objects. The progress and completion callbacks run on the UI thread and
 * notify the adapter only if it still exists and is not utilized.
 */
package com.pridefen.uem.encryption.fragments.adapter.itemsanalyzer;

import android.os.AsyncTask;

import com.pridefen.uem.encryption.crypto.engine.AutoCryptionEngine;
import com.pridefen.uem.encryption.crypto.facade.CPMFacade;
import com.pridefen.uem.encryption.fragments.adapter.AbstractIconifiedTextRecyclerViewAdapter;
import com.pridefen.uem.encryption.item.IconifiedListItem;
import com.pridefen.uem.encryption.log.Log;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CryptStateDefiner extends AsyncTask<Void, Integer, Void> {

    public WeakReference<AbstractIconifiedTextRecyclerViewAdapter> adapterWR;

    public ArrayList<IconifiedListItem> tempAllItemsList;

    public WeakReference<AbstractIconifiedTextRecyclerViewAdapter> getAdapterWR() {
        return adapterWR;
    }

    public void setAdapterWR(WeakReference<AbstractIconifiedTextRecyclerViewAdapter> adapterWR) {
        this.adapterWR = adapterWR;
    }

    public ArrayList<IconifiedListItem> getTempAllItemsList() {
        return tempAllItemsList;
    }

    public void setTempAllItemsList(ArrayList<IconifiedListItem> tempAllItemsList) {
        this.tempAllItemsList = tempAllItemsList;
    }
    public CryptStateDefiner(AbstractIconifiedTextRecyclerViewAdapter adapter) {
        this.adapterWR = new WeakReference<AbstractIconifiedTextRecyclerViewAdapter>(adapter);
        // Shallow copy: the loop iterates a fixed list, but the setters below change the same item
        // objects the adapter shows.
        tempAllItemsList = new ArrayList<IconifiedListItem>(adapterWR.get().getAllItems());
    }

    @Override
    public Void doInBackground(Void... params) {
        long start = System.currentTimeMillis();

        // Set once any item is updated and never reset, so every later batch boundary publishes.
        boolean updated = false;

        for (int i = 0; i < tempAllItemsList.size(); i++) {

            // Every 6th index publishes a range of 7 starting 6 back; at i = 12 this is
            // notifyItemRangeChanged(6, 7), covering positions 6 to 12. Items after the last
            // boundary are covered by notifyDataSetChanged in onPostExecute.
            if (i > 0 && i % 6 == 0)  {
                if (updated) {
                    publishProgress(i - 6, 7);
                }
            }
            // Cancellation stops before the next item; AsyncTask then skips onPostExecute.
            if (isCancelled()) return null;

            IconifiedListItem item = tempAllItemsList.get(i);
            if (!item.isFolder() && item.isDownloaded())  {
                if (item.getPath_on_device() == null) continue;

                File encryptedFile = new File(item.getPath_on_device());
                int fileCryptionState = CPMFacade.getFileCryptionStateExtended(AutoCryptionEngine.getInstance(), encryptedFile.getPath());

                // For state 40 the item gets extra state 40, encrypted true and decryptable false.
                // State 8 gives extra 0, encrypted and decryptable. State 1 gives extra 0 and not
                // encrypted.
                item.setExtraCryptState(fileCryptionState > 32 ? fileCryptionState : 0);
                item.setEncrypted(fileCryptionState != 1);
                item.setDecryptable(fileCryptionState == 8);
                item.setEncryptionMode(CPMFacade.getFileEncryptionMode(encryptedFile.getPath()));
                updated = true;
            }
        }

        Log.i("encryption.UI", "RecyclerView adapter: crypt state definition of " + tempAllItemsList.size() + " items has taken " + (System.currentTimeMillis() - start) + " milliseconds");
        return null;
    }

    @Override
    public void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        if(adapterWR.get() != null && !adapterWR.get().isUtilized())
            adapterWR.get().notifyItemRangeChanged(values[0], values[1]);
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if(adapterWR.get() != null && !adapterWR.get().isUtilized())
            adapterWR.get().notifyDataSetChanged();
    }
}
