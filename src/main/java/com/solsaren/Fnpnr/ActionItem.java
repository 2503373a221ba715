/*
 * Plain holder for one action entry: an optional icon, a title and a click listener, each set and
 * read through its own accessor. None of them is required, so any getter may return null.
 */
package com.solsaren.Fnpnr;

import android.graphics.drawable.Drawable;
import android.view.View;

public class ActionItem {
	private Drawable mIcon;
	private String mTtile;
	private View.OnClickListener mListener;

	public ActionItem() {}

	public ActionItem(Drawable icon) {
		mIcon = icon;
	}

	public Drawable getIcon() {
		return mIcon;
	}

	public View.OnClickListener getListener() {
		return mListener;
	}

	public String getTitle() {
		return mTtile;
	}

	public void setIcon(Drawable icon) {
		mIcon = icon;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		mListener = listener;
	}

	public void setTitle(String title) {
		mTtile = title;
	}
}
