/*
 * Loads the source image named in the launch Intent, cuts out the largest centred region of the
 * requested aspect ratio and previews it. On confirmation it writes the crop as JPEG to the target
 * path, notifies the Listener and finishes. startActivity must run first: it stores the listener
 * statically and packs both paths and the ratio into extras that onCreate and ok read back. The
 * cropped bitmap lives in a field between those two steps.
 */
package com.obratra.app.comp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.obratra.R;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.util.Util;
import com.valretro.common.util.TaskUtil;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crops an image to a fixed aspect ratio around its centre and writes it as JPEG to the target
 * path; the preview shows the result before it is confirmed.
 */
public class ImageCoperActivity extends BaseActivity {

    /**
     * Held statically because a Listener cannot travel in an Intent; cleared in onDestroy.
     */
    private static Listener listener;

    private Bitmap croped;

    /**
     * Square crop, for heads and logos.
     */
    public static void startActivity(Activity activity, String srcPath, String targetPath, Listener listener) {
        startActivity(activity, srcPath, targetPath, 1, 1, listener);
    }

    /**
     * aspectX:aspectY is the ratio of the result; -1, -1 keeps the whole image.
     */
    public static void startActivity(Activity activity, String srcPath, String targetPath, int aspectX, int aspectY, Listener listener) {
        // Overwrites whatever listener an earlier launch left, so only the latest caller is
        // notified; the extras below are read back under these same keys.
        ImageCoperActivity.listener = listener;
        Intent intent = new Intent(activity, ImageCoperActivity.class);
        intent.putExtra("srcPath", srcPath);
        intent.putExtra("targetPath", targetPath);
        intent.putExtra("aspectX", aspectX);
        intent.putExtra("aspectY", aspectY);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_image_coper);

        Bitmap bitmap = null;
        try {
            bitmap = Util.loadBitmap(getIntent().getStringExtra("srcPath"), true);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (bitmap == null) {
            Toast.makeText(this, "读取图片失败", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // A missing ratio extra reads as 1, so an Intent built without one gets a square crop.
        croped = crop(bitmap, getIntent().getIntExtra("aspectX", 1), getIntent().getIntExtra("aspectY", 1));
        getView(R.id.image, ImageView.class).setImageBitmap(croped);
    }

    /**
     * The largest centred part of the given ratio, e.g. 1200x800 at 1:1 keeps the middle 800x800.
     */
    private static Bitmap crop(Bitmap bitmap, int aspectX, int aspectY) {
        // Either side zero or negative, not only -1, returns the source bitmap itself, uncropped.
        if (aspectX <= 0 || aspectY <= 0) {
            return bitmap;
        }
        int width = bitmap.getWidth();
        // Fits the full width first and falls back to the full height, with truncating integer
        // division: 800x1200 at 16:9 gives height 800*9/16 = 450, which fits.
        int height = width * aspectY / aspectX;
        if (height > bitmap.getHeight()) {
            height = bitmap.getHeight();
            width = height * aspectX / aspectY;
        }
        // Centring halves the leftover: for that 800x1200 case x = 0 and y = (1200 - 450) / 2 =
        // 375.
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2, width, height);
    }

    public void ok(View view) {
        TaskUtil.Config config = new TaskUtil.Config();
        config.maskMessage = "正在处理图片";
        TaskUtil.execute(this, config, new TaskUtil.TaskListener() {
            @Override
            public Object doInBackground(TaskUtil.CommonTask task) {
                try {
                    FileOutputStream out = new FileOutputStream(getIntent().getStringExtra("targetPath"));
                    boolean ok = croped.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.close();
                    return ok;
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }

            @Override
            public void onPostExecute(Object result) {
                // Unboxes the result as a boolean, relying on both branches of doInBackground
                // returning a Boolean; on false the screen stays so the user can try again.
                if ((boolean) result) {
                    listener.onCroped();
                    finish();
                } else {
                    Toast.makeText(ImageCoperActivity.this, "处理图片发生错误", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onDestroy also runs when the activity is recreated after a device turn; only a real
        // finish clears the listener, so the new instance can still call it.
        if (isFinishing()) {
            listener = null;
        }
    }

    public interface Listener {
        void onCroped();
    }
}
