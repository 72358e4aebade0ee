/*
 * Dialog content the factory creates for plain UPLOAD results, which are kept apart from uploads
 * after encryption. It sets the uploading-complete title and inherits everything else.
 */
package com.pridefen.uem.encryption.operations.result.contentgenerator.dialog.impl;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.operations.result.contentgenerator.dialog.AbstractResultDialogContentGenerator;

public class UploadResultDialogContentGenerator extends AbstractResultDialogContentGenerator {

    public UploadResultDialogContentGenerator(long finishTime) {
        super(finishTime);
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.operation_uploading_complete);
    }
}
