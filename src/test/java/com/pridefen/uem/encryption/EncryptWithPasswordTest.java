/*
 * Walks one file through password-per-operation encryption while no key is active. Encrypt with
 * opens the contract dialog, where permanent mode and a password are chosen; the test then waits
 * for the file to be replaced by a copy with the .espe ending and reads that copy's metadata.
 * Decrypting with a wrong password must leave the file encrypted and post a decryption-complete
 * notification with the single-file error text, and the right password must restore the original
 * name and bytes. Finally the bar's Encrypt, still with no key, must show the key issue dialog and
 * leave the file alone.
 */
package com.pridefen.uem.encryption;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.pridefen.uem.encryption.crypto.cmkey.KeyManager;
import com.pridefen.uem.encryption.crypto.metadata.CryptionMetadata;
import com.pridefen.uem.encryption.crypto.engine.EncryptionMode;
import com.pridefen.uem.encryption.dialog.KeyIssueDialog;
import com.pridefen.uem.encryption.operations.contractcollector.ContractCollectorDialog;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 7 and 8 without a key: Encrypt asks for a key, Encrypt with takes a password, mode and
 * strength for one operation, and Decrypt asks for that password: a wrong one leaves the file
 * encrypted and the result notification tells of the error.
 */
public class EncryptWithPasswordTest extends CryptoSteps {

    @Test
    public void encryptWithChosenPasswordModeAndStrengthThenDecryptWithThatPassword() throws Exception {
        byte[] letter = "Dear reader, this letter is private.\n".getBytes("UTF-8");
        File file = write(new File(storage, "letter.txt"), letter);
        launch();
        waitUntil("the list", () -> listTitles().contains("letter.txt"), 10000);

        itemOption("letter.txt", R.id.context_encrypt_with);
        AlertDialog contract = dialog(ContractCollectorDialog.TAG);
        ((RadioGroup) contract.findViewById(R.id.encryption_mode_chooser)).getChildAt(EncryptionMode.Permanent.ordinal()).performClick();
        contract.findViewById(1024).performClick();
        ((EditText) contract.findViewById(R.id.contract_password_input)).setText("letter pass");
        ((EditText) contract.findViewById(R.id.contract_password_confirm)).setText("letter pass");
        // Both password fields hold the same text; the positive button starts the job, which the
        // waits below observe only through the file system.
        contract.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // a file encrypted in permanent mode gets the .espe ending
        File encrypted = new File(storage, "letter.txt.espe");
        // All three conditions must hold in one poll: the plain name gone, the new name present
        // and its contents differing from the letter.
        waitUntil("the encrypted letter", () -> encrypted.exists() && !file.exists() && changed(encrypted, letter), 60000);
        waitUntil("the crypt marker", () -> listTitles().contains(encrypted.getName()) && cryptMarkerShown(encrypted.getName()), 10000);
        CryptionMetadata metadata = new CryptionMetadata();
        // Metadata is read straight from the encrypted file, apart from the UI, to confirm that
        // the mode chosen in the dialog was stored.
        metadata.read(encrypted.getPath());
        assertEquals(EncryptionMode.Permanent, metadata.getEncryptionMode());
        assertFalse("a password for one operation sets no key", KeyManager.getInstance().hasActiveKey());

        // without a key, Decrypt asks for the password: a wrong one leaves the file encrypted
        itemOption(encrypted.getName(), R.id.context_decrypt);
        contract = dialog(ContractCollectorDialog.TAG);
        contract.findViewById(1024).performClick();
        ((EditText) contract.findViewById(R.id.contract_password_input)).setText("wrong pass");
        ((EditText) contract.findViewById(R.id.contract_password_confirm)).setText("wrong pass");
        contract.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the result notification", () -> resultNotification() != null, 10000);
        // The expected text comes from the string resource, so the check follows the app's wording
        // in any locale.
        assertEquals(activity.getString(R.string.operation_complete_summary_message_with_error_single_file),
                resultNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // After the failed attempt the encrypted file must still be there with
        // unchanged-from-encrypted contents and no plain file beside it.
        assertTrue(encrypted.exists() && !file.exists() && changed(encrypted, letter));

        // the right one decrypts it
        itemOption(encrypted.getName(), R.id.context_decrypt);
        contract = dialog(ContractCollectorDialog.TAG);
        assertFalse("the mode is the file's", ((RadioGroup) contract.findViewById(R.id.encryption_mode_chooser)).getChildAt(0).isEnabled());
        contract.findViewById(1024).performClick();
        ((EditText) contract.findViewById(R.id.contract_password_input)).setText("letter pass");
        ((EditText) contract.findViewById(R.id.contract_password_confirm)).setText("letter pass");
        contract.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the decrypted letter", () -> file.exists() && !encrypted.exists() && !changed(file, letter), 60000);
        waitUntil("the letter in the list", () -> listTitles().contains("letter.txt"), 10000);

        // with no key, Encrypt asks the user to create one and leaves the file alone
        select("letter.txt");
        clickBar(R.id.action_encrypt);
        AlertDialog keyIssue = dialog(KeyIssueDialog.TAG);
        // The key issue dialog is recognised by the encryption operation's name appearing
        // somewhere in its view tree.
        assertNotNull(findViewWithText(keyIssue.getWindow().getDecorView(), activity.getString(R.string.operation_encryption)));
        keyIssue.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After the dialog is confirmed, the file must still hold its plain bytes.
        assertFalse(changed(file, letter));
    }

    /** The notification that tells the result of the decryption, if one is shown. */
    private Notification resultNotification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Matching is by title alone, so when several decryption results are posted the first one
        // in the shadow's list is returned; contentEquals compares the characters of the
        // CharSequence.
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            CharSequence title = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
            if (title != null && activity.getString(R.string.operation_decryption_complete).contentEquals(title)) {
                return notification;
            }
        }
        return null;
    }
}
