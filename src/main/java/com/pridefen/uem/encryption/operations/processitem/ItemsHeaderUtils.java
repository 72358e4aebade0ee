/*
 * Builds a renamed copy of an item header and leaves the original unchanged. The new name replaces
 * the last segment of the device path and, for cloud items, the matching part of the user-visible
 * path.
 */
package com.pridefen.uem.encryption.operations.processitem;

import com.pridefen.uem.encryption.enums.CloudFilesConflictStates;
import com.pridefen.uem.encryption.item.IconifiedListItemHeader;
import com.pridefen.uem.encryption.item.ItemHeader;

import java.io.File;
import java.util.HashSet;

public class ItemsHeaderUtils {
	private ItemsHeaderUtils() {
	}

	/**
	 * Returns a new stateless instance on each call.
	 */
	public static ItemsHeaderUtils getInstance() {
		return new ItemsHeaderUtils();
	}

	public ItemHeader renameItemHeader( ItemHeader originalItemHeader, String newItemName ) {
		if ( originalItemHeader == null ) {
			throw new IllegalArgumentException( " originalItemHeader can not be null" );
		}

		if ( newItemName == null ) {
			throw new IllegalArgumentException( " newItemName can not be null" );
		}

		if ( newItemName.isEmpty() ) {
			throw new IllegalArgumentException( " newItemName is invalid, can not be empty" );
		}

		File oldFileName = new File( originalItemHeader.getPath_on_device() );

		// Keeps the parent directory, e.g. "/docs/a.txt" renamed to "b.txt" gives "/docs/b.txt".
		File newFileName = new File( oldFileName.getParent(), newItemName );

		// Only the conflict states are copied into a new set; their Boolean values are dropped,
		// and a null map stays null.
		HashSet<CloudFilesConflictStates> cloudItemConflicts = originalItemHeader
				.getCloudItemConflictsMap() != null ? new HashSet<>( originalItemHeader
				.getCloudItemConflictsMap().keySet() ) : null;

		// For cloud items only the last occurrence of the old name changes, e.g. "/docs/a/a" with
		// "b" gives "/docs/a/b"; local items use the new device path.
		String user_visible_path = originalItemHeader.isCloudItem() ? replaceLast( originalItemHeader
				.getUser_visible_path(), originalItemHeader.getName(), newItemName )
				: newFileName.getPath();

		IconifiedListItemHeader newCloudItemHeader = new IconifiedListItemHeader(
				newFileName.getName(), newFileName.getPath(),
				originalItemHeader.getPath_on_cloud(), user_visible_path,
				originalItemHeader.getPath_of_IDs(), originalItemHeader.isFolder(),
				originalItemHeader.getCloudType(), originalItemHeader.getStorageType(),
				originalItemHeader.isDownloaded(), cloudItemConflicts );

		return newCloudItemHeader;

	}

	private static String replaceLast( String text, String target, String replacement ) {
		int index = text.lastIndexOf( target );
		// When the target is absent the text comes back unchanged.
		if ( index < 0 ) {
			return text;
		}
		return text.substring( 0, index ) + replacement + text.substring( index + target.length() );
	}
}
