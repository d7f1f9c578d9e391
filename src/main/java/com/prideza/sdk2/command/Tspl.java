/*
 * Builds a TSPL label-printer command stream in memory: each add method appends one
 * CRLF-terminated command as UTF-8 text to a shared buffer, and getBytes returns everything
 * appended so far. Commands come out in call order, so callers set size, gap and direction, clear
 * with CLS, draw, then PRINT.
 */
package com.prideza.sdk2.command;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class Tspl {
    public enum BITMAP_MODE {
        OVERWRITE
    }

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    public void addSize(int width, int height) {
        append("SIZE " + width + " mm," + height + " mm\r\n");
    }

    public void addGap(int gap) {
        append("GAP " + gap + " mm,0 mm\r\n");
    }

    public void addSpeed(int speed) {
        append("SPEED " + speed + "\r\n");
    }

    public void addReference(int x, int y) {
        append("REFERENCE " + x + "," + y + "\r\n");
    }

    public void addDirection(boolean mirror, boolean direction) {
        append("DIRECTION " + (direction ? 1 : 0) + "," + (mirror ? 1 : 0) + "\r\n");
    }

    public void addTear(boolean enabled) {
        append("SET TEAR " + (enabled ? "ON" : "OFF") + "\r\n");
    }

    public void addPeel(boolean enabled) {
        append("SET PEEL " + (enabled ? "ON" : "OFF") + "\r\n");
    }

    public void addCls() {
        append("CLS\r\n");
    }

    /**
     * The width argument is only consulted when bitmap is null. Row width is rounded up to whole
     * bytes, so a 10-pixel-wide bitmap gives (10+7)/8 = 2 bytes per row. With no bitmap the header
     * still declares at least 1 byte and height 0, and no raster follows.
     */
    public void addBitmap(int x, int y, Bitmap bitmap, int width, BITMAP_MODE mode, boolean compress) {
        int bitmapWidth = bitmap == null ? Math.max(width, 0) : bitmap.getWidth();
        int bitmapHeight = bitmap == null ? 0 : bitmap.getHeight();
        int widthBytes = Math.max(1, (bitmapWidth + 7) / 8);
        append("BITMAP " + x + "," + y + "," + widthBytes + "," + bitmapHeight + ",0,");
        if (bitmap != null && bitmapHeight > 0) {
            byte[] data = bitmapToTsplData(bitmap, widthBytes);
            output.write(data, 0, data.length);
        }
        append("\r\n");
    }

    public void addPrint(int copies) {
        // Copies below 1 are raised to 1, so addPrint(0) prints one label.
        append("PRINT " + Math.max(1, copies) + "\r\n");
    }

    public byte[] getBytes() {
        return output.toByteArray();
    }

    private void append(String value) {
        try {
            output.write(value.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
        }
    }

    /**
     * Packs pixels most-significant bit first, widthBytes per row. A bit is set for every pixel
     * that isBlack rejects and for padding columns past the right edge, while black pixels stay 0.
     * For width 10, x = 10..15 fill the low six bits of each row's second byte.
     */
    private byte[] bitmapToTsplData(Bitmap bitmap, int widthBytes) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        byte[] data = new byte[widthBytes * height];
        for (int y = 0; y < height; y++) {
            int rowOffset = y * widthBytes;
            for (int x = 0; x < widthBytes * 8; x++) {
                if (x >= width || !isBlack(bitmap.getPixel(x, y))) {
                    int byteIndex = rowOffset + x / 8;
                    data[byteIndex] |= (byte) (1 << (7 - x % 8));
                }
            }
        }
        return data;
    }

    /**
     * Pixels under half opacity (alpha below 128) never count as black. Otherwise a weighted
     * luminance below 160 does: pure red gives 255*299/1000 = 76, which is black, while grey 160
     * gives exactly 160, which is not.
     */
    private boolean isBlack(int color) {
        int a = color >>> 24;
        if (a < 128) {
            return false;
        }
        int r = color >>> 16 & 0xFF;
        int g = color >>> 8 & 0xFF;
        int b = color & 0xFF;
        return (r * 299 + g * 587 + b * 114) / 1000 < 160;
    }
}
