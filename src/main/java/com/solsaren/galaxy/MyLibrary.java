/*
 * Shows a web catalogue in a WebView and lets its pages call back into the app through a
 * JavaScript bridge named "apkshare", either to stream an audio preview or to download a file. A
 * download starts a MultiDownloadNew thread, which is registered in mThreadsList, plus a polling
 * thread that posts progress and the final result to MyHandler on the main thread. On success the
 * file is handed to the media scanner, and a dialog offers to use it as a ringtone, alarm,
 * notification sound or contact ringtone. The volatile bIndownload flag is shared by the UI and
 * worker threads and is the only signal that cancels polling. strMP3File carries the latest
 * download path from the bridge call to the dialog choices.
 */
package com.solsaren.galaxy;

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
import android.provider.MediaStore.Audio.Media;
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

	private WebView mWebView;
	private ProgressDialog dialog;
	private ProgressDialog webloaddlg;
	/**
	 * Downloader threads kept so that Cancel and Back can stop them; every access goes through the
	 * activity's monitor, via synchronized methods or synchronized(MyLibrary.this).
	 */
	private ArrayList<Thread> mThreadsList = new ArrayList<Thread>();
	/**
	 * Volatile because the UI thread clears it (Cancel, Back) while the polling thread reads it;
	 * once false, polling ends and the result becomes -2.
	 */
	private volatile boolean bIndownload = false;
	public static final int CMD_REFRESH = 1;
	public static final int CMD_HOME = 2;
	/**
	 * False until the first onResume, so the resume that follows onCreate does not dismiss
	 * anything.
	 */
	private Boolean mbResume = false;
	private int miSetType = 0;
	/**
	 * Local path of the most recent download; each download() call overwrites it, so the dialog
	 * choices always act on the last file requested.
	 */
	private String strMP3File;
	private boolean bSearch = false;

	private String mStrPath;		//全局路径

	private ProgressDialog mStreamingProgressDlg;

	private AdView adView;

	/**
	 * Builds the handler here, on the thread that constructs the activity, so its messages are
	 * handled on that thread's looper.
	 */
	public MyLibrary() {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			mStrPath = "/sdcard/ThirdRing/tmp/";
		else
			mStrPath = "/data/ThirdRing/tmp/";

		myHandler = new MyHandler();
		// One player is reused for every preview; it is reset before each use and released only in
		// onDestroy.
		previewPlayer = new MediaPlayer();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_ring);

		Intent intent = getIntent();
		String action = intent.getAction();
		if (Intent.ACTION_SEARCH.equals(action)) {
			bSearch = true;
			onSearchRequested();
		}

		
		dialog = new ProgressDialog(this);
		// Clears the flag before stopping the threads, so the poller leaves its loop and reports
		// -2 instead of success.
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
		webSettings.setSavePassword(false);						//密码存储
		webSettings.setSaveFormData(false);						//保存表单数据
		webSettings.setSupportZoom(true);						//设置是否支持缩放    
		
		webloaddlg.setMessage("web loading...");
		// Stays up until onPageFinished; in the search branch it is dismissed at once.
		webloaddlg.show();

		if (!bSearch) {
			mWebView.loadUrl(getResources().getString(R.string.more_ring));
		} else {
			// the search keywords come from the launching intent
			String searchKeywords = intent.getStringExtra(SearchManager.QUERY);
			// A missing or empty query loads nothing, leaving the WebView blank.
			if (searchKeywords != null && searchKeywords.length() > 0) {
				mWebView.loadUrl(getResources().getString(R.string.search_root)
						+ Uri.encode(searchKeywords));
			}
			webloaddlg.dismiss();
		}

		// Keeps navigation inside the app only for hosts equal to txt_domain or ending in "." plus
		// that domain. For a domain D, "m.D" stays, while "xD" fails because of the dot. Hostless
		// URLs and all other hosts go to an external ACTION_VIEW app instead.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				String host = Uri.parse(url).getHost();
				String domain = MyLibrary.this.getString(R.string.txt_domain);
				if(host == null || !(host.equals(domain) || host.endsWith("." + domain)))
				{
					Uri uri=Uri.parse(url);
					Intent intent=new Intent(Intent.ACTION_VIEW,uri);
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Log.w("MyLibrary", "No activity for " + url);
					}
				}
				else
				{
					System.out.println(url);
					view.loadUrl(url);
				}	
				// Returning true in both branches means the WebView never navigates on its own;
				// in-domain pages load only through view.loadUrl.
				return true;
 
 			}
			@Override
			public void onPageFinished(WebView view, String url)
			{
				webloaddlg.dismiss();
				super.onPageFinished(view, url);
			}
		});

		DemoJSInterface jsInterface = new DemoJSInterface();
		// Page scripts reach the annotated methods of this object as window.apkshare; those calls
		// arrive off the UI thread, which is why audit posts its dialog work with runOnUiThread.
		mWebView.addJavascriptInterface(jsInterface, "apkshare");

		// 创建AdView，并把它加入到我们Activity的布局中。
		adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
		LinearLayout layout = (LinearLayout) findViewById(R.id.mainLayout);
		layout.addView(adView);

		// 启动一般性的请求，并将它用于adView中
		adView.loadAd(new AdRequest());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem mbtnRefresh = menu.add(0, CMD_REFRESH, 0,
				R.string.menu_refresh);
		mbtnRefresh.setIcon(R.drawable.ic_menu_refresh);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case CMD_REFRESH:
			mWebView.reload();
			return true;
		case CMD_HOME:
			mWebView.loadUrl(getString(R.string.more_ring));
			return true;

		}
		// Any other item is still reported as handled.
		return true;
	}

	class DemoJSInterface {
		DemoJSInterface() {
		}

		@JavascriptInterface
		public void audit(String strFile) {
			final String strPreviewFile = strFile;
			MyLibrary.this.runOnUiThread(new Runnable() {
				public void run() {
					// Created lazily once and reused; its Stop button calls stopPlayer, which
					// stops and resets the shared player.
					if (mStreamingProgressDlg == null) {
						mStreamingProgressDlg = new ProgressDialog(MyLibrary.this);
						mStreamingProgressDlg.setTitle(R.string.mStreaming_title);
						mStreamingProgressDlg.setMessage(getString(R.string.mStreaming_message));
						mStreamingProgressDlg.setIndeterminate(true);
						mStreamingProgressDlg.setCancelable(true);
						mStreamingProgressDlg.setButton(getString(R.string.stop),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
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
						// Reset returns the player to idle, so setDataSource is allowed even while
						// an earlier preview is still playing.
						previewPlayer.reset();
						previewPlayer.setDataSource(strPreviewFile);
						previewPlayer.prepare();
						previewPlayer.start();
						previewPlayer
								.setOnCompletionListener(new OnCompletionListener() {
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
		public void download(String strFile) {
			QueryImgTask task = new QueryImgTask();
			String strMP3Local;
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
				strMP3Local = "/sdcard/ThirdRing/Audio/";
			else
				strMP3Local = "/data/ThirdRing/Audio/";
			strMP3Local += strFile.substring(strFile.lastIndexOf('/') + 1);
			strMP3File = strMP3Local;
			task.execute(strFile, strMP3Local, 3+"");
		}
	}

	/**
	 * doInBackground only starts the downloader and a poller and then returns, so the task ends
	 * while the download goes on.
	 */
	class QueryImgTask extends AsyncTask {
		/**
		 * Called directly by the poller thread. While downloading it posts the percentage, for
		 * example 42 gives "42%"; once the flag is cleared it dismisses the dialog instead.
		 */
		protected void onProgressUpdate(int i) {
			if (!bIndownload)
				dialog.dismiss();
			else {
				Message m = new Message();
				m.what = MyHandler.SHOW_DIALOG;
				m.obj = i + "%";
				myHandler.sendMessageDelayed(m, 0);
			}
		}

		protected Object doInBackground(Object... args) {
			bIndownload = true;
			String bookFolderTMP ;
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
				bookFolderTMP = "/sdcard/ThirdRing/tmp/";
			else
				bookFolderTMP = "/data/ThirdRing/tmp/";
			// Expects args as source URL, local destination path and thread count as a string.
			final int startThread = Integer.parseInt((String)args[2]);
			System.out.println((String) args[0]);
			System.out.println((String) args[1]);
			System.out.println(bookFolderTMP);
			final MultiDownloadNew multiDownload = new MultiDownloadNew(
					startThread, (String) args[0], (String) args[1],
					bookFolderTMP);
			final String strObj = (String) args[1];
			// Registered under the activity lock, the same lock stopAllThreads holds, so a cancel
			// can always see it.
			synchronized (MyLibrary.this) {
				mThreadsList.add(multiDownload);
			}
			multiDownload.start();

			// Shows the dialog at "0%" before the first 200 ms poll.
			myHandler.sendMessage(myHandler.obtainMessage(MyHandler.SHOW_DIALOG, "0%"));
			Thread tdDownload = new Thread(new Runnable() {
				public void run() {
					Date date = new Date();
					long start_time = date.getTime();
					// Polls every 200 ms until the downloader reports 100 or the flag is cleared.
					// An interrupt posts what -1, which MyHandler ignores, and polling continues.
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
					// Success (what 1) carries the local path; any other exit sends -2 so the
					// handler dismisses the dialog.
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
	}

	//从列表中移除thread
	public synchronized boolean removeThread(Thread curthread) {
		// Removes only the first entry equal to the given thread and reports whether one was
		// found.
		boolean bRes = false;
		for (int i = 0; i < mThreadsList.size(); i++) {
			if (mThreadsList.get(i).equals(curthread)) {
				mThreadsList.remove(i);
				bRes = true;
				break;
			}
		}
		return bRes;
	}
	//停止所有thread
	public synchronized void stopAllThreads() {
		// The cast holds because doInBackground adds only MultiDownloadNew objects. Only live
		// threads get stopRun, and the list is then emptied whatever their state.
		for (int i = 0; i < mThreadsList.size(); i++) {
			MultiDownloadNew curthread = (MultiDownloadNew) mThreadsList.get(i);
			if (curthread != null) {
				if (curthread.isAlive())
					curthread.stopRun();
			}
		}
		mThreadsList.clear();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always cancels any download first, then steps back through web history; with no
		// history it falls through to default handling.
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
	
	private boolean addAndSetRingtone(String strFile, int iType)
	{
		return RingUtil.setRingtone(this, strFile, iType);
	}	

	private void setContactRingtone(String fileName)
	{
		Log.v("MyLibrary", "strFile = " + fileName);
		Intent it = new Intent();
		// Matches MediaStore DATA first against the path with "/mnt" prepended, for example
		// "/sdcard/x.mp3" becomes "/mnt/sdcard/x.mp3", and then against the raw path.
		String checkName = "/mnt" + fileName;

		Cursor cursor0 = getContentResolver().query(
				Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.MediaColumns.DATA + "=?",
				new String[]{checkName}, null);
		if(cursor0.getCount() > 0) {
			cursor0.moveToFirst();
			// Column 0 is used as the row id to build the media content URI that
			// ChooseContactActivity receives as its data.
			int rowId = cursor0.getInt(0);
			cursor0.close();

			Uri url = Uri.withAppendedPath(
					Media.EXTERNAL_CONTENT_URI, ""+rowId);
			it.setData(url);
			it.setClass(MyLibrary.this, ChooseContactActivity.class);
			startActivity(it);
		} else {
			cursor0.close();
			Cursor cursor = getContentResolver()
					.query(Media.EXTERNAL_CONTENT_URI, null,
							MediaStore.MediaColumns.DATA + "=?",
							new String[] { fileName }, null);
			if(cursor.getCount() > 0) {
				cursor.moveToFirst();
				int rowId = cursor.getInt(0);
				cursor.close();

				Uri url = Uri.withAppendedPath(
						Media.EXTERNAL_CONTENT_URI, ""+rowId);
				it.setData(url);
				it.setClass(MyLibrary.this, ChooseContactActivity.class);
				startActivity(it);
			} else {
				cursor.close();
				// If neither form matches, the choice dialog is shown again so the user can retry
				// once the scanner has indexed the file.
				String text = "File synconization ongoing and please try again!";
				Toast toast = Toast.makeText(MyLibrary.this, text, Toast.LENGTH_LONG);
				toast.show();

				startdialog();
			}
		}
	}

	public void DownloadFinished() {
		// Asks the media scanner to index the new file, which setContactRingtone's MediaStore
		// lookup depends on.
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(strMP3File))));	//通知灌库
		
		startdialog();
	}

	private void startdialog()
	{
		String strText = getResources().getString(R.string.title_download_end);
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(strText);
		// The order here fixes the indexes 0 to 3 that onClick switches on.
		CharSequence[] items = { getResources().getString(R.string.menu_ringtone),
				getResources().getString(R.string.menu_alarm),
				getResources().getString(R.string.menu_notification),
				getResources().getString(R.string.menu_contact_ring) };
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
				{
					addAndSetRingtone(strMP3File, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 1:
				{
					addAndSetRingtone(strMP3File, RingtoneManager.TYPE_ALARM);
					break;
				}
				case 2:
				{
					addAndSetRingtone(strMP3File, RingtoneManager.TYPE_NOTIFICATION);   //通知
					break;
				}
				case 3:
				{
					setContactRingtone(strMP3File);
					break;
				}
				default:
					break;
				}
			}
		});
		builder.create().show();
	}	
	
	/**
	 * A search arriving while the activity runs becomes message 11, so the URL is loaded by
	 * MyHandler.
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
		String strText = "search";
		// Opens the search UI with "search" prefilled and selected, as a local rather than global
		// search.
		startSearch(strText, true, null, false);
		return true;
		}

	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		handleIntent(intent);
	}

	private MyHandler myHandler;

	private MediaPlayer previewPlayer;

	/**
	 * Message 1 finishes a download, 11 loads a URL, SHOW_DIALOG updates the percentage, and
	 * DISMISS_DIALOG and -2 close the progress dialog.
	 */
	class MyHandler extends Handler {

		private static final String INFO = "info";

		private static final int SHOW_MSG = 8;

		private static final int NOTIFY_DATA = 1;

		private static final int SHOW_PROGRESSBAR = 2;

		private static final int DISMISS_PROGRESSBAR = 3;

		private static final int SHOW_DOWNLOAD_PERCENT = 4;

		private static final int SHOW_DIALOG = 6;

		private static final int DISMISS_DIALOG = 7;

		private void dismissMyDialog() {
			this.sendEmptyMessage(DISMISS_DIALOG);
		}

		private void showMyDialog() {
			this.sendEmptyMessage(SHOW_DIALOG);
		}

		private void notifyDataSetChanged() {
			Message message = new Message();
			message.what = NOTIFY_DATA;
			this.sendMessage(message);
		}

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (dialog != null) {
					dialog.dismiss();
					Toast toast = Toast.makeText(MyLibrary.this,
							R.string.tip_download_end, 2000);
					toast.setGravity(Gravity.BOTTOM, 0, 0);
					toast.show();

					DownloadFinished();// 显示下载完成Alert
				}
				break;
			case 11:
				mWebView.loadUrl((String) msg.obj);
				break;
			case SHOW_DIALOG:
				// Ignored once the flag is cleared, so progress messages still queued after a
				// cancel cannot reopen the dialog.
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

			case -2:
				dialog.dismiss();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}

	}

	/**
	 * The IllegalStateException from stop is swallowed so that reset still runs, for example when
	 * nothing has been started.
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
		if (previewPlayer != null)
			stopPlayer();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (previewPlayer != null)
			stopPlayer();
	}
	
	@Override
	protected void onDestroy() {
		// After release the player cannot be reused, so this is done only when the activity is
		// destroyed.
		if (previewPlayer != null)
			previewPlayer.release();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		Log.v("newinfo", "onResume called!");
		// Later resumes dismiss the download dialog, for example on returning from
		// ChooseContactActivity.
		if (mbResume) {
			Log.v("newinfo", "1 onResume called!");
			myHandler.sendEmptyMessage(MyHandler.DISMISS_DIALOG);
		} else
			mbResume = true;
		super.onResume();
	}
	
}
