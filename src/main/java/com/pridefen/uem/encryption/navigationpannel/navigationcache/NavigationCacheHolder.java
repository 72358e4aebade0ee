/*
 * Declares the application-wide cache of per-section navigation state Bundles keyed by
 * NavigationCacheKey, together with the last visited storage section and a shared ScrollCache; as
 * a ResourceReleaser it can drop all of them.
 */
package com.pridefen.uem.encryption.navigationpannel.navigationcache;

import android.os.Bundle;

import com.pridefen.uem.encryption.ResourceReleaser;
import com.pridefen.uem.encryption.navigationpannel.engine.ScrollCache;

public interface NavigationCacheHolder extends ResourceReleaser {

	public Bundle getStorageState(NavigationCacheKey path);

	public void putStorageState(NavigationCacheKey tag, Bundle storageState);

	public void setLastVisitedSection(String lastVisitedSection);

	public ScrollCache getScrollCache();

	public Bundle getLastStorageState();

	public void removeStorageState(NavigationCacheKey lastVisitedSection);

	public NavigationCacheKey getLastVisitedSection();
}
