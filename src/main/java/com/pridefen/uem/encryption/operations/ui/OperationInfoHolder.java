/*
 * Reports whether the implementer currently holds any operation info items.
 */
package com.pridefen.uem.encryption.operations.ui;

public interface OperationInfoHolder {
    boolean hasOperationInfoItems();
}
