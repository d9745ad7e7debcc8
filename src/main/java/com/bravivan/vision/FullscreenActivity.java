/*
 * Full-screen view of the top text, styled with the same preferences that TextOnTopActivity uses.
 * Each onResume reads the font size, bold setting, text and background colors and the text itself
 * from those preferences and applies them to the views. Each onPause writes the shown text back
 * under the same key, so both screens share one text.
 */
package com.bravivan.vision;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;

public class FullscreenActivity extends AppCompatActivity {

    private static final String TAG = "FullscreenActivity";
    SharedPreferences settings;
    TextView textView;
    ScrollView scrollView;
    Typeface font;
    int fontSize;
    boolean bold;
    String textColor;
    String backgroundColor;
    String default_text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fullscreen);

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
        saveSettings();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume called");
        loadSettings();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Log.d(TAG, "onBackPressed");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent");
    }

    /**
     * Views and preferences are looked up again on every resume. saveSettings depends on textView
     * being set here, which holds because onPause only follows onResume.
     */
    private void loadSettings() {
        settings = getSharedPreferences(TextOnTopActivity.SETTINGS, MODE_PRIVATE);
        default_text = getResources().getString(R.string.default_text);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        textView = (TextView) findViewById(R.id.mainTextView);
        // The current typeface is the base for the bold or normal style applied below.
        font = textView.getTypeface();
        fontSize  = settings.getInt(TextOnTopActivity.KEY_FONT_SIZE, TextOnTopActivity.FONT_SIZE);
        bold = settings.getBoolean(TextOnTopActivity.KEY_BOLD, false);
        textColor = settings.getString(TextOnTopActivity.KEY_COLOR, TextOnTopActivity.DEFAULT_COLOR);
        backgroundColor = settings.getString(TextOnTopActivity.KEY_BACKGROUND, TextOnTopActivity.DEFAULT_BACKGROUND);
        if (bold) {
            textView.setTypeface(font, Typeface.BOLD);
        } else {
            textView.setTypeface(font, Typeface.NORMAL);
        }
        // Color.parseColor throws IllegalArgumentException if a stored color string cannot be
        // parsed.
        scrollView.setBackgroundColor(Color.parseColor(backgroundColor));
        textView.setTextColor(Color.parseColor(textColor));
        // The int is taken as scaled pixels (sp).
        textView.setTextSize(fontSize);
        // When no text has been saved, the default_text string resource is shown.
        textView.setText(settings.getString(TextOnTopActivity.KEY_TOP_TEXT, default_text));
    }

    private void saveSettings() {
        settings = getSharedPreferences(TextOnTopActivity.SETTINGS, MODE_PRIVATE);
        // Only the text is saved. apply updates the in-memory preferences at once and writes to
        // disk in the background.
        settings.edit().putString(TextOnTopActivity.KEY_TOP_TEXT, textView.getText().toString()).apply();
    }
}
