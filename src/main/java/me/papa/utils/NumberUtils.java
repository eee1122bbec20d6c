package me.papa.utils;

import android.text.TextUtils;

public class NumberUtils {

    /**
     * Text that is not a whole number, null included, gives 0.
     */
    public static int toInt(String s) {
        return toInt(s, 0);
    }

    public static int toInt(String s, int defaultValue) {
        if (TextUtils.isEmpty(s)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static int parseInt(String s) {
        return toInt(s, 0);
    }

    public static long toLong(String s) {
        if (TextUtils.isEmpty(s)) {
            return 0L;
        }
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * Counts under 1000 are shown as they are; from 1000 on in thousands with one decimal, a
     * trailing ".0" dropped: 999 gives "999", 1000 gives "1k", 1250 gives "1.2k".
     */
    public static String formatThousand(long count) {
        return format(count, 1000L, "k");
    }

    /**
     * Counts under 10000 are shown as they are; from 10000 on in units of ten thousand with one
     * decimal, a trailing ".0" dropped: 9999 gives "9999", 10000 gives "1万", 123456 gives "12.3万".
     */
    public static String formatTenthousand(long count) {
        return format(count, 10000L, "万");
    }

    private static String format(long count, long unit, String suffix) {
        if (count < unit) {
            return String.valueOf(count);
        }
        long tenths = count * 10 / unit;
        if (tenths % 10 == 0) {
            return (tenths / 10) + suffix;
        }
        return (tenths / 10) + "." + (tenths % 10) + suffix;
    }

    /**
     * Keeps the digits of a phone number and drops everything else: "+86 138-1234-5678" gives
     * "8613812345678". Null gives null.
     */
    public static String getPhoneNumbers(String number) {
        if (number == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(number.length());
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            if (c >= '0' && c <= '9') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Reads the 16-bit sample at offset, low byte first.
     */
    public static short readShortInLittleEndian(byte[] data, int offset) {
        return (short) ((data[offset] & 0xff) | (data[offset + 1] << 8));
    }
}
