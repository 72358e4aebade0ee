/*
 * Runs a cloud download as a background task that tracks progress and notifications. The
 * constructor fixes the operation type to DOWNLOAD, builds a progress receiver for that type and
 * gets the PowerManager. onPreExecute registers the receiver for local broadcasts and creates a
 * partial wake lock before the base setup runs. unregisterUpdateReceiver undoes the registration
 * and clears the download notification. determineCloudConflictStates compares a stored file
 * record, the cloud's current properties and the local file to flag conflicts.
 */
package com.pridefen.uem.encryption.cloud.tasks;

import android.content.Context;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.pridefen.uem.encryption.broadcastreceiver.NotificationsUpdateReceiver;
import com.pridefen.uem.encryption.cloud.CloudFileProperties;
import com.pridefen.uem.encryption.enums.CloudFilesConflictStates;
import com.pridefen.uem.encryption.orm.model.CloudFileMetadataORM;
import com.pridefen.uem.encryption.tasks.LongRunningOperationWithService;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.io.File;
import java.util.HashSet;

public class CloudDownloadTask extends AbstractCloudOperationTask implements LongRunningOperationWithService {

	private static final String TAG_WAKE_LOCK_DOWNLOAD = "wake_lock_download";

	public CloudDownloadTask(Context appContext) {
		super();
		// The receiver on the next line is built from typeOfOperation, so this assignment must
		// come first.
		typeOfOperation = operationUpdaterAndItemMarkers = ProgressUtils.OperationType.DOWNLOAD;
		context = appContext;
		nuReceiver = new NotificationsUpdateReceiver(typeOfOperation, appContext);
		pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
	}

	@Override
	protected void onPreExecute() {
		if (context != null)
			LocalBroadcastManager.getInstance(context).registerReceiver(nuReceiver, new IntentFilter("com.pridefen.uem.encryption,broadcast.ACTION_PROGRESS_UPDATE_DOWNLOAD"));
		// The wake lock is only created here, not acquired.
		wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG_WAKE_LOCK_DOWNLOAD);
		super.onPreExecute();
	}

	@Override
	public void unregisterUpdateReceiver() {
		// The notification is cancelled before unregistering, so it is cleared even when
		// unregistering throws.
		NotificationManagerCompat.from(context).cancel(NotificationsUpdateReceiver.NOTIFICATION_DOWNLOADING);
		try {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(nuReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

    /**
     * Returns an empty set when no rule matches. A revision is compared only when the file is
     * downloaded and cloud properties exist, ignoring case, so "A1" and "a1" do not conflict. Null
     * or deleted cloud properties always add NoVersionInCloud. Example: a downloaded file whose
     * cloud item was deleted and whose local lastModified is later than the stored creation date
     * gets NoVersionInCloud and LocalFileModified, and may also get DifRevisionInCloud from the
     * revision check.
     */
    protected HashSet<CloudFilesConflictStates> determineCloudConflictStates(CloudFileMetadataORM cloudFileORM, CloudFileProperties fileFromCloudPropertiesFromCloud, File downloadedFile)
	{
		final HashSet<CloudFilesConflictStates> cloudStatesMap = new HashSet<CloudFilesConflictStates>();

		if(cloudFileORM.isDownloaded() && fileFromCloudPropertiesFromCloud != null)
		{
			if( !cloudFileORM.getRevision().equalsIgnoreCase(fileFromCloudPropertiesFromCloud.getRevision()))
				cloudStatesMap.add(CloudFilesConflictStates.DifRevisionInCloud);
		}
		if( fileFromCloudPropertiesFromCloud == null || fileFromCloudPropertiesFromCloud.isDeleted() )
			cloudStatesMap.add(CloudFilesConflictStates.NoVersionInCloud);
		// Because of short-circuiting, downloadedFile is read only for records marked as
		// downloaded.
		if( cloudFileORM.isDownloaded() && ( cloudFileORM.getLocalFileCreationDate() < downloadedFile.lastModified()) )
			cloudStatesMap.add(CloudFilesConflictStates.LocalFileModified);
		return cloudStatesMap;
	}

}
