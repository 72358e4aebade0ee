/*
 * Encryption processor that records a per-file contract for each item in
 * OperationPerFileContractHolder. A cloud folder is recorded once under its cloud path. A local
 * folder is expanded recursively into its files, and files that already have a contract are
 * skipped. A single item is recorded under its device path.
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
 * Defines encryption contract processor
 */
class EncryptionContractProcessor extends ContractProcessor {


    @Override
    protected void applyPerFileContract(List<AbstractProcessItem> itemsToBeProcessed,
                                        PerFileCryptionContract perFileCryptionContract) {
        // Items are handled in list order, and only the folder branch checks for an existing
        // contract.
        for (AbstractProcessItem item :
                itemsToBeProcessed) {
            if (item.isFolder()) {
                if (item.isCloudItem()) {
                    // For cloud folders the cloud path of the directory is saved
                    OperationPerFileContractHolder.getInstance().addPerFileCryptionContract(item.getPath_on_cloud(),
                            perFileCryptionContract);
                } else {
                    // FileFileFilter.FILE with DirectoryFileFilter.DIRECTORY lists regular files
                    // at every depth and leaves the directories themselves out.
                    Collection<File> directoryFiles = FileUtils.listFiles(new File(item.getPath_on_device()),
                            FileFileFilter.FILE, DirectoryFileFilter.DIRECTORY);
                    for (File directoryFile:
                         directoryFiles) {
                        // in case if file already listed manually - use already defined contract
                        if (!OperationPerFileContractHolder.getInstance().hasContractForFile(directoryFile.getPath()))
                        OperationPerFileContractHolder
                                .getInstance()
                                .addPerFileCryptionContract(directoryFile.getPath(), perFileCryptionContract);
                    }
                }
            } else {
                // Local files are always recorded; a cloud file only when its device path is
                // non-empty, so one with an empty device path gets no entry.
                if (!item.isCloudItem() || !TextUtils.isEmpty(item.getPath_on_device())) {
                    OperationPerFileContractHolder.getInstance().addPerFileCryptionContract(item.getPath_on_device(), perFileCryptionContract);
                }
            }
        }
    }
}
