/*
 * Shows the splash layout with a progress bar, then after three seconds opens the activity for the
 * action "<package>.action.ACTION_MAIN" and finishes itself. The pending launch is cancelled in
 * onStop and re-posted with the full delay in onRestart, so it fires only while the splash is in
 * front.
 */
package com.solsaren.iphone5;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

public class SplashActivity extends Activity{

    private static final int SPLASH_TIME = 3 * 1000; //millisecond

    private Handler mHandler;

    private final Runnable mStartMainRunnable = new Runnable() {
        public void run() {
            startMainActivity();
        }
    };

	private void startMainActivity(){
    	setProgressBarVisibility(false);
		
    	String strPackagename = String.valueOf(this.getPackageName());
    	// The target activity must declare this action, or startActivity throws
    	// ActivityNotFoundException.
    	String strAction      = strPackagename + ".action.ACTION_MAIN";

    	Intent mainActivity = new Intent(strAction);
		startActivity(mainActivity);			
		finish();
		
	}
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		
		setContentView(R.layout.splash);
		
        setProgressBarVisibility(true);
        // Handler to launch main activity after a short delay
		mHandler = new Handler();
		mHandler.postDelayed(mStartMainRunnable, SPLASH_TIME);
        
	}

    @Override
    protected void onRestart() {
        super.onRestart();
        // Removing first ensures only one launch is ever pending.
        mHandler.removeCallbacks(mStartMainRunnable);
        mHandler.postDelayed(mStartMainRunnable, SPLASH_TIME);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mHandler.removeCallbacks(mStartMainRunnable);
    }

}
