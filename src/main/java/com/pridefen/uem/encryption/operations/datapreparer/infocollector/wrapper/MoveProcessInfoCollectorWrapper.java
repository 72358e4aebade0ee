/*
 * Hands move info collection for local items to new local collectors that share the wrapper's
 * CachedPermissionChecker. Cloud items get null from both methods. Only the header path stores its
 * collector for cancellation.
 */
package com.pridefen.uem.encryption.operations.datapreparer.infocollector.wrapper;

import com.pridefen.uem.encryption.item.IconifiedListItemHeader;
import com.pridefen.uem.encryption.operations.datapreparer.infocollector.ProcessInfoCollector;
import com.pridefen.uem.encryption.operations.datapreparer.infocollector.local.MoveProcessInfoCollectorLocal;
import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;
import com.pridefen.uem.encryption.operations.processitem.ItemProcessInfo;
import com.pridefen.uem.encryption.storage.CachedPermissionChecker;

/**
 * Wrapper Move ProcessInfoCollector.
 * 
 */
public class MoveProcessInfoCollectorWrapper implements ProcessInfoCollector {

    private ProcessInfoCollector concretProcess;
    private CachedPermissionChecker cachedPermissionChecker = new CachedPermissionChecker();

    @Override
    public ItemProcessInfo collectInfo(IconifiedListItemHeader itemHeader) {

        if (itemHeader.isCloudItem()) {
            // do nothing now
        } else {
            // Stored so cancel and isCanceled reach it; a later header call replaces it.
            concretProcess = new MoveProcessInfoCollectorLocal(cachedPermissionChecker);
            return concretProcess.collectInfo(itemHeader);
        }
        return null;
    }

    @Override
    public ItemProcessInfo collectInfo(AbstractProcessItem processItem) {
        if (processItem.isCloudItem()) {
            // do nothing now
        } else {
            // This collector is not stored, so cancel and isCanceled do not reach it and still
            // refer to the collector from the last header call.
            return new MoveProcessInfoCollectorLocal(cachedPermissionChecker).collectInfo(processItem);
        }
        return null;
    }

    @Override
    public void cancel() {
        // Nothing happens before the first local header call, and isCanceled is false until then.
        if (concretProcess != null)
            concretProcess.cancel();
    }

    @Override
    public boolean isCanceled() {
        if (concretProcess != null)
            return concretProcess.isCanceled();
        return false;
    }

}
