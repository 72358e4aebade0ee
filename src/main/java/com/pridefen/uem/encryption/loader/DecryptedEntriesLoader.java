/*
 * Loads the decrypted entries recorded in the database in the background and turns them into a
 * sorted list of display items. Each load resets the working collections, reads the entries, drops
 * invalid ones, hidden ones (when hidden files are not shown) and ones that are encrypted again,
 * then skips folders. The remaining entries are wrapped in a FileSystemContents that holds only
 * files. Invalid and re-encrypted entries are also deleted from the database during the load. A
 * local broadcast receiver, registered on first start, marks the content as changed, and
 * notifyContentChanged lets other code send that broadcast to trigger a reload.
 */
package com.pridefen.uem.encryption.loader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.ResourceReleaser;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.bookmark.BookmarksManager;
import com.pridefen.uem.encryption.cloud.CloudFileProperties;
import com.pridefen.uem.encryption.crypto.engine.AutoCryptionEngine;
import com.pridefen.uem.encryption.decrypteds.DecryptedEntriesManager;
import com.pridefen.uem.encryption.decrypteds.DecryptedEntry;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.enums.StorageType;
import com.pridefen.uem.encryption.item.IconifiedListItem;
import com.pridefen.uem.encryption.item.ItemHeader;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.orm.model.CloudFileMetadataORM;
import com.pridefen.uem.encryption.utils.CryptoUtils;
import com.pridefen.uem.encryption.utils.PreferenceUtils;
import com.pridefen.uem.encryption.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class DecryptedEntriesLoader extends AbstractESLoader {

  private static final String MIME_TYPE_APK = "application/vnd.android.package-archive";

  private static final String DECRYPTEDS_CONTENT_CHANGED =
      "com.pridefen.uem.encryption.broadcast.DECRYPTEDS_CONTENT_CHANGED";

  /**
   * Working set for the current load; loadData replaces it with the database set, and each sift
   * step then removes entries from it in place.
   */
  private HashSet<DecryptedEntry> decryptedEntries;
  /**
   * Output list filled by buildItemsList and handed to the result; it is reused across loads and
   * cleared in initForLoading.
   */
  private List<IconifiedListItem> iconifiedListItems;
  private String internalStorage;
  private String sdCard;

  /**
   * Change receiver; it is non-null only between the first onStartLoading and onReset, which keeps
   * each loader to one registration.
   */
  private DecryptedsChangesObserver observer;

  public DecryptedEntriesLoader(Context context) {
    super(context);
    // The inherited icon cache gets a fresh map once per loader; nothing in this class clears it
    // later.
    iconsCache = new HashMap<String, Drawable>();
    internalStorage = context.getResources().getString(R.string.device_storage_name);
    sdCard = context.getResources().getString(R.string.external_storage_name);
  }

  @Override
  protected void onStartLoading() {
    // Hands back the cached result at once, so a restarted screen shows data before any reload
    // finishes.
    if (data != null) {
      deliverResult(data);
    }
    // The null check limits registration to the first start; later starts reuse the same receiver.
    if (observer == null) {
      observer = new DecryptedsChangesObserver();
      IntentFilter intentFilter = new IntentFilter(DECRYPTEDS_CONTENT_CHANGED);
      LocalBroadcastManager.getInstance(getContext()).registerReceiver(observer, intentFilter);
    }
    // takeContentChanged is true when a broadcast arrived while the loader was stopped, so a stale
    // result is refreshed here; with nothing cached, a first load is forced.
    if (takeContentChanged() || data == null) {
      forceLoad();
    }
    super.onStartLoading();
  }

  /**
   * Reads the hidden-files preference and storage list fresh for each load, so preference changes
   * apply on the next reload.
   */
  private void initForLoading() {
    showHidden = PreferenceUtils.isShowAndProcessHiden(EncryptionApplication.getAppContext());
    storages = StorageUtils.getStorageList();

    if (decryptedEntries == null) {
      decryptedEntries = new HashSet<DecryptedEntry>();
    } else {
      decryptedEntries.clear();
    }
    // Without this clear, each reload would append its items after the previous load's items.
    if (iconifiedListItems == null) {
      iconifiedListItems = new ArrayList<IconifiedListItem>();
    } else {
      iconifiedListItems.clear();
    }
  }

  public void loadData() {
    // Replaces the set that initForLoading created or cleared, so the sift steps modify the object
    // returned by DecryptedEntriesManager.
    decryptedEntries = DecryptedEntriesManager.getInstance(EncryptionApplication.getAppContext())
        .getDecryptedEntriesFromDB();
  }

  @Override
  public FileSystemContents loadInBackground() {
    long tStart = System.nanoTime();
    initForLoading();
    // initForLoading must run first so that showHidden is current when the hidden-entry sift reads
    // it.
    loadData();
    // build list
    buildItemsList();
    // sort list
    sortItemsList();
    // build result
    FileSystemContents filesystemContents = new FileSystemContents();
    // Only the file list is set; directories and sdCards stay null in this loader's results.
    filesystemContents.setFiles(iconifiedListItems);
    long tFinish = System.nanoTime();
    // Elapsed nanoseconds are divided by 1,000,000 for the log; for example, 42,000,000 ns is
    // logged as 42.0 milliseconds.
    double timeTotal = (tFinish - tStart);
    Log.w("pridefen.encryption", "DecryptedItemsLoader total load time is " + timeTotal / 1000000
        + " miliseconds");
    return filesystemContents;
  }

  private void sortItemsList() {
    Collections.sort(iconifiedListItems);
  }

  private void buildItemsList() {
    // Invalid entries go first and are deleted from the database. Hidden local entries are then
    // dropped from this load only. Last, entries whose device file is encrypted are removed and
    // deleted from the database.
    siftInvalidEnties();
    siftEntriesNotRelevantToHiddenCondition();
    siftEncryptedItems();
    for (DecryptedEntry entry : decryptedEntries) {
      // buildListItem returns null for folders, and for cloud entries whose metadata lacks
      // properties, so those are left out.
      IconifiedListItem listItem = buildListItem(entry);
      if (listItem != null) {
        iconifiedListItems.add(listItem);
      }
    }
  }

  private void siftEncryptedItems() {
    AutoCryptionEngine.getInstance();
    // Iterates over a copy, because removing from the set while iterating it directly would throw
    // ConcurrentModificationException.
    ArrayList<DecryptedEntry> decryptedEntriesCopy =
        new ArrayList<DecryptedEntry>(decryptedEntries);
    for (DecryptedEntry decryptedEntry : decryptedEntriesCopy) {
      String path_on_device = decryptedEntry.getPath_on_device();
      boolean needEncryption = CryptoUtils.isFileEncrypted(new File(path_on_device));
      if (needEncryption) {
        decryptedEntries.remove(decryptedEntry);
        // A delete that throws IllegalArgumentException is only logged; the entry is already out
        // of this load's set, and the check runs again on the next load.
        try {
          decryptedEntry.deleteDecryptedEntryFromDB(EncryptionApplication.getAppContext());
          Log.i("pridefen.encryption", "DecryptedEntry was sifted as encrypted during the loading");
        } catch (IllegalArgumentException e) {
          Log.e("pridefen.encryption", e.getLocalizedMessage());
        }
      }
    }
  }

  private IconifiedListItem buildListItem(DecryptedEntry decryptedEntry) {
    // Folder entries are never shown by this loader.
    if (decryptedEntry.isFolder()) {
      return null;
    } else {
      return buildFileListItem(decryptedEntry);
    }
  }

  private IconifiedListItem buildFileListItem(DecryptedEntry decryptedEntry) {
    Drawable appIcon = getDrawableForFileName(decryptedEntry.getName());
    
    String name = decryptedEntry.getName();

    String user_visible_path = decryptedEntry.getUser_visible_path();
    // Takes the parent directory of the user-visible path; for example,
    // "/storage/emulated/0/Docs/a.txt" gives "/storage/emulated/0/Docs", which StorageUtils then
    // turns into the short displayed path.
    String parentPath = FilenameUtils.getFullPathNoEndSeparator(user_visible_path);
    StorageType storageType = decryptedEntry.getStorageType();
    CloudStorages cloudType = decryptedEntry.getCloudType();
    String short_vissible_path = StorageUtils.getPathToDisplay(parentPath, storageType, cloudType,
        EncryptionApplication.getAppContext());

    String cloudTitle = null;

    int storageIcon = StorageUtils.getStorageIcon(storageType, cloudType);
    CloudFileProperties cloudProperties = null;
    // For cloud entries, a missing cloud path is only logged and the metadata lookup still runs.
    if (decryptedEntry.getCloudType() != null) {
      if (decryptedEntry.getPath_on_cloud() == null) {
        Log.e("pridefen.encryption", "Building cloud decrypted: cloud_path == null");
      }
      CloudFileMetadataORM cloudMetadata =
          CloudFileMetadataORM.getCloudMetaByPathOrId(getContext(),
              decryptedEntry.getCloudType(), decryptedEntry.getPath_on_cloud(), false);
      // With no metadata at all, the item is still built with a null cloud title and null
      // properties; metadata without properties drops the entry.
      if (cloudMetadata != null) {
        cloudProperties = cloudMetadata.getCloudFileProperties();
        if (cloudProperties != null) {
          cloudTitle = cloudMetadata.getTitle();
          // Copies the conflict states onto the entry so the builder below reads them back through
          // getCloudConflictStatesHashSet.
          decryptedEntry.setCloudConflictStatesHashSet(
              cloudMetadata.getCloudConflictStatesHashSet());
        } else {
          return null;
        }
      }
    }

    // Creates a new BookmarksManager per entry; the item is bookmarked when a bookmark matches the
    // entry's generated header.
    BookmarksManager bookmarksManager = new BookmarksManager(appContext);
    ItemHeader itemHeader = decryptedEntry.generateItemHeader();
    boolean isBookmarked = bookmarksManager.getBookmarkByItemHeader(itemHeader) != null;

    IconifiedListItem.Builder itemBuilder = new IconifiedListItem.Builder();
    itemBuilder
        .icon(appIcon)
        .title(name)
        .cloudTitle(cloudTitle)
        .path_on_device(decryptedEntry.getPath_on_device())
        .folder(false)
        .storageIconRes(storageIcon)
        .type(IconifiedListItem.ItemsType.Decrypted)
        .short_vissible_path(short_vissible_path)
        .bookmarked(isBookmarked)
        .path_of_IDs(decryptedEntry.getPath_of_IDs())
        .user_visible_path(decryptedEntry.getUser_visible_path())
        .storageType(decryptedEntry.getStorageType())
        .cloudStorageType(decryptedEntry.getCloudType())
        .path_on_cloud(decryptedEntry.getPath_on_cloud())
        .cloudConflictStates(decryptedEntry.getCloudConflictStatesHashSet())
        .downloaded(decryptedEntry.isDownloaded())
        .globalMeta(cloudProperties);

    IconifiedListItem item = itemBuilder.build();

    return item;
  }

  private String getPathToDisplay(String path, Context context) {
    List<StorageUtils.StorageInfo> storages = StorageUtils.getStorageList();
    for (StorageUtils.StorageInfo storageInfo : storages) {
      if (path.startsWith(storageInfo.path)) {
        String result = path.replaceFirst(storageInfo.path, "");
        result = result.replaceFirst("/", "");
        int l = result.length();
        result = result.substring(0, l);
        return result;
      }
    }
    return null;
  }

  /**
   * Skips cloud entries. Hidden local entries are removed only from this load's set and not from
   * the database, so they return once hidden files are shown.
   */
  private void siftEntriesNotRelevantToHiddenCondition() {
    ArrayList<DecryptedEntry> decryptedEntriesCopy =
        new ArrayList<DecryptedEntry>(decryptedEntries);
    for (DecryptedEntry decryptedEntry : decryptedEntriesCopy) {
      if (decryptedEntry.isCloudEntry()) {
        continue;
      }
      String path_on_device = decryptedEntry.getPath_on_device();
      boolean isEntryHidden = new File(path_on_device).isHidden();
      if (!showHidden && isEntryHidden) {
        decryptedEntries.remove(decryptedEntry);
        Log.i("encryption.UI", "DecryptedEntry was sifted as not relevant to hidden condition "
            + "during the lodding");
      }
    }
  }

  /**
   * Entries failing isDecryptedEntryValid are deleted from the database and removed from the set;
   * if the delete throws IllegalArgumentException it is logged, and the entry is still removed.
   */
  private void siftInvalidEnties() {
    ArrayList<DecryptedEntry> decryptedEntriesCopy =
        new ArrayList<DecryptedEntry>(decryptedEntries);
    for (DecryptedEntry decryptedEntry : decryptedEntriesCopy) {
      boolean isValid = decryptedEntry.isDecryptedEntryValid(appContext);
      if (!isValid) {
        try {
          decryptedEntry.deleteDecryptedEntryFromDB(appContext);
          Log.i("pridefen.encryption", "DecryptedEntry was sifted as invalid during the loading");
        } catch (IllegalArgumentException e) {
          Log.e("pridefen.encryption", e.getLocalizedMessage());
        }
        decryptedEntries.remove(decryptedEntry);
      }
    }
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
    // The old result is released only after the new one is stored, and not when the same object is
    // delivered again.
    if (oldData != null && oldData != data) {
      releaseResources(oldData);
    }
  }

  @Override
  protected void onStopLoading() {
    // Stopping cancels a running load but keeps the cached data for the next start.
    cancelLoad();
  }

  @Override
  public void onCanceled(DirectoryContents filesystemContents) {
    super.onCanceled(filesystemContents);
    releaseResources(filesystemContents);
    // Also drops the cached data, so the next start forces a fresh load.
    releaseResources();
  }

  @Override
  protected void onReset() {
    super.onReset();
    onStopLoading();
    // Unregisters and clears the observer so that a later start registers a new one.
    if (observer != null) {
      LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(observer);
      observer = null;
    }
    releaseResources(data);
    releaseResources();
  }

  private void releaseResources() {
    data = null;
  }

  private void releaseResources(DirectoryContents filesystemContents) {
    if (filesystemContents != null) {
      ((ResourceReleaser) filesystemContents).releaseResources();
    }
  }

  private class DecryptedsChangesObserver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // While the loader is started, onContentChanged triggers a reload; while it is stopped, it
      // sets the flag that takeContentChanged reads in onStartLoading.
      onContentChanged();
    }
  }

  /**
   * Sends the change broadcast through the process-local broadcast manager; every
   * DecryptedEntriesLoader with a registered observer reacts to it.
   */
  public static void notifyContentChanged(Context context) {
    Intent intent = new Intent(DECRYPTEDS_CONTENT_CHANGED);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  private boolean passesHidenCondition(DecryptedEntry decryptedFile) {
    return false;
  }

}
