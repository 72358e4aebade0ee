/*
 * Reads the operation back from its arguments and shows a one-button alert whose title is the
 * operation's display name and whose message embeds that same name.
 */
package com.pridefen.uem.encryption.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.utils.ProgressUtils;

/**
 * Tells that an operation found nothing to process. DialogManager passes the operation by enum
 * name under "operation".
 */
public class GenericNoDataToProcessDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A missing or unknown name makes valueOf throw, so the arguments must carry the exact
        // name of an OperationType constant.
        ProgressUtils.OperationType operation = ProgressUtils.OperationType.valueOf(getArguments().getString("operation"));
        String operationName = operation.getOperationName(getActivity());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(operationName)
                .setMessage(getString(R.string.no_data_to_process_message, operationName))
                .setPositiveButton(R.string.ok, null);
        return builder.create();
    }
}
