/*
 * Generates the mobile keys for a password off the main thread. On success it stores an encrypted
 * password section in the app's files directory and starts the inactivity countdown that deletes
 * the password. Either way it broadcasts that generation ended and asks for a crypt status
 * refresh. The Context is held weakly, and the reference is cleared once the task finishes or is
 * cancelled.
 */
package com.pridefen.uem.encryption.crypto.cmkey;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pridefen.uem.encryption.crypto.engine.KeyId;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.utils.CryptoUtils;
import com.pridefen.uem.encryption.utils.OperationUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Set;

import org.apache.commons.io.FileUtils;

public class AsyncPasswordGeneratorLite extends AsyncTask<String, Integer, Boolean> {

    private WeakReference<Context> mWeakContext;
    /**
     * Set in doInBackground and read in onPostExecute; it stays null if encryptPassSection throws.
     */
    private byte[] mEncryptPassSection;

    public AsyncPasswordGeneratorLite(Context context) {
        this.mWeakContext = new WeakReference<Context>(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        boolean isKeysGenerated = false;
        Long startKeyGenerated = System.nanoTime();
        // The first parameter is the password; an empty or null one ends the task with false
        // before any key work.
        String password = params[0];
        if (TextUtils.isEmpty(password)) {
            return false;
        }
        try {
            mEncryptPassSection = CryptoUtils.encryptPassSection(password);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Set<KeyId> generatedSet = MobileKeyGeneratorClient.getInstance().generateMobileKeys(params[0]);

        // Elapsed nanoseconds; dividing by 1000000 gives milliseconds, so 250000000 ns logs as
        // 250.0.
        double time = System.nanoTime() - startKeyGenerated;
        Log.i("encryption.PASSWORD", "AsyncPassword generator total generation time is " + time / 1000000 + " miliseconds");

        // Success means only that the key client returned a set; an empty set also counts.
        isKeysGenerated = (generatedSet != null);
        return isKeysGenerated;
    }

    /**
     * Sends the generation-ended broadcast without writing the signature file or starting the
     * countdown.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (mWeakContext.get() != null) {
            mWeakContext.get().sendBroadcast(new Intent("com.pridefen.uem.encryption.broadcast.PASSWORD_GENERATED_EVENT"));
        }
        releaseResources();
    }

    @Override
    protected void onPostExecute(Boolean isKeysGenerated) {
        super.onPostExecute(isKeysGenerated);
        if(mWeakContext.get() == null){
            return;
        }

        try {
            if (isKeysGenerated) {
                try {
                    FileUtils.writeByteArrayToFile(new File(mWeakContext.get().getFilesDir(), "pass_signature.txt"), mEncryptPassSection);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                OperationUtils.startPasswordDeleteOnInactivityCountdown(mWeakContext.get());
            }
            mWeakContext.get().sendBroadcast(new Intent("com.pridefen.uem.encryption.broadcast.PASSWORD_GENERATED_EVENT"));
            LocalBroadcastManager.getInstance(mWeakContext.get()).sendBroadcast(new Intent("com.pridefen.uem.encryption.broadcast.UPDATE_CRYPT_STATUS"));
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        releaseResources();
    }

    private void releaseResources() {
        mWeakContext.clear();
    }
}
