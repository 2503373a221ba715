/*
 * Shows the splash layout with a progress bar for three seconds, then starts the activity
 * registered for the package name plus ".action.ACTION_MAIN" and finishes. onStop cancels the
 * pending start and onRestart schedules it again with the full delay.
 */
package com.solsaren.racecar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

public class SplashActivity extends Activity {
	private static final int SPLASH_TIME=3000;
	private Handler handler;
	private final Runnable startMainRunnable=new Runnable(){
		@Override
		public void run(){
			startMainActivity();
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		
		setContentView(R.layout.splash);
		
		setProgressBarVisibility(true);
		
		handler=new Handler();
		handler.postDelayed(startMainRunnable, SPLASH_TIME);
	}
	
	@Override
	protected void onStop(){
		super.onStop();
		handler.removeCallbacks(startMainRunnable);
	}
	
	@Override
	protected void onRestart(){
		super.onRestart();
		handler.postDelayed(startMainRunnable, SPLASH_TIME);
	}
	
	private void startMainActivity(){
		
		this.setProgressBarVisibility(false);
		
		String strPackagename=String.valueOf(getPackageName());
		String strAction=strPackagename+".action.ACTION_MAIN";
		Intent localIntent=new Intent(strAction);
		startActivity(localIntent);
		// Finishing removes the splash so Back does not return to it.
		finish();
	}
}
