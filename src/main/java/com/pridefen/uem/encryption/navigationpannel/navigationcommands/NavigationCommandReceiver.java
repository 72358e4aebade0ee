/*
 * Target that commands call to show each navigation section; every section method takes a state
 * bundle and a withHistory flag.
 */
package com.pridefen.uem.encryption.navigationpannel.navigationcommands;

import android.os.Bundle;

public interface NavigationCommandReceiver {

    void navigateBookmarks(Bundle bundle, boolean withHistory);
    void navigateInternalStorage(Bundle bundle, boolean withHistory);
    void navigateExternalStorage(Bundle bundle, boolean withHistory);
    void navigateDecrypted(Bundle bundle, boolean withHistory);
    void navigateFailurelogs(Bundle bundle, boolean withHistory);
    void navigateOperations(Bundle bundle, boolean withHistory);
    void navigateRunningOperations(Bundle bundle, boolean withHistory);
    void navigateAddCloud(Bundle bundle, boolean withHistory);
    void navigateGenericCloud(Bundle bundle, boolean withHistory);

    /**
     * These two take no bundle, unlike the section methods above, and report their outcome as a
     * boolean.
     */
    boolean navigatePrevious();
    boolean navigateLevelUp();
}
