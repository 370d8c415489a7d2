// Stand-in for the photo SDK's scrawl DrawingBoardView: pen and eraser strokes over an image. The
// strokes are kept in a transparent bitmap of the image's size, shown fit-centred like an
// ImageView of the same bounds shows the image.
package com.js.photosdk.scrawl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class DrawingBoardView extends View {
    private final List<Paint> paints = new ArrayList<>();
    private final List<Path> paths = new ArrayList<>();
    private final Matrix matrix = new Matrix();
    private final Matrix inverse = new Matrix();
    private Bitmap drawBitmap;
    private Canvas drawCanvas;
    private Paint brush;
    private Path path;
    private DrawingListener drawingListener;

    public interface DrawingListener {
        void onStartDrawing();

        void onEndDrawing();
    }

    public DrawingBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawingListener(DrawingListener listener) {
        this.drawingListener = listener;
    }

    /**
     * Starts an empty board of the bitmap's size; the undo steps stay in memory, tmpDir is unused.
     */
    public void setBackgroundBitmap(Bitmap bitmap, String tmpDir) {
        drawBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        drawCanvas = new Canvas(drawBitmap);
        invalidate();
    }

    /**
     * The pen draws in color, the eraser clears strokes; the brush image's width is the line
     * width, with a floor for small images.
     */
    public void setBrushBitmap(DrawAttribute.DrawStatus status, Bitmap brushBitmap, int color) {
        float density = getResources().getDisplayMetrics().density;
        brush = new Paint(Paint.ANTI_ALIAS_FLAG);
        brush.setStyle(Paint.Style.STROKE);
        brush.setStrokeCap(Paint.Cap.ROUND);
        brush.setStrokeJoin(Paint.Join.ROUND);
        if (status == DrawAttribute.DrawStatus.PEN_ERASER) {
            brush.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            brush.setStrokeWidth(Math.max(brushBitmap.getWidth(), 24 * density));
        } else {
            brush.setColor(color);
            brush.setStrokeWidth(Math.max(brushBitmap.getWidth(), 4 * density));
        }
    }

    public Bitmap getDrawBitmap() {
        return drawBitmap;
    }

    public void undo() {
        if (!paths.isEmpty()) {
            paths.remove(paths.size() - 1);
            paints.remove(paints.size() - 1);
            redraw();
        }
    }

    public void destory() {
        paths.clear();
        paints.clear();
        path = null;
        if (drawBitmap != null) {
            drawBitmap.recycle();
        }
        drawBitmap = null;
        drawCanvas = null;
    }

    private void redraw() {
        drawBitmap.eraseColor(Color.TRANSPARENT);
        for (int i = 0; i < paths.size(); i++) {
            drawCanvas.drawPath(paths.get(i), paints.get(i));
        }
        invalidate();
    }

    private float updateMatrix() {
        float scale = Math.min((float) getWidth() / drawBitmap.getWidth(), (float) getHeight() / drawBitmap.getHeight());
        matrix.setScale(scale, scale);
        matrix.postTranslate((getWidth() - drawBitmap.getWidth() * scale) / 2, (getHeight() - drawBitmap.getHeight() * scale) / 2);
        matrix.invert(inverse);
        return scale;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (drawBitmap != null && !drawBitmap.isRecycled()) {
            updateMatrix();
            canvas.drawBitmap(drawBitmap, matrix, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (drawBitmap == null || drawBitmap.isRecycled() || brush == null) {
            return false;
        }
        float[] point = {event.getX(), event.getY()};
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The line width is kept on screen, so it is divided by the image's scale.
                Paint paint = new Paint(brush);
                paint.setStrokeWidth(brush.getStrokeWidth() / updateMatrix());
                inverse.mapPoints(point);
                path = new Path();
                path.moveTo(point[0], point[1]);
                paths.add(path);
                paints.add(paint);
                if (drawingListener != null) {
                    drawingListener.onStartDrawing();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (path != null) {
                    inverse.mapPoints(point);
                    path.lineTo(point[0], point[1]);
                    redraw();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (path != null) {
                    path = null;
                    if (drawingListener != null) {
                        drawingListener.onEndDrawing();
                    }
                }
                return true;
        }
        return true;
    }
}
