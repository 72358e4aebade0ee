/*
 * Declares the per-storage operations that cloud tasks call: listing a folder or all descendants
 * of a path, loading one item's metadata, uploading, downloading, deleting one or many items,
 * creating folders, renaming and importing. Most methods report failure through
 * ESCloudOperationException, and loadFilesFoldersMetaList may also throw the Box SDK's
 * BoxException. Upload and download both return a DownloadUploadResultBean describing the
 * resulting file.
 */
package com.pridefen.uem.encryption.cloud.tasks;

import com.box.androidsdk.content.BoxException;
import com.pridefen.uem.encryption.cloud.CloudFileProperties;
import com.pridefen.uem.encryption.cloud.interfaces.LoadDataCanceler;
import com.pridefen.uem.encryption.cloud.tasks.result.DownloadUploadResultBean;
import com.pridefen.uem.encryption.exceptions.ESCloudOperationException;
import com.pridefen.uem.encryption.updater.CopyMoveUpdater;

import java.util.Collection;
import java.util.List;

public interface CloudOperationsUnitInterface {

	public List<?> loadCoreFileList();
	public List<?> loadFolderMetaListWithChildOnlyDownloadedFiles(final String cloudFolderPath) throws ESCloudOperationException;
	public List<CloudFileProperties> loadFolderCloudFilePropertiesListWithChildOnlyDownloadedFiles(final String cloudFolderPath) throws ESCloudOperationException;
	/**
	 * The LoadDataCanceler lets a caller stop a listing across all levels.
	 */
	public List<?> loadAllLevelChildFilesByParentPathOrID(final String path, LoadDataCanceler canceler) throws ESCloudOperationException;
	public List<CloudFileProperties> loadAllLevelChildCloudFilePropertiesByParentPathOrID(final String path, LoadDataCanceler canceler) throws ESCloudOperationException;
	public List<CloudFileProperties> loadFolderMetaList(final String cloudFolderPath, final boolean includeHiddenFiles);
	public List<?> loadFilesFoldersMetaList(final String path) throws ESCloudOperationException, BoxException;
	/**
	 * CloudDownloader calls a method of this shape to fetch an item's current cloud metadata
	 * before deciding whether to download.
	 */
	public CloudFileProperties loadItemMeta(final String path, final boolean isFolder) throws ESCloudOperationException;
    public CloudFileProperties loadItemMeta(final String path, final String name, final boolean isFolder) throws ESCloudOperationException;
	public DownloadUploadResultBean uploadFileFromPath(final String md5FileName, final String parentFolder, String parentFolderId, final String md5FilePath, final boolean isCacheEnabled, final boolean hideInMediaGallery) throws ESCloudOperationException;
	/**
	 * CloudDownloader reads the resulting local file and its cloud properties from the returned
	 * bean.
	 */
	public DownloadUploadResultBean downloadFile(final String path_on_cloud) throws ESCloudOperationException;
	/**
	 * Receives the operation updater so a batch delete can work with the same updater as the rest
	 * of the operation.
	 */
	public void deleteFiles(Collection<CloudFileProperties> filesPropertiesToDelete, CopyMoveUpdater operationUpdater, boolean deleteFilesDirectly) throws ESCloudOperationException;
	public boolean deleteFile(final String path_on_cloud, final boolean isFolder, final boolean isForceDelete, final boolean isDeleteAll) throws ESCloudOperationException;
	public CloudFileProperties createFolder(String parentFolderPath, String folderName) throws ESCloudOperationException;
	public CloudFileProperties renameItem(final String path_on_cloud, final String newTitle, final boolean isFolder) throws ESCloudOperationException;
	/**
	 * Declares no checked exception and returns a long rather than properties.
	 */
	public long importFileToCloud(final String importedFilePath, final String targetImportPath);
}
