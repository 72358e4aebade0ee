package com.pridefen.uem.encryption;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.pridefen.uem.encryption.crypto.cmkey.KeyManager;
import com.pridefen.uem.encryption.dialog.SetEncryptionPasswordDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The user's steps that the key and encryption tests share: the password dialog, the rows of the
 * device list, the multiselect bar and the options strip of a row. The app keeps its state in
 * statics that a real process loses on restart, so each test class holds a single test.
 */
public abstract class CryptoSteps extends AppTestCase {

    /** Action bar: create (or change) key, then the password twice and OK; waits for the key. */
    protected void setPassword(String password) {
        activity.getToolbar().getMenu().performIdentifierAction(R.id.create_key, 0);
        idle();
        AlertDialog dialog = dialog(SetEncryptionPasswordDialog.TAG);
        ((EditText) dialog.findViewById(R.id.enter_password_edittext)).setText(password);
        ((EditText) dialog.findViewById(R.id.enter_check_password_edittext)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        View progress = activity.findViewById(R.id.key_generation_progress);
        assertEquals("progress while the key is made", View.VISIBLE, progress.getVisibility());
        waitUntil("the key", () -> KeyManager.getInstance().hasActiveKey()
                && progress.getVisibility() == View.GONE, 30000);
    }

    protected AlertDialog dialog(String tag) {
        waitUntil("dialog " + tag, () -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null, 10000);
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return (AlertDialog) fragment.getDialog();
    }

    protected View row(String title) {
        listTitles();
        RecyclerView list = (RecyclerView) content().getView().findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (findViewWithText(child, title) != null) {
                return child;
            }
        }
        throw new AssertionError("no row " + title + " in " + listTitles());
    }

    /** The multiselect bar's first button starts selection; a click on a row checks it. */
    protected void select(String... titles) {
        clickBar(R.id.multiselect_menu_single_action);
        for (String title : titles) {
            row(title).performClick();
            idle();
        }
    }

    protected void clickBar(int id) {
        View action = activity.getMultiselectMenu().findViewById(id);
        assertNotNull("bar action " + id, action);
        action.performClick();
        idle();
    }

    /** A long click on the row opens its options strip; then a click on the option. */
    protected void itemOption(String title, int optionId) {
        row(title).performLongClick();
        idle();
        PopupWindow options = shadowOf(app).getLatestPopupWindow();
        assertTrue("the options of " + title, options != null && options.isShowing());
        View option = options.getContentView().findViewById(optionId);
        assertNotNull("option " + optionId + " of " + title, option);
        option.performClick();
        idle();
    }

    protected boolean cryptMarkerShown(String title) {
        return row(title).findViewById(R.id.iv_item_crypto_state).getVisibility() == View.VISIBLE;
    }

    protected static boolean changed(File file, byte[] original) throws Exception {
        return !Arrays.equals(original, Files.readAllBytes(file.toPath()));
    }
}
