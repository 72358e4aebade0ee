/*
 * Builds a bottom action bar that shows either one single action button or a grid of secondary
 * actions, and cross-fades between the two. It can also grow the grid to several rows. Subclasses
 * fill the grid through addToSecondaryMenuGrid, set rowCount, install the button through init or
 * setSingleActionButton and assign clickListener; clicks and long clicks on the button go to that
 * listener, which receives this menu so it can open, close, expand or enable it. A latch shared
 * between the UI thread and a Timer thread drops repeated clicks for 400 ms, and releaseRecources
 * drops the view references once the menu is discarded.
 */
package com.pridefen.uem.encryption.multiselectmenu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.v7.widget.GridLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.log.Log;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Base for different Multiselect menu implementations. Handles layout changes
 * to fit actions and states.
 */
public abstract class AbstractMultiselectMenu extends RelativeLayout implements MultiselectMenu, View.OnClickListener,
		Animator.AnimatorListener, View.OnLongClickListener {

	/**
	 * Timer task used for the click latch interval. After a click is handled,
	 * further clicks are ignored until this task fires and allows clicks again.
	 */
	private static class ClickAllowTimerTask extends TimerTask {

		/**
		 * Weak so that a pending task does not keep a discarded menu and its views in memory; if
		 * the menu has been collected first, run does nothing.
		 */
		private WeakReference<AbstractMultiselectMenu> wrMSM;

		public ClickAllowTimerTask(AbstractMultiselectMenu tmpMSM) {
			wrMSM = new WeakReference<AbstractMultiselectMenu>(tmpMSM);

		}

		@Override
		public void run() {
			if (wrMSM.get() != null) {
				// Runs on the Timer's own thread, not the UI thread, and reopens the latch that
				// onClick closed.
				wrMSM.get().areClicksAllowed = true;
			}

		}

	}

	/**
	 * How long onClick ignores further clicks after handling one; long clicks inside this window
	 * are consumed without reaching the listener.
	 */
	private final int CLICK_LATCH_TIME_MS = 400;
	/**
	 * Duration of each alpha fade in openMenu and closeMenu.
	 */
	private final int CROSS_FADE_ANIMATION_TIME_MS = 120;

	private boolean isExpanded = false;
	// single action view
	protected FrameLayout singleActionContainer;
	protected GridLayout secondaryMenuGrid;
	/**
	 * Multiplier for the layout height when expanded; expandMenu multiplies by it and collapseMenu
	 * divides by it, so it must stay at least 1 and must not change between the two calls.
	 */
	protected int       rowCount    = 1;
	/**
	 * Button sizes in dp, read in the constructor from the max size dimensions;
	 * calculateColumsNumber uses the width, and grid cells convert the height back to pixels.
	 */
	protected float		buttonWidthDp = 0;
	protected float		buttonHeightDp = 0;
	private Context mContext;

	/**
	 * Click latch, set false after a handled click and set back to true by ClickAllowTimerTask.
	 */
	private boolean areClicksAllowed = true;

	protected MultiselectMenuClickListener clickListener;
	/**
	 * The menu's own enabled state as reported by isEnabled; setEnabled changes it without calling
	 * View.setEnabled.
	 */
	private boolean enabled;
	protected View singleActionbutton;

	public AbstractMultiselectMenu(Context context,MultiSelectMenuActionHandler actionHandler) {
		super(context);
		this.mContext   = context;
		enabled = true;

		LayoutInflater.from(context).inflate(R.layout.multiselect_menu_layout, this);

		secondaryMenuGrid = (GridLayout) findViewById(R.id.actionmode_over_menu_grid);
		singleActionContainer = (FrameLayout) findViewById(R.id.multiselect_menu_single_action_container);
		// getDimension returns pixels, so dividing by the display density gives dp; for example,
		// 96 px at density 2.0 gives 48 dp, which getActionLayoutParams multiplies back to 96 px.
		buttonHeightDp = mContext.getResources().getDimension(R.dimen.multiselect_menu_buttons_max_height) / Resources.getSystem().getDisplayMetrics().density;
		buttonWidthDp = mContext.getResources().getDimension(R.dimen.multiselect_menu_buttons_max_width) / Resources.getSystem().getDisplayMetrics().density;
		setBackgroundResource(R.color.background_action_mode_pda);

		Log.i("encryption.UI","MultiSelect menu button height = "+buttonHeightDp);
		Log.i("encryption.UI","MultiSelect menu button width = "+buttonWidthDp);

	}

	/**
	 * Open secondary menu grid, hide the single action container with a
	 * cross fade.
	 */
	@Override
	public void openMenu() {
		// The fades only change alpha, and the visibility switch waits for onAnimationEnd, so the
		// container finishes fading before it stops taking space. The null checks cover animations
		// that end after releaseRecources has cleared the fields.
		singleActionContainer.animate().alpha(0f).setDuration(CROSS_FADE_ANIMATION_TIME_MS)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						if (singleActionContainer!=null){
							singleActionContainer.setVisibility(View.GONE);
						}
					}
				}).start();
		

		secondaryMenuGrid.animate().alpha(1f).setDuration(CROSS_FADE_ANIMATION_TIME_MS)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						if (secondaryMenuGrid!=null){
							secondaryMenuGrid.setVisibility(View.VISIBLE);	
						}
					}
				}).start();
		
	}

	/**
	 * Close menu - collapse menu if it is expanded. Show primary menu, hide
	 * Secondary menu grid.
	 */
	@Override
	public void closeMenu() {
		// Collapses first so the height is divided back by rowCount before the single action
		// returns; collapseMenu divides without checking, so it is called here only when the menu
		// is expanded.
		if (isExpanded()) {
			collapseMenu();
		}

		singleActionContainer.animate().alpha(1f).setDuration(CROSS_FADE_ANIMATION_TIME_MS)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						if (singleActionContainer!=null){
							singleActionContainer.setVisibility(View.VISIBLE);
						}
					}
				}).start();
		

		secondaryMenuGrid.animate().alpha(0f).setDuration(CROSS_FADE_ANIMATION_TIME_MS)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						if (secondaryMenuGrid!=null){
							secondaryMenuGrid.setVisibility(View.GONE);	
						}
					}
				}).start();

	}

	/**
	 * Expands secondary menu grid to fit all items in rows. The height is
	 * multiplied by the row count.
	 */
	@Override
	public void expandMenu() {
		// can't expand menu if overflow container not specified
		if (!isExpandable()) {
			// Without the overflow action, ov below would be null and there would be no label to
			// switch.
			return;
		}
		//  menu taller 
		isExpanded = true;
		ViewGroup.LayoutParams params = getLayoutParams();
        // Assumes a fixed pixel height for one row: 56 px with rowCount 3 becomes 168 px, and
        // collapseMenu divides by the same rowCount to get 56 back.
        params.height *= rowCount;
		MultiselectActionView ov = (MultiselectActionView) findViewById(R.id.action_overflow);
		ov.setActionName(R.string.action_less);
		setLayoutParams(params);
	
		
		secondaryMenuGrid.setVisibility(View.VISIBLE);
	}

	/**
	 * Collapse menu - sets the height back to a single row.
	 */
	@Override
	public void collapseMenu() {
		isExpanded = false;
		// The grid stays visible after collapsing and only its height shrinks to one row; integer
		// division reverses expandMenu exactly while rowCount is unchanged.
		secondaryMenuGrid.setVisibility(View.VISIBLE);
		MultiselectActionView ov = (MultiselectActionView) findViewById(R.id.action_overflow);
		ov.setActionName(R.string.action_more);
		ViewGroup.LayoutParams params = getLayoutParams();
		params.height/= rowCount;
		setLayoutParams(params);
	
		
		
	}

	public boolean isExpanded() {
		return isExpanded;
	}

	@Override
	public void onClick(View v) {
		// Clicks that arrive within CLICK_LATCH_TIME_MS of a handled click are dropped.
		if (!areClicksAllowed) {
			return;
		}
		Log.i("encryption.UI","MultiSelectMenu: item with id " + String.valueOf(v.getId()) + " is clicked at "
				+ System.currentTimeMillis());
		// clickListener is not null-checked, so a subclass must assign it before clicks reach this
		// view. The latch closes only after handleClick returns.
		clickListener.handleClick(v, this);
		areClicksAllowed = false;
		(new Timer()).schedule(new ClickAllowTimerTask(this), CLICK_LATCH_TIME_MS);
		Log.i("encryption.UI",	"MultiSelectMenu: item with id " + String.valueOf(v.getId()) + " click was handled "
				+ System.currentTimeMillis());
	}


	@Override
	public boolean onLongClick(View v) {
		if (!areClicksAllowed) {
			// Returning true consumes the long press even when the latch drops it, so Android does
			// not also deliver a click for the same press.
			return true;
		}
		clickListener.handleLongClick(v, this);
		return true;
	}
	
	public void addToSecondaryMenuGrid(View v,int position){
		// A negative position appends the view to the end of the grid; any other value inserts it
		// at that child index.
		if (position>-1){
			secondaryMenuGrid.addView(v,position,getActionLayoutParams());
		}else{
			secondaryMenuGrid.addView(v,getActionLayoutParams());
		}
	}
	
	protected GridLayout.LayoutParams getActionLayoutParams(){
		// UNDEFINED row and column let GridLayout put each added view in the next free cell, and
		// column weight 1 shares the row width equally among the columns; the height is fixed to
		// buttonHeightDp converted to pixels.
		GridLayout.Spec rowSpec = GridLayout.spec(GridLayout.UNDEFINED, GridLayout.TOP);
        GridLayout.Spec colSpec = GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, 1f);
        GridLayout.LayoutParams params = new GridLayout.LayoutParams(rowSpec,colSpec);
        float density = getResources().getDisplayMetrics().density;
        params.height = (int) (buttonHeightDp * density);
		return params;
	}
	

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void setEnabled(boolean isEnabled) {
		// Only the enabled field and the single action button's subtree change, and grid actions
		// keep their own state. singleActionbutton must already be set, which init guarantees.
		enabled = isEnabled;
		singleActionbutton.setEnabled(isEnabled);
		setChildrenEnabled(singleActionbutton, isEnabled);

	}

	public static void setChildrenEnabled(View rootView, boolean enabled) {
		// Recurses depth-first so every descendant, not only the direct children, gets the state.
		// The root itself is not changed here, which is why setEnabled sets it separately.
		if (rootView instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) rootView).getChildCount(); i++) {
				((ViewGroup) rootView).getChildAt(i).setEnabled(enabled);
				setChildrenEnabled(((ViewGroup) rootView).getChildAt(i), enabled);
			}
		}
	}

    public boolean isExpandable() {
        // The grid can grow only after a subclass has added an action with the overflow id.
        return findViewById(R.id.action_overflow)!=null;
    }
	public boolean isLandscapeOrientation() {
        return getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The column count is the current screen width in dp divided by one button's width, truncated;
     * for example, 360 dp / 72 dp gives 5. The parameter shadows the field of the same name.
     */
    protected int calculateColumsNumber (float buttonWidthDp){
        Configuration config = mContext.getResources().getConfiguration();
        int dp = config.smallestScreenWidthDp;
        int widthPixels = config.screenWidthDp; //Set columns according to the screen width
        int retVal = (int) (widthPixels / buttonWidthDp);
        return  retVal;
    }

    protected int calculateRowCount(double itemCount) {
        double rawRowCount = itemCount / calculateColumsNumber(buttonWidthDp);
        double preciseRowCount = new BigDecimal(rawRowCount).setScale(0, RoundingMode.UP).doubleValue();
        // One item past a full row still counts as a single row; otherwise the row count is the
        // ceiling of items over columns. With 5 columns, 6 items give 1 row, 7 give 2 and 12 give
        // 12/5 = 2.4, rounded up to 3.
        return (int) (itemCount - calculateColumsNumber(buttonWidthDp)  < 2 ? 1 : preciseRowCount);
    }

    @Override
	public void onAnimationCancel(Animator animation) {

	}

	@Override
	public void onAnimationEnd(Animator animation) {
		// Hides whichever view has faded to zero alpha, so it no longer takes layout space or
		// receives touches.
		if (singleActionContainer.getAlpha() == 0.0f) {
			singleActionContainer.setVisibility(View.GONE);
		}

		if (secondaryMenuGrid.getAlpha() == 0.0f) {
			secondaryMenuGrid.setVisibility(View.GONE);
		}

	}

	@Override
	public void onAnimationRepeat(Animator animation) {
	}


	private void configureChildView(View primary_actions) {
		// These FrameLayout params are replaced below by grid params that centre the view in its
		// cell, with row and column weight 1 and a fixed button height.
		primary_actions.setLayoutParams(new FrameLayout.LayoutParams(0,0));
		GridLayout.Spec rowSpec = GridLayout.spec(GridLayout.UNDEFINED, GridLayout.TOP,1f);
        GridLayout.Spec colSpec = GridLayout.spec(GridLayout.UNDEFINED, GridLayout.CENTER, 1f);
        GridLayout.LayoutParams params = new GridLayout.LayoutParams(rowSpec,colSpec);
        float density = getResources().getDisplayMetrics().density;
        params.height = (int) (buttonHeightDp * density);
		
		primary_actions.setLayoutParams(params);
	}

		


	@Override
	public void onAnimationStart(Animator animation) {
	}

	public void releaseRecources() {
		// After this, the methods that use these fields would throw; only the null-checked
		// animation listeners tolerate the cleared references, so call it once the menu is
		// discarded.
		mContext=null;
		singleActionContainer = null;
		singleActionbutton = null;
		secondaryMenuGrid = null;
		clickListener = null;

	}
	
	public SingleActionView getDefaultSingleActionView(){
		SingleActionView action = new SingleActionView(getContext());
		action.setImageResource(R.drawable.action_multiselect_mode_toggle);
		return action;
	}
	public FrameLayout.LayoutParams getSingleActionAddLayoutParams(){
		// Sizes the single action to the max button dimensions in pixels and centres it in its
		// container.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				getResources().getDimensionPixelSize(R.dimen.multiselect_menu_buttons_max_width), getResources()
						.getDimensionPixelSize(R.dimen.multiselect_menu_buttons_max_height));
		lp.gravity = Gravity.CENTER;
		return lp;
	}
	
	protected void setSingleActionButton(View v){
		// A null view leaves the current button and the container unchanged.
		if (v==null){
			return;
		}
		singleActionbutton = v;
		singleActionbutton.setOnClickListener(this);
		singleActionbutton.setOnLongClickListener(this);
		// Removing the old children first keeps exactly one single action in the container; both
		// single action view types set the same id.
		singleActionContainer.removeAllViews();
		singleActionContainer.addView(singleActionbutton, getSingleActionAddLayoutParams());
	}
	
	@Override
	public void init(int singleActionNameResId, int singleActionIconResId){
		// NO_TEXT_ONLY_ICON as the name id selects the icon-only view; any other value is used as
		// a string resource for the labelled view.
		if (singleActionNameResId == NO_TEXT_ONLY_ICON){
			SingleActionView action = new SingleActionView(getContext());
			action.setImageResource(singleActionIconResId);
			setSingleActionButton(action);
		}else{
			SingleActionViewWithText actionWText = new SingleActionViewWithText(getContext());
			actionWText.setSingleActionName(singleActionNameResId);
			actionWText.setSingleActionIcon(singleActionIconResId);
			setSingleActionButton(actionWText);			
		}
		// The menu starts disabled until a caller enables it; this call needs the button that was
		// set just above.
		setEnabled(false);
	}

}
