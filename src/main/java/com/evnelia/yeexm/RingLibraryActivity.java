/*
 * Shows one remote ring category as a paged list, streams a ring for preview, downloads it and
 * then offers to set it as ringtone, alarm, notification or contact ring. getRings fetches the
 * whole category for mCurURL, and the adapter shows a window of NUMPERPAGE items chosen by
 * miPageIndex. Row buttons set the shared mCurPlayPos, mLastPausePos and mStrCurFile, then call
 * updateAdapter so each row redraws with a play or a pause button. Streaming and downloading run
 * on worker threads, which post codes to MyHandler so that dialogs and row views are changed on
 * the UI thread. mMediaPlayer is one player shared by every row, the page buttons and the
 * lifecycle methods.
 */
package com.evnelia.yeexm;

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
	 * Stays false until the first onResume, so the list loaded in onCreate is not fetched a second
	 * time; every later resume reloads it and closes the streaming dialog.
	 */
	private boolean mbResume = false;
	private MyAdapter mAdapter;
	private String mCurURL;
	private ProgressDialog dialog;
	/**
	 * Set true when a download task starts and false by the download dialog's cancel button; the
	 * polling thread and onProgressUpdate read it to decide whether to go on.
	 */
	private boolean bIndownload = false;
	/**
	 * Holds the MultiDownloadNew threads that have been started, so that stopAllThreads can stop
	 * them; it is cleared after each stop.
	 */
	private ArrayList<Thread> mThreadsList = new ArrayList<Thread>();
	private MediaPlayer mMediaPlayer;
	private ListView mLvRing;
	/**
	 * Full remote URL of the ring last played or downloaded; its last path segment names the local
	 * audio file used after the download.
	 */
	private String mStrCurFile;
	/**
	 * Page-relative row that was paused last, or -1; play() resumes instead of restarting when it
	 * equals mCurPlayPos.
	 */
	private int mLastPausePos = -1;
	/**
	 * Page-relative row that is playing, or -1; getView shows the pause button only on this row.
	 */
	private int mCurPlayPos = -1;
	private LocalRunnable runnable;
	private Resources mResources;
	private MyPlayerThread myPlayThread;
	/**
	 * Zero-based; updateView clamps it into the range 0..miPageTotal-1.
	 */
	private int miPageIndex = 0;//当前页
	private int miPageTotal = 0;//总页数
	private static final int NUMPERPAGE = 10;
	private ImageButton mBtnPrev_top;
	private ImageButton mBtnNext_top;
	private ImageButton mBtnPrev_bottom;
	private ImageButton mBtnNext_bottom;
	private AdView adView;
	private AdView adView1;
	/**
	 * The whole category returned by Protocals; the adapter reads only the slice for the current
	 * page.
	 */
	private Protocals.MyInfo mList = null;
	private MyHandler myHandler;
	private ProgressDialog mStreamingProgressDlg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Created on the UI thread, so posted messages are handled on that thread.
		myHandler = new MyHandler();
		runnable = new LocalRunnable();
		mAdapter = new MyAdapter();
		mMediaPlayer = new MediaPlayer();
        setContentView(R.layout.rings_library);
        
        // Create the adView
		adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID_TOP");
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.gridview_layout_top);
		// Add the adView to it
		layout.addView(adView);
		// Initiate a generic request to load it with an ad
		adView.loadAd(new AdRequest());
		
        
		adView1 = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID_BOTTOM");
		RelativeLayout layout1 = (RelativeLayout)findViewById(R.id.gridview_layout_bot);
		// Add the adView to it
		layout1.addView(adView1);
		// Initiate a generic request to load it with an ad
		adView1.loadAd(new AdRequest());
        
		mResources = getResources();
		// The starting intent must carry a "currentdir" string extra; if it has no extras,
		// getExtras() returns null and this line throws.
		mCurURL = this.getIntent().getExtras().getString("currentdir");
        System.out.println("mCurURL=" + mCurURL);
        
        // Must run before the first refresh, because updateView needs the page buttons and
        // getRings measures mLvRing.
        initView();
        
        AnimationSet animationSet = new AnimationSet(true);
        AlphaAnimation alphaAnim = new AlphaAnimation(0,1);
        alphaAnim.setDuration(100);
        animationSet.addAnimation(alphaAnim);
        // Slides the list down from one full height above its place to its place over 1500 ms.
        Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
        anim.setDuration(1500);
        animationSet.addAnimation(anim);
        
        findViewById(R.id.lv_rings).startAnimation(anim);
        
        // Runs the first load directly on the UI thread; any exception shows an error toast, and a
        // failed fetch leaves the screen without rows.
        try {
			runnable.run();
		} catch (Exception e) {
			Toast.makeText(this, "error", Toast.LENGTH_SHORT).show();
		}
    }
    
	@Override
	protected void onDestroy() {
		bIndownload = false;
		stopAllThreads();
		dialog.dismiss();
		// stop() only while playing; after release() the player must not be used again.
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
		if (mMediaPlayer!=null) {
			// reset() returns the player to idle, so the next play must set a data source and
			// prepare again.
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
        if(mbResume){
    		try {
    			runnable.run();
    		} catch (Exception e) {
    			Toast.makeText(this, "error", Toast.LENGTH_SHORT).show();
    		}
    		myHandler.sendEmptyMessage(MyHandler.DIALOG_PROGRESS_KILLED);
        } else {
            mbResume = true;
        }
        super.onResume();
    }

	
	/**
	 * run() is called directly rather than posted, so refreshListView executes on the caller's
	 * thread.
	 */
	class LocalRunnable implements Runnable{
		public void run(){
			refreshListView();
		}
	}
	
	public final class ViewHolder {
		public ImageView 	iv_img;
		public TextView		tv_title;
		public TextView 	tv_length;
		public TextView 	tv_size;
		public ImageButton 	btn_download;
		public ImageButton 	btn_play;
		public ImageButton 	btn_pause;
	}
	
	/**
	 * Prepares and starts the shared player from a URL; prepare() blocks until the stream is
	 * ready, which is why playing starts off the UI thread.
	 */
	class MyPlayerThread extends Thread {
		private String mstrMP3;
		public MyPlayerThread() {
		}
		
		/**
		 * Must be called before run(), because run() reads the URL set here.
		 */
		public void setMP3(String strmp3) {
			mstrMP3 = strmp3;
		}
		
		public synchronized void run() {
			try {
				System.out.println("play mp3=" + mstrMP3);
				mMediaPlayer.reset();
				mMediaPlayer.setDataSource(mstrMP3);
				mMediaPlayer.prepare();
				mMediaPlayer.start();
			}
			catch(Exception e) {
				e.printStackTrace();
				mCurPlayPos = -1;
				mLastPausePos = -1;
				myHandler.sendEmptyMessage(MyHandler.DIALOG_PROGRESS_KILLED);
				myHandler.sendEmptyMessage(MyHandler.WHAT_DID_ADD_DATA);
			}
		}
	}
	
	/**
	 * Turns codes posted by worker threads and listeners into dialog and view changes on the UI
	 * thread.
	 */
	class MyHandler extends Handler {
		private static final int WHAT_DOWNLOAD_FAILED 		= -2;
		private static final int WHAT_DID_LOAD_DATA 		= 1;
		private static final int WHAT_DID_ADD_DATA 			= 2;
		private static final int DIALOG_PROGRESS 			= 3;
		private static final int DIALOG_PROGRESS_KILLED 	= 4;
		private static final int DIALOG_DWN_FILE_PROMPT1 	= 6;
		private static final int DIALOG_DWN_FILE_DEL 		= 7;
		private static final int WHAT_DID_REFRESH_LISTVIEW 	= 8;
		private static final int WHAT_DID_PAUSE_LISTVIEW 	= 9;
		
		public MyHandler() {
		}
		
		private void dismissMyDialog() {
			sendEmptyMessage(DIALOG_DWN_FILE_DEL);
		}
		
		private void notifyDataSetChanged() {
			Message localMessage = new Message();
			localMessage.what = WHAT_DID_LOAD_DATA;
			sendMessage(localMessage);
		}
		
		private void showMyDialog() {
			sendEmptyMessage(DIALOG_DWN_FILE_PROMPT1);
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// Download cancelled or ended below 100 percent: only the download dialog is
				// closed.
				case WHAT_DOWNLOAD_FAILED:
					dialog.dismiss();
					break;
				// Download finished. The toast and DownloadFinished run only while the dialog
				// exists; DownloadFinished reads mStrCurFile, not msg.obj.
				case WHAT_DID_LOAD_DATA:
					if(dialog != null){
						dialog.dismiss();
						Toast toast = Toast.makeText(RingLibraryActivity.this, R.string.tip_download_end, 2000);
						toast.setGravity(80, 0, 0);
						toast.show();
						
						DownloadFinished();
					}
					break;
				case WHAT_DID_ADD_DATA:
					updateAdapter();
					break;
				case DIALOG_PROGRESS:
					if(mStreamingProgressDlg!=null){
						mStreamingProgressDlg.show();
					}
					break;
				case DIALOG_PROGRESS_KILLED:
					if(mStreamingProgressDlg!=null) 
						mStreamingProgressDlg.dismiss();
					break;
				// msg.obj must be the ViewHolder of the row; it flips that row back to its play
				// button.
				case WHAT_DID_PAUSE_LISTVIEW:
					synchronized (mLvRing) {
						ViewHolder vh = (ViewHolder) msg.obj;
						vh.btn_pause.setVisibility(View.GONE);
						vh.btn_play.setVisibility(View.VISIBLE);
					}
					break;
				// msg.obj must be the ViewHolder of the row; it flips that row to its pause
				// button.
				case WHAT_DID_REFRESH_LISTVIEW:
					synchronized (mLvRing) {
						ViewHolder vh = (ViewHolder) msg.obj;
						vh.btn_pause.setVisibility(View.VISIBLE);
						vh.btn_play.setVisibility(View.GONE);
					}
					break;
				// Shown only while bIndownload is true; msg.obj carries the percent text from
				// onProgressUpdate, such as "42%".
				case DIALOG_DWN_FILE_PROMPT1:
					if(dialog != null && bIndownload == true){
						dialog.setMessage("Loading " +msg.obj);
						dialog.show();
					}
					break;
				case DIALOG_DWN_FILE_DEL:
					if(dialog != null) 
						dialog.dismiss();
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	}
	
	/**
	 * Raw AsyncTask whose params are [0] remote URL, [1] local target path and [2] thread count as
	 * a string; doInBackground starts the transfer and a poller, then returns at once.
	 */
	class QueryImgTask extends AsyncTask {
		public QueryImgTask() {
		}

		/**
		 * This is not the AsyncTask progress callback: the polling thread calls it directly, and
		 * it either closes the dialog or posts the percent text to MyHandler.
		 */
		protected void onProgressUpdate(int iPercent) {
			if (!bIndownload) {
				dialog.dismiss();
			} else {
				Message m = new Message();
				m.what = MyHandler.DIALOG_DWN_FILE_PROMPT1;
				m.obj = iPercent + "%";
				myHandler.sendMessageDelayed(m, 0);
			}

		}

		protected Object doInBackground(Object[] paramArrayOfParams) {
			int iThreadnum = 0;
			String strFileDwn = "";
			String bookFolderTMP = "";
			
			bIndownload = true;
			
			// Temporary chunk folder on external storage when it is mounted, else under /data.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				bookFolderTMP = "/sdcard/ThirdRing/tmp/";
			} else {
				bookFolderTMP = "/data/ThirdRing/tmp/";
			}
			
			// The thread count arrives as text; a value that is not a number throws
			// NumberFormatException here.
			iThreadnum = Integer.parseInt((String)paramArrayOfParams[2]);
			
			System.out.println((String)paramArrayOfParams[0]);
			System.out.println((String)paramArrayOfParams[1]);
			System.out.println(bookFolderTMP);
			
			strFileDwn = (String) paramArrayOfParams[1];
			
			final MultiDownloadNew multiDownload = new MultiDownloadNew(
					iThreadnum, (String)paramArrayOfParams[0],
					(String)paramArrayOfParams[1], bookFolderTMP);
			
			
			// Registered before starting, so the cancel button can stop it through stopAllThreads.
			synchronized (mThreadsList) {
				mThreadsList.add(multiDownload);
			}
			multiDownload.start();
			myHandler.sendMessage(myHandler.obtainMessage(MyHandler.DIALOG_DWN_FILE_PROMPT1, "0%"));
	
			final String finalFileName = strFileDwn;
			// Polls the downloader every 200 ms until it reports 100 or the user cancels, then
			// posts the result. Example: 100 with bIndownload true posts WHAT_DID_LOAD_DATA; a
			// cancel at 40 posts WHAT_DOWNLOAD_FAILED.
			final Thread tdDownload = new Thread(new Runnable() {
				public void run() {
					long tLastTime = new Date().getTime();
					// poll the download progress until it completes or is cancelled
					while (multiDownload.getPercntInt() < 100
							&& bIndownload == true) {
						try {
							Thread.sleep(200L);
							onProgressUpdate(multiDownload.getPercntInt());
						} catch (InterruptedException localInterruptedException) {
							// Code -1 hits the handler's default branch, so an interrupt only
							// skips one progress update and the loop goes on.
							Message m1 = new Message();
							m1.what = -1;
							myHandler.sendMessage(m1);
						}
					}
					Message m = new Message();
					// Checked again after the loop, because the loop also ends when bIndownload
					// turns false before 100.
					if ((multiDownload.getPercntInt() != 100)
							|| bIndownload == false) {
						m.what = MyHandler.WHAT_DOWNLOAD_FAILED;
						dialog.dismiss();
					} else {
						m.what = MyHandler.WHAT_DID_LOAD_DATA;
						m.obj = finalFileName;
					}
					myHandler.sendMessage(m);
				}
			});
			tdDownload.start();
	
			return true;
		}
	}
	
	/**
	 * The order matters: getRings sets mList and miPageTotal, updateView clamps the page and sets
	 * the arrows, and updateAdapter redraws the rows.
	 */
	protected synchronized void refreshListView() {
		getRings();
		updateView();
		updateAdapter();
	}
	
	private void initView() {
        mBtnPrev_top = (ImageButton) findViewById(R.id.btn_prev);
        mBtnNext_top = (ImageButton) findViewById(R.id.btn_next);
        mBtnPrev_bottom = (ImageButton) findViewById(R.id.btn_prev1);
        mBtnNext_bottom = (ImageButton) findViewById(R.id.btn_next1);
        
		mLvRing = (ListView)findViewById(R.id.lv_rings);
		mLvRing.setAdapter(mAdapter);
		// Each page button stops playback and clears both positions first, because positions are
		// page-relative and would point at another ring on the new page.
		mBtnPrev_top.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.stop();
				}
				mMediaPlayer.reset();
				mCurPlayPos = -1;
				mLastPausePos = -1;
				miPageIndex --;
				getRings();
				updateView();
				updateAdapter();
			}
		});
		
		mBtnNext_top.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.stop();
				}
				mMediaPlayer.reset();
				mCurPlayPos = -1;
				mLastPausePos = -1;
				miPageIndex ++;
				getRings();
				updateView();
				updateAdapter();
			}
		});
		
		mBtnPrev_bottom.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.stop();
				}
				mMediaPlayer.reset();
				mCurPlayPos = -1;
				mLastPausePos = -1;
				miPageIndex --;
				getRings();
				updateView();
				updateAdapter();
				updateAdapter();
			}
		});
		
		mBtnNext_bottom.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.stop();
				}
				mMediaPlayer.reset();
				mCurPlayPos = -1;
				mLastPausePos = -1;
				miPageIndex ++;
				getRings();
				updateView();
				updateAdapter();
			}
		});

		mLvRing.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

			}
		});

		// Cancelling the download dialog clears bIndownload so the poller ends, and stops every
		// downloader thread.
		dialog = new ProgressDialog(this);
		dialog.setButton(getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						bIndownload = false;
						stopAllThreads();
					}

				});
		
		// Shown while a preview buffers; its stop button clears both positions, resets the player
		// and redraws the rows to play state.
		mStreamingProgressDlg = new ProgressDialog(this);
		mStreamingProgressDlg.setTitle(R.string.mStreaming_title);
		mStreamingProgressDlg.setMessage(getString(R.string.mStreaming_message));
		mStreamingProgressDlg.setIndeterminate(true);
		mStreamingProgressDlg.setCancelable(true);
		mStreamingProgressDlg.setButton(getString(R.string.stop),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mCurPlayPos = -1;
						mLastPausePos = mCurPlayPos;
						if (mMediaPlayer.isPlaying()) {
							mMediaPlayer.stop();
						}
						mMediaPlayer.reset();
						myHandler.sendEmptyMessage(MyHandler.DIALOG_PROGRESS_KILLED);
						updateAdapter();
					}

				});
		
		// When a ring ends, the dialog closes, both positions clear and the player resets, so
		// every row shows play again.
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				try {
					myHandler.sendEmptyMessage(MyHandler.DIALOG_PROGRESS_KILLED);
					mCurPlayPos = -1;
					mLastPausePos = mCurPlayPos;
					mMediaPlayer.reset();
					updateAdapter();
				} catch (Exception e) {
				}
			}
		});
		
		// Closes the streaming dialog once the stream is fully buffered.
		mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				if (percent==100) {
					myHandler.sendEmptyMessage(MyHandler.DIALOG_PROGRESS_KILLED);
				}
			}
		});
	}
	
	private void updateAdapter() {
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Reads mList.list, so getRings must have run first.
	 */
	private void updateView() {
		Log.e("ringlib", "curpageindex="+miPageIndex + ", totalpageindex=" + miPageTotal + ", size=" + mList.list.size());
		
		// Clamps once. Example: 25 rings give 3 pages; index 3 becomes 2. The prev arrows hide on
		// page 0 and the next arrows hide on the last page.
		if (miPageIndex >= miPageTotal && miPageIndex > 0) 
			miPageIndex = miPageIndex - 1;
		if (miPageIndex <= 0) {
			mBtnPrev_top.setVisibility(View.GONE);
			mBtnPrev_bottom.setVisibility(View.GONE);
		} else {
			mBtnPrev_top.setVisibility(View.VISIBLE);
			mBtnPrev_bottom.setVisibility(View.VISIBLE);
		}
		if (miPageIndex >= (miPageTotal -1)) {
			mBtnNext_top.setVisibility(View.GONE);
			mBtnNext_bottom.setVisibility(View.GONE);
		} else {
			mBtnNext_top.setVisibility(View.VISIBLE);
			mBtnNext_bottom.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Ceiling division by NUMPERPAGE: 25 gives 3, 20 gives 2, 0 gives 0.
	 */
	private int calcTotalPages(int paramInt) {
		int i = paramInt / NUMPERPAGE;
		if (paramInt % NUMPERPAGE != 0){
			i++;
		}
		return i;
	}

	/**
	 * Each entry is cast to MultiDownloadNew, and only live threads are asked to stop; the list is
	 * then emptied whatever their state.
	 */
	public void stopAllThreads() {
		synchronized (mThreadsList) {
			for (int i = 0; i < mThreadsList.size(); i++) {
				MultiDownloadNew temp = (MultiDownloadNew) mThreadsList.get(i);
				if (temp != null && temp.isAlive()) {
					temp.stopRun();
				}
			}
			mThreadsList.clear();
		}
	}
	/**
	 * Rebuilds the local path from the storage root and the last URL segment, and broadcasts a
	 * media scan so the file gets a media store row, which setContactRingtone looks up later; then
	 * it offers the chooser.
	 */
	public void DownloadFinished() {
		String strMP3 = RingUtil.getRootPath() + "/ThirdRing/Audio/";
		strMP3 += mStrCurFile.substring(mStrCurFile.lastIndexOf('/') +1);
		
		Uri uri = Uri.parse("file://" + strMP3);
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
		startdialog();
	}
	
	/**
	 * The item index picks the use: 0 ringtone, 1 alarm, 2 notification, 3 contact ring; all of
	 * them act on mStrCurFile.
	 */
	private void startdialog() {
		String strTitle = getResources().getString(R.string.title_download_end);
		AlertDialog.Builder localBuilder = new AlertDialog.Builder(this).setTitle(strTitle);

		CharSequence[] csarr = {getResources().getString(R.string.menu_ringtone),
								getResources().getString(R.string.menu_alarm),
								getResources().getString(R.string.menu_notification),
								getResources().getString(R.string.menu_contact_ring)};
		
		localBuilder.setItems(csarr, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				switch (i) {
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
				default:
					break;
				}
			}
		});
		AlertDialog localAlertDialog = localBuilder.create();
		localAlertDialog.show();

	}
	
	/**
	 * Clears the old list, then fetches the whole category again, recomputes the page count and
	 * resizes the list view.
	 */
	protected void getRings() {
		System.out.println("getrings......");
		if (mList != null && mList.list.size() > 0){
			mList.list.clear();
		}
		
		mList = Protocals.getInstance(mResources).getCategoryInfos(mCurURL);
		this.miPageTotal = calcTotalPages(mList.list.size());
		setListViewHeightBasedOnChildren(mLvRing);
	}
	
	/**
	 * Row count for the current page. Example: 25 rings give 10 on pages 0 and 1 and 25 % 10 = 5
	 * on page 2; 20 rings give 10 on the last page, because the remainder is 0.
	 */
	private int getSize() {
		int i = 0;
		if (mList != null) {
			if (mList.list.size()==0){
				i = 0;
			} else if (miPageIndex < miPageTotal - 1
					|| mList.list.size() % NUMPERPAGE == 0) {
				i =  NUMPERPAGE;
			} else {
				i = mList.list.size() % NUMPERPAGE;
			}
		}
		return i;
	}

	/**
	 * Maps a page-relative index to the list. Example: page 2, index 4 gives item 24; indexes
	 * outside 0..9 or past the end give null.
	 */
	private Object getElement(int iIndex) {
		if (mList != null && iIndex >= 0 && iIndex < NUMPERPAGE && (miPageIndex * NUMPERPAGE + iIndex < mList.list.size())) {
			return mList.list.get(miPageIndex * NUMPERPAGE + iIndex);
		} else {
			return null;
		}
	}
	
	/**
	 * Downloads into the Audio folder (external when mounted) with 3 threads, keeping the file
	 * name from the URL's last segment.
	 */
	private void onDownload(String strParam) {
		myHandler.sendMessage(myHandler.obtainMessage(MyHandler.DIALOG_DWN_FILE_PROMPT1, "0%"));
		
		QueryImgTask ridt = new QueryImgTask();
				
		String strMP3Local = "";
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			strMP3Local = "/sdcard/ThirdRing/Audio/";
		} else {
			strMP3Local = "/data/ThirdRing/Audio/";
		}
		strMP3Local += strParam.substring(strParam.lastIndexOf('/') +1);
		
		ridt.execute(new Object[] { strParam, strMP3Local, String.valueOf(3) });
		
	}

	/**
	 * Fetches the row and plays it on a new thread, so preparing the stream does not block the UI;
	 * the URL is url_root, then the parent dir, then the ring name.
	 */
	private void onPlay(final ViewHolder viewhold, final int position) {
		new Thread(new Runnable() {
			public void run() {
				Protocals.CategoryInfo ring = (Protocals.CategoryInfo)getElement(position);
				if(ring != null){
					play(mResources.getString(R.string.url_root) + "/" + mList.strparentdir + "/" + ring.strname);
				} else {
					myHandler.sendEmptyMessage(MyHandler.DIALOG_PROGRESS_KILLED);
					myHandler.post(new Runnable() {
						public void run() {
							Toast.makeText(RingLibraryActivity.this, "error", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * Posts the button flip first, then pauses; the player keeps its position for a later resume.
	 */
	private void onPause(final ViewHolder viewhold, final int position) {
		Message msg = new Message();
		msg.what = MyHandler.WHAT_DID_PAUSE_LISTVIEW;
		msg.obj = viewhold;
		myHandler.sendMessage(msg);
		mMediaPlayer.pause();
	}

	/**
	 * The positions decide between resume and restart. Example: pausing row 3 sets last=3 and
	 * cur=-1; pressing play on row 3 sets cur=3, so the two match and it resumes; pressing play on
	 * row 5 restarts with the new URL.
	 */
	private void play(String strmp3) {
		System.out.println("play mp3=" + strmp3);

		// resume the paused ring instead of restarting it
		if (mLastPausePos == mCurPlayPos) {
			myHandler.sendEmptyMessage(MyHandler.DIALOG_PROGRESS_KILLED);
			mMediaPlayer.start();
		} else {
			mLastPausePos = -1;
			if(mMediaPlayer.isPlaying()){
				mMediaPlayer.stop();
				mMediaPlayer.reset();
			}
			// The first call starts the thread; later calls run it on the current thread, which is
			// onPlay's worker thread.
			if (myPlayThread == null) {
				myPlayThread = new MyPlayerThread();
				myPlayThread.setMP3(strmp3);
				myPlayThread.start();
			} else {
				myPlayThread.setMP3(strmp3);
				myPlayThread.run();
			}
		}
	}
	
	/**
	 * Measures every row unconstrained and adds the dividers between rows. Example: 10 rows of 60
	 * px with 1 px dividers give 600 + 9 = 609.
	 */
	public void setListViewHeightBasedOnChildren(ListView listView) {
		// 获取ListView对应的Adapter
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			// pre-condition
			return;
		}

		int totalHeight = 0;
		for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目
			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure(0, 0); // 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		// listView.getDividerHeight()获取子项间分隔符占用的高度
		// params.height最后得到整个ListView完整显示需要的高度
		listView.setLayoutParams(params);
	}

	public void resetListView() {
		updateAdapter();
	}

    /**
     * Turns the remote URL into the downloaded file's local path under the storage root, and lets
     * RingUtil apply it for the given RingtoneManager type.
     */
    private boolean addAndSetRingtone(String strFile, int iType) {
    	String strMP3 = RingUtil.getRootPath() + "/ThirdRing/Audio/";
    	strMP3 += strFile.substring(strFile.lastIndexOf('/') +1);
    	
		return RingUtil.setRingtone(RingLibraryActivity.this, strMP3, iType);
	}
	
	/**
	 * Builds a media store row whose flags match the type; other type values leave the flags
	 * unset. Any row with the same path is deleted before the insert, so the file is not listed
	 * twice. Any exception returns null.
	 */
	private Uri addRingtone_old(String strFile, int type) {
		Uri newUri=null;
		try {
			File file = new File(strFile);

			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, file.getName());

			values.put(MediaStore.Audio.Media.SIZE, file.length());
			values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp3");
			if(type == RingtoneManager.TYPE_ALARM){
                values.put(MediaStore.Audio.Media.IS_ALARM, true);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			} else if(type == RingtoneManager.TYPE_NOTIFICATION){
				values.put(MediaStore.Audio.Media.IS_ALARM, false);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			} else if(type == RingtoneManager.TYPE_RINGTONE){
		        values.put(MediaStore.Audio.Media.IS_ALARM, false);
		        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
				values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
	            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			}
			Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
			// insert the values into the database

			String absPath = file.getAbsolutePath();
			this.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[] { absPath });
			newUri = this.getContentResolver().insert(uri, values);
		} catch (Exception e) {
		}

		return newUri;
	}
    
    /**
     * Turns the remote URL into the local file path in the same way as addAndSetRingtone before
     * looking it up.
     */
    private void setContactRingtoneEx(String strFile) {
		Log.v("newinfo", "strFile = " + strFile);
    	
    	String strMP3 = RingUtil.getRootPath() + "/ThirdRing/Audio/";
    	strMP3 += strFile.substring(strFile.lastIndexOf('/') +1);

		Log.v("newinfo", "strMP3 = " + strMP3);
		setContactRingtone(strMP3);
	}
    
	/**
	 * Looks up the file's media store row, first with "/mnt" in front of the path and then with
	 * the path as is. Column 0 of the first match is read as the id, appended to the content URI
	 * and passed to ChooseContactActivity. With no match it asks the user to retry, since the scan
	 * started in DownloadFinished may not have finished.
	 */
	private void setContactRingtone(String strFile) {
		Log.v("newinfo", "strFile = " + strFile);
		Intent localIntent = new Intent();
		Cursor localCursor1 = getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "_data = ?",
				new String[] { "/mnt" + strFile }, null);
		int ret ;
		if (localCursor1.getCount() > 0) {
			localCursor1.moveToFirst();
			ret = localCursor1.getInt(0);
			localCursor1.close();
			Uri localUri = Uri.withAppendedPath(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					ret + "");
			localIntent.setData(localUri);
			localIntent.setClass(this, ChooseContactActivity.class);
			startActivity(localIntent);
		} else {
			localCursor1.close();
			Cursor localCursor2 = getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
					"_data = ?", new String[] { strFile }, null);

			if (localCursor2.getCount() > 0) {
				localCursor2.moveToFirst();
				ret = localCursor2.getInt(0);
				localCursor2.close();
				Uri localUri = Uri.withAppendedPath(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						ret + "");
				localIntent.setData(localUri);
				localIntent.setClass(this, ChooseContactActivity.class);
				startActivity(localIntent);
			} else {
				localCursor2.close();
				String strNew = "File synconization ongoing and please try again!";
				Toast.makeText(this, strNew, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Same lookup as setContactRingtone, but on a miss it also reopens the chooser dialog.
	 */
	private void setContactRingtone1(String strFile) {
        Log.v("ringlib", "strFile = " + strFile);
        Intent localIntent = new Intent();
        Cursor localCursor1 = getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "_data = ?",
                new String[] { "/mnt" + strFile }, null);
        int ret ;
        if (localCursor1.getCount() > 0) {
            localCursor1.moveToFirst();
            ret = localCursor1.getInt(0);
            localCursor1.close();
            Uri localUri = Uri.withAppendedPath(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    ret + "");
            localIntent.setData(localUri);
            localIntent.setClass(this, ChooseContactActivity.class);
            startActivity(localIntent);
        } else {
            localCursor1.close();
            Cursor localCursor2 = getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                    "_data = ?", new String[] { strFile }, null);

            if (localCursor2.getCount() > 0) {
                localCursor2.moveToFirst();
                ret = localCursor2.getInt(0);
                localCursor2.close();
                Uri localUri = Uri.withAppendedPath(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        ret + "");
                localIntent.setData(localUri);
                localIntent.setClass(this, ChooseContactActivity.class);
                startActivity(localIntent);
            } else {
                localCursor2.close();
                String strNew = "File synconization ongoing and please try again!";
                Toast.makeText(this, strNew, Toast.LENGTH_LONG).show(); 
                
                startdialog();
            }
        }
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back stops downloads and playback before the default handling finishes the activity.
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
	 * Search opens MyLibrary with the SEARCH action and reports the request as handled.
	 */
	@Override
	public boolean onSearchRequested() {
		Intent i = new Intent();
		i.setClass(this, MyLibrary.class);
		i.setAction("android.intent.action.SEARCH");
		startActivity(i);
		return true;
	}

	 @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 1 is the only id that onOptionsItemSelected acts on.
		menu.add(0, 1, 1, R.string.btn_search).setIcon(R.drawable.search);
		return super.onCreateOptionsMenu(menu);
	}
	 
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
			case 1: {
				onSearchRequested();
				break;
			}
		}
		return true;
	}
	
    
    /**
     * Adapts the current page slice: getCount comes from getSize and getItem from getElement, so
     * both depend on miPageIndex.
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
            // Inflates a row and caches its views in the tag only when there is no recycled view;
            // recycled rows reuse their holder.
            if (convertView == null) {
            	holder = new ViewHolder();
                convertView = LayoutInflater.from(RingLibraryActivity.this).inflate(R.layout.rings_library_item, null);
            	holder.iv_img = (ImageView) convertView.findViewById(R.id.iv_ico);
            	holder.tv_title 	=  (TextView)convertView.findViewById(R.id.tv_ring_title);
            	holder.tv_length 	= (TextView)convertView.findViewById(R.id.tv_ring_length);
                holder.tv_size 		= (TextView)convertView.findViewById(R.id.tv_ring_size);
            	holder.btn_play 	= (ImageButton)convertView.findViewById(R.id.btn_play);
            	holder.btn_pause 	= (ImageButton)convertView.findViewById(R.id.btn_pause);
            	holder.btn_download = (ImageButton)convertView.findViewById(R.id.btn_download);
            	convertView.setTag(holder);
            } else {
            	holder = (ViewHolder)convertView.getTag();
            }
            
			Protocals.CategoryInfo ring = (Protocals.CategoryInfo) getElement(position);
    		if (ring != null) {
    			holder.tv_title		.setText(ring.strname);
    			holder.tv_length	.setText(mResources.getString(R.string.txt_fileduration)+": "+ring.strduration+"s");
    			holder.tv_size		.setText(mResources.getString(R.string.txt_filesize)+": "+ring.strSize+"kb");
    			// New listeners are bound on every call, so each button holds this row's current
    			// position.
    			holder.btn_download	.setOnClickListener(new buttonListener(holder, position));
    			
				// Only the row at mCurPlayPos gets the pause button and its listener; all other
				// rows get play.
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
        /**
         * The button ids are the same in every row, so comparing the clicked id with the adapter's
         * holder fields tells which kind of button was pressed.
         */
        class buttonListener implements View.OnClickListener
        {
        	private ViewHolder viewHolder;
        	private int position;
        	
        	public buttonListener(ViewHolder vh, int pos) {
        		viewHolder = vh;
        		position = pos;
        	}
        	
        	@Override
        	public void onClick(View v) {
        		int vid = v.getId();

				Log.v("newinfo", "____________ onClick  .vid = " + vid + " position = " + position);
				
        		if (vid == holder.btn_play.getId()) {
        			// Set before the redraw, so this row comes back with its pause button.
        			mCurPlayPos = position; 
        			updateAdapter();
					Protocals.CategoryInfo ring = (Protocals.CategoryInfo) getElement(position);
					// Stored so a later download and its completion steps use this ring's URL.
					mStrCurFile = mResources.getString(R.string.url_root) + "/" + mList.strparentdir + "/" + ring.strname;
					updateView();
					myHandler.sendEmptyMessage(MyHandler.DIALOG_PROGRESS);
    				onPlay(viewHolder, position);
				} else if (vid == holder.btn_pause.getId()) {
					mCurPlayPos = -1; 
					// Remembered so that pressing play on this row again resumes instead of
					// restarting.
					mLastPausePos = position;
					updateAdapter();
					updateView();
					onPause(viewHolder, position);
				} else if (vid == holder.btn_download.getId()) {
					// A download stops any preview and clears both positions before the transfer
					// starts.
					mCurPlayPos = -1; 
					mLastPausePos = mCurPlayPos;
					if (mMediaPlayer.isPlaying()) {
						mMediaPlayer.stop();
					}
					mMediaPlayer.reset();
					updateAdapter();
					Protocals.CategoryInfo ring = (Protocals.CategoryInfo) getElement(position);
					mStrCurFile = mResources.getString(R.string.url_root) + "/" + mList.strparentdir + "/" + ring.strname;
					onDownload(mStrCurFile);
				}
        	}
        }
    }
}
