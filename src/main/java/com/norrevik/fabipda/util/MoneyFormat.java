/*
 * Formats and parses money amounts for the store's currency with two shared DecimalFormat
 * instances fixed to US symbols, so commas group digits and a dot marks decimals. initFormats must
 * run before any method that uses currencyFormat or preciseFormat, since both fields start null.
 * It reads the store currency once, so a currency change needs another initFormats call to update
 * the digit count, while the symbol methods read the currency on every call. The aliases at the
 * end forward to the main methods.
 */
package com.norrevik.fabipda.util;

import com.norrevik.fabipda.app.App;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

public class MoneyFormat {

    private static DecimalFormat currencyFormat;
    private static DecimalFormat preciseFormat;

    /**
     * Thresholds for formatShort, keyed by the power of 1000 each suffix stands for; floorEntry
     * picks the largest key not above the amount.
     */
    private static final NavigableMap<Double, String> unitSuffixes = new TreeMap<>();

    static {
        unitSuffixes.put(1_000.0, "K");
        unitSuffixes.put(1_000_000.0, "M");
        unitSuffixes.put(1_000_000_000.0, "B");
        unitSuffixes.put(1_000_000_000_000.0, "T");
        unitSuffixes.put(1_000_000_000_000_000.0, "P");
        unitSuffixes.put(1_000_000_000_000_000_000.0, "E");
    }

    /**
     * Whole values print without a fraction, e.g. 12.0 gives "12"; other values use Double's text,
     * e.g. "12.5".
     */
    public static String formatPlain(double number) {
        if (number == (long) number)
            return String.format("%d",(long)number);
        else
            return String.format("%s",number);
    }

    /**
     * Most listed currencies get their symbol and a space in front; any code not listed gets " ₫"
     * after the number. currencySymbol holds the same symbols for parsing.
     */
    public static String formatCurrency(double number) {
        return switch (currentCurrency()) {
            case "USD", "HKD", "AUD", "CAD", "SGD", "TWD" ->
                    "$ " + currencyFormat.format(number);
            case "JPY", "CNY" ->
                    "¥ " + currencyFormat.format(number);
            case "EUR" ->
                    "€ " + currencyFormat.format(number);
            case "KRW" ->
                    "₩ " + currencyFormat.format(number);
            case "GBP" ->
                    "£ " + currencyFormat.format(number);
            case "INR" ->
                    "₹ " + currencyFormat.format(number);
            case "RUB" ->
                    "₽ " + currencyFormat.format(number);
            case "THB" ->
                    "฿ " + currencyFormat.format(number);
            case "KHR" ->
                    "៛ " + currencyFormat.format(number);
            case "MMK" ->
                    "K " + currencyFormat.format(number);
            case "LAK" ->
                    "₭  " + currencyFormat.format(number);
            case "IDR" ->
                    "Rp " + currencyFormat.format(number);
            case "MYR" ->
                    "RM " + currencyFormat.format(number);
            case "PHP" ->
                    "₱ " + currencyFormat.format(number);
            case "CHF" ->
                    "₣ " + currencyFormat.format(number);
            case "CZK" ->
                    "Kč " + currencyFormat.format(number);
            case "HUF" ->
                    "Ft " + currencyFormat.format(number);
            default ->
                    currencyFormat.format(number) + " ₫";
        };
    }

    public static String formatPrecise(double number) {
        return preciseFormat.format(number);
    }

    /**
     * Negative amounts are not shortened but go to formatCurrency with the symbol, and amounts
     * under 1000 print plainly. Otherwise 1500 gives "1.5K", 2000 gives "2K", 1250 gives "1.25K"
     * and 1234 stays "1234".
     */
    public static String formatShort(double number) {
        if (number == Long.MIN_VALUE) return formatCurrency(Long.MIN_VALUE);
        if (number < 0) return "-" + formatCurrency(-number);
        if (number < 1000) return formatPlain(number);

        Map.Entry<Double, String> e = unitSuffixes.floorEntry(number);
        Double divideBy = e.getKey();
        String suffix = e.getValue();

        StringBuilder res = new StringBuilder();
        // values whose integer part is not a multiple of ten are not shortened
        if ((long) number / 10.0 != (long) number / 10) {
            return formatPlain(number);
        } else if ((long) (number / (divideBy / 10)) / 10.0 != (long) (number / (divideBy / 10)) / 10) {
            double numberTmp = number / (divideBy / 10);
            res.append(roundTo(numberTmp / 10, 5));
        } else {
            double numberTmp = number / (divideBy / 10);
            res.append((long) numberTmp / 10);
        }
        return res.append(suffix).toString();
    }

    public static String currentCurrency() {
        return App.getInstance().getDataStore().getCurrency();
    }

    /**
     * Strips grouping commas and the current symbol before parsing; any failure, including null
     * input, returns 0 with no trace.
     */
    public static double parseCurrency(String number) {
        double value = 0;
        try {
            String cleanString = number.replace("" + currencyFormat.getDecimalFormatSymbols().getGroupingSeparator(), "")
                    .replace(currencySymbol(), "");
            value = currencyFormat.parse(cleanString).doubleValue();
        } catch (Exception ignored) {

        }
        return value;
    }

    /**
     * Only grouping commas are removed; on failure the stack trace is printed and 0 returned.
     */
    public static double parsePrecise(String number) {
        double value = 0;
        try {
            String cleanString = number.replace(String.valueOf(preciseFormat.getDecimalFormatSymbols().getGroupingSeparator()), "");
            value = preciseFormat.parse(cleanString).doubleValue();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return value;
    }

    public static String decimalSeparator() {
        return "" + currencyFormat.getDecimalFormatSymbols().getDecimalSeparator();
    }

    /**
     * Listed currencies allow two decimals and all others none; initFormats copies this count into
     * currencyFormat.
     */
    public static int currencyDigits() {
        return switch (currentCurrency()) {
            case "USD", "AUD", "CAD", "PHP", "MYR", "CHF", "EUR", "GBP", "CZK", "RUB", "CNY" -> 2;
            default -> 0;
        };
    }

    public static String formatNumber(double number) {
        return currencyFormat.format(number);
    }

    public static String formatPreciseNumber(double number) {
        return preciseFormat.format(number);
    }

    public static String currencySymbol() {
        return switch (currentCurrency()) {
            case "USD", "HKD", "AUD", "CAD", "SGD", "TWD" ->
                    "$";
            case "JPY", "CNY" ->
                    "¥";
            case "EUR" ->
                    "€";
            case "KRW" ->
                    "₩";
            case "GBP" ->
                    "£";
            case "INR" ->
                    "₹";
            case "RUB" ->
                    "₽";
            case "THB" ->
                    "฿";
            case "KHR" ->
                    "៛";
            case "MMK" ->
                    "K";
            case "LAK" ->
                    "₭";
            case "IDR" ->
                    "Rp";
            case "MYR" ->
                    "RM";
            case "PHP" ->
                    "₱";
            case "CHF" ->
                    "₣";
            case "CZK" ->
                    "Kč";
            case "HUF" ->
                    "Ft";
            default -> "₫";
        };
    }

    public static void initFormats() {
        Locale locale = new Locale("en", "US");
        currencyFormat = (DecimalFormat) NumberFormat.getNumberInstance(locale);
        // The pattern allows two decimals, but setMaximumFractionDigits then sets the currency's
        // count, so with 0 digits 1234.56 formats as "1,235".
        currencyFormat.applyPattern("#,###.##");
        currencyFormat.setMaximumFractionDigits(currencyDigits());
        preciseFormat = (DecimalFormat) NumberFormat.getNumberInstance(locale);
        preciseFormat.applyPattern("#,###.##");
        // preciseFormat keeps up to four decimals whatever the currency.
        preciseFormat.setMaximumFractionDigits(4);
    }

    public static boolean hasFractionDigits() {
        return currencyFormat.getMaximumFractionDigits() > 0;
    }

    /**
     * With US symbols this removes the commas, e.g. 1234567 gives "1234567" when the currency has
     * no decimals.
     */
    public static String formatWithoutGrouping(double value) {
        String formatted = formatNumber(value);
        return formatted.replace("" + currencyFormat.getDecimalFormatSymbols().getGroupingSeparator(), "");
    }

    /**
     * Rounds half up at the currency's decimal count, e.g. with two digits 0.125 scales to 12.5,
     * rounds to 13 and returns 0.13.
     */
    public static double roundToCurrencyDigits(double value) {
        long multiplier = (long) Math.pow(10, currencyFormat.getMaximumFractionDigits());
        return (double) Math.round(value * multiplier) / multiplier;
    }

    /**
     * Negative places throw; e.g. roundTo(1.25, 1) scales to 12.5, rounds to 13 and returns 1.3.
     */
    public static double roundTo(double value, int decimalPlaces) {
        if (decimalPlaces < 0) throw new IllegalArgumentException();
        long factor = (long) Math.pow(10, decimalPlaces);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

    // Other names used by the screens and the sale model.

    public static String format(double number) {
        return formatCurrency(number);
    }

    public static double parse(String number) {
        return parseCurrency(number);
    }

    public static double parseNumber(String number) {
        return parsePrecise(number);
    }

    public static double round(double value) {
        return roundToCurrencyDigits(value);
    }

    public static double roundMoney(double value) {
        return roundToCurrencyDigits(value);
    }

    public static String formatCompact(double number) {
        return formatShort(number);
    }
}
