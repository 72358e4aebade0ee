/*
 * Source and destination marker paths for an item, with calls to set and clear its progress and
 * operation markers.
 */
package com.pridefen.uem.encryption.operations.processitem;

public interface Markable {
	public String getMarkerablePath();

	public String getMarkerableDestPath();

	public void setInProgressMarker();

	public void resetProgressMarker();

	public void setOperationMarkerActive();

	public void resetOperationMarker();

}
