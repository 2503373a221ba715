/*
 * Shows the ringtone files of the app's audio folder as a paged list of five rows, each with play,
 * pause and a quick-action menu. On first launch it copies bundled assets into that folder and
 * writes a marker file so the copy is not repeated. mList holds every file, newest first;
 * miPageIndex and miPageTotal pick the slice that MyAdapter shows through getSize and getElement,
 * and each bPlayOn flag decides whether a row shows play or pause. Playback runs in a
 * playAudioTask, which stopRingPlay halts before paging, before a new play, before the menu opens
 * and when the screen pauses. The More button downloads a catalogue archive on a worker thread and
 * then opens CategoryActivity.
 */
package com.solsaren.needspeed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
	/**
	 * Loading spinner shown while the More button works on its thread; onResume dismisses it when
	 * this screen comes back.
	 */
	private ProgressDialog dialog;
	/**
	 * False until the first onResume, so that call does not reload the list onCreate has just
	 * loaded.
	 */
	private boolean mbResume = false;

	private ImageButton mBtnPrev;
	private ImageButton mBtnNext;
	private Button mBtnMore;
	private Button mBtnSearch;
	private ListView mLvRing;

	/**
	 * Zero-based page shown; updateView clamps it into 0 to miPageTotal - 1 after every change.
	 */
	private int miPageIndex = 0;
	/**
	 * Page count from calcTotalPages, set only when getLocalRings finds the audio folder.
	 */
	private int miPageTotal = 0;
	private static final int NUMPERPAGE = 5;
	/**
	 * Set by stopRingPlay and the delete action; MyPlayerRunnable reads it to resume the shared
	 * player rather than load a new source.
	 */
	private boolean mbPause = false;
	/**
	 * Set when an asset copy fails, which keeps InitPackage from writing its marker file, so the
	 * copy runs again next launch.
	 */
	private boolean mbReleaseFailed = false;

	/**
	 * Every audio file of the folder, not just the current page; getElement maps a row on the page
	 * to its index here.
	 */
	private ArrayList<RingInfo> mList = new ArrayList<RingInfo>();
	private MyAdapter mAdapter = new MyAdapter();
	/**
	 * Shared player used by getCurPlayerDuration to read lengths and by MyPlayerRunnable; the row
	 * play buttons use playAudioTask's own player instead.
	 */
	private MediaPlayer mMediaPlayer = new MediaPlayer();
	private MyHandler mHandler = new MyHandler();

	private QuickActionActivity mQuickAction = null;
	/**
	 * Reloads the list; onResume and the delete action call run() directly on the UI thread, not
	 * through a thread.
	 */
	private LocalRunnable runnable = new LocalRunnable();
	/**
	 * Task of the latest play request; stopRingPlay halts it and onPlay replaces it.
	 */
	private playAudioTask pAudio;
	/**
	 * Path of the ring picked last by a play button; playAudioTask and MyPlayerRunnable read this
	 * field rather than a parameter.
	 */
	private String mStrCurFile;
	private AdView adView;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_rings);
		dialog = new ProgressDialog(this);
		String strText = getResources().getString(R.string.txt_loading);
		dialog.setMessage(strText);

		// Assets are copied before the list is read, so a first launch already shows them.
		InitPackage();

		final String zipFile = RingUtil.getZipFilePath();
		// Deleting the catalogue archive here means the More button fetches a fresh copy once per
		// launch, since it skips the download while the file exists.
		FileUtil.delFile(zipFile);

		String zipFold = RingUtil.getTempPath() +"ringtone_xml";
		
		// The extracted catalogue folder is cleared too; a failure to delete is only logged.
		try {
			FileUtil.delAllFile(zipFold);
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// Create the adView
		adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");

		// the banner goes into the top layout
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.gridview_layout_top);

		// Add the adView to it
		layout.addView(adView);

		// Initiate a generic request to load it with an ad
		adView.loadAd(new AdRequest());

		// initView must run before the adapter is set and before updateView, which use the views
		// it looks up.
		initView();

		mLvRing.setAdapter(mAdapter);

		// Read-only and shared storage each show an alert that ends the activity; any other state
		// that is not mounted also alerts, yet the code still goes on to read the folder.
		String strStatus = Environment.getExternalStorageState();
		if (strStatus.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			showFinalAlert(getResources().getText(R.string.sdcard_readonly));
		} else if (strStatus.equals(Environment.MEDIA_SHARED)) {
			showFinalAlert(getResources().getText(R.string.sdcard_shared));
		} else {
			if (!strStatus.equals(Environment.MEDIA_MOUNTED)) {
				showFinalAlert(getResources().getText(R.string.no_sdcard));
			}

			// Any exception while reading the folder is ignored, leaving whatever the list then
			// holds.
			try {
				getLocalRings();
				updateView();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Non-cancelable alert whose only button closes the activity, so the user cannot go on past a
	 * storage problem.
	 */
	private void showFinalAlert(CharSequence message) {
		new AlertDialog.Builder(this)
				.setTitle(getResources().getText(R.string.alert_title_failure))
				.setMessage(message)
				.setPositiveButton(R.string.alert_ok_button,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						}).setCancelable(false).show();
	}

	@Override
	protected void onDestroy() {

		// The player is stopped first if playing, then released; it is not used again after this.
		if (this.mMediaPlayer.isPlaying()) {
			this.mMediaPlayer.stop();
		}

		this.mMediaPlayer.release();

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
		stopRingPlay();
	}

	@Override
	protected void onResume() {

		// From the second resume on, the list is reloaded so it reflects the folder as it is now.
		if (mbResume) {
			runnable.run();
		} else {
			mbResume = true;
		}
		// Closes the spinner the More button left showing while CategoryActivity was open.
		if (dialog != null) {
			dialog.dismiss();
		}
		super.onResume();
	}

	/**
	 * Order matters: getLocalRings sets miPageTotal, updateView clamps the page with it, and only
	 * then is the adapter told to redraw.
	 */
	protected void refreshListView() {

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

		// Prev and Next only step the page index; updateView clamps it, so a step out of range
		// lands on the first or last page.
		mBtnPrev.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				stopRingPlay();
				miPageIndex--;
				getLocalRings();
				updateView();
				mAdapter.notifyDataSetChanged();
			}
		});

		mBtnNext.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				stopRingPlay();
				miPageIndex++;
				getLocalRings();
				updateView();
				mAdapter.notifyDataSetChanged();
			}
		});

		mLvRing.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view, int position,
					long id) {

				Log.v("RingLog", position + "clicked!");
			}
		});

		// Resetting on completion returns the shared player to its idle state so setDataSource can
		// be called on it again.
		mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {

			public void onCompletion(MediaPlayer mediaPlayer) {
				try {
					mMediaPlayer.reset();
				} catch (Exception e) {
				}
			}
		});

		mBtnMore.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				stopRingPlay();
				// Without a network an info dialog is shown and nothing is downloaded.
				Boolean bConn = WifiUtil.isNetworkAvailable(MainActivity.this);

				if (bConn) {
					dialog.show();
					// The work runs on a new thread because getWebFile blocks until the download
					// returns; the spinner stays up meanwhile.
					new Thread(new Runnable() {

						public void run() {

							String strZipFile = getString(R.string.url_root);
							Log.v("RingLog", "strZipFile input" + strZipFile);

							// Derives the archive URL from url_root by dropping one trailing slash
							// and cutting after the last remaining slash, e.g. root/a/b/ becomes
							// root/a/b, then root/a/, then root/a/ringtone_xml.zip.
							if (strZipFile.endsWith("/")) {
								strZipFile = strZipFile.substring(0, strZipFile
										.length() - 1);
							}

							strZipFile = strZipFile.substring(0, strZipFile
									.lastIndexOf("/") + 1);

							Log.v("RingLog", "strZipFile output" + strZipFile);
							strZipFile = strZipFile + "ringtone_xml.zip";

							String strZipDest = RingUtil.getZipFilePath();
							Log.v("RingLog", "strZipDest output = " + strZipDest);

							// The archive is fetched only if absent. The result of getWebFile is
							// not checked, and CategoryActivity opens either way.
							if (!FileUtil.fileExist(strZipDest)) {
								Log.v("RingLog", new Date().getTime()
										+ " getWebFile started = " + strZipDest);
								getWebFile(strZipFile, strZipDest);
								Log.v("RingLog", new Date().getTime()
										+ " getWebFile ended = " + strZipDest);
							}

							// Started from the worker thread; the full url_root, not the trimmed
							// one, is passed as currentdir.
							Intent localIntent = new Intent(MainActivity.this,
									CategoryActivity.class);

							Bundle bundle = new Bundle();
							bundle.putString("currentdir",
									getString(R.string.url_root));

							localIntent.putExtras(bundle);

							MainActivity.this.startActivity(localIntent);
						}
					}).start();
				} else {

					String msgInfo = getString(R.string.txt_no_wifi_connection);
					String msgTitle = getString(R.string.txt_wifi_none_title);
					showInfoNoWifi(msgTitle, msgInfo);
				}
			}
		});

		mBtnSearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				stopRingPlay();
				Intent intent = new Intent(MainActivity.this,
						MyLibrary.class);
				// Opens MyLibrary with the search action set on the intent.
				intent.setAction(Intent.ACTION_SEARCH);
				MainActivity.this.startActivity(intent);
			}
		});

	}

	/**
	 * Deletes any old copy, runs the download on the calling thread so it blocks the caller, and
	 * counts it a success only if the destination file exists afterwards.
	 */
	public static boolean getWebFile(String strURL, String strDestFile) {

		boolean bSucc = false;
		FileUtil.delFile(strDestFile);

		Log.v("RingLog", "getWebContent: strURL=" + strURL);
		Log.v("RingLog", "getWebContent: strDestFile=" + strDestFile);

		Download dload = new Download(0, strURL, strDestFile);

		dload.run();
		bSucc = FileUtil.fileExist(strDestFile);

		return bSucc;
	}

	/**
	 * Alert whose OK button only closes the dialog.
	 */
	public void showInfoNoWifi(String msgTitle, String msgString) {

		new AlertDialog.Builder(this).setTitle(msgTitle).setMessage(msgString)
				.setPositiveButton(
						getResources().getString(R.string.alert_ok_button),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
	}

	/**
	 * Clamps the page, then shows Prev only past the first page and Next only before the last.
	 * With miPageTotal 0 the first step gives -1, the second raises it to 0, and both buttons
	 * hide.
	 */
	private void updateView() {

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

		if (miPageIndex < miPageTotal - 1) {
			mBtnNext.setVisibility(View.VISIBLE);
		} else {
			mBtnNext.setVisibility(View.GONE);
		}

	}

	/**
	 * Ceiling division by five: 12 items give 12 / 5 = 2 full pages plus one for the remainder 2,
	 * so 3 pages; 0 items give 0.
	 */
	private int calcTotalPages(int itemCount) {
		int iPages = itemCount / NUMPERPAGE;

		if (itemCount % NUMPERPAGE != 0) {
			iPages = iPages + 1;
		}

		return iPages;
	}

	/**
	 * Rebuilds mList from the audio folder under RingUtil.getRootPath. If the folder is missing it
	 * returns after clearing the list, leaving miPageTotal as it was.
	 */
	protected void getLocalRings() {

		if (mList.size() > 0) {
			mList.clear();
		}

		String strDir = RingUtil.getRootPath();
		strDir = strDir + "/ThirdRing/Audio/";
		File file = new File(strDir);
		// if the audio folder is missing
		if (!file.exists()) {
			return;
		}
		// open the audio folder
		else {
			// listFiles returns null if the path exists but is not a readable directory, which is
			// treated as an empty folder.
			File[] subFiles = file.listFiles();
			if (subFiles == null) {
				subFiles = new File[0];
			}
			// Sorting comes before filtering, so the list keeps newest-first order; subfolders are
			// skipped by the isFile test.
			Arrays.sort(subFiles, new sortByTime());

			for (int iIndex = 0; iIndex < subFiles.length; iIndex++) {
				File curFile = subFiles[iIndex];
				// if is file, add lines to tempList
				if (curFile.isFile()) {
					try {

						RingInfo ringInfo = new RingInfo();
						ringInfo.strTitle = curFile.getName();
						ringInfo.strDir = curFile.getAbsolutePath();
						ringInfo.lFilesize = curFile.length();
						ringInfo.bPlayOn = true;//play button shown by default.
						mList.add(ringInfo);
					} catch (Exception e) {
					}
				}

			}
			miPageTotal = calcTotalPages(mList.size());
			Log.v("RingLog", "mList.size() = " + mList.size());
		}
	}

	// sort by time, newest first
	class sortByTime implements Comparator<File> {
		/**
		 * Returns the sign of the long difference rather than casting it to int, which could
		 * overflow; the file with the larger lastModified sorts first.
		 */
		public int compare(File f1, File f2) {
			long ldiff = f2.lastModified() - f1.lastModified();
			if (ldiff > 0)
				return 1;
			else if (ldiff == 0)
				return 0;
			else
				return -1;
		}
	}

	// number of rings shown on the current page
	private int getSize() {

		// Full pages hold five rows; on the last page with a remainder the count is size % 5, e.g.
		// 12 items on page 2 give 2. An exact multiple such as 10 keeps 5 rows on the last page.
		int iRet = NUMPERPAGE;

		if (mList != null) {
			if (mList.size() == 0) {
				iRet = 0;
			} else if (miPageIndex >= miPageTotal - 1
					&& mList.size() % NUMPERPAGE != 0) {
				iRet = mList.size() % NUMPERPAGE;
			}
		} else {
			iRet = 0;
		}

		return iRet;
	}

	/**
	 * Maps a row on the current page to mList: row 1 on page 2 is index 2 * 5 + 1 = 11. Returns
	 * null for rows outside 0 to 4 or past the end of the list.
	 */
	private Object getElement(int iIndex) {

		RingInfo ret = null;

		if (mList != null && iIndex >= 0 && iIndex < NUMPERPAGE) {
			if (miPageIndex * NUMPERPAGE + iIndex < mList.size()) {
				ret = mList.get(miPageIndex * NUMPERPAGE + iIndex);
			}
		}

		return ret;
	}
	
	// only one play button or pause button enabled. for all other are disabled
	private boolean setElement(int iIndex, boolean bSet) {

		// Every row is reset to show play first, so at most one row shows pause afterwards. An
		// index of -1 resets all rows and marks none.
		for (int i = 0; i < mList.size(); i++) {
			mList.get(i).bPlayOn = true;
		}

		if (mList != null && iIndex >= 0 && iIndex < NUMPERPAGE) {
			if (miPageIndex * NUMPERPAGE + iIndex < mList.size()) {
				mList.get(miPageIndex * NUMPERPAGE + iIndex).bPlayOn = bSet;
			}
		}

		return true;
	}

	/**
	 * Looks the path up in the media database, first with a /mnt prefix and then as given, and
	 * opens ChooseContactActivity with the content URI of the first match. The value in column 0
	 * of that row is used as the media id.
	 */
	private void setContactRingtone(String strFile) {

		int id;
		Intent intent = new Intent();

		Cursor cursor1 = this.getContentResolver()
				.query(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						null,
						MediaStore.MediaColumns.DATA + "=?",
						new String[] { "/mnt" + strFile }, null);

		if (cursor1.getCount() > 0) {
			cursor1.moveToFirst();
			id = cursor1.getInt(0);
			cursor1.close();
			Uri localUri1 = Uri.withAppendedPath(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id + "");

			intent.setData(localUri1);
			intent.setClass(this, ChooseContactActivity.class);
			startActivity(intent);

		} else {
			cursor1.close();
			// Second attempt with the path unchanged.
			Cursor cursor = this.getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					null,
					MediaStore.MediaColumns.DATA + "=?",
					new String[] { strFile }, null);

			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				id = cursor.getInt(0);
				cursor.close();
				Uri localUri = Uri.withAppendedPath(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id + "");

				intent.setData(localUri);
				intent.setClass(this, ChooseContactActivity.class);
				startActivity(intent);
			} else {
				cursor.close();
				// Neither query matched, so the media scanner has not indexed the file yet. The
				// long Toast length is used.
				String strMsg = "File synconization ongoing and please try again!";
				Toast.makeText(this, strMsg, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * iPos is a row on the current page, not an index into mList; the ring's path and the
	 * RingtoneManager type go on to RingUtil.setRingtone.
	 */
	private boolean addAndSetRingtone(int iPos, int iType) {

		RingInfo localRing = (RingInfo) this.getElement(iPos);
		String strFilePath = localRing.strDir;
		return RingUtil.setRingtone(this, strFilePath, iType);
	}

	/**
	 * Loads the file into the shared player only to read its length, then resets it; getView calls
	 * this for each row it binds, on the UI thread. The millisecond duration is divided by 1000
	 * before formatting, so 95000 ms becomes 95 seconds; any failure gives an empty string.
	 */
	private String getCurPlayerDuration(String strMP3File) {

		String strTmp = "";

		try {
			mMediaPlayer.setDataSource(strMP3File);
			mMediaPlayer.prepare();
			// get the res duration
			int iDuration = mMediaPlayer.getDuration();
			// release the resource
			mMediaPlayer.reset();
			strTmp = OtherUtil.FormatDuration(iDuration / 1000);

		} catch (IllegalStateException e) {
			mMediaPlayer.reset();
		} catch (IOException e) {
			e.printStackTrace();
			mMediaPlayer.reset();
		}

		return strTmp;
	}

	/**
	 * Any earlier playback is stopped before a new task starts, so only one task plays at a time.
	 * The task logs the path handed to execute but plays mStrCurFile.
	 */
	private void onPlay(ViewHolder vh, int pos) {
		
		Log.v("RingLog", "____________onplay start.......pos = " + pos);
		stopRingPlay();
		pAudio = new playAudioTask();
		Object[] arrObjects = new Object[1];
		arrObjects[0] = mStrCurFile;
		pAudio.execute(arrObjects);
	}

	/**
	 * Pausing ends playback entirely; a later play starts the file from its beginning with a new
	 * task.
	 */
	private void onPause(ViewHolder vh, int pos) {

		stopRingPlay();
	}

	private void onSet(ViewHolder vh, int pos) {

	}

	/**
	 * Holds the views of one row so getView can skip findViewById when a row view is reused; it is
	 * stored as the row's tag.
	 */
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
	 * Runs on the UI thread, where the activity creates it. Message 0 stops and resets the shared
	 * player; message 1 takes a ViewHolder in obj and swaps its play button for pause.
	 */
	class MyHandler extends Handler {
		public MyHandler() {
		}

		public void handleMessage(Message msg) {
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
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Shows only the current page: getCount and getItem go through getSize and getElement, so
	 * positions are rows on the page, not list indexes.
	 */
	class MyAdapter extends BaseAdapter {

		/**
		 * Holder of the row bound last. buttonListener compares ids against it, which works
		 * because every row inflates the same layout and so shares the same button ids.
		 */
		private ViewHolder holder;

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
			if (convertView == null) {
				holder = new ViewHolder();
				// 获得convertView
				convertView = LayoutInflater.from(MainActivity.this).inflate(
						R.layout.my_rings_item, null);
				// 获得holder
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

			RingInfo ring = (RingInfo) getElement(position);

			if (ring != null) {
				holder.tv_title.setText(ring.strTitle);

				holder.tv_length.setText(getResources().getString(
						R.string.txt_fileduration)
						+ getCurPlayerDuration(ring.strDir));
				holder.tv_size.setText(getResources().getString(
						R.string.txt_filesize)
						+ OtherUtil.FormatFileSize(ring.lFilesize));
				// Listeners are set on every bind because a recycled row may now show a different
				// position.
				holder.btn_set.setOnClickListener(new buttonListener(holder,
						position));

				if (ring.bPlayOn) {//switch between play and pause buttons.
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

			return convertView;// 返回convertView
		}

		/**
		 * Handles the play, pause and set buttons of one row, told apart by view id; position is
		 * the row on the page.
		 */
		class buttonListener implements OnClickListener {

			private ViewHolder viewHolder;
			private int position;

			public buttonListener(ViewHolder vh, int pos) {
				this.viewHolder = vh;
				this.position = pos;
			}

			public void onClick(View view) {

				int vid = view.getId();

				// Marks this row as playing and redraws before starting, so its pause button shows
				// at once.
				if (vid == holder.btn_play.getId()) {
					RingInfo ring = (RingInfo )getElement(position);
					mStrCurFile = ring.strDir;
					setElement(position, false);//show the pause button for this ring.
					updateView();
					mAdapter.notifyDataSetChanged();
					onPlay(viewHolder, position);
				} else if (vid == holder.btn_pause.getId()) {
					setElement(position, true);//show the play button again.
					updateView();
					mAdapter.notifyDataSetChanged();
					onPause(viewHolder, position);
				} else if (vid == holder.btn_set.getId()) {
					
					//stop ring play at first
					if (mMediaPlayer != null) {
						stopRingPlay();
						setElement(position, true);//show the play button again.
						updateView();
						mAdapter.notifyDataSetChanged();
					}
					
					// An open menu is dismissed before a new one is built for the tapped button.
					if (MainActivity.this.mQuickAction == null) {
						MainActivity.this.mQuickAction = new QuickActionActivity(view);
					} else {
						mQuickAction.dismiss();
						mQuickAction = new QuickActionActivity(view);
					}

					ActionItem actionItem = new ActionItem();

					actionItem.setTitle(MainActivity.this.getResources().getString(R.string.menu_ringtone));
					actionItem.setIcon(MainActivity.this.getResources().getDrawable(
							R.drawable.ringtone));
					actionItem.setOnClickListener(new OnClickListener() {

						public void onClick(View v) {
							MainActivity.this.addAndSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
							MainActivity.this.mQuickAction.dismiss();
						}
					});

					ActionItem actionItem1 = new ActionItem();

					actionItem1.setTitle(MainActivity.this.getResources().getString(R.string.menu_alarm));
					actionItem1.setIcon(MainActivity.this.getResources().getDrawable(
							R.drawable.alarm));
					actionItem1.setOnClickListener(new OnClickListener() {

						public void onClick(View v) {
							MainActivity.this.addAndSetRingtone(position, RingtoneManager.TYPE_ALARM);
							MainActivity.this.mQuickAction.dismiss();
						}
					});

					ActionItem actionItem2 = new ActionItem();

					actionItem2.setTitle(MainActivity.this.getResources().getString(R.string.menu_notification));
					actionItem2.setIcon(MainActivity.this.getResources().getDrawable(
							R.drawable.notification));
					actionItem2.setOnClickListener(new OnClickListener() {

						public void onClick(View v) {
							MainActivity.this.addAndSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
							MainActivity.this.mQuickAction.dismiss();
						}
					});

					ActionItem actionItem4 = new ActionItem();
					actionItem4.setTitle(MainActivity.this.getResources().getString(R.string.menu_contact_ring));
					actionItem4.setIcon(MainActivity.this.getResources().getDrawable(
							R.drawable.contact));
					actionItem4.setOnClickListener(new OnClickListener() {

						public void onClick(View v) {
							RingInfo ring = (RingInfo) (MainActivity.this.getElement(position));
							setContactRingtone(ring.strDir);
							MainActivity.this.mQuickAction.dismiss();
						}
					});

					ActionItem actionItem5 = new ActionItem();
					actionItem5.setTitle(MainActivity.this.getResources().getString(R.string.menu_delete));
					actionItem5.setIcon(MainActivity.this.getResources().getDrawable(
							R.drawable.delete));
					actionItem5.setOnClickListener(new OnClickListener() {

						public void onClick(View v) {

							if (pAudio != null) {
								mbPause = true;
								pAudio.StopPlay();
							}
							
							// The ring is read before the reload below, because afterwards the
							// same position may point at another file or none.
							RingInfo ring = (RingInfo) (MainActivity.this.getElement(position));

							File file = new File(ring.strDir);
							file.delete();
							MainActivity.this.mQuickAction.dismiss();

							// After the list reloads, the media database row with this path is
							// deleted so the library no longer lists the file.
							MainActivity.this.runnable.run();

							// update the media db
							Uri localUri = MediaStore.Audio.Media
									.getContentUriForPath(ring.strDir);
							String strCondition = MediaStore.MediaColumns.DATA + "=?";
							MainActivity.this.getContentResolver().delete(
									localUri, strCondition, new String[] { ring.strDir });
						}
					});

					// Items are shown in the order they are added.
					mQuickAction.addActionItem(actionItem);
					mQuickAction.addActionItem(actionItem1);
					mQuickAction.addActionItem(actionItem2);

					mQuickAction.addActionItem(actionItem4);
					mQuickAction.addActionItem(actionItem5);
					mQuickAction.show();

				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = false;

		// The back key is always consumed, and the dialog decides whether to leave; the if_rate
		// string picks the dialog that offers the store page.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			String strRate = getString(R.string.if_rate);
			if (strRate.equalsIgnoreCase("Y")) {
				quitSystem(this);
			} else {
				quitSystem();
			}

			bRet = true;
		} else {
			bRet = super.onKeyDown(keyCode, event);
		}
		return bRet;
	}

	/**
	 * Yes stops playback and finishes the activity; Cancel only closes the dialog.
	 */
	public void quitSystem() {
		AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle(
				getResources().getString(R.string.txt_quit_title)).setMessage(
				getResources().getString(R.string.txt_quit_body)).setIcon(
				R.drawable.icon).setPositiveButton(
				getResources().getString(R.string.btn_yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						stopRingPlay();
						finish();
                    }
				}).setNegativeButton(
				getResources().getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});

		b.show();
	}

	/**
	 * Both buttons end the process with System.exit; the negative one first opens this package's
	 * page through a market URI.
	 */
	public void quitSystem(final Context context) {
		context.getPackageManager();
		final String packagename = context.getPackageName();

		AlertDialog.Builder b = new AlertDialog.Builder(context).setTitle(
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
								Intent localIntent = new Intent("android.intent.action.VIEW",
										Uri.parse("market://details?id=" + packagename));
								context.startActivity(localIntent);
								System.exit(0);
							}
						});

		b.show();
	}

	/**
	 * Copies one asset to a file only when that file does not yet exist, 1024 bytes at a time. On
	 * an IOException the partial file is deleted, and mbReleaseFailed is set only when that delete
	 * succeeds. Each stream that was opened is closed in finally.
	 */
	private void releaseAssetRes(String strSrcFile, String strDestFile) {
		File file = new File(strDestFile);
		if (!file.exists()) {
			InputStream inputStream = null;
			OutputStream outputStream = null;

			BufferedInputStream bufferedInput = null;
			BufferedOutputStream bufferedOutput = null;

			try {
				inputStream = getAssets().open(strSrcFile);
				bufferedInput = new BufferedInputStream(inputStream);

				outputStream = new FileOutputStream(strDestFile);
				bufferedOutput = new BufferedOutputStream(outputStream);

				byte[] btBuffer = new byte[1024];
				int iLen = 0;
				while (true) {
					iLen = bufferedInput.read(btBuffer);
					if (iLen == -1) {
						break;
					}
					bufferedOutput.write(btBuffer, 0, iLen);
					bufferedOutput.flush();
				}
			} catch (IOException e) {
				e.printStackTrace();
				if (file.delete()) {
					mbReleaseFailed = true;
				}
			} finally {
				if (bufferedInput != null) {
					try {
						bufferedInput.close();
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

				if (bufferedOutput != null) {
					try {
						bufferedOutput.close();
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
	}

	/**
	 * Picks /sdcard paths when storage is mounted and /data paths otherwise, and uses a file named
	 * after app_name in the BookMark folder as a done marker.
	 */
	private void InitPackage() {

		String strDir = "";
		String strSoftFolderDir = "";

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			strDir = "/sdcard/ThirdRing/Audio/";
			strSoftFolderDir = "/sdcard/ThirdRing/BookMark/";
		} else {
			strSoftFolderDir = "/data/ThirdRing/BookMark/";
			strDir = "/data/ThirdRing/Audio/";
			
		}

		FileUtil.folderExistOrCreate(strSoftFolderDir);
		// marker file: assets are copied out only once
		strSoftFolderDir = strSoftFolderDir + getResources().getString(R.string.app_name);
		boolean bExistSoftMark = FileUtil.fileExist(strSoftFolderDir);
		if (!bExistSoftMark) {
			try {
				File file = new File(strDir);
				if (!file.exists()) {
					file.mkdirs();
				}

				AssetManager asset = getResources().getAssets();

				// Lists the root of the asset folder: PNG files go to ThirdRing/ico_img under
				// RingUtil.getRootPath, every other entry to the audio folder.
				String[] assetNames = asset.list("");

				for (int i = 0; i < assetNames.length; i++) {
					if (assetNames[i].endsWith(".png")) {
						String strico = RingUtil.getRootPath()
								+ "/ThirdRing/ico_img/";

						File icoFile = new File(strico);
						if (!icoFile.exists()) {
							icoFile.mkdirs();
						}

						releaseAssetRes(assetNames[i], strico + assetNames[i]);
					} else {

						releaseAssetRes(assetNames[i], strDir + assetNames[i]);
					}
				}
			} catch (Exception e) {
				// Any other exception, such as from the asset listing, also blocks the marker.
				mbReleaseFailed = true;
				e.printStackTrace();
			}

			// The broadcasts ask the media scanner to index each newly copied file.
			// setContactRingtone needs that index to find a file.
			File[] copiedFiles = new File(strDir).listFiles();
			if (copiedFiles != null) {
				for (int i = 0; i < copiedFiles.length; i++) {
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(copiedFiles[i])));
				}
			}

			try {
				// The marker is not written if a copy failed partway, so the copy is retried on
				// the next launch.
				if (!mbReleaseFailed) {
					FileUtil.createFile(strSoftFolderDir, strSoftFolderDir);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Plays mStrCurFile on a background thread with a player of its own. doInBackground returns
	 * true when the prepared player was handed to mPlayer and started, false when it was released
	 * instead; StopPlay and the hand-over share the task's lock.
	 */
	class playAudioTask extends AsyncTask<Object, Integer, Object> {
		private MediaPlayer mPlayer;
		/**
		 * Set by StopPlay; once true the task does not start playing and onPostExecute leaves the
		 * rows alone.
		 */
		private boolean mbStopped = false;

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		/**
		 * mPlayer is created in onPreExecute, so it is not null after execute. doInBackground
		 * replaces it with a new player unless this ran first, and this method stops and
		 * releases only the latest one.
		 */
		public synchronized void StopPlay() {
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
			Log.v("RingLog", "onPreExecute ");

		}

		protected void onProgressUpdate(int iPercent) {
		}

		protected void onPostExecute(String strtxt) {

		}

		@Override
		protected void onPostExecute(Object result) {
			// A false result means playback never started, e.g. a file that fails to prepare;
			// unless the task was stopped, all rows go back to showing play.
			if (Boolean.FALSE.equals(result) && !mbStopped) {
				setElement(-1, true);
				mAdapter.notifyDataSetChanged();
			}
		}

		@Override
		protected Object doInBackground(Object... arrParams) {

			Log.v("RingLog", "doInBackground called and input 0 = " + arrParams[0]);
			// The player is prepared outside the lock so that StopPlay is not held up by a slow
			// prepare.
			MediaPlayer player = new MediaPlayer();
			try {
				player.setDataSource(mStrCurFile);
				player.prepare();
				// Checking mbStopped under the same lock as StopPlay means a stop either comes
				// before the hand-over and prevents it, or comes after and releases the started
				// player; player set to null marks the hand-over.
				synchronized (this) {
					if (!mbStopped) {
						mPlayer.release();
						mPlayer = player;
						player = null;
						mPlayer.start();
					}
				}
				
			} catch (IllegalStateException e) {
				Log.v("RingLog", "async play IllegalStateException.......");
			} catch (Exception e1) {
			}
			// A player that was not handed over, because of an error or a stop, is released here.
			if (player != null) {
				player.release();
			}
			return player == null;
		}
	}

	/**
	 * Plays on the shared player: with mbPause set it calls start and clears the flag; otherwise
	 * it stops any current play and loads mStrCurFile afresh. An IllegalStateException resets the
	 * player; other exceptions are ignored.
	 */
	class MyPlayerRunnable implements Runnable {
		public void run() {
			try {
				Log.v("RingLog", "play run start.......");
				if (mbPause) {
					Log.v("RingLog", "play pause run start.......");
					mMediaPlayer.start();
					mbPause = false;
				} else {
					Log.v("RingLog", "play run.......");
					if (mMediaPlayer.isPlaying()) {
						Log.v("RingLog", "playing run.......");
						mMediaPlayer.stop();
						mMediaPlayer.reset();
					}
					Log.v("RingLog", "src=" + mStrCurFile);
					mMediaPlayer.setDataSource(mStrCurFile);
					mMediaPlayer.prepare();
					mMediaPlayer.start();
				}
			} catch (IllegalStateException e) {
				Log.v("RingLog", "play IllegalStateException.......");
				mMediaPlayer.reset();
			} catch (Exception e1) {
			}
		}
	}

	class LocalRunnable implements Runnable {
		public void run() {
			refreshListView();
		}
	}
	
	/**
	 * Does nothing before the first play. Otherwise it stops the task's player and sets mbPause;
	 * the task is not cancelled, and if still preparing it releases its own player once prepare
	 * returns.
	 */
	private void stopRingPlay() {
		if (pAudio != null) {
			mbPause = true;
			pAudio.StopPlay();
			
			Log.v("RingLog", "stopRingPlay called");
		}
		
	}	

}
