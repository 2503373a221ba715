/*
 * Shows one level of a remote ringtone category tree as a grid with two banner ads, and a tap
 * opens either a deeper level of the same screen or the ring list. onCreate reads the "currentdir"
 * extra into mCurURL, refreshGridView fetches the category info into mGridInfo, and MyHandler then
 * redraws MyAdapter on the UI thread. MyAdapter draws each cell from a cached PNG under
 * ThirdRing/ico_img, or starts a MyTask that downloads, caches and posts the icon back. Other
 * threads change the UI only through MyHandler message codes: 1 shows the loading dialog, 2
 * dismisses it, 3 redraws the grid, 4 sets a fetched icon and 5 starts a cell's loading animation.
 */
package com.evnelia.yeexm;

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

public class CategoryActivity extends Activity {
	private AdView adView1;
	private AdView adView2;
	private MyAdapter mAdapter;
	private GridView mGridView;
	private Resources mResources;

	private String strURLGen = "";
	private ProgressDialog dialog;
	
	private MyHandler myHandler;
	/**
	 * Category data for the current level; null until refreshGridView succeeds, and getSize treats
	 * null as an empty grid.
	 */
	private Protocals.MyInfo mGridInfo;
	/**
	 * Category URL passed in by the caller under the "currentdir" extra; each tap builds the next
	 * level's URL for a new instance of this screen.
	 */
	private String mCurURL;
	
	private LocalRunnable mrunnable;
	
	private String mPath = RingUtil.getRootPath()+"/ThirdRing";
	
	/**
	 * Count of icon downloads in progress, raised and lowered by MyTask threads to hold back a
	 * third concurrent download.
	 */
	private volatile int mitotals = 0;
	private final Object mTotalsLock = new Object();
	 public CategoryActivity() {
		 myHandler = new MyHandler();
		 mrunnable = new LocalRunnable();
	 }
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_ring_library);
		adView1 = new AdView(this, AdSize.BANNER, "AD_UNIT_ID_TOP");
		
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.gridview_layout_top);
		layout.addView(adView1);
		AdRequest adRequest = new AdRequest();
		adView1.loadAd(adRequest);
		
		adView2 = new AdView(this, AdSize.BANNER, "AD_UNIT_ID_BOTTOM");
		RelativeLayout layout1 = (RelativeLayout) findViewById(R.id.gridview_layout_bot);
		layout1.addView(adView2);
		AdRequest adRequest1 = new AdRequest();
		adView2.loadAd(adRequest1);
		initView();
		
		AnimationSet set = new AnimationSet(true);
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(100);
		set.addAnimation(animation);
		animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f
		);
		animation.setDuration(1500);
		set.addAnimation(animation);
		findViewById(R.id.gridview).startAnimation(set);
		
		mResources = getResources();
		// Must be read before mrunnable runs, since refreshGridView fetches the category list from
		// this URL.
		mCurURL= getIntent().getExtras().getString("currentdir");
		// Run on a new thread so the category fetch stays off the UI thread; message 3 redraws
		// the grid once the data arrives.
		new Thread(mrunnable).start();
		
			
	}
	
	protected void initView() {
		// The dialog shown here stays up until message 2 arrives, which onPostCreate and onResume
		// send.
		dialog = new ProgressDialog(this);
		String strText = getResources().getString(R.string.txt_loading);
		dialog.setMessage(strText);
		dialog.show();
		

		mGridView = (GridView) findViewById(R.id.gridview);
		mAdapter = new MyAdapter();
		mGridView.setAdapter(mAdapter);

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView arg0, View arg1,
					final int arg2, long arg3) {
				Boolean bConn = WifiUtil.isNetworkAvailable(CategoryActivity.this);
				if(bConn) {
					myHandler.sendEmptyMessage(1);
					// Next level's URL is url_root + strparentdir + "/" + the tapped cell's
					// strname; the background thread below reads a copy taken at tap time.
					strURLGen = mResources.getString(R.string.url_root)
					+ mGridInfo.strparentdir + "/"
					+ ((Protocals.CategoryInfo) mGridInfo.list.get(arg2)).strname;
					final String strURL = strURLGen;
					// The network fetch runs off the UI thread, and startActivity is then called
					// from that same thread.
					new Thread(new Runnable() {
						public void run() {
							Intent intent = new Intent();
							Bundle bundle = new Bundle();						
							bundle.putString("currentdir", strURL);
							intent.putExtras(bundle);	
							
							Log.v("zxl", "_____________1 called ");
							// The tapped level's index1.xml decides which screen opens; when the
							// content comes back null no screen starts.
							String strcontent = Protocals.getWebContent(strURL + "/index1.xml");
							Log.v("zxl", "_____________2 called ");
							if (strcontent != null) {
								
								// the index lists files: open the ring list, otherwise another category level
								if (strcontent.indexOf("<Type>File</Type>") != -1) {
									System.out.println("this is file!");
									intent.setClass(CategoryActivity.this,
											RingLibraryActivity.class);								
								} else {
									System.out.println("this is folder!");
									intent.setClass(CategoryActivity.this, CategoryActivity.class);								
								}
								Log.v("zxl", "_____________3 called ");
								startActivity(intent);
								Log.v("zxl", "_____________3 called ");
							} else {
								myHandler.sendEmptyMessage(2);
							}
						}
					}).start();
					
				}else {
					// Without a network the alert's OK button finishes this screen.
					showInfoNoWifi(getString(R.string.txt_wifi_none_title),getString(R.string.txt_no_wifi_connection));
				}
			
			}
		});
		
		 // Returning true consumes the long press, so it never also fires the item click.
		 mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
		        public boolean onItemLongClick(AdapterView arg0, View arg1, int arg2, long arg3) {
		            
		        	return true;
		        }
		    });
		 
		
	}

	/**
	 * Synchronized on the activity together with setListViewHeightBasedOnChildren; when the fetch
	 * returns null the grid keeps its current contents, otherwise message 3 redraws it on the UI
	 * thread.
	 */
	protected synchronized void refreshGridView() {
		mGridInfo = Protocals.getInstance(mResources).getCategoryInfos(mCurURL);
		if(mGridInfo == null) {
			System.out.println("mGridinfo is null");
		}else{
			
			myHandler.sendEmptyMessage(3);
		}
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		System.out.println("onPostCreate......");
		// Dismisses the loading dialog that onStart's message 1 showed, since both go through the
		// same queue in order.
		myHandler.sendEmptyMessage(2);
		super.onPostCreate(savedInstanceState);
	}
	
	@Override
	protected void onStart() {
		System.out.println("onStart......");
		
		// Shows the loading dialog each time the screen starts, including on return from a screen
		// opened by a tap.
		myHandler.sendEmptyMessage(1);
		super.onStart();
	}
	
	protected void onResume() {
		// Dismisses the dialog when the screen comes back, such as after a tap's message 1 showed
		// it.
		myHandler.sendEmptyMessage(2);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		if (adView1 != null) {adView1.destroy();}
		if (adView2 != null) {adView2.destroy();}
		super.onDestroy();
	}
	
	private int getSize() {
		// Zero while no data has loaded, so the adapter draws an empty grid instead of reading a
		// null list.
		return (mGridInfo!=null&&mGridInfo.list!=null)?mGridInfo.list.size():0;
	}

	private Protocals.CategoryInfo getElement(int pos) {
		return (Protocals.CategoryInfo) mGridInfo.list.get(pos);
	}

	/**
	 * Sets the grid's height to the sum of one measured cell per row, taking three columns per
	 * row. Example: 7 items give 7/3 = 2 rows plus 1 for the remainder, so cells 0, 3 and 6 are
	 * measured and their heights added. With a null adapter the layout is left unchanged.
	 */
	public synchronized void setListViewHeightBasedOnChildren(GridView gridview) {
		ListAdapter listAdapter = gridview.getAdapter();

		if (listAdapter != null) {

			int totalHeight = 0;
			int icounts = listAdapter.getCount() / 3;
			if ((listAdapter.getCount() % 3) != 0)
				icounts += 1;
			for (int index = 0; index < icounts; index++) {
				View listItem = listAdapter.getView(index * 3, null, gridview);
				listItem.measure(0, 0);
				totalHeight += listItem.getMeasuredHeight();

			}
			ViewGroup.LayoutParams params = gridview.getLayoutParams();
			params.height = totalHeight;
			gridview.setLayoutParams(params);
		}
	}

	/**
	 * Downloads and decodes an image with a 10-second connect timeout; returns null when the read
	 * fails or the data cannot be decoded.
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
			conn = (HttpURLConnection) myFileUrl
					.openConnection();
			conn.setConnectTimeout(10000);
			conn.setDoInput(true);
			conn.connect();
			is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
		} catch (IOException e) {
			e.printStackTrace();
			bitmap = null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {conn.disconnect();}
		}
		return bitmap;
	}
	
	
	
	
	/**
	 * Modal alert whose OK button closes this activity.
	 */
	public void showInfoNoWifi(String msgTitle, String msgString){
		
		 new AlertDialog.Builder(this)
		.setTitle(msgTitle)
		.setMessage(msgString)
		.setPositiveButton(getResources().getString(R.string.alert_ok_button), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		})
		.show();
	}
	@Override
    public boolean onSearchRequested() {	                                  // To launch for a specific intent
        // Opens MyLibrary with the standard SEARCH action; returning true tells the system the
        // search request was handled.
        Intent intent = new Intent();
        intent.setClass(this, MyLibrary.class);
        intent.setAction("android.intent.action.SEARCH");
        startActivity(intent);
        return true;
    }

 
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
      // Item id 1 is the one matched in onOptionsItemSelected.
      menu.add(0, 1, 1,R.string.btn_search).setIcon(R.drawable.search);
      return super.onCreateOptionsMenu(menu);
    }
 
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
      super.onOptionsItemSelected(item);
      // Every selection returns true, but only id 1 triggers an action.
      switch (item.getItemId()) {
      case 1:
        onSearchRequested();
        break;

      }
      return true;
    }
    /**
     * AsyncTask that calls show on the dialog it was given from doInBackground and returns true.
     */
    class ShowDialog extends AsyncTask{
    	private ProgressDialog dialogIn;
    	public ShowDialog(ProgressDialog dialog) {
			this.dialogIn = dialog;
		}
		protected void onCancelled() {
    		super.onCancelled();
    	}
    	protected void onPreExecute() {
    		super.onPreExecute();
    	}
    	protected void onPostExecute(String strtxt) {
    		super.onPostExecute(strtxt);
    	}
		@Override
		protected Object doInBackground(Object[] params) {
			if(dialogIn != null) {dialogIn.show();}
			
			return true;
		}
    	
    }
    /**
     * Created in the activity's constructor, so it handles messages on the thread that builds the
     * activity, letting download and click threads update views through it.
     */
    class MyHandler extends Handler {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if(dialog != null) {dialog.show();}
				break;
			case 2:
				if(dialog != null) {dialog.dismiss();}
				break;
			case 3:
				mAdapter.notifyDataSetChanged();
				break;
			case 4:
				// Stops the cell's loading animation, then shows the downloaded icon if the view still
				// waits for it and drops the reference; when bmp is null only the animation stops and
				// the next bind retries.
				MyObject myobj = (MyObject)msg.obj;
				AnimationDrawable anim = (AnimationDrawable)myobj.iv.getBackground();
				if(anim.isRunning()) {anim.stop();}
				if(myobj.bmp != null && myobj.url.equals(myobj.iv.getTag())) {myobj.iv.setImageBitmap(myobj.bmp);myobj.bmp=null;}
				else if(myobj.url.equals(myobj.iv.getTag())) {myobj.iv.setTag(null);}
				break;
			case 5:
				// Starts the frame animation that getView set as the cell's background while its
				// icon downloads.
				ViewHolder vh = (ViewHolder)msg.obj;
				AnimationDrawable animdr = (AnimationDrawable)vh.iv_img_cat.getBackground();
				if(animdr != null) {animdr.start();}
				break;
			}
			super.handleMessage(msg);
		}
	}
    /**
     * Pairs a downloaded icon with the ImageView it belongs to, so one message 4 carries both.
     */
    class MyObject {
    	Bitmap bmp;
    	ImageView iv;
    	String url;
    }
	/**
	 * Downloads one category icon whose URL is params[0], saves it as a PNG and hands it to the UI
	 * thread for mImageView.
	 */
	class MyTask extends AsyncTask {
		private ImageView mImageView;
		
		public MyTask(ImageView iv) {
			mImageView = iv;
		}
    	protected void onCancelled() {
    		super.onCancelled();
    	}
    	protected void onPreExecute() {
    		super.onPreExecute();
    	}
    	protected void onPostExecute(String strtxt) {
    		super.onPostExecute(strtxt);
    	}
		@Override
		protected Object doInBackground(Object[] params) {
			// allow at most two icon downloads at a time
			while(true) {
				synchronized (mTotalsLock) {
					if(mitotals<2) {
						// The increment here and the decrement below bracket both the download and
						// the save, so the limit of two counts tasks doing network or disk work.
						mitotals++;
						break;
					}
				}
				try {
					Thread.currentThread().sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			final Bitmap bmp = getHttpBitmap((String)params[0]);
			String localIco = RingUtil.getRootPath()+"/ThirdRing/ico_img/";
			if(!FileUtil.fileExist(localIco)) {
				try {
					FileUtil.createFolder(localIco);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			String localFileName = (String)params[0];
			// File name is the URL's last path segment, e.g. ".../Pop.png" gives "Pop.png", the
			// same name getView looks for, so later binds load the cached copy.
			localFileName = localFileName.substring(localFileName.lastIndexOf("/")+1);
			Log.v("zxl", "localFileName =  "+localFileName);
			File file = new File(localIco+localFileName);
			if (bmp != null) {
				try {
					FileOutputStream fos = new FileOutputStream(file);
					// Saved only when the download decoded, as a PNG at quality 100.
					bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.close();
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			Log.v("zxl", "localFilePath =  "+localIco+localFileName);
			final String url = (String)params[0];
			
			// Message 4 is sent whether or not bmp is null, so the cell's loading animation always
			// stops.
			new Thread(new Runnable(){
				public void run(){
                    		    Message msg = new Message();
			    	msg.what=4;
				MyObject myobj = new MyObject();
				myobj.iv = mImageView;
				myobj.bmp = bmp;
				myobj.url = url;
			    	msg.obj = myobj;
			    	myHandler.sendMessage(msg);	
			}}).start();
			synchronized (mTotalsLock) {
				mitotals--;
			}
			return true;
		}
	}

	class MyAdapter extends BaseAdapter {
		public MyAdapter() {
			
		}

		public int getCount() {
			return getSize();
		}

		public Object getItem(int iIndex) {
			return getElement(iIndex);
		}

		public long getItemId(int arg0) {
			return arg0;
		}

		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			ViewHolder holder;
			// Recycled cells reuse the child views cached in their tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(CategoryActivity.this).inflate(
						R.layout.grid_item, null);
					holder.iv_img_cat = (ImageView)convertView.findViewById(R.id.iv);
					holder.tv_cat_tile = (TextView)convertView.findViewById(R.id.tv_tile);
					holder.tv_cat_count = (TextView) convertView.findViewById(R.id.tv_num);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final Protocals.CategoryInfo info = getElement(position);
			String localIco = RingUtil.getRootPath()+"/ThirdRing/ico_img/";
			// A cached icon at ThirdRing/ico_img/<strname>.png skips the download.
			File file = new File(localIco+info.strname+".png");
			if(file.exists()) {
				Bitmap bmp = BitmapFactory.decodeFile(localIco+info.strname+".png");
				holder.iv_img_cat.setTag(null);
				if(bmp != null) { holder.iv_img_cat.setImageBitmap(bmp);}
				holder.tv_cat_tile.setText(info.strname);
				holder.tv_cat_count.setText("("+info.strSize+")");				
			}else {
				String strico = mResources.getString(R.string.url_ico)+info.strname+".png";

				// A bind starts a download unless this ImageView already waits for the same icon;
				// the result is only shown if the view still waits for that icon.
				if(!strico.equals(holder.iv_img_cat.getTag())) {
					holder.iv_img_cat.setTag(strico);
					new MyTask(holder.iv_img_cat).execute(strico);
				}
				holder.tv_cat_tile.setText(info.strname);
				holder.tv_cat_count.setText("("+info.strSize+")");	
				
				// The loading animation is set as background here and started through message 5,
				// so it begins after getView returns.
				holder.iv_img_cat.setBackgroundResource(R.anim.anim);
			    Message animMsg = new Message();
			    animMsg.what=5;
			    animMsg.obj = holder;
			    myHandler.sendMessage(animMsg);	 								
			}

			return convertView;
		}
	}

	/**
	 * Holds a cell's three child views so getView skips findViewById on recycled cells.
	 */
	public final class ViewHolder
	{
	public ImageView iv_img_cat;
	public TextView tv_cat_tile;
	public TextView tv_cat_count;
	}
	/**
	 * Wraps refreshGridView; onCreate runs it on a new thread, so the fetch happens off the UI
	 * thread.
	 */
	class LocalRunnable implements Runnable {
		public void run(){
				refreshGridView();
		}
	}

}
