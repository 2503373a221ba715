/*
 * Shows a grid of categories read from a remote directory listing, one level of a tree whose URL
 * arrives in the launching intent's "currentdir" extra. onCreate loads the listing through
 * Protocals and posts message 3 so that MyHandler refreshes MyAdapter on its own thread. Tapping a
 * cell builds the child URL and fetches that child's index1.xml on a worker thread, then opens
 * either RingLibraryActivity or another CategoryActivity. Cell icons come from a local cache
 * folder under the ThirdRing root; when an icon is missing there, MyTask downloads it, saves it to
 * the cache and hands it back to MyHandler as message 4. The other handler codes are 1 to show the
 * progress dialog, 2 to hide it and 5 to start a cell's loading animation.
 */
package com.solsaren.iphone5;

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
	private Resources mResources;
	private ProgressDialog dialog;
	/**
	 * Listing for mCurURL; it stays null until refreshGridView succeeds, and getSize treats null
	 * as an empty grid.
	 */
	private Protocals.MyInfo mGridInfo;
	private MyAdapter mAdapter;
	/**
	 * Child URL rebuilt on each tap; the worker thread that loads that child's index uses a copy
	 * taken at the tap.
	 */
	private String strURLGen = "";
	private String mPath = RingUtil.getRootPath() + "/ThirdRing";
	private MyHandler myHandler = new MyHandler();
	private LocalRunnable mrunnable = new LocalRunnable();
	private AdView adView1;
	private AdView adView2;
	/**
	 * Directory this screen lists; every launch from this class sets it to the URL of the tapped
	 * cell.
	 */
	private String mCurURL;
	/**
	 * Count of icon downloads that MyTask treats as running; new downloads wait while it is two or
	 * more.
	 */
	private volatile int mitotals = 0;
	private final Object mTotalsLock = new Object();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_ring_library);
		// Two banner ads are attached to the layouts above and below the grid, and each is
		// requested as soon as it is attached.
		adView1 = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID_TOP");
		RelativeLayout layout1 = (RelativeLayout) findViewById(R.id.gridview_layout_top);
		layout1.addView(adView1);
		adView1.loadAd(new AdRequest());
		adView2 = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID_BOTTOM");
		RelativeLayout layout2 = (RelativeLayout) findViewById(R.id.gridview_layout_bot);
		layout2.addView(adView2);
		adView2.loadAd(new AdRequest());
		// initView runs before the data load so that mAdapter and the dialog already exist when
		// messages 1 and 3 are handled.
		initView();
		// animationSet is started on the grid, fading it in while sliding it down from one view
		// height above over 1.5 s.
		AnimationSet animationSet = new AnimationSet(true);
		AlphaAnimation alp = new AlphaAnimation(0.0F, 1.0F);
		alp.setDuration(100);
		animationSet.addAnimation(alp);
		TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
			Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
		ta.setDuration(1500);
		animationSet.addAnimation(ta);
		GridView gvmyrings_gallery_music = (GridView)findViewById(R.id.gridview);
		gvmyrings_gallery_music.startAnimation(animationSet);
		mResources = getResources();
		Bundle bundle = this.getIntent().getExtras();
		mCurURL = bundle.getString("currentdir");
		// run is called on a worker thread, and message 3 refreshes the grid once the listing arrives.
		new Thread(mrunnable).start();
	}

	protected void initView() {
		// The dialog shows at once. The lifecycle then queues 1 (onStart), 2 (onPostCreate) and 2
		// (onResume), in that order, so the dialog ends up dismissed.
		dialog = new ProgressDialog(this);
		String strText = getResources().getString(R.string.txt_loading);
		dialog.setMessage(strText);
		dialog.show();
		mGridView = (GridView) findViewById(R.id.gridview);
		mAdapter = new MyAdapter();
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				// With no network an alert is shown instead, and its OK button finishes this
				// activity.
				Boolean bConn = WifiUtil.isNetworkAvailable(CategoryActivity.this);
				if (bConn) {
					myHandler.sendEmptyMessage(1);
					// For example, strparentdir "rings" and a cell named "Pop" give url_root +
					// "rings/Pop", whose index1.xml decides which screen opens.
					strURLGen = mResources.getString(R.string.url_root) + mGridInfo.strparentdir + "/"
						+ ((Protocals.CategoryInfo) mGridInfo.list.get(position)).strname;
					final String strURL = strURLGen;

					new Thread(new Runnable() {

						@Override
						public void run() {
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							// The child screen receives this URL as its own currentdir, so it
							// lists that directory in turn.
							bundle.putString("currentdir", strURL);
							intent.putExtras(bundle);
							Log.v("zxl", "_____________1 called ");
							String strcontent = Protocals.getWebContent(strURL + "/index1.xml");
							Log.v("zxl", "_____________2 called ");
							// When the content is null, no activity is started.
							if (strcontent != null) {
								// A listing that contains a File type entry opens
								// RingLibraryActivity; any other listing reopens this class one
								// level deeper.
								if (strcontent.indexOf("<Type>File</Type>") != -1) {
									System.out.println("this is file!");
									intent.setClass(CategoryActivity.this, RingLibraryActivity.class);
								}
								else {
									System.out.println("this is folder!");
									intent.setClass(CategoryActivity.this, CategoryActivity.class);
								}
								Log.v("zxl", "_____________3 called ");
								startActivity(intent);
								Log.v("zxl", "_____________3 called ");
							}
							else {
								myHandler.sendEmptyMessage(2);
							}
						}
					}).start();

				}
				else {
					showInfoNoWifi(getString(R.string.txt_wifi_none_title),
						getString(R.string.txt_no_wifi_connection));
				}
			}
		});
		// Returning true consumes long presses.
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
				return true;
			}
		});
	}

	/**
	 * Fetches the listing for mCurURL and, on success, posts message 3 so notifyDataSetChanged
	 * runs on the handler's thread; on failure the grid keeps its previous contents.
	 */
	protected synchronized void refreshGridView() {
		mGridInfo = Protocals.getInstance(mResources).getCategoryInfos(mCurURL);
		if (mGridInfo == null) {
			System.out.println("mGridinfo is null");
		}
		else {
			myHandler.sendEmptyMessage(3);
		}
	}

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
		adView1.destroy();
		adView2.destroy();
		super.onDestroy();
	}

	class LocalRunnable implements Runnable {
		@Override
		public void run() {
			refreshGridView();
		}
	}

	/**
	 * Returns zero before any listing has loaded, so the adapter can be queried before the fetch
	 * completes.
	 */
	private int getSize() {
		int size = 0;
		if (mGridInfo != null && mGridInfo.list != null)
			size = mGridInfo.list.size();
		return size;
	}

	/**
	 * There is no bounds or null check; callers pass positions below getSize.
	 */
	private Protocals.CategoryInfo getElement(int iIndex) {
		return (Protocals.CategoryInfo) mGridInfo.list.get(iIndex);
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
			final ViewHolder holder;
			// A new view is inflated once and its child views are cached in a ViewHolder tag;
			// recycled views reuse the cached holder.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(CategoryActivity.this).inflate(R.layout.grid_item, null);

				holder.iv_img_cat = (ImageView) convertView.findViewById(R.id.iv);
				holder.tv_cat_tile = (TextView) convertView.findViewById(R.id.tv_tile);
				holder.tv_cat_count = (TextView) convertView.findViewById(R.id.tv_num);

				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			Protocals.CategoryInfo info = getElement(position);
			// This is the same folder MyTask writes to, and MyTask uses the text after the last
			// slash of url_ico + name + ".png", so a saved icon is found here as <name>.png.
			String localIco = RingUtil.getRootPath() + "/ThirdRing/ico_img/";
			File file = new File(localIco + info.strname + ".png");
			if (file.exists()) {
				holder.iv_img_cat.setTag(null);
				Bitmap bmp = BitmapFactory.decodeFile(localIco + info.strname + ".png");
				// If the cached file cannot be decoded, a recycled view keeps the image it showed
				// before.
				if (bmp != null)
					holder.iv_img_cat.setImageBitmap(bmp);
				holder.tv_cat_tile.setText(info.strname);
				holder.tv_cat_count.setText("(" + info.strSize + ")");
			}
			else {
				String strico = mResources.getString(R.string.url_ico) + info.strname + ".png";
				// A bind starts a new task only when the view is not already loading this icon, so
				// binding the same cell again before its file is saved starts no second download.
				if (!strico.equals(holder.iv_img_cat.getTag())) {
					holder.iv_img_cat.setTag(strico);
					MyTask myTask = new MyTask(holder.iv_img_cat);
					Object[] arrObjects = { strico };
					myTask.execute(arrObjects);
				}
				holder.tv_cat_tile.setText(info.strname);
				holder.tv_cat_count.setText("(" + info.strSize + ")");
				// loading animation until the icon is downloaded
				holder.iv_img_cat.setBackgroundResource(R.anim.anim);
				// Message 5 starts the animation just set as the background, after this bind
				// returns.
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

	/**
	 * The background step calls show on the given dialog when one was supplied, and returns true.
	 */
	class ShowDialog extends AsyncTask {
		private ProgressDialog dialogIn;

		public ShowDialog(ProgressDialog dialog) {
			super();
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

		protected void onPostExecute(String strtxt) {
			super.onPostExecute(strtxt);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			if (this.dialogIn != null) {
				this.dialogIn.show();
			}

			return true;
		}
	}

	/**
	 * Downloads the icon URL in params[0], saves it as a PNG in the cache folder, and hands the
	 * bitmap and the target ImageView to MyHandler as message 4.
	 */
	class MyTask extends AsyncTask {
		private ImageView mImageView;

		public MyTask(ImageView iv) {
			super();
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

		protected void onPostExecute(String strtxt) {
			super.onPostExecute(strtxt);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// allow at most two downloads at a time
			while (true) {
				synchronized (mTotalsLock) {
					if (mitotals < 2) {
						mitotals++;
						break;
					}
				}
				try {
					Thread.currentThread().sleep(1000);
				}
				catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
			// The slot is held for the whole download and save, and is released only after the
			// hand-off thread has started.
			final Bitmap bmp = getHttpBitmap((String) params[0]);
			String localIco = RingUtil.getRootPath() + "/ThirdRing/ico_img/";
			// The cache folder is created on first use; a failure here is only printed.
			if (!FileUtil.fileExist(localIco)) {
				try {
					FileUtil.createFolder(localIco);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			String localFileName = (String) params[0];
			// For example, ".../Pop.png" becomes "Pop.png".
			localFileName = localFileName.substring(localFileName.lastIndexOf("/") + 1);
			Log.v("zxl", "localFileName =  " + localFileName);
			File file = new File(localIco + localFileName);
			// save file
			if (bmp != null) {
				try {
					FileOutputStream fos = new FileOutputStream(file);
					bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.close();
				}
				catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			Log.v("zxl", "localFilePath =  " + localIco + localFileName);
			// Message 4 is sent even when bmp is null, so the handler still stops the loading
			// animation.
			final String strUrl = (String) params[0];
			new Thread(new Runnable() {
				@Override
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
			synchronized (mTotalsLock) {
				mitotals--;
			}
			return true;
		}
	}

	class MyObject {
		ImageView iv;
		Bitmap bmp;
		String url;
	}

	/**
	 * Sets the grid height to fit every row, assuming three columns and measuring the first cell
	 * of each row. For example, 7 items give 7/3 = 2 rows plus 1 for the remainder, so cells 0, 3
	 * and 6 are measured and their heights are summed.
	 */
	public synchronized void setListViewHeightBasedOnChildren(GridView gridview) {
		// 获取GridView对应的Adapter
		ListAdapter listAdapter = (ListAdapter) gridview.getAdapter();
		if (listAdapter == null) {
			return;
		}

		int totalHeight = 0;
		// 三列一行，计算行数
		int icounts = (int) (listAdapter.getCount() / 3);
		if (listAdapter.getCount() % 3 != 0)
			icounts = icounts + 1;
		for (int i = 0; i < icounts; i++) {
			View listItem = listAdapter.getView(i * 3, null, gridview);
			listItem.measure(0, 0); // 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计所有行的总高度
		}

		ViewGroup.LayoutParams params = gridview.getLayoutParams();
		params.height = totalHeight;
		gridview.setLayoutParams(params);
	}

	/**
	 * Opens the URL with a 10 s connect timeout and decodes the response body. It returns null
	 * when the connection or the decode fails, after printing the exception.
	 */
	public static Bitmap getHttpBitmap(String url) {
		URL myFileUrl = null;
		Bitmap bitmap = null;
		try {
			myFileUrl = new URL(url);
		}
		catch (MalformedURLException e) {
			e.printStackTrace();
		}
		HttpURLConnection conn = null;
		InputStream is = null;
		try {
			conn = (HttpURLConnection) myFileUrl.openConnection();
			conn.setConnectTimeout(10000);
			conn.setDoInput(true);
			conn.connect();
			is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			if (is != null) {
				try {
					is.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		return bitmap;
	}

	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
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
			case 4:
				MyObject myObject = (MyObject) msg.obj;
				// This background is the animation drawable that getView set; it is stopped before
				// the downloaded bitmap is shown.
				AnimationDrawable ad = (AnimationDrawable) myObject.iv.getBackground();
				if (ad.isRunning()) {
					ad.stop();
				}
				if (myObject.bmp != null && myObject.url.equals(myObject.iv.getTag()))
					myObject.iv.setImageBitmap(myObject.bmp);
				// A failed download lets the next bind of this view try again.
				else if (myObject.url.equals(myObject.iv.getTag()))
					myObject.iv.setTag(null);
				// Drops the bitmap reference held by the message object once the bitmap has been
				// applied.
				myObject.bmp = null;
				break;
			case 5:
				ViewHolder vh = (ViewHolder) msg.obj;
				AnimationDrawable ad1 = (AnimationDrawable) vh.iv_img_cat.getBackground();
				if (ad1 != null)
					ad1.start();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Pressing OK finishes this activity as well as closing the alert.
	 */
	public void showInfoNoWifi(String msgTitle, String msgString) {
		new AlertDialog.Builder(this).setTitle(msgTitle).setMessage(msgString)
			.setPositiveButton(getResources().getString(R.string.alert_ok_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					CategoryActivity.this.finish();
				}
			}).show();
	}

	/**
	 * The search key and menu item 1 both lead here; this opens MyLibrary with ACTION_SEARCH and
	 * reports the request as handled.
	 */
	@Override
	public boolean onSearchRequested() {
		Intent intent = new Intent();
		intent.setClass(CategoryActivity.this, MyLibrary.class);
		intent.setAction(Intent.ACTION_SEARCH);
		startActivity(intent);
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Id 1 matches the case handled in onOptionsItemSelected.
		MenuItem mnu1 = menu.add(0, 1, 1, R.string.btn_search);
		{
			mnu1.setIcon(R.drawable.search);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The method returns true for every item, whether or not it matched a case.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case 1:
			onSearchRequested();
			break;
		}
		return true;
	}
}
