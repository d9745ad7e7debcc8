/*
 * Settings screen whose code only logs lifecycle events and navigates. Two view handlers open the
 * info and TextOnTop activities, reusing an instance already in the task. Back always leads to
 * TextOnTopActivity.
 */
package com.bravivan.vision;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

public class SettingsActivity extends AppCompatActivity {

    private static final String TAG = "SettingsActivity";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        if (savedInstanceState == null) {
            Log.d(TAG,"savedInstanceState is null");
        }
        else {
            Log.d(TAG,"We have a previous saved state!");
        }


    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG,"onStart called");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG,"onStop called");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG,"onPause called");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG,"onResume called");
    }

    /**
     * After the default back handling, TextOnTopActivity is started. finishAffinity then closes
     * this activity and those below it in the task that share its affinity, so Back never steps
     * through earlier screens.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Log.d(TAG,"onBackPressed");

        Intent intent = new Intent(this, TextOnTopActivity.class);
        startActivity(intent);
        finishAffinity();
    }

    @Override
    protected void onNewIntent (Intent intent){
        super.onNewIntent(intent);
	Log.d(TAG,"onNewIntent");
    }

    public void loadActivityInfo(View arg0) {
        //start activity Info
        Intent intent = new Intent(this, InfoActivity.class);
        // REORDER_TO_FRONT brings an existing InfoActivity in the task to the front instead of
        // creating a second one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    public void loadActivityTextOnTop(View arg0) {
        //start activity TextOnTop
        Intent intent = new Intent(this, TextOnTopActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);

    }
}
