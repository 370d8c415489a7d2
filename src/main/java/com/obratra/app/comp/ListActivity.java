/*
 * Shows a list of text choices plus a free-text field, with an optional emoji picker, and reports
 * either the tapped entry or the typed text to the caller. The items, draft text, emoji flag and
 * callback are passed through static fields set by startActivity, because they are not put in the
 * Intent. A generation counter, raised on each launch and captured by each instance, makes sure
 * only the most recently launched screen clears those fields when it finishes.
 */
package com.obratra.app.comp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.core.BaseActivity;
import com.valretro.common.util.KeyboardUtil;
import com.valretro.common.util.StringUtil;
import com.valretro.juicer.view.JListView;

public class ListActivity extends BaseActivity {

	protected static final String tag = ListActivity.class.getName();

    private JListView list;

    private static Listener listener;
    private static String[] items;
    private static String inputDraft;
    private static boolean emoji;
    /**
     * Raised once per launch; each instance copies it when constructed into ownGeneration.
     */
    private static int generation;
    private final int ownGeneration = generation;

    public static void startActivity(Context context, String[] items, boolean emoji, Listener listener) {
        // Reuses whatever draft the static field currently holds instead of taking one from the
        // caller.
        startActivity(context, items, inputDraft, emoji, listener);
    }

    public static void startActivity(Context context, String[] items, String inputDraft, boolean emoji, Listener listener) {
        generation++;
        ListActivity.listener = listener;
        ListActivity.items = items;
        ListActivity.inputDraft = inputDraft;
        ListActivity.emoji = emoji;
        context.startActivity(new Intent(context, ListActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored after the process was killed, the items are gone, so the screen closes.
        if (items == null) {
            finish();
            return;
        }
        setContentView(R.layout.common_list_dialog);

        list = getView(R.id.list, JListView.class);

        list.setOnListClickListener(new JListView.OnListClickListener() {
			@Override
			public void onItemClick(View v, JSONObject data, int position) {
				// The listener is called after finish but is still set, since the static fields
				// are only cleared in onDestroy.
				ListActivity.this.finish();
                // Empty items were never added, so the position counts only non-empty entries,
                // e.g. items {"a", "", "b"} report "b" as position 1.
                listener.onSelected(position, data.getString("text"));
			}
		});

        for (String item : items) {
            if(!StringUtil.isEmpty(item)) {
                JSONObject data = new JSONObject();
                data.put("text", item);
                list.getAdapter().addItem(list.parse(data, R.layout.common_list_dialog_item), false);
            }
        }
        list.getAdapter().notifyDataSetChanged();
        if(!StringUtil.isEmpty(inputDraft)) {
            getView(R.id.custom, EditText.class).setText(inputDraft);
        }
        if(emoji) {
            getView(R.id.emoji).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The keyboard is hidden before the text is read; a blank or whitespace-only entry leaves the
     * screen open, and a non-empty one is reported with position -1.
     */
    public void ok(View v) {
        KeyboardUtil.hide(this, new KeyboardUtil.OnHideListener() {
            @Override
            public void onHided() {
                String text = getView(R.id.custom, EditText.class).getText().toString().trim();
                if(!StringUtil.isEmpty(text)) {
                    ListActivity.this.finish();
                    listener.onSelected(-1, text);
                }
            }
        });
    }

    public void openEmoji(final View v){
        KeyboardUtil.hide(((BaseActivity) v.getContext()), new KeyboardUtil.OnHideListener() {
            @Override
            public void onHided() {
                EmojiDialog.show(((BaseActivity) v.getContext()), new EmojiDialog.Listener() {
                    @Override
                    public void onSelected(String item) {
                        EditText text = getView(R.id.custom, EditText.class);
                        // Appends the chosen emoji to the end of the text and moves the cursor
                        // after it.
                        text.setText(text.getText().toString() + item);
                        text.setSelection(text.getText().length());
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Returns early when a newer launch has happened or the activity is only being recreated;
        // e.g. A is launched with generation 1, then B with 2, and A's later destroy sees 1 != 2
        // and leaves B's data in place.
        if (ownGeneration != generation || !isFinishing()) {
            return;
        }
        listener = null;
        items = null;
        inputDraft = null;
        emoji = false;
    }

    public interface Listener {
        void onSelected(int position, String item);
    }
}
