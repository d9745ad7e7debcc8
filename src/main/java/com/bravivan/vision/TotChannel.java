/*
 * Holds one channel's settings. pack and unpack convert the language code, two flags and the
 * source type to and from a newline-separated string; channelNumber, extraInfo and altText are not
 * part of it.
 */
package com.bravivan.vision;

public class TotChannel {
    public static final String TAG = "ToTChannel";
    public String langCode;
    public int channelNumber;
    public boolean active;
    public boolean verbatimSource;
    public String sourceType; //GT=Google translate, BT=Bing_translate, RI=Remote_Input, Lo=Local STT
    public String extraInfo;
    public String altText;

    public static String CHANNELSOURCE_TYPE__NONE = "no";
    public static String CHANNELSOURCE_TYPE__GOOGLETRANSLATE = "gt";
    public static String CHANNELSOURCE_TYPE__BINGTRANSLATE = "bt";
    public static String CHANNELSOURCE_TYPE__RI = "ri";
    public static String CHANNELSOURCE_TYPE__AUX = "aux";
    public static String CHANNELSOURCE_TYPE__LOCAL_STTR = "lo";
    public static String CHANNELSOURCE_TYPE__UNDEFINED = "";


    public TotChannel(){
        clear();
    }

    public void clear() {
        channelNumber=0;
        langCode="";
        active=false;
        sourceType = CHANNELSOURCE_TYPE__UNDEFINED;
        verbatimSource=false;
    }

    public String pack() {
        int flags = 0;
        if (active) flags |= 1;
        if (verbatimSource) flags |= 2;
        // Example: langCode "en", active and verbatimSource both set and sourceType "gt" give
        // "en\n3\ngt".
        return String.format("%1$s\n%2$d\n%3$s",langCode,flags,sourceType);
    }

    public void unpack(String packedChannel) {
        int flags = 0;
        int idxCount = 1;
        // Resets first, so missing fields keep their cleared values. split drops trailing empty
        // strings, so "en\n3\n" leaves sourceType undefined. A non-numeric flag field throws
        // NumberFormatException.
        clear();
        String[] packedArray = packedChannel.split("\n");
        langCode = packedArray[0];
        if (packedArray.length>idxCount) {
            flags = Integer.valueOf(packedArray[idxCount]);
            idxCount++;
        }
        sourceType = packedArray.length>idxCount ? packedArray[idxCount] : CHANNELSOURCE_TYPE__UNDEFINED;
        active = ((flags & 1) != 0);
        verbatimSource = ((flags & 2) != 0);
    }
}
