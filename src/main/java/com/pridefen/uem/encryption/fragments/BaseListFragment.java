/*
 * Base for list screens hosted by MainEncryptionActivity. It registers itself as the activity's
 * back-key listener on attach and withdraws that registration on destroy if it still holds it. It
 * builds the options menu through initMenuItems, initSearchView and updateMenuItems, and routes
 * menu choices to the activity. Search state (expanded, filter pattern, focus) is captured in
 * onPause and onSaveInstanceState, read back in onViewStateRestored, and used in onResume to
 * refocus the search field or else hide the keyboard. Each resume also broadcasts a request to
 * reinspect conflicts, and static helpers show a reused toast and announce created folders.
 */
package com.pridefen.uem.encryption.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.provider.DocumentFile;
import android.support.v7.widget.SearchView;
import android.text.SpannableStringBuilder;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.pridefen.uem.encryption.MainEncryptionActivity;
import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.SettingsActivity;
import com.pridefen.uem.encryption.dialog.ResetPasswordConfirmDialog;
import com.pridefen.uem.encryption.interfaces.UpdateInterfaceLite;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.menu.ESMenuManager;
import com.pridefen.uem.encryption.menu.MenuItemLatcher;
import com.pridefen.uem.encryption.navigationpath.UISection;
import com.pridefen.uem.encryption.utils.DisplayUtils;
import com.pridefen.uem.encryption.utils.PridefenFileUtils;

import java.io.File;
import java.io.FileNotFoundException;

public abstract class BaseListFragment extends Fragment implements OnBackKeyListener, UpdateInterfaceLite,
        ESMenuManager {

    /**
     * Bundle keys for the search state that onSaveInstanceState writes and onViewStateRestored
     * reads.
     */
    public static final String ISP_SEARCH_EXPANDED = "search_expanded";
    public static final String ISP_SEARCH_PATTERN = "search_pattern";
    /**
     * Public broadcast action and extra-key names; neither is read within this class.
     */
    public static final String ACTION_INTERFACE_ACTION = "com.pridefen.enryption.broadcast.ACTION_INTERFACE_ACTION";
    public static final String EXTRA_INTERFACE_ACTION = "interface_action";
    public static final String ISP_SEARCH_HASFOCUS = "search_hasfocus";
    public static final String ISP_AFTER_STATE_RESTORE = "afterstaterestore";

    /**
     * Shared by all instances: it is created with the context of the first static showToast call,
     * and later calls only give it new text, so a new message replaces the one on screen.
     */
    private static Toast staticToast;
    protected UISection navigateDirection;
    /**
     * Set true when onViewStateRestored finds a saved bundle, because onSaveInstanceState always
     * writes true under this key.
     */
    protected boolean afterStateRestore = false;
    /**
     * Search filter text; it is restored only when the saved state says search was expanded,
     * otherwise it keeps its previous value.
     */
    protected String mFilterPattern;
    protected boolean isSearchExpanded = false;
    /**
     * Whether the search field had focus, recorded in onPause and onSaveInstanceState and consumed
     * in onResume.
     */
    protected boolean searchHasFocus = false;
    /**
     * reused so that only the latest toast is shown
     */
    private Toast toast;
    protected MenuItem overflow;
    protected MenuItem createKey;
    protected MenuItem deleteKey;
    protected MenuItem search;
    /**
     * Created in onCreate and used after every menu selection to latch the overflow item.
     */
    private MenuItemLatcher menuItemLatcher;
    protected MainEncryptionActivity activity;

    protected Menu menu;

    protected SearchView searchView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        menuItemLatcher = new MenuItemLatcher();
    }

    @Override
    public void onAttach(Context context) {
        MainEncryptionActivity owner = (MainEncryptionActivity) context;
        // Registered before super.onAttach; the cast throws if the host is not a
        // MainEncryptionActivity.
        owner.setOnBackKeyListener(this);
        super.onAttach(context);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        Log.i("pridefen.encryption", getClass().getSimpleName() + ": onCreateOptionsMenu, added is " + this.isAdded());

        initMenuItems(menu, inflater);
        initSearchView();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Runs each time the menu is prepared, so item state is refreshed after every
        // invalidation.
        updateMenuItems();
    }


    @Override
    public void onResume() {
        super.onResume();

        // Focus and keyboard return only when search is expanded and had focus before the pause.
        // An expanded search without focus leaves the keyboard as it is, while a collapsed or
        // absent search item hides it.
        if (search != null && search.isActionViewExpanded()) {
            if (searchHasFocus) {
                searchView.requestFocus();
                showKeyboard(searchView.findFocus());
                Log.i("pridefen.encryption", "onResume,search is expanded,hasFocus = true, requested focus ,keyboard was shown");
            }
        } else {
            hideKeyboard();
            Log.i("pridefen.encryption", "onResume,search is not expanded, keyboard was hiden");
        }
        // Broadcast on every resume so the conflict check reruns after returning to this screen.
        requeryConflictsManagerOnReturn();
    }


    @Override
    public void onPause() {
        super.onPause();
        // Captured here because onResume reads it; a null searchView counts as no focus.
        searchHasFocus = searchView != null && searchView.hasFocus();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener is cleared only if it is still this fragment, so a newer fragment's
        // registration survives.
        if (this.equals(activity.getOnBackKeyListener())) {
            activity.setOnBackKeyListener(null);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void requeryConflictsManagerOnReturn() {
        getContext().sendBroadcast(new Intent("com.pridefen.uem.encryption.broadcast.ACTION_REINSPECT_CONFLICTS"));
    }

    /**
     * Returns false for null. A file on internal storage counts as writable if its DocumentFile
     * reports canWrite. Otherwise, or for other storage, it asks PridefenFileUtils for a
     * DocumentFile resolved through the activity and uses that canWrite. A FileNotFoundException
     * from that lookup yields false.
     */
    boolean checkIsFileWritable(File file) {
        if (file == null) {
            return false;
        }
        if (PridefenFileUtils.isFileOnInternalStorage(file)) {   //file is on internal storage
            DocumentFile documentFile = DocumentFile.fromFile(file);
            if (documentFile.canWrite()) { //   folder is writable
                return true;
            }
        }
        DocumentFile df;
        try {
            df = PridefenFileUtils.getDocumentFileFromFile(file, getActivity());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        if (df.canWrite()) { //   folder is writable
            return true;
        }
        return false;
    }


    public static void showToast(Context context, String text) {
        if (staticToast == null) {
            staticToast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        } else {
            staticToast.setText(text);
        }
        staticToast.show();

    }

    public static void showToast(Context context, int resourceId) {
        // Resolves the string resource and goes through the shared toast.
        showToast(context, context.getString(resourceId));
    }

    /**
     * Unlike the static overloads, this toast belongs to the instance and is built by
     * ESToastCustomizer in the light style; it is created on the first call and only retexted
     * afterwards.
     */
    public void showToast(Context context, SpannableStringBuilder text) {
        if (toast == null) {
            toast = DisplayUtils.ESToastCustomizer.makeCustomizedToast(context, text, DisplayUtils.ESToastCustomizer.TOAST_STYLE_LIGHT);
        } else {
            toast.setText(text);
        }
        toast.show();
    }

    /**
     * Broadcasts the created folder's path under the created_folder_path extra.
     */
    public static void sendIntentFolderCreated(Context context, String path) {
        Intent intent = new Intent("com.pridefen.enryption.broadcast.ACTION_FOLDER_CREATED");
        intent.putExtra("created_folder_path", path);
        context.sendBroadcast(intent);
    }

    public UISection getNavigateDirection() {
        return this.navigateDirection;
    }

    public void browseTo(File root) {

    }

    public void showKeyboard(View editText) {

        // Needs the fragment attached, since getActivity supplies the input method service;
        // SHOW_IMPLICIT requests the soft keyboard for the given view.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);

    }

    public void hideKeyboard() {
        // Returns early when the activity field is unset or the fragment is not added, so outside
        // that window the call does nothing.
        if (activity == null) {
            return;
        }
        if (!isAdded()) {
            return;
        }
        activity.hideKeyboard(getView());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(ISP_SEARCH_EXPANDED, isSearchExpanded);
        outState.putString(ISP_SEARCH_PATTERN, mFilterPattern);
        // Always true here, so an instance rebuilt from this bundle can tell it was restored.
        outState.putBoolean(ISP_AFTER_STATE_RESTORE, true);
        // Focus is re-read at save time rather than relying on the value stored by onPause.
        searchHasFocus = searchView != null && searchView.hasFocus();
        outState.putBoolean(ISP_SEARCH_HASFOCUS, searchHasFocus);
    }


    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // A null bundle means a fresh start, so all search fields keep their defaults.
        if (savedInstanceState != null) {
            afterStateRestore = savedInstanceState.getBoolean(ISP_AFTER_STATE_RESTORE);
            isSearchExpanded = savedInstanceState.getBoolean(ISP_SEARCH_EXPANDED, false);
            if (isSearchExpanded) {
                mFilterPattern = savedInstanceState.getString(ISP_SEARCH_PATTERN);
            }
            searchHasFocus = savedInstanceState.getBoolean(ISP_SEARCH_HASFOCUS, false);
        }

    }


    /**
     * This method must be implemented for concrete editing behaviour
     */
    public abstract void hideItemOptions();

    @Override
    public MenuItem getMenuItem(int id) {
        // The base implementation finds no item and returns null.
        return null;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The keyboard is hidden before any item is handled.
        hideKeyboard();
        switch (item.getItemId()) {
            case R.id.overflow:{
                hideItemOptions();
                break;
            }
            case R.id.about:{
                hideItemOptions();
                activity.showAbout();
                break;
            }
            case R.id.create_key: {
                hideItemOptions();
                activity.showSetPasswordDialog();
                break;
            }
            case R.id.delete_key: {
                // Delete key opens the reset-password confirmation without calling
                // hideItemOptions, unlike the other handled ids.
                ResetPasswordConfirmDialog.showDialog(getActivity().getSupportFragmentManager());
                break;
            }
            case R.id.settings: {
                hideItemOptions();
                Intent intent = new Intent(activity, SettingsActivity.class);
                startActivity(intent);
                break;
            }
        }

        // Runs for every item, including ids not matched above. It clears focus from an expanded
        // search field so its keyboard does not reappear, then latches the overflow item on the
        // current view.
        preventSeachKeyboardFromShowing();
        menuItemLatcher.latchMenuItem(getView(), overflow);

        // The return value is whatever the framework default gives, even for items handled above.
        return super.onOptionsItemSelected(item);
    }

    private void preventSeachKeyboardFromShowing() {
        if (search != null && search.isActionViewExpanded()) {
            if (searchView != null) {
                searchView.clearFocus();
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // The base class declines the back key; subclasses that handle it override this.
        return false;
    }

    /**
     * Names for interface updates: hiding item options, refreshing the menu or content, leaving
     * action mode, hiding the keyboard and updating the empty-list view.
     */
    public enum InterfaceAction {
        HideItemOptions,
        UpdateFragmentMenu,
        UpdateFragmentContent,
        UpdateFragmentContentLight,
        ExitActionMode,
        HideKeyboard,
        InvalidateNoEntriesVisibility
    }
}
