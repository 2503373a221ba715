/*
 * Lists the audio files in the ThirdRing/Audio folder five to a page, plays them one at a time,
 * and lets the user set one as ringtone, alarm, notification or contact ringtone, or delete it. On
 * creation it copies the bundled assets into that folder once, removes what is left of an earlier
 * catalogue download, and adds a banner ad. getLocalRings rebuilds mList from disk, updateView
 * clamps the page, and then the adapter is notified. The adapter reads only the current page
 * through getSize and getElement. Playback runs in a playAudioTask with its own MediaPlayer and is
 * stopped through stopRingPlay, while the shared mMediaPlayer mainly reads durations.
 */
package com.solsaren.galaxy;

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
	private ListView mLvRing;
	private Button mBtnMore;
	private Button mBtnSearch;
	private AdView adView;
	
	private ImageButton mBtnPrev;
	private ImageButton mBtnNext;

	/**
	 * Every plain file found in the audio folder, newest first; a page is a window of NUMPERPAGE
	 * entries into this list.
	 */
	private ArrayList<RingInfo> mList = new ArrayList<RingInfo>();
	private MyAdapter mAdapter = new MyAdapter();
	/**
	 * Shared player that getView uses to read each row's duration, reset after every read and
	 * released in onDestroy.
	 */
	private MediaPlayer mMediaPlayer = new MediaPlayer();
	
	private MyHandler mHandler = new MyHandler();
	/**
	 * Popup of actions for the row whose set button was pressed last; pressing another set button
	 * dismisses it and builds a new one.
	 */
	private QuickActionActivity mQuickAction = null;
	private static final int NUMPERPAGE = 5;
	/**
	 * Runs refreshListView on the calling thread; used on later resumes and after a delete.
	 */
	private LocalRunnable runnable = new LocalRunnable();
	/**
	 * Stays false until the first onResume, because onCreate has just built the list and it need
	 * not be read again.
	 */
	private boolean mbResume = false;
	/**
	 * Zero-based page being shown; updateView clamps it into 0..miPageTotal-1 after every change.
	 */
	private int miPageIndex = 0;
	private int miPageTotal = 0;
	/**
	 * Path of the file whose play button was pressed last; playAudioTask reads this field when it
	 * runs, not the parameter given to execute.
	 */
	private String mStrCurFile;
	private ProgressDialog dialog;
	/**
	 * Task of the current or last playback; onPostExecute compares itself with this field so a
	 * task that has been replaced changes nothing.
	 */
	private playAudioTask pAudio;
	private boolean mbPause = false;
	/**
	 * Set when an asset copy fails; while it is set InitPackage writes no marker file, so the copy
	 * is tried again on the next start.
	 */
	private boolean mbReleaseFailed = false;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_rings);	
		
		// Shown while the More button downloads the catalogue; onResume dismisses it when the user
		// comes back from the next screen.
		dialog = new ProgressDialog(this);
		String strText=getResources().getString(R.string.txt_loading);
		dialog.setMessage(strText);
		// create package folders and release the bundled assets
		InitPackage();
		
		// delete the downloaded zip file
		String zipFile = RingUtil.getZipFilePath();
		// An earlier catalogue zip is removed, so the first press of More after a start downloads
		// a fresh one.
		FileUtil.delFile(zipFile);
		// delete ringtone_xml folder if there is one
		String zipFold = RingUtil.getTempPath() + "ringtone_xml";
		try {
			FileUtil.delAllFile(zipFold);
		} catch (IOException e1) {

			e1.printStackTrace();
		}

		// Create the adView
		adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");

		// Add it to the layout and load an ad with a generic request
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.gridview_layout_top);
		layout.addView(adView);
		adView.loadAd(new AdRequest());
		
		initView();
		mLvRing.setAdapter(mAdapter);

		String strStatus = Environment.getExternalStorageState();
		// Read-only or shared storage only shows the alert. Missing storage shows the alert but
		// still tries to list files; the alert's button finishes the activity in every case.
		if (strStatus.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			showFinalAlert(getResources().getText(R.string.sdcard_readonly));
		} else if (strStatus.equals(Environment.MEDIA_SHARED)) {
			showFinalAlert(getResources().getText(R.string.sdcard_shared));
		} else {
			if (!strStatus.equals(Environment.MEDIA_MOUNTED)) {
				showFinalAlert(getResources().getText(R.string.no_sdcard));
			}

			// Errors while listing are swallowed, which leaves the list empty or partly filled.
			try {
				getLocalRings();
				updateView();
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Non-cancelable alert whose only button finishes the activity.
	 */
	private void showFinalAlert(CharSequence message) {
		new AlertDialog.Builder(this).setTitle(
				getResources().getText(R.string.alert_title_failure))
				.setMessage(message).setPositiveButton(R.string.alert_ok_button,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								finish();
							}
						}).setCancelable(false).show();
	}

	@Override
	protected void onDestroy() {
		// Stops and then releases the shared player; it cannot be used after this.
		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}
		mMediaPlayer.release();
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop(); 
		
		// Stops only the shared player; playback in playAudioTask was already stopped by
		// stopRingPlay in onPause.
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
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
		// The first resume only sets the flag. Every later resume rereads the folder so the list
		// matches what is on disk now.
		if (mbResume) {
			runnable.run();
		} else {
			mbResume = true;
		}

		if (dialog != null) {
			dialog.dismiss();
		}

		super.onResume();
	}

	/**
	 * Rereads the folder, clamps the page and redraws the list, in that order, so the adapter
	 * never reads a page that is out of range.
	 */
	protected void refreshListView() {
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
			public void onClick(View view) {
				stopRingPlay();
				
				// The index may briefly go out of range; updateView pulls it back after the list
				// has been reread.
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
				
				miPageIndex++;
				getLocalRings();
				updateView();
				mAdapter.notifyDataSetChanged();
			}
		});
		
		mLvRing.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				Log.v("RingApp", position + "clicked!");
				
			}});

		// Resetting after a track ends lets the shared player take a new data source.
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {				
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
				
				// The catalogue needs a network. The download runs on a worker thread because
				// getWebFile blocks until it ends.
				Boolean bConn = WifiUtil.isNetworkAvailable(MainActivity.this);
				if (bConn) {
					dialog.show();
					new Thread(new Runnable() { 
						public void run() { 
							String strZipFile = getString(R.string.url_root);
							Log.v("RingApp", "strZipFile input" + strZipFile);
							// Derives the zip's URL from the parent of the root URL. For example,
							// a root of a/b/c/ loses its trailing slash to give a/b/c, is cut
							// after the last slash to give a/b/, and becomes a/b/ringtone_xml.zip.
							if (strZipFile.endsWith("/")) {
								strZipFile = strZipFile.substring(0, strZipFile.length()-1);
							}
							strZipFile = strZipFile.substring(0, strZipFile.lastIndexOf("/")+1);
							Log.v("RingApp", "strZipFile output" + strZipFile);
							strZipFile = strZipFile + "ringtone_xml.zip";
							
							String strZipDest = RingUtil.getZipFilePath();
							Log.v("RingApp", "strZipDest output = " + strZipDest);
							
							// The download is skipped while a zip is already present. onCreate
							// deleted any old one, so only the first press after a start
							// downloads.
							if (!FileUtil.fileExist(strZipDest)) {
								Log.v("RingApp", new Date().getTime() + " getWebFile started = " + strZipDest);
								getWebFile(strZipFile, strZipDest);
								Log.v("RingApp", new Date().getTime() + " getWebFile ended = " + strZipDest);
							}
							
							// CategoryActivity starts whether or not the download worked, and
							// receives the unmodified root URL as currentdir.
							Intent localIntent = new Intent(MainActivity.this, CategoryActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("currentdir", getString(R.string.url_root));
							localIntent.putExtras(bundle);
							startActivity(localIntent);
						} 
					}).start();					
				} else {
					showInfoNoWifi(getString(R.string.txt_wifi_none_title),
							getString(R.string.txt_no_wifi_connection));
				}				
			}			
		});
		
		mBtnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				stopRingPlay();

				// Search is handled by MyLibrary, started with ACTION_SEARCH.
				Intent intent = new Intent(MainActivity.this, MyLibrary.class);
				intent.setAction(Intent.ACTION_SEARCH);
				startActivity(intent);
			}			
		});		
	}
	
	/**
	 * Deletes the destination first, so the final existence check reflects only this download.
	 * Download.run is called directly on the calling thread rather than started as a thread, and
	 * the result is whether the destination file exists afterwards.
	 */
	public static boolean getWebFile(String strURL, String strDestFile) {
		FileUtil.delFile(strDestFile); // delete the old one
		
		Log.v("RingApp", "getWebContent: strURL=" + strURL);
		Log.v("RingApp", "getWebContent: strDestFile=" + strDestFile);
		Download dload = new Download(0, strURL, strDestFile);
		dload.run();
		
		return FileUtil.fileExist(strDestFile);
	}	
	
	public void showInfoNoWifi(String msgTitle,String msgString) {
		new AlertDialog.Builder(this).setTitle(msgTitle).setMessage(msgString)
				.setPositiveButton(getResources().getString(R.string.alert_ok_button), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
	}


	/**
	 * Clamps the page index and shows the prev and next buttons only when those pages exist. With
	 * 12 files there are 3 pages, and an index of 5 becomes 2, which hides next. With 0 pages the
	 * index becomes -1 and then 0, and both buttons are hidden.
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
	 * Rounds up: 12 files give 12/5 = 2 with remainder 2, so 3 pages; 10 files give 2; 0 files
	 * give 0.
	 */
	private int calcTotalPages(int count) {
		int iPages = count / NUMPERPAGE;
		if (count % NUMPERPAGE != 0) {
			iPages++;
		}

		return iPages;
	}

	/**
	 * Rebuilds mList from the audio folder under RingUtil's root, newest first. Only plain files
	 * are kept, and each starts with bPlayOn true, meaning its row shows the play button. When the
	 * folder does not exist the list stays empty and miPageTotal keeps its earlier value.
	 */
	protected void getLocalRings() {
		if (mList.size() > 0) {
			mList.clear();
		}

		String strDir = RingUtil.getRootPath();
		strDir += "/ThirdRing/Audio/";

		File file = new File(strDir);
		if (file.exists()) {
			File[] subFiles = file.listFiles();
			// listFiles gives null when the folder cannot be read; that case is treated as no
			// files.
			if (subFiles == null) {
				subFiles = new File[0];
			}
			Arrays.sort(subFiles, new sortByTime());
			for (int iIndex = 0; iIndex < subFiles.length; iIndex++) {
				File curFile = subFiles[iIndex];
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
			Log.v("RingApp", "mList.size() = " + mList.size());
		}
	}

	/**
	 * Orders files by lastModified, newest first. The sign of the long difference is mapped to 1,
	 * 0 or -1 instead of being cast to int.
	 */
	class sortByTime implements Comparator<File> {
		@Override
		public int compare(File f1, File f2) {
			long ldiff = f2.lastModified() - f1.lastModified();
			if (ldiff > 0) {
				return 1;
			} else if (ldiff == 0) {
				return 0;
			} else {
				return -1;
			}
		}

	}

	/**
	 * Rows on the current page: NUMPERPAGE, except on the last page, which holds the remainder.
	 * With 12 files, page 2 has 12 % 5 = 2 rows; with 10 files, the last page keeps 5 because the
	 * remainder is 0.
	 */
	private int getSize() {
		int size = NUMPERPAGE;
		if (mList != null) {
			if (mList.size() == 0) {
				size = 0;
			} else if (miPageIndex >= miPageTotal - 1 && mList.size() % NUMPERPAGE != 0) {
				size = mList.size() % NUMPERPAGE;
			}
		} else {
			size = 0;
		}

		return size;
	}

	/**
	 * Maps a row on the page to a list index as miPageIndex*NUMPERPAGE + row, so page 2, row 1 is
	 * entry 11. Any row outside the page or past the end of the list gives null.
	 */
	private Object getElement(int iIndex) {
		if(mList != null && iIndex >=0 && iIndex < NUMPERPAGE && (miPageIndex * NUMPERPAGE + iIndex) < mList.size()) {
			return (RingInfo) mList.get(miPageIndex * NUMPERPAGE + iIndex);
		} else {
			return null;
		}
	}

	/**
	 * Sets every entry back to showing play, then sets the chosen row's flag, so at most one row
	 * shows pause. An index of -1 only does the reset.
	 */
	private boolean setElement(int iIndex, boolean bSet) {
		for(int i = 0; i < mList.size(); i++) {
			mList.get(i).bPlayOn = true;
		}
		
		if(mList != null && iIndex >=0 && iIndex < NUMPERPAGE && (miPageIndex * NUMPERPAGE + iIndex) < mList.size()) {
			((RingInfo) mList.get(miPageIndex * NUMPERPAGE + iIndex)).bPlayOn = bSet;
			return true;
		} else {
			return true;
		}
	}

	/**
	 * Serves just the current page: getCount and getItem go through getSize and getElement, and
	 * positions are rows within the page.
	 */
	class MyAdapter extends BaseAdapter {
		private ViewHolder holder;

		public MyAdapter() {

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
		 * Reuses row views through the ViewHolder kept in the tag. Every bind prepares the row's
		 * file on the shared player to show its duration.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(MainActivity.this).inflate(
						R.layout.my_rings_item, null);

				holder.iv_img = (ImageView) convertView.findViewById(R.id.iv_ico);
				holder.tv_title = (TextView) convertView.findViewById(R.id.tv_ring_title);
				holder.tv_length = (TextView) convertView.findViewById(R.id.tv_ring_length);
				holder.tv_size = (TextView) convertView.findViewById(R.id.tv_ring_size);

				holder.btn_play = (ImageButton) convertView.findViewById(R.id.btn_play);				
				holder.btn_pause = (ImageButton) convertView.findViewById(R.id.btn_pause);
				
				holder.btn_set = (ImageButton) convertView.findViewById(R.id.btn_set);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			RingInfo ring = (RingInfo) getElement(position);
			if (ring != null) {
				holder.tv_title.setText(ring.strTitle);
				holder.tv_length.setText(getResources().getString(R.string.txt_fileduration)
						+ getCurPlayerDuration(ring.strDir));
				holder.tv_size.setText(getResources().getString(R.string.txt_filesize)
						+ OtherUtil.FormatFileSize(ring.lFilesize));
				
				// Listeners are made again on every bind because a recycled row view may now show
				// a different position.
				holder.btn_set.setOnClickListener(new buttonListener(holder, position));				
				// bPlayOn true shows the play button, and false (the row that is playing) shows
				// the pause button.
				if(ring.bPlayOn) {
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
		 * One listener for the play, pause and set buttons of a row; it tells them apart by the
		 * clicked view's id.
		 */
		class buttonListener implements View.OnClickListener {
			private ViewHolder viewHolder;
			private int position;
			
			public buttonListener(ViewHolder vh,int pos) {				
				viewHolder = vh;
				position = pos;
			}

			@Override
			public void onClick(View view) {
				int vid = view.getId();
				
				// Records the path, marks this row as playing so it redraws with pause, and only
				// then starts the task, which reads mStrCurFile.
				if (vid == holder.btn_play.getId()) {
					RingInfo ring = (RingInfo) getElement(position);
					mStrCurFile = ring.strDir;
					setElement(position, false);

					updateView();
					mAdapter.notifyDataSetChanged();
					
					onPlay(viewHolder, position);
				} else if (vid == holder.btn_pause.getId()) {	
					setElement(position, true);

					updateView();
					mAdapter.notifyDataSetChanged();					
					
					onPause(viewHolder, position);
				} else if (vid == holder.btn_set.getId()) {
					// Opening the menu stops playback and puts every row back to play.
					if (mMediaPlayer != null) {
						stopRingPlay();
						
						setElement(position, true);
	
						updateView();
						mAdapter.notifyDataSetChanged();
					}
					
					// Only one popup exists at a time; the old one is dismissed before a new one
					// takes the clicked view.
					if (mQuickAction == null) {
						mQuickAction = new QuickActionActivity(view);
					} else {
						mQuickAction.dismiss();
						mQuickAction = new QuickActionActivity(view);
					}
					
					ActionItem actionItem = new ActionItem();
					actionItem.setTitle(getResources().getString(R.string.menu_ringtone));
					actionItem.setIcon(getResources().getDrawable(R.drawable.ringtone));
					actionItem.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// The actions resolve the row through getElement at click time, so
							// they use the page shown when the menu item is tapped.
							addAndSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
							mQuickAction.dismiss();
						}						
					});
	
					ActionItem nextItem = new ActionItem();
					nextItem.setTitle(getResources().getString(R.string.menu_alarm));
					nextItem.setIcon(getResources().getDrawable(R.drawable.alarm));
					nextItem.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							addAndSetRingtone(position, RingtoneManager.TYPE_ALARM);
							mQuickAction.dismiss();
						}
					});
	
					ActionItem prevItem = new ActionItem();
					prevItem.setTitle(getResources().getString(R.string.menu_notification));
					prevItem.setIcon(getResources().getDrawable(R.drawable.notification));
					prevItem.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							addAndSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
							mQuickAction.dismiss();
						}
					});
	
					ActionItem contactItem = new ActionItem();
					contactItem.setTitle(getResources().getString(R.string.menu_contact_ring));
					contactItem.setIcon(getResources().getDrawable(R.drawable.contact));
					contactItem.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							RingInfo ring = (RingInfo) getElement(position);
							setContactRingtone(ring.strDir);
							
							mQuickAction.dismiss();
						}
					});
	
					ActionItem deleteItem = new ActionItem();
					deleteItem.setTitle(getResources().getString(R.string.menu_delete));
					deleteItem.setIcon(getResources().getDrawable(R.drawable.delete));
					deleteItem.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Stops playback before the file is deleted. The RingInfo is read
							// before runnable.run rebuilds the list, so its path still names the
							// deleted file when the matching media store row is removed.
							if(pAudio != null) {
								mbPause = true;
								pAudio.StopPlay();
							}								
							
							RingInfo ring = (RingInfo) getElement(position);
							File file = new File(ring.strDir);
							file.delete();
							mQuickAction.dismiss();							
							runnable.run();
							
							// also remove the entry from the media store
						    Uri localUri = MediaStore.Audio.Media.getContentUriForPath(ring.strDir);
						    String strCondition = MediaStore.MediaColumns.DATA + "=?";
						    getContentResolver().delete(localUri, strCondition, new String[]{ring.strDir});
						}
					});
	
					mQuickAction.addActionItem(actionItem);
					mQuickAction.addActionItem(nextItem);
					mQuickAction.addActionItem(prevItem);
					mQuickAction.addActionItem(contactItem);
					mQuickAction.addActionItem(deleteItem);
	
					mQuickAction.show();
				}
			}			
		}
	}
	
	/**
	 * Finds the media store row whose DATA column equals the path with /mnt put in front, and if
	 * there is none, the plain path. The integer in the first column is appended to the external
	 * audio URI and handed to ChooseContactActivity. If neither path matches, a toast asks the
	 * user to try again later.
	 */
	private void setContactRingtone(String strFile) {
		int id;
		Intent intent = new Intent();
		// look up the media store entry of the local ringtone
		Cursor mntCursor = this.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				null, MediaStore.MediaColumns.DATA + "=?",
				new String[]{"/mnt"+strFile}, null);
		if(mntCursor.getCount() > 0){
			mntCursor.moveToFirst();
			id = mntCursor.getInt(0);
			mntCursor.close();
			Uri localUri2 = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ""+id);
			intent.setData(localUri2);
			intent.setClass(MainActivity.this, ChooseContactActivity.class);
			startActivity(intent);
		}else{
			mntCursor.close();
			Cursor localCursor = this.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					null, MediaStore.MediaColumns.DATA + "=?",
					new String[]{strFile},
					null);
			if(localCursor.getCount() > 0) {
				localCursor.moveToFirst();
				id = localCursor.getInt(0);
				localCursor.close();

				Uri localUri2 = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ""+id);
				intent.setData(localUri2);
				intent.setClass(MainActivity.this, ChooseContactActivity.class);
				startActivity(intent);
			}else {
				localCursor.close();
				String strMsg = "File synconization ongoing and please try again!";
				Toast.makeText(MainActivity.this, strMsg, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Passes the file's path and a RingtoneManager type to RingUtil.setRingtone and returns its
	 * result; the menu actions ignore that result.
	 */
	private boolean addAndSetRingtone(int iPos, int iType) {
		boolean bResult = true;
		
		RingInfo localRing = (RingInfo) getElement(iPos);
		String strFilePath = localRing.strDir;
		bResult = RingUtil.setRingtone(this, strFilePath, iType);
		
		return bResult;
	}	
	
	/**
	 * Prepares the file on the shared player to read its length in milliseconds, then resets the
	 * player. The value is passed in whole seconds, so 65300 ms becomes 65. An
	 * IllegalStateException or IOException gives an empty string.
	 */
	private String getCurPlayerDuration(String strMP3File) {
		int iDuration = 0;

		try {
			mMediaPlayer.setDataSource(strMP3File);
			mMediaPlayer.prepare();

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
	 * Each play creates its own MediaPlayer, apart from the shared player used
	 * for durations.
	 */
	class playAudioTask extends AsyncTask<Object, Integer, Boolean> {
		/**
		 * Created in onPreExecute on the UI thread and used only by this task.
		 */
		private MediaPlayer mPlayer;
		/**
		 * True only from a successful start until StopPlay; it tells StopPlay whether there is a
		 * player to stop and release.
		 */
		private boolean mbStarted = false;
		/**
		 * Written by StopPlay on the UI thread and read by doInBackground, hence volatile.
		 */
		private volatile boolean mbStopped = false;

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		
		/**
		 * Synchronized with the start block in doInBackground. A stop that comes before start
		 * keeps the player from starting, and doInBackground then releases it. A stop that comes
		 * after start stops and releases it here.
		 */
		public synchronized void StopPlay() {
			mbStopped = true;
			if (mbStarted) {
				mbStarted = false;
				mPlayer.stop();
				mPlayer.release();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			mPlayer = new MediaPlayer();			
			Log.v("RingApp", "onPreExecute ");
		}

		protected void onPostExecute(String strtxt) {
		}

		@Override
		protected void onPostExecute(Boolean bResult) {
			// A false result means playback failed without being stopped. If this is still the
			// current task, every row goes back to play, so the pause button does not stay shown.
			if (!bResult && pAudio == this) {
				setElement(-1, true);
				mAdapter.notifyDataSetChanged();
			}
		}

		protected void onProgressUpdate(int iPercent) {

		}

		@Override
		protected Boolean doInBackground(Object... arrParams) {
			Log.v("RingApp", "doInBackground called and input 0 = " + arrParams[0]);
			
			try {
				// The player created in onPreExecute is the one played, so StopPlay acts on the
				// one that is actually playing.
				mPlayer.setDataSource(mStrCurFile);
				mPlayer.prepare();
				synchronized (this) {
					if (!mbStopped) {
						mPlayer.start();
						mbStarted = true;
						return true;
					}
				}
			} catch (IllegalStateException e) {
				Log.v("RingApp", "async play IllegalStateException.......");
			} catch (Exception e) {
				Log.v("RingApp", "async play failed: " + e);
			}	
			
			mPlayer.release();
			return mbStopped;
		}
	}	

	/**
	 * Caches the views of one row so getView does not look them up again when a view is recycled.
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
	 * Stops the previous task so that only one sound plays. The array passed to execute is only
	 * logged; the task plays mStrCurFile.
	 */
	private void onPlay(ViewHolder vh, int pos) {
		Log.v("RingApp", "____________onplay start.......pos = " + pos);

		// stop the audio currently playing
		stopRingPlay();
		
		pAudio = new playAudioTask();
		Object[] arrObjects = {
				mStrCurFile
			};
		pAudio.execute(arrObjects);
	}

	private void onPause(ViewHolder vh, int pos) {
		stopRingPlay();
	}

	private void onSet(ViewHolder vh, int pos) {

	}

	/**
	 * Message 0 stops and resets the shared player; message 1 swaps the row in msg.obj to show
	 * pause.
	 */
	class MyHandler extends Handler {
		public MyHandler() {
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: {
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.stop();
				}
				mMediaPlayer.reset();
				break;
			}
			case 1: {
				ViewHolder vh = (ViewHolder) msg.obj;
				vh.btn_play.setVisibility(View.GONE);
				vh.btn_pause.setVisibility(View.VISIBLE);				
				break;
			}
			}

			super.handleMessage(msg);
		}
	}

	class LocalRunnable implements Runnable {

		@Override
		public void run() {
			refreshListView();
		}

	}

	/**
	 * Works on the shared player: if mbPause is set it resumes and clears the flag; otherwise it
	 * stops and resets any current playback, then loads and starts mStrCurFile.
	 */
	class MyPlayerRunnable implements Runnable {

		@Override
		public void run() {
			try {
				Log.v("RingApp", "play run start.......");
				if(mbPause) {
					Log.v("RingApp", "play pause run start.......");
					mMediaPlayer.start();
					mbPause = false;
				}else{
					Log.v("RingApp", "play run.......");
					if (mMediaPlayer.isPlaying()) {
						Log.v("RingApp", "playing run.......");
						
						mMediaPlayer.stop();
						mMediaPlayer.reset();
					}
	
					Log.v("RingApp", "src="+mStrCurFile);
					mMediaPlayer.setDataSource(mStrCurFile);
					mMediaPlayer.prepare();
					mMediaPlayer.start();
				}	
			}catch (IllegalStateException e) {
				Log.v("RingApp", "play IllegalStateException.......");
				mMediaPlayer.reset();
			}  catch (Exception e) {
			}	
		}

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    // The if_rate string picks the rate dialog when it equals Y, ignoring case, and the plain
	    // quit dialog otherwise. Returning true keeps back from closing the activity without the
	    // dialog.
	    if(keyCode == KeyEvent.KEYCODE_BACK )
	    {
	    	if (getString(R.string.if_rate).equalsIgnoreCase("Y")) {
	    		quitSystem(this);
	    	} else {
	    		quitSystem();
	    	}
	        return true;
	    }
	    	   
	    return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Yes stops playback and finishes the activity; cancel just closes the dialog.
	 */
	public void quitSystem()
	{
	    new AlertDialog.Builder(this)			   
	    		.setTitle(getResources().getString(R.string.txt_quit_title))
	    		.setMessage(getResources().getString(R.string.txt_quit_body))
	    		.setIcon(R.drawable.icon)
	    		.setPositiveButton(getResources().getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int whichButton) {    				
	    				stopRingPlay();	    				
	    				finish();
	    			}
	    		 })
	    		.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {	    			    	
	    		    }
	    		})
	    		.show();
	}

	/**
	 * Both buttons end the process with System.exit(0); the rate button first opens the store's
	 * details page for this package through a market URI.
	 */
	public void quitSystem(final Context context) 
	{
		context.getPackageManager();
		final String packagename = context.getPackageName();

		new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.txt_quit_title))
				.setMessage(context.getString(R.string.txt_rate)).setIcon(R.drawable.icon)
				.setPositiveButton(context.getString(R.string.btn_rate_quit), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								System.exit(0);
							}
						})
				.setNegativeButton(context.getString(R.string.btn_rate), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,	int whichButton) {
								
								Intent localIntent = new Intent("android.intent.action.VIEW",
				            		 		Uri.parse("market://details?id=" + packagename));
				            	context.startActivity(localIntent);

								System.exit(0);
							}
						}).show();
	}	

	/**
	 * Copies one asset to a file, only when that file does not exist yet, in 1024-byte chunks.
	 * Each stream is closed in its own try, so a failing close does not skip the ones after it.
	 */
	private void releaseAssetRes(String strSrcFile, String strDestFile) {
		File file = new File(strDestFile);
		if (!file.exists()) {
			InputStream assetStream = null;
			OutputStream fileStream = null;
			BufferedInputStream bufIn = null;
			BufferedOutputStream bufOut = null;
			
			try {
				assetStream = getAssets().open(strSrcFile);
				bufIn = new BufferedInputStream(assetStream);
				
				fileStream = new FileOutputStream(strDestFile);
				bufOut = new BufferedOutputStream(fileStream);
				
				byte[] btBuffer = new byte[1024];
				int iLen = 0;
				while ((iLen = bufIn.read(btBuffer)) != -1) {
					bufOut.write(btBuffer, 0, iLen);
					bufOut.flush();
				}
			} catch (IOException e) {
				e.printStackTrace();
				// A partly written file is removed, so that the copy is tried again on the next
				// start.
				if (file.delete()) {
					mbReleaseFailed = true;
				}
			} finally {
				if (bufIn != null) {
					try {
						bufIn.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (assetStream != null) {
					try {
						assetStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				if (bufOut != null) {
					try {
						bufOut.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (fileStream != null) {
					try {
						fileStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}		
	}
	
	/**
	 * Picks the audio and bookmark folders on /sdcard when storage is mounted, or under /data
	 * otherwise. A marker file named after the app in the bookmark folder records that the assets
	 * were copied; without it, every asset is copied again. PNG files go to ico_img under
	 * RingUtil's root, and all other assets go to the audio folder.
	 */
	private void InitPackage() {
		String strDir;
		String strSoftFolderDir;

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			strDir = "/sdcard/ThirdRing/Audio/";
			strSoftFolderDir = "/sdcard/ThirdRing/BookMark/";
		} else {
			strSoftFolderDir = "/data/ThirdRing/BookMark/";
			strDir = "/data/ThirdRing/Audio/";
		}

		FileUtil.folderExistOrCreate(strSoftFolderDir);

		// only create once to put the files under assets folder to plugin
		// folders
		String strSoftMark = strSoftFolderDir + getResources().getString(R.string.app_name);
		if (!FileUtil.fileExist(strSoftMark)) {
			try {
				File file = new File(strDir);
				if (!file.exists()) {
					file.mkdirs();
				}

				// Lists the names at the root of the assets.
				String[] fsubFiles = getResources().getAssets().list("");
				for (int iIndex = 0; iIndex < fsubFiles.length; iIndex++) {
					if (fsubFiles[iIndex].endsWith(".png")) {
						String strico = RingUtil.getRootPath() + "/ThirdRing/ico_img/";
						File icoFile = new File(strico);
						if (!icoFile.exists()) {
							icoFile.mkdirs();
						}
						
						releaseAssetRes(fsubFiles[iIndex], strico + fsubFiles[iIndex]);
					} else {
						releaseAssetRes(fsubFiles[iIndex], strDir + fsubFiles[iIndex]);
					}
				}
			} catch (Exception e1) {
				mbReleaseFailed = true;
				e1.printStackTrace();
			}

			// Asking the media scanner to scan each file of the audio folder adds the newly copied
			// audio to the media store.
			File[] copiedFiles = new File(strDir).listFiles();
			if (copiedFiles != null) {
				for (int i = 0; i < copiedFiles.length; i++) {
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(copiedFiles[i])));
				}
			}

			try {
				// The marker is written only when no copy failed, so a failed start repeats the
				// whole copy the next time.
				if (!mbReleaseFailed) {
					FileUtil.createFile(strSoftMark, strSoftMark);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Sets mbPause and stops the current task; before the first play, when there is no task, it
	 * does nothing.
	 */
	private void stopRingPlay() {
		if(pAudio != null) {
			mbPause = true;
			pAudio.StopPlay();
			
			Log.v("RingApp", "stopRingPlay called");
		}		
	}
}
