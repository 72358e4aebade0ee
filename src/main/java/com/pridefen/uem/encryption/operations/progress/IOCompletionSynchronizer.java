package com.pridefen.uem.encryption.operations.progress;

public interface IOCompletionSynchronizer {

    //waits when encryption completation is full done but data isn't synced
    void synchronizeEncryption(String filePath,long expectedSize);

    //waits when decryption completation is full done but data isn't synced
    void synchronizeDecryption(String filePath,long decryptedFileSize);

    //waits when deletion completation is full done but data isn't synced
    void synchronizeDeletion(final String filePath);

    //waits when copy complete is full done but data isn't synced
    void synchronizeCopy(final String filePath,final long expectedSize);

    //waits when move complete is full done but data isn't synced
    void synchronizeMove(final String filePath,final long expectedSize);


}
