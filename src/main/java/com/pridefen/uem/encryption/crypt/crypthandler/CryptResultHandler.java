/*
 * Receives the outcome of a crypt operation. Each overload takes the source, given as a cloud
 * header, a device path or a process item, plus the path the operation produced.
 */
package com.pridefen.uem.encryption.crypt.crypthandler;

import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;
import com.pridefen.uem.encryption.operations.processitem.CloudHeader;

public interface CryptResultHandler {

    public void handleResult(CloudHeader item,  String encryptedPath);

    public void handleResult(String path_on_device,  String encryptedPath);


    public void handleResult(AbstractProcessItem item,  String encryptedPath);

}
