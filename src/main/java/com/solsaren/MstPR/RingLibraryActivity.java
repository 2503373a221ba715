/*
 * Shows one page of ten remote ringtone entries from a category address passed in the starting
 * intent, lets the user stream a preview or download an entry, and then offers to set the
 * downloaded file as ringtone, alarm, notification or contact ring. getRings loads the whole list
 * and counts pages, updateView fixes the page index and the prev/next buttons, and MyAdapter draws
 * the current page through getSize and getElement. Playback and downloads run off the UI thread
 * and report back through MyHandler using numeric message codes. mCurPlayPos and mLastPausePos are
 * shared by the adapter, the row buttons and the player. They decide which row shows a pause
 * button and whether play resumes or restarts.
 */
package com.solsaren.MstPR;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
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
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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

	private ListView mLvRing;
	private ImageButton mBtnPrev_top, mBtnNext_top;
	private ImageButton mBtnPrev_bottom, mBtnNext_bottom;

	/**
	 * Category address read from the "currentdir" extra; every getRings call queries it again.
	 */
	private String mCurURL;

	private MyAdapter mAdapter;
	/**
	 * Stays false until the first onResume, so the list loaded in onCreate is not loaded a second
	 * time straight away.
	 */
	private boolean mbResume = false;

	private ProgressDialog dialog;
	/**
	 * Set true when a download task starts and false by the dialog's cancel button. The progress
	 * poller loop and handler case 6 both check it, so clearing it ends progress updates and turns
	 * the final message into -2.
	 */
	private boolean bIndownload = false;
	/**
	 * Every MultiDownloadNew started is kept here so stopAllThreads can stop it.
	 */
	private ArrayList<Thread> mThreadsList = new ArrayList<Thread>();


	/**
	 * Both positions are row indexes within the current page (0 to 9), and -1 means none. They are
	 * equal only when play is pressed again on the row that was last paused, which makes play
	 * resume instead of reloading.
	 */
	private int mLastPausePos = -1;		// 停止した時の位置
	private int mCurPlayPos   = -1;		// 現在再生中の位置

	/**
	 * Zero-based page shown; miPageTotal is derived from the full list size in getRings.
	 */
	private int miPageIndex = 0;
	private int miPageTotal = 0;
	private static final int NUMPERPAGE = 10;

	private MediaPlayer mMediaPlayer;
	private ProgressDialog mStreamingProgressDlg;

	/**
	 * Full remote address of the row last played or downloaded; its last path segment names the
	 * local file used after a download.
	 */
	private String mStrCurFile;

	private MyHandler myHandler;
	private LocalRunnable runnable;
	private MyPlayerThread myPlayThread;

	private Resources mResources;

	/**
	 * Result of the last category query: list holds every entry across all pages and strparentdir
	 * is used to build file addresses.
	 */
	private Protocals.MyInfo mList;

	private AdView adView;
	private AdView adView1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rings_library);
    		
		//admobのadview
		adView = new AdView(this, AdSize.BANNER, "ADMOB_PUBLISHER_ID_TOP");
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.gridview_layout_top);
		layout.addView(adView);
		adView.loadAd(new AdRequest());
		
		adView1 = new AdView(this, AdSize.BANNER, "ADMOB_PUBLISHER_ID_BOTTOM");
		RelativeLayout layout1 = (RelativeLayout) findViewById(R.id.gridview_layout_bot);
		layout1.addView(adView1);
		adView1.loadAd(new AdRequest());
		
		// Until getRings succeeds mList stays null, and getSize then reports zero rows.
		mList = null;
		myHandler = new MyHandler();
		runnable = new LocalRunnable();
		mMediaPlayer = new MediaPlayer();
		mAdapter = new MyAdapter();
		mResources = getResources();

		// The starting intent must carry extras; getExtras returns null otherwise and this line
		// throws.
		mCurURL = getIntent().getExtras().getString("currentdir");

		System.out.println("mCurURL=" + mCurURL);

		initView();

		AnimationSet aniSet = new AnimationSet(true);
		AlphaAnimation alpha = new AlphaAnimation(0, 1);
		alpha.setDuration(100);
		aniSet.addAnimation(alpha);

		// Slides the list down from one own height above its place to its place over 1500 ms.
		TranslateAnimation translate = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
				0f, Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF,	0f);
		translate.setDuration(1500);
		aniSet.addAnimation(translate);
		findViewById(R.id.lv_rings).startAnimation(translate);

		// The first load runs on the UI thread; any exception shows an error toast, and the
		// activity still opens, with zero rows if mList was never set.
		try {
			runnable.run();
		}
		catch (Exception e)	{
			Toast.makeText(this, "error", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onDestroy() {
		bIndownload = false;
		stopAllThreads();
		dialog.dismiss();
		// The player is stopped only while playing, then released; it cannot be used after
		// release.
		if ( mMediaPlayer.isPlaying() )	{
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
		// stop then reset return the player to the idle state, so a later setDataSource is
		// accepted.
		if ( mMediaPlayer != null ) {
			if ( mMediaPlayer.isPlaying() )	{
				mMediaPlayer.stop();
			}
			mMediaPlayer.reset();
			mCurPlayPos = -1;
			mLastPausePos = -1;
		}
	}

	@Override
	protected void onResume() {
		// The first resume is skipped because onCreate already loaded the list; later resumes
		// reload it and send code 4 to close any streaming dialog left open.
		if (mbResume)  {
			try {
				runnable.run();
			}
			catch (Exception e)	{
				Toast.makeText(this, "error", Toast.LENGTH_SHORT).show();
			}
			myHandler.sendEmptyMessage(4);
		}
		else {
			mbResume = true;
		}

		super.onResume();
	}

	class LocalRunnable implements Runnable {
		@Override
		public void run() {
			refreshListView();
		}
	}

	/**
	 * Order matters: getRings replaces the list and page count, updateView then clamps the page
	 * index against the new count, and only then is the adapter redrawn.
	 */
	protected synchronized void refreshListView() {
		getRings();
		updateView();
		updateAdapter();
	}

	/**
	 * Created in onCreate on the UI thread, so every message below runs there. Codes 3 and 4 show
	 * and hide the streaming dialog, 6 and 7 the download dialog, 1 and -2 end a download, and 8
	 * and 9 swap a row's play and pause buttons.
	 */
	class MyHandler extends Handler
	{
		private void showMyDialog() {
			sendEmptyMessage(6);
		}

		private void dismissMyDialog() {
			sendEmptyMessage(7);
		}

		/**
		 * Sends code 1, which is the download-finished path, not an adapter refresh.
		 */
		private void notifyDataSetChanged() {
			Message m = new Message();
			m.what = 1;
			sendMessage(m);
		}

		@Override
		public void handleMessage(Message msg) {
			switch( msg.what )
			{
			// Sent by the poller when a download stops below 100 percent or is cancelled.
			case -2:
			{
				dialog.dismiss();
				break;
			}

			case 2:
			{
				updateAdapter();
				break;
			}

			case 7:
			{
				if( dialog != null ){
					dialog.dismiss();
				}
				break;
			}

			// Shows the download dialog only while a download is active, using obj as the progress
			// text; for example, obj "42%" gives "Loading 42%".
			case 6:
				{
				if( dialog != null && bIndownload ){
						dialog.setMessage("Loading " + msg.obj);
						dialog.show();
					}
				}
				break;

			// Download complete: closes the dialog, shows a toast, and then DownloadFinished scans
			// the file and offers to set it. initView always creates dialog, so this branch runs.
			case 1:
				{
				if( dialog != null )
					{
						dialog.dismiss();
						Toast toast = Toast.makeText(RingLibraryActivity.this, R.string.tip_download_end, 2000);
						toast.setGravity(Gravity.BOTTOM, 0, 0);
						toast.show();
						DownloadFinished();
					}

				}
				break;


			case 3:
			{
				// Code 3 is sent when play is pressed; code 4 closes the dialog when buffering
				// reaches 100, when the clip ends, when the stop button is pressed, when
				// playback resumes, or when the preview cannot start.
				if ( mStreamingProgressDlg != null )	{
					mStreamingProgressDlg.show();
				}

				break;
			}
			case 4:
			{
				if ( mStreamingProgressDlg != null )	{
					mStreamingProgressDlg.dismiss();
				}
				break;
			}
			case 8:
			{
				// obj must be the ViewHolder of the row to switch; it is sent from other threads
				// so the view change happens on the UI thread.
				synchronized (mLvRing) {
					ViewHolder holder = (ViewHolder)msg.obj;
					holder.btn_pause.setVisibility(View.VISIBLE);
					holder.btn_play.setVisibility(View.GONE);
				}

				break;
			}

			case 9:
			{
				synchronized (mLvRing) {
					ViewHolder holder = (ViewHolder)msg.obj;
					holder.btn_pause.setVisibility(View.GONE);
					holder.btn_play.setVisibility(View.VISIBLE);
				}

				break;
			}
			default:
				break;
			}

			super.handleMessage(msg);
		}
	}

	private void initView() {

		mBtnPrev_top   = (ImageButton) findViewById(R.id.btn_prev);
		mBtnNext_top   = (ImageButton) findViewById(R.id.btn_next);
		mBtnPrev_bottom   = (ImageButton) findViewById(R.id.btn_prev1);
		mBtnNext_bottom   = (ImageButton) findViewById(R.id.btn_next1);
		mLvRing = (ListView) findViewById(R.id.lv_rings);
		mLvRing.setAdapter(mAdapter);

		// Each page button stops playback and clears both positions, because they are
		// page-relative and would point at a different song on the new page. It then reloads the
		// list, and updateView clamps the new index.
		mBtnPrev_top.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if ( mMediaPlayer.isPlaying() )	{
					mMediaPlayer.stop();
				}
				mMediaPlayer.reset();
				mCurPlayPos = mLastPausePos = -1;
				miPageIndex--;
				getRings();
				updateView();
				updateAdapter();
			}
		});

		mBtnNext_top.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if ( mMediaPlayer.isPlaying() )	{
					mMediaPlayer.stop();
				}
				mMediaPlayer.reset();
				mCurPlayPos = mLastPausePos = -1;
				miPageIndex++;
				getRings();
				updateView();
				updateAdapter();
			}
		});

		mBtnPrev_bottom.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if ( mMediaPlayer.isPlaying() )	{
					mMediaPlayer.stop();
				}
				mMediaPlayer.reset();
				mCurPlayPos = mLastPausePos = -1;
				miPageIndex--;
				getRings();
				updateView();
				updateAdapter();
				updateAdapter();
			}
		});

		mBtnNext_bottom.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if ( mMediaPlayer.isPlaying() )	{
					mMediaPlayer.stop();
				}
				mMediaPlayer.reset();
				mCurPlayPos = mLastPausePos = -1;
				miPageIndex++;
				getRings();
				updateView();
				updateAdapter();
			}
		});

		// Rows react only through their own buttons, so a tap on the row itself does nothing.
		mLvRing.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});

		dialog = new ProgressDialog(this);
         // Cancel clears bIndownload so the poller exits and reports -2, and stops every running
         // download thread.
         dialog.setButton(getString(R.string.btn_cancel), new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
                 bIndownload = false;
                 stopAllThreads();
			}
          });

		 mStreamingProgressDlg = new ProgressDialog(this);
	     mStreamingProgressDlg.setTitle(R.string.mStreaming_title);
	     mStreamingProgressDlg.setMessage(getString(R.string.mStreaming_message));
	     mStreamingProgressDlg.setIndeterminate(true);
	     mStreamingProgressDlg.setCancelable(true);
	     // Stop clears both positions and resets the player, so the next play on any row reloads
	     // the stream from the start.
	     mStreamingProgressDlg.setButton(getString(R.string.stop), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface paramDlgInterface, int paramInt) {
					mCurPlayPos = mLastPausePos = -1;
					if ( mMediaPlayer.isPlaying() )	{
						mMediaPlayer.stop();
					}
					mMediaPlayer.reset();
					myHandler.sendEmptyMessage(4);
					updateAdapter();
				}
		  });


		 // When a clip ends, the player is reset and the positions cleared, so every row shows
		 // play again and the next play starts fresh.
		 mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
				//OnCompletion事件
				@Override
				public void onCompletion(MediaPlayer paramMediaPlayer) {
					try	{
						myHandler.sendEmptyMessage(4);
						mCurPlayPos = mLastPausePos = -1;
						mMediaPlayer.reset();
						updateAdapter();
					}
					catch (Exception e)	{
					}
				}
		});

		mMediaPlayer.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {
			public void onBufferingUpdate(MediaPlayer arg0, int arg1) {
				// arg1 is the buffered percentage; at 100 the whole stream is buffered, so the
				// wait dialog is closed.
				if ( arg1 == 100 ) {
					myHandler.sendEmptyMessage(4);
				}
			}
		});

	}

	private void updateAdapter() {
		mAdapter.notifyDataSetChanged();
	}

	private void updateView() {
		Log.e("zxl", "curpageindex=" + miPageIndex + ", totalpageindex=" + miPageTotal + ", size=" + mList.list.size());

		// Pulls an index that ran past the end back onto the last page. Example: 20 entries give 2
		// pages, so index 2 becomes 1. An empty list gives 0 pages, so index 0 stays 0 and both
		// buttons below are hidden.
		if (miPageIndex >= miPageTotal && miPageIndex > 0)	{
			miPageIndex--;
		}

		// Prev shows only after the first page and next only before the last; with 3 pages, index
		// 1 shows both and index 2 shows only prev.
		if (miPageIndex <= 0) {
			mBtnPrev_top.setVisibility(View.GONE);
			mBtnPrev_bottom.setVisibility(View.GONE);
 		} else {
 			mBtnPrev_top.setVisibility(View.VISIBLE);
 			mBtnPrev_bottom.setVisibility(View.VISIBLE);
 		}

		if (miPageIndex < miPageTotal-1) {
			mBtnNext_top.setVisibility(View.VISIBLE);
			mBtnNext_bottom.setVisibility(View.VISIBLE);
		} else {
			mBtnNext_top.setVisibility(View.GONE);
			mBtnNext_bottom.setVisibility(View.GONE);
		}
	}

	/**
	 * Rounds up: 25 entries give 2 full pages plus a remainder of 5, so 3 pages; 20 give 2; 0 give
	 * 0.
	 */
	private int calcTotalPages(int nTotal) {
		int numofpages = nTotal / NUMPERPAGE;
		if (nTotal % NUMPERPAGE != 0) {
			numofpages++;
		}

		return numofpages;
	}


	public void stopAllThreads() {
		Thread tdtmp;
		// Only MultiDownloadNew objects are ever added, so the cast holds; threads that have
		// already finished are skipped.
		synchronized (mThreadsList) {
			for (int i=0; i<mThreadsList.size(); i++) {
				tdtmp = mThreadsList.get(i);
				if( tdtmp!= null && tdtmp.isAlive() ) {
					((MultiDownloadNew)tdtmp).stopRun();
				}
			}

			// Cleared so the next download starts with an empty list.
			mThreadsList.clear();
		}
	}


	 public void DownloadFinished() {
		 // Maps the remote name to the local file. For example, a file address ending
		 // "/songs/a.mp3" becomes the root path plus "/ThirdRing/Audio/a.mp3".
		 String storeFinishFile = RingUtil.getRootPath() + "/ThirdRing/Audio/";
		 storeFinishFile += mStrCurFile.substring(mStrCurFile.lastIndexOf('/')+1);

		 Uri uri = Uri.parse("file://" + storeFinishFile);
		 // The scan broadcast asks the media store to index the new file; setContactRingtone later
		 // looks the file up there by path.
		 Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
		 sendBroadcast(scanIntent);

		 startdialog();
     }

	 private void startdialog() {
		String selString = getResources().getString(R.string.title_download_end);
		AlertDialog.Builder oDefSetDialog = new AlertDialog.Builder(this).setTitle(selString);

		// The order of these items fixes the indexes 0 to 3 used in the switch below.
		CharSequence[] temp = {getResources().getString(R.string.menu_ringtone),
						getResources().getString(R.string.menu_alarm),
				 		getResources().getString(R.string.menu_notification),
				 		getResources().getString(R.string.menu_contact_ring)};

		oDefSetDialog.setItems(temp, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface paramDialogInterface, int paramInt) {
				switch (paramInt)
				{
				case 0:
					addAndSetRingtone(mStrCurFile, RingtoneManager.TYPE_RINGTONE);
					break;
				case 1:
					addAndSetRingtone (mStrCurFile, RingtoneManager.TYPE_ALARM);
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

			AlertDialog myDialog = oDefSetDialog.create();
			myDialog.show();
	}


	// ページのＲＩＮＧリストを取得
	protected void getRings() {
		System.out.println("getrings......");

		// The old list is emptied before the reference is replaced by the new query result.
		if (mList != null && mList.list.size() > 0){
			mList.list.clear();
		}

		mList = Protocals.getInstance(mResources).getCategoryInfos(mCurURL);
		// The page count always comes from the full list, not from one page.
		miPageTotal = calcTotalPages(mList.list.size());

		// Resizes the list view to fit the rows the adapter reports now, using the page index as
		// it stands before updateView clamps it.
		setListViewHeightBasedOnChildren(mLvRing);
	}


	/**
	 * Every page holds 10 rows except a last page with a remainder. For example, 23 entries on
	 * page index 2 give 3 rows, while 20 entries on the last page give 10, because the remainder
	 * is 0.
	 */
	private int getSize() {
		int iPageSize = 0;

		if (mList != null)	{
			if (mList.list.size() == 0)	{
				iPageSize = 0;
			}
			else if ( miPageIndex >= miPageTotal - 1 && mList.list.size() % NUMPERPAGE != 0 ) {
				iPageSize = mList.list.size() % NUMPERPAGE;
			}
			else {
				iPageSize =NUMPERPAGE;
			}
		}

 		return iPageSize;
 	}

	/**
	 * Maps a row on the current page to an index in the full list. For example, page 2, row 3 is
	 * entry 23. Rows outside 0 to 9, or past the end of the list, give null.
	 */
	private Object getElement(int paramInt) {
 		Object localObject;
 		if ((mList == null) || (paramInt < 0) || (paramInt >= NUMPERPAGE)
 				|| (miPageIndex * NUMPERPAGE + paramInt >= mList.list.size()))
 			localObject = null;
 		else
 			localObject = mList.list.get(miPageIndex * NUMPERPAGE + paramInt);
 		return localObject;
 	}

	/**
	 * Stored as the tag of each inflated row, so recycled rows skip findViewById.
	 */
	public final class ViewHolder {
		public TextView tv_title;
		public TextView tv_length;
		public TextView tv_size;
		public ImageView iv_img;
		public ImageButton btn_download;
		public ImageButton btn_play;
		public ImageButton btn_pause;
	}

	class MyAdapter extends BaseAdapter {
		/**
		 * Overwritten by every getView call, so it holds the row bound most recently.
		 * buttonListener reads only view IDs from it, and these are the same in every row.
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
			// A fresh row is inflated and its views are cached only when there is no recycled view
			// to reuse.
			if(convertView==null){
				holder = new ViewHolder();

				convertView = LayoutInflater.from(RingLibraryActivity.this).inflate(R.layout.rings_library_item,null);
				holder.iv_img = (ImageView) convertView.findViewById(R.id.iv_ico);
				holder.tv_title=(TextView)convertView.findViewById(R.id.tv_ring_title);
				holder.tv_length=(TextView)convertView.findViewById(R.id.tv_ring_length);
				holder.tv_size=(TextView)convertView.findViewById(R.id.tv_ring_size);
				holder.btn_play = (ImageButton) convertView.findViewById(R.id.btn_play);
				holder.btn_pause = (ImageButton) convertView.findViewById(R.id.btn_pause);
				holder.btn_download = (ImageButton) convertView.findViewById(R.id.btn_download);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder)convertView.getTag();
			}

			Protocals.CategoryInfo  obj  = (Protocals.CategoryInfo) getElement(position);

			// 设置内容
			if (obj != null) {
				holder.tv_title.setText(obj.strname);
				holder.tv_length.setText(mResources.getString(R.string.txt_fileduration) + ": " + obj.strduration + "s");
				holder.tv_size.setText(mResources.getString(R.string.txt_filesize) + ": " + obj.strSize + "kb");
				// Listeners are rebuilt on every bind, because a recycled row now shows a
				// different position.
				holder.btn_download.setOnClickListener(new buttonListener(holder, position));

				// Only the row equal to mCurPlayPos shows pause, and only the visible button gets
				// a listener.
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
		 * Holds the row's holder and position from bind time; the ID of the clicked view picks
		 * play, pause or download.
		 */
		class buttonListener implements OnClickListener  {
			private ViewHolder viewHolder;
			private int position;

			public buttonListener(ViewHolder tempholder, int tempposition) {
				viewHolder = tempholder;
				position = tempposition;
			}

			public void onClick(View paramView) {
				int nID = paramView.getId();
				Log.v("newinfo", "____________ onClick  .vid = "+ nID + " position = " + position);

				if (nID == holder.btn_play.getId()) {

					// Marks this row as playing and redraws it so it shows pause, builds the
					// address from url_root, the parent directory and the entry name, shows the
					// streaming dialog, and then loads on a worker thread.
					mCurPlayPos = position;
					updateAdapter();
					final Protocals.CategoryInfo obj  = (Protocals.CategoryInfo) getElement(position);

					mStrCurFile = mResources.getString(R.string.url_root)+
								  "/" + mList.strparentdir +
								  "/" + obj.strname;
					updateView();
					myHandler.sendEmptyMessage(3);
					onPlay(viewHolder, position);
				}
				else if (nID == holder.btn_pause.getId()) {
					// Recording the paused row lets play on the same row resume, because play
					// compares mLastPausePos with mCurPlayPos.
					mCurPlayPos = -1;
					mLastPausePos = position;
					updateAdapter();
					updateView();
					onPause(viewHolder, position);

				} else if (nID == holder.btn_download.getId()) {
					// A download stops any preview and clears both positions before starting.
					mCurPlayPos = mLastPausePos =  -1;
					if ( mMediaPlayer.isPlaying() )	{
						mMediaPlayer.stop();
					}
					mMediaPlayer.reset();
					updateAdapter();

					final Protocals.CategoryInfo obj = (Protocals.CategoryInfo) getElement(position);

					mStrCurFile = mResources.getString(R.string.url_root) +
							"/" + mList.strparentdir +
							"/" + obj.strname;
					onDownload(mStrCurFile);
				}
			}
		}
	}

	/**
	 * onProgressUpdate(int) here is an overload, not the framework's varargs callback; the poller
	 * thread calls it directly every 200 ms.
	 */
	class QueryImgTask extends AsyncTask {
		protected void onProgressUpdate(int howmuch) {
			if ( !bIndownload ) {
         		dialog.dismiss() ;
        	} else {
        		Message m = new Message();
                m.what = 6;
                // The percentage becomes the text for handler case 6, for example 42 becomes
                // "42%".
                m.obj = howmuch + "%";
                myHandler.sendMessageDelayed(m, 0);
        	}
		}

		/**
		 * Arguments are the remote address, the local destination path, and the thread count as a
		 * string; for example, "3" becomes 3. A non-numeric count makes parseInt throw.
		 */
		protected Object doInBackground(Object[] paramArrayOfObject) {
			bIndownload = true;

			String bookFolderTMP;
			// The temporary folder depends on whether external storage is mounted.
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
				bookFolderTMP = "/sdcard/ThirdRing/tmp/";
			}else{
				bookFolderTMP = "/data/ThirdRing/tmp/"; }

			int networkThreadNumber = Integer.parseInt((String)paramArrayOfObject[2]);

			System.out.println((String)paramArrayOfObject[0]);
			System.out.println((String)paramArrayOfObject[1]);
			System.out.println(bookFolderTMP);

			final String strObj =(String)paramArrayOfObject[1];
			final MultiDownloadNew multiDownload =
						new MultiDownloadNew(networkThreadNumber,
										 (String)paramArrayOfObject[0],
										 (String)paramArrayOfObject[1],
										  bookFolderTMP);
			// The downloader is registered before it starts, so cancel can always reach it.
			synchronized (mThreadsList) {
				mThreadsList.add(multiDownload);
			}

			multiDownload.start();
			myHandler.sendMessage(myHandler.obtainMessage(6, "0%"));

			// Polls the downloader every 200 ms until it reports 100 percent or the download is
			// cancelled, then sends code 1 with the destination path or code -2.
			Thread tdDownload = new Thread( new Runnable() {
			public void run() {
				long lMillisTime = new Date().getTime();
				while( multiDownload.getPercntInt() < 100 && bIndownload) {
					try {
						 Thread.sleep( 200 );
						onProgressUpdate( multiDownload.getPercntInt() );
					} catch (InterruptedException e) {
						Message m1 = new Message();
						m1.what = -1;
						myHandler.sendMessage(m1);
					}
				}

				Message m = new Message();
				// Both conditions are needed: a cancelled download reports -2 even if the
				// percentage later reaches 100.
				if ( multiDownload.getPercntInt() == 100 && bIndownload) {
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
			// Returns at once; the download and the poller keep running on their own threads.
			return true;
		}
	}

	private void onDownload(String strmp3) {
		myHandler.sendMessage(myHandler.obtainMessage(6, "0%"));
		QueryImgTask queryImgTask = new QueryImgTask();
		String bookFolderTMP;
		// The destination is the storage folder plus the last segment of the address. For example,
		// ".../x/ring.mp3" becomes "/sdcard/ThirdRing/Audio/ring.mp3" when storage is mounted.
		// Three download threads are requested.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			bookFolderTMP = "/sdcard/ThirdRing/Audio/";
		}else{
			bookFolderTMP = "/data/ThirdRing/Audio/"; }

		bookFolderTMP += strmp3.substring(strmp3.lastIndexOf('/') + 1);
		queryImgTask.execute(strmp3, bookFolderTMP, String.valueOf(3));
	}

	private void onPlay(final ViewHolder holder, final int position) {
		// Runs on a new thread because prepare blocks while the stream is fetched.
		new Thread(new Runnable() {
				@Override
				public void run() {
					Protocals.CategoryInfo obj  = (Protocals.CategoryInfo) getElement(position);

					if (obj != null) {
						play(mResources.getString(R.string.url_root) + "/"
								+ mList.strparentdir + "/" + obj.strname);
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

	private void onPause(final ViewHolder holder, final int position) {
		// Code 9 switches the row back to play on the UI thread; pause keeps the playback position
		// so play can resume.
		Message m = new Message();
		m.what = 9;
		m.obj = holder;
		myHandler.sendMessage(m);
		mMediaPlayer.pause();
	}

	//使用mediaplayer播放ringtune
	private void play(String strmp3) {
		System.out.println("play mp3=" + strmp3);

		// The caller set mCurPlayPos to this row just before, so equality means this same row was
		// paused last and the player only needs to continue; no buffering happens, so the wait
		// dialog is closed.
		if (mLastPausePos == mCurPlayPos)	{
			myHandler.sendEmptyMessage(4);
			mMediaPlayer.start();
		} else {
			// This is a different track, so the pause marker is cleared.
			mLastPausePos = -1;

			if ( mMediaPlayer.isPlaying() ) {
				mMediaPlayer.stop();
				mMediaPlayer.reset();
			}

			// A Thread can be started only once, so the first play starts the thread and later
			// plays call run directly on the current worker thread.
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
	 * Holds the address to play; run resets the player, sets the source, prepares it (which
	 * blocks) and starts it.
	 */
	class MyPlayerThread extends Thread {
		private String mstrMP3;

		public MyPlayerThread() {
		}

		public void setMP3(String strmp3) {
			mstrMP3 = strmp3;
		}

		public synchronized void run() {
			try	{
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
	 * Sums the measured height of every row plus the dividers between them. For example, 10 rows
	 * of 80 px with 1 px dividers give 800 + 9 = 809.
	 */
	public void setListViewHeightBasedOnChildren(ListView listView) {
        // 获取ListView对应的Adapter
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        int totalHeight = 0;
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) {// listAdapter.getCount()返回数据项的数目
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0);// 计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight();// 统计所有子项的总高度
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight
                + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        // listView.getDividerHeight()获取子项间分隔符占用的高度
        // params.height最后得到整个ListView完整显示需要的高度
        listView.setLayoutParams(params);
    }

	/**
	 * Only redraws the current page; the list is not fetched again.
	 */
	public void resetListView() {
		updateAdapter();
	}

	/**
	 * Maps the remote name to the same local folder DownloadFinished uses, and returns RingUtil's
	 * result.
	 */
	private boolean addAndSetRingtone(String strmp3, int ringtoneType) {
		String storeFile = RingUtil.getRootPath() + "/ThirdRing/Audio/";
		storeFile += strmp3.substring(strmp3.lastIndexOf('/') + 1);

		return RingUtil.setRingtone(this, storeFile, ringtoneType);
	}

	/**
	 * Inserts a media store row for the file with flags for exactly one type; other type values
	 * set no flags. Any row with the same path is deleted first, so repeated calls leave a single
	 * entry. Any exception returns null.
	 */
	private Uri addRingtone_old(String strmp3, int ringtoneType) {
		Uri rst = null;

		try  {
			File k = new File(strmp3);
			final ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, k.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, k.getName());
			values.put(MediaStore.MediaColumns.SIZE, k.length());
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");

			if (ringtoneType == RingtoneManager.TYPE_ALARM) {
				values.put(MediaStore.Audio.Media.IS_ALARM, true);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
				values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
				values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			} else if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) {
				values.put(MediaStore.Audio.Media.IS_ALARM, false);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
				values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
				values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			} else if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
				values.put(MediaStore.Audio.Media.IS_ALARM, false);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
				values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
				values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			}

			Uri uri = MediaStore.Audio.Media.getContentUriForPath(k.getAbsolutePath());
			String strFile = k.getAbsolutePath();
			getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[] { strFile });
	  		rst = getContentResolver().insert(uri, values);
		}
	 	catch (Exception e) {
		}

		return rst;
	}

	private void setContactRingtoneEx(String strmp3) {
		// Maps the remote name to the local file before looking it up.
		Log.v("newinfo", "strFile = " + strmp3);
		String storeFile = RingUtil.getRootPath() + "/ThirdRing/Audio/";
		storeFile += strmp3.substring(strmp3.lastIndexOf('/') + 1);

		Log.v("newinfo", "strMP3 = " +storeFile);
		setContactRingtone(storeFile);
	}

	// The media store may list the file under "/mnt" + path or under the plain path, so both are tried
	private void setContactRingtone(String strFile) {
    	Log.v("newinfo", "strFile = " + strFile);
    	Intent intent = new Intent();
    	Cursor cursor_audiofile = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,"_data=? ", new String[] { "/mnt"+strFile },null);
    	if (cursor_audiofile.getCount() > 0) {
    		cursor_audiofile.moveToFirst();
    		// The first column of the first match is appended to the external audio URI as the id
    		// and passed to ChooseContactActivity as intent data.
    		int audioFileId = cursor_audiofile.getInt(0);
    		cursor_audiofile.close();
    		Uri baseUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + audioFileId);
    		intent.setData(baseUri);
    		intent.setClass(RingLibraryActivity.this, ChooseContactActivity.class);
    		startActivity(intent);
    	} else {
    		cursor_audiofile.close();
    		Cursor cursor_audiofilemnt = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,"_data=? ", new String[] { strFile },null);
    		if (cursor_audiofilemnt.getCount() > 0) {
    			cursor_audiofilemnt.moveToFirst();
        		int audioFileId = cursor_audiofilemnt.getInt(0);
        		cursor_audiofilemnt.close();
        		Uri baseUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + audioFileId);
        		intent.setData(baseUri);
        		intent.setClass(RingLibraryActivity.this, ChooseContactActivity.class);
        		startActivity(intent);
    		} else {
    		// Neither path form is indexed yet, usually because the scan started by
    		// DownloadFinished has not finished, so the user is asked to retry.
    		cursor_audiofilemnt.close();
    		String strErrorMsg = "File synconization ongoing and please try again!";
    		Toast toast = Toast.makeText(this,strErrorMsg,Toast.LENGTH_LONG);
    		toast.show();
    		}
    	}
	}

	/**
	 * Same two-path lookup as setContactRingtone, but on failure it also reopens the choice
	 * dialog.
	 */
	private void setContactRingtone1(String strFile) {
    	Log.v("zxl", "strFile = " + strFile);
    	Intent intent = new Intent();
    	Cursor cursor_audiofile = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,"_data=? ", new String[] { "/mnt"+strFile },null);

    	if (cursor_audiofile.getCount() > 0) {
    		cursor_audiofile.moveToFirst();
    		int audioFileId = cursor_audiofile.getInt(0);
    		cursor_audiofile.close();
    		Uri baseUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + audioFileId);
    		intent.setData(baseUri);
    		intent.setClass(RingLibraryActivity.this, ChooseContactActivity.class);
    		startActivity(intent);
    	} else {
    		cursor_audiofile.close();
    		Cursor cursor_audiofile1 = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,"_data=? ", new String[] { strFile },null);
    		if (cursor_audiofile1.getCount() > 0) {
    			cursor_audiofile1.moveToFirst();
    			int audioFileId = cursor_audiofile1.getInt(0);
    			cursor_audiofile1.close();
    			Uri baseUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + audioFileId);
    			intent.setData(baseUri);
    			intent.setClass(RingLibraryActivity.this, ChooseContactActivity.class);
    			startActivity(intent);
    		} else {
    			cursor_audiofile1.close();
    			String strErrorMsg = "File synconization ongoing and please try again!";
    			Toast toast = Toast.makeText(this,strErrorMsg,Toast.LENGTH_LONG);
    			toast.show();
    			this.startdialog();
    		}
    	}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back stops downloads and playback before the default handling closes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK)  {
			stopAllThreads();
			if ( mMediaPlayer.isPlaying() )	{
				mMediaPlayer.stop();
			}
			mMediaPlayer.reset();
		}

		return super.onKeyDown(keyCode, event); // 不屏蔽其它按钮
	}


	@Override
	public boolean onSearchRequested() {
		// Search opens MyLibrary with ACTION_SEARCH instead of the system search, and returns true
		// to consume the request.
		Intent intent = new Intent();
		intent.setClass(RingLibraryActivity.this, MyLibrary.class);
		intent.setAction(Intent.ACTION_SEARCH);

		startActivity(intent);
		return true;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu paramMenu) {
		// Item id 1 is matched in onOptionsItemSelected.
		paramMenu.add(0, 1, 1, R.string.btn_search)
			.setIcon(R.drawable.search);

		return super.onCreateOptionsMenu(paramMenu);

	}
	@Override
	public boolean onOptionsItemSelected(MenuItem paramMenuItem)
	{
		super.onOptionsItemSelected(paramMenuItem);
		// Only id 1 is handled; the method returns true for every item.
		switch( paramMenuItem.getItemId() ){
		  case 1:
		  onSearchRequested();
		  break;
		}

		return true;
	}
}
