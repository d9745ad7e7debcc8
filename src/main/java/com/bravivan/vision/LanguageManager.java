/*
 * Loads a language table from a raw JSON resource and answers lookups on it: display names for
 * three-letter codes, two-to-three-letter code conversion, and flag asset paths and bitmaps. The
 * constructor reads and parses the resource at once, filling iso_codes_1_2 and languagesMap for
 * every later method. It also captures the OS locale's language at that point, so later locale
 * changes are not seen.
 */
package com.bravivan.vision;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LanguageManager {

    private static final String TAG = "LanguageManager";
    public static final String DEFAULT_LANG_CODE = "eng";
    /**
     * Maps each three-letter code to that language's JSON object; getLangString reads names in it
     * under three-letter codes, and getFlagResource reads its "FLAG" entry.
     */
    public Map<String, LinkedTreeMap> languagesMap;
    public Map<String, String> iso_codes_1_2;
    public Context context;
    String osLang;

    public LanguageManager(final Context context, int resourceId) {
        this.languagesMap = new HashMap<>();
        this.iso_codes_1_2 = new HashMap<>();
        this.context = context;
        osLang = Locale.getDefault().getLanguage();
        String json = loadJson(resourceId);
        parseJson(json);
    }

    public String loadJson(int resourceId) {
        InputStream inputStream =
                context.getResources().openRawResource(resourceId);
        StringBuilder builder = new StringBuilder();
        String jsonStr = "";

        try {
            BufferedReader in =
                    new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String line = in.readLine();
            while (line != null) {
                builder.append(line);
                line = in.readLine();
            }
            // jsonStr is only set after a full read, so a read error returns an empty string
            // instead of a partial document.
            jsonStr = builder.toString();
            in.close();
            builder.setLength(0);
        } catch (IOException e) {
            Log.e(TAG, "Error while reading  " + inputStream.toString() + ": " + e.toString());
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException ee) {
                Log.e(TAG, ee.getLocalizedMessage());
            }
        }
        return jsonStr;
    }

    public void parseJson(String json) {
        JsonParser parser = new JsonParser();
        JsonElement element = parser.parse(json);
        // The root must be an object holding an "ISO639-2" object. A non-object root leaves both
        // maps empty, and a missing "ISO639-2" member makes the loop fail on null.
        if (element.isJsonObject()) {
            JsonObject root = element.getAsJsonObject();
            JsonObject langs = root.getAsJsonObject("ISO639-2");
            for (Map.Entry<String, JsonElement> lang : langs.entrySet()) {
                String iso_639_2 = lang.getKey();
                // Each entry needs an "ISO639-1" string; if two entries share one, the later entry
                // wins in iso_codes_1_2.
                String iso_639_1 = lang.getValue().getAsJsonObject().get("ISO639-1").getAsString();
                iso_codes_1_2.put(iso_639_1, iso_639_2);
            }
            // Gson turns each nested object of an Object-typed map into a LinkedTreeMap, which
            // languagesMap's value type relies on.
            Type type = new TypeToken<HashMap<String, Object>>() {
            }.getType();
            Gson gson = new Gson();
            languagesMap = gson.fromJson(langs, type);
        }
    }

    public String iso639_1To2(String iso639_1) {
        if (iso_codes_1_2.get(iso639_1) != null)
            return iso_codes_1_2.get(iso639_1);
        return "";
    }

    /**
     * Null gives an empty string, and an empty code gives the lang_info_will_appear string. A
     * three-letter code is looked up in the table, and a code of any other length comes back
     * unchanged.
     */
    public String getLangString(String langCode) {
        String thisLangName, osLangName, defaultLangName;
        if (langCode == null) {
            return "";
        } else if ("".equals(langCode)) {
            return context.getResources().getString(R.string.lang_info_will_appear);
        } else if (langCode.length() == 3) {
            Log.d(TAG, "looking for language: " + langCode);
            if (languagesMap.containsKey(langCode)) {
                LinkedTreeMap thisLanguage = languagesMap.get(langCode);
                // Each listed language must hold a name under its own code and under "eng", or
                // toString on null throws.
                thisLangName = thisLanguage.get(langCode).toString();
                Log.d(TAG, "thisLangName: " + thisLangName);
                // The OS locale's two-letter code is converted to find the language's name in the
                // OS language. An OS language that the table lacks falls back to the own name.
                Object osName = thisLanguage.get(iso639_1To2(osLang));
                osLangName = osName != null ? osName.toString() : thisLangName;
                Log.d(TAG, "osLangName: " + osLangName);
                defaultLangName = thisLanguage.get(DEFAULT_LANG_CODE).toString();
                Log.d(TAG, "defaultLangName: " + defaultLangName);
                // Joins the English, OS-language and own names, dropping repeats. If the table
                // gives French, Französisch and français for fra, a German OS yields "French /
                // Französisch / français", and an English OS yields "French / français".
                String result = defaultLangName;
                if (!osLangName.equals(defaultLangName)) {
                    result = defaultLangName + " / " + osLangName;
                }
                if (!thisLangName.equals(defaultLangName) && !thisLangName.equals(osLangName)) {
                    result = result + " / " + thisLangName;
                }
                return result;
            } else {
                Log.d(TAG, "iso639_2: " + langCode);
                return "unknown: " + langCode;
            }
        }
        return langCode;
    }

    /**
     * Returns the asset path under flags/. An unknown code gives the opaque or transparent unknown
     * flag when returnUnknown is set, and just "flags/" otherwise.
     */
    public String getFlagResource(String langCode, boolean returnUnknown, boolean returnUnknownTransparent) {
        String filename = "";
        if (languagesMap.containsKey(langCode)) {
            filename = languagesMap.get(langCode).get("FLAG").toString();
        }
        if (filename.isEmpty() && returnUnknown) {
            if (returnUnknownTransparent) {
                filename = "100px-TRANSPARENT_UNKNOWN_flag.png";
            } else {
                filename = "100px-UNKNOWN_flag.png";
            }
        }
        return "flags/" + filename;
    }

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

    /**
     * Codes missing from the table always fall back to the opaque unknown flag.
     */
    public Bitmap getFlagBitmap(String langCode) {
        return getBitmapFromAsset(getFlagResource(langCode, true, false));
    }

}
