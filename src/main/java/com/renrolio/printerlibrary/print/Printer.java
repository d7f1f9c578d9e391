/*
 * Common contract that lets PrintManager hold any driver in one field and forward connection,
 * print and paper-setting calls to it; a driver may leave methods empty when its device needs
 * nothing.
 */
package com.renrolio.printerlibrary.print;

import android.graphics.Bitmap;

import java.util.List;

public interface Printer {
    void conntct(String address, int port);

    void connect();

    void reconnect();

    void disconnect();

    void print(List<PrintInfo> data);

    void printImage(Bitmap bitmap, boolean gap, int offset);

    void printImageLabel(Bitmap bitmap, boolean gap, int offset, int width, int height, int ms, int cm);

    void printBarCode(String a);

    PrintStatus getStatus();

    void setlabelPrint(boolean open);

    void setUnwindPaperLen(int length);

    void setFeedPaperSpace(int length);

    void setPrintConcentration(int length);


}
