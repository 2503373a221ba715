/*
 * Shows one remote directory of rings as a paged list where each row can be streamed, paused or
 * downloaded and then set as ringtone, alarm, notification or contact ring. getRings loads the
 * whole directory through Protocals into mList, and getSize and getElement map adapter rows onto
 * the current page chosen by miPageIndex. One shared MediaPlayer plays rings, and mCurPlayPos and
 * mLastPausePos decide which row shows a pause button and whether a play request resumes or
 * restarts. Worker threads never touch views directly; they post integer codes to MyHandler, which
 * shows and dismisses the dialogs on the UI thread. A download runs as a MultiDownloadNew tracked
 * in mThreadsList, is polled by a watcher thread, and on success leads to a media scan and the
 * choice dialog.
 */
package com.solsaren.Thanksgiving;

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

public class RingLibraryActivity extends Activity
{
	 private AdView adView;
	 private AdView adView1;

	private ListView mLvRing;
	private MyAdapter mAdapter;

	private MediaPlayer mMediaPlayer;
	/**
	 * Page size; calcTotalPages, getSize and getElement all rely on it, so changing it regroups
	 * every page.
	 */
	private static final int NUMPERPAGE = 10;
	private ImageButton mBtnPrev_top, mBtnNext_top;
	private ImageButton mBtnPrev_bottom, mBtnNext_bottom;

	/**
	 * Its run() is called directly, not through a Thread, so the list reload happens on the
	 * calling UI thread.
	 */
	private LocalRunnable runnable = new LocalRunnable();

	/**
	 * Built during activity construction on the main thread, so messages posted from worker
	 * threads are handled on the UI thread.
	 */
	private MyHandler myHandler = new MyHandler();
	private MyPlayerThread myPlayThread;

	/**
	 * Remote URL of the ring last played or downloaded, built as url_root/strparentdir/strname;
	 * the post-download steps keep only its last path segment to find the local file.
	 */
	private String mStrCurFile;

	private Resources mResources;
	private String mCurURL;

	private ProgressDialog mStreamingProgressDlg;
	/**
	 * Stays false until the first onResume, so the list loaded by onCreate is not loaded again
	 * straight away.
	 */
	private boolean mbResume = false;
	private ProgressDialog dialog;
	/**
	 * Set true when a download task starts and false by the dialog's cancel button; the watcher
	 * loop and message 6 both check it.
	 */
	private boolean bIndownload = false;
	/**
	 * stopAllThreads casts every entry to MultiDownloadNew, so only those may be added here.
	 */
	private ArrayList<Thread> mThreadsList = new ArrayList<Thread>();

	/**
	 * Both positions are row slots on the current page (0 to NUMPERPAGE-1), with -1 meaning none;
	 * after pausing row 2, mCurPlayPos is -1 and mLastPausePos is 2, so pressing play on row 2
	 * makes them equal and play() resumes instead of reloading.
	 */
	private int mLastPausePos = -1;
	private int mCurPlayPos = -1;

	/**
	 * Zero-based page index, checked against miPageTotal in updateView.
	 */
	private int miPageIndex = 0;
	private int miPageTotal = 0;

	/**
	 * Null until the first getRings; getSize and getElement treat null as an empty list.
	 */
	private Protocals.MyInfo mList = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rings_library);
		adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID_TOP");
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.gridview_layout_top);
		layout.addView(adView);
		adView.loadAd(new AdRequest());
		adView1 = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID_BOTTOM");
		RelativeLayout layout1 = (RelativeLayout) findViewById(R.id.gridview_layout_bot);
		layout1.addView(adView1);
		adView1.loadAd(new AdRequest());

		mMediaPlayer = new MediaPlayer();
		mResources = getResources();
		// getExtras() returns null when the intent carries no extras, so the calling code must
		// always put "currentdir".
		mCurURL = getIntent().getExtras().getString("currentdir");
		System.out.println("mCurURL=" + mCurURL);
		initView();
		AnimationSet set = new AnimationSet(true);  
	       
        Animation alpha = new AlphaAnimation(0, 1);  
        alpha.setDuration(100);
        set.addAnimation(alpha);  
         
        // Slides the list down from one height of its own above its place to its final position
        // over 1.5 seconds.
        Animation translate = new TranslateAnimation(  
        	    Animation.RELATIVE_TO_SELF, 0,   
        	    Animation.RELATIVE_TO_SELF, 0,   
        	    Animation.RELATIVE_TO_SELF, -1,  
        	    Animation.RELATIVE_TO_SELF, 0);
        translate.setDuration(1500);
        set.addAnimation(translate);
        findViewById(R.id.lv_rings).startAnimation(translate);
		
		
		// Loads the first page at once; any exception from the load is caught and shown as an
		// error toast, leaving the list empty instead of crashing the activity.
		try
		{
			runnable.run();
		}
		catch (Exception e)
		{
			Toast.makeText(this, "error", Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	protected void onDestroy()
	{
		bIndownload = false;
		stopAllThreads();
		dialog.dismiss();
		// After release() the player must not be used again, so this has to run last.
		if (mMediaPlayer.isPlaying())
			mMediaPlayer.stop();
		mMediaPlayer.release();
		adView.destroy();
		adView1.destroy();
		super.onDestroy();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		// reset() puts the player back to idle, so the next play must set a data source and
		// prepare again.
		if (mMediaPlayer != null)
		{
			if (mMediaPlayer.isPlaying())
				mMediaPlayer.stop();
			mMediaPlayer.reset();
			mCurPlayPos = -1;
			mLastPausePos = -1;
		}	
	}

	@Override
	protected void onResume()
	{
		// Later resumes reload the list and send code 4 to close any streaming dialog left open.
		if (mbResume)
		{
			try
			{
				runnable.run();
			}
			catch (Exception e)
			{
				Toast.makeText(this, "error", Toast.LENGTH_SHORT).show();
			}
			myHandler.sendEmptyMessage(4);
		}
		else
			mbResume = true;
		super.onResume();
	}

	/**
	 * The order matters: getRings sets mList and miPageTotal, updateView clamps miPageIndex
	 * against them, then the adapter redraws from the new state.
	 */
	protected synchronized void refreshListView()
	{
		getRings();
		updateView();
		updateAdapter();
	}

	private void initView()
	{
		// 定义按钮Button对象
		mBtnPrev_top = (ImageButton) findViewById(R.id.btn_prev);
		mBtnNext_top = (ImageButton) findViewById(R.id.btn_next);
		mBtnPrev_bottom = (ImageButton) findViewById(R.id.btn_prev1);
		mBtnNext_bottom = (ImageButton) findViewById(R.id.btn_next1);
		mLvRing = (ListView) findViewById(R.id.lv_rings);
		// 为ListView绑定一个适配器
		mAdapter = new MyAdapter();
		mLvRing.setAdapter(mAdapter);

		// Every page button stops playback and clears both positions first, because they are
		// page-relative and would otherwise mark a row of the new page as playing.
		mBtnPrev_top.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (mMediaPlayer.isPlaying())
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

		// Moves one page forward and reloads the whole directory; updateView steps the index back
		// if it passes the last page.
		mBtnNext_top.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (mMediaPlayer.isPlaying())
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

		mBtnPrev_bottom.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (mMediaPlayer.isPlaying())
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

		mBtnNext_bottom.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (mMediaPlayer.isPlaying())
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
		// Rows react only through their own buttons, so item clicks do nothing.
		mLvRing.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView arg0, View arg1, int arg2,
					long arg3)
			{

			}
		});
		// 定义下载的对话框
		dialog = new ProgressDialog(this);
		// Clearing bIndownload ends the watcher loop, and stopAllThreads asks the running download
		// threads to stop.
		dialog.setButton(getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface arg0, int arg1)
					{
						bIndownload = false;
						stopAllThreads();
					}
				});
		// 定义播放进度对话框
		mStreamingProgressDlg = new ProgressDialog(this);
		mStreamingProgressDlg.setTitle(R.string.mStreaming_title);
		mStreamingProgressDlg.setMessage(getString(R.string.mStreaming_message));
		mStreamingProgressDlg.setIndeterminate(true);
		mStreamingProgressDlg.setCancelable(true);
		// Stop clears both positions so every row shows play again, then resets the player and
		// redraws.
		mStreamingProgressDlg.setButton(getString(R.string.stop),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface paramDlgInterface,
							int paramInt)
					{
						mCurPlayPos = -1;
						mLastPausePos = -1;
						if (mMediaPlayer.isPlaying())
							mMediaPlayer.stop();
						mMediaPlayer.reset();
						myHandler.sendEmptyMessage(4);
						updateAdapter();
					}
				});
		// Play MP3
		mMediaPlayer
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
				{
					// On natural end, clears both positions so no row keeps its pause button, and
					// resets the player to idle.
					public void onCompletion(MediaPlayer paramMediaPlayer)
					{
						try
						{
							myHandler.sendEmptyMessage(4);
							mCurPlayPos = -1;
							mLastPausePos = -1;
							mMediaPlayer.reset();
							updateAdapter();
						}
						catch (Exception e)
						{
						}
					}
				});

		mMediaPlayer
				.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener()
				{
					@Override
					public void onBufferingUpdate(MediaPlayer arg0, int arg1)
					{
						// Only a fully buffered stream closes the streaming dialog; partial
						// percentages are ignored.
						if (arg1 == 100)
						{
							myHandler.sendEmptyMessage(4);
						}
					}
				});
	}

	private void updateAdapter()
	{
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Requires mList to be set, since the log line reads its size.
	 */
	private void updateView()
	{
		Log.e("zxl", "curpageindex=" + miPageIndex + ", totalpageindex="
				+ miPageTotal + ", size=" + mList.list.size());
		// Steps back one page when the index reaches miPageTotal; with 25 rings there are 3 pages,
		// so index 3 becomes 2, and with an empty list the index stays 0 and both buttons
		// hide.
		if (miPageIndex >= miPageTotal && miPageIndex > 0)
			miPageIndex--;
		// Prev shows only past page 0 and Next only before the last page; for 3 pages, index 2
		// shows Prev and hides Next.
		if (miPageIndex <= 0)
		{
			mBtnPrev_top.setVisibility(View.GONE);
			mBtnPrev_bottom.setVisibility(View.GONE);
		}
		else
		{
			mBtnPrev_top.setVisibility(View.VISIBLE);
			mBtnPrev_bottom.setVisibility(View.VISIBLE);
		}

		if (miPageIndex < miPageTotal - 1)
		{
			mBtnNext_top.setVisibility(View.VISIBLE);
			mBtnNext_bottom.setVisibility(View.VISIBLE);
		}
		else
		{
			mBtnNext_top.setVisibility(View.GONE);
			mBtnNext_bottom.setVisibility(View.GONE);
		}
	}

	/**
	 * Ceiling division of the ring count by the page size: 25 gives 2 plus 1 for the remainder, so
	 * 3; 20 gives 2; 0 gives 0.
	 */
	private int calcTotalPages(int paramInt)
	{
		int iPages = paramInt / NUMPERPAGE;

		if (paramInt % NUMPERPAGE != 0)
			iPages++;

		return iPages;
	}

	/**
	 * Asks each live download to stop with stopRun and then forgets them all, so a later cancel
	 * sees an empty list.
	 */
	public void stopAllThreads()
	{
		synchronized (mThreadsList)
		{
			for (int i = 0; i < mThreadsList.size(); i++)
			{
				MultiDownloadNew t = (MultiDownloadNew) mThreadsList.get(i);
				if ((t != null) && (t.isAlive()))
					t.stopRun();
			}
			mThreadsList.clear();
		}
	}

	public void DownloadFinished()
	{
		// The local copy is found by the remote URL's file name under
		// RingUtil.getRootPath()/ThirdRing/Audio/.
		String strMP3 = RingUtil.getRootPath() + "/ThirdRing/Audio/";
		strMP3 += mStrCurFile
				.substring(mStrCurFile.lastIndexOf('/') + 1);

		Uri data = Uri.parse("file://" + strMP3);
		// Asks the media scanner to index the new file, so MediaStore can later find it for the
		// contact ring lookup.
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, data));
		startdialog();
	}

	/**
	 * Lets the user choose how to use the downloaded file.
	 */
	private void startdialog()
	{
		String strTitle = this.getResources().getString(R.string.title_download_end);
		AlertDialog.Builder localBuilder = new AlertDialog.Builder(this)
				.setTitle(strTitle);
		// The order of these items must match the switch cases 0 to 3 below; reordering one
		// requires reordering the other.
		CharSequence[] csarr = {
				this.getResources().getString(R.string.menu_ringtone),
				this.getResources().getString(R.string.menu_alarm),
				this.getResources().getString(R.string.menu_notification),
				this.getResources().getString(R.string.menu_contact_ring) };
		localBuilder.setItems(csarr, new DialogInterface.OnClickListener()
		{

			public void onClick(DialogInterface paramDialogInterface,
					int paramInt)
			{

				switch (paramInt)
				{
				case 0: // To be ringtone
				{
					addAndSetRingtone(mStrCurFile, RingtoneManager.TYPE_RINGTONE);
				}
					break;
				case 1: // To be alarm
				{
					addAndSetRingtone(mStrCurFile, RingtoneManager.TYPE_ALARM);
				}
					break;
				case 2: // To be notification
				{
					addAndSetRingtone(mStrCurFile, RingtoneManager.TYPE_NOTIFICATION);
				}
					break;
				case 3: // To be contact ringtone
				{
					setContactRingtoneEx(mStrCurFile);
				}

					break;
				}
			}
		});
		localBuilder.create().show();
	}

	/**
	 * Loads the ring list of the current directory
	 */
	protected void getRings()
	{
		System.out.println("getrings......");
		// Clears the old list before replacing mList with the fresh result; the call runs on the
		// calling thread.
		if (mList != null && mList.list.size() > 0)
			mList.list.clear();
		mList = Protocals.getInstance(mResources).getCategoryInfos(mCurURL);
		miPageTotal = calcTotalPages(mList.list.size());
		// Runs after the adapter can see the new mList, so the height is computed from the rows of
		// the current page.
		setListViewHeightBasedOnChildren(mLvRing);

	}

	/**
	 * Managing the data to ListView adapter
	 */
	class MyAdapter extends BaseAdapter
	{
		/**
		 * Holds the holder of the row bound last; buttonListener compares against its button ids,
		 * which works because every row inflates the same layout and so has the same ids.
		 */
		private ViewHolder holder;

		public MyAdapter()
		{
		}

		public int getCount()
		{
			return getSize();
		}

		public Object getItem(int iIndex)
		{
			return getElement(iIndex);
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent)
		{
			// 页面在进行更新数据的时候，通常会有数据闪跳的现象，如果用
			// LayoutInflater.from(this).inflate(R.layout.deviceinfo_list,
			// null)每次都是重新生成View，这样是比较耗内存的
			// 所以这里加上如果为空的情况，再读取View
			if (convertView == null)
			{
				holder = new ViewHolder();
				convertView = LayoutInflater.from(RingLibraryActivity.this)
						.inflate(R.layout.rings_library_item, null);

				holder.iv_img = (ImageView) convertView.findViewById(R.id.iv_ico);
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
				convertView.setTag(holder);// 绑定ViewHolder对象
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();// 取处ViewHolder对象
			}
			// Row data comes from the current page; a null element leaves the row's old contents
			// in place.
			Protocals.CategoryInfo ring = (Protocals.CategoryInfo) getElement(position);
			if (ring != null)
			{
				holder.tv_title.setText(ring.strname);
				holder.tv_length.setText(mResources
						.getString(R.string.txt_fileduration)
						+ ": " + ring.strduration + "s");
				holder.tv_size.setText(mResources.getString(R.string.txt_filesize)
						+ ": " + ring.strSize + "kb");

				// 为按钮绑定监听器
				holder.btn_download.setOnClickListener(new buttonListener(
						holder, position));

				// The row at mCurPlayPos shows pause and every other row shows play; listeners are
				// reattached on each bind because reused rows move to new positions.
				if (mCurPlayPos != position)
				{
					holder.btn_play.setVisibility(View.VISIBLE);
					holder.btn_play.setOnClickListener(new buttonListener(holder,
							position));
					holder.btn_pause.setVisibility(View.GONE);
				}
				else
				{
					holder.btn_play.setVisibility(View.GONE);
					holder.btn_pause.setVisibility(View.VISIBLE);
					holder.btn_pause.setOnClickListener(new buttonListener(holder,
							position));
				}
			}
			return convertView;
		}

		class buttonListener implements View.OnClickListener
		{
			private ViewHolder viewHolder;
			private int position;

			public buttonListener(ViewHolder vh, int pos)
			{
				viewHolder = vh;
				position = pos;
			}

			@Override
			public void onClick(View view)
			{
				int vid = view.getId();// 获取view，即用户选择的对象
				Log.v("newinfo", "____________ onClick  .vid = " + vid
						+ " position = " + position);
				if (vid == holder.btn_play.getId())
				{
				// Setting mCurPlayPos before the redraw flips this row to pause; code 3 shows the
				// streaming dialog, then onPlay loads the stream off the UI thread.
				mCurPlayPos = position;
				updateAdapter();
				Protocals.CategoryInfo ring = (Protocals.CategoryInfo) getElement(position);
				mStrCurFile = mResources.getString(R.string.url_root)
						+ "/" + mList.strparentdir
						+ "/" + ring.strname;
				updateView();
				myHandler.sendEmptyMessage(3);
				onPlay(viewHolder, position);
				}
				else if (vid == holder.btn_pause.getId())
				{
					// Recording the row in mLastPausePos lets the next play on the same row resume
					// from where it stopped.
					mCurPlayPos = -1;
					mLastPausePos = position;
					updateAdapter();
					updateView();
					onPause(viewHolder, position);
				}
				else if (vid == holder.btn_download.getId())
				{
					// A download first stops any playback and clears both positions, so no row
					// stays in pause state.
					mCurPlayPos = -1;
					mLastPausePos = -1;
					if (mMediaPlayer.isPlaying())
						mMediaPlayer.stop();
					mMediaPlayer.reset();
					updateAdapter();
					Protocals.CategoryInfo ring = (Protocals.CategoryInfo) getElement(position);
					mStrCurFile = mResources.getString(R.string.url_root)
							+ "/" + mList.strparentdir
							+ "/" + ring.strname;
					onDownload(mStrCurFile);
				}
			}
		}
	}

	/**
	 * Rows on the current page: a full page, except the last page when the count leaves a
	 * remainder; with 25 rings pages 0 and 1 give 10 and page 2 gives 5, while with 20 rings the
	 * last page gives 10.
	 */
	private int getSize()
	{

		if (mList != null)
		{
			if (mList.list.size() == 0)
				return 0;
			else if (miPageIndex >= miPageTotal - 1
					&& mList.list.size() % NUMPERPAGE != 0)
				return mList.list.size() % NUMPERPAGE;
			else
				return NUMPERPAGE;
		}
		else
			return 0;
	}

	/**
	 * Maps a page slot to list index miPageIndex*NUMPERPAGE+iIndex, for example page 2 slot 4
	 * gives 24, and returns null for any slot outside the page or past the end of the list.
	 */
	private Object getElement(int iIndex)
	{

		if (mList != null && iIndex >= 0 && iIndex < NUMPERPAGE
				&& miPageIndex * NUMPERPAGE + iIndex < mList.list.size())
			return mList.list.get(miPageIndex * NUMPERPAGE + iIndex);
		else
			return null;
	}

	private void onDownload(String strParam)
	{
		// Code 6 shows the dialog only while bIndownload is true, which the task sets later in
		// doInBackground.
		myHandler.sendMessage(myHandler.obtainMessage(6, "0%"));
		QueryImgTask task = new QueryImgTask();
		String strMP3Local;
		// Saves to external storage when it is mounted, otherwise under /data, using the last
		// segment of the URL as the file name.
		if (Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED))
			strMP3Local = "/sdcard/ThirdRing/Audio/";
		else
			strMP3Local = "/data/ThirdRing/Audio/";
		strMP3Local += strParam.substring(strParam.lastIndexOf('/') + 1);
		int iThreadnum = 3;
		// Parameters are passed in the order source URL, local target, thread count, which
		// doInBackground reads by index.
		task.execute(strParam, strMP3Local, String.valueOf(iThreadnum));
	}

	/**
	 * doInBackground only starts the download and a watcher thread and returns at once; all
	 * progress is reported from the watcher.
	 */
	class QueryImgTask extends AsyncTask
	{

		/**
		 * Not the AsyncTask callback: the watcher thread calls it directly, and it turns the
		 * percentage into text such as "40%" and posts it as code 6 so the dialog updates on the
		 * UI thread.
		 */
		protected void onProgressUpdate(int iPercent)
		{
			if (!bIndownload)
				dialog.dismiss();
			else
			{
				Message m = new Message();
				m.what = 6;
				m.obj = iPercent + "%";

				myHandler.sendMessageDelayed(m, 0);
			}
		}

		@Override
		protected Object doInBackground(Object[] arrParams)
		{
			bIndownload = true;

			String bookFolderTMP;
			if (Environment.getExternalStorageState()
					.equals(Environment.MEDIA_MOUNTED))
				bookFolderTMP = "/sdcard/ThirdRing/tmp/";
			else
				bookFolderTMP = "/data/ThirdRing/tmp/";
			final int startThread = Integer.parseInt((String) arrParams[2]);
			System.out.println((String) arrParams[0]);
			System.out.println((String) arrParams[1]);
			System.out.println(bookFolderTMP);
			final String strObj = (String) arrParams[1];
			// Registered in mThreadsList before it starts, so cancel and Back can stop it.
			final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread,
					(String) arrParams[0], (String) arrParams[1], bookFolderTMP);
			synchronized (mThreadsList)
			{
				mThreadsList.add(multiDownload);
			}
			multiDownload.start();
			myHandler.sendMessage(myHandler.obtainMessage(6, "0%"));

			// Polls every 200 ms until the download reports 100 or is cancelled, then posts code 1
			// with the local path on success or code -2 otherwise.
			Thread tdDownload = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					Date start = new Date();
					long time;
					time = start.getTime();
					Message m1;
					while (multiDownload.getPercntInt() < 100 && bIndownload)
					{
						try
						{
							Thread.sleep(200);
							onProgressUpdate(multiDownload.getPercntInt());
						}
						catch (InterruptedException e)
						{
							// An interrupt posts code -1, which handleMessage ignores, and the
							// loop keeps polling.
							m1 = new Message();
							m1.what = -1;
							myHandler.sendMessage(m1);
						}
					}
					Message m = new Message();
					// Success needs both a full 100 percent and no cancel; a cancel at 100 still
					// counts as failure.
					if (multiDownload.getPercntInt() == 100 && bIndownload)
					{
						m.what = 1;
						m.obj = strObj;
					}
					else
					{
						m.what = -2;
						dialog.dismiss();
					}
					myHandler.sendMessage(m);
				}

			});
			tdDownload.start();

			return true;
		}
	}

	private void onPlay(ViewHolder viewhold, final int position)
	{

		// Runs on a new thread because preparing a network stream blocks; the element is looked up
		// when the thread runs, so it reflects the page shown at that time.
		new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				Protocals.CategoryInfo ring = (Protocals.CategoryInfo) getElement(position);
				if (ring != null)
				{
					play(mResources.getString(R.string.url_root) + "/"
							+ mList.strparentdir + "/" + ring.strname);
				}
				else
				{
					myHandler.sendEmptyMessage(4);
					myHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							Toast.makeText(RingLibraryActivity.this, "error", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}

	private void onPause(ViewHolder viewhold, int position)
	{

		// Code 9 flips the row back to play on the UI thread, while pause() keeps the playback
		// position for a later resume.
		Message msg = new Message();
		msg.what = 9;
		msg.obj = viewhold;
		myHandler.sendMessage(msg);
		mMediaPlayer.pause();
	}

	/** Media Player */
	private void play(String strmp3)
	{
		System.out.println("play mp3=" + strmp3);
		// Equal positions mean the same row was paused and is played again, so the player resumes
		// instead of loading the source again.
		if (mLastPausePos == mCurPlayPos)
		{
			myHandler.sendEmptyMessage(4);
			mMediaPlayer.start();
		}
		else
		{
			mLastPausePos = -1;
			if (mMediaPlayer.isPlaying())
			{
				mMediaPlayer.stop();
				mMediaPlayer.reset();
			}
			// The first call starts the thread; later calls set the new source and call run()
			// directly, which runs it on the current worker thread, because a Thread cannot be
			// started twice.
			if (myPlayThread == null)
			{
				myPlayThread = new MyPlayerThread();
				myPlayThread.setMP3(strmp3);
				myPlayThread.start();
			}
			else
			{
				myPlayThread.setMP3(strmp3);
				myPlayThread.run();
			}
		}
	}

	class MyPlayerThread extends Thread
	{

		private String mstrMP3;

		public MyPlayerThread()
		{
		}

		public void setMP3(String strmp3)
		{
			mstrMP3 = strmp3;
		}

		public synchronized void run()
		{
			try
			{
				System.out.println("play mp3=" + mstrMP3);
				// Reset, set the source and prepare must happen in this order; prepare() blocks
				// until the stream can start.
				mMediaPlayer.reset();
				mMediaPlayer.setDataSource(mstrMP3);
				mMediaPlayer.prepare();
				mMediaPlayer.start();

			}
			catch (Exception e)
			{
				e.printStackTrace();
				mCurPlayPos = -1;
				mLastPausePos = -1;
				myHandler.sendEmptyMessage(4);
				myHandler.sendEmptyMessage(2);
			}
		}
	}

	/**
	 * Caches a row's child views and is stored as the row's tag, so reused rows skip findViewById.
	 */
	public final class ViewHolder
	{
		public ImageView iv_img;
		public TextView tv_title;
		public TextView tv_length;
		public TextView tv_size;
		public ImageButton btn_play;
		public ImageButton btn_pause;
		public ImageButton btn_download;
	}

	/**
	 * Handles dialog and list updates on the UI thread.
	 */
	class MyHandler extends Handler
	{

		public MyHandler()
		{
		}

		@Override
		public void handleMessage(Message paramMessage)
		{
			// Codes: -2 and 7 close the download dialog, 1 ends a download, 2 redraws, 3 and 4
			// show and close the streaming dialog, 6 shows download progress, 8 and 9 flip a row's
			// buttons; Java matches case labels regardless of where default appears.
			switch (paramMessage.what)
			{
			default:
				break;
			case -2: // Download stopped or failed
				dialog.dismiss();
				break;
			case 7: // Dismiss the download progress dialog
				if (dialog != null)
					dialog.dismiss();
				break;
			case 1: // Download finished
				if (dialog != null)
				{
					dialog.dismiss();
					// Shows the completion toast at the bottom, then DownloadFinished starts the
					// media scan and opens the choice dialog.
					Toast tip = Toast.makeText(RingLibraryActivity.this,
							R.string.tip_download_end, 2000);
					tip.setGravity(Gravity.BOTTOM, 0, 0);
					tip.show();
					DownloadFinished();
				}
				break;
			case 2 : // Update ListView Adapter
				updateAdapter();

				break;
			case 3 : // Show the media player progress dialog
				if (mStreamingProgressDlg != null)
					mStreamingProgressDlg.show();
				break;
			case 4: // Dismiss the media player progress dialog
				if (mStreamingProgressDlg != null)
					mStreamingProgressDlg.dismiss();
				break;
			case 6: // Show the download processbar dialog
				if ((dialog != null) && bIndownload)
				{
					// obj carries the percentage text posted by onProgressUpdate.
					dialog.setMessage("Loading " + paramMessage.obj);
					dialog.show();
				}
				break;
			case 8: 
			{
				// obj must be the ViewHolder of the row to change; 8 shows its pause button and 9
				// its play button.
				synchronized (mLvRing)
				{
					ViewHolder vh = (ViewHolder) paramMessage.obj;
					vh.btn_pause.setVisibility(View.VISIBLE);
					vh.btn_play.setVisibility(View.GONE);
				}
			}
				break;
			case 9: 
			{
				synchronized (mLvRing)
				{
					ViewHolder vh = (ViewHolder) paramMessage.obj;
					vh.btn_pause.setVisibility(View.GONE);
					vh.btn_play.setVisibility(View.VISIBLE);
				}
			}
			}

			super.handleMessage(paramMessage);
		}

		/**
		 * Helpers that post codes 6 and 7 to this handler from any thread.
		 */
		private void showMyDialog()
		{
			sendEmptyMessage(6);
		}

		private void dismissMyDialog()
		{
			sendEmptyMessage(7);
		}

		private void notifyDataSetChanged()
		{
			Message localMessage = new Message();
			localMessage.what = 1;
			sendMessage(localMessage);
		}
	}

	class LocalRunnable implements Runnable
	{

		public void run()
		{
			refreshListView();
		}
	}

	/**
	 * Sets the ListView height to the sum of its rows' heights plus the dividers between them, for
	 * example 10 rows of 60 px with 1 px dividers gives 609.
	 */
	public void setListViewHeightBasedOnChildren(ListView listView)
	{

		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null)
		{
			return;
		}

		int totalHeight = 0;
		for (int i = 0; i < listAdapter.getCount(); i++)
		{
			// Inflates each row fresh with no reused view and measures it with unspecified size,
			// which also rebinds the adapter's holder field.
			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		listView.setLayoutParams(params);
	}

	public void resetListView()
	{
		updateAdapter();
	}
	
	private boolean addAndSetRingtone(String strFile, int iType) 
	{
		// Uses the same local path rule as DownloadFinished and returns whatever
		// RingUtil.setRingtone reports.
		String strMP3 = RingUtil.getRootPath() + "/ThirdRing/Audio/";
		strMP3 += strFile.substring(strFile.lastIndexOf('/') + 1);
		return RingUtil.setRingtone(RingLibraryActivity.this, strMP3, iType);
	}

	/**
	 * Builds a MediaStore row whose IS_ flags follow the requested type; any other type leaves the
	 * flags unset, and failures return null.
	 */
	private Uri addRingtone_old(String strFile, int iType)
	{
		Uri uri = null;
		try
		{
			File file = new File(strFile);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			String title = file.getName();
			values.put(MediaStore.MediaColumns.TITLE, title);
			values.put(MediaStore.MediaColumns.SIZE, file.length());
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");

			if (iType == RingtoneManager.TYPE_ALARM)
			{
				values.put(MediaStore.Audio.Media.IS_ALARM, true);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
				values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
				values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			}
			else if (iType == RingtoneManager.TYPE_NOTIFICATION)
			{
				values.put(MediaStore.Audio.Media.IS_ALARM, false);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
				values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
				values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			}
			else if (iType == RingtoneManager.TYPE_RINGTONE)
			{
				values.put(MediaStore.Audio.Media.IS_ALARM, false);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
				values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
				values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			}

			Uri uri1 = MediaStore.Audio.Media.getContentUriForPath(file
					.getAbsolutePath());
			String absolutePath = file.getAbsolutePath();
			// Deletes any existing row with the same file path before inserting, so the same file
			// never has two rows.
			this.getContentResolver().delete(uri1, MediaStore.MediaColumns.DATA + "=?",
							new String[] { absolutePath });
			uri = this.getContentResolver().insert(uri1, values);
		}
		catch (Exception e)
		{
		}
		return uri;
	}
	/**
	 * Turns the remote URL into the local path under the root folder, then hands it to the contact
	 * lookup.
	 */
	private void setContactRingtoneEx(String strFile)
	{
		Log.v("newinfo", "strFile = " + strFile);
		String strMP3 = RingUtil.getRootPath() + "/ThirdRing/Audio/";
		strMP3 += strFile
				.substring(strFile.lastIndexOf('/') + 1);
		Log.v("newinfo", "strMP3 = " + strMP3);
		setContactRingtone(strMP3);
	}
	private void setContactRingtone(String strFile)
	{
		Log.v("newinfo", "strFile = " + strFile);
		Intent intent = new Intent();
		// Looks the file up in external audio first with a "/mnt" prefix and then with the plain
		// path, and reads the first column of the match as the row id.
		Cursor cursor1 = getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				null,
				MediaStore.MediaColumns.DATA + "=?",
				new String[] { "/mnt" + strFile }, null);

		if (cursor1.getCount() > 0)
		{
			cursor1.moveToFirst();
			int id = cursor1.getInt(0);
			cursor1.close();
			Uri data = Uri.withAppendedPath(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + id);

			// Passes the audio row as a content URI to ChooseContactActivity.
			intent.setData(data);
			intent.setClass(this, ChooseContactActivity.class);
			startActivity(intent);
		}
		else
		{
			cursor1.close();
			Cursor cursor = getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					null,
					MediaStore.MediaColumns.DATA + "=?",
					new String[] { strFile }, null);
			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				int id = cursor.getInt(0);
				cursor.close();
				Uri data = Uri.withAppendedPath(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + id);

				intent.setData(data);
				intent.setClass(this, ChooseContactActivity.class);
				startActivity(intent);
			}
			else
			{
				// No row was found under either path; the scan requested by DownloadFinished runs
				// asynchronously, so the user is asked to try again.
				cursor.close();
				String strMsg = "File synconization ongoing and please try again!";
				Toast.makeText(this, strMsg, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Same two-step lookup as setContactRingtone, but when nothing is found it also reopens the
	 * choice dialog so the user can pick again.
	 */
	private void setContactRingtone1(String strFile)
	{
		Log.v("zxl", "strFile = " + strFile);

		Intent intent = new Intent();
		Cursor cursor1 = getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				null,
				MediaStore.MediaColumns.DATA + "=?",
				new String[] { "/mnt" + strFile }, null);

		if (cursor1.getCount() > 0)
		{
			cursor1.moveToFirst();
			int id = cursor1.getInt(0);
			cursor1.close();
			Uri data = Uri.withAppendedPath(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + id);

			intent.setData(data);
			intent.setClass(this, ChooseContactActivity.class);
			startActivity(intent);
		}
		else
		{
			cursor1.close();
			Cursor cursor = getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					null,
					MediaStore.MediaColumns.DATA + "=?",
					new String[] { strFile }, null);
			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				int id = cursor.getInt(0);
				cursor.close();
				Uri data = Uri.withAppendedPath(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + id);

				intent.setData(data);
				intent.setClass(this, ChooseContactActivity.class);
				startActivity(intent);
			}
			else
			{
				cursor.close();
				String strMsg = "File synconization ongoing and please try again!";
				Toast.makeText(this, strMsg, Toast.LENGTH_LONG).show();
				startdialog();
			}
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back stops downloads and playback before the default handling closes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			stopAllThreads();
			if (mMediaPlayer.isPlaying())
				mMediaPlayer.stop();
			mMediaPlayer.reset();
		}
		return super.onKeyDown(keyCode, event);
	}

	public boolean onSearchRequested()
	{
		// Opens MyLibrary with ACTION_SEARCH and returns true so the default search UI does not
		// appear.
		Intent intent = new Intent();
		intent.setClass(this, MyLibrary.class);
		intent.setAction(Intent.ACTION_SEARCH);
		startActivity(intent);
		return true;
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Item id 1 is the one onOptionsItemSelected matches.
		menu.add(0, 1, 1, R.string.btn_search).setIcon(
				R.drawable.search);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem paramMenuItem)
	{
		super.onOptionsItemSelected(paramMenuItem);
		// Returns true for every item, so the menu event is always treated as handled.
		switch (paramMenuItem.getItemId())
		{
		default:
			break;
		case 1:
			onSearchRequested();
			break;
		}

		return true;
	}
}
