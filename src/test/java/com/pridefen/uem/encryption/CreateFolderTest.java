/*
 * Checks folder creation from two places by looking on disk: the device list's add-folder menu
 * item, and the add-folder button of PickDirectoryActivity while a copy is being set up. Each test
 * seeds storage, launches, waits for a known row, opens the dialog and hands the fragment manager
 * that holds it to createFolderIn. That helper waits for a CreateFolderDialog there, types the
 * name and presses the positive button. The picker test then selects the new folder and feeds the
 * picker's result back to the main activity by hand, so the copy job writes into it.
 */
package com.pridefen.uem.encryption;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.pridefen.uem.encryption.dialog.CreateFolderDialog;
import com.pridefen.uem.encryption.directorypicker.PickDirectoryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 12: create a folder from the list's menu and from the directory picker. */
public class CreateFolderTest extends FileJobsTestCase {

    @Test
    public void addFolderMenuMakesTheFolder() throws Exception {
        // A known file gives the list a row to wait for, which shows that loading has finished
        // before the menu is used.
        write(new File(storage, "readme.txt"), "r".getBytes("UTF-8"));
        launch();
        waitUntil("the device list", () -> listTitles().contains("readme.txt"), 10000);

        shadowOf(activity).clickMenuItem(R.id.add_folder);
        idle();
        // On the list screen the dialog is searched for in the content fragment's child manager,
        // not in the activity's manager.
        createFolderIn(content().getChildFragmentManager(), "Photos");

        assertTrue(new File(storage, "Photos").isDirectory());
        waitUntil("the new row", () -> listTitles().contains("Photos"), 10000);
    }

    /** The picker's button makes a folder, opens it, and a copy can go into it. */
    @Test
    public void pickerFabMakesTheFolderToCopyInto() throws Exception {
        File source = write(new File(storage, "a.txt"), "alpha".getBytes("UTF-8"));
        launch();
        waitUntil("the device list", () -> listTitles().contains("a.txt"), 10000);
        itemOption("a.txt", R.id.context_copy);

        // The copy option starts the picker for a result; Robolectric only records that intent, so
        // the picker is built from it.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        ActivityController<PickDirectoryActivity> picker =
                Robolectric.buildActivity(PickDirectoryActivity.class, started.intent).setup();
        idle();
        picker.get().findViewById(R.id.fab_add_folder).performClick();
        idle();
        createFolderIn(picker.get().getSupportFragmentManager(), "Fresh");
        File fresh = new File(storage, "Fresh");
        assertTrue(fresh.isDirectory());

        picker.get().findViewById(R.id.btn_select_dir).performClick();
        ShadowActivity result = shadowOf(picker.get());
        // The picker's result goes back under the original intent, which is what the main activity
        // uses to match the request and start the copy.
        shadowOf(activity).receiveResult(started.intent, result.getResultCode(), result.getResultIntent());
        picker.pause().stop().destroy();
        waitUntil("the copy into the new folder", () -> new File(fresh, "a.txt").isFile(), 20000);
        // The job is a copy, so the source file must still be there.
        assertTrue(source.isFile());
    }

    private void createFolderIn(FragmentManager fm, String name) {
        // The dialog shows only after the click is processed, so the test waits for it before
        // reading the fragment.
        waitUntil("the create folder dialog", () -> find(fm) != null, 10000);
        CreateFolderDialog dialog = find(fm);
        ((EditText) dialog.getDialog().findViewById(R.id.et_text)).setText(name);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Returns the first CreateFolderDialog among the manager's fragments, or null, which keeps the
     * caller's wait condition false until the dialog exists.
     */
    private static CreateFolderDialog find(FragmentManager fm) {
        for (Fragment fragment : fm.getFragments()) {
            if (fragment instanceof CreateFolderDialog) {
                return (CreateFolderDialog) fragment;
            }
        }
        return null;
    }
}
