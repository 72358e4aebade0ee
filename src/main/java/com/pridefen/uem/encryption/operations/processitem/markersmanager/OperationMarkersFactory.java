/*
 * Maps an operation type to its marker; ProcessItem asks it each time it sets or resets an
 * operation marker, through a lazily created single instance.
 */
package com.pridefen.uem.encryption.operations.processitem.markersmanager;

import com.pridefen.uem.encryption.operations.processitem.markersmanager.impl.CopyMoveOperationMarker;
import com.pridefen.uem.encryption.operations.processitem.markersmanager.impl.DecryptOperationMarker;
import com.pridefen.uem.encryption.operations.processitem.markersmanager.impl.DeleteOperationMarker;
import com.pridefen.uem.encryption.operations.processitem.markersmanager.impl.EncryptOperationMarker;
import com.pridefen.uem.encryption.utils.ProgressUtils;

/**
 * OperationMarkersFactory
 */
public class OperationMarkersFactory {

	/**
	 * Stays null until the first getInstance call creates the instance.
	 */
	private static volatile OperationMarkersFactory instance;

	private OperationMarkersFactory() {
	}

	public static final OperationMarkersFactory getInstance() {

		if (instance == null) {
			instance = new OperationMarkersFactory();
		}
		return instance;

	}

	public OperationMarker getOperationMarker(ProgressUtils.OperationType operation) {

		// Each call builds a new marker object; COPY and MOVE both map to CopyMoveOperationMarker,
		// and any type without a case yields null.
		switch (operation) {

			case ENCRYPTION: {
				return new EncryptOperationMarker();
			}

			case DELETION: {
				return new DeleteOperationMarker();
			}

			case DECRYPTION: {
				return new DecryptOperationMarker();
			}

			case COPY: {
				return new CopyMoveOperationMarker();
			}

			case MOVE: {
				return new CopyMoveOperationMarker();
			}

			default: {
				return null;
			}
		}

	}

}
