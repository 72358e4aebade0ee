/*
 * Singleton entry point for the session's keys, built on KeyHolder. It starts generation on a
 * background AsyncTask, deletes keys and empties the pass_signature.txt file, and looks up ids by
 * bit length, single-time flag and 13_3 hash. Lookups without an explicit strength use the
 * strength stored in preferences. The deletion-request flag is only stored and read here.
 */
package com.pridefen.uem.encryption.crypto.cmkey;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.crypto.engine.KeyId;
import com.pridefen.uem.encryption.enums.KeyStrength;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.utils.PreferenceUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;

/**
 * Manages RsaKeys
 */
public class KeyManager implements KeyManagerApi {

    public static final String PASSWORD_DELETED_EVENT = "com.pridefen.uem.encryption.broadcasts.PASSWORD_DELETED_EVENT";
    /**
     * A single thread means a new generation run waits for any earlier task on this executor to
     * finish.
     */
    private static final Executor KEY_GEN_EXECUTOR = Executors.newSingleThreadExecutor();
    private Context context;
    private static volatile KeyManager instance = null;
    /**
     * runs key generation procedure
     */
    private AsyncPasswordGeneratorLite keyGen;
    private boolean deleteKey = false;

    private KeyManager() {
        context = EncryptionApplication.getAppContext();
    }

    public static final KeyManager getInstance() {
        if (instance == null) {
            instance = new KeyManager();
        }
        return instance;
    }


    /**
     * The order matters: the running task is stopped first, then the old keys are deleted (sending
     * PASSWORD_DELETED_EVENT), and only then does the new generation start.
     */
    @Override
    public void generateNewKey(String seed) {

        cancelKeyGeneration();
        deleteKey();
        keyGen = new AsyncPasswordGeneratorLite(context);
        keyGen.executeOnExecutor(KEY_GEN_EXECUTOR, seed);
    }


    @Override
    public void requestKeyDeletion() {
        deleteKey = true;
    }

    @Override
    public void cancelDeleteKeyRequest() {
        deleteKey = false;
    }

    @Override
    public boolean isKeyDeletionRequested() {
        return deleteKey;
    }

    @Override
    public boolean hasActiveKey() {
        return getActiveMobileKey() != null;
    }

    @Override
    public boolean isGenerating() {
        // Copying the field into a local keeps the null check and getStatus on the same task if
        // the field is replaced in between.
        AsyncPasswordGeneratorLite keyGen = this.keyGen;
        return keyGen != null && keyGen.getStatus().equals(AsyncTask.Status.RUNNING);
    }

    @Override
    public void cancelKeyGeneration() {
        if (isGenerating()) {
            keyGen.cancel(true);
        }

    }

    @Override
    public boolean deleteKey() {
        Log.i("encryption.cr.key", getClass().getSimpleName() + " deleting key, UI update");
        boolean rc = deleteKeyIntern();
        //Sends PASSWORD_DELETED_EVENT
        if (rc)
            EncryptionApplication.getApplication().sendBroadcast(new Intent(KeyManager.PASSWORD_DELETED_EVENT));
        return rc;
    }

    /**
     * Removes every held id, then overwrites pass_signature.txt with an empty string. A failed
     * write or a null context is only printed, so this returns true on every path.
     */
    private boolean deleteKeyIntern() {
        for (KeyId id : KeyHolder.getInstance().keysAvailable()) {
            KeyHolder.getInstance().removeKey(id);
        }

        File sign;

        try {
            sign = new File(EncryptionApplication.getAppContext().getFilesDir(),
                    "pass_signature.txt");
            FileUtils.write(sign, "", "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();//Do not handle this exception
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        Log.i("encryption.cr.key", getClass().getSimpleName() + " key was deleted");
        return true;
    }

    @Override
    public boolean deleteKeySilently() {
        Log.i("encryption.cr.key", getClass().getSimpleName() + " deleting key, no UI update");
        return deleteKeyIntern();
    }

    /**
     * Truncates the signature file using the given context and leaves the held keys in place.
     */
    @Override
    public void reset(Context cntxt) {

        File sign;

        try {
            sign = new File(cntxt.getFilesDir(),
                    "pass_signature.txt");
            FileUtils.write(sign, "", "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();//Do not handle this exception
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public RsaKey getMobileKey(KeyStrength strength) {
        KeyId keyId = getKeyId(strength);
        if (keyId == null) return null;
        return KeyHolder.getInstance().getKey(keyId);

    }

    /**
     * Returns the first non-single-time id with the matching bit length. Each generation stores
     * two such ids per strength, and HashSet iteration order is not fixed, so either of them may
     * come back.
     */
    @Override
    public KeyId getKeyId(KeyStrength strength) {
        if (strength == null) {
            throw new IllegalArgumentException("strength can not br null");
        }
        for (KeyId id : KeyHolder.getInstance().keysAvailable()) {
            if (id.getKeyLenght() == strength.getIntValue() && !id.isSingleTimeKey()) {
                return id;
            }
        }
        return null;
    }


    /**
     * Narrows the match to the id whose key hash equals its 13_3 hash; only the id built by
     * create13_3KeyId is set up that way.
     */
    public KeyId getKeyId13_3(KeyStrength strength) {
        if (strength == null) {
            throw new IllegalArgumentException("strength can not br null");
        }
        for (KeyId id : KeyHolder.getInstance().keysAvailable()) {
            if (id.getKeyLenght() == strength.getIntValue() && !id.isSingleTimeKey()
                    && Arrays.equals(id.getKeyHash(), id.getKeyHash13_3())) {
                return id;
            }
        }
        return null;
    }

    public ArrayList getKeyIdsByLength(KeyStrength strength) {
        ArrayList<KeyId> keyIds = new ArrayList<KeyId>();
        if (strength == null) {
            throw new IllegalArgumentException("strength can not br null");
        }
        for (KeyId id : KeyHolder.getInstance().keysAvailable()) {
            if (id.getKeyLenght() == strength.getIntValue() && !id.isSingleTimeKey()) {
                keyIds.add(id);
            }
        }
        return keyIds;
    }


    /**
     * The two ids for one strength map to the same RsaKey, so the list can hold the same key
     * twice.
     */
    public ArrayList<RsaKey> getKeysByLength(KeyStrength strength) {
        ArrayList<KeyId> keyIds = getKeyIdsByLength(strength);
        ArrayList<RsaKey> rsaKeys = new ArrayList<RsaKey>();
        for (KeyId id : keyIds) {
            rsaKeys.add(getKeyById(id));
        }
        return rsaKeys;
    }


    public boolean hasKey(KeyId keyId) {
        if (keyId == null)
            return false;
        return KeyHolder.getInstance().hasKey(keyId);

    }

    /**
     * Removes reusable ids longer than the limit and keeps single-time ones. For example, with a
     * limit of 2048, an id of length 4096 is removed and one of length 1024 stays.
     */
    @Override
    public void restrictMobileKeysSet(KeyStrength strength) {
        for (KeyId key : KeyHolder.getInstance().keysAvailable()) {
            if (!key.isSingleTimeKey() && key.getKeyLenght() > strength.getIntValue()) {
                KeyHolder.getInstance().removeKey(key);
            }
        }
    }

    @Override
    public RsaKey getActiveMobileKey() {
        return getMobileKey(PreferenceUtils.getEncryptionKeyStrength(context));
    }

    /**
     * Unlike getKeyIdsByLength, this also includes single-time ids.
     */
    public Set<KeyId> getActiveKeyIds(KeyStrength strength) {
        Set<KeyId> keyIds = new HashSet<>();
        for (KeyId id : KeyHolder.getInstance().keysAvailable()) {
            if (id.getKeyLenght() == strength.getIntValue())
                keyIds.add(id);
        }
        return keyIds;
    }

    @Override
    public RsaKey getKeyById(KeyId keyId) {
        return KeyHolder.getInstance().getKey(keyId);
    }

    @Override
    public void deleteSingleTimeKeys() {
        for (KeyId key : KeyHolder.getInstance().keysAvailable()) {
            if (key.isSingleTimeKey())
                KeyHolder.getInstance().removeKey(key);
        }
    }

    public ArrayList<KeyId> searchKeyIdsByKeyHash13_3(byte[] keyHash) {
        return KeyHolder.getInstance().searchKeyIdsByKeyHash13_3(keyHash);
    }

}
