/*
 * Shows a ringtone site in a WebView and lets the page's JavaScript, through the "apkshare"
 * object, stream previews and start downloads. A download starts a MultiDownloadNew thread plus a
 * polling thread. Progress and completion travel as messages to MyHandler on the UI thread, which
 * drives the progress dialog. On completion, DownloadFinished asks the media scanner to index the
 * file and offers to set it as ringtone, alarm, notification or contact ringtone. The cancel
 * button, the back key and the polling loop coordinate through bIndownload, and mThreadsList holds
 * live download threads under the activity's lock.
 */
package com.solsaren.Fn2011;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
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
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.ralvilin.util.MultiDownloadNew;
import com.ralvilin.util.RingUtil;
import com.solsaren.EffectCar.ChooseContactActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class MyLibrary extends Activity{
	
	
	private String mStrPath; // templete save
	

	public static final int CMD_REFRESH = 1;
	public static final int CMD_HOME = 2;
	private WebView mWebView;
	private MyHandler myHandler;
	/**
	 * Created once in the constructor and shared by every preview: each preview ends with reset()
	 * so the next setDataSource is accepted, and only onDestroy releases it.
	 */
	private MediaPlayer previewPlayer;
	
	private ProgressDialog dialog;
	private ProgressDialog webloaddlg;
	/**
	 * Filled by doInBackground and emptied by removeThread or stopAllThreads; every access is
	 * synchronized on the activity instance.
	 */
	private ArrayList<Thread> mThreadsList = new ArrayList<Thread>();

	/**
	 * Volatile because it is written on the UI thread (cancel button, back key) and read by the
	 * polling thread started in doInBackground.
	 */
	private volatile boolean bIndownload = false;
	/**
	 * Stays false until the first onResume, so only later resumes send DISMISS_DIALOG.
	 */
	private Boolean mbResume = false;

	private  int miSetType = 0;
	/**
	 * True when the activity was launched by a search intent; it skips the home page and changes
	 * back-key handling.
	 */
	private boolean bSearch = false;
	/**
	 * Destination path of the most recent download, set by download() before the task runs and
	 * read by DownloadFinished and the choice dialog.
	 */
	private String strMP3File;
	private ProgressDialog mStreamingProgressDlg;

	//admob
	private AdView adView;
	
	public MyLibrary() {
		//if sd card is in
		String state = Environment.getExternalStorageState();
		if(state.equals(Environment.MEDIA_MOUNTED))
		{
			mStrPath = "/sdcard/ThirdRing/tmp/";
		}
		else
		{
			mStrPath = "/data/ThirdRing/tmp/";
		}

		myHandler = new MyHandler();
		previewPlayer = new MediaPlayer();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_ring);

		Intent queryIntent = getIntent();
		String queryAction = queryIntent.getAction();
		int searchCount = 0;
		String searchkey = null;
		// For a search launch the query text is kept for the URL built below, and the search UI is
		// reopened.
		if (Intent.ACTION_SEARCH.equals(queryAction)) {
			bSearch = true;
			searchkey = queryIntent.getStringExtra(SearchManager.QUERY);
			onSearchRequested();
		}


		dialog = new ProgressDialog(this);
		dialog.setButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// The flag is cleared before stopping threads so the polling loop exits and
				// reports failure instead of completion.
				bIndownload = false;
				stopAllThreads();
			}
		});


		webloaddlg = new ProgressDialog(this);
		mWebView = (WebView) findViewById(R.id.mylibraryweb);

		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setSupportZoom(true);

		webloaddlg.setMessage("web loading...");
		// The loading dialog is closed by onPageFinished; in search mode it is closed at once
		// below.
		webloaddlg.show();

		if (!bSearch) {
			mWebView.loadUrl(getResources().getString(R.string.more_ring));
		} else {
			// A null or empty query loads nothing, leaving the WebView blank.
			if (searchkey != null && searchkey.length() > 0) {
				mWebView.loadUrl(getResources().getString(R.string.search_root)
						+ Uri.encode(searchkey));
			}
			webloaddlg.dismiss();
		}
		
		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Both branches return true, so the WebView never navigates by itself: links
				// outside the site's domain go to an external app through ACTION_VIEW, and links
				// on it are loaded here.
				if (!isOwnHost(url)) {
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						// With no app able to open the link, it is only logged and dropped.
						Log.w("MyLibrary", "No activity for " + url);
					}
				} else {
					System.out.println(url);
					view.loadUrl(url);
				}

				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Runs for every finished page, including later navigations when the dialog is
				// already gone.
				webloaddlg.dismiss();
				super.onPageFinished(view, url);
			}

		});

		DemoJSInterface demoJsInterface = new DemoJSInterface();
		// Exposes audit and download to page scripts under the name apkshare.
		mWebView.addJavascriptInterface(demoJsInterface, "apkshare");// 此句为为js添加全局对象。名称为apkshare，在javasrcipt里直接使用

		// add admob banner
		
		adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");

		// Lookup your LinearLayout assuming it’s been given
		// the attribute android:id="@+id/mainLayout"
		LinearLayout layout = (LinearLayout) findViewById(R.id.mainLayout);

		// Add the adView to it
		layout.addView(adView);

		// Initiate a generic request to load it with an ad
		adView.loadAd(new AdRequest());

	}
    /**
	 * 创建菜单
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 1 equals CMD_REFRESH, which onOptionsItemSelected maps to reload().
		menu.add(0, 1, 0, R.string.menu_refresh).setIcon(
				R.drawable.ic_menu_refresh);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * 菜单事件
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
	
		case CMD_REFRESH:
			mWebView.reload();
			break;
		case CMD_HOME:
			mWebView.loadUrl(getString(R.string.more_ring));
			break;

		}
		return true;
	}

	/**
	 * 实现Back Home功能
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key always cancels a running download first, then steps back through WebView
		// history; with no history left, the key goes to default handling, clearing bSearch on the
		// way in search mode.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			bIndownload = false;
			stopAllThreads();
			if (mWebView.canGoBack()) {
				mWebView.goBack();
				return true;
			}
			// 关闭 search 返回到 普通浏览
			else if (bSearch) {
				bSearch = false;
				return super.onKeyDown(keyCode, event);
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	//remove the given thread from the list
	public synchronized boolean removeThread(Thread curThread){
		// Removes the first entry equal to the given thread and reports whether one was found; it
		// shares the activity lock with the add in doInBackground.
		boolean bRes = false;
			for(int iIndex = 0; iIndex < mThreadsList.size(); iIndex ++)
			{
				if(mThreadsList.get(iIndex).equals(curThread))
				{
				    mThreadsList.remove(iIndex);
				    bRes = true;
				    break;
				}
				
			}
		return bRes;
	}
	public synchronized void stopAllThreads()
	{
		for(int iIndex = 0; iIndex < mThreadsList.size(); iIndex ++)
		{
			// Each entry is cast to MultiDownloadNew, the only type doInBackground adds; stopRun
			// is called only on live threads, yet the list is cleared either way, dropping
			// finished threads too.
			MultiDownloadNew curThread = (MultiDownloadNew)mThreadsList.get(iIndex);
			if(curThread != null && curThread.isAlive())
			{
			    curThread.stopRun();
			}
		    
		}
		//clear all threads
		mThreadsList.clear();
	}
	// add and set ring tone for mp3 file
	private boolean addAndSetRingtone(String strFile, int iType) {

		// Returns RingUtil's result; the choice dialog ignores it.
		return RingUtil.setRingtone(MyLibrary.this, strFile, iType);
	}
    
	//set contact ringtone when download ringtone
	private void setContactRingtone(String strFile){
		Log.v("zxl", "strFile = "+strFile);
		Intent in = new Intent();
		Uri newUri = null;
		// look the file up in MediaStore, first under /mnt, then by its plain path
		Cursor c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Media.DATA + "=?", 
				      new String[] {""+"/mnt"+strFile}, null);
		// On a match, the first column of the first row is appended to the external audio URI and
		// handed to ChooseContactActivity as the intent data.
		if(c.getCount()>0){
			c.moveToFirst();
			int audioID = c.getInt(0);
			c.close();
			newUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,""+audioID);
			in.setData(newUri);
			
			in.setClass(MyLibrary.this, ChooseContactActivity.class);
			startActivity(in);
			
		}else{
			c.close();
			// Second try with the plain path: a file saved as /sdcard/ThirdRing/Audio/a.mp3 is
			// first looked up as /mnt/sdcard/ThirdRing/Audio/a.mp3, then as given.
			c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Media.DATA + "=?", 
				      new String[] {""+strFile}, null);
		if(c.getCount()>0){
			c.moveToFirst();
			int audioID = c.getInt(0);
			c.close();
			newUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,""+audioID);
			in.setData(newUri);
			
			in.setClass(MyLibrary.this, ChooseContactActivity.class);
			startActivity(in);
			
		}else{
			c.close();
			// When neither path is in MediaStore, the user is told to retry and the choice dialog
			// is shown again, letting the scan started by DownloadFinished progress.
			String message = "File synconization ongoing and please try again!";
			Toast.makeText(MyLibrary.this,message, Toast.LENGTH_LONG).show();
			startdialog();
		}
		}
		
	}

	public void DownloadFinished() 
	{
		// Runs on the UI thread after NOTIFY_DATA; the scan request lets setContactRingtone later
		// find the file in MediaStore.
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(strMP3File))));		
		startdialog();
	}

	// ask how the downloaded file should be used
	private void startdialog()
	{
		String strTitle = getResources().getString(
				R.string.title_download_end);

		AlertDialog.Builder builder = new AlertDialog.Builder(MyLibrary.this)
				.setTitle(strTitle);

		// "Ringtone", "Alarm tone", "Notification tone", "Contact ringtone" };
		CharSequence items[] = {
				getResources().getString(R.string.menu_ringtone),
				getResources().getString(R.string.menu_alarm),
				getResources().getString(R.string.menu_notification),
				getResources().getString(R.string.menu_contact_ring) };;

		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int which) {
				// The index follows the items array order: 0 ringtone, 1 alarm, 2 notification, 3
				// contact ringtone.
				switch (which) {
				case 0:
					addAndSetRingtone(strMP3File, RingtoneManager.TYPE_RINGTONE);
					break;
				case 1:
					addAndSetRingtone(strMP3File, RingtoneManager.TYPE_ALARM);
					break;
				case 2:
					addAndSetRingtone(strMP3File,
							RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setContactRingtone(strMP3File);
					break;
				}

			}
		});
		builder.create().show();
	}
	
	
	//-----------------------------------------------------------------------------------
	// for search
	private void handleIntent(Intent intent) {
		// Handles search intents that arrive while the activity is alive: the result URL is the
		// search_root string plus the encoded query (a query "a b" becomes "a%20b") and is loaded
		// through message 11.
		String action = intent.getAction();
		if (Intent.ACTION_SEARCH.equals(action)) {
			String strQuery = intent.getStringExtra(SearchManager.QUERY);

			// for UI show ;
			Message m = new Message();
			m.what = 11;
			m.obj = getResources().getString(R.string.search_root) + Uri.encode(strQuery);
			myHandler.sendMessageDelayed(m, 0);

		}
	}

    /**
     * Override onSearchRequested() to open our custom in-app search UI.
     */
    @Override
    public boolean onSearchRequested() {
        String searchWString = "search";    
        // Opens the search UI prefilled with "search", with that text selected, as a local rather
        // than global search.
        startSearch(searchWString, true, null, false);
        return true;
    }

    @Override
	protected void onNewIntent(Intent intent) {

    	// must store the new intent unless getIntent() will return the old one
    	setIntent(intent);

		// Runs after setIntent so getIntent() and handleIntent see the same new intent.
		handleIntent(intent);
	}

    
	/**
	 * Built in the activity constructor, so it is bound to the main thread's looper; worker
	 * threads reach the dialogs and WebView only through its messages.
	 */
	class MyHandler extends Handler {

		private static final String INFO = "info";
		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;

		private static final int SHOW_MSG = 8;
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// Sent by the polling thread when the loop ends without reaching 100% while still
			// downloading.
			case -2:// 抓取数据错误
				dialog.dismiss();
				break;
			// The only completion path: close the progress dialog, show a toast, then scan the
			// file and offer the choice dialog.
			case NOTIFY_DATA:
				
				if (dialog != null) {
					dialog.dismiss();
					Toast toast = Toast.makeText(MyLibrary.this,
							R.string.tip_download_end, 2000);
					toast.setGravity(Gravity.BOTTOM, 0, 0);
					toast.show();

					DownloadFinished();
				}
				break;
			case SHOW_DIALOG:
				// Ignored once bIndownload is false, so progress messages queued before a cancel
				// do not reopen the dialog.
				if (dialog != null && bIndownload) {
					dialog.setMessage("Loading " + msg.obj);
					dialog.show();
				}
				break;
			case DISMISS_DIALOG:
				Log.v("newinfo", "DISMISS_DIALOG called!");
				if (dialog != null) {
					Log.v("newinfo", "1 DISMISS_DIALOG called!");
					dialog.dismiss();
				}
				break;
			// Posted by handleIntent with the search result URL as obj.
			case 11:
				// load the search result page
				mWebView.loadUrl((String) msg.obj);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}

		// 通知数据更新
		private void notifyDataSetChanged() {
			Message message = new Message();
			message.what = NOTIFY_DATA;
			sendMessage(message);
		}


		private void showMyDialog() {
			this.sendEmptyMessage(SHOW_DIALOG);
		}

		private void dismissMyDialog() {
			this.sendEmptyMessage(DISMISS_DIALOG);
		}
	};
	/**
	 * A raw AsyncTask whose doInBackground only starts threads and returns at once; progress comes
	 * from its own polling thread rather than publishProgress.
	 */
	class QueryImgTask extends AsyncTask {


		/**
		 * A plain method called from the polling thread: it posts the percent as SHOW_DIALOG, so
		 * 42 appears as "Loading 42%", or closes the dialog after a cancel.
		 */
		protected void onProgressUpdate(int percent) {
			if (!bIndownload) {
				dialog.dismiss();
			} else {
				Message m = new Message();
				m.what = MyHandler.SHOW_DIALOG;
				m.obj = percent + "%";
				myHandler.sendMessageDelayed(m, 0);
			}
		}


		// for mp3 temoprary save
		@Override
		protected Object doInBackground(Object... params) {
			// Set before the polling thread starts so its loop condition holds on entry.
			bIndownload = true;

			boolean isSDCardExist=Environment.getExternalStorageState().equals( android.os.Environment.MEDIA_MOUNTED);
			String strFolder;
			if(isSDCardExist){
				strFolder = "/sdcard/ThirdRing/tmp/";
			}
			else
			{
				strFolder = "/data/ThirdRing/tmp/";
			}


			// params hold the source URL, the destination file and the thread count as a string;
			// download() passes "3".
			int startThread = Integer.parseInt((String) params[2]);

			System.out.println((String) params[0]);
			System.out.println((String) params[1]);
			System.out.println(strFolder);
			final MultiDownloadNew multiDownload = new MultiDownloadNew(
					startThread, (String) params[0], (String) params[1],
					strFolder);
			final String strObj = (String) params[1];
			synchronized (MyLibrary.this) {
				mThreadsList.add(multiDownload);
			}

			multiDownload.start();
			// An initial 0% makes the dialog appear before the first poll.
			myHandler.sendMessage(myHandler.obtainMessage(MyHandler.SHOW_DIALOG, "0%"));
			Thread tdDownload = new Thread(new Runnable() {

				@Override
				public void run() {
					new Date().getTime();
					// Polls every 200 ms until the download reports 100 or the flag is cleared.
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
					// Both conditions are needed: reaching 100 after a cancel still counts as
					// failure.
					if (multiDownload.getPercntInt() == 100 && bIndownload) {

						m.what = MyHandler.NOTIFY_DATA;
						m.obj = strObj;
					} else {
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
	
	/**
	 * Methods here are called by page JavaScript off the UI thread, so dialog work goes through
	 * runOnUiThread and playback through its own thread.
	 */
	class DemoJSInterface {

		@JavascriptInterface
		public void audit(String url) {

			final String strPreviewUrl = url;
			MyLibrary.this.runOnUiThread(new Runnable() {
				public void run() {
					// Built lazily on the first preview and reused; its stop button calls
					// stopPlayer.
					if (mStreamingProgressDlg == null) {
						mStreamingProgressDlg = new ProgressDialog(MyLibrary.this);
						mStreamingProgressDlg.setTitle(R.string.mStreaming_title);
						mStreamingProgressDlg
								.setMessage(getString(R.string.mStreaming_message));
						mStreamingProgressDlg.setIndeterminate(true);
						mStreamingProgressDlg.setCancelable(true);
						mStreamingProgressDlg.setButton(getString(R.string.stop),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dlgInterface,
											int which) {
										stopPlayer();
									}

								});
					}

					mStreamingProgressDlg.show();
				}
			});
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// prepare() blocks while streaming, hence the separate thread; any failure
						// resets the player so the next preview can call setDataSource again.
						previewPlayer.setDataSource(strPreviewUrl);
						previewPlayer.prepare();
						previewPlayer.start();
						previewPlayer
								.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
									@Override
									public void onCompletion(
											MediaPlayer mp) {
										// On completion the dialog closes and the player returns
										// to idle for the next preview.
										try {

											mStreamingProgressDlg
													.dismiss();
											previewPlayer
													.reset();
										} catch (Exception ex) {

										}
									}
								});
					} catch (Exception ex) {
						try {
							previewPlayer.reset();
						} catch (IllegalStateException ise) {
						}
						MyLibrary.this.runOnUiThread(new Runnable() {
							public void run() {
								mStreamingProgressDlg.dismiss();
							}
						});
					}
				}
			}).start();
		}

		@JavascriptInterface
		public void download(String strdownloadrul) {

			QueryImgTask task = new QueryImgTask();
			boolean isSDCardExist=Environment.getExternalStorageState().equals( android.os.Environment.MEDIA_MOUNTED);
			String strpath;
			if(isSDCardExist){
			    strpath = "/sdcard/ThirdRing/Audio/";
			}
			else{
				strpath = "/data/ThirdRing/Audio/";
			}
			// The file name is the text after the last '/', so a URL ending in /songs/x.mp3 is
			// saved as strpath plus x.mp3.
			String mp3file = strpath
					+ strdownloadrul.substring(strdownloadrul.lastIndexOf('/') + 1);
			strMP3File = mp3file;
			int iThreadnum = 3;
			task
					.execute(strdownloadrul, mp3file, String
							.valueOf(iThreadnum));
		}
	}
	
	private void stopPlayer() {
		try {
			// stop() can throw when nothing is playing; reset() still runs so the shared player
			// returns to idle.
			previewPlayer.stop();
		} catch (IllegalStateException e) {
		}
		previewPlayer.reset();

	}

	// true when the url's host is the site domain or one of its subdomains
	private boolean isOwnHost(String url) {
		// A null host yields false, sending the link to an external app; for domain d, the hosts
		// "D" (lowercased) and "m.d" match, but "xd" does not because the dot is required.
		String host = Uri.parse(url).getHost();
		if (host == null) {
			return false;
		}
		host = host.toLowerCase();
		String domain = getString(R.string.txt_domain).toLowerCase();
		return host.equals(domain) || host.endsWith("." + domain);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Previews stop whenever the activity leaves the foreground.
		if (previewPlayer != null) {
			stopPlayer();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		if (previewPlayer != null) {
			stopPlayer();
		}

	}

	@Override
	protected void onResume() {
		Log.v("newinfo", "onResume called!");
		// The first resume only sets the flag; later resumes close any open download dialog.
		if (mbResume) {
			Log.v("newinfo", "1 onResume called!");
			myHandler.sendEmptyMessage(MyHandler.DISMISS_DIALOG);
		} else {
			mbResume = true;
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The shared player is released only here, so no preview can start afterwards.
		previewPlayer.release();
	}

}
