/*
 * Builds one row per strength title, pairing it with the key size at the same index, and opens
 * with the stored strength selected. A row click reads the adapter's selected index and compares
 * it with the stored one. It then stores the new index, hands it to the agreement dialog, or
 * changes nothing, and always closes the list.
 */
package com.pridefen.uem.encryption.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.crypto.cmkey.KeyManager;
import com.pridefen.uem.encryption.fragments.adapter.PreferenceListAdapter;
import com.pridefen.uem.encryption.item.PreferenceItem;
import com.pridefen.uem.encryption.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Single-choice list of key strengths. The row position is stored as is, so the rows follow
 * crypt_key_strength_values. A change while a key exists goes through StrengthAgreementDailog,
 * because that key has the old strength and is deleted.
 */
public class EncryptionStrengthDialog extends DialogFragment implements PreferenceListAdapter.OnClickListener {

    private PreferenceListAdapter adapter;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] titles = getActivity().getResources().getStringArray(R.array.crypt_key_strength_human);
        String[] keySizes = getActivity().getResources().getStringArray(R.array.crypt_key_strength_values);
        List<PreferenceItem> items = new ArrayList<>();
        // Both arrays are read by the same index, so the values array needs at least as many
        // entries as the titles array, or keySizes[i] throws.
        for (int i = 0; i < titles.length; i++) {
            items.add(new PreferenceItem(titles[i], getString(R.string.key_strength_item_comment, keySizes[i])));
        }
        // The last argument is the stored row index, which marks that row as chosen when the
        // dialog opens.
        adapter = new PreferenceListAdapter(getActivity(), R.layout.item_preference_container, items,
                PreferenceUtils.getEncryptionKeyStrengthWhich(getActivity()));
        adapter.setOnClickListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The builder gets no listener; row clicks reach onClick through the adapter's listener
        // set above.
        builder.setAdapter(adapter, null)
                .setTitle(R.string.pref_key_strength)
                .setNegativeButton(R.string.cancel, null);
        return builder.create();
    }

    @Override
    public void onClick(View v, PreferenceItem item) {
        int which = adapter.getSelectedIndex();
        // Picking the row that is already stored changes nothing and only closes the dialog.
        if (which != PreferenceUtils.getEncryptionKeyStrengthWhich(getActivity())) {
            if (KeyManager.getInstance().hasActiveKey()) {
                StrengthAgreementDailog.showDialog(getFragmentManager(), which);
            } else {
                PreferenceUtils.setEncryptionKeyStrength(getActivity(), which);
            }
        }
        // The list closes in every case, also when the agreement dialog is shown in its place.
        dismissAllowingStateLoss();
    }

    /**
     * Adds the dialog without a tag; the commit is allowed after the host saved its state, so the
     * dialog may not come back after a re-creation.
     */
    public static void showDialog(FragmentManager fragmentManager) {
        EncryptionStrengthDialog dialog = new EncryptionStrengthDialog();
        fragmentManager.beginTransaction().add(dialog, null).commitAllowingStateLoss();
    }
}
