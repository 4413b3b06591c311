package com.valvodex.generic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

/**
 * The launcher screen. It stays up while the application's start-up, posted 500 ms after the first
 * resume, installs the built-in volumes, then opens the library and finishes: the library needs a
 * current volume.
 */
public class GenSplashActivity extends Activity {
    private static final int LIBRARY_DELAY = 1000;

    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.postDelayed(() -> {
            startActivity(new Intent(this, GenVolumesListActivity.class));
            finish();
        }, LIBRARY_DELAY);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }
}
