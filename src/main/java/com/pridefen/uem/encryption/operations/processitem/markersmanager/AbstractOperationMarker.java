/*
 * Base for operation markers that leaves an isItemValid check on a process item for each subclass
 * to define.
 */
package com.pridefen.uem.encryption.operations.processitem.markersmanager;

import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;

/**
 * AbstractOperationMarker
 */
public abstract class AbstractOperationMarker implements OperationMarker {

	abstract public boolean isItemValid(AbstractProcessItem processItem);
}
