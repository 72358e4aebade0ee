/*
 * Lets callers set and read the operation an item is running and test whether it is in conflict,
 * at all or for one given reason.
 */
package com.pridefen.uem.encryption.operations.processitem.markersmanager;

import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.utils.ProgressUtils;

/**
 * OperationInfo
 */
public interface OperationInfo {

	boolean isItemInConflict();

	void setRunningOperation(ProgressUtils.OperationType operation);

	ProgressUtils.OperationType getRunningOperation();

	boolean isItemConfictThisConflict(ConflictItem.ConflictReason reason);

}
