/*
 * Shows a grid of categories read from a remote directory and lets the user browse deeper.
 * onCreate reads the directory URL from the "currentdir" extra and loads its list through
 * Protocals. MyHandler runs on the main thread and turns message codes 1 to 5 into dialog, adapter
 * and icon-animation updates. Each cell shows a cached icon from ThirdRing/ico_img or starts a
 * MyTask that downloads, stores and posts the icon back. Tapping a cell fetches the child's
 * index1.xml on a worker thread and opens a file list or another instance of this activity.
 */
package com.solsaren.Buddhism;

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

	private MyAdapter mAdapter;
	private ProgressDialog dialog;
	private GridView mGridView;
	private Protocals.MyInfo mGridInfo;
	private Resources mResources;
	private AdView adView1;
	private AdView adView2;
	private String mCurURL;
	/**
	 * Count of MyTask downloads in progress, used by doInBackground to allow at most two at once.
	 */
	private volatile int mitotals = 0;
	/**
	 * Written by the click handler, so it holds the URL of the most recently tapped cell; the
	 * worker thread it starts reads a copy taken at tap time.
	 */
	private String strURLGen = "";
	private String mPath = RingUtil.getRootPath() + "/ThirdRing";

	/**
	 * Created on the main thread, so every message it receives is handled there, even when it is
	 * sent from worker threads.
	 */
	private MyHandler myHandler = new MyHandler();
	private LocalRunnable mrunnable = new LocalRunnable();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.more_ring_library);
		adView1 = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID_TOP");
		RelativeLayout mAdView1 = (RelativeLayout) findViewById(R.id.gridview_layout_top);
		mAdView1.addView(adView1);
		adView1.loadAd(new AdRequest());

		adView2 = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID_BOTTOM");
		RelativeLayout mAdView2 = (RelativeLayout) findViewById(R.id.gridview_layout_bot);
		mAdView2.addView(adView2);
		adView2.loadAd(new AdRequest());

		initView();

		AnimationSet animationSet = new AnimationSet(true);
		AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
		alphaAnimation.setDuration(100);
		animationSet.addAnimation(alphaAnimation);

		// Starts the grid one full height of itself above its place and moves it down over 1500
		// ms; the whole set, with the fade, is passed to startAnimation.
		Animation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
				0f, Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0f);
		animation.setDuration(1500);
		animationSet.addAnimation(animation);

		mGridView = (GridView) findViewById(R.id.gridview);
		mGridView.startAnimation(animationSet);

		mResources = getResources();

		Intent intent = getIntent();
		// The URL of the directory to list; every child URL is built from the listing's parent
		// directory.
		mCurURL = intent.getExtras().getString("currentdir"); // 获取传递过来的URL
		// run() is handed to a new Thread, so the category list is loaded off the main thread
		// while onCreate returns.
		new Thread(mrunnable).start();

	}

	protected void initView() {
		dialog = new ProgressDialog(this);
		String strText = getResources().getString(R.string.txt_loading);
		dialog.setMessage(strText);
		// Shown at once; the queued code-2 messages from onPostCreate and onResume dismiss it
		// later.
		dialog.show();

		mGridView = (GridView) findViewById(R.id.gridview);
		mAdapter = new MyAdapter();
		mGridView.setAdapter(mAdapter);

		mGridView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView arg0, View arg1,
							int arg2, long arg3) {
						Boolean bConn = WifiUtil
								.isNetworkAvailable(CategoryActivity.this);
						// Code 1 shows the progress dialog again while the child listing is
						// fetched.
						if (bConn) {
							myHandler.sendEmptyMessage(1);
							// The child URL is the url_root string, then the parent directory, a
							// slash and the tapped item's name, so parent "a" and name "b" give
							// root + "a/b".
							strURLGen = mResources
									.getString(R.string.url_root)
									+ mGridInfo.strparentdir
									+ "/"
									+ mGridInfo.list.get(arg2).strname;
							final String strURL = strURLGen;
							// 开启新的线程，传递URL
							new Thread(new Runnable() {
								public void run() {
									Intent intent = new Intent();
									Bundle bundle = new Bundle();
									bundle.putString("currentdir", strURL);
									intent.putExtras(bundle);

									Log.v("buddhism", "_____________1 called ");

									String strcontent = Protocals
											.getWebContent(strURL
													+ "/index1.xml");
									
									Log.v("buddhism", "_____________2 called ");

									// A null response starts nothing, so the user stays on this
									// grid.
									if (strcontent != null) {
										// A listing that contains a File type tag opens
										// RingLibraryActivity; any other listing opens a new
										// CategoryActivity with the same "currentdir" extra.
										if (strcontent
												.indexOf("<Type>File</Type>") != -1) {
											System.out.println("this is file!");
											intent.setClass(
													CategoryActivity.this,
													RingLibraryActivity.class); // 启动另一个activity
										} else {
											System.out
													.println("this is folder!");
											intent.setClass(
													CategoryActivity.this,
													CategoryActivity.class); // 启动另一个activity
										}
										Log.v("buddhism", "_____________3 called ");
										startActivity(intent);
										Log.v("buddhism", "_____________3 called ");
									} else {
										myHandler.sendEmptyMessage(2);
									}
								}
							}).start();
						} else {// 无网络
							// Without a network the dialog's OK button closes this activity.
							showInfoNoWifi(
									getString(R.string.txt_wifi_none_title),
									getString(R.string.txt_no_wifi_connection)); // 弹出提示框
						}

					}
				});

		mGridView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView arg0, View arg1,
							int arg2, long arg3) {
						// Returning true consumes the long press, so a long press never also
						// counts as a click.
						return true;
					}
				});

	}

	/**
	 * Cached in each cell's tag, so a recycled cell skips the findViewById lookups.
	 */
	public final class ViewHolder {// 对一个条目的所有组件进行封装
		public ImageView iv_img_cat;
		public TextView tv_cat_tile;
		public TextView tv_cat_count;
	}

	// 刷新GridView列表
	protected synchronized void refreshGridView() {
		// Code 3 is sent only when the info was loaded; a null result leaves the adapter empty and
		// reports only to standard output.
		mGridInfo = Protocals.getInstance(mResources).getCategoryInfos(
				mCurURL);
		if (mGridInfo == null) {
			System.out.println("mGridinfo is null");
		} else {
			myHandler.sendEmptyMessage(3);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		System.out.println("onPostCreate......");
		// Messages queue on the main thread in call order. At launch the queue holds 1 from
		// onStart, then 2 from here and 2 from onResume, so the dialog is shown and then
		// dismissed; 3 from refreshGridView arrives when loading finishes.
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

	// 内部类
	class LocalRunnable implements Runnable {

		@Override
		public void run() {
			refreshGridView();
		}

	}

	// 内部类
	class MyHandler extends Handler {

		// 接收并处理消息
		@Override
		public void handleMessage(Message msg) {
			// Codes: 1 shows the dialog, 2 dismisses it, 3 refreshes the grid, 4 puts a downloaded
			// bitmap into its ImageView, 5 starts a cell's loading animation.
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
			case 3:
				mAdapter.notifyDataSetChanged();
				break;

			case 4:
				MyObject mi = (MyObject) msg.obj;
				if (!mi.url.equals(mi.iv.getTag())) {
					break;
				}
				AnimationDrawable anim = (AnimationDrawable) mi.iv
						.getBackground();
				// The frame animation started by code 5 is stopped before the bitmap replaces it.
				if (anim.isRunning()) {
					anim.stop();
				}
				if (mi.bmp != null) {
					mi.iv.setImageBitmap(mi.bmp);
					// The reference is dropped after use, so the message object no longer holds
					// the bitmap.
					mi.bmp = null;
				} else {
					// A failed download lets the next bind try again.
					mi.iv.setTag(null);
				}

				break;

			case 5:
				ViewHolder vh = (ViewHolder) msg.obj;
				AnimationDrawable frameanim = (AnimationDrawable) vh.iv_img_cat
						.getBackground();
				if (frameanim != null) {
					frameanim.start();
				}

				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}

	class MyObject {
		Bitmap bmp;
		ImageView iv;
		String url;

	}

	private int getSize() {
		// Returns 0 until the info and its list exist, so the grid has no rows before loading
		// finishes.
		return mGridInfo != null && mGridInfo.list != null ? mGridInfo.list
				.size() : 0;
	}

	private Protocals.CategoryInfo getElement(int iPos) {
		return mGridInfo.list.get(iPos);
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
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			if (convertView == null) {
				holder = new ViewHolder();

				convertView = LayoutInflater.from(CategoryActivity.this)
						.inflate(R.layout.grid_item, null);

				holder.iv_img_cat = (ImageView) convertView
						.findViewById(R.id.iv);
				holder.tv_cat_tile = (TextView) convertView
						.findViewById(R.id.tv_tile);
				holder.tv_cat_count = (TextView) convertView
						.findViewById(R.id.tv_num);

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Protocals.CategoryInfo Info = (Protocals.CategoryInfo) getElement(position);

			// A cell's icon is cached as ico_img/<name>.png. MyTask writes the file under the last
			// path segment of the url_ico download URL, which is the same name.
			String localIco = RingUtil.getRootPath() + "/ThirdRing/ico_img/";
			File tmpFile = new File(localIco + Info.strname + ".png");
			if (tmpFile.exists()) {
				holder.iv_img_cat.setTag(null);
				Bitmap bmp = BitmapFactory.decodeFile(localIco + Info.strname
						+ ".png"); 
				if (bmp != null) {
					holder.iv_img_cat.setImageBitmap(bmp);
				}
				// Both branches set the same title and the same count, shown in parentheses such
				// as "(12)".
				holder.tv_cat_tile.setText(Info.strname);
				holder.tv_cat_count.setText("(" + Info.strSize + ")");

			} else {
				String strico = mResources.getString(R.string.url_ico)
						+ Info.strname + ".png";
				// No second download starts while this view already waits for the same icon.
				if (!strico.equals(holder.iv_img_cat.getTag())) {
					MyTask mmytask = new MyTask(holder.iv_img_cat);
					holder.iv_img_cat.setTag(strico);
					mmytask.execute(strico);
				}
		
				holder.tv_cat_tile.setText(Info.strname);
				holder.tv_cat_count.setText("(" + Info.strSize + ")");
				// 设置加载中的动画背景
				holder.iv_img_cat.setBackgroundResource(R.anim.anim);
				Message msg = new Message();
				msg.what = 5;
				msg.obj = holder;
				myHandler.sendMessage(msg);
			}

			return convertView;
		}
	}

	class MyTask extends AsyncTask {

		private ImageView mImageView;

		public MyTask(ImageView iv) {
			this.mImageView = iv;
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

			final String strUrl = (String) params[0];
			// 最多同时下载两张图片
			synchronized (MyTask.class) {
				while (mitotals >= 2) {
					try {
						MyTask.class.wait(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				mitotals++;
			}

			// 1.下载图片
			final Bitmap btm = getHttpBitmap((String) params[0]);

			// 2.保存图片到SDcard
			String localIco = RingUtil.getRootPath() + "/ThirdRing/ico_img/";
			if (!FileUtil.fileExist(localIco)) {
				try {
					FileUtil.createFolder(localIco);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			String localFileName = (String) params[0];
			// Keeps the text after the last slash, so a URL ending in "/name.png" is saved as
			// ico_img/name.png.
			localFileName = localFileName.substring(localFileName
					.lastIndexOf("/") + 1);
			Log.v("buddhism", "localFileName =  " + localFileName);
			File file = new File(localIco + localFileName);
			try {
				// The output file is opened only after this check, so a failed download leaves no
				// file behind.
				if (btm != null) {
					FileOutputStream out = new FileOutputStream(file);
					btm.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			Log.v("buddhism", "localFilePath =  " + localIco + localFileName);

			// 3.显示图片
			new Thread(new Runnable() {
				@Override
				public void run() {
					Message msg = new Message(); // 首先定义一个Message对象
					msg.what = 4;
					MyObject ml = new MyObject();
					ml.iv = mImageView;
					ml.bmp = btm;
					ml.url = strUrl;
					msg.obj = ml;
					myHandler.sendMessage(msg);
				}
			}).start();

			synchronized (MyTask.class) {
				mitotals--;
			}

			return true;
		}

	}

	public synchronized void setListViewHeightBasedOnChildren(GridView gridview) {

		// 获取GridView对应的Adapter
		ListAdapter listAdapter = gridview.getAdapter();
		if (listAdapter != null) {
			int totalHeight = 0;

			// Counts rows for three columns, rounding up: 7 items give 7/3 = 2 plus 1 for the
			// remainder, so 3 rows, measured from items 0, 3 and 6.
			int icounts = listAdapter.getCount() / 3;
			if (listAdapter.getCount() % 3 != 0) {
				icounts++;
			}

			for (int i = 0; i < icounts; i++) {
				View listItem = listAdapter.getView(i * 3, null, gridview);
				listItem.measure(0, 0);
				totalHeight += listItem.getMeasuredHeight();
			}

			// 获取GridView的布局参数
			ViewGroup.LayoutParams params = gridview.getLayoutParams();
			// The grid's height becomes the sum of the first item of each row.
			params.height = totalHeight;

			gridview.setLayoutParams(params);
		}
	}

	// 通过HTTP下载图片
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
			// A connection that cannot be opened within ten seconds raises an IOException, and the
			// method then returns null.
			conn.setConnectTimeout(10 * 1000);
			conn.setDoInput(true);
			conn.connect();
			is = conn.getInputStream();
			// decodeStream returns null for data it cannot decode, and callers treat that the same
			// as a failed download.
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

	public void showInfoNoWifi(String msgTitle, String msgString) {

		new AlertDialog.Builder(this)
				.setTitle(msgTitle)
				.setMessage(msgString)
				.setPositiveButton(
						getResources().getString(R.string.alert_ok_button),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								finish();
							}
						}).show();
	}

	/***
	 * Starts the search activity.
	 * 
	 * @return always true
	 */
	@Override
	public boolean onSearchRequested() {
		Intent intent = new Intent();
		// Opens MyLibrary with the search action in place of the system search UI; returning true
		// marks the request as handled.
		intent.setClass(CategoryActivity.this, MyLibrary.class);
		intent.setAction(Intent.ACTION_SEARCH);
		startActivity(intent);

		return true;
	}

	// 创建菜单栏-搜索
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// One menu item, with id Menu.FIRST, which onOptionsItemSelected routes to the search
		// activity.
		menu.add(Menu.NONE, Menu.FIRST, 1, R.string.btn_search).setIcon(R.drawable.search);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case Menu.FIRST: {
			onSearchRequested();
			break;
		}
		}
		// Returns true whatever item was chosen.
		return true;
	}

	// 显示进度对话框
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

		protected void onPostExecute(String strtxt) {
			super.onPostExecute(strtxt);

		}

		@Override
		protected Object doInBackground(Object[] params) {

			// The dialog handed in is shown from doInBackground.
			if (dialogIn != null) {
				dialogIn.show();
			}
			return true;
		}

	}

}
