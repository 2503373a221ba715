/*
 * A plain mutable holder for an icon drawable, a title and a click listener. Each field is set and
 * read only through its own accessor, and an unset field stays null.
 */
package com.solsaren.Xmas;

import android.graphics.drawable.Drawable;
import android.view.View;

public class ActionItem  {
	private Drawable mIcon;
	private View.OnClickListener mListener;
	/**
	 * Backs getTitle and setTitle under this spelling.
	 */
	private String mTtile;
	
	public ActionItem() {
		
	}
	
	public ActionItem(Drawable icon)
	{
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
