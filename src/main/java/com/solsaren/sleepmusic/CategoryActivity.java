/*
 * Shows one level of a remote category tree as a grid of icons, with a banner ad above and below.
 * onCreate starts a worker thread that fetches the category list for the intent's "currentdir" URL
 * into mGridInfo. Each cell takes its icon from a local cache folder or has MyTask download it, at
 * most two at once. A tap fetches that entry's index1.xml and opens either another
 * CategoryActivity or RingLibraryActivity. Worker threads reach the UI only through MyHandler
 * codes: 1 shows the dialog, 2 dismisses it, 3 refreshes, 4 delivers an icon and 5 starts the
 * loading animation.
 */
package com.solsaren.sleepmusic;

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

public class CategoryActivity extends Activity {

	private GridView mGridView;

	private String mCurURL;

	private Resources mResources;

	/**
	 * Category list from the last fetch. It stays null until refreshGridView assigns it on the
	 * worker thread, and the adapter treats null as an empty grid.
	 */
	private Protocals.MyInfo mGridInfo;

	private MyAdapter mAdapter;
	
	/**
	 * Counts running icon downloads so MyTask can wait while two are already in flight; it is
	 * checked and changed only while holding this activity's lock.
	 */
	private volatile int mitotals = 0;

	/**
	 * Holds the URL built by the most recent tap and is overwritten on each tap.
	 */
	private String strURLGen = "";

	/**
	 * Created in initView, then shown and dismissed through handler codes 1 and 2.
	 */
	private ProgressDialog dialog;

	private AdView adView1;
	private AdView adView2;

	private String mPath = RingUtil.getRootPath() + "/ThirdRing";

	/**
	 * Built on the main thread with the activity, so its messages are handled there even when
	 * worker threads send them.
	 */
	private MyHandler myHandler = new MyHandler();

	private LocalRunnable mrunnable = new LocalRunnable();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_ring_library);
		
		// Each banner goes into its own layout and requests an ad at once.
		adView1 = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID_TOP");
		RelativeLayout layout1 = (RelativeLayout) findViewById(R.id.gridview_layout_top);
		layout1.addView(adView1);
		adView1.loadAd(new AdRequest());
		
		adView2 = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID_BOTTOM");
		RelativeLayout layout2 = (RelativeLayout) findViewById(R.id.gridview_layout_bot);
		layout2.addView(adView2);
		adView2.loadAd(new AdRequest());
		
		// Runs before the worker starts, because it creates the adapter that code 3 refreshes and
		// the dialog that codes 1 and 2 use.
		initView();

		// set gridview animation
        AnimationSet set=new AnimationSet(true);   
        
        Animation animation=new AlphaAnimation(0, 1);
        animation.setDuration(100);
        set.addAnimation(animation);
        
        // Slides the grid from one full height above its place down to its final position.
        animation=new TranslateAnimation(
        		Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0.0f
        );
        animation.setDuration(1500);
        set.addAnimation(animation);
        
        // The set plays the fade-in together with the 1500 ms translate animation.
        findViewById(R.id.gridview).startAnimation(set); 

		mResources = this.getResources();
		// The launcher must put a "currentdir" string in the extras, as the item click below does
		// for nested levels.
		mCurURL = getIntent().getExtras().getString("currentdir");
		// Run on a worker thread, so onCreate does not wait for the category fetch.
		new Thread(mrunnable).start();

	}

	/**
	 * The adapter starts empty, because getSize returns 0 while mGridInfo is null.
	 */
	protected void initView() {
		dialog = new ProgressDialog(this);
		String strText = getResources().getString(R.string.txt_loading);
		dialog.setMessage(strText);
		dialog.show();

		mGridView = (GridView) findViewById(R.id.gridview);
		mAdapter = new MyAdapter();
		mGridView.setAdapter(mAdapter);

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// With no network, an alert opens whose OK button finishes this activity.
				Boolean bConn = WifiUtil
						.isNetworkAvailable(CategoryActivity.this);
				if (bConn == true) {
					// Code 1 keeps the loading dialog up until the next level opens or the fetch
					// fails.
					myHandler.sendEmptyMessage(1);
					// The worker thread uses a copy taken at tap time, so a second tap does not
					// replace its URL.
					strURLGen = mResources.getString(R.string.url_root)
							+ mGridInfo.strparentdir + "/"
							+ ((Protocals.CategoryInfo) mGridInfo.list.get(position)).strname;
					final String strURL = strURLGen;
					new Thread(new Runnable() {
						public void run() {
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putString("currentdir", strURL); // 数据是使用Bundle来传递的
							intent.putExtras(bundle);
							Log.v("ringlib", "_____________1 called ");
							// The tapped entry's next level is described by index1.xml under its
							// URL.
							String strcontent = Protocals
									.getWebContent(strURL + "/index1.xml");
							Log.v("ringlib", "_____________2 called ");
							if (null != strcontent) {
								// A response with a File type tag opens RingLibraryActivity. Any
								// other response is treated as a folder and opens a new
								// CategoryActivity on the same URL.
								if (strcontent.indexOf("<Type>File</Type>") != -1) {
									System.out.println("this is file!");
									intent.setClass(CategoryActivity.this,
											RingLibraryActivity.class);
								} else {
									System.out.println("this is folder!");
									intent.setClass(CategoryActivity.this,
											CategoryActivity.class);
								}
								Log.v("ringlib", "_____________3 called ");
								startActivity(intent);
								Log.v("ringlib", "_____________3 called ");
							} else {
								// No content, so code 2 dismisses the dialog and nothing opens.
								myHandler.sendEmptyMessage(2);
							}
						}

					}).start();
				} else {
					showInfoNoWifi(getString(R.string.txt_wifi_none_title),
							getString(R.string.txt_no_wifi_connection));
				}
			}

		});

		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Returning true consumes the long press, so it does nothing.
				return true;
			}

		});
	}

	/**
	 * Runs on the worker thread and holds the activity lock through the whole network fetch.
	 * MyTask waits on that same lock, so no icon task can take or free a download slot until this
	 * returns. On failure the grid stays empty; on success code 3 makes the adapter re-read
	 * mGridInfo on the main thread.
	 */
	protected  synchronized void refreshGridView() {
		mGridInfo = Protocals.getInstance(mResources).getCategoryInfos(mCurURL);

		if (null == mGridInfo) {
			System.out.println("mGridinfo is null");
		} else {
			myHandler.sendEmptyMessage(3);
		}

	}

	/**
	 * onStart, onPostCreate and onResume run in that order, so codes 1, 2 and 2 are handled
	 * afterwards and leave the dialog dismissed.
	 */
	protected void onPostCreate(Bundle savedInstanceState) {
		System.out.println("onPostCreate......");
		myHandler.sendEmptyMessage(2);
		super.onPostCreate(savedInstanceState);
	}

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
		// Both banners are released before the activity is destroyed.
		adView1.destroy();
		adView2.destroy();
		super.onDestroy();
	}

	/**
	 * Zero until data arrives, so the adapter never reads a null list.
	 */
	private int getSize() {
		return (mGridInfo != null && mGridInfo.list != null) ? mGridInfo.list
				.size() : 0;
	}

	/**
	 * Callers pass adapter positions below getSize.
	 */
	private Protocals.CategoryInfo getElement(int pos) {
		return (Protocals.CategoryInfo) mGridInfo.list.get(pos);
	}

	/**
	 * Assumes three columns: the row count is the item count divided by 3 and rounded up, and the
	 * height is the sum of each row's first item height. For 7 items, 7 / 3 = 2 with remainder 1,
	 * so there are 3 rows, measured from items 0, 3 and 6.
	 */
	public synchronized void setListViewHeightBasedOnChildren(GridView gridview) {
		// 获取GridView对应的Adapter
		ListAdapter listAdapter = gridview.getAdapter();
		if (listAdapter == null) {
			return;
		}

		int totalHeight = 0;
		int icounts = listAdapter.getCount() / 3;
		if(listAdapter.getCount() % 3 != 0 )
			icounts++;
		for (int index = 0; index < icounts; index++) {
			// 每行取第一个子项
			View listItem = listAdapter.getView(index * 3, null, gridview);
			// 计算子项View 的宽高
			listItem.measure(0, 0);
			// 统计所有子项的总高度
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = gridview.getLayoutParams();
		// params.height最后得到整个GridView完整显示需要的高度
		params.height = totalHeight;
		gridview.setLayoutParams(params);
	}

	/**
	 * Returns null when the connection throws an IOException or the data is not a decodable image.
	 * The stream and connection are closed in both cases.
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
			// Only the connect step is limited, to 10 seconds.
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

	public void showInfoNoWifi(String msgTitle, String msgString) {
		new AlertDialog.Builder(this)
				.setTitle(msgTitle)
				.setMessage(msgString)
				.setPositiveButton(
						getResources().getString(R.string.alert_ok_button),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								CategoryActivity.this.finish();
							}
						}).show();
	}

	class LocalRunnable implements Runnable {
		public void run() {
			refreshGridView();
		}
	}

	/**
	 * Carries a finished download from MyTask to handler code 4: the target view, the bitmap or
	 * null, and the URL it was for.
	 */
	class MyObject {
		ImageView iv;
		Bitmap bmp;
		String url;
	}

	class MyAdapter extends BaseAdapter {
		public MyAdapter() {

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
		public View getView(final int position, View convertView, ViewGroup parent) {

			// A recycled row brings its holder in its tag, so findViewById runs only when a row is
			// first inflated.
			ViewHolder holder = null;   
            if (convertView == null) {   
                holder= new ViewHolder();   
                convertView = LayoutInflater.from(CategoryActivity.this).inflate(R.layout.grid_item,null);   
                holder.iv_img_cat = (ImageView) convertView.findViewById(R.id.iv); 
                holder.tv_cat_tile = (TextView) convertView.findViewById(R.id.tv_tile);
                holder.tv_cat_count = (TextView) convertView.findViewById(R.id.tv_num);
                convertView.setTag(holder);   
            }else {   
                holder = (ViewHolder) convertView.getTag();   
            }
			final Protocals.CategoryInfo info = getElement(position);
			
			// Icons are cached as <root>/ThirdRing/ico_img/<name>.png, the same folder MyTask
			// writes to.
			String localIco = RingUtil.getRootPath() + "/ThirdRing/ico_img/";
			File file = new File(localIco + info.strname + ".png");
			if(file.exists()){
				Bitmap bmp = BitmapFactory.decodeFile(localIco + info.strname + ".png");
				// Clearing the tag makes any download still pending for this recycled view fail
				// the URL check in code 4, so it cannot overwrite the cached icon.
				holder.iv_img_cat.setTag(null);
				if(null != bmp)
					holder.iv_img_cat.setImageBitmap(bmp);
				holder.tv_cat_tile.setText(info.strname);
				holder.tv_cat_count.setText("(" + info.strSize + ")");
			}else{
				String strico = mResources.getString(R.string.url_ico) + info.strname + ".png";
				// The ImageView is tagged with the icon URL, so a download that finishes after the
				// cell is recycled is ignored, and a view already loading this icon starts no
				// second download.
				if (!strico.equals(holder.iv_img_cat.getTag())) {
					holder.iv_img_cat.setTag(strico);
					MyTask myTask = new MyTask(holder.iv_img_cat);
					Object[] arrObjects = { strico };
					myTask.execute(arrObjects);
				}
				holder.tv_cat_tile.setText(info.strname);
				holder.tv_cat_count.setText("(" + info.strSize + ")");
				// The background is the loading frame animation. Code 5 starts it after the view
				// is returned, and code 4 stops it when the download ends.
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
	 * Downloads one icon URL, saves it to the cache folder and hands the result to the handler.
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
		protected Object doInBackground(Object... params) {
			// at most two downloads at a time
			synchronized (CategoryActivity.this) {
				while (mitotals >= 2) {
					try {
						CategoryActivity.this.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				mitotals++;
			}
			// The download runs outside the lock, so both slot holders can fetch at the same time.
			final Bitmap bmp = CategoryActivity.getHttpBitmap((String) params[0]);
			String localIco = RingUtil.getRootPath() + "/ThirdRing/ico_img/";
			if(!FileUtil.fileExist(localIco)){
				try {
					FileUtil.createFolder(localIco);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			String localFileName = ((String) params[0]);
			// The cache file takes the last URL segment as its name. For a URL ending in name.png
			// this is the file getView looks for, as long as the name contains no slash.
			localFileName = localFileName.substring(localFileName.lastIndexOf("/") + 1);
			Log.v("ringlib", "localFileName =  " + localFileName);
			File file = new File(localIco + localFileName);
			FileOutputStream fos;
			// A failed download writes nothing, so the next bind tries again.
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
			Log.v("ringlib", "localFilePath =  " + localIco + localFileName);
			final String strIcoUrl = (String) params[0];
			
			// The result reaches the main thread as code 4.
			new Thread(new Runnable() {
				public void run() {
					Message msg = new Message();
					msg.what = 4;
					MyObject myObject = new MyObject();
					myObject.iv = mImageView;
					myObject.bmp = bmp;
					myObject.url = strIcoUrl;
					msg.obj = myObject;
					myHandler.sendMessage(msg);
				}
			}).start();
			
			// Frees the slot and wakes every waiting task. Each one re-checks the count in its
			// loop, so only as many continue as there are free slots.
			synchronized (CategoryActivity.this) {
				mitotals--;
				CategoryActivity.this.notifyAll();
			}
			return true;
		}
	}

	class MyHandler extends Handler {
		public void handleMessage(Message paramMessage) {
			switch (paramMessage.what) {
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
			case 3: {
				mAdapter.notifyDataSetChanged();
			}
				break;
			case 4: {
				MyObject myObject = (MyObject) paramMessage.obj;
				AnimationDrawable animDrawable = (AnimationDrawable) myObject.iv
						.getBackground();
				// The loading animation stops whether or not the download worked.
				if (animDrawable.isRunning()) {
					animDrawable.stop();
				}
				// The bitmap is applied only while the view's tag still names this URL, so a
				// recycled view keeps its newer icon.
				if(null != myObject.bmp && myObject.url.equals(myObject.iv.getTag())){
					myObject.iv.setImageBitmap(myObject.bmp);
					myObject.bmp = null;
				} else if(myObject.url.equals(myObject.iv.getTag())){
					// The download failed, so the next bind of this view tries again.
					myObject.iv.setTag(null);
				}
			}
            break;
            case 5:{
				ViewHolder vh = (ViewHolder)paramMessage.obj;
				AnimationDrawable frame = (AnimationDrawable) vh.iv_img_cat.getBackground();
			    if ( frame != null ) {
			        frame.start();
			    }
            }
			}
			super.handleMessage(paramMessage);
		}
	}
	
    /**
     * The row views getView keeps in each convertView's tag.
     */
    public final class ViewHolder {   
        public ImageView iv_img_cat;   
        public TextView tv_cat_tile;   
        public TextView tv_cat_count;   
    }  

	class ShowDialog extends AsyncTask {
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
		protected Object doInBackground(Object... params) {
			if (dialogIn != null) {
				dialogIn.show();
			}
			return true;
		}
	}

	/**
	 * Opens MyLibrary with the search action instead of the system search UI, and reports the
	 * request as handled.
	 */
	public boolean onSearchRequested() {
		Intent intent = new Intent();
		intent.setClass(this, MyLibrary.class);
		intent.setAction(Intent.ACTION_SEARCH);
		startActivity(intent);
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 1 is the id onOptionsItemSelected maps to search.
		menu.add(0, 1, 1, R.string.btn_search).setIcon(R.drawable.search);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
		super.onOptionsItemSelected(paramMenuItem);
		switch (paramMenuItem.getItemId()) {
		case 1:
			onSearchRequested();
			break;
		}
		// Every item is reported as handled, including ids other than 1.
		return true;
	}
}
