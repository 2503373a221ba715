/*
 * Shows one level of a remote category tree as a grid between two banner ads, loading the listing
 * for the URL passed in the intent's "currentdir" extra into mGridInfo. MyHandler turns numbered
 * messages into UI work: it shows or dismisses the progress dialog, refreshes the adapter, and
 * starts or ends each icon's loading animation. The adapter draws each cell from a cached PNG
 * under ThirdRing/ico_img, or else starts a MyTask download that saves the icon and posts it back.
 * Tapping a cell reads that child's index1.xml and opens either the ring list or another instance
 * of this grid.
 */
package com.solsaren.racecar;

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

public class CategoryActivity extends Activity{
	private AdView adView1;
	private AdView adView2;
	private String mCurURL;
	private GridView mGridView;	
	private String mPath = RingUtil.getRootPath() + "/ThirdRing" ;
	private Resources mResources;
	/**
	 * Last fetched listing, null until refreshGridView succeeds. getSize treats null as an empty
	 * grid, while getElement and the click handler assume it is set.
	 */
	private Protocals.MyInfo mGridInfo;
	private MyHandler myHandler = new MyHandler();
	private MyAdapter mAdapter;
	private LocalRunnable mrunnable = new LocalRunnable();
	private ProgressDialog dialog;
	/**
	 * Number of MyTask downloads currently inside doInBackground. The wait loop there holds new
	 * downloads while it is two or more.
	 */
	private volatile int mitotals = 0;
	private final Object mTotalsLock = new Object();
	/**
	 * URL of the tapped child category. The worker thread started in the click handler reads a
	 * copy taken at the tap.
	 */
	private String strURLGen = "";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_ring_library);
        
		// Each banner is attached to its layout and starts its ad request before the grid is set
		// up.
		adView1 = new AdView(this, AdSize.BANNER, "ADMOB_AD_UNIT_ID_1"); 
		RelativeLayout layout1 = (RelativeLayout)findViewById(R.id.gridview_layout_top);
		layout1.addView(adView1);
		adView1.loadAd(new AdRequest());
		
		adView2 = new AdView(this, AdSize.BANNER, "ADMOB_AD_UNIT_ID_2"); 
		RelativeLayout layout2 = (RelativeLayout)findViewById(R.id.gridview_layout_bot);
		layout2.addView(adView2);
		adView2.loadAd(new AdRequest());
        
		initView();
		
	    AnimationSet animationSet = new AnimationSet(true);

	    Animation alphaimg = new AlphaAnimation(0.0f, 1.0f);
	    alphaimg.setDuration(100);
	    animationSet.addAnimation(alphaimg);
	    
	    // Slides the grid from one full own height above its place down to its resting position
	    // over 1.5 seconds.
	    Animation tranimg = new TranslateAnimation(
	            Animation.RELATIVE_TO_SELF, 0.0f,
	            Animation.RELATIVE_TO_SELF, 0.0f,
	            Animation.RELATIVE_TO_SELF, -1.0f,
	            Animation.RELATIVE_TO_SELF, 0.0f
	            );
	    tranimg.setDuration(1500);
	    animationSet.addAnimation(tranimg);
	    View v = findViewById(R.id.gridview);	    
	    v.startAnimation(animationSet);

        mResources = this.getResources();
        
    	Intent intent = this.getIntent();
    	Bundle extras = intent.getExtras();
    	// getExtras must not be null here: the activity expects to be started with a "currentdir"
    	// string, as the click handler below does.
    	mCurURL = extras.getString("currentdir");
    	
    	// run is called on a new thread, so the listing is fetched off the UI thread. Message 3
    	// then redraws the grid.
    	new Thread(mrunnable).start();
    }
    
    protected void initView()
    {
    	// The loading dialog is shown before anything loads. Message 2 from onPostCreate and
    	// onResume dismisses it, and message 1 from onStart and from taps shows it again.
    	dialog = new ProgressDialog(this);
		String strText = this.getResources().getString(R.string.txt_loading);
		dialog.setMessage(strText);
		dialog.show();
		
    	mGridView = (GridView) findViewById(R.id.gridview);
    	mAdapter = new MyAdapter();
	    mGridView.setAdapter(mAdapter);
	    
	    mGridView.setOnItemClickListener(new GridView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView arg0, View arg1, int position,long arg3) 
			{
				Boolean bConn = WifiUtil.isNetworkAvailable( CategoryActivity.this);
				if( bConn )
				{
					myHandler.sendEmptyMessage(1);
					// The child URL is url_root, then the parent's strparentdir, a "/", then the
					// tapped child's name.
					strURLGen = mResources.getString(R.string.url_root) + mGridInfo.strparentdir + "/" + 
							mGridInfo.list.get(position).strname;
					final String strURL = strURLGen;
					new Thread(new Runnable(){
						@Override
						public void run() 
						{
							Intent intent = new Intent();
					    	Bundle bundle = new Bundle();
			                bundle.putString("currentdir", strURL);
			                intent.putExtras(bundle);
			                Log.v("ringlib", "_____________1 called ");
							// The network read runs on its own thread so it stays off the UI
							// thread. When it returns null, no activity is started.
							String strcontent = Protocals.getWebContent(strURL+"/index1.xml");
							Log.v("ringlib", "_____________2 called ");
							if(strcontent == null)
							{
								myHandler.sendEmptyMessage(2);
							}
			                if(strcontent !=null)
			                { 
			                	// a category holding files opens the ring list, otherwise another category grid
			                	int iret = strcontent.indexOf("<Type>File</Type>");
				                if( iret != -1)
				                {
				                	System.out.println("this is file!");
				                	intent.setClass(CategoryActivity.this, RingLibraryActivity.class);
				                }
				                else
				                {
				                	System.out.println("this is folder!");
				                	intent.setClass(CategoryActivity.this, CategoryActivity.class);
				                }
								Log.v("ringlib", "_____________3 called ");
				                // startActivity is called from this worker thread, using the
				                // activity as context.
				                startActivity(intent);
								Log.v("ringlib", "_____________3 called ");
			                }
						}
						
					}).start();
				}
				else
				{
					// Without a network connection, the alert's OK button finishes this activity.
					showInfoNoWifi(getString(R.string.txt_wifi_none_title), getString(R.string.txt_no_wifi_connection));
				}
				
			}
		});
	    
	    mGridView.setOnItemLongClickListener(new GridView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView arg0, View arg1, int arg2,
				long arg3) {
			// Returning true consumes the long press, so it does not also count as a click.
			return true;
		}
    	});
    }
	
    /**
     * Synchronized with setListViewHeightBasedOnChildren on the activity. It fetches the listing
     * for mCurURL; on success message 3 makes the adapter redraw, and on null the grid keeps its
     * earlier data.
     */
    protected synchronized void refreshGridView() 
    {
		mGridInfo = Protocals.getInstance(mResources).getCategoryInfos(mCurURL);
		if(mGridInfo == null )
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
        // onPostCreate runs after onStart, so this message 2 is queued behind onStart's message 1
        // and the dialog ends up dismissed.
        myHandler.sendEmptyMessage(2);
        super.onPostCreate(savedInstanceState);  
    }  
    @Override  
    protected void onStart() {  
        System.out.println("onStart......");  
        // Message 1 shows the dialog again each time the activity becomes visible, including on
        // return from a child screen. onResume's message 2 then hides it.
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
    	adView1.destroy();
    	adView2.destroy();
        super.onDestroy();
    }
	private int getSize() 
	{
		// Returns zero when nothing has loaded or the listing has no list.
		return ((mGridInfo==null)||(mGridInfo.list==null))?0:mGridInfo.list.size();
	}

	private Protocals.CategoryInfo getElement(int pos) 
	{
		// Has no bounds or null check; callers pass adapter positions below getSize.
		Protocals.CategoryInfo item = mGridInfo.list.get(pos);
		return item;
	}

	/**
	 * Sets the grid's height to the sum of one measured cell per row, assuming three columns. For
	 * example, 7 items give 7/3 = 2 rows plus one for the remainder, so items 0, 3 and 6 are
	 * measured.
	 */
	public synchronized void setListViewHeightBasedOnChildren(GridView gridview)
	{
		ListAdapter listAdapter = gridview.getAdapter();
		if(listAdapter != null)
		{
			int totalHeight = 0;
			// three columns per row: measure the first item of each row
			int icounts = listAdapter.getCount() / 3;
			if(listAdapter.getCount() % 3 != 0)
			{
				icounts++;
			}
			for(int index = 0; index < icounts; index++)
			{
				View listItem = listAdapter.getView(index * 3, null, gridview);
				// measure(0, 0) passes UNSPECIFIED for both dimensions, so each cell reports its
				// natural height.
				listItem.measure(0, 0);
				totalHeight += listItem.getMeasuredHeight();
			}
			ViewGroup.LayoutParams params = gridview.getLayoutParams();
			params.height = totalHeight;
			gridview.setLayoutParams(params);
		}
	}
	
	class MyAdapter extends BaseAdapter {
		public MyAdapter() {

		}

		@Override
		public int getCount() {
			return getSize();
		}

		@Override
		public Object getItem(int position) {
			return getElement(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ViewHolder holder;
			// A new view gets a ViewHolder stored as its tag; a recycled view reuses it, so
			// findViewById runs only once per view.
			if(convertView==null){
				holder=new ViewHolder();
				convertView=LayoutInflater.from(CategoryActivity.this).inflate(R.layout.grid_item, null);
				holder.iv_img_cat=(ImageView) convertView.findViewById(R.id.iv);
				holder.tv_cat_tile=(TextView) convertView.findViewById(R.id.tv_tile);
				holder.tv_cat_count=(TextView) convertView.findViewById(R.id.tv_num);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder) convertView.getTag();
			}
			
			Protocals.CategoryInfo item = getElement(position);
			String localIco = RingUtil.getRootPath() + "/ThirdRing/ico_img/";
			// Cached icons are named after the category, for example "rock" maps to
			// ico_img/rock.png. This matches the file name MyTask takes from the last segment of
			// url_ico plus the name plus ".png".
			File file = new File(localIco + item.strname + ".png");
			if(file.exists())
			{
				holder.iv_img_cat.setTag(null);
				Bitmap bmp = BitmapFactory.decodeFile(localIco + item.strname + ".png"); 
				if(bmp!=null)
				{	
					holder.iv_img_cat.setImageBitmap(bmp);
				}  
				holder.tv_cat_tile.setText(item.strname);
				holder.tv_cat_count.setText("(" + item.strSize + ")");
			}
			else
			{  
				String strico = mResources.getString(R.string.url_ico) + item.strname + ".png";
				// A view already loading this icon starts no second download.
				if(!strico.equals(holder.iv_img_cat.getTag()))
				{
					holder.iv_img_cat.setTag(strico);
					MyTask myTask = new MyTask(holder.iv_img_cat);
					myTask.execute(strico);
				}
				holder.tv_cat_tile.setText(item.strname);
				holder.tv_cat_count.setText("(" + item.strSize + ")");
				
				// The frame animation in the background acts as a loading indicator. Message 5
				// starts it through the handler, and message 4 stops it when the download result
				// arrives.
				holder.iv_img_cat.setBackgroundResource(R.anim.anim);
				Message msg = new Message();
				msg.what = 5;
				msg.obj = holder;
				myHandler.sendMessage(msg);
			}
			return convertView;
		}

	}
	public final class ViewHolder{
		public ImageView iv_img_cat;
		public TextView tv_cat_tile;
		public TextView tv_cat_count;
	}
	
	/**
	 * Wraps refreshGridView as a Runnable; onCreate runs it on a new thread.
	 */
	class LocalRunnable implements Runnable
	{
		public LocalRunnable()
		{
			super();
		}

		@Override
		public void run() 
		{
			refreshGridView();
		}
	}
	/**
	 * Created as a field while the activity is constructed, so it handles messages on the main
	 * thread. 1 shows and 2 dismisses the dialog, 3 refreshes the grid, 4 delivers a downloaded
	 * icon, and 5 starts an icon's loading animation.
	 */
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if(dialog!=null)
				{
					dialog.show();
				}
				break;
			case 2:
				if(dialog!=null)
				{
					dialog.dismiss();
				} 
				break;
			case 3:
				mAdapter.notifyDataSetChanged();
				break;
			case 4:
				MyObject obj_handlemsg = (MyObject)msg.obj;
				// The cast assumes the background is still the AnimationDrawable set in getView.
				AnimationDrawable animDrawable = (AnimationDrawable) obj_handlemsg.iv.getBackground();  
				if (animDrawable.isRunning())
				{   		
					animDrawable.stop();	    		
			    }	
				if(obj_handlemsg.bmp!=null && obj_handlemsg.url.equals(obj_handlemsg.iv.getTag()))
				{
					obj_handlemsg.iv.setImageBitmap(obj_handlemsg.bmp);
					// Clears the bitmap reference once the view holds the image.
					obj_handlemsg.bmp = null;
				}
				else if(obj_handlemsg.url.equals(obj_handlemsg.iv.getTag()))
				{
					// The download failed, so the next bind of this view tries again.
					obj_handlemsg.iv.setTag(null);
				}
				break;
			case 5:
				ViewHolder holder = (ViewHolder)msg.obj;
    			AnimationDrawable frameAnim = (AnimationDrawable) holder.iv_img_cat.getBackground();  
                if (frameAnim!=null)
                {
                	frameAnim.start();	    	    	
                }	 
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}
	
	/**
	 * Pairs a target ImageView with its downloaded bitmap for message 4; bmp is null when the
	 * download failed.
	 */
	class MyObject
	{
		ImageView iv;
		Bitmap bmp;
		String url;
	}
	/**
	 * Takes the icon URL as params[0], downloads it, saves a PNG copy to the icon cache, and posts
	 * the bitmap to the handler.
	 */
	class MyTask extends AsyncTask {
		private ImageView mImageView;
		public MyTask(ImageView iv)
		{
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
         
			// allow at most two icon downloads at once
			synchronized(mTotalsLock)
			{
			while(mitotals>=2)
				try {
					// Waits until fewer than two downloads are running, then claims a slot by
					// incrementing. The slot is released at the end even when the download fails.
					mTotalsLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			mitotals++;
			}
			
			Bitmap bmp = getHttpBitmap((String)params[0]);    
			String localIco = RingUtil.getRootPath() + "/ThirdRing/ico_img/";
			if(!FileUtil.fileExist(localIco))
			{
				try {
					FileUtil.createFolder(localIco);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			String localFileName = (String)params[0];
			// The cache file name is the URL's last path segment, for example ".../rock.png" gives
			// "rock.png".
			localFileName = localFileName.substring(localFileName.lastIndexOf("/") + 1);
			Log.v("ringlib", "localFileName =  " + localFileName);
			File file = new File(localIco + localFileName);
			// A null bitmap writes no file, so the next getView for that cell tries the download
			// again.
			if(bmp!=null)
			{
				try {
					FileOutputStream fos = new FileOutputStream(file);
					// The quality value of 100 is ignored for PNG, which is lossless.
					bmp.compress(Bitmap.CompressFormat.PNG, 100, fos); 
					fos.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} 
			}
			Log.v("ringlib", "localFilePath =  " + localIco + localFileName);
			// The message is posted from a further thread; sendMessage queues it for the handler's
			// main thread either way.
			new Thread(new Runnable(){
				@Override
				public void run() {
					Message msg = new Message();
					msg.what = 4;
					MyObject obj = new MyObject();
					obj.iv = mImageView;
					obj.bmp = bmp;
					obj.url = (String)params[0];
					msg.obj = obj;
					myHandler.sendMessage(msg);										
				}
				
			}).start();
			
			synchronized(mTotalsLock)
			{
				mitotals--;
				mTotalsLock.notifyAll();
			}
			return true;     
		}
		
	}
	
    /**
     * Returns the decoded image, or null on an IOException or when the data cannot be decoded. The
     * connect timeout is 10 seconds, and no read timeout is set.
     */
    public static Bitmap getHttpBitmap(String urlString)
    {   
        URL url = null;   
        try{   
            url = new URL(urlString);   
        }catch(MalformedURLException e)   
        {   
            e.printStackTrace();   
        }   
        HttpURLConnection conn = null;
        InputStream is = null;
        try{   
            conn = (HttpURLConnection)url.openConnection();  
            conn.setConnectTimeout(10000);
            conn.setDoInput(true);   
            conn.connect(); 
            
            is = conn.getInputStream();   
            Bitmap bitmap = BitmapFactory.decodeStream(is);  
            return bitmap;   
        }catch(IOException e)   
       {   
            e.printStackTrace();
        }   
        finally
        {
            if(is != null)
            {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(conn != null)
            {
                conn.disconnect();
            }
        }
        return null;   
    }

	/**
	 * Called from the item click when no network is available; OK finishes this activity.
	 */
	public void showInfoNoWifi(String msgTitle, String msgString){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(msgTitle);
		builder.setMessage(msgString);
		builder.setPositiveButton(getResources().getString(R.string.alert_ok_button), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				CategoryActivity.this.finish();
			}
		});
		builder.show();
	}

	class ShowDialog extends AsyncTask
	{
		private ProgressDialog dialogIn;
		public ShowDialog(ProgressDialog dialog)
		{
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
		protected Object doInBackground(Object... params) {
			if(dialogIn!=null)
			{
				dialogIn.show();
			}
			return true;     
		}
		
	}
    
    /**
     * Opens MyLibrary with ACTION_SEARCH instead of the system search UI, and reports the request
     * as handled.
     */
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
		// Item id 1 here is matched by case 1 in onOptionsItemSelected.
		menu.add(0, 1, 1, R.string.btn_search).setIcon(R.drawable.search);
		return super.onCreateOptionsMenu(menu); 
    } 
	@Override 
    public boolean onOptionsItemSelected(MenuItem item){ 
		super.onOptionsItemSelected(item); 
        switch(item.getItemId()){
        case 1:
        	onSearchRequested();
            break;
		default:
			break;
        }
        // Returns true for every item, marking all selections as handled.
        return true;
	}
}
