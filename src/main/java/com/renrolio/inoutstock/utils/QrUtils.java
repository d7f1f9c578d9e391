/*
 * Renders text as a square black-on-white QR bitmap of the given pixel size with ZXing, by
 * encoding the smallest matrix and scaling it up here.
 */
package com.renrolio.inoutstock.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;

public class QrUtils {
    public static Bitmap createQr(String text, int size) throws WriterException {
        QRCodeWriter writer = new QRCodeWriter();
        Hashtable<EncodeHintType, Object> hints = new Hashtable<>();
        hints.put(EncodeHintType.MARGIN, 0);
        // Asking for 1×1 with zero margin makes the writer return one cell per module, with no
        // quiet zone.
        BitMatrix matrix = writer.encode(text, BarcodeFormat.QR_CODE, 1, 1, hints);
        int sourceW = matrix.getWidth();
        int sourceH = matrix.getHeight();
        int[] pixels = new int[size * size];
        // Scale the minimal matrix up to the requested size by nearest-neighbour sampling
        for (int y = 0; y < size; y++) {
            // With 21 modules and size 100, pixel 99 maps to 99×21/100 = 20, so modules span 4 or
            // 5 pixels each. The min clamp keeps the index inside the matrix.
            int sourceY = Math.min(sourceH - 1, (y * sourceH) / size);
            for (int x = 0; x < size; x++) {
                int sourceX = Math.min(sourceW - 1, (x * sourceW) / size);
                pixels[y * size + x] = matrix.get(sourceX, sourceY) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bmp.setPixels(pixels, 0, size, 0, 0, size, size);
        return bmp;
    }
}
