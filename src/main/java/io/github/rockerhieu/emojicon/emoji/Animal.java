/*
 * Builds DATA at class load from code points 0x1F600 to 0x1F64F, keeping only those the default
 * Paint has a glyph for, so the contents vary with the device's fonts.
 */
package io.github.rockerhieu.emojicon.emoji;

import android.graphics.Paint;
import android.support.v4.graphics.PaintCompat;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Animal {
	private static List<Emojicon> list = new LinkedList<Emojicon>();
	/**
	 * Nothing in this class adds to map, so getEmojiconMap returns an empty map.
	 */
	private static Map<String, Integer> map = new HashMap<String, Integer>();

	public static Emojicon[] DATA;
	static {
		Paint paint = new Paint();
		// 笑脸
		for (int i = 0x1F600; i <= 0x1F64F; i++) {
			String codes = new String(Character.toChars(i));
			if (PaintCompat.hasGlyph(paint, codes)) {
				list.add(Emojicon.fromCodePoint(i));
			}
		}
		DATA = list.toArray(new Emojicon[list.size()]);
		list.clear();
		list = null;
	}

	public static Map<String, Integer> getEmojiconMap() {
		return map;
	}
}
