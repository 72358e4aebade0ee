/*
 * Drives one encrypt-then-decrypt round trip on a selection of two files and a folder, using steps
 * inherited from CryptoSteps. The test writes known bytes, sets a password so a key is active,
 * then selects the three entries and presses the bar's encrypt action and later its decrypt
 * action. Between presses it polls the files on disk, the rows' crypt markers and the
 * decrypted-entry content provider. Each wait needs all of its conditions true at the same poll.
 */
package com.pridefen.uem.encryption;

import android.database.Cursor;

import com.pridefen.uem.encryption.decrypteds.DecryptedContract;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Jobs 6 and 8: two files and a folder are encrypted with the active key from the multiselect
 * bar, then decrypted back to the same bytes; the decrypted entries are recorded.
 */
public class EncryptDecryptTest extends CryptoSteps {

    @Test
    public void encryptAndDecryptSelectionWithTheActiveKey() throws Exception {
        byte[] first = "The first file the test made.\n".getBytes("UTF-8");
        byte[] second = new byte[3 * 1024 * 1024];   // more than one 2 MB batch
        // Seed 7 makes the random contents the same on every run, so a failure can be reproduced
        // with the same bytes.
        new Random(7).nextBytes(second);
        byte[] inner = "A file inside the folder.\n".getBytes("UTF-8");
        File a = write(new File(storage, "first.txt"), first);
        File b = write(new File(storage, "second.bin"), second);
        File c = write(new File(storage, "Folder/inner.txt"), inner);
        launch();
        waitUntil("the list", () -> listTitles().containsAll(Arrays.asList("first.txt", "second.bin", "Folder")), 10000);
        setPassword("correct horse");

        select("first.txt", "second.bin", "Folder");
        clickBar(R.id.action_encrypt);
        waitUntil("encrypted bytes", () -> changed(a, first) && changed(b, second) && changed(c, inner), 60000);
        // Only the two files' rows are checked for markers; the folder's row is not.
        waitUntil("the crypt markers", () -> cryptMarkerShown("first.txt") && cryptMarkerShown("second.bin"), 10000);

        select("first.txt", "second.bin", "Folder");
        clickBar(R.id.action_decrypt);
        waitUntil("decrypted bytes", () -> !changed(a, first) && !changed(b, second) && !changed(c, inner), 60000);
        waitUntil("the decrypted entries", () -> decryptedPaths().containsAll(
                Arrays.asList(a.getPath(), b.getPath(), c.getPath())), 10000);
        waitUntil("no crypt markers", () -> !cryptMarkerShown("first.txt") && !cryptMarkerShown("second.bin"), 10000);
    }

    /**
     * Reads every row the decrypted-entry provider returns and collects its device path column. A
     * null cursor gives an empty list, so the caller's wait just keeps polling.
     */
    private List<String> decryptedPaths() {
        List<String> paths = new ArrayList<>();
        try (Cursor cursor = app.getContentResolver().query(DecryptedContract.CONTENT_URI,
                DecryptedContract.PROJECTION, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                paths.add(cursor.getString(cursor.getColumnIndex(DecryptedContract.DATA.PATH_ON_DEVICE)));
            }
        }
        return paths;
    }
}
