/*
 * Returns a new, empty Bundle on each call, the default state for sections that have no dedicated
 * provider.
 */
package com.pridefen.uem.encryption.navigationpannel.navigationcache;

import android.os.Bundle;

public class GenericCacheProvider implements CacheProvider {
	@Override
	public Bundle provideCache() {
		Bundle bundle = new Bundle();
		return bundle;
	}
}
