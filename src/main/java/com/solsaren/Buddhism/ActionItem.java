/*
 * Holds the icon, title and click listener for one action entry. Every field starts null and is
 * filled only by the icon constructor or the setters; each getter returns whatever was last set.
 */
package com.solsaren.Buddhism;

import android.graphics.drawable.Drawable;
import android.view.View;

public class ActionItem {
	  private String mTtile;
	  private Drawable mIcon;
	  private View.OnClickListener mListener;

	  public ActionItem() {}

	  public ActionItem(Drawable icon)
	  {
	    this.mIcon = icon;
	  }

	  public Drawable getIcon()
	  {
	    return this.mIcon;
	  }

	  public View.OnClickListener getListener() {
	    return this.mListener;
	  }

	  public String getTitle() {
	    return this.mTtile;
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
