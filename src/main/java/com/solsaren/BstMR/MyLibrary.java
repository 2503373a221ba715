/*
 * Hosts a web catalogue page in a WebView and lets that page call back into the app through the
 * "apkshare" JavaScript bridge. `audit` streams a preview through the single shared MediaPlayer.
 * `download` saves a file with MultiDownloadNew, started from an AsyncTask. A separate polling
 * thread reports the download percent to MyHandler, which runs on the UI thread, updates the
 * progress dialog and, at 100%, asks the media scanner to index the file and offers to set it as
 * ringtone, alarm, notification or contact ring. The volatile `bIndownload` flag is set when a
 * download starts and cleared by the dialog's cancel button or the back key, which ends the
 * polling. `strMP3File` holds the path of the latest download that the chooser acts on.
 */
package com.solsaren.BstMR;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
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
	private ProgressDialog webloaddlg;
	private MyHandler myHandler;
	private WebView mWebView;
	private MediaPlayer previewPlayer;
	private String strMP3File;
    private ArrayList<Thread> mThreadsList = new ArrayList<Thread>();
	/**
	 * Written on the UI thread (cancel, back key) and in doInBackground, and read by the polling
	 * thread, hence volatile; both the poll loop and SHOW_DIALOG check it.
	 */
	private volatile boolean bIndownload = false;
	public static final int CMD_HOME = Menu.FIRST + 1;  
	public static final int CMD_REFRESH = Menu.FIRST ;  
	/**
	 * Stays false until the first onResume, so the resume that follows creation does not send
	 * DISMISS_DIALOG; every later resume dismisses the download dialog.
	 */
	private Boolean mbResume = false;
	private boolean bSearch = false;
	private ProgressDialog dialog;
	private String mStrPath;
	private ProgressDialog mStreamingProgressDlg;
	public MyLibrary() {
		
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			mStrPath = "/sdcard/ThirdRing/tmp/";
			
		}else {
			
			mStrPath = "/data/ThirdRing/tmp/";
		}
		// The no-argument Handler binds to the Looper of the constructing thread, the main thread
		// for an Activity, so handleMessage runs on the UI thread.
		myHandler = new MyHandler();
		previewPlayer = new MediaPlayer();
	}
	private int miSetType = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_ring);
		
	    Intent intent = getIntent();
	    String action = intent.getAction();
		String query = null;
		// A search launch records the query, and onSearchRequested reopens the search box
		// prefilled with "search".
		if (Intent.ACTION_SEARCH.equals(action))
		{
			bSearch = true;
			query = intent.getStringExtra(SearchManager.QUERY);
			this.onSearchRequested();			
		}
		
		dialog = new ProgressDialog(this);
		// Clearing the flag makes the poll loop exit with a -2 result, and stopAllThreads stops
		// the download threads themselves.
		dialog.setButton(getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {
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
		
		if (bSearch == false)
		{
			mWebView.loadUrl(getResources().getString(R.string.more_ring));
		}else {
			// The query is percent-encoded before being appended, e.g. "rock song" becomes
			// "rock%20song" after the search_root string.
			if (query!= null && query.length()>0)
			{
				mWebView.loadUrl(getResources().getString(R.string.search_root)+ Uri.encode(query));
			}
			webloaddlg.dismiss();
			
		}	
		
		mWebView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(final WebView view,
					final String url) {
				String host = Uri.parse(url).getHost();
				String domain = getString(R.string.txt_domain);
				// Keeps the exact domain and its subdomains in the WebView: with domain
				// "example.com", "m.example.com" stays, while "notexample.com" fails because the
				// suffix must include the dot. A null host is sent to an external viewer.
				if (host == null || !(host.equals(domain) || host.endsWith("." + domain))) {
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Log.w("MyLibrary", "No activity for " + url);
					}
				}else
				{
					System.out.println(url);
					view.loadUrl(url);
				}
				// Returning true in both branches means the WebView never loads a URL on its own;
				// in-domain pages are loaded explicitly just above.
				return (true);
			}

			public void onPageFinished(WebView view, String url) {
				webloaddlg.dismiss();
				super.onPageFinished(view, url);
			}
		});
		DemoJSInterface dInf = new DemoJSInterface();
		// Page scripts reach DemoJSInterface as window.apkshare, calling audit(url) to preview and
		// download(url) to save.
		mWebView.addJavascriptInterface(dInf, "apkshare");
		
	    adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");

	    LinearLayout layout = (LinearLayout)findViewById(R.id.mainLayout);

	    layout.addView(adView);

	    adView.loadAd(new AdRequest());
	}
	
	private AdView adView;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {  
		menu.add(0, CMD_REFRESH, 0, R.string.menu_refresh).setIcon(R.drawable.ic_menu_refresh);
		return super.onCreateOptionsMenu(menu); 
		
	}
	
	@Override  
	public boolean onOptionsItemSelected(MenuItem item) {  
		super.onOptionsItemSelected(item);  
		switch(item.getItemId()) {  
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
	
	@Override
	public boolean onKeyDown(int keyCoder, KeyEvent event) {
        // Back first cancels any running download. It then walks the WebView history, and only
        // when there is none falls through to the default handling.
        if ((keyCoder == KeyEvent.KEYCODE_BACK)) {
            bIndownload = false;
            stopAllThreads();
            
    		if (mWebView.canGoBack() == true)
    		{
    			mWebView.goBack();
    			return true;
    		}
            	
	        if (bSearch)
	        {
	        	bSearch= false;
	        	return super.onKeyDown(keyCoder, event);
	        }
        }
		return super.onKeyDown(keyCoder, event);
	}
    
    /**
     * Compares entries with equals, removes the first match and returns whether one was found. It
     * holds the activity's monitor, the same lock used by stopAllThreads and by the add in
     * doInBackground.
     */
    public synchronized boolean removeThread(Thread curThread)
    {
    	int iIndex;
    	boolean bRes = false;
    	for (iIndex=0;iIndex<mThreadsList.size();iIndex++)
    	{
    		if (mThreadsList.get(iIndex).equals(curThread))
    		{
    			mThreadsList.remove(iIndex);
    			bRes = true;
    			break;
    		}
    	}
    	
    	return bRes;
    }

    public synchronized void stopAllThreads() {
    	int iIndex;
    	MultiDownloadNew curThread;
		for (iIndex = 0; iIndex < mThreadsList.size(); iIndex++) {
			// The cast holds because doInBackground, the only adder shown, adds MultiDownloadNew
			// instances; the list is emptied once each live one is told to stop.
			curThread = (MultiDownloadNew) mThreadsList.get(iIndex);
			if(curThread !=null && curThread.isAlive())
			curThread.stopRun();
		}
		
		mThreadsList.clear();
	}
    private boolean addAndSetRingtone (String strFile,int iSettype)
	{
    	// iSettype is one of RingtoneManager's TYPE_RINGTONE, TYPE_ALARM or TYPE_NOTIFICATION,
    	// chosen in startdialog.
    	return RingUtil.setRingtone(MyLibrary.this, strFile,iSettype);
	}
    
    private void setContactRingtone(String strFile)
	{
    	Log.v("MyLibrary","strFile = "+strFile);
    	Cursor cursor ;
    	Intent intent = new Intent();
    	// look the file up under its /mnt path first, then under the plain path
    	cursor = this.getContentResolver().query(
		MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
		null,
		MediaStore.Audio.Media.DATA+"=?", 
		new String[]{"/mnt"+strFile}, null);
		// For strFile "/sdcard/ThirdRing/Audio/a.mp3", the first query matches
		// "/mnt/sdcard/ThirdRing/Audio/a.mp3". Column 0 of the first row is appended to the
		// content URI, e.g. 42 gives ".../media/42", which is handed to ChooseContactActivity as
		// the intent data.
		if(cursor.getCount()>0)
		{
			cursor.moveToFirst();
			int columnId = cursor.getInt(0);
			cursor.close();
			Uri   uri   =   Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,""+columnId);       
			intent.setData( uri);
			intent.setClass(this,ChooseContactActivity.class); 
			startActivity(intent); 
		}else{    		
			cursor.close();
			cursor = this.getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					null,
					MediaStore.Audio.Media.DATA+"=?", 
					new String[]{strFile}, null);
					if(cursor.getCount()>0)
					{
						cursor.moveToFirst();
						int columnId = cursor.getInt(0);
						cursor.close();
						Uri   uri   =   Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,""+columnId);       
						intent.setData( uri);
						intent.setClass(this,ChooseContactActivity.class); 
						startActivity(intent); 
					}else {
						// Neither path is in MediaStore yet, so the user is told and the chooser
						// reopens, allowing a retry once scanning has caught up.
						cursor.close();
						String strMsg="File synconization ongoing and please try again!";
						Toast.makeText(MyLibrary.this,strMsg, Toast.LENGTH_LONG).show();
						startdialog();
					}
		}
	}
    public void DownloadFinished()
	{
		// The scan broadcast asks the media scanner to index the new file; setContactRingtone
		// finds it only after indexing.
		Intent intent = new Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(strMP3File)));
		sendBroadcast(intent);
		startdialog();
		 
	}

	

	private void startdialog() {
		String menu ;
		Resources res = getResources(); 
		menu = res.getString(R.string.title_download_end);		

		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(menu);
		// Array order must match the `which` cases below: 0 ringtone, 1 alarm, 2 notification, 3
		// contact.
		CharSequence[] items = new CharSequence[4]; 
		items[0] = res.getString(R.string.menu_ringtone); 
		items[1] = res.getString(R.string.menu_alarm);
		items[2] = res.getString(R.string.menu_notification); 
		items[3] = res.getString(R.string.menu_contact_ring); 

		DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {				
				switch (which) {
				 case 0:					
					 addAndSetRingtone(strMP3File,RingtoneManager.TYPE_RINGTONE);
				 	break;
				 case 1:					
					 addAndSetRingtone(strMP3File,RingtoneManager.TYPE_ALARM);
					break;
				 case 2:					
					 addAndSetRingtone(strMP3File,RingtoneManager.TYPE_NOTIFICATION);
					break;
				 case 3:											
					setContactRingtone(strMP3File);
					break;
				
				 }
			}

		};
		builder.setItems(items, listener);
		builder.create().show();
	}
	   private void handleIntent(Intent intent) {
	        if (Intent.ACTION_SEARCH.equals(intent.getAction())) 
	        {
	            String query = intent.getStringExtra(SearchManager.QUERY);
	            // Posts message 11 carrying the full search URL; the handler loads it into the
	            // WebView on the UI thread.
	            Message m=   new Message();
	            m.what      =   11;
	            m.obj = getResources().getString(R.string.search_root)+ Uri.encode(query);
	            myHandler.sendMessageDelayed(m,  0 );	            
	        }
	   }
	   
	   @Override
	   public boolean onSearchRequested() {
		   String text = "search";
	      startSearch(text, true, null, false);
	      return true;
	   }
	
	   @Override
	   protected void onNewIntent(Intent intent) {
	       setIntent(intent);
	       handleIntent(intent);
	   } 
	private void stopPlayer() {
		try {
			// stop throws IllegalStateException in states such as idle, which is ignored. reset
			// then returns the player to idle, so audit can call setDataSource again.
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
	
	protected void onPause() {
		super.onPause();
		if (previewPlayer != null) {
			stopPlayer();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releasing frees the player's resources; the shared previewPlayer cannot be used after
		// this.
		previewPlayer.release();
	}

	protected void onResume() {
		Log.v("newinfo", "onResume called!");
		if (mbResume == true) {
			Log.v("newinfo", "1 onResume called!");
			myHandler.sendEmptyMessage(MyHandler.DISMISS_DIALOG);
		} else {
			mbResume = true;
		}
		super.onResume();
		
	}
	class MyHandler extends Handler {
		private static final String INFO = "info";
		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_DIALOG = 6;
		private static final int SHOW_MSG = 8;
		
		@Override
		public void handleMessage(Message message) {
			// Codes in use: 1 download complete, -2 failed or cancelled, 7 dismiss dialog, 6 show
			// percent text, 11 load URL. A -1 sent from an interrupted poll matches no case.
			switch (message.what) {
			case NOTIFY_DATA:
				if (MyLibrary.this.dialog != null) {
					MyLibrary.this.dialog.dismiss();
					Toast toast =Toast.makeText(MyLibrary.this, R.string.tip_download_end,
							2000);
					toast.setGravity(Gravity.BOTTOM, 0, 0);
					toast.show();
					// DownloadFinished scans strMP3File and opens the set-as chooser, so this path
					// runs only when the dialog object exists.
					DownloadFinished();
				}
				
				break;
			case -2: 
				MyLibrary.this.dialog.dismiss();
				break;
			case DISMISS_DIALOG:
				Log.v("newinfo", "DISMISS_DIALOG called!");
				if (dialog != null) {
					Log.v("newinfo", "1 DISMISS_DIALOG called!");
					dialog.dismiss();
				}
				break;
			case SHOW_DIALOG:

				// The flag check keeps a percent message that arrives after cancellation from
				// reopening the dialog. An obj of "45%" shows "Loading 45%".
				if (dialog != null && MyLibrary.this.bIndownload == true) {
					dialog.setMessage("Loading " + message.obj);
					dialog.show();
				}
				break;			
			case 11:
				mWebView.loadUrl((String)message.obj);
				break;

			}
			super.handleMessage(message);
		}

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

	}
	class DemoJSInterface {
		@JavascriptInterface
		public void audit(String urlString) {
			// The indeterminate dialog is shown on the UI thread. prepare blocks, so the player is
			// set up on a new thread; completion dismisses the dialog and resets the player. Any
			// failure resets it and dismisses the dialog on the UI thread. The dialog's stop
			// button calls stopPlayer.
			final String strPreviewUrl = urlString;
			
			MyLibrary.this.runOnUiThread(new Runnable() {
				public void run() {
					if (mStreamingProgressDlg == null)
					{
						mStreamingProgressDlg = new ProgressDialog(MyLibrary.this);
	
						mStreamingProgressDlg.setTitle(R.string.mStreaming_title);
						mStreamingProgressDlg.setMessage(getString(R.string.mStreaming_message));
						mStreamingProgressDlg.setIndeterminate(true);
						mStreamingProgressDlg.setCancelable(true);
						mStreamingProgressDlg.setButton(getString(R.string.stop),
								new DialogInterface.OnClickListener() {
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
						previewPlayer.setDataSource(strPreviewUrl);
						previewPlayer.prepare();
						previewPlayer.start();
						previewPlayer
								.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
									public void onCompletion(
											MediaPlayer arg0) {
										try {
											mStreamingProgressDlg
													.dismiss();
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
			}).start();
		}

		@JavascriptInterface
		public void download(String urlString) {
			QueryImgTask task = new QueryImgTask();		
			String strLocalPath="";		
			
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				strLocalPath="/sdcard/ThirdRing/Audio/";
			}else {
				strLocalPath="/data/ThirdRing/Audio/";
			}
			// The file name is the text after the last '/', e.g. ".../files/song.mp3" saves to
			// "/sdcard/ThirdRing/Audio/song.mp3"; a URL with no '/' gives index -1, so the whole
			// string is used.
			int startPos = urlString.lastIndexOf('/'); 
			String strTmp =  strLocalPath+urlString.substring(startPos+1); 
			
			strMP3File = strTmp;
			// Parameters are source URL, local target path and the thread count "3", which
			// doInBackground parses back to an int.
			task.execute(urlString, strTmp, String.valueOf(3));
		}

	}
	
	class QueryImgTask extends AsyncTask {
      
        /**
         * Called directly from the polling thread rather than through publishProgress. It posts
         * what=6 with text such as "30%" to the handler, or dismisses the dialog once the flag is
         * cleared.
         */
        protected void onProgressUpdate(int percent) {
        	if(bIndownload==false)
			{
        		dialog.dismiss();
			}else
			{
				Message m=   new Message();
				m.what      =   6;
				m.obj	= 		percent+"%";
				myHandler.sendMessageDelayed(m,  0 );	
			}
        	
        }

        /**
         * Sets the flag, builds the downloader and registers it under the activity lock so
         * stopAllThreads can reach it. It then starts the downloader, posts "0%", launches a
         * polling thread and returns at once, so progress and completion come only from that
         * poller.
         */
        protected Object doInBackground(Object... urls) {
			bIndownload = true;
			String strTmp="";		
			
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				strTmp="/sdcard/ThirdRing/tmp/";
			}else {
				strTmp="/data/ThirdRing/tmp/";
			}
			
			int iThreadnum = Integer.parseInt((String) urls[2]);
			System.out.println(((String) urls[0]));
			System.out.println(((String) urls[1]));
			System.out.println(strTmp);
			final Object strObj=(String) urls[1];
			
			final MultiDownloadNew multiDownload = new MultiDownloadNew(iThreadnum,
					(String) urls[0], (String) urls[1], strTmp);
			 
			synchronized (MyLibrary.this) {
				mThreadsList.add(multiDownload);
			}

			multiDownload.start();		
            boolean ret = true;
            
            myHandler.sendMessage(myHandler.obtainMessage(MyHandler.SHOW_DIALOG, "0%"));
            
            Thread tdDownload = new Thread(new Runnable () {
            public void run() {
                long startTime;
            	startTime = new Date().getTime();
				
                // Samples the percent every 200 ms until it reaches 100 or the flag is cleared by
                // cancel or back.
                while (multiDownload.getPercntInt() < 100 && bIndownload==true) {
                    try {
						Thread.sleep(200);

						onProgressUpdate(multiDownload.getPercntInt());
					} catch (InterruptedException e) {
						  Message m=   new Message();
			                m.what      =   -1;
			                myHandler.sendMessage(m);
					}
					
					
            }
                Message m=   new Message();
                // Success requires both 100% and a still-set flag. A cancel that lands after the
                // last sample still yields -2 with the dialog dismissed.
                if((multiDownload.getPercntInt()== 100)&&(bIndownload==true))
            	{	            		     	
            		m.what      =   1;
	                m.obj 		= strObj;
            	}else
            	{
            		m.what      =   -2;
            		dialog.dismiss();
            		
            	}
             myHandler.sendMessage(m);             
            }});

    		tdDownload.start();
            return ret;
        }
    }
}
