/*
 * Holds the title, icon and click listener for one action entry. Each field stays null until the
 * constructor or a setter fills it, and the getters return the stored references as given.
 */
package com.solsaren.MyFvr;

import android.graphics.drawable.Drawable;
import android.view.View;

public class ActionItem {
	private String mTtile;
	private Drawable mIcon;
	private View.OnClickListener mListener;
	
	public ActionItem() {
		
	};
	
    public ActionItem(Drawable icon) {
    	this.mIcon = icon;
    };
    
	public void setTitle(String title) {
		this.mTtile = title;
	}
	
	public void setIcon(Drawable icon) {
		this.mIcon = icon;
	}
	
	public void setOnClickListener(View.OnClickListener listener) {
		this.mListener = listener;
	}

	public String getTitle() {
		return this.mTtile;
	}
	
	public Drawable getIcon() {
		return this.mIcon;
	}
	
	public View.OnClickListener getListener() {
		return this.mListener;
	}
}
