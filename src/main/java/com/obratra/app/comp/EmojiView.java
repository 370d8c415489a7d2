/*
 * A layout container that hosts the emoji picker fragment inside itself and wires it to an
 * EditText: picked emojis are inserted into that text and the picker's backspace deletes from it.
 * setTargetEditText supplies the field the callbacks read when keys are pressed, and init attaches
 * the fragment once per view instance.
 */
package com.obratra.app.comp;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import io.github.rockerhieu.emojicon.EmojiconGridFragment;
import io.github.rockerhieu.emojicon.EmojiconsFragment;
import io.github.rockerhieu.emojicon.emoji.Emojicon;

public class EmojiView extends FrameLayout {

    private static final String tag = EmojiView.class.getSimpleName();
    private FragmentActivity activity;
    private EditText input;
    /**
     * Guards init so repeated calls do not replace the fragment again.
     */
    private boolean inited = false;

    public EmojiView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // In the layout editor the context is not a FragmentActivity, so the cast is skipped and
        // activity stays null.
        if (!isInEditMode()) {
            activity = (FragmentActivity) context;
        }
    }

    public void setTargetEditText(EditText input) {
        this.input = input;
    }

    public void init() {
        if (!inited){
            EmojiconsFragment fragment = EmojiconsFragment.newInstance();
            fragment.setOnEmojiconBackspaceClickedListener(new EmojiconsFragment.OnEmojiconBackspaceClickedListener() {
                @Override
                public void onEmojiconBackspaceClicked(View v) {
                    EmojiconsFragment.backspace(input);
                }
            });

            fragment.setOnEmojiconClickedListener(new EmojiconGridFragment.OnEmojiconClickedListener() {
                @Override
                public void onEmojiconClicked(Emojicon emojicon) {
                    EmojiconsFragment.input(input, emojicon);
                }
            });
            // Replaces whatever is in the container with this view's own id, so the view needs an
            // id. The commit is asynchronous, so the fragment appears on a later frame.
            activity.getSupportFragmentManager().beginTransaction().replace(getId(), fragment).commit();
            inited = true;
        }
    }
}
