/*
 * Shows one directory of a remote ring library as a grid of categories. onCreate reads the
 * directory URL from the "currentdir" extra, refreshGridView loads its CategoryInfo list into
 * mGridInfo, and MyAdapter draws each entry with a cached or downloaded icon. Tapping a cell
 * fetches that child's index1.xml on a worker thread and opens either this activity again or
 * RingLibraryActivity for it. Worker threads never touch views; they post numbered messages to
 * MyHandler, which shows or hides the progress dialog, refreshes the adapter and swaps loading
 * animations for bitmaps on the main thread.
 */
package com.solsaren.needspeed;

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
	private GridView mGridView;
	private Resources mResources;
	private String mCurURL;
	private MyHandler myHandler;
	private LocalRunnable mrunnable;
	private MyAdapter mAdapter;
	private String mPath = RingUtil.getRootPath() + "/ThirdRing";
	/**
	 * Child directory URL built on a click; the worker thread that probes it reads a copy taken at
	 * the click.
	 */
	private String strURLGen = "";
	private ProgressDialog dialog;
	/**
	 * Latest category list; null until refreshGridView gets a result, and getSize treats that as
	 * zero entries.
	 */
	private Protocals.MyInfo mGridInfo;
	/**
	 * Count of MyTask downloads currently between their increment and decrement; doInBackground
	 * waits while it is 2 or more.
	 */
	private volatile int mitotals = 0;
	private final Object mTotalsLock = new Object();
	
	private AdView adView1;
	private AdView adView2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_ring_library);

		// Create the adView
    	adView1 = new AdView(this, AdSize.BANNER, "ADMOB_PUBLISHER_ID_1");
    	RelativeLayout layoutTop = (RelativeLayout)findViewById(R.id.gridview_layout_top);
    	// Add the adView to it
    	layoutTop.addView(adView1);
    	// Initiate a generic request to load it with an ad
    	adView1.loadAd(new AdRequest());
		
    	// Create the adView
    	adView2 = new AdView(this, AdSize.BANNER, "ADMOB_PUBLISHER_ID_2");
    	RelativeLayout layoutBot = (RelativeLayout)findViewById(R.id.gridview_layout_bot);
    	// Add the adView to it
    	layoutBot.addView(adView2);
    	// Initiate a generic request to load it with an ad
    	adView2.loadAd(new AdRequest());

		initView();

		//定义一个动画效果
		AnimationSet set = new AnimationSet(true);

		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(100);
		set.addAnimation(animation);

		// Slides the grid from one of its own heights above its place down into place over 1500
		// ms.
		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
		Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
		-1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(1500);
		set.addAnimation(animation);
		(findViewById(R.id.gridview)).startAnimation(set);

		// myHandler must exist before the thread below starts, because refreshGridView sends
		// message 3 through it.
		myHandler =  new MyHandler();
		mrunnable = new LocalRunnable();
		mResources = getResources();
		Bundle extras = getIntent().getExtras();
		// The launching intent must carry a "currentdir" extra; with no extras at all, getExtras
		// returns null and this line throws.
		mCurURL = extras.getString("currentdir");

		// refreshGridView runs on a new thread, so the fetch stays off the main thread.
		new Thread(mrunnable).start();
	}
	
	protected void initView()
	{
		dialog = new ProgressDialog(CategoryActivity.this);
		String strText = getResources().getString(R.string.txt_loading);
		dialog.setMessage(strText);
		dialog.show();

		mGridView = (GridView)findViewById(R.id.gridview);
		mAdapter = new MyAdapter();
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,final int position, long id) 
			{
				Boolean bConn = WifiUtil.isNetworkAvailable(CategoryActivity.this);
				if(bConn==true)
				{
					myHandler.sendEmptyMessage(1);
					// Example: url_root + parentdir "a" + "/" + name "b" gives url_root + "a/b",
					// which becomes the child's "currentdir" and the base for index1.xml.
					strURLGen = mResources.getString(R.string.url_root) + mGridInfo.strparentdir + "/" + ((Protocals.CategoryInfo)mGridInfo.list.get(position)).strname;
					final String strURL = strURLGen;
					new Thread(new Runnable()
							{
								@Override
								public void run() 
								{
									Intent intent = new Intent();
									final Bundle bundle = new Bundle();
									bundle.putString("currentdir", strURL);
									intent.putExtras(bundle);
									
									Log.v("zxl", "_____________1 called ");
									
									// Runs on this worker thread; a null result starts no
									// activity and dismisses the dialog.
									String strcontent = Protocals.getWebContent(strURL + "/index1.xml");
									
									Log.v("zxl", "_____________2 called ");
									
									if (strcontent != null)
									{
										// A listing that contains a File type element goes to
										// RingLibraryActivity; anything else is treated as a
										// further directory and reopens this activity for it.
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
										
										Log.v("zxl", "_____________3 called ");
										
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
					// Without a network an alert is shown, and its OK button finishes this
					// activity.
					showInfoNoWifi(getString(R.string.txt_wifi_none_title),getString(R.string.txt_no_wifi_connection));
				}
			}
		});
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() 
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,final int position, long id) 
			{
				// Returning true consumes the long press, so no click is delivered after it.
				return true;
			}
		});
	}

	/*
	 * 更新grid view
	 */
	protected synchronized void refreshGridView()
	{
		// Synchronized so concurrent callers do not interleave replacing mGridInfo; when the
		// result is null, no refresh is posted.
		mGridInfo = Protocals.getInstance(mResources).getCategoryInfos(mCurURL);
		if(mGridInfo==null)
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
		// Messages are handled only after the lifecycle calls return. On first launch the queue is
		// 1 here, then 2 from onPostCreate and 2 from onResume, so the dialog ends up dismissed;
		// message 3 follows whenever the list has been fetched.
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
		adView1.destroy();
		adView2.destroy();
		super.onDestroy();
	}
	
	private int getSize()
	{
		// Returns 0 until a category list has loaded, so the grid stays empty instead of reading a
		// null list.
		return (mGridInfo != null && mGridInfo.list != null)? mGridInfo.list.size():0;
	}

	private Protocals.CategoryInfo getElement(int pos)
	{
		// Assumes a loaded list and an index below getSize(); the adapter asks only for such
		// positions.
		return ((Protocals.CategoryInfo)mGridInfo.list.get(pos));
	}

	class MyAdapter extends BaseAdapter
	{  
		@Override
		public int getCount() 
		{  
		return getSize();
		}  
		@Override  
		public Object getItem(int iIndex) 
		{  
		return getElement(iIndex);
		}  
		@Override  
		public long getItemId(int position) 
		{  
		return position;  
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ViewHolder holder;
			// A recycled cell carries its ViewHolder in its tag, so the three child views are
			// looked up once per inflated cell.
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
			final Protocals.CategoryInfo info = getElement(position);
			String localIco = RingUtil.getRootPath() + "/ThirdRing/ico_img/";
			// Icons are cached as ThirdRing/ico_img/<category name>.png under the root path;
			// MyTask writes to that same path, because the URL below ends in that file name.
			File file = new File(localIco+info.strname+".png");
			if(file.exists())
			{
				holder.iv_img_cat.setTag(null);
				Bitmap bmp = BitmapFactory.decodeFile(localIco+info.strname+".png");
				if(bmp != null) // the cached file may be empty or not decodable
				{
					holder.iv_img_cat.setImageBitmap(bmp);
				}
				holder.tv_cat_tile.setText(info.strname);
				holder.tv_cat_count.setText("(" + info.strSize + ")");
			}
			else
			{
				String strico = mResources.getString(R.string.url_ico) + info.strname + ".png";
				// With no cached file, MyTask downloads the icon in the background and later hands
				// it back through message 4. The view is tagged with the icon URL, so a result for
				// a recycled view is not drawn, and a view already loading this icon starts no
				// second download.
				if(!strico.equals(holder.iv_img_cat.getTag()))
				{
					holder.iv_img_cat.setTag(strico);
					MyTask myTask = new MyTask(holder.iv_img_cat);
					Object[] arrObjects = {strico};
					myTask.execute(arrObjects);
				}
				holder.tv_cat_tile.setText(info.strname);
				holder.tv_cat_count.setText("(" + info.strSize + ")");
				holder.iv_img_cat.setBackgroundResource(R.anim.anim);   //帧动画填充
				// Message 5 starts the frame animation set as background above on a later pass of
				// the main loop, after getView has returned.
				Message msg = new Message();
				msg.what = 5;
				msg.obj = holder;
				myHandler.sendMessage(msg);
			}  
			return convertView; 
		}
	}

	/**
	 * Pairs a downloaded bitmap with the ImageView and icon URL it belongs to, so one message 4 can
	 * carry them.
	 */
	class MyObject
	{
		Bitmap bmp;
		ImageView iv;
		String url;
	}

	class MyHandler extends Handler
	{
		@Override
	     public void handleMessage(Message message)
		{
			switch(message.what)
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
		        MyObject myObject = (MyObject)message.obj;
				// Message 4 expects the view's background to be the AnimationDrawable set in
				// getView; the animation stops, and a non-null bitmap replaces the placeholder while
				// the view still waits for that icon.
				AnimationDrawable animDrawable =(AnimationDrawable)myObject.iv.getBackground();
				if(animDrawable.isRunning())
				{
					//如果正在运行的话，就停止
					animDrawable.stop();
				}
				if(myObject.bmp != null && myObject.url.equals(myObject.iv.getTag()))
				{
					myObject.iv.setImageBitmap(myObject.bmp);
					myObject.bmp = null ;
				}
				else if(myObject.url.equals(myObject.iv.getTag()))
				{
					// The download failed, so the next bind of this view tries again.
					myObject.iv.setTag(null);
				}
				break;
	        case 5:
				ViewHolder mholder = (ViewHolder)message.obj;
	           // Message 5 starts the loading animation of a cell whose icon is still downloading.
	           AnimationDrawable frame = (AnimationDrawable)mholder.iv_img_cat.getBackground();
	          if (frame != null)
			  {
				  frame.start();
			  }
				break;
			default:
				break;
			}
			super.handleMessage(message);
		}
	}
	
	class LocalRunnable implements Runnable
	{
		@Override
		public void run() 
		{
			refreshGridView();
		}
	}
	
	
	class ShowDialog extends AsyncTask
	{
		private ProgressDialog dialogIn = null;

		public ShowDialog(ProgressDialog dialog)
		{
			this.dialogIn = dialog;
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

		protected void onPostExecute(String strtxt) 
		{
			super.onPostExecute(strtxt);
		}
		@Override
		protected Object doInBackground(Object[] params) 
		{
			if(this.dialogIn != null)
			{
				this.dialogIn.show(); 
			}
			return true;
		}
	}

	class MyTask extends AsyncTask
	{
		private ImageView mImageView = null;

		public MyTask(ImageView iv)
		{
			mImageView = iv;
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
		
		protected void onPostExecute(String strtxt) 
		{
			super.onPostExecute(strtxt);
		}

		@Override
		protected Object doInBackground(Object[] params) 
		{
			// at most two downloads at a time
			synchronized (mTotalsLock)
			{
			while (mitotals >= 2) 
			{  
				try
				{
					mTotalsLock.wait();
				}
				catch (InterruptedException e 
						) 
				{   
					e.printStackTrace();  
				}
			 }
			mitotals++;
			}
			// Null when the download fails; then no file is written and message 4 only stops the
			// animation.
			final Bitmap bmp = getHttpBitmap((String)params[0]);
			//=========================将图片保存到本地
			String localIco = RingUtil.getRootPath() + "/ThirdRing/ico_img/";
			if(FileUtil.fileExist(localIco)==false)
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
			// Keeps only the part after the last slash, e.g. ".../icons/Pop.png" gives "Pop.png",
			// the name getView looks for in the cache.
			localFileName = localFileName.substring(localFileName.lastIndexOf("/")+1);
			Log.v("zxl","localFileName =  " + localFileName);
			File file = new File(localIco + localFileName);

			if (bmp != null)
			{
				try 
				{
					FileOutputStream fos = new FileOutputStream(file);
					// PNG is lossless, so the quality value of 100 does not change the output.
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

			
			Log.v("zxl","localFilePath =  " + localIco + localFileName);
			
				// Posted from a further thread; MyHandler was created on the main thread and
				// handles the message there.
				new Thread(new Runnable()
				{  
					@Override 
					public void run() 
					{ 
						// hand the bitmap to the UI thread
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
			synchronized (mTotalsLock)
			{
				mitotals--;
				mTotalsLock.notifyAll();
			}
			return true;
		}
	}
		
	/**
	 * One grid cell's icon, title and count views, kept in the cell's tag.
	 */
	public final class ViewHolder
	{
		public ImageView iv_img_cat;
		public TextView tv_cat_tile;
		public TextView tv_cat_count;
	}
	
	/**
	 * Opens the URL with a 10-second connect timeout and decodes the response body; returns null
	 * when connecting or reading throws IOException or the data do not decode.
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
	
	public synchronized void setListViewHeightBasedOnChildren(GridView gridview)
    {   
        // 获取GridView对应的Adapter   
        ListAdapter listAdapter = gridview.getAdapter();   
        if (listAdapter == null)
        {  
            return;  
        }  
        int totalHeight = 0;  
        // Row count assumes three columns and rounds up: 7 items give 7/3 = 2, plus 1 for the
        // remainder, so 3 rows.
        int icounts = listAdapter.getCount()/3; //获取行数  
        if (listAdapter.getCount() % 3 != 0)
			{
				icounts += 1;
			}

        for (int index = 0; index < icounts; index++)
        {   
            // Measures only the first cell of each row (positions 0, 3, 6, ...) at unspecified
            // size and sums these heights, so every row fits without scrolling.
            View listItem = listAdapter.getView(index*3, null, gridview);    
            listItem.measure(0, 0);  // 计算子项View 的宽高   
            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度   
        }  
        ViewGroup.LayoutParams params = gridview.getLayoutParams();   
        params.height = totalHeight;
        gridview.setLayoutParams(params);
    }

	public void showInfoNoWifi(String msgTitle,String msgString)
	{
		new AlertDialog.Builder(this)
		.setTitle(msgTitle)
		.setMessage(msgString)
		.setPositiveButton(
				getResources().getString(R.string.alert_ok_button),
				new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
		}).show();
	}
	
	/**
	 * Called when the search is requested.
	 */
	@Override
	public boolean onSearchRequested() 
	{
		Intent intent = new Intent();

		// Search requests from the device or the menu open MyLibrary with the SEARCH action;
		// returning true marks the request handled.
		intent.setClass(CategoryActivity.this, MyLibrary.class);
		intent.setAction("android.intent.action.SEARCH");

		startActivity(intent);
		return true;
	}
	
	/**
	 * Creates the main menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Item id 1 is the id onOptionsItemSelected matches to start a search.
		menu.add(0, 1,1, R.string.btn_search).setIcon(R.drawable.search);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Handles menu item selections.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) 
		{
		case 1:
			onSearchRequested();
			break;
		default:
			break;
		}

		// Returns true for every item, including ones the switch does not handle.
		return true;
	}
}
