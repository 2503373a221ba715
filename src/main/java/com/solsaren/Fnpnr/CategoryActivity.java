/*
 * Shows one level of a remote category tree as a grid of icons with names and counts, and opens
 * the next level when a cell is tapped. onCreate reads the "currentdir" extra and loads the
 * category list for that URL through Protocals on a worker thread, then posts message 3 so the
 * adapter redraws. MyHandler is the single point where UI changes triggered from worker threads
 * are applied, chosen by message code. Icons come from a local cache folder; missing ones are
 * downloaded by MyTask, written into that folder and set on the cell through message 4. Tapping a
 * cell fetches the child's index1.xml and starts either RingLibraryActivity or another
 * CategoryActivity.
 */
package com.solsaren.Fnpnr;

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
import com.solsaren.EffectCar.RingLibraryActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class CategoryActivity extends Activity{
    private GridView mGridView;
    private MyAdapter mAdapter;
    private Resources mResources;
    private Protocals.MyInfo mGridInfo;
    private String mCurURL;
    /**
     * Count of MyTask downloads running at once; doInBackground polls it to keep it at two or
     * fewer.
     */
    private volatile int mitotals = 0;
    private final Object mTotalsLock = new Object();
    private String strURLGen = "";
    private ProgressDialog dialog;
    /**
     * Created on the main thread, so its messages are handled there even when sent from worker
     * threads.
     */
    private MyHandler myHandler = new MyHandler();
    private LocalRunnable mrunnable = new LocalRunnable();
    private String mPath = RingUtil.getRootPath() + "/ThirdRing";
    private AdView adView1;
    private AdView adView2;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_ring_library);
        
        // Two banner ads are added to the top and bottom layouts and requested before the grid is
        // set up.
        adView1 = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID_TOP");
        RelativeLayout rel = (RelativeLayout)findViewById(R.id.gridview_layout_top);
        rel.addView(adView1);
        adView1.loadAd(new AdRequest());  
        
        adView2 = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID_BOTTOM");
        RelativeLayout rel1 = (RelativeLayout)findViewById(R.id.gridview_layout_bot);
        rel1.addView(adView2);
        adView2.loadAd(new AdRequest()); 
    
        // Shows the loading dialog and attaches the adapter and click listeners; the grid stays
        // empty until mGridInfo is loaded.
        initView();
        AnimationSet set = new AnimationSet(true);  

        Animation animation = new AlphaAnimation(0.0f, 1.0f);  
        animation.setDuration(100);  
        set.addAnimation(animation);  

        // Slides the grid down from one full own height above its place to its resting position
        // over 1500 ms; the whole set, with the fade, is started on the grid.
        animation = new TranslateAnimation(  
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,  
                0.0f, Animation.RELATIVE_TO_SELF, -1.0f,  
                Animation.RELATIVE_TO_SELF, 0.0f);  
        animation.setDuration(1500);  
        set.addAnimation(animation);  

        findViewById(R.id.gridview).startAnimation(set);  
    
        mResources = this.getResources();
        Bundle bl =  getIntent().getExtras();
        // Full URL of the directory this screen lists; a caller opening this activity must put it
        // in the "currentdir" extra.
        mCurURL = bl.getString("currentdir");
    
        // Runs the load on a new thread so the category fetch stays off the main thread; message
        // 3 redraws the grid when it finishes.
        new Thread(mrunnable).start();
    }

    protected void initView() 
    {
        // The dialog is shown here immediately; messages 1 and 2 later show and hide the same
        // instance.
        dialog = new ProgressDialog(CategoryActivity.this);
        String strText = getResources().getString(R.string.txt_loading);
        dialog.setMessage(strText);
        dialog.show();
        mGridView = (GridView) findViewById(R.id.gridview);
        mAdapter = new MyAdapter();
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                
                //网络状态需判断
                Boolean bConn = WifiUtil.isNetworkAvailable(CategoryActivity.this);

                // With no network, an alert is shown whose OK button closes this screen.
                if (bConn) 
                {
                    // Shows the loading dialog again while the child directory is probed.
                    myHandler.sendEmptyMessage(1);

                    //修改URL，以新的URL作为参数传给下一级Activity
                    strURLGen = mResources.getString(R.string.url_root) + mGridInfo.strparentdir + "/" + ((Protocals.CategoryInfo) mGridInfo.list.get(position)).strname;
                    final String strURL = strURLGen;

                    // The child index is read off the main thread; the chosen activity is started
                    // from this worker thread once the read returns.
                    new Thread(new Runnable(){   
                        public void run() {   
                            Intent myWebIntent = new Intent();
                            Bundle blThis = new Bundle();
                            blThis.putString("currentdir", strURL);
                            myWebIntent.putExtras(blThis);

                            Log.v("zxl", "_____________1 called " );

                            // If the fetch returns null, no activity is started.
                            String strcontent = Protocals.getWebContent(strURL+"/index1.xml");

                            Log.v("zxl", "_____________2 called " );
                            if (strcontent != null)
                            {
                                // A plain text search decides the target: an index containing a
                                // File type tag lists ring files, anything else is treated as
                                // another folder level.
                                if (strcontent.indexOf("<Type>File</Type>") != -1 )
                                {
                                    System.out.println("this is file!");
                                    myWebIntent.setClass(CategoryActivity.this, RingLibraryActivity.class);
                                }
                                else
                                {
                                    System.out.println("this is folder!");
                                    myWebIntent.setClass(CategoryActivity.this, CategoryActivity.class);
                                }
                                Log.v("zxl", "_____________3 called " );
                                startActivity(myWebIntent);
                                Log.v("zxl", "_____________3 called " );
                            }
                            else
                            {
                                myHandler.sendEmptyMessage(2);
                            }
                        }   
                    }).start();   

                }
                else
                {
                    // Both title and message come from string resources.
                    showInfoNoWifi(getString(R.string.txt_wifi_none_title), getString(R.string.txt_no_wifi_connection));
                }
            }
        });

        mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView parent, View view, int position, long id) 
            {
                // Returning true marks long presses as consumed, so they do nothing and produce no
                // click.
                return true;
            }
        });
    }

    /**
     * Fetches the list for mCurURL and asks the handler to redraw; a null result leaves the old
     * data and the grid unchanged.
     */
    protected synchronized void refreshGridView() 
    {
        mGridInfo = Protocals.getInstance(mResources).getCategoryInfos(mCurURL);

        if (mGridInfo == null)
            System.out.println("mGridinfo is null");
        else
        {
            // Message 3 makes the main thread call notifyDataSetChanged.
            myHandler.sendEmptyMessage(3);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) 
    {
        System.out.println("onPostCreate......");
        // The lifecycle runs onCreate, onStart, onPostCreate, onResume, so the queue holds 1, 2,
        // 2: show, dismiss, dismiss, leaving the dialog hidden once the screen is up; the redraw
        // message 3 arrives whenever the load finishes.
        myHandler.sendEmptyMessage(2);
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onStart() 
    {
        System.out.println("onStart......");
        // Message 1 re-shows the loading dialog each time the screen becomes visible.
        myHandler.sendEmptyMessage(1);
        super.onStart();
    }
    
    @Override
    protected void onResume() {
        // Dismisses the dialog whenever the screen returns to the foreground, including after a
        // child screen closes.
        myHandler.sendEmptyMessage(2);
        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
        if (adView1 != null)
            adView1.destroy();
        if (adView2 != null)
            adView2.destroy();
        super.onDestroy();
    }

    /**
     * Reports zero when nothing is loaded yet, so the adapter shows an empty grid instead of
     * reading a null list.
     */
    private int getSize() {
        if (mGridInfo == null || mGridInfo.list == null) {
            return 0;
        } else {
            return mGridInfo.list.size();
        }
    }

    /**
     * Casts the raw list entry; callers pass positions below getSize().
     */
    private Protocals.CategoryInfo getElement(int position) {
        return (Protocals.CategoryInfo) mGridInfo.list.get(position);
    }

    /**
     * Grid adapter that reads straight from mGridInfo through getSize and getElement, so a new
     * mGridInfo shows after notifyDataSetChanged.
     */
    class MyAdapter extends BaseAdapter {

        public MyAdapter() {

        }

        @Override
        public int getCount() {
            return getSize();
        }

        @Override
        public Object getItem(int position) {
            return getElement(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells keep their ViewHolder in the view tag, so findViewById runs only when
            // a cell is first inflated.
            ViewHolder holder = null;

            if (convertView == null) {
                holder = new ViewHolder();
                // 本例中convertview = listitem

                convertView = LayoutInflater.from(CategoryActivity.this).inflate(
                        R.layout.grid_item, null);
                holder.iv_img_cat = (ImageView) convertView.findViewById(R.id.iv);
                holder.tv_cat_tile = (TextView)convertView.findViewById(R.id.tv_tile);
                holder.tv_cat_count = (TextView)convertView.findViewById(R.id.tv_num);

                convertView.setTag(holder);

            } else {

                holder = (ViewHolder) convertView.getTag();

            }

            Protocals.CategoryInfo cinfo = CategoryActivity.this.getElement(position);

            // Local icon cache; MyTask saves downloads here under the same file name, so a second
            // display of an entry finds the file.
            String localIco = RingUtil.getRootPath() + "/ThirdRing/ico_img/";

            File file = new File(localIco + cinfo.strname + ".png");
            // For a category named Pop the cached file is ico_img/Pop.png; if it exists it is
            // decoded and shown with no network access.
            if (file.exists())
            {
                holder.iv_img_cat.setTag(null);
                // A file that fails to decode leaves whatever image the recycled cell already had.
                Bitmap bm = BitmapFactory.decodeFile(localIco + cinfo.strname + ".png");
                if(bm != null)
                {
                    holder.iv_img_cat.setImageBitmap(bm);//获取图片路径,显示图片
                }                
                holder.tv_cat_tile.setText(cinfo.strname);
                holder.tv_cat_count.setText("(" + cinfo.strSize + ")");
            }
            else
            {
                // The download URL ends in the same name.png, so the file MyTask saves matches the
                // cache path checked above.
                String strico = mResources.getString(R.string.url_ico) + cinfo.strname + ".png";
                ImageView iv_img = holder.iv_img_cat;
                // Each missing icon gets its own task unless the view already waits for it; the
                // task holds the ImageView and later sets the downloaded bitmap on it through
                // message 4 if the view still shows this URL.
                if (!strico.equals(iv_img.getTag()))
                {
                    iv_img.setTag(strico);
                    MyTask myTask = new MyTask(iv_img);
                    Object[] arrObjects = {strico};
                    myTask.execute(arrObjects);
                }
                holder.tv_cat_tile.setText(cinfo.strname);
                holder.tv_cat_count.setText("(" + cinfo.strSize + ")");
                // The frame animation set as background acts as a loading spinner until the icon
                // arrives.
                holder.iv_img_cat.setBackgroundResource(R.anim.anim);   

                // The animation is started by message 5 on a later handler pass rather than here
                // while the view is being built.
                Message msg = new Message();
                msg.what = 5;
                msg.obj = holder;
                myHandler.sendMessage(msg);
            }

            return convertView;
        }

    }

    /**
     * Cached child views of one grid cell, stored in the cell's tag.
     */
    public final class ViewHolder{
        public ImageView iv_img_cat;
        public TextView tv_cat_tile;
        public TextView tv_cat_count;
    }

    /**
     * Sizes a three-column grid to its full content height: 7 items give 7/3 = 2 rows plus 1 for
     * the remainder, 3 rows in all.
     */
    public synchronized void setListViewHeightBasedOnChildren(GridView listView) 
    {   
        // 获取ListView对应的Adapter   
        ListAdapter listAdapter = (ListAdapter) listView.getAdapter();   
        if (listAdapter == null) 
        {   
            return;   
        }   

        int totalHeight = 0;   
        int icounts = listAdapter.getCount()/3;
        if((listAdapter.getCount()%3) != 0)
        {
            icounts++;
        }
        // Measures the first item of each row with unspecified size and sums their heights, taking
        // each row's first item as that row's height.
        for (int i = 0; i < icounts; i += 1) 
        {   
            // 每行取第一个子项
            View listItem = listAdapter.getView(i*3, null, listView);   
            // 计算子项View的宽高   
            listItem.measure(0, 0);   
            // 统计所有子项的总高度   
            totalHeight += listItem.getMeasuredHeight();   
        }   

        // Setting the summed height on the layout params lets the grid show every row without
        // scrolling inside it.
        ViewGroup.LayoutParams params = listView.getLayoutParams();   
        params.height = totalHeight;   
        // params.height最后得到整个ListView完整显示需要的高度   
        listView.setLayoutParams(params);   

    }   

    /**
     * Downloads a URL and decodes it as an image, returning null on any I/O failure or when the
     * data cannot be decoded.
     */
    public static Bitmap getHttpBitmap(String url)
    {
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
            // Connection attempts give up after 10 seconds.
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
            if (conn != null) {
                conn.disconnect();
            }
        }
        return bitmap;    
    }

    /**
     * Pairs a target ImageView with its downloaded bitmap for message 4.
     */
    class MyObject
    {
        ImageView iv;
        Bitmap bmp;
        String url;
    }

    /**
     * Message codes: 1 shows the loading dialog, 2 dismisses it, 3 redraws the grid, 4 applies a
     * finished icon download, 5 starts a cell's loading animation.
     */
    class MyHandler extends Handler
    {
        public void handleMessage(Message msg) 
        {
            switch (msg.what) {
            case 1:                         //show dialog
                if(dialog != null)
                {
                    dialog.show();
                }                

                break;
            case 2:                         //dismiss dialog
                if(dialog != null)
                    dialog.dismiss();           
                break;
            case 3:     //refreshGridView                       
                mAdapter.notifyDataSetChanged();
                break;
            case 4:
                MyObject myObject = (MyObject)msg.obj;
                // The background is expected to be the frame animation set in getView; it is
                // stopped whether or not the download succeeded.
                AnimationDrawable animDrawable = (AnimationDrawable)(myObject.iv).getBackground();                          
                if (animDrawable.isRunning())
                    animDrawable.stop();
                if(myObject.bmp != null && myObject.url.equals(myObject.iv.getTag()))
                {
                    myObject.iv.setImageBitmap(myObject.bmp);
                    // Clearing the field drops this holder's hold on the bitmap once the view has
                    // it.
                    myObject.bmp = null;
                }
                else if (myObject.url.equals(myObject.iv.getTag()))
                {
                    // A failed download lets the next bind try again.
                    myObject.iv.setTag(null);
                }
                break;
            // Runs after getView has returned, starting the spinner that message 4 later stops.
            case 5:
                ViewHolder holder = (ViewHolder) msg.obj;                                                                                   
                AnimationDrawable frameAnimation = (AnimationDrawable)(holder.iv_img_cat).getBackground();  
                if(frameAnimation!=null)  
                    frameAnimation.start();

                break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Downloads one icon, caches it on disk and hands it to the UI through message 4; params[0] is
     * the icon URL.
     */
    class MyTask extends AsyncTask
    {
        private ImageView mImageView;

        public MyTask(ImageView iv){
            this.mImageView = iv;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected void onPostExecute(String strtxt) {
            super.onPostExecute(strtxt);
        }

        @Override
        protected Object doInBackground(Object[] params) 
        {   
            // at most two downloads at a time
            while (true) {
                // Claims a slot; it is given back at the end of doInBackground.
                synchronized (mTotalsLock) {
                    if (mitotals < 2) {
                        mitotals += 1;
                        break;
                    }
                }
                // Polls once a second until a download slot is free.
                try {
                    Thread.currentThread();
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }



            Bitmap bmp;

            // May be null; the cache write is then skipped but message 4 is still sent so the
            // spinner stops.
            bmp = getHttpBitmap((String)params[0]);

            String localIco = RingUtil.getRootPath() + "/ThirdRing/ico_img/";

            // Creates the cache folder on first use; a failure is only logged, and the file write
            // below then fails and is logged too.
            if (!FileUtil.fileExist(localIco))
            {
                try 
                {
                    FileUtil.createFolder(localIco);
                } 
                catch (Exception e) 
                {                    
                    e.printStackTrace();
                }
            }            

            // The file name is the text after the last slash of the URL, e.g. ".../ico/Pop.png"
            // gives "Pop.png".
            String localFileName = (String)params[0];
            localFileName = localFileName.substring(localFileName.lastIndexOf("/")+1);

            Log.v("zxl", "localFileName =  " + localFileName);

            File file = new File(localIco + localFileName);

            if (bmp != null)
            {
                try 
                {
                    FileOutputStream fos = new FileOutputStream(file);
                    // Saved as PNG at quality 100, so getView finds it next time under name.png.
                    bmp.compress(Bitmap.CompressFormat.PNG,100, fos);                
                    fos.close();
                }
                catch (FileNotFoundException e) 
                {
                    e.printStackTrace();                
                } 
                catch (IOException e) 
                {
                    e.printStackTrace();
                }
            }

            Log.v("zxl", "localFilePath =  " + localIco+localFileName);

            // The result is handed over by sending message 4, which myHandler applies on the main
            // thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Message msg = new Message();
                    msg.what=4;
                    MyObject obj = new MyObject();
                    obj.iv=mImageView;
                    obj.bmp = bmp;
                    obj.url = (String)params[0];
                    msg.obj=obj;
                    myHandler.sendMessage(msg);
                }}
            ).start();

            // Frees the slot so a waiting task can go ahead.
            synchronized (mTotalsLock) {
                mitotals -= 1;
            }

            return true;
        }
    }

    /**
     * Task whose background step calls show on the given dialog if it is non-null.
     */
    class ShowDialog extends AsyncTask
    {
        private ProgressDialog dialogIn;

        public ShowDialog(ProgressDialog dialog)
        {
            this.dialogIn = dialog;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected void onPostExecute(String strtxt) {
            super.onPostExecute(strtxt);
        }

        @Override
        protected Object doInBackground(Object[] params) 
        {             
            if(dialogIn!=null)
            dialogIn.show();
            return true;
        }
    }

    /**
     * Wraps refreshGridView so the load can be passed around as a Runnable; onCreate runs it on a
     * new thread.
     */
    class LocalRunnable implements Runnable
    {
        @Override
        public void run() {  
            refreshGridView();
        }
    }

    /**
     * Modal alert whose single button closes this activity after the user confirms.
     */
    public void showInfoNoWifi(String msgTitle, String msgString)
    {
        new AlertDialog.Builder(this).setTitle(msgTitle).setMessage(msgString).setPositiveButton
        (getResources().getString(R.string.alert_ok_button), new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {            
            CategoryActivity.this.finish(); 
        }
    }).show();
    }

    /**
     * The search key opens MyLibrary with the search action instead of the default search.
     */
    @Override
    public boolean onSearchRequested() 
    {
        Intent i = new Intent();
        i.setClass(this, MyLibrary.class);
        i.setAction(Intent.ACTION_SEARCH);

        startActivity(i);    
        return true;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        // Menu item id 1 is the search entry handled in onOptionsItemSelected.
        menu.add(0, 1, 1, R.string.btn_search).setIcon(R.drawable.search);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem aItem)
    {
        super.onOptionsItemSelected(aItem);             
        // Every selection returns true, so no item is passed on for further handling.
        switch (aItem.getItemId())
        {
        case 1:
        {
            onSearchRequested();
            break;
        }
        }    
        return true;
    }
}
