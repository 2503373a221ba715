/*
 * Shows one category of rings as a ten-row paged list and lets the user stream, pause or download
 * each ring, then set a downloaded file as ringtone, alarm, notification or contact ring. getRings
 * loads the whole category through Protocals, calcTotalPages and updateView derive the page count
 * and the prev/next buttons, and MyAdapter maps the current page's rows onto mList through getSize
 * and getElement. Playback state lives in mCurPlayPos and mLastPausePos, which the adapter reads
 * to pick the play or pause button for each row. Worker threads (player, download, progress
 * poller) reach the UI only through MyHandler message codes. The set-as actions need a finished
 * download, because they rebuild the local path from mStrCurFile.
 */
package com.solsaren.GreetingRt;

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

public class RingLibraryActivity extends Activity
{
	private ImageButton mBtnPrev_top;
	private ImageButton mBtnNext_top;
	private ImageButton mBtnPrev_bottom;
	private ImageButton mBtnNext_bottom;
	private ListView mLvRing;
	private MediaPlayer mMediaPlayer;
	private Resources mResources;
	/**
	 * Stays false through the first onResume, so the list that onCreate just loaded is not fetched
	 * a second time.
	 */
	private boolean mbResume = false;
	private ProgressDialog mStreamingProgressDlg;

	private ProgressDialog dialog;
	/**
	 * Set true by QueryImgTask and cleared by the download dialog's cancel button. The progress
	 * poller stops as soon as it reads false.
	 */
	private boolean bIndownload = false;
	private MyAdapter mAdapter;
	/**
	 * Holds the running downloads. stopAllThreads casts every entry to MultiDownloadNew, so only
	 * those may be added here.
	 */
	private ArrayList<Thread> mThreadsList = new ArrayList<Thread>();
	/**
	 * Page row of the ring paused last, or -1 if none. When it equals mCurPlayPos, play() resumes
	 * the player instead of loading the file again.
	 */
	private int mLastPausePos = -1;
	/**
	 * Page row (0 to 9) of the ring being played, or -1 if none. getView shows the pause button
	 * only on this row.
	 */
	private int mCurPlayPos = -1;
	/**
	 * Zero-based page index, used together with miPageTotal, the page count that getRings
	 * recomputes.
	 */
	private int miPageIndex = 0;
	private int miPageTotal = 0;
	private static final int NUMPERPAGE = 10;
	/**
	 * Category directory taken from the launch intent. Every reload passes it to getCategoryInfos.
	 */
	private String mCurURL;
	/**
	 * Remote URL of the last ring played or downloaded: url_root, then strparentdir, then the ring
	 * name. Only its last path segment is later used to build local file paths.
	 */
	private String mStrCurFile;

	private AdView adView;
	private AdView adView1;

	private LocalRunnable runnable;
	private MyHandler myHandler;

	/**
	 * The whole category, not one page. Each getRings call replaces it.
	 */
	private Protocals.MyInfo mList = null;

	/**
	 * Created on the first fresh play and reused for every later one.
	 */
	private MyPlayerThread myPlayThread;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rings_library);

		mAdapter = new MyAdapter();

		mMediaPlayer = new MediaPlayer();
		runnable = new LocalRunnable();
		myHandler = new MyHandler();
		// 创建在屏幕布局中广告视图.
		adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID_TOP");
		// 搜索布局以添加广告.
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.gridview_layout_top);
		layout.addView(adView);
		adView.loadAd(new AdRequest());

		adView1 = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID_BOTTOM");
		// 搜索布局以添加广告.
		RelativeLayout layout1 = (RelativeLayout) findViewById(R.id.gridview_layout_bot);
		layout1.addView(adView1);
		adView1.loadAd(new AdRequest());
		mResources = getResources();
		// The launching intent must carry extras with "currentdir"; without extras this line
		// throws before the list is built.
		mCurURL = getIntent().getExtras().getString("currentdir");
		System.out.println("mCurURL=" + mCurURL);

		// Must run before the list is loaded, because refreshListView changes the buttons and the
		// ListView that this method looks up.
		initView();

		// Animation
		AnimationSet set = new AnimationSet(true);

		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(100);
		set.addAnimation(animation);

		// Slides the list down from one own-height above into place over 1.5 s. Only this
		// translation is started on the list; the fade is not.
		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				-1.0f, Animation.RELATIVE_TO_SELF, 0.0f);


		animation.setDuration(1500);
		set.addAnimation(animation);

		findViewById(R.id.lv_rings).startAnimation(animation);
		// Runs the load directly on the UI thread. Any exception shows an error toast and the screen
		// still opens; with mList still null, getSize reports 0 rows.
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
		// After release the player cannot be reused, so this must stay the last use of
		// mMediaPlayer.
		if(mMediaPlayer.isPlaying())
			mMediaPlayer.stop();
		mMediaPlayer.release();
		adView.destroy();
		adView1.destroy();
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stopping and resetting on stop keeps a ring from playing on while the screen is hidden.
		// The next play goes through setDataSource again.
		if (mMediaPlayer != null) {
			if(mMediaPlayer.isPlaying())
				mMediaPlayer.stop();
			mMediaPlayer.reset();
			mCurPlayPos = -1;
			mLastPausePos = -1;
		}
	}

	@Override
	protected void onResume() {
		// Later resumes reload the category and close any streaming dialog left open (code 4).
		if (mbResume) {
			try {
				runnable.run();
			} catch (Exception e) {
				Toast.makeText(this, "error", Toast.LENGTH_SHORT).show();
			}
			myHandler.sendEmptyMessage(4);
		} else {
			mbResume = true;
		}
		super.onResume();
	}

	/**
	 * Order matters: getRings sets mList and miPageTotal, updateView then clamps the page and
	 * shows or hides the buttons, and only then are the rows redrawn.
	 */
	protected synchronized void refreshListView()
	{
		getRings();
		updateView();
		updateAdapter();
	}

	/**
	 * run() is called directly, not through a Thread, so the refresh always happens on the
	 * caller's thread.
	 */
	class LocalRunnable implements Runnable
	{
		@Override
		public void run() {
			refreshListView();
		}
	}

	private void initView()
	{
		mBtnPrev_top = (ImageButton) findViewById(R.id.btn_prev);
		mBtnNext_top = (ImageButton) findViewById(R.id.btn_next);
		mBtnPrev_bottom = (ImageButton) findViewById(R.id.btn_prev1);
		mBtnNext_bottom = (ImageButton) findViewById(R.id.btn_next1);
		mLvRing = (ListView) findViewById(R.id.lv_rings);
		mLvRing.setAdapter(mAdapter);
		// Every page button first stops playback and clears both positions, because they are row
		// numbers within a page and would otherwise mark the same row on the new page. It then
		// moves the page and reloads.
		mBtnPrev_top.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mMediaPlayer.isPlaying())
					mMediaPlayer.stop();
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
			@Override
			public void onClick(View v) {
				if(mMediaPlayer.isPlaying())
					mMediaPlayer.stop();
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
			@Override
			public void onClick(View v) {
				if(mMediaPlayer.isPlaying())
					mMediaPlayer.stop();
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
			@Override
			public void onClick(View v) {
				if(mMediaPlayer.isPlaying())
					mMediaPlayer.stop();
				mMediaPlayer.reset();
				mCurPlayPos = -1;
				mLastPausePos = -1;
				miPageIndex++;
				getRings();
				updateView();
				updateAdapter();
			}
		});

		// Row taps do nothing; all actions come from the row's own play, pause and download
		// buttons.
		mLvRing.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView parent, View view, int position,
					long id) {
			}});

		// Dialog shared by all downloads. Cancel clears bIndownload so the poller ends, and stops
		// every registered download thread.
		dialog = new ProgressDialog(this);
		dialog.setButton(this.getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						bIndownload = false;
						stopAllThreads();
					}
				});

		// Shown by message 3 when playback is requested. Dismissed by message 4, which the stop
		// button, completion, full buffering and resume all send.
		mStreamingProgressDlg = new ProgressDialog(this);
		mStreamingProgressDlg.setTitle(R.string.mStreaming_title);
		mStreamingProgressDlg.setMessage(this
				.getString(R.string.mStreaming_message));
		mStreamingProgressDlg.setIndeterminate(true);
		mStreamingProgressDlg.setCancelable(true);
		mStreamingProgressDlg.setButton(this.getString(R.string.stop),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Stopping clears both positions, so the next play of any row loads the
						// file afresh.
						mCurPlayPos = -1;
						mLastPausePos = -1;

						if(mMediaPlayer.isPlaying())
							mMediaPlayer.stop();
						mMediaPlayer.reset();

						myHandler.sendEmptyMessage(4);
						updateAdapter();
					}
				});

		// On completion the dialog is closed, both positions are cleared and the player is reset.
		// The next play therefore loads the file again, and the rows switch back to play buttons.
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer arg0) {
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

		mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener(){
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				// Closes the streaming dialog once the stream reports it is fully buffered.
				if (percent == 100) {
					myHandler.sendEmptyMessage(4);
				}
			}
		});
	}

	/**
	 * Cached as each row view's tag. Handler codes 8 and 9 receive it as msg.obj to swap the row's
	 * play and pause buttons.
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

	/**
	 * Redraws the visible rows. They re-read getSize, getElement and mCurPlayPos.
	 */
	private void updateAdapter() {
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Clamps the page and sets button visibility. Example: with 3 pages, pressing next on page 2
	 * gives index 3, which is clamped to 2 and hides next. With an empty category (0 pages), index
	 * stays 0 and both buttons hide.
	 */
	private void updateView()
	{
		// Reads mList.list, so getRings must have set mList before this runs.
		Log.e("ringlib", "curpageindex=" + miPageIndex + ", totalpageindex=" + miPageTotal + ", size=" + mList.list.size());
		if(miPageIndex >= miPageTotal)
			miPageIndex--;
		if (miPageIndex < 0)
			miPageIndex = 0;

		if (miPageIndex <= 0) {
			mBtnPrev_top.setVisibility(View.GONE);
			mBtnPrev_bottom.setVisibility(View.GONE);
		} else {
			mBtnPrev_top.setVisibility(View.VISIBLE);
			mBtnPrev_bottom.setVisibility(View.VISIBLE);
		}

		if (miPageIndex < miPageTotal - 1) {
			mBtnNext_top.setVisibility(View.VISIBLE);
			mBtnNext_bottom.setVisibility(View.VISIBLE);
		} else {
			mBtnNext_top.setVisibility(View.GONE);
			mBtnNext_bottom.setVisibility(View.GONE);
		}
	}

	/**
	 * Rounds up. 23 items give 2 full pages plus a remainder of 3, so 3 pages; 20 give 2; 0 give
	 * 0.
	 */
	private int calcTotalPages(int iSize)
	{
		int iPages = iSize / NUMPERPAGE;
		if (iSize % NUMPERPAGE != 0)
			iPages++;

		return iPages;
	}

	/**
	 * Asks every live download to stop and then forgets all of them, finished or not.
	 */
	public void stopAllThreads() {
		synchronized (mThreadsList) {
			for (int iIndex = 0; iIndex < mThreadsList.size(); iIndex++) {
				MultiDownloadNew curThread = (MultiDownloadNew) mThreadsList
				.get(iIndex);
				if (curThread != null && curThread.isAlive()) {
					curThread.stopRun();
				}
			}
			mThreadsList.clear();
		}
	}

	/**
	 * Created on the UI thread in onCreate, so handleMessage runs there. Codes: -2 failed or
	 * cancelled download, 1 download done, 2 redraw rows, 3 and 4 show and hide the streaming
	 * dialog, 6 show download progress with obj as text, 7 close the download dialog, 8 and 9 set
	 * a row's buttons. The poller's code -1 falls to default.
	 */
	class MyHandler extends Handler{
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
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case -2:
					dialog.dismiss();
					break;
				case 1:
					if (dialog != null) {
						dialog.dismiss();
						Toast localToast = Toast.makeText(RingLibraryActivity.this, R.string.tip_download_end, 2000);
						localToast.setGravity(80, 0, 0);
						localToast.show();
						// Runs only after the dialog closes and the toast is shown. It starts the
						// media scan and the set-as choices.
						DownloadFinished();
					}
					break;
				case 2:
					updateAdapter();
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
				case 6:
					// Shows only while a download is active, so progress messages still queued
					// after a cancel do not reopen the dialog.
					if (dialog != null && bIndownload) {
						dialog.setMessage("Loading " + msg.obj);
						dialog.show();
					}
					break;
				case 7:
					if (dialog != null) {
						dialog.dismiss();
					}
					break;
				case 8:
					synchronized(mLvRing) {
						ViewHolder vh = (ViewHolder) msg.obj;
						vh.btn_pause.setVisibility(View.VISIBLE);
						vh.btn_play.setVisibility(View.GONE);
					}
					break;
				case 9:
					synchronized(mLvRing) {
						ViewHolder vh = (ViewHolder) msg.obj;
						vh.btn_pause.setVisibility(View.GONE);
						vh.btn_play.setVisibility(View.VISIBLE);
					}
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Row count and items come from the page window over mList. The holder field keeps whichever
	 * row was bound last.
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
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates the row and looks up its views only for a new row. Recycled rows reuse the
			// holder saved in their tag.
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

			// null past the end of the list; the row then keeps whatever text it last had.
			Protocals.CategoryInfo ring = (Protocals.CategoryInfo) getElement(position);
			if (ring != null) {
				holder.tv_title.setText(ring.strname);
				holder.tv_length.setText(mResources.
						getString(R.string.txt_fileduration) + ": "
						+ ring.strduration + "s");
				holder.tv_size.setText(mResources.
						getString(R.string.txt_filesize) + ": "
						+ ring.strSize + "kb");

				// A new listener is attached on each bind, because a recycled view may now show a
				// different position.
				holder.btn_download.setOnClickListener(new buttonListener(holder, position));

				// Only the playing row gets the pause button; every other row offers play.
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
		 * Chooses its action by comparing the clicked view's id with the ids in the adapter's
		 * holder. All rows share those ids, so the match picks the same action whatever row was
		 * bound last.
		 */
		class buttonListener implements View.OnClickListener {
			private ViewHolder viewHolder;
			private int position;
			public buttonListener(ViewHolder vh, int pos){
				viewHolder = vh;
				position = pos;
			}
			@Override
			public void onClick(View v) {
				int vid = v.getId();
				Log.v("newinfo", "____________ onClick  .vid = " + vid + " position = " + position);
				// Play: mark the row, redraw, build the remote URL, show the streaming dialog (3),
				// then load and start on a worker thread.
				if (vid == holder.btn_play.getId()) {
					mCurPlayPos = position;
					updateAdapter();
					Protocals.CategoryInfo ring = (Protocals.CategoryInfo) getElement(position);
					mStrCurFile = mResources.getString(R.string.url_root) + "/"
					+ mList.strparentdir + "/" + ring.strname;
					updateView();
					myHandler.sendEmptyMessage(3);
					onPlay(viewHolder, position);
				} else if (vid == holder.btn_pause.getId()) {
					mCurPlayPos = -1;
					mLastPausePos = position;
					updateAdapter();
					updateView();
					onPause(viewHolder, position);
				} else if (vid == holder.btn_download.getId()) {
					mCurPlayPos = -1;
					mLastPausePos = -1;
					if(mMediaPlayer.isPlaying())
						mMediaPlayer.stop();
					mMediaPlayer.reset();
					updateAdapter();
					Protocals.CategoryInfo ring = (Protocals.CategoryInfo) getElement(position);
					mStrCurFile = mResources.getString(R.string.url_root) + "/"
					+ mList.strparentdir + "/" + ring.strname;
					onDownload(mStrCurFile);
				}
			}
		}
	}

	/**
	 * Rows on the current page. Example: 23 items give 10 rows on pages 0 and 1 and 23 % 10 = 3
	 * rows on the last page. With 20 items the remainder is 0, so the last page keeps 10 rows.
	 */
	private int getSize() {
		int iReturnSize = NUMPERPAGE;
		if (mList != null) {
			if (mList.list.size() == 0) {
				iReturnSize = 0;
			} else if (miPageIndex >= miPageTotal - 1) {
				if (mList.list.size() % NUMPERPAGE != 0)
					iReturnSize = mList.list.size() % NUMPERPAGE;
			}
		} else {
			iReturnSize = 0;
		}
		return iReturnSize;
	}

	/**
	 * Maps a page row to index miPageIndex * 10 + row in the whole list. Example: row 4 on page 2
	 * is item 24. Out-of-range rows give null.
	 */
	private Object getElement(int iIndex) {
		Object curObj = null;
		if (mList != null && iIndex >= 0 && iIndex < NUMPERPAGE && (miPageIndex
				* NUMPERPAGE + iIndex) < mList.list.size()) {
			curObj = mList.list.get(miPageIndex * NUMPERPAGE + iIndex);
		}
		return curObj;
	}

	/**
	 * Plays mstrMP3 on the shared player: reset, set the source, a blocking prepare, then start.
	 * setMP3 must be called before start or run.
	 */
	class MyPlayerThread extends Thread {
		private String mstrMP3;
		public MyPlayerThread(){
		}

		public void setMP3(String strmp3){
			mstrMP3 = strmp3;
		}

		@Override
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
	 * Picks the target folder by storage state and keeps the URL's last segment as the file name.
	 * Example: ".../pop/a.mp3" becomes "/sdcard/ThirdRing/Audio/a.mp3". The third argument "3" is
	 * parsed as the download thread count.
	 */
	private void onDownload(String strMp3File)
	{
		myHandler.sendMessage(myHandler.obtainMessage(6, "0%"));

		QueryImgTask getimg = new QueryImgTask();
		String param1 = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			param1 = "/sdcard/ThirdRing/Audio/";
		} else {
			param1 = "/data/ThirdRing/Audio/";
		}
		param1 = param1
				+ strMp3File.substring(strMp3File.lastIndexOf('/') + 1);

		String param2 = String.valueOf(3);
		getimg.execute(strMp3File, param1, param2);
	}

	/**
	 * The button swap (code 9) is posted to the UI thread; pausing keeps the player's position for
	 * a later start().
	 */
	private void onPause(ViewHolder viewhold, int position){
		Message msg = new Message();
		msg.what = 9;
		msg.obj = viewhold;
		myHandler.sendMessage(msg);
		mMediaPlayer.pause();
	}

	/**
	 * Looks the ring up again on the worker thread by page row, so a page change before it runs
	 * resolves to another item or to null.
	 */
	private void onPlay(ViewHolder viewhold, final int position)
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				Protocals.CategoryInfo ring = (Protocals.CategoryInfo) getElement(position);
				if (ring != null) {
					play(mResources.getString(R.string.url_root)
							+ "/" + mList.strparentdir + "/" + ring.strname);
				} else {
					myHandler.sendEmptyMessage(4);
					myHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(RingLibraryActivity.this, "error", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Resumes when the row being played is the one paused last, since the listener set mCurPlayPos
	 * just before.
	 */
	private void play(String strmp3)
	{
		System.out.println("play mp3=" + strmp3);
		if (mLastPausePos == mCurPlayPos) {
			myHandler.sendEmptyMessage(4);
			mMediaPlayer.start();
		} else {
			mLastPausePos = -1;
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
				mMediaPlayer.reset();
			}
			// A Thread can be started only once, so the first play starts myPlayThread and later
			// plays call run() directly. That run() executes on the worker thread from onPlay.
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
	 * params: [0] remote URL, [1] local file path, [2] thread count as text. doInBackground starts
	 * MultiDownloadNew, registers it for cancelling, starts a poller and returns at once, before
	 * the download ends.
	 */
	class QueryImgTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object[] params) {
			RingLibraryActivity.this.bIndownload = true;

			String bookFolderPathTemp = null;
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				bookFolderPathTemp = "/sdcard/ThirdRing/tmp/";
			} else {
				bookFolderPathTemp = "/data/ThirdRing/tmp/";
			}
			int MAX_DOWNLOAD_THREAD = Integer.parseInt((String) params[2]);

			System.out.println((String) params[0]);
			System.out.println((String) params[1]);
			System.out.println(bookFolderPathTemp);

			final String strObj = (String) params[1];

			final MultiDownloadNew multiDownload = new MultiDownloadNew(
					MAX_DOWNLOAD_THREAD, (String) params[0], (String) params[1],
					bookFolderPathTemp);

			synchronized (mThreadsList) {
				mThreadsList.add(multiDownload);
			}
			multiDownload.start();
			myHandler.sendMessage(myHandler.obtainMessage(6, "0%"));
			// Every 200 ms posts the percentage as code 6 until it reaches 100 or the user
			// cancels. It then sends code 1 with the local path on full completion, otherwise code
			// -2.
			Thread tdDownload = new Thread(new Runnable() {
				public void run() {
					new Date().getTime();
					while (multiDownload.getPercntInt() < 100
							&& RingLibraryActivity.this.bIndownload) {
						try {
							Thread.sleep(200L);
							onProgressUpdate(multiDownload.getPercntInt());
						} catch (InterruptedException e) {
							Message m1 = new Message();
							m1.what = -1;
							myHandler.sendMessage(m1);
						}
					}
					Message m = new Message();
					if ((multiDownload.getPercntInt() == 100)
							&& (RingLibraryActivity.this.bIndownload)) {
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
			return true;
		}

		/**
		 * An overload called directly by the poller, not through publishProgress. It closes the
		 * dialog once the download is cancelled, otherwise queues text such as "42%" as code 6.
		 */
		protected void onProgressUpdate(int iPercent) {
			if (!RingLibraryActivity.this.bIndownload) {
				RingLibraryActivity.this.dialog.dismiss();
				return;
			}
			Message m = new Message();
			m.what = 6;

			m.obj = iPercent + "%";
			myHandler.sendMessageDelayed(m, 0L);
		}
	}

	public void resetListView() {
		updateAdapter();
	}

	/**
	 * Rebuilds the local path from RingUtil.getRootPath and the last segment of mStrCurFile, and
	 * broadcasts a scan request so MediaStore indexes the file. It then offers the set-as choices.
	 */
	public void DownloadFinished() {
		String mp3_dirs = RingUtil.getRootPath() + "/ThirdRing/Audio/";
		String mp3_name = mp3_dirs
				+ mStrCurFile.substring(mStrCurFile.lastIndexOf('/') + 1);
		Uri uri = Uri.parse("file://" + mp3_name);
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
		startdialog();
	}

	/**
	 * The item order fixes the switch cases: 0 ringtone, 1 alarm, 2 notification, 3 contact ring.
	 */
	private void startdialog() {
		String strTitle = getResources().getString(
				R.string.title_download_end);
		AlertDialog.Builder localBuilder = new AlertDialog.Builder(this)
		.setTitle(strTitle);

		// Setup the list view items.
		CharSequence[] arrayOfCharSequence = new CharSequence[4];
		arrayOfCharSequence[0] = getResources().getString(
				R.string.menu_ringtone);
		arrayOfCharSequence[1] = getResources().getString(
				R.string.menu_alarm);
		arrayOfCharSequence[2] = getResources().getString(
				R.string.menu_notification);
		arrayOfCharSequence[3] = getResources().getString(
				R.string.menu_contact_ring);

		localBuilder.setItems(arrayOfCharSequence,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int whichButton) {
				switch (whichButton) {
				case 0:
					addAndSetRingtone(mStrCurFile,
							RingtoneManager.TYPE_RINGTONE);
					break;

				case 1:
					addAndSetRingtone(mStrCurFile,
							RingtoneManager.TYPE_ALARM);
					break;

				case 2:
					addAndSetRingtone(mStrCurFile,
							RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setContactRingtoneEx(mStrCurFile);
					break;
				}
			}
		});
		AlertDialog localAlertDialog = localBuilder.create();
		localAlertDialog.show();
	}

	// Load the rings of the current category
	protected void getRings() {
		System.out.println("getrings......");
		if(mList != null && mList.list.size() > 0){//clear list
			mList.list.clear();
		}
		mList = Protocals.getInstance(mResources).getCategoryInfos(mCurURL);
		miPageTotal = calcTotalPages(mList.list.size());
		setListViewHeightBasedOnChildren(mLvRing);
	}

	/**
	 * Sums each row's height, measured with unspecified (0, 0) specs, plus one divider between
	 * rows. Example: 10 rows of 60 px with 1 px dividers give 609 px. Rows are built through
	 * getView, so this needs mList already set.
	 */
	public void setListViewHeightBasedOnChildren(ListView listView) {
		// 获取ListView对应的Adapter
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			// pre-condition
			return;
		}

		int totalHeight = 0;
		for (int i = 0, len = listAdapter.getCount(); i < len; i++) {
			// listAdapter.getCount()返回数据项的数目
			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure(0, 0); // 计算子项View的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// listView.getDividerHeight()获取子项间分隔符占用的高度
		// params.height最后得到整个ListView完整显示需要的高度
		params.height = totalHeight
		+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		listView.setLayoutParams(params);
	}

	/**
	 * Maps the remote URL to the local Audio file and lets RingUtil assign it to the given type.
	 */
	private boolean addAndSetRingtone(String strMp3, int type) {
		String mp3_dirs = RingUtil.getRootPath() + "/ThirdRing/Audio/";
		String mp3_name = mp3_dirs
				+ strMp3.substring(strMp3.lastIndexOf('/') + 1);
		return RingUtil.setRingtone(this, mp3_name, type);
	}

	/**
	 * Builds a MediaStore row for the file with the flag of the chosen type set and the others
	 * cleared. Any other type leaves the flags out. It deletes an existing row with the same path
	 * first, so the insert does not duplicate it, and returns the new Uri, or null on any
	 * exception.
	 */
	private Uri addRingtone_old(String strMp3, int iType) {
		Uri finalUri = null;
		try {
			File rtmp3 = new File(strMp3);
			ContentValues values;

			values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, rtmp3.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, rtmp3.getName());
			values.put(MediaStore.MediaColumns.SIZE, rtmp3.length());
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

			Uri newUri;

			Uri uri = MediaStore.Audio.Media.getContentUriForPath(rtmp3
					.getAbsolutePath());
			String sPath = rtmp3.getAbsolutePath();
			getContentResolver().delete(uri,
					MediaStore.MediaColumns.DATA + "=?", new String[] { sPath });
			newUri = getContentResolver().insert(uri, values);
			finalUri = newUri;
		} catch (Exception e) {
		}
		return finalUri;
	}

	/**
	 * Maps the remote URL to the local Audio path before the MediaStore lookup.
	 */
	private void setContactRingtoneEx(String strFile) {
		Log.v("newinfo", "strFile = " + strFile);
		String mp3_dirs = RingUtil.getRootPath() + "/ThirdRing/Audio/";
		String mp3_name = mp3_dirs
		+ strFile.substring(strFile.lastIndexOf('/') + 1);
		Log.v("newinfo", "strMP3 = " + mp3_name);
		setContactRingtone(mp3_name);
	}

	// Set contact ringtone
	private void setContactRingtone(String strMP3) {
		Log.v("newinfo", "strFile = " + strMP3);
		Intent localIntent1 = new Intent();
		Cursor localCursor = getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "_data=?",
				new String[] { "/mnt" + strMP3 }, null);

		if (localCursor.getCount() > 0) {
			localCursor.moveToFirst();
			int id = localCursor.getInt(0);
			localCursor.close();
			Uri localUri = Uri.withAppendedPath(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + id);
			localIntent1.setData(localUri);
			localIntent1.setClass(this,
					ChooseContactActivity.class);
			startActivity(localIntent1);
			return;
		}
		localCursor.close();
		localCursor = getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "_data=?",
				new String[] { strMP3 }, null);
		if (localCursor.getCount() > 0) {
			localCursor.moveToFirst();
			int id = localCursor.getInt(0);
			localCursor.close();
			Uri localUri = Uri.withAppendedPath(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + id);
			localIntent1.setData(localUri);
			localIntent1.setClass(this,
					ChooseContactActivity.class);
			startActivity(localIntent1);
			return;
		}
		String str = "File synconization ongoing and please try again!";
		localCursor.close();
		Toast.makeText(this, str, Toast.LENGTH_LONG).show();
	}

	/**
	 * Same lookup as setContactRingtone, but after the retry toast it reopens the set-as dialog.
	 */
	private void setContactRingtone1(String strFile) {
		Log.v("ringlib", "strFile = " + strFile);
		Intent localIntent1 = new Intent();
		Cursor localCursor = getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "_data=?",
				new String[] { "/mnt" + strFile }, null);

		if (localCursor.getCount() > 0) {
			localCursor.moveToFirst();
			int id = localCursor.getInt(0);
			localCursor.close();
			Uri localUri = Uri.withAppendedPath(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + id);
			localIntent1.setData(localUri);
			localIntent1.setClass(this,
					ChooseContactActivity.class);
			startActivity(localIntent1);
			return;
		}
		localCursor.close();
		localCursor = getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "_data=?",
				new String[] { strFile }, null);
		if (localCursor.getCount() > 0) {
			localCursor.moveToFirst();
			int id = localCursor.getInt(0);
			localCursor.close();
			Uri localUri = Uri.withAppendedPath(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + id);
			localIntent1.setData(localUri);
			localIntent1.setClass(this,
					ChooseContactActivity.class);
			startActivity(localIntent1);
			return;
		}
		String str = "File synconization ongoing and please try again!";
		localCursor.close();
		Toast.makeText(this, str, Toast.LENGTH_LONG).show();
		startdialog();
	}

	/**
	 * Back stops downloads and playback before the default handling closes the screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((KeyEvent.KEYCODE_BACK == keyCode)) {
			stopAllThreads();
			if(mMediaPlayer.isPlaying())
				mMediaPlayer.stop();
			mMediaPlayer.reset();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Search opens MyLibrary with ACTION_SEARCH. Returning true marks the request as handled.
	 */
	@Override
	public boolean onSearchRequested() {
		Intent intent = new Intent();
		intent.setClass(this, MyLibrary.class);
		intent.setAction(Intent.ACTION_SEARCH);
		startActivity(intent);
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 1 is the one onOptionsItemSelected matches to start a search.
		menu.add(0, 1, 1, R.string.btn_search).setIcon(R.drawable.search);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		super.onOptionsItemSelected(menuItem);
		switch (menuItem.getItemId()) {
		case 1:
			onSearchRequested();
			break;
		}
		return true;
	}
}
