package com.pridefen.uem.encryption.operations.conflictmanager.conflictskipper;

import com.pridefen.uem.encryption.operations.conflictmanager.conflictskipper.impl.EncryptConflictSkipper;
import com.pridefen.uem.encryption.operations.conflictmanager.conflictskipper.impl.MoveConflictSkipper;
import com.pridefen.uem.encryption.utils.ProgressUtils;

public class ConflictSkipperFactory {

    private static volatile ConflictSkipperFactory instance = null;

    private ConflictSkipperFactory() {
    }

    public static final ConflictSkipperFactory getInstance() {
        if (instance == null) {
            instance = new ConflictSkipperFactory();
        }
        return instance;
    }

    /**
     * Each call returns a new skipper. Decryption counts progress like encryption (files only),
     * copy and deletion like move (each folder plus its entries), so they share those skippers.
     * Types without an executor yield null.
     */
    public AbstractConflictSkipper buildConflictSkipper(ProgressUtils.OperationType operation) {
        switch (operation) {
            case ENCRYPTION:
            case DECRYPTION:
                return new EncryptConflictSkipper();
            case COPY:
            case MOVE:
            case DELETION:
                return new MoveConflictSkipper();
        }
        return null;
    }

}
