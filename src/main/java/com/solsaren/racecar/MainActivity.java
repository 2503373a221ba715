/*
 * Lists the audio files in the ThirdRing/Audio folder, five per page with the newest first, and
 * lets the user preview each one, set it as ringtone, alarm, notification or contact ring, or
 * delete it. On a launch with no marker file, InitPackage first copies the bundled assets into
 * that folder. Paging state (mList, miPageIndex, miPageTotal) is shared with MyAdapter through
 * getSize and getElement, so every change runs getLocalRings, then updateView, then
 * notifyDataSetChanged. Previews play through playAudioTask on its own player, while mMediaPlayer
 * measures durations. The More button downloads a zip before opening CategoryActivity.
 */
package com.solsaren.racecar;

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
	private Button mBtnSearch;
	private Button mBtnMore;
	private ListView mLvRing;

	private ImageButton mBtnPrev;
	private ImageButton mBtnNext;
	/**
	 * Stays false until the first onResume, so the resume that follows onCreate's own load skips
	 * reloading and only later resumes refresh the list.
	 */
	private boolean mbResume=false;
	/**
	 * Zero-based page number; updateView clamps it into 0..miPageTotal-1, or to 0 when there are
	 * no pages.
	 */
	private int miPageIndex = 0;
	private int miPageTotal = 0;
	/**
	 * Set by stopRingPlay; MyPlayerRunnable reads it to resume mMediaPlayer instead of loading a
	 * new source.
	 */
	private boolean mbPause=false;
	/**
	 * Set when an asset copy fails, which stops InitPackage from writing its marker file.
	 */
	private boolean mbReleaseFailed=false;
	private final static int NUMPERPAGE = 5;

	/**
	 * Holds every file found, not just the current page; rows map into it through the page offset.
	 */
	private ArrayList<RingInfo> mList = new ArrayList<RingInfo>();
	private MyAdapter mAdapter = new MyAdapter();

	/**
	 * Most recently started playback task; stays null until the first play.
	 */
	private playAudioTask pAudio;
	/**
	 * Used by getCurPlayerDuration to read lengths and by MyPlayerRunnable and MyHandler; released
	 * in onDestroy.
	 */
	private MediaPlayer mMediaPlayer =new MediaPlayer();
	private MyHandler mHandler = new MyHandler();
	private QuickActionActivity mQuickAction = null;
	private ProgressDialog dialog;
	private AdView adView;
	/**
	 * Path of the file chosen for playback; the play click sets it before onPlay, and
	 * playAudioTask reads it on its background thread.
	 */
	private String mStrCurFile;
	/**
	 * Reloads the list when run; called directly by onResume and after a delete.
	 */
	private LocalRunnable runnable=new LocalRunnable();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_rings);

		dialog = new ProgressDialog(this);
		String strText = getResources().getString(R.string.txt_loading);
		dialog.setMessage(strText);

		// Runs before the list is read, so files copied on the first launch show up at once.
		InitPackage();

		// Removes the downloaded zip and its extracted folder, so the More button, which skips the
		// download while the zip exists, fetches a fresh copy once per launch.
		String zipFile = RingUtil.getZipFilePath();
		FileUtil.delFile(zipFile);
		String zipFold = RingUtil.getTempPath()+"ringtone_xml";
		try {
			FileUtil.delAllFile(zipFold);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		final RelativeLayout layout = (RelativeLayout)findViewById(R.id.gridview_layout_top);
		layout.addView(adView);
		adView.loadAd(new AdRequest());
		// Must come before setAdapter and updateView, because it assigns mLvRing and the page
		// buttons they use.
		initView();
		mLvRing.setAdapter(mAdapter);

		// Read-only and shared storage show a closing alert and load nothing; any other unmounted
		// state shows the alert but still tries to load, and load errors are swallowed.
		String strStatus = Environment.getExternalStorageState();
		if (strStatus.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			showFinalAlert(getResources().getText(R.string.sdcard_readonly));
		} else if (strStatus.equals(Environment.MEDIA_SHARED)) {
			showFinalAlert(getResources().getText(R.string.sdcard_shared));
		} else {
			if (!strStatus.equals(Environment.MEDIA_MOUNTED)) {
				showFinalAlert(getResources().getText(R.string.no_sdcard));
			}
			try {
				getLocalRings();
				updateView();
			}catch (Exception e) {
			}
		}
	}

	/**
	 * The alert cannot be cancelled, so its only way out is OK, which finishes the activity.
	 */
	private void showFinalAlert(CharSequence message) {
		new AlertDialog.Builder(this).setTitle(getResources().getText(R.string.alert_title_failure)).setMessage(message)
		.setPositiveButton(R.string.alert_ok_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}).setCancelable(false).show();
	}

	@Override
	protected void onDestroy(){
		// Stops any playback before release; mMediaPlayer must not be used after this point.
		if(mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();	
		}
		mMediaPlayer.release();
		super.onDestroy();
	}

	@Override
	protected void onStop(){
		super.onStop();
		if(mMediaPlayer != null && mMediaPlayer.isPlaying()){
			mMediaPlayer.stop();	
		}
	}
	@Override
	protected void onPause(){
		super.onPause();
		// Leaving the screen stops the preview task's playback.
		this.stopRingPlay();
	}
	@Override
	protected void onResume(){
		if (this.mbResume){
			runnable.run();
		}else{
			this.mbResume=true;
		}

		// Hides the loading dialog that the More button shows before it opens CategoryActivity.
		if(dialog != null) {
			dialog.dismiss();
		}
		super.onResume();
	}

	protected void refreshListView(){
		getLocalRings();
		updateView();
		mAdapter.notifyDataSetChanged();
	}

	private void initView() {
		mBtnPrev = (ImageButton) this.findViewById(R.id.btn_prev);
		mBtnNext = (ImageButton) this.findViewById(R.id.btn_next);
		mBtnMore = (Button) this.findViewById(R.id.btn_more);
		mBtnSearch = (Button) this.findViewById(R.id.btn_search);

		mLvRing = (ListView) this.findViewById(R.id.lv_ring);
		mBtnPrev.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				stopRingPlay();
				// May step out of range; updateView clamps the index after the list is reloaded.
				miPageIndex --;
				getLocalRings();
				updateView();
				mAdapter.notifyDataSetChanged();
			}
		});
		mBtnNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				stopRingPlay();
				miPageIndex ++;
				getLocalRings();
				updateView();
				mAdapter.notifyDataSetChanged();
			}
		});
		mLvRing.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				Log.v("zxl",position + "clicked!");
			}
		});
		// Resets mMediaPlayer after a track ends, so it can take a new data source.
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
			public void onCompletion(MediaPlayer mp) {
				try {
					mMediaPlayer.reset();
				}
				catch (Exception e) {

				}
			}
			
		});

		mBtnMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				stopRingPlay();
				Boolean bConn=WifiUtil.isNetworkAvailable(MainActivity.this);
				if(bConn){
					dialog.show();
					// The download runs synchronously, so it goes on a worker thread, which also
					// starts CategoryActivity when done.
					new Thread(new Runnable() {
						public void run() {

							String strZipFile=getString(R.string.url_root);
							Log.v("zxl", "strZipFile input" + strZipFile);
							// Takes the parent folder of url_root: one trailing slash is dropped,
							// then everything after the last slash is cut. For example "x/a/b/"
							// becomes "x/a/b", then "x/a/", then "x/a/ringtone_xml.zip".
							if(strZipFile.endsWith("/")){
								strZipFile =	strZipFile.substring(0, strZipFile.length() -1);
							}
							strZipFile = strZipFile.substring(0, strZipFile.lastIndexOf("/")+1);
							Log.v("zxl", "strZipFile output" + strZipFile);
							strZipFile = strZipFile+"ringtone_xml.zip";
							String strZipDest = RingUtil.getZipFilePath();
							Log.v("zxl", "strZipDest output = " + strZipDest);

							if(!FileUtil.fileExist(strZipDest)){
								Log.v("zxl", new Date().getTime()+ " getWebFile started = " + strZipDest);
								getWebFile(strZipFile, strZipDest);
								Log.v("zxl", new Date().getTime()+ " getWebFile ended = " + strZipDest);
							}
							Intent localIntent=new Intent(MainActivity.this,CategoryActivity.class);
							Bundle bundle =new Bundle();
							// CategoryActivity receives the unmodified url_root, not the zip's
							// folder.
							bundle.putString("currentdir",getString(R.string.url_root));
							localIntent.putExtras(bundle);
							startActivity(localIntent);
						}
					}).start();
				}else{
					showInfoNoWifi(getString(R.string.txt_wifi_none_title),
							getString(R.string.txt_no_wifi_connection));
				}
			}
		});

		mBtnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				stopRingPlay();
				Intent intent = new Intent(MainActivity.this,MyLibrary.class);
				intent.setAction(Intent.ACTION_SEARCH);
				MainActivity.this.startActivity(intent);
			}
		});


	}

	/**
	 * Deletes the destination first, so its existence afterwards reflects only this download.
	 * Download runs synchronously on the caller's thread, and the result is true when the file is
	 * present.
	 */
	public static boolean getWebFile(String strURL, String strDestFile) {
		FileUtil.delFile(strDestFile);

		Log.v("zxl", "getWebContent: strURL="+strURL);
		Log.v("zxl", "getWebContent: strDestFile="+strDestFile);
		Download d = new Download(0, strURL, strDestFile);
		d.run();

		return FileUtil.fileExist(strDestFile);
	}

	public void showInfoNoWifi(String msgTitle,String msgString){
		new AlertDialog.Builder(this)
		.setTitle(msgTitle)
		.setMessage(msgString)
		.setPositiveButton(getResources().getString(R.string.alert_ok_button), 
				new DialogInterface.OnClickListener() {
			// The button only closes the dialog.
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		}).show();
	}

	/**
	 * Clamps the page index, then shows Prev only after page 0 and Next only before the last page.
	 * With 12 files there are 3 pages, and index 2 hides Next. With 0 pages the index goes to -1,
	 * then to 0, and both buttons hide; the upper clamp has to run first for that to end at 0.
	 */
	private void updateView() {
		if (miPageIndex >= miPageTotal) {
			miPageIndex = miPageTotal - 1;
		}
		if (miPageIndex < 0) {
			miPageIndex = 0;
		}
		if (miPageIndex <= 0) {
			mBtnPrev.setVisibility(View.GONE);
		} else {
			mBtnPrev.setVisibility(View.VISIBLE);
		}
		if (miPageIndex < miPageTotal - 1) {
			mBtnNext.setVisibility(View.VISIBLE);
		} else {
			mBtnNext.setVisibility(View.GONE);
		}
	}
	/**
	 * Rounds up: 12 files gives 12/5 = 2 with remainder 2, so 3 pages; 10 gives 2; 0 gives 0.
	 */
	private int calcTotalPages(int count) {
		int iPages;
		iPages =count / NUMPERPAGE;
		if (count % NUMPERPAGE != 0) {
			iPages++;
		}
		return iPages;
	}
	/**
	 * Rebuilds mList from the folder; miPageTotal is recomputed only when the folder exists.
	 */
	protected void getLocalRings(){
		if (mList.size()>0){
			mList.clear();
		}
		String strDir = RingUtil.getRootPath();
	     strDir = strDir + "/ThirdRing/Audio/";
		File file = new File(strDir);
		if(file.exists()){
			File[] subFiles=file.listFiles();
			// File.listFiles returns null when the path cannot be listed, and an empty array keeps
			// the sort and loop valid.
			if(subFiles==null){
				subFiles=new File[0];
			}
			// sortByTime puts the newest modification time first.
			Arrays.sort(subFiles, new sortByTime());
		 	for (int iIndex=0;iIndex<subFiles.length;iIndex++){
		 		File curFile=subFiles[iIndex];
		 		// Subfolders are skipped.
		 		if(curFile.isFile()){
		 			try {
		 				RingInfo ringInfo = new RingInfo();

		 				ringInfo.strTitle = curFile.getName();
		 				ringInfo.strDir= curFile.getAbsolutePath();
		 				ringInfo.lFilesize = curFile.length(); 
		 				// true means the row shows its play button, so every freshly loaded file
		 				// starts idle.
		 				ringInfo.bPlayOn=true;
		 				mList.add(ringInfo);
		 			} catch (Exception e) {
		 			}
		 		}
		 	}
		 	miPageTotal = calcTotalPages(mList.size());
		 	Log.v("zxl", "mList.size() = " + mList.size());
		}
	}


	/**
	 * Row count for the current page: a full page unless this is the last page, which gets the
	 * remainder. With 12 files the last page has 12 % 5 = 2 rows; with 10 files the remainder is
	 * 0, so it shows 5.
	 */
	private int getSize() {
		int iSize;
		if (mList != null) {
			if (mList.size() == 0) {
				iSize = 0;
			} else if ((miPageIndex < miPageTotal - 1)
					|| (mList.size() % NUMPERPAGE == 0)) {
				iSize = NUMPERPAGE;
			} else {
				iSize = mList.size() % NUMPERPAGE;
			}
		} else {
			iSize = 0;
		}
		return iSize;
	}

	/**
	 * Maps a row on the current page to its index in mList, page * 5 + row; row 3 on page 1 is
	 * entry 8. Returns null for rows outside the page or past the end.
	 */
	private Object getElement(int iIndex) {
		if (mList != null && (iIndex >= 0) && (iIndex < NUMPERPAGE)) {
			if (miPageIndex * NUMPERPAGE + iIndex < mList.size()) {
				return mList.get(miPageIndex * NUMPERPAGE + iIndex);
			}
		}
		return null;
	}


	/**
	 * Marks every entry idle, then marks only the given row with bSet, so at most one row shows
	 * pause. Passing -1 just resets them all. Always returns true.
	 */
	private boolean setElement(int iIndex,boolean bSet) {
		for (int i=0;i<mList.size();i++){
			mList.get(i).bPlayOn=true;
		}
		if (mList != null && (iIndex >= 0) && (iIndex < NUMPERPAGE)) {
			if (miPageIndex * NUMPERPAGE + iIndex < mList.size()) {
				mList.get(miPageIndex * NUMPERPAGE + iIndex).bPlayOn=bSet;
			}
		}
		return true;
	}


	/**
	 * Finds the file's media store row by its DATA path, first with "/mnt" in front, then as
	 * given. Column 0 of that row becomes the id of a content URI, which is passed as intent data
	 * to ChooseContactActivity. If neither lookup matches, a toast asks the user to retry.
	 */
	private void setContactRingtone(String strFile)
	{
		Intent intent = new Intent();
		Cursor metaCursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, 
				MediaStore.Audio.AudioColumns.DATA + "=?", 
				new String[]{"/mnt" + strFile},null);
		if (metaCursor.getCount() > 0) {
			metaCursor.moveToFirst();
			int rid = metaCursor.getInt(0);
			metaCursor.close();
			Uri uri1=Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,""+rid);			
			intent.setData(uri1);
			intent.setClass(this, ChooseContactActivity.class);
			startActivity(intent);			
		}else
		{
			metaCursor.close();
			metaCursor = getContentResolver()
			.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
					MediaStore.Audio.AudioColumns.DATA + "=?",
					new String[] { strFile }, null);

			if (metaCursor.getCount() > 0) {
				metaCursor.moveToFirst();
				int rid = metaCursor.getInt(0);
				metaCursor.close();
				Uri uri1=Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,""+rid);			
				intent.setData(uri1);
				intent.setClass(this, ChooseContactActivity.class);
				startActivity(intent);		
			}else
			{
				metaCursor.close();
				String strMsg = "File synconization ongoing and please try again!";

				Toast.makeText(this, strMsg,Toast.LENGTH_LONG).show();
			}
		}

	}
	/**
	 * Resolves the row on the current page to its file and hands the path and RingtoneManager type
	 * to RingUtil.setRingtone.
	 */
	private boolean addAndSetRingtone(int iPos,int iType){
		RingInfo localRing =(RingInfo)getElement(iPos);
		String strFilePath=localRing.strDir;
		return RingUtil.setRingtone(this,  strFilePath, iType);
	}

	/**
	 * Prepares mMediaPlayer synchronously on the file, reads its length in milliseconds, resets
	 * it, and formats whole seconds (83500 ms gives 83). Returns "" on failure. getView calls it
	 * for every bound row, on the UI thread.
	 */
	private String getCurPlayerDuration(String strMP3File) {
		try {
			mMediaPlayer.setDataSource(strMP3File);
			mMediaPlayer.prepare();
			int iDuration;
			iDuration = mMediaPlayer.getDuration(); 
			mMediaPlayer.reset();
			return OtherUtil.FormatDuration(iDuration / 1000);
		} catch (IllegalStateException e) {
			mMediaPlayer.reset();
		} catch (IOException e) {
			e.printStackTrace();
			mMediaPlayer.reset();
		}
		return "";
	}


	/**
	 * Plays mStrCurFile, which the caller must set first; any earlier task is stopped so only one
	 * preview plays at a time.
	 */
	private void onPlay(ViewHolder vh, int pos) {
		Log.v("zxl", "____________onplay start.......pos = " + pos);
		this.stopRingPlay();
		pAudio = new playAudioTask();
		Object[] arrObjects = {mStrCurFile};
		pAudio.execute(arrObjects);
	}

	/**
	 * Handles a row's pause button by stopping the current preview.
	 */
	private void onPause(ViewHolder vh, int pos) {
		this.stopRingPlay();


	}

	private void onSet(ViewHolder vh, int pos) {
	}

	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
		boolean bReturn;
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(this.getString(R.string.if_rate).equalsIgnoreCase("Y")){
				this.quitSystem(this);
			}else{
				this.quitSystem();
			}
			bReturn=true;
		}else{
			bReturn= super.onKeyDown(keyCode, event);
		}
		return bReturn;
	}


	/**
	 * Asks before closing; Yes stops the preview and finishes, Cancel only closes the dialog.
	 */
	public void quitSystem() {
		new AlertDialog.Builder(this)
		.setTitle(
				getResources().getString(R.string.txt_quit_title))
				.setMessage(getResources().getString(R.string.txt_quit_body))
				.setIcon(R.drawable.icon)
				.setPositiveButton(getResources().getString(R.string.btn_yes),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						stopRingPlay();
						finish();
					}
				})
				.setNegativeButton(getResources().getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
					}
				})
				.show();
	}
	/**
	 * Both buttons end the process with System.exit(0); the rate button first sends a VIEW intent
	 * for this package's market details page.
	 */
	public void quitSystem(Context context) {
		context.getPackageManager();
		final String packagename = context.getPackageName();
		new AlertDialog.Builder(context)
		.setTitle(
				context.getString(R.string.txt_quit_title))
				.setMessage(context.getString(R.string.txt_rate))
				.setIcon(R.drawable.icon)
				.setPositiveButton(context.getString(R.string.btn_rate_quit),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						System.exit(0);
					}
				})
				.setNegativeButton(context.getString(R.string.btn_rate),
						new DialogInterface.OnClickListener() {
					public void onClick (DialogInterface dialog,
							int whichButton) {
						Intent localIntent=new Intent("android.intent.action.VIEW",
								Uri.parse("market://details?id="+packagename));
						context.startActivity(localIntent);
						System.exit(0);
					}
				})
				.show();
	}

	/**
	 * Copies one asset to strDestFile in 1 KB chunks and never overwrites an existing file. On an
	 * IOException the partial file is deleted, and mbReleaseFailed is set only if that delete
	 * succeeds. Each stream is closed separately in finally, so one failed close does not skip the
	 * rest.
	 */
	private void  releaseAssetRes(String strSrcFile,String strDestFile)
	{
		InputStream inputStream = null;
		OutputStream outputStream = null;
		BufferedInputStream bInputStream = null;
		BufferedOutputStream bOutputStream = null;
		File file =new File(strDestFile);
		if(file.exists())
		{
			return;
		}else
		{	
			try {
				inputStream = this.getAssets().open( strSrcFile );
				bInputStream = new BufferedInputStream(inputStream);
				outputStream = new FileOutputStream(strDestFile);	
				bOutputStream = new BufferedOutputStream(outputStream);
				byte[] bytes = new byte[1024];
				int len;
				while( (len = bInputStream.read( bytes )) != -1 )
				{
					bOutputStream.write( bytes, 0, len );	
					bOutputStream.flush();
				}
			} catch (IOException e) {
				e.printStackTrace();
				if(file.delete()){
					mbReleaseFailed=true;
				}
			}finally{
				if(bInputStream != null){
					try {
						bInputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if(inputStream != null){
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if(bOutputStream != null){
					try {
						bOutputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if(outputStream != null){
					try {
						outputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	/**
	 * Picks paths by storage state and looks for a marker file, named after the app, in the
	 * BookMark folder. Only when the marker is missing does it copy every top-level asset: .png
	 * files go to ico_img under RingUtil's root and all others go to the Audio folder.
	 */
	private void InitPackage()
	{
		String strDir;
		String strSoftMark;
		String strSoftFolderDir;

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			strDir = "/sdcard/ThirdRing/Audio/";
			strSoftFolderDir = "/sdcard/ThirdRing/BookMark/";
		} else {
			strSoftFolderDir = "/data/ThirdRing/BookMark/";
			strDir = "/data/ThirdRing/Audio/";
		}
		FileUtil.folderExistOrCreate(strSoftFolderDir);

		strSoftMark = strSoftFolderDir + this.getResources().getString(R.string.app_name);
		if(!FileUtil.fileExist(strSoftMark))
		{
			try {

				File file =new File(strDir);
				if(!file.exists())
				{
					file.mkdirs();
				}

				String[] fsubFiles=this.getResources().getAssets().list("");
				for (int iIndex=0;iIndex<fsubFiles.length;iIndex++)
				{
					if(fsubFiles[iIndex].endsWith(".png"))
					{
						String strico = RingUtil.getRootPath()+ "/ThirdRing/ico_img/";
						File icoFile = new File(strico);
						if(!icoFile.exists())
						{
							icoFile.mkdirs();
						}
						releaseAssetRes(fsubFiles[iIndex],strico+fsubFiles[iIndex]);
					}else
					{
						releaseAssetRes(fsubFiles[iIndex],strDir+fsubFiles[iIndex]);
					}
				}

			} catch (Exception e) {
				// Any failure while listing or copying also holds back the marker file.
				mbReleaseFailed=true;
				e.printStackTrace();
			}
			// Asks the system to scan each copied file so the copied audio appears in the media
			// store. setContactRingtone depends on those entries.
			File[] copiedFiles=new File(strDir).listFiles();
			if(copiedFiles!=null){
				for(int i=0;i<copiedFiles.length;i++){
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(copiedFiles[i])));
				}
			}
			try {
				// Not written if a copy failed partway, so the copy is retried on the next start.
				if(!mbReleaseFailed){
					FileUtil.createFile(strSoftMark,strSoftMark);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Does nothing before the first play; otherwise it flags the pause and releases the task's
	 * player.
	 */
	private void stopRingPlay(){
		if (this.pAudio!=null)
	     {
			this.mbPause=true;
			this.pAudio.StopPlay();
			Log.v("zxl", "stopRingPlay called");
		}
	}

	/**
	 * Caches a row's child views in its tag, so recycled rows skip findViewById.
	 */
	public final class ViewHolder {
		public ImageView iv_img;
		public TextView tv_title;
		public TextView tv_length;
		public TextView tv_size;
		public ImageButton btn_play;
		public ImageButton btn_pause;
		public ImageButton btn_set;
	}

	/**
	 * Reads counts and items from the current page through getSize and getElement; holder keeps
	 * the most recently bound row's views.
	 */
	class MyAdapter extends BaseAdapter {
		private ViewHolder holder;

		public MyAdapter() {
		}

		@Override
		public int getCount() {
			return MainActivity.this.getSize();
		}

		@Override
		public Object getItem(int iIndex) {
			return MainActivity.this.getElement(iIndex);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates only when there is no row to recycle; otherwise the cached holder is
			// reused.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(MainActivity.this).inflate(
						R.layout.my_rings_item, null);
				holder.iv_img = (ImageView) convertView
				.findViewById(R.id.iv_ico);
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
				holder.btn_set = (ImageButton) convertView
				.findViewById(R.id.btn_set);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			RingInfo ring= (RingInfo) getElement(position);
			if (ring != null) {

				holder.tv_title.setText(ring.strTitle);
				// The duration is measured again on every bind by preparing the file.
				holder.tv_length.setText(getResources().getString(R.string.txt_fileduration) + MainActivity.this.getCurPlayerDuration(ring.strDir));
				holder.tv_size.setText(getResources().getString(R.string.txt_filesize) +OtherUtil.FormatFileSize(ring.lFilesize));
				// A new listener per bind, so each click carries the row's current position.
				holder.btn_set.setOnClickListener(new buttonListener(
						holder, position));
				// bPlayOn chooses which of play or pause is visible, and only the visible button
				// gets a listener.
				if (ring.bPlayOn) {
					holder.btn_play.setVisibility(View.VISIBLE);
					holder.btn_play
					.setOnClickListener(new buttonListener(holder, position));

					holder.btn_pause.setVisibility(View.GONE);
				} else {
					holder.btn_play.setVisibility(View.GONE);

					holder.btn_pause.setVisibility(View.VISIBLE);
					holder.btn_pause
					.setOnClickListener(new buttonListener(holder, position));
				}
			}
			return convertView;
		}

		class buttonListener implements View.OnClickListener {
			private ViewHolder viewHolder;
			private int position;

			public buttonListener(ViewHolder vh, int pos) {
				super();
				this.viewHolder = vh;
				this.position = pos;
			}

			@Override
			public void onClick(View v) {
				// Tells the buttons apart by view id; every row comes from the same layout, so the
				// ids match across rows.
				int vid = v.getId();
				if (vid == holder.btn_play.getId()) {
					RingInfo ring= (RingInfo) getElement(position);
					// mStrCurFile must be set before onPlay, which starts the task that reads it.
					mStrCurFile = ring.strDir;
					setElement(position,false);
					updateView();
					mAdapter.notifyDataSetChanged();
					onPlay(viewHolder, position);
				} else if (vid == holder.btn_pause.getId()) {
					setElement(position,true);
					updateView();
					mAdapter.notifyDataSetChanged();                 
					onPause(viewHolder, position);
				} else if (vid == holder.btn_set.getId()) {
					// Stops any preview and resets the row before the popup opens.
					if(mMediaPlayer!=null)
					{
						MainActivity.this.stopRingPlay();
						setElement(position,true);
						updateView();
						mAdapter.notifyDataSetChanged();
					}
					// A popup that is already open is dismissed before it is replaced.
					if(mQuickAction==null){
						mQuickAction =new QuickActionActivity(v);						
					}else
					{
						mQuickAction.dismiss();
						mQuickAction =new QuickActionActivity(v);
					}

					ActionItem actionItem1=new ActionItem();
					actionItem1.setTitle(MainActivity.this.getResources().getString(R.string.menu_ringtone));
					actionItem1.setIcon(MainActivity.this.getResources().getDrawable(R.drawable.ringtone));
					actionItem1.setOnClickListener(new View.OnClickListener() {
						public void onClick(View arg0) {
							addAndSetRingtone(position,RingtoneManager.TYPE_RINGTONE);
							mQuickAction.dismiss();
						}
					});
					ActionItem actionItem2=new ActionItem();
					actionItem2.setTitle(MainActivity.this.getResources().getString(R.string.menu_alarm));
					actionItem2.setIcon(MainActivity.this.getResources().getDrawable(R.drawable.alarm));
					actionItem2.setOnClickListener(new View.OnClickListener() {
						public void onClick(View arg0) {
							addAndSetRingtone(position,RingtoneManager.TYPE_ALARM);
							mQuickAction.dismiss();
						}
					});
					ActionItem actionItem3=new ActionItem();
					actionItem3.setTitle(MainActivity.this.getResources().getString(R.string.menu_notification));
					actionItem3.setIcon(MainActivity.this.getResources().getDrawable(R.drawable.notification));
					actionItem3.setOnClickListener(new View.OnClickListener() {
						public void onClick(View arg0) {
							addAndSetRingtone(position,RingtoneManager.TYPE_NOTIFICATION);
							mQuickAction.dismiss();
						}
					});
					ActionItem actionItem4=new ActionItem();
					actionItem4.setTitle(MainActivity.this.getResources().getString(R.string.menu_contact_ring));
					actionItem4.setIcon(MainActivity.this.getResources().getDrawable(R.drawable.contact));
					actionItem4.setOnClickListener(new View.OnClickListener() {
						public void onClick(View arg0) {
							RingInfo ring= (RingInfo) getElement(position);
							setContactRingtone(ring.strDir);
							mQuickAction.dismiss();
						}
					});
					ActionItem actionItem5=new ActionItem();
					actionItem5.setTitle(MainActivity.this.getResources().getString(R.string.menu_delete));
					actionItem5.setIcon(MainActivity.this.getResources().getDrawable(R.drawable.delete));
					actionItem5.setOnClickListener(new View.OnClickListener() {
						public void onClick(View arg0) {
							if(MainActivity.this.pAudio!=null)
							{
								MainActivity.this.mbPause=true;
								MainActivity.this.pAudio.StopPlay();
							}
							// The entry is read before runnable.run reloads the list, so it still
							// refers to this row's file when the media store row is removed
							// afterwards.
							RingInfo ring= (RingInfo) getElement(position);
							File file =new File(ring.strDir);
							file.delete();
							mQuickAction.dismiss();
							runnable.run();
							Uri filesUri = MediaStore.Audio.Media.getContentUriForPath(ring.strDir);
							String conditions ="_data=?";
							getContentResolver().delete(filesUri, conditions, new String[]{ring.strDir});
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
	 * Plays on mMediaPlayer. When mbPause is set it resumes with start and clears the flag;
	 * otherwise it stops and resets a playing player, then loads mStrCurFile, prepares and starts.
	 * An IllegalStateException resets the player, and other errors are ignored.
	 */
	class MyPlayerRunnable implements Runnable {

		public MyPlayerRunnable() {

		}

		@Override
		public void run() {
			try {
				Log.v("zxl", "play run start.......");
				if (mbPause == true) {
					Log.v("zxl", "play pause run start.......");
					mMediaPlayer.start();
					mbPause=false;
				} else {
					Log.v("zxl", "play run.......");
					if (mMediaPlayer.isPlaying()) {
						Log.v("zxl", "playing run.......");
						mMediaPlayer.stop();
						mMediaPlayer.reset();
					}
					Log.v("zxl", "src=" + mStrCurFile);
					mMediaPlayer.setDataSource(mStrCurFile);
					mMediaPlayer.prepare();
					mMediaPlayer.start();
				}
			} catch (IllegalStateException e) {
				Log.v("zxl", "play IllegalStateException.......");
				mMediaPlayer.reset();
			}
			catch (Exception e) {
			}
		}
	}
	/**
	 * Plays on its own MediaPlayer created per task, separate from mMediaPlayer. StopPlay stops and
	 * releases this task's player.
	 */
	class playAudioTask extends AsyncTask {
		/**
		 * A placeholder created in onPreExecute on the UI thread and swapped for the prepared
		 * player; it is guarded by this task's lock together with mbStopped.
		 */
		private MediaPlayer mPlayer;
		private boolean mbStopped=false;
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		/**
		 * Synchronized so it cannot interleave with the swap in doInBackground; once mbStopped is
		 * set, that swap never starts a player.
		 */
		public synchronized void StopPlay()
		{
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
			Log.v("zxl", "onPreExecute ");
		}
		@Override
		protected Object doInBackground(Object[] arg0) {
			Log.v("zxl", "doInBackground called and input 0 = " + (String)arg0[0]);
			// Prepared outside the lock, so StopPlay is not blocked while the file loads.
			MediaPlayer player = new MediaPlayer();
			try {
				player.setDataSource(mStrCurFile);
				player.prepare();
				// Under the lock, the placeholder is released and replaced only if no stop has
				// arrived; setting player to null marks success.
				synchronized(this){
					if(!mbStopped){
						mPlayer.release();
						mPlayer = player;
						player = null;
						mPlayer.start();
					}
				}

			} catch (IllegalStateException e) {
				Log.v("zxl", "async play IllegalStateException.......");
			}
			catch (Exception e) {
			}
			// A player that was not adopted, because of a stop or a failure, is released here.
			if(player!=null){
				player.release();
			}
			// true when playback started, false otherwise.
			return player==null;
		}

		protected void onProgressUpdate(int progress){
		}

		protected void onPostExecute(String result) {

		}

		@Override
		protected void onPostExecute(Object result) {
			if(Boolean.FALSE.equals(result) && !mbStopped){
				setElement(-1, true);
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	/**
	 * Built by a field initializer on the activity's thread, so its messages run where views can
	 * be touched. what 0 stops and resets mMediaPlayer; what 1 expects a ViewHolder in obj and
	 * swaps its play button for pause.
	 */
	class MyHandler extends Handler {

		public MyHandler() {

		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.stop();
				}
				mMediaPlayer.reset();
				break;
			case 1:
				ViewHolder vh = (ViewHolder) msg.obj;
				vh.btn_play.setVisibility(View.GONE);
				vh.btn_pause.setVisibility(View.VISIBLE);
				break;
			}
			super.handleMessage(msg);
		}

	}
	/**
	 * Orders files by descending lastModified, using the sign of the difference rather than
	 * casting the long to int.
	 */
	class sortByTime implements Comparator{
		@Override
		public int compare(Object arg0, Object arg1) {
			File f1 =(File)arg0;
			File f2 =(File)arg1;
			long ldiff=f2.lastModified() - f1.lastModified();
			if(ldiff >0)
				return 1;
			else if (ldiff==0)
				return 0;
			else
				return -1;
		}
	}
	/**
	 * Runs on the caller's thread; it is called directly, never posted.
	 */
	class LocalRunnable implements Runnable{
		@Override
		public void run() {
			MainActivity.this.refreshListView();
		}
	} 

}
