/*
 * Shows one directory of a remote category tree as a grid of icons with names and counts, loaded
 * from the "currentdir" URL in the starting intent. onCreate builds the views and fills mGridInfo
 * through refreshGridView, which asks MyHandler to refresh the adapter. Tapping a cell reads that
 * child's index1.xml on a worker thread and opens either RingLibraryActivity or another
 * CategoryActivity for it. Icons come from a local ico_img folder when present; otherwise MyTask
 * downloads and saves them while a frame animation plays. All view changes are routed through
 * MyHandler message codes 1 to 5.
 */
package com.solsaren.MstPR;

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
	private Resources mResources;
	private GridView mGridView;
	/**
	 * Current directory listing; null until refreshGridView succeeds, and the adapter reports zero
	 * cells while it or its list is null.
	 */
	private Protocals.MyInfo mGridInfo;
	private MyAdapter mAdapter;
	/**
	 * Directory URL passed in under "currentdir"; refreshGridView loads this listing.
	 */
	private String mCurURL;
	/**
	 * Number of icon downloads in progress, read and changed by every MyTask's background thread.
	 */
	private volatile int mitotals = 0;
	private final Object mTotalsLock = new Object();
	/**
	 * Child URL built by the last grid tap; the worker thread it starts reads a local copy of it
	 * rather than this field.
	 */
	private String strURLGen = "";
	private String mPath = RingUtil.getRootPath() + "/ThirdRing";
	private MyHandler myHandler = new MyHandler();
	private LocalRunnable  mrunnable = new LocalRunnable();
	private ProgressDialog dialog;
	private AdView adView1 ;
	private AdView adView2;

	@Override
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
		
		AnimationSet set = new AnimationSet(true);

		AlphaAnimation aa = new AlphaAnimation(0, 1);
		aa.setDuration(100);
		set.addAnimation(aa);
		// Slides the grid down from one full own height above its place to its final position over
		// 1500 ms.
		TranslateAnimation ta = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
		ta.setDuration(1500);
		set.addAnimation(ta);
		findViewById(R.id.gridview).startAnimation(set);
		mResources = getResources();
		// Reading this extra must come before the listing load below, which uses mCurURL.
		mCurURL = getIntent().getExtras().getString("currentdir");		
		
		// Runs refreshGridView on a worker thread, so the listing loads after onCreate returns.
		new Thread(mrunnable).start();		
	}
	
	protected void initView()
	{
		
		// Loading dialog shown here; messages 1 and 2 later show and dismiss it again.
		dialog = new ProgressDialog(this);
		String strText = getResources().getString(R.string.txt_loading);
		dialog.setMessage(strText);
		dialog.show();
		
		mGridView = (GridView)findViewById(R.id.gridview);
		mAdapter = new MyAdapter();
		mGridView.setAdapter(mAdapter);
		// A tap checks the network first; without it a dialog is shown whose OK button closes this
		// screen.
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView parent, View view, int position, long id)
			{
				Boolean bConn = WifiUtil.isNetworkAvailable(CategoryActivity.this);
				if(bConn)
				{
					myHandler.sendEmptyMessage(1);
					// Child URL is the root URL resource plus the listing's parent dir plus the
					// tapped entry's name, joined by "/".
					final String strURL = mResources.getString(R.string.url_root) + mGridInfo.strparentdir + "/" + ((Protocals.CategoryInfo) mGridInfo.list.get(position)).strname;
					strURLGen = strURL;
					new Thread(new Runnable(){
						public void run()
						{
							Intent myIntent = new Intent();
							Bundle mybundle = new Bundle();	
							mybundle.putString("currentdir",strURL);
							myIntent.putExtras(mybundle);			
				        	Log.v("ringlib", "_____________1 called ");
				        	String strcontent = Protocals.getWebContent(strURL+"/index1.xml");
				        	Log.v("ringlib", "_____________2 called ");
				        	// If the child's index1.xml could not be read, nothing is started.
				        	if(strcontent != null)
				        	{
				        		// A child whose index contains "<Type>File</Type>" holds items and
				        		// opens RingLibraryActivity; any other child is treated as a
				        		// folder and opens this activity again one level deeper.
				        		if(strcontent.indexOf("<Type>File</Type>") != -1)
				           		{
				        			System.out.println("this is file!");
				        			myIntent.setClass(CategoryActivity.this, RingLibraryActivity.class);
				            	}
				        		else  
				        		{
				        			System.out.println("this is folder!");
				           			myIntent.setClass(CategoryActivity.this, CategoryActivity.class);
				            	}
				        		Log.v("ringlib", "_____________3 called ");
				        		startActivity(myIntent);
				        		Log.v("ringlib", "_____________3 called ");
				        	}
				        	else
				        		myHandler.sendEmptyMessage(2);
						}
					}).start();
				}
				else
					showInfoNoWifi(getString(R.string.txt_wifi_none_title),getString(R.string.txt_no_wifi_connection));
			}
		});
		// Returning true consumes long presses, so they never also count as a tap.
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			public boolean onItemLongClick(AdapterView parent, View view, int position,
					long id) {
				return true;
			}
		});
	}
	
	/**
	 * A null result only logs and leaves the grid as it was; otherwise message 3 redraws the
	 * adapter on the handler's thread.
	 */
	protected synchronized void refreshGridView()
	{
		mGridInfo = Protocals.getInstance(mResources).getCategoryInfos(mCurURL);
			
		if(mGridInfo == null)
			System.out.println("mGridinfo is null");
		else
		 myHandler.sendEmptyMessage(3);
	}

     /**
      * Lifecycle order is onStart, onPostCreate, onResume, so message 1 (show) is queued before
      * the two message 2s (dismiss).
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

	@Override
	protected void onDestroy()
	{
		if (adView1 != null)
			adView1.destroy();
		if (adView2 != null)
			adView2.destroy();
		super.onDestroy();
	}
	
	
	/**
	 * Message codes: 1 shows the dialog, 2 dismisses it, 3 refreshes the grid, 4 puts a downloaded
	 * icon in place, 5 starts a cell's loading animation.
	 */
	class MyHandler extends Handler
	{
		@Override
		public void handleMessage(Message message)
		{
			switch (message.what)
			{
			case 1:  
				if (dialog != null)
					dialog.show();
				break;
			case 2:  
				if (dialog != null)
					dialog.dismiss();
				break;		
			case 3:  
				 mAdapter.notifyDataSetChanged();
				 break;
			// Stops the loading animation whether or not a bitmap arrived; a null bitmap leaves
			// the cell's current image.
			case 4:
				MyObject mobject =(MyObject) message.obj;
				ImageView iv_tmp =(ImageView)mobject.iv;
				AnimationDrawable anim = (AnimationDrawable) iv_tmp.getBackground();
	            if (anim.isRunning())
				{
				anim.stop();
				}
				Bitmap bmp = mobject.bmp;
				if(bmp!=null && mobject.url.equals(iv_tmp.getTag()))
				{
				iv_tmp.setImageBitmap(bmp);
				// Clears the reference in the message object once the bitmap is on the view.
				mobject.bmp = null;
				}
				else if (mobject.url.equals(iv_tmp.getTag()))
				{
				// A failed download lets the next bind try again.
				iv_tmp.setTag(null);
				}
				break;
			// Background must be an AnimationDrawable, as set from R.anim.anim in getView before
			// this message is sent.
			case 5:
				ViewHolder vHolder = (ViewHolder) message.obj;
				AnimationDrawable anim_final = (AnimationDrawable) vHolder.iv_img_cat.getBackground();
				if( anim_final != null)
				{
					 anim_final.start();
				}
			default:break;
			}
			super.handleMessage(message);
		}

	}
	
	/**
	 * Holds a progress dialog; its background step shows the dialog when one was given and returns
	 * true.
	 */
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
			 if(dialogIn!=null)
					dialogIn .show();
			return true;
		}
	}

	/**
	 * Zero both before the first load and for a listing without a list, keeping the adapter valid
	 * in either state.
	 */
	private int getSize()
	{
		if(mGridInfo == null || mGridInfo.list == null)
			return 0;
		else
			return mGridInfo.list.size();
	}

	/**
	 * No range check; the index must be below getSize().
	 */
	private Protocals.CategoryInfo getElement(int iIndex)
	{
		return (Protocals.CategoryInfo) mGridInfo.list.get(iIndex);
	}

	
	class MyAdapter extends BaseAdapter
	{
		public MyAdapter()
		{
		}
		public int getCount() {

			return getSize();
		}
		
		public Object getItem(int iIndex) {

			return getElement(iIndex);
		}

		public long getItemId(int position) {

			return position;
		}

		/**
		 * Recycled cells reuse the ViewHolder stored in their tag, so the three child views are
		 * looked up only when a cell is first inflated.
		 */
		public View getView(int position, View convertView, ViewGroup parent)
		{	
		         ViewHolder holder = null;
				 if (convertView == null)
				  {
				   holder=new ViewHolder();
				   convertView = LayoutInflater.from(CategoryActivity.this).inflate(R.layout.grid_item, null);
				   holder.iv_img_cat = (ImageView) convertView.findViewById(R.id.iv);
				   holder.tv_cat_tile = (TextView) convertView.findViewById(R.id.tv_tile);
				   holder.tv_cat_count = (TextView) convertView.findViewById(R.id.tv_num);
				   convertView.setTag(holder);
				   
				  }
				 else
					 holder = (ViewHolder) convertView.getTag();				
				
				final Protocals.CategoryInfo info = getElement(position);
				String localIco = RingUtil.getRootPath() + "/ThirdRing/ico_img/";
				// Cached icons are named after the entry, e.g. entry "Pop" is read from
				// ico_img/Pop.png.
				File file = new File( localIco + info.strname + ".png");
				if(file.exists())
				{
					 holder.iv_img_cat.setTag(null);
					 Bitmap bmp = BitmapFactory.decodeFile(localIco + info.strname + ".png");
					 if (bmp != null)  
						 holder.iv_img_cat.setImageBitmap(bmp);
					 holder.tv_cat_tile.setText(info.strname);
					 holder.tv_cat_count.setText("(" + info.strSize +")");
					 
				}
				else
				{
					// Download URL ends in the same "<name>.png" that MyTask saves under, so the
					// next getView for this entry finds the file.
					final String strico = mResources.getString(R.string.url_ico)+info.strname+ ".png";
					// No second download starts while this view already waits for the same icon.
					if (!strico.equals(holder.iv_img_cat.getTag()))
					{
						holder.iv_img_cat.setTag(strico);
						MyTask myTask = new MyTask(holder.iv_img_cat);
						Object[] arrObjects = {strico};
						myTask.execute(arrObjects);
					}
					holder.tv_cat_tile.setText(info.strname);
					holder.tv_cat_count.setText("(" + info.strSize +")");
					// Frame animation background acts as a placeholder; message 5 starts it and
					// message 4 stops it.
					holder.iv_img_cat.setBackgroundResource(R.anim.anim);
					Message msg=new Message();      	 
					msg.what = 5;
					msg.obj = holder;
					myHandler.sendMessage(msg);
				}
				return convertView;
		}
	}
	
	/**
	 * Caches a cell's child views in its tag for reuse.
	 */
	public final class ViewHolder { 
		public ImageView iv_img_cat; 
		public TextView tv_cat_tile; 
		public TextView tv_cat_count; 
	} 

	/**
	 * Downloads one icon, saves it under ico_img, then hands it to the grid cell given at
	 * construction through message 4.
	 */
	class MyTask extends AsyncTask
	{
		private ImageView mImageView;
		public MyTask(ImageView iv)
		{
			mImageView  = iv;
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
			// at most two downloads run at the same time
			while(true){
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
	            } catch (InterruptedException e)
	            {
					e.printStackTrace();
				}
				
			}
			// Counter is raised before the download and lowered only after the result is posted.
			 final Bitmap bmp = getHttpBitmap((String) params[0]);
			 String localIco = RingUtil.getRootPath() + "/ThirdRing/ico_img/";
			 if(!FileUtil.fileExist(localIco) ){
					try {
					FileUtil.createFolder(localIco);
					} 
					catch (Exception e) {
	      			e.printStackTrace();
					}
    		 }
			 String localFileName = (String)params[0];
			 // Keeps the text after the last "/", e.g. "a/b/Pop.png" becomes "Pop.png".
			 localFileName = localFileName.substring(localFileName.lastIndexOf("/")+1,localFileName.length());
			 Log.v("ringlib", "localFileName =  " + localFileName);
			 String localFilePath = localIco;
			 File file = new File(localFilePath+localFileName);
			 // Only a decoded bitmap is written, as PNG at quality 100; a failed download saves
			 // nothing, so a later getView tries again.
			 if (bmp != null) {
			 try {
			      FileOutputStream fos = new FileOutputStream(file);

			      bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
			      fos.close();
				} catch (FileNotFoundException e) {
					
					e.printStackTrace();
				} catch (IOException e) {
					
					e.printStackTrace();
				}
			 }
				Log.v("ringlib", "localFilePath =  " + localIco+localFileName);
			 final String strUrl = (String) params[0];
			 // Message 4 is sent even with a null bitmap so the cell's animation still stops.
			 new  Thread(new Runnable(){
				public void run() {
				Message msg=new Message();      	 
				msg.what = 4;
				MyObject  mobject = new MyObject();
				mobject.iv=mImageView;
				mobject.bmp =bmp;
				mobject.url = strUrl;
				msg.obj =mobject ;
				myHandler.sendMessage(msg);
				 }
			 }).start();
				synchronized (mTotalsLock)
				{
					mitotals--;
				}
			return true;
		}
	}
	/**
	 * Pairs a target ImageView with its bitmap for message 4.
	 */
	class MyObject
	{   
		ImageView iv;
		Bitmap bmp;
		String url;
    }
 
	 /**
	  * Sets the grid's height to the sum of its row heights, assuming three columns.
	  */
	 public synchronized void setListViewHeightBasedOnChildren(GridView listView){
		    // 获取gridview对应的Adapter
		    ListAdapter gvlistAdapter = listView.getAdapter();
		    if (gvlistAdapter == null) {
		     return;
		    }
		   
		    int totalHeight = 0;// gridview的总高度
		    // Row count rounds up, e.g. 7 items give 7/3 = 2 plus 1 for the remainder, so 3 rows.
		    int icounts = gvlistAdapter.getCount()/3; //gridview的行数=总数/3
		    if(gvlistAdapter.getCount()%3!=0) icounts++;
		    for (int i = 0; i < icounts; i++) {// 逐一计算每一个listitem的高度
		     // Measures the first cell of each row (positions 0, 3, 6 …) as that row's height.
		     View listItem = gvlistAdapter.getView(i * 3, null, listView);
		     listItem.measure(0,0);
		     totalHeight += listItem.getMeasuredHeight();
		    }

		    ViewGroup.LayoutParams params = listView.getLayoutParams();

		    params.height = totalHeight;
		    listView.setLayoutParams(params);
		   }
	//根据图片链接获得图片   
	 public static Bitmap getHttpBitmap(String url)   
	 {   
	  // Opens the URL, waits up to 10 s to connect and decodes the response body; returns null if
	  // an IOException occurs or the stream does not decode.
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
	   conn = (HttpURLConnection) myFileUrl   
	     .openConnection();   
	   conn.setConnectTimeout(10000);   
	   conn.setDoInput(true);   
	   conn.connect();   
	   is = conn.getInputStream();   
	   bitmap = BitmapFactory.decodeStream(is);   
	  } catch (IOException e)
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
	    } catch (IOException e)
	    {
	     e.printStackTrace();
	    }
	   }
	   if (conn != null)
	    conn.disconnect();
	  }
	  return bitmap;   
	 } 
	// 没有网络的对话框
	public void showInfoNoWifi(String msgTitle, String msgString) {
		// Used when a tap finds no network; OK finishes this activity.
		new AlertDialog.Builder(this).setTitle(msgTitle).setMessage(msgString)
				.setPositiveButton(
						getResources().getString(R.string.alert_ok_button),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						}).show();
	}
	   /**
	    * Wraps refreshGridView as a Runnable; it runs on whichever thread calls run().
	    */
	   class LocalRunnable implements  Runnable {
				

		public void run()
		{ refreshGridView();
		}
   }
	   
		@Override
		public boolean onSearchRequested() {
			// Opens MyLibrary with the search action and returns true so the system search is not
			// also shown.
			Intent myIntent = new Intent();
	    	myIntent.setClass(this, MyLibrary.class);
	    	myIntent.setAction("android.intent.action.SEARCH");
			this.startActivity(myIntent);
			return true;
		}
		@Override
		 public boolean onCreateOptionsMenu(Menu menu) {
				// Item id 1 is the id onOptionsItemSelected maps to search.
				menu.add(0, 1, 1, R.string.btn_search)
					.setIcon(R.drawable.search);	
				return super.onCreateOptionsMenu(menu);
			}
			
			@Override
			public boolean onOptionsItemSelected(MenuItem item) 
		    {
				// Always returns true after the switch, so every item counts as handled.
				super.onOptionsItemSelected(item);
				switch (item.getItemId()) 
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
