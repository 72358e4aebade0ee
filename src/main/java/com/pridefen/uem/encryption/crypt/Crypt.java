/*
 * Common contract for one encrypt or decrypt job: run it, report the path it works on, cancel it,
 * and expose its progress updater.
 */
package com.pridefen.uem.encryption.crypt;

import com.pridefen.uem.encryption.enums.OperationResults;
import com.pridefen.uem.encryption.updater.ProgressUpdater;

import java.io.IOException;

public interface Crypt {
    OperationResults crypt(boolean force) throws IOException;
    String getFilePath();
    void interrupt();
    ProgressUpdater getUpdater();
}
