/*
 * Shows one remote category of rings as a paged list of ten rows, and lets the user stream a
 * preview, pause it, download the ring and then use it as a ringtone, alarm, notification or
 * contact ring. The list comes from Protocals.getCategoryInfos for the "currentdir" address in the
 * launching intent. miPageIndex picks a ten-item window of that list, and the page buttons,
 * updateView and the adapter all read that same index. One MediaPlayer is shared by click
 * handlers, a worker thread and the lifecycle callbacks, and mCurPlayPos and mLastPausePos record
 * which row is playing or was paused. Downloads run through QueryImgTask and MultiDownloadNew, and
 * every dialog change is posted to MyHandler as a numbered message.
 */
package com.solsaren.galaxy;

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
import com.ralvilin.util.Protocals.CategoryInfo;
import com.ralvilin.util.RingUtil;
import com.solsaren.EffectCar.ChooseContactActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * Owns the player, the paging state and both progress dialogs, and everything in it runs through
 * the UI thread's MyHandler.
 */
public class RingLibraryActivity extends Activity{
    private AdView adView;
    private AdView adView1;
    /**
     * Rows per page. calcTotalPages uses it, but getSize and getElement write out the same 10, so
     * changing the page size means changing all three.
     */
    private static final int NUMPERPAGE = 10; //每页列表项
    private ProgressDialog dialog;
    private ListView mLvRing;
    private ImageButton mBtnPrev_top;
    private ImageButton mBtnNext_top;
    private ImageButton mBtnPrev_bottom;
    private ImageButton mBtnNext_bottom;
    private Resources mResources;
    /**
     * False until the first onResume, which follows onCreate. It lets that first onResume skip a
     * second list load right after onCreate has already done one.
     */
    private boolean mbResume = false;
    /**
     * True while a download runs. QueryImgTask sets it and the download dialog's cancel button
     * clears it. The monitor thread polls it to know when to stop, and message 6 shows the dialog
     * only while it is true.
     */
    private boolean bIndownload = false;
    /**
     * Remote URL of the last ring played or downloaded. DownloadFinished, startdialog and the
     * ringtone setters take the part after its last '/' as the local file name.
     */
    private String mStrCurFile;
    /**
     * Category address from the intent extra "currentdir", passed to getCategoryInfos on every
     * reload.
     */
    private String mCurURL;
    /**
     * Running downloads, kept so stopAllThreads can stop them. The type is Thread, but
     * stopAllThreads casts every entry to MultiDownloadNew.
     */
    private ArrayList<Thread> mThreadsList = new ArrayList<Thread>();
    /**
     * Page-relative row of the paused ring, or -1. When play is pressed on a row equal to it,
     * play() resumes instead of loading again.
     */
    private int mLastPausePos = -1;
    /**
     * Page-relative row of the ring that is playing or loading, or -1. getView shows the pause
     * button only on that row.
     */
    private int mCurPlayPos = -1;
    /**
     * Zero-based page on screen, covering items miPageIndex*10 to miPageIndex*10+9 of mList.list.
     */
    private int miPageIndex = 0;
    private int miPageTotal = 0;
    private MyAdapter mAdapter = new MyAdapter();
    private MediaPlayer mMediaPlayer = new MediaPlayer();
    private ProgressDialog mStreamingProgressDlg;
    private LocalRunnable runnable = new LocalRunnable();
    /**
     * The whole category result. getRings replaces it on every page change and every reload.
     */
    private Protocals.MyInfo mList = null;
    /**
     * Built while the activity is constructed on the main thread, so its messages run there even
     * when sent from playback and download threads.
     */
    private MyHandler myHandler = new MyHandler();
    
    /**
     * Caches the views of one inflated row, stored as the row's tag, so getView can refill a
     * recycled row without looking its views up again.
     */
    public final class ViewHolder {
        public ImageView iv_img;
        public ImageButton btn_play;
        public ImageButton btn_download;
        public ImageButton btn_pause;
        public TextView tv_title;
        public TextView tv_length;
        public TextView tv_size;
}
 //进入界面  
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rings_library);
// Create an ad
        adView = new AdView(this, AdSize.BANNER, "YOUR_TOP_AD_UNIT_ID");
        RelativeLayout adLayout1 =(RelativeLayout)findViewById(R.id.gridview_layout_top);
        adLayout1.addView(adView);
        adView.loadAd(new AdRequest());
        
// Create an ad
        adView1 = new AdView(this, AdSize.BANNER, "YOUR_BOTTOM_AD_UNIT_ID");
        RelativeLayout adLayout2=(RelativeLayout)findViewById(R.id.gridview_layout_bot);
        adLayout2.addView(adView1);
        adView1.loadAd(new AdRequest());

        mResources = getResources();
        // Needs the launching intent to carry extras with a "currentdir" string, which is the only
        // source of the list address.
        mCurURL = this.getIntent().getExtras().getString("currentdir");
        System.out.println("mCurURL="+mCurURL);
        // initView must run before the list load below, because getRings measures mLvRing and
        // updateView changes the page buttons.
        initView();
        
        // The set joins a 100 ms fade-in and a 1500 ms slide down from one list height above.
        // startAnimation below is given animation, which by then holds only the slide.
        AnimationSet set = new AnimationSet(true);
        Animation animation = new AlphaAnimation(0, 1);    //fade in
        animation.setDuration(100);                        //determinse the playtime
        set.addAnimation(animation);                       //add effect
        animation = new TranslateAnimation(                //slide in from above
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f
        );
        animation.setDuration(1500);

        set.addAnimation(animation);
       View lvPluginContent1 = (View) findViewById(R.id.lv_rings);//获取子视图
        lvPluginContent1.startAnimation(animation);//开始显示动画效果
       
        // Loads the first page on the UI thread through refreshListView. Any exception shows an
        // error toast; if mList stays null, getSize gives 0 and the list is empty.
        try {
            runnable.run();
        }
        catch (Exception e) {
            Toast.makeText(this, "error", Toast.LENGTH_SHORT).show();
        }
        
     }
    @Override
    protected void onDestroy(){
        bIndownload = false;
        stopAllThreads();
        dialog.dismiss();
        // Stops a playing track before release, because the player cannot be used after release.
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }
        mMediaPlayer.release();
        adView.destroy();
        adView1.destroy();
        super.onDestroy();
    }
 
//进入后台时
    @Override
    protected void onStop() { 
        super.onStop(); 
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.reset();
            mCurPlayPos = -1;
            mLastPausePos = -1;
        }
    }
 //跳转后返回时   
    @Override
    protected void onResume() {
        // The first onResume comes right after the load in onCreate, so it only sets the flag.
        // Later returns reload the list and send 4 to close any streaming dialog.
        if (mbResume) { 
            try {
                runnable.run();
            }
            catch (Exception e) {
                Toast.makeText(this, "error", Toast.LENGTH_SHORT).show();
            }
        	myHandler.sendEmptyMessage(4);
        }
        else
            mbResume = true;
        super.onResume();
    }
  
   
    
    /**
     * Reloads the category, fixes the page index and buttons, then redraws the rows. The order
     * matters: updateView reads the miPageTotal that getRings sets, and the adapter reads the
     * index that updateView may pull back.
     */
    protected synchronized void refreshListView() {
        getRings();
        updateView();
        updateAdapter();
    }
    
    /**
     * Wires the page buttons, the list, the download and streaming dialogs and the player
     * listeners. It must run once, before any list load.
     */
    private void initView(){
        mBtnPrev_top = (ImageButton) findViewById(R.id.btn_prev);//上一个
        mBtnNext_top = (ImageButton) findViewById(R.id.btn_next);//下一个
        mBtnPrev_bottom = (ImageButton) findViewById(R.id.btn_prev1);//上一个
        mBtnNext_bottom = (ImageButton) findViewById(R.id.btn_next1);//下一个

        mLvRing = (ListView) findViewById(R.id.lv_rings);
        mLvRing.setAdapter(mAdapter);
     // 上面的上一个按钮
        mBtnPrev_top.setOnClickListener(new View.OnClickListener(){

            // Paging stops the preview and clears both row markers, because row indices are per
            // page and would otherwise point at a row on the new page.
            public void onClick(View arg0) {
				if (mMediaPlayer.isPlaying()) {
				    mMediaPlayer.stop();
				}
				mMediaPlayer.reset();
				
              mCurPlayPos = -1;
                mLastPausePos = -1;
                // No lower bound is checked here, because updateView hides both previous buttons
                // on page 0.
                miPageIndex--;
                getRings();
                updateView();
                updateAdapter();
            }
            
        });
        
     // 上面的下一个按钮
        mBtnNext_top.setOnClickListener(new View.OnClickListener(){

            public void onClick(View arg0) {
            	if (mMediaPlayer.isPlaying()) {
            	    mMediaPlayer.stop();
            	}
				mMediaPlayer.reset();
            	
             
                mCurPlayPos = -1;
                mLastPausePos = -1;
                // No upper bound is checked here. updateView hides next on the last page and pulls
                // an index equal to miPageTotal back by one.
                miPageIndex++;
                getRings();
                updateView();
                updateAdapter();
            }
            
        });
        // 下面的上一个按钮
        mBtnPrev_bottom.setOnClickListener(new View.OnClickListener(){

            public void onClick(View arg0) {
            	if (mMediaPlayer.isPlaying()) {
            	    mMediaPlayer.stop();
            	}
				mMediaPlayer.reset();
            	
                // Same steps as the top previous button.
                mCurPlayPos = -1;
                mLastPausePos = -1;
                miPageIndex--;
                getRings();
                updateView();
                updateAdapter();
                updateAdapter();
            }
            
        });
     // 下面的下一个按钮
        mBtnNext_bottom.setOnClickListener(new View.OnClickListener(){

            public void onClick(View arg0) {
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
        
        
        // Tapping a row does nothing. All actions come from the play, pause and download buttons
        // inside each row.
        mLvRing.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            public void onItemClick(AdapterView parent, View view,
                    int position, long id) {
                
            }
            
        });
        // Download progress dialog. Message 6 shows it with a "Loading" text, and messages 1, -2
        // and 7 close it.
        dialog=new  ProgressDialog(this);
        
        dialog.setButton(getString(R.string.btn_cancel), 
         new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// Clearing the flag ends the monitor loop in QueryImgTask, which then reports -2.
            	// stopAllThreads asks the download threads themselves to stop.
            	bIndownload = false; 
            	stopAllThreads();//停止线程
            }
        });
  
        //播放时弹出的Dialog
        mStreamingProgressDlg = new ProgressDialog(this);
        // Indeterminate dialog that message 3 shows while a preview buffers and message 4 hides.
        mStreamingProgressDlg.setTitle(R.string.mStreaming_title);
        mStreamingProgressDlg.setMessage(getString(R.string.mStreaming_message));
        mStreamingProgressDlg.setIndeterminate(true);
        mStreamingProgressDlg.setCancelable(true);
        mStreamingProgressDlg.setButton(getString(R.string.stop), 
        new DialogInterface.OnClickListener() { 
            public void onClick(DialogInterface dialog, int which) {
            	 // Stop clears both markers, so the next play of any row loads from the start
            	 // instead of resuming.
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
        
        // When a track ends, the streaming dialog closes and the player is reset to idle. Both
        // markers are cleared so the redraw shows play buttons and replaying the same row starts a
        // new load.
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){  
        	public void onCompletion(MediaPlayer a_mp){  
        		try {    
        	myHandler.sendEmptyMessage(4);

        mCurPlayPos = -1;
        mLastPausePos = -1;
        mMediaPlayer.reset();
        updateAdapter();
        		
            }  

            catch(Exception e) {
            }

        
    }  
        	});

        	// Hides the streaming dialog once the stream reports 100 percent buffered. Lower
        	// percentages are ignored.
        	mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener(){

                	public void onBufferingUpdate(MediaPlayer arg0, int arg1) {
                		if(arg1==100){
                			
                			myHandler.sendEmptyMessage(4);
                			}
                	}
                	});
        
   }
    
   
    /**
     * Makes the list call getCount and getView again, which read mCurPlayPos and miPageIndex
     * afresh.
     */
    private void updateAdapter() {//更新页面
        mAdapter.notifyDataSetChanged();//强制更新页面
    }
    private void updateView() {//更新界面按钮
    	// mList must be non-null here, because the log line reads its size.
    	Log.e("ringlog", "curpageindex="+miPageIndex+", totalpageindex="+miPageTotal+", size="+mList.list.size());
        
    	// Pulls back an index one past the last page, for example total 3 and index 3 becomes 2.
    	// It steps back only once, and a total of 0 leaves index 0 as it is.
    	if(miPageIndex >= miPageTotal && miPageIndex > 0)
    		miPageIndex --;
    	
    	// Previous shows on any page after the first, and next on any page before the last. With 3
    	// pages, page 0 shows only next, page 1 shows both and page 2 shows only previous.
    	if(miPageIndex <= 0){
    		mBtnPrev_top.setVisibility(View.GONE);
            mBtnPrev_bottom.setVisibility(View.GONE);
    	}
    	else {
    		mBtnPrev_top.setVisibility(View.VISIBLE);
            mBtnPrev_bottom.setVisibility(View.VISIBLE);
    	}
    		
    		
 
        
    	if(miPageIndex < miPageTotal - 1){
    		mBtnNext_top.setVisibility(View.VISIBLE);
            mBtnNext_bottom.setVisibility(View.VISIBLE);
    	}
    	else{
    		mBtnNext_top.setVisibility(View.GONE);
            mBtnNext_bottom.setVisibility(View.GONE);
    	}
            

    }
    /**
     * Ceiling division: 23 items give 23/10 = 2 plus a remainder, so 3 pages; 20 items give 2, and
     * 0 items give 0.
     */
    private int calcTotalPages(int iListSize) {//一共有多少页面
        int num = iListSize / NUMPERPAGE;
        if (iListSize % NUMPERPAGE != 0)
            num++;
        return num;
    }    
    /**
     * Calls stopRun only on threads that are still alive, then empties the list whether or not
     * they have finished stopping.
     */
    public void stopAllThreads() {
        MultiDownloadNew tmpThread = null;
        synchronized (mThreadsList) {
            for (int i=0; i<mThreadsList.size(); i++) {//暂停所有的线程
                tmpThread = (MultiDownloadNew) mThreadsList.get(i);
                if (tmpThread == null)
                    continue;
                if (tmpThread.isAlive())
                    tmpThread.stopRun();
            }
            mThreadsList.clear();//删除所有线程
        }
    }
    /**
     * Runs on the UI thread from message 1. It rebuilds the local path from RingUtil.getRootPath()
     * plus the file name of mStrCurFile, so a URL ending in /a.mp3 gives
     * <root>/ThirdRing/Audio/a.mp3. It then asks the media scanner to index that file, so the
     * MediaStore lookups in the ringtone setters can find it.
     */
    public void DownloadFinished() {//下载结束
        String filename = RingUtil.getRootPath() + "/ThirdRing/Audio/";
        filename += mStrCurFile.substring(mStrCurFile.lastIndexOf('/') + 1);
        
        Uri contentUri = Uri.parse("file://" + filename);
          
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri));
        startdialog();
    }
    /**
     * Offers the four uses of the finished file. Items 0 to 2 map to the RingtoneManager type
     * constants, and item 3 leads to the contact path.
     */
    private void startdialog(){
    	String szTitle = getResources().getString(R.string.title_download_end);
		AlertDialog.Builder localBuilder = new AlertDialog.Builder(this).setTitle(szTitle);
		final CharSequence[] items = { getResources().getString(R.string.menu_ringtone), 
				getResources().getString(R.string.menu_alarm),
				getResources().getString(R.string.menu_notification), 
				getResources().getString(R.string.menu_contact_ring) };
		localBuilder.setItems(items, new  DialogInterface.OnClickListener() {
		 
			public void onClick(DialogInterface dialog,
					int which) {
				switch (which) {
				case 0:
					addAndSetRingtone(mStrCurFile,  RingtoneManager.TYPE_RINGTONE);
					break;
				case 1:
					addAndSetRingtone(mStrCurFile,  RingtoneManager.TYPE_ALARM);
					break;
				case 2:
					addAndSetRingtone(mStrCurFile,  RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setContactRingtoneEx(mStrCurFile);
				}
			}
		});
		AlertDialog localAlertDialog = localBuilder.create();
		localAlertDialog.show();
    }
    /**
     * Clears the old list, fetches the whole category again and recomputes the page count, then
     * resizes the list view to fit the rows of the current page.
     */
    protected void getRings() {//获取铃声信息
    	System.out.println("getrings......");
        if (mList != null) {
            if (mList.list.size() > 0)
                mList.list.clear();//将铃声列表清空
        }

            Protocals ps = Protocals.getInstance(mResources);
            mList = ps.getCategoryInfos(mCurURL);//得到铃声列表
        miPageTotal = calcTotalPages(mList.list.size());//计算页数
      // Runs before updateView, so it measures with the page index as it was before being pulled
      // back.
      setListViewHeightBasedOnChildren(mLvRing);
    }
    
    /**
     * Rows on the current page: 10 on every page but the last. On the last page it is the list
     * size modulo 10, or 10 when the size divides evenly; 23 items leave 3 rows on page 2. A null
     * or empty list gives 0.
     */
    private int getSize() {
        int size = 10;

            if (mList != null) {
                if (mList.list.size() == 0) {
                    size = 0;
                }
                else if (miPageIndex >= miPageTotal-1) {
                    if (mList.list.size() % 10 == 0)
                        size = 10;
                    else
                        size = mList.list.size() % 10;
                }
            }
            else
                size = 0;
        return size;
    }
    
    /**
     * Feeds the current page of mList to mLvRing. Positions are page-relative, 0 to 9, and
     * getElement turns them into list indices.
     */
    class MyAdapter extends BaseAdapter{
    	/**
    	 * Shared by all rows. getView overwrites it with the holder of the row it is binding, and
    	 * button clicks read their ids from it.
    	 */
    	private ViewHolder holder;
        public int getCount() {
            return getSize();
        }

        public Object getItem(int pos) { 
            return getElement(pos);
        }
        
        public long getItemId(int pos) {
            return pos;
        }
        
        /**
         * Reuses a recycled row through its ViewHolder tag and fills in the title, duration and
         * size. It shows play or pause depending on whether this row is mCurPlayPos, and replaces
         * the listeners on every bind so they carry the current position.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {//列表项的内容
        	
          	if(convertView == null){//检测Convert View为空 
			  
			convertView = LayoutInflater.from(RingLibraryActivity.this).inflate(R.layout.rings_library_item, null);
			
	              holder = new ViewHolder();
	              holder.iv_img = (ImageView) convertView.findViewById(R.id.iv_ico);
	            holder.tv_title = (TextView) convertView.findViewById(R.id.tv_ring_title);
	              holder.tv_length = (TextView) convertView.findViewById(R.id.tv_ring_length);
	            holder.tv_size = (TextView) convertView.findViewById(R.id.tv_ring_size);
	            holder.btn_play=(ImageButton) convertView.findViewById(R.id.btn_play);
				holder.btn_pause=(ImageButton) convertView.findViewById(R.id.btn_pause);
	              holder.btn_download = (ImageButton) convertView.findViewById(R.id.btn_download);
	              convertView.setTag(holder);//绑定ViewHolder对象
	          }else{
				  holder = (ViewHolder)convertView.getTag();//取出ViewHolder对象
			          }
          	  CategoryInfo ring = (CategoryInfo) getElement(position);
            // A null ring, at a position past the end of the list, leaves a recycled row showing
            // its earlier contents.
            if (ring != null) {
                holder.tv_title.setText(ring.strname);
               holder.tv_length.setText(mResources.getString(R.string.txt_fileduration) +": "+ring.strduration + "s");
                  holder.tv_size.setText(mResources.getString(R.string.txt_filesize) + ": "+ring.strSize + "kb");
                  
                holder.btn_download.setOnClickListener(new buttonListener(holder, position));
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
         * Keeps the row's holder and page-relative position from bind time, so a click acts on the
         * row as it was bound.
         */
        class buttonListener implements View.OnClickListener{
        	
			private ViewHolder viewHolder;
			private int position;
			public buttonListener(ViewHolder holder, int position) {
				viewHolder = holder;
				this.position = position;
			}
			 public void onClick(View v){
			     
				 int vid = v.getId();
				 Log.v("newinfo", "____________ onClick  .vid = " + vid + " position = " +position);
				 // Compares with ids from the adapter's shared holder. Every row inflates the same
				 // layout, so these ids are the same across rows and only decide which kind of
				 // button was pressed.
				 if( vid == holder.btn_play.getId() )//如果点击的是播放按钮
				 {
					 // Marks this row as playing before the load starts, so the redraw shows its
					 // pause button. Message 3 then shows the streaming dialog, and the load runs
					 // off the UI thread.
					 mCurPlayPos = position;
					 updateAdapter();
		             CategoryInfo ring = (CategoryInfo) getElement(position);
		             // The stream URL joins the url_root string, the list's parent directory and
		             // the ring name with '/'.
		             mStrCurFile = mResources.getString(R.string.url_root) + "/"+mList.strparentdir + "/" + ring.strname;
					 updateView();
					 myHandler.sendEmptyMessage(3);
					 onPlay(viewHolder, position);					 
				 }
				 else if( vid == holder.btn_pause.getId() )//如果点击的是暂停按钮
				 {
					// Remembering the paused row lets the next play on that row resume where it
					// stopped instead of loading again.
					mCurPlayPos = -1;
   					mLastPausePos = position;
					updateAdapter();
					updateView();	
					onPause(viewHolder, position);	
				 }
				 else if( vid == holder.btn_download.getId() )//如果点击的是下载按钮
				 {
					 // A download first stops any preview and clears both markers, so no row keeps
					 // a pause button.
					 mCurPlayPos = -1;
					 mLastPausePos = -1;
						if (mMediaPlayer.isPlaying()) {
						    mMediaPlayer.stop();
						}
						 mMediaPlayer.reset();
					 updateAdapter();
					 CategoryInfo ring = (CategoryInfo) getElement(position);
					 mStrCurFile = mResources.getString(R.string.url_root) + "/"+mList.strparentdir + "/" + ring.strname;
					 onDownload(mStrCurFile);    
				 }
				 
			 }

        }
    }
    
    /**
     * Maps a page-relative row to mList.list, so page 2, row 3 gives index 23. Returns null for
     * rows outside 0 to 9, rows past the end of the list, or when there is no list.
     */
    private Object getElement(int index) {
        if (mList != null && index>=0 && index<10 && (miPageIndex*10+index)<mList.list.size())
            return mList.list.get(miPageIndex*10+index);
        return null;
    }

    /**
     * Message 6 shows the dialog only if bIndownload is already true; doInBackground sets the flag
     * and sends 6 again. The save folder depends on the external storage state, and the URL's last
     * path part is appended, so .../ring.mp3 becomes /sdcard/ThirdRing/Audio/ring.mp3. The task
     * downloads with 3 threads.
     */
    private void onDownload(String filepath) {//下载事件处理
    	myHandler.sendMessage(myHandler.obtainMessage(6, "0%"));//发送给主程序来显示“正在装载”
       QueryImgTask qit = new QueryImgTask();
        String strLoc ;
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED))//如果检测到SD卡存在
            strLoc = "/sdcard/ThirdRing/Audio/";
        else
            strLoc = "/data/ThirdRing/Audio/";
        strLoc += filepath.substring(filepath.lastIndexOf('/')+1);
        qit.execute(filepath, strLoc, String.valueOf(3));//开启新线程
    }
    
    /**
     * Looks the ring up again inside the worker thread and passes its URL to play. position is the
     * page-relative row captured at click time.
     */
    private void onPlay(ViewHolder holder, final int position) {
        new Thread(new Runnable() {
            public void run() {
                CategoryInfo ring = (CategoryInfo) getElement(position);            	
                if (ring != null){
                	 
        			play(mResources.getString(R.string.url_root) + "/"+mList.strparentdir + "/" + ring.strname);
        		
                }
                else {
                    myHandler.sendEmptyMessage(4);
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
     * Message 9 switches this row's pause button back to play on the UI thread. The player pauses
     * on the calling thread and keeps its position for the resume branch in play().
     */
    private void onPause(final ViewHolder holder, final int position) {
    	Message message = new Message();
        message.what = 9;
        message.obj = holder;
        myHandler.sendMessage(message);

    	mMediaPlayer.pause();

    }
    
    /**
     * Runs on the onPlay worker thread. If the clicked row was the last one paused, the streaming
     * dialog closes and the player starts again. Otherwise any other track is stopped and a new
     * load begins.
     */
    private void play(String mp3){
			System.out.println("play mp3=" + mp3);
		
			// mCurPlayPos already holds the clicked row, so this is true only when that row was
			// the last one paused.
			if (mLastPausePos == mCurPlayPos) {//如果是暂停的那一首，继续播放
        	
            myHandler.sendEmptyMessage(4);
        
        	mMediaPlayer.start();

    }
    else {//否则停止上首歌曲
        mLastPausePos = -1;
        if (mMediaPlayer.isPlaying()){
        	 mMediaPlayer.stop();
          mMediaPlayer.reset();      
            }
        // A Thread can be started only once. The first play starts MyPlayerThread; later plays
        // call run() directly, so reset, prepare and start then happen on this onPlay worker
        // thread.
        if (myPlayThread == null) {
            myPlayThread = new MyPlayerThread();
            myPlayThread.setMP3(mp3);

            myPlayThread.start();
        }
        else {
            myPlayThread.setMP3(mp3);
            myPlayThread.run();
        }
        

    }
		
		

    }
    /**
     * Kept between plays so its URL can be swapped with setMP3.
     */
    private MyPlayerThread myPlayThread;
    class MyPlayerThread extends Thread {
        private String mstrMP3;
        public MyPlayerThread() {
            super();

        }
        
        public void setMP3(String mp3) {
            mstrMP3 = mp3;
        }
        
        /**
         * Resets the player to idle, sets the stream and blocks in prepare until it is ready, then
         * starts. If any step throws, the streaming dialog closes and every row shows its play
         * button again.
         */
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
     * 
     * @ClassName: MyHandler
     * @Description: 内部线程间通信
     * 
     */
    class MyHandler extends Handler {
        /**
         * Helpers that post the same codes the rest of the activity sends directly: 6 shows the
         * download dialog, 7 hides it and 1 reports a finished download.
         */
        private void showMyDialog() {
            sendEmptyMessage(6);
        }
        
        private void dismissMyDialog() {
            sendEmptyMessage(7);
        }
        private void notifyDataSetChanged() {
            
            Message msg = new Message();
            msg.what = 1;
            sendMessage(msg);
        }
        
        /**
         * Runs every UI change on the main thread. Codes: 1 download done, -2 download ended
         * without finishing, 2 redraw rows, 3 and 4 show and hide the streaming dialog, 6 show or
         * update the download dialog with msg.obj as its text, 7 hide it, 8 and 9 switch a row to
         * pause or to play.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (dialog != null) {
                        dialog.dismiss();
                        Toast toast = Toast.makeText(RingLibraryActivity.this, R.string.tip_download_end, 2000);

                        toast.setGravity(Gravity.BOTTOM, 0, 0);
                        toast.show();
                        // Called after the toast, so the scan request and the use dialog come once
                        // the download dialog has closed.
                        DownloadFinished();
                    }
                    break;
                case -2:
                    dialog.dismiss();
                    break;
                case 2:
                    updateAdapter();
                    break;

               case 3:
                    if (mStreamingProgressDlg != null)
                        mStreamingProgressDlg.show();
                    break;
                case 4:
                    if (mStreamingProgressDlg != null)
                        mStreamingProgressDlg.dismiss();
                    break;  
                    //加载中
                case 6:
                    // Shown only while bIndownload holds, so a progress message that arrives after
                    // cancel does not reopen the dialog. msg.obj carries the percent text, for
                    // example "42%".
                    if (dialog != null && bIndownload) {
                        String strMsg = "Loading " + msg.obj;
                        dialog.setMessage(strMsg);
                        dialog.show();
                    }
                    break;
                case 7:
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    break;
                
                case 8:
					 // msg.obj must be the ViewHolder of the row to change.
					 synchronized (mLvRing){
						  ViewHolder holder = (ViewHolder)msg.obj;
						  holder.btn_pause.setVisibility(View.VISIBLE);
						  holder.btn_play.setVisibility(View.GONE);
					      }
					break;
					
               case 9:
					 synchronized (mLvRing){
						  ViewHolder holder = (ViewHolder)msg.obj;
						  holder.btn_pause.setVisibility(View.GONE);
						  holder.btn_play.setVisibility(View.VISIBLE);
					      }
					break;
				
                default:
            }
            super.handleMessage(msg);
        }

    }
    
    /**
     * Starts the multi-thread download and a monitor thread, then returns at once. The monitor
     * reports completion through MyHandler, not through onPostExecute.
     */
    class QueryImgTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            String tempPath;
            bIndownload = true;
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED))//如果检测到SD卡存在
                tempPath = "/sdcard/ThirdRing/tmp/";
            else
                tempPath = "/data/ThirdRing/tmp/";
            
            // Expects params[0] as the remote URL, params[1] as the local destination and
            // params[2] as the thread count in a decimal string. The temp folder is chosen by
            // storage state in the same way as the destination.
            int ThreadNum = Integer.parseInt((String)params[2]);//下载的线程数
            System.out.println((String)params[0]);
            System.out.println((String)params[1]);
            System.out.println(tempPath);
            final String strObj = (String)params[1];
            final MultiDownloadNew multiDownload = new MultiDownloadNew(ThreadNum, (String)params[0],(String) params[1],
                    tempPath);//多线程下载
            // Registered before it starts, so a cancel that comes right after can still stop it.
            synchronized (mThreadsList) {
                mThreadsList.add(multiDownload);//把此线程放入队列线程中
            }
            multiDownload.start();//开始下载
            myHandler.sendMessage(myHandler.obtainMessage(6, "0%"));//给自己发送一条信息
            
            // Polls the download every 200 ms until it reports 100 percent or bIndownload is
            // cleared, posting each percent as message 6.
            Thread tdDownload = new Thread(new Runnable() {

                @Override
                public void run() {
                    long timerCount = new Date().getTime();
                    while (multiDownload.getPercntInt() < 100   
                            && bIndownload) {//下载未完成时定时刷新进度
                        try {
                           Thread.sleep(200);
                            onProgressUpdate(multiDownload.getPercntInt());
                        } catch (InterruptedException e) {
                            Message msg2 = new Message();
                            msg2.what = -1;
                            myHandler.sendMessage(msg2);
                        }
                    }
                    Message msg = new Message();
                    // Success needs both 100 percent and no cancel, and then msg.obj carries the
                    // destination path. In any other case the code is -2, which closes the dialog.
                    if (multiDownload.getPercntInt() == 100  && bIndownload//下载完成，向主线程发送信息
                            ) {
                    
                        msg.what = 1;
                        msg.obj = strObj;
                    }
                    else{
                        msg.what = -2;//下载失败，向主线程发送信息
                        dialog.dismiss();
                     }
 
                    myHandler.sendMessage(msg);
                }
            });
            tdDownload.start();
            return true;
        }
        
        /**
         * An overload of its own with an int argument, called directly from the monitor thread
         * rather than through publishProgress. It posts the percent as text for message 6 to show.
         */
        protected void onProgressUpdate(int progress) {
        	if (!bIndownload)
            dialog.dismiss();
            else {
                Message msg = new Message();
                msg.what = 6;
                msg.obj = progress + "%";
                myHandler.sendMessageDelayed(msg, 0);
            }
        }

    }

    /**
     * Wraps refreshListView. run() is called directly, so the reload happens on the calling
     * thread, which in onCreate and onResume is the UI thread.
     */
    class LocalRunnable implements Runnable {
        public void run() {
            refreshListView();
        }
    }

    /**
     * Makes the list tall enough for every row of the current page by measuring each row
     * unconstrained and adding the dividers between them. Three rows of 80 px with a 2 px divider
     * give 240 + 2 * 2 = 244 px.
     */
    public void setListViewHeightBasedOnChildren(ListView listView) {  //每页显示的item的高
        // 获取ListView对应的Adapter
        
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        int totalHeight = 0;
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0); // 计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度 
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        // listView.getDividerHeight()获取子项间分隔符占用的高度
        
        // params.height最后得到整个ListView完整显示需要的高度
        listView.setLayoutParams(params);
    }
     
    public void resetListView() {
        updateAdapter();
    }
    /**
     * Passes the local copy's path, made from the URL's file name under RingUtil.getRootPath(), to
     * RingUtil.setRingtone and returns its result.
     */
    private boolean addAndSetRingtone(String curFile, int type) {
        String loc = RingUtil.getRootPath() + "/ThirdRing/Audio/";
        loc += curFile.substring(curFile.lastIndexOf('/')+1);
        if(RingUtil.setRingtone(RingLibraryActivity.this, loc, type))
        		return true;
        else 
        		return false;
    }
    
    /**
     * Adds a file to MediaStore with flags for one use. For the three types, exactly one of alarm,
     * notification and ringtone is true and music is false; any other type sets none of them. A
     * row with the same path is deleted before the insert so the file appears once. Returns the
     * new URI, or null on any exception.
     */
    private Uri addRingtone_old(String curFile, int type) {
        Uri newUri = null;
        File sdFile = null;   
        ContentValues values = null;   
        try {   
            sdFile = new File(curFile);  
            values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, sdFile.getAbsolutePath());   
            values.put(MediaStore.MediaColumns.TITLE, sdFile.getName());   
            values.put(MediaStore.MediaColumns.SIZE, sdFile.length());   
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");  
            
                if (type == RingtoneManager.TYPE_ALARM) {
                    values.put(MediaStore.Audio.Media.IS_ALARM, true);
                    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                    values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                    values.put(MediaStore.Audio.Media.IS_MUSIC, false);
                }
                else if (type == RingtoneManager.TYPE_NOTIFICATION) {
                    values.put(MediaStore.Audio.Media.IS_ALARM, false);
                    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                    values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                    values.put(MediaStore.Audio.Media.IS_MUSIC, false);
                }
                else if (type == RingtoneManager.TYPE_RINGTONE) {
                    values.put(MediaStore.Audio.Media.IS_ALARM, false);
                    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                    values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                    values.put(MediaStore.Audio.Media.IS_MUSIC, false);
                }
            
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(sdFile.getAbsolutePath());    
            
            String dataMap = sdFile.getAbsolutePath(); 

                getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[] { dataMap });//先删除旧记录再插入
                newUri = getContentResolver().insert(uri, values);  
            
        } catch (Exception e) {   
        }   
        return newUri;   
    }
    /**
     * Maps the remote URL to the local copy the same way addAndSetRingtone does, before looking it
     * up.
     */
    private void setContactRingtoneEx(String curfile) {


        Log.v("newinfo", "strFile = " + curfile);
        String filename = RingUtil.getRootPath() + "/ThirdRing/Audio/";
        filename += curfile.substring(curfile.lastIndexOf('/') + 1);
        Log.v("newinfo", "strMP3 = " + filename);
        setContactRingtone(filename);
        return;
    }
    /**
     * Looks the file up in external MediaStore by path, first with a "/mnt" prefix and then as
     * given. Column 0 of the first match is read as the row id, appended to the audio content URI
     * and handed to ChooseContactActivity. With no match, the user is told to try again.
     */
    private void setContactRingtone(String strFile) {

        Log.v("newinfo", "strFile = " + strFile);
        Intent intent = new Intent();
        
        
        Cursor cursor_1 = getContentResolver().query(   
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,   
                null,
                "_data=?",
                new String[] {
                		"/mnt" + strFile
                }, null); 
        
        if(cursor_1.getCount() > 0){
        	cursor_1.moveToFirst();
        	int index = cursor_1.getInt(0);
        	cursor_1.close();
            Uri uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + index);           
 
            intent.setData(uri);

            intent.setClass(this , ChooseContactActivity.class);
            startActivity(intent); 

        }else {
		        cursor_1.close();
		        Cursor cursor = getContentResolver().query(   
		                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,   
		                null,
		                "_data=?",
		                new String[] {
		                		strFile
		                }, null);              
            

		        if(cursor.getCount() > 0){
		        	cursor.moveToFirst();
		        	int index = cursor.getInt(0);
		        	cursor.close();
		            Uri uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + index);           
		 
		            intent.setData(uri);

		            intent.setClass(this , ChooseContactActivity.class);
		            startActivity(intent); 
		            
		        }
		        else {
		            cursor.close();
		            String szMsg = "File synconization ongoing and please try again!";
		            Toast.makeText(this, szMsg, Toast.LENGTH_LONG).show();
		        }
        }
    }          
    /**
     * Same lookup as setContactRingtone, except that a failed lookup also reopens the use dialog
     * so the user can choose again.
     */
    private void setContactRingtone1(String strFile) {
        Log.v("ringlog", "strFile = " + strFile);
        Intent intent = new Intent();
        
        Cursor cursor_1 = getContentResolver().query(   
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,   
                null,
                "_data=?",
                new String[] {
                		"/mnt" + strFile
                }, null); 
        
        if(cursor_1.getCount() > 0){
        	cursor_1.moveToFirst();
        	int index = cursor_1.getInt(0);
        	cursor_1.close();
            Uri uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + index);           
 
            intent.setData(uri);

            intent.setClass(this , ChooseContactActivity.class);
            startActivity(intent); 

        }else {
	        cursor_1.close();
	        Cursor cursor = getContentResolver().query(   
	                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,   
	                null,
	                "_data=?",
	                new String[] {
	                		strFile
	                }, null);              
        

	        if(cursor.getCount() > 0){
	        	cursor.moveToFirst();
	        	int index = cursor.getInt(0);
	        	cursor.close();
	            Uri uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + index);           
	 
	            intent.setData(uri);

	            intent.setClass(this , ChooseContactActivity.class);
	            startActivity(intent); 
	            
	        }
	        else {
	            cursor.close();
	            String szMsg = "File synconization ongoing and please try again!";
	            Toast.makeText(this, szMsg, Toast.LENGTH_LONG).show();

	            startdialog();
	        }
        }
    }
  
/**
* 监听返回按钮
*/
@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back stops downloads and the preview before the default handling finishes the activity.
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
     * 处理搜索事件
     */
    @Override
    public boolean onSearchRequested() {
        // Opens MyLibrary with ACTION_SEARCH instead of the system search UI. Returning true marks
        // the request as handled.
        Intent searchIntent = new Intent();
        searchIntent.setClass(this, MyLibrary.class);
        searchIntent.setAction(Intent.ACTION_SEARCH);
        startActivity(searchIntent);
        return true;
    }
    /**
     * 创建搜索菜单
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        // One search item, whose id Menu.FIRST is matched in onOptionsItemSelected.
        menu.add(0, Menu.FIRST, Menu.FIRST, R.string.btn_search).setIcon(R.drawable.search);
        
        return super.onCreateOptionsMenu(menu);
    }
    /**
     * Returns true for every selection, including ids that are not handled here.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
    	
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case Menu.FIRST:
                this.onSearchRequested();
                break;
        }
        return true;
    }   
}
