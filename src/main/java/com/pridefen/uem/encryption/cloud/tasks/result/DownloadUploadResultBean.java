/*
 * Carries the outcome of one cloud download or upload: the resulting cloud file properties, the
 * byte count moved and, optionally, the local result file.
 */
package com.pridefen.uem.encryption.cloud.tasks.result;

import com.pridefen.uem.encryption.cloud.CloudFileProperties;

import java.io.File;

public class DownloadUploadResultBean {
    CloudFileProperties resultFileCFP;
    long bytesTransferred;
    File resultFile;

    /**
     * resultFile is left null here, so callers must expect getResultFile to return null for
     * results built this way.
     */
    public DownloadUploadResultBean(CloudFileProperties resultFileCFP, long bytesTransferred) {
        this.resultFileCFP = resultFileCFP;
        this.bytesTransferred = bytesTransferred;
    }

    public DownloadUploadResultBean(CloudFileProperties resultFileCFP, long bytesTransferred, File resultFile) {
        this.resultFileCFP = resultFileCFP;
        this.bytesTransferred = bytesTransferred;
        this.resultFile = resultFile;
    }

    public CloudFileProperties getResultFileCFP() {
        return resultFileCFP;
    }

    public void setResultFileCFP(CloudFileProperties resultFileCFP) {
        this.resultFileCFP = resultFileCFP;
    }

    public long getBytesTransferred() {
        return bytesTransferred;
    }

    public void setBytesTransferred(long bytesTransferred) {
        this.bytesTransferred = bytesTransferred;
    }

    public File getResultFile() {
        return resultFile;
    }

    public void setResultFile(File resultFile) {
        this.resultFile = resultFile;
    }
}
