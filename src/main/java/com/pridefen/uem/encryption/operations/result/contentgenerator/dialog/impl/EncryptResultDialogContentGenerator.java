/*
 * The factory returns this for both ENCRYPTION and UPLOAD_AFTER_ENCRYPTION, so both show the same
 * encryption-complete title. All other content comes from the base class.
 */
package com.pridefen.uem.encryption.operations.result.contentgenerator.dialog.impl;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.operations.result.contentgenerator.dialog.AbstractResultDialogContentGenerator;

public class EncryptResultDialogContentGenerator extends AbstractResultDialogContentGenerator {

    public EncryptResultDialogContentGenerator(long finishTime) {
        super(finishTime);
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.operation_encryption_complete);
    }
}
