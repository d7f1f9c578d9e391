package com.renrolio.printerlibrary.print.sunmi;

import android.content.Context;

import com.blankj.utilcode.util.LogUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * Sends print data to the printer built into SUNMI devices. That printer is reached only through
 * SUNMI's printer service client, which this build does not contain (the registry does not serve
 * it), so no printer service is ever connected here: initSunmiPrinterService reports that there
 * is no printer, and every later send is logged as "no printer" and dropped.
 */
public class SunmiPrintHelper {
    private static final String TAG = "SunmiPrintHelper";
    private static final SunmiPrintHelper INSTANCE = new SunmiPrintHelper();

    private SunmiPrintHelper() {
    }

    public static SunmiPrintHelper getInstance() {
        return INSTANCE;
    }

    public void initSunmiPrinterService(Context context) {
        LogUtils.e(TAG, "no printer: the SUNMI printer service client is not part of this build");
    }

    /**
     * Sends ESC/POS bytes to the printer as they are. Without a printer service they are only
     * logged as not printed.
     */
    public void sendRawData(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        LogUtils.e(TAG, "no printer, " + data.length + " bytes not printed");
    }

    /**
     * Prints one piece of text in the current alignment; bold and underline are switched on for
     * this text only. The size is not sent: SunmiPrinter passes 0 and sets the font size with its
     * own bytes before the text.
     */
    public void printText(String text, float size, boolean bold, boolean underline) {
        if (text == null) {
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ESC E n: bold, ESC - n: underline.
        out.write(new byte[]{0x1B, 0x45, (byte) (bold ? 1 : 0)}, 0, 3);
        out.write(new byte[]{0x1B, 0x2D, (byte) (underline ? 1 : 0)}, 0, 3);
        byte[] textBytes = text.getBytes(Charset.forName("GBK"));
        out.write(textBytes, 0, textBytes.length);
        out.write(new byte[]{0x1B, 0x45, 0, 0x1B, 0x2D, 0}, 0, 6);
        sendRawData(out.toByteArray());
    }
}
