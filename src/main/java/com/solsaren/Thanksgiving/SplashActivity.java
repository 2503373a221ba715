/*
 * Shows a splash layout with title-bar progress, then after three seconds starts the activity for
 * the package's ".action.ACTION_MAIN" action and finishes. onCreate posts the delayed launch,
 * onStop cancels it, and onRestart posts it again with a fresh delay.
 */
package com.solsaren.Thanksgiving;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

public class SplashActivity extends Activity { private static final int SPLASH_TIME = 3000;

  private Handler handler;

  private final Runnable startMainRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      SplashActivity.this.startMainActivity();
    }
  };

  private void startMainActivity()
  {
    setProgressBarVisibility(false);

    // The main screen is reached through the implicit "<package>.action.ACTION_MAIN" action
    String strPackagename = String.valueOf(getPackageName());
    String strAction = strPackagename + ".action.ACTION_MAIN";

    Intent localIntent = new Intent(strAction);

    startActivity(localIntent);

    // Finishing here means Back from the main screen does not return to the splash.
    finish();
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Progress bar in the title bar
    requestWindowFeature(Window.FEATURE_PROGRESS);

    // Comes after requestWindowFeature, which Android rejects once content is set.
    setContentView(R.layout.splash);

    setProgressBarVisibility(true);

    handler = new Handler();

    handler.postDelayed(startMainRunnable, 3000L);
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // Without this, leaving the splash early would still launch the main screen from the
    // background.
    handler.removeCallbacks(startMainRunnable);
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    handler.postDelayed(startMainRunnable, 3000L);
  }
}
