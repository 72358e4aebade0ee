/*
 * Builds the default external-storage state from the device storage list when that storage is
 * mounted, and returns null otherwise.
 */
package com.pridefen.uem.encryption.navigationpannel.navigationcache;

import android.os.Bundle;

import com.pridefen.uem.encryption.enums.StorageType;
import com.pridefen.uem.encryption.navigationpannel.NavigationType;
import com.pridefen.uem.encryption.storage.MediaManager;
import com.pridefen.uem.encryption.utils.StorageUtils;

import java.util.List;

public class NavigateSDCardCacheProvider implements CacheProvider {
	@Override
	public Bundle provideCache() {
		// When not mounted, the null result is stored as is by NavigationCacheHolderImpl, so the
		// next read of this key builds the state again.
		if (MediaManager.getInstance().checkStorageMounted(
				StorageType.External)) {
			List<StorageUtils.StorageInfo> externalStorages = StorageUtils
					.getStorageList();
			// Index 1 means the second entry of the storage list; a list with fewer than two
			// entries throws IndexOutOfBoundsException.
			String rootPath = externalStorages.get(1).path;
			Bundle bundle = new Bundle();
			bundle.putSerializable("storage_type",
					StorageType.External);
			bundle.putSerializable("navigation_type",
					NavigationType.BrowseInto);
			bundle.putString("path_on_device", rootPath);
			return bundle;
		} else {
			return null;
		}
	}
}
