/*
 * Hosts a web catalogue of ring audio in a WebView and lets its pages call back into the app
 * through a JavaScript object named apkshare. A page's audit call streams a preview through the
 * shared MediaPlayer. Its download call starts a multi-threaded download on a background task, and
 * a polling thread reports progress to MyHandler on the UI thread. When a download reaches 100
 * percent, the file is sent to the media scanner and a dialog offers to set it as a ringtone,
 * alarm, notification or contact ring. The volatile bIndownload flag, the thread list guarded by
 * the activity's lock and strMP3File are shared by these steps.
 */
package com.solsaren.needspeed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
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
import android.provider.MediaStore.Audio;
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
	private WebView mWebView = null;
	private ProgressDialog dialog = null;
	/**
	 * Set true when a download task starts and cleared by Cancel or Back; the polling loop and the
	 * SHOW_DIALOG handler both stop acting once it is false.
	 */
	private volatile boolean bIndownload = false;
	/**
	 * Local path of the most recent download, written by download() and read later by the scan
	 * broadcast and the ringtone dialog.
	 */
	private String strMP3File;
	private ProgressDialog mStreamingProgressDlg;
	private MediaPlayer previewPlayer;
	private String mStrPath;
	
	public static final int CMD_REFRESH 	= 1;
	public static final int CMD_HOME 		= 2;
	
	private boolean bSearch = false;
	
	private AdView adView;
	
	/**
	 * False until the first onResume, so that only later resumes dismiss the download dialog.
	 */
	private Boolean mbResume = false;
	
	private ProgressDialog webloaddlg = null;
	
	private int miSetType = 0;
	public MyLibrary() {
		// Field initializers, including the null for myHandler below, run before this body, so the
		// handler created here is the one kept. It binds to the looper of the thread constructing
		// the activity.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED))
			mStrPath = "/sdcard/ThirdRing/tmp/";
		else
			mStrPath = "/data/ThirdRing/tmp/";
		myHandler = new MyHandler();
		previewPlayer = new MediaPlayer();
	}

	private ArrayList<Thread> mThreadsList = new ArrayList<Thread>();
	private MyHandler myHandler = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_ring);

		Intent intent = getIntent();
		String action = intent.getAction();
		String searchKeywords = intent.getStringExtra(SearchManager.QUERY);
		// A search intent opens the search box prefilled with "search" and loads the search URL
		// only when a non-empty query came with the intent.
		if (Intent.ACTION_SEARCH.equals(action)) {
			bSearch = true;
			onSearchRequested();
		} 
		
		dialog = new ProgressDialog(this);
		dialog.setButton(getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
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
		// The loading dialog stays up until onPageFinished in normal mode but is dismissed at once
		// in search mode.
		if (!bSearch)
		{
			mWebView.loadUrl(this.getResources().getString(R.string.more_ring));
		}
		else
			if (searchKeywords != null && searchKeywords.length() > 0)
				mWebView.loadUrl(this.getResources().getString(R.string.search_root) + Uri.encode(searchKeywords));
		if (bSearch)
			webloaddlg.dismiss();
		mWebView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true for every URL means the WebView never navigates by itself: site
				// URLs are reloaded here, and any other URL goes to an external viewer or is only
				// logged.
				boolean bForgiveURL = false;
				if (isSiteUrl(url))
					bForgiveURL = true;
				if (!bForgiveURL) {
					Uri uri = Uri.parse(url);
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					try {
						startActivity(it);
					} catch (ActivityNotFoundException e) {
						Log.w("newinfo", "No activity to handle " + url);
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

		DemoJSInterface web = new DemoJSInterface();
		// Page scripts reach audit() and download() as apkshare.audit(url) and
		// apkshare.download(url).
		mWebView.addJavascriptInterface(web, "apkshare");
		
		adView = new AdView(this, AdSize.BANNER,
				"YOUR_ADMOB_PUBLISHER_ID");
		LinearLayout linear = (LinearLayout) findViewById(R.id.mainLayout);
		linear.addView(adView);
		AdRequest request = new AdRequest();
		adView.loadAd(request);
	}

	private boolean isSiteUrl(String url) {
		String domain = getString(R.string.txt_domain);
		int schemeEnd = domain.indexOf("://");
		if (schemeEnd >= 0)
			domain = domain.substring(schemeEnd + 3);
		int slash = domain.indexOf('/');
		String domainHost = slash >= 0 ? domain.substring(0, slash) : domain;
		String domainPath = slash >= 0 ? domain.substring(slash) : "";
		int colon = domainHost.indexOf(':');
		if (colon >= 0)
			domainHost = domainHost.substring(0, colon);
		Uri uri = Uri.parse(url);
		String host = uri.getHost();
		if (host == null || domainHost.length() == 0)
			return false;
		host = host.toLowerCase(Locale.US);
		domainHost = domainHost.toLowerCase(Locale.US);
		if (!host.equals(domainHost) && !host.endsWith("." + domainHost))
			return false;
		String path = uri.getPath();
		// A URL with no path matches only when the domain string had no path part.
		if (path == null)
			return domainPath.length() == 0;
		return path.startsWith(domainPath);
	}

	/**
	 * 创建menu
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, CMD_REFRESH, 0, R.string.menu_refresh).setIcon(
				R.drawable.ic_menu_refresh);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
		super.onOptionsItemSelected(paramMenuItem);
		switch (paramMenuItem.getItemId()) {
		case CMD_REFRESH:
			mWebView.reload();
			break;
		// Reloads the catalogue home page; onCreateOptionsMenu adds only the refresh item.
		case CMD_HOME:
			mWebView.loadUrl(getString(R.string.more_ring));
			break;
		}
		return true;
	}
	
	/**
	 * 处理Back键
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back cancels any download first, then steps back in web history. When there is no
		// history, default handling runs and bSearch is cleared.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			bIndownload = false;
			stopAllThreads();
			if (mWebView.canGoBack()) {
				mWebView.goBack();
				return true;
			}
			else if (bSearch)
			{
				bSearch = false;
				return super.onKeyDown(keyCode, event);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 从列表中去除指定的Thread对象
	 */
	public synchronized boolean removeThread(Thread curThread) {
		boolean bRes = false;
		for (int iIndex = 0; iIndex < mThreadsList.size(); iIndex++)
			if (mThreadsList.get(iIndex).equals(curThread)) {
				mThreadsList.remove(iIndex);
				bRes = true;
				break;
			}
		return bRes;
	}

	/**
	 * 结束正在运行的Threads
	 */
	public synchronized void stopAllThreads() {
		// Each entry is added as a MultiDownloadNew in doInBackground, which is why the cast
		// holds; the list is emptied even for threads that had already ended.
		for (int iIndex = 0; iIndex < mThreadsList.size(); iIndex++) {
			MultiDownloadNew curThread = (MultiDownloadNew) mThreadsList
					.get(iIndex);
			if (curThread != null && curThread.isAlive())
				curThread.stopRun();
		}
		mThreadsList.clear();
	}
	
	private boolean addAndSetRingtone(String strFile,int iType)
	{
		return RingUtil.setRingtone(MyLibrary.this, strFile, iType);
	}
	
	/**
	 * Looks the file up in MediaStore by its data path, first with "/mnt" prefixed and then as
	 * given. The first column of the matching row is appended to the external audio URI and handed
	 * to ChooseContactActivity. If neither query finds a row, the user is told to retry and the
	 * choice dialog is shown again.
	 */
	private void setContactRingtone(String strFile)
	{
		int result = 0;
		Log.v("zxl", "strFile = " + strFile);
		Intent intent = new Intent();
		ContentResolver cr = this.getContentResolver();
		Cursor cursor = cr.query(
				Audio.Media.EXTERNAL_CONTENT_URI,
				null,
				Audio.Media.DATA + "=?",
				new String[] {"/mnt" + strFile }, null);
		if (cursor.getCount() > 0)
		{ 
			cursor.moveToFirst();
			result = cursor.getInt(0);
			cursor.close();
			Uri url = Uri.withAppendedPath(
					Audio.Media.EXTERNAL_CONTENT_URI, "" + result);
			intent.setData(url);
			intent.setClass(MyLibrary.this, ChooseContactActivity.class);
			startActivity(intent);
		}
		else
		{ 
			cursor.close();
			cursor = cr.query(Audio.Media.EXTERNAL_CONTENT_URI, 
					null, Audio.Media.DATA + "=?",
					new String[] {strFile }, null);
			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				result = cursor.getInt(0);
				cursor.close();
				Uri url = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + result);
				intent.setData(url);
				intent.setClass(MyLibrary.this, ChooseContactActivity.class);
				startActivity(intent);
			} else
			{
				cursor.close();
				String strMsg = "File synconization ongoing and please try again!";
				Toast.makeText(MyLibrary.this, strMsg, Toast.LENGTH_LONG).show();
				startdialog();
			}
		}
	}
	
	/**
	 * The scan broadcast lets MediaStore index the new file, which the contact-ring lookup depends
	 * on.
	 */
	public void DownloadFinished()
	{
		//update the downloaded file
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
				Uri.fromFile(new File(strMP3File))));
		startdialog();
	}
	
	private void startdialog()
	{
		String strTitle = this.getResources().getString(R.string.title_download_end);		
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setTitle(strTitle);
		// The item order must match the switch below: 0 ringtone, 1 alarm, 2 notification, 3
		// contact ring.
		CharSequence[] items = new CharSequence[] {getResources().getString(R.string.menu_ringtone), getResources().getString(R.string.menu_alarm),
				getResources().getString(R.string.menu_notification), getResources().getString(R.string.menu_contact_ring)};
		builder.setItems(items, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface paramDialogInterface,
					int paramInt) {
				switch (paramInt)
				{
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
		builder.create().show();
	}
	
	/**
	 * Posts message 11 (NOTIFY_DATA plus 10) carrying the search URL with the query encoded, which
	 * MyHandler loads into the WebView.
	 */
	private void handleIntent(Intent intent)
	{
		if (Intent.ACTION_SEARCH.equals(intent.getAction()))
		{
			String strQuery = intent.getStringExtra(SearchManager.QUERY);
			Message m = new Message();
			m.what = MyHandler.NOTIFY_DATA + 10;
			m.obj = this.getResources().getString(R.string.search_root) + Uri.encode(strQuery);
			myHandler.sendMessageDelayed(m, 0);
		}
	}
	
	public boolean onSearchRequested()
	{
		boolean bRes = true;
		String strText = "search";
		// Opens the search UI with "search" preselected, no app data and local rather than global
		// search.
		startSearch(strText, bRes, null, false);
		return true;
	}
	
	protected void onNewIntent(Intent intent)
	{
		 setIntent(intent);
		 handleIntent(intent);
	}
	
	private void stopPlayer()
	{
		// stop() throws IllegalStateException when the player was never prepared; it is ignored so
		// that reset() still returns the player to idle for the next preview.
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
		super.onDestroy();
		// After release the player is nulled, which the null checks in onStop and onPause rely on.
		if (previewPlayer != null)
		{
			previewPlayer.release();
			previewPlayer = null;
		}
	}
	
	@Override
	protected void onResume() {
    	Log.v("newinfo", "onResume called!");
    	// The first resume follows onCreate and only records it; later resumes, such as returning
    	// from ChooseContactActivity, dismiss the download dialog.
    	if (mbResume)
    	{
			Log.v("newinfo", "1 onResume called!");
    		myHandler.sendEmptyMessage(MyHandler.DISMISS_DIALOG);
    	}
    	else
    		mbResume = true;
		super.onResume();
	}
	
	/**
	 * Runs on the UI thread and turns messages from background threads into dialog, toast and
	 * WebView actions; besides the named codes it handles -2 (download ended without completion)
	 * and 11 (load a URL).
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

		private void notifyDataSetChanged() {
			Message message = new Message();
			message.what = NOTIFY_DATA;
			sendMessage(message);
		}

		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG); 
		}
		
		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG); 
		}
		
		public void handleMessage(Message paramMessage) {
			switch (paramMessage.what) {
			// The progress dialog is shown only while a download is active, with obj as the
			// percent text, for example "Loading 42%".
			case SHOW_DIALOG:
				if (dialog != null && bIndownload)
				{
					String bookName = "";
					bookName = "Loading " + paramMessage.obj;
					dialog.setMessage(bookName);
					dialog.show();
				}
				break;
			case DISMISS_DIALOG:
				Log.v("newinfo", "DISMISS_DIALOG called!");
				if (dialog != null)
					{
					Log.v("newinfo", "1 DISMISS_DIALOG called!");
					dialog.dismiss();
					}
				break;
			// Sent with what 1 by the polling thread when a download completes; dismisses
			// progress, shows a toast and starts the scan and ringtone choice.
			case NOTIFY_DATA:
				{
					if (dialog != null) {
						dialog.dismiss();
						Toast toast = Toast.makeText(MyLibrary.this,
								R.string.tip_download_end, 2000);
						toast.setGravity(Gravity.BOTTOM, 0, 0);
						toast.show();
						DownloadFinished();
					}
				}
				break;
			case -2:			
				dialog.dismiss();		
				break;	
			case NOTIFY_DATA + 10:		
				mWebView.loadUrl((String)paramMessage.obj);		
				break;
			}		
			super.handleMessage(paramMessage);
		}
	}
	
	/**
	 * Both methods are called by page scripts on a WebView background thread, so UI work is posted
	 * with runOnUiThread.
	 */
	class DemoJSInterface{
		@JavascriptInterface
		public void audit(String url)
		{
			final String strPreviewFile = url;
			MyLibrary.this.runOnUiThread(new Runnable() {
				public void run() {
					// The streaming dialog is built once and reused; its Stop button stops the
					// shared player.
					if (mStreamingProgressDlg == null)
					{
						mStreamingProgressDlg = new ProgressDialog(MyLibrary.this);
						mStreamingProgressDlg.setTitle(R.string.mStreaming_title);
						mStreamingProgressDlg.setMessage(getString(R.string.mStreaming_message));
						mStreamingProgressDlg.setIndeterminate(true);
						mStreamingProgressDlg.setCancelable(true);
						mStreamingProgressDlg.setButton(getString(R.string.stop), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface paramDlgInterface, int paramInt) {
								stopPlayer();
							}
						});
					}
					mStreamingProgressDlg.show();
				}
			});
			// prepare() blocks while the stream is fetched, so it runs on its own thread. Any
			// failure there only dismisses the streaming dialog.
			new Thread(new Runnable(){
				public void run()
				{
					try {
						previewPlayer.reset();
						previewPlayer.setDataSource(strPreviewFile);
						previewPlayer.prepare();
						previewPlayer.start();
						// On normal completion the dialog is dismissed and the player is reset so
						// the next preview can set a new source.
						previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer paramMediaPlayer) {
								try {
									mStreamingProgressDlg.dismiss();
									previewPlayer.reset();
								} catch (Exception localException) {
								}
							}
						});
					} catch (Exception localException) {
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
		public void download(String mp3URL) {
			QueryImgTask queryImgTask = new QueryImgTask();
			String strMP3Local;
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED))
				strMP3Local = "/sdcard/ThirdRing/Audio/";
			else
				strMP3Local = "/data/ThirdRing/Audio/";
			strMP3Local = strMP3Local + mp3URL.substring(mp3URL.lastIndexOf('/') + 1);	
			strMP3File = strMP3Local;
			int iThreadnum = 3;
			// Parameters are source URL, local path and thread count as a string, which
			// doInBackground reads by index and parses back to 3.
			queryImgTask.execute(mp3URL, strMP3Local,
						String.valueOf(iThreadnum));
		}
	}
	
	class QueryImgTask extends AsyncTask {
		/**
		 * Called directly by the polling thread rather than through publishProgress; it posts a
		 * SHOW_DIALOG message with the percent while downloading, otherwise it dismisses the
		 * dialog.
		 */
		protected void onProgressUpdate(int iPercent) {

			if (bIndownload == false) {
				dialog.dismiss();

			} else {
				Message m = new Message();
				m.what = MyHandler.SHOW_DIALOG;
				m.obj = iPercent + "%";
				myHandler.sendMessageDelayed(m, 0);

			}
		}
		
		protected Object doInBackground(Object[] arrParams) {
			bIndownload = true;
			String bookFolderTMP = null;
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED))
				bookFolderTMP = "/sdcard/ThirdRing/tmp/";
			else
				bookFolderTMP = "/data/ThirdRing/tmp/";
			final String strObj = (String) arrParams[1];
			int threadCount = Integer.parseInt((String) arrParams[2]);
			System.out.println((String) arrParams[0]);
			System.out.println((String) arrParams[1]);
			System.out.println(bookFolderTMP);
			final MultiDownloadNew multiDownload = new MultiDownloadNew(threadCount,
					(String) arrParams[0], (String) arrParams[1], bookFolderTMP);
			// Registered under the activity's lock so that Cancel or Back can stop it through
			// stopAllThreads.
			synchronized (MyLibrary.this) {
				mThreadsList.add(multiDownload);
			}
			multiDownload.start();
			myHandler.obtainMessage(MyHandler.SHOW_DIALOG, multiDownload.getPercntInt() + "%").sendToTarget();
			// Polls every 200 ms until the download reports 100 percent or bIndownload is cleared.
			// It then sends what 1 with the local path on success, or -2 on cancel, to the
			// handler.
			Thread tdDownload = new Thread(new Runnable() {
				public void run() {
					Date startDate = new Date();

					long start = startDate.getTime();
					while ((multiDownload.getPercntInt() < 100)
							&& (bIndownload == true)) {
						try {
							Thread.sleep(200L);
							onProgressUpdate(multiDownload.getPercntInt());
						} catch (InterruptedException e) {
							Message bookName = new Message();
							bookName.what = -1;
							myHandler.sendMessage(bookName);
						}
					}
					Message m = new Message();
					if ((multiDownload.getPercntInt() == 100)
							&& (bIndownload == true)) {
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
}
