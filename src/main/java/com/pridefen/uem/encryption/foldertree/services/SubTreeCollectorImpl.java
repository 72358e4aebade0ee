/*
 * Builds lists of folder nodes for a folder tree from three sources: local storage, cloud metadata
 * cached in the database, or a live cloud listing. getNodeChildsWithExpandeds calls
 * calculateLocalTreeInfo, which picks a source by storage type, and then recurses into every
 * returned node that reports itself expanded. For clouds, getCloudTreeInfo reads cached metadata
 * first. It falls back to doLoadMetaFromInternetByPath when nothing is cached, when no subfolders
 * are cached, or when fromIntenet is set and the internet is reachable. That fallback also writes
 * the fetched folder metadata back to the database. The fields showHiddenFolders and fromIntenet
 * are shared state read during listing.
 */
package com.pridefen.uem.encryption.foldertree.services;

import android.content.Context;
import android.text.TextUtils;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.cloud.CloudFileProperties;
import com.pridefen.uem.encryption.cloud.CloudUtils;
import com.pridefen.uem.encryption.cloud.cloudmanagers.CloudManager;
import com.pridefen.uem.encryption.enums.CloudPathType;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.enums.StorageType;
import com.pridefen.uem.encryption.exceptions.ESCloudOperationException;
import com.pridefen.uem.encryption.foldertree.TreeNodeInfoImpl;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.loader.Comparators;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.navigationpath.NetworkPathInfo;
import com.pridefen.uem.encryption.orm.model.CloudFileMetadataORM;
import com.pridefen.uem.encryption.utils.NetworkConnectionUtils;
import com.pridefen.uem.encryption.utils.PreferenceUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SubTreeCollectorImpl implements SubTreeCollector {
	private Context context;
	/**
	 * Refreshed from preferences on each calculateLocalTreeInfo call, and read by both file
	 * filters, so the filters see the current setting only after that call.
	 */
	private boolean showHiddenFolders;
	/**
	 * When true, cloud listings bypass cached metadata whenever the internet is reachable. A
	 * constructor sets it, and the node-based overload overwrites it on each call.
	 */
	private boolean fromIntenet;

	public SubTreeCollectorImpl(Context context) {
		this.context = context;
	}

	public SubTreeCollectorImpl(Context context, boolean fromIntenet) {
		this.context = context;
		this.fromIntenet = fromIntenet;
	}

	/**
	 * Accepts directories only, and hidden directories only when hidden folders are shown.
	 */
	private FileFilter foldersOnlyFilter = new FileFilter() {
		public boolean accept(File file) {
			return file.isDirectory() ? (!showHiddenFolders ? !file.isHidden() : true) : false;
		}
	};
	/**
	 * Accepts files and directories alike, and hides hidden entries unless they are shown.
	 */
	private FileFilter entriesFilter = new FileFilter() {
		public boolean accept(File file) {
			return !showHiddenFolders ? !file.isHidden() : true;
		}
	};

	/**
	 * Recursive: depth grows by one per expanded level and stops at lists where no node is
	 * expanded, so each returned node carries its own nested subtree.
	 */
	public ArrayList<TreeNodeInfoImpl> getNodeChildsWithExpandeds(StorageType root, String path, int level,
			CloudStorages type, NetworkPathInfo networkPathInfo) {
		ArrayList<TreeNodeInfoImpl> resultList = calculateLocalTreeInfo(root, path, level, type, networkPathInfo);
		for (TreeNodeInfoImpl treeNodeInfoItem : resultList) {
			if (treeNodeInfoItem.isExpanded()) {
				treeNodeInfoItem.setNodeSubTree(getNodeChildsWithExpandeds(treeNodeInfoItem.getStorageType(),
						treeNodeInfoItem.getNodeFullPath(), treeNodeInfoItem.getLevel() + 1,
						treeNodeInfoItem.getCloudStorage(), treeNodeInfoItem.getNetworkPathInfo()));
			}
		}
		return resultList;
	}
	
	/**
	 * Lists the node's children one level deeper. The flag is stored in the shared field first, so
	 * it also applies to the nested calls made for expanded children.
	 */
	@Override
	public List<TreeNodeInfoImpl> getNodeChildsWithExpandeds(TreeNodeInfoImpl node, boolean fromIntenet) {
	    this.fromIntenet = fromIntenet;
	    return getNodeChildsWithExpandeds(node.getStorageType(),
	            node.getNodeFullPath(), node.getLevel() + 1,
	            node.getCloudStorage(), node.getNetworkPathInfo());
	}
	

	/**
	 * Re-reads the hidden-folder preference before listing so the filters use it. A storage type
	 * other than Internal, External or Cloud yields an empty list.
	 */
	public ArrayList<TreeNodeInfoImpl> calculateLocalTreeInfo(StorageType root, String path, int level,
			CloudStorages type, NetworkPathInfo networkPathInfo) {
		ArrayList<TreeNodeInfoImpl> resultList = new ArrayList<TreeNodeInfoImpl>();
		showHiddenFolders = PreferenceUtils.isShowAndProcessHiden(context);
		switch (root) {
		case Internal:
		case External:
			resultList = getFoldersTreeInfo(root, path, level, type);
			break;
		case Cloud:
			resultList = getCloudTreeInfo(root, path, level, type, networkPathInfo);
			break;
		}
		return resultList;
	}

	/**
	 * Uses the application context for database and network checks, not the context held by this
	 * object.
	 */
	private ArrayList<TreeNodeInfoImpl> getCloudTreeInfo(StorageType rootType, String path, int level, CloudStorages type,
			NetworkPathInfo networkPathInfo) {
		ArrayList<TreeNodeInfoImpl> folderNodes = new ArrayList<TreeNodeInfoImpl>();

		Context context = EncryptionApplication.getAppContext();

		CloudFileMetadataORM cloudItem;
		CloudFileMetadataORM cloudItemChild;
		// A true value sends both path types to the live listing whenever the internet is
		// available, even when metadata is cached.
		boolean doOfflineLoad = fromIntenet;
		switch (type.getPathType()) {
		case Standard:
			cloudItem = CloudFileMetadataORM.getCloudFileMetaByCloudPath(context, type, path, true, true);
			if (cloudItem == null) {
				return doLoadMetaFromInternetByPath(type, path, level, networkPathInfo);
			} else if (doOfflineLoad && NetworkConnectionUtils.isInternetAvailable(context)) {
				return doLoadMetaFromInternetByPath(type, path, level, networkPathInfo);
			}

			// Resolves the child paths or ids recorded on the cached parent into folder records
			// only, so cached files are left out.
			List<CloudFileMetadataORM> subFolders = CloudFileMetadataORM.getCloudFoldersMetadataByCloudPathesOrIDs(
					context, type, cloudItem.getChildPathsOrIDs());
			// if no folders are in DB
			if (subFolders == null || subFolders.size() == 0) {
				return doLoadMetaFromInternetByPath(type, path, level, networkPathInfo);
			}

			for (CloudFileMetadataORM subFolder : subFolders) {
				TreeNodeInfoImpl nodeItem = new TreeNodeInfoImpl(subFolder.getCloud_path(), false, level);
				nodeItem.setCloudStorage(type);
				nodeItem.setEmpty(true);
				nodeItem.setStorageType(rootType);
				folderNodes.add(nodeItem);
			}
			break;
		case Network:
			// Takes the last path segment as the folder id; for example "/root/abc123" gives
			// "abc123".
			String cloudID = new File(path).getName();
			cloudItemChild = CloudFileMetadataORM.getCloudFileMetaByID(context, type, cloudID, true);
			if (cloudItemChild == null) {
				return doLoadMetaFromInternetByPath(type, cloudID, level, networkPathInfo);
			} else if (doOfflineLoad && NetworkConnectionUtils.isInternetAvailable(context)) {
				return doLoadMetaFromInternetByPath(type, cloudID, level, networkPathInfo);
			}

			List<CloudFileMetadataORM> subOptionalFolders = CloudFileMetadataORM.getCloudFolderMetaByParentID(context,
					type, cloudItemChild.getFile_id());

			// The set drops records that compare equal, but it loses the query's order; the sort
			// at the end gives the nodes a fixed order again.
			Set<CloudFileMetadataORM> subFolders2 = new HashSet<CloudFileMetadataORM>();
			if (subOptionalFolders != null) {
				subFolders2.addAll(subOptionalFolders);
			}
			// if no folders are in DB
			if (subFolders2.size() == 0) {
				return doLoadMetaFromInternetByPath(type, cloudID, level, networkPathInfo);
			}

			for (CloudFileMetadataORM subFolder : subFolders2) {
				String pathOfTitles;
				String pathOfIds;
				// Joins the parent path with exactly one slash. For example, both "/Docs/" and
				// "/Docs" plus "Work" give "/Docs/Work"; ids are joined the same way.
				if (networkPathInfo.getPathOfTitles().endsWith("/")) {
					pathOfTitles = networkPathInfo.getPathOfTitles() + subFolder.getTitle();
				} else {
					pathOfTitles = networkPathInfo.getPathOfTitles() + "/" + subFolder.getTitle();
				}
				if (networkPathInfo.getPathOfIds().endsWith("/")) {
					pathOfIds = networkPathInfo.getPathOfIds() + subFolder.getFile_id();
				} else {
					pathOfIds = networkPathInfo.getPathOfIds() + "/" + subFolder.getFile_id();
				}
				NetworkPathInfo networkPathInfo2 = new NetworkPathInfo(pathOfTitles, pathOfIds);

				TreeNodeInfoImpl nodeItem = new TreeNodeInfoImpl(networkPathInfo2, false, level);
				nodeItem.setCloudStorage(type);
				nodeItem.setEmpty(true);
				nodeItem.setStorageType(rootType);
				folderNodes.add(nodeItem);
			}
			break;
		default:
			break;
		}

		// Sorts by the nodes' natural ordering. Local listings instead sort the File objects
		// before they build nodes.
		Collections.sort(folderNodes);
		return folderNodes;
	}

	/**
	 * Lists only the direct subdirectories of path, filtered by the hidden setting and sorted with
	 * the folder comparator. An empty or null path returns an empty list without touching the
	 * disk.
	 */
	private ArrayList<TreeNodeInfoImpl> getFoldersTreeInfo(StorageType root, String path, int level, CloudStorages type) {
		Long timeStart = System.nanoTime();
		ArrayList<TreeNodeInfoImpl> folderNodes = new ArrayList<TreeNodeInfoImpl>();
		if (TextUtils.isEmpty(path)) {
			return folderNodes;
		}
		File rootFolder = new File(path);

		// listFiles returns null when the path is not a readable directory; in that case the
		// result stays empty.
		File[] allFolders = rootFolder.listFiles(foldersOnlyFilter);
		if (allFolders != null) {
			List<File> filesList = Arrays.asList(allFolders);
			Collections.sort(filesList, Comparators.getFolderComparator());
			for (File subFolder : filesList) {
				TreeNodeInfoImpl nodeItem = new TreeNodeInfoImpl(subFolder.getPath(), false, level);

				// Every node starts marked empty, because this method does not look inside the
				// subfolder.
				nodeItem.setEmpty(true);

				folderNodes.add(nodeItem);

				nodeItem.setLastModified(subFolder.lastModified());
				nodeItem.setStorageType(root);
				nodeItem.setCloudStorage(type);

			}
		}

		// Converts elapsed nanoseconds to milliseconds by integer division; for example 2,500,000
		// ns logs as 2ms.
		Log.i("pridefen.UI.TREE", this.getClass().getSimpleName() + " tree info for " + root.name()
				+ " storage has taken " + (System.nanoTime() - timeStart) / 1000000 + "ms");

		return folderNodes;
	}

	/**
	 * Fetches a folder listing from the cloud and builds nodes for its directories. It stores
	 * their metadata with this folder as parent and then records the folder's children. On
	 * ESCloudOperationException it logs the error and returns the sorted nodes built before the
	 * failure, possibly none.
	 */
	private ArrayList<TreeNodeInfoImpl> doLoadMetaFromInternetByPath(CloudStorages type, String path, int level,
			NetworkPathInfo networkPathInfo) {
		ArrayList<TreeNodeInfoImpl> folderNodes = new ArrayList<TreeNodeInfoImpl>();
		List<CloudFileProperties> metaList = new ArrayList<CloudFileProperties>();
		try {
			CloudManager cloudManager = CloudUtils.getCloudManager(type);

			if (type.getPathType().equals(CloudPathType.Network)) {
				// network tree paths end with the folder id
				path = new File(path).getName();
			}
			// From here on, path holds the folder id for Network storages, so the listing, the
			// parent links and both database writes below all use the id.
			metaList = cloudManager.getCloudUnit().loadFolderMetaList(path, false);

			List<CloudFileMetadataORM> metadataORMs = new ArrayList<CloudFileMetadataORM>();
			List<String> childs = new ArrayList<String>();
			for (CloudFileProperties currenItem : metaList) {
				switch (type.getPathType()) {
				case Standard:
					// This continue advances the outer for loop, not the switch, so a
					// non-directory gets neither a node nor a stored metadata record.
					if (!currenItem.isDirectory()) {
						continue;
					}
					TreeNodeInfoImpl nodeItem = new TreeNodeInfoImpl(currenItem.getPath(), false, level);
					nodeItem.setCloudStorage(type);
					nodeItem.setEmpty(true);
					nodeItem.setStorageType(StorageType.Cloud);
					folderNodes.add(nodeItem);
					break;
				case Network:
					if (!currenItem.isDirectory()) {
						continue;
					}
					String pathOfTitles;
					String pathOfIds;
					if (networkPathInfo.getPathOfTitles().endsWith("/")) {
						pathOfTitles = networkPathInfo.getPathOfTitles() + currenItem.getTitle();
					} else {
						pathOfTitles = networkPathInfo.getPathOfTitles() + "/" + currenItem.getTitle();
					}
					if (networkPathInfo.getPathOfIds().endsWith("/")) {
						pathOfIds = networkPathInfo.getPathOfIds() + currenItem.getFile_id();
					} else {
						pathOfIds = networkPathInfo.getPathOfIds() + "/" + currenItem.getFile_id();
					}
					NetworkPathInfo networkPathInfo2 = new NetworkPathInfo(pathOfTitles, pathOfIds);
					TreeNodeInfoImpl networkNodeItem = new TreeNodeInfoImpl(networkPathInfo2, false, level);
					networkNodeItem.setStorageType(StorageType.Cloud);
					networkNodeItem.setEmpty(true);
					networkNodeItem.setCloudStorage(type);
					folderNodes.add(networkNodeItem);
					break;
				default:
					break;
				}
				// Reached for each directory, and for every item when the path type is neither
				// Standard nor Network.
				CloudFileMetadataORM cloudFileMetadataORM = cloudManager.constructCloudORMItemFromCloudFileProperties(
						currenItem, true, false, null);
				// Records the listed folder as a parent of each child, so later cached lookups by
				// path or parent id can find it.
				cloudFileMetadataORM.getParentsIDs().add(path);
				metadataORMs.add(cloudFileMetadataORM);
				childs.add(cloudFileMetadataORM.getCloud_path());
			}
			CloudFileMetadataORM.insertAllCloudFileMetaDatas(context, metadataORMs, true,
					cloudManager.getCloudStorage(), path, false);
			// Receives the full listing, files included, even though only directories were stored
			// above.
			CloudFileMetadataORM.updateCloudDirChilds(context, path, type, metaList, true);
		} catch (ESCloudOperationException e) {
			Log.e("pridefen.UI.TREE", "Cloud folder listing failed for " + type, e);
			ConflictItem.CloudError cloudError = e.getCloudError();
			switch (cloudError) {
			default:
				break;
			}
		}
		Collections.sort(folderNodes);
		return folderNodes;
	}

	/**
	 * Answers from the database only. It returns true when at least one recorded child resolves to
	 * a folder record, looked up by path or id for Standard types and by file id for Network
	 * types. No recorded children, a null lookup or an empty result all give false.
	 */
	public static boolean hasAnyFolderByOrm(CloudFileMetadataORM cloudItem, Context context, CloudStorages type) {
		boolean result = false;
		if (cloudItem.getChildPathsOrIDs() == null || cloudItem.getChildPathsOrIDs().size() == 0) {
			return false;
		}
		List<CloudFileMetadataORM> subFolders = null;
		switch (type.getPathType()) {
		case Standard:
			subFolders = CloudFileMetadataORM.getCloudFoldersMetadataByCloudPathesOrIDs(context, type,
					cloudItem.getChildPathsOrIDs());
			break;
		case Network:
			subFolders = CloudFileMetadataORM.getCloudFoldersMetadataByFileIDs(context, type, cloudItem.getChildPathsOrIDs());
			break;
		}
		// if no folders are in DB
		if (subFolders == null) {
			return false;
		}
		if (subFolders.size() > 0) {
			result = true;
		}
		return result;
	}

}
