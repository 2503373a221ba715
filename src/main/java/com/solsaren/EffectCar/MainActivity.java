/*
 * Shows the audio files in a local folder as a paged list of five rows, newest first, and lets the
 * user preview each file, set it as ringtone, alarm, notification or contact ring, or delete it.
 * On creation it unpacks the bundled assets once (a marker file records success), clears earlier
 * download leftovers, adds a banner and loads the list unless storage is unusable. The paging
 * state miPageIndex and miPageTotal is shared by getLocalRings, updateView, getSize and
 * getElement, so every refresh runs them in that order and then notifies the adapter. Previews run
 * in a playAudioTask that owns its own player, and stopRingPlay stops it before any page change,
 * popup or exit. The More button downloads a zip on a worker thread and then opens the category
 * screen.
 */
package com.solsaren.EffectCar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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

public class MainActivity extends Activity {

    /**
     * Rows per page; a row position p on page i maps to list index i * NUMPERPAGE + p in
     * getElement and setElement.
     */
    private static final int NUMPERPAGE = 5;
    private Button mBtnMore;
    private Button mBtnSearch;
    private ImageButton mBtnPrev;
    private ImageButton mBtnNext;
    private ListView mLvRing;
    private AdView adView;
    /**
     * Path of the file last chosen with a play button; it is read by playAudioTask.doInBackground
     * and MyPlayerRunnable, so it must be set before a task starts.
     */
    private String mStrCurFile;
    /**
     * Most recent preview task; null until the first play, and replaced by onPlay on every play
     * press.
     */
    private playAudioTask pAudio;
    /**
     * Loading dialog shown while the More download runs; onResume dismisses it when the user comes
     * back.
     */
    private ProgressDialog dialog;
    /**
     * Stays false through the first onResume, which follows onCreate's own list load, so only
     * later resumes reload the list.
     */
    private boolean mbResume = false;
    /**
     * Zero-based current page; updateView clamps it into 0..miPageTotal-1, and to 0 when there are
     * no pages.
     */
    private int miPageIndex = 0;
    private int miPageTotal = 0;
    /**
     * Set whenever a preview is stopped; MyPlayerRunnable reads it to resume mMediaPlayer instead
     * of loading a new source.
     */
    private boolean mbPause = false;
    /**
     * Set when any asset copy fails, which keeps InitPackage from writing the marker file.
     */
    private boolean mbReleaseFailed = false;

    /**
     * Every file of the audio folder, newest first; rebuilt in full by getLocalRings, and each
     * page is a window into it.
     */
    private ArrayList<RingInfo> mList = new ArrayList<RingInfo>();
    private MyAdapter mAdapter = new MyAdapter();
    /**
     * Shared player used synchronously by getCurPlayerDuration to read durations and by MyHandler
     * and MyPlayerRunnable; it is released in onDestroy and unusable after that.
     */
    private MediaPlayer mMediaPlayer = new MediaPlayer();
    private MyHandler mHandler = new MyHandler();
    /**
     * Popup of the set button; the previous one is dismissed and replaced on each press.
     */
    private QuickActionActivity mQuickAction = null;
    /**
     * Reloads the list; called on later resumes and after a delete.
     */
    private LocalRunnable runnable = new LocalRunnable();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_rings);
        // Created here but only shown by the More button.
        dialog = new ProgressDialog(this);
        String strText = this.getResources().getString(R.string.txt_loading);
        dialog.setMessage(strText);

        // Runs before the list is loaded so files unpacked from the assets appear in the first
        // listing.
        InitPackage();

        // Deleting the downloaded zip on each launch makes the first More press of a session
        // download it again, because the worker skips the download when the file exists.
        String zipFile = RingUtil.getZipFilePath();
        FileUtil.delFile(zipFile);
        // The folder unpacked from an earlier zip is cleared too; a failure is only printed.
        String zipFold = RingUtil.getTempPath() + "ringtone_xml";
        try {
            FileUtil.delAllFile(zipFold);
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        // Create the adView
        adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");

        // The banner goes into the top layout of my_rings, so setContentView must come first.
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.gridview_layout_top);
        // Add the adView to it
        layout.addView(adView);

        // Initiate a generic request to load it with an ad
        adView.loadAd(new AdRequest());

        // initView assigns mLvRing, so it must run before setAdapter.
        initView();
        mLvRing.setAdapter(mAdapter);

        String strStatus = Environment.getExternalStorageState();

        // Read-only and shared storage show a non-cancelable alert whose OK finishes the activity,
        // and no list is loaded.
        if (strStatus.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            showFinalAlert(getResources().getText(R.string.sdcard_readonly));
        } else if (strStatus.equals(Environment.MEDIA_SHARED)) {
            showFinalAlert(getResources().getText(R.string.sdcard_shared));
        } else {
            // Other unmounted states show the same alert but still fall through to the load
            // attempt below.
            if (!strStatus.equals(Environment.MEDIA_MOUNTED)) {
                showFinalAlert(getResources().getText(R.string.no_sdcard));
            }

            // Any exception from the load is swallowed, leaving the list empty.
            try {
                getLocalRings();
                updateView();

            } catch (Exception e)// 异常处理
            {
            }
        }

    }

    /**
     * Cancel is disabled, so the only way out is OK, which finishes the activity.
     */
    private void showFinalAlert(CharSequence message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(getResources().getText(R.string.alert_title_failure))
                .setMessage(message);
        builder.setPositiveButton(R.string.alert_ok_button,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).setCancelable(false).show();
    }

    @Override
    protected void onDestroy() {
        // stop is only called while playing; release follows in every case, after which
        // mMediaPlayer must not be used.
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }

        mMediaPlayer.release();
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // stop is only called while playing, since it throws on an idle player.
        super.onStop();
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }
    }

    /**
     * Stops the preview whenever the screen leaves the foreground, so sound does not continue
     * behind other screens.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopRingPlay();
    }

    @Override
    protected void onResume() {
        // Later resumes reload the list, because files may have been added or deleted while
        // another screen was shown.
        if (mbResume) {
            runnable.run();
        } else {
            mbResume = true;
        }
        // The loading dialog from the More button is still up when the user returns from the
        // category screen.
        if (dialog != null) {
            dialog.dismiss();
        }

        super.onResume();
    }

    /**
     * Rebuilds the list, clamps the page and redraws, in the order the paging state needs.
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

        // Both arrows stop the preview first, because after the page moves the same row positions
        // name other files, and updateView corrects an index pushed past either end.
        mBtnPrev.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                stopRingPlay();
                miPageIndex--;
                getLocalRings();
                updateView();
                mAdapter.notifyDataSetChanged();
            }
        });

        mBtnNext.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                stopRingPlay();
                miPageIndex++;
                getLocalRings();
                updateView();
                mAdapter.notifyDataSetChanged();
            }
        });

        // A row click only logs; the actions hang on the row's buttons.
        mLvRing.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView parent, View view, int position,
                long id) {
                Log.v("zxl", position + "clicked!");
            }
        });

        // Resets the shared player to the idle state after playback ends, so a later setDataSource
        // call is allowed.
        mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
            public void onCompletion(MediaPlayer mediaPlayer) {
                try {
                    mMediaPlayer.reset();
                } catch (Exception e) {
                }
            }
        });

        // Needs a network connection; the download runs on a new thread, since getWebFile blocks
        // until Download.run returns.
        mBtnMore.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                stopRingPlay();
                Boolean bConn = WifiUtil.isNetworkAvailable(MainActivity.this);
                if (bConn) {
                    dialog.show();
                    new Thread(new Runnable() {
                        public void run() {
                            // 启动下载线程
                            String strZipFile = MainActivity.this
                                    .getString(R.string.url_root);
                            Log.v("zxl", "strZipFile input" + strZipFile);
                            // The zip sits beside url_root's last path segment: "a/b/c/" loses the
                            // trailing slash to give "a/b/c", is cut after the last slash to
                            // "a/b/", and becomes "a/b/ringtone_xml.zip".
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
                            // An existing zip skips the download; onCreate deletes it, so this
                            // happens only within one launch.
                            if (!FileUtil.fileExist(strZipDest)) {
                                Log.v("zxl", new Date().getTime()
                                        + " getWebFile started = "
                                        + strZipDest);
                                getWebFile(strZipFile, strZipDest);
                                Log.v("zxl", new Date().getTime()
                                        + " getWebFile ended = " + strZipDest);
                            }
                            // The category screen receives url_root itself, not the trimmed path,
                            // as its starting directory.
                            Intent localIntent = new Intent(MainActivity.this,
                                    CategoryActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("currentdir",
                                    MainActivity.this
                                            .getString(R.string.url_root));
                            localIntent.putExtras(bundle);
                            MainActivity.this.startActivity(localIntent);
                        }
                    }).start();
                } else {
                    showInfoNoWifi(
                            getString(R.string.txt_wifi_none_title),
                            getString(R.string.txt_no_wifi_connection));

                }
            }
        });

        // Opens MyLibrary with the search action after stopping the preview.
        mBtnSearch.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                stopRingPlay();
                Intent intent = new Intent(MainActivity.this, MyLibrary.class);
                intent.setAction(Intent.ACTION_SEARCH);
                MainActivity.this.startActivity(intent);

            }
        });
    }

    /**
     * Deletes the destination first so a stale file cannot make the final existence check pass;
     * Download.run is called directly, so the transfer happens on the caller's thread, and the
     * result is only whether the file exists afterwards.
     */
    public static boolean getWebFile(String strURL, String strDestFile) {
        // delete first
        FileUtil.delFile(strDestFile);
        Log.v("zxl", "getWebContent: strURL=" + strURL);
        Log.v("zxl", "getWebContent: strDestFile=" + strDestFile);
        Download dload = new Download(0, strURL, strDestFile);
        dload.run();
        return (FileUtil.fileExist(strDestFile));

    }

    /**
     * Information dialog; its OK button just closes it.
     */
    public void showInfoNoWifi(String msgTitle, String msgString) {
        new AlertDialog.Builder(MainActivity.this)
                .setTitle(msgTitle)
                .setMessage(msgString)
                .setPositiveButton(getResources().getString(R.string.alert_ok_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();

    }

    private void updateView() {
        // With no pages the first clamp gives -1 and the second raises it to 0, so both arrows end
        // up hidden: 0 <= 0 hides prev, and 0 < -1 is false, which hides next.
        if (miPageIndex >= miPageTotal)
            miPageIndex = miPageTotal - 1;
        if (miPageIndex < 0)
            miPageIndex = 0;

        // update UI
        if (miPageIndex <= 0) {
            mBtnPrev.setVisibility(View.GONE);
        } else {
            mBtnPrev.setVisibility(View.VISIBLE);
        }
        // Next shows only below the last page: with 12 files there are 3 pages, and it is hidden
        // on page index 2.
        if (miPageIndex < miPageTotal - 1) {
            mBtnNext.setVisibility(View.VISIBLE);
        } else {
            mBtnNext.setVisibility(View.GONE);
        }
    }

    /**
     * Ceiling division by NUMPERPAGE: 12 files give 2 full pages plus a remainder of 2, so 3
     * pages; 10 give 2; 0 give 0.
     */
    private int calcTotalPages(int paramInt) {
        int iPages = paramInt / NUMPERPAGE;
        if ((paramInt % NUMPERPAGE) != 0)
            iPages++;
        return iPages;
    }

    /**
     * Lists root path plus /ThirdRing/Audio/, keeping regular files only, newest first; each entry
     * starts in play state. If the folder is missing the list stays empty and miPageTotal keeps
     * its earlier value, while getSize still reports 0 rows for the empty list.
     */
    protected void getLocalRings() {
        if (mList.size() > 0) {
            mList.clear();
        }
        File curFile;

        String strDir = RingUtil.getRootPath();
        strDir += "/ThirdRing/Audio/";
        File file = new File(strDir);
        if (file.exists()) {
            File[] subFiles = file.listFiles();
            // listFiles returns null when the path is not a readable directory, which is then
            // treated as an empty folder.
            if (subFiles == null) {
                subFiles = new File[0];
            }
            // sortByTime orders by descending modification time.
            Arrays.sort(subFiles, new sortByTime());
            for (int iIndex = 0; iIndex < subFiles.length; iIndex++) {
                curFile = subFiles[iIndex];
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
     * Row count of the current page: earlier pages give NUMPERPAGE, and the last page the
     * remainder, or NUMPERPAGE when the size divides evenly. With 12 files pages 0 and 1 give 5
     * and page 2 gives 2; with 10 files page 1 gives 5.
     */
    private int getSize() {
        int i = 0;
        if (mList != null) {
            if (mList.size() == 0) {
                i = 0;
            } else if (miPageIndex >= (miPageTotal - 1)) {
                if (mList.size() % NUMPERPAGE == 0)
                    i = NUMPERPAGE;
                else
                    i = mList.size() % NUMPERPAGE;
            } else {
                i = NUMPERPAGE;
            }
        }
        return i;
    }

    /**
     * Returns null for a position outside 0..4 or past the list end; on page 2 position 1 gives
     * index 11, which exists in a 12-file list.
     */
    private Object getElement(int iIndex) {
        if (mList != null && iIndex >= 0 && iIndex < NUMPERPAGE
                && (miPageIndex * NUMPERPAGE + iIndex) < mList.size()) {
            return mList.get(miPageIndex * NUMPERPAGE + iIndex);
        }
        return null;
    }

    /**
     * First puts every entry back into play state, so afterwards at most one row is in pause
     * state, then sets the chosen row if its index is valid; an invalid index such as -1 only
     * resets. It returns true either way.
     */
    private boolean setElement(int iIndex, boolean bSet) {
        for (int i = 0; i < mList.size(); i++) {
            mList.get(i).bPlayOn = true;
        }
        if (mList != null && iIndex >= 0 && iIndex < NUMPERPAGE
                && (miPageIndex * NUMPERPAGE + iIndex) < mList.size()) {
            mList.get(miPageIndex * NUMPERPAGE + iIndex).bPlayOn = bSet;
            return true;
        } else
            return true;
    }

    /**
     * Looks up the file in the media store by its DATA path, trying the "/mnt"-prefixed path
     * first, and takes column 0 of the matching row as the id.
     */
    private void setContactRingtone(String strFile) {
        Intent intent = new Intent();
        // Look up the media entry with the "/mnt" prefix first, then by the plain path
        Cursor cursor = getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Audio.Media.DATA + "=?", new String[] { "/mnt"
                        + strFile }, null);
        int id;
        Uri localUri;
        // Each cursor is closed whether or not a row is found.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            id = cursor.getInt(0);
            cursor.close();
            // The content URI with the id appended becomes the intent data for
            // ChooseContactActivity.
            localUri = Uri.withAppendedPath(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + id);
            intent.setData(localUri);
            intent.setClass(this, ChooseContactActivity.class);
            startActivity(intent);
        } else {
            cursor.close();
            cursor = getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                    MediaStore.Audio.Media.DATA + "=?",
                    new String[] { strFile }, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                id = cursor.getInt(0);
                cursor.close();
                localUri = Uri.withAppendedPath(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + id);
                intent.setData(localUri);
                intent.setClass(this, ChooseContactActivity.class);
                startActivity(intent);
            } else {
                // When neither lookup finds a row, only a toast asks the user to try again.
                cursor.close();
                String strMsg = "File synconization ongoing and please try again!";
                Toast.makeText(this, strMsg, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Resolves the page position to a file and hands its path and the RingtoneManager type to
     * RingUtil.setRingtone; callers ignore the returned result.
     */
    private boolean addAndSetRingtone(int iPos, int iType) {
        RingInfo localRing = (RingInfo) getElement(iPos);
        String strFilePath = localRing.strDir;
        return RingUtil.setRingtone(this, strFilePath, iType);
    }

    /**
     * Prepares the file on the shared player on the calling thread and reads its duration in
     * milliseconds; 95000 ms become 95 seconds for FormatDuration. The reset afterwards returns
     * the player to idle for the next call, and a caught failure yields "".
     */
    private String getCurPlayerDuration(String strMP3File) {
        int iDuration;
        try {
            mMediaPlayer.setDataSource(strMP3File);
            mMediaPlayer.prepare();
            iDuration = mMediaPlayer.getDuration();
            mMediaPlayer.reset();
            return OtherUtil.FormatDuration(iDuration / 1000);
        } catch (IllegalStateException e) {
            mMediaPlayer.reset();
        } catch (IOException e) {
            e.printStackTrace();
            mMediaPlayer.reset();
        }
        return "";
    }

    /**
     * Count and items come from getSize and getElement, so the list shows only the current page
     * and positions run from 0 to at most 4.
     */
    class MyAdapter extends BaseAdapter {
        /**
         * Holder of the row bound last; buttonListener compares clicked view ids with its buttons'
         * ids, which match in every row because all rows are inflated from one layout.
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

        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row keeps its holder in the view tag, so lookups happen only when a row
            // is inflated.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(MainActivity.this).inflate(
                        R.layout.my_rings_item, null);
                holder.iv_img = (ImageView) convertView
                        .findViewById(R.id.iv_ico);
                holder.tv_title = (TextView) convertView
                        .findViewById(R.id.tv_ring_title);
                holder.tv_length = (TextView) convertView
                        .findViewById(R.id.tv_ring_length);
                holder.tv_size = (TextView) convertView
                        .findViewById(R.id.tv_ring_size);

                holder.btn_play = (ImageButton) convertView
                        .findViewById(R.id.btn_play);
                holder.btn_pause = (ImageButton) convertView
                        .findViewById(R.id.btn_pause);
                holder.btn_set = (ImageButton) convertView
                        .findViewById(R.id.btn_set);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            RingInfo ring = (RingInfo) getElement(position);
            if (ring != null) {
                holder.tv_title.setText(ring.strTitle);
                // The duration is read by preparing the file each time a row is bound.
                holder.tv_length.setText(MainActivity.this.getResources()
                        .getString(R.string.txt_fileduration)
                        + getCurPlayerDuration(ring.strDir));
                holder.tv_size.setText(MainActivity.this.getResources()
                        .getString(R.string.txt_filesize)
                        + OtherUtil.FormatFileSize(ring.lFilesize));

                // A new listener per bind carries the current position, so a recycled view never
                // keeps an old row's position.
                holder.btn_set.setOnClickListener(new buttonListener(holder,
                        position));
                // bPlayOn picks whether play or pause is visible, and only the visible button gets
                // a listener.
                if (ring.bPlayOn) {
                    holder.btn_play.setVisibility(View.VISIBLE);
                    holder.btn_play.setOnClickListener(new buttonListener(
                            holder, position));
                    holder.btn_pause.setVisibility(View.GONE);
                } else {
                    holder.btn_play.setVisibility(View.GONE);
                    holder.btn_pause.setVisibility(View.VISIBLE);
                    holder.btn_pause.setOnClickListener(new buttonListener(
                            holder, position));
                }
            }
            return convertView;
        }

        /**
         * One listener type serves play, pause and set, told apart by the clicked view's id.
         */
        class buttonListener implements OnClickListener {
            private ViewHolder viewHolder;
            private int position;

            public buttonListener(ViewHolder vh, int pos) {
                viewHolder = vh;
                position = pos;
            }

            public void onClick(View view) {
                int vid = view.getId();
                // mStrCurFile is set before onPlay because the task reads that field; setElement
                // flips this row to pause and every other row back to play.
                if (vid == holder.btn_play.getId()) {
                    RingInfo ring = (RingInfo) getElement(position);
                    mStrCurFile = ring.strDir;

                    setElement(position, false);
                    updateView();
                    mAdapter.notifyDataSetChanged();

                    onPlay(viewHolder, position);

                } else if (vid == holder.btn_pause.getId()) {
                    // Puts the row back into play state and stops the task's player.
                    setElement(position, true);
                    updateView();
                    mAdapter.notifyDataSetChanged();
                    onPause(viewHolder, position);

                } else if (vid == holder.btn_set.getId()) {
                    // The preview is stopped and all rows reset before the popup opens.
                    if (mMediaPlayer != null) {
                        stopRingPlay();
                        setElement(position, true);
                        updateView();
                        mAdapter.notifyDataSetChanged();
                    }

                    // An earlier popup is dismissed before a new one is built for the clicked
                    // view.
                    if (mQuickAction == null) {
                        mQuickAction = new QuickActionActivity(view);
                    } else {
                        mQuickAction.dismiss();
                        mQuickAction = new QuickActionActivity(view);
                    }

                    // Each of the five actions acts on the row's position and then dismisses the
                    // popup.
                    ActionItem actionItem1 = new ActionItem();
                    actionItem1.setTitle(MainActivity.this.getResources()
                            .getString(R.string.menu_ringtone));
                    actionItem1.setIcon(MainActivity.this.getResources()
                            .getDrawable(R.drawable.ringtone));
                    actionItem1.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            addAndSetRingtone(position,
                                    RingtoneManager.TYPE_RINGTONE);
                            mQuickAction.dismiss();
                        }
                    });

                    ActionItem actionItem2 = new ActionItem();
                    actionItem2.setTitle(MainActivity.this.getResources()
                            .getString(R.string.menu_alarm));
                    actionItem2.setIcon(MainActivity.this.getResources()
                            .getDrawable(R.drawable.alarm));
                    actionItem2.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            addAndSetRingtone(position,
                                    RingtoneManager.TYPE_ALARM);
                            mQuickAction.dismiss();
                        }
                    });

                    ActionItem actionItem3 = new ActionItem();
                    actionItem3.setTitle(MainActivity.this.getResources()
                            .getString(R.string.menu_notification));
                    actionItem3.setIcon(MainActivity.this.getResources()
                            .getDrawable(R.drawable.notification));
                    actionItem3.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            addAndSetRingtone(position,
                                    RingtoneManager.TYPE_NOTIFICATION);
                            mQuickAction.dismiss();
                        }
                    });

                    ActionItem actionItem4 = new ActionItem();
                    actionItem4.setTitle(MainActivity.this.getResources()
                            .getString(R.string.menu_contact_ring));
                    actionItem4.setIcon(MainActivity.this.getResources()
                            .getDrawable(R.drawable.contact));
                    actionItem4.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            RingInfo ring = (RingInfo) getElement(position);
                            setContactRingtone(ring.strDir);
                            mQuickAction.dismiss();
                        }
                    });

                    ActionItem actionItem5 = new ActionItem();
                    actionItem5.setTitle(MainActivity.this.getResources()
                            .getString(R.string.menu_delete));
                    actionItem5.setIcon(MainActivity.this.getResources()
                            .getDrawable(R.drawable.delete));
                    actionItem5.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            // The preview is stopped before deleting, in case this file is the one
                            // playing.
                            if (pAudio != null) {
                                mbPause = true;
                                pAudio.StopPlay();
                            }
                            // The entry is read before runnable.run() rebuilds mList; after the
                            // rebuild the same position can point to another file.
                            RingInfo ring = (RingInfo) getElement(position);
                            File file = new File(ring.strDir);
                            file.delete();
                            mQuickAction.dismiss();
                            runnable.run();

                            // Also removes the media store row with this path, so the deleted file
                            // is no longer listed there.
                            Uri localUri = MediaStore.Audio.Media
                                    .getContentUriForPath(ring.strDir);
                            String strCondition = MediaStore.Audio.Media.DATA
                                    + "=?";

                            MainActivity.this.getContentResolver().delete(
                                    localUri, strCondition, new String[] { ring.strDir });
                        }
                    });

                    // Items appear in the order added: ringtone, alarm, notification, contact,
                    // delete.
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

    /**
     * Stops any earlier task so only one preview plays, then starts a new task each time, since an
     * AsyncTask instance can be executed only once; vh and pos are not used.
     */
    private void onPlay(ViewHolder vh, int pos) {
        Log.v("zxl", "____________onplay start.......pos = " + pos);
        stopRingPlay();

        pAudio = new playAudioTask();
        Object[] arrObjects = { mStrCurFile };
        pAudio.execute(arrObjects);
    }

    /**
     * Not the lifecycle method: this overload only stops the preview.
     */
    private void onPause(ViewHolder vh, int pos) {
        stopRingPlay();
    }

    private void onSet(ViewHolder vh, int pos) {

    }

    /**
     * Caches a row's subviews; one instance is stored in each row view's tag.
     */
    public final class ViewHolder {
        public TextView tv_title;
        public TextView tv_length;
        public TextView tv_size;

        public ImageButton btn_play;
        public ImageButton btn_pause;
        public ImageButton btn_set;

        public ImageView iv_img;
    }

    class MyHandler extends Handler {
        public MyHandler() {
        }

        /**
         * Message 0 stops the shared player if it is playing and resets it; message 1 expects a
         * ViewHolder in obj and switches that row to show pause.
         */
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }

                mMediaPlayer.reset();

                break;
            case 1:
                ViewHolder vh = (ViewHolder) msg.obj;
                vh.btn_play.setVisibility(View.GONE);
                vh.btn_pause.setVisibility(View.VISIBLE);
                break;
            default:
                break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Drives the shared player: after a stop (mbPause true) it calls start again without a new
     * source and clears the flag; otherwise it stops and resets a playing player, loads
     * mStrCurFile, prepares and starts.
     */
    class MyPlayerRunnable implements Runnable {

        @Override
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

    /**
     * Returns only the sign of the long difference, never the difference cast to int, which could
     * overflow; a newer f2 gives 1, so newer files sort first.
     */
    class sortByTime implements Comparator<File> {
        public int compare(File f1, File f2) {
            long ldiff = f2.lastModified() - f1.lastModified();
            if (ldiff > 0)
                return 1;
            else if (ldiff == 0)
                return 0;
            else
                return -1;
        }
    }

    /**
     * Back is intercepted: the if_rate string, matched case-insensitively against "Y", picks the
     * rating dialog, and returning true stops the default finish.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (getString(R.string.if_rate).equalsIgnoreCase("Y")) {
                quitSystem(this);
            } else {
                quitSystem();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Yes stops the preview and finishes this activity; Cancel only closes the dialog.
     */
    public void quitSystem() {
        new AlertDialog.Builder(this)
                .setTitle(
                        MainActivity.this.getResources().getString(R.string.txt_quit_title))
                .setMessage(
                        MainActivity.this.getResources()
                                .getString(R.string.txt_quit_body))
                .setIcon(R.drawable.icon)
                .setPositiveButton(
                        MainActivity.this.getResources().getString(
                                R.string.btn_yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                stopRingPlay();
                                MainActivity.this.finish();
                            }// 退出按钮

                        })
                .setNegativeButton(
                        MainActivity.this.getResources().getString(
                                R.string.btn_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {

                            }
                        }).show();

    }

    /**
     * Both buttons end the process with System.exit(0); the rate button first opens a VIEW intent
     * for this package's store details page.
     */
    public void quitSystem(Context context) {
        context.getPackageManager();
        String packagename = context.getPackageName();

        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.txt_quit_title))
                .setMessage(context.getString(R.string.txt_rate))
                .setIcon(R.drawable.icon)
                .setPositiveButton(context.getString(R.string.btn_rate_quit),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                System.exit(0);
                            }// 退出按钮

                        })
                .setNegativeButton(context.getString(R.string.btn_rate),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                Intent localIntent = new Intent(
                                        "android.intent.action.VIEW", Uri
                                                .parse("market://details?id="
                                                        + packagename));
                                context.startActivity(localIntent);
                                System.exit(0);
                            }
                        }).show();

    }

    /**
     * Each task creates its own MediaPlayer, separate from mMediaPlayer. StopPlay stops only that
     * player and then releases it.
     */
    class playAudioTask extends AsyncTask {
        /**
         * Player owned by this task, guarded by the task's monitor; null before playback starts
         * and after StopPlay.
         */
        private MediaPlayer mPlayer;
        /**
         * stop is only valid on a started player, so StopPlay checks this first.
         */
        private boolean mStarted = false;
        /**
         * Once set, doInBackground will not start its prepared player and onPostExecute skips the
         * row reset.
         */
        private boolean mStopped = false;

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        /**
         * Synchronized with the blocks in doInBackground: a stop during prepare sets mStopped, and
         * the background thread then releases its player in finally instead of starting it.
         */
        public synchronized void StopPlay() {
            mStopped = true;
            if (mPlayer != null) {
                if (mStarted) {
                    mPlayer.stop();
                }
                mPlayer.release();
                mPlayer = null;
            }
        }

        /**
         * Runs on the UI thread before doInBackground.
         */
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
            // False means playback failed; unless the user stopped it, setElement(-1, true) puts
            // every row back into play state, because -1 is out of range and only the reset loop
            // applies.
            if (Boolean.FALSE.equals(result) && !mStopped) {
                setElement(-1, true);
                mAdapter.notifyDataSetChanged();
            }
        }

        protected void onProgressUpdate(int iPercent) {

        }

        /**
         * Returns a boxed Boolean that is true also when a stop arrived before start, so a user
         * stop never triggers the failure reset.
         */
        @Override
        protected Object doInBackground(Object[] arrParams) {
            Log.v("zxl", "doInBackground called and input 0 = "
                    + arrParams[0]);
            MediaPlayer player = null;
            boolean bPlayed = true;
            try {
                // The player is created again here even though onPreExecute already made one,
                // which is released first. The field holds the new player once it is started.
                synchronized (this) {
                    if (mPlayer != null) {
                        mPlayer.release();
                        mPlayer = null;
                    }
                }
                // Setup and prepare run outside the lock, so StopPlay is not blocked while the
                // file loads.
                player = new MediaPlayer();
                player.setDataSource(mStrCurFile);
                player.prepare();
                // Playback starts only if no stop arrived; handing the player to mPlayer and
                // nulling the local keeps finally from releasing it.
                synchronized (this) {
                    if (!mStopped) {
                        player.start();
                        mPlayer = player;
                        mStarted = true;
                        player = null;
                    }
                }
            } catch (IllegalStateException e) {
                Log.v("zxl", "async play IllegalStateException.......");
                bPlayed = false;
            } catch (Exception e) {
                bPlayed = false;
            } finally {
                // Releases a player that was never handed over, after an exception or a stop
                // during prepare.
                if (player != null) {
                    player.release();
                }
            }
            return bPlayed;
        }

    }

    // Release the asset resource
    private void releaseAssetRes(String strSrcFile, String strDestFile) {
        File file = new File(strDestFile);
        // An existing destination is never overwritten, so only missing files are copied.
        if (!file.exists()) {

            InputStream inputStream = null;
            BufferedInputStream bInputStream = null;
            OutputStream outputStream = null;
            BufferedOutputStream bOutputStream = null;
            try {
                inputStream = getAssets().open(strSrcFile);
                bInputStream = new BufferedInputStream(inputStream);
                outputStream = new FileOutputStream(strDestFile);
                bOutputStream = new BufferedOutputStream(outputStream);
                byte[] btBuffer = new byte[1024];
                // Copies in 1 KB chunks until read returns -1, flushing after each chunk.
                while (true) {
                    int iLen = bInputStream.read(btBuffer);
                    if (iLen == -1) {
                        break;
                    }
                    bOutputStream.write(btBuffer, 0, iLen);
                    bOutputStream.flush();
                }

            } catch (IOException e) {
                e.printStackTrace();
                // A partly written file is removed, so that the copy is tried again on the next
                // start.
                if (file.delete()) {
                    mbReleaseFailed = true;
                }
            } finally {
                // Each stream is closed on its own, so one failing close does not skip the others.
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
    }

    /**
     * Picks the audio and marker folders by storage state and copies the assets only while the
     * marker file, named after app_name, is missing.
     */
    private void InitPackage() {
        String strDir;
        String strSoftFolderDir;
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            strDir = "/sdcard/ThirdRing/Audio/";
            strSoftFolderDir = "/sdcard/ThirdRing/BookMark/";
        } else {
            strSoftFolderDir = "/data/ThirdRing/BookMark/";
            strDir = "/data/ThirdRing/Audio/";
        }

        FileUtil.folderExistOrCreate(strSoftFolderDir);
        // The marker file shows that the assets were already unpacked
        String strSoftMark = strSoftFolderDir
                + this.getResources().getString(R.string.app_name);
        if (!FileUtil.fileExist(strSoftMark)) {

            try {
                File file = new File(strDir);
                if (!file.exists()) {
                    file.mkdirs();
                }

                // list("") gives the entries at the asset root; .png files go to the ico_img
                // folder and all others to the audio folder.
                String[] fsubFiles = getResources().getAssets().list("");
                for (int iIndex = 0; iIndex < fsubFiles.length; iIndex++) {
                    if (fsubFiles[iIndex].endsWith(".png")) {
                        String strico = RingUtil.getRootPath()
                                + "/ThirdRing/ico_img/";
                        file = new File(strico);
                        if (!file.exists()) {
                            file.mkdirs();
                        }

                        releaseAssetRes(fsubFiles[iIndex], strico
                                + fsubFiles[iIndex]);
                        // Each copied file is announced to the media scanner, so the media store
                        // can later find it by path, as setContactRingtone needs.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                Uri.fromFile(new File(strico + fsubFiles[iIndex]))));
                    } else {
                        releaseAssetRes(fsubFiles[iIndex], strDir
                                + fsubFiles[iIndex]);
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                Uri.fromFile(new File(strDir + fsubFiles[iIndex]))));
                    }
                }
            } catch (Exception e1) {
                // Any failure in the copy loop also blocks the marker, so the whole unpack runs
                // again on the next start.
                mbReleaseFailed = true;
                e1.printStackTrace();
            }

            try {
                // not written if a copy failed, so the copy is retried on the next start
                if (!mbReleaseFailed) {
                    FileUtil.createFile(strSoftMark, strSoftMark);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Does nothing before the first play; otherwise it marks the pause and stops the task's
     * player, which StopPlay makes safe to call more than once.
     */
    private void stopRingPlay() {
        if (pAudio != null) {
            mbPause = true;
            pAudio.StopPlay();
            Log.v("zxl", "stopRingPlay called");
        }
    }
    
    /**
     * run() is called directly, not posted, so it reloads the list on the caller's thread.
     */
    class LocalRunnable implements Runnable {

        @Override
        public void run() {
            refreshListView();
        }

    }
}
