// Part of the emojicon stand-in: shows the bracketed keys of the Face and Symbol tables as their
// pictures inside a text.
package io.github.rockerhieu.emojicon;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.style.ImageSpan;

import io.github.rockerhieu.emojicon.emoji.Face;
import io.github.rockerhieu.emojicon.emoji.Symbol;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class EmojiconHandler {
    private static final Pattern KEY = Pattern.compile("\\[[^\\[\\]]{1,10}\\]");

    static class EmojiconSpan extends ImageSpan {
        EmojiconSpan(Drawable drawable) {
            super(drawable, ImageSpan.ALIGN_BOTTOM);
        }
    }

    static Integer getDrawable(String key) {
        Integer id = Face.getEmojiconMap().get(key);
        return id != null ? id : Symbol.getEmojiconMap().get(key);
    }

    /**
     * Replaces the picture spans of the whole text; size is the picture's side in pixels.
     */
    static void addEmojis(Context context, Spannable text, int size) {
        for (EmojiconSpan span : text.getSpans(0, text.length(), EmojiconSpan.class)) {
            text.removeSpan(span);
        }
        // Only bracketed table keys get a picture in this stub, whereas the library's handler also
        // swaps Unicode emoji code points for its own images; Unicode emoji stay as font text
        // here.
        Matcher matcher = KEY.matcher(text);
        while (matcher.find()) {
            Integer id = getDrawable(matcher.group());
            if (id != null) {
                Drawable drawable = ContextCompat.getDrawable(context, id);
                drawable.setBounds(0, 0, size, size);
                text.setSpan(new EmojiconSpan(drawable), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }
}
