/*
 * Encodes a string as a UTF-8 QR code and renders it as an opaque black-on-white ARGB bitmap.
 * deleteWhite crops the encoder's margin, so the returned bitmap is usually smaller than the
 * requested widthPix by heightPix.
 */
package com.galtevik.util;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

public class QRCodeUtil {

    public static Bitmap createQRImage(String content, int widthPix, int heightPix) throws WriterException {
        Map<EncodeHintType, String> hintMap = new HashMap<>();
        // Without this hint, non-ASCII content would not be encoded as UTF-8.
        hintMap.put(EncodeHintType.CHARACTER_SET, "utf-8");
        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        BitMatrix encode = qrCodeWriter.encode(content, BarcodeFormat.QR_CODE, widthPix, heightPix, hintMap);
        BitMatrix bitMatrix = deleteWhite(encode);
        int width = bitMatrix.getWidth();
        int height = bitMatrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (bitMatrix.get(x, y)) {
                    // Set modules become opaque black and unset ones opaque white, filled row by
                    // row at index y*width+x.
                    pixels[y * width + x] = 0xff000000;
                } else {
                    pixels[y * width + x] = 0xffffffff;
                }
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    // Crops the matrix to the enclosing rectangle of its set bits, removing the white margin
    private static BitMatrix deleteWhite(BitMatrix matrix) {
        // rec holds left, top, width and height of the area containing set bits.
        int[] rec = matrix.getEnclosingRectangle();
        // The result is one column and one row larger than the reported size. For example, rec
        // {16,16,33,33} gives a 34x34 matrix.
        int resWidth = rec[2] + 1;
        int resHeight = rec[3] + 1;
        BitMatrix resMatrix = new BitMatrix(resWidth, resHeight);
        resMatrix.clear();
        for (int i = 0; i < resWidth; i++) {
            for (int j = 0; j < resHeight; j++) {
                // Each result bit is read from the source shifted by the rectangle's left and top
                // offsets.
                if (matrix.get(i + rec[0], j + rec[1]))
                    resMatrix.set(i, j);
            }
        }
        return resMatrix;
    }
}
