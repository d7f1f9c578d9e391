/*
 * Adapts the Printer interface to the Sunmi built-in printer by sending every job through the
 * SunmiPrintHelper singleton. init must run once with a Builder, so that the helper binds its
 * printer service to the application context before print or printImage is used. print walks the
 * items and dispatches on each item's type code: text goes out after an alignment command, bitmaps
 * become ESC raster bytes, and raw items are sent as given. The connection methods do nothing, and
 * getStatus always reports CONNECTED.
 */
package com.renrolio.printerlibrary.print;

import android.app.Application;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.renrolio.printerlibrary.print.sunmi.ESCUtil;
import com.renrolio.printerlibrary.print.sunmi.SunmiPrintHelper;

import java.util.List;

public class SunmiPrinter implements Printer {
    /**
     * Eagerly created single instance; callers reach it through get() and then configure it with
     * init.
     */
    private static final SunmiPrinter INSTANCE = new SunmiPrinter();
    /**
     * Static, so each init call replaces the builder for the one shared instance.
     */
    private static Builder mBuilder;

    private SunmiPrinter() {
    }

    public SunmiPrinter init(Builder builder) {
        mBuilder = builder;
        // Binds the helper to the printer service; print and printImage rely on this binding being
        // started first.
        SunmiPrintHelper.getInstance().initSunmiPrinterService(mBuilder.context);
        return this;
    }

    @Override
    public void connect() {

    }

    @Override
    public void conntct(String ip, int port) {

    }

    @Override
    public void disconnect() {

    }

    @Override
    public void reconnect() {

    }

    @Override
    public void print(List<PrintInfo> printInfos) {
        for (PrintInfo printInfo : printInfos) {
            // 1 = 位图, 2 = 文本, 3 = 原始数据
            switch (printInfo.getType()) {
                case 2:
                    // Null or empty text skips the whole item, so no alignment command is sent for
                    // it either.
                    if (TextUtils.isEmpty(printInfo.getText())) {
                        continue;
                    }
                    // Alignment goes out before the text, so it applies to the text that follows.
                    SunmiPrintHelper.getInstance().sendRawData(PrintCommand.set_Align(printInfo.getAlign()));
                    if (printInfo.getSize() == 1) {
                        SunmiPrintHelper.getInstance().sendRawData(new byte[]{});
                    } else {
                        SunmiPrintHelper.getInstance().sendRawData(new byte[]{});
                    }
                    SunmiPrintHelper.getInstance().printText(printInfo.getText(), 0f, printInfo.isBold(), printInfo.isUnderLine());
                    break;
                case 1:
                    // The bitmap is recycled right after conversion, so the same PrintInfo cannot
                    // be printed a second time.
                    SunmiPrintHelper.getInstance().sendRawData(ESCUtil.printBitmap(printInfo.getBitmap()));
                    printInfo.getBitmap().recycle();
                    break;
                case 3:
                    SunmiPrintHelper.getInstance().sendRawData(printInfo.getBytes());
                    try {
                        printInfo.getBitmap().recycle();
                    } catch (IllegalStateException noImage) {
                        // Built with bytes() alone, the item has no bitmap to recycle.
                    }
                    break;
            }
        }
    }

    @Override
    public void printImage(Bitmap bitmap, boolean islabelEnable, int printCount) {
        // Sends the bitmap once; the label flag and the print count are not read here.
        SunmiPrintHelper.getInstance().sendRawData(ESCUtil.printBitmap(bitmap));
    }

    @Override
    public void printImageLabel(Bitmap bitmap, boolean islabelEnable, int printCount, int labelWidth, int labelHight, int labelCol, int dropHight) {

    }

    @Override
    public void printBarCode(String barcodeData) {

    }

    @Override
    public void setPrintConcentration(int concentration) {

    }

    @Override
    public void setFeedPaperSpace(int space) {

    }

    @Override
    public void setUnwindPaperLen(int length) {

    }

    @Override
    public PrintStatus getStatus() {
        return PrintStatus.CONNECTED;
    }

    @Override
    public void setlabelPrint(boolean checked) {

    }

    public static SunmiPrinter get() {
        return INSTANCE;
    }

    public static class Builder {
        public Application context;
        long reconnectInterval = 500;

        public Builder(Application context) {
            this.context = context;
        }

        /**
         * The int argument is widened into the long field.
         */
        public Builder setReconnectInterval(int reconnectInterval) {
            this.reconnectInterval = reconnectInterval;
            return this;
        }
    }
}
