/*
 * Keeps the cloud UI updater for a UI section and manages its receiver registration. Adding an
 * updater unregisters and detaches every previous one and clears the map, so it holds at most one
 * entry. releaseResources does the same teardown and drops the map, which the lazy getter
 * recreates on next use.
 */
package com.pridefen.uem.encryption.fragments.updaters;

import com.pridefen.uem.encryption.ResourceReleaser;
import com.pridefen.uem.encryption.navigationpath.UISection;

import java.util.Collections;

import java.util.HashMap;
import java.util.Map;

public class CloudUIUpdatersCashHolder implements ResourceReleaser {


    /**
     * A synchronized map created lazily. All access goes through the getter except in
     * releaseResources, which checks for null itself.
     */
    private Map<UISection, CloudOperationsUIUpdater> cloudOperationsUIUpdaterHashMap;

    private Map<UISection, CloudOperationsUIUpdater> getCloudOperationsUIUpdaterHashMap(){
        if(cloudOperationsUIUpdaterHashMap == null)
            cloudOperationsUIUpdaterHashMap = Collections.synchronizedMap(
                    new HashMap<UISection, CloudOperationsUIUpdater>());
        return cloudOperationsUIUpdaterHashMap;
    }

    public CloudOperationsUIUpdater getCloudUIUpdater(UISection uiSection){
        return getCloudOperationsUIUpdaterHashMap().get(uiSection);
    }

    public void addCloudUIUpdater(UISection uiSection,
                                  CloudOperationsUIUpdater cloudOperationsUIUpdater) {

        // only one updater is kept; previous ones are detached first
        for(CloudOperationsUIUpdater cloudOperationsUIUpdaterValue :
                getCloudOperationsUIUpdaterHashMap().values()) {
            cloudOperationsUIUpdaterValue.unregisterCloudUIUpdateReceiver();
            cloudOperationsUIUpdaterValue.setFragment(null);
        }
        getCloudOperationsUIUpdaterHashMap().clear();
        getCloudOperationsUIUpdaterHashMap().put(uiSection, cloudOperationsUIUpdater);
    }

    /**
     * Does nothing if the given section has no updater.
     */
    public void updateFragmentApiProviderInUIUpdater(UISection uiSection,
                                                     FragmentListApiProvider fragmentListApiProvider){
        CloudOperationsUIUpdater cloudOperationsUIUpdater = getCloudUIUpdater(uiSection);
        if(cloudOperationsUIUpdater != null){
            cloudOperationsUIUpdater.setFragment(fragmentListApiProvider);
        }
    }

    @Override
    public void releaseResources() {
        if(cloudOperationsUIUpdaterHashMap == null) return;
        for(CloudOperationsUIUpdater cloudOperationsUIUpdater:
        cloudOperationsUIUpdaterHashMap.values()){
            cloudOperationsUIUpdater.unregisterCloudUIUpdateReceiver();
            cloudOperationsUIUpdater.setFragment(null);
        }
        // Dropping the map lets a later call to the getter start from an empty one.
        cloudOperationsUIUpdaterHashMap = null;
    }
}
