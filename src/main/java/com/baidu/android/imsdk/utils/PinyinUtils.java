/*
 * Converts a string to pinyin one char at a time with pinyin4j, so Chinese names can be ordered
 * and searched as Latin text. Characters with no reading pass through unchanged.
 */
package com.baidu.android.imsdk.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Pinyin of names, the key names are sorted and indexed by.
 */
public class PinyinUtils {

    /** Each Chinese character becomes its first reading, lower case without tone; other characters stay. Never null. */
    public static String getPingYin(String src) {
        if (null == src) {
            return "";
        }
        // The format is rebuilt on every call: lower case, tones dropped, and ü written as v. That
        // gives plain ASCII letters for every Chinese character.
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        StringBuilder sb = new StringBuilder();
        for (char c : src.toCharArray()) {
            String[] readings = null;
            try {
                readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                // not reached with the format above
            }
            // A character with several readings keeps only the first one pinyin4j lists. A null
            // array, which pinyin4j gives for non-Chinese characters, or an empty array falls back
            // to the character itself, so "A1" comes back as "A1".
            sb.append(null != readings && readings.length > 0 ? readings[0] : String.valueOf(c));
        }
        return sb.toString();
    }
}
