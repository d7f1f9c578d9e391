package com.renrolio.printerlibrary.util;

import android.graphics.Bitmap;

import com.prideza.sdk2.command.Tspl;

import java.util.Arrays;

/**
 * 打印数据转换
 */
public class PrinterUtil {

    /**
     * Raster rows of a TSPL BITMAP command for the bitmap: (width + 7) / 8 bytes per row, the
     * leftmost pixel in bit 7, a set bit for a pixel that is not black. The rows come from Tspl,
     * which writes them after a "BITMAP x,y,widthBytes,height,0," header and before a CRLF; both
     * are cut off here.
     */
    public static byte[] bitmapToTSC(Bitmap bitmap) {
        Tspl tspl = new Tspl();
        tspl.addBitmap(0, 0, bitmap, bitmap.getWidth(), Tspl.BITMAP_MODE.OVERWRITE, false);
        byte[] command = tspl.getBytes();
        int widthBytes = Math.max(1, (bitmap.getWidth() + 7) / 8);
        int headerLength = ("BITMAP 0,0," + widthBytes + "," + bitmap.getHeight() + ",0,").length();
        return Arrays.copyOfRange(command, headerLength, command.length - 2);
    }
}
