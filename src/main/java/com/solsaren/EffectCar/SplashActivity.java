package com.solsaren.EffectCar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

public class SplashActivity extends Activity {
	private final static int SPLASH_TIME = 3000;

	@Override
	public void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	    setContentView(R.layout.splash);
	    setProgressBarVisibility(true);
	
		final Handler handler = new Handler();
		// Opens the main screen after SPLASH_TIME milliseconds.
		handler.postDelayed(new Runnable() {
			public void run() {
				startMainActivity();
			}
		}, SPLASH_TIME);
	}
	
	/** Start Main Activity **/
	private void startMainActivity() {
		setProgressBarVisibility(false);
		String strPackagename = String.valueOf(this.getPackageName());
		// The action is built from the package name, so the target activity must declare a
		// matching intent filter.
		String strAction = strPackagename + ".action.ACTION_MAIN";
		Intent localIntent = new Intent(strAction);
		startActivity(localIntent);
		// Finishing keeps Back from returning to the splash.
		finish();
	}
}
