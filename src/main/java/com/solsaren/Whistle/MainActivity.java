/*
 * Lists the audio files of a local folder five to a page, newest first, and lets the user play one
 * at a time or open a per-row menu to set a file as ringtone, alarm, notification or contact ring,
 * or to delete it. On its first launch it copies the bundled assets into the audio and icon
 * folders and writes a marker file so the copy is not repeated. All paging state lives in mList,
 * miPageIndex and miPageTotal: getLocalRings rebuilds the list and page count, updateView then
 * clamps the index, and the adapter reads only the current page through getSize and getElement, so
 * that call order matters. Row playback runs in a playAudioTask with its own player, which
 * stopRingPlay stops before any paging, navigation or new play. The More button downloads a zip on
 * a background thread and then opens CategoryActivity.
 */
package com.solsaren.Whistle;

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
import com.solsaren.EffectCar.QuickActionActivity;
import com.solsaren.EffectCar.ActionItem;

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
	 * Rows per page; a row position maps to list index miPageIndex * NUMPERPAGE + row, so row 2 on
	 * page 1 is index 7.
	 */
	private static final int NUMPERPAGE = 5;	
	/**
	 * Activity-owned player; getCurPlayerDuration prepares it only to read durations and resets it
	 * after each use, and onDestroy releases it.
	 */
	private MediaPlayer mMediaPlayer;	
	private MyHandler mHandler;	
		
	private ImageButton mBtnPrev;
	private ImageButton mBtnNext;
	
	private Button mBtnMore;
	private Button mBtnSearch;	
	
	private MyAdapter mAdapter;
	private ListView mLvRing;	
	/**
	 * Every regular file of the audio folder, newest first, rebuilt from scratch by each
	 * getLocalRings call; the adapter shows only one page of it.
	 */
	private ArrayList<RingInfo> mList;
	private QuickActionActivity mQuickAction;
	
	/**
	 * Stays false until the first onResume, so the list is reloaded on every resume except the
	 * first, which follows onCreate's own load.
	 */
	private boolean mbResume = false;
	/**
	 * Zero-based page; updateView keeps it within 0 to miPageTotal - 1, falling back to 0 when
	 * there are no pages.
	 */
	private int miPageIndex = 0;
	/**
	 * Written only by getLocalRings, and only when the audio folder exists.
	 */
	private int miPageTotal = 0;
	/**
	 * Path chosen by the last play press; doInBackground reads it on the worker thread.
	 */
	private String mStrCurFile;
	/**
	 * Set true by stopRingPlay and the delete action; MyPlayerRunnable reads it to resume
	 * mMediaPlayer instead of reloading the file.
	 */
	private boolean  mbPause = false;	
	/**
	 * Set when an asset copy fails, which stops InitPackage from writing its marker, so the copy
	 * runs again on the next start.
	 */
	private boolean mbReleaseFailed = false;
	/**
	 * The latest playback task; onPlay stops the previous one before replacing it.
	 */
	private playAudioTask pAudio;
	/**
	 * Loading dialog shown while the More download runs and dismissed in onResume when this screen
	 * returns.
	 */
	private ProgressDialog dialog; 
	private AdView adView;
    /**
     * Called through run() directly, not posted, so the refresh happens at once on the calling
     * thread.
     */
    private LocalRunnable runnable;
	
	class LocalRunnable implements Runnable {
        public void run() {
            refreshListView();
        }
    };
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);				
		setContentView(R.layout.my_rings);	
						
		mList = new ArrayList<RingInfo> ();
		mAdapter = new MyAdapter();
		mMediaPlayer = new MediaPlayer();
		mHandler = new MyHandler();
		mQuickAction = null;
	    runnable = new LocalRunnable();
	    
	    dialog = new ProgressDialog(this);  	    
	    String strText = getResources().getString(R.string.txt_loading);
	    dialog.setMessage(strText);  
			
		InitPackage();		
		
		// Removes the zip and its extracted folder from an earlier run, so the More button's
		// existence check finds no zip and downloads a fresh copy once per launch.
		String strZipDest = RingUtil.getZipFilePath();	
		FileUtil.delFile(strZipDest);
		String folderPath = RingUtil.getTempPath()+"ringtone_xml";
        try{
            FileUtil.delAllFile(folderPath);
        }catch(IOException es){es.printStackTrace();}
		        
		// Banner ad placed in the top layout and loaded at once.
		adView = new AdView(this,  AdSize.BANNER, "***");	
		RelativeLayout layout=(RelativeLayout)this.findViewById(R.id.gridview_layout_top);			
		layout.addView(adView);		
		adView.loadAd(new AdRequest());		
		
		initView();		
		mLvRing.setAdapter(mAdapter);
        String strStatus = Environment.getExternalStorageState(); 
        // Read-only or shared storage only shows the blocking alert; any other unmounted state
        // shows it too but still tries to load, and a failed load is swallowed, leaving an empty
        // list.
        if (strStatus.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) { 	        	
	        // SD card is read only storage 
	        showFinalAlert(getResources().getText(R.string.sdcard_readonly));
        } else if (strStatus.equals(Environment.MEDIA_SHARED)) { 
	        // SD card is unavailable storage 
	        showFinalAlert(getResources().getText(R.string.sdcard_shared));
        } else {
        	if (!strStatus.equals(Environment.MEDIA_MOUNTED)) { 
	        	// SD card is unavailable storage 	
        		showFinalAlert(getResources().getText(R.string.no_sdcard));
        	}
        
        	try {	        	 
        		getLocalRings();
        		updateView();       
        	}catch(Exception e){}			
        }
	}
	
	/**
	 * The dialog cannot be cancelled and its only button finishes the activity, so the user cannot
	 * stay on a screen with no usable storage.
	 */
	private void showFinalAlert(CharSequence message) {
		AlertDialog.Builder builder;

		builder = new AlertDialog.Builder(this)
				.setTitle(getResources().getText(R.string.alert_title_failure))
				.setMessage(message);
		builder.setPositiveButton(R.string.alert_ok_button,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		builder.setCancelable(false).show();
	}
		
	protected void onDestroy()
	{
		// Releases only the activity's player; the task's player is stopped earlier by onPause
		// through stopRingPlay.
		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}		
		mMediaPlayer.release();		
		super.onDestroy();
	}	
	
	protected void onStop() 
	{ 
		super.onStop();		
		// The null check guards a stop reached when onCreate did not finish building the player.
		if(mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}		
	}
	
	protected void onPause() {
		super.onPause();
		stopRingPlay();   
    }
	
	protected void onResume() {
		// Skips the reload on the first resume and rescans on later ones, so files added or
		// removed while away show up.
		if (mbResume) {
			  runnable.run();
		} else {
			  mbResume = true;
		}		
		// Closes the loading dialog the More button left open before it started CategoryActivity.
		if(dialog!=null)
		{
			dialog.dismiss();
		}
		super.onResume();
    }
		
	// update listview and focus change immediately
	protected void refreshListView(){
		// Same sequence as paging: rescan, clamp the page, then redraw.
		getLocalRings();		 
		updateView();
	    mAdapter.notifyDataSetChanged();
	}
		
	private void initView()
	{
		mBtnPrev = (ImageButton)findViewById(R.id.btn_prev);
		mBtnNext = (ImageButton)findViewById(R.id.btn_next);		
		mBtnMore = (Button)findViewById(R.id.btn_more);
		mBtnSearch = (Button)findViewById(R.id.btn_search);
		
		mLvRing = (ListView)findViewById(R.id.lv_ring);
		
		mBtnPrev.setOnClickListener(new View.OnClickListener(){			
			@Override
			public void onClick(View view) {
				// Stops playback first, since rows move and the playing row would otherwise lose
				// its pause button.
				stopRingPlay();
				// No lower bound here; updateView clamps, so going below page 0 lands back on 0.
				miPageIndex -= 1;
				getLocalRings();
				updateView();
                mAdapter.notifyDataSetChanged();	
               				
			}			
		});
		
		mBtnNext.setOnClickListener(new View.OnClickListener(){			
			@Override
			public void onClick(View view) {
				stopRingPlay();
				// Past the last page is likewise clamped back by updateView.
				miPageIndex += 1;	
				getLocalRings();
				updateView();
                mAdapter.notifyDataSetChanged();	
            	
			}
		});
		
		mLvRing.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView parent, View view, int position,
					long id) {
				Log.v("zxl", position+"clicked!");
			}
		
		});
		
		// reset returns mMediaPlayer to idle so it can take a new data source; rows play through
		// the task's own player, so this fires only for mMediaPlayer.
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {   
	        public void onCompletion(MediaPlayer player) 
	        {    
	            try {
	            	mMediaPlayer.reset();
				} catch (Exception e) {
				}
	        }              
	    });  
		
		mBtnMore.setOnClickListener(new View.OnClickListener(){			
			@Override
			public void onClick(View view) {	
				stopRingPlay();
				
				// Without a network connection, only the info dialog is shown and nothing is
				// downloaded.
				Boolean bConn = WifiUtil.isNetworkAvailable(MainActivity.this);			
				if (bConn){
		        	dialog.show();	
		        	// Network and file work runs off the UI thread; the dialog shown just before
		        	// stays up until onResume.
		        	new Thread(new Runnable(){
						public void run(){	
							String strZipFile = getString(R.string.url_root);
							Log.v("zxl", "strZipFile input"+strZipFile);
							// Builds the zip address from the parent of url_root: "x/a/b/" becomes
							// "x/a/b", then "x/a/", then "x/a/ringtone_xml.zip".
							if (strZipFile.endsWith("/")){
								strZipFile = strZipFile.substring(0,strZipFile.length()-1);
				        	}	        		
							strZipFile = strZipFile.substring(0, strZipFile.lastIndexOf("/")+1);
							Log.v("zxl", "strZipFile output"+strZipFile);
				        	strZipFile += "ringtone_xml.zip";
				        	String strZipDest = RingUtil.getZipFilePath();
				        	Log.v("zxl", "strZipDest output = "+strZipDest);
							// Downloads only when the zip is absent; since onCreate deleted it,
							// the first press of each launch fetches it and later presses reuse
							// it.
							if (!FileUtil.fileExist(strZipDest)){
								Log.v("zxl", new Date().getTime() + " getWebFile started = " + strZipDest);
								getWebFile(strZipFile, strZipDest);
								Log.v("zxl", new Date().getTime() + " getWebFile ended = " + strZipDest);							
							}
							
				        	// Opens CategoryActivity from the worker thread whether or not the zip
				        	// arrived, passing the unmodified url_root as "currentdir".
				        	Intent localIntent = new Intent(MainActivity.this, CategoryActivity.class);
                        	Bundle bundle = new Bundle();
                        	bundle.putString("currentdir", getString(R.string.url_root));
                        	localIntent.putExtras(bundle);
                			startActivity(localIntent);		
						}} 
		        	).start();
				} else {
					showInfoNoWifi(getString(R.string.txt_wifi_none_title), getString(R.string.txt_no_wifi_connection));					
				}				
			}			
		});
		
		mBtnSearch.setOnClickListener(new View.OnClickListener(){			
			@Override
			public void onClick(View view) {				
				stopRingPlay();
				
				// Opens MyLibrary with the search action.
				Intent intent = new Intent(MainActivity.this, MyLibrary.class);
                intent.setAction(Intent.ACTION_SEARCH);
                startActivity(intent);
			}			
		});
	}
	
	//Get file from server
	public static boolean getWebFile(String strURL, String strDestFile)
    {
        boolean ifGetFile = false;
        FileUtil.delFile(strDestFile);           
        Log.v("zxl", "getWebContent: strURL=" + strURL);
        Log.v("zxl", "getWebContent: strDestFile=" + strDestFile);
        
        Download dload = new Download(0, strURL, strDestFile);
        dload.run();

        ifGetFile = FileUtil.fileExist(strDestFile);   
        return ifGetFile;
    }
	
	public void showInfoNoWifi(String msgTitle, String msgString) {
		// Informational only; the OK button just closes the dialog.
		new AlertDialog.Builder(this).setTitle(msgTitle)
				.setMessage(msgString)
				.setPositiveButton(
						getResources().getString(R.string.alert_ok_button),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								
							}
						}).show();
	}
		
	/**
	 * Clamps first, then sets visibility: with 3 pages and index 3 the index becomes 2, Prev shows
	 * and Next hides; with 0 pages it goes to -1, then 0, and both buttons hide.
	 */
	private void updateView() 
	{	
		if (miPageIndex >= miPageTotal) {		
			miPageIndex = miPageTotal - 1;
		}		
		if (miPageIndex < 0) {
			miPageIndex = 0;
		}
		
		if(miPageIndex <= 0) {
			mBtnPrev.setVisibility(View.GONE);
		} else {
			mBtnPrev.setVisibility(View.VISIBLE);	
		}
		
		if(miPageIndex < miPageTotal - 1) {
			mBtnNext.setVisibility(View.VISIBLE);			
		} else {
			mBtnNext.setVisibility(View.GONE);			
		}		
	}	
	
	/**
	 * Ceiling division: 12 files give 12 / 5 = 2 with remainder 2, so 3 pages; 10 files give
	 * exactly 2; 0 files give 0.
	 */
	private int calcTotalPages(int total) {		
		int iPages = 0; 
		iPages = total / NUMPERPAGE; 
		if(total % NUMPERPAGE != 0){ 
			iPages++; 
		}
		
		return iPages;
	}
	
	// Load the ring files from the local audio folder
	protected void getLocalRings() {
		String strDir;
		
		// Clearing before the scan means a missing folder leaves the list empty.
		if (mList.size() > 0){
			mList.clear();
		}
		
		strDir = RingUtil.getRootPath();
		
		strDir += "/ThirdRing/Audio/";
		
		File file;
		file = new File(strDir);
		if (file.exists()){		
			File[] subFiles = file.listFiles();
			// listFiles returns null when the path cannot be listed; an empty array keeps the rest
			// of the method on one path.
			if (subFiles == null) {
				subFiles = new File[0];
			}
			
		    // Newest files first
			Arrays.sort(subFiles,  new sortByTime());
			
			for (int iIndex = 0; iIndex < subFiles.length; iIndex++) {
				File curFile = subFiles[iIndex];
				// Subfolders are skipped, and every entry starts with bPlayOn true, showing the
				// play button.
				if (curFile.isFile()) {
					try {
						RingInfo ringInfo = new RingInfo();
						ringInfo.strTitle = curFile.getName();
						ringInfo.strDir = curFile.getAbsolutePath();
						ringInfo.lFilesize =  curFile.length();
						ringInfo.bPlayOn = true;
						
						// A failure building one entry drops only that file.
						mList.add(ringInfo);			
					}catch(Exception e){}	
				}
			}
			miPageTotal = calcTotalPages(mList.size());
			Log.v("zxl", "mList.size() = "+mList.size());
		}		
	}
		
	// Get current page elements
	private int getSize() {
		int iRet = 0;
		
		if (mList != null) {
			if (mList.size() == 0) {
				iRet = 0;
			} else {
				if (miPageIndex < miPageTotal - 1){
					iRet = NUMPERPAGE;
				} else {
					if (mList.size() % NUMPERPAGE == 0){
						iRet = NUMPERPAGE;
					} else {
						iRet = mList.size() % NUMPERPAGE;
					}			
				}	
			}				
		}		
		return iRet;		
	}
	
	/**
	 * Returns null for a row outside 0 to 4 or past the end of the list; getView checks for that
	 * null.
	 */
	private Object getElement(int iIndex) {
		RingInfo ringInfo = null;
		
		if (mList != null) {
			if (iIndex >= 0 && iIndex < NUMPERPAGE) {
				if (miPageIndex * NUMPERPAGE + iIndex < mList.size()) {
					ringInfo = mList.get(miPageIndex * NUMPERPAGE + iIndex);					
				}
			}				
		}
		
		return ringInfo;		
	}	
		
	private boolean setElement(int iIndex, boolean bSet) {
		int i;
		
		// Resets every entry to show play first, so at most one row shows pause after the call;
		// passing -1 only does this reset, since the range check rejects it.
		for (i = 0; i < mList.size(); i++){
			mList.get(i).bPlayOn = true;
		}
			
		if (mList != null) {
			if (iIndex >= 0 && iIndex < NUMPERPAGE) {
				if (miPageIndex * NUMPERPAGE + iIndex < mList.size()) {
					mList.get(miPageIndex * NUMPERPAGE + iIndex).bPlayOn = bSet;
				}
			}				
		}
		
		return true;			
	}
	
	 /*
     * Use the audio table's ContentProvider. 
     */ 
	private void setContactRingtone(final String strFile)
	{		
		Cursor cursor;
		
        Intent intent = new Intent();
        
    	cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
	             null, MediaStore.Images.Media.DATA + "=?", new String[] { "/mnt"+strFile }, null);
			
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();	
			// With a null projection this reads the row's first column as the numeric id appended
			// to the content URI.
			int id = cursor.getInt(0);
			cursor.close();
			
			Uri localUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id+"");
		    intent.setData(localUri);

		    intent.setClass(MainActivity.this, ChooseContactActivity.class);
		    startActivity(intent);
		} else {
			cursor.close();
			cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
    	             null, MediaStore.Images.Media.DATA + "=?", new String[] { strFile }, null);
    			
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();	
				int id = cursor.getInt(0);
				cursor.close();
				
				Uri localUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id+"");
			    intent.setData(localUri);

			    intent.setClass(MainActivity.this, ChooseContactActivity.class);
			    startActivity(intent);
			} else {
				cursor.close();
				// The media store has not picked up the file yet, so no contact ring can be set
				String strMsg = "File synconization ongoing and please try again!";
				Toast toast = Toast.makeText(MainActivity.this, strMsg, Toast.LENGTH_LONG);
				toast.show();					
			}
		} 	
	}
	
	private boolean addAndSetRingtone(int iPos, int iType)
	{
		// Resolves the row on the current page to its path and lets RingUtil.setRingtone apply it
		// for the given RingtoneManager type; callers ignore the result.
		RingInfo localRing = (RingInfo)getElement(iPos);	
		String strFilePath = localRing.strDir;

		boolean z = RingUtil.setRingtone(this, strFilePath, iType);
		return z;
	}
		
	/**
	 * Prepares mMediaPlayer synchronously just to read the length, then resets it so it is idle
	 * again; 65400 ms becomes 65 seconds before formatting, and a caught failure yields an empty
	 * string.
	 */
	private String getCurPlayerDuration(String strMP3File)
	{
		int usTime;
		String strTimeAdj;
		
		try {
			mMediaPlayer.setDataSource(strMP3File);
			mMediaPlayer.prepare();
			usTime = mMediaPlayer.getDuration();
			mMediaPlayer.reset();
			
			strTimeAdj = OtherUtil.FormatDuration((usTime / 1000));
			return strTimeAdj;
		}catch(IllegalStateException e) {
			mMediaPlayer.reset();
		} catch(IOException e) {
			mMediaPlayer.reset();
			e.printStackTrace();
		}
				
		return "";
	}
	
	/**
	 * Stops any running task first, so two tasks never play at once, then plays mStrCurFile in a
	 * new one.
	 */
	private void onPlay(ViewHolder vh, int pos) {		
		Log.v("zxl", "____________onplay start.......pos = " + pos);
		stopRingPlay();
		
        pAudio = new playAudioTask();
		Object[] arrObjects = {mStrCurFile};
		pAudio.execute(arrObjects); 
	}	
	
	/**
	 * Plays mStrCurFile on mMediaPlayer: after a pause it resumes the loaded file, otherwise it
	 * stops, resets and loads the current file from the start.
	 */
	class MyPlayerRunnable implements Runnable {
		@Override
		public void run() {
			try{
				Log.v("zxl", "play run start.......");
				
				if (mbPause){
					Log.v("zxl", "play pause run start.......");
					mMediaPlayer.start();
					mbPause = false;
				} else {
					Log.v("zxl", "play run.......");
					if (mMediaPlayer.isPlaying()){
						Log.v("zxl", "playing run.......");
						mMediaPlayer.stop();
						mMediaPlayer.reset();      					
					}
					
					Log.v("zxl", "src="+mStrCurFile);
					mMediaPlayer.setDataSource(mStrCurFile);
					mMediaPlayer.prepare();
					mMediaPlayer.start();
				}				
			} catch(IllegalStateException e){
				Log.v("zxl", "play IllegalStateException.......");
				mMediaPlayer.reset();      
	        } catch (Exception e) {
	        	
	        }		
		}		
	}	
	
	/**
	 * Owns its own player; the lock on the task guards mPlayer between StopPlay on the UI thread
	 * and doInBackground on the worker, and mbStopped is volatile so each side sees the other's
	 * request.
	 */
	class playAudioTask extends AsyncTask{
		private MediaPlayer mPlayer;
		private volatile boolean mbStopped = false;
		private boolean mbStarted = false;
		
		@Override  
        protected void onCancelled(){  
            super.onCancelled();  
        }  		
		
		/**
		 * Setting the flag first makes doInBackground give up at either checkpoint; stop runs only
		 * once start has, and before that the worker releases the player itself.
		 */
		public void StopPlay(){
			synchronized (this) {
				mbStopped = true;
				if (mbStarted && mPlayer != null) {
					mPlayer.stop();
					mPlayer.release();
					mPlayer = null;
				}
			}
		}
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			// A fresh player is made on the UI thread, and doInBackground releases it and replaces
			// it with another. StopPlay stops the player once it has started.
			mPlayer = new MediaPlayer();
			Log.v("zxl", "onPreExecute ");
		}
		
		protected void onPostExecute(String result){	
		}
		
		protected void onProgressUpdate(int progress){	
		}	
		
		@Override
		protected void onPostExecute(Object result){
			if (Boolean.FALSE.equals(result) && !mbStopped) {
				setElement(-1, true);
				updateView();
				mAdapter.notifyDataSetChanged();
			}
		}
		
		@Override
		protected Object doInBackground(Object[] arrParams) {
			boolean z;
			Log.v("zxl", "doInBackground called and input 0 = "+arrParams[0]);
			try{				
				// Releases the player made in onPreExecute and makes a new one under the lock,
				// returning at once if StopPlay came first.
				synchronized (this) {
					if (mPlayer != null) {
						mPlayer.release();
					}
					mPlayer = null;
					if (mbStopped) {
						return true;
					}
					mPlayer = new MediaPlayer();
				}
				// Preparing happens outside the lock, so a StopPlay call during a slow prepare
				// does not wait; the flag is checked again afterwards.
				mPlayer.setDataSource(mStrCurFile);
				mPlayer.prepare();
				synchronized (this) {
					if (mbStopped) {
						mPlayer.release();
						mPlayer = null;
						return true;
					}
					// mbStarted is set under the same lock, so StopPlay never stops a player that
					// has not started.
					mPlayer.start();
					mbStarted = true;
				}
				z = true;
			}catch(IllegalStateException e){
				z = false;
				Log.v("zxl", "async play IllegalStateException.......");
	        }catch(Exception e){
	        	z = false;
	        }
			// On failure the player is released here, since StopPlay does nothing before mbStarted
			// is set.
			if (!z) {
				synchronized (this) {
					if (mPlayer != null) {
						mPlayer.release();
						mPlayer = null;
					}
				}
			}
			
			return z;
		}	
	}
	
	/**
	 * Message 1 swaps the row in msg.obj to show pause; message 0 stops and resets mMediaPlayer.
	 */
	class MyHandler extends Handler {

		public MyHandler() {
		}

		
		public void handleMessage(Message msg) {
			switch (msg.what)
			{
				case 1:
					ViewHolder vh;
					vh = (ViewHolder)msg.obj;
					vh.btn_play.setVisibility(View.GONE);
					vh.btn_pause.setVisibility(View.VISIBLE);
						
					break;
				case 0:
					if(mMediaPlayer.isPlaying()){
						mMediaPlayer.stop(); 
					}					
					mMediaPlayer.reset();					
					break;
			}
			// Both known codes fall through to the base handler after being handled.
			super.handleMessage(msg);
		}
	}
	
	/**
	 * Overload of the lifecycle onPause, told apart by its parameters; row pause only stops the
	 * running task.
	 */
	private void onPause(ViewHolder vh, int pos) {
		stopRingPlay();
	}

	private void onSet(ViewHolder vh, int pos) {
		
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The Back key is always consumed; the if_rate resource, compared without case, chooses
		// between the rating dialog and the plain quit dialog; every other key goes to the base
		// class.
		boolean bReturn = true;
		switch (keyCode)
		{
			default:
				bReturn = super.onKeyDown(keyCode, event);
				break;
			case KeyEvent.KEYCODE_BACK: {				
				if (getString(R.string.if_rate).equalsIgnoreCase("Y")){
					quitSystem(this);
				} else {
					quitSystem();
				}
				
				bReturn = true;
			}
		}
		
		return bReturn;
	}
	
	/**
	 * Yes stops playback and finishes the activity; Cancel only closes the dialog.
	 */
	public void quitSystem()
	{
		new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.txt_quit_title))
				.setMessage(getResources().getString(R.string.txt_quit_body))
				.setIcon(R.drawable.icon)
				.setPositiveButton(getResources().getString(R.string.btn_yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								stopRingPlay();
								finish();			
							}
						}).setNegativeButton(
						getResources().getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								
							}
				}).show();
	}
	
	/**
	 * Both buttons end the whole process with System.exit(0); the rating button first opens this
	 * package's store page through a market URI.
	 */
	public void quitSystem(final Context context)
	{
		context.getPackageManager();
		final String packagename = context.getPackageName();
		 
		new AlertDialog.Builder(context).setTitle(context.getString(R.string.txt_quit_title))
				.setMessage(context.getString(R.string.txt_rate))
				.setIcon(R.drawable.icon)
				.setPositiveButton(context.getString(R.string.btn_rate_quit),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								System.exit(0);			
							}
						}).setNegativeButton(context.getString(R.string.btn_rate),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Intent localIntent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id="+packagename));
		                        context.startActivity(localIntent);
		                        
		                        System.exit(0);		
							}
				}).show();		
			}
	
	/**
	 * Copies one asset only if the destination is missing, so existing files are never
	 * overwritten; reads go through a 1024-byte buffer.
	 */
	private void releaseAssetRes(String strSrcFile, String strDestFile)
	{
		File f = new File(strDestFile);
		if(!f.exists())
		{
			InputStream localInputStream = null;
			OutputStream localOutputStream = null;
			BufferedInputStream localBufferedInputStream = null;
			BufferedOutputStream localBufferedOutputStream = null;
			try
			{
				localInputStream = this.getAssets().open(strSrcFile);
				localBufferedInputStream = new BufferedInputStream(localInputStream);
				localOutputStream = new FileOutputStream(strDestFile);
				localBufferedOutputStream = new BufferedOutputStream(localOutputStream);
				byte[] arrayOfByte = new byte[1024];
				int c;
				
				while (true) {
					c = localBufferedInputStream.read(arrayOfByte);					
					if (c == -1) {						
						break;
					}
					
					localBufferedOutputStream.write(arrayOfByte, 0, c);
					localBufferedOutputStream.flush();
				}
			}catch(IOException e)
			{
				e.printStackTrace();
				// A failed copy deletes the partial file, and the failure flag is set only when
				// that delete succeeds.
				if (f.delete()) {
					mbReleaseFailed = true;
				}
			}finally
			{
				// Each stream is closed separately so one failing close does not skip the others;
				// closing a wrapper and then its underlying stream closes that stream twice, which
				// these streams accept.
				if(localBufferedInputStream!=null)
				{
					try
					{
						localBufferedInputStream.close();
					}catch(IOException e)
					{
						e.printStackTrace();
					}
				}
				if(localInputStream!=null)
				{
					try
					{
						localInputStream.close();
					}catch(IOException e)
					{
						e.printStackTrace();
					}
				}
				if(localBufferedOutputStream!=null)
				{
					try
					{
						localBufferedOutputStream.close();
					}catch(IOException e)
					{
						e.printStackTrace();
					}
				}
				if(localOutputStream!=null)
				{
					try
					{
						localOutputStream.close();
					}catch(IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	private void InitPackage()
	{		
		String strDir, strSoftFolderDir;
		
		// Paths depend on whether external storage is mounted; the marker file is BookMark/ plus
		// the app name, and its absence triggers the copy.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			strDir = "/sdcard/ThirdRing/Audio/";
			strSoftFolderDir = "/sdcard/ThirdRing/BookMark/";			
		}else{
			strSoftFolderDir = "/data/ThirdRing/BookMark/";
			strDir = "/data/ThirdRing/Audio/";			
		}
		
		FileUtil.folderExistOrCreate(strSoftFolderDir);		
		String strSoftMark = strSoftFolderDir + getResources().getString(R.string.app_name);
		if(!FileUtil.fileExist(strSoftMark))
		{
			try
			{
				File file = new File(strDir);
			    if (!file.exists()){
			       file.mkdirs();
			     }
				
				// Lists only the top level of the assets: .png files go to ThirdRing/ico_img under
				// RingUtil's root, and every other entry goes to the audio folder.
				String[] fsubFiles = getResources().getAssets().list("");				
				for(int iIndex = 0; iIndex < fsubFiles.length; iIndex++)
				{   
					if (fsubFiles[iIndex].endsWith(".png")) {						
						String strico = RingUtil.getRootPath()+"/ThirdRing/ico_img/";
						File icoFile = new File(strico);
					    if (!icoFile.exists()){
					    	icoFile.mkdirs();
					    }
					    
						releaseAssetRes(fsubFiles[iIndex], strico+fsubFiles[iIndex]);	
					} else {
						releaseAssetRes(fsubFiles[iIndex], strDir+fsubFiles[iIndex]);	
					}					
				}
			}catch(Exception e)
			{
				mbReleaseFailed = true;
				e.printStackTrace();
			}
			// Asks for a media scan of each file of the audio folder so the copied audio shows up
			// in the media store.
			File[] copiedFiles = new File(strDir).listFiles();
			if (copiedFiles != null) {
				for (int i = 0; i < copiedFiles.length; i++) {
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(copiedFiles[i])));
				}
			}
			
			try
			{
				// Not written if a copy failed partway, so the copy is retried on the next start.
				if (!mbReleaseFailed) {
					// Writes the marker, using its own path as content; later starts check only
					// that it exists.
					FileUtil.createFile(strSoftMark, strSoftMark);
				}
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}			
	}
	
	/**
	 * Does nothing before the first play; otherwise marks a pause and stops the task's player.
	 */
	private void stopRingPlay(){
		if (pAudio != null){
			mbPause = true;
			pAudio.StopPlay();
			Log.v("zxl", "stopRingPlay called");
		}		
	}
	
	class sortByTime implements Comparator<File>  
	{
		@Override  
		public int compare(File f1, File f2)
		{		
			// Sorts by modification time, newest first; the long difference is mapped to -1, 0 or
			// 1 rather than cast, since casting to int could overflow.
			long ldiff = f2.lastModified() - f1.lastModified();
			if(ldiff > 0)
				return 1;
			else if(ldiff == 0)
				return 0;
			else
				return -1;		
		}
	}	
		
	/**
	 * Count and items come from getSize and getElement, so the list only ever holds the current
	 * page, and positions are rows within that page.
	 */
	class MyAdapter extends BaseAdapter{
		/**
		 * Holder of the row most recently bound in getView; buttonListener compares clicked ids
		 * against it, which works for any row because every row uses the same button ids.
		 */
		private ViewHolder holder;		
		
		public MyAdapter(){}
		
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
				
		/**
		 * One listener type serves play, pause and set; it tells them apart by the clicked view's
		 * id and remembers its row's position.
		 */
		class buttonListener implements View.OnClickListener
	    {
	    	private ViewHolder viewHolder;
	    	private int position;
	    	
	    	public buttonListener(ViewHolder vh, int pos){
	    		viewHolder = vh;
	    		position = pos;
	    	}
	    		    	    	
			public void onClick(final View view)
			{				
				int nButtonId = view.getId();				
		        
				if (nButtonId == holder.btn_play.getId())
				{ 
					// Stores the path for the task, marks this row as playing so it shows pause,
					// redraws, then starts playback.
					RingInfo ring = (RingInfo)getElement(position);	
					mStrCurFile = ring.strDir;
					setElement(position, false);					
					updateView();
	                mAdapter.notifyDataSetChanged();
					onPlay(viewHolder, position);
				}
				else 
					if (nButtonId == holder.btn_pause.getId())
					{
						// Puts the row back to play and stops the task.
						setElement(position, true);	
						updateView();
		                mAdapter.notifyDataSetChanged();
						onPause(viewHolder, position);
					} 
					else if (nButtonId == holder.btn_set.getId()){
						// mMediaPlayer is created in onCreate, so this branch runs and playback
						// stops before the menu opens.
						if(mMediaPlayer!=null){
							stopRingPlay();							
							setElement(position, true);
							updateView();
			                mAdapter.notifyDataSetChanged();
						}						
						
						// Dismisses any open menu before building a new one, so only one is shown
						// at a time.
						if(mQuickAction==null){
					    	mQuickAction = new QuickActionActivity(view);					
					    }else{
					    	mQuickAction.dismiss();
					    	mQuickAction = new QuickActionActivity(view);	
					    }										
				        
					    ActionItem actionItem1 = new ActionItem();			
					    actionItem1.setTitle(getResources().getString(R.string.menu_ringtone));
					    actionItem1.setIcon(getResources().getDrawable(R.drawable.ringtone));
					    actionItem1.setOnClickListener(new View.OnClickListener(){			
							@Override
							public void onClick(View view) {							
								addAndSetRingtone(position, RingtoneManager.TYPE_RINGTONE);		
								mQuickAction.dismiss();
							}												
				        });	
				        
				        ActionItem actionItem2 = new ActionItem();
				        actionItem2.setTitle(getResources().getString(R.string.menu_alarm));
				        actionItem2.setIcon(getResources().getDrawable(R.drawable.alarm));
				        actionItem2.setOnClickListener(new View.OnClickListener(){			
							@Override
							public void onClick(View view) {							
								addAndSetRingtone(position, RingtoneManager.TYPE_ALARM);
								mQuickAction.dismiss();
							}						
				        });	
				        
				        ActionItem actionItem3 = new ActionItem();			
					    actionItem3.setTitle(getResources().getString(R.string.menu_notification));
					    actionItem3.setIcon(getResources().getDrawable(R.drawable.notification));
					    actionItem3.setOnClickListener(new View.OnClickListener(){			
							@Override
							public void onClick(View view) {							
								addAndSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
								mQuickAction.dismiss();
							}		
				        });	
				        
				        ActionItem actionItem4 = new ActionItem();
				        actionItem4.setTitle(getResources().getString(R.string.menu_contact_ring));
				        actionItem4.setIcon(getResources().getDrawable(R.drawable.contact));
				        actionItem4.setOnClickListener(new View.OnClickListener(){			
							@Override
							public void onClick(View view) {
								RingInfo ring = (RingInfo)getElement(position);
								setContactRingtone(ring.strDir);
								mQuickAction.dismiss();
							}						
				        });	
				        
				        ActionItem actionItem5 = new ActionItem();
				        actionItem5.setTitle(getResources().getString(R.string.menu_delete));
				        actionItem5.setIcon(getResources().getDrawable(R.drawable.delete));
				        actionItem5.setOnClickListener(new View.OnClickListener(){			
							@Override
							public void onClick(View view) {
								// Stops playback before deleting, since the file may be the one
								// playing.
								if (pAudio != null){
									mbPause = true;	
									pAudio.StopPlay();
								}		
								
								// The entry is fetched before the refresh, so ring still refers to
								// the deleted file.
								RingInfo ring = (RingInfo)getElement(position);					        	
					        	File file = new File(ring.strDir); 
					        	file.delete();					        	
					        	
					        	mQuickAction.dismiss();				        	
					        	// Rescans and clamps the page: with 6 files and one row on page 1,
					        	// deleting leaves 5 files and one page, so the index drops from 1
					        	// to 0.
					        	runnable.run();
					        	
					        	// Also remove the file's entry from the media store
					        	Uri localUri = MediaStore.Audio.Media.getContentUriForPath(ring.strDir);
					        	String strCondition = "_data=?";
					        	getContentResolver().delete(localUri, strCondition , new String[] { ring.strDir });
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
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
							
			// Inflates and caches the row's views on first use; reused rows get their holder back
			// from the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(MainActivity.this).inflate(R.layout.my_rings_item, null);
				holder.iv_img = (ImageView)convertView.findViewById(R.id.iv_ico);
				holder.tv_title = (TextView)convertView.findViewById(R.id.tv_ring_title);
				holder.tv_length = (TextView)convertView.findViewById(R.id.tv_ring_length);
				holder.tv_size = (TextView)convertView.findViewById(R.id.tv_ring_size);
				holder.btn_play = (ImageButton)convertView.findViewById(R.id.btn_play);
				holder.btn_pause = (ImageButton)convertView.findViewById(R.id.btn_pause);
				holder.btn_set = (ImageButton)convertView.findViewById(R.id.btn_set);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}					
			
			RingInfo ring = (RingInfo)getElement(position);
			// A null entry leaves the row's views as they are.
			if (ring != null){
				holder.tv_title.setText(ring.strTitle);
				// Prepares each file on the UI thread every time the row is bound, just to show
				// its length.
				holder.tv_length.setText(getResources().getString(R.string.txt_fileduration) + getCurPlayerDuration(ring.strDir));
				holder.tv_size.setText(getResources().getString(R.string.txt_filesize) + OtherUtil.FormatFileSize(ring.lFilesize));			
				holder.btn_set.setOnClickListener(new buttonListener(holder, position));
				
				// bPlayOn picks which of play or pause is visible, and only the visible button
				// gets a new listener.
				if (ring.bPlayOn){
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
	}	
	
	/**
	 * Caches one row's views so reused rows skip findViewById.
	 */
	public final class ViewHolder {	
		public TextView tv_title;
		public TextView tv_length;
		public TextView tv_size;
		
		public ImageView iv_img;
		public ImageButton btn_play;
		public ImageButton btn_pause;
		public ImageButton btn_set; 	
	}
}
