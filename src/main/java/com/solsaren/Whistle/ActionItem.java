/*
 * Holds a title, an icon and a click listener for one action entry. Each value is set on its own,
 * through a setter or the icon constructor, and read back unchanged; unset values stay null.
 */
package com.solsaren.Whistle;

import android.graphics.drawable.Drawable;
import android.view.View;

public class ActionItem {
	private String mTtile;
	private Drawable mIcon;
	private View.OnClickListener mListener;

	public ActionItem() {

	}

	public ActionItem(Drawable icon) {
		this.mIcon = icon;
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
