/*
 * Hands out one ScrollInfoProvider per local storage type and one per cloud storage from a single
 * shared instance. Each provider is created on first request and the same one is returned
 * afterwards, so cached scroll positions last as long as this holder. NavigationEngine fetches
 * providers here to clear scroll entries on Goto.
 */
package com.pridefen.uem.encryption.navigationpannel.engine;

import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.enums.StorageType;

import java.util.HashMap;
import java.util.Map;

public class NavigationScrollInfoHolder {


    /**
     * Created lazily by the first getInstance call.
     */
    private static volatile NavigationScrollInfoHolder instance;

    private Map<StorageType, ScrollInfoProvider> localScrollInfoProviders;
    private Map<CloudStorages, ScrollInfoProvider> cloudScrollInfoProviders;

    private NavigationScrollInfoHolder() {
        localScrollInfoProviders = new HashMap<>();
        cloudScrollInfoProviders = new HashMap<>();
    }

    public static final NavigationScrollInfoHolder getInstance() {
        if (instance == null) {
            instance = new NavigationScrollInfoHolder();
        }
        return instance;
    }

    public ScrollInfoProvider getLocalScrollInfoProvider(StorageType storageType) {
        if (storageType == null) {
            throw new IllegalArgumentException(" storageType is empty");
        }
        // Only Internal and External count as local; any other StorageType throws instead of
        // getting a provider, while cloud providers are kept separately, keyed by CloudStorages.
        if (!storageType.equals(StorageType.Internal) && !storageType.equals(StorageType.External)) {
            throw new IllegalArgumentException(" storagete type " + storageType + " is not local storage");
        }
        if (localScrollInfoProviders.get(storageType) == null) {
            ScrollInfoProvider scrollCacheInfoProvider = new GenericScrollInfoProvider();
            localScrollInfoProviders.put(storageType, scrollCacheInfoProvider);
        }
        return localScrollInfoProviders.get(storageType);
    }

    public ScrollInfoProvider getCloudScrollInfoProvider(CloudStorages cloudStorage) {
        if (cloudStorage == null) {
            throw new IllegalArgumentException(" cloudStorage parameter is empty");
        }
        if (cloudScrollInfoProviders.get(cloudStorage) == null) {
            ScrollInfoProvider scrollCacheInfoProvider = new GenericScrollInfoProvider();
            cloudScrollInfoProviders.put(cloudStorage, scrollCacheInfoProvider);
        }
        return cloudScrollInfoProviders.get(cloudStorage);
    }
}
