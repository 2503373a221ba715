/*
 * Holds one action entry's icon, title and click listener; every field starts null and is set only
 * through the icon constructor or the setters, which store whatever they are given without checks.
 */
package com.solsaren.iphone5;

import android.graphics.drawable.Drawable;
import android.view.View;

public class ActionItem {
	private Drawable mIcon;
	private String mTtile;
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
		this.mIcon = icon;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		this.mListener = listener;
	}

	public void setTitle(String title) {
		this.mTtile = title;
	}
}
