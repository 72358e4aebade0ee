/*
 * Builds the default internal-storage state, which browses into the root of Android's primary
 * shared storage directory and is tagged StorageType.Internal.
 */
package com.pridefen.uem.encryption.navigationpannel.navigationcache;

import android.os.Bundle;
import android.os.Environment;

import com.pridefen.uem.encryption.enums.StorageType;
import com.pridefen.uem.encryption.navigationpannel.NavigationType;

public class NavigateDeviceCacheProvider implements CacheProvider {
	@Override
	public Bundle provideCache() {
		// getExternalStorageDirectory is the device's primary shared storage, which this section
		// treats as internal.
		String rootPath = Environment.getExternalStorageDirectory().getPath();
		Bundle bundle = new Bundle();
		bundle.putSerializable("storage_type",
				StorageType.Internal);
		bundle.putSerializable("navigation_type",
				NavigationType.BrowseInto);
		bundle.putString("path_on_device", rootPath);
		return bundle;
	}
}
