/*
 * Shows one level of a remote category tree as a grid between two banner ads, and opens the next
 * level when a cell is tapped. A worker thread loads the category index for the URL passed in the
 * "currentdir" extra into mGridInfo, and MyAdapter shows nothing until message 3 tells it to
 * rebind. Each cell shows a PNG cached in the ico_img folder, or starts a MyTask that downloads,
 * saves and hands back that icon, with at most two downloads running at once. Tapping a cell
 * fetches the child's index1.xml off the main thread and starts either the ring list or another
 * instance of this screen. Numbered messages to MyHandler carry all dialog, refresh, icon and
 * animation work back to the main thread.
 */
package com.solsaren.Fn2011;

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
import com.solsaren.EffectCar.RingLibraryActivity;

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
	private MyAdapter mAdapter;
	private AdView adView1;
	private AdView adView2;
	private ProgressDialog dialog;
	/**
	 * Count of icon downloads in progress; MyTask changes it only while holding mCountLock and
	 * waits on that lock to keep it at two or fewer.
	 */
	private volatile int  mitotals = 0;
	private final Object mCountLock = new Object();
	/**
	 * Holds the last tapped child URL; each click copies it into a final local before its worker
	 * thread starts, so a later tap cannot change an earlier request.
	 */
	private String strURLGen = "";
	private Protocals.MyInfo mGridInfo;
	private Resources mResources;
	private String mCurURL; 
	private String mPath = RingUtil.getRootPath() + "/ThirdRing";
	/**
	 * Built with the activity on the main thread, so every message below runs there; worker
	 * threads post to it rather than touch views.
	 */
	private MyHandler  myHandler = new MyHandler();
    private LocalRunnable mrunnable = new LocalRunnable();
    class LocalRunnable implements Runnable {
		@Override
		public void run() {
			refreshGridView();
		}
    }
	
	class MyHandler extends Handler {   
		@Override   
        public void handleMessage(Message msg)
		{
			// Codes: 1 shows and 2 dismisses the loading dialog, 3 rebinds the grid after
			// mGridInfo is set, 4 delivers a downloaded icon, 5 starts a cell's loading animation.
			switch(msg.what)
			{
			case 1:
				if(dialog != null)
					dialog.show();
				break;
			case 2:
				if(dialog != null)
					dialog.dismiss();
				break;
			case 3:
				mAdapter.notifyDataSetChanged();
				break;
			case 4:
				MyObject myObject = (MyObject)msg.obj;
				AnimationDrawable animDrawable = (AnimationDrawable) myObject.iv.getBackground();
				if (animDrawable.isRunning())
				{
					animDrawable.stop();
				}
				// The tag check drops a bitmap whose view was rebound to another cell meanwhile;
				// clearing bmp releases the message's reference to it.
				if (myObject.bmp != null && myObject.url.equals(myObject.iv.getTag()))
				{
					myObject.iv.setImageBitmap(myObject.bmp);
					myObject.bmp = null;
				}
				else if (myObject.url.equals(myObject.iv.getTag()))
				{
					// A failed download lets the next bind try again.
					myObject.iv.setTag(null);
				}
				break;
			case 5:
				ViewHolder vh = (ViewHolder)msg.obj;
				AnimationDrawable frame = (AnimationDrawable)vh.iv_img_cat.getBackground();
				if (frame != null)
				{
					frame.start();
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}

	class ShowDialog extends AsyncTask
	{
		private ProgressDialog dialogIn;
		public ShowDialog(ProgressDialog dialog)
		{
			dialogIn = dialog;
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
			if(dialogIn != null)
				dialogIn.show();
			return true;
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_ring_library);
		adView1 = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID_TOP");
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.gridview_layout_top);
		layout.addView(adView1);
		adView1.loadAd(new AdRequest());
		//底banner
		adView2 = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID_BOTTOM");
		RelativeLayout layout1 = (RelativeLayout)findViewById(R.id.gridview_layout_bot);
		layout1.addView(adView2);
		adView2.loadAd(new AdRequest());
		
		initView();
		mResources = getResources();
		// The same key this screen writes into the intent it starts, so each nested level receives
		// its own directory URL.
		mCurURL = getIntent().getExtras().getString("currentdir");

		AnimationSet animationSet = new AnimationSet(true);
		  AlphaAnimation alphaAnimation= new AlphaAnimation(0,1);
		  alphaAnimation.setDuration(100);
		  animationSet.addAnimation(alphaAnimation);
		  // Y moves from minus one parent height to zero over 1500 ms, while the fade is already
		  // over after 100 ms.
		  TranslateAnimation translate = new TranslateAnimation(
		    
		      Animation.RELATIVE_TO_PARENT, 0.0f,Animation.RELATIVE_TO_PARENT,
		      0.0f,Animation.RELATIVE_TO_PARENT, -1.0f,Animation.RELATIVE_TO_PARENT,
		      0.0f);
		 translate.setDuration(1500);
		 animationSet.addAnimation(translate);
		 
		  GridView g1 = (GridView) this.findViewById(R.id.gridview);
		  // The whole set plays: the fade and the slide from above the parent.
		  g1.startAnimation(animationSet);
		  
		// Runs on a worker thread; message 3 refreshes the grid once the category index loads.
		new Thread(mrunnable).start();
	}
	protected void initView() 
	{
		// Shown at once here, and afterwards shown or dismissed only through messages 1 and 2.
		dialog = new ProgressDialog(this);
		String strText = getResources().getString(R.string.txt_loading);
		dialog.setMessage(strText);
		dialog.show();
		mGridView = (GridView) findViewById(R.id.gridview);
		mAdapter = new MyAdapter();
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
 			@Override
			public void onItemClick(AdapterView arg0, View arg1, int arg2,
					long arg3)
 			{
 				Boolean bConn = WifiUtil.isNetworkAvailable(CategoryActivity.this);  
 				if(bConn)
 				{
 					myHandler.sendEmptyMessage(1);
 					// The child URL is url_root, then strparentdir, a slash and the tapped item's
 					// name; arg2 is the tapped position and indexes the same list the adapter
 					// shows.
 					strURLGen = mResources.getString(R.string.url_root) + 
						mGridInfo.strparentdir +  "/" + 
						((Protocals.CategoryInfo) mGridInfo.list.get(arg2)).strname;
					final String strURL = strURLGen;
					new Thread(new Runnable() {
						@Override
						public void run()
						{
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putString("currentdir", strURL);
							intent.putExtras(bundle);
 							Log.v("RingLog", "_____________1 called ");
							// Fetched on this worker thread because the network call blocks.
							String strcontent = Protocals.getWebContent(strURL + "/index1.xml");
 							Log.v("RingLog", "_____________2 called ");
 							// A failed fetch gives null and no screen opens; message 2 then
 							// dismisses the dialog shown by message 1.
 							if(strcontent != null)
 							{
								// a directory holding files opens the ring list, otherwise another category grid
								if(strcontent.indexOf("<Type>File</Type>") != -1)
								{
									System.out.println("this is file!");
									intent.setClass(CategoryActivity.this, RingLibraryActivity.class);
								}
								else
								{
									System.out.println("this is folder!");
									intent.setClass(CategoryActivity.this, CategoryActivity.class);
								}
	 							Log.v("RingLog", "_____________3 called ");
								startActivity(intent);
	 							Log.v("RingLog", "_____________3 called ");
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
 					// Without a network the alert offers only OK, which closes this screen.
 					showInfoNoWifi(getString(R.string.txt_wifi_none_title), 
 							getString(R.string.txt_no_wifi_connection));
 				}
			}
		});
 		
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
 			@Override
			public boolean onItemLongClick(AdapterView arg0, View arg1,int position, long arg3)
 			{
 				// Returning true consumes the long press, so no click follows it.
 				return true;
			}
		});
	}
	
	/**
	 * Called from the worker thread started in onCreate; mGridInfo is written here and the adapter
	 * sees it only after message 3, so a null result leaves the grid empty.
	 */
	protected synchronized void refreshGridView()
	{
		mGridInfo = Protocals.getInstance(mResources).getCategoryInfos(mCurURL);
		if(mGridInfo == null)
			System.out.println("mGridinfo is null");
		else
			myHandler.sendEmptyMessage(3);
	}
	
	
	@Override  
	protected void onPostCreate(Bundle savedInstanceState) 
	{
		System.out.println("onPostCreate......");
		// Queued after the show from onStart, so the loading dialog closes once the screen is
		// first set up, whether or not the index has arrived yet.
		myHandler.sendEmptyMessage(2);
		super.onPostCreate(savedInstanceState);
	};
	
	@Override
	protected void onStart() {
		System.out.println("onStart......");
		// Each start, including a return from a child screen, queues a show; onResume queues the
		// matching dismiss right after, which also closes the dialog raised by a grid tap.
		myHandler.sendEmptyMessage(1);
		super.onStart();
	}
	@Override
	protected void onResume() 
	{
		myHandler.sendEmptyMessage(2);
		
		super.onResume();
	};
	
	@Override
	protected void onDestroy()
	{
		// The banners are released before the activity's own teardown.
		if (adView1 != null)
			adView1.destroy();
		if (adView2 != null)
			adView2.destroy();
		super.onDestroy();
	}
	
	private int getSize()
	{
		// Zero until the index has loaded, which keeps getElement from running while mGridInfo is
		// null.
		if(mGridInfo == null)
			return 0;
		if(mGridInfo.list == null)
			return 0;
		return mGridInfo.list.size();
	}
	private Protocals.CategoryInfo getElement(int pos)
	{
		return (Protocals.CategoryInfo) mGridInfo.list.get(pos);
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
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ViewHolder holder;
			// A new cell inflates its layout once and keeps its child views in a ViewHolder stored
			// as the cell's tag; a recycled cell reuses them.
			if (convertView == null) 
			{
				holder = new ViewHolder();
				convertView = LayoutInflater.from(CategoryActivity.this)
						.inflate(R.layout.grid_item, null);
				holder.iv_img_cat = (ImageView) convertView.findViewById(R.id.iv);
				holder.tv_cat_tile = (TextView)convertView.findViewById(R.id.tv_tile);
				holder.tv_cat_count = (TextView)convertView.findViewById(R.id.tv_num);
				convertView.setTag(holder);
			} else 
			{
				holder = (ViewHolder) convertView.getTag();
			}
			
			Protocals.CategoryInfo info = getElement(position);
			// The same folder and name pattern MyTask writes to, so an icon downloaded once is
			// read from disk on later binds.
			String localIco = RingUtil.getRootPath() + "/ThirdRing/ico_img/";
			File file = new File(localIco + info.strname + ".png");
			if(file.exists())
			{
				Bitmap bmp = BitmapFactory.decodeFile(localIco + info.strname + ".png");
				// Clearing the tag makes any pending download for this recycled view fail the tag
				// check in message 4, so it cannot replace the cached icon.
				holder.iv_img_cat.setTag(null);
				if (bmp != null)
				{
					holder.iv_img_cat.setImageBitmap(bmp);
				}
				holder.tv_cat_tile.setText(info.strname);
				holder.tv_cat_count.setText("(" + info.strSize + ")");
			}
			else
			{
				// icon not cached yet: download it and show the loading animation meanwhile
				String strico = mResources.getString(R.string.url_ico) + info.strname + ".png";
				// A view request whose icon is not yet on disk starts a new task, unless the view
				// already waits for that icon.
				if (!strico.equals(holder.iv_img_cat.getTag()))
				{
					holder.iv_img_cat.setTag(strico);
					MyTask myTask = new MyTask(holder.iv_img_cat);
					Object[] arrObjects = {strico};
					myTask.execute(arrObjects);
				}
				holder.tv_cat_tile.setText(info.strname);
				holder.tv_cat_count.setText("(" + info.strSize + ")");
				
				// The animation is set as the background and started through message 5, after
				// getView returns.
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
	 * Cached child views of one grid cell; the image view's own tag holds the icon URL it is
	 * waiting for.
	 */
	public final class ViewHolder
	{
		public ImageView  iv_img_cat;
		public TextView   tv_cat_tile;
		public TextView   tv_cat_count;
	}

	/**
	 * Carries one icon result to message 4: the target view, the decoded bitmap (null on failure)
	 * and the URL compared with the view's tag.
	 */
	class MyObject
	{
		ImageView iv;
		Bitmap    bmp;
		String    url;
	}


	/**
	 * Downloads one icon, saves it as a PNG in ico_img and posts it to the view that asked for it.
	 */
	class MyTask extends AsyncTask
	{
		private ImageView mImageView;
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
			// wait while two downloads are already running
			synchronized (mCountLock)
			{
			// wait(1000) releases the lock and rechecks at least once a second, so a missed notify
			// only delays a task.
			while(mitotals >= 2)
			{
				try 
				{
					mCountLock.wait(1000);
				} catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
			}
			mitotals ++;
			}

			final Bitmap bmp = getHttpBitmap((String)params[0]);
			final String strUrl = (String)params[0];
			String localIco = RingUtil.getRootPath() + "/ThirdRing/ico_img/";
			if(!FileUtil.fileExist(localIco))
			{
				try {
					FileUtil.createFolder(localIco);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
    		}
			String localFileName = (String)params[0];
			// The saved name is the text after the last slash; a URL ending in Rock.png is stored
			// as ico_img/Rock.png, the file getView looks for under that category name.
			localFileName = localFileName.substring(localFileName.lastIndexOf("/") + 1);
			Log.v("RingLog", "localFileName =  " + localFileName);
			File file = new File(localIco + localFileName);
			FileOutputStream fos;
			// Only a decoded bitmap is written; after a failure nothing is saved, so a later bind
			// downloads again.
			if (bmp != null)
			{
				try 
				{
					fos = new FileOutputStream(file);
					bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.close();
				} 
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			Log.v("RingLog", "localFilePath =  " + localIco + localFileName);
			// Posted from a fresh thread; the handler still applies it on the main thread.
			new Thread(new Runnable() {
				@Override
				public void run() 
				{
					Message msg = new Message();
					msg.what = 4;
					MyObject myObject = new MyObject();
					myObject.iv = mImageView;
					myObject.bmp = bmp;
					myObject.url = strUrl;
					msg.obj = myObject;
					myHandler.sendMessage(msg);
				}
			}).start();
			
			// Released whether or not the download worked, and notifyAll wakes tasks waiting
			// above.
			synchronized (mCountLock)
			{
				mitotals --;
				mCountLock.notifyAll();
			}
			return true;
		}
	};

	public synchronized void setListViewHeightBasedOnChildren(GridView gridview)
	{
		ListAdapter listAdapter = gridview.getAdapter();
		if (listAdapter == null) 
		{
			// pre-condition
			return;
		}

		// three items per row: measure the first item of each row
		int totalHeight = 0;
		// Rows are rounded up: 7 items give 7 / 3 = 2 plus 1 for the remainder, so items 0, 3 and
		// 6 are measured.
		int icounts = listAdapter.getCount() / 3;
		if(listAdapter.getCount() % 3 != 0)
			icounts ++;
		for (int i = 0; i < icounts; i++) {
			View listItem = listAdapter.getView(i*3, null, gridview);
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = gridview.getLayoutParams();
		// The summed row heights become the grid's fixed height.
		params.height = totalHeight;
		gridview.setLayoutParams(params);
	}
	
	/**
	 * Decodes the response body of an HTTP GET with a 10 second connect timeout; any IOException
	 * yields null, and an opened stream and connection are closed in the finally block.
	 */
	public static Bitmap getHttpBitmap(String url)
	{
		URL myFileUrl = null;
		Bitmap bitmap = null;
		try
		{
			myFileUrl = new URL(url);
		} catch (MalformedURLException e)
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

	public void showInfoNoWifi(String msgTitle,String msgString)
	{
		new AlertDialog.Builder(this)
		.setTitle(msgTitle)
		.setMessage(msgString)
		.setPositiveButton(getResources().getString(R.string.alert_ok_button), 
			new android.content.DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// OK closes this screen.
					finish();
				}
			}
		)
		.show();
	}
	
	
	@Override
	public boolean onSearchRequested() 
	{
		// Search opens MyLibrary with ACTION_SEARCH and reports the request handled.
		Intent intent = new Intent();
		intent.setClass(CategoryActivity.this, MyLibrary.class); 
		intent.setAction(Intent.ACTION_SEARCH);
        startActivity(intent);
        return true;
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Item id 1 is the id onOptionsItemSelected matches to start the search.
		menu.add(0,1,1,R.string.btn_search).setIcon(R.drawable.search);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);
		switch(item.getItemId())
		{
	            case 1:
	            	onSearchRequested();
				break;
	            default:
	        		break;        
	        }
		// Returns true for every item, including ids other than 1.
		return true;
	}
}
