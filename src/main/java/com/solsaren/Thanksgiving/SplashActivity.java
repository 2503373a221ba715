package com.solsaren.Thanksgiving;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class SplashActivity extends Activity { private static final int SPLASH_TIME = 3000;

  private void startMainActivity()
  {
    setProgressBarVisibility(false);

    // The main screen is reached through the implicit "<package>.action.ACTION_MAIN" action
    String strPackagename = String.valueOf(getPackageName());
    String strAction = strPackagename + ".action.ACTION_MAIN";

    Intent localIntent = new Intent(strAction);

    startActivity(localIntent);

    // Finishing removes the splash from the back stack, so Back from the main screen does not
    // return here.
    finish();
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Feature 5: indeterminate progress indicator in the title bar
    requestWindowFeature(5);

    // This must come after requestWindowFeature, because Android throws if window features are
    // requested once content is set.
    setContentView(R.layout.splash);

    setProgressBarVisibility(true);

    // This Handler is created on the UI thread, so the delayed task runs there after 3000 ms.
    Handler handler = new Handler();

    handler.postDelayed(new Runnable()
    {
      @Override
      public void run()
      {
        SplashActivity.this.startMainActivity();
      }
    }
    , 3000L);
  }
}
