/*
 * Lists the cloud storage types that are not yet linked as rows in a RecyclerView. Two lists are
 * kept: mAllItems gets every storage passed to the constructor or setItems, while mItems gets only
 * those that CloudUtils.isLinkedToCloud reports as unlinked. The row count, binding and getItem
 * all use mItems. onCreateViewHolder attaches the listener from setClickListener, so the listener
 * has to be set before rows are created to reach them.
 */
package com.pridefen.uem.encryption.fragments;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.cloud.CloudUtils;
import com.pridefen.uem.encryption.enums.CloudStorages;

import java.util.ArrayList;
import java.util.List;

public class CloudStoragesAdapter extends RecyclerView.Adapter<CloudStoragesAdapter.StogagesViewHolder> {

    private List<CloudStorages> mItems;
    private List<CloudStorages> mAllItems;

    private final AppCompatActivity mActivity;
    private View.OnClickListener clickListener;


    public CloudStoragesAdapter(List<CloudStorages> items,
                                AppCompatActivity activity) {
        super();
        mActivity = activity;
        mItems = new ArrayList<>();
        // Linked storages are filtered out here, so positions in mItems skip them. For example,
        // with four storages of which one is linked, getItemCount gives 3.
        for (CloudStorages cs : items) {
            if (!CloudUtils.isLinkedToCloud(cs)) {
                mItems.add(cs);
            }
        }
        mAllItems = new ArrayList<>(items);
    }


    /**
     * The index refers to the filtered list, which is the same indexing the RecyclerView uses.
     */
    public Object getItem(int index) {
        return mItems.get(index);
    }


    @Override
    public StogagesViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Inflating with a null parent drops the root layout params. They are replaced here with
        // full width and the fixed row height.
        View v = inflater.inflate(R.layout.list_item_cloud_storage, null);
        int height = parent.getResources().getDimensionPixelSize(R.dimen.list_item_height);
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, height);
        v.setLayoutParams(lp);
        // Rows created before a listener is set keep having none, because the listener is applied
        // only at creation.
        if (clickListener != null) {
            v.setOnClickListener(clickListener);
        }
        v.setBackgroundResource(R.drawable.list_item_background);
        StogagesViewHolder holder = new StogagesViewHolder(v);
        return holder;
    }


    @Override
    public void onBindViewHolder(StogagesViewHolder holder, int i) {

        setupListEntry(mItems.get(i), holder);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id of -1, so no row has an id that tells it apart from the
        // others.
        return -1;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public static class StogagesViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout itemContainer;
        TextView name;
        TextView comment;
        ImageView icon;

        public StogagesViewHolder(View itemView) {
            super(itemView);
            itemContainer = (RelativeLayout) itemView.findViewById(R.id.cloud_storage_item_container);
            name = (TextView) itemView.findViewById(R.id.cloud_name);
            comment = (TextView) itemView.findViewById(R.id.cloud_comment);
            icon = (ImageView) itemView.findViewById(R.id.cloud_icon);
        }
    }


    private void setupListEntry(final CloudStorages cloud, StogagesViewHolder holder) {

        switch (cloud) {
            case DROPBOX:
                holder.icon.setImageResource(R.drawable.ic_dropbox_storage);
                break;
            case GOOGLE_DRIVE:
                holder.icon.setImageResource(R.drawable.ic_googledrive_storage);
                break;
            case MAGENTACLOUD:
                holder.icon.setImageResource(R.drawable.ic_magenta_storage);
                break;
            case BOX:
                holder.icon.setImageResource(R.drawable.ic_box_storage);
                break;
            case ONEDRIVE:
                holder.icon.setImageResource(R.drawable.ic_onedrive_storage);
                break;
            case YANDEX_DISK:
                holder.icon.setImageResource(R.drawable.ic_yandexdisk_storage);
                break;
            default:
                break;
        }

        // The display name comes from the storage itself and needs the activity to resolve it.
        holder.name.setText(cloud.getStorageName(mActivity));

        // Linking is checked again at bind time. A storage that became linked after filtering is
        // hidden and disabled; otherwise the row is shown with the primary dark text color and its
        // comment line hidden.
        if (CloudUtils.isLinkedToCloud(cloud)) {
            holder.itemContainer.setVisibility(View.GONE);
            holder.itemContainer.setEnabled(false);
        } else {
            holder.itemContainer.setVisibility(View.VISIBLE);
            holder.itemContainer.setEnabled(true);
            holder.name.setTextColor(mActivity.getResources().getColor(R.color.abc_primary_text_material_dark));
            holder.comment.setVisibility(View.GONE);
        }
    }



    public void setClickListener(View.OnClickListener l) {
        clickListener = l;
    }

    private void removeItem(CloudStorages item) {
        int position = mItems.indexOf(item);
        mItems.remove(item);
        this.notifyItemRemoved(position);
    }

    public void setItems(List<CloudStorages> cloudStorages) {
        // Both lists are rebuilt from the new input with the same filter as the constructor. The
        // whole data set is then reported as changed, because positions may shift in any way.
        mAllItems.clear();
        mItems.clear();
        mAllItems.addAll(cloudStorages);
        for (CloudStorages cs : cloudStorages) {
            if (!CloudUtils.isLinkedToCloud(cs)) {
                mItems.add(cs);
            }
        }

        this.notifyDataSetChanged();
    }

}
