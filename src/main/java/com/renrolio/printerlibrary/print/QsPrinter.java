/*
 * Printer driver for 5501 models, which forwards to the static Printer5501Utils API. init passes
 * the builder's context to the SDK; connect and reconnect do nothing, and disconnect closes the
 * printer. print handles image and text items, each with its own label flag. printImage and
 * printImageLabel first switch label mode to match gap. getStatus always reports CONNECTED.
 */
package com.renrolio.printerlibrary.print;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.blankj.utilcode.util.LogUtils;
import com.renrolio.qs5501printersdk.Printer5501Utils;

import java.util.List;

public class QsPrinter implements Printer {

    private static QsPrinter.Builder mBuilder;
    private static final QsPrinter INSTANCE = new QsPrinter();
    private static boolean initLabel = false;


    private QsPrinter() {

    }

    /**
     * Thin wrapper over the SDK's QR image builder.
     */
    public Bitmap createQrCode(String content, int widthPix, int heightPix) {
        return Printer5501Utils.createQRImage(content, widthPix, heightPix);
    }

    public QsPrinter init(QsPrinter.Builder builder) {
        this.mBuilder = builder;
        Printer5501Utils.init(mBuilder.context);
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
        Printer5501Utils.closePrinter();
    }

    @Override
    public void print(List<PrintInfo> data) {
        for (PrintInfo printInfo : data) {
            switch (printInfo.getType()) {
                case 1: {
                    // Each image is printed on a new thread that prepares its own Looper before
                    // calling the SDK and then enters Looper.loop.
                    new Thread() {
                        @Override
                        public void run() {
                            Looper.prepare();
                            Printer5501Utils.printBitmap(1, printInfo.getBitmap(), printInfo.islabelEnable());
                            Looper.loop();
                        }
                    }.start();


                    // Blocks the calling thread for one second after starting each image, so ten
                    // image items take at least ten seconds.
                    SystemClock.sleep(1000);
                }
                break;
                case 2: {
                    if (!TextUtils.isEmpty(printInfo.getText())) {
                        // Size 1 maps to the scale argument 2, and every other size maps to 1.
                        Printer5501Utils.printText(printInfo.getSize() == 1 ? 2 : 1, printInfo.getAlign(), printInfo.getText(), printInfo.islabelEnable());
                    }
                }
                break;
                // Raw byte items (type 3) land here and are not sent, so PrintManager.printByte
                // has no effect on this backend.
                default:
                    break;
            }
        }
    }

    @Override
    public void printImage(Bitmap bitmap, boolean gap, int offset) {
        // Label mode is switched to match gap before every image; offset is not used.
        setlabelPrint(gap);
        Printer5501Utils.printBitmap(1, bitmap, gap);

    }

    @Override
    public void printImageLabel(Bitmap bitmap, boolean gap, int offset, int width, int height, int ms, int cm) {
        // Same as printImage; the label size arguments are ignored.
        setlabelPrint(gap);
        Printer5501Utils.printBitmap(1, bitmap, gap);

    }

    @Override
    public void printBarCode(String a) {

    }

    @Override
    public PrintStatus getStatus() {
        return PrintStatus.CONNECTED;
    }

    @Override
    public void setlabelPrint(boolean open) {
        // Turning label mode on sends two command arrays, and turning it off sends one.
        if (open){
            LogUtils.d("发送打开黑标定位指令");
            Printer5501Utils.send(new byte[]{});
            Printer5501Utils.send(new byte[]{});
        }else {
            LogUtils.d("");
            Printer5501Utils.send(new byte[]{});
        }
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

    public static QsPrinter get() {
        return INSTANCE;
    }

    public static class Builder {
        public Application context;
        long reconnectInterval = 500;

        public Builder(Application context) {
            this.context = context;
        }

        public QsPrinter.Builder setReconnectInterval(int reconnectInterval) {
            this.reconnectInterval = reconnectInterval;
            return this;
        }
    }
}
