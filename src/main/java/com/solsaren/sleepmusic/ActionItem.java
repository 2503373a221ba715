/*
 * Holds an icon, a title and a click listener for one action entry. Every field starts null and is
 * read or written only through its getter and setter.
 */
package com.solsaren.sleepmusic;

import android.graphics.drawable.Drawable;
import android.view.View;

public class ActionItem {
	private Drawable mIcon;
	private View.OnClickListener mListener;
	/**
	 * Backs getTitle and setTitle.
	 */
	private String mTtile;

	public ActionItem() {
	}

	public ActionItem(Drawable icon) {
		this.mIcon = icon;
	}

	public Drawable getIcon() {
		return this.mIcon;
	}

	public View.OnClickListener getListener() {
		return this.mListener;
	}

	public String getTitle() {
		return this.mTtile;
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
