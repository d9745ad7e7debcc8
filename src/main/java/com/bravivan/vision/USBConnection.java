/*
 * Finds a matching USB device, obtains permission, opens its first interface and runs a background
 * thread that polls the IN endpoint and drives a one-at-a-time request/reply protocol built from
 * PKHECommand objects. Broadcasts for permission, attach and detach all pass into
 * onReceiveHandler, which calls connect or disconnect. connect starts the reader thread in
 * OPENING. The thread then runs the setupDevice reply chain and turns each incoming report into a
 * Message for one of three caller-supplied Handlers. readerState, connection, lastCommand and the
 * frequency table are shared between the broadcast side and the reader thread.
 */
package com.bravivan.vision;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;

import org.acra.ACRA;

public class USBConnection extends BroadcastReceiver {

    public static final String TAG = "USBConnection";

	private static final String ACTION_USB_PERMISSION = "com.bravivan.vision.action.USB_PERMISSION";

	private static final int VENDOR_ID = 1307;
	private static final int PRODUCT_ID = 7232;

	/**
	 * Set by StartReadingThread and cleared by the reader thread itself when it leaves the CLOSING
	 * state; non-null means a reader is running or about to stop.
	 */
	private Thread readingThread = null;

	/**
	 * First index in frequencyTable that counts as a sub-channel, or -1 when the table has none;
	 * see IsSubChannel.
	 */
	private int m_SubChannel = -1;

	public void registerHandler() {
	}

	enum ReaderState {
		CLOSED, OPENING, OPENED, CLOSING
	}

	private Boolean writing = true;
	/**
	 * Moves CLOSED -> OPENING (connect) -> OPENED (reader thread, before setupDevice) -> CLOSING
	 * (StopReadingThread) -> CLOSED (reader thread on exit).
	 */
	private ReaderState readerState = ReaderState.CLOSED;

	UsbDeviceConnection connection;
	UsbManager usbManager;
	Context context;
	UsbDevice usbDevice;
	UsbInterface usbInterface;
	private String deviceName;

	int vendorId;
	int productId;

	Handler asyncRemoteHandler;
	Handler asyncEventHandler;
	Handler statusUpdateHandler;

	SharedPreferences settings;
	public static final String SETTINGS = "AppData";
	private int totStickChannelNumber = 0;

	private int totStickSwVersion;
	private int totStickHwVersion;
	private int totStickFreqband;

	//frequency table
	private int[] frequencyTable;

	/**
	 * The one command awaiting a reply and the handler to run when a report with the same command
	 * code arrives; null when nothing is pending, which is what lets sendCommand send.
	 */
	private PKHECommand lastCommand;
	private CommandHandler lastHandler;

	public static final String STATUS_CONNECTION_OPENED = "connection_opened";
	public static final String STATUS_CONNECTION_CLOSED = "connection_closed";
	public static final String STATUS_CONNECTION_LIVE = "connection_live";
	public static final String STATUS_CONNECTION_TIMEOUT = "connection_timeout";

	private static final int TOT_TIME_OUT_MS = 9000;
	int requestCode = 0;

	/**
	 * Created on the constructing thread, so timeoutRunnable runs on that thread's Looper even
	 * when it is posted from the reader thread.
	 */
	Handler timeoutHandler = new Handler();
	/**
	 * Fires when no remote report has re-armed it in time: 10000 ms after the reader starts, then
	 * 9000 ms after each PKHECMD_ASYNC_REMOTE report. It only reports a timeout while OPENED, so
	 * it stays silent during setup or after closing.
	 */
	Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			if (readerState.equals(ReaderState.OPENED)) {
				notifyUI_Status(STATUS_CONNECTION_TIMEOUT, 0, 0);
			}
		}
	};

	/**
	 * Repeats the constructor's discovery step and does nothing if no matching device is found;
	 * connecting continues in onReceiveHandler once the permission broadcast arrives.
	 */
	public void findAndConnect() {
		if (devicePluggedIn()) {
			Log.d(TAG, "Device is plugged in, now let's request permission to access device.");
			requestPermission(usbDevice);
		}
	}

	/**
	 * Keeps the three Handlers that receive remote payloads, async events and status bundles
	 * respectively; all are used from the reader thread.
	 */
	public USBConnection(Context context, Handler asyncRemoteHandler, Handler asyncEventHandler, Handler statusUpdateHandler) {
		Log.w(TAG, "constructor with params loaded");
		this.context = context;

		this.asyncRemoteHandler = asyncRemoteHandler;

		this.asyncEventHandler = asyncEventHandler;

		this.statusUpdateHandler = statusUpdateHandler;

		usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

		settings = this.context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);

		// Registered once: every permission request's answer arrives here.
		context.registerReceiver(mUsbReceiver, new IntentFilter(ACTION_USB_PERMISSION));

		Log.d(TAG, "productId: " + PRODUCT_ID + " vendorId: " + VENDOR_ID);

		// Permission is requested at once if a device is already attached; connect happens only
		// later, from the permission broadcast.
		if (devicePluggedIn()) {
			Log.d(TAG, "Device is plugged in, now let's request permission to access device.");
			requestPermission(usbDevice);
		}
	}

	/**
	 * Leaves context, usbManager, settings and the handlers null.
	 */
	public USBConnection() {
		Log.w(TAG, "Empty constructor loaded");
	}

	// check if the specified device was plugged in
	private boolean devicePluggedIn() {
		ArrayList<UsbDevice> deviceList;
		try {
			Log.d(TAG, "Searching for device");
			// Takes the first device matching the R.xml.device_filter resource and stores it in
			// usbDevice, which findAndConnect and the constructor then pass to requestPermission;
			// any exception while reading the filter counts as no device.
			deviceList = UsbDeviceFilter.getMatchingHostDevices(context, R.xml.device_filter);
		} catch (Exception e) {
			Log.e(TAG, "Failed to parse devices.xml: " + e.getMessage());
			return false;
		}

		if (deviceList.size() > 0) {
			usbDevice = deviceList.get(0);
		} else {
			usbDevice = null;
		}

		if (usbDevice != null) {
			Log.d(TAG, "Matched device " + usbDevice.toString());
			return true;
		}

		return false;
	}



	// ask the user for permission to connect
	public void requestPermission(UsbDevice device) {

		// The answer goes to mUsbReceiver. FLAG_CANCEL_CURRENT replaces an earlier pending intent
		// that has the same requestCode.
		try {
			PendingIntent permissionIntent = PendingIntent.getBroadcast(
					context, requestCode, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_CANCEL_CURRENT);
			usbManager.requestPermission(device, permissionIntent);

		}
		catch (Exception e) {
			Log.e(TAG, "Could not request UsbPermission, might be related to Samsung KNOX. Error:" + e.getLocalizedMessage());
			ACRA.getErrorReporter().handleSilentException(e);
			// The request failure is reported through ACRA without crashing; the system-alert
			// window type lets the dialog appear from a non-Activity context.
			AlertDialog mAlertDialog = new AlertDialog.Builder(context).setTitle("Device not compatible")
					.setMessage("This phone/tablet has a limitation and due to this limitation Text on Top cannot work.")
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							//ignore pressing yes
						}
					}).setIcon(android.R.drawable.ic_dialog_alert).create();
			Window window = mAlertDialog.getWindow();
			window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			mAlertDialog.show();
		}

		Log.d(TAG, "requested permission for " + device);
	}

	/**
	 * Accepts only a non-null device whose product and vendor ids equal PRODUCT_ID and VENDOR_ID,
	 * and logs the ids found on a mismatch.
	 */
	private boolean isTargetDevice(UsbDevice device) {

		if (device != null && device.getProductId() == PRODUCT_ID && device.getVendorId() == VENDOR_ID) {
			Log.d(TAG, "We have the correct usbDevice!");
		} else if (device == null) {
			return false;
		} else {
			Log.d(TAG, "We search for usbDevice with productId:" + PRODUCT_ID + " and vendorId:" + VENDOR_ID + " but found productId:"
					+ device.getProductId() + " and vendorId:" + device.getVendorId());
			return false;
		}
		return true;
	}

	/**
	 * Replaces usbDevice, closes any previous connection, opens the device and claims interface 0
	 * with force=true. Only a successful claim sets OPENING and starts the reader thread. A failed
	 * open leaves connection null; a failed claim closes it and sets it to null.
	 */
	public void connect(UsbDevice usbDevice) {
		this.usbDevice = usbDevice;

		// Proceeds only when the device reports at least one interface; otherwise a warning dialog
		// is shown and nothing is opened.
		boolean hasTwoInterfaces = (usbDevice.getInterfaceCount() >= 1);
		if (!hasTwoInterfaces) {
			ACRA.getErrorReporter().handleSilentException(null);
			AlertDialog mAlertDialog = new AlertDialog.Builder(context).setTitle("Device not compatible")
					.setMessage("This phone/tablet has some limitations. Due to this limitations Text on Top might not work correctly.")
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							//ignore pressing yes
						}
					}).setIcon(android.R.drawable.ic_dialog_alert).create();
			Window window = mAlertDialog.getWindow();
			window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			mAlertDialog.show();
			return;		
		}
		int intf_id = 0;
		
		usbInterface = usbDevice.getInterface(intf_id);

		if (connection != null) {
			connection.close();
		}
		connection = usbManager.openDevice(usbDevice);

		Log.d(TAG, usbDevice.toString());

		if (connection == null) {
			Log.d(TAG, "Could not open connection");
			return;
		}

		if (!connection.claimInterface(usbInterface, true)) {
			Log.d(TAG, "Couldn't open connection");
			connection.close();
			connection = null;
		} else {
			Log.d(TAG, "Starting thread");

			readerState = ReaderState.OPENING;

			StartReadingThread();
		}		
	}

	/**
	 * Only requests the stop: the reader thread sees CLOSING on its next loop pass, posts
	 * STATUS_CONNECTION_CLOSED and clears readingThread, while the connection is closed here right
	 * away.
	 */
	public void disconnect() {

		Log.d(TAG, "disconnecting...");
		if (connection != null) {
			StopReadingThread();
			connection.close();
			connection = null;
		}

		Log.d(TAG, "Disconnected!");
	}

	/**
	 * Body of the reader thread. It first clears any pending command and frequency table left from
	 * an earlier session, so sendCommand is not blocked, then loops on readerState with a 10 ms
	 * pause between passes.
	 */
	private Runnable readerReceiver = new Runnable() {

		@Override
		public void run() {
			if (usbDevice == null) {
				Log.d(TAG, "No device to read from");
				return;
			}

			lastCommand = null;
			lastHandler = null;
			frequencyTable = null;

			// Endpoint 0 is read here; WriteData writes to endpoint 1.
			UsbEndpoint endpointIn = usbInterface.getEndpoint(0);
			UsbEndpoint endpointOut = usbInterface.getEndpoint(1);

			Log.d(TAG, "!!! Reader was started !!!");

			while (true) {
				try {
					switch (readerState) {
						case CLOSING:
							Log.d(TAG, "readerstate: CLOSING");
							notifyUI_Status(STATUS_CONNECTION_CLOSED, 0, 0);

							readingThread = null;
							readerState = ReaderState.CLOSED;
							return;

						case OPENING:
							Log.d(TAG, "readerstate: OPENING");
							// Set before setupDevice so the next passes read the reply to the
							// first setup command; the rest of the chain runs from reply handlers
							// on this thread.
							readerState = ReaderState.OPENED;
							setupDevice();
							break;

						case OPENED:
							injectNewInReport(endpointIn);
							break;
					}
				} catch (ThreadDeath err) {
					Log.d(TAG, "Error: " + err.getLocalizedMessage());
					if (connection != null) {
						connection.close();
					}
					throw err;
				}
				Sleep(10);
			}
		}

	};


	/**
	 * A second call while a reader exists only logs. The first start arms the timeout 10000 ms
	 * ahead.
	 */
	public void StartReadingThread()
	{
		Log.d(TAG, "StartReadingThread");
		if (readingThread == null)
		{
			readingThread = new Thread(readerReceiver);
			readingThread.start();
			timeoutHandler.postDelayed(timeoutRunnable, 10000L);
		} else {
			Log.d(TAG, "Reading thread already started");
		}
	}

	/**
	 * Takes effect only while a reader thread exists; readingThread is cleared by the thread
	 * itself, so a second call before it exits just sets CLOSING again.
	 */
	public void StopReadingThread()
	{
		Log.d(TAG, "StopReadingThread");
		if(readingThread != null) {
			synchronized (this) {
				readerState = ReaderState.CLOSING;
			}
		} else {
			Log.d(TAG, "No reading thread to stop");
		}
	}

	/**
	 * Sends the whole array to endpoint 1 in one bulk transfer with timeout 0, under the same lock
	 * as isConnected. Returns false only when a NullPointerException is thrown, for example when
	 * usbInterface or connection is null.
	 */
	public boolean WriteData(byte[] data)
	{
		try {
			synchronized (this) {
				UsbEndpoint ep = usbInterface.getEndpoint(1);
				Log.d(TAG, "Sending data:" + data.toString());
				int writtenBytes = connection.bulkTransfer(ep, data, data.length, 0);
				if(writtenBytes != -1) {
					Log.d(TAG, String.format("Written %s bytes to the dongle. Data written: %s", writtenBytes, data));
				} else {
					Log.e(TAG, "Error happened while writing data. No ACK");
				}
			}
			return true;
		} catch(NullPointerException e) {
			Log.e(TAG, "Error happend while writing. Could not connect to the device or interface is busy?");
			Log.e("HidBridge", Log.getStackTraceString(e));
		}
		return false;
	}

	/**
	 * Fills frequencyTable for the band and region and sets m_SubChannel. For FREQBAND_915 region
	 * 1: entries 0..8 are 918365+(i+1)*99 (0 -> 918464), 9..14 are 919450+(j+1)*99 (9 -> 919549),
	 * 15..19 are 902045+(i+1)*1085 (15 -> 919405). Other regions use 902045+i*1085 (19 -> 922660).
	 * Other bands use 869045+i*99 for entries 0..9, and with sub-channels entries 10..19 repeat
	 * those values.
	 */
	private void buildFrequencyTable(int FREQBAND, int regionNumber, boolean useSubChannels) {

		// Reset subchannelling
		m_SubChannel = -1;

		// This band never gets sub-channels, so m_SubChannel stays -1.
		if (FREQBAND == PKHECommand.FREQBAND_915) {
			// i=0..19
			frequencyTable = new int[20];

			switch(regionNumber) {
				case 1:
					for(int i = 0; i < 9; i++)
						frequencyTable[i] = 918365 + (i+1)*99;
					for(int i = 0; i < 6; i++)
						frequencyTable[i+9] = 919450 + (i+1)*99;
					for(int i = 15; i < 20; i++)
						frequencyTable[i] = 902045 + (i+1)*1085;
					break;
				default:
					for(int i = 0; i < 20; i++)
						frequencyTable[i] = 902045 + (i)*1085;
			}

		}
		else
		{
			if(!useSubChannels) {
				// i=0..9
				frequencyTable = new int[10];
			} else {
				// i=0..19
				frequencyTable = new int[20];
			}

			for (int i=0; i<10; i++) {
				frequencyTable[i] = 869045 + i*99;
			}

			// Eventually add the new subchannels
			if(useSubChannels)
			{
				// This field must be set to allow us to find sub-channels number (c>=m_SubChannel)
				m_SubChannel = 10;
				for (int i=0; i<10; i++) {
					frequencyTable[i + m_SubChannel] = 869045 + i*99;
				}
			}
		}
	}

	/**
	 * Needs a built frequencyTable and totStickChannelNumber within its length, else
	 * ArrayIndexOutOfBoundsException. Firmware below version 18 gets a fixed offset: channel 3 on
	 * FREQBAND_868 is 869045+3*99 = 869342, sent as 869442.
	 */
	private int getFrequency() {
		int freq = frequencyTable[totStickChannelNumber];
		if (totStickSwVersion < 18) {
			if (totStickFreqband == PKHECommand.FREQBAND_868) {
				freq += 100;
			} else {
				freq += 73;
			}
		}
		return freq;
	}

	/**
	 * The channel number is stored even when nothing is sent. The frequency is set first, and only
	 * after its reply is the channel number written, with no reply awaited. If another command is
	 * still pending, sendCommand drops the frequency request.
	 */
	public void setChannel(int channel_number) {
		totStickChannelNumber = channel_number;
		if (frequencyTable == null) {
			// we have no freqtable => no tot found. Don't bother to set the channel
			return;
		}

		CommandHandler setChannelHandler = new CommandHandler() {
			public void HandleReply(PKHECommand aCommand) {
				writeCommand(PKHECommand.setChannelNumber((short) totStickChannelNumber));
			}
		};

		sendCommand(PKHECommand.setFrequency(getFrequency()), setChannelHandler);
	}

	boolean IsSubChannel() {
		return IsSubChannel(totStickChannelNumber);
	}

	/**
	 * With the 20-entry table from setupDevice, channels 10..19 are sub-channels; without
	 * sub-channels every channel returns false.
	 */
	boolean IsSubChannel(int channel) {
		if (m_SubChannel < 0) {
			return false;
		}

		return channel >= m_SubChannel;
	}

	private void writeCommand(PKHECommand aCommand) {
		WriteData(aCommand.pack());
	}

	/**
	 * Replies are matched by command code only, so a second request while one is pending is
	 * dropped with a warning, not queued.
	 */
	private void sendCommand(PKHECommand aCommand, CommandHandler handler) {
		// We can only have one handler at the time.
		if (lastCommand == null) {
			lastCommand = aCommand;
			lastHandler = handler;
			writeCommand(aCommand);
		} else {
			Log.w("Connection", "Cannot send, expecting a different result");
		}
	}

	/**
	 * OPENING and OPENED both count as connected.
	 */
	public boolean isConnected() {
		boolean con;
		synchronized (this) {
			con = (readerState != ReaderState.CLOSED && readerState != ReaderState.CLOSING);
		}
		return con;
	}

	/**
	 * Reads one packet, waiting up to 50 ms, and routes it. Async events and remote payloads go to
	 * their Handlers, a reply whose code matches lastCommand goes to lastHandler, and anything
	 * else is logged. Empty or failed reads and reports that unpack rejects are ignored.
	 */
	private void injectNewInReport(UsbEndpoint endpointIn) {

		byte data[] = new byte[endpointIn.getMaxPacketSize()];

		// A detach may close and clear the connection meanwhile; then this read is skipped.
		UsbDeviceConnection readConnection = connection;
		if (readConnection == null) {
			return;
		}
		int transferred = readConnection.bulkTransfer(endpointIn, data, data.length ,50); //timeout of 50 ms
		if (transferred > 0) {
			PKHECommand aCommand = new PKHECommand();
			if(aCommand.unpack(data, (byte)transferred)){
				// Special case async event
				if (aCommand.command == PKHECommand.PKHECMD_ASYNC_EVENT) {
					ev_event_t anEvent = new ev_event_t();

					// The payload holds count bytes of fixed-size events, and each event becomes
					// its own Message.
					int eventCount = aCommand.count / anEvent.sizeOf();

					for (int offset = 0; eventCount-- > 0; offset++) {
						anEvent.unpack(aCommand.payload, offset);
						notifyUI_AsyncEvent(anEvent);
					}

				} else if (aCommand.command == PKHECommand.PKHECMD_ASYNC_REMOTE) {
					notifyUI_AsyncRemote(aCommand.payload);

					// A remote report shows the link is live, so status is posted and the timeout
					// is re-armed to 9000 ms.
					notifyUI_Status(STATUS_CONNECTION_LIVE, totStickChannelNumber, 0);
					timeoutHandler.removeCallbacks(timeoutRunnable);
					timeoutHandler.postDelayed(timeoutRunnable, TOT_TIME_OUT_MS);
				// ELSE, are we expecting the answer to our command?
				} else if(lastCommand != null && aCommand.command == lastCommand.command) {
					CommandHandler handler = lastHandler;

					// Cleared before calling the handler so the handler can chain the next step
					// through sendCommand.
					lastCommand = null;
					lastHandler = null;

					handler.HandleReply(aCommand);
				} else {
					Log.w("injectNewInReport:", "Expected different result" + aCommand.toString());
				}
			}
		}
	}


	private void notifyUI_AsyncEvent(ev_event_t anEvent)
	{
		// ATTN: This is called from the receiver thread.
		//       Make sure thread safety is taken care of...
		Message msg;
		synchronized (this) {
			msg = asyncEventHandler.obtainMessage();
		}

		// Attach the event...
		Bundle data = new Bundle();
		data.putByteArray("event", anEvent.pack());
		msg.setData(data);

		asyncEventHandler.sendMessage(msg);
	}

	private void notifyUI_AsyncRemote(byte[] aPayload)
	{
		// ATTN: This is called from the receiver thread.
		//       Make sure thread safety is taken care of...
		Message msg;
		synchronized (this) {
			msg = asyncRemoteHandler.obtainMessage();
		}

		// Attach the payload...
		Bundle data = new Bundle();
		data.putByteArray("payload", aPayload);
		msg.setData(data);

		asyncRemoteHandler.sendMessage(msg);
	}

	/**
	 * Status bundles carry statusText, channel and channelCount; only STATUS_CONNECTION_OPENED
	 * passes a real count (frequencyTable.length).
	 */
	private void notifyUI_Status(String aStatus, int atotStickChannel, int aChannelCount)
	{
		Message msg = statusUpdateHandler.obtainMessage();

		Bundle data = new Bundle();
		data.putString("statusText", aStatus);
		data.putInt("channel", atotStickChannel);
		data.putInt("channelCount", aChannelCount);
		msg.setData(data);

		statusUpdateHandler.sendMessage(msg);
	}

	public interface CommandHandler {
		public void HandleReply(PKHECommand aCommand);
	}

	/**
	 * Splits off the last decimal digit: 23 -> "2.3".
	 */
	public String getHwVersion() {
		return totStickHwVersion / 10 + "."  + totStickHwVersion % 10;
	}

	// Chain of commands: sys info -> RF channel -> region -> frequency -> TOT receive mode
	private void setupDevice() {
		// Handlers are declared in reverse order so each can refer to the next. Only the sys-info
		// request is sent here; every later step is sent from the previous reply on the reader
		// thread.
		CommandHandler setTOTReceiveModeHandler = new CommandHandler() {
			public void HandleReply(PKHECommand aCommand) {
				notifyUI_Status(STATUS_CONNECTION_OPENED, totStickChannelNumber, frequencyTable.length);
			}
		};

		CommandHandler setFrequencyHandler = new CommandHandler() {
			public void HandleReply(PKHECommand aCommand) {
				sendCommand(PKHECommand.setTOTReceiveMode(), setTOTReceiveModeHandler);
			}
		};

		CommandHandler getRegionHandler = new CommandHandler() {
			public void HandleReply(PKHECommand aCommand) {
				int regionNumber = aCommand.toInt();
				// Always builds with sub-channels, giving a 20-entry table for every band.
				buildFrequencyTable(totStickFreqband, regionNumber, true);

				sendCommand(PKHECommand.setFrequency(getFrequency()), setFrequencyHandler);
			}
		};

		CommandHandler getRFChannelHandler = new CommandHandler() {
			public void HandleReply(PKHECommand aCommand) {
				totStickChannelNumber = aCommand.toByte();

				sendCommand(PKHECommand.getUSAVar(PKHECommand.USA_RF_REGION), getRegionHandler);
			}
		};

		CommandHandler getSysInfoHandler = new CommandHandler() {
			public void HandleReply(PKHECommand aCommand) {
				// Payload bytes 1, 2 and 8 give the software version, hardware version and band
				// used by getFrequency and buildFrequencyTable.
				totStickSwVersion = aCommand.payload[1];
				totStickHwVersion = aCommand.payload[2];
				totStickFreqband = aCommand.payload[8];

				sendCommand(PKHECommand.getUSAVar(PKHECommand.USA_RF_CHANNEL_NUMBER), getRFChannelHandler);
			}
		};

		sendCommand(PKHECommand.getSysInfo(), getSysInfoHandler);
	}

	/**
	 * An interrupt is printed and swallowed, so it neither stops the loop nor keeps the interrupt
	 * flag.
	 */
	private void Sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both this receiver and mUsbReceiver, registered in the constructor, pass intents to
	 * onReceiveHandler.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		onReceiveHandler(intent);
	}

	private void onReceiveHandler(Intent intent) {
		String action = intent.getAction();
		UsbDevice usbDevice_ = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

		Log.d(TAG, "Broadcast received the intent has the following action: " + action);

		// An intent without a device matching PRODUCT_ID and VENDOR_ID is dropped before its
		// action is looked at; a match replaces usbDevice.
		if (isTargetDevice(usbDevice_)) {
			usbDevice = usbDevice_;
		} else {
			Log.d(TAG, "Received following usbDevice: " + usbDevice_);
			return;
		}

		int case_ = -1;
		// Maps the action to a case number; unknown actions keep -1 and match no branch of the
		// second switch.
		switch (action) {
			case ACTION_USB_PERMISSION: case_ = 0; break;
			case "com.bravivan.vision.action.USB_DEVICE_ATTACHED": case_ = 2; break;
			case UsbManager.ACTION_USB_DEVICE_ATTACHED: case_ = 1; break;
			case UsbManager.ACTION_USB_DEVICE_DETACHED: case_ = 3; break;
		}
		switch (case_) {
			case 0: // ACTION_USB_PERMISSION
			{
				Log.d(TAG, action);
				boolean hasPermission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
				if (hasPermission) {
					Log.d(TAG, "Permission to usbDevice granted!");
					connect(usbDevice);
				}
				break;
			}
			case 1: // ACTION_USB_DEVICE_ATTACHED
			case 2: // "com.bravivan.vision.action.USB_DEVICE_ATTACHED"
			{
				Log.d(TAG, action);
				// Attach intents connect directly only if they carry a granted-permission extra;
				// otherwise permission is requested and connect waits for the
				// ACTION_USB_PERMISSION reply.
				boolean hasPermission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
				if (hasPermission) {
					Log.d(TAG, "Permission to usbDevice granted!");
					connect(usbDevice);
				} else {
					Log.d(TAG, "No permission to access usbDevice!");
					requestPermission(usbDevice);
				}break;
			}
			case 3: // ACTION_USB_DEVICE_DETACHED:
				Log.d(TAG, action);
				disconnect();
				break;
		}
	}

	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			onReceiveHandler(intent);
		}
	};

}
