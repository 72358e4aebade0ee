/*
 * Keeps navigation state Bundles in an insertion-ordered map keyed by NavigationCacheKey and
 * builds a default state through DefaultCacheProviderFactory the first time a key is read. Each
 * put of a storage key also records that key as the last visited section, which
 * getLastStorageState and getLastVisitedSection read. releaseResources nulls the map, the last
 * section and the scroll cache; later reads and writes recreate the map lazily, but getScrollCache
 * then returns null.
 */
package com.pridefen.uem.encryption.navigationpannel.navigationcache;

import android.os.Bundle;

import com.pridefen.uem.encryption.navigationpannel.engine.ScrollCache;
import com.pridefen.uem.encryption.navigationpath.UISection;

import java.util.LinkedHashMap;

public class NavigationCacheHolderImpl implements NavigationCacheHolder {

	/**
	 * Insertion order matters because putStorageState removes a key before putting it again, which
	 * moves a rewritten key to the end.
	 */
	private LinkedHashMap<NavigationCacheKey, Bundle> storagesStates = new LinkedHashMap<NavigationCacheKey, Bundle>();
	private ScrollCache scrollCache = new ScrollCache();
	private NavigationCacheKey lastVisitedSection;

	@Override
	public Bundle getStorageState(NavigationCacheKey path) {
		if (storagesStates == null) {
			storagesStates = new LinkedHashMap<NavigationCacheKey, Bundle>();
		}
		// A key mapped to null counts as missing, so a provider that returns null, such as
		// external storage while unmounted, is asked again on every read.
		if (storagesStates.get(path) == null) {
			CacheProvider provider = DefaultCacheProviderFactory
					.getInstance().getNavigationDefaultCache(path);
			putStorageState(path, provider.provideCache());
		}
		return storagesStates.get(path);
	}

	public void removeStorageState(NavigationCacheKey path) {
		if (storagesStates != null) {
			storagesStates.remove(path);
		}
	}

	public void removeStorageState(String path) {
		storagesStates.remove(path);

	}

	@Override
	public void putStorageState(NavigationCacheKey tag, Bundle storageState) {
		if (storagesStates == null) {
			storagesStates = new LinkedHashMap<NavigationCacheKey, Bundle>();
		}
		if (storagesStates.containsKey(tag)) storagesStates.remove(tag);
		storagesStates.put(tag, storageState);
		// Only keys whose section reports isStorage update the last visited section; other
		// sections leave it unchanged.
		if (tag.isStorageKey()) {
			lastVisitedSection = tag;
		}

	}

	@Override
	public ScrollCache getScrollCache() {
		return scrollCache;
	}

	@Override
	public Bundle getLastStorageState() {
		if (storagesStates == null) {
			storagesStates = new LinkedHashMap<NavigationCacheKey, Bundle>();
		}
		// With no storage key put yet, lastVisitedSection is null and the lookup is for a null
		// key.
		return storagesStates.get(lastVisitedSection);
	}

	@Override
	public NavigationCacheKey getLastVisitedSection() {
		// Defaults to internal storage with no cloud type, and keeps that key so later calls
		// return the same object.
		if (lastVisitedSection == null) {
			lastVisitedSection = NavigationCacheKey.getinstance(UISection.InternalStorage, null);
		}
		return lastVisitedSection;
	}

	@Override
	public void releaseResources() {
		storagesStates = null;
		lastVisitedSection = null;
		scrollCache = null;
	}

	@Override
	public void setLastVisitedSection(String lastVisitedSection) {

	}

}
