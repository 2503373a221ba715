/*
 * Shows one remote ring category as a paged list of ten rows. Each row can be streamed through one
 * shared MediaPlayer, or downloaded with MultiDownloadNew threads and then set as ringtone, alarm,
 * notification or contact ring. onCreate reads the category from the "currentdir" extra and wires
 * the views in initView, then loads data through LocalRunnable → refreshListView (getRings, then
 * updateView, then updateAdapter). MyAdapter exposes only the current page's slice through getSize
 * and getElement, driven by miPageIndex. Playback and download state live in shared fields, and
 * background threads reach the UI by posting numbered messages to MyHandler.
 */
package com.solsaren.FnySMS;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import com.ralvilin.util.Protocals.CategoryInfo;
import com.ralvilin.util.Protocals.MyInfo;
import com.ralvilin.util.RingUtil;
import com.solsaren.EffectCar.ChooseContactActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class RingLibraryActivity extends Activity
{
	/**
	 * Page size used by calcTotalPages, getSize and getElement alike, so changing it repaginates
	 * all three consistently.
	 */
	private static final int NUMPERPAGE = 10;
	private ListView mLvRing;
	private ProgressDialog dialog; 
	/**
	 * Shown by message 3 when a row's play button is pressed, and dismissed by message 4 on full
	 * buffering, playback completion, the Stop button or a later resume.
	 */
	private ProgressDialog mStreamingProgressDlg;//下载对话框

	private ImageButton mBtnPrev_top, mBtnNext_top;
	private ImageButton mBtnPrev_bottom,mBtnNext_bottom;
	/**
	 * Holds the running downloads so they can be cancelled; stopAllThreads casts every element to
	 * MultiDownloadNew, so only those may be added.
	 */
	private ArrayList<Thread> mThreadsList = new ArrayList<Thread>();
	/**
	 * Set true when a download starts and cleared by the download dialog's cancel button; the
	 * polling loop exits when it turns false, and message 6 only shows the dialog while it is
	 * true.
	 */
	private boolean bIndownload = false;
	private Resources mResources;
	
	/**
	 * Zero-based index of the visible page; updateView clamps it after every change.
	 */
	private int miPageIndex = 0;
	private int miPageTotal = 0;
	private MyAdapter mAdapter = new MyAdapter();
	private MyPlayerThread myPlayThread;
	/**
	 * One player shared by every row: stopped and reset on page changes, on download and in
	 * onStop, and released in onDestroy.
	 */
	private MediaPlayer mMediaPlayer = new MediaPlayer();
	private LocalRunnable runnable = new LocalRunnable();
	
	/**
	 * False until the first onResume, which only sets it, because onCreate has already loaded the
	 * list; every later resume reloads it.
	 */
	private boolean mbResume = false;
	/**
	 * Page-relative row (0 to 9) that was last paused, or -1; play() resumes instead of reloading
	 * when this equals mCurPlayPos.
	 */
	private int mLastPausePos = -1;
	/**
	 * Page-relative row currently showing the pause icon, or -1. For example, pausing row 3 gives
	 * cur -1 and last 3; pressing play on row 3 then sets cur to 3, so the two match and play()
	 * just resumes.
	 */
	private int mCurPlayPos = -1;
	
	/**
	 * Remote URL of the ring last played or downloaded; the download-finished path and the set-as
	 * dialog use only its last path segment.
	 */
	private String mStrCurFile;
	private String mCurURL;
	/**
	 * Null until the first getRings; updateView dereferences it, so it must not run before a load.
	 */
	private MyInfo mList = null;
	
	private MyHandler myHandler = new MyHandler();
	
	private AdView adView = null;
	private AdView adView1 = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rings_library);
		
		// Create the adView
	    adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID_TOP");
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.gridview_layout_top);
        layout.addView(adView);
        // Initiate a generic request to load it with an ad
        // 指定广告
        adView.loadAd(new AdRequest());

        // Create the adView
        adView1 = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID_BOTTOM");
        RelativeLayout layout1 = (RelativeLayout) findViewById(R.id.gridview_layout_bot);
        layout1.addView(adView1);

        // Initiate a generic request to load it with an ad
        // 指定广告
        adView1.loadAd(new AdRequest());
        
        mResources = getResources();
        // The launching intent must carry extras with "currentdir"; getExtras() returns null when
        // there are none, and this line then throws.
        mCurURL = getIntent().getExtras().getString("currentdir");
        System.out.println("mCurURL=" + mCurURL);

        // Must run before the first load, because refreshListView uses the list view, its adapter
        // and the page buttons.
        initView();
        
        Animation animation = null;
        AnimationSet animationSet = new AnimationSet(true);
        animation = new AlphaAnimation(0, 1);
        animation.setDuration(100);
        animationSet.addAnimation(animation);
        // Slides the list down from one of its own heights above its place; only this translate is
        // passed to startAnimation, so it runs over 1500 ms.
        animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
                -1, Animation.RELATIVE_TO_SELF, 0);
        animation.setDuration(1500);
        animationSet.addAnimation(animation);
        findViewById(R.id.lv_rings).startAnimation(animation);
        
		// run() executes synchronously on the UI thread; any exception from the first load shows
		// an error toast, leaving whatever state getRings reached.
		try {
			runnable.run();
		} catch(Exception e) {
			Toast.makeText(this, "error", Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	protected void onDestroy()
	{
		bIndownload = false;
		stopAllThreads();
		dialog.dismiss();
		// Stops only an active playback; after release the player must not be touched again.
		if ( mMediaPlayer.isPlaying())
			mMediaPlayer.stop();

		mMediaPlayer.release();
		adView.destroy();
		adView1.destroy();
		super.onDestroy();
	}
	
	protected void onStop()
	{
		super.onStop();
		// Returns the player to idle so that a return to the screen starts with no stream loaded.
		if ( mMediaPlayer != null)
		{
			if ( mMediaPlayer.isPlaying())
				mMediaPlayer.stop();
			mMediaPlayer.reset();
			mCurPlayPos = -1;
			mLastPausePos = -1;
		}
	}
	protected void onResume() {
		// On a return to the screen, reloads the category and dismisses any streaming dialog left
		// open when the activity stopped.
		if ( mbResume )
		{
			try {
				runnable.run();
			} catch(Exception e) {
				Toast.makeText(this, "error", Toast.LENGTH_SHORT).show();
			}
			myHandler.sendEmptyMessage(4);
		}
		else
			mbResume = true;
		super.onResume();
	}
	
	/**
	 * The order matters: getRings sets mList and miPageTotal, updateView clamps the page and
	 * toggles buttons using them, and only then are the rows redrawn.
	 */
	protected synchronized void refreshListView() {
		getRings();
		updateView();
		updateAdapter();
	}
	
	private void initView()
	{
		mBtnPrev_top = (ImageButton) findViewById(R.id.btn_prev);
		mBtnNext_top = (ImageButton) findViewById(R.id.btn_next);
		mBtnPrev_bottom = (ImageButton) findViewById(R.id.btn_prev1);
		mBtnNext_bottom = (ImageButton) findViewById(R.id.btn_next1);
		mLvRing = (ListView) findViewById(R.id.lv_rings);
		
		// Set before the first getRings, so setListViewHeightBasedOnChildren finds an adapter to
		// measure.
		mLvRing.setAdapter(mAdapter);

		// Each paging button first stops playback and clears both positions, because those
		// positions are relative to the page being left. It then refetches the whole category
		// before showing the new page, and updateView pulls the index back if it ran past the end.
		mBtnPrev_top.setOnClickListener(new OnClickListener()
		{

			public void onClick(View arg0)
			{
				if ( mMediaPlayer.isPlaying())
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

		mBtnNext_top.setOnClickListener(new OnClickListener()
		{

			public void onClick(View arg0)
			{
				if ( mMediaPlayer.isPlaying())
					mMediaPlayer.stop();
				mMediaPlayer.reset();
				mCurPlayPos  = -1;
				mLastPausePos = -1;
				miPageIndex++;
				getRings();
				updateView();
				updateAdapter();
			}
		});

		mBtnPrev_bottom.setOnClickListener(new OnClickListener()
		{

			public void onClick(View arg0)
			{
				if ( mMediaPlayer.isPlaying())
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

		mBtnNext_bottom.setOnClickListener(new OnClickListener()
		{

			public void onClick(View arg0)
			{
				if ( mMediaPlayer.isPlaying())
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
		
		mLvRing.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView arg0, View arg1,
					int arg2, long arg3) {

				
			}
		});
		
		// Download progress dialog; its cancel clears bIndownload so the polling thread ends and
		// posts -2, and it stops every registered download thread.
		dialog = new ProgressDialog(this); 
		dialog.setButton(getString(R.string.btn_cancel),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						bIndownload = false;
						stopAllThreads();
						
					}
				});
		
		mStreamingProgressDlg = new ProgressDialog(this);
		mStreamingProgressDlg.setTitle(R.string.mStreaming_title);
		mStreamingProgressDlg.setMessage(getString(R.string.mStreaming_message));
		mStreamingProgressDlg.setIndeterminate(true);
		mStreamingProgressDlg.setCancelable(true);
		// Stopping a stream clears both positions so that every row shows its play icon again.
		// Message 4 dismisses the streaming dialog itself.
		mStreamingProgressDlg.setButton(getString(R.string.stop),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mCurPlayPos = -1;
						mLastPausePos = -1;
						if ( mMediaPlayer.isPlaying())
							mMediaPlayer.stop();
						mMediaPlayer.reset();
						myHandler.sendEmptyMessage(4);
						updateAdapter();
						
					}

				});
		
		// Reset on completion returns the player to idle, so the next play can set a new data
		// source; clearing the positions flips the finished row back to its play icon.
		mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
			
			public void onCompletion(MediaPlayer mp) 
			{
				try
				{
					myHandler.sendEmptyMessage(4);
					mCurPlayPos = -1;
					mLastPausePos = -1;
					mMediaPlayer.reset();
					updateAdapter();
				}
				catch(Exception e)
				{ }
			}
		});
		
		mMediaPlayer.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {
			
			public void onBufferingUpdate(MediaPlayer mp, int percent) 
			{
				// At 100 percent the stream is fully buffered, so the "streaming" dialog is taken
				// down even though playback continues.
				if (percent == 100 )
					myHandler.sendEmptyMessage(4);
			}
		});
	}

	private void updateAdapter()
	{
		mAdapter.notifyDataSetChanged();
	}

	private void updateView()
	{
		Log.e("zxl", "curpageindex="+miPageIndex + ", totalpageindex="+miPageTotal + ", size=" + mList.list.size());
		
		// Steps back only one page, so it assumes the index is at most one past the end. For
		// example, total 3 and index 3 give index 2; with an empty list (total 0), index 0 stays
		// 0, and getSize then reports 0 rows.
		if (miPageIndex >= miPageTotal && miPageIndex > 0)
		{
			miPageIndex--;
		}

		if (miPageIndex <= 0)
		{
			mBtnPrev_top.setVisibility(View.GONE);
			mBtnPrev_bottom.setVisibility(View.GONE);

		}
		else
		{
			mBtnPrev_top.setVisibility(View.VISIBLE);
			mBtnPrev_bottom.setVisibility(View.VISIBLE);
		}

		// Next is hidden on the last page; when the total is 0 both conditions hold and both
		// buttons are hidden.
		if (miPageIndex >= (miPageTotal - 1))
		{
			mBtnNext_top.setVisibility(View.GONE);
			mBtnNext_bottom.setVisibility(View.GONE);

		}
		else
		{
			mBtnNext_top.setVisibility(View.VISIBLE);
			mBtnNext_bottom.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Ceiling division of the item count by NUMPERPAGE: 25 gives 2 remainder 5, so 3 pages; 20
	 * gives exactly 2; 0 gives 0.
	 */
	private int calcTotalPages(int paramInt)
	{
		int i = paramInt / NUMPERPAGE;

		if ((paramInt % NUMPERPAGE) != 0)
		{
			i++;
		}

		return i;
	}

	public void stopAllThreads()
	{
		// Only threads still alive are told to stop, but the list is cleared of all of them, so
		// finished downloads are dropped too.
		synchronized (mThreadsList)
		{
			for (int i = 0; i < mThreadsList.size(); i++)
			{
				MultiDownloadNew t = (MultiDownloadNew) mThreadsList.get(i);
				if (t != null && t.isAlive())
				{
					t.stopRun();
				}

			}

			mThreadsList.clear();
		}

	}
	
	public void DownloadFinished()
	{
		// Rebuilds the local file path from the URL's last segment; for example ".../abc/song.mp3"
		// becomes root + "/ThirdRing/Audio/song.mp3".
		String strMP3 = RingUtil.getRootPath() + "/ThirdRing/Audio/";
		strMP3 += mStrCurFile.substring(mStrCurFile.lastIndexOf('/') + 1);
		Uri scannerUri = Uri.parse("file://"+strMP3);
		
		// Asks the media scanner to index the new file; setContactRingtone later looks it up in
		// MediaStore and finds nothing until this indexing has happened.
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scannerUri));
		startdialog();
		
	}
	
	private void startdialog()
	{
			String title = getResources().getString(R.string.title_download_end);
			
			
			Builder builder = new AlertDialog.Builder(this)
			.setTitle(title);
			
			CharSequence[] items = new CharSequence[]
			{
					getResources().getString(R.string.menu_ringtone),
					getResources().getString(R.string.menu_alarm),
					getResources().getString(R.string.menu_notification),
					getResources().getString(R.string.menu_contact_ring)
			};
			
			
			// The type codes follow the order of the items: ringtone 1, alarm 4, notification 2.
			// The contact entry takes the separate contact-picker path instead.
			builder.setItems(items, new DialogInterface.OnClickListener()
			{
				
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case 0:
						{
							addAndSetRingtone(mStrCurFile, RingtoneManager.TYPE_RINGTONE);						
							break;
						}
						case 1:
						{
							addAndSetRingtone(mStrCurFile, RingtoneManager.TYPE_ALARM);
							break;
						}
						case 2:
						{
							addAndSetRingtone(mStrCurFile, RingtoneManager.TYPE_NOTIFICATION);
							break;
						}
						case 3:
						{
							setContactRingtoneEx(mStrCurFile);
							break;
						}	
					}
					
				}

			});
			
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
	}
	
	protected void getRings()
	{
		System.out.println("getrings......");
		
		// Empties the old list before the reference is replaced by the fresh result.
		if(mList!= null && mList.list.size() >0) {
			mList.list.clear();
		}
		
		mList = Protocals.getInstance(mResources).getCategoryInfos(mCurURL);
		// The page total is recomputed on every load, so a category that shrank is handled by the
		// clamp in updateView.
		miPageTotal = calcTotalPages(mList.list.size());
		
		// Measures with the new mList but the old page index, which updateView may still change
		// afterwards.
		setListViewHeightBasedOnChildren(mLvRing);
	}

	
	/**
	 * Rows on the current page: 0 for an empty list, NUMPERPAGE for any page before the last, and
	 * on the last page the remainder, or a full page when the count divides evenly. For example,
	 * 23 items give 10, 10 and 3.
	 */
	private int getSize()
	{
		int returnValue = 0;
		
		if (mList != null)
		{
			if ( mList.list.size() ==0)
				returnValue = 0;
			else if (miPageIndex >= (miPageTotal - 1))
			{
				if (mList.list.size() % NUMPERPAGE != 0)
				{
					returnValue = (mList.list.size() % NUMPERPAGE);
				}
				else
				{
					returnValue = NUMPERPAGE;
				}
			}
			else
			{
				returnValue = NUMPERPAGE;
			}
		}

		return returnValue;
	}

	/**
	 * Maps a page-relative position to an absolute list index as page * NUMPERPAGE + position, for
	 * example page 2 row 1 gives 21. It returns null for positions outside 0 to 9 or past the
	 * list's end.
	 */
	private Object getElement(int paramInt)
	{
		Object returnValue = null;

		if ( mList != null) 
		{
			if ((paramInt >= 0) && (paramInt < NUMPERPAGE))
			{
				if ((miPageIndex * NUMPERPAGE) + paramInt < mList.list.size())
				{
					returnValue = mList.list.get((miPageIndex * NUMPERPAGE)
							+ paramInt);
				}

			}
		}

		return returnValue;
	}

	/**
	 * Arguments are {remote URL, local target path, thread count as a string}. doInBackground
	 * returns at once; the real work runs in MultiDownloadNew and in a polling thread.
	 */
	class QueryImgTask extends AsyncTask
	{
		/**
		 * This is a plain int overload, not AsyncTask's varargs callback; the polling thread calls
		 * it directly with the current percent and turns it into a message 6 such as "42%".
		 */
		protected void onProgressUpdate(int i)
		{
			if ( !bIndownload)
				dialog.dismiss();
			else {
				Message m = new Message();
				m.what = 6;
				m.obj = (i + "%");
				myHandler.sendMessageDelayed(m, 0);
			}
		}

		@Override
		protected Object doInBackground(Object[] arg0)
		{
			bIndownload = true;
			String bookFolderTMP;
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
				bookFolderTMP = "/sdcard/ThirdRing/tmp/";
			else
				bookFolderTMP = "/data/ThirdRing/tmp/";
			// Must hold a decimal number or parseInt throws; onDownload always passes "3".
			final int startThread = Integer.parseInt((String) arg0[2]);

			System.out.println((String) arg0[0]);
			System.out.println((String) arg0[1]);
			System.out.println(bookFolderTMP);
			String strObj = (String) arg0[1];
			final MultiDownloadNew multiDownload = new MultiDownloadNew(
					startThread, (String) arg0[0], (String) arg0[1],
					bookFolderTMP);
			// Registered before start so that a cancel during startup still reaches this download.
			synchronized (mThreadsList)
			{
				mThreadsList.add(multiDownload);
			}
			
			multiDownload.start();
			myHandler.sendMessage(myHandler.obtainMessage(6, "0%"));
			
			final String str = strObj;
			Thread tdDownload = new Thread(new Runnable()
			{

				public void run()
				{
					Date d1 = new Date();
					long y = d1.getTime();

					// Polls every 200 ms until the download reports 100 or the user cancels. An
					// interrupt posts message -1, which MyHandler has no case for.
					while (multiDownload.getPercntInt() < 100 && bIndownload)
					{
						try
						{
							Thread.sleep(200);

							onProgressUpdate(multiDownload.getPercntInt());

						}
						catch (InterruptedException e)
						{
							Message m1 = new Message();
							m1.what = -1;
							myHandler.sendMessage(m1);
						}
					}

					Message m = new Message();
					// Success needs both completion and no cancel. Success posts 1, which shows
					// the finish toast and the set-as dialog; anything else posts -2 to close the
					// dialog.
					if (multiDownload.getPercntInt() == 100 && bIndownload)
					{
						m.what = 1;
						m.obj = str;
					}
					else
					{
						m.what = -2;
						dialog.dismiss();
					}
					myHandler.sendMessage(m);
				}
			});

			tdDownload.start();
			return true;
		}
	}

	private void onDownload(String strURL) {
		myHandler.sendMessage(myHandler.obtainMessage(6, "0%"));

		String strMP3Local;
		int iThreadnum = 3;
		QueryImgTask task = new QueryImgTask();
        if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			strMP3Local = "/sdcard/ThirdRing/Audio/";
		}
		else {
			strMP3Local = "/data/ThirdRing/Audio/";
		}
        
        // The local file keeps the URL's last path segment as its name.
        strMP3Local += strURL.substring(strURL.lastIndexOf('/') + 1);
		
		task.execute(strURL,strMP3Local, String.valueOf(iThreadnum));

	}
	
	private void onPlay(final ViewHolder viewhold, final int position)
	{
		// Runs on a new thread so that play(), which may prepare a remote stream synchronously,
		// does not block the UI thread.
		new Thread(new Runnable()
		{
			public void run()
			{
				CategoryInfo ring = (CategoryInfo) getElement(position);

				if (ring != null)
				{	
						// The stream URL is url_root / the list's parent directory / the ring
						// name, the same form stored in mStrCurFile.
						play(mResources.getString(R.string.url_root) +"/"+ mList.strparentdir + "/" + ring.strname);
				}
				else {
					myHandler.sendEmptyMessage(4);
					myHandler.post(new Runnable()
					{
						public void run()
						{
							Toast.makeText(RingLibraryActivity.this, "error", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}
	
	private void onPause(final ViewHolder viewhold, final int position)
	{
			// Message 9 swaps this row's icons back to play on the UI thread; the caller has
			// already set mLastPausePos so the next play on this row resumes.
			Message msg = new Message();
			msg.what = 9;
			msg.obj = viewhold;
			myHandler.sendMessage(msg);
			mMediaPlayer.pause();
	}

	private void play(String strmp3)
	{
		System.out.println("play mp3="+strmp3);
		// Equal positions mean the same row was paused, so playback resumes where it stopped
		// without reloading the stream.
		if (mLastPausePos == mCurPlayPos)
		{
			myHandler.sendEmptyMessage(4);
			mMediaPlayer.start();
		}
		else
		{
			mLastPausePos = -1;
			if ( mMediaPlayer.isPlaying())
			{
				mMediaPlayer.stop();
				mMediaPlayer.reset();
			}
			// A Java Thread can be started only once, so later plays call run() directly, which
			// executes the load on the calling onPlay thread.
			if ( myPlayThread == null)
			{
				myPlayThread = new MyPlayerThread();
				myPlayThread.setMP3(strmp3);
				myPlayThread.start();
			}
			else {
				myPlayThread.setMP3(strmp3);
				myPlayThread.run();
			}
		}
	}
	
	/**
	 * Sums each row's height measured unconstrained, plus one divider between each pair of rows;
	 * for example, 10 rows of 80 px with a 1 px divider give 809 px. This lets the list show all
	 * rows at full height inside its parent.
	 */
	public void setListViewHeightBasedOnChildren(ListView listview) {
		ListAdapter adapter = listview.getAdapter();
		if (adapter == null) {
			return;
		}

		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View listItem = adapter.getView(i, null, listview);
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = listview.getLayoutParams();
		params.height = totalHeight + (listview.getDividerHeight() * (adapter
				.getCount() - 1));
		listview.setLayoutParams(params);
	}

	/**
	 * Redraws the current rows only; it does not reload data or change the page.
	 */
	public void resetListView()
	{
		updateAdapter();
	}
	
	/**
	 * Maps the URL to the downloaded file under root/ThirdRing/Audio/ and hands it to RingUtil
	 * with the type chosen in the dialog.
	 */
	private boolean addAndSetRingtone(String strFile, int type) {
		String strMP3 = RingUtil.getRootPath() + "/ThirdRing/Audio/";
		strMP3 += strFile.substring(strFile.lastIndexOf('/') + 1);
		
		return RingUtil.setRingtone(this, strMP3, type);
	}

	private Uri addRingtone_old(String strFile, int type) {
		
		Uri uri = null;
		
		try {
			File k = new File(strFile);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, k.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, k.getName());
			values.put(MediaStore.MediaColumns.SIZE, k.length());
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
			if(type == RingtoneManager.TYPE_ALARM) {
				values.put(MediaStore.Audio.Media.IS_ALARM, true);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
				values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
				values.put(MediaStore.Audio.Media.IS_MUSIC, false);
								
			} else if(type == RingtoneManager.TYPE_NOTIFICATION) {
				values.put(MediaStore.Audio.Media.IS_ALARM, false);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
				values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
				values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			} else if (type == RingtoneManager.TYPE_RINGTONE) {
				values.put(MediaStore.Audio.Media.IS_ALARM, false);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
				values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
				values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			}

			Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(k.getAbsolutePath());

			// 先删除已经有的
			String name = k.getAbsolutePath();
			this.getContentResolver().delete(contentUri,
					MediaStore.MediaColumns.DATA + "=?", new String[]{ name });

			uri = getContentResolver().insert(contentUri, values);
						
		} catch (Exception ex) {
		}
		
		return uri;
	}
	
	/**
	 * Turns the URL into the local downloaded path before the MediaStore lookup.
	 */
	private void setContactRingtoneEx(String strFile) 
	{

		Log.v("newinfo", "strFile = " + strFile);
		String strMP3 = RingUtil.getRootPath() + "/ThirdRing/Audio/";
		strMP3 += strFile.substring(strFile.lastIndexOf('/') + 1);
		
		Log.v("newinfo", "strMP3 = " + strMP3);
		
		setContactRingtone(strMP3);
	}
	
	private void setContactRingtone(String strFile) 
	{
				
		Log.v("newinfo", "strFile = " + strFile);
		Intent intent = new Intent();
		// Tries the path with "/mnt" prepended first, then the path as given, covering both forms
		// the file may be indexed under. Column 0 of the row is taken as its id.
		Cursor ringcursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Media.DATA + "=?", new String[]{ "/mnt" + strFile }, null);
		Uri uri = null;
		int currentringtoneRowId;
		if(ringcursor.getCount() > 0)
		{
			ringcursor.moveToFirst();
			currentringtoneRowId = ringcursor.getInt(0);
			ringcursor.close();
			uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ""+currentringtoneRowId);
			intent.setData(uri);
			intent.setClass(this, ChooseContactActivity.class);
			// The picker receives the ring's content URI as intent data.
			startActivity(intent);  
		}
		else
		{			
			ringcursor.close();
			ringcursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Media.DATA + "=?", new String[]{  strFile }, null);
			if(ringcursor.getCount() > 0)
			{
				ringcursor.moveToFirst();
				currentringtoneRowId = ringcursor.getInt(0);
				ringcursor.close();
				uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ""+currentringtoneRowId);
				intent.setData(uri);
				intent.setClass(this, ChooseContactActivity.class);
				startActivity(intent);   
			}
			else
			{
				// Reached when the scanner has not indexed the file yet, so a retry later can
				// succeed.
				ringcursor.close();
				String info = "File synconization ongoing and please try again!";
				Toast.makeText(this, info, Toast.LENGTH_LONG).show();
			}
		}
	}
	private void setContactRingtone1(String strFile) 
	{
				
		Log.v("zxl", "strFile = " + strFile);
		Intent intent = new Intent();
		Cursor ringcursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Media.DATA + "=?", new String[]{ "/mnt" + strFile }, null);
		Uri uri = null;
		int currentringtoneRowId;
		if(ringcursor.getCount() > 0)
		{
			ringcursor.moveToFirst();
			currentringtoneRowId = ringcursor.getInt(0);
			ringcursor.close();
			uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ""+currentringtoneRowId);
			intent.setData(uri);
			intent.setClass(this, ChooseContactActivity.class);
			startActivity(intent);  
		}
		else
		{			
			ringcursor.close();
			ringcursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Media.DATA + "=?", new String[]{  strFile }, null);
			if(ringcursor.getCount() > 0)
			{
				ringcursor.moveToFirst();
				currentringtoneRowId = ringcursor.getInt(0);
				ringcursor.close();
				uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ""+currentringtoneRowId);
				intent.setData(uri);
				intent.setClass(this, ChooseContactActivity.class);
				startActivity(intent);   
			}
			else
			{
				ringcursor.close();
				String info = "File synconization ongoing and please try again!";
				Toast.makeText(this, info, Toast.LENGTH_LONG).show();
				startdialog();
			}
		}
	}
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{

		// Back cancels downloads and playback before the default handling closes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			stopAllThreads();
			if ( mMediaPlayer.isPlaying())
				mMediaPlayer.stop();
			mMediaPlayer.reset();
		}

		return super.onKeyDown(keyCode, event);
	}

	
	/**
	 * Search opens MyLibrary with ACTION_SEARCH instead of the system search UI; returning true
	 * marks it handled.
	 */
	public boolean onSearchRequested()
	{
		Intent intent = new Intent();
		intent.setClass(this, MyLibrary.class);
		intent.setAction(Intent.ACTION_SEARCH);
		startActivity(intent);
		return true;
	}
	
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Item id 1 is the id matched in onOptionsItemSelected.
		menu.add(0, 1, 1, R.string.btn_search).setIcon(R.drawable.search);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) 
	{			
		
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {	
		case 1:
			this.onSearchRequested();
			break;
		}		
		
		return true;
	}
	
	/**
	 * Created with the activity on the UI thread, so it binds to the main looper; background
	 * threads post numbered messages here for all dialog and view changes. -2 and 7 dismiss the
	 * download dialog, 1 finishes a download, 2 refreshes rows, 3 and 4 show or hide the streaming
	 * dialog, 6 updates the download progress, and 8 and 9 swap a row's icons.
	 */
	class MyHandler extends Handler
	{
		/**
		 * Message 7 closes the download dialog.
		 */
		private void dismissMyDialog()
		{
			sendEmptyMessage(7);
		}

		
		private void notifyDataSetChanged()
		{
			Message localMessage = new Message();
			localMessage.what = 1;
			sendMessage(localMessage);
		}

		/**
		 * Message 6 without text; the dialog appears only while bIndownload is true.
		 */
		private void showMyDialog()
		{
			sendEmptyMessage(6);
		}
		
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case -2:
				{
					dialog.dismiss();
					break;
				}
				case 1:
				{
					// Completion runs only once the dialog exists; it dismisses it, toasts, then
					// scans the file and offers the set-as choices.
					if ( dialog != null)
					{
						dialog.dismiss();
						Toast toast = Toast.makeText(RingLibraryActivity.this, R.string.tip_download_end, 2000);
						toast.setGravity(Gravity.BOTTOM, 0, 0);
						toast.show();
						DownloadFinished();
					}					
					break;
				}
				case 2:
				{
					updateAdapter();
					break;
				}
				
				case 3://正在下载...
				{
					if( mStreamingProgressDlg !=null )
						mStreamingProgressDlg.show();
					break;
				}
				case 4:
				{
					if( mStreamingProgressDlg !=null )
						mStreamingProgressDlg.dismiss();
					break;
				}
				case 6:
				{
					if ( dialog != null && bIndownload)
					{
						// obj carries the progress text built in onProgressUpdate.
						dialog.setMessage("Loading " +msg.obj);
						dialog.show();
					}
					
					break;
				}
				case 7:
				{
					if ( dialog != null)
					{
						dialog.dismiss();
					}
					break;
				}
				case 8:
					synchronized(mLvRing)
					{
					 // obj must be the ViewHolder of the row whose icons are being swapped.
					 ViewHolder vh =(ViewHolder) msg.obj;
					 vh.btn_pause.setVisibility(View.VISIBLE);
					 vh.btn_play.setVisibility(View.GONE);
					}
					break;
				case 9:
					synchronized(mLvRing)
					{
					 ViewHolder vh =(ViewHolder) msg.obj;
					 vh.btn_pause.setVisibility(View.GONE);
					 vh.btn_play.setVisibility(View.VISIBLE);
					}
					break;
			}
			super.handleMessage(msg);
		}
	}
	/**
	 * Calling run() executes the refresh on the caller's thread; it is never posted or started as
	 * a thread here.
	 */
	class LocalRunnable implements Runnable {
		@Override
		public void run() {
			refreshListView(); 
		}
	}
	class MyPlayerThread extends Thread
	{
		private String mstrMP3;
		
		public MyPlayerThread() {}
		
		public void setMP3(String strmp3) 
		{
			mstrMP3 = strmp3;
		}

		/**
		 * Every load resets first so that setDataSource is called on an idle player, then prepare
		 * blocks until the stream can play and start begins playback.
		 */
		public synchronized void run() 
		{
			try {
				System.out.println("play mp3="+mstrMP3);
				mMediaPlayer.reset();
				mMediaPlayer.setDataSource(mstrMP3);
			    mMediaPlayer.prepare();
			    mMediaPlayer.start(); // 预加载完成后自动播放
			} catch (Exception e) {
				e.printStackTrace();
				mCurPlayPos = -1;
				mLastPausePos = -1;
				myHandler.sendEmptyMessage(4);
				myHandler.sendEmptyMessage(2);
			}				

		}
	}
	class MyAdapter extends BaseAdapter
	{
		private ViewHolder  holder;

		public MyAdapter() {  }
		
		public int getCount() {
			return getSize();
		}

		public Object getItem(int position) {
			return getElement(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses a recycled row's ViewHolder from its tag, or inflates and caches a new one. It
		 * then binds the ring at this page position, or leaves a row with no ring unbound.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(RingLibraryActivity.this).inflate(R.layout.rings_library_item, null);
				holder.iv_img = (ImageView) convertView.findViewById(R.id.iv_ico);
				holder.tv_title = (TextView) convertView.findViewById(R.id.tv_ring_title);
				holder.tv_length = (TextView) convertView.findViewById(R.id.tv_ring_length);
				holder.tv_size = (TextView) convertView.findViewById(R.id.tv_ring_size);
				holder.btn_play = (ImageButton) convertView.findViewById(R.id.btn_play);
				holder.btn_pause = (ImageButton) convertView.findViewById(R.id.btn_pause);

				holder.btn_download = (ImageButton) convertView.findViewById(R.id.btn_download);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			CategoryInfo ring = (CategoryInfo) getElement(position);

			if (ring != null){
				holder.tv_title.setText(ring.strname);    
				holder.tv_length.setText(mResources.getString(R.string.txt_fileduration) + ": "+ ring.strduration+"s");
				holder.tv_size.setText(mResources.getString(R.string.txt_filesize) + ": "+ ring.strSize+"kb");
				
				holder.btn_download.setOnClickListener(new buttonListener(holder,position));
				
				// Only the row matching mCurPlayPos shows the pause icon; each bind attaches a
				// fresh listener carrying the row's current position.
				if(mCurPlayPos != position) {
					holder.btn_play.setVisibility(View.VISIBLE);	
					holder.btn_play.setOnClickListener(new buttonListener(holder,position));
					holder.btn_pause.setVisibility(View.GONE);
				} else {
					holder.btn_play.setVisibility(View.GONE);
					holder.btn_pause.setVisibility(View.VISIBLE);
					holder.btn_pause.setOnClickListener(new buttonListener(holder,position));
				}
			}
			return convertView;
		}
		
		class buttonListener implements OnClickListener
		{
			private ViewHolder viewHolder;
			int position;
			public buttonListener(ViewHolder vh, int pos){
				viewHolder = vh;
				position = pos;
			}
			public void onClick(View view) {
				int vid = view.getId();
				Log.v("newinfo", "____________ onClick  .vid = " + vid + " position = " + position);
				
				// The ids are compared against the adapter's last-bound holder; every row is
				// inflated from the same layout, so the ids are the same in every row.
				if( vid == holder.btn_play.getId())
				{
					// Marks the row as playing and redraws it first so its pause icon shows at
					// once. It then shows the streaming dialog and starts the load on a background
					// thread.
					mCurPlayPos = position;
					updateAdapter();
					
					CategoryInfo ring = (CategoryInfo) getElement(position);
					mStrCurFile = mResources.getString(R.string.url_root) +"/"+ mList.strparentdir + "/" + ring.strname;
					
					updateView();
					myHandler.sendEmptyMessage(3);
					onPlay(viewHolder,position);
				}
				else if( vid == holder.btn_pause.getId())
				{
					mCurPlayPos = -1;
					// Recording the paused row lets the next play on it resume instead of
					// reloading the stream.
					mLastPausePos = position;
					updateAdapter();
					updateView();
					onPause(viewHolder,position);
				}
				else if( vid == holder.btn_download.getId())
				{
					// Downloading stops any playback first, then starts a three-thread download of
					// this ring's URL.
					mCurPlayPos = -1;
					mLastPausePos = -1;
					if ( mMediaPlayer.isPlaying())
						mMediaPlayer.stop();
					mMediaPlayer.reset();
					updateAdapter();
					
					CategoryInfo ring = (CategoryInfo) getElement(position);
					mStrCurFile = mResources.getString(R.string.url_root) +"/"+ mList.strparentdir + "/" + ring.strname;
					onDownload(mStrCurFile);					
				}
			}
		}
	}
	
	/**
	 * Caches a row's subviews so that rebinding a recycled row needs no findViewById calls.
	 */
	public final class ViewHolder {
		public ImageView iv_img;
		public TextView tv_title;
		public TextView tv_length;
		public TextView tv_size;

		public ImageButton btn_download;
		public ImageButton btn_play;
		public ImageButton btn_pause;
		

	}
}
