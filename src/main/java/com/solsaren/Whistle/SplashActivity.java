/*
 * Shows a splash layout with a progress bar, then after three seconds starts the activity matching
 * a package-based main action and closes itself. The delayed launch is posted in onCreate and
 * onRestart and removed in onStop, so leaving the screen cancels it and returning starts a new
 * full wait.
 */
package com.solsaren.Whistle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

public class SplashActivity extends Activity {
	private final static int SPLASH_TIME = 3000;	
	private Handler handler;
	private final Runnable startMainRunnable = new Runnable(){

		@Override
		public void run() {
			startMainActivity();
		}
		
	};
	private void startMainActivity()
	{
		setProgressBarVisibility(false);
        String strPackagename = String.valueOf(getPackageName());
                String strAction = strPackagename +
                               ".action.ACTION_MAIN";
        // The target activity is found only by this action string, the package name followed by
        // ".action.ACTION_MAIN".
        Intent localIntent = new Intent(strAction);        
        startActivity(localIntent);
        // Finishing removes the splash from the back stack, so Back from the main screen does not
        // return here.
        finish();
	}
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.splash);
		setProgressBarVisibility(true);
		
		handler = new Handler();
		handler.postDelayed(startMainRunnable, SPLASH_TIME);
	}

	@Override
	protected void onStop() {
		super.onStop();
		handler.removeCallbacks(startMainRunnable);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		handler.postDelayed(startMainRunnable, SPLASH_TIME);
	}

}
