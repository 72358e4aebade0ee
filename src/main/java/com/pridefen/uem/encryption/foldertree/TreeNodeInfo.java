package com.pridefen.uem.encryption.foldertree;

/**
 * Интерфейс ноды дерева с минимальным набором свойств и методов.
 */
public interface TreeNodeInfo {

    /**
     * In TreeNodeInfoImpl this returns null for level-0 root nodes.
     */
    String getNodeName();

    boolean hasNestedFolders();

    String getNodeFullPath();
}
