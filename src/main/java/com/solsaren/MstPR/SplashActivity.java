/*
 * Shows the splash layout with a progress bar, then after a 3000 ms Handler delay launches an
 * activity through an implicit Intent and finishes itself. onStop cancels the pending launch, and
 * onRestart posts it again.
 */
package com.solsaren.MstPR;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

public class SplashActivity extends Activity{

	private static final int SPLASH_TIME = 3000;

	private Handler mHandler;
	private Runnable mLaunchTask;

	private void startMainActivity()
	{
		setProgressBarVisibility(false);
		
		final String strPackagename = String.valueOf(getPackageName());
		final String strAction = strPackagename + ".action.ACTION_MAIN";
		// The action is the package name plus ".action.ACTION_MAIN", so the Intent goes to
		// whichever activity declares that action.
		Intent localIntent = new Intent(strAction);

		startActivity(localIntent);
		finish();
	}
	
	public void onCreate(Bundle paramBundle)
	{
		super.onCreate(paramBundle);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.splash);
		setProgressBarVisibility(true);
		Handler localHandler = new Handler();
		mHandler = localHandler;
		Object launchTask = new Runnable()
		{
			public void run()
			{
				SplashActivity.this.startMainActivity();
			}
		};
		localHandler.postDelayed((Runnable)launchTask, 3000L);
		mLaunchTask = (Runnable)launchTask;
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Stops the launch from firing while the splash is not visible.
		mHandler.removeCallbacks(mLaunchTask);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Restarts the full three-second wait rather than resuming the remaining time.
		mHandler.postDelayed(mLaunchTask, 3000L);
	}
}
