/*
 * Rename dialog for a local or cloud list item passed as a clone under KEY_ITEM_TO_RENAME, either
 * through showDialog or inside the Intent from getShowDialogIntent. onCreateDialog inflates the
 * layout, reads the item and pre-fills the name with its extension removed. onStart then attaches
 * this fragment as the buttons' click listener, so OK can keep the dialog open on errors. While
 * the user types, RenameTextWatcher keeps the inline error current. OK checks the input in a fixed
 * order, renames through PridefenFileUtils and updates the list adapter only for non-cloud items.
 */
package com.pridefen.uem.encryption.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.fragments.BaseCPMListFragment;
import com.pridefen.uem.encryption.fragments.adapter.IconifiedTextRecyclerViewAdapter;
import com.pridefen.uem.encryption.item.IconifiedListItem;
import com.pridefen.uem.encryption.utils.PridefenFileUtils;
import com.pridefen.uem.encryption.utils.NetworkConnectionUtils;
import com.pridefen.uem.encryption.utils.TypeFaces;

import org.apache.commons.lang3.StringUtils;

public class RenameDialog extends BaseEditTextDialog implements View.OnClickListener{

    public static final String TAG = "rename_dialog";
    private String filetitle;
    private String newName;
    /**
     * Holds a string resource id for the dialog title, not the text itself.
     */
    private int title;

    boolean isFolder = false;

    private IconifiedListItem itemToRename;

    /**
     * The name the user is shown and edits: the full title for folders, the title without its
     * extension for files. Later it is compared with the input to detect "no change".
     */
    private String extensionLessFileName;
    private TextInputLayout renameTIL;
    private View view;

    public static final String KEY_ITEM_TO_RENAME = "item_to_rename";

    /**
     * initLayout must run before initValues and setText, because it assigns editText and renameTIL
     * and attaches the watcher that setText then triggers.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        initLayout();
        initValues();
        editText.setText(extensionLessFileName);
        renameTIL.setHint(getText(R.string.rename_hint));
        renameTIL.setTypeface(TypeFaces.get(getContext(), "fonts/Roboto-Regular.ttf"));
        // The buttons get null listeners here; the real handling is attached in onStart, which
        // stops AlertDialog from dismissing itself on every click.
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setView(view)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .create();

        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Asks the window to show the soft keyboard when the dialog gets focus; onResume
        // additionally requests it for the field.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        showKeyboard(editText);
        super.onResume();

    }

    @Override
    public void onStart() {
        // AlertDialog creates its buttons only when shown, which super.onStart does, so getButton
        // would return null before this point.
        super.onStart();
        initButtons();
    }

    private void initLayout(){
        view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_rename, null);
        renameTIL = (TextInputLayout) view.findViewById(R.id.rename_til);
        editText = (TextInputEditText) view.findViewById(R.id.et_text);
        // Because the watcher is attached before setText in onCreateDialog, pre-filling the name
        // fires it once and validates the initial text.
        editText.addTextChangedListener(new RenameTextWatcher());
    }

    private void initValues(){
        itemToRename = getArguments().getParcelable(KEY_ITEM_TO_RENAME);
        filetitle = itemToRename.getTitle();
        isFolder = itemToRename.isFolder();
        // Folders keep their full title. Files lose one extension, or two when the name ends in
        // .espe, so only the base name is editable.
        if (isFolder) {
            extensionLessFileName = filetitle;
            title = R.string.dialog_title_rename_folder;
        } else {
            // encrypted files carry a double extension
            if (filetitle.endsWith(".espe")) {
                extensionLessFileName = PridefenFileUtils.cutExtension(filetitle);
                extensionLessFileName = PridefenFileUtils.cutExtension(extensionLessFileName);
            } else {
                extensionLessFileName = PridefenFileUtils.cutExtension(filetitle);
            }
            title = R.string.dialog_title_rename_file;
        }
    }

    private void initButtons(){
        AlertDialog d = (AlertDialog) getDialog();
        if (d != null) {
            Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
            // Each button's id is set to its DialogInterface constant so the single onClick switch
            // can tell which one was pressed.
            positiveButton.setId(Dialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(this);
            Button negativeButton = d.getButton(Dialog.BUTTON_NEGATIVE);
            negativeButton.setId(Dialog.BUTTON_NEGATIVE);
            negativeButton.setOnClickListener(this);
        }
    }

    private void showKeyboard(EditText editText){
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onClick(View view) {
        // Any other view id falls through the switch and does nothing.
        final int DialogButton = view.getId();
        switch (DialogButton){
            case Dialog.BUTTON_NEGATIVE:
                hideKeyboard(view);
                dismissAllowingStateLoss();
                break;
            // Checks run in order: fragment still attached, non-blank input, a valid name, a
            // changed name, then the rename itself. Only the blank and invalid cases leave the
            // dialog open with an error; every later outcome dismisses it.
            case Dialog.BUTTON_POSITIVE: {
                if (!isAdded()){
                    return;
                }
                if (isInputEmpty()) {
                    setErrorEmptyName();
                    return;
                }
                if (!isInputValid()){
                    setErrorInvalidName();
                    return;
                }
                // An unchanged name closes the dialog without calling the rename.
                if (!isInputNewName()){
                    dismissAllowingStateLoss();
                    return;
                }
                // A failed rename, including the no-internet case for cloud items, closes the
                // dialog without touching the adapter.
                if (!isRenameSuccess()) {
                    dismissAllowingStateLoss();
                    return;
                }
                // Cloud items skip the local adapter update; only local renames are pushed into
                // the list here.
                if (!itemToRename.isCloudItem()){
                    updateAdapterData();
                }
                dismissAllowingStateLoss();
                break;
            }
        }
    }

    private boolean isInputEmpty(){
        String input = editText.getText().toString();
        // Whitespace-only input counts as empty, so "   " shows the empty-name error rather than
        // the invalid-name one.
        return input.isEmpty() || StringUtils.isWhitespace(input);
    }

    private boolean isInputValid(){
        String input = editText.getText().toString();
        return PridefenFileUtils.isFileNameValid(input);
    }

    private boolean isInputNewName(){
        String input = editText.getText().toString();
        // The compare uses the untrimmed text, so "report " against "report" counts as a new name,
        // while the rename later gets the trimmed "report".
        return !input.equals(extensionLessFileName);
    }

    private void setErrorEmptyName() {
        renameTIL.setError(getString(R.string.empty_name_error));
    }

    private void setErrorInvalidName() {
        renameTIL.setError(getString(R.string.invalid_name));
    }

    private void setErrorNone() {
        renameTIL.setError(null);
    }

    private boolean isRenameSuccess(){
        // Items with a cloud storage type need a network connection; without one an alert is shown
        // and false is returned before any rename is tried.
        if (itemToRename.getCloudStorageType() != null) {
            if(!NetworkConnectionUtils.isInternetAvailable(getContext())){
                BaseAlertTextDialog.showAlertDialog(
                        getFragmentManager(),
                        getContext().getString(R.string.operation_rename),
                        getContext().getString(R.string.dialog_no_internet_message));
                return false;
            }
        }
        newName = editText.getText().toString();
        // newName is stored only here and then read by updateAdapterData, so the adapter gets the
        // trimmed name actually used for the rename.
        newName = newName.trim();
        boolean renameOperationSuccess = PridefenFileUtils.renameLocalFileOrCloud(itemToRename, newName, getContext());
        return renameOperationSuccess;
    }

    private void updateAdapterData(){
        IconifiedTextRecyclerViewAdapter.renameLocalItem(getContext(), itemToRename.getPath_on_device(), newName, itemToRename.isFolder());
    }

    /**
     * Puts a clone of the item in the arguments so later changes to the caller's item do not reach
     * the dialog; commitAllowingStateLoss allows showing after state is saved, at the risk of
     * losing the dialog on restore.
     */
    public static void showDialog(FragmentManager fm, IconifiedListItem item) {
        RenameDialog dialog = new RenameDialog();
        Bundle mBundle = new Bundle();
        mBundle.putParcelable(KEY_ITEM_TO_RENAME, item.clone());
        dialog.setArguments(mBundle);
        fm.beginTransaction().add(dialog, TAG).commitAllowingStateLoss();
    }

    /**
     * Builds, but does not send, a dialog-request Intent. It identifies this dialog by the ordinal
     * of DialogRequests.RenameDialog, so reordering that enum changes the value sent.
     */
    public static Intent getShowDialogIntent(IconifiedListItem item) {
        Intent intent = new Intent("com.pridefen.uem.encryption.broadcasts.ACTION_DIALOG_REQUEST");
        intent.putExtra("dialog_request_extra", BaseCPMListFragment.DialogRequests.RenameDialog.ordinal());
        intent.putExtra(RenameDialog.KEY_ITEM_TO_RENAME, item.clone());
        return intent;
    }

    private class RenameTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // The three branches cover every state: valid text clears the error, non-blank invalid
            // text shows the invalid-name error, and blank text shows the empty-name error.
            if (!isInputEmpty() && isInputValid()) {
                setErrorNone();
            } else if (!isInputEmpty() && !isInputValid()) {
                setErrorInvalidName();
            } else if (isInputEmpty()) {
                setErrorEmptyName();
            }

        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    }
}
