/*
 * Shows a splash layout with a progress bar for three seconds, then starts the activity registered
 * for the package's ACTION_MAIN action and finishes. The delayed start is cancelled in onStop and
 * posted again with the full delay in onRestart.
 */
package com.solsaren.GreetingRt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

/**
 * Splash screen shown before the main activity is started.
 */
public class SplashActivity extends Activity {

	// show total time
	private static final int SPLASH_TIME = 3000;

	private Handler mHandler;

	private final Runnable mStartMainRunnable = new Runnable() {
		public void run() {
			startMainActivity();
		}
	};

	/**
	 * Start MainView Activity
	 */
	private void startMainActivity() {
		setProgressBarVisibility(false);

		// Builds an implicit intent whose action is the package name followed by
		// ".action.ACTION_MAIN"; finish then takes the splash off the back stack.
		String strPackagename = String.valueOf(getPackageName());
		String action = strPackagename + ".action.ACTION_MAIN";
		Intent MainIntent = new Intent(action);

		// Start activity
		startActivity(MainIntent);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must run before setContentView.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.splash);
		setProgressBarVisibility(true);

		mHandler = new Handler();
		//use handler with delay 
		mHandler.postDelayed(mStartMainRunnable, SPLASH_TIME);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cancelling keeps the main activity from launching while the splash is hidden; onRestart
		// posts the full delay again.
		mHandler.removeCallbacks(mStartMainRunnable);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		mHandler.postDelayed(mStartMainRunnable, SPLASH_TIME);
	}
}
