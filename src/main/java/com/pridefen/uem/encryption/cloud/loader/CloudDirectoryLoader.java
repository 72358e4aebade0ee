package com.pridefen.uem.encryption.cloud.loader;

import android.app.Activity;
import android.support.v4.content.ContextCompat;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.ResourceReleaser;
import com.pridefen.uem.encryption.enums.CloudPathType;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.item.IconifiedListItem;
import com.pridefen.uem.encryption.loader.AbstractESLoader;
import com.pridefen.uem.encryption.loader.CloudDirectoryContents;
import com.pridefen.uem.encryption.loader.DirectoryContents;
import com.pridefen.uem.encryption.loader.FileSystemContents;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.utils.PridefenFileUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * Cloud storages loader.
 * <br/>
 * Loads cloud directory listings as {@link CloudDirectoryContents}.
 *
 * @see AbstractESLoader
 * @see com.pridefen.uem.encryption.loader.DirectoryContents
 * @see com.pridefen.uem.encryption.loader.FileSystemContents
 */
public class CloudDirectoryLoader extends AbstractESLoader {

    private Activity activity;
    private CloudLoaderCanceler cloudLoaderCanceler;

    /**
     * Each loading element will return its result files here.
     */
    private List<IconifiedListItem> resultCloudFiles;

    private DirectoryContents resultData;
    private InitCloudData initCloudData;
    private long loadSpeedTestTime = 0;
    private long startLoadingTime = 0;

    /**
     * Creates a new instance.
     */
    public CloudDirectoryLoader(Activity context, InitCloudData initCloudData) {
        super(context);
        this.activity = context;
        this.initCloudData = initCloudData;

        // Each loader instance starts with its own empty icon cache.
        iconsCache = new HashMap<>();
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override
    protected void onStartLoading() {
        // Cached data is shown at once, even if a reload follows below.
        if (resultData != null) {
            // Deliver any previously loaded data immediately.
            deliverResult(resultData);
        }

        // Has something interesting in the configuration changed since we
        // last built the app list?
        boolean configChange = takeContentChanged();

        // A reload runs only when content changed or nothing has been loaded yet.
        if (configChange || resultData == null) {
            // If the data has changed or is not currently available, start
            // a load.
            forceLoad();
        }

        super.onStartLoading();
    }

    /**
     * This is where the bulk of our work is done. This function is
     * called in a background thread and should generate a new set of
     * data to be published by the loader.
     */
    @Override
    public FileSystemContents loadInBackground() {
        // Both timestamps mark the load start; startLoadingTime feeds the total-time log below.
        loadSpeedTestTime = System.currentTimeMillis();
        startLoadingTime = loadSpeedTestTime;
        Log.d("encryption.UI", this.getClass().getSimpleName() + "loadInBackground() called. Loader ID =" + getId() + " time = " + PridefenFileUtils.formatDateWithSeconds(appContext, System.currentTimeMillis()));
        CloudDirectoryContents cloudDirectoryContents = new CloudDirectoryContents();

        // Icons are resolved from the activity on every load, so theme or resource changes take
        // effect on the next load.
        emptyFolderIcon = ContextCompat.getDrawable(activity, R.drawable.ic_folder_empty);
        fullFolderIcon = ContextCompat.getDrawable(activity, R.drawable.ic_folder);
        fileIcon = ContextCompat.getDrawable(activity, R.drawable.ic_file_unknownfile);


        // Start out with a list
        CloudStorages cloudStorageType = initCloudData.getCloudStorageType();

        // A fresh list and canceler per load, so results and a cancel flag from an earlier load
        // never carry over.
        resultCloudFiles = new ArrayList<IconifiedListItem>();
        cloudLoaderCanceler = new CloudLoaderCanceler();
        CloudLoaderUnit cloudLoaderUnit = new CloudLoaderUnit(cloudStorageType, initCloudData, true, cloudLoaderCanceler);

        List<IconifiedListItem> cloudFiles = cloudLoaderUnit.loadData(cloudDirectoryContents);
        // A null result from the unit leaves an empty list rather than failing the load.
        if (cloudFiles != null) {
            resultCloudFiles.addAll(cloudFiles);
        }
        // Sort the list.
        Collections.sort(resultCloudFiles);
        cloudDirectoryContents.setCloudFiles(resultCloudFiles);
        // Elapsed milliseconds are formatted as a date, so hours are dropped: 83450 ms prints as
        // "01:23:450".
        Log.d("encryption.speedtest", "Speedtest: result of loading sended to UI, total load time = " + DateFormatUtils.format(System.currentTimeMillis() - startLoadingTime, "mm:ss:SS"));

        return cloudDirectoryContents;
    }


    /**
     * Called when there is new data to deliver to the client. The
     * super class will take care of delivering it; the implementation
     * here just adds a little more logic.
     */
    @Override
    public void deliverResult(DirectoryContents data) {
        // After a reset nobody takes the result, so it is freed here and not stored.
        if (isReset()) {
            // An async query came in while the loader is stopped.  We
            // don't need the result.
            if (data != null) {
                releaseResources(data);
            }
            return;
        }
        // The previous result is held until the new one has been delivered.
        DirectoryContents oldData = resultData;
        resultData = data;

        if (isStarted()) {
            // If the Loader is currently started, we can immediately
            // deliver its results.
            super.deliverResult(data);
        }

        // At this point we can release the resources associated with
        // the old data if needed; now that the new result is delivered we
        // know that it is no longer in use.
        if (oldData != null && oldData != data) {
            // The identity check stops the data just delivered from being released when the same
            // object arrives twice.
            releaseResources(oldData);
        }
    }


    /**
     * Handles a request to stop the Loader.
     */
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * Handles a request to cancel a load.
     */
    @Override
    public void onCanceled(DirectoryContents data) {
        // A cancelled result is never delivered, so its resources are freed here.
        super.onCanceled(data);

        // At this point we can release the resources associated with the data
        // if needed.

        releaseResources(data);
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override
    protected void onReset() {
        // Ensure the loader is stopped
        onStopLoading();


        // At this point we can release the resources associated with the data
        // if needed.

        if (resultData != null) {
            // Clearing resultData makes the next onStartLoading force a fresh load.
            releaseResources(resultData);
            resultData = null;
        }

    }


    /**
     * Helper function to take care of releasing resources associated
     * with an actively loaded data set.
     */
    private void releaseResources(DirectoryContents data) {
        // Every DirectoryContents passed here must implement ResourceReleaser, or the cast throws
        // ClassCastException; null is ignored.
        if (data != null) {
            ((ResourceReleaser) data).releaseResources();
        }
    }


    /**
     * Collects the data needed to load a cloud directory: the storage type,
     * the path on the cloud and the path shown to the user.
     */
    public static class InitCloudData {


        CloudStorages cloudStorageType;
        String path_of_IDs;
        String path_on_cloud;
        String user_visible_path;
        boolean goOnline;
        boolean goToNavigation;


        public InitCloudData(CloudStorages cloudStorageType, String path, String user_visible_path) {
            this.cloudStorageType = cloudStorageType;
            // For network-type storages the path holds IDs; only its last segment is kept as
            // path_on_cloud, so "a/b/c" gives "c". Otherwise path_of_IDs stays null.
            if (cloudStorageType.getPathType().equals(CloudPathType.Network)) {
                this.path_of_IDs = path;
                this.path_on_cloud = FilenameUtils.getName(path);
            } else {
                this.path_on_cloud = path;
            }
            this.user_visible_path = user_visible_path;
        }

        public CloudStorages getCloudStorageType() {
            return cloudStorageType;
        }

        public void setCloudStorageType(CloudStorages cloudStorageType) {
            this.cloudStorageType = cloudStorageType;
        }

        public String getPath_on_cloud() {
            return path_on_cloud;
        }

        public void setPath_on_cloud(String path_on_cloud) {
            this.path_on_cloud = path_on_cloud;
        }

        public boolean isGoOnline() {
            return goOnline;
        }

        public void setGoOnline(boolean goOnline) {
            this.goOnline = goOnline;
        }

        public boolean isGoToNavigation() {
            return goToNavigation;
        }

        public void setGoToNavigation(boolean goToNavigation) {
            this.goToNavigation = goToNavigation;
        }

        public String getPath_of_IDs() {
            return path_of_IDs;
        }

        public String getUser_visible_path() {
            return user_visible_path;
        }
    }


    /**
     * Affects only the next loadInBackground; it does not start a load itself.
     */
    public void setInitCloudData(InitCloudData initCloudData) {
        this.initCloudData = initCloudData;
    }





}
