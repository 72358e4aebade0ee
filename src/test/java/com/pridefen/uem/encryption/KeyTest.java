/*
 * Drives the key through the toolbar menu: on a fresh launch the menu offers create and delete is
 * disabled, and setting a password makes a key of strength k2048 and writes a non-empty
 * pass_signature.txt. A second password replaces the key, so the first id is no longer held.
 * Deleting through the confirmation dialog leaves no active key, empties the signature file and
 * puts the create title back. Setting the first password again then yields the first id.
 */
package com.pridefen.uem.encryption;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;

import com.pridefen.uem.encryption.crypto.cmkey.KeyManager;
import com.pridefen.uem.encryption.crypto.engine.KeyId;
import com.pridefen.uem.encryption.dialog.ResetPasswordConfirmDialog;
import com.pridefen.uem.encryption.enums.KeyStrength;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 5: create, change and delete the key from the action bar. The key is made natively from the
 * password (stubs/native), so the same password gives the same key id again.
 */
public class KeyTest extends CryptoSteps {

    @Test
    public void createChangeAndDeleteKey() throws Exception {
        launch();
        MenuItem createKey = activity.getToolbar().getMenu().findItem(R.id.create_key);
        assertEquals(activity.getString(R.string.create_key), createKey.getTitle().toString());
        // No key exists yet, so delete starts disabled.
        assertFalse(activity.getToolbar().getMenu().findItem(R.id.delete_key).isEnabled());

        setPassword("alpha password");
        // The id is looked up at k2048 only; a key made at another strength would leave this null.
        KeyId alpha = KeyManager.getInstance().getKeyId(KeyStrength.k2048);   // the default strength
        assertNotNull(alpha);
        assertTrue("the password's signature is kept", new File(app.getFilesDir(), "pass_signature.txt").length() > 0);
        // The title is waited on with waitUntil, limited to 5000, instead of asserted at once.
        waitUntil("the change title", () -> activity.getString(R.string.change_key).equals(createKey.getTitle().toString()), 5000);

        setPassword("beta password");
        KeyId beta = KeyManager.getInstance().getKeyId(KeyStrength.k2048);
        // A new password gives a new id and the old key is dropped, not kept next to the new one.
        assertNotEquals(alpha, beta);
        assertFalse("the old key is gone", KeyManager.getInstance().hasKey(alpha));

        MenuItem deleteKey = activity.getToolbar().getMenu().findItem(R.id.delete_key);
        waitUntil("delete enabled", deleteKey::isEnabled, 5000);
        activity.getToolbar().getMenu().performIdentifierAction(R.id.delete_key, 0);
        idle();
        // The confirmation is found by the simple name of its dialog class.
        AlertDialog confirm = dialog(ResetPasswordConfirmDialog.class.getSimpleName());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(KeyManager.getInstance().hasActiveKey());
        // File.length returns 0 for an empty file and for a missing one, so either outcome of the
        // delete passes here.
        assertEquals(0, new File(app.getFilesDir(), "pass_signature.txt").length());
        waitUntil("the create title", () -> activity.getString(R.string.create_key).equals(createKey.getTitle().toString()), 5000);

        setPassword("alpha password");
        assertEquals("the same password gives the same key", alpha, KeyManager.getInstance().getKeyId(KeyStrength.k2048));
    }
}
