/*
 * An Activity that shows a ring catalogue web page in a WebView and lets the page's JavaScript
 * preview or download audio through an object named "apkshare". A preview streams the URL into one
 * shared MediaPlayer. A download runs through QueryImgTask, which starts a MultiDownloadNew thread
 * plus a polling thread that reports progress to MyHandler. When a download ends, the file is
 * handed to the media scanner and a dialog offers to set it as ringtone, alarm, notification or
 * contact ringtone. strMP3File, the bIndownload flag and mThreadsList are shared between the UI
 * thread, the JavaScript calls and the download threads.
 */
package com.solsaren.EffectCar;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class MyLibrary extends Activity {
	private WebView mWebView;
	private ProgressDialog webloaddlg;
	private String mStrPath;
	private ProgressDialog dialog;
	private MyHandler myHandler;
	private ProgressDialog mStreamingProgressDlg;
	/**
	 * Created once and shared by every preview; it is reset after each playback or stop so
	 * setDataSource can be called again, and it is released in onDestroy.
	 */
	private MediaPlayer previewPlayer;
	/**
	 * Destination path of the most recent download, set by download() and read again when the
	 * download ends and the ringtone choice is made.
	 */
	private String strMP3File;
	/**
	 * Download threads started by QueryImgTask; every access locks on the activity (synchronized
	 * methods and the synchronized(MyLibrary.this) block).
	 */
	private ArrayList<Thread> mThreadsList = new ArrayList<Thread>();
	/**
	 * Volatile because the UI thread clears it (cancel button, back key) while the polling thread
	 * reads it; clearing it ends the polling loop and makes later progress updates dismiss the
	 * dialog.
	 */
	private volatile boolean bIndownload = false;
	/**
	 * Stays false through the first onResume that follows onCreate, so only later resumes dismiss
	 * the download dialog.
	 */
	private Boolean mbResume = false;
	private AdView adView;
	private int miSetType = 0;
	public static final int CMD_REFRESH = Menu.FIRST;
	public static final int CMD_HOME = Menu.FIRST + 1;

	/**
	 * True when the activity was started by ACTION_SEARCH; it picks the search URL in onCreate and
	 * is reset by the back key.
	 */
	private boolean bSearch = false;

	/**
	 * Activities are constructed on the main thread, so MyHandler is bound to it and handleMessage
	 * runs there.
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
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.more_ring);
		Intent intent = getIntent();
		String action = intent.getAction();
		String query = null;
		// A search launch takes the query text, and onSearchRequested reopens the search UI with
		// "search" preselected.
		if (Intent.ACTION_SEARCH.equals(action)) {
			bSearch = true;
			query = intent.getStringExtra(SearchManager.QUERY);
			onSearchRequested();
		}

		// Shared download progress dialog; its cancel button clears the flag and stops the
		// threads, which also ends the polling loop.
		dialog = new ProgressDialog(this);
		dialog.setButton(getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						bIndownload = false;
						stopAllThreads();
					}
				});

		webloaddlg = new ProgressDialog(this);
		mWebView = (WebView) findViewById(R.id.mylibraryweb);
		WebSettings webSetting = mWebView.getSettings();

		webSetting.setJavaScriptEnabled(true);
		webSetting.setSavePassword(false);
		webSetting.setSaveFormData(false);
		webSetting.setSupportZoom(true);

		webloaddlg.setMessage("web loading...");
		webloaddlg.show();

		// A normal launch keeps webloaddlg up until onPageFinished. A search launch loads
		// search_root plus the encoded query, e.g. "rock bell" becomes "rock%20bell", and
		// dismisses the dialog at once; an empty query loads nothing.
		if (!bSearch) {

			mWebView.loadUrl(getResources().getString(R.string.more_ring));
		} else {
			if (query != null && query.length() > 0) {
				mWebView.loadUrl(getResources().getString(R.string.search_root)
						+ Uri.encode(query));
			}
			webloaddlg.dismiss();
		}
		mWebView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links outside the app's domain open in an external viewer
				String strDomain = getString(R.string.txt_domain);
				Uri uri = Uri.parse(url);
				// Both branches return true, so the WebView never navigates by itself: in-domain
				// URLs are loaded explicitly, and others go to ACTION_VIEW, where a missing
				// handler is only logged.
				if (!isAppDomain(uri.getHost(), strDomain)) {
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
		// Pages call window.apkshare.audit(url) or window.apkshare.download(url); these run on a
		// WebView background thread, which is why audit moves its dialog work onto the UI thread.
		DemoJSInterface jsInterface = new DemoJSInterface();
		mWebView.addJavascriptInterface(jsInterface, "apkshare");

		// Create the adView
		adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");

		LinearLayout layout = (LinearLayout) findViewById(R.id.mainLayout);
		// Add the adView to it
		layout.addView(adView);
		// Initiate a generic request to load it with an ad
		adView.loadAd(new AdRequest());

	}

	private static boolean isAppDomain(String host, String domain) {
		if (host == null || domain == null || domain.length() == 0) {
			return false;
		}
		String h = host.toLowerCase(Locale.US);
		String d = domain.toLowerCase(Locale.US);
		return h.equals(d) || h.endsWith("." + d);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item = menu.add(0, CMD_REFRESH, 0, R.string.menu_refresh);
		item.setIcon(R.drawable.ic_menu_refresh);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Returns true for every item, whether or not the id matched.
	 */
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
	 * Back always cancels a running download first, then steps back in WebView history. With no
	 * history it falls through to the default handling; the bSearch branch only resets the flag.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			bIndownload = false;
			stopAllThreads();
			if (mWebView.canGoBack()) {
				mWebView.goBack();
				return true;

			} else if (bSearch) {
				bSearch = false;
				return super.onKeyDown(keyCode, event);
			}

		}
		return super.onKeyDown(keyCode, event);

	}

	/**
	 * Removes only the first element equal to the thread and reports whether one was found.
	 */
	public synchronized boolean removeThread(Thread curThread) {
		boolean bRes = false;
		int iIndex = 0;
		for (iIndex = 0; iIndex < mThreadsList.size(); iIndex++) {
			if (mThreadsList.get(iIndex).equals(curThread)) {
				mThreadsList.remove(iIndex);
				bRes = true;
				break;
			}
		}
		return bRes;
	}

	/**
	 * Each element is cast to MultiDownloadNew and asked to stop if still alive; threads are not
	 * joined, and the list is cleared so the next download starts empty.
	 */
	public synchronized void stopAllThreads() {
		int iIndex = 0;
		for (iIndex = 0; iIndex < mThreadsList.size(); iIndex++) {
			MultiDownloadNew curThread = (MultiDownloadNew) mThreadsList
					.get(iIndex);
			if (curThread != null && curThread.isAlive()) {
				curThread.stopRun();
			}

		}
		mThreadsList.clear();
	}

	private boolean addAndSetRingtone(String strFile, int iType) {
		return RingUtil.setRingtone(this, strFile, iType);
	}

	/**
	 * Looks up the MediaStore row for the file, first with "/mnt" prefixed (e.g.
	 * "/sdcard/ThirdRing/Audio/a.mp3" becomes "/mnt/sdcard/ThirdRing/Audio/a.mp3"), then the plain
	 * path. Column 0 of the first row is appended to the content URI and passed to
	 * ChooseContactActivity. If neither path is indexed yet, a toast appears and the choice dialog
	 * reopens so the user can retry after the scan.
	 */
	private void setContactRingtone(String strFile) {
		Log.v("zxl", "strFile = " + strFile);
		Intent intent = new Intent();
		Uri localUri;
		Cursor countCur = getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.MediaColumns.DATA + "=?",
				new String[] { "/mnt" + strFile }, null);
		if (countCur.getCount() > 0) {
			countCur.moveToFirst();
			int base = countCur.getInt(0);
			countCur.close();
			localUri = Uri.withAppendedPath(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, base + "");
			intent.setData(localUri);
			intent.setClass(this, ChooseContactActivity.class);
			startActivity(intent);
		} else {
			countCur.close();
			countCur = getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
					MediaStore.MediaColumns.DATA + "=?",
					new String[] { strFile }, null);
			if (countCur.getCount() > 0) {
				countCur.moveToFirst();
				int base = countCur.getInt(0);
				countCur.close();
				localUri = Uri.withAppendedPath(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, base + "");
				intent.setData(localUri);
				intent.setClass(this, ChooseContactActivity.class);
				startActivity(intent);
			} else {
				countCur.close();
				String strMsg = "File synconization ongoing and please try again!";
				Toast.makeText(this, strMsg, Toast.LENGTH_LONG).show();
				startdialog();
			}
		}

	}

	/**
	 * The scan request lets the MediaStore lookups in setContactRingtone find the new file.
	 */
	public void DownloadFinished() {

		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
				Uri.fromFile(new File(strMP3File))));

		startdialog();
	}

	private void startdialog() {

		String strTitle = getResources().getString(R.string.title_download_end);
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(strTitle);
		// Item order must match the indexes 0 to 3 handled in the listener.
		CharSequence[] items = {
				getResources().getString(R.string.menu_ringtone),
				getResources().getString(R.string.menu_alarm),
				getResources().getString(R.string.menu_notification),
				getResources().getString(R.string.menu_contact_ring) };
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlgInterface, int which) {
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
				default:
					break;

				}
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Handles search intents that reach the running activity; the URL is posted as message 11 so
	 * handleMessage loads it on the handler's thread.
	 */
	private void handleIntent(Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_SEARCH.equals(action)) {
			String query = intent.getStringExtra(SearchManager.QUERY);

			Message m = new Message();
			m.what = 11;
			m.obj = getResources().getString(R.string.search_root) + Uri.encode(query);
			myHandler.sendMessageDelayed(m, 0);
		}
	}

	@Override
	public boolean onSearchRequested() {
		String text = "search";
		startSearch(text, true, null, false);
		return true;
	}

	/**
	 * setIntent makes later getIntent calls return this newest intent.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		handleIntent(intent);
	}

	/**
	 * Codes in use: 1 means a completed download, 6 and 7 show and hide the progress dialog, -2
	 * means a cancelled or incomplete download, and 11 carries a URL to load; -1 from the polling
	 * thread falls to default.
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

		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}

		private void notifyDataSetChanged() {
			Message msg = new Message();
			msg.what = NOTIFY_DATA;
			sendMessage(msg);
		}

		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}

		public void handleMessage(Message msg) {

			switch (msg.what) {

			// Sent with what 1 by the polling thread when the download reaches 100 while still
			// active; after the toast, DownloadFinished starts the ringtone flow.
			case NOTIFY_DATA: {
				if (dialog != null) {
					dialog.dismiss();
					Toast t = Toast.makeText(MyLibrary.this,
							R.string.tip_download_end, 2000);
					t.setGravity(Gravity.BOTTOM, 0, 0);
					t.show();

					DownloadFinished();
				}
			}
				break;
			case SHOW_PROGRESSBAR:
				break;
			case DISMISS_PROGRESSBAR:
				break;
			case SHOW_DOWNLOAD_PERCENT:
				break;
			case SHOW_MSG:
				break;
			// Shown only while a download is active, so progress messages queued after a cancel
			// don't reopen it; the text reads e.g. "Loading 45%".
			case SHOW_DIALOG: {
				if (dialog != null && bIndownload) {

					dialog.setMessage("Loading " + msg.obj);
					dialog.show();
				}
			}
				break;
			case DISMISS_DIALOG: {
				Log.v("newinfo", "DISMISS_DIALOG called!");
				if (dialog != null) {
					Log.v("newinfo", "1 DISMISS_DIALOG called!");
					dialog.dismiss();

				}
			}
				break;
			case -2:
				dialog.dismiss();
				break;
			case 11:
				mWebView.loadUrl((String) msg.obj);
				break;
			default:
				break;
			}

			super.handleMessage(msg);
		}
	}// end class MyHandler

	class DemoJSInterface {

		@JavascriptInterface
		public void audit(String apkUrl) {
			final String strPreviewUrl = apkUrl;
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
									public void onClick(DialogInterface dlgInterface,
											int which) {

										stopPlayer();
									}
								});
					}
					mStreamingProgressDlg.show();
				}
			});
			new Thread(new Runnable() {
				public void run() {
					try {
						previewPlayer.setDataSource(strPreviewUrl);
						previewPlayer.prepare();
						previewPlayer.start();
						previewPlayer
								.setOnCompletionListener(new OnCompletionListener() {
									public void onCompletion(MediaPlayer mp) {
										try {
											mStreamingProgressDlg.dismiss();
											
											previewPlayer.reset();

										} catch (Exception e) {

										}
									}
								});

					} catch (Exception e) {
						Log.e("MyLibrary", "preview failed", e);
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
		public void download(String apkUrl) {
			QueryImgTask task = new QueryImgTask();
			String bookFolderTMP;
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				bookFolderTMP = "/sdcard/ThirdRing/Audio/";
			} else {
				bookFolderTMP = "/data/ThirdRing/Audio/";
			}

			bookFolderTMP += apkUrl.substring(apkUrl.lastIndexOf('/') + 1);
			strMP3File = bookFolderTMP;
			int iThreadnum = 3;
			task.execute(apkUrl, bookFolderTMP, String.valueOf(iThreadnum));

		}

	}

	/**
	 * Raw AsyncTask: params[0] is the source URL, params[1] the destination path, params[2] the
	 * download thread count as a decimal string.
	 */
	class QueryImgTask extends AsyncTask {
		/**
		 * With an int parameter this method does not override AsyncTask's varargs
		 * onProgressUpdate; the polling thread calls it directly, and it turns a percent into a
		 * SHOW_DIALOG message, e.g. 45 becomes "45%".
		 */
		protected void onProgressUpdate(int aprogress) {

			if (!bIndownload) {
				dialog.dismiss();
				return;
			}
			Message m = new Message();
			m.what = MyHandler.SHOW_DIALOG;
			m.obj = aprogress + "%";
			myHandler.sendMessageDelayed(m, 0);

		}

		@Override
		protected Object doInBackground(Object[] params) {
			bIndownload = true;
			String bookFolderTMP;
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				bookFolderTMP = "/sdcard/ThirdRing/tmp/";
			} else {
				bookFolderTMP = "/data/ThirdRing/tmp/";
			}
			int startThread = Integer.parseInt((String) params[2]);
			System.out.println((String) params[0]);
			System.out.println((String) params[1]);
			System.out.println(bookFolderTMP);

			final String strObj = (String) params[1];
			final MultiDownloadNew multiDownload = new MultiDownloadNew(
					startThread, (String) params[0], (String) params[1],
					bookFolderTMP);

			// Same lock as removeThread and stopAllThreads.
			synchronized (MyLibrary.this) {
				mThreadsList.add(multiDownload);
			}
			multiDownload.start();

			myHandler.sendMessage(myHandler.obtainMessage(MyHandler.SHOW_DIALOG, "0%"));
			// Polls the download progress until it completes or is cancelled
			Thread tdDownload = new Thread(new Runnable() {

				public void run() {
					final long startTime = new Date().getTime();
					Message m;
					// Checks every 200 ms and exits once the percent is at least 100 or the flag
					// is cleared; an interrupt sends -1, which the handler ignores, and polling
					// continues.
					while (true) {
						if (multiDownload.getPercntInt() >= 100
								|| !(bIndownload))
							break;
						try {
							Thread.sleep(200);

							onProgressUpdate(multiDownload.getPercntInt());
						} catch (InterruptedException e) {
							m = new Message();
							m.what = -1;
							myHandler.sendMessage(m);
						}
					}
					m = new Message();
					// Success needs exactly 100 with the flag still set; any other exit, including
					// a percent above 100, reports -2.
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

			return true;

		}
	}// end class QueryImgTask

	/**
	 * Both onStop and onPause stop the preview, so leaving the screen silences it.
	 */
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

	/**
	 * stop() throws IllegalStateException if the player was never prepared; that is ignored, and
	 * reset() returns the player to idle for the next data source.
	 */
	private void stopPlayer() {

		try {
			previewPlayer.stop();
		} catch (IllegalStateException e) {
		}
		previewPlayer.reset();

	}

	/**
	 * After release() the player must not be used again.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (previewPlayer != null) {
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

}
