/*
 * An image-only single action button. Every constructor ends in init, which applies the shared
 * action background, equal padding on all sides and the same fixed id that
 * SingleActionViewWithText uses, so the menu finds either kind of button by one id.
 */
package com.pridefen.uem.encryption.multiselectmenu;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pridefen.uem.encryption.R;

public class SingleActionView extends ImageView {

	public SingleActionView(Context context) {
		super(context);
		init();
	}

	public SingleActionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SingleActionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public SingleActionView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	public void init() {
		setBackgroundResource(R.drawable.multiselect_menu_action_background);
        // The padding is read from a dimension in pixels and insets the icon inside the
        // background.
        final int padding=getResources().getDimensionPixelSize(R.dimen.multiselect_menu_single_action_padding);
        setPadding(padding,padding,padding,padding);
		setId(R.id.multiselect_menu_single_action);
	}

}
