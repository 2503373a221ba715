package com.solsaren.Fn2011;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

public class SplashActivity extends Activity {

	private static final int SPLASH_TIME = 3000;

	private Handler handler;

	private final Runnable startMainRunnable = new Runnable() {
		public void run() {
			startMainActivity();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, or the call throws.
		requestWindowFeature(Window.FEATURE_PROGRESS);

		setContentView(R.layout.splash);

		setProgressBarVisibility(true);
		// Splash Delay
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

	private void startMainActivity() {
		setProgressBarVisibility(false);
		// Main screen is reached through a package-specific action
		String strPackagename = String.valueOf(getPackageName());
		// The main screen is started by an action built from the package name, e.g.
		// "com.solsaren.Fn2011.action.ACTION_MAIN", so an activity must declare that exact action.
		String strAction = strPackagename + ".action.ACTION_MAIN";
		Intent mainIntent = new Intent(strAction);
		startActivity(mainIntent);
		// Finishing removes the splash from the back stack.
		finish();
	}
}
