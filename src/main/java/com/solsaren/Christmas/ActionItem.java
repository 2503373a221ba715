/*
 * Holds an icon, a title and a click listener for one action entry; every field starts null and is
 * set only through the one-argument constructor or the setters, with no checks.
 */
package com.solsaren.Christmas;

import android.graphics.drawable.Drawable;
import android.view.View;

public class ActionItem {

	private Drawable mIcon;
	private String mTtile;
	private View.OnClickListener mListener;
	
	public ActionItem(){
		
	}
	public ActionItem(Drawable icon){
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
