/*
 * Shows one level of a remote category tree as a three-column grid, with a banner ad above and
 * below it. onCreate reads the folder URL from the "currentdir" extra, and a worker thread loads
 * that folder's category list into mGridInfo; handler message 3 then makes MyAdapter redraw.
 * Tapping an entry fetches the entry's index1.xml on another thread and opens RingLibraryActivity
 * for a folder of files, or a new CategoryActivity one level deeper, passing the entry URL under
 * the same key. Icons come from a local cache folder, or MyTask downloads them, at most two at a
 * time, saves them there and hands them back through message 4. Every view change goes through
 * MyHandler on the main thread.
 */
package com.solsaren.Thanksgiving;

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
    // number of icon downloads currently running
    private volatile int mitotals = 0;
    /**
     * Guards every read and write of mitotals in MyTask and is the monitor that waiting tasks
     * sleep on; notifyAll on it wakes them when a download ends.
     */
    private final Object mTotalsLock = new Object();
	private GridView mGridView;
	private Resources mResources;
	private MyAdapter mAdapter;
	/**
	 * Category list of the folder at mCurURL; it is written on the worker thread and stays null
	 * until a load succeeds, while getSize reports 0.
	 */
	private Protocals.MyInfo mGridInfo;
	private String mCurURL;
	private ProgressDialog dialog;
	private AdView adView1,adView2;
	private String strURLGen = "";
	private String mPath = RingUtil.getRootPath() + "/ThirdRing";
	
	/**
	 * Created with the activity on the main thread, so its messages are handled there and may
	 * touch views.
	 */
	private MyHandler myHandler = new MyHandler();
	private LocalRunnable mrunnable = new LocalRunnable();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_ring_library);

        // Each banner goes into its own container, one above the grid and one below, and loads its
        // ad independently.
        adView1 = new AdView(this, AdSize.BANNER, "a150b816d3dbd63");
        RelativeLayout layout = (RelativeLayout)findViewById(R.id.gridview_layout_top);
        layout.addView(adView1);
        AdRequest request = new AdRequest();
        adView1.loadAd(request);
        
        adView2 = new AdView(this, AdSize.BANNER, "a150b8171a14dc1");
        RelativeLayout layout_bot = (RelativeLayout)findViewById(R.id.gridview_layout_bot);
        layout_bot.addView(adView2);
        request = new AdRequest();
        adView2.loadAd(request);
        
        initView();
        
  		AnimationSet animset = new AnimationSet(true);
  		Animation alpha = new AlphaAnimation(0, 1);
  		alpha.setDuration(100);
  		animset.addAnimation(alpha);
  		// Starts one full own height above its place and slides down to it over 1.5 s, while the
  		// fade-in ends after 0.1 s.
  		Animation translate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, 
  			Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f, 
  			Animation.RELATIVE_TO_SELF, 0f);
  		translate.setDuration(1500);
  		animset.addAnimation(translate);
  		// The whole set is started, so the fade and the slide run together.
  		findViewById(R.id.gridview).startAnimation(animset);
        
		mResources = getResources();
		
		Bundle bundle = getIntent().getExtras();
		// The item-click handler writes this same key, so a nested CategoryActivity loads the
		// tapped subfolder.
		mCurURL = bundle.getString("currentdir");
		// Runs on a worker thread, so the category index loads off the main thread; message 3
		// then refreshes the grid.
		new Thread(mrunnable).start();
	}
	
	/**
	 * Shows the loading dialog, binds an adapter that is empty until the list loads, and installs
	 * the tap and long-press handlers.
	 */
	protected void initView(){
		dialog = new ProgressDialog(this);
		String strText = getResources().getString(R.string.txt_loading);
		dialog.setMessage(strText);
		dialog.show();
		mGridView = (GridView) findViewById(R.id.gridview);
		mAdapter = new MyAdapter();
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
            public void onItemClick(AdapterView arg0, View it, int position, long id) {
        		// Without a network the tap only shows a dialog whose OK button closes this
        		// activity.
        		Boolean bConn = WifiUtil.isNetworkAvailable(CategoryActivity.this);
        		if(bConn){
                	// Message 2 hides this dialog if the index can't be fetched; after navigation,
                	// message 2 from onResume dismisses it when this activity returns.
                	myHandler.sendEmptyMessage(1);
                	// Built on the main thread from the tapped entry; the worker below uses its
                	// own copy, so a second tap does not replace this URL.
                	final String strURL = mResources.getString(R.string.url_root)
                				+mGridInfo.strparentdir + "/" + mGridInfo.list.get(position).strname;
                	strURLGen = strURL;
    				new Thread(new Runnable() {
    		            public void run() {

    		    			Intent intentTmp = new Intent();
    		   	            Bundle bundle = new Bundle();
    		    			bundle.putString("currentdir", strURL);
    		   	            intentTmp.putExtras(bundle);   		    	            
    		            	Log.v("zxl", "_____________1 called ");
    		            	String strcontent = Protocals.getWebContent(strURL+"/index1.xml");
    		            	Log.v("zxl", "_____________2 called ");
    		            	// the index tells whether the entry holds files or further folders
    		            	if(strcontent != null){
    		            		// Any occurrence of the File type tag anywhere in the index
    		            		// selects RingLibraryActivity; an index without it opens another
    		            		// category level.
    		            		if(strcontent.indexOf("<Type>File</Type>") != -1){
    		            			System.out.println("this is file!");
    		            			intentTmp.setClass(CategoryActivity.this, RingLibraryActivity.class);
    		            		}else{
    		            			System.out.println("this is folder!");
    		            			intentTmp.setClass(CategoryActivity.this, CategoryActivity.class);
    		            		}
    		            		Log.v("zxl", "_____________3 called ");
    		            		startActivity(intentTmp);
    		            		Log.v("zxl", "_____________3 called ");
    		            	}else{
    		            		myHandler.sendEmptyMessage(2);
    		            	}
    		    		}}).start();
        		}else{
        			showInfoNoWifi(getString(R.string.txt_wifi_none_title), getString(R.string.txt_no_wifi_connection));
        		}
            }
        });

        mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			// Returning true consumes the long press, so no item click follows it.
			public boolean onItemLongClick(AdapterView arg0, View arg1, int arg2, long arg3) {
				return true;
			}
        });
	}
	
	/**
	 * Synchronized on the activity, so overlapping loads run one at a time; when the result is
	 * null no message 3 is sent, and the grid is not told to redraw.
	 */
	protected synchronized  void refreshGridView(){
		mGridInfo = Protocals.getInstance(mResources).getCategoryInfos(mCurURL);
		if(mGridInfo == null){
			System.out.println("mGridinfo is null");
		}else{
			myHandler.sendEmptyMessage(3);
		}
	}
	
	protected void onPostCreate(Bundle savedInstanceState) {
		System.out.println("onPostCreate......");
    	myHandler.sendEmptyMessage(2);
		super.onPostCreate(savedInstanceState);
	}  	
	
	/**
	 * After startup the main thread handles the queued messages in lifecycle order: 1 from
	 * onStart, then 2 from onPostCreate and 2 from onResume. The dialog opened in initView is
	 * therefore dismissed once the activity is up, whether or not message 3 has come yet.
	 */
	protected void onStart() {
		System.out.println("onStart......");
    	myHandler.sendEmptyMessage(1);
		super.onStart();
	}
	
	protected void onResume() {
    	myHandler.sendEmptyMessage(2);
		super.onResume();
	}
	
	protected void onDestroy() {
		adView1.destroy();
		adView2.destroy();
		super.onDestroy();
	}
	
	/**
	 * Returns 0 until a category list has loaded, which keeps getCount valid before the first
	 * load.
	 */
	private int getSize(){
		if(mGridInfo == null || mGridInfo.list == null){
			return 0;
		}else{
			return mGridInfo.list.size();
		}
	}
	
	/**
	 * No range check; callers pass positions below getSize.
	 */
	private Protocals.CategoryInfo getElement(int pos){
		return mGridInfo.list.get(pos);
	}
	
	class LocalRunnable implements Runnable{

		public void run() {
			refreshGridView();
		}
	}
	
	// 1: show progress, 2: hide progress, 3: refresh grid,
	// 4: icon downloaded, 5: start loading animation
	class MyHandler extends Handler {
        public MyHandler() {
        }
 
        public void handleMessage(Message msg) {
            switch (msg.what) {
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
			case 4:{
				MyObject myObject = (MyObject) msg.obj;
				// Stopped before the checks below, so the loading animation ends whatever the
				// outcome.
				AnimationDrawable animat = (AnimationDrawable)(myObject.iv.getBackground());
				if(animat.isRunning()){
					animat.stop();
				}
				// The view's tag holds the URL it is currently waiting for; a recycled view that
				// now shows another entry, or a cached icon (tag null), has a different tag, so
				// the late bitmap is dropped. For example, a view tagged for icon A but reused for
				// B ignores A's result.
				if(!myObject.url.equals(myObject.iv.getTag())){
					break;
				}
				if(myObject.bmp != null){
					myObject.iv.setImageBitmap(myObject.bmp);
					// Drops the message's reference once the view holds the bitmap.
					myObject.bmp = null;
				}else{
					// The download failed, so the next draw of this view tries again.
					myObject.iv.setTag(null);
				}
			}
				break;
			case 5:
				ViewHolder vh = (ViewHolder) msg.obj;
				// getView set this background just before sending message 5, so the start runs on
				// a later turn of the loop, after getView has returned the view.
				AnimationDrawable anim = (AnimationDrawable) (vh.iv_img_cat.getBackground());
				if(anim != null){
					anim.start();
				}
				break;
            }
            super.handleMessage(msg);
        } 
	}
	
	/**
	 * Sets the grid's height to the sum of one measured item per row, with rows taken as the count
	 * divided by 3 and rounded up. For example, 7 items give 2 + 1 = 3 rows and measure positions
	 * 0, 3 and 6; measure(0, 0) leaves the size unconstrained.
	 */
	public synchronized void setListViewHeightBasedOnChildren(GridView gridview) {  
        ListAdapter listAdapter = gridview.getAdapter();   
        if (listAdapter == null) {  
            return;  
        }  
        int totalHeight = 0;
        // three columns per row
        int icounts = listAdapter.getCount() / 3;
        if(listAdapter.getCount() % 3 != 0){
        	icounts ++;
        }
        for (int i = 0; i < icounts; i++) {   
            View listItem = listAdapter.getView(i*3, null, gridview);   
            listItem.measure(0, 0); 
            totalHeight += listItem.getMeasuredHeight();
        }  
        ViewGroup.LayoutParams params = gridview.getLayoutParams();  
        params.height = totalHeight;  
        gridview.setLayoutParams(params); 
	}
	
	/**
	 * Reads straight from mGridInfo through getSize and getElement, so notifyDataSetChanged after
	 * mGridInfo changes is all that refreshes it.
	 */
	class MyAdapter extends BaseAdapter {
		public MyAdapter() {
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

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates only for a new cell view and keeps its child views in a ViewHolder tag;
			// recycled views reuse that holder.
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
        	String localIco = RingUtil.getRootPath() + "/ThirdRing/ico_img/";
			// The cache name is the entry name plus .png, which for a name without slashes is the
			// name MyTask takes from the icon URL's last segment. For example, the name "Harvest"
			// gives ico_img/Harvest.png.
			File filetmp = new File(localIco + info.strname + ".png");
			if(filetmp.exists()){
				// Clearing the tag makes any download still pending for this recycled view fail
				// the tag check in message 4, so it can't replace the cached icon.
				holder.iv_img_cat.setTag(null);
				// If decoding fails, the view keeps whatever image it showed before.
				Bitmap bitmap = BitmapFactory.decodeFile(localIco + info.strname + ".png");
				if(bitmap != null){
					holder.iv_img_cat.setImageBitmap(bitmap);
				}

				holder.tv_cat_tile.setText(info.strname);
				holder.tv_cat_count.setText("(" + info.strSize + ")");
			}else{
				// no cached icon yet: download it and show a loading animation meanwhile
				String strico = mResources.getString(R.string.url_ico)
							+ info.strname + ".png";
				// Started only when the view is not already loading this icon, so the same icon is
				// not requested again while it downloads.
				if(!strico.equals(holder.iv_img_cat.getTag())){
					holder.iv_img_cat.setTag(strico);
					MyTask myTask = new MyTask(holder.iv_img_cat);
					Object[] arrObjects = {strico};
					myTask.execute(arrObjects);
				}
				
				holder.tv_cat_tile.setText(info.strname);
				holder.tv_cat_count.setText("(" + info.strSize + ")");
				
				// The loading animation is set as the background behind the image and is started
				// through message 5.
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
     * Task whose background step shows the dialog given to its constructor, if there is one, and
     * returns true.
     */
    class ShowDialog extends AsyncTask{
    	
    	private ProgressDialog dialogIn;
    	
    	public ShowDialog(ProgressDialog dialog){
    		dialogIn = dialog;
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
        
		protected Object doInBackground(Object... params) {
			if(dialogIn != null){
				dialogIn.show();
			}
			return true;
		}
    }
    
    /**
     * Child views of one grid cell, kept as the cell view's tag for reuse.
     */
    public final class ViewHolder{
		public ImageView iv_img_cat;
		public TextView tv_cat_tile;
		public TextView tv_cat_count;
	}
    
    /**
     * Carries a result from MyTask to message 4: the bitmap (null on failure), the target view and
     * the requested URL, which is compared with the view's tag.
     */
    class MyObject{
    	Bitmap bmp;
    	ImageView iv;
    	String url;
    }
	
    class MyTask extends AsyncTask{
    	
    	private ImageView mImageView = null;
    	
    	public MyTask(ImageView iv){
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
        
		/**
		 * Blocks this pool thread until fewer than two icon downloads run, waiting up to a second
		 * at a time; the check and the increment happen together under a lock.
		 */
		protected Object doInBackground(Object... params) {
			// allow at most two downloads at a time
	        synchronized (mTotalsLock) {
	        while (mitotals >= 2){
	        	 try {
	        		 // Times out after one second and checks the count again; an interrupt is
	        		 // printed and the loop goes on waiting.
	        		 mTotalsLock.wait(1000);
	             } catch (InterruptedException e) {
	                 e.printStackTrace();
	             }
	        }
	        mitotals ++;
	        }
			 final String strUrl = (String)params[0];
			 final Bitmap bmp = getHttpBitmap((String)params[0]);
        	String localIco = RingUtil.getRootPath() + "/ThirdRing/ico_img/";
			// Creates the cache folder on first use; a failure is printed, and the file write
			// below then fails in its own catch.
			if(!FileUtil.fileExist(localIco)){
	        	try {
					FileUtil.createFolder(localIco);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			String localFileName = (String)params[0];
			// Keeps the text after the last slash; for example, ".../ico/Harvest.png" becomes
			// "Harvest.png".
			localFileName = localFileName.substring(localFileName.lastIndexOf("/") + 1);
            Log.v("zxl", "localFileName =  " + localFileName);
            File file = new File(localIco + localFileName);
            FileOutputStream fos;
            // Only a decoded bitmap is written; PNG is lossless, so it ignores the quality value
            // 100.
            if (bmp != null) {
                try {
                    fos = new FileOutputStream(file);
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            
            Log.v("zxl", "localFilePath =  " + localIco + localFileName);
			
            // Sends the result to the main thread as message 4, where a null bmp clears the tag so
            // the icon is retried.
            new Thread(new Runnable() {
	            public void run() {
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
			// The slot is freed only after the save, so it covers both the download and the write;
			// notifyAll wakes every waiting task to check the count again.
			synchronized (mTotalsLock) {
				mitotals --;
				mTotalsLock.notifyAll();
			}
			return true;
		}
    }
    
    /**
     * Returns null when the fetch fails or the data doesn't decode as an image; it waits up to 10
     * s to connect and closes the stream and connection in finally.
     */
    public static Bitmap getHttpBitmap(String url){
    	URL myFileUrl = null;
    	Bitmap bitmap = null;
    	try{
    		myFileUrl = new URL(url);
    	}catch(MalformedURLException e){
    		e.printStackTrace();
    	}
    	HttpURLConnection conn = null;
    	InputStream is = null;
    	try{
    		conn = (HttpURLConnection)myFileUrl.openConnection();
    		conn.setConnectTimeout(10000);
    		conn.setDoInput(true);
    		conn.connect();
    		is = conn.getInputStream();
    		bitmap = BitmapFactory.decodeStream(is);
    	}catch(IOException e){
    		e.printStackTrace();
    	}finally{
    		if(is != null){
    			try{
    				is.close();
    			}catch(IOException e){
    				e.printStackTrace();
    			}
    		}
    		if(conn != null){
    			conn.disconnect();
    		}
    	}
    	return bitmap;
    }

    /**
     * Shows a titled message whose OK button finishes this activity.
     */
    public void showInfoNoWifi(String msgTitle, String msgString){
        new AlertDialog.Builder(this) 
        .setTitle(msgTitle)
        .setMessage(msgString)   
        .setPositiveButton(getResources().getString(R.string.alert_ok_button), 
		        new DialogInterface.OnClickListener() {  
		            public void onClick(DialogInterface dialog, int which) {   
		            	CategoryActivity.this.finish();
		            }  
		        })
        .show();
    }
    
    /**
     * Opens MyLibrary with the search action instead of the system search; returning true marks
     * the request handled.
     */
    public boolean onSearchRequested() {
        Intent intent = new Intent();
        intent.setClass(CategoryActivity.this, com.solsaren.Thanksgiving.MyLibrary.class);
        intent.setAction(Intent.ACTION_SEARCH);
        startActivity(intent);
        return true;
    }
    
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds one search item with id 1, which onOptionsItemSelected routes to onSearchRequested.
		menu.add(Menu.NONE, 1, 1, R.string.btn_search)
			.setIcon(R.drawable.search);
		return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
			case 1:
				onSearchRequested();
				break;
		}
		// Returns true for every item, including ids it doesn't handle.
		return true;
	}
}
