/*
 * A labelled single action button that inflates the same icon-and-label layout as the grid items;
 * init, called from every constructor, sets the shared single action id and background. The
 * setters look up their child on each call and fill in the label and the icon separately, which is
 * why init in AbstractMultiselectMenu sets both after creating the view.
 */
package com.pridefen.uem.encryption.multiselectmenu;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridefen.uem.encryption.R;

public class SingleActionViewWithText extends FrameLayout {

	public SingleActionViewWithText(Context context) {
		super(context);
		init(context);
	}

	public SingleActionViewWithText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SingleActionViewWithText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public SingleActionViewWithText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context);
	}

	private void init(Context context) {
		// Inflating into this attaches the layout's children directly to this view, where the
		// setters below find them by id.
		LayoutInflater.from(context).inflate(R.layout.multiselect_menu_action, this);
		setId(R.id.multiselect_menu_single_action);
		setBackgroundResource(R.drawable.multiselect_menu_action_background);
	}

    public void setSingleActionName(int nameResId){
        ((TextView) findViewById(R.id.multiselect_action_name)).setText(nameResId);
    }
    
    public void setSingleActionIcon(int iconResId){
    	((ImageView) findViewById(R.id.multiselect_action_icon)).setImageResource(iconResId);
    }

}
