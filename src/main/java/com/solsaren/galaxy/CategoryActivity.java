/*
 * Shows one level of a remote category tree as a grid. A worker thread fetches the listing for the
 * "currentdir" extra, and a tap fetches the chosen child's index1.xml to open either the ring list
 * or another copy of this activity. Background threads never touch views; they post numbered
 * messages to myHandler on the main thread, which shows or dismisses the dialog (1, 2), refreshes
 * the adapter (3), applies a downloaded icon (4) or starts its animation (5). Icons come from a
 * local folder when cached, else from MyTask downloads that save there, at most two at once.
 */
package com.solsaren.galaxy;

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
    private GridView mGridView;
	private String mCurURL;
	private Resources mResources;
    private ProgressDialog dialog;
	private AdView adView1;
	private AdView adView2;
	/**
	 * Number of MyTask downloads that hold a slot; it is read and changed only while holding
	 * mCountLock, which is also the wait/notify monitor.
	 */
	private volatile int mitotals = 0;
	private final Object mCountLock = new Object();
	/**
	 * Written by refreshGridView on a worker thread and read on the main thread by the adapter and
	 * the click handler; null until a fetch succeeds, which getSize reports as zero items.
	 */
	private Protocals.MyInfo mGridInfo;
	private String strURLGen = "";
	private MyAdapter mAdapter;
	private String mPath = RingUtil.getRootPath()+"/ThirdRing";
	protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_ring_library);
		// Each banner is added to its layout before loadAd runs; onDestroy releases both.
		adView1 = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID_TOP");
        RelativeLayout layout1 = (RelativeLayout) findViewById(R.id.gridview_layout_top);
        layout1.addView(adView1);
        adView1.loadAd(new AdRequest());

        adView2 = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID_BOTTOM");
        RelativeLayout layout2 = (RelativeLayout) findViewById(R.id.gridview_layout_bot);
        layout2.addView(adView2);
        adView2.loadAd(new AdRequest());
        initView();
        // The grid fades in over 100 ms while sliding down from one full own height above over
        // 1500 ms; true makes both parts share one interpolator.
        AnimationSet mAnimationSet = new AnimationSet(true);
        Animation mAlphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        mAlphaAnimation.setDuration(100);
        mAnimationSet.addAnimation(mAlphaAnimation);
        Animation mTranslateAnimation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, (float) -1.0,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        mTranslateAnimation.setDuration(1500);
        mAnimationSet.addAnimation(mTranslateAnimation);
        findViewById(R.id.gridview).startAnimation(mAnimationSet);
        mResources = getResources();
        Bundle bd = getIntent().getExtras();
        // Base URL of this level; the click handler passes each child's URL under the same key.
        mCurURL = bd.getString("currentdir");
        // Runs the category fetch in refreshGridView on a worker thread; a null result leaves
        // the grid empty.
        new Thread(mrunnable).start();
    }
	
	/**
	 * Must run after setContentView because it looks up R.id.gridview; the adapter reports zero
	 * items until mGridInfo is set.
	 */
	protected void initView() 
	{
        dialog = new ProgressDialog(this);
        final String strText = getResources().getString(R.string.txt_loading);
        dialog.setMessage(strText);
        dialog.show();
        mGridView = (GridView)findViewById(R.id.gridview);
        mAdapter = new MyAdapter();
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	        {
				// Without a network, the alert shown instead finishes this activity when its
				// button is pressed.
				final Boolean bConn =WifiUtil.isNetworkAvailable(CategoryActivity.this);
                if (bConn) {
                	// Shows the loading dialog before the background fetch. A failed fetch
                	// dismisses it; otherwise it stays up until the opened activity resumes.
                	myHandler.sendEmptyMessage(1);
					// Reads the tapped row from mGridInfo on the main thread. The worker thread
					// reads a copy of strURLGen taken at the tap, so a second tap does not replace
					// it.
					strURLGen = mResources.getString(R.string.url_root) 
							+ mGridInfo.strparentdir+"/"+((Protocals.CategoryInfo) mGridInfo.list.get(position)).strname;
					final String strURL = strURLGen;
					new Thread(
							new Runnable() {
								@Override
								public void run() {
									Intent intent = new Intent();
									Bundle bd = new Bundle();
									bd.putString("currentdir",strURL);
									intent.putExtras(bd);
									Log.v("ringlib","_____________1 called ");
									final String strcontent = Protocals.getWebContent(strURL + "/index1.xml");
									Log.v("ringlib","_____________2 called ");
									if (strcontent != null) {
										// Any index1.xml that holds this exact tag opens the ring
										// list. Otherwise the next level opens as another
										// CategoryActivity. A null result, such as a failed fetch,
										// starts nothing and dismisses the dialog.
										if (strcontent.indexOf("<Type>File</Type>") != -1) {
											System.out.println("this is file!");
											intent.setClass(CategoryActivity.this, RingLibraryActivity.class);
										} else {
											System.out.println("this is folder!");
											intent.setClass(CategoryActivity.this, CategoryActivity.class);
										}
										Log.v("ringlib","_____________3 called ");
										startActivity(intent);
										Log.v("ringlib","_____________3 called ");
									} else {
										myHandler.sendEmptyMessage(2);
									}

								}
							}
					).start();
                } else {
					showInfoNoWifi(
							getString(R.string.txt_wifi_none_title),
							getString(R.string.txt_no_wifi_connection));
					return;
                }
	        }
	    });

	    /***************添加Grid子项长按事件***************/
	    mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	        public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
				return true;
			}
	    });
	}

	/**
	 * Blocking network call, so it runs on the worker thread; the refresh goes through message 3
	 * because notifyDataSetChanged must run on the main thread. On null it only logs, so the grid
	 * keeps zero items.
	 */
	protected synchronized void refreshGridView()
	{
		mGridInfo = Protocals.getInstance(mResources).getCategoryInfos(mCurURL);
		if (null== mGridInfo ) {
			System.out.println("mGridinfo is null");
			return;
		}
		else {
			myHandler.sendEmptyMessage(3);
		}
	}

	/**
	 * Startup messages are queued as onStart (1), onPostCreate (2), onResume (2) and handled after
	 * these callbacks return in that order, so the dialog from initView ends dismissed even if the
	 * grid fetch is still running.
	 */
	protected void onPostCreate(android.os.Bundle savedInstanceState)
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

	/**
	 * On return from a child activity this dismiss follows onStart's show, which also closes the
	 * dialog left up by a successful tap.
	 */
	protected void onResume()
	{
		myHandler.sendEmptyMessage(2);
		super.onResume();
	}

	protected void onDestroy()
	{
		adView1.destroy();
		adView2.destroy();
		super.onDestroy();
	}
	
	/**
	 * Returns zero for a missing listing or list, so the adapter can be queried before the fetch
	 * finishes.
	 */
	private int getSize()
	{
		if((mGridInfo != null) && (mGridInfo.list != null))
		{
			return mGridInfo.list.size();
		}
		return 0;
	}
	
	/**
	 * No null or range check, so callers must pass an index below getSize.
	 */
	private Protocals.CategoryInfo getElement(int iIndex)
	{
		return (Protocals.CategoryInfo) mGridInfo.list.get(iIndex);
	}
	
	/**
	 * Sets the grid's height to the sum of one measured item per row of three. For example, 7
	 * items give 7/3 = 2 rows plus one for the remainder, measuring positions 0, 3 and 6.
	 */
	public synchronized void setListViewHeightBasedOnChildren(GridView listView) {  
        // 获取ListView对应的Adapter  
        ListAdapter listAdapter = listView.getAdapter();  
        if (listAdapter != null) {  
            int totalHeight = 0;  
            // 每行3列，按行数统计
            int icounts = (int) (listAdapter.getCount()/3);
            if ((listAdapter.getCount()%3) != 0) {
            	icounts++;
            }
            for (int i = 0; i < icounts; i++) { 
                // Only the first cell of each row is measured, with unspecified constraints, so
                // each row counts as tall as that cell.
                View listItem = listAdapter.getView(i*3, null, listView);  
                // 计算子项View 的宽高  
                listItem.measure(0, 0);
                // 统计所有子项的总高度  
                totalHeight += listItem.getMeasuredHeight();  
            }
            ViewGroup.LayoutParams params = listView.getLayoutParams();  
            params.height = totalHeight;  
            listView.setLayoutParams(params);  
        }  
    }

	/**
	 * Blocking download with a 10-second connect timeout; returns null when the connection fails
	 * or the bytes do not decode as an image, and the finally block closes whatever stream and
	 * connection were opened.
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

	/**
	 * Reads mGridInfo through getSize and getElement, so new rows appear only after
	 * refreshGridView's message 3 triggers notifyDataSetChanged.
	 */
	class MyAdapter extends BaseAdapter {

		public  MyAdapter()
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
		 * The icon view's tag holds the URL being downloaded into it, or null when the image came
		 * from the local cache; MyHandler case 4 compares this tag before applying a result.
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
			Protocals.CategoryInfo cInfo = getElement(position);

			// Same folder MyTask saves into, so an icon downloaded once is found here on later
			// binds.
			String localIco = RingUtil.getRootPath()+"/ThirdRing/ico_img/";	
			final File file = new File(localIco+cInfo.strname+".png");
			if(file.exists()) {
				// Clearing the tag stops a pending download for the row this recycled view showed
				// before from overwriting the cached image.
				holder.iv_img_cat.setTag(null);
				Bitmap bitmap= BitmapFactory.decodeFile(localIco+cInfo.strname+".png");
				if(bitmap != null) {
					holder.iv_img_cat.setImageBitmap(bitmap);
				}
				holder.tv_cat_tile.setText(cInfo.strname);
				holder.tv_cat_count.setText("("+cInfo.strSize+")");
			} else {
				final String strico = mResources.getString(R.string.url_ico)	
						+ cInfo.strname + ".png";
				// Starts a download only when the view is not already loading this icon. The
				// handler sets a result only on a view whose tag still names the same icon.
				final boolean bNewTask = !strico.equals(holder.iv_img_cat.getTag());
				if (bNewTask) {
					holder.iv_img_cat.setTag(strico);
					final MyTask myTask = new MyTask(holder.iv_img_cat);
					 Object [] arrObjects = {strico};
					 myTask.execute(arrObjects);
				}
				 
				holder.tv_cat_tile.setText(cInfo.strname);
				holder.tv_cat_count.setText("("+cInfo.strSize+")");
				if (bNewTask) {
					// The loading animation sits on the background behind the image; message 5
					// starts it after getView returns, and case 4 stops it when the download ends.
					holder.iv_img_cat.setBackgroundResource(R.anim.anim);
					Message msg = new Message();
					msg.what = 5;
					msg.obj = holder;
					myHandler.sendMessage(msg);
				}
			}

			return convertView;
		}
	}

	public final class ViewHolder {
		public ImageView iv_img_cat;
		public TextView tv_cat_tile;
		public TextView tv_cat_count;
	}
	
	/**
	 * Created as a field on the main thread, so messages from worker threads are handled there, in
	 * the order sent.
	 */
	class MyHandler extends Handler
	{
		public void handleMessage(Message msg)
		{
			AnimationDrawable frameAnimation = null;
			switch (msg.what)
			{
				case 1:
						if(dialog != null) dialog.show();
					break;
				case 2:
					if(dialog != null)  dialog.dismiss();
					break;
				case 3:
					mAdapter.notifyDataSetChanged();
					break;
				case 4:
					MyObject myobject = (MyObject)msg.obj;
					// Assumes the background is the AnimationDrawable set in getView; the
					// animation stops whether or not the bitmap is applied.
					frameAnimation = (AnimationDrawable) myobject.iv.getBackground();
					if(frameAnimation.isRunning()) frameAnimation.stop();
					// A view recycled to another row, or given a cached icon, has a different tag
					// and keeps its current image.
					if(myobject.bmp != null && myobject.url != null && myobject.url.equals(myobject.iv.getTag())) {
						myobject.iv.setImageBitmap(myobject.bmp);
						// Drops the message's reference once the view holds the bitmap.
						myobject.bmp = null;
					} else if(myobject.url != null && myobject.url.equals(myobject.iv.getTag())) {
						// The download failed, so the next bind of this view tries again.
						myobject.iv.setTag(null);
					}
					break;
				case 5:
					ViewHolder holder  = (ViewHolder) msg.obj;
					frameAnimation = (AnimationDrawable) holder.iv_img_cat.getBackground();
					if(frameAnimation != null) {
						frameAnimation.start();
					}
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Carries a finished download from MyTask to case 4: the target view, the URL it was for, and
	 * the bitmap, null on failure.
	 */
	class MyObject
	{
		ImageView iv;
		String url;
		Bitmap bmp;	
	}
	
	 class ShowDialog extends AsyncTask
	  {
		 private ProgressDialog dialogIn = null;
		  
		  public ShowDialog(ProgressDialog dialog)
		  {
			  this.dialogIn = dialog;
		  }
		  protected void onCancelled()
		  {
			  super.onCancelled();
		  }
		  
		  protected void onPreExecute()
		  {
			  super.onPreExecute();
		  }

	      protected void onPostExecute(String strtxt)
	      {
	         super.onPostExecute(strtxt);
	      }
	      
	      protected Object doInBackground(Object... params)
	      {
			if(dialogIn != null) dialogIn.show();
	    	  return true;
	      }
	  }
	 // 下载分类图标，缓存到本地并交给Handler显示
	    class MyTask extends AsyncTask{
	 
	        /**
	         * View captured at bind time; the URL check in case 4 covers it being rebound while
	         * the download runs.
	         */
	        private ImageView mImageView;
	        private String mUrl;
	        public MyTask(ImageView iv){
	             mImageView = iv;
	        } 
	       
	          protected void onCancelled()
	          {
	              super.onCancelled();
	          }
	          

	          protected void onPreExecute()
	          {
	              super.onPreExecute();
	          }

	        protected void onPostExecute(String strtxt)
	        {
	             super.onPostExecute(strtxt);
	        }
	      
	        /**
	         * Returns true whether or not the download succeeded; the outcome travels only through
	         * message 4.
	         */
	        protected Object doInBackground(Object... params)
	        {
				// 最多同时下载2个图标
				synchronized (mCountLock) {
				// Counting gate: a third task waits here until a finishing task decrements
				// mitotals and calls notifyAll; an interrupt is logged and the loop checks again.
				while(mitotals  >= 2) {
					try {
						mCountLock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				mitotals++;		  
				}
				mUrl = (String) params[0];
				final Bitmap bmp = getHttpBitmap((String) params[0]);
				String localIco = RingUtil.getRootPath()+"/ThirdRing/ico_img/";	
				if(!FileUtil.fileExist(localIco))
				{
					try {
						FileUtil.createFolder(localIco);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				String localFileName =(String) params[0];
				// Keeps the text after the last slash, so ".../Rock.png" becomes "Rock.png", the
				// name getView looks for.
				localFileName = localFileName.substring((localFileName.lastIndexOf("/") + 1));//只保留文件名
				Log.v("ringlib","localFileName =  "+localFileName);
				File file = new File(localIco+localFileName);
				// A failed download writes no file, so the next bind tries the network again; a
				// failed write is only logged and the bitmap is still delivered. PNG is lossless,
				// so the quality of 100 has no effect.
				if (bmp != null) {
					try {
						FileOutputStream fos = new FileOutputStream(file);
						bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
						fos.close();
					} catch (FileNotFoundException e1) {
						e1.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				Log.v("ringlib","localFilePath =  "+localIco+localFileName);
		        // Posted from a separate short thread; myHandler still handles it on the main
		        // thread.
		        new Thread(
					new Runnable() {
						@Override
						public void run() {
							Message msg = new Message();
							msg.what = 4;
							MyObject myobject = new MyObject();
							myobject.iv = mImageView;
							myobject.bmp = bmp;
							myobject.url = mUrl;
							msg.obj = myobject;
							myHandler.sendMessage(msg);
						}
					}
				).start();
        		// Releases the slot after the result is handed off, waking any task waiting in the
        		// gate above.
        		synchronized (mCountLock) {
        			mitotals--;
        			mCountLock.notifyAll();
        		}
	        	return true;
	        }
	       
	    }
	    /**
	     * Started from onCreate so refreshGridView runs off the main thread.
	     */
	    private Runnable mrunnable = new Runnable()
		{
		@Override
		public void run()
		{
				refreshGridView();
		}
	};
	/**
	 * The alert's only button finishes this activity.
	 */
	public void showInfoNoWifi(String msgTitle, String msgString) {

		new AlertDialog.Builder(this).setTitle(msgTitle)
				.setMessage(msgString).setPositiveButton(
						getResources().getString(R.string.alert_ok_button),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
									finish();
							}
						}).show();

	}
	private MyHandler myHandler = new MyHandler();	
	@Override
	public boolean onSearchRequested() {
		Intent intent = new Intent();
    	intent.setClass( CategoryActivity.this, MyLibrary.class);
    	intent.setAction("android.intent.action.SEARCH");
    	startActivity(intent);
		return true;
	}
	/**
	 * Item id matched in onOptionsItemSelected.
	 */
	private final static int MENUID_SEARCH = 1;
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.add(0, MENUID_SEARCH, 1, R.string.btn_search)
				.setIcon(R.drawable.search);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Returns true for every item, including ids other than MENUID_SEARCH.
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {

		case MENUID_SEARCH:
			onSearchRequested();
			break;
		}
		return true;
	}
}
