/*
 * Base class for cores that encrypt one source file, holding the file, the progress updater, a
 * writer, the chosen key strength and the metadata for subclasses to use. createAndInitMetadata
 * fills the strength and metadata fields. The CryptionCore methods here do nothing: initialization
 * is empty and performOperation returns false.
 */
package com.pridefen.uem.encryption.crypto.engine;

import com.pridefen.uem.encryption.crypto.cmkey.KeyManager;
import com.pridefen.uem.encryption.crypto.engine.internals.BlockingFileWriter;
import com.pridefen.uem.encryption.crypto.metadata.CryptionMetadata;
import com.pridefen.uem.encryption.crypto.metadata.FileAce;
import com.pridefen.uem.encryption.enums.KeyStrength;
import com.pridefen.uem.encryption.exceptions.ESOperationException;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.updater.ProgressUpdater;
import com.pridefen.uem.encryption.utils.PreferenceUtils;

import java.io.File;

abstract public class AbstractCryptionCore implements CryptionCore {

    /**
     * Equals the processor count seen when the instance is created.
     */
    protected final int MAX_CIPHERS = Runtime.getRuntime().availableProcessors();

    protected File source;
    protected ProgressUpdater updater;



    protected BlockingFileWriter writer;


    protected KeyStrength strengthForAction;

    protected CryptionMetadata metadata;


    public AbstractCryptionCore(File file, ProgressUpdater updater){
        this.source = file;
        this.updater = updater;
    }

    /**
     * The strength must be read first, since both the FileAce and its key id lookup depend on it.
     * A false result from metadata.read becomes an ESOperationException with ENCRYPTION_FAILED.
     */
    protected void createAndInitMetadata() throws Exception {
        strengthForAction = PreferenceUtils.getEncryptionKeyStrength(updater.getContext());
        metadata = new CryptionMetadata();
        if(!metadata.read(source.getPath()))
            throw new ESOperationException(ConflictItem.ConflictReason.ENCRYPTION_FAILED.name(), "Error while creating metadata for " + source.getPath());
        metadata.setCryptionAlgorithm((short) CryptUser.DP_CP_ALGORITHM_AES);

        FileAce fileAce = new FileAce(strengthForAction);
        fileAce.setKeyId(KeyManager.getInstance().getKeyId(strengthForAction));
        metadata.addFileAce(fileAce);
    }

    @Override public void initCryptionCore() throws ESOperationException {
    }

    @Override public boolean performOperation() throws ESOperationException {
        return false;
    }

    public void main() {
    }
}
