/*
 * Wraps the system StorageManager for a context; getInstance builds a fresh instance and fetches
 * the manager before returning it, so callers receive it already initialised.
 */
package com.pridefen.uem.encryption.storage;

import android.content.Context;
import android.os.storage.StorageManager;

public class StorageAPI {

    private Context context;
    private StorageManager manager;

    private StorageAPI(Context context) {
        this.context = context;
    }

    private void init() {
        manager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
    }

    public static StorageAPI getInstance(Context context) {
        StorageAPI instance = new StorageAPI(context);
        instance.init();
        return instance;
    }

    public void printStorageInfoToLog(){
    }

}
