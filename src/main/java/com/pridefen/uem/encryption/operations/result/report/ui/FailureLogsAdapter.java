/*
 * Binds a list of operation result summaries to RecyclerView rows. Every position reports the
 * header view type, so each row is inflated from the log title layout and given a fixed id and the
 * click listener supplied by the fragment. The fragment's click handler matches on that id and
 * maps the row back to a position in the list returned by getData. When a row is bound, its
 * summary supplies everything shown: the operation type picks a title string, the finish time is
 * formatted into separate time and date texts, the statistics text is filled in, and a content
 * generator built from type and time gives the icon. Nothing is shown until setData supplies a
 * list.
 */
package com.pridefen.uem.encryption.operations.result.report.ui;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.operations.result.contentgenerator.notification.OperationResultsContentGenerator;
import com.pridefen.uem.encryption.operations.result.contentgenerator.notification.ResultsContentGeneratorFactory;
import com.pridefen.uem.encryption.operations.result.report.persist.OperationResultSummary;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Simple adapter for RecyclerView in failure logs view
 */

public class FailureLogsAdapter extends RecyclerView.Adapter<FailureLogsAdapter.FailureViewHolder> {

    public static final int TYPE_ENTRY = 0x8a; //138
    public static final int TYPE_HEADER = 0x90;//144

    /**
     * Looks up the five child views once, when the holder is created, so binding only has to set
     * their content.
     */
    public static class FailureViewHolder extends RecyclerView.ViewHolder {
        private ImageView operationIcon;
        private TextView operationName;
        private TextView operationFinishTime;
        private TextView operationFinishDate;
        private TextView statisticsView;

        public FailureViewHolder(View itemView) {
            super(itemView);
            operationIcon = (ImageView) itemView.findViewById(R.id.logs_header_icon);
            operationName = (TextView) itemView.findViewById(R.id.logs_header_operation_name);
            operationFinishTime = (TextView) itemView.findViewById(R.id.logs_header_operation_finishtime);
            operationFinishDate = (TextView) itemView.findViewById(R.id.logs_header_operation_finishdate);
            statisticsView = (TextView) itemView.findViewById(R.id.logs_header_operation_statistics);
        }

        /**
         * There are two icon overloads, so the icon can come from either a drawable resource id or
         * a bitmap.
         */
        public void setOperationIcon(int resId){
            operationIcon.setImageResource(resId);
        }
        public void setOperationIcon(Bitmap bitmap){
            operationIcon.setImageBitmap(bitmap);
        }
        public void setOperationName(String name){
            operationName.setText(name);
        }
        public void setOperationFinishTime(long time){
            // A new formatter is built on each call, using the default locale and time zone; e.g.
            // time 0 in a UTC zone gives "00:00:00" here and "01.01.1970" from
            // setOperationFinishDate.
            SimpleDateFormat dateFormat = new SimpleDateFormat(TIME_PATTERN);
            String finishOperationTime = dateFormat.format(new Date(time));
            operationFinishTime.setText(finishOperationTime);
        }
        public void setOperationFinishDate(long time){
            SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN);
            String finishOperationDate = dateFormat.format(new Date(time));
            operationFinishDate.setText(finishOperationDate);
        }
        public void setStatistics(String statistics){
            statisticsView.setText(statistics);
        }
    }
    /**
     * The listener is attached when a row is inflated, so it must be set before the adapter
     * creates any holders; the fragment sets it before calling setAdapter.
     */
    private View.OnClickListener clickListener;
    private static final String DATE_PATTERN = "dd.MM.yyyy";
    private static final String TIME_PATTERN = "HH:mm:ss";
    private List<OperationResultSummary> data;

    public void setClickListener(View.OnClickListener l){
        this.clickListener = l;
    }
    @Override
    public int getItemViewType(int position) {
        // Because the type is the same for every position, the inflation branch in
        // onCreateViewHolder runs for every row.
        return TYPE_HEADER;
    }

    @Override
    public FailureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View viewItem = null;
        if(viewType == TYPE_HEADER) {
            viewItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.operation_log_title, null);
            // The fragment's onClick switches on this id to recognise a log row.
            viewItem.setId(R.id.failure_log_item);
            viewItem.setOnClickListener(clickListener);
            // Each row is full width and has a fixed height taken from the list_item_height
            // dimension.
            int height = viewItem.getResources().getDimensionPixelSize(R.dimen.list_item_height);
            viewItem.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                    height));
        }
        return new FailureViewHolder(viewItem);
    }

    @Override
    public void onBindViewHolder(FailureViewHolder holder, int position) {
        // data is non-null here, because getItemCount returns 0 while it is null and so no
        // position is bound.
        OperationResultSummary summary = data.get(position);
        ResultsContentGeneratorFactory factory = new ResultsContentGeneratorFactory();
        // The generator is chosen by the operation type and finish time and is used only to get
        // the large icon.
        OperationResultsContentGenerator contentGenerator = factory.getContentGenerator(summary.getOperation(), summary.getFinishTime());
        holder.setOperationName(holder.itemView.getContext().getString(getOperationCompleteTitle(summary.getOperation())));
        holder.setOperationFinishTime(summary.getFinishTime());
        holder.setOperationFinishDate(summary.getFinishTime());
        holder.setStatistics(summary.getStatistics(holder.itemView.getContext()));
        holder.setOperationIcon(contentGenerator.getLargeIconLolliPopStyle());
    }

    @Override
    public int getItemCount() {
        // With no list set yet, the adapter reports an empty list.
        return data != null ? data.size() : 0;
    }

    public void setData(List<OperationResultSummary> logs){
        // A null list is ignored: the previous list stays in place and no refresh is triggered.
        if(logs == null){
            return;
        }
        this.data = logs;
        // This refreshes the whole list rather than individual items.
        notifyDataSetChanged();
    }
    /**
     * Returns a string resource id for the row title. A null type, or any type without a case
     * below, gives operation_unknown; for example, COPY gives operation_copying_complete.
     */
    public int getOperationCompleteTitle(ProgressUtils.OperationType operationType) {

        int resId = R.string.operation_unknown;

        if (operationType == null) {
            return resId;
        }

        switch (operationType) {
            case COPY: {
                resId = R.string.operation_copying_complete;
                break;
            }

            case MOVE: {
                resId = R.string.operation_moving;
                break;
            }

            case UPLOAD: {
                resId = R.string.operation_uploading;
                break;
            }

            case DOWNLOAD: {
                resId = R.string.operation_downloading;
                break;
            }

            case ENCRYPTION: {
                resId = R.string.operation_encryption;
                break;
            }

            case DECRYPTION: {
                resId = R.string.operation_decryption;
                break;
            }

            case OPEN:{
                resId = R.string.operation_open;
                break;
            }
            case DELETION: {
                resId = R.string.operation_delete;
                break;
            }
            case CLOUD_CREATE_FOLDER: {
                resId = R.string.operation_create_folder;
                break;
            }

            case CLOUD_RENAME: {
                resId = R.string.operation_rename;
                break;
            }

            default: {
                resId = R.string.operation_unknown;
                break;
            }
        }

        return resId;
    }

    /**
     * Returns the adapter's own list reference, which the fragment indexes by adapter position
     * when a row is clicked.
     */
    public List<OperationResultSummary> getData() {
        return data;
    }
}
