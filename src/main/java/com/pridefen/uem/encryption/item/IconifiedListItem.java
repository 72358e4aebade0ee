/*
 * Holds the display, path, crypto and cloud-sync state of one file, folder or cloud entry shown in
 * a list, and turns that state into menu options, rename targets, sort order and identity. Items
 * are made through the nested Builder or rebuilt from a Parcel; the Parcel constructor reads
 * fields in exactly the order writeToParcel writes them. Identity follows the storage: cloud items
 * are equal and hash by cloud storage type and cloud path, local items by device path, and
 * getItemId caches that hash as a stable id. The current operation is not stored here for good but
 * looked up in the application's state cache, first by cloud path and then by device path.
 * Conflict states form a set in which None never sits beside another state.
 */
package com.pridefen.uem.encryption.item;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.cloud.CloudFileProperties;
import com.pridefen.uem.encryption.crypto.cmkey.KeyManager;
import com.pridefen.uem.encryption.crypto.engine.EncryptionMode;
import com.pridefen.uem.encryption.enums.CloudFilesConflictStates;
import com.pridefen.uem.encryption.enums.CloudPathType;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.enums.StorageType;
import com.pridefen.uem.encryption.filesystem.FileNamesComparator;
import com.pridefen.uem.encryption.itemoptionsmenu.ItemOption;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.operations.processitem.CloudHeader;
import com.pridefen.uem.encryption.operations.processitem.CloudHeaderImpl;
import com.pridefen.uem.encryption.utils.DisplayUtils;
import com.pridefen.uem.encryption.utils.PridefenFileUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils;
import com.pridefen.uem.encryption.utils.StorageUtils;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Sorting puts folders before files, then orders by natural, locale-aware, case-insensitive title,
 * then by user visible path.
 */
public class IconifiedListItem implements Comparable<IconifiedListItem>, Parcelable {

    /**
     * May hold any Drawable, but only a BitmapDrawable survives writeToParcel; any other icon
     * comes back as null.
     */
    private Drawable            mIcon;
    private String              mTitle;
    /**
     * Title of the cloud-side copy; its extension drives cloud rename names. The Builder defaults
     * it to "" rather than null.
     */
    private String              mTitleCloud;
    private String              mSummary;
    private String              mDate;
    /**
     * Identity key for local items in equals and hashCode, and the lookup key for their operation
     * state.
     */
    private String              path_on_device;
    private boolean             bookMarked;
    private boolean             encrypted;
    private boolean             decryptable;
    private boolean             storage;
    private int                 progress;
    /**
     * Reset to 0 by clearAllCryptFields together with the other crypto flags.
     */
    private int                 extraCryptState;
    /**
     * Overwritten by every getOperation or getOperationIsEnqueuedFor call, so it holds the last
     * cache lookup rather than a value owned by the item.
     */
    private ProgressUtils.OperationType  operation;
    private boolean             isFolder;
    private String              short_visible_path;
    private int                 storageIconRes;
    private int                 entriesNumber;
    private long                size;
    private ItemsType type;
    private StorageType storageType;



	/**
	 * A non-null value marks a cloud item (isCloudItem) and switches equals, hashCode and the
	 * operation lookup over to path_on_cloud.
	 */
	private CloudStorages cloudStorageType;
    private boolean             isDownloaded;
    /**
     * Identity key for cloud items in equals and hashCode; must be non-null for them.
     */
    private String              path_on_cloud;
    private String              path_of_IDs;
    /**
     * Tie-breaker in compareTo when titles match, and the base for user visible rename paths;
     * filled by generateAndSaveUserVisiblePath.
     */
    private String              user_visible_path;
    private CloudFileProperties localMeta;
    private CloudFileProperties globalMeta;


    /**
     * 0 means not yet computed; getItemId fills it lazily and writeToParcel carries it, so the id
     * survives a trip through a Parcel.
     */
    private volatile long       stableId;

    /**
     * None is exclusive: addConflictState drops None when any other state is added and clears
     * everything when None is added. getConflictStates turns a null or empty set into {None}.
     */
    private HashSet<CloudFilesConflictStates> conflictStates;

	/**
	 * Parceled as its ordinal, with -1 for null.
	 */
	private EncryptionMode encryptionMode;

	 public EncryptionMode getEncryptionMode() {
		return encryptionMode;
	}

	public void setEncryptionMode(EncryptionMode encryptionMode) {
		this.encryptionMode = encryptionMode;
    }

	/**
	 * Only Decrypted changes behaviour in the shown code: it adds the Clear option to the item
	 * menu.
	 */
	public enum ItemsType {
        File,
        Bookmark,
        Decrypted,
        Cloud;
    }

    /**
     * Every read must match writeToParcel in order and type; adding a field to one side only
     * shifts every later read.
     */
    protected IconifiedListItem(Parcel orig) {
        setType((ItemsType) orig.readSerializable());

        setStorageType((StorageType)orig.readSerializable());

        setTitle(orig.readString());
        setTitleCloud(orig.readString());
        setSummary(orig.readString());
        setDate(orig.readString());
        setPath_on_device(orig.readString());
        setOperation((ProgressUtils.OperationType) orig.readSerializable());
        setProgress(orig.readInt());
        setExtraCryptState(orig.readInt());
        setBookMarked(orig.readByte() == 1);
        setEncrypted(orig.readByte() == 1);
        setDecryptable(orig.readByte() == 1);
        setStorage(orig.readByte() == 1);
        setCloudStorageType((CloudStorages) orig.readSerializable());
        setFolder(orig.readByte() == 1);
        setShort_visible_path(orig.readString());
        storageIconRes = orig.readInt();
        entriesNumber = orig.readInt();
        setSize(orig.readLong());
        isDownloaded = orig.readByte() == 1;
        path_on_cloud = orig.readString();
        path_of_IDs = orig.readString();
        user_visible_path = orig.readString();
        localMeta = (CloudFileProperties) orig.readSerializable();
        globalMeta = (CloudFileProperties) orig.readSerializable();
        // The set comes back as written, so a null written by writeToParcel stays null here until
        // getConflictStates replaces it.
        conflictStates = (HashSet<CloudFilesConflictStates>) orig.readSerializable();

        
        
        // Restoring the saved id matters because hashCode mixes in an enum's hashCode, which is
        // identity-based and can differ in another process.
        stableId = orig.readLong();

       int encrModeEnum=  orig.readInt();
        // The ordinal indexes EncryptionMode.values(), so reordering that enum's constants changes
        // what earlier parceled data decodes to. Example: a written 1 becomes values()[1], and a
        // written -1 becomes null.
        encryptionMode= encrModeEnum==-1?null: EncryptionMode.values() [encrModeEnum];

        // Always the last value read, matching the single parcelable that writeToParcel always
        // writes, possibly null.
        Bitmap preview = (Bitmap) orig.readParcelable(Bitmap.class.getClassLoader());

            if (preview != null) {
        	// Wraps the bitmap with the application's Resources; a null preview leaves mIcon null.
        	mIcon  = new BitmapDrawable(EncryptionApplication.getAppContext().getResources(), preview);
            }
    }

    /**
     * Copies every Builder field by reference, including the conflict set, so items built from one
     * Builder share that set. stableId stays 0 until getItemId runs.
     */
    protected IconifiedListItem(Builder builder) {
        mIcon = builder.mIcon;
        mTitle = builder.mTitle;
        mTitleCloud = builder.mTitleCloud;
        mSummary = builder.mSummary;
        mDate = builder.mDate;
        path_on_device = builder.path_on_device;
        progress = builder.proggress;
        extraCryptState = builder.extraCryptState;
        bookMarked = builder.bookMarked;
        encrypted = builder.encrypted;
        decryptable = builder.decryptable;
        storage = builder.storage;
        cloudStorageType = builder.cloudStorageType;
        operation = builder.operation;
        isFolder = builder.isFolder;
        short_visible_path = builder.short_vissible_path;
        storageIconRes = builder.storageIconRes;
        entriesNumber = builder.entriesNumber;
        size = builder.size;
        type = builder.type;
        storageType = builder.storageType;
        localMeta = builder.localMeta;
        globalMeta = builder.globalMeta;
        isDownloaded = builder.isDownloaded;
        path_on_cloud = builder.path_on_cloud;
        path_of_IDs = builder.path_of_IDs;
        user_visible_path = builder.user_visible_path;
      
        conflictStates = builder.conflictStates;
        // Only reached when the Builder was given a null set via cloudConflictStates(null); the
        // default Builder set already holds None.
        if(conflictStates == null){
        	conflictStates = new HashSet<>();
        	conflictStates.add(CloudFilesConflictStates.None);

        }
        
        encryptionMode=builder.mode;

    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitleCloud() {
        return mTitleCloud;
    }

    public void setTitleCloud(String title_cloud) {
        mTitleCloud = title_cloud;
    }

    public String getSummary() {
        return mSummary;
    }

    public void setSummary(String summary) {
        mSummary = summary;
    }

    public String getDate() {
        return mDate;
    }

    public void setDate(String date) {
        mDate = date;
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
    }

    /**
     * Unlike the Parcel constructor, no Resources are passed to the BitmapDrawable here.
     */
    public void setIcon(Bitmap bitmap) {
        mIcon = new BitmapDrawable(bitmap);
    }

    public Drawable getIcon() {
        return mIcon;
    }

    /**
     * Returns a Bitmap when the icon is a BitmapDrawable, and otherwise the Drawable itself or
     * null, so callers must check the runtime type.
     */
    public Object getIconBitmap() {
        Object out = null;
        if (mIcon instanceof  BitmapDrawable) {
            out = ((BitmapDrawable) mIcon).getBitmap();
        } else {
            out = mIcon;
        }
        return out;
    }

    /**
     * Example: {None} plus DifRevisionInCloud gives {DifRevisionInCloud}; adding LocalFileModified
     * gives both; adding None then gives {None}. A null state throws on equals.
     */
    public void addConflictState(CloudFilesConflictStates state) {
    	if (conflictStates == null) conflictStates = new HashSet<>();
    	
    	if (state.equals(CloudFilesConflictStates.None)) {
    		conflictStates.clear();
    		conflictStates.add(CloudFilesConflictStates.None);
    	} else {
    		// if we set some state we can't have None option
    		conflictStates.remove(CloudFilesConflictStates.None);
    		conflictStates.add(state);
    	}
    }
    
    /**
     * Returns the live set, not a copy; changes made by the caller change this item's states.
     */
    public HashSet<CloudFilesConflictStates> getConflictStates() {
    	if (conflictStates == null) {
    		conflictStates = new HashSet<CloudFilesConflictStates>();
    	}
    	if (conflictStates.isEmpty()) {
    		// always add at least one state.
    		conflictStates.add(CloudFilesConflictStates.None);
    	}
		return conflictStates;
	}

	public void setConflictStates(HashSet<CloudFilesConflictStates> conflictStates) {
		this.conflictStates = conflictStates;
	}

	/**
	 * Returns 1 when the other title is null and -1 when this title is null. For two items with
	 * equal titles, both user visible paths must be non-null.
	 */
	@Override
    public int compareTo(IconifiedListItem o) {
        if (o.getTitle() == null) {
                Log.d("encryption.UI", getClass().getSimpleName() + " compareTo error. Title is null Other item: " + o.getUser_visible_path() );
            return 1;
        }
        if(this.mTitle != null) {
            // Boolean order puts false before true, so comparing the other's flag to this one puts
            // folders first. Example: this a file and other a folder gives true.compareTo(false) =
            // 1, so this file sorts after.
            if (o.isFolder != isFolder) {
                return Boolean.valueOf(o.isFolder).compareTo(Boolean.valueOf(isFolder));
            }

            // Titles are lower-cased in the default locale before the collator-based natural
            // comparison, so "File10" and "file2" compare as "file10" and "file2".
            int res = FileNamesComparator.compareNatural(Collator.getInstance(Locale.getDefault()), this.mTitle.toLowerCase(Locale.getDefault()), o.getTitle().toLowerCase(Locale.getDefault()));

            if(res != 0)
                return res;

            // Items with equal titles in different folders are told apart by their user visible
            // paths.
            return FileNamesComparator.compareNatural(Collator.getInstance(Locale.getDefault()), this.user_visible_path.toLowerCase(Locale.getDefault()), o.getUser_visible_path().toLowerCase(Locale.getDefault()));
        }
        else {
                Log.d("encryption.UI", getClass().getSimpleName() + " compareTo error. Title is null File: " + getUser_visible_path() );
            return -1;
        }
    }

    public String getPath_on_device() {
        return path_on_device;
    }

    public void setPath_on_device(String path_on_device) {
        this.path_on_device = path_on_device;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public boolean isBookMarked() {
        return bookMarked;
    }

    public void setBookMarked(boolean bookMarked) {
        this.bookMarked = bookMarked;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public boolean isDecryptable() {
        return decryptable;
    }

    public boolean isFolder() {
        return isFolder;
    }

    public long getSize() {
        return size;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public void setDecryptable(boolean decryptable) {
        this.decryptable = decryptable;
    }

    /**
     * Cloud items are looked up by cloud path and fall back to the device path when that gives
     * NONE; local items use the device path only. A null state counts as not busy.
     */
    public boolean isBusy() {
        EncryptionApplication eaApp = EncryptionApplication.getApplication();
        ProgressUtils.OperationType item_state = null;
        if(isCloudItem()) {
            item_state = eaApp.getOperationManager().getCacheHolder().getStateCacheHolder().getState(getPath_on_cloud());
            if (ProgressUtils.OperationType.NONE.equals(item_state) && getPath_on_device() != null) {
                item_state = eaApp.getOperationManager().getCacheHolder().getStateCacheHolder().getState(getPath_on_device());
            }
        } else {
			item_state = eaApp.getOperationManager().getCacheHolder().getStateCacheHolder().getState(getPath_on_device());
		}
        if (item_state == null) {
            return false;
        } else {
            return !item_state.equals(ProgressUtils.OperationType.NONE);
        }
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * Picks the cloud route by cloud storage type, like isCloudItem, and stores the result in the
     * operation field as a side effect.
     */
    public ProgressUtils.OperationType getOperation() {
        ProgressUtils.StateCacheHolder cacheHolder = EncryptionApplication.getApplication().getOperationManager().getCacheHolder().getStateCacheHolder();
        if(getCloudStorageType() != null) {
            operation = cacheHolder.getState(getPath_on_cloud());
            if (operation.equals(ProgressUtils.OperationType.NONE) && getPath_on_device() != null) {
                operation = cacheHolder.getState( getPath_on_device());
            }
        } else {
            operation = cacheHolder.getState(getPath_on_device());
        }
        return operation;
    }

    /**
     * Same lookup and side effect as getOperation.
     */
    public ProgressUtils.OperationType getOperationIsEnqueuedFor() {
        EncryptionApplication encApp = EncryptionApplication.getApplication();

        final ProgressUtils.StateCacheHolder stateCacheHolder = encApp.getOperationManager().getCacheHolder().getStateCacheHolder();
        if (getCloudStorageType() != null) {
            operation = stateCacheHolder.getState(getPath_on_cloud());
            if (operation.equals(ProgressUtils.OperationType.NONE) && getPath_on_device() != null) {
                operation = stateCacheHolder.getState(getPath_on_device());
            }
        } else {
            operation = stateCacheHolder.getState(getPath_on_device());
        }
        return operation;

    }

    public void setOperation(ProgressUtils.OperationType operation) {
        this.operation = operation;
    }

    public boolean isStorage() {
        return storage;
    }

    public void setStorage(boolean storage) {
        this.storage = storage;
    }

    public void setFolder(boolean folder) {
        isFolder = folder;
    }

    public int getExtraCryptState() {
        return extraCryptState;
    }

    public void setExtraCryptState(int extraCryptState) {
        this.extraCryptState = extraCryptState;
    }

    /**
     * Leaves the item looking plain and unencrypted: both flags false, extra state 0 and no
     * encryption mode.
     */
    public void clearAllCryptFields() {
        setEncrypted(false);
        setDecryptable(false);
        setExtraCryptState(0);
		setEncryptionMode(null);
    }

    public String getShort_visible_path() {
        return short_visible_path;
    }

    /**
     * Bolds the text before the first "/". Example: "Root/docs/a" bolds "Root"; a path with no "/"
     * bolds the whole string.
     */
    public SpannableStringBuilder getFormattedShort_visible_path() {
        String root = StringUtils.substringBefore(short_visible_path, "/");
        return DisplayUtils.ESToastCustomizer.makeCustomizedBoldMessage(EncryptionApplication.getAppContext(), short_visible_path, root);
    }

    public int getStorageIconRes() {
        return storageIconRes;
    }

    public int getEntriesNumber() {
        return entriesNumber;
    }

    public void setEntriesNumber(int entriesNumber) {
        this.entriesNumber = entriesNumber;
    }

    /**
     * Items without a device path, such as cloud entries not on the device, are never restricted.
     */
    public boolean isKitKatrestricted() {
        if(TextUtils.isEmpty(path_on_device)) {
            return false;
        }
        return PridefenFileUtils.isKitKatRestricted(path_on_device);
    }

    /**
     * 2097152 = 2 × 1024 × 1024 bytes.
     */
    public boolean isTooSmall() {
        // smaller than 2 MiB
        return getSize() < 2097152L;
    }

    /**
     * Hashes only what equals compares: cloud items hash on cloud storage type and cloud path,
     * local items on the device path. path_on_cloud must be non-null for cloud items, and
     * path_on_device for local ones.
     */
    @Override
	public int hashCode() {
    	CloudStorages storageType = getCloudStorageType();
    	int cls = 0;
    	if (storageType != null) {
    		// Cloud hash = type hash × 31 + cloud path hash × 2. isFolder is left out, which stays
    		// consistent with equals since equal items still hash alike.
    		cls = this.cloudStorageType.hashCode();

    		int result = cls*31;
    		result = result + path_on_cloud.hashCode()*2;
    		return result;

    	}
    	else
    	{
    		// Local hash is the device path's hash alone, matching equals for local items.
    		int result = this.path_on_device.hashCode();
    		
     		return result ;
    	}
	}



	/**
	*  stable id
	*
     */
    public long getItemId() {
	    // A hashCode of 0 leaves the field at 0, so it is simply recomputed on the next call. The
	    // int is widened to long, so negative hashes give negative ids.
	    if (stableId==0) {
		    stableId=Integer.valueOf(hashCode()).longValue();
    	}
	return stableId;
   }


	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		IconifiedListItem other = (IconifiedListItem) obj;
		// Cloud items match only on the same cloud storage type, the same folder flag and the same
		// cloud path.
		if (this.cloudStorageType != null) {

			if (other.getCloudStorageType() == null) {
				return false;
			}
			else if(!cloudStorageType.equals(other.getCloudStorageType())) {
				return false;
			} else  if (this.isFolder != other.isFolder() || !this.path_on_cloud.equals(other.path_on_cloud)) {
				return false;
			}
			return true;
		} else {
			// Local items compare device paths alone, and two null paths count as equal.
			if (path_on_device == null) {
				if (other.path_on_device != null)
					return false;
			} else if (!path_on_device.equals(other.path_on_device))
				return false;
		}

		return true;
	}

	/**
	 * Builds the option list in display order, so the insertion order below is the order in the
	 * menu. The cloud branch uses the cloud variants of encrypt, decrypt, rename and delete; other
	 * storage types use the plain ones. Encrypt options are offered only while KeyManager has an
	 * active key, but EncryptWith is always offered where encryption applies.
	 */
	public List<ItemOption.Options> getItemOptionsList() {
		List<ItemOption.Options> $ = new ArrayList<>();
		switch(getStorageType()) {
		case Cloud:
            // A cloud folder gets every cloud action whatever its contents, since its children may
            // be in any state.
            if(this.isFolder()) {
                if (KeyManager.getInstance().hasActiveKey()) {
                    $.add(ItemOption.Options.CloudEncrypt);
                }
                $.add(ItemOption.Options.EncryptWith);
                $.add(ItemOption.Options.CloudDecrypt);
                $.add(this.isBookMarked() ? ItemOption.Options.Unbookmark : ItemOption.Options.Bookmark);
                $.add(ItemOption.Options.CloudRename);
                $.add(ItemOption.Options.Download);
                $.add(ItemOption.Options.Upload);

            } else {
                if(this.isDownloaded()) {
                    if (this.isEncrypted()) {
                        $.add(ItemOption.Options.CloudDecrypt);
                    } else {
                        if (KeyManager.getInstance().hasActiveKey()) {
                            $.add(ItemOption.Options.CloudEncrypt);
                        }
                        $.add(ItemOption.Options.EncryptWith);
                    }

                    // isDownloaded() is always true inside this branch, so this reduces to: the
                    // cloud has a version and the states are not just None. Example:
                    // {DifRevisionInCloud} shows Download; {None} or {NoVersionInCloud} hides it.
                    if (conflictStates != null && !conflictStates.contains(CloudFilesConflictStates.NoVersionInCloud)
                            && !(isDownloaded() && conflictStates.contains(CloudFilesConflictStates.None))) {
                        $.add(ItemOption.Options.Download);
                    }

                    // Upload appears when the local copy has something the cloud lacks: no cloud
                    // version, a different cloud revision, or a locally modified file.
                    if (conflictStates != null && (conflictStates.contains(CloudFilesConflictStates.NoVersionInCloud)
                            || conflictStates.contains(CloudFilesConflictStates.DifRevisionInCloud)
                            || conflictStates.contains(CloudFilesConflictStates.LocalFileModified))) {
                        $.add(ItemOption.Options.Upload);
                    }

                    $.add(ItemOption.Options.Send);

                } else {
                    // A cloud file not yet on the device offers only Download from the transfer
                    // and crypto group, plus the common entries below.
                    $.add(ItemOption.Options.Download);
                }
                $.add(this.isBookMarked() ? ItemOption.Options.Unbookmark : ItemOption.Options.Bookmark);
                $.add(ItemOption.Options.CloudRename);
                
            }
			// Decrypted items also get Clear, placed just before delete in both branches.
			switch(this.getType()) {
			case Decrypted:
				$.add(ItemOption.Options.Clear);
				break;
			default: break;
			}
			$.add(ItemOption.Options.CloudDelete);
		break;
		// Covers every non-cloud storage type, such as Internal and External.
		default:
            if(this.isFolder()) {
                if(KeyManager.getInstance().hasActiveKey()) {
                    $.add(ItemOption.Options.Encrypt);
                }
				$.add(ItemOption.Options.EncryptWith);
                $.add(ItemOption.Options.Decrypt);
            } else {
                if(this.isEncrypted()) {
                    $.add(ItemOption.Options.Decrypt);
                } else {
						if (KeyManager.getInstance().hasActiveKey()) {
							$.add(ItemOption.Options.Encrypt);
						}
						$.add(ItemOption.Options.EncryptWith);
                }
            }
			$.add(this.isBookMarked() ? ItemOption.Options.Unbookmark : ItemOption.Options.Bookmark);
			// Send is offered only for files, never for folders.
			if (!this.isFolder) { $.add(ItemOption.Options.Send);}
            $.add(ItemOption.Options.Rename);
			$.add(ItemOption.Options.Copy);
			$.add(ItemOption.Options.Move);
			switch(this.getType()) {
			case Decrypted:
				$.add(ItemOption.Options.Clear);
				break;
			default: break;
			}
			$.add(ItemOption.Options.Delete);

		break;
		}
        return $;
	}

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here is the read order of the Parcel constructor; both sides must change
     * together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(type);
        dest.writeSerializable(storageType);
        dest.writeString(mTitle);
        dest.writeString(mTitleCloud);
        dest.writeString(mSummary);
        dest.writeString(mDate);
        dest.writeString(path_on_device);

        // Writes the last cached operation, not a fresh lookup.
        dest.writeSerializable(operation);
        dest.writeInt(progress);
        dest.writeInt(extraCryptState);
        dest.writeByte((byte) (bookMarked ? 1 : 0));
        dest.writeByte((byte) (encrypted ? 1 : 0));
        dest.writeByte((byte) (decryptable ? 1 : 0));
        dest.writeByte((byte) (storage ? 1 : 0));
        dest.writeSerializable(cloudStorageType);
        dest.writeByte((byte) (isFolder ? 1 : 0));
        dest.writeString(short_visible_path);
        dest.writeInt(storageIconRes);
        dest.writeInt(entriesNumber);
        dest.writeLong(size);
        dest.writeByte((byte) (isDownloaded ? 1 : 0));
        dest.writeString(path_on_cloud);
        dest.writeString(path_of_IDs);
        dest.writeString(user_visible_path);
        dest.writeSerializable(localMeta);
        dest.writeSerializable(globalMeta);

        dest.writeSerializable(conflictStates);
        dest.writeLong(stableId);
	    // Writes the ordinal, or -1 for null, which the Parcel constructor maps back.
	    if (encryptionMode!=null) {
		    dest.writeInt(encryptionMode.ordinal());
	    } else {
		    dest.writeInt(-1);
	    }
        if (mIcon instanceof BitmapDrawable) {
            // Only a BitmapDrawable icon can be written here. Any other icon is written as null,
            // as the constructor always reads one parcelable.
            dest.writeParcelable(((BitmapDrawable) mIcon).getBitmap(), flags);
        } else {
            Log.d("encryption.UI", getClass().getSimpleName() + "  writeToParcel. mIcon is not a bitmap");
            dest.writeParcelable(null, flags);
        }

    }

 

    public void setShort_visible_path(String short_visible_path) {
        this.short_visible_path = short_visible_path;
    }

    /**
     * Defaults: File type, Internal storage, downloaded, empty cloud title, NONE operation and
     * conflict set {None}. Each build() hands the same conflict set and icon references to the new
     * item.
     */
    public static class Builder {
        private ItemsType type = ItemsType.File;
        private StorageType storageType = StorageType.Internal;
        private CloudStorages cloudStorageType;
        private Drawable mIcon = null;
        private String mTitle = null;
        private String mTitleCloud = "";
        private String mSummary = null;
        private String mDate = null;
        private String path_on_device = null;
        private int proggress = 0;
        private int extraCryptState = 0;
        private boolean bookMarked = false;
        private boolean encrypted = false;
        private boolean decryptable = false;
        private boolean isFolder = false;
        private ProgressUtils.OperationType operation = ProgressUtils.OperationType.NONE;
        private boolean storage = false;
        private String short_vissible_path = null;
        private int storageIconRes = 0;
        private int entriesNumber = 0;
        private long size = 0;
        private CloudFileProperties localMeta = null;
        private CloudFileProperties globalMeta = null;
        private boolean isDownloaded = true;
        private String path_on_cloud = null;
        private String path_of_IDs = null;
        private String user_visible_path = null;
        
        private HashSet<CloudFilesConflictStates> conflictStates = new HashSet<>();
		private EncryptionMode mode=null;

        {
            // The instance initializer runs before the constructor body, so every new Builder
            // starts with {None}.
            conflictStates.add(CloudFilesConflictStates.None);
        }

        public Builder() {}

        public Builder icon(Drawable icon) {
            this.mIcon = icon;
            return this;
        }

        public Builder title(String title) {
            this.mTitle = title;
            return this;
        }

        public Builder cloudTitle(String title) {
            this.mTitleCloud = title;
            return this;
        }

        public Builder summary(String summary) {
            this.mSummary = summary;
            return this;
        }

        public Builder date(String date) {
            this.mDate = date;
            return this;
        }

        public Builder path_on_device(String path) {
            this.path_on_device = path;
            return this;
        }

        public Builder extraCryptState(int state) {
            this.extraCryptState = state;
            return this;
        }

        public Builder bookmarked(boolean is) {
            this.bookMarked = is;
            return this;
        }

        public Builder encrypted(boolean is) {
            this.encrypted = is;
            return this;
        }

        public Builder storage(boolean is) {
            this.storage = is;
            return this;
        }

        public Builder cloudStorageType(CloudStorages value) {
            this.cloudStorageType = value;
            return this;
        }

        public Builder decryptable(boolean decryptable) {
            this.decryptable = decryptable;
            return this;
        }

        public Builder folder(boolean folder) {
            this.isFolder = folder;
            return this;
        }

        public Builder operation(ProgressUtils.OperationType opt) {
            this.operation = opt;
            return this;
        }

        public Builder short_vissible_path(String path) {
            this.short_vissible_path = path;
            return this;
        }

        public Builder storageIconRes(int res) {
            this.storageIconRes = res;
            return this;
        }

        public Builder size(long size) {
            this.size = size;
            return this;
        }

        public Builder type(ItemsType type) {
            this.type = type;
            return this;
        }
        
        public Builder storageType(StorageType type) {
            this.storageType = type;
            return this;
        }

        public Builder entriesNumber(int ens) {
            this.entriesNumber = ens;
            return this;
        }

        public Builder localMeta(CloudFileProperties localMeta) {
            this.localMeta = localMeta;
            return this;
        }
        
        public Builder globalMeta(CloudFileProperties globalMeta) {
            this.globalMeta = globalMeta;
            return this;
        }

        public Builder downloaded(boolean is) {
            this.isDownloaded = is;
            return this;
        }

        public Builder path_on_cloud(String path) {
            this.path_on_cloud = path;
            return this;
        }

        public Builder path_of_IDs(String path) {
            this.path_of_IDs = path;
            return this;
        }

        public Builder user_visible_path(String path) {
            this.user_visible_path = path;
            return this;
        }

        /**
         * Follows the same None-exclusive rule as the item's addConflictState.
         */
        public Builder addConflictState(CloudFilesConflictStates state) {
        	if (state.equals(CloudFilesConflictStates.None)) {
        		conflictStates.clear();
        		conflictStates.add(CloudFilesConflictStates.None);
        	} else {
        		// if we set some state we can't have None option
        		conflictStates.remove(CloudFilesConflictStates.None);
        		conflictStates.add(state);
        	}
            return this;
        }

        /**
         * Replaces the set by reference; null is allowed, and the item constructor then
         * substitutes {None}.
         */
        public Builder cloudConflictStates(HashSet<CloudFilesConflictStates> states) {
            this.conflictStates = states;
            return this;
        }

        public IconifiedListItem build() {
            return new IconifiedListItem(this);
        }

		public Builder encryptionMode(EncryptionMode mode) {
			this.mode=mode;
			return this;

		}

	}

    public void updateSummary() {
            // A positive size appends the human-readable size after the date, e.g. size 1536 gives
            // mDate + ", " + humanReadableByteCount(1536). Zero or negative sizes show the date
            // alone.
            setSummary(size > 0 ? mDate + ", " + PridefenFileUtils.humanReadableByteCount(size) : mDate);
    }

    public boolean isCloudItem() {
        return getCloudStorageType() != null;
    }

    public CloudStorages getCloudStorageType() {
        return cloudStorageType;
    }

    public void setCloudStorageType(CloudStorages cloudStorageType) {
        this.cloudStorageType = cloudStorageType;
    }


    public ItemsType getType() {
        return type;
    }
	public void setType(ItemsType type) {
        this.type = type;
    }



	public StorageType getStorageType() {
        return storageType;
    }

    public void  setStorageType(StorageType storageType) {
        this.storageType = storageType;
    }

	

	public String getUser_visible_path() {
        return user_visible_path;
    }

    public void setUser_visible_path(String user_visible_path) {
        this.user_visible_path = user_visible_path;
    }

    public String getPath_of_IDs() {
        return path_of_IDs;
    }

    public void setPath_of_IDs(String path_of_IDs) {
        this.path_of_IDs = path_of_IDs;
    }

    public String getPath_on_cloud() {
        return path_on_cloud;
    }

    public void setPath_on_cloud(String path_on_cloud) {
        this.path_on_cloud = path_on_cloud;
    }

    public boolean isDownloaded() {
        return isDownloaded;
    }

    public void setIsDownloaded(boolean is_downloaded) {
        this.isDownloaded = is_downloaded;
    }

	public CloudFileProperties getGlobalMeta() {
		return globalMeta;
	}

	public void setGlobalMeta(CloudFileProperties globalMeta) {
		this.globalMeta = globalMeta;
	}



	public CloudFileProperties getLocalMeta() {
		return localMeta;
	}

	public void setLocalMeta(CloudFileProperties localMeta) {
		this.localMeta = localMeta;
	}

	/**
	 * Delegates to the Parcel constructor; newArray returns an array of nulls of the requested
	 * size.
	 */
	public static final Parcelable.Creator<IconifiedListItem> CREATOR = new Parcelable.Creator<IconifiedListItem>() {
        @Override
        public IconifiedListItem createFromParcel(Parcel source) {
            return new IconifiedListItem(source);
        }

        @Override
        public IconifiedListItem[] newArray(int size) {
            return new IconifiedListItem[size];
        }
    };

    /**
     * gets the path or name to rename the item to, e.g. /folder1/folder2/filename.ext
     * for network cloud storages only the name with extension is returned.
     *
     * @param item_name new name without extension
     * @return
     */
    public String get_item_rename_path_parameter(String item_name) {
        final String path;
        if (isCloudItem()) {
            // Network-type cloud storages rename by bare name plus extension; other cloud storages
            // by full cloud path; local items by device path, which is null when the device path
            // is empty.
            if (getCloudStorageType().getPathType().equals(CloudPathType.Network))
                path = get_cloud_name_for_rename(item_name);
            else
                path = get_path_on_cloud_for_rename(item_name);

        } else {
            path = get_path_on_device_for_rename(item_name);
        }
        return path;
    }
    /**
     * the same as above, but local path always
     * @param item_name
     * @return
     */
    public String get_item_rename_local_path_parameter(String item_name){
        final String path;
        path = get_path_on_device_for_rename(item_name);
        return path;
    }


    /**
     * Keeps the parent of the user visible path and appends the new name and the current title's
     * extension for files. Example: "/a/b/old.txt" with name "new" and extension "txt" or ".txt"
     * gives "/a/b/new.txt"; a folder gives "/a/b/new".
     */
    public String get_user_vissible_path_for_rename(String item_name) {

        String extension = PridefenFileUtils.getExtensionIncludingPEextension(getTitle());
        String basePath = new File(getUser_visible_path()).getParentFile().getPath();

        // A parent of "/" already ends with the separator, so "/old" renames to "/new" rather than
        // "//new".
        if (basePath.endsWith("/")) {
            basePath = basePath + item_name;
        } else {
            basePath = basePath + "/" + item_name;
        }

        if (!isFolder() && extension != null && !extension.isEmpty()) {
            if (extension.startsWith(".")) {
                basePath = basePath + extension;
            } else {
                basePath = basePath + "." + extension;
            }
        }
        return basePath;
    }

    /**
     * Uses new_name unchanged, with no extension appended, unlike the *_for_rename helpers.
     */
    private void updateUserVisiblePathForRename(String new_name) {
        if (new_name == null) {
            throw new IllegalArgumentException(" new item name is null");
        }
        if (getUser_visible_path() == null) {
            throw new IllegalStateException(" getUserVissiblePath returns null");
        }
        // A single-segment path has no parent, and that case is refused as a rename of the root.
        final File temp_parent_dir_parent_path = new File(getUser_visible_path()).getParentFile();
        if (temp_parent_dir_parent_path == null) {
            throw new IllegalStateException(" trying to rename root directory");
        }
        final String path = temp_parent_dir_parent_path.getPath();
        if (path.endsWith("/")) {
            setUser_visible_path(path + new_name);
        } else {
            setUser_visible_path(path + "/" + new_name);
        }
    }

    /**
     * Same parent-plus-name rule as the user visible path, applied to the device path.
     */
    private void updatePathOnDeviceForRename(String new_name) {
        if (new_name == null) {
            throw new IllegalArgumentException(" new item name is null");
        }
        if (getPath_on_device() == null) {
            throw new IllegalStateException(" getPathOnDevice() returns null");
        }
        final File temp_parent_dir_parent_path = new File(getPath_on_device()).getParentFile();
        if (temp_parent_dir_parent_path == null) {
            throw new IllegalStateException(" trying to rename root directory");
        }
        final String path = temp_parent_dir_parent_path.getPath();
        if (path.endsWith("/")) {
            setPath_on_device(path + new_name);
        } else {
            setPath_on_device(path + "/" + new_name);
        }
    }


    private void updateTitleForRename(String new_name) {
        if (new_name == null) {
            throw new IllegalArgumentException(" new item name is null");
        }
        setTitle(new_name);
    }

    /**
     * updates the title, the path on device and the user visible path of the item.
     * failures are only logged.
     *
     * @param new_name new item name
     */
    public void renameItem(String new_name)  {
        // Steps run in order and stop at the first exception, so an item with no device path keeps
        // the new title but both old paths, and the failure is only logged.
        try {
            updateTitleForRename(new_name);
            updatePathOnDeviceForRename(new_name);
            updateUserVisiblePathForRename(new_name);
        }    catch (IllegalArgumentException e) {
            Log.w("pridefen.encryption", getClass().getSimpleName() + " an exception during item rename: " + e.getLocalizedMessage());
        } catch (IllegalStateException e) {
            Log.w("pridefen.encryption", getClass().getSimpleName() + " an exception during item rename: " + e.getLocalizedMessage());
        }

    }
    /**
     * @return the new path on device, or null if the item has no path on device.
     */
    public String get_path_on_device_for_rename(String item_name) {
        // Same parent-plus-name-plus-extension rule as get_user_vissible_path_for_rename, based on
        // the device path and the device title.
        if(TextUtils.isEmpty(path_on_device)) {
            return null;
        }
        String extension = PridefenFileUtils.getExtensionIncludingPEextension(getTitle());
        String basePath = new File(getPath_on_device()).getParentFile().getPath();

        if (basePath.endsWith("/")) {
            basePath = basePath + item_name;
        } else {
            basePath = basePath + "/" + item_name;
        }

        if (!isFolder() && extension != null && !extension.isEmpty()) {
            if (extension.startsWith(".")) {
                basePath = basePath + extension;
            } else {
                basePath = basePath + "." + extension;
            }
        }
        return basePath;

    }

    public String get_path_on_cloud_for_rename(String item_name) {
        if(TextUtils.isEmpty(path_on_cloud)) {
            return null;
        }
        
        // Network-type storages address items by id rather than by path, so the cloud path is
        // returned unchanged here.
        if(cloudStorageType.getPathType().equals(CloudPathType.Network)) {
            return path_on_cloud; // do not change it, return the same

        }
        // Takes the extension from the cloud title, because the cloud copy may carry a different
        // name than the device copy.
        String extension = PridefenFileUtils.getExtensionIncludingPEextension(getTitleCloud());
        String basePath = new File(getPath_on_cloud()).getParentFile().getPath();

        if (basePath.endsWith("/")) {
            basePath = basePath + item_name;
        } else {
            basePath = basePath + "/" + item_name;
        }

        if (!isFolder() && !TextUtils.isEmpty(extension)) {
            if (extension.startsWith(".")) {
                basePath = basePath + extension;
            } else {
                basePath = basePath + "." + extension;
            }
        }
        return basePath;
    }


    /**
     * exact FileName + extension on device or in cloud
     *
     * @param itemName item name without extension
     * @return
     */
    public String get_name_for_rename(String itemName) {
        // Uses the device title for downloaded items and the cloud title otherwise, so the
        // extension matches the copy being renamed.
        String extension = PridefenFileUtils.getExtensionIncludingPEextension(isDownloaded()?getTitle():getTitleCloud());
        String ret = itemName;
        if (!isFolder() && !TextUtils.isEmpty(extension)) {
            if (extension.startsWith(".")) {
                ret = ret+ extension;
            } else {
                ret =ret + "." + extension;
            }
        }
        return ret;
    }

    /**
     * Always uses the cloud title's extension; folders get the bare name.
     */
    public String get_cloud_name_for_rename(String itemName) {
        String extension = PridefenFileUtils.getExtensionIncludingPEextension(getTitleCloud());
        String ret = itemName;
        if (!isFolder() && !TextUtils.isEmpty(extension)) {
            if (extension.startsWith(".")) {
                ret = ret+ extension;
            } else {
                ret =ret + "." + extension;
            }
        }
        return ret;
    }

    @Override
    public IconifiedListItem clone() {
        IconifiedListItem.Builder b = new Builder();
        b.title(getTitle()).
        cloudTitle(getTitleCloud()).

        path_on_device(getPath_on_device()).
        path_on_cloud(getPath_on_cloud()).
                    user_visible_path(getUser_visible_path()).
                    path_of_IDs(getPath_of_IDs()).
                    storageType(getStorageType()).
                    type(getType()).
                    cloudStorageType(getCloudStorageType()).
                    bookmarked(isBookMarked()).
                    encrypted(isEncrypted()).
                    decryptable(isDecryptable()).
                    folder(isFolder()).
                    icon(getIcon()).
                    summary(getSummary()).
                    date(getDate()).
                    extraCryptState(getExtraCryptState()).
                    operation(getOperation()).
                    short_vissible_path(getShort_visible_path()).
                    storageIconRes(getStorageIconRes()).
                    size(getSize()).
                    entriesNumber(getEntriesNumber()).
                    localMeta(getLocalMeta()).
                    globalMeta(getGlobalMeta()).
                    downloaded(isDownloaded()).
                    cloudConflictStates(getConflictStates());
					return b.build();



    }

    /**
     * Copies the identifying fields into a header; the conflict set is passed as the live set.
     */
    public IconifiedListItemHeader getItemHeader() {
        IconifiedListItemHeader $;
            $ = new IconifiedListItemHeader(
                    getTitle(), getPath_on_device(), getPath_on_cloud(),
                    getUser_visible_path(), getPath_of_IDs(), isFolder(),
                    getCloudStorageType(), getStorageType(),
                    isDownloaded(), getConflictStates());

        return $;
    }

    /**
     * key used for marking the item
     *
     * @return device path for local items and downloaded cloud files, cloud path otherwise
     */
    public String getMarkKey() {
        String $;
        if(!isCloudItem())
            $ = path_on_device;
        else {
            // Cloud folders are always keyed by cloud path, even when marked downloaded.
            if(isFolder())
                $ = path_on_cloud;
            else {
                if(isDownloaded())
                    $ = path_on_device;
                else
                    $ = path_on_cloud;
            }
        }
        return $;
    }

    /**
     * Builds a header from the title, both paths, the id path, the user visible path and the cloud
     * storage type.
     */
    public CloudHeader generateCloudHeader(){
        CloudHeader ch = new CloudHeaderImpl(this.getTitle(), this.getPath_on_cloud(), this.getPath_on_device(), this.getPath_of_IDs(), this.getUser_visible_path(), this.getCloudStorageType());
        return ch;
    }

    /**
     * Check if the item title matches the given filter pattern (fast check).
     * @param panel_filter filter pattern
     * @return true if matches, false otherwise
     */
    public boolean isMatchesFilterPattern(String panel_filter) {
        if (TextUtils.isEmpty(panel_filter)) {
            return true;
        }

        // Case-insensitive substring match in the default locale. Example: title "Report.PDF" with
        // filter "pdf" matches.
        return getTitle().toLowerCase(Locale.getDefault()).contains(panel_filter.toLowerCase(Locale.getDefault()));
    }

    /*
    * Generate and save items' path on the user view, e.g. for standard cloud storages user_visible_path = path_on_cloud
    *
    * Generate and save short user visible path (short_visible_path)
    *
    */
    public void generateAndSaveUserVisibleAndShortVisiblePath() {
        // The user visible path is generated first, though the short path below is derived from
        // path_on_cloud rather than from it.
        generateAndSaveUserVisiblePath();
        generateAndSaveShortVisiblePath();
    }

    public String generateAndSaveUserVisiblePath() {
    	
        // Cloud items with a Standard path type copy the cloud path; other cloud path types keep
        // the current user_visible_path. Internal and External copy the device path; the current
        // value is returned in every case.
        switch(storageType) {
        case Cloud:
            switch(cloudStorageType.getPathType()) {
            case Standard:
                setUser_visible_path(path_on_cloud);
                break;
            default:
                break;
            }
            break;
        case Internal:
            setUser_visible_path(path_on_device);
            break;
        case External:
            setUser_visible_path(path_on_device);
            break;
        default:
            break;
        }
        return user_visible_path;
    }
    
    public String generateAndSaveShortVisiblePath() {

        // Passes the directory part of path_on_cloud, e.g. "/a/b/c.txt" gives "/a/b", together
        // with storage type and cloud type, whatever kind of item this is.
        String new_path=StorageUtils.getPathToDisplayRootless(FilenameUtils.getFullPathNoEndSeparator(path_on_cloud), this.getStorageType(), this.getCloudStorageType(), EncryptionApplication.getAppContext());
        setShort_visible_path(new_path);
        return short_visible_path;
    }

    public String getMimeType() {
        // Local metadata wins over global; with neither present the result is "" rather than null.
        if (this.localMeta!=null) {
            return localMeta.getMIMEType();
        }
        if (this.globalMeta!=null) {
            return globalMeta.getMIMEType();
        }
        return "";
    }

    /**
     * @param asCloudItem
     * @return false if null fields found. true if item is ok.
     */
    public boolean isItemValid(boolean asCloudItem) {
        // Cloud validity needs a cloud storage type and cloud path; local validity needs only a
        // device path.
        boolean $ = true;
        if(asCloudItem) {
            if(cloudStorageType == null) $ = false;
            if(path_on_cloud == null) $ = false;
        }
        else {
            if (path_on_device == null) $ = false;
        }
        return  $;
    }


}
