package me.papa.thirdparty.pinyin4j;

/**
 * Readings of Chinese characters, from pinyin4j.
 */
public class PinyinHelper {

    /**
     * The Hanyu pinyin readings of a character, each lowercase with its tone number ("zhong1");
     * null for a character that is not Chinese.
     */
    public static String[] toHanyuPinyinStringArray(char c) {
        return net.sourceforge.pinyin4j.PinyinHelper.toHanyuPinyinStringArray(c);
    }
}
