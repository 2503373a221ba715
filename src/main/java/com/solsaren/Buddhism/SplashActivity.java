package com.solsaren.Buddhism;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

public class SplashActivity extends Activity {
	private static final int SPLASH_TIME = 3000;
	private Handler localHandler;
	private final Runnable startMainRunnable = new Runnable() {
		@Override
		public void run() {
			startMainActivity();
		}
	};

	private void startMainActivity() {
		setProgressBarVisibility(false);
		//Setting forward activity.
		String strPackagename = String.valueOf(getPackageName());
		// The target is resolved by action string, so the manifest must declare an intent filter
		// for "<package>.action.ACTION_MAIN"; renaming the package changes the action.
		String strAction = strPackagename + ".action.ACTION_MAIN";
		Intent localIntent = new Intent(strAction);
		//Starting activity
		startActivity(localIntent);
		//Finish this activity
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, or requestWindowFeature throws.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.splash);
		setProgressBarVisibility(true);
		localHandler = new Handler();
		// Fires after 3000 ms on the main thread; leaving the splash stops the wait and coming back
		// starts it again.
		localHandler.postDelayed(startMainRunnable, SPLASH_TIME);
	}

	@Override
	protected void onStop() {
		super.onStop();
		localHandler.removeCallbacks(startMainRunnable);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		localHandler.postDelayed(startMainRunnable, SPLASH_TIME);
	}
}
