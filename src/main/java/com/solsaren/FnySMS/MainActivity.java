/*
 * Lists the audio files in a ThirdRing/Audio folder under RingUtil's root path, newest first and
 * five per page, and lets the user play or stop each one or, from a popup menu, set it as
 * ringtone, alarm, notification or contact ringtone, or delete it. On first run, InitPackage
 * copies the bundled assets onto storage and writes a mark file so the copy is not repeated.
 * getLocalRings fills mList and miPageTotal, updateView then clamps miPageIndex against that
 * total, and the adapter serves one page slice of mList, so these three always run in that order.
 * Playback goes through a fresh playAudioTask per click that owns its own MediaPlayer, while the
 * activity's mMediaPlayer only measures durations for the rows. The "more" button downloads a zip
 * on a background thread and opens CategoryActivity, and the search button opens MyLibrary.
 */
package com.solsaren.FnySMS;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.ralvilin.util.Download;
import com.ralvilin.util.FileUtil;
import com.ralvilin.util.OtherUtil;
import com.ralvilin.util.RingInfo;
import com.ralvilin.util.RingUtil;
import com.ralvilin.util.WifiUtil;
import com.solsaren.EffectCar.ChooseContactActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

public class MainActivity extends Activity {

	private Button mBtnMore;
	private Button mBtnSearch;

	private ListView mLvRing;
	private ImageButton mBtnPrev;
	private ImageButton mBtnNext;
	/**
	 * Stays false until the first onResume, which follows onCreate's own load, so only later
	 * resumes reload the list.
	 */
	private boolean mbResume = false;
	// ================= paging =================
	/* record current page number */
	private int miPageIndex = 0;
	/* record page total number */
	private int miPageTotal = 0;
	// ================= paging =================
	private static final int NUMPERPAGE = 5;// 演示大小 设置每页显示的记录数

	private ProgressDialog dialog;
	/**
	 * Set to true by stopRingPlay and the delete action; MyPlayerRunnable reads it to resume
	 * mMediaPlayer instead of loading mStrCurFile again.
	 */
	private boolean mbPause = false;
	/**
	 * Set when copying an asset fails, which keeps InitPackage from writing the first-run mark
	 * file.
	 */
	private boolean mbReleaseFailed = false;
	/**
	 * Path of the row whose play button was pressed last; playAudioTask reads this field on its
	 * background thread.
	 */
	private String mStrCurFile;

	/**
	 * Holds every file of the folder, across all pages; getElement and getSize work on a five-row
	 * slice of it chosen by miPageIndex.
	 */
	private ArrayList<RingInfo> mList = new ArrayList<RingInfo>();
	private MyAdapter mAdapter = new MyAdapter();
	/**
	 * Used by getCurPlayerDuration to read each row's length and stopped in onStop and onDestroy;
	 * the audible playback runs in playAudioTask's own player.
	 */
	private MediaPlayer mMediaPlayer = new MediaPlayer();
	private MyHandler mHandler = new MyHandler();
	private QuickActionActivity mQuickAction = null;
	/**
	 * Reloads the list from disk on the calling thread; used on later resumes and after a delete.
	 */
	private LocalRunnable runnable = new LocalRunnable();
	// ---------------- ad block ---------------
	private AdView adView;

	// ---------------- ad block ---------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_rings);

		this.dialog = new ProgressDialog(this);
		String strText = getResources().getString(R.string.txt_loading);
		this.dialog.setMessage(strText);

		// Runs before the list is read so that files copied on first run are already in the folder
		// getLocalRings scans.
		InitPackage();

		// ------del ringtone_xml.zip
		String zipFile = RingUtil.getZipFilePath();
		// The "more" button only downloads the zip when it is absent, so deleting it here makes
		// the first press after each launch fetch a new copy.
		FileUtil.delFile(zipFile);

		// ------del cache
		String zipFold = RingUtil.getTempPath() + "ringtone_xml";
		try {
			// Clears the cached ringtone_xml folder; a failure is only printed and startup goes
			// on.
			FileUtil.delAllFile(zipFold);
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// ---------------- ad block ---------------
		adView = new AdView(MainActivity.this, AdSize.BANNER,
				"YOUR_ADMOB_PUBLISHER_ID");
		// The ad banner is added to the top layout before the list is set up.
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.gridview_layout_top);
		layout.addView(adView);
		adView.loadAd(new AdRequest());
		// ---------------- ad block ---------------

		initView();

		// The adapter is attached while mList is still empty; getSize then reports zero rows until
		// the list is loaded.
		mLvRing.setAdapter(mAdapter);

		String strStatus = Environment.getExternalStorageState();

		// Read-only and shared storage show an alert whose OK button finishes the activity, and
		// the list is not loaded.
		if (strStatus.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			showFinalAlert(getResources().getText(R.string.sdcard_readonly));
		} else if (strStatus.equals(Environment.MEDIA_SHARED)) {
			showFinalAlert(getResources().getText(R.string.sdcard_shared));
		} else {
			// Any other non-mounted state shows the same kind of alert but still falls through to
			// loading the list behind it.
			if (!strStatus.equals(Environment.MEDIA_MOUNTED)) {
				showFinalAlert(getResources().getText(R.string.no_sdcard));
			}

			// ----------- first dir --------------
			try {
				// Any loading error is only logged, leaving an empty list and hidden paging
				// buttons.
				getLocalRings();
				updateView();
			} catch (Exception localException) {
				Log.e("zxl", "getLocalRings failed", localException);
			}
		}

	}

	/* 创建警告对话框 */
	private void showFinalAlert(CharSequence paramCharSequence) {
		// Not cancelable, so the only way out is OK, which finishes the activity.
		new AlertDialog.Builder(this)
				.setTitle(getResources().getText(R.string.alert_title_failure))
				.setMessage(paramCharSequence)
				.setPositiveButton(R.string.alert_ok_button,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface paramInterface,
									int paramInt) {
								finish();
							}
						}).setCancelable(false).show();
	}

	@Override
	protected void onDestroy() {
		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}

		// Released after stopping; mMediaPlayer cannot be used again after this, so nothing may
		// touch it later in the lifecycle.
		mMediaPlayer.release();

		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stops the task-based playback so audio does not continue while the activity is in the
		// background.
		stopRingPlay();

	}

	@Override
	protected void onResume() {

		// The first resume comes straight after onCreate, which has already loaded the list; later
		// resumes reload it to pick up files changed while away.
		if (mbResume) {
			runnable.run();
		} else {
			mbResume = true;
		}

		// Hides the progress dialog that the "more" button shows before it starts
		// CategoryActivity.
		if (dialog != null) {
			dialog.dismiss();
		}

		super.onResume();
	}

	/**
	 * getLocalRings recomputes miPageTotal first, so updateView clamps the page index against the
	 * new total before the adapter redraws.
	 */
	protected void refreshListView() {
		getLocalRings();
		updateView();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * init view
	 */
	private void initView() {
		mBtnPrev = (ImageButton) findViewById(R.id.btn_prev);
		mBtnNext = (ImageButton) findViewById(R.id.btn_next);
		mBtnMore = (Button) findViewById(R.id.btn_more);
		mBtnSearch = (Button) findViewById(R.id.btn_search);
		mLvRing = (ListView) findViewById(R.id.lv_ring);

		mBtnPrev.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {

				// Playback is stopped before the page changes, since the playing row's position
				// would point at another file on the new page.
				stopRingPlay();

				// The button is hidden on page 0, and updateView clamps the index again in any
				// case.
				miPageIndex--;
				getLocalRings();
				updateView();
				mAdapter.notifyDataSetChanged();
			}
		});

		mBtnNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				stopRingPlay();

				miPageIndex++;
				getLocalRings();
				updateView();
				mAdapter.notifyDataSetChanged();
			}
		});

		// Only logs; each row's actions go through its own buttons.
		mLvRing.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView arg0, View arg1, int arg2,
					long arg3) {

				Log.v("zxl", arg2 + "clicked!");
			}

		});

		mMediaPlayer
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer arg0) {
						try {
							// Returns mMediaPlayer to the idle state so a later setDataSource call
							// is allowed; errors are ignored.
							mMediaPlayer.reset();
						} catch (Exception e) {

						}

					}
				});

		mBtnMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				stopRingPlay();

				// --------------- check wifi connection ------------
				Boolean bConn = WifiUtil.isNetworkAvailable(MainActivity.this);
				// Without a network only an information dialog is shown and nothing is downloaded.
				if (bConn) {
					dialog.show();

					// The download blocks, so it runs off the UI thread; the next activity is
					// started from that same thread once it ends.
					new Thread(new Runnable() {

						@Override
						public void run() {
							String strZipFile = getString(R.string.url_root);

							Log.v("zxl", "strZipFile input" + strZipFile);
							// Derives the zip location from url_root: for a root "x/y/z/", the
							// trailing slash is removed to give "x/y/z", everything after the last
							// slash is cut to give "x/y/", and "ringtone_xml.zip" is appended.
							if (strZipFile.endsWith("/")) {
								strZipFile = strZipFile.substring(0,
										strZipFile.length() - 1);
							}

							strZipFile = strZipFile.substring(0,
									strZipFile.lastIndexOf("/") + 1);
							Log.v("zxl", "strZipFile output" + strZipFile);

							strZipFile += "ringtone_xml.zip";
							String strZipDest = RingUtil.getZipFilePath();

							Log.v("zxl", "strZipDest output = " + strZipDest);

							// ---------get zip from WEB
							if (!FileUtil.fileExist(strZipDest)) {
								Log.v("zxl", new Date().getTime()
										+ " getWebFile started = "
										+ strZipDest);
								MainActivity.getWebFile(strZipFile, strZipDest);
								Log.v("zxl", new Date().getTime()
										+ " getWebFile ended = "
										+ strZipDest);
							}

							Intent localIntent = new Intent(MainActivity.this,
									CategoryActivity.class);
							Bundle bundle = new Bundle();
							// CategoryActivity receives the unmodified url_root under the key
							// "currentdir".
							bundle.putString("currentdir",
									getString(R.string.url_root));

							localIntent.putExtras(bundle);
							startActivity(localIntent);

						}
					}).start();

				} else {

					showInfoNoWifi(
							getString(R.string.txt_wifi_none_title),
							getString(R.string.txt_no_wifi_connection));
				}
				// --------------- check wifi connection ------------

			}
		});
		
		mBtnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				stopRingPlay();
				
				// Opens MyLibrary with the search action instead of searching inside this
				// activity.
				Intent localIntent = new Intent(MainActivity.this,
						MyLibrary.class);
				localIntent.setAction(Intent.ACTION_SEARCH);

				startActivity(localIntent);

			}
		});

	}

	/**
	 * Deletes the destination first, so the final existence check reflects only this download;
	 * Download.run is called directly and therefore blocks the caller's thread until it returns.
	 * Returns true when the file exists afterwards.
	 */
	public static boolean getWebFile(String strURL, String strDestFile) {

		FileUtil.delFile(strDestFile);

		Log.v("zxl", "getWebContent: strURL=" + strURL);
		Log.v("zxl", "getWebContent: strDestFile=" + strDestFile);

		Download dload = new Download(0, strURL, strDestFile);
		dload.run();

		return FileUtil.fileExist(strDestFile);
	}

	public void showInfoNoWifi(String msgTitle, String msgString) {
		// The OK button only closes the dialog.
		new AlertDialog.Builder(this).setTitle(msgTitle)
				.setMessage(msgString)
				.setPositiveButton(
						getResources().getString(R.string.alert_ok_button),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
	}

	/**
	 * Clamps the page index and shows or hides the paging buttons.
	 */
	private void updateView() {

		// With an empty list miPageTotal is 0, so this sets the index to -1 and the next check
		// raises it back to 0. With 3 pages and an index of 3, it becomes 2.
		if (miPageIndex >= miPageTotal) {
			miPageIndex = miPageTotal - 1;
		}

		if (miPageIndex < 0) {
			miPageIndex = 0;
		}

		if (miPageIndex <= 0) {
			mBtnPrev.setVisibility(View.GONE);
		} else {
			mBtnPrev.setVisibility(View.VISIBLE);
		}

		// With 3 pages, index 0 shows only next, index 1 shows both, index 2 shows only prev; with
		// 0 or 1 page both stay hidden.
		if (miPageIndex < miPageTotal - 1) {
			mBtnNext.setVisibility(View.VISIBLE);
		} else {
			mBtnNext.setVisibility(View.GONE);
		}

	}

	/**
	 * 
	 * @param paramInt
	 *            listCount;
	 * @return 返回总页数;
	 */
	private int calcTotalPages(int paramInt) {
		// Ceiling division by NUMPERPAGE: 12 files give 12/5 = 2 plus 1 for the remainder, so 3
		// pages; 10 give 2; 0 give 0.
		int i = paramInt / NUMPERPAGE;
		if (paramInt % NUMPERPAGE != 0) {
			i++;
		}
		return i;
	}

	protected void getLocalRings() {

		// Cleared first, so repeated loads do not append duplicates.
		if (mList.size() > 0) {
			mList.clear();
		}

		String strDir = RingUtil.getRootPath();
		strDir += "/ThirdRing/Audio/";

		File file = new File(strDir);
		// When the folder does not exist, the list ends up empty but miPageTotal keeps the value
		// from the previous load.
		if (file.exists()) {
			File[] ringFiles = file.listFiles();
			// A folder that cannot be listed is treated as empty.
			if (ringFiles == null) {
				ringFiles = new File[0];
			}

			// Newest files come first, so page 0 shows the most recently changed ones.
			Arrays.sort(ringFiles, new sortByTime());

			for (int iIndex = 0; iIndex < ringFiles.length; iIndex++) {
				File curFile = ringFiles[iIndex];

				// Subfolders are skipped; only plain files become rows.
				if (curFile.isFile()) {
					try {

						RingInfo ringInfo = new RingInfo();
						ringInfo.strTitle = curFile.getName();
						ringInfo.strDir = curFile.getAbsolutePath();
						ringInfo.lFilesize = curFile.length();
						// true means the row shows its play button, i.e. it is not marked as
						// playing.
						ringInfo.bPlayOn = true;

						mList.add(ringInfo);
					} catch (Exception e) {
					}
				}
			}

			miPageTotal = calcTotalPages(mList.size());

			Log.v("zxl", "mList.size() = " + mList.size());
		}

	}

	/**
	 * Rows on the current page: with 12 files, page index 2 (the last) gets 12 % 5 = 2 rows and
	 * the other pages get 5; with 10 files the last page gets a full 5, because the remainder is
	 * 0.
	 */
	private int getSize() {
		int count = 0;
		if (mList != null) {
			if (mList.size() == 0) {
				count = 0;
			} else {
				if (miPageIndex >= miPageTotal - 1
						&& mList.size() % NUMPERPAGE != 0) {
					count = mList.size() % NUMPERPAGE;
				} else {
					count = NUMPERPAGE;
				}
			}
		}
		return count;
	}

	/**
	 * Maps a row position on the current page to mList: page index 2, position 1 gives element
	 * 2*5+1 = 11. Returns null for a position outside 0 to 4 or past the end of the list.
	 */
	private Object getElement(int position) {

		RingInfo checkedItem = null;
		if (mList != null && position >=0 && position < NUMPERPAGE) {
			if (miPageIndex * NUMPERPAGE + position < mList.size()) {
				checkedItem = mList.get(miPageIndex * NUMPERPAGE + position);
			}
		}

		return checkedItem;
	}

	private boolean setElement(int position, boolean bLayouton) {

		// Every row is reset to its play state first, so at most one row is marked as playing; a
		// position of -1 therefore only resets.
		for (int i = 0; i < mList.size(); i++) {
			mList.get(i).bPlayOn = true;
		}

		if (mList != null && position >= 0 && position < NUMPERPAGE) {
			if (miPageIndex * NUMPERPAGE + position < mList.size()) {
				mList.get(miPageIndex * NUMPERPAGE + position).bPlayOn = bLayouton;
			}
		}

		return true;

	}

	/**
	 * Looks up the file's MediaStore row by its _data path, first with "/mnt" put in front of the
	 * path and then with the path as given. The first column of the match is appended to the audio
	 * content URI, which ChooseContactActivity receives as the intent data; when neither query
	 * matches, a toast asks the user to try again.
	 */
	private void setContactRingtone(String path) {
		Intent intent = new Intent();
		Uri uri1;

		Cursor k1 = getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
				"_data=?", new String[] { "/mnt" + path +""}, null);
		if (k1.getCount() > 0) {
			k1.moveToFirst();
			int i1 = k1.getInt(0);
			k1.close();
			k1 = null;
			uri1 = Uri.withAppendedPath(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ""
							+ i1);

			intent.setData(uri1);
			intent.setClass(this, ChooseContactActivity.class);
			startActivity(intent);
		} else {
			k1.close();
			k1 = null;
			Cursor k2 = getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
					"_data=?", new String[] { path }, null);
			if (k2.getCount() > 0) {
				k2.moveToFirst();
				int i2 = k2.getInt(0);
				k2.close();
				k2 = null;
				uri1 = Uri.withAppendedPath(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ""
								+ i2);

				intent.setData(uri1);
				intent.setClass(this, ChooseContactActivity.class);
				startActivity(intent);
			} else {
				k2.close();
				k2 = null;
				String s1 = "File synconization ongoing and please try again!";
				Toast.makeText(this, s1, Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * sType is one of the RingtoneManager types; the row's absolute path is handed to
	 * RingUtil.setRingtone, whose result is returned.
	 */
	private boolean addAndSetRingtone(int position, int sType) {

		RingInfo localRing = (RingInfo) getElement(position);
		String strFilePath = localRing.strDir;

		return RingUtil.setRingtone(this, strFilePath, sType);
	}

	/**
	 * Prepares the file synchronously on the calling thread just to read its length, then resets
	 * the player so the next row can set a new data source. The length in milliseconds is divided
	 * by 1000 before formatting: 95000 ms becomes 95 seconds. On failure it returns "", so the row
	 * shows only the label.
	 */
	private String getCurPlayerDuration(String strMP3File) {

		try {
			mMediaPlayer.setDataSource(strMP3File);
			mMediaPlayer.prepare();
			int iDuration = mMediaPlayer.getDuration();
			mMediaPlayer.reset();

			return OtherUtil.FormatDuration(iDuration / 1000);

		} catch (IllegalStateException e) {
			mMediaPlayer.reset();
		} catch (IOException e) {
			e.printStackTrace();
			mMediaPlayer.reset();
		}

		return "";
	}

	private void onPlay(ViewHolder vh, int pos) {

		Log.v("zxl", "____________onplay start.......pos = "+pos);
		// Any earlier task is stopped first; a new task is made for each play because an AsyncTask
		// can only be executed once.
		stopRingPlay();

		pAudio = new playAudioTask();
		Object[] arrObjects = { mStrCurFile };
		pAudio.execute(arrObjects);
		
	}

	/**
	 * An overload of the lifecycle onPause that only stops playback.
	 */
	private void onPause(ViewHolder vh, int pos) {

		stopRingPlay();
	}
	
	private void onSet(ViewHolder vh, int pos) {

	}

	/**
	 * holder is a single field reused for every bound row, so after getView it points at the last
	 * row bound. The click listener compares against its button ids, which works because every row
	 * is inflated from the same layout and so has the same ids.
	 */
	class MyAdapter extends BaseAdapter {

		private ViewHolder holder;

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
			// The id is the position on the current page, not an index into mList.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// A recycled row keeps its ViewHolder in the view's tag, so lookups by id are done
			// only once per inflated row.
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = LayoutInflater.from(MainActivity.this).inflate(
						R.layout.my_rings_item, null);

				holder.iv_img = (ImageView) convertView
						.findViewById(R.id.iv_ico);
				holder.tv_title = (TextView) convertView
						.findViewById(R.id.tv_ring_title);
				holder.tv_length = (TextView) convertView
						.findViewById(R.id.tv_ring_length);
				holder.tv_size = (TextView) convertView
						.findViewById(R.id.tv_ring_size);
				holder.btn_play = (ImageButton) convertView
						.findViewById(R.id.btn_play);
				holder.btn_pause = (ImageButton) convertView
						.findViewById(R.id.btn_pause);
				holder.btn_set = (ImageButton) convertView
						.findViewById(R.id.btn_set);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// A null element leaves the row's previous content in place.
			RingInfo ring = (RingInfo) getElement(position);
			if (ring != null) {
				holder.tv_title.setText(ring.strTitle);

				// The length is measured again on each bind, which prepares the file on the UI
				// thread.
				holder.tv_length.setText(getResources().getString(
						R.string.txt_fileduration)
						+ getCurPlayerDuration(ring.strDir));

				holder.tv_size.setText(getResources().getString(R.string.txt_filesize)+OtherUtil.FormatFileSize((ring.lFilesize)));

				// A new listener is made on each bind so that it captures this row's current
				// position.
				holder.btn_set.setOnClickListener(new buttonListener(holder,
						position));

				// Only the visible button of the play/pause pair gets a listener for this
				// position.
				if (ring.bPlayOn) {
					holder.btn_play.setVisibility(View.VISIBLE);
					holder.btn_play.setOnClickListener(new buttonListener(
							holder, position));
					holder.btn_pause.setVisibility(View.GONE);
				} else {
					holder.btn_play.setVisibility(View.GONE);
					holder.btn_pause.setVisibility(View.VISIBLE);
					holder.btn_pause.setOnClickListener(new buttonListener(
							holder, position));
				}
			}

			return convertView;
		}

		/**
		 * 
		 * myButtonListener
		 */
		class buttonListener implements View.OnClickListener {
			private int position;
			private ViewHolder viewHolder;

			public buttonListener(ViewHolder vh, int pos) {
				this.viewHolder = vh;
				this.position = pos;
			}

			@Override
			public void onClick(final View view) {
				int vid = view.getId();
				
				// Play stores the file, marks this row as playing so it shows its pause button,
				// redraws, and then starts the task, which stops any earlier one.
				if (vid == holder.btn_play.getId()) {
					RingInfo ring = (RingInfo) getElement(position);
					mStrCurFile = ring.strDir;
					setElement(position, false);
					updateView();
					mAdapter.notifyDataSetChanged();
					onPlay(viewHolder, position);
				} else if (vid == holder.btn_pause.getId()) {
					// Pause marks the row as stopped and ends playback.
					setElement(position, true);
					updateView();
					mAdapter.notifyDataSetChanged();
					onPause(viewHolder, position);
				} else if (vid == holder.btn_set.getId()) {

					// Opening the menu stops any playback and resets the row, so a delete never
					// removes a file that is being played.
					if (mMediaPlayer != null) {
						stopRingPlay();
						setElement(position, true);
						updateView();
						mAdapter.notifyDataSetChanged();
					}
					// A popup that is still showing is dismissed before a new one is anchored to
					// this button.
					if (mQuickAction == null) {
						mQuickAction = new QuickActionActivity(view);
					} else {
						mQuickAction.dismiss();
						mQuickAction = new QuickActionActivity(view);
					}

					ActionItem actionItem1 = new ActionItem();
					actionItem1
							.setTitle(getResources().getString(R.string.menu_ringtone));
					actionItem1.setIcon(getResources().getDrawable(
							R.drawable.ringtone));
					actionItem1.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View paramView) {

							// Each menu item reads the row again with getElement at the time of
							// the click, using the page index of that moment.
							addAndSetRingtone(position,
									RingtoneManager.TYPE_RINGTONE);
							mQuickAction.dismiss();

						}
					});

					ActionItem actionItem2 = new ActionItem();
					actionItem2.setTitle(getResources().getString(R.string.menu_alarm));
					actionItem2.setIcon(getResources().getDrawable(
							R.drawable.alarm));
					actionItem2.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View paramView) {
							addAndSetRingtone(position,
									RingtoneManager.TYPE_ALARM);
							mQuickAction.dismiss();
						}
					});

					ActionItem actionItem3 = new ActionItem();
					actionItem3.setTitle(getResources().getString(R.string.menu_notification));
					actionItem3.setIcon(getResources().getDrawable(
							R.drawable.notification));
					actionItem3.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View paramView) {
							addAndSetRingtone(position,
									RingtoneManager.TYPE_NOTIFICATION);
							mQuickAction.dismiss();
						}
					});
					
					ActionItem actionItem4 = new ActionItem();
					actionItem4.setTitle(getResources().getString(R.string.menu_contact_ring));
					actionItem4.setIcon(getResources().getDrawable(
							R.drawable.contact));
					actionItem4.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View paramView) {

							// The absolute path is handed on; setContactRingtone then resolves it
							// to a MediaStore URI.
							RingInfo localRing = (RingInfo) getElement(position);
							String strFilePath = localRing.strDir;
							
							setContactRingtone(strFilePath);
							
							mQuickAction.dismiss();
						}
					});

					ActionItem actionItem5 = new ActionItem();
					actionItem5.setTitle(getResources().getString(R.string.menu_delete));
					actionItem5.setIcon(getResources().getDrawable(
							R.drawable.delete));
					actionItem5.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View paramView) {

							// Playback is stopped before the file is removed.
							if (pAudio != null) {
								mbPause = true;
								pAudio.StopPlay();
							}
							
							// The row is read before the list is refreshed, so ring still holds
							// the deleted file's path for the MediaStore delete below.
							RingInfo ring = (RingInfo) getElement(position);

							File file = new File(ring.strDir);
							file.delete();
							
							mQuickAction.dismiss();

							// refresh the list
							runnable.run();

							// Removes the MediaStore row whose data column matches the deleted
							// path.
							Uri uri = MediaStore.Audio.Media
									.getContentUriForPath(ring.strDir);

							String where = MediaStore.Audio.Media.DATA
									+ "=?";
							getContentResolver().delete(uri, where,
									new String[] { ring.strDir });
							
						}
					});
					
					// The items appear in this order: ringtone, alarm, notification, contact,
					// delete.
					mQuickAction.addActionItem(actionItem1);
					mQuickAction.addActionItem(actionItem2);
					mQuickAction.addActionItem(actionItem3);
					mQuickAction.addActionItem(actionItem4);
					mQuickAction.addActionItem(actionItem5);
					

					mQuickAction.show();

				}

			}
		}
	}

	public final class ViewHolder {
		public ImageView iv_img;
		public TextView tv_title;
		public TextView tv_length;
		public TextView tv_size;
		public ImageButton btn_play;
		public ImageButton btn_pause;
		public ImageButton btn_set;
	}

	/**
	 * Sorts files by last modified time, newest first.
	 */
	class sortByTime implements Comparator<File> {
		@Override
		public int compare(File f1, File f2) {
			// Returns only the sign of the difference instead of casting the long to int, which
			// could overflow for large time gaps; a newer f2 sorts it before f1.
			long ldiff = f2.lastModified() - f1.lastModified();
			if (ldiff > 0)
				return 1;
			else if (ldiff == 0)
				return 0;
			else
				return -1;
		}
	}

	class LocalRunnable implements Runnable {

		@Override
		public void run() {
			// Runs on the calling thread; it is called directly, not posted.
			refreshListView();
		}
	}

	class MyPlayerRunnable implements Runnable {

		public void run() {

			try {
				Log.v("zxl", "play run start.......");
				// When mbPause is set, it resumes mMediaPlayer without loading a new file and
				// clears the flag; otherwise it stops any current playback and loads mStrCurFile
				// afresh.
				if (mbPause) {
					Log.v("zxl", "play pause run start.......");
					mMediaPlayer.start();
					mbPause = false;
				} else {
					Log.v("zxl", "play run.......");
					if (mMediaPlayer.isPlaying()) {
						Log.v("zxl", "playing run.......");
						mMediaPlayer.stop();
						mMediaPlayer.reset();
					}

					Log.v("zxl", "src=" + mStrCurFile);
					mMediaPlayer.setDataSource(mStrCurFile);

					mMediaPlayer.prepare();
					mMediaPlayer.start();
				}

			} catch (IllegalStateException e) {
				Log.v("zxl", "play IllegalStateException.......");
				mMediaPlayer.reset();
			} catch (Exception localException) {

			}
		}
	}

	class MyHandler extends Handler {

		public MyHandler() {
		}

		@Override
		public void handleMessage(Message msg) {
			// what 0 stops and resets mMediaPlayer; what 1 expects msg.obj to be a ViewHolder and
			// shows its pause button instead of play.
			switch (msg.what) {
			case 0:
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.stop();
				}

				mMediaPlayer.reset();
				break;
			case 1:

				ViewHolder vh = (ViewHolder) msg.obj;
				vh.btn_play.setVisibility(View.GONE);
				vh.btn_pause.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}

			super.handleMessage(msg);
		}
	}	

	// listen for taping the back key
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back is consumed, so the activity only closes through the dialog's buttons.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// The if_rate resource, compared case-insensitively with "Y", chooses the rating
			// dialog over the plain quit dialog.
			if (getString(R.string.if_rate).equalsIgnoreCase("Y")) {
				quitSystem(this);
			} else {
				quitSystem();
			}

			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}

	// exit system
	public void quitSystem() {
		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.txt_quit_title))
				.setMessage(
						getResources().getString(R.string.txt_quit_body))
				.setIcon(R.drawable.icon)
				.setPositiveButton(getResources().getString(R.string.btn_yes),
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialogInterface, int i) {

								// Stops playback before finishing; the cancel button only closes
								// the dialog.
								stopRingPlay();
								finish();
							}
						})
				.setNegativeButton(getResources().getString(R.string.btn_cancel),
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialogInterface, int i) {
							}
						}).show();

	}

	// exit system
	public void quitSystem(final Context context) {

		context.getPackageManager();
		// The package name builds the market details link opened by the rate button.
		final String packagename = context.getPackageName();

		new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.txt_quit_title))
				.setMessage(
						context.getString(R.string.txt_rate))
				.setIcon(R.drawable.icon)
				.setPositiveButton(context.getString(R.string.btn_rate_quit), new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface paramDialogInterface,
							int paramInt) {
						// Both buttons end the whole process with System.exit, not only this
						// activity.
						System.exit(0);
					}
				})
				.setNegativeButton(context.getString(R.string.btn_rate),
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialogInterface, int i) {

								// Opens the store page for this package before exiting.
								Intent localIntent = new Intent(Intent.ACTION_VIEW, Uri
										.parse("market://details?id=" + packagename));
								context.startActivity(localIntent);

								System.exit(0);
							}
						}).show();
	}

	private void releaseAssetRes(String strSrcFile, String strDestFile) {

		File file = new File(strDestFile);

		// An existing destination is left untouched, so files already on storage are never
		// overwritten.
		if (!file.exists()) {
			InputStream is = null;
			OutputStream os = null;
			BufferedInputStream bis = null;
			BufferedOutputStream bos = null;
			try {
				is = getAssets().open(strSrcFile);
				bis = new BufferedInputStream(is);
				os = new FileOutputStream(strDestFile);
				bos = new BufferedOutputStream(os);
				// Copies in 1024-byte chunks and flushes after each one.
				byte[] b = new byte[1024];
				int len = 0;
				while ((len = bis.read(b)) != -1) {
					bos.write(b, 0, len);
					bos.flush();
				}
			} catch (IOException e) {
				e.printStackTrace();
				// A partly written file is removed, so that the copy is tried again on the next
				// start.
				if (file.delete()) {
					mbReleaseFailed = true;
				}
			} finally {
				// The buffered streams are closed before the raw ones, and a close failure is only
				// printed so the remaining streams still get closed.
				if (bis != null) {
					try {
						bis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (bos != null) {
					try {
						bos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

	}

	private void InitPackage() {

		String strDir;
		String strSoftFolderDir;

		// The target folders depend on the storage state: /sdcard when mounted, otherwise /data.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			strDir = "/sdcard/ThirdRing/Audio/";
			strSoftFolderDir = "/sdcard/ThirdRing/BookMark/";

		} else {
			strSoftFolderDir = "/data/ThirdRing/BookMark/";
			strDir = "/data/ThirdRing/Audio/";
		}

		// kind file mark
		FileUtil.folderExistOrCreate(strSoftFolderDir);
		// The mark file is named after the app name; its presence means the first-run copy has
		// finished.
		String strSoftMark = strSoftFolderDir
				+ getResources().getString(R.string.app_name);

		// first run ,cp sdcard
		if (!FileUtil.fileExist(strSoftMark)) {

			try {
				File file = new File(strDir);
				if (!file.exists()) {
					file.mkdirs();
				}
				// Lists the root of the assets; each entry is copied by name.
				String[] fsubFiles = getResources().getAssets().list("");

				for (int iIndex = 0; iIndex < fsubFiles.length; iIndex++) {

					// PNG assets go to ThirdRing/ico_img under RingUtil's root path, and all other
					// assets go to the audio folder.
					if (fsubFiles[iIndex].endsWith(".png")) {
						String strico = RingUtil.getRootPath()
								+ "/ThirdRing/ico_img/";

						File icoFile = new File(strico);

						if (!icoFile.exists()) {
							icoFile.mkdirs();
						}

						releaseAssetRes(fsubFiles[iIndex], strico
								+ fsubFiles[iIndex]);
						// Each copied file is sent to the media scanner so MediaStore indexes it,
						// which setContactRingtone's lookup and the delete action rely on.
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
								Uri.fromFile(new File(strico + fsubFiles[iIndex]))));
					} else {
						releaseAssetRes(fsubFiles[iIndex], strDir
								+ fsubFiles[iIndex]);
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
								Uri.fromFile(new File(strDir + fsubFiles[iIndex]))));
					}
				}
			} catch (Exception e) {
				// Any exception ends the loop, so later assets are not copied during this run.
				mbReleaseFailed = true;
				e.printStackTrace();
			}

			try {
				// not written if a copy failed, so the copy is retried on the next start
				if (!mbReleaseFailed) {
					FileUtil.createFile(strSoftMark, strSoftMark);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	class playAudioTask extends AsyncTask<Object, Integer, Object> {

		/**
		 * Guarded by this task's monitor; StopPlay and doInBackground both change it while holding
		 * that lock.
		 */
		private MediaPlayer mPlayer;
		/**
		 * Once set, doInBackground no longer hands its prepared player over or starts it.
		 */
		private boolean mStopped = false;

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		/**
		 * Holding the lock keeps this from interleaving with the swap in doInBackground. stop()
		 * can throw IllegalStateException on a player that was never started, which is ignored
		 * before the release.
		 */
		public void StopPlay() {
			synchronized (this) {
				mStopped = true;
				if (mPlayer != null) {
					try {
						mPlayer.stop();
					} catch (IllegalStateException e) {
					}
					mPlayer.release();
					mPlayer = null;
				}
			}

		};

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Runs on the UI thread before doInBackground, so mPlayer is non-null when the
			// background swap releases it, unless StopPlay has already run.
			mPlayer = new MediaPlayer();

			Log.v("zxl", "onPreExecute ");

		}

		protected void onPostExecute(String strtxt) {

		}

		@Override
		protected void onPostExecute(Object result) {
			// Only a failed play that was not stopped resets every row to its play state; -1
			// selects no row to mark as playing.
			if (Boolean.FALSE.equals(result) && !mStopped) {
				setElement(-1, true);
				mAdapter.notifyDataSetChanged();
			}
		}

		protected void onProgressUpdate(int iPercent) {

		}

		@Override
		protected Object doInBackground(Object[] arrParams) {

			Log.v("zxl", "doInBackground called" + " and input 0 = "
					+ arrParams[0]);

			MediaPlayer player = null;
			// Stays true when StopPlay wins the race, so a stopped task leaves the rows as they
			// are.
			boolean bPlayed = true;
			try {
				// A fresh player is made for each play and started from the background thread,
				// replacing the one from onPreExecute only if StopPlay has not been called
				// meanwhile; a failure makes onPostExecute show the row's play button again.
				player = new MediaPlayer();

				// Reads the field, not arrParams, so a click that changes mStrCurFile before this
				// line alters which file plays.
				player.setDataSource(mStrCurFile);
				player.prepare();
				synchronized (this) {
					if (!mStopped) {
						mPlayer.release();
						mPlayer = player;
						player = null;
						mPlayer.start();
					}
				}

			} catch (IllegalStateException e) {
				Log.v("zxl", "async play IllegalStateException.......");
				bPlayed = false;
			} catch (Exception localException) {
				bPlayed = false;
			}
			// player is still non-null here when it was not handed over, because the task was
			// stopped or preparing failed, and it is released then.
			if (player != null) {
				player.release();
			}

			// Boxed to a Boolean, which onPostExecute compares with Boolean.FALSE.
			return bPlayed;
		}

	}

	/**
	 * The most recent playback task; null until the first play, and stopRingPlay does nothing
	 * while it is null.
	 */
	private playAudioTask pAudio; 

	/**
	 * Also sets mbPause, which MyPlayerRunnable reads to resume instead of reloading.
	 */
	private void stopRingPlay() {

		if (pAudio != null) {
			mbPause = true;
			pAudio.StopPlay();
			
			Log.v("zxl", "stopRingPlay called");
		}
	}

}
