/*
 * Hosts a web page in a WebView and lets its scripts, through the "apkshare" bridge, either stream
 * an audio URL as a preview or download a file, which can then be set as ringtone, alarm,
 * notification or contact ring. Links on the configured domain stay in the WebView, and other
 * links go to an outside viewer. Downloads run on MultiDownloadNew threads kept in mThreadsList. A
 * helper thread polls them and posts progress and completion to MyHandler, which updates the
 * shared progress dialog on the UI thread. The volatile bIndownload flag ties these together: the
 * cancel button, the back key and the poll loop all read or clear it.
 */
package com.solsaren.Buddhism;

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
	private WebView mWebView;
	/**
	 * dialog shows download progress, webloaddlg covers the first page load, and
	 * mStreamingProgressDlg covers a preview stream; the last is created on the first preview and
	 * reused after that.
	 */
	private ProgressDialog 	dialog,webloaddlg,mStreamingProgressDlg;
	/**
	 * Download threads still running, guarded by this activity's monitor, which removeThread,
	 * stopAllThreads and doInBackground all hold while touching it; stopAllThreads casts every
	 * entry to MultiDownloadNew.
	 */
	private ArrayList<Thread> mThreadsList = new ArrayList<Thread>();
	private MyHandler myHandler;
	/**
	 * Volatile because the task thread sets it and UI callbacks clear it; the poll loop ends once
	 * it reads false, which is how a cancel takes effect.
	 */
	private volatile boolean bIndownload = false;
	public static final int CMD_REFRESH = 1;
	public static final int CMD_HOME = 2;
	private AdView adView;
	/**
	 * False until the first onResume, so only later resumes send DISMISS_DIALOG.
	 */
	private Boolean mbResume = false;
	private String mStrPath;
	private MediaPlayer previewPlayer;// 音乐播放对象
	/**
	 * Target path of the latest download() call; DownloadFinished and the choice dialog read it,
	 * so a newer download replaces the file they act on.
	 */
	private String strMP3File;
	private int miSetType = 0;
	private boolean bSearch = false;
	public MyLibrary() {
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			mStrPath = "/sdcard/ThirdRing/tmp/";
		}
		else
			mStrPath = "/data/ThirdRing/tmp/";
		// Built in the constructor, so the handler binds to the looper of the thread creating the
		// activity, which is the main thread.
		myHandler = new MyHandler();
		previewPlayer = new MediaPlayer();// 初始化播放器
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_ring);
        Intent intent = getIntent();
        String action =intent.getAction();
        String strSearch = null;
        // A search intent sets bSearch and reopens the search box; the query itself is loaded
        // further down.
        if ( Intent.ACTION_SEARCH.equals(action))
        {
        	bSearch = true;
        	strSearch = intent.getStringExtra(SearchManager.QUERY);
        	onSearchRequested();
        		
        }
		dialog = new ProgressDialog(this);
		dialog.setButton(getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The flag is cleared before stopping threads, so the poll loop ends with
						// a -2 message instead of success.
						bIndownload = false;
						stopAllThreads();
					}
				});

		webloaddlg = new ProgressDialog(this);
		
		mWebView = (WebView) findViewById(R.id.mylibraryweb);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);// 让mWebView支持js脚本执行
		//当websettings设置为false时，不保存用户名密码信息 
		webSettings.setSavePassword(false);   
		//当这个属性设置为false的时候，不保存用户数据信息。 
		webSettings.setSaveFormData(false); 
		webSettings.setSupportZoom(true);   
        
        //当load的时候直接弹出 
		webloaddlg.setMessage("web loading...");
		// onPageFinished dismisses this; in search mode it is dismissed at once, and an empty
		// query loads no page.
		webloaddlg.show();
		if(bSearch == false)
		{
			mWebView.loadUrl(getResources().getString(R.string.more_ring));
		}
		else
		{
			if (strSearch != null && strSearch.length() > 0)
				mWebView.loadUrl(getResources().getString(R.string.search_root) + Uri.encode(strSearch));
			webloaddlg.dismiss();
		}
		// Returning true means the WebView never navigates by itself: on-site URLs are loaded
		// explicitly, others go to ACTION_VIEW, and a missing handler only logs.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				if (isSiteUrl(url)) {
					System.out.println(url);
					view.loadUrl(url);
				} else {
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Log.w("MyLibrary", "No activity for " + url);
					}
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				webloaddlg.dismiss();
				super.onPageFinished(view, url);
			}
		});
		DemoJSInterface dswjif = new DemoJSInterface();
		// Page scripts can call apkshare.download(url) and apkshare.audit(url) because JavaScript
		// is enabled above.
		mWebView.addJavascriptInterface(dswjif, "apkshare");
		adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		LinearLayout layout = (LinearLayout) findViewById(R.id.mainLayout);
		layout.addView(adView);
		adView.loadAd(new AdRequest());
	}

	private boolean isSiteUrl(String url) {
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		String host = uri.getHost();
		if (scheme == null || host == null) {
			return false;
		}
		if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
			return false;
		}
		String domain = getString(R.string.txt_domain).toLowerCase();
		host = host.toLowerCase();
		return host.equals(domain) || host.endsWith("." + domain);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    menu.add(Menu.NONE,CMD_REFRESH,Menu.NONE,R.string.menu_refresh).setIcon(R.drawable.ic_menu_refresh);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		// 被选中的菜单项的处理
		switch (item.getItemId()) {
		case CMD_HOME:
			mWebView.loadUrl(getString(R.string.more_ring));
			break;
		case CMD_REFRESH:
			mWebView.reload();
			break;
		}
		return true;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always cancels any download first, then steps back in WebView history and consumes
		// the key if it can; otherwise the default handling runs.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			bIndownload = false;
			stopAllThreads();
			if (mWebView.canGoBack()) {
				mWebView.goBack(); // goBack()表示返回WebView的上一页面
				return true;
			}
			if(bSearch == true)
			{
				bSearch = false;
				return super.onKeyDown(keyCode, event);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Removes only the first entry equal to curThread; the break stops the loop so the shifted
	 * index is never read.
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
	 * Asks each live thread to stop through stopRun, then empties the list whether or not the
	 * threads have ended.
	 */
	public synchronized void stopAllThreads() {
		for (int iIndex = 0; iIndex < mThreadsList.size(); iIndex++) {
			MultiDownloadNew curThread = (MultiDownloadNew) mThreadsList.get(iIndex);
			if (curThread != null && curThread.isAlive()) {
				curThread.stopRun();
			}
		}
		mThreadsList.clear();
	}

	/**
	 * Passes a RingtoneManager type constant to RingUtil and returns its result.
	 */
	private boolean addAndSetRingtone(String strFile, int iType) {
		return RingUtil.setRingtone(this, strFile, iType);
	}

	// set Contact Music
	private void setContactRingtone(String strFile) {
		// Looks the file up in external MediaStore audio by its _data path, first with "/mnt"
		// prefixed ("/sdcard/a.mp3" becomes "/mnt/sdcard/a.mp3"), then as given; the int in the
		// first column of the first match is appended to the content URI sent to
		// ChooseContactActivity.
		Log.v("MyLibrary", "strFile = " + strFile);
		Intent intent = new Intent();
		int id;
		// first try the path as stored under /mnt, then the plain path
		Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				null, "_data=?", new String[] { "/mnt" + strFile }, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			id = cursor.getInt(0);
			cursor.close();
			cursor = null;
			Uri uri = Uri.withAppendedPath(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + id);
			intent.setData(uri);
			intent.setClass(MyLibrary.this, ChooseContactActivity.class);
			startActivity(intent);
		} else {
			cursor.close();
			cursor = getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
					"_data=?", new String[] { strFile }, null);

			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				id = cursor.getInt(0);
				cursor.close();
				Uri uri = Uri.withAppendedPath(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + id);
				intent.setData(uri);
				intent
						.setClass(MyLibrary.this,
								ChooseContactActivity.class);
				startActivity(intent);
			} else {
				// When neither path is in the media store, a toast asks the user to retry and the
				// choice dialog is shown again.
				cursor.close();
				String strMsg = "File synconization ongoing and please try again!";
				Toast.makeText(this, strMsg, Toast.LENGTH_LONG).show();
				startdialog();
			}
		}

	}

	/**
	 * Runs from NOTIFY_DATA handling on the UI thread; the scan broadcast asks the media scanner
	 * to index strMP3File, which the contact lookup depends on.
	 */
	public void DownloadFinished() {
		this.sendBroadcast(new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
				Uri.fromFile(new File(strMP3File))));
		startdialog();
	}

	private void startdialog() {

		CharSequence[] csarr;
		String strTitle = getResources().getString(R.string.title_download_end);
		AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle(strTitle);
		// Item order fixes the which index in the switch below: 0 ringtone, 1 alarm, 2
		// notification, 3 contact.
		csarr = new CharSequence[4];
		csarr[0] = getResources().getString(R.string.menu_ringtone);
		csarr[1] = getResources().getString(R.string.menu_alarm);
		csarr[2] = getResources().getString(R.string.menu_notification);
		csarr[3] = getResources().getString(R.string.menu_contact_ring);

		b.setItems(csarr, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					// setRingtone (1)
					addAndSetRingtone(strMP3File, RingtoneManager.TYPE_RINGTONE);
					break;
				case 1:
					// setAlarm (4)
					addAndSetRingtone(strMP3File, RingtoneManager.TYPE_ALARM);
					break;
				case 2:
					// add notification
					addAndSetRingtone(strMP3File, RingtoneManager.TYPE_NOTIFICATION);
					break;
	
				case 3:
					// add contact
					setContactRingtone(strMP3File);
					break;

				}
			}
		});
		b.create().show();
	}

    /**
     * Handles searches that arrive while the activity runs: the encoded search URL is posted as
     * message 11, which MyHandler loads into the WebView.
     */
    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_SEARCH.equals(action)) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            // the handler loads the search URL
            Message m = new Message();
            m.what = 11;
            m.obj = getResources().getString(R.string.search_root) + Uri.encode(query);
            myHandler.sendMessageDelayed(m, 0);
        } 
    }
	public boolean onSearchRequested() {
		String strText = "search";
		// Opens the search UI prefilled with "search" and that text selected, as a local rather
		// than global search.
		startSearch(strText, true, null, false);
		return true;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent makes later getIntent calls return the new intent.
		setIntent(intent);
		handleIntent(intent);
	}


	
	
	
	class DemoJSInterface {
		@JavascriptInterface
		public void download(String strurl) {
			QueryImgTask task = new QueryImgTask();
			String[] strurlList = new String[3];
			strurlList[0] = strurl;
			String bookFolderTMP;
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
				bookFolderTMP = "/sdcard/ThirdRing/Audio/";
			}
			else
				bookFolderTMP = "/data/ThirdRing/Audio/";
			strurlList[1] = bookFolderTMP + strurl.substring(strurl.lastIndexOf('/') + 1);
			strMP3File = strurlList[1];
			strurlList[2] = String.valueOf(3);
			task.execute(strurlList);
		}

		@JavascriptInterface
		public void audit(String strurl) {
			final String strPreviewUrl = strurl;
			// The dialog is built and shown on the UI thread, while the player work below runs on
			// its own thread.
			MyLibrary.this.runOnUiThread(new Runnable() {
				public void run() {
					if (mStreamingProgressDlg == null) {
						mStreamingProgressDlg = new ProgressDialog(MyLibrary.this);
						mStreamingProgressDlg.setTitle(R.string.mStreaming_title);
						mStreamingProgressDlg.setMessage(getString(R.string.mStreaming_message));
						mStreamingProgressDlg.setIndeterminate(true);
						mStreamingProgressDlg.setCancelable(true);// 加载进度对话框
						// 设置停止播放的按钮
						mStreamingProgressDlg.setButton(getString(R.string.stop),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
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

						// 音乐播放准备
						previewPlayer.setDataSource(strPreviewUrl);// 设置数据源
						// prepare blocks until the stream is ready, which is why this runs off the
						// UI thread.
						previewPlayer.prepare();
						previewPlayer.start();// 开始播放
						// 对是否播放完进行判断
						previewPlayer
								.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
									public void onCompletion(
											MediaPlayer mp) {
										// 释放资源
										try {
											mStreamingProgressDlg
													.dismiss();
											// reset returns the player to idle so the next preview
											// can set a new data source.
											previewPlayer.reset();
										} catch (Exception e) {

										}
									}
								});
					} catch (Exception e) {
						try {
							// Reset here too, so a failed stream does not block later previews; an
							// IllegalStateException is ignored.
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
			}).start();// 开始播放
		}
	}

	class QueryImgTask extends AsyncTask {

		/**
		 * Called directly by the poll thread with a percent, not through publishProgress; once the
		 * download is cancelled it only dismisses, otherwise it posts text such as "42%".
		 */
		protected void onProgressUpdate(int progress) {
			if (!bIndownload)
				dialog.dismiss();
			else {
				Message m = new Message();
				m.what = MyHandler.SHOW_DIALOG;
				m.obj = progress + "%";
				myHandler.sendMessageDelayed(m,0);
			}
		}

		/**
		 * Starts the downloader and a poll thread, then returns at once; completion is reported
		 * through MyHandler, not onPostExecute.
		 */
		protected Object doInBackground(Object... urls) {
			bIndownload = true;
			String bookFolderTMP;
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
				bookFolderTMP = "/sdcard/ThirdRing/tmp/";
			}
			else
				bookFolderTMP = "/data/ThirdRing/tmp/";
			// urls[2] is the thread count string, "3" when called from download().
			int startThread = Integer.parseInt((String) urls[2]);//multi thread download
			System.out.println((String) urls[0]);
			System.out.println((String) urls[1]);
			System.out.println(bookFolderTMP);
			final String strObj = (String)urls[1];
			final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread,
					(String) urls[0], (String) urls[1],bookFolderTMP);
			// Same lock as stopAllThreads, so a cancel cannot miss a thread added at this moment.
			synchronized (MyLibrary.this) {
				mThreadsList.add(multiDownload);
			}
			multiDownload.start();
			myHandler.sendMessage(myHandler.obtainMessage(MyHandler.SHOW_DIALOG, "0%"));
			Thread tdDownload = new Thread(new Runnable() {
				public void run() {
					new Date().getTime();
					// Polls every 200 ms until the percent reaches 100 or bIndownload is cleared;
					// an interrupt posts -1, which MyHandler ignores, and polling goes on.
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
					if (multiDownload.getPercntInt() == 100 && bIndownload) {
						// 1 equals NOTIFY_DATA, so the handler shows the completion toast and
						// calls DownloadFinished; -2 only dismisses the dialog.
						m.what = 1;
						m.obj = strObj;
					}
					else
					{
						m.what = -2;
						dialog.dismiss();
					}
					myHandler.sendMessage(m);
				}
			});
			tdDownload.start();
			return (true);
		}
	}

	class MyHandler extends Handler{
		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_DIALOG = 6;
		private static final int SHOW_MSG = 8;

		private static final String INFO = "info";
		
		/**
		 * 处理消息
		 */
		public void handleMessage(Message msg) {
			// Runs on the main thread, so all dialog and WebView work from background threads is
			// routed through here.
			switch(msg.what){
			case NOTIFY_DATA:
				if(dialog != null)
				{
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
				// Shown only while a download is active, so a late progress message after a cancel
				// does not reopen the dialog.
				if(dialog != null && bIndownload == true)
				{
					dialog.setMessage("Loading " + msg.obj);
					dialog.show();
				}
				break;
			case DISMISS_DIALOG:
				Log.v("newinfo", "DISMISS_DIALOG called!" );
				if(dialog != null)
				{
					Log.v("newinfo", "1 DISMISS_DIALOG called!" );
					dialog.dismiss();
				}
				break;
			case 11:
				// load the URL carried in obj
				mWebView.loadUrl((String)msg.obj);
				break;
			default:
				break;
				
			}
			
			
			super.handleMessage(msg);
		}
		/**
		 * 发送消息,通知可以更新数据
		 */
		private void notifyDataSetChanged(){
			// Posts NOTIFY_DATA, which runs the completion path above.
			Message localMessage = new Message();
			localMessage.what = NOTIFY_DATA;
			sendMessage(localMessage);
		}
		
		private void showMyDialog()
		{
			sendEmptyMessage(SHOW_DIALOG);
		}
		private void dismissMyDialog()
		{
			sendEmptyMessage(DISMISS_DIALOG);
		}
	}
	
	/**
	 * stop throws IllegalStateException when nothing is playing, which is ignored; reset then
	 * readies the player for another preview.
	 */
	private void stopPlayer()
	{
		try {
			previewPlayer.stop();
		} catch (IllegalStateException e) {
		}
		previewPlayer.reset();
	}

	protected void onStop()
	{
		super.onStop();
		// Preview audio stops whenever the activity leaves the foreground.
		if(previewPlayer != null)
		{
			stopPlayer();
		}
	}
	
	protected void onPause()
	{
		super.onPause();
		if(previewPlayer != null)
		{
			stopPlayer();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// release frees the player for good; after this the object cannot be reused.
		previewPlayer.release();
	}

	protected void onResume()
	{
		Log.v("newinfo", "onResume called!" );
		// The first resume follows onCreate and is skipped; later ones, such as returning from the
		// contact picker, dismiss the download dialog.
		if(mbResume == true)
		{
			Log.v("newinfo", "1 onResume called!" );
			myHandler.sendEmptyMessage(MyHandler.DISMISS_DIALOG);
		}
		else
			mbResume = true;
		super.onResume();
	}
}
