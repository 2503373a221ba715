/*
 * Shows a grid of categories for the directory URL passed in the "currentdir" extra, with a banner
 * ad above and below it. onCreate loads the category list through Protocals on a worker thread,
 * which then posts message 3 so that MyHandler refreshes the adapter. MyHandler is where the progress
 * dialog, the adapter and the icon views are changed, driven by message codes 1 to 5. Each cell
 * shows a cached PNG icon, or starts a MyTask that downloads and caches it. Tapping a cell fetches
 * the child's index1.xml on a worker thread and opens either RingLibraryActivity or another
 * CategoryActivity for that child.
 */
package com.solsaren.BstMR;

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
	
	/**
	 * Counts MyTask downloads in progress. Each task waits while it is 2 or more, increments it
	 * before downloading and decrements it after posting its result. It is volatile so that worker
	 * threads see each other's updates.
	 */
	private volatile int mitotals = 0;
	
	private final Object mTotalsLock = new Object();
	
	private AdView adView1;
	private AdView adView2;
	
	private MyAdapter mAdapter;
	
	private GridView mGridView;

	private ProgressDialog dialog;

	/**
	 * Built during field initialisation, which runs on the main thread, so the no-argument Handler
	 * binds to the main looper and its messages are handled on the UI thread.
	 */
	private MyHandler myHandler = new MyHandler();
	
	private Resources mResources;
	
	/**
	 * Category list for mCurURL, replaced by refreshGridView. getSize reports 0 while this or its
	 * list is null, so the grid stays empty until a load succeeds.
	 */
	private Protocals.MyInfo mGridInfo;			//系统信息类
	
	private LocalRunnable mrunnable = new LocalRunnable();
	
	/**
	 * Holds the child URL built by the latest tap. Each worker thread uses a copy captured at
	 * tap time.
	 */
	private String strURLGen = "";
	
	private String mPath = RingUtil.getRootPath() + "/ThirdRing";
	/** 一级目录 or 其他目录 */
	private String mCurURL;
	
	class LocalRunnable implements Runnable{
		@Override
		public void run() {
			refreshGridView();
		}
	}
	
	/**
	 * 设置固定高度的listView
	 * 
	 * @param list
	 */
	public synchronized void setListViewHeightBasedOnChildren(GridView list) {
		// Sizes the grid to show every row without scrolling, assuming three columns. It returns
		// without changes when no adapter is set.
		ListAdapter listAdapter = list.getAdapter();
		if (listAdapter == null) {
			// pre-condition
			return;
		}

		int totalHeight = 0;
		
		
		// Row count is the item count divided by three, rounded up: 7 items give 2, plus 1 for the
		// remainder, so 3 rows.
		int icounts = listAdapter.getCount() / 3;
		if (listAdapter.getCount() % 3 != 0) {
			icounts ++;
		}
		
		for (int index = 0; index < icounts; index ++) {
			// Only the first item of each row (positions 0, 3, 6, ...) is measured and used as
			// that row's height. measure(0, 0) passes UNSPECIFIED specs, so each view reports its
			// natural size.
			View listItem = listAdapter.getView(index * 3, null, list);
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = list.getLayoutParams();
		params.height = totalHeight;
		list.setLayoutParams(params);

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_ring_library);
		/********************* 广告上 **********************/
		adView1 = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID_1");
        // Each banner is added to its container before loadAd starts fetching an ad for it.
        RelativeLayout rl1 = (RelativeLayout)findViewById(R.id.gridview_layout_top);
        //设置广告的内容内容
        rl1.addView(adView1);
        //启动广告
        adView1.loadAd(new AdRequest());
        
        /********************* 广告下 **********************/
        adView2 = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID_2");
        RelativeLayout rl2 = (RelativeLayout)findViewById(R.id.gridview_layout_bot);
        //设置广告的内容内容
        rl2.addView(adView2);
        //启动广告
        adView2.loadAd(new AdRequest()); 
		initView();
		
		//加载布局文件过程中的动画实现
		AnimationSet animationSet = new AnimationSet(true);
        Animation alphaAnimation = new AlphaAnimation(0, 1);	//透明度
        alphaAnimation.setDuration(100);
        animationSet.addAnimation(alphaAnimation);
        // Slides from one full own height above (y offset -1 relative to self) down to its
        // laid-out place; x stays at 0.
        Animation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                                                              Animation.RELATIVE_TO_SELF, 0,
                                                              Animation.RELATIVE_TO_SELF, -1,
                                                              Animation.RELATIVE_TO_SELF, 0);
        translateAnimation.setDuration(1500);
        animationSet.addAnimation(translateAnimation);
        findViewById(R.id.gridview).startAnimation(animationSet);
		
        // Must be assigned before the load below, which passes it to Protocals.
        mResources = getResources();
        //在启动和返回时，取最上层的目录路径
        mCurURL = getIntent().getExtras().getString("currentdir");
        // Requires the launching intent to carry the "currentdir" extra read just above. The fetch
        // runs on a worker thread.
        new Thread(mrunnable).start();
	}
	
	
	protected void initView() {
		// The dialog is shown now and is closed by message 2, which onPostCreate and onResume post
		// later.
		dialog = new ProgressDialog(this);
		
		String strText = getResources().getString(R.string.txt_loading);
		dialog.setMessage(strText);
		
		dialog.show();
		
		mGridView = (GridView) findViewById(R.id.gridview);
		mAdapter = new MyAdapter();
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView parent, View view, final int position,
					long id) {
				/****************************************************
				 * 只有在网络开始的情况下才能往下执行
				 ****************************************************/
    			Boolean bConn = WifiUtil.isNetworkAvailable(CategoryActivity.this);
    			// Without a network connection no child is fetched, and an alert is shown instead.
    			if(bConn){
    				myHandler.sendEmptyMessage(1);

    				// The child URL is url_root, then the parent dir, a slash and the tapped name:
    				// parent "a" and name "b" give url_root + "a/b".
    				strURLGen = mResources.getString(R.string.url_root)+mGridInfo.strparentdir+"/"+((Protocals.CategoryInfo)(mGridInfo.list.get(position))).strname;
    				final String strURL = strURLGen;
    				new Thread(new Runnable() {
						
						@Override
						public void run() {
		    				Intent intent = new Intent();
		    				Bundle bundle = new Bundle();
		    				bundle.putString("currentdir", strURL);
		    				intent.putExtras(bundle);
		    				
		    				Log.v("zxl", "_____________1 called ");
		    				String strcontent = Protocals.getWebContent(strURL + "/index1.xml");
		    				Log.v("zxl", "_____________2 called ");
		    				// If the fetch returns null, no activity is started.
		    				if(strcontent != null){
		    					// Any occurrence of the File type tag marks the child as a list of
		    					// files, which opens in RingLibraryActivity. Otherwise the child
		    					// is treated as a folder and opens in a new CategoryActivity with
		    					// the same extra.
		    					if(strcontent.indexOf("<Type>File</Type>") != -1){
		    						System.out.println("this is file!");
		            				intent.setClass(CategoryActivity.this, RingLibraryActivity.class);
		    					}else{
		    						System.out.println("this is folder!");
		            				intent.setClass(CategoryActivity.this, CategoryActivity.class);
		    					}
		    					Log.v("zxl", "_____________3 called ");
		        				startActivity(intent);
		    					Log.v("zxl", "_____________3 called ");
		    				}else{
		    					myHandler.sendEmptyMessage(2);
		    				}
						}
					}).start();
    			}else{
        			// The alert's OK button finishes this activity.
        			showInfoNoWifi(getString(R.string.txt_wifi_none_title), 
        					getString(R.string.txt_no_wifi_connection));
    			}
			}
		});
		
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView parent, View view,
					int position, long id) {
				// Returning true consumes the long press, so it does not also fire as a click.
				return true;
			}
		});
	}
	
	protected synchronized void refreshGridView() {
			// Shares this instance's lock with setListViewHeightBasedOnChildren. When the fetch
			// returns null, no refresh message is posted.
			mGridInfo = Protocals.getInstance(mResources).getCategoryInfos(mCurURL);
			if(mGridInfo == null){
				System.out.println("mGridinfo is null");
			} else {
				myHandler.sendEmptyMessage(3);
			}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		System.out.println("onPostCreate......");
		// Start-up runs onCreate, onStart, onPostCreate and then onResume. The queue therefore
		// holds a show (1) from onStart, then a dismiss (2) from here and another from onResume,
		// so the dialog ends dismissed. Returning to the foreground repeats the onStart and
		// onResume pair.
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
		if(adView1 != null){
			adView1.destroy();
		}
		if(adView2 != null){
			adView2.destroy();
		}
		super.onDestroy();
	}
	
	
	class MyHandler extends Handler{
		
		public MyHandler() {
		}
		
		public void handleMessage(Message msg) {
			super.handleMessage(msg); 
			switch (msg.what) 
			{              
			  case 1:      
				  if(dialog != null){
					  dialog.show();
				  }
				  break; 
			 case 2:          
				 if(dialog != null){
					 dialog.dismiss();
				 }
				 break; 
			 case 3:          
				 mAdapter.notifyDataSetChanged();
				 break; 
			case 4 :
				MyObject myObject = (MyObject) msg.obj;
				// The cast relies on getView having set the R.anim.anim background before it
				// started the task.
				AnimationDrawable animDrawable = (AnimationDrawable) myObject.iv.getBackground();
				if(animDrawable.isRunning()){
					animDrawable.stop();
				}
				
				// A null bitmap from a failed download stops the animation and leaves the image
				// unchanged, and the next bind retries. A result for an icon the view no longer
				// waits for is dropped. The reference is cleared after use.
				if(myObject.bmp != null && myObject.url.equals(myObject.iv.getTag())){
					myObject.iv.setImageBitmap(myObject.bmp);
					myObject.bmp = null;
				}else if(myObject.url.equals(myObject.iv.getTag())){
					myObject.iv.setTag(null);
				}
				break;
			case 5 :
				ViewHolder vh = (ViewHolder) msg.obj;
				AnimationDrawable frame = (AnimationDrawable) vh.iv_img_cat.getBackground();
                if (frame != null) {
                    frame.start();
                }
				break;
			 default : 
				 break;
			} 
		}      
	}
	
	
	class ShowDialog extends AsyncTask<Object, String, Object>{
		private ProgressDialog dialogIn;
		public ShowDialog(ProgressDialog dialog) {
			this.dialogIn = dialog;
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
		protected Object doInBackground(Object... params) {
			if(dialogIn != null){
				dialogIn.show();
			}
			return true;
		}
	}

	
	/**
	 * Carries a downloaded bitmap and its target view from MyTask to message 4.
	 */
	class MyObject{
		Bitmap bmp;
		ImageView iv;
		String url;
	}
	
	/**
	 * Downloads one icon whose URL is params[0], saves it as a PNG in ico_img, and posts message 4
	 * so the main thread shows it.
	 */
	class MyTask extends AsyncTask<Object, String, Object>{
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
		
		@Override
		protected Object doInBackground(Object... params) {
			// at most two downloads run at the same time
			while (true) {
				synchronized (mTotalsLock) {
					if (mitotals < 2) {
						mitotals++;
						break;
					}
				}
				try {
					Thread.currentThread();
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
			final Bitmap bmp = getHttpBitmap((String)params[0]);
			String localIco = RingUtil.getRootPath() + "/ThirdRing/ico_img/";
			if (FileUtil.fileExist(localIco) == false) {
				try {
					FileUtil.createFolder(localIco);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			/*******************************************************
			* 接下来是保存图片
			* ******************************************************/
			String localFileName = (String)params[0];
			// The cache name is everything after the last slash: ".../Rock.png" becomes
			// "Rock.png", the same name getView checks as strname plus ".png".
			localFileName = localFileName.substring(localFileName.lastIndexOf("/")+1);
			Log.v("zxl", "localFileName =  " + localFileName);
			File file = new File(localIco + localFileName);
			// With a null bitmap nothing is written, so the next getView for that cell downloads
			// it again.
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
			Log.v("zxl", "localFilePath =  " + localIco + localFileName);
			final String url = (String)params[0];
			
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					Message msg = new Message();
					msg.what = 4;
					MyObject myObject = new MyObject();
					myObject.iv = mImageView;
					myObject.bmp = bmp;
					myObject.url = url;
					msg.obj = myObject;
					
					myHandler.sendMessage(msg);					
				}
			}).start();

			synchronized (mTotalsLock) {
				mitotals--;
			}
			return true;
		}
	}
	
	/**
	 * Opens an HTTP connection and decodes the body as a bitmap. It returns null on IOException,
	 * and decodeStream also yields null when the body is not an image.
	 */
	public static Bitmap getHttpBitmap(String url)  
    {  
        	URL myFileUrl = null;          
        	try {  
        		myFileUrl = new URL(url);  
        	} catch (MalformedURLException e) {  
        		e.printStackTrace();  
        	}
	        
	        Bitmap bitmap;
	        HttpURLConnection conn = null;
	        InputStream is = null;
        	try {  
	            conn = (HttpURLConnection)myFileUrl.openConnection();  
	            // Sets a connect timeout of 10 000 ms, that is 10 seconds; no read timeout is set.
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
	            if (conn != null) {
	                conn.disconnect();
	            }
	        }
	        return bitmap;  
    }
	
	/**
	 * Count and items come from mGridInfo through getSize and getElement, so calling
	 * notifyDataSetChanged after a load is enough to redraw.
	 */
	class MyAdapter extends BaseAdapter{
		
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
			if(convertView == null){
				holder = new ViewHolder(); 
				convertView = LayoutInflater.from(CategoryActivity.this).inflate(R.layout.grid_item, null);
				holder.iv_img_cat = (ImageView)convertView.findViewById(R.id.iv);
				holder.tv_cat_tile = (TextView)convertView.findViewById(R.id.tv_tile);
				holder.tv_cat_count = (TextView)convertView.findViewById(R.id.tv_num);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			Protocals.CategoryInfo info = getElement(position);
			
			//获得一级目录图片文件夹的根路径
			String localIco = RingUtil.getRootPath() + "/ThirdRing/ico_img/";
			// Cached icons live in ico_img, named as the category name plus ".png".
			File file = new File(localIco + info.strname + ".png");
			if(file.exists()){
				Bitmap bmp = BitmapFactory.decodeFile(localIco + info.strname + ".png");
				holder.iv_img_cat.setTag(null);
				if(bmp != null){
					holder.iv_img_cat.setImageBitmap(bmp);
				} 
				holder.tv_cat_tile.setText(info.strname);
				holder.tv_cat_count.setText("(" + info.strSize + ")");
			} else {
				// The icon URL is url_ico plus the name plus ".png". MyTask turns its last path
				// segment into the cache file name.
				String strico = mResources.getString(R.string.url_ico)+info.strname+".png";
				//用来访问网络，并把图片保存在本地
				// No second download starts while this view already waits for the same icon.
				if(!strico.equals(holder.iv_img_cat.getTag())){
					holder.iv_img_cat.setTag(strico);
					AsyncTask<Object, String, Object> myTask = new MyTask(holder.iv_img_cat);
					myTask.execute( new Object[]{strico});
				}
				holder.tv_cat_tile.setText(info.strname);
				holder.tv_cat_count.setText("(" + info.strSize + ")");
				// This background must be set before messages 5 and 4 run, because both cast it to
				// AnimationDrawable.
				holder.iv_img_cat.setBackgroundResource(R.anim.anim);
				Message msg = new Message();
				msg.what = 5;
				msg.obj = holder;
				myHandler.sendMessage(msg);
			}
			
			return convertView;
		}	
	}
	
	public final class ViewHolder {
		public ImageView iv_img_cat;
		public TextView tv_cat_tile;
		public TextView tv_cat_count;
	}
	
	private int getSize() {
		if(mGridInfo == null || mGridInfo.list == null){
			return 0;
		}
		return mGridInfo.list.size();
	}
	
	private Protocals.CategoryInfo getElement(int position) {
		// Assumes a loaded list and a position below getSize.
		return (Protocals.CategoryInfo) mGridInfo.list.get(position);
	}
	
	public void showInfoNoWifi(String msgTitle,String msgString){
		new AlertDialog.Builder(this)
		.setTitle(msgTitle)
		.setMessage(msgString)
		.setPositiveButton(getResources().getString(R.string.alert_ok_button), new  DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
				finish();
			}
		}).show(); 
	}
	
	@Override
	public boolean onSearchRequested() {
		// Opens MyLibrary with ACTION_SEARCH and reports the request as handled.
		Intent intent = new Intent();
		intent.setClass(this, MyLibrary.class);
		intent.setAction(Intent.ACTION_SEARCH);
		startActivity(intent);
		return true;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 1, 1, R.string.btn_search).setIcon(R.drawable.search);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) { // 得到被点击的item的itemId
		// Only item id 1, added in onCreateOptionsMenu, acts; every selection is reported as
		// handled.
		case 1: // 对应的ID就是在add方法中所设定的Id
			/*******************************
			 * search
			 */
			onSearchRequested();
			break;
		}
		return true;
	}
}
