/*
 * Contract for putting an operation mark on a process item and removing it;
 * OperationMarkersFactory hands out implementations.
 */
package com.pridefen.uem.encryption.operations.processitem.markersmanager;

import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;

/**
 * OperationMarker
 */
public interface OperationMarker {

	void setOperationMarkerActive(AbstractProcessItem item);

	void resetOperationMarker(AbstractProcessItem item);
}
