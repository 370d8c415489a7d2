/*
 * Opens the emoji picker fragment as a bottom dialog and reports the chosen emoji string to the
 * caller's Listener. The picker closes itself on a pick before it calls back, so each emoji tap
 * ends the dialog.
 */
package com.obratra.app.comp;

import android.view.View;

import com.obratra.R;
import com.obratra.app.core.BaseActivity;
import com.valretro.common.util.PixUtil;

import io.github.rockerhieu.emojicon.EmojiconGridFragment;
import io.github.rockerhieu.emojicon.EmojiconsFragment;
import io.github.rockerhieu.emojicon.emoji.Emojicon;

public class EmojiDialog {

    public static void show(final BaseActivity activity, final Listener listener) {
        final EmojiconsFragment fragment = EmojiconsFragment.newInstance(R.style.CommonBottomDialogAnimation, PixUtil.dip2px(activity, 300));
        // Backspace does nothing here because no text field is attached; the only result is the
        // picked emoji.
        fragment.setOnEmojiconBackspaceClickedListener(new EmojiconsFragment.OnEmojiconBackspaceClickedListener() {
            @Override
            public void onEmojiconBackspaceClicked(View v) {
                // NO-OP
            }
        });

        fragment.setOnEmojiconClickedListener(new EmojiconGridFragment.OnEmojiconClickedListener() {
            @Override
            public void onEmojiconClicked(Emojicon emojicon) {
                // The dialog is asked to close first, so the listener runs after the picker has
                // started to go away.
                fragment.dismiss();
                listener.onSelected(emojicon.getEmoji());
            }
        });
        fragment.show(activity.getSupportFragmentManager(), "");
    }

    public interface Listener {
        void onSelected(String emoji);
    }
}
