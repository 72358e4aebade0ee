/*
 * Builds one navigation-drawer row as a ConstraintLayout that inflates navigation_item into itself
 * and keeps references to its icon, name, comment and option child views. Every constructor runs
 * init, so the children exist before any setter is called. The setters then forward text, images,
 * visibility and listeners straight to those children, and their int overloads take resource ids
 * instead of values.
 */
package com.pridefen.uem.encryption.navigationpannel;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.utils.TypeFaces;

public class DrawerItem extends ConstraintLayout {
	private TextView comment;
	private TextView name;
	private TextView optionName;
	private ImageView icon;

	public DrawerItem(Context context) {
		super(context);
		init(context);
	}

	public DrawerItem(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);

	}

	public DrawerItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// Attaching with true makes this layout the parent of the inflated views, so the
		// findViewById calls below search its own children; an id missing from navigation_item
		// would leave that field null.
		LayoutInflater.from(context).inflate(R.layout.navigation_item, this, true);
		// Only the name text gets the medium font; the comment and option views keep the font set
		// in the layout.
		Typeface typeFaceMedium = TypeFaces.get(context, "fonts/Roboto-Medium.ttf");
		icon = (ImageView) this.findViewById(R.id.drawer_item_icon);
		name = (TextView) this.findViewById(R.id.drawer_item_name);
		comment = (TextView) this.findViewById(R.id.drawer_item_comment);
		name.setTypeface(typeFaceMedium);
		optionName = (TextView) this.findViewById(R.id.drawer_item_option);
	}

	public void setIcon(Drawable drawable) {
		icon.setImageDrawable(drawable);
	}

	public void setIcon(int resId) {
		icon.setImageResource(resId);
	}

	public void setName(String sName) {
		name.setText(sName);
	}

	public void setName(int resId) {
		name.setText(resId);
	}

	public void setComment(String sComment) {
		this.comment.setText(sComment);
	}

	public void setComment(int resId) {
		this.comment.setText(resId);
	}

	public void setOptionName(String optionTextName) {
		optionName.setText(optionTextName);
	}

	public void setOptionName(int optionNameResID) {
		optionName.setText(optionNameResID);
	}

	public void setOptionClickListener(View.OnClickListener optionClickListener, int itemPositionInAdapter) {
		// The row's adapter position is stored as the option view's tag, so one listener shared by
		// many rows can read which row's option was tapped; the adapter passes a null listener and
		// -1 to clear both.
		optionName.setTag(itemPositionInAdapter);
		optionName.setOnClickListener(optionClickListener);
	}

	public void setCommentVisibility(int vis) {
		if (vis == View.GONE) {
			ConstraintSet set = new ConstraintSet();
			set.clone(this);
		}
		comment.setVisibility(vis);
	}

	public void setOptionVisibility(int vis) {
		optionName.setVisibility(vis);
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		super.setLayoutParams(params);
	}

	public void setColor(int colorResId){
		// Takes a color resource id, not a color value, and resolves it through the application
		// context rather than this view's own context.
		name.setTextColor(ContextCompat.getColor(EncryptionApplication.getAppContext(), colorResId));
	}

	public void setAllCaps(boolean allCaps) {
		name.setAllCaps(allCaps);
	}
}
