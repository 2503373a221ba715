/*
 * Shows a splash layout with a window progress bar, then after a delay starts the activity
 * matching an action built from the package name and closes itself. One Handler and one Runnable
 * are shared by onCreate, onStop and onRestart.
 */
package com.solsaren.sleepmusic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

public class SplashActivity extends Activity{
	  private static final int SPLASH_TIME = 3000;
	  private Handler waitHandler;
	  /**
	   * Kept as a single instance so removeCallbacks in onStop matches the exact object that was
	   * posted.
	   */
	  private final Runnable startMainRunnable = new Runnable() {
	    public void run(){
	      startMainActivity();
	    }
	  };
	  
	  
	 
	  private void startMainActivity() {
	  
	    this.setProgressBarVisibility(false);  
	    
	    // The target activity must declare an intent filter for this action, otherwise
	    // startActivity throws ActivityNotFoundException.
	    String myIntent = getPackageName() + ".action.ACTION_MAIN";
	  	Intent splashIntent = new Intent(myIntent);
	  	startActivity(splashIntent);
	  	// Finishing removes the splash from the back stack, so Back from the main screen does not
	  	// return here.
	  	finish();
	  }
	
	  
	  @Override
	  public void onCreate(Bundle icicle) {
	    super.onCreate(icicle);
	    // Window features must be requested before setContentView, or the framework throws.
	    this.requestWindowFeature(Window.FEATURE_PROGRESS);
	    setContentView(R.layout.splash);
	    this.setProgressBarVisibility(true);  
	    
	    
	    waitHandler = new Handler();
		    // The delay is 3000 ms; it is cancelled when the user leaves and starts again when the
		    // user comes back.
		    waitHandler.postDelayed(startMainRunnable, SPLASH_TIME);
	  
	 
	  }

	  @Override
	  protected void onStop() {
	    super.onStop();
	    waitHandler.removeCallbacks(startMainRunnable);
	  }

	  @Override
	  protected void onRestart() {
	    super.onRestart();
	    // Posts the full delay again rather than resuming the remaining time.
	    waitHandler.postDelayed(startMainRunnable, SPLASH_TIME);
	  }
	}
