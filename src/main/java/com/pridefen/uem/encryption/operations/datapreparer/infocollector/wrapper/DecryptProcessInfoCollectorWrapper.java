/*
 * Picks a cloud or local decrypt collector for each header, returns its result and keeps the
 * chosen collector so cancel and isCanceled can reach it. The local collector is given the
 * wrapper's single CachedPermissionChecker, which is shared across calls. Collecting by process
 * item is not supported and returns null.
 */
package com.pridefen.uem.encryption.operations.datapreparer.infocollector.wrapper;

import com.pridefen.uem.encryption.item.IconifiedListItemHeader;
import com.pridefen.uem.encryption.operations.datapreparer.infocollector.ProcessInfoCollector;
import com.pridefen.uem.encryption.operations.datapreparer.infocollector.cloud.DecryptProcessInfoCollectorCloud;
import com.pridefen.uem.encryption.operations.datapreparer.infocollector.local.DecryptProcessInfoCollectorLocal;
import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;
import com.pridefen.uem.encryption.operations.processitem.ItemProcessInfo;
import com.pridefen.uem.encryption.storage.CachedPermissionChecker;

public class DecryptProcessInfoCollectorWrapper implements ProcessInfoCollector {

    private ProcessInfoCollector concretDecryptProcess;
    private CachedPermissionChecker cachedPermissionChecker = new CachedPermissionChecker();

    /* (non-Javadoc)
     * @see com.pridefen.uem.encryption.operations.datapreparer.infocollector.ProcessInfoCollector#collectInfo(com.pridefen.uem.encryption.item.IconifiedListItemHeader)
     */
    @Override
    public ItemProcessInfo collectInfo(IconifiedListItemHeader itemHeader) {

        // A new collector is made on every call, so an earlier one can no longer be cancelled
        // through this wrapper.
        if (itemHeader.isCloudItem()) {
            concretDecryptProcess = new DecryptProcessInfoCollectorCloud();
        } else {
            concretDecryptProcess = new DecryptProcessInfoCollectorLocal(cachedPermissionChecker);
        }
        return concretDecryptProcess.collectInfo(itemHeader);
    }

    @Override
    public void cancel() {
        // Does nothing until collectInfo has chosen a collector.
        if (concretDecryptProcess != null)
            concretDecryptProcess.cancel();
    }

    @Override
    public boolean isCanceled() {
        // Reports false until collectInfo has picked a collector.
        if (concretDecryptProcess != null)
            return concretDecryptProcess.isCanceled();
        return false;
    }

    /**
     * Always null; only headers are handled.
     */
    @Override
    public ItemProcessInfo collectInfo(AbstractProcessItem processItem) {
        // do nothing
        return null;
    }
}
