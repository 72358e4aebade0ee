/*
 * Read access to the cloud items and the cloud loading error that a loader result may carry.
 */
package com.pridefen.uem.encryption.loader;

import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.item.IconifiedListItem;

import java.util.List;

public interface CloudExtentionContents {
    List<IconifiedListItem> getCloudFiles();
    ConflictItem.CloudError getCloudLoadingError();
}
