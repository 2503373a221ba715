/*
 * Shows a popup menu of icon-and-title rows next to an anchor view, with an arrow pointing at the
 * anchor. Callers queue ActionItem objects with addActionItem and then call show. show rebuilds
 * the rows, measures the content and places the popup above or below the anchor, on whichever side
 * has more room, shrinking the scroller when the content does not fit. It then picks the arrow and
 * the animation. dismiss empties the queue, so items must be added again before each show.
 */
package com.solsaren.racecar;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.ralvilin.util.CustomePopupWindow;

import java.util.ArrayList;

public class QuickActionActivity extends CustomePopupWindow {
	private final View mRoot;
	private final ImageView mArrowUp;
	private final ImageView mArrowDown;
	private final LayoutInflater mInflater;
	private final Context mContext;
	private ViewGroup mTrack;
	private ScrollView mScroller;
	/**
	 * Height the popup layout gives the scroller, kept so show can restore it after an earlier
	 * show shrank it.
	 */
	private final int mScrollerHeight;
	private ArrayList<ActionItem> mActionList=new ArrayList<ActionItem>();
	public static final int ANIM_GROW_FRAOM_RIGHT=2;
	public static final int ANIM_GROW_FROM_CENTER=3;
	public static final int ANIM_REFLECT=4;
	public static final int ANIM_GROW_FROM_LEFT=1;
	public static final int ANIM_AUTO=5;
	private int mAnimStyle;
	public QuickActionActivity(View anchor){
		super(anchor);
		mContext=anchor.getContext();
		
		mInflater=(LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		mRoot=(ViewGroup)mInflater.inflate(R.layout.popup, null);
		mArrowDown=(ImageView)mRoot.findViewById(R.id.arrow_down);
		mArrowUp=(ImageView)mRoot.findViewById(R.id.arrow_up);
		setContentView(mRoot);
		mTrack=(ViewGroup)mRoot.findViewById(R.id.tracks);
		mScroller=(ScrollView)mRoot.findViewById(R.id.scroller);
		mScrollerHeight=mScroller.getLayoutParams().height;
		mAnimStyle=ANIM_AUTO;
		
	}
	
	@Override
	public void dismiss(){
		
		// Clearing here means a reused popup, including one closed by a row click, shows an empty
		// list until items are added again.
		mActionList.clear();
		super.dismiss();
	}
	
	private void createActionList(){
		// Removing old rows first keeps repeated show calls from stacking duplicate rows.
		mTrack.removeAllViews();
		for(int iIndex=0;iIndex<mActionList.size();iIndex++){
			String strTitle=mActionList.get(iIndex).getTitle();
			Drawable localDrawable=mActionList.get(iIndex).getIcon();
			View.OnClickListener localOnClickListener=mActionList.get(iIndex).getListener();
			
			
			View localView=getActionItem(strTitle,localDrawable,localOnClickListener);
			
			localView.setFocusable(true);
			localView.setClickable(true);
			
			mTrack.addView(localView);
		}
		
		
	}

	//获取创建列表项
	private View getActionItem(String title,Drawable icon,View.OnClickListener listener){
		// Inflated with no parent; a null title or icon leaves whatever the action_item layout
		// defines.
		LinearLayout container=(LinearLayout)mInflater.inflate(R.layout.action_item, null);
		ImageView locImageView=(ImageView)container.findViewById(R.id.icon);
		TextView localTextView=(TextView)container.findViewById(R.id.title);
		if(icon!=null){
			locImageView.setImageDrawable(icon);
		}
		if(title!=null){
			localTextView.setText(title);
		}
		if(listener!=null){
			container.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					// The listener receives the row container, not the clicked child, and the
					// popup closes right after it returns.
					listener.onClick(container);
					QuickActionActivity.this.dismiss();
				}
			});
		}
		return container;
	}
	
	private void setAnimationStyle(int screenWidth,int requestedX,boolean bOnTop){
		int arrowPos;
		int animPopupName=R.style.Animations_PopUpMenu_Left;
		int animPopupCenter=R.style.Animations_PopUpMenu_Center;
		int animPopupRight=R.style.Animations_PopUpMenu_Right;
		int animPopdownName=R.style.Animations_PopDownMenu_Left;
		int animPopdownCenter=R.style.Animations_PopDownMenu_Center;
		int animPopdownRight=R.style.Animations_PopDownMenu_Right;
		int animPopupReflect=R.style.Animations_PopUpMenu_Reflect;
		int animPopdownReflect=R.style.Animations_PopDownMenu_Reflect;
		// Example: screen width 480, anchor center 350 and arrow width 20 give arrowPos 340,
		// between the quarter bound 120 and the three-quarter bound 360, so ANIM_AUTO picks the
		// center style; bOnTop selects the PopUp or PopDown variant.
		arrowPos=requestedX-mArrowUp.getMeasuredWidth()/2;
		switch(mAnimStyle){
			case ANIM_GROW_FROM_LEFT:
				mWindow.setAnimationStyle(bOnTop?animPopupName:animPopdownName);
				break;
			case ANIM_GROW_FRAOM_RIGHT:
				mWindow.setAnimationStyle(bOnTop?animPopupRight:animPopdownRight);
				break;
			case ANIM_GROW_FROM_CENTER:
				mWindow.setAnimationStyle(bOnTop?animPopupCenter:animPopdownCenter);
				break;
			case ANIM_REFLECT:
				mWindow.setAnimationStyle(bOnTop?animPopupReflect:animPopdownReflect);
				break;
			case ANIM_AUTO:
				if(arrowPos<=screenWidth/4){
					mWindow.setAnimationStyle(bOnTop?animPopupName:animPopdownName);
				}
				else if(arrowPos>screenWidth/4 && arrowPos<screenWidth/4*3){
					mWindow.setAnimationStyle(bOnTop?animPopupCenter:animPopdownCenter);
				}
				else{
					mWindow.setAnimationStyle(bOnTop?animPopupRight:animPopdownRight);
				}
				break;
		}
	}
	//显示箭头
	private void showArrow(int whichArrow,int requestedX){
		// Any id other than arrow_up shows the down arrow, which is used when the popup sits above
		// the anchor.
		final View showArrow=(whichArrow==R.id.arrow_up)?mArrowUp:mArrowDown;
		final View hideArrow=(whichArrow==R.id.arrow_up)?mArrowDown:mArrowUp;
		
		// Relies on show having measured mRoot first; before a measure pass the measured width is
		// 0 and the arrow would be off center.
		final int arrowWidth=mArrowUp.getMeasuredWidth();
		showArrow.setVisibility(View.VISIBLE);
		
		if(whichArrow==R.id.arrow_up){
			mScroller.setBackgroundResource(R.drawable.bg_up);
		}
		else{
			mScroller.setBackgroundResource(R.drawable.bg_down);
		}
		
		ViewGroup.MarginLayoutParams param=(ViewGroup.MarginLayoutParams)showArrow.getLayoutParams();
		// requestedX is the anchor center relative to the popup's left edge, so subtracting half
		// the arrow width centers the arrow on it.
		param.leftMargin=requestedX-arrowWidth/2;
		hideArrow.setVisibility(View.INVISIBLE);
	}
	
	public void addActionItem(ActionItem actionItem){
		mActionList.add(actionItem);
	}
	
	public void setAnimStyle(int animStyle){
		mAnimStyle=animStyle;
	}
	
	public void show(){
		preShow();
		int y=0;
		int[] location=new int[2];
		
		mAnchor.getLocationOnScreen(location);
		
		Rect rtAnchor=new Rect(location[0],location[1],
				location[0]+mAnchor.getWidth(),location[1]+mAnchor.getHeight());
		
		createActionList();
		mRoot.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		
		ViewGroup.LayoutParams scrollerLp=mScroller.getLayoutParams();
		// Restores the original height, since a previous show may have cut the scroller to the
		// space beside the anchor.
		scrollerLp.height=mScrollerHeight;
		mScroller.setLayoutParams(scrollerLp);
		// Unconstrained measuring gives the content's natural size, which drives placement and the
		// arrow width read later.
		mRoot.measure(View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED),View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED));
		int iRootWidth=mRoot.getMeasuredWidth();
		int iRootHeight=mRoot.getMeasuredHeight();
		
		int iScreenWidth=mWindowManager.getDefaultDisplay().getWidth();
		int iScreenHeight=mWindowManager.getDefaultDisplay().getHeight();
		
		
		int iXPos=0;																	//设置X坐标
		// Example: anchor left 300, width 100, popup width 250, screen 480; 550 exceeds 480, so x
		// = 300 - 150 = 150 and the popup's right edge meets the anchor's right edge at 400.
		if((rtAnchor.left+iRootWidth)>iScreenWidth){							//处理不能居中显示的情况
			iXPos=rtAnchor.left-(iRootWidth-mAnchor.getWidth());
		}
		else{
			if(mAnchor.getWidth()>iRootWidth){
				 iXPos=rtAnchor.centerX()-(iRootWidth/2);
			}
			else{
				iXPos=rtAnchor.left;
			}
		}
		
		int dyTop=rtAnchor.top;
		int dyBottom=iScreenHeight-rtAnchor.bottom;
		// Ties go below the anchor.
		boolean bOnTop=(dyTop>dyBottom)?true:false;
		
		if(bOnTop){
			// Example: anchor top 500, bottom 560, screen 800 give dyTop 500 and dyBottom 240, so
			// the popup goes above; a 300-pixel popup fits at y 200, while one taller than 500
			// sits at y 15 with the scroller cut to 500 minus the anchor height.
			if(iRootHeight>dyTop){
				y=15;
				ViewGroup.LayoutParams lp=mScroller.getLayoutParams();
				lp.height=dyTop-mAnchor.getHeight();
			}
			else{
				y=rtAnchor.top-iRootHeight;
			}
		}
		else{
			y=rtAnchor.bottom;
			if(iRootHeight>dyBottom){
				ViewGroup.LayoutParams lp=mScroller.getLayoutParams();
				// Cutting the scroller to the space below lets the list scroll instead of running
				// off screen.
				lp.height=dyBottom;
			}
		}
		showArrow(((bOnTop)?R.id.arrow_down:R.id.arrow_up),rtAnchor.centerX()-iXPos);
		setAnimationStyle(iScreenWidth, rtAnchor.centerX(),bOnTop);
		mWindow.showAtLocation(mAnchor,Gravity.NO_GRAVITY,iXPos,y);
	}
	
	
}
