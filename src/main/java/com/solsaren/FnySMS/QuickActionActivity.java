/*
 * Builds and shows a popup menu of action items attached to an anchor view. Callers queue items
 * with addActionItem, may pick an animation with setAnimStyle, then call show. show turns the
 * queued items into inflated rows, measures the popup and places it beside the anchor on screen.
 * It then points an arrow at the anchor's centre and picks the opening animation. Tapping a row
 * runs that item's listener and dismisses the popup, and dismissing empties the item list, so
 * items must be added again before each show.
 */
package com.solsaren.FnySMS;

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

public class QuickActionActivity extends CustomePopupWindow
{
    private final LayoutInflater mInflater; 
    private final Context mContext; 
    private final View mRoot;
    private final ImageView mArrowUp;
    private final ImageView mArrowDown;
    private ViewGroup mTrack;
    private ScrollView mScroller; 
    /**
     * Height the scroller has in the layout file, kept so each show can reset it after an earlier
     * show shrank it to fit the space beside the anchor.
     */
    private final int mScrollerHeight;
    private ArrayList<ActionItem> mActionList; 
    private int mAnimStyle; 

    /**
     * Values accepted by setAnimStyle; any other value makes setAnimationStyle return without
     * changing the window's animation.
     */
    public static final int ANIM_GROW_FRAOM_RIGHT = 2; 
    public static final int ANIM_GROW_FROM_CENTER = 3; 
    public static final int ANIM_REFLECT = 4; 
    public static final int ANIM_AUTO = 5; 
    public static final int ANIM_GROW_FROM_LEFT = 1; 

    /**
         * 
         * @param anchor
         *            彈出菜單所依附的視圖
         */
        public QuickActionActivity(View anchor)
        {
                super(anchor);  
                mActionList = new ArrayList<ActionItem>();
                mContext = anchor.getContext();
                // The popup layout is inflated without a parent, so its root has no layout params
                // until show gives it wrap-content ones.
                mInflater = (LayoutInflater) mContext .getSystemService("layout_inflater");  
                mRoot = (ViewGroup) mInflater.inflate(R.layout.popup, null); 
                mArrowDown = (ImageView) mRoot.findViewById(R.id.arrow_down); 
                mArrowUp = (ImageView) mRoot.findViewById(R.id.arrow_up);
                setContentView(mRoot);
                mTrack = (ViewGroup) mRoot.findViewById(R.id.tracks);  
                mScroller = (ScrollView) mRoot.findViewById(R.id.scroller); 
                mScrollerHeight = mScroller.getLayoutParams().height;
                // By default, left, centre or right growth is chosen from where the anchor sits
                // across the screen.
                mAnimStyle = ANIM_AUTO;  
        }  
    public void dismiss() { 
        // Because the list is emptied here, a later show builds an empty menu unless items are
        // added again.
        mActionList.clear();
        super.dismiss(); 
}
/** 
        * 創建菜單項 
        */
       private void createActionList() 
       { 
           // Rows from an earlier show are removed first so repeated calls don't stack duplicates;
           // rows are added in the order the items were queued.
           mTrack.removeAllViews();
           for (int iIndex = 0; iIndex < mActionList.size(); iIndex++) 
           { 
                   String strTitle = mActionList.get(iIndex).getTitle();                     
                   Drawable locIcon = mActionList.get(iIndex).getIcon();                 
                   View.OnClickListener locListener = mActionList.get(iIndex).getListener();  
                   View locItem = getActionItem(strTitle,locIcon,locListener); 
                   locItem.setFocusable(true); 
                   locItem.setClickable(true); 
                   mTrack.addView(locItem); 
           } 
   }  
   /** 
        * 獲得單個菜單項 
        * @param strTitle   菜單項的標簽 
        * @param locIcon    圖標 
        * @param listener  響應事件监听器 
        * @return 菜單項視圖 
        */ 
        private View getActionItem(String strTitle, Drawable locIcon, final View.OnClickListener listener) 
        { 
                final LinearLayout locContainer = (LinearLayout)mInflater.inflate(R.layout.action_item, null); 
                ImageView locImageView = (ImageView)locContainer.findViewById(R.id.icon); 
                TextView locTextView = (TextView)locContainer.findViewById(R.id.title); 
                if(locIcon!=null)  
                    locImageView.setImageDrawable(locIcon);
                if(strTitle!=null) locTextView.setText(strTitle);  
                // With no listener the row gets no click handler, so tapping it neither acts nor
                // dismisses the popup.
                if(listener!=null) locContainer.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) { 
                        // The listener receives the row container as the clicked view, and the
                        // popup closes right after, which also clears the item list.
                        listener.onClick(locContainer);
                        QuickActionActivity.this.dismiss();
                    }
                });
                return locContainer;
        }

        
        /** 
        * 設定動畫效果 
        * @param screenWidth 
        * @param requestedX 
        * @param onTop 
        */
       private void setAnimationStyle(int screenWidth, int requestedX, 
               boolean onTop) 
       { 
           int locStyleLeft, locStyleCenter, locStyleRight, locStyle; 

           locStyleRight = onTop ? R.style.Animations_PopUpMenu_Right 
                   : R.style.Animations_PopDownMenu_Right; 
           locStyleCenter = onTop ? R.style.Animations_PopUpMenu_Center 
                   : R.style.Animations_PopDownMenu_Center; 
           locStyleLeft = onTop ? R.style.Animations_PopUpMenu_Left 
                   : R.style.Animations_PopDownMenu_Left; 
           // The up arrow's measured width stands for both arrows; it is only valid because show
           // measures the root before calling here.
           int locViewIdWidth = mArrowUp.getMeasuredWidth() ;  
           int locViewToIdLeft = requestedX - locViewIdWidth / 2;  

           switch (mAnimStyle) { 
           case ANIM_GROW_FROM_LEFT: 
               locStyle = locStyleLeft; 
               break;
           case ANIM_GROW_FRAOM_RIGHT: 
               locStyle = locStyleRight; 
               break;
           case ANIM_GROW_FROM_CENTER: 
               locStyle = locStyleCenter; 
               break;
           case ANIM_REFLECT: 
               locStyle = onTop ? R.style.Animations_PopUpMenu_Reflect 
                       : R.style.Animations_PopDownMenu_Reflect; 
               break;
           case ANIM_AUTO: 
               // Example: screen width 480, requestedX 300 and arrow width 20 give a left edge of
               // 290, which lies between 120 and 360, so the centre style is used.
               if (locViewToIdLeft <= screenWidth/4) { 
                   locStyle = locStyleLeft; 
               }else if (locViewToIdLeft > screenWidth/ 4  
                       && locViewToIdLeft < screenWidth/4 *3) { 
                   locStyle = locStyleCenter; 
               }else{ 
                   locStyle = locStyleRight; 
               }  
               break;
           default: 
               return;
           }
           // mWindow comes from the base class; the chosen style replaces whatever animation it
           // had.
           mWindow.setAnimationStyle(locStyle);
   }
       private void showArrow(int whichArrow, int requestedX) { 
           final View showArrow = (whichArrow == R.id.arrow_up) ? mArrowUp  
                   : mArrowDown; 
               final View hideArrow = (whichArrow == R.id.arrow_up) ? mArrowDown : mArrowUp; 
           final int arrowWidth = mArrowUp.getMeasuredWidth(); 
           showArrow.setVisibility(View.VISIBLE); 

           if (whichArrow == R.id.arrow_up)
               mScroller.setBackgroundResource(R.drawable.bg_up);
           else
               mScroller.setBackgroundResource(R.drawable.bg_down);  
           ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams)showArrow.getLayoutParams(); 
           // requestedX is the anchor centre relative to the popup's left edge, so subtracting
           // half the arrow width centres the arrow on it; e.g. centre 170 and width 20 give a
           // margin of 160.
           param.leftMargin = requestedX - arrowWidth / 2; 
                                           
               // INVISIBLE rather than GONE keeps the hidden arrow's space in the layout.
               hideArrow.setVisibility(View.INVISIBLE); 
   }
/**
        * 添加一项
        * @param actionItem
        */
       public void addActionItem(ActionItem actionItem)
       { 		
               mActionList.add(actionItem);
       }
/** 
        * 设置动画样式 
        * 
        */
       public void setAnimStyle(int mAnimStyle)  {
               this.mAnimStyle = mAnimStyle;
       }
/** 
     * 显示弹出菜单
     */
       public void show ()
       {  
               preShow();  
               
               int[] location = new int[2];  
               
               // Anchor bounds are taken in screen coordinates, the same space as the display size
               // used for placement below.
               mAnchor.getLocationOnScreen(location); 

               Rect rtAnchor = new Rect(location[0], location[1], location[0]
                               + mAnchor.getWidth(), location[1] + mAnchor.getHeight());  
               //構造菜單項 
               createActionList();
               // Root and scroller are reset to wrap content and the layout-file height before
               // measuring, undoing any cut from an earlier show; the unspecified measure gives
               // the popup's natural size.
               mRoot.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));   
               ViewGroup.LayoutParams scrollerLp = mScroller.getLayoutParams();
               scrollerLp.height = mScrollerHeight;
               mScroller.setLayoutParams(scrollerLp);
               mRoot.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
               int iRootWidth = mRoot.getMeasuredWidth();
               int iRootHeight = mRoot.getMeasuredHeight();
               int iScreenWidth = mWindowManager.getDefaultDisplay().getWidth();  
               int iScreenHeight = mWindowManager.getDefaultDisplay().getHeight();
               //自動調整顯示方向 
               int xPos;
               // Example: anchor left 400, width 60, popup width 200, screen 480: 600 overflows,
               // so xPos is 400 - 140 = 260 and the popup's right edge lines up with the anchor's
               // at 460.
               if ((rtAnchor.left + iRootWidth) > iScreenWidth )
               {
                 xPos = rtAnchor.left - (iRootWidth - mAnchor.getWidth());  
               } 
               else
               {
                   // An anchor wider than the popup gets the popup centred under it; otherwise
                   // their left edges line up.
                   if (mAnchor.getWidth() > iRootWidth) 
                   {
                        xPos = rtAnchor.centerX() - iRootWidth / 2;  
                    } else { 
                        xPos = rtAnchor.left; 
                    }  
               }
               
               final int dyTop = rtAnchor.top; 
               final int dyBottom = iScreenHeight - rtAnchor.bottom; 
               // The popup goes on the side with more room; a tie puts it below.
               final boolean bOnTop = dyTop > dyBottom ? true : false; 
               final int yPos;
               if (bOnTop)
               {
                    // When the popup is taller than the space above, the scroller is cut to that
                    // space less the anchor height.
                    if (iRootHeight > dyTop) {  
                        yPos = 15; 
                        ViewGroup.LayoutParams lp = mScroller.getLayoutParams();
                        lp.height = dyTop -  mAnchor.getHeight();
                    }
                    else
                    {
                        // Example: anchor top 600 and popup height 300 place the popup's top at
                        // 300, so its bottom meets the anchor.
                        yPos = rtAnchor.top - iRootHeight;  
                    } 
               } 
               else
               {
                    yPos = rtAnchor.bottom;
                    // Below the anchor, the scroller is cut to the space beneath it when the popup
                    // is taller than that space.
                    if (iRootHeight > dyBottom)
                    { 
                        ViewGroup.LayoutParams lp = mScroller.getLayoutParams();
                        lp.height = dyBottom ;
                    }
               } 
               // A popup above the anchor shows the down arrow and one below shows the up arrow,
               // so the arrow always faces the anchor.
               final int whichArrow = bOnTop ? R.id.arrow_down : R.id.arrow_up;
               showArrow(whichArrow, rtAnchor.centerX() - xPos);
               // The animation choice uses the anchor centre in screen x, while the arrow above
               // used it relative to the popup.
               setAnimationStyle(iScreenWidth, rtAnchor.centerX(), bOnTop ); 
               mWindow.showAtLocation(mAnchor, Gravity.NO_GRAVITY, xPos, yPos);    
       }
}
