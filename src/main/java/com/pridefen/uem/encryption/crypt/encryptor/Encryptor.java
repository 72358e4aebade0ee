/*
 * Contract for encrypting one process item, reporting progress through an updater and returning
 * the overall OperationResults.
 */
package com.pridefen.uem.encryption.crypt.encryptor;

import com.pridefen.uem.encryption.enums.OperationResults;
import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;
import com.pridefen.uem.encryption.updater.ProgressUpdater;

public interface Encryptor {


    OperationResults performEncryption(AbstractProcessItem cryptItem, ProgressUpdater updater);

}
