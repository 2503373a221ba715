/*
 * Shows one level of a remote category tree as a grid, with banner ads above and below it.
 * onCreate reads the directory URL from the "currentdir" extra, fetches its category list through
 * Protocals, and has the main-thread handler redraw the adapter. Each cell shows an icon already
 * saved on local storage, or else downloads it in a MyTask that saves it to disk and posts it back
 * through the handler. Tapping a cell reads that child's index1.xml on a new thread, then opens
 * RingLibraryActivity for a file entry or another CategoryActivity for a folder.
 */
package com.solsaren.Christmas;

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
	 * Created and shown in initView; handler messages 1 and 2 show and dismiss it.
	 */
	private ProgressDialog dialog;
	private  GridView mGridView;
	private Resources mResources;
	private String mCurURL;
	private MyAdapter mAdapter;
	/**
	 * Category list for mCurURL; null until a fetch succeeds, and getSize then reports zero cells.
	 */
	private Protocals.MyInfo mGridInfo;
	/**
	 * Count of running MyTask downloads; each task waits in one-second steps while it is two or
	 * more before adding itself.
	 */
	private volatile int mitotals = 0;
	private AdView adView1;
	private AdView adView2;
	
	/**
	 * Child URL built by the latest item click, whose launcher thread reads its own copy; each
	 * later click overwrites it.
	 */
	private String strURLGen = "";
	private String mPath = RingUtil.getRootPath()+ "/ThirdRing";
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_ring_library);
        adView1 = new AdView(this, AdSize.BANNER, "ADMOB_PUBLISHER_ID_TOP");
        RelativeLayout layout1 = (RelativeLayout)findViewById(R.id.gridview_layout_top); //添加广告的layout
        layout1.addView(adView1);
        adView1.loadAd(new AdRequest());//在addView之后调用loadAd
        
        adView2 = new AdView(this, AdSize.BANNER, "ADMOB_PUBLISHER_ID_BOTTOM");
        RelativeLayout layout2 = (RelativeLayout)findViewById(R.id.gridview_layout_bot);//添加广告的layout
        layout2.addView(adView2);
        adView2.loadAd(new AdRequest());//在addView之后调用loadAd
        
        // initView must run before the refresh, because refreshGridView posts message 3, which
        // calls notifyDataSetChanged on mAdapter.
        initView();
        AnimationSet set = new AnimationSet(true);
		Animation animation = new AlphaAnimation(0, 1);
		animation.setDuration(100);
		set.addAnimation(animation);
		// Slides the grid down from one full height of itself above its place to its final spot,
		// over 1500 ms.
		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(1500);
		set.addAnimation(animation);
		findViewById(R.id.gridview).startAnimation(set);
		mResources = this.getResources();
		// The launching intent must carry extras holding "currentdir"; the item click below sets
		// it when it opens a child screen.
		mCurURL = this.getIntent().getExtras().getString("currentdir");
		// Runs the first fetch on a worker thread; message 3 redraws the grid once it returns.
		new Thread(mrunnable).start();
	}
	private LocalRunnable mrunnable = new LocalRunnable();
	/**
	 * Wraps refreshGridView as a Runnable; run() refreshes on whichever thread calls it.
	 */
	class  LocalRunnable implements Runnable{
		public void run() {
			refreshGridView();
		};	
	}
	/**
	 * Shows the loading dialog, binds MyAdapter to the grid and installs the click handlers;
	 * onPostCreate and onResume later post message 2 to dismiss the dialog.
	 */
	protected void initView(){
		dialog = new ProgressDialog(this);
		 String strText = this.getResources().getString(  R.string.txt_loading);
		 dialog.setMessage( strText ) ;
		 dialog.show();
		 
		mGridView = (GridView) findViewById(R.id.gridview);
		mAdapter = new MyAdapter();
		mGridView.setAdapter( mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Without a network connection the click only shows an alert whose OK button
				// closes this screen.
				Boolean bConn = WifiUtil.isNetworkAvailable(CategoryActivity.this);
				if(bConn){
					myHandler.sendEmptyMessage(1);
					// Example: with strparentdir "pop" and a clicked item named "rock", the URL
					// ends in "pop/rock" and index1.xml is then read from
					// ".../pop/rock/index1.xml".
					strURLGen = mResources.getString(R.string.url_root)
					+  mGridInfo.strparentdir
					+ "/"
					+ mGridInfo.list
							.get(position).strname;
					final String strURLChild = strURLGen;
					// The child index is read off the main thread, and startActivity is called
					// from this worker thread.
					new Thread(new Runnable() {

						public void run() {

							Intent intent = new Intent();
							final Bundle bundle = new Bundle();
							bundle.putString("currentdir", strURLChild);
							intent.putExtras(bundle);
							Log.v("zxl","_____________1 called ");
							
							String strcontent = Protocals.getWebContent(strURLChild + "/index1.xml");
							Log.v("zxl","_____________2 called ");
							// If the fetch returns null, no screen is opened.
							if(strcontent != null){
								
								// A "<Type>File</Type>" tag anywhere in the XML marks a leaf
								// opened in RingLibraryActivity; any other content is treated as
								// one more category level.
								if(strcontent.indexOf("<Type>File</Type>") !=-1 ){
									System.out.println("this is file!");
									intent.setClass(CategoryActivity.this,
											RingLibraryActivity.class);
								}else{
									System.out.println("this is folder!");
									intent.setClass(CategoryActivity.this,CategoryActivity.class);
								}
								
								
								Log.v("zxl","_____________3 called ");
								startActivity(intent);
								Log.v("zxl","_____________3 called ");
							}else{
								myHandler.sendEmptyMessage(2);
							}
							
						}
					}

					).start();
				}
				else{ 
					showInfoNoWifi( getString( R.string.txt_wifi_none_title) , getString( R.string.txt_no_wifi_connection)  );
				}
			}
		}) ;
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Returning true consumes the long press, so it does not also fire the click
				// listener.
				return true;
			}
		});
	}
	/**
	 * Synchronized, so overlapping refreshes take turns writing mGridInfo. A null result leaves
	 * mGridInfo null with no message sent, so the grid shows no cells until a later refresh
	 * succeeds.
	 */
	protected  synchronized  void refreshGridView(){
		mGridInfo = Protocals.getInstance(mResources).getCategoryInfos(mCurURL);
		if(mGridInfo == null){
			System.out.println("mGridinfo is null");
			
		}
		else{
			myHandler.sendEmptyMessage(3);
		}
	}
	/**
	 * Built with the activity on the main thread, so it applies UI changes that worker threads
	 * post: 1 shows and 2 dismisses the dialog, 3 redraws the grid, 4 stops a cell's loading
	 * animation and sets its bitmap, and 5 starts that animation.
	 */
	class MyHandler extends Handler{
		public void handleMessage(Message msg) {
        	switch (msg.what) {
			case 1:
				if (dialog != null) {
					dialog.show();
				}
				break;
			case 2:
				if (dialog != null) {
					dialog.dismiss();
				}
			
				break;
			case 3:{
				mAdapter.notifyDataSetChanged();
				break;
			}
			case 4:{
				MyObject mo = (MyObject)msg.obj;
				AnimationDrawable anim = (AnimationDrawable)mo.iv.getBackground();
			 
				if(anim.isRunning()){
					anim.stop();
				}
				
				// A null bitmap from a failed download leaves the cell with its stopped animation
				// background, and the next bind retries; clearing mo.bmp drops the payload's
				// reference once the view holds the image.
				if(mo.bmp != null && mo.url.equals(mo.iv.getTag())){
					mo.iv.setImageBitmap( mo.bmp );
					mo.bmp = null;
				}else if(mo.url.equals(mo.iv.getTag())){
					mo.iv.setTag(null);
				}
				
				break;
			}
			case 5:{
				ViewHolder holder = (ViewHolder)msg.obj;
				// getView set this background to R.anim.anim just before posting the message.
				AnimationDrawable anim = (AnimationDrawable)holder.iv_img_cat.getBackground();
				if(anim != null){
		 			anim.start();
				}
				break;
			}
				default:
					;
			}
        	super.handleMessage(msg);
		}
	}

	private MyHandler myHandler = new MyHandler();

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
	  System.out.println("onPostCreate......");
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
	  if (adView1 != null) {
		  adView1.destroy();
	  }
	  if (adView2 != null) {
		  adView2.destroy();
	  }
	  super.onDestroy();
  }
  private int getSize(){
		  // Zero when either the info or its list is null, so the adapter shows no cells before
		  // the first fetch completes.
		  return  mGridInfo != null ? 
				  (mGridInfo.list != null ? 
						  mGridInfo.list.size() : 0 ) : 0 ;
  }
  private Protocals.CategoryInfo getElement(int positon){
	  // No bounds or null check; callers pass positions below getSize().
	  return mGridInfo.list.get(positon);
  }
  public synchronized void  setListViewHeightBasedOnChildren(GridView listView) {
		// 获取listview的adapter
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}
		int totalHeight = 0;
		// 每行3项，计算行数
		int icounts = listAdapter.getCount()/3;
		if(  listAdapter.getCount()%3 != 0 ){
			icounts += 1;
		}
		for (int i = 0; i < icounts; i++) {
			// 计算每行首项View 的宽高
			View listItem = listAdapter.getView(i*3, null, listView);
			listItem.measure(
					0,
					0);
			// 统计所有行的总高度
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight;
		listView.setLayoutParams(params);
	}
/***  
* 根据URL取得网络连接中的图片 
*/  
	public static Bitmap getHttpBitmap(String url) {  
		// Returns null if connecting, reading or decoding fails; setConnectTimeout bounds only the
		// connection setup, not the read.
		URL myFileUrl = null;  
		try {  
			myFileUrl = new URL(url);  
		} catch (MalformedURLException e) {  
			e.printStackTrace();  
		}  
		Bitmap bitmap = null;  
		HttpURLConnection conn = null;
		InputStream is = null;
		try {  
			conn = (HttpURLConnection) myFileUrl.openConnection();  
			//设置超时间为10秒  
			conn.setConnectTimeout(10000);  
			conn.setDoInput(true);  
			//得到数据流  
			conn.connect();
			is = conn.getInputStream();  
			//解析得到图片  
			bitmap = BitmapFactory.decodeStream(is);
		} catch (IOException e) {  
			e.printStackTrace();  
		} finally {
			//关闭数据流  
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
	  * Child views of one grid cell, kept as the cell's tag so a recycled view skips findViewById.
	  */
	 public final class ViewHolder{
		public ImageView iv_img_cat;
		 public TextView tv_cat_tile;
		 public TextView tv_cat_count;
	 }
	class ShowDialog extends AsyncTask {
		private ProgressDialog dialogIn;
		public ShowDialog(ProgressDialog dialog) {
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

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}

		@Override
		protected Object doInBackground(Object... arg0) {
			if (dialogIn != null) {
				dialogIn.show();
			}
			return true;
		}
	}
	/**
	 * Downloads the icon URL passed as the first execute argument, saves it as a PNG under
	 * ThirdRing/ico_img named after the URL's last path segment, and posts it to the cell's image
	 * view as message 4.
	 */
	class MyTask extends AsyncTask {
		private ImageView mImageView;
		public MyTask(ImageView iv) {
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

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}

		
		/*****
		 * 获得网络图片
		 * @param arg0 url
		 */
		@Override
		protected Object doInBackground(Object... arg0) {
			
			synchronized (CategoryActivity.this) {
				while(mitotals >=2){
					try {
						CategoryActivity.this.wait(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				mitotals++;
			}
			final Bitmap bmp = getHttpBitmap( (String)arg0[0]  );
			final String strUrl = (String)arg0[0];
			final String localIco = RingUtil.getRootPath() + "/ThirdRing/ico_img/";
			// The icon folder is created on first use; a failure is only logged.
			if (!FileUtil.fileExist(localIco)) {
				try {
					FileUtil.createFolder(localIco);
				} catch (Exception e) {
					
					e.printStackTrace();
				}
			}
			
			String localFileName = (String)arg0[0];
			// For an icon URL ending in "/Rock.png" this gives "Rock.png", the same name getView
			// checks for on later passes.
			localFileName = localFileName.substring(localFileName.lastIndexOf("/")+1 );
			
			Log.v("zxl","localFileName =  "+localFileName  );
			File file = new File(localIco + localFileName );
			 if (bmp != null) {
			 try {

	             FileOutputStream ostream = new FileOutputStream(file);

	             // PNG is lossless and ignores the quality argument.
	             bmp.compress(Bitmap.CompressFormat.PNG, 100, ostream);

	             ostream.close();

	         } catch (FileNotFoundException e) {

	             e.printStackTrace();

	         } catch (IOException e) {

	             e.printStackTrace();

	         }
			 }
			 Log.v("zxl","localFilePath =  "+localIco+localFileName  );

			// Message 4 carries the image view and the bitmap to the handler, which applies them
			// on the main thread; the bitmap is null after a failed download.
			new Thread(new Runnable() {
				public void run() {
					Message msg = new Message();
					msg.what = 4;
					MyObject mo = new MyObject();
					mo.iv = mImageView;
					mo.bmp = bmp;
					mo.url = strUrl;
					
					msg.obj = mo;
					myHandler.sendMessage(msg);
				}
			}).start();
			
			// The count drops once the posting thread has started, not once the image is shown.
			synchronized (CategoryActivity.this) {
				mitotals--;
			}
			return true;
			}

	}
	/**
	 * Pairs an image view with its downloaded bitmap as the payload of message 4.
	 */
	class MyObject{
		ImageView iv ;
		Bitmap bmp;
		String url;
	}
	/**
	 * Reads the current mGridInfo through getSize and getElement, so message 3's
	 * notifyDataSetChanged alone shows a new list.
	 */
	class  MyAdapter extends BaseAdapter
	{
		public MyAdapter() {
		}
		public int getCount() {
			return getSize();
		}
		public Object getItem(int position) {
			return getElement(position);
		}
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Reuses a recycled cell's holder from its tag, then binds the icon, the title and the
		 * size in parentheses.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(CategoryActivity.this).inflate(  R.layout.grid_item, null);
				holder.iv_img_cat = (ImageView)convertView.findViewById(  R.id.iv );
				holder.tv_cat_tile =  (TextView)convertView.findViewById(  R.id.tv_tile);
				holder.tv_cat_count = (TextView)convertView.findViewById(  R.id.tv_num);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder)convertView.getTag();
	         }
			Protocals.CategoryInfo ico= getElement( position);
			 String localIco = RingUtil.getRootPath() + "/ThirdRing/ico_img/";
			File file = new File(localIco + ico.strname + ".png" );
			// An icon saved as strname + ".png" is decoded from disk, so once it is saved the icon
			// is not fetched again.
			if(file.exists() ){
				holder.iv_img_cat.setTag(null);
				Bitmap  bmp = BitmapFactory.decodeFile( localIco + ico.strname+ ".png");
				if(bmp != null)
					holder.iv_img_cat.setImageBitmap(  bmp);
				holder.tv_cat_tile.setText(   ico.strname  );
				holder.tv_cat_count.setText(  "(" + ico.strSize +")"  );
				
			}else{
				// Otherwise the icon is fetched from url_ico + strname + ".png" while the cell
				// shows a loading animation.
				String strico = mResources.getString(R.string.url_ico)+ 

						ico.strname+
				".png";
				// No second download starts while this view already waits for the same icon.
				if(!strico.equals(holder.iv_img_cat.getTag())){
					holder.iv_img_cat.setTag(strico);
					MyTask myTask = new MyTask(holder.iv_img_cat);
					Object[] arrObjects = {strico};
					myTask.execute(arrObjects);
				}
				holder.tv_cat_tile.setText(   ico.strname  );
				holder.tv_cat_count.setText(  "(" + ico.strSize +")"  );
				// This background must be in place before messages 5 and 4 reach the handler,
				// because both cast it to AnimationDrawable.
				holder.iv_img_cat.setBackgroundResource(R.anim.anim);
				Message msg = new Message();
				msg.what = 5;
				msg.obj = holder;
				myHandler.sendMessage( msg );
				
			}
			return convertView;
		}
	}
	
	 /**
	  * Shows an alert with the given title and message whose OK button finishes this activity.
	  */
	 public void showInfoNoWifi( String msgTitle , String msgString )
	  {
	    new AlertDialog.Builder(this).setTitle(msgTitle).setMessage(msgString)
	    .setPositiveButton(getResources().getString(R.string.alert_ok_button), new DialogInterface.OnClickListener() {
	    	  public void onClick(DialogInterface dialog, int which) {
	    		  CategoryActivity.this.finish();
	    		  }
	    }).show();
	  }
	 @Override
		public boolean onSearchRequested() {
		 Intent intent = new Intent();
		 intent.setClass(this, MyLibrary.class);
		 intent.setAction(Intent.ACTION_SEARCH);
		 startActivity(intent);
		 
		return true;
		}
	    @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	    	// 第一个参数：组ID
	    	// 第二个参数：菜单项ID
	    	// 第三个参数：显示顺序
	    	// 第四个参数：标题
	    	menu.add(0, 1, 1,  R.string.btn_search).setIcon(R.drawable.search);
	    	
	    	
	    	return super.onCreateOptionsMenu(menu);
	    	
	    }
	    	@Override
	    	public boolean onOptionsItemSelected(MenuItem item)
	    	{
	    		super.onOptionsItemSelected(item);
	    		switch(item.getItemId())
	    		{
	    		case 1:
	    			onSearchRequested();
	    			break;
	    		}
	    		// True is returned for every item, including ids this switch does not handle.
	    		return true;
	    	}
}
