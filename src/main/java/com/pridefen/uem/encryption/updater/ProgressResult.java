package com.pridefen.uem.encryption.updater;

/**
 * Entry of OperationsCacheHolder.getProgressResults(), keyed by the operation type name. The map is
 * only ever cleared (ProgressUtils removes an operation's entry when its history is reset), so the
 * class carries no data.
 */
public class ProgressResult {
}
