/*
 * Shows the audio files stored in a ThirdRing/Audio folder as a paged list, five rows per page,
 * newest first, with play/pause buttons and a popup menu per row to set the file as ringtone,
 * alarm, notification or contact ring, or to delete it. On creation it copies bundled assets into
 * storage once, guarded by a marker file, removes leftover zip data, adds an ad banner and checks
 * the storage state. The fields mList, miPageIndex and miPageTotal are shared by getLocalRings,
 * updateView, getSize and getElement, and after any change getLocalRings must run before
 * updateView and before notifyDataSetChanged. Playback runs in a playAudioTask held in pAudio,
 * which stopRingPlay halts, while mMediaPlayer is used to read durations. The More button
 * downloads an index zip on a background thread and then opens CategoryActivity.
 */
package com.solsaren.Thanksgiving;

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

public class MainActivity extends Activity{
	
	private Button mBtnSearch;
	private Button mBtnMore;
	private ImageButton mBtnPrev;
	private ImageButton mBtnNext;
	private ListView mLvRing;
	/**
	 * Rows per page. Used by calcTotalPages, getSize, getElement and setElement to map a row on
	 * the current page to an index in mList.
	 */
	private static final int NUMPERPAGE = 5;
	/**
	 * False until the first onResume, so that call does not reload the list a second time right
	 * after onCreate has loaded it.
	 */
	private boolean mbResume = false;
	/**
	 * Zero-based current page. The buttons change it freely and updateView clamps it into
	 * 0..miPageTotal-1.
	 */
	private int miPageIndex = 0;
	private int miPageTotal = 0;	
	/**
	 * The latest playback task. stopRingPlay keeps it after stopping it, so later stops reach the
	 * same task again.
	 */
	private playAudioTask pAudio;
	/**
	 * Every file found in the audio folder, across all pages, sorted newest first. getElement adds
	 * the page offset to reach a row.
	 */
	private ArrayList<RingInfo> mList = new ArrayList<RingInfo>(); 
	private MyAdapter mAdapter = new MyAdapter();
	/**
	 * Used by getCurPlayerDuration to read each row's length, and by MyPlayerRunnable and
	 * MyHandler. The audible playback from the play buttons uses the task's own player.
	 */
	private MediaPlayer mMediaPlayer = new MediaPlayer();
	private MyHandler mHandler = new MyHandler();
	private boolean mbPause = false;
	/**
	 * Set when an asset copy fails, which stops InitPackage from writing its marker so the copy is
	 * tried again on the next start.
	 */
	private boolean mbReleaseFailed = false;
	private QuickActionActivity mQuickAction = null;
	private LocalRunnable runnable = new LocalRunnable();
	private String mStrCurFile;
	private AdView adView;
	
	
	
	private ProgressDialog dialog;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		setContentView(R.layout.my_rings);
		
		
		// Shown by the More button while the zip downloads, and dismissed in onResume when the
		// user comes back from CategoryActivity.
		dialog = new ProgressDialog(this);  
		
		String strText = getResources().getString(R.string.txt_loading);

		dialog.setMessage(strText);
		
		
		// Runs before the list is built so the copied assets are already in the audio folder when
		// getLocalRings scans it.
		InitPackage();
		
		//delete the zip files before processed
		String zipFile = RingUtil.getZipFilePath();
		// The More button only downloads the zip when this file is absent, so removing it and the
		// extracted folder here makes each run fetch a fresh copy.
		FileUtil.delFile(zipFile);
		String ZipFold = RingUtil.getTempPath() + "ringtone_xml";
		
		try {
			FileUtil.delAllFile(ZipFold);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
		// Create the adView
        adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
        RelativeLayout layout = (RelativeLayout)findViewById(R.id.gridview_layout_top);
        // Add the adView to it
        layout.addView(adView);
        // Initiate a generic request to load it with an ad
        adView.loadAd(new AdRequest());
		
		
		
		
		initView();
		mLvRing.setAdapter(mAdapter);
		
		String strStatus  =  Environment.getExternalStorageState(); 
		// Read-only or shared storage shows an alert that finishes the activity on OK. Any other
		// unmounted state also alerts, but the code still tries to load the list below.
		if(strStatus.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
		{			
			this.showFinalAlert(getResources().getText(R.string.sdcard_readonly));
		}
		else if (strStatus.equals(Environment.MEDIA_SHARED)) 
		{
        	this.showFinalAlert(getResources().getText(R.string.sdcard_shared));
		}	
		else
		{
			if(!strStatus.equals(Environment.MEDIA_MOUNTED))
			{
				this.showFinalAlert(getResources().getText(R.string.no_sdcard));
	        
			}
			
			try
			{
				// Exceptions here are swallowed, so an unreadable folder leaves an empty list and
				// no message.
				getLocalRings();
				updateView();			
			}
			catch(Exception e)
			{
				
			}
		}
		

  
	}
	
	/**
	 * Modal alert that cannot be cancelled. Its only button finishes the activity.
	 */
	private void showFinalAlert(CharSequence message){
		new AlertDialog.Builder(this)
		.setTitle(getResources().getText(R.string.alert_title_failure))
		.setMessage(message)
		.setPositiveButton(R.string.alert_ok_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton){
				MainActivity.this.finish();
			}
		})
		.setCancelable(false)
		.show();
	}
	
	@Override
	protected void onDestroy() {
		
		// Releases the duration player when the activity ends. It must be the last use of
		// mMediaPlayer, because a released player cannot be reused.
		if(mMediaPlayer.isPlaying())
		{
			mMediaPlayer.stop();
		}
		mMediaPlayer.release();
		
		super.onDestroy();
	}
	@Override
	protected void onStop() {
		
		super.onStop();
		
		// Stops mMediaPlayer only. Playback from the task is already stopped in onPause through
		// stopRingPlay.
		if(mMediaPlayer != null && mMediaPlayer.isPlaying())
			mMediaPlayer.stop();
	}

	@Override
	protected void onPause() {
		
		super.onPause();
		
		stopRingPlay();
	}

	@Override
	protected void onResume() {
		
		// Every onResume after the first reloads the list, so files added or removed while another
		// screen was open are picked up.
		if(mbResume)
			runnable.run();
		else
			mbResume = true;
		
		if(dialog != null)
		{
			dialog.dismiss();
		}
	
		
		
		super.onResume();
		

	}
	
	/**
	 * Rebuilds mList from disk, clamps the page and redraws. The delete action reaches it through
	 * runnable.
	 */
	protected void refreshListView()
	{
		getLocalRings();
		updateView();
		mAdapter.notifyDataSetChanged();	
	}
	
	
	private void initView()
	{	
		
		
			
		mBtnPrev = (ImageButton) this.findViewById(R.id.btn_prev);
		mBtnNext = (ImageButton) this.findViewById(R.id.btn_next);
		mBtnMore = (Button) this.findViewById(R.id.btn_more);
		mBtnSearch = (Button) this.findViewById(R.id.btn_search);
		mLvRing = (ListView) this.findViewById(R.id.lv_ring);
		
		mBtnPrev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				
				stopRingPlay();
				
				// The index may go out of range here, and updateView clamps it back after
				// getLocalRings has recomputed miPageTotal.
				miPageIndex--;
				MainActivity.this.getLocalRings();
				MainActivity.this.updateView();
				MainActivity.this.mAdapter.notifyDataSetChanged();				
			}
		});
		
		mBtnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{	
				
				stopRingPlay();
				
				miPageIndex++;	
				MainActivity.this.getLocalRings();
				MainActivity.this.updateView();
				MainActivity.this.mAdapter.notifyDataSetChanged();				
			}
		});
		
		mLvRing.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View v, int position, long id) 
			{
				Log.v("zxl", position + "clicked!");	
			}
		});
		
		// Returns the player to the idle state when a track ends, so the next setDataSource call
		// on it is accepted.
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {                  
            public void onCompletion(MediaPlayer mp) {                                                 
                try{                                                                                   
                	mMediaPlayer.reset();                                                             
                }                                                                                      
                catch (Exception e){                                                                   
                }                                                                                      
            }                                                                                          
        });    
		
		mBtnMore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				stopRingPlay();
				Boolean bConn = WifiUtil.isNetworkAvailable(MainActivity.this);
				if(bConn)
				{
		            dialog.show();
		            
		    		new Thread(new Runnable() {
		    			public void run() {

		    				// Builds the zip URL from the parent of url_root. For example,
		    				// root/a/b/ loses its trailing slash to give root/a/b, is cut after
		    				// the last slash to give root/a/, and becomes root/a/ringtone_xml.zip.
		    				String strZipFile = getString(R.string.url_root);
		    				
		    				Log.v("zxl", "strZipFile input" + strZipFile); 
		    				if(strZipFile.endsWith("/"))
		    				{
		    					strZipFile = strZipFile.substring(0, strZipFile.length()-1);
		    				}
		    				strZipFile = strZipFile.substring(0, strZipFile.lastIndexOf("/")+1);		
		    				Log.v("zxl", "strZipFile output" + strZipFile);		    				
		    				strZipFile = strZipFile + "ringtone_xml.zip";

		    				String strZipDest = RingUtil.getZipFilePath();
		    				Log.v("zxl", "strZipDest output = " + strZipDest);
		    				//get the zip file from site, do not delete before decompress for update check
		    				if(!FileUtil.fileExist(strZipDest))
		    				{
		    					Log.v("zxl",  new Date().getTime() + " getWebFile started = " + strZipDest);
		    					// Runs synchronously on this worker thread. CategoryActivity is
		    					// started only after the call returns, whether or not the download
		    					// succeeded.
		    					getWebFile(strZipFile, strZipDest);
		    					Log.v("zxl", new Date().getTime() + " getWebFile ended = " + strZipDest); 
		    				}			    				
		    		 				
		    			    Intent localIntent = new Intent(MainActivity.this, CategoryActivity.class);
		    			    Bundle bundle = new Bundle();
		    			    // The new screen gets the unmodified url_root, not the derived zip
		    			    // location.
		    			    bundle.putString("currentdir", getString(R.string.url_root));
		    			    localIntent.putExtras(bundle);
		    			    startActivity(localIntent);
		    			}
		    		}).start();
		    		
		    		
					
				}
				else
				{
					String msgTitle = getString(R.string.txt_wifi_none_title);
					String msgBody = getString(R.string.txt_no_wifi_connection);
					showInfoNoWifi(msgTitle, msgBody);
				}
				
			}
			
		});
		
		
		
		mBtnSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				stopRingPlay();
				Intent intent = new Intent(MainActivity.this,MyLibrary.class);
				intent.setAction(Intent.ACTION_SEARCH);
				startActivity(intent);
			}
		});
		
	}
	
	
	/**
   	 * download a web file to strDestFile
   	 * @return true if the destination file exists afterwards
   	 */
	public static boolean getWebFile(String strURL, String strDestFile)
	{
		// The old file is deleted first, so the existence check at the end reflects only this
		// download.
		FileUtil.delFile(strDestFile);
		
		Log.v("zxl", "getWebContent: strURL=" + strURL); 
		Log.v("zxl", "getWebContent: strDestFile=" + strDestFile); 

		Download dload = new Download(0,strURL,strDestFile);

		// run() is called directly, so the download happens on the caller's thread and the method
		// blocks until it finishes.
		dload.run();
		
		return FileUtil.fileExist(strDestFile);

	}
	
	
	/**
	 * Informational alert whose OK button does nothing beyond closing it.
	 */
	public void showInfoNoWifi(String msgTitle, String msgString){
		
		new AlertDialog.Builder(this)
		.setTitle(msgTitle)
		.setMessage(msgString)
		.setPositiveButton(getResources().getString(R.string.alert_ok_button), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton){
				
			
			}
		})
		.show();
		
	}
	
	private void updateView()
	{
		// Clamps the page index. With no pages the first step gives -1 and the second lifts it to
		// 0, so both buttons end up hidden.
		if(miPageIndex >= miPageTotal)
			miPageIndex = miPageTotal - 1;
		
		if(miPageIndex < 0)
			miPageIndex = 0;
		

		if(miPageIndex <= 0)  
		{
			mBtnPrev.setVisibility(View.GONE);
		}			
		else
		{
			mBtnPrev.setVisibility(View.VISIBLE);
		}			
		
	 
		// Next is shown only when a later page exists. With 3 pages it shows on index 0 and 1 and
		// is hidden on index 2.
		if(miPageIndex < miPageTotal-1) 
		{
			mBtnNext.setVisibility(View.VISIBLE);
		}				
		else
		{
			mBtnNext.setVisibility(View.GONE);
		}
		
	}
	
	
	/**
	 * Ceiling division: 12 items give 12/5 = 2 plus 1 for the remainder, so 3 pages. 10 items give
	 * 2 pages, and 0 items give 0 pages.
	 */
	private int calcTotalPages(int itemCount)
	{
		int iPages = 0;
		iPages = itemCount / NUMPERPAGE;
		if(itemCount % NUMPERPAGE != 0)
			iPages++;
		return iPages;
	}

	
	//get local audio files
	protected void  getLocalRings()
	{
		
		// The list is always cleared. When the folder does not exist it stays empty and
		// miPageTotal keeps its previous value.
		if(mList.size() > 0)
			mList.clear();		
		
		String strDir = RingUtil.getRootPath();
		strDir += "/ThirdRing/Audio/";
		
		File file=new File(strDir);
		if(file.exists()){
			File[] subFiles = file.listFiles();
			// listFiles returns null if the folder cannot be read, which counts as empty.
			if(subFiles == null)
				subFiles = new File[0];
			// sortByTime puts the most recently modified files first, so new downloads appear on
			// page 0.
			Arrays.sort(subFiles, new sortByTime());
			for(int iIndex=0;iIndex<subFiles.length;iIndex++){
				File curFile = subFiles[iIndex];
				// Subfolders are skipped. Every file is listed whatever its type, and each starts
				// in the play-button state.
				if(curFile.isFile()){
					try{						
						RingInfo ringInfo = new RingInfo();
						ringInfo.strTitle = curFile.getName();
						ringInfo.strDir = curFile.getAbsolutePath();
						ringInfo.lFilesize = curFile.length();
						ringInfo.bPlayOn = true;
						mList.add(ringInfo);
						
					}
					catch(Exception e){

					}	
				}
			}	
			miPageTotal = calcTotalPages(mList.size());
			Log.v("zxl", "mList.size() = " + mList.size());
		}	
		
	}
	
	/**
	 * Row count for the current page. Every page but the last has NUMPERPAGE rows, and the last
	 * has the remainder, or a full page when the remainder is 0. For example, 12 files on page 2
	 * give 2 rows, and 10 files on page 1 give 5 rows.
	 */
	private int getSize()
	{
		int i = 0;
		if(mList != null)				
		{
			if(mList.size()==0)
			{
				i = 0;
			}
			else if(miPageIndex >= miPageTotal-1)
			{
				if(mList.size()%NUMPERPAGE==0)
					i =NUMPERPAGE;
				else
					i = mList.size()%NUMPERPAGE;		
			}
			else
				i = NUMPERPAGE;
		}
		else
			i = 0;

		return i;
	}
	
	//get the item by pos(convertView)
	private Object getElement(int iIndex)
	{
		Object ring = null;
		// iIndex is the row on the current page, not an index into mList. On page 2, row 1 maps to
		// mList index 11, and an index past the end gives null.
		if(mList!=null && iIndex>=0 && iIndex < NUMPERPAGE)
		{
			if(miPageIndex*NUMPERPAGE+iIndex < mList.size())
            {
            	ring = mList.get(miPageIndex*NUMPERPAGE+iIndex);
            }
			
		}
		return ring;
	}
	
	/**
	 * Puts every file back into the play-button state, then sets only the addressed row to bSet.
	 * An iIndex of -1 therefore just resets all rows.
	 */
	private boolean setElement(int iIndex,boolean bSet)
	{

		for(int i=0;i<mList.size();i++)
		{
			mList.get(i).bPlayOn = true;
		}
		
		if(mList!=null && iIndex>=0 && iIndex < NUMPERPAGE)
		{
			if(miPageIndex*NUMPERPAGE+iIndex < mList.size())
            {
				mList.get(miPageIndex*NUMPERPAGE+iIndex).bPlayOn = bSet;
            }
			
		}
		return true;
	}
	
	
	
	private void setContactRingtone(String strFile)
	{
		Intent intent = new Intent();
	
		Uri uri;
		// Looks the file up in MediaStore by path, first with a /mnt prefix and then as given. The
		// first column of the matching row is used as the id in the content URI that is passed to
		// ChooseContactActivity.
		Cursor c = this.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
				null, MediaStore.MediaColumns.DATA + "=?", new String[]{"/mnt" + strFile }, 
				null);
		if (c.getCount() > 0)  
		{
			c.moveToFirst();
			int id = c.getInt(0);
			c.close();
			uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,String.valueOf(id));   
			intent.setData(uri);
			intent.setClass(this, ChooseContactActivity.class);
			startActivity(intent);
		}
		else
		{
			c.close();
			c = this.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
					null, MediaStore.MediaColumns.DATA + "=?", new String[]{strFile }, 
					null);
			if (c.getCount() > 0)  
			{
				c.moveToFirst();
				int id = c.getInt(0);
				c.close();
				uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,String.valueOf(id));   
				intent.setData(uri);
				intent.setClass(this, ChooseContactActivity.class);
				startActivity(intent);
				
				
			}
			else
			{
				c.close();
				String strMsg = "File synconization ongoing and please try again!";
				Toast.makeText(this,strMsg , Toast.LENGTH_LONG).show();				
			}

		}


	}
	
	
	/**
	 * iPos is a row on the current page. The file path is handed to RingUtil.setRingtone with a
	 * RingtoneManager type constant.
	 */
	private boolean addAndSetRingtone(int iPos,int iType)
	{
		
		RingInfo localRing = null;
		localRing = (RingInfo)getElement(iPos);		

		String strFilePath = localRing.strDir;
		return RingUtil.setRingtone(this,strFilePath,iType);

		
	}
	
	/**
	 * Prepares the file synchronously on the calling thread just to read its length. The
	 * milliseconds are divided by 1000, so 125400 ms becomes 125 seconds before formatting. The
	 * reset returns the player to idle for the next row, and any failure gives an empty string.
	 */
	private String getCurPlayerDuration(String strMP3File)
	{							
		try {					
			mMediaPlayer.setDataSource(strMP3File);
			mMediaPlayer.prepare();
			int iDuration = mMediaPlayer.getDuration();
			mMediaPlayer.reset();
			return OtherUtil.FormatDuration(iDuration/1000);
								
		}
		catch (IllegalStateException e) {
			mMediaPlayer.reset();	
		} 
		catch (IOException e) {
			e.printStackTrace();
			mMediaPlayer.reset();
		}
		return "";
	}
	
	private void onPlay(ViewHolder vh,int pos)
	{
		Log.v("zxl", "____________onplay start.......pos = " + pos);
		
		// Any earlier task is stopped first, so at most one task started from here holds a playing
		// player.
		stopRingPlay();
		
		pAudio = new playAudioTask();
		pAudio.execute(mStrCurFile);
		
		return ;	
	}

	private void onPause(ViewHolder vh,int pos)
	{
		stopRingPlay();
	}
	
	/**
	 * No action here. The set button's menu is built in buttonListener.
	 */
	private void onSet(ViewHolder vh,int pos)
	{
		
	}	
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bReturn = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            {
            	// The back key is always consumed. When if_rate is Y (in any case) the rating
            	// dialog is shown, otherwise a plain quit confirmation.
            	if(this.getString(R.string.if_rate).equalsIgnoreCase("Y"))
            	{
            		quitSystem(this);
            	}
            	else
            	{
            		quitSystem();
            	}
            	break;
            }
            default:
                bReturn = super.onKeyDown(keyCode, event);
                break;
        }
        return bReturn;
    }
	
	public void quitSystem(){
		new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.txt_quit_title))
		.setMessage(getResources().getString(R.string.txt_quit_body))
		.setIcon(R.drawable.icon)
		.setPositiveButton(getResources().getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton){
				
				stopRingPlay();
				MainActivity.this.finish();
			}
		})
		.setNegativeButton(getResources().getString(R.string.btn_cancel),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                
            }
         })                    
		.show();
	}
	
	
	/**
	 * Both buttons call System.exit(0). The rate button first opens the store page for this
	 * package through a market: URI.
	 */
	public void quitSystem(final Context context){
		context.getPackageManager();
		final String packagename = context.getPackageName();
		new AlertDialog.Builder(context)
		.setTitle(context.getString(R.string.txt_quit_title))
		.setMessage(context.getString(R.string.txt_rate))
		.setIcon(R.drawable.icon)
		.setPositiveButton(context.getString(R.string.btn_rate_quit), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton){
				
	            System.exit(0);
			}
		})
		.setNegativeButton(context.getString(R.string.btn_rate),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

				Intent localIntent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packagename));
				context.startActivity(localIntent); 
				System.exit(0);
            }
         }) 
         
                                          
		.show();
	}
	
	/*
	 * copy an asset from the apk to the destination file
	 */
	private void releaseAssetRes(String strSrcFile, String strDestFile) 
	{
		// Copies one asset to strDestFile in 1024-byte chunks, but only when the destination does
		// not exist yet, so files that are already present are never overwritten.
		File file;
		InputStream in = null;		
		OutputStream out = null;
		BufferedInputStream bisIn = null;		
		BufferedOutputStream bosOutput = null;
		int iLen = 0;
		
		try
		{
			
			file = new File(strDestFile);
			if(!file.exists())
			{
				try {			
							
					// file src in
					in = this.getAssets().open(strSrcFile);
					bisIn = new BufferedInputStream(in);						
					
					// file output
					out = new FileOutputStream(strDestFile);
					bosOutput = new BufferedOutputStream(out);
					
					byte[] bt = new byte[1024];
					
					while ((iLen = bisIn.read(bt)) != -1) 
					{ 
						bosOutput.write(bt, 0, iLen);
						bosOutput.flush();
		            }
				}				
				catch(IOException e)
				{
					e.printStackTrace();	
					// The partial file is removed. Only when that deletion succeeds is
					// mbReleaseFailed set, which keeps InitPackage from writing its marker.
					if(file.delete())
						mbReleaseFailed = true;
				}				
				finally 
				{
					// Each stream is closed separately, buffered wrapper first, so a failure
					// closing one does not skip the others.
					if (bisIn != null) 
					{
				    	try
				    	{
			    			bisIn.close();
	            		} 
	            		catch (IOException e) 
	            		{
	            			e.printStackTrace();
	            		}				            
	            	}

	            	if (in != null) 
	            	{
	            		try 
	            		{
	            			in.close();
	            		} 
	            		catch (IOException e) 
	            		{
	            			e.printStackTrace();
	            		}				    		
	            	}
	            	
					if (bosOutput != null)
	            	{
	            		try
	            		{
	            			bosOutput.close();
	            		} 
	            		catch (IOException e) 
	            		{
	            			e.printStackTrace();
	            		}
	            	}
	            	
	            	if (out != null) 
	            	{
	            		try 
	            		{
	            			out.close();
	            		} 
	            		catch (IOException e) 
	            		{
	            			e.printStackTrace();
	            		}				    		
	            	}
				}
			}
		}
		finally
		{
			
		}
	
	}
	
	
	private void InitPackage()
	{
    
	    String strDir = "";
	    String strSoftFolderDir = "";
    
		// Paths are hard-coded to /sdcard or /data, while getLocalRings and the icon folder use
		// RingUtil.getRootPath().
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) { // if there is a sdcard 
			strDir = "/sdcard/ThirdRing/Audio/";
			strSoftFolderDir = "/sdcard/ThirdRing/BookMark/";
		} 
		else 
		{ // no sdcard 
			strSoftFolderDir = "/data/ThirdRing/BookMark/";
			strDir = "/data/ThirdRing/Audio/";
		}
		
		FileUtil.folderExistOrCreate(strSoftFolderDir);
		// The marker file is named after the app name inside the BookMark folder. Its presence
		// means the assets have already been copied.
		strSoftFolderDir = strSoftFolderDir
				+ getResources().getString(R.string.app_name).toString();
		
		if (FileUtil.fileExist(strSoftFolderDir))
		{

		} 
		else 
		{


		
		
			//File output
			File file;

			
			try 
			{						
				file = new File(strDir);
				if (!file.exists()) {
					file.mkdirs();
				}
				
				String strico = "";
				// Lists the top level of the assets. Names ending in .png go into
				// ThirdRing/ico_img, and every other entry goes into the audio folder.
				String fsubFiles[] = this.getResources().getAssets().list("");
				for (int iIndex = 0; iIndex < fsubFiles.length; iIndex++) 
				{
					if (fsubFiles[iIndex].endsWith(".png")) 
					{
						strico = RingUtil.getRootPath()
							+ "/ThirdRing/ico_img/" ;
						file = new File(strico);
						if (!file.exists()) {
							file.mkdirs();
						}
						releaseAssetRes(fsubFiles[iIndex], strico +  fsubFiles[iIndex]);
					}
					else
					{
						releaseAssetRes(fsubFiles[iIndex],strDir + fsubFiles[iIndex]);
					}
				}
			} 
			catch (Exception e1) 
			{
				mbReleaseFailed = true;
				e1.printStackTrace();
			}
			
			// Asks the media scanner to index each copied file, so setContactRingtone and the
			// ringtone actions can find them.
			File[] copiedFiles = new File(strDir).listFiles();
			if(copiedFiles != null)
			{
				for(int i = 0; i < copiedFiles.length; i++)
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(copiedFiles[i])));
			}

			try {
				// The marker is not written if a copy failed partway, so the copy is retried.
				if(!mbReleaseFailed)
					FileUtil.createFile(strSoftFolderDir, strSoftFolderDir);
			} catch (Exception e) {
				e.printStackTrace();
			}
			

		}
		
	}
	
	/**
	 * Plays mStrCurFile off the UI thread. Creation, the background prepare and StopPlay share
	 * mPlayer and mbStopped under the task's lock.
	 */
	class playAudioTask extends AsyncTask<String,Integer,Object>
	{ 
		private MediaPlayer mPlayer;
		/**
		 * Set once by StopPlay and never cleared, so a task cannot be restarted after it is
		 * stopped.
		 */
		private boolean mbStopped = false;


		@Override 
		protected void onCancelled() { 
			super.onCancelled(); 
			} 
		
		/**
		 * Stops and releases the task's player; mPlayer is set in onPreExecute, which runs before
		 * this task can be reached through pAudio.
		 */
		public synchronized void StopPlay()
		{
			mbStopped = true;
			if(mPlayer != null)
			{
				mPlayer.release();
				mPlayer = null;
			}
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute(); 
			// A fresh player exists from the start, so StopPlay always has an instance to release,
			// even before doInBackground has finished preparing.
			mPlayer = new MediaPlayer();
			Log.v("zxl", "onPreExecute ");
					
		}
		
		protected void onPostExecute(String strtxt)
		{

		}
		
		@Override
		protected void onPostExecute(Object result)
		{
			// A result of false with no stop means the new player was never started, for example
			// because prepare failed, so all rows are put back into the play-button state.
			if(Boolean.FALSE.equals(result) && !mbStopped)
			{
				setElement(-1, true);
				mAdapter.notifyDataSetChanged();
			}
		}
		 
		protected void onProgressUpdate(int iPercent) { 
			} 
		
		@Override
		protected Object doInBackground(String... params)
		{
			// params[0] is only logged. The file actually played is read from mStrCurFile, which
			// onPlay also passes in.
			Log.v("zxl", "doInBackground called and input 0 = " + params[0]);
			MediaPlayer player = new MediaPlayer();
			try {

				// Replaces the player made in onPreExecute unless StopPlay ran meanwhile. StopPlay
				// acts on whichever instance is current.
				player.setDataSource(mStrCurFile);						
				player.prepare();
				// The check and the swap share StopPlay's lock, so a stop either happens before
				// the swap, in which case the prepared player is released below, or after it, in
				// which case it releases the playing player.
				synchronized(this)
				{
					if(!mbStopped)
					{
						mPlayer.release();
						mPlayer = player;
						player = null;
						mPlayer.start();
					}
				}
				
				
			}
			catch (IllegalStateException e) {
				Log.v("zxl", "async play IllegalStateException.......");
				
			} 
			catch (Exception e) {
				
			}
			if(player != null)
				player.release();
			// Returns true only when the prepared player was handed over and started.
			return player == null;
		}
	}
	
	/**
	 * When mbPause is set it resumes mMediaPlayer and clears the flag. Otherwise it stops any
	 * current playback and plays mStrCurFile from the start. An illegal state resets the player.
	 */
	class MyPlayerRunnable implements Runnable
	{
		public void run()
		{



			
			try {
				Log.v("zxl", "play run start.......");
				if(mbPause)
				{
					Log.v("zxl", "play pause run start.......");
					mMediaPlayer.start();								
					mbPause = false;
				}
				else
				{
					Log.v("zxl", "play run.......");
					if(mMediaPlayer.isPlaying())
					{
						Log.v("zxl", "playing run.......");
						mMediaPlayer.stop();
						mMediaPlayer.reset();
					}						    
					
					Log.v("zxl", "src=" + mStrCurFile);
					
					    mMediaPlayer.setDataSource(mStrCurFile);						
						mMediaPlayer.prepare();
						mMediaPlayer.start();

					
									
								

				}
			} 
				catch (IllegalStateException e) {
						Log.v("zxl", "play IllegalStateException.......");
						mMediaPlayer.reset();
			} 
			catch (Exception e) {
				
			}
		}
	}
	
	class LocalRunnable implements Runnable
	{
		public void run()
		{
			MainActivity.this.refreshListView();
		}
	}
	
	
	class MyAdapter extends BaseAdapter
	{
		/**
		 * The holder from the most recent getView call. buttonListener compares clicked view ids
		 * against its buttons.
		 */
		private ViewHolder holder;
		
		public MyAdapter()
		{
			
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

		public View getView(int position, View convertView, ViewGroup parent) {
			
 
			// Inflates a row and caches its views in a ViewHolder on the first use. Recycled rows
			// reuse the cached holder.
			if (convertView == null) { 
				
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
			
		    
			RingInfo ring = (RingInfo)getElement(position);
			if(ring != null)
			{
				
				holder.tv_title.setText(ring.strTitle);
				// Reads the duration synchronously each time a row is bound.
				holder.tv_length.setText(MainActivity.this.getResources().getString(R.string.txt_fileduration) + MainActivity.this.getCurPlayerDuration(ring.strDir));
				holder.tv_size.setText(MainActivity.this.getResources().getString(R.string.txt_filesize) + OtherUtil.FormatFileSize(ring.lFilesize));
				
				// Listeners are rebuilt on every bind so that they carry this row's current
				// position on the page.
				holder.btn_set.setOnClickListener(new buttonListener(holder,position));
				
				
				// bPlayOn true shows the play button. The row being played shows the pause button
				// instead.
				if(ring.bPlayOn)
				{
					holder.btn_play.setVisibility(View.VISIBLE);
					holder.btn_play.setOnClickListener(new buttonListener(holder,position));
					holder.btn_pause.setVisibility(View.GONE);
				}
				else
				{
					holder.btn_play.setVisibility(View.GONE);
					holder.btn_pause.setVisibility(View.VISIBLE);
					holder.btn_pause.setOnClickListener(new buttonListener(holder,position));
				}
			}
			
			
    		
            return convertView;
		}
		
		class buttonListener implements View.OnClickListener {
			private ViewHolder viewHolder;
			private int position;
			public buttonListener(ViewHolder vh, int pos) {
				viewHolder = vh;
				position = pos;
			}

			public void onClick(final View view) {
				int vid = view.getId();
            
	            // All rows share the same button ids, so checking the id is enough to tell which
	            // of the three buttons was pressed.
	            if (vid == holder.btn_play.getId()) {
	            	RingInfo ring = (RingInfo)getElement(position);
	            	mStrCurFile = ring.strDir;
	            	// The row is marked as playing and redrawn before the task starts, so the
	            	// pause button appears at once.
	            	setElement(position, false);
	            	MainActivity.this.updateView();
	      			MainActivity.this.mAdapter.notifyDataSetChanged();	
	            	MainActivity.this.onPlay(viewHolder, position);
	            } else if (vid == holder.btn_pause.getId()) {
	            	
	            	setElement(position, true);
	            	MainActivity.this.updateView();
	      			MainActivity.this.mAdapter.notifyDataSetChanged();	
	            	
	            	MainActivity.this.onPause(viewHolder,
	                            position);
	            } else if (vid == holder.btn_set.getId()) {
	            	// mMediaPlayer is created with the activity, so this branch always stops
	            	// playback and resets the row before the menu opens.
	            	if(mMediaPlayer!=null)
	            	{          
	            		stopRingPlay();
	            		setElement(position, true);
		            	MainActivity.this.updateView();
		      			MainActivity.this.mAdapter.notifyDataSetChanged();	
	            	}
	            	
	            	// Any popup left open from another row is dismissed before a new one is
	            	// anchored to this button.
	            	if(mQuickAction == null)
	            	{
	            		mQuickAction = new QuickActionActivity(view);	            		
	            	}
	            	else 
	            	{
	            		mQuickAction.dismiss();
	            		mQuickAction = new QuickActionActivity(view);	              
	            	}
	            	
	            	
            		ActionItem actionItem1 = new ActionItem();
            		actionItem1.setTitle(MainActivity.this.getResources().getString(R.string.menu_ringtone));
            		actionItem1.setIcon(MainActivity.this.getResources().getDrawable(R.drawable.ringtone));
            		actionItem1.setOnClickListener(new View.OnClickListener() 
            		{
            			public void onClick(View actionView) 
            			{
            				MainActivity.this.addAndSetRingtone(position,RingtoneManager.TYPE_RINGTONE);	              			
            				mQuickAction.dismiss();	              			
            			}
            		});
	            	            	            	            		            	            			
            		ActionItem actionItem2 = new ActionItem();
            		actionItem2.setTitle(MainActivity.this.getResources().getString(R.string.menu_alarm));
            		actionItem2.setIcon(MainActivity.this.getResources().getDrawable(R.drawable.alarm));
            		actionItem2.setOnClickListener(new View.OnClickListener() 
            		{
            			public void onClick(View actionView) 
            			{
            				MainActivity.this.addAndSetRingtone(position,RingtoneManager.TYPE_ALARM);	              			
            				mQuickAction.dismiss();	              			
            			}
            		});
            		
            		ActionItem actionItem3 = new ActionItem();
            		actionItem3.setTitle(MainActivity.this.getResources().getString(R.string.menu_notification));
            		actionItem3.setIcon(MainActivity.this.getResources().getDrawable(R.drawable.notification));
            		actionItem3.setOnClickListener(new View.OnClickListener() 
            		{
            			public void onClick(View actionView) 
            			{
            				MainActivity.this.addAndSetRingtone(position,RingtoneManager.TYPE_NOTIFICATION);	              			
            				mQuickAction.dismiss();	              			
            			}
            		});	            	
	            	
            		ActionItem actionItem4 = new ActionItem();
            		actionItem4.setTitle(MainActivity.this.getResources().getString(R.string.menu_contact_ring));
            		actionItem4.setIcon(MainActivity.this.getResources().getDrawable(R.drawable.contact));
            		actionItem4.setOnClickListener(new View.OnClickListener() 
            		{
            			public void onClick(View actionView) 
            			{
            				// The ring is looked up when the item is tapped, using the page
            				// position captured when the popup was built.
            				RingInfo ring = (RingInfo)getElement(position);
            				MainActivity.this.setContactRingtone(ring.strDir);		
            				mQuickAction.dismiss();
            			}
            		});
	            	
            		ActionItem actionItem5 = new ActionItem();
            		actionItem5.setTitle(MainActivity.this.getResources().getString(R.string.menu_delete));
            		actionItem5.setIcon(MainActivity.this.getResources().getDrawable(R.drawable.delete));
            		actionItem5.setOnClickListener(new View.OnClickListener() 
            		{
            			public void onClick(View actionView) 
            			{
            				if(pAudio != null)
            				{
            					mbPause = true;
            					pAudio.StopPlay();
            				}
            				            				
            				// The path is captured before runnable.run() reloads mList, so the
            				// MediaStore entry below is removed for the same file.
            				RingInfo ring = (RingInfo)getElement(position);
            				File file = new File(ring.strDir);
            				file.delete();
            				mQuickAction.dismiss();	  
            				
            				runnable.run();
            				
            				
            				// Removes the MediaStore entry whose _data equals the deleted path, so
            				// the file no longer shows up in media queries.
            				Uri localUri = MediaStore.Audio.Media.getContentUriForPath(ring.strDir);  
            				String strCondition = "_data=?";
            				getContentResolver().delete(localUri,strCondition, new String[]{ring.strDir});             				 				
            				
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
		
	}
	
    /**
     * record the view in list_item
     */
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
	 * Orders files by modification time, newest first. If f1 was modified at 100 and f2 at 200,
	 * ldiff is 100 and the result is 1, so f1 sorts after f2.
	 */
	class sortByTime implements Comparator<File> 
	{
		public int compare(File f1,File f2)
		{
			// Only the sign of the difference is returned, because a long difference cast to int
			// could overflow and flip its sign.
			long ldiff = f2.lastModified()-f1.lastModified();
			if(ldiff>0)
				return 1;
			else if(ldiff ==0)
				return 0;
			else 
				return -1;
		}
    }
	
	class MyHandler extends Handler
	{
		public MyHandler()
		{
			
		}
		
		public void handleMessage(Message msg)
		{
			// What 0 stops and resets mMediaPlayer. What 1 switches the row in msg.obj to its
			// pause button. Any other value is ignored.
			switch(msg.what)
			{
				case 0:
				{
					if(mMediaPlayer.isPlaying())
					{
						mMediaPlayer.stop();
					}
						
					mMediaPlayer.reset();
					break;
				}	

				case 1:
				{
					ViewHolder vh = (ViewHolder)msg.obj;
					vh.btn_play.setVisibility(View.GONE);
					vh.btn_pause.setVisibility(View.VISIBLE);
					break;
				}	
				default:
					break;
			} 
			
			super.handleMessage(msg);
		}
	}

	
	/**
	 * Only stops and releases the task's player. It sets mbPause and keeps pAudio, so later calls
	 * reach the same task again.
	 */
	private void stopRingPlay()
	{
		if(pAudio != null)
		{
			mbPause = true;    
			pAudio.StopPlay();
			Log.v("zxl", "stopRingPlay called");
		}
	}

}
