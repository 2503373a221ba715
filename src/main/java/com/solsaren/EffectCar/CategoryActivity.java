/*
 * Shows one level of a remote category tree as an icon grid. A background thread fetches the
 * category list for the URL in the "currentdir" extra, and worker threads pass their UI updates to
 * MyHandler as message codes 1 to 5. Tapping a cell fetches that child's index1.xml on another
 * thread and opens RingLibraryActivity or another CategoryActivity for it. Icons missing from the
 * ico_img folder are downloaded by MyTask, at most two at a time through the shared mitotals
 * counter, and saved there. Message 4 then applies each icon only to a view whose tag still holds
 * that URL.
 */
package com.solsaren.EffectCar;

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

public class CategoryActivity extends Activity
{
	/**
	 * Count of icon downloads in flight, shared by every MyTask; it is only changed while
	 * holding mTotalsLock.
	 */
	private volatile int mitotals;
	private final Object mTotalsLock = new Object();
	private String strURLGen ="";
	private Resources mResources;
	private MyAdapter mAdapter; 
	private GridView mGridView;
	private String mPath;
	/**
	 * Category list for mCurURL, written by the fetch thread and read by the adapter; while it is
	 * null the grid has zero cells.
	 */
	private Protocals.MyInfo mGridInfo;
	/**
	 * Built in the constructor with the default Handler constructor, so it is bound to the looper
	 * of the thread that constructs the activity; messages sent from worker threads are handled
	 * there.
	 */
	private MyHandler myHandler; 
    private LocalRunnable mrunnable;
    private ProgressDialog dialog;
   
    /**
     * Directory URL this screen lists, read from the "currentdir" extra in onCreate.
     */
    private String mCurURL;
	private AdView adView1;
	private AdView adView2;
   
    public CategoryActivity() 
    { 
    	mitotals = 0;
    	mPath = RingUtil.getRootPath()+"/ThirdRing";
        myHandler = new MyHandler(); 
        mrunnable = new LocalRunnable();  
    } 
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.more_ring_library);
		
        // Create the adView
        adView1 = new AdView(this, AdSize.BANNER, "AD_UNIT_ID_TOP");
        RelativeLayout ad1Layout = (RelativeLayout)this.findViewById(R.id.gridview_layout_top);
        ad1Layout.addView(adView1);
        // Initiate a generic request to load it with an ad
        AdRequest request2 = new AdRequest();
        adView1.loadAd(request2);
        
        // Create the adView
        adView2 = new AdView(this, AdSize.BANNER, "AD_UNIT_ID_BOTTOM");
        
        RelativeLayout ad2Layout = (RelativeLayout)this.findViewById(R.id.gridview_layout_bot);
        
        // Add the adView to it
        ad2Layout.addView(adView2);
        
        // Initiate a generic request to load it with an ad
        AdRequest request = new AdRequest();
        adView2.loadAd(request);	
		
		// initView must run before the fetch thread starts, because message 3 calls
		// notifyDataSetChanged on the adapter that initView creates.
		initView();
		
		//GridView动画
		AnimationSet set = new AnimationSet(true);
		// The grid fades from transparent to opaque in 100 ms; the slide below starts one own
		// height above its place (-1.0 relative to self) and ends in place after 1500 ms.
		Animation animation = new AlphaAnimation(0,1);
		animation.setDuration(100);
		set.addAnimation(animation);
		animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f,Animation.RELATIVE_TO_SELF, 0.0f
				);
		animation.setDuration(1500);
		set.addAnimation(animation);
		
		GridView gridView = (GridView)findViewById(R.id.gridview);
		// The whole set is started, so the fade and the slide run together.
		gridView.startAnimation(set);
		
		mResources = getResources();
		Bundle extras = getIntent().getExtras();
		// The launching Intent must carry this extra, which the click handler below sets for child
		// screens; an Intent with no extras makes getExtras return null and this call throw.
		mCurURL = extras.getString("currentdir");
		// The category fetch runs on a background thread; message 3 then redraws the grid.
		new Thread(mrunnable).start();
	}

	protected void initView()
	{
		// After onCreate, onStart queues a show (1) and then onPostCreate and onResume each queue
		// a dismiss (2), so the handler closes this dialog once those queued messages are handled.
		dialog = new ProgressDialog(this);
		
		//对话框的显示内容  
        String message = getResources().getString(R.string.txt_loading);
        
        //显示对话框   
        dialog.setMessage(message);   
        dialog.show();  
        
		mGridView = (GridView)findViewById(R.id.gridview);
		
		mAdapter = new MyAdapter();
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,final int position, long id)
			{
				Boolean bWifi = WifiUtil.isNetworkAvailable(CategoryActivity.this);
				if(bWifi)
				{
					// Shows the progress dialog while the child index is fetched; message 2
					// dismisses it after a failed fetch, and onResume does so when the user
					// returns from the opened screen.
					myHandler.sendEmptyMessage(1);
					// The child URL is url_root, then the parent dir, then the tapped item's name,
					// for example root + "music" + "/" + "pop". It is stored in a field and copied
					// to a local that the worker thread below reads.
					strURLGen = mResources.getString(R.string.url_root) + mGridInfo.strparentdir + "/" + ((Protocals.CategoryInfo)mGridInfo.list.get(position)).strname;
					final String strURLCur = strURLGen;
					
					new Thread(new Runnable() 
					{
						public void run() 
						{
							final Intent intent = new Intent();
							final Bundle extras = new Bundle();
							extras.putString("currentdir",strURLCur);
							intent.putExtras(extras);
							//判断下级是文件夹还是文件
							Log.v("zxl","_____________1 called ");
							
							// A null result counts as a failed fetch; otherwise the only test is
							// whether the text contains the literal <Type>File</Type> tag, and any
							// other content opens a nested CategoryActivity for the same URL.
							String strcontent = Protocals.getWebContent(strURLCur + "/index1.xml");
							Log.v("zxl","_____________2 called ");
							if(strcontent != null)
							{	
								if (strcontent.indexOf("<Type>File</Type>") != -1)
								{
									System.out.println("this is file!");
									intent.setClass(CategoryActivity.this,RingLibraryActivity.class);
								}
								else
								{
									System.out.println("this is folder!");
									intent.setClass(CategoryActivity.this,CategoryActivity.class);
								}
								Log.v("zxl","_____________3 called ");
								CategoryActivity.this.startActivity(intent);
								Log.v("zxl","_____________3 called ");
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
					showInfoNoWifi(CategoryActivity.this.getString(R.string.txt_wifi_none_title),CategoryActivity.this.getString(R.string.txt_no_wifi_connection));
				}
			}
		});
		
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id)
			{
				// Returning true consumes the long press, so it does not also fire the item click
				// above.
				return true;
			}
		});
	}
	
    /**
     * Runs on the thread started in onCreate. The network call happens here, and only the adapter
     * refresh goes through message 3. A null result leaves the grid empty.
     */
    protected synchronized void refreshGridView() 
    { 	
    	mGridInfo = Protocals.getInstance(mResources).getCategoryInfos(mCurURL);
    	
    	if(mGridInfo == null)
    	{	
    		System.out.println("mGridinfo is null");
    	}
    	else
    	{
    		myHandler.sendEmptyMessage(3);
    	}
    }
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) 
	{
		System.out.println("onPostCreate......");
		myHandler.sendEmptyMessage(2);
		super.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onStart() 
	{
		System.out.println("onStart......");
		myHandler.sendEmptyMessage(1);
		super.onStart();
	}

	@Override
	protected void onResume()
	{
		myHandler.sendEmptyMessage(2);
		super.onResume();
	}

	@Override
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

	/**
	 * Zero while no list has been fetched or the fetched list is null.
	 */
	private int getSize()
	{
		if (mGridInfo == null || mGridInfo.list == null) 
		{
			return 0; 
		} 
		else 
		{
			return mGridInfo.list.size();
		}
	}
	
	/**
	 * The check and the increment happen under one lock, so two tasks cannot both pass at a count
	 * of 1. Each true result is paired with one decrement at the end of doInBackground.
	 */
	private boolean tryAcquireSlot()
	{
		synchronized (mTotalsLock)
		{
			if (mitotals >= 2)
			{
				return false;
			}
			mitotals++;
			return true;
		}
	}
	
	/**
	 * The caller must ensure that mGridInfo and its list are set and that pos is below getSize().
	 */
	private Protocals.CategoryInfo getElement(int pos)
	{
		return (Protocals.CategoryInfo)mGridInfo.list.get(pos); 
	}
	
	/**
	 * Downloads the icon whose URL is params[0] for the ImageView given at construction; the
	 * result reaches the view only through message 4.
	 */
	class MyTask extends AsyncTask 
	{
		private ImageView mImageView;
		public MyTask(ImageView mImageView)
		{
			super();
			this.mImageView = mImageView;
		}
		@Override 
		protected void onCancelled() 
		{ 
			super.onCancelled(); 
		} 

		@Override 
		protected void onPreExecute() 
		{ 
			super.onPreExecute(); 		
		} 

		protected void onPostExecute(String result) 
		{ 	
			super.onPostExecute(result); 
		} 

		/**
		 * Polls once a second until a slot is free, so a third task waits while two downloads run.
		 * An interrupt is only printed, and the loop keeps waiting.
		 */
		@Override 
		protected Object doInBackground(Object[] params) 
		{ 	
			// at most two downloads at a time
			while(!tryAcquireSlot())
			{ 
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
		
			// Null when the connection or the decoding fails; the steps below still run, and a
			// null bitmap writes no file.
			final Bitmap bmp = getHttpBitmap((String)params[0]);
			
	        String icoPath = RingUtil.getRootPath()+"/ThirdRing/ico_img/";  
	        // Creates the ico_img folder on first use. If creation fails, the file write below
	        // throws FileNotFoundException, which is caught.
	        if (!FileUtil.fileExist(icoPath)) 
	        { 
	            try 
	            { 
	            	FileUtil.createFolder(icoPath); 
	            } 
	            catch (Exception e) 
	            { 
	                e.printStackTrace(); 
	            } 
	        } 
	        
	        final String strurl = (String)params[0];
	        // The cache file name is the last URL segment, so a URL ending in /ico/pop.png gives
	        // pop.png. That matches the strname + ".png" name getView looks for, provided the name
	        // contains no slash.
	        String localFileName = strurl.substring(strurl.lastIndexOf("/")+1);
	        Log.v("zxl", "localFileName =  " + localFileName);	
	        File file = new File(icoPath + localFileName);
	        try 
	        {
	        	if (bmp != null)
	        	{
		        	FileOutputStream fos = new FileOutputStream(file);
			        bmp.compress(Bitmap.CompressFormat.PNG,100, fos);
			        fos.close();
	        	}
			} 
	        catch (FileNotFoundException e) 
			{
				e.printStackTrace();
			} 
	        catch (IOException e) 
			{
				e.printStackTrace();
			}
	        
	        Log.v("zxl", "localFilePath =  " + icoPath + localFileName);	
	        
			//发送消息
			new Thread(new Runnable() 
			{	
				// MyObject carries the view, the bitmap and the URL together, so the handler can
				// compare the view's current tag with the URL before using the bitmap.
				public void run()
				{
	                Message message = new Message(); 
	                message.what = 4; 
	                MyObject myObject = new MyObject();
	                myObject.iv = mImageView;
	                myObject.bmp = bmp;
	                myObject.url = strurl;
	                message.obj  = myObject;
	                
	                myHandler.sendMessage(message);
				}
			}).start();
			
			// Releases the slot taken at the start whether or not the download succeeded; a
			// waiting task picks it up on its next one-second poll.
			synchronized (mTotalsLock)
			{
				mitotals--;
			}
			return true; 
		} 

		} 

	class MyObject
	{
		public ImageView iv;
		public Bitmap bmp;
		public String url;
	}
	
	class MyAdapter extends BaseAdapter 
	{ 

		public MyAdapter() 
		{ 
			super(); 
		} 

		@Override 
		public int getCount() 
		{ 
			return getSize(); 
		} 

		@Override 
		public Object getItem(int position) 
		{ 
			return getElement(position); 
		} 

		@Override 
		public long getItemId(int position) 
		{ 
			return position; 
		}
		
		@Override 
		public View getView(final int position, View convertView, ViewGroup parent) 
		{ 
			ViewHolder holder = null;
			
			// A new cell inflates grid_item and keeps its three views in a ViewHolder tag; a
			// recycled cell reads them back from that tag.
			if (convertView == null) 
			{	
				holder = new ViewHolder();
				convertView = LayoutInflater.from(CategoryActivity.this).inflate(R.layout.grid_item, null);
				
				holder.iv_img_cat = (ImageView) convertView.findViewById(R.id.iv);
				holder.tv_cat_tile = (TextView) convertView.findViewById(R.id.tv_tile);
				holder.tv_cat_count = (TextView) convertView.findViewById(R.id.tv_num);
				
				convertView.setTag(holder);
				
			}
			else 
			{
				holder = (ViewHolder) convertView.getTag();
			}
			
			Protocals.CategoryInfo info = getElement(position);
			
			final String icoPath = RingUtil.getRootPath()+"/ThirdRing/ico_img/";
			final File file = new File(icoPath + info.strname + ".png");
			
			if(file.exists())
			{
				// Clearing the tag makes message 4 drop any download still pending for this
				// recycled view, so it cannot overwrite the cached icon; a file that fails to
				// decode leaves the previous image shown.
				holder.iv_img_cat.setTag(null);
		        Bitmap myBitmap = BitmapFactory.decodeFile(icoPath + info.strname + ".png");
		        if(myBitmap != null)
		        {	
		        	holder.iv_img_cat.setImageBitmap(myBitmap);
		        }
				
				holder.tv_cat_tile.setText(info.strname);
				holder.tv_cat_count.setText("("+info.strSize+")");
			}
			else
			{
				//显示加载图片
				final String imageUrl = mResources.getString(R.string.url_ico)+info.strname+".png";
				final ImageView iv = holder.iv_img_cat;
				
				// A download starts when a cell without a cached icon is bound to a view that is
				// not already waiting for that icon; results for another URL are dropped.
				if(!imageUrl.equals(iv.getTag()))
				{
					// The tag is set before the task starts so that its result can be matched;
					// clearing the image keeps a recycled view from showing the previous cell's
					// icon while the new one loads.
					iv.setTag(imageUrl);
					iv.setImageBitmap(null);
					MyTask task = new MyTask(iv); 
			        Object[] params = new Object[1]; 
		            params[0]=imageUrl; 
			        task.execute(params); 
				}
		        
		        holder.tv_cat_tile.setText(info.strname);
		        holder.tv_cat_count.setText("("+info.strSize+")");
		        
		        // The loading animation is set as the background here and started by message 5
		        // after getView returns; message 4 stops it when this view's download ends.
		        holder.iv_img_cat.setBackgroundResource(R.anim.anim);
		        Message msg = new Message(); 
                msg.what = 5; 
                msg.obj  = holder;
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
	/**
	 * Sizes the grid to show every row, assuming three columns. The row count is count / 3 rounded
	 * up, so 7 items give 2 + 1 = 3 rows, and the heights of cells 0, 3 and 6 are summed. Each
	 * cell is built through getView, so an uncached icon starts a download here as well.
	 */
	public synchronized void setListViewHeightBasedOnChildren(GridView listView) 
	{   
        // 获取ListView对应的Adapter   
        ListAdapter listAdapter = listView.getAdapter();  
        if (listAdapter == null) 
        {   
            return;  
        }   
        int display = 3;
        
        int totalHeight = 0;   
        int sizeBase = listAdapter.getCount() / display;
        
        if(listAdapter.getCount() % display != 0)
        {
        	sizeBase = sizeBase+1;
        }
        
        for (int i = 0; i < sizeBase; i++) 
        {   	
            // measure(0, 0) passes an unspecified spec on both axes, so each height is the cell's
            // natural height.
            View listItem = listAdapter.getView(i*display,null,listView);    
            // 计算子项View 的宽高   
            listItem.measure(0, 0);    
            // 统计所有子项的总高度   
            totalHeight += listItem.getMeasuredHeight();    
        }   
        ViewGroup.LayoutParams params = listView.getLayoutParams();   
        params.height = totalHeight;   
        // params.height最后得到整个ListView完整显示需要的高度   
        listView.setLayoutParams(params);   
           
    } 
	
	/**
	 * Codes: 1 shows and 2 dismisses the progress dialog, 3 refreshes the grid, 4 delivers a
	 * downloaded icon, and 5 starts a cell's loading animation.
	 */
	class MyHandler extends Handler 
 	{  
        public void handleMessage(Message msg) 
        {  
            switch (msg.what) 
            {
            case 1: 
            	if(dialog != null)
            	{
            		dialog.show();  
            	}
                break;  
                
            case 2:
            	if(dialog != null)
            	{
            		dialog.dismiss();  
            	}
            		break;  
            
            case 3:
            	mAdapter.notifyDataSetChanged();
            	break;
            
            case 4:
            	MyObject myobj = (MyObject)msg.obj;
            	// A mismatch means the view has since been bound to another cell or to a cached
            	// icon, so the bitmap is dropped. A match means the view last went through the
            	// uncached branch of getView, which set the AnimationDrawable background cast
            	// below.
            	if(!myobj.url.equals(myobj.iv.getTag()))
            	{
            		break;
            	}
            	AnimationDrawable frameAnim = (AnimationDrawable)(myobj.iv.getBackground());
            	if(frameAnim.isRunning()) 
            	{
            		frameAnim.stop();
            	}
            	
            	if(myobj.bmp != null)
            	{
            		myobj.iv.setImageBitmap(myobj.bmp);
            		myobj.bmp = null;
            	}
            	else
            	{
            		// Without a bitmap, clearing the tag lets the next getView for this cell start
            		// a new download.
            		myobj.iv.setTag(null);
            	}
            	break;
            	
            case 5:
            	ViewHolder vh=(ViewHolder)msg.obj;
            	AnimationDrawable animation = (AnimationDrawable)vh.iv_img_cat.getBackground();
            	if(animation!=null)
            	{
            		animation.start();	
            	}
            	break;
            default: 
                break; 
            } 
            super.handleMessage(msg); 
        } 
    }
	
	class LocalRunnable implements Runnable 
	{	
		public void run() 
		{
			refreshGridView(); 
		}
	}
	
	/**
	 * Connects with a 10-second connect timeout and decodes the whole response stream into a
	 * Bitmap. Returns null on an IOException or when decoding fails; the stream and the connection
	 * are closed in finally if they were opened.
	 */
	public static Bitmap getHttpBitmap(String url) 
	{  
        URL myFileUrl = null;  
        Bitmap bitmap = null;  
          
        try 
        {  
            myFileUrl = new URL(url);  
        } 
        catch (MalformedURLException e) 
        {  
            e.printStackTrace();  
        }
        
        HttpURLConnection conn = null;
        InputStream is = null;
        try
        {  
            conn = (HttpURLConnection) myFileUrl.openConnection();  
            conn.setConnectTimeout(10000);  
            conn.setDoInput(true);  
            conn.connect();  
            is = conn.getInputStream();  
            bitmap = BitmapFactory.decodeStream(is);  
		} 
        catch (IOException e)
	 	{  
            e.printStackTrace();  
        }  
        finally
        {
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            if (conn != null)
            {
                conn.disconnect();
            }
        }
          
        return bitmap;  
    }
	
	/**
	 * The OK button finishes this activity, so a no-network alert also leaves the screen.
	 */
	public void showInfoNoWifi(String msgTitle, String msgString)
	{
		new AlertDialog.Builder(CategoryActivity.this)  
			.setTitle(msgTitle)  
			.setMessage(msgString)  
			.setPositiveButton(getResources().getString(R.string.alert_ok_button), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					finish();
				}
			}).show();	
	}
	
	class ShowDialog extends AsyncTask 
	{ 
		private ProgressDialog  dialog;
		
		public ShowDialog(ProgressDialog dialog2)
		{
			super();
			dialog = dialog2;
		}
		
		@Override 
		protected void onCancelled() 
		{ 
			super.onCancelled(); 
		} 

		@Override 
		protected void onPreExecute() 
		{ 
			super.onPreExecute(); 
		} 
		protected void onPostExecute(String result) 
		{ 
			super.onPostExecute(result); 
		} 

		@Override 
		protected Object doInBackground(Object[] params) 
		{ 
			if(dialog != null)
			{	
				dialog.show();
			
			}
			return true; 
			
		} 

	} 
	
	//搜索框
	public boolean onSearchRequested() 
	{
		// Opens MyLibrary with ACTION_SEARCH without calling the default search handling;
		// returning true reports the request as handled.
		Intent in = new Intent();
		in.setClass(CategoryActivity.this,MyLibrary.class);
		in.setAction(Intent.ACTION_SEARCH);
		startActivity(in);
		return true;
	}
	//按下Menu键之后添加的布局选项

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	menu.add(0, 1, 1, R.string.btn_search).setIcon(R.drawable.search);

	return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	// Every item returns true, including ids this switch does not handle; id 1 is the search entry
	// added in onCreateOptionsMenu.
	super.onOptionsItemSelected(item);

	switch(item.getItemId()) 
	{
		case 1:
			onSearchRequested();
			break;
		default:
			break;
	}
	
	return true;
	}
}
