/*
 * Shows a splash layout with a progress bar for three seconds, then opens the app's main screen
 * through an implicit intent and finishes. The delayed launch is posted in onCreate, cancelled in
 * onStop and posted again with the full delay in onRestart, so the main screen opens only while
 * the splash is in the foreground.
 */
package com.solsaren.EffectCar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

public class SplashActivity extends Activity {
	private final static int SPLASH_TIME = 3000;
	private Handler handler;
	private final Runnable startMainRunnable = new Runnable() {
		public void run() {
			startMainActivity();
		}
	};

	@Override
	public void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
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
	
	/** Start Main Activity **/
	private void startMainActivity() {
		setProgressBarVisibility(false);
		String strPackagename = String.valueOf(this.getPackageName());
		// The action is the package name followed by ".action.ACTION_MAIN", so it starts whichever
		// activity declares that action.
		String strAction = strPackagename + ".action.ACTION_MAIN";
		Intent localIntent = new Intent(strAction);
		startActivity(localIntent);
		finish();
	}
}
