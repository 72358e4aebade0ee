/*
 * Exposes an item's source path and the path it goes to.
 */
package com.pridefen.uem.encryption.operations.processitem;

public interface ItemWithDestinationPath {

	public String getDestinationPath();

	public String getSrcPath();

}
