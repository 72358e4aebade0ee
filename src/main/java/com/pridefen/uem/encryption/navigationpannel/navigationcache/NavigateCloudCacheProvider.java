/*
 * Builds the default state for one cloud storage: browse into that storage's root path, with the
 * storage itself stored in the bundle.
 */
package com.pridefen.uem.encryption.navigationpannel.navigationcache;

import android.os.Bundle;

import com.pridefen.uem.encryption.cloud.CloudUtils;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.navigationpannel.NavigationType;

public class NavigateCloudCacheProvider implements CacheProvider {
	private CloudStorages storage;

	public NavigateCloudCacheProvider(CloudStorages storage) {
		this.storage = storage;
	}

	@Override
	public Bundle provideCache() {
		Bundle bundle = new Bundle();
		bundle.putSerializable("navigation_type",
				NavigationType.BrowseInto);
		bundle.putString("path_on_device",
				CloudUtils.getCloudRootPath(storage));
		// The cloud_type entry is what GenericCommand.equals checks first, so commands for
		// different clouds never compare equal.
		bundle.putSerializable("cloud_type", storage);
		return bundle;
	}
}
