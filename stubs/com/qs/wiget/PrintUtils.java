// Stand-in for the QS-5501 built-in printer SDK class com.qs.wiget.PrintUtils (vendor jar, not served by any
// registry). There is no print head: bitmaps, text and raw bytes it is sent are kept by standin.PrinterOutput
// (PNG files qs.wiget-*.png, text in qs.wiget.txt, bytes in qs.wiget.bin). pin is the printer's power GPIO that
// Printer5501Utils switches through android.zyapi.CommonApi; 68 is the first pin Printer5501Utils names for it.
package com.qs.wiget;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.renrolio.printerlibrary.util.BarCodeUtil;

import standin.PrinterOutput;

public class PrintUtils {
    private static final String OUT = "qs.wiget";
    public static int pin = 68;
    private static Context sContext;

    public static void initPrintUtils(Context context) {
        sContext = context;
    }

    public static void send(byte[] data) {
        PrinterOutput.bytes(OUT, data);
    }

    public static void printBitmap(int mode, Bitmap bitmap, boolean toBlack) {
        PrinterOutput.image(OUT, bitmap);
    }

    /** A QR code of the given size, drawn by the project's own BarCodeUtil. */
    public static Bitmap createQRImage(String text, int widthPix, int heightPix) {
        return BarCodeUtil.createBarCode(text, BarcodeFormat.QR_CODE, widthPix, heightPix);
    }

    public static void printText(int position, int size, String text, boolean isTop) {
        PrinterOutput.text(OUT, text);
    }
}
