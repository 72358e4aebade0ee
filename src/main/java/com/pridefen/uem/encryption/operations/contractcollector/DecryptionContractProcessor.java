/*
 * Decryption processor that records a per-file contract for each item in
 * OperationPerFileContractHolder. A cloud folder is recorded under its cloud path as one entry. A
 * local folder is walked recursively and each file in it is recorded unless it already has a
 * contract. A single item is recorded under its device path, and a cloud file only when it has
 * one.
 */
package com.pridefen.uem.encryption.operations.contractcollector;

import android.text.TextUtils;

import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;

import java.io.File;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.FileFileFilter;

/**
 * Contract processor for decryption operations
 */
public class DecryptionContractProcessor extends ContractProcessor {


    @Override
    protected void applyPerFileContract(List<AbstractProcessItem> itemsToBeProcessed,
                                        PerFileCryptionContract perFileCryptionContract) {
        // Only the folder branch checks hasContractForFile; single items are added without that
        // check.
        for (AbstractProcessItem item : itemsToBeProcessed) {
            if (item.isFolder()) {
                if (item.isCloudItem()) {
                    // Cloud folders are not expanded here; the whole folder is keyed by its cloud
                    // path.
                    OperationPerFileContractHolder.getInstance().addPerFileCryptionContract(item.getPath_on_cloud(),
                            perFileCryptionContract);
                } else {
                    // With these commons-io filters, listFiles returns the regular files in every
                    // subdirectory and excludes the directories themselves.
                    Collection<File> encryptedFiles = FileUtils.listFiles(new File(item.getPath_on_device()),
                            FileFileFilter.FILE, DirectoryFileFilter.DIRECTORY);
                    for (File encryptedFile:
                            encryptedFiles) {
                        // in case if file already listed manually - use already defined contract
                        if (!OperationPerFileContractHolder.getInstance().hasContractForFile(encryptedFile.getPath()))
                        OperationPerFileContractHolder.getInstance().addPerFileCryptionContract(encryptedFile.getPath()
                                , perFileCryptionContract);
                    }
                }
            } else {
                // Cloud files without a local path are skipped
                if (!item.isCloudItem() || !TextUtils.isEmpty(item.getPath_on_device()))
                OperationPerFileContractHolder.getInstance().addPerFileCryptionContract(item.getPath_on_device(),
                        perFileCryptionContract);
            }
        }
    }
}
