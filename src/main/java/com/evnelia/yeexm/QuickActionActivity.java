/*
 * Shows a popup list of action items attached to an anchor view. Items queued with addActionItem
 * are turned into inflated rows only when show runs. show then measures the popup, places it
 * horizontally, opens it above or below the anchor (whichever side has more room), shrinks the
 * scroller if space is short, points an arrow at the anchor and picks an animation before
 * displaying it. dismiss empties the queued items, so they must be added again before the next
 * show.
 */
package com.evnelia.yeexm;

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
import com.solsaren.EffectCar.ActionItem;

import java.util.ArrayList;

public class QuickActionActivity extends CustomePopupWindow {
	private final View mRoot;
	private final ImageView mArrowUp;
	private final ImageView mArrowDown;
	private final LayoutInflater mInflater;
	private final Context mContext;
	
	
	private int mAnimStyle;
	public static final int ANIM_GROW_FROM_LEFT 	= 	1;
	public static final int ANIM_GROW_FRAOM_RIGHT 	= 	2;
	public static final int ANIM_GROW_FROM_CENTER	= 	3;
	public static final int ANIM_REFLECT 			= 	4;
	public static final int ANIM_AUTO				= 	5;

	
	private ViewGroup mTrack;
	private ScrollView mScroller;
	/**
	 * The scroller's height from the layout, read once so show can restore it after an earlier
	 * show shrank it.
	 */
	private final int mScrollerHeight;

	// all the action-items
	private ArrayList<ActionItem> mActionList = new ArrayList<ActionItem>();



	
	
	public QuickActionActivity(View mAnchor) {
		super(mAnchor);
	
		
		mContext    = mAnchor.getContext();
		mInflater   = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mRoot       = (ViewGroup) mInflater.inflate(R.layout.popup, null);

		mArrowDown  = (ImageView) mRoot.findViewById(R.id.arrow_down);
		mArrowUp    = (ImageView) mRoot.findViewById(R.id.arrow_up);

		setContentView(mRoot);

		mTrack      = (ViewGroup) mRoot.findViewById(R.id.tracks);
		mScroller   = (ScrollView) mRoot.findViewById(R.id.scroller);
		// Read before any show changes the scroller's height.
		mScrollerHeight = mScroller.getLayoutParams().height;
		
		
		mAnimStyle  = ANIM_AUTO;
	}
	
	
	@Override
	public void dismiss() {
		mActionList.clear();
		super.dismiss();
	}

	private void createActionList() {
		View container;
		String mTitle;
		Drawable mIcon;
		View.OnClickListener mListener;
		
		// Cleared first so that calling show again does not duplicate rows.
		mTrack.removeAllViews();
		for(int iIndex=0; iIndex<mActionList.size(); iIndex++) {
			mTitle = mActionList.get(iIndex).getTitle();
			mIcon = mActionList.get(iIndex).getIcon();
			mListener = mActionList.get(iIndex).getListener();
			
			container = getActionItem(mTitle, mIcon, mListener);
			
			container.setFocusable(true);
			container.setClickable(true);
			mTrack.addView(container);
		}
	}


	
	/**
	 * A null icon or title leaves the layout's default in place. A non-null listener is wrapped so
	 * that it receives the whole row and the popup is dismissed afterwards.
	 */
	private View getActionItem(String title, Drawable icon, View.OnClickListener listener) {
		final LinearLayout container =  (LinearLayout) mInflater.inflate(R.layout.action_item, null); 
		ImageView img 	= (ImageView) container.findViewById(R.id.icon);
		TextView text 	= (TextView) container.findViewById(R.id.title);
		
		if (icon != null) {
			img.setImageDrawable(icon);
		}
		
		if (title != null) {
			text.setText(title);
		}
		
		if (listener != null) {
			container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					listener.onClick(container);
					// Runs after the caller's listener, and it also clears the queued items.
					dismiss();
				}
			});
		}
		return container;
	}
	
	
	private void setAnimationStyle(int screenWidth, int requestedX, boolean onTop) {
		// Only ANIM_AUTO uses this value. With screenWidth 480 the quarter is 120 and the arrow
		// width is 20: requestedX 100 gives 90, which picks Left; 300 gives 290, which picks
		// Center; 400 gives 390, which picks Right.
		int arrowPos = requestedX - mArrowUp.getMeasuredWidth()/2;

		switch (mAnimStyle) {
		case ANIM_GROW_FROM_LEFT:
			mWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
			break;

		case ANIM_GROW_FRAOM_RIGHT:
			mWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);

			break;

		case ANIM_GROW_FROM_CENTER:
			mWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
			break;

		case ANIM_AUTO:
			if (arrowPos <= screenWidth/4) {
				mWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
			} else if (arrowPos > screenWidth/4 && arrowPos < 3 * (screenWidth/4)) {
				mWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
			} else {
				mWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
			}
				
			break;
		case ANIM_REFLECT:
			mWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Reflect : R.style.Animations_PopDownMenu_Reflect);
			break;
		// An unknown style leaves the window's animation as it was.
		default:
			break;
		}
	}
	
	private void showArrow(int whichArrow, int requestedX) {
		// The other arrow is made INVISIBLE rather than GONE, so it keeps its layout space. The
		// scroller background is switched to match the direction.
		final View showArrow = (whichArrow == R.id.arrow_up) ? mArrowUp : mArrowDown;
		final View hideArrow = (whichArrow == R.id.arrow_up) ? mArrowDown : mArrowUp;

		final int arrowWidth = mArrowUp.getMeasuredWidth();
		showArrow.setVisibility(View.VISIBLE);
		if(whichArrow == R.id.arrow_up)
			mScroller.setBackgroundResource(R.drawable.bg_up);
		else
			mScroller.setBackgroundResource(R.drawable.bg_down);
		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams)showArrow.getLayoutParams();

		// Centers the arrow on requestedX, which is measured from the popup's left edge. For
		// example, requestedX 60 with arrowWidth 20 gives a leftMargin of 50.
		param.leftMargin = requestedX - arrowWidth /2;

		hideArrow.setVisibility(View.INVISIBLE);
	}
	

	
	/**
	 * Add action item
	 * 
	 * @param actionItem  {@link ActionItem}
	 */
	public void addActionItem(ActionItem actionItem) {
		// Items accumulate, and duplicates are kept.
		mActionList.add(actionItem);
	}
	
	

	/**
	 * Expects one of the ANIM_* constants; any other value means no animation is set at show.
	 */
	public void setAnimStyle(int mAnimStyle) {
		this.mAnimStyle = mAnimStyle;
	}
	

	public void show() {
		preShow();
		
		int[] location = new int[2];
		
		
		// These are screen coordinates, which match the frame that showAtLocation uses.
		mAnchor.getLocationOnScreen(location);
		
		Rect anchorRect = new Rect(location[0], location[1], location[0] + mAnchor.getWidth(), location[1] 
		                + mAnchor.getHeight());

		//add action items into popup window
		createActionList();
		
		mRoot.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		ViewGroup.LayoutParams scrollerLp = mScroller.getLayoutParams();
		// The height is restored before measuring, and UNSPECIFIED specs give the popup's natural
		// size, unconstrained by the screen.
		scrollerLp.height = mScrollerHeight;
		mScroller.setLayoutParams(scrollerLp);
		mRoot.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

		int rootWidth = mRoot.getMeasuredWidth();
		int rootHeight = mRoot.getMeasuredHeight();

		int screenWidth = mWindowManager.getDefaultDisplay().getWidth();
		int screenHeight = mWindowManager.getDefaultDisplay().getHeight();

		//position the window and limit its height to the available space
		int xPos, yPos;
		
		// If the popup would overflow the right edge, its right edge is aligned with the anchor's.
		// For example, with screen 480, anchor left 400 and width 60, and root 200, xPos = 400 -
		// 140 = 260. Otherwise the popup is centered under a wider anchor or left-aligned with it.
		if (anchorRect.left + rootWidth > screenWidth) {
			xPos = anchorRect.left - (rootWidth -mAnchor.getWidth());
		} else {
			if (mAnchor.getWidth() > rootWidth) {
				xPos = anchorRect.centerX() - (rootWidth/2);
			} else {
				xPos = anchorRect.left;
			}
		}

		int dyTop 		= anchorRect.top;
		int dyBottom 	= screenHeight - anchorRect.bottom;
		
		// A tie places the popup below the anchor.
		boolean onTop = (dyTop > dyBottom) ? true : false;

		if (onTop) {
			// If the popup is too tall to fit above, it is pinned near the top and the scroller is
			// cut to dyTop minus the anchor height.
			if (rootHeight > dyTop) {
				yPos = 15;
				ViewGroup.LayoutParams l = mScroller.getLayoutParams();
				l.height = dyTop - mAnchor.getHeight();
			} else {
				yPos = anchorRect.top - rootHeight;
			}
		} else {
			yPos = anchorRect.bottom;
			
			// Below the anchor, the scroller is cut to the space left under it.
			if (rootHeight > dyBottom) {
				ViewGroup.LayoutParams l = mScroller.getLayoutParams();
				l.height =  dyBottom;
			}
		}

		// A popup above the anchor uses the bottom arrow. The arrow's x is the anchor's center
		// taken relative to the popup's left edge.
		showArrow(((onTop) ? R.id.arrow_down : R.id.arrow_up), anchorRect.centerX()-xPos);
		
		setAnimationStyle(screenWidth, anchorRect.centerX(), onTop);
		
		mWindow.showAtLocation(mAnchor, Gravity.NO_GRAVITY, xPos, yPos);
	}


}
