/*
 * Shows a popup list of action items next to an anchor view, built on CustomePopupWindow, whose
 * mWindow, mAnchor and mWindowManager it uses. Callers queue items with addActionItem and then
 * call show. show rebuilds the item views from the queue, measures the popup, puts it above or
 * below the anchor, places the pointer arrow and picks an enter animation before displaying it.
 * Clicking an item runs its listener and then dismisses the popup. dismiss empties the queue, so
 * items must be added again before each show.
 */
package com.solsaren.needspeed;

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
	 * Scroller height as given in the popup layout; show restores it before measuring because an
	 * earlier show may have shortened the scroller to fit the screen.
	 */
	private final int mScrollerHeight;

	/**
	 * Filled by addActionItem, read by createActionList and emptied by dismiss.
	 */
	private ArrayList<ActionItem> mActionList = new ArrayList<ActionItem>();

	/**
	 * One of the ANIM_ constants; any other value leaves the window's animation style untouched in
	 * setAnimationStyle.
	 */
	private int mAnimStyle;

	public static final int ANIM_GROW_FRAOM_RIGHT = 2;
	public static final int ANIM_GROW_FROM_LEFT = 1;
	public static final int ANIM_GROW_FROM_CENTER = 3;
	public static final int ANIM_AUTO = 5;

	public static final int ANIM_REFLECT = 4;

	public QuickActionActivity(View anchor) {
		super(anchor);
		mContext = anchor.getContext();
		mInflater = (LayoutInflater) mContext
				.getSystemService("layout_inflater");
		mRoot = (ViewGroup) mInflater.inflate(R.layout.popup, null);
		mArrowDown = (ImageView) mRoot.findViewById(R.id.arrow_down);
		mArrowUp = (ImageView) mRoot.findViewById(R.id.arrow_up);
		setContentView(mRoot);

		mTrack = (ViewGroup) mRoot.findViewById(R.id.tracks);
		mScroller = (ScrollView) mRoot.findViewById(R.id.scroller);
		mScrollerHeight = mScroller.getLayoutParams().height;

		mAnimStyle = ANIM_AUTO;
	}

	@Override
	public void dismiss() {
		mActionList.clear();
		super.dismiss();
	}

	private void createActionList() {
		// Removing the old rows first keeps a repeated show from stacking duplicate rows.
		mTrack.removeAllViews();
		for (int i = 0; i < mActionList.size(); i++) {

			final String strTitle = mActionList.get(i).getTitle();
			final Drawable localDrawable = mActionList.get(i).getIcon();
			final View.OnClickListener localOnClickListener = mActionList
					.get(i).getListener();
			View container = getActionItem(strTitle, localDrawable,
					localOnClickListener);

			// add action item into QuickAction
			container.setFocusable(true);
			container.setClickable(true);
			mTrack.addView(container);
		}
	}

	/**
	 * Get action item {@link View}
	 * 
	 * @param title
	 *            Action item title
	 * @param icon
	 *            {@link Drawable} action item icon
	 * @param listener
	 *            {@link android.view.View.OnClickListener} action item listener
	 * @return action item {@link View}
	 */
	private View getActionItem(String title, Drawable icon,
			final android.view.View.OnClickListener listener) {
		LinearLayout container = (LinearLayout) mInflater.inflate(R.layout.action_item, null);
		final View container2 = container;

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
		// The caller's listener runs first and then the popup closes; an item with a null listener
		// gets no click handler, so clicking it does not close the popup.
		if (listener != null) {
			container.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					listener.onClick(container2);
					QuickActionActivity.this.dismiss();
				}
			});
		}
		return container;
	}

	private void setAnimationStyle(int screenWidth, int requestedX,
			boolean onTop) {
		int popUpLeftAnim = R.style.Animations_PopUpMenu_Left;
		int popUpCenterAnim = R.style.Animations_PopUpMenu_Center;
		int popUpRightAnim = R.style.Animations_PopDownMenu_Right;

		// Left edge of an arrow centred on requestedX; ANIM_AUTO compares it against quarters of
		// the screen width.
		int arrowPos = requestedX - mArrowUp.getMeasuredWidth() / 2;

		switch (mAnimStyle) {
		case ANIM_GROW_FRAOM_RIGHT:
			mWindow
					.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Right
							: R.style.Animations_PopDownMenu_Right);
			break;

		case ANIM_GROW_FROM_LEFT:
			mWindow
					.setAnimationStyle(onTop ? popUpLeftAnim
							: R.style.Animations_PopDownMenu_Left);
			break;

		case ANIM_GROW_FROM_CENTER:
			mWindow
					.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Center
							: R.style.Animations_PopDownMenu_Center);
			break;

		case ANIM_REFLECT:
			mWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Reflect
					: R.style.Animations_PopDownMenu_Reflect);
			break;

		case ANIM_AUTO:
			// With screenWidth 480 the bounds are 120 and 360: an arrowPos of 90 gives the left
			// animation, 200 the centre one and 400 the right one.
			if (arrowPos <= screenWidth / 4) {
				mWindow
						.setAnimationStyle(onTop ? popUpLeftAnim
								: R.style.Animations_PopDownMenu_Left);
			} else if (arrowPos > screenWidth / 4
					&& arrowPos < 3 * (screenWidth / 4)) {
				mWindow
						.setAnimationStyle(onTop ? popUpCenterAnim
								: R.style.Animations_PopDownMenu_Center);
			} else {
				mWindow
						.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Right
								: popUpRightAnim);
			}

			break;
		}
	}

	/**
	 * Show arrow
	 * 
	 * @param whichArrow
	 *            arrow type resource id
	 * @param requestedX
	 *            distance from left screen
	 */
	private void showArrow(int whichArrow, int requestedX) {
		// whichArrow is an arrow id; any id other than arrow_up shows the down arrow.
		final View showArrow = (whichArrow == R.id.arrow_up) ? mArrowUp
				: mArrowDown;
		final View hideArrow = (whichArrow == R.id.arrow_up) ? mArrowDown
				: mArrowUp;

		// The up arrow's width is used to centre either arrow.
		final int arrowWidth = mArrowUp.getMeasuredWidth();

		showArrow.setVisibility(View.VISIBLE);

		if (whichArrow == R.id.arrow_up)
			mScroller.setBackgroundResource(R.drawable.bg_up);
		else
			mScroller.setBackgroundResource(R.drawable.bg_down);

		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) showArrow
				.getLayoutParams();

		// requestedX is measured from the popup's left edge, so this centres the arrow on it; for
		// example, requestedX 60 with a 20-pixel arrow gives a margin of 50.
		param.leftMargin = requestedX - arrowWidth / 2;
		hideArrow.setVisibility(View.INVISIBLE);
	}

	public void addActionItem(ActionItem actionItem) {
		mActionList.add(actionItem);
	}

	/**
	 * Set animation style
	 * 
	 * @param mAnimStyle
	 *            animation style, default is set to ANIM_AUTO
	 */
	public void setAnimStyle(int mAnimStyle) {
		this.mAnimStyle = mAnimStyle;
	}

	public void show() {
		preShow();

		int xPos, yPos;

		int[] location = new int[2];

		mAnchor.getLocationOnScreen(location);

		Rect anchorRect = new Rect(location[0], location[1], location[0]
				+ mAnchor.getWidth(), location[1] + mAnchor.getHeight());

		// Item views must exist before measuring so that the measured size includes them.
		createActionList();

		mRoot.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// Restore the layout height so the measurement is not limited by a shrink from an earlier
		// show.
		ViewGroup.LayoutParams scrollerLp = mScroller.getLayoutParams();
		scrollerLp.height = mScrollerHeight;
		mScroller.setLayoutParams(scrollerLp);
		// UNSPECIFIED specs let the popup report its natural size with no width or height limit.
		mRoot.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

		final int rootWidth = mRoot.getMeasuredWidth();
		final int rootHeight = mRoot.getMeasuredHeight();

		final int screenWidth = mWindowManager.getDefaultDisplay().getWidth();
		final int screenHeight = mWindowManager.getDefaultDisplay().getHeight();

		// automatically get X coord of popup (top left)
		if ((anchorRect.left + rootWidth) > screenWidth) {
			// The popup would run past the right screen edge, so its right edge is aligned with
			// the anchor's: anchor left 400, anchor width 40, popup 200 and screen 480 give xPos
			// 240, which puts the popup's right edge at 440.
			xPos = anchorRect.left - (rootWidth - mAnchor.getWidth());
		} else {
			// A popup narrower than the anchor is centred on it; otherwise it starts at the
			// anchor's left edge.
			if (mAnchor.getWidth() > rootWidth) {
				xPos = anchorRect.centerX() - (rootWidth / 2);
			} else {
				xPos = anchorRect.left;
			}
		}

		final int dyTop = anchorRect.top;
		final int dyBottom = screenHeight - anchorRect.bottom;

		// The popup goes on whichever side of the anchor has more room; a tie places it below.
		final boolean onTop = (dyTop > dyBottom) ? true : false;

		if (onTop) {
			// Too tall for the space above: the popup is pinned at y 15, and the scroller height
			// becomes the space above minus the anchor height.
			if (rootHeight > dyTop) {
				yPos = 15;
				ViewGroup.LayoutParams l = mScroller.getLayoutParams();
				l.height = dyTop - mAnchor.getHeight();
			} else {
				yPos = anchorRect.top - rootHeight;
			}
		} else {
			yPos = anchorRect.bottom;

			// Too tall for the space below: the scroller height is limited to that space.
			if (rootHeight > dyBottom) {
				ViewGroup.LayoutParams l = mScroller.getLayoutParams();
				l.height = dyBottom;
			}
		}

		// A popup above the anchor shows the down arrow and one below shows the up arrow; the x
		// passed is the anchor centre measured from the popup's left edge.
		showArrow(((onTop) ? R.id.arrow_down : R.id.arrow_up), anchorRect
				.centerX()
				- xPos);

		// Unlike showArrow, this passes the anchor centre in screen coordinates, matching the
		// screen quarters that ANIM_AUTO tests.
		setAnimationStyle(screenWidth, anchorRect.centerX(), onTop);

		mWindow.showAtLocation(this.mAnchor, Gravity.NO_GRAVITY, xPos, yPos);
	}
}
