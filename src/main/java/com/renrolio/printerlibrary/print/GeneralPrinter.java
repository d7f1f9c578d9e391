/*
 * Implements Printer with an empty body for every connection, setting and print method, so each
 * call returns without effect and getStatus answers null.
 */
package com.renrolio.printerlibrary.print;

import android.graphics.Bitmap;

import java.util.List;

public class GeneralPrinter implements Printer {
    @Override
    public void conntct(String conntTag, int timeout) {

    }

    @Override
    public void reconnect() {

    }

    @Override
    public void disconnect() {

    }

    @Override
    public void connect() {

    }

    @Override
    public void setlabelPrint(boolean open) {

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

    /**
     * The list is ignored here, so bitmaps inside it are not recycled, unlike in
     * LanchangPrinter.print.
     */
    @Override
    public void print(List<PrintInfo> info) {

    }

    @Override
    public void printImage(Bitmap alpha2_bmp, boolean gotomark, int width) {

    }

    @Override
    public void printBarCode(String num) {

    }

    @Override
    public void printImageLabel(Bitmap mBitmap, boolean b, int ratioWidth, int width, int height, int gapWidth, int gapHeight) {

    }

    /**
     * Callers must expect null from this implementation before reading the status.
     */
    @Override
    public PrintStatus getStatus() {
        return null;
    }
}
