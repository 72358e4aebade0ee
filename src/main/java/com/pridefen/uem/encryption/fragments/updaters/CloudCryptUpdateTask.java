/*
 * Applies crypt-status updates for cloud items to the list adapter. The inherited background loop
 * publishes each queued update, and this callback runs on the UI thread and hands it to the
 * adapter's status updater.
 */
package com.pridefen.uem.encryption.fragments.updaters;

import com.pridefen.uem.encryption.crypto.CryptStatusUpdateInfo;
import com.pridefen.uem.encryption.fragments.BaseCPMListFragment;

public class CloudCryptUpdateTask extends UpdateTask {

    public CloudCryptUpdateTask(BaseCPMListFragment provider) {

        super(provider);

    }

    @Override
    protected void onProgressUpdate(CryptStatusUpdateInfo... values) {

        if (isCancelled()) return;
        if (apiProvider.get() == null) return;
        if (apiProvider.get().getAdapter() == null) return;
        if (values == null) return;
        if (values.length == 0) return;

        // Only the first value is used because the background loop publishes one update per call.
        CryptStatusUpdateInfo updateInfoForSingleItem = values[0];
        apiProvider.get().getAdapter().getItemCryptStatusUpdater().
                updateCloudItemCryptStatus(updateInfoForSingleItem);

        super.onProgressUpdate(values);
    }
}
