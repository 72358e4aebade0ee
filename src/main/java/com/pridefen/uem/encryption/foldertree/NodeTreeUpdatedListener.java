package com.pridefen.uem.encryption.foldertree;

import java.util.List;

/**
 * Receives a node's newly built subtree. TreeNodeInfoImpl implements it to replace its children.
 */
public interface NodeTreeUpdatedListener {

    /**
     * Вызывается, когда обновляем поддерево ноды.
     * @param nodeSubTree новое поддерево ноды
     */
    void onNodeTreeUpdated(List<TreeNodeInfoImpl> nodeSubTree);
}
