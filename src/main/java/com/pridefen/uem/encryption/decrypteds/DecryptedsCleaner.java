/*
 * Looks up the decrypted entry for a file's local path and holds it, then deletes it later through
 * DecryptedEntriesManager and records whether any deletion happened.
 */
package com.pridefen.uem.encryption.decrypteds;

import android.content.Context;

import java.io.File;

public class DecryptedsCleaner {
    private DecryptedEntriesManager manager;
    /**
     * Only deleteRememberedDecryptedEntry sets this, and nothing resets it, so it stays true
     * across reInit calls.
     */
    private boolean cleanedAny;
    private DecryptedEntry rememberedForDeletion = null;

    public DecryptedsCleaner(Context context) {
        this.manager = new DecryptedEntriesManager(context);
    }

    public void rememberDecryptedEntryToDelete(File rememberedFile) {
        rememberedForDeletion = manager.getDecryptedEntryByLocalPath(rememberedFile.getPath());
    }

    public void deleteRememberedDecryptedEntry() {
        if (rememberedForDeletion != null) {
            manager.deleteDecryptedEntry(rememberedForDeletion);
            cleanedAny = true;
        }
    }

    public void reInit() {
        rememberedForDeletion = null;
    }

    public boolean isCleanedAny() {
        return cleanedAny;
    }
}
