/*
 * Tests whether a string has content; null, "" and the literal text "null" all count as absent.
 */
package com.norrevik.fabipda.util;

/**
 * String helper utilities.
 */
public class StringUtils {
    public static boolean isPresent(String value) {
        return value != null && !value.equals("") && !"null".equals(value);
    }
}
