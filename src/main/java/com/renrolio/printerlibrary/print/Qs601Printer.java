/*
 * Printer driver for the 601/608 model branch, which forwards to the static PrintUtils API. init
 * passes the builder's context to PrintUtils and, ten seconds later, enables label mode, calls
 * setStarNum(52) and sends two command arrays. connect, reconnect, disconnect, printBarCode and
 * the paper settings do nothing, and getStatus always reports CONNECTED. print walks the PrintInfo
 * list, dispatching images, text and raw bytes, then advances to the next label once if the last
 * image or text item asked for it.
 */
package com.renrolio.printerlibrary.print;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.example.lc_print_sdk.PrintUtil;
import com.qs.utils.PrintUtils;

import java.util.List;

public class Qs601Printer implements Printer {

    PrintUtil printUtil;
    private static Qs601Printer.Builder mBuilder;
    /**
     * Passed as the first argument of every printBitmap and printText call in print.
     */
    int paperWidth = 52;
    int concentration = 1;
    private static final Qs601Printer INSTANCE = new Qs601Printer();
    private static boolean openLabel = false;


    private Qs601Printer() {

    }

    public Qs601Printer init(Qs601Printer.Builder builder) {
        this.mBuilder = builder;
        PrintUtils.initPrintUtils(mBuilder.context);
        // new Handler() uses the calling thread's Looper, so init must run on a Looper thread; the
        // setup commands are delayed by 10 * 1000 ms, which is ten seconds.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                PrintUtils.labelEnable(true);
                PrintUtils.setStarNum(52);
                byte[] cmda = {};
                PrintUtils.send(cmda);
                byte[] cmdb = {};
                PrintUtils.send(cmdb);
            }
        }, 10 * 1000);
        return this;
    }

    @Override
    public void conntct(String address, int port) {

    }

    @Override
    public void connect() {

    }

    @Override
    public void reconnect() {

    }

    @Override
    public void disconnect() {
    }

    @Override
    public void setlabelPrint(boolean open) {
        openLabel = open;
        PrintUtils.labelEnable(open);
    }

    @Override
    public void setUnwindPaperLen(int length) {

    }

    @Override
    public void setFeedPaperSpace(int length) {

    }

    @Override
    public void setPrintConcentration(int concentration) {

    }

    @Override
    public void print(List<PrintInfo> data) {
        boolean topaper = false;
        for (PrintInfo printInfo : data) {
            // Type codes handled here are 1 for image, 2 for text and 3 for raw bytes; any other
            // code is skipped.
            switch (printInfo.getType()) {
                case 1: {
                    // Both image and text items overwrite topaper, so the last one in the list
                    // decides whether toNextPaper runs; byte items leave it unchanged.
                    topaper = printInfo.islabelEnable();
                    concentration += 5;
                    if (printInfo.getBitmap() != null) {
                        PrintUtils.printBitmap(paperWidth, 1, printInfo.getBitmap(), false, true);
                        // The bitmap is recycled after printing, so the same PrintInfo cannot
                        // print its image again.
                        printInfo.getBitmap().recycle();
                    }
                }
                break;
                case 2: {
                    printInfo.islabelEnable();
                    // The converted string only decides whether anything is printed; printText is
                    // given getText() unchanged.
                    String content = printInfo.getText().replace("\r", "\r\n");
                    topaper = printInfo.islabelEnable();
                    if (!TextUtils.isEmpty(content)) {
                        // Size 1 maps to the scale argument 2, and sizes 0 and anything else map
                        // to 1.
                        if (printInfo.getSize() == 1) {
                            PrintUtils.printText(paperWidth, 2, printInfo.getAlign(), printInfo.getText(), false, true);
                        } else if (printInfo.getSize() == 0) {
                            PrintUtils.printText(paperWidth, 1, printInfo.getAlign(), printInfo.getText(), false, true);
                        } else {
                            PrintUtils.printText(paperWidth, 1, printInfo.getAlign(), printInfo.getText(), false, true);
                        }
                    }
                }
                break;
                case 3:
                    PrintUtils.send(printInfo.getBytes());
                    break;
                default:
                    break;
            }
        }
        if (topaper){
            PrintUtils.toNextPaper();
        }
    }

    @Override
    public void printImage(Bitmap bitmap, boolean gap, int offset) {
        // On 608 models, images narrower than 540 px are drawn onto a white 540 px canvas so that
        // their right edge sits 50 px from the canvas edge; for width 384 the left offset is 540 -
        // 384 - 50 = 106. The offset parameter is not used.
        if (bitmap.getWidth()<540&& Build.MODEL.contains("608")){
            Bitmap nBitmap = Bitmap.createBitmap(540, bitmap.getHeight(), Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(nBitmap);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(bitmap,nBitmap.getWidth() - bitmap.getWidth()-50,0,null);
            PrintUtils.printBitmap(52, 0, nBitmap, gap, false);
        }else {
            PrintUtils.printBitmap(52, 0, bitmap, gap, false);
        }

    }

    @Override
    public void printImageLabel(Bitmap bitmap, boolean gap, int offset, int width, int height, int ms, int cm) {
        // The label sizes are ignored, and the call is handled as a plain image.
        printImage(bitmap, gap, offset);
    }

    @Override
    public void printBarCode(String a) {

    }

    @Override
    public PrintStatus getStatus() {
        return PrintStatus.CONNECTED;
    }

    public static Qs601Printer get() {
        return INSTANCE;
    }

    public static class Builder {
        public Application context;
        long reconnectInterval = 500;

        public Builder(Application context) {
            this.context = context;
        }

        public Qs601Printer.Builder setReconnectInterval(int reconnectInterval) {
            this.reconnectInterval = reconnectInterval;
            return this;
        }
    }
}
