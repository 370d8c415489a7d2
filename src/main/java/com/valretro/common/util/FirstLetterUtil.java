/*
 * Picks the alphabetical index letter for a name, mapping a leading level-1 hanzi to its pinyin
 * initial through GB2312 code ranges.
 */
package com.valretro.common.util;

import java.nio.charset.Charset;

public class FirstLetterUtil {

    // First GB2312 code of each pinyin initial among the level-1 hanzi, which GB2312 orders by
    // pinyin; the last entry is the end of level 1. No hanzi start with i, u or v.
    private static final int[] CODES = {0xB0A1, 0xB0C5, 0xB2C1, 0xB4EE, 0xB6EA, 0xB7A2, 0xB8C1, 0xB9FE, 0xBBF7,
            0xBFA6, 0xC0AC, 0xC2E8, 0xC4C3, 0xC5B6, 0xC5BE, 0xC6DA, 0xC8BB, 0xC8F6, 0xCBFA, 0xCDDA, 0xCEF4, 0xD1B9,
            0xD4D1, 0xD7FA};
    private static final String LETTERS = "ABCDEFGHJKLMNOPQRSTWXYZ";

    /**
     * Upper-case index letter of the first character: the letter itself for latin, the pinyin
     * initial for a level-1 hanzi (e.g. "张三" gives "Z"), and "#" for anything else.
     */
    public static String getFirstLetter(String text) {
        if (text == null || text.isEmpty()) return "#";
        char c = text.charAt(0);
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
            return String.valueOf(Character.toUpperCase(c));
        }
        // A character outside GB2312 does not encode to two bytes, so it falls through to "#".
        byte[] b = String.valueOf(c).getBytes(Charset.forName("GB2312"));
        if (b.length == 2) {
            // Masking with 0xff stops the signed high byte from sign-extending; the two bytes form
            // one big-endian code.
            int code = ((b[0] & 0xff) << 8) | (b[1] & 0xff);
            for (int i = 0; i < LETTERS.length(); i++) {
                // Entries i and i + 1 bound the range of LETTERS[i], so 23 letters need 24 codes;
                // codes outside every range, such as level-2 hanzi or symbols, give "#".
                if (code >= CODES[i] && code < CODES[i + 1]) {
                    return String.valueOf(LETTERS.charAt(i));
                }
            }
        }
        return "#";
    }
}
