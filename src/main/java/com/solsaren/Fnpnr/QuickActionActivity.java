/*
 * Builds and shows a popup of action rows next to an anchor view, using the anchor, window and
 * window manager held by the popup base class. Callers queue items with addActionItem, may pick an
 * animation with setAnimStyle, then call show. show turns the queued items into rows, measures the
 * content, places it above or below the anchor with an arrow at the anchor's center, and opens the
 * window. The queue is cleared on dismiss or on a row click, so items must be added again before
 * each show.
 */
package com.solsaren.Fnpnr;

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

	private ViewGroup mTrack;
	private ScrollView mScroller;
	/**
	 * Scroller height from the inflated layout, read once so show can restore it after an earlier
	 * show shrank it to fit the screen.
	 */
	private final int mScrollerHeight;

	public static final int ANIM_GROW_FROM_LEFT = 1;
	public static final int ANIM_GROW_FRAOM_RIGHT = 2;

	public static final int ANIM_GROW_FROM_CENTER = 3;
	public static final int ANIM_REFLECT = 4;
	public static final int ANIM_AUTO = 5;

	private int mAnimStyle;

	private ArrayList<ActionItem> mActionList = new ArrayList<ActionItem>();

	public QuickActionActivity(View anchor) {

		super(anchor);

		mContext = anchor.getContext();
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mRoot = (ViewGroup) mInflater.inflate(R.layout.popup, null);
		mArrowDown = (ImageView) mRoot.findViewById(R.id.arrow_down);
		mArrowUp = (ImageView) mRoot.findViewById(R.id.arrow_up);
		setContentView(mRoot);
		mTrack = ((ViewGroup) mRoot.findViewById(R.id.tracks));
		mScroller = ((ScrollView) mRoot.findViewById(R.id.scroller));
		mScrollerHeight = mScroller.getLayoutParams().height;
		// Starts in automatic mode, since 5 is ANIM_AUTO.
		mAnimStyle = 5;
	}

	@Override
	public void dismiss() {
		mActionList.clear();
		super.dismiss();
	}

	private void createActionList() {
		// Clearing first keeps rows from piling up across repeated shows.
		this.mTrack.removeAllViews();
		for (int iIndex = 0; iIndex < this.mActionList.size(); iIndex++) {
			String strTitle = this.mActionList.get(iIndex).getTitle();
			Drawable localDrawable = this.mActionList.get(iIndex).getIcon();
			View.OnClickListener localOnClickListener = this.mActionList.get(
					iIndex).getListener();
			View localView = getActionItem(strTitle, localDrawable,
					localOnClickListener);
			localView.setFocusable(true);
			localView.setClickable(true);
			this.mTrack.addView(localView);
		}
	}

	/**
	 * Inflates one row; a null icon or title leaves the layout's default, and a null listener
	 * leaves the row without a click handler.
	 */
	@SuppressWarnings("deprecation")
	private View getActionItem(String title, Drawable icon,
			final View.OnClickListener listener) {
		final LinearLayout container = (LinearLayout) this.mInflater.inflate(
				R.layout.action_item, null);
		ImageView locImageView = (ImageView) container
				.findViewById(R.id.icon);
		TextView localTextView = (TextView) container
				.findViewById(R.id.title);

		if (icon != null) {
			locImageView.setImageDrawable(icon);
		}
		if (title != null) {
			localTextView.setText(title);
		}

		if (listener != null) {
			// The wrapper passes the row view to the caller's listener, then clears the queue and
			// dismisses the window itself, so one tap both acts and closes.
			container.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					listener.onClick(container);
					mActionList.clear();
					mWindow.dismiss();
				}
			});
		}
		return container;
	}

	private void setAnimationStyle(int screenWidth, int requestedX,
			boolean onTop) {
		int halfArrowWidth = this.mArrowUp.getMeasuredWidth() / 2;
		// Left edge of an arrow centered at requestedX; only ANIM_AUTO uses it. A style value
		// outside 1 to 5 matches no case, so no animation style is set.
		int arrowPos = requestedX - halfArrowWidth;
		switch (this.mAnimStyle) {
		case ANIM_GROW_FROM_LEFT:
			int leftStyle = R.style.Animations_PopUpMenu_Left;
			if (!onTop) {
				leftStyle = R.style.Animations_PopDownMenu_Left;
			}
			this.mWindow.setAnimationStyle(leftStyle);
			break;
		case ANIM_GROW_FRAOM_RIGHT:
			int rightStyle = R.style.Animations_PopUpMenu_Right;
			if (!onTop) {
				rightStyle = R.style.Animations_PopDownMenu_Right;
			}
			this.mWindow.setAnimationStyle(rightStyle);
			break;
		case ANIM_GROW_FROM_CENTER:
			int centerStyle = R.style.Animations_PopUpMenu_Center;
			if (!onTop) {
				centerStyle = R.style.Animations_PopDownMenu_Center;
			}
			this.mWindow.setAnimationStyle(centerStyle);
			break;
		case ANIM_REFLECT:
			int reflectStyle = R.style.Animations_PopUpMenu_Reflect;
			if (!onTop) {
				reflectStyle = R.style.Animations_PopDownMenu_Reflect;
			}
			this.mWindow.setAnimationStyle(reflectStyle);
			break;
		// Example on a 1080-pixel screen: the quarters fall at 270 and 810, so an arrow edge of
		// 280 picks the center styles, 270 or less the left ones, and 810 or more the right ones.
		// Each branch uses PopUp styles above the anchor and PopDown styles below.
		case ANIM_AUTO:
			// choose by where the arrow falls across the screen width
			if (arrowPos <= screenWidth / 4) {
				int autoLeftStyle = R.style.Animations_PopUpMenu_Left;
				if (!onTop) {
					autoLeftStyle = R.style.Animations_PopDownMenu_Left;
				}
				this.mWindow.setAnimationStyle(autoLeftStyle);
			} else if ((arrowPos > screenWidth / 4)
					&& (arrowPos < screenWidth / 4 * 3)) {
				int autoCenterStyle = R.style.Animations_PopUpMenu_Center;
				if (!onTop) {
					autoCenterStyle = R.style.Animations_PopDownMenu_Center;
				}
				this.mWindow.setAnimationStyle(autoCenterStyle);
			} else {
				int autoRightStyle = R.style.Animations_PopUpMenu_Right;
				if (!onTop) {
					autoRightStyle = R.style.Animations_PopDownMenu_Right;
				}
				this.mWindow.setAnimationStyle(autoRightStyle);
			}
		}
	}

	/**
	 * Shows the arrow whose id is passed, hides the other, and gives the scroller the matching
	 * background; requestedX is measured from the popup's left edge.
	 */
	private void showArrow(int whichArrow, int requestedX) {
		View showArrow = null;
		View hideArrow = null;
		if (whichArrow == R.id.arrow_up) {
			showArrow = this.mArrowUp;
		} else {
			showArrow = this.mArrowDown;
		}
		if (whichArrow == R.id.arrow_up) {
			hideArrow = this.mArrowDown;
		} else {
			hideArrow = this.mArrowUp;
		}
		int arrowWidth = this.mArrowUp.getMeasuredWidth();

		showArrow.setVisibility(View.VISIBLE);

		if (whichArrow == R.id.arrow_up) {
			mScroller.setBackgroundResource(R.drawable.bg_up);
		} else {
			mScroller.setBackgroundResource(R.drawable.bg_down);
		}

		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) showArrow
				.getLayoutParams();

		// Centers the arrow on requestedX: with requestedX 150 and a 40-pixel arrow the margin is
		// 130. The up arrow's width is used for both arrows.
		param.leftMargin = (requestedX - arrowWidth / 2);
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

		int[] location = new int[2];
		mAnchor.getLocationOnScreen(location);
		// The anchor rectangle is in screen coordinates, the same space showAtLocation uses.
		Rect rtAnchor = new Rect(location[0], location[1], location[0]
				+ mAnchor.getWidth(), location[1] + mAnchor.getHeight());
		createActionList();

		mRoot.setLayoutParams(new ViewGroup.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		// Restores the full scroller height before measuring, since a previous show may have cut
		// it.
		ViewGroup.LayoutParams scrollerLp = mScroller.getLayoutParams();
		scrollerLp.height = mScrollerHeight;
		mScroller.setLayoutParams(scrollerLp);
		// Unspecified specs give the content's natural width and height, which drive all placement
		// below.
		mRoot.measure(
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int iRootWidth = mRoot.getMeasuredWidth();
		int iRootHeight = mRoot.getMeasuredHeight();

		int iScreenWidth = this.mWindowManager.getDefaultDisplay().getWidth();
		int iScreenHeight = this.mWindowManager.getDefaultDisplay().getHeight();
		int xPos = 0, yPos = 0;
		boolean bonTop = false;
		// The popup would pass the right screen edge, so right edges are aligned: anchor left 900
		// and width 100 with a 300-wide popup on a 1080 screen gives xPos 700, right edge 1000.
		if (rtAnchor.left + iRootWidth > iScreenWidth) {
			xPos = rtAnchor.left - (iRootWidth - mAnchor.getWidth());
		} else if (mAnchor.getWidth() > iRootWidth) {
			xPos = rtAnchor.centerX() - iRootWidth / 2;

		} else {
			xPos = rtAnchor.left;
		}

		int dyTop = rtAnchor.top;
		int dyBottom = iScreenHeight - rtAnchor.bottom;

		// The popup goes on whichever side has more room; a tie puts it below.
		bonTop = dyTop > dyBottom;

		if (bonTop) {
			// Too tall for the space above: the popup is pinned near the top and the scroller is
			// cut to the space above minus the anchor height, so its content scrolls.
			if (iRootHeight > dyTop) {
				yPos = 15;
				ViewGroup.LayoutParams lp = mScroller.getLayoutParams();
				lp.height = dyTop - mAnchor.getHeight();
			} else {
				yPos = rtAnchor.top - iRootHeight;
			}
		} else {
			// Below the anchor the popup starts at its bottom edge, and the scroller is cut to the
			// remaining height if the content would not fit.
			yPos = rtAnchor.bottom;
			if (iRootHeight > dyBottom) {
				ViewGroup.LayoutParams lp = mScroller.getLayoutParams();
				lp.height = dyBottom;
			}
		}

		// A popup above points down at the anchor and one below points up; the anchor center is
		// converted to an x relative to the popup.
		showArrow(((bonTop) ? R.id.arrow_down : R.id.arrow_up),
				rtAnchor.centerX() - xPos);

		setAnimationStyle(iScreenWidth, rtAnchor.centerX(), bonTop);

		mWindow.showAtLocation(mAnchor, Gravity.NO_GRAVITY, xPos, yPos);
	}
}
