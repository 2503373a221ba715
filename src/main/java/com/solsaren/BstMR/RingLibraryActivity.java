/*
 * Shows one remote ringtone category as a list of ten rows per page, with play, pause and download
 * on each row. The whole list is fetched through Protocals from the "currentdir" extra, and the
 * rows are then cut from that list by page index. Playback streams the remote file through one
 * shared MediaPlayer. A download runs a MultiDownloadNew worker that a polling thread watches;
 * when it finishes, the user picks whether the file becomes a ringtone, alarm, notification or
 * contact ringtone. Worker threads never touch views directly but post integer codes to MyHandler,
 * which runs on the main thread. Every refresh must run getRings, then updateView, then
 * updateAdapter, because each step reads state the step before sets.
 */
package com.solsaren.BstMR;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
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
import android.view.Gravity;
import android.view.KeyEvent;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.ralvilin.util.MultiDownloadNew;
import com.ralvilin.util.Protocals;
import com.ralvilin.util.RingUtil;
import com.solsaren.EffectCar.ChooseContactActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class RingLibraryActivity extends Activity {

	/**
	 * Page size used by calcTotalPages, getSize and getElement alike.
	 */
	private static final int NUMPERPAGE = 10;
	private ListView mLvRing;
	private ImageButton mBtnPrev_top;
	private ImageButton mBtnNext_top;
	private ImageButton mBtnPrev_bottom;
	private ImageButton mBtnNext_bottom;
	private MyAdapter mAdapter;
	private MediaPlayer mMediaPlayer;
	/**
	 * Row on the current page that is playing or about to play, or -1; row positions are
	 * page-relative, so every page change resets this.
	 */
	private int mCurPlayPos;
	private ProgressDialog dialog;
	/**
	 * True while a download is running; clearing it ends the progress poll loop in QueryImgTask
	 * and stops progress messages.
	 */
	private boolean bIndownload = false;
	/**
	 * Remote URL of the file last played or downloaded; DownloadFinished and the choice dialog
	 * derive the local path from its last segment.
	 */
	private String mStrCurFile;
	private ProgressDialog mStreamingProgressDlg;
	private Resources mResources;
	private ArrayList<Thread> mThreadsList = new ArrayList<Thread>();
	private MyPlayerThread myPlayThread;
	private Protocals.MyInfo mList = null;
	/**
	 * Row paused most recently, or -1; play compares it with mCurPlayPos to decide between
	 * resuming and starting a new stream.
	 */
	private int mLastPausePos = -1;
	private int miPageIndex = 0;
	private String mCurURL;
	private int miPageTotal = 0;
	private MyHandler myHandler;
	/**
	 * False until the first onResume, so the resume right after onCreate does not load the list a
	 * second time.
	 */
	private boolean mbResume = false;
	
	private LocalRunnable runnable = new LocalRunnable();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rings_library);
		
		// Created on the main thread, so the handler is bound to the main looper and its
		// handleMessage may touch views.
		myHandler = new MyHandler();
		
	    adView = new AdView(this, AdSize.BANNER,  "ADMOB_UNIT_ID_TOP"); 
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.gridview_layout_top);
		layout.addView(adView);
		adView.loadAd(new AdRequest());
		  
		adView1 = new AdView(this, AdSize.BANNER,  "ADMOB_UNIT_ID_BOTTOM"); 
		RelativeLayout layout1 = (RelativeLayout)findViewById(R.id.gridview_layout_bot);
		layout1.addView(adView1);
		adView1.loadAd(new AdRequest());
			
		mAdapter = new MyAdapter();
		mMediaPlayer = new MediaPlayer();
		mCurPlayPos = -1;
		mLastPausePos = -1;
		miPageIndex = 0;
		miPageTotal = 0;
		mResources = getResources();

		// The caller must supply the "currentdir" extra; without any extras getExtras() returns
		// null and this line throws.
		mCurURL = getIntent().getExtras().getString("currentdir");
		System.out.println("mCurURL=" + mCurURL);
		initView();

		AnimationSet set = new AnimationSet(true);
		Animation animation = new AlphaAnimation(0f, 1f);
		animation.setDuration(100);
		set.addAnimation(animation);

		// Slides the list down from one full height above its place over 1.5 seconds.
		animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(1500);
		set.addAnimation(animation);

		findViewById(R.id.lv_rings).startAnimation(animation);
		
		// Loads the first page synchronously on the main thread; any exception shows an error
		// toast, and a failed fetch just leaves the list unchanged.
		try {
			runnable.run();
		} catch (Exception e){
			Toast.makeText(this, "error", Toast.LENGTH_SHORT).show();
		}
		
	}

	@Override
	protected void onDestroy() {
		bIndownload = false;
		stopAllThreads();
		dialog.dismiss();
		// Stops before release so no sound outlives the activity; the player is not used after
		// this point.
		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}
		mMediaPlayer.release();
		
		adView.destroy();
		adView1.destroy();
		super.onDestroy();
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		// Resetting returns the player to its idle state, so any later play must set a data source
		// and prepare again.
		if (null != mMediaPlayer){
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
			mMediaPlayer.reset();
			mCurPlayPos = -1;
			mLastPausePos = -1;
		}	
	}
	
	@Override
	protected void onResume() {
		// Later resumes reload the list and close the streaming dialog (code 4) in case it was
		// left open when the activity went to the background.
		if (mbResume) {
			try {
				runnable.run();
			} catch (Exception e) {
				Toast.makeText(this, "error", Toast.LENGTH_SHORT).show();
			}
			MyHandler localMyHandler = this.myHandler;
			localMyHandler.sendEmptyMessage(4);

		} else {
			mbResume = true;
		}
		super.onResume();
	}
	
    /**
     * Synchronized so two refreshes cannot interleave; getRings must come first because updateView
     * and the adapter read the list and page count it sets.
     */
    synchronized protected void refreshListView() {
    	getRings();
    	updateView();
    	updateAdapter();
    }
    
	private void initView() {
		mBtnPrev_top = (ImageButton) findViewById(R.id.btn_prev);
		mBtnNext_top = (ImageButton) findViewById(R.id.btn_next);
		mBtnPrev_bottom = (ImageButton) findViewById(R.id.btn_prev1);
		mBtnNext_bottom = (ImageButton) findViewById(R.id.btn_next1);
		mLvRing = (ListView) findViewById(R.id.lv_rings);
		mLvRing.setAdapter(mAdapter);

		// Each paging button stops playback and clears both positions before moving, because a row
		// index on the new page would point at a different ring.
		mBtnPrev_top.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.stop();
				}
				mMediaPlayer.reset();
				mCurPlayPos = -1;
				mLastPausePos = -1;
				miPageIndex--;
				getRings();
				updateView();
				updateAdapter();
			}
		});

		mBtnNext_top.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.stop();
				}
				mMediaPlayer.reset();
				mCurPlayPos = -1;
				mLastPausePos = -1;
				miPageIndex++;
				getRings();
				updateView();
				updateAdapter();
			}
		});
		
		mBtnPrev_bottom.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.stop();
				}
				mMediaPlayer.reset();
				mCurPlayPos = -1;
				mLastPausePos = -1;
				miPageIndex--;
				getRings();
				updateView();
				updateAdapter();
				updateAdapter();
			}
		});
		
		mBtnNext_bottom.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.stop();
				}
				mMediaPlayer.reset();
				mCurPlayPos = -1;
				mLastPausePos = -1;
				miPageIndex++;
				getRings();
				updateView();
				updateAdapter();
			}
		});
		
		// Rows respond only through their own buttons, so the row click does nothing.
		mLvRing.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView arg0, View arg1, final int arg2,
					long arg3) {
			}
		});

		dialog = new ProgressDialog(this);
		// Cancelling clears bIndownload so the poll loop exits, and stops every download worker.
		dialog.setButton(getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						bIndownload = false;
						stopAllThreads();
					}
				});

		mStreamingProgressDlg = new ProgressDialog(this);
		mStreamingProgressDlg.setTitle(R.string.mStreaming_title);
		mStreamingProgressDlg.setMessage(getString(R.string.mStreaming_message));
		mStreamingProgressDlg.setIndeterminate(true);
		mStreamingProgressDlg.setCancelable(true);
		// Stopping the stream clears both positions and refreshes the rows so the playing row
		// shows its play button again.
		mStreamingProgressDlg.setButton(getString(R.string.stop),
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface paramDlgInterface, int paramInt) {
						mCurPlayPos = -1;
						mLastPausePos = -1;
						if (mMediaPlayer.isPlaying()) {
							mMediaPlayer.stop();
						}
						mMediaPlayer.reset();
						myHandler.sendEmptyMessage(4);
						updateAdapter();
					}
				});

		mMediaPlayer
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(
							MediaPlayer paramMediaPlayer) {
						try {
							myHandler.sendEmptyMessage(4);
							mCurPlayPos = -1;
							mLastPausePos = -1;
							mMediaPlayer.reset();
							updateAdapter();
						} catch (Exception e) {
						}
					}
				});
		// Buffering reaching 100 percent closes the streaming dialog even if playback has not
		// finished.
		mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer arg0, int arg1) {
				if (arg1 == 100) {
					myHandler.sendEmptyMessage(4);
				}
			}
		});
	}

	private AdView adView;
	private AdView adView1;

	private void updateAdapter() {
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Must run after getRings, since it reads mList and miPageTotal.
	 */
	private void updateView() {
		Log.e("ringlib","curpageindex="+miPageIndex+", totalpageindex="+miPageTotal+", size="+mList.list.size());

		
		// Steps the index back once if it has run past the last page, for example when a reload
		// returns fewer pages than before.
		if (miPageIndex >= miPageTotal && miPageIndex > 0) {
			miPageIndex--;
		}

		// Prev shows only above page 0 and Next only below the last page; for 23 items (3 pages),
		// page 1 shows both buttons and page 2 shows only Prev.
		if (miPageIndex <= 0) {
			mBtnPrev_top.setVisibility(View.GONE);
			mBtnPrev_bottom.setVisibility(View.GONE);
		} else {
			mBtnPrev_top.setVisibility(View.VISIBLE);
			mBtnPrev_bottom.setVisibility(View.VISIBLE);
		}

		if (miPageIndex < (miPageTotal - 1)) {
			mBtnNext_top.setVisibility(View.VISIBLE);
			mBtnNext_bottom.setVisibility(View.VISIBLE);
		} else {
			mBtnNext_top.setVisibility(View.GONE);
			mBtnNext_bottom.setVisibility(View.GONE);
		}
	}

	/**
	 * Rounds up: 23 items give 23/10 = 2 with remainder 3, so 3 pages; 20 give exactly 2; 0 give
	 * 0.
	 */
	private int calcTotalPages(int paramInt) {
		int iTotal = paramInt / NUMPERPAGE;
		if (paramInt % NUMPERPAGE != 0) {
			iTotal++;
		}
		return iTotal;
	}

	public void stopAllThreads() {
		// Every entry is a MultiDownloadNew, because QueryImgTask is the only code that adds to
		// this list; live workers are asked to stop and the list is then emptied.
		synchronized (mThreadsList) {
			for (int iIndex = 0; iIndex < mThreadsList.size(); iIndex++) {
				MultiDownloadNew curThread = (MultiDownloadNew) mThreadsList
						.get(iIndex);
				if (curThread != null) {
					if (curThread.isAlive())
						curThread.stopRun();
				}
			}
			mThreadsList.clear();
		}
	}

	public void DownloadFinished() {
		// Maps the remote file name to its local copy: a URL ending in ".../song.mp3" becomes
		// "<root>/ThirdRing/Audio/song.mp3".
		String strMP3 = RingUtil.getRootPath() + "/ThirdRing/Audio/";
		strMP3 = strMP3 + mStrCurFile.substring(mStrCurFile.lastIndexOf('/') + 1);	
		Uri data = Uri.parse("file://" + strMP3);

		// Asks the media scanner to index the new file, so MediaStore gets the row that
		// setContactRingtone later looks up by path.
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, data)); 

		startdialog();		
	}

	private void startdialog() {
		String strTitle = getResources().getString(
				R.string.title_download_end);
		AlertDialog.Builder localBuilder = new AlertDialog.Builder(this)
				.setTitle(strTitle);
		CharSequence[] csarr = {
				getResources().getString(R.string.menu_ringtone),
				getResources().getString(R.string.menu_alarm),
				getResources().getString(R.string.menu_notification),
				getResources().getString(R.string.menu_contact_ring) };
		// The type codes match RingtoneManager's TYPE_RINGTONE (1), TYPE_ALARM (4) and
		// TYPE_NOTIFICATION (2), in the order of the menu labels.
		localBuilder.setItems(csarr, new DialogInterface.OnClickListener() {
			public void onClick(
					DialogInterface paramDialogInterface, int paramInt) {
				switch (paramInt) {
				case 0:
					addAndSetRingtone(mStrCurFile, RingtoneManager.TYPE_RINGTONE);
					break;
				case 1:
					addAndSetRingtone(mStrCurFile, RingtoneManager.TYPE_ALARM);
					break;
				case 2:
					addAndSetRingtone(mStrCurFile, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setContactRingtoneEx(mStrCurFile);
					break;
				}
			}
		});
		localBuilder.create().show();
	}

	protected void getRings() {
		System.out.println("getrings......");
		// Empties the old list before replacing it, so the previous result object keeps no
		// entries.
		if ( (mList != null) && (mList.list.size() > 0) ){
			mList.list.clear();
		}
		// Fetches the whole category each time; paging only slices this list and never asks the
		// server for a single page.
		mList = Protocals.getInstance(mResources).getCategoryInfos(mCurURL);
		miPageTotal = calcTotalPages(mList.list.size());
		// Resizes the list using the new page count and the current page index, so those must
		// already be set.
		setListViewHeightBasedOnChildren(mLvRing);
	}

	/**
	 * Row count of the current page: full pages give 10, and the last page gives the remainder, so
	 * 23 items give 10, 10 and then 3 on page 2; an exact multiple such as 20 gives 10 on its last
	 * page.
	 */
	private int getSize() {
		int iSize = 0;
		if (mList != null) {
			if (mList.list.size() == 0)
				iSize = 0;
			else if ((miPageIndex < (miPageTotal - 1))
					|| (mList.list.size() % NUMPERPAGE == 0))
				iSize = NUMPERPAGE;
			else
				iSize = mList.list.size() % NUMPERPAGE;
		} else {
			iSize = 0;
		}
		return iSize;
	}

	/**
	 * Maps a row to the full list: page 2, row 1 reads entry 2*10+1 = 21; rows outside the page or
	 * past the list end give null.
	 */
	private Object getElement(int iIndex) {
		if ((mList != null) && iIndex >= 0 && iIndex < NUMPERPAGE
				&& miPageIndex * NUMPERPAGE + iIndex < mList.list.size())
			return mList.list.get(miPageIndex * NUMPERPAGE + iIndex);
		else
			return null;
	}

	/**
	 * The arguments for QueryImgTask are, in order, the remote URL, the local target path (on the
	 * SD card when mounted, otherwise under /data) and the worker thread count as a string.
	 */
	private void onDownload(String strParam) {
		myHandler.sendMessage(myHandler.obtainMessage(6, "0%"));
		QueryImgTask task = new QueryImgTask();
		Object arg[] = new Object[3];
		arg[0] = strParam;
		String strMP3Local;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			strMP3Local = "/sdcard/ThirdRing/Audio/";
		} else {
			strMP3Local = "/data/ThirdRing/Audio/";
		}
		arg[1] = strMP3Local
				+ strParam.substring(strParam.lastIndexOf('/') + 1);
		int iThreadnum = 3;
		arg[2] = String.valueOf(iThreadnum);
		task.execute(arg);
	}

	/**
	 * Runs on a new thread because setting up and preparing a network stream blocks; the URL is
	 * url_root/strparentdir/strname.
	 */
	private void onPlay(ViewHolder viewhold, final int position) {

		new Thread(new Runnable() {
			public void run() {
				Protocals.CategoryInfo ring = (Protocals.CategoryInfo) getElement(position);
				
				if (ring != null) {					
					play(mResources.getString(R.string.url_root)+"/"+mList.strparentdir+"/"+ring.strname);
				} else {
					myHandler.sendEmptyMessage(4);
					myHandler.post(new Runnable() {
						public void run() {
							Toast.makeText(RingLibraryActivity.this,
									"error", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Code 9 swaps the row back to its play button on the main thread; pausing keeps the position
	 * so a later play on the same row resumes.
	 */
	private void onPause(ViewHolder viewhold, int position) {
		Message msg = new Message();
		msg.what = 9;
		msg.obj = viewhold;
		myHandler.sendMessage(msg);
		mMediaPlayer.pause();
	}

	private void play(String strmp3) {
		System.out.println("play mp3=" + strmp3);
		// Equal only when the row just paused is the one being played again, since the play button
		// sets mCurPlayPos before this runs; that case resumes without re-preparing.
		if (mLastPausePos == mCurPlayPos) {
			myHandler.sendEmptyMessage(4);
			mMediaPlayer.start();
		} else {
			mLastPausePos = -1;
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
				mMediaPlayer.reset();
			}
			
			// The first call starts MyPlayerThread; later calls reuse that object and run its body
			// on the current thread, which is onPlay's worker.
			if (myPlayThread == null) {
				myPlayThread = new MyPlayerThread();
				myPlayThread.setMP3(strmp3);
				myPlayThread.start();
			}
			else {
				myPlayThread.setMP3(strmp3);
				myPlayThread.run();
			}
		}
	}

	/**
	 * Sets the list height to the sum of all rows plus dividers: three rows of 60 px with 1 px
	 * dividers give 180 + 2 = 182 px.
	 */
	public void setListViewHeightBasedOnChildren(ListView listview) {
		ListAdapter localListAdapter = listview.getAdapter();
		if (localListAdapter != null) {
			int totalHeight = 0;
			for (int index = 0; index < localListAdapter.getCount(); index++) {
				View itemView = localListAdapter.getView(index, null, listview);
				// Measuring with zero (unspecified) specs lets each row report its natural height.
				itemView.measure(0, 0);
				totalHeight = itemView.getMeasuredHeight() + totalHeight;
			}
			ViewGroup.LayoutParams params = listview.getLayoutParams();
			params.height = totalHeight+ listview.getDividerHeight() * (localListAdapter.getCount() - 1);
			listview.setLayoutParams(params);
		}
	}

	public void resetListView() {
		updateAdapter();
	}

	private boolean addAndSetRingtone(String strFile, int iType) {
		String strMP3 = RingUtil.getRootPath() + "/ThirdRing/Audio/";
		strMP3 = strMP3 + strFile.substring(strFile.lastIndexOf('/') + 1);
		return RingUtil.setRingtone(RingLibraryActivity.this, strMP3, iType);
	}

	/**
	 * Sets exactly one of the alarm, notification or ringtone flags to match iType, and clears the
	 * music flag; any other type leaves all flags unset.
	 */
	private Uri addRingtone_old(String strFile, int iType) {
		Uri uri = null;
		try{
			File file = new File(strFile);

			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, file.getName());
			values.put(MediaStore.MediaColumns.SIZE, file.length());
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");	
			if (iType == RingtoneManager.TYPE_ALARM) {
				values.put(MediaStore.Audio.Media.IS_ALARM, true);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
				values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
				values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			} else if (iType == RingtoneManager.TYPE_NOTIFICATION) {
				values.put(MediaStore.Audio.Media.IS_ALARM, false);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
				values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
				values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			} else if (iType == RingtoneManager.TYPE_RINGTONE) {
				values.put(MediaStore.Audio.Media.IS_ALARM, false);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
				values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
				values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			} 		
			
			Uri newUri = MediaStore.Audio.Media.getContentUriForPath(file
					.getAbsolutePath());

			// Deletes any row with the same file path before inserting, so repeated calls do not
			// leave duplicate entries; on any failure null is returned.
			String strToRemove = file.getAbsolutePath();
			getContentResolver().delete(newUri,
					MediaStore.MediaColumns.DATA + "=?",
					new String[] { strToRemove });
			uri = getContentResolver().insert(newUri, values);
		} catch (Exception e) {
		}
		return uri;
	}

	
	/**
	 * Turns the remote URL into the local downloaded path before the lookup.
	 */
	private void setContactRingtoneEx(String strFile) {
		Log.v("newinfo", "strFile = " + strFile);
		String strMP3 = RingUtil.getRootPath() + "/ThirdRing/Audio/";
		strMP3 = strMP3 + strFile.substring(strFile.lastIndexOf('/') + 1);
		Log.v("newinfo", "strMP3 = " + strMP3);
		setContactRingtone(strMP3);
	}
	
	/**
	 * Looks the file up in MediaStore by its path, first with a "/mnt" prefix and then as given,
	 * so either stored form of the path matches; column 0 of the first match is used as the row
	 * id.
	 */
	private void setContactRingtone(String strFile) {
		Log.v("newinfo", "strFile = " + strFile);
		Intent intent = new Intent();
		Cursor localCursor = getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "_data=?",
				new String[] { "/mnt" + strFile }, null);
		if (localCursor.getCount() > 0) {
			localCursor.moveToFirst();
			int iOrgId = localCursor.getInt(0);
			localCursor.close();
			Uri localUri = Uri.withAppendedPath(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + iOrgId);
			intent.setData(localUri);
			intent.setClass(this, ChooseContactActivity.class);
			startActivity(intent);
		} else {
			localCursor.close();
			localCursor = getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "_data=?",
					new String[] { strFile }, null);
			if (localCursor.getCount() > 0) {
				localCursor.moveToFirst();
				int iOrgId = localCursor.getInt(0);
				localCursor.close();
				Uri localUri = Uri.withAppendedPath(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + iOrgId);
				intent.setData(localUri);
				intent.setClass(this, ChooseContactActivity.class);
				startActivity(intent);
			} else {
				// No match usually means the media scan started in DownloadFinished has not
				// indexed the file yet, so the user is asked to retry.
				localCursor.close();
				String strMsg = "File synconization ongoing and please try again!";
				Toast.makeText(RingLibraryActivity.this, strMsg, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Same lookup as setContactRingtone, but on a miss it reopens the choice dialog after the
	 * toast.
	 */
	private void setContactRingtone1(String strFile) {
		Log.v("ringlib", "strFile = " + strFile);
		Intent intent = new Intent();
		Cursor localCursor = getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "_data=?",
				new String[] { "/mnt" + strFile }, null);
		if (localCursor.getCount() > 0) {
			localCursor.moveToFirst();
			int iOrgId = localCursor.getInt(0);
			localCursor.close();
			Uri localUri = Uri.withAppendedPath(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + iOrgId);
			intent.setData(localUri);
			intent.setClass(this, ChooseContactActivity.class);
			startActivity(intent);
		} else {
			localCursor.close();
			localCursor = getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "_data=?",
					new String[] { strFile }, null);
			if (localCursor.getCount() > 0) {
				localCursor.moveToFirst();
				int iOrgId = localCursor.getInt(0);
				localCursor.close();
				Uri localUri = Uri.withAppendedPath(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + iOrgId);
				intent.setData(localUri);
				intent.setClass(this, ChooseContactActivity.class);
				startActivity(intent);
			} else {
				localCursor.close();
				String strMsg = "File synconization ongoing and please try again!";
				Toast.makeText(RingLibraryActivity.this, strMsg, Toast.LENGTH_LONG).show();
				startdialog();
			}
		}
	}
	
	class MyPlayerThread extends Thread {
		private String mstrMP3;

		public void setMP3(String strmp3){
			mstrMP3 = strmp3;
		}
		public MyPlayerThread()
		{
		}
		
		/**
		 * prepare() blocks until the stream is ready, which is why this body must not run on the
		 * main thread.
		 */
		public synchronized void run() {
			try {
				System.out.println("play mp3=" + mstrMP3);
				mMediaPlayer.reset();
				mMediaPlayer.setDataSource(mstrMP3);
				mMediaPlayer.prepare();  
				mMediaPlayer.start();  
			} catch (Exception e) {
				e.printStackTrace();
				mCurPlayPos = -1;
				mLastPausePos = -1;
				myHandler.sendEmptyMessage(4);
				myHandler.sendEmptyMessage(2);
			}
		}
	}
	
	/**
	 * run() calls refreshListView on whichever thread calls it; onCreate and onResume call it
	 * directly, so the list loads on the main thread.
	 */
	class LocalRunnable implements Runnable { 
		 
        @Override 
        public void run() { 
        	refreshListView();
        } 
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back stops downloads and playback before the default handling closes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			stopAllThreads();
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
			mMediaPlayer.reset();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns true to mark the search request as handled after opening MyLibrary with the search
	 * action.
	 */
	public boolean onSearchRequested() {
		Intent intent = new Intent();
		intent.setClass(this, MyLibrary.class);
		intent.setAction(Intent.ACTION_SEARCH);
		startActivity(intent);
		return true;
	}
	
	public boolean onCreateOptionsMenu(Menu paramMenu) {
		// Item id 1 is the id onOptionsItemSelected checks for.
		paramMenu.add(0, 1, 1, R.string.btn_search).setIcon(R.drawable.search);
		return super.onCreateOptionsMenu(paramMenu);
	}
	
	public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
		super.onOptionsItemSelected(paramMenuItem);
		switch (paramMenuItem.getItemId()) {
			case 1:{
				onSearchRequested();
				break;
			}
		}
		return true;
	}
	
	/**
	 * Counts and items come from the current page through getSize and getElement, so the adapter
	 * holds no data of its own.
	 */
	class MyAdapter extends BaseAdapter{
		/**
		 * Shared across rows and overwritten on every getView, so after a bind it refers to the
		 * last row bound, not to any one row.
		 */
		private ViewHolder holder;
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
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(RingLibraryActivity.this)
						.inflate(R.layout.rings_library_item, null);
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
				holder.btn_download = (ImageButton) convertView
						.findViewById(R.id.btn_download);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Protocals.CategoryInfo ring = (Protocals.CategoryInfo) getElement(position);
			if (ring != null) {
				holder.tv_title.setText(ring.strname);
				holder.tv_length.setText(mResources
						.getString(R.string.txt_fileduration) + ": " + ring.strduration + "s");
				holder.tv_size.setText(mResources
						.getString(R.string.txt_filesize) + ": " + ring.strSize + "kb");
				holder.btn_download.setOnClickListener(new buttonListener(holder, position));
				
				// Only the row at mCurPlayPos shows pause; every other row shows play, and the
				// button that is shown is the only one given a listener.
				if (mCurPlayPos != position) {
					holder.btn_play.setVisibility(View.VISIBLE);
					holder.btn_play.setOnClickListener(new buttonListener(holder, position));
					holder.btn_pause.setVisibility(View.GONE);
				} else {
					holder.btn_play.setVisibility(View.GONE);
					holder.btn_pause.setVisibility(View.VISIBLE);
					holder.btn_pause.setOnClickListener(new buttonListener(holder, position));
				}
			}
			return convertView;
		}
		
		
		class buttonListener implements View.OnClickListener {
			private ViewHolder viewHolder;
			private int position;
			public buttonListener(ViewHolder vh, int pos){
				this.viewHolder = vh;
				this.position = pos;				
			}

			@Override
			public void onClick(View v) {
				int vid = v.getId();
				Log.v("newinfo", "____________ onClick  .vid = " + vid + " position = " + position);
				// The button ids are compared against the shared holder; each row inflates the
				// same layout, so the ids are the same for every row.
				if (vid == holder.btn_play.getId()) {
					// Marks the row as playing and refreshes first, so the pause button appears
					// before the stream starts; code 3 opens the streaming dialog.
					mCurPlayPos = position;
					updateAdapter();
					Protocals.CategoryInfo ring = (Protocals.CategoryInfo) getElement(position);
					mStrCurFile = mResources.getString(R.string.url_root)+"/"+mList.strparentdir+"/"+ring.strname;	
					updateView();
					myHandler.sendEmptyMessage(3);
					onPlay(viewHolder,position);
				} else if (vid == holder.btn_pause.getId()) {
					mCurPlayPos = -1;
					// Remembering the paused row lets play resume it instead of starting the
					// stream again.
					mLastPausePos = position;
					updateAdapter();
					updateView();
					onPause(viewHolder,position);
				} else if (vid == holder.btn_download.getId()) {
					// Stops any playback before downloading so the shared player is idle and no
					// row stays in the pause state.
					mCurPlayPos = -1;
					mLastPausePos = -1;
					if (mMediaPlayer.isPlaying()) {
						mMediaPlayer.stop();
					}
					mMediaPlayer.reset();
					updateAdapter();
					Protocals.CategoryInfo ring = (Protocals.CategoryInfo) getElement(position);
					mStrCurFile = mResources.getString(R.string.url_root)+"/"+mList.strparentdir+"/"+ring.strname;					
					onDownload(mStrCurFile);
				}
				
			}
			
		}
	}
	
	/**
	 * Caches one row's views in the row's tag so getView skips repeated findViewById calls.
	 */
	public final class ViewHolder {
		public ImageView iv_img;
		public TextView tv_title;
		public TextView tv_length;
		public TextView tv_size;
		public ImageButton btn_play;
		public ImageButton btn_pause;
		public ImageButton btn_download;
	}
	
	class QueryImgTask extends AsyncTask {
		/**
		 * Called directly from the polling thread with the current percent; while a download is
		 * active it posts "NN%" with code 6, otherwise it closes the dialog.
		 */
		protected void onProgressUpdate(int iPercent) {
			if (!bIndownload) {
				dialog.dismiss();
			} else{
				Message m = new Message();
				m.what = 6;
				m.obj = iPercent + "%";
				myHandler.sendMessageDelayed(m, 0);
			}
		}

		@Override
		protected Object doInBackground(Object[] param) {
			// Set before the poll thread starts, so the loop condition and the code 6 handler both
			// see an active download.
			bIndownload = true;
			String bookFolderTMP;
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				bookFolderTMP = "/sdcard/ThirdRing/tmp/";
			} else {
				bookFolderTMP = "/data/ThirdRing/tmp/";
			}
			int nthreadnum = Integer.parseInt((String) param[2]);
			System.out.println((String) param[0]);
			System.out.println((String) param[1]);
			System.out.println(bookFolderTMP);
			final String strObj = (String) param[1];
			final MultiDownloadNew multiDownload = new MultiDownloadNew(
					nthreadnum, (String) param[0], (String) param[1],
					bookFolderTMP);
			// Registered so stopAllThreads can stop this worker on cancel or Back.
			synchronized (mThreadsList) {
				mThreadsList.add(multiDownload);
			}
			multiDownload.start();
			myHandler.sendMessage(myHandler.obtainMessage(6, "0%"));
			// polls the download progress until it finishes or is cancelled
			Thread tdDownload = new Thread(new Runnable() {
				public void run() {
					new Date().getTime();
					Message m;
					// Polls every 200 ms; the loop ends when the worker reports 100 percent or the
					// download is cancelled.
					while (multiDownload.getPercntInt() < 100 && bIndownload) {
						try {
							Thread.sleep(200L);
							onProgressUpdate(multiDownload.getPercntInt());
							continue;
						} catch (InterruptedException e) {
							m = new Message();
							m.what = -1;
							myHandler.sendMessage(m);
						}
					}
					m = new Message();
					// Code 1 carries the local path on success; cancelling or stopping short gives
					// code -2, which only closes the dialog.
					if (multiDownload.getPercntInt() == 100 && bIndownload) {
						m.what = 1;
						m.obj = strObj;
					} else {
						m.what = -2;
						dialog.dismiss();
					}
					myHandler.sendMessage(m);		
				}
			});
			tdDownload.start();
			
			// Returns at once; completion is reported only through the handler messages posted by
			// the poll thread.
			return true;
		}
	}
	
	/**
	 * Codes: 1 download done, -2 download ended early, 2 rebind rows, 6 show download progress, 7
	 * close download dialog, 8 and 9 set a row to pause or play, 3 and 4 show or close the
	 * streaming dialog.
	 */
	class MyHandler extends Handler {
		private void dismissMyDialog() {
			sendEmptyMessage(7);
		}

		private void notifyDataSetChanged() {
			Message localMessage = new Message();
			localMessage.what = 1;
			sendMessage(localMessage);
		}

		private void showMyDialog() {
			sendEmptyMessage(6);
		}
		
		public void handleMessage(Message paramMessage) {
			switch (paramMessage.what) {
			// Closes the progress dialog and announces the end, then DownloadFinished works from
			// mStrCurFile rather than the message object.
			case 1:
				if (dialog != null) {
					dialog.dismiss();
					Toast toast = Toast.makeText(RingLibraryActivity.this,
							R.string.tip_download_end, 2000);
					toast.setGravity(Gravity.BOTTOM, 0, 0);
					toast.show();
					DownloadFinished();
				}
				break;
			case -2:
				dialog.dismiss();
				break;
			case 2:
				resetListView();
				break;
			case 6:
				// Ignored unless a download is running; obj is the "NN%" text, "0%" for the first
				// message.
				if ((dialog != null) && bIndownload) {
					dialog.setMessage("Loading " + paramMessage.obj);
					dialog.show();
				}
				break;
			case 7:
				if (dialog != null)
					dialog.dismiss();
				break;
			case 8:
				// obj is the ViewHolder of the row to update.
				synchronized (mLvRing) {
					ViewHolder vh = (ViewHolder)paramMessage.obj;
					vh.btn_pause.setVisibility(View.VISIBLE);
					vh.btn_play.setVisibility(View.GONE);
				}
				break;
			case 9:
				synchronized (mLvRing) {
					ViewHolder vh = (ViewHolder)paramMessage.obj;
					vh.btn_pause.setVisibility(View.GONE);
					vh.btn_play.setVisibility(View.VISIBLE);
				}
				break;
			case 3:
				if (mStreamingProgressDlg != null) {
					mStreamingProgressDlg.show();
				}
				break;
			case 4:
				if (mStreamingProgressDlg != null) {
					mStreamingProgressDlg.dismiss();
				}
				break;
			}
			super.handleMessage(paramMessage);
		}
		
	}
	
}
