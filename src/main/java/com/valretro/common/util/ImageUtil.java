/*
 * Bitmap helpers. They shrink an image file to a JPEG thumbnail no taller than 100 dp, decode a
 * drawable resource at reduced memory cost, write a bitmap to a file, and detach and recycle an
 * ImageView's bitmap. Each method stands alone. The shrink and destroy paths recycle the bitmaps
 * they are done with and then request garbage collection.
 */
package com.valretro.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtil {

    /**
     * 压缩图片
     *
     * @param file    原文件
     * @param target  目标文件
     * @throws IOException
     */
    public static void scaleImage(Context context, String file, String target)
            throws IOException {
        float maxHeight = PixUtil.dip2px(context, 100);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // inJustDecodeBounds is not set, so the full bitmap is decoded here and outWidth/outHeight
        // are filled from it.
        Bitmap source = BitmapFactory.decodeFile(file, opts);
        float width = opts.outWidth;
        float height = opts.outHeight;
        float realWidth = width;
        float realHeight = height;
        // Width shrinks by the same ratio as height, which keeps the aspect. For a 400x800 px
        // image with maxHeight 300 px, realWidth = 400 * (1 - 500/800) = 150 and realHeight = 300.
        // Images at or under the limit keep their size.
        if (height > maxHeight) {
            realWidth = width * (1 - (height - maxHeight) / height);
            realHeight = maxHeight;
        }
        FileOutputStream fi = null;
        Bitmap b = null;
        try {
            // extractThumbnail scales and center-crops to exactly this size, and the thumbnail is
            // then written as JPEG at quality 70.
            b = ThumbnailUtils.extractThumbnail(source, (int) realWidth, (int) realHeight);
            // 创建目标图片
            File f = new File(target);
            fi = new FileOutputStream(f);
            b.compress(Bitmap.CompressFormat.JPEG, 70, fi);
            fi.flush();
        } finally {
            if (fi != null)
                fi.close();
            // Both bitmaps are recycled even on failure; source is null if decoding failed, which
            // is skipped here.
            if (source != null) {
                source.recycle();
            }
            if (b != null) {
                b.recycle();
            }
        }
        System.gc();
    }

    public static Bitmap readBitMap(Context context, int resId) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // RGB_565 stores two bytes per pixel and has no alpha channel.
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        // 获取资源图片
        InputStream is = context.getResources().openRawResource(resId);
        return BitmapFactory.decodeStream(is, null, opt);
    }

    /**
     * 将位图写入文件
     *
     * @throws IOException
     */
    public static void writeBitmapToFile(String file, Bitmap bitmap, Bitmap.CompressFormat format) throws IOException {
        File f = new File(file);
        FileOutputStream fos = new FileOutputStream(f);
        try {
            // Writes at quality 100; lossless formats such as PNG ignore the quality value.
            bitmap.compress(format, 100, fos);
        } finally {
            fos.flush();
            fos.close();
        }
    }

    /**
     * 销毁ImageView图片资源，释放内存
     */
    public static void destroyImageView(ImageView iv) {
        if (iv == null) {
            return;
        }
        Drawable d = iv.getDrawable();
        if (d == null) {
            return;
        }
        if (!(d instanceof BitmapDrawable)) {
            return;
        }
        // The view drops its drawable before the bitmap is recycled, so it is not left drawing a
        // recycled bitmap.
        iv.setImageBitmap(null);
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        if (b != null && !b.isRecycled()) {
            b.recycle();
            System.gc();
        }
    }

}
