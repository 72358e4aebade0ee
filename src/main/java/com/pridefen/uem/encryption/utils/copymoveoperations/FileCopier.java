/*
 * Contract for copying one file to a destination, returning a long and signalling failure through
 * the declared exceptions.
 */
package com.pridefen.uem.encryption.utils.copymoveoperations;

import com.pridefen.uem.encryption.exceptions.ESOperationException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public interface FileCopier {
    public long copyFile(File source, File destination) throws IOException, FileNotFoundException,
            ESOperationException;
}
