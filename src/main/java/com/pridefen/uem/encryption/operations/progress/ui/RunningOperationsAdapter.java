/*
 * RecyclerView adapter that shows one row per running operation: icon, title, comment, start time
 * as HH:mm:ss, and a progress bar. setData swaps in a copy of the list and redraws every row. The
 * click listener is attached to each row's action view when the holder is created, and every bind
 * tags that view with the row's OperationType so the listener can tell which operation was
 * clicked.
 */
package com.pridefen.uem.encryption.operations.progress.ui;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.log.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RunningOperationsAdapter extends RecyclerView.Adapter<RunningOperationsAdapter.RunningItemViewHolder> {

    /**
     * 24-hour clock; the formatter uses the default time zone, so times show in local time.
     */
    private static final String DATA_FORMAT_PATTERN = "HH:mm:ss";

    private List<OperationProgressInfo> runningOperations = new ArrayList<>();
    private View.OnClickListener clickListener;

    @Override
    public RunningItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflate the custom layout
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.running_item, null);

        // The row is inflated with a null parent, so its root layout params are lost; they are set
        // here with full width and a fixed height.
        int operationListItemHeight = itemView.getResources().getDimensionPixelSize(R.dimen.list_item_height);

        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, operationListItemHeight);
        itemView.setLayoutParams(params);

        // Return a new holder instance
        RunningItemViewHolder viewHolder = new RunningItemViewHolder(itemView);
        // The listener is read when the holder is created, so setClickListener must be called
        // first; holders made earlier keep the listener they had.
        viewHolder.actionView.setOnClickListener(clickListener);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RunningItemViewHolder holder, int position) {

        // Rejects positions outside 0..size-1 (for three items, 0 to 2), which leaves the holder
        // showing its previous content.
        if (position < 0 || position > runningOperations.size() - 1) {
            return;
        }
        OperationProgressInfo info = runningOperations.get(position);

        holder.operationIconView.setImageBitmap(info.getLargeIcon());

        holder.operationTitleView.setText(info.getContentTitle());

        // OperationProgressInfo ignores the time-left argument, so 0 is passed.
        holder.operationCommentView.setText(info.getContentText(0));

        SimpleDateFormat format = new SimpleDateFormat(DATA_FORMAT_PATTERN);
        Log.i("pridefen.encryption", this.getClass().getSimpleName() + " operation: " + info.getOperation() + ", starttime: " + info.getStartTime());
        // The start time is read as epoch milliseconds; for example 0 would show midnight UTC
        // converted to local time.
        holder.operationStartTimeView.setText(format.format(new Date(info.getStartTime())));

        // Max is set before progress because ProgressBar clamps progress to the current max, which
        // would cut a value above the old max.
        holder.operationProgressBarView.setMax(info.getMaxProgress());
        holder.operationProgressBarView.setProgress(info.getCurrentProgress());

        // Ties the clickable view to this row's operation; a recycled holder gets its tag replaced
        // on each bind.
        holder.actionView.setTag(info.getOperation());
    }

    @Override
    public int getItemCount() {
        return runningOperations.size();
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setData(List<OperationProgressInfo> runningOperations) {
        // Copies the list so later changes by the caller cannot reach the adapter without a
        // notify.
        this.runningOperations = new ArrayList<>(runningOperations);
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list, so changing it skips notifyDataSetChanged.
     */
    public List<OperationProgressInfo> getData() {
        return runningOperations;
    }

    /**
     * Looks up the child views once per holder, so binds reuse the cached references instead of
     * calling findViewById again.
     */
    public static class RunningItemViewHolder extends RecyclerView.ViewHolder {
        ImageView operationIconView;
        TextView operationTitleView;
        TextView operationCommentView;
        TextView operationStartTimeView;
        ProgressBar operationProgressBarView;
        View actionView;

        public RunningItemViewHolder(View itemView) {
            super(itemView);

            operationIconView = (ImageView) itemView.findViewById(R.id.running_item_icon);
            operationTitleView = (TextView) itemView.findViewById(R.id.running_item_title);
            operationCommentView = (TextView) itemView.findViewById(R.id.running_item_comment);
            operationStartTimeView = (TextView) itemView.findViewById(R.id.running_item_timestamp);
            operationProgressBarView= (ProgressBar) itemView.findViewById(R.id.running_item_progress);
            actionView = itemView.findViewById(R.id.running_item_action);
        }
    }
}
