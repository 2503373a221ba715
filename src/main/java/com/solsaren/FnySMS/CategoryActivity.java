/*
 * Shows one level of a remote category tree as a grid. A worker thread loads the URL from the
 * launching intent's "currentdir" extra through Protocals, and message 3 to MyHandler then
 * refreshes MyAdapter on the main thread. Worker threads post numbered messages to MyHandler to
 * show or hide the loading dialog, refresh the grid, deliver an icon or start its loading
 * animation. Tapping a cell probes the child's index1.xml and opens either RingLibraryActivity or
 * another CategoryActivity. Icons come from a local ico_img folder or are downloaded by MyTask,
 * and each result is matched to its recycled view through the ImageView's tag.
 */
package com.solsaren.FnySMS;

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
import com.google.ads.AdView;
import com.ralvilin.util.FileUtil;
import com.ralvilin.util.Protocals;
import com.ralvilin.util.RingUtil;
import com.ralvilin.util.WifiUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class CategoryActivity extends Activity{
	
	/**
	 * Counts icon downloads in flight; MyTask waits while it is 2 or more, and ++ and -- are done
	 * only while holding mTotalsLock.
	 */
	private volatile int mitotals = 0;
	private final Object mTotalsLock = new Object();
	/**
	 * Base URL of this level. It is read from the "currentdir" extra in onCreate and passed to
	 * getCategoryInfos.
	 */
	private String mCurURL;
	private MyHandler myHandler = new MyHandler();
	private ProgressDialog dialog;
	private Resources mResources;
	private GridView mGridView;	
	private MyAdapter mAdapter;	    
	/**
	 * URL of the last tapped child. Each click thread reads its own final copy, so a later tap
	 * cannot change the URL that an earlier thread fetches.
	 */
	private String strURLGen="";    
	/**
	 * Written by the worker thread in refreshGridView and read on the main thread by the adapter;
	 * while it is null the grid has no items.
	 */
	private Protocals.MyInfo mGridInfo;
	private String mPath = RingUtil.getRootPath() +"/ThirdRing";
	private AdView adView1;
	private AdView adView2;
	/**
	 * Run once from onCreate on a new thread, so the network load in refreshGridView stays off the
	 * main thread.
	 */
	private LocalRunnable mrunnable = new LocalRunnable(); 
    
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.more_ring_library);
    	
    	adView1 = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID_TOP");
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.gridview_layout_top);
		layout.addView(adView1);
		adView1.loadAd(new AdRequest());
		
    	adView2 = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID_BOTTOM");
		RelativeLayout layout1 = (RelativeLayout) findViewById(R.id.gridview_layout_bot);
		layout1.addView(adView2);
		adView2.loadAd(new AdRequest());
		
    	initView();
    	
    	// The grid fades in over 100 ms while it slides down over 1500 ms, from one of its own
    	// heights above its place (fromY -1 relative to itself) to 0.
    	AnimationSet set = new AnimationSet(true);     
    	Animation animation = new AlphaAnimation(0, 1);
    	animation.setDuration(100);
    	set.addAnimation(animation);
    	TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, 
    			Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
    	translateAnimation.setDuration(1500);
    	set.addAnimation(translateAnimation);
    	findViewById(R.id.gridview).startAnimation(set);
    	
    	mResources = getResources();    
    	// 获取当前目录的地址.
    	mCurURL = getIntent().getExtras().getString("currentdir");
    	// 刷新数据.
    	new Thread(mrunnable).start(); 
    }
    
    protected void initView() 
    {  
    	// The dialog is shown at once. Message 2 from onPostCreate and onResume is queued after
    	// message 1 from onStart, so the handler hides the dialog again.
    	dialog = new ProgressDialog(this);	    
    	String strText = getResources().getString(R.string.txt_loading);	    
    	dialog.setMessage(strText);	    
    	dialog.show();	    
    	mGridView = (GridView)findViewById(R.id.gridview);	//将gridView给实例出来	 
    	mAdapter = new MyAdapter();                         	//实例出来一个适配对象 	    
    	mGridView.setAdapter(mAdapter);	 
    	   
    	mGridView.setOnItemClickListener( new AdapterView.OnItemClickListener() 
    	{	 
    		@Override		 
    		public void onItemClick(AdapterView arg0, View arg1, int arg2, long arg3) 
    		{
    			// With no network the tap shows a dialog, and its OK button finishes this
    			// activity.
    			Boolean bConn = WifiUtil.isNetworkAvailable(CategoryActivity.this);
    			if (bConn == true) 
 		    	{
    				myHandler.sendEmptyMessage(1);
    				// The child URL is url_root + parent dir + "/" + name; for example, parent "a"
    				// and name "b" give url_root followed by "a/b".
    				strURLGen = mResources.getString(R.string.url_root) + mGridInfo.strparentdir +"/" +mGridInfo.list.get(arg2).strname;
    				final String strURL = strURLGen;
    				
    				new Thread(new Runnable(){
        				public void run(){ 			
    						Intent intent = new Intent();
		    		        Bundle bundle = new Bundle();
		    		        bundle.putString("currentdir",
		    		                strURL);
		    		        intent.putExtras(bundle);
  		    		        
		    		        Log.v("zxl", "_____________1 called ");
		    		        // Network fetch runs off the main thread; if it returns null, nothing
		    		        // is started and message 2 hides the loading dialog shown by message 1.
		    		        String strcon = Protocals.getWebContent(strURL+"/index1.xml");
		    		        Log.v("zxl", "_____________2 called ");
		      
		    		        if (strcon != null) 
		    		        {
		    		            // A page that contains the File type marker is a leaf listing and
		    		            // opens in RingLibraryActivity. Any other page is treated as a
		    		            // further folder and reopens this activity one level deeper, with
		    		            // the same "currentdir" extra.
		    		            if (strcon.indexOf("<Type>File</Type>") != -1) 
		    		            {
		    		            	System.out.println("this is file!");
									intent.setClass(CategoryActivity.this,
											RingLibraryActivity.class);
		    		            } 
		    		            else 
		    		            {
		    		            	System.out.println("this is folder!");
		    		            	intent.setClass(CategoryActivity.this,
		    		            			CategoryActivity.class);
		    		            }
		    		            
		    		            Log.v("zxl", "_____________3 called ");
		    		            // startActivity is called from this worker thread, and nothing on
		    		            // this path hides the loading dialog.
		    		            startActivity(intent);
		    		            Log.v("zxl", "_____________3 called ");
		    		        } 
		    		        else
		    		        {
		    		        	myHandler.sendEmptyMessage(2);
		    		        }
        				}
        			}).start();
		    	} 
		    	else 
		    	{
 		    		showInfoNoWifi(getString(R.string.txt_wifi_none_title),
 		    				getString(R.string.txt_no_wifi_connection));
 		    	}
    		}
    	});	    
    	
    	mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() 
    	{
    		@Override			
    		public boolean onItemLongClick(AdapterView arg0, View arg1,
    		int arg2, long arg3) 
    		{				
    			// Returning true consumes the long press, so it triggers no click and no further
    			// handling.
    			return true;			
    		}
    	});
    }
    
    /**
     * Synchronized on the activity, so concurrent calls run one after another. On null the grid
     * keeps its current contents and no refresh is posted.
     */
    protected synchronized void refreshGridView() 
    {
    	mGridInfo = Protocals.getInstance(mResources).getCategoryInfos(mCurURL);
    	if (mGridInfo == null)
    	{
    		System.out.println("mGridinfo is null");
    	}
    	else
    	{
    		myHandler.sendEmptyMessage(3);
    	}
    }
    
    /**
     * Lifecycle order is onCreate, onStart, onPostCreate, onResume, so this message 2 is queued
     * after the message 1 from onStart and the dialog ends up hidden.
     */
    protected void onPostCreate(Bundle savedInstanceState) 
    {
    	System.out.println("onPostCreate......");
    	myHandler.sendEmptyMessage(2);
    	super.onPostCreate(savedInstanceState);
    }
    
    protected void onStart() 
    {
    	System.out.println("onStart......");
    	myHandler.sendEmptyMessage(1);
    	super.onStart();
    }
    
    protected void onResume() 
    {
    	myHandler.sendEmptyMessage(2);
    	super.onResume();
    }
    
    /**
     * Releases both banner views before the activity goes away; each is null only if onCreate did
     * not reach the line that creates it.
     */
    protected void onDestroy() 
    {
    	if (adView1 != null)
    	{
    		adView1.destroy();
    	}
    	if (adView2 != null)
    	{
    		adView2.destroy();
    	}
    	super.onDestroy();
    }
    
    // handler类用来处理消息传递和实际显示数据(分类).
    class MyHandler extends Handler 
    {
    	/**
    	 * The handler is built in a field initializer while the activity is constructed, so it is
    	 * bound to the main looper and every case may touch views.
    	 */
    	public void handleMessage(Message paramMessage) 
    	{ 
    		switch (paramMessage.what) 
    		{
    			case 1:	//显示加载提示  
    			{ 
    				if (dialog != null) 
    				{
    					dialog.show();
    				} 
    			} 
    			break;
    		
    			case 2:		//隐藏加载提示 
    			{ 
    				if (dialog != null) 
    				{				       
    					dialog.dismiss();
    				}
    			} 
    			break;
    		
    			case 3:
    			{
    				// 更新gridView内容.
    				mAdapter.notifyDataSetChanged();
    			}
    			break;
    		
    			case 4:
    			{
    				// 加载ico图像.
    				MyObject mMyObject = (MyObject)paramMessage.obj;
    				
    				// getView set this background to the loading animation before MyTask started,
    				// so the cast expects that AnimationDrawable.
    				AnimationDrawable animDrawable = (AnimationDrawable)mMyObject.iv.getBackground(); 
    	    		if (animDrawable.isRunning())
    	    		{
    	    			animDrawable.stop(); 
    	    		}    		
    				 
    				// The tag check drops results for views that were recycled to another item
    				// after the download began, and for views that found their icon in the local
    				// cache, since getView clears the tag in that case.
    				if (mMyObject.bmp != null && mMyObject.url.equals(mMyObject.iv.getTag())) 
    				{
    					mMyObject.iv.setImageBitmap(mMyObject.bmp);
    					mMyObject.bmp = null;	// 释放内存.
    				}
    				else if (mMyObject.url.equals(mMyObject.iv.getTag()))
    				{
    					// A failed download lets the next bind try again.
    					mMyObject.iv.setTag(null);
    				}
    			}
    			break;
    			
    			case 5:
    			{
    				// start AnimationDrawable.
    				ViewHolder holder = (ViewHolder)paramMessage.obj;
    				// The animation is started through a message instead of directly in getView,
    				// so it runs in a later handler turn after the background has been set.
    				AnimationDrawable frameAnimationDrawable = (AnimationDrawable)holder.iv_img_cat.getBackground(); 
    				if (frameAnimationDrawable != null) 
    				{
    					frameAnimationDrawable.start();
    				}
    			}
    			break;
    			
    			default:
    				break;
    		}	 
    		super.handleMessage(paramMessage); 
    	}
    }
    
    // 目录列表的条目数.
    private int getSize()
    {
    	// Returns zero while the category info is not loaded or has no list, which makes the
    	// adapter report an empty grid.
    	if (mGridInfo != null  && mGridInfo.list != null) 
    	{
    		return mGridInfo.list.size(); 
    	} 
    	else
    	{
    		return 0;
    	}     
    }
    /**
     * Expects loaded info and 0 <= pos < getSize(); the adapter only asks for positions below its
     * count.
     */
    private Protocals.CategoryInfo getElement(int pos)
    { 
    	return mGridInfo.list.get(pos);
    }
    
    // 按每行3列计算并设置gridview的高度.
    public synchronized void setListViewHeightBasedOnChildren(GridView gridview) 
    {
        // 获取GridView对应的Adapter
        ListAdapter listAdapter = gridview.getAdapter(); 
        if (listAdapter == null) {
            return;
        }

        int totalHeight = 0;
        
        // Rows are the item count divided by 3, rounded up: 7 items give 2 + 1 = 3 rows, and
        // positions 0, 3 and 6 are measured.
        int icounts = listAdapter.getCount()/3;
        if (listAdapter.getCount()%3 != 0)
        {
           icounts++;
        }
        
        for (int index = 0; index < icounts; index++)
        {	
        	// 取每行的第一个子项.
            View listItem = listAdapter.getView((3* index), null, gridview);

            // 计算子项View 的宽高  
            listItem.measure(0, 0); 

            // 统计所有子项的总高度 
            totalHeight += listItem.getMeasuredHeight();  

        }

       ViewGroup.LayoutParams params = gridview.getLayoutParams();
       params.height = totalHeight;
       
       gridview.setLayoutParams(params);
     
    }
    
    /**
     * Returns the decoded bitmap, or null on any IOException or when the body does not decode as
     * an image. The stream is closed and the connection released on both outcomes, and connecting
     * may wait up to 10 s.
     */
    public static Bitmap getHttpBitmap(String url) 
    {
       URL myFileUrl = null;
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
           Bitmap bitmap = BitmapFactory.decodeStream(is);
           return bitmap;
       } catch (IOException e) {
           e.printStackTrace();
           return null;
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
    }
    
/**
 * Downloads one icon per execute(url), saves it as ico_img/<last path segment>, and posts message
 * 4 for the ImageView it was built with.
 */
class MyTask extends AsyncTask
{
	private ImageView mImageView;
		
	public MyTask(ImageView iv)
	{
		mImageView = iv;
	}
	
	protected void onCancelled() 
	{  
		super.onCancelled();   
	}
	
	protected void onPreExecute() 
	{  
		super.onPreExecute();   
	} 
	
	protected void onPostExecute(String strtxt) 
	{ 
		super.onPostExecute(strtxt);  
	}
	
	@Override
	protected Object doInBackground(Object... params) 
	{

		// Polls once a second until fewer than two downloads are in flight; the check and the
		// increment are one step under mTotalsLock.
		while(true)
		{
			synchronized (mTotalsLock)
			{
				if (mitotals < 2)
				{
					mitotals++;
					break;
				}
			}
			try 
			{
				Thread.currentThread();
				Thread.sleep(1000);
			}
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
		}
		
		// The download runs on the AsyncTask's background thread, inside the slot taken above.
		Bitmap bmp = getHttpBitmap((String)params[0]);
		
		// 把bitmap转换为图片并存在本地.
		// 判断文件有木有.
		String localIco = RingUtil.getRootPath() +"/ThirdRing/" + "ico_img" +"/";
    	// A failure to create the folder is only logged, and the download result is still
    	// processed.
    	if (FileUtil.fileExist(localIco) == false)    		
    	{
    		try 
    		{
				FileUtil.createFolder(localIco);
			} 
    		catch (Exception e) 
    		{
				e.printStackTrace();
			}
    	}
    	
    	String localFileName = (String)params[0]; 
    	// Keeps the name after the last slash, so ".../pop.png" gives "pop.png". That is the same
    	// name getView looks for, since the icon URL ends in strname + ".png".
    	localFileName = localFileName.substring(localFileName.lastIndexOf("/") +1);
    	Log.v("zxl", "localFileName =  " + localFileName);
		String localFilePath = localIco + localFileName;
		File file = new File(localFilePath);
		if (bmp != null)
		{
			try 
			{
				FileOutputStream fos = new FileOutputStream(file);
				// PNG is lossless, so the quality value 100 has no effect; a failed write is only
				// logged.
				bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();
			} 
			catch (FileNotFoundException e) 
			{
				e.printStackTrace();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		
		Log.v("zxl", "localFilePath =  " + localFilePath);
		final String url = (String)params[0];
		// Hands the bitmap to the main thread as message 4; it is sent even when the download
		// failed, and then the handler only stops the animation and lets the next bind retry.
		new Thread(new Runnable()
			{
				public void run()
				{
					Message msg = new Message();
					msg.what = 4;
							
					MyObject myobj = new MyObject();
					myobj.iv = mImageView;
					myobj.bmp = bmp;
					myobj.url = url;
							
					msg.obj = myobj;
							
					myHandler.sendMessage(msg);
				}
			}).start(); 
		
		// The slot is released only after the message thread has been started, which lets a
		// waiting task proceed.
		synchronized (mTotalsLock)
		{
			mitotals--;
		}
		return true; 
	}
}

    /**
     * Carries the view, the bitmap and the URL the bitmap was fetched for from MyTask to message
     * 4, where the URL is compared with the view's tag.
     */
    class MyObject
    {
    	ImageView iv;
    	Bitmap bmp;
    	String url;
    }
    
    /**
     * Pressing OK finishes this activity rather than only closing the dialog.
     */
    public void showInfoNoWifi(String msgTitle, String msgString) 
    {
    	new AlertDialog.Builder(this).setTitle(msgTitle).setMessage(msgString)
 		       .setPositiveButton(getResources().getString(R.string.alert_ok_button), new DialogInterface.OnClickListener() {

 		           @Override
 		           public void onClick(DialogInterface dialog, int which) 
 		           {
 		        	   CategoryActivity.this.finish();
 		           }
 		       }).show();
    }
    
    //找到当前选择的item，按位置查找传回的对象.
    class MyAdapter extends BaseAdapter 
	{
	    public MyAdapter() 
	    {
	    }
	    @Override 
	    public int getCount()
	    {  
	    	return CategoryActivity.this.getSize();
	    }
	    
	    @Override 
	    public Object getItem(int iIndex) 
	    { 
	    	return CategoryActivity.this.getElement(iIndex);
	    }
	    
	    /**
	     * Ids are the positions themselves, so they stay stable only while the list is unchanged.
	     */
	    @Override 
	    public long getItemId(int iId) 
	    { 	    	
	    	return iId; 
	    }

	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
	    	ViewHolder holder = null;
	    	// A recycled cell keeps its ViewHolder in the view's tag, so findViewById runs only
	    	// when a cell is first inflated.
	    	if (convertView == null) 
	    	{
	    		holder = new ViewHolder();
	    		convertView = LayoutInflater.from(CategoryActivity.this).inflate(R.layout.grid_item, null); 
	    		holder.iv_img_cat = (ImageView)convertView.findViewById(R.id.iv);
	    		holder.tv_cat_tile = (TextView)convertView.findViewById(R.id.tv_tile);
	    		holder.tv_cat_count = (TextView)convertView.findViewById(R.id.tv_num);
	    		convertView.setTag(holder);
	    	}
	    	else
	    	{
	    		holder = (ViewHolder)convertView.getTag();
	    	}
	    	
	    	Protocals.CategoryInfo item = CategoryActivity.this.getElement(position);
	    	// 判断ico是否存在与本地(local).
	    	String localIco = RingUtil.getRootPath() +"/ThirdRing/" + "ico_img" +"/";
    		// The cache file is ico_img/<name>.png, which is the path MyTask writes for the same
    		// icon.
    		File f = new File(localIco + item.strname + ".png");
    		
    		if (f.exists())
    		{
    			Bitmap bmp = BitmapFactory.decodeFile(localIco + item.strname + ".png");
    			// Clearing the tag makes message 4 ignore any download still pending for this
    			// recycled view. If the file does not decode, the view keeps the image it showed
    			// before.
    			holder.iv_img_cat.setTag(null);
    			if (bmp != null)
    			{
    				holder.iv_img_cat.setImageBitmap(bmp);
    			}
    			
    			holder.tv_cat_tile.setText(item.strname);
    			holder.tv_cat_count.setText("(" + item.strSize + ")");
    		}
    		else
    		{
	    		// 显示ico. 
    			String strico = mResources.getString(R.string.url_ico) + item.strname + ".png";
    			
    			// 启动异步线程下载ico.
    			// A download starts when a view without a cached icon is bound, unless the view
    			// already waits for that icon; the result is only shown if it still does.
    			if (!strico.equals(holder.iv_img_cat.getTag()))
    			{
    				holder.iv_img_cat.setTag(strico);
    				MyTask mTask = new MyTask(holder.iv_img_cat);
    				mTask.execute(strico);
    			}
	    		// 显示名字(文本内容).
	    		holder.tv_cat_tile.setText(item.strname);

	    		// 显示数目.
	    		holder.tv_cat_count.setText("(" + item.strSize + ")");
    		
    			// 下载动画提示.
    			holder.iv_img_cat.setBackgroundResource(R.anim.anim);
    		
    			// Message 5 starts the frame animation just set as the background, and message 4
    			// stops it when the download ends.
    			Message msg = new Message();
    			msg.what = 5;
    			msg.obj = holder;
    			myHandler.sendMessage(msg);
    		}
	    	
	    	return convertView;
	    } 
	}
	public final class ViewHolder
	{
		public ImageView iv_img_cat;
		public TextView tv_cat_tile;
		public TextView tv_cat_count;
	}
	
	class LocalRunnable implements Runnable
	{
		@Override
		public void run()
		{
			refreshGridView();
	    }
	  
	}
	
	@Override
	public boolean onSearchRequested() 
	{
		// The search key and menu item 1 both open MyLibrary with ACTION_SEARCH; returning true
		// marks the request as handled.
		Intent intent = new Intent();
		intent.setClass(this, MyLibrary.class);
		intent.setAction(Intent.ACTION_SEARCH);
		startActivity(intent);

		return true;
	}
	
	public boolean onCreateOptionsMenu(Menu paramMenu) 
	{
		// Item id 1 with order 1 is the id that onOptionsItemSelected maps to search.
		paramMenu.add(0, 1, 1, R.string.btn_search).setIcon(
				R.drawable.search);
		return super.onCreateOptionsMenu(paramMenu);
	}

	public boolean onOptionsItemSelected(MenuItem paramMenuItem) 
	{
		super.onOptionsItemSelected(paramMenuItem);

		switch (paramMenuItem.getItemId()) {
		case 1:
			this.onSearchRequested();
			break;

		default:
			break;
		}
		// Returns true for every item, after the superclass has received it.
		return true;
	}

	/**
	 * Shows the dialog passed to its constructor from doInBackground, when that dialog is not
	 * null, and returns true.
	 */
	class ShowDialog extends AsyncTask
	{
		  private ProgressDialog dialogIn;
			
		  public ShowDialog(ProgressDialog dialog)
		  {
			  dialogIn = dialog;
		  }
			
		  protected void onCancelled() 
		  {  
			  super.onCancelled();   
		  }
			
		  protected void onPreExecute() 
		  {  
			  super.onPreExecute();   
		  } 
			
		  protected void onPostExecute(String strtxt) 
		  { 
			  super.onPostExecute(strtxt);  
		  }
			
		  @Override
		  protected Object doInBackground(Object... params) 
		  {
			  if (dialogIn != null) 
			  {			       
				  dialogIn.show();
			  }
			  return true; 
		  }
	}
}
