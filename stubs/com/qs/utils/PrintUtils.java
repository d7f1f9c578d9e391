// Stand-in for the QS-601/608 built-in printer SDK class com.qs.utils.PrintUtils (vendor jar, not served by any
// registry). There is no print head: bitmaps, text and raw bytes it is sent are kept by standin.PrinterOutput
// (PNG files qs.utils-*.png, text in qs.utils.txt, bytes in qs.utils.bin); settings are only kept.
package com.qs.utils;

import android.app.Application;
import android.graphics.Bitmap;

import standin.PrinterOutput;

public class PrintUtils {
    private static final String OUT = "qs.utils";
    private static Application sContext;
    private static boolean labelEnabled;
    private static int starNum;

    public static void initPrintUtils(Application context) {
        sContext = context;
    }

    /** Label (gap) positioning on or off. */
    public static void labelEnable(boolean enable) {
        labelEnabled = enable;
    }

    public static void setStarNum(int num) {
        starNum = num;
    }

    public static void send(byte[] data) {
        PrinterOutput.bytes(OUT, data);
    }

    public static void printBitmap(int paperWidth, int mode, Bitmap bitmap, boolean gap, boolean option) {
        PrinterOutput.image(OUT, bitmap);
    }

    public static void printText(int paperWidth, int size, int align, String text, boolean gap, boolean option) {
        PrinterOutput.text(OUT, text);
    }

    /** Feeds to the next label (no paper here). */
    public static void toNextPaper() {
    }
}
