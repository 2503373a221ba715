/*
 * Holds one action's title, icon and click listener as plain mutable state with no checks. Each
 * field stays null until its setter runs, and the icon constructor sets only the icon.
 */
package com.solsaren.galaxy;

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
