/*
 * Holds an optional icon, title and click listener for one action entry. Every field starts null
 * and is filled only by the one-argument constructor or the setters, with no checks on the values.
 */
package com.solsaren.racecar;

import android.graphics.drawable.Drawable;
import android.view.View;

public class ActionItem {
	private Drawable mIcon;
	private String mTtile;
	private View.OnClickListener mListener;

	public ActionItem() {
	}

	public ActionItem(Drawable mIcon) {
		this.mIcon = mIcon;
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
