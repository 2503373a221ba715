/*
 * Hosts a WebView that shows a remote ringtone catalogue, or a search page when started with a
 * search intent, and lets the page's scripts stream an audio preview or download a file through
 * the "apkshare" bridge. After a download, the user can make the file the ringtone, alarm,
 * notification sound or a contact's ringtone. A download runs through an AsyncTask that starts a
 * MultiDownloadNew thread and a separate polling thread. Progress and completion reach the UI as
 * MyHandler messages. The volatile bIndownload flag is shared by the polling thread, the cancel
 * button and the back key, and clearing it ends polling. strMP3File holds only the most recent
 * download path, so the chooser dialog always acts on the latest file.
 */
package com.solsaren.MyFvr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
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

public class MyLibrary extends Activity {

	/**
	 * Menu item ids; Menu.FIRST is 1, so these are 1 and 2.
	 */
	public static final int CMD_REFRESH = Menu.FIRST;
	public static final int CMD_HOME = Menu.FIRST + 1;
	/**
	 * Local path of the latest download, set by download() before its task starts and read by
	 * DownloadFinished and each chooser option.
	 */
	private String strMP3File;

	private WebView mWebView;
	/**
	 * Download progress dialog, updated and shown through SHOW_DIALOG messages; its cancel button
	 * aborts the download.
	 */
	private ProgressDialog dialog;
	/**
	 * Created lazily on the first preview and reused by later previews.
	 */
	private ProgressDialog mStreamingProgressDlg;
	/**
	 * Shown in onCreate and dismissed by onPageFinished or straight away in search mode.
	 */
	private ProgressDialog webloaddlg;
	private MyHandler myHandler;
	private MediaPlayer previewPlayer;
	/**
	 * Guarded by the activity's monitor: the synchronized methods below and the synchronized block
	 * in doInBackground lock the same object.
	 */
	private ArrayList<Thread> mThreadsList = new ArrayList<Thread>();
	/**
	 * Volatile because it is written on the UI thread and read in the polling thread's loop
	 * condition.
	 */
	private volatile boolean bIndownload = false;
	/**
	 * Stays false until the first onResume, so DISMISS_DIALOG is sent only on later resumes, such
	 * as returning from the contact chooser.
	 */
	private Boolean mbResume = false;

	private String mStrPath;

	private int miSetType = 0;
	
	/**
	 * True when the activity was started by ACTION_SEARCH; the back key clears it.
	 */
	private boolean bSearch=false;
	
	private AdView adView;

	/**
	 * Runs before onCreate. The player is created here, so the lifecycle callbacks always have an
	 * instance to stop or release.
	 */
	public MyLibrary() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			mStrPath = "/sdcard/ThirdRing/tmp/";
		} else {
			mStrPath = "/data/ThirdRing/tmp/";
		}
		myHandler = new MyHandler();

		previewPlayer = new MediaPlayer();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_ring);
		
		final Intent queryIntent = getIntent();
		final String queryAction = queryIntent.getAction();
		
		 String s_url=null;
		 // True only when the search intent actually carried a query extra.
		 boolean is_search=false;
		 if (Intent.ACTION_SEARCH.equals(queryAction)) {
		        bSearch=true;
		        s_url = queryIntent.getStringExtra(SearchManager.QUERY);
		        is_search = s_url != null;
		        // Goes through the override below, which reopens the search bar with the text
		        // "search" preselected.
		        onSearchRequested();
		    }

		dialog = new ProgressDialog(this);
		// Clearing the flag first makes the polling loop exit; stopAllThreads then halts the
		// registered downloader.
		dialog.setButton(getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						bIndownload = false;
						stopAllThreads();
					}
				});

		webloaddlg = new ProgressDialog(this);
		

		mWebView = (WebView) findViewById(R.id.mylibraryweb);
		WebSettings webSettings=mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setSupportZoom(true);
		webloaddlg.setMessage("web loading...");
		webloaddlg.show();
		
		if(!bSearch){
		mWebView.loadUrl( getResources().getString(R.string.more_ring) );}
		else{
			// A missing or empty query loads nothing, so the dialog is dismissed here;
			// onPageFinished would otherwise never run to close it.
			if(is_search && s_url.length()>0){
				mWebView.loadUrl( getResources().getString(R.string.search_root) +Uri.encode(s_url));
			}
			webloaddlg.dismiss();
		}
		

		mWebView.setWebViewClient(new WebViewClient() {
			// Always returns true, so the WebView never follows a link by itself. With a domain of
			// example.com, the hosts example.com and m.example.com reload in place, but
			// notexample.com goes to another app because of the leading dot in the suffix test.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// links outside the app's domain open in an external viewer
				String host = Uri.parse(url).getHost();
				String domain = getString(R.string.txt_domain);
				// A URL with no host, such as a mailto: link, is also handed to an external
				// viewer.
				if (host == null || !(host.equals(domain) || host.endsWith("." + domain))) {
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						// If no installed app can open the link, it is only logged and the current
						// page stays.
						Log.w("MyLibrary", "No activity for " + url);
					}
				} else {
					System.out.println(url);
					view.loadUrl(url);

				}
				return true;
			}

			public void onPageFinished(WebView view, String url) {
				webloaddlg.dismiss();
				super.onPageFinished(view, url);
			}
		});

		DemoJSInterface mdi = new DemoJSInterface();
		// The page calls apkshare.audit(url) and apkshare.download(url). On newer Android
		// versions, only methods marked @JavascriptInterface are reachable from scripts.
		mWebView.addJavascriptInterface(mdi, "apkshare");
		
		// The banner is added at the end of mainLayout and requests an ad at once.
		adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");     
	    LinearLayout layout =(LinearLayout)findViewById(R.id.mainLayout);
	    layout.addView(adView);
	    AdRequest ar=new AdRequest();
	    adView.loadAd(ar);   

	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, CMD_REFRESH, Menu.NONE, R.string.menu_refresh)
		.setIcon(R.drawable.ic_menu_refresh);
		return super.onCreateOptionsMenu(menu);
	}

	

	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, so the selection always counts as handled.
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Any running download is cancelled first, even when the key only moves back through
			// page history.
			bIndownload = false;
			stopAllThreads();
			
			if (mWebView.canGoBack()) {
				mWebView.goBack();
				return true;
			}else if(bSearch){
				bSearch=false;
				return super.onKeyDown(keyCode, event);
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Removes only the first matching entry and reports whether one was found.
	 */
	public synchronized boolean removeThread(Thread curThread) {
		boolean bRes = false;
		for (int iIndex = 0; iIndex < mThreadsList.size(); iIndex++) {
			if (mThreadsList.get(iIndex).equals(curThread)) {
				mThreadsList.remove(iIndex);
				bRes = true;
				break;
			}
		}

		return bRes;
	}

	public synchronized void stopAllThreads() {
		for (int iIndex = 0; iIndex < mThreadsList.size(); iIndex++) {
			// This cast holds because the only threads added to the list are MultiDownloadNew
			// instances. The list is cleared afterwards, so a repeated call does nothing.
			MultiDownloadNew curThread = (MultiDownloadNew) mThreadsList
					.get(iIndex);
			if (curThread != null && curThread.isAlive()) {
				curThread.stopRun();
			}
		}
		mThreadsList.clear();
	}

	private boolean addAndSetRingtone(String strFile, int iType) {
		// iType is a RingtoneManager TYPE_* constant picked in the chooser dialog.
		return RingUtil.setRingtone(this, strFile, iType);
	}

	private void setContactRingtone(String strFile) {
		Log.v("MyLibrary", "strFile = " + strFile);
		Intent intent = new Intent();
		// Looks up the MediaStore row by its DATA path, first with a "/mnt" prefix:
		// "/sdcard/ThirdRing/Audio/a.mp3" is searched as "/mnt/sdcard/ThirdRing/Audio/a.mp3".
		// Column 0 of the row is taken as its id.
		Cursor c = getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.MediaColumns.DATA + "=?",
				new String[] { "/mnt" + strFile }, null);
		if (c.getCount() > 0) {
			c.moveToFirst();
			int rowId = c.getInt(0);
			c.close();
			Uri uri = Uri.withAppendedPath(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + rowId);
			intent.setData(uri);
			intent.setClass(this, ChooseContactActivity.class);
			startActivity(intent);
		} else {
			c.close();
			// The second try uses the path exactly as stored.
			Cursor c2 = getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
					MediaStore.MediaColumns.DATA + "=?",
					new String[] { strFile }, null);
			if (c2.getCount() > 0) {
				c2.moveToFirst();
				int rowId = c2.getInt(0);
				c2.close();
				Uri uri = Uri.withAppendedPath(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ""
								+ rowId);
				intent.setData(uri);
				intent.setClass(this, ChooseContactActivity.class);
				startActivity(intent);
			} else {
				c2.close();
				String strMsg = "File synconization ongoing and please try again!";
				Toast.makeText(this, strMsg, Toast.LENGTH_LONG).show();
				
				// When neither lookup matches, the file is not indexed yet, so the chooser reopens
				// and the user can retry.
				startdialog();
			}
		}
	}

	public void DownloadFinished() {
		// Asks the media scanner to index the new file, which the contact lookup depends on. The
		// broadcast returns at once, so a contact choice made right away can still miss.
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
				.fromFile(new File(strMP3File))));

		startdialog();
	}

	private void startdialog() {
		String strTitle = getResources()
				.getString(R.string.title_download_end);
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(strTitle);
		// The order of these items fixes the indexes 0 to 3 used in the switch below.
		CharSequence[] items = {
				getResources().getString(R.string.menu_ringtone),
				getResources().getString(R.string.menu_alarm),
				getResources().getString(R.string.menu_notification),
				getResources().getString(R.string.menu_contact_ring) };
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0:
					addAndSetRingtone(strMP3File, RingtoneManager.TYPE_RINGTONE);
					break;
				case 1:
					addAndSetRingtone(strMP3File, RingtoneManager.TYPE_ALARM);
					break;
				case 2:
					addAndSetRingtone(strMP3File, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setContactRingtone(strMP3File);
					break;
				}
			}
		});
		builder.create().show();
	}
	
	
	  private void handleIntent(Intent intent) {
	        // Handles searches made while the activity is already open. The URL is built here and
	        // loaded later, when the handler processes message 11.
	        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
	            String query =intent.getStringExtra(SearchManager.QUERY);
	            Message m=new Message();
		        m.what = 11;
		        m.obj = getResources().getString(R.string.search_root) +Uri.encode(query);
		        // A zero delay still queues the message, so the load runs after the current
		        // callback returns.
		        myHandler.sendMessageDelayed(m,0);
	        }
	    }
	  
	  @Override
	public boolean onSearchRequested() {
		final String SEARCH_TEXT = "search";
      // Returning true tells the framework the search request was handled.
      startSearch(SEARCH_TEXT, true, null, false);
		return true;
	}
	    @Override
	    protected void onNewIntent(Intent intent) {
	        // Replaces the stored intent, so later getIntent calls return this search intent.
	        setIntent(intent);
	        handleIntent(intent);
	    }
	    
	    
	    private void stopPlayer() {
			try {
				// stop throws IllegalStateException if the player was never prepared. The
				// exception is swallowed so reset still returns the player to idle for the next
				// setDataSource.
				previewPlayer.stop();
			} catch (IllegalStateException e) {
			}
			previewPlayer.reset();
		}
	    
	    protected void onStop() {
	    	super.onStop();
	    	if(null != previewPlayer){
	    		stopPlayer();
	    	}
	    }
	    @Override
	    protected void onPause() {
	    	super.onPause();
	    	if(null != previewPlayer)
			stopPlayer();
	    }
	    @Override
	    protected void onDestroy() {
	    	// After release the player cannot be used again; the field still points to it.
	    	if(null != previewPlayer)
	    		previewPlayer.release();
	    	super.onDestroy();
	    }
	    @Override
	    protected void onResume() {
	    	Log.v("newinfo","onResume called!");
	    	if(mbResume){
	    		Log.v("newinfo","1 onResume called!");
	    		// A resume after the first one closes any download dialog left open, for example
	    		// after coming back from the contact picker.
	    		myHandler.sendEmptyMessage(MyHandler.DISMISS_DIALOG);
	    	}else
	    		mbResume = true;
			super.onResume();
	    }

	// Methods called from the page's JavaScript under the name "apkshare".
	class DemoJSInterface {

		/**
		 * Streams a preview of the given audio URL.
		 */
		@JavascriptInterface
		public void audit(final String mp3Url) {
			// Bridge calls arrive on a non-UI thread, so all dialog work is posted to the UI
			// thread.
			MyLibrary.this.runOnUiThread(new Runnable() {
				public void run() {
					if (mStreamingProgressDlg == null) {
						mStreamingProgressDlg = new ProgressDialog(MyLibrary.this);
						mStreamingProgressDlg.setTitle(R.string.mStreaming_title);
						mStreamingProgressDlg
								.setMessage(getString(R.string.mStreaming_message));
						mStreamingProgressDlg.setIndeterminate(true);
						mStreamingProgressDlg.setCancelable(true);
						mStreamingProgressDlg.setButton(getString(R.string.stop),
								new DialogInterface.OnClickListener() {
							
									public void onClick(DialogInterface dialog, int which) {
										stopPlayer();

									}
								});
					}
					mStreamingProgressDlg.show();
				}
			});
			// prepare() blocks while it fetches the stream, so playback is set up on its own
			// thread.
			Thread Th = new Thread(new Runnable() {
				
				public void run() {
					try {
						previewPlayer.reset();
						previewPlayer.setDataSource(mp3Url);
						previewPlayer.prepare();
						previewPlayer.start();
						// On completion the dialog is dismissed and the player is reset, ready for
						// the next preview.
						previewPlayer
								.setOnCompletionListener(new OnCompletionListener() {
									
									public void onCompletion(
											MediaPlayer mp) {
										try {
											mStreamingProgressDlg
													.dismiss();
											previewPlayer
													.reset();
										} catch (Exception e) {
										}
									}
								});
					} catch (Exception e) {
						// Any failure, such as a bad URL or a network error, just dismisses the
						// streaming dialog.
						MyLibrary.this.runOnUiThread(new Runnable() {
							public void run() {
								mStreamingProgressDlg.dismiss();
							}
						});
					}

				}
			});
			Th.start();
		}

		@JavascriptInterface
		public void download(String url) {
			QueryImgTask task = new QueryImgTask();
			String strMP3Local;
			String str = url.substring(url.lastIndexOf('/')+1);
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				strMP3Local = "/sdcard/ThirdRing/Audio/"+ str;
			} else {
				strMP3Local = "/data/ThirdRing/Audio/"+ str;
			}
			strMP3File = strMP3Local;
			// The third argument is the downloader's thread count, passed as a string and parsed
			// in doInBackground.
			task.execute(url, strMP3Local, String.valueOf(3));

		}
	}

	class QueryImgTask extends AsyncTask {
		/**
		 * Not the AsyncTask callback: the polling thread calls it directly, so updates go through
		 * the handler. For example, 42 is posted as "42%".
		 */
		protected void onProgressUpdate(int iPercent) {
			if (!bIndownload) {
				dialog.dismiss();
			} else {
				Message m = new Message();
				m.what = MyHandler.SHOW_DIALOG;
				m.obj = iPercent + "%";
				myHandler.sendMessageDelayed(m, 0);
			}
		}

		/**
		 * Returns right after starting the downloader and a polling thread, so the task ends while
		 * the download goes on.
		 */
		protected Object doInBackground(Object... params) {
			bIndownload = true;
			String bookFolderTMP;
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				bookFolderTMP = "/sdcard/ThirdRing/tmp/";
			} else {
				bookFolderTMP = "/data/ThirdRing/tmp/";
			}
			int iThreadCount = Integer.parseInt((String) params[2]);
			System.out.println((String) params[0]);
			System.out.println((String) params[1]);
			System.out.println((String) bookFolderTMP);
			final String strObj = (String) params[1];
			final MultiDownloadNew multiDownload = new MultiDownloadNew(
					iThreadCount, (String) params[0], (String) params[1],
					bookFolderTMP);
			// Registered under the activity lock so stopAllThreads can find and stop it.
			synchronized (MyLibrary.this) {
				mThreadsList.add(multiDownload);
			}
			multiDownload.start();
			myHandler.sendMessage(myHandler.obtainMessage(MyHandler.SHOW_DIALOG, "0%"));
			// polls the download progress until it completes or is cancelled
			Thread tdDownload = new Thread(new Runnable() {
				public void run() {
					Date curDate = new Date();
					long lCurTime = curDate.getTime();
					// Checks progress every 200 ms and stops at 100 percent or when a cancel
					// clears the flag.
					while (multiDownload.getPercntInt() < 100 && bIndownload) {
						try {
							Thread.sleep(200);
							onProgressUpdate(multiDownload.getPercntInt());
						} catch (InterruptedException e) {
							Message m = new Message();
							// The handler has no case for -1, so an interrupt only skips one sleep
							// and the loop carries on.
							m.what = -1;
							myHandler.sendMessage(m);
						}
					}
					Message m = new Message();
					// Counts as success only if the file reached 100 percent and was not
					// cancelled; otherwise -2 closes the dialog.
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
	 * Created in the constructor on the main thread, so its messages are handled on the main
	 * looper.
	 */
	class MyHandler extends Handler {

		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;
		private static final String INFO = "info";

		private void showMyDialog()
		{
			sendEmptyMessage(SHOW_DIALOG);
		}
		
		private void dismissMyDialog()
		{
			sendEmptyMessage(DISMISS_DIALOG);
		}
		
		private void notifyDataSetChanged() {
			Message msg = new Message();
			msg.what = MyHandler.NOTIFY_DATA;
			sendMessage(msg);
		}

		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Closes the progress dialog, shows a tip, then starts the media scan and opens the
			// chooser.
			case NOTIFY_DATA: {
				if(dialog != null)
				{
					dialog.dismiss();
					Toast toast = Toast
							.makeText(MyLibrary.this,
									R.string.tip_download_end,
									2000);
							toast.setGravity(Gravity.BOTTOM, 0, 0);
							toast.show();
					DownloadFinished();
				}
				

			}
				break;
			case DISMISS_DIALOG:
			 {
				 Log.v("newinfo","DISMISS_DIALOG called!");
				if(dialog != null)
				{
					Log.v("newinfo","1 DISMISS_DIALOG called!");
					dialog.dismiss();
				}
			 }
			break;
			case -2: {
				dialog.dismiss();
				break;
			}
			case SHOW_DIALOG:
				// Checking the flag keeps a late progress message from reopening the dialog after
				// a cancel.
				if (dialog != null && bIndownload) {
					dialog.setMessage("Loading " + msg.obj);
					dialog.show();
				}
				break;
			// Loads the search URL posted by handleIntent.
			case 11:
				mWebView.loadUrl((String)msg.obj);
				break;

			}
			super.handleMessage(msg);
		}
	}
}
