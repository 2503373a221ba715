/*
 * Hosts a WebView that browses a ringtone site and lets page scripts preview or download audio
 * through a JavaScript bridge. A download runs as a MultiDownloadNew thread watched by a polling
 * thread, which reports progress to MyHandler on the activity's looper. When the file is complete,
 * a dialog offers to set it as ringtone, alarm, notification or contact ring. The downloads, the
 * in-download flag and the last file path are shared between the UI thread, the bridge and the
 * download threads. Links outside the configured domain go to other apps, and search intents load
 * the site's search page.
 */
package com.solsaren.Christmas;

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
	
	public static final int CMD_REFRESH = Menu.FIRST;
	public static final int CMD_HOME = Menu.FIRST+1;
	
    /**
     * Downloaders registered by QueryImgTask and stopped by stopAllThreads; every access locks the
     * list itself, because task threads add while the UI thread clears.
     */
    private ArrayList<Thread> mThreadsList = new ArrayList<Thread>();
    
	private ProgressDialog dialog;

    /**
     * True while a download runs; the cancel button and the back key clear it. The polling thread
     * reads it every 200 ms to decide when to stop, and volatile makes the UI thread's write
     * visible there.
     */
    private volatile boolean bIndownload = false;
    /**
     * Stays false through the first onResume, so only later resumes dismiss the download dialog.
     */
    private Boolean mbResume = false;
    
	private MyHandler myHandler;
	
	private int miSetType = 0;
	private boolean bSearch = false;
	private String mStrPath;

	/**
	 * Local path of the most recent download, written by download() and read by the finish dialog
	 * and the media scan; starting a second download replaces it.
	 */
	private String strMP3File;
	private ProgressDialog webloaddlg;
	private WebView mWebView;
	
	private MediaPlayer previewPlayer;
	private ProgressDialog mStreamingProgressDlg;
	
	/**
	 * Storage state is checked once, at construction; the handler and player are built here so
	 * that they exist before onCreate and for the lifecycle callbacks.
	 */
	public MyLibrary(){
    	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
    		mStrPath = "/sdcard/ThirdRing/tmp/";
    	}
    	else{
    		mStrPath = "/data/ThirdRing/tmp/";
    	}
    	
    	myHandler = new MyHandler();
    	previewPlayer = new MediaPlayer();
	}

    private AdView adView;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_ring);		
		
        //处理手机搜索  
		Intent intent = getIntent();  
	    String strSearch = null;
	    int iType = 0;
	    String action = intent.getAction();  
	    // A search launch records bSearch (which onKeyDown uses) and takes the typed query.
	    if (Intent.ACTION_SEARCH.equals(action)) {  
	    	bSearch = true;
	    	strSearch = intent.getStringExtra(SearchManager.QUERY);
	    	// Reopens the search box on top of the results.
	    	onSearchRequested();  
	    }
	    
		dialog = new ProgressDialog(this);
		// Clears the flag first so that the polling thread leaves its loop and reports failure,
		// then stops the running downloaders.
		dialog.setButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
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
        // A normal launch loads the home page. A search loads search_root plus the URL-encoded
        // query, and only when the query is non-empty; the spinner is dismissed in this branch, so
        // an empty query does not leave it showing.
        if(!bSearch)
        	mWebView.loadUrl(getResources().getString(R.string.more_ring));
        else
        {
        	if(strSearch != null && strSearch.length() > 0)
        		mWebView.loadUrl(getResources().getString(R.string.search_root) + Uri.encode(strSearch));
        	webloaddlg.dismiss();
        }
        
        mWebView.setWebViewClient(new WebViewClient() {
        	
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
        		// Returning true in both branches keeps WebView from navigating on its own.
        		// Foreign links go to whatever app handles ACTION_VIEW, and in-domain links are
        		// loaded explicitly.
        		if(!isDomainUrl(url))
        		{
                    Uri uri = Uri.parse(url);    
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);    
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.w("MyLibrary", "No activity for " + url);
                    }
        		} 
        		else {
	                System.out.println(url);

                    view.loadUrl(url);
				}
				return true;
            };
            
            @Override
        	public void onPageFinished(WebView view, String url) {
            	webloaddlg.dismiss();
        		super.onPageFinished(view, url);
        	}
        });	   
	    
	    // 这里是添加的jscript接口
	    DemoJSInterface demo=new DemoJSInterface();
	    // Page scripts reach audit and download through the name "apkshare"; these calls arrive
	    // off the UI thread, which is why audit posts its dialog work with runOnUiThread.
	    mWebView.addJavascriptInterface(demo, "apkshare");
	    
        // Create the adView
        adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
        // Lookup your LinearLayout assuming its been given
        // the attribute android:id="@+id/mainLayout"
        LinearLayout layout = (LinearLayout)findViewById(R.id.mainLayout);
        // Add the adView to it
        layout.addView(adView);
        // Initiate a generic request to load it with an ad
        adView.loadAd(new AdRequest());
	}

	/**
	 * With domain "host.test", both "host.test" and "m.host.test" match, but "otherhost.test" does
	 * not, because a suffix match needs the leading dot. A URL without a host or an empty domain
	 * string gives false.
	 */
	private boolean isDomainUrl(String url) {
		String host = Uri.parse(url).getHost();
		String domain = getString(R.string.txt_domain);
		if (host == null || domain == null || domain.length() == 0) {
			return false;
		}
		host = host.toLowerCase();
		domain = domain.toLowerCase();
		return host.equals(domain) || host.endsWith("." + domain);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, CMD_REFRESH, Menu.NONE, R.string.menu_refresh)
			.setIcon(R.drawable.ic_menu_refresh);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
	
		switch (item.getItemId()) {
		
			case CMD_REFRESH:
			{
				// Reload keeps the page that is showing now, including a search result.
				mWebView.reload();
			}
			break;
			case CMD_HOME:
			{
				mWebView.loadUrl(getString(R.string.more_ring));
			}
			break;
		}
	
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always cancels downloads first. It then walks back through web history when
		// possible; otherwise it leaves search mode and lets the activity handle the key.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			bIndownload = false;
			stopAllThreads();
			if(mWebView.canGoBack())
			{
				mWebView.goBack();
				return true;
			}
			else 
			{
				if(bSearch)
				{
					bSearch = false;
					return super.onKeyDown(keyCode, event);
				}
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
    /**
     * 根据该线程查找到列表中对应的对象，并从列表中删除
     */
    public boolean removeThread(Thread curThread) {
    	boolean bRes = false;
    	
    	// Removes only the first entry equal to the thread and reports whether one was found.
    	synchronized (mThreadsList) {
    	for (int iIndex = 0; iIndex < mThreadsList.size(); iIndex++) {
			if (mThreadsList.get(iIndex).equals(curThread)) {
				mThreadsList.remove(iIndex);
				bRes = true;
				break;
			}
		}
    	
    	}
    	return bRes;
    }
    
    /**
     * 停止列表中的所有线程
     */
    public void stopAllThreads() {
    	synchronized (mThreadsList) {
    	for (int iIndex = 0; iIndex < mThreadsList.size(); iIndex++) {
    		// Only MultiDownloadNew objects are added to the list, so this cast holds; entries
    		// that have already finished are skipped.
    		MultiDownloadNew curThread = (MultiDownloadNew)mThreadsList.get(iIndex);
			if (curThread != null && curThread.isAlive()) {
				curThread.stopRun();
			}
		}
    	
    	// Cleared under the same lock so that a task cannot register a downloader midway through.
    	mThreadsList.clear();
    	}
    }
	
	/*
	 * 下载完成后的弹出窗口
	 */
	private void startdialog() {
		String strTitle = getResources().getString(R.string.title_download_end);
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this).setTitle(strTitle);
		
		// The item order sets the index passed to onClick: 0 ringtone, 1 alarm, 2 notification, 3
		// contact.
		CharSequence[] items = {getResources().getString(R.string.menu_ringtone),getResources().getString(R.string.menu_alarm),
				getResources().getString(R.string.menu_notification),getResources().getString(R.string.menu_contact_ring)};
		
		builder.setItems(items, new AlertDialog.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					//设置为铃声
					case 0:
						addAndSetRingtone(strMP3File, RingtoneManager.TYPE_RINGTONE);
						break;
					//设置为闹铃
					case 1:
						addAndSetRingtone(strMP3File, RingtoneManager.TYPE_ALARM);
						break;
					//设置为提示音
					case 2:
						addAndSetRingtone(strMP3File, RingtoneManager.TYPE_NOTIFICATION);
						break;
					//设置为联系人铃声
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

	//设置为联系人铃声
	private void setContactRingtone(String strFile) {
		// Looks up the downloaded file in MediaStore and opens ChooseContactActivity with that
		// audio's content URI.
		int iRingID = -1;
		Log.v("zxl", "strFile = " + strFile);
		Intent intent = new Intent();
		// Matches on the DATA column with "/mnt" put in front of the path first, then with the
		// bare path; column 0 of the first match becomes the id appended to the audio URI.
		Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.Audio.Media.DATA + "=?", new String[] { "/mnt" + strFile }, null);
		
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			iRingID = cursor.getInt(0);
			cursor.close();

			Uri uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + iRingID);

			intent.setData(uri);
			intent.setClass(this, ChooseContactActivity.class);
			startActivity(intent);
		} else {
			cursor.close();
			cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
					MediaStore.Audio.Media.DATA + "=?", new String[] { strFile},null);
			
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				iRingID = cursor.getInt(0);
				cursor.close();

				Uri uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + iRingID);

				intent.setData(uri);
				intent.setClass(this, ChooseContactActivity.class);
				startActivity(intent);
			} else {
				// Neither form is indexed yet, usually because the scan from DownloadFinished has
				// not finished, so the user is told to retry and the choice dialog reopens.
				cursor.close();
				String strMsg = "File synconization ongoing and please try again!";
				Toast.makeText(this, strMsg, Toast.LENGTH_LONG).show();
				startdialog();
			}
		}	
	}
	
	//设置为铃声
	private boolean addAndSetRingtone(String strFile, int iType)
	{
		return RingUtil.setRingtone(this, strFile, iType);
	}
	
	/*
	 * 下载完成回调函数
	 */
	public void DownloadFinished()
	{
		// Asks the media scanner to index the new file, so that the ringtone and contact lookups
		// can find it in MediaStore.
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(strMP3File))));
		startdialog();
	}

	
	/**
	 * 消息处理Handler类
	 * 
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
		
		private void notifyDataSetChanged() {
			Message msg = new Message();
			msg.what = MyHandler.NOTIFY_DATA;
			sendMessage(msg);
		}

		private void showMyDialog() {
			sendEmptyMessage(MyHandler.SHOW_DIALOG);
		}
		
		private void dismissMyDialog() {
			sendEmptyMessage(MyHandler.DISMISS_DIALOG);
		}
		
		@Override
		public void handleMessage(Message msg) {
			
			switch(msg.what){
			// Sent when a download ends short of 100% or is cancelled.
			case -2:
				dialog.dismiss();
				break;
				
			// Code 1 from the polling thread means the download reached 100%: it shows a toast,
			// triggers the media scan and opens the ringtone choice dialog.
			case NOTIFY_DATA:
				if(dialog != null) 
				{
					dialog.dismiss();
					Toast toast = Toast.makeText(MyLibrary.this, R.string.tip_download_end, 2000);
					toast.setGravity(Gravity.BOTTOM, 0, 0);
					toast.show();
					DownloadFinished();
				}
				break;
				
			case SHOW_DIALOG:
				// Shows the percentage only while a download is active, so a late progress message
				// after cancel does not reopen the dialog; e.g. obj "42%" shows "Loading 42%".
				if (dialog != null && bIndownload) {
					dialog.setMessage("Loading " + msg.obj);
					dialog.show();
				}
				break;
				
			case DISMISS_DIALOG:
				
				Log.v("newinfo", "DISMISS_DIALOG called!");
				if (dialog != null ) {
					
					Log.v("newinfo", "1 DISMISS_DIALOG called!");
					dialog.dismiss();
				}
				break;
				
			// Loads the search URL built in handleIntent.
			case 11:
				mWebView.loadUrl((String)msg.obj);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}

	};
	
	/**
	 * stop() throws IllegalStateException when the player was never started or prepared; that is
	 * swallowed, and reset() returns the player to idle so that audit can set a new data source.
	 */
	private void stopPlayer() {
		try {
			previewPlayer.stop();
		} catch (IllegalStateException e) {
		}
		previewPlayer.reset();
	}
    
    /** Called when leaving the activity */
    @Override
    protected void onStop() {
    	super.onStop();
    	// Both onPause and onStop stop the preview, so leaving the screen ends playback.
    	if (previewPlayer != null) {
			stopPlayer();
		}
    }
    
    /** Called when leaving the activity */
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
    	// After release the player cannot be used again; this activity instance ends here.
    	previewPlayer.release();
    }
    
/**  Called when returning to the activity   */
    @Override
    protected void onResume() {
    	Log.v("newinfo", "onResume called!");
		// The first resume happens at launch and only sets the flag; later resumes, e.g. on
		// returning from the contact picker, dismiss the download dialog.
		if(mbResume)
		{
			Log.v("newinfo", "1 onResume called!");
			myHandler.sendEmptyMessage(MyHandler.DISMISS_DIALOG);
		}
		else 
			mbResume = true;

    	super.onResume();
    }
	
	/**
	 * Starts a download from three string parameters: remote URL, local file path and thread
	 * count. doInBackground returns as soon as the worker threads are started.
	 */
	class QueryImgTask extends AsyncTask{
		
		/**
		 * Not AsyncTask's own callback: the polling thread calls it directly with the current
		 * percentage and turns it into a SHOW_DIALOG message.
		 */
		protected void onProgressUpdate(int iProgress) {
			if (!bIndownload) {
				dialog.dismiss();
			}
			else
			{
				Message msg = new Message();
				msg.what = MyHandler.SHOW_DIALOG;
				msg.obj = String.valueOf(iProgress) + "%";
				myHandler.sendMessageDelayed(msg, 0);
			}
		}
	
		@Override
		protected Object doInBackground(Object... params) {
			bIndownload = true;
			final String bookFolderTMP;
			
	    	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	    		bookFolderTMP = "/sdcard/ThirdRing/tmp/";
	    	}
	    	else{
	    		bookFolderTMP = "/data/ThirdRing/tmp/";
	    	}
				
			// Example: download() passes "3", so MultiDownloadNew is built with 3 threads.
			int iThreadNum = Integer.parseInt((String)params[2]);
			
			final String strObj = (String)params[1];
			
			System.out.println((String)(params[0]));
			System.out.println((String)(params[1]));
			System.out.println(bookFolderTMP);
			final MultiDownloadNew multiDownload = new MultiDownloadNew(iThreadNum, 
					(String)(params[0]), (String)(params[1]), bookFolderTMP);
			
			// Registered before start so that a cancel issued meanwhile can still stop it.
			synchronized (mThreadsList) {
				mThreadsList.add(multiDownload);
			}
			multiDownload.start();	
			
			myHandler.sendMessage(myHandler.obtainMessage(MyHandler.SHOW_DIALOG, "0%"));
			
			Thread downloadThread = new Thread(new Runnable() {
				
				public void run() {
					long lTimeStart =  new Date().getTime();
					// Polls every 200 ms until the percentage reaches 100 or the flag is cleared.
					// An interrupt sends code -1, which MyHandler's default case ignores, and the
					// loop goes on.
					while (multiDownload.getPercntInt() < 100
							&& bIndownload) {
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
					// Code 1 carries the local path and means success; anything else sends -2,
					// which dismisses the progress dialog.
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
			downloadThread.start();
			
			return true;
		}
	    
	}
	
	class DemoJSInterface 
	{
		 @JavascriptInterface
		 public void audit(String param) 
		 {
			 // Streams the given URL without saving it, showing an indeterminate dialog whose Stop
			 // button calls stopPlayer.
			 final String strPreviewUrl = param;

			 MyLibrary.this.runOnUiThread(new Runnable() {
				 public void run() {
					 // Built on first use and reused for later previews.
					 if (mStreamingProgressDlg == null) {
						 mStreamingProgressDlg = new ProgressDialog(MyLibrary.this);
						 mStreamingProgressDlg.setTitle(R.string.mStreaming_title);
						 mStreamingProgressDlg.setMessage(getString(R.string.mStreaming_message));
						 mStreamingProgressDlg.setIndeterminate(true);
						 mStreamingProgressDlg.setCancelable(true);
						 mStreamingProgressDlg.setButton(getString(R.string.stop), new DialogInterface.OnClickListener() {
							 public void onClick(DialogInterface dlgInterface, int which) {
								 stopPlayer();
							 }
						 });
					 }
			 
					 mStreamingProgressDlg.show();
				 }
			 });
			 
			 Thread thread = new Thread(new Runnable() {
				 public void run() {
					 try {
						 // prepare() blocks while the stream buffers, which is why this runs on
						 // its own thread. The completion listener closes the dialog and resets
						 // the player afterwards.
						 previewPlayer.setDataSource(strPreviewUrl);
						 previewPlayer.prepare();
						 previewPlayer.start();
						 previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							 public void onCompletion(MediaPlayer mp) {
								 try{
									 mStreamingProgressDlg.dismiss();
									 previewPlayer.reset();
								 }catch (Exception e) {
								}
							}
						});
					} catch (Exception e) {
						// On any failure the player is reset so that the next preview can set a
						// source, and the dialog is dismissed on the UI thread.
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
			 thread.start();
		}
		 
		 @JavascriptInterface
		 public void download(String param) {
			 QueryImgTask queryTask = new QueryImgTask();
			 Object[] bookIndex=new Object[3];
			 bookIndex[0] = param;
			 
			 String strMP3Local;
		     if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
		    	 strMP3Local = "/sdcard/ThirdRing/Audio/";
		     }
		     else{
		    	 strMP3Local = "/data/ThirdRing/Audio/";
		     }
		         
			 // Keeps the text after the last '/': a URL ending "/song.mp3" gives
			 // "/sdcard/ThirdRing/Audio/song.mp3" when storage is mounted.
			 strMP3Local = strMP3Local + param.substring(param.lastIndexOf('/')+1);
			 strMP3File = strMP3Local;
			 bookIndex[1] = strMP3Local;

			 bookIndex[2] = String.valueOf(3);
		     queryTask.execute(bookIndex);
		}
	}

	/**
	 * Search intents delivered to the running activity become code 11, which MyHandler turns into
	 * a load of the search URL.
	 */
	private void handleIntent(Intent intent) { 
        
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {  
             String query = intent.getStringExtra(SearchManager.QUERY);  
             // 取得搜索框输入的内容并处理   
             Message msg = new Message();
             msg.what = 11;
             msg.obj = getResources().getString(R.string.search_root) + Uri.encode(query); 
             myHandler.sendMessageDelayed(msg,0);
        }
    }
	@Override
    public boolean onSearchRequested() {  
        String query = "search"; // initial search query  
        startSearch(query, true, null, false);  
        return true;  
    }
	
	@Override  
    protected void onNewIntent(Intent intent) {  
        // Stores the new intent so that later getIntent calls see it instead of the launch intent.
        setIntent(intent);  
        handleIntent(intent);  
    }
	
}
