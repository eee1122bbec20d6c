package me.papa.thirdparty.pinyin4j;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Names in pinyin, for sorting and searching contacts by sound: "张三" gives "zhangsan" in full
 * and "zs" as initials. Each Chinese character takes its first reading; other characters stay as
 * they are, lowercased. Null gives "".
 */
public class PinYin {
    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    private static String convert(String text, boolean initialsOnly) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length() * 3);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String[] readings = null;
            try {
                readings = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                // the format above is a valid combination
            }
            if (readings != null && readings.length > 0 && readings[0].length() > 0) {
                sb.append(initialsOnly ? readings[0].substring(0, 1) : readings[0]);
            } else {
                sb.append(Character.toLowerCase(c));
            }
        }
        return sb.toString();
    }

    public static String getPinYin(String text) {
        return convert(text, false);
    }

    public static String getPinYinHeadChar(String text) {
        return convert(text, true);
    }

    public static String toPinyin(String text) {
        return convert(text, false);
    }

    public static String toPinyinAbbreviation(String text) {
        return convert(text, true);
    }
}
