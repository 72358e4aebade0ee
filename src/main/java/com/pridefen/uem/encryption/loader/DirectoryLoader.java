/*
 * Lists one folder in the background: its subfolders and files, filtered by the hidden-files
 * preference, each turned into a display item and sorted in its own list. initForLoading runs
 * first in every load and sets the folder, bookmarks, hidden flag and storage list that the later
 * steps read. Paths busy with a deletion skip the bookmark and encryption lookups. Results are
 * cached in data, and the Loader lifecycle methods deliver, replace and release them.
 */
package com.pridefen.uem.encryption.loader;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import com.pridefen.uem.encryption.ResourceReleaser;
import com.pridefen.uem.encryption.bookmark.BMark;
import com.pridefen.uem.encryption.bookmark.BookmarksManager;
import com.pridefen.uem.encryption.crypto.engine.AutoCryptionEngine;
import com.pridefen.uem.encryption.crypto.engine.EncryptionMode;
import com.pridefen.uem.encryption.crypto.facade.CPMFacade;
import com.pridefen.uem.encryption.item.IconifiedListItem;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.utils.DisplayUtils;
import com.pridefen.uem.encryption.utils.PridefenFileUtils;
import com.pridefen.uem.encryption.utils.OperationUtils;
import com.pridefen.uem.encryption.utils.PreferenceUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils;
import com.pridefen.uem.encryption.utils.StorageUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DirectoryLoader extends AbstractESLoader {

  public static final String MIME_TYPE_APK = "application/vnd.android.package-archive";
  
  private FileFilter filesFilter;
  private FileFilter foldersFilter;

  public DirectoryLoader(Context context, AbstractESLoader.InitialData initData) {
    super(context);
    this.initData = initData;
    // Both filters read showHidden when they run, so they use the value from the latest
    // initForLoading; a hidden entry passes only when hidden files are shown.
    filesFilter = new FileFilter() {
      public boolean accept(File file) {
        if (file.isFile()) {
          if (!file.isHidden() || file.isHidden() && showHidden) {
            return true;
          }
        }
        return false;
      }
    };
    foldersFilter = new FileFilter() {
      public boolean accept(File file) {
        if (file.isDirectory()) {
          if (!file.isHidden() || file.isHidden() && showHidden) {
            return true;
          }
        }
        return false;
      }
    };
  }

  protected DirectoryLoader(Activity activity) {
    super(activity);
  }

  @Override
  protected void onStartLoading() {
    // There is no change receiver here, so a reload happens only when content was flagged as
    // changed or nothing is cached.
    if (data != null) {
      deliverResult(data);
    }
    if (takeContentChanged() || data == null) {
      forceLoad();
    }
    super.onStartLoading();
  }

  @Override
  public FileSystemContents loadInBackground() {
    long tStart = System.nanoTime();
    // Must run before the listing steps, which read the folder and the showHidden value it sets.
    initForLoading();
    // build storages list
    List<IconifiedListItem> sdCardsList = getCalculatedStoragesInfo();
    // build dirs list
    List<File> foldersForCurrentFolder = getFoldersListForCurrentFolder();
    // build file list
    List<File> filesForCurrentFolder = getFilesListForCurrentFolder();
    // prepare finale dirs and files lists for display
    List<IconifiedListItem> directories = null;
    List<IconifiedListItem> files = null;
    // Folders and files are sorted separately, so the result keeps them in two lists.
    directories = getCalculatedFoldersInfoList(foldersForCurrentFolder);
    files = getCalculatedFilesInfoList(filesForCurrentFolder);
    // build result
    FileSystemContents filesystemContents = new FileSystemContents();
    filesystemContents.setDirectories(directories);
    filesystemContents.setFiles(files);
    // getCalculatedStoragesInfo returns an empty list, so getSdCards on this loader's results is
    // always empty.
    filesystemContents.setSdCards(sdCardsList);
    long tFinish = System.nanoTime();
    // Nanoseconds divided by 1,000,000 give milliseconds; for example, 7,300,000 ns is logged as
    // 7.3.
    double timeTotal = (tFinish - tStart);
    Log.w("pridefen.encryption", "FileManagerLoader loadTime is " + timeTotal / 1000000 + " miliseconds");
    return filesystemContents;
  }

  @Override
  public void deliverResult(DirectoryContents data) {
    // A result arriving after reset is released and not kept.
    if (isReset()) {
      releaseResources(data);
      return;
    }
    DirectoryContents oldData = this.data;
    this.data = data;
    if (isStarted()) {
      super.deliverResult(data);
    }
    // The replaced result is released only when a different object took its place.
    if (oldData != null && oldData != data) {
      releaseResources(oldData);
    }
  }

  @Override
  protected void onStopLoading() {
    cancelLoad();
  }

  @Override
  public void onCanceled(DirectoryContents filesystemContents) {
    super.onCanceled(filesystemContents);
    // Releases the cancelled result; unlike onReset, the cached data is kept.
    releaseResources(filesystemContents);
  }

  @Override
  protected void onReset() {
    super.onReset();
    onStopLoading();
    // Drops the cached data and the icon cache, so the next start forces a full load.
    releaseResources();
  }

  private void releaseResources() {
    data = null;
    iconsCache = null;
  }

  private void releaseResources(DirectoryContents filesystemContents) {
    if (filesystemContents != null) {
      ((ResourceReleaser) filesystemContents).releaseResources();
    }
    // Every release, including cancels and replaced results, also nulls the inherited icon cache.
    iconsCache = null;
  }

  private void initForLoading() {
    // With no folder set, the external storage root is written back into initData, so later loads
    // reuse it.
    if (initData.getCurrFolder() == null) {
      initData.currFolder = Environment.getExternalStorageDirectory();
    }

    // Bookmarks are read fresh on each load; the item builders test membership against this list.
    bMarks = BookmarksManager.getInstance(appContext).getBookmarks();
    showHidden = PreferenceUtils.isShowAndProcessHiden(appContext);
    storages = StorageUtils.getStorageList();
  }

  private List<File> getFoldersListForCurrentFolder() {
    List<File> folders = null;
    File[] listOfFolders = initData.getCurrFolder().listFiles(foldersFilter);
    // listFiles returns null when the path is not a readable directory; an empty list is used
    // instead, so the callers need no null check.
    if (listOfFolders != null) {
      folders = Arrays.asList(listOfFolders);
    } else {
      folders = new ArrayList<File>();
    }
    return folders;
  }

  private List<File> getFilesListForCurrentFolder() {
    List<File> files = null;
    File[] listOfFiles = initData.getCurrFolder().listFiles(filesFilter);
    if (listOfFiles != null) {
      files = Arrays.asList(listOfFiles);
    } else {
      files = new ArrayList<File>();
    }
    return files;
  }

  private List<IconifiedListItem> getCalculatedFoldersInfoList(List<File> folders) {
    List<IconifiedListItem> result = new ArrayList<IconifiedListItem>();
    for (File folder : folders) {
      boolean isBookmarked = false;
      // The busy operation, if any, decides whether lookups run and is also stored on the item.
      ProgressUtils.OperationType operation = OperationUtils.getOperationFileBusyBy(folder.getPath());
      // The lookup key is a BMark built from the name, path, folder flag and storage type, so a
      // match rests on BMark equality over those values.
      BMark bookMark =
          new BMark.Builder().name(folder.getName()).path_on_device(folder.getPath())
              .isFolder(true).storageType(getStorageType(folder.getPath())).build();
      // isBookmarked is looked up unless the folder is busy with a DELETION operation.
      if (operation == null || !operation.equals(ProgressUtils.OperationType.DELETION)) {
        isBookmarked = bMarks.contains(bookMark);
      }
      String date = DisplayUtils.getDateForFolderFormatted(folder.lastModified());

      IconifiedListItem.Builder itemBuilder = new IconifiedListItem.Builder();
      itemBuilder.icon(emptyFolderIcon)
                 .title(folder.getName())
                 .summary(date)
                 .bookmarked(isBookmarked)
                 .path_on_device(folder.getPath())
                 .user_visible_path(folder.getPath())
                 .folder(true)
                 .storageType(getStorageType(folder.getPath()))
                 .operation(operation)
                 .decryptable(true);

      IconifiedListItem tempListItem = itemBuilder.build();
      result.add(tempListItem);
    }
    Collections.sort(result);
    return result;
  }

  private List<IconifiedListItem> getCalculatedFilesInfoList(List<File> files) {
    List<IconifiedListItem> result = new ArrayList<IconifiedListItem>();
    // One engine instance serves every cryption-state query in the loop.
    AutoCryptionEngine cryptionEngine = AutoCryptionEngine.getInstance();
    for (File file : files) {
      Drawable appIcon = getDrawableForFileName(file.getName());
      String date = DisplayUtils.getDateForFolderFormatted(file.lastModified());
      String size = PridefenFileUtils.humanReadableByteCount(file.length());
      // The summary is the formatted date, a comma and a space, then the readable size.
      String infoAboutFile = date + ", " + size;
      boolean isBookmarked = false;
      int cryptionState = 0;
      EncryptionMode encryptionMode = null;
      ProgressUtils.OperationType operation = OperationUtils.getOperationFileBusyBy(file.getPath());
      // Bookmark state, cryption state and encryption mode are looked up unless the file is
      // busy with a DELETION operation. Otherwise they stay false, 0 and null.
      if (operation == null || !operation.equals(ProgressUtils.OperationType.DELETION)) {
        BMark bookMark =
            new BMark.Builder().name(file.getName()).path_on_device(file.getPath())
                .isFolder(true).storageType(getStorageType(file.getPath())).build();
        isBookmarked = bMarks.contains(bookMark);
        cryptionState = CPMFacade.getFileCryptionStateFast(cryptionEngine, file.getPath());
        // states up to 32 are treated as not encrypted
        if (cryptionState <= 32) {
          cryptionState = 0;
        }
        encryptionMode = CPMFacade.getFileEncryptionMode(file.getPath());
        
      }

      IconifiedListItem.Builder itemBuilder = new IconifiedListItem.Builder();
      itemBuilder.icon(appIcon).title(file.getName()).summary(infoAboutFile)
          .extraCryptState(cryptionState).path_on_device(file.getPath())
          .user_visible_path(file.getPath()).folder(false)
          .bookmarked(isBookmarked).operation(operation).encryptionMode(encryptionMode)
          .storageType(getStorageType(file.getPath())).decryptable(false)
          .size(file.length());

      IconifiedListItem tempListItem = itemBuilder.build();
      result.add(tempListItem);
    }
    Collections.sort(result);
    return result;
  }

  private List<IconifiedListItem> getCalculatedStoragesInfo() {
    // Always returns an empty list, so no storage items are produced.
    List<IconifiedListItem> result = new ArrayList<IconifiedListItem>(3);
    return result;

  }

}
