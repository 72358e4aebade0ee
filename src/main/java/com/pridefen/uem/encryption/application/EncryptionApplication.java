/*
 * Process-wide Application subclass for the app. onCreate stores a static context, compares the
 * saved version code with the installed one, initialises MIME types, resets the key manager,
 * clears the encryption cache, registers broadcast receivers and builds the operations manager.
 * The fragment list cache, navigation cache, cloud UI updater holder and serial executor are
 * created lazily by their getters. releaseResources frees only the holders that already exist. The
 * static accessors read state set in onCreate, so they must not be called before the application
 * has been created.
 */
package com.pridefen.uem.encryption.application;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.pridefen.uem.encryption.broadcastreceiver.GlobalBroadcastReceiversHolder;
import com.pridefen.uem.encryption.broadcastreceiver.OperationEventReceiver;
import com.pridefen.uem.encryption.crypto.cmkey.KeyManager;
import com.pridefen.uem.encryption.fragments.FragmentListCacheHolder;
import com.pridefen.uem.encryption.fragments.FragmentListCacheHolderImpl;
import com.pridefen.uem.encryption.fragments.updaters.CloudUIUpdatersCashHolder;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.navigationpannel.navigationcache.NavigationCacheHolder;
import com.pridefen.uem.encryption.navigationpannel.navigationcache.NavigationCacheHolderImpl;
import com.pridefen.uem.encryption.operations.operationsmanager.OperationsManagerInternal;
import com.pridefen.uem.encryption.operations.operationsmanager.OperationsManagerInternalImpl;
import com.pridefen.uem.encryption.utils.PridefenFileUtils;
import com.pridefen.uem.encryption.utils.MimeTypes;
import com.pridefen.uem.encryption.utils.PreferenceUtils;
import com.squareup.leakcanary.RefWatcher;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class EncryptionApplication extends MultiDexApplication implements VersionCodeChangeListener {

    /**
     * Assigned once in onCreate and read by getAppContext and the no-argument getApplication; it
     * stays null until onCreate runs.
     */
    private static Context context;
    private GlobalBroadcastReceiversHolder broadcastReceiversHolder;
    private final OperationEventReceiver operationEventReceiver = new OperationEventReceiver();
    private RefWatcher refWatcher;
    private FragmentListCacheHolder fragmentListCacheHolder;
    private NavigationCacheHolder navigationCacheHolder;
    private CloudUIUpdatersCashHolder cloudUIUpdatersCashHolder;
    private OperationsManagerInternal operationManager;
    private Executor esSerialExecutor;

    /**
     * Works from any Context in this process because it goes through the application context. The
     * cast throws ClassCastException if the application object is of another class.
     */
    public static RefWatcher getRefWatcher(Context context) {
        EncryptionApplication application = (EncryptionApplication) context.getApplicationContext();
        return application.refWatcher;
    }

    /**
     * Set in onCreate and read by isAppOnForeground; calling that method earlier throws
     * NullPointerException.
     */
    ActivityManager am;


    @Override
    public void onCreate() {
        super.onCreate();


        // The guard keeps an existing value, so only the first onCreate stores the context.
        if (context == null) {
            context = getApplicationContext();
        }

        // Runs before the rest of setup. This object is both the context and the listener, so a
        // detected change is written back through onVersionCodeChange.
        checkVersionCode(this, this);
        MimeTypes.getInstance().initialize(this);
        am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        // Clears the first-start flag on the first launch; no other first-launch work is done
        // here.
        if (PreferenceUtils.isFirstStart(this)) {
            PreferenceUtils.setFirstStart(this, false);
        }
        // Both steps run on every process start, not only on the first launch.
        KeyManager.getInstance().reset(this);
        PridefenFileUtils.checkAndClearCryptionCache();

        broadcastReceiversHolder = new GlobalBroadcastReceiversHolder();
        // Local receivers are registered before global ones.
        broadcastReceiversHolder.registerAllLocalReceivers();
        broadcastReceiversHolder.registerGlobalReceivers();


        // Created last; getOperationManager returns null until this line has run.
        operationManager = new OperationsManagerInternalImpl(this);

    }


    @Override
    protected void attachBaseContext(Context base) {
        MultiDex.install(base);
        super.attachBaseContext(base);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.w(Constants.TAG_SYSTEM, "LOW MEMORY!!!!!");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        String levelStr = String.valueOf(level);
        // Turns known trim levels into readable text. Any other level keeps its numeric string, so
        // level 7 logs as "7".
        switch (level) {
            case TRIM_MEMORY_UI_HIDDEN:
                levelStr = "The process had been showing a user interface, and is no longer doing so";
                break;
            case TRIM_MEMORY_COMPLETE:
                levelStr = "The process is nearing the end of the background LRU list, and if more memory isn't found soon it will be killed";
                break;
            case TRIM_MEMORY_MODERATE:
                levelStr = "The process is around the middle of the background LRU list";
                break;
            case TRIM_MEMORY_BACKGROUND:
                levelStr = "The process has gone on to the LRU list";
                break;
            case TRIM_MEMORY_RUNNING_MODERATE:
                levelStr = "The device is running moderately low on memory";
                break;
            case TRIM_MEMORY_RUNNING_LOW:
                levelStr = "The device is running low on memory";
                break;
            case TRIM_MEMORY_RUNNING_CRITICAL:
                levelStr = "The device is running extremely low on memory";
                break;
        }
        Log.w(Constants.TAG_SYSTEM, "onTrimMemory. Memory level state: " + levelStr);
    }

    public void clearCache() {
    }

    @Override
    public void onTerminate() {
        Log.w(Constants.TAG_SYSTEM, "TERMINATED!!!!!");
        super.onTerminate();
    }

    public static EncryptionApplication getApplication(Context context) {
        return (EncryptionApplication) context.getApplicationContext();
    }

    /**
     * Created on first call. The single worker thread runs submitted tasks one at a time, in the
     * order they were submitted.
     */
    public Executor getEsSerialExecutor() {
        if (esSerialExecutor == null) {
            esSerialExecutor = Executors.newSingleThreadExecutor();
        }
        return esSerialExecutor;
    }

    public OperationsManagerInternal getOperationManager() {
        return operationManager;
    }

    public static Context getAppContext() {
        return EncryptionApplication.context;
    }

    /**
     * Goes through the static context, so it throws NullPointerException if called before
     * onCreate.
     */
    public static EncryptionApplication getApplication() {
        return EncryptionApplication.getApplication(EncryptionApplication.context);
    }


    /**
     * Created on the first call; later calls return the same instance.
     */
    public FragmentListCacheHolder getFragmentListCacheHolder() {
        if (fragmentListCacheHolder == null) {
            fragmentListCacheHolder = new FragmentListCacheHolderImpl();
        }
        return fragmentListCacheHolder;
    }

    public NavigationCacheHolder getNavigationCacheHolder() {
        if (navigationCacheHolder == null) {
            navigationCacheHolder = new NavigationCacheHolderImpl();
        }
        return navigationCacheHolder;
    }

    public CloudUIUpdatersCashHolder getCloudUIUpdatersCashHolder() {
        if (cloudUIUpdatersCashHolder == null) {
            cloudUIUpdatersCashHolder = new CloudUIUpdatersCashHolder();
        }
        return cloudUIUpdatersCashHolder;
    }


    /**
     * Skips holders whose getters were never called. The fields keep their references, so later
     * getter calls return the same, already released instances.
     */
    public void releaseResources() {
        if (navigationCacheHolder != null) {
            navigationCacheHolder.releaseResources();
        }
        if (fragmentListCacheHolder != null) {
            fragmentListCacheHolder.releaseResources();
        }
        if (operationManager != null) {
            operationManager.releaseResources();
        }
        if (cloudUIUpdatersCashHolder != null) {
            cloudUIUpdatersCashHolder.releaseResources();
        }
    }


    /**
     * Returns true only when a running process has IMPORTANCE_FOREGROUND and a name equal to the
     * package name, ignoring case. A process named "pkg:remote" does not match. A null process
     * list returns false.
     */
    public boolean isAppOnForeground() {
        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        final String packageName = getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equalsIgnoreCase(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only stores the new code, so the next check finds the two values equal and does not call the
     * listener.
     */
    @Override
    public void onVersionCodeChange(int oldVersionCode, int newVersionCode) {
        PreferenceUtils.setAppCurrentVersionCode(this, newVersionCode);
    }

    /**
     * If the package lookup fails, the saved code is used as the current code, so no change is
     * reported. When nothing has been saved yet (VERSION_CODE_NONE), the current code is stored
     * and the listener is not called; if the lookup also failed, -1 is stored. Example: saved 12
     * and installed 13 calls the listener with (12, 13).
     */
    @Override
    public void checkVersionCode(Context context, VersionCodeChangeListener listener) {
        int savedVersionCode = PreferenceUtils.getAppCurrentVersionCode(context);
        PackageInfo packageInfo = null;
        try {
            packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // check if the saved version code is set. If not, save the current version code
        int versionCode = (packageInfo == null) ? savedVersionCode : packageInfo.versionCode;
        if (savedVersionCode == VERSION_CODE_NONE) {
            PreferenceUtils.setAppCurrentVersionCode(this, versionCode);
            return;
        }

        // if saved version code differs from current version code, do call the listener
        if (savedVersionCode != versionCode && listener != null) {
            listener.onVersionCodeChange(savedVersionCode, versionCode);
        }
    }
}
