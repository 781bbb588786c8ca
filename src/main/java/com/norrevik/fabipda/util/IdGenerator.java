/*
 * Builds short text identifiers from the clock, a device code and random characters. generateId
 * and generateLabel turn the current day of year, two-digit year, hour and minute into one number
 * and write it in base 36, then append five characters from randomString. printerName and
 * uniqueKey reuse these pieces.
 */
package com.norrevik.fabipda.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;

public class IdGenerator {

    private static String BASE36_DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final char[] DIGIT_CHARS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D',
            'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L',
            'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T',
            'U', 'V', 'W', 'X', 'Y', 'Z'
    };

    /**
     * Takes repeated remainders by 36, collecting digits least significant first and reversing at
     * the end, e.g. 100 gives 28 ('S') then 2, so "2S"; zero yields an empty string.
     */
    public static String toBase36(long number) {
        int radix = BASE36_DIGITS.length();
        StringBuilder sb = new StringBuilder();
        while (number != 0) {
            sb.append(BASE36_DIGITS.charAt((int) (number % radix)));
            number /= radix;
        }
        final String baseString = sb.reverse().toString();
        return baseString;
    }

    public static String generateId() {
        Calendar calendar = Calendar.getInstance();
        // An int plus the yy string makes this string concatenation, not a sum, so the unpadded
        // hour and minute are appended as text before the whole string is parsed as a long.
        Long base = Long.valueOf(calendar.get(Calendar.DAY_OF_YEAR) +
                new SimpleDateFormat("yy").format(Calendar.getInstance().getTime()) +
                calendar.get(Calendar.HOUR_OF_DAY) +
                calendar.get(Calendar.MINUTE));
        String hashCode = toBase36(base);
        return Utilities.getDeviceCode() + hashCode + randomString(5);
    }

    public static String generateLabel() {
        Calendar calendar = Calendar.getInstance();
        Long base = Long.valueOf(calendar.get(Calendar.DAY_OF_YEAR) +
                new SimpleDateFormat("yy").format(Calendar.getInstance().getTime()) +
                calendar.get(Calendar.HOUR_OF_DAY) +
                calendar.get(Calendar.MINUTE));
        String hashCode = toBase36(base);
        return Utilities.getDeviceCode() + "_" + hashCode + randomString(5);
    }

    public synchronized static String randomString(int length) {
        return randomStringFrom(length, DIGIT_CHARS);
    }

    public synchronized static String randomStringFrom(int length, char[] digits) {
        String partialId = encodeBits(System.currentTimeMillis(), 5, digits);
        final Random random = new Random();
        partialId += digits[random.nextInt(digits.length)];
        partialId += digits[random.nextInt(digits.length)];
        // The time digits plus two random characters are fitted to length; when too long only the
        // last length characters stay, e.g. a millisecond count needing 41 bits gives 9 digits, 11
        // in all, so length 5 keeps three low time digits and both random ones.
        int diff = partialId.length() - length;
        if (diff < 0) {
            partialId = partialId.substring(0, Math.abs(diff)) + partialId;
        } else if (diff > 0) {
            partialId = partialId.substring(diff, partialId.length());
        }
        return partialId;
    }

    public static String printerName() {
        return "PRINTER_" + generateLabel();
    }

    public static String uniqueKey() {
        return randomString(5) + System.currentTimeMillis();
    }

    /**
     * Uses 5-bit digits here, so only the first 32 characters ('0' to 'V') appear; the unsigned
     * shift ends the loop for negative input, and the do-while writes one digit for zero.
     */
    private static String encodeBits(long bits, int bitsPerDigit, char[] digits) {
        final int numberOfDigits = 64;
        char[] buffer = new char[numberOfDigits];
        // fill in the digits from right to left
        long mask = (1 << bitsPerDigit) - 1;
        int writeIndex = numberOfDigits;
        do {
            buffer[--writeIndex] = digits[(int) (bits & mask)];
            bits >>>= bitsPerDigit;
        } while (bits != 0L);
        return new String(buffer, writeIndex, buffer.length - writeIndex);
    }
}
