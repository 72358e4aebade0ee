package com.pridefen.uem.encryption.operations.datapreparer.infocollector;

import com.pridefen.uem.encryption.item.IconifiedListItemHeader;
import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;
import com.pridefen.uem.encryption.operations.processitem.ItemProcessInfo;

/**
 * Collect parameters of item that is going to be processed.
 *
 */
public interface ProcessInfoCollector {
	/**
	 * Collects parameters for processing files of folders
	 */
	public ItemProcessInfo collectInfo(IconifiedListItemHeader pItemHeader);

	/**
	 * Collects info about bulk processing items.
	 */
	public ItemProcessInfo collectInfo(AbstractProcessItem pItemHeader);

	/**
	 * Cancels collect info operation
	 */
	public void cancel();

	/**
	 * @return true if collecting is canceled or false else.
	 */
	public boolean isCanceled();
}
