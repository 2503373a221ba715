package com.solsaren.Buddhism;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

public class SplashActivity extends Activity {
	private static final int SPLASH_TIME = 3000;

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
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.splash);
		setProgressBarVisibility(true);
		Handler localHandler = new Handler();
		// Fires after 3000 ms on the main thread even if the splash was closed first.
		localHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				startMainActivity();
			}
		}, SPLASH_TIME);
	}
}
