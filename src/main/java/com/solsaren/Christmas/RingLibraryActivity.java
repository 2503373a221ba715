/*
 * Shows a paged list of rings fetched from a remote directory, lets the user stream a preview of
 * any row, download it with several threads and then set it as ringtone, alarm, notification or
 * contact ring. getRings pulls the whole listing for mCurURL through Protocals and calcTotalPages
 * sizes the paging; getSize and getElement then cut out the current page of NUMPERPAGE rows for
 * MyAdapter. Playback state lives in mCurPlayPos and mLastPausePos, which the adapter reads to
 * pick the play or pause button, while MyPlayerThread prepares the shared MediaPlayer under its
 * lock. Downloads run onDownload, then QueryImgTask, then MultiDownloadNew, tracked in
 * mThreadsList, with a polling thread that reports back through MyHandler codes. Code 1 leads to
 * DownloadFinished, a media scan and the choice dialog.
 */
package com.solsaren.Christmas;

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

public class RingLibraryActivity extends Activity  {

	/**
	 * Stays false until the first onResume, so the resume that directly follows onCreate skips a
	 * second reload; every later resume reloads the list.
	 */
	private boolean mbResume = false;
	/**
	 * True while a download is active; the cancel button and onDestroy clear it, and the polling
	 * loop, progress updates and message 6 all check it.
	 */
	private boolean bIndownload = false;

	/**
	 * Full remote URL of the ring last chosen to play or download; its last path segment names the
	 * local file in DownloadFinished and the ring-setting methods.
	 */
	private String mStrCurFile;
	/**
	 * Directory read from the "currentdir" intent extra and passed to getCategoryInfos on every
	 * reload.
	 */
	private String mCurURL;
	private Resources mResources;
	private ProgressDialog dialog;
	/**
	 * Guarded by synchronizing on the list itself; stopAllThreads casts every entry to
	 * MultiDownloadNew.
	 */
	private ArrayList<Thread> mThreadsList = new ArrayList<Thread>();// 当前开启的下载线程列表


	private MyPlayerThread myPlayThread;

	private MediaPlayer mMediaPlayer;

	private ListView mLvRing;
	private MyAdapter mAdapter;
	/**
	 * Both positions are row indexes within the current page, -1 meaning none. Pausing row 2
	 * leaves cur -1 and last 2; pressing play on row 2 again sets cur 2, so play sees them equal
	 * and resumes instead of restarting.
	 */
	private int mLastPausePos = -1;
	private int mCurPlayPos = -1;

	private MyHandler myHandler ;

	// page controller
	private static final int NUMPERPAGE = 10;// 一页显示的铃声数目
	/**
	 * Zero-based; updateView pulls it back when it reaches miPageTotal.
	 */
	private int miPageIndex = 0; // 页面索引
	private int miPageTotal = 0;
	private ImageButton mBtnNext_top;
	private ImageButton mBtnPrev_top;
	private ImageButton mBtnNext_bottom;
	private ImageButton mBtnPrev_bottom;

	/**
	 * Holds the full directory listing, not just one page.
	 */
	private Protocals.MyInfo mList;
	private LocalRunnable runnable;
	// show player dialog
	private ProgressDialog mStreamingProgressDlg;

	private AdView adView;
	private AdView adView1;

	
	
	/**
	 * The player, handler and adapter exist before onCreate, so initView can attach listeners and
	 * the list view can take the adapter straight away.
	 */
	public RingLibraryActivity(){
		mList = null;
		myHandler = new MyHandler();
		mMediaPlayer = new MediaPlayer();
		mAdapter = new MyAdapter();
		runnable = new LocalRunnable();

	}
  @Override
  protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.rings_library);

      // initialize ad view
  	  adView = new AdView(this, AdSize.BANNER,"AD_UNIT_ID_TOP");
  	  RelativeLayout layout = (RelativeLayout) findViewById(R.id.gridview_layout_top);    
  	  // add ad to your view
  	  layout.addView(adView);
  	  adView.loadAd( new AdRequest());
  	  
  	  adView1 = new AdView(this, AdSize.BANNER,"AD_UNIT_ID_BOTTOM");
	  RelativeLayout layout1 = (RelativeLayout) findViewById(R.id.gridview_layout_bot);    
	  // add ad to your view
	  layout1.addView(adView1);
	  adView1.loadAd( new AdRequest());	  

	  
      
      // get resources
      mResources = getResources();


    // initialize view
      Intent intent= getIntent();
      Bundle bundle = intent.getExtras();
      // The launching intent must carry the "currentdir" extra.
      mCurURL = bundle.getString("currentdir");
      System.out.println("mCurURL="+mCurURL);
      
      initView();
      

      // initialize animation
      AnimationSet set = new AnimationSet( true );
      Animation animation = new AlphaAnimation( 0.0f, 1.0f );
      animation.setDuration( 100 );
      set.addAnimation( animation );
      // Only this slide animation is started on the list: it moves down from one own height above
      // into place over 1500 ms.
      animation = new TranslateAnimation( 
	  Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, 
	  Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0.0f
      );
      animation.setDuration(1500 ); 
      set.addAnimation( animation );    
      findViewById(R.id.lv_rings).startAnimation(animation);

      // load the ring list
      try {
          // run() is called directly, so the list loads on this thread; any exception only shows
          // an "error" toast.
          runnable.run();
      } catch (Exception e) {
          Toast.makeText(this, "error", Toast.LENGTH_SHORT).show();
      }
      
	}
  
		/**
		 * Clearing bIndownload first lets the polling loop leave; the player is released, so
		 * nothing may use it after this.
		 */
		protected void onDestroy (){
			bIndownload = false;
			stopAllThreads();
			dialog.dismiss();
			if(mMediaPlayer.isPlaying()){
				mMediaPlayer.stop();
			}
			mMediaPlayer.release();
			
			adView.destroy();
			adView1.destroy();
			super.onDestroy();
		}
		
		/**
		 * Resetting here means the next play must set a data source and prepare again; clearing
		 * both positions makes every row show its play button.
		 */
		protected void onStop (){
			super.onStop();
			if(mMediaPlayer != null) {
				if(mMediaPlayer.isPlaying()){
					mMediaPlayer.stop();
				}
				mMediaPlayer.reset();
				mCurPlayPos = -1;
				mLastPausePos = -1;
			}
		}

		protected void onResume(){
			if(mbResume){
				try {
					runnable.run();
				} catch (Exception e) {
					Toast.makeText(this, "error", Toast.LENGTH_SHORT).show();
				}
				// Message 4 closes the streaming dialog in case it was left open.
				myHandler.sendEmptyMessage(4);
			}
			mbResume = true;
		
			super.onResume();
		}	

			class LocalRunnable implements Runnable { 
				public void run() { 
						refreshListView(); 
				}	
			}
		

		/**
		 * The order matters: getRings replaces mList and miPageTotal, updateView then clamps
		 * miPageIndex against the new total, and only then are the rows redrawn.
		 */
		protected synchronized void refreshListView (){
			getRings();
			updateView();// Refresh the view
			updateAdapter();
		}
		

		
		private void initView(){

			// find image buttons
			mBtnPrev_top = (ImageButton)this.findViewById(R.id.btn_prev);
			mBtnNext_top = (ImageButton)this.findViewById(R.id.btn_next);
			mBtnPrev_bottom = (ImageButton)this.findViewById(R.id.btn_prev1);
			mBtnNext_bottom = (ImageButton)this.findViewById(R.id.btn_next1);
			
			// list view 
			mLvRing = (ListView) findViewById(R.id.lv_rings);
			mLvRing.setAdapter(mAdapter);
			
			// set controls
			mBtnPrev_top.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(mMediaPlayer.isPlaying()){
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
					if(mMediaPlayer.isPlaying()){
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
					if(mMediaPlayer.isPlaying()){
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
					if(mMediaPlayer.isPlaying()){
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
	
	
			// Rows react only through their own buttons; a tap on the row itself does nothing.
			mLvRing.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
				public void onItemClick(AdapterView parent, View v, int postion, long id) {
				}
			});

			// progress dialog
			dialog = new ProgressDialog(RingLibraryActivity.this);
			// Cancel clears bIndownload and stops the download threads; the polling thread then
			// leaves its loop and sends -2.
			dialog.setButton(getString(R.string.btn_cancel),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int i) {
							bIndownload = false;
							stopAllThreads();
						}
					});

			// show player dialog
			mStreamingProgressDlg = new ProgressDialog(RingLibraryActivity.this);
			mStreamingProgressDlg.setTitle(R.string.mStreaming_title);
			mStreamingProgressDlg.setMessage(getString(R.string.mStreaming_message));
			mStreamingProgressDlg.setIndeterminate(true);
			mStreamingProgressDlg.setCancelable(true);
			mStreamingProgressDlg.setButton(getString(R.string.stop), 
					new DialogInterface.OnClickListener(){
				
				public void onClick(DialogInterface dialog, int i){
					mCurPlayPos = -1;
					mLastPausePos = -1;
					if(mMediaPlayer.isPlaying()){
						mMediaPlayer.stop();
					}
					mMediaPlayer.reset();
					myHandler.sendEmptyMessage(4);
					updateAdapter();
				}
				
			});
			
			
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				// Once a preview ends, the dialog closes, positions clear and the redraw swaps the
				// row back to its play button.
				public void onCompletion(MediaPlayer mp){
					try{
						myHandler.sendEmptyMessage(4);
						mCurPlayPos = -1;
						mLastPausePos = -1;		
						mMediaPlayer.reset();
						updateAdapter();
					}catch(Exception e){
					}
				}
			});
			

			mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener()
			{
				public void onBufferingUpdate(MediaPlayer mp,int percent)
				{
					// Full buffering is taken as the sign the stream is ready, so the streaming
					// dialog closes.
					if (percent == 100){
						myHandler.sendEmptyMessage(4);
					}

				}
			});
			

		}



		private void updateAdapter(){
			mAdapter.notifyDataSetChanged();
		}

		/**
		 * Needs mList set by getRings first. Example: with 3 pages and index 3, the index drops to
		 * 2, prev shows and next hides; with 0 pages the index stays 0 and both arrows hide.
		 */
		private void updateView(){
			Log.e("zxl", "curpageindex="+miPageIndex+", totalpageindex="+miPageTotal+", size="+mList.list.size());
			if(miPageIndex >= miPageTotal && miPageIndex > 0)
			{
				miPageIndex--;
			}
			if(miPageIndex <=0){
				mBtnPrev_top.setVisibility(View.GONE);
				mBtnPrev_bottom.setVisibility(View.GONE);
			}
			else{
				mBtnPrev_top.setVisibility(View.VISIBLE);
				mBtnPrev_bottom.setVisibility(View.VISIBLE);
			}
				
			if(miPageIndex< miPageTotal-1){
				mBtnNext_top.setVisibility(View.VISIBLE);
				mBtnNext_bottom.setVisibility(View.VISIBLE);
			}
			else{
				mBtnNext_top.setVisibility(View.GONE);
				mBtnNext_bottom.setVisibility(View.GONE);
			}

		}
		
		/**
		 * Rounds up: 25 items give 25/10 = 2 plus 1 for the remainder, so 3 pages; 20 give 2; 0
		 * give 0.
		 */
		private int calcTotalPages(int paramInt){
			int iTotal = paramInt/NUMPERPAGE;
			if (paramInt%NUMPERPAGE != 0)
				iTotal +=1;
			return iTotal;
		}

		public void stopAllThreads()
		{
			synchronized (mThreadsList) {
				for (int iIndex = 0; iIndex < mThreadsList.size(); iIndex++) {
					MultiDownloadNew curThread = (MultiDownloadNew) mThreadsList
							.get(iIndex);
					if (curThread != null && curThread.isAlive()) {
						// Only live threads are told to stop; the list is emptied either way.
						curThread.stopRun();
					}
				}
				mThreadsList.clear();
			}
		}

	/**
	 * Parameters are [0] remote URL, [1] local target path and [2] thread count as a decimal
	 * string.
	 */
	class QueryImgTask extends AsyncTask<Object, Integer, Object> {

		/**
		 * Called directly from the polling thread rather than through publishProgress, so it posts
		 * message 6 with text such as "40%" instead of touching the dialog itself.
		 */
		protected void onProgressUpdate(Integer... iPercent) {
			// 设置进度条
			if (!bIndownload) {
				dialog.dismiss();
			} else {

				Message m = new Message();
				m.what = 6;
				m.obj = iPercent[0] + "%";
				myHandler.sendMessageDelayed(m, 0);
			}
		}

		protected Object doInBackground(Object... paramArrayOfParams) {
			// Set before the first progress message so that handler case 6 will show the dialog.
			bIndownload = true;
			String bookFolderTMP = "";
			// The temporary folder depends only on whether external storage is mounted.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				bookFolderTMP = "/sdcard/ThirdRing/tmp/";
			} else {
				bookFolderTMP = "/data/ThirdRing/tmp/";
			}
			
			int startThread = Integer.parseInt((String) paramArrayOfParams[2]);
			System.out.println((String) paramArrayOfParams[0]);
			System.out.println((String) paramArrayOfParams[1]);
			System.out.println(bookFolderTMP);
			
			final String strObj = (String) paramArrayOfParams[1];
			final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread,
					(String) paramArrayOfParams[0], (String) paramArrayOfParams[1], bookFolderTMP);
			synchronized (mThreadsList) {
				mThreadsList.add(multiDownload);// add to the thread queue
			}
			// The downloader is registered before it starts, so stopAllThreads can reach it at
			// once.
			multiDownload.start();
			myHandler.sendMessage(myHandler.obtainMessage(6, "0%"));
			
			
			// Polls every 200 ms until the download reports 100 or bIndownload goes false;
			// doInBackground returns right after starting it, so the task finishes long before the
			// download.
			Thread tdDownload = new Thread(new Runnable() {

				public void run() {
					Date dt = new Date();
					long operTime = dt.getTime();

					while (multiDownload.getPercntInt() < 100
							&& bIndownload == true) {
						try {
								Thread.sleep(200L);
								QueryImgTask.this.onProgressUpdate(new Integer(multiDownload.getPercntInt()));
							} catch (InterruptedException e1) {
								// Message -1 has no case in MyHandler and falls to default.
								Message m1 = new Message();
								m1.what = -1;
								myHandler.sendMessage(m1);
							}
					}// end while

						// Success needs both 100 percent and a still-active flag; only then does
						// message 1 carry the local path, otherwise -2 closes the dialog.
						Message m = new Message();
						if (multiDownload.getPercntInt() == 100
								&& bIndownload == true) {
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
				return Boolean.valueOf(true);
			}
		}

		/* 
		 * 系统的Handler,主要传送控制消息更新界面
		 */

		class MyHandler extends Handler {
			/**
			 * The helpers send codes 6, 7 and 1, the same codes handleMessage switches on.
			 */
			private void showMyDialog() {
				sendEmptyMessage(6);

			}

			private void dismissMyDialog() {
				sendEmptyMessage(7);
			}

			private void notifyDataSetChanged() {
				Message message = new Message();
				message.what = 1;
				sendMessage(message);
			}

			/**
			 * Codes: -2 and 7 close the download dialog, 1 ends a download, 2 redraws rows, 3 and
			 * 4 show and hide the streaming dialog, 6 shows download progress, 8 and 9 swap a
			 * row's play and pause buttons.
			 */
			public void handleMessage(Message message) {
				switch (message.what) {
				case -2:
					dialog.dismiss();
					break;
				case 1:
					if (dialog != null) {
						dialog.dismiss();
						// 显示一个消息
						Toast m = Toast.makeText(RingLibraryActivity.this,
							R.string.tip_download_end,
							2000);
						m.setGravity(Gravity.BOTTOM, 0, 0);
						m.show();
						// Leads to the media scan and then the dialog for choosing how to use the
						// ring.
						DownloadFinished();
					}
					break;
				case 2:
					updateAdapter();
					break;
				case 3:
					if (mStreamingProgressDlg != null){
						mStreamingProgressDlg.show();
					}
					break;
				case 4:
					if (mStreamingProgressDlg != null){
						mStreamingProgressDlg.dismiss();
					}
					break;
				case 6:
					if (dialog != null && bIndownload) {
						dialog.setMessage("Loading " + message.obj);
						dialog.show();
					}
					break;
				case 7:
					if (dialog != null) {
						dialog.dismiss();
					}
					break;
				case 8:	
					 // message.obj must be a ViewHolder here; onPause sends one with code 9.
					 synchronized (mLvRing) {
						 	ViewHolder vh = (ViewHolder) message.obj;
							vh.btn_pause.setVisibility(View.VISIBLE);
							vh.btn_play.setVisibility(View.GONE);
					}		
					break;
				case 9:
					 synchronized (mLvRing) {
						 	ViewHolder vh = (ViewHolder) message.obj;
							vh.btn_pause.setVisibility(View.GONE);
							vh.btn_play.setVisibility(View.VISIBLE);
					}	
					break;
				default:
					break;

				}
				super.handleMessage(message);
			}
		}

		/**
		 * Example: mStrCurFile ".../songs/bell.mp3" gives root + "/ThirdRing/Audio/bell.mp3"; the
		 * scan broadcast lets MediaStore index it, which the contact lookup depends on.
		 */
		public void DownloadFinished() {
			String strMP3 = RingUtil.getRootPath() + "/ThirdRing/Audio/";
			strMP3 = strMP3 + mStrCurFile.substring(mStrCurFile.lastIndexOf('/') + 1);
			Uri contentUri = Uri.parse("file://" + strMP3);
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri));

			// show dialog;
			startdialog();
		}
		
		

		/**
		 * The item index picks the action: 0 ringtone, 1 alarm, 2 notification and 3 contact ring,
		 * all on mStrCurFile.
		 */
		private void startdialog(){
			
			String strTitle = this.getResources().getString(R.string.title_download_end);
				
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(strTitle); 
			final CharSequence[] items = {getResources().getString(R.string.menu_ringtone), 
					getResources().getString(R.string.menu_alarm), 
					getResources().getString(R.string.menu_notification),
					getResources().getString(R.string.menu_contact_ring)}; 
				
			builder.setItems(items,new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int item)
				{ 
					switch (item) {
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
			
			AlertDialog ad = builder.create();
			ad.show();
			
		}
			
			protected void getRings (){
				System.out.println("getrings......");
				// The old list is emptied before the new listing replaces the reference.
				if	(mList != null && mList.list.size() > 0){    
					mList.list.clear();
				}
				mList = Protocals.getInstance(mResources).getCategoryInfos(mCurURL);
				miPageTotal = calcTotalPages(mList.list.size());
				
				// reset size of listview according to number of children existing
				setListViewHeightBasedOnChildren(mLvRing);
			}

			/**
			 * Rows on the current page. With 23 items and 3 pages, pages 0 and 1 give 10 and page
			 * 2 gives 23 % 10 = 3; with 20 items the last page gives 10 because the remainder is
			 * 0.
			 */
			private int getSize(){
				if (mList != null)
				{
					if(mList.list.size() == 0){
						return 0;
					}
					else if (miPageIndex < (miPageTotal -1) || mList.list.size()%NUMPERPAGE==0 ){
						return NUMPERPAGE;
					}
					else{
						return mList.list.size()%NUMPERPAGE;
					}
				}
				return 0;
			}

			/**
			 * Maps a page row to the full list: page 2, row 3 gives 2*10 + 3 = 23; rows outside
			 * 0..9 or past the end give null.
			 */
			private Object getElement(int iIndex){
				if (mList == null || iIndex < 0 || iIndex >= NUMPERPAGE 
					|| (miPageIndex*NUMPERPAGE + iIndex)>= mList.list.size() )
				{
					return null;
				}
				else{
					return mList.list.get(miPageIndex*NUMPERPAGE + iIndex);
				}

			}

			private void onDownload(String strname)
			{
				// Shows "0%" at once; doInBackground sends another "0%" after it sets bIndownload.
				myHandler.sendMessage(myHandler.obtainMessage(6, "0%"));
				QueryImgTask downloadWaiting = new QueryImgTask();
				
				String strMP3Local = "";
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					strMP3Local = "/sdcard/ThirdRing/Audio/";
				} else {
					strMP3Local = "/data/ThirdRing/Audio/";
				}
				// The local file keeps the last segment of the remote URL.
				strMP3Local = strMP3Local + strname.substring(strname.lastIndexOf('/') + 1);
				
				
				// Sent as a string because doInBackground parses all its parameters from strings.
				int iThreadnum =  3;// 多线程
				downloadWaiting.execute(strname, strMP3Local,
						String.valueOf(iThreadnum));// 执行程序
				
			}
			
			/**
			 * Resolves the row and builds url_root/strparentdir/strname off the UI thread; when
			 * the row is gone it closes the streaming dialog and posts the error toast to the
			 * handler's thread.
			 */
			private void onPlay(final ViewHolder viewhold, final int position){
				new Thread(new Runnable() { 
					public void run() { 
						Protocals.CategoryInfo ring = (Protocals.CategoryInfo) getElement(position);
						if (ring != null) {
							play(mResources.getString(R.string.url_root)
									+ "/"
									+ mList.strparentdir
									+ "/"
									+ ring.strname);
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
			 * Message 9 swaps the row to its play button; the caller has already stored the row in
			 * mLastPausePos so the next play resumes.
			 */
			private void onPause(final ViewHolder viewhold, final int position){
				Message msg = new Message();
				msg.what = 9;
				msg.obj = viewhold;
				myHandler.sendMessage(msg);
				mMediaPlayer.pause();
			}

			private void play(String strmp3) {
				System.out.println("play mp3=" + strmp3);
				// Equal only when play is pressed again on the paused row, since the play button
				// sets mCurPlayPos to a row index of at least 0.
				if (mLastPausePos == mCurPlayPos) {
					myHandler.sendEmptyMessage(4);
					mMediaPlayer.start();
				} else {
					mLastPausePos = -1;
					// MyPlayerThread.run takes the same lock again; Java locks are reentrant, so
					// the nested entry does not block.
					synchronized (mMediaPlayer) {
					if (mMediaPlayer.isPlaying()) // if playing, stop
					{
						mMediaPlayer.stop();
						mMediaPlayer.reset();
					}
					// A Thread can be started only once, so later requests call run() directly and
					// prepare on the onPlay worker thread instead.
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

			}

			/**
			 * prepare blocks while the stream connects, which is why it runs here instead of on
			 * the UI thread; on success the buffering or completion listener later closes the
			 * dialog.
			 */
			class MyPlayerThread extends Thread {
				private String mstrMP3;

				public MyPlayerThread() {
				}

				public void setMP3(String strmp3) {
					mstrMP3 = strmp3;
				}

				public void run() {
					synchronized (mMediaPlayer) {
					try {
						System.out.println("play mp3=" + mstrMP3);
						mMediaPlayer.reset();
						mMediaPlayer.setDataSource(mstrMP3);
						mMediaPlayer.prepare();
						mMediaPlayer.start();
					} catch (Exception e) {
						e.printStackTrace();
						// After any failure in the steps above, including a failed prepare, the
						// streaming dialog closes and every row shows its play button again.
						mCurPlayPos = -1;
						mLastPausePos = -1;
						myHandler.sendEmptyMessage(4);
						myHandler.sendEmptyMessage(2);
					}
					}
				}
			};

			
			class MyAdapter extends BaseAdapter{
				/**
				 * Last holder bound by getView; buttonListener compares clicked view ids against
				 * its buttons.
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
	
				/**
				 * Recycled rows bring back their holder via the tag; listeners are rebuilt on
				 * every bind so they carry the current position, and mCurPlayPos decides which of
				 * play or pause shows.
				 */
				public View getView(final int position, View convertView, ViewGroup parent) {

					if (convertView == null){
						holder = new ViewHolder();
						convertView = LayoutInflater.from(RingLibraryActivity.this).inflate(R.layout.rings_library_item, null);
						holder.iv_img = (ImageView)convertView.findViewById(R.id.iv_ico);
						holder.tv_title = (TextView)convertView.findViewById(R.id.tv_ring_title);
						holder.tv_length = (TextView)convertView.findViewById(R.id.tv_ring_length);
						holder.tv_size = (TextView)convertView.findViewById(R.id.tv_ring_size);
						holder.btn_play = (ImageButton)convertView.findViewById(R.id.btn_play);
						holder.btn_pause = (ImageButton)convertView.findViewById(R.id.btn_pause);
						
						holder.btn_download = (ImageButton)convertView.findViewById(R.id.btn_download);	
						convertView.setTag(holder);
					}else{
						holder = (ViewHolder)convertView.getTag();
					}
					
					// get ring
					Protocals.CategoryInfo ring = (Protocals.CategoryInfo) getElement(position);
					if (ring != null) {
						holder.tv_title.setText(ring.strname);
						holder.tv_length.setText(mResources.getString(R.string.txt_fileduration) + ": " 
								+ ring.strduration + "s");
						holder.tv_size.setText(mResources.getString(R.string.txt_filesize) + ": "
							+ ring.strSize + "kb");
						
						holder.btn_download.setOnClickListener(new buttonListener(holder, position));
						
						if(mCurPlayPos != position){
							holder.btn_play.setVisibility(View.VISIBLE);
							holder.btn_play.setOnClickListener(new buttonListener(holder, position));
							holder.btn_pause.setVisibility(View.GONE);
						}
						else{
							holder.btn_play.setVisibility(View.GONE);
							holder.btn_pause.setVisibility(View.VISIBLE);
							holder.btn_pause.setOnClickListener(new buttonListener(holder, position));
						}
					}
					return convertView;
				}
				/**
				 * Every row inflates the same layout, so button ids match across rows and
				 * comparing against any holder's buttons identifies which kind was pressed.
				 */
				class buttonListener implements View.OnClickListener{
					private ViewHolder viewHolder;
					private int position;
					
					public buttonListener(ViewHolder vh, int pos){
						viewHolder = vh;
						position = pos;
					}
					public void onClick(View v){
						int vid = v.getId();
						Log.v("newinfo", "____________ onClick  .vid = "+vid
								+ " position = "+position);
				
						if(vid == holder.btn_play.getId()){
							// Setting mCurPlayPos before the redraw makes this row show its pause
							// button while the stream prepares.
							mCurPlayPos = position;
							updateAdapter();

							// play the ring
							Protocals.CategoryInfo ring = (Protocals.CategoryInfo) getElement(position);
							mStrCurFile = mResources.getString(R.string.url_root)
							+ "/" + mList.strparentdir + "/" + ring.strname;
							updateView();
							// Message 3 shows the streaming dialog before the background
							// preparation starts.
							myHandler.sendEmptyMessage(3);
							onPlay(viewHolder,position);
						}
						else if(vid == holder.btn_pause.getId()){
							mCurPlayPos = -1;
							// Remembering the row lets play resume from the paused point instead
							// of restarting.
							mLastPausePos = position;
							updateAdapter();
							updateView();
							
							onPause(viewHolder,position);
						}
						else if (vid == holder.btn_download.getId()){
							// Playback stops before downloading so a preview and a download never
							// run together.
							mCurPlayPos = -1;
							mLastPausePos = -1;
							if(mMediaPlayer.isPlaying()){
								mMediaPlayer.stop();
							}
							mMediaPlayer.reset();
							updateAdapter();
							
							// download
							Protocals.CategoryInfo ring = (Protocals.CategoryInfo) getElement(position);
							mStrCurFile = mResources.getString(R.string.url_root)
							+ "/" + mList.strparentdir + "/" + ring.strname;
							onDownload(mStrCurFile);
						}
					}
				}
			}
			
			
			public final class ViewHolder {
				public ImageView iv_img;
				public TextView tv_title;
				public TextView tv_length;
				public TextView tv_size;
				public ImageButton btn_play;
				public ImageButton btn_pause;
				public ImageButton btn_download;
			}
			
			/****
			 * Method for Setting the Height of the ListView dynamically.
			 */
			public void setListViewHeightBasedOnChildren(ListView listview) {
				ListAdapter listAdapter = listview.getAdapter();
				if (listAdapter == null)
					return;

				int totalHeight = 0;
				for (int i = 0; i < listAdapter.getCount(); i++) {
					View listItem = listAdapter.getView(i, null, listview);
					listItem.measure(0, 0);
					totalHeight += listItem.getMeasuredHeight();
				}

				ViewGroup.LayoutParams params = listview.getLayoutParams();
				params.height = totalHeight
						+ (listview.getDividerHeight() * (listAdapter.getCount() - 1));
				listview.setLayoutParams(params);

			}

			/** Refreshes the list adapter */
			public void resetListView() {
				updateAdapter();
			}


			/**
			 * Maps the remote URL to the local Audio file and returns the result of
			 * RingUtil.setRingtone, which the dialog ignores.
			 */
			private boolean addAndSetRingtone(String strFile, int iType) {
				String strMP3 = RingUtil.getRootPath() + "/ThirdRing/Audio/";
				strMP3	= strMP3 + strFile.substring(strFile.lastIndexOf('/') + 1);	
				return RingUtil.setRingtone(RingLibraryActivity.this, strMP3, iType);
			}
			
			/* old */
			private Uri addRingtone_old(String strFile,int iType) {

				try {
					File dlfile = new File(strFile);
					ContentValues values = new ContentValues();
					values.put(MediaStore.MediaColumns.DATA, dlfile.getAbsolutePath());
					values.put(MediaStore.MediaColumns.TITLE, dlfile.getName());
					values.put(MediaStore.MediaColumns.SIZE, dlfile.length());
					values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
					
					if (iType == RingtoneManager.TYPE_ALARM) {
						values.put(MediaStore.Audio.Media.IS_ALARM, true);
						values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
						values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
						values.put(MediaStore.Audio.Media.IS_MUSIC, false);
					}
					else if (iType == RingtoneManager.TYPE_NOTIFICATION) {
						values.put(MediaStore.Audio.Media.IS_ALARM, false);
						values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
						values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
						values.put(MediaStore.Audio.Media.IS_MUSIC, false);
					} 
					else if (iType == RingtoneManager.TYPE_RINGTONE) {
						values.put(MediaStore.Audio.Media.IS_ALARM, false);
						values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
						values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
						values.put(MediaStore.Audio.Media.IS_MUSIC, false);
					}
					
					Uri uri = MediaStore.Audio.Media.getContentUriForPath(dlfile.getAbsolutePath());

					String path = dlfile.getAbsolutePath();
					RingLibraryActivity.this.getContentResolver().delete(uri,
							MediaStore.MediaColumns.DATA + "=?", new String[] { path });
					Uri mNewRing = RingLibraryActivity.this.getContentResolver().insert(uri, values);
					return mNewRing;

				} catch (Exception e) {
					return null;
				}
			}

			/* set this ringtone to the contact */
			private void setContactRingtoneEx(String strFile) {		
				Log.v("newinfo", "strFile = " +strFile);
				String strMP3 = RingUtil.getRootPath() + "/ThirdRing/Audio/";
				strMP3	= strMP3 + strFile.substring(strFile.lastIndexOf('/') + 1);
				Log.v("newinfo", "strMP3 = " +strMP3);
				setContactRingtone(strMP3);
			}

			/**
			 * Looks the file up by _data, trying "/mnt" plus the path first and then the plain
			 * path; the first column's integer builds the content URI handed to
			 * ChooseContactActivity. If neither matches, the toast asks the user to retry while
			 * the scan from DownloadFinished completes.
			 */
			private void setContactRingtone(String strFile) {		
				Log.v("newinfo", "strFile = " +strFile);
				Intent it = new Intent();
				
				Cursor cursor = this.getContentResolver().query(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
						"_data=?", 
						new String[] { "/mnt" + strFile }, 
						null);
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					int cToken = cursor.getInt(0);
					cursor.close();
					Uri path = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + cToken);
					it.setData(path);
					it.setClass(RingLibraryActivity.this, ChooseContactActivity.class);
					startActivity(it);
				} else {
					cursor.close();
					Cursor cursor1 = this.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
							"_data=?",
							new String[] { strFile }, null);
					if (cursor1.getCount() > 0) {
						cursor1.moveToFirst();
						int cToken1 = cursor1.getInt(0);
						cursor1.close();
						Uri path = Uri.withAppendedPath(
								MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + cToken1);
						it.setData(path);
						it.setClass(RingLibraryActivity.this,
								ChooseContactActivity.class);
						startActivity(it);
					} else {
						cursor1.close();
						String strMsg = "File synconization ongoing and please try again!";
						Toast.makeText(RingLibraryActivity.this, strMsg, Toast.LENGTH_LONG).show();
					}

				}

			}

			/**
			 * Same lookup as setContactRingtone, but when neither path matches it also reopens the
			 * choice dialog.
			 */
			private void setContactRingtone1(String strFile) {		
				Log.v("zxl", "strFile = " +strFile);
				Intent it = new Intent();
				Cursor cursor = this.getContentResolver().query(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
						"_data=?", 
						new String[] { "/mnt" + strFile }, 
						null);
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					int cToken = cursor.getInt(0);
					cursor.close();
					Uri path = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + cToken);
					it.setData(path);
					it.setClass(RingLibraryActivity.this, ChooseContactActivity.class);
					startActivity(it);
				} else {
					cursor.close();
					Cursor cursor1 = this.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
							"_data=?",
							new String[] { strFile }, null);
					if (cursor1.getCount() > 0) {
						cursor1.moveToFirst();
						int cToken1 = cursor1.getInt(0);
						cursor1.close();
						Uri path = Uri.withAppendedPath(
								MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + cToken1);
						it.setData(path);
						it.setClass(RingLibraryActivity.this,
								ChooseContactActivity.class);
						startActivity(it);
					} else {
						cursor1.close();
						String strMsg = "File synconization ongoing and please try again!";
						Toast.makeText(RingLibraryActivity.this, strMsg, Toast.LENGTH_LONG).show();
						startdialog();
					}

				}

			}

					
		public boolean onKeyDown(int keyCode, KeyEvent event) 
		{
			// Stops downloads and playback before the default handling closes the activity.
			if (keyCode == KeyEvent.KEYCODE_BACK ){
	            stopAllThreads();
	            if(mMediaPlayer.isPlaying()){
	                mMediaPlayer.stop();
	            }
				mMediaPlayer.reset();
			}
			return super.onKeyDown(keyCode, event);
		}
		
	      /**
	       * Opens MyLibrary with ACTION_SEARCH and reports the request as handled.
	       */
	      public boolean onSearchRequested() {
	          Intent intent = new Intent();
	          intent.setClass(this,MyLibrary.class);
	          intent.setAction(Intent.ACTION_SEARCH);
	          startActivity(intent);
	          return true;
	      }
	      
	      public boolean onCreateOptionsMenu(Menu menu) {
	    	  // Item id 1 is the one onOptionsItemSelected maps to search.
	    	  menu.add(0, 1, 1, R.string.btn_search).setIcon(R.drawable.search);
	    	  return super.onCreateOptionsMenu(menu);
	         }

	   /**
	    * Returns true for every item, including ones it does not handle.
	    */
	   public boolean onOptionsItemSelected(MenuItem item) {
	    	   super.onOptionsItemSelected(item);
	    	   switch(item.getItemId()) {
	    	   case 1:
	    		   onSearchRequested();
	    		   break;
	    	   }
	       return true;
	     }

	}
