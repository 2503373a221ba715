/*
 * Lists the audio files of the ThirdRing/Audio folder in pages of five, newest first, each row
 * with play/pause and an options popup, and links to a download-backed category screen and a
 * search screen. onCreate copies bundled assets on a first run through InitPackage, clears a
 * cached zip, then fills mList with getLocalRings and fixes the page and arrow state with
 * updateView. MyAdapter draws only the current page through getSize and getElement. Each play
 * click starts a fresh playAudioTask, which stopRingPlay stops on pause, page change, popup use
 * and quitting. Each RingInfo's bPlayOn flag picks the row's button, and setElement keeps it true
 * for every row but the one playing.
 */
package com.solsaren.Xmas;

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
import java.util.Date;

public class MainActivity extends Activity {
	/**
	 * False until the first onResume, so that call skips the reload that onCreate has just done;
	 * later resumes reload the list.
	 */
	private boolean mbResume = false;
	private ImageButton mBtnPrev, mBtnNext;
	private Button mBtnMore, mBtnSearch;
	private ListView mLvRing;

	/**
	 * Rows per page, shared by calcTotalPages, getSize, getElement and setElement.
	 */
	private static final int NUMPERPAGE = 5;
	/**
	 * Zero-based page shown; buttons change it freely and updateView clamps it back into
	 * 0..miPageTotal-1.
	 */
	private int miPageIndex = 0;
	private int miPageTotal = 0;

	/**
	 * Set by stopRingPlay and the delete action; MyPlayerRunnable reads it to resume the shared
	 * player instead of loading mStrCurFile again.
	 */
	private boolean mbPause = false;
	/**
	 * Set when an asset copy fails, which stops InitPackage from writing its first-run marker.
	 */
	private boolean mbReleaseFailed = false;

	/**
	 * Holds every file of the audio folder, not just the current page; getLocalRings clears and
	 * refills it in place.
	 */
	private ArrayList<RingInfo> mList = new ArrayList<RingInfo>();

	private MyAdapter mAdapter = new MyAdapter();
	/**
	 * Shared player used by getCurPlayerDuration, MyPlayerRunnable and MyHandler; row playback
	 * itself uses the player owned by playAudioTask.
	 */
	private MediaPlayer mMediaPlayer = new MediaPlayer();

	private MyHandler mHandler = new MyHandler();
	/**
	 * Path of the row whose play button was clicked last; doInBackground reads it directly rather
	 * than using its params.
	 */
	private String mStrCurFile;
	/**
	 * Shown by the More button while the zip is fetched and dismissed in onResume when the user
	 * comes back.
	 */
	private ProgressDialog dialog;
	/**
	 * Kept so that a new options click can dismiss the previous popup before replacing it.
	 */
	private QuickActionActivity mQuickAction = null;
	/**
	 * Called through run() directly, so refreshListView runs on the caller's thread, not posted.
	 */
	private LocalRunnable runnable = new LocalRunnable();
	private AdView adView;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.my_rings);

		dialog = new ProgressDialog(this);
		String strText = this.getResources().getString(R.string.txt_loading);
		dialog.setMessage(strText);

		// Runs before the list is read so that audio files copied on a first run are already in
		// the folder.
		InitPackage();

		// Removing the cached zip and extracted folder makes the More button download the zip
		// again once per launch, since it only downloads when the zip is missing.
		String zipFile = RingUtil.getZipFilePath();
		FileUtil.delFile(zipFile);
		String zipFold = RingUtil.getTempPath() + "ringtone_xml";
		try {
			FileUtil.delAllFile(zipFold);
		} catch (IOException e1) {

			e1.printStackTrace();
		}

		adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.gridview_layout_top);
		layout.addView(adView);
		AdRequest adRequest = new AdRequest();
		adView.loadAd(adRequest);

		// Must come before setAdapter and updateView, which use the list view and arrow buttons it
		// looks up.
		initView();
		mLvRing.setAdapter(mAdapter);

		// Read-only or shared storage shows an alert whose OK ends the activity; any other
		// unmounted state also alerts but still tries to load, and load failures are ignored.
		String strStatus = Environment.getExternalStorageState();
		if (strStatus.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			showFinalAlert(getResources().getText(
					R.string.sdcard_readonly));
		} else if (strStatus.equals(Environment.MEDIA_SHARED)) {
			showFinalAlert(getResources().getText(
					R.string.sdcard_shared));
		} else {
			if (!strStatus.equals(Environment.MEDIA_MOUNTED)) {
				showFinalAlert(getResources().getText(
						R.string.no_sdcard));
			}
			try {
				getLocalRings();
				updateView();
			} catch (Exception e) {

			}
		}
	}

	/**
	 * The alert cannot be cancelled, so its OK button, which calls finish, is the only way to
	 * dismiss it.
	 */
	private void showFinalAlert(CharSequence message) {
		new AlertDialog.Builder(MainActivity.this)
				.setTitle(
						getResources().getText(
								R.string.alert_title_failure))
				.setMessage(message)
				.setPositiveButton(R.string.alert_ok_button,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								finish();
							}
						}).setCancelable(false).show();
	}

	@Override
	protected void onDestroy() {
		// Stops if playing, then releases; the shared player cannot be used after release.
		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}
		mMediaPlayer.release();
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Returns the shared player to idle so the next setDataSource in getCurPlayerDuration is
		// accepted.
		if (mMediaPlayer != null) {
			mMediaPlayer.reset();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops only the task's player, so a row does not keep sounding while another screen is
		// up.
		stopRingPlay();
	}

	@Override
	protected void onResume() {
		// The first resume follows onCreate, which has already loaded, so only later resumes
		// reload the list to show files changed elsewhere.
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
	 * Reloads from disk and clamps the page before redrawing, e.g. after deleting the only file on
	 * the last page the index moves back one page.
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
		// Each page change stops playback, moves the index and rereads the folder; updateView then
		// pulls an out-of-range index back.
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
		// Only logs; row actions come from the buttons inside each row.
		mLvRing.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView parent, View view,
					int position, long id) {
				Log.v("zxl", position + "clicked!");
			}
		});
		mMediaPlayer
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					// Resets after a clip ends so the shared player can take a new data source.
					public void onCompletion(MediaPlayer mp) {
						try {
							mMediaPlayer.reset();
						} catch (Exception ex) {

						}
					}
				});
		mBtnMore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopRingPlay();
				Boolean bConn = WifiUtil.isNetworkAvailable(MainActivity.this);
				if (bConn) {
					dialog.show();
					// The download runs on a plain thread to keep network work off the main
					// thread; CategoryActivity is started from that thread and the progress dialog
					// is closed in onResume.
					Thread localThread = new Thread(new Runnable() {
						public void run() {
							String strZipFile = getString(R.string.url_root);

							Log.v("zxl", "strZipFile input" + strZipFile);
							// One trailing slash is trimmed and the string cut after its last
							// slash, so a root of a/b/c/ becomes a/b/c, then a/b/, giving
							// a/b/ringtone_xml.zip.
							if (strZipFile.endsWith("/")) {
								strZipFile = strZipFile.substring(0,
										strZipFile.length() - 1);
							}
							// Parent directory of the root URL
							strZipFile = strZipFile.substring(0, strZipFile
									.lastIndexOf("/") + 1);
							Log.v("zxl", "strZipFile output" + strZipFile);
							strZipFile = strZipFile + "ringtone_xml.zip";
							String strZipDest = RingUtil.getZipFilePath();
							Log.v("zxl", "strZipDest output = " + strZipDest);
							// Skips the download when the zip is already on disk, which onCreate
							// prevents for the first click of each launch.
							if (!FileUtil.fileExist(strZipDest)) {
								Log.v(
										"zxl",
										new Date().getTime()
												+ " getWebFile started = "
												+ strZipDest);
								getWebFile(strZipFile, strZipDest);
								Log.v("zxl",
										new Date().getTime()
												+ " getWebFile ended = "
												+ strZipDest);
							}
							Intent localIntent = new Intent(MainActivity.this,
									CategoryActivity.class);
							Bundle bundle = new Bundle();
							// The category screen gets the untrimmed root, not the zip's parent
							// directory.
							bundle.putString("currentdir",
									getString(R.string.url_root));
							localIntent.putExtras(bundle);
							startActivity(localIntent);
						}
					});
					localThread.start();
				} else {
					// Without a network only an information dialog appears; its OK does nothing
					// more.
					showInfoNoWifi(
							getString(R.string.txt_wifi_none_title),
							getString(R.string.txt_no_wifi_connection));
				}
			}
		});
		mBtnSearch.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				stopRingPlay();
				// Opens MyLibrary with the search action.
				Intent intent = new Intent(MainActivity.this, MyLibrary.class);
				intent.setAction(Intent.ACTION_SEARCH);
				MainActivity.this.startActivity(intent);
			}
		});
	}

	/**
	 * Deletes any old destination first, so a file existing afterwards can only come from this
	 * download; Download.run is called directly and blocks the caller.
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
		new AlertDialog.Builder(this).setTitle(msgTitle).setMessage(msgString)
				.setPositiveButton(
						this.getResources().getString(R.string.alert_ok_button),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
	}

	private void updateView() {
		// Clamps the index and picks arrow visibility, e.g. with 3 pages an index of 3 becomes 2,
		// prev shows and next hides; with 0 pages the index goes to -1, then 0, and both arrows
		// hide.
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
	 * Ceiling division: 12 files give 12/5 = 2 plus 1 for the remainder, so 3 pages; 10 give 2; 0
	 * give 0.
	 */
	private int calcTotalPages(int count) {
		int iPages = count / NUMPERPAGE;
		if (count % NUMPERPAGE != 0) {
			iPages += 1;
		}
		return iPages;
	}

	/**
	 * Rebuilds mList from the audio folder under RingUtil.getRootPath, keeping only regular files,
	 * and recomputes the page count.
	 */
	protected void getLocalRings() {
		if (mList.size() > 0) {
			mList.clear();
		}
		String strDir = RingUtil.getRootPath();
		strDir = strDir + "/ThirdRing/Audio/";
		File file = new File(strDir);
		if (file.exists()) {
			File[] subFiles = file.listFiles();
			// listFiles returns null on an I/O error or when the path is not a directory, so the
			// loop then sees no files.
			if (subFiles == null) {
				subFiles = new File[0];
			}
			// Sorting before the file filter keeps mList in newest-first order, since the filter
			// does not reorder.
			Arrays.sort(subFiles, new sortByTime());
			for (int iIndex = 0; iIndex < subFiles.length; iIndex++) {
				File curFile = subFiles[iIndex];
				if (curFile.isFile()) {
					try {
						RingInfo ringInfo = new RingInfo();
						ringInfo.strTitle = curFile.getName();
						ringInfo.strDir = curFile.getAbsolutePath();
						ringInfo.lFilesize = curFile.length();
						// True means the row shows its play button; a fresh load shows every row
						// as stopped.
						ringInfo.bPlayOn = true;
						mList.add(ringInfo);
					} catch (Exception ex) {

					}
				}
			}
			// Only updated when the folder exists; if it is missing mList stays empty and the old
			// total is kept.
			miPageTotal = calcTotalPages(mList.size());
			Log.v("zxl", "mList.size() = " + mList.size());
		}
	}

	// Number of items shown on the current page
	private int getSize() {
		// With 12 files and 3 pages, pages 0 and 1 give 5 rows and the last page gives 12 % 5 = 2;
		// with 10 files the remainder is 0, so the last page keeps 5.
		int size = NUMPERPAGE;
		if (mList != null) {
			if (mList.size() == 0) {
				size = 0;
			} else
			{
				if (miPageIndex >= miPageTotal - 1) {
					if (mList.size() % NUMPERPAGE != 0) {
						size = mList.size() % NUMPERPAGE;

					}
				}
			}
		} else {
			size = 0;
		}
		return size;
	}

	/**
	 * Maps a row on the current page to its list index, e.g. page 2 row 1 gives 2*5+1 = 11; rows
	 * outside 0..4 or past the list end give null.
	 */
	private Object getElement(int iIndex) {
		if ((mList != null) && (iIndex >= 0) && (iIndex < NUMPERPAGE)
				&& (miPageIndex * NUMPERPAGE + iIndex < mList.size())) {
			return mList.get(miPageIndex * NUMPERPAGE + iIndex);
		}
		return null;
	}

	/**
	 * Resets every row to play first, so at most one row shows pause; an index of -1, as
	 * onPostExecute passes, only does the reset. Always returns true.
	 */
	private boolean setElement(int iIndex, boolean bSet) {
		for (int i = 0; i < mList.size(); i++) {
			mList.get(i).bPlayOn = true;
		}
		if ((mList != null) && (iIndex >= 0) && (iIndex < NUMPERPAGE)
				&& (miPageIndex * NUMPERPAGE + iIndex < mList.size())) {
			mList.get(miPageIndex * NUMPERPAGE + iIndex).bPlayOn = bSet;
		}
		return true;
	}

	/**
	 * Looks the file up in the media store, first by the path with "/mnt" prepended, then by the
	 * plain path, and passes the first row's column 0 as an id in a content URI to
	 * ChooseContactActivity.
	 */
	private void setContactRingtone(String strFile) {
		Intent intent = new Intent();
		int id = -1;
		Cursor cursor1 = getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.Audio.Media.DATA + "=?",
				new String[] { "/mnt" + strFile }, null);
		if (cursor1.getCount() > 0) {
			cursor1.moveToFirst();
			id = cursor1.getInt(0);
			cursor1.close();
			Uri localUri = Uri.withAppendedPath(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + id);
			intent.setData(localUri);
		} else {
			cursor1.close();
			Cursor cursor = getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
					MediaStore.Audio.Media.DATA + "=?",
					new String[] { strFile }, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				id = cursor.getInt(0);
				cursor.close();
				Uri localUri = Uri.withAppendedPath(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + id);
				intent.setData(localUri);

			} else {
				cursor.close();
				String strMsg = "File synconization ongoing and please try again!";
				Toast.makeText(this, strMsg, Toast.LENGTH_LONG).show();
				return;
			}

		}
		intent.setClass(this, ChooseContactActivity.class);
		startActivity(intent);
	}

	private boolean addAndSetRingtone(int iPos, int iType) {
		boolean bFlag = false;
		// getElement returns null for an invalid position, which the next line would dereference.
		RingInfo localRing = (RingInfo) getElement(iPos);
		String strFilePath = localRing.strDir;

		// The full file path and the RingtoneManager type go to RingUtil.setRingtone, whose result
		// is returned to the caller.
		bFlag = RingUtil.setRingtone(this, strFilePath, iType);

		return bFlag;
	}

	/**
	 * Prepares the shared player just to read the length in milliseconds, then resets it; 65400 ms
	 * becomes 65 seconds before formatting. Any failure leaves an empty string, so the row shows
	 * only the label.
	 */
	private String getCurPlayerDuration(String strMP3File) {
		try {
			mMediaPlayer.setDataSource(strMP3File);
			mMediaPlayer.prepare();
			int iDuration = mMediaPlayer.getDuration();
			mMediaPlayer.reset();
			return OtherUtil.FormatDuration(iDuration / 1000);
		} catch (IllegalStateException ex) {
			mMediaPlayer.reset();
		} catch (IOException e) {
			e.printStackTrace();
			mMediaPlayer.reset();
		}
		return "";
	}

	/**
	 * Stops the previous task first; a new task is created each time because an AsyncTask can run
	 * only once.
	 */
	private void onPlay(ViewHolder vh, int pos) {
		Log.v("zxl", "____________onplay start.......pos = " + pos);
		stopRingPlay();

		pAudio = new playAudioTask();
		Object[] arrObjects = { mStrCurFile };
		pAudio.execute(arrObjects);

	}

	private playAudioTask pAudio = null;

	/**
	 * Either resumes the shared player after a stop or loads mStrCurFile into it, stopping and
	 * resetting any current playback first.
	 */
	class MyPlayerRunnable implements Runnable {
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
			} catch (IllegalStateException ex) {
				Log.v("zxl", "play IllegalStateException.......");
				mMediaPlayer.reset();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Owns its own MediaPlayer, separate from mMediaPlayer. StopPlay only stops and releases that player, so
	 * the stop path in stopRingPlay does not touch mMediaPlayer.
	 */
	class playAudioTask extends AsyncTask<Object, Integer, String> {
		/**
		 * Created on the main thread in onPreExecute, used in doInBackground, released either
		 * there or in StopPlay.
		 */
		private MediaPlayer mPlayer;
		private boolean mStopped = false;
		/**
		 * Set once doInBackground has finished with mPlayer; together with mStopped it decides
		 * which side releases the player.
		 */
		private boolean mDone = false;

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		/**
		 * If the background work has finished, the player is released here; otherwise
		 * doInBackground sees mStopped and releases it itself, so it is released once.
		 */
		public synchronized void StopPlay() {
			mStopped = true;
			if (mDone && mPlayer != null) {
				mPlayer.release();
				mPlayer = null;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mPlayer = new MediaPlayer();
			Log.v("zxl", "onPreExecute ");
		}

		@Override
		protected void onPostExecute(String result) {
			// A result of "false" means playback never started; unless the user stopped it, every
			// row goes back to showing play.
			if ("false".equals(result) && !mStopped) {
				setElement(-1, true);
				mAdapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected String doInBackground(Object... params) {
			Log.v("zxl", "doInBackground called and input 0 = " + params[0]);
			boolean bStarted = false;
			try {
				// Uses the player created in onPreExecute. StopPlay releases it only once this
				// method is done with it.
				mPlayer.setDataSource(mStrCurFile);
				mPlayer.prepare();
				// Checking mStopped and starting under the task's lock keeps a StopPlay that runs
				// during prepare from being followed by a start.
				synchronized (this) {
					if (!mStopped) {
						mPlayer.start();
						bStarted = true;
					}
				}
			} catch (IllegalStateException ex) {
				Log.v("zxl", "async play IllegalStateException.......");
			} catch (Exception ex) {
			}
			// Marks the player as finished with; if a stop already came, release happens here
			// because StopPlay skipped it.
			synchronized (this) {
				mDone = true;
				if (mStopped) {
					mPlayer.release();
					mPlayer = null;
				}
			}
			// Gives "true" or "false" for onPostExecute to test.
			return bStarted + "";
		}
	}

	private void onPause(ViewHolder vh, int pos) {
		// Same as the pause button: stops the task's player.
		stopRingPlay();
	}

	private void onSet(ViewHolder vh, int pos) {

	}

	class LocalRunnable implements Runnable {
		public void run() {
			refreshListView();
		}
	}

	/**
	 * Message 0 stops and resets the shared player; message 1 swaps play for pause on the
	 * ViewHolder carried in msg.obj.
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
	 * Caches a row's child views in its tag so recycled rows skip the lookups.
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

	class MyAdapter extends BaseAdapter {

		/**
		 * Holds the holder of the row bound last; the listeners compare ids against it, which
		 * works because every row uses the same view ids.
		 */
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
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// A new row is inflated and its holder stored as the tag; a recycled row just reads
			// the tag back.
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
				// Each bind prepares the file through getCurPlayerDuration to show its length.
				holder.tv_length.setText(getResources().getString(
						R.string.txt_fileduration)
						+ getCurPlayerDuration(ring.strDir));
				holder.tv_size.setText(getResources().getString(
						R.string.txt_filesize)
						+ OtherUtil.FormatFileSize(ring.lFilesize));
				// Remembers the row position so each click acts on that row even after the
				// adapter's holder field moves on.
				class buttonListener implements View.OnClickListener {
					private ViewHolder viewHolder;
					private int position;

					public buttonListener(ViewHolder vh, int pos) {
						viewHolder = vh;
						position = pos;
					}

					public void onClick(View view) {
						int vid = view.getId();
						if (vid == holder.btn_play.getId()) {
							RingInfo ring = (RingInfo) getElement(position);
							mStrCurFile = ring.strDir;
							// Marks this row as playing so it redraws with pause, then starts a
							// new task for mStrCurFile set just above.
							setElement(position, false);
							updateView();
							mAdapter.notifyDataSetChanged();
							onPlay(viewHolder, position);
						} else if (vid == holder.btn_pause.getId()) {
							// Shows play again on every row and stops the task.
							setElement(position, true);
							updateView();
							mAdapter.notifyDataSetChanged();
							onPause(viewHolder, position);
						} else if (vid == holder.btn_set.getId()) {

							// Opening the options stops playback and returns all rows to play
							// before the popup appears.
							if (mMediaPlayer != null) {
								stopRingPlay();
								setElement(position, true);
								updateView();
								mAdapter.notifyDataSetChanged();
							}

							// Any earlier popup is dismissed so only one is ever shown.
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
							actionItem1.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									addAndSetRingtone(position,
											RingtoneManager.TYPE_RINGTONE);
									mQuickAction.dismiss();
								}
							});

							ActionItem actionItem2 = new ActionItem();

							actionItem2.setTitle(getResources().getString(
									R.string.menu_alarm));
							actionItem2.setIcon(getResources().getDrawable(
									R.drawable.alarm));
							actionItem2.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									addAndSetRingtone(position,
											RingtoneManager.TYPE_ALARM);
									mQuickAction.dismiss();
								}
							});

							ActionItem actionItem3 = new ActionItem();

							actionItem3.setTitle(getResources().getString(
									R.string.menu_notification));
							actionItem3.setIcon(getResources().getDrawable(
									R.drawable.notification));
							actionItem3.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									addAndSetRingtone(position,
											RingtoneManager.TYPE_NOTIFICATION);
									mQuickAction.dismiss();
								}
							});

							ActionItem actionItem4 = new ActionItem();

							actionItem4.setTitle(getResources().getString(
									R.string.menu_contact_ring));
							actionItem4.setIcon(getResources().getDrawable(
									R.drawable.contact));
							actionItem4.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									RingInfo ring = (RingInfo) getElement(position);
									setContactRingtone(ring.strDir);
									mQuickAction.dismiss();
								}
							});

							ActionItem actionItem5 = new ActionItem();

							actionItem5.setTitle(getResources().getString(
									R.string.menu_delete));
							actionItem5.setIcon(getResources().getDrawable(
									R.drawable.delete));
							actionItem5.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Playback stops before the file is removed.
									if (pAudio != null) {
										mbPause = true;
										pAudio.StopPlay();
									}
									RingInfo ring = (RingInfo) getElement(position);
									File file = new File(ring.strDir);
									file.delete();
									mQuickAction.dismiss();
									// The list reloads right away; the ring captured above still
									// holds the path for removing its media store row.
									runnable.run();
									{
										Uri localUri = MediaStore.Audio.Media
												.getContentUriForPath(ring.strDir);
										String strCondition = MediaStore.Audio.Media.DATA
												+ "=?";
										getContentResolver().delete(localUri,
												strCondition,
												new String[] { ring.strDir });
									}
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
				// Listeners are set again on every bind because a recycled row may belong to
				// another position.
				holder.btn_set.setOnClickListener(new buttonListener(holder,
						position));
				// Only the visible button gets a listener, chosen by the row's bPlayOn flag.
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
	}

	// Newest files first
	class sortByTime implements Comparator<File> {
		public int compare(File f1, File f2) {
			// The long difference is turned into -1, 0 or 1 instead of being cast, since casting
			// to int could overflow; a newer f2 gives 1, so newer files sort first.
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
	 * Back is consumed: when the if_rate string is "Y" the rate dialog shows, otherwise a quit
	 * confirmation; other keys go to the default handler.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (this.getString(R.string.if_rate).equalsIgnoreCase("Y")) {
				quitSystem(this);
			} else {
				quitSystem();
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}

	/**
	 * Yes stops playback and finishes the activity; Cancel only closes the dialog.
	 */
	public void quitSystem() {
		new AlertDialog.Builder(MainActivity.this)
				.setTitle(
						this.getResources().getString(R.string.txt_quit_title))
				.setMessage(
						this.getResources()
								.getString(R.string.txt_quit_body))
				.setIcon(R.drawable.icon)
				.setPositiveButton(
						this.getResources().getString(R.string.btn_yes),

						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								stopRingPlay();
								finish();
							}
						})

				.setNegativeButton(
						this.getResources().getString(R.string.btn_cancel),

						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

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
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent localIntent = new Intent(
								"android.intent.action.VIEW",
								Uri.parse("market://details?id=" + packagename));
						context.startActivity(localIntent);
						System.exit(0);
					}
				}).show();
	}

	// Copies an asset file to the destination unless it already exists
	private void releaseAssetRes(String strSrcFile, String strDestFile) {

		// An existing destination is never overwritten, so files copied on an earlier run stay as
		// they are.
		File file = new File(strDestFile);
		if (!file.exists()) {
			InputStream bi = null;
			BufferedInputStream bis = null;
			OutputStream bor = null;
			BufferedOutputStream bos = null;
			try {
				bi = getAssets().open(strSrcFile);
				bis = new BufferedInputStream(bi);

				bor = new FileOutputStream(strDestFile);
				bos = new BufferedOutputStream(bor);
				// Copies 1024 bytes at a time until read returns -1.
				byte buffer[] = new byte[1024];
				int len = -1;
				while (true) {
					len = bis.read(buffer);
					if (len == -1)
						break;
					bos.write(buffer, 0, len);
					bos.flush();
				}
			} catch (IOException e) {
				e.printStackTrace();
				// A partly written file is deleted; the failure flag is set only when that
				// deletion succeeds.
				if (file.delete()) {
					mbReleaseFailed = true;
				}
			} finally {
				// Buffered and underlying streams are each closed in their own try, so one failing
				// close does not skip the rest.
				if (bis != null) {
					try {
						bis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (bi != null) {
					try {
						bi.close();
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

				if (bor != null) {
					try {
						bor.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	// On first run, copies the bundled assets to storage and leaves a marker file
	private void InitPackage() {

		String strDir = "";
		String strSoftFolderDir = "";
		// Paths are fixed: /sdcard when storage is mounted, otherwise /data, while the icon folder
		// uses RingUtil.getRootPath.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			strDir = "/sdcard/ThirdRing/Audio/";
			strSoftFolderDir = "/sdcard/ThirdRing/BookMark/";
		} else {
			strSoftFolderDir = "/data/ThirdRing/BookMark/";
			strDir = "/data/ThirdRing/Audio/";
		}
		FileUtil.folderExistOrCreate(strSoftFolderDir);
		// The marker is named after the app_name string; its absence marks a first run.
		String strSoftMark = strSoftFolderDir
				+ getResources().getString(R.string.app_name);
		boolean bFirst = !FileUtil.fileExist(strSoftMark);
		if (bFirst) {
			try {
				File file = new File(strDir);
				if (!file.exists()) {
					file.mkdirs();
				}
				// Lists the asset root; .png files go to the icon folder, every other name to the
				// audio folder.
				String[] fsubFiles = getResources().getAssets().list("");
				for (int iIndex = 0; iIndex < fsubFiles.length; iIndex++) {
					if (fsubFiles[iIndex].endsWith(".png")) {
						String strico = RingUtil.getRootPath()
								+ "/ThirdRing/ico_img/";
						File icoFile = new File(strico);
						if (!icoFile.exists()) {
							icoFile.mkdirs();
						}
						releaseAssetRes(fsubFiles[iIndex], strico
								+ fsubFiles[iIndex]);
					}

					else {

						releaseAssetRes(fsubFiles[iIndex], strDir
								+ fsubFiles[iIndex]);

					}
				}
			} catch (Exception e) {
				mbReleaseFailed = true;
				e.printStackTrace();
			}


			// Asks for a media scan of each file of the audio folder so the copied audio files
			// get media-store rows, which setContactRingtone depends on.
			File[] copiedFiles = new File(strDir).listFiles();
			if (copiedFiles != null) {
				for (int i = 0; i < copiedFiles.length; i++) {
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(copiedFiles[i])));
				}
			}


			try {
				// The marker is not written if the copy failed partway, so a failed first run is
				// retried.
				if (!mbReleaseFailed) {
					FileUtil.createFile(strSoftMark, strSoftMark);
				}
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}
	}

	/**
	 * Stops only when a task exists, and sets mbPause so MyPlayerRunnable resumes rather than
	 * reloads.
	 */
	private void stopRingPlay() {
		if (pAudio != null) {
			mbPause = true;
			pAudio.StopPlay();
			Log.v("zxl", "stopRingPlay called");
		}
	}
}
