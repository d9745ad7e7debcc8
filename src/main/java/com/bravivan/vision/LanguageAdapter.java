/*
 * List adapter over a map of TotChannel entries keyed by row position. Each row shows the channel
 * number, the display name that LanguageManager gives for the language code, and the language's
 * flag from assets. A row is highlighted when it is at selectedPosition or is the row chosen by
 * getPreferredChannelPosition. Drawing a highlighted row also puts its flag on the activity's
 * btn_languages button and stores its channel number in selectedChannelNumber.
 */
package com.bravivan.vision;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class LanguageAdapter extends BaseAdapter {
    Activity activity;
    Context context;
    /**
     * Rows are looked up with their position as the key, so entries must sit under keys 0 to
     * size-1; a missing key makes getItem return null.
     */
    Map<Integer, TotChannel> languageList;
    LanguageManager lang;
    public int selectedChannelNumber;
    public int selectedPosition;
    public TotChannel preferredChannel;
    /**
     * Static, so each construction replaces the inflater used by every instance.
     */
    private static LayoutInflater inflater = null;

    public LanguageAdapter(Activity activity, Context context, LanguageManager lang,
                           Map<Integer, TotChannel> languageList) {
        this.activity = activity;
        this.context = context;
        this.lang = lang;
        this.languageList = languageList;
        this.selectedPosition = 0;
        this.preferredChannel = new TotChannel();
        this.selectedChannelNumber = 0;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return languageList.size();
    }

    @Override
    public Object getItem(int position) {
        return languageList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public String getLangCode(int position) {
        return languageList.get(position).langCode;
    }

    static class ViewHolder {
        TextView channelName;
        ImageView flagImage;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder = new ViewHolder();

        View rowView = inflater.inflate(R.layout.widget_languagelist, parent, false);
        rowView.setBackgroundColor(context.getResources().getColor(R.color.dark));
        holder.channelName = (TextView) rowView.findViewById(R.id.firstLine);
        holder.flagImage = (ImageView) rowView.findViewById(R.id.flag);

        String flagResource = lang.getFlagResource(languageList.get(position).langCode, true, false);
        Bitmap flagBitmap = getBitmapFromAsset(flagResource);

        holder.channelName.setText(languageList.get(position).channelNumber + ") " +
                lang.getLangString(languageList.get(position).langCode));
        holder.flagImage.setImageBitmap(flagBitmap);

        // While preferredChannel.channelNumber is 0, the preferred position is 0, so row 0 stays
        // highlighted too. When two rows qualify, the one drawn last sets the button image and
        // selectedChannelNumber.
        if (selectedPosition == position || getPreferredChannelPosition() == position) {
            rowView.setBackgroundColor(context.getResources().getColor(R.color.highlight));
            ((ImageButton) activity.findViewById(R.id.btn_languages)).setImageBitmap(flagBitmap);
            selectedChannelNumber = languageList.get(position).channelNumber;
        }

        return rowView;
    }

    /**
     * Ranks matches to preferredChannel and skips null entries. An entry equal in language, source
     * type and channel number is returned at once. Otherwise the first language-and-source match
     * is returned, then the first language-only match, and -1 if nothing matches. A channelNumber
     * of 0 returns 0 without searching.
     */
    public int getPreferredChannelPosition() {
        if (preferredChannel.channelNumber != 0) {
            int i = 0, retVal = -1;
            boolean gotLangCodeMatch = false, gotLangCodeSourcetypeMatch = false;
            while (i < languageList.size()) {
                TotChannel entry = languageList.get(i);
                if (entry != null) {
                    if (preferredChannel.langCode.equals(entry.langCode) && !gotLangCodeMatch &&
                            !gotLangCodeSourcetypeMatch) {
                        retVal = i;
                        gotLangCodeMatch = true;
                    }
                    // Example: preferred eng/S/5 over entries 0 = eng/T/1 and 1 = eng/S/3 sets
                    // retVal to 0 on the language match, then to 1 on the language-and-source
                    // match. Nothing matches all three fields, so 1 is returned.
                    if (preferredChannel.langCode.equals(entry.langCode) &&
                            preferredChannel.sourceType.equals(entry.sourceType) &&
                            !gotLangCodeSourcetypeMatch) {
                        retVal = i;
                        gotLangCodeSourcetypeMatch = true;
                    }
                    if (preferredChannel.langCode.equals(entry.langCode) &&
                            preferredChannel.sourceType.equals(entry.sourceType) &&
                            preferredChannel.channelNumber == entry.channelNumber) {
                        return i;
                    }
                }
                ++i;
            }
            return retVal;
        }
        return 0;
    }

    /**
     * A missing asset leaves the 1x1 placeholder instead of null.
     */
    public Bitmap getBitmapFromAsset(String strName) {
        AssetManager assetManager = context.getAssets();
        InputStream istr;
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
        try {
            istr = assetManager.open(strName);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }
}
