/*
 * Binds PreferenceItem rows into a ListView, each row a radio button with a title plus a comment
 * text, and keeps a single selection by position in selectedIndex. getView checks the row whose
 * position equals selectedIndex. A tap moves the check to the tapped row, unchecks the old row if
 * it is on screen, and passes the view and item to the registered OnClickListener.
 */
package com.pridefen.uem.encryption.fragments.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.item.PreferenceItem;

import java.util.List;

public class PreferenceListAdapter extends ArrayAdapter<PreferenceItem> {

    /**
     * -1 means no row is selected; otherwise it is a position in the adapter's list, held here
     * rather than in the row views.
     */
    private int selectedIndex = -1;
    private OnClickListener listener;

    /**
     * selIndex is the position checked at start; pass -1 for none.
     */
    public PreferenceListAdapter(Context context, int resource, List objects, int selIndex) {
        super(context, resource, objects);
        selectedIndex = selIndex;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Only stores the index; rows already drawn keep their check until getView binds them again.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void setOnClickListener(OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // A recycled row keeps its old check state, so both branches below set the check
            // explicitly.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_preference_container, null);
        }

        RadioButton preference = (RadioButton) convertView.findViewById(R.id.rb_preference_title);
        if (selectedIndex == position) {
            preference.setChecked(true);
        } else {
            preference.setChecked(false);
        }

        PreferenceItem item = getItem(position);
        if (item != null) {
            RadioButton preference_title = (RadioButton) convertView.findViewById(R.id.rb_preference_title);
            TextView pref_comment = (TextView) convertView.findViewById(R.id.tv_preference_comment);
            preference_title.setText(item.getTitle());
            pref_comment.setText(item.getComment());
        }


        // A new listener is attached on each bind so that it captures this row's position.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // First selection: there is no earlier row to clear.
                if (selectedIndex < 0)  {
                    RadioButton rb = (RadioButton) v.findViewById(R.id.rb_preference_title);
                    rb.setChecked(true);
                    selectedIndex = position;
                } else {
                    if (selectedIndex != position) {
                        ListView parent = (ListView)v.getParent();
                        // The child index is the adapter position minus the first visible
                        // position, e.g. selectedIndex 10 with first visible 8 gives child 2.
                        View oldItem = parent.getChildAt(selectedIndex - parent.getFirstVisiblePosition());
                        // the previously selected row may be off-screen
                        if (oldItem != null)  {
                            RadioButton rb = (RadioButton) oldItem.findViewById(R.id.rb_preference_title);
                            rb.setChecked(false);
                        }

                        RadioButton rb = (RadioButton) v.findViewById(R.id.rb_preference_title);
                        rb.setChecked(true);
                        selectedIndex = position;
                    }
                }
                // Runs on every tap, including a tap on the row that is already selected, which
                // leaves the selection as it is.
                listener.onClick(v, PreferenceListAdapter.this.getItem(position));
            }
        });

        return convertView;
    }

    public interface OnClickListener {
        public void onClick(View v, PreferenceItem item);
    }

}
