/*
 * Robolectric tests of how LanguageManager, fed the raw language-names resource, turns codes into
 * display names under several default locales and into flag asset paths.
 */
package com.bravivan.vision;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LanguageManagerTest {

    static LanguageManager manager() {
        return new LanguageManager(RuntimeEnvironment.getApplication(), R.raw.languagenames);
    }

    @Test
    public void namesAreEnglishThePhonesAndTheLanguagesOwn() {
        LanguageManager english = manager();
        assertEquals("English", english.getLangString("eng"));
        assertEquals("German / Deutsch", english.getLangString("deu"));
        // An unknown three-letter code is labelled, a two-letter code comes back unchanged, null
        // gives an empty string, and an empty code gives the placeholder string.
        assertEquals("unknown: xyz", english.getLangString("xyz"));
        assertEquals("de", english.getLangString("de"));
        assertEquals("", english.getLangString(null));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.lang_info_will_appear),
                english.getLangString(""));

        Locale locale = Locale.getDefault();
        try {
            // With a French default, the phone-language name goes between the English and native
            // names; for French the two are equal and appear once, and the Italian default adds
            // nothing here.
            Locale.setDefault(Locale.FRENCH);
            assertEquals("German / allemand / Deutsch", manager().getLangString("deu"));
            assertEquals("French / français", manager().getLangString("fra"));
            Locale.setDefault(Locale.ITALIAN);
            assertEquals("German / Deutsch", manager().getLangString("deu"));
        } finally {
            // Restoring the default keeps the changed locale from reaching later tests in the same
            // JVM.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void flagsFallBackToTheUnknownFlags() {
        LanguageManager manager = manager();
        assertEquals("deu", manager.iso639_1To2("de"));
        assertEquals("", manager.iso639_1To2("xx"));
        // Paths are flags/100px-<code>_flag.png. An unknown code falls back to UNKNOWN, and an
        // empty code with the third argument true falls back to TRANSPARENT_UNKNOWN. A false
        // second argument leaves only the folder, and an unknown code's bitmap is 60 pixels high.
        assertEquals("flags/100px-deu_flag.png", manager.getFlagResource("deu", true, false));
        assertEquals("flags/100px-UNKNOWN_flag.png", manager.getFlagResource("xyz", true, false));
        assertEquals("flags/100px-TRANSPARENT_UNKNOWN_flag.png", manager.getFlagResource("", true, true));
        assertEquals("flags/", manager.getFlagResource("xyz", false, false));
        assertEquals(60, manager.getFlagBitmap("xyz").getHeight());
    }
}
