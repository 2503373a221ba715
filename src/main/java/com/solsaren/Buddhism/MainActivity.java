/*
 * Lists the audio files found in a ThirdRing/Audio folder under the RingUtil root path, newest
 * first and five to a page, and lets the user play or pause each one or use it as ringtone, alarm,
 * notification or contact ringtone, or delete it. On first launch InitPackage copies the bundled
 * assets to storage and writes a marker file so the copy runs once. Page state (mList,
 * miPageIndex, miPageTotal) is filled by getLocalRings, clamped by updateView and read by
 * MyAdapter through getSize and getElement, so those three must run in that order before
 * notifyDataSetChanged. Playback runs in a playAudioTask with its own player, while the shared
 * mMediaPlayer measures durations for the rows. The More button downloads a zip of listings on a
 * worker thread and then opens CategoryActivity.
 */
package com.solsaren.Buddhism;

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

public class MainActivity extends Activity 
{

	private Button mBtnSearch;
	private ImageButton mBtnPrev, mBtnNext;
	private Button mBtnMore;
	private ListView mLvRing;

	/**
	 * False until the first onResume; later resumes use it to refresh the list, so the load in
	 * onCreate is not repeated at once.
	 */
	private boolean mbResume = false;
	/**
	 * Rows per page, used by calcTotalPages, getSize, getElement and setElement for the index
	 * arithmetic.
	 */
	private static final int NUMPERPAGE = 5;
	/**
	 * Zero-based page number; the buttons change it freely and updateView pulls it back into
	 * 0..miPageTotal-1.
	 */
	private int miPageIndex = 0;
	/**
	 * Only set by getLocalRings when the folder exists; a missing folder leaves the previous value
	 * in place.
	 */
	private int miPageTotal = 0;

	/**
	 * Absolute path of the row whose play button was tapped last; playAudioTask and
	 * MyPlayerRunnable read this field rather than any parameter.
	 */
	private String mStrCurFile;
	/**
	 * Set to true by stopRingPlay; MyPlayerRunnable then resumes the shared player instead of
	 * loading mStrCurFile again.
	 */
	private boolean mbPause = false;
	/**
	 * Once true, InitPackage skips writing its marker, so the asset copy runs again on the next
	 * launch.
	 */
	private boolean mbReleaseFailed = false;
	/**
	 * Holds every file of the folder, not just the current page; rows map into it as page *
	 * NUMPERPAGE + row.
	 */
	private ArrayList<RingInfo> mList = new ArrayList<RingInfo>();
	private MyAdapter mAdapter = new MyAdapter();
	/**
	 * Used by getCurPlayerDuration and MyPlayerRunnable and stopped in the lifecycle methods; the
	 * tap-to-play sound comes from playAudioTask's separate player.
	 */
	private MediaPlayer mMediaPlayer = new MediaPlayer();
	private MyHandler mHandler = new MyHandler();
	/**
	 * The popup for the set button; each tap dismisses the old one and builds a new one anchored
	 * to the tapped view.
	 */
	private QuickActionActivity mQuickAction = null;
	/**
	 * The latest playback task; stopRingPlay stops only this one, so a new task must be stored
	 * here before the next stop.
	 */
	private playAudioTask pAudio;
	/**
	 * Shown when More starts a download and dismissed in onResume, after CategoryActivity returns.
	 */
	private ProgressDialog dialog;
	private LocalRunnable runnable = new LocalRunnable();

	private AdView adView;

	/* Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_rings);

		// 初始化ProgressDialog对象
		dialog = new ProgressDialog(this);
		String strText = getResources().getString(R.string.txt_loading);
		dialog.setMessage(strText);

		// Asset copying runs before the storage check and the first list load.
		InitPackage();

		// 删除先前的zip文件，以确保取最新的xml文件.
		String zipFile = RingUtil.getZipFilePath();
		// getWebFile is only called when this zip is missing, so deleting it here makes the first
		// More tap after each launch download a fresh copy.
		FileUtil.delFile(zipFile);

		String zipFold = RingUtil.getTempPath() + "ringtone_xml";
		try {
			// A failure to clear the unpacked folder is only logged; startup carries on.
			FileUtil.delAllFile(zipFold);
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// 添加 广告条
		// 创建adView.
		adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.gridview_layout_top);
		layout.addView(adView);
		adView.loadAd(new AdRequest());

		this.initView();
		mLvRing.setAdapter(mAdapter);

		// Read-only and shared storage show an alert that closes the activity and skip the list
		// load. Any other state that is not mounted also shows that alert, but the load is still
		// tried.
		String strStatus = Environment.getExternalStorageState();
		if (strStatus.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
		{
			showFinalAlert(getResources().getText(R.string.sdcard_readonly));
		}
		else if (strStatus.equals(Environment.MEDIA_SHARED))
		{
			showFinalAlert(getResources().getText(R.string.sdcard_shared));
		}
		else
		{
			if (!strStatus.equals(Environment.MEDIA_MOUNTED))
			{
				showFinalAlert(getResources().getText(R.string.no_sdcard));
			}

			try
			{
				getLocalRings();
				updateView();
			} catch (Exception e)
			{
				e.printStackTrace();
				// updateView still runs after a failure, so the page index and buttons match
				// whatever was loaded before the exception.
				updateView();
			}
		}
		
	}

	/**
	 * Shows a dialog that cannot be cancelled; its only button finishes the activity, so the user
	 * can only leave.
	 */
	private void showFinalAlert(CharSequence message)
	{
		new AlertDialog.Builder(MainActivity.this)
				.setTitle(
						getResources().getText(R.string.alert_title_failure))
				.setMessage(message)
				.setPositiveButton(R.string.alert_ok_button,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int which) 
							{
								finish();
							}
						})
				.setCancelable(false)
				.show();
	}
	
	@Override
	protected void onDestroy() 
	{
		// The shared player is stopped if playing and then released; it must not be used after
		// this.
		if (mMediaPlayer.isPlaying()) 
		{
			mMediaPlayer.stop();
		}
		mMediaPlayer.release();
		super.onDestroy();
	}

	@Override
	protected void onStop() 
	{
		super.onStop();
		// Only the shared player is stopped here; the task's player was already stopped in
		// onPause.
		if (null != mMediaPlayer && mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		// Stops the task's playback so sound does not continue behind another screen.
		stopRingPlay();
	}

	@Override
	protected void onResume() 
	{
		// Reloads the list on every resume after the first, which picks up files added or removed
		// while this screen was hidden.
		if (mbResume) {
			runnable.run();
		} else {
			mbResume = true;
		}
		
		// Closes the progress dialog that More left open while CategoryActivity was starting.
		if (dialog != null)
		{	
			dialog.dismiss();
		}
		super.onResume();
	}
	
	/**
	 * Reload, clamp, then redraw; the adapter reads mList and miPageIndex, so it must be notified
	 * last.
	 */
	protected void refreshListView()
	{
		getLocalRings();
		updateView();
		mAdapter.notifyDataSetChanged();
	}

	private void initView() {
		mBtnPrev = (ImageButton) findViewById(R.id.btn_prev);
		mBtnNext = (ImageButton) findViewById(R.id.btn_next);
		mBtnMore = (Button) findViewById(R.id.btn_more);
		mBtnSearch = (Button) findViewById(R.id.btn_search);

		mLvRing = (ListView) findViewById(R.id.lv_ring);
		mBtnPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) 
			{
				stopRingPlay();
				// No bound check here; updateView clamps a value that drops below zero.
				miPageIndex--;
				getLocalRings();
				updateView();
				mAdapter.notifyDataSetChanged();
			}
		});
		mBtnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) 
			{
				stopRingPlay();
				miPageIndex++;
				getLocalRings();
				updateView();
				mAdapter.notifyDataSetChanged();
			}
		});
		mLvRing.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// A tap on the row itself only logs; the row's buttons carry the actions.
				Log.v("zxl", position + "clicked!");
			}
		});
		
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
		{
			@Override
			public void onCompletion(MediaPlayer mp) 
			{
				try
				{
					// Puts the shared player back in the idle state so it can take a new data
					// source; any error is ignored.
					mMediaPlayer.reset();
				}
				catch (Exception e)
				{
				}		
			}
		});
		
		mBtnMore.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				// Playback is stopped before every check, so it also stops when there is no
				// network.
				stopRingPlay();
				
				Boolean bConn = WifiUtil.isNetworkAvailable(MainActivity.this);
				if (bConn)
				{
					dialog.show();
					
					new Thread(new Runnable()
					{
						public void run() 
						{
							// Builds the zip URL from the parent of the root URL. Example:
							// "a/b/c/" loses its trailing slash to "a/b/c", is cut after the last
							// slash to "a/b/", and becomes "a/b/ringtone_xml.zip".
							String strZipFile = getString(R.string.url_root);
							Log.v("zxl", "strZipFile input" + strZipFile);
							
							if (strZipFile.endsWith("/"))
							{
								strZipFile = strZipFile.substring(0, strZipFile.length()-1);
							}
							strZipFile = strZipFile.substring(0, strZipFile.lastIndexOf("/")+1);
							Log.v("zxl", "strZipFile output" + strZipFile);
							
							strZipFile += "ringtone_xml.zip";
							
							String strZipDest = RingUtil.getZipFilePath();
							Log.v("zxl", "strZipDest output = " + strZipDest);
							
							// Downloads only when the zip is missing. onCreate deleted it, so this
							// runs once per launch.
							if (!FileUtil.fileExist(strZipDest))
							{
								Log.v("zxl", (new Date()).getTime() + " getWebFile started = " + strZipDest);
								getWebFile(strZipFile, strZipDest);
								Log.v("zxl", (new Date()).getTime() + " getWebFile ended = " + strZipDest);
							}
							
							// CategoryActivity starts whether or not the download worked, and it
							// receives the unchanged root URL as "currentdir".
							Intent localIntent = new Intent(MainActivity.this, CategoryActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("currentdir", getString(R.string.url_root));
							
							localIntent.putExtras(bundle);
							startActivity(localIntent);
						}
					}).start();
				}
				else
				{
					showInfoNoWifi(getString(R.string.txt_wifi_none_title), 
							getString(R.string.txt_no_wifi_connection));			
				}
			}
		});
		
		mBtnSearch.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) 
			{
				stopRingPlay();
				// Opens MyLibrary with the search action.
				Intent intent = new Intent(MainActivity.this, MyLibrary.class);
				intent.setAction(Intent.ACTION_SEARCH);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Deletes any old destination file, then calls run() directly, so the download happens on the
	 * caller's thread and blocks it. Returns whether the destination file exists afterwards.
	 */
	public static boolean getWebFile(String strURL, String strDestFile)
	{
		
		FileUtil.delFile(strDestFile);
		
		Log.v("zxl", "getWebContent: strURL=" + strURL);
		Log.v("zxl", "getWebContent: strDestFile=" + strDestFile);
		
		Download dload = new Download(0, strURL, strDestFile);
		dload.run();
		
	    return FileUtil.fileExist(strDestFile);
	}
	
	public void showInfoNoWifi(String msgTitle, String msgString)
	{
		new AlertDialog.Builder(this).
		setTitle(msgTitle).
		setMessage(msgString).
		setPositiveButton(
				getResources().getString(R.string.alert_ok_button),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
					}
				}).show();
	}
	

	/**
	 * Clamps the page index, then shows Prev only past page 0 and Next only before the last page.
	 * Example: with 12 files miPageTotal is 3, so page 2 shows Prev and hides Next. With 0 files
	 * the index becomes -1 and then 0, and both buttons hide.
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

		if (miPageIndex < (miPageTotal - 1)) {
			mBtnNext.setVisibility(View.VISIBLE);
		} else {
			mBtnNext.setVisibility(View.GONE);
		}
	}

	/**
	 * Rounds up so a partial last page still counts. Example: 12 gives 2 with remainder 2, so 3
	 * pages; 10 gives exactly 2; 0 gives 0.
	 */
	private int calcTotalPages(int count) {
		int iPages = count / NUMPERPAGE;
		if ((count % NUMPERPAGE) != 0) {
			iPages += 1;
		}

		return iPages;
	}

	/**
	 * Rebuilds mList from scratch on each call and then recomputes miPageTotal from its size.
	 */
	protected void getLocalRings() {
		if (mList.size() > 0) {
			mList.clear();
		}

		String strDir = RingUtil.getRootPath();
		strDir = strDir + "/ThirdRing/Audio/";

		File file = new File(strDir);
		if (file.exists()) {

			File[] subFiles = file.listFiles();
			// A folder that cannot be listed is treated as empty.
			if (subFiles == null) {
				subFiles = new File[0];
			}
			// sortByTime puts the most recently modified file first, so page 0 shows the newest
			// files.
			Arrays.sort(subFiles, new sortByTime());

			File curFile;
			for (int iIndex = 0; iIndex < subFiles.length; iIndex++) {
				curFile = subFiles[iIndex];

				// Subfolders are skipped. Every entry starts with bPlayOn true, so its row shows
				// the play button.
				if (curFile.isFile()) {
					try {
						RingInfo ringInfo = new RingInfo();
						ringInfo.strTitle = curFile.getName();
						ringInfo.strDir = curFile.getAbsolutePath();
						ringInfo.lFilesize = curFile.length();
						ringInfo.bPlayOn = true;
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
	 * Rows on the current page. Every page has 5 rows except a last page with a remainder.
	 * Example: with 12 files, pages 0 and 1 have 5 rows and page 2 has 12 % 5 = 2. With 10 files
	 * the last page is full, with 5 rows.
	 */
	private int getSize() {
		int i = 0;
		if (mList != null) {
			if (mList.size() == 0) {
				i = 0;
			} else if (miPageIndex >= (miPageTotal - 1)
					&& mList.size() % NUMPERPAGE != 0) {
				i = mList.size() % NUMPERPAGE;
			} else {
				i = NUMPERPAGE;
			}
		} else {
			i = 0;
		}
		return i;
	}

	/**
	 * Maps a row on the page to its list index. Example: page 1, row 3 gives index 8. Returns null
	 * for a row outside 0..4 or beyond the end of the list.
	 */
	private Object getElement(int iIndex) {
		Object object = null;
		if (mList != null) {
			if (iIndex < 0 || iIndex >= NUMPERPAGE
					|| (miPageIndex * NUMPERPAGE) + iIndex >= mList.size()) {
				return null;
			} else {
				object = mList.get((miPageIndex * NUMPERPAGE) + iIndex);
			}
		}

		return object;
	}

	/**
	 * Puts every item back to play first, then sets one, so at most one row shows pause. An index
	 * out of range, such as -1 from onPostExecute, only does the reset. Always returns true.
	 */
	private boolean setElement(int iIndex, boolean bSet)
	{	
		
		for (int i = 0; i < mList.size(); i++)
		{
			( ( RingInfo )mList.get( i ) ).bPlayOn = true;
		}
		
		if (mList != null)
		{
			if (iIndex < 0 || iIndex >= NUMPERPAGE
					|| (miPageIndex * NUMPERPAGE) + iIndex >= mList.size()) {

			} else {
				((RingInfo)mList.get((miPageIndex * NUMPERPAGE) + iIndex)).bPlayOn = bSet;
			}
		}

		return true;
	}
	
	private void setContactRingtone(String strFile) 
	{

		int iTmp;
		Intent intent = new Intent();
		// Looks up the MediaStore row whose data path equals the file path with "/mnt" in front,
		// and falls back to the plain path if that finds nothing.
		Cursor cursor1 = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
										null, MediaStore.MediaColumns.DATA + "=?",
										new String[] { "/mnt"+strFile },
										null);
		if (cursor1.getCount() > 0) 
		{
			cursor1.moveToFirst();
			// Column 0 is read as the row id and appended to the audio content URI that goes to
			// ChooseContactActivity.
			iTmp = cursor1.getInt(0);
			cursor1.close();
			Uri localUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ""+ iTmp);
			intent.setData(localUri);
			intent.setClass(this, ChooseContactActivity.class);
			startActivity(intent); 
		} 
		else
		{
			cursor1.close();
			Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
											null, MediaStore.MediaColumns.DATA + "=?", 
											new String[] { strFile }, 
											null);
			
			if (cursor.getCount() > 0) 
			{
				cursor.moveToFirst();
				iTmp = cursor.getInt(0);
				cursor.close();
				Uri localUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + iTmp);
				intent.setData(localUri);
				intent.setClass(this, ChooseContactActivity.class);
				startActivity(intent); 
			}
			else
			{
				cursor.close();
				// Neither path is in MediaStore yet, for example while the media scan started by
				// InitPackage is still running, so the user is asked to retry.
				String strMsg = "File synconization ongoing and please try again!";
				// The longer of the two Toast length constants is used.
				Toast.makeText(this, strMsg, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Turns a row on the current page into its file path and passes it to RingUtil.setRingtone
	 * with the RingtoneManager type; callers ignore the result.
	 */
	private boolean addAndSetRingtone(int iPos, int iType) 
	{

		RingInfo localRing = (RingInfo) getElement(iPos);
		
		String strFilePath = localRing.strDir;
		
		return RingUtil.setRingtone(this, strFilePath, iType);
	}

	/**
	 * Loads the file into the shared player synchronously on the calling thread, reads the length
	 * in milliseconds and resets the player to idle. Example: 95000 ms passes 95 seconds to
	 * FormatDuration. On failure it returns "", so the row shows only the label.
	 */
	private String getCurPlayerDuration(String strMP3File) 
	{
		try 
		{
			mMediaPlayer.setDataSource(strMP3File);
			mMediaPlayer.prepare();

			int iDuration = mMediaPlayer.getDuration();

			mMediaPlayer.reset();

			return OtherUtil.FormatDuration(iDuration / 1000);
			
		} catch (IllegalStateException e) 
		{
			mMediaPlayer.reset();
		} catch (IOException e) 
		{
			e.printStackTrace();
			mMediaPlayer.reset();
		}

		return "";
	}

	// 播放相关方法
	private void onPlay(ViewHolder vh, int pos) 
	{

		Log.v("zxl", "____________onplay start.......pos = " + pos);
		
		// Any earlier task is stopped first, so two clips never play over each other. vh and pos
		// are only logged.
		stopRingPlay();
		pAudio = new playAudioTask();
		
		Object[] obj = { mStrCurFile };
		pAudio.execute(obj);
	}

	private void onPause(ViewHolder vh, int pos) 
	{
		stopRingPlay();
	}

	private void onSet(ViewHolder vh, int pos) 
	{

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean bRet = false;
		// Back is always consumed. If the if_rate string is "Y" in any case, the rate-and-quit
		// dialog shows; otherwise the plain quit dialog does.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			if (getString(R.string.if_rate).equalsIgnoreCase("Y"))
			{
				quitSystem(this);
			}
			else
			{
				quitSystem();
			}
			bRet = true;
		} 
		else 
		{
			bRet = super.onKeyDown(keyCode, event);
		}
		return bRet;
	}

	/**
	 * Yes stops playback and finishes this activity; Cancel only closes the dialog.
	 */
	public void quitSystem()
	{
		new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.txt_quit_title) )
		.setMessage( getResources().getString( R.string.txt_quit_body) )
		.setIcon(R.drawable.icon)
		.setPositiveButton( getResources().getString(R.string.btn_yes),
				new DialogInterface.OnClickListener()
				{

					public void onClick(DialogInterface dialog, int whichButton)
					{
						stopRingPlay();
						finish();
					}
		})
		.setNegativeButton( getResources().getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
					}
				}
			).show();
	}	
	
	/**
	 * Both buttons end the whole process with System.exit. The rate button first opens this
	 * package's page through a market: view intent.
	 */
	public void quitSystem(final Context context)
	{
		context.getPackageManager();  
		final String packagename = context.getPackageName();
		
		new AlertDialog.Builder(context)
		.setTitle(context.getString(R.string.txt_quit_title) )
		.setMessage( context.getString( R.string.txt_rate) )
		.setIcon(R.drawable.icon)
		.setPositiveButton( context.getString(R.string.btn_rate_quit),
				new DialogInterface.OnClickListener()
				{

					public void onClick(DialogInterface dialog, int whichButton)
					{
						System.exit(0);
					}
		})
		.setNegativeButton( context.getString(R.string.btn_rate),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						Intent localIntent = new Intent("android.intent.action.VIEW",
								Uri.parse("market://details?id=" + packagename));	
						
						context.startActivity(localIntent);					
						System.exit(0);
					}
				}
			).show();
	}
	
	/**
	 * Copies one asset to the destination in 1024-byte chunks, only if the destination does not
	 * exist yet.
	 */
	private void releaseAssetRes(String strSrcFile, String strDestFile) 
	{

		File file = new File(strDestFile);
		if (file.exists()) 
		{

		} 
		else 
		{
			InputStream inputStream = null;
			OutputStream outputStream = null;

			BufferedInputStream bInputStream = null;
			BufferedOutputStream bOutputStream = null;

			try 
			{
				inputStream = getAssets().open(strSrcFile);
				bInputStream = new BufferedInputStream(inputStream);
				outputStream = new FileOutputStream(strDestFile);
				bOutputStream = new BufferedOutputStream(outputStream);

				byte[] btBuffer = new byte[1024];
				int iLen = 0;
				while ((iLen = bInputStream.read(btBuffer)) != -1) 
				{
					bOutputStream.write(btBuffer, 0, iLen);
					bOutputStream.flush();
				}
			} 
			catch (IOException ioe) 
			{
				ioe.printStackTrace();
				// A partly written file is removed, so that the copy is tried again on the next
				// start.
				if (file.delete())
				{
					mbReleaseFailed = true;
				}
			} 
			finally
			{
				// each stream is closed on its own so one failing close does not skip the rest
				if (bInputStream != null)
				{
					try 
					{
						bInputStream.close();
					}
					catch (IOException ioe) 
					{
						ioe.printStackTrace();
					}
				}
				if (inputStream != null) 
				{
					try 
					{
						inputStream.close();
					}
					catch (IOException ioe) 
					{
						ioe.printStackTrace();
					}
				}

				if (bOutputStream != null) 
				{
					try 
					{
						bOutputStream.close();
					}
					catch (IOException ioe) 
					{
						ioe.printStackTrace();
					}
				}
				if (outputStream != null) 
				{
					try 
					{
						outputStream.close();
					}
					catch (IOException ioe) 
					{
						ioe.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Picks /sdcard or /data paths by storage state. It copies the assets only while no marker
	 * file, named after the app, exists in the BookMark folder.
	 */
	private void InitPackage() 
	{
		String strSoftFolderDir;
		String strDir;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
		{
			strDir = "/sdcard/ThirdRing/Audio/";
			strSoftFolderDir = "/sdcard/ThirdRing/BookMark/";
		}
		else
		{
			strSoftFolderDir = "/data/ThirdRing/BookMark/";
			strDir = "/data/ThirdRing/Audio/";
		}

		FileUtil.folderExistOrCreate(strSoftFolderDir);
		String strSoftMark = strSoftFolderDir + getResources().getString(R.string.app_name);

		if (FileUtil.fileExist(strSoftMark) == false) 
		{
			try 
			{
				File file = new File(strDir);
				if (file.exists()) 
				{

				} 
				else 
				{
					file.mkdirs();
				}
				
				// PNG assets go to ThirdRing/ico_img under the RingUtil root and all other
				// top-level assets go to the Audio folder. Each copy is sent to the media scanner
				// so MediaStore gets a row for it, which setContactRingtone relies on.
				String[] fsubFiles = getResources().getAssets().list("");
				for (int iIndex = 0; iIndex < fsubFiles.length; iIndex++) 
				{
					if (fsubFiles[iIndex].endsWith(".png")) 
					{
						String strico = RingUtil.getRootPath() + "/ThirdRing/ico_img/";
						File icoFile = new File(strico);
						if (icoFile.exists()) 
						{

						} 
						else 
						{
							icoFile.mkdirs();
						}
						
						releaseAssetRes(fsubFiles[iIndex], strico + fsubFiles[iIndex]);
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(strico + fsubFiles[iIndex]))));
						
					}
					else
					{
						releaseAssetRes(fsubFiles[iIndex], strDir + fsubFiles[iIndex]);
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(strDir + fsubFiles[iIndex]))));
					}
				}
				
				
				
			} catch (Exception e) {
				// Any failure during the copy loop stops the loop and keeps the marker from being
				// written.
				mbReleaseFailed = true;
				e.printStackTrace();
			}
			
			try 
			{
				// The marker is not written if copying failed, so the copy is retried on the next
				// launch.
				if (!mbReleaseFailed)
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
	 * Plays mStrCurFile on the shared player. If mbPause is set it only resumes and clears the
	 * flag. Otherwise it stops and resets any playing clip, then loads, prepares and starts the
	 * file. An IllegalStateException resets the player; other errors are ignored.
	 */
	class MyPlayerRunnable implements Runnable 
	{
		@Override
		public void run() 
		{
			try 
			{
				Log.v("zxl", "play run start.......");
				
				if (mbPause)
				{
					Log.v("zxl", "play pause run start.......");
					mMediaPlayer.start();
					mbPause = false;
					
				}
				else 
				{
					Log.v("zxl", "play run.......");

					if (mMediaPlayer.isPlaying()) 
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
			} catch (IllegalStateException e) {
				Log.v("zxl", "play IllegalStateException.......");
				mMediaPlayer.reset();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The no-argument constructor binds to the looper of the thread that builds the activity. Code
	 * 0 stops and resets the shared player. Code 1 flips the row in msg.obj to show pause. Other
	 * codes do nothing.
	 */
	class MyHandler extends Handler 
	{
		public MyHandler() 
		{
		}

		public void handleMessage(Message msg) 
		{
			switch (msg.what)
			{
				case 0:
					if (mMediaPlayer.isPlaying())
					{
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
	 * Stored as the row view's tag so recycled rows skip the findViewById calls.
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

	class sortByTime implements Comparator<File>
	{
		public int compare(File f1, File f2) 
		{
			// Returns the sign of the difference instead of casting the long to int, which could
			// overflow. Example: f1 at 100 and f2 at 200 give +1, so f1 sorts after the newer f2.
			long ldiff = f2.lastModified() - f1.lastModified();
			
			if (ldiff > 0)
			{
				return 1;
			}
			else if (ldiff == 0)
			{
				return 0;
			} 
			else
			{ 
		    	return -1;
			} 
		}
	}

	/**
	 * getCount and getItem work on the current page only, so position is a row within the page,
	 * not an index into mList.
	 */
	class MyAdapter extends BaseAdapter 
	{
		public MyAdapter() 
		{
		}

		@Override
		public int getCount() 
		{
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
		 * Reassigned on every getView call. buttonListener compares view ids against it, and since
		 * every row inflates the same layout, the ids match whichever row was bound last.
		 */
		private ViewHolder holder;
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			if (convertView == null) 
			{
				holder = new ViewHolder();
				convertView = LayoutInflater.from(MainActivity.this).inflate(   R.layout.my_rings_item, null);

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

			RingInfo ring = (RingInfo) getElement(position);

			if (ring != null) 
			{
				holder.tv_title.setText(ring.strTitle);
				// Each bind opens the file in the shared player to read its length, so redrawing
				// the list does file work on the UI thread.
				holder.tv_length.setText(getResources().getString(R.string.txt_fileduration)
						+ getCurPlayerDuration(ring.strDir));
				holder.tv_size.setText(getResources().getString(R.string.txt_filesize) 
						+ OtherUtil.FormatFileSize(ring.lFilesize));
				
				holder.btn_set.setOnClickListener(new buttonListener(holder, position));

				// Only the visible button gets a listener; which one is visible follows bPlayOn,
				// as set by setElement.
				if (ring.bPlayOn) 
				{
					holder.btn_play.setVisibility(View.VISIBLE);
					holder.btn_play.setOnClickListener(new buttonListener(holder, position));
					holder.btn_pause.setVisibility(View.GONE);
					
				} 
				else 
				{
					holder.btn_play.setVisibility(View.GONE);
					holder.btn_pause.setVisibility(View.VISIBLE);
					holder.btn_pause.setOnClickListener(new buttonListener(holder, position));
				}
			}
			return convertView;
		}

		/**
		 * 按钮点击事件对应的监听，内部类,该内部类设计的目的是用来区分点打哪个按钮
		 */
		class buttonListener implements View.OnClickListener 
		{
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
				// Saves the path and marks this row as playing, with all others reset. It redraws
				// so the pause button appears, then starts the task.
				if (vid == holder.btn_play.getId()) 
				{
					RingInfo ring = (RingInfo) getElement(position);

					mStrCurFile = ring.strDir;
					setElement(position, false);
					updateView();
					mAdapter.notifyDataSetChanged();

					onPlay(viewHolder, position);
				} 
				else if (vid == holder.btn_pause.getId())
				{
					// Marks the row back to play, redraws, and then stops the task.
					setElement(position, true);
					updateView();
					mAdapter.notifyDataSetChanged();

					onPause(viewHolder, position);
				} 
				else if (vid == holder.btn_set.getId())
				{
					if (mMediaPlayer != null)
					{
						// Stops playback and resets the row before the popup opens, so no row is
						// left showing pause.
						stopRingPlay();
						setElement(position, true);
						updateView();
						mAdapter.notifyDataSetChanged();
					}

					if (mQuickAction == null)
					{
						mQuickAction = new QuickActionActivity(view);
					}
					else
					{
						mQuickAction.dismiss();
						mQuickAction = new QuickActionActivity(view);
					}

					ActionItem actionItem1 = new ActionItem();
					actionItem1.setTitle(getResources().getString(R.string.menu_ringtone));
					actionItem1.setIcon(getResources().getDrawable(R.drawable.ringtone));
					actionItem1.setOnClickListener(new View.OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
							// Each menu entry uses the position saved in this listener, which
							// still refers to the page shown when the popup opened.
							addAndSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
							mQuickAction.dismiss();
						}
					});

					ActionItem actionItem2 = new ActionItem();
					actionItem2.setTitle(getResources().getString(R.string.menu_alarm));
					actionItem2.setIcon(getResources().getDrawable(R.drawable.alarm));
					actionItem2.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v) 
						{
							addAndSetRingtone(position, RingtoneManager.TYPE_ALARM);
							mQuickAction.dismiss();
						}
					});
					
					ActionItem actionItem3 = new ActionItem();
					actionItem3.setTitle(getResources().getString(R.string.menu_notification));
					actionItem3.setIcon(getResources().getDrawable(R.drawable.notification));
					actionItem3.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							addAndSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
							mQuickAction.dismiss();
						}
					});

					ActionItem actionItem4 = new ActionItem();
					actionItem4.setTitle(getResources().getString(R.string.menu_contact_ring));
					actionItem4.setIcon(getResources().getDrawable(R.drawable.contact));
					actionItem4.setOnClickListener(new View.OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
							RingInfo ring = (RingInfo) getElement(position);

							setContactRingtone(ring.strDir);
							mQuickAction.dismiss();
						}
					});
					
					ActionItem actionItem5 = new ActionItem();
					actionItem5.setTitle(getResources().getString(R.string.menu_delete));
					actionItem5.setIcon(getResources().getDrawable(R.drawable.delete));
					actionItem5.setOnClickListener(new View.OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
							// Playback is stopped before the file is deleted, in case it is the
							// clip that is playing.
							if (pAudio != null)
							{
								mbPause = true;
								pAudio.StopPlay();
							}
							
							RingInfo ring = (RingInfo) getElement(position);

							File file = new File(ring.strDir);
							file.delete();
							mQuickAction.dismiss();
							
							// Reloads the list at once on this thread; the MediaStore row whose
							// _data matches is only removed after that.
							runnable.run();
							
							//尝试更新数据库
							Uri localUri = MediaStore.Audio.Media.getContentUriForPath(ring.strDir);
							String strCondition = "_data=?";
							getContentResolver().delete(localUri, strCondition, new String[] { ring.strDir });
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
	 * Does nothing before the first play. Otherwise it flags the pause for MyPlayerRunnable and
	 * lets the task release its player.
	 */
	private void stopRingPlay()
	{
		if (pAudio != null)
		{
			mbPause = true;
			pAudio.StopPlay();
			Log.v("zxl", "stopRingPlay called");
		}
	}

	/**
	 * run() is called directly rather than posted, so the refresh runs on the caller's thread.
	 */
	class LocalRunnable implements Runnable 
	{
		@Override
		public void run() 
		{
			refreshListView();
		}
	}
	
	/**
	 * Plays through its own player, separate from mMediaPlayer; StopPlay stops and releases only
	 * this player.
	 */
	class playAudioTask extends AsyncTask
	{
		/**
		 * Guarded by this task's monitor; StopPlay and doInBackground both swap or release it
		 * under that lock.
		 */
		private MediaPlayer mPlayer;
		private boolean mbStopped = false;
		
		protected void onCancelled() 
		{
			super.onCancelled();
		}
			
		/**
		 * Holds the same lock as the start block in doInBackground. A stop during prepare sets
		 * mbStopped, and the background thread then releases its player instead of starting it.
		 */
		public void StopPlay()
		{
			synchronized (this)
			{
				mbStopped = true;
				if (mPlayer != null)
				{
					mPlayer.release();
					mPlayer = null;
				}
			}
		}

		/**
		 * Releases a player that failed, unless it already became mPlayer, which StopPlay
		 * releases.
		 */
		private synchronized void releaseUnused(MediaPlayer player)
		{
			if (player != null && player != mPlayer)
			{
				player.release();
			}
		}
		
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Created on the UI thread; if StopPlay runs before doInBackground reaches its lock,
			// this is the player it releases.
			mPlayer = new MediaPlayer();
			Log.v( "zxl", "onPreExecute " );
		}

		protected Object doInBackground( Object... params ) 
		{	
			Log.v( "zxl", "doInBackground called and input 0 = " + ( String ) params[0] );
			
			MediaPlayer player = null;
			try
			{
				// The player from onPreExecute is replaced and released here before playback begins.
				player = new MediaPlayer();
				// Prepare runs outside the lock, so a slow file does not block StopPlay on the UI
				// thread. params[0] is only logged, and the mStrCurFile field is what plays.
				player.setDataSource(mStrCurFile);
				player.prepare();
				synchronized (this)
				{
					if (mbStopped)
					{
						player.release();
						// A stop arrived during prepare; true is returned so onPostExecute leaves
						// the rows as they are.
						return true;
					}
					if (mPlayer != null)
					{
						mPlayer.release();
					}
					mPlayer = player;
					mPlayer.start();
				}
			}
			catch ( IllegalStateException e )
			{
				Log.v("zxl", "async play IllegalStateException.......");
				releaseUnused(player);
				return false;
			}
			catch (Exception e)
			{
				releaseUnused(player);
				return false;
			}
			
			return true;
		}

		protected void onProgressUpdate( int progress )
		{

		}

		protected void onPostExecute( String strtxt )
		{
			
		}

		protected void onPostExecute( Object result )
		{
			// Only a failure that was not caused by a stop resets every row to play and redraws,
			// so the pause button does not stay on a clip that never started.
			if (Boolean.FALSE.equals(result) && !mbStopped)
			{
				setElement(-1, true);
				mAdapter.notifyDataSetChanged();
			}
		}
	}
}
