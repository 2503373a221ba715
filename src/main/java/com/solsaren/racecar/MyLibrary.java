/*
 * Shows a web page in a WebView and lets the page's script call back into the activity through an
 * object registered as "apkshare": one call streams an audio URL through a shared MediaPlayer
 * behind a progress dialog with a stop button, and the other downloads a file with a
 * MultiDownloadNew worker. A QueryImgTask starts that worker plus a polling thread that reports
 * percentages to MyHandler, which updates the shared progress dialog on the main thread. At 100
 * percent the handler asks the media scanner to index the file and offers to use it as ringtone,
 * alarm, notification or a contact's ring. The volatile bIndownload flag and the synchronized
 * thread list are shared by the cancel button, the back key and the polling thread, and clearing
 * the flag ends the polling loop. Search intents load a search URL built from the query, either in
 * onCreate or later through onNewIntent.
 */
package com.solsaren.racecar;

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
	private WebView mWebView;
	private ProgressDialog webloaddlg;
	private ProgressDialog mStreamingProgressDlg;
	/**
	 * Destination path of the most recent download() call, read later by DownloadFinished and the
	 * ringtone choice dialog, so a second download replaces it.
	 */
	private String strMP3File;
	private ProgressDialog dialog;
	/**
	 * Every access holds the activity's monitor, either through the synchronized methods or the
	 * block in doInBackground. stopAllThreads casts each entry to MultiDownloadNew.
	 */
	private ArrayList<Thread> mThreadsList = new ArrayList();
	private AdView adView;

	/**
	 * Created in the activity's constructor, which runs on the main thread, so it moves progress
	 * and completion messages from background threads onto the UI thread. Codes in use: 1 means
	 * finished, 6 shows progress text, 7 dismisses, 11 loads the URL in obj, and -2 dismisses
	 * after a cancel or an incomplete download.
	 */
	class MyHandler extends Handler {
		private static final String INFO = "info";
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;

		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}

		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}

		private void notifyDataSetChanged() {
			Message message = new Message();
			message.what = 1;
			sendMessage(message);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Sent by the polling thread only when the percent reached 100 while bIndownload was
			// still true. Gravity 80 is Gravity.BOTTOM. DownloadFinished runs here on the main
			// thread, which lets it show an AlertDialog.
			case 1:
				if (dialog != null) {
					dialog.dismiss();
					Toast toast = Toast.makeText(MyLibrary.this,
							R.string.tip_download_end, 2000);
					toast.setGravity(80, 0, 0);
					toast.show();
					DownloadFinished();
				}

				break;
			case SHOW_DIALOG:
				if (dialog != null) {
					// A progress message queued just before a cancel can arrive after the flag was
					// cleared, and without this check it would reopen the dialog.
					if (bIndownload) {
						dialog.setMessage("Loading " + msg.obj);
						dialog.show();
					}
				}
				break;
			case DISMISS_DIALOG:
				Log.v("newinfo", "DISMISS_DIALOG called!");
				if (dialog != null) {
					Log.v("newinfo", "1 DISMISS_DIALOG called!");
					dialog.dismiss();
				}

				break;

			case 11: // reload url
				mWebView.loadUrl((String) msg.obj);
				break;
			case -2:
				dialog.dismiss();
				break;
			}
			super.handleMessage(msg);
		}
	}

	private String mStrPath;
	private MyHandler myHandler;
	/**
	 * Volatile because the cancel button and the back key write it on the UI thread while the
	 * polling thread reads it every 200 ms.
	 */
	private volatile boolean bIndownload = false;
	/**
	 * Stays false until the first onResume, so only later resumes dismiss the progress dialog.
	 */
	private Boolean mbResume = false;
	private int miSetType = 0;
	private boolean bSearch = false;
	public static final int CMD_REFRESH = 1;
	public static final int CMD_HOME = 2;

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

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_ring);
		Intent intent = this.getIntent();
		String action = intent.getAction();
		String keywords = intent.getStringExtra(SearchManager.QUERY);
		// On a search launch, onSearchRequested reopens the search box with its initial text.
		if (Intent.ACTION_SEARCH.equals(action)) {
			bSearch = true;
			onSearchRequested();
		}
		dialog = new ProgressDialog(this);
		dialog.setButton(getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {
					// Clearing the flag ends the polling loop at its next check, within about 200
					// ms. stopAllThreads then stops the workers themselves.
					public void onClick(DialogInterface dialog, int whichButton) {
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
		webloaddlg.show();
		// A normal launch keeps webloaddlg open until onPageFinished. A search launch dismisses it
		// at once, and with a null or empty query no page is loaded at all.
		if (!bSearch) {
			mWebView.loadUrl(getResources().getString(R.string.more_ring));
		} else {
			if (keywords != null && keywords.length() > 0)
				mWebView.loadUrl(getResources().getString(R.string.search_root)
						+ Uri.encode(keywords));
			webloaddlg.dismiss();
		}

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Only a host equal to txt_domain or ending in "." plus that domain stays in the
				// WebView. With domain example.com, m.example.com stays but badexample.com goes
				// out to ACTION_VIEW. A null host, as in mailto: URLs, also goes out. Returning
				// true in both branches means the WebView never loads a URL on its own.
				String host = Uri.parse(url).getHost();
				String domain = getString(R.string.txt_domain);
				if (host == null
						|| !(host.equals(domain) || host.endsWith("." + domain))) {
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Log.w("newinfo", "No activity to handle " + url);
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
		// Page script can then call apkshare.audit(url) and apkshare.download(url).
		DemoJSInterface jsInterface = new DemoJSInterface();
		mWebView.addJavascriptInterface(jsInterface, "apkshare");
		adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
		LinearLayout layout = (LinearLayout) findViewById(R.id.mainLayout);
		layout.addView(adView);
		adView.loadAd(new AdRequest());

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only the refresh item is added, so CMD_HOME is never offered by this menu.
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
		default:
			break;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back always cancels any download first. It goes back in WebView history when it can;
		// otherwise it resets bSearch and leaves the key to the default handling, which ends the
		// activity.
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
	 * Removes the first entry equal to inThread and reports whether it found one. It shares the
	 * monitor with stopAllThreads and the add in doInBackground.
	 */
	public synchronized boolean removeThread(Thread inThread) {
		boolean bRes = false;
		for (int i = 0; i < mThreadsList.size(); i++) {
			if (mThreadsList.get(i).equals(inThread)) {
				mThreadsList.remove(i);
				bRes = true;
				break;
			}
		}

		return bRes;
	}

	/**
	 * Asks each live worker to stopRun and then empties the list even for finished entries. The
	 * held monitor keeps a new download from being added halfway through.
	 */
	public synchronized void stopAllThreads() {
		for (int intCount = 0; intCount < mThreadsList.size(); intCount += 1) {
			MultiDownloadNew tempThread = (MultiDownloadNew) mThreadsList
					.get(intCount);
			if (tempThread != null && tempThread.isAlive()) {
				tempThread.stopRun();
			}
		}

		mThreadsList.clear();
	}

	/**
	 * RingtoneManager TYPE_* values select the slot. The dialog callers ignore the result.
	 */
	private boolean addAndSetRingtone(String strPath, int iType) {
		boolean bRes = false;
		bRes = RingUtil.setRingtone(this, strPath, iType);
		return bRes;
	}

	private void setContactRingtone(String mFileName) {

		// look the file up in the media store, first under its /mnt path,
		// then under the plain path, and let the user pick a contact for it
		Log.v("zxl", "strFile = " + mFileName);
		Intent intent = null;
		Uri uri = null;
		// Column 0 of the row found is taken as the id appended to the audio content URI. For
		// example, "/sdcard/ThirdRing/Audio/a.mp3" is first looked up as
		// "/mnt/sdcard/ThirdRing/Audio/a.mp3".
		Cursor c = MyLibrary.this.getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.MediaColumns.DATA + "=?",
				new String[] { "/mnt" + mFileName }, null);
		if (c.getCount() > 0) {
			c.moveToFirst();
			int id = c.getInt(0);
			c.close();
			uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ""
					+ id);
			intent = new Intent();
			intent.setData(uri);
			intent.setClass(MyLibrary.this, ChooseContactActivity.class);
			startActivity(intent);
		} else {
			c.close();
			c = MyLibrary.this.getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
					MediaStore.MediaColumns.DATA + "=?",
					new String[] { mFileName }, null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				int id = c.getInt(0);
				c.close();
				uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						"" + id);
				intent = new Intent();
				intent.setData(uri);
				intent.setClass(this, ChooseContactActivity.class);
				startActivity(intent);
			} else {
				// Neither path is indexed yet, so a toast appears and the choice dialog reopens
				// for a retry.
				c.close();
				String strMsg = "File synconization ongoing and please try again!";
				Toast.makeText(MyLibrary.this, strMsg, Toast.LENGTH_LONG).show();
				startdialog();
			}
		}
	}

	/**
	 * Reached from MyHandler case 1 on the main thread. The scan broadcast asks the media store to
	 * index strMP3File, and setContactRingtone's lookup depends on that index.
	 */
	public void DownloadFinished() {

		MyLibrary.this.sendBroadcast(new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
				Uri.fromFile(new File(strMP3File))));

		startdialog();
	}

	private void startdialog() {
		String strTitle = getResources().getString(R.string.title_download_end);
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(strTitle);
		// The item order, 0 to 3, must match the cases in the click switch below.
		CharSequence[] items = {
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
		AlertDialog dialogReturn = builder.create();
		dialogReturn.show();
	}

	/**
	 * doInBackground expects args as {URL, destination path, block count as a decimal string}. It
	 * starts the worker and a polling thread and returns at once, so the task ending says nothing
	 * about the download.
	 */
	class QueryImgTask extends AsyncTask<Object, Integer, Object> {
		// called directly from the polling thread, not through publishProgress
		protected void onProgressUpdate(int iPercent) {
			// An overload taking an int, not AsyncTask's varargs version. After a cancel it
			// dismisses the dialog directly; otherwise it posts the percent, so 42 shows as
			// "Loading 42%".
			if (!bIndownload) {
				dialog.dismiss();
			} else {
				Message msg = new Message();
				msg.what = MyHandler.SHOW_DIALOG;
				msg.obj = iPercent + "%";
				myHandler.sendMessageDelayed(msg, 0);
			}
		}

		protected Object doInBackground(Object[] args) {

			// Set before the poll loop starts, which also re-enables downloading after an earlier
			// cancel.
			bIndownload = true;
			String mStrPathTmp;
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				mStrPathTmp = "/sdcard/ThirdRing/tmp/";
			} else {
				mStrPathTmp = "/data/ThirdRing/tmp/";
			}
			// download() passes "3", giving 3 blocks. A non-numeric value throws
			// NumberFormatException.
			int iNumBlock = Integer.parseInt((String) args[2]);
			System.out.println((String) args[0]);
			System.out.println((String) args[1]);
			System.out.println(mStrPathTmp);

			final String strObj = (String) args[1];
			final MultiDownloadNew multiDownload = new MultiDownloadNew(
					iNumBlock, (String) args[0], (String) args[1], mStrPathTmp);
			// Registered under the activity's monitor so that stopAllThreads and the back key can
			// stop it.
			synchronized (MyLibrary.this) { mThreadsList.add(multiDownload); }
			multiDownload.start();
			myHandler.sendMessage(myHandler.obtainMessage(MyHandler.SHOW_DIALOG, "0%"));
			Thread tdDownload = new Thread(new Runnable() {
				public void run() {
					Date dateStart = new Date();
					// Polls every 200 ms until 100 percent or a cancel. An interrupt only sends
					// message -1, and the loop keeps going.
					while (multiDownload.getPercntInt() < 100 && bIndownload) {
						try {
							Thread.sleep(200);

							onProgressUpdate(multiDownload.getPercntInt());

						} catch (InterruptedException e) {
							Message msg = new Message();
							msg.what = -1;
							myHandler.sendMessage(msg);
						}
					}

					// success percent == 100
					Message msg = new Message();
					// The flag is checked again here, so a cancel that lands after reaching 100
					// percent still takes the -2 path.
					if (multiDownload.getPercntInt() == 100 && bIndownload) {
						msg.what = 1;
						msg.obj = strObj;
					} else {
						msg.what = -2;
						dialog.dismiss();
					}

					myHandler.sendMessage(msg);
				}
			});
			tdDownload.start();
			return true;
		}
	}

	/**
	 * WebView calls these methods on its own background thread, not the UI thread, which is why
	 * audit sends dialog work through runOnUiThread.
	 */
	class DemoJSInterface {
		@JavascriptInterface
		public void audit(String url) {
			final String strPreviewFile = url;
			MyLibrary.this.runOnUiThread(new Runnable() {
				public void run() {
					// The dialog is built once and reused; its stop button resets the shared
					// previewPlayer.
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
											int whichButton) {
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
						// prepare() blocks while the stream connects, so it runs on a new thread.
						// reset() first drops any earlier preview.
						previewPlayer.reset();
						previewPlayer.setDataSource(strPreviewFile);
						previewPlayer.prepare();
						previewPlayer.start();
						previewPlayer
								.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
									@Override
									public void onCompletion(
											MediaPlayer mediaPlayer) {

										try {
											mStreamingProgressDlg.dismiss();
											previewPlayer.reset();
										} catch (Exception ex) {

										}
									}
								});
					} catch (Exception ex) {
						// Any failure, such as an unreachable URL, closes the streaming dialog
						// through the main-thread handler.
						myHandler.post(new Runnable() {
							public void run() {
								mStreamingProgressDlg.dismiss();
							}
						});
					}
				}
			}).start();
		}

		@JavascriptInterface
		public void download(String url) {
			QueryImgTask task = new QueryImgTask();
			Object[] parms = new Object[3];
			parms[0] = url;
			String mStrPathTmp;
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				mStrPathTmp = "/sdcard/ThirdRing/Audio/";
			} else {
				mStrPathTmp = "/data/ThirdRing/Audio/";
			}

			// The destination is the Audio directory plus the URL's last path segment, so a URL
			// ending in /x/song.mp3 gives "/sdcard/ThirdRing/Audio/song.mp3" when storage is
			// mounted. A URL ending in '/' gives an empty name.
			String fileName = url.substring(url.lastIndexOf('/') + 1);
			mStrPathTmp += fileName;
			strMP3File = mStrPathTmp;
			parms[1] = mStrPathTmp;
			int iNumThread = 3;
			parms[2] = String.valueOf(iNumThread);
			task.execute(parms);
		}
	}

	/**
	 * Only ACTION_SEARCH is handled. The load goes through MyHandler code 11 with the encoded
	 * query appended to search_root.
	 */
	private void handleIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {

			String query = intent.getStringExtra(SearchManager.QUERY);

			// use the query to search
			Message msg = new Message();
			msg.what = 11;
			msg.obj = getResources().getString(R.string.search_root) + Uri.encode(query);
			myHandler.sendMessageDelayed(msg, 0);
		}
	}

	@Override
	public boolean onSearchRequested() {
		final String initialQuery = "search";

		// Opens the search UI with "search" preselected so typing replaces it, and asks for app
		// search rather than global search.
		startSearch(initialQuery, true, null, false);
		return true;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent makes later getIntent calls return this newest intent.
		setIntent(intent);
		handleIntent(intent);
	}

	private MediaPlayer previewPlayer;

	private void stopPlayer() {
		try {
			// stop() throws IllegalStateException when the player was never started; swallowing it
			// lets reset() always return the player to idle for the next audit call.
			previewPlayer.stop();
		} catch (IllegalStateException e) {
		}
		previewPlayer.reset();
	}

	@Override
	protected void onDestroy() {
		// After release the field is null, which the null checks in onStop and onPause rely on.
		if (previewPlayer != null) {
			previewPlayer.release();
			previewPlayer = null;
		}
		super.onDestroy();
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
		// Stops any preview whenever the activity leaves the foreground. The second stop in onStop
		// hits a reset player, and its exception is caught.
		if (previewPlayer != null) {
			stopPlayer();
		}
	}

	@Override
	protected void onResume() {
		Log.v("newinfo", "onResume called!");
		// Later resumes, for example after returning from ChooseContactActivity or the search UI,
		// dismiss any progress dialog left showing.
		if (mbResume) { // skip the first onResume after startup
			Log.v("newinfo", "1 onResume called!");
			myHandler.sendEmptyMessage(MyHandler.DISMISS_DIALOG);
		} else {
			mbResume = true;
		}

		super.onResume();
	}
}
