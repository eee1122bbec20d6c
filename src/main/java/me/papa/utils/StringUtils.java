/*
 * Null-tolerant string helpers: comparison, trimming that also removes Unicode space characters,
 * emoji removal by code point, wrapping as a Spannable and escaping for JavaScript string
 * literals. Each method is static and keeps no state.
 */
package me.papa.utils;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;

public class StringUtils {

    /**
     * Null-safe comparison: two nulls are equal, null and "" are not.
     */
    public static boolean equals(CharSequence a, CharSequence b) {
        return TextUtils.equals(a, b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        // Two nulls match; a non-null a against a null b fails inside equalsIgnoreCase.
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /**
     * Drops leading and trailing white space, the ideographic space U+3000 and no-break spaces
     * included. Null gives null.
     */
    public static String trim(String s) {
        if (s == null) {
            return null;
        }
        int start = 0;
        int end = s.length();
        while (start < end && isBlank(s.charAt(start))) {
            start++;
        }
        // end > start keeps the second scan from passing the first, so an all-blank string gives
        // "".
        while (end > start && isBlank(s.charAt(end - 1))) {
            end--;
        }
        return s.substring(start, end);
    }

    private static boolean isBlank(char c) {
        // isWhitespace leaves out no-break spaces; isSpaceChar adds them.
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }

    public static CharSequence nullToEmpty(CharSequence s) {
        return s == null ? "" : s;
    }

    /**
     * Removes emoji: pictographs outside the basic plane, the symbol and dingbat blocks, variation
     * selectors, joiners and keycap marks. Other text, CJK included, is kept. Null gives "".
     */
    public static CharSequence stripEmoji(CharSequence text) {
        if (text == null) {
            return "";
        }
        // The builder is made only at the first emoji, seeded with the text before it. With no
        // emoji found, the same CharSequence, spans and all, is returned unchanged.
        StringBuilder sb = null;
        int length = text.length();
        for (int i = 0; i < length; ) {
            // Stepping by code point keeps both halves of a surrogate pair together. For "a",
            // U+1F600, "b", the emoji covers indices 1 to 2 and is skipped, and the result is
            // "ab".
            int codePoint = Character.codePointAt(text, i);
            int count = Character.charCount(codePoint);
            if (isEmoji(codePoint)) {
                if (sb == null) {
                    sb = new StringBuilder(length);
                    sb.append(text, 0, i);
                }
            } else if (sb != null) {
                sb.append(text, i, i + count);
            }
            i += count;
        }
        return sb == null ? text : sb.toString();
    }

    private static boolean isEmoji(int codePoint) {
        return (codePoint >= 0x1F000 && codePoint <= 0x1FAFF)
                || (codePoint >= 0x2600 && codePoint <= 0x27BF)
                || (codePoint >= 0x2B00 && codePoint <= 0x2BFF)
                || (codePoint >= 0xFE00 && codePoint <= 0xFE0F)
                || (codePoint >= 0xE0020 && codePoint <= 0xE007F)
                || codePoint == 0x200D || codePoint == 0x20E3;
    }

    public static Spannable toSpannable(CharSequence text) {
        return new SpannableString(nullToEmpty(text));
    }

    /**
     * Escapes text for a single-quoted JavaScript string literal.
     */
    public static String escapeForJs(String s) {
        if (s == null) {
            return "";
        }
        // Eight extra chars is only a starting capacity; the builder grows as more escapes are
        // added.
        StringBuilder sb = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Each input character is handled once, so a backslash added by an escape is never
            // escaped again: it's becomes it\'s.
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\'':
                    sb.append("\\'");
                    break;
                case '"':
                    sb.append("\\\"");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

}
