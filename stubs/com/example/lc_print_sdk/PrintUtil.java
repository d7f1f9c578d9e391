// Stand-in for the built-in printer SDK class com.example.lc_print_sdk.PrintUtil (vendor jar, not served by any
// registry). There is no print head: bitmaps, text and barcodes it is sent are kept by standin.PrinterOutput
// (PNG files lc_print_sdk-*.png, text in lc_print_sdk.txt); settings are only kept.
package com.example.lc_print_sdk;

import android.app.Application;
import android.graphics.Bitmap;

import standin.PrinterOutput;

public class PrintUtil {
    private static final String OUT = "lc_print_sdk";
    private static PrintUtil sInstance;
    private static PrinterBinderListener sListener;
    private static boolean markEnabled;
    private static int unwindPaperLen;
    private static int feedPaperSpace;
    private static int concentration;

    /** Printer events: a callback code, and the printer's firmware version. */
    public interface PrinterBinderListener {
        void onPrintCallback(int callbackCode);

        void onVersion(String version);
    }

    private final Application context;

    private PrintUtil(Application context) {
        this.context = context;
    }

    public static synchronized PrintUtil getInstance(Application context) {
        if (sInstance == null) {
            sInstance = new PrintUtil(context);
        }
        return sInstance;
    }

    public static void setPrintEventListener(PrinterBinderListener listener) {
        sListener = listener;
    }

    /** Mark (black-mark / label gap) positioning on or off. */
    public static void printEnableMark(boolean enable) {
        markEnabled = enable;
    }

    public static void setUnwindPaperLen(int mm) {
        unwindPaperLen = mm;
    }

    public static void setFeedPaperSpace(int space) {
        feedPaperSpace = space;
    }

    public static void printConcentration(int value) {
        concentration = value;
    }

    public static void printBitmap(Bitmap bitmap) {
        PrinterOutput.image(OUT, bitmap);
    }

    public static void printText(int align, int size, boolean bold, boolean underline, String text) {
        PrinterOutput.text(OUT, text);
    }

    public static void printText(String text) {
        PrinterOutput.text(OUT, text);
    }

    /** The two numbers (the caller passes 80 and 73) only matter to a print head; the content is kept as text. */
    public static void printBarcode(int param1, String content, int param2) {
        PrinterOutput.text(OUT, "[barcode] " + content + "\n");
    }

    /** Starts printing what was sent (no print head here: it was already kept). */
    public static void start() {
    }

    /** Feeds to the next mark (no paper here). */
    public void printGoToNextMark() {
    }
}
