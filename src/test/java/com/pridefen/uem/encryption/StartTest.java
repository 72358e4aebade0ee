/*
 * Checks what the main activity shows at first start. With storage access it shows the device
 * storage listing and the navigation panel; when access is refused, it checks the permission
 * request, the rationale dialog and the three ways out of it. Permission state is set through
 * Robolectric's shadows of the application and package manager. Request results are delivered by
 * calling onRequestPermissionsResult on the activity directly, as refuse does, and rationaleDialog
 * finds the dialog by its tag and fails unless it is showing.
 */
package com.pridefen.uem.encryption;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.pridefen.uem.encryption.fragments.FileManagerFragment;
import com.pridefen.uem.encryption.navigationpannel.NavigationFragment;
import com.pridefen.uem.encryption.permissions.PermisisonUtils;
import com.pridefen.uem.encryption.permissions.StoragePermissionRationaleDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestCase {

    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @Test
    public void launcherShowsDeviceStorage() throws Exception {
        new File(storage, "Holiday").mkdirs();
        write(new File(storage, "plan.txt"), "plan".getBytes("UTF-8"));
        launch();
        assertTrue(content() instanceof FileManagerFragment);
        waitUntil("the device list", () -> listTitles().contains("plan.txt") && listTitles().contains("Holiday"), 10000);
        // The path label names the root as Device storage rather than showing a file path.
        assertEquals("Device storage", ((TextView) activity.findViewById(R.id.default_path)).getText().toString());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.navigation_pannel) instanceof NavigationFragment);
    }

    @Test
    public void panelExitItemEndsTheApp() throws Exception {
        launch();
        activity.findViewById(R.id.drawer_exit_item).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedOnceTheAppExplainsAndAsksAgain() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, WRITE);
        write(new File(storage, "plan.txt"), new byte[1]);
        launch();
        // Launching without access leaves a recorded request carrying the app's storage request
        // code.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(PermisisonUtils.PERMISSION_REQUEST_READ_WRITE_EXTERNAL_STORAGE, request.requestCode);
        // Until access is granted, nothing is placed in the content area.
        assertNull(content());

        // After a plain refusal Android asks the app to explain itself.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        refuse(request);
        AlertDialog dialog = rationaleDialog();
        // With a rationale wanted, the positive button reads Allow and asks for the permission
        // again.
        assertEquals("Allow", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        // assertNotSame shows that a new request was recorded, not the first one read back.
        assertNotSame(request, again);

        shadowOf(app).grantPermissions(WRITE);
        // The grant is set on the shadow first so that the delivered GRANTED result matches what
        // the activity can then read.
        activity.onRequestPermissionsResult(again.requestCode, again.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        waitUntil("the device list", () -> listTitles().contains("plan.txt"), 10000);
        // After the grant, the rationale dialog fragment must have been removed.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(StoragePermissionRationaleDialog.TAG));
    }

    @Test
    public void refusedForGoodTheAppSendsToSettingsAndStartsOnReturn() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, WRITE);
        write(new File(storage, "plan.txt"), new byte[1]);
        launch();
        // "Don't ask again": refused, and no rationale wanted.
        refuse(shadowOf(activity).getLastRequestedPermission());
        AlertDialog dialog = rationaleDialog();
        // Without a rationale, the same dialog's positive button reads Settings and opens the
        // app's details page for this package.
        assertEquals("Settings", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getData().toString());

        // Granted on the settings screen, then back to the app.
        controller.pause().stop();
        shadowOf(app).grantPermissions(WRITE);
        // No result callback is delivered here; the list is expected once the main activity
        // restarts and resumes with the permission now granted.
        controller.restart().resume();
        waitUntil("the device list", () -> listTitles().contains("plan.txt"), 10000);
    }

    @Test
    public void exitOnTheRationaleDialogEndsTheApp() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, WRITE);
        launch();
        refuse(shadowOf(activity).getLastRequestedPermission());
        AlertDialog dialog = rationaleDialog();
        // The negative button of the rationale dialog reads Exit and finishes the activity.
        assertEquals("Exit", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    private void refuse(ShadowActivity.PermissionsRequest request) {
        // Delivers a DENIED result as the system would after a refusal, then idles so whatever
        // dialog the activity shows in response is in place.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
    }

    private AlertDialog rationaleDialog() {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(StoragePermissionRationaleDialog.TAG);
        assertTrue("the rationale dialog is shown", fragment != null && fragment.getDialog().isShowing());
        return (AlertDialog) fragment.getDialog();
    }
}
