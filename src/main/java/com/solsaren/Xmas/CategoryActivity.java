/*
 * Shows a grid of categories read from a remote index at the directory URL passed in the
 * "currentdir" extra. A worker thread fills mGridInfo and posts message 3 so MyHandler refreshes
 * MyAdapter. The adapter draws each entry's icon from a cached PNG, or starts a MyTask download
 * that runs while at most two others are limited by mSlotLock and reports back through message 4.
 * Tapping an entry reads that entry's own index on a new thread and opens either
 * RingLibraryActivity or another CategoryActivity for the deeper level. Worker threads never touch
 * views; they post numbered messages to MyHandler instead.
 */
package com.solsaren.Xmas;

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
import java.util.HashSet;

public class CategoryActivity  extends Activity {
 
	/**
	 * Two banner ads, added to the top and bottom layouts in onCreate and destroyed in onDestroy.
	 */
	private AdView adView1;
	private AdView adView2;


	private GridView mGridView;
	private ProgressDialog dialog;
	private MyAdapter mAdapter;
	/**
	 * Written by refreshGridView on the worker thread and read by the adapter and click listener
	 * on the main thread; while it is null, getSize reports zero entries.
	 */
	private Protocals.MyInfo mGridInfo;
	private Resources mResources;
	/**
	 * Directory URL from the launching intent, handed to getCategoryInfos to load this level's
	 * entries.
	 */
	private String mCurURL;
	/**
	 * Number of MyTask downloads currently inside their download section; read and changed only
	 * while holding mSlotLock.
	 */
	private volatile int mitotals = 0;
	private final Object mSlotLock = new Object();
	/**
	 * Icon URLs with a download in flight. It is filled in getView and emptied by message 4, both
	 * on the main thread, so it needs no lock.
	 */
	private final HashSet<String> mLoading = new HashSet<String>();
	private String strURLGen = "";
	private String mPath = RingUtil.getRootPath() + "/ThirdRing";

     /**
      * Created during construction of the activity, which Android does on the main thread, so its
      * messages are handled there.
      */
     private MyHandler myHandler = new MyHandler();
	private LocalRunnable mrunnable = new LocalRunnable();
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		
		// setContentView must come first, because the ad layouts and the grid are looked up by id
		// in the inflated layout.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_ring_library);

		adView1 = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID_TOP");
	    
	    RelativeLayout layout = (RelativeLayout)findViewById(R.id.gridview_layout_top);
	    layout.addView(adView1);
	        
	     adView1.loadAd(new AdRequest());
	     
	     
		 adView2 = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID_BOTTOM");
		    
		    RelativeLayout layout1 = (RelativeLayout)findViewById(R.id.gridview_layout_bot);
		    layout1.addView(adView2);
		        
		     adView2.loadAd(new AdRequest());
	     
	     
		
		initView();

		// Passing true makes both animations share one interpolator. The grid fades in over 100 ms
		// while sliding down from one full own height above its place over 1500 ms.
		AnimationSet set = new AnimationSet(true);

		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(100);
		set.addAnimation(animation);

		animation = new TranslateAnimation(
		        Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f,
		        Animation.RELATIVE_TO_SELF, -1.0f,Animation.RELATIVE_TO_SELF, 0.0f
		);
		animation.setDuration(1500);
		set.addAnimation(animation);
		GridView etxt = (GridView)findViewById(R.id.gridview); 
		// The set runs the alpha and translate animations together.
		etxt.startAnimation(set);

		
		mResources = getResources();
		// The activity must be started with a "currentdir" extra; if the intent has no extras,
		// getExtras() returns null. The value is read before the worker thread starts because
		// refreshGridView uses it.
		mCurURL =  getIntent().getExtras().getString("currentdir");
		
	

		
		// The category index is fetched on a worker thread; message 3 is only sent when
		// getCategoryInfos returns non-null, otherwise the grid stays empty.
		new Thread(mrunnable).start();
		

	}
	

	/**
	 * Shows the progress dialog before anything loads and attaches the still-empty adapter.
	 * MyHandler cases 1 and 2 check the dialog for null, so messages sent before this runs are
	 * harmless.
	 */
	protected void initView() {
            
		
		dialog = new ProgressDialog(this);
		String strText = (String )getResources().getString(R.string.txt_loading);
		dialog.setMessage(strText);
		dialog.show();
		mGridView = (GridView)findViewById(R.id.gridview);
		mAdapter = new MyAdapter();
		mGridView.setAdapter(mAdapter);

             

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){


			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Without a network, nothing is fetched; the alert's OK button closes this screen.
				Boolean bConn = WifiUtil.isNetworkAvailable(CategoryActivity.this);				
				if (bConn)
				{
					myHandler.sendEmptyMessage(1);
					// strURLGen is a field written on the UI thread; the worker thread below reads
					// a local copy taken at the tap.
					strURLGen = mResources.getString(R.string.url_root) + 
					mGridInfo.strparentdir + "/" + ((Protocals.CategoryInfo) mGridInfo.list.get(position)).strname;
					// Example: with strparentdir "music" and entry name "pop", the URL is url_root
					// followed by "music/pop", and the index read next is that URL plus
					// "/index1.xml".
					final String strURL = strURLGen;
				
					// Fetch the index off the UI thread to decide whether the entry is a file list or a sub-category
					new Thread(new Runnable(){  
			          public void run() { 
					 	            	
	            	Intent intent = new Intent();
	            	Bundle bundle = new Bundle();
	              	bundle.putString("currentdir", strURL);
	              	intent.putExtras(bundle);
					Log.v("zxl","_____________1 called ");
	                String strcontent = Protocals.getWebContent(strURL + "/index1.xml");
  					Log.v("zxl","_____________2 called ");
                  
  					// If the index cannot be fetched, no activity is started, and message 2
  					// hides the progress dialog shown by message 1.
  					if (strcontent != null)
  					{
	                  // Any index containing the File type marker opens the ring list. Any other
	                  // content, including an empty string, opens this same activity one level
	                  // deeper, which repeats the whole load for that directory.
	                  if (strcontent.indexOf("<Type>File</Type>") != -1)
	                  {
	                      System.out.println("this is file!");
	                      intent.setClass(CategoryActivity.this, RingLibraryActivity.class);
	                  }
	                  else
	                  {
	                      System.out.println("this is folder!");
	                      intent.setClass(CategoryActivity.this, CategoryActivity.class);
	                  }

                  

                	Log.v("zxl","_____________3 called ");
  					startActivity(intent);
  					Log.v("zxl","_____________3 called ");

  					}
  					else
  					{
  						myHandler.sendEmptyMessage(2);
  					}
					}}).start();
				}
				else
				{
					showInfoNoWifi( getString(R.string.txt_wifi_none_title), getString(R.string.txt_no_wifi_connection));
				}

			
			}
		});
		
		// Returning true consumes the long press, so no item click follows it.
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				return true;
			}

		});
		
	} 
	
	/**
	 * Runs on the worker thread from LocalRunnable and blocks on the network. mGridInfo is
	 * assigned even when the result is null, but only a non-null result triggers the grid refresh.
	 */
	protected synchronized void refreshGridView() {
	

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
	
		
	
	@Override 
	protected void onPostCreate (Bundle savedInstanceState) {
		System.out.println("onPostCreate......");
		// onPostCreate and onResume both send message 2, so the dialog shown in initView is
		// dismissed before the background load has visible effect.
		myHandler.sendEmptyMessage(2);
		super.onPostCreate(savedInstanceState);
	}

	/**
	 * For a first launch, the lifecycle runs onStart, onPostCreate and onResume in that order,
	 * queuing messages 1, 2 and 2, so the dialog ends hidden. On return from a child activity,
	 * only onStart and onResume run, queuing 1 then 2.
	 */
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
		adView1.destroy();
		adView2.destroy();
		super.onDestroy();
	}
	   
	
	// 1: show progress, 2: hide progress, 3: refresh grid, 4: icon downloaded, 5: start loading animation
	class MyHandler extends Handler{

		/**
		 * Runs on the main thread, so each case may change views and adapter state that worker
		 * threads must not touch.
		 */
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what)
			{
			case 1:
				{
					if (dialog != null)
					{
				        dialog.show();
													
					}
					break;
				}
			case 2:
				{
					if (dialog != null)
					{
						dialog.dismiss();
					}
				
					break;
				}
			case 3 :
				{
					mAdapter.notifyDataSetChanged();
					break;
				}
			case 4 :
				{
					// The URL is removed first, even on failure, so a later getView for the same
					// entry can start a new download if no file was saved.
					MyObject mo = (MyObject)msg.obj;
					mLoading.remove(mo.url);
	                // The cast relies on getView having set the loading animation as this view's
	                // background before the task was started.
	                AnimationDrawable anim = (AnimationDrawable)mo.iv.getBackground();  
	        		if (anim.isRunning())
	        		{
	        			anim.stop();
	        		}
					if (mo.bmp != null)
					{		
					// The grid may have recycled this ImageView for another row, and its tag
					// always holds the icon URL of its current row. Only a matching tag gets the
					// bitmap directly; otherwise a refresh lets getView read the file MyTask just
					// saved.
					if (mo.url.equals(mo.iv.getTag()))
					{
					mo.iv.setImageBitmap(mo.bmp);
					}
					else
					{
					mAdapter.notifyDataSetChanged();
					}
					// The reference is cleared once the bitmap has been handled.
					mo.bmp = null;
					}
					break;
				}
			case 5 :
				{
					// The start is posted rather than done inside getView, so it runs after
					// getView has returned the row to the grid.
					CategoryActivity.ViewHolder vh = (CategoryActivity.ViewHolder)msg.obj;
	                AnimationDrawable anim = (AnimationDrawable)vh.iv_img_cat.getBackground();  

						
	                    if (anim != null)
	            		{
			            	
	            			anim.start();  
	            		}
					break;
				}
			default :
				{
					break;
				}
			}
			super.handleMessage(msg);
		}
		
	}
	
	/**
	 * Returns zero while nothing is loaded, so the grid shows no cells instead of reading a null
	 * list.
	 */
	private int getSize() {
		if (mGridInfo != null  &&  mGridInfo.list != null )
		{
			return mGridInfo.list.size();

		}
		else
		{
			return 0;
		}
	}

	/**
	 * There is no bounds check here; the adapter only asks for positions below getCount.
	 */
	private Protocals.CategoryInfo getElement(int pos) {
		return (Protocals.CategoryInfo) mGridInfo.list.get(pos);
	}

	

	/**
	 * Sets the grid's height to the sum of one measured item per row. Example: 7 items give 7 / 3
	 * = 2 rows plus one for the remainder, so items 0, 3 and 6 are measured and their heights
	 * added.
	 */
	public synchronized void setListViewHeightBasedOnChildren(GridView gridView) {     
		
		ListAdapter listAdapter = gridView.getAdapter();     
		
		if (listAdapter != null) {       
			int totalHeight = 0;  
			// three columns per row
			int icounts = listAdapter.getCount() / 3;
			if (listAdapter.getCount() % 3 != 0)
			{
				icounts++;
			}
			
			for (int i = 0; i < icounts; i++)
			{       
			
				View listItem = listAdapter.getView(i * 3, null, gridView);       
				
		
				// Zero for both specs means unspecified, so each item reports its natural height.
				listItem.measure(0, 0);                   
				
				totalHeight += listItem.getMeasuredHeight(); 
				
			}       
			ViewGroup.LayoutParams params = gridView.getLayoutParams();      
			
			params.height = totalHeight;
			
			gridView.setLayoutParams(params); 
		}

	}
	
	 /**
	  * Blocks for the whole download, so it is called only from MyTask's background method. The
	  * connect timeout is 10 seconds. It returns null when the connection or read fails or the
	  * data is not a decodable image, and in every case it closes the stream and disconnects.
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
	

	
	
	class ShowDialog extends AsyncTask {
		private ProgressDialog dialogIn = null;
		  public ShowDialog(ProgressDialog dialog)
		  {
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

		
		@Override
		protected Object doInBackground(Object... params) {
			
			if (dialogIn != null)
			{
				dialogIn.show();
			}

			return true;
		}
	}
 	
	/**
	 * Pressing OK finishes this activity. Dismissing the alert any other way leaves the screen
	 * open.
	 */
	public void showInfoNoWifi(String msgTitle, String msgString) {
        new AlertDialog.Builder(this)
        .setTitle(msgTitle)
        .setMessage(msgString)
        .setPositiveButton(getResources().getString(R.string.alert_ok_button),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	finish();
                    }
                })
              
        .show();
	}
	
	/**
	 * Opens MyLibrary with the search action instead of the system search UI; returning true
	 * reports the request as handled.
	 */
	public boolean onSearchRequested() {

		Intent intent = new Intent();   
		intent.setClass(this, MyLibrary.class);   
		intent.setAction("android.intent.action.SEARCH");   
		startActivity(intent);   

		return true;
	}
	
	
	 @Override 
	 public boolean onCreateOptionsMenu(Menu menu) {  	 
	         // Item id 1 here is the id matched in onOptionsItemSelected.
	         menu.add(0, 1, 1, R.string.btn_search).setIcon(R.drawable.search);
	    return super.onCreateOptionsMenu(menu); 
	 }
	 
	 public boolean onOptionsItemSelected(MenuItem item) {  
	     super.onOptionsItemSelected(item);  
	     switch(item.getItemId()) {  
	         case 1:  
	        	 onSearchRequested();
	       break;  
	     }  		     
	     // Every item, including unknown ids, is reported as handled.
	     return true;  
	 }  

	 /**
	  * Carries a finished download to message 4: the target view, the bitmap, which may be null,
	  * and the URL used to check that the view still belongs to it.
	  */
	 class MyObject{
		 ImageView iv;
		 Bitmap bmp;
		 String url;
	 }
			
	
	/**
	 * Downloads one icon URL, passed as params[0], on a background thread. It waits for a free
	 * slot, downloads, saves a PNG into ico_img, posts message 4 and releases the slot.
	 */
	class MyTask extends AsyncTask{
		  private ImageView mImageView;
		  public MyTask(ImageView iv)
		  {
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
		protected Object doInBackground(Object... params) {
			// allow at most two downloads at the same time
			synchronized (mSlotLock)
			{
			// A loop rather than a single check, because notifyAll wakes every waiting task and
			// another may take the freed slot first. An interrupt is logged and the wait resumes.
			while (mitotals >= 2)
			{
				try {
					mSlotLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			mitotals++;
			}
 
			final Bitmap bmp;        
            bmp = getHttpBitmap((String)params[0]);           
            
            String localIco = RingUtil.getRootPath() + "/ThirdRing/ico_img/";
        	
            // A folder that cannot be created is only logged; the following file write then fails
            // and is logged as well.
            if (!FileUtil.fileExist(localIco))
            {
                try {
					FileUtil.createFolder(localIco);
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
        
            String localFileName = (String)params[0];
            final String strUrl = (String)params[0];
            // The file is named after the last URL segment. For an icon URL ending in "Bells.png"
            // it becomes ico_img/Bells.png, the same path getView checks for an entry named
            // "Bells".
            localFileName = localFileName.substring(localFileName.lastIndexOf("/") + 1);
            Log.v("zxl", "localFileName =  " + localFileName);
        	File file = new File(localIco + localFileName);
            FileOutputStream out = null;
            // Nothing is written for a failed download, so getView finds no file and tries again
            // later.
            if (bmp != null)
            {
    		try {
    			out = new FileOutputStream(file);
    			// PNG is lossless, so the quality value of 100 has no effect.
    			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
    			out.close();
    		} catch (FileNotFoundException e) {
    			e.printStackTrace();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
            }
    		Log.v("zxl", "localFilePath =  " + localIco + localFileName);

            // Handler.sendMessage may be called from any thread; the message is handled on the
            // main thread.
            new Thread(new Runnable(){  
		          public void run() { 
		        	  
		        		Message msg = new Message();
		        		msg.what = 4;
		        		MyObject myObje = new MyObject();
		        		myObje.iv = mImageView;
		        		myObje.url = strUrl;
		        		myObje.bmp = bmp;		        		
		        		msg.obj = myObje;
		        		myHandler.sendMessage(msg);

		          }
            }).start();

  
           // The slot is freed after saving and after the posting thread has started, letting one
           // waiting task proceed.
           synchronized (mSlotLock)
           {
           mitotals--;
           mSlotLock.notifyAll();
           }

			
			return true;
		}
	}
		
	/**
	 * Reports getSize as the count and the category entry at each position, and uses the position
	 * as the item id.
	 */
	class MyAdapter extends BaseAdapter {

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
		 * Reuses convertView and its ViewHolder when given one, so inflation and the three id
		 * lookups happen only for new rows.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder;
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

		
			final Protocals.CategoryInfo info = getElement(position);
			
			// use the cached icon if present, otherwise download it while showing a loading animation
			String localIco = RingUtil.getRootPath() + "/ThirdRing/ico_img/";
			// This name matches what MyTask saves, because the icon URL ends with the entry name
			// plus ".png".
			File file = new File(localIco + info.strname + ".png");
            if (file.exists())
            {
            	// Clearing the tag makes a late message 4 for this view's earlier URL refresh the
            	// grid instead of overwriting this cached icon.
            	holder.iv_img_cat.setTag(null);
            	Bitmap myImage = (BitmapFactory.decodeFile(localIco + info.strname + ".png"));
            	// If the file cannot be decoded, the image is left unchanged.
            	if (myImage != null)
            	{
                    holder.iv_img_cat.setImageBitmap(myImage);          	
            	}
                holder.tv_cat_tile.setText(info.strname);
                holder.tv_cat_count.setText("(" + info.strSize + ")");
            	
            }
            else
            {
            	String strico = mResources.getString(R.string.url_ico) + 	 
            	                    info.strname + ".png";

                
                holder.iv_img_cat.setTag(strico);
                // HashSet.add returns false when the URL is already present. While a download is
                // running, repeated getView calls for that row only reset the tag and the
                // animation instead of starting a second task.
                if (mLoading.add(strico))
                {
                MyTask myTask = new MyTask(holder.iv_img_cat);
                Object [] arrObjects = new Object[]  {strico};
                myTask.execute(arrObjects);
                }
                
                holder.tv_cat_tile.setText(info.strname);

                holder.tv_cat_count.setText("(" + info.strSize + ")");
                // Message 5 starts this animation, and message 4 stops it when the download ends.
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
	 * Holds the row's image and two text views; it is stored as the row view's tag so recycled
	 * rows skip the lookups.
	 */
	public final class ViewHolder {  
	  public ImageView iv_img_cat;  
	  public TextView tv_cat_tile; 
	  public TextView tv_cat_count; 
	} 

	
	/**
	 * Started on its own thread at the end of onCreate, so the blocking category load stays off
	 * the main thread.
	 */
	class LocalRunnable implements Runnable {
		public void run() {
			refreshGridView();
		}
	}

}
