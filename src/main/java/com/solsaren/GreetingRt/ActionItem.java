/*
 * A plain holder for one action entry's icon, click listener and title; the setters store values
 * and the getters return them, with no checks, so any field may be null until it is set.
 */
package com.solsaren.GreetingRt;

import android.graphics.drawable.Drawable;
import android.view.View;

public class ActionItem {
    private Drawable mIcon;
    private View.OnClickListener mListener;
    /**
     * Holds the title that getTitle returns and setTitle replaces.
     */
    private String mTtile;

    public ActionItem() {
    }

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

    public void setOnClickListener(View.OnClickListener listener) {
        mListener = listener;
    }

    public void setTitle(String title) {
        mTtile = title;
    }

}
