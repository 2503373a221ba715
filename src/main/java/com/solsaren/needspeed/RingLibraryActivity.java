/*
 * Shows a paged list of ringtones fetched from the category URL passed in the "currentdir" extra,
 * ten rows per page, and lets each row be previewed by streaming, paused or downloaded. Playback
 * runs on one shared MediaPlayer from background threads, and the fields mCurPlayPos and
 * mLastPausePos decide which row shows a pause button and whether play resumes or restarts. A
 * download runs through MultiDownloadNew while a polling thread reports its percentage every 200
 * ms as Handler messages. When a download completes, the file is handed to the media scanner and a
 * dialog offers to set it as ringtone, alarm, notification or contact ring. MyHandler applies
 * every UI change that background threads request, keyed by message code.
 */
package com.solsaren.needspeed;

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
	 * Page size shared by calcTotalPages, getSize and getElement; for example 23 rings give 3
	 * pages, and the last page has 3 rows.
	 */
	private static final int NUMPERPAGE = 10;
	private Resources mResources;
	private AdView adView1;
	private AdView adView;
	/**
	 * Category URL read from the launching intent; getRings passes it to Protocals on every
	 * reload.
	 */
	private String mCurURL;
	/**
	 * Download progress dialog; its cancel button clears bIndownload and stops the download
	 * threads, which also ends the polling loop.
	 */
	private ProgressDialog dialog;
	/**
	 * Indeterminate dialog shown by message 3 while a preview prepares and dismissed by message 4.
	 */
	private ProgressDialog mStreamingProgressDlg;
	/**
	 * Full remote URL of the ring last chosen for play or download; the post-download code keeps
	 * only its last path segment to find the local copy.
	 */
	private String mStrCurFile;
	private ListView mLvRing;
	private ImageButton mBtnPrev_top;
	private ImageButton mBtnNext_top;
	private ImageButton mBtnPrev_bottom;
	private ImageButton mBtnNext_bottom;
	private MyAdapter mAdapter;
	private MediaPlayer mMediaPlayer;
	/**
	 * Created on the first preview and then reused, see play().
	 */
	MyPlayerThread myPlayThread;
	LocalRunnable runnable;
	/**
	 * Skips the reload on the first onResume, because onCreate has just loaded the list; later
	 * resumes reload it.
	 */
	private boolean mbResume = false;

	/**
	 * True while a download is wanted; the polling loop and message 6 both check it, so clearing
	 * it stops progress updates.
	 */
	private boolean bIndownload = false;

	/**
	 * Result of the last category query; list holds the rings of every page and strparentdir is
	 * used to build each ring's URL.
	 */
	private Protocals.MyInfo mList;
	/**
	 * Started downloads, kept so stopAllThreads can stop them; access is synchronized on the list
	 * itself.
	 */
	private ArrayList<Thread> mThreadsList;

	/**
	 * mCurPlayPos is the page row showing the pause button and mLastPausePos the row last paused,
	 * both -1 for none; miPageIndex is zero-based and miPageTotal is set by getRings.
	 */
	private int mLastPausePos = -1, mCurPlayPos = -1, miPageIndex = 0,
			miPageTotal = 0;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mThreadsList = new ArrayList<Thread>();
		mList = null;
		// Player and adapter are created before initView, which attaches listeners to them.
		mMediaPlayer = new MediaPlayer();
		mAdapter = new MyAdapter();
		runnable = new LocalRunnable();
		setContentView(R.layout.rings_library);
		// The handler is created before the first list load, which may post messages to it.
		myHandler = new MyHandler();
		adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID_TOP");
		RelativeLayout localRelativeLayout = (RelativeLayout) findViewById(R.id.gridview_layout_top);
		localRelativeLayout.addView(adView);

		adView.loadAd(new AdRequest());
		adView1 = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID_BOTTOM");
		RelativeLayout localRelativeLayout1 = (RelativeLayout) findViewById(R.id.gridview_layout_bot);
		localRelativeLayout1.addView(adView1);
		adView1.loadAd(new AdRequest());

		mResources = getResources();
		Bundle paramBundle = getIntent().getExtras();
		mCurURL = paramBundle.getString("currentdir");
		System.out.println("mCurURL=" + mCurURL);
		initView();
		// The list is animated with the translate animation alone, sliding down from one
		// row-height of its own above over 1.5 s.
		AnimationSet localAnimationSet = new AnimationSet(true);
		Animation localTranslateAnimation = new AlphaAnimation(0.0F, 1.0F);
		localTranslateAnimation.setDuration(100L);
		localAnimationSet.addAnimation(localTranslateAnimation);
		localTranslateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
				0.0F, Animation.RELATIVE_TO_SELF, 0.0F,
				Animation.RELATIVE_TO_SELF, -1.0F, Animation.RELATIVE_TO_SELF, 0.0F);

		localTranslateAnimation.setDuration(1500L);
		localAnimationSet.addAnimation(localTranslateAnimation);
		((ListView) (RingLibraryActivity.this
				.findViewById(R.id.lv_rings))).startAnimation(localTranslateAnimation);

		// The first list load runs here. Any exception it throws shows an error toast, and the
		// activity still opens.
		try {
			runnable.run();
		} catch (Exception e) {
			Toast.makeText(this, "error", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Lets onCreate and onResume share one reload; run is called directly, so the reload happens
	 * on the calling thread.
	 */
	class LocalRunnable implements Runnable {
		public void run() {
			refreshListView();
		}
	}

	/**
	 * Resets the shared player, sets the source from setMP3, prepares and starts it; on failure it
	 * clears both play positions, dismisses the streaming dialog (4) and redraws the rows (2) so
	 * the row shows its play button again.
	 */
	class MyPlayerThread extends Thread {

		private String mstrMP3;

		public MyPlayerThread() {
		}

		public void setMP3(String strmp3) {
			this.mstrMP3 = strmp3;
		}

		/**
		 * Synchronized on the thread object, so a direct call to run waits for any run already in
		 * progress.
		 */
		public synchronized void run() {
			try {
				System.out.println("play mp3=" + mstrMP3);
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
	 * bIndownload is cleared before the threads stop so the polling loop exits; the player is
	 * released last and cannot be used after this.
	 */
	protected void onDestroy() {
		bIndownload = false;
		stopAllThreads();
		dialog.dismiss();
		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}
		mMediaPlayer.release();
		adView.destroy();
		adView1.destroy();
		super.onDestroy();
	}

	/**
	 * Stops and resets the player so preview does not go on while the activity is hidden, and
	 * clears play state so rows show play buttons on return.
	 */
	protected void onStop() {
		super.onStop();
		if (mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
			mMediaPlayer.reset();
			mCurPlayPos = -1;
			mLastPausePos = -1;
		}
	}

	/**
	 * Reloads only from the second resume on, then dismisses any streaming dialog left open.
	 */
	protected void onResume() {
		if (mbResume) {
			try {
				runnable.run();
			} catch (Exception e) {
				Toast.makeText(this, "error", Toast.LENGTH_SHORT).show();
			}
			myHandler.sendEmptyMessage(4);
		} else
			mbResume = true;
		super.onResume();
	}

	/**
	 * Order matters: getRings loads the list and the page total, updateView clamps the page index
	 * against that total and sets arrow visibility, and only then are the rows redrawn.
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

		// Each page arrow stops playback, clears play state, moves the page index and reloads;
		// updateView hides an arrow at either end, which keeps the index in range.
		mBtnPrev_top.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.stop();
				}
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
			public void onClick(View v) {
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.stop();
				}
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
			public void onClick(View v) {
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.stop();
				}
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
			public void onClick(View v) {
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.stop();
				}
				mMediaPlayer.reset();
				mCurPlayPos = -1;
				mLastPausePos = -1;
				miPageIndex++;
				getRings();
				updateView();
				updateAdapter();
			}
		});
		// Row taps do nothing; row actions come from the play, pause and download buttons.
		mLvRing.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View v, int position,
					long id) {
			}
		});
		dialog = new ProgressDialog(this);
		// Cancelling a download stops the threads; the polling loop then sees bIndownload false
		// and sends message -2.
		dialog.setButton(getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// 关闭ProgressDialog
						bIndownload = false;
						stopAllThreads();
					}
				});
		mStreamingProgressDlg = new ProgressDialog(this);
		mStreamingProgressDlg.setTitle(R.string.mStreaming_title);
		mStreamingProgressDlg.setMessage(this.getString(R.string.mStreaming_message));
		mStreamingProgressDlg.setIndeterminate(true);
		mStreamingProgressDlg.setCancelable(true);
		// Stop button for the streaming dialog: clears play state, stops the player and redraws so
		// the row shows play again.
		mStreamingProgressDlg.setButton(this.getString(R.string.stop),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface paramDlgInterface, int paramInt) {
						mCurPlayPos = -1;
						mLastPausePos = -1;
						if (mMediaPlayer.isPlaying()) {
							mMediaPlayer.stop();
						}
						mMediaPlayer.reset();
						myHandler.sendEmptyMessage(4);
						updateAdapter();

					}

				});
		// After playback ends the player is reset, so the next preview must set its source and
		// prepare again.
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer paramMediaPlayer) {
				try {
					myHandler.sendEmptyMessage(4);
					mCurPlayPos = -1;
					mLastPausePos = -1;
					mMediaPlayer.reset();
					updateAdapter();
				} catch (Exception e) {

				}
			}

		});

		mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
				// Full buffering dismisses the streaming dialog.
				if (percent == 100) {
					myHandler.sendEmptyMessage(4);
				}
			}
		});
	}

	private void updateAdapter() {
		mAdapter.notifyDataSetChanged();

	}

	/**
	 * If the page index reached the total, for example index 3 with 3 pages after the list shrank,
	 * it steps back to 2. Prev shows when the index is above 0 and next when it is below total-1;
	 * with 0 pages both arrows hide.
	 */
	private void updateView() {
		Log.e("ringlib", "curpageindex=" + miPageIndex + ", totalpageindex="
				+ miPageTotal + ", size=" + mList.list.size());
		if (miPageIndex >= miPageTotal && miPageIndex > 0)
			miPageIndex = miPageIndex - 1;
		if (miPageIndex <= 0) {
			mBtnPrev_top.setVisibility(View.GONE);
			mBtnPrev_bottom.setVisibility(View.GONE);
		} else {
			mBtnPrev_top.setVisibility(View.VISIBLE);
			mBtnPrev_bottom.setVisibility(View.VISIBLE);
		}
		if (miPageIndex < (miPageTotal - 1)) {
			mBtnNext_top.setVisibility(View.VISIBLE);
			mBtnNext_bottom.setVisibility(View.VISIBLE);
		} else {
			mBtnNext_top.setVisibility(View.GONE);
			mBtnNext_bottom.setVisibility(View.GONE);
		}
	}

	/**
	 * Ceiling division: 23 gives 2 with remainder 3, so 3 pages; 20 gives 2; 0 gives 0.
	 */
	private int calcTotalPages(int paramInt) {
		int i = paramInt / NUMPERPAGE;
		int j = i;
		if (paramInt % NUMPERPAGE != 0)
			j = i + 1;
		return j;
	}

	/**
	 * Stops each download still alive, skipping null or finished entries, then empties the list.
	 */
	public void stopAllThreads() {
		synchronized (mThreadsList) {
			for (int i = 0; i < mThreadsList.size(); i++) {
				MultiDownloadNew td = (MultiDownloadNew) mThreadsList.get(i);
				if (td == null || !td.isAlive())
					continue;
				td.stopRun();

			}
			mThreadsList.clear();
		}
	}

	/**
	 * Builds the local path from RingUtil's root plus /ThirdRing/Audio/ and the file name; the
	 * scan broadcast registers the file with MediaStore, which setContactRingtone's query needs.
	 * This path has to name the same file onDownload wrote for the scan and the later lookups to
	 * find it.
	 */
	public void DownloadFinished() {
		String strMP3;
		strMP3 = RingUtil.getRootPath() + "/ThirdRing/Audio/";
		strMP3 = strMP3
				+ mStrCurFile.substring(mStrCurFile.lastIndexOf('/') + 1);
		Uri localUri = Uri.parse("file://" + strMP3);
		sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE",
				localUri));
		startdialog();
	}

	/**
	 * Item order maps to actions: 0 ringtone, 1 alarm, 2 notification, 3 contact ring.
	 */
	private void startdialog() {
		String strTitle = getResources().getString(R.string.title_download_end);
		AlertDialog.Builder localBuilder = new AlertDialog.Builder(this)
				.setTitle(strTitle);
		CharSequence[] arrayOfCharSequence = { 
				getResources().getString(R.string.menu_ringtone),
				getResources().getString(R.string.menu_alarm),
				getResources().getString(R.string.menu_notification),
				getResources().getString(R.string.menu_contact_ring) };
		localBuilder.setItems(arrayOfCharSequence,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface paramDialogInterface,
							int paramInt) {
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
	 * Starts a download off the UI thread; arguments are the remote URL, the local destination
	 * path and the thread count as a string.
	 */
	class QueryImgTask extends AsyncTask {

		/**
		 * Reports "N%" to the dialog through message 6, or dismisses the dialog if the download
		 * has been cancelled.
		 */
		protected void onProgressUpdate(int iPercent) {
			if (!bIndownload) {
				dialog.dismiss();
			} else {
				Message m = new Message();
				m.what = 6;
				m.obj = iPercent + "%";
				myHandler.sendMessageDelayed(m, 0);
			}
		}

		@Override
		protected Object doInBackground(Object... arg0) {
			bIndownload = true;
			String strTmp;
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				strTmp = "/sdcard/ThirdRing/tmp/";
			} else {
				strTmp = "/data/ThirdRing/tmp/";
			}
			// onDownload passes "3" here.
			int startThreadNum = Integer.parseInt((String) arg0[2]);

			System.out.println((String) arg0[0]);
			System.out.println((String) arg0[1]);
			System.out.println(strTmp);

			final String strObj = (String) arg0[1];
			final MultiDownloadNew multiDownload = new MultiDownloadNew(
					startThreadNum, (String) arg0[0], (String) arg0[1], strTmp);
			// Registered before start so a cancel during start-up can still stop it.
			synchronized (mThreadsList) {
				mThreadsList.add(multiDownload);
			}
			multiDownload.start();

			myHandler.sendMessage(myHandler.obtainMessage(6, "0%"));
			// Polls the percentage every 200 ms until it reaches 100 or bIndownload is cleared,
			// then sends 1 with the local path on completion or -2 otherwise.
			Thread tdDownload = new Thread(new Runnable() {
				public void run() {
					new Date().getTime();
					// poll the download progress until it completes or is cancelled
					while (multiDownload.getPercntInt() < 100 && bIndownload) {
						try {
							Thread.sleep(200);
							onProgressUpdate(multiDownload.getPercntInt());
						} catch (InterruptedException e) {
							// An interrupt sends -1, which MyHandler treats as unknown and
							// ignores.
							Message m1 = new Message();
							m1.what = -1;
							myHandler.sendMessage(m1);
						}
					}
					Message m = new Message();
					if (multiDownload.getPercntInt() == 100 && bIndownload) {
						m.what = 1;
						m.obj = strObj;
					} else {
						m.what = -2;
						dialog.dismiss();
					}
					myHandler.sendMessage(m);
				}
			});
			tdDownload.start();
			// Returns as soon as the threads start; the download outlives the task.
			return true;
		}
	}

	/**
	 * Created in onCreate, so it runs messages on the UI thread; background threads use it for
	 * every dialog, toast and row change.
	 */
	class MyHandler extends Handler {
		public void handleMessage(Message paramMessage) {
			switch (paramMessage.what) {
			default:
				break;
			case 1:
				if (dialog != null) {
					dialog.dismiss();
					Toast toast = Toast.makeText(RingLibraryActivity.this,
							R.string.tip_download_end, 2000);
					// 80 is Gravity.BOTTOM, so the toast appears at the bottom.
					toast.setGravity(80, 0, 0);
					toast.show();
					// A completed download leads to the scan and the set-as dialog.
					DownloadFinished();
				}
				break;
			case -2:
				dialog.dismiss();
				break;
			case 2:
				updateAdapter();
				break;
			case 3:
				if (mStreamingProgressDlg != null)
					mStreamingProgressDlg.show();
				break;
			case 4:
				if (mStreamingProgressDlg != null)
					mStreamingProgressDlg.dismiss();
				break;
			case 6:
				// Progress is shown only while bIndownload is set, so a late message after cancel
				// does not reopen the dialog.
				if (dialog != null && bIndownload) {
					dialog.setMessage("Loading " + paramMessage.obj);
					dialog.show();
				}
				break;
			case 7:
				if (dialog != null)
					dialog.dismiss();
				break;
				
			// Codes 8 and 9 swap one row's play and pause buttons, using the ViewHolder carried in
			// obj.
			case 8:
				synchronized(mLvRing)
				{
					ViewHolder localViewHolder = (ViewHolder) paramMessage.obj;
					localViewHolder.btn_pause.setVisibility(View.VISIBLE);
					localViewHolder.btn_play.setVisibility(View.GONE);
				}
				break;
			case 9:
				synchronized(mLvRing)
				{
					ViewHolder localViewHolder = (ViewHolder) paramMessage.obj;
					localViewHolder.btn_pause.setVisibility(View.GONE);
					localViewHolder.btn_play.setVisibility(View.VISIBLE);
				}
				break;
			}
			super.handleMessage(paramMessage);
		}

		private void dismissMyDialog() {
			sendEmptyMessage(7);
		}

		/**
		 * Sends code 1, which handleMessage treats as a finished download.
		 */
		private void notifyDataSetChanged() {
			Message localMessage = new Message();
			localMessage.what = 1;
			sendMessage(localMessage);
		}

		private void showMyDialog() {
			sendEmptyMessage(6);
		}

	}

	private MyHandler myHandler;

	/**
	 * Drops the old list, fetches the whole category through Protocals on the calling thread,
	 * recomputes the page count and resizes the list view to its rows.
	 */
	protected void getRings() {
		System.out.println("getrings......");
		if ((mList != null) && (mList.list.size() > 0))
			mList.list.clear();
		mList = Protocals.getInstance(mResources).getCategoryInfos(mCurURL);
		miPageTotal = calcTotalPages(mList.list.size());
		setListViewHeightBasedOnChildren(mLvRing);
	}

	/**
	 * Rows on the current page: 10, except on the last page when the count is not a multiple of
	 * 10; with 23 rings, page 2 gives 3 and page 0 gives 10.
	 */
	private int getSize() {
		if (mList != null) {
			if (mList.list.size() == 0)
				return 0;
			if ((miPageIndex >= miPageTotal - 1)
					&& (mList.list.size() % NUMPERPAGE != 0))
				return mList.list.size() % NUMPERPAGE;
			return NUMPERPAGE;
		}
		return 0;
	}

	/**
	 * Maps a page row to the full list: on page 2 row 3 gives 23, which is past 23 rings and
	 * returns null.
	 */
	private Object getElement(int iIndex) {
		if ((mList == null) || (iIndex < 0) || (iIndex >= NUMPERPAGE))
			return null;
		if (miPageIndex * NUMPERPAGE + iIndex >= mList.list.size())
			return null;
		return mList.list.get(miPageIndex * NUMPERPAGE + iIndex);
	}

	/**
	 * Shows 0% first, then picks the local folder by storage state and appends the URL's last
	 * segment, so ".../abc.mp3" becomes "/sdcard/ThirdRing/Audio/abc.mp3" when external storage is
	 * mounted.
	 */
	private void onDownload(String strParam) {
		myHandler.sendMessage(myHandler.obtainMessage(6, "0%"));
		QueryImgTask localQueryImgTask = new QueryImgTask();
		Object[] arrayOfString = new Object[3];
		arrayOfString[0] = strParam;
		String strMP3Local;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			strMP3Local = "/sdcard/ThirdRing/Audio/";
		} else {
			strMP3Local = "/data/ThirdRing/Audio/";
		}
		strMP3Local = strMP3Local
				+ strParam.substring(strParam.lastIndexOf('/') + 1);
		arrayOfString[1] = strMP3Local;
		int iThreadnum = 3;
		arrayOfString[2] = String.valueOf(iThreadnum);
		localQueryImgTask.execute(arrayOfString);
	}

	class MyAdapter extends BaseAdapter  {
		public MyAdapter() {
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

		/**
		 * Holder of the row bound last; the click listener compares clicked view ids with its
		 * buttons, which works for any row because each row is inflated from the same layout.
		 */
		private ViewHolder holder;

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(RingLibraryActivity.this)
							.inflate(R.layout.rings_library_item, null);
				holder.iv_img = (ImageView) convertView.findViewById(R.id.iv_ico);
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
				holder.btn_download = (ImageButton) convertView
							.findViewById(R.id.btn_download);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Protocals.CategoryInfo ring = (Protocals.CategoryInfo) getElement(position);
			// Past the end of the list the row keeps whatever a recycled view showed.
			if (ring != null) {
				holder.tv_title.setText(ring.strname);
				holder.tv_length.setText(mResources
							.getString(R.string.txt_fileduration)
							+ ": "
							+ ring.strduration + "s");
				holder.tv_size.setText(mResources
							.getString(R.string.txt_filesize) + ": "
							+ ring.strSize + "kb");
				
				// Listeners are rebuilt on each bind so they carry this row's holder and position.
				holder.btn_download.setOnClickListener(new buttonListener(holder, position));
				// Only the row in mCurPlayPos shows pause; every other row shows play.
				if (mCurPlayPos != position) {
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
		class buttonListener implements View.OnClickListener{
			private ViewHolder viewHolder;
			private int position;
			public buttonListener(ViewHolder vh, int pos){
				this.viewHolder = vh;
				this.position = pos;
			}

			public void onClick(View view) {
				int vid = view.getId();
				Log.v("newinfo", "____________ onClick  .vid = " + vid + " position = " + position);
				// Play marks the row, redraws it with a pause button, shows the streaming dialog
				// and starts playback on a background thread.
				if (vid == holder.btn_play.getId()) {
					mCurPlayPos = position;
					updateAdapter();
					Protocals.CategoryInfo ring = (Protocals.CategoryInfo) getElement(position);
					mStrCurFile = mResources.getString(R.string.url_root) + "/" + mList.strparentdir + "/" + ring.strname;
					updateView();
					myHandler.sendEmptyMessage(3);
					onPlay(viewHolder, position);
				} else if (vid == holder.btn_pause.getId()) {
					mCurPlayPos = -1;
					mLastPausePos = position;
					updateAdapter();
					updateView();
					onPause(viewHolder, position);
				} else if (vid == holder.btn_download.getId()) {
					mCurPlayPos = -1;
					mLastPausePos = -1;
					if (mMediaPlayer.isPlaying()) {
						mMediaPlayer.stop();
					}
					mMediaPlayer.reset();
					updateAdapter();
					Protocals.CategoryInfo ring = (Protocals.CategoryInfo) getElement(position);
					mStrCurFile = mResources.getString(R.string.url_root) + "/" + mList.strparentdir + "/" + ring.strname;
					onDownload(mStrCurFile);
				} 
			}
		}
	}

	/**
	 * Plays on a new thread because preparing a stream blocks; with no ring at that position it
	 * dismisses the dialog and posts an error toast to the UI thread.
	 */
	private void onPlay(final ViewHolder paramHolder, final int position) {
		new Thread(
			new Runnable() {
				public void run() {
					Protocals.CategoryInfo ring = (Protocals.CategoryInfo) getElement(position);
					if (ring != null)
						play(mResources.getString(R.string.url_root) + "/" + mList.strparentdir + "/" + ring.strname);
					else {
						myHandler.sendEmptyMessage(4);
						myHandler.post(new Runnable() {
							public void run() {
								Toast.makeText(RingLibraryActivity.this, "error", Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			}).start();

	}

	/**
	 * Message 9 swaps the row's buttons on the UI thread while the player pauses.
	 */
	private void onPause(final ViewHolder paramHolder, final int position) {
		Message msg = new Message();
		msg.what = 9;
		msg.obj = paramHolder;
		myHandler.sendMessage(msg);
		mMediaPlayer.pause();
	}

	/**
	 * Resumes without re-preparing when the row was the last paused: pausing row 2 and pressing
	 * its play continues; pressing play on row 5 clears the pause memory and loads the new URL.
	 */
	private void play(String strmp3) {
		System.out.println("play mp3=" + strmp3);
		if (mLastPausePos == mCurPlayPos) {
			myHandler.sendEmptyMessage(4);
			mMediaPlayer.start();
		} else {
			mLastPausePos = -1;
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
				mMediaPlayer.reset();
			}
			// The first preview starts the thread; later previews call run directly on onPlay's
			// background thread.
			if (myPlayThread == null) {
				myPlayThread = new MyPlayerThread();
				myPlayThread.setMP3(strmp3);
				myPlayThread.start();
			} else {
				myPlayThread.setMP3(strmp3);
				myPlayThread.run();
			}
		}
	}

	/**
	 * Measures each row unconstrained (0, 0 is UNSPECIFIED), sums heights and adds a divider
	 * between rows: 10 rows of 80 px with 1 px dividers give 809.
	 */
	public void setListViewHeightBasedOnChildren(ListView paramListView) {
		ListAdapter localListAdapter = paramListView.getAdapter();
		if (localListAdapter != null) {
			int locali = 0;
			for (int i = 0; i < localListAdapter.getCount(); i++) {
				View localView = localListAdapter.getView(i, null, paramListView);
				localView.measure(0, 0);
				locali = locali + localView.getMeasuredHeight();
			}
			ViewGroup.LayoutParams localLayoutParams = paramListView.getLayoutParams();
			localLayoutParams.height = (locali
					+ paramListView.getDividerHeight()
					* (-1 + localListAdapter.getCount()));
			paramListView.setLayoutParams(localLayoutParams);
		}
	}

	public void resetListView() {
		updateAdapter();
	}

	/**
	 * Rebuilds the same local path as DownloadFinished and lets RingUtil set it for the given
	 * RingtoneManager type.
	 */
	private boolean addAndSetRingtone(String strFile, int iType) {
		String strMP3;
		strMP3 = RingUtil.getRootPath() + "/ThirdRing/Audio/";
		strMP3 = strMP3
				+ strFile.substring(strFile.lastIndexOf('/') + 1);
		return RingUtil.setRingtone(this, strMP3, iType);
	}

	/**
	 * Inserts the file into MediaStore with flags chosen by type: 4 alarm, 2 notification and 1
	 * ringtone, the RingtoneManager TYPE values. An existing row for the same path is deleted
	 * first so no duplicate is left; any exception gives null.
	 */
	private Uri addRingtone_old(String paramString, int paramInt) {
		Uri uri2 = null;
		try {
			File file = new File(paramString);
			ContentValues localContentValues = new ContentValues();
			localContentValues.put(MediaStore.MediaColumns.DATA,
					file.getAbsolutePath());
			localContentValues.put(MediaStore.MediaColumns.TITLE, file.getName());
			localContentValues.put(MediaStore.MediaColumns.SIZE,
					Long.valueOf(file.length()));
			localContentValues.put("mime_type", "audio/mp3");
			if (paramInt == 4) {
				localContentValues.put("is_alarm", Boolean.valueOf(true));
				localContentValues.put("is_notification", Boolean.valueOf(false));
				localContentValues.put("is_ringtone", Boolean.valueOf(false));
				localContentValues.put("is_music", Boolean.valueOf(false));
			} else if (paramInt == 2) {
				localContentValues.put("is_alarm", Boolean.valueOf(false));
				localContentValues.put("is_notification", Boolean.valueOf(true));
				localContentValues.put("is_ringtone", Boolean.valueOf(false));
				localContentValues.put("is_music", Boolean.valueOf(false));
			} else if (paramInt == 1) {
				localContentValues.put("is_alarm", Boolean.valueOf(false));
				localContentValues.put("is_notification", Boolean.valueOf(false));
				localContentValues.put("is_ringtone", Boolean.valueOf(true));
				localContentValues.put("is_music", Boolean.valueOf(false));
			}
			Uri localUri1 = MediaStore.Audio.Media.getContentUriForPath(file
					.getAbsolutePath());
			String str = file.getAbsolutePath();
			getContentResolver().delete(localUri1,
					"_data=?", new String[] { str });

			Uri localUri2 = getContentResolver().insert(localUri1,
					localContentValues);
			uri2 = localUri2;
		} catch (Exception localException) {

		}
		return uri2;
	}
	
	
	/**
	 * Turns the remote URL into the local path of the downloaded file before the contact lookup.
	 */
	private void setContactRingtoneEx(String strFile){
		Log.v("newinfo", "strFile = " + strFile);
		
		String strMP3 = RingUtil.getRootPath() + "/ThirdRing/Audio/";
		strMP3 = strMP3 + strFile.substring(strFile.lastIndexOf('/') + 1);
		Log.v("newinfo", "strMP3 = " + strMP3);
		setContactRingtone(strMP3);
	}
	// looks up the media id under the "/mnt"-prefixed path first, then under the plain path
	private void setContactRingtone(String strFile) {
		Log.v("newinfo", "strFile = " + strFile);
		Intent localIntent = new Intent();
		// The id is read from column 0 of the matched row and appended to the external audio URI,
		// which ChooseContactActivity receives as intent data.
		Cursor localCursor1 = getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "_data=?",
				new String[] { "/mnt" + strFile }, null);
		if (localCursor1.getCount() > 0) {
			localCursor1.moveToFirst();
			int i = localCursor1.getInt(0);
			localCursor1.close();
			Uri localUri = Uri.withAppendedPath(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + i);
			localIntent.setData(localUri);
			localIntent.setClass(this, ChooseContactActivity.class);
			startActivity(localIntent);
		} else {
			localCursor1.close();
			Cursor localCursor2 = getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "_data=?",
					new String[] { strFile }, null);
			if (localCursor2.getCount() > 0) {
				localCursor2.moveToFirst();
				int j = localCursor2.getInt(0);
				localCursor2.close();
				Uri localUri1 = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						"" + j);
				localIntent.setData(localUri1);
				localIntent.setClass(this, ChooseContactActivity.class);
				startActivity(localIntent);
			} else {
				// With neither path indexed, the scanner may not have finished, so the user is
				// asked to try again.
				localCursor2.close();
				String strMsg = "File synconization ongoing and please try again!";
				Toast localToast = Toast.makeText(this, strMsg, Toast.LENGTH_LONG);
				localToast.show();
			}
		}
	}
	

	/**
	 * Same lookup as setContactRingtone, but a missing file also reopens the set-as dialog.
	 */
	private void setContactRingtone1(String strFile) {
		Log.v("ringlib", "strFile = " + strFile);
		Intent localIntent = new Intent();
		Cursor localCursor1 = getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "_data=?",
				new String[] { "/mnt" + strFile }, null);
		if (localCursor1.getCount() > 0) {
			localCursor1.moveToFirst();
			int i = localCursor1.getInt(0);
			localCursor1.close();
			Uri localUri = Uri.withAppendedPath(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + i);
			localIntent.setData(localUri);
			localIntent.setClass(this, ChooseContactActivity.class);
			startActivity(localIntent);
		} else {
			localCursor1.close();
			Cursor localCursor2 = getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "_data=?",
					new String[] { strFile }, null);
			if (localCursor2.getCount() > 0) {
				localCursor2.moveToFirst();
				int j = localCursor2.getInt(0);
				localCursor2.close();
				Uri localUri1 = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						"" + j);
				localIntent.setData(localUri1);
				localIntent.setClass(this, ChooseContactActivity.class);
				startActivity(localIntent);
			} else {
				localCursor2.close();
				String strMsg = "File synconization ongoing and please try again!";
				Toast localToast = Toast.makeText(this, strMsg, Toast.LENGTH_LONG);
				localToast.show();
				startdialog();
			}
		}
	}

	/**
	 * Back stops downloads and playback before the default handling closes the activity.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
				stopAllThreads();
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.stop();
				}
				mMediaPlayer.reset();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Opens MyLibrary with ACTION_SEARCH instead of the system search, and returns true to consume
	 * the request.
	 */
	public boolean onSearchRequested() {
    	Intent i =new Intent();
    	i.setClass(this, MyLibrary.class);
    	i.setAction(Intent.ACTION_SEARCH);
	    startActivity(i);
		return true;
    }

	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 1 is what onOptionsItemSelected maps to search.
		menu.add(0, 1, 1, R.string.btn_search)
			.setIcon(R.drawable.search);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
		super.onOptionsItemSelected(paramMenuItem);
		switch (paramMenuItem.getItemId()) {
		case 1:
			onSearchRequested();
			break;
		default:
			break;
		}

		return true;
	}

	/**
	 * Caches a row's views; stored as the row's tag and reused when the view is recycled.
	 */
	public final class ViewHolder {
		public ImageView iv_img;
		public TextView tv_title;
		public TextView tv_length;
		public TextView tv_size;
		public ImageButton btn_play;
		public ImageButton btn_download;
		public ImageButton btn_pause;
	}

}
