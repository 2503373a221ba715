/*
 * Holds an optional icon, title and click listener for one action entry. Every field starts null
 * and changes only through the one-argument constructor or the setters, which store whatever they
 * are given without checks.
 */
package com.solsaren.needspeed;

import android.graphics.drawable.Drawable;
import android.view.View;

public class ActionItem 
{
	private Drawable mIcon;
	private String mTtile;
	private View.OnClickListener mListener;

	public ActionItem() 
	{

	}

	public ActionItem(Drawable icon) 
	{
		mIcon = icon;
	}

	public Drawable getIcon() 
	{
		return mIcon;
	}

	public View.OnClickListener getListener() 
	{
		return mListener;
	}

	public String getTitle() 
	{
		return mTtile;
	}

	public void setIcon(Drawable icon) 
	{
		this.mIcon = icon;
	}

	public void setOnClickListener(View.OnClickListener listener) 
	{
		this.mListener = listener;
	}

	public void setTitle(String title) 
	{
		this.mTtile = title;
	}
}
