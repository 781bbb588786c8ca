/*
 * Stores the chosen UI language as a code under the KEYLANG preference and turns it back into an
 * index into LANGUAGE_CODES or a Locale. The setters go through saveLanguage and the getters read
 * the same key, so an index saved by setLanguage comes back from getCurrentLanguage.
 */
package com.norrevik.fabipda.util;

import com.norrevik.fabipda.app.App;

import java.util.Locale;

public class LanguageUtils {

    public static final String[] LANGUAGE_CODES = new String[] {"vi", "en", "ko", "cn"};

    public static void saveLanguage(int languageIndex) {
        // The index is used directly, so a value outside 0 to 3 throws
        // ArrayIndexOutOfBoundsException.
        App.getInstance().getPreferences().putString("KEYLANG", LANGUAGE_CODES[languageIndex]);
    }

    private static String
    languageCodeOf(Locale locale) {
        if (locale.getLanguage().equalsIgnoreCase("vi")) {
            return LANGUAGE_CODES[0];
        } else {
            return LANGUAGE_CODES[1];
        }
    }

    /**
     * The match ignores case; an unknown code falls back to 0, the same index a missing preference
     * yields through the "vi" default.
     */
    private static int languageIndex(String languageCode) {
        if (languageCode.equalsIgnoreCase(LanguageUtils.LANGUAGE_CODES[0])) {
            return 0;
        } else if (languageCode.equalsIgnoreCase(LanguageUtils.LANGUAGE_CODES[1])) {
            return 1;
        }else if (languageCode.equalsIgnoreCase(LanguageUtils.LANGUAGE_CODES[2])) {
            return 2;
        } else if (languageCode.equalsIgnoreCase(LanguageUtils.LANGUAGE_CODES[3])) {
            return 3;
        } else {
            return 0;
        }
    }

    public static int getSavedLanguageIndex () {
        String languageCode = App.getInstance().getPreferences().getString("KEYLANG", LANGUAGE_CODES[0]);
        return languageIndex(languageCode);
    }

    public static Locale getSavedLocale() {
        // languageCodeOf maps a vi locale to "vi", so "vi" is the default when nothing is saved.
        String defaultLang = languageCodeOf(new Locale("vi", countryOf("vi")));
        String language = App.getInstance().getPreferences().getString("KEYLANG", defaultLang);
        return new Locale(language, countryOf(language));
    }

    /**
     * The match is case-sensitive, unlike languageIndex: "ko" gives ko_KR in getSavedLocale, while
     * any code not listed, such as "en", gets "EN".
     */
    public static String countryOf(String language) {
        if (language.equals("vi")) {
            return "VI";
        } else if(language.equals("ko")){
            return "KR";
        }else if (language.equals("cn")){
            return "CN";
        } else {
            return "EN";
        }
    }


    public static void setLanguage(int languageIndex) {
        saveLanguage(languageIndex);
    }

    public static int getCurrentLanguage() {
        return getSavedLanguageIndex();
    }
}
