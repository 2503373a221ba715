/*
 * Hosts a WebView that shows a remote ring catalog or search results, and lets the page's script
 * preview a sound or download a file through the audit and download methods. Preview streams audio
 * through one shared MediaPlayer on a worker thread. A download starts a MultiDownloadNew worker,
 * and a polling thread reports progress through MyHandler to the shared progress dialog. When the
 * download completes, a chooser lets the user set the file as ringtone, alarm, notification or
 * contact ringtone. The volatile bIndownload flag, mThreadsList and strMP3File are the state that
 * the UI thread, the JavaScript bridge and the download threads share.
 */
package com.solsaren.Whistle;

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

	/**
	 * Menu item IDs matched in onOptionsItemSelected; onCreateOptionsMenu adds only the refresh
	 * item.
	 */
	public static final int CMD_HOME = 2;
	public static final int CMD_REFRESH = 1;

	private AdView adView;
	private ProgressDialog dialog;
	private ProgressDialog webloaddlg;
	private WebView mWebView;

	/**
	 * Download workers registered by QueryImgTask, guarded by this activity's monitor;
	 * stopAllThreads casts each entry to MultiDownloadNew, so only those may be added.
	 */
	private ArrayList<Thread> mThreadsList = new ArrayList<Thread>();
	/**
	 * Written on the UI thread by cancel and Back, read by the polling thread; setting it false
	 * ends the polling loop and stops progress dialogs from reappearing.
	 */
	private volatile boolean bIndownload = false;
	/**
	 * False until the first onResume, so the dialog-dismiss message is skipped on the initial
	 * resume and sent on later ones.
	 */
	private Boolean mbResume = false;
	private ProgressDialog mStreamingProgressDlg;

	private int miSetType = 0;
	/**
	 * Set when the activity was launched with a search intent; the Back key clears it.
	 */
	private boolean bSearch = false;

	private MyHandler myHandler;

	/**
	 * Local path of the most recent download request; each download call overwrites it, and
	 * DownloadFinished and the set-as chooser read it.
	 */
	private String strMP3File;
	private String mStrPath;
	private MediaPlayer previewPlayer;

	/**
	 * Runs before onCreate on the main thread, so the no-argument Handler binds to the main Looper
	 * and its messages run on the UI thread.
	 */
	public MyLibrary() {
		String state = android.os.Environment.getExternalStorageState();
		if (state.equals(android.os.Environment.MEDIA_MOUNTED)) {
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

		Intent intent = getIntent();
		String action = intent.getAction();

		String query = null;
		boolean gotKeywords = false;

		// For a search launch, the query is read and the search UI is reopened through
		// onSearchRequested.
		if (Intent.ACTION_SEARCH.equals(action)) {
			bSearch = true;
			query = intent.getStringExtra(SearchManager.QUERY);
			gotKeywords = query != null;
			this.onSearchRequested();
		}

		// Shared download progress dialog; Cancel clears the flag and stops the workers, which
		// makes the polling thread leave its loop and send -2.
		dialog = new ProgressDialog(MyLibrary.this);
		dialog.setButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				bIndownload = false;
				stopAllThreads();
			}
		});

		webloaddlg = new ProgressDialog(MyLibrary.this);

		mWebView = (WebView) findViewById(R.id.mylibraryweb);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setSupportZoom(true);

		// Normally dismissed in onPageFinished; on the search path it is dismissed at once, even
		// when a null or empty query loads nothing.
		webloaddlg.setMessage("web loading...");
		webloaddlg.show();

		if (!bSearch) {
			mWebView.loadUrl(getResources().getString(R.string.more_ring));
		} else {
			if (gotKeywords && query.length() > 0) {
				mWebView.loadUrl(getResources().getString(R.string.search_root) + Uri.encode(query));
			}
			webloaddlg.dismiss();
		}

		// Hosts equal to txt_domain or ending in "." plus it stay in the WebView; any other URL,
		// including one with no host, goes to an external ACTION_VIEW. With domain "example.com",
		// "m.example.com" stays but "badexample.com" leaves, because of the dot. Returning true
		// means the WebView never loads the URL itself, so in-domain pages are loaded explicitly.
		mWebView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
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

			public void onPageFinished(WebView view, String url) {
				webloaddlg.dismiss();
				super.onPageFinished(view, url);
			}
		});

		DemoJSInterface jsif = new DemoJSInterface();
		// Exposes audit and download to page script under the name "apkshare".
		mWebView.addJavascriptInterface(jsif, "apkshare");

		// 加载广告
		// Create the adView
		adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");

		// Lookup your LinearLayout assuming it's been given
		// the attribute android:id="@+id/mainLayout"
		LinearLayout layout = (LinearLayout) findViewById(R.id.mainLayout);

		// Add the adView to it
		layout.addView(adView);

		// Initiate a generic request to load it with an ad
		adView.loadAd(new AdRequest());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, CMD_REFRESH, 0, R.string.menu_refresh).setIcon(R.drawable.ic_menu_refresh);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, marking the selection handled.
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case CMD_REFRESH:
			mWebView.reload();
			break;
		case CMD_HOME:
			mWebView.loadUrl(this.getString(R.string.more_ring));
			break;
		}

		return true;
	}

	/*
	 * Back key override
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// stop all threads
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back always stops downloads first. Going back in history consumes the key. With no
			// history, both the search branch and the else branch end in default handling; the
			// search branch only clears bSearch first.
			bIndownload = false;
			stopAllThreads();
			if (mWebView.canGoBack()) {
				mWebView.goBack(); // goBack()
				return true;
			} else if (bSearch) {
				bSearch = false;
			} else {
				return super.onKeyDown(keyCode, event);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * when all done, clean threads
	 */
	public synchronized boolean removeThread(Thread curThread) {
		// Removes only the first matching entry; returns false when the thread is absent, as after
		// stopAllThreads has cleared the list.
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
	 * stop all threads
	 */
	public synchronized void stopAllThreads() {
		for (int iIndex = 0; iIndex < mThreadsList.size(); iIndex++) {
			MultiDownloadNew curThread = (MultiDownloadNew) mThreadsList.get(iIndex);
			if (null != curThread && curThread.isAlive()) {
				curThread.stopRun();
			}
		}
		// Clearing after stopping means stopped workers are not signalled twice.
		mThreadsList.clear();
	}

	/**
	 * Returns RingUtil's result, which the chooser ignores.
	 */
	private boolean addAndSetRingtone(String strFile, int iType) {
		return RingUtil.setRingtone(this, strFile, iType);
	}

	private void setContactRingtone(String strFile) {
		Log.v("zxl", "strFile = " + strFile);
		Intent mIntent = new Intent();
		// Looks up the media-store row by its DATA path, first with "/mnt" prefixed, then as
		// given. For example, "/sdcard/ThirdRing/Audio/a.mp3" is first tried as
		// "/mnt/sdcard/ThirdRing/Audio/a.mp3". Column 0 is read as the row id.
		Cursor cursor1 = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Media.DATA + "=?",
				new String[] { "/mnt" + strFile }, null);
		if (cursor1.getCount() > 0) {
			cursor1.moveToFirst();
			int newRingId = cursor1.getInt(0);
			cursor1.close();
			// The audio row's content URI is handed to ChooseContactActivity as its data.
			Uri url = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + newRingId);
			mIntent.setData(url);
			mIntent.setClass(this, ChooseContactActivity.class);
			startActivity(mIntent);
		} else {
			cursor1.close();
			Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Media.DATA + "=?",
					new String[] { strFile }, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				int newRingId = cursor.getInt(0);
				cursor.close();
				Uri url = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + newRingId);
				mIntent.setData(url);
				mIntent.setClass(this, ChooseContactActivity.class);
				startActivity(mIntent);
			} else {
				cursor.close();
				// If neither path is indexed yet, the media scan requested in DownloadFinished may
				// not have finished; the chooser is shown again so the user can retry.
				String strMsg = "File synconization ongoing and please try again!";
				Toast.makeText(this, strMsg, Toast.LENGTH_LONG).show();
				startdialog();
			}
		}
	}

	/***
	 * Download Finished
	 */
	public void DownloadFinished() {
		// Asks the media scanner to index the new file so setContactRingtone's query can find it.
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(strMP3File))));
		startdialog();
	}

	private void startdialog() {
		String strTitle = getResources().getString(R.string.title_download_end);
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(strTitle);
		// Item order matches the which indexes 0 to 3 handled below.
		CharSequence[] items = { getResources().getString(R.string.menu_ringtone), getResources().getString(R.string.menu_alarm),
				getResources().getString(R.string.menu_notification), getResources().getString(R.string.menu_contact_ring) };
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0: // set
					addAndSetRingtone(strMP3File, RingtoneManager.TYPE_RINGTONE);
					break;
				case 1://
					addAndSetRingtone(strMP3File, RingtoneManager.TYPE_ALARM);
					break;
				case 2:
					addAndSetRingtone(strMP3File, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3://
					setContactRingtone(strMP3File);
					break;
				default:
					break;
				}
			}
		});
		AlertDialog add = builder.create();
		add.show();
	}

	/**
	 * Handle a few specific intents.
	 * 
	 * @param intent
	 */
	private void handleIntent(final Intent intent) {
		final String action = intent.getAction();
		if (Intent.ACTION_SEARCH.equals(action)) {
			final String query = intent.getStringExtra(SearchManager.QUERY);
			if (query != null) {
				Message m = new Message();
				// Posted to MyHandler, whose case 11 loads the search URL on the UI thread.
				m.what = 11; // load the search URL
				m.obj = getResources().getString(R.string.search_root) + Uri.encode(query);
				myHandler.sendMessageDelayed(m, 0);
			}
		}
	}

	@Override
	public boolean onSearchRequested() {
		String query = "search";
		// Opens the search UI prefilled with "search", with the text selected and the search not
		// global.
		this.startSearch(query, true, null, false);

		return true;
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		// Replaces the stored intent so later getIntent calls see the new search.
		setIntent(intent);
		handleIntent(intent);
	}

	private void stopPlayer() {
		// stop throws IllegalStateException when the player is in a state where stop is not
		// allowed, such as idle; reset then returns it to idle either way.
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
		if (previewPlayer != null) {
			// After release the player cannot be used again, so this is the last lifecycle step
			// that touches it.
			previewPlayer.release();
		}
	}

	@Override
	protected void onResume() {
		Log.v("newinfo", "onResume called!");
		if (mbResume) {
			Log.v("newinfo", "1 onResume called!");
			myHandler.sendEmptyMessage(MyHandler.DISMISS_DIALOG);
		} else
			mbResume = true;

		super.onResume();
	}

	/***************
	 * Inner Class
	 ******************/
	class DemoJSInterface {

		/**
		 * This is not called on the UI thread.
		 */
		@JavascriptInterface
		public void audit(String strParam) {
			// strParam is passed to setDataSource as a path or URL. The dialog is built once, on
			// the UI thread, and reused; its Stop button calls stopPlayer.
			final String strPreviewFile = strParam;
			MyLibrary.this.runOnUiThread(new Runnable() {
				public void run() {
					if (mStreamingProgressDlg == null) {
						mStreamingProgressDlg = new ProgressDialog(MyLibrary.this);
						mStreamingProgressDlg.setTitle(R.string.mStreaming_title);
						mStreamingProgressDlg.setMessage(MyLibrary.this.getString(R.string.mStreaming_message));
						mStreamingProgressDlg.setIndeterminate(true);
						mStreamingProgressDlg.setCancelable(true);
						mStreamingProgressDlg.setButton(MyLibrary.this.getString(R.string.stop), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								stopPlayer();
							}
						});
					}

					mStreamingProgressDlg.show();
				}
			});

			// prepare blocks until the source is ready, so playback setup runs on a new thread. On
			// any failure, the player is reset and the dialog is dismissed on the UI thread.
			new Thread(new Runnable() {
				public void run() {
					try {
						previewPlayer.reset();
						previewPlayer.setDataSource(strPreviewFile);
						previewPlayer.prepare();
						previewPlayer.start();
						previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							public void onCompletion(MediaPlayer mp) {
								try {
									mStreamingProgressDlg.dismiss();
									previewPlayer.reset();
								} catch (Exception e) {
								}
							}
						});
					} catch (Exception e) {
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

		/**
		 * This is not called on the UI thread.
		 */
		@JavascriptInterface
		public void download(String strParam) {
			QueryImgTask task = new QueryImgTask();
			Object[] params = new Object[3];
			params[0] = strParam;// 下载路径
			String strMP3Local = "";
			String state = android.os.Environment.getExternalStorageState();
			if (state.equals(android.os.Environment.MEDIA_MOUNTED)) {
				strMP3Local = "/sdcard/ThirdRing/Audio/";
			} else {
				strMP3Local = "/data/ThirdRing/Audio/";
			}
			strMP3Local += strParam.substring(strParam.lastIndexOf('/') + 1);
			MyLibrary.this.strMP3File = strMP3Local;
			params[1] = strMP3Local;
			params[2] = String.valueOf(3); // number of download threads
			task.execute(params);
		}

	}

	/**
	 * Runs on the UI thread. Handled codes are 1 for a finished download, -2 for a failed or
	 * cancelled one, SHOW_DIALOG, DISMISS_DIALOG, and 11 for loading a URL.
	 */
	class MyHandler extends Handler {
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;

		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;

		private static final int NOTIFY_DATA = 1;
		private static final String INFO = "info";


		private void dismissMyDialog() {
			MyHandler.this.sendEmptyMessage(MyHandler.DISMISS_DIALOG);
		}

		private void notifyDataSetChanged() {
			Message message = new Message();
			message.what = MyHandler.NOTIFY_DATA;
			MyHandler.this.sendMessage(message);
		}


		private void showMyDialog() {
			MyHandler.this.sendEmptyMessage(MyHandler.SHOW_DIALOG);
		}

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// Sent by the polling thread when the loop ends below 100% or after cancellation.
			case -2: // download failed or cancelled
				dialog.dismiss();
				break;
			// Shows a toast, then DownloadFinished requests the media scan and opens the set-as
			// chooser.
			case 1: // download finished
				if (null != dialog) {
					dialog.dismiss();

					Toast toast = Toast.makeText(MyLibrary.this, R.string.tip_download_end, 2000);
					toast.setGravity(Gravity.BOTTOM, 0, 0);
					toast.show();
					DownloadFinished();
				}
				break;
			case SHOW_DIALOG:
				// Shows only while a download is active, so progress messages queued after cancel
				// cannot reopen the dialog.
				if (null != dialog && bIndownload) {
					dialog.setMessage("Loading " + msg.obj);
					dialog.show();
				}
				break;
			case DISMISS_DIALOG:
				Log.v("newinfo", "DISMISS_DIALOG called!");
				if (null != dialog) {
					Log.v("newinfo", "1 DISMISS_DIALOG called!");
					dialog.dismiss();
				}
				break;
			case 11: // load the given URL
				mWebView.loadUrl((String) msg.obj);
				break;
			}
			super.handleMessage(msg);
		}

	}

	class QueryImgTask extends AsyncTask {

		/**
		 * Takes an int and is called directly by the polling thread rather than through
		 * publishProgress; updates reach the UI only through MyHandler messages.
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

		@Override
		protected Object doInBackground(final Object[] params) {
			String state = android.os.Environment.getExternalStorageState();
			String strPath = "";
			// Set before the worker starts so the polling loop below runs.
			bIndownload = true;
			if (state.equals(android.os.Environment.MEDIA_MOUNTED)) {
				strPath = "/sdcard/ThirdRing/tmp/";
			} else {
				strPath = "/data/ThirdRing/tmp/";
			}
			final String strTmpPath = strPath;
			
			final int thread_num = Integer.parseInt((String) params[2]);
			System.out.println((String) params[0]);
			System.out.println((String) params[1]);
			System.out.println(strTmpPath);
			final String strLocalPath=(String) params[1];
			// The worker receives the thread count, source URL, destination path and temporary
			// directory, and is registered so Cancel or Back can stop it.
			final MultiDownloadNew multiDownload = new MultiDownloadNew(thread_num, (String) params[0], (String) params[1], strTmpPath);
			synchronized (MyLibrary.this) {
				mThreadsList.add(multiDownload);
			}
			multiDownload.start();
			myHandler.sendMessage(myHandler.obtainMessage(MyHandler.SHOW_DIALOG, "0%"));// dialog.show();
			Thread downloadThread = new Thread(new Runnable() {
				public void run() {

					long oldtime = new Date().getTime();
					// Polls every 200 ms until the worker reports 100% or the flag is cleared.
					while (multiDownload.getPercntInt() < 100 && bIndownload) {
						try {
							Thread.sleep(200);
							QueryImgTask.this.onProgressUpdate(multiDownload.getPercntInt());
						} catch (InterruptedException e) {
							Message errMsg = new Message();
							errMsg.what = -1;
							myHandler.sendMessage(errMsg);
						}
					}// while

					Message m = new Message();
					// Completion requires both 100% and a still-active flag; otherwise -2 is sent.
					if (multiDownload.getPercntInt() == 100 && bIndownload) {
						m.what = 1;
						m.obj = strLocalPath;
					} else {
						m.what = -2;
						MyLibrary.this.dialog.dismiss();
					}
					myHandler.sendMessage(m);
				}
			});
			downloadThread.start();
			// Returns at once; the outcome arrives later as a handler message.
			return true;
		}

	}

}
