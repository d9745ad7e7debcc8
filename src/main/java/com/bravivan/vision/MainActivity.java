/*
 * Splash screen that shows activity_main and hands over to TextOnTopActivity after a short delay;
 * its other lifecycle callbacks only log.
 */
package com.bravivan.vision;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";
    /**
     * Delay in milliseconds passed to postDelayed.
     */
    private static final int SPLASH_TIME_OUT = 600;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Opens TextOnTopActivity after 600 ms, unless this activity has finished first.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Back, or the finish() below on a recreated instance, marks this activity as
                // finishing before the delay ends, and the launch is then skipped.
                if (isFinishing()) {
                    return;
                }
                Intent intent = new Intent(MainActivity.this, TextOnTopActivity.class);
                startActivity(intent);
            }
        }, SPLASH_TIME_OUT);

        if (savedInstanceState == null) {
            Log.w(TAG, "savedInstanceState is null");
        } else {
            Log.w(TAG, "We have a previous saved state!");
            // A recreated splash closes itself, so only the first instance's delayed launch opens
            // the next screen.
            finish();
        }
    }

    @Override
    public void onStart() {

        super.onStart();
        Log.w(TAG, "onStart called");

    }

    @Override
    public void onStop() {
        super.onStop();
        Log.w(TAG, "onStop called");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.w(TAG, "onPause called");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.w(TAG, "onResume called");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Log.w(TAG, "onBackPressed");
        // super.onBackPressed has already finished this instance. CLEAR_TOP then clears any
        // activities above an existing MainActivity in the task and starts a fresh splash, which
        // has no saved state and so schedules its own launch of TextOnTopActivity.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
