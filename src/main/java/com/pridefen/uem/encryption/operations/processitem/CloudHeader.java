/*
 * Read and write contract for a cloud item's header: its name, device path, cloud path, path of
 * IDs, user-visible path and cloud type, plus a flag for uploading once the main operation
 * succeeds.
 */
package com.pridefen.uem.encryption.operations.processitem;

import com.pridefen.uem.encryption.enums.CloudStorages;

public interface CloudHeader {

	public boolean isUploadAfterSuccessMainOperation();

	public void setUploadAfterSuccessMainOperation( boolean isUploadAfterMainOperation );

	public String getName();

	public String getPath_on_device();

	public String getPath_on_cloud();

	public String getPath_of_IDs();

	public String getUserVisiblePath();

	public void setUserVisiblePath( String userVisiblePath );

	public CloudStorages getCloudType();
	
	public void setPath_on_device(String path); 
	
	String toString();

}
