/*
 * Lets the user choose a password reset time from a resource string array, shown as a
 * single-choice list whose checked row is the stored index. Tapping a row saves that index through
 * PreferenceUtils and dismisses at once, so no confirm button is needed; Cancel closes without
 * saving.
 */
package com.pridefen.uem.encryption.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.utils.PreferenceUtils;

public class PasswordResetTimePreferenceDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder
				.setSingleChoiceItems(getActivity().getResources().getStringArray(R.array.reset_password_timings_human), PreferenceUtils.getPasswordResetTimeWhich(getActivity()), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						PreferenceUtils.setPasswordResetTime(getActivity(), which);
						PasswordResetTimePreferenceDialog.this.dismissAllowingStateLoss();
					}
				})
				.setTitle(R.string.pref_title_reset_password_on_inactivity)
				.setNegativeButton(R.string.cancel, null);
		return builder.create();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public static void showDialog(FragmentManager fragmentManager) {
		PasswordResetTimePreferenceDialog dialog = new PasswordResetTimePreferenceDialog();
		// No arguments are needed, since the list and the current choice are read from resources
		// and preferences on every build.
		fragmentManager.beginTransaction().add(dialog, null).commitAllowingStateLoss();
	}
}
