/*
 * Builds the operation result dialog from the fragment's arguments: a title, a message, a finish
 * time, a button label, a PendingIntent and a list of result entries stored under the KEY_
 * constants and CONFLICTS_LIST. onCreateDialog inflates the result layout and, when entries are
 * present, fills its expandable list through GenericResultDialogAdapter and sets the summary and
 * finish-time labels. The positive button is wired back to this fragment, so onClick fires the
 * stored PendingIntent. ResultUIRequestBuilder fills a Bundle under these same keys.
 */
package com.pridefen.uem.encryption.operations.result.dialogmanager;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.operations.result.report.persist.OperationResultEntry;

import java.util.List;

public class GenericOperationResultDialog extends DialogFragment implements DialogInterface.OnClickListener {

    public static final String TAG = "operations_result_dialog";

    public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_CLOSE_ACTION = "close_action";
    public static final String KEY_CLOSE_ACTION_NAME = "close_action_name";
    public static final String CONFLICTS_LIST = "conflicts_list";
    public static final String KEY_FINISH_TIME = "operation_finish_time";

    /**
     * Kept in a field because the button click arrives later, after onCreateDialog has returned.
     */
    private PendingIntent closeAction;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString(KEY_TITLE);
        String message = getArguments().getString(KEY_MESSAGE);
        String finishTime = getArguments().getString(KEY_FINISH_TIME);
        String closeActionName = getArguments().getString(KEY_CLOSE_ACTION_NAME);
        closeAction = getArguments().getParcelable(KEY_CLOSE_ACTION);
        List<OperationResultEntry> entries = getArguments().getParcelableArrayList(CONFLICTS_LIST);

        View operationResultDialog = LayoutInflater.from(getContext()).inflate(
                R.layout.long_operation_result_dialog, null);

        // The summary and finish-time labels are written only inside this branch, so without an
        // entries list they stay as the layout defines them.
        if (entries != null) {
            ExpandableListView conflictsExpandableListView =
                    (ExpandableListView) operationResultDialog.findViewById(R.id.expandable_list_errors);
            GenericResultDialogAdapter conflictsAdapter = new GenericResultDialogAdapter(getContext());
            conflictsAdapter.setItems(entries);
            conflictsExpandableListView.setAdapter(conflictsAdapter);

            // A single entry is expanded at once so its detail shows without a tap; with two or
            // more entries all groups start collapsed.
            if (entries.size() == 1) {
                conflictsExpandableListView.expandGroup(0);
            }

            TextView summary = (TextView) operationResultDialog.findViewById(R.id.operation_result_dialog_summary);
            summary.setText(message);

            TextView finishTimeTextLabel = (TextView) operationResultDialog.findViewById(R.id.operation_finish_time);
            finishTimeTextLabel.setText(finishTime);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Passing this fragment as the listener routes the button press to onClick below.
        builder.setTitle(title)
                .setView(operationResultDialog)
                .setPositiveButton(closeActionName, this);

        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button is registered, and this check keeps any other button value from
        // firing the action.
        if (which == AlertDialog.BUTTON_POSITIVE) {
            handleCloseClick();
        }
    }

    private void handleCloseClick() {
        try {
            // If the PendingIntent was canceled, send throws CanceledException; it is only printed
            // here, not rethrown, so the click still completes.
            closeAction.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }
}
