/*
 * Collects download info through a new cloud collector for every header, whatever the header says
 * about being a cloud item. It keeps that collector so cancel and isCanceled can forward to it.
 * Collecting by process item returns null.
 */
package com.pridefen.uem.encryption.operations.datapreparer.infocollector.wrapper;

import com.pridefen.uem.encryption.item.IconifiedListItemHeader;
import com.pridefen.uem.encryption.operations.datapreparer.infocollector.ProcessInfoCollector;
import com.pridefen.uem.encryption.operations.datapreparer.infocollector.cloud.DownloadProcessInfoCollectorCloud;
import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;
import com.pridefen.uem.encryption.operations.processitem.ItemProcessInfo;
import com.pridefen.uem.encryption.storage.CachedPermissionChecker;

public class DownloadProcessInfoCollectorWrapper implements ProcessInfoCollector {

    private ProcessInfoCollector concretDownloadProcess;
    private CachedPermissionChecker cachedPermissionChecker = new CachedPermissionChecker();

    @Override
    public ItemProcessInfo collectInfo(IconifiedListItemHeader itemHeader) {
        // There is no local branch: the header goes to the cloud collector unchecked, and each
        // call replaces the stored collector.
        concretDownloadProcess = new DownloadProcessInfoCollectorCloud();
        return concretDownloadProcess.collectInfo(itemHeader);
    }

    @Override
    public void cancel() {
        // Before the first collectInfo call this does nothing, and isCanceled reports false.
        if (concretDownloadProcess != null)
            concretDownloadProcess.cancel();
    }

    @Override
    public boolean isCanceled() {
        if (concretDownloadProcess != null)
            return concretDownloadProcess.isCanceled();
        return false;
    }

    @Override
    public ItemProcessInfo collectInfo(AbstractProcessItem processItem) {
        // do nothing
        return null;
    }
}
