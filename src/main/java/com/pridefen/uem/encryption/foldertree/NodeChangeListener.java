/*
 * Callback for a tree node change, with or without a parent item.
 */
package com.pridefen.uem.encryption.foldertree;

import com.pridefen.uem.encryption.item.ItemHeader;

public interface NodeChangeListener {

    void onNodeChange();

    void onNodeChange(ItemHeader parentItem);
}
