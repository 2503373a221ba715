/*
 * Lists the audio files in the ThirdRing/Audio folder five to a page, plays one at a time, and
 * lets the user set a file as ringtone, alarm, notification or contact ringtone, or delete it. On
 * first start InitPackage copies the bundled assets into that folder. getLocalRings rebuilds mList
 * from the folder, updateView clamps the page index and shows or hides the arrows, and MyAdapter
 * turns list rows into entries through getSize and getElement. Playback runs in a playAudioTask
 * with its own MediaPlayer, while the shared mMediaPlayer reads each row's duration. The bPlayOn
 * flag on each RingInfo picks whether a row shows play or pause.
 */
package com.solsaren.GreetingRt;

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

	private ImageButton mBtnPrev;
	private ImageButton mBtnNext;
	private Button mBtnMore;
	private Button mBtnSearch;
	private ListView mLvRing;
	
	private ProgressDialog dialog;
	private AdView adView;

	/**
	 * False until the first onResume, so the refresh in onResume is skipped on the first start,
	 * when onCreate has just loaded the list, and runs on each later return to this screen.
	 */
	private boolean mbResume = false;
	private static final int NUMPERPAGE = 5; // show 5 items for a page.
	// current page index;
	private int miPageIndex = 0;
    /**
     * Page count from calcTotalPages, recomputed by getLocalRings each time the folder is read.
     */
    private int miPageTotal = 0;
    /**
     * Absolute path of the row whose play button was pressed last; both playAudioTask and
     * MyPlayerRunnable read this field instead of a parameter.
     */
    private String mStrCurFile; // current playing mp3 file.
    /**
     * Task for the current playback, or null before the first play; stopRingPlay and the delete
     * action stop it.
     */
    private playAudioTask pAudio;
    /**
     * Set whenever playback is stopped through stopRingPlay or the delete action; MyPlayerRunnable
     * treats it as "resume the shared player" instead of loading mStrCurFile.
     */
    private boolean mbPause = false;
    /**
     * Set when an asset copy fails, which keeps InitPackage from writing the bookmark.
     */
    private boolean mbReleaseFailed = false;
    
    /**
     * Holds every file in the folder, not just the current page; the adapter uses a window of
     * NUMPERPAGE entries starting at miPageIndex*NUMPERPAGE.
     */
    private ArrayList<RingInfo> mList = new ArrayList<RingInfo>();
    private MyAdapter mAdapter = new MyAdapter();
    /**
     * Shared player used to read durations row by row and by MyPlayerRunnable and MyHandler; it is
     * released only in onDestroy.
     */
    private MediaPlayer mMediaPlayer = new MediaPlayer();
    private MyHandler mHandler = new MyHandler();
    /**
     * Popup for the row's set button; a new one replaces the old on each press.
     */
    private QuickActionActivity mQuickAction = null;
    private LocalRunnable runnable = new LocalRunnable();
    
    public void onCreate(Bundle savedInstanceState)
    {
        // Steps run in order: the progress dialog is prepared for the More button, InitPackage
        // copies assets before the folder is read, and the cached archive and its extracted folder
        // are deleted so that the More button downloads a fresh copy once per launch.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_rings);
        
        dialog = new ProgressDialog(this);
		String strText = getResources().getString(R.string.txt_loading);
		dialog.setMessage(strText);
		
		InitPackage();
		
		String zipFile = RingUtil.getZipFilePath();
		FileUtil.delFile(zipFile);
		String zipFold = RingUtil.getTempPath() + "ringtone_xml";
		try {
			FileUtil.delAllFile(zipFold);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		// Add the adView
	    adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
	    RelativeLayout layout = (RelativeLayout)findViewById(R.id.gridview_layout_top);
	    layout.addView(adView);
	    adView.loadAd(new AdRequest());
        
        initView();
    	mLvRing.setAdapter(mAdapter);
     	
     	// A read-only or shared card shows a final alert and skips loading; a card that is absent
     	// or in another state still shows the alert but loads whatever the folder holds. Loading
     	// errors are swallowed so the screen opens with an empty list.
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
			} catch (Exception e) {
			}
		}
    }
	
    private void showFinalAlert(CharSequence paramCharSequence)
    {
    	// The alert cannot be cancelled, and its only button closes the activity, so the user
    	// cannot stay on a screen without usable storage.
    	AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(getResources().getText(R.string.alert_title_failure)).setMessage(paramCharSequence); 
    	builder.setPositiveButton(R.string.alert_ok_button, 
    		new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface paramInterface, int paramInt) {
					finish();
				}
    		}
    	).setCancelable(false).show();
    }
    
    @Override
	protected void onDestroy() {
		// Stops the shared player before releasing it; after release it must not be used, which is
		// why this runs only when the activity goes away.
		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}
		mMediaPlayer.release();
		super.onDestroy();
	}
    
    @Override
    protected void onStop() {
    	super.onStop();
    	
    	// Stops only the shared player; task playback is stopped earlier in onPause.
    	if (mMediaPlayer != null && mMediaPlayer.isPlaying())
    	{
    		mMediaPlayer.stop();
    	}
    }
	
    @Override
    protected void onPause() {
    	super.onPause();
    	// Stops the task's player so that no sound goes on while another screen, such as
    	// CategoryActivity, is in front.
    	stopRingPlay();
    }

	@Override
	protected void onResume() {
		if (mbResume)
		{
			// Runs the refresh directly on the UI thread, so files added or removed while away
			// appear in the list.
			runnable.run();
		}
		else
		{
			mbResume = true;
		}
		if (dialog != null)
		{
			// Closes the progress dialog shown by the More button once the user comes back from
			// the next screen.
			dialog.dismiss();
		}
		super.onResume();
	}

	protected void refreshListView()
	{
		// Rereads the folder, clamps the page and then tells the list to redraw, in that order, so
		// the adapter's counts match the new data.
		getLocalRings();
		updateView();
    	mAdapter.notifyDataSetChanged();
	}

    // initialize the layout view.
    private void initView() {
    	// Looks up the controls and wires their listeners; onCreate calls this before setting the
    	// adapter and before the first load, so all views exist when updateView changes their
    	// visibility.
    	mBtnPrev = (ImageButton) findViewById(R.id.btn_prev);
    	mBtnNext = (ImageButton) findViewById(R.id.btn_next);
    	mBtnMore = (Button) findViewById(R.id.btn_more);
    	mBtnSearch = (Button) findViewById(R.id.btn_search);
    	mLvRing= (ListView) findViewById(R.id.lv_ring);

    	mBtnPrev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Both page buttons stop playback first, since the playing row may scroll off,
				// then step the page and reload; updateView clamps any step past either end.
				stopRingPlay();
				miPageIndex--;
				getLocalRings();
				updateView();
				mAdapter.notifyDataSetChanged();
			}
		});

    	mBtnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopRingPlay();
				miPageIndex++;
				getLocalRings();
				updateView();
				mAdapter.notifyDataSetChanged();
			}
		});

    	mLvRing.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Log.v("zxl", arg2 + "clicked!");
			}
		});
    	
    	// Resets the shared player when a clip it plays ends, so that the next setDataSource
    	// starts from the idle state.
    	mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer arg0) {
				try
				{
					mMediaPlayer.reset();
				}
				catch (Exception e)
				{
				}
				
			}
		});
    	
    	mBtnMore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				stopRingPlay();
				// Without a network only an information dialog is shown; with one the progress
				// dialog stays up until onResume dismisses it.
				Boolean bConn = WifiUtil.isNetworkAvailable(MainActivity.this);
				if (bConn == true)
				{
					dialog.show();
					new Thread(new Runnable()
					{
						@Override
						public void run() {
							// Derives the archive address from the parent of url_root:
							// "root/dir/sub/" loses its trailing slash to give "root/dir/sub", is
							// cut after the last slash to give "root/dir/", and then becomes
							// "root/dir/ringtone_xml.zip".
							String strZipFile = getString(R.string.url_root);
							Log.v("zxl", "strZipFile input" + strZipFile);
							if (strZipFile.endsWith("/"))
							{
								strZipFile = strZipFile.substring(0, strZipFile.length() - 1);
							}
							strZipFile = strZipFile.substring(0, strZipFile.lastIndexOf("/") + 1);
							
							Log.v("zxl", "strZipFile output" + strZipFile);
							strZipFile = strZipFile + "ringtone_xml.zip";
							String strZipDest = RingUtil.getZipFilePath();
							Log.v("zxl", "strZipDest output = " + strZipDest);
							// The download is skipped when the archive is already present, so it
							// happens at most once per launch, because onCreate deletes the file.
							if (!FileUtil.fileExist(strZipDest))
							{
								Log.v("zxl", (new Date().getTime()) + " getWebFile started = " + strZipDest);
								getWebFile(strZipFile, strZipDest);
								Log.v("zxl", (new Date().getTime()) + " getWebFile ended = " + strZipDest);
							}
	    					// CategoryActivity gets the full url_root as its starting directory,
	    					// not the derived archive path.
	    					Intent localIntent = new Intent(MainActivity.this, CategoryActivity.class);
					    	Bundle bundle = new Bundle();
	        				bundle.putString("currentdir",	getString(R.string.url_root));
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

    	mBtnSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopRingPlay();
				// Opens MyLibrary with a search action instead of searching this list.
				Intent intent = new Intent(MainActivity.this, MyLibrary.class);
				intent.setAction(Intent.ACTION_SEARCH);
				startActivity(intent);
			}
		});
    }
    
    public static boolean getWebFile(String strURL, String strDestFile)
	{
		// Deletes the old file first, so that the existence check afterwards reports only this
		// download. Download.run is called directly, so the download blocks the calling thread;
		// the More button calls this from its own worker thread.
		FileUtil.delFile(strDestFile);
		Log.v("zxl", "getWebContent: strURL=" + strURL);
		Log.v("zxl", "getWebContent: strDestFile=" + strDestFile);
		Download dload = new Download(0, strURL, strDestFile);
		dload.run();
		return FileUtil.fileExist(strDestFile);
	}
	
	public void showInfoNoWifi(String msgTitle, String msgString) {
		// The OK button only closes the dialog, and the user stays on this screen.
		new AlertDialog.Builder(this).setTitle(msgTitle).setMessage(msgString)
				.setPositiveButton(
						getResources().getString(R.string.alert_ok_button),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
	}
    
    // update the view according to data list.
    private void updateView() {
    	// range check.
    	if (miPageIndex >= miPageTotal)
    	{
    		// Brings the page back into range after a step or a shrinking list; with no files the
    		// total is 0, so the index goes to -1 and then to 0.
    		miPageIndex = miPageTotal - 1;
    	}
    	if (miPageIndex < 0)
    	{
    		miPageIndex = 0;
    	}
    	
    	// prev button
    	if (miPageIndex <= 0)
    	{
    		// With three pages, prev is hidden on page 0 and next on page 2; with zero or one page
    		// both stay hidden, since index 0 is already at or past total-1.
    		mBtnPrev.setVisibility(View.GONE);
    	}
    	else
    	{
    		mBtnPrev.setVisibility(View.VISIBLE);
    	}

    	// next button
    	if (miPageIndex >= (miPageTotal-1))
    	{
    		mBtnNext.setVisibility(View.GONE);
    	}
    	else
    	{
    		mBtnNext.setVisibility(View.VISIBLE);
    	}
    }
    
    private int calcTotalPages(int count) { //计算页数
    	// Rounds up, so 12 files give 12/5 = 2 plus one for the remainder 2, which makes 3 pages;
    	// 10 files give 2 pages and 0 files give 0.
    	int temp = count / NUMPERPAGE;
		if (count % NUMPERPAGE != 0) {
			temp++;
		}
		return temp;
    }

    // init the data list
    protected void getLocalRings() 
    {
    	// Clears the list and refills it from the root path's ThirdRing/Audio folder, newest file
    	// first, skipping folders. Every entry starts with bPlayOn true, so all rows show play
    	// after a reload. When the folder is missing the list stays empty and miPageTotal keeps
    	// its previous value.
    	if (mList.size() > 0)
    	{
    		mList.clear();
    	}
    	
		String	strDir = RingUtil.getRootPath();
		strDir += "/ThirdRing/Audio/";
		File	file = new File(strDir);
		if (file.exists() ) {
			File	fsubFiles[] = null;
			File	curFile = null;
			RingInfo localRing;

			fsubFiles = file.listFiles();
			// A folder that cannot be listed is treated as empty.
			if (fsubFiles == null)
			{
				fsubFiles = new File[0];
			}
			Arrays.sort(fsubFiles, new sortByTime());
			for (int iIndex = 0; iIndex < fsubFiles.length; iIndex++)
			{
				curFile = fsubFiles[iIndex];
				if (curFile.isFile())
				{
					try 
					{
						localRing = new RingInfo();
						// The title is the file name with its extension, and strDir holds the
						// absolute path that playback, duration reading and deletion use.
						localRing.strTitle = curFile.getName();
						localRing.strDir = curFile.getAbsolutePath();
						localRing.lFilesize = curFile.length();
						localRing.bPlayOn = true;
						mList.add(localRing);
					} 
					catch (Exception e) 
					{
					}
				}
			}
			// Counted after the loop, so files that failed to be added do not make an empty last
			// page.
			miPageTotal = calcTotalPages(mList.size());
			Log.v("zxl", "mList.size() = " + mList.size());
		}
	}
    
    /**
     * Orders files by last-modified time, newest first.
     */
    class sortByTime implements Comparator<File>
    {
		@Override
		public int compare(File object1, File object2) {
			long ldiff = 0;
			// Only the sign of the long difference is returned, so large time gaps cannot overflow
			// as a narrowing cast to int could.
			ldiff = object2.lastModified() - object1.lastModified();
			return ldiff>0?1:(ldiff==0?0:-1);
		}
    }

    /**
     * Wraps refreshListView so onResume and the delete action share one refresh.
     */
    class LocalRunnable implements Runnable
    {
		@Override
		public void run() {
			refreshListView();
		}
    }

    // define the list adapter.
    class MyAdapter extends BaseAdapter {
        public MyAdapter() {
        }

        /**
         * Backs the ListView with only the current page: getCount gives the rows on this page and
         * getItem the matching entry, both worked out from miPageIndex.
         */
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
        	// The id is the row on the page, not the index in mList.
        	return position;
        }
      
        /**
         * Holder of the row bound last; buttonListener compares against its button ids, which
         * match every row because each row is inflated from the same layout.
         */
        private ViewHolder holder;
        /**
         * Handles the play, pause and set buttons of one row and remembers the row's position on
         * the page when getView binds it.
         */
        class buttonListener implements View.OnClickListener
        {
        	private ViewHolder viewHolder;
        	private int position;
        	
        	public buttonListener(ViewHolder vh, int pos)
        	{
        		viewHolder = vh;
        		position = pos;
        	}
        	public void onClick(View v) {
        		
        		int vid = v.getId();
        		if (vid == holder.btn_play.getId())
        		{
        			
        			// Play stores the file path, marks only this row as playing so that it shows
        			// pause, redraws and then starts a new task; onPlay stops any earlier task
        			// first.
        			RingInfo ring = (RingInfo)getElement(position);
                	mStrCurFile = ring.strDir;
                	setElement(position, false);
                	updateView();
                	mAdapter.notifyDataSetChanged();
        			onPlay(viewHolder, position);
        		}
        		else if (vid == holder.btn_pause.getId())
        		{
        			// Pause marks every row as stopped again before stopping the task, so all rows
        			// show play.
        			setElement(position, true);
        			updateView();
                	mAdapter.notifyDataSetChanged();
        			onPause(viewHolder, position);
        		}
        		else if (vid == holder.btn_set.getId())
        		{
        			// The shared player field is always set, so set always stops playback and
        			// resets the row icons before opening the popup.
        			if (mMediaPlayer != null)
        			{
        				stopRingPlay();
        				setElement(position, true);
        				updateView();
                    	mAdapter.notifyDataSetChanged();
        				
        			}
        			
        			if (mQuickAction == null)
			        {
			        	mQuickAction = new QuickActionActivity(v);
			        }
			        else
			        {
			        	// Dismisses a popup that may still be open before building a new one for
			        	// this row.
			        	mQuickAction.dismiss();
			        	mQuickAction = new QuickActionActivity(v);
			        }
			        
			        ActionItem actionItem1 = new ActionItem();
			        actionItem1.setTitle(getResources().getString(R.string.menu_ringtone));
			        actionItem1.setIcon(getResources().getDrawable(R.drawable.ringtone));
			        actionItem1.setOnClickListener(new View.OnClickListener() {
						public void onClick(View paramView)
						{
			   	  			 	addAndSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
			   	  			 	mQuickAction.dismiss();
			   	        		}
			   	    		});
			        
			        ActionItem actionItem2 = new ActionItem();
			        actionItem2.setTitle(getResources().getString(R.string.menu_alarm));
			        actionItem2.setIcon(getResources().getDrawable(R.drawable.alarm));
			        actionItem2.setOnClickListener(new View.OnClickListener() {
						public void onClick(View paramView)
						{
			   	  			 	addAndSetRingtone(position, RingtoneManager.TYPE_ALARM);
			   	  			 	mQuickAction.dismiss();
			   	        	}
			   	    	});
			        
			        ActionItem actionItem3 = new ActionItem();
			        actionItem3.setTitle(getResources().getString(R.string.menu_notification));
			        actionItem3.setIcon(getResources().getDrawable(R.drawable.notification));
			        actionItem3.setOnClickListener(new View.OnClickListener() {
						public void onClick(View paramView)
						{
			   	  			 	addAndSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
			   	  			 	mQuickAction.dismiss();
			   	        	}
			   	    	});
			        
			        ActionItem actionItem4 = new ActionItem();
			        actionItem4.setTitle(getResources().getString(R.string.menu_contact_ring));
			        actionItem4.setIcon(getResources().getDrawable(R.drawable.contact));
			        actionItem4.setOnClickListener(new View.OnClickListener() {
						public void onClick(View paramView)
						{
							// Resolves the row again when the action is tapped; the position is
							// the one captured when the row was bound.
							RingInfo ring = (RingInfo)getElement(position);
							setContactRingtone(ring.strDir);
							mQuickAction.dismiss();
						}
			   	    });
			        
			        ActionItem actionItem5 = new ActionItem();
			        actionItem5.setTitle(getResources().getString(R.string.menu_delete));
			        actionItem5.setIcon(getResources().getDrawable(R.drawable.delete));
			        actionItem5.setOnClickListener(new View.OnClickListener() {
						public void onClick(View paramView)
						{
							// The delete action stops playback first in case this file is the one
							// playing.
							if (pAudio != null)
							{
								mbPause = true;
								pAudio.StopPlay();
							}
							RingInfo ring = (RingInfo)getElement(position);
							File mp3 = new File((ring.strDir));
							mp3.delete();

							mQuickAction.dismiss();
							// The list is reloaded right after the file is gone; ring was taken
							// before, so its path is still valid for the media store removal that
							// follows.
							runnable.run();
							
							Uri localUri;
							String strCondition;
							
							// Removes the media library row whose data column equals this path, so
							// the deleted file no longer shows up in ringtone pickers.
							localUri = MediaStore.Audio.Media.getContentUriForPath(ring.strDir);
							strCondition = "_data=?";
							getContentResolver().delete(localUri, strCondition, new String[]{ring.strDir});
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
        
        
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a row only when none is recycled, and stores its holder in the tag so later
			// binds skip the view lookups.
			if (convertView == null)
			{
				holder = new ViewHolder();  
                convertView = LayoutInflater.from(MainActivity.this)
                		.inflate(R.layout.my_rings_item,null);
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
			if (ring != null)
			{
				holder.tv_title.setText(ring.strTitle);
				// Reading the duration prepares the file on the shared player for every bind, so
				// scrolling or redrawing does file work on the UI thread.
				holder.tv_length.setText(getResources().getString(R.string.txt_fileduration) + 
						getCurPlayerDuration(ring.strDir));
				holder.tv_size.setText(getResources().getString(R.string.txt_filesize) + 
						OtherUtil.FormatFileSize(ring.lFilesize));
				// A new listener is set on each bind, because a recycled row may now show another
				// position.
				holder.btn_set.setOnClickListener(new buttonListener(holder, position));
				// bPlayOn true means the row is idle and shows play; false means it is the playing
				// row and shows pause.
				if (ring.bPlayOn == true)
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
    }
    
    // subitem.
    public final class ViewHolder {
    	/**
    	 * Caches one row's views between binds.
    	 */
    	public ImageView iv_img;  // pic for new feature or advice* 
    	public TextView tv_title;	// title of ring
    	public TextView tv_length; // length of ring.
    	public TextView tv_size;	// size of file.
    	public ImageButton btn_play;
    	public ImageButton btn_pause;
    	public ImageButton btn_set;
    }
    
    private int getSize() {
        // Gives the row count of the current page: with 12 files and 5 per page, pages 0 and 1
        // give 5 and page 2 gives 12 % 5 = 2; with 10 files the last page gives 5, since the
        // remainder 0 is caught by the second test.
        if (mList != null) {
        	if (mList.size() == 0)
        	{
        		return 0;
        	}
        	else if ((miPageIndex < (miPageTotal - 1)) || 
        			(mList.size()%NUMPERPAGE == 0))
        	{
        		return NUMPERPAGE;
        	}
       		return mList.size()%NUMPERPAGE;
        }
        return 0;
    }


    private Object getElement(int iIndex) {
    	// Turns a row on the page into a list index: page 2, row 1 gives 2*5+1 = 11. Rows outside
    	// 0..4 or past the list end give null.
    	if (mList != null && iIndex >= 0 && iIndex < NUMPERPAGE &&
    			((miPageIndex*NUMPERPAGE+iIndex) < mList.size())) {
            return mList.get((miPageIndex*NUMPERPAGE+iIndex));
        } else {
            return null;
        }
    }

    // set played flag.
    private boolean setElement(int iIndex, boolean bSet) {
		// Resets every row to idle first, so at most one row is marked as playing; then the given
		// row gets bSet. An index outside the page changes nothing further, so setElement(-1,
		// true) just resets all rows. Both branches return true.
		for (int i = 0; i < mList.size(); i++)
        {
        	(mList.get(i)).bPlayOn = true;
        }
    	if (mList != null && iIndex >= 0 && iIndex < NUMPERPAGE &&
    			((miPageIndex*NUMPERPAGE+iIndex) < mList.size())) {
            (mList.get((miPageIndex*NUMPERPAGE+iIndex))).bPlayOn = bSet;
            return true;
        } else {
            return true;
        }
    }

	private void setContactRingtone(String strFile) {
		Intent intent= new Intent();
		
		// Looks the file up in the external media library by its data path, first with "/mnt"
		// before it and then as given; column 0 of the first match is read as the row id.
		Cursor myCursor=this.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null
				, MediaStore.MediaColumns.DATA+"=?", new String[]{"/mnt"+strFile}, null);
		if(myCursor.getCount()>0)
		{
			myCursor.moveToFirst();
			
			int id=myCursor.getInt(0);
			myCursor.close();
			
			// The content URI of that audio row is handed to ChooseContactActivity, which receives
			// the tone as the intent data.
			Uri uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,""+id);
			intent.setData(uri);
			
			intent.setClass(this, ChooseContactActivity.class);
			startActivity(intent);			
		}
		else
		{
			myCursor.close();
			myCursor=this.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null
					, MediaStore.MediaColumns.DATA+"=?", new String[]{strFile}, null);
			
			if(myCursor.getCount()>0)
			{
				myCursor.moveToFirst();
				int id=myCursor.getInt(0);			
				myCursor.close();
				
				Uri uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,""+id);
				intent.setData(uri);
				intent.setClass(this, ChooseContactActivity.class);
				startActivity(intent);	
			}
			else
			{
				// No media row yet means the scan requested in InitPackage has not reached this
				// file, so the user is asked to try again.
				myCursor.close();
				String strMsg = "File synconization ongoing and please try again!";
				Toast.makeText(this, strMsg, Toast.LENGTH_LONG).show();
			}
		}
		
    }
    
    private boolean addAndSetRingtone(int iPos, int iType)
    {
    	// Uses the row on the current page; RingUtil.setRingtone receives the file path and one of
    	// the RingtoneManager type constants.
    	RingInfo localRing = (RingInfo)getElement(iPos);
    	String strFilePath = localRing.strDir;
    	
    	return RingUtil.setRingtone(MainActivity.this, strFilePath, iType);
    }

	private String getCurPlayerDuration(String strMP3File) {
		try {
			// Reads the duration with the shared mMediaPlayer. It is reset after each read, so the
			// next row's setDataSource starts from the idle state. The duration is in
			// milliseconds, so 125000 becomes 125 seconds before formatting. On failure the
			// player is reset too, and an empty string is returned.
			mMediaPlayer.setDataSource(strMP3File);
			mMediaPlayer.prepare();
			int iDuration = mMediaPlayer.getDuration();
			mMediaPlayer.reset();
			// The duration is passed to OtherUtil.FormatDuration in whole seconds.
			return OtherUtil.FormatDuration(iDuration / 1000);
		} catch (IllegalStateException e) {
			mMediaPlayer.reset();
		} catch (IOException e) {
			e.printStackTrace();
			mMediaPlayer.reset();
		}
		return "";
    }
	
	private void onPlay(ViewHolder vh, int pos)
    { 
		Log.v("zxl", "____________onplay start.......pos = " + pos);
		// Stops the earlier task before starting a new one, so that two clips never play at once.
		stopRingPlay();
		pAudio = new playAudioTask();
		// The task receives mStrCurFile as its argument but reads the field itself; the argument
		// is only logged.
		Object[] arrObjects = new Object[1];
		arrObjects[0] = mStrCurFile;
		pAudio.execute(arrObjects);
    }
	
    private void onPause(ViewHolder vh, int pos)
    { 
    	stopRingPlay();
    }
    
    private void onSet(ViewHolder vh, int pos)
    {
    } 
    
    public boolean onKeyDown(int keyCode, KeyEvent event)
	 {
    	 // Back is always consumed: if_rate set to "Y" shows the rate-or-quit dialog, any other
    	 // value the plain quit dialog.
    	 if (keyCode == KeyEvent.KEYCODE_BACK) {	   
    		 if (getString(R.string.if_rate).equalsIgnoreCase("Y"))
    		 {
    			 quitSystem(this);
    		 }
    		 else
    		 {
    			 quitSystem();
    		 }
    	     return true;
    	     }  return super.onKeyDown(keyCode, event);
    	     
	  }	 
    public void quitSystem() {		
		// Yes stops playback and finishes the activity; cancel only closes the dialog.
		new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.txt_quit_title))
		.setMessage(getResources().getString(R.string.txt_quit_body))
		.setIcon(R.drawable.icon)
		.setPositiveButton(getResources().getString(R.string.btn_yes),
				new DialogInterface.OnClickListener() {				
					public void onClick(DialogInterface dialog, int whichButton) {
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
    
    public void quitSystem(final Context context) 
    {
    	context.getPackageManager();
    	final String packagename = context.getPackageName();
		 // Both buttons end the process with System.exit; the rate button first opens the store
		 // page for this package through a market URI.
		 new AlertDialog.Builder(context)   
		 	.setTitle(context.getString(R.string.txt_quit_title))
		 	.setMessage(context.getString(R.string.txt_rate))
		 	.setIcon(R.drawable.icon)
		 	.setPositiveButton(context.getString(R.string.btn_rate_quit),
					new DialogInterface.OnClickListener() {				
						public void onClick(DialogInterface dialog, int whichButton) {
							System.exit(0);
						}
					})
					.setNegativeButton(context.getString(R.string.btn_rate),
							new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
								int whichButton) {	
								Intent localIntent = new Intent("android.intent.action.VIEW", 
									Uri.parse("market://details?id=" + packagename));
								context.startActivity(localIntent);
								System.exit(0);
								}
					}).show();
    }
    
    private void releaseAssetRes(String strSrcFile, String strDestFile)
    {
		File	fTmp = new File(strDestFile);
		
		// An existing destination is never overwritten. A copy that fails partway deletes its
		// partial file, so that a later run copies it again.
		if (!fTmp.exists()) {
			InputStream inputStream = null;
			OutputStream outputStream = null;
			BufferedInputStream bInputStream = null;
			BufferedOutputStream bOutputStream = null;
			try {
				// Copies in 1024-byte chunks and flushes each chunk; every stream is closed on its
				// own, so a failing close does not skip the others.
				byte[] btBuffer = new byte[1024];
				int iLen = 0;
				inputStream = getAssets().open(strSrcFile);
				bInputStream = new BufferedInputStream(inputStream);
				outputStream = new FileOutputStream(strDestFile);
				bOutputStream = new BufferedOutputStream(outputStream);
				while ((iLen = bInputStream.read(btBuffer)) != -1) {
					bOutputStream.write(btBuffer, 0, iLen);
					bOutputStream.flush();
				}
			} catch (IOException e) {
				e.printStackTrace();
				// mbReleaseFailed is set only when the partial file is also deleted.
				if (fTmp.delete()) {
					mbReleaseFailed = true;
				}
			} finally {
				if (bInputStream != null)
				{
					try
					{
						bInputStream.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				
				if (inputStream != null)
				{
					try
					{
						inputStream.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}

				if (bOutputStream != null)
				{
				try {
					bOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				}

				if (outputStream != null)
				{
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
	 * Plays one file on a background thread with its own MediaPlayer. StopPlay and doInBackground
	 * lock the task object, so a stop that comes while the file is still loading keeps it from
	 * starting.
	 */
	class playAudioTask extends AsyncTask
	{
		private MediaPlayer mPlayer;
		private boolean mStopped = false;
		protected void onCancelled()
		{
			super.onCancelled();
		}
		
		/**
		 * Marks the task stopped and releases its player; safe to call more than once, since the
		 * player is set to null after release.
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
						// stop can throw when the player never started, as with the unprepared
						// player from onPreExecute; the error is ignored so the release still
						// runs.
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
			// Creates a player on the UI thread before the background work, so that doInBackground
			// and StopPlay always find one to release.
			mPlayer = new MediaPlayer();
			Log.v("zxl", "onPreExecute ");
		}

		protected void onPostExecute(String strtxt)
		{
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// Only a failed play that was not stopped resets every row to play, so the pause icon
			// does not stay on a clip that never started.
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
		protected Object doInBackground(Object[] arg0) 
		{
			// Returns Boolean true when the file was prepared, and also when a stop came first;
			// false only when setDataSource, prepare or start threw.
			Log.v("zxl", "doInBackground called and input 0 = " + (String)arg0[0]);
			MediaPlayer player = null;
			boolean bPlayed = true;
			try 
			{
				// The player is prepared apart and replaces the one from onPreExecute only if
				// StopPlay has not been called meanwhile.
				player = new MediaPlayer();
				player.setDataSource(mStrCurFile);
				player.prepare();
				synchronized (this)
				{
					if (!mStopped)
					{
						mPlayer.release();
						mPlayer = player;
						player = null;
						mPlayer.start();
					}
				}
			} 
			catch (IllegalStateException e) 
			{
				Log.v("zxl", "async play IllegalStateException.......");
				bPlayed = false;
			} 
			catch (Exception e) 
			{
				bPlayed = false;
			}
			// A player that was prepared but not handed over, because of a stop or an error, is
			// released here.
			if (player != null)
			{
				player.release();
			}
			return bPlayed;
		}
	}
    
    class MyHandler extends Handler
    {
		public MyHandler() {
		}
		
		@Override
		public void handleMessage(Message msg) {
			// Message 0 stops and resets the shared player; message 1 swaps a row's buttons to
			// show pause, with the ViewHolder carried in msg.obj.
			switch (msg.what) {
			case 0: // stop
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.stop();
				}
				mMediaPlayer.reset(); 
				break;
			case 1: // show the pause button
				ViewHolder vh = (ViewHolder) msg.obj;   
				vh.btn_play.setVisibility(View.GONE);
				vh.btn_pause.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
			
			// Forwards the message to Handler's own handling after the switch.
			super.handleMessage(msg);
		}
    }
    
    class MyPlayerRunnable implements Runnable
    {
		@Override
		public void run() {
			try 
			{
				Log.v("zxl", "play run start.......");
				// With mbPause set it resumes the shared player and clears the flag; otherwise it
				// stops any current clip, loads mStrCurFile, prepares it and starts it.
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
				
			} 
			catch (IllegalStateException e) 
			{
				Log.v("zxl", "play IllegalStateException.......");
				// Resets the shared player when a call came in the wrong state, so the next run
				// can set a source again.
				mMediaPlayer.reset();
			} 
			catch (Exception e) 
			{
			}
		}
    }
    
    private void stopRingPlay()
	{
    	// Does nothing before the first play, because no task exists yet.
    	if (pAudio != null)
		{
			mbPause = true;
			pAudio.StopPlay();
			Log.v("zxl", "stopRingPlay called");
		}
	}
    
    private void InitPackage() {
    	// 1. check if the bookmark of the soft exists.
    	Boolean bExist = false;
    	String strDir;
    	String strSoftFolderDir, strSoftMark;
     	// Picks the card folders when storage is mounted and the /data folders otherwise; the
     	// bookmark file is named after the app name string.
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
     	
    	FileUtil.folderExistOrCreate(strSoftFolderDir);
    	strSoftMark = strSoftFolderDir + getResources().getString(R.string.app_name);
    	bExist = FileUtil.fileExist(strSoftMark);
        // The bookmark file marks that the bundled assets have been copied, so they are copied
        // only on the first run. The bookmark is created last, after the copy loop and the
        // broadcasts, and only if no copy failed, so a failed copy is retried on the next run.
        if (!bExist)
        {
        	try 
        	{
        		File f = new File(strDir);
        		if (!f.exists() )
        		{
        			f.mkdirs();
        		}
        		String []fsubFiles = null;
        		fsubFiles = getResources().getAssets().list("");
        		// Every file at the assets root is copied: PNG images go to ThirdRing/ico_img
        		// under the root path and all other files to the audio folder. After each copy a
        		// media scan is requested, so the file reaches the media library that
        		// setContactRingtone queries.
        		for (int iIndex = 0; iIndex < fsubFiles.length; iIndex++)
        		{
        			if (fsubFiles[iIndex].endsWith(".png"))
        			{
        				String strico = RingUtil.getRootPath() + "/ThirdRing/ico_img/";
        				File icof = new File(strico);
            			if (!icof.exists() )
            			{
            				icof.mkdirs();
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
        	}
        	catch (Exception e1)
        	{
        		mbReleaseFailed = true;
        		e1.printStackTrace();
        	}
        	// create the book mark of the soft.
	    	try {
	    		if (!mbReleaseFailed) {
					FileUtil.createFile(strSoftMark, strSoftMark);
	    		}
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
    }
}
