/*
 * Shows a popup menu of action rows next to an anchor view, built on the inherited popup window.
 * Callers add ActionItem entries, may pick an animation style, then call show(). show() rebuilds
 * the rows from the list, measures the content, places the popup beside and above or below the
 * anchor, points an arrow at the anchor's centre and opens the window. Clicking a row runs its
 * listener and dismisses the popup, and dismiss() empties the item list, so items must be added
 * again before each show().
 */
package com.solsaren.MstPR;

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

	private final View mRoot;
	private final ImageView mArrowUp;
	private final ImageView mArrowDown;
	private final LayoutInflater mInflater;
	private final Context mContext;
	private ScrollView mScroller;
	/**
	 * Scroller height from the inflated layout. show() puts it back each time because placement
	 * can shrink the scroller's layout params in place.
	 */
	private final int mScrollerHeight;
	private ViewGroup mTrack;
	
	/**
	 * Entries turned into rows by createActionList(); dismiss() empties it.
	 */
	private ArrayList<ActionItem> mActionList = new ArrayList<ActionItem>();
	
	public static final int ANIM_GROW_FRAOM_RIGHT = 2;
	public static final int ANIM_GROW_FROM_LEFT = 1;
	public static final int ANIM_GROW_FROM_CENTER = 3;
	public static final int ANIM_AUTO = 5;
	public static final int ANIM_REFLECT = 4;

	/**
	 * One of the ANIM_ constants, ANIM_AUTO by default. A value matching none of them leaves the
	 * window's animation style untouched, since the switch has no default branch.
	 */
	private int mAnimStyle;
	
	public QuickActionActivity(View anchor) {
		super(anchor);

		mContext = anchor.getContext();
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mRoot = (ViewGroup) mInflater.inflate(R.layout.popup, null);
		mArrowDown = (ImageView) mRoot.findViewById(R.id.arrow_down);
		mArrowUp = (ImageView) mRoot.findViewById(R.id.arrow_up);
		
		setContentView(mRoot);
		
		mTrack = (ViewGroup) mRoot.findViewById(R.id.tracks);
		mScroller = (ScrollView) mRoot.findViewById(R.id.scroller);
		mScrollerHeight = mScroller.getLayoutParams().height;
		mAnimStyle = ANIM_AUTO;

	}
	
	public void dismiss() {
		mActionList.clear();
		super.dismiss();
	}
	
	private void createActionList() {
		View view;
		String title;
		Drawable icon;
		View.OnClickListener listener;
		// Drops rows from an earlier show() so the items are not added twice.
		mTrack.removeAllViews();
		for(int iIndex = 0; iIndex < mActionList.size(); iIndex++) {
			title = mActionList.get(iIndex).getTitle();
			icon = mActionList.get(iIndex).getIcon();
			listener = mActionList.get(iIndex).getListener();
			view = getActionItem(title, icon, listener);
			view.setFocusable(true);
			view.setClickable(true);
			mTrack.addView(view);
		}
	}
	/**
	 * Inflates one row. A null icon or title keeps what the layout already shows, and a null
	 * listener leaves the row without a click handler.
	 */
	private View getActionItem(final String title, final Drawable icon, final View.OnClickListener listener) {
		final LinearLayout container = (LinearLayout) mInflater.inflate(R.layout.action_item, null);
		
		ImageView locImageView = (ImageView) container.findViewById(R.id.icon);
		TextView localTextView = (TextView) container.findViewById(R.id.title);
		
		if(icon != null) {
			locImageView.setImageDrawable(icon);
		}
		
		if(title != null) {
			localTextView.setText(title);
		}
		
		if(listener != null) {
			container.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Runs the item's listener with the row view, then closes the popup, which
					// also clears the item list.
					listener.onClick(container);
					QuickActionActivity.this.dismiss();

				}
				
			});
		}

		return container;

	}
	private void setAnimationStyle(int screenWidth, int requestedX, boolean bOnTop) {
		int iPopUpLeft = R.style.Animations_PopUpMenu_Left; 
		int iPopUpCenter = R.style.Animations_PopUpMenu_Center;
		int iPopDownRight = R.style.Animations_PopDownMenu_Right;
		int arrowPos = requestedX - mArrowUp.getMeasuredWidth()/2;
		switch(mAnimStyle)
		{
		case ANIM_GROW_FROM_LEFT :
			mWindow.setAnimationStyle(bOnTop ? iPopUpLeft : R.style.Animations_PopDownMenu_Left);
			break;
		case ANIM_GROW_FRAOM_RIGHT :
			mWindow.setAnimationStyle(bOnTop ? R.style.Animations_PopUpMenu_Right: R.style.Animations_PopDownMenu_Right);
			break;
		case ANIM_GROW_FROM_CENTER :
			mWindow.setAnimationStyle(bOnTop ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
			break;

		case ANIM_REFLECT :
			mWindow.setAnimationStyle(bOnTop ? R.style.Animations_PopUpMenu_Reflect : R.style.Animations_PopDownMenu_Reflect);
			break;
		case ANIM_AUTO :
			// requestedX is the anchor centre in screen coordinates, less half the arrow width.
			// With screen width 480 and arrow width 20, a centre of 100 gives 90 <= 120 (left),
			// 300 gives 290, which lies between 120 and 360 (center), and 400 gives 390 (right).
			if(arrowPos <= screenWidth / 4)
			{
				mWindow.setAnimationStyle(bOnTop ? iPopUpLeft : R.style.Animations_PopDownMenu_Left);
			}
			else if(arrowPos > screenWidth/4 && arrowPos < 3 * (screenWidth/4))
			{
				mWindow.setAnimationStyle(bOnTop ? iPopUpCenter :R.style.Animations_PopDownMenu_Center);
			}
			else
			{
				mWindow.setAnimationStyle(bOnTop ? R.style.Animations_PopUpMenu_Right : iPopDownRight);
			}
			
			break;
		}
	}

	
	/**
	 * requestedX is the anchor centre measured from the popup's left edge, and the left margin
	 * puts the arrow's centre there. The up arrow's width is used for both arrows. INVISIBLE keeps
	 * the hidden arrow's space in the layout.
	 */
	private void showArrow(int whichArrow, int requestedX) {
		final View showArrow = (whichArrow == R.id.arrow_up) ? mArrowUp : mArrowDown;
		final View hideArrow = (whichArrow == R.id.arrow_up) ? mArrowDown : mArrowUp;
		int arrowWidth = mArrowUp.getMeasuredWidth();
		showArrow.setVisibility(View.VISIBLE);
		if(whichArrow == R.id.arrow_up)
		{
			mScroller.setBackgroundResource(R.drawable.bg_up);
		}
		else
		{
			mScroller.setBackgroundResource(R.drawable.bg_down);
		}
		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) showArrow.getLayoutParams();
		param.leftMargin = requestedX - arrowWidth/2;
		hideArrow.setVisibility(View.INVISIBLE);
	}

	public void addActionItem(ActionItem actionItem) {
		mActionList.add(actionItem);
	}
	
	public void setAnimStyle(int animStyle) {
		this.mAnimStyle = animStyle;
	}
	
	public void show() {
		preShow();
		int xPos,yPos;
		int[] location = new int[2];
		mAnchor.getLocationOnScreen(location);
		Rect rtAnchor = new Rect(location[0], location[1], location[0] + mAnchor.getWidth(), location[1] + mAnchor.getHeight());
		
		createActionList();
		mRoot.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		ViewGroup.LayoutParams scrollerLp = mScroller.getLayoutParams();
		// Restores the layout height, because an earlier show() may have shrunk these same params.
		scrollerLp.height = mScrollerHeight;
		mScroller.setLayoutParams(scrollerLp);
		// UNSPECIFIED specs give the content's natural size, which the placement below relies on.
		mRoot.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int iRootWidth = mRoot.getMeasuredWidth();
		int iRookHeight = mRoot.getMeasuredHeight();
		
		int iScreenWidth = mWindowManager.getDefaultDisplay().getWidth();
		int iScreenHeight = mWindowManager.getDefaultDisplay().getHeight();
		
		// The popup would run off the right edge, so its right edge is lined up with the anchor's.
		// Example: screen 480, anchor left 400 and width 60, popup 200 gives xPos 260, with the
		// popup ending at 460.
		if((rtAnchor.left + iRootWidth) > iScreenWidth)
		{
			xPos = rtAnchor.left - (iRootWidth - mAnchor.getWidth());
		}
		else
		{	
			// A popup narrower than the anchor is centred on it; otherwise it starts at the
			// anchor's left edge.
			if(mAnchor.getWidth() > iRootWidth)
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
		
		// Show above the anchor when there is more room there, shrinking the scroller if it does not fit
		boolean bOnTop = (dyTop > dyBottom) ? true : false;
		if(bOnTop)
		{
			// Too tall for the space above, so the scroller is cut to that space minus the anchor
			// height.
			if(iRookHeight > dyTop)
			{
				yPos = 15;
				ViewGroup.LayoutParams lp = mScroller.getLayoutParams();
				lp.height = dyTop - mAnchor.getHeight();
			}
			else
			{
				yPos = rtAnchor.top - iRookHeight;
			}
		}
		else
		{
			yPos = rtAnchor.bottom;
			// The popup always starts at the anchor's bottom; the scroller is cut to the space
			// below if the content is taller.
			if(iRookHeight > dyBottom)
			{
				ViewGroup.LayoutParams lp = mScroller.getLayoutParams();
				lp.height = dyBottom;
				
			}
		}
		
		// Above the anchor the down arrow points at it; below the anchor the up arrow does.
		showArrow(bOnTop ? R.id.arrow_down : R.id.arrow_up, rtAnchor.centerX() - xPos);
		setAnimationStyle(iScreenWidth, rtAnchor.centerX(), bOnTop);
		mWindow.showAtLocation(mAnchor, Gravity.NO_GRAVITY, xPos, yPos);
	}
	}
