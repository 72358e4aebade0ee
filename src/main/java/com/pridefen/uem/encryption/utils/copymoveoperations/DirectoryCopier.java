/*
 * Contract for copying a directory tree, either between explicit source and destination folders
 * with an optional file filter and date preservation, or from the paths in a CopyMoveBuffer,
 * reporting an OperationResults value.
 */
package com.pridefen.uem.encryption.utils.copymoveoperations;

import com.pridefen.uem.encryption.enums.OperationResults;
import com.pridefen.uem.encryption.exceptions.ESOperationException;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.List;

public interface DirectoryCopier {

    public OperationResults copyDirectory(File sourceDirectory, File destinationDirectory, FileFilter filter,
                                          boolean preserveFileDate) throws IOException, ESOperationException;

    public OperationResults copyDirectory(CopyMoveBuffer copyMoveBuffer);

    /**
     * Same inputs as the first copyDirectory plus chunksList; failures may surface as IOException
     * or ESOperationException rather than a result.
     */
    public OperationResults doAbstractCopyDirectory(File sourceDirectory, File destinationDirectory, FileFilter filter,
                                                    boolean preserveFileDate, List<String> chunksList)
            throws IOException, ESOperationException;
}
