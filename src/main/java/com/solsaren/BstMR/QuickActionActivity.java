/*
 * Shows a popup list of actions beside an anchor view, built from the popup layout, which holds an
 * up arrow, a down arrow and a scrolling track. Callers add ActionItem objects and then call show.
 * show rebuilds one row per item, measures the popup and places it above or below the anchor. It
 * then points the matching arrow at the anchor's center and picks an entry animation. dismiss
 * empties the shared item list, so items must be added again before each later show.
 */
package com.solsaren.BstMR;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.ralvilin.util.CustomePopupWindow;

import java.util.ArrayList;

public class QuickActionActivity extends CustomePopupWindow {
	/**
	 * Style Animation.
	 */
	public static final int ANIM_GROW_FRAOM_RIGHT = 2;
	public static final int ANIM_GROW_FROM_CENTER = 3;
	public static final int ANIM_GROW_FROM_LEFT = 1;
	public static final int ANIM_REFLECT = 4;
	public static final int ANIM_AUTO = 5;
	/**
	 * Items queued by addActionItem; they become views only when show runs, and every dismiss
	 * empties the list.
	 */
	private ArrayList<ActionItem> mActionList;
	private int mAnimStyle;
	private final Context mContext;
	private final ImageView mArrowDown;
	private final ImageView mArrowUp;
	private final LayoutInflater mInflater;
	private final View mRoot;
	private ViewGroup mTrack;
	private ScrollView mScroller;
	/**
	 * Scroller height taken from the inflated layout, kept so each show can undo any shrinking
	 * that an earlier show applied to fit the screen.
	 */
	private final int mScrollerHeight;
	

	/**
	 * Constructor.
	 * 
	 * @param anchor
	 *            {@link View} on where the popup window should be displayed
	 */
	public QuickActionActivity(View anchor) {
		super(anchor);

		mActionList = new ArrayList<ActionItem>();
		mContext = anchor.getContext();
		mInflater = (LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);

		mRoot = (ViewGroup) mInflater.inflate(R.layout.popup, null);

		mArrowDown = (ImageView) mRoot.findViewById(R.id.arrow_down);
		mArrowUp = (ImageView) mRoot.findViewById(R.id.arrow_up);

		setContentView(mRoot);

		mTrack = (ViewGroup) mRoot.findViewById(R.id.tracks);
		mScroller = (ScrollView) mRoot.findViewById(R.id.scroller);
		mScrollerHeight = mScroller.getLayoutParams().height;

		// The default lets setAnimationStyle pick left, center or right growth from where the
		// anchor sits.
		mAnimStyle = ANIM_AUTO;
	}

	@Override
	public void dismiss() {
		// Because the list is cleared here, calling show again without new addActionItem calls
		// gives an empty track.
		mActionList.clear();
		super.dismiss();
	}

	/**
	 * Create a view for each action item and add it into the tracks of the
	 * {@link QuickActionActivity}.
	 */
	private void createActionList() {
		View view;
		String title;
		Drawable icon;
		View.OnClickListener listener;

		// Rows are added to the track in list order.
		for (int i = 0; i < mActionList.size(); i++) {
			title = mActionList.get(i).getTitle();
			icon = mActionList.get(i).getIcon();
			listener = mActionList.get(i).getListener();

			view = getActionItem(title, icon, listener);
            
			view.setFocusable(true);
            view.setClickable(true);

			mTrack.addView(view);
		}
	}

	/**
	 * Get {@link View} to be added to the container of {@link QuickActionActivity}
	 * 
	 * @param title
	 * @param icon
	 * @param listener
	 * @return the inflated action item view
	 */
	private View getActionItem(String title, Drawable icon, View.OnClickListener listener) {
		// A fresh row is inflated on each call; a null icon or title leaves whatever the
		// action_item layout defines.
		LinearLayout container = (LinearLayout) mInflater.inflate(R.layout.action_item, null);

		ImageView img = (ImageView) container.findViewById(R.id.icon);
		TextView text = (TextView) container.findViewById(R.id.title);

		if (icon != null) {
			img.setImageDrawable(icon);
		}

		if (title != null) {
			text.setText(title);
		}

		// With no listener the row gets no click handler, so tapping it neither runs anything nor
		// closes the popup.
		if (listener != null) {
			container.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The caller's listener receives the row container, and the popup closes
					// afterward, which also clears the item list.
					listener.onClick(container);
					QuickActionActivity.this.dismiss();
				}
			});
		}

		return container;
	}

	/**
	 * Set animation style .
	 * 
	 * @param screenWidth
	 * @param requestedX
	 *            : {@link QuickActionActivity} will show on the requested X
	 * @param onTop
	 *            : {@link QuickActionActivity} on top or bottom
	 */
	private void setAnimationStyle(int screenWidth, int requestedX, boolean onTop) {
		// Left edge of an arrow centered on requestedX; only ANIM_AUTO reads it.
		int arrowPos = requestedX - mArrowUp.getMeasuredWidth() / 2;

		// A value that matches no case leaves the window's animation unchanged.
		switch (mAnimStyle) {
		case ANIM_GROW_FROM_LEFT:
			mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
			break;

		case ANIM_GROW_FRAOM_RIGHT:
			mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
			break;

		case ANIM_GROW_FROM_CENTER:
			mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
			break;

		case ANIM_REFLECT:
			mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Reflect : R.style.Animations_PopDownMenu_Reflect);
			break;
		case ANIM_AUTO:
			// Splits the screen into quarters: with width 480, an arrowPos of 120 or less picks
			// left, 360 or more picks right, and anything between, such as 280 from an anchor
			// center of 300 and a 40-pixel arrow, picks center.
			if (arrowPos <= screenWidth / 4) {
				mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
			} else if (arrowPos > screenWidth / 4 && arrowPos < 3 * (screenWidth / 4)) {
				mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
			} else {
				mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
			}
			break;
		}
	}

	/**
	 * Show arrow
	 * 
	 * @param whichArrow
	 *            : arrow type resource id
	 * @param requestedX
	 *            : distance from left screen
	 */
	private void showArrow(int whichArrow, int requestedX) {
		// R.id.arrow_up selects the up arrow; any other id shows the down arrow.
		final View showArrow = (whichArrow == R.id.arrow_up) ? mArrowUp : mArrowDown;
		final View hideArrow = (whichArrow == R.id.arrow_up) ? mArrowDown : mArrowUp;

		// Both arrows are positioned using the up arrow's measured width.
		final int arrowWidth = mArrowUp.getMeasuredWidth();

		showArrow.setVisibility(View.VISIBLE);

		if (whichArrow == R.id.arrow_up) {
			mScroller.setBackgroundResource(R.drawable.bg_up);
		} else {
			mScroller.setBackgroundResource(R.drawable.bg_down);
		}

		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) showArrow.getLayoutParams();
		// requestedX is relative to the popup's left edge, so this centers the arrow over that
		// point.
		param.leftMargin = requestedX - arrowWidth / 2;

		// INVISIBLE rather than GONE keeps the hidden arrow's space in the layout.
		hideArrow.setVisibility(View.INVISIBLE);
	}

	public void addActionItem(ActionItem actionItem) {
		mActionList.add(actionItem);
	}

	/**
	 * Set animation style
	 * 
	 * @param animStyle
	 *            : animation style
	 */
	public void setAnimStyle(int animStyle) {
		mAnimStyle = animStyle;
	}

	/**
	 * Show {@link QuickActionActivity}
	 * 
	 * 
	 */
	public void show() {
		preShow();

		int xPos, yPos;

		int[] location = new int[2];

		mAnchor.getLocationOnScreen(location);

		Rect rect = new Rect(location[0], location[1], location[0] + mAnchor.getWidth(), location[1] + mAnchor.getHeight());

		// Rows are rebuilt from scratch on every show, so rows from an earlier show don't pile up.
		mTrack.removeAllViews();
		createActionList();
		mRoot.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		ViewGroup.LayoutParams scrollerLp = mScroller.getLayoutParams();
		// Restores the original scroller height before measuring, since an earlier show may have
		// shrunk it.
		scrollerLp.height = mScrollerHeight;
		mScroller.setLayoutParams(scrollerLp);
		// UNSPECIFIED on both axes yields the popup's natural size, which the placement below
		// relies on.
		mRoot.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

		final int rootWidth = mRoot.getMeasuredWidth();
		final int rootHeight = mRoot.getMeasuredHeight();

		final int screenWidth = mWindowManager.getDefaultDisplay().getWidth();
		final int screenHeight = mWindowManager.getDefaultDisplay().getHeight();

		// automatically get X coord of popup (top left)
		if ((rect.left + rootWidth) > screenWidth) {
			// When the popup would overflow the right edge, it is right-aligned with the anchor:
			// screen 480, anchor left 400 and width 60, popup width 200 gives xPos 260, so both
			// end at 460.
			xPos = rect.left - (rootWidth - mAnchor.getWidth());
		} else {
			// A popup narrower than the anchor is centered on it; otherwise it starts at the
			// anchor's left edge.
			if (mAnchor.getWidth() > rootWidth) {
				xPos = rect.centerX() - (rootWidth / 2);
			} else {
				xPos = rect.left;
			}
		}

		final int dyTop = rect.top;
		final int dyBottom = screenHeight - rect.bottom;

		// The popup goes on whichever side has more room; a tie puts it below.
		boolean onTop = (dyTop > dyBottom) ? true : false;

		if (onTop) {
			
			if (rootHeight > dyTop) {
				// Too tall for the space above: pin it near the top and shrink the scroller to
				// that space minus the anchor height.
				yPos = 15;
				ViewGroup.LayoutParams params = mScroller.getLayoutParams();
				params.height = dyTop - mAnchor.getHeight();
			} else {
				yPos = rect.top - rootHeight;
			}
		} else {
			yPos = rect.bottom;

			// Below the anchor, the scroller is cut to the remaining space when the popup would
			// run past the bottom.
			if (rootHeight > dyBottom) {
				ViewGroup.LayoutParams l = mScroller.getLayoutParams();
				l.height = dyBottom;
			}
		}

		// Opening upward shows the down arrow and vice versa; the x passed is the anchor's center
		// relative to the popup.
		showArrow(((onTop) ? R.id.arrow_down : R.id.arrow_up), rect.centerX() - xPos);

		// The animation choice uses the anchor's center in screen coordinates.
		setAnimationStyle(screenWidth, rect.centerX(), onTop);

		mWindow.showAtLocation(mAnchor, Gravity.NO_GRAVITY, xPos, yPos);
	}
}
