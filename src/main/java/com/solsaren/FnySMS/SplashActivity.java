/*
 * Shows a splash layout with a progress bar, then after three seconds starts the main screen
 * through an action name built from the app's package and finishes itself. The pending start is
 * removed when the screen stops and posted again with the full delay on restart.
 */
package com.solsaren.FnySMS;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

public class SplashActivity extends Activity {
	private static final int SPLASH_TIME = 3000;

	private Handler mHandler;

	private final Runnable mStartMainRunnable = new Runnable() {
		@Override
		public void run() {
			startMainActivity();
		}
	};

	private void startMainActivity() {
		setProgressBarVisibility(false);
		String mPkgName = String.valueOf(this.getPackageName());		
		String mActionMain = mPkgName + ".action.ACTION_MAIN";		
		Intent intent = new Intent(mActionMain);
		startActivity(intent);
		this.finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.splash);
		setProgressBarVisibility(true);
		mHandler = new Handler();
		mHandler.postDelayed(mStartMainRunnable, SPLASH_TIME);	
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Without this, the main screen would open even after the user had left the splash.
		mHandler.removeCallbacks(mStartMainRunnable);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		mHandler.postDelayed(mStartMainRunnable, SPLASH_TIME);
	}
}
