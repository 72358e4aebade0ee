/*
 * Feeds the result dialog's expandable list, where each OperationResultEntry is one group with
 * exactly one child. A group row shows a title and a pluralised file count. The title comes from
 * the entry's error name, read as a CloudError or a ConflictReason constant depending on whether
 * the entry's first item detail is a cloud item. The child row shows a formatted conflict message
 * built through ConflictItem. getGroupView records the platform row's left padding in
 * itemsPaddingLeft, and getChildView reuses it so child text lines up with the group text; until a
 * group view has been inflated, that value is 0.
 */
package com.pridefen.uem.encryption.operations.result.dialogmanager;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.widget.TextViewCompat;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.operations.result.report.persist.OperationResultEntry;
import com.pridefen.uem.encryption.operations.result.report.persist.OperationResultItemDetails;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GenericResultDialogAdapter extends BaseExpandableListAdapter {

    private Context mContext;
    /**
     * Entries in append order; an entry's index here is its group position.
     */
    private ArrayList<OperationResultEntry> mConflicts;
    /**
     * Stays 0 until getGroupView inflates its first row.
     */
    private int itemsPaddingLeft = 0;

    private int childPaddingTop;
    private int childPaddingBottom;

    public GenericResultDialogAdapter(Context context) {
        this.mContext = context;
        mConflicts = new ArrayList<>();
        // getDimension returns pixels as a float, and the cast truncates, e.g. 8.75 becomes 8.
        childPaddingTop = (int) mContext.getResources().getDimension(R.dimen.expandable_list_child_padding_top);
        childPaddingBottom = (int) mContext.getResources().getDimension(R.dimen.expandable_list_child_padding_top);
    }

    @Override
    public int getGroupCount() {
        return mConflicts.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every group has exactly one child, whatever the entry holds.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mConflicts.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // getChildView does not use this value; it builds its text with the private
        // getErrorDescription below.
        return mConflicts.get(groupPosition).getErrorDescription();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Every group id is 0 and hasStableIds returns false, so the list cannot tell groups apart
        // by id across data changes.
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        TextView resultTitle;
        TextView resultDesc;
        // Views are inflated only when none is recycled; their two TextViews are stored as tags
        // under resource ids so that recycled rows skip findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_expandable_list_item_2, null);
            resultTitle = (TextView) convertView.findViewById(android.R.id.text1);
            // The text appearance is applied only at inflation, so recycled rows keep it without
            // reapplying.
            TextViewCompat.setTextAppearance(resultTitle, android.R.style.TextAppearance_DeviceDefault_Medium);

            resultDesc = (TextView) convertView.findViewById(android.R.id.text2);
            itemsPaddingLeft = convertView.getPaddingLeft();

            convertView.setTag(R.id.operation_result_title, resultTitle);
            convertView.setTag(R.id.operation_result_comment, resultDesc);
        } else {
            resultTitle = (TextView) convertView.getTag(R.id.operation_result_title);
            resultDesc = (TextView) convertView.getTag(R.id.operation_result_comment);
        }
        // Only the first detail decides between the cloud and conflict branches, so the details
        // list must not be empty here.
        OperationResultItemDetails details = mConflicts.get(groupPosition).getResultItemDetails().get(0);
        if (details.isCloudItem()) {
            // Enum.valueOf throws IllegalArgumentException when the stored error name matches no
            // constant of the chosen enum.
            ConflictItem.CloudError cloudError = ConflictItem.CloudError.valueOf(mConflicts.get(groupPosition).getErrorName());
            resultTitle.setText(cloudError.getErrorTitle(mContext));

        } else {
            ConflictItem.ConflictReason conflictReason = ConflictItem.ConflictReason.valueOf(mConflicts.get(groupPosition).getErrorName());
            resultTitle.setText(conflictReason.getErrorTitle(mContext));
        }

        // getQuantityString picks the plural form from numberOfFiles and also inserts it as the
        // format argument, e.g. 1 selects the "one" form and 3 the "other" form with 3 filled in.
        int numberOfFiles = mConflicts.get(groupPosition).getFilesCount();
        String resultDescription = mContext.getResources().getQuantityString(
                R.plurals.operation_complete_message_with_error,
                numberOfFiles,
                numberOfFiles
        );
        resultDesc.setText(resultDescription);

        resultTitle.setTypeface(Typeface.DEFAULT_BOLD);
        // Resources.getColor with a Theme exists only from API 23 (M); older devices use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            resultTitle.setTextColor(mContext.getResources().getColor(R.color.dialog_text_main, mContext.getTheme()));
            resultDesc.setTextColor(mContext.getResources().getColor(R.color.dialog_text_comment, mContext.getTheme()));
        } else {
            resultTitle.setTextColor(mContext.getResources().getColor(R.color.dialog_text_main));
            resultDesc.setTextColor(mContext.getResources().getColor(R.color.dialog_text_comment));
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        LinearLayout errorCommentLayout;
        TextView errorComment;

        // The child row is built in code as a vertical LinearLayout holding one TextView, which is
        // tagged on the layout for reuse.
        if (convertView == null) {
            errorCommentLayout = new LinearLayout(mContext);
            errorCommentLayout.setOrientation(LinearLayout.VERTICAL);

            errorComment = new TextView(mContext);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                errorComment.setTextColor(mContext.getResources().getColor(R.color.dialog_text_comment, mContext.getTheme()));
            } else {
                errorComment.setTextColor(mContext.getResources().getColor(R.color.dialog_text_comment));
            }
            errorCommentLayout.addView(errorComment);

            errorCommentLayout.setTag(R.id.operation_result_child_title, errorComment);
        } else {
            errorCommentLayout = (LinearLayout) convertView;
            errorComment = (TextView) convertView.getTag(R.id.operation_result_child_title);
        }

        // The message is rebuilt on every bind, so recycled child views always show the current
        // group's text.
        errorComment.setText(getErrorDescription(mConflicts.get(groupPosition)));

        // The left inset copies the group row's padding so that child text aligns under the title;
        // the right padding is 0.
        errorCommentLayout.setPadding(itemsPaddingLeft, childPaddingTop, 0, childPaddingBottom);

        return errorCommentLayout;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    @Override
    public void onGroupExpanded(int groupPosition) {

    }

    @Override
    public void onGroupCollapsed(int groupPosition) {

    }

    @Override
    public long getCombinedChildId(long groupId, long childId) {
        // The combined ids are all 0, matching the constant group and child ids above.
        return 0;
    }

    @Override
    public long getCombinedGroupId(long groupId) {
        return 0;
    }

    public void setItems(Collection<OperationResultEntry> conflictItems) {
        // Appends rather than replaces, so calling it twice with the same collection shows every
        // entry twice; notifyDataSetChanged makes the list redraw.
        mConflicts.addAll(conflictItems);
        notifyDataSetChanged();
    }

    public ArrayList<OperationResultEntry> getItems() {
        // Returns the backing list itself, so changes made through it bypass notifyDataSetChanged.
        return mConflicts;
    }

    /**
     * Builds a ConflictItem from the operation, the error name and the first detail, passing true
     * when exactly one detail exists and false when there are more, e.g. three details give false.
     * A null or empty details list falls back to the unknown-reason string.
     */
    private SpannableStringBuilder getErrorDescription(OperationResultEntry conflict) {
        List<OperationResultItemDetails> details = conflict.getResultItemDetails();
        if (details != null && details.size() > 0) {
            ConflictItem conflictItem = new ConflictItem(conflict.getSummary().getOperation(), conflict.getErrorName(), details.get(0));
            if (details.size() == 1) {
                return conflictItem.getConflictMessageFormatted(mContext, true);
            } else if (details.size() > 1) {
                return conflictItem.getConflictMessageFormatted(mContext, false);
            }
        }
        return new SpannableStringBuilder(mContext.getResources().getString(R.string.conflict_reason_unknown));
    }

}
