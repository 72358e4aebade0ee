/*
 * Keeps a subclass's editText content across recreation. The text is saved in onSaveInstanceState,
 * read back in onCreateDialog, and written into the field in onResume. Subclasses must assign
 * editText before onResume or onSaveInstanceState runs.
 */
package com.pridefen.uem.encryption.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.text.TextUtils;

public class BaseEditTextDialog extends BaseBroadcastReceiverDialog {

    private final String ENTERED_TEXT = "entered_text";
    protected TextInputEditText editText;
    private String enteredText;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            enteredText = savedInstanceState.getString(ENTERED_TEXT);
        }
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(ENTERED_TEXT, editText.getText().toString());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        // The saved text is restored only into an empty field, so text the user already typed is
        // never overwritten.
        if (TextUtils.isEmpty(editText.getText().toString())) {
            editText.setText(enteredText);
            // The caret is moved to the end of the restored text; for example, restoring "abc"
            // places the selection at 3.
            if (enteredText != null && editText.getSelectionEnd() != enteredText.length()) {
                editText.setSelection(enteredText.length());
            }
        }
        super.onResume();
    }
}
