/*
 * Shows one page of ten entries from the ringtone listing for the directory named by the
 * "currentdir" extra, previews an entry through one shared MediaPlayer, and downloads an entry to
 * local storage before offering to assign it as a ringtone, alarm, notification or contact
 * ringtone. getRings pulls the whole listing through Protocals and sets the page count. getSize
 * and getElement then slice the current page for MyAdapter. Row buttons, player callbacks and
 * dialog buttons share the page-relative positions mCurPlayPos and mLastPausePos. Worker threads
 * post integer codes to MyHandler, which shows or dismisses the streaming and download dialogs on
 * the main thread. QueryImgTask starts a MultiDownloadNew, polls its percentage, and on completion
 * leads to DownloadFinished and the assignment dialog.
 */
package com.solsaren.iphone5;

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
import com.ralvilin.util.RingUtil;
import com.solsaren.EffectCar.ChooseContactActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class RingLibraryActivity extends Activity {
	
	/**
	 * Stays false until the first onResume, which follows onCreate's own list load; only later
	 * resumes reload the list.
	 */
	private boolean mbResume = false;
	/**
	 * Set true when a download starts. The cancel button clears it, which ends the polling loop
	 * with code -2 and makes code 6 stop showing the progress dialog.
	 */
	private boolean bIndownload = false;
	private Resources mResources = null;
	/**
	 * Whole listing for mCurURL, replaced on every getRings call; paging only indexes into its
	 * list.
	 */
	private Protocals.MyInfo mList = null;
	private ListView mLvRing = null;
	/**
	 * stopAllThreads casts every entry to MultiDownloadNew, so only those instances may be added
	 * here.
	 */
	private ArrayList<Thread> mThreadsList = new ArrayList<Thread>();
	private ProgressDialog dialog = null;
	private ImageButton mBtnPrev_top = null;
	private ImageButton mBtnNext_top = null;
	private ImageButton mBtnPrev_bottom = null;
	private ImageButton mBtnNext_bottom = null;
	/**
	 * Directory string taken from the launching intent and passed to getCategoryInfos on every
	 * reload.
	 */
	private String mCurURL = null;
	/**
	 * Page-relative row most recently paused, or -1. play resumes instead of reloading when this
	 * equals mCurPlayPos.
	 */
	private int mLastPausePos = -1;
	/**
	 * Page-relative row whose pause button is shown, or -1 for none. Because it is relative to the
	 * page, every page change resets it.
	 */
	private int mCurPlayPos = -1;
	private int miPageIndex = 0;
	private int miPageTotal = 0;
	/**
	 * Remote URL of the row last played or downloaded. DownloadFinished and the assignment dialog
	 * use only its last path segment.
	 */
	private String mStrCurFile = null;
	/**
	 * Rows per page. getSize and getElement use a literal 10, so they must change together with
	 * this value.
	 */
	private static final int NUMPERPAGE = 10;
	private MyAdapter mAdapter = new MyAdapter();
	/**
	 * The single player behind every preview; its completion and buffering listeners are attached
	 * in initView.
	 */
	private MediaPlayer mMediaPlayer = new MediaPlayer();
	private LocalRunnable runnable = new LocalRunnable();
	/**
	 * Created and started on the first fresh play. Later plays reuse it by calling run directly.
	 */
	private MyPlayerThread myPlayThread;
	/**
	 * Indeterminate dialog shown by code 3 while a preview prepares and dismissed by code 4.
	 */
	private ProgressDialog mStreamingProgressDlg = null;

	/**
	 * Built during construction on the main thread, so messages posted from workers are handled on
	 * the UI thread.
	 */
	private MyHandler myHandler = new MyHandler();
	
	private AdView adView;
	private AdView adView1;


	@Override
	protected void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		setContentView(R.layout.rings_library);

		 // Two banner ads are created, attached to the top and bottom containers, and loaded at
		 // once.
		 adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID_TOP");
		 
		 RelativeLayout layout = (RelativeLayout)findViewById(R.id.gridview_layout_top);
		 layout.addView(adView);
		 adView.loadAd(new AdRequest());
		 
		 
		 adView1 = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID_BOTTOM");
		 RelativeLayout layout1 = (RelativeLayout)findViewById(R.id.gridview_layout_bot);
		 layout1.addView(adView1);
		 adView1.loadAd(new AdRequest());
		 
		 
		mResources = getResources();
		// Requires the launching intent to carry extras; without them getString is called on null.
		Bundle localBundle = getIntent().getExtras();
		mCurURL = localBundle.getString("currentdir");
		System.out.println("mCurURL="+mCurURL);
		// Must run before the list refresh, which needs the buttons and the adapter wired up.
		initView();

		AnimationSet set = new AnimationSet(true);
		Animation animation = new AlphaAnimation(0.0F, 1.0F);
		animation.setDuration(100L);
		set.addAnimation(animation);
		
		// Type 1 is relative-to-self, so the list slides down from one full height above its place
		// over 1500 ms. Only this translate animation is started on the list.
		animation = new TranslateAnimation(1, 0.0F, 1, 0.0F, 1, -1.0F, 1, 0.0F);
		animation.setDuration(1500L);
		set.addAnimation(animation);
		ListView localListView = (ListView) findViewById(R.id.lv_rings);
		localListView.startAnimation(animation);
		try {
			// Runs the refresh synchronously on the main thread. If it throws, an error toast is
			// shown, mList stays null, and getSize reports zero rows.
			this.runnable.run();
			return;
		} catch (Exception ignored) {
			Toast.makeText(this, "error", Toast.LENGTH_SHORT).show();
		}
	}
	

	@Override
	protected void onDestroy() {
		bIndownload = false;
		stopAllThreads();
		dialog.dismiss();
		// After release the player can't be used again, so this must be its last use.
		if (mMediaPlayer.isPlaying())
			mMediaPlayer.stop();
		this.mMediaPlayer.release();
		adView.destroy();
		adView1.destroy();
		super.onDestroy();
	}
	

	@Override
	protected void onStop() {
		super.onStop();
		// Stop and reset leave the player idle, ready for a fresh setDataSource when the user
		// returns.
		if (mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying())
				mMediaPlayer.stop();
			mMediaPlayer.reset();
			mCurPlayPos = -1;
			mLastPausePos = -1;
		}
	}


	@Override
	protected void onResume() {
		// The first resume is skipped because onCreate has just loaded the list. Later resumes
		// reload it and dismiss any leftover streaming dialog.
		if (mbResume) {
			try {
				this.runnable.run();
			} catch (Exception e) {
				Toast.makeText(this, "error", Toast.LENGTH_SHORT).show();
			}
			myHandler.sendEmptyMessage(4);
		} else {
			mbResume = true;
		}
		super.onResume();
	}
	
	/**
	 * Order matters: getRings fetches the data and the page count, updateView clamps the page
	 * index and sets button visibility, then the adapter redraws.
	 */
	protected synchronized void refreshListView() {
		getRings();
		updateView();
		updateAdapter();
	}
	
	private void initView() {
		mBtnPrev_top = (ImageButton) findViewById(R.id.btn_prev);
		mBtnNext_top = (ImageButton) findViewById(R.id.btn_next);
		mBtnPrev_bottom = (ImageButton) findViewById(R.id.btn_prev1);
		mBtnNext_bottom = (ImageButton) findViewById(R.id.btn_next1);
	    mLvRing = (ListView) findViewById(R.id.lv_rings);
		mLvRing.setAdapter(mAdapter);
		// Paging stops the preview and clears both positions because they refer to rows of the old
		// page. The whole listing is then fetched again and updateView clamps the new index.
		mBtnPrev_top.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (mMediaPlayer.isPlaying())
					mMediaPlayer.stop();
				mMediaPlayer.reset();
				mCurPlayPos = -1;
				mLastPausePos = -1;
				miPageIndex--;
				getRings();
				updateView();
				updateAdapter();
			}
		});
		
		mBtnNext_top.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (mMediaPlayer.isPlaying())
					mMediaPlayer.stop();
				mMediaPlayer.reset();
				mCurPlayPos = -1;
				mLastPausePos = -1;
				miPageIndex++;
				getRings();
				updateView();
				updateAdapter();
			}
		});
		mBtnPrev_bottom.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (mMediaPlayer.isPlaying())
					mMediaPlayer.stop();
				mMediaPlayer.reset();
				mCurPlayPos = -1;
				mLastPausePos = -1;
				miPageIndex--;
				getRings();
				updateView();
				updateAdapter();
				updateAdapter();
				
			}
		});
		mBtnNext_bottom.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (mMediaPlayer.isPlaying())
					mMediaPlayer.stop();
				mMediaPlayer.reset();
				mCurPlayPos = -1;
				mLastPausePos = -1;
				miPageIndex++;
				getRings();
				updateView();
				updateAdapter();
			}
		});
		// Row clicks do nothing; rows act only through their play, pause and download buttons.
		mLvRing.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView paramAdapterView,
					View paramView, int paramInt, long paramLong) {
			}
		});
		dialog = new ProgressDialog(this);
		// Cancelling clears the flag so the polling thread exits with code -2, and stops the
		// running download threads.
		dialog.setButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				bIndownload = false;
				stopAllThreads();
			}
		});
		
		//streaming dlg
		mStreamingProgressDlg = new ProgressDialog(this);
		mStreamingProgressDlg.setTitle(R.string.mStreaming_title);
		mStreamingProgressDlg.setMessage(getString(R.string.mStreaming_message));
		mStreamingProgressDlg.setIndeterminate(true);
		mStreamingProgressDlg.setCancelable(true);
		// Stop clears both positions, idles the player, dismisses this dialog and redraws rows so
		// every row shows its play button.
		mStreamingProgressDlg.setButton(getString(R.string.stop), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface paramDlgInterface, int paramInt) {
				mCurPlayPos = -1;
				mLastPausePos = -1;
				if (mMediaPlayer.isPlaying())
					mMediaPlayer.stop();
				mMediaPlayer.reset();
				myHandler.sendEmptyMessage(4);
				updateAdapter();
			}
		});
		
		
		// On completion the rows revert to play buttons, and reset returns the player to idle for
		// the next source. Exceptions are ignored.
		this.mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer paramMediaPlayer) {
				try {
					myHandler.sendEmptyMessage(4);
					mCurPlayPos = -1;
					mLastPausePos = -1;
					mMediaPlayer.reset();
					updateAdapter();
				} catch (Exception localException) {
				}
			}
		});
		// Besides completion, stop and resume, a stream fully buffered to 100 percent is what
		// dismisses the streaming dialog.
		this.mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			public void onBufferingUpdate(MediaPlayer arg0, int percent) {
				if (percent == 100) {
					myHandler.sendEmptyMessage(4);
				}
			}
		});
	}
	
	private void updateAdapter() {
		this.mAdapter.notifyDataSetChanged();
	}
	/**
	 * Clamps an index one past the end back by one page; for example, with 3 pages an index of 3
	 * becomes 2. Prev is hidden on page 0 and next on the last page, so on index 2 of 3 only prev
	 * shows. It reads mList.list, so mList must already be loaded.
	 */
	private void updateView() {
		
		Log.e("zxl", "curpageindex=" + miPageIndex+", totalpageindex="+miPageTotal+", size="+mList.list.size());
		
		if (miPageIndex >= miPageTotal && miPageIndex > 0) {
			miPageIndex--;
		}
		if (miPageIndex <= 0) {
			mBtnPrev_top.setVisibility(View.GONE);
			mBtnPrev_bottom.setVisibility(View.GONE);
		} else {
			mBtnPrev_top.setVisibility(View.VISIBLE);
			mBtnPrev_bottom.setVisibility(View.VISIBLE);
		}
		if (miPageIndex < miPageTotal - 1) {
			mBtnNext_top.setVisibility(View.VISIBLE);
			mBtnNext_bottom.setVisibility(View.VISIBLE);
		} else {
			mBtnNext_top.setVisibility(View.GONE);
			mBtnNext_bottom.setVisibility(View.GONE);
		}
	}
	/**
	 * Ceiling division by the page size: 25 items gives 2 remainder 5, so 3 pages; 20 gives 2; 0
	 * gives 0.
	 */
	private int calcTotalPages(int paramInt) {
		int iPages = paramInt / NUMPERPAGE;
		if (paramInt % NUMPERPAGE != 0) {
			iPages++;
		}
		return iPages;
	}
	/**
	 * Stops only the live downloads but clears every entry, so finished threads are dropped as
	 * well.
	 */
	public void stopAllThreads() {
		synchronized (mThreadsList) {
			for (int iIndex = 0; iIndex < this.mThreadsList.size(); iIndex++) {
				MultiDownloadNew curThread = (MultiDownloadNew) this.mThreadsList.get(iIndex);
				if (curThread == null || !curThread.isAlive())
					continue;
				curThread.stopRun();
			}
			this.mThreadsList.clear();
		}
	}
	
	/**
	 * Rebuilds the local path from the root path, ThirdRing/Audio, and the URL's last segment,
	 * then broadcasts a media scan so the file gets a MediaStore row. setContactRingtone later
	 * looks for that row. This assumes RingUtil.getRootPath names the same storage onDownload
	 * wrote to.
	 */
	public void DownloadFinished() {
		String strMP3 = RingUtil.getRootPath() + "/ThirdRing/Audio/";
		strMP3 += mStrCurFile.substring(mStrCurFile.lastIndexOf('/') + 1);
		Uri data = Uri.parse("file://" + strMP3); 
		sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", data));
		startdialog();
	}
	
	private void startdialog() {
		String strTitle = getResources().getString(R.string.title_download_end);
		AlertDialog.Builder localBuilder = new AlertDialog.Builder(this).setTitle(strTitle);
		// The order of these items must match switch cases 0 to 3 below.
		CharSequence[] csarr = {	getResources().getString(R.string.menu_ringtone),
									getResources().getString(R.string.menu_alarm),
									getResources().getString(R.string.menu_notification),
									getResources().getString(R.string.menu_contact_ring) };
		localBuilder.setItems(csarr, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface paramDialogInterface, int paramInt) {
				switch (paramInt) {
					case 0:
						addAndSetRingtone(mStrCurFile, RingtoneManager.TYPE_RINGTONE);
						break;
					case 1:
						addAndSetRingtone(mStrCurFile, RingtoneManager.TYPE_ALARM);
						break;
					case 2:
						addAndSetRingtone(mStrCurFile, RingtoneManager.TYPE_NOTIFICATION);
						break;
					case 3:
						setContactRingtoneEx(mStrCurFile);
						break;
					default:
						break;
				}
			}
		});
		localBuilder.create().show();
	}
	
	/**
	 * Clears the previous list before replacing it, recounts the pages, and resizes the list. The
	 * resize runs before updateView clamps the page index, so it measures rows for the index as it
	 * stands.
	 */
	protected void getRings() {
		System.out.println("getrings......");
		if (mList!=null&&mList.list.size()>0) {
			mList.list.clear();
		}
		mList = Protocals.getInstance(mResources).getCategoryInfos(mCurURL);
		miPageTotal = calcTotalPages(mList.list.size());
		setListViewHeightBasedOnChildren(mLvRing);
	}
	
	/**
	 * Gives 10 rows except on a last page with a remainder. For 25 items on page index 2 of 3, 25
	 * % 10 gives 5; on index 0 it gives 10; with 20 items the last page keeps 10. A null or empty
	 * listing gives 0, and the empty branch keeps the default 10.
	 */
	private int getSize() {
		int i = 10;
		if (mList != null) {
			if (mList.list.size() == 0) {
				i = 0;
			} else if (miPageIndex < miPageTotal - 1 || mList.list.size() % 10 == 0) {
				;
			} else {
				i = mList.list.size() % 10;
			}
		}
		else {
			i = 0;
		}
		return i;
	}
	
	/**
	 * Maps a page row to the whole listing as page*10 + row; for example, page 2, row 4 is item
	 * 24. It returns null for rows outside 0–9 or past the end.
	 */
	private Object getElement(int iIndex) {
		if (mList != null && iIndex >= 0 && iIndex < 10
				&& miPageIndex * 10 + iIndex < mList.list.size())
			return mList.list.get(miPageIndex * 10 + iIndex);
		return null;
	}
	/**
	 * Code 6 shows the dialog only after doInBackground sets bIndownload, and doInBackground sends
	 * 6 again itself. The local name is the URL's last segment, so ".../dir/a.mp3" becomes "a.mp3"
	 * under the chosen Audio folder. Every task parameter is passed as a string, the thread count
	 * included.
	 */
	private void onDownload(String strParam) {
		myHandler.sendMessage(myHandler.obtainMessage(6, "0%"));
		QueryImgTask task = new QueryImgTask();
		String strMP3Local;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			strMP3Local = "/sdcard/ThirdRing/Audio/";
		} else {
			strMP3Local = "/data/ThirdRing/Audio/";
		}
		strMP3Local += strParam.substring(strParam.lastIndexOf('/') + 1);
		int iThreadnum = 3;
		task.execute(new Object[] { strParam,strMP3Local,String.valueOf(iThreadnum)});
	}
	
	/**
	 * play runs on a new thread so that setDataSource and prepare on a remote URL do not block the
	 * UI. The URL joins the url_root string, the listing's parent directory and the ring name.
	 */
	private void onPlay(ViewHolder viewhold,final int position) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Protocals.CategoryInfo ring = (Protocals.CategoryInfo) getElement(position);
				if (ring!=null) {
					play(mResources.getString(R.string.url_root)+"/"+mList.strparentdir+"/"+ring.strname);
				}else {
					myHandler.sendEmptyMessage(4);
					myHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(RingLibraryActivity.this, "error", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
			
		}).start();
		
	}
	
	/**
	 * Code 9 swaps the row back to its play button on the UI thread. Pausing keeps the position,
	 * so a later play of this row resumes.
	 */
	private void onPause(ViewHolder viewhold,int position) {
		Message msg = new Message();
		msg.what = 9;
		msg.obj = viewhold;
		this.myHandler.sendMessage(msg);
		mMediaPlayer.pause();
	}
	
	/**
	 * Resume path: the button handler has set mCurPlayPos to the tapped row, so this matches only
	 * when that row was the one paused.
	 */
	private void play(String strmp3) {
		System.out.println("play mp3="+strmp3);
		if (this.mLastPausePos == mCurPlayPos) {
			myHandler.sendEmptyMessage(4);
			mMediaPlayer.start();
		}
		else {
			this.mLastPausePos = -1;
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
				mMediaPlayer.reset();
			}
			// A Thread can be started only once, so after the first play run is called directly
			// and preparation happens on the caller, the worker started by onPlay.
			if (myPlayThread == null) {
				myPlayThread = new MyPlayerThread();
				myPlayThread.setMP3(strmp3);
				myPlayThread.start();
			}else {
				myPlayThread.setMP3(strmp3);
				myPlayThread.run();
			}
		}
		
	}
	/**
	 * Sums each row's measured height, measured with an unspecified spec of 0, plus one divider
	 * between each pair of rows. That total becomes the list's layout height, so every row of the
	 * page is laid out.
	 */
	public void setListViewHeightBasedOnChildren(ListView listview) {
		ListAdapter listAdapter = listview.getAdapter();
		if (listAdapter == null) {
			return;
		}
		int totalHeight = 0;
		for (int i = 0; i < listAdapter.getCount(); i++) {
			View listItem = listAdapter.getView(i, null, listview);
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = listview.getLayoutParams();
		params.height = totalHeight + (listview.getDividerHeight() * (listAdapter.getCount() - 1));
		listview.setLayoutParams(params);
	}
	
	public void resetListView() {
		updateAdapter();
	}
	
	/**
	 * Maps the remote path to the downloaded local file by its last segment and returns
	 * RingUtil.setRingtone's result, which the dialog ignores.
	 */
	private boolean addAndSetRingtone(String strFile, int iType) {
		String strMP3 = RingUtil.getRootPath() + "/ThirdRing/Audio/";
		strMP3 += strFile.substring(strFile.lastIndexOf('/') + 1);
		return RingUtil.setRingtone(this, strMP3, iType);
	}
	
	/**
	 * Builds a MediaStore row flagged for exactly one of alarm, notification or ringtone, deleting
	 * any row with the same _data first so the insert does not duplicate it. Other types leave the
	 * flags unset. Any exception returns null.
	 */
	private Uri addRingtone_old(String strFile, int iType) {
		Uri uri = null;
		try {
			File localFile = new File(strFile);
			ContentValues localContentValues = new ContentValues();
			localContentValues.put("_data", localFile.getAbsolutePath());
			localContentValues.put("title", localFile.getName());
			localContentValues.put("_size", Long.valueOf(localFile.length()));
			localContentValues.put("mime_type", "audio/mp3");
			if (iType == RingtoneManager.TYPE_ALARM) {
				localContentValues.put("is_alarm", Boolean.valueOf(true));
				localContentValues.put("is_notification", Boolean.valueOf(false));
				localContentValues.put("is_ringtone", Boolean.valueOf(false));
				localContentValues.put("is_music", Boolean.valueOf(false));
			} else if (iType == RingtoneManager.TYPE_NOTIFICATION) {
				localContentValues.put("is_alarm", Boolean.valueOf(false));
				localContentValues.put("is_notification", Boolean.valueOf(true));
				localContentValues.put("is_ringtone", Boolean.valueOf(false));
				localContentValues.put("is_music", Boolean.valueOf(false));
			} else if (iType == RingtoneManager.TYPE_RINGTONE) {
				localContentValues.put("is_alarm", Boolean.valueOf(false));
				localContentValues.put("is_notification", Boolean.valueOf(false));
				localContentValues.put("is_ringtone", Boolean.valueOf(true));
				localContentValues.put("is_music", Boolean.valueOf(false));
			}
			Uri localUri = MediaStore.Audio.Media.getContentUriForPath(localFile.getAbsolutePath());
			String str = localFile.getAbsolutePath();
			getContentResolver().delete(localUri, "_data=?", new String[] { str });
			uri = getContentResolver().insert(localUri, localContentValues);
		} catch (Exception localException) {
		}
		return uri;
	}
	
	/**
	 * Converts the remote URL into the local downloaded path before the contact lookup.
	 */
	private void setContactRingtoneEx(String strFile) {
		Log.v("newinfo", "strFile = "+strFile);
		String strMP3 = RingUtil.getRootPath() + "/ThirdRing/Audio/";
		strMP3 += strFile.substring(strFile.lastIndexOf('/') + 1);
		Log.v("newinfo", "strMP3 = "+strMP3);
		setContactRingtone(strMP3);
	}
	
	/**
	 * Looks for the file's MediaStore id, trying "/mnt" plus the path first, so
	 * "/sdcard/ThirdRing/Audio/a.mp3" is tried as "/mnt/sdcard/ThirdRing/Audio/a.mp3", and then
	 * the path itself. Column 0 of the first row is read as the id. A match sends that content URI
	 * to ChooseContactActivity. When neither path matches, a toast asks the user to retry, since
	 * the scan from DownloadFinished may not have indexed the file yet.
	 */
	private void setContactRingtone(String strFile) {
		Log.v("newinfo", "strFile = "+strFile);
		Intent localIntent = new Intent();
		String vPath = "/mnt"+strFile;
		// 从数据库取出 该铃声file 的id
		Uri mUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String selection = MediaStore.Audio.Media.DATA + "=?";
		String[] selectionArgs = new String[] { vPath };
		Cursor cursor1 = getContentResolver().query(mUri, null, selection, selectionArgs, null);
		int id3;
		Uri uri;
		if (cursor1.getCount() > 0) {
			cursor1.moveToFirst();
			id3 = cursor1.getInt(0);
			cursor1.close();
			uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id3 + "");
			localIntent.setData(uri);
			localIntent.setClass(this, ChooseContactActivity.class);
			startActivity(localIntent);
		}
		else {
			cursor1.close();
			Cursor cursor = getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					null, "_data=?", new String[] { strFile }, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				id3 = cursor.getInt(0);
				cursor.close();
				uri = Uri
						.withAppendedPath(
								MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id3
										+ "");
				localIntent.setData(uri);
				localIntent.setClass(this, ChooseContactActivity.class);
				startActivity(localIntent);
			} else {
				cursor.close();
				String strMsg = "File synconization ongoing and please try again!";
				Toast.makeText(this, strMsg, Toast.LENGTH_LONG).show();
			}
		}
	}
	/**
	 * Same two-step lookup as setContactRingtone, but a failed lookup also reopens the assignment
	 * dialog.
	 */
	private void setContactRingtone1(String strFile) {
		Log.v("zxl", "strFile = "+strFile);
		Intent localIntent = new Intent();
		String vPath = "/mnt"+strFile;
		// 从数据库取出 该铃声file 的id
		Uri mUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String selection = MediaStore.Audio.Media.DATA + "=?";
		String[] selectionArgs = new String[] { vPath };
		Cursor cursor1 = getContentResolver().query(mUri, null, selection, selectionArgs, null);
		int id3;
		Uri uri;
		if (cursor1.getCount() > 0) {
			cursor1.moveToFirst();
			id3 = cursor1.getInt(0);
			cursor1.close();
			uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id3 + "");
			localIntent.setData(uri);
			localIntent.setClass(this, ChooseContactActivity.class);
			startActivity(localIntent);
		}
		else {
			cursor1.close();
			Cursor cursor = getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					null, "_data=?", new String[] { strFile }, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				id3 = cursor.getInt(0);
				cursor.close();
				uri = Uri
						.withAppendedPath(
								MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id3
										+ "");
				localIntent.setData(uri);
				localIntent.setClass(this, ChooseContactActivity.class);
				startActivity(localIntent);
			} else {
				cursor.close();
				String strMsg = "File synconization ongoing and please try again!";
				Toast.makeText(this, strMsg, Toast.LENGTH_LONG).show();
				startdialog();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back stops downloads and playback before the default handling finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			stopAllThreads();
			if (mMediaPlayer.isPlaying())
				this.mMediaPlayer.stop();
			this.mMediaPlayer.reset();
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public boolean onSearchRequested() {
		// Opens MyLibrary with the SEARCH action instead of the system search UI; returning true
		// marks the request handled.
		Intent intent=new Intent();
		intent.setClass(this, MyLibrary.class);
		intent.setAction("android.intent.action.SEARCH");
		startActivity(intent);
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu paramMenu) {
		// Item id 1 is the value matched in onOptionsItemSelected.
		paramMenu.add(0, 1, 1, R.string.btn_search).setIcon(R.drawable.search);
		return super.onCreateOptionsMenu(paramMenu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
		super.onOptionsItemSelected(paramMenuItem);
		switch (paramMenuItem.getItemId()) {
		case 1:
			this.onSearchRequested();
			break;
		default:
			break;
		}
		return true;
	}
	/**
	 * Parameters are: [0] remote URL, [1] local path, [2] thread count as a string. doInBackground
	 * only starts the work and returns, and a separate thread does the waiting.
	 */
	class QueryImgTask extends AsyncTask {

		/**
		 * Takes a single int, so it overloads rather than overrides AsyncTask's progress callback
		 * and is called directly by the polling thread. While the download runs, it posts code 6
		 * with text such as "42%".
		 */
		protected void onProgressUpdate(int iPercent) {
			Message m;
			if (!bIndownload) {
				dialog.dismiss();
			}
			else {
				m = new Message();
				m.what = 6;
				m.obj = (iPercent+"%");
				myHandler.sendMessageDelayed(m, 0);
			}
		}

		@Override
		protected Object doInBackground(Object[] arg0) {
			// Set before anything is posted, so code 6 is allowed to show the dialog.
			bIndownload = true;
			int iThreadnum;
			String bookFolderTMP;
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				bookFolderTMP = "/sdcard/ThirdRing/tmp/";
			} else {
				bookFolderTMP = "/data/ThirdRing/tmp/";
			}
			iThreadnum = Integer.parseInt((String)arg0[2]);
			System.out.println((String)arg0[0]);
			System.out.println((String)arg0[1]);
			System.out.println(bookFolderTMP);
			final String strObj = (String)arg0[1];
			final MultiDownloadNew multiDownload = new MultiDownloadNew(iThreadnum, (String)arg0[0],(String)arg0[1], bookFolderTMP);
			// Registered so that cancel or back can stop it through stopAllThreads.
			synchronized (mThreadsList) {
				mThreadsList.add(multiDownload);
			}
			multiDownload.start();
			myHandler.sendMessage(myHandler.obtainMessage(6, "0%"));
			Thread tdDownload = new Thread(new Runnable() {
				public void run() {
				Date d1 = new Date();
				// Polls every 200 ms until the download reports 100 or is cancelled. An interrupt
				// posts code -1, which MyHandler has no case for, and the loop carries on.
				while (multiDownload.getPercntInt() < 100 && bIndownload) {
					try {
						Thread.sleep(200);
						onProgressUpdate(multiDownload.getPercntInt());
					} catch (InterruptedException e) {
						Message m = new Message();
						m.what = -1;
						myHandler.sendMessage(m);
					}
				}
				Message m = new Message();
				// Only a full, uncancelled download posts code 1 with the local path. Anything
				// else posts -2 and dismisses the dialog.
				if (multiDownload.getPercntInt() == 100 && bIndownload) {
					m.what = 1;
					m.obj = strObj;
				}else {
					m.what = -2;
					dialog.dismiss();
					}
				myHandler.sendMessage(m);
			}

			});
			tdDownload.start();
			// Returns at once; nothing is done on completion through the AsyncTask itself.
			return true;
		}
	}
	/**
	 * Runs every dialog and row change that workers request. The helper methods only wrap codes 7,
	 * 1 and 6.
	 */
	class MyHandler extends Handler {
		private void dismissMyDialog() {
			this.sendEmptyMessage(7);
		}
		private void notifyDataSetChanged() {
			Message localMessage = new Message();
			localMessage.what = 1;
			this.sendMessage(localMessage);
		}
		private void showMyDialog() {
			this.sendEmptyMessage(6);
		}

		@Override
		public void handleMessage(Message paramMessage) {
			switch (paramMessage.what) {
			//2: refresh the list
			case 2:
				updateAdapter();
				break;
			//3: show streaming dialog
			case 3:
				if (mStreamingProgressDlg != null) {
					mStreamingProgressDlg.show();
				}
				break;
			//4: dismiss streaming dialog
			case 4:
				if (mStreamingProgressDlg != null) {
					mStreamingProgressDlg.dismiss();
				}
				break;
			//6: show load progress dialog
			case 6:
				// Shows only while a download is flagged, so a message that arrives after a cancel
				// does not reopen the dialog.
				if ((dialog != null) && bIndownload) {
					dialog.setMessage("Loading " +paramMessage.obj);
					dialog.show();
				}
				break;
			//7: dismiss load progress dialog
			case 7:
				if (dialog != null)
					dialog.dismiss();
				break;
			//-2: failed
			case -2:
				dialog.dismiss();
				break;
			//1: completed
			case 1:
				// dialog is always set in initView, so a completed download reaches
				// DownloadFinished.
				if (dialog != null) {
					dialog.dismiss();
					Toast t=Toast.makeText(RingLibraryActivity.this, R.string.tip_download_end,2000);
				    t.setGravity(Gravity.BOTTOM, 0, 0);
				    t.show();
					DownloadFinished();
				}
				break;
			case 8:
				// The break inside the synchronized block leaves the switch and releases the lock.
				synchronized (mLvRing) {
					ViewHolder vh = (ViewHolder)paramMessage.obj;
					vh.btn_pause.setVisibility(View.VISIBLE);
					vh.btn_play.setVisibility(View.GONE);
					break;
				}
			case 9:
				synchronized (mLvRing) {
					ViewHolder vh = (ViewHolder)paramMessage.obj;
					vh.btn_pause.setVisibility(View.GONE);
					vh.btn_play.setVisibility(View.VISIBLE);
					break;
				}
			}
			super.handleMessage(paramMessage);
		}
	}
	/**
	 * Prepares synchronously, so run blocks its thread while a remote stream buffers. After a
	 * failure it dismisses the streaming dialog and returns every row to its play button.
	 */
	class MyPlayerThread extends Thread {
		private String mstrMP3;
		public MyPlayerThread() {
		}
		public void setMP3(String strmp3) {
			mstrMP3 = strmp3;
		}
		public synchronized void run() {
			try
			{
				System.out.println("play mp3="+mstrMP3);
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
	 * Count and items come from getSize and getElement, so the adapter only ever sees the current
	 * page.
	 */
	class MyAdapter extends BaseAdapter {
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
		 * Shared across getView calls. Every row inflates the same layout, so the button ids
		 * compared in buttonListener are the same whichever holder was bound last.
		 */
		private ViewHolder holder;
		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			// A recycled row carries its holder in its tag, which avoids repeated findViewById
			// calls.
			if (convertView == null) {
				holder = new ViewHolder();   
	 
				convertView = LayoutInflater.from(RingLibraryActivity.this).inflate(R.layout.rings_library_item,null);
				holder.iv_img = (ImageView) convertView.findViewById(R.id.iv_ico);
				holder.tv_title = (TextView) convertView.findViewById(R.id.tv_ring_title);
				holder.tv_length = (TextView)convertView.findViewById(R.id.tv_ring_length); 
				holder.tv_size = (TextView) convertView.findViewById(R.id.tv_ring_size);
				holder.btn_play = (ImageButton)convertView.findViewById(R.id.btn_play);
				holder.btn_pause = (ImageButton)convertView.findViewById(R.id.btn_pause);
				holder.btn_download = (ImageButton)convertView.findViewById(R.id.btn_download);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			Protocals.CategoryInfo ring = (Protocals.CategoryInfo) getElement(position);
			if (ring!=null) {
				holder.tv_title.setText(ring.strname);
				holder.tv_length.setText(mResources.getString(R.string.txt_fileduration)+": "+ring.strduration+"s");
				holder.tv_size.setText(mResources.getString(R.string.txt_filesize)+": "+ring.strSize+"kb");
				holder.btn_download.setOnClickListener(new buttonListener(holder,position));
				// The row being played shows pause with a listener, and every other row shows
				// play. Listeners are rebuilt on each bind so they capture the current position.
				if (mCurPlayPos!=position) {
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
		
		/**
		 * Captures the row's holder and page-relative position; which button was clicked is
		 * decided by view id.
		 */
		class buttonListener implements View.OnClickListener {
			private ViewHolder viewHolder;
			private int position;
			public buttonListener(ViewHolder vh,int pos) {
				viewHolder = vh;
				position = pos;
			}
			@Override
			public void onClick(View v) {
				int vid = v.getId();
				Log.v("newinfo", "____________ onClick  .vid = "+vid+" position = "+ position);
				// Marks the row as playing and redraws it to show pause, records its URL, shows
				// the streaming dialog, then starts play on a worker.
				if (vid == holder.btn_play.getId()) {
					mCurPlayPos = position;
					updateAdapter();
					Protocals.CategoryInfo ring = (Protocals.CategoryInfo) getElement(position);
					mStrCurFile = mResources.getString(R.string.url_root)+"/"+mList.strparentdir+"/"+ring.strname;
					updateView();
					myHandler.sendEmptyMessage(3);
					onPlay(viewHolder, position);
				}
				else if (vid == holder.btn_pause.getId()) {
					// Clearing the current row while remembering the paused one lets the next play
					// of this row resume.
					mCurPlayPos = -1;
					mLastPausePos = position;
					updateAdapter();
					updateView();
					onPause(viewHolder, position);
				}
				else if (vid == holder.btn_download.getId()) {
					// Stops any preview before downloading, then records the URL that
					// DownloadFinished and the assignment dialog depend on.
					mCurPlayPos = -1;
					mLastPausePos = -1;
					if (mMediaPlayer.isPlaying())
						mMediaPlayer.stop();
					mMediaPlayer.reset();
					updateAdapter();
					Protocals.CategoryInfo ring = (Protocals.CategoryInfo) getElement(position);
					mStrCurFile = mResources.getString(R.string.url_root)+"/"+mList.strparentdir+"/"+ring.strname; 
					
					onDownload(mStrCurFile);
				}
			}
	    }
	}
	/**
	 * Views of one list row, stored in the row's tag for reuse.
	 */
	public final class ViewHolder {
		public ImageButton btn_play;
		public ImageButton btn_pause;
		public ImageButton btn_download;
		public ImageView iv_img;
		public TextView tv_title;
		public TextView tv_length;
		public TextView tv_size;
	}
	/**
	 * run is invoked directly, not posted, so the refresh happens synchronously on whatever thread
	 * calls it.
	 */
	class LocalRunnable implements Runnable {
		@Override
		public void run() {
			refreshListView();
		}
	}
	
}
