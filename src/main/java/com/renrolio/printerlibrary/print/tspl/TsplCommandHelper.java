/*
 * Turns an Android Bitmap into command data for TSPL label printers. createTsplCommand builds a
 * whole job with the Tspl builder: label setup, then copies of the image placed side by side on
 * one label, then a single print. generateBitmapCommand returns only a BITMAP command line, with
 * image bytes from PrinterUtil.bitmapToTSC.
 */
package com.renrolio.printerlibrary.print.tspl;

import android.graphics.Bitmap;

import java.nio.charset.StandardCharsets;

import com.blankj.utilcode.util.LogUtils;
import com.prideza.sdk2.command.Tspl;
import com.renrolio.printerlibrary.util.PrinterUtil;

public class TsplCommandHelper {

    public static byte[] createTsplCommand(Bitmap bitmap, int labelWidth, int labelHeight, int x, int y, int printNum, int gapDots) {
        LogUtils.d("createTsplCommand", labelWidth, labelHeight);

        int tsplPrintNum = Math.max(1, printNum);
        int tsplGapDots = Math.max(0, gapDots);
        // 按 203 dpi 将间隙点数换算为毫米
        int tsplGapMm = Math.max(0, Math.round(tsplGapDots * 25.4f / 203.0f));
        //TSPL 指令生成
        Tspl tspl = new Tspl();
        tspl.addSize(labelWidth, labelHeight); //单位 mm
        // At 203 dpi a 24-dot gap is 24 × 25.4 / 203 ≈ 3.0, so 3 mm. Gaps under 4 dots round to 0
        // mm.
        tspl.addGap(tsplGapMm); //单位 mm
        tspl.addSpeed(4);
        tspl.addReference(x, y);
        tspl.addDirection(false, false);
        tspl.addTear(true);  //打开撕纸模式
        tspl.addPeel(false); //关闭剥离 剥离功能与撕去功能大概率互斥
        tspl.addCls();
        // 同一张标签上横向依次排列多张图片，图片之间留出间隙
        for (int i = 0; i < tsplPrintNum; i++) {
            // Each copy starts one image width plus the gap in dots further right. A 200-dot image
            // with a 16-dot gap lands at x = 0, 216 and 432 for three copies.
            tspl.addBitmap(i * (bitmap.getWidth() + tsplGapDots), 0, bitmap, bitmap.getWidth(), Tspl.BITMAP_MODE.OVERWRITE, false);
        }

        tspl.addPrint(1);
        return tspl.getBytes();
    }

    public static String generateBitmapCommand(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        byte[] bitmapData = PrinterUtil.bitmapToTSC(bitmap);

        // Start building the TSPL command string
        String command = "BITMAP 0,0," + (width + 7) / 8 + "," + height + "," + 0 + ",";
        // ISO-8859-1 maps every byte 0–255 to one char, so the binary image data passes through
        // the String unchanged. The width is given in bytes: 203 px gives (203 + 7) / 8 = 26.
        command += new String(bitmapData, StandardCharsets.ISO_8859_1);
        return command;
    }
}
