/*
 * Holds one action entry's title, icon and click listener, each set and read through plain
 * accessors; nothing is required, so any getter returns null until its setter or the icon
 * constructor fills it.
 */
package com.solsaren.MstPR;

import android.graphics.drawable.Drawable;
import android.view.View;

public class ActionItem {
	private String mTtile;
	private Drawable mIcon;
	private View.OnClickListener mListener;

	public ActionItem() {

	}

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
