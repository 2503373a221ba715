/*
 * Lists the audio files in the ThirdRing/Audio folder five per page, plays one at a time, and sets
 * a chosen file as ringtone, alarm, notification or contact ring, or deletes it. On the first
 * launch InitPackage copies the bundled assets into that folder. getLocalRings then reads the
 * folder into mList, newest first, and updateView clamps miPageIndex and shows or hides the paging
 * buttons. MyAdapter draws only the current page through getSize and getElement. Playback runs in
 * a playAudioTask; onPlay stops any earlier task first, and paging, pausing and leaving the screen
 * stop it too.
 */
package com.solsaren.iphone5;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.ralvilin.util.Download;
import com.ralvilin.util.FileUtil;
import com.ralvilin.util.OtherUtil;
import com.ralvilin.util.RingInfo;
import com.ralvilin.util.RingUtil;
import com.ralvilin.util.WifiUtil;
import com.solsaren.EffectCar.ChooseContactActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

/**
 * loading rings
 * 
 * **/
public class MainActivity extends Activity {
	/**
	 * Rows per page; getSize, getElement, setElement and calcTotalPages all divide mList by this.
	 */
	private static final int NUMPERPAGE = 5;
	/**
	 * False until the first onResume, so the list that onCreate already loaded is not scanned a
	 * second time.
	 */
	private boolean mbResume = false;
	private AdView adView;
	/**
	 * Zero-based page shown; updateView pulls it back into 0..miPageTotal-1 after every change.
	 */
	private int miPageIndex = 0;
	/**
	 * Only recomputed when the audio folder exists, so it keeps its previous value if the folder
	 * is missing.
	 */
	private int miPageTotal = 0;
	/**
	 * Set by stopRingPlay and by delete; MyPlayerRunnable reads it to resume mMediaPlayer instead
	 * of loading a new source.
	 */
	private boolean mbPause = false;
	/**
	 * Set when an asset copy fails, and it stops InitPackage from writing its marker file.
	 */
	private boolean mbReleaseFailed = false;
	/**
	 * Path of the row whose Play was pressed; playAudioTask plays this field, not its argument.
	 */
	private String mStrCurFile;
	/**
	 * Holds every file in the folder across all pages; the adapter maps page-relative positions
	 * into it.
	 */
	private ArrayList<RingInfo> mList = new ArrayList<RingInfo>();
	private ImageButton mBtnPrev;
	private ImageButton mBtnNext;
	private Button mBtnMore;
	private Button mBtnSearch;
	private MyAdapter mAdapter = new MyAdapter();
	private ListView mLvRing;
	/**
	 * Shared player used by getCurPlayerDuration to read durations and by MyPlayerRunnable and
	 * MyHandler; the playing task owns a separate player.
	 */
	private MediaPlayer mMediaPlayer = new MediaPlayer();
	private MyHandler mHandler = new MyHandler();
	/**
	 * Kept so that a popup still open is dismissed before a new one is built.
	 */
	private QuickActionActivity mQuickAction = null;
	/**
	 * Its run just calls refreshListView; onResume and delete use it to rescan the folder.
	 */
	private LocalRunnable runnable = new LocalRunnable();
	/**
	 * Shown by the More button while the archive downloads; onResume dismisses it when this screen
	 * comes back.
	 */
	private ProgressDialog dialog;
	/**
	 * Latest playback task; it stays non-null after stopping, so stopRingPlay may call StopPlay on
	 * a task that has already stopped.
	 */
	private playAudioTask pAudio;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_rings);
		dialog = new ProgressDialog(this);
		String strText = getResources().getString(R.string.txt_loading);
		dialog.setMessage(strText);
		// Runs before the folder is scanned below, so that files copied on the first launch
		// already appear in the list.
		InitPackage();
		// clear temp folder
		String zipFile = RingUtil.getZipFilePath();
		// Deleting the cached archive makes the first More press after launch download it again,
		// because More skips the download when the file exists.
		FileUtil.delFile(zipFile);
		String zipFold = RingUtil.getTempPath() + "ringtone_xml";
		try {
			FileUtil.delAllFile(zipFold);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// ad banner
		adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		RelativeLayout layout = (RelativeLayout) this
				.findViewById(R.id.gridview_layout_top);
		layout.addView(adView);
		adView.loadAd(new AdRequest());
		initView();
		mLvRing.setAdapter(mAdapter);
		String strStatus = Environment.getExternalStorageState();
		// Read-only and shared storage only show an alert that finishes the screen. For any other
		// state that is not mounted, the alert appears and the list load still runs, with its
		// exceptions ignored.
		if (strStatus.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
			showFinalAlert(getResources().getText(R.string.sdcard_readonly));
		else if (strStatus.equals(Environment.MEDIA_SHARED))
			showFinalAlert(getResources().getText(R.string.sdcard_shared));
		else {
			if (!strStatus.equals(Environment.MEDIA_MOUNTED)) {
				showFinalAlert(getResources().getText(R.string.no_sdcard));
			}
			try {
				getLocalRings();
				updateView();
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Cannot be cancelled; its only button ends the activity.
	 */
	private void showFinalAlert(CharSequence paramCharSequence) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(getResources().getText(R.string.alert_title_failure))
				.setMessage(paramCharSequence);
		builder.setPositiveButton(R.string.alert_ok_button,
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface paramDialogInterface, int paramInt) {
						finish();
					}
				}).setCancelable(false).show();
	}

	/**
	 * After release, mMediaPlayer can no longer be used, so this must stay the last use of it.
	 */
	protected void onDestroy() {
		if (mMediaPlayer.isPlaying())
			mMediaPlayer.stop();
		mMediaPlayer.release();
		super.onDestroy();
	}

	/**
	 * Only the shared mMediaPlayer is stopped here; task playback is halted in onPause.
	 */
	protected void onStop() {
		super.onStop();
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}
	}

	protected void onPause() {
		super.onPause();
		stopRingPlay();
	}

	protected void onResume() {
		// Later resumes rescan the folder, which picks up files added or removed while another
		// screen was in front.
		if (mbResume) {
			runnable.run();
		} else {
			mbResume = true;
		}
		if (dialog != null) {
			dialog.dismiss();
		}
		super.onResume();
	}

	/**
	 * Same steps as the paging buttons, without changing the page.
	 */
	protected void refreshListView() {
		getLocalRings();
		updateView();
		mAdapter.notifyDataSetChanged();
	}

	private void initView() {
		mBtnPrev = (ImageButton) findViewById(R.id.btn_prev);
		mBtnNext = (ImageButton) findViewById(R.id.btn_next);
		mBtnMore = (Button) findViewById(R.id.btn_more);
		mBtnSearch = (Button) findViewById(R.id.btn_search);
		mLvRing = (ListView) findViewById(R.id.lv_ring);
		mBtnPrev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View paramView) {
				stopRingPlay();
				// The index may go below zero here; updateView clamps it back to 0.
				miPageIndex--;
				getLocalRings();// mlist
				updateView();
				mAdapter.notifyDataSetChanged();
			}
		});

		mBtnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View paramView) {
				stopRingPlay();
				miPageIndex++;
				getLocalRings();// mlist
				updateView();
				mAdapter.notifyDataSetChanged();
			}
		});

		mLvRing.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView arg0, View arg1, int arg2,
					long arg3) {
				Log.v("zxl", arg2 + "clicked!");
			}
		});
		mMediaPlayer
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					// Returns the shared player to the idle state when a clip ends, so
					// setDataSource can be called on it again.
					public void onCompletion(MediaPlayer arg0) {
						try {
							mMediaPlayer.reset();
						} catch (Exception e) {

						}
					}
				});

		mBtnMore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View paramView) {
				stopRingPlay();
				// The download and the next screen are reached only with a network; otherwise a
				// dialog explains why.
				Boolean bConn = WifiUtil.isNetworkAvailable(MainActivity.this);
				if (bConn) {
					dialog.show();
					// The download blocks, so it runs on its own thread, and startActivity is also
					// called from that thread.
					Thread thread = new Thread(new Runnable() {
						public void run() {
							String strZipFile = getString(R.string.url_root);
							Log.v("zxl", "strZipFile input" + strZipFile);
							// Removes one trailing slash and then cuts after the last slash. For
							// example, "x/y/z/" becomes "x/y/z", then "x/y/", and the archive name
							// is appended to give "x/y/ringtone_xml.zip".
							if (strZipFile.endsWith("/")) {
								strZipFile = strZipFile.substring(0,
										strZipFile.length() - 1);
							}
							strZipFile = strZipFile.substring(0,
									strZipFile.lastIndexOf("/") + 1);
							Log.v("zxl", "strZipFile output" + strZipFile);
							strZipFile = strZipFile + "ringtone_xml.zip";
							String strZipDest = RingUtil.getZipFilePath();
							Log.v("zxl", "strZipDest output = " + strZipDest);
							if (!FileUtil.fileExist(strZipDest)) {
								Log.v("zxl", (new Date()).getTime()
										+ " getWebFile started = "
										+ strZipDest);
								MainActivity.getWebFile(strZipFile, strZipDest);
								Log.v("zxl", (new Date()).getTime()
										+ " getWebFile ended = " + strZipDest);
							}
							Intent localIntent = new Intent(MainActivity.this,
									CategoryActivity.class);
							Bundle mBundle = new Bundle();
							// The next screen receives the unchanged root, not the parent folder
							// used for the archive.
							mBundle.putString("currentdir",
									MainActivity.this.getString(R.string.url_root));
							localIntent.putExtras(mBundle);
							startActivity(localIntent);
						}
					});
					thread.start();
				} else {
					showInfoNoWifi(getString(R.string.txt_wifi_none_title),
							getString(R.string.txt_no_wifi_connection));
				}
			}
		});
		mBtnSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View paramView) {
				stopRingPlay();
				Intent intent = new Intent(MainActivity.this, MyLibrary.class);
				intent.setAction(Intent.ACTION_SEARCH);
				startActivity(intent);
			}
		});

	}

	/**
	 * Deletes the destination first, so the result shows only whether this download produced the
	 * file. Download.run is called directly, so it runs on the caller's thread, and this method
	 * must not be called from the UI thread.
	 */
	public static boolean getWebFile(String strURL, String strDestFile) {
		FileUtil.delFile(strDestFile);
		Log.v("zxl", "getWebContent: strURL=" + strURL);
		Log.v("zxl", "getWebContent: strDestFile=" + strDestFile);
		Download dload = new Download(0, strURL, strDestFile);
		dload.run();
		return FileUtil.fileExist(strDestFile);
	}

	public void showInfoNoWifi(String msgTitle, String msgString) {
		new AlertDialog.Builder(this).setTitle(msgTitle).setMessage(msgString)
				.setPositiveButton(
						getResources().getString(R.string.alert_ok_button),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
	}

	/**
	 * Clamps the page and then sets the buttons. With no files, miPageTotal is 0, so the index
	 * becomes -1 and then 0, and both buttons hide. With 3 pages on index 2, Prev shows and Next
	 * hides.
	 */
	private void updateView() {
		if (this.miPageIndex >= this.miPageTotal)
			this.miPageIndex = (this.miPageTotal - 1);
		if (this.miPageIndex < 0)
			this.miPageIndex = 0;
		if (this.miPageIndex <= 0)
			mBtnPrev.setVisibility(View.GONE);
		else
			mBtnPrev.setVisibility(View.VISIBLE);
		if (this.miPageIndex >= this.miPageTotal - 1)
			mBtnNext.setVisibility(View.GONE);
		else
			mBtnNext.setVisibility(View.VISIBLE);
	}

	/**
	 * Rounds up: 12 files give 12/5 = 2 with remainder 2, so 3 pages; 0 files give 0 pages.
	 */
	private int calcTotalPages(int paramInt) {
		int iPages = paramInt / NUMPERPAGE;
		if (paramInt % NUMPERPAGE != 0)
			iPages++;
		return iPages;
	}

	protected void getLocalRings() {
		// The list is rebuilt from disk each time, so entries of deleted files disappear. bPlayOn
		// resets to true, so every row shows Play again.
		if (mList.size() > 0) {
			mList.clear();
		}
		String strDir = RingUtil.getRootPath();
		strDir += "/ThirdRing/Audio/";
		File file = new File(strDir);
		if (file.exists()) {
			File[] subFiles = file.listFiles();
			// listFiles returns null on an I/O error, and an empty array keeps the sort and the
			// loop valid.
			if (subFiles == null) {
				subFiles = new File[0];
			}
			Arrays.sort(subFiles, new sortByTime());
			for (int iIndex = 0; iIndex < subFiles.length; iIndex++) {
				File curFile = subFiles[iIndex];
				// Subfolders are skipped; only plain files become rows.
				if (curFile.isFile()) {
					try {
						RingInfo ringInfo = new RingInfo();
						ringInfo.strTitle = curFile.getName();
						ringInfo.strDir = curFile.getAbsolutePath();
						ringInfo.lFilesize = curFile.length();
						ringInfo.bPlayOn = true;
						mList.add(ringInfo);
					} catch (Exception e) {

					}
				}
			}
			miPageTotal = calcTotalPages(mList.size());
			Log.v("zxl", "mList.size() = " + mList.size());
		}
	}

	/**
	 * Row count of the current page. With 12 files on the last page (index 2), 12 % 5 = 2 rows.
	 * With 10 files, the remainder is 0, so the last page shows all 5.
	 */
	private int getSize() {
		int iCnt = NUMPERPAGE;
		if (mList != null) {
			if (mList.size() == 0) {
				iCnt = 0;
			} else if (miPageIndex >= miPageTotal - 1
					&& mList.size() % NUMPERPAGE != 0) {
				iCnt = mList.size() % NUMPERPAGE;
			} else {
				iCnt = NUMPERPAGE;
			}
		} else {
			iCnt = 0;
		}
		return iCnt;
	}

	/**
	 * Maps a page-relative row to mList. Row 3 of page 1 is element 1*5+3 = 8. Null is returned
	 * for rows beyond the list's end.
	 */
	private Object getElement(int iIndex) {
		if (mList == null || iIndex < 0 || iIndex >= NUMPERPAGE
				|| miPageIndex * NUMPERPAGE + iIndex >= mList.size())
			return null;
		return mList.get(miPageIndex * NUMPERPAGE + iIndex);
	}

	/**
	 * Every row goes back to Play, then only the valid target row gets bSet. Passing -1 therefore
	 * only resets all rows, which onPostExecute relies on.
	 */
	private boolean setElement(int iIndex, boolean bSet) {
		for (int i = 0; i < mList.size(); i++) {
			mList.get(i).bPlayOn = true;
		}
		if (mList == null || iIndex < 0 || iIndex >= NUMPERPAGE
				|| miPageIndex * NUMPERPAGE + iIndex >= mList.size())
			return true;
		mList.get(miPageIndex * NUMPERPAGE + iIndex).bPlayOn = bSet;
		return true;
	}

	/**
	 * Looks for the file's MediaStore row, first with "/mnt" prefixed to the path, then with the
	 * path as given. Column 0 of the first match is taken as the media id and passed in the intent
	 * data to the contact picker. When neither query matches, a toast asks the user to retry once
	 * the media scanner has indexed the file.
	 */
	private void setContactRingtone(String strFile) {
		Intent intent = new Intent();
		int id;
		Cursor cursor1 = getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
				"_data=?", new String[] { "/mnt" + strFile }, null);
		if (cursor1.getCount() > 0) {
			cursor1.moveToFirst();
			id = cursor1.getInt(0);
			cursor1.close();
			Uri localUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + id);
			intent.setData(localUri);
			intent.setClass(MainActivity.this, ChooseContactActivity.class);
			startActivity(intent);
		} else {
			cursor1.close();
			Cursor cursor = getContentResolver()
					.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
							null, "_data=?", new String[] { strFile }, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				id = cursor.getInt(0);
				cursor.close();
				Uri localUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,"" + id);
				intent.setData(localUri);
				intent.setClass(MainActivity.this, ChooseContactActivity.class);
				startActivity(intent);
			} else {
				cursor.close();
				String strMsg = "File synconization ongoing and please try again!";
				Toast.makeText(MainActivity.this, strMsg, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * iPos is page-relative; getElement resolves it against the current page.
	 */
	private boolean addAndSetRingtone(int iPos, int iType) {
		RingInfo localRing = (RingInfo) getElement(iPos);
		String strFilePath = localRing.strDir;
		return RingUtil.setRingtone(this, strFilePath, iType);
	}

	/**
	 * Prepares the file on the shared player only to read its length, then resets the player for
	 * the next call. For example, 95000 ms becomes 95 seconds before formatting. On failure the
	 * player is reset and an empty string is returned.
	 */
	private String getCurPlayerDuration(String strMP3File) {
		try {
			mMediaPlayer.setDataSource(strMP3File);
			mMediaPlayer.prepare();
			int iDuration = mMediaPlayer.getDuration();
			mMediaPlayer.reset();
			return OtherUtil.FormatDuration(iDuration / 1000);
		} catch (IllegalStateException e) {
			mMediaPlayer.reset();
		} catch (IOException e) {
			mMediaPlayer.reset();
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Holds the child views of one row, stored as the row's tag so recycled rows skip
	 * findViewById.
	 */
	public final class ViewHolder {
		public ImageView iv_img;
		public TextView tv_title;
		public TextView tv_length;
		public TextView tv_size;
		public ImageButton btn_play;
		public ImageButton btn_pause;
		public ImageButton btn_set;
	}

	/**
	 * listview adapter
	 * **/
	class MyAdapter extends BaseAdapter {
		/**
		 * Reassigned on every getView call, so it refers to whichever row was bound last.
		 */
		private ViewHolder holder;

		public MyAdapter() {
		}

		public int getCount() {
			return getSize();
		}

		public Object getItem(int iIndex) {
			return getElement(iIndex);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Each row shows either Play or Pause, depending on bPlayOn; false marks the one row
		 * currently playing. Listeners are created anew on each bind, so a recycled row always
		 * acts on its current position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(MainActivity.this).inflate(R.layout.my_rings_item, null);
				holder.iv_img = (ImageView) convertView.findViewById(R.id.iv_ico);
				holder.tv_title = (TextView) convertView.findViewById(R.id.tv_ring_title);
				holder.tv_length = (TextView) convertView.findViewById(R.id.tv_ring_length);
				holder.tv_size = (TextView) convertView.findViewById(R.id.tv_ring_size);
				holder.btn_play = (ImageButton) convertView.findViewById(R.id.btn_play);
				holder.btn_pause = (ImageButton) convertView.findViewById(R.id.btn_pause);
				holder.btn_set = (ImageButton) convertView.findViewById(R.id.btn_set);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			RingInfo ring = (RingInfo) getElement(position);
			if (ring != null) {
				holder.tv_title.setText(ring.strTitle);
				// Preparing each visible file here is what fills in the duration text.
				holder.tv_length.setText(getResources().getString(R.string.txt_fileduration) + getCurPlayerDuration(ring.strDir));
				holder.tv_size.setText(getResources().getString(R.string.txt_filesize) + OtherUtil.FormatFileSize(ring.lFilesize));
				
				holder.btn_set.setOnClickListener(new buttonListener(holder, position));
				if (ring.bPlayOn) {
					holder.btn_play.setVisibility(View.VISIBLE);
					holder.btn_play.setOnClickListener(new buttonListener(holder, position));
					holder.btn_pause.setVisibility(View.GONE);
				} else {
					holder.btn_play.setVisibility(View.GONE);
					holder.btn_pause.setVisibility(View.VISIBLE);
					holder.btn_pause.setOnClickListener(new buttonListener(holder, position));
				}
			}
			return convertView;
		}

		class buttonListener implements View.OnClickListener {
			private int position;
			private ViewHolder viewHolder;

			public buttonListener(ViewHolder viewHolder, int position) {
				this.viewHolder = viewHolder;
				this.position = position;
			}

			public void onClick(View v) {
				int vid = v.getId();
				// The id is compared against the shared holder's buttons. Every row inflates the
				// same layout, so the ids match whichever row was bound last.
				if (vid == holder.btn_play.getId()) {
					RingInfo ring = (RingInfo) getElement(position);
					MainActivity.this.mStrCurFile = ring.strDir;
					// Marks only this row as playing, then redraws so it shows Pause before the
					// audio starts.
					setElement(position, false);
					updateView();
					mAdapter.notifyDataSetChanged();
					onPlay(viewHolder, position);
				} else if (vid == holder.btn_pause.getId()) {

					setElement(position, true);
					updateView();
					mAdapter.notifyDataSetChanged();
					onPause(viewHolder, position);
				} else if (vid == holder.btn_set.getId()) {
					// Stops playback and sets every row back to Play before the menu opens.
					if (mMediaPlayer != null) {
						stopRingPlay();
						setElement(position, true);
						updateView();
						mAdapter.notifyDataSetChanged();
					}
					// Any popup already open is dismissed before a new one is anchored to the
					// pressed button.
					if (mQuickAction == null) {
						mQuickAction = new QuickActionActivity(v);
					} else {
						mQuickAction.dismiss();
						mQuickAction = new QuickActionActivity(v);
					}
					ActionItem actionItem1 = new ActionItem();
					actionItem1.setTitle(getResources().getString(R.string.menu_ringtone));
					actionItem1.setIcon(getResources().getDrawable(R.drawable.ringtone));
					actionItem1.setOnClickListener(new View.OnClickListener() {
						public void onClick(View paramView) {
							MainActivity.this.addAndSetRingtone(buttonListener.this.position,RingtoneManager.TYPE_RINGTONE);
							mQuickAction.dismiss();
						}
					});

					ActionItem actionItem2 = new ActionItem();
					actionItem2.setTitle(getResources().getString(R.string.menu_alarm));
					actionItem2.setIcon(getResources().getDrawable(R.drawable.alarm));
					actionItem2.setOnClickListener(new View.OnClickListener() {
						public void onClick(View paramView) {
							MainActivity.this.addAndSetRingtone(buttonListener.this.position, RingtoneManager.TYPE_ALARM);
							mQuickAction.dismiss();
						}
					});

					ActionItem actionItem3 = new ActionItem();
					actionItem3.setTitle(getResources().getString(R.string.menu_notification));
					actionItem3.setIcon(getResources().getDrawable(R.drawable.notification));
					actionItem3.setOnClickListener(new View.OnClickListener() {
						public void onClick(View paramView) {
							MainActivity.this.addAndSetRingtone(buttonListener.this.position,RingtoneManager.TYPE_NOTIFICATION);
							mQuickAction.dismiss();
						}
					});

					ActionItem actionItem4 = new ActionItem();
					actionItem4.setTitle(getResources().getString(R.string.menu_contact_ring));
					actionItem4.setIcon(getResources().getDrawable(R.drawable.contact));
					actionItem4.setOnClickListener(new View.OnClickListener() {
						public void onClick(View paramView) {
							RingInfo ring = (RingInfo) getElement(position);
							setContactRingtone(ring.strDir);
							mQuickAction.dismiss();
							}
					});

					ActionItem actionItem5 = new ActionItem();
					actionItem5.setTitle(getResources().getString(R.string.menu_delete));
					actionItem5.setIcon(getResources().getDrawable(R.drawable.delete));
					actionItem5.setOnClickListener(new View.OnClickListener() {
						public void onClick(View paramView) {
							// Playback stops before the file is removed from disk.
							if (pAudio != null){
								mbPause = true;
								pAudio.StopPlay();
							}
							RingInfo ring = (RingInfo) getElement(position);
							File file = new File(ring.strDir);
							// delete file
							file.delete();
							mQuickAction.dismiss();
							// The list is rescanned before the MediaStore row is removed. The
							// removal matches on the file's full path in the _data column.
							runnable.run();
							Uri localUri = MediaStore.Audio.Media.getContentUriForPath(ring.strDir);
							String strCondition = "_data=?";
							getContentResolver().delete(localUri, strCondition, new String[] { ring.strDir });
						}
					});

					mQuickAction.addActionItem(actionItem1);
					mQuickAction.addActionItem(actionItem2);
					mQuickAction.addActionItem(actionItem3);
					mQuickAction.addActionItem(actionItem4);
					mQuickAction.addActionItem(actionItem5);
					mQuickAction.show();
				}
			}
		}

	}

	// current active ring play
	private void onPlay(ViewHolder vh, int pos) {
		Log.v("zxl", "____________onplay start.......pos = " + pos);
		// Stops any earlier task before starting a new one, so at most one task holds a started
		// player.
		stopRingPlay();
		pAudio = new playAudioTask();
		Object[] arrObjects = { mStrCurFile};
		pAudio.execute(arrObjects);
	}

	private void onPause(ViewHolder vh, int pos) {
		stopRingPlay();
	}

	private void onSet(ViewHolder vh, int pos) {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bItemResult = true;
		// The back key is always consumed and only opens a dialog; the activity closes only
		// through that dialog's buttons. The if_rate string chooses which dialog appears.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
				if(getString(R.string.if_rate).equalsIgnoreCase("Y")){//rate version
					this.quitSystem(this);	
					bItemResult = true;
				}else{
					this.quitSystem();
					bItemResult = true;
				}
		} else {
			bItemResult = super.onKeyDown(keyCode, event);
		}
		return bItemResult;
	}

	public void quitSystem() {
		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.txt_quit_title))
				.setMessage(getResources().getString(R.string.txt_quit_body))
				.setIcon(R.drawable.icon)
				.setPositiveButton(
						getResources().getString(R.string.btn_yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Stops task playback before finishing, because the task's player
								// is not released in onDestroy.
								stopRingPlay();
								finish();
							}
						})
				.setNegativeButton(
						getResources().getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
	}
	
	/**
	 * Both buttons end the whole process with System.exit. The rate button first opens the app's
	 * market page, using the package name.
	 */
	public void quitSystem(final Context context) {
		final String packagename;
		context.getPackageManager();
		packagename = context.getPackageName();

		new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.txt_quit_title))
				.setMessage(context.getString(R.string.txt_rate))
				.setIcon(R.drawable.icon)
				.setPositiveButton(
						context.getString(R.string.btn_rate_quit),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								System.exit(0);
							}
						})
				.setNegativeButton(
						context.getString(R.string.btn_rate),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								Intent localIntent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packagename));
								context.startActivity(localIntent);
								System.exit(0);
							}
						}).show();
	}

	/**
	 * sort files newest first
	 * **/
	class sortByTime implements Comparator<File> {
		/**
		 * Compares by sign rather than casting the long difference to int. A newer f2 gives a
		 * positive difference and returns 1, which puts f1 after f2.
		 */
		public int compare(File f1, File f2) {
			long ldiff = f2.lastModified() - f1.lastModified();
			return ldiff > 0 ? 1 : (ldiff == 0 ? 0 : -1);
		}
	}

	class LocalRunnable implements Runnable {
		public void run() {
			refreshListView();
		}
	}

	/**
	 * If mbPause is set, resumes the shared mMediaPlayer. Otherwise it stops it if playing, then
	 * loads and starts mStrCurFile. An IllegalStateException resets the player; other exceptions
	 * are ignored.
	 */
	class MyPlayerRunnable implements Runnable {
		public void run() {
			try {
				Log.v("zxl", "play run start.......");
				if (mbPause) {
					Log.v("zxl", "play pause run start.......");
					mMediaPlayer.start();
					mbPause = false;
				} else {
					Log.v("zxl", "play run.......");
					if (mMediaPlayer.isPlaying()) {
						Log.v("zxl", "playing run.......");
						mMediaPlayer.stop();
						mMediaPlayer.reset();
					}
					Log.v("zxl", "src=" + mStrCurFile);
					mMediaPlayer.setDataSource(mStrCurFile);
					mMediaPlayer.prepare();
					mMediaPlayer.start();
				}

			} catch (IllegalStateException e) {
				Log.v("zxl", "play IllegalStateException.......");
				mMediaPlayer.reset();
			} catch (Exception e) {

			}
		}
	}

	class MyHandler extends Handler {
		public MyHandler() {

		}

		@Override
		public void handleMessage(Message msg) {
			// A message with what 0 stops and resets the shared player. A message with what 1
			// expects a ViewHolder in obj and swaps its Play button for Pause.
			switch (msg.what) {
			case 0:
				if (mMediaPlayer.isPlaying())
					mMediaPlayer.stop();
				mMediaPlayer.reset();
				break;
			case 1:
				ViewHolder vh = (ViewHolder) msg.obj;
				vh.btn_play.setVisibility(View.GONE);
				vh.btn_pause.setVisibility(View.VISIBLE);
				break;
			}
			super.handleMessage(msg);
		}
	}
	/****
	 * stop play
	 * */
	private void stopRingPlay() {
		if (pAudio != null) {
			mbPause = true;
			pAudio.StopPlay();
			Log.v("zxl", "stopRingPlay called");
		}
	}
	/**
	 * load asset files
	 * **/
	private void releaseAssetRes(String strSrcFile, String strDestFile) {
		// An existing destination is never overwritten, so only missing files are copied.
		File file = new File(strDestFile);
		if (file.exists()) {
			return;
		}

		InputStream inputStream = null;
		OutputStream outputStream = null;
		BufferedInputStream bInputStream = null;
		BufferedOutputStream bOutputStream = null;
		try {
			bInputStream = new BufferedInputStream((inputStream = getAssets()
					.open(strSrcFile)));
			bOutputStream = new BufferedOutputStream(
					(outputStream = new FileOutputStream(strDestFile)));
			byte[] btBuffer = new byte[1024];
			int iLen = -1;
			// Copies in 1024-byte chunks until read returns -1 at the end of the asset.
			while ((iLen = bInputStream.read(btBuffer)) != -1) {
				bOutputStream.write(btBuffer, 0, iLen);
				bOutputStream.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
			// The partial file is removed, and the failure flag is set only when that delete
			// succeeds.
			if (file.delete()) {
				mbReleaseFailed = true;
			}
		} finally {
			// The buffered streams are closed first, then the underlying ones; each close has its
			// own try so one failure does not skip the rest.
			if (bInputStream != null) {
				try {
					bInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (bOutputStream != null) {
				try {
					bOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * load asset to files
	 * */
	private void InitPackage() {
		// Uses fixed /sdcard paths when storage is mounted and /data paths otherwise. Image assets
		// go under RingUtil's root path instead.
		String strDir;
		String strSoftFolderDir;
		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			strDir = "/sdcard/ThirdRing/Audio/";
			strSoftFolderDir = "/sdcard/ThirdRing/BookMark/";

		} else {
			strSoftFolderDir = "/data/ThirdRing/BookMark/";
			strDir = "/data/ThirdRing/Audio/";
		}
		FileUtil.folderExistOrCreate(strSoftFolderDir);
		String strSoftMark = strSoftFolderDir
				+ getResources().getString(R.string.app_name);
		// A marker file named after the app records that assets were copied. While it exists,
		// nothing is copied or scanned again.
		if (!FileUtil.fileExist(strSoftMark)) {
			try {
				File file = new File(strDir);
				if (!file.exists()) {
					file.mkdirs();
				}
				// Lists the top-level asset names; .png files go to the icon folder and every
				// other name to the audio folder.
				String[] fsubFiles = this.getResources().getAssets().list("");
				for (int iIndex = 0; iIndex < fsubFiles.length; iIndex++) {
					if (fsubFiles[iIndex].endsWith(".png")) {
						String strico = RingUtil.getRootPath() + "/ThirdRing/ico_img/";
						File icoFile = new File(strico);
						if (!icoFile.exists()){
							icoFile.mkdirs();
						}
						releaseAssetRes(fsubFiles[iIndex], strico+ fsubFiles[iIndex]);
					} else {
						releaseAssetRes(fsubFiles[iIndex], strDir + fsubFiles[iIndex]);
					}
				}
			} catch (Exception e) {
				mbReleaseFailed = true;
				e.printStackTrace();
			}
			// Asks the media scanner to index each copied audio file;
			// setContactRingtone relies on those MediaStore rows.
			File[] copied = new File(strDir).listFiles();
			if (copied != null) {
				for (int i = 0; i < copied.length; i++)
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(copied[i])));
			}

			// The marker is not written if a copy failed partway, so it is retried on the next start.
			try {
				if (!mbReleaseFailed)
					FileUtil.createFile(strSoftMark, strSoftMark);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * play file
	 * **/
	class playAudioTask extends AsyncTask {

		/**
		 * Player handed over by doInBackground once prepared; StopPlay releases it. Both sides
		 * lock this task while touching it.
		 */
		private MediaPlayer mPlayer;
		/**
		 * Set by StopPlay. It tells doInBackground not to start and onPostExecute not to reset the
		 * rows.
		 */
		private boolean mStopped = false;

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		/**
		 * Synchronized with the hand-over in doInBackground, so a player is either released here
		 * or never started.
		 */
		public synchronized void StopPlay() {
			mStopped = true;
			if (mPlayer != null) {
				mPlayer.release();
				mPlayer = null;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mPlayer = new MediaPlayer();
			Log.v("zxl", "onPreExecute ");
		}

		protected void onPostExecute(String strtxt) {

		}

		@Override
		protected void onPostExecute(Object result) {
			// The result is TRUE only when a player was handed over and started. A FALSE result
			// without a stop means the file could not be played.
			if (Boolean.FALSE.equals(result) && !mStopped) {
				setElement(-1, true);
				mAdapter.notifyDataSetChanged();
			}
		}

		protected void onProgressUpdate(int iPercent) {

		}

		/**
		 * Plays mStrCurFile, not the parameter that is passed in. A file that cannot be played
		 * puts its row back to Play.
		 */
		@Override
		protected Object doInBackground(Object[] arrParams) {
			Log.v("zxl", "doInBackground called and input 0 = "+ arrParams[0]);
			// A fresh player is prepared off the UI thread. It replaces mPlayer only inside the
			// lock, and only when no stop has been requested.
			MediaPlayer player = new MediaPlayer();
			try {
				player.setDataSource(mStrCurFile);
				player.prepare();
				synchronized (this) {
					if (!mStopped) {
						if (mPlayer != null)
							mPlayer.release();
						mPlayer = player;
						// Clearing the local variable marks that the task now owns the player. The
						// finally block then leaves it alone, and the result becomes true.
						player = null;
						mPlayer.start();
					}
				}
			} catch (IllegalStateException e) {
				Log.v("zxl", "async play IllegalStateException.......");
			} catch (Exception e) {

			} finally {
				// A player that was never handed over is released here, whether it failed or a
				// stop was requested.
				if (player != null)
					player.release();
			}
			return player == null;
		}
	}

}
