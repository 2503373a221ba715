/*
 * Shows a splash layout with a window progress bar, then after SPLASH_TIME milliseconds opens the
 * activity for an action built from the app's package name plus ".action.ACTION_MAIN" and finishes
 * itself. The delayed launch is cancelled in onStop and posted again with the full delay in
 * onRestart, so leaving the screen stops the launch and returning restarts the whole wait.
 */
package com.solsaren.Fnpnr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

public class SplashActivity extends Activity {
	private static final int SPLASH_TIME = 3000;
	private Handler loHandler;
	private final Runnable startMainRunnable = new Runnable() {
		public void run() {
			startMainActivity();
		}
	};

	private void startMainActivity() {
		setProgressBarVisibility(false);
		StringBuilder localStringBuilder = new StringBuilder();
		String strPackagename = getPackageName();
		localStringBuilder.append(strPackagename).append(
				".action.ACTION_MAIN");
		String strAction = localStringBuilder.toString();
		Intent localIntent = new Intent(strAction);
		startActivity(localIntent);

		finish();
	}

	@Override
	public void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.splash);
		setProgressBarVisibility(true);
		loHandler = new Handler();
		loHandler.postDelayed(startMainRunnable, SPLASH_TIME);

	}

	@Override
	protected void onStop() {
		super.onStop();
		loHandler.removeCallbacks(startMainRunnable);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		loHandler.postDelayed(startMainRunnable, SPLASH_TIME);
	}
}
