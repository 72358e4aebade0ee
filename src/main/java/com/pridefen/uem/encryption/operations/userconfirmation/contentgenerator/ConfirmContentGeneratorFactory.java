/*
 * Picks the dialog content generator for an operation type, creating a new generator on each call.
 * Only upload, deletion and download are supported.
 */
package com.pridefen.uem.encryption.operations.userconfirmation.contentgenerator;

import com.pridefen.uem.encryption.operations.userconfirmation.contentgenerator.impl.DeleteConfirmDialogContentGen;
import com.pridefen.uem.encryption.operations.userconfirmation.contentgenerator.impl.DownloadConfirmDialogContentGen;
import com.pridefen.uem.encryption.operations.userconfirmation.contentgenerator.impl.UploadConfirmDialogContentGen;
import com.pridefen.uem.encryption.utils.ProgressUtils;

public class ConfirmContentGeneratorFactory {

    private ConfirmContentGeneratorFactory(){}

    public static ConfirmContentGeneratorFactory getInstance(){
        return new ConfirmContentGeneratorFactory();
    }

    /**
     * Each generator receives the same type it was chosen for. Any other type returns null, so
     * callers must check for null before using the result.
     */
    public ConfirmDialogContentGenerator getContentGenerator(ProgressUtils.OperationType operationToDo){
        switch (operationToDo){
            case UPLOAD:{
                return new UploadConfirmDialogContentGen(operationToDo);
            }
            case DELETION:{
                return new DeleteConfirmDialogContentGen(operationToDo);
            }
            case DOWNLOAD:{
                return new DownloadConfirmDialogContentGen(operationToDo);
            }
            default:
                return null;
        }
    }

}
