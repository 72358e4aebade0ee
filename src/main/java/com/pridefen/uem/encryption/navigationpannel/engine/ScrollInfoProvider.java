/*
 * Declares a store of ScrollCacheInfo values keyed by path strings, with operations that read or
 * write one entry and that remove one, related or all entries.
 */
package com.pridefen.uem.encryption.navigationpannel.engine;

public interface ScrollInfoProvider {
	public ScrollCacheInfo getScrollCacheInfo(String path);
	public void rememberScrollPosition(String path, ScrollCacheInfo scrollCacheInfo);
	public void removeScrollCacheInfo(String path);
	public void eraseParentScrollCacheInfo(String path);
	public void truncateScrollCacheInfo(String path);
	public void clearScrollCacheInfo();
}
