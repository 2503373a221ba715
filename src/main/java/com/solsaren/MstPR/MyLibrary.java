/*
 * Hosts a ringtone web catalogue in a WebView and acts on two calls the page's JavaScript can
 * make: audit streams a preview through one shared MediaPlayer, and download fetches a file. A
 * download runs as a MultiDownloadNew thread that is tracked in mThreadsList and watched by a
 * polling thread, which posts progress and completion messages to MyHandler on the thread that
 * built the activity. On completion the file is handed to the media scanner, and a chooser sets it
 * as ringtone, alarm, notification or contact ringtone. The cancel button and the back key clear
 * bIndownload and call stopAllThreads, which ends both the download and its polling loop.
 */
package com.solsaren.MstPR;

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
import java.util.Locale;

public class MyLibrary extends Activity 
{
    public static final int CMD_REFRESH = 1;
    public static final int CMD_HOME = 2;
    /**
     * Holds the catalogue page; off-site links leave it through shouldOverrideUrlLoading, and
     * search results load into it through message 11.
     */
    private WebView mWebView; 
    private String mStrPath;
    /**
     * Built in the constructor, so it is bound to the constructing thread's looper and its
     * handleMessage runs there rather than on download threads.
     */
    private MyHandler myHandler;
    /**
     * Download progress dialog; its text is set by SHOW_DIALOG messages and its cancel button
     * stops all downloads.
     */
    private ProgressDialog dialog;
    private ProgressDialog webloaddlg;
    /**
     * Every access is synchronized on the activity: removeThread, stopAllThreads and the add in
     * doInBackground all take the same lock.
     */
    private ArrayList<Thread> mThreadsList = new ArrayList<Thread>();
    /**
     * Volatile because the UI thread clears it on cancel or back while the polling thread reads it
     * in its loop condition.
     */
    private volatile boolean bIndownload=false;
    private AdView adView;
    /**
     * Set by each download call and read later by DownloadFinished and the chooser, so when
     * downloads overlap the chooser acts on the most recent one.
     */
    private String strMP3File;
    /**
     * Starts false so the first onResume, which follows onCreate, does not send DISMISS_DIALOG.
     */
    private Boolean mbResume = false;
    private int miSetType = 0;    
    private boolean bSearch = false;
    private ProgressDialog mStreamingProgressDlg; 
    /**
     * One player is reused for every preview; each preview resets it first, and onDestroy releases
     * it.
     */
    private MediaPlayer previewPlayer;
    
    /**
     * MyLibrary constructor
     */
    public MyLibrary() {
	super();
	
        // The folder is chosen from the external storage state at construction time and not
        // checked again.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            mStrPath = "/sdcard/ThirdRing/tmp/";
    else
        mStrPath = "/data/ThirdRing/tmp/";    	
    
    // Creating the handler here ties its message processing to the thread that constructs the
    // activity.
    myHandler = new MyHandler();
	previewPlayer = new MediaPlayer(); // use the same player for all objects
    }
    
    /** 
     * Called when the activity is first created. 
     */  
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_ring);

        Intent queryIntent = getIntent();
        String queryAction = queryIntent.getAction();
        // A search intent arriving at launch switches the first page load from the catalogue root
        // to the search URL.
        if (Intent.ACTION_SEARCH.equals(queryAction))
	{
	    bSearch = true;
            onSearchRequested();	    
	}
	
        /*
	 *  set up a progress dialog for downloading process
         */
        dialog = new ProgressDialog(this);        
        // Cancel clears the flag before stopping threads, so the polling loop exits and posts -2
        // instead of NOTIFY_DATA.
        dialog.setButton(getString(R.string.btn_cancel),new DialogInterface.OnClickListener() 
        {
            @Override
            public void onClick(DialogInterface arg0, int arg1) 
            {
                    // set the download flag to false
                    bIndownload=false;              
                   
                    // cancel all the other threads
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
	
        // In the search branch the loading dialog is dismissed right away, even when an empty or
        // null query means nothing is loaded at all.
        if(!bSearch)
		mWebView.loadUrl(getResources().getString(R.string.more_ring));
	else
	{
		String urlsearch = queryIntent.getStringExtra(SearchManager.QUERY);
		if(urlsearch != null && urlsearch.length()>0)
			mWebView.loadUrl(getResources().getString(R.string.search_root) + Uri.encode(urlsearch));		
		webloaddlg.dismiss();
	}
		
        mWebView.setWebViewClient(new WebViewClient() 
        {
            public boolean shouldOverrideUrlLoading(WebView view, String url) 
            {
                // Links outside the configured domain go to an external app through ACTION_VIEW,
                // and on-site links load in place; returning true in both cases stops the WebView
                // from also loading the link itself.
                if (!isSiteHost(url, getString(R.string.txt_domain))) 
                {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // When no app can open the link, it is only logged and the page stays
                        // where it was.
                        Log.w("MyLibrary", "No activity for " + url);
                    }
                }
                else
                {
                    System.out.println(url);
                    view.loadUrl(url);
                }
                return true;
            }
            
            public void onPageFinished(WebView view, String url)
            {
                // Dismisses the loading dialog shown in onCreate once the page finishes; it also
                // runs for every later page load.
                webloaddlg.dismiss();
                super.onPageFinished(view, url);
            }
        });
       
        DemoJSInterface jsInterface = new DemoJSInterface();
	// Gives page script the object "apkshare", whose audit and download methods carry the
	// JavascriptInterface annotation.
	mWebView.addJavascriptInterface(jsInterface, "apkshare");

	adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
	LinearLayout layout = (LinearLayout)findViewById(R.id.mainLayout);
	layout.addView(adView);
	adView.loadAd(new AdRequest());
	
    }
    
    /**
     * create menu for the current activity
     */
    public boolean onCreateOptionsMenu(Menu menu) 
    {            
        // Only the refresh item is added here.
        menu.add(0, CMD_REFRESH, 0, R.string.menu_refresh).setIcon(R.drawable.ic_menu_refresh);        
        return super.onCreateOptionsMenu(menu);
    }

    /**
     *response to the selected menu item
     */
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        // The result of the superclass call is ignored; every branch returns true.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) 
        {
            case CMD_HOME:
            {              
                mWebView.loadUrl(getString(R.string.more_ring));
                break;
            }
            
            case CMD_REFRESH:
            {       
                mWebView.reload();
                break;
            }
            
            default:
                return true;
        }
        return true;
    }

    /*
     *  (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     * back to previous page
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        // Back always stops running downloads first, then steps back in WebView history if it can,
        // and otherwise falls through to the default back behaviour.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) 
        {
            //stop all the thread by user hit the back button            
            bIndownload = false;
            stopAllThreads();
            
            if (mWebView.canGoBack()) 
            {
                mWebView.goBack();
                return true;
            }
	    else if (bSearch)
	    {
		// Clearing bSearch before the default handling leaves the activity in non-search mode if
		// it is not finished.
		bSearch = false;
		return super.onKeyDown(keyCode, event); 		    
	    }
        }
        return super.onKeyDown(keyCode, event);      
    }
    
    /**
     * remove specified thread
     * @param curThread thread
     * @return true is removed
     */
    public synchronized boolean removeThread(Thread curThread)
    {
        int iIndex = 0;
        boolean bRes = false;
        for(iIndex=0;iIndex<mThreadsList.size();iIndex++)
        {
            // Uses equals, so only the same thread object matches; returns false when the thread
            // is not in the list.
            if(mThreadsList.get(iIndex).equals(curThread))
            {
                mThreadsList.remove(iIndex);
                bRes = true;
                break;
            }
        }
        return bRes;
    }    
    
    /**
     * stop all the download threads
     */
    public synchronized void stopAllThreads()
    {  
        int iIndex = 0;
        MultiDownloadNew curThread;
        for(iIndex=0;iIndex<mThreadsList.size();iIndex++)
        {
            // Assumes every entry is a MultiDownloadNew, which holds because doInBackground is the
            // only place entries are added.
            curThread = (MultiDownloadNew)mThreadsList.get(iIndex);
            if(curThread!=null && curThread.isAlive())
            {
                curThread.stopRun();
            }
        }     
        // The list is cleared whether or not each thread was alive, so finished threads are
        // dropped as well.
        mThreadsList.clear();
    }    
    
    private static boolean isSiteHost(String url, String domain)
    {
        String host = Uri.parse(url).getHost();
        // A URL without a host, such as a relative or javascript: URL, or an empty domain counts
        // as off-site.
        if (host == null || domain == null || domain.length() == 0)
            return false;
        String h = host.toLowerCase(Locale.US);
        String d = domain.toLowerCase(Locale.US);
        // The dot prefix keeps look-alike hosts out: with domain example.com, m.example.com
        // matches but badexample.com does not.
        return h.equals(d) || h.endsWith("." + d);
    }

    private boolean addAndSetRingtone(String strFile, int iType)
    {
        // Returns the result of RingUtil.setRingtone, but the chooser that calls this ignores it.
        return RingUtil.setRingtone(this, strFile, iType);
    }
    
    private void setContactRingtone(String strFile)
    {
        Log.v("MyLibrary", "strFile = " + strFile);
        // The media store row id becomes the data URI handed to ChooseContactActivity.
        Intent intent = new Intent();
        // look the file up in the media store under the /mnt prefixed path first
        Cursor cursor = getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                "_data=?",
                new String[]{"/mnt"+strFile}, null);
        int ringid;
        // Column 0 of the matching row is read as the audio id. For example,
        // /sdcard/ThirdRing/Audio/a.mp3 is tried first as /mnt/sdcard/ThirdRing/Audio/a.mp3 and
        // then as given.
        if(cursor.getCount() > 0){
            cursor.moveToFirst();
            ringid = cursor.getInt(0);
            cursor.close();
            Uri uri = Uri.withAppendedPath(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + ringid);
            intent.setData(uri);
            intent.setClass(MyLibrary.this, ChooseContactActivity.class); // ChooseContactActivity为另一个activity用来选择联系人的
            startActivity(intent);
        } else {
            // then under the plain path
            cursor.close();
            cursor = getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                    "_data=?", new String[] { strFile }, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                ringid = cursor.getInt(0);
                cursor.close();
                Uri uri = Uri.withAppendedPath(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ""
                                + ringid);
                intent.setData(uri);
                intent.setClass(MyLibrary.this, ChooseContactActivity.class); 
                startActivity(intent);
            } else {
                cursor.close();
                // Neither path is in the media store yet, which happens while the scan started by
                // DownloadFinished is still running, so the chooser is reopened to let the user
                // retry.
                String strMsg = "File synconization ongoing and please try again!";
                Toast.makeText(MyLibrary.this, strMsg, Toast.LENGTH_LONG).show();
                startdialog();
            }
        }
    }

    /**
     * have the downloaded file scanned when the download finished
     */
    public void DownloadFinished() 
    {
        //送一個廣播通知多媒體更新
        MyLibrary.this.sendBroadcast(new Intent(
        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(strMP3File))));
        
        // The scan is requested before the chooser opens because the contact option needs the
        // file's media store row.
        startdialog();
    }
    
    /**
     * Method that display dialog for alarm, ringtone, notification
     */
    private void startdialog() {
        String strTitle = MyLibrary.this.getResources().getString(
                R.string.title_download_end);
        AlertDialog.Builder builder = new AlertDialog.Builder(MyLibrary.this)
                .setTitle(strTitle);
        
        // Item positions are fixed: 0 ringtone, 1 alarm, 2 notification, 3 contact. The switch
        // below depends on this order.
        CharSequence[] items = { 
                getResources().getString(R.string.menu_ringtone),
                getResources().getString(R.string.menu_alarm),
                getResources().getString(R.string.menu_notification),
                getResources().getString(R.string.menu_contact_ring) 
        };

        builder.setItems(items, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int item) 
            {
                switch (item) {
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
     * respond to search
     * @param intent
     */
    private void handleIntent(Intent intent) 
    {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) 
        {
          String strQuery = intent.getStringExtra(SearchManager.QUERY);
          Message m = new Message();
          // Message 11 makes MyHandler load the search URL in the WebView on the handler's thread.
          m.what = 11;
          m.obj = (String) getResources().getString(R.string.search_root) + Uri.encode(strQuery);
          myHandler.sendMessageDelayed(m, 0);
        }
    } 
    
    @Override
    public boolean onSearchRequested() 
    {       
        String strText = "search";
        // Opens the system search UI with "search" prefilled and selected; the result comes back
        // through onNewIntent.
        startSearch(strText, true, null, false);
        return true;
    }
    
    @Override
    protected void onNewIntent(Intent intent) 
    {
        // Replaces the stored intent so later getIntent calls see the new search rather than the
        // launch intent.
        setIntent(intent);
        handleIntent(intent);
    }
    
    private void stopPlayer() {
        // stop throws IllegalStateException when the player was never prepared or has already been
        // reset. That is ignored so reset can still return it to the idle state.
        try {
            previewPlayer.stop();
        } catch (IllegalStateException e) {
        }
        previewPlayer.reset();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Previews stop whenever the activity leaves the foreground, so playback never goes on in
        // the background.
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
        if (previewPlayer != null)
            previewPlayer.release();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        Log.v("newinfo", "onResume called!");
        // Every resume after the first, for example on returning from ChooseContactActivity,
        // dismisses the download progress dialog through the handler.
        if (mbResume) {
            Log.v("newinfo", "1 onResume called!");
            myHandler.sendEmptyMessage(MyHandler.DISMISS_DIALOG);
        } else {
            mbResume = true;
        }
        super.onResume();
    }
    
    /**
     * methods called from the page's JavaScript
     */
    class DemoJSInterface
    {
        
    	@JavascriptInterface
    	public void audit(String param)
    	{
    	    // The parameter is used as the player's data source, so the page passes a playable
    	    // path or URL.
    	    final String strPreviewFile = param;
		
    	    MyLibrary.this.runOnUiThread(new Runnable() {
    	    	public void run() {
		    	    // The streaming dialog is built once, on the UI thread, and reused for each
		    	    // later preview.
		    	    if (mStreamingProgressDlg == null) 
			    {
					mStreamingProgressDlg = new ProgressDialog(MyLibrary.this);
					mStreamingProgressDlg.setTitle(R.string.mStreaming_title);
					mStreamingProgressDlg.setMessage(getString(R.string.mStreaming_message));
					mStreamingProgressDlg.setIndeterminate(true);
					mStreamingProgressDlg.setCancelable(true);
					mStreamingProgressDlg.setButton(getString(R.string.stop),
							new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dlgInterface,
									int which) {
								stopPlayer();
							}
					});
			    }
    	
		    	    mStreamingProgressDlg.show();
    	    	}
    	    });
    		
    	    // prepare blocks until enough of the stream has been buffered, so it runs on its own
    	    // thread rather than on the thread that called in from JavaScript.
    	    new Thread(new Runnable() {
		@Override
		public void run()
		{
    		try 
		{
			// Reset first because the shared player may still hold an earlier or still-playing
			// preview.
			previewPlayer.reset();
			previewPlayer.setDataSource(strPreviewFile);
    		previewPlayer.prepare();
    		previewPlayer.start();
		
    		// The listener is set after start, so a preview that ends before this line runs will
    		// not trigger it.
    		previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
    		{
            	@Override
            	public void onCompletion(MediaPlayer mediaPlayer) {
				try
				{
					// When playback ends, the dialog is closed and the player is reset to idle for
					// the next preview.
					mStreamingProgressDlg.dismiss();
					previewPlayer.reset();
				} catch (Exception e) {}
				}
		});
    		} 
    		catch (Exception e) {
			// Any error while loading or starting only dismisses the dialog, on the UI thread; no
			// message is shown.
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
    	public void download(String param)
    	{
    		QueryImgTask img = new QueryImgTask();
    		String strMP3Local = "";
    		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
    		    strMP3Local = "/sdcard/ThirdRing/Audio/";
    		else
    		    strMP3Local = "/data/ThirdRing/Audio/";    		
    		// The local name is the URL's last path segment: a URL ending in /songs/a.mp3 saves to
    		// /sdcard/ThirdRing/Audio/a.mp3 when storage is mounted.
    		strMP3Local += param.substring(param.lastIndexOf('/')+1);    		
    		
    		strMP3File = strMP3Local;
    		
    		// Passes source URL, local path and "3" as a string, which doInBackground parses with
    		// Integer.parseInt and passes as the first argument of the MultiDownloadNew
    		// constructor.
    		img.execute(param,strMP3Local,String.valueOf(3));    		
    	}    	
    }
    
    /*
     *  start to download the file
     */
    class QueryImgTask extends AsyncTask 
    {
        /**
         * Not an AsyncTask override: the polling thread calls it directly with the current
         * percentage.
         */
        protected void onProgressUpdate(int product) 
	{
	    // Once the download is cancelled, the next tick closes the dialog instead of posting more
	    // progress.
	    if(!bIndownload)
	    {
		dialog.dismiss();
		return;
	    }
	    else
	    {
		Message m = new Message();
		m.what = MyHandler.SHOW_DIALOG;
		// For example, 42 becomes the text "42%", which SHOW_DIALOG shows as "Loading 42%".
		m.obj = product+"%";
		myHandler.sendMessageDelayed(m, 0);
	    }
	}

	@Override
        protected Object doInBackground(Object[] params) 
	{
            // Setting the flag before the polling thread starts keeps its loop condition true from
            // the start.
            bIndownload = true;
            String bookFolderTMP = "";
            if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            {
                bookFolderTMP = "/sdcard/ThirdRing/tmp/";
            }
            else
                bookFolderTMP = "/data/ThirdRing/tmp/";

            int startThread = Integer.parseInt((String) params[2]);
            System.out.println((String)params[0]);
            System.out.println((String)params[1]);
            System.out.println(bookFolderTMP);
            final MultiDownloadNew multiDownload;
            String strObj = (String)params[1];
            multiDownload = new MultiDownloadNew(startThread,
                    (String) params[0], (String) params[1], bookFolderTMP);

            // add the thread to the thread list
            synchronized (MyLibrary.this) {
                mThreadsList.add(multiDownload);
            }
            // doInBackground returns straight after starting this thread and its watcher, so the
            // AsyncTask finishes long before the download.
            multiDownload.start();
            // Shows the dialog at 0% right away, before the first 200 ms poll.
            myHandler.sendMessage(myHandler.obtainMessage(MyHandler.SHOW_DIALOG, "0%"));
            Thread tdDownload = new Thread(new Runnable(){
		@Override
		public void run() {

		    Date dateStart = new Date();
		    // Polls every 200 ms and stops when the percentage reaches 100 or the download is
		    // cancelled.
		    while (multiDownload.getPercntInt() < 100 && bIndownload) 
		    {
			try 
			{
			    Thread.sleep(200);
			    onProgressUpdate(multiDownload.getPercntInt());
			} 
			catch (InterruptedException e) 
			{
			    Message m = new Message();
			    m.what = -1;
			    myHandler.sendMessage(m);
			}
		    } // end while

                    Message m = new Message();
                    // Completion is reported only if it reached 100 and was not cancelled, and it
                    // carries the local file path; otherwise -2 makes the handler close the
                    // dialog.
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
     * use the Handler to handle the Messages
     */
    class MyHandler extends Handler 
    {
        /**
         * Message codes this handler dispatches on; 11 and -2 are plain literals handled in the
         * switch, and -1 falls to default.
         */
        private static final int NOTIFY_DATA = 1;
        private static final int SHOW_PROGRESSBAR = 2;
        private static final int DISMISS_PROGRESSBAR = 3;
        private static final int SHOW_DOWNLOAD_PERCENT = 4;
        private static final int SHOW_DIALOG = 6;        
        private static final int DISMISS_DIALOG = 7;
        private static final int SHOW_MSG = 8;

        private static final String INFO = "info";

        /*
         * Show the download progress dialog
         */
        private void showMyDialog() 
        {
            sendEmptyMessage(SHOW_DIALOG);
        }

        /*
         * Dismiss the download progress dialog
         */
        private void dismissMyDialog() 
        {
            sendEmptyMessage(DISMISS_DIALOG);
        }

        /*
         * Notify the data
         */
        private void notifyDataSetChanged() 
        {
            Message message = new Message();
            message.what = NOTIFY_DATA;
            sendMessage(message);
        }

        /* (non-Javadoc)
         * @see android.os.Handler#handleMessage(android.os.Message)
         */
        @Override
        public void handleMessage(Message msg) 
        {
            switch (msg.what) 
            {
            case NOTIFY_DATA: 
            {
                // Completion closes the progress dialog, shows a toast, then starts the scan and
                // opens the chooser.
                if (dialog != null) 
                {
                    dialog.dismiss(); // dismiss the progress dialog
                    
                    //display Download complete message
                    Toast toast = Toast.makeText(MyLibrary.this,
                    R.string.tip_download_end, 2000);
                    toast.setGravity(Gravity.BOTTOM, 0, 0);
                    toast.show();
                    DownloadFinished();
                }
                break;
            }
            // show the percent of downloading
            case SHOW_DIALOG: 
            {
                // Checking bIndownload keeps queued progress messages from reopening the dialog
                // after a cancel.
                if (dialog != null && bIndownload) 
                {
		    dialog.setMessage("Loading "+msg.obj);
		    dialog.show();
                }
                break;
            }
            
            case DISMISS_DIALOG: 
            {
                Log.v("newinfo", "DISMISS_DIALOG called!");
                if (dialog != null) 
                {
                    Log.v("newinfo", "1 DISMISS_DIALOG called!");
                    dialog.dismiss(); // dismiss the progress dialog
                }
                break;
            }
            case -2:
                dialog.dismiss();
                break;
            case 11:
            	// Loads the encoded search URL built in handleIntent.
            	mWebView.loadUrl((String)msg.obj);
            	break;
            default: 
            {
                
                break;
            }

            } // end switch
            super.handleMessage(msg);
        }
    }    
}
