/*
 * Lists the audio files in a ThirdRing/Audio folder five per page and lets the user play a preview
 * of each, delete it, or set it as ringtone, alarm, notification or contact ring. On first launch
 * InitPackage copies the bundled assets into that folder and writes a marker file so the copy is
 * done only once. MyAdapter reads mList through getSize and getElement, which depend on the shared
 * miPageIndex and miPageTotal, so getLocalRings must run before updateView clamps the page index.
 * Previews play in a playAudioTask that owns its own MediaPlayer, while mMediaPlayer is used to
 * read each row's duration. The more button downloads a listing zip on a worker thread and then
 * opens CategoryActivity.
 */
package com.solsaren.MstPR;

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

	/**
	 * False until the first onResume, which comes right after onCreate has already loaded the
	 * list; every later resume reloads the list.
	 */
	private boolean mbResume = false;
	private AdView adView;
	private ProgressDialog dialog;
	private ListView mLvRing;
	private ImageButton mBtnPrev, mBtnNext;
	private Button mBtnMore;
	private Button mBtnSearch;
	/**
	 * Page size used by calcTotalPages, getSize, getElement and setElement.
	 */
	private static final int NUMPERPAGE = 5;
	/**
	 * Zero-based page shown; updateView clamps it to 0..miPageTotal-1, and to 0 when there are no
	 * pages.
	 */
	private int miPageIndex = 0;
	private int miPageTotal = 0;
	/**
	 * Set by stopRingPlay; MyPlayerRunnable reads it to resume playback instead of loading the
	 * file again.
	 */
	private boolean mbPause = false;
	/**
	 * Set when an asset copy fails, which keeps InitPackage from writing its marker file.
	 */
	private boolean mbReleaseFailed = false;
	/**
	 * Most recent preview task; stopRingPlay stops only this one, and onPlay stops it before
	 * replacing it.
	 */
	private playAudioTask pAudio;

	/**
	 * Path of the ring chosen for preview; playAudioTask reads it from its background thread.
	 */
	private String mStrCurFile;
	/**
	 * Every regular file of the audio folder, newest first; getLocalRings rebuilds it.
	 */
	private ArrayList<RingInfo> mList = new ArrayList<RingInfo>();

	private MyAdapter mAdapter = new MyAdapter();
	/**
	 * Shared player that getCurPlayerDuration prepares and resets for each row it binds; released
	 * in onDestroy.
	 */
	private MediaPlayer mMediaPlayer = new MediaPlayer();
	private MyHandler mHandler = new MyHandler();
	private QuickActionActivity mQuickAction = null;

	private LocalRunnable runnable = new LocalRunnable();

	/**
	 * Caches a row's child views; it is stored as the row's tag so recycled rows skip
	 * findViewById.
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_rings);

		// Shown while the more button downloads; onResume dismisses it once the user comes back.
		dialog = new ProgressDialog(this);
		String strText = getResources().getString(R.string.txt_loading);
		dialog.setMessage(strText);

		// Runs before listing so that assets copied on first launch show up in the first page.
		InitPackage();

		// Deleting the old zip and its extracted folder makes the more button download again,
		// because it skips the download when the zip already exists.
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
		adView.loadAd(new AdRequest());

		initView();
		mLvRing.setAdapter(mAdapter);

		// A read-only or shared card shows an alert whose OK button finishes the activity, and the
		// listing is skipped; any other unmounted state shows the alert but still tries to list.
		String strStatus = Environment.getExternalStorageState();
		if (strStatus.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			showFinalAlert(getResources().getText(R.string.sdcard_readonly));
		} else if (strStatus.equals(Environment.MEDIA_SHARED)) {
			showFinalAlert(getResources().getText(R.string.sdcard_shared));
		} else {
			if (!strStatus.equals(Environment.MEDIA_MOUNTED)) {
				showFinalAlert(getResources().getText(R.string.no_sdcard));
			}

			// Errors while listing are ignored and the list keeps whatever it already holds.
			try {
				getLocalRings();
				updateView();
			} catch (Exception e) {
			}
		}
	}

	private void showFinalAlert(CharSequence message) {
		AlertDialog.Builder ad = new AlertDialog.Builder(this)
				.setTitle(getResources().getText(R.string.alert_title_failure))
				.setMessage(message);

		ad.setPositiveButton(R.string.alert_ok_button,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});

		// Not cancelable, so the only way out is OK, which finishes the activity.
		ad.setCancelable(false).show();
	}

	/**
	 * Stops first, then releases; mMediaPlayer must not be used after this.
	 */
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
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops only the preview task's player; onStop handles mMediaPlayer.
		stopRingPlay();
	}

	@Override
	protected void onResume() {
		// The first resume follows onCreate, which has already loaded the list; later resumes
		// reload it so files added or removed meanwhile appear.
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
	 * Order matters: rebuild the list and page total, clamp the index, then redraw the rows.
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
		// Stops the preview because row positions change; updateView clamps the index after the
		// decrement.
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
				Log.v("ringlog", position + "clicked!");
			}
		});

		// Resetting on completion returns the player to idle, so the next setDataSource is
		// allowed.
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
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
					// The download runs off the main thread; CategoryActivity is started from this
					// worker thread when it ends.
					new Thread(new Runnable() {
						public void run() {

							String strZipFile = MainActivity.this
									.getString(R.string.url_root);
							Log.v("ringlog", "strZipFile input" + strZipFile);
							// Drops a trailing slash, cuts after the last slash and appends the
							// zip name, so a root ending in .../dir/sub/ gives
							// .../dir/ringtone_xml.zip.
							if (strZipFile.endsWith("/")) {
								strZipFile = strZipFile.substring(0,
										strZipFile.length() - 1);
							}
							strZipFile = strZipFile.substring(0,
									strZipFile.lastIndexOf("/") + 1);
							Log.v("ringlog", "strZipFile output" + strZipFile);
							strZipFile += "ringtone_xml.zip";
							String strZipDest = RingUtil.getZipFilePath();
							Log.v("ringlog", "strZipDest output = " + strZipDest);
							// The download is skipped if the zip exists; onCreate deletes it, so
							// it is downloaded at most once per launch.
							if (!FileUtil.fileExist(strZipDest)) {
								Log.v("ringlog",
										new Date().getTime()
												+ " getWebFile started = "
												+ strZipDest);
								getWebFile(strZipFile, strZipDest);
								Log.v("ringlog",
										new Date().getTime()
												+ " getWebFile ended = "
												+ strZipDest);
							}
							Intent localIntent = new Intent(MainActivity.this,
									CategoryActivity.class);
							Bundle bundle = new Bundle();
							// CategoryActivity receives the unmodified root URL, not the zip's
							// folder.
							bundle.putString("currentdir",
									MainActivity.this.getString(R.string.url_root));
							localIntent.putExtras(bundle);
							MainActivity.this.startActivity(localIntent);
						}
					}).start();

				} else {
					showInfoNoWifi(MainActivity.this
							.getString(R.string.txt_wifi_none_title),
							MainActivity.this
									.getString(R.string.txt_no_wifi_connection));
				}
			}
		});

		mBtnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopRingPlay();
				// Search opens MyLibrary with the search action rather than searching this list.
				Intent intent = new Intent(MainActivity.this, MyLibrary.class);
				intent.setAction(Intent.ACTION_SEARCH);
				startActivity(intent);
			}
		});
	}

	/**
	 * Both texts are passed in; the OK button only closes the dialog.
	 */
	public void showInfoNoWifi(String msgTitle, String msgString) {
		new AlertDialog.Builder(this)
				.setTitle(msgTitle)
				.setMessage(msgString)
				.setPositiveButton(getResources().getString(R.string.alert_ok_button),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
	}

	/**
	 * Clamps the page index and shows prev or next only when such a page exists. With 12 files (3
	 * pages) and index 2, prev shows and next hides. With no pages the index goes to -1 and then
	 * to 0, and both buttons hide. It does not redraw the rows; callers call notifyDataSetChanged.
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
	 * Rounds up: 12 files give 12/5 = 2 with remainder 2, so 3 pages; 10 give 2; 0 give 0.
	 */
	private int calcTotalPages(int count) {
		int iPages = count / NUMPERPAGE;
		if (count % NUMPERPAGE != 0) {
			iPages++;
		}
		return iPages;
	}

	/**
	 * Clears mList, lists the folder, sorts the files newest first and adds only regular files. If
	 * the folder is missing, the list stays empty and miPageTotal keeps its previous value.
	 */
	protected void getLocalRings() {
		if (mList.size() > 0) {
			mList.clear();
		}
		String strDir = RingUtil.getRootPath();
		strDir += "/ThirdRing/Audio/";
		File file = new File(strDir);
		if (file.exists()) {
			// listFiles returns null if the directory cannot be read, which is treated as an
			// empty folder.
			File[] subFiles = file.listFiles();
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
						// True means the row shows its play button rather than pause.
						ringInfo.bPlayOn = true;
						mList.add(ringInfo);
					} catch (Exception ex) {
					}
				}
			}
			miPageTotal = calcTotalPages(mList.size());
			Log.v("ringlog", "mList.size() = " + mList.size());
		}
	}

	/**
	 * Rows on the current page: a full page, except that the last page holds the remainder. With
	 * 12 files, page 2 shows 12 % 5 = 2 rows; with 10 files, the last page shows 5.
	 */
	private int getSize() {
		int iCount = 0;
		if (mList != null) {
			if (mList.size() == 0) {
				iCount = 0;
			} else {
				iCount = NUMPERPAGE;
				if (miPageIndex >= miPageTotal - 1 && mList.size() % NUMPERPAGE != 0) {
					iCount = mList.size() % NUMPERPAGE;
				}
			}
		} else {
			iCount = 0;
		}
		return iCount;
	}

	/**
	 * Maps a page-relative row to miPageIndex * 5 + iIndex, so page 1, row 3 gives list index 8;
	 * returns null when out of range.
	 */
	private Object getElement(int iIndex) {
		Object obj = null;
		if (mList != null && iIndex >= 0 && iIndex < NUMPERPAGE
				&& miPageIndex * NUMPERPAGE + iIndex < mList.size()) {
			obj = mList.get(miPageIndex * NUMPERPAGE + iIndex);
		}
		return obj;
	}

	/**
	 * Resets every ring to its play state and then sets one, so at most one row shows pause; an
	 * index of -1 only resets them all. The result is always true.
	 */
	private boolean setElement(int iIndex, boolean bSet) {
		for (int i = 0; i < mList.size(); i++) {
			mList.get(i).bPlayOn = true;
		}

		if (mList != null && iIndex >= 0 && iIndex < NUMPERPAGE
				&& miPageIndex * NUMPERPAGE + iIndex < mList.size()) {
			mList.get(miPageIndex * NUMPERPAGE + iIndex).bPlayOn = bSet;
		}
		return true;
	}

	/**
	 * Looks up the media store row whose DATA is the path with "/mnt" in front, then the bare
	 * path, takes that row's first column as the id, and opens ChooseContactActivity with the
	 * built content URI. If neither lookup matches, a toast asks the user to retry.
	 */
	private void setContactRingtone(String strFile) {
		Intent intent = new Intent();
		Cursor cursorMnt = getContentResolver()
				.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
						MediaStore.Audio.Media.DATA + "=?",
						new String[] { "/mnt" + strFile }, null);
		if (cursorMnt.getCount() > 0) {
			cursorMnt.moveToFirst();
			int id = cursorMnt.getInt(0);
			cursorMnt.close();
			Uri localUri = Uri.withAppendedPath(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + id);

			intent.setData(localUri);
			intent.setClass(MainActivity.this, ChooseContactActivity.class);
			startActivity(intent);
		} else {
			cursorMnt.close();
			Cursor cursor = getContentResolver()
					.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
							MediaStore.Audio.Media.DATA + "=?",
							new String[] { strFile }, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				int id = cursor.getInt(0);
				cursor.close();
				Uri localUri = Uri.withAppendedPath(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + id);

				intent.setData(localUri);
				intent.setClass(MainActivity.this, ChooseContactActivity.class);
				startActivity(intent);
			} else {
				cursor.close();
				String strMsg = "File synconization ongoing and please try again!";
				Toast toast = Toast.makeText(MainActivity.this, strMsg, Toast.LENGTH_LONG);
				toast.show();
			}
		}

	}

	/**
	 * Reads the path of the row at iPos on the current page and returns the result of
	 * RingUtil.setRingtone for the given RingtoneManager type.
	 */
	private boolean addAndSetRingtone(int iPos, int iType) {
		RingInfo localRing = (RingInfo) getElement(iPos);
		String strFilePath = localRing.strDir;
		return RingUtil.setRingtone(MainActivity.this, strFilePath, iType);
	}

	/**
	 * Prepares the shared player on the file synchronously, reads the duration in ms and resets;
	 * 83500 ms is formatted as 83 seconds. Returns an empty string on failure. It runs for each
	 * row getView binds.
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
		Log.v("ringlog", "____________onplay start.......pos = " + pos);
		// The previous task is stopped before a new one starts on mStrCurFile.
		stopRingPlay();
		pAudio = new playAudioTask();
		Object arr[] = { mStrCurFile };
		pAudio.execute(arr);
	}

	/**
	 * An overload with row arguments, separate from the lifecycle onPause; it stops the preview.
	 */
	private void onPause(ViewHolder vh, int pos) {
		stopRingPlay();
	}

	private void onSet(ViewHolder vh, int pos) {
	}

	@Override
	public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent) {
		boolean bReturn = true;
		// Key code 4 is the back key. The if_rate string chooses the rate dialog or the plain quit
		// dialog, and the key is consumed either way.
		if (paramInt == 4) {
			if(MainActivity.this.getString(R.string.if_rate).equalsIgnoreCase("Y")){
				quitSystem(MainActivity.this);
			}else{
				quitSystem();
			}
		} else {
			bReturn = super.onKeyDown(paramInt, paramKeyEvent);
		}
		return bReturn;
	}

	/**
	 * Yes stops the preview and finishes the activity; cancel only closes the dialog.
	 */
	public void quitSystem() {
		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.txt_quit_title))
				.setMessage(getResources().getString(R.string.txt_quit_body))
				.setIcon(R.drawable.icon)
				.setPositiveButton(getResources().getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						stopRingPlay();
						finish();
					}
				})
				.setNegativeButton(getResources().getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).show();
	}

	/**
	 * Both buttons end the process with System.exit; the rate button first opens a market details
	 * URI built from this package name, through mystrnag.
	 */
	public void quitSystem(Context context) {
		final Context mystrnag = context;
		context.getPackageManager();
		final String packagename = context.getPackageName();
		new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.txt_quit_title))
				.setMessage(context.getString(R.string.txt_rate))
				.setIcon(R.drawable.icon)
				.setPositiveButton(context.getString(R.string.btn_rate_quit), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						System.exit(0);
					}
				})
				.setNegativeButton(context.getString(R.string.btn_rate),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								Intent localIntent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id="+ packagename));
								mystrnag.startActivity(localIntent);
								System.exit(0);
							}
						}).show();
	}

	/**
	 * Created on the main thread, so its messages are handled there. Message what 1 swaps the row
	 * in msg.obj to its pause button, and what 0 stops and resets mMediaPlayer.
	 */
	class MyHandler extends Handler {
		public MyHandler() {
		}

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				{
					ViewHolder vh = (ViewHolder) msg.obj;
					vh.btn_play.setVisibility(View.GONE);
					vh.btn_pause.setVisibility(View.VISIBLE);
				}
				break;

			case 0:
				{
					if (mMediaPlayer.isPlaying()) {
						mMediaPlayer.stop();
					}
					mMediaPlayer.reset();
				}
				break;
			}
			super.handleMessage(msg);
		}
	}


	/**
	 * Plays mStrCurFile on mMediaPlayer, or, when mbPause is set, resumes the current source and
	 * clears the flag.
	 */
	class MyPlayerRunnable implements Runnable {

		public void run() {
			try {
				Log.v("ringlog", "play run start.......");
				if (mbPause) {
					Log.v("ringlog", "play pause run start.......");

					mMediaPlayer.start();
					mbPause = false;
				} else {
					Log.v("ringlog", "play run.......");
					if (mMediaPlayer.isPlaying()) {
						Log.v("ringlog", "playing run.......");
						mMediaPlayer.stop();
						// Reset is needed before setDataSource on a player that already holds a
						// source.
						mMediaPlayer.reset();
					}
					Log.v("ringlog", "src=" + mStrCurFile);
					mMediaPlayer.setDataSource(mStrCurFile);
					mMediaPlayer.prepare();
					mMediaPlayer.start();
				}

			} catch (IllegalStateException e) {
				Log.v("ringlog", "play IllegalStateException.......");
				// Reset returns the player to idle after a call made in the wrong state.
				mMediaPlayer.reset();
			} catch (Exception ex) {

			}
		}

	}

	/**
	 * Serves only the current page; the holder field is overwritten on every getView call.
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
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(MainActivity.this).inflate(
						R.layout.my_rings_item, null);
				holder.iv_img = (ImageView) convertView.findViewById(R.id.iv_ico);
				holder.tv_title = (TextView) convertView.findViewById(R.id.tv_ring_title);
				holder.tv_length = (TextView) convertView
						.findViewById(R.id.tv_ring_length);
				holder.tv_size = (TextView) convertView.findViewById(R.id.tv_ring_size);
				holder.btn_play = (ImageButton) convertView.findViewById(R.id.btn_play);
				holder.btn_pause = (ImageButton) convertView
						.findViewById(R.id.btn_pause);
				holder.btn_set = (ImageButton) convertView.findViewById(R.id.btn_set);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Null when the position lies past the list, in which case the row keeps its earlier
			// content.
			RingInfo ring = (RingInfo) getElement(position);
			if (ring != null) {
				holder.tv_title.setText(ring.strTitle);
				// The duration is read synchronously each time the row is bound.
				holder.tv_length
						.setText(MainActivity.this.getResources().getString(
								R.string.txt_fileduration)
								+ getCurPlayerDuration(ring.strDir));
				holder.tv_size
						.setText(MainActivity.this.getResources().getString(
								R.string.txt_filesize)
								+ OtherUtil.FormatFileSize(ring.lFilesize));

				// Listeners are created on every bind so that they carry the row's current
				// position.
				holder.btn_set.setOnClickListener(new buttonListener(holder,
						position));
				if (ring.bPlayOn) {
					holder.btn_play.setVisibility(View.VISIBLE);
					holder.btn_play.setOnClickListener(new buttonListener(holder,
							position));
					holder.btn_pause.setVisibility(View.GONE);
				} else {
					holder.btn_play.setVisibility(View.GONE);
					holder.btn_pause.setVisibility(View.VISIBLE);
					holder.btn_pause.setOnClickListener(new buttonListener(holder,
							position));
				}
			}

			return convertView;
		}

		/**
		 * Captures a holder and a page-relative position. onClick compares the clicked id with the
		 * adapter's latest holder, which works because all rows share the same button ids.
		 */
		class buttonListener implements View.OnClickListener {
			private ViewHolder viewHolder;
			private int position;

			public buttonListener(ViewHolder vh, int pos) {
				this.viewHolder = vh;
				this.position = pos;
			}

			public void onClick(View v) {
				int vid = v.getId();
				// Play records the file, marks this row as playing, redraws, then starts the task.
				if (vid == holder.btn_play.getId()) {
					RingInfo ring = (RingInfo) getElement(position);
					mStrCurFile = ring.strDir;
					setElement(position, false);
					updateView();
					mAdapter.notifyDataSetChanged();
					onPlay(viewHolder, position);
				} else if (vid == holder.btn_pause.getId()) {
					setElement(position, true);
					updateView();
					mAdapter.notifyDataSetChanged();
					onPause(viewHolder, position);
				} else if (vid == holder.btn_set.getId()) {
					// Stops any preview and returns the row to play before the popup opens.
					if (mMediaPlayer != null) {
						stopRingPlay();
						setElement(position, true);
						updateView();
						mAdapter.notifyDataSetChanged();
					}

					// Any earlier popup is dismissed, and a new one is anchored at the tapped
					// button.
					if (mQuickAction == null) {
						mQuickAction = new QuickActionActivity(v);
					} else {
						mQuickAction.dismiss();
						mQuickAction = new QuickActionActivity(v);
					}

					ActionItem actionItem1 = new ActionItem();
					actionItem1.setTitle(getResources().getString(
							R.string.menu_ringtone));
					actionItem1.setIcon(getResources().getDrawable(
							R.drawable.ringtone));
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
					actionItem4.setIcon(getResources().getDrawable(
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
					actionItem5.setIcon(getResources().getDrawable(
							R.drawable.delete));
					// Stops playback, deletes the file, reloads the list, then removes the media
					// store row whose DATA matches the path. The ring is read before the reload
					// because after it the same position can map to another file.
					actionItem5.setOnClickListener(new View.OnClickListener() {
						public void onClick(View paramView) {
							if (pAudio != null) {
								mbPause = true;
								pAudio.StopPlay();
							}

							RingInfo ring = (RingInfo) getElement(position);
							File file = new File(ring.strDir);
							file.delete();
							mQuickAction.dismiss();
							runnable.run();
							Uri localUri = MediaStore.Audio.Media
									.getContentUriForPath(ring.strDir);
							String strCondition = MediaStore.Audio.Media.DATA
									+ "=?";
							getContentResolver().delete(localUri, strCondition,
									new String[] { ring.strDir });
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
	 * Copies an asset to the destination only if that file is missing, using a 1 KB buffer. On an
	 * IOException the partial file is deleted, and failure is flagged only if that delete
	 * succeeds. The finally block closes the buffered streams before the streams under them.
	 */
	private void releaseAssetRes(String strSrcFile, String strDestFile) {
		File file = new File(strDestFile);
		if (!file.exists()) {
			InputStream inputStream = null;
			OutputStream outputStream = null;
			BufferedInputStream bInputStream = null;
			BufferedOutputStream bOutputStream = null;

			try {
				inputStream = this.getAssets().open(strSrcFile);
				bInputStream = new BufferedInputStream(inputStream);
				outputStream = new FileOutputStream(strDestFile);
				bOutputStream = new BufferedOutputStream(outputStream);

				byte[] btBuffer = new byte[1024];
				int iLen = 0;
				while ((iLen = bInputStream.read(btBuffer)) != -1) {
					bOutputStream.write(btBuffer, 0, iLen);
					bOutputStream.flush();
				}
			} catch (IOException e) {
				e.printStackTrace();
				if (file.delete()) {
					mbReleaseFailed = true;
				}
			} finally {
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
	}

	/**
	 * Picks /sdcard or /data depending on whether storage is mounted. The marker file, named after
	 * app_name, sits in the BookMark folder.
	 */
	private void InitPackage() {
		String strDir = "";
		String strSoftFolderDir = "";
		String strState = Environment.getExternalStorageState();
		if (strState.equals(Environment.MEDIA_MOUNTED)) {
			strDir = "/sdcard/ThirdRing/Audio/";
			strSoftFolderDir = "/sdcard/ThirdRing/BookMark/";
		} else {
			strSoftFolderDir = "/data/ThirdRing/BookMark/";
			strDir = "/data/ThirdRing/Audio/";
		}
		FileUtil.folderExistOrCreate(strSoftFolderDir);

		// Bundled assets are copied out only once; the marker file records that it was done.
		String strSoftMark = strSoftFolderDir
				+ getResources().getString(R.string.app_name);
		if (!FileUtil.fileExist(strSoftMark)) {
			try {
				File file = new File(strDir);
				if (!file.exists()) {
					file.mkdirs();
				}
				// Lists the top-level asset names; png files go to the ico_img folder and
				// everything else to the audio folder.
				String[] strArrFiles = this.getResources().getAssets().list("");
				for (int iIndex = 0; iIndex < strArrFiles.length; iIndex++) {
					if (strArrFiles[iIndex].endsWith(".png")) {
						String strIcoDir = RingUtil.getRootPath()
								+ "/ThirdRing/ico_img/";
						File icoFile = new File(strIcoDir);
						if (!icoFile.exists()) {
							icoFile.mkdirs();
						}
						releaseAssetRes(strArrFiles[iIndex], strIcoDir
								+ strArrFiles[iIndex]);
					} else {
						releaseAssetRes(strArrFiles[iIndex], strDir
								+ strArrFiles[iIndex]);
					}
				}
			} catch (Exception localException) {
				mbReleaseFailed = true;
				localException.printStackTrace();
			}

			// Asks the media scanner to scan each file of the audio folder so the copied audio
			// files get indexed and later media store lookups can find them.
			File[] copiedFiles = new File(strDir).listFiles();
			if (copiedFiles != null) {
				for (int i = 0; i < copiedFiles.length; i++) {
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(copiedFiles[i])));
				}
			}

			try {
				// The marker is not written if a copy failed partway, so it is retried on the
				// next launch.
				if (!mbReleaseFailed) {
					FileUtil.createFile(strSoftMark, strSoftMark);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Prepares a new player in the background and, under a lock shared with StopPlay, swaps it in
	 * and starts it unless the task was stopped. The result is true when the swap happened.
	 */
	class playAudioTask extends AsyncTask {

		private MediaPlayer mPlayer;
		private boolean mbStopped = false;

		protected void onCancelled() {
			super.onCancelled();
		}

		/**
		 * Stops and releases only the task's own player; the member mPlayer is replaced in
		 * doInBackground, so this acts on the most recent player.
		 */
		public synchronized void StopPlay() {
			mbStopped = true;
			if (mPlayer != null) {
				mPlayer.release();
				mPlayer = null;
			}
		}

		protected void onPreExecute() {
			super.onPreExecute();

			// Created on the UI thread so that mPlayer is non-null when doInBackground releases it
			// or StopPlay runs first.
			mPlayer = new MediaPlayer();
			Log.v("ringlog", "onPreExecute ");
		}

		protected void onPostExecute(String strtxt) {

		}

		@Override
		protected void onPostExecute(Object result) {
			// FALSE means preparing or starting failed before the swap; unless the task was
			// stopped, every row returns to its play state.
			if (Boolean.FALSE.equals(result) && !mbStopped) {
				setElement(-1, true);
				mAdapter.notifyDataSetChanged();
			}
		}

		protected void onProgressUpdate(int Progress) {

		}

		protected Object doInBackground(Object... params) {

			Log.v("ringlog", "doInBackground called and input 0 = " + params[0]);

			// Prepared outside the lock so StopPlay is not blocked while the file loads.
			MediaPlayer player = new MediaPlayer();
			try {
				player.setDataSource(mStrCurFile);
				player.prepare();
				// Either StopPlay runs first and this player is released further down, or the swap
				// runs first and StopPlay releases it.
				synchronized (this) {
					if (!mbStopped) {
						mPlayer.release();
						mPlayer = player;
						player = null;
						mPlayer.start();
					}
				}

			} catch (IllegalStateException e) {
				Log.v("ringlog", "async play IllegalStateException.......");

			} catch (Exception ex) {

			}
			if (player != null) {
				player.release();
			}
			// True when mPlayer has taken ownership of the new player.
			return player == null;
		}

	}

	/**
	 * Sets mbPause and stops the latest task.
	 */
	private void stopRingPlay() {
		if (pAudio != null) {
			mbPause = true;

			pAudio.StopPlay();

			Log.v("ringlog", "stopRingPlay called");

		}
	}

	/**
	 * Sorts by last-modified time, newest first. It returns the sign of the long difference, which
	 * avoids narrowing it to an int.
	 */
	class sortByTime implements Comparator<File> {

		public int compare(File file1, File file2) {
			long diff = file2.lastModified() - file1.lastModified();
			if (diff > 0)
				return 1;
			else if (diff == 0)
				return 0;
			else
				return -1;
		}
	}

	/**
	 * run is called directly, so the reload happens on the caller's thread.
	 */
	class LocalRunnable implements Runnable {
		@Override
		public void run() {
			{
				refreshListView();
			}
		}

	}


	/**
	 * Deletes the destination, runs Download synchronously on the caller's thread, and reports
	 * success as whether the file exists afterwards.
	 */
	public static boolean getWebFile(String strURL, String strDestFile) {
		boolean bReturn = false;

		FileUtil.delFile(strDestFile);

		Log.v("ringlog", "getWebContent: strURL=" + strURL);
		Log.v("ringlog", "getWebContent: strDestFile=" + strDestFile);
		Download dload = new Download(0, strURL, strDestFile);
		dload.run();

		bReturn = FileUtil.fileExist(strDestFile);
		return bReturn;
	}
	

}
