/*
 * Shows a QR card. startActivity stores the share Listener statically and passes the content, logo
 * URL, name, subtitle and tip as Intent extras. onCreate fills in the texts, loads the logo and
 * builds the code bitmap through TaskUtil, and shows it only if encoding succeeded. The share
 * button just forwards to the Listener.
 */
package com.obratra.im.user;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.zxing.WriterException;
import com.obratra.R;
import com.obratra.app.core.BaseActivity;
import com.valretro.common.util.PixUtil;
import com.valretro.common.util.TaskUtil;
import com.galtevik.util.QRCodeUtil;

/**
 * QR card of a user, company or project: the code with its logo, name, subtitle and tip; share
 * is left to the caller.
 */
public class QRCodeActivity extends BaseActivity {

    /**
     * Held statically because a Listener cannot travel in an Intent; cleared in onDestroy.
     */
    private static Listener listener;

    public static void startActivity(Activity activity, String qrContent, String logoUrl, String name, String subtitle, String tip, Listener listener) {
        // Each launch replaces the stored listener, so share reaches only the latest caller.
        QRCodeActivity.listener = listener;
        Intent intent = new Intent(activity, QRCodeActivity.class);
        intent.putExtra("qrContent", qrContent);
        intent.putExtra("logoUrl", logoUrl);
        intent.putExtra("name", name);
        intent.putExtra("subtitle", subtitle);
        intent.putExtra("tip", tip);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qrcode);

        // Glide is bound to the application context, so the logo load isn't tied to this
        // activity's lifecycle.
        Glide.with(getApplicationContext()).load(getIntent().getStringExtra("logoUrl")).into(getView(R.id.logo, ImageView.class));
        getView(R.id.name, TextView.class).setText(getIntent().getStringExtra("name"));
        getView(R.id.subtitle, TextView.class).setText(getIntent().getStringExtra("subtitle"));
        getView(R.id.tip, TextView.class).setText(getIntent().getStringExtra("tip"));

        // 显示二维码
        TaskUtil.execute(this, null, new TaskUtil.TaskListener() {
            @Override
            public Object doInBackground(TaskUtil.CommonTask task) {
                try {
                    // A 240 dp square converted to pixels, so the code keeps its physical size
                    // across screen densities.
                    int size = PixUtil.dip2px(QRCodeActivity.this, 240);
                    return QRCodeUtil.createQRImage(getIntent().getStringExtra("qrContent"), size, size);
                } catch (WriterException e) {
                    // An encoding failure yields null, which onPostExecute skips, leaving the code
                    // view empty.
                    return null;
                }
            }

            @Override
            public void onPostExecute(Object result) {
                if (result != null) {
                    getView(R.id.qrcode, ImageView.class).setImageBitmap((Bitmap) result);
                }
            }
        });
    }

    public void share(View view) {
        // Sharing is wholly the caller's job; this screen only relays the tap.
        listener.onShareAction();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener is kept through a recreation after a device turn and cleared only on a real
        // finish.
        if (isFinishing()) {
            listener = null;
        }
    }

    public interface Listener {
        void onShareAction();
    }
}
