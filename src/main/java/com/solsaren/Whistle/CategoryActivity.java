/*
 * Shows one level of a remote category tree as a grid of icons, each with a title and a count,
 * between two banner ads. The directory URL arrives in the "currentdir" extra. refreshGridView
 * fetches that directory's listing through Protocals into mGridInfo and posts message 3 so the
 * adapter redraws. Tapping a cell builds the child URL, reads the child's index1.xml on a worker
 * thread, and opens either RingLibraryActivity or another CategoryActivity for it. Icons come from
 * a local ico_img cache or are downloaded by MyTask, then handed back to the UI thread through
 * MyHandler, which also shows and hides the loading dialog.
 */
package com.solsaren.Whistle;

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
	private String mPath = RingUtil.getRootPath() + "/ThirdRing";

	/**
	 * Loading dialog created in initView; after that it is shown or dismissed only through
	 * MyHandler messages 1 and 2.
	 */
	private ProgressDialog dialog;
	private Resources mResources;
	/**
	 * Created on the main thread along with the activity, so handleMessage runs there; worker
	 * threads and MyTask post to it whenever views must change.
	 */
	private MyHandler myHandler = new MyHandler();

	/**
	 * URL of the category being shown, read in onCreate. Children are opened by putting their own
	 * URL in the same extra.
	 */
	private String mCurURL;
	/**
	 * Listing for mCurURL; until a fetch succeeds it is null and getSize reports zero cells.
	 */
	private Protocals.MyInfo mGridInfo;

	private AdView adView1;
	private AdView adView2;
	/**
	 * URL of the most recently tapped child, written on the UI thread; each tap hands its worker
	 * thread a copy.
	 */
	private String strURLGen = "";

	private GridView mGridView;
	private MyAdapter mAdapter;
	private LocalRunnable mrunnable = new LocalRunnable();

	// number of icon downloads currently running
	private volatile int mitotals = 0;
	private final Object mTotalsLock = new Object();

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.more_ring_library);

		// Each banner goes into its own layout slot, one above the grid and one below, and
		// requests an ad at once.
		adView1 = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID_TOP");
		RelativeLayout layout1 = (RelativeLayout) findViewById(R.id.gridview_layout_top);
		layout1.addView(adView1);
		adView1.loadAd(new AdRequest());

		adView2 = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID_BOTTOM");
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.gridview_layout_bot);
		layout.addView(adView2);
		adView2.loadAd(new AdRequest());

		// Creates the dialog and the adapter that messages 1, 2 and 3 act on, so it has to run
		// before any of those messages are posted.
		initView();

		AnimationSet animationset = new AnimationSet(true);
		Animation aa;
		aa = new AlphaAnimation(0, 1);
		aa.setDuration(100);
		animationset.addAnimation(aa);
		// Moves the grid from one own-height above its place (Y from -1 to 0 relative to itself)
		// down to its place over 1500 ms.
		Animation mytranslateanimation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF,
				0, TranslateAnimation.RELATIVE_TO_SELF, -1,
				TranslateAnimation.RELATIVE_TO_SELF, 0);
		mytranslateanimation.setDuration(1500);
		animationset.addAnimation(mytranslateanimation);
		findViewById(R.id.gridview).startAnimation(animationset);

		mResources = this.getResources();
		// Requires a "currentdir" extra, which the click listener below always supplies when it
		// opens a child category.
		mCurURL = this.getIntent().getExtras().getString("currentdir");

		// Fetches the listing on a worker thread; message 3 is queued once it arrives.
		new Thread(mrunnable).start();
	}

	protected void initView() {
		dialog = new ProgressDialog(this);
		String strText = getResources().getString(R.string.txt_loading);
		dialog.setMessage(strText);
		dialog.show();

		mGridView = (GridView) this.findViewById(R.id.gridview);
		mAdapter = new MyAdapter();
		mGridView.setAdapter(mAdapter);

		AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view, int position,
					long id) {
				// With no network the tap only shows the alert, and its OK button finishes this
				// activity.
				Boolean bConn = WifiUtil.isNetworkAvailable(CategoryActivity.this);

				if (bConn) {
					myHandler.sendEmptyMessage(1);
					// Appends the tapped entry's name to the listing's parent dir. For example,
					// parent "Pop" and name "Rock" give url_root + "Pop/Rock".
					strURLGen = mResources.getString(R.string.url_root)
							+ mGridInfo.strparentdir + "/"
							+ mGridInfo.list.get(position).strname;
					final String strURLChild = strURLGen;

					// The child index is read off the UI thread, and startActivity is called from
					// that same worker thread.
					new Thread(new Runnable() {
						public void run() {
							Intent intent = new Intent();
							String strcontent = null;
							Bundle bundle = new Bundle();
							bundle.putString("currentdir", strURLChild);

							intent.putExtras(bundle);
							Log.v("zxl", "_____________1 called ");
							strcontent = Protocals
									.getWebContent(strURLChild + "/index1.xml");
							Log.v("zxl", "_____________2 called ");
							// If the index cannot be fetched, no activity is started and the
							// dialog is dismissed.
							if (strcontent == null) {
								myHandler.sendEmptyMessage(2);
								return;
							}
							// a category holding files opens the ring list, otherwise another category grid
							if (strcontent.indexOf("<Type>File</Type>") != -1) {
								System.out.println("this is file!");
								intent.setClass(CategoryActivity.this, RingLibraryActivity.class);
							} else {
								System.out.println("this is folder!");
								intent.setClass(CategoryActivity.this, CategoryActivity.class);
							}
							Log.v("zxl", "_____________3 called ");
							startActivity(intent);
							Log.v("zxl", "_____________3 called ");
						}
					}).start();

				} else {
					showInfoNoWifi(getString(R.string.txt_wifi_none_title),
							getString(R.string.txt_no_wifi_connection));
				}

			}
		};
		mGridView.setOnItemClickListener(listener);

		// Returning true consumes the long press, so it does not also trigger the item click.
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView parent, View view,
					int position, long id) {

				return true;
			}

		});
	}

	/**
	 * Synchronized on the activity so refreshes do not overlap. A null listing posts nothing, so
	 * the adapter is not notified.
	 */
	protected synchronized void refreshGridView() {
		mGridInfo = Protocals.getInstance(mResources).getCategoryInfos(
				mCurURL);

		if (mGridInfo == null) {
			System.out.println("mGridinfo is null");
		} else {
			myHandler.sendEmptyMessage(3);
		}
	}

	/**
	 * Wraps refreshGridView as a Runnable; onCreate runs it on a worker thread.
	 */
	class LocalRunnable implements Runnable {
		@Override
		public void run() {
			refreshGridView();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		System.out.println("onPostCreate......");
		// Messages after create are handled in the order 1 (onStart), 2 (here), 2 (onResume),
		// so the dialog ends dismissed; message 3 arrives whenever the listing has been fetched.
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

	/**
	 * Gives the adapter its cell count, which is zero while the listing or its list is missing.
	 */
	private int getSize() {
		if (mGridInfo == null)
			return 0;
		else if (mGridInfo.list == null)
			return 0;
		return mGridInfo.list.size();
	}

	/**
	 * Has no bounds or null check, so callers must pass positions below getSize().
	 */
	private Protocals.CategoryInfo getElement(int iPos) {
		return mGridInfo.list.get(iPos);
	}

	/**
	 * Sets the grid's layout height to the summed row heights so that every row fits; does nothing
	 * when the grid has no adapter.
	 */
	public synchronized void setListViewHeightBasedOnChildren(GridView gridview) {
		ListAdapter listAdapter = gridview.getAdapter();
		if (listAdapter == null) {
			return;
		}
		// three items per row; measure the first item of each row
		int totalHeight = 0;
		// Rounds the row count up. For example, 7 items give 2 + 1 = 3 rows, measuring positions
		// 0, 3 and 6.
		int icounts = listAdapter.getCount() / 3;
		if ((listAdapter.getCount() % 3) != 0)
			icounts += 1;

		for (int i = 0; i < icounts; i++) {
			View listItem = listAdapter.getView(i * 3, null, gridview);
			// measure(0, 0) passes UNSPECIFIED for both dimensions, so each item reports its
			// natural height.
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = gridview.getLayoutParams();
		params.height = totalHeight;
		gridview.setLayoutParams(params);
	}

	/**
	 * Downloads and decodes an image with a 10-second connect timeout. Returns null on I/O errors,
	 * and also when BitmapFactory cannot decode the bytes.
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
			conn = (HttpURLConnection) myFileUrl.openConnection();
			conn.setConnectTimeout(10000);
			conn.setDoInput(true);
			conn.connect();
			is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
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
	 * Message codes: 1 shows the dialog, 2 dismisses it, 3 refreshes the grid, 4 puts a downloaded
	 * bitmap into its ImageView and stops the loading animation, and 5 starts that animation.
	 */
	class MyHandler extends Handler {
		public MyHandler() {
		}

		@Override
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
			case 3:
				mAdapter.notifyDataSetChanged();
				break;
			case 4:
				MyObject obj = (MyObject) msg.obj;

				// Expects the frame animation that getView set as the background before the
				// download began.
				AnimationDrawable frameAnimation = (AnimationDrawable) obj.iv
						.getBackground();
				if (frameAnimation.isRunning()) {
					frameAnimation.stop();
				}
				if (obj.bmp != null && obj.url.equals(obj.iv.getTag())) {
					obj.iv.setImageBitmap(obj.bmp);
					// Dropping the reference here leaves the ImageView as the bitmap's only
					// holder.
					obj.bmp = null;
				} else if (obj.url.equals(obj.iv.getTag())) {
					// The download failed, so the next bind of this view tries again.
					obj.iv.setTag(null);
				}
				break;
			case 5:
				ViewHolder holder1 = (ViewHolder) msg.obj;
				AnimationDrawable frameAnimation1 = (AnimationDrawable) holder1.iv_img_cat
						.getBackground();
				if (frameAnimation1 != null) {
					frameAnimation1.start();
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Downloads the icon URL passed as params[0], stores it as a PNG under ico_img, and posts
	 * message 4 so the bound ImageView gets the bitmap.
	 */
	class MyTask extends AsyncTask {
		private ImageView mImageView;

		public MyTask(ImageView iv) {
			mImageView = iv;
		}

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
			synchronized (mTotalsLock) {
				while (mitotals >= 2) {
					try {
						// Waits until a finished download frees a slot.
						mTotalsLock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				mitotals++;
			}
			final Bitmap bmp = getHttpBitmap((String) params[0]);

			// Creates the cache folder on first use; if that fails, the failure is only logged.
			String localIco = RingUtil.getRootPath() + "/ThirdRing/ico_img/";
			if (!FileUtil.fileExist(localIco)) {
				try {
					FileUtil.createFolder(localIco);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}


			// Names the file after the text following the URL's last slash. For example, a URL
			// ending in "/Pop.png" is stored as ico_img/Pop.png, which is the name getView checks
			// for.
			String localFileName = (String) params[0];
			localFileName = localFileName.substring(localFileName
					.lastIndexOf("/") + 1);
			Log.v("zxl", "localFileName =  " + localFileName);

			File file = new File(localIco + localFileName);
			FileOutputStream fos;
			// A failed download caches nothing, but message 4 is still sent so the loading
			// animation stops.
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

			// The message is posted from a separate thread; the Handler delivers it on the UI
			// thread.
			final String strUrl = (String) params[0];
			new Thread(new Runnable() {
				public void run() {
					Message msg = new Message();
					msg.what = 4;

					MyObject obj = new MyObject();
					obj.iv = mImageView;
					obj.bmp = bmp;
					obj.url = strUrl;
					msg.obj = obj;

					myHandler.sendMessage(msg);
				}
			}).start();

			synchronized (mTotalsLock) {
				mitotals--;
				mTotalsLock.notifyAll();
			}
			return true;
		}
	}

	/**
	 * Carries the target view, its bitmap and the icon URL for message 4.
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
			return CategoryActivity.this.getElement(iIndex);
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
				convertView = LayoutInflater.from(CategoryActivity.this).inflate(
						R.layout.grid_item, null);
				holder.iv_img_cat = (ImageView) convertView.findViewById(R.id.iv);
				holder.tv_cat_tile = (TextView) convertView
						.findViewById(R.id.tv_tile);
				holder.tv_cat_count = (TextView) convertView
						.findViewById(R.id.tv_num);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Protocals.CategoryInfo elem = getElement(position);
			Bitmap bmp;
			String localIco = RingUtil.getRootPath() + "/ThirdRing/ico_img/";

			// use the cached icon if present, otherwise download it while showing an animation
			File file = new File(localIco + elem.strname + ".png");
			boolean btest = file.exists();
			if (btest) {
				holder.iv_img_cat.setTag(null);
				bmp = BitmapFactory.decodeFile(localIco + elem.strname + ".png");
				if (bmp != null) {
					holder.iv_img_cat.setImageBitmap(bmp);
				}
				holder.tv_cat_tile.setText(elem.strname);
				holder.tv_cat_count.setText("(" + elem.strSize + ")");
			} else {
				String strico = mResources.getString(R.string.url_ico) + elem.strname
						+ ".png";
				// A view already loading this icon starts no second download.
				if (!strico.equals(holder.iv_img_cat.getTag())) {
					holder.iv_img_cat.setTag(strico);
					MyTask myTask = new MyTask(holder.iv_img_cat);
					Object[] arrObjects = { strico };
					myTask.execute(arrObjects);
				}

				holder.tv_cat_tile.setText(elem.strname);
				holder.tv_cat_count.setText("(" + elem.strSize + ")");
				// Sets the animation background before message 5 is posted, so the handler finds
				// an AnimationDrawable to start.
				holder.iv_img_cat.setBackgroundResource(R.anim.anim);
				Message msgg = new Message();
				msgg.what = 5;
				msgg.obj = holder;

				myHandler.sendMessage(msgg);
			}
			return convertView;
		}
	}

	/**
	 * Keeps a cell's three child views in its tag, so findViewById runs only when the cell is
	 * inflated.
	 */
	public final class ViewHolder {
		public ImageView iv_img_cat;
		public TextView tv_cat_tile;
		public TextView tv_cat_count;
	}

	public void showInfoNoWifi(String msgTitle, String msgString) {
		new AlertDialog.Builder(CategoryActivity.this)
				.setTitle(msgTitle)
				.setMessage(msgString)
				.setPositiveButton(
						getResources().getString(R.string.alert_ok_button),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								CategoryActivity.this.finish();
							}
						}).show();
	}

	/**
	 * Replaces the default search UI by opening MyLibrary with ACTION_SEARCH, and reports the
	 * request as handled.
	 */
	public boolean onSearchRequested() {
		Intent intent = new Intent();
		intent.setClass(this, MyLibrary.class);
		intent.setAction(Intent.ACTION_SEARCH);
		startActivity(intent);

		return true;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 1 is the id that onOptionsItemSelected routes to onSearchRequested.
		menu.add(0, 1, 1, R.string.btn_search).setIcon(R.drawable.search);

		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case 1:
			onSearchRequested();
			break;
		default:
			break;
		}
		// Returns true for every item, so every selection counts as handled.
		return true;
	}

	class ShowDialog extends AsyncTask {
		private ProgressDialog dialogIn;

		public ShowDialog(ProgressDialog dialog) {
			dialogIn = dialog;
		}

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
			if (dialogIn != null) {
				dialogIn.show();
			}

			return true;
		}
	}
}
