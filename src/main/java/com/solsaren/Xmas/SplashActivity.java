/*
 * Shows the splash layout with a window progress bar, then after three seconds opens the activity
 * for the package's ".action.ACTION_MAIN" action and finishes. One Handler and Runnable are
 * shared: onStop cancels the pending start, and onRestart reposts it for a full delay.
 */
package com.solsaren.Xmas;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

public class SplashActivity extends Activity {
    private static final int SPLASH_TIME = 3000;
    private Handler handler;
    private final Runnable startMainRunnable = new Runnable() {
        @Override
        public void run() {
            SplashActivity.this.startMainActivity();
        }
    };

    private void startMainActivity() {
        setProgressBarVisibility(false);
        // The action is built from the package name at run time, so it becomes
        // "com.solsaren.Xmas.action.ACTION_MAIN" for this package.
        String action = String.valueOf(getPackageName()) + ".action.ACTION_MAIN";
        Intent intent = new Intent(action);
        startActivity(intent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window.FEATURE_PROGRESS
        requestWindowFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.splash);
        setProgressBarVisibility(true);
        handler = new Handler();
        handler.postDelayed(startMainRunnable, 3000L);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Without this, the main activity would still open while the splash is hidden.
        handler.removeCallbacks(startMainRunnable);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        handler.postDelayed(startMainRunnable, 3000L);
    }
}
