/*
 * Caches item lists per UI section for one-time retrieval: a list put for a section is handed back
 * once, then dropped.
 */
package com.pridefen.uem.encryption.fragments;

import com.pridefen.uem.encryption.item.IconifiedListItem;
import com.pridefen.uem.encryption.navigationpath.UISection;

import java.util.Collection;
import java.util.HashMap;

/**
 * Implementation of FragmentListCacheHolder.
 *
 */
public class FragmentListCacheHolderImpl implements FragmentListCacheHolder {

	private HashMap<UISection, Collection> cachedLists;
	
	@Override
	public Collection<IconifiedListItem> getCachedList(UISection uiSection) {
		Collection<IconifiedListItem> result = null;
		if (cachedLists != null) {
			result = cachedLists.get(uiSection);
			// Removing after the read makes each entry single-use; a second get returns null until
			// the section is put again.
			cachedLists.remove(uiSection);
		}
		return result;
	}

	@Override
	public void putCachedList(UISection uiSection, Collection listToCache) {
		if (cachedLists == null) {
			cachedLists = new HashMap<>();
		}
		cachedLists.put(uiSection, listToCache);
	}

	@Override
	public void releaseResources() {
		cachedLists = null;
	}
}
