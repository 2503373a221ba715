/*
 * Shows a popup menu of icon-and-title action items next to an anchor view. Callers queue items
 * with addActionItem, can pick an animation with setAnimStyle, then call show. show builds one row
 * per queued item, measures the popup and places it above or below the anchor, on whichever side
 * has more room. It also points an arrow at the anchor's centre and picks an entry animation. The
 * queued list is shared state: dismiss and every item click with a listener empty it, so items
 * must be added again before the next show.
 */
package com.solsaren.EffectCar;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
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
	private ViewGroup mTrack;
	private ScrollView mScroller;
	/**
	 * Scroller height as inflated from the layout; show restores it each time because an earlier
	 * show may have shrunk the scroller to fit the screen.
	 */
	private final int mScrollerHeight;
	private ArrayList<ActionItem> mActionList = new ArrayList<ActionItem>();
	/**
	 * Values 1 to 4 force a direction, and ANIM_AUTO lets setAnimationStyle choose from where the
	 * anchor sits; these numbers must match the case labels in setAnimationStyle.
	 */
	public static final int ANIM_GROW_FRAOM_RIGHT = 2;
	public static final int ANIM_GROW_FROM_CENTER = 3;
	public static final int ANIM_GROW_FROM_LEFT = 1;
	public static final int ANIM_REFLECT = 4;
	public static final int ANIM_AUTO = 5;
	private int mAnimStyle;

	public QuickActionActivity(View anchor) {
		super(anchor);

		mContext = anchor.getContext();
		mInflater = (LayoutInflater) mContext.getSystemService("layout_inflater");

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
		// Emptying the list means a later show with no new addActionItem calls builds a popup with
		// no rows.
		mActionList.clear();
		super.dismiss();
	}

	private void createActionList() {
		// Rows from an earlier show are removed first so repeated calls do not stack duplicate
		// rows.
		mTrack.removeAllViews();
		for (int iIndex = 0; iIndex < mActionList.size(); iIndex++) {
			String strTitle = mActionList.get(iIndex).getTitle();
			Drawable localDrawable = mActionList.get(iIndex).getIcon();
			View.OnClickListener localOnClickListener = mActionList.get(iIndex).getListener();
			View localView = getActionItem(strTitle, localDrawable, localOnClickListener);
			localView.setFocusable(true);
			localView.setClickable(true);
			mTrack.addView(localView);
		}
	}

	private View getActionItem(String title, Drawable icon, final View.OnClickListener listener) {
		final LinearLayout container = (LinearLayout) mInflater.inflate(R.layout.action_item, null);
		ImageView locImageView = (ImageView) container.findViewById(R.id.icon);
		TextView localTextView = (TextView) container.findViewById(R.id.title);
		// A null icon, title or listener leaves that part of the row as the layout defines it; a
		// row with no listener does not close the popup when tapped.
		if (icon != null)
			locImageView.setImageDrawable(icon);
		if (title != null)
			localTextView.setText(title);
		if (listener != null)
			container.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The caller's listener receives the whole row container, not the inner icon
					// or text view; afterwards the popup empties its list and closes.
					listener.onClick(container);
					QuickActionActivity.this.mActionList.clear();
					QuickActionActivity.this.mWindow.dismiss();
				}
			});
		return container;
	}

	/**
	 * requestedX is the anchor's centre in screen coordinates. In auto mode the screen is cut in
	 * quarters: with width 480 and a 20 px arrow, centre 420 gives arrowPos 410, which is not
	 * below 360, so Right is used; centre 100 gives 90, at most 120, so Left. onTop picks the
	 * PopUp variant, otherwise PopDown, and an unknown style sets nothing.
	 */
	private void setAnimationStyle(int screenWidth, int requestedX, boolean onTop) {
		int arrowPos = requestedX - this.mArrowUp.getMeasuredWidth() / 2;
		switch (this.mAnimStyle) {
		case 1:
			this.mWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
			break;
		case 2:
			this.mWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
			break;
		case 3:
			this.mWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
			break;
		case 4:
			this.mWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Reflect : R.style.Animations_PopDownMenu_Reflect);
			break;
		case 5:
			if (arrowPos <= screenWidth / 4) {
				this.mWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
			} else if ((arrowPos > screenWidth / 4) && (arrowPos < 3 * (screenWidth / 4))) {
				this.mWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
			} else {
				this.mWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
			}
			break;
		}
	}

	private void showArrow(int whichArrow, int requestedX) {
		View showArrow;
		if (whichArrow == R.id.arrow_up) {
			showArrow = this.mArrowUp;
		} else {
			showArrow = this.mArrowDown;
		}

		View hideArrow;
		if (whichArrow == R.id.arrow_up) {
			hideArrow = this.mArrowDown;
		} else {
			hideArrow = this.mArrowUp;
		}

		// The up arrow's width is used for both arrows.
		final int arrowWidth = this.mArrowUp.getMeasuredWidth();

		showArrow.setVisibility(View.VISIBLE);

		if (whichArrow == R.id.arrow_up) {
			this.mScroller.setBackgroundResource(R.drawable.bg_up);
		} else {
			this.mScroller.setBackgroundResource(R.drawable.bg_down);
		}

		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) showArrow.getLayoutParams();
		// requestedX is relative to the popup's left edge, so this puts the arrow's centre under
		// the anchor's centre.
		param.leftMargin = (requestedX - arrowWidth / 2);

		hideArrow.setVisibility(View.INVISIBLE);
	}

	public void addActionItem(ActionItem actionItem) {
		mActionList.add(actionItem);
	}

	public void setAnimStyle(int mAnimStyle) {
		this.mAnimStyle = mAnimStyle;
	}

	public void show() {
		preShow();
		int[] location = new int[2];
		mAnchor.getLocationOnScreen(location);
		// Anchor bounds in screen coordinates, used for all placement below.
		Rect rtAnchor = new Rect(location[0], location[1], location[0] + mAnchor.getWidth(), location[1] + mAnchor.getHeight());
		createActionList();
		mRoot.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		ViewGroup.LayoutParams scrollerLp = mScroller.getLayoutParams();
		scrollerLp.height = mScrollerHeight;
		mScroller.setLayoutParams(scrollerLp);
		// Measured with no size limit so the popup reports its natural width and height before it
		// is placed.
		mRoot.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

		int iRootWidth = mRoot.getMeasuredWidth();
		int iRootHeight = mRoot.getMeasuredHeight();

		int iScreenWidth = mWindowManager.getDefaultDisplay().getWidth();
		int iScreenHeight = mWindowManager.getDefaultDisplay().getHeight();

		int xPos;
		// If the popup would run past the right edge, it is right-aligned with the anchor: screen
		// 480, anchor left 400 and width 40, popup 200 wide gives xPos 240 and a right edge of
		// 440. Otherwise it is centred on an anchor wider than itself, or left-aligned with a
		// narrower one.
		if ((rtAnchor.left + iRootWidth) > iScreenWidth) {
			xPos = rtAnchor.left - (iRootWidth - mAnchor.getWidth());
		} else {
			if (mAnchor.getWidth() > iRootWidth)
				xPos = rtAnchor.centerX() - (iRootWidth / 2);
			else
				xPos = rtAnchor.left;
		}

		int dyTop = rtAnchor.top;
		int dyBottom = iScreenHeight - rtAnchor.bottom;

		// Goes above only when there is strictly more room above than below; a tie places it
		// below.
		boolean onTop = (dyTop > dyBottom) ? true : false;

		int yPos;
		if (onTop) {
			// When the popup does not fit above, it is pinned 15 px from the top and the scroller
			// shrinks to the space above minus the anchor height.
			if (iRootHeight > dyTop) {
				yPos = 15;
				ViewGroup.LayoutParams lp = this.mScroller.getLayoutParams();
				lp.height = (dyTop - mAnchor.getHeight());
			} else {
				yPos = rtAnchor.top - iRootHeight;
			}
		} else {
			yPos = rtAnchor.bottom;

			// Below the anchor, the scroller is cut to the room left under it so its content
			// scrolls.
			if (iRootHeight > dyBottom) {
				ViewGroup.LayoutParams lp = this.mScroller.getLayoutParams();
				lp.height = dyBottom;
			}
		}

		// Above the anchor the down arrow points at it, and below it the up arrow does; x is the
		// anchor centre relative to xPos.
		showArrow(onTop ? R.id.arrow_down : R.id.arrow_up, rtAnchor.centerX() - xPos);

		setAnimationStyle(iScreenWidth, rtAnchor.centerX(), onTop);

		this.mWindow.showAtLocation(this.mAnchor, 0, xPos, yPos);
	}
}
