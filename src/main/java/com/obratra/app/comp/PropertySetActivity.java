/*
 * A screen for editing one text value. startActivity passes the title, hint and starting text as
 * Intent extras, and the result callback through a static field. submit ignores blank input, hides
 * the keyboard, then hands the trimmed text to the callback and finishes. onDestroy drops the
 * callback only when the activity is really finishing.
 */
package com.obratra.app.comp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obratra.R;
import com.obratra.app.core.BaseActivity;
import com.valretro.common.util.KeyboardUtil;
import com.valretro.common.util.StringUtil;

public class PropertySetActivity extends BaseActivity {

    /**
     * Static because a callback object cannot travel in an Intent. One pending edit at a time; a
     * second launch replaces the first callback.
     */
    private static Listener listener;

    public static void startActivity(Context context, String title, String hint,
                                     String text, Listener l){
        listener = l;
        Intent intent = new Intent(context, PropertySetActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("text", text);
        intent.putExtra("hint", hint);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_property_set);

        getView(R.id.value, EditText.class).setHint(getIntent().getStringExtra("hint"));
        getView(R.id.title, TextView.class).setText(getIntent().getStringExtra("title"));

        String text = getIntent().getStringExtra("text");
        // Null or empty text leaves the field empty so the hint stays visible.
        if(!StringUtil.isEmpty(text)){
            getView(R.id.value, EditText.class).setText(text);
        }
    }

    public void submit(View view){
        // Trimmed before the check, so input of only spaces counts as empty and produces no
        // callback.
        final String valuestr = getView(R.id.value, EditText.class).getText().toString().trim();
        if(valuestr.isEmpty()){
            return;
        }

        // The callback and finish wait until the keyboard is hidden. The listener must be non-null
        // here, since it is called without a check.
        KeyboardUtil.hide(this, new KeyboardUtil.OnHideListener() {
            @Override
            public void onHided() {
                listener.onSubmited(valuestr);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            listener = null;
        }
    }

    public interface Listener{
        void onSubmited(String value);
    }
}
