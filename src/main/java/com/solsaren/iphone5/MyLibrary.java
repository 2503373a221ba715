/*
 * Shows a ringtone web catalogue in a WebView and lets its scripts preview an MP3 by streaming it,
 * or download it and then set it as ringtone, alarm, notification or contact ring. A download runs
 * from the script bridge into QueryImgTask, which starts a MultiDownloadNew thread and a polling
 * thread; both report back through MyHandler on the main thread, ending in DownloadFinished and
 * the ringtone chooser. bIndownload, the thread list (guarded by the activity's monitor) and
 * strMP3File are shared across these threads. Search intents load a search URL, either at creation
 * or later through onNewIntent.
 */
package com.solsaren.iphone5;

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
	 * One player instance serves every preview; it is reset before each use and released only in
	 * onDestroy.
	 */
	private MediaPlayer previewPlayer;
	private AdView adView;
	private String mStrPath;
	private MyHandler myHandler ;
    private ProgressDialog dialog;
	/**
	 * Holds only MultiDownloadNew threads, since doInBackground is the only place that adds to it;
	 * stopAllThreads relies on this when it casts each entry.
	 */
	private ArrayList<Thread> mThreadsList = new ArrayList<Thread>();
	/**
	 * Read and cleared across the main, task and polling threads, so it is volatile; clearing it
	 * is what ends the polling loop of a running download.
	 */
	private volatile boolean bIndownload = false;
	private int miSetType = 0;
	private ProgressDialog webloaddlg;
	/**
	 * Stays false until the first onResume, so only later resumes dismiss the download dialog.
	 */
	private Boolean mbResume = false;
	
	/**
	 * Set when the activity was launched by a search intent; it chooses the start URL and is
	 * cleared on the first back press that leaves the web history.
	 */
	private boolean bSearch = false;
	
	private WebView mWebView;

	/**
	 * Menu.FIRST is 1, so the refresh item added with id 1 in onCreateOptionsMenu matches this
	 * constant.
	 */
	public static final int CMD_REFRESH = Menu.FIRST;
	public static final int CMD_HOME = Menu.FIRST + 1;
	
	
	public MyLibrary() {
		String sdState = Environment.getExternalStorageState();
		if (sdState.equals(Environment.MEDIA_MOUNTED)) {
			mStrPath = "/sdcard/ThirdRing/tmp/";
		} else {
			mStrPath = "/data/ThirdRing/tmp/";
		}
		// A Handler binds to the looper of the thread that builds it, and activities are built on
		// the main thread, so handleMessage runs where it may touch dialogs and the WebView.
		myHandler = new MyHandler();
		previewPlayer = new MediaPlayer();

	}
	
    /**
     * Exposed to page scripts as "apkshare"; its methods are called on a WebView background
     * thread, which is why UI work is posted with runOnUiThread.
     */
    class DemoJSInterface
    {

    	/**
    	 * Shows a cancellable streaming dialog, then plays the URL on a new thread because
    	 * prepare() blocks until enough audio is buffered.
    	 */
    	@JavascriptInterface
    	public void audit(String strMp3Url) {
			final String strPreviewFile = strMp3Url;
			
			MyLibrary.this.runOnUiThread(new Runnable() {
				public void run() {
					// The dialog is built once and reused by later previews; its stop button
					// resets the player through stopPlayer.
					if (mStreamingProgressDlg == null) {
						mStreamingProgressDlg = new ProgressDialog(MyLibrary.this);
						mStreamingProgressDlg.setTitle(R.string.mStreaming_title);
						mStreamingProgressDlg.setMessage(getString(R.string.mStreaming_message));
						mStreamingProgressDlg.setIndeterminate(true);
						mStreamingProgressDlg.setCancelable(true);
						mStreamingProgressDlg.setButton(getString(R.string.stop),new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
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
						// Reset puts the player back into the idle state, which setDataSource
						// requires even if a preview is still playing.
						previewPlayer.reset();
						previewPlayer.setDataSource(strPreviewFile);
						previewPlayer.prepare();
						previewPlayer.start();
						// On natural completion the dialog closes and the player is reset, ready
						// for the next preview.
						previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							public void onCompletion(MediaPlayer mp) {
								try {
									mStreamingProgressDlg.dismiss();
									previewPlayer.reset();
								} catch (Exception e) {
								}
							}
						});
					} catch (Exception e) {
						// Any failure in the setup (bad URL, unsupported format, stopped
						// mid-prepare) only closes the dialog, leaving the player to be reset by
						// the next call.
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
        public void download(String strMp3Url) {    
        	
        	QueryImgTask que = new QueryImgTask();
        	String filename = "";
        	String sdState = Environment.getExternalStorageState();
        	if (sdState.equals(Environment.MEDIA_MOUNTED)) {
    			filename = "/sdcard/ThirdRing/Audio/";
    		} else {
    			filename = "/data/ThirdRing/Audio/";
    		}
        	filename += strMp3Url.substring(strMp3Url.lastIndexOf('/') + 1);
        	// Remembered for the media scan and the chooser dialog shown after the download
        	// completes.
        	strMP3File = filename;
    		// Arguments are source URL, destination path and the thread count "3" that
    		// doInBackground parses for MultiDownloadNew.
    		que.execute(strMp3Url,filename,
    				String.valueOf(3));
        }
        
    }
    @Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.more_ring);
		String strSearch = null;
		
		Intent intent = getIntent();
		String action = intent.getAction();
		
		// For a search launch the query is kept, and the search UI is opened again so the user can
		// refine it.
		if (Intent.ACTION_SEARCH.equals(action)) {
			bSearch = true;
			strSearch = intent.getStringExtra(SearchManager.QUERY);
			onSearchRequested();
		}
		
        // Cancelling clears the download flag so the polling loop stops, and halts every running
        // downloader.
        dialog = new ProgressDialog(this);
        dialog.setButton(getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {
            
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						bIndownload = false;
						stopAllThreads();
					} 
				});
        
        webloaddlg = new ProgressDialog(this);	

        mWebView = (WebView) findViewById(R.id.mylibraryweb);
        WebSettings ws = mWebView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setSavePassword(false);
        ws.setSaveFormData(false);
        ws.setSupportZoom(true);
        
        webloaddlg.setMessage("web loading...");
		webloaddlg.show();

		// Only the normal start page waits for onPageFinished to close the loading dialog; the
		// search branch closes it at once.
		if (bSearch == false) {
			String url = getResources().getString(R.string.more_ring);
			mWebView.loadUrl(url);
		} else {
			if (strSearch != null && 0 < strSearch.length()) {
				String search_section_url = getResources().getString(R.string.search_root) + Uri.encode(strSearch);
				mWebView.loadUrl(search_section_url);
			}
			webloaddlg.dismiss();
		}
        

        mWebView.setWebViewClient(new WebViewClient() {  
          
          // Hosts equal to the configured domain or ending in "." plus it stay in the WebView;
          // with domain "example.com", "m.example.com" stays but "badexample.com" opens
          // externally. URLs with no host (e.g. "mailto:") also go to an external ACTION_VIEW
          // activity.
          @Override
          public boolean shouldOverrideUrlLoading(WebView view, String url){
        	  String host = Uri.parse(url).getHost();
        	  String domain = getString(R.string.txt_domain);
        	  if (host == null || !(host.equals(domain) || host.endsWith("." + domain))) {
        		  Uri uri = Uri.parse(url);  
        		  Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
        		  try {
        			  startActivity(intent);
        		  } catch (ActivityNotFoundException e) {
        			  Log.w("MyLibrary", "No activity for " + url);
        		  }
        	  } else {
        		  System.out.println(url);
        		  view.loadUrl(url);
        	  }
        	  // Returning true means the WebView never loads the URL by itself; the in-domain
        	  // branch loads it explicitly.
        	  return true;
          }		
          
          @Override
          public void onPageFinished(WebView view, String url) {
              webloaddlg.dismiss();
              super.onPageFinished(view, url);
          }
          
      });  
        
       // expose the Java object to the page's scripts under the name "apkshare"
        DemoJSInterface ext = new DemoJSInterface();
        
        // On API 17 and above only methods marked @JavascriptInterface are reachable from scripts.
        mWebView.addJavascriptInterface(ext, "apkshare");
        
        // Create the adView
        adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
        LinearLayout layout = (LinearLayout)findViewById(R.id.mainLayout);
        // Add the adView to it
        layout.addView(adView);
        // Initiate a generic request to load it with an ad
        adView.loadAd(new AdRequest());
	}
	  @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
			menu.add(0, 1, 0, R.string.menu_refresh).setIcon(
					R.drawable.ic_menu_refresh);
	        return super.onCreateOptionsMenu(menu);
	    }
	  
	    /**
	     * Every item, known or not, is reported as handled.
	     */
	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        super.onOptionsItemSelected(item);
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
	 
	   /**
	    * Back first stops any download, then walks back through the web history; once there is
	    * none, the default handling closes the activity.
	    */
	   public boolean onKeyDown(int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {

				bIndownload = false;
				stopAllThreads();

				if (mWebView.canGoBack() == true) {
					
					mWebView.goBack();
					return true;
				} else {

					if (bSearch == true) {
						bSearch = false;
						return super.onKeyDown(keyCode, event);
					}
				}
			}

			return super.onKeyDown(keyCode, event);
		}
	    
	    /**
	     * Removes only the first equal entry and reports whether one was found; it shares the
	     * activity monitor with stopAllThreads and the add in doInBackground.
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
	     * Stops only threads that are still alive, then empties the list either way.
	     */
	    public synchronized void stopAllThreads(){
	    	for (int iIndex = 0; iIndex < mThreadsList.size(); iIndex++) {
	    		MultiDownloadNew curThread = (MultiDownloadNew) mThreadsList.get(iIndex);
	    		if ((curThread != null) && (curThread.isAlive() == true)) {
	    			curThread.stopRun();
	    		}
	    	}
	    	mThreadsList.clear();
	    	
		}
	    
	    /**
	     * Delegates to RingUtil with a RingtoneManager type constant and returns its result.
	     */
	    private boolean addAndSetRingtone(String strMP3File, int type) {
			boolean isSetRing = RingUtil.setRingtone(MyLibrary.this, strMP3File,
					type);
			return isSetRing;
		}
	    
	    /**
	     * Looks up the file's MediaStore row so ChooseContactActivity receives its content URI,
	     * e.g. "/sdcard/ThirdRing/Audio/x.mp3" is tried first as
	     * "/mnt/sdcard/ThirdRing/Audio/x.mp3" and then as given.
	     */
	    private void setContactRingtone(String strFile) {
			Log.v("zxl", "strFile = " + strFile);
			Intent popup = new Intent();
			// Column 0 of the returned row is taken as the id appended to the external audio URI.
			Cursor cur = this.getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
					"_data=?", new String[] { "/mnt" + strFile }, null);
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				int _id = cur.getInt(0);
				cur.close();
				Uri uri1 = Uri.withAppendedPath(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, _id + "");
				popup.setData(uri1);
				popup.setClass(this, ChooseContactActivity.class);
				startActivity(popup);
			} else {
				cur.close();
				cur = this.getContentResolver().query(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
						"_data=?", new String[] { strFile }, null);
				if (cur.getCount() > 0) {
					cur.moveToFirst();
					int _id = cur.getInt(0);
					cur.close();
					Uri uri1 = Uri.withAppendedPath(
							MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, _id
									+ "");
					popup.setData(uri1);
					popup.setClass(this, ChooseContactActivity.class);
					startActivity(popup);
				} else {
					cur.close();
					// If neither path is indexed yet, the media scan from DownloadFinished may
					// still be running, so the chooser is reopened for a retry.
					String strMsg = "File synconization ongoing and please try again!";
					Toast.makeText(MyLibrary.this, strMsg, Toast.LENGTH_LONG).show();
					startdialog();
				}
			}

		}
	    
	    /**
	     * Asks the media scanner to index the new file, which the contact lookup needs, before
	     * offering the chooser.
	     */
	    public void DownloadFinished() {
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
					.fromFile(new File(strMP3File))));
			startdialog();
		}
	    
	    /**
	     * Raw AsyncTask; its arguments are source URL, destination path and thread count, all as
	     * strings.
	     */
	    class QueryImgTask extends AsyncTask {

			/**
			 * Called directly from the polling thread every 200 ms; while downloading it posts a
			 * SHOW_DIALOG message such as "42%" for the main thread to display.
			 */
			protected void onProgressUpdate(int iValue) {
				if (bIndownload != true) {
					dialog.dismiss();
					return;
				} else {
					Message m = new Message();
					m.what = MyHandler.SHOW_DIALOG;
					m.obj = iValue + "%";
					myHandler.sendMessageDelayed(m, 0);
					return;
				}

			}

			/**
			 * Returns as soon as both threads are started; the result is reported later only
			 * through MyHandler messages.
			 */
			protected Object doInBackground(Object[] arg0) {
				bIndownload = true;
				String strSdDir = "";
				String sdState = Environment.getExternalStorageState();
				if (sdState.equals(Environment.MEDIA_MOUNTED)) {
					strSdDir = "/sdcard/ThirdRing/tmp/";
				} else {
					strSdDir = "/data/ThirdRing/tmp/";
				}

				int startThread = Integer.parseInt((String) arg0[2]);
				System.out.println((String) arg0[0]);
				System.out.println((String) arg0[1]);
				System.out.println(strSdDir);
				final String strObj = (String) arg0[1];
				final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread,
						(String) arg0[0], (String) arg0[1], strSdDir);
				// Added under the activity monitor so it cannot race stopAllThreads or
				// removeThread.
				synchronized (MyLibrary.this) {
					mThreadsList.add(multiDownload);
				}
				multiDownload.start();

				myHandler.sendMessage(myHandler.obtainMessage(MyHandler.SHOW_DIALOG, "0%"));
				Thread tdDownload = null;
				// Polls the percentage until it reaches 100 or the flag is cleared by cancel or
				// back; an interrupt sends code -1, which the handler ignores.
				tdDownload = new Thread(new Runnable() {
					public void run() {

						new Date().getTime();
						while (multiDownload.getPercntInt() < 100
								&& bIndownload) {
							try {
								Thread.sleep(200);
								onProgressUpdate(multiDownload.getPercntInt());
							} catch (InterruptedException e) {
								Message tempmsg = new Message();
								tempmsg.what = -MyHandler.NOTIFY_DATA;
								myHandler.sendMessage(tempmsg);
							}
						}
						// Success needs both 100% and a still-set flag; otherwise code -2 makes
						// the handler close the progress dialog.
						Message msg = new Message();
						if (multiDownload.getPercntInt() == 100
								&& bIndownload) {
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
	    
	    /**
	     * Runs on the main thread and turns worker-thread messages into dialog, toast and WebView
	     * updates.
	     */
	    class MyHandler extends Handler {

			private static final int SHOW_DOWNLOAD_PERCENT = 4;
			private static final int SHOW_PROGRESSBAR = 2;
			private static final int NOTIFY_DATA = 1;
			private static final int DISMISS_PROGRESSBAR = 3;
			private static final int SHOW_DIALOG = 6;
			private static final int DISMISS_DIALOG = 7;
			private static final String INFO = "info";
			private static final int SHOW_MSG = 8;

			private void dismissMyDialog() {

				this.sendEmptyMessage(DISMISS_DIALOG);
			}

			private void notifyDataSetChanged() {
				Message message = new Message();
				message.what = NOTIFY_DATA;
				this.sendMessage(message);
			}

			private void showMyDialog() {

				this.sendEmptyMessage(SHOW_DIALOG);
			}

			public void handleMessage(Message msg) {

				switch (msg.what) {
				// Sent by the polling thread when a download ends without completing.
				case -2:
					dialog.dismiss();
					break;
				// Carries the saved file path; it closes the progress, notifies the user and
				// starts the media scan and ringtone chooser.
				case NOTIFY_DATA:
					if (dialog != null) {
						dialog.dismiss();

						Toast toast = Toast.makeText(MyLibrary.this, R.string.tip_download_end,
								2000);
						toast.setGravity(Gravity.BOTTOM, 0, 0);
						toast.show();

						DownloadFinished();

					}
					break;
				// Ignored once the download flag is cleared, so a late progress message cannot
				// reopen a cancelled dialog.
				case SHOW_DIALOG:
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
				// Posted by handleIntent with a full search URL in obj.
				case 11:	//need to load other url
					mWebView.loadUrl((String) msg.obj);
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		}
	    
	    /**
	     * The item order sets the index used below: 0 ringtone, 1 alarm, 2 notification, 3
	     * contact; all act on the file in strMP3File.
	     */
	    private void startdialog() {
			String strTitle = MyLibrary.this.getResources().getString(R.string.title_download_end);
			AlertDialog.Builder builder = new AlertDialog.Builder(MyLibrary.this).setTitle(strTitle);
			CharSequence[] items = { 
					MyLibrary.this.getResources().getString(R.string.menu_ringtone),
					MyLibrary.this.getResources().getString(R.string.menu_alarm),
					MyLibrary.this.getResources().getString(R.string.menu_notification),
					MyLibrary.this.getResources().getString(R.string.menu_contact_ring) };

			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					switch (arg1) {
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
	     * Routes the search URL through handler code 11 rather than loading it directly.
	     */
	    private void handleIntent(Intent intent) {
	        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
	            String query = intent.getStringExtra(SearchManager.QUERY);
				Message m = new Message();
				m.what = 11;
				m.obj = getResources().getString(R.string.search_root) + Uri.encode(query);
				myHandler.sendMessageDelayed(m, 0);
	        }
	    }
	    
	    /**
	     * Opens the search UI with "search" pre-filled and selected, no app data, and local rather
	     * than global search; true marks the request as handled.
	     */
	    public boolean onSearchRequested() {
	    	String appData = "search";
	    	startSearch(appData, true, null, false);
	    	return true;
	    }

	    /**
	     * Replacing the stored intent keeps getIntent() in step with the newest search.
	     */
	    @Override
	    protected void onNewIntent(Intent intent) {
	        setIntent(intent);
	        handleIntent(intent);
	    }
	    
	    /**
	     * stop() throws IllegalStateException when nothing has been prepared or started, so it is
	     * ignored; reset then returns the player to idle for the next preview.
	     */
	    private void stopPlayer() {

			try {
				previewPlayer.stop();
			} catch (IllegalStateException e) {
			}
			previewPlayer.reset();

		}
	    
	    /**
	     * Preview audio is cut whenever the activity leaves the foreground.
	     */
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
	    
	    /**
	     * After release the player cannot be used again, so this happens only when the activity is
	     * destroyed.
	     */
	    protected void onDestroy() {
			if (previewPlayer != null) {
				previewPlayer.release();
			}
			super.onDestroy();
		}
	    
	    /**
	     * Later resumes close a download dialog left open, for example after the contact picker
	     * returns.
	     */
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
	    
		/**
		 * Created lazily on the first preview and shared by the player's completion and error
		 * paths.
		 */
		private ProgressDialog mStreamingProgressDlg;
	    /**
	     * Destination of the most recent download request, written from the script bridge and read
	     * by the scan and the chooser.
	     */
	    private String strMP3File ;

}
