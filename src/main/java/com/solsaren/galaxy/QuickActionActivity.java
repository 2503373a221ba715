package com.solsaren.galaxy;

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
	private final Context mContext;										 
	private final ImageView mArrowUp;									 
	private final ImageView mArrowDown;
	private final LayoutInflater mInflater;							 
	private ViewGroup mTrack;											 
	private ScrollView mScroller;				
	private final int mScrollerHeight;
	/** Flag: using animation of images when popup window is showing*/
	private int mAnimStyle;
	/** List store of action items*/
	private ArrayList<ActionItem> mActionList = new ArrayList<ActionItem>();
	public static final int ANIM_GROW_FRAOM_RIGHT = 2;
	/** Image animation style: Animate the image from left to right when popup window is showing*/
	public static final int ANIM_GROW_FROM_LEFT = 1;
	/** Image animation style: Animate the image in the center when popup window is showing*/
	public static final int ANIM_GROW_FROM_CENTER = 3;
	/** Image animation style: Animate the image with reflect when popup window is showing*/
	public static final int ANIM_REFLECT = 4;
	/** Image animation style: Auto detect animation style when popup window is showing*/
	public static final int ANIM_AUTO = 5;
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
		/*Set default animation style*/
		mAnimStyle = ANIM_AUTO;
	}
	/**
	 * Override Dismiss function to clear action list whenever popup window is disapearing 	
	 * */
	@Override
	public void dismiss() {
		// The list is emptied on every dismiss, so items must be added again before each show.
		mActionList.clear();
		super.dismiss();
	}

	/**
	 * Create the action list
	 */
	private void createActionList() {
		
		View view;
		String title;
		Drawable icon;
		View.OnClickListener listener;

		mTrack.removeAllViews();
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
	 * Set action item attribute 
	 */
	private View getActionItem(String title, Drawable icon, View.OnClickListener listener) {
		/*create the action item from xml*/
		LinearLayout container = (LinearLayout) mInflater.inflate(R.layout.action_item, null);
		ImageView locImageView = (ImageView) container.findViewById(R.id.icon);	
		TextView localTextView = (TextView) container.findViewById(R.id.title);
		/*set the image icon*/
		if (icon != null) locImageView.setImageDrawable(icon);
		if (title != null) localTextView.setText(title);
		/*set the action item to listen the click event*/
		if (listener != null) container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener runs first, then the popup closes.
				listener.onClick(container);
				QuickActionActivity.this.dismiss();
			}
		});
		return container;
	}
	private void setAnimationStyle(int screenWidth, int requestedX, boolean bOnTop) {
		/*animation styles and the arrow position used to pick the style*/
		int popUpLeft = R.style.Animations_PopUpMenu_Left, popUpCenter = R.style.Animations_PopUpMenu_Center, popDownRight = R.style.Animations_PopDownMenu_Right;
		// arrowPos is in screen coordinates, since show passes the anchor's on-screen centre.
		int arrowPos = requestedX - mArrowUp.getMeasuredWidth() / 2;
		/*Set popup window's animation style*/
		switch (mAnimStyle) {
			case ANIM_GROW_FROM_LEFT: // Grow from left
				mWindow.setAnimationStyle(bOnTop ? popUpLeft: R.style.Animations_PopDownMenu_Left);
				break;
			case ANIM_GROW_FRAOM_RIGHT: // Grow from Right
				mWindow.setAnimationStyle(bOnTop ? R.style.Animations_PopUpMenu_Right: R.style.Animations_PopDownMenu_Right);
				break;
			case ANIM_GROW_FROM_CENTER: // Grow from center
				mWindow.setAnimationStyle(bOnTop ? R.style.Animations_PopUpMenu_Center: R.style.Animations_PopDownMenu_Center);
				break;
			case ANIM_REFLECT: // Grow with reflect animation
				mWindow.setAnimationStyle(bOnTop ? R.style.Animations_PopUpMenu_Reflect: R.style.Animations_PopDownMenu_Reflect);
				break;
			// Screen 1080: arrowPos up to 270 gives the left style, 271 to 809 the centre style,
			// 810 and above the right style.
			case ANIM_AUTO: // Auto adjust grow animation style
				if (arrowPos <= screenWidth / 4) mWindow.setAnimationStyle(bOnTop ? popUpLeft: R.style.Animations_PopDownMenu_Left);
				else if (arrowPos > screenWidth / 4 && arrowPos  < 3 * (screenWidth / 4)) mWindow.setAnimationStyle(bOnTop ?  popUpCenter: R.style.Animations_PopDownMenu_Center);
				else mWindow.setAnimationStyle(bOnTop ? R.style.Animations_PopUpMenu_Right: popDownRight);
				break;
		}
	}
	/**
	 * Show arrow
	 * 
	 * @param whichArrow resource Id of arrow image
	 * @param requestedX distance from left edge
	 */
	private void showArrow(int whichArrow, int requestedX) {
		/*get the arrow image*/													 
		View showArrow = (whichArrow == R.id.arrow_up) ? mArrowUp: mArrowDown;
		View hideArrow = (whichArrow == R.id.arrow_up) ? mArrowDown: mArrowUp;
		/*Get the arrow image's width*/
		int arrowWidth = mArrowUp.getMeasuredWidth();
		showArrow.setVisibility(View.VISIBLE);
		if (whichArrow == R.id.arrow_up){
			mScroller.setBackgroundResource(R.drawable.bg_up);
		}else{
			mScroller.setBackgroundResource(R.drawable.bg_down);
		}
		/*Get the arrow image's layout and set the location*/  
		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams)showArrow.getLayoutParams();										 
		// Shifting by half the arrow width centres the arrow on requestedX. Both arrows are placed
		// using the up arrow's measured width.
		param.leftMargin = requestedX - arrowWidth / 2;									 
		// INVISIBLE, unlike GONE, keeps the hidden arrow's space in the layout.
		hideArrow.setVisibility(View.INVISIBLE);																	   
	}
	/**
	 * Add an action item
	 * 
	 * @param actionItem	{@link ActionItem}  object item
	 */
	public void addActionItem(ActionItem actionItem) {
		mActionList.add(actionItem);
	}

	/**
	 * Set animation style
	 *
	 * @param animStyle animation style, default is set to ANIM_AUTO
	 */
	public void setAnimStyle(int animStyle) {
		this.mAnimStyle = animStyle;
	}
	/**
	 * Show quickaction popup. Popup is automatically positioned, on top or bottom of anchor view.
	 */
	public void show() {
		preShow();
		/*get the position on screen*/
		int[] location = new int[2]; 
		mAnchor.getLocationOnScreen(location);
		/*Get rect of anchor on screen*/
		Rect rtAnchor = new Rect(location[0], location[1], location[0]
			+ mAnchor.getWidth(), location[1] + mAnchor.getHeight()); 

		/*create the action list*/ 
		createActionList();		
		mRoot.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Measuring only after createActionList has added the item views lets the popup size
		// include them; setAnimationStyle and showArrow also read the arrow width measured here.
		ViewGroup.LayoutParams scrollerLp = mScroller.getLayoutParams();
		scrollerLp.height = mScrollerHeight;
		mScroller.setLayoutParams(scrollerLp);
		mRoot.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));		
		int iRootWidth = mRoot.getMeasuredWidth();
		int iRootHeight = mRoot.getMeasuredHeight();
		int iScreenWidth = mWindowManager.getDefaultDisplay().getWidth();
		int iScreenHeight = mWindowManager.getDefaultDisplay().getHeight();
		int xPos;
		/*keep the popup inside the screen horizontally*/
		if (rtAnchor.left + iRootWidth > iScreenWidth) xPos = rtAnchor.left - (iRootWidth - mAnchor.getWidth());
		else if (mAnchor.getWidth() > iRootWidth) xPos = rtAnchor.centerX() - iRootWidth / 2;
		else xPos = rtAnchor.left;
		int yPos = rtAnchor.top - iRootHeight;
		int yPos1 = rtAnchor.bottom;
		int dyTop =  rtAnchor.top;
		int dyBottom = iScreenHeight - rtAnchor.bottom;
		/*check on which side of screen has more avaiable space to for selecting*/
		boolean bOnTop = dyTop > dyBottom ? true: false;
		if (bOnTop) {
			// When the popup is taller than the space above, the scroller height is capped so the
			// popup fits.
			if (iRootHeight > dyTop) {
				yPos = 15;
				ViewGroup.LayoutParams lp = mScroller.getLayoutParams();
				lp.height = dyTop - mAnchor.getHeight();
			}
		} else {
			yPos = yPos1;
			// Below the anchor, the scroller height is capped to the space left under it.
			if (iRootHeight > dyBottom) {
				ViewGroup.LayoutParams lp = mScroller.getLayoutParams();
				lp.height = dyBottom;
			}
		}
		/*show the arrow on the screen*/
		showArrow(((bOnTop) ? R.id.arrow_down : R.id.arrow_up), rtAnchor.centerX() - xPos);
		setAnimationStyle(iScreenWidth, rtAnchor.centerX(), bOnTop);
		mWindow.showAtLocation(mAnchor, Gravity.NO_GRAVITY, xPos, yPos);
	}
}
