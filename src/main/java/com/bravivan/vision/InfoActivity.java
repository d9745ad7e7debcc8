/*
 * Info screen whose two public handlers open TextOnTopActivity or SettingsActivity, reusing an
 * existing instance where one exists. The lifecycle callbacks only log, and Back closes the whole
 * task stack.
 */
package com.bravivan.vision;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

public class InfoActivity extends AppCompatActivity {

    private static final String TAG = "InfoActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_info);

        if (savedInstanceState == null) {
            Log.d(TAG, "savedInstanceState is null");
        } else {
            Log.d(TAG, "We have a previous saved state!");
        }
    }

    @Override
    public void onStart() {

        super.onStart();
        Log.d(TAG, "onStart called");

    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop called");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause called");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume called");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Log.d(TAG, "onBackPressed");
        // finishAffinity also finishes the activities below this one in the task that share its
        // affinity, so Back leaves the app instead of returning to an earlier screen.
        finishAffinity();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent");
    }

    /**
     * The View parameter fits the signature of a layout onClick handler.
     */
    public void loadActivityTextOnTop(View view) {
        Intent intent = new Intent(InfoActivity.this, TextOnTopActivity.class);
        // REORDER_TO_FRONT moves an existing instance of the target to the top instead of creating
        // another.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    public void loadActivitySettings(View view) {
        Intent intent = new Intent(InfoActivity.this, SettingsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }
}
