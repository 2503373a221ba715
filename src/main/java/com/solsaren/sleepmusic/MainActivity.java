/*
 * Lists the audio files in a ThirdRing/Audio folder, newest first and five to a page. Each file
 * can be previewed, set as ringtone, alarm, notification or contact ringtone, or deleted. On first
 * start InitPackage copies the bundled assets into that folder and asks the media scanner to index
 * them. onCreate then clears stale download files and fills the list. getLocalRings rebuilds
 * mList, updateView clamps miPageIndex into the page range, and MyAdapter maps row positions on
 * the current page to mList entries through getSize and getElement. Previews play inside a
 * playAudioTask, and each row's play/pause button follows the bPlayOn flag of its RingInfo.
 */
package com.solsaren.sleepmusic;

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
import com.solsaren.EffectCar.QuickActionActivity;
import com.solsaren.EffectCar.ActionItem;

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

	/**
	 * Stays false until the first onResume, so that resume skips a reload that onCreate has
	 * already done.
	 */
	private boolean mbResume = false;
	/**
	 * Zero-based page shown in the list; updateView clamps it into 0..miPageTotal-1 after every
	 * change.
	 */
	private int miPageIndex = 0;
	/**
	 * Set only by getLocalRings; if the audio folder is missing it keeps its previous value.
	 */
	private int miPageTotal = 0;
	private AdView adView;
	/**
	 * Set by stopRingPlay and the delete action; MyPlayerRunnable reads it to resume mMediaPlayer
	 * instead of loading a new file.
	 */
	private boolean mbPause = false;
	/**
	 * Set when copying an asset fails; while true, InitPackage does not write the marker file, so
	 * the copy runs again on the next start.
	 */
	private boolean mbReleaseFailed = false;

	/**
	 * Rows per page, shared by calcTotalPages, getSize, getElement and setElement to map row
	 * positions to mList indexes.
	 */
	private final static int NUMPERPAGE = 5;

	/**
	 * Every file in the audio folder, sorted newest first; each page is a window of NUMPERPAGE
	 * entries into it.
	 */
	private ArrayList<RingInfo> mList = new ArrayList<RingInfo>();
	private MyAdapter mAdapter = new MyAdapter();
	/**
	 * Used by getCurPlayerDuration to read durations, and by MyPlayerRunnable, MyHandler and the
	 * lifecycle methods; preview playback in playAudioTask uses its own players.
	 */
	private MediaPlayer mMediaPlayer = new MediaPlayer();
	
	private ImageButton mBtnPrev;
	private ImageButton mBtnNext;

	private Button mBtnMore; // category
	private Button mBtnSearch;
	private ListView mLvRing;

	private MyHandler mHandler = new MyHandler();

	private QuickActionActivity mQuickAction = null;
	/**
	 * Reloads the list; callers invoke run() directly, so it executes at once on the calling
	 * thread rather than being posted.
	 */
	private LocalRunnable runnable = new LocalRunnable();

	// sd卡中音频文件的全路径
	private String mStrCurFile;
	/**
	 * Shown while the More button fetches the category zip, and dismissed in onResume.
	 */
	private ProgressDialog dialog;

	/**
	 * Most recently started preview task, or null before the first play; stopRingPlay and the
	 * delete action stop it.
	 */
	private playAudioTask pAudio;

	// 头定义
	public final class ViewHolder {
		/**
		 * Child views of one my_rings_item row, stored as the row's tag by getView so a recycled
		 * row skips findViewById.
		 */
		public ImageView iv_img;
		public TextView tv_title;
		public TextView tv_length;
		public TextView tv_size;
		public ImageButton btn_play;
		public ImageButton btn_pause;
		public ImageButton btn_set;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_rings);

		// The dialog is only built here; it is shown only by the More button.
		dialog = new ProgressDialog(this);
		String strText = getResources().getString(R.string.txt_loading);
		dialog.setMessage(strText);

		// Runs before getLocalRings so that on first launch the bundled files already sit in the
		// audio folder when it is scanned.
		InitPackage();

		// The More button downloads only when this zip is absent, so deleting it here makes each
		// launch fetch a fresh copy once.
		String zipFile = RingUtil.getZipFilePath();
		FileUtil.delFile(zipFile);
		
		// The extracted copy is removed as well; an IOException is only logged and start-up
		// continues.
		String zipFold = RingUtil.getTempPath() + "ringtone_xml";
		try {
			FileUtil.delAllFile(zipFold);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		// Create the adView
		adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");

		// Lookup the layout that hosts the banner
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.gridview_layout_top);
		// Add the adView to it
		layout.addView(adView);
		// Initiate a generic request to load it with an ad
		adView.loadAd(new AdRequest());

		// initView assigns mLvRing, so it must run before the adapter is attached.
		initView();
		mLvRing.setAdapter(mAdapter);

		// Read-only and shared states show a fatal alert and skip loading; any other unmounted
		// state still shows the alert but then tries to load anyway.
		String strStatus = Environment.getExternalStorageState();
		/* Exam SDCard */
		if (strStatus.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			showFinalAlert(getResources().getText(R.string.sdcard_readonly));
		} else if (strStatus.equals(Environment.MEDIA_SHARED)) {
			showFinalAlert(getResources().getText(R.string.sdcard_shared));
		} else {
			if (!strStatus.equals(Environment.MEDIA_MOUNTED)) {
				showFinalAlert(getResources().getText(R.string.no_sdcard));
			}
			// Any exception while loading ends onCreate silently, leaving the list empty.
			try {
				getLocalRings();
				updateView();
			} catch (Exception e) {
				return;
			}
		}
	} // onCreate

	/**
	 * The dialog cannot be cancelled, so its only exit is OK, which finishes the activity.
	 */
	private void showFinalAlert(CharSequence message) {
		new AlertDialog.Builder(this).setTitle(
				getResources().getText(R.string.alert_title_failure)).setMessage(
				message).setPositiveButton(R.string.alert_ok_button,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				}).setCancelable(false).show();
	}

	@Override
	protected void onDestroy() {
		// Stops and releases the shared player; it must not be used after this.
		if (mMediaPlayer.isPlaying())
			mMediaPlayer.stop();
		mMediaPlayer.release();
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Only the shared player is stopped here; the preview task was already stopped by onPause.
		if (null != mMediaPlayer && mMediaPlayer.isPlaying())
			mMediaPlayer.stop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopRingPlay();
	}

	@Override
	protected void onResume() {
		// The first resume follows onCreate's own load; later resumes reload the folder to show
		// files added or removed while the activity was hidden.
		if (false == mbResume) {
			mbResume = true;
		} else {
			runnable.run();
		}
		if (null != dialog)
			dialog.dismiss();
		super.onResume();
	}

	// 刷新本地铃声列表
	protected void refreshListView() {
		// Order matters: reload the files, clamp the page index against the new total, then
		// redraw.
		getLocalRings();
		updateView();
		mAdapter.notifyDataSetChanged();
	}

	private void initView() {
		mBtnPrev = (ImageButton) findViewById(R.id.btn_prev);
		mBtnNext = (ImageButton) findViewById(R.id.btn_next);
		mBtnMore = (Button) findViewById(R.id.btn_more);
		mBtnSearch = (Button) findViewById(R.id.btn_search);
		mLvRing = (ListView) findViewById(R.id.lv_ring);

		// Playback is stopped before paging because row positions map to different files on the
		// new page; the folder is re-read, which also resets every row to its play button.
		mBtnPrev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopRingPlay();
				miPageIndex--;
				getLocalRings();
				updateView();
				mAdapter.notifyDataSetChanged();
			}
		});

		mBtnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopRingPlay();
				miPageIndex++;
				getLocalRings();
				updateView();
				mAdapter.notifyDataSetChanged();
			}
		});

		// Row clicks are only logged; all actions go through the buttons inside each row.
		mLvRing.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Log.v("ringlog", arg2 + "clicked!");
			}
		});

		// Returns the shared player to the idle state after playback, so the next setDataSource
		// call is allowed.
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer arg0) {
				try {
					mMediaPlayer.reset();
				} catch (Exception E) {
				}
			}
		});

		// With a network, shows the loading dialog and moves the work to a thread, because
		// getWebFile runs the download on its calling thread.
		mBtnMore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				stopRingPlay();
				Boolean bConn = WifiUtil.isNetworkAvailable(MainActivity.this);
				if (bConn) {
					dialog.show();
					new Thread(new Runnable() {
						public void run() {
							String strZipFile = getString(R.string.url_root);
							Log.v("ringlog", "strZipFile input" + strZipFile);

							// Builds the zip URL one folder above url_root: for example,
							// ".../a/b/" loses its trailing slash to become ".../a/b", is cut
							// after its last slash to ".../a/", and ends as
							// ".../a/ringtone_xml.zip".
							if (strZipFile.endsWith("/")) {
								strZipFile = strZipFile.substring(0, strZipFile.length() - 1);
							}
							strZipFile = strZipFile.substring(0, strZipFile.lastIndexOf("/")+1);
							Log.v("ringlog", "strZipFile output" + strZipFile);
							strZipFile = strZipFile + "ringtone_xml.zip";
							String strZipDest = RingUtil.getZipFilePath();
							Log.v("ringlog", "strZipDest output = " + strZipDest);
							// The download is skipped when the zip is already present; onCreate
							// deletes it, so this fetches at most once per launch.
							if (!FileUtil.fileExist(strZipDest)) {
								Log.v("ringlog", (new Date()).getTime() + " getWebFile started = " + strZipDest);
								getWebFile(strZipFile, strZipDest);
								Log.v("ringlog", (new Date()).getTime() + " getWebFile ended = " + strZipDest);
							}

							// The category screen opens from the worker thread whether or not the
							// download succeeded, and it receives the unmodified url_root as its
							// current directory.
							Intent localIntent = new Intent(MainActivity.this,
									CategoryActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("currentdir",
									getString(R.string.url_root));
							localIntent.putExtras(bundle);
							startActivity(localIntent);
						}
					}).start();

				} else {
					// Without a network, only an informational dialog is shown.
					showInfoNoWifi(getString(R.string.txt_wifi_none_title),
							getString(R.string.txt_no_wifi_connection));
				}

			}
		});

		mBtnSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopRingPlay();
				// Opens the library screen with the search action set on the intent.
				Intent intent = new Intent(MainActivity.this, MyLibrary.class);
				intent.setAction("android.intent.action.SEARCH");
				startActivity(intent);
				
			}
		});
		
	}

	// get webfile and save to local storage
	public static boolean getWebFile(String strURL, String strDestFile) {
		// Deleting the destination first makes the returned flag reflect only this download: true
		// when the file exists after Download.run returns.
		FileUtil.delFile(strDestFile);
		Log.v("ringlog", "getWebContent: strURL=" + strURL);
		Log.v("ringlog", "getWebContent: strDestFile=" + strDestFile);
		Download dload = new Download(0, strURL, strDestFile);
		dload.run();
		return FileUtil.fileExist(strDestFile);
	}
	
	public void showInfoNoWifi(String msgTitle, String msgString) {
		// The OK button does nothing beyond closing the dialog.
		new AlertDialog.Builder(this).setTitle(msgTitle).setMessage(msgString)
				.setPositiveButton(
						getResources().getString(R.string.alert_ok_button),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						}).show();
	}

	class sortByTime implements Comparator<File> {
		public int compare(File lhs, File rhs) {

			// Newest first: the later file gives a negative difference and sorts first. For
			// example, lhs modified at 2000 and rhs at 1000 gives -1000, so the method returns -1.
			// The long difference is mapped to ±1 rather than cast to int.
			long ldiff = Long.valueOf(rhs.lastModified()) - Long.valueOf(lhs.lastModified());
			if (ldiff > 0) {
				return 1;
			} else if (ldiff == 0) {
				return 0;
			} else {
				return -1;
			}
		}
	}

	private void updateView() {
		// With miPageTotal 3 and index 5, the index becomes 2; Prev is shown and Next is hidden.
		// With no pages, the index drops to -1 and is then raised to 0, and both buttons hide.
		if (miPageIndex >= miPageTotal)
			miPageIndex = miPageTotal - 1;
		if (miPageIndex < 0)
			miPageIndex = 0;

		if (miPageIndex <= 0) {
			mBtnPrev.setVisibility(View.GONE);
		} else {
			mBtnPrev.setVisibility(View.VISIBLE);
		}
		if (miPageIndex < miPageTotal - 1) {
			mBtnNext.setVisibility(View.VISIBLE);
		} else {
			mBtnNext.setVisibility(View.GONE);
		}
	}

	/**
	 * 计算页数
	 */
	private int calcTotalPages(int paramInt) {
		// Ceiling division: 12 files give 12/5 = 2 with remainder 2, so 3 pages; 0 files give 0
		// pages.
		int iPages = paramInt / NUMPERPAGE;
		if (paramInt % NUMPERPAGE != 0) {
			iPages += 1;
		}
		return iPages;
	}

	// 获取铃声列表
	protected void getLocalRings() {

		// Rebuilds mList from scratch; if the folder is missing, the list stays empty and
		// miPageTotal keeps its old value.
		if (mList.size() > 0) {
			mList.clear();
		}

		String strDir = RingUtil.getRootPath();
		strDir += "/ThirdRing/Audio/";

		File file = new File(strDir);
		if (file.exists()) {

			// listFiles returns null on an I/O error, which is treated as an empty folder.
			File[] subFiles = file.listFiles();
			if (subFiles == null)
				subFiles = new File[0];
			// 把取出来的文件按照存入时间排序
			Arrays.sort(subFiles, new sortByTime());
			for (int iIndex = 0; iIndex < subFiles.length; iIndex++) {
				File curFile = subFiles[iIndex];
				// Only plain files are listed; subfolders are skipped.
				if (curFile.isFile()) {
					try {
						RingInfo ringInfo = new RingInfo();

						ringInfo.strTitle = curFile.getName();
						ringInfo.strDir = curFile.getAbsolutePath();
						ringInfo.lFilesize = curFile.length();
						// Every entry starts with its play button shown; setElement later marks
						// the one previewing row.
						ringInfo.bPlayOn = true;

						mList.add(ringInfo);
					} catch (Exception e) {
						continue;
					}
				}
			}

			miPageTotal = calcTotalPages(mList.size());
			Log.v("ringlog", "mList.size() = " + mList.size());
		}
	}

	/**
	 * Rows on the current page: full pages have NUMPERPAGE rows, and the last page has the
	 * remainder. With 12 files, page 2 (index 2) has 12 % 5 = 2 rows, while page index 1 has 5.
	 */
	private int getSize() {
		int i = 0;
		if (mList != null) {
			if (mList.size() == 0) {
				i = 0;
			} else if (miPageIndex >= miPageTotal - 1
					&& mList.size() % NUMPERPAGE != 0) {
				i = mList.size() % NUMPERPAGE;
			} else {
				i = NUMPERPAGE;
			}
		}
		return i;
	}

	/**
	 * Maps a row on the current page to its mList index, miPageIndex*NUMPERPAGE+iIndex; for
	 * example, page 2 row 1 is entry 11. Returns null for any row outside the page or the list.
	 */
	private Object getElement(int iIndex) {
		Object o = null;
		if (mList != null && iIndex >= 0 && iIndex < NUMPERPAGE && miPageIndex
				* NUMPERPAGE + iIndex < mList.size()) {
			o = mList.get(miPageIndex * NUMPERPAGE + iIndex);
		}
		return o;
	}

	private boolean setElement(int iIndex, boolean bSet) {

		// Every flag is reset first, so at most one row can show its pause button; passing -1 only
		// does the reset.
		for (int i = 0; i < mList.size(); i++) {
			mList.get(i).bPlayOn = true;
		}

		if (mList != null && iIndex >= 0 && iIndex < NUMPERPAGE && miPageIndex
				* NUMPERPAGE + iIndex < mList.size()) {
			mList.get(miPageIndex * NUMPERPAGE + iIndex).bPlayOn = bSet;
		}
		return true;
	}

	/**
	 * Looks up the media store row for the file, first with "/mnt" prefixed to the path and then
	 * with the plain path. It reads the first column as the id and opens ChooseContactActivity
	 * with the resulting content URI. If neither lookup matches, a toast asks the user to try
	 * again.
	 */
	private void setContactRingtone(String strFile) {
		Intent intent = new Intent();
		Cursor cursor1 = getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
				"_data=?", new String[] { ("/mnt" + strFile) }, null);
		int id;
		Uri localUri;
		if (cursor1.getCount() > 0) {
			cursor1.moveToFirst();
			id = cursor1.getInt(0);
			cursor1.close();
			localUri = Uri.withAppendedPath(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + id);
			intent.setData(localUri);
			intent.setClass(MainActivity.this, ChooseContactActivity.class);
			startActivity(intent);
		} else {
			cursor1.close();

			Cursor cursor = getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
					"_data=?", new String[] { strFile }, null);

			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				id = cursor.getInt(0);
				cursor.close();
				localUri = Uri.withAppendedPath(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + id);
				intent.setData(localUri);
				intent.setClass(MainActivity.this, ChooseContactActivity.class);
				startActivity(intent);
			} else {
				cursor.close();
				String strMsg;
				strMsg = "File synconization ongoing and please try again!";
				Toast.makeText(this, strMsg, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * 设为铃声
	 * 
	 * @param iPos
	 * @param iType
	 *            ring == 1;notification == 2;alarm == 4;
	 * @return 是否成功
	 */
	private boolean addAndSetRingtone(int iPos, int iType) {

		// iPos must be a row on the current page, because the RingInfo is used without a null
		// check. iType takes the RingtoneManager type constants passed by the menu items.
		RingInfo localRing = (RingInfo) getElement(iPos);
		String strFilePath = localRing.strDir;

		return RingUtil.setRingtone(this, strFilePath, iType);
	}

	private String getCurPlayerDuration(String strMP3File) {

		// Prepares the file in the shared player only to read its length, then resets the player
		// to idle. The duration in milliseconds is divided by 1000 before formatting. Returns ""
		// if the player is in a state that rejects setDataSource, or if the file cannot be read.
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

	// 铃声数据与 view 映射
	class MyAdapter extends BaseAdapter {

		/**
		 * Holder of the most recently bound row; buttonListener compares clicked view ids against
		 * its buttons, whose ids are the same in every row.
		 */
		private ViewHolder holder;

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

			// convertView是list_item
			if (convertView == null) {
				holder = new ViewHolder();
				// 获取list_item 布局文件的view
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
				// tag view 为item
				convertView.setTag(holder);
			} else {
				// holder存储好这些控件
				holder = (ViewHolder) convertView.getTag();
			}

			// Null when the position lies past the end of the list, in which case the row keeps
			// its old content.
			RingInfo ring = (RingInfo) getElement(position);
			if (null != ring) {
				holder.tv_title.setText(ring.strTitle);
				// The duration is read by preparing the file, so every bind of a row opens its
				// file once.
				holder.tv_length.setText(getResources().getString(R.string.txt_fileduration)
						+ getCurPlayerDuration(ring.strDir));
				holder.tv_size.setText(getResources().getString(R.string.txt_filesize)
						+ OtherUtil.FormatFileSize(ring.lFilesize));
				// New listeners are attached on every bind with the current position, so a
				// recycled row's buttons act on the file now shown in it.
				holder.btn_set
						.setOnClickListener(new buttonListener(holder, position));

				// bPlayOn false marks the row currently being previewed, which shows pause instead
				// of play.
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

		class buttonListener implements View.OnClickListener {

			private ViewHolder viewHolder;
			private int position;

			public buttonListener(ViewHolder vh, int pos) {
				viewHolder = vh;
				position = pos;
			}

			@Override
			public void onClick(View v) {
				// Chooses the action by the id of the clicked button: play, pause or set.
				int vid = v.getId();

				// if the button clicked is play button
				if (vid == holder.btn_play.getId()) {

					// mStrCurFile must be set before onPlay, because the background task reads
					// this field. The row is marked as playing and redrawn before the task starts.
					RingInfo ring = (RingInfo) getElement(position);
					mStrCurFile = ring.strDir;
					setElement(position, false);
					updateView();
					mAdapter.notifyDataSetChanged();
					onPlay(viewHolder, position);
				}
				// if the button clicked is pause button
				else if (vid == holder.btn_pause.getId()) {
					// Clears the playing mark and redraws before stopping the preview.
					setElement(position, true);
					updateView();
					mAdapter.notifyDataSetChanged();
					onPause(viewHolder, position);
				}
				// 设置为铃声
				else if (vid == holder.btn_set.getId()) {

					// mMediaPlayer is assigned when the field is declared and never set to null,
					// so this branch always stops any preview and resets every row's button.
					if (null != mMediaPlayer) {
						stopRingPlay();
						setElement(position, true);
						updateView();
						mAdapter.notifyDataSetChanged();
					}

					// An existing popup is dismissed before a new one is anchored to the clicked
					// button.
					if (mQuickAction == null) {
						mQuickAction = new QuickActionActivity(v);
					} else {
						mQuickAction.dismiss();
						mQuickAction = new QuickActionActivity(v);
					}

					ActionItem actionItem1 = new ActionItem();
					actionItem1.setTitle(getResources().getString(R.string.menu_ringtone));
					actionItem1.setIcon(getResources().getDrawable(
							R.drawable.ringtone));
					actionItem1.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View paramView) {
							addAndSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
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
							addAndSetRingtone(position, RingtoneManager.TYPE_ALARM);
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
							addAndSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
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
							RingInfo ring = (RingInfo) getElement(position);
							setContactRingtone(ring.strDir);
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

							// The delete action stops any preview first, so the file is not being
							// played when it is removed.
							if (null != pAudio) {
								mbPause = true;
								pAudio.StopPlay();
							}

							// The entry is captured before runnable.run rebuilds mList; after the
							// rebuild, the same position could map to a different file.
							RingInfo ring = (RingInfo) getElement(position);
							File file = new File(ring.strDir);
							file.delete();

							mQuickAction.dismiss();
							runnable.run();

							// The matching media store row is removed by its _data path, so the
							// deleted file is no longer listed there.
							Uri localUri = MediaStore.Audio.Media
									.getContentUriForPath(ring.strDir);
							String strCondition = "_data" + "=?";
							getContentResolver().delete(localUri, strCondition,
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

	class playAudioTask extends AsyncTask {

		/**
		 * Starts as a placeholder created in onPreExecute and is replaced by the prepared player;
		 * StopPlay releases whichever one is current.
		 */
		private MediaPlayer mPlayer;
		private boolean mbStopped = false;

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		
		/**
		 * Synchronized with the swap in doInBackground. A stop that arrives during prepare sets
		 * mbStopped, so the prepared player is never started and is released at the end of
		 * doInBackground.
		 */
		public synchronized void StopPlay()
		{
			mbStopped = true;
			if (mPlayer != null) {
				mPlayer.release();
				mPlayer = null;
			}
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mPlayer = new MediaPlayer();
			Log.v("ringlog", "onPreExecute ");
		}

		protected void onProgressUpdate(int iPercent) {
		}

		protected void onPostExecute(String strtxt) {
		}

		@Override
		protected void onPostExecute(Object result) {
			// A false result means the preview did not start. Unless the user stopped it, every
			// row goes back to its play button.
			if (Boolean.FALSE.equals(result) && !mbStopped) {
				setElement(-1, true);
				mAdapter.notifyDataSetChanged();
			}
		}

		@Override
		protected Object doInBackground(Object... params) {
			// params[0] is only logged; the file actually played is read from mStrCurFile.
			Log.v("ringlog", "doInBackground called and input 0 = "
					+ params[0]);

			// Prepared outside the lock so that StopPlay is not held up by a slow prepare.
			MediaPlayer player = new MediaPlayer();
			try {
				player.setDataSource(mStrCurFile);
				player.prepare();
				synchronized (this) {
					if (!mbStopped) {
						// Releases the placeholder from onPreExecute before handing over the
						// prepared player.
						mPlayer.release();
						mPlayer = player;
						player = null;
						mPlayer.start();
					}
				}
			} catch (IllegalStateException e) {
				Log.v("ringlog", "async play IllegalStateException.......");
			} catch (Exception e) {
			}
			// A non-null player was never handed over, because of an error or a stop, so it is
			// released here and the task reports false.
			if (player != null) {
				player.release();
			}

			return player == null;
		}

	}

	// 播放音频回调类
	class MyPlayerRunnable implements Runnable {

		@Override
		public void run() {
			try {
				Log.v("ringlog", "play run start.......");
				// When mbPause is set, resumes mMediaPlayer from its current position and clears
				// the flag. Otherwise it stops any current playback, resets, and loads mStrCurFile
				// from the start.
				if (mbPause)
				{Log.v("ringlog", "play pause run start.......");
					mMediaPlayer.start();
					mbPause = false;
				}
				else
				{
				Log.v("ringlog", "play run.......");
				if (mMediaPlayer.isPlaying()) {
					Log.v("ringlog", "playing run.......");
					mMediaPlayer.stop();
					mMediaPlayer.reset();
				}
				Log.v("ringlog", "src=" + mStrCurFile);
				mMediaPlayer.setDataSource(mStrCurFile);
				mMediaPlayer.prepare();
				mMediaPlayer.start();
				}
			} catch (IllegalStateException e) {
				Log.v("ringlog", "play IllegalStateException.......");
				// Resets to idle so that the next setDataSource call is allowed.
				mMediaPlayer.reset();
			} catch (Exception e) {
			}
		}
	};

	class MyHandler extends Handler {

		public MyHandler() {
			super();
		}

		@Override
		public void handleMessage(Message m) {

			// mark to stop playing
			switch (m.what) {
			// what 0 stops and resets the shared player; what 1 expects a ViewHolder in obj and
			// switches that row to its pause button.
			case 0:
				if (mMediaPlayer.isPlaying())
					mMediaPlayer.stop();
				mMediaPlayer.reset();
				break;
			case 1:
				ViewHolder vh = (ViewHolder) m.obj;
				vh.btn_play.setVisibility(View.GONE);
				vh.btn_pause.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}

			super.handleMessage(m);
		}

	}

	@Override
	public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent) {
		boolean bClose = false;
		// Back is always consumed: when the if_rate resource equals "Y" in any case, the rate
		// dialog is shown, otherwise the plain quit dialog.
		if (paramInt == KeyEvent.KEYCODE_BACK) {
			// 弹出 dialog
			if (getString(R.string.if_rate).equalsIgnoreCase("Y")) {
				quitSystem(this);
			} else {
				quitSystem();
			}

			bClose = true ;
		} else {
			bClose = super.onKeyDown(paramInt, paramKeyEvent);
		}
		return bClose;
	}

	/**
	 * Yes stops any preview and finishes the activity; Cancel just closes the dialog.
	 */
	public void quitSystem() {
		new AlertDialog.Builder(this).setTitle(
				getResources().getString(R.string.txt_quit_title)).setMessage(
				getResources().getString(R.string.txt_quit_body)).setIcon(
				R.drawable.icon).setPositiveButton(
				getResources().getString(R.string.btn_yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						stopRingPlay();
						MainActivity.this.finish();
					}
				}).setNegativeButton(
				getResources().getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();
	}

	/**
	 * Both buttons end the process with System.exit; the rate button first opens the store page
	 * for this package.
	 */
	public void quitSystem(final Context context) {

		context.getPackageManager();
		final String packagename = context.getPackageName();
		new AlertDialog.Builder(context).setTitle(
				context.getString(R.string.txt_quit_title)).setMessage(
				context.getString(R.string.txt_rate)).setIcon(R.drawable.icon)
				.setPositiveButton(
						context.getString(R.string.btn_rate_quit),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								System.exit(0);
							}
						}).setNegativeButton(
						context.getString(R.string.btn_rate),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// "market://details?id=" 用来跳到 market 上本应用的页面
								Intent localIntent = new Intent(
										"android.intent.action.VIEW", Uri
												.parse("market://details?id="
														+ packagename));
								context.startActivity(localIntent);
								System.exit(0);
							}
						}).show();
	}

	private void releaseAssetRes(String strSrcFile, String strDestFile) {

		// An existing destination is never overwritten, so a file already in the folder keeps its
		// content.
		File file = new File(strDestFile);
		if (file.exists())
			return;

		InputStream inputStream = null;
		OutputStream outputStream = null;
		BufferedInputStream bInputStream = null;
		BufferedOutputStream bOutputStream = null;

		try {
			inputStream = getAssets().open(strSrcFile);
			bInputStream = new BufferedInputStream(inputStream);

			outputStream = new FileOutputStream(strDestFile);
			bOutputStream = new BufferedOutputStream(outputStream);

			// Copies in 1 KB chunks until read returns -1.
			byte[] buffer = new byte[1024];
			int iLen = -1;
			while ((iLen = bInputStream.read(buffer)) != -1) {
				bOutputStream.write(buffer, 0, iLen);
				bOutputStream.flush();
			}

		} catch (IOException e) {
			e.printStackTrace();
			// The partial file is deleted, and mbReleaseFailed is set only when that delete
			// succeeds; a failure before the destination file exists leaves the flag unchanged.
			if (file.delete())
				mbReleaseFailed = true;
		} finally {

			// Each stream is closed separately in finally, so a failing close does not skip the
			// others.
			if (bInputStream != null) {
				try {
					bInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (bOutputStream != null) {
				try {
					bOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}

	}

	private void InitPackage() {
		String strDir;
		String strSoftFolderDir;
		// Uses the /sdcard paths when external storage is mounted, and the /data paths otherwise.
		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED))
		{
			strDir = "/sdcard/ThirdRing/Audio/";
			strSoftFolderDir = "/sdcard/ThirdRing/BookMark/";
		}
	else
	{
		strSoftFolderDir = "/data/ThirdRing/BookMark/";
		strDir = "/data/ThirdRing/Audio/";
	}
		
		FileUtil.folderExistOrCreate(strSoftFolderDir);

		// A marker file named after app_name records that the assets were copied; while it exists,
		// the copy is skipped entirely.
		String strSoftMark = strSoftFolderDir
				+ getResources().getString(R.string.app_name);
		// 如果不存在就将默认的 mp3 放入到 Audio 文件夹中
		if (!FileUtil.fileExist(strSoftMark)) {

			try {
				File file = new File(strDir);
				if (!file.exists())
					file.mkdirs();

				// Every asset at the root is copied: .png files into ThirdRing/ico_img under
				// RingUtil.getRootPath(), everything else into the audio folder.
				String[] fsubFiles = getResources().getAssets().list("");
				for (int iIndex = 0; iIndex < fsubFiles.length; iIndex++) {
					if (fsubFiles[iIndex].endsWith(".png")) {
						String strico = RingUtil.getRootPath() + "/ThirdRing/ico_img/";
						File icoFile = new File(strico);
						if (!icoFile.exists())
							icoFile.mkdirs();

						releaseAssetRes(fsubFiles[iIndex], strico + fsubFiles[iIndex]);						
					}
					else
					{
						releaseAssetRes(fsubFiles[iIndex], strDir + fsubFiles[iIndex]);
					}
					
				}
			} catch (Exception e1) {
				mbReleaseFailed = true;
				e1.printStackTrace();
			}
			// Every file in the audio folder, not only the ones just copied, is sent to the media
			// scanner so the media store can resolve it when ringtones are set.
			File[] copiedFiles = new File(strDir).listFiles();
			if (copiedFiles != null) {
				for (int i = 0; i < copiedFiles.length; i++)
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(copiedFiles[i])));
			}
			try {
				// not written if a copy failed partway, so the copy is retried on the next start
				if (!mbReleaseFailed)
					FileUtil.createFile(strSoftMark, strSoftMark);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	private void onPlay(ViewHolder vh, int pos) {
		Log.v("ringlog", "____________onplay start.......pos = " + pos);
		// Stops the previous task first so that only one preview plays at a time.
		stopRingPlay();
		
		pAudio = new playAudioTask();
		Object[] arrObjects = new Object[1];
		// The path is passed only for logging; doInBackground plays mStrCurFile.
		arrObjects[0] = mStrCurFile;

		pAudio.execute(arrObjects);

	}

	private void onPause(ViewHolder vh, int pos) {
		// Pause ends the preview entirely; there is no resume from the current position.
		stopRingPlay();
	}

	private void onSet(ViewHolder vh, int pos) {
	}
	
	private void stopRingPlay()
	{
		if(null != pAudio)
		{
			// mbPause is set before stopping, and it is set only when a task exists. StopPlay
			// releases the player only while it is non-null, so later calls release nothing more.
			mbPause = true;
			pAudio.StopPlay();
			Log.v("ringlog", "stopRingPlay called");
		}
	}

	class LocalRunnable implements Runnable {
		@Override
		public void run() {
			// Runs synchronously on the caller's thread, so it must be called from the UI thread
			// because it touches views.
			refreshListView();
		}
	}

}
