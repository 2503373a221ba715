/*
 * Hosts a WebView that browses ringtone pages on a configured domain or a search URL, and exposes
 * a JavaScript bridge named "apkshare" through which those pages start a download or a streamed
 * preview. A download goes from the bridge into QueryImgTask, which starts a MultiDownloadNew
 * thread registered in mThreadsList and a watcher thread that polls its percentage every 200 ms.
 * The watcher posts messages to MyHandler on the main thread, which updates the progress dialog
 * and, on completion, runs DownloadFinished to offer setting the file as a ringtone, alarm,
 * notification or contact ring. Cancelling through the dialog or the back key clears bIndownload
 * and stops every registered downloader. One MediaPlayer is shared by all previews and is reset
 * before each one.
 */
package com.solsaren.Xmas;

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
	private AdView adView;
	private WebView mWebView;
	private MyHandler myHandler;

	/**
	 * Holds only MultiDownloadNew instances, because stopAllThreads casts each element to that
	 * type; every access is guarded by this activity's monitor.
	 */
	private ArrayList<Thread> mThreadsList = new ArrayList<Thread>();
	/**
	 * Volatile because the UI thread clears it (cancel button, back key) while the watcher thread
	 * polls it; once it is false the loop ends and SHOW_DIALOG messages are ignored.
	 */
	private volatile boolean bIndownload = false;
	/**
	 * Destination path of the latest download, set by download() and read when it completes;
	 * starting a second download before the first ends overwrites it.
	 */
	private String strMP3File;
	/**
	 * Stays false until the first onResume, so the resume that follows onCreate does not post
	 * DISMISS_DIALOG; later resumes do.
	 */
	private Boolean mbResume = false;

	// menu
	public static final int CMD_REFRESH = 1;
	public static final int CMD_HOME = 2;

	private String mStrPath;
	private int miSetType = 0;

	private ProgressDialog mStreamingProgressDlg;
	private MediaPlayer previewPlayer;

	private ProgressDialog webloaddlg;
	private ProgressDialog dialog;
	private boolean bSearch = false;

	/**
	 * The handler is built here, so it binds to the looper of the thread that creates the
	 * activity, which is the main thread.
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

		Intent intent = getIntent();
		String action = intent.getAction();

		// A search launch switches the first load from the home page to the search URL and reopens
		// the search box.
		if (Intent.ACTION_SEARCH.equals(action)) {
			bSearch = true;
			onSearchRequested();
		}

		dialog = new ProgressDialog(MyLibrary.this);// 载入的对象框.
		// Clearing bIndownload before stopping threads makes the watcher loop exit and report -2,
		// which closes the dialog.
		dialog.setButton(getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						bIndownload = false;
						stopAllThreads();
					}
				});

		webloaddlg = new ProgressDialog(MyLibrary.this);// 载入的对象框.
		mWebView = (WebView) findViewById(R.id.mylibraryweb);

		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setSupportZoom(true);

		webloaddlg.setMessage("web loading...");
		webloaddlg.show();

		if (!bSearch) {
			mWebView.loadUrl(this.getResources().getString(R.string.more_ring));
		} else {
			// the search keywords come from the launching intent
			String keywords = intent.getStringExtra(SearchManager.QUERY);
			boolean bHasKeywords = keywords != null;

			// Keywords "jingle bells" load search_root + "jingle%20bells"; null or empty keywords
			// load nothing, so the loading dialog is dismissed at once below.
			if (bHasKeywords && keywords.length() > 0) {
				mWebView.loadUrl(this.getResources().getString(R.string.search_root)
						+ Uri.encode(keywords));
			}
			
			webloaddlg.dismiss();
		}
		
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Hosts outside the configured domain go to an external app through ACTION_VIEW;
				// if none can handle the link it is only logged.
				if (!isTrustedUrl(url)) {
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

				// Trusted links are loaded explicitly above, so the WebView never navigates on its
				// own.
				return true; // then it is not handled by default action
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				webloaddlg.dismiss();

				super.onPageFinished(view, url);
			}
		});

		DemoJSInterface jsInterface = new DemoJSInterface();
		// Page scripts call apkshare.download(url) and apkshare.audit(url); bridge methods run on
		// a WebView background thread, not the UI thread.
		mWebView.addJavascriptInterface(jsInterface, "apkshare");

		adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");

		// Lookup your LinearLayout assuming it's been given
		// the attribute android:id="@+id/mainLayout"
		LinearLayout layout = (LinearLayout) findViewById(R.id.mainLayout);

		// Add the adView to it
		layout.addView(adView);

		// Initiate a generic request to load it with an ad
		adView.loadAd(new AdRequest());

	}

	/**
	 * With txt_domain "example.com", hosts "example.com" and "m.example.com" pass, while
	 * "badexample.com" fails because the dot is required; a URL with no host fails and is sent to
	 * an external app.
	 */
	private boolean isTrustedUrl(String url) {
		String host = Uri.parse(url).getHost();
		String domain = getString(R.string.txt_domain).toLowerCase();
		if (host == null) {
			return false;
		}
		host = host.toLowerCase();
		return host.equals(domain) || host.endsWith("." + domain);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.add(0, CMD_REFRESH, 0, R.string.menu_refresh).setIcon(
				R.drawable.ic_menu_refresh);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The result of super is ignored; this method always reports the item as handled.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case CMD_REFRESH:
			mWebView.reload();
			break;
		case CMD_HOME:
			mWebView.loadUrl(getString(R.string.more_ring));
			break;
		default:
			break;
		}

		return true;
	}

	// 重写onKeyDown来处理自己关心的key event
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back first cancels any running download, then steps back through web history; with no
		// history left the default handling runs, in the search branch too after clearing bSearch.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			bIndownload = false;
			stopAllThreads();
			if (mWebView.canGoBack()) {
				mWebView.goBack();
				return true;
			} else {
				if (bSearch) {
					bSearch = false;
					return super.onKeyDown(keyCode, event);
				}
			}

		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Removes only the first element equal to o and reports whether one was found; it takes the
	 * same lock as the add in doInBackground.
	 */
	public synchronized boolean removeThread(Thread o) {
		boolean bRes = false;

		for (int i = 0; i < mThreadsList.size(); i++) {
			if (mThreadsList.get(i).equals(o)) {
				mThreadsList.remove(i);
				bRes = true;
				break;
			}
		}

		return bRes;
	}

	/**
	 * Asks each live downloader to stop, then empties the list so a later call skips them.
	 */
	public synchronized void stopAllThreads() {
		for (int i = 0; i < mThreadsList.size(); i++) {
			MultiDownloadNew o = (MultiDownloadNew) mThreadsList.get(i);
			if (o != null) {
				if (o.isAlive()) {
					o.stopRun();
				}
			}
		}

		mThreadsList.clear();
	}

	private boolean addAndSetRingtone(String filePath, int ringType) {

		return RingUtil.setRingtone(this, filePath, ringType);

	}

	/**
	 * Looks up the MediaStore row by file path, first with "/mnt" prefixed
	 * ("/sdcard/ThirdRing/Audio/a.mp3" becomes "/mnt/sdcard/ThirdRing/Audio/a.mp3"), then with the
	 * path as given; the first column of the match is appended to the media URI and passed to
	 * ChooseContactActivity.
	 */
	private void setContactRingtone(String filePath) {
		Log.v("MyLibrary", "strFile = " + filePath);

		Intent mIntent = new Intent();
		int nId;

		Cursor c = getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,

				MediaStore.MediaColumns.DATA + "=?",
				new String[] { "/mnt" + filePath }, null);

		if (c.getCount() > 0) {
			c.moveToFirst();
			nId = c.getInt(0);
			c.close();

			Uri mMp3Uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ""
					+ nId);
			mIntent.setData(mMp3Uri);
			mIntent.setClass(this, ChooseContactActivity.class);
			startActivity(mIntent);
		} else {
			c.close();
			c = getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,

					MediaStore.MediaColumns.DATA + "=?",
					new String[] { filePath }, null);

			if (c.getCount() > 0) {
				c.moveToFirst();
				nId = c.getInt(0);
				c.close();

				Uri mMp3Uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ""
						+ nId);
				mIntent.setData(mMp3Uri);
				mIntent.setClass(this, ChooseContactActivity.class);
				startActivity(mIntent);
			}

			else {
				// No row exists yet, since the media scan from DownloadFinished may still be
				// running, so the chooser reopens and the user can retry.
				c.close();
				Toast toast = Toast.makeText(

				this,

				"File synconization ongoing and please try again!", Toast.LENGTH_LONG);

				toast.show();

				startdialog();
			}
		}

	}

	/**
	 * The scan broadcast puts the file into MediaStore, which setContactRingtone needs before it
	 * can find it.
	 */
	public void DownloadFinished() {
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
				Uri.fromFile(new File(strMP3File)));

		sendBroadcast(intent);
		startdialog();
	}

	private void startdialog() {
		String strTitle = this.getResources().getString(R.string.title_download_end); // 对话框标题

		AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle(strTitle);

		// The order of these items must match the indices 0 to 3 in the switch below.
		final CharSequence[] items = { this.getResources().getString(R.string.menu_ringtone),

		this.getResources().getString(R.string.menu_alarm),

		this.getResources().getString(R.string.menu_notification),

		this.getResources().getString(R.string.menu_contact_ring)

		};

		b.setItems(items, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				switch (which) {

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

				default:

					break;

				}

			}

		});

		AlertDialog ad = b.create();

		ad.show();

	}

	@Override
	protected void onNewIntent(Intent intent) {

		setIntent(intent);

		handleIntent(intent);
	}

	/**
	 * A search arriving at a running activity is queued as message 11 carrying the full search
	 * URL, which the handler loads.
	 */
	private void handleIntent(Intent intent) {

		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			final String query = intent.getStringExtra(SearchManager.QUERY);

			Message m = new Message();
			m.what = 11;
			m.obj = (String) this.getResources().getString(R.string.search_root) + Uri.encode(query);

			myHandler.sendMessageDelayed(m, 0L);
		}

	}

	public boolean onSearchRequested() {

		final String mSearchForCurrentContent = "search";
		// Opens the search box prefilled with "search", with the text selected and no global
		// search.
		startSearch(mSearchForCurrentContent, true, null, false);

		return true;
	}

	private void stopPlayer() {
		// stop throws IllegalStateException when the player was never started; it is swallowed so
		// reset still returns the player to idle.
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
	protected void onDestroy() {
		if (previewPlayer != null) {
			// After release the player cannot be used again.
			previewPlayer.release();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (previewPlayer != null) {
			stopPlayer();
		}
	}

	protected void onResume() {
		Log.v("newinfo", "onResume called!");

		if (mbResume) {
			Log.v("newinfo", "1 onResume called!");
			myHandler.sendEmptyMessage(MyHandler.DISMISS_DIALOG);
		} else {
			mbResume = true;
		}
		super.onResume();
	}

	@SuppressWarnings("unchecked")
	class QueryImgTask extends AsyncTask {
		
		protected void onProgressUpdate(int i) {
			
			if (bIndownload == false) {
				dialog.dismiss();
			} else {

				Message m = new Message();
				m.what = MyHandler.SHOW_DIALOG;
				// For example, 42 becomes "42%", shown as "Loading 42%".
				m.obj = i + "%";

				myHandler.sendMessageDelayed(m, 0L);

			}
		}

		@SuppressWarnings("deprecation")
		protected Object doInBackground(Object... urls) {
			bIndownload = true;

			// This local shadows the field and is the temporary directory handed to
			// MultiDownloadNew.
			String mStrPath = null;

			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				mStrPath = "/sdcard/ThirdRing/tmp/";
			} else {
				mStrPath = "/data/ThirdRing/tmp/";
			}

			// download() passes "3"; a non-numeric value would throw NumberFormatException.
			int iThreadNum = Integer.parseInt((String) urls[2]);
			System.out.println((String) urls[0]);
			System.out.println((String) urls[1]);
			System.out.println(mStrPath);

			final String strObj = (String) urls[1];

			final MultiDownloadNew multiDownload = new MultiDownloadNew(iThreadNum,
					(String) urls[0], (String) urls[1], mStrPath);
			synchronized (MyLibrary.this) {
				mThreadsList.add(multiDownload);
			}

			multiDownload.start();

			// Shows "Loading 0%" before the first poll.
			myHandler.sendMessage(myHandler.obtainMessage(MyHandler.SHOW_DIALOG, "0%"));

			Thread tdDownload = new Thread(new Runnable() {

				public void run() {

					Date d = new Date();
					long start = d.getTime();
					// An interrupt posts what -1, for which the handler has no case, and the loop
					// goes on.
					while (multiDownload.getPercntInt() < 100 && bIndownload == true) {
						try {
							Thread.sleep(200);
							onProgressUpdate(multiDownload.getPercntInt());
						} catch (InterruptedException e) {

							Message m1 = new Message();
							m1.what = -1;

							myHandler.sendMessage(m1);
						}
					}

					Message m = new Message();
					// Only reaching 100 while still downloading counts as success and carries the
					// destination path; anything else posts -2.
					if (multiDownload.getPercntInt() == 100 && bIndownload == true) {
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
	}

	class DemoJSInterface {

		@JavascriptInterface
		public void download(String str) {

			QueryImgTask task = new QueryImgTask();
			String mp3Path = null;
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				mp3Path = "/sdcard/ThirdRing/Audio/";
			} else {
				mp3Path = "/data/ThirdRing/Audio/";
			}

			// Keeps the text after the last '/', so ".../songs/bell.mp3" becomes
			// "/sdcard/ThirdRing/Audio/bell.mp3"; without a '/' the whole string is kept.
			mp3Path = mp3Path + str.substring(str.lastIndexOf('/') + 1);
			// Set before the task starts so the completion handlers read this path.
			strMP3File = mp3Path;
			task.execute(str, mp3Path, String.valueOf(3));
		}

		@JavascriptInterface
		public void audit(String str) {
			final String strPreviewFile = str;

			MyLibrary.this.runOnUiThread(new Runnable() {
				public void run() {
					// Built once on first preview and reused; its stop button stops the shared
					// player.
					if (mStreamingProgressDlg == null) {
						mStreamingProgressDlg = new ProgressDialog(MyLibrary.this);
						mStreamingProgressDlg.setTitle(R.string.mStreaming_title);
						mStreamingProgressDlg.setMessage(getString(R.string.mStreaming_message));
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

			// prepare() blocks on the stream, so the preview runs on its own thread; reset first
			// lets the player take a new source even while a previous preview plays.
			Thread m_tdthread = new Thread(new Runnable() {

				public void run() {
					try {

						previewPlayer.reset();
						previewPlayer.setDataSource(strPreviewFile);
						previewPlayer.prepare();

						previewPlayer.start();

						// On completion the streaming dialog closes and the player is reset for
						// the next preview.
						previewPlayer.setOnCompletionListener(

						new MediaPlayer.OnCompletionListener() {

							public void onCompletion(MediaPlayer mp) {

								try {

									mStreamingProgressDlg.dismiss();

									previewPlayer.reset();

								}

								catch (Exception e) {

								}
							}
						});
					} catch (Exception e) {
						Log.e("MyLibrary", "preview failed", e);
						// On any failure the dialog is closed on the UI thread and the player
						// reset.
						try {
							MyLibrary.this.runOnUiThread(new Runnable() {
								public void run() {
									mStreamingProgressDlg.dismiss();
								}
							});
							previewPlayer.reset();
						} catch (Exception e1) {
						}
					}
				}
			});

			m_tdthread.start();

		}

	};

	/**
	 * Codes used: 1 download done, -2 failed or cancelled, SHOW_DIALOG, DISMISS_DIALOG, and 11
	 * load the URL in obj.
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
			Message message = new Message();
			message.what = NOTIFY_DATA;
			sendMessage(message);
		}

		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 1:
				// Success closes the progress dialog, shows a toast and opens the set-as chooser.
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

			case SHOW_DIALOG:

				// Ignored after cancel, so late progress messages do not reopen the dialog.
				if (dialog != null && bIndownload == true) {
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
			case 11:
				mWebView.loadUrl((String) msg.obj);
				break;

			}
			super.handleMessage(msg);
		}
	}
}
