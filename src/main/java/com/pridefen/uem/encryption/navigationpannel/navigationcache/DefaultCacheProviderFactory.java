/*
 * Maps the UI section of a NavigationCacheKey to the CacheProvider that builds its default state;
 * NavigationCacheHolderImpl calls it when a key has no cached state.
 */
package com.pridefen.uem.encryption.navigationpannel.navigationcache;

public class DefaultCacheProviderFactory {

	/**
	 * Each call returns a new factory; it holds no state, so any instance gives the same mapping.
	 */
	public static DefaultCacheProviderFactory getInstance() {
		return new DefaultCacheProviderFactory();
	}

	private DefaultCacheProviderFactory() {
	}

	public CacheProvider getNavigationDefaultCache(
			NavigationCacheKey navigationCacheKey) {
		CacheProvider provider;
		switch (navigationCacheKey.getUiSection()) {
		case ExternalStorage:
			provider = new NavigateSDCardCacheProvider();
			break;
		case InternalStorage:
			provider = new NavigateDeviceCacheProvider();
			break;
		case Cloud:
			provider = new NavigateCloudCacheProvider(
					navigationCacheKey.getCloudType());
			break;
		// Any other section, such as Favorites or Decrypted, gets an empty Bundle.
		default:
			provider = new GenericCacheProvider();
			break;

		}
		return provider;
	}
}
