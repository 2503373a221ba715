package com.ralvilin.util;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * A popup anchored to a view. A tap outside it or Back closes it.
 */
public class CustomePopupWindow {
	protected View mAnchor;
	protected PopupWindow mWindow;
	protected WindowManager mWindowManager;
	private View mRoot;

	public CustomePopupWindow(View anchor) {
		mAnchor = anchor;
		mWindow = new PopupWindow(anchor.getContext());
		// Subclasses set up their own fields after this constructor, so nothing overridable runs
		// here.
		mWindow.setTouchInterceptor(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					dismiss();
					return true;
				}
				return false;
			}
		});
		mWindowManager = (WindowManager) anchor.getContext().getSystemService(
				Context.WINDOW_SERVICE);
	}

	public void setContentView(View root) {
		mRoot = root;
		mWindow.setContentView(root);
	}

	protected void preShow() {
		// The content draws its own background; a background is still needed for Back and
		// outside taps to close the window.
		mWindow.setBackgroundDrawable(new ColorDrawable(0));
		mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setTouchable(true);
		mWindow.setFocusable(true);
		mWindow.setOutsideTouchable(true);
		mWindow.setContentView(mRoot);
	}

	/**
	 * Safe to call when the window is not showing.
	 */
	public void dismiss() {
		mWindow.dismiss();
	}
}
