/*
 * Shows a web catalogue of audio tracks in a WebView and lets the page's scripts stream a preview
 * or download a track to local storage. The saved file can then be set as the ringtone, alarm,
 * notification sound or a contact's ringtone. The page's download call picks the target path,
 * stores it in strMP3File and runs QueryImgTask, which starts a MultiDownloadNew thread and a
 * polling thread; both report to the UI only through MyHandler messages. The volatile bIndownload
 * flag is shared by the polling thread, the handler, the cancel button and the back key, and
 * mThreadsList is guarded by the activity's monitor.
 */
package com.solsaren.Fnpnr;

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

public class MyLibrary extends Activity{
	private WebView mWebView;
	private ProgressDialog dialog,webloaddlg;
	private ArrayList<Thread> mThreadsList = new ArrayList<Thread>();
	private volatile boolean bIndownload = false;
	private Boolean mbResume = false;
	private AdView adView;
	
	public static final int CMD_REFRESH = 1;
	public static final int CMD_HOME = 2;
	private String mStrPath;
    
	private int miSetType = 0;
	private MyHandler myHandler;
	
    private String strMP3File;
    private boolean bSearch = false;
	/**
	 * Chooses the temp folder by external storage state and creates the handler and preview player
	 * before onCreate runs, so both exist for every later callback; the no-argument Handler binds
	 * to the looper of the thread constructing the activity.
	 */
	public MyLibrary()
	{
		
			 if(android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){ 
				  mStrPath = "/sdcard/ThirdRing/tmp/";
		     }
			 else
			 {
				 mStrPath="/data/ThirdRing/tmp/";
			 }
			    myHandler = new MyHandler();
	            previewPlayer = new MediaPlayer();
	}
    
    /**
     * Expects three string parameters in this order: source URL, target file path, and thread
     * count as decimal text.
     */
    class QueryImgTask extends AsyncTask{

     
        /**
         * Called directly from the polling thread rather than by the task framework. Once the
         * download is no longer flagged it closes the dialog; otherwise it posts the percent as
         * text, so 42 becomes "42%" and the handler shows "Loading 42%".
         */
        protected void onProgressUpdate(int progress){
        	if(!bIndownload)
        	{
        		dialog.dismiss();
        	}
        	else
        	{
        		Message m = new Message();
                    m.what = MyHandler.SHOW_DIALOG;  
                    m.obj = progress+"%";
                    myHandler.sendMessageDelayed(m, 0);
        	}
        	    
       }
    @Override
    protected Object doInBackground(Object[] params) {
     	// Set before any thread starts so the polling loop and the SHOW_DIALOG case accept
     	// progress from the first tick.
     	bIndownload = true;
        		String strPath;
       	 	 if(android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){ 
       		  strPath = "/sdcard/ThirdRing/tmp/";
       	     }
       		 else
       		 {
       			strPath = "/data/ThirdRing/tmp/";
       		 }
        
        		// download() always passes "3", giving three download threads; non-numeric text
        		// would throw NumberFormatException here.
        		int iThreadNum = Integer.parseInt((String) params[2]);
        		System.out.println( (String) params[0]);
        		System.out.println( (String) params[1]);
        		System.out.println(strPath);
            	   final String strObj= (String) params[1];
        			final MultiDownloadNew multiDownload = new MultiDownloadNew(iThreadNum,  (String) params[0],  (String) params[1], strPath  );
            		// Locks the same monitor as the synchronized removeThread and stopAllThreads,
            		// so a cancel cannot see the list half-updated.
            		synchronized (MyLibrary.this) {
            			mThreadsList.add(multiDownload);
            		}
            		multiDownload.start();
        	        // Posts "0%" at once so the progress dialog appears before the first 200 ms
        	        // poll.
        	        myHandler.sendMessage(myHandler.obtainMessage(MyHandler.SHOW_DIALOG, "0%")); 
            	  // Polls the downloader every 200 ms until it reports 100 or bIndownload is
            	  // cleared by the cancel button or the back key.
            	  Thread tdDownload = new Thread(new Runnable() {
            		  public void run() {
            			  Date date = new Date(); 
            			  long l = date.getTime();
            			  while(true && multiDownload.getPercntInt() < 100 && bIndownload)
              		        {
            				  try {
              		                Thread.sleep(200);
              		                QueryImgTask.this.onProgressUpdate(multiDownload.getPercntInt());
              		               
              		            } 
            				  catch(InterruptedException e)
          					{
            					 // An interruption posts code -1, which has no case in
            					 // handleMessage, and the loop keeps polling.
            					 Message m1 = new Message();
            				        m1.what = -1;  	 
            					 myHandler.sendMessage(m1);
            					  
          					}
              		        }
            			 
            			  Message m = new Message();
            			  // Only a finished download that was not cancelled posts code 1
            			  // (NOTIFY_DATA) with the target path; any other exit posts -2 so the
            			  // dialog is closed.
            			  if(multiDownload.getPercntInt() == 100 && bIndownload)
            			  {
            				  m.what = 1 ;
            				  m.obj = strObj;
            			  }
            			  else
            			  {
            				  m.what = -2;
            				  dialog.dismiss();
            			  }
            			  myHandler.sendMessage(m);
            	}});
            	tdDownload.start();
    	return true;
    }

}
    /**
     * Removes only the first element equal to curThread and reports whether one was found.
     */
    public synchronized boolean removeThread(Thread curThread)
	{
		boolean bRes = false;
		for(int iIndex=0;iIndex<mThreadsList.size();iIndex++)
		{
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
	 * stop all threads from downlaod
	 */
	public synchronized void stopAllThreads()
	{
		for(int iIndex = 0; iIndex<mThreadsList.size(); iIndex++)
		{
			// The cast holds because doInBackground only ever adds MultiDownloadNew instances.
			MultiDownloadNew curThread = (MultiDownloadNew)mThreadsList.get(iIndex);
			if((curThread!=null) && (curThread.isAlive()))
			{
				curThread.stopRun();
			}
		}
		// Clears even threads that had already finished, so the next download starts with an empty
		// list.
		mThreadsList.clear();
	}
    /**
     * Runs on the looper it was created on and turns the codes posted by background threads into
     * dialog, toast and page-load actions.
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

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
                case -2:
                    dialog.dismiss();
                    break;

                case SHOW_MSG:
                    break;
               
                // Value 1 matches the completion message from the polling thread, which leads
                // through DownloadFinished to the ringtone choice dialog.
                case NOTIFY_DATA:
                	if(dialog!=null)
                    {
                    dialog.dismiss();
                    Toast toast = Toast.makeText(MyLibrary.this, R.string.tip_download_end, 2000);
 					toast.setGravity(Gravity.BOTTOM, 0, 0);
 					toast.show();
                    DownloadFinished();
                    }
                    break;
                  
                case SHOW_DIALOG:
                	// Checking bIndownload stops a late progress message from reopening the dialog
                	// after a cancel.
                	if(dialog!=null&&bIndownload)
                	{
                		  
                  	  String strMsg = "Loading";
                  	  strMsg +=" " +msg.obj;
                    	dialog.setMessage(strMsg);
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
            	// Code 11 comes from handleIntent and carries a complete search URL.
            	case 11: 
            	 mWebView.loadUrl((String) (msg.obj));
            	
            	    break;
            }
            super.handleMessage(msg);
        }
    }
    
    @Override 
public void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);
       
   	 	setContentView(R.layout.more_ring);
   	 	Intent intent = getIntent();
        String action = intent.getAction();
       
       	       // A search launch sets bSearch so the page loaded below is the search result
       	       // instead of the home page.
       	       if (Intent.ACTION_SEARCH.equals(action)) {
       	        	bSearch = true;
       	           this.onSearchRequested();
           }
       	       
        dialog = new ProgressDialog(MyLibrary.this);  
        // Cancelling clears the flag first, so the polling thread exits its loop and posts -2,
        // then stops the download threads.
        dialog.setButton(getString(R.string.btn_cancel),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				bIndownload = false;
			    stopAllThreads();
			}
		});
			webloaddlg = new ProgressDialog(MyLibrary.this);
        mWebView = (WebView) findViewById(R.id.mylibraryweb); 
		    WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setSupportZoom(true);
		webloaddlg.setMessage("web loading...");
        webloaddlg.show();
        // The home page keeps its loading dialog until onPageFinished; the search branch closes it
        // at once. For example, the query "a b" is encoded to "a%20b" and appended to search_root.
        if(!bSearch)
        {
		mWebView.loadUrl(getResources().getString(R.string.more_ring));
        }
		else
		{
	        String strUrl = intent.getStringExtra(SearchManager.QUERY);
	        if(strUrl!=null&&strUrl.length()>0)
	        mWebView.loadUrl(getResources().getString(R.string.search_root) + Uri.encode(strUrl));
	        webloaddlg.dismiss();
		}
        mWebView.setWebViewClient(new WebViewClient(){ 
        	public boolean shouldOverrideUrlLoading(WebView view, String url) 
            { 
        		// Links on the site's own domain load inside the WebView; others go to any app
        		// handling ACTION_VIEW. Returning true in both cases means the WebView never
        		// follows a link on its own.
        		if (!isSiteUrl(url)) 
        		{ 
            		Uri uri = Uri.parse(url); 
            		Intent intent = new Intent(Intent.ACTION_VIEW, uri); 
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
            	return true; 

            }
        	
        	public void onPageFinished(WebView  view, String url) 
        	{
        			webloaddlg.dismiss();
        		super.onPageFinished(view, url);
        	}
        } 
        ); 
        DemoJSInterface djsi = new DemoJSInterface();
        // Page scripts reach audit and download through the name "apkshare".
        mWebView.addJavascriptInterface(djsi, "apkshare");
		
		adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");   
       // The banner is appended to mainLayout after the WebView, so it shows below the page
       // content.
       LinearLayout lLayout = (LinearLayout) this.findViewById(R.id.mainLayout);
       lLayout.addView(adView); 
		
        //Initiate a generic request to load it with an ad
		adView.loadAd(new AdRequest()); 
        } 

    private boolean isSiteUrl(String url) {
        String domain = getString(R.string.txt_domain).trim();
        String siteHost = Uri.parse(domain.contains("://") ? domain : "http://" + domain).getHost();
        String host = (url == null) ? null : Uri.parse(url).getHost();
        if (siteHost == null || host == null) {
            return false;
        }
        siteHost = siteHost.toLowerCase(Locale.US);
        // Leading dots are stripped so ".example.com" and "example.com" match the same hosts.
        while (siteHost.startsWith(".")) {
            siteHost = siteHost.substring(1);
        }
        host = host.toLowerCase(Locale.US);
        if (siteHost.length() == 0) {
            return false;
        }
        return host.equals(siteHost) || host.endsWith("." + siteHost);
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item1 = menu.add(0, CMD_REFRESH, 0, R.string.menu_refresh);
		item1.setIcon(R.drawable.ic_menu_refresh);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Menu item select handler
	 */
	public boolean onOptionsItemSelected(MenuItem item) {

		super.onOptionsItemSelected(item);

		// Refresh reloads the current page; CMD_HOME reloads the more_ring start page.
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
	
  public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back always cancels a running download first, then walks the WebView history; with no
		// history it falls through to the default back handling, and leaving search mode clears
		// bSearch.
		if ((keyCode == KeyEvent.KEYCODE_BACK) ) {
			bIndownload = false;
			stopAllThreads();
			if ( mWebView.canGoBack() ) {
				mWebView.goBack();
				return true;
			}else if(bSearch)
			{
				bSearch = false;
				return super.onKeyDown(keyCode, event);
			}
		}
			return super.onKeyDown(keyCode, event);
		
	}
	private boolean addAndSetRingtone(String strFile , int iType)
    {
		
        boolean bRes=false;
          // RingUtil receives the RingtoneManager type chosen in startdialog.
          bRes =  RingUtil.setRingtone(this, strFile, iType);
        return bRes;
    }
    
    private void setContactRingtone(String strFile )  
    {
        Log.v("ringlog","strFile = " + strFile);
        Intent intent = new Intent();
        int id = 0;
        // Looks for the file's media row with "/mnt" prefixed first, so
        // "/sdcard/ThirdRing/Audio/tone.mp3" is tried as "/mnt/sdcard/ThirdRing/Audio/tone.mp3",
        // then as the plain path.
        Cursor c = this.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
        		 null,
        		 MediaStore.Audio.Media.DATA+"=?", 
        		 new String[]{"/mnt" + strFile},
        		  null);
        id = -1;
        if(c.getCount()>0){
	        c.moveToFirst();
	        // The first column of the matched row is appended to the external audio URI and handed
	        // to ChooseContactActivity.
	        id = c.getInt(0);
	        c.close();
	        Uri uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI , ""+id); 
	        intent.setData(uri);
	        intent.setClass(this, ChooseContactActivity.class);
	        startActivity(intent);
        }else{
        	c.close();
        	c = this.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
       		 	null,
       		 	MediaStore.Audio.Media.DATA+"=?", 
       		 	new String[]{strFile},
       		  null);
	        id = -1;
	        if(c.getCount()>0){
		        c.moveToFirst();
		        id = c.getInt(0);
		        c.close();
		        Uri uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI , ""+id); 
		        intent.setData(uri);
		        intent.setClass(this, ChooseContactActivity.class);
		        startActivity(intent);
	        }else{
	        	c.close();
	        	// The file is not indexed yet, so the choice dialog is reopened to let the user
	        	// retry once the scan from DownloadFinished has run.
	        	String strMsg = "File synconization ongoing and please try again!";
	            Toast.makeText(this , strMsg , Toast.LENGTH_LONG).show();
	            startdialog();
	        }
        }
        
        return;
    }
   
   public void DownloadFinished()
   {
	   
	   // The scan request lets the media store index the new file, which setContactRingtone needs
	   // before it can find the row.
	   this.sendBroadcast(new Intent(
               Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
                       .fromFile(new File(strMP3File))));
       startdialog();
       return;
       
   }
   private void startdialog()
   {
	  
	   String strTitle = this.getResources().getString(R.string.title_download_end);
       AlertDialog.Builder alertDialog = new AlertDialog.Builder(this).setTitle(strTitle);
       
       
       // The item order fixes the index used below: 0 ringtone, 1 alarm, 2 notification, 3 contact
       // ringtone.
       CharSequence[] actions = new CharSequence[] {
    		   	   this.getResources().getString(R.string.menu_ringtone) , 
    		   	   this.getResources().getString(R.string.menu_alarm),
               this.getResources().getString(R.string.menu_notification),
               this.getResources().getString(R.string.menu_contact_ring) };
       alertDialog.setItems(actions, new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int which) {
               switch (which) {
                   case 0:
					 addAndSetRingtone(strMP3File,RingtoneManager.TYPE_RINGTONE);
                       break;
                   case 1:
					 addAndSetRingtone(strMP3File, RingtoneManager.TYPE_ALARM);
                       break;
                   case 2:
                	   addAndSetRingtone(strMP3File,RingtoneManager.TYPE_NOTIFICATION);
                	   break;
                   case 3:
                	   setContactRingtone(strMP3File);
                	   break;
               }
           }
       });
       AlertDialog dlg = alertDialog.create();
       dlg.show();
	   
   }
   private void handleIntent(Intent intent) 
   {

	    // Only search intents are handled; the URL load is posted as code 11 so MyHandler performs
	    // it.
	    if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
	      String query = intent.getStringExtra(SearchManager.QUERY);
	      
	      Message m = new Message();
	      
	       // Do search...
	      m.what = 11;
	      m.obj = this.getResources().getString(R.string.search_root) + Uri.encode(query);
	      myHandler.sendMessageDelayed(m, 0);
	    }
	  }
   public boolean onSearchRequested()
   {
	   String strText = "search";
	   // Opens the search box prefilled with "search" and selected, with no app data and no global
	   // search.
	   startSearch(strText, true, null, false);
	   return true;
   }
   @Override
   protected void onNewIntent(Intent intent) {
       // Replacing the stored intent makes later getIntent calls return the newest search.
       setIntent(intent);
       handleIntent(intent);
   }
   /**
    * Its methods are called from page scripts off the UI thread, so dialog work is posted with
    * runOnUiThread.
    */
   class DemoJSInterface {  //download js interface
 
        @JavascriptInterface
        public void audit(String t) {
        	final String strPreviewUrl = t;
		
            MyLibrary.this.runOnUiThread(new Runnable() {
                public void run() {
					// The streaming dialog is built once and reused; its stop button resets the
					// shared player through stopPlayer.
					if(mStreamingProgressDlg == null) {
						mStreamingProgressDlg = new ProgressDialog(MyLibrary.this);
			            mStreamingProgressDlg.setTitle(R.string.mStreaming_title);
			            mStreamingProgressDlg.setMessage(getString(R.string.mStreaming_message));
			            mStreamingProgressDlg.setIndeterminate(true);
			            mStreamingProgressDlg.setCancelable(true);
			            mStreamingProgressDlg.setButton(getString(R.string.stop), new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int which) {
			                	stopPlayer();
			                }
			            });
					}
                    mStreamingProgressDlg.show();
                }
            });
            // prepare() blocks while the stream buffers, so playback is set up on its own thread.
            new Thread(new Runnable() {
                public void run() {
                    try {
                		previewPlayer.reset();
                		previewPlayer.setDataSource(strPreviewUrl);
                        previewPlayer.prepare();
                        previewPlayer.start();
                        // On completion the dialog is closed and the player reset so the next
                        // preview can set a new data source.
                        previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
							@Override 
							public void onCompletion(MediaPlayer mp){
								try{
									mStreamingProgressDlg.dismiss();
									previewPlayer.reset();
								}catch(Exception ex){
								}
							}
                        });
                    } catch(Exception e) {
                    	// On failure the player is reset, ignoring a wrong-state error, and the
                    	// dialog is closed on the UI thread.
                    	Log.e("newinfo", "preview failed", e);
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
        public void download(String t) {
        	QueryImgTask imgTask = new QueryImgTask();
        	String strNewPath = "";
        	if(android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){ 
        		strNewPath = "/sdcard/ThirdRing/Audio/";
  	     	}
  		 	else
  		 	{
  		 		strNewPath = "/data/ThirdRing/Audio/";
  		 	}
        	String strNewMP3File = strNewPath + t.substring(t.lastIndexOf('/')+1);
        	// Stored for DownloadFinished and the ringtone choices, so a newer download replaces
        	// the path of an earlier one.
        	strMP3File = strNewMP3File;
        	imgTask.execute(t,strNewMP3File,String.valueOf(3));
        }
        
    }
   /**
    * Created in the constructor and shared by the preview thread and the lifecycle methods below.
    */
   private MediaPlayer   previewPlayer;
   private ProgressDialog mStreamingProgressDlg;
   private void stopPlayer(){
       try {
           // stop() throws IllegalStateException when playback never started, which is ignored;
           // reset then returns the player to idle either way.
           previewPlayer.stop();
       } catch (IllegalStateException e) {
       }
       previewPlayer.reset();
   }
   @Override
   protected void onDestroy() {
       if( previewPlayer != null ){
    	   // Frees the player's resources; stopPlayer only resets it, so this is the single
    	   // release.
    	   previewPlayer.release();
       }
       super.onDestroy();
   }
   @Override
   protected void onStop() {
       super.onStop();

       if( previewPlayer != null ){
    	   // Any preview stops once the activity is no longer visible.
    	   stopPlayer();
       }
   }
   @Override
   protected void onPause() {
       super.onPause();
       if( previewPlayer != null ){
    	   // Pausing also stops the preview, so audio ends as soon as another window takes focus.
    	   stopPlayer();
       }
   }
   @Override
   protected void onResume(){
       Log.v("newinfo", "onResume called!");
	   // The first resume only sets the flag; each later resume, for example after returning from
	   // the contact chooser, closes the progress dialog.
	   if(mbResume)
	    {
	    	Log.v("newinfo", "1 onResume called!");
	    	 myHandler.sendEmptyMessage(MyHandler.DISMISS_DIALOG); 
	    }else
	    	mbResume = true;
     super.onResume();
   }

}
