/*
 * Sends each header to a cloud or local encrypt collector, chosen by isCloudItem, and returns that
 * collector's result. The chosen collector is kept so cancel and isCanceled act on it. Local
 * collectors from one wrapper share its CachedPermissionChecker, and collecting by process item is
 * not supported.
 */
package com.pridefen.uem.encryption.operations.datapreparer.infocollector.wrapper;

import com.pridefen.uem.encryption.item.IconifiedListItemHeader;
import com.pridefen.uem.encryption.operations.datapreparer.infocollector.ProcessInfoCollector;
import com.pridefen.uem.encryption.operations.datapreparer.infocollector.cloud.EncryptProcessInfoCollectorCloud;
import com.pridefen.uem.encryption.operations.datapreparer.infocollector.local.EncryptProcessInfoCollectorLocal;
import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;
import com.pridefen.uem.encryption.operations.processitem.ItemProcessInfo;
import com.pridefen.uem.encryption.storage.CachedPermissionChecker;

public class EncryptProcessInfoCollectorWrapper implements ProcessInfoCollector {

    private ProcessInfoCollector concretEncryptProcess;
    private CachedPermissionChecker cachedPermissionChecker = new CachedPermissionChecker();

    /* (non-Javadoc)
     * @see ProcessInfoCollector#collectInfo(com.pridefen.uem.encryption.item.IconifiedListItemHeader) 
     */
    @Override
    public ItemProcessInfo collectInfo(IconifiedListItemHeader itemHeader) {

        // A new collector is created on each call and the previous one is dropped, so only the
        // latest call can be cancelled.
        if (itemHeader.isCloudItem()) {
            concretEncryptProcess = new EncryptProcessInfoCollectorCloud();
        } else {
            concretEncryptProcess = new EncryptProcessInfoCollectorLocal(cachedPermissionChecker);
        }
        return concretEncryptProcess.collectInfo(itemHeader);
    }

    @Override
    public void cancel() {
        // A no-op until collectInfo has run; until then isCanceled also reports false.
        if (concretEncryptProcess != null)
            concretEncryptProcess.cancel();
    }

    @Override
    public boolean isCanceled() {
        if (concretEncryptProcess != null)
            return concretEncryptProcess.isCanceled();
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
