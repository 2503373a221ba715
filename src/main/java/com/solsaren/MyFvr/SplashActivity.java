/*
 * Shows the splash layout with a window progress bar, then after a delay starts whatever activity
 * handles the package-derived main action and finishes itself, pausing the delay while stopped.
 */
package com.solsaren.MyFvr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

public class SplashActivity extends Activity {

  private static final int SPLASH_TIME = 3000;

  private Handler h;

  private final Runnable startMainRunnable = new Runnable() {
    public void run()
    {
      startMainActivity();
    }
  };

  private void startMainActivity() {
    setProgressBarVisibility(false);
    String pkg = String.valueOf(getPackageName());
    String cls = pkg + ".action.ACTION_MAIN";
    // The intent carries only an action, such as "com.solsaren.MyFvr.action.ACTION_MAIN", so which
    // activity opens depends on a manifest intent filter.
    Intent i = new Intent(cls);
    startActivity(i);
    finish();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Window features must be requested before the content view is set.
    // We request the progress bar feature
    requestWindowFeature(Window.FEATURE_PROGRESS);
    
    setContentView(R.layout.splash);
    setProgressBarVisibility(true);

    // Launch the main activity after SPLASH_TIME milliseconds.
    h = new Handler();
    h.postDelayed(startMainRunnable, SPLASH_TIME);
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Cancels the pending launch so it does not fire while the splash is hidden.
    h.removeCallbacks(startMainRunnable);
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Restarts the full wait from zero rather than resuming the remaining time.
    h.postDelayed(startMainRunnable, SPLASH_TIME);
  }

}
