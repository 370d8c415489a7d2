/*
 * Registers a fixed list of bracketed tags, each mapped to a drawable resource, when the class
 * loads. addEmojicon appends an Emojicon to a temporary list and records the tag in map. The list
 * then becomes DATA in call order and is released.
 */
package io.github.rockerhieu.emojicon.emoji;

import android.util.Log;

import io.github.rockerhieu.emojicon.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 符号 Symbols
 */

public class Symbol {
	private static List<Emojicon> list = new LinkedList<Emojicon>();

	private static Map<String, Integer> map = new HashMap<String, Integer>();
	public static Emojicon[] DATA;
	static {
		addEmojicon("[hpb300]", R.drawable.symbol_hpb300);
		addEmojicon("[hrb335]", R.drawable.symbol_hrb335);
		addEmojicon("[hrb400]", R.drawable.symbol_hrb400);
		addEmojicon("[hrb500]", R.drawable.symbol_hrb500);
		addEmojicon("[hrbf335]", R.drawable.symbol_hrbf335);
		addEmojicon("[hrbf400]", R.drawable.symbol_hrbf400);
		addEmojicon("[hrbf500]", R.drawable.symbol_hrbf500);
		addEmojicon("[rrb400]", R.drawable.symbol_rrb400);
		addEmojicon("[光面]", R.drawable.symbol_guangmian);
		addEmojicon("[钢丝光面]", R.drawable.symbol_gangsiguangmian);
		addEmojicon("[螺旋力]", R.drawable.symbol_luoxuanli);
		addEmojicon("[螺纹]", R.drawable.symbol_luowen);
		addEmojicon("[钢丝螺旋]", R.drawable.symbol_gangsiluoxuan);
		addEmojicon("[钢绞线]", R.drawable.symbol_gangjiaoxian);
		addEmojicon("[平方米]", R.drawable.symbol_pingfangmi);
		addEmojicon("[立方米]", R.drawable.symbol_lifangmi);

		DATA = list.toArray(new Emojicon[list.size()]);
		list.clear();
		list = null;
		Log.d("emoji", "符号表情初始化完成");
	}

	public static Map<String, Integer> getEmojiconMap() {
		return map;
	}


    /**
     * Usable only during the static block, since list is null afterwards and a later call would
     * throw NullPointerException. A repeated tag would appear twice in DATA but keep only its last
     * id in map.
     */
    private static void addEmojicon(final String emoji, int id) {
        list.add( Emojicon.fromChars(emoji));
        map.put(emoji, id);
    }

}
