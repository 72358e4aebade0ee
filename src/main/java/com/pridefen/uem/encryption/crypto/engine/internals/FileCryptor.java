/*
 * Steps for ciphering a file into a temporary copy, then replacing or deleting the original.
 */
package com.pridefen.uem.encryption.crypto.engine.internals;

public interface FileCryptor {
 boolean cryptFileToTempCopy() throws Exception;
 boolean renameTempCopyToOriginalFile();
 String getTempCopyPath();
 boolean deleteOriginalFile() throws Exception;
 long getDecryptedFileExpectedLength();
}
