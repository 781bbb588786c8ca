package com.norrevik.fabipda.util;

import android.text.TextUtils;

import java.text.Normalizer;
import java.util.Locale;

/**
 * Short forms of names: the avatar initials of a person and the lower-case initials used to find
 * an item by typing the first letters of its words.
 */
public class NameInitials {

    /**
     * First letters of the first and last words, upper case: "Nguyen Van An" gives "NA", a single
     * word gives its first letter and an empty name gives "".
     */
    public static String getInitials(String name) {
        if (TextUtils.isEmpty(name) || name.trim().isEmpty()) {
            return "";
        }
        String[] words = name.trim().split("\\s+");
        String initials = words[0].substring(0, 1);
        if (words.length > 1) {
            initials += words[words.length - 1].substring(0, 1);
        }
        return initials.toUpperCase(Locale.getDefault());
    }

    /**
     * First letter of every word without accents, lower case: "Cà phê sữa" gives "cps".
     */
    public static String getLowerInitials(String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        String plain = Normalizer.normalize(name, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .replace('đ', 'd').replace('Đ', 'D');
        StringBuilder initials = new StringBuilder();
        for (String word : plain.trim().split("\\s+")) {
            if (!word.isEmpty()) {
                initials.append(word.charAt(0));
            }
        }
        return initials.toString().toLowerCase(Locale.ROOT);
    }
}
