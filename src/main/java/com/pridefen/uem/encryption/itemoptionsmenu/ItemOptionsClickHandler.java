/*
 * Callback contract for the folder view's item options, with one no-argument method per action and
 * separate methods for the cloud actions.
 */
package com.pridefen.uem.encryption.itemoptionsmenu;

/**
 * Callback handler for click on item options in folder view
 */
public interface ItemOptionsClickHandler {
    void performEncrypt();
    void performEncryptWith();
    void performDecrypt();
    void performDelete();
    void performRename();
    void performBookmark();
    void performUnbookmark();
    void performSend();
    void performCopy();
    void performMove();
    void performClear();
    void performUpload();
    void performDownload();
    void performCloudEncrypt();
    void performCloudDecrypt();
    void performCloudRename();
    void performCloudDelete();
}
