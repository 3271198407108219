/*
 * Shows a splash screen and, when a network is connected, opens MainActivity after 1500 ms.
 * Offline, it shows a panel whose retry button repeats the check.
 */
package com.star.compact;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class SplashScreenActivity extends AppCompatActivity {

    /**
     * Owns the delayed start so onDestroy can cancel it before it fires.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);

        checkConnectionAndSelectLayout();

        findViewById(R.id.retry_splash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkConnectionAndSelectLayout();
            }
        });
    }

    /**
     * Online, this swaps the offline panel for the splash view and schedules the start; offline,
     * it does the reverse.
     */
    private void checkConnectionAndSelectLayout() {
        if (isOnline()) {
            findViewById(R.id.no_connection_splash).setVisibility(View.GONE);
            findViewById(R.id.splash_screen).setVisibility(View.VISIBLE);
            // finish() keeps Back in the main activity from returning here. Retry is only visible
            // offline, so only one delayed start is posted while online. onDestroy cancels it.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(SplashScreenActivity.this, MainActivity.class));
                    finish();
                }
            }, 1500);
        } else {
            findViewById(R.id.splash_screen).setVisibility(View.GONE);
            findViewById(R.id.no_connection_splash).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending callback, so a splash destroyed early never starts
        // the main activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Gives true only when an active network exists and its state is CONNECTED.
     */
    private boolean isOnline() {
        boolean		connected = false;
        ConnectivityManager check=
                (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info=check.getActiveNetworkInfo();
        if (info!=null) {
            connected=(info.getState()==NetworkInfo.State.CONNECTED);
        }
        return connected;
    }
}
