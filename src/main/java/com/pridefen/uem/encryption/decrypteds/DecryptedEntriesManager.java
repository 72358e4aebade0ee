/*
 * Records decrypted files as rows of a content provider table reached through a ContentResolver at
 * CONTENT_URI, keyed either by device path plus storage type or by cloud type plus cloud path.
 * Lookups scan the query results, build a DecryptedEntry from the cursor, and delete any row the
 * constructor rejects with IllegalArgumentException. Renames delete the old row, rewrite the
 * entry's name and paths in memory, then insert it again. Folder deletes and renames also walk
 * every row whose path starts with the folder's path, and call
 * DecryptedEntriesLoader.notifyContentChanged when child rows changed.
 */
package com.pridefen.uem.encryption.decrypteds;

import static com.pridefen.uem.encryption.decrypteds.DecryptedContract.CONTENT_URI;
import static com.pridefen.uem.encryption.decrypteds.DecryptedContract.PROJECTION;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.cloud.CloudUtils;
import com.pridefen.uem.encryption.decrypteds.DecryptedContract.DATA;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.enums.StorageType;
import com.pridefen.uem.encryption.item.IconifiedListItem;
import com.pridefen.uem.encryption.item.ItemHeader;
import com.pridefen.uem.encryption.loader.DecryptedEntriesLoader;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.utils.StorageUtils;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;

/**
 * Keeps no cache: every method queries or writes the provider directly, so separate instances see
 * the same data.
 */
public class DecryptedEntriesManager {

	private final ContentResolver resolver;
	private final Context context;

	public DecryptedEntriesManager(Context context) {
		this.context = context;
		resolver = context.getContentResolver();
	}
	
	/**
	 * Creates a new manager on each call; no instance is shared.
	 */
	public static DecryptedEntriesManager getInstance(Context context){
		return new DecryptedEntriesManager(context);
	}

	/**
	 * Records a local file as downloaded, with empty cloud fields and the storage type that
	 * StorageUtils derives from its path. Nothing is written if a row with the same device path
	 * exists, whether under this storage type or any other.
	 */
	public void addDecrypted(File file) {
		Log.i("encryption.DATABASE", "Trying to add item " + file.getPath() + " under control");

		String path = file.getPath();
		StorageType storageType = StorageUtils.getStorageType(path);

		if (isInDecryptedList(path, storageType)) {
			return;
		}

		if (!isInDecryptedList(path)) {
			ContentValues values = new ContentValues();
			values.put(DATA.NAME, file.getName());
			values.put(DATA.PATH_ON_DEVICE, path);
			values.put(DATA.STORAGE_TYPE, storageType.name());
			values.put(DATA.CLOUD_TYPE, "");
			values.put(DATA.PATH_OF_IDS, "");
			values.put(DATA.USER_VISSIBLE_PATH, path);
			values.put(DATA.PATH_ON_CLOUD, "");
			values.put(DATA.IS_FOLDER, file.isDirectory() ? 1 : 0);
			values.put(DATA.IS_DOWNLOADED, 1);

			resolver.insert(CONTENT_URI, values);
		}
	}
	
	/**
	 * Rows are matched by cloud type plus cloud path when the entry has a cloud type, otherwise by
	 * device path. The cloud path written equals the one matched on, so it stays the same here;
	 * updateDecryptEntryPathOnCloud changes it. Storage type, cloud type, folder flag and id path
	 * are left as they are, and a null device or cloud path is stored as "".
	 */
	public void updateDecryptedEntry(DecryptedEntry decryptedEntry){

		ContentValues values = new ContentValues();
		values.put(DATA.NAME, decryptedEntry.getName());
		values.put(DATA.PATH_ON_DEVICE, decryptedEntry.getPath_on_device() == null ? "": decryptedEntry.getPath_on_device());
		values.put(DATA.USER_VISSIBLE_PATH, decryptedEntry.getUser_visible_path());
		values.put(DATA.IS_DOWNLOADED, decryptedEntry.isDownloaded() ? 1 : 0);
		values.put(DATA.PATH_ON_CLOUD, decryptedEntry.getPath_on_cloud() != null ? decryptedEntry.getPath_on_cloud() : "");

		if(decryptedEntry.getCloudType() != null) {
			resolver.update(CONTENT_URI, values, DATA.CLOUD_TYPE + "=? AND " + DATA.PATH_ON_CLOUD + "=?",
					new String[]{decryptedEntry.getCloudType().name(), decryptedEntry.getPath_on_cloud()});
		}else{
			resolver.update(CONTENT_URI, values, DATA.PATH_ON_DEVICE + "=?",
					new String[]{decryptedEntry.getPath_on_device()});
		}
	}

	public void deleteDecryptedCloudEntry(String pathOnCloud, CloudStorages storageType){
		// The cloud branch of deleteDecryptedEntry is taken only if the built entry reports
		// StorageType.Cloud.
		deleteDecryptedEntry(new DecryptedEntry.Builder().cloudType(storageType).path_on_cloud(pathOnCloud).build());
	}

	/**
	 * Cloud rows are removed by cloud type plus cloud path; every other storage type by device
	 * path, which removes all rows with that path whatever their storage type.
	 */
	public void deleteDecryptedEntry(DecryptedEntry decryptedEntry){

		if(decryptedEntry.getStorageType().equals(StorageType.Cloud)){
			resolver.delete(CONTENT_URI, DATA.CLOUD_TYPE + "=? AND " + DATA.PATH_ON_CLOUD + "=?",
					new String[]{decryptedEntry.getCloudType().name(), decryptedEntry.getPath_on_cloud()});
		}else  {
			resolver.delete(CONTENT_URI, DATA.PATH_ON_DEVICE + "=?",
					new String[]{decryptedEntry.getPath_on_device()});
		}
	}

	/**
	 * Deletes by primary key; used to drop rows that DecryptedEntry cannot be built from.
	 */
	private void deleteDecryptedEntry(int entryId){

			resolver.delete(CONTENT_URI, DATA._ID + "=?",
					new String[]{String.valueOf(entryId)});
	}

	/**
	 * Issues one delete per path; a path with no row changes nothing.
	 */
	public void removeManyDecryptedByPathsOnDevice(Collection<String> pathList){
		for(String path: pathList) {
			resolver.delete(CONTENT_URI, DATA.PATH_ON_DEVICE + "=?", new String[]{path});
		}
	}

	/**
	 * Removes every row of that cloud type, whatever its path.
	 */
	public void deleteAllCloudDecryptedEntries(CloudStorages cloudType){
		resolver.delete(CONTENT_URI,  DATA.CLOUD_TYPE + "=?", new String[]{cloudType.name()});
	}

	/**
	 * Returns the number of rows the provider reports deleted; null is rejected before any query.
	 */
	public int deleteDecryptedEntriesByStorage(StorageType storageType){

		if(storageType == null )
			throw new IllegalArgumentException("storageType can not be empty");
		return resolver.delete(CONTENT_URI,  DATA.STORAGE_TYPE + "=?", new String[]{storageType.name()});
	}

	/**
	 * Queries all rows and scans them in order; the first row with storage type Cloud, the same
	 * cloud type and an equal, non-empty cloud path is built and returned. A stored type string
	 * that names no enum constant makes valueOf throw, and that exception is not caught here.
	 */
	public DecryptedEntry getCloudDecryptedEntry(CloudStorages cloudType, String pathOnCloud){

		Cursor cursor = null;
		DecryptedEntry entry = null;

		try {
			cursor = resolver.query(
							CONTENT_URI,
						    PROJECTION, null, null, null);

			if (cursor == null) return null;

			for(int i = 0; i < cursor.getCount(); i++){

				cursor.moveToPosition(i);

				if(StorageType.valueOf(
						cursor.getString(
								cursor.getColumnIndexOrThrow(DATA.STORAGE_TYPE))
				).equals(StorageType.Cloud)){

					if(CloudStorages.valueOf(
							cursor.getString(cursor.getColumnIndexOrThrow(DATA.CLOUD_TYPE))
					).equals(cloudType)){

						String pathOnCloud_ = cursor.getString(
								cursor.getColumnIndexOrThrow(DATA.PATH_ON_CLOUD)
						);

						if(!TextUtils.isEmpty(pathOnCloud_)){

							if (pathOnCloud_.equals(pathOnCloud)){

								try {
									// A matching row that cannot be built is deleted and null is
									// returned; the scan stops at the first match either way.
									entry = new DecryptedEntry(cursor);
								} catch (IllegalArgumentException e) {
									deleteDecryptedEntry(cursor.getInt(cursor.getColumnIndexOrThrow(DATA._ID)));
									entry = null;
								}

								break;
							}

						}
					}
				}
			}

		} catch(SQLiteException e){
			// Only provider SQL errors are caught; the entry found so far is returned, null if
			// none.
			e.printStackTrace();
		} finally {
			if(cursor != null)
				cursor.close();
		}

		return entry;
	}

	/**
	 * Same full scan, but the storage type must equal the header's. Cloud rows then match on cloud
	 * type and cloud path, all others on device path. Example: a header of Cloud, DROPBOX and "/a"
	 * matches only a row storing "Cloud", "DROPBOX" and "/a".
	 */
	public DecryptedEntry getDecryptedEntryByItemHeader(ItemHeader itemHeader) {

		Cursor cursor = null;

		try {
			cursor = resolver.query(
					CONTENT_URI,
					PROJECTION, null, null, null);

			if (cursor == null) return null;
			// An empty table returns null before any enum parsing.
			if( cursor.getCount() == 0){
				cursor.close();
				return null;
			}

			for (int i = 0; i < cursor.getCount(); i++) {

				String pathOnCloud = "";
				cursor.moveToPosition(i);

				StorageType st = StorageType.valueOf(
						cursor.getString(
								cursor.getColumnIndexOrThrow(DATA.STORAGE_TYPE))
				);

				if (st.equals(itemHeader.getStorageType())){

					if(st.equals(StorageType.Cloud)) {
						String ct = cursor.getString(cursor.getColumnIndexOrThrow(DATA.CLOUD_TYPE));

						boolean equalsCT;
						try {
							// An unknown stored cloud type reaches the caller as
							// IllegalArgumentException.
							equalsCT = CloudStorages.valueOf(ct).equals(itemHeader.getCloudType());
						} catch (IllegalArgumentException e) {
							throw e;
						}
						if (equalsCT) {
							pathOnCloud = cursor.getString(cursor.getColumnIndexOrThrow(DATA.PATH_ON_CLOUD));
							if (!TextUtils.isEmpty(pathOnCloud)){
								if (pathOnCloud.equals(itemHeader.getPath_on_cloud())) {

									DecryptedEntry entry = null;
									try {
										// An unbuildable match is deleted and null is returned
										// instead of searching on.
										entry = new DecryptedEntry(cursor);
									} catch (IllegalArgumentException e) {
										deleteDecryptedEntry(cursor.getInt(cursor.getColumnIndexOrThrow(DATA._ID)));
									}

									cursor.close();
									return entry;
								}
							}
						}
					} else {

						String pathOnDevice = cursor.getString(cursor.getColumnIndexOrThrow(DATA.PATH_ON_DEVICE));
						if (!TextUtils.isEmpty(pathOnDevice)) {
							if (pathOnDevice.equals(itemHeader.getPath_on_device())) {

								DecryptedEntry entry = null;
								try {
									// Same handling as the cloud branch: an unbuildable match is
									// deleted and null returned.
									entry = new DecryptedEntry(cursor);
								} catch (IllegalArgumentException e) {
									deleteDecryptedEntry(cursor.getInt(cursor.getColumnIndexOrThrow(DATA._ID)));
								}

								cursor.close();
								return entry;
							}
						}
					}
				}
			}
			cursor.close();

		} catch (SQLiteException e) {
			e.printStackTrace();
			return null;
		} finally {
			// Each return path has already closed the cursor; the isClosed check keeps it from
			// being closed twice.
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		return null;
	}

	/**
	 * Null or empty paths return null without a query. Filtering happens in the provider and the
	 * first row is used. Unlike the scanning lookups, an IllegalArgumentException from
	 * DecryptedEntry reaches the caller and the row is kept; the finally block still closes the
	 * cursor.
	 */
	public DecryptedEntry getDecryptedEntryByLocalPath(String localPath){

		if(localPath == null || localPath.isEmpty()) return null;

		Cursor cursor = null;

		try {

			cursor = resolver.query(CONTENT_URI, PROJECTION,

					DATA.PATH_ON_DEVICE + "=?",
					new String[]{localPath},

					null);

		} catch(SQLiteException e){
			e.printStackTrace();
		}

		// After an SQLiteException the cursor is still null, so null is returned.
		if((cursor != null) && (cursor.getCount() > 0)){
			cursor.moveToFirst();

			try {
				return new DecryptedEntry(cursor);
			} finally {
				cursor.close();
			}
		}else{
			if(cursor != null) cursor.close();
			return null;
		}
	}

	/**
	 * Skipped when isInDecryptedList already finds the entry: cloud entries by cloud path and
	 * type, others by device path and storage type. Null cloud type, id path, visible path and
	 * cloud path are stored as "", while the device path is stored as given.
	 */
	public void addDecryptedEntry(DecryptedEntry entry) {

		String cloudType = entry.getCloudType() != null ? entry.getCloudType().name() : "";

		if (isInDecryptedList(entry))
			return;

		ContentValues values = new ContentValues();
		values.put(DATA.NAME, entry.getName());
		values.put(DATA.PATH_ON_DEVICE, entry.getPath_on_device());
		values.put(DATA.IS_FOLDER, entry.isFolder());
		values.put(DATA.STORAGE_TYPE, entry.getStorageType().name());
		values.put(DATA.CLOUD_TYPE, cloudType);
		values.put(DATA.PATH_OF_IDS, entry.getPath_of_IDs() != null ? entry.getPath_of_IDs() : "");
		values.put(DATA.USER_VISSIBLE_PATH, entry.getUser_visible_path() != null ? entry.getUser_visible_path() : "");
		values.put(DATA.PATH_ON_CLOUD, entry.getPath_on_cloud() != null ? entry.getPath_on_cloud() : "");
		values.put(DATA.IS_DOWNLOADED, entry.isDownloaded());

		resolver.insert(CONTENT_URI, values);
	}

	/**
	 * Removes every row with this device path, whatever its storage type.
	 */
	public void removeDecrypted(File file) {
		resolver.delete(CONTENT_URI,
				DATA.PATH_ON_DEVICE + "=?",
				new String[]{file.getPath()});
	}

	public void removeDecrypted(String path) {
		resolver.delete(CONTENT_URI,
				DATA.PATH_ON_DEVICE + "=?",
				new String[]{path});
	}

	/**
	 * Loads all entries, which also purges unbuildable rows. Local entries whose device path no
	 * longer exists on the file system are deleted; cloud entries are never checked.
	 */
	public void deleteDecryptedEntriesForNotExistingFiles(){

		HashSet<DecryptedEntry> decryptedEntries = getDecryptedEntriesFromDB();

		for(DecryptedEntry entry: decryptedEntries){
			if(!entry.getStorageType().equals(StorageType.Cloud)) {
				File file = new File(entry.getPath_on_device());

				if (!file.exists()) {
					deleteDecryptedEntry(entry);
				} else {
					Log.i("pridefen.encryption", getClass().getSimpleName() + ", " + entry.getPath_on_device() + " exists");
				}
			}
		}
	}

	/**
	 * The caller owns the returned cursor and must close it. Null comes back when the provider
	 * returns none or an SQLiteException occurs.
	 */
	public Cursor getDecryptedEntriesDBCursor(){
		Cursor cursor  = null;

		try {
			cursor = resolver.query(CONTENT_URI, PROJECTION, null, null, null);

			if (cursor == null) return null;

		} catch(SQLiteException e){
			e.printStackTrace();
		}

		return cursor;
	}

	/**
	 * Counts by querying every row; 0 when no cursor is available.
	 */
	public int getCount(){
		Cursor decryptedEntries = getDecryptedEntriesDBCursor();

		int count = 0;

		if(decryptedEntries != null)
			count = decryptedEntries.getCount();

		if(decryptedEntries != null)
			decryptedEntries.close();

		return count;
	}

	/**
	 * Deletes the entry first. For folders, it then scans every row. Cloud rows go only when the
	 * folder is also cloud, has the same cloud type, and the row's cloud path or visible path
	 * starts with the folder's. Local rows go only when the folder is local and its device path
	 * prefixes theirs, e.g. folder "/sdcard/docs" removes "/sdcard/docs/a.txt".
	 */
	public void deleteDecryptedEntriesAndChilds(DecryptedEntry entry){

		deleteDecryptedEntry(entry);

		boolean requiresUIUpdate = false;

		if(entry.isFolder()){

			HashSet<DecryptedEntry> decryptedEntries = getDecryptedEntriesFromDB();

			for(DecryptedEntry dEntry: decryptedEntries) {
				boolean startsFromCloudPath = dEntry.isCloudEntry() ? true : false;
				if (startsFromCloudPath){

					boolean startsWithCloudPath = entry.isCloudEntry() ? true : false;

					if (!startsWithCloudPath) continue;

					if (!dEntry.getCloudType().equals(entry.getCloudType())) continue;

					if (!dEntry.getPath_on_cloud().startsWith(entry.getPath_on_cloud()) &&
							!dEntry.getUser_visible_path().startsWith(entry.getUser_visible_path()))
						continue;

					deleteDecryptedEntry(dEntry);
					requiresUIUpdate = true;

				} else {

					boolean startsWithCloudPath = entry.isCloudEntry() ? true : false;

					if (startsWithCloudPath) continue;

					if (!dEntry.getPath_on_device().startsWith(entry.getPath_on_device()))
						continue;

					deleteDecryptedEntry(dEntry);
					requiresUIUpdate = true;
				}
			}

			// The loader is notified only if a child row was removed; deleting the folder's own
			// row alone triggers nothing.
			if(requiresUIUpdate){
				DecryptedEntriesLoader.notifyContentChanged(context);
			}
		}
	}

	/**
	 * Returns an empty set when no cursor is available. Rows that DecryptedEntry rejects are
	 * deleted and left out of the result.
	 */
	public HashSet<DecryptedEntry> getDecryptedEntriesFromDB(){

		Cursor cursor = getDecryptedEntriesDBCursor();

		HashSet<DecryptedEntry> list = new HashSet<DecryptedEntry>();

		if (cursor == null) return list;

		for (int i = 0; i < cursor.getCount(); i++) {

			cursor.moveToPosition(i);

			DecryptedEntry item = null;
			try {
				item = new DecryptedEntry(cursor);
			} catch (IllegalArgumentException e) {
				deleteDecryptedEntry(cursor.getInt(cursor.getColumnIndexOrThrow(DATA._ID)));
				continue;
			}

			list.add(item);
		}

		cursor.close();

		return list;
	}

	/**
	 * Matches the device path under any storage type; an SQLiteException yields false.
	 */
	public boolean isInDecryptedList(String pathOnDevice) {
		Cursor exist = null;

		try {
			exist = resolver.query(CONTENT_URI, null,
					DATA.PATH_ON_DEVICE + "=?",
					new String[]{pathOnDevice},
					null);

			if (exist == null) return false;

		} catch (SQLiteException e) {
			e.printStackTrace();
		}

		boolean result = false;

		if (exist != null)
			result = exist.getCount() > 0;

		if (exist != null)
			exist.close();

		return result;
	}

	/**
	 * Requires a non-null cloudType, since its name() is called while building the query.
	 */
	private boolean isInDecryptedList(String pathOnCloud, CloudStorages cloudType) {
		Cursor exist = resolver.query(CONTENT_URI, null,
				DATA.PATH_ON_CLOUD + "=? AND " + DATA.CLOUD_TYPE + "=?",
				new String[]{pathOnCloud, cloudType.name()},
				null);

		if (exist == null) return false;

		boolean result = exist.getCount() > 0;

		exist.close();

		return result;
	}

	/**
	 * Both device path and storage type must match, so the same path under another storage type is
	 * not counted.
	 */
	public boolean isInDecryptedList(String pathOnDevice, StorageType storageType) {
		Cursor exist = resolver.query(CONTENT_URI, null,
				DATA.PATH_ON_DEVICE + "=? AND " + DATA.STORAGE_TYPE + "=?",
				new String[]{pathOnDevice, storageType.name()},
				null);

		if (exist == null) return false;

		boolean result = exist.getCount() > 0;

		exist.close();

		return result;
	}

	/**
	 * Chooses the cloud or local key according to isCloudEntry.
	 */
	public boolean isInDecryptedList(DecryptedEntry decryptedEntry) {

		if(decryptedEntry.isCloudEntry()) {
			return isInDecryptedList(decryptedEntry.getPath_on_cloud(), decryptedEntry.getCloudType());
		} else {
			return isInDecryptedList(decryptedEntry.getPath_on_device(), decryptedEntry.getStorageType());
		}
	}

	/**
	 * Uses the application context; returns "" for zero, otherwise the plural string with count
	 * both choosing the form and filling the format.
	 */
	public static String getFilesCountString(){
		DecryptedEntriesManager manager =
				new DecryptedEntriesManager(EncryptionApplication.getAppContext());
		int count  =  manager.getCount();
		if(count == 0) return "";

		return  EncryptionApplication.getAppContext().getResources().
				getQuantityString(R.plurals.nav_panel_comment_multi_file, count, count);
	}

	/**
	 * Each matching child is deleted, rewritten and inserted again; the insert omits _id, so the
	 * row gets a new autoincrement id. The row whose name equals the item's title, the folder
	 * itself, also takes the new name. Returns true when any row was rewritten; an empty table
	 * returns false at once.
	 */
	private boolean updateDependentEntriesWhenFolderRenamed(IconifiedListItem item, String newFolderName){

		int entriesCount = getCount();

		if(entriesCount <= 0) return false;

		HashSet<DecryptedEntry> decryptedEntries = getDecryptedEntriesFromDB();

		boolean requiresUIUpdate = false;

		for(DecryptedEntry dEntry: decryptedEntries) {
			boolean startsFromCloudPath = dEntry.isCloudEntry() ? true : false;
			if (startsFromCloudPath){

				if(item.getCloudStorageType() == null) continue;

				if (!dEntry.getCloudType().equals(item.getCloudStorageType())) continue;

				if (!dEntry.getPath_on_cloud().startsWith(item.getPath_on_cloud()) &&
						!dEntry.getUser_visible_path().startsWith(item.getUser_visible_path()))
					continue;

				deleteDecryptedEntry(dEntry);

				if (dEntry.getName().equals(item.getTitle())) {
					dEntry.rename(item.get_name_for_rename(newFolderName));
				}

				// Cloud and visible paths move first, from the item's current paths to the renamed
				// ones, and the device path moves last.
				dEntry.move_to_new_folder_path_on_cloud(item.getPath_on_cloud(), item.get_path_on_cloud_for_rename(newFolderName));
				dEntry.move_to_new_folder_user_vissible_path(item.getUser_visible_path(), item.get_user_vissible_path_for_rename(newFolderName));
				if(item.isFolder()) {

					CloudStorages cloud =  dEntry.getCloudType();

					// For Dropbox, the item's own device path is reset to the cloud's local folder
					// plus its visible path, and the device path move that follows uses that new
					// prefix.
					if(cloud.equals(CloudStorages.DROPBOX)){
							item.setPath_on_device(CloudUtils.getCloudLocalFolderPath(context, cloud) +
										item.getUser_visible_path());
					}

				}

				dEntry.move_to_new_folder_path_on_device(item.getPath_on_device(), item.get_path_on_device_for_rename(newFolderName));
				addDecryptedEntry(dEntry);
				requiresUIUpdate = true;

			} else {

				// Local rows are left untouched when the renamed item is a cloud item.
				boolean startsWithCloudPath = item.isCloudItem() ? true : false;

				if (startsWithCloudPath) continue;

				if (!dEntry.getPath_on_device().startsWith(item.getPath_on_device()))
					continue;

				deleteDecryptedEntry(dEntry);

				if (dEntry.getName().equals(item.getTitle())) {
					dEntry.rename(item.get_name_for_rename(newFolderName));
				}

				dEntry.move_to_new_folder_user_vissible_path(item.getUser_visible_path(), item.get_user_vissible_path_for_rename(newFolderName));
				dEntry.move_to_new_folder_path_on_device(item.getPath_on_device(), item.get_path_on_device_for_rename(newFolderName));
				addDecryptedEntry(dEntry);
				requiresUIUpdate = true;
			}
		}

		return requiresUIUpdate;
	}

	/**
	 * Finds the file's single row through its item header, deletes it, rewrites its name and all
	 * three paths, and inserts it again. Returns false when the table is empty or no row matches.
	 */
	private boolean updateDependentEntriesWhenFileRenamed(IconifiedListItem item, String newFileName){

		int entriesCount = getCount();

		if(entriesCount <= 0) return false;

		DecryptedEntry dEntry = getDecryptedEntryByItemHeader(item.getItemHeader());

		if(dEntry == null) return false;

		deleteDecryptedEntry(dEntry);

		dEntry.rename(item.get_name_for_rename(newFileName));
		dEntry.move_to_new_folder_path_on_cloud(item.getPath_on_cloud(), item.get_path_on_cloud_for_rename(newFileName));
		dEntry.move_to_new_folder_user_vissible_path(item.getUser_visible_path(), item.get_user_vissible_path_for_rename(newFileName));
		dEntry.move_to_new_folder_path_on_device(item.getPath_on_device(), item.get_path_on_device_for_rename(newFileName));
			addDecryptedEntry(dEntry);

		return true;
	}

	/**
	 * Folders update every row under them, files only their own; the loader is notified only when
	 * rows changed.
	 */
	public void updateDecryptedEntriesDuringFileOrFolderRename(IconifiedListItem item, String newName){

		boolean requiresUIUpdate;

		if(item.isFolder()){
			requiresUIUpdate = updateDependentEntriesWhenFolderRenamed(item, newName);
		}else{
			requiresUIUpdate = updateDependentEntriesWhenFileRenamed(item, newName);
		}

		if(requiresUIUpdate){
			DecryptedEntriesLoader.notifyContentChanged(context);
		}
	}

	/**
	 * Only cloud entries are updated, matched by their old cloud type and path, and the new cloud
	 * path is written over the old one; other entries are left unchanged.
	 */
	public void updateDecryptEntryPathOnCloud(DecryptedEntry oldDecryptedEntry, String newPathOnCloud) {

		ContentValues values = new ContentValues();
		values.put(DATA.NAME, oldDecryptedEntry.getName());
		values.put(DATA.PATH_ON_DEVICE, oldDecryptedEntry.getPath_on_device() == null ? "": oldDecryptedEntry.getPath_on_device());
		values.put(DATA.USER_VISSIBLE_PATH, oldDecryptedEntry.getUser_visible_path());
		values.put(DATA.IS_DOWNLOADED, oldDecryptedEntry.isDownloaded() ? 1 : 0);
		values.put(DATA.PATH_ON_CLOUD, newPathOnCloud);

		if(oldDecryptedEntry.isCloudEntry()) {
			resolver.update(CONTENT_URI, values, DATA.CLOUD_TYPE + "=? AND " + DATA.PATH_ON_CLOUD + "=?",
					new String[]{oldDecryptedEntry.getCloudType().name(), oldDecryptedEntry.getPath_on_cloud()});
		}
	}
}
