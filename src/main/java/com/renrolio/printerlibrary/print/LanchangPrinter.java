/*
 * Adapts the Printer calls to the PrintUtil SDK through one eagerly created singleton reached by
 * get(). init must run first: it stores the Builder, obtains the SDK instance for the application
 * context and registers an empty event listener. print walks a PrintInfo list, queues text,
 * bitmaps or GBK-decoded bytes, then either feeds three blank lines and starts, or turns on mark
 * detection and advances to the next mark. The connection methods have empty bodies and getStatus
 * always reports CONNECTED.
 */
package com.renrolio.printerlibrary.print;

import android.app.Application;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.blankj.utilcode.util.LogUtils;
import com.example.lc_print_sdk.PrintUtil;
import com.renrolio.printerlibrary.util.BitmapUtil;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class LanchangPrinter implements Printer {

    /**
     * Null until init runs; the label paths call printGoToNextMark on it, so they need init first.
     */
    PrintUtil printUtil;
    /**
     * Stored by init; nothing in this class reads it back.
     */
    private static Builder mBuilder;
    /**
     * Persists on the singleton and grows by 5 for each image entry print handles, e.g. two images
     * move it from 1 to 11.
     */
    int concentration = 1;
    /**
     * Static flag set by setlabelPrint; when true, print takes the label path whatever flags the
     * entries carry.
     */
    private static boolean openLabel = false;

    private static final LanchangPrinter INSTANCE = new LanchangPrinter();

    private LanchangPrinter() {
    }

    /**
     * Returns this for chaining, e.g. LanchangPrinter.get().init(new Builder(app)).
     */
    public LanchangPrinter init(Builder builder) {
        mBuilder = builder;
        printUtil = PrintUtil.getInstance(builder.context);
        PrintUtil.setPrintEventListener(new PrintUtil.PrinterBinderListener() {
            @Override
            public void onPrintCallback(int callbackCode) {

            }

            @Override
            public void onVersion(String version) {

            }

        });
        return this;
    }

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
        // Kept so later print calls choose the label ending even when no entry asks for it.
        openLabel = open;
        PrintUtil.printEnableMark(open);//红外定位打印
    }

    @Override
    public void setUnwindPaperLen(int mm) {
        PrintUtil.setUnwindPaperLen(mm);//退纸
    }

    @Override
    public void setFeedPaperSpace(int space) {
        PrintUtil.setFeedPaperSpace(space);//纸与纸的间隙
    }

    @Override
    public void setPrintConcentration(int printConcentration) {
        PrintUtil.printConcentration(printConcentration);
    }

    @Override
    public void print(List<PrintInfo> infoList) {
        //确定打印类型(文字，图片)
        boolean labelEnable = false;
        for (PrintInfo info : infoList) {
            switch (info.getType()) {
                case PrintInfo.TYPE_IMAGE:
                    concentration = concentration + 5;
                    // Each image or text entry overwrites the flag, so the last such entry wins;
                    // byte entries leave it alone. Text(label true) followed by image(label false)
                    // ends with false.
                    labelEnable =info.islabelEnable();
                    if (info.getBitmap() != null) {
                        PrintUtil.printBitmap(info.getBitmap());
                        // The bitmap is recycled after queuing, so the caller cannot draw or print
                        // it again.
                        info.getBitmap().recycle();
                    }
                    break;
                case PrintInfo.TYPE_TEXT:
                    // Content must be non-null, because replace runs before the emptiness check.
                    String string = info.getText();
                    // Every carriage return gains a newline, so "a\r\nb" becomes "a\r\n\nb".
                    String out = string.replace("\r", "\r\n");
                    labelEnable = info.islabelEnable();
                    if (!TextUtils.isEmpty(string)) {
                        int size = info.getSize();
                        // PrintInfo alignment is 0-based and is shifted up by one, so ALIGN_CENTER
                        // (1) goes to the SDK as 2.
                        PrintUtil.printText(info.getAlign() + 1, size, info.isBold(), info.isUnderLine(), out);
                    }
                    break;
                case PrintInfo.TYPE_BYTES:
                    try {
                        // Raw bytes are decoded as GBK text and queued as a plain string; a
                        // missing charset surfaces as an unchecked exception.
                        PrintUtil.printText(new String(info.getBytes(), "GBK"));
                    } catch (UnsupportedEncodingException e) {
                        throw new RuntimeException(e);
                    }
                    break;

            }
        }
        // The mark setting follows the last entry flag here and is forced to true again below when
        // the label path is taken.
        PrintUtil.printEnableMark(labelEnable);//红外定位打印
        // Three newlines feed the paper before start() on the plain path.
        if (!openLabel && !labelEnable) {
            PrintUtil.printText("\n\n\n");
            PrintUtil.start();////非标签打印
        }else {
            PrintUtil.printEnableMark(true);//标签打印
            LogUtils.d("标签打印");
            printUtil.printGoToNextMark();
        }
    }

    /**
     * gotomark picks the same two endings print uses: label advance to the next mark, or three
     * newlines and start.
     */
    @Override
    public void printImage(Bitmap alpha2_bmp, boolean gotomark, int height) {
        PrintUtil.printBitmap(alpha2_bmp);
        if (gotomark){ //标签打印
            PrintUtil.printEnableMark(true);
            LogUtils.d("标签打印");
            printUtil.printGoToNextMark();
        }else { //非标签打印
            PrintUtil.printEnableMark(false);
            PrintUtil.printText("\n\n\n");
            PrintUtil.start();
        }
    }

    @Override
    public void printBarCode(String num) {
        // Mark detection is switched on, yet the barcode ends the plain way with newlines and
        // start.
        PrintUtil.printEnableMark(true);
        PrintUtil.printBarcode(80,num,73);
        PrintUtil.printText("\n\n\n");
        PrintUtil.start();
    }

    @Override
    public void printImageLabel(Bitmap mBitmap, boolean b, int density, int width, int height, int gapWidth, int gapHeight) {
        // The bitmap is passed through BitmapUtil.zoomImage with 384, then printed by printImage
        // with b as the label choice and density as its third argument.
        Bitmap bitmap = BitmapUtil.zoomImage(mBitmap, 384);
        printImage(bitmap, b, density);
    }

    @Override
    public PrintStatus getStatus() {
        // Always CONNECTED, since no device state is tracked.
        return PrintStatus.CONNECTED;
    }

    public static LanchangPrinter get() {
        return INSTANCE;
    }

    /**
     * Carries the Application that init hands to PrintUtil.getInstance; the interval defaults to
     * 500 and the int setter widens into the long field.
     */
    public static class Builder {
        public Application context;
        long reconnectInterval = 500;

        public Builder(Application context) {
            this.context = context;

        }

        public Builder setReconnectInterval(int interval) {
            reconnectInterval = interval;
            return this;
        }


    }
}
