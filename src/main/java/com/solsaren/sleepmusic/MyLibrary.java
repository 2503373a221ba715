/*
 * An activity that shows a ringtone website in a WebView and lets the page's JavaScript, through
 * the "apkshare" bridge, stream a preview or download an audio file. A download is split across
 * MultiDownloadNew threads. A separate polling thread reports progress to MyHandler, which drives
 * a shared ProgressDialog on the UI thread. When a download reaches 100% while bIndownload is
 * still set, the file is sent to the media scanner and a dialog offers to set it as ringtone,
 * alarm, notification or contact ring. Search intents turn into search URLs, and the back key or
 * the dialog's cancel button clears bIndownload and stops every registered download thread.
 */
package com.solsaren.sleepmusic;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class MyLibrary extends Activity
{
	private WebView mWebView;
	private AdView adView;
	private String mStrPath;
	/**
	 * Download threads, guarded by this activity's monitor: removeThread and stopAllThreads are
	 * synchronized methods, and doInBackground locks MyLibrary.this. stopAllThreads casts every
	 * entry to MultiDownloadNew.
	 */
	private ArrayList<Thread> mThreadsList = new ArrayList<Thread>();

	public static final int CMD_REFRESH = Menu.FIRST;
	public static final int CMD_HOME = Menu.FIRST + 1;

	/**
	 * Volatile because the polling thread reads it while the UI thread clears it (cancel button,
	 * back key). doInBackground sets it to true.
	 */
	private volatile boolean bIndownload = false;
	/**
	 * Skips the first onResume, so only later resumes post DISMISS_DIALOG.
	 */
	private Boolean mbResume = false;
	private int miSetType = 0;
	private boolean bSearch = false;
	private MediaPlayer previewPlayer;
	private ProgressDialog mStreamingProgressDlg;
	/**
	 * Local path of the most recent download. It is set by download() and read after completion by
	 * DownloadFinished and the chooser dialog, so a newer download overwrites it.
	 */
	private String strMP3File;
	private ProgressDialog dialog;
	private ProgressDialog webloaddlg;
	private MyHandler myHandler;

	/**
	 * The no-argument Handler binds to the looper of the thread constructing the activity, so
	 * messages posted from worker threads run there.
	 */
	public MyLibrary()
	{
		if (android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED))
		{
			mStrPath = "/sdcard/ThirdRing/tmp/";
		}
		else
		{
			mStrPath = "/data/ThirdRing/tmp/";
		}
		myHandler = new MyHandler();

		previewPlayer = new MediaPlayer();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_ring);
		String strKey = null;

		// Get the intent and verify the action
		Intent intent = getIntent();
		String action = intent.getAction();
		// For a search launch, the query is remembered and the search box is reopened.
		if (Intent.ACTION_SEARCH.equals(action))
		{
			this.bSearch = true;
			strKey = intent.getStringExtra(SearchManager.QUERY);
		    this.onSearchRequested();
		}

		dialog = new ProgressDialog(this);
		// Cancel clears the flag first, so the polling loop exits and the download threads are
		// stopped.
		dialog.setButton(getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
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
		// Normal launch loads the home page and the dialog closes in onPageFinished. Search launch
		// loads search_root plus the encoded query, or nothing if the query is empty.
		if(!this.bSearch)
		{
			mWebView.loadUrl(getResources().getString(R.string.more_ring));
		}
		else
		{
			if(strKey != null && strKey.length() > 0)
			{
				mWebView.loadUrl(getResources().getString(R.string.search_root) + Uri.encode(strKey));
			}
			webloaddlg.dismiss();
		}

		mWebView.setWebViewClient(new WebViewClient()
		{
			// Off-site links are handed to whatever app handles ACTION_VIEW, and on-site links
			// load in place. It returns true in both cases, so the WebView never navigates on its
			// own.
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				if (isSiteUrl(url) == false)
				{
					Uri uri = Uri.parse(url);
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					try
					{
						MyLibrary.this.startActivity(it);
					}
					catch (ActivityNotFoundException e)
					{
						Log.w("newinfo", "No activity to handle " + url);
					}
				}
				else
				{
					System.out.println(url);
					view.loadUrl(url);
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				webloaddlg.dismiss();

				super.onPageFinished(view, url);
			}
		});

		DemoJSInterface demoInterface = new DemoJSInterface();
		// Page scripts reach the DemoJSInterface methods as apkshare.audit(url) and
		// apkshare.download(url).
		mWebView.addJavascriptInterface(demoInterface, "apkshare");

		adView = new AdView(this, AdSize.BANNER,
				"YOUR_AD_UNIT_ID");

		LinearLayout layout = (LinearLayout) findViewById(R.id.mainLayout);
		layout.addView(adView);
		adView.loadAd(new AdRequest());
	}

	private boolean isSiteUrl(String url)
	{
		String domain = getString(R.string.txt_domain).toLowerCase(Locale.US);
		String host = Uri.parse(url).getHost();
		if (host == null || domain.length() == 0)
		{
			return false;
		}
		host = host.toLowerCase(Locale.US);
		return host.equals(domain) || host.endsWith("." + domain);
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, CMD_REFRESH, 0, R.string.menu_refresh).setIcon(
				R.drawable.ic_menu_refresh);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);
		switch (item.getItemId())
		{
		case CMD_REFRESH:
		{
			mWebView.reload();
			break;
		}
		case CMD_HOME:
		{
			mWebView.loadUrl(getString(R.string.more_ring));
			break;
		}
		default:
			break;
		}

		// Reports every item as handled.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back always cancels running downloads before stepping back in web history. With no
		// history it falls through to the default back behavior.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			bIndownload = false;
			stopAllThreads();

			if (mWebView.canGoBack())
			{
				mWebView.goBack();
				return true;
			}
			else if(this.bSearch)
			{
				bSearch = false;
				return super.onKeyDown(keyCode, event);
			}

		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Handles messages posted from the download and search code.
	 */
	class MyHandler extends Handler
	{
		/**
		 * NOTIFY_DATA, -2, SHOW_DIALOG, DISMISS_DIALOG and LOAD_URL are handled below. Any other
		 * code, such as the -1 from the polling thread, falls to default.
		 */
		private static final int NOTIFY_DATA = 1;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_DIALOG = 6;
		private static final int SHOW_MSG = 8;
		private static final int LOAD_URL = 11;
		private static final String INFO = "info";

		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			// Completion: close progress, toast, then scan the file and open the chooser.
			case NOTIFY_DATA:
				if (dialog != null)
				{
					dialog.dismiss();
					Toast toast = Toast.makeText(
							MyLibrary.this,
							R.string.tip_download_end,
							2000);
					toast.setGravity(Gravity.BOTTOM, 0, 0);
					toast.show();

					DownloadFinished();
				}
				break;
			case -2:
			{
				dialog.dismiss();
			}
				break;
			case SHOW_DIALOG:
				// Ignored once the download is cancelled, so a late progress message cannot reopen
				// the dialog. msg.obj holds text such as "42%".
				if (dialog != null && MyLibrary.this.bIndownload)
				{
					dialog.setMessage("Loading " + msg.obj);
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
			case LOAD_URL:
				mWebView.loadUrl((String)msg.obj);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}

		private void notifyDataSetChanged()
		{
			Message data = new Message();
			data.what = NOTIFY_DATA;
			sendMessage(data);
		}

		private void showMyDialog()
		{
			this.sendEmptyMessage(SHOW_DIALOG);
		}

		private void dismissMyDialog()
		{
			this.sendEmptyMessage(DISMISS_DIALOG);
		}
	}

	class QueryImgTask extends AsyncTask
	{
		/**
		 * Called directly by the polling thread, not by AsyncTask publishing. A cancelled download
		 * closes the dialog; otherwise a SHOW_DIALOG message carries the percent text.
		 */
		protected void onProgressUpdate(int progress)
		{
			if (!MyLibrary.this.bIndownload )
			{
				dialog.dismiss();
			}
			else
			{
				Message dialogshow = new Message();
				dialogshow.what = MyHandler.SHOW_DIALOG;
				dialogshow.obj = progress + "%";
				myHandler.sendMessageDelayed(dialogshow, 0);
			}
		}

		/**
		 * arg0 is {URL, local file path, thread count as a string}, for example {url,
		 * "/sdcard/ThirdRing/Audio/b.mp3", "3"}. The method starts the download and a polling
		 * thread, then returns at once.
		 */
		protected Object doInBackground(Object... arg0)
		{
			bIndownload = true;
			String strPath;
			if (android.os.Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED))
			{
				strPath = "/sdcard/ThirdRing/tmp/";
			}
			else
			{
				strPath = "/data/ThirdRing/tmp/";
			}
			int iThread = Integer.parseInt((String) arg0[2]);

			System.out.println((String) arg0[0]);
			System.out.println((String) arg0[1]);
			System.out.println(strPath);

			final String strObj = (String) arg0[1];
			final MultiDownloadNew multiDownload = new MultiDownloadNew(
					iThread, (String) arg0[0], (String) arg0[1], strPath);
			// Same monitor as the synchronized removeThread and stopAllThreads, so a concurrent
			// stopAllThreads sees the new thread.
			synchronized (MyLibrary.this)
			{
				mThreadsList.add(multiDownload);
			}
			multiDownload.start();
			myHandler.sendMessage(myHandler.obtainMessage(MyHandler.SHOW_DIALOG, "0%"));

			Thread tr = new Thread(new Runnable()
			{
				public void run()
				{
					long timeStart = new Date().getTime();
					// Polls every 200 ms until the download reports 100% or the flag is cleared.
					while (multiDownload.getPercntInt() < 100 && bIndownload)
					{
						try
						{
							Thread.sleep(200);
							onProgressUpdate(multiDownload.getPercntInt());
						}
						catch (InterruptedException e1)
						{
							Message msgData = new Message();
							msgData.what = -1;
							myHandler.sendMessage(msgData);
						}
					}
					Message msgData = new Message();

					// Success needs 100% and a flag still set; the file path goes along as
					// msg.obj. Anything else sends -2, which closes the dialog.
					if (multiDownload.getPercntInt() == 100 && bIndownload)
					{
						msgData.what = MyHandler.NOTIFY_DATA;
						msgData.obj = strObj;
					}
					else
					{
						msgData.what = -2;
						dialog.dismiss();
					}
					myHandler.sendMessage(msgData);
				}

			});
			tr.start();

			return true;
		}
	}

	/**
	 * Removes only the first entry equal to curThread and reports whether one was found.
	 */
	public synchronized boolean removeThread(Thread curThread)
	{
		boolean bRes = false;
		for (int iIndex = 0; iIndex < mThreadsList.size(); iIndex++)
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

	/**
	 * Stops each thread that is still alive, then empties the list, so later cancels have nothing
	 * left to stop.
	 */
	public synchronized void stopAllThreads()
	{
		MultiDownloadNew curThread;
		for (int iIndex = 0; iIndex < mThreadsList.size(); iIndex++)
		{
			curThread = (MultiDownloadNew) mThreadsList.get(iIndex);
			if (curThread != null && curThread.isAlive() == true)
			{
				curThread.stopRun();
			}
		}
		mThreadsList.clear();
	}

	private boolean addAndSetRingtone(String strAbsoluteFile, int iType)
	{
		return RingUtil.setRingtone(this, strAbsoluteFile, iType);
	}

	/**
	 * Looks up the MediaStore row whose DATA column equals "/mnt" plus the path, then the bare
	 * path. For example, "/sdcard/ThirdRing/Audio/b.mp3" is tried first as
	 * "/mnt/sdcard/ThirdRing/Audio/b.mp3". Column 0 of a match is used as the id for a content URI
	 * that is passed to ChooseContactActivity.
	 */
	private void setContactRingtone(String strAbsoluteFile)
	{
		Log.v("zxl", "strFile = " + strAbsoluteFile);

		Intent intent = new Intent();
		Cursor c = getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				null,
				MediaStore.Audio.Media.DATA + "=?",
				new String[] { "/mnt" + strAbsoluteFile },
				null);

		if (c.getCount() > 0)
		{
			c.moveToFirst();
			int id = c.getInt(0);
			c.close();
			Uri iRingUri = Uri
					.withAppendedPath(
							MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ""
									+ id);
			intent.setData(iRingUri);
			intent.setClass(this, ChooseContactActivity.class);
			startActivity(intent);
		}
		else
		{
			c.close();
			Cursor c1 = getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					null,
					MediaStore.Audio.Media.DATA + "=?",
					new String[] { strAbsoluteFile },
					null);

			if (c1.getCount() > 0)
			{
				c1.moveToFirst();
				int id = c1.getInt(0);
				c1.close();
				Uri iRingUri = Uri
						.withAppendedPath(
								MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
								"" + id);
				intent.setData(iRingUri);
				intent.setClass(this, ChooseContactActivity.class);
				startActivity(intent);
			}
			else
			{
				// Neither path is indexed yet, so the user is told to wait and the chooser reopens
				// for another try.
				c1.close();
				String strWarning = "File synconization ongoing and please try again!";
				Toast.makeText(this, strWarning, Toast.LENGTH_LONG).show();
				startdialog();
			}
		}
	}

	/**
	 * The scan broadcast asks the media scanner to index the new file, which setContactRingtone's
	 * MediaStore lookup depends on.
	 */
	public void DownloadFinished()
	{
		sendBroadcast(new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
				Uri.fromFile(new File(strMP3File))));

		startdialog();
	}

	private void startdialog()
	{
		String strTitle = getResources().getString(R.string.title_download_end);
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(strTitle);

		// The order of the items fixes the which values 0 to 3 used in the switch below.
		CharSequence[] item = {
				getResources().getString(R.string.menu_ringtone),
				getResources().getString(R.string.menu_alarm),
				getResources().getString(R.string.menu_notification),
				getResources().getString(R.string.menu_contact_ring) };

		builder.setItems(item, new DialogInterface.OnClickListener() { // 添加一下拉列表项
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case 0:
							addAndSetRingtone(strMP3File,
									RingtoneManager.TYPE_RINGTONE);
							break;
						case 1:
							addAndSetRingtone(strMP3File, RingtoneManager.TYPE_ALARM);
							break;
						case 2:
							addAndSetRingtone(strMP3File,
									RingtoneManager.TYPE_NOTIFICATION);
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
	 * Sends the search URL through LOAD_URL so it loads from the handler's queue.
	 */
	private void handleIntent(Intent intent)
	{
		String action = intent.getAction();
        if (Intent.ACTION_SEARCH.equals(action)) {
            String key = intent.getStringExtra(SearchManager.QUERY);
            Message msg = new Message();
            msg.what = MyHandler.LOAD_URL;
            msg.obj = getResources().getString(R.string.search_root)+Uri.encode(key);
            myHandler.sendMessageDelayed(msg, 0);
        }
	}

	@Override
	public boolean onSearchRequested()
	{
		String strFilter = "search";
		startSearch(strFilter, true, null, false);
		return true;
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		setIntent(intent);
		handleIntent(intent);
	}

	/**
	 * stop() throws IllegalStateException when the player was never started, and that is ignored.
	 * reset() then returns the player to idle so setDataSource can be called again.
	 */
	private void stopPlayer()
	{
		try {
			previewPlayer.stop();
		} catch (IllegalStateException e) {
		}
		previewPlayer.reset();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		if (previewPlayer != null)
			stopPlayer();

	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (previewPlayer != null)
			stopPlayer();
	}

	@Override
	protected void onDestroy()
	{
		// Releases the player; stopPlayer must not run on it afterwards.
		previewPlayer.release();
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		Log.v("newinfo", "onResume called!");
		// The first resume follows onCreate and only sets the flag. Later resumes close any
		// leftover download dialog.
		if (mbResume)
		{
			Log.v("newinfo", "1 onResume called!");
			myHandler.sendEmptyMessage(MyHandler.DISMISS_DIALOG);
		}
		else
		{
			mbResume = true;
		}

		super.onResume();

	}

	class DemoJSInterface
	{
		@JavascriptInterface
		public void audit(String strFile)
		{
			final String strPreviewFile = strFile;
			MyLibrary.this.runOnUiThread(new Runnable()
			{
				public void run()
				{
					if (mStreamingProgressDlg == null)
					{
						mStreamingProgressDlg = new ProgressDialog(MyLibrary.this);
						mStreamingProgressDlg.setTitle(R.string.mStreaming_title);
						mStreamingProgressDlg.setMessage(MyLibrary.this
								.getString(R.string.mStreaming_message));
						mStreamingProgressDlg.setIndeterminate(true);
						mStreamingProgressDlg.setCancelable(true);
						mStreamingProgressDlg.setButton(MyLibrary.this.getString(
								R.string.stop),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dlgInterface, int arg1)
							{
								stopPlayer();
							}
						});
					}
					mStreamingProgressDlg.show();
				}
			});

			Thread streamingThread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						previewPlayer.reset();
						previewPlayer.setDataSource(strPreviewFile);
						previewPlayer.prepare();
						previewPlayer.start();
						// On completion the dialog is closed and the player is reset for the next
						// preview.
						previewPlayer
								.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
								{
									@Override
									public void onCompletion(MediaPlayer mp)
									{
										try
										{
											mStreamingProgressDlg.dismiss();
											previewPlayer.reset();
										}
										catch (Exception e)
										{
										}
									}
								});
					}
					catch (Exception e)
					{
						Log.w("newinfo", "preview playback failed", e);
						// Failures are reported back on the handler's thread, where the dialog and
						// toast can be touched.
						myHandler.post(new Runnable()
						{
							public void run()
							{
								mStreamingProgressDlg.dismiss();
								Toast.makeText(MyLibrary.this, "Unable to play preview",
										Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			});
			streamingThread.start();
		}

		@JavascriptInterface
		public void download(String strURL)
		{
			QueryImgTask newsImgTask = new QueryImgTask();
			String strFile = "";

			if (android.os.Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED))
			{
				strFile = "/sdcard/ThirdRing/Audio/";
			}
			else
			{
				strFile = "/data/ThirdRing/Audio/";
			}
			strFile += strURL.substring(strURL.lastIndexOf('/') + 1);
			strMP3File = strFile;
			newsImgTask.execute(strURL, strFile, "3");
		}

	}
}
