/*
 * Shows subtitles in a translucent, non-focusable overlay window at the bottom center of the
 * screen. The user can drag the window, and a double tap opens TextOnTopActivity. Bound clients
 * push text with sendText, insertText, deleteText, initText or clearText; edits go to the shared
 * subtitleBuilder and are redrawn by showText, which scrolls to the newest text. setParams and
 * onConfigurationChanged recompute the height from the font size and replace the window's layout
 * parameters. The service stops itself once every client has unbound.
 */
package com.bravivan.vision;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class SubtitleService extends Service {

    public class CustomView extends LinearLayout {
        public CustomView(Context context) {
            super(context);
        }
        /**
         * Taking every touch event keeps touches away from the scroll and text views inside, so
         * all gestures reach the root view's touch listener.
         */
        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            return true;
        }
    }
    public static final String TAG = "SubtitleService";
    private CustomView rootView;
    private WindowManager.LayoutParams lpr;
    private ScrollView sv;
    TextView textView;

    /**
     * Holds all subtitle text. Every edit method changes it and then redisplays the whole string.
     */
    StringBuilder subtitleBuilder = new StringBuilder();
    private WindowManager wm;
    private IBinder serviceBinder = new LocalBinder();
    /**
     * Double-tap state shared with the touch listener: the number of presses, the time of the
     * first press and the time elapsed at release. MAX_DURATION and GAP are in milliseconds.
     */
    int clickCount = 0;
    int height;
    long startTime;
    long duration = 0;
    static final int  MAX_DURATION = 900;
    static final int GAP = 450;
    int textSize;

    public class LocalBinder extends Binder {
        SubtitleService getService() {
            // Return this instance so clients can call public methods
            return SubtitleService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return serviceBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        rootView = new CustomView(this);

        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        // The height stays 1 pixel until setParams or a configuration change computes it from the
        // font size.
        height = 1;

        // From Android O on, overlays use TYPE_APPLICATION_OVERLAY instead of TYPE_PHONE.
        // FLAG_NOT_FOCUSABLE leaves key input with the app underneath.
        lpr = new WindowManager.LayoutParams(
                width,
                height,
                Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_PHONE : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        lpr.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
        LinearLayout.LayoutParams linLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        linLayoutParam.setMargins(0, 0, 0, 0);
        rootView.setLayoutParams(linLayoutParam);
        rootView.setPadding(0, 0, 0, 0);

        //we will catch double tap on the rootView which is basically outside the Textview
        rootView.setOnTouchListener(new View.OnTouchListener() {
            // Aliases lpr, so a drag moves the window by editing that same object. x and y keep
            // the window offset at the press; touchedX and touchedY keep the finger position.
            WindowManager.LayoutParams updatedParameters = lpr;
            int x =0 ;
            int y =0 ;
            float touchedX =0 , touchedY = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Re-read on each event because setParams and onConfigurationChanged replace lpr
                // with a new object.
                updatedParameters = lpr;
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        if (clickCount==0) startTime = System.currentTimeMillis();
                        clickCount++;

                        x = updatedParameters.x;
                        y = updatedParameters.y;

                        touchedX = event.getRawX();
                        touchedY = event.getRawY();

                        break;

                    case MotionEvent.ACTION_UP:
                        duration = System.currentTimeMillis() - startTime;
                        // Timing runs from the first press. Example: press at 0 ms, release at
                        // 100, press at 300, release at 400 gives two presses in 400 ms, within
                        // 900, so the activity opens. A lone tap released at 500 ms passes GAP and
                        // resets; one released at 200 ms waits for a second press.
                        if (clickCount == 2) {
                            if (duration <= MAX_DURATION) {
                                Intent it = new Intent(SubtitleService.this, TextOnTopActivity.class);
                                it.setAction(Intent.ACTION_MAIN);
                                // NEW_TASK is needed to start an activity from a service context.
                                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(it);
                            }
                            clickCount = 0;
                            duration = 0;
                        } else if (duration > GAP) {
                            clickCount = 0;
                            duration = 0;
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // With bottom gravity, y counts upward from the bottom edge, so downward
                        // finger movement is subtracted.
                        updatedParameters.x = (int) (x + (event.getRawX() - touchedX));
                        updatedParameters.y = (int) (y - (event.getRawY() - touchedY));

                        wm.updateViewLayout(rootView, updatedParameters);
                        lpr= updatedParameters;
                        break;

                    default:
                        break;
                }
                return false;
            }
        });


        // The layout must be inflated into rootView before the scroll and text views can be looked
        // up in it.
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.floating_subtitles, rootView, true);

        wm.addView(rootView, lpr);

        sv = (ScrollView) rootView.findViewById(R.id.subtitleScrollView);

        textView = (TextView) rootView.findViewById(R.id.subtitleTextView);

    }

    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()

        Log.e(TAG, "onUnbind");
        // Returning false means onRebind is not called for later binds.
        stopSelf();
        Log.w(TAG, "stopSelf called");
        return false;
    }

    @Override
    public void onDestroy() {
        Log.w(TAG,"onDestroy");
        wm.removeView( rootView);
        super.onDestroy();
    }

    public int getWidth() {
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    /**
     * One line is the text view's pixel size times its line spacing multiplier. The window holds
     * 3.5 lines in portrait or 2.3 in landscape, plus 12 dp. Example: textSize 24 at density 2
     * with multiplier 1 gives 48 px lines, so portrait is 168 + 24 = 192 px and landscape
     * round(110.4) + 24 = 134 px. textSize is 0 until setParams runs.
     */
    public int getHeight() {
        float density = getResources().getDisplayMetrics().density;
        Paint textPaint = textView.getPaint();
        Rect bounds = new Rect();

        //use informative text - does not matter how many characters as height is defined by fontsize
        String testText = "|";
        Log.e(TAG,"WP3 fontsize="+textSize);
        textPaint.setTextSize(textSize*density);
        Log.e(TAG,"WP4 fontsize="+textView.getTextSize());
        // Re-sets the view in dp units, replacing the sp size applied by setParams.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        Log.e(TAG,"WP4.5 fontsize="+textView.getTextSize());

        textPaint.getTextBounds(testText, 0, testText.length(), bounds);
        float testTextHeight = textView.getTextSize() * textView.getLineSpacingMultiplier();
        Log.w(TAG,"testTextHeight=" + testTextHeight + ", linespacing="  +textView.getLineSpacingExtra() + ", multiplier=" + textView.getLineSpacingMultiplier());

        int totalTextHeight;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.d(TAG,"PORTRAIT");
            totalTextHeight = (int) (Math.round(3.5*testTextHeight) + 12*density);
        }
        else {
            totalTextHeight = (int) (Math.round(2.3*testTextHeight) + 12*density);
        }
        Log.w(TAG, "height=" + totalTextHeight);
        return totalTextHeight;
    }

    /**
     * Example: a root view 1000 px wide gives 2836 in portrait and 1836 in landscape.
     */
    public int getTextWidth() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            return (int) (Math.round(2.8 * rootView.getWidth())) + 36;
        }
        else {
            return (int) (Math.round(1.8 * rootView.getWidth())) + 36;
        }
    }

    /**
     * Fresh layout parameters reset any dragged offset back to bottom center. The buffer is then
     * redrawn at the new size.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int newheight, width;
        width = getWidth();
        height = newheight = getHeight();

        lpr = new WindowManager.LayoutParams(width,
                newheight,
                Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_PHONE : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        lpr.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;

        wm.updateViewLayout(rootView, lpr);

        showText(subtitleBuilder.toString());
        Log.e(TAG, "WP2 rootview height=" + rootView.getLayoutParams().height);
    }

    public TextView getTextView()
    {
        return (TextView) rootView.findViewById(R.id.subtitleTextView);
    }

    public void showText(String text) {
        Log.w(TAG, "showText: " + text);
        Log.d(TAG,"textSize=" + textView.getTextSize());
        textView.setText(text);
        // Posted so the scroll runs after the new text is laid out and reaches its real bottom.
        textView.post(new Runnable() {
            @Override
            public void run() {
                sv.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    public void sendText(String text) {
        // Trims before appending: at 650 characters the first 300 go, leaving 350 plus the new
        // text. An append can therefore push the buffer past 600.
        if (subtitleBuilder.length() > 600) {
            subtitleBuilder.delete(0, 300);
        }
        subtitleBuilder.append(text);
        showText(subtitleBuilder.toString());
    }

    /**
     * Returns false at the first prefix wider than width; an empty string always fits.
     */
    public boolean doesFitInTextView(TextView textView, int width, String potentialTruncatedText) {
        Paint textPaint = textView.getPaint();

        for (int i = 1; i <= potentialTruncatedText.length(); i++) {
            if (textPaint.measureText(potentialTruncatedText, 0, i) > width)
                return false;
        }

        return true;
    }

    /**
     * Positions count back from the end. Example: length 20, deletePosFromEnd 5 and deleteCount 10
     * give the range 15 to 25, clamped to 20. A count of zero or less, or a start before the
     * buffer, changes and redraws nothing.
     */
    public void deleteText(int deletePosFromEnd,int deleteCount) {
        if (deleteCount<=0) return;
        int deletePos = subtitleBuilder.length()-deletePosFromEnd;
        int deleteEndPos = deletePos + deleteCount;
        if (deletePos<0) return;
        if(deleteEndPos>subtitleBuilder.length()) {
            deleteEndPos=subtitleBuilder.length();
        }
        Log.d(TAG, "Deleting from " + deletePos + " to " + deleteEndPos);
        subtitleBuilder.delete(deletePos,deleteEndPos);
        showText(subtitleBuilder.toString());
    }

    public void insertText(int insertPosFromEnd, String newText) {
        int insertPos=subtitleBuilder.length()-insertPosFromEnd;
        // A position further back than the start is clamped to 0, so the text is prepended.
        if (insertPos<0) insertPos = 0; //something went wrong
        subtitleBuilder.insert(insertPos,newText);
        showText(subtitleBuilder.toString());
    }

    public void setParams(int background, int color, Typeface font, int fontsize, boolean bold) {

        Log.e(TAG,"WP0 fontsize="+textView.getTextSize());

        Log.e(TAG,"WP1 fontsize="+fontsize);
        textView.setTextColor(color);
        // Clamped to 24..48. setTextSize without a unit treats the value as sp.
        if(fontsize > 48) fontsize = 48;
        else if(fontsize < 24) fontsize = 24;

        Log.e(TAG,"WP2 fontsize="+fontsize);

        textSize = fontsize;
        textView.setTextSize(fontsize);
        Log.e(TAG,"WP2.5 fontsize="+textView.getTextSize());


        if(bold) {
            textView.setTypeface(font, Typeface.BOLD);
        }
        else {
            textView.setTypeface(font, Typeface.NORMAL);
            // If the given font still reports bold in NORMAL style, the default typeface is used
            // instead.
            if (textView.getTypeface() != null && textView.getTypeface().isBold()) {
                textView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            }
        }
        textView.invalidate();

        String str;
        if (subtitleBuilder.length()>0) {
            str = subtitleBuilder.toString();
        }
        else {
            // The placeholder is only shown; it is not stored in the buffer.
            str = "Waiting for text...";
        }
        textView.setText(str);

        // Keeps the background's RGB and sets alpha to 175 of 255, so the overlay is partly
        // see-through.
        rootView.setBackgroundColor(Color.argb(175,Color.red(background),Color.green(background),Color.blue(background)));

        int width;

        height = getHeight();
        width = getWidth();
        lpr = new WindowManager.LayoutParams(width,
                height,
                Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_PHONE : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        lpr.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;

        wm.updateViewLayout(rootView, lpr);

        Log.e(TAG, "WP1 rootview height=" + rootView.getLayoutParams().height);
    }


    /**
     * Example: length 10 with limit 4 gives the last 4 characters. Shorter content is returned
     * whole.
     */
    public static String tail(StringBuilder sb, int limit) {
        if (sb.length() > limit) {
            return sb.substring(sb.length() - limit);
        }
        return sb.toString();
    }

    public void clearText(){
        // Works as a toggle. An empty view gets the default text and the buffer is left alone;
        // otherwise both the view and the buffer are cleared.
        if("".equals(textView.getText().toString())){
            textView.setText(getText(R.string.default_text));
        } else {
            textView.setText("");
            subtitleBuilder.setLength(0);
        }
    }

    public void initText(String text){
        // Sends from the last newline at or before index length-500. Example: length 1200 gives a
        // limit of 700; newlines at 300, 650 and 900 select 650, so 550 characters are sent. Text
        // under 500 characters, or text with no newline by the limit, is sent whole.
        int shortMessageLength = text.length() - 500;//forms a string with the length of only last 500 characters
        int pointer = 0;
        int location = 0;
        //send the text line by line to prevent showing fractions of lines
        while(pointer >= 0 && pointer <= shortMessageLength){
            pointer = text.indexOf("\n", pointer);
            if(pointer >= 0 && pointer <= shortMessageLength){
                location = pointer;
                pointer++;
            }
        }

        sendText(text.substring(location));
    }
}
