/*
 * Access to an item's cloud conflict states, kept in a multimap from each state to Boolean values,
 * with a method to record one more state.
 */
package com.pridefen.uem.encryption.operations.processitem;

import com.pridefen.uem.encryption.enums.CloudFilesConflictStates;
import com.google.common.collect.HashMultimap;

public interface CloudOperationItem {

	public HashMultimap<CloudFilesConflictStates, Boolean> getCloudItemConflictsMap();

	public void setCloudItemConflictsMap( HashMultimap<CloudFilesConflictStates, Boolean> cloudItemConflictsMap );

	public void addCloudConflictState( CloudFilesConflictStates conflictState );
}
