/*
 * Chooses a cloud or local delete collector for each header, hands back its ItemProcessInfo and
 * stores the choice so cancellation is forwarded to it. Every local collector built by one wrapper
 * gets the same CachedPermissionChecker. The process-item variant always returns null.
 */
package com.pridefen.uem.encryption.operations.datapreparer.infocollector.wrapper;

import com.pridefen.uem.encryption.item.IconifiedListItemHeader;
import com.pridefen.uem.encryption.operations.datapreparer.infocollector.ProcessInfoCollector;
import com.pridefen.uem.encryption.operations.datapreparer.infocollector.cloud.DeleteProcessInfoCollectorCloud;
import com.pridefen.uem.encryption.operations.datapreparer.infocollector.local.DeleteProcessInfoCollectorLocal;
import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;
import com.pridefen.uem.encryption.operations.processitem.ItemProcessInfo;
import com.pridefen.uem.encryption.storage.CachedPermissionChecker;

public class DeleteProcessInfoCollectorWrapper implements ProcessInfoCollector {

    private ProcessInfoCollector concretDeleteProcess;
    private CachedPermissionChecker cachedPermissionChecker = new CachedPermissionChecker();

    /* (non-Javadoc)
     * @see com.pridefen.uem.encryption.operations.datapreparer.infocollector.ProcessInfoCollector#collectInfo(com.pridefen.uem.encryption.item.IconifiedListItemHeader)
     */
    @Override
    public ItemProcessInfo collectInfo(IconifiedListItemHeader itemHeader) {

        // The field is overwritten on each call, so cancel reaches only the collector from the
        // most recent call.
        if (itemHeader.isCloudItem()) {
            concretDeleteProcess = new DeleteProcessInfoCollectorCloud();
        } else {
            concretDeleteProcess = new DeleteProcessInfoCollectorLocal(cachedPermissionChecker);
        }
        return concretDeleteProcess.collectInfo(itemHeader);
    }

    @Override
    public void cancel() {
        // Does nothing if collectInfo has not run yet.
        if (concretDeleteProcess != null)
            concretDeleteProcess.cancel();
    }

    @Override
    public boolean isCanceled() {
        // False until a collector exists.
        if (concretDeleteProcess != null)
            return concretDeleteProcess.isCanceled();
        return false;
    }

    /**
     * Always returns null, whatever the item.
     */
    @Override
    public ItemProcessInfo collectInfo(AbstractProcessItem processItem) {
        // do nothing
        return null;
    }
}
