/*
 * Applies crypt-status updates for device items to the list adapter on the UI thread, passing the
 * fragment's current folder along with each update published by the inherited background loop.
 */
package com.pridefen.uem.encryption.fragments.updaters;

import com.pridefen.uem.encryption.crypto.CryptStatusUpdateInfo;
import com.pridefen.uem.encryption.fragments.BaseCPMListFragment;

import java.io.File;

public class DeviceCryptUpdateTask extends UpdateTask {

    public DeviceCryptUpdateTask(BaseCPMListFragment provider){

        super(provider);

    }

    @Override
    protected void onProgressUpdate(CryptStatusUpdateInfo... values) {

        if(isCancelled()) return;
        if(apiProvider.get() == null) return;
        if(apiProvider.get().getAdapter()==null) return;
        if(values == null) return;
        if(values .length==0) return;

        // The folder is read at the moment each update arrives, so it follows the folder currently
        // shown.
        File currentFolder = apiProvider.get().getCurrentFolder();
        CryptStatusUpdateInfo updateInfoForSingleItem = values[0];
        apiProvider.get().getAdapter().getItemCryptStatusUpdater().
                updateDeviceItemCryptStatus(updateInfoForSingleItem, currentFolder);

        super.onProgressUpdate(values);
    }
}
