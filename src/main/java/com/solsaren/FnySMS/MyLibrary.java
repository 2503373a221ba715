/*
 * Hosts a WebView that browses a ringtone site, whose pages call back through a JavaScript bridge
 * named "apkshare" to stream a preview or download an audio file. A download starts a
 * MultiDownloadNew thread and a polling thread. Both report through MyHandler messages on the main
 * thread, which update the shared progress dialog and, on completion, offer to set the file as
 * ringtone, alarm, notification or contact ringtone. The volatile bIndownload flag is the cancel
 * signal shared by all threads: the dialog's cancel button and the Back key clear it and stop
 * registered downloads. One MediaPlayer is reused for every preview, reset on pause and stop and
 * released on destroy.
 */
package com.solsaren.FnySMS;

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
	 * Menu item ids matched in onOptionsItemSelected.
	 */
	public static final int CMD_REFRESH = 1, CMD_HOME = 2;

	/**
	 * Registry of running download threads, guarded by this activity's monitor; stopAllThreads
	 * casts every element to MultiDownloadNew, so only such threads may be added.
	 */
	private ArrayList<Thread> mThreadsList;

	private MyHandler myHandler;

	private WebView mWebView;

	/**
	 * Volatile because the UI thread clears it on cancel or Back while the polling thread reads it
	 * in its loop.
	 */
	private volatile boolean bIndownload;

	private String mStrPath;

	/**
	 * dialog shows download progress; webloaddlg covers page loading and is dismissed in
	 * onPageFinished.
	 */
	private ProgressDialog dialog, webloaddlg;

	private MediaPlayer previewPlayer;

	/**
	 * False until the first onResume, so only later resumes dismiss the download dialog.
	 */
	private Boolean mbResume;

	private ProgressDialog mStreamingProgressDlg;

	private int miSetType;

	private boolean bSearch = false;

	/**
	 * Local path of the latest download, set by download() and read by DownloadFinished and the
	 * choice dialog; a second download overwrites it.
	 */
	private String strMP3File;

	private AdView adView;

	public MyLibrary() {
		mThreadsList = new ArrayList<Thread>();
		bIndownload = false;
		mbResume = false;
		miSetType = 0;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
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
		String sUrl = null;

		// A search launch takes the query from SearchManager.QUERY and reopens the search UI.
		if (Intent.ACTION_SEARCH.equals(action)) {
			bSearch = true; 
			sUrl = intent.getStringExtra(SearchManager.QUERY);
			onSearchRequested();
		}
		// Cancelling clears the flag, so the polling loop exits and posts -2 instead of a
		// completion.
		dialog = new ProgressDialog(this);
		dialog.setButton(getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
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

		if (!bSearch) {

			mWebView.loadUrl(getResources().getString(R.string.more_ring));

		} else {

			// The query is URL-encoded before appending, e.g. "a b" becomes "a%20b"; with an empty
			// query nothing is loaded, which is why the loading dialog is dismissed right away
			// here.
			if (sUrl != null && sUrl.length() > 0) {
				mWebView.loadUrl(getResources().getString(R.string.search_root)
						+ Uri.encode(sUrl));
			}
			webloaddlg.dismiss();
		}

		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Only hosts equal to txt_domain or ending in "." plus it stay in the WebView;
				// with a domain "example.com", "m.example.com" matches but "badexample.com" does
				// not. Other URLs go to an ACTION_VIEW app and are only logged if none exists;
				// true is returned either way because the in-domain case loads the URL itself.
				String host = Uri.parse(url).getHost();
				String domain = getString(R.string.txt_domain);
				if (host != null && (host.equals(domain) || host.endsWith("." + domain))) {

					System.out.println(url);

					view.loadUrl(url);

				} else {
					Uri uri = Uri.parse(url);
					Intent i = new Intent(Intent.ACTION_VIEW, uri);
					try {
						startActivity(i);
					} catch (ActivityNotFoundException e) {
						Log.w("MyLibrary", "No activity for " + url);
					}
				}
				return true;

			}

			public void onPageFinished(WebView view, String url) {
				webloaddlg.dismiss();
				super.onPageFinished(view, url);
			}

		}); 

		DemoJSInterface jsi = new DemoJSInterface(); 
		// Pages call apkshare.audit(url) and apkshare.download(url); these run on a WebView
		// background thread, not the UI thread.
		mWebView.addJavascriptInterface(jsi, "apkshare");
		
		// Create the adView
		    adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");

		    // Lookup the LinearLayout with the id mainLayout
		    LinearLayout layout = (LinearLayout)findViewById(R.id.mainLayout);

		    // Add the adView to it
		    layout.addView(adView);

		    // Initiate a generic request to load it with an ad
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
		// Returns true for any item, handled or not.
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
		// Back first cancels any download, then steps back through web history; with no history it
		// falls to the default handling, resetting bSearch on the way.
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
	 * Removes the first registered thread equal to curThread and reports whether one was found.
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
	 * Asks each live download thread to stop and empties the registry without waiting for the
	 * threads to end.
	 */
	public synchronized void stopAllThreads() {
		for (int iIndex = 0; iIndex < mThreadsList.size(); iIndex++) {
			MultiDownloadNew curThread = (MultiDownloadNew) mThreadsList
					.get(iIndex);
			if (curThread != null && curThread.isAlive()) {
				curThread.stopRun();
			}
		}
		mThreadsList.clear();
	}

	/**
	 * iType is a RingtoneManager TYPE_* constant; the result is ignored by the choice dialog.
	 */
	private boolean addAndSetRingtone(String strFile1, int iType) {
		return RingUtil.setRingtone(MyLibrary.this, strFile1, iType);
	}

	/**
	 * Finds the MediaStore row whose DATA column equals the path, trying a "/mnt" prefix first,
	 * e.g. "/sdcard/ThirdRing/Audio/a.mp3" becomes "/mnt/sdcard/ThirdRing/Audio/a.mp3". The id
	 * read from column 0 forms the content URI handed to ChooseContactActivity. If neither path is
	 * indexed yet, it shows a toast and reopens the choice dialog so the user can retry after
	 * scanning.
	 */
	private void setContactRingtone(String strFilename) {
		int iID = 0;
		Log.v("MyLibrary", "strFile = " + strFilename);
		Intent intent = new Intent();
		// The media store may list the file under its /mnt path
		Cursor c = getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
				 MediaStore.Audio.Media.DATA+"=?",
				 new String[] {"/mnt"+strFilename}, null);
		if (c.getCount() > 0) {
			c.moveToFirst();
			iID = c.getInt(0);
			c.close();
			Uri baseUri = Uri.withAppendedPath(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + iID);
			intent.setData(baseUri);

			intent.setClass(MyLibrary.this, ChooseContactActivity.class);
			startActivity(intent);
		} else {
			c.close();
			c = getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
				    MediaStore.Audio.Media.DATA+"=?",
				    new String[] {strFilename}, null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				iID = c.getInt(0);
				c.close();

				Uri baseUri = Uri.withAppendedPath(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + iID);
				intent.setData(baseUri);
				intent.setClass(MyLibrary.this, ChooseContactActivity.class);
				startActivity(intent);
			} else {
				c.close();
				String strMsg = "File synconization ongoing and please try again!";
			       Toast toast =Toast.makeText(this, strMsg, Toast.LENGTH_LONG);
			        toast.show();

				startdialog();
			}

		}
	}

	/**
	 * Asks the media scanner to index the file, which setContactRingtone needs to find it, then
	 * offers the choice dialog; it is reached from NOTIFY_DATA on the main thread.
	 */
	public void DownloadFinished() {
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(strMP3File))));
		startdialog();
	}

	/**
	 * Item order fixes the which index: 0 ringtone, 1 alarm, 2 notification, 3 contact.
	 */
	private void startdialog() {
		String strTitle = getResources().getString(R.string.title_download_end);
		AlertDialog.Builder mDialog = new AlertDialog.Builder(this)
				.setTitle(strTitle);
		CharSequence[] mItems = {
				getResources().getString(R.string.menu_ringtone),
				getResources().getString(R.string.menu_alarm),
				getResources().getString(R.string.menu_notification),
				getResources().getString(R.string.menu_contact_ring) };
		mDialog.setItems(mItems, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialogInterface,
					final int which) {
				switch (which) {
				case (0):
					addAndSetRingtone(strMP3File,
							RingtoneManager.TYPE_RINGTONE);

					break;
				case (1):
					addAndSetRingtone(strMP3File, RingtoneManager.TYPE_ALARM);
					break;
				case (2):
					addAndSetRingtone(strMP3File,
							RingtoneManager.TYPE_NOTIFICATION);
					break;
				case (3):
					setContactRingtone(strMP3File);
					break;

				}
			}
		});
		mDialog.create().show();

	}

	/**
	 * Handles searches that arrive while the activity is already running, posting the search URL
	 * as message 11 so the handler loads it.
	 */
	private void handleIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {

			String query = intent.getStringExtra(SearchManager.QUERY);

			Message m = new Message();

			// 11: load the search URL in the web view
			m.what = 11;
			m.obj = getResources().getString(R.string.search_root) + Uri.encode(query);

			myHandler.sendMessageDelayed(m, 0);

		}

	}

	@Override
	public boolean onSearchRequested() {
		String searchQuery = "search";

		startSearch(searchQuery, true, null, false);
		return true;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		handleIntent(intent);
	}

	/**
	 * stop() throws IllegalStateException when nothing is prepared or playing, so it is ignored;
	 * reset() returns the player to idle so a later preview can set a new data source.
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
		super.onDestroy();
		// The player is unusable after release, so this must be the last use.
		previewPlayer.release();
	}

	@Override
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

	/**
	 * Created in the constructor on the main thread, so messages are handled there and may touch
	 * dialogs and the WebView.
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

		private void showMyDialog() {
			this.sendEmptyMessage(SHOW_DIALOG);
		}

		private void dismissMyDialog() {
			this.sendEmptyMessage(DISMISS_DIALOG);
		}

		private void notifyDataSetChanged() {
			Message msg = new Message();
			msg.what = NOTIFY_DATA;
			this.sendMessage(msg);
		}

		public void handleMessage(Message msg) {
			switch (msg.what) {

			// Sent when a download reaches 100%: closes progress, shows a toast and offers the
			// choice dialog.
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
				// Shown only while a download is active, so progress arriving after a cancel does
				// not reopen it; msg.obj is text such as "42%".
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
			case 11:      //for search

				mWebView.loadUrl((String) msg.obj);

				break;
			// Sent when polling ends below 100% or after a cancel.
			case -2:
				dialog.dismiss();
				break;
			}
			super.handleMessage(msg);
		}
	}

	class DemoJSInterface {

		@JavascriptInterface
		public void audit(String url) {
			final String strPreviewUrl = url;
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
									public void onClick(
											DialogInterface dialogInterface, int i) {
										stopPlayer();
									}
								});
					}
					mStreamingProgressDlg.show();
				}
			});
			// prepare() blocks while the stream buffers, so playback is set up on its own thread.
			Thread mFreesFileTh = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// setDataSource needs the player idle, which stopPlayer and the completion
						// reset restore.
						previewPlayer.setDataSource(strPreviewUrl);
						previewPlayer.prepare();
						previewPlayer.start();
						previewPlayer
								.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
									@Override
									public void onCompletion(MediaPlayer mp) {
										try {
											mStreamingProgressDlg.dismiss();
											previewPlayer.reset();
										} catch (Exception e) {
										}
									}
								});
					} catch (Exception e) {
						// Any failure returns the player to idle and closes the streaming dialog
						// on the UI thread.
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
			});

			mFreesFileTh.start();
		}

		@JavascriptInterface
		public void download(String sURL) {
			QueryImgTask nTask = new QueryImgTask();
			strMP3File = (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED) ? "/sdcard/ThirdRing/Audio/"
					: "/data/ThirdRing/Audio/")
					+ sURL.substring(sURL.lastIndexOf('/') + 1);
			// 0: remote url, 1: local file, 2: thread count
			nTask.execute(sURL, strMP3File, String.valueOf(3));

		}
	}

	/**
	 * doInBackground only starts threads and returns; this onProgressUpdate(int) does not override
	 * AsyncTask's varargs method, so the polling thread calls it directly and it posts through the
	 * handler.
	 */
	class QueryImgTask extends AsyncTask {

		protected void onProgressUpdate(int percent) {
			// When the download was cancelled it posts nothing.
			if (!bIndownload) {
				dialog.dismiss();
				return;
			}
			Message msg = new Message();
			msg.what = MyHandler.SHOW_DIALOG;
			msg.obj = (String) (percent + "%");
			myHandler.sendMessageDelayed(msg, 0);
		}

		@Override
		protected Object doInBackground(Object... params) {
			// Set before the threads start; a cancel later clears it.
			bIndownload = true;

			String strPath = Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED) ? "/sdcard/ThirdRing/tmp/"
					: "/data/ThirdRing/tmp/";

			final int iThreadCount = Integer.parseInt((String) params[2]);

			System.out.println((String) params[0]);
			System.out.println((String) params[1]);
			System.out.println(strPath);
			final String strObj = (String) params[1];
			final MultiDownloadNew multiDownload = new MultiDownloadNew(
					iThreadCount, (String) params[0], (String) params[1],
					strPath);

			// Registered under the activity lock so stopAllThreads can stop it.
			synchronized (MyLibrary.this) {
				mThreadsList.add(multiDownload);
			}

			multiDownload.start();

			// Posts "0%" so the progress dialog appears at once.
			myHandler.sendMessage(myHandler.obtainMessage(MyHandler.SHOW_DIALOG, "0%"));

			Thread tdDownload = new Thread(new Runnable() {

				@Override
				public void run() {
					new Date().getTime();

					// 100 means the download is completed
					while (multiDownload.getPercntInt() < 100 && bIndownload) {
						try {
							Thread.sleep(200);

							onProgressUpdate(multiDownload.getPercntInt());
						} catch (InterruptedException e) {

							Message msgError = new Message();
							msgError.what = -1;

							myHandler.sendMessage(msgError);
						}
					}

					Message msg = new Message();
					// Completion needs both 100% and an uncancelled download, e.g. a cancel at 40%
					// ends here with -2.
					if (multiDownload.getPercntInt() == 100 && bIndownload) {
						msg.what = MyHandler.NOTIFY_DATA;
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

}
