/*
 * Shows text received from a USB receiver stick in a scrolling view, with font size, line spacing,
 * bold, colors and scroll lock kept in SharedPreferences. A USBConnection reports to three
 * Handlers: status messages rebuild the channel toggle buttons, data chunks are reassembled into
 * remoteDataPacket, and each complete packet goes through HandleRemoteDataPacket and
 * ParseDataPacket. ParseDataPacket unwraps the packet and acts on its type: it applies text diffs
 * to the shared content buffer, runs commands, refreshes the language list or checks the version.
 * When SubtitleService is bound, each applied diff is also sent to it. Pressing back binds the
 * service once the overlay permission is held, and onResume unbinds and stops it. The four panels
 * are switched by their id names, and showView tracks the current and previous panel.
 */
package com.bravivan.vision;

import afzkl.development.colorpickerview.dialog.ColorPickerDialogFragment;

import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.bravivan.vision.TotCommPacketWrapper.packetwrapper_unwrap_result_t;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import wei.mark.standout.StandOutWindow;

/**
 * Main activity of the Text on Top! Vision application.
 * 
 * Manages the UI and handles communication with the ToT-Stick.
 */

public class TextOnTopActivity extends AppCompatActivity implements ColorPickerDialogFragment.ColorPickerDialogListener {

    // Activity name for log entries
    public static final String TAG = "TextOnTopActivity";

    // Defaults
    public static final int FONT_SIZE = 42;
    /**
     * The seek bar is built from these bounds: (72 - 16) / 2 = 28, so progress runs from 0 to 28.
     */
    public static final int MIN_FONT_SIZE = 16;
    public static final int MAX_FONT_SIZE = 72;
    /**
     * Color strings are in #AARRGGBB form and go through Color.parseColor wherever they are
     * applied.
     */
    public static final String DEFAULT_COLOR = "#FFFFFFFF";
    public static final String DEFAULT_BACKGROUND = "#FF000000";
    public static final boolean SCROLL_LOCK = true;
    /**
     * Distance in pixels from the bottom within which isScrollDown still treats the view as
     * following the end of the text.
     */
    public static final int SCROLL_MARGE = 80;
    public static final int SB_FONT_STEP_SIZE = 2;
    /**
     * Live style values. loadSettings fills them, the controls change them and saveSettings writes
     * them back. SubtitleService receives them when it connects.
     */
    int fontSize;
    float lineSpacing;
    boolean bold;
    boolean scrollLock;
    boolean scrollDown;
    String textColor;
    String backgroundColor;

    // Constants
    public static final String SETTINGS = "AppData";
    /**
     * Keys in the private "AppData" preferences file. onCreate overwrites KEY_TOP_TEXT and
     * KEY_SCROLL_LOCK on every launch, so only the other keys carry over between launches.
     */
    public static final String KEY_TOP_TEXT = "KEY_TOP_TEXT";
    public static final String KEY_FONT_SIZE = "KEY_FONT_SIZE";
    public static final String KEY_LINE_SPACING = "KEY_LINE_SPACING";
    public static final String KEY_BACKGROUND = "KEY_BACKGROUND";
    public static final String KEY_COLOR = "KEY_COLOR";
    public static final String KEY_BOLD = "KEY_BOLD";
    public static final String KEY_SCROLL_LOCK = "KEY_SCROLL_LOCK";

    // Color picker dialog identifiers
    public static final int TEXT_COLOR_PICKER = 0;
    public static final int BACKGROUND_COLOR_PICKER = 1;

    // For keeping track of view
    String previousView;
    String currentView;

    // UI elements
    ScrollView scrollView;
    TextView textView;
    ToggleButton btn_bold;
    CheckBox checkBoxScrollLock;
    ImageButton imgbtnTextColor;
    ImageButton imgbtnBackgroundColor;
    ImageButton flagIcon;
    /**
     * Tracks whether the floating options panel is visible. toggleOptions uses it to decide
     * between hiding the panel and switching panels.
     */
    boolean optionsVisible;

    // Lists of languages
    LanguageAdapter languageAdapter;
    ListView languagesListView;
    LanguageManager languageManager;

    // Text on Top vars
    StringBuilder subtitleBuilder;
    String default_text;
    /**
     * Set only by checkDrawOverlayPermission or onActivityResult once drawing over other apps is
     * allowed. onBackPressed binds SubtitleService only while it is true.
     */
    boolean alertPermission = false;

    // StringBuffer could be used instead of StringBuilder. A StringBuilder will be faster
    // in a single-threaded context, and since we don't have multiple Threads accessing
    // the content, we use the StringBuilder.
    private StringBuilder content = new StringBuilder();

    // Store reference to Typeface to allow fast switching
    Typeface font;
    Resources res;
    Context context;

    // Service
    SubtitleService subtitleService;
    boolean subtitleBound;
    /**
     * Request code for the overlay permission screen. onActivityResult checks it before rechecking
     * the permission.
     */
    public static final int REQUEST_CODE = 1000;

    /**
     * The MainActivity OnCreate method
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        res = getResources();
        context = this;
        currentView = "textOnTopView";

        // Fetched here so the two writes below can use it. These writes must come before
        // loadSettings, which reads the same keys back.
        settings = getSharedPreferences(SETTINGS, MODE_PRIVATE);

        String size = getSize(this);
        Log.d(TAG, "SCREENSIZE = " + size);

        //clear all previous text and load default texts (good to know when starting)
        settings.edit().putString(KEY_TOP_TEXT, getResources().getString(R.string.default_text)).apply();
        // lock down Text on Top! (will follow all following output)
        settings.edit().putBoolean(KEY_SCROLL_LOCK, SCROLL_LOCK).apply();

        // show the main view
        setContentView(R.layout.activity_text_on_top);

        //keeep screen awake
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if ( savedInstanceState == null ) {
            Log.d(TAG, "savedInstanceState is null");
        }
        else {
            Log.d(TAG, "We have a previous saved state!");
        }

        // Must follow setContentView because loadSettings finds its views by id. It reads back the
        // values just written, so each launch starts with the default text and with scroll lock
        // on.
        loadSettings();

        // show the options overlay from the start
        showOptions();

        // initialize language manager
        languageManager = new LanguageManager(context, R.raw.languagenames);

        // setup the language/channellist
        setupLanguageChannelWidget();

        // Creates usbConnection, usb_filter and usbReceiver. onStart, which runs after onCreate,
        // registers the receiver with that filter, so this call has to stay in onCreate.
        setupUSB();
    }

    /**
     * Returns the screen/display size
     * -> small, normal, large, xlarge ...
     * @param context
     * @return
     */
    private static String getSize(Context context) {

        String size;

        // The mask keeps only the size bits of screenLayout. A value that matches none of the four
        // cases, such as SCREENLAYOUT_SIZE_UNDEFINED, gives "undefined".
        int screenSize = context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;

        switch(screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                size = "small";
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                size = "normal";
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                size = "large";
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                size = "xlarge";
                break;
            default:
                size = "undefined";
        }

        return size;
    }

    /**
     * Android onStart
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart called");
        // The receiver is registered only between onStart and onStop. The two calls must stay
        // paired, because unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        registerReceiver(usbReceiver, usb_filter);
    }

    /**
     * Android onStop
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop called");
        unregisterReceiver(usbReceiver);
    }

    /**
     * Android onDestroy
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");

        // Releases the binding made in onBackPressed if the activity is destroyed while the
        // service is still bound.
        if (subtitleBound) {
            unbindService(subtitleServiceConnection);
            subtitleBound = false;
        }
    }

    /**
     * Android onPause
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause called");
        // Saves the style on every pause, so changes survive even if the activity is never
        // resumed.
        saveSettings();
    }

    /**
     * Android onResume
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume called");

        // Getting rid of the dialog is as simple as calling this
        StandOutWindow.closeAll(this, FloatingSubtitlesWindow.class);

        // Looks up the views again and reapplies the stored style, then puts the stored top text,
        // which is the default text set in onCreate, into the view.
        loadSettings();

        // Received text replaces the default text only when the buffer holds something. An empty
        // buffer leaves the default text showing.
        if (content.length() > 0) {
            textView.setText(content);
        }

        // Coming back to the foreground ends the overlay session: the binding is released and the
        // service is stopped, so the floating subtitles disappear while this activity is visible.
        if (subtitleBound) {
            Log.e(TAG, "BOUND");
            unbindService(subtitleServiceConnection);
            subtitleBound = false;
            Intent intent = new Intent(this, SubtitleService.class);
            stopService(intent);
        }
    }

    /**
     * When true, ParseDataPacket adds " LOST " and " RECOVERED " markers to the shown text as
     * packets are lost or recovered.
     */
    boolean m_DumpDebugInfo = false;

    // This is the Android callback for when the user has pressed the back button
    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");

        // In fullscreen, back only leaves fullscreen. Otherwise the task moves behind other apps
        // and the text continues in the overlay service.
        if (isFullscreen()) {
            undoFullscreen();
        }
        else {
            moveTaskToBack(true);
            // Without the permission, the first call opens the system settings screen and
            // alertPermission stays false, so nothing is bound. The service is bound on a later
            // back press, after onActivityResult has seen the permission.
            checkDrawOverlayPermission();

            if (alertPermission) {
                Intent intent = new Intent(this, SubtitleService.class);
                bindService(intent, subtitleServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * When binding succeeds, the service is taken from its LocalBinder and marked bound. It then
     * receives the current style and the whole text buffer.
     */
    private ServiceConnection subtitleServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected ( ComponentName name, IBinder service ) {
            Log.w(TAG, "onServiceConnected");
            SubtitleService.LocalBinder binder = (SubtitleService.LocalBinder) service;
            subtitleService = binder.getService();

            if (subtitleBuilder == null) {
                subtitleBuilder = new StringBuilder();
            }

            subtitleBound = true;

            if (backgroundColor == null) {
                Log.e(TAG, "backgroundColor is null");
            }

            if (textColor == null) {
                Log.e(TAG, "textColor is null");
            }

            if (font == null) {
                Log.e(TAG, "font is null");
            }

            if (fontSize == 0) {
                Log.e(TAG, "fontSize is null");
            }

            if ( bold == false ) {
                Log.e(TAG, "backgroundColor is null");
            }

            Log.d(TAG, "fontsize=" + fontSize);
            // initText hands over the full buffer once. After that, ParseDataPacket forwards only
            // the delete and insert of each diff, so the service's text tracks content from this
            // point on.
            subtitleService.setParams(Color.parseColor(backgroundColor), Color.parseColor(textColor), font, fontSize, bold);
            subtitleService.initText(content.toString());
        }

        @Override
        public void onServiceDisconnected ( ComponentName name ) {Log.w(TAG, "onServiceDisconnected");subtitleBound = false;}
    };

    /**
     * Hides the button while findAndConnect runs. On failure, the button is shown again after 1000
     * ms, so it cannot be pressed again within that second. On success, it stays hidden.
     */
    public void onclick_button_reconnect(final View button) {
        button.setVisibility(View.GONE);
        usbConnection.findAndConnect();
        if (!usbConnection.isConnected()) {
            TextView usbStatusText = (TextView) findViewById(R.id.rfStatusText);
            usbStatusText.setText("Reconnecting failed!");

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    button.setVisibility(View.VISIBLE);
                }
            }, 1000);
        }
    }

    /**
     * == Settings ==========================================================================
     */
    SharedPreferences settings;

    /**
     * Loads the settings of the Text on top! application.
     */
    private void loadSettings() {
        // Looks up every view again each time it runs, so it works both in onCreate and in
        // onResume. The font is captured before any bold style is applied.
        settings = getSharedPreferences(SETTINGS, MODE_PRIVATE);

        //get the default text on top!
        default_text = res.getString(R.string.default_text);

        scrollView = (ScrollView) findViewById(R.id.scrollView);
        textView = (TextView) findViewById(R.id.mainTextView);
        btn_bold = (ToggleButton) findViewById(R.id.toggleBold);
        checkBoxScrollLock = (CheckBox) findViewById(R.id.scrollLock);
        imgbtnBackgroundColor = (ImageButton) findViewById(R.id.backgroundColorPicker);
        imgbtnTextColor = (ImageButton) findViewById(R.id.textColorPicker);
        flagIcon = (ImageButton) findViewById(R.id.btn_languages);

        // get properties from Android defaults
        font = textView.getTypeface();
        // Defaults apply to keys that were never saved: 42 pt, a line spacing multiplier of 1.0,
        // not bold, scroll lock on, white text on a black background.
        fontSize = settings.getInt(KEY_FONT_SIZE, FONT_SIZE);
        lineSpacing = settings.getFloat(KEY_LINE_SPACING, 1.0f);
        bold = settings.getBoolean(KEY_BOLD, false);
        scrollLock = settings.getBoolean(KEY_SCROLL_LOCK, SCROLL_LOCK);
        textColor = settings.getString(KEY_COLOR, DEFAULT_COLOR);
        backgroundColor = settings.getString(KEY_BACKGROUND, DEFAULT_BACKGROUND);

        //set bold state
        if (bold) {
            // Passing the captured font keeps its family and changes only the style; the toggle
            // button mirrors the stored state.
            textView.setTypeface(font, Typeface.BOLD);
            btn_bold.setChecked(true);
        } else {
            textView.setTypeface(font, Typeface.NORMAL);
            btn_bold.setChecked(false);
        }

        //set the scrollLock
        checkBoxScrollLock.setChecked(scrollLock);

        //set the base stuff and text
        scrollView.setBackgroundColor(Color.parseColor(backgroundColor));
        textView.setTextColor(Color.parseColor(textColor));
        textView.setTextSize(fontSize);
        textView.setLineSpacing(0, lineSpacing);
        textView.setText(settings.getString(KEY_TOP_TEXT, default_text));

        //disable or enable interaction with the scrollview
        scrollView.setOnTouchListener(new ScrollView.OnTouchListener() {
            // scrollLock is read at touch time, so toggling the checkbox takes effect without
            // setting a new listener. Returning true consumes the touch, which stops manual
            // scrolling while the lock is on.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //returning true (lock) will disable touch interaction with the scrollview
                return scrollLock;
            }
        });

        // The two color buttons show the current colors as their backgrounds, which
        // onColorSelected keeps up to date.
        imgbtnBackgroundColor.setBackgroundColor(Color.parseColor(backgroundColor));
        imgbtnTextColor.setBackgroundColor(Color.parseColor(textColor));

        // Runs on every load, so the bar position and the label follow the fontSize just read, and
        // a new listener replaces the old one.
        setupFontSizeSeekBar();
    }

    /**
     * Saves everything except the text. The line spacing is read from textView, so whatever
     * multiplier is applied at that moment is stored.
     */
    private void saveSettings() {
        settings = getSharedPreferences(SETTINGS, MODE_PRIVATE);
        settings
                .edit()
                .putBoolean(KEY_BOLD, bold)
                .putBoolean(KEY_SCROLL_LOCK, scrollLock)
                .putInt(KEY_FONT_SIZE, fontSize)
                .putFloat(KEY_LINE_SPACING, textView.getLineSpacingMultiplier())
                .putString(KEY_BACKGROUND, backgroundColor)
                .putString(KEY_COLOR, textColor)
                .apply();
    }

    private void setupFontSizeSeekBar() {
        SeekBar sbFontSize = (SeekBar) findViewById(R.id.seekBarFontSize);
        final TextView fontSizePt = (TextView) findViewById(R.id.fontSizePt);

        // Integer division rounds down, so a stored odd size such as 43 sets progress 13. The
        // label keeps showing 43pt until the bar is moved.
        sbFontSize.setMax((MAX_FONT_SIZE - MIN_FONT_SIZE) / SB_FONT_STEP_SIZE);
        // Progress p maps to 16 + 2p points, up to 72 pt. For example, 42 pt is progress 13 and
        // progress 0 is 16 pt.
        sbFontSize.setProgress((fontSize - MIN_FONT_SIZE)/SB_FONT_STEP_SIZE);

        // set current font size text
        fontSizePt.setText(fontSize + "pt");

        sbFontSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                // Sampled before the size changes, because a new size changes the text height and
                // would pull the view away from the bottom. If the view was following the end,
                // scrollDown brings it back after layout.
                boolean scrollDown = isScrollDown();
                fontSize = MIN_FONT_SIZE + (SB_FONT_STEP_SIZE * progress);
                textView.setTextSize(fontSize);
                fontSizePt.setText(fontSize + "pt");

                if (scrollDown) scrollDown();
            }

            @Override
            public void onStartTrackingTouch(SeekBar sb) { }

            @Override
            public void onStopTrackingTouch(SeekBar sb) { }
        });
    }

    /** === Language Channel widget handling ========================================================================*/

    final Map<Integer, TotChannel> langList = new TreeMap<>();

    /**
     * Entry 0 is put into the list first, so the list always has the "no channel" entry that
     * getPreferredChannelFlagOrNone falls back to. A click stores the chosen channel as preferred,
     * marks it in the adapter and shows its flag.
     */
    private void setupLanguageChannelWidget() {
        langList.clear();

        // setup watermark
        langList.put(0, new TotChannel());

        languageAdapter = new LanguageAdapter(this, context, languageManager, langList);
        languagesListView = (ListView) findViewById(R.id.languageListView);
        languagesListView.setAdapter(languageAdapter);
        languagesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TotChannel selectedLanguage = (TotChannel) languageAdapter.getItem(position);
                preferredChannel = selectedLanguage;
                languageAdapter.selectedPosition = position;
                languageAdapter.preferredChannel = selectedLanguage;
                flagIcon.setImageBitmap(languageManager.getFlagBitmap(selectedLanguage.langCode));
                languageAdapter.notifyDataSetChanged();
            }

        });
    }

    /**
     * State for reassembling chunks: the buffer, the next write position, and the total bytes used
     * including the 3-byte header. The last two move together.
     */
    byte[] remoteDataPacket;
    int remoteDataPacketOffset;
    int remoteDataPacketCount;
    /**
     * Hex digit table for bytesToHex, indexed by a 4-bit value.
     */
    final static private char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    /** This Handler receives StatusUpdate from the USBConnection. */
    private Handler slot_StatusUpdateHandler = new Handler() {
        @Override
        public void handleMessage(Message received_msg) {
            Bundle status = received_msg.getData();
            handleStatus(status);
        }
    };

    /** This Hander gets called for each remote data packet that gets received. */
    private Handler slot_AsyncRemoteHandler = new Handler() {
        @Override
        public void handleMessage(Message received_msg) {
            // A chunk carries the type in byte 0, an index in byte 1 and a data length in byte 2,
            // with the data from byte 3 on. A SEND_DATA chunk starts a packet, and continuation
            // chunks count the index down to 0, which ends the packet. For example, indexes 2, 1,
            // 0 fill a buffer of 64 * 3 = 192 bytes.
            byte[] payload = received_msg.getData().getByteArray("payload");

            // Fewer than 3 bytes cannot hold the header, so the chunk is ignored and any packet in
            // progress is left as it is.
            if ((payload == null) || (payload.length < 3)) {
                return;
            }

            // Each expected chunk reserves 64 bytes of buffer. The 3 header bytes come out of that
            // space: with index 2 there is room for 189 data bytes.
            int packet_max_len = 64;
            byte packet_index = payload[1];

            byte packet_type = payload[0];
            byte packet_size = payload[2];

            if (packet_type == PKHECommand.PKHECMD_TOT_SEND_DATA) {
                // The index is a signed byte, so any value above 127 reads as negative and is
                // rejected here along with the packet in progress.
                if (packet_index < 0) {
                    // Invalid packet index, drop the packet.
                    remoteDataPacket = null;
                    return;
                }
                remoteDataPacket = new byte[packet_max_len * (packet_index + 1)];
                // copy the data to the new buffer.
                remoteDataPacket[0] = packet_type;
                remoteDataPacket[1] = packet_index;
                // The header keeps the type and the last index seen in byte 1, which the
                // continuation check compares against.
                remoteDataPacket[2] = 0;

                remoteDataPacketCount = 3;
                remoteDataPacketOffset = 3;
            } else if (packet_type != PKHECommand.PKHECMD_TOT_SEND_DATA_CONT) {
                // Unexpected command.
                remoteDataPacket = null;
            }

            // A continuation chunk that arrives with no packet in progress is ignored here.
            if (remoteDataPacket != null) {
                // the packet needs to have the same index in order to be correctly used. If not there is a dropped packet.
                if ((packet_type == PKHECommand.PKHECMD_TOT_SEND_DATA_CONT) && (packet_index != remoteDataPacket[1] - 1)) {
                    // a previous packet is missing, drop the inflight packet.
                    remoteDataPacket = null;
                } else if ((packet_size < 0) || (packet_size > payload.length - 3)
                        || (packet_size > remoteDataPacket.length - remoteDataPacketOffset)) {
                    // the packet data does not fit, drop the inflight packet.
                    remoteDataPacket = null;
                } else {
                    // Continue with the packet.
                    remoteDataPacket[1] = packet_index;
                    // Byte 3 of the buffer is the first data byte. HandleRemoteDataPacket starts
                    // reading at byte 4.
                    remoteDataPacketCount += packet_size;

                    // copy the data to the new buffer.
                    for (int i = 0; i < packet_size; ++i) {
                        remoteDataPacket[remoteDataPacketOffset] = payload[i + 3];
                        remoteDataPacketOffset += 1;
                    }

                    // Index 0 marks the last chunk. Clearing the buffer afterwards means that
                    // continuation chunks arriving before the next SEND_DATA are ignored.
                    if (packet_index == 0) {
                        // A final packet has been received.
                        HandleRemoteDataPacket();
                        remoteDataPacket = null;
                    }
                }
            }
        }
    };

    /** Handle status updates from the ToT-Stick */
    public void handleStatus(final Bundle status) {

        // The status Bundle carries "statusText" and, depending on the state, "channel" and
        // "channelCount". Channel numbers are 0-based and shown 1-based.
        String statusText = status.getString("statusText");
        int channel;
        int channelCount;
        int visualChannel;

        if (USBConnection.STATUS_CONNECTION_OPENED.equals(statusText)) { // found a device

            channelCount = status.getInt("channelCount");
            channel = status.getInt("channel");

            visualChannel = channel + 1;
            currentChannel = channel;

            // add to user interface
            final TextView statusText1 = (TextView) findViewById(R.id.statusText1);
            statusText1.setText(getText(R.string.tot_status_connected_on_channel) + " " + visualChannel);

            // Update the channelArray
            channelArray = new Integer[channelCount];

            // The buttons are rebuilt from scratch on each open, so the rows match the current
            // channel count.
            LinearLayout channelRow1 = (LinearLayout) findViewById(R.id.channelRow1);
            LinearLayout channelRow2 = (LinearLayout) findViewById(R.id.channelRow2);
            LinearLayout channelRow3 = (LinearLayout) findViewById(R.id.channelRow3);
            LinearLayout channelRow4 = (LinearLayout) findViewById(R.id.channelRow4);

            //Remove all the buttons
            channelRow4.removeAllViews();
            channelRow3.removeAllViews();
            channelRow2.removeAllViews();
            channelRow1.removeAllViews();

            // Rows 3 and 4 are only ever made visible here; the code does not hide them again.
            // With 12 channels, rows 1 and 2 get five buttons each and row 3 gets two.
            if (channelCount > 10) {
                //show row 3 and 4
                channelRow3.setVisibility(View.VISIBLE);
                channelRow4.setVisibility(View.VISIBLE);
            }

            // Add a toggle button for each channel
            Integer channelLabel;
            for (int i = 0; i < channelArray.length; i++) {
                channelLabel = i + 1;
                final int channel_ = i;
                ToggleButton btnChannel = new ToggleButton(context, null, android.R.style.Widget_Button_Small);
                // Button ids equal the channel index. The click listener finds every button again
                // with findViewById(0 .. count - 1) to uncheck them.
                btnChannel.setId(i);

                // Each button is a 48 dp square with a 16 dp right margin, converted to pixels
                // with the current resources.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Convert.dpToPx(res, 48), Convert.dpToPx(res, 48));
                params.setMargins(0, 0, Convert.dpToPx(res, 16), 0);
                btnChannel.setLayoutParams(params);
                btnChannel.setGravity(Gravity.CENTER);

                btnChannel.setBackground(ContextCompat.getDrawable(context, R.drawable.btn_channel));
                btnChannel.setText(channelLabel.toString());
                btnChannel.setTextOff(channelLabel.toString());
                btnChannel.setTextOn(channelLabel.toString());
                btnChannel.setTextColor(res.getColor(R.color.darkest));

                // create onClickListener
                btnChannel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        ToggleButton tb = (ToggleButton) v;

                        // Acts like a radio group. Clicking an unchecked button unchecks all the
                        // others, checks it and retunes the stick. Clicking the checked button
                        // unchecks it, so it is checked again at once and exactly one button stays
                        // on.
                        if (tb.isChecked() == true) {
                            // uncheck any previous item
                            for (int i = 0; i < channelArray.length; i++) {
                                final ToggleButton toggle_button = (ToggleButton) findViewById(i);
                                // uncheck button
                                toggle_button.setChecked(false);
                            }
                            tb.setChecked(true);

                            // set USB-stick to new channel
                            usbConnection.setChannel(channel_);

                            statusText1.setText(getText(R.string.tot_status_connected_on_channel) + " " + (channel_ + 1));
                        } else {
                            tb.setChecked(true);
                        }
                    }
                });

                btnChannel.setEnabled(true);

                // currentChannel was just set from the status, so the channel the stick reports
                // comes up pre-checked.
                if (i == currentChannel) {
                    btnChannel.setChecked(true);
                }

                // Five buttons per row: indexes 0–4, 5–9 and 10–14 go to rows 1–3, and everything
                // from 15 on goes to row 4.
                if (i < 5) {
                    channelRow1.addView(btnChannel);
                } else if (i < 10) {
                    channelRow2.addView(btnChannel);
                } else if (i < 15) {
                    channelRow3.addView(btnChannel);
                } else {
                    channelRow4.addView(btnChannel);
                }
            }
            TextView usbStatusText = (TextView) findViewById(R.id.rfStatusText);
            usbStatusText.setText("Connected to ToT-stick, waiting for RF-data");

        } else if (USBConnection.STATUS_CONNECTION_CLOSED.equals(statusText)) {

            // On close, the buttons stay in place with their checked state but are disabled. A
            // later open rebuilds them enabled.
            TextView statusText1 = (TextView) findViewById(R.id.statusText1);
            statusText1.setText(getText(R.string.tot_status_not_connected));

            LinearLayout channelRow1 = (LinearLayout) findViewById(R.id.channelRow1);
            LinearLayout channelRow2 = (LinearLayout) findViewById(R.id.channelRow2);
            LinearLayout channelRow3 = (LinearLayout) findViewById(R.id.channelRow3);
            LinearLayout channelRow4 = (LinearLayout) findViewById(R.id.channelRow4);

            ToggleButton btnChannel;

            for (int i = 0; i < channelRow1.getChildCount(); i++) {
                btnChannel = (ToggleButton) channelRow1.getChildAt(i);
                btnChannel.setEnabled(false);
            }
            for (int i = 0; i < channelRow2.getChildCount(); i++) {
                btnChannel = (ToggleButton) channelRow2.getChildAt(i);
                btnChannel.setEnabled(false);
            }
            for (int i = 0; i < channelRow3.getChildCount(); i++) {
                btnChannel = (ToggleButton) channelRow3.getChildAt(i);
                btnChannel.setEnabled(false);
            }
            for (int i = 0; i < channelRow4.getChildCount(); i++) {
                btnChannel = (ToggleButton) channelRow4.getChildAt(i);
                btnChannel.setEnabled(false);
            }

            TextView usbStatusText = (TextView) findViewById(R.id.rfStatusText);
            usbStatusText.setText(getText(R.string.tot_status_not_connected));

        } else if (USBConnection.STATUS_CONNECTION_TIMEOUT.equals(statusText)) {

            TextView statusText1 = (TextView) findViewById(R.id.statusText1);
            statusText1.setText("Connected to ToT-stick, waiting for RF-data");

            TextView usbStatusText = (TextView) findViewById(R.id.rfStatusText);
            usbStatusText.setText("Connected to ToT-stick, waiting for RF-data");

        } else if (USBConnection.STATUS_CONNECTION_LIVE.equals(statusText)) {
            // A live status only updates the channel number and its label; the checked button is
            // not moved.
            channel = status.getInt("channel");
            currentChannel = channel;
            final TextView statusText1 = (TextView) findViewById(R.id.statusText1);
            statusText1.setText(getText(R.string.tot_status_connected_on_channel).toString() + " " + (channel + 1));
        }
    }


    // ToT Data Packet handling ----------------------------------------------------------------------------------------
    int m_BeKindToFirstTwoPackets = 0;

    /**
     * At least 5 bytes are needed so that byte 4, the packet type, exists. The length check keeps
     * the count within the buffer.
     */
    public void HandleRemoteDataPacket() {
        if (remoteDataPacketCount < 5 || remoteDataPacketCount > remoteDataPacket.length) {
            // The packet is too short to be parsed.
            return;
        }

        // See if this is a sub channel packet or not.
        byte packet_type = remoteDataPacket[4];

        // The top bit of the type byte marks a subchannel packet. For example, 0x81 is a
        // subchannel packet and 0x01 is not. A packet is kept only when this matches what
        // usbConnection reports.
        boolean packet_is_for_subchannel = (packet_type & 0x80) != 0;
        boolean device_is_for_subchannel = usbConnection.IsSubChannel();
        if (device_is_for_subchannel != packet_is_for_subchannel) {
            // The packet is not for us.
            Log.d(TAG, "Packet is on another subchannel. It is not meant for us. " + device_is_for_subchannel + " " + packet_type);
            return;
        }

        ParseDataPacket();
    }

    /**
     * One wrapper instance handles every packet. The preferred channel starts out empty, and the
     * update notice is counted up to a limit of 10.
     */
    TotCommPacketWrapper m_TotCommPacketWrapper = new TotCommPacketWrapper();
    TotChannel preferredChannel = new TotChannel();
    TotChannelManager totChannelManager = new TotChannelManager();
    int PleaseUpdateTextOnTopVisionMessageShown = 0;

    public void ParseDataPacket() {
        // The packet proper starts at buffer byte 4. The subchannel bit is cleared so that types
        // compare in the range 0..127; for example, 0x81 becomes 1, a command.
        byte[] ParseBuffer = Arrays.copyOfRange(remoteDataPacket, 4, remoteDataPacketCount);
        int ParseBufferLength = remoteDataPacketCount - 4;
        byte packet_type = (byte) (ParseBuffer[0] & 0x7F);
        ParseBuffer[0] = packet_type;

        // UnwrapArgs is an inner class, so it is created through the wrapper instance.
        TotCommPacketWrapper.UnwrapArgs unwrapArgs = m_TotCommPacketWrapper.new UnwrapArgs();
        unwrapArgs.RemoteDataPacket = ParseBuffer;
        unwrapArgs.RemoteDataPacketCount = ParseBufferLength;
        unwrapArgs.PacketType = packet_type;
        unwrapArgs.Msg = "";
        unwrapArgs.LostPacketCount = 0;
        unwrapArgs.CopyOfPreviousPacketGotLost = false;

        int UnwrapResult;

        // Only type 0x7F is wrapped. NOT_APPLICABLE marks an unwrapped message and falls into the
        // default case of the switch below.
        if (packet_type == 0x7F) {
            // After unwrapping, the type, bytes and length all describe the inner message, and
            // everything below works on those.
            UnwrapResult = m_TotCommPacketWrapper.Unwrap(unwrapArgs);
            packet_type = unwrapArgs.PacketType;
            ParseBuffer = unwrapArgs.RemoteDataPacket;
            ParseBufferLength = unwrapArgs.RemoteDataPacketCount;
            // copies to drop are not processed any further
            if (UnwrapResult >= packetwrapper_unwrap_result_t.DROP_COPY_PACKET) {
                if (UnwrapResult >= packetwrapper_unwrap_result_t.DROP_COPY_PACKET_WITH_ORIGINAL_FLAG) {
                    Log.d(TAG, unwrapArgs.Msg);
                }
                return;
            }
        } else {
            // packet is uncompressed
            UnwrapResult = packetwrapper_unwrap_result_t.NOT_APPLICABLE;
        }

        // The first two packets are accepted without checking the unwrap result.
        boolean recovered_from_lost_package = false;
        // The counter stops at 2. No case of the switch returns, so every packet that gets this
        // far is dispatched below, whatever its result. The switch only logs and sets the
        // recovered flag.
        if ( m_BeKindToFirstTwoPackets < 2 ) {
            m_BeKindToFirstTwoPackets ++;
            Log.d(TAG, "be kind");
        }
        else {
            switch (UnwrapResult) {
                case packetwrapper_unwrap_result_t.INVALID_PACKET:
                    Log.d(TAG, "INVALID_PACKET");
                    break;
                case packetwrapper_unwrap_result_t.ORIGINAL_PACKET:
                case packetwrapper_unwrap_result_t.DROP_COPY_PACKET:
                case packetwrapper_unwrap_result_t.DROP_COPY_PACKET_WITH_ORIGINAL_FLAG:
                    break;
                case packetwrapper_unwrap_result_t.NEW_RUID_PACKET:
                    Log.d(TAG, unwrapArgs.Msg);
                    break;
                case packetwrapper_unwrap_result_t.COPY_PACKET_ORIGINAL_LOST:
                    Log.d(TAG, unwrapArgs.Msg);
                    recovered_from_lost_package = true;
                    break;
                case packetwrapper_unwrap_result_t.ORIGINAL_PACKET__BUT_GAP_DETECTED:
                case packetwrapper_unwrap_result_t.COPY_PACKET_ORIGINAL_LOST__BUT_GAP_DETECTED:
                    Log.d(TAG, unwrapArgs.Msg + " lost: " + unwrapArgs.LostPacketCount);
                    if ( m_DumpDebugInfo ) {
                        // Adds one marker per lost packet, counting LostPacketCount down to 0.
                        while (unwrapArgs.LostPacketCount-- > 0) {
                            content.insert(content.length(), " LOST ");
                            textView.setText(content);
                        }
                    }
                    break;
                default:
                    if (unwrapArgs.CopyOfPreviousPacketGotLost) {
                        Log.d(TAG, unwrapArgs.Msg);
                    }
                    break;
            }
        }

        // Types 0 and 50 to 99 carry text diffs; everything else is a control or info packet.
        if ( (packet_type == 0) || ((packet_type >= 50) && (packet_type <= 99)) ) {
            // handle messages
            TotTitle totTitle = new TotTitle();
            // unpack returns 0 on success, and any other result skips the packet. Titles for a
            // channel other than the one selected in the adapter are dropped.
            if (totTitle.unpack(ParseBuffer, ParseBufferLength) == 0) {
                if ( languageAdapter.selectedChannelNumber != totTitle.m_ChannelNumber ) {
                    return; // not selected
                }

                if ( (recovered_from_lost_package) && (m_DumpDebugInfo) ) {
                    content.insert(content.length(), " RECOVERED ");
                    textView.setText(content);
                }

                if ( totTitle.m_RttDiff.ApplyDiff(content,true) < 0 ) {
                    // this can only happen with corrupted packages. which shouldn't happen
                    return; // not applied
                }
                // Once the buffer passes 10000 characters, it is cut at the last newline at or
                // before length - 10000. For example, at length 12500 with a newline at 2300, the
                // first 2300 characters go and 10200 remain. If no newline exists that far back,
                // nothing is cut.
                if ( content.length() > 10000 ) {
                    int cutPoint = content.lastIndexOf("\n", content.length() - 10000);
                    if (cutPoint >= 0) {
                        content.delete(0, cutPoint);
                    }
                }

                // Sampled before the new text is set, because the new height moves the view away
                // from the bottom. The scroll is posted so it runs after the view has been laid
                // out again.
                final boolean shouldScrollDown = isScrollDown();

                textView.setText(content);
                textView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (shouldScrollDown) {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    }
                });

                // It might be more accurate to call isScrollDown() while the TextView is being displayed
                //           (similar to the scrollView.fullScroll(View.FOCUS_DOWN); lines above), but for the subtitleService
                //           we need to do it before.

                //handle text on subtitle window
                if (subtitleBound) {
                    // The delete comes first, so the insert position is reduced by the removed
                    // count. For example, position 5 with 2 removed inserts at 3.
                    subtitleService.deleteText(totTitle.m_RttDiff.m_DiffPosFromEnd,totTitle.m_RttDiff.m_DiffRemoveCount);
                    subtitleService.insertText(totTitle.m_RttDiff.m_DiffPosFromEnd - totTitle.m_RttDiff.m_DiffRemoveCount,totTitle.m_RttDiff.m_DiffInsertText);
                }
            }
        }
        else {
            // Type 2 blanks the RF status line, and type 1 carries a command.
            if ( packet_type == 2 ) {
                final TextView rfStatusText = findViewById(R.id.rfStatusText);
                rfStatusText.setText("");
            }
            else if ( packet_type == 1 ) {
                //is a command
                TotCommand totCommand = new TotCommand();
                if (totCommand.unpack(ParseBuffer, ParseBufferLength) == 0) {
                    // The clear command acts only when its argument is nonzero, and it clears both
                    // the view and, if bound, the overlay.
                    if (totCommand.m_Command == TotCommand.TOTCOMMAND_BLANK_CLEARALL && totCommand.m_Arg0 != 0) {
                        // erase the text content
                        clearText(textView);
                        if (subtitleBound) {
                            subtitleService.clearText();
                        }
                    }
                    else if (totCommand.m_Command == TotCommand.TOTCOMMAND_RFCHANNEL_CHANGE) {
                        final TextView rfStatusText = findViewById(R.id.rfStatusText);
                        rfStatusText.setText("Connected to ToT-stick, waiting for RF-data");
                    }
                    else if (totCommand.m_Command == TotCommand.TOTCOMMAND_SHOW_RETURNME_MESSAGE && totCommand.m_Arg0 != 0) {
                        // request to return the device
                        String txt = "\nPlease return this tablet !\n\nTHANK YOU !" + "\n";
                        Toast toast = Toast.makeText(this, txt, Toast.LENGTH_LONG);
                        // The toast's view is restyled directly: dark background, teal bold 30 sp
                        // text, centered.
                        toast.getView().setBackgroundColor(0xFF222222);
                        TextView text = toast.getView().findViewById(android.R.id.message);
                        text.setTextColor(0xFF1BD6B1);
                        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
                        text.setGravity(Gravity.CENTER);
                        text.setTypeface(null, Typeface.BOLD);
                        toast.show();
                    }
                }

            }
            else if (packet_type == TotChannelManager.TOTPACKET_TYPE_CHANNELINFO) {
                // update channel
                if (totChannelManager.unpack(ParseBuffer, ParseBufferLength) == 0) {

                    totChannelManager.updateActiveLangList(langList);

                    // update language adapter info
                    languageAdapter.selectedPosition = -1;

                    flagIcon.setImageBitmap(getPreferredChannelFlagOrNone());
                    languageAdapter.notifyDataSetChanged();
                }
            }
            else if (packet_type == 11) {
                // Check the Text on Top! Vision version number vs. the hardware firmware version,
                // to show a message if the Text on Top! Vision is out of date.

                TotInfo totInfo = new TotInfo();
                if (totInfo.unpack(ParseBuffer, ParseBufferLength) == 0) {
                    // The counter is raised only when a notice is shown, so at most ten notices
                    // appear per activity instance.
                    if (PleaseUpdateTextOnTopVisionMessageShown < 10) {
                        // Only show the Toast TEN times, don't be annoying.
                        try {
                            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                            Log.i(TAG, getPackageName());

                            // Check if the ToT-Stick firmware is too new for this app.
                            String[] vn = packageInfo.versionName.split("\\.", 3);
                            if (vn.length >= 3) {
                                if (totInfo.IsCompatible(Integer.parseInt(vn[0]), Integer.parseInt(vn[1]), Integer.parseInt(vn[2])) > 0) {
                                    PleaseUpdateTextOnTopVisionMessageShown ++;

                                    //Toast display
                                    String txt = "\nWarning:\nThis Text on Top Vision app may be old!\n\nPlease check for updates\n";
                                    Toast toast = Toast.makeText(this, txt, Toast.LENGTH_LONG);
                                    toast.getView().setBackgroundColor(0xFFFF2222);
                                    TextView text = toast.getView().findViewById(android.R.id.message);
                                    text.setTextColor(0xFF1BD6B1);
                                    text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
                                    text.setGravity(Gravity.CENTER);
                                    text.setTypeface(null, Typeface.BOLD);
                                    toast.show();
                                }
                            }
                        }
                        catch (PackageManager.NameNotFoundException e) {
                            Log.e(TAG, e.getLocalizedMessage());
                        }
                    }
                }
            }

        }
    }

    // ToT Data Packet handling ----------------------------------------------------------------------------------------

    /**
     * Returns at most the last maxSize characters of content.
     */
    public static String tail(StringBuilder content, int maxSize) {
        // For example, content "abcdefghij" with maxSize 4 gives "ghij". A shorter buffer is
        // returned whole.
        return (content.length() > maxSize ? content.substring(content.length() - maxSize) : content.toString()); // protect for index out of bounds exception.
    }

    /**
     * The preferred channel's flag is returned only if a channel with the same langCode is still
     * in langList; otherwise the flag for an empty language code is returned. Keys are looked up
     * as 0 .. size - 1, and missing keys are skipped by the null check.
     */
    public Bitmap getPreferredChannelFlagOrNone() {

        boolean channelExists = false;

        if (preferredChannel.channelNumber != 0) {//is it NOT the default channel for "no channel selected"

            /* we have a different channel selected
             * loop through new language list to see if that channel is still in the list
             */
            for (int k = 0; k < langList.size(); k++) {
                // current channel number to check with preferred channel number
                TotChannel ch = langList.get(k);
                if (ch != null && preferredChannel.langCode.equals(ch.langCode)) {
                    channelExists = true;
                }
            }

        } else {

            /*
             * the channel selected is the default channel for "no channel selected"
             * since we always have channel 0, we set the pref. channel to that one again, in
             * order to have the channels color and languagecode
             */
            preferredChannel = langList.get(0);
            // Entry 0 is the placeholder put there by setupLanguageChannelWidget, so
            // preferredChannel gets that entry's color and language code.
            channelExists = true;
        }

        /* if the current channel (still or ever) exists in the new language list
         */
        if (channelExists) {
            return languageManager.getFlagBitmap(preferredChannel.langCode);
        } else {
            //channel doesnt exist in new language list -> return default no-channel selected
            return languageManager.getFlagBitmap("");
        }

    }

    /**
     * Writes one line per byte as a signed decimal, for example "payload[0]=-1" for 0xFF.
     */
    public String dumpByteArray(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            sb.append("payload[");
            sb.append(i);
            sb.append("]=");
            sb.append(bytes[i]);
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Two hex digits per byte, with an optional trailing space. For example, {0x0A, 0xFF} with
     * addSpace gives "0A FF ". Masking with 0xFF keeps negative bytes from indexing past the
     * table.
     */
    public static String bytesToHex(final byte[] bytes, boolean addSpace)
    {
        final int charsPerByte = addSpace?3:2;
        char[] hexChars = new char[bytes.length * charsPerByte];
        for ( int j = 0; j < bytes.length; j++ ) {
            final int nval = bytes[j] & 0xFF;
            hexChars[j*charsPerByte] = HEX_ARRAY[nval >>> 4];
            hexChars[j*charsPerByte + 1] = HEX_ARRAY[nval & 0x0F];
            if(addSpace) {
                hexChars[j * charsPerByte + 2] = ' ';
            }
        }
        return new String(hexChars);
    }

    /**
     * Builds a new formatter on each call. It uses Locale.US so the digits do not depend on the
     * device locale.
     */
    public static String now() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss",Locale.US);
        return df.format(c.getTime());
    }


    /**
     * == Views ========================================================================
     */

    public void showTextOnTopView(View view) {
        // Layout onClick handlers need a View parameter; these overloads pass the call on to the
        // no-argument versions used in code.
        showTextOnTopView();
    }

    /**
     * Each show method hides the other three panels, records the change through showView,
     * highlights its nav button and sets the status line.
     */
    public void showTextOnTopView() {
        //hide all views
        hideView("settingsView");
        hideView("infoView");
        hideView("languagesView");

        //show view
        showView("textOnTopView");

        //show highlight on button
        findViewById(R.id.btn_languages).setBackgroundColor(getResources().getColor(R.color.transparent));
        findViewById(R.id.btn_settings).setBackgroundColor(getResources().getColor(R.color.transparent));
        findViewById(R.id.btn_tot).setBackgroundColor(getResources().getColor(R.color.highlight));

        //Update status text view
        ((TextView) findViewById(R.id.statusText2)).setText(getText(R.string.status_tap_to_follow));
    }

    public void showLanguagesView(View view) {
        showLanguagesView();
    }

    public void showLanguagesView() {
        //hide all views
        hideView("textOnTopView");
        hideView("infoView");
        hideView("settingsView");

        //show view
        showView("languagesView");

        //show highlight on button
        findViewById(R.id.btn_languages).setBackgroundColor(getResources().getColor(R.color.highlight));
        findViewById(R.id.btn_settings).setBackgroundColor(getResources().getColor(R.color.transparent));
        findViewById(R.id.btn_tot).setBackgroundColor(getResources().getColor(R.color.transparent));

        //clear status text view
        ((TextView) findViewById(R.id.statusText2)).setText("");
    }

    public void loadActivityInfo(View view) {
        showInfoView();
    }

    public void showInfoView() {
        //hide all views
        hideView("textOnTopView");
        hideView("settingsView");
        hideView("languagesView");

        //show view
        showView("infoView");

        //load webview info
        InfoTextLoader infoLoader = new InfoTextLoader();
        // An AsyncTask runs only once, so each visit builds a new loader that reads the raw HTML
        // in the background and fills the WebView.
        infoLoader.execute();

        //show highlight on button
        findViewById(R.id.btn_languages).setBackgroundColor(getResources().getColor(R.color.transparent));
        findViewById(R.id.btn_settings).setBackgroundColor(getResources().getColor(R.color.transparent));
        findViewById(R.id.btn_tot).setBackgroundColor(getResources().getColor(R.color.transparent));

        //clear status text view
        ((TextView) findViewById(R.id.statusText2)).setText("");
    }

    public void loadActivitySettings(View view) {
        showSettingsView();
    }

    public void showSettingsView() {
        //hide all views
        hideView("textOnTopView");
        hideView("infoView");
        hideView("languagesView");

        //show view
        showView("settingsView");

        //show highlight on button
        findViewById(R.id.btn_languages).setBackgroundColor(getResources().getColor(R.color.transparent));
        findViewById(R.id.btn_settings).setBackgroundColor(getResources().getColor(R.color.highlight));
        findViewById(R.id.btn_tot).setBackgroundColor(getResources().getColor(R.color.transparent));

        //clear status text view
        ((TextView) findViewById(R.id.statusText2)).setText("");
    }

    /**
     * Shows the version name and code, plus the stick's hardware version when connected. A failed
     * package lookup is reported in the log and in a toast.
     */
    public void showAbout(View view) {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            Log.i(TAG, getPackageName());

            String text =  "Version: " + pInfo.versionName + ", VersionCode: " + pInfo.versionCode;

            if (usbConnection.isConnected()) {
                text += "\nConnected to ToT-stick with hw-version: " + usbConnection.getHwVersion();
            } else {
                text += "\nNot connected to ToT-stick";
            }

            Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);

            toast.show();
        } catch (PackageManager.NameNotFoundException e){
            Log.e(TAG, e.getLocalizedMessage());
            Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Does nothing when the previous and current panels are the same, or when the name matches
     * none of the four cases.
     */
    private void showPreviousView() {
        if (!previousView.equals(currentView)) {
            switch (previousView) {
                case "textOnTopView":
                    showTextOnTopView();
                    break;
                case "settingsView":
                    showSettingsView();
                    break;
                case "languagesView":
                    showLanguagesView();
                    break;
                case "infoView":
                    showInfoView();
                    break;
            }
        }
    }

    /**
     * Does not hide anything itself; callers hide the other panels first. Asking for textOnTopView
     * while it is already shown sets previousView to it, so undoFullscreen returns to the text
     * panel.
     */
    private void showView(String viewString) {
        if (!currentView.equals(viewString)) {
            findViewById(this.getResources().getIdentifier(viewString, "id", this.getPackageName())).setVisibility(View.VISIBLE);
            previousView = currentView;
            currentView = viewString;
        } else if ("textOnTopView".equals(viewString)) {
            previousView = viewString;
        }
    }

    private void hideView(String viewString) {
        // The string must match a layout id name. getIdentifier returns 0 for an unknown name.
        findViewById(this.getResources().getIdentifier(viewString, "id", this.getPackageName())).setVisibility(View.GONE);
    }

    private void showOptions() {
        findViewById(R.id.floatingOptions).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_options).setBackgroundColor(getResources().getColor(R.color.highlight));
        optionsVisible = true;
    }

    private void hideOptions() {
        findViewById(R.id.floatingOptions).setVisibility(View.GONE);

        // Hiding restores the drawable background, whereas showing uses the highlight color.
        findViewById(R.id.btn_options).setBackground(ContextCompat.getDrawable(this, R.drawable.imgbtn_background));
        optionsVisible = false;
    }

    /**
     * With the options visible on the text panel, they are hidden. With the options visible on
     * another panel, the text panel comes forward and the options stay. With the options hidden,
     * both are shown.
     */
    public void toggleOptions(View view) {
        if (optionsVisible) {
            if ("textOnTopView".equals(currentView)) {
                hideOptions();
            } else {
                showTextOnTopView();
            }
        } else {
            showTextOnTopView();
            showOptions();
        }
    }


    /**
     * The current typeface, not the bold field, decides the direction, so the toggle follows what
     * is actually drawn.
     */
    public void toggleBold(View view) {
        font = textView.getTypeface();

        // Some devices seem to have a null font instead of setting the default font.
        if (font == null) {
            Log.i(TAG, "font (TypeFace) is null, setting default SANS_SERIF font");
            font = Typeface.SANS_SERIF;
            textView.setTypeface(font);
        }

        if (font.isBold()) {
            final boolean shouldScrollDown = isScrollDown();

            textView.setTypeface(font, Typeface.NORMAL);

            // Some devices seem to have a Typeface.DEFAULT font that is still bold.
            if (textView.getTypeface().isBold()) {
                // If clearing the style still leaves a bold typeface, the default typeface is
                // forced in its place.
                textView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            }

            bold = false;

            if (shouldScrollDown) scrollDown();
        } else {
            final boolean shouldScrollDown = isScrollDown();
            textView.setTypeface(font, Typeface.BOLD);
            bold = true;
            if (shouldScrollDown) scrollDown();
        }
    }

    public void scrollLock(View view) {
        CheckBox scrollLockCheckBox = (CheckBox) findViewById(R.id.scrollLock);
        if (scrollLockCheckBox.isChecked()) {
            scrollLock = true;
            // Turning the lock on jumps straight to the end, since a locked view follows the text
            // from then on.
            scrollDown();
        } else {
            scrollLock = false;
        }
    }

    public void decreaseLineSpacing(View view) {
        boolean shouldScrollDown = isScrollDown();
        lineSpacing = textView.getLineSpacingMultiplier();
        // A value below 1.0 is raised to 1.0 before 0.1 is taken off, so the lowest reachable
        // multiplier is 0.9: 0.9 becomes 1.0, which gives 0.9 again.
        if (lineSpacing < 1.0f) lineSpacing = 1.0f;
        lineSpacing -= 0.1;
        textView.setLineSpacing(0.0f, lineSpacing);
        if (shouldScrollDown) scrollDown();
    }

    public void increaseLineSpacing(View view) {
        boolean shouldScrollDown = isScrollDown();
        lineSpacing = textView.getLineSpacingMultiplier();
        // A value above 2.0 is lowered to 2.0 before 0.1 is added, so the highest reachable
        // multiplier is 2.1.
        if (lineSpacing > 2.0f) lineSpacing = 2.0f;
        lineSpacing += 0.1;
        textView.setLineSpacing(0.0f, lineSpacing);
        if (shouldScrollDown) scrollDown();
    }

    public void clearText(View view) {
        // Works as a toggle. Non-empty text is cleared from both the view and the buffer. An empty
        // view gets the default text back, and the buffer is left untouched.
        if ("".equals(textView.getText().toString())) {
            textView.setText(getText(R.string.default_text));
        } else {
            textView.setText("");
            content.setLength(0);
        }
    }

    // Returns whether the view should follow (scroll to) the end of the text.
    private boolean isScrollDown() {
        // For example, with text 2000 px high, a 800 px viewport and scrollY 1150, the gap is 50
        // px, which is within 80, so the view follows. With scrollY 1000 the gap is 200 px, so it
        // does not.
        int textViewMeasuredHeight = textView.getMeasuredHeight();
        int textViewHeight = scrollView.getHeight();
        int scrollY = scrollView.getScrollY();
        if (textViewMeasuredHeight != textView.getHeight()) {
            Log.d(TAG, "textViewMeasuredHeight: " + textViewMeasuredHeight + ", textViewHeight: " + textView.getHeight());
        }

        // if scroll lock is enabled, always scroll down.
        if (scrollLock) {
            // Setting scrollDown when scrollLock is enabled at least forces the scrollview to scroll.
            //      Otherwise it could happen that the textView is already as big as the scrollview, but
            //      If the scrollview is forced to scroll, the textview is a few pixells higher than the
            //      scrollview, and the last line is never shown again.
            //      Instead of trying to get the two views perfectly aligned, maybe it is better to just
            //      always scroll if we can.
            return true;
        }

        if (textViewMeasuredHeight < textViewHeight) {
            // the whole text fits in the scroll view
            return true;
        } else {
            int diff = (textViewMeasuredHeight - scrollY - textViewHeight);

            return diff <= SCROLL_MARGE;
        }
    }

    public void scrollDown() {
        // Scroll to the end of the text; posted twice, the second time after 50 ms.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                // The second post, 50 ms later, still reaches the end if layout finishes after the
                // first one.
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        }, 50);
    }

    public void scrollDown(View view) {
        scrollDown();
    }

    public void undoFullscreen() {
        // Sampled before the panels come back, since showing them shrinks the visible area.
        final boolean shouldScrollDown = isScrollDown();
        Window window = this.getWindow();

        // get UI elements
        View leftPanel = findViewById(R.id.leftPanel);
        View statusBar = findViewById(R.id.statusBar);

        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        leftPanel.setVisibility(View.VISIBLE);
        statusBar.setVisibility(View.VISIBLE);

        showPreviousView();

        if (shouldScrollDown) scrollDown();
    }

    public void goFullscreen(View view) {
        // Switching to the text panel first makes showView record it as previousView, which
        // undoFullscreen restores.
        showTextOnTopView();
        Window window = this.getWindow();

        // get UI elements
        View leftPanel = findViewById(R.id.leftPanel);
        View statusBar = findViewById(R.id.statusBar);

        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        leftPanel.setVisibility(View.GONE);
        statusBar.setVisibility(View.GONE);

        hideOptions();

    }

    public void undoFullscreen(View view) {
        if (isFullscreen()) {
            undoFullscreen();
        }
    }

    public boolean isFullscreen() {
        // Fullscreen state is read from the window flag, which only goFullscreen sets and
        // undoFullscreen clears.
        return ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    /**
     * Convert a color int to hexadecimal string
     *
     * @param color color
     * @return string hexadecimal color values
     */
    private static String colorToHexString(int color) {
        // %06X pads to at least six digits, so an opaque color such as 0xFF112233 prints all
        // eight: "#FF112233".
        return String.format("#%06X", 0xFFFFFFFF & color);
    }

    public void colorPickerDialog(View view) {
        // The dialog id comes back in onColorSelected. The picker opens on the current color.
        ColorPickerDialogFragment frag = ColorPickerDialogFragment.newInstance(TEXT_COLOR_PICKER, "Pick text color", "OK", Color.parseColor(textColor), false);
        frag.setStyle(DialogFragment.STYLE_NORMAL, R.style.DarkPickerDialogTheme);
        frag.show(getFragmentManager(), "d");
    }

    public void backgroundPickerDialog(View view) {
        ColorPickerDialogFragment frag = ColorPickerDialogFragment.newInstance(BACKGROUND_COLOR_PICKER, "Pick BACKGROUND color", "OK", Color.parseColor(backgroundColor), false);
        frag.setStyle(DialogFragment.STYLE_NORMAL, R.style.DarkPickerDialogTheme);
        frag.show(getFragmentManager(), "d");
    }

    @Override
    public void onColorSelected(int dialogId, int color) {

        // The choice is stored as a hex string, so saveSettings persists it and the service
        // connection can parse it.
        switch (dialogId) {
            case TEXT_COLOR_PICKER:
                textColor = colorToHexString(color);
                textView.setTextColor(Color.parseColor(textColor));
                imgbtnTextColor.setBackgroundColor(Color.parseColor(textColor));
                break;
            case BACKGROUND_COLOR_PICKER:
                backgroundColor = colorToHexString(color);
                scrollView.setBackgroundColor(Color.parseColor(backgroundColor));
                imgbtnBackgroundColor.setBackgroundColor(Color.parseColor(backgroundColor));
                break;
            default:
                break;
        }
    }

    @Override
    public void onDialogDismissed(int dialogId) {
    }

    //** == Webview Thread Handling ======================================================================== */
    private static class InfoThreadHandler extends Handler {
        /**
         * A weak reference keeps a pending message from holding the activity in memory.
         */
        private final WeakReference<TextOnTopActivity> activity;

        InfoThreadHandler(TextOnTopActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            TextOnTopActivity activity = this.activity.get();
            if (activity != null) {
                msg.getData().getString("html");
            }
        }
    }

    //** == Webview AsyncTask Handling ======================================================================== */
    private class InfoTextLoader extends AsyncTask<String, String, String> {

        /**
         * The loader is a non-static inner class, so it uses the activity's resources and views.
         * onPostExecute runs on the UI thread and loads the html field.
         */
        private String html;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... strings) {

            html = "";

            /** read html file with text to show, store in StringBuilder html */
            StringBuilder htmlBuilder = new StringBuilder();

            // start with basic styling
            htmlBuilder.append("<html><head><style type=\"text/css\">");

            // style the text
            htmlBuilder.append("body { background: #222; color: #f4f4f4; }");

            htmlBuilder.append("</style></head><body>");

            String inputLine;

            // Lines are appended without separators. On an IOException, html stays empty and the
            // WebView loads an empty page.
            try {
                //names are auto-generated and the uppercase has been converted to lower case, so for example:  R.raw.touch_intro_text
                InputStream input = res.openRawResource(R.raw.touch_intro_text);

                //get ready to read
                BufferedReader reader = new BufferedReader(new InputStreamReader(input));

                //start reading
                inputLine = reader.readLine();
                while (inputLine != null) {

                    //copy to buffer
                    htmlBuilder.append(inputLine);

                    //read next
                    inputLine = reader.readLine();
                }

                //close style
                htmlBuilder.append("</body></html>");

                //copy buffer to html
                html = htmlBuilder.toString();
                htmlBuilder.setLength(0);

                //close input
                input.close();

            } catch (IOException e) {
                //handle the exception
                Log.e(TAG, "Error while reading R.raw.touch_intro_text: " + e.toString());
            }

            return html;
        }

        @Override
        protected void onPostExecute(final String intro_content) {

            // The asset base URL lets relative links in the HTML resolve to files under the app's
            // assets.
            final WebView webView = (WebView) findViewById(R.id.webView);
            webView.getSettings().setAllowContentAccess(true);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setAllowFileAccessFromFileURLs(true);
            webView.getSettings().setDomStorageEnabled(true);

            webView.setBackgroundColor(res.getColor(R.color.darker));

            //load html and show
            webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.setVisibility(View.VISIBLE);
                }
            });
        }

        @Override
        protected void onProgressUpdate(String... text) { }

    }

    public void checkDrawOverlayPermission() {
        // Before Android M the permission is granted at install. From M on, it is either already
        // granted or the settings screen is opened and the result handled in onActivityResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context)) {
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName())), REQUEST_CODE);
            } else {
                alertPermission = true;
            }
        } else {
            alertPermission = true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Rechecks the permission rather than trusting resultCode, since the settings screen does
        // not report the grant through it.
        if (requestCode == REQUEST_CODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(this)) {
                    alertPermission = true;
                }
            }
        }
    }


    // USB stuff -------------------------

    int currentChannel;
    /**
     * channelArray only provides the channel count that the click listener loops over.
     */
    Integer[] channelArray;

    private USBConnection usbConnection;

    BroadcastReceiver usbReceiver;
    IntentFilter usb_filter;

    private void setupUSB() {
        Log.d(TAG, "Setting up new USBConnection!");
        // The connection reports data chunks, events and status through the three Handlers, which
        // all run on the main thread.
        usbConnection = new USBConnection(getApplicationContext(), slot_AsyncRemoteHandler, slot_AsyncEventHandler, slot_StatusUpdateHandler);

        //USB stuff
        usb_filter = new IntentFilter();
        usb_filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        // Only detach is filtered here. Attach arrives through onNewIntent when an intent with
        // that action is delivered to this activity.
        usbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Log.d(TAG, "BroadcastReceiver received the following action: " + action);
                switch(action) {
                    case UsbManager.ACTION_USB_DEVICE_DETACHED:
                        usbConnection.disconnect();
                        break;
                }
            }
        };
    }


    /** === EventSlot ===========================================
     * Receives ev_event_t events from the USBConnection.
     */
    private static Handler slot_AsyncEventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The event bytes come under the "event" key and are unpacked from offset 0.
            ev_event_t event = new ev_event_t();
            byte eventBytes[] = msg.getData().getByteArray("event");
            event.unpack(eventBytes, 0);
            // The unpacked event is not used any further.
        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getAction();
        // An intent without an action is ignored. Attach connects to the device passed in
        // EXTRA_DEVICE, and detach closes the connection.
        if (action != null) {
            if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                UsbDevice usb_device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                usbConnection.connect(usb_device);
            } else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                usbConnection.disconnect();
            }
        }
    }
}
