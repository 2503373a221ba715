/*
 * Builds and positions a popup that lists action items as icon-and-title rows beside an anchor
 * view. Items queued with addActionItem become rows only when show runs. show inflates the rows
 * into the track and measures the content at its natural size. It then picks an x that keeps the
 * popup on screen and places it above or below the anchor, on the side with more room. When the
 * content doesn't fit, it shrinks the scroller, points an arrow at the anchor's centre and chooses
 * an entrance animation. Clicking a row runs its listener and then dismisses, and dismissing
 * empties the queue, so items must be added again before each show.
 */
package com.solsaren.iphone5;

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
 * QuickAction popup, shows action list as icon and text.
 */
public class QuickActionActivity extends CustomePopupWindow {

	private final Context mContext;
	private final View mRoot;
	private final ImageView mArrowDown;
	private final ImageView mArrowUp;
	private final LayoutInflater mInflater;

	private ViewGroup mTrack;
	private ScrollView mScroller;
	/**
	 * Height from the popup layout, kept so show can restore the scroller after an earlier show
	 * shrank it.
	 */
	private final int mScrollerHeight;

	private int mAnimStyle;
	public static final int ANIM_GROW_FROM_LEFT 	= 1;
	public static final int ANIM_GROW_FRAOM_RIGHT 	= 2;
	public static final int ANIM_GROW_FROM_CENTER 	= 3;
	public static final int ANIM_REFLECT 			= 4;
	public static final int ANIM_AUTO 				= 5;
	
	/**
	 * Queued items, turned into rows on each show and emptied by dismiss.
	 */
	private ArrayList<ActionItem> 	mActionList = new ArrayList<ActionItem>(); 


	/**
	 * Constructor, default animation style is ANIM_AUTO
	 * @param anchor {@link View} on where the popup window should be display
	 */
	public QuickActionActivity(View anchor) {
		super(anchor);

		mContext 		= anchor.getContext();
		mInflater 		= (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mRoot 			= (ViewGroup) mInflater.inflate(R.layout.popup, null);
		mArrowDown 		= (ImageView) mRoot.findViewById(R.id.arrow_down);
		mArrowUp 		= (ImageView) mRoot.findViewById(R.id.arrow_up);
		
		setContentView(mRoot);

		mTrack 			= (ViewGroup) mRoot.findViewById(R.id.tracks);
		mScroller 		= (ScrollView) mRoot.findViewById(R.id.scroller);
		// Read before any show changes the scroller height, so this is the layout's own value.
		mScrollerHeight	= mScroller.getLayoutParams().height;
		mAnimStyle		= ANIM_AUTO;
		
	}

	@Override
	public void dismiss() {
		// A reused popup therefore starts empty; callers must add items again before the next
		// show.
		mActionList.clear();
		super.dismiss();
	}
			
	private void createActionList() {
		View view;
		String title;
		Drawable icon;
		View.OnClickListener listener;

		// Without this, rows from a previous show would pile up in the track.
		mTrack.removeAllViews();
		
		for(int i=0;i<mActionList.size(); i++){			
			title 		= mActionList.get(i).getTitle();
			icon 		= mActionList.get(i).getIcon();
			listener	= mActionList.get(i).getListener();
			
			view 		= getActionItem(title, icon, listener); 
			view.setFocusable(true);
			view.setClickable(true);
			mTrack.addView(view);
		}

	}
	
	/**
	 * Get action item {@link View}
	 * @param title			action item title
	 * @param icon			{@link Drawable} action item icon
	 * @param listener		{@link View.OnClickListener} action item listener
	 * @return	action item {@link View}
	 */
	private View getActionItem(String title, Drawable icon, android.view.View.OnClickListener listener) {		
		// Each row is inflated fresh; a null icon or title leaves whatever the layout defines.
		final LinearLayout container = (LinearLayout) mInflater.inflate(R.layout.action_item, null);		
		ImageView 	img		= (ImageView) container.findViewById(R.id.icon);
		TextView 	text	= (TextView) container.findViewById(R.id.title);
		
		if (icon != null) {
			img.setImageDrawable(icon);
		} 
		
		if (title != null) {
			text.setText(title);		
		} 
		
		if (listener != null) {
			container.setOnClickListener(new android.view.View.OnClickListener(){
				public void onClick(View v) {
					// The listener gets the row itself, and the dismiss that follows also clears
					// the action list.
					listener.onClick(container);
					QuickActionActivity.this.dismiss();
				}
			});	
		}
			
		return container;
	} 
	
	/**
	 * Set animation style
	 * @param mWindowWidth		screen width
	 * @param anchorXY			requesting x, location which the mWindow try to align to
	 * @param onTop				whether the mWindow is shown above the anchor
	 */
	private void setAnimationStyle(int mWindowWidth, int anchorXY , boolean onTop) {
		int arrowPos; 	
		
		// Anchor centre in screen pixels, shifted left by half the arrow width; only ANIM_AUTO
		// uses it.
		arrowPos = anchorXY - mArrowUp.getMeasuredWidth()/2;
		
		// Fixed styles ignore position; a value matching no case leaves the window's animation
		// unchanged.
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
			// Thirds by quarter-width, e.g. width 480, centre 300, arrow 20: arrowPos 290 is above
			// 120 and below 360, so the centre style.
			if (arrowPos <= mWindowWidth/4) {
				mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
			} else if (arrowPos > mWindowWidth/4 && arrowPos < 3 * (mWindowWidth/4)) {
				mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
			} else {
				mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
			}
			
			break;			
		}
		
	}
	
	/**
	 * Show arrow
	 * @param whichArrow	arrow type resource id
	 * @param requestedX	distance from left screen
	 */
	private void showArrow(int whichArrow, int requestedX) {
		// arrow_up is requested when the popup sits below the anchor, arrow_down when above.
		View showArrow 	= (whichArrow == R.id.arrow_up) ? mArrowUp : mArrowDown;
		View hideArrow	= (whichArrow == R.id.arrow_up) ? mArrowDown : mArrowUp;
	
		int arrowWidth = mArrowUp.getMeasuredWidth();						

		showArrow.setVisibility(View.VISIBLE);				

		if (whichArrow == R.id.arrow_up) {
			mScroller.setBackgroundResource(R.drawable.bg_up);	
		} else {
			mScroller.setBackgroundResource(R.drawable.bg_down);
		}

		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams)showArrow.getLayoutParams();
		// Centres the arrow on requestedX, e.g. requestedX 100 with a 20px arrow gives leftMargin
		// 90.
		param.leftMargin = requestedX - arrowWidth / 2;

		hideArrow.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Add action item
	 * @param actionItem	{@link ActionItem}
	 */
	public void addActionItem(ActionItem actionItem) {
		mActionList.add(actionItem);
	}
	
	/**
	 * Set animation style
	 * @param mAnimStyle animation style, default is set to ANIM_AUTO
	 */
	public void setAnimStyle(int mAnimStyle) {
		this.mAnimStyle = mAnimStyle;
	}
	
	/**
	 * Show popup mWindow
	 */
	public void show () {
		preShow();
		
		int xPos, yPos;
		
		int[] location 		= new int[2];
		
		mAnchor.getLocationOnScreen(location);
		
		Rect rtAnchor 		= new Rect(location[0], location[1], location[0] + mAnchor.getWidth(), location[1] + mAnchor.getHeight());
		
		createActionList();
		
		// Restore the designed scroller height before measuring, or a clamp from an earlier show
		// would make the popup measure too short.
		mRoot.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		ViewGroup.LayoutParams scrollerLp = mScroller.getLayoutParams();
		scrollerLp.height = mScrollerHeight;
		mScroller.setLayoutParams(scrollerLp);
		// UNSPECIFIED specs give the content's natural size, used below to decide fit and
		// placement.
		mRoot.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

		int iRootWidth 		= mRoot.getMeasuredWidth();
		int iRootHeight 	= mRoot.getMeasuredHeight();
		int iScreenWidth 	= mWindowManager.getDefaultDisplay().getWidth();
		int iScreenHeight 	= mWindowManager.getDefaultDisplay().getHeight();
	
		// If it would run off the right edge, align the popup's right edge with the anchor's right
		// edge, e.g. left 400, anchor 50, popup 200, screen 480 gives xPos 250. Otherwise it is
		// centred on a wider anchor or left-aligned.
		if ((rtAnchor.left + iRootWidth) > iScreenWidth) {
			xPos = rtAnchor.left - (iRootWidth-mAnchor.getWidth());
		} else {
			if (mAnchor.getWidth() > iRootWidth) {
				xPos = rtAnchor.centerX() - (iRootWidth/2);				
			} else {
				xPos = rtAnchor.left;
			}
		}
 
		int dyTop			= rtAnchor.top;
		int dyBottom		= iScreenHeight - rtAnchor.bottom;

	    // Chooses the side with more space; a tie puts the popup below.
	    boolean onTop		= (dyTop > dyBottom) ? true : false;
	    
		if (onTop) {
			// Too tall for the space above: pin near the top and shrink the scroller to the room
			// above minus the anchor height.
			if (iRootHeight > dyTop) {
				yPos 			= 15;
				ViewGroup.LayoutParams l 	= mScroller.getLayoutParams();
				l.height		= dyTop - mAnchor.getHeight();								
			} else {
				yPos = rtAnchor.top - iRootHeight;
			}
		} else {
			yPos = rtAnchor.bottom;
			
			// Below the anchor the popup starts at its bottom edge; only the scroller height is
			// clamped to the remaining space.
			if (iRootHeight > dyBottom) { 
				ViewGroup.LayoutParams l = mScroller.getLayoutParams();				
				l.height = dyBottom;	
			}		
		}
				

		// The arrow position is relative to the popup's left edge, hence the anchor centre minus
		// xPos.
		showArrow(((onTop) ? R.id.arrow_down : R.id.arrow_up), rtAnchor.centerX()-xPos);
		
		setAnimationStyle(iScreenWidth, rtAnchor.centerX(), onTop);

		// NO_GRAVITY makes xPos and yPos offsets from the top-left corner.
		mWindow.showAtLocation(mAnchor, Gravity.NO_GRAVITY, xPos, yPos);
	}
	
}
