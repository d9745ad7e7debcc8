/*
 * Stand-in for the ToT-Stick, the USB RF receiver that the app reads subtitles from; the real
 * device can't be had on these machines. It keeps its own state (firmware and hardware version,
 * band, region, RF channel, frequency, mode), answers the commands that USBConnection sends, and
 * sends async remote reports built from what it is given: a channel list, title text for a
 * channel (appended, or a diff with its checksum), commands, status and version info, optionally
 * wrapped with a reporter id and packet numbers. Plugged in, it is a UsbDevice of UsbManager whose
 * bulk transfers TotStickConnection routes here. It needs Robolectric, so it compiles with the
 * tests, and StartApp uses it too.
 */
package com.bravivan.vision.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class TotStick {
    public static final int VENDOR_ID = 1307;
    public static final int PRODUCT_ID = 7232;
    /** Bulk packet size of both endpoints; a fragment's data is what a packet leaves of it. */
    public static final int PACKET_SIZE = 64;
    static final int FRAGMENT_DATA = PACKET_SIZE - 6;
    static final String SERIAL = "0001";

    /** The stick that was plugged in last; connections opened from now on talk to it. */
    static volatile TotStick current;

    public int firmwareVersion = 20;
    /** Tens and units: 12 is hardware 1.2. */
    public int hardwareVersion = 12;
    /** 0 = 868 MHz, 1 = 915 MHz. */
    public int band = 0;
    public int region = 0;
    public volatile int channel = 0;
    public volatile int frequency = 0;
    public volatile int mode = 0;
    /** Sets bit 7 of the ToT packet type: the packets are for the subchannel. */
    public boolean subchannel = false;
    /** Without an interface the stick can't be spoken to. */
    public boolean hasInterface = true;
    /** The command bytes received, in order. */
    public final List<Byte> commands = new CopyOnWriteArrayList<>();

    private final LinkedBlockingQueue<byte[]> toHost = new LinkedBlockingQueue<>();
    private final Map<Integer, String[]> languageChannels = new TreeMap<>();
    private final Map<Integer, StringBuilder> titles = new TreeMap<>();
    private Integer reporter;
    private int packetNumber;
    private byte[] lastMessage;
    private UsbDevice device;

    /** Adds the stick to the UsbManager's devices. */
    public UsbDevice plugIn(Context context) {
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET_SIZE, 0);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET_SIZE, 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, "ToT", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[] {in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "ToT", 0x80, 50);
        configuration.setInterfaces(hasInterface ? new UsbInterface[] {usbInterface} : new UsbInterface[0]);
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", VENDOR_ID, PRODUCT_ID, 0, 0, 0,
                "Bravivan", "ToT-Stick", "1.0", new UsbConfiguration[] {configuration}, SERIAL,
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return SERIAL;
                    }
                });
        current = this;
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    public void unplug(Context context) {
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
    }

    public UsbDevice device() {
        return device;
    }

    // ---- USB side ----

    /** A frame the host wrote to the OUT endpoint: [command, index, count, payload]. */
    void receive(byte[] frame, int length) {
        if (length < 3) {
            return;
        }
        byte command = frame[0];
        byte index = frame[1];
        byte[] payload = Arrays.copyOfRange(frame, 3, Math.min(length, 3 + frame[2]));
        commands.add(command);
        switch (command) {
            case 0x00: // sys info
                reply(command, index, new byte[] {0, (byte) firmwareVersion, (byte) hardwareVersion,
                        0, 0, 0, 0, 0, (byte) band});
                break;
            case 0x05: // get var
                if (index == 3) {
                    reply(command, index, new byte[] {(byte) channel});
                } else if (index == 6) {
                    reply(command, index, new byte[] {(byte) (region >> 8), (byte) region});
                }
                break;
            case 0x06: // set var: no reply
                if (index == 3) {
                    channel = (payload[0] & 0xFF) | ((payload[1] & 0xFF) << 8);
                }
                break;
            case 0x24: // set frequency
                frequency = (payload[0] & 0xFF) | ((payload[1] & 0xFF) << 8)
                        | ((payload[2] & 0xFF) << 16) | ((payload[3] & 0xFF) << 24);
                reply(command, index, new byte[0]);
                break;
            case 0x40: // set mode
                mode = payload[0];
                reply(command, index, new byte[0]);
                break;
            default:
                break;
        }
    }

    /** What the host reads from the IN endpoint: the next frame, or -1 after the timeout. */
    int transmit(byte[] buffer, int length, int timeoutMs) {
        byte[] frame;
        try {
            // A timeout of 0 waits 1 ms here and then gives -1, whereas Android's bulkTransfer
            // takes 0 as waiting without limit.
            frame = toHost.poll(Math.max(timeoutMs, 1), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return -1;
        }
        if (frame == null) {
            return -1;
        }
        int n = Math.min(length, frame.length);
        System.arraycopy(frame, 0, buffer, 0, n);
        return n;
    }

    /** Queues a frame for the host to read. */
    public void reply(byte command, byte index, byte[] payload) {
        byte[] frame = new byte[3 + payload.length];
        frame[0] = command;
        frame[1] = index;
        frame[2] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 3, payload.length);
        toHost.add(frame);
    }

    // ---- RF side: async remote reports ----

    /**
     * Sends a ToT packet as async remote reports: a start fragment (0x41) and continuations
     * (0x42), each with the number of fragments still to come and its data size. The message they
     * make up has one byte before the packet.
     */
    public void sendPacket(byte[] packet) {
        byte[] message = new byte[packet.length + 1];
        System.arraycopy(packet, 0, message, 1, packet.length);
        if (subchannel) {
            message[1] |= (byte) 0x80;
        }
        lastMessage = message;
        sendMessage(message);
    }

    private void sendMessage(byte[] message) {
        int fragments = Math.max(1, (message.length + FRAGMENT_DATA - 1) / FRAGMENT_DATA);
        for (int i = 0; i < fragments; i++) {
            int from = i * FRAGMENT_DATA;
            int size = Math.min(FRAGMENT_DATA, message.length - from);
            byte[] payload = new byte[3 + size];
            payload[0] = (byte) (i == 0 ? 0x41 : 0x42);
            payload[1] = (byte) (fragments - 1 - i);
            payload[2] = (byte) size;
            System.arraycopy(message, from, payload, 3, size);
            reply((byte) 0xE1, (byte) 0, payload);
        }
    }

    /** From now on packets are wrapped (0x7F) as from this reporter, numbered from 0. */
    public void wrapAs(int reporterId) {
        reporter = reporterId;
        packetNumber = 0;
    }

    /** Sends the last message again, as its copy when it was wrapped. */
    public void repeatLast() {
        byte[] copy = lastMessage.clone();
        if (reporter != null) {
            copy[7] &= 0x7F;
        }
        sendMessage(copy);
    }

    private void send(byte[] packet) {
        if (reporter != null) {
            byte[] wrapped = new byte[packet.length + 7];
            wrapped[0] = 0x7F;
            wrapped[1] = packet[0];
            for (int i = 0; i < 4; i++) {
                wrapped[2 + i] = (byte) (reporter >> (8 * i));
            }
            wrapped[6] = (byte) (0x80 | (packetNumber++ & 0x3F));
            System.arraycopy(packet, 0, wrapped, 7, packet.length);
            packet = wrapped;
        }
        sendPacket(packet);
    }

    /** Adds or replaces a language channel of the channel list. */
    public void addLanguageChannel(int number, String langCode, String sourceType) {
        languageChannels.put(number, new String[] {langCode, sourceType});
    }

    /** Channel info (12): for each channel its number, length and "language\nflags\nsource". */
    public void sendChannelList() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(12);
        for (Map.Entry<Integer, String[]> entry : languageChannels.entrySet()) {
            byte[] info = (entry.getValue()[0] + "\n1\n" + entry.getValue()[1]).getBytes(StandardCharsets.UTF_8);
            out.write(entry.getKey());
            out.write(info.length);
            out.write(info, 0, info.length);
        }
        out.write(';');
        send(out.toByteArray());
    }

    /** Appends text to a channel's title. */
    public void appendTitle(int channelNumber, String text) {
        title(channelNumber).append(text);
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        byte[] packet = new byte[5 + bytes.length];
        packet[0] = (byte) (50 + channelNumber);
        packet[4] = 0x02; // append only: no diff header
        System.arraycopy(bytes, 0, packet, 5, bytes.length);
        send(packet);
    }

    /**
     * Edits a channel's title at posFromEnd characters from its end: removes removeCount
     * characters there and inserts text, with the checksum of the title from there to the end.
     */
    public void editTitle(int channelNumber, int posFromEnd, int removeCount, String text) {
        StringBuilder title = title(channelNumber);
        int pos = title.length() - posFromEnd;
        sendDiff(channelNumber, posFromEnd, removeCount, checksum(title.substring(pos)), text);
        title.replace(pos, Math.min(title.length(), pos + removeCount), text);
    }

    /** A title diff with the checksum as given. */
    public void sendDiff(int channelNumber, int posFromEnd, int removeCount, int checksum, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        byte[] packet = new byte[11 + bytes.length];
        packet[0] = (byte) (50 + channelNumber);
        int[] header = {posFromEnd, removeCount, checksum};
        for (int i = 0; i < 3; i++) {
            packet[5 + 2 * i] = (byte) header[i];
            packet[6 + 2 * i] = (byte) (header[i] >> 8);
        }
        System.arraycopy(bytes, 0, packet, 11, bytes.length);
        send(packet);
    }

    /** The 16-bit sum of the characters, paragraph separators counting as line feeds. */
    public static int checksum(String tail) {
        int sum = 0;
        for (char c : tail.toCharArray()) {
            sum += c == 0x2029 ? 0x0A : c == 0x2060 ? 0xAD : c;
        }
        return sum & 0xFFFF;
    }

    /** The title of a channel as the stick has sent it. */
    public String titleText(int channelNumber) {
        return title(channelNumber).toString();
    }

    private StringBuilder title(int channelNumber) {
        return titles.computeIfAbsent(channelNumber, k -> new StringBuilder());
    }

    /** Command (1): the command byte and its first argument. */
    public void sendCommand(int command, int arg0) {
        send(new byte[] {1, (byte) command, (byte) arg0, 0, 0, 0});
    }

    /** Status (2). */
    public void sendStatus() {
        send(new byte[] {2, 0});
    }

    /** Version info (11): major, minor, revision and build, little-endian. */
    public void sendVersionInfo(int major, int minor, int revision, long build) {
        send(new byte[] {11, (byte) major, (byte) (major >> 8), (byte) minor, (byte) (minor >> 8),
                (byte) revision, (byte) (revision >> 8), (byte) build, (byte) (build >> 8),
                (byte) (build >> 16), (byte) (build >> 24)});
    }
}
