/*
 * Routes copy info collection to a new local collector on each call and forwards cancellation to
 * the last one created. Cloud items get null from both collectInfo methods. One
 * CachedPermissionChecker is made per wrapper and handed to every collector it creates, so
 * successive calls share it.
 */
package com.pridefen.uem.encryption.operations.datapreparer.infocollector.wrapper;

import com.pridefen.uem.encryption.item.IconifiedListItemHeader;
import com.pridefen.uem.encryption.operations.datapreparer.infocollector.ProcessInfoCollector;
import com.pridefen.uem.encryption.operations.datapreparer.infocollector.local.CopyProcessInfoCollectorLocal;
import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;
import com.pridefen.uem.encryption.operations.processitem.ItemProcessInfo;
import com.pridefen.uem.encryption.storage.CachedPermissionChecker;

public class CopyProcessInfoCollectorWrapper implements ProcessInfoCollector {

    private ProcessInfoCollector concretProcess;
    private CachedPermissionChecker cachedPermissionChecker = new CachedPermissionChecker();

    @Override
    public ItemProcessInfo collectInfo(IconifiedListItemHeader itemHeader) {
        if (itemHeader.isCloudItem()) {
            // do nothing now
        } else {
            // The field is replaced on each call, so cancel and isCanceled reach only the
            // collector from the latest call of either collectInfo method.
            concretProcess = new CopyProcessInfoCollectorLocal(cachedPermissionChecker);
            return concretProcess.collectInfo(itemHeader);
        }
        return null;
    }
    
    @Override
    public ItemProcessInfo collectInfo(AbstractProcessItem processItem) {
        if (processItem.isCloudItem()) {
            // do nothing now
        } else {
            concretProcess = new CopyProcessInfoCollectorLocal(cachedPermissionChecker);
            return concretProcess.collectInfo(processItem);
        }
        return null;
    }

    @Override
    public void cancel() {
        // Before any local collectInfo call there is nothing to cancel, so this does nothing and
        // isCanceled reports false.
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
