/*
 * Lists the audio files in the ThirdRing/Audio folder under the storage root, newest first and
 * five rows per page, and lets the user play, stop, delete or assign each one as ringtone, alarm,
 * notification or contact ring. onCreate copies bundled assets into storage once, guarded by a
 * marker file, clears leftover zip data, checks the storage state and then loads the list. mList
 * holds every file, while miPageIndex and miPageTotal choose the page that getSize, getElement and
 * setElement map adapter positions onto. Playback runs in a playAudioTask kept in pAudio, which
 * stopRingPlay stops before paging, a new play or a row action. The More button downloads a zip on
 * a background thread and then opens CategoryActivity.
 */
package com.solsaren.Fnpnr;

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
         * Stays false until the first onResume, so the resume that follows onCreate does not
         * reload the list onCreate has just built; every later resume refreshes it.
         */
        private boolean mbResume = false;
	// UI references.

	private static final int NUMPERPAGE = 5; 
	/**
	 * Zero-based page shown in the list; updateView clamps it into 0..miPageTotal-1, or to 0 when
	 * there are no pages.
	 */
	private int miPageIndex = 0; 
	/**
	 * Page count set by getLocalRings through calcTotalPages; for example, 12 files give 3 pages.
	 */
	private int miPageTotal = 0; 
	private ImageButton mBtnPrev;
	private ImageButton mBtnNext;
	private Button mBtnMore;
	private Button mBtnSearch;
	private ListView mLvRing;
        /**
         * Set to true by stopRingPlay and the delete action; MyPlayerRunnable reads it as a
         * request to resume the current source instead of loading mStrCurFile.
         */
        private boolean mbPause = false;
        /**
         * Set when an asset copy fails; InitPackage then skips writing its marker file, so the
         * copy is tried again on the next start.
         */
        private boolean mbReleaseFailed = false;
        /**
         * Holds every file in the folder, not just the visible page; getLocalRings rebuilds it
         * from scratch on each refresh.
         */
        private ArrayList<RingInfo> mList = new ArrayList<RingInfo>(); //内容适配与源获取
        private MyAdapter mAdapter = new MyAdapter();
        /**
         * Absolute path of the row whose play button was pressed last; playAudioTask reads this
         * field on its background thread, not its own argument.
         */
        private String mStrCurFile;
        /**
         * Most recent play task; onPlay replaces it, and it stays non-null after it has been
         * stopped.
         */
        private playAudioTask pAudio;
        /**
         * Used mainly by getCurPlayerDuration to read each row's length, and reset to idle after
         * every read; onDestroy releases it.
         */
        private MediaPlayer mMediaPlayer = new MediaPlayer();
        private MyHandler mHandler = new MyHandler();
        /**
         * Popup for a row's set button; any popup already open is dismissed before a new one is
         * built.
         */
        private QuickActionActivity mQuickAction = null;
        //广告组件
        private AdView adView;
        //进度条
        private ProgressDialog dialog;

        /**
         * Its run() is called directly on the UI thread, not posted, so the list is refreshed
         * before the caller continues.
         */
        private LocalRunnable runnable = new LocalRunnable();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_rings);
                
            //初始化进度窗口
            dialog = new ProgressDialog(this);  
            // Message for the progress dialog that the More button shows and onResume dismisses.
            String strText = getResources().getString(R.string.txt_loading);
            dialog.setMessage(strText);

            //initialize my package
            InitPackage();
            //remove zip file
            String Zipfile = RingUtil.getZipFilePath();
            // More only downloads the zip when it is absent, so deleting it here makes the first
            // More press after each launch fetch a fresh copy.
            FileUtil.delFile(Zipfile);
            // The folder unpacked from that zip under the temp path is cleared too; an IOException
            // from this is only logged.
            String ZipFold = RingUtil.getTempPath() + "ringtone_xml";
            try {
                FileUtil.delAllFile(ZipFold);
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            //创建一个AdView并设置广告单元ID(Ad Unit ID)
            adView = new AdView(this, AdSize.BANNER,"YOUR_AD_UNIT_ID");
            // The banner goes into the top container of the my_rings layout, and an ad is
            // requested straight away.
            RelativeLayout Alayout = (RelativeLayout)findViewById(R.id.gridview_layout_top);
            Alayout.addView(adView);
            adView.loadAd(new AdRequest());
            
            // Must run before setAdapter and updateView, because both use the views and buttons
            // this call looks up.
            initView();
            
            mLvRing.setAdapter(mAdapter);
            
            // Read-only and shared storage show a blocking alert that closes the activity; any
            // other state that is not mounted also alerts but still tries to load the list;
            // mounted storage just loads.
            String strStatus = Environment.getExternalStorageState();
        	if (strStatus.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
        	    //sdcard is read only
                showFinalAlert(getResources().getText(R.string.sdcard_readonly));
        	} else if ( strStatus.equals(Environment.MEDIA_SHARED) ) {
        	    //sdcard is connected to computer
                showFinalAlert(getResources().getText(R.string.sdcard_shared));		
        	} else {
        	    if ( !strStatus.equals(Environment.MEDIA_MOUNTED) ) {
        	        //no sdcard
                    showFinalAlert(getResources().getText(R.string.no_sdcard));		
        	    }
        	    // An exception during loading is swallowed, which leaves the list empty or partly
        	    // filled.
        	    try {
	                getLocalRings();
	                updateView();
        	    } catch (Exception ex) {}
        	}
	}
    	
    private void showFinalAlert(CharSequence message) {
    	// The dialog cannot be cancelled, and its only button finishes the activity, so the user
    	// cannot close it and stay.
    	new AlertDialog.Builder(this)
    	        .setTitle(getResources().getText(R.string.alert_title_failure))
    	        .setMessage(message)
    	        .setPositiveButton(R.string.alert_ok_button, 
    	                new DialogInterface.OnClickListener() {
			    			public void onClick(DialogInterface dialog, int whichButton) {
			    			    finish();
			    			}
    	                }
    	        )
    	        .setCancelable(false)
    	        .show();
	}
    
    @Override
	protected void onDestroy() {
        //停止媒体播放器
    	if (mMediaPlayer.isPlaying()) {
        		// stop is called only while playing; release follows in every case, and
        		// mMediaPlayer cannot be used afterwards.
        		mMediaPlayer.stop();
        }
        //释放媒体播放器资源
        mMediaPlayer.release();
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        //停止媒体播放器
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            // stop is only called while playing, since it throws IllegalStateException on an
            // idle player.
            mMediaPlayer.stop();
        }
    }

    @Override   
    protected void onPause() {
    	super.onPause();
        // Stops the task's player so that sound does not go on once the activity leaves the
        // foreground; mMediaPlayer is a separate player and is not touched here.
        stopRingPlay();
    }  
    
    
	@Override
	protected void onResume() {
            if (mbResume) {
                //非首次恢复时刷新列表
                runnable.run();
            } else {
                mbResume = true;
            }
            // Closes the loading dialog the More button left open when the user comes back from
            // CategoryActivity.
            if (dialog != null)
                dialog.dismiss();

            super.onResume();
	}
	
	protected void refreshListView(){
		// 刷新文件列表
            getLocalRings();
            updateView();
            mAdapter.notifyDataSetChanged();
	}
	
	//初始化控件
        private void initView(){
        	mBtnPrev = (ImageButton) findViewById(R.id.btn_prev);
        	mBtnNext = (ImageButton) findViewById(R.id.btn_next);
        	mBtnMore = (Button) findViewById(R.id.btn_more);
        	mBtnSearch = (Button) findViewById(R.id.btn_search);
        	mLvRing = (ListView) findViewById(R.id.lv_ring);
        	  
                mBtnPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Playback is stopped before paging, because getLocalRings rebuilds every RingInfo
				// with bPlayOn true and no row would otherwise show a pause button for the sound
				// still playing.
				stopRingPlay();
				// The index may fall to -1 here; updateView clamps it back to 0.
				miPageIndex -= 1;
				getLocalRings();
				updateView();
				mAdapter.notifyDataSetChanged();
			}
                });
	        
                mBtnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopRingPlay();
				// The index may go past the last page; updateView clamps it to miPageTotal-1.
				miPageIndex += 1;
				getLocalRings();
				updateView();
				mAdapter.notifyDataSetChanged();
			}
                });
	        
                mLvRing.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long id) {
				// A row click only logs; the actions live on the row's own buttons.
				Log.v("RingLog", position + "clicked!");
			}
                });
	        
                //媒体播放结束监听器
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				try{
					// Returns mMediaPlayer to idle after it finishes, so the next setDataSource is
					// accepted; any exception is ignored.
					mMediaPlayer.reset();
				} catch (Exception ex) {}
			}
                });
	        
                mBtnMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopRingPlay();
				// Without a network connection only an information dialog is shown, and nothing is
				// downloaded.
				Boolean bConn = WifiUtil.isNetworkAvailable(MainActivity.this);
				if (bConn) {
                                    //网络当前已连接
                                    dialog.show();
                                    // The download blocks, so it runs on a new thread while the
                                    // progress dialog stays up.
                                    new Thread(new Runnable() {
                                        public void run() {
                                                String strZipFile = getString(R.string.url_root);
                                                Log.v("RingLog", "strZipFile input" + strZipFile);
                                                // The zip sits next to url_root's last segment:
                                                // ".../a/b/" loses its trailing slash to give
                                                // ".../a/b", is cut after the last slash to give
                                                // ".../a/", and then becomes
                                                // ".../a/ringtone_xml.zip".
                                                if (strZipFile.endsWith("/")) {
                                                    strZipFile = strZipFile.substring(0, strZipFile.length() - 1);
                                                }
                                                strZipFile = strZipFile.substring(0, strZipFile.lastIndexOf("/") + 1);
                                                Log.v("RingLog", "strZipFile output" + strZipFile);
                                                strZipFile += "ringtone_xml.zip";
                                                
                                                String strZipDest = RingUtil.getZipFilePath();
                                                Log.v("RingLog", "strZipDest output = " + strZipDest);
                                                // Downloads only when no copy exists yet; the result
                                                // of getWebFile is not checked, and CategoryActivity
                                                // opens either way.
                                                if (!FileUtil.fileExist(strZipDest)) {
                                                    Log.v("RingLog", (new Date().getTime()) + " getWebFile started = " + strZipDest);
                                                    getWebFile(strZipFile, strZipDest);
                                                    Log.v("RingLog", (new Date().getTime()) + " getWebFile ended = " + strZipDest);
                                                }
                                                
                                                //open more activity
                                                Intent localIntent = new Intent(MainActivity.this, CategoryActivity.class);
                                                Bundle localBundle   = new Bundle();
                                                // CategoryActivity receives the full url_root, not
                                                // the parent folder the zip came from.
                                                localBundle.putString("currentdir", getString(R.string.url_root));
                                                localIntent.putExtras(localBundle);
                                                startActivity(localIntent);
                                        }
                                    }).start();
				} else {
					showInfoNoWifi(getString(R.string.txt_wifi_none_title), getString(R.string.txt_no_wifi_connection));
				}
			}
                });
	        
                mBtnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopRingPlay();
				// Opens MyLibrary with the search action instead of searching inside this list.
				Intent intent = new Intent(MainActivity.this, MyLibrary.class);
				intent.setAction("android.intent.action.SEARCH");
				startActivity(intent);
			}
                });
	    }
	
	/**
	 * Deletes the destination first, so a stale file cannot pass for a fresh download;
	 * Download.run() is called directly on the caller's thread, and the result only reports
	 * whether the destination exists afterwards.
	 */
	public static boolean getWebFile(String strURL, String strDestFile){
		//首先删除目标文件
		FileUtil.delFile(strDestFile);
		Log.v("RingLog", "getWebContent: strURL=" + strURL);
		Log.v("RingLog", "getWebContent: strDestFile=" + strDestFile);
		Download dload = new Download(0, strURL, strDestFile);
		dload.run();
		
		//判断文件是否存在
		return (FileUtil.fileExist(strDestFile));
	}
	
	/**
	 * The OK listener does nothing; the dialog closes on its own when the button is pressed.
	 */
	public void showInfoNoWifi(String msgTitle, String msgString){
		new AlertDialog.Builder(this)
		.setTitle(msgTitle)
		.setMessage(msgString)
		.setPositiveButton(
		        getResources().getString(R.string.alert_ok_button), 
		        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //click OK, then close!
                    }
                }
        )
        .show();
	}
	
	//update UI according miPageIndex and miPageTotal.
	private void updateView(){
		//控制翻页按钮的可用性
		if(miPageIndex >= miPageTotal)
			miPageIndex = miPageTotal - 1;
		// The upper bound is applied first: with zero pages the index becomes -1, and this lower
		// bound then lifts it to 0.
		if(miPageIndex < 0)
			miPageIndex = 0;
		
		// With 3 pages, page 0 hides Prev and shows Next, and page 2 shows Prev and hides Next;
		// with 0 or 1 page both buttons are hidden.
		if(miPageIndex <= 0)
			mBtnPrev.setVisibility(View.GONE);
		else
			mBtnPrev.setVisibility(View.VISIBLE);
		
		if(miPageIndex < miPageTotal - 1)
			mBtnNext.setVisibility(View.VISIBLE);
		else
			mBtnNext.setVisibility(View.GONE);
	}
	
	/**
	 * Ceiling division: 12 files give 12/5 = 2 with remainder 2, so 3 pages; 10 give exactly 2; 0
	 * gives 0.
	 */
	private int calcTotalPages(int count) {
		int iPages = count / NUMPERPAGE;
		if ((count % NUMPERPAGE) != 0)
			iPages++;
		
		return iPages;
	}
	
    protected void getLocalRings(){
		if (mList.size() > 0)
			mList.clear();
		
    	//get all files under dir and add to list to mList
		 String strDir = RingUtil.getRootPath();
		 // The folder is RingUtil's root path plus /ThirdRing/Audio/, the same place InitPackage
		 // copies assets to when storage is mounted.
		 strDir += "/ThirdRing/Audio/";

    	    File file = new File(strDir);
    	    if (file.exists()) {
    	        File[] subFile = file.listFiles();
    	        // A folder that cannot be listed is treated as empty.
    	        if (subFile == null) {
    	            subFile = new File[0];
    	        }
    	        //根据文件时间进行逆序排列
    	        Arrays.sort(subFile, new sortByTime());

    	        RingInfo ringInfo = null;
    	        
    	        for (int iIndex = 0; iIndex < subFile.length; iIndex++)
    	        {
    	            // 判断是否为文件
    	            File curFile = subFile[iIndex];   
    	            
    	            // Only plain files become rows; subfolders are skipped.
    	            if (curFile.isFile()) {
                    	try {
                    		ringInfo = new RingInfo();
                            ringInfo.strTitle = curFile.getName();
                            ringInfo.strDir = curFile.getAbsolutePath();
                    		ringInfo.lFilesize = curFile.length();
                    		// Every row starts out showing its play button.
                    		ringInfo.bPlayOn = true;
                    		
                            mList.add(ringInfo);
                    	} catch (Exception ex) {}
                    }
    	        }
    	        // Recomputed from the files actually added, so skipped entries do not count toward
    	        // the pages.
    	        miPageTotal = calcTotalPages(mList.size());
    	        Log.v("RingLog", "mList.size() = " + mList.size());
    	    }
    }

	private int getSize() {
		// Rows on the current page: five, except on the last page when the count is not a multiple
		// of five. With 12 files, pages 0 and 1 give 5 and page 2 gives 12 % 5 = 2; with 10 files
		// the last page gives 5.
		return (mList == null) ? 0 : (mList.size() == 0) ? 0 : ( (miPageIndex >= miPageTotal - 1) && (mList.size() % NUMPERPAGE != 0) ? (mList.size() % NUMPERPAGE) : NUMPERPAGE );
	}
	
	private Object getElement(int iIndex) {
		// Maps a page-relative index to the list index page*5+index; for example, page 1, index 3
		// gives mList[8]. An index outside 0..4 or past the end gives null.
		return (mList == null) ? null : ((iIndex < 0) || (iIndex >= NUMPERPAGE)) ? null : ( (miPageIndex * NUMPERPAGE + iIndex) < mList.size() ? mList.get(miPageIndex * NUMPERPAGE + iIndex) : null );
	}

	/**
	 * Resets every entry to show play, then sets only the chosen row, so at most one row shows
	 * pause; an index such as -1 only does the reset. It returns true in every case.
	 */
	private boolean setElement(int iIndex, boolean bSet) {
		//先把所有Item全部设置为显示播放按钮
		for (int i = 0; i < mList.size(); i++)
			mList.get(i).bPlayOn = true;

		//再把指定的根据bSet需要决定是否播放按钮
		if (mList != null && iIndex >= 0 && iIndex < NUMPERPAGE && (miPageIndex * NUMPERPAGE + iIndex) < mList.size())
			mList.get(miPageIndex * NUMPERPAGE + iIndex).bPlayOn = bSet;
		return true;
	}
	
	//按照时间逆序排列文件列表
	class sortByTime implements Comparator<File>{
		@Override
		public int compare(File f1, File f2) {
			// Compares f2 with f1 so that later files sort first, and maps the sign to -1, 0 or 1
			// instead of casting the long difference to an int.
			long ldiff = f2.lastModified() - f1.lastModified();
	        if(ldiff > 0)
	            return 1;
	        else if(ldiff == 0)
	            return 0;
	        else 
	            return -1;
	    }
	}

	class LocalRunnable implements Runnable {
		public void run() {
			refreshListView();
		}
	}

    /**
     * Plays mStrCurFile off the UI thread. StopPlay and doInBackground both lock the task, so a
     * stop that arrives between prepare and start is still honoured; onPlay creates a new task for
     * each play, and once mStopped is set it is not cleared again.
     */
    class playAudioTask extends AsyncTask {
    	private MediaPlayer mPlayer;
    	private boolean mStopped = false;
    	
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
        
        /**
         * Called on the UI thread while doInBackground may still be preparing, so the player in
         * mPlayer may not be started yet.
         */
        public void StopPlay() {
            // Holding the lock means doInBackground cannot swap in its prepared player halfway
            // through this stop; afterwards mPlayer is null.
            synchronized (this) {
                mStopped = true;
                if (mPlayer != null) {
                    try {
                        mPlayer.stop();
                    } catch (IllegalStateException ex) {
                        Log.v("RingLog", "async stop IllegalStateException.......");
                    }
                    mPlayer.release();
                    mPlayer = null;
                }
            }
        }
        
        protected void onPreExecute() {
            super.onPreExecute();
            // A placeholder player is created on the UI thread, so that a stop arriving before the
            // swap has something to release, and the swap in doInBackground releases it.
            mPlayer = new MediaPlayer();
            Log.v("RingLog", "onPreExecute ");
        }
        
        protected void onPostExecute(String strtxt) {
            return;
        }

        protected void onPostExecute(Object result) {
            // When preparing fails and the user has not stopped the task, every row is reset to
            // show play; on success the pause button stays shown.
            if (Boolean.FALSE.equals(result) && !mStopped) {
                setElement(-1, true);
                mAdapter.notifyDataSetChanged();
            }
        }
        
        protected void onProgressUpdate(int iPercent) {
        }
        
        protected Object doInBackground(Object... arg0) {
            // The argument is only logged; the player reads the path from mStrCurFile.
            Log.v("RingLog", "doInBackground called and input 0 = " + (String)arg0[0]);
            boolean returnVal = false;
            MediaPlayer player = null;
            try {
                // The player is prepared apart and replaces the one from onPreExecute only if
                // StopPlay has not been called meanwhile.
                player = new MediaPlayer();
                player.setDataSource(mStrCurFile);
                player.prepare();
                // Starts only if no stop arrived during prepare; otherwise player keeps its
                // reference and is released below.
                synchronized (this) {
                    if (!mStopped) {
                        mPlayer.release();
                        mPlayer = player;
                        player = null;
                        mPlayer.start();
                    }
                }
                // True whenever prepare succeeded, even when a stop arrived first and nothing was
                // started.
                returnVal = true;
            } catch (IllegalStateException ex) {
                Log.v("RingLog", "async play IllegalStateException.......");
            } catch (Exception ex1) {}
            // Releases the prepared player that was never swapped in, whether because of a stop or
            // an exception.
            if (player != null) {
                player.release();
            }
            
            return returnVal;
         }
 }

	class MyPlayerRunnable implements Runnable {
		public void run() {
			try {
				//播放本地文件
				Log.v("RingLog", "play run start.......");
                                if (mbPause) {
                                        Log.v("RingLog", "play pause run start.......");
                                        mMediaPlayer.start();
                                        mbPause = false;
				} else {
					Log.v("RingLog", "play run.......");
					// A playing player is stopped and reset first, because setDataSource is only
					// accepted in the idle state.
					if (mMediaPlayer.isPlaying()) {
						Log.v("RingLog", "playing run.......");
						mMediaPlayer.stop();
						mMediaPlayer.reset();// 重置为未初始状态
					}
						
					Log.v("RingLog", "src=" + mStrCurFile);
	
					//通过设置一个MediaPlayer的数据源
					mMediaPlayer.setDataSource(mStrCurFile);
					mMediaPlayer.prepare();// 进行缓冲
					mMediaPlayer.start();// 开始播放
				}
			} catch (IllegalStateException ex) {
				Log.v("RingLog", "play IllegalStateException.......");
				// Returns the player to idle so the next setDataSource is accepted.
				mMediaPlayer.reset();// 重置为未初始状态
			} catch (Exception ex1) {}
		}
	}
	
	// 自定义适配器，用于定义显示的数据行样式
	class MyAdapter extends BaseAdapter {
		public MyAdapter() {}
	
		public int getCount() {
			// The count covers only the current page, so positions run 0..4 and getElement maps
			// them onto mList.
			return getSize();
		}
		
		public Object getItem(int iIndex) {
			return getElement(iIndex);
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		public View getView(final int position, View convertView, ViewGroup parent) {
			//先判断是否存在可复用的convertView
			if(convertView == null) {
                            holder = new ViewHolder();  
                            // Rows are inflated once and then recycled; the holder stored as the
                            // tag avoids looking up the row's views on each bind.
                            convertView = LayoutInflater.from(MainActivity.this).inflate(R.layout.my_rings_item, null);
                            holder.iv_img = (ImageView)convertView.findViewById(R.id.iv_ico);
                            holder.tv_title = (TextView)convertView.findViewById(R.id.tv_ring_title);
                            holder.tv_length = (TextView)convertView.findViewById(R.id.tv_ring_length);
                            holder.tv_size = (TextView)convertView.findViewById(R.id.tv_ring_size);
                            holder.btn_play= (ImageButton)convertView.findViewById(R.id.btn_play);
                            holder.btn_pause = (ImageButton)convertView.findViewById(R.id.btn_pause);
                            holder.btn_set = (ImageButton)convertView.findViewById(R.id.btn_set);
                            convertView.setTag(holder);
			} else{
				holder = (ViewHolder)convertView.getTag();
			}
	
			RingInfo ring = (RingInfo)getElement(position);
			if (ring != null) {
                            holder.tv_title.setText(ring.strTitle);
                            // The duration is read synchronously on every bind, by preparing the
                            // file on mMediaPlayer.
                            holder.tv_length.setText(getResources().getString(R.string.txt_fileduration) + getCurPlayerDuration(ring.strDir));
                            holder.tv_size.setText(getResources().getString(R.string.txt_filesize) + OtherUtil.FormatFileSize(ring.lFilesize));
                            // A new listener is created on each bind, capturing this holder and
                            // this page-relative position.
                            holder.btn_set.setOnClickListener(new buttonListener(holder, position));
														
                            // bPlayOn decides which of play and pause is visible, and only the
                            // visible one receives a listener.
                            if (ring.bPlayOn) {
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
		 * Refers to the holder bound most recently; buttonListener compares clicked IDs with its
		 * buttons.
		 */
		private ViewHolder holder;
	
		/**
		 * Runs one row's play, pause or set action, using the page-relative position captured when
		 * the row was bound.
		 */
		class buttonListener implements View.OnClickListener{
			private ViewHolder viewHolder;
			private int position;
	
			public buttonListener(ViewHolder holder, int position){
				this.viewHolder = holder;
				this.position = position;
			}
			@Override
			public void onClick(View v) {
		        int vid=v.getId();
		        // Every row is inflated from the same layout, so its button IDs match those in the
		        // shared holder whichever row was clicked.
		        if (vid == holder.btn_play.getId()){
					//判断当前按钮为播放时的处理
					RingInfo ring = (RingInfo)getElement(position);
					// The path is stored before onPlay, because the task reads this field rather
					// than its argument.
					mStrCurFile = ring.strDir;
	
					//修改显示项
					setElement(position, false);
					updateView();
					mAdapter.notifyDataSetChanged();
					onPlay(viewHolder, position);
		    	} else if (vid == holder.btn_pause.getId()) {
		    		//判断当前按钮为暂停时的处理
		    		setElement(position, true);
					updateView();
					mAdapter.notifyDataSetChanged();
		    		onPause(viewHolder, position);
				} else if (vid == holder.btn_set.getId()) {
					//停止播放
					if(mMediaPlayer != null){
						// Playback is stopped and every row reset to play before the popup opens.
						stopRingPlay();
						
						//修改显示项
						setElement(position, true);
						updateView();
						mAdapter.notifyDataSetChanged();
					}
	
					//弹出5个选项
					//1st step,create QuickAction
					if(mQuickAction == null)
						mQuickAction = new QuickActionActivity(v);
					else{
						// The old popup is closed before it is replaced, so only one stays open.
						mQuickAction.dismiss();
						mQuickAction = new QuickActionActivity(v);
					}
					
					// 2nd step,add action item
					//set as ringtone item
					ActionItem actionItem1 = new ActionItem();
					actionItem1.setTitle(getResources().getString(R.string.menu_ringtone));
					actionItem1.setIcon(getResources().getDrawable(R.drawable.ringtone));
					actionItem1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
	                        // Stores the file as the default ringtone through RingUtil; the popup
	                        // closes afterwards.
	                        addAndSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
	                        mQuickAction.dismiss();
						}
					});
					
					//set as alarm item
					ActionItem actionItem2 = new ActionItem();
					actionItem2.setTitle(getResources().getString(R.string.menu_alarm));
					actionItem2.setIcon(getResources().getDrawable(R.drawable.alarm));
					actionItem2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							addAndSetRingtone(position, RingtoneManager.TYPE_ALARM);
							mQuickAction.dismiss();
						}
					});
	
					//set as notification item
					ActionItem actionItem3 = new ActionItem();
					actionItem3.setTitle(getResources().getString(R.string.menu_notification));
					actionItem3.setIcon(getResources().getDrawable(R.drawable.notification));
					actionItem3.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							addAndSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
							mQuickAction.dismiss();
						}
					});
					
                    //set as contact ring item
                    ActionItem actionItem4 = new ActionItem();
                    actionItem4.setTitle(getResources().getString(R.string.menu_contact_ring));
                    actionItem4.setIcon(getResources().getDrawable(R.drawable.contact));
                    actionItem4.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                    RingInfo ring = (RingInfo)getElement(position);
                                    //设置联系人来电
                                    setContactRingtone(ring.strDir);
                                    mQuickAction.dismiss();
                            }
                    });
                    
                    //delete file item
                    ActionItem actionItem5 = new ActionItem();
                    actionItem5.setTitle(getResources().getString(R.string.menu_delete));
                    actionItem5.setIcon(getResources().getDrawable(R.drawable.delete));
                    actionItem5.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                    //停止正在播放的文件
                                    if(pAudio != null) {
                                        // Stops the task so the file being deleted is not left
                                        // playing.
                                        mbPause = true;
                                        pAudio.StopPlay();
                                    }
                                    
                                    //获取要删除的铃声
                                    RingInfo ring = (RingInfo)getElement(position);
                                    
                                    //删除音频文件
                                    File file = new File(ring.strDir);
                                    // ring is looked up before the list refresh, because
                                    // afterwards the same position maps to a different file; the
                                    // result of delete is not checked.
                                    file.delete();
                                    // After the refresh the page index is clamped again: deleting
                                    // the only row on page 2 of 11 files leaves 10 files, 2 pages,
                                    // and index 1.
                                    mQuickAction.dismiss();
                                    
                                    
				    // 刷新列表内容
			            runnable.run();
                                    
                                    //从MediaStore中删除需要删除的铃声文件
                                    Uri curUri = MediaStore.Audio.Media.getContentUriForPath(ring.strDir);
                                    String curWhere = MediaStore.Audio.Media.DATA + "=?";
                                    getContentResolver().delete(curUri, curWhere, new String[] { ring.strDir });
                            }
                    });
                    
                    // 3rd step,add item to QuickAction
                    mQuickAction.addActionItem(actionItem1);
                    // Items are added in the order ringtone, alarm, notification, contact, delete.
                    mQuickAction.addActionItem(actionItem2);
                    mQuickAction.addActionItem(actionItem3);
                    mQuickAction.addActionItem(actionItem4);
                    mQuickAction.addActionItem(actionItem5);
					
					// 4th step,show popup quickaction
					mQuickAction.show();
				}
			}	
		}
	}
	
	//指定联系人手机铃声
	private void setContactRingtone(String strFile) {
		Intent intent = new Intent();
		// First looks for the MediaStore row with a "/mnt" prefix on the path, then tries the
		// plain path. Column 0 is used as the row id for the content URI. The cursor is closed
		// when neither query matches.
		Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Media.DATA + "=?", 
				new String[] { "/mnt" + strFile }, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			// The id from column 0 is appended to EXTERNAL_CONTENT_URI as the last path segment,
			// so row 42 gives that URI plus "/42".
			int firstCol = cursor.getInt(0);
			cursor.close();
			
			//update one record
			Uri uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + firstCol);
            intent.setData(uri);
            // ChooseContactActivity receives the audio row's content URI as its data.
            intent.setClass(this, ChooseContactActivity.class);
            startActivity(intent);
		} else {
			cursor.close();
			cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Media.DATA + "=?", 
					new String[] { strFile }, null);
			// The same lookup with the plain path; a match leads to the same contact screen.
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				int firstCol = cursor.getInt(0);
				cursor.close();
				
				//update one record
				Uri uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + firstCol);
				intent.setData(uri);
				intent.setClass(this, ChooseContactActivity.class);
				startActivity(intent);
			} else {
				cursor.close();
				// With no matching row the file has not been indexed yet, so the user is asked to
				// try again.
				String strMsg = "File synconization ongoing and please try again!";
				// The long duration constant is used here.
				Toast.makeText(this, strMsg, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	private boolean addAndSetRingtone(int iPos, int iType){
		// iPos is page-relative; the caller ignores RingUtil's return value.
		RingInfo localRing = (RingInfo)getElement(iPos);
		String strFilePath = localRing.strDir;

		return RingUtil.setRingtone(MainActivity.this, strFilePath, iType);
	}
	
	/**
	 * Prepares the file synchronously on the shared mMediaPlayer, reads its length in milliseconds
	 * and resets the player to idle, so the next call can set a new source.
	 */
	private String getCurPlayerDuration(String strMP3File){
            try{
                //获取歌曲时长
                mMediaPlayer.setDataSource(strMP3File);
                mMediaPlayer.prepare();

                int iDuration = mMediaPlayer.getDuration();
                mMediaPlayer.reset();// 重置为未初始状态
                // Milliseconds become whole seconds by truncation, so 95400 ms gives 95 before
                // formatting.
                return OtherUtil.FormatDuration(iDuration / 1000);
            } catch (IllegalStateException ex) {
                mMediaPlayer.reset();// 重置为未初始状态
            } catch (IOException ex1){
                ex1.printStackTrace();
                mMediaPlayer.reset();// 重置为未初始状态
            } 
            // An empty string is returned when the file cannot be prepared, so the row shows only
            // the label.
            return "";
	}

	private void onPlay(ViewHolder vh, int pos){
            Log.v("RingLog", "____________onplay start.......pos = " + pos);
            // Stops the previous task first, so only one file plays at a time.
            stopRingPlay();

            // A new task each time, since an AsyncTask can be executed only once.
            pAudio = new playAudioTask();
            Object[] arrObjects = {mStrCurFile};
            pAudio.execute(arrObjects);
	}
	
	/**
	 * An overload separate from the lifecycle onPause; it only stops the task, so a later play
	 * starts from the beginning.
	 */
	private void onPause(ViewHolder vh, int pos){
            stopRingPlay();
	}
	
	private void onSet(ViewHolder vh, int pos){
	}
        
	class MyHandler extends Handler {
            public MyHandler() {
            }
            public void handleMessage(Message msg) { 
                    switch (msg.what) {
                            case 1:
                                    //auto click play
                                    ViewHolder tempVH = (ViewHolder)msg.obj;
                                    tempVH.btn_play.setVisibility(View.GONE);
                                    tempVH.btn_pause.setVisibility(View.VISIBLE);
                                    break;
                            case 0:
                                    //停止播放
                                    if(mMediaPlayer.isPlaying()){
                                            mMediaPlayer.stop();
                                    }
                                    mMediaPlayer.reset();// 重置为未初始状态
                                    break;
                            default:
                                    break;
                    }
                    super.handleMessage(msg);
            }
    }
	
	/**
	 * Keeps one row's views so getView finds them once per inflated row.
	 */
	public final class ViewHolder{
            public ImageView iv_img;
            public TextView tv_title;
            public TextView tv_length;
            public TextView tv_size;
            public ImageButton btn_pause;
            public ImageButton btn_play;
            public ImageButton btn_set;
    }
    
    /**
     *按下硬件按键的回调
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed; if_rate equal to "Y", in any letter case, chooses the rating
        // dialog instead of the plain quit dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //退出系统
            if (getString(R.string.if_rate).equalsIgnoreCase("Y"))
                quitSystem(this);
            else
                quitSystem();
            // Returning true stops the default back handling, so the activity closes only through
            // the dialog.
            return true;
        } else return super.onKeyDown(keyCode, event);
    }
    /**
     *退出系统
     */
    public void quitSystem() {
        // Yes stops playback and finishes the activity; Cancel leaves everything as it was.
        new AlertDialog.Builder(this)
            .setTitle(getResources().getString(R.string.txt_quit_title))
            .setMessage(getResources().getString(R.string.txt_quit_body))
            .setIcon(R.drawable.icon)
            .setPositiveButton(
                 getResources().getString(R.string.btn_yes), 
                 new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int whichButton) {
                         stopRingPlay();
                         MainActivity.this.finish();
                     }
                 })
            .setNegativeButton(
                    getResources().getString(R.string.btn_cancel), 
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            //nothing to do
                        }
            })
            .show();
    }

    public void quitSystem(final Context context) {
        context.getPackageManager();
        // The package name is appended to the market details URI that the rating button opens.
        final String packagename = context.getPackageName();
        new AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.txt_quit_title))
            .setMessage(context.getString(R.string.txt_rate))
            .setIcon(R.drawable.icon)
            .setPositiveButton(
                 context.getString(R.string.btn_rate_quit),
                 new DialogInterface.OnClickListener() {
                     // Both buttons end the whole process with System.exit(0); the rating button
                     // opens the store page first.
                     public void onClick(DialogInterface dialog, int whichButton) {
                         System.exit(0);
                     }
                 })
            .setNegativeButton(
                    context.getString(R.string.btn_rate), 
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Intent localIntent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packagename));
                            context.startActivity(localIntent);
                            System.exit(0);
                        }
            })
            .show();
    }

	private void releaseAssetRes(String strSrcFile, String strDestFile){
		// 如果文件已经存在
		File file = new File(strDestFile);
		// Existing files are not copied again, so a retried start only fills in files that are
		// missing.
		if (file.exists()) return;

		// 释放资源文件到目标目录
		InputStream myInput = null;
		OutputStream myOutput = null;
		BufferedInputStream bufferedInput = null;
		BufferedOutputStream bufferedOutput = null;
		try {
			myInput = this.getAssets().open(strSrcFile);
			bufferedInput = new BufferedInputStream(myInput);
			myOutput = new FileOutputStream(strDestFile);
			bufferedOutput = new BufferedOutputStream(myOutput);

			// Copies in 1024-byte chunks and flushes after each write.
			byte[] buffer = new byte[1024];
			int length = 0;
			while ((length = bufferedInput.read(buffer)) != -1) {
				bufferedOutput.write(buffer, 0, length);
				bufferedOutput.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A partly written file is removed, so that the copy is tried again on the next start.
			if (file.delete()) {
				mbReleaseFailed = true;
			}
		}finally{
			// Each stream is closed on its own, so a failure closing one does not skip the others.
			if (bufferedInput != null) {
				try {
					bufferedInput.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			if (myInput != null) {
				try {
					myInput.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			if (bufferedOutput != null) {
				try {
					bufferedOutput.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			if (myOutput != null) {
				try {
					myOutput.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

    /**
     *初始化包
     */
    private void InitPackage() {
            String softdir;
            String softMark;

            //如果有扩展卡则建立如下文件夹，否则建在手机内存中
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                softdir = "/sdcard/ThirdRing/Audio/";
                softMark = "/sdcard/ThirdRing/BookMark/";
            } else {
                //no extend sdcard
                softMark = "/data/ThirdRing/BookMark/";
                softdir = "/data/ThirdRing/Audio/";
            }

            FileUtil.folderExistOrCreate(softMark);
            // The marker file is the BookMark folder plus the app name; if it already exists the
            // assets were copied before, and the whole copy is skipped.
            softMark = softMark + this.getResources().getString(R.string.app_name);
            
            // 如果标记文件已经存在
            if (FileUtil.fileExist(softMark)) return;

            try {
                    //创建目标目录
                    File file = new File(softdir);
                    // Creates the Audio folder and any missing parents before files are copied
                    // into it.
                    if (!file.exists()) {
                            file.mkdirs();
                    }

                //将Assets中的文件释放出来
                String[] fsubFile = this.getResources().getAssets().list("");
                for (int iIndex = 0; iIndex < fsubFile.length; iIndex++) {
                    //如果是png结尾的图标，认为是图标文件，放入单独的目录中
                    if (fsubFile[iIndex].endsWith(".png")) {
                        String strico = RingUtil.getRootPath() + "/ThirdRing/ico_img/";
                        File fileico = new File(strico);
                        if (!fileico.exists()) {
                                fileico.mkdirs();
                        }
                            releaseAssetRes(fsubFile[iIndex], strico + fsubFile[iIndex]);
                            // The media scanner broadcast gives each copied file a MediaStore row,
                            // which setContactRingtone and the delete action look up by path.
                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(strico + fsubFile[iIndex]))));
                    } else {
                        releaseAssetRes(fsubFile[iIndex], softdir + fsubFile[iIndex]);
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(softdir + fsubFile[iIndex]))));
                    }
                }
            } catch (Exception ex) {
                // Any exception, including one from listing the assets, marks the copy as failed
                // so the marker is not written.
                mbReleaseFailed = true;
                ex.printStackTrace();
            }
            try {
                //创建标记文件; not written if a copy failed, so the copy is retried on the next start
                if (!mbReleaseFailed) {
                    FileUtil.createFile(softMark, softMark);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
    }
    
    private void stopRingPlay(){
        // mbPause is set so MyPlayerRunnable would resume rather than reload. pAudio stays
        // non-null after stopping, so repeated calls reach the same task, which has nothing left
        // to stop.
        if (pAudio != null) {
            mbPause = true;
            pAudio.StopPlay();
            Log.v("RingLog", "stopRingPlay called");
        }
    }
}
