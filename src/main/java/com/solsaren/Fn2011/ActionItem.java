/*
 * Holds the icon, click listener and title of one action entry; each field starts null (the
 * no-argument constructor sets none, the other only the icon) and is read and replaced through its
 * getter and setter.
 */
package com.solsaren.Fn2011;

import android.graphics.drawable.Drawable;
import android.view.View;

public class ActionItem {
	private Drawable   mIcon;
	private View.OnClickListener   mListener;
	private String     mTtile;
	public ActionItem() { }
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
	public void setOnClickListener(android.view.View.OnClickListener listener) {
		mListener = listener;
	}
	public void setTitle(String title) {
		mTtile = title;
	}
}
