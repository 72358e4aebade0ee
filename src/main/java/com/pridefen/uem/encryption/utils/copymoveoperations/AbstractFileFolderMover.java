/*
 * Contract for moving the file or folder a CopyMoveBuffer describes and reporting an
 * OperationResults value.
 */
package com.pridefen.uem.encryption.utils.copymoveoperations;

import com.pridefen.uem.encryption.enums.OperationResults;

public interface AbstractFileFolderMover { OperationResults moveFileOrFolder(CopyMoveBuffer files); }
