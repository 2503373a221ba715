package com.solsaren.FnySMS;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

public class SplashActivity extends Activity {
	/**
	 * Delay in milliseconds before leaving the splash screen.
	 */
	private static final int SPLASH_TIME = 3000;

	private void startMainActivity() {
		setProgressBarVisibility(false);
		String mPkgName = String.valueOf(this.getPackageName());		
		// The next screen is found by an action built from the package name, so an activity must
		// declare that action.
		String mActionMain = mPkgName + ".action.ACTION_MAIN";		
		Intent intent = new Intent(mActionMain);
		startActivity(intent);
		// Finishing keeps Back from returning to the splash.
		this.finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.splash);
		setProgressBarVisibility(true);
		Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				startMainActivity();
			}
		}, SPLASH_TIME);	
	}
}
