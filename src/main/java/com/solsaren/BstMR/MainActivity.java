/*
 * Shows the audio files of the ThirdRing/Audio folder as a list of five rows per page, where each
 * file can be previewed, set as ringtone, alarm, notification or contact ringtone, or deleted. On
 * start, the bundled assets are copied into the storage folders once, guarded by a mark file, and
 * leftover catalogue zip data is cleared. Paging state lives in miPageIndex and miPageTotal:
 * getLocalRings rebuilds mList and the page count, updateView clamps the index and sets the
 * arrows, and the adapter reads the current page through getSize and getElement, so these run in
 * that order before notifyDataSetChanged. Previews run in playAudioTask, which owns its own
 * MediaPlayer and is stopped through stopRingPlay, while each row's bPlayOn flag picks its play or
 * pause button. The "more" button downloads a catalogue zip on a worker thread and opens the
 * category screen.
 */
package com.solsaren.BstMR;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Audio.Media;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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

public class MainActivity extends Activity 
{
	/**
	 * Progress dialog shown while the catalogue download runs; onResume dismisses it when the
	 * activity comes back to the foreground.
	 */
	private ProgressDialog dialog;
	private AdView adView;
	private ImageButton mBtnPrev;
	private ImageButton mBtnNext;
	private Button mBtnMore;
	private Button mBtnSearch;
	private ListView mLvRing;
	/**
	 * Absolute path of the row last chosen for playing; playAudioTask.doInBackground and
	 * MyPlayerRunnable read it from here.
	 */
	private String mStrCurFile;
	/**
	 * Stays false until the first onResume, so the list loaded in onCreate is not loaded twice;
	 * every later resume reloads it.
	 */
	private boolean mbResume = false;
	/**
	 * Zero-based page shown; prev/next may push it out of range for a moment, and updateView pulls
	 * it back.
	 */
	private int miPageIndex = 0;
	/**
	 * Set only by getLocalRings, and only when the audio folder exists, so a missing folder keeps
	 * the previous count.
	 */
	private int miPageTotal = 0;
	private static final int NUMPERPAGE = 5;
	/**
	 * Raised by stopRingPlay and the delete action; MyPlayerRunnable reads it to resume the shared
	 * player instead of loading the file again.
	 */
	private boolean mbPause = false;
	/**
	 * Raised when an asset copy fails; it keeps InitPackage from writing the mark file.
	 */
	private boolean mbReleaseFailed = false;
    /**
     * Holds every file of the folder, newest first; the adapter shows only the slice of the
     * current page.
     */
    private ArrayList<RingInfo> mList = new ArrayList<RingInfo>();
    private MyAdapter mAdapter = new MyAdapter();
    /**
     * Shared player used to measure durations in getView and by MyPlayerRunnable; onDestroy
     * releases it.
     */
    private MediaPlayer mMediaPlayer = new MediaPlayer();
    private MyHandler mHandler = new MyHandler();
    /**
     * Task of the current preview, replaced on each play and null until the first one.
     */
    private playAudioTask pAudio;
    private QuickActionActivity mQuickAction  = null;
    /**
     * Calling run on it reloads the list synchronously on the calling thread.
     */
    private LocalRunnable runnable = new LocalRunnable();
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {   	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_rings);
        
        dialog = new ProgressDialog(this);	
        String strText = getResources().getString(R.string.txt_loading);
		dialog.setMessage(strText);
		
        //InitSoft
        InitPackage();
        
        // The "more" button downloads only when this zip is absent, so deleting it here makes the
        // first press after each launch fetch a fresh copy.
        String zipFile = RingUtil.getZipFilePath();
        FileUtil.delFile(zipFile);
        
        // Unpacked catalogue folder from an earlier run; a failed delete is only logged.
        String zipFold = RingUtil.getTempPath() + "ringtone_xml";
	    try {
			FileUtil.delAllFile(zipFold);
		} catch (IOException e1) {			
			e1.printStackTrace();
		}
	    
		//ad
	    adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID"); 		 
	   
	    // Add the adView to it  
	    RelativeLayout layout = (RelativeLayout)findViewById(R.id.gridview_layout_top); 
	    layout.addView(adView); 
	    // Initiate a generic request to load it with an ad  
	    adView.loadAd(new AdRequest());
        
	    //initview
	    initView();
	    // The adapter is attached while mList is still empty; getSize returns 0 for an empty list,
	    // so no rows are built before the load below.
	    mLvRing.setAdapter(mAdapter);
	    
    	//check sdcard
	    String strStatus = Environment.getExternalStorageState();
	    // Read-only and shared storage show a non-cancelable alert whose OK button closes the
	    // activity, and no list is loaded.
	    if( strStatus.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) 
        {
        	showFinalAlert(getResources().getText(R.string.sdcard_readonly));
        }
        else if(strStatus.equals(Environment.MEDIA_SHARED)) 
        {
	         // not accessible at all
        	showFinalAlert(getResources().getText(R.string.sdcard_shared));
        }
        else
        {
        	// Any other state that is not mounted also shows the alert, but the load below still
        	// runs and its exceptions are swallowed.
        	if(!strStatus.equals(Environment.MEDIA_MOUNTED)) 
	        {
		        // some other problem
	        	showFinalAlert(getResources().getText(R.string.no_sdcard));
	        }
	        
	        //loadfirst list
        	try 
        	{
        		// Fills mList and miPageTotal first, because updateView clamps the page index
        		// against that count.
        		getLocalRings();
        		updateView();
			} 
        	catch (Exception e) 
	        {
	              /* err: probably there is no SD Card inserted. */
	        }
        }
    }
    
    /**
     * Modal alert that cannot be cancelled; its only button finishes the activity.
     */
    private void showFinalAlert(CharSequence paramCharSequence)
    {
	    new AlertDialog.Builder(this).setTitle(getResources().getText(R.string.alert_title_failure))
	      .setMessage(paramCharSequence)
	      .setPositiveButton(R.string.alert_ok_button, new DialogInterface.OnClickListener()
	      {
	        public void onClick(DialogInterface paramInterface, int paramInt)
	        {
	          MainActivity.this.finish();
	        }
	      })
	      .setCancelable(false)
	      .show();
    }
	
	/**
	 * The shared player is stopped only if playing, then released; it cannot be used after this.
	 */
	@Override
	protected void onDestroy() 
    {
		if(mMediaPlayer.isPlaying() == true)
			mMediaPlayer.stop();
		mMediaPlayer.release();
	    super.onDestroy();
    }
	
	/**
	 * Stops only the shared player; the preview task's player is stopped by stopRingPlay in
	 * onPause.
	 */
	@Override
	protected void onStop() 
	{
	    super.onStop();
	    if(mMediaPlayer != null && mMediaPlayer.isPlaying())
	    {
	        mMediaPlayer.stop();
	    }
	}
	
	@Override
	protected void onPause() 
	{
        super.onPause();
        stopRingPlay();
    }
	
	/**
	 * The first call only raises mbResume; later calls, such as the return from the category or
	 * search screen, reload the list so added or removed files show up.
	 */
	@Override
	protected void onResume() 
	{
        if(mbResume)        
        {
	         //refresh list
        	runnable.run();
        }
        else
        {
	        mbResume = true;
        }
        if(dialog != null)
        {
            dialog.dismiss();
        }
        
        super.onResume();
    }
	
	class LocalRunnable implements Runnable
	{
		public void run()
		{
			refreshListView();
		}
	}
	
	/**
	 * Reload, clamp, then notify; getSize and getElement read miPageIndex and miPageTotal, so
	 * notifying before updateView could show a page that no longer exists.
	 */
	protected void refreshListView()
	{
		getLocalRings();
		updateView();
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Must run before updateView or any paging, because those dereference the buttons looked up
	 * here.
	 */
	private void initView() 
	{
		mBtnPrev = (ImageButton) findViewById(R.id.btn_prev);
		mBtnNext = (ImageButton) findViewById(R.id.btn_next);
		mBtnMore = (Button) findViewById(R.id.btn_more);
		mBtnSearch = (Button) findViewById(R.id.btn_search);
		mLvRing = (ListView) findViewById(R.id.lv_ring);
		
		//policy part
		mBtnPrev.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				// The preview is stopped first because the row states belong to the old page;
				// getLocalRings also resets every bPlayOn. On page 0 with the arrow hidden, a
				// stray click gives -1, which updateView clamps back to 0.
				stopRingPlay();
				miPageIndex--;
		        getLocalRings();
		        updateView();
		        mAdapter.notifyDataSetChanged();
			}
		});
		
		mBtnNext.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				stopRingPlay();
				// Example: with 12 files there are 3 pages; on page 2 this makes 3, and updateView
				// clamps it back to 2.
				miPageIndex++;
		        getLocalRings();
		        updateView();
		        mAdapter.notifyDataSetChanged();
			}
		});
		
		mLvRing.setOnItemClickListener(new OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView arg0, View arg1, int arg2, long arg3) 
			{
				Log.v("ringlog", arg2 + "clicked!");
			}
		});
		
		// Resets the shared player to idle after a track ends so it can take a new data source;
		// any exception is ignored.
		mMediaPlayer.setOnCompletionListener(new OnCompletionListener() 
		{
			@Override
			public void onCompletion(MediaPlayer arg0) 
			{
				try 
				{
					mMediaPlayer.reset();
				} catch (Exception e) {		}				
			}
		});
		
		mBtnMore.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view) 
			{
				// The download blocks, so it runs on a new thread while the progress dialog is
				// shown.
				stopRingPlay();
				Boolean bConn = WifiUtil.isNetworkAvailable(MainActivity.this);
		        if(bConn == true)
		        {
		        	dialog.show();
		        	new Thread(new Runnable() 
					{
						@Override
						public void run()
						{
							// Builds the zip URL from the url_root string: one trailing slash is
							// dropped, the rest is cut after the last slash, and the file name is
							// appended. Example: "x/a/b/" becomes "x/a/b", then "x/a/", then
							// "x/a/ringtone_xml.zip".
							String strZipFile = getString(R.string.url_root);
							Log.v("ringlog", "strZipFile input" + strZipFile);
							if(strZipFile.endsWith("/"))
							{
								strZipFile = strZipFile.substring(0, strZipFile.length()-1);
							}
							strZipFile = strZipFile.substring(0, strZipFile.lastIndexOf("/")+1);
							Log.v("ringlog", "strZipFile output" + strZipFile);
							strZipFile = strZipFile + "ringtone_xml.zip";
							String strZipDest = RingUtil.getZipFilePath();
							Log.v("ringlog", "strZipDest output = " + strZipDest);
							
							// Downloads only when the zip is missing, so later presses in the same
							// run reuse the file fetched by the first.
							if(!FileUtil.fileExist(strZipDest))
							{
								Log.v("ringlog", new Date().getTime() + " getWebFile started = " + strZipDest);
								getWebFile(strZipFile, strZipDest);
								Log.v("ringlog", new Date().getTime() + " getWebFile ended = " + strZipDest);
							}
							
				            //Go to listview
				            Intent localIntent = new Intent(MainActivity.this, CategoryActivity.class);
							// The category screen gets the unmodified url_root as "currentdir"; it
							// is started from the worker thread and getWebFile's result does not
							// gate it.
							Bundle bundle = new Bundle();
							bundle.putString("currentdir", getString(R.string.url_root));
							localIntent.putExtras(bundle);
							startActivity(localIntent);
						}
					}).start();
		        }
		        else
		        {
		        	// Without a network only an information alert is shown; its button just closes
		        	// it.
		        	showInfoNoWifi(getString(R.string.txt_wifi_none_title), getString(R.string.txt_no_wifi_connection));	
		        }
			}
		});
		
		mBtnSearch.setOnClickListener(new OnClickListener()
		{			
			@Override
			public void onClick(View view) 
			{
				stopRingPlay();
				// The search screen is opened with ACTION_SEARCH as its action.
				Intent intent = new Intent(MainActivity.this, MyLibrary.class);
				intent.setAction(Intent.ACTION_SEARCH);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Deletes any old destination, calls run on Download directly, then reports success as whether
	 * the destination file exists afterwards.
	 */
	public static boolean getWebFile(String strURL, String strDestFile)
	{
		FileUtil.delFile(strDestFile);
		Log.v("ringlog", "getWebContent: strURL=" + strURL);
		Log.v("ringlog", "getWebContent: strDestFile=" + strDestFile);
	    Download dload = new Download(0, strURL, strDestFile);
	    dload.run();
	    
	    return FileUtil.fileExist(strDestFile);
	}
	
	public void showInfoNoWifi(String msgTitle,String msgString)
	{   
		new AlertDialog.Builder(this)
		.setTitle(msgTitle)
		.setMessage(msgString)
		.setPositiveButton(getResources().getString(R.string.alert_ok_button), new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		})
		.show();
	}
	
	/**
	 * Clamps miPageIndex into 0..miPageTotal-1, hides prev on the first page and next on the last.
	 * With miPageTotal 0 the first check gives -1, the second gives 0, and both arrows are hidden.
	 */
	private void updateView() 
	{
		if(miPageIndex>=miPageTotal)
			miPageIndex = miPageTotal - 1;
		if(miPageIndex<0)
			miPageIndex = 0;
		
		if (miPageIndex <= 0) 
			mBtnPrev.setVisibility(View.GONE);
		else 
			mBtnPrev.setVisibility(View.VISIBLE);		
		if (miPageIndex < miPageTotal - 1) 
			mBtnNext.setVisibility(View.VISIBLE);
		else 
			mBtnNext.setVisibility(View.GONE);
	}
	
	/**
	 * Rounds the division up. Example: 12 files give 12/5 = 2 with remainder 2, so 3 pages; 10
	 * give exactly 2; 0 gives 0.
	 */
	private int calcTotalPages(int paramInt)
	{
	    int iPages = paramInt / NUMPERPAGE;
	    if ((paramInt % NUMPERPAGE == 0))
	    	return iPages;	    
	    return iPages + 1;
	}
		
	/**
	 * Rebuilds mList from scratch on each call, so any play or pause state held in the old
	 * RingInfo objects is dropped.
	 */
	protected void getLocalRings() 
	{
		//get ringtone dir
		if(mList.size() > 0)
			mList.clear();
		String strDir = RingUtil.getRootPath();
		strDir = strDir + "/ThirdRing/Audio/";
		
		//list dir
		File file = new File(strDir);
		if (file.exists()) 
		{
            // listFiles returns null when the path cannot be read as a directory, which is then
            // treated as an empty folder.
            File[] subFiles = file.listFiles();
            if (subFiles == null)
            {
            	subFiles = new File[0];
            }
            // Sorts before the loop so mList keeps modification order, newest first.
            Arrays.sort(subFiles, new sortByTime());
            for (int iIndex = 0; iIndex < subFiles.length; iIndex ++) 
            {
	            File curFile = subFiles[iIndex];
	            // Only regular files become rows; subfolders are skipped.
	            if(curFile.isFile())
	            {
		            try 
		            {
		            	RingInfo ringInfo = new RingInfo();
		            	ringInfo.strTitle = curFile.getName();
		            	ringInfo.strDir = curFile.getAbsolutePath();
		            	ringInfo.lFilesize = curFile.length();
		            	// Every reloaded row starts with its play button shown.
		            	ringInfo.bPlayOn = true;		               
		            	mList.add(ringInfo);
			         
		            } 
		            catch (Exception e) {	}			    
	            }
            }
            miPageTotal = calcTotalPages(mList.size());
            Log.v("ringlog", "mList.size() = " + mList.size()); 
        }
		
	}
	
    // newest file first
    class sortByTime implements Comparator<File>
	{
		@Override
		public int compare(File f1, File f2) 
		{
			// The long difference is turned into its sign instead of being cast to int, so large
			// gaps between millisecond timestamps cannot overflow. A positive value means f2 is
			// newer, so f2 sorts first.
			long ldiff = f2.lastModified() - f1.lastModified();
			if (ldiff > 0)
				return 1;
			else if (ldiff == 0)
				return 0;
			else
				return -1;
		}
	}
    
	/**
	 * Number of rows on the current page: 0 for an empty list, the remainder on the last page,
	 * otherwise 5. Example: 12 files give 5 on page 0 and 12 % 5 = 2 on page 2; 10 files give 5 on
	 * the last page because the remainder is 0.
	 */
	private int getSize() 
	{
		if (mList != null)
		{
			if(mList.size() == 0) 
				return 0;
			else 
			{
				if (miPageIndex >= miPageTotal - 1) 
				{
					if (mList.size() % NUMPERPAGE != 0) 
					{
						return mList.size() % NUMPERPAGE;
					}
				}
			}
		}	
		else 
		{
			return 0;
		}
		
		return NUMPERPAGE;
	}

	/**
	 * Maps a row of the current page to mList index page*5+row, for example page 1 row 3 to 8;
	 * returns null for a row outside 0..4 or past the list end.
	 */
	private Object getElement(int iIndex) 
	{
		if (mList != null && iIndex >= 0 && iIndex < NUMPERPAGE) 
		{
			if ((miPageIndex * NUMPERPAGE + iIndex) < mList.size()) 
			{
				return mList.get(miPageIndex * NUMPERPAGE + iIndex);
			}
		}
		return null;
	}
	
	/**
	 * Sets every row back to play first, so at most one row shows pause, then applies bSet to the
	 * given row. An index of -1 only does the reset, as playAudioTask uses it; the result is true
	 * in every case.
	 */
	private boolean setElement(int iIndex, boolean bSet) 
	{
		//set all true at first !!!
		for(int i=0; i<mList.size(); i++)
		{
			mList.get(i).bPlayOn = true;
		}
		
		if (mList != null && iIndex >= 0 && iIndex < NUMPERPAGE) 
		{
			if ((miPageIndex * NUMPERPAGE + iIndex) < mList.size()) 
			{
				mList.get(miPageIndex * NUMPERPAGE + iIndex).bPlayOn = bSet;
			}
		}
		return true;
	}
	
	/**
	 * Looks up the media store row whose _data equals the path with "/mnt" prepended, then the
	 * plain path, and reads the first column as the id. A hit passes that content URI to
	 * ChooseContactActivity; a miss shows a toast asking to retry, since the file may not be
	 * indexed yet.
	 */
	private void setContactRingtone(String strFile) 
	{
		Intent intent = new Intent();

		// Look up the media id by file path, first with the "/mnt" prefix, then without
		Cursor c = this.getContentResolver().query(
					Media.EXTERNAL_CONTENT_URI,  
	        		null, "_data=?", new String[]{
	        		"/mnt" + strFile},null);
		
		Uri uri;
		int id;
		if(c.getCount() > 0)
		{
		    c.moveToFirst();
		    id = c.getInt(0);
		    c.close();
		    
		    uri = Uri.withAppendedPath(
	    			Media.EXTERNAL_CONTENT_URI, "" + id);
		    
		    intent.setData(uri);
		    intent.setClass(this, ChooseContactActivity.class);
		    startActivity(intent);
		}
		else
		{
			c.close();
			c = this.getContentResolver().query(
					Media.EXTERNAL_CONTENT_URI,  
	        		null, "_data=?", new String[]{
	        		strFile},null);
			if(c.getCount() > 0)
			{
			    c.moveToFirst();
			    id = c.getInt(0);
			    c.close();
			    
			    uri = Uri.withAppendedPath(
		    			Media.EXTERNAL_CONTENT_URI, "" + id);
			    
			    intent.setData(uri);
			    intent.setClass(this, ChooseContactActivity.class);
			    startActivity(intent);
			}
			else
			{
				c.close();
				String strMsg = "File synconization ongoing and please try again!";
				Toast ttToast = Toast.makeText(MainActivity.this, strMsg, Toast.LENGTH_LONG);
				ttToast.show();
			}
		}			
	}
	
    //set ringtone, alarm or notification
	private boolean addAndSetRingtone(int iPos, int iType)
	{
		// iPos is a row of the current page; the type is a RingtoneManager constant, and the
		// result of RingUtil.setRingtone is not used by the callers.
		RingInfo localRing = (RingInfo)getElement(iPos);	
		String strFilePath = localRing.strDir;		
		return RingUtil.setRingtone(this, strFilePath, iType);
	}
	
	/**
	 * Uses the shared player synchronously: set source, prepare, read the length in milliseconds,
	 * reset, and format whole seconds, for example 95400 ms as 95 s. The reset keeps the player
	 * idle so the next call can set a new source; failures give "". getView calls this for each
	 * row it binds.
	 */
	private String getCurPlayerDuration(String strMP3File)
	{
        try 
        {
        	mMediaPlayer.setDataSource(strMP3File);
        	mMediaPlayer.prepare();
			int iDuration = mMediaPlayer.getDuration();
			mMediaPlayer.reset();			
        	return OtherUtil.FormatDuration(iDuration/1000);
        } catch (IllegalStateException e) 		{
			mMediaPlayer.reset();
		} catch (IOException e) 		{
			e.printStackTrace();
			mMediaPlayer.reset();
		}        		
        return "";
	}
	
	/**
	 * Any running preview is stopped before a new task starts; the caller has already stored the
	 * path in mStrCurFile, which is also passed as the task parameter.
	 */
	private void onPlay(ViewHolder vh, int pos) 
	{
		//stop before
		Log.v("ringlog", "____________onplay start.......pos = " + pos);
		stopRingPlay();
		
		// Each play starts a new task with its own MediaPlayer; the previous one is stopped and
		// released.
		pAudio = new playAudioTask();
		Object[] arrObjects = new Object[1];
		arrObjects[0] = mStrCurFile;
		pAudio.execute(arrObjects);
		
	}

	/**
	 * Row pause action, not the lifecycle onPause above; it only stops the preview.
	 */
	private void onPause(ViewHolder vh, int pos) 
	{
		//stop play
		stopRingPlay();
	}
	
	private void onSet(ViewHolder vh, int pos) 
	{
	}
	
	/* handler part */
	class MyHandler extends Handler
	{
		public MyHandler()
		{	
		}
		
		@Override
		public void handleMessage(Message msg) 
		{
			// Code 0 stops and resets the shared player; code 1 takes a ViewHolder in obj and
			// shows its pause button in place of play.
			switch(msg.what)
			{
			case 0:
				//if play
				if(mMediaPlayer.isPlaying() == true)
					mMediaPlayer.stop();
				mMediaPlayer.reset();
				break;
			case 1:
				ViewHolder vh = (ViewHolder)msg.obj;
				vh.btn_play.setVisibility(View.GONE);
				vh.btn_pause.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}
	
	/* my adapter start */	
	class MyAdapter extends BaseAdapter 
	{
	    public MyAdapter() 
	    {	    	
	    }
        @Override
        public int getCount() 
        {
        	// Counts only the rows of the current page, not the whole list.
        	return getSize();
        }
        @Override
        public Object getItem(int iIndex) 
        {
        	return getElement(iIndex);
        }
        @Override
        public long getItemId(int position) 
        {
	        return position;
        }

        /**
         * Shared across getView calls; buttonListener compares clicked ids with this holder's
         * buttons, which works because every row inflates the same layout and so has the same ids.
         */
        private ViewHolder holder;
        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {	    	
        	// Recycled rows reuse the holder stored as tag; new rows inflate the layout and cache
        	// their child views once.
        	if (convertView == null) 
        	{
        		holder = new ViewHolder();
        		convertView = LayoutInflater.from(MainActivity.this).inflate(R.layout.my_rings_item, null);
        		holder.iv_img = (ImageView) convertView.findViewById(R.id.iv_ico);
				holder.tv_title = (TextView) convertView.findViewById(R.id.tv_ring_title);
				holder.tv_length = (TextView) convertView.findViewById(R.id.tv_ring_length);
				holder.tv_size = (TextView) convertView.findViewById(R.id.tv_ring_size);
				holder.btn_play = (ImageButton) convertView.findViewById(R.id.btn_play);
				holder.btn_pause = (ImageButton) convertView.findViewById(R.id.btn_pause);
				holder.btn_set = (ImageButton) convertView.findViewById(R.id.btn_set);
				convertView.setTag(holder);
	        } 
        	else 
	        {
		        holder = (ViewHolder) convertView.getTag();
	        }
        	
        	//set value
        	RingInfo ring = (RingInfo)getElement(position);
        	if(ring != null)
        	{
            	holder.tv_title.setText(ring.strTitle);
            	// The duration is measured again each time a row is bound, by preparing the file
            	// on the calling thread.
            	holder.tv_length.setText(getResources().getString(R.string.txt_fileduration) + getCurPlayerDuration(ring.strDir));
            	holder.tv_size.setText(getResources().getString(R.string.txt_filesize) + OtherUtil.FormatFileSize(ring.lFilesize));
            	
        		//set button event and status
        		holder.btn_set.setOnClickListener(new buttonListener(holder, position));
            	// A row in play state shows only the play button with a listener; a playing row
            	// shows only pause. Visibility 0 is VISIBLE and 8 is GONE.
            	if(ring.bPlayOn)
            	{
            		holder.btn_play.setVisibility(0);
					holder.btn_play.setOnClickListener(new buttonListener(holder, position));
					holder.btn_pause.setVisibility(8);
            	}
            	else
            	{
	            	holder.btn_play.setVisibility(8);
					holder.btn_pause.setVisibility(0);
					holder.btn_pause.setOnClickListener(new buttonListener(holder, position));
            	}
        	}
	        
	        return convertView;            
        }	    

		/* button event listener start */
		class buttonListener implements View.OnClickListener
		{
			/**
			 * Position is the row within the page at bind time, not an index into mList.
			 */
			private ViewHolder viewHolder;
			private int position;
			public buttonListener(ViewHolder vh, int pos) 
			{
				this.viewHolder = vh;
				this.position = pos;
			}
			@Override
			public void onClick(View view) 
			{
				int vid = view.getId();
				if(vid == holder.btn_play.getId())
				{
					// Stores the path, marks only this row as playing, redraws, then starts the
					// task; the order lets onPlay read mStrCurFile.
					RingInfo ring = (RingInfo)getElement(this.position);
					mStrCurFile = ring.strDir;
					
					setElement(this.position, false);
					updateView();
					mAdapter.notifyDataSetChanged();
					onPlay(this.viewHolder, this.position);
				}			
				else if(vid == holder.btn_pause.getId())
				{
					// Puts the row back in play state and redraws before stopping the preview.
					setElement(this.position, true);
					updateView();
					mAdapter.notifyDataSetChanged();
					onPause(this.viewHolder, this.position);
				}			
				else if(vid == holder.btn_set.getId())
				{
					//stop play
					if (mMediaPlayer != null) 
					{
						// The set button first stops any preview and clears row states, then
						// builds a fresh popup with five actions.
						stopRingPlay();
						setElement(this.position, true);
						updateView();
						mAdapter.notifyDataSetChanged();
					}
					
					// An open popup is dismissed before a new one is anchored to this button.
					if(mQuickAction == null) 
					{
						mQuickAction = new QuickActionActivity(view);
					}
					else 
					{
						mQuickAction.dismiss();
						mQuickAction = new QuickActionActivity(view);							
					}
					
					ActionItem itemRingtone = new ActionItem();				
					itemRingtone.setTitle(getResources().getString(R.string.menu_ringtone));
					itemRingtone.setIcon(getResources().getDrawable(R.drawable.ringtone));
					itemRingtone.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View paramView)
						{
							// Each action uses the row position captured by this listener and
							// closes the popup afterwards.
							addAndSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
							mQuickAction.dismiss();
						}
					});
					
					ActionItem itemAlarm = new ActionItem();				
					itemAlarm.setTitle(getResources().getString(R.string.menu_alarm));
					itemAlarm.setIcon(getResources().getDrawable(R.drawable.alarm));
					itemAlarm.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View paramView)
						{
							addAndSetRingtone(position, RingtoneManager.TYPE_ALARM);
							mQuickAction.dismiss();
						}
					});
					
					ActionItem itemNotifaction = new ActionItem();
					itemNotifaction.setTitle(getResources().getString(R.string.menu_notification));
					itemNotifaction.setIcon(getResources().getDrawable(R.drawable.notification));
					itemNotifaction.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View paramView)
						{
							addAndSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);	
							mQuickAction.dismiss();
						}
					});
					
					ActionItem itemContact = new ActionItem();
					itemContact.setTitle(getResources().getString(R.string.menu_contact_ring));
					itemContact.setIcon(getResources().getDrawable(R.drawable.contact));
					itemContact.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View paramView)
						{
							// Passes the file path on for the media store lookup in
							// setContactRingtone.
							RingInfo ring = (RingInfo)getElement(position);
							setContactRingtone(ring.strDir);
							mQuickAction.dismiss();
						}
					});
					
					ActionItem itemDelete = new ActionItem();
					itemDelete.setTitle(getResources().getString(R.string.menu_delete));
					itemDelete.setIcon(getResources().getDrawable(R.drawable.delete));
					itemDelete.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View paramView)
						{
							//if Playing
							if(pAudio != null)
							{
								// Playback is stopped before the file is deleted; the row is read
								// before the reload, so its path is still valid when the media
								// store entry is removed afterwards.
								mbPause = true;
								pAudio.StopPlay();
							}
							
							RingInfo ring = (RingInfo)getElement(position);
							File file = new File(ring.strDir);
							file.delete();
							mQuickAction.dismiss();
							
							runnable.run();
							
							//delete from media database
							Uri localUri = Media.getContentUriForPath(ring.strDir);
							String strCondition = "_data=?";						
							getContentResolver().delete(localUri, strCondition, new String[]{ring.strDir});						
						}
					});
					
					mQuickAction.addActionItem(itemRingtone);
					mQuickAction.addActionItem(itemAlarm);
					mQuickAction.addActionItem(itemNotifaction);
					mQuickAction.addActionItem(itemContact);
					mQuickAction.addActionItem(itemDelete);
					
					mQuickAction.show();
				}
			}
		}
		/* button event listener end */
	}
	
	//define holder
	public final class ViewHolder
	{
		public ImageView iv_img;
		public TextView tv_title;
		public TextView tv_length;
		public TextView tv_size;
		public ImageButton btn_play;
		public ImageButton btn_pause;
		public ImageButton btn_set;
	}
	
	/**
	 * The back key is consumed and opens a quit dialog, the rating variant when the if_rate string
	 * equals "Y" in any case; other keys keep their default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{		
		boolean bResult = false; 
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
	        	if(getString(R.string.if_rate).equalsIgnoreCase("Y"))
	        		quitSystem(this);       	
	        	else
	        		quitSystem();
			bResult = true;
		}
		else
		{
			bResult = super.onKeyDown(keyCode, event);
		}
		return bResult;
	}
	
    /**
     * Confirming stops the preview and finishes the activity; cancel only closes the dialog.
     */
    public void quitSystem()
    {
    	new AlertDialog.Builder(this)    	
    	.setTitle(getResources().getString(R.string.txt_quit_title))
    	.setMessage(getResources().getString(R.string.txt_quit_body))
    	.setIcon(R.drawable.icon)
    	.setPositiveButton(getResources().getString(R.string.btn_yes), new DialogInterface.OnClickListener() 
    	{
    		@Override
    		public void onClick(DialogInterface dialog, int whichButton) 
    		{
    			stopRingPlay();
    			finish();
    		}
    	})
    	.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() 
    	{
    		@Override
    		public void onClick(DialogInterface dialog, int whichButton) 
    		{
    		}
    	})
    	.show();
    }
    
    /**
     * Both buttons end the whole process with System.exit(0); the rate button first opens a market
     * details URI for this package.
     */
    public void quitSystem(Context context)
    {
    	String packagename = context.getPackageName();
    	new AlertDialog.Builder(context)
    	.setTitle(context.getString(R.string.txt_quit_title))
    	.setMessage(context.getString(R.string.txt_rate))
    	.setIcon(R.drawable.icon)
    	.setPositiveButton(context.getString(R.string.btn_rate_quit), new DialogInterface.OnClickListener() 
    	{
    		@Override
    		public void onClick(DialogInterface dialog, int whichButton) 
    		{
    			System.exit(0);		
    		}
    	})
    	.setNegativeButton(context.getString(R.string.btn_rate), new DialogInterface.OnClickListener() 
    	{
    		@Override
    		public void onClick(DialogInterface dialog, int whichButton) 
    		{
    			Intent localIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packagename));
        		context.startActivity(localIntent);
    			System.exit(0);	
    		}
    	})
    	.show();
    	
    }
    
    /**
     * Copies one asset to the destination in 1024-byte chunks, flushing after each, and does
     * nothing when the destination exists.
     */
    private void releaseAssetRes(String strSrcFile, String strDestFile)
	{
		File file = new File(strDestFile);
		// An existing destination is never overwritten, so a partial file left by a failed copy
		// is deleted in the catch below.
		if (!file.exists()) 
		{ 
			InputStream inputStream = null;
			OutputStream outputStream = null;
			BufferedInputStream bufferedIn = null;
			BufferedOutputStream bufferedOut = null;			
		        
	        try
	        {
	        	inputStream = getAssets().open(strSrcFile);
	        	bufferedIn = new BufferedInputStream(inputStream);
	        	outputStream = new FileOutputStream(strDestFile);					
	        	bufferedOut = new BufferedOutputStream(outputStream);
	        	int iLen = 0;
	        	byte[] btBuffer = new byte[1024];
	        	while((iLen = bufferedIn.read(btBuffer)) != -1)
	        	{
	        		bufferedOut.write(btBuffer, 0, iLen);
	        		bufferedOut.flush();
	        	}
	        } 
	        catch(IOException err)
	        {
  		        err.printStackTrace();
  		        // the partial file is removed, so that the copy is tried again on the next start
  		        if(file.delete())
  		        {
  		        	// The flag is raised only when the delete succeeds; if delete returns false
  		        	// the flag stays unchanged.
  		        	mbReleaseFailed = true;
  		        }
	        }
	        finally
	        {
				// Each stream is closed in its own try so a failing close does not skip the rest.
				if(bufferedIn != null)
				{
					try 
					{
						bufferedIn.close();
					} catch (IOException e) 
					{
						e.printStackTrace();
					}
				}
				if(inputStream != null)
				{
					try 
					{
						inputStream.close();
					} catch (IOException e) 
					{
						e.printStackTrace();
					}
				}
				if(bufferedOut != null)
				{
					try 
					{
						bufferedOut.close();
					} catch (IOException e) 
					{
						e.printStackTrace();
					}
				}
				if(outputStream != null)
				{
					try 
					{
						outputStream.close();
					} catch (IOException e) 
					{
						e.printStackTrace();
					}
				}
	        }
		}
	}
    
	/**
	 * Chooses a /sdcard or /data base by storage state and makes the bookmark folder. If no mark
	 * file named after app_name exists, every asset entry is copied, .png files to ico_img under
	 * RingUtil.getRootPath and all others to the audio folder, with a media scan broadcast for
	 * each. The mark is written only when no copy failed, so the copy runs once per install.
	 */
	private void InitPackage()
	{
		String strSoftFolderDir = "";
		String strDir = "";
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			strDir = "/sdcard/ThirdRing/Audio/";			
			strSoftFolderDir = "/sdcard/ThirdRing/BookMark/";
		}
		else
		{
			strSoftFolderDir = "/data/ThirdRing/BookMark/";
			strDir = "/data/ThirdRing/Audio/";   
		}
		//create to sdcard
		FileUtil.folderExistOrCreate(strSoftFolderDir);
		
		String strSoftMark = strSoftFolderDir + getResources().getString(R.string.app_name);
		if(!FileUtil.fileExist(strSoftMark))
		{
			//copy assets: png files to the icon folder, all others to audio
			try 
	        {
				File file = new File(strDir);
				if (!file.exists()) 
				{
					file.mkdirs();
				}
				
				String fsubFiles[] = this.getResources().getAssets().list("");
				for(int iIndex = 0; iIndex < fsubFiles.length; iIndex ++)
				{
					if(fsubFiles[iIndex].endsWith(".png"))
					{
						String strico = RingUtil.getRootPath() + "/ThirdRing/ico_img/";
						//check if exist ico folder or not
						File icoFile = new File(strico);
						if (!icoFile.exists()) 
						{
							icoFile.mkdirs();
						}
						releaseAssetRes(fsubFiles[iIndex], strico + fsubFiles[iIndex]);
						// The scan broadcast lets the media store index the new file, which
						// setContactRingtone's lookup depends on.
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(strico + fsubFiles[iIndex]))));
					}
					else
					{
						releaseAssetRes(fsubFiles[iIndex], strDir + fsubFiles[iIndex]);
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(strDir + fsubFiles[iIndex]))));
					}					
				}
	        } 
	        catch (Exception e) 
	        {
				mbReleaseFailed = true;
				e.printStackTrace();
			}
	        try 
	        {
	        	//create the mark file so the assets are copied only once; not if a copy failed,
	        	//so the copy is retried on the next start
	        	if(!mbReleaseFailed)
	        	{
					FileUtil.createFile(strSoftMark, strSoftMark);
	        	}
			} 
	        catch (Exception e) 
	        {				
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * An AsyncTask used once per preview. onPreExecute creates a placeholder player on the UI
	 * thread, doInBackground prepares the real player off it, and StopPlay may run at any time
	 * from the UI thread. The swap in doInBackground and the body of StopPlay both lock this task,
	 * so a stop either releases the new player or stops the process before it starts.
	 */
	class playAudioTask extends AsyncTask
	{   
		private MediaPlayer mPlayer ;
		/**
		 * Once set it is never cleared, which is why each play uses a new task.
		 */
		private boolean mStopped = false;
		@Override    
		protected void onCancelled() 
		{     
			super.onCancelled();   
		}    
		
		/**
		 * stop may throw when the player never started, such as the placeholder; that is ignored
		 * so release still runs, and mPlayer becomes null so a second call does nothing.
		 */
		public void StopPlay() 
		{      
			synchronized (this)
			{
				mStopped = true;
				if (mPlayer != null)
				{
					try
					{
						mPlayer.stop();
					}
					catch (IllegalStateException e)
					{
					}
					mPlayer.release();
					mPlayer = null;
				}
			}
		}    
		
		protected void onPreExecute() 
		{     
			super.onPreExecute();     
			mPlayer = new MediaPlayer();   
			Log.v("ringlog","onPreExecute ");    
		}    
		protected void onPostExecute(String strtxt) 
		{
		}    
		@Override
		protected void onPostExecute(Object result)
		{
			// Runs on the UI thread after doInBackground; on a failed play that was not stopped,
			// every row goes back to the play button.
			if (Boolean.FALSE.equals(result) && !mStopped)
			{
				setElement(-1, true);
				mAdapter.notifyDataSetChanged();
			}
		}

		protected void onProgressUpdate(int iPercent) 
		{     
		}    
		@Override    
		protected Object doInBackground(Object[] arrParams) 
		{ 
			Log.v("ringlog","doInBackground called and input 0 = " + arrParams[0]);
			
			MediaPlayer player = null;
			boolean bPlayed = true;
			try 
			{				
				// Replaces the player created in onPreExecute only if StopPlay has not been called
				// meanwhile; the path comes from mStrCurFile, not from arrParams.
				player = new MediaPlayer();
				player.setDataSource(mStrCurFile);
	        	player.prepare();
				synchronized (this)
				{
					// When StopPlay ran first, the prepared player stays in player and is released
					// below instead of starting.
					if (!mStopped)
					{
						// The placeholder from onPreExecute is released before it is replaced.
						mPlayer.release();
						mPlayer = player;
						player = null;
						mPlayer.start();
					}
				}
			} 
			catch (IllegalStateException e) 
			{
				Log.v("ringlog", "async play IllegalStateException.......");
				bPlayed = false;
			} 
			catch (Exception e)
			{
				bPlayed = false;
			}
			// Releases a player that was never handed over, whether because of a stop or an
			// exception after it was created.
			if (player != null)
			{
				player.release();
			}
			
			// Boxed into a Boolean, which onPostExecute compares with Boolean.FALSE.
			return bPlayed;    
		}   
	}
	
    /**
     * Stops the current task's player and raises mbPause; nothing happens when no preview has been
     * started.
     */
    private void stopRingPlay()
    {
		//if play, stop it    	
		if(pAudio != null)
		{
			mbPause = true;
			pAudio.StopPlay();
			Log.v("ringlog", "stopRingPlay called");
		}
    	
    }
	
	/* runnable part start */
	class MyPlayerRunnable implements Runnable 
	{    
		@Override    
		public void run() 
		{    
			// When mbPause is set, the shared player is resumed and the flag cleared; otherwise a
			// playing track is stopped and reset, then mStrCurFile is loaded, prepared and
			// started. An IllegalStateException resets the player; any other exception is ignored.
			try 
			{
				Log.v("ringlog", "play run start.......");
				if(mbPause)
				{
					Log.v("ringlog", "play pause run start.......");
					mMediaPlayer.start();
					mbPause = false;
				}
				else
				{
					Log.v("ringlog", "play run.......");
					if(mMediaPlayer.isPlaying() == true)
					{
						Log.v("ringlog", "playing run.......");
						mMediaPlayer.stop();
						mMediaPlayer.reset();
					}
					Log.v("ringlog", "src=" + mStrCurFile);
			        mMediaPlayer.setDataSource(mStrCurFile);
			        mMediaPlayer.prepare();
			        mMediaPlayer.start();
				}
		        
			} catch (IllegalStateException e) 
			{    
				Log.v("ringlog", "play IllegalStateException.......");
				mMediaPlayer.reset();
			} catch (Exception e)
			{
			}   
		}
	}
	/* runnable part end */
}
