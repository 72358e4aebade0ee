/*
 * Helpers around the crypto engine: state checks that ask CPMFacade for a file's cryption state
 * code, silent encrypt and decrypt wrappers around FileCrypt, a fixed-key AES transform used to
 * store and compare a passphrase signature, and naming of the hidden temporary output file. The
 * silent wrappers set the operation manager's encrypting or decrypting flag and ask the list
 * fragment to refresh its menu before crypting. They then clear the flag and refresh again in
 * finally, so the flag is reset even when crypt throws.
 */
package com.pridefen.uem.encryption.utils;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.crypt.FileCrypt;
import com.pridefen.uem.encryption.crypto.engine.AutoCryptionEngine;
import com.pridefen.uem.encryption.crypto.engine.KeyId;
import com.pridefen.uem.encryption.crypto.facade.CPMFacade;
import com.pridefen.uem.encryption.enums.OperationResults;
import com.pridefen.uem.encryption.exceptions.ESOperationException;
import com.pridefen.uem.encryption.fragments.BaseCPMListFragment;
import com.pridefen.uem.encryption.fragments.BaseListFragment;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.operations.processitem.CloudHeader;
import com.pridefen.uem.encryption.updater.ProgressUpdater;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;

public class CryptoUtils {
    /**
     * For a non-null file this is true for every state code except 1, so it is exactly the
     * negation of isFileDecrypted; both return false for null.
     */
    public static boolean isFileEncrypted(File file) {
        if (file == null) {
            return false;
        }
        // 1: file is intact (not encrypted)
        return CPMFacade.getFileCryptionState(
                AutoCryptionEngine.getInstance(), file.getPath()) != 1;
    }

    public static boolean isFileDecrypted(File file) {
        if (file == null) {
            return false;
        }
        return CPMFacade.getFileCryptionState(
                AutoCryptionEngine.getInstance(), file.getPath()) == 1;
    }

    public static boolean isFileDecryptable(File file) {
        if (file == null) {
            return false;
        }
        // 8: file can be decrypted
        return CPMFacade.getFileCryptionState(
                AutoCryptionEngine.getInstance(), file.getPath()) == 8;
    }

    /**
     * Only IOException is caught here. The new file name is read after finally whatever the
     * outcome, and the operation-event broadcast is sent whenever the method returns normally.
     */
    public static String decryptFileSilently(Context context, CloudHeader header, ProgressUpdater updater) {
        OperationResults result = OperationResults.RESULT_FAIL;
        FileCrypt fc = new FileCrypt(updater, header, ProgressUtils.OperationType.DECRYPTION);
        fc.setSilentProcessing(true);
        String newFileName = null;
        try {
            EncryptionApplication.getApplication().getOperationManager().setIsDecrypting(true);
            BaseCPMListFragment.requestInterfaceAction(updater.getContext(), BaseListFragment.InterfaceAction.UpdateFragmentMenu, null);
            result = fc.crypt(false);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            EncryptionApplication.getApplication().getOperationManager().setIsDecrypting(false);
            BaseCPMListFragment.requestInterfaceAction(updater.getContext(), BaseListFragment.InterfaceAction.UpdateFragmentMenu, null);
        }
        newFileName = fc.getNewFileName();

        Intent intent = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_OPERATION_EVENT");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        return newFileName;
    }

    /**
     * Same flow as the header overload, but ESOperationException is also caught. In that case the
     * item's full data size is added to the global completed progress for its operation type, and
     * a conflict entry with the exception's reason is written to history.
     */
    public static String decryptFileSilently(Context context, ProgressUpdater updater) {
        OperationResults result = OperationResults.RESULT_FAIL;
        FileCrypt fc = new FileCrypt(updater, ProgressUtils.OperationType.DECRYPTION);
        fc.setSilentProcessing(true);
        String newFileName = null;
        try {
            EncryptionApplication.getApplication().getOperationManager().setIsDecrypting(true);
            BaseCPMListFragment.requestInterfaceAction(updater.getContext(), BaseListFragment.InterfaceAction.UpdateFragmentMenu, null);

            result = fc.crypt(false);
        } catch (ESOperationException e) {
            ProgressUtils.addGlobalProgressCompleteByTypeInBytes(updater.getContext(), updater.getDataSize(), updater.getOperation());
            ConflictItem item = new ConflictItem(updater.getFilePath(), updater.getOperation(), e.getOperationConflictReason());
            ProgressUtils.addConflictToHistory(updater.getContext(), item);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            EncryptionApplication.getApplication().getOperationManager().setIsDecrypting(false);
            BaseCPMListFragment.requestInterfaceAction(updater.getContext(), BaseListFragment.InterfaceAction.UpdateFragmentMenu, null);
        }
        newFileName = fc.getNewFileName();

        Intent intent = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_OPERATION_EVENT");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        return newFileName;
    }

    /**
     * Returns RESULT_FAIL when crypt throws either caught exception, and otherwise crypt's own
     * result. Encryption passes true to crypt, where both decrypt wrappers pass false.
     */
    public static OperationResults encryptFileSilently(ProgressUpdater updater, CloudHeader header) {
        OperationResults result = OperationResults.RESULT_FAIL;
        FileCrypt fc = new FileCrypt(updater, header, ProgressUtils.OperationType.ENCRYPTION);
        fc.setSilentProcessing(true);

        try {
            EncryptionApplication.getApplication().getOperationManager().setIsEncrypting(true);
            BaseCPMListFragment.requestInterfaceAction(updater.getContext(), BaseListFragment.InterfaceAction.UpdateFragmentMenu, null);
            result = fc.crypt(true);
        } catch (ESOperationException e) {
            ProgressUtils.addGlobalProgressCompleteByTypeInBytes(updater.getContext(), updater.getDataSize(), updater.getOperation());
            ConflictItem item = new ConflictItem(updater.getFilePath(), updater.getOperation(), e.getOperationConflictReason());
            ProgressUtils.addConflictToHistory(updater.getContext(), item);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            EncryptionApplication.getApplication().getOperationManager().setIsEncrypting(false);
            BaseCPMListFragment.requestInterfaceAction(updater.getContext(), BaseListFragment.InterfaceAction.UpdateFragmentMenu, null);
        }

        return result;
    }

    /**
     * AES in ECB mode with a fixed key uses no IV, so the same password always yields the same
     * bytes; checkPasswordAlreadyInUse relies on this to compare by content. Both the key string
     * and the password are converted with the platform default charset.
     */
    public static byte[] encryptPassSection(String password) throws Exception {
        byte[] raw = "PLACEHOLDER_KEY!".getBytes();
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] encrypted = cipher.doFinal(password.getBytes());

        return encrypted;
    }

    /**
     * Inverse of encryptPassSection. It throws if the input is not a whole number of 16-byte
     * blocks or if the padding is invalid.
     */
    public static byte[] decryptPassSection(byte[] encryptedPass) throws Exception {
        byte[] raw = "PLACEHOLDER_KEY!".getBytes();
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        byte[] decrypted = cipher.doFinal(encryptedPass);

        return decrypted;
    }

    /**
     * Builds a hidden sibling path from the hash of the source file name. For example,
     * /sdcard/docs/a.txt with encryption becomes /sdcard/docs/.<hash>.encr, and a negative hash
     * keeps its minus sign. A source without a parent directory makes getParentFile return null,
     * and this line then throws.
     */
    public static String getDestCryptFilePath(String source, boolean isEncryption) {
        File dest = new File(source).getParentFile();

        String path = dest.getPath();
        String cryptPrefix = isEncryption ? ".encr" : ".decr";
        int hashFileName = new File(source).getName().hashCode();
        path += "/." + String.valueOf(hashFileName) + cryptPrefix;
        // Passing the string through File normalizes it; a source directly under / would otherwise
        // yield a path starting with //.
        dest = new File(path);
        path = dest.getPath();
        return path;
    }

    public static boolean checkPasswordAlreadyInUse(Context context, String inputPass) {
        File passSignatureFile = new File(
                context.getFilesDir(), "pass_signature.txt");

        try {
            byte[] currentEncryptedPass = encryptPassSection(inputPass);
            // A missing signature file reports length 0, so no saved passphrase means false. Any
            // encryption or read failure is printed and also yields false.
            if (passSignatureFile.length() > 0) { /* compare if saved passphrase is set and equal to input passphrase */
                byte[] fileEncryptedPass = FileUtils.readFileToByteArray(passSignatureFile);
                if (Arrays.equals(fileEncryptedPass, currentEncryptedPass)) {
                    return true;
                }
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return false;
    }

    /**
     * Unlike the other checks, this one looks up the state for a specific key id; only state 8
     * counts as decryptable.
     */
    public static boolean isFileDecryptableWithKey(File file, KeyId id) {
        if (file == null) {
            return false;
        }
        AutoCryptionEngine.getInstance();
        return CPMFacade.getFileCryptionStateByKeyId(file.getPath(), id) == 8;
    }
}
