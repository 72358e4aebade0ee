/*
 * Base for navigation commands: it holds a params Bundle, a withHistory flag and the receiver that
 * performs the navigation. equals compares commands of the same class by their cloud type, path or
 * navigation type entries, and hashCode uses only the class name so that equal commands hash
 * alike. The default navigateLevelUp ignores params and reopens the last visited storage section
 * from the application's NavigationCacheHolder without adding history.
 */
package com.pridefen.uem.encryption.navigationpannel.navigationcommands;

import android.os.Bundle;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.navigationpannel.navigationcache.CacheProvider;
import com.pridefen.uem.encryption.navigationpannel.navigationcache.NavigationCacheKey;
import com.pridefen.uem.encryption.navigationpath.NetworkPathInfo;

public abstract class GenericCommand implements NavigationCommand {
	protected Bundle params;
	/**
	 * Subclasses pass this flag to the receiver; it is true unless setWithHistory or unparceling
	 * changes it.
	 */
	protected boolean withHistory = true;
	protected NavigationCommandReceiver commandReceiver;
	protected CacheProvider cacheProvider;

	protected GenericCommand() {
		params = new Bundle();
	}

	public void setWithHistory(boolean withHistory) {
		this.withHistory = withHistory;
	}

	public void setParams(Bundle params) {
		this.params = params;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Requires the same runtime class name; o must be non-null here, or getClass throws.
		if (!(this.getClass().getName()).equals(o.getClass().getName()))
			return false;

		GenericCommand that = (GenericCommand) o;

		// Two null params are equal only when their withHistory flags match.
		if (this.params == null) return that.params == null &&
				this.withHistory == that.withHistory;

		if (that.params == null) return false;

		// Cloud type decides first: different clouds are never equal, and for the same cloud the
		// path string and then the NetworkPathInfo decide.
		if (this.params.containsKey("cloud_type") && that.params.containsKey("cloud_type")) {
			boolean isCloudTypeEqual = this.params.getSerializable("cloud_type").equals(that.params.getSerializable("cloud_type"));
			if (!isCloudTypeEqual) {
				return false;
			} else if (this.params.containsKey("path_on_device") && that.params.containsKey("path_on_device")) {
				return this.params.getSerializable("path_on_device").equals(that.params.getSerializable("path_on_device"));
			} else if (this.params.containsKey("network_path") && that.params.containsKey("network_path")) {
				return ((NetworkPathInfo) this.params.getSerializable("network_path")).equals((NetworkPathInfo) that.params.getSerializable("network_path"));
			}
		} else if (this.params.containsKey("path_on_device") && that.params.containsKey("path_on_device")) {
			// Without cloud types on both sides, a path_on_device present on both sides decides
			// alone.
			return this.params.getSerializable("path_on_device").equals(that.params.getSerializable("path_on_device"));
		}

		// Fallback: the commands are equal when both carry the same navigation_type, and unequal
		// when the other has none. For example, two separate NavigateDecrypted commands with the
		// constructor's empty params reach here and compare unequal.
		if (that.params.getSerializable("navigation_type") != null) {
			return that.params.getSerializable("navigation_type").equals(this.params.getSerializable("navigation_type"));
		}
		return false;
	}

	public NavigationCommandReceiver getCommandReceiver() {
		return commandReceiver;
	}

	public void setCommandReceiver(NavigationCommandReceiver commandReceiver) {
		this.commandReceiver = commandReceiver;
	}

	public Bundle getParams() {
		return params;
	}

	@Override
	public int hashCode() {
		// Only the class name takes part, since equals may decide on different params per pair.
		return getClass().getName().hashCode();
	}

	@Override
	public boolean navigateLevelUp() {
		// Reads the last visited key, internal storage if none, and its state; getStorageState
		// builds a default state when none is cached.
		NavigationCacheKey key = EncryptionApplication.getApplication().getNavigationCacheHolder().getLastVisitedSection();
		Bundle bundle = EncryptionApplication.getApplication().getNavigationCacheHolder().getStorageState(key);
		// Sections other than the three storages match no case, so nothing is navigated, yet the
		// method still returns true.
		switch (key.getUiSection()) {
			case InternalStorage:
				commandReceiver.navigateInternalStorage(bundle, false);
				break;
			case ExternalStorage:
				commandReceiver.navigateExternalStorage(bundle, false);
				break;
			case Cloud:
				commandReceiver.navigateGenericCloud(bundle, false);
				break;
		}
		return true;
	}

	@Override
	public NavigationCommandReceiver getNavigationCommandReceiver() {
		return commandReceiver;
	}
}
