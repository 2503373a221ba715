/*
 * Shows a splash layout with a window progress bar, then after a fixed delay launches the activity
 * that handles this package's ACTION_MAIN action and finishes itself. onCreate posts the delayed
 * start to a Handler, onStop cancels it, and onRestart posts it again with a full fresh delay.
 */
package com.solsaren.Christmas;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

public class SplashActivity extends Activity {
	/**
	 * Delay in milliseconds, so three seconds.
	 */
	private static final int SPLASH_TIME=3000;
	private Handler handle;
	private final Runnable startMainRunnable = new Runnable() {
		@Override
		public void run()  {
			startMainActivity();
		}
	};
	private void startMainActivity(){
		setProgressBarVisibility(false);
		final String packageName = "" + getPackageName();
		final String action = packageName + ".action.ACTION_MAIN";
		final Intent i = new Intent(action);
		startActivity(i);
		// Removes the splash from the back stack, so Back from the main screen does not return
		// here.
		finish();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be called before setContentView, or Android throws when the window feature is
		// requested.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.splash);

		setProgressBarVisibility(true);
		// Show the splash for a fixed time, then open the main screen
		handle = new Handler();
		handle.postDelayed(startMainRunnable, SPLASH_TIME);
	}
	@Override
	protected void onStop() {
		super.onStop();
		handle.removeCallbacks(startMainRunnable);
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		handle.postDelayed(startMainRunnable, SPLASH_TIME);
	}

}
