/*
 * Shows the splash layout with the window progress indicator and, after SPLASH_TIME milliseconds,
 * starts the activity whose intent action is the package name followed by ".action.ACTION_MAIN",
 * then finishes. onStop cancels the pending launch, and onRestart posts it again with the full
 * delay.
 */
package com.solsaren.needspeed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

public class SplashActivity extends Activity
{
	private static final int SPLASH_TIME = 3000;

	private Handler handler;

	private final Runnable startMainRunnable = new Runnable() {
		@Override
		public void run() {
			startMainActivity();
		}
	};

	/**
	 * start main activity
	 */
	private void startMainActivity()
	{
		setProgressBarVisibility(false);

		String strPackagename = String.valueOf(this.getPackageName());
		String strAction = strPackagename + ".action.ACTION_MAIN";
		Intent localIntent = new Intent(strAction);

		startActivity(localIntent);
		finish();
	}

	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.splash);//R.layout.splash是splash屏的布局xml文件
		setProgressBarVisibility(true);

		handler = new Handler();
		handler.postDelayed(startMainRunnable, SPLASH_TIME);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Cancels the pending launch, so the next activity does not start while the splash is
		// stopped.
		handler.removeCallbacks(startMainRunnable);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		handler.postDelayed(startMainRunnable, SPLASH_TIME);
	}
}
