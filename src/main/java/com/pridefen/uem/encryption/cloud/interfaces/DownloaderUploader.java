package com.pridefen.uem.encryption.cloud.interfaces;

import com.pridefen.uem.encryption.cloud.CloudFileProperties;
import com.pridefen.uem.encryption.cloud.tasks.result.DownloadUploadResultBean;

/**
 * Interface DownloaderUploader.
 * <p/>
 * This interface is used as abstraction level for working with cloud downloads and uploads
 * from both cloud and phone sides.
 * Cloud downloader/uploader is an agent that acts as a middleman between
 * the caller and a cloud provider. Its job is sending incoming/outgoing data from/to cloud provider, opening
 * and reading streams and so on.
 *
 * @see CloudFileProperties
 */
public interface DownloaderUploader {

    /**
     * This method tries to load meta data of the caller bytes source (file, stream).
     * @see CloudFileProperties
     * @see #getResultFileMeta()
     */
    public void loadFileMetaBeforeOperation() ;

    /**
     *Initial stage  of the operation, should contain necessary steps for starting the operation:
     *checking for correct variables, caller UI elements and so on.
     */
    public void startOperation();

    /**
     * This method should be used as preparation for input bytes stream and contain highly cloud specific
     * procedures for initiating correct input stream, appropriated to one or another cloud.
     */
    public void prepareInputStream();
    /**
     * This method should be used as preparation for output bytes stream and contain highly cloud specific
     * procedures for initiating correct output stream, appropriated to one or another cloud.
     */
    public void prepareOutputStream();

    /**
     * The key method of read-out. It is a bridge between InputStream and OutputStream, reading bytes from
     * one source and writing them into another.
     */
    public void performOperation();


    /**
     * Hook for the success path after performOperation has copied the bytes, before the result is
     * handed over through sendOperationResultToCaller or sendOperationResultByBytesToCaller.
     */
    public void onSuccessOperation();

    /**
     * Hook for the failure path of any stage from startOperation to performOperation; streams
     * opened by the prepare methods may still be open when it runs.
     */
    public void onFailedOperation();

    /**
     * Transfers information about the result of the operation to the calling thread.
     */
    public DownloadUploadResultBean sendOperationResultToCaller();

    /**
     * Reports the result of the operation in bytes to the caller.
     */
    public long sendOperationResultByBytesToCaller();

    /**
     * Returns the meta data of the resulting file.
     */
    public CloudFileProperties getResultFileMeta();
}
