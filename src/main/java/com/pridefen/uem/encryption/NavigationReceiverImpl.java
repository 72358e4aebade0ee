/*
 * Carries out navigation commands for the main encryption activity. Each navigate method follows
 * one sequence: switch the activity to the path panel (storage, bookmark, decrypted and cloud
 * destinations) or to tabs (operations destinations), build a TreeManager only in two-pane layout,
 * and hand the bundle and back-stack flag to a fresh NavigationEngine. Last, it records a matching
 * navigation command on the activity. navigateLevelUp delegates to that recorded command, so only
 * destinations that got that far are used for level-up.
 */
package com.pridefen.uem.encryption;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.pridefen.uem.encryption.cloud.CloudUtils;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.foldertree.ui.TreeManager;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.navigationpannel.engine.NavigationEngine;
import com.pridefen.uem.encryption.navigationpannel.navigationcommands.NavigateAddCloudStorage;
import com.pridefen.uem.encryption.navigationpannel.navigationcommands.NavigateBookmarks;
import com.pridefen.uem.encryption.navigationpannel.navigationcommands.NavigateDecrypted;
import com.pridefen.uem.encryption.navigationpannel.navigationcommands.NavigateFailureLogs;
import com.pridefen.uem.encryption.navigationpannel.navigationcommands.NavigateGenericCloud;
import com.pridefen.uem.encryption.navigationpannel.navigationcommands.NavigateInternalStorage;
import com.pridefen.uem.encryption.navigationpannel.navigationcommands.NavigateOperations;
import com.pridefen.uem.encryption.navigationpannel.navigationcommands.NavigateRunningOperations;
import com.pridefen.uem.encryption.navigationpannel.navigationcommands.NavigateSDCard;
import com.pridefen.uem.encryption.navigationpannel.navigationcommands.NavigationCommandReceiver;

class NavigationReceiverImpl implements NavigationCommandReceiver
{
	private MainEncryptionActivity activity;
	/**
	 * Taken from the activity once at construction and shared by every TreeManager and
	 * NavigationEngine this instance builds.
	 */
	private FragmentManager fragmentManager;

	public NavigationReceiverImpl(MainEncryptionActivity activity){
		this.activity = activity;
		this.fragmentManager = activity.getSupportFragmentManager();
	}

	@Override
	public void navigateInternalStorage(Bundle bundle, boolean addToBackStack)
	{
		activity.switchFromTabsToPathPanel();

		// In single-pane layout no tree container is used and the engine gets a null TreeManager.
		TreeManager treeManager = activity.isTwoPane() ? new TreeManager(fragmentManager, activity.getTreeContainer()) : null;
		// A new engine is built for each call; nothing from an earlier navigation is kept except
		// the command recorded on the activity.
		NavigationEngine navEngine = new NavigationEngine(fragmentManager, treeManager);

		navEngine.navigateInternalStorage(bundle, addToBackStack);

		// Stored last, so the activity's level-up handling switches to this destination's command
		// only after the engine has navigated.
		activity.setMostRecentnavigated(new NavigateInternalStorage(activity));
	}

	@Override
	public void navigateExternalStorage(Bundle bundle, boolean addToBackStack)
	{
		activity.switchFromTabsToPathPanel();

		TreeManager treeManager = activity.isTwoPane() ? new TreeManager(fragmentManager, activity.getTreeContainer()) : null;
		NavigationEngine navEngine = new NavigationEngine(fragmentManager, treeManager);

		navEngine.navigateExternalStorage(bundle, addToBackStack);

		activity.setMostRecentnavigated(new NavigateSDCard(activity));
	}

	@Override
	public void navigateBookmarks(Bundle bundle, boolean addToBackStack)
	{
		activity.switchFromTabsToPathPanel();

		TreeManager treeManager = activity.isTwoPane() ? new TreeManager(fragmentManager, activity.getTreeContainer()) : null;
		NavigationEngine navEngine = new NavigationEngine(fragmentManager, treeManager);

		navEngine.navigateBookmarks(bundle, addToBackStack);

		activity.setMostRecentnavigated(new NavigateBookmarks(activity));
	}

	@Override
	public void navigateDecrypted(Bundle bundle, boolean addToBackStack)
	{
		activity.switchFromTabsToPathPanel();

		TreeManager treeManager = activity.isTwoPane() ? new TreeManager(fragmentManager, activity.getTreeContainer()) : null;
		NavigationEngine navEngine = new NavigationEngine(fragmentManager, treeManager);

		navEngine.navigateDecrypted(bundle, addToBackStack);

		activity.setMostRecentnavigated(new NavigateDecrypted(activity));
	}

	@Override
	public void navigateGenericCloud(Bundle bundle, boolean addToBackStack)
	{
		activity.switchFromTabsToPathPanel();

		TreeManager treeManager = activity.isTwoPane() ? new TreeManager(fragmentManager, activity.getTreeContainer()) : null;
		NavigationEngine navEngine = new NavigationEngine(fragmentManager, treeManager);

		// The bundle must be non-null here, since getSerializable is called on it; the cloud type
		// is read under the key "cloud_type".
		CloudStorages cloudType = (CloudStorages) bundle.getSerializable("cloud_type");
		// With no cloud type nothing is navigated or recorded, though the panel switch above has
		// already happened.
		if (cloudType == null)
		{
			Log.w("encryption.navigation", getClass().getSimpleName() + " Error during navigation. Cloud storage from bundle = null");
			return;
		}

		// The fallback goes through navigateInternalStorage with no bundle and a back-stack entry,
		// so the recorded command becomes the internal storage one rather than a cloud one.
		if(!CloudUtils.isLinkedToCloudLoclaCheck(cloudType))					//fall back to internal storage if the cloud is not linked
		{
			navigateInternalStorage(null, true);
			return;
		}

		navEngine.navigateGenericCloud(bundle, addToBackStack);

		// The recorded command carries the cloud type read from the bundle.
		activity.setMostRecentnavigated(new NavigateGenericCloud(activity, cloudType));
	}

	@Override
	public void navigateAddCloud(Bundle bundle, boolean addToBackStack)
	{
		activity.switchFromTabsToPathPanel();
		// Any pending fragment transactions, including any queued by the panel switch, are run at
		// once so the engine starts from the updated fragment state.
		fragmentManager.executePendingTransactions();

		TreeManager treeManager = activity.isTwoPane() ? new TreeManager(fragmentManager, activity.getTreeContainer()) : null;
		NavigationEngine navEngine = new NavigationEngine(fragmentManager, treeManager);

		navEngine.navigateAddCloud(bundle, addToBackStack);

		activity.setMostRecentnavigated(new NavigateAddCloudStorage(activity));
	}

	@Override
	public void navigateFailurelogs(Bundle bundle, boolean addToBackStack)
	{
		activity.switchPathPanelToTabs();
		fragmentManager.executePendingTransactions();

		TreeManager treeManager = activity.isTwoPane() ? new TreeManager(fragmentManager, activity.getTreeContainer()) : null;
		NavigationEngine navEngine = new NavigationEngine(fragmentManager, treeManager);

		navEngine.navigateFailurelogs(bundle, addToBackStack);

		activity.setMostRecentnavigated(new NavigateFailureLogs(activity));
	}

	@Override
	public void navigateRunningOperations(Bundle bundle, boolean addToBackStack)
	{
		activity.switchPathPanelToTabs();
		fragmentManager.executePendingTransactions();

		TreeManager treeManager = activity.isTwoPane() ? new TreeManager(fragmentManager, activity.getTreeContainer()) : null;
		NavigationEngine navEngine = new NavigationEngine(fragmentManager, treeManager);

		navEngine.navigateRunningOperations(bundle, addToBackStack);

		activity.setMostRecentnavigated(new NavigateRunningOperations(activity));
	}

	@Override
	public void navigateOperations(Bundle bundle, boolean addToBackStack)
	{
		// The operations destinations (this one, failure logs, running operations) show tabs
		// instead of the path panel.
		activity.switchPathPanelToTabs();
		fragmentManager.executePendingTransactions();

		TreeManager treeManager = activity.isTwoPane() ? new TreeManager(fragmentManager, activity.getTreeContainer()) : null;
		NavigationEngine navEngine = new NavigationEngine(fragmentManager, treeManager);

		navEngine.navigateOperations(bundle, addToBackStack);

		activity.setMostRecentnavigated(new NavigateOperations(activity));
	}

	@Override
	public boolean navigateLevelUp()
	{
		// Level-up depends entirely on the most recently recorded command; before any navigation
		// has been recorded it reports false.
		if(activity.getMostRecentnavigated() != null)
		{
			return activity.getMostRecentnavigated().navigateLevelUp();
		}
		return false;
	}

	@Override
	public boolean navigatePrevious()
	{
		return true;
	}
}
