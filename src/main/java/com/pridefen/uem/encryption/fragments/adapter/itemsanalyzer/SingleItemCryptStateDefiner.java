/*
 * Background task that recomputes the crypt flags of one item, given by its position in a snapshot
 * of the adapter's list, then refreshes only that row. doInBackground returns the position on
 * success. It returns -1 when there is no argument, the position is out of range, or the item is a
 * folder, is not downloaded or has no device path. onPostExecute notifies the adapter only for a
 * non-negative result, and only while the adapter exists and is not utilized.
 */
package com.pridefen.uem.encryption.fragments.adapter.itemsanalyzer;

import android.os.AsyncTask;

import com.pridefen.uem.encryption.crypto.engine.AutoCryptionEngine;
import com.pridefen.uem.encryption.crypto.facade.CPMFacade;
import com.pridefen.uem.encryption.fragments.adapter.AbstractIconifiedTextRecyclerViewAdapter;
import com.pridefen.uem.encryption.item.IconifiedListItem;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SingleItemCryptStateDefiner extends AsyncTask<Integer, Void, Integer> {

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

    public SingleItemCryptStateDefiner(AbstractIconifiedTextRecyclerViewAdapter adapter) {
        setAdapterWR (new WeakReference<AbstractIconifiedTextRecyclerViewAdapter>(adapter));
        // Snapshot taken at construction; a position passed to execute refers to this list.
        setTempAllItemsList(new ArrayList<IconifiedListItem>(getAdapterWR().get().getAllItems()));
    }

    @Override
    public Integer doInBackground(Integer... params) {
        System.currentTimeMillis();

        if (params == null || params.length == 0) {
            return -1;
        }

        int index = params[0];
        // The valid range is 0 to size-1: with 5 items, index 5 is rejected, and an empty list
        // rejects every index.
        if (index < 0 || index > tempAllItemsList.size() - 1) {
            return -1;
        }

        IconifiedListItem item = tempAllItemsList.get(index);
        if (item.isFolder() || !item.isDownloaded())  {
            return -1;
        }
        if (item.getPath_on_device() == null) return -1;

        File encryptedFile = new File(item.getPath_on_device());
        int fileCryptionState = CPMFacade.getFileCryptionStateExtended(AutoCryptionEngine.getInstance(), encryptedFile.getPath());

        // Same mapping as the full-list task: a state above 32 is kept as extra state, any state
        // but 1 counts as encrypted, and only 8 is decryptable.
        item.setExtraCryptState(fileCryptionState > 32 ? fileCryptionState : 0);
        item.setEncrypted(fileCryptionState != 1);
        item.setDecryptable(fileCryptionState == 8);
        item.setEncryptionMode(CPMFacade.getFileEncryptionMode(encryptedFile.getPath()));

        return index;
    }

    @Override
    public void onPostExecute(Integer i) {
        super.onPostExecute(i);
        if(i != null && i >= 0 && getAdapterWR().get() != null && !getAdapterWR().get().isUtilized())
            adapterWR.get().notifyItemChanged(i);
    }
}
