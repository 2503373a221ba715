/*
 * Runs a WebView that browses one configured site, or that site's search results, and exposes a
 * JavaScript bridge named "apkshare" so the page can preview audio or download a file. Previews
 * stream through one shared MediaPlayer on a worker thread. A download runs through QueryImgTask,
 * which starts a MultiDownloadNew thread and a polling thread; the polling thread posts progress
 * and the final result to MyHandler. When a download finishes, the file is sent to the media
 * scanner and a chooser offers to use it as a ringtone, alarm, notification or contact ring.
 * Threads share the bIndownload flag, mThreadsList and strMP3File, so strMP3File must be set
 * before the task completes.
 */
package com.solsaren.Thanksgiving;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import java.util.Locale;

public class MyLibrary extends Activity {

	// Menu options
	public static final int CMD_REFRESH = Menu.FIRST;
	public static final int CMD_HOME = Menu.FIRST + 1;
	private WebView mWebView;
	/**
	 * Holds the running download threads. Every access locks the activity: through the
	 * synchronized methods here and the synchronized(MyLibrary.this) block in doInBackground.
	 */
	private ArrayList<Thread> mThreadsList = new ArrayList<Thread>();
	private ProgressDialog dialog, webloaddlg;
	/**
	 * Volatile because the cancel button and the Back key write it on the UI thread while the
	 * polling thread reads it. doInBackground sets it to true, and any false value ends the
	 * polling loop.
	 */
	private volatile boolean bIndownload = false;
	private MyHandler myHandler;
	/**
	 * Stays false until the first onResume, so the resume right after creation sends no
	 * DISMISS_DIALOG message; each later resume does.
	 */
	private Boolean mbResume = false;

	// streaming
	private MediaPlayer previewPlayer;
	/**
	 * Created on the first preview and reused by every later one.
	 */
	private ProgressDialog mStreamingProgressDlg;
	private AdView adView;
	/**
	 * Destination path of the most recent download, read by DownloadFinished and by the chooser. A
	 * second download overwrites it.
	 */
	private String strMP3File;
	private int miSetType = 0;
	/**
	 * True when the activity was launched by a search intent; it changes the first page loaded and
	 * how Back behaves.
	 */
	private boolean bSearch = false;
	private String mStrPath;

	public MyLibrary() {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			mStrPath = "/sdcard/ThirdRing/tmp/";
		} else {
			mStrPath = "/data/ThirdRing/tmp/";
		}

		// Handler() binds to the looper of the thread that builds the activity, the main thread,
		// so handleMessage can touch views.
		myHandler = new MyHandler();
		previewPlayer = new MediaPlayer();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_ring);

		Intent intent = getIntent();
		String strQuery = intent.getStringExtra("query");

		// A search launch also reopens the search UI through onSearchRequested.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			bSearch = true;
			onSearchRequested();
		}

		dialog = new ProgressDialog(MyLibrary.this);
		// Cancel clears the flag, which ends the polling loop, and stops all download threads.
		dialog.setButton(getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {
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

		webloaddlg.setMessage("web loading...");
		webloaddlg.show();

		// A normal launch loads the home page and keeps the loading dialog up until
		// onPageFinished. A search launch loads search_root plus the encoded query (e.g. "red car"
		// becomes "red%20car") and drops the dialog at once. With an empty query nothing loads.
		if (!bSearch) {
			mWebView.loadUrl(getResources().getString(R.string.more_ring));
		} else {
			if (strQuery != null && strQuery.length() > 0) {
				mWebView.loadUrl(getResources().getString(R.string.search_root)
						+ Uri.encode(strQuery));
			}
			webloaddlg.dismiss();
		}

		class oWebViewClient extends WebViewClient {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Links on the site stay in this WebView. Any other link goes to the system as
				// ACTION_VIEW, and if no app handles it the link is only logged. The method
				// returns true either way, so the WebView never navigates on its own.
				if (!isSiteUrl(url)) {

					Uri uri = Uri.parse(url);
					Intent tempIntent = new Intent(Intent.ACTION_VIEW, uri);
					try {
						startActivity(tempIntent);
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
		}
		mWebView.setWebViewClient(new oWebViewClient());

		DemoJSInterface jsInterface = new DemoJSInterface();
		// Page scripts reach audit and download as window.apkshare.
		mWebView.addJavascriptInterface(jsInterface, "apkshare");

		// AdView
		adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
		LinearLayout layout = (LinearLayout) findViewById(R.id.mainLayout);
		// The banner is added as the last child of mainLayout.
		layout.addView(adView);
		AdRequest request = new AdRequest();
		adView.loadAd(request);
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
		switch (item.getItemId()) {
		case CMD_REFRESH:
			mWebView.reload();
			break;
		case CMD_HOME:
			mWebView.loadUrl(getString(R.string.more_ring));
			break;
		}
		// Returns true for every item, including unknown ones.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back cancels any download first. It then steps back in web history, or, when there is
		// none, clears bSearch and lets the default handling run.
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
	 * Linear search that removes only the first matching entry and reports whether one was found.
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
			// The cast holds because doInBackground adds only MultiDownloadNew threads to the
			// list.
			MultiDownloadNew curThread = (MultiDownloadNew) mThreadsList
					.get(iIndex);
			if (curThread != null && curThread.isAlive()) {
				curThread.stopRun();
			}
		}
		// The list is emptied even for threads that had already ended.
		mThreadsList.clear();
	}

	private boolean isSiteUrl(String url) {
		String host = Uri.parse(url).getHost();
		if (host == null) {
			return false;
		}
		String domain = getString(R.string.txt_domain).toLowerCase(Locale.US);
		host = host.toLowerCase(Locale.US);
		return host.equals(domain) || host.endsWith("." + domain);
	}

	private boolean addAndSetRingtone(String strFile, int iType) {
		return RingUtil.setRingtone(this, strFile, iType);
	}

	private void setContactRingtone(String strFile) {
		Log.v("zxl", "strFile = " + strFile);
		Intent it = new Intent();
		Uri uri;
		// Looks up the MediaStore row whose DATA column equals the path with "/mnt" prepended, and
		// on a miss retries with the path as given. Column 0 of the match is appended to the audio
		// content URI and passed to ChooseContactActivity.
		Cursor c = getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.Audio.Media.DATA + "=?", new String[] { "/mnt" + strFile }, null);
		if (c.getCount() > 0) {
			c.moveToFirst();
			int argId = c.getInt(0);
			c.close();
			uri = Uri.withAppendedPath(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, argId + "");
			it.setData(uri);
			it.setClass(this, ChooseContactActivity.class);
			startActivity(it);
		} else {
			c.close();
			Cursor c1 = getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
					MediaStore.Audio.Media.DATA + "=?", new String[] { strFile }, null);

			if (c1.getCount() > 0) {
				c1.moveToFirst();
				int argId = c1.getInt(0);
				c1.close();
				uri = Uri.withAppendedPath(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, argId
								+ "");
				it.setData(uri);
				it.setClass(this, ChooseContactActivity.class);
				startActivity(it);
			} else {
				c1.close();
				// Neither lookup found the file, which happens when the scanner has not indexed it
				// yet, so the chooser reopens for another try.
				String strMsg = "File synconization ongoing and please try again!";

				Toast.makeText(this, strMsg, Toast.LENGTH_LONG).show();

				startdialog();
			}
		}
	}

	public void DownloadFinished() {
		// The scan request lets MediaStore index the file, which the contact lookup needs.
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
				Uri.fromFile(new File(strMP3File))));
		startdialog();
	}

	private void startdialog() {
		String strTitle = getResources().getString(R.string.title_download_end);

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(strTitle);
		// The item order must match switch cases 0 to 3 below.
		CharSequence[] items = {
				getResources().getString(R.string.menu_ringtone),
				getResources().getString(R.string.menu_alarm),
				getResources().getString(R.string.menu_notification),
				getResources().getString(R.string.menu_contact_ring) };
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0:
					addAndSetRingtone(strMP3File,
							RingtoneManager.TYPE_RINGTONE);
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
		builder.create().show();
	}

	/**
	 * For a search delivered to the running activity, posts LOAD_URL so the handler loads
	 * search_root plus the encoded query.
	 */
	private void handleIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra("query");
			Message m = new Message();
			m.what = MyHandler.LOAD_URL;
			m.obj = getResources().getString(R.string.search_root) + Uri.encode(query);
			myHandler.sendMessageDelayed(m, 0);
		}
	}

	@Override
	public boolean onSearchRequested() {
		String query = "search";
		// Opens the search UI with "search" prefilled and selected, using app search rather than
		// global search.
		startSearch(query, true, null, false);
		return true;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent makes later getIntent calls return this new intent.
		setIntent(intent);
		handleIntent(intent);
	}

	/**
	 * Carries work from background threads to the UI thread. The codes are listed below, and -2
	 * means the download ended without completing.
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

		// loads the URL carried in msg.obj
		private static final int LOAD_URL = 11;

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
			// Sent by the polling thread only at 100% with the flag still set. It dismisses
			// progress, shows a toast and starts the media scan and chooser.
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
				// Ignored once the flag is false, so late progress messages after a cancel do not
				// reopen the dialog. obj is a percent string, e.g. "45%" shows "Loading 45%".
				if (dialog != null && bIndownload) {
					dialog.setMessage("Loading " + msg.obj);
					dialog.show();
				}
				break;
			case -2:
				dialog.dismiss();
				break;
			case DISMISS_DIALOG:
				Log.v("newinfo", "DISMISS_DIALOG called!");
				if (dialog != null) {
					Log.v("newinfo", "1 DISMISS_DIALOG called!");
					dialog.dismiss();
				}
				break;
			case LOAD_URL:
				mWebView.loadUrl((String) msg.obj);

				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * WebView calls bridge methods on a background thread, so dialog work is passed to
	 * runOnUiThread.
	 */
	class DemoJSInterface {
		/**
		 * Streams the given audio URL as a preview.
		 * 
		 * @param url
		 *            the audio URL to play
		 */

		@JavascriptInterface
		public void audit(String url) {
			final String strPreviewFile = url;
			{
				MyLibrary.this.runOnUiThread(new Runnable() {
					public void run() {
						if (mStreamingProgressDlg == null) {
							mStreamingProgressDlg = new ProgressDialog(MyLibrary.this);
							mStreamingProgressDlg.setTitle(R.string.mStreaming_title);
							mStreamingProgressDlg.setMessage(getString(R.string.mStreaming_message));
							mStreamingProgressDlg.setIndeterminate(true);
							mStreamingProgressDlg.setCancelable(true);

							mStreamingProgressDlg.setButton(getString(R.string.stop),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dlgInterface,
												int i) {
											stopPlayer();
										}
									});
						}
						mStreamingProgressDlg.show();
					}
				});
				// prepare() blocks while the stream buffers, so playback starts on its own thread.
				// reset() first returns the player to idle whatever a previous preview left it in.
				// On completion the dialog closes and the player resets; any error just closes the
				// dialog.
				new Thread(new Runnable() {
					public void run() {
						try {
							previewPlayer.reset();
							previewPlayer.setDataSource(strPreviewFile);
							previewPlayer.prepare();
							previewPlayer.start();

							previewPlayer
									.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
										public void onCompletion(
												MediaPlayer mediaPlayer) {
											try {
												mStreamingProgressDlg
														.dismiss();
												previewPlayer.reset();
											} catch (Exception e) {

											}
										}
									});

						} catch (Exception e) {
							MyLibrary.this.runOnUiThread(new Runnable() {
								public void run() {
									mStreamingProgressDlg.dismiss();
								}
							});
						}
					}
				}).start();
			}

		}

		@JavascriptInterface
		public void download(String url) {
			QueryImgTask task = new QueryImgTask();

			String strURL = url;
			String strPath = null;

			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				strPath = "/sdcard/ThirdRing/Audio/";
			} else {
				strPath = "/data/ThirdRing/Audio/";
			}

			int iThreadnum = 3;

			String strName = url.substring(url.lastIndexOf('/') + 1);
			if (strName.length() == 0 || strName.equals(".")
					|| strName.equals("..")) {
				return;
			}
			strPath = strPath + strName;
			strMP3File = strPath;
			// AsyncTask params are Objects, so the thread count goes in as the string "3" and is
			// parsed back in doInBackground.
			Object[] array = new Object[] { strURL, strPath, String.valueOf(iThreadnum) };
			task.execute(array);
		}

	}

	class QueryImgTask extends AsyncTask {

		/**
		 * Takes one int, so it is a plain method the polling thread calls directly, not
		 * AsyncTask's progress callback.
		 */
		protected void onProgressUpdate(int iPercent) {
			if (!bIndownload)
				dialog.dismiss();
			else {
				Message m = new Message();
				m.what = MyHandler.SHOW_DIALOG;
				m.obj = iPercent + "%";
				myHandler.sendMessageDelayed(m, 0);
			}
		}

		@Override
		protected Object doInBackground(Object... params) {
			// Set before the polling thread starts so its loop condition holds from the first
			// check.
			bIndownload = true;
			String strPath = null;

			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				strPath = "/sdcard/ThirdRing/tmp/";
			} else {
				strPath = "/data/ThirdRing/tmp/";
			}

			int iThreadnum = Integer.parseInt((String) params[2]);
			System.out.println((String) params[0]);
			System.out.println((String) params[1]);
			System.out.println(strPath);

			final String strObj = (String) params[1];
			// MultiDownloadNew gets the thread count, the source URL, the destination file and the
			// tmp directory.
			final MultiDownloadNew curThread = new MultiDownloadNew(
					iThreadnum, (String) params[0], (String) params[1],
					strPath);
			synchronized (MyLibrary.this) {
				mThreadsList.add(curThread);
			}
			curThread.start();

			// Shows "Loading 0%" before the first poll.
			myHandler.sendMessage(myHandler.obtainMessage(MyHandler.SHOW_DIALOG, "0%"));

			// polls the download progress until it completes or is cancelled
			Thread updateThread = new Thread(new Runnable() {
				public void run() {
					new Date().getTime();

					// Polls every 200 ms and stops at 100% or when the flag drops.
					while ((curThread.getPercntInt() < 100)
							&& (bIndownload == true)) {
						try {

							Thread.sleep(200);

							onProgressUpdate(curThread.getPercntInt());
						} catch (InterruptedException e) {
							Message m = new Message();
							m.what = -1;
							myHandler.sendMessage(m);
						}
					}
					Message m = new Message();
					// On completion NOTIFY_DATA carries the destination path. Otherwise the -2
					// message closes the dialog.
					if ((curThread.getPercntInt() == 100) && (bIndownload == true)) {
						m.what = MyHandler.NOTIFY_DATA;
						m.obj = strObj;
					} else {
						m.what = -2;
						dialog.dismiss();
					}
					myHandler.sendMessage(m);
				}
			});

			updateThread.start();

			return true;
		}

	}

	/**
	 * stop() throws IllegalStateException when nothing is playing, and that is ignored. reset()
	 * then returns the player to idle so the next audit can set a new source.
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
		// After release the player cannot be used again, so this runs only at destroy.
		if (previewPlayer != null) {
			previewPlayer.release();
		}
		super.onDestroy();
	}

	protected void onResume() {
		Log.v("newinfo", "onResume called!");
		// After the first resume, each return to the activity closes the download progress dialog.
		if (mbResume) {
			Log.v("newinfo", "1 onResume called!");
			myHandler.sendEmptyMessage(MyHandler.DISMISS_DIALOG);
		}
		else {
			mbResume = true;
		}
		super.onResume();
	}
}
