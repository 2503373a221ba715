/*
 * Shows a grid of categories read from the server folder given by the launching intent's
 * "currentdir" extra. onCreate adds two banner ads, builds the grid with a loading dialog, and
 * starts a worker thread that runs refreshGridView to fill mGridInfo. Worker threads hand UI work
 * to MyHandler by message code: 1 and 2 show and hide the dialog, 3 refreshes the adapter, 4
 * places a downloaded icon, and 5 starts the placeholder animation. Tapping a cell fetches that
 * folder's index1.xml and opens either RingLibraryActivity or another CategoryActivity. Icons are
 * read from a local cache folder, or downloaded by MyTask, with at most two downloads running at
 * once, and then saved into that folder.
 */
package com.solsaren.GreetingRt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.ralvilin.util.FileUtil;
import com.ralvilin.util.Protocals;
import com.ralvilin.util.RingUtil;
import com.ralvilin.util.WifiUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class CategoryActivity extends Activity {
    /**
     * Created and shown in initView; message codes 1 and 2 show and dismiss it later.
     */
    private ProgressDialog dialog;
    private GridView mGridView;
    private MyAdapter mAdapter;
    /**
     * Written by refreshGridView on the worker thread; until then it is null, so getSize reports 0
     * and the grid is empty.
     */
    private Protocals.MyInfo mGridInfo;

    private Resources mResources;

    /**
     * Built while the activity object is constructed on the main thread, so the no-argument
     * Handler binds to the main looper and handleMessage runs there.
     */
    private MyHandler myHandler = new MyHandler();
    private LocalRunnable mrunnable = new LocalRunnable();

    /**
     * Number of MyTask downloads now running; read and changed only while holding mLock, and
     * capped at 2.
     */
    private volatile int mitotals = 0;
    private final Object mLock = new Object();

    private String mPath = RingUtil.getRootPath() + "/ThirdRing";

    /**
     * Folder URL from the "currentdir" extra; refreshGridView loads the category list from it.
     */
    private String mCurURL;
    /**
     * URL of the folder for the most recently tapped cell.
     */
    private String strURLGen = "";

    private AdView adView1;
    private AdView adView2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.more_ring_library);
        String MY_AD_UNIT_ID = "YOUR_TOP_AD_UNIT_ID";
        adView1 = new AdView(this, AdSize.BANNER, MY_AD_UNIT_ID);

        // Each banner goes into its own container, one at the top of the layout and one at the
        // bottom.
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.gridview_layout_top);

        layout.addView(adView1);

        AdRequest ar = new AdRequest();
        adView1.loadAd(ar);

        String MY_AD_UNIT_ID2 = "YOUR_BOTTOM_AD_UNIT_ID";
        adView2 = new AdView(this, AdSize.BANNER, MY_AD_UNIT_ID2);

        RelativeLayout layout2 = (RelativeLayout) findViewById(R.id.gridview_layout_bot);

        layout2.addView(adView2);

        AdRequest ar2 = new AdRequest();
        adView2.loadAd(ar2);

        // initView shows the loading dialog and sets up the adapter before the data thread starts,
        // so the grid exists while the fetch is still running.
        initView();
        // With true, the children share one interpolator; the 100 ms fade-in runs alongside the
        // 1500 ms slide from one view height above down to the grid's own place.
        AnimationSet as = new AnimationSet(true);
        Animation alphaani = new AlphaAnimation(0.0f, 1.0f);
        alphaani.setDuration(100);
        as.addAnimation(alphaani);
        Animation transani = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f); //Animation.RELATIVE_TO_SELF,-1.0f为平移原点，在当前view的y轴上，距离view顶部1.0个view高度的地方
        transani.setDuration(1500);
        as.addAnimation(transani);
        // The whole set is started here, so the 100 ms fade plays together with the slide.
        findViewById(R.id.gridview).startAnimation(as);

        mResources = getResources();
        // The launching intent must carry extras; if getExtras() returns null, this line throws.
        mCurURL = getIntent().getExtras().getString("currentdir");
        // Runs on a new thread, so the category fetch does not block onCreate.
        new Thread(mrunnable).start();
    }

    ;

    protected void initView() {
        dialog = new ProgressDialog(CategoryActivity.this);
        String txt = getResources().getString(R.string.txt_loading);
        dialog.setMessage(txt);
        dialog.show();

        mGridView = (GridView) findViewById(R.id.gridview);
        mAdapter = new MyAdapter();
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView arg0, View arg1, int arg2, long arg3) {

                // Network availability is checked on each tap; without a network the alert is
                // shown, and its OK button finishes this activity.
                Boolean bConn = WifiUtil.isNetworkAvailable(CategoryActivity.this);
                if (bConn) {
                    // Code 1 shows the dialog before the fetch, and code 2 at the end of the
                    // thread hides it.
                    myHandler.sendEmptyMessage(1);
                    // For example, with strparentdir "ring" and a tapped category named "Love",
                    // the result is url_root followed by "ring/Love".
                    strURLGen = mResources.getString(R.string.url_root) + mGridInfo.strparentdir + "/" + ((Protocals.CategoryInfo) mGridInfo.list.get(arg2)).strname;
                    // Copied into a final local because the anonymous Runnable can only capture
                    // effectively final values, and strURLGen may be overwritten by a later tap.
                    final String strURL = strURLGen;
                    new Thread(new Runnable() {
                        public void run() {
                            // The next activity reads "currentdir" in its onCreate, so the tapped
                            // folder becomes that screen's base URL.
                            Intent intent = new Intent();
                            Bundle data = new Bundle();
                            data.putString("currentdir", strURL);
                            intent.putExtras(data);

                            String strcontent;
                            Log.v("GreetingRt", "_____________1 called ");
                            // An index1.xml containing "<Type>File</Type>" marks a leaf folder of
                            // ring files; any other content is taken as a further category level.
                            // If the fetch returns null, nothing is started; the loading dialog
                            // is hidden either way.
                            strcontent = Protocals.getWebContent(strURL + "/index1.xml");
                            Log.v("GreetingRt", "_____________2 called ");
                            if (strcontent != null) {
                                if (strcontent.indexOf("<Type>File</Type>") != -1) {
                                    System.out.println("this is file!");
                                    intent.setClass(CategoryActivity.this, RingLibraryActivity.class);
                                } else {
                                    System.out.println("this is folder!");
                                    intent.setClass(CategoryActivity.this, CategoryActivity.class);
                                }
                                Log.v("GreetingRt", "_____________3 called ");
                                startActivity(intent);
                                Log.v("GreetingRt", "_____________3 called ");
                            }
                            myHandler.sendEmptyMessage(2);
                        }
                    }).start();
                } else {
                    showInfoNoWifi(getString(R.string.txt_wifi_none_title),
                            getString(R.string.txt_no_wifi_connection));
                }

            }
        });

        // Returning true consumes the long press, so it does nothing and triggers no click.
        mGridView.setOnItemLongClickListener(
                new AdapterView.OnItemLongClickListener() {

                    @Override
                    public boolean onItemLongClick(AdapterView arg0, View arg1, int arg2, long arg3) {
                        return true;
                    }
                }
        );
    }

    /**
     * Runs on the worker thread and blocks on the network fetch; if the result is null, the grid
     * stays empty and no refresh message is sent.
     */
    protected synchronized void refreshGridView() {
        mGridInfo = Protocals.getInstance(mResources).getCategoryInfos(mCurURL);
        if (mGridInfo == null) {
            System.out.println("mGridinfo is null");
            return;
        }
        // notifyDataSetChanged has to run on the UI thread, so the refresh goes through code 3
        // rather than being called here.
        myHandler.sendEmptyMessage(3);
    }

    /**
     * Messages are handled only after the lifecycle calls return, in the order they were sent, so
     * onStart's code 1 is followed by this code 2 and onResume's code 2, and the dialog ends up
     * dismissed.
     */
    protected  void onPostCreate(Bundle savedInstanceState) {
        System.out.println("onPostCreate......");
        myHandler.sendEmptyMessage(2);
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Sends code 1, so the dialog is shown again each time the activity becomes visible.
     */
    protected void onStart() {
        System.out.println("onStart......");
        myHandler.sendEmptyMessage(1);
        super.onStart();
    }

    protected void onResume() {
        myHandler.sendEmptyMessage(2);
        super.onResume();
    }

    protected void onDestroy() {
        if (adView1 != null) adView1.destroy();
        if (adView2 != null) adView2.destroy();
        super.onDestroy();
    }

    /**
     * Every case touches views, so each must run on the main looper this handler is bound to.
     */
    class MyHandler extends Handler {
        public MyHandler() {
        }

        // 子类必须重写此方法，接受数据
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    if (dialog != null) dialog.show();
                }
                break;
                case 2: {
                    if (dialog != null) dialog.dismiss();
                }
                break;
                case 3: {
                    mAdapter.notifyDataSetChanged();
                }
                break;
                case 4: {
                    MyObject myObj = (MyObject) (msg.obj);
                    // The image view is recycled across positions, and its tag holds the URL of
                    // the icon it currently needs; a download that finishes for an earlier
                    // position no longer matches and is dropped.
                    if (!myObj.url.equals(myObj.iv.getTag())) break;
                    // The background is the frame animation that getView sets for cells not yet
                    // cached, so the cast relies on that.
                    AnimationDrawable ad = (AnimationDrawable) myObj.iv.getBackground();

                    if (ad.isRunning()) {
                        ad.stop();
                    }

                    if (myObj.bmp != null) {
                        myObj.iv.setImageBitmap(myObj.bmp);
                        // Drops this message's reference to the bitmap once the view holds it.
                        myObj.bmp = null;
                    } else {
                        // A failed download lets the next bind try again.
                        myObj.iv.setTag(null);
                    }
                }
                break;
                case 5: {
                    // The placeholder animation is started from a later message instead of inside
                    // getView.
                    ViewHolder vh = (ViewHolder) msg.obj;
                    AnimationDrawable frameAnimation = (AnimationDrawable) vh.iv_img_cat.getBackground();
                    if (frameAnimation != null) {
                        frameAnimation.start();
                    }
                }
                break;
                // 在这里可以进行UI操作
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Returns 0 both before loading and when the list is missing, so the adapter shows nothing
     * rather than failing.
     */
    private int getSize() {
        if (mGridInfo == null || mGridInfo.list == null) return 0;
        return mGridInfo.list.size();
    }

    ;

    /**
     * There is no bounds check; callers pass adapter positions below getSize().
     */
    private Protocals.CategoryInfo getElement(int iIndex) {
        return (Protocals.CategoryInfo) mGridInfo.list.get(iIndex);
    }

    ;

    class MyAdapter extends BaseAdapter {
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
         * Reuses convertView through its ViewHolder tag, then binds the name and "(size)" count,
         * and takes the icon from the cache file or, if there is none, starts a download behind an
         * animated placeholder.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = LayoutInflater.from(CategoryActivity.this).inflate(R.layout.grid_item, null);
                holder.iv_img_cat = (ImageView) convertView.findViewById(R.id.iv);
                holder.tv_cat_tile = (TextView) convertView.findViewById(R.id.tv_tile);
                holder.tv_cat_count = (TextView) convertView.findViewById(R.id.tv_num);

                //将该ViewHolder与转型后的的convertView关联起来，目的是为了节省findViewById的时间
                convertView.setTag(holder);
            } else {
                //如果已经创建过的View就回收到ViewHolder中
                holder = (ViewHolder) convertView.getTag();
            }

            final Protocals.CategoryInfo myInfo = getElement(position);
            // The old tag is read before it is overwritten, so a view that is already waiting for
            // this same icon does not start a second download.
            Object oldTag = holder.iv_img_cat.getTag();
            // For a category named "Love", the tag becomes url_ico followed by "Love.png"; code 4
            // compares a finished download against this value.
            holder.iv_img_cat.setTag(mResources.getString(R.string.url_ico) + myInfo.strname + ".png");
            //位图本地缓存，不占用内存
            String localIco = RingUtil.getRootPath() + "/ThirdRing/ico_img/";
            // The cache name matches the file name MyTask saves, which is the part of the URL
            // after its last "/", here the name plus ".png".
            File localFile = new File(localIco + myInfo.strname + ".png");

            // A cached icon is decoded synchronously on the UI thread; if decoding returns null,
            // the image is left as it was.
            if (localFile.exists()) {
                Bitmap bm = BitmapFactory.decodeFile(localIco + myInfo.strname + ".png");
                if (bm != null) {
                    holder.iv_img_cat.setImageBitmap(bm);
                }

                holder.tv_cat_tile.setText(myInfo.strname);
                holder.tv_cat_count.setText("(" + myInfo.strSize + ")");
            } else {
                String strico = mResources.getString(R.string.url_ico) + myInfo.strname + ".png";

                // Each uncached cell starts its own download task unless the view already waits
                // for that icon; the icon is only placed if the view still shows that category.
                if (!strico.equals(oldTag)) {
                    MyTask myTask = new MyTask(holder.iv_img_cat);
                    Object[] arrObjects = {strico};
                    myTask.execute(arrObjects);
                }

                holder.tv_cat_tile.setText(myInfo.strname);
                holder.tv_cat_count.setText("(" + myInfo.strSize + ")");
                // The frame animation background acts as a placeholder until the icon arrives;
                // code 5 starts it.
                holder.iv_img_cat.setBackgroundResource(R.anim.anim);

                Message msg = new Message();
                msg.what = 5;
                msg.obj = holder;
                myHandler.sendMessage(msg);
            }

            return convertView;
        }

    }

    ;

    public final class ViewHolder {
        public ImageView iv_img_cat;
        public TextView tv_cat_tile;
        public TextView tv_cat_count;
    }

    //修改一行高度
    public synchronized void setListViewHeightBasedOnChildren(GridView gridView) {
        ListAdapter listAdapter = gridView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        int icounts = listAdapter.getCount() / 3;
        if (listAdapter.getCount() % 3 != 0) icounts++;
        for (int i = 0; i < icounts; i++) {
            View listItem = listAdapter.getView(i * 3, null, gridView);
            // A measure spec of 0 is UNSPECIFIED with size 0, so each item takes its natural size.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        params.height = totalHeight;
        gridView.setLayoutParams(params);
    }

    /**
     * Connects with a 10-second connect timeout and decodes the response body; it returns null if
     * an IOException occurs or the data can't be decoded as a bitmap.
     */
    static public Bitmap getHttpBitmap(String url) {
        URL myFileUrl = null;
        Bitmap bitmap = null;
        try {
            myFileUrl = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        HttpURLConnection conn = null;
        InputStream is = null;
        try {
            conn = (HttpURLConnection) myFileUrl.openConnection();
            conn.setConnectTimeout(10000);
            conn.setDoInput(true);
            conn.connect();
            is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            e.printStackTrace();
            bitmap = null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The stream is closed and the connection released in finally, whether or not decoding
            // succeeded.
            if (conn != null) conn.disconnect();
        }
        return bitmap;
    }

    /**
     * Downloads one icon URL passed as params[0], writes it to the cache folder, and posts it to
     * MyHandler as code 4 together with the target view.
     */
    class MyTask extends AsyncTask {
        private ImageView mImageView;

        public MyTask(ImageView iv) {
            mImageView = iv;
        }

        protected void onCancelled() {
            super.onCancelled();
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected void onPostExecute(String strtxt) {
            super.onPostExecute(strtxt);
        }

        protected Object doInBackground(Object[] params) {

            // at most two downloads at a time
            synchronized (mLock) {
                // The while loop rechecks the count after each wake-up, and the one-second timeout
                // also rechecks it if no notify arrives; a task continues only when fewer than 2
                // are running.
                while (mitotals >= 2) {
                    try {
                        mLock.wait(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                ;

                // The slot is taken while the lock is still held, so two tasks can't both see a
                // free slot and go past the limit.
                mitotals++;
            }

            final Bitmap bmp = getHttpBitmap((String) params[0]);

            // 保存已经下载完毕的图片
            String localIco = RingUtil.getRootPath() + "/ThirdRing/ico_img/";

            // If creating the folder fails, the error is only printed, and the file write below
            // then fails and is printed too.
            if (!FileUtil.fileExist(localIco)) {
                try {
                    FileUtil.createFolder(localIco);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            ;

            final String strUrl = (String) params[0];
            String localFileName = (String) params[0];
            // For a URL ending in "/ico/Love.png", this gives "Love.png".
            localFileName = localFileName.substring(localFileName.lastIndexOf("/") + 1);

            Log.v("GreetingRt", "localFileName =  " + localFileName);

            File file = new File(localIco + localFileName);

            FileOutputStream fos;

            // A file is written only when the download succeeded, so a failed icon leaves no cache
            // file and is tried again on a later bind.
            if (bmp != null) {
                try {
                    fos = new FileOutputStream(file);
                    // PNG is lossless, so the quality value of 100 has no effect on the output.
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            Log.v("GreetingRt", "localFilePath =  " + localIco + localFileName);

            //首线程切换
            new Thread(new Runnable() {

                public void run() {
                    // The view, bitmap and URL travel together so that code 4 can check whether
                    // the view still wants this URL.
                    Message msg = new Message();
                    msg.what = 4;
                    MyObject myObj = new MyObject();
                    myObj.iv = mImageView;
                    myObj.bmp = bmp;
                    myObj.url = strUrl;

                    msg.obj = myObj;

                    myHandler.sendMessage(msg);
                }
            }).start();

            // Frees this task's slot and wakes any tasks waiting in the loop above.
            synchronized (mLock) {
                mitotals--;
                mLock.notifyAll();
            }

            return true;
        }
    }

    ;

    /**
     * Payload of code 4: the target view, the downloaded bitmap (or null), and the URL it was
     * fetched for.
     */
    class MyObject {
        public ImageView iv;
        public Bitmap bmp;
        public String url;
    }

    ;

    /**
     * Pressing OK finishes this activity, which returns to the previous screen.
     */
    public void showInfoNoWifi(String msgTitle, String msgString) {
        AlertDialog alertDialog = new AlertDialog.Builder(CategoryActivity.this)
                .setTitle(msgTitle)
                .setMessage(msgString)
                .setPositiveButton(getResources().getString(R.string.alert_ok_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        CategoryActivity.this.finish();
                        return;
                    }
                })
                .show();
    }

    /**
     * Runs refreshGridView; onCreate starts it on a new thread.
     */
    class LocalRunnable implements Runnable {
        public void run() {
            refreshGridView();
        }
    }

    ;

    @Override
    public boolean onSearchRequested() {
        Intent tosearch = new Intent();
        tosearch.setClass(this, MyLibrary.class);
        tosearch.setAction("android.intent.action.SEARCH");
        startActivity(tosearch);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu paramMenu) {
        // Item id 1 is the id that onOptionsItemSelected matches to start a search.
        paramMenu.add(0, 1, 1, R.string.btn_search).setIcon(R.drawable.search);
        return super.onCreateOptionsMenu(paramMenu);
    }

    ;

    @Override
    public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
        super.onOptionsItemSelected(paramMenuItem);
        // Returns true for every item; only id 1 does anything.
        switch (paramMenuItem.getItemId()) {
            case 1:
                onSearchRequested();
                return true;
        }
        return true;
    }

    ;

    /**
     * Holds a ProgressDialog, calls its show() inside doInBackground, and returns true.
     */
    class ShowDialog extends AsyncTask {
        private ProgressDialog dialogIn;

        public ShowDialog(ProgressDialog dialog) {
            dialogIn = dialog;
        }

        protected void onCancelled() {
            super.onCancelled();
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }


        protected void onPostExecute(String strtxt) {
            super.onPostExecute(strtxt);
        }

        protected Object doInBackground(Object[] params) {
            if (dialogIn != null) dialogIn.show();
            return true;
        }
    }
}
