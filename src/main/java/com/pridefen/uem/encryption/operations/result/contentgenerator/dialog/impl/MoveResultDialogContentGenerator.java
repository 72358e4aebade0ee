/*
 * Result content for MOVE operations from the factory. Apart from the title, which is the
 * moving-complete string, everything is built by the base class from the summary.
 */
package com.pridefen.uem.encryption.operations.result.contentgenerator.dialog.impl;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.operations.result.contentgenerator.dialog.AbstractResultDialogContentGenerator;

public class MoveResultDialogContentGenerator extends AbstractResultDialogContentGenerator {

    public MoveResultDialogContentGenerator(long finishTime) {
        super(finishTime);
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.operation_moving_complete);
    }
}
