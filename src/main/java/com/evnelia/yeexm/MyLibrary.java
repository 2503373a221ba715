/*
 * Hosts a web page in a WebView and lets its script preview and download ring audio through the
 * object exposed as apkshare. A download call starts a MultiDownloadNew thread from QueryImgTask,
 * and a watcher thread polls its percentage every 200 ms and posts progress to MyHandler.
 * MyHandler runs on the UI thread and updates the shared progress dialog. When the watcher sees
 * 100 percent it posts NOTIFY_DATA, which starts a media scan of strMP3File and opens a dialog for
 * setting it as ringtone, alarm, notification or contact ring. The Back key, the dialog's cancel
 * button and the lifecycle callbacks clear bIndownload and stop the download threads or the
 * preview player.
 */
package com.evnelia.yeexm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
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
import android.provider.MediaStore.MediaColumns;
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
	public static final int CMD_REFRESH = Menu.FIRST;
	public static final int CMD_HOME = Menu.FIRST + 1;
	private WebView mWebView;
	/**
	 * Holds the download threads started by QueryImgTask, guarded by the activity's monitor, which
	 * is why removeThread, stopAllThreads and the add in doInBackground all synchronize on it.
	 */
	private ArrayList<Thread> mThreadsList = new ArrayList<Thread>();
	/**
	 * Set true when a download starts and cleared by cancel or Back; the watcher thread reads it
	 * on every poll, so volatile makes the UI thread's write visible there.
	 */
	private volatile boolean bIndownload = false;
	private ProgressDialog webloaddlg;
	private ProgressDialog dialog, mStreamingProgressDlg;
	private MyHandler myHandler;
	/**
	 * False until the first onResume, so only later resumes dismiss the progress dialog.
	 */
	private Boolean mbResume = false;
	private MediaPlayer previewPlayer;
	/**
	 * Local target path of the most recent download call, read later by DownloadFinished and the
	 * ringtone chooser, so a second download overwrites the first one's path.
	 */
	private String strMP3File;
	private int miSetType = 0;
	private boolean bSearch = false;
	private String mStrPath;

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
		String strAction = intent.getAction();
		String strKeyword = null;
		// A search launch takes the keyword from the "query" extra and loads the search URL
		// instead of the start page.
		if (Intent.ACTION_SEARCH.equals(strAction)) {
			bSearch = true;
			strKeyword = intent.getStringExtra("query");
			onSearchRequested();
		}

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

		WebSettings s = mWebView.getSettings();
		s.setJavaScriptEnabled(true);
		s.setSavePassword(false);
		s.setSaveFormData(false);
		s.setSupportZoom(true);
		webloaddlg.setMessage("web loading...");
		webloaddlg.show();
		if (!bSearch) {
			mWebView.loadUrl(getResources().getString(R.string.more_ring));
		} else {
			// Uri.encode makes the keyword URL-safe, e.g. "rock song" becomes "rock%20song"
			// appended to search_root. The loading dialog is closed at once here rather than by
			// onPageFinished, so it also closes when an empty keyword loads nothing.
			if (strKeyword != null && strKeyword.length() > 0) {
				mWebView.loadUrl(getResources().getString(R.string.search_root)
						+ Uri.encode(strKeyword));
			}
			webloaddlg.dismiss();
		}
		mWebView.setWebViewClient(new WebViewClient() {

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				String host = Uri.parse(url).getHost();
				String domain = getString(R.string.txt_domain);
				// Links on the configured domain or any subdomain stay in the WebView; with domain
				// example.org, m.example.org stays, while badexample.org and host-less URLs go to
				// another app. Returning true in both branches means the WebView never navigates
				// on its own.
				if (host == null || !(host.equals(domain) || host.endsWith("." + domain))) {
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					// If no app handles the link, it is only logged and the page stays where it
					// is.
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
		// Page script calls audit and download on this object under the name apkshare, and these
		// calls arrive on a WebView thread rather than the UI thread.
		mWebView.addJavascriptInterface(jsInterface, "apkshare");

		// Create the adView
		adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");

		// Add the ad view to the layout and load a generic request
		LinearLayout layout = (LinearLayout) findViewById(R.id.mainLayout);
		layout.addView(adView);
		adView.loadAd(new AdRequest());

	}

	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, CMD_REFRESH, 0, R.string.menu_refresh).setIcon(
				R.drawable.ic_menu_refresh);

		return (super.onCreateOptionsMenu(menu));

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		// CMD_HOME reloads the start page when an item with that id is selected; only CMD_REFRESH
		// is added in onCreateOptionsMenu.
		switch (item.getItemId()) {
		case CMD_REFRESH:
			mWebView.reload();
			break;
		case CMD_HOME:
			mWebView.loadUrl(getString(R.string.more_ring));
			break;
		}
		return (true);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first cancels any running download and then steps back through the web history; the
		// activity handles Back itself only when there is no history.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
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
	 * Removes the first thread equal to curThread and reports whether one was found; breaking
	 * right after the remove keeps the loop from running on over shifted indexes.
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
	 * Asks each live thread to stop through stopRun, which relies on the list holding only
	 * MultiDownloadNew threads as added in doInBackground, then empties the list whether or not
	 * they have ended.
	 */
	public synchronized void stopAllThreads() {

		Thread curThread = null;
		for (int iIndex = 0; iIndex < mThreadsList.size(); iIndex++) {
			curThread = mThreadsList.get(iIndex);
			if (curThread != null && curThread.isAlive()) {
				((MultiDownloadNew) curThread).stopRun();
			}
		}
		mThreadsList.clear();
	}

	private boolean addAndSetRingtone(String strFile, int iType) {
		return RingUtil.setRingtone(this, strFile, iType);
	}

	/**
	 * Looks the file up in the external audio store by its DATA path, first with "/mnt" prefixed
	 * and then as given; for "/sdcard/ThirdRing/Audio/a.mp3" the first query uses
	 * "/mnt/sdcard/ThirdRing/Audio/a.mp3". A hit builds a content URI from the first column's int
	 * and opens ChooseContactActivity with it.
	 */
	private void setContactRingtone(String strFile) {
		Log.v("zxl", "strFile = " + strFile);
		Intent recIntent = new Intent();
		String strWhere = MediaColumns.DATA + "=?";
		ContentResolver cr = getContentResolver();
		Cursor cur = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				null, strWhere, new String[] { "/mnt" + strFile }, null);
		int iId = -1;
		if (cur.getCount() > 0) {
			cur.moveToFirst();
			iId = cur.getInt(0);
			cur.close();
			Uri mUri = Uri.withAppendedPath(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + iId);
			recIntent.setData(mUri);
			recIntent.setClass(MyLibrary.this, ChooseContactActivity.class);
			startActivity(recIntent);
		} else {
			cur.close();
			Cursor cur2 = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					null, strWhere, new String[] { strFile }, null);
			if (cur2.getCount() > 0) {
				cur2.moveToFirst();
				iId = cur2.getInt(0);
				cur2.close();
				Uri mUri = Uri.withAppendedPath(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + iId);
				recIntent.setData(mUri);
				recIntent.setClass(MyLibrary.this, ChooseContactActivity.class);
				startActivity(recIntent);
			} else {
				cur2.close();
				String strMsg = "File synconization ongoing and please try again!";
				Toast.makeText(MyLibrary.this, strMsg, Toast.LENGTH_LONG).show();
				startdialog();
			}
		}

	}

	/**
	 * Runs on the UI thread from NOTIFY_DATA; the broadcast asks the media scanner to index
	 * strMP3File, so the store queries in setContactRingtone can find it.
	 */
	public void DownloadFinished() {
		sendBroadcast(new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
				Uri.fromFile(new File(strMP3File))));
		startdialog();
	}

	private void startdialog() {
		String strTitle = getResources().getString(R.string.title_download_end);
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(strTitle);
		CharSequence[] items = {
				getResources().getString(R.string.menu_ringtone),
				getResources().getString(R.string.menu_alarm),
				getResources().getString(R.string.menu_notification),
				getResources().getString(R.string.menu_contact_ring) };
		builder.setItems(items, new DialogInterface.OnClickListener() {

			// The which index follows the order of items: 0 ringtone, 1 alarm, 2 notification, 3
			// contact.
			public void onClick(DialogInterface dialog, int which) {
				// ringtone type codes passed to RingUtil.setRingtone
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
				}
			}
		});
		builder.create().show();
	}

	/**
	 * Raw AsyncTask whose doInBackground only launches threads and returns at once; progress flows
	 * through its own onProgressUpdate(int), which the watcher thread calls directly.
	 */
	class QueryImgTask extends AsyncTask {

		/**
		 * Turns a percentage into a SHOW_DIALOG message, e.g. 42 becomes "42%" and is shown as
		 * "Loading 42%"; once bIndownload is cleared, it dismisses the dialog instead.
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
		 * params are the remote URL, the local path and the thread count as a string, in the order
		 * download passes them.
		 */
		protected Object doInBackground(Object... params) {
			bIndownload = true;
			String strPathTemp;
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				strPathTemp = "/sdcard/ThirdRing/tmp/";
			} else {
				strPathTemp = "/data/ThirdRing/tmp/";
			}
			int startThread = Integer.parseInt((String) params[2]);
			System.out.println((String) params[0]);
			System.out.println((String) params[1]);
			System.out.println(strPathTemp);
			final String strObj = (String) params[1];
			final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread,
					(String) params[0], (String) params[1], strPathTemp);
			// Registered before start, so stopAllThreads can reach the thread as soon as it runs.
			synchronized (MyLibrary.this) {
				mThreadsList.add(multiDownload);
			}
			multiDownload.start();
			myHandler.sendMessage(myHandler.obtainMessage(MyHandler.SHOW_DIALOG, "0%"));
			// The watcher polls every 200 ms until the download reports 100 or bIndownload is
			// cleared, then posts NOTIFY_DATA carrying the local path on success, or -2 otherwise.
			Thread tdDownload = new Thread(new Runnable() {
				public void run() {
					long lBegin = new Date().getTime();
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
					// Both conditions are checked again because the loop also ends on cancel; a
					// download at 100 whose flag was cleared still posts -2.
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
	 * A Handler delivers on the thread that created it, and the activity is constructed on the
	 * main thread, so messages from the watcher are handled where dialogs may be touched.
	 */
	class MyHandler extends Handler {
		private static final String INFO = "info";
		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_MSG = 8;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;

		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}

		private void notifyDataSetChanged() {
			Message m = new Message();
			m.what = NOTIFY_DATA;
			sendMessage(m);
		}

		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DISMISS_DIALOG:
				Log.v("newinfo", "DISMISS_DIALOG called!");
				if (dialog != null) {
					Log.v("newinfo", "1 DISMISS_DIALOG called!");
					dialog.dismiss();
				}

				break;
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
				String str = "Loading " + msg.obj;
				if (dialog != null) {
					// Shows only while a download is active, so progress messages queued before a
					// cancel do not reopen the dialog.
					if (bIndownload) {
						dialog.setMessage(str);
						dialog.show();
					}
				}
				break;
			case -2:

				dialog.dismiss();
				break;
			// Posted by handleIntent with the full search URL in obj.
			case 11:
				// load the search result page
				mWebView.loadUrl((String) msg.obj);
				break;
			}
			super.handleMessage(msg);
		}

	}

	class DemoJSInterface {
		@JavascriptInterface
		public void audit(final String url) {
			final String strPreviewUrl = url;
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
			(new Thread(new Runnable() {
				public void run() {
					try {
						previewPlayer.setDataSource(strPreviewUrl);
						previewPlayer.prepare();
						previewPlayer.start();
						previewPlayer
								.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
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
			})).start();

		}

		@JavascriptInterface
		public void download(final String url) {

			QueryImgTask qTask = new QueryImgTask();
			String strMP3Local = "";
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				strMP3Local = "/sdcard/ThirdRing/Audio/";
			} else {
				strMP3Local = "/data/ThirdRing/Audio/";
			}
			strMP3Local += url.substring(url.lastIndexOf('/') + 1);
			strMP3File = strMP3Local;
			int iThreadnum = 3;
			qTask.execute(url, strMP3Local, String.valueOf(iThreadnum));
		}
	}

	@Override
	public boolean onSearchRequested() {
		startSearch("search", true, null, false);
		return true;
	}

	@Override
	protected void onNewIntent(Intent intent) {

		// setIntent keeps getIntent current for later reads; the search page itself loads through
		// MyHandler message 11.
		setIntent(intent);
		handleIntent(intent);

	}

	private void handleIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra("query");
			Message m = new Message();
			m.what = 11;
			m.obj = getResources().getString(R.string.search_root) + Uri.encode(query);
			myHandler.sendMessageDelayed(m, 0);
		}
	}

	/**
	 * stop throws IllegalStateException when the player is not in a stoppable state, and that is
	 * ignored; reset then returns it to idle, ready for a new setDataSource.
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
		// Stopping in both onPause and onStop silences the preview as soon as the screen is left.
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
		// release frees the player's resources, after which this instance cannot play again.
		previewPlayer.release();
	}

	@Override
	protected void onResume() {
		Log.v("newinfo", "onResume called!");
		// The first onResume follows onCreate and only sets the flag; later ones, such as on
		// return from ChooseContactActivity, send DISMISS_DIALOG to close the progress dialog.
		if (mbResume) {
			Log.v("newinfo", "1 onResume called!");
			myHandler.sendEmptyMessage(MyHandler.DISMISS_DIALOG);
		} else {
			mbResume = true;
		}
		super.onResume();
	}

}
