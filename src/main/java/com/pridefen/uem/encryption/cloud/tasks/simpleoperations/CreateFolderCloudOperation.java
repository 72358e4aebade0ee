/*
 * Creates a folder on a cloud storage, then mirrors the result locally and in the UI. On success
 * it makes a matching local directory for Standard path storages, and for Network storages it
 * refreshes or drops cached entries that share the new folder's title. It then stores the new
 * folder's metadata, links the folder under its parent, broadcasts an add intent and shows a
 * toast. The constructor keeps the ID path and the visible path, and doWork() turns them into
 * cloud arguments by path type. Cloud failures become conflict history entries, and the finally
 * block reports progress and clears the state entry.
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
import com.pridefen.uem.encryption.cloud.CloudUtils;
import com.pridefen.uem.encryption.cloud.UploadDownloadBuffer;
import com.pridefen.uem.encryption.cloud.cloudmanagers.CloudManager;
import com.pridefen.uem.encryption.enums.CloudPathType;
import com.pridefen.uem.encryption.exceptions.ESCloudOperationException;
import com.pridefen.uem.encryption.exceptions.ESOperationException;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.item.IconifiedListItem;
import com.pridefen.uem.encryption.orm.model.CloudFileMetadataORM;
import com.pridefen.uem.encryption.orm.model.CloudParentIDsORM;
import com.pridefen.uem.encryption.utils.DisplayUtils;
import com.pridefen.uem.encryption.utils.PridefenFileUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * Performs create folder operation.
 * 
 */
public class CreateFolderCloudOperation extends CommonCloudOperations {

	/**
	 * The two cloud fields are set at the start of doWork() and read again in the catch and
	 * finally blocks; the other two come from the constructor and never change.
	 */
	private String path_on_cloud, new_path_or_name_on_cloud, user_vissible_folder_path, path_of_IDs;

	/**
	 * path_of_IDs is the parent's ID chain, which is extended for the new item on Network
	 * storages; the last segment of user_vissible_folder_path is the new folder's name.
	 */
	public CreateFolderCloudOperation(CloudManager cloudManager, String path_of_IDs, String user_vissible_folder_path) {
		super(cloudManager);
		this.path_of_IDs = path_of_IDs;
		this.user_vissible_folder_path = user_vissible_folder_path;
	}

	@Override
	public Object doWork() throws ESOperationException {
		startTime = System.currentTimeMillis();
		CloudFileProperties metaData = null;
		Handler handler = new Handler(Looper.getMainLooper());

		try {
			// For Standard storages, "/Docs/New" gives a name of "/Docs/New" and a parent of
			// "/Docs". For other storages, path_of_IDs "root/id7" with visible path "/Docs/New"
			// gives a parent of "id7" and a name of "New".
			if (cloudManager.getCloudStorage().getPathType().equals(CloudPathType.Standard)) {
				new_path_or_name_on_cloud = user_vissible_folder_path;
				path_on_cloud = FilenameUtils.getFullPathNoEndSeparator(new_path_or_name_on_cloud);
			} else {
				path_on_cloud = FilenameUtils.getName(path_of_IDs);
				new_path_or_name_on_cloud = FilenameUtils.getName(user_vissible_folder_path);
			}

			// A null result skips all the follow-up work below; only the finally block runs, and
			// null is returned.
			metaData = cloudManager.getCloudUnit().createFolder(new_path_or_name_on_cloud, path_on_cloud);

			if (metaData != null) {
				if (cloudManager.getCloudStorage().getPathType().equals(CloudPathType.Standard)) {
					// The local mirror path is the storage's local folder root plus the parent
					// part of the cloud path, and the new folder's last segment is created inside
					// it.
					String parent_file_path = CloudUtils.getCloudLocalFolderPath(context, cloudManager.getCloudStorage())
							+ FilenameUtils.getFullPathNoEndSeparator(new_path_or_name_on_cloud);
					PridefenFileUtils.doCreateDirectory(context, parent_file_path, FilenameUtils.getName(new_path_or_name_on_cloud));
				}

				// Counts one completed item toward the global progress for this operation type.
				ProgressUtils.addGlobalProgressCompleteByType(context, 1, longOperationType);
				LocalBroadcastManager.getInstance(context).sendBroadcast(NotificationsUpdateReceiver.getIntent(longOperationType, startTime));

				/*
				 * update cache only for clouds with network path type
				 */
				if (cloudManager.getCloudStorage().getPathType().equals(CloudPathType.Network)) {
					ArrayList<IconifiedListItem> items_to_replace = new ArrayList<IconifiedListItem>();
					ArrayList<CloudFileMetadataORM> arrayList_for_update = new ArrayList<CloudFileMetadataORM>();
					ArrayList<CloudFileMetadataORM> arrayList_for_delete = new ArrayList<CloudFileMetadataORM>();

					// Finds cached entries with the new folder's title under the same parent ID,
					// and reloads each one from the cloud to decide whether to refresh it or
					// remove it.
					List<CloudFileMetadataORM> old_cloud_file_metadata = CloudFileMetadataORM.getCloudFolderMetaByTitleAndParentID(context,
							cloudManager.getCloudStorage(), new_path_or_name_on_cloud, FilenameUtils.getName(this.path_of_IDs));
					if (old_cloud_file_metadata != null && !old_cloud_file_metadata.isEmpty()) {
						for (CloudFileMetadataORM orm : old_cloud_file_metadata) {
							/*
							 * update meta data for valid entry status
							 */
							CloudFileProperties actual_file_properties = null;
							try {
								actual_file_properties = cloudManager.getCloudUnit().loadItemMeta(orm.getActualPath_on_cloud(), orm.isDirectory());
							} catch (ESCloudOperationException e) {
								// PATH_NOT_FOUND rebuilds the properties from the cached record
								// and marks them deleted, so the entry goes to the delete list.
								// Any other error leaves the properties null, and the entry is
								// skipped. A global error stops checking the remaining entries.
								if (e.getCloudError().equals(ConflictItem.CloudError.PATH_NOT_FOUND)) {
									actual_file_properties = new CloudFileProperties(orm.getFile_id(), orm.getTitle(), orm.getRevision(), orm.getSize(),
											orm.isDirectory(), orm.getLastModifDate(), orm.getMimeType());
									actual_file_properties.setDeleted(true);
								}

								if (e.isOperationGlobalError())
									break;
							}

							// Live entries are sent to the UI as replacements and rewritten in the
							// cache; entries marked deleted are queued for removal.
							if (actual_file_properties != null) {
								if (!actual_file_properties.isDeleted()) {
									IconifiedListItem item = cloudManager.constructListItemFromCloudFileProperties(actual_file_properties, null, false);
									if (item != null)
										items_to_replace.add(item);
									arrayList_for_update.add(new CloudFileMetadataORM(true, cloudManager.getCloudStorage(), actual_file_properties));
								} else {
									arrayList_for_delete.add(orm);
								}
							}
						}
					}

					if (arrayList_for_update.size() > 0) {
						for (CloudFileMetadataORM file_md_fo_update : arrayList_for_update) {
							CloudFileMetadataORM.updateCloudFileMeta(context, file_md_fo_update.getActualPath_on_cloud(), file_md_fo_update, true, false,
									false);
						}
					}

					if (arrayList_for_delete.size() > 0) {

						// Removal order: the UI drops these paths first, then the downloaded local
						// copies of each folder's descendants are deleted, then the parent-link
						// rows, and last the metadata rows themselves.
						ArrayList<String> old_path_on_cloud_for_ui_update = new ArrayList<String>();
						for (CloudFileMetadataORM file_md_fo_delete : arrayList_for_delete) {
							old_path_on_cloud_for_ui_update.add(file_md_fo_delete.getActualPath_on_cloud());
						}

						Intent remove_del_immediate_interface_update = new Intent("cloud_ui_update_intent_action");
						remove_del_immediate_interface_update.putExtra("cloud_ui_update_remove", true);
						remove_del_immediate_interface_update.putExtra("common_ui_update_intent_content_old_paths_on_cloud",
								old_path_on_cloud_for_ui_update);
						remove_del_immediate_interface_update.putExtra("cloud_ui_update_intent_content_cloud_storage", cloudManager.getCloudStorage());
						sendCloudUiUpdate(remove_del_immediate_interface_update);

						ArrayList<CloudFileMetadataORM> arrayListForDeleteLocalData = new ArrayList<CloudFileMetadataORM>();
						for (CloudFileMetadataORM orm : arrayList_for_delete) {
							// Descendants are looked up through CloudParentIDsORM, so this lookup
							// runs before the parent-link rows for these paths are deleted further
							// down.
							ArrayList<CloudFileMetadataORM> all_level_parent_ORMs = CloudParentIDsORM.getAllLevelChildFileDownloadedMetaORMs(context, orm.getFile_id());
							if (all_level_parent_ORMs != null)
								arrayListForDeleteLocalData.addAll(all_level_parent_ORMs);
						}

						for (CloudFileMetadataORM orm : arrayListForDeleteLocalData) {
							// Entries without a local path are skipped, and a missing file is only
							// logged, so the remaining deletions continue.
							if (!TextUtils.isEmpty(orm.getLocal_path())) {
								try {
									PridefenFileUtils.deleteFileByPath(orm.getLocal_path(), context);
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								}
							}
						}

						for (String old_path_on_cloud : old_path_on_cloud_for_ui_update)
							CloudParentIDsORM.deleteMetaByAllLevelParentID(context, cloudManager.getCloudStorage(), old_path_on_cloud);

						CloudFileMetadataORM.deleteMetasByORMs(context, cloudManager.getCloudStorage(), arrayList_for_delete);
					}

					if (items_to_replace.size() > 0) {
						Intent cloudUIUpdateIntent = new Intent("cloud_ui_update_intent_action");
						cloudUIUpdateIntent.putExtra("cloud_ui_update_replace", true);
						cloudUIUpdateIntent.putExtra("cloud_ui_update_intent_content_items", items_to_replace);
						sendCloudUiUpdate(cloudUIUpdateIntent);
					}
				}

				// The new folder's item carries the visible path. On Network storages its ID path
				// is the parent chain plus its own cloud path, for example "root/id7" + "/" +
				// "id9".
				IconifiedListItem iconifiedItem = cloudManager.constructListItemFromCloudFileProperties(metaData, null, true);
				iconifiedItem.setUser_visible_path(user_vissible_folder_path);
				if (iconifiedItem.getCloudStorageType().getPathType().equals(CloudPathType.Network))
					iconifiedItem.setPath_of_IDs(path_of_IDs + "/" + iconifiedItem.getPath_on_cloud());

				// Stores the new folder's metadata row before it is attached to its parent.
				CloudFileMetadataORM metaDataORM = cloudManager.constructCloudORMItemFromCloudFileProperties(metaData, true, false, null);
				CloudFileMetadataORM.insertCloudFileMetaData(context, metaDataORM, false, null);

				/*
				 * register the new folder among the children of its parent
				 */
				ArrayList<CloudFileProperties> lostList = new ArrayList<CloudFileProperties>();
				lostList.add(metaData);
				// path_on_cloud holds the parent here: the parent path on Standard storages, or
				// the parent ID otherwise.
				CloudFileMetadataORM.updateCloudDirChilds(context, path_on_cloud, cloudManager.getCloudStorage(), lostList, false);

				// Force insert adds the item even if the list would otherwise skip it, and the
				// scroll flag asks the list to move to the new item.
				Intent cloudUIUpdateIntent = new Intent("cloud_ui_update_intent_action");
				cloudUIUpdateIntent.putExtra("cloud_ui_update_add", true);
				cloudUIUpdateIntent.putExtra("cloud_ui_update_add_force_insert", true);
				ArrayList<IconifiedListItem> updateItem = new ArrayList<IconifiedListItem>();
				updateItem.add(iconifiedItem);
				cloudUIUpdateIntent.putParcelableArrayListExtra("cloud_ui_update_intent_content_items", updateItem);
				cloudUIUpdateIntent.putExtra("scrall_to_new_item", true);
				sendCloudUiUpdate(cloudUIUpdateIntent);

				// The toast is posted to the main looper so it is shown on the UI thread whichever
				// thread runs doWork().
				handler.post(new Runnable() {

					@Override
					public void run() {
						String message = context.getString(R.string.folders_successfully_created,
								FilenameUtils.getName(user_vissible_folder_path));
						DisplayUtils.ESToastCustomizer.showCustomizedToast(context, message, null,
								new String[] { FilenameUtils.getName(user_vissible_folder_path) });
					}
				});
			}

		} catch (ESCloudOperationException e) {
			final ConflictItem.CloudError error = e.getCloudError();
			// A name clash makes the interface reload from the internet instead of from the cache.
			if (error.equals(ConflictItem.CloudError.ALREADY_EXISTS)) {
				/*
				 * if folder name already exists we need cloud requests
				 * redirection to internet
				 */
				UserInterfaceUpdateReceiver.updateInterfaceForceLoadFromInternet(context);
			}

			// The conflict is recorded under the new path or name, together with the cloud error
			// and the message.
			final ConflictItem conflictItem = new ConflictItem(new_path_or_name_on_cloud, FilenameUtils.getName(new_path_or_name_on_cloud),
					cloudManager.getCloudStorage(), longOperationType, error, e.getMessage());
			ProgressUtils.addConflictToHistory(context, conflictItem);

			LocalBroadcastManager.getInstance(context).sendBroadcast(NotificationsUpdateReceiver.getIntent(longOperationType, startTime));
		} finally {
			sendOperationProgressResult();
			// The state entry keyed by the new path or name is removed on both success and
			// failure.
			app.getOperationManager().getCacheHolder().getStateCacheHolder().removeState(new_path_or_name_on_cloud);
		}

		// Returns the created folder's properties, or null if creation failed.
		return metaData;
	}

	@Override
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	/**
	 * The string variant does nothing for folder creation and returns null.
	 */
	@Override
	public Object doWork(String arg0) {
		return null;
	}
	
	/*
	 * stub implementation - chunk process not supported 
	 */
	@Override
	public Object doWork(UploadDownloadBuffer arg0) throws ESOperationException{
		return null;
	}

	/**
	 * Interrupt has no effect on this operation.
	 */
	@Override
	public void interrupt(Enum returnCode) {
	}

}
