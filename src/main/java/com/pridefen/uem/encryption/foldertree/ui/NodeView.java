/*
 * A tree row that inflates folder_view into itself, with an icon, a name and a progress spinner
 * used while a node expands. It implements Checkable by adding state_checked to its drawable
 * state, so the node_selector background can draw the checked row differently.
 */
package com.pridefen.uem.encryption.foldertree.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pridefen.uem.encryption.R;

public class NodeView extends LinearLayout implements Checkable {

    private ImageView nodeImageView;
    private TextView nodeNameView;
    private ProgressBar expandingProgress;
    private boolean mChecked = false;

    /**
     * Merged into the drawable state while the row is checked.
     */
    private static final int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };

    public NodeView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.folder_view, this);
        nodeImageView = (ImageView) findViewById(R.id.nodeImage);
        nodeNameView = (TextView) findViewById(R.id.nodeName);
        expandingProgress = (ProgressBar) findViewById(R.id.expanding_progress);
        setBackgroundResource(R.drawable.node_selector);
    }

    public NodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.folder_view, this);
        nodeImageView = (ImageView) findViewById(R.id.nodeImage);
        nodeNameView = (TextView) findViewById(R.id.nodeName);
        expandingProgress = (ProgressBar) findViewById(R.id.expanding_progress);
        setBackgroundResource(R.drawable.node_selector);
    }

    public void setNodeImage(int imageId) {
        // Ids of zero or below are ignored, leaving the icon set before in place.
        if (imageId <= 0) {
            return;
        }
        nodeImageView.setImageResource(imageId);
    }

    public void setNodeName(String aNodeName) {
        // A null name leaves the previous text unchanged.
        if (aNodeName == null) {
            return;
        }
        nodeNameView.setText(aNodeName);
    }

    public void setNodeName(int aNodeNameId) {
        if (aNodeNameId <= 0) {
            return;
        }
        nodeNameView.setText(aNodeNameId);
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }


    @Override
    public void setChecked(boolean checked) {
        // The drawable state is refreshed only when the value actually changes.
        if (mChecked != checked) {
            mChecked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot, because mergeDrawableStates writes state_checked into free
        // space in the returned array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    public void setExpandingProgressVisibility(int visibility) {
        this.expandingProgress.setVisibility(visibility);
    }
}
