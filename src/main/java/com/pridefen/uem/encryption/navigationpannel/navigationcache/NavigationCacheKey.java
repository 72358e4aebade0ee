/*
 * Identifies one cached navigation state by UI section and, for clouds, a cloud type. Value
 * equality on both fields lets keys created separately find the same map entry.
 */
package com.pridefen.uem.encryption.navigationpannel.navigationcache;

import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.navigationpath.UISection;

public class NavigationCacheKey {
	private final UISection uiSection;
	private final CloudStorages cloudType;

	/**
	 * Creates a new key on each call; cloudType may be null for sections that are not clouds.
	 */
	public static NavigationCacheKey getinstance(UISection uiSection, CloudStorages cloudType) {
		NavigationCacheKey key = new NavigationCacheKey(uiSection, cloudType);
		return key;
	}

	private NavigationCacheKey(UISection uiSection, CloudStorages cloudType) {
		this.uiSection = uiSection;
		this.cloudType = cloudType;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof NavigationCacheKey)) return false;

		NavigationCacheKey that = (NavigationCacheKey) o;

		// Both fields are enums, so identity comparison matches equal constants.
		if (uiSection != that.uiSection) return false;
		return cloudType == that.cloudType;

	}

	@Override
	public int hashCode() {
		// uiSection must be non-null or hashing throws; a null cloudType contributes 0.
		int result = uiSection.hashCode();
		result = 31 * result + (cloudType != null ? cloudType.hashCode() : 0);
		return result;
	}

	public CloudStorages getCloudType() {
		return cloudType;
	}

	public UISection getUiSection() {
		return uiSection;
	}

	public boolean isStorageKey() {
		return uiSection.isStorage();
	}
}
