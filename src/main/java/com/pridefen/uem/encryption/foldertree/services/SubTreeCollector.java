/*
 * Declares how callers get the child folder nodes of a tree node, with the children of expanded
 * nodes filled in. One form takes the storage, path, depth and cloud details directly; the other
 * reads them from a node and takes a live-refresh flag.
 */
package com.pridefen.uem.encryption.foldertree.services;

import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.enums.StorageType;
import com.pridefen.uem.encryption.foldertree.TreeNodeInfoImpl;
import com.pridefen.uem.encryption.navigationpath.NetworkPathInfo;

import java.util.List;

public interface SubTreeCollector {
	public abstract List<TreeNodeInfoImpl> getNodeChildsWithExpandeds(StorageType root, String path, int level,
			CloudStorages type, NetworkPathInfo networkPathInfo);

	public abstract List<TreeNodeInfoImpl> getNodeChildsWithExpandeds(TreeNodeInfoImpl node,
                                                                      boolean fromIntenet);

}
