/*
 * Shows a popup of tappable action items beside an anchor view, choosing placement, arrow and
 * entry animation from where the anchor sits on screen. Callers add ActionItem objects with
 * addActionItem, may pick an animation with setAnimStyle, then call show. show rebuilds one
 * inflated row per item in the track, measures the content, works out x and y, shows the matching
 * arrow and animation, and opens the window. Dismissing, including through any row click, empties
 * the item list, so items must be added again before the next show.
 */
package com.solsaren.GreetingRt;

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

/**
 * Popup window showing a list of action items next to an anchor view.
 */
public class QuickActionActivity extends CustomePopupWindow {

	//arrow view of top
	private final ImageView mArrowDown;
	//arrow view of bottom
	private final ImageView mArrowUp;
	//inflater of layout
	private final LayoutInflater mInflater;
	//Content view
	private final View mRoot;
	//scroller contains action list
	private ScrollView mScroller;
	/**
	 * Scroller height from the inflated layout, captured once so show can restore it after an
	 * earlier show lowered it to fit the screen.
	 */
	private final int mScrollerHeight;
	//list of action items;
	private ArrayList<ActionItem> mActionList = new ArrayList<ActionItem>();
	
	//Layout of array items of action items
	private ViewGroup mTrack;
	//animation style
	private int mAnimStyle;
	
	// animation types
	public static final int ANIM_GROW_FRAOM_RIGHT = 2;
	public static final int ANIM_GROW_FROM_LEFT = 1;
	public static final int ANIM_AUTO = 5;
	public static final int ANIM_GROW_FROM_CENTER = 3;
	public static final int ANIM_REFLECT = 4;

	private final Context mContext;

	public QuickActionActivity(View anchor) {
		super(anchor);
		
		mContext = anchor.getContext();

		mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		//init content view
		mRoot = (ViewGroup) mInflater.inflate(R.layout.popup, null);
		//get arrow view
		mArrowDown = (ImageView) mRoot.findViewById(R.id.arrow_down);
		mArrowUp = (ImageView) mRoot.findViewById(R.id.arrow_up);
		//set content view
		setContentView(mRoot);
		//get layout contains action items
		mTrack = (ViewGroup) mRoot.findViewById(R.id.tracks);
		mScroller = (ScrollView) mRoot.findViewById(R.id.scroller);
		mScrollerHeight = mScroller.getLayoutParams().height;
		// ANIM_AUTO is the default; setAnimationStyle only calls the window for the five ANIM_
		// values, so any other value given to setAnimStyle leaves the window's animation style as
		// it was.
		mAnimStyle = ANIM_AUTO;
	}

	@Override
	public void dismiss() {
		// Emptying the list means each show lists only items added since the last dismiss.
		mActionList.clear();
		super.dismiss();
	}
	//add a view for every action item to the track
	private void createActionList() {

		for (int iIndex = 0; iIndex < mActionList.size(); iIndex++) 
		{
			String strTitle = mActionList.get(iIndex).getTitle();
			Drawable localDrawable = mActionList.get(iIndex).getIcon();
			View.OnClickListener localOnClickListener = mActionList.get(iIndex).getListener();
			
			View localView = getActionItem(strTitle,localDrawable,localOnClickListener);

			localView.setFocusable(true);
			localView.setClickable(true);

			// Rows build up in the track; show clears it first so repeated shows do not duplicate
			// them.
			mTrack.addView(localView);
		}

	}
	
	//creat a view for every action item
	private View getActionItem(String title, Drawable icon,
			 final View.OnClickListener listener) {
		final LinearLayout container = (LinearLayout) mInflater.inflate(
				R.layout.action_item, null);
		ImageView locImageView = (ImageView) container
				.findViewById(R.id.icon);
		TextView localTextView = (TextView) container
				.findViewById(R.id.title);

		// A null icon or title keeps whatever the action_item layout supplies.
		if (icon != null) 
		{
			locImageView.setImageDrawable(icon);
		}

		if (title != null) 
		{
			localTextView.setText(title);
		}

		if (listener != null) 
		{
			// The handler hands the row container to the item's listener and then dismisses the
			// popup, which also clears the action list; rows with no listener get no click
			// handler.
			container.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					listener.onClick(container);
					QuickActionActivity.this.dismiss();
				}
			});
		}
		return container;
	}

	private void setAnimationStyle(int screenWidth, int requestedX,
			boolean bOnTop) {
		
		//animation style id
		int popUpLeft = R.style.Animations_PopUpMenu_Left;
		int popUpcenter = R.style.Animations_PopUpMenu_Center;
		int popDownRight = R.style.Animations_PopDownMenu_Right;

		// requestedX is the anchor centre in screen coordinates, and only ANIM_AUTO uses arrowPos;
		// with a 480 px screen the quarter is 120, so arrowPos up to 120 picks left, 121 to 359
		// picks centre, and 360 or more picks right. bOnTop selects the PopUp styles, otherwise
		// the PopDown ones.
		int arrowPos = requestedX - mArrowUp.getMeasuredWidth() / 2;

		switch (mAnimStyle) {
		case ANIM_GROW_FROM_LEFT:
			mWindow
					.setAnimationStyle((bOnTop) ? popUpLeft
							: R.style.Animations_PopDownMenu_Left);
			break;

		case ANIM_GROW_FRAOM_RIGHT:
			mWindow
					.setAnimationStyle((bOnTop) ? R.style.Animations_PopUpMenu_Right
							: R.style.Animations_PopDownMenu_Right);
			break;

		case ANIM_GROW_FROM_CENTER:
			mWindow
					.setAnimationStyle((bOnTop) ? R.style.Animations_PopUpMenu_Center
							: R.style.Animations_PopDownMenu_Center);
			break;

		case ANIM_REFLECT:
			mWindow
					.setAnimationStyle((bOnTop) ? R.style.Animations_PopUpMenu_Reflect
							: R.style.Animations_PopDownMenu_Reflect);
			break;

		case ANIM_AUTO:
			if (arrowPos <= screenWidth / 4) {
				mWindow
						.setAnimationStyle((bOnTop) ? popUpLeft
								: R.style.Animations_PopDownMenu_Left);
			} else if (arrowPos > screenWidth / 4
					&& arrowPos < 3 * (screenWidth / 4)) {
				mWindow
						.setAnimationStyle((bOnTop) ? popUpcenter
								: R.style.Animations_PopDownMenu_Center);
			} else {
				mWindow
						.setAnimationStyle((bOnTop) ? R.style.Animations_PopUpMenu_Right
								: popDownRight);
			}
			break;
		}
	}

	/**
	 * Set Arrow position down_arrow or top_arrow
	 * @param whichArrow
	 * @param requestedX
	 */
	private void showArrow(int whichArrow, int  requestedX) {
		// R.id.arrow_up shows the up arrow and bg_up, any other id shows the down arrow and
		// bg_down; the other arrow is made invisible, so it still takes up its space.
		final View showArrow = (whichArrow == R.id.arrow_up) ? mArrowUp
				: mArrowDown;
		final View hideArrow = (whichArrow == R.id.arrow_up) ? mArrowDown
				: mArrowUp;

		final int arrowWidth = mArrowUp.getMeasuredWidth();

		showArrow.setVisibility(View.VISIBLE);

		if (whichArrow == R.id.arrow_up)
		{
			mScroller.setBackgroundResource(R.drawable.bg_up);
		}
		else
		{
			mScroller.setBackgroundResource(R.drawable.bg_down);
		}

		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) showArrow.getLayoutParams();

		// requestedX is relative to the popup's left edge, so this centres the arrow on it; x 170
		// with a 20 px arrow gives margin 160. The width is read from the up arrow for either
		// arrow.
		param.leftMargin = requestedX - arrowWidth / 2;

		hideArrow.setVisibility(View.INVISIBLE);
	}

	/**
	 * add a action item to list
	 * @param actionItem
	 */
	public void addActionItem(ActionItem actionItem)
	{
		mActionList.add(actionItem);
	}

	/**
	 * set the animation style of the popup
	 */
	public void setAnimStyle(int animStyle) 
	{
		mAnimStyle = animStyle;
	}

	/**
	 * Calc rect of action view and show the popup
	 */
	public void show() {
		// preShow comes from the base class and runs before any of the measuring here.
		preShow();

		// the rect of anchor layout
		int location[] = new int[2];

		mAnchor.getLocationOnScreen(location);

		Rect rtAnchor = new Rect(location[0], location[1], location[0]
				+ mAnchor.getWidth(), location[1] + mAnchor.getHeight());

		//create action item list
		mTrack.removeAllViews();
		createActionList();
		mRoot.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		// Restore the layout height before measuring, since a prior show may have lowered it to
		// fit the room above or below the anchor.
		ViewGroup.LayoutParams scrollerLp = mScroller.getLayoutParams();
		scrollerLp.height = mScrollerHeight;
		mScroller.setLayoutParams(scrollerLp);
		// UNSPECIFIED specs let the content report its natural size, which drives the placement
		// below.
		mRoot.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

		int iRootWidth = mRoot.getMeasuredWidth();
		int iRootHeight = mRoot.getMeasuredHeight();

		// the screen width, height
		int iScreenWidth = mWindowManager.getDefaultDisplay().getWidth();
		int iScreenHeight = mWindowManager.getDefaultDisplay().getHeight();

		int xPos;

		// If the popup would run past the right edge, its right edge is lined up with the
		// anchor's; screen 480, anchor left 400 and width 60, content 200 wide gives xPos 260 and
		// a right edge at 460. An anchor wider than the content centres the popup on it; otherwise
		// the left edges line up.
		if ((rtAnchor.left + iRootWidth) > iScreenWidth) 
		{
			xPos = rtAnchor.left - (iRootWidth - mAnchor.getWidth());
		} 
		else 
		{
			if (mAnchor.getWidth() > iRootWidth) 
			{
				xPos = rtAnchor.centerX() - (iRootWidth / 2);
			} 
			else 
			{
				xPos = rtAnchor.left;
			}
		}

		int dyTop = rtAnchor.top;
		int dyBottom = iScreenHeight - rtAnchor.bottom;
		// The popup goes on whichever side of the anchor has more room; a tie puts it below.
		boolean bOnTop = (dyTop > dyBottom) ? true : false;

		int yPos;
		if (bOnTop) 
		{
			// If the content is taller than the room above, the popup is pinned at y 15 and the
			// scroller's layout height is set to the room above less the anchor height.
			if (iRootHeight > dyTop) 
			{
				yPos = 15;
				ViewGroup.LayoutParams l = mScroller.getLayoutParams();
				l.height = dyTop - mAnchor.getHeight();
			} 
			else 
			{
				yPos = rtAnchor.top - iRootHeight;
			}
		} 
		else 
		{
			// Below the anchor, content taller than the room below has its scroller height cut to
			// that room.
			yPos = rtAnchor.bottom;

			if (iRootHeight > dyBottom) 
			{
				ViewGroup.LayoutParams l = mScroller.getLayoutParams();
				l.height = dyBottom;
			}
		}

		// Above the anchor the down arrow points at it, below it the up arrow; the x passed is the
		// anchor centre relative to the popup.
		showArrow(((bOnTop) ? R.id.arrow_down : R.id.arrow_up), rtAnchor
				.centerX()
				- xPos);

		setAnimationStyle(iScreenWidth, rtAnchor.centerX(), bOnTop);

		mWindow.showAtLocation(mAnchor, Gravity.NO_GRAVITY, xPos, yPos);
	}
}
