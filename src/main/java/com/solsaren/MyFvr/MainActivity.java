/*
 * Lists the audio files in the ThirdRing/Audio folder, five per page and newest first, and lets
 * the user play one at a time, set one as ringtone, alarm, notification or contact ring, or delete
 * it. On each start it copies bundled assets to storage unless a marker file shows an earlier full
 * copy. Then it lists the folder. getLocalRings rebuilds mList and miPageTotal, updateView clamps
 * miPageIndex against that total, and MyAdapter reads the current page through getSize and
 * getElement, so those calls must run in that order. Each RingInfo.bPlayOn flag picks the play or
 * pause button for its row, and playAudioTask plays the file in mStrCurFile on its own
 * MediaPlayer. The More button downloads a zip and opens CategoryActivity, and the back key asks
 * before quitting.
 */
package com.solsaren.MyFvr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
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
	 * Page size used by calcTotalPages, getSize, getElement and setElement, so changing it changes
	 * all of the paging math together.
	 */
	private static final int NUMPERPAGE=5;
	private ImageButton mBtnPrev, mBtnNext;
	private Button mBtnMore,mBtnSearch;
	private ListView mLvRing;
	/**
	 * Stays false until the first onResume, which follows onCreate's own listing, so only later
	 * resumes reload the folder.
	 */
	private boolean mbResume=false;
	/**
	 * Zero-based current page; updateView clamps it into 0..miPageTotal-1, or to 0 when there are
	 * no pages.
	 */
	private int miPageIndex = 0;
	/**
	 * Page count, the ceiling of the number of files over NUMPERPAGE; getLocalRings sets it only
	 * when the audio folder exists.
	 */
	private int miPageTotal = 0;
	/**
	 * Set by stopRingPlay and by the delete action; MyPlayerRunnable reads it to resume
	 * mMediaPlayer instead of loading a new source, and clears it.
	 */
	private boolean mbPause=false;
	/**
	 * Set when copying an asset fails; while true, InitPackage does not write its marker file.
	 */
	private boolean mbReleaseFailed=false;
	/**
	 * Path of the file whose play button was last pressed; playAudioTask reads this field on its
	 * worker thread rather than its parameter.
	 */
	private String mStrCurFile;
	private AdView adView;
	
	/**
	 * Holds every file in the folder, not just the visible page; the adapter shows a NUMPERPAGE
	 * slice of it chosen by miPageIndex.
	 */
	private ArrayList<RingInfo> mList = new ArrayList<RingInfo>();
	private MyAdapter mAdapter = new MyAdapter();
	/**
	 * Shared player used to probe durations in getCurPlayerDuration and by MyPlayerRunnable and
	 * MyHandler; list playback itself runs on playAudioTask's own player.
	 */
	private MediaPlayer mMediaPlayer = new MediaPlayer();
	private MyHandler mHandler = new MyHandler();
	/**
	 * Popup for a row's set button; it is dismissed and rebuilt on every set click.
	 */
	private QuickActionActivity mQuickAction = null;
	/**
	 * Its run() is called directly, so the refresh happens on the calling thread; onResume and the
	 * delete action use it.
	 */
	private LocalRunnable runnable = new LocalRunnable();
	/**
	 * Shown while the More button's download runs and dismissed in onResume, once the activity
	 * comes back to the front.
	 */
	private ProgressDialog dialog;
	
	/**
	 * Most recent playback task; stopRingPlay stops only this one.
	 */
	private playAudioTask pAudio;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_rings);
		
		//Create the progress dailog
		dialog = new ProgressDialog(this);
		String strText=getResources().getString(R.string.txt_loading);
		dialog.setMessage(strText);
		
		//test in and out in SD card.
		InitPackage();

		//delete zip file
		String zipFile=RingUtil.getZipFilePath();
		// A leftover zip would make the More button skip its download, so deleting it here forces
		// one fresh download per activity creation.
		FileUtil.delFile(zipFile);
		//delete xml file
		String zipFold=RingUtil.getTempPath()+"ringtone_xml";
		// The unpacked xml folder is cleared too; a failure is only printed and startup continues.
		try {
			FileUtil.delAllFile(zipFold);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// A banner ad view is built, put into the top layout and loaded before the list is set up.
		adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.gridview_layout_top);
		layout.addView(adView);
		adView.loadAd(new AdRequest());
		
		// initView assigns mLvRing and the buttons, so it has to run before setAdapter and before
		// updateView touches the buttons.
		initView();
		mLvRing.setAdapter(mAdapter);
		
		// Read-only and shared storage show an alert that finishes the activity and skip the
		// listing; any other unmounted state alerts but still tries to list, and an exception from
		// the listing leaves the list empty.
		String strStatus=Environment.getExternalStorageState();
		if(strStatus.equals(android.os.Environment.MEDIA_MOUNTED_READ_ONLY)){
			showFinalAlert(getResources().getText(R.string.sdcard_readonly));
        }else if(strStatus.equals(android.os.Environment.MEDIA_SHARED)){
            showFinalAlert(getResources().getText(R.string.sdcard_shared));
        }else{
        	if(!strStatus.equals(android.os.Environment.MEDIA_MOUNTED)){
        		showFinalAlert(getResources().getText(R.string.no_sdcard));
        	}
        	//read local file in music list
        	try{
        		getLocalRings();
        		updateView();
        	}catch (Exception e) {
			}
        }
	}

	/**
	 * Alert that cannot be cancelled; its OK button finishes the activity, so the user can only
	 * close it that way.
	 */
	private void showFinalAlert(CharSequence paramCharSequence)
	{
		new AlertDialog.Builder(this).setTitle(getResources().getText(R.string.alert_title_failure))
			.setMessage(paramCharSequence)
			.setPositiveButton(R.string.alert_ok_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface paramInterface, int paramInt)
				{
					MainActivity.this.finish();
				}
			}).setCancelable(false).show();
	}
	
	@Override
	protected void onDestroy() {//before destroy activity
		// The shared player is stopped if needed and then released, after which it must not be
		// touched; the task's player was already stopped by onPause through stopRingPlay.
		if(mMediaPlayer.isPlaying()){
			mMediaPlayer.stop();
		}
		mMediaPlayer.release();
		super.onDestroy();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Only the shared player is stopped here; list playback on the task's player was stopped
		// in onPause.
		if(mMediaPlayer!=null && mMediaPlayer.isPlaying()){
			mMediaPlayer.stop();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		stopRingPlay();
	}
	
	@Override
	protected void onResume() {
		// The first resume only sets the flag because onCreate has just built the list; every
		// later resume rebuilds it from disk to pick up files changed while the screen was away.
		if(mbResume){
		    runnable.run();
		}else{
			mbResume=true;
		}
		// Closes the progress dialog the More button left showing when it launched
		// CategoryActivity.
		if(dialog!=null){
			dialog.dismiss();
		}

		super.onResume();
	}
	
	/**
	 * Full refresh in the required order: rescan the folder, clamp the page, then redraw the rows.
	 */
	protected void refreshListView() {
		 getLocalRings();
		 updateView();
		 mAdapter.notifyDataSetChanged();
	}
	
	private void initView(){
		mBtnPrev = (ImageButton) findViewById(R.id.btn_prev);
		mBtnNext = (ImageButton) findViewById(R.id.btn_next);
		mBtnMore = (Button) findViewById(R.id.btn_more);
		mBtnSearch = (Button) findViewById(R.id.btn_search);
		mLvRing = (ListView) findViewById(R.id.lv_ring);
				
		mBtnPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				stopRingPlay();
				// The decrement is not bounded here; updateView clamps it after getLocalRings
				// recomputes the total, and the rebuild resets every bPlayOn to true so no row
				// keeps a pause button.
				miPageIndex--;
	        	getLocalRings();
	            updateView();
	            mAdapter.notifyDataSetChanged();
			}
		});
		mBtnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				stopRingPlay();
				// Same as Prev; stepping past the last page is pulled back by updateView.
				miPageIndex++;
	        	getLocalRings();
	            updateView();
	            mAdapter.notifyDataSetChanged();
			}
		});
		
		mLvRing.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView adapterView, View view, int position,
	                long id) {//when item clicked
				// Item clicks are only logged; all row actions go through the row's own buttons.
				Log.v("zxl", position+"clicked!");
			}
		});
		
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				try {
					// Resetting returns the shared player to its idle state so the next
					// setDataSource call is allowed; errors are ignored.
					mMediaPlayer.reset();
				} catch (Exception e) {
				}

			}
		});

		mBtnMore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopRingPlay();
				// Without a network only an information dialog appears; with one, the download
				// runs on a new thread so the UI thread is not blocked.
				Boolean bConn = WifiUtil.isNetworkAvailable(MainActivity.this);
				if(bConn){
					 dialog.show();
					 new Thread(new Runnable() {		       
						 public void run() {
							String strZipFile=getString(R.string.url_root);
							Log.v("zxl", "strZipFile input"+strZipFile);
							// The zip URL is the parent of url_root: "a/b/c/" loses its trailing
							// slash to "a/b/c", is cut after the last slash to "a/b/", and becomes
							// "a/b/ringtone_xml.zip".
							if(strZipFile.endsWith("/")){
								strZipFile=strZipFile.substring(0,strZipFile.length()-1);
							}
							strZipFile=strZipFile.substring(0, strZipFile.lastIndexOf("/")+1);
							
							Log.v("zxl", "strZipFile output"+strZipFile);
							strZipFile=strZipFile+"ringtone_xml.zip";
							
							String strZipDest=RingUtil.getZipFilePath();
							Log.v("zxl","strZipDest output = "+strZipDest);
							
							// Downloads only when no zip is present; CategoryActivity is started
							// whether or not the download succeeded, with the full url_root as
							// currentdir.
							if(!FileUtil.fileExist(strZipDest)){
								Log.v("zxl", (new Date()).getTime()+" getWebFile started = "+strZipDest);
								getWebFile(strZipFile,strZipDest);
								Log.v("zxl", (new Date()).getTime()+" getWebFile ended = "+strZipDest);
							}
							
							//get all xml file and create menu 
							Intent localIntent = new Intent(MainActivity.this, CategoryActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("currentdir", getString(R.string.url_root));
							localIntent.putExtras(bundle);
							startActivity(localIntent);
						}
					}).start();					
				}else{				 
					 // The dialog's OK handler is empty, so it only closes the dialog.
					 showInfoNoWifi(getString(R.string.txt_wifi_none_title),
								getString(R.string.txt_no_wifi_connection));
				}
			}

		});
		
		mBtnSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopRingPlay();
				// Opens MyLibrary with the SEARCH action after stopping any playback.
				Intent localIntent = new Intent(MainActivity.this, MyLibrary.class);
				localIntent.setAction("android.intent.action.SEARCH");
				startActivity(localIntent);
			}
		});
	}
	
	/**
	 * The destination is deleted first so the existence check afterwards reflects only this
	 * download. run() is called directly rather than started on a new thread, so its body executes
	 * on the caller's thread. Returns true only if the file exists afterwards.
	 */
	public static boolean getWebFile(String strURL,String strDestFile){
		FileUtil.delFile(strDestFile);
		Log.v("zxl","getWebContent: strURL="+ strURL);
		Log.v("zxl","getWebContent: strDestFile="+ strDestFile);
		 
		Download dload=new Download(0,strURL,strDestFile);	
		dload.run();
		return FileUtil.fileExist(strDestFile);
	}
	
	public void showInfoNoWifi(String msgTitle,String msgString) 
	{ 
		 new AlertDialog.Builder(this).setTitle(msgTitle).setMessage(msgString)
		     .setPositiveButton(getResources().getString(R.string.alert_ok_button), new DialogInterface.OnClickListener()
		     {
		      public void onClick(DialogInterface dialog, int which)
		      {                      
		      }
		     })
		     .show();
	}
	private void updateView(){
		// Example: with 3 pages and index 5 the index becomes 2; with 0 pages it becomes -1 here
		// and then 0 below.
		if(miPageIndex>=miPageTotal){
			miPageIndex=miPageTotal-1;
        }
		if(miPageIndex<0){
			miPageIndex=0;
        }
		
		// Prev is hidden on the first page and Next on the last page, so with 0 or 1 pages both
		// buttons are hidden.
		if(miPageIndex<=0){
            mBtnPrev.setVisibility(View.GONE);
        }else{
        	mBtnPrev.setVisibility(View.VISIBLE);
        }

		if(miPageIndex<(miPageTotal-1)){
			mBtnNext.setVisibility(View.VISIBLE);
        }else{
        	mBtnNext.setVisibility(View.GONE);
        }
    }
	
	/**
	 * Ceiling division: 12 files give 12/5=2 plus 1 for the remainder, so 3 pages; 10 give 2; 0
	 * give 0.
	 */
	private int calcTotalPages(int paramInt) {
	    int i = paramInt / NUMPERPAGE;
	    if(paramInt % NUMPERPAGE!=0){
	    	i++;
	    }
		return i;
	}
	
	protected void getLocalRings(){
		// The whole list is rebuilt, so any bPlayOn flags from earlier are lost.
		if(mList.size()>0)mList.clear();
		
		// The folder is resolved under RingUtil's root path. If the folder is missing, the list
		// stays empty and miPageTotal keeps its earlier value.
		String strDir=RingUtil.getRootPath();
		strDir=strDir+"/ThirdRing/Audio/";
        File file=new File(strDir);
        
        if(file.exists()){
            //return all the mp3 file    
            File[] subFiles=file.listFiles();
            // listFiles returns null on an I/O error or when the path is not a directory; an empty
            // array keeps the sort and the loop valid.
            if(subFiles==null){
            	subFiles=new File[0];
            }
            // Newest files come first, so page 0 shows the latest five.
            Arrays.sort(subFiles, new sortByTime());
            for(int iIndex=0;iIndex<subFiles.length;iIndex++){
                File curFile=subFiles[iIndex];
                // Subfolders are skipped; each file starts with bPlayOn true, which shows its play
                // button.
                if(curFile.isFile()){
                	try{
                		//add as a new node
                		RingInfo ringInfo=new RingInfo();
                        ringInfo.strTitle=curFile.getName();
                        ringInfo.strDir=curFile.getAbsolutePath();
                        ringInfo.lFilesize=curFile.length();
                        ringInfo.bPlayOn=true;           
                        mList.add(ringInfo);
                	}catch (Exception e) {
					}
	                
                }
            }
            miPageTotal=calcTotalPages(mList.size());
            Log.v("zxl","mList.size() = "+mList.size());
        }
	}
	
	/**
	 * Number of rows on the current page, which relies on miPageIndex already being clamped. With
	 * 12 files on 3 pages, pages 0 and 1 give 5 and page 2 gives 12%5=2; with 10 files the last
	 * page gives 5.
	 */
	private int getSize(){
    	int iSize=0;
    	
        if (mList != null){
            if (mList.size() == 0){
               iSize = 0;
            }else if (miPageIndex < miPageTotal-1){
                //show the page size
                iSize = NUMPERPAGE;
            }else if(mList.size()%NUMPERPAGE==0){
            	iSize = NUMPERPAGE;
            }else{
            	iSize = mList.size()%NUMPERPAGE;
            }
        }

        return iSize;
    }
	
	/**
	 * Maps a row on the current page to a list index as miPageIndex*5+row, so page 2 row 1 is
	 * mList index 11. Rows outside 0..4 or past the end of the list give null.
	 */
	private Object getElement(int iIndex){
		Object tmpBean = null;
    	
        if (mList != null){
            if (iIndex >= 0 && iIndex < NUMPERPAGE){
                if((miPageIndex*NUMPERPAGE + iIndex)<mList.size()){
                    tmpBean = mList.get(miPageIndex*NUMPERPAGE + iIndex);    
                }
            }
        }

        return tmpBean;
    }
	
	/**
	 * Every flag is set back to true first, so at most one row shows a pause button. The chosen
	 * row then gets bSet. An index of -1, as playAudioTask passes, only does the reset. The result
	 * is always true.
	 */
	private boolean setElement(int iIndex, boolean bSet){
		boolean bSucess = true;
        for(int i=0;i<mList.size();i++){
        	mList.get(i).bPlayOn=true;
        }
        
        if (mList != null)
        {
            if (iIndex >= 0 && iIndex < NUMPERPAGE)
            {
            	if((miPageIndex*NUMPERPAGE + iIndex)<mList.size()){
            		mList.get(miPageIndex*NUMPERPAGE + iIndex).bPlayOn = bSet; 
                }
            }
            
        }

        return bSucess;
	}
	
	private void setContactRingtone(String strFile){
		Intent localIntent = new Intent();
		String[] arrayOfString = { strFile };
		ContentResolver localContentResolver = getContentResolver();
		// MediaStore is searched for a row whose _data is "/mnt" plus the path, and then for the
		// path as given. The value of column 0 of the match is appended to the external audio
		// content URI, which is passed as data to ChooseContactActivity.
		Cursor localCursor1 = localContentResolver.query(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "_data=?", new String[] { "/mnt"+strFile }, null);
		if (localCursor1.getCount() > 0)
		{
			localCursor1.moveToFirst();
			int i = localCursor1.getInt(0);
			localCursor1.close();
			Uri localUri = Uri.withAppendedPath(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ""+i);
			localIntent.setData(localUri);
			localIntent.setClass(this, ChooseContactActivity.class);
		    startActivity(localIntent);
		}else{
			// The first cursor is closed before the second query on both branches.
			localCursor1.close();
			Cursor localCursor2= localContentResolver.query(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "_data=?", arrayOfString, null);
	        if(localCursor2.getCount() > 0){
		        localCursor2.moveToFirst();
		        int i = localCursor2.getInt(0);
		        localCursor2.close();
		        Uri localUri = Uri.withAppendedPath(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ""+i);
		        localIntent.setData(localUri);
		        localIntent.setClass(this, ChooseContactActivity.class);
		        startActivity(localIntent);
	        }else{
	        	localCursor2.close();
	        	// Neither path is indexed in MediaStore yet, so the user is asked to retry.
	        	String strMsg="File synconization ongoing and please try again!";
	        	Toast.makeText(this, strMsg, Toast.LENGTH_LONG).show();
	        }
		}
	}
	
	private boolean addAndSetRingtone(int iPos, int iType){
		// The visible row is mapped to its file, and RingUtil.setRingtone is called with a
		// RingtoneManager TYPE_ constant.
		RingInfo localRing = (RingInfo)getElement(iPos);
		String strFilePath=localRing.strDir;
		return RingUtil.setRingtone(this, strFilePath,iType);
	}

	/**
	 * Uses the shared player: sets the source, prepares it synchronously, reads the length in
	 * milliseconds and resets the player. It runs on the UI thread for every bound row. A length
	 * of 125000 ms passes 125 seconds to FormatDuration. On failure it returns an empty string, so
	 * the row shows only the label.
	 */
	private String getCurPlayerDuration(String strMP3File){  

		try{
				mMediaPlayer.setDataSource(strMP3File);
                mMediaPlayer.prepare();// 缓冲

                int iDuration=0;
	            iDuration = mMediaPlayer.getDuration();//获得歌曲时长（毫秒）     
                mMediaPlayer.reset();
                return OtherUtil.FormatDuration(iDuration/1000);//second
		}
		catch(IllegalStateException e){
			mMediaPlayer.reset();
		}
		catch (IOException e) {
			e.printStackTrace();
			mMediaPlayer.reset();
		}
		return "";
	}
	private void onPlay(ViewHolder vh,int pos){
		Log.v("zxl","____________onplay start.......pos = "+pos);
		// Any earlier task is stopped before a new one starts, so only one list sound plays at a
		// time. The task reads mStrCurFile itself and only logs the array element.
		stopRingPlay();
		pAudio=new playAudioTask();
		Object[] arrObjects={mStrCurFile};
		pAudio.execute(arrObjects);
	}
	
	/**
	 * Overload that the row's pause button calls; it is separate from the lifecycle onPause()
	 * above.
	 */
	private void onPause(ViewHolder vh,int pos){
		stopRingPlay();
	}
	
	private void onSet(ViewHolder vh,int pos){
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		  switch(keyCode) { 
		    case KeyEvent.KEYCODE_BACK: 
		    	if(getString(R.string.if_rate).equalsIgnoreCase("Y")){
		    		quitSystem(this);
		    	}else{
		    		quitSystem();
		    	}
		    	handled = true;
		      break; 
		    default:
		    	handled = super.onKeyDown(keyCode, event);
			break;
		  } 
		return handled;
	}
	
	/**
	 * Yes stops playback and finishes this activity; Cancel only closes the dialog.
	 */
	public void quitSystem(){
		new AlertDialog.Builder(MainActivity.this)
		.setTitle(getResources().getString(R.string.txt_quit_title))
		.setMessage(getResources().getString(R.string.txt_quit_body))
		.setIcon(R.drawable.icon)
		.setPositiveButton(getResources().getString(R.string.btn_yes), new DialogInterface.OnClickListener() {

		@Override
			public void onClick(DialogInterface dialog,
			int whichButton)
			{
				stopRingPlay();
				MainActivity.this.finish();
		
			}
		})
		.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
			int whichButton)
			{
			}
		})
		.show();
	}
	
	/**
	 * Both buttons end the process with System.exit(0); the rate button first opens the store page
	 * for this package's name.
	 */
	public void quitSystem(final Context context) {
		context.getPackageManager();
		
		final String packagename=context.getPackageName();
		new AlertDialog.Builder(context)
		.setTitle(context.getString(R.string.txt_quit_title))
		.setMessage(context.getString(R.string.txt_rate))
		.setIcon(R.drawable.icon)
		.setPositiveButton(context.getString(R.string.btn_rate_quit), new DialogInterface.OnClickListener() {

		@Override
			public void onClick(DialogInterface dialog,
			int whichButton)
			{
				
				System.exit(0); 
			}
		})
		.setNegativeButton(context.getString(R.string.btn_rate), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
			int whichButton)
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("market://details?id="+packagename)); 
				context.startActivity(i);
				System.exit(0); 
			}
		})
		.show();
	}
	
	/**
	 * The count and items come from the current page through getSize and getElement, and an item's
	 * id is just its row position.
	 */
	class MyAdapter extends BaseAdapter{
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
		/**
		 * One holder field is shared by all getView calls and holds the last bound row's views.
		 * buttonListener compares the clicked view's id with this holder's buttons, which works
		 * for any row because every row inflates the same layout ids.
		 */
		private ViewHolder holder;
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			//reuse convertView for performance promotion
			if(convertView==null){
				holder=new ViewHolder();
				convertView=LayoutInflater.from(MainActivity.this).inflate(R.layout.my_rings_item, null);
				holder.iv_img=(ImageView)convertView.findViewById(R.id.iv_ico);
				holder.tv_title=(TextView)convertView.findViewById(R.id.tv_ring_title);
				holder.tv_length=(TextView)convertView.findViewById(R.id.tv_ring_length);
				holder.tv_size=(TextView)convertView.findViewById(R.id.tv_ring_size);
				holder.btn_play=(ImageButton)convertView.findViewById(R.id.btn_play);
				holder.btn_pause=(ImageButton)convertView.findViewById(R.id.btn_pause);
				holder.btn_set=(ImageButton)convertView.findViewById(R.id.btn_set);
				convertView.setTag(holder);//save and reuse
			}
			else{
				holder=(ViewHolder)convertView.getTag();
			}
			
			RingInfo ring = (RingInfo)getElement(position);
			if (ring!=null) {
				 holder.tv_title.setText(ring.strTitle);
				 // The duration is probed by preparing the file on each bind, so every
				 // notifyDataSetChanged prepares all visible files again.
				 holder.tv_length.setText(getResources().getString(R.string.txt_fileduration)+getCurPlayerDuration(ring.strDir));
				 holder.tv_size.setText(getResources().getString(R.string.txt_filesize)+
                        OtherUtil.FormatFileSize(ring.lFilesize));
				 // Every bind creates listeners that capture this row's holder and its
				 // page-relative position.
				 holder.btn_set.setOnClickListener(new buttonListener(holder, position) );
				 // bPlayOn decides which button is visible, and only the visible one gets a fresh
				 // listener.
				 if(ring.bPlayOn){
					 holder.btn_play.setVisibility(View.VISIBLE);
					 holder.btn_play.setOnClickListener(new buttonListener(holder, position) );
					 holder.btn_pause.setVisibility(View.GONE);
				 }else{
					 holder.btn_play.setVisibility(View.GONE);
					 holder.btn_pause.setVisibility(View.VISIBLE); 
					 holder.btn_pause.setOnClickListener(new buttonListener(holder, position) );
				 }
			}
			return convertView;
		}
		
		/**
		 * Holds the row's holder and its position on the page, not its index in mList.
		 */
		class buttonListener implements android.view.View.OnClickListener{
	        private ViewHolder viewHolder;
	        private int position;

	        public buttonListener(ViewHolder vh,int pos){
	            viewHolder = vh;
	            position=pos;
	        }

	        public void onClick(View view){
	            int vid=view.getId();
	            // Play records the file, marks this row as playing (all others are reset), redraws
	            // and then starts the task.
	            if(vid==holder.btn_play.getId()){
	            	RingInfo ring = (RingInfo)getElement(position);
	            	mStrCurFile=ring.strDir;
	            	setElement(position,false);
	       	        updateView();
	       	        mAdapter.notifyDataSetChanged();
	            	onPlay(viewHolder, position);
	            }else if(vid==holder.btn_pause.getId()){
	            	setElement(position,true);
	       	        updateView();
	       	        mAdapter.notifyDataSetChanged();
	            	onPause(viewHolder, position);
	            }else if(vid==holder.btn_set.getId()){
	            	if(mMediaPlayer!=null){
	            		stopRingPlay();
	            		setElement(position,true);
		       	        updateView();
		       	        mAdapter.notifyDataSetChanged();
	            	}
	            	
	            	// An earlier popup is dismissed before it is replaced, so only one is open at
	            	// a time.
	            	if(mQuickAction==null){
	            		mQuickAction = new QuickActionActivity(view);
	            	}
	            	else{
	            		mQuickAction.dismiss();
	            		mQuickAction = new QuickActionActivity(view);
	            	}
	            	
	            	// add action items into QuickAction
	    		    ActionItem actionItem1 = new ActionItem();
	    		    actionItem1.setTitle(getResources().getString(R.string.menu_ringtone));
	    		    actionItem1.setIcon(getResources().getDrawable(R.drawable.ringtone));
	    		    actionItem1.setOnClickListener(new View.OnClickListener() {
	    		      public void onClick(View paramView) {
	    		    	// Each item applies its action to the row it was built for and then closes
	    		    	// the popup.
	    		    	addAndSetRingtone(position,RingtoneManager.TYPE_RINGTONE);
	    		        mQuickAction.dismiss();
	    		      }
	    		    });

	    		    ActionItem actionItem2 = new ActionItem();
	    		    actionItem2.setTitle(getResources().getString(R.string.menu_alarm));
	    		    actionItem2.setIcon(getResources().getDrawable(R.drawable.alarm));
	    		    actionItem2.setOnClickListener(new View.OnClickListener() {
	    		      public void onClick(View paramView) {
	    		    	addAndSetRingtone(position,RingtoneManager.TYPE_ALARM);
	    		        mQuickAction.dismiss();
	    		      }
	    		    });

	    		    ActionItem actionItem3 = new ActionItem();
	    		    actionItem3.setTitle(getResources().getString(R.string.menu_notification));
	    		    actionItem3.setIcon(getResources().getDrawable(R.drawable.notification));
	    		    
	    		    actionItem3.setOnClickListener(new View.OnClickListener() {
	    		      public void onClick(View paramView) {
	    		    	  addAndSetRingtone(position,RingtoneManager.TYPE_NOTIFICATION);
		    		         mQuickAction.dismiss();
	    		      }
	    		    });
	    		    ActionItem actionItem4 = new ActionItem();
	    		    actionItem4.setTitle(getResources().getString(R.string.menu_contact_ring));
	    		    actionItem4.setIcon(getResources().getDrawable(R.drawable.contact));
	    		    
	    		    actionItem4.setOnClickListener(new View.OnClickListener() {
	    		      public void onClick(View paramView) {
	    		    	  RingInfo ring = (RingInfo)getElement(position);
	    		    	  setContactRingtone(ring.strDir);
		    		         mQuickAction.dismiss();
	    		      }
	    		    });

	    		    ActionItem actionItem5 = new ActionItem();
	    		    actionItem5.setTitle(getResources().getString(R.string.menu_delete));
	    		    actionItem5.setIcon(getResources().getDrawable(R.drawable.delete));
	    		    
	    		    actionItem5.setOnClickListener(new View.OnClickListener() {
	    		      public void onClick(View paramView) {
	    		    
	    		    	// Delete stops playback and removes the file. runnable.run() then rescans
	    		    	// the folder and clamps the page, and the MediaStore rows for that path
	    		    	// are deleted. The RingInfo is read before the refresh because afterwards
	    		    	// the same position points to a different file.
	    		    	if(pAudio!=null){
	    		    		mbPause=true;
	    		    		
	    		    		pAudio.StopPlay();
	    		    	}
	    		    	
	    		    	RingInfo ring = (RingInfo)getElement(position);
		   		        File file=new  File(ring.strDir);
		   		        file.delete();
	    		    	mQuickAction.dismiss();
	    		    	
	    		    	runnable.run();
	    		    	
	    		    	//delete record
	    		    	Uri myUri = MediaStore.Audio.Media.getContentUriForPath(ring.strDir);
	    	            String strCondition="_data=?";
	    		        getContentResolver().delete(myUri, strCondition, new String[] { ring.strDir });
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
	 * Caches one row's child views so rebinding does not have to search the view tree again.
	 */
	public final class ViewHolder{
		public ImageView iv_img;
		public TextView tv_title,tv_length,tv_size;
		public ImageButton btn_play,btn_pause,btn_set;
	}
	
	/**
	 * what 0 stops and resets the shared player; what 1 swaps the play and pause buttons of the
	 * ViewHolder carried in obj.
	 */
	class MyHandler extends Handler{
		 @Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case 0:
					if(mMediaPlayer.isPlaying()){
						mMediaPlayer.stop();				    	
				    }
					mMediaPlayer.reset();
					break;
				case 1:
					ViewHolder vh = (ViewHolder)msg.obj;
					vh.btn_play.setVisibility(View.GONE);
            		vh.btn_pause.setVisibility(View.VISIBLE); 
					break;
			}
			super.handleMessage(msg);
		}
	}
	
	/**
	 * When mbPause is set it resumes the shared player and clears the flag. Otherwise it stops any
	 * sound, then loads, prepares and starts mStrCurFile synchronously. An IllegalStateException
	 * resets the player, and other errors are ignored.
	 */
	class MyPlayerRunnable implements Runnable{
		@Override
        public void run(){
			try{
				Log.v("zxl","play run start.......");
				if(mbPause){
					Log.v("zxl","play pause run start.......");
					mMediaPlayer.start();
					mbPause=false;
				}else{
					Log.v("zxl","play run.......");
					if(mMediaPlayer.isPlaying()){
						Log.v("zxl","playing run.......");
						mMediaPlayer.stop();
						mMediaPlayer.reset();
					}
					
					Log.v("zxl","src="+mStrCurFile);
					mMediaPlayer.setDataSource(mStrCurFile);
					mMediaPlayer.prepare();// 缓冲			
					mMediaPlayer.start();
				}
				
			}catch(IllegalStateException e){
				Log.v("zxl","play IllegalStateException.......");
				mMediaPlayer.reset();
				
			}
			catch (Exception e) {
			}
		}
	}
	
	/**
	 * onPreExecute creates a placeholder player on the UI thread so StopPlay always has one to
	 * release. doInBackground prepares the real player off the UI thread and swaps it in under the
	 * task's lock. onPostExecute restores the play buttons when playback could not start.
	 */
	class playAudioTask extends AsyncTask{
		private MediaPlayer mPlayer;
		private boolean mbStopped=false;
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		
		/**
		 * Stops and releases only the player this task created; stopRingPlay relies on it for
		 * every page change, pause and exit.
		 */
		public synchronized void StopPlay(){
			// StopPlay and the swap in doInBackground lock the same task object. Either the swap
			// happens first and StopPlay releases the started player, or the flag is set first and
			// the swap is skipped.
			mbStopped=true;
			if(mPlayer!=null){
				mPlayer.release();
				mPlayer=null;
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mPlayer = new MediaPlayer();
			Log.v("zxl","onPreExecute ");
		}
		
		protected void onPostExecute(String strtxt) {
			
		}
		
		@Override
		protected void onPostExecute(Object result) {
			// FALSE means the file could not be prepared, or the stop flag was set before the
			// swap, which the second test excludes; setElement(-1) then shows play on every row
			// again.
			if(Boolean.FALSE.equals(result) && !mbStopped){
				setElement(-1, true);
				mAdapter.notifyDataSetChanged();
			}
		}
		
		protected void onProgressUpdate(int iPercent) {
			
		}

		@Override
		protected Object doInBackground(Object[] arrParams) {
			Log.v("zxl","doInBackground called and input 0 = "+String.valueOf(arrParams[0]));
			// A new player is used so that preparing does not disturb the placeholder StopPlay may
			// be releasing.
			MediaPlayer player = new MediaPlayer();
			try{
				player.setDataSource(mStrCurFile);
				player.prepare();// 缓冲
				// The placeholder is released and replaced only if no stop arrived during prepare;
				// clearing player marks that the new player has been handed over.
				synchronized(this){
					if(!mbStopped){
						mPlayer.release();
						mPlayer = player;
						player = null;
						mPlayer.start();
					}
				}
			}
			catch(IllegalStateException e){
				Log.v("zxl","async play IllegalStateException.......");
				
			}
			catch (Exception e) {
			}
			// A prepared player that was not handed over, because of a stop or an error, is
			// released here.
			if(player!=null){
				player.release();
			}
			// true means playback started on the handed-over player.
			return player==null;
		}
		
	}
	
	/**
	 * Wraps refreshListView; calling run() directly, as the code does, runs it on the current
	 * thread.
	 */
	class LocalRunnable implements Runnable{
    	public LocalRunnable(){
    	}
        public void run(){
        	refreshListView();
        }
    }
	
	/**
	 * Sorts newest first by lastModified. It compares the sign of the long difference instead of
	 * casting it to int, so large differences cannot overflow. If o2 is newer the result is 1,
	 * which puts o1 after o2.
	 */
	class sortByTime implements Comparator<File>{
	    public int compare(File o1, File o2) {
	    	//从大到小
	        long ldiff = o2.lastModified() - o1.lastModified();
	        if(ldiff > 0)
	            return 1;
	        else if(ldiff == 0)
	            return 0;
	        else
	            return -1;
	    }
	    
	}
	
	/**
	 * Copies one asset only when the destination is missing, in 1 KB chunks. On an IOException the
	 * partial file is deleted, and the failure flag is set only if that delete succeeds. The
	 * finally block closes both the buffered and the raw streams.
	 */
	private void releaseAssetRes(String strSrcFile,String strDestFile) {
		File file=new  File(strDestFile);
		if(!file.exists()){
			InputStream is=null;
			OutputStream os=null;
			BufferedInputStream bis = null; 
			BufferedOutputStream bos=null;
			//copy res to sd card
			try {
				is=getAssets().open(strSrcFile);
				bis = new BufferedInputStream(is);  
				os=new FileOutputStream(strDestFile);
				bos=new BufferedOutputStream(os);
				// write data to fos  
		        byte[] btBuffer = new byte[1024];
		        int iLen=0;
		        while ( (iLen = bis.read(btBuffer)) != -1) {  
		        	bos.write(btBuffer, 0, iLen);  
		        	// The output is flushed after every chunk, not only at the end.
		        	bos.flush();
		        } 
			} catch (IOException e) {
				e.printStackTrace();
				if(file.delete()){
					mbReleaseFailed=true;
				}
			}finally{
				if(bis!=null){
					try {
						bis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if(is!=null){
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if(bos!=null){
					try {
						bos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if(os!=null){
					try {
						os.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Uses /sdcard paths when storage is mounted and /data paths otherwise. A file named after
	 * app_name in BookMark marks a finished copy; without it, every root asset is copied, png
	 * files to ThirdRing/ico_img under RingUtil's root and all others to the audio folder.
	 */
	private void InitPackage(){
		//text in and out sdcard
		String strDir;
        String strSoftFolderDir;
        if(Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){
            strDir="/sdcard/ThirdRing/Audio/";
            strSoftFolderDir="/sdcard/ThirdRing/BookMark/";
        }else{
            strSoftFolderDir="/data/ThirdRing/BookMark/";
            strDir="/data/ThirdRing/Audio/";
        }
        FileUtil.folderExistOrCreate(strSoftFolderDir);
        
        String strSoftMark = strSoftFolderDir + getResources().getString(R.string.app_name);
        if(!FileUtil.fileExist(strSoftMark)){
        	try {
        			File file=new  File(strDir);
        	        if(!file.exists()){
        	          file.mkdirs();
        	        }  
        	        //copy files from assets directory to memory card
        	        String[] fsubFiles;
        	        // Errors from listing or creating folders set mbReleaseFailed, and the scan
        	        // and marker steps below still run.
        	        fsubFiles = MainActivity.this.getResources().getAssets().list("");
        	        for(int iIndex=0;iIndex< fsubFiles.length;iIndex++){
        	          if(fsubFiles[iIndex].endsWith(".png")){
        	            //copy the png ico file
        	            String strico=RingUtil.getRootPath()+"/ThirdRing/ico_img/";
        	            File icoFile=new  File(strico);
        	            if(!icoFile.exists()){
        	            	icoFile.mkdirs();
        	            }
        	            releaseAssetRes(fsubFiles[iIndex],strico+fsubFiles[iIndex]);
        	          }else{
	        	        releaseAssetRes(fsubFiles[iIndex], strDir+fsubFiles[iIndex]);
        	          }
        	        }
        	}catch (Exception e) {
        		mbReleaseFailed=true;
 				e.printStackTrace();
        	}
			//将最新的mp3传入音乐库
	        File[] copiedFiles=new File(strDir).listFiles();
	        // A scan broadcast for every file in the audio folder asks the media scanner to index
	        // it, which setContactRingtone's MediaStore lookup depends on.
	        if(copiedFiles!=null){
	        	for(int i=0;i<copiedFiles.length;i++){
	        		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(copiedFiles[i])));
	        	}
	        }
			//将软件标记写入sdcard
        	try {
        		// not written if a copy failed partway, so the copy is retried on the next start
        		if(!mbReleaseFailed){
              	  FileUtil.createFile(strSoftMark, strSoftMark);
        		}
        	}catch (Exception e) {
 				e.printStackTrace();
        	}
        }
	}
	
	/**
	 * Does nothing until a task has been started. It sets mbPause and stops only the task's
	 * player, leaving the shared player alone.
	 */
	private void stopRingPlay(){
		if(pAudio!=null){
			mbPause=true;
			pAudio.StopPlay();
			Log.v("zxl","stopRingPlay called");
		}
	}
}
