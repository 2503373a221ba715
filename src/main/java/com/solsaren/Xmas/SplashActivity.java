package com.solsaren.Xmas;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class SplashActivity extends Activity {
    private static final int SPLASH_TIME = 3000;

    private void startMainActivity() {
        setProgressBarVisibility(false);
        String action = String.valueOf(getPackageName()) + ".action.ACTION_MAIN";
        Intent intent = new Intent(action);
        startActivity(intent);
        // Finishing keeps the splash off the back stack, so Back never returns here.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 5 = Window.FEATURE_PROGRESS
        requestWindowFeature(5);
        // Must stay after requestWindowFeature, because Android throws if a window feature is
        // requested once content is set.
        setContentView(R.layout.splash);
        setProgressBarVisibility(true);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SplashActivity.this.startMainActivity();
            }
        }, 3000L);
    }
}
