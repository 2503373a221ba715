/*
 * Shows a paged list of ringtone entries fetched for the directory named in the launching intent.
 * It streams a preview of any entry through one shared MediaPlayer, downloads an entry with
 * background threads, and then offers to register the saved file as ringtone, alarm, notification
 * or contact ring. getRings loads the whole list into mList and sets miPageTotal, while getSize
 * and getElement cut out the current page of NUMPERPAGE entries for MyAdapter. The adapter reads
 * mCurPlayPos and mLastPausePos to choose each row's button, and every stop path puts both back to
 * -1. Worker threads never touch views; they post numbered messages to MyHandler, and the shared
 * flag bIndownload tells the download watcher whether to keep going.
 */
package com.solsaren.EffectCar;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class RingLibraryActivity extends Activity {
	
	/**
	 * Page size used by calcTotalPages, getSize and getElement, so all three must agree on it.
	 */
	private static final int NUMPERPAGE=10;
	
	private ImageButton mBtnNext_top,mBtnPrev_top,mBtnNext_bottom,mBtnPrev_bottom;
    private ListView mLvRing;
	/**
	 * Stays false through the first onResume, so the load already done in onCreate is not
	 * repeated; every later resume reloads the list.
	 */
	private boolean mbResume=false;
	private ProgressDialog dialog,mStreamingProgressDlg;
	/**
	 * Set true when a download starts and false by the download dialog's cancel button; the
	 * watcher loop and the show-dialog message both check it.
	 */
	private boolean bIndownload=false;
	/**
	 * Holds the MultiDownloadNew downloaders; stopAllThreads casts every entry to that type.
	 */
	private ArrayList<Thread> mThreadsList=new ArrayList<Thread>();
	private MyPlayerThread myPlayThread;
	/**
	 * mCurPlayPos and mLastPausePos are row positions within the current page (0 to 9), with -1
	 * meaning none; miPageIndex is zero-based.
	 */
	private int mLastPausePos=-1,mCurPlayPos=-1,miPageIndex=0,miPageTotal=0;
	/**
	 * mCurURL comes from the "currentdir" extra; mStrCurFile is the remote URL of the row last
	 * played or downloaded, read later by the set-as dialog.
	 */
	private String mCurURL,mStrCurFile;
	private Resources mResources;
	private MyAdapter mAdapter=new MyAdapter();
	private MediaPlayer mMediaPlayer=new MediaPlayer();
	private LocalRunnable runnable=new LocalRunnable();
	/**
	 * Stays null until the first getRings call; updateView and getRings read mList.list without a
	 * null check.
	 */
	private Protocals.MyInfo mList=null;
	private MyHandler myHandler=new MyHandler();
	private AdView adView;
	private AdView adView1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.rings_library);
        adView=new AdView(this, AdSize.BANNER, "YOUR_ADMOB_ID_TOP");
        RelativeLayout layout=(RelativeLayout)findViewById(R.id.gridview_layout_top);
        layout.addView(adView);
        adView.loadAd(new AdRequest());
        adView1=new AdView(this, AdSize.BANNER, "YOUR_ADMOB_ID_BOTTOM");
        layout=(RelativeLayout)findViewById(R.id.gridview_layout_bot);
        layout.addView(adView1);
        adView1.loadAd(new AdRequest());
        mResources=this.getResources();
        // The launching intent must carry extras, or getExtras() returns null and this line throws
        // before any view is set up.
        mCurURL=(String)this.getIntent().getExtras().getString("currentdir");
        System.out.println("mCurURL="+mCurURL);
        this.initView();
        // 设置一个Ring动画
        AnimationSet set = new AnimationSet(true);        
        Animation animation = new AlphaAnimation(0.0f,1.0f);
        animation.setDuration(100);
        set.addAnimation(animation);
        // Slides the list from one own height above its place down to its place over 1.5 seconds.
        animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, -1,Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(1500);
        set.addAnimation(animation);
        findViewById(R.id.lv_rings).startAnimation(animation);
        // 获取数据，并刷新页面
        try{
        	// Runs the refresh on the UI thread, not on a new thread; any exception from loading
        	// shows an error toast, and the screen still opens with an empty list.
        	runnable.run();
        }catch(Exception e){
        	Toast.makeText(this, "error", Toast.LENGTH_SHORT).show();
        }
	}
	@Override
	protected void onDestroy() {
		bIndownload=false;
		stopAllThreads();
		dialog.dismiss();
		// The player is stopped only while playing, and it is released last because it cannot be
		// used after release.
		if(mMediaPlayer.isPlaying()){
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
		// Stop and reset return the player to its idle state, so the next play must set a data
		// source again.
		if(mMediaPlayer!=null){
			if(mMediaPlayer.isPlaying()){
				mMediaPlayer.stop();
			}
			mMediaPlayer.reset();
			mCurPlayPos=-1;
			mLastPausePos=-1;
		}
	}
	
	@Override
	protected void onResume() {
		if(mbResume){
			try{
				runnable.run();
			}catch(Exception e){
				Toast.makeText(this, "error", Toast.LENGTH_SHORT).show();
			}
			// Message 4 is MSG_ID_HIDE_PROGRESS and closes any streaming dialog left open.
			myHandler.sendEmptyMessage(4);
		}else{
			mbResume=true;
		}
		super.onResume();
	}
	
	/**
	 * getRings must run first because updateView and the adapter depend on the fresh mList and
	 * miPageTotal.
	 */
	protected synchronized void refreshListView(){
		this.getRings();
		this.updateView();
		this.updateAdapter();
	}
	
	private void initView(){
		mBtnPrev_top=(ImageButton)this.findViewById(R.id.btn_prev);
		mBtnNext_top=(ImageButton)this.findViewById(R.id.btn_next);
		mBtnPrev_bottom=(ImageButton)this.findViewById(R.id.btn_prev1);
		mBtnNext_bottom=(ImageButton)this.findViewById(R.id.btn_next1);
		mLvRing=(ListView)findViewById(R.id.lv_rings);
		mLvRing.setAdapter(mAdapter);
		// Row positions are page-relative, so every page button stops playback and clears both
		// positions before changing the page. It then refetches the whole list. Hiding the buttons
		// at the ends keeps the index in range.
		mBtnPrev_top.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mMediaPlayer.isPlaying()){
					mMediaPlayer.stop();
				}
				mMediaPlayer.reset();
				mCurPlayPos=-1;
				mLastPausePos=-1;
				miPageIndex--;
				getRings();
				updateView();
				updateAdapter();
			}
		});
		mBtnNext_top.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mMediaPlayer.isPlaying()){
					mMediaPlayer.stop();
				}
				mMediaPlayer.reset();
				mCurPlayPos=-1;
				mLastPausePos=-1;
				miPageIndex++;
				getRings();
				updateView();
				updateAdapter();
			}
		});
		mBtnPrev_bottom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mMediaPlayer.isPlaying()){
					mMediaPlayer.stop();
				}
				mMediaPlayer.reset();
				mCurPlayPos=-1;
				mLastPausePos=-1;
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
				if(mMediaPlayer.isPlaying()){
					mMediaPlayer.stop();
				}
				mMediaPlayer.reset();
				mCurPlayPos=-1;
				mLastPausePos=-1;
				miPageIndex++;
				getRings();
				updateView();
				updateAdapter();
			}
		});
		// Row taps do nothing; all actions go through the buttons inside each row.
		mLvRing.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long rowid) {
				
			}
		});
		// Cancel clears bIndownload, which ends the watcher loop, and stops every downloader
		// thread.
		dialog=new ProgressDialog(RingLibraryActivity.this);
		dialog.setButton(getString(R.string.btn_cancel ), 
				new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialogInterface,int which){
            		bIndownload=false;
            		stopAllThreads();
            }
      });
		// Shown through message 3 when playback starts. It is hidden through message 4 on full
		// buffering, completion, resume or this Stop button.
		mStreamingProgressDlg=new ProgressDialog(this);
		mStreamingProgressDlg.setTitle(R.string.mStreaming_title);
		mStreamingProgressDlg.setMessage(getString(R.string.mStreaming_message));
		mStreamingProgressDlg.setIndeterminate(true);
		mStreamingProgressDlg.setCancelable(true);
		mStreamingProgressDlg.setButton(getString(R.string.stop), 
				new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog,int which){
                	mCurPlayPos=-1;
					mLastPausePos=-1;
            		if(mMediaPlayer.isPlaying()){
            			mMediaPlayer.stop();
            		}
            		mMediaPlayer.reset();
            		myHandler.sendEmptyMessage(4);
            		updateAdapter();
            }
      	});
		// On completion both positions return to -1 so the adapter shows the play button again on
		// every row.
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				try{
					myHandler.sendEmptyMessage(4);
	    			mCurPlayPos=-1;
					mLastPausePos=-1;
	    			mMediaPlayer.reset();
	    			updateAdapter();
    			}catch(Exception e){}
			}
			
		});
		mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener(){
			@Override
			public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
				if(percent==100){
					myHandler.sendEmptyMessage(4);
				}
			}
		});
	}
	
	private void updateAdapter(){
		mAdapter.notifyDataSetChanged();
	}
	
	private void updateView(){
		// This log reads mList.list, so mList must already be loaded.
		Log.e("RingLib","curpageindex="+miPageIndex+", totalpageindex="+miPageTotal+", size="+mList.list.size());
		// Pulls an index that has run past the end back by one. For example, 23 entries give 3
		// pages, so index 3 becomes 2.
		if(miPageIndex>=miPageTotal && miPageIndex>0){
			miPageIndex--;
		}
		if(miPageIndex<=0){
			mBtnPrev_top.setVisibility(View.GONE);
			mBtnPrev_bottom.setVisibility(View.GONE);
		}else{
			mBtnPrev_top.setVisibility(View.VISIBLE);
			mBtnPrev_bottom.setVisibility(View.VISIBLE);
		}
		// With 3 pages, index 1 shows both arrows, while index 2 shows only the previous arrow.
		if(miPageIndex<miPageTotal-1){
			mBtnNext_top.setVisibility(View.VISIBLE);
			mBtnNext_bottom.setVisibility(View.VISIBLE);
		}else{
			mBtnNext_top.setVisibility(View.GONE);
			mBtnNext_bottom.setVisibility(View.GONE);
		}
	}
	
	private int calcTotalPages(int icount){
		// Rounds up: 23 entries give 2 full pages plus a remainder of 3, so 3 pages; 20 entries
		// give exactly 2.
		int iPageList=icount/NUMPERPAGE;
		return icount%NUMPERPAGE==0?iPageList:iPageList+1;
	}
	
	public void stopAllThreads(){
		// Only downloaders still running are asked to stop; the list is then cleared in every
		// case, so it never keeps old threads.
		synchronized(mThreadsList){
			for(int iIndex=0;iIndex<mThreadsList.size();iIndex++){
				MultiDownloadNew curThread=(MultiDownloadNew)mThreadsList.get(iIndex);
				if(curThread!=null && curThread.isAlive()){
					curThread.stopRun();
				}
			}
			mThreadsList.clear();
		}
	}
	
	/**
	 * Rebuilds the local path from the root path plus the URL's last segment, for example
	 * ".../a/b.mp3" becomes root + "/ThirdRing/Audio/b.mp3". It asks the media scanner to index
	 * that file so later MediaStore lookups can find it, then opens the choice dialog.
	 */
	public void DownloadFinished(){
		String strFileName=RingUtil.getRootPath()+"/ThirdRing/Audio/";
		strFileName+=mStrCurFile.substring(mStrCurFile.lastIndexOf('/')+1);
		Uri uri= Uri.parse("file://"+strFileName);
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,uri));
		startdialog();
	}
	
	/**
	 * Items 0, 1 and 2 pass 1, 4 and 2, the values of RingtoneManager's TYPE_RINGTONE, TYPE_ALARM
	 * and TYPE_NOTIFICATION; item 3 goes to the contact picker.
	 */
	private void startdialog(){
		String strTitle=getResources().getString(R.string.title_download_end);
        AlertDialog.Builder builder=new AlertDialog.Builder(RingLibraryActivity.this).setTitle(strTitle);
        final CharSequence[] singeItems={getResources().getString(R.string.menu_ringtone),getResources().getString(R.string.menu_alarm),getResources().getString(R.string.menu_notification),getResources().getString(R.string.menu_contact_ring)};
        builder.setItems(singeItems,new DialogInterface.OnClickListener(){
        	public void onClick(DialogInterface dialog,int which){
        		switch(which){
        			case 0:
        				//设置为铃声
        				addAndSetRingtone(mStrCurFile,RingtoneManager.TYPE_RINGTONE);
        				break;
        			case 1:
        				//设置为闹钟
        				addAndSetRingtone(mStrCurFile,RingtoneManager.TYPE_ALARM);
        				break;
        			case 2:
        				// 设置为短信铃声
        				addAndSetRingtone(mStrCurFile,RingtoneManager.TYPE_NOTIFICATION);
        				break;
        			case 3:        				
        				setContactRingtoneEx(mStrCurFile);
        				break;
        		}
        	}
         });
        builder.create().show();//显示对话框
	}
    
	protected void getRings(){
        System.out.println("getrings......");
		// Empties the old list before replacing it with the freshly fetched one.
		if(mList!=null && mList.list.size()>0)mList.list.clear();
        mList=Protocals.getInstance(mResources).getCategoryInfos(mCurURL);
        miPageTotal=calcTotalPages(mList.list.size());
        // Resizes the list view for the current page count, before updateView has clamped the page
        // index.
        setListViewHeightBasedOnChildren(mLvRing);
    }
	
	/**
	 * Returns the number of rows on the current page: full pages give NUMPERPAGE, and the last
	 * page gives the remainder. For 23 entries, page 0 has 10 and page 2 has 3; for 20 entries,
	 * the last page has 10.
	 */
	private int getSize(){
		if(mList!=null){
			if(mList.list.size()==0)return 0;
			if(miPageIndex>=miPageTotal-1){
				if(mList.list.size()%NUMPERPAGE!=0)return mList.list.size()%NUMPERPAGE;
			}
			return NUMPERPAGE;
		}else{
			return 0;
		}
	}
	
	/**
	 * Maps a page-relative row to an absolute index. For example, page 2, row 1 reads entry 21. It
	 * returns null outside the page or past the list's end.
	 */
	private Object getElement(int iIndex){
		if(mList!=null && iIndex>=0 && iIndex<NUMPERPAGE && miPageIndex*NUMPERPAGE+iIndex<mList.list.size())return mList.list.get(miPageIndex*NUMPERPAGE+iIndex);
		return null;
	}
	
	private void onDownload(String strMp3File){
		// This message shows the download dialog only if bIndownload is already true.
		myHandler.sendMessage(myHandler.obtainMessage(MyHandler.MSG_SHOW_MYDIALOG,"0%"));
		// Arguments are the source URL, the destination file (under /sdcard when external storage
		// is mounted, else under /data) and the thread count 3 as text, since the task takes only
		// Strings.
		new QueryImgTask().execute(
				strMp3File,
				(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)?
						"/sdcard/ThirdRing/Audio/":"/data/ThirdRing/Audio/")+strMp3File.substring(strMp3File.lastIndexOf('/')+1),
				String.valueOf(3)
		);
	}
	
	private void onPlay(final ViewHolder viewhold,final int position){
		// Playback setup runs on a new thread so that preparing the stream does not block the UI
		// thread.
		new Thread(new Runnable(){
			@Override
			public void run() {
				Protocals.CategoryInfo mItem=(Protocals.CategoryInfo)getElement(position);
				if(mItem!=null){
					// The stream URL is url_root, then the list's parent directory, then the entry
					// name, joined with "/".
					play(mResources.getString(R.string.url_root)+"/"+mList.strparentdir+"/"+mItem.strname);
				}else{
					myHandler.sendEmptyMessage(MyHandler.MSG_ID_HIDE_PROGRESS);
					myHandler.post(new Runnable(){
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
	 * Posts message 9 to swap the row back to its play button, then pauses the player, keeping its
	 * position for a later resume.
	 */
	private void onPause(ViewHolder viewhold,int position){
		Message msg=new Message();
		msg.what=MyHandler.MSG_ID_SHOW_PLAY;
		msg.obj=viewhold;
		myHandler.sendMessage(msg);
		mMediaPlayer.pause();
	}
	
	private void play(String strmp3){
		System.out.println("play mp3="+strmp3);
		// Pausing stores the row in mLastPausePos, and pressing play on the same row sets
		// mCurPlayPos to that row, so equal values mean resume rather than load a new source.
		if(mLastPausePos==mCurPlayPos){
			myHandler.sendEmptyMessage(4);
			mMediaPlayer.start();
		}else{
			mLastPausePos=-1;
			if(mMediaPlayer.isPlaying()){
				mMediaPlayer.stop();
				mMediaPlayer.reset();
			}
			// A Java Thread can be started only once, so later plays call run() on the same
			// object; that work then runs on the calling onPlay thread.
			if(myPlayThread==null){
				myPlayThread=new MyPlayerThread();
				myPlayThread.setMP3(strmp3);
				myPlayThread.start();
			}else{
				myPlayThread.setMP3(strmp3);
				myPlayThread.run();
			}
		}
	}
	
	/**
	 * Built in a field initializer while the activity is created on the UI thread, so it is bound
	 * to the main looper and every dialog or view change it makes happens there. Some callers use
	 * the literal codes 3 and 4 instead of the names below.
	 */
	class MyHandler extends Handler {
		private static final int MSG_ID_SHOW_PLAY=9;
		private static final int MSG_ID_SHOW_PAUSE=8;
		private static final int MSG_ID_DISMISS_MYDIALOG=7;
		private static final int MSG_SHOW_MYDIALOG=6;
		private static final int MSG_ID_HIDE_PROGRESS=4;
		private static final int MSG_ID_SHOW_MYDIALOG=3;
		private static final int MSG_ID_NOTIFY_DATASET_CHANGE=2;
		private static final int MSG_ID_END_DOWNLOAD=1;
		private static final int MSG_ID_ERROR=-1;
		private static final int MSG_ID_END_ERROR_DOWNLOAD=-2;

    	public MyHandler() {
    	}
    	private void notifyDataSetChanged(){
    		Message message=new Message();
    		message.what=MSG_ID_END_DOWNLOAD;
    		this.sendMessage(message);
    	}
    	private void showMyDialog(){
    		this.sendEmptyMessage(MSG_SHOW_MYDIALOG);
    	}
    	private void dismissMyDialog(){
    		this.sendEmptyMessage(MSG_ID_DISMISS_MYDIALOG);
    	}
    	@Override
    	public void handleMessage(Message msg) {
    	    switch (msg.what) {
				// Runs only while the download dialog exists; it closes the dialog, shows a toast
				// and starts the set-as step.
				case MSG_ID_END_DOWNLOAD:
					if(dialog!=null){
						dialog.dismiss();
						Toast toast=Toast.makeText(RingLibraryActivity.this, R.string.tip_download_end,2000);
						toast.setGravity(Gravity.BOTTOM, 0, 0);
						toast.show();
						DownloadFinished();
					}
					break;
				case MSG_ID_NOTIFY_DATASET_CHANGE:
					updateAdapter();
					break;
				case MSG_ID_HIDE_PROGRESS:
					if(mStreamingProgressDlg!=null)mStreamingProgressDlg.dismiss();
					break;
	            case MSG_ID_SHOW_MYDIALOG:
	            	if(mStreamingProgressDlg!=null)mStreamingProgressDlg.show();
	            	break;
	            case MSG_SHOW_MYDIALOG:
	            	// Shown only while a download is active; msg.obj is the progress text, such as
	            	// "45%".
	            	if(dialog!=null && bIndownload){
	            		dialog.setMessage("Loading "+msg.obj);
	            		dialog.show();
	            	}
	            	break;
	            case MSG_ID_END_ERROR_DOWNLOAD:
	            	dialog.dismiss();
	            	break;
	            case MSG_ID_SHOW_PLAY:
	            	// Swaps the row's buttons while holding the list view's lock.
	            	synchronized(mLvRing){
	            		((ViewHolder)msg.obj).btn_pause.setVisibility(View.GONE);
	            		((ViewHolder)msg.obj).btn_play.setVisibility(View.VISIBLE);
	            	}
	            	break;
	            case MSG_ID_SHOW_PAUSE:
	            	synchronized(mLvRing){
	            		((ViewHolder)msg.obj).btn_pause.setVisibility(View.VISIBLE);
	            		((ViewHolder)msg.obj).btn_play.setVisibility(View.GONE);
	            	}
	            	break;
	            // Falls through into MSG_ID_ERROR, which only breaks.
	            case MSG_ID_DISMISS_MYDIALOG:
	            	if(dialog!=null)dialog.dismiss();
	            case MSG_ID_ERROR:
	            	break;
	            default:
    	    }
	        super.handleMessage(msg);
    	}
	}
	
	/**
	 * doInBackground only launches the downloader and a watcher thread, then returns at once; the
	 * watcher reports progress every 200 ms through the handler.
	 */
	class QueryImgTask extends AsyncTask<String, Integer,Object> { 
		// called directly from the download watcher thread, not through publishProgress
        protected void onProgressUpdate(int progress){
           		// Once the download has been cancelled, this closes the dialog instead of posting
           		// more progress.
           		if(!bIndownload){
           			dialog.dismiss();
           		}else{
		        	Message m=new Message();
	            	m.what=MyHandler.MSG_SHOW_MYDIALOG;
	            	m.obj=progress+"%";
	            	myHandler.sendMessageDelayed(m,0);
           		}
        }
        @Override
        protected Object doInBackground(String ... params) {
        		bIndownload=true;
        		String strTempDir=Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)?
        							"/sdcard/ThirdRing/tmp/":"/data/ThirdRing/tmp/";
	    		// params[0] is the source URL, params[1] the destination path and params[2] the
	    		// downloader thread count.
	    		final int ithreadnum=Integer.parseInt(params[2]);
	    		System.out.println(params[0]);
	    		System.out.println(params[1]);
	    		System.out.println(strTempDir);
	    		final String strObj=params[1];
	    		final MultiDownloadNew multiDownload=new MultiDownloadNew(ithreadnum,params[0],params[1],strTempDir);
	    		synchronized(mThreadsList){
	    			mThreadsList.add(multiDownload);
	    		}
	    		multiDownload.start();
	    		myHandler.sendMessage(myHandler.obtainMessage(MyHandler.MSG_SHOW_MYDIALOG,"0%"));
	    		Thread tdDownload=new Thread(new Runnable(){
	    			@Override
					public void run(){
	    				new Date().getTime();
		    			// The loop ends when the downloader reports 100 percent or when cancel
		    			// clears bIndownload. An interrupt posts MSG_ID_ERROR, which the handler
		    			// ignores, and the loop goes on.
		    			while(multiDownload.getPercntInt()<100 && bIndownload){
		    				try {
								Thread.sleep(200);
								onProgressUpdate(multiDownload.getPercntInt());
							} catch (InterruptedException e) {
								Message m=new Message();
		        				m.what=MyHandler.MSG_ID_ERROR;
		        				myHandler.sendMessage(m);
							}
		    			}
		    			final Message m=new Message();
		    			// Success needs both a full 100 percent and no cancel; any other exit
		    			// posts MSG_ID_END_ERROR_DOWNLOAD.
		    			if(multiDownload.getPercntInt()==100 && bIndownload){
		    				m.what=MyHandler.MSG_ID_END_DOWNLOAD;
		    				m.obj=strObj;
		    			}else{
		    				m.what=MyHandler.MSG_ID_END_ERROR_DOWNLOAD;
		    				dialog.dismiss();
		    			}
		    			myHandler.sendMessage(m);
	    			}
	    		});
	    		tdDownload.start();
	    		return true;	    		
         }
    }

	/**
	 * Plays the URL set by setMP3 through the shared player. The order reset, setDataSource,
	 * prepare, start follows MediaPlayer's state rules, because a data source can be set only from
	 * the idle state.
	 */
	class MyPlayerThread extends Thread {
		private String mstrMP3;

		public MyPlayerThread() {
		}

		public void setMP3(String strmp3) {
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
				mCurPlayPos=-1;
				mLastPausePos=-1;
				myHandler.sendEmptyMessage(MyHandler.MSG_ID_HIDE_PROGRESS);
				myHandler.sendEmptyMessage(MyHandler.MSG_ID_NOTIFY_DATASET_CHANGE);
			}
		}
	}

	/**
	 * Row count and items come from the current page slice, so notifyDataSetChanged rebinds rows
	 * after any page or play-state change.
	 */
	class MyAdapter extends BaseAdapter {
		private ViewHolder holder;
		public MyAdapter(){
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
			// Recycled rows keep their ViewHolder in the view tag, so views are looked up only
			// once per inflated row.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(RingLibraryActivity.this).inflate(R.layout.rings_library_item, null);
				holder.iv_img = (ImageView) convertView.findViewById(R.id.iv_ico);
				holder.tv_title = (TextView) convertView.findViewById(R.id.tv_ring_title);
				holder.tv_length = (TextView) convertView.findViewById(R.id.tv_ring_length);
				holder.tv_size=(TextView)convertView.findViewById(R.id.tv_ring_size);
				holder.btn_play=(ImageButton)convertView.findViewById(R.id.btn_play);
				holder.btn_pause=(ImageButton)convertView.findViewById(R.id.btn_pause);
				holder.btn_download=(ImageButton)convertView.findViewById(R.id.btn_download);
	            convertView.setTag(holder);
			}else {
	            holder=(ViewHolder)convertView.getTag();
	        }
			final Protocals.CategoryInfo mItem=(Protocals.CategoryInfo)getElement(position);
			if(mItem!=null){
				holder.tv_title.setText(mItem.strname);
				holder.tv_length.setText(mResources.getString(R.string.txt_fileduration)+": "+mItem.strduration+"s");
				holder.tv_size.setText(mResources.getString(R.string.txt_filesize)+": "+mItem.strSize+"kb");
				// Listeners are attached again on every bind because recycled rows move to new
				// positions.
				holder.btn_download.setOnClickListener(new buttonListener(holder,position));
				// Only the row matching mCurPlayPos shows its pause button; every other row shows
				// play.
				if (mCurPlayPos!=position){
					holder.btn_play.setVisibility(View.VISIBLE);
					holder.btn_play.setOnClickListener(new buttonListener(holder,position));
					holder.btn_pause.setVisibility(View.GONE);
				}else{
					holder.btn_play.setVisibility(View.GONE);
					holder.btn_pause.setVisibility(View.VISIBLE);
					holder.btn_pause.setOnClickListener(new buttonListener(holder,position));
				}
			}
			return convertView;
		}

    	
		/**
		 * Keeps the holder and position captured when the row was bound.
		 */
		class buttonListener implements View.OnClickListener {
			private ViewHolder viewHolder;
			private int position;

			public buttonListener(ViewHolder vh,int pos) {
				viewHolder = vh;
				this.position=pos;
			}

			@Override
			public void onClick(View v) {
				int vid=v.getId();
				Log.v("newinfo","____________ onClick  .vid = "+vid+" position = "+position);
				// This compares against the adapter's last bound holder, not viewHolder. Every row
				// is inflated from the same layout, so the button ids match for any row.
				if(vid==holder.btn_play.getId()){//播放
					// Marks the row, refreshes the list, records the URL, shows the streaming
					// dialog with message 3 and starts playback.
					mCurPlayPos=position;
					updateAdapter();
					Protocals.CategoryInfo mItem=(Protocals.CategoryInfo)getElement(position);
					mStrCurFile=mResources.getString(R.string.url_root)+"/"+mList.strparentdir+"/"+mItem.strname;
					updateView();
					myHandler.sendEmptyMessage(MyHandler.MSG_ID_SHOW_MYDIALOG);
					onPlay(viewHolder,position);	//播放
				}else if(vid==holder.btn_pause.getId()){//暂停
					// Recording the paused row lets the next play on that same row resume instead
					// of reloading.
					mCurPlayPos=-1;
					mLastPausePos=position;
					updateAdapter();
					updateView();
					onPause(viewHolder,position);
				}else if(vid==holder.btn_download.getId()){
					// Stops any preview first; the recorded URL is read again later by
					// DownloadFinished and the set-as choices.
					mCurPlayPos=-1;
					mLastPausePos=-1;
					if(mMediaPlayer.isPlaying()){
						mMediaPlayer.stop();
					}
					mMediaPlayer.reset();
					updateAdapter();
					Protocals.CategoryInfo mItem=(Protocals.CategoryInfo)getElement(position);
					mStrCurFile=mResources.getString(R.string.url_root)+"/"+mList.strparentdir+"/"+mItem.strname;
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
	
	//设置listView，修改listview的高度。这个是设置通用的，只要这个listview是没有定义高度(height="??px")就可以了。
	public void setListViewHeightBasedOnChildren(ListView listView){
        // Sums the measured height of every item view the adapter builds, plus the dividers
        // between them. For example, 3 rows of 60 px with a 1 px divider give 182. The list view
        // needs layout params, and it needs an adapter, or the method returns early.
        ListAdapter listAdapter=listView.getAdapter();
        if (listAdapter==null){
            return;
        }
        
        int totalHeight=0;
        for (int i=0;i<listAdapter.getCount();i++){
            View listItem=listAdapter.getView(i,null,listView);
            listItem.measure(0,0);//如果不执行这一句，下面的listitem.getMeasuredHeight()的值总是0.
            totalHeight+=listItem.getMeasuredHeight();//getMeasuredHeight()：返回值表示视图分配到的尺寸。
        }
        
        ViewGroup.LayoutParams params=listView.getLayoutParams();
        params.height=totalHeight+(listView.getDividerHeight()*(listAdapter.getCount()-1));
        listView.setLayoutParams(params);
    }
	
	/**
	 * Runs a full refresh; callers invoke run() directly, so it executes on the caller's thread.
	 */
	class LocalRunnable implements Runnable{
		@Override
		public void run() {
			refreshListView();
		}
	}
	
	public void resetListView(){
		updateAdapter();
	}
	
	/**
	 * Uses the same local path as DownloadFinished and returns RingUtil's result.
	 */
	private boolean addAndSetRingtone(String fullpath, int type){
		String strFileName=RingUtil.getRootPath()+"/ThirdRing/Audio/";
		strFileName+=fullpath.substring(fullpath.lastIndexOf('/')+1);
		boolean isOk = RingUtil. setRingtone(this, strFileName, type);
		
		return isOk ;
	}
	
	/**
	 * Builds a MediaStore row for the file and sets the flag for the given type; any other type
	 * sets no flags. Rows with the same path are deleted before the insert so no duplicate row is
	 * left. The method returns null on any exception.
	 */
	private Uri addRingtone_old(String fullpath, int type){
		Uri resultUri = null;
		try {
			File k = new File(fullpath); // path为文件的绝对路径
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, k.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, k.getName() );
			values.put(MediaStore.MediaColumns.SIZE, k.length());
			values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp3");
			if(type==RingtoneManager.TYPE_ALARM){
				values.put(MediaStore.Audio.Media.IS_ALARM,true);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION,false);
				values.put(MediaStore.Audio.Media.IS_RINGTONE,false);
				values.put(MediaStore.Audio.Media.IS_MUSIC,false);
				
			}else if(type==RingtoneManager.TYPE_NOTIFICATION){
				values.put(MediaStore.Audio.Media.IS_ALARM,false);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION,true);
				values.put(MediaStore.Audio.Media.IS_RINGTONE,false);
				values.put(MediaStore.Audio.Media.IS_MUSIC,false);
			}else if(type==RingtoneManager.TYPE_RINGTONE){
				values.put(MediaStore.Audio.Media.IS_ALARM,false);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION,false);
				values.put(MediaStore.Audio.Media.IS_RINGTONE,true);
				values.put(MediaStore.Audio.Media.IS_MUSIC,false);
			}
			//get new audio uri
			Uri newUri = MediaStore.Audio.Media.getContentUriForPath(k.getAbsolutePath());
			String pathspec = k.getAbsolutePath();
			getContentResolver().delete(newUri, MediaStore.MediaColumns.DATA
                    + "=?", new String[]{pathspec});
			Uri uri = getContentResolver().insert(newUri, values);
			resultUri = uri;
		} catch (Exception e) {
		}
		
		return resultUri ;
	}
	
	/**
	 * Turns the remote URL into the local saved path, then looks up its MediaStore row.
	 */
	private void setContactRingtoneEx(String strmp3){
		Log.v("newinfo", "strFile = "+strmp3);
		String strFileName=RingUtil.getRootPath()+"/ThirdRing/Audio/";
		strFileName+=strmp3.substring(strmp3.lastIndexOf('/')+1);
		Log.v("newinfo","strMP3 = "+strFileName);
		setContactRingtone(strFileName);
	}
	
	/**
	 * Looks the file up in MediaStore first with "/mnt" prefixed to the path, then by the plain
	 * path. It reads the first column as the row id and opens ChooseContactActivity with that
	 * row's content URI.
	 */
	private  void setContactRingtone(String strFile){
		Log.v("newinfo", "strFile = "+strFile);
		Intent intent=new Intent();
		Cursor cursor1 = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,MediaStore.Audio.Media.DATA+"=?", new String[]{"/mnt"+strFile}, null);
	    if(cursor1.getCount()>0) {
            cursor1.moveToFirst();
            int id = cursor1.getInt(0);
            cursor1.close();
            Uri localUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id+""); 
            intent.setData(localUri); 
            intent.setClass(this, ChooseContactActivity.class);
            startActivity(intent);
	    }else{
	        cursor1.close();
	        Cursor cursor =  getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,MediaStore.Audio.Media.DATA+"=?", new String[]{strFile}, null);
		    if(cursor.getCount()>0){ 
			    cursor.moveToFirst();
			    int id = cursor.getInt(0);
			    cursor.close();
			    Uri localUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id+""); 
			    intent.setData(localUri); 
			    intent.setClass(this, ChooseContactActivity.class);
			    startActivity(intent);
		    } else{
		        // Reached when neither path is indexed yet, for example before the scan requested
		        // in DownloadFinished has finished.
		        cursor.close();
		        String strMsg="File synconization ongoing and please try again!";
			    Toast.makeText(this, strMsg,Toast.LENGTH_LONG).show();
		    }
		}
	}
	
	/**
	 * Same lookup as setContactRingtone, except that when no row is found it also reopens the
	 * set-as dialog.
	 */
	private void setContactRingtone1(String strFile){
		Log.v("RingLib", "strFile = "+strFile);
		Intent intent=new Intent();
		Cursor cursor1 = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,MediaStore.Audio.Media.DATA+"=?", new String[]{"/mnt"+strFile}, null);
	    if(cursor1.getCount()>0) {
            cursor1.moveToFirst();
            int id = cursor1.getInt(0);
            cursor1.close();
            Uri localUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id+""); 
            intent.setData(localUri); 
            intent.setClass(this, ChooseContactActivity.class);
            startActivity(intent);
	    }else{
	        cursor1.close();
	        Cursor cursor =  getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,MediaStore.Audio.Media.DATA+"=?", new String[]{strFile}, null);
		    if(cursor.getCount()>0){ 
			    cursor.moveToFirst();
			    int id = cursor.getInt(0);
			    cursor.close();
			    Uri localUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id+""); 
			    intent.setData(localUri); 
			    intent.setClass(this, ChooseContactActivity.class);
			    startActivity(intent);
		    } else{
		        cursor.close();
		        String strMsg="File synconization ongoing and please try again!";
			    Toast.makeText(this, strMsg,Toast.LENGTH_LONG).show();
			    this.startdialog();
		    }
		}
	}
	
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event){ 
		// Back stops downloads and playback before the default handling closes the activity.
		if(keyCode==KeyEvent.KEYCODE_BACK){ 
			stopAllThreads();
			if(mMediaPlayer.isPlaying()){
				mMediaPlayer.stop();
			}
			mMediaPlayer.reset();
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public boolean onSearchRequested(){
		Intent intent=new Intent();
		intent.setClass(this, MyLibrary.class);
		intent.setAction(Intent.ACTION_SEARCH);
		this.startActivity(intent);
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds one item with id 0x01, the id that onOptionsItemSelected checks.
		int iOrder=Menu.NONE;
		int iMenuItem=0x01;
		menu.add(iOrder,iMenuItem++,1,R.string.btn_search).setIcon(R.drawable.search);;
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		// Only id 0x01 is handled; the method returns true for every item.
		switch(item.getItemId()){
			case 0x01:	//search
				this.onSearchRequested();
				break;
		}
		return true;
	}
}
