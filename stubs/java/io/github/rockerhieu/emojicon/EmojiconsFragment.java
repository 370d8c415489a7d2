// Stand-in for the emojicon library's EmojiconsFragment: an emoji keyboard with one tab per table
// of io.github.rockerhieu.emojicon.emoji and a backspace key, placed in a layout or shown as a
// bottom dialog.
package io.github.rockerhieu.emojicon;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;

import io.github.rockerhieu.emojicon.emoji.Emojicon;

public class EmojiconsFragment extends DialogFragment {
    private OnEmojiconBackspaceClickedListener backspaceListener;
    private EmojiconGridFragment.OnEmojiconClickedListener emojiconClickedListener;
    private LinearLayout tabs;

    public interface OnEmojiconBackspaceClickedListener {
        void onEmojiconBackspaceClicked(View v);
    }

    public static EmojiconsFragment newInstance() {
        return newInstance(0, 0);
    }

    /**
     * Both values apply when the fragment is shown as a dialog: styleRes is the window's animation
     * style and heightPx its height.
     */
    public static EmojiconsFragment newInstance(int styleRes, int heightPx) {
        EmojiconsFragment fragment = new EmojiconsFragment();
        Bundle args = new Bundle();
        args.putInt("styleRes", styleRes);
        args.putInt("heightPx", heightPx);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnEmojiconBackspaceClickedListener(OnEmojiconBackspaceClickedListener listener) {
        this.backspaceListener = listener;
    }

    public void setOnEmojiconClickedListener(EmojiconGridFragment.OnEmojiconClickedListener listener) {
        this.emojiconClickedListener = listener;
    }

    /**
     * Types the emoji over the selection of the EditText.
     */
    public static void input(EditText editText, Emojicon emojicon) {
        // A missing selection (-1) is clamped to 0, so the emoji goes at the start of the text in
        // this stub, where the library appends it at the end; a null EditText or Emojicon throws
        // here, where the library returns without typing anything.
        int start = Math.max(editText.getSelectionStart(), 0);
        int end = Math.max(editText.getSelectionEnd(), 0);
        editText.getText().replace(Math.min(start, end), Math.max(start, end), emojicon.getEmoji());
    }

    /**
     * Deletes a whole table key such as "[笑]" before the cursor, else what one backspace key press
     * deletes.
     */
    public static void backspace(EditText editText) {
        Editable text = editText.getText();
        int end = editText.getSelectionEnd();
        // The library's backspace only dispatches a delete key; looking back for a whole bracketed
        // key is this stub's own step.
        if (end > 0 && end == editText.getSelectionStart() && text.charAt(end - 1) == ']') {
            int start = text.toString().lastIndexOf('[', end - 1);
            if (start >= 0 && EmojiconHandler.getDrawable(text.subSequence(start, end).toString()) != null) {
                text.delete(start, end);
                return;
            }
        }
        editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.emojicon_fragment, container, false);
        tabs = (LinearLayout) view.findViewById(R.id.emojicon_tabs);
        for (int i = 0; i < EmojiconGridFragment.TABLE_COUNT; i++) {
            Emojicon[] table = EmojiconGridFragment.getTable(i);
            // A Unicode table is empty where the fonts draw none of its emoji.
            if (table.length == 0) {
                continue;
            }
            final int index = i;
            EmojiconTextView tab = new EmojiconTextView(getContext(), null);
            tab.setText(table[0].getEmoji());
            tab.setTextSize(22);
            tab.setGravity(Gravity.CENTER);
            tab.setTag(index);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTable(index);
                }
            });
            tabs.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        view.findViewById(R.id.emojicon_backspace).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (backspaceListener != null) {
                    backspaceListener.onEmojiconBackspaceClicked(v);
                }
            }
        });
        if (savedInstanceState == null) {
            showTable(0);
        }
        return view;
    }

    private void showTable(int index) {
        for (int i = 0; i < tabs.getChildCount(); i++) {
            View tab = tabs.getChildAt(i);
            tab.setBackgroundColor(tab.getTag().equals(index) ? 0xFFDDDDDD : Color.TRANSPARENT);
        }
        getChildFragmentManager().beginTransaction()
                .replace(R.id.emojicon_grid, EmojiconGridFragment.newInstance(index)).commit();
    }

    void onEmojiconClicked(Emojicon emojicon) {
        if (emojiconClickedListener != null) {
            emojiconClickedListener.onEmojiconClicked(emojicon);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            int heightPx = getArguments().getInt("heightPx");
            window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, heightPx > 0 ? heightPx : ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setWindowAnimations(getArguments().getInt("styleRes"));
        }
    }
}
