/*
 * Hosts a web-based ringtone catalogue in a WebView. Page scripts can preview audio and download
 * files, and each finished download can be applied as a ringtone, alarm, notification or contact
 * ring. A download goes from the page's download call through QueryImgTask, which starts a
 * MultiDownloadNew registered in mThreadsList. A watcher thread polls its percentage and posts
 * messages to MyHandler, which on completion triggers a media scan and the choice dialog. The
 * volatile bIndownload flag ties these threads together: the cancel button and the back key clear
 * it and stop every registered thread.
 */
package com.solsaren.GreetingRt;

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

public class MyLibrary extends Activity {

	public final static int CMD_REFRESH = Menu.FIRST;
	public final static int CMD_HOME = Menu.FIRST + 1;

	private WebView mWebView;
	private ProgressDialog dialog;
	private String mStrPath;

	/**
	 * Download threads registered so stopAllThreads can stop them; every access holds the
	 * activity's monitor, through synchronized methods or synchronized(MyLibrary.this).
	 */
	private ArrayList<Thread> mThreadsList = new ArrayList<Thread>();
	/**
	 * Volatile because the UI thread (cancel, back key) and the task write it while the watcher
	 * thread reads it in its loop.
	 */
	private volatile boolean bIndownload = false;

	/**
	 * Stays false until the first onResume, so only later resumes post DISMISS_DIALOG.
	 */
	private Boolean mbResume = false;

	private int miSetType = 0;
	/**
	 * Set when launched with ACTION_SEARCH; it picks the initial URL and is cleared by the back
	 * key once web history is empty.
	 */
	private boolean bSearch = false;

	private MyHandler myHandler;

	/**
	 * Runs before onCreate. The Handler binds to the looper of the thread constructing the
	 * activity, and the single MediaPlayer made here serves every preview until onDestroy releases
	 * it.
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

	private AdView adView;
	private String strMP3File;
	private MediaPlayer previewPlayer;
	private ProgressDialog mStreamingProgressDlg;

	private ProgressDialog webloaddlg;

	/**
	 * Only search intents act. The URL is search_root plus the encoded query (e.g. "a b" becomes
	 * "a%20b") and is posted as message 11, so handleMessage performs the load.
	 */
	private void handleIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String strQuery = intent.getStringExtra(SearchManager.QUERY);
			Message m = new Message();
			m.what = 11; // loadurl
			m.obj = getResources().getString(R.string.search_root) + Uri.encode(strQuery);

			myHandler.sendMessageDelayed(m, 0);
		}
	}

	@Override
	public boolean onSearchRequested() {
		String strText = "";
		boolean bApplicationData = true;
		Bundle appSearchData = null;
		strText = "search";

		startSearch(strText, bApplicationData, appSearchData, false);

		return true;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		handleIntent(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_ring);

		Intent intent = getIntent();
		int iflag = 0;
		String query = null;

		String action = intent.getAction();
		// A search launch records the query and also reopens the search box.
		if (Intent.ACTION_SEARCH.equals(action)) {
			bSearch = true;
			query = intent.getStringExtra(SearchManager.QUERY);
			onSearchRequested();
		}

		// Shared download dialog; its cancel button clears the flag so the watcher loop exits,
		// then stops the download threads.
		dialog = new ProgressDialog(this);
		dialog.setButton(getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int sumthin) {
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
		// Shown before loading and dismissed in onPageFinished; in search mode it is dismissed at
		// once.
		webloaddlg.show();

		if (!bSearch) {
			mWebView.loadUrl(getResources().getString(R.string.more_ring));
		} else {
			// A null or empty query loads nothing.
			if (query != null && query.length() > 0) {
				mWebView.loadUrl(getResources().getString(R.string.search_root)
						+ Uri.encode(query));
			}
			webloaddlg.dismiss();
		}

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// With domain d, host "d" or "m.d" stays in the WebView, while "xd" leaves because
				// the leading dot is required. Hostless URLs are handed to ACTION_VIEW. Returning
				// true in both branches means the WebView never navigates on its own.
				String host = Uri.parse(url).getHost();
				String domain = getString(R.string.txt_domain);
				if (host == null || !(host.equals(domain) || host.endsWith("." + domain))) {
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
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
				webloaddlg.dismiss();
				super.onPageFinished(view, url);

			}

		});

		DemoJSInterface jsInterface = new DemoJSInterface();
		// Page scripts reach DemoJSInterface as "apkshare"; only its @JavascriptInterface methods
		// are callable from the page.
		mWebView.addJavascriptInterface(jsInterface, "apkshare");

		// Create an ad.
		adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");

		// Add the ad to the layout. We must do this even if we specify the ad
		// size in XML.
		LinearLayout layout = (LinearLayout) findViewById(R.id.mainLayout);
		layout.addView(adView);

		// Initiate a request to load an ad.
		adView.loadAd(new AdRequest());

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.add(0, CMD_REFRESH, 0, R.string.menu_refresh).setIcon(
				R.drawable.ic_menu_refresh);

		return super.onCreateOptionsMenu(menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		super.onOptionsItemSelected(item);

		// Returns true for every item, whether or not it matched.
		switch (item.getItemId()) {
		case CMD_REFRESH: {
			mWebView.reload();
			break;
		}
		case CMD_HOME: {
			mWebView.loadUrl(getString(R.string.more_ring));
			break;
		}
		}

		return true;

	}

	@Override
	// 捕获返回按键
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first cancels any running download, then walks web history; default handling runs
		// only when history is empty, with bSearch reset first.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			bIndownload = false;
			stopAllThreads();
			if (mWebView.canGoBack()) {
				mWebView.goBack();
				return true;
			}

			if (bSearch) {
				bSearch = false;
				return super.onKeyDown(keyCode, event);

			}
		}
		return super.onKeyDown(keyCode, event);

	}

	/**
	 * The WebView calls these methods off the UI thread, so dialog work is posted through
	 * runOnUiThread.
	 */
	class DemoJSInterface {

		@JavascriptInterface
		public void audit(String strlocalPath) {
			final String strPreviewUrl = strlocalPath;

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

			// Play the prelisten music...
			new Thread(new Runnable() {
				public void run() {
					try {
						// setDataSource needs an idle player, so completion, failure and
						// stopPlayer all end with reset() to allow the next preview.
						previewPlayer.setDataSource(strPreviewUrl);
						previewPlayer.prepare();
						previewPlayer.start();
						// Hide the progress dialog when finished playing
						previewPlayer
								.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
									public void onCompletion(
											MediaPlayer mediaPlayer) {
										try {
											mStreamingProgressDlg.dismiss();
											previewPlayer.reset();
										} catch (Exception e) {
										}
									}
								});
					} catch (Exception e) {
						// On any failure the player is reset (an IllegalStateException is ignored)
						// and the dialog is dismissed on the UI thread.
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
		public void download(String strSrc) {
			QueryImgTask imgTask = new QueryImgTask();
			String strfileName = "";

			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				strfileName = "/sdcard/ThirdRing/Audio/";
			} else {
				strfileName = "/data/ThirdRing/Audio/";
			}

			strfileName += strSrc.substring(strSrc.lastIndexOf('/') + 1);
			strMP3File = strfileName;

			imgTask.execute(strSrc, strfileName, String.valueOf(3) // 3线程
			);
		}

	}

	/**
	 * Linear search by equals; removes the first match only and reports whether one was found.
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

	/**
	 * The cast holds because doInBackground only adds MultiDownloadNew instances. Live threads get
	 * stopRun, and the list is cleared either way.
	 */
	public synchronized void stopAllThreads() {

		for (int iIndex = 0; iIndex < mThreadsList.size(); iIndex++) {

			MultiDownloadNew curThread = (MultiDownloadNew) mThreadsList
					.get(iIndex);
			if (curThread != null) {
				if (curThread.isAlive()) {

					curThread.stopRun();
				}
			}

		}
		mThreadsList.clear();

	}

	@SuppressWarnings("unchecked")
	class QueryImgTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] urls) {

			// Set before starting so the watcher loop does not exit immediately.
			bIndownload = true;

			String strfileName = "";

			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				strfileName = "/sdcard/ThirdRing/tmp/";
			} else {
				strfileName = "/data/ThirdRing/tmp/";
			}

			// parseInt throws NumberFormatException if the count is not numeric.
			int threadNUm = Integer.parseInt((String) (urls[2]));

			System.out.println((String) (urls[0]));
			System.out.println((String) (urls[1]));
			System.out.println(strfileName);

			final String strObj = (String) (urls[1]);
			final MultiDownloadNew multiDownload = new MultiDownloadNew(
					threadNUm, ((String) (urls[0])), ((String) (urls[1])),
					strfileName);

			synchronized (MyLibrary.this) {
				mThreadsList.add(multiDownload);
			}

			multiDownload.start();
			// The dialog opens at "0%" right after the download starts.
			myHandler.sendMessage(myHandler.obtainMessage(MyHandler.SHOW_DIALOG, "0%"));

			// Polls every 200 ms until the percentage reaches 100 or the flag is cleared; a
			// reading of 42 becomes "Loading 42%". doInBackground returns right away while this
			// thread keeps running.
			Thread tdDownload = new Thread(new Runnable() {

				public void run() {
					long timeStart = new Date().getTime();
					while (multiDownload.getPercntInt() < 100) {
						if (!bIndownload)
							break;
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
					// Success needs both 100% and a still-set flag, so a cancel at 100% goes to
					// -2.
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

		/**
		 * An int overload called directly by the watcher thread, not AsyncTask's varargs progress
		 * hook.
		 */
		protected void onProgressUpdate(int progress) {

			if (!bIndownload) {
				dialog.dismiss();
			} else {

				Message m = new Message();
				m.what = MyHandler.SHOW_DIALOG;
				m.obj = progress + "%";
				myHandler.sendMessageDelayed(m, 0);

			}

		}
	}

	class MyHandler extends Handler {
		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;
		private static final String INFO = "info";

		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}

		private void showMyDialog() {

			sendEmptyMessage(SHOW_DIALOG);

		}

		private void notifyDataSetChanged() {
			Message message = new Message();
			message.what = NOTIFY_DATA;
			sendMessage(message);
		}

		/**
		 * SHOW_DIALOG only shows while bIndownload is set, so progress messages posted after a
		 * cancel do not reopen the dialog.
		 */
		@Override
		public void handleMessage(Message message) {

			switch (message.what) {
			case SHOW_DIALOG:
				if (dialog != null && bIndownload) {
					dialog.setMessage("Loading " + message.obj);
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
			// Completion dismisses the dialog, shows a toast and runs DownloadFinished on the
			// handler's thread.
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
			case -2:
				dialog.dismiss();
				break;
			// Posted by handleIntent carrying the full search URL.
			case 11: {
				mWebView.loadUrl((String) message.obj);
				break;
			}
			}
			super.handleMessage(message);
		}
	}

	/**
	 * Returns RingUtil.setRingtone's result for the given path and RingtoneManager type.
	 */
	private boolean addAndSetRingtone(String strRingName, int iType) {
		boolean bRes = false;

		if (RingUtil.setRingtone(this, strRingName, iType)) {
			bRes = true;
		}
		return bRes;
	}


	/**
	 * Looks up the MediaStore row whose _data matches the path, trying a "/mnt" prefix first:
	 * "/sdcard/a.mp3" tries "/mnt/sdcard/a.mp3", then "/sdcard/a.mp3". Column 0 of the match
	 * becomes the id appended to the content URI sent to ChooseContactActivity.
	 */
	private void setContactRingtone(String strRingName) {
		
		Log.v("zxl","strFile = "+strRingName);
		
		int iId = -1;
		
		Intent intent=new Intent();
		
		
		Uri uri =MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		Cursor c = this.getContentResolver().query(uri, null, "_data=?",
				new String[] { "/mnt"+strRingName }, null);
		if (c.getCount() > 0) {
			c.moveToFirst();
			int iType = c.getInt(0);
			iId = iType;
			
			c.close();
			c = null;
			
			Uri newUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + iId);
			
			intent.setData(newUri);
			intent.setClass(MyLibrary.this,ChooseContactActivity.class);
			
			startActivity(intent);
		
			
		} else {
	
			
			c.close();
		Cursor cur = this.getContentResolver().query(uri, null, "_data=?",
					new String[] { strRingName }, null);
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				int iType = cur.getInt(0);
				iId = iType;
				cur.close();
				cur = null;
				
				Uri newUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + iId);
				
				intent.setData(newUri);
				intent.setClass(MyLibrary.this,ChooseContactActivity.class);
				
				startActivity(intent);
				
			} else {
				// Neither path is indexed yet (the scan is asynchronous), so the user is told to
				// retry and the choice dialog reopens.
				cur.close();
				String strMsg = "File synconization ongoing and please try again!";
				Toast.makeText(this, strMsg, Toast.LENGTH_LONG).show();
				startdialog();
			}
		}
	}

	public void DownloadFinished() {
		// Asks the media scanner to index the file so setContactRingtone can find it in MediaStore
		// later.
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(strMP3File))));

		startdialog();
	}

	private void startdialog() {

		String strRingName = "";

		strRingName = getResources().getString(R.string.title_download_end);

		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(
				strRingName);

		// Item order fixes which: 0 ringtone, 1 alarm, 2 notification, 3 contact ring.
		CharSequence items[] = new CharSequence[] {
				getResources().getString(R.string.menu_ringtone),
				getResources().getString(R.string.menu_alarm),
				getResources().getString(R.string.menu_notification),
				getResources().getString(R.string.menu_contact_ring) };

		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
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

	/**
	 * stop() throws IllegalStateException when the player is idle or in error, so it is ignored;
	 * reset() always returns it to idle.
	 */
	private void stopPlayer() {
		try {
			previewPlayer.stop();
		} catch (IllegalStateException e) {
		}
		previewPlayer.reset();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (previewPlayer != null) {
			// Called on both pause and stop; the second call is harmless since the stop exception
			// is caught.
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
	protected void onDestroy() {
		super.onDestroy();
		// The player comes from the constructor, so it is non-null here; it is released only on
		// destroy.
		previewPlayer.release();
	}

	@Override
	protected void onResume() {

		Log.v("newinfo", "onResume called!");
		// Resuming after another screen, such as the contact chooser, dismisses a download dialog
		// that may still be showing.
		if (mbResume) {
			Log.v("newinfo", "1 onResume called!");
			myHandler.sendEmptyMessage(MyHandler.DISMISS_DIALOG);
		} else {
			mbResume = true;
		}

		super.onResume();

	}

}
