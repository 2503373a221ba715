/*
 * Shows the splash layout with a progress bar, then after a fixed delay starts the screen bound to
 * an action built from the package name, and closes itself.
 */
package com.solsaren.BstMR;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

public class SplashActivity extends Activity {

	/**
	 * Delay in milliseconds before the main screen opens.
	 */
	private static final int SPLASH_TIME = 3000;

	private Handler h;

	private final Runnable startMainRunnable = new Runnable() {
		public void run() { startMainActivity(); }
	};

	private void startMainActivity() {
		setProgressBarVisibility(false);
		String packageName = String.valueOf(getPackageName());
		String action = packageName + ".action.ACTION_MAIN";
		Intent intent = new Intent(action);
		startActivity(intent);
		// Finishing keeps back navigation from returning to the splash.
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.splash);
		setProgressBarVisibility(true);
		h = new Handler();
		h.postDelayed(startMainRunnable, SPLASH_TIME);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cancels the pending launch, so leaving the splash early doesn't open the main screen in
		// the background.
		h.removeCallbacks(startMainRunnable);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning restarts the full delay rather than resuming what remained.
		h.postDelayed(startMainRunnable, SPLASH_TIME);
	}
}
