package com.pridefen.uem.encryption.fragments.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pridefen.uem.encryption.customview.IconifiedListView;
import com.pridefen.uem.encryption.item.IconifiedListItem;

import java.util.List;

/**
 * Abstract adapter class for {@link IconifiedListView} items with {@link RecyclerView}
 */
public abstract class AbstractIconifiedTextRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Static class of View holder to operate with {@link IconifiedListView} and {@link RecyclerView}.
     */
    public static class ESViewHolder extends RecyclerView.ViewHolder {
        private IconifiedListView view;

        public ESViewHolder(View itemView) {
            super(itemView);
            // The cast requires every item view to be an IconifiedListView; any other view fails
            // here with ClassCastException.
            view = (IconifiedListView)itemView;
        }

        public IconifiedListView getItemView() {
            return view;
        }

        public void setClickListener(View.OnClickListener clickListener) {
            view.setOnClickListener(clickListener);
        }

        public void setLongClickListener(View.OnLongClickListener listener) {
            view.setOnLongClickListener(listener);
        }
    }

    /**
     * Once true, the crypt state tasks and status updaters in this package skip this adapter and
     * drop their results instead of notifying it.
     */
    public boolean utilized = false;

    public boolean isUtilized() {
        return utilized;
    }

    /**
     * Get all items list.
     * @return {@code List} of items.
     */
    public abstract List<? extends IconifiedListItem> getAllItems();

}
