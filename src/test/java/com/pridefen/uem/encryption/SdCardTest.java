/*
 * Each test inserts the card, installs the provider over the card's folder and launches the app,
 * then starts a write to the card: either a copy through item options and the folder picker's
 * result, or a new folder from the toolbar. Both writes stop to ask for the grant. grantTree then
 * acts as the system picker: it stops the activity, delivers the tree URI as the result, resumes,
 * and checks that the permission was persisted. The remaining helpers find rows by their title
 * text and dialogs by type or tag; those lookups throw or return null when nothing matches.
 */
package com.pridefen.uem.encryption;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pridefen.uem.encryption.dialog.CreateFolderDialog;
import com.pridefen.uem.encryption.dialog.WriteAccesDialog;
import com.pridefen.uem.encryption.directorypicker.PickDirectoryActivity;
import com.pridefen.uem.encryption.enums.StorageType;
import com.pridefen.uem.encryption.navigationpannel.NavigationType;
import com.pridefen.uem.encryption.operations.conflictmanager.GenericConflictResolverDialog;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Writing to the removable SD card needs the user's grant of the card's document tree (storage
 * access framework); the app then writes there through DocumentFile. The system's folder picker
 * and its documents provider are played by the test (SdCardDocumentsProvider).
 */
public class SdCardTest extends AppTestCase {

    @Test
    public void copyOntoTheSdCardAsksForTheGrantAndCompletesThroughTheDocumentTree() throws Exception {
        // The card is set up before launch, so it already exists when the app starts.
        SdCard sdCard = new SdCard().insert();
        // cardTree is kept for the grant that grantTree delivers later.
        Uri cardTree = SdCardDocumentsProvider.install(SdCard.VOLUME_ID, sdCard.root);
        // "quarterly figures" is 17 bytes in UTF-8, the length the copy is later checked against.
        write(new File(storage, "report.txt"), "quarterly figures".getBytes("UTF-8"));
        launch();
        waitUntil("the device list", () -> listTitles().contains("report.txt"), 10000);

        // Item options -> Copy, and the SD card's root as the destination.
        longClickRow("report.txt");
        // Item options appear in a popup window, and context_copy is clicked inside its content
        // view.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.context_copy).performClick();
        idle();
        // The copy opens PickDirectoryActivity for a result; the test answers it with pickerResult
        // instead of running the picker.
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(PickDirectoryActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, pickerResult(pick, sdCard.root));

        // No grant for the card yet: the conflict dialog offers to ask for one.
        waitUntil("the permission conflict dialog", () -> conflictDialog() != null, 20000);
        File copy = new File(sdCard.root, "report.txt");
        // Nothing is written before the grant.
        assertFalse(copy.exists());
        // The neutral button asks for the grant, and it leads to the tree request read next.
        conflictDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        Intent treeRequest = shadowOf(activity).getNextStartedActivity();
        // The user picks the card's root in the system picker, which grants the tree; back in the
        // app the paused copy goes on.
        grantTree(treeRequest, cardTree);

        // The length is checked as well as existence, since createDocument makes the file empty
        // before any bytes are written.
        waitUntil("the copy on the SD card", () -> copy.exists() && copy.length() == 17, 30000);
        assertEquals("quarterly figures", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
        // Written through the card's document tree, not as a plain file.
        assertTrue(SdCardDocumentsProvider.openedForWriting.contains(SdCard.VOLUME_ID + ":report.txt"));
        // The source is unchanged, so the job was a copy and not a move.
        assertEquals("quarterly figures", new String(Files.readAllBytes(new File(storage, "report.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void newFolderOnTheSdCardAsksForTheGrantFirst() throws Exception {
        SdCard sdCard = new SdCard().insert();
        Uri cardTree = SdCardDocumentsProvider.install(SdCard.VOLUME_ID, sdCard.root);
        // The folder gives the card's list a row to wait for.
        new File(sdCard.root, "Photos").mkdirs();
        launch();
        // The card's panel row is found by its title string.
        clickPanelRow(app.getString(R.string.external_storage_name));
        waitUntil("the SD card's list", () -> listTitles().contains("Photos"), 10000);

        // Without a grant, adding a folder first shows the write access dialog.
        activity.getToolbar().getMenu().performIdentifierAction(R.id.add_folder, 0);
        idle();
        AlertDialog writeAccess = (AlertDialog) shownDialog(WriteAccesDialog.class).getDialog();
        writeAccess.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        grantTree(shadowOf(activity).getNextStartedActivity(), cardTree);

        // With the grant, the folder name is asked for.
        DialogFragment createFolder = shownDialog(CreateFolderDialog.class);
        ((EditText) createFolder.getDialog().findViewById(R.id.et_text)).setText("Receipts");
        ((AlertDialog) createFolder.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The folder exists on disk and, as the next check shows, was made through the provider's
        // createDocument.
        assertTrue(new File(sdCard.root, "Receipts").isDirectory());
        assertTrue(SdCardDocumentsProvider.created.contains(SdCard.VOLUME_ID + ":Receipts"));
    }

    /** The system's folder picker for a document tree: the user picks the card's root. */
    private void grantTree(Intent treeRequest, Uri cardTree) {
        // A null request means no activity was started for the grant.
        assertNotNull("no folder picker for the grant", treeRequest);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, treeRequest.getAction());
        // Stopping before the result and restarting after it matches leaving the app for the
        // system picker and coming back.
        controller.pause().stop();
        // The persistable flag is needed before the app can keep the grant with
        // takePersistableUriPermission.
        Intent grant = new Intent().setData(cardTree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        shadowOf(activity).receiveResult(treeRequest, Activity.RESULT_OK, grant);
        controller.restart().resume();
        idle();
        // The card's tree must be the first persisted permission, showing the app kept the grant.
        assertEquals(cardTree, app.getContentResolver().getPersistedUriPermissions().get(0).getUri());
    }

    private DialogFragment shownDialog(Class<? extends DialogFragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Fragments being removed or without a dialog are skipped, so a dismissed dialog of
            // the same type is not returned.
            if (type.isInstance(fragment) && ((DialogFragment) fragment).getDialog() != null && !fragment.isRemoving()) {
                return (DialogFragment) fragment;
            }
        }
        // Throwing instead of returning null makes the failure name the missing type.
        throw new AssertionError(type.getSimpleName() + " is not shown");
    }

    private void clickPanelRow(String title) {
        Fragment panel = activity.getSupportFragmentManager().findFragmentById(R.id.navigation_pannel);
        RecyclerView list = (RecyclerView) panel.getView().findViewById(R.id.navigation_list);
        waitUntil("the panel row " + title, () -> {
            // Measuring at exactly 800 by 4000 and laying out makes the RecyclerView create its
            // rows; this repeats on every poll, since rows may arrive later.
            list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 800, 4000);
            return findViewWithText(list, title) != null;
        }, 10000);
        // Only rows created by the layout above can be found and clicked.
        rowWithTitle(list, R.id.drawer_item_name, title).performClick();
        idle();
    }

    private void longClickRow(String title) {
        listTitles();
        RecyclerView list = (RecyclerView) content().getView().findViewById(R.id.recyclerView);
        View row = rowWithTitle(list, R.id.tv_item_title, title);
        row.performLongClick();
        idle();
    }

    private static View rowWithTitle(RecyclerView list, int titleId, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(titleId);
            // contentEquals compares characters, so styled text with the same letters still
            // matches.
            if (text != null && title.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        // Only children the list currently holds are searched; a row scrolled out of the list is
        // reported as missing.
        throw new AssertionError("no row " + title);
    }

    /**
     * The folder picker's answer for a chosen folder, as its Select button builds it. The picker
     * itself belongs to the copy and move job; here only its result matters.
     */
    private static Intent pickerResult(Intent pick, File folder) {
        Intent result = new Intent();
        result.putExtra(PickDirectoryActivity.FILE_EXTRA_DATA_PATH, folder.getPath());
        // -1 stands in when the request carries no operation type.
        result.putExtra(PickDirectoryActivity.OPERATION_TYPE, pick.getIntExtra(PickDirectoryActivity.OPERATION_TYPE, -1));
        result.putExtra("path_on_device", folder.getPath());
        result.putExtra("navigation_type", NavigationType.BrowseInto);
        result.putExtra("storage_type", StorageType.External);
        return result;
    }

    private AlertDialog conflictDialog() {
        // The dialog is looked up by its tag; null is returned unless it is a
        // GenericConflictResolverDialog with a dialog, so callers can poll it.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("long_operation_resolve_conflict_dialog");
        return dialog instanceof GenericConflictResolverDialog && dialog.getDialog() != null ? (AlertDialog) dialog.getDialog() : null;
    }
}
