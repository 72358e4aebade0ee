/*
 * Renames one cloud file or folder and keeps the local copy, the metadata database and the UI in
 * step with the result. The caller first sets the new name and the item with setNewName and
 * setItemToRename, then calls doWork(String) with the item's cloud path or ID. doWork checks for a
 * name clash, both in the cloud and in the local metadata database. It then renames either the
 * item in the cloud or only the local copy, and records any failure as a conflict in the progress
 * history. The fields carry the derived names, paths and resulting file properties between the
 * private helpers, so those helpers only work after doWork has filled them.
 */
package com.pridefen.uem.encryption.cloud.tasks.simpleoperations;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.broadcastreceiver.NotificationsUpdateReceiver;
import com.pridefen.uem.encryption.broadcastreceiver.UserInterfaceUpdateReceiver;
import com.pridefen.uem.encryption.cloud.CloudFileProperties;
import com.pridefen.uem.encryption.cloud.CloudOperationsResultHandlingUtils;
import com.pridefen.uem.encryption.cloud.CloudUtils;
import com.pridefen.uem.encryption.cloud.UploadDownloadBuffer;
import com.pridefen.uem.encryption.cloud.cloudmanagers.AbstractCloudManagerUnit;
import com.pridefen.uem.encryption.cloud.cloudmanagers.CloudManager;
import com.pridefen.uem.encryption.enums.CloudFilesConflictStates;
import com.pridefen.uem.encryption.enums.CloudPathType;
import com.pridefen.uem.encryption.exceptions.ESCloudOperationException;
import com.pridefen.uem.encryption.exceptions.ESOperationException;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.item.IconifiedListItem;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.orm.model.CloudFileMetadataORM;
import com.pridefen.uem.encryption.utils.DisplayUtils;
import com.pridefen.uem.encryption.utils.PridefenFileUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class RenameCloudFileOperation extends CommonCloudOperations {

	/**
	 * Full rename parameter built from the extensionless name by the item; the cloud unit receives
	 * it and conflict messages use its last path segment.
	 */
	private String newNameToPass;
	/**
	 * Name as given to setNewName, without extension; used for the local rename, bookmarks and the
	 * UI title.
	 */
	private String newNameExtensionless;
	/**
	 * Path of the renamed local copy; an empty or null value means there is no downloaded local
	 * file after the rename.
	 */
	private String newLocalFilePath;
	private String pathOrIDtoRename;
	private IconifiedListItem itemToRename;
	/**
	 * Properties after the rename: returned by the cloud unit, or read from the database and
	 * edited for a local-only rename.
	 */
	private CloudFileProperties renamedCFP;

	public RenameCloudFileOperation(CloudManager cloudManager) {
		super(cloudManager);
		this.cloudManager = cloudManager;
	}

	@Override
	public Object doWork() throws ESOperationException {
		return null;
	}

	@Override
	public Object doWork(UploadDownloadBuffer input) throws ESOperationException {
		return null;
	}

	@Override
	public void interrupt(Enum e) {
	}

	/**
	 * Sets startTime itself, replacing any value from setStartTime. itemToRename must already be
	 * set, or building the new name below fails.
	 */
	@Override
	public Object doWork(String input) throws ESOperationException {

		startTime = System.currentTimeMillis();
		Log.d("encryption.long_update", "CloudRename operation stared, time = " + startTime);

		pathOrIDtoRename = input;
		newNameToPass = itemToRename.get_item_rename_path_parameter(newNameExtensionless);
		newLocalFilePath = itemToRename.get_item_rename_local_path_parameter(newNameExtensionless);
		final Handler uiHandler = new Handler(Looper.getMainLooper());
		AbstractCloudManagerUnit cm = cloudManager.getCloudUnit();
		boolean alreadyExists;

		try {
			// The name clash is checked inside the parent: by the parent's cloud path for Standard
			// storage, and by the parent ID taken from the item's ID path for Network storage.
			switch (cloudManager.getCloudStorage().getPathType()) {
				case Standard:
					alreadyExists = cm.isFileFolderNameExists(FilenameUtils.getName(newNameToPass), FilenameUtils.getFullPathNoEndSeparator(itemToRename
							.getPath_on_cloud()), itemToRename.isFolder());
					break;
				case Network:
					alreadyExists = cm.isFileFolderNameExists(newNameToPass, FilenameUtils
							.getName(FilenameUtils.getPathNoEndSeparator(itemToRename.getPath_of_IDs())), itemToRename.isFolder());
					break;
				default:
					alreadyExists = false;
					break;
			}
		} catch (ESOperationException e) {
			alreadyExists = false;
			Log.w("encryption.cloudfiles", getClass().getSimpleName() + " failed to check if name already exists. Name: "
					+ newNameToPass);
		}

		if (!alreadyExists) {
			alreadyExists = checkFofFileNameInLocalDB();
		}

		boolean renameSuccess = false;
		// set when only the local copy was renamed
		boolean localRename = false;

		// On a clash nothing is renamed; the conflict is added to the history and the
		// notifications are refreshed.
		if (alreadyExists) {
			ConflictItem exception = new ConflictItem(pathOrIDtoRename,
					FilenameUtils.getName(newNameToPass),
					itemToRename.isFolder(),
					cloudManager.getCloudStorage(), longOperationType,
					ConflictItem.CloudError.ALREADY_EXISTS,
					newNameToPass + " already exists in this folder");
			ProgressUtils.addConflictToHistory(context, exception);
			LocalBroadcastManager.getInstance(context).sendBroadcast(
					NotificationsUpdateReceiver.getIntent(longOperationType, startTime));
		} else {
			// The item has no version in the cloud, so only the local copy and its metadata are
			// renamed.
			if (itemToRename.getConflictStates().contains(
					CloudFilesConflictStates.NoVersionInCloud)) {
				renameSuccess = performLocalFileRename();
				localRename = true;
			}

			else {
				try {
					renamedCFP = cm.renameItem(pathOrIDtoRename, newNameToPass,
							itemToRename.isFolder());
					renameSuccess = renamedCFP != null;
				} catch (ESCloudOperationException e) {
					ConflictItem.CloudError ce = e.getCloudError();
					boolean conflictAddableMeta = false;
					// When the cloud no longer has the item, an undownloaded entry is removed from
					// the UI. A downloaded one is marked NoVersionInCloud and renamed locally
					// instead.
					if (ce.equals(ConflictItem.CloudError.PATH_NOT_FOUND)) {
						if (!itemToRename.isDownloaded()) {
							CloudOperationsResultHandlingUtils.sendCloudUiUpdateRemoveItem(itemToRename.getItemHeader());
						} else {
							conflictAddableMeta = true;
							if (!alreadyExists) {
								renameSuccess = performLocalFileRename();
								localRename = true;
							} else {
								ce = ConflictItem.CloudError.ALREADY_EXISTS;
							}
						}
						if (conflictAddableMeta) {
							CloudFileMetadataORM.addCloudFileConflictState(context,
									itemToRename.getPath_on_cloud(), itemToRename.getCloudStorageType(),
									CloudFilesConflictStates.NoVersionInCloud);
							CloudOperationsResultHandlingUtils.sendCloudUiUpdateWithConflictState(
									itemToRename.getItemHeader(), CloudFilesConflictStates.NoVersionInCloud);
						}
					} else if (ce.equals(ConflictItem.CloudError.ALREADY_EXISTS)) {
						// On a cloud-side clash, the UI is told to reload its listing from the
						// internet.
						UserInterfaceUpdateReceiver.updateInterfaceForceLoadFromInternet(context);
					}

					// A failed cloud rename is still recorded as a conflict, unless the local
					// fallback rename has taken over.
					if (!localRename) {
						ConflictItem exception = new ConflictItem(pathOrIDtoRename, FilenameUtils
								.getName(newNameToPass), itemToRename.isFolder(),
								cloudManager.getCloudStorage(), longOperationType, ce,
								e.getMessage());
						ProgressUtils.addConflictToHistory(context, exception);
						LocalBroadcastManager.getInstance(context).sendBroadcast(
								NotificationsUpdateReceiver.getIntent(longOperationType, startTime));
					}
				}
			}

			// Both the local and the cloud path must leave renamedCFP set, because the database
			// update and the UI intent read its values.
			if (renameSuccess && renamedCFP != null) {
				Log.d("encryption.cloudfiles", renamedCFP.getTitle() + " revision after rename = " + renamedCFP.getRevision());

				if (localRename) {
					saveSuccessRenameToDB();
					sendUIUpdateOfRename();
				} else {
					handleCloudRename();
				}

				PridefenFileUtils.updateBookmarksAndDecryptedAfterRename(itemToRename,
						newNameExtensionless, context);

				ProgressUtils.addGlobalProgressCompleteByType(context, 1, longOperationType);
				LocalBroadcastManager.getInstance(context).sendBroadcast(
						NotificationsUpdateReceiver.getIntent(longOperationType, startTime));

				// Builds the message from the old title and the last segment of the new name, then
				// posts it to the main looper so the toast is shown on the UI thread.
				final String toastMessage = context.getString(itemToRename.isFolder() ? R.string.folder_renamed : R.string.file_renamed,
						itemToRename.getTitle(), FilenameUtils.getName(newNameToPass));

				if (!TextUtils.isEmpty(toastMessage)) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							DisplayUtils.ESToastCustomizer
									.showCustomizedToast(
											context,
											toastMessage,
											null,
											new String[] {
													itemToRename.getTitle(),
													FilenameUtils.getName(newNameToPass) });
						}
					});
				}
			}
		}
		// Runs on every outcome, so the progress result is always sent and the cached state for
		// the old path or ID is always removed.
		sendOperationProgressResult();
		app.getOperationManager().getCacheHolder().getStateCacheHolder()
				.removeState(pathOrIDtoRename);
		return null;
	}

	/**
	 * After a successful cloud rename, moves the local copy to match and then saves the metadata
	 * and updates the UI. Both of those last steps run even if the local rename failed.
	 */
	private void handleCloudRename() {
		switch (cloudManager.getCloudStorage().getPathType()){
			// For Standard storage, a folder is renamed locally with its error only logged, and a
			// file is renamed locally only if it was downloaded. newLocalFilePath is not
			// reassigned here, so it keeps the value derived from the item in doWork.
			case Standard:
				if (itemToRename.isFolder()){
					try {
						CloudUtils.renameLocalVersionOfCloudFile(
								pathOrIDtoRename,
								newNameExtensionless,
								itemToRename.getCloudStorageType(),
								context);
					} catch (ESCloudOperationException eex) {
						Log.w("encryption.cloudfiles",
								getClass().getSimpleName() + " after success cloud rename, try to rename local and cache exception: " + eex.getCloudError());
					}
				}
				if (!itemToRename.isFolder() && itemToRename.isDownloaded()){
					CloudUtils.renameLocalVersionOfCloudFile(
							pathOrIDtoRename,
							newNameExtensionless,
							itemToRename.getCloudStorageType(),
							context);
				}
				break;
			// For Network storage, the returned local path replaces newLocalFilePath. A failure is
			// logged, added as a conflict and announced in the notifications.
			case Network:
				try {
					newLocalFilePath = CloudUtils.renameLocalVersionOfCloudFile(
							pathOrIDtoRename,
							newNameExtensionless,
							cloudManager.getCloudStorage(),
							context);
				} catch (ESCloudOperationException eex) {
					Log.w("encryption.cloudfiles",
							getClass().getSimpleName() + " after success cloud rename, try to rename local and cache exception: " + eex.getCloudError());
					ConflictItem ex = new ConflictItem(pathOrIDtoRename,
							FilenameUtils.getName(newNameToPass),
							itemToRename.isFolder(),
							cloudManager.getCloudStorage(), longOperationType,
							eex.getCloudError(), eex.getMessage()
							+ "  error during rename local file");
					ProgressUtils.addConflictToHistory(context, ex);
					LocalBroadcastManager.getInstance(context).sendBroadcast(
							NotificationsUpdateReceiver.getIntent(longOperationType, startTime));
				}
				break;
		}
		saveSuccessRenameToDB();
		sendUIUpdateOfRename();
	}

	/**
	 * Renames the local copy and returns true only if a non-empty new local path came back. On
	 * failure the path is nulled and a conflict is recorded. In both cases renamedCFP is loaded
	 * from the database by the old path or ID and given the new title; for Standard storage it
	 * also gets the new path.
	 */
	private boolean performLocalFileRename() {
		try {
			newLocalFilePath = CloudUtils.renameLocalVersionOfCloudFile(
					pathOrIDtoRename,
					newNameExtensionless,
					cloudManager.getCloudStorage(),
					context);
		} catch (ESCloudOperationException e) {
			Log.w("encryption.cloudfiles",
					getClass().getSimpleName() + " performLocalFileRename cache exception: " + e.getCloudError());
			newLocalFilePath = null;
			ConflictItem exception = new ConflictItem(pathOrIDtoRename,
					FilenameUtils.getName(newNameToPass),
					itemToRename.isFolder(),
					cloudManager.getCloudStorage(), longOperationType,
					e.getCloudError(), e.getMessage()
					+ "  error during rename local file");
			ProgressUtils.addConflictToHistory(context, exception);
			LocalBroadcastManager.getInstance(context).sendBroadcast(
					NotificationsUpdateReceiver.getIntent(longOperationType, startTime));
		}
		renamedCFP = CloudFileMetadataORM.getCloudFilePropertiesByCloudPathOrID(
				context, cloudManager.getCloudStorage(),
				pathOrIDtoRename, false, itemToRename.isFolder());
		renamedCFP.setTitle(itemToRename.get_name_for_rename(newNameExtensionless));
		if (cloudManager.getCloudStorage().getPathType()
				.equals(CloudPathType.Standard)) {
			renamedCFP.setPath(newNameToPass);
		}
		return !TextUtils.isEmpty(newLocalFilePath);
	}

	/**
	 * Looks for an existing database entry with the new name next to the item.
	 */
	private boolean checkFofFileNameInLocalDB() {
		switch (cloudManager.getCloudStorage().getPathType()) {
			case Standard:
				// Example: old path "/docs/a.txt" with new name "/docs/b.txt" gives "/docs/" +
				// "b.txt" = "/docs/b.txt".
				String newPath = FilenameUtils.getFullPath(pathOrIDtoRename)
						+ FilenameUtils.getName(newNameToPass);
				CloudFileMetadataORM existedFile = CloudFileMetadataORM
						.getCloudMetaByPathOrId(context,
								cloudManager.getCloudStorage(), newPath, false);
				return existedFile != null;
			case Network:
				// For Network storage, the parent ID is the last segment before the item's own ID
				// in its ID path. Titles are compared without regard to case, and if nothing
				// matches the case falls through to default and returns false.
				String nameOfParent = FilenameUtils.getName(FilenameUtils
						.getFullPathNoEndSeparator(itemToRename.getPath_of_IDs()));
				List<CloudFileMetadataORM> childFilesMeta = CloudFileMetadataORM
						.getCloudMetaByParentID(context,
								cloudManager.getCloudStorage(), nameOfParent);
				if (childFilesMeta != null) {
					for (CloudFileMetadataORM cloudFileMetadataORM : childFilesMeta) {
						if (cloudFileMetadataORM.getTitle().equalsIgnoreCase(
								newNameToPass)) {
							return true;
						}
					}
				}
			default:
				return false;
		}
	}

	/**
	 * Writes the rename into the metadata database, keyed by the old path or ID. A file with a new
	 * local path is stored as downloaded, with that path and the new title; folders and
	 * undownloaded files are stored from renamedCFP alone.
	 */
	private void saveSuccessRenameToDB() {
		CloudFileMetadataORM fileMetadata = null;
		if (!TextUtils.isEmpty(newLocalFilePath) && !itemToRename.isFolder()) {
			fileMetadata = new CloudFileMetadataORM(true,
					cloudManager.getCloudStorage(), renamedCFP, true,
					new File(newLocalFilePath));
			fileMetadata.setDownloaded(true);
			fileMetadata.setLocal_path(newLocalFilePath);
			fileMetadata.setTitle(renamedCFP.getTitle());
		} else {
			fileMetadata = new CloudFileMetadataORM(true,
					cloudManager.getCloudStorage(), renamedCFP);
		}
		// For Standard storage, the parent folder's child list is first updated with the single
		// renamed entry.
		if (cloudManager.getCloudStorage().getPathType()
				.equals(CloudPathType.Standard)) {
			List<CloudFileProperties> singleList = new ArrayList<CloudFileProperties>();
			singleList.add(renamedCFP);
			String renamedItemParentPath = FilenameUtils
					.getFullPathNoEndSeparator(renamedCFP.getPath());
			CloudFileMetadataORM.updateCloudDirChilds(context,
					renamedItemParentPath, cloudManager.getCloudStorage(),
					singleList, false);
		}
		CloudFileMetadataORM.updateCloudFileMeta(context,
				pathOrIDtoRename, fileMetadata, true, true, false);
		// For a Standard folder, the old and new paths are also passed to updateCloudPathSegment.
		if (cloudManager.getCloudStorage().getPathType()
				.equals(CloudPathType.Standard) && renamedCFP.isDirectory()) {
			CloudFileMetadataORM.updateCloudPathSegment(context,
					pathOrIDtoRename, renamedCFP.getPath(), cloudManager.getCloudStorage());
		}

	}

	/**
	 * Broadcasts the rename to the cloud UI. The downloaded flag comes from whether
	 * newLocalFilePath is non-empty, and the title sent is the extensionless name.
	 */
	private void sendUIUpdateOfRename() {
		Intent updateIntent = new Intent("cloud_ui_update_intent_action");
		updateIntent.putExtra("common_ui_update_rename", true);
		updateIntent.putExtra(
				"common_ui_update_intent_content_is_directory", itemToRename.isFolder());
		updateIntent.putExtra(
				"common_ui_update_intent_content_is_downloaded", !TextUtils.isEmpty(newLocalFilePath));
		updateIntent.putExtra(
				"cloud_ui_update_intent_content_new_date", renamedCFP.getLastModifDateLong());
		updateIntent.putExtra(
				"common_ui_update_intent_content_old_path_on_cloud", pathOrIDtoRename);
		updateIntent.putExtra(
				"common_ui_update_intent_content_new_title", newNameExtensionless);
		updateIntent.putExtra(
				"cloud_ui_update_intent_content_cloud_storage", cloudManager.getCloudStorage());
		sendCloudUiUpdate(updateIntent);
	}

	/**
	 * Must be called before doWork; the name is given without an extension, which the item adds
	 * when it builds the rename parameters.
	 */
	public void setNewName(String name) {
		this.newNameExtensionless = name;
	}

	/**
	 * Must be called before doWork; every name, path and flag used by the rename comes from this
	 * item.
	 */
	public void setItemToRename(IconifiedListItem item) {
		this.itemToRename = item;
	}

	@Override
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
}
