/*
 * Shows and hides operation dialogs as DialogFragments kept under fixed tags in a single
 * FragmentManager. A show method adds a new fragment under its tag with commitAllowingStateLoss,
 * and a hide method finds the fragment by tag and dismisses it. Before each lookup,
 * dismissExistingDialog runs pending transactions, so a fragment whose add is still queued is
 * found. Showing the conflict or results dialog first removes the prepare dialog. The same tags
 * drive isOperationInitStageDialogsShown.
 */
package com.pridefen.uem.encryption.operations.uimanager;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.pridefen.uem.encryption.dialog.PermissionForProcessDialog;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.operations.conflictmanager.GenericConflictResolverDialog;
import com.pridefen.uem.encryption.operations.contractcollector.ContractCollectorDialog;
import com.pridefen.uem.encryption.operations.datapreparer.GenericDataPrepareDialog;
import com.pridefen.uem.encryption.operations.result.dialogmanager.GenericOperationResultDialog;
import com.pridefen.uem.encryption.operations.userconfirmation.dialog.GenericConfirmOperationDialog;

public class OperationDialogsManager {
	/**
	 * Public so that other code can look up the prepare dialog by this tag.
	 */
	public static final String TAG_LONG_OPERATION_PREPARE_DIALOG = "long_operation_prepare_dialog";
	private static final String TAG_LONG_OPERATION_RESOLVE_CONFLICT_DIALOG = "long_operation_resolve_conflict_dialog";
	private static final String TAG_LONG_OPERATION_PROGRESS_DIALOG = "long_operation_progress_dialog";
	private static final String TAG_LONG_OPERATION_RESULT_DIALOG = "long_operation_result_dialog";
	private static final String TAG_LONG_OPERATION_CONFIRMATION_DIALOG = "long_operation_confirmation_dialog";
	private FragmentManager fragmentManager;

	public OperationDialogsManager(final FragmentManager fm) {
		fragmentManager = fm;
	}

	public void showGenericDataPrepareDialog(Bundle args) {
		// Dismissing any earlier prepare dialog keeps at most one under this tag.
		dismissExistingDialog(TAG_LONG_OPERATION_PREPARE_DIALOG);
		DialogFragment newDialog = new GenericDataPrepareDialog();
		newDialog.setArguments(args);
		// A non-cancelable dialog ignores back presses and outside touches, so only a hide call
		// closes it.
		newDialog.setCancelable(false);
		// commitAllowingStateLoss does not throw after onSaveInstanceState, but a dialog added
		// that late can be missing after the activity is restored.
		fragmentManager.beginTransaction()
				.add(newDialog, TAG_LONG_OPERATION_PREPARE_DIALOG)
				.commitAllowingStateLoss();

	}

	public void hideGenericDataPrepareDialog() {
		dismissExistingDialog(TAG_LONG_OPERATION_PREPARE_DIALOG);
	}

	public void showGenericResolveConflictDialog(Bundle args) {
		// show resolve dialog then hide prepare dialog anyway
		dismissExistingDialog(TAG_LONG_OPERATION_PREPARE_DIALOG);

		// Pending transactions were already run by the prepare-dialog dismissal above, so a
		// conflict dialog added just before is visible here. A request with the same content
		// returns and keeps the current dialog, and any other request replaces it.
		if (isShowing(TAG_LONG_OPERATION_RESOLVE_CONFLICT_DIALOG)) {
			GenericConflictResolverDialog dialogFragment = (GenericConflictResolverDialog) getDialogFragment(TAG_LONG_OPERATION_RESOLVE_CONFLICT_DIALOG);
			if (dialogFragment != null && dialogFragment.isOfSameContent(args)) {
				// silently exit
				Log.i("pridefen.encryption", getClass().getSimpleName()
						+ " show resolve dialog requested, dialog of same contents is displaying, return");
				return;
			} else {
				// dismiss existing dialog
				dismissExistingDialog(TAG_LONG_OPERATION_RESOLVE_CONFLICT_DIALOG);
			}
		}

		DialogFragment newDialog = new GenericConflictResolverDialog();
		newDialog.setArguments(args);
		newDialog.setCancelable(false);
		fragmentManager.beginTransaction().add(newDialog, TAG_LONG_OPERATION_RESOLVE_CONFLICT_DIALOG)
				.commitAllowingStateLoss();
	}

	public void hideGenericResolveConflictDialog() {
		dismissExistingDialog(TAG_LONG_OPERATION_RESOLVE_CONFLICT_DIALOG);
	}

	private void dismissExistingDialog(String tag) {
		// Without this flush, a hide that closely follows a show would miss the still-queued
		// fragment and leave the dialog open.
		synchonizePreviouslyExecutedTransactions();
		Fragment fragment = fragmentManager.findFragmentByTag(tag);
		if (fragment != null) {
			// Assumes that every fragment stored under these tags is a DialogFragment.
			DialogFragment periousDialog = (DialogFragment) fragment;
			periousDialog.dismissAllowingStateLoss();
			// The explicit remove also clears the tag from the manager, so later lookups and
			// isOperationInitStageDialogsShown no longer find it.
			fragmentManager.beginTransaction().remove(fragment)
					.commitAllowingStateLoss();
			Log.i("encryption.long_update", "Dialog hide() executed");
		}
	}

	private boolean isShowing(String tag) {
		Fragment fragment = fragmentManager.findFragmentByTag(tag);
		// If currently added, consider it shown
		if (fragment != null && fragment.isAdded()) {
			return true;
		}
		return false;
	}

	private DialogFragment getDialogFragment(String tag) {
		Fragment f = fragmentManager.findFragmentByTag(tag);
		// Returns null when no fragment has the tag.
		return (DialogFragment) f;
	}

	public void showGenericResultsDialog(Bundle args) {
		dismissExistingDialog(TAG_LONG_OPERATION_PREPARE_DIALOG);
		// The results dialog replaces the prepare and progress dialogs. An earlier results dialog
		// is not dismissed, and this one stays cancelable.
		dismissExistingDialog(TAG_LONG_OPERATION_PROGRESS_DIALOG);

		DialogFragment newDialog = new GenericOperationResultDialog();
		newDialog.setArguments(args);
		fragmentManager.beginTransaction().add(newDialog, TAG_LONG_OPERATION_RESULT_DIALOG).commitAllowingStateLoss();

	}

	public void hideGenericResultsDialog() {
		dismissExistingDialog(TAG_LONG_OPERATION_RESULT_DIALOG);
	}

	private void synchonizePreviouslyExecutedTransactions() {
		fragmentManager.executePendingTransactions();
	}

	public void showOperationConfirmationDialog(Bundle args) {
		// An existing confirmation dialog is not dismissed first, and the new one stays
		// cancelable.
		DialogFragment newDialog = new GenericConfirmOperationDialog();
		newDialog.setArguments(args);
		fragmentManager.beginTransaction().add(newDialog, TAG_LONG_OPERATION_CONFIRMATION_DIALOG)
				.commitAllowingStateLoss();

	}

	public void hideOperationConfirmationDialog() {
		dismissExistingDialog(TAG_LONG_OPERATION_CONFIRMATION_DIALOG);
	}

	/**
	 * Returns true when any of the four tags has a fragment, and false when there is no fragment
	 * manager. Pending transactions are not run first, so a dialog whose add is still queued is
	 * not counted.
	 */
	public boolean isOperationInitStageDialogsShown() {
		if (fragmentManager == null) {
			return false;
		}
		// Prepare dialog
		if (fragmentManager.findFragmentByTag(TAG_LONG_OPERATION_PREPARE_DIALOG) != null) {
			return true;
		}
		// Conflict resolve dialog
		if (fragmentManager.findFragmentByTag(TAG_LONG_OPERATION_RESOLVE_CONFLICT_DIALOG) != null) {
			return true;
		}
		// Old prepare dialog
		if (fragmentManager.findFragmentByTag("old_style_prepare_dialog") != null) {
			return true;
		}
		// Permission dialog
		if (fragmentManager.findFragmentByTag(PermissionForProcessDialog.TAG) != null) {
			return true;
		}
		return false;
	}

	public void closeAllDialogs() {
		if (fragmentManager == null) {
			return;
		}
		// Dismisses every DialogFragment in this manager, including ones this class did not add,
		// and no explicit remove transaction is committed.
		for (Fragment f : fragmentManager.getFragments()) {
			if (f instanceof DialogFragment) {
				DialogFragment df = (DialogFragment) f;
				df.dismissAllowingStateLoss();
			}
		}
	}

	public void showCollectContractDialog(Bundle args) {
		DialogFragment newDialog = new ContractCollectorDialog();
		newDialog.setArguments(args);
		// Uses the dialog's own TAG, and there is no hide method for it here.
		fragmentManager.beginTransaction().add(newDialog, ContractCollectorDialog.TAG).commitAllowingStateLoss();
	}

}
