/*
 * Shows a dialog that asks for a folder name and creates the folder, either on the local file
 * system or in a cloud storage. The static showDialog and showDialogCloud methods pass the
 * arguments, and the presence of the cloud storage key decides which branch createDirectory takes.
 * The OK and Cancel buttons get this class as their click listener in onStart, so invalid input
 * can show an error while the dialog stays open. As the user types, onTextChanged updates the
 * error shown under the field.
 */
package com.pridefen.uem.encryption.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.cloud.CloudUtils;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.utils.PridefenFileUtils;
import com.pridefen.uem.encryption.utils.NetworkConnectionUtils;
import com.pridefen.uem.encryption.utils.TypeFaces;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class CreateFolderDialog extends BaseEditTextDialog implements View.OnFocusChangeListener,
		TextWatcher, View.OnTouchListener, View.OnClickListener {
	public static final String KEY_CURRENT_FOLDER = "folder";
	public static final String KEY_CLOUDSTORAGE = "cloud_storage";
	public static final String KEY_PATH_OF_IDS  = "cloud_folder";

	private View view;

	private File mCurrentFolder;
	/**
	 * The path as passed by the caller; it becomes mCurrentFolder for local creation and is the
	 * base string for cloud paths.
	 */
	private String user_vissible_current_folder;
	/**
	 * Passed unchanged to CloudUtils.createDirectory; only set for cloud dialogs.
	 */
	private String path_of_IDs;

	private Button positiveButton;
	private Button negativeButton;

	private TextInputLayout createFolderTIL;
	/**
	 * Non-null only when the arguments hold KEY_CLOUDSTORAGE, which makes createDirectory take the
	 * cloud branch.
	 */
	private CloudStorages cloudStorage;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreateDialog(savedInstanceState);
		// Inflated with a null parent because the AlertDialog, not a container, hosts the view.
		view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_rename,
				null);

		createFolderTIL = (TextInputLayout) view.findViewById(R.id.rename_til);
		createFolderTIL.setTypeface(TypeFaces.get(getContext(), "fonts/Roboto-Regular.ttf"));
		createFolderTIL.setHint(getText(R.string.create_folder_hint));
		editText = (TextInputEditText) view.findViewById(R.id.et_text);
		editText.addTextChangedListener(this);
		editText.setOnFocusChangeListener(this);
		editText.setOnTouchListener(this);
		// getString yields null when the key is missing, so the File constructor below would
		// throw.
		user_vissible_current_folder = getArguments().getString(KEY_CURRENT_FOLDER);
		if(getArguments().containsKey(KEY_CLOUDSTORAGE)){
			cloudStorage = (CloudStorages) getArguments().getSerializable(KEY_CLOUDSTORAGE);
			path_of_IDs = getArguments().getString(KEY_PATH_OF_IDS);
		}

		// On a null path the exception is caught and mCurrentFolder stays null.
		try {
			mCurrentFolder = new File(user_vissible_current_folder);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		// Null button listeners here; the real handlers are attached in initButtons so the dialog
		// is not dismissed automatically on OK.
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.menu_create_folder).setView(view)
				.setPositiveButton(R.string.ok, null)
				.setNegativeButton(R.string.cancel, null).create();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		getDialog().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		showKeyboard(editText);
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		// AlertDialog buttons exist only once the dialog has been shown, which super.onStart does,
		// so this must come after it.
		initButtons();
	}

	private void showKeyboard(EditText editText) {
		editText.requestFocus();
		InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.showSoftInput(editText,
		        InputMethodManager.SHOW_IMPLICIT);
	}

	private void hideKeyboard(View editText) {
		InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);

	}

	@Override
	public void afterTextChanged(Editable arg0) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Empty input clears nothing and sets nothing, so an earlier error stays until text is
		// typed; "ab" valid clears it, an invalid name sets the invalid-name error.
		if (!isInputEmpty() && isInputValid()) {
			showErrorNone();
		} else if (!isInputEmpty() && !isInputValid()) {
			showErrorInputInvalid();
		}
	}

	public static void showDialog(FragmentManager fm, String path) {
		CreateFolderDialog dlg = new CreateFolderDialog();
		Bundle args = new Bundle();
		args.putString(KEY_CURRENT_FOLDER, path);
		dlg.setArguments(args);
		// commitAllowingStateLoss lets the dialog be added even after the host has saved its
		// state.
		fm.beginTransaction().add(dlg, null).commitAllowingStateLoss();
	}

	public static void showDialogCloud(FragmentManager fm, CloudStorages cloudStorage,
	                                   String cloudStorage_user_vissible_path,String cloudStorage_path_of_IDs){
		CreateFolderDialog dlg = new CreateFolderDialog();
		Bundle args = new Bundle();
		args.putString(KEY_CURRENT_FOLDER, cloudStorage_user_vissible_path);
		args.putString(KEY_PATH_OF_IDS, cloudStorage_path_of_IDs);
		args.putSerializable(KEY_CLOUDSTORAGE, cloudStorage);
		dlg.setArguments(args);
		fm.beginTransaction().add(dlg, null).commitAllowingStateLoss();
	}

	private void initButtons() {
		AlertDialog dlg = (AlertDialog) getDialog();
		// The null checks make repeated onStart calls wire each button only once.
		if (positiveButton == null) {
			positiveButton = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
			if (positiveButton != null) {
				positiveButton.setOnClickListener(this);
				// Setting the id to the AlertDialog button constant lets onClick tell the two
				// buttons apart by getId.
				positiveButton.setId(AlertDialog.BUTTON_POSITIVE);
			}
		}

		if (negativeButton == null) {
			negativeButton = dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
			if (negativeButton != null) {
				negativeButton.setOnClickListener(this);
				negativeButton.setId(AlertDialog.BUTTON_NEGATIVE);
			}
		}
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case AlertDialog.BUTTON_NEGATIVE: {
			hideKeyboard(arg0);
			dismissAllowingStateLoss();
			break;
		}
		case AlertDialog.BUTTON_POSITIVE: {
			// Emptiness is checked before validity so whitespace-only input gets the empty-name
			// message.
			if (isInputEmpty()) {
				showErrorInputEmpty();
				break;
			}

			else if (!isInputValid()) {
				showErrorInputInvalid();
				break;
			}

			else {
				createDirectory();
				// The dialog's root view supplies the window token, since the positive button's
				// token is not used here.
				hideKeyboard(view);
				dismissAllowingStateLoss();
			}
			break;
		}
		}
	}

	private boolean isInputEmpty() {
		String text = editText.getText().toString();
		// Whitespace-only text such as "   " also counts as empty.
		return text.isEmpty() || StringUtils.isWhitespace(text);
	}

	private void showErrorInputEmpty() {
		createFolderTIL.setError(getString(R.string.empty_name_error));
	}

	private void showErrorNone() {
		createFolderTIL.setError(null);
	}

	private boolean isInputValid() {
		String text = editText.getText().toString();
		return PridefenFileUtils.isFileNameValid(text);
	}

	private void showErrorInputInvalid() {
		createFolderTIL.setError(getString(R.string.invalid_name));
	}

	private void createDirectory(){
		// Validation ran on the untrimmed text, but the name used is trimmed: "  Docs " becomes
		// "Docs".
		String newFolderName = editText.getText().toString().trim();

		if(cloudStorage != null){

			if(NetworkConnectionUtils.isInternetAvailable(getContext())) {
				String path_to_create_the_folder;
				// Joins without doubling the separator: "/Root/" gives "/Root/Docs", "/Root" also
				// gives "/Root/Docs".
				if(user_vissible_current_folder.endsWith("/")){
					path_to_create_the_folder = user_vissible_current_folder+newFolderName;
				}else{
					path_to_create_the_folder = user_vissible_current_folder + "/" + newFolderName;
				}
				CloudUtils.createDirectory(cloudStorage,
						path_to_create_the_folder,
						path_of_IDs);

			}else{
				// Without a connection no folder is created; an alert is shown and this dialog is
				// dismissed.
				BaseAlertTextDialog.showAlertDialog(getFragmentManager(),getContext().getString(R.string.operation_create_folder)
						,getContext().getString(R.string.dialog_no_internet_message));
				dismissAllowingStateLoss();
			}
		}else {
			// Local creation uses the File built in onCreateDialog and the trimmed name.
			PridefenFileUtils.createFolder(getContext(), newFolderName, mCurrentFolder);
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves the touch event unconsumed, so the field handles it normally.
		return false;
	}
}
