/*
 * Shows the audio files in the ThirdRing/Audio folder as a paged list, five rows per page and
 * newest first, and lets the user play one row at a time, set a file as ringtone, alarm,
 * notification or contact ringtone, or delete it. On creation it copies bundled assets into that
 * folder, clears files left by earlier downloads, checks the storage state and then loads the
 * list. Paging state is held in miPageIndex and miPageTotal: getLocalRings refills mList and sets
 * the total, updateView clamps the index and shows the arrows, and the adapter reads the current
 * page through getSize and getElement. Row playback runs through the playAudioTask kept in pAudio,
 * and stopRingPlay stops it before page changes, new plays, settings actions and pauses. The more
 * button downloads a zip on a worker thread and then opens CategoryActivity.
 */
package com.evnelia.yeexm;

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
	private AdView adView;
	/**
	 * Path of the row whose play button was last tapped; it is set before onPlay, and
	 * playAudioTask reads it from this field.
	 */
	private String mStrCurFile;

	/**
	 * Rows per page, shared by calcTotalPages, getSize, getElement and setElement.
	 */
	private static final int PAGE_SIZE = 5;

	private ListView mLvRing;
	private ImageButton mBtnPrev, mBtnNext;
	private Button mBtnMore, mBtnSearch;
	private ProgressDialog dialog;
	/**
	 * Set to true by stopRingPlay and by the delete action; MyPlayerRunnable resumes the shared
	 * player instead of reloading when this is set.
	 */
	private boolean mbPause = false;
	/**
	 * Set when an asset copy fails, and InitPackage then skips writing its mark file.
	 */
	private boolean mbReleaseFailed = false;

	/**
	 * Holds every file in the folder, not just one page; the visible slice is picked with
	 * miPageIndex.
	 */
	private ArrayList<RingInfo> mList = new ArrayList<RingInfo>();

	private MyAdapter mAdapter = new MyAdapter();
	/**
	 * Used by getCurPlayerDuration to read durations, and by MyPlayerRunnable and MyHandler; row
	 * playback from the list uses the player owned by playAudioTask instead.
	 */
	private MediaPlayer mMediaPlayer = new MediaPlayer();
	private MyHandler mHandler = new MyHandler();
	/**
	 * The popup for the set button of the last tapped row; it is dismissed and replaced on each
	 * tap.
	 */
	private QuickActionActivity mQuickAction = null;
	private LocalRunnable runnable = new LocalRunnable();
	/**
	 * The last started play task, null until the first play.
	 */
	private playAudioTask pAudio;
	// page control
	private int miPageIndex = 0;
	/**
	 * Only updated when the folder exists, so with no folder it keeps its earlier value.
	 */
	private int miPageTotal = 0;

	/**
	 * InitPackage runs before the list is loaded, so files copied on the first run already appear
	 * in it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_rings);

		dialog = new ProgressDialog(this);
		String strText = getResources().getString(R.string.txt_loading);
		dialog.setMessage(strText);

		InitPackage();

		// clean all temp files
		String zipFile = RingUtil.getZipFilePath();
		// Removes the zip and its unpacked folder, so the more button, which downloads only when
		// the zip is absent, fetches it again after each creation.
		FileUtil.delFile(zipFile);
		String zipFold = RingUtil.getTempPath() + "ringtone_xml";
		try {
			FileUtil.delAllFile(zipFold);
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// Ad
		adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.gridview_layout_top);
		layout.addView(adView);
		AdRequest request = new AdRequest();
		adView.loadAd(request);

		// initView has to run first, because it assigns mLvRing, which the next line uses.
		initView();
		mLvRing.setAdapter(mAdapter);
		String strStatus = Environment.getExternalStorageState();

		// Read-only or shared storage shows an alert that finishes the activity. Any other state
		// that is not mounted also alerts, but the load is still tried, and an exception from it
		// leaves the list empty.
		if (strStatus.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			showFinalAlert(getResources().getText(R.string.sdcard_readonly));
		} else if (strStatus.equals(Environment.MEDIA_SHARED)) {
			showFinalAlert(getResources().getText(R.string.sdcard_shared));
		} else {
			if (!strStatus.equals(Environment.MEDIA_MOUNTED)) {
				showFinalAlert(getResources().getText(R.string.no_sdcard));
			}
			try {
				getLocalRings();
				updateView();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The dialog can't be cancelled, so its only way out is the button, which finishes the
	 * activity.
	 */
	private void showFinalAlert(CharSequence message) {
		new AlertDialog.Builder(this)
				.setTitle(getResources().getText(R.string.alert_title_failure))
				.setMessage(message)
				.setPositiveButton(R.string.alert_ok_button,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								finish();
							}
						}).setCancelable(false).show();
	}

	/**
	 * The shared player is stopped and then released, and after that it can't be used again.
	 */
	@Override
	protected void onDestroy() {
		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}
		mMediaPlayer.release();
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mMediaPlayer != null && mMediaPlayer.isPlaying())
			mMediaPlayer.stop();
	}

	/**
	 * Stops row playback through the play task; onStop only acts on the shared player.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		stopRingPlay();
	}

	/**
	 * Skips the reload on the first onResume, since onCreate has just loaded the list. Later
	 * resumes, for example on coming back from CategoryActivity or the contact picker, reread the
	 * folder so that added or deleted files show.
	 */
	private boolean mbResume = false;

	@Override
	protected void onResume() {
		if (mbResume) {
			runnable.run();
		} else {
			mbResume = true;
		}
		// Dismisses the loading dialog that the more button shows before it starts
		// CategoryActivity.
		if (dialog != null) {
			dialog.dismiss();
		}
		super.onResume();
	}

	/**
	 * Rereads the folder, clamps the page and redraws the list; the order matters because
	 * updateView needs the new total.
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
		// The index may go out of range here, for example to -1, and updateView then clamps it;
		// the folder is reread on every page change.
		mBtnPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopRingPlay();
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

		mLvRing.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parent, View view, int position,
					long id) {
				Log.v("zxl", position + "clicked!");

			}
		});
		// Resets the shared player once playback ends, so it can take a new data source.
		mMediaPlayer
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mediaPlayer) {
						try {
							mMediaPlayer.reset();
						} catch (Exception e) {
						}
					}
				});

		mBtnMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				stopRingPlay();
				Boolean bConn = WifiUtil.isNetworkAvailable(MainActivity.this);
				if (bConn) {
					dialog.show();
					new Thread(new Runnable() {
						@Override
						public void run() {
							String strZipFile = getString(R.string.url_root);
							Log.v("zxl", "strZipFile input" + strZipFile);

							// Builds the zip address in the parent of url_root: a root of "x/y/z/"
							// becomes "x/y/z", then "x/y/", then "x/y/ringtone_xml.zip".
							if (strZipFile.endsWith("/"))
								strZipFile = strZipFile.substring(0, strZipFile
										.length() - 1);

							strZipFile = strZipFile.substring(0, strZipFile
									.lastIndexOf("/") + 1);
							Log.v("zxl", "strZipFile output" + strZipFile);
							strZipFile = strZipFile + "ringtone_xml.zip";
							String strZipDest = RingUtil.getZipFilePath();
							Log.v("zxl", "strZipDest output = " + strZipDest);

							// The download is skipped when the zip already exists, so within one
							// creation it happens on the first tap and is reused after that, and a
							// failed download is tried again on the next tap.
							if (!FileUtil.fileExist(strZipDest)) {
								Log.v("zxl", new Date().getTime()
										+ " getWebFile started = "
										+ strZipDest);
								getWebFile(strZipFile, strZipDest);
								Log.v("zxl", new Date().getTime()
										+ " getWebFile ended = " + strZipDest);
							}

							// Started from the worker thread, with the full url_root under
							// "currentdir"; the loading dialog stays up until onResume dismisses
							// it.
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
					showInfoNoWifi(
							getString(R.string.txt_wifi_none_title),
							getString(R.string.txt_no_wifi_connection));
				}

			}
		});

		mBtnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				stopRingPlay();
				// Opens MyLibrary with the SEARCH action.
				final Intent intent = new Intent(MainActivity.this,
						MyLibrary.class);
				intent.setAction("android.intent.action.SEARCH");
				MainActivity.this.startActivity(intent);
			}
		});
	}

	// get remote file
	public static boolean getWebFile(String strURL, String strDestFile) {
		// Deletes the destination first, so the returned flag reflects only this download: it is
		// true when the file exists afterwards. It is called from the more button's worker thread.
		FileUtil.delFile(strDestFile);
		Log.v("zxl", "getWebContent: strURL=" + strURL);
		Log.v("zxl", "getWebContent: strDestFile=" + strDestFile);

		Download dload = new Download(0, strURL, strDestFile);
		dload.run();

		return FileUtil.fileExist(strDestFile);

	}

	/**
	 * The OK button only closes the dialog.
	 */
	public void showInfoNoWifi(String msgTitle, String msgString) {
		new AlertDialog.Builder(this)
				.setTitle(msgTitle)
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
	 * Clamps miPageIndex into 0..miPageTotal-1 and then sets the arrows. With a total of 3 and an
	 * index of 3, the index becomes 2, prev is shown and next is hidden. With a total of 0, the
	 * index goes to -1 and then 0, and both arrows are hidden.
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
	 * Rounds up: 12 files give 12/5 = 2 pages, plus one for the remainder of 2, so 3 pages. 10
	 * files give 2 pages, and 0 files give 0.
	 */
	private int calcTotalPages(int count) {
		int iPages = count / PAGE_SIZE;
		if (count % PAGE_SIZE != 0) {
			iPages++;
		}
		return iPages;
	}

	/**
	 * Clears mList and fills it with the regular files of the folder, skipping subfolders, newest
	 * first. Every entry starts with bPlayOn true, which means its play button is shown.
	 */
	protected void getLocalRings() {
		if (mList.size() > 0) {
			mList.clear();
		}
		String strDir = RingUtil.getRootPath();
		strDir += "/ThirdRing/Audio/";
		File file = new File(strDir);
		if (file.exists()) {
			File[] subFiles = file.listFiles();
			// listFiles() returns null for a directory that cannot be read, which is then treated
			// as an empty folder.
			if (subFiles == null) {
				subFiles = new File[0];
			}
			Arrays.sort(subFiles, new sortByTime());
			for (int iIndex = 0; iIndex < subFiles.length; iIndex++) {
				File curFile = subFiles[iIndex];
				if (curFile.isFile()) {
					try {
						RingInfo ringInfo = new RingInfo();
						ringInfo.strTitle = curFile.getName();
						ringInfo.strDir = curFile.getAbsolutePath();
						ringInfo.lFilesize = curFile.length();
						ringInfo.bPlayOn = true;
						mList.add(ringInfo);
					} catch (Exception e) {
					}
				}
			}
			// Set from the full list, so a list of 0 files gives 0 pages.
			miPageTotal = calcTotalPages(mList.size());
			Log.v("zxl", "mList.size() = " + mList.size());
		}
	}

	/**
	 * Returns the row count of the current page. With 12 files and index 2 (the last page) that is
	 * 12%5 = 2; with 10 files the last page keeps 5 rows; with an empty list it is 0.
	 */
	private int getSize() {
		int size = PAGE_SIZE;
		if (mList != null) {
			if (mList.size() == 0) {
				size = 0;
			} else {
				if (miPageIndex >= miPageTotal - 1) { // 是否为最后一页
					if (mList.size() % PAGE_SIZE != 0) {
						size = mList.size() % PAGE_SIZE;
					}
				}
			}
		} else {
			size = 0;
		}
		return size;
	}

	/**
	 * Maps a row on the page to a list index as page*5+row, so row 3 of page 1 is item 8. It
	 * returns null for a row outside 0..4 or past the end of the list.
	 */
	private Object getElement(int iIndex) {
		if (mList != null && iIndex >= 0 && iIndex < PAGE_SIZE) {
			if (miPageIndex * PAGE_SIZE + iIndex < mList.size()) {
				return mList.get(miPageIndex * PAGE_SIZE + iIndex);
			}
		}
		return null;
	}

	/**
	 * Puts every item back to bPlayOn true first, so at most one row shows its pause button, and
	 * then sets the given row. An index of -1 fails the bounds check, so the call only resets all
	 * rows. It always returns true.
	 */
	private boolean setElement(int iIndex, boolean bVal) {
		for (int i = 0; i < mList.size(); i++) {
			RingInfo ring = (RingInfo) mList.get(i);
			ring.bPlayOn = true;
		}

		if (mList != null && iIndex >= 0 && iIndex < PAGE_SIZE) {
			if (miPageIndex * PAGE_SIZE + iIndex < mList.size()) {
				RingInfo ring = (RingInfo) mList.get(miPageIndex * PAGE_SIZE
						+ iIndex);
				ring.bPlayOn = bVal;
			}
		}
		return true;
	}

	// 设置联系人铃声
	private void setContactRingtone(String strFile) {
		// Looks for the MediaStore row whose _data is the path with "/mnt" in front, and then the
		// plain path. The value in column 0 is used as the row id for the content uri that is
		// passed to ChooseContactActivity. When neither query matches, a toast asks the user to
		// try again.
		Intent intent = new Intent();
		Cursor cursorByPath = getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "_data=?",
				new String[] { "/mnt" + strFile }, null);

		if (cursorByPath.getCount() > 0) {
			cursorByPath.moveToFirst();
			int ringId = cursorByPath.getInt(0);
			cursorByPath.close();
			Uri localUri = Uri.withAppendedPath(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + ringId);
			intent.setData(localUri);
			intent.setClass(MainActivity.this, ChooseContactActivity.class);
			startActivity(intent);
		} else {
			cursorByPath.close();
			Cursor cursor = getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "_data=?",
					new String[] { strFile }, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				int ringId = cursor.getInt(0);
				cursor.close();
				Uri localUri = Uri.withAppendedPath(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + ringId);
				intent.setData(localUri);
				intent.setClass(MainActivity.this, ChooseContactActivity.class);
				startActivity(intent);
			} else {
				cursor.close();
				String strMsg = "File synconization ongoing and please try again!";
				Toast.makeText(MainActivity.this, strMsg, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Passes the row's file path and the RingtoneManager type to RingUtil.setRingtone.
	 */
	private boolean addAndSetRingtone(int iIndex, int type) {
		RingInfo ring = (RingInfo) getElement(iIndex);
		String strFilePath = ring.strDir;
		return RingUtil.setRingtone(this, strFilePath, type);
	}

	/**
	 * Uses the shared player: it sets the source, prepares it synchronously, reads the
	 * milliseconds and then resets, so the player can take the next file. A duration of 95400 ms
	 * becomes 95 seconds for FormatDuration. It returns an empty string on failure.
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

	/**
	 * Stops any running task before starting a new one, because an AsyncTask can run only once.
	 */
	private void onPlay(ViewHolder viewHolder, int position) {
		Log.v("zxl", "____________onplay start.......pos = " + position);
		stopRingPlay();
		pAudio = new playAudioTask();
		Object[] arrObjects = {mStrCurFile};
		pAudio.execute(arrObjects);
	}

	private void onPause(ViewHolder viewHolder, int position) {
		stopRingPlay();
	}

	private void onSet(ViewHolder viewHolder, int position) {
	}

	/**
	 * Sorts newest first by lastModified. Returning only the sign keeps a large long difference
	 * from being truncated when it is cast to int.
	 */
	class sortByTime implements Comparator<File> {

		@Override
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

	/**
	 * Plays one file per task. onPreExecute creates an initial player, so mPlayer is never null
	 * before StopPlay or the swap in doInBackground. doInBackground prepares a second player off
	 * the UI thread and swaps it in under the task's lock.
	 */
	class playAudioTask extends AsyncTask {
		private MediaPlayer mPlayer;
		/**
		 * Set once by StopPlay and never cleared.
		 */
		private boolean mStopped = false;

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		/**
		 * Called on the UI thread while doInBackground may still be preparing, so stop()
		 * can meet a player that is not yet started.
		 */
		public void StopPlay() {
			// Uses the same lock as the swap in doInBackground, so either the swap sees mStopped
			// and does not start, or this call stops the player that was started.
			synchronized (this) {
				mStopped = true;
				if (mPlayer != null) {
					try {
						mPlayer.stop();
					} catch (IllegalStateException e) {
					}
					// Released and set to null, so later calls skip this block.
					mPlayer.release();
					mPlayer = null;
				}
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mPlayer = new MediaPlayer();
			Log.v("zxl", "onPreExecute ");
		}

		protected void onPostExecute(String strtxt) {
		}

		/**
		 * A false result from a task that was not stopped puts every row back to its play button,
		 * which undoes the pause button shown when play was tapped.
		 */
		@Override
		protected void onPostExecute(Object result) {
			if (Boolean.FALSE.equals(result) && !mStopped) {
				setElement(-1, true);
				mAdapter.notifyDataSetChanged();
			}
		}

		protected void onProgressUpdate(int iPercent) {
		}

		/**
		 * The path is read from mStrCurFile, which onPlay also passed in as params[0].
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			Log.v("zxl",
					"doInBackground called and input 0 = " + params[0]);
			MediaPlayer player = null;
			boolean bPlayed = true;
			try {
				// A second player is prepared here and replaces the one from onPreExecute only
				// if StopPlay has not been called meanwhile.
				player = new MediaPlayer();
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
			} catch (Exception e) {
				bPlayed = false;
			}
			// Still set when the task was stopped before the swap or when prepare threw; after a
			// swap it is null, so the player that is playing is kept.
			if (player != null) {
				player.release();
			}

			// Returns true also when the task was stopped before it could start.
			return bPlayed;
		}
	}

	/**
	 * Plays through the shared player. When mbPause is set it resumes and clears the flag;
	 * otherwise it stops and resets the player if it is playing, then loads mStrCurFile, prepares
	 * and starts.
	 */
	class MyPlayerRunnable implements Runnable {
		// handle the play logic
		public void run() {
			try {
				Log.v("zxl", "play run start.......");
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
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Message 0 stops and resets the shared player. Message 1 takes a ViewHolder in obj and swaps
	 * its play button for the pause button.
	 */
	class MyHandler extends Handler {
		public MyHandler() {
		}

		@Override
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
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Shows only the current page: the count comes from getSize and the items from getElement, and
	 * item ids are row positions on the page.
	 */
	class MyAdapter extends BaseAdapter {
		/**
		 * The holder of the row bound last. buttonListener compares ids with its buttons; every
		 * row inflates the same layout, so the ids match whichever row is stored here.
		 */
		private ViewHolder holder;

		public MyAdapter() {
		}

		@Override
		public int getCount() { // 返回ListView的Item的条目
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

			// Recycled rows keep their ViewHolder in the view tag, so findViewById runs only when
			// a row is first inflated.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(MainActivity.this).inflate(R.layout.my_rings_item, null);
				holder.iv_img = (ImageView) convertView.findViewById(R.id.iv_ico);
				holder.tv_title = (TextView) convertView.findViewById(R.id.tv_ring_title);
				holder.tv_length = (TextView) convertView.findViewById(R.id.tv_ring_length);
				holder.tv_size = (TextView) convertView.findViewById(R.id.tv_ring_size);

				holder.btn_play = (ImageButton) convertView.findViewById(R.id.btn_play);
				holder.btn_pause = (ImageButton) convertView.findViewById(R.id.btn_pause);
				holder.btn_set = (ImageButton) convertView.findViewById(R.id.btn_set);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Null for a position off the page, and the row then keeps its earlier contents.
			RingInfo ring = (RingInfo) getElement(position);
			if (ring != null) {
				holder.tv_title.setText(ring.strTitle);
				// The file is prepared on the UI thread each time the row is bound, to read its
				// duration.
				holder.tv_length.setText(getResources().getString(R.string.txt_fileduration)
						+ getCurPlayerDuration(ring.strDir));
				holder.tv_size.setText(getResources().getString(R.string.txt_filesize)
						+ OtherUtil.FormatFileSize(ring.lFilesize));

				// A new listener is attached on each bind, so the captured holder and position
				// match the row as it is now.
				holder.btn_set.setOnClickListener(new buttonListener(holder,
						position));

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
		 * Holds the holder and the row's position on the page; getElement resolves the position
		 * against the page shown at click time.
		 */
		class buttonListener implements View.OnClickListener {
			private int position;
			private ViewHolder viewHolder;

			public buttonListener(ViewHolder vh, int i) {
				viewHolder = vh;
				position = i;
			}

			public void onClick(View view) {
				int vid = view.getId();
				// mStrCurFile is set before onPlay, because the task reads the field. The row is
				// marked as playing and redrawn before playback starts.
				if (vid == holder.btn_play.getId()) {
					RingInfo ring = (RingInfo) getElement(position);
					mStrCurFile = ring.strDir;
					setElement(position, false);
					updateView();
					mAdapter.notifyDataSetChanged();

					MainActivity.this.onPlay(viewHolder, position);
				} else if (vid == holder.btn_pause.getId()) {
					setElement(position, true);
					updateView();
					mAdapter.notifyDataSetChanged();

					MainActivity.this.onPause(viewHolder, position);
				} else if (vid == holder.btn_set.getId()) {
					if (mMediaPlayer != null) {
						stopRingPlay();
						setElement(position, true);
						updateView();
						mAdapter.notifyDataSetChanged();
					}
					// quickAction
					if (mQuickAction == null) {
						mQuickAction = new QuickActionActivity(view);
					} else {
						mQuickAction.dismiss();
						mQuickAction = new QuickActionActivity(view);
					}

					ActionItem actionItem1 = new ActionItem();
					actionItem1.setTitle(getResources().getString(R.string.menu_ringtone));
					actionItem1.setIcon(getResources().getDrawable(R.drawable.ringtone));
					actionItem1.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// 设置通话铃声
							addAndSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
							mQuickAction.dismiss();
						}
					});

					ActionItem actionItem2 = new ActionItem();
					actionItem2.setTitle(getResources().getString(R.string.menu_alarm));
					actionItem2.setIcon(getResources().getDrawable(R.drawable.alarm));
					actionItem2.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							addAndSetRingtone(position, RingtoneManager.TYPE_ALARM);
							mQuickAction.dismiss();
						}
					});

					ActionItem actionItem3 = new ActionItem();
					actionItem3.setTitle(getResources()
							.getString(R.string.menu_notification));
					actionItem3.setIcon(getResources()
							.getDrawable(R.drawable.notification));
					actionItem3.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							addAndSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
							mQuickAction.dismiss();
						}
					});

					ActionItem actionItem4 = new ActionItem();
					actionItem4.setTitle(getResources().getString(R.string.menu_contact_ring));
					actionItem4.setIcon(getResources().getDrawable(R.drawable.contact));
					actionItem4.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							RingInfo ring = (RingInfo) getElement(position);
							setContactRingtone(ring.strDir);
							mQuickAction.dismiss();
						}
					});

					ActionItem actionItem5 = new ActionItem();
					actionItem5.setTitle(getResources().getString(R.string.menu_delete));
					actionItem5.setIcon(getResources().getDrawable(R.drawable.delete));
					actionItem5.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// stop playing first
		                    if (pAudio != null) {
		                    	mbPause = true;
		                    	pAudio.StopPlay();
		                    }							
														
							// delete file
							RingInfo ring = (RingInfo) getElement(position);
							
							// The ring is taken before the reload, so its path is still the
							// deleted file's path when the MediaStore row is removed.
							File file = new File(ring.strDir);
							file.delete();
							mQuickAction.dismiss();
							// Runs the reload synchronously, which rereads the folder and redraws
							// without the deleted file.
							runnable.run();

							// remove from media store
							Uri localUri = MediaStore.Audio.Media.getContentUriForPath(ring.strDir);
							// Removes the MediaStore row whose _data equals the deleted path.
							String strCondition = "_data=?";
							getContentResolver().delete(localUri, strCondition, new String[] { ring.strDir });
						}
					});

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

	/**
	 * Caches the child views of one row; the adapter stores it in the row's tag.
	 */
	public final class ViewHolder {
		public TextView tv_title;
		public TextView tv_size;
		public TextView tv_length;
		public ImageView iv_img;

		public ImageButton btn_play;
		public ImageButton btn_pause;
		public ImageButton btn_set;
	}

	/**
	 * Back is consumed. When the if_rate string equals "Y", ignoring case, it shows the rate
	 * dialog, otherwise the plain quit dialog; other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bReturn = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (getString(R.string.if_rate).equalsIgnoreCase("Y")) {
				quitSystem(this);
			} else {
				quitSystem();
			}

			bReturn = true;
			break;
		default:
			bReturn = super.onKeyDown(keyCode, event);
		}
		return bReturn;
	}

	/**
	 * Yes stops row playback and finishes; cancel only closes the dialog.
	 */
	public void quitSystem() {
		new AlertDialog.Builder(this)
				// title
				.setTitle(getResources().getString(R.string.txt_quit_title))
				// message
				.setMessage(getResources().getString(R.string.txt_quit_body))
				// icon
				.setIcon(R.drawable.icon)
				// positive button
				.setPositiveButton(getResources().getString(R.string.btn_yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								stopRingPlay();
								finish();
							}
						})
				// negative button
				.setNegativeButton(getResources().getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
	}

	/**
	 * Both buttons end the process with System.exit. The rate button first opens the market
	 * details page for this package.
	 */
	public void quitSystem(final Context context) {
		context.getPackageManager();
		final String packagename = context.getPackageName();
		new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.txt_quit_title))
				.setMessage(context.getString(R.string.txt_rate))
				.setIcon(R.drawable.icon)
				.setPositiveButton(
						context.getString(R.string.btn_rate_quit),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								System.exit(0);
							}
						})
				.setNegativeButton(
						context.getString(R.string.btn_rate),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Intent localIntent = new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("market://details?id="
												+ packagename));
								context.startActivity(localIntent);
								System.exit(0);
							}
						}).show();
	}

	/**
	 * Copies one asset only when the destination does not exist yet, in 1 KB chunks, flushing
	 * after each chunk.
	 */
	private void releaseAssetRes(String strSrcFile, String strDestFile) {
		File file = new File(strDestFile);
		if (!file.exists()) {
			InputStream assetStream = null;
			OutputStream savedFileOut = null;
			BufferedInputStream savedAssetIn = null;
			BufferedOutputStream savedBufferedOut = null;

			try {
				assetStream = getAssets().open(strSrcFile);
				BufferedInputStream assetIn = new BufferedInputStream(assetStream);
				savedAssetIn = assetIn;
				FileOutputStream fileOut = new FileOutputStream(strDestFile);
				savedFileOut = fileOut;
				BufferedOutputStream bufferedOut = new BufferedOutputStream(fileOut);
				savedBufferedOut = bufferedOut;
				byte[] btBuffer = new byte[1024];
				int iLen;
				while ((iLen = assetIn.read(btBuffer)) != -1) {
					bufferedOut.write(btBuffer, 0, iLen);
					bufferedOut.flush();
				}
			} catch (IOException e) {
				e.printStackTrace();
				// A partly written file is removed, so that the copy is tried again on the next
				// start.
				if (file.delete()) {
					mbReleaseFailed = true;
				}
			} finally {
				// Each stream is closed in its own try, so a failure to close one does not skip
				// the others.
				if (savedAssetIn != null) {
					try {
						savedAssetIn.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				if (assetStream != null) {
					try {
						assetStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				if (savedBufferedOut != null) {
					try {
						savedBufferedOut.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				if (savedFileOut != null) {
					try {
						savedFileOut.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Copies assets once per install: the mark file named after app_name records that the copy was
	 * done, and it is written last and only when no copy failed, so a failed copy does not block a
	 * retry.
	 */
	private void InitPackage() {
		// create folder and copy data from assets
		String strDir;
		String strSoftMark;
		String strSoftFolderDir;
		// Uses /sdcard when storage is mounted and /data otherwise, for both the audio folder and
		// the mark folder.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			strDir = "/sdcard/ThirdRing/Audio/";
			strSoftFolderDir = "/sdcard/ThirdRing/BookMark/";
		} else {
			strSoftFolderDir = "/data/ThirdRing/BookMark/";
			strDir = "/data/ThirdRing/Audio/";
		}

		// check exist mark
		FileUtil.folderExistOrCreate(strSoftFolderDir);
		// The mark's file name is the app_name string, so it is found again on the next start
		// whatever the contents of the file are.
		strSoftMark = strSoftFolderDir + getResources().getString(R.string.app_name);
		if (!FileUtil.fileExist(strSoftMark)) {
			// releaseAssetRes
			try {
				File file = new File(strDir);
				if (!file.exists()) {
					file.mkdirs();
				}
				// Lists the root of the assets. .png files go to ThirdRing/ico_img and everything
				// else to the audio folder.
				String[] fileList = getResources().getAssets().list("");
				for (int iIndex = 0; iIndex < fileList.length; iIndex++) {
					if (fileList[iIndex].endsWith(".png")) {
						String icoDir = RingUtil.getRootPath() + "/ThirdRing/ico_img/";
						File icoFile = new File(icoDir);
						if (!icoFile.exists()) {
							icoFile.mkdirs();
						}
						releaseAssetRes(fileList[iIndex], icoDir + fileList[iIndex]);
						// Each copied file is announced to the media scanner, so MediaStore
						// queries by path, such as the contact ringtone and delete actions, can
						// find it.
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(icoDir + fileList[iIndex]))));
					} else {
						releaseAssetRes(fileList[iIndex], strDir + fileList[iIndex]);
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(strDir + fileList[iIndex]))));
					}
				}
			} catch (Exception e) {
				mbReleaseFailed = true;
				e.printStackTrace();
			}

			// produce the mark file
			try {
				// Written only when every copy succeeded; otherwise the copy is tried again on the
				// next start.
				if (!mbReleaseFailed) {
					FileUtil.createFile(strSoftMark, strSoftMark);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Calling run() directly refreshes the list on the calling thread.
	 */
	class LocalRunnable implements Runnable {
		public void run() {
			refreshListView();
		}
	}

	/**
	 * Does nothing before the first play. Calling it again is harmless, because StopPlay skips a
	 * player that is already released.
	 */
	private void stopRingPlay() {
		//stop playing
        if (pAudio != null) {
        	mbPause = true;
        	pAudio.StopPlay();
        	Log.v("zxl", "stopRingPlay called");
        }		
	}
}
