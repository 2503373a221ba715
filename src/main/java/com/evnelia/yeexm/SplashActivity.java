/*
 * Shows a splash layout with a title progress bar, then after a 3000 ms delay starts the activity
 * whose intent action is the package name plus ".action.ACTION_MAIN" and finishes itself. The
 * pending start is removed in onStop and posted again in onRestart, so coming back restarts the
 * full delay.
 */
package com.evnelia.yeexm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

public class SplashActivity extends Activity {
	
	private static final int SPLASH_TIME = 3000; 
	
	private Handler handler;

	private final Runnable startMainRunnable = new Runnable() {
		@Override
		public void run() {
			startMainActivity();
		}
	};
	
	/**
	 * Start the main application
	 */
	private void startMainActivity()
	{
		setProgressBarVisibility(false);
		// For example, package com.evnelia.yeexm gives com.evnelia.yeexm.action.ACTION_MAIN.
		String packageName = String.valueOf(getPackageName()) + ".action.ACTION_MAIN";
		Intent intent = new Intent(packageName);
		startActivity(intent);
		// Finishing keeps Back from returning to the splash.
		finish();
	}


    /**
     * Called when the activity is first created.
     */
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
        // Stops the main activity from being launched while the splash is not visible.
        handler.removeCallbacks(startMainRunnable);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        handler.postDelayed(startMainRunnable, SPLASH_TIME);
    }
    
}
