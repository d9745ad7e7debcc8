/*
 * Floating, draggable overlay built on the StandOut library that shows subtitle text in the
 * float_test layout. The library calls createAndAttachView to build the content, getParams and
 * getFlags to size the window and set its behaviour, and the notification hooks for its persistent
 * notice. onReceiveData then replaces the text with each incoming "message" value, so the view
 * must already have been created.
 */
package com.bravivan.vision;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.constants.StandOutFlags;
import wei.mark.standout.ui.Window;

public class FloatingSubtitlesWindow extends StandOutWindow {

    View view;
    Context context;

    @Override
    public void createAndAttachView(int id, FrameLayout frame) {
        LayoutInflater inflater = (LayoutInflater) getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, inflate returns the frame itself, so view is the frame and later
        // lookups search the layout inflated into it.
        view = inflater.inflate(R.layout.float_test, frame, true);
        context = inflater.getContext();
    }

    @Override
    public StandOutLayoutParams getParams(int id, Window window) {

        WindowManager windowManager = (WindowManager)
                getApplicationContext().getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int width = size.x;
        int height = size.y;

        // A 1080x1920 display gives a 972x480 window.
        width = (int) Math.round(width * 0.9);
        height = (int) Math.round(height * 0.25);
        int windowType = StandOutLayoutParams.TYPE_PHONE;
        // From Android O, apps must use the application-overlay type for windows drawn over other
        // apps; older versions use the phone type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowType = StandOutLayoutParams.TYPE_APPLICATION_OVERLAY;
        }

        return new StandOutLayoutParams(
                id, windowType, width, height,
                Integer.MIN_VALUE,
                Integer.MAX_VALUE);
    }

    @Override
    public int getFlags(int id) {
        // Adds to the library defaults: the body can be dragged, the window does not take focus,
        // and it stays within the screen edges.
        return super.getFlags(id)
                | StandOutFlags.FLAG_BODY_MOVE_ENABLE
                | StandOutFlags.FLAG_WINDOW_FOCUSABLE_DISABLE
                | StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE;
    }

    @Override
    public Intent getPersistentNotificationIntent(int id) {
        // Tapping the persistent notification closes the window with this id.
        return StandOutWindow.getCloseIntent(this, FloatingSubtitlesWindow.class, id);
    }

    @Override
    public void onReceiveData(int id, int requestCode, Bundle data,
                              Class<? extends StandOutWindow> fromCls, int fromId) {
        TextView textView = (TextView) view.findViewById(R.id.subtitleTextView);
        textView.setText(data.getString("message"));
    }

    @Override
    public int getAppIcon() {
        return android.R.drawable.star_on;
    }

    @Override
    public String getAppName() {
        return "TextOnTop Vision";
    }

    @Override
    public String getPersistentNotificationMessage(int id) {
        return "Click to close the subtitles";
    }
}
