/*
 * Holds a language code and a flag resource name given to the constructor; the iso639_1 field is
 * not set there.
 */
package com.bravivan.vision;

public class Language {
    public static final String TAG = "Language";
    public String langCode;
    public String iso639_1;
    public String flagResource;

    public Language(final String langCode, final String flagResource) {
        this.langCode = langCode;
        this.flagResource = flagResource;
    }

    public String getLanguageString() {
        return "";
    }
}
