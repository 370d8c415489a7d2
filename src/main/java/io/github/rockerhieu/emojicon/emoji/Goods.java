/*
 * Builds DATA at class load by testing each code point from 0x1F300 to 0x1F5FF with
 * PaintCompat.hasGlyph against a default Paint and keeping those the device can draw.
 */
package io.github.rockerhieu.emojicon.emoji;

import android.graphics.Paint;
import android.support.v4.graphics.PaintCompat;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 物品 Goods
 */

public class Goods {
	private static List<Emojicon> list = new LinkedList<Emojicon>();
	/**
	 * Never filled here, so getEmojiconMap returns it empty.
	 */
	private static Map<String, Integer> map = new HashMap<String, Integer>();
	public static Emojicon[] DATA;
	static {

		Paint paint = new Paint();
		// 物品
		for (int i = 0x1F300; i <= 0x1F5FF; i++) {
			String codes = new String(Character.toChars(i));
			if (PaintCompat.hasGlyph(paint, codes)) {
				list.add(Emojicon.fromCodePoint(i));
			}
		}

		DATA = list.toArray(new Emojicon[list.size()]);
		list.clear();
		list = null;
		Log.d("emoji", "物品表情初始化完成");
	}

	public static Map<String, Integer> getEmojiconMap() {
		return map;
	}
}
