/*
 * Chooses a cloud or local upload collector for each header by isCloudItem and returns what it
 * collects. The local one is built with the wrapper's shared CachedPermissionChecker. The chosen
 * collector is kept so cancellation forwards to it, and the process-item variant returns null.
 */
package com.pridefen.uem.encryption.operations.datapreparer.infocollector.wrapper;

import com.pridefen.uem.encryption.item.IconifiedListItemHeader;
import com.pridefen.uem.encryption.operations.datapreparer.infocollector.ProcessInfoCollector;
import com.pridefen.uem.encryption.operations.datapreparer.infocollector.cloud.UploadProcessInfoCollectorCloud;
import com.pridefen.uem.encryption.operations.datapreparer.infocollector.local.UploadProcessInfoCollectorLocal;
import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;
import com.pridefen.uem.encryption.operations.processitem.ItemProcessInfo;
import com.pridefen.uem.encryption.storage.CachedPermissionChecker;

public class UploadProcessInfoCollectorWrapper implements ProcessInfoCollector {

    private ProcessInfoCollector concretUploadProcess;
    private CachedPermissionChecker cachedPermissionChecker = new CachedPermissionChecker();

    /* (non-Javadoc)
     * @see com.pridefen.uem.encryption.operations.datapreparer.infocollector.ProcessInfoCollector#collectInfo(com.pridefen.uem.encryption.item.IconifiedListItemHeader)
     */
    @Override
    public ItemProcessInfo collectInfo(IconifiedListItemHeader itemHeader) {
        // Each call builds a fresh collector and replaces the stored one, so cancel applies only
        // to the latest call.
        if (itemHeader.isCloudItem()) {
            concretUploadProcess = new UploadProcessInfoCollectorCloud();
        } else {
            concretUploadProcess = new UploadProcessInfoCollectorLocal(cachedPermissionChecker);
        }
        return concretUploadProcess.collectInfo(itemHeader);
    }

    @Override
    public void cancel() {
        // Skipped when no collectInfo call has run yet.
        if (concretUploadProcess != null)
            concretUploadProcess.cancel();
    }

    @Override
    public boolean isCanceled() {
        // False until a collector has been chosen.
        if (concretUploadProcess != null)
            return concretUploadProcess.isCanceled();
        return false;
    }

    /**
     * Upload info is collected by header only, so this always returns null.
     */
    @Override
    public ItemProcessInfo collectInfo(AbstractProcessItem processItem) {
        // do nothing
        return null;
    }
}
