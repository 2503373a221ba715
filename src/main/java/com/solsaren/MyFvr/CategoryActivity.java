/*
 * Shows a grid of remote categories for the directory URL passed in the "currentdir" extra, and
 * opens either a ring list or another copy of itself when a cell is tapped. A worker thread
 * fetches the category list into mGridInfo, and MyHandler applies the dialog, grid and icon
 * updates on the main thread, keyed by message codes 1 to 5. MyAdapter draws each cell from a
 * cached icon file, or starts a MyTask that downloads the icon, writes it to the cache and reports
 * back through the handler. A counter shared under one lock lets at most two tasks download at
 * once.
 */
package com.solsaren.MyFvr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.ralvilin.util.FileUtil;
import com.ralvilin.util.Protocals;
import com.ralvilin.util.RingUtil;
import com.ralvilin.util.WifiUtil;
import com.solsaren.EffectCar.RingLibraryActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class CategoryActivity extends Activity {
	private GridView mGridView;
	private ProgressDialog dialog;
	/**
	 * Created while the activity is constructed on the main thread, so its messages are handled
	 * there. Code 1 shows and code 2 dismisses the progress dialog, 3 refreshes the grid, 4
	 * delivers a downloaded icon and 5 starts a cell's loading animation.
	 */
	private MyHandler myHandler = new MyHandler();
	private LocalRunnable mrunnable = new LocalRunnable();
	private MyAdapter mAdapter;
	private String mCurURL;
	/**
	 * Set by refreshGridView on a worker thread and read by the adapter on the main thread; it
	 * stays null until the fetch succeeds, and while it is null the grid has no cells.
	 */
	private Protocals.MyInfo mGridInfo;
	private Resources mResources;
	/**
	 * Number of MyTask downloads in progress; it changes only while mTotalsLock is held.
	 */
	private volatile int mitotals = 0;
	private final Object mTotalsLock = new Object();
	/**
	 * Holds the URL built by the most recent cell tap; each tap overwrites it.
	 */
	private String strURLGen = "";
	private String mPath = RingUtil.getRootPath()+"/ThirdRing";
	
	private com.google.ads.AdView adView1;
	private com.google.ads.AdView adView2;
	   @Override 
	    protected void onCreate(Bundle savedInstanceState) { 
	        super.onCreate(savedInstanceState); 
	        
	        this.setContentView(R.layout.more_ring_library); 
	        adView1 = new com.google.ads.AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID_TOP");
	        RelativeLayout layout1 = (RelativeLayout)this.findViewById(R.id.gridview_layout_top);  
	        layout1.addView(adView1); 
	        adView1.loadAd(new AdRequest());
	        
	        adView2 = new com.google.ads.AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID_BOTTOM");
	        RelativeLayout layout2 = (RelativeLayout)this.findViewById(R.id.gridview_layout_bot);  
	        layout2.addView(adView2); 
	        adView2.loadAd(new AdRequest());
	        
	        initView();
	        
	        AnimationSet set=new AnimationSet(true); 
	        
	        Animation alphaAnimation =new AlphaAnimation(0,1); 
	        alphaAnimation.setDuration(100);
	        set.addAnimation(alphaAnimation); 

	        // Slides the grid down from one of its own heights above its place over 1500 ms, while
	        // the alpha fades it in during the first 100 ms.
	        Animation translateAnimation =new TranslateAnimation(Animation.RELATIVE_TO_SELF,0.0f ,Animation.RELATIVE_TO_SELF,0.0f ,Animation. RELATIVE_TO_SELF,-1.0f ,Animation.RELATIVE_TO_SELF,0.0f);
	        translateAnimation.setDuration(1500);
	        set.addAnimation(translateAnimation); 
	        // The whole set is started on the grid, so the fade and the slide run together.
	        this.findViewById(R.id.gridview).startAnimation(set); 
	        
	        mResources = this.getResources();
			// The intent must carry a "currentdir" extra; the tap handler below sets one when it
			// opens the next level.
			mCurURL = getIntent().getExtras().getString("currentdir");
			// Runs the category fetch in refreshGridView on a worker thread so onCreate does
			// not wait for it.
			new Thread(mrunnable).start();   
	    }
	   
	    /**
	     * Shows the progress dialog at once and binds an adapter that reports zero cells until
	     * mGridInfo arrives.
	     */
	    protected void initView() {
	    	dialog = new ProgressDialog(this);
	    	String strText = getResources().getString(R.string.txt_loading);
	    	dialog.setMessage(strText);
	    	dialog.show();
	    	mGridView = (GridView) findViewById(R.id.gridview);
	    	mAdapter = new MyAdapter();
	    	mGridView.setAdapter(mAdapter);
	    	
	    	mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView arg0, View arg1, int postion,
						long pos) {
					// Without a network only the alert is shown, and its button closes this
					// screen.
					Boolean bConn = WifiUtil.isNetworkAvailable(CategoryActivity.this);
					if(bConn){
						myHandler.sendEmptyMessage(1);
						
						 // The child URL is the url_root string, then strparentdir, "/" and the
						 // tapped name, so parent "pop" and name "rock" give url_root +
						 // "pop/rock".
						 strURLGen = mResources.getString(R.string.url_root)+mGridInfo.strparentdir+"/"+((Protocals.CategoryInfo) mGridInfo.list.get(postion)).strname;
						 // Copied into a final local because the anonymous thread needs one, and a
						 // later tap may overwrite strURLGen.
						 final String strURL = strURLGen;
						 new Thread(new Runnable() {
								public void run() {
									Intent mIntent = new Intent(); 
									Bundle mBundle = new Bundle(); 
									mBundle.putString("currentdir", strURL); 
									mIntent.putExtras(mBundle);
									Log.v("dbg", "_____________1 called ");
									String strcontent = Protocals.getWebContent(strURL+"/index1.xml");
									Log.v("dbg", "_____________2 called ");
									if(strcontent!=null){
										// Any page containing the File type tag opens the ring
										// list; any other non-null page opens another category
										// level whose "currentdir" is this same URL.
										if(strcontent.indexOf("<Type>File</Type>")!=-1){
											//file 
											System.out.println("this is file!");
											mIntent.setClass(CategoryActivity.this, RingLibraryActivity.class);
										}
										else{
											//folder
											System.out.println("this is folder!");
											mIntent.setClass(CategoryActivity.this, CategoryActivity.class);
										}
										Log.v("dbg", "_____________3 called ");
										startActivity(mIntent) ; 
										Log.v("dbg", "_____________3 called ");
									} else {
										// A failed fetch only dismisses the dialog that code 1
										// showed.
										myHandler.sendEmptyMessage(2);
									}
								}
							}).start();
						
					}else{
						showInfoNoWifi(getString(R.string.txt_wifi_none_title), getString(R.string.txt_no_wifi_connection));
					}
					
				}
	    		
			});
	    	mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView arg0, View arg1,
						final int arg2, long arg3) {
					// Returning true consumes the long press, so it does nothing and no click
					// follows it.
					return true;
				}
				
			});
	    }
	   
	    /**
	     * Runs on the LocalRunnable thread and is synchronized so two calls cannot overlap. It
	     * posts code 3 rather than touching the adapter, because notifyDataSetChanged must run on
	     * the main thread.
	     */
	    protected synchronized void refreshGridView(){
	    	mGridInfo  = Protocals.getInstance(mResources).getCategoryInfos(mCurURL );
	    	if(mGridInfo==null){
	    		System.out.println("mGridinfo is null");
	    	} else {
	    		myHandler.sendEmptyMessage(3);
	    	}
		}
	    
	    @Override
	    protected void onPostCreate(Bundle savedInstanceState) {
	    	System.out.println("onPostCreate......");
	    	// onStart queues code 1, and this method and onResume each queue code 2, so once those
	    	// messages are handled in order the dialog is dismissed, whether or not the fetch has
	    	// finished.
	    	myHandler.sendEmptyMessage(2);
		    super.onPostCreate(savedInstanceState);
	    }
	    
	    @Override
		protected void onStart() {
	    	System.out.println("onStart......");
	    	myHandler.sendEmptyMessage(1);
			super.onStart();
		}
	    
	    @Override
		protected void onResume() {
	    	myHandler.sendEmptyMessage(2);
			super.onResume();
		}

	    @Override
		protected void onDestroy() {
			// Both banner views are released before the activity is destroyed.
			adView1.destroy();
			adView2.destroy();
			super.onDestroy();
		}

		class MyHandler extends Handler {
	    	public void  handleMessage(Message paramMessage){
	    		switch(paramMessage.what){	    		
	    		case 1:
	    			if(dialog!=null){
	    	    		dialog.show();
	    			}
	    			break;
	    		case 2:
	    			if(dialog!=null){
	    	    		dialog.dismiss();
	    			}
	    			break;
	    		case 3:
    				// Makes the grid ask getCount again and redraw from the list now in mGridInfo.
    				mAdapter.notifyDataSetChanged();
		    		break;
	    		case 4:
	    			MyObject mdata =  (MyObject)paramMessage.obj;
	    			// This background is the frame animation that getView set while the icon
	    			// loads; it is stopped first, so a failed download also ends the spinner.
	    			AnimationDrawable frameAnimation = (AnimationDrawable)mdata.iv.getBackground();
	    			if(frameAnimation.isRunning()){
	    				frameAnimation.stop();
	    			}
	    			// The tag check drops a result when a recycled cell has since pointed this
	    			// view at another icon or at a cached file.
	    			if(mdata.bmp!=null && mdata.url.equals(mdata.iv.getTag())){
	    				mdata.iv.setImageBitmap(mdata.bmp);
	    				// Drops the message's reference once the view holds the bitmap.
	    				mdata.bmp = null;
	    			} else if(mdata.url.equals(mdata.iv.getTag())){
	    				// The download failed, so the next bind of this view tries again.
	    				mdata.iv.setTag(null);
	    			}
	    			break;
	    		case 5:
	    			ViewHolder holder = (ViewHolder)(paramMessage.obj);
	    			AnimationDrawable frameAnimation1 = (AnimationDrawable)holder.iv_img_cat.getBackground();
	    			if(frameAnimation1!=null){
	    				frameAnimation1.start();
	    			}
	    			break;
	    		}
	    		super.handleMessage(paramMessage);
	    	}
	    }
	    
		/**
		 * Returns zero while the fetch has not finished or produced no list, so the adapter can be
		 * bound before any data exists.
		 */
		private int getSize(){
			if(mGridInfo != null && mGridInfo.list != null){
				return mGridInfo.list.size();
			}
			return 0;
		}
		
		/**
		 * Unlike getSize this has no null check; callers pass only indexes below getSize(), which
		 * is above zero only when the list exists.
		 */
		private Protocals.CategoryInfo getElement(int iIndex){
			return (Protocals.CategoryInfo) mGridInfo.list.get(iIndex);
		}
		
		class MyAdapter extends BaseAdapter {

			public MyAdapter(){
			}
			@Override
			public int getCount() {
				return getSize();
			}
			@Override
			public Object getItem(int iIndex) {
				return getElement(iIndex);
			}
			@Override
			public long getItemId(int position) {
				return position;
			}
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder;
				// Inflates and looks up child views only for a new cell; a recycled cell reuses
				// the ViewHolder stored in its tag.
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = LayoutInflater.from(CategoryActivity.this).inflate(R.layout.grid_item, null);
					holder.iv_img_cat = (ImageView) convertView.findViewById(R.id.iv);
					holder.tv_cat_tile = (TextView) convertView.findViewById(R.id.tv_tile);
					holder.tv_cat_count = (TextView) convertView.findViewById(R.id.tv_num);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				
				Protocals.CategoryInfo info = getElement(position);
				// Icons are cached as ThirdRing/ico_img/<category name>.png under the root path,
				// the same file name that MyTask derives from the download URL.
				String localIco = RingUtil.getRootPath()+"/ThirdRing/ico_img/";
				File file1 = new File(localIco+info.strname+".png");
				if(file1.exists()){
					// Clearing the tag makes any earlier download still aimed at this view fail
					// the tag check in code 4, so it cannot replace the cached icon.
					holder.iv_img_cat.setTag(null);
				//ico 图标已经从服务器拿下来了
					Bitmap bitmap = BitmapFactory.decodeFile(localIco+info.strname+".png");
	                if(bitmap!=null){
	                	holder.iv_img_cat.setImageBitmap(bitmap);
	                }
	                
					holder.tv_cat_tile.setText(info.strname);
					holder.tv_cat_count.setText("("+info.strSize+")");
				} else {
				//ico 图标需要从服务器拿
					String strico = mResources.getString(R.string.url_ico) + info.strname + ".png";
						// A recycled cell can still have an earlier download aimed at its
						// ImageView; the tag names the icon it waits for, so only that result is
						// drawn and a view already waiting for this icon starts no second download.
						if(!strico.equals(holder.iv_img_cat.getTag())){
							holder.iv_img_cat.setTag(strico);
							MyTask myTask = new MyTask(holder.iv_img_cat);
							Object[] arrObjects = {strico};
							myTask.execute(arrObjects);
						}
						holder.tv_cat_tile.setText(info.strname);
						holder.tv_cat_count.setText("("+info.strSize+")");
						
						// The spinner background shows while the icon loads; code 5 starts it
						// after getView returns, and code 4 stops it.
						holder.iv_img_cat.setBackgroundResource(R.anim.anim);
						Message msg = new Message(); 
						msg.what = 5; 
						msg.obj = holder; 
						myHandler.sendMessage(msg);
				}
				return convertView;
			}
		}

		/**
		 * Holds a cell's child views and is stored as the cell's tag, so recycled cells skip the
		 * lookups.
		 */
		public final class ViewHolder {
			public ImageView iv_img_cat;
			public TextView tv_cat_tile; 
			public TextView tv_cat_count; 
		}
		
		/**
		 * Sets the grid's height so every row shows without scrolling, assuming three columns and
		 * that each row is as tall as its first item.
		 */
		public synchronized void setListViewHeightBasedOnChildren(GridView gridview) {  
	        // 获取ListView对应的Adapter  
	        ListAdapter listAdapter = gridview.getAdapter();   
	        if (listAdapter == null) {  
	            return;  
	        }  
	  
	        int totalHeight = 0;  
	        // The row count is the item count divided by three, rounded up: 7 items give 2 rows
	        // plus 1 for the remainder, so items 0, 3 and 6 are measured. An empty adapter gives a
	        // height of 0.
	        int icounts = listAdapter.getCount()/3;
	        if(listAdapter.getCount()%3!=0){
	        	icounts++;
	        }
	        // one measured item per row of three
	        for (int i = 0; i < icounts; i++) {
	            View listItem = listAdapter.getView(3*i, null, gridview);  
	            // Both specs are 0, which is MeasureSpec.UNSPECIFIED, so each item reports its
	            // natural size.
	            listItem.measure(0, 0); // 计算子项View 的宽高  
	            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度  
	        }  
	  
	        ViewGroup.LayoutParams params = gridview.getLayoutParams();  
	        params.height = totalHeight;
	        // params.height最后得到整个GridView完整显示需要的高度  
	        gridview.setLayoutParams(params);  
	    }
		/**
		 * Body of the worker thread started in onCreate.
		 */
		class LocalRunnable implements Runnable{
			@Override
			public void run() {
				refreshGridView();
			}
		}
		
		/**
		 * doInBackground shows the dialog it was given and returns true; the other overrides only
		 * call the superclass.
		 */
		class ShowDialog extends android.os.AsyncTask {

			private ProgressDialog dialogIn=null;
			
			public ShowDialog(ProgressDialog dialog){
				super();
				dialogIn = dialog;
			}
			@Override
			protected void onCancelled() {
				super.onCancelled();
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			protected void onPostExecute(String strtxt) {
				super.onPostExecute(strtxt);
			}

			@Override
			protected Object doInBackground(Object... params) {
				if(dialogIn!=null){
					dialogIn.show();
				}
				return true;
			}
			
		}
		
		/**
		 * Returns null when the connection or read throws an IOException, or when the data does
		 * not decode as an image. The connect timeout is 10 seconds, and the stream and connection
		 * are closed in finally either way.
		 */
		public static Bitmap getHttpBitmap(String url) {
	        URL myFileUrl = null;
	        Bitmap bitmap = null;
	        try {
	            myFileUrl = new URL(url);
	        } catch (MalformedURLException e) {
	            e.printStackTrace();
	        }
	        HttpURLConnection conn = null;
	        InputStream is = null;
	        try {
	            conn = (HttpURLConnection) myFileUrl.openConnection();
	            conn.setConnectTimeout(10000);
	            conn.setDoInput(true);
	            conn.connect();
	            is = conn.getInputStream();
	            bitmap = BitmapFactory.decodeStream(is);
	        } catch (IOException e) {
	            e.printStackTrace();
	        } finally {
	            if (is != null) {
	                try {
	                    is.close();
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }
	            }
	            if (conn != null) {
	                conn.disconnect();
	            }
	        }
	        return bitmap;
	    }
		
		/**
		 * Carries one download's target view, bitmap (null on failure) and URL from MyTask to
		 * message code 4.
		 */
		class MyObject{
			ImageView iv;
			Bitmap bmp;
			String url;
		}
		/**
		 * Downloads one icon URL, saves it to the icon cache and posts the result as code 4 for
		 * the view given at construction.
		 */
		class MyTask extends AsyncTask {

			private ImageView mImageView;
			
			public MyTask(ImageView iv){
				super();
				mImageView = iv;
			}
			@Override
			protected void onCancelled() {
				super.onCancelled();
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			protected void onPostExecute(String strtxt) {
				super.onPostExecute(strtxt);
			}

			@Override
			protected Object doInBackground(Object... params) {
				// allow at most two downloads at a time
				synchronized(mTotalsLock){
				// wait releases the lock until a finishing task calls notifyAll; the check is
				// looped because notifyAll wakes every waiter, and only those that find the count
				// below two may go on.
				while(mitotals>=2){
					try {
						mTotalsLock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					} 
				}
				mitotals++;
				}
				// The download runs outside the lock, so both permitted tasks can fetch at the
				// same time.
				final Bitmap bmp = getHttpBitmap((String)params[0]);
				
				String localIco = RingUtil.getRootPath()+"/ThirdRing/ico_img/";
				if(!FileUtil.fileExist(localIco)){
					try {
						FileUtil.createFolder(localIco);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				String localFileName = (String)params[0];
				// The file name is the URL's last path segment: url_ico + "Pop.png" gives
				// "Pop.png", the name getView checks for, so the next bind of that category uses
				// the cache.
				localFileName = localFileName.substring(localFileName.lastIndexOf("/")+1);
				Log.v("dbg", "localFileName =  "+localFileName);
				File file1 = new File(localIco+localFileName);
				FileOutputStream fos;
				// A failed download writes nothing, so a later bind of that category fetches it
				// again.
				if(bmp!=null){
					try {
						fos = new FileOutputStream(file1);
						// PNG is lossless, so the quality value 100 has no effect.
						bmp.compress(Bitmap.CompressFormat.PNG,100,fos);
						fos.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				Log.v("dbg", "localFilePath =  "+localIco+localFileName);
				// The result goes through myHandler so the ImageView is touched only on the main
				// thread; it is sent even when bmp is null, so the spinner still stops.
				new Thread(new Runnable() {
				public void run() {
					Message msg = new Message(); 
					msg.what = 4;
					MyObject myObject = new MyObject();
					myObject.iv = mImageView;
					myObject.bmp = bmp;
					myObject.url = (String)params[0];
					msg.obj = myObject; 
					myHandler.sendMessage(msg);
				}
			}).start();
				// The slot is released only after the file write, and notifyAll wakes any tasks
				// waiting in the loop above.
				synchronized(mTotalsLock){
					mitotals--;
					mTotalsLock.notifyAll();
				}
				return true;
			}
			
		}
		
		/**
		 * Pressing the OK button finishes this activity.
		 */
		public void showInfoNoWifi(String msgTitle, String msgString) {    
	        new AlertDialog.Builder(this).setTitle(msgTitle)    
	            .setMessage(msgString)    
	            .setPositiveButton(getResources().getString(R.string.alert_ok_button), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog,int which) {
						CategoryActivity.this.finish();
					}	    
		        }).show();    
		}
		
		/**
		 * Search, from the search key or the menu item, opens MyLibrary with the SEARCH action;
		 * returning true reports the request as handled.
		 */
		@Override 
		public boolean onSearchRequested() { 	        
	        Intent i = new Intent(); 
	        i.setClass(this, MyLibrary.class);
	        i.setAction("android.intent.action.SEARCH"); 
	        startActivity(i); 
	        return true;
	    } 
		
		public boolean onCreateOptionsMenu(Menu paramMenu) {
			// Item id 1 is the id that onOptionsItemSelected matches.
			paramMenu.add(0, 1, 1, R.string.btn_search).setIcon(R.drawable.search);
		    return super.onCreateOptionsMenu(paramMenu);
		}

		public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
			super.onOptionsItemSelected(paramMenuItem);
			switch(paramMenuItem.getItemId()) {
			case 1:
				onSearchRequested();
	            break;
	        }

	        // Returns true for every item, so each selection counts as consumed.
	        return true;
		}
}
