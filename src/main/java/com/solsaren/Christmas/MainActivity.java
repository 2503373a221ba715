/*
 * Shows the audio files in a ThirdRing/Audio folder as a paged list, newest first, five rows per
 * page. From each row the user can play a file, or use a popup to set it as ringtone, alarm,
 * notification or contact ringtone, or delete it. On first launch InitPackage copies the bundled
 * assets out and writes a marker file so the copy is not repeated. getLocalRings rebuilds mList
 * and miPageTotal, updateView clamps miPageIndex, and MyAdapter then reads the current page
 * through getSize and getElement, so these run in that order before notifyDataSetChanged. Playback
 * runs in a playAudioTask that owns its own MediaPlayer, while the shared mMediaPlayer is used to
 * read durations for the row text.
 */
package com.solsaren.Christmas;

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

public class MainActivity extends Activity{
	private ImageButton mBtnPrev;
	private ImageButton mBtnNext;
	private Button mBtnMore;
	private Button mBtnSearch;
	private ListView mLvRing;
	/**
	 * Path of the row last tapped for play. playAudioTask reads this field when it runs, so it
	 * must be set before onPlay.
	 */
	private String mStrCurFile;
	/**
	 * Latest playback task. It is replaced on each play and never cleared, so stopRingPlay and the
	 * delete action can still reach it after it has finished.
	 */
	private playAudioTask pAudio;
	/**
	 * Stays false until the first onResume. That resume comes right after onCreate has already
	 * loaded the list, so only later resumes reload it.
	 */
	private boolean mbResume=false;
	private AdView adView;
	/**
	 * Zero-based page shown. updateView clamps it to 0..miPageTotal-1, or to 0 when there are no
	 * pages.
	 */
	private int miPageIndex = 0;
	/**
	 * Set only by getLocalRings, and only when the audio folder exists.
	 */
	private int miPageTotal = 0;
	private static final int NUMPERPAGE = 5;
	/**
	 * Set by stopRingPlay and by the delete action. Only MyPlayerRunnable reads and clears it, and
	 * when it is set that runnable resumes mMediaPlayer instead of loading a new source.
	 */
	private boolean mbPause=false;
	/**
	 * Set when an asset copy fails. While it is set, InitPackage does not write the marker file.
	 */
	private boolean mbReleaseFailed=false;
	
	/**
	 * Holds every ring, not just the current page. A page is the window of indexes from
	 * miPageIndex*NUMPERPAGE.
	 */
	private ArrayList<RingInfo> mList = new ArrayList<RingInfo>(); // working
																	// list
	private MyAdapter mAdapter = new MyAdapter();
	/**
	 * Shared player that getCurPlayerDuration prepares and resets for each row bind. onDestroy
	 * releases it.
	 */
	private MediaPlayer mMediaPlayer = new MediaPlayer();
	private MyHandler mHandler = new MyHandler();
	private QuickActionActivity mQuickAction = null;
    
	private ProgressDialog dialog; 
	/**
	 * Calling run directly reloads the list on the calling thread.
	 */
	private LocalRunnable runnable = new LocalRunnable();
	/**
	 * InitPackage runs before the list is read, so files copied on first launch show up at once.
	 * initView must run before setAdapter and updateView because it looks up mLvRing and the page
	 * buttons.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.my_rings);
		
		dialog = new ProgressDialog(this);  
        String strText  = getResources().getString(R.string.txt_loading);
        dialog.setMessage(strText);	      
		
		InitPackage();
		// Any zip left from an earlier session is removed, so the More button's existence check
		// downloads it again on its first use.
		String zipFile = RingUtil.getZipFilePath();
		FileUtil.delFile(zipFile);
		String zipFold = RingUtil.getTempPath()+"ringtone_xml";
		try{
			FileUtil.delAllFile(zipFold);
		}catch(IOException e1){
			e1.printStackTrace();
		}
		adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");		    
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.gridview_layout_top);
		layout.addView(adView);
		adView.loadAd(new AdRequest());
		
		initView();
		mLvRing.setAdapter(mAdapter);
		// Read-only or shared storage gets a blocking alert and no list. Other non-mounted states
		// also show the alert but still try to read, and a failure while reading leaves the list
		// empty.
		String strStatus = Environment.getExternalStorageState();
		if (strStatus.equals("mounted_ro")) {
			showFinalAlert(getResources().getText(R.string.sdcard_readonly));
		} else if (strStatus.equals("shared")) {
			showFinalAlert(getResources().getText(R.string.sdcard_shared));
		} else {
			if (!strStatus.equals("mounted")) {
				showFinalAlert(getResources().getText(R.string.no_sdcard));
			}
			try {
				getLocalRings();
				updateView();
			} catch (Exception e) {
			}
		}
	}
	/**
	 * The alert cannot be cancelled, and its OK button finishes the activity, so it is a dead end.
	 */
	private void showFinalAlert(CharSequence paramCharSequence) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(
				this.getResources().getText(R.string.alert_title_failure))
				.setMessage(paramCharSequence);
		builder.setPositiveButton(R.string.alert_ok_button,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface paramInterface,
							int paramInt) {
						MainActivity.this.finish();
						return;
					}
				}).setCancelable(false).show();
	}	
	@Override
	protected void onDestroy() {
		// The player is stopped only while it is playing but always released, so mMediaPlayer must
		// not be used after this.
		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}
		mMediaPlayer.release();
		super.onDestroy();

	}

	@Override
	protected void onStop()
	{
		super.onStop();
		
		// Stops the shared player without resetting it. A task's own player is released earlier,
		// by onPause through stopRingPlay.
		if(mMediaPlayer != null && mMediaPlayer.isPlaying())
			mMediaPlayer.stop();
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		 // Releases the current task's player so that sound stops when the screen is left.
		 stopRingPlay();
	}
	@Override
	protected void onResume() {
		// Every resume after the first reloads the list from disk, so files added or removed while
		// the activity was hidden appear. The loading dialog that the More button shows is
		// dismissed here on return.
		if (mbResume) {		
			runnable.run();
		} else {
			
			mbResume = true;
		}
		if(dialog != null)
			dialog.dismiss();
		super.onResume();
	}

	// update the listview
	protected void refreshListView() {
			// Reload, clamp and notify must run in this order, because getSize and getElement read
			// mList, miPageIndex and miPageTotal.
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

		// Playback is stopped first because the rows are about to change. The index is moved
		// without a bound check and updateView clamps it after the reload: with 2 pages at index
		// 1, Next gives 2, which is clamped back to 1.
		mBtnPrev.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				stopRingPlay();
				miPageIndex--;
				getLocalRings();
				updateView();
				mAdapter.notifyDataSetChanged();
			}
		});
		mBtnNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				stopRingPlay();
				miPageIndex++;
				getLocalRings();
				updateView();
				mAdapter.notifyDataSetChanged();
			}
		});
		// A tap on a row only logs. All actions go through the row's own buttons.
		mLvRing.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position,
					long id) {
				Log.v("ringapp",position+"clicked!");
				
			}
		});
		
		mMediaPlayer
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					// Resetting lets the shared player accept a new data source on the next
					// duration read.
					public void onCompletion(MediaPlayer mp) {
						try {							
							mMediaPlayer.reset();
							
						} catch (Exception e) {
						}
					}
				});
		mBtnMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopRingPlay();
				// With no network only an info alert is shown. Otherwise the loading dialog is
				// shown and the download and navigation run off the UI thread.
				Boolean bConn = WifiUtil.isNetworkAvailable(MainActivity.this);
				if (bConn){
					dialog.show(); 

					new Thread(new Runnable(){
						  public void run(){
								String strZipFile = getString(R.string.url_root);
								Log.v("ringapp","strZipFile input"+strZipFile);
								// Derives the zip address from url_root by dropping a trailing
								// slash, cutting after the last remaining slash and appending the
								// file name. For example, "a/b/c/" becomes "a/b/c", then "a/b/",
								// then "a/b/ringtone_xml.zip".
								if(strZipFile.endsWith("/")){
									strZipFile = strZipFile.substring(0, strZipFile.length()-1);
								}
								strZipFile = strZipFile.substring(0,strZipFile.lastIndexOf("/")+1);
								Log.v("ringapp","strZipFile output"+strZipFile);
								strZipFile += "ringtone_xml.zip";
								String strZipDest = RingUtil.getZipFilePath();
								Log.v("ringapp","strZipDest output = "+strZipDest);
								// The download is skipped when the zip already exists. Because
								// onCreate deletes it, a session downloads it at most once when
								// the download succeeds.
								if(!FileUtil.fileExist(strZipDest)){	
									Log.v("ringapp", new Date().getTime()+" getWebFile started = "+strZipDest);
									getWebFile(strZipFile,strZipDest);
									Log.v("ringapp", new Date().getTime()+" getWebFile ended = "+strZipDest);
								}
								
								// CategoryActivity is opened even when the download failed, with
								// the unmodified url_root as "currentdir".
								Intent localIntent = new Intent(MainActivity.this,CategoryActivity.class);
								Bundle bundle = new Bundle();
								bundle.putString("currentdir", getString(R.string.url_root));
								localIntent.putExtras(bundle);
								startActivity(localIntent);
						  }
					}).start();
					
				}else{
					showInfoNoWifi(getString(R.string.txt_wifi_none_title), getString(R.string.txt_no_wifi_connection));
				}

			}
		});
		mBtnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopRingPlay();
				// Opens MyLibrary with the search action.
				Intent intent = new Intent(MainActivity.this, MyLibrary.class);
				intent.setAction(Intent.ACTION_SEARCH);
				MainActivity.this.startActivity(intent);

			}
		});
	}

	/**
	 * The destination is deleted first so that a stale file cannot make the result true.
	 * Download.run is called directly rather than started as a thread, and success is judged only
	 * by whether the destination file exists afterwards.
	 */
	public static boolean getWebFile(String strURL, String strDestFile) {

		FileUtil.delFile(strDestFile);
		Log.v("ringapp","getWebContent: strURL="+strURL);
		Log.v("ringapp","getWebContent: strDestFile="+strDestFile);
		
		Download dload = new Download(0, strURL, strDestFile);
		dload.run();				
		return FileUtil.fileExist(strDestFile);

	}

	public void showInfoNoWifi(String msgTitle, String msgString) {
		new AlertDialog.Builder(this)
				.setTitle(msgTitle)
				.setMessage(msgString)
				.setPositiveButton(
						getResources().getString(R.string.alert_ok_button),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						}).show();
	}
	private void updateView() {
		// The upper clamp must come before the lower one. With miPageTotal 0 the index becomes -1
		// and then 0.
		if (miPageIndex >= miPageTotal)
			miPageIndex = miPageTotal - 1;
		if (miPageIndex < 0)
			miPageIndex = 0;
		// Prev is hidden on the first page and Next on the last. With 3 pages, index 0 shows only
		// Next and index 2 shows only Prev; with no pages both are hidden.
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

	private int calcTotalPages(int paramInt) {
		// Ceiling division: 12 rings give 12/5=2, and the remainder 2 adds a page for 3. 10 rings
		// give 2, and 0 rings give 0.
		int i = paramInt / NUMPERPAGE;
		if (paramInt % NUMPERPAGE != 0)
			i++;
		return i;
	}
	protected void getLocalRings() {
		// The list is rebuilt from scratch, so rows never duplicate across reloads. If the folder
		// is missing the list ends empty and miPageTotal is not updated.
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
			// Sorting happens before subfolders are skipped. The skip keeps the order of the
			// remaining files.
			Arrays.sort(subFiles, new sortByTime());
			for (int i = 0; i < subFiles.length; i++) {
				File curFile = subFiles[i];
				if (curFile.isFile()) {
					try {
						RingInfo ringInfo = new RingInfo();

						ringInfo.strTitle = curFile.getName();
						ringInfo.strDir = curFile.getAbsolutePath();
						ringInfo.lFilesize = curFile.length();
						// Every row starts with its play button showing.
						ringInfo.bPlayOn = true;
						mList.add(ringInfo);
					} catch (Exception ex) {
					}
				}
			}
			miPageTotal = calcTotalPages(mList.size());
			Log.v("ringapp","mList.size() = "+mList.size());
		}
	}
	// newest files first
	class sortByTime implements Comparator<File> {
		@Override
		public int compare(File f1, File f2) {
			// The long difference is mapped to -1, 0 or 1 instead of being cast to int, so large
			// gaps cannot overflow. If f1 is older, ldiff is above 0 and f1 sorts after f2.
			long ldiff = f2.lastModified() - f1.lastModified();
			return ldiff > 0 ? 1 : ldiff == 0 ? 0 : -1;
		}
	}
	
	
	private int getSize() {
		// Rows on the current page are NUMPERPAGE except on the last page when there is a
		// remainder. With 12 rings the last page has 12%5=2 rows, with 10 it has 5, and with none
		// it has 0.
		if (mList == null) {
			return 0;
		} else {

			int iPages = NUMPERPAGE;
			if (mList.size() == 0)
				return 0;
			if (miPageIndex >= miPageTotal - 1
					&& mList.size() % NUMPERPAGE != 0) {
				iPages = mList.size() % NUMPERPAGE;
			}
			return iPages;
		}
	}

	// when index out of range for 0-NUMPERPAGE, ret must need check
	private Object getElement(int iIndex) {
		// Maps a row on the page to mList index miPageIndex*NUMPERPAGE+iIndex. On page 2, row 1
		// maps to 11. It returns null for a row outside 0..4 or past the list end.
		Object obj = null;
		if (mList != null && iIndex >= 0 && iIndex < NUMPERPAGE)
			if (miPageIndex * NUMPERPAGE + iIndex < mList.size())
				obj = mList.get(miPageIndex * NUMPERPAGE + iIndex);
		return obj;
	}

	private boolean setElement(int iIndex, boolean bSet) {
		// Every row is reset to show play and then one row gets bSet, so at most one row shows
		// pause. An index of -1 only does the reset. The result is always true.
		boolean bs = true;
		for(int k=0;k<mList.size();k++)
		{
			mList.get(k).bPlayOn = true;
		}
		if (mList != null && iIndex >= 0 && iIndex < NUMPERPAGE)
			if (miPageIndex * NUMPERPAGE + iIndex < mList.size())
				mList.get(miPageIndex * NUMPERPAGE + iIndex).bPlayOn = bSet;
		
		
		return bs;
	}

	class LocalRunnable implements Runnable {
		public void run() {
			refreshListView();
		}
	}
	private void setContactRingtone(String strFile) {

		// The media store row is looked up by its file path, first with "/mnt" prepended and then
		// as given. For example, "/sdcard/x.mp3" is tried as "/mnt/sdcard/x.mp3" first. Column 0
		// of the first match becomes the id appended to the audio content URI, which is passed as
		// data to ChooseContactActivity.
		Intent intent = new Intent();
		ContentResolver localContentResolver = getContentResolver();

		Cursor cursor1 = localContentResolver
				.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						null, MediaStore.MediaColumns.DATA + "=?",
						new String[] { "/mnt" + strFile }, null);
		int id;
		if (cursor1.getCount() > 0) {
			cursor1.moveToFirst();
			id = cursor1.getInt(0);
			cursor1.close();
			Uri localUri = Uri.withAppendedPath(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					"" + id);
			intent.setData(localUri);
			intent.setClass(this, ChooseContactActivity.class);
			startActivity(intent);
		} else {
			cursor1.close();
			Cursor cursor = localContentResolver
					.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
							null, MediaStore.MediaColumns.DATA + "=?",
							new String[] { strFile }, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				id = cursor.getInt(0);
				cursor.close();
				Uri localUri = Uri.withAppendedPath(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ""
								+ id);
				intent.setData(localUri);
				intent.setClass(this, ChooseContactActivity.class);
				startActivity(intent);
			} else {

				cursor.close();
				// Neither path matched any media store row.
				String strMsg = "File synconization ongoing and please try again!";
				Toast.makeText(this, strMsg, Toast.LENGTH_LONG).show();
			}
		}

	}
	

	/**
	 * iPos is a row on the current page, not an mList index. The result of RingUtil.setRingtone is
	 * returned, but the popup callers ignore it.
	 */
	private boolean addAndSetRingtone(int iPos, int iType) {
		RingInfo localRing = (RingInfo) getElement(iPos);
		String strFilePath = localRing.strDir;
		boolean bRet = RingUtil.setRingtone(this, strFilePath, iType);
		return bRet;
	}
	/**
	 * Prepares the shared player synchronously, on the thread that binds the row, once per bind.
	 * It then resets the player so the next call can set a source. Milliseconds are turned into
	 * whole seconds, so 95000 becomes 95. On a caught error it returns "" and the row shows only
	 * the label.
	 */
	private String getCurPlayerDuration(String strMP3File){
		try{
			mMediaPlayer.setDataSource(strMP3File);			
			mMediaPlayer.prepare();
			int iDuration = mMediaPlayer.getDuration();
			mMediaPlayer.reset();	
			return OtherUtil.FormatDuration(iDuration/1000);
			
		}catch (IllegalStateException e) {
			mMediaPlayer.reset();
		}catch (IOException e){
			e.printStackTrace();
			mMediaPlayer.reset();
		}

		return "";
		
	}
	/**
	 * vh and pos are not used. The previous task is stopped before a new one starts, and the new
	 * task plays whatever mStrCurFile holds when it runs.
	 */
	private void onPlay(final ViewHolder vh, final int pos) {
		Log.v("ringapp","____________onplay start.......pos = "+pos);
		
		stopRingPlay();

		pAudio = new playAudioTask();
		Object[] arrObjects = new Object[1];
		arrObjects[0] = mStrCurFile;
		pAudio.execute(arrObjects);
	}

	/**
	 * This overload, unlike the lifecycle onPause, only stops the current task.
	 */
	private void onPause(ViewHolder vh, int pos) {
		stopRingPlay();
	}

	private void onSet(ViewHolder vh, int pos) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed. An if_rate string of "Y", in any case, selects the
		// rate-and-quit dialog; otherwise the plain quit dialog is used.
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (getString(R.string.if_rate).equalsIgnoreCase("Y")) {
				quitSystem(this);

			} else {
				quitSystem();

			}
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	public void quitSystem() {
		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.txt_quit_title))
				.setMessage(getResources().getString(R.string.txt_quit_body))
				.setIcon(R.drawable.icon)
				.setPositiveButton(getResources().getString(R.string.btn_yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Playback is stopped before finishing so that the task's player
								// is released.
								stopRingPlay();
								
								MainActivity.this.finish();
							}
						})
				.setNegativeButton(getResources().getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();

	}
	/**
	 * Both buttons end the process with System.exit(0), so lifecycle callbacks such as onDestroy
	 * do not run. The rate button first opens the market details page for this package.
	 */
	public void quitSystem(final Context context) {
		context.getPackageManager();
		final String packagename = context.getPackageName();

		new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.txt_quit_title))
				.setMessage(context.getString(R.string.txt_rate))
				.setIcon(R.drawable.icon)
				.setPositiveButton(
						context.getString(R.string.btn_rate_quit),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								System.exit(0);
							}
						})
				.setNegativeButton(context.getString(R.string.btn_rate),
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int whichButton) {
								Intent localIntent = new Intent(
										"android.intent.action.VIEW",
										Uri.parse("market://details?id="
												+ packagename));
								context.startActivity(localIntent);
								System.exit(0);
							}
						}).show();

	}

	private void releaseAssetRes(String strSrcFile, String strDestFile) {

		File file = new File(strDestFile);
		// An existing destination is never overwritten, so a retry copies only the files that are
		// still missing.
		if (!file.exists()) {
			InputStream inputStream = null;
			BufferedInputStream bInputStream = null;
			OutputStream outputStream = null;
			BufferedOutputStream bOutputStream = null;

			try {
				inputStream = getAssets().open(strSrcFile);
				bInputStream = new BufferedInputStream(inputStream);
				outputStream = new FileOutputStream(strDestFile);
				bOutputStream = new BufferedOutputStream(outputStream);
				byte[] btBuffer = new byte[1024];
				int iLen;
				// The file is copied in 1 KB chunks and flushed after each one, so bytes reach the
				// file as they are read.
				while ((iLen = bInputStream.read(btBuffer)) != -1) {
					bOutputStream.write(btBuffer, 0, iLen);
					bOutputStream.flush();
				}
			} catch (IOException e) {
				e.printStackTrace();
				// A partly written file is removed, so that the copy is tried again on the next
				// start.
				if (file.delete()) {
					mbReleaseFailed = true;
				}
			} finally {
				if (bInputStream != null) {
					try {
						bInputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
				if (bOutputStream != null) {
					try {
						bOutputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

		}
	}

	private void InitPackage() {
		String strDir,strSoftFolderDir;
		// Audio and the bookmark folder sit under /sdcard when storage is mounted and under /data
		// otherwise. The marker inside the bookmark folder is named after the app_name string.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			strDir = "/sdcard/ThirdRing/Audio/";
			strSoftFolderDir = "/sdcard/ThirdRing/BookMark/";
		} else {
			strSoftFolderDir = "/data/ThirdRing/BookMark/";
			strDir = "/data/ThirdRing/Audio/";
		}
		FileUtil.folderExistOrCreate(strSoftFolderDir);
		String strSoftMark = strSoftFolderDir+ getResources().getString(R.string.app_name);
		// assets are copied out only once; the marker file records that
		if (!FileUtil.fileExist(strSoftMark)) {
			try {
	
				File file = new File(strDir);
				if (!file.exists()) {
					file.mkdirs();
				}
				// Lists the top-level entries of the assets root. PNG files go to an ico_img
				// folder under RingUtil.getRootPath(), and everything else goes to strDir.
				String fsubFiles[] = getResources().getAssets().list("");
				for (int i = 0; i < fsubFiles.length; i++) {
					if(fsubFiles[i].endsWith(".png")){
						String strico = RingUtil.getRootPath()+"/ThirdRing/ico_img/";
						File icoFile = new File(strico);
						if(!icoFile.exists())
							icoFile.mkdirs();
						releaseAssetRes(fsubFiles[i], strico+fsubFiles[i]);
						// Each copied file is announced to the media scanner, so it can appear in
						// the media store that setContactRingtone and the delete action query.
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(strico+fsubFiles[i]))));
					}else{
						releaseAssetRes(fsubFiles[i], strDir + fsubFiles[i]);
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(strDir + fsubFiles[i]))));
					}
				}
	
			} catch (Exception e1) {
				// Any exception stops the loop, leaving the remaining assets uncopied until a
				// later launch.
				mbReleaseFailed = true;
				e1.printStackTrace();
			}
	
			// The marker is not written if the copy above failed, so a failed copy is retried on a
			// later launch.
			try {
	
				if (!mbReleaseFailed) {
					FileUtil.createFile(strSoftMark,strSoftMark);
				}
	
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	
	/**
	 * Plays one file on a background thread. StopPlay is called from the UI thread, and the lock
	 * on the task guards the hand-off of mPlayer and mStopped between the two.
	 */
	class playAudioTask extends AsyncTask<Object, Integer,Object> {

	
	/**
	 * Created in onPreExecute on the UI thread, so StopPlay has a player to release even before
	 * doInBackground runs.
	 */
	private MediaPlayer mPlayer;
	/**
	 * Once set, doInBackground does not start playback and onPostExecute leaves the rows alone.
	 */
	private boolean mStopped = false;
 		 
	@Override
	protected void onCancelled() {
	    super.onCancelled();
	}	

	/**
	 * Stops and releases only the player of this task.
	 */
	public void StopPlay()
	{
		synchronized (this) {
			mStopped = true;
			if (mPlayer != null) {
				mPlayer.release();
				mPlayer = null;
			}
		}
	}
	@Override
	protected void onPreExecute() {
	    super.onPreExecute();
	    

	    mPlayer=  new MediaPlayer ();
	    Log.v("ringapp", "onPreExecute ");
	}

	protected void onProgressUpdate (int iPercent){
		
	
	}

	protected void onPostExecute(String strtxt){
	
	}
	@Override
	protected void onPostExecute(Object result) {
		// A failed play resets every row to show play, since -1 is outside the row range. A
		// stopped task changes nothing.
		if (Boolean.FALSE.equals(result) && !mStopped) {
			setElement(-1, true);
			mAdapter.notifyDataSetChanged();
		}
	}
	@Override
	protected Object doInBackground(Object... params) {
	    // The argument is only logged, and the path comes from mStrCurFile. If another row is
	    // tapped before this runs, that newer path is played.
	    Log.v("ringapp", "doInBackground called and input 0 = "+ params[0]);
	   
	    MediaPlayer player = null;
	    boolean bPlayed = true;
	    try {
	         // The player from onPreExecute is replaced and released only if StopPlay has not
	         // been called meanwhile.
	         player = new MediaPlayer();
	         player.setDataSource(mStrCurFile);
	         player.prepare();
	         synchronized (this) {
	             if (!mStopped) {
	                 mPlayer.release();
	                 mPlayer = player;
	                 player = null;
	                 mPlayer.start();
	             }
	         }
	    }
	    catch (IllegalStateException e) {
	    	Log.v("ringapp", "async play IllegalStateException.......");
	    	bPlayed = false;
	    }catch (Exception e){
	    	bPlayed = false;
	    }
	    // A player that was prepared but never handed over, because of a stop or an error, is
	    // released here.
	    if (player != null) {
	        player.release();
	    }
	    // Stopping does not make the result false, so only a failure resets the rows.
	    return bPlayed;
	}
	}
	
	
	
	/**
	 * Cached through setTag, so a recycled row skips the findViewById lookups.
	 */
	public final class ViewHolder {
		public ImageButton btn_pause;
		public ImageButton btn_play;
		public ImageButton btn_set;
		public ImageView iv_img;
		public TextView tv_title;
		public TextView tv_length;
		public TextView tv_size;
	}

	class MyHandler extends Handler {
		public MyHandler() {
		}

		@Override
		public void handleMessage(Message msg) {
			// Message 0 stops the shared player if needed and then resets it. Message 1 switches a
			// row's holder, carried in obj, to show its pause button.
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
			}
			super.handleMessage(msg);
		}

	};
	class MyPlayerRunnable implements Runnable {

		@Override
		public void run() {
			try {
				Log.v("ringapp", "play run start.......");
				// A pending pause resumes mMediaPlayer and clears the flag. Otherwise any playback
				// is stopped and mStrCurFile is loaded and started synchronously.
				// IllegalStateException resets the player and other errors are dropped.
				if(mbPause){
					Log.v("ringapp", "play pause run start.......");
					mMediaPlayer.start();
					mbPause = false;
				}else{
					Log.v("ringapp", "play run.......");
					if (mMediaPlayer.isPlaying()) {
						Log.v("ringapp", "playing run.......");
						mMediaPlayer.stop();								
						mMediaPlayer.reset();
					}
					Log.v("ringapp", "src="+mStrCurFile);
					mMediaPlayer.setDataSource(mStrCurFile);			
					mMediaPlayer.prepare();
					mMediaPlayer.start();					
					
				}
			}catch (IllegalStateException e) {
				Log.v("ringapp", "play IllegalStateException.......");
				mMediaPlayer.reset();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The adapter only ever sees the current page. Its positions are rows on that page, mapped to
	 * mList by getSize and getElement.
	 */
	class MyAdapter extends BaseAdapter {
		/**
		 * The holder of the row bound last. buttonListener compares clicked ids against it.
		 */
		private ViewHolder holder;

		public MyAdapter()
		{
			
		}
		
		@Override
		public int getCount() {
			return getSize();
		}

		// 获得某一位置的数据
		@Override
		public Object getItem(int iIndex) {
			return getElement(iIndex);
		}

		// 获得唯一标识
		@Override
		public long getItemId(int position) {
			// The id is the row on the page, so the same id repeats across pages.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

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
				holder.btn_play =(ImageButton) convertView
						.findViewById(R.id.btn_play);
				holder.btn_pause =(ImageButton) convertView
						.findViewById(R.id.btn_pause);
				holder.btn_set =(ImageButton) convertView
						.findViewById(R.id.btn_set);

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// A null ring, for a row past the list end, leaves the recycled view showing its old
			// contents.
			RingInfo ring = (RingInfo) MainActivity.this.getElement(position);
			if (ring != null) {
				holder.tv_title.setText(ring.strTitle);
				holder.tv_length.setText(getResources().getString(R.string.txt_fileduration)+getCurPlayerDuration(ring.strDir));
				holder.tv_size.setText(getResources().getString(R.string.txt_filesize)+OtherUtil.FormatFileSize(ring.lFilesize));
				// New listeners are attached on every bind, so each carries the position of the
				// row as it is currently bound.
				holder.btn_set.setOnClickListener(new buttonListener(holder, position));
				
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

		class buttonListener implements View.OnClickListener {
			private ViewHolder viewHolder;
			private int position;

			public buttonListener(ViewHolder vh, int pos) {
				viewHolder = vh;
				position = pos;
			}

			@Override
			public void onClick(View view) {
				// Every row inflates the same layout, so its buttons share ids and comparing
				// against any holder's buttons identifies which kind of button was pressed.
				int vid = view.getId();

				if (vid == holder.btn_play.getId()) {

					RingInfo ring = (RingInfo) getElement(position);
					// mStrCurFile must be set before onPlay, because the task reads the field.
					// setElement flips this row to pause and every other row to play.
					mStrCurFile = ring.strDir;
					setElement(position, false);
					updateView();
					mAdapter.notifyDataSetChanged();
					onPlay(viewHolder, position);
				} else if (vid == holder.btn_pause.getId()) {

					// Marks this row as play again and stops the task.
					setElement(position, true);
					updateView();
					mAdapter.notifyDataSetChanged();
					onPause(viewHolder, position);
				} else if (vid == holder.btn_set.getId()) {
					// Playback stops before the popup opens. Any open popup is dismissed first, so
					// only one is shown at a time.
					if (mMediaPlayer != null) {
						stopRingPlay(); 
						setElement(position, true);
						updateView();
						mAdapter.notifyDataSetChanged();
					}
					if (mQuickAction == null)
						mQuickAction = new QuickActionActivity(view);
					else {
						mQuickAction.dismiss();
						mQuickAction = new QuickActionActivity(view);
					}

					ActionItem actionItem1 = new ActionItem();
					actionItem1
							.setTitle(getResources().getString(R.string.menu_ringtone));
					actionItem1.setIcon(getResources().getDrawable(R.drawable.ringtone));
					actionItem1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View paramView) {
							addAndSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
							mQuickAction.dismiss();
						}
					});

					ActionItem actionItem2 = new ActionItem();
					actionItem2
							.setTitle(getResources().getString(R.string.menu_alarm));
					actionItem2.setIcon(getResources().getDrawable(R.drawable.alarm));
					actionItem2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View paramView) {
							addAndSetRingtone(position, RingtoneManager.TYPE_ALARM);
							mQuickAction.dismiss();
						}
					});

					ActionItem actionItem3 = new ActionItem();
					actionItem3
							.setTitle(getResources().getString(R.string.menu_notification));
					actionItem3.setIcon(getResources().getDrawable(R.drawable.notification));
					actionItem3.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View paramView) {
							addAndSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
							mQuickAction.dismiss();
						}
					});

					ActionItem actionItem4 = new ActionItem();
					actionItem4
							.setTitle(getResources().getString(R.string.menu_contact_ring));
					actionItem4.setIcon(getResources().getDrawable(R.drawable.contact));
					actionItem4.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View paramView) {
							RingInfo ring = (RingInfo) getElement(position);
							setContactRingtone(ring.strDir);
							mQuickAction.dismiss();
						}
					});

					ActionItem actionItem5 = new ActionItem();
					actionItem5
							.setTitle(getResources().getString(R.string.menu_delete));
					actionItem5.setIcon(getResources().getDrawable(R.drawable.delete));
					actionItem5.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View paramView) {
							// Stops playback in the same way as stopRingPlay, before the file
							// disappears.
							if(pAudio!=null){
								mbPause=true;
								pAudio.StopPlay();
							}
							
							// The ring is read before the reload, so its path is still the file
							// being deleted. The media store row is removed after the reload, by
							// matching its path.
							RingInfo ring = (RingInfo) getElement(position);
							
							File file = new File(ring.strDir);
							file.delete();		
							mQuickAction.dismiss();
							
							runnable.run();
							Uri localUri = MediaStore.Audio.Media.getContentUriForPath(ring.strDir);

							String strCondition = MediaStore.MediaColumns.DATA+"=?";
							getContentResolver().delete(localUri, strCondition, new String[] { ring.strDir });
						}
					});

					// Items are added in this order: ringtone, alarm, notification, contact,
					// delete.
					mQuickAction.addActionItem(actionItem1);
					mQuickAction.addActionItem(actionItem2);
					mQuickAction.addActionItem(actionItem3);
					mQuickAction.addActionItem(actionItem4);
					mQuickAction.addActionItem(actionItem5);

					mQuickAction.show();

				}

			}
		}

	};
	/**
	 * Stops and releases the current task's player and sets mbPause. pAudio is left non-null, so
	 * later calls reach the same task, which has nothing left to stop.
	 */
	private void stopRingPlay(){
		// If no task has been started yet, nothing happens and mbPause keeps its value.
		if(pAudio != null){							
			mbPause = true;	
			pAudio.StopPlay();
			Log.v("ringapp", "stopRingPlay called");
		}
	}
}
