/*
 * Lets the user draw over a loaded picture with a marker brush or an eraser, optionally attach a
 * voice recording, and then either save the merged result or send it to a cropper. The caller
 * passes the path and a Listener through startActivity, which stores the listener and a fresh
 * ImageItem in static fields that every instance method reads and writes, so it must run before
 * onCreate. setImage loads the picture into both the background ImageView and the
 * DrawingBoardView. ok and cutImage merge the two layers off the main thread, write a JPEG to a
 * temp file and record its path in the shared ImageItem. onDestroy frees the bitmaps and clears
 * the static fields only when the activity is finishing.
 */
package com.obratra.app.comp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.js.photosdk.scrawl.DrawAttribute;
import com.js.photosdk.scrawl.DrawingBoardView;
import com.obratra.R;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Constants;
import com.obratra.app.util.AudioService;
import com.obratra.app.util.Util;
import com.valretro.common.util.TaskUtil;
import com.valretro.common.util.ViewUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 编辑图片
 */
public class ImageEditActivity extends BaseActivity {

    /**
     * Log tag for the messages written by setImage.
     */
    public static final String tag = ImageEditActivity.class.getSimpleName();

    /**
     * The listener and item go into static fields because an Intent cannot carry them, so a second
     * call replaces the listener and item of an editor that is already open. recordable decides
     * whether the record button is shown.
     */
    public static void startActivity(Context context, String file, boolean recordable, ImageEditActivity.Listener l) {

        listener = l;
        imageItem = new ImageChooserActivity.ImageItem();

        Intent intent = new Intent(context, ImageEditActivity.class);
        intent.putExtra("imagepath", file);
        intent.putExtra("recordable", recordable);
        context.startActivity(intent);
    }

    public interface Listener {
        /**
         * 编辑完毕后
         *
         * @param imageItem 编辑后的图片
         */
        void onEditFinish(ImageChooserActivity.ImageItem imageItem);
    }

    /**
     * Shared between the static launcher and the instance. It is nulled after a successful ok and
     * in onDestroy when the activity is finishing.
     */
    private static Listener listener;
    /**
     * Collects the result. imageUrl is set by ok and cutImage, the audio fields are set by
     * getMicrophone, and the audio fields are cleared by a long press on the audio bubble.
     */
    private static ImageChooserActivity.ImageItem imageItem;

    private ImageView background;
    private String file;
    private DrawingBoardView drawView;
    /**
     * Last palette colour. getPaint reapplies it whenever the marker is restored, whether after
     * the eraser or after setImage reloads the picture.
     */
    private int brushColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_edit_image);
        setSwipeBackEnable(false);

        file = getIntent().getStringExtra("imagepath");
        brushColor = Color.parseColor("#FF0000");
        // The extra defaults to false, so the record button stays hidden when the caller did not
        // set it.
        getView(R.id.record).setVisibility(getIntent().getBooleanExtra("recordable", false) ? View.VISIBLE : View.GONE);

        drawView = (DrawingBoardView) findViewById(R.id.drawView);
        // Both bars are hidden as soon as a stroke starts and fade back in when it ends.
        drawView.setDrawingListener(new DrawingBoardView.DrawingListener() {
            @Override
            public void onStartDrawing() {
                getView(R.id.toolbar).setVisibility(View.GONE);
                getView(R.id.btnpanel).setVisibility(View.GONE);
            }

            @Override
            public void onEndDrawing() {
                ViewUtil.fadeIn(getView(R.id.toolbar));
                ViewUtil.fadeIn(getView(R.id.btnpanel));
            }
        });

        // A long press detaches the recording: the bubble is hidden and the audio fields of the
        // shared item are cleared.
        getView(R.id.audiobubble).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                getView(R.id.audiobubble).setVisibility(View.GONE);
                imageItem.clearAudio();
                return true;
            }
        });

        setImage(file);
    }

    /**
     * Runs from onCreate and again after a crop. It first recycles the previous background bitmap
     * and resets the drawing board, so strokes made on the old picture are discarded.
     */
    private void setImage(String file) {

        freeBackground();
        drawView.destory();

        try {
            Log.d(tag, "编辑图片: " + file);
            // On IOException the error is shown and the editor is closed, since there is no usable
            // image left to edit.
            Bitmap bitmap = Util.loadBitmap(file, true);
            // The ImageView is only assigned here, so on the first call freeBackground sees a null
            // background and does nothing.
            background = getView(R.id.background, ImageView.class);
            background.setImageBitmap(bitmap);

            drawView.setBackgroundBitmap(bitmap, Constants.getTmpDir(this));

            // Resets the tool to the marker in the current brushColor. Passing null works because
            // getPaint never reads its View argument.
            getPaint(null);

        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "加载图片发生错误", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Decodes the marker drawable on every call and switches the indicator lines so that the paint
     * line is shown and the eraser line is hidden.
     */
    public void getPaint(View view) {

        //初始化画笔图片
        Bitmap markBrushBM = BitmapFactory.decodeResource(getResources(), R.drawable.marker);
        drawView.setBrushBitmap(DrawAttribute.DrawStatus.PEN_WATER, markBrushBM, brushColor);

        getView(R.id.paintLine).setVisibility(View.VISIBLE);
        getView(R.id.eraserLine).setVisibility(View.GONE);
    }

    /**
     * Every palette child is dimmed and the tapped swatch's parent is highlighted. The swatch's
     * background must be a ColorDrawable and its parent a LinearLayout, or the casts throw
     * ClassCastException.
     */
    public void setPaintColor(View view) {

        LinearLayout pal = getView(R.id.palette, LinearLayout.class);
        for (int i = 0; i < pal.getChildCount(); i++) {
            pal.getChildAt(i).setBackgroundColor(Color.parseColor("#55000000"));
        }

        ((LinearLayout) view.getParent()).setBackgroundColor(Color.parseColor("#ffffff"));

        //初始化画笔图片
        Bitmap markBrushBM = BitmapFactory.decodeResource(getResources(), R.drawable.marker);
        brushColor = ((ColorDrawable) view.getBackground()).getColor();
        drawView.setBrushBitmap(DrawAttribute.DrawStatus.PEN_WATER, markBrushBM, brushColor);
    }

    /**
     * brushColor is left untouched here, so switching back with getPaint restores the last palette
     * choice.
     */
    public void getEraser(View view) {
        // 设置橡皮形状
        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.eraser);

        drawView.setBrushBitmap(DrawAttribute.DrawStatus.PEN_ERASER, bm, 0xFFADB8BD);

        getView(R.id.paintLine).setVisibility(View.GONE);
        getView(R.id.eraserLine).setVisibility(View.VISIBLE);
    }

    public void undo(View view) {
        drawView.undo();
    }

    /**
     * Each new recording overwrites the path, key and duration kept from an earlier one, then the
     * bubble is shown.
     */
    public void getMicrophone(View view) {

        //调用语音
        new AudioDialog(this).show(new AudioDialog.Listener() {
            @Override
            public void onRecorded(String localFile, String ossKey, int millisecond) {

                imageItem.audioUrl = localFile;
                imageItem.audioOssKey = ossKey;
                imageItem.audioMillisecond = millisecond;
                getView(R.id.audiobubble).setVisibility(View.VISIBLE);
            }
        });
    }

    public void playAudio(View view) {
        AudioService.playInDialog(this, imageItem.audioUrl);
    }

    /**
     * Runs the merge behind a blocking mask dialog and closes the editor whatever the outcome.
     */
    public void ok(View view) {

        //合并背景和笔迹
        TaskUtil.Config config = new TaskUtil.Config();
        config.mask = true;
        config.maskMessage = "正在处理图片";
        TaskUtil.execute(this, config, new TaskUtil.TaskListener() {
            @Override
            public Object doInBackground(TaskUtil.CommonTask commonTask) {

                // Reads the bitmap back from the ImageView, so the background must still hold the
                // BitmapDrawable that setImage set.
                Bitmap bg = ((BitmapDrawable) background.getDrawable()).getBitmap();
                Bitmap fg = drawView.getDrawBitmap();

                //创建改动后的Bitmap
                Bitmap finalBitmap = Bitmap.createBitmap(bg.getWidth(), bg.getHeight(), Bitmap.Config.ARGB_4444);
                Canvas canvas = new Canvas(finalBitmap);
                canvas.drawBitmap(bg, 0, 0, null);
                canvas.drawBitmap(fg, 0, 0, null);
                fg.recycle();

                FileOutputStream stream = null;
                try {
                    String localFile = Constants.createTmpLocalUrl(ImageEditActivity.this);
                    File file = new File(localFile);
                    stream = new FileOutputStream(file);
                    if (finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)) {
                        stream.flush();
                        stream.close();
                    }

                    // The saved path is published to the shared item before true is returned, and
                    // onPostExecute hands that item to the listener.
                    imageItem.imageUrl = localFile;

                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // The merged bitmap is recycled on both the success and the failure path,
                    // since its pixels are already in the file or no longer needed.
                    if (finalBitmap != null && !finalBitmap.isRecycled()) {
                        finalBitmap.recycle();
                    }
                }

                return false;
            }

            @Override
            public void onPostExecute(Object result) {

                // The editor closes before the result is checked, so on failure only the toast
                // remains. On success the listener is nulled after its single callback.
                finish();
                if ((boolean) result) {
                    listener.onEditFinish(imageItem);
                    listener = null;
                } else {
                    Toast.makeText(ImageEditActivity.this, "处理图片发生错误", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Builds the same merged JPEG as ok but keeps the editor open. On success it opens the cropper
     * with the merged file as input and a new temp path as output.
     */
    public void cutImage(View view) {

        //合并背景和笔迹
        TaskUtil.Config config = new TaskUtil.Config();
        config.mask = true;
        config.maskMessage = "正在处理图片";
        TaskUtil.execute(this, config, new TaskUtil.TaskListener() {
            @Override
            public Object doInBackground(TaskUtil.CommonTask commonTask) {

                Bitmap bg = ((BitmapDrawable) background.getDrawable()).getBitmap();
                Bitmap fg = drawView.getDrawBitmap();

                //创建改动后的Bitmap
                Bitmap finalBitmap = Bitmap.createBitmap(bg.getWidth(), bg.getHeight(), Bitmap.Config.ARGB_4444);
                Canvas canvas = new Canvas(finalBitmap);
                canvas.drawBitmap(bg, 0, 0, null);
                canvas.drawBitmap(fg, 0, 0, null);

                FileOutputStream stream = null;
                try {
                    String localFile = Constants.createTmpLocalUrl(ImageEditActivity.this);
                    File file = new File(localFile);
                    stream = new FileOutputStream(file);
                    if (finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)) {
                        stream.flush();
                        stream.close();
                    }

                    imageItem.imageUrl = localFile;

                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (finalBitmap != null && !finalBitmap.isRecycled()) {
                        finalBitmap.recycle();
                    }
                }

                return false;
            }

            @Override
            public void onPostExecute(Object result) {

                if ((boolean) result) {
                    final String url = Constants.createTmpLocalUrl(ImageEditActivity.this);
                    ImageCoperActivity.startActivity(ImageEditActivity.this, imageItem.imageUrl, url, -1, -1, new ImageCoperActivity.Listener() {
                        @Override
                        public void onCroped() {

                            // The cropped file becomes the current image and is reloaded. setImage
                            // then clears the board, which loses nothing because the strokes are
                            // already baked into that file.
                            imageItem.imageUrl = url;
                            setImage(url);
                        }
                    });
                } else {
                    Toast.makeText(ImageEditActivity.this, "处理图片发生错误", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Recycles the bitmap shown by the background view. The null check covers calls made before
     * the first setImage, and the isRecycled check makes a second call harmless.
     */
    private void freeBackground() {

        if (background != null) {
            Bitmap old = ((BitmapDrawable) background.getDrawable()).getBitmap();
            if (old != null && !old.isRecycled()) {
                old.recycle();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        drawView.destory();
        freeBackground();
        System.gc();

        // On a destroy that is not a finish, such as a configuration change, the static listener
        // and item survive for the recreated instance.
        if (isFinishing()) {
            listener = null;
            imageItem = null;
        }
    }
}
