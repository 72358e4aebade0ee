/*
 * Feeds the navigation drawer's RecyclerView from a list of NavigationItemData, showing TYPE_TITLE
 * rows as plain TextViews and TYPE_ITEM rows as DrawerItem views. One highlighted position is kept
 * in selectedItem. It changes through taps via selectItem, through D-pad keys via the key listener
 * installed on attach, or is re-mapped when setData swaps the list. The recyclerView field is set
 * only between attach and detach, and setTitlesAlpha and setTitlesVisibility reach views through
 * its layout manager, so they need the adapter attached. Cloud and operations rows are refreshed
 * in place by updateCloudInfo and updateOperationsSection.
 */
package com.pridefen.uem.encryption.navigationpannel;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.cloud.CloudInfo;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.navigationpannel.NavigationData.NavigationItemData;
import com.pridefen.uem.encryption.navigationpath.UISection;
import com.pridefen.uem.encryption.utils.StorageUtils;
import com.pridefen.uem.encryption.utils.TypeFaces;

import java.util.ArrayList;
import java.util.List;

public class NavigationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View-type codes returned by NavigationItemData.getType and switched on in onCreateViewHolder
     * and onBindViewHolder.
     */
    public static final int TYPE_ITEM = 100;
    public static final int TYPE_TITLE = 101;
    private List<NavigationItemData> data;
    private View.OnClickListener clickListener;
    /**
     * In the list NavigationData.init builds, position 4 is the internal-storage row: two title
     * rows and the favorites and decrypted rows come first, with or without an SD card row after
     * it.
     */
    private int selectedItem = 4;
    /**
     * Kept so that title rows bound later get the same alpha that setTitlesAlpha gave to the
     * visible ones; titles start fully transparent.
     */
    private float titlesAlpha = 0f;
    private RecyclerView recyclerView;

    public NavigationAdapter() {
    }

    public NavigationAdapter(List<NavigationItemData> data) {
        // Copies the list, but not its items, so later adds or removes on the caller's list do not
        // reach the adapter.
        this.data = new ArrayList<>(data);
    }

    public void setData(List<NavigationItemData> data) {
        //actually selected data
        int curSecectedItem = getSelectedItem();
        NavigationItemData selected = getItemData(curSecectedItem);
        this.data = new ArrayList<>(data);

        if (selected != null) {
            //find selected data into new data

            int positionInNewDataSet = findItemPosition(selected.getDirection(), selected.getCloudType());
            if (positionInNewDataSet != -1 && curSecectedItem != positionInNewDataSet) {
                setSelectedItem(positionInNewDataSet);
            }
        }
        notifyDataSetChanged();

    }

    /**
     * Drops the list and the listener; getItemCount then reports 0 until setData is called again.
     */
    public void resetData() {
        data = null;
        clickListener = null;
    }


    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        // D-pad up and down move the highlighted row. Other keys and key-up events return false so
        // normal key handling continues.
        recyclerView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        return tryMoveSelection(layoutManager, 1);
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        return tryMoveSelection(layoutManager, -1);
                    }
                }
                return false;
            }
        });
    }

    private boolean tryMoveSelection(RecyclerView.LayoutManager lm, int direction) {

        // direction is +1 or -1, as passed by the key listener.
        int nextSelectItem = selectedItem + direction;

        // If still within valid bounds, move the selection, notify to redraw, and scroll
        if (nextSelectItem != 0 && nextSelectItem < getItemCount()) {
            // Both the old and the new position are rebound, so one row loses its selected state
            // and the other gains it.
            notifyItemChanged(selectedItem);
            selectedItem = nextSelectItem;
            notifyItemChanged(selectedItem);
            lm.scrollToPosition(selectedItem);
            return true;
        }
        return false;
    }

    public void selectItem(int position) {
        // The previous position is captured before it is overwritten, so both the old and the new
        // row are redrawn.
        int prev = getSelectedItem();
        setSelectedItem(position);
        notifyItemChanged(prev);
        notifyItemChanged(selectedItem);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }

    @Override
    public int getItemCount() {
        // A null list, after resetData or the no-argument constructor, shows as an empty list.
        if (data == null) return 0;
        return data.size();
    }

    @Override
    public int getItemViewType(int position) {
        return data.get(position).getType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
        // i is the view type from getItemViewType; an unknown type gets null.
        switch (i) {
            case TYPE_ITEM: {
                DrawerItem drawerItem = new DrawerItem(viewGroup.getContext());
                drawerItem.setBackgroundResource(R.drawable.nav_item_background1);
                // The listener is wired only to rows created after setClickListener; rows created
                // earlier keep whatever listener they had.
                if (this.clickListener != null) {
                    drawerItem.setOnClickListener(clickListener);
                }
                // Every item row has full width and a fixed height taken from the dimens
                // resources.
                int height = viewGroup.getResources().getDimensionPixelOffset(R.dimen.drawer_item_height);
                drawerItem.setLayoutParams(new RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT, height
                ));

                return new ESViewHolderItem(drawerItem);
            }
            case TYPE_TITLE: {
                View view = layoutInflater.inflate(R.layout.navigation_title_item, viewGroup, false);
                return new ESViewHolderTitle(view);
            }
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        switch (type) {
            case TYPE_ITEM: {
                NavigationItemData itemData = data.get(position);
                ESViewHolderItem holderInList = (ESViewHolderItem) holder;
                holderInList.drawerItem.setIcon(itemData.getIconResId());
                holderInList.drawerItem.setName(itemData.getNameResId());
                holderInList.drawerItem.setComment(itemData.getComment());
                // A null or empty comment hides the comment view, so the row shows only its name.
                if (TextUtils.isEmpty(itemData.getComment())) {
                    holderInList.drawerItem.setCommentVisibility(View.GONE);
                } else {
                    holderInList.drawerItem.setCommentVisibility(View.VISIBLE);
                }

                holderInList.drawerItem.setOptionVisibility(itemData.isHasOption() ? View.VISIBLE : View.GONE);
                if (itemData.isHasOption()) {
                    holderInList.drawerItem.setOptionName(itemData.getOptionNameResId());
                    // Uses the same listener as the row click, with the currently bound adapter
                    // position stored as the option view's tag.
                    holderInList.drawerItem.setOptionClickListener(clickListener, holderInList.getAdapterPosition());
                } else {
                    holderInList.drawerItem.setOptionName(null);
                    holderInList.drawerItem.setOptionClickListener(null, -1);
                }

                // The add-cloud row is shown in capitals. Every other row is set back to white
                // text and normal case, because a recycled holder may have shown the add-cloud row
                // before.
                if (itemData.getDirection() == UISection.CloudManager) {
                    holderInList.drawerItem.setAllCaps(true);
                } else {
                    holderInList.drawerItem.setColor(R.color.white);
                    holderInList.drawerItem.setAllCaps(false);
                }

                // Marks only the row at selectedItem as selected.
                holderInList.drawerItem.setSelected(position == selectedItem);
            }
            break;
            case TYPE_TITLE:
                NavigationItemData itemData = data.get(position);
                ESViewHolderTitle holderInList = (ESViewHolderTitle) holder;
                holderInList.setTitle(itemData.getNameResId());
                // Applies the stored alpha so that titles bound after a setTitlesAlpha call match
                // the ones already visible.
                holderInList.setTitlesAlpha(titlesAlpha);
                break;
            default:
                break;
        }
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public NavigationItemData getItemData(int position) {
        // Position 0, any out-of-range position and a missing list all give null; in init's
        // layout, position 0 is always a title.
        if (data == null || position > data.size() - 1 || position <= 0) {
            return null;
        }
        return data.get(position);
    }

    /**
     * Returns the first row whose cloud type matches. Title rows and non-cloud rows have a null
     * cloud type and never match.
     */
    public NavigationItemData getItemData(CloudStorages cloudType) {
        if (data == null) {
            return null;
        }
        for (NavigationItemData item : data) {
            if (cloudType.equals(item.getCloudType())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns the first row in that section. Title rows have a null direction and never match.
     */
    public NavigationItemData getItemData(UISection section) {
        if (data == null) {
            return null;
        }
        for (NavigationItemData item : data) {
            if (section.equals(item.getDirection())) {
                return item;
            }
        }
        return null;
    }

    public int getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(int selectedItem) {
        this.selectedItem = selectedItem;
    }

    /**
     * Both fields are compared by identity and both must match, so a non-cloud row is found by
     * passing a null cloudType. Returns -1 when there is no match or no list.
     */
    public int findItemPosition(UISection direction, CloudStorages cloudType) {
        if (data == null) return -1;
        for (int i = 0; i < data.size(); i++) {
            NavigationData.NavigationItemData item = data.get(i);
            if (item.getDirection() == direction &&
                    item.getCloudType() == cloudType) {
                return i;
            }
        }
        return -1;
    }

    public static class ESViewHolderItem extends RecyclerView.ViewHolder {
        /**
         * This is the row view itself, since onCreateViewHolder passes a DrawerItem as the
         * holder's root.
         */
        private DrawerItem drawerItem;

        public ESViewHolderItem(View view) {
            super(view);
            drawerItem = (DrawerItem) view;
        }

    }

    public static class ESViewHolderTitle extends RecyclerView.ViewHolder {
        private TextView title;

        public ESViewHolderTitle(View view) {
            super(view);
            Typeface typeface = TypeFaces.get(view.getContext(), "fonts/Roboto-Regular.ttf");
            // The root of navigation_title_item must itself be a TextView for this cast to work.
            title = (TextView) view;
            title.setTypeface(typeface);
        }

        public void setTitle(int resId) {
            title.setText(resId);
        }

        public void setTitle(String text) {
            title.setText(text);
        }

        public void setTitlesAlpha(float alpha) {
            title.setAlpha(alpha);
        }

    }

    /**
     * Scans every row on each call; the positions are not cached.
     */
    private List<Integer> findTitlesPositions() {
        List<Integer> titles = new ArrayList<>();
        for (int i = 0; i < getItemCount(); i++) {
            if (getItemViewType(i) == NavigationAdapter.TYPE_TITLE) {
                titles.add(i);
            }
        }
        return titles;
    }

    public void setTitlesAlpha(float alpha) {
        this.titlesAlpha = alpha;
        List<Integer> titles = findTitlesPositions();
        for (int title : titles) {
            // findViewByPosition returns only views that are currently laid out. If any title has
            // no view, the whole list is rebound instead, and onBindViewHolder then applies
            // titlesAlpha to every title.
            View view = recyclerView.getLayoutManager().findViewByPosition(title);
            if (view == null) {
                notifyDataSetChanged();
                break;
            }
            view.setAlpha(alpha);
        }
    }

    public void setTitlesVisibility(int visibility) {
        List<Integer> titles = findTitlesPositions();
        for (int title : titles) {
            View view = recyclerView.getLayoutManager().findViewByPosition(title);
            view.setVisibility(visibility);
        }
    }


    /**
     * Sets the row for a linked cloud to its free and total space text, and rebinds only that row
     * when the text actually changed. An unknown cloud gives index -1, so getItemData returns null
     * and nothing happens.
     */
    public void updateCloudInfo(CloudStorages cloudType, CloudInfo info) {
        int index = findItemPosition(UISection.Cloud, cloudType);
        NavigationItemData item = getItemData(index);
        if (item != null) {
            String memory = StorageUtils.getStorageFreeAndTotalSpace(info.getFreeSpace(), info.getTotalSpace());
            if (!item.getComment().equalsIgnoreCase(memory)) {
                item.setComment(memory);
                notifyItemChanged(index);
            }
        }
    }

    public void updateOperationsSection() {
        NavigationItemData item = getItemData(UISection.Operations);
        int index = data.indexOf(item);
        // Builds a fresh operations row from the receiver held by the current row's command, which
        // recomputes the running and failure counts, and puts it at the same position.
        NavigationItemData newItem = NavigationData.makeOperationsItemData(item.getCommand().getNavigationCommandReceiver());
        data.set(index, newItem);
        if (index > -1) {
            notifyItemChanged(index);
        }
    }

    public float getTitlesAlpha() {
        return titlesAlpha;
    }
}
