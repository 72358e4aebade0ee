/*
 * Dialog fragment that shows the contract form and builds an EncryptionContract from it.
 * onCreateDialog wires the inflated layout to a ContractDialogViewHolder and a
 * ContractCollectController, and reads the title and operation kind from the arguments through
 * CollectDialogService. The OK button's listener is replaced in onStart so a click with invalid
 * input leaves the dialog open. On valid input the contract goes to dialogService.submitContract,
 * and Cancel calls dialogService.onCancel.
 */
package com.pridefen.uem.encryption.operations.contractcollector;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.crypto.cmkey.EncryptionKeyContract;
import com.pridefen.uem.encryption.crypto.engine.EncryptionMode;

/**
 * Custom dialog fragmemt which holds views to collect
 * data for contract
 */
public class ContractCollectorDialog
        extends DialogFragment
        implements DialogInterface.OnClickListener, View.OnClickListener {
    public static final String TAG = "ContractCollectorDialog";
    private ContractCollectController controller;
    private ContractDialogViewHolder viewHolder;
    private CollectDialogService dialogService;
    private Button positiveButton;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialogService = new CollectDialogService(getArguments());
        View view = LayoutInflater.from(getContext()).inflate(R.layout.encryption_contract_dialog, null);
        viewHolder = new ContractDialogViewHolder(view);
        controller = new ContractCollectController(viewHolder);
        // The controller fills the form for either encryption or decryption, depending on the flag
        // read from the arguments.
        controller.init(dialogService.isEncryption());
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext());
        builder.setTitle(dialogService.getDialogTitle());
        builder.setView(view);
        // A null listener here is a placeholder; onStart installs the real one on the button so
        // the dialog does not close on its own.
        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, this);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the negative button uses this listener, so any call means the user cancelled.
        dialogService.onCancel();
    }

    @Override
    public void onClick(View v) {
       // With invalid input nothing is submitted and the dialog stays open for correction.
       if (controller.validatePasswordInput()) {
           EncryptionKeyContract encryptionKeyContract = new EncryptionKeyContract(controller.getEncryptionContractModel().getKeyStrengthBasedOnCurrentOrder(),
                   controller.getEncryptionContractModel().getCodePhraseEntered());
           EncryptionMode encryptionMode = controller.getEncryptionContractModel().getEncryptionModeBasedOnCurrentOrder();
            EncryptionContract encryptionContract = new EncryptionContract(encryptionKeyContract,
                    encryptionMode,
                    controller.getEncryptionContractModel().doSetAsDefault());
            dialogService.submitContract(encryptionContract);
           // Dismissed only after the contract has been handed to the service.
           this.dismissAllowingStateLoss();
       }
    }

    @Override
    public void onStart() {
        super.onStart();
        initPositiveButton();
    }

    private void initPositiveButton() {
        // AlertDialog.getButton returns the button only after the dialog is shown, which is why
        // this runs in onStart; the null check keeps later onStart calls from repeating the setup.
        if (positiveButton == null) {
            positiveButton = ((android.support.v7.app.AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setId(R.id.contract_collect_dialog_positive_button);
            positiveButton.setOnClickListener(this);
        }
    }
}
