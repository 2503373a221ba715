/*
 * Lists the audio files of a ThirdRing/Audio storage folder, newest first, five per page, and lets
 * the user preview each one, set it as ringtone, alarm, notification or contact ringtone, or
 * delete it. On first start InitPackage copies the bundled asset files into storage folders and
 * writes a bookmark file once the copy succeeds. getLocalRings fills mList and miPageTotal,
 * updateView clamps miPageIndex and shows or hides the paging buttons, and MyAdapter reads the
 * current page through getSize and getElement. Preview playback runs in playAudioTask and is
 * stopped through stopRingPlay, while each ring's bPlayOn flag decides whether its row shows play
 * or pause. The "more" button downloads a zip on a worker thread and then opens CategoryActivity.
 */
package com.solsaren.Fn2011;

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

public class MainActivity extends Activity {
	// the first onResume only arms the flag; later ones refresh the list
	private boolean mbResume = false;
	/**
	 * Zero-based current page; updateView keeps it within 0 to miPageTotal - 1, or at 0 when there
	 * are no pages.
	 */
	private int miPageIndex = 0;
	/**
	 * Set by getLocalRings only when the audio folder exists; otherwise it keeps its previous
	 * value.
	 */
	private int miPageTotal = 0;
	/**
	 * Raised by stopRingPlay and by the delete action; MyPlayerRunnable reads it to resume the
	 * player instead of loading mStrCurFile again.
	 */
	private boolean mbPause = false;
	/**
	 * Raised when an asset copy fails, which keeps InitPackage from writing the bookmark so the
	 * copy runs again on the next start.
	 */
	private boolean mbReleaseFailed = false;
	/**
	 * Path of the ring whose play button was pressed last; playAudioTask reads it when it runs, so
	 * it must be set before onPlay.
	 */
	private String mStrCurFile;

	// number of items per page
	private final static int NUMPERPAGE = 5;

	/**
	 * Holds every ring of the folder, not just the current page; page slices are computed by index
	 * in getSize and getElement.
	 */
	private ArrayList<RingInfo> mList = new ArrayList<RingInfo>();

	/**
	 * Caches the views of one list row and is stored as that row view's tag, so recycled rows skip
	 * the findViewById lookups.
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

	private MyAdapter mAdapter = new MyAdapter();
	/**
	 * getCurPlayerDuration uses this player to read durations, while preview from the play buttons
	 * uses playAudioTask's own player.
	 */
	private MediaPlayer mMediaPlayer = new MediaPlayer();
	private MyHandler mHandler = new MyHandler();

	private ListView mLvRing;
	private ImageButton mBtnPrev, mBtnNext;
	private Button mBtnMore;
	private Button mBtnSearch;

	/**
	 * Popup opened by a row's set button; a new one replaces it on each click after the old one is
	 * dismissed.
	 */
	private QuickActionActivity mQuickAction = null;

	/**
	 * Called through run() directly, so the list reloads synchronously on the calling thread.
	 */
	private LocalRunnable runnable = new LocalRunnable();
	
	/**
	 * Most recent preview task; onPlay stops the old one before replacing it.
	 */
	private playAudioTask pAudio;
	
	/**
	 * Shown while the "more" download runs; onResume dismisses it when the user comes back to this
	 * screen.
	 */
	private ProgressDialog dialog;

	private AdView adView;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_rings);

		dialog = new ProgressDialog(this);
		String strText = getResources().getString(R.string.txt_loading);
		dialog.setMessage(strText);

		// Runs before the folder is read so that assets copied on first start already appear in
		// the list.
		InitPackage();

		// The zip is downloaded only when absent, so deleting it here makes each launch fetch a
		// fresh copy.
		String zipFile = RingUtil.getZipFilePath();
		FileUtil.delFile(zipFile);

		// Extracted contents of an earlier zip are cleared as well.
		String zipFold = RingUtil.getTempPath() + "ringtone_xml";
		try {
			FileUtil.delAllFile(zipFold);
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// Create the adView
		adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.gridview_layout_top);
		layout.addView(adView);
		// Initiate a generic request to load it with an ad
		adView.loadAd(new AdRequest());

		initView();

		// The adapter counts rows through getSize, so the list stays empty until getLocalRings
		// fills mList.
		mLvRing.setAdapter(mAdapter);

		// Check whether the sdcard is ready or not
		String strStatus = Environment.getExternalStorageState();

		// Read-only SD Card, show warning message
		if (strStatus.equals("mounted_ro")) {
			// Read-only or shared storage: the alert finishes the activity and the list is never
			// loaded.
			CharSequence title = getResources().getText(
					R.string.sdcard_readonly);
			showFinalAlert(title);
		} else if (strStatus.equals("shared")) {
			CharSequence title = getResources().getText(R.string.sdcard_shared);
			showFinalAlert(title);
		} else {
			// Storage that is not mounted still gets an alert, yet loading is tried anyway; any
			// exception from it is swallowed.
			if (!strStatus.equals("mounted")) {
				CharSequence title = getResources().getText(R.string.no_sdcard);
				showFinalAlert(title);
			}

			try {
				getLocalRings();

				updateView();
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Display the final dialog before exiting the application
	 */
	private void showFinalAlert(CharSequence message) {
		// Not cancelable, so OK is the only way out of the dialog and it always finishes the
		// activity.
		new AlertDialog.Builder(MainActivity.this).setTitle(
				getResources().getText(R.string.alert_title_failure)).setMessage(
				message).setPositiveButton(R.string.alert_ok_button,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setCancelable(false).show();
	}

	@Override
	protected void onDestroy() {
		// Releases the player for good; mMediaPlayer must not be used after this.
		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}
		mMediaPlayer.release();
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (null != mMediaPlayer && mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops the preview so audio does not keep playing while another screen is in front.
		stopRingPlay();
	}

	@Override
	protected void onResume() {
		// The first onResume follows onCreate, which has just loaded the list; later ones reload
		// it to pick up files changed on other screens.
		if (mbResume) {
			runnable.run();
		} else {
			mbResume = true;
		}
		if (dialog != null) {
			dialog.dismiss();
		}
		super.onResume();
	}

	/**
	 * Order matters: reload from disk, then clamp the page with updateView, then let the list
	 * redraw with the new counts.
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

		mBtnPrev.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				stopRingPlay();

				// The index may go out of range here; updateView pulls it back, e.g. -1 becomes 0.
				miPageIndex--;
				// Each page change reads the folder from disk again.
				getLocalRings();
				updateView();
				mAdapter.notifyDataSetChanged();
			}
		});

		mBtnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				stopRingPlay();

				miPageIndex++;
				getLocalRings();
				updateView();
				mAdapter.notifyDataSetChanged();
			}
		});

		mLvRing.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				Log.v("Fn2011", pos + "clicked!");
			}
		});

		// Resetting after completion returns the player to the idle state, so setDataSource can be
		// called on it again.
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer arg0) {
				try {
					mMediaPlayer.reset();
				} catch (Exception e) {
					;
				}
			}

		});

		mBtnMore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				
				stopRingPlay();
						
				Boolean bConn = WifiUtil.isNetworkAvailable(MainActivity.this);
				if (bConn) {
					// Shown on the UI thread before the worker starts, and dismissed in onResume.
					dialog.show();

					new Thread(new Runnable() {
						public void run() {
							// The zip URL is the parent of url_root plus a fixed name: "x/a/b/"
							// loses its trailing slash to give "x/a/b", is cut after the last
							// slash to "x/a/", and ends as "x/a/ringtone_xml.zip".
							String strZipFile = getString(R.string.url_root);
							Log.v("Fn2011", "strZipFile input" + strZipFile);
							if (strZipFile.endsWith("/")) {
								strZipFile = strZipFile.substring(0, strZipFile
										.length() - 1);
							}
							strZipFile = strZipFile.substring(0, strZipFile
									.lastIndexOf("/") + 1);
							Log.v("Fn2011", "strZipFile output" + strZipFile);
							strZipFile = strZipFile + "ringtone_xml.zip";
							String strZipDest = RingUtil.getZipFilePath();
							Log.v("Fn2011", "strZipDest output = " + strZipDest);

							// download the zip only when it is not already present
							if (!FileUtil.fileExist(strZipDest)) {
								Log.v("Fn2011", new java.util.Date().getTime()
										+ " getWebFile started = " + strZipDest);

								// Blocks this worker thread; its result is ignored and
								// CategoryActivity is started either way.
								getWebFile(strZipFile, strZipDest);

								Log.v("Fn2011", new java.util.Date().getTime()
										+ " getWebFile ended = " + strZipDest);
							}

							Intent localIntent = new Intent(MainActivity.this,
									CategoryActivity.class);

							// The extra carries the full url_root, not the parent folder the zip
							// came from.
							Bundle bundle = new Bundle();

							// pass the server root from main ui
							bundle.putString("currentdir",
									MainActivity.this.getString(R.string.url_root));

							// Bind the bundle to the intent object
							localIntent.putExtras(bundle);
							startActivity(localIntent);
						}
					}).start();
				} else {
					showInfoNoWifi(getString(R.string.txt_wifi_none_title),
							getString(R.string.txt_no_wifi_connection));
				}
			}
		});

		mBtnSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				stopRingPlay();
				
				// Opens MyLibrary with the search action.
				Intent intent = new Intent(MainActivity.this, MyLibrary.class);
				intent.setAction(Intent.ACTION_SEARCH);
				startActivity(intent);
			}
		});
	}

	/**
	 * Deletes the destination first, so the returned existence check shows whether this download
	 * produced the file; Download.run is called directly, not started on a new thread.
	 */
	public static boolean getWebFile(String strURL, String strDestFile) {
		FileUtil.delFile(strDestFile);

		Log.v("Fn2011", "getWebContent: strURL=" + strURL);
		Log.v("Fn2011", "getWebContent: strDestFile=" + strDestFile);

		Download dload = new Download(0, strURL, strDestFile);
		dload.run();

		return FileUtil.fileExist(strDestFile);
	}

	/**
	 * The OK button has no action of its own and just closes the dialog.
	 */
	public void showInfoNoWifi(String msgTitle, String msgString) {
		new AlertDialog.Builder(MainActivity.this)
				.setTitle(msgTitle)
				.setMessage(msgString)
				.setPositiveButton(
						getResources().getString(R.string.alert_ok_button),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
	}

	/**
	 * Clamps the page and sets button visibility. With 3 pages and index 5 the index becomes 2,
	 * prev shows and next hides; with 0 pages the index becomes -1, then 0, and both buttons hide.
	 */
	private void updateView() {
		// check for invalid page index
		if (miPageIndex >= miPageTotal) {
			miPageIndex = miPageTotal - 1;
		}

		if (miPageIndex < 0) {
			miPageIndex = 0;
		}

		// visible when the current page is not the first one
		if (miPageIndex <= 0) {
			mBtnPrev.setVisibility(View.GONE);
		} else {
			mBtnPrev.setVisibility(View.VISIBLE);
		}

		// visible when the current page is not the last one
		if (miPageIndex < (miPageTotal - 1)) {
			mBtnNext.setVisibility(View.VISIBLE);
		} else {
			mBtnNext.setVisibility(View.GONE);
		}
	}

	/**
	 * Ceiling division by NUMPERPAGE: 12 items give 2 + 1 = 3 pages, 10 give 2, and 0 give 0.
	 */
	private int calcTotalPages(int itemCount) {

		int iPages = itemCount / NUMPERPAGE;

		if ((itemCount % NUMPERPAGE) != 0) {
			iPages = iPages + 1;
		}

		return iPages;
	}

	/**
	 * Retrieve the local ring list
	 */
	protected void getLocalRings() {

		// Cleared before every read so that repeated calls do not duplicate entries.
		if (mList.size() > 0) {
			mList.clear();
		}

		// If this folder is absent, mList stays empty and miPageTotal is left unchanged.
		String strDir = RingUtil.getRootPath();
		strDir += "/ThirdRing/Audio/";

		File file = new File(strDir);
		if (file.exists()) {
			File[] subFiles = file.listFiles();
			// A folder that cannot be listed is treated as empty.
			if (subFiles == null) {
				subFiles = new File[0];
			}
			// Newest files first; see sortByTime.
			Arrays.sort(subFiles, new sortByTime());

			for (int iIndex = 0; iIndex < subFiles.length; iIndex++) {
				File curFile = subFiles[iIndex];
				// Subfolders are skipped, and each file starts with bPlayOn true so its row shows
				// the play button.
				if (curFile.isFile()) {
					try {
						RingInfo ringInfo = new RingInfo();
						ringInfo.strTitle = curFile.getName();
						ringInfo.strDir = curFile.getAbsolutePath();
						ringInfo.lFilesize = curFile.length();
						ringInfo.bPlayOn = true;

						mList.add(ringInfo);
					} catch (Exception e) {
						;
					}
				}
			}

			miPageTotal = calcTotalPages(mList.size());

			Log.v("Fn2011", "mList.size() = " + mList.size());
		}
	}

	/**
	 * Orders files by descending lastModified. It returns the sign of the long difference rather
	 * than casting it to int, so large gaps keep their sign; when f2 is newer the result is 1 and
	 * f1 sorts after f2.
	 */
	class sortByTime implements Comparator<File> {
		public int compare(File f1, File f2) {

			long ldiff = f2.lastModified() - f1.lastModified();
			return (ldiff > 0) ? 1 : (ldiff == 0) ? 0 : -1;

		}
	}

	/**
	 * Only refreshes the list; it is called through run(), not posted to a thread or handler.
	 */
	class LocalRunnable implements Runnable {

		public void run() {
			refreshListView();
		}
	}

	/**
	 * Number of rows on the current page. For 12 items (3 pages), page 2 gives 12 % 5 = 2 and page
	 * 0 gives 5; for 3 items page 0 gives 3.
	 */
	private int getSize() {
		int i;
		if (mList != null) {
			if (mList.size() == 0) {
				i = 0;
			} else {
				// when is last page and mod is not 0, number of items < NUMPERPAGE
				if ((miPageIndex >= (miPageTotal - 1))
						&& ((mList.size() % NUMPERPAGE) != 0)) {
					i = mList.size() % NUMPERPAGE;
				} else {
					// in any conditions if all above are false, number of 
					// items = NUMPERPAGE
					i = NUMPERPAGE;
				}
			}
		} else {
			i = 0;
		}
		return i;
	}

	/**
	 * Maps a page-relative row to an mList index, page * NUMPERPAGE + row, e.g. page 2, row 1
	 * gives 11; returns null when the row or index is out of range.
	 */
	private Object getElement(int iIndex) {
		Object objRet = null;
		if (mList != null && iIndex >= 0 && iIndex < NUMPERPAGE) {
			if ((miPageIndex * NUMPERPAGE) + iIndex < mList.size()) {
				objRet = mList.get((miPageIndex * NUMPERPAGE) + iIndex);
			}
		}
		return objRet;
	}

	/**
	 * Sets every ring back to showing play, then gives the chosen row bSet, so at most one row
	 * shows pause; an index of -1 only does the reset. Always returns true.
	 */
	private boolean setElement(int iIndex, boolean bSet) {
		
		for (int i = 0; i < mList.size(); i++) {
			mList.get(i).bPlayOn = true;
		}
		
		if (mList != null && iIndex >= 0 && iIndex < NUMPERPAGE) {
			if ((miPageIndex * NUMPERPAGE) + iIndex < mList.size()) {
				mList.get((miPageIndex * NUMPERPAGE) + iIndex).bPlayOn = bSet;
			}
		}
		return true;
	}

	/**
	 * Looks up the media store row whose DATA equals "/mnt" + path, and then the plain path if
	 * nothing matches. It reads an int from the first column of the first row, appends it to the
	 * external audio URI and hands that to ChooseContactActivity. If neither query matches, a
	 * toast asks the user to try again.
	 */
	private void setContactRingtone(String strFile) {
		Intent intent = new Intent();
		Cursor byPathCursor = getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.Audio.Media.DATA + "=?",
				new String[] { ("/mnt" + strFile) }, null);

		int id = -1;

		if (byPathCursor.getCount() > 0) {
			byPathCursor.moveToFirst();
			id = byPathCursor.getInt(0);
			byPathCursor.close();

			Uri localUri = Uri.withAppendedPath(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + id);

			intent.setData(localUri);
			intent.setClass(MainActivity.this, ChooseContactActivity.class);
			startActivity(intent);
		} else {
			byPathCursor.close();

			Cursor byNameCursor = getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
					MediaStore.Audio.Media.DATA + "=?",
					new String[] { (strFile) }, null);

			if (byNameCursor.getCount() > 0) {
				byNameCursor.moveToFirst();
				id = byNameCursor.getInt(0);
				byNameCursor.close();

				Uri localUri = Uri.withAppendedPath(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + id);

				intent.setData(localUri);
				intent.setClass(MainActivity.this, ChooseContactActivity.class);
				startActivity(intent);
			} else {
				byNameCursor.close();
				String strMsg = "File synconization ongoing and please try again!";
				Toast.makeText(MainActivity.this, strMsg, Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * Resolves the row on the current page and passes its path and a RingtoneManager type to
	 * RingUtil.setRingtone, returning that call's result.
	 */
	private boolean addAndSetRingtone(int iPos, int iType) {

		RingInfo localRing = (RingInfo) getElement(iPos);
		String strFilePath = localRing.strDir;

		boolean bResult = RingUtil.setRingtone(this, strFilePath, iType);

		return bResult;
	}

	/**
	 * Prepares mMediaPlayer on the file to read its length in ms, converts it to whole seconds for
	 * formatting, and resets the player; returns "" on the two caught exceptions. getView calls it
	 * on every row bind, so each redraw opens every visible file.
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
	 * Stops any earlier task first, then plays mStrCurFile on a new playAudioTask.
	 */
	private void onPlay(ViewHolder vh, int pos) {
		Log.v("Fn2011", "____________onplay start.......pos = " + pos);
		stopRingPlay();

		pAudio = new playAudioTask();
		Object[] arrObjects = { mStrCurFile };
		pAudio.execute(arrObjects);					
	}

	/**
	 * Stops playback outright; StopPlay releases the player, so a later play starts from the
	 * beginning.
	 */
	private void onPause(ViewHolder vh, int pos) {
		stopRingPlay();
	}

	private void onSet(ViewHolder vh, int pos) {

	}

	/**
	 * what 0 stops and resets mMediaPlayer; what 1 switches the row in msg.obj to show its pause
	 * button.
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
	 * Resumes mMediaPlayer when mbPause is set; otherwise it stops any current playback and plays
	 * mStrCurFile from the start.
	 */
	class MyPlayerRunnable implements Runnable {
		public void run() {
			try {
				Log.v("Fn2011", "play run start.......");
				if (mbPause) {
					Log.v("Fn2011", "play pause run start.......");
					mMediaPlayer.start();
					mbPause = false;
				} else {
					Log.v("Fn2011", "play run.......");
					if (mMediaPlayer.isPlaying()) {
						Log.v("Fn2011", "playing run.......");
						mMediaPlayer.stop();
						mMediaPlayer.reset();
					}
					Log.v("Fn2011", "src=" + mStrCurFile);
					mMediaPlayer.setDataSource(mStrCurFile);
					mMediaPlayer.prepare();
					mMediaPlayer.start();
				}
			} catch (IllegalStateException e) {
				Log.v("Fn2011", "play IllegalStateException.......");
				mMediaPlayer.reset();
			} catch (Exception e) {
				;
			}
		}
	}
	
	/**
	 * Plays mStrCurFile on its own MediaPlayer off the UI thread. StopPlay can arrive from the UI
	 * thread at any point, so mPlayer and mStopped are only touched while holding the task's
	 * monitor.
	 */
	class playAudioTask extends AsyncTask {
		private MediaPlayer mPlayer;
		/**
		 * Set once by StopPlay and never cleared; once set, the task will not start playback.
		 */
		private boolean mStopped = false;

		protected void onCancelled() {
			super.onCancelled();
		}

		/**
		 * stop() can throw IllegalStateException on a player that was never started, such as the
		 * one from onPreExecute; catching it lets release still run. Nulling mPlayer makes a
		 * second call do nothing.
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
		}

		protected void onPreExecute() {
			super.onPreExecute();

			// Ensures mPlayer is non-null before doInBackground, so both StopPlay and the hand-off
			// there have an instance to release.
			mPlayer = new MediaPlayer();
			 Log.v("Fn2011", "onPreExecute ");
		}

		@Override
		protected Object doInBackground(Object[] arrParams) {
			Log.v("Fn2011", "doInBackground called and input 0 = "
					+ arrParams[0]);

			// Stays local until handed over under the lock; it is set to null after the hand-off
			// so the release below skips it.
			MediaPlayer player = null;
			boolean bPlayed = true;
			try {
				// Replaces the player made in onPreExecute only if StopPlay has not been called
				// meanwhile, so StopPlay acts on this one once the task has started it.
				player = new MediaPlayer();
				// Preparing happens outside the lock, so a slow prepare does not block StopPlay on
				// the UI thread.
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
				Log.v("Fn2011", "async play IllegalStateException.......");
				bPlayed = false;
			} catch (Exception e) {
				bPlayed = false;
			}
			// Releases the player that was never handed over, either because StopPlay came first
			// or because an exception hit.
			if (player != null) {
				player.release();
			}

			// False only after an exception; a task stopped before the hand-off still returns
			// true.
			return bPlayed;
		}

		protected void onProgressUpdate(int iPercent) {
		}

		protected void onPostExecute(String strtxt) {
		}

		@Override
		protected void onPostExecute(Object result) {
			// A failed play that was not stopped puts every row back to showing play.
			if (Boolean.FALSE.equals(result) && !mStopped) {
				setElement(-1, true);
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Shows the current page only: getCount uses getSize, and positions are page-relative.
	 */
	class MyAdapter extends BaseAdapter {
		/**
		 * Holder of the row bound last; buttonListener compares clicked ids against its buttons,
		 * and these ids are the same in every row because each row inflates my_rings_item.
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
			// The id is the page-relative position, not an index into mList.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			// Inflates and caches the views for a new row; a recycled row gets its holder back
			// from the tag.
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

			RingInfo ring = (RingInfo) getElement(position);
			if (ring != null) {
				holder.tv_title.setText(ring.strTitle);

				// The duration is read from the file on every bind through getCurPlayerDuration.
				holder.tv_length
						.setText(getResources().getString(
								R.string.txt_fileduration)
								+ getCurPlayerDuration(ring.strDir));

				holder.tv_size.setText(getResources().getString(
						R.string.txt_filesize)
						+ OtherUtil.FormatFileSize(ring.lFilesize));

				// A new listener is set on each bind so that a recycled row acts on its new
				// position.
				holder.btn_set.setOnClickListener(new buttonListener(holder,
						position));

				// bPlayOn false marks the row chosen to play, which shows pause instead of play.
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
			private MainActivity.ViewHolder viewHolder;
			private int position;

			public buttonListener(MainActivity.ViewHolder vh, int pos) {
				this.viewHolder = vh;
				this.position = pos;
			}

			public void onClick(View view) {
				int vid = view.getId();

				if (vid == holder.btn_play.getId()) {
					RingInfo ring = (RingInfo) getElement(this.position);
					// Must be set before onPlay, because the task reads mStrCurFile rather than
					// taking the path as a parameter.
					mStrCurFile = ring.strDir;

					// Marks this row as playing and resets all other rows.
					setElement(position, false);

					updateView();
					mAdapter.notifyDataSetChanged();

					onPlay(viewHolder, this.position);
				} else if (vid == holder.btn_pause.getId()) {

					// Restores the play button, then stops the task.
					setElement(position, true);

					updateView();
					mAdapter.notifyDataSetChanged();

					onPause(viewHolder, this.position);

				} else if (vid == holder.btn_set.getId()) {

					// mMediaPlayer is assigned at construction, so this branch runs; it stops any
					// preview before the popup opens.
					if (null != mMediaPlayer) {
						
						stopRingPlay();
						
						setElement(position, true);
						updateView();
						mAdapter.notifyDataSetChanged();
					}

					// Any open popup is dismissed and a new one is anchored at the clicked button.
					if (mQuickAction == null) {
						mQuickAction = new QuickActionActivity(view);
					} else {
						mQuickAction.dismiss();

						mQuickAction = new QuickActionActivity(view);
					}

					ActionItem actionItem1 = new ActionItem();
					actionItem1.setTitle(getResources().getString(
							R.string.menu_ringtone));

					actionItem1.setIcon(getResources().getDrawable(
							R.drawable.ringtone));

					// Each of the first three items passes its own RingtoneManager type for this
					// row.
					actionItem1.setOnClickListener(new View.OnClickListener() {
						public void onClick(View paramView) {
							addAndSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
							mQuickAction.dismiss();
						}
					});

					ActionItem actionItem2 = new ActionItem();
					actionItem2.setTitle(getResources().getString(
							R.string.menu_alarm));
					actionItem2.setIcon(getResources().getDrawable(
							R.drawable.alarm));
					actionItem2.setOnClickListener(new View.OnClickListener() {
						public void onClick(View paramView) {
							addAndSetRingtone(position, RingtoneManager.TYPE_ALARM);
							mQuickAction.dismiss();
						}
					});

					ActionItem actionItem3 = new ActionItem();
					actionItem3.setTitle(getResources().getString(
							R.string.menu_notification));
					actionItem3.setIcon(getResources().getDrawable(
							R.drawable.notification));
					actionItem3.setOnClickListener(new View.OnClickListener() {
						public void onClick(View paramView) {
							addAndSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
							mQuickAction.dismiss();
						}
					});

					ActionItem actionItem4 = new ActionItem();
					actionItem4.setTitle(getResources().getString(
							R.string.menu_contact_ring));
					actionItem4
							.setIcon(getResources().getDrawable(
									R.drawable.contact));
					actionItem4.setOnClickListener(new View.OnClickListener() {
						public void onClick(View paramView) {
							RingInfo ring = (RingInfo) getElement(position);
							setContactRingtone(ring.strDir);

							mQuickAction.dismiss();
						}
					});

					ActionItem actionItem5 = new ActionItem();
					actionItem5.setTitle(getResources().getString(
							R.string.menu_delete));
					actionItem5
							.setIcon(getResources().getDrawable(R.drawable.delete));
					actionItem5.setOnClickListener(new View.OnClickListener() {
						public void onClick(View paramView) {
							
							// Playback is stopped before the file goes, since it may be the ring
							// being played.
							if (pAudio != null) {
								mbPause = true;
								pAudio.StopPlay();
							}
							
							// The ring is read before the list reloads, because after runnable.run
							// the same position can point at a different file.
							RingInfo ring = (RingInfo) getElement(position);
							File file = new File(ring.strDir);
							file.delete();

							mQuickAction.dismiss();

							// Reloads mList and the page from disk synchronously, so the deleted
							// file drops out of the list.
							runnable.run();

							// Removes the media store row whose DATA equals the deleted path, so
							// it stops appearing in media queries.
							Uri localUri = MediaStore.Audio.Media
									.getContentUriForPath(ring.strDir);

							String strCondition = MediaStore.Audio.Media.DATA + "=?";

							getContentResolver().delete(localUri,
									strCondition, new String[] { ring.strDir });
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
	 * Back is always consumed: if_rate equal to "Y" in any case shows the rating dialog, anything
	 * else shows the quit confirmation.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean z;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (getString(R.string.if_rate).equalsIgnoreCase("Y")) {
				quitSystem(this);
			} else {
				quitSystem();
			}
			z = true;
		} else {
			z = super.onKeyDown(keyCode, event);
		}
		return z;
	}

	/**
	 * Yes stops the preview and finishes the activity; Cancel only closes the dialog.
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
	 * Both buttons end the process with System.exit(0); the negative button first opens a VIEW
	 * intent for this package's details page.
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
				.setNegativeButton(context.getString(R.string.btn_rate),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int whichButton) {
								Intent localIntent = new Intent(
										"android.intent.action.VIEW", Uri
												.parse("market://details?id="
														+ packagename));
								context.startActivity(localIntent);

								System.exit(0);
							}
						}).show();
	}

	/**
	 * Copies an asset to the destination in 1 KB chunks only when the destination does not exist,
	 * so existing files are never overwritten.
	 */
	private void releaseAssetRes(String strSrcFile, String strDestFile) {
		File file = new File(strDestFile);

		if (!file.exists()) {

			InputStream inputStream = null;
			BufferedInputStream bInputStream = null;

			OutputStream outputStream = null;
			BufferedOutputStream bOutputStream = null;

			try {
				inputStream = this.getAssets().open(strSrcFile);
				bInputStream = new BufferedInputStream(inputStream);

				outputStream = new FileOutputStream(strDestFile);
				bOutputStream = new BufferedOutputStream(outputStream);

				byte[] btBuffer = new byte[1024];
				int iLen;
				while ((iLen = bInputStream.read(btBuffer)) != -1) {
					bOutputStream.write(btBuffer, 0, iLen);
					bOutputStream.flush();
				}
			} catch (IOException e) {
				e.printStackTrace();
				// A partly written file is removed, so that the copy is tried again on the next
				// start.
				if (file.delete()) {
					mbReleaseFailed = true;
				}
			} finally {
				// Each stream is closed in its own try, so one failing close does not skip the
				// others.
				if (null != bInputStream) {
					try {
						bInputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				if (null != inputStream) {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				if (null != bOutputStream) {
					try {
						bOutputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				if (null != outputStream) {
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
	 * Chooses the storage root from the mount state and creates the bookmark folder. The copy runs
	 * only while the bookmark file, named after app_name, is missing.
	 */
	private void InitPackage() {
		String strDir, strSoftFolderDir;

		// if External storage is available, install to External
		if (Environment.getExternalStorageState().equals("mounted")) {
			strDir = "/sdcard/ThirdRing/Audio/";
			strSoftFolderDir = "/sdcard/ThirdRing/BookMark/";
		}

		else {
			strSoftFolderDir = "/data/ThirdRing/BookMark/";
			strDir = "/data/ThirdRing/Audio/";
		}

		// check if the bookmark folder is available, if not, create it
		FileUtil.folderExistOrCreate(strSoftFolderDir);

		// setup bookmark flag
		String strSoftMark = strSoftFolderDir
				+ getResources().getString(R.string.app_name);

		// main soft package has never been installed
		if (!FileUtil.fileExist(strSoftMark)) {
			try {
				// for audio copy
				File file = new File(strDir);
				if (!file.exists()) {
					file.mkdirs();
				}

				String strico;
				// Lists the asset root: .png files go to an ico_img folder under RingUtil's root,
				// everything else to the audio folder. Each copied file is sent to the media
				// scanner so the media store can index it, which setContactRingtone and the delete
				// action rely on.
				String[] fsubFiles = getResources().getAssets().list("");
				for (int iIndex = 0; iIndex < fsubFiles.length; iIndex++) {
					if (fsubFiles[iIndex].endsWith(".png")) {
						strico = RingUtil.getRootPath() + "/ThirdRing/ico_img/";
						File icoFile = new File(strico);
						if (!icoFile.exists()) {
							icoFile.mkdirs();
						}

						releaseAssetRes(fsubFiles[iIndex], strico
								+ fsubFiles[iIndex]);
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
				// Any exception stops the remaining copies and suppresses the bookmark.
				mbReleaseFailed = true;
				e.printStackTrace();
			}

			// set up the bookmark, unless a copy failed, so the copy is retried on the next start
			try {
				if (!mbReleaseFailed) {
					FileUtil.createFile(strSoftMark, strSoftMark);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * pAudio is kept after stopping, and StopPlay does nothing once its player is null, so
	 * repeated calls are harmless.
	 */
	private void stopRingPlay() {				
		if (pAudio != null) {
			mbPause = true;
			pAudio.StopPlay();
			Log.v("Fn2011", "stopRingPlay called");		
		}
	}
	
}
