/*
 * Static helpers for two kinds of per-path markers: operation markers are kept in the state cache
 * reached through the application's operation manager, and in-progress markers in the
 * ProgressMarkerHolder singleton. Both are keyed by the path string, so resetting must use exactly
 * the path used when setting.
 */
package com.pridefen.uem.encryption.operations.processitem.markersmanager;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.utils.ProgressUtils;

/**
 * OperationMarkerUtils
 */
public class OperationMarkerUtils {

	public static void setOperationMarkerActive(ProgressUtils.OperationType operationType, String path) {
		((EncryptionApplication) EncryptionApplication.getAppContext()).getOperationManager().getCacheHolder().getStateCacheHolder().setState(path, operationType);
	}

	public static void resetOperationMarker(String path) {
		((EncryptionApplication) EncryptionApplication.getAppContext()).getOperationManager().getCacheHolder().getStateCacheHolder().removeState(path);
	}

	public static void setInProgressMarker(ProgressUtils.OperationType operationType, String path) {
		ProgressUtils.ProgressMarkerHolder.getInstance().setProgressMarker(path, operationType);
	}

	public static void resetInProgressMarker(String path) {
		ProgressUtils.ProgressMarkerHolder.getInstance().removeProgressMarker(path);
	}

	/**
	 * Returns true only when the operation stored for the path equals the given one.
	 */
	public static boolean isInProgress(String path, ProgressUtils.OperationType operation) {
		return ProgressUtils.ProgressMarkerHolder.getInstance().getTypeOfOperation(path).equals(operation);
	}
}
