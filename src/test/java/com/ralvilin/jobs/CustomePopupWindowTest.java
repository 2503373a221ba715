/*
 * Drives the popup that SetAsJobs.popup opens from the first list row. An outside touch must hide
 * it, and then a fresh popup must hide on a Back press and release.
 */
package com.ralvilin.jobs;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.PopupWindow;

import org.junit.Test;

/** com.ralvilin.util.CustomePopupWindow: the quick-action popup closes on a tap outside it and on Back. */
public class CustomePopupWindowTest extends AppTest {
	@Test
	public void aTapOutsideOrBackClosesThePopup() {
		Activity main = start("MainActivity");
		PopupWindow popup = SetAsJobs.popup(main, 0);
		long now = SystemClock.uptimeMillis();
		// The touch goes to the popup window's root view, where an outside tap would arrive, at a
		// point left of and above the popup.
		popup.getContentView().getRootView().dispatchTouchEvent(
				MotionEvent.obtain(now, now, MotionEvent.ACTION_OUTSIDE, -10, -10, 0));
		assertFalse(popup.isShowing());
		popup = SetAsJobs.popup(main, 0);
		idle();
		popup.getContentView().getRootView().dispatchKeyEvent(
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		popup.getContentView().getRootView().dispatchKeyEvent(
				new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(popup.isShowing());
	}
}
