/*
 * Shows the splash layout with a window progress bar, then after a delayed post on a Handler
 * starts the activity registered for an action built from the package name and finishes itself;
 * stopping cancels the pending post and restarting posts it again.
 */
package com.solsaren.galaxy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

public class SplashActivity extends Activity {
	
	private final static int SPLASH_TIME = 3000;
	
	private Handler handler;
	
	private final Runnable startMainRunnable = new Runnable() {
		public void run() {
			startMainActivity();
		}
	};
	
	private void startMainActivity(){
		setProgressBarVisibility(false);
		String packagename=String.valueOf(getPackageName());
		String action=packagename+".action.ACTION_MAIN";
		Intent mIntent=new Intent(action);
		startActivity(mIntent);
		finish();
	}
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.splash);
		setProgressBarVisibility(true);
		handler = new Handler();
		handler.postDelayed(startMainRunnable, SPLASH_TIME);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Keeps the main activity from launching while the splash is hidden.
        handler.removeCallbacks(startMainRunnable);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Restarts the full 3000 ms wait.
        handler.postDelayed(startMainRunnable, SPLASH_TIME);
    }
}
