/*
 * Holds the title, icon and click listener for one action entry as plain mutable state. Callers
 * fill it through the setters or the icon constructor and read it back through the getters.
 */
package com.solsaren.BstMR;

import android.graphics.drawable.Drawable;
import android.view.View;

public class ActionItem {
	private String mTtile;
	private Drawable mIcon;
	private View.OnClickListener mListener;
	
	public Drawable getIcon() {
		return mIcon;
	}
	
	public View.OnClickListener getListener() {
		return mListener;
	}
	
	public String getTitle(){
		return mTtile;
	}
	
	public void setIcon(Drawable mIcon) {
		this.mIcon = mIcon;
	}
	
	public void setOnClickListener(View.OnClickListener mListener) {
		this.mListener = mListener;
	}
	
	public void setTitle(String mTtile) {
		this.mTtile = mTtile;
	}
	
	public ActionItem(){
		
	}
	
	public ActionItem(Drawable icon) {
		this.mIcon = icon;
	}
	
}
