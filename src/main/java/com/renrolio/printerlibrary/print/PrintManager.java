/*
 * Picks one printer backend for the app and forwards every print call to it through the single
 * Printer held in mPrinter. init chooses the backend once from Build brand, model and device
 * checks, and the first match wins. If no vendor check matches, it falls back to Bluetooth: it
 * installs a BlueToothPrinter with an empty address at once, then posts InitBltPrintTask to
 * reconnect with the saved or bonded address after 500 ms. Each print method calls
 * ensureBltConnected first. BlueToothPrinter reports link events back through the Delegate
 * callbacks, which update isLinkBTPrinter and notify the registered BltConnStatusListener.
 */
package com.renrolio.printerlibrary.print;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.Utils;
import com.esc.PrinterHelper;
import com.renrolio.printerlibrary.activity.BluetoothSelectorActivity;
import com.renrolio.printerlibrary.print.bluetooth.BlueToothPrinter;
import com.renrolio.printerlibrary.print.bluetooth.BluetoothHelper;
import com.renrolio.printerlibrary.util.BarCodeUtil;
import com.renrolio.printerlibrary.util.BitmapUtil;
import com.renrolio.printerlibrary.util.PreferenceUtil;
import com.xuexiang.xutil.tip.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Used as a process-wide singleton through get(); BlueToothPrinter calls the Delegate methods
 * after connect2BltPrinter registers this object with setDelegate.
 */
public class PrintManager implements BlueToothPrinter.Delegate {
    /**
     * Preference key under which the bound DeviceItem is stored; getDefaultMac reads it back with
     * PreferenceUtil.retrieveObject.
     */
    public static final String BOUND_DEVICE = "bound_device";

    /**
     * Eagerly created, and the constructor is private, so get() always returns this one instance.
     */
    private static PrintManager INSTANCE = new PrintManager();
    private static final int DEFAULT_BITMAP_SIZE = 280;
    private static final int REQUEST_CODE = 909;

    /**
     * Bound to the Looper of the thread that first loads the class, so the class must first be
     * touched on a thread with a Looper; posted tasks such as tryConnectBlt run on that thread.
     */
    private Handler HANDLER = new Handler(Looper.myLooper());

    private InitBltPrintTask bltPrintTask;

    private BltConnStatusListener bltListener;
    private AidlConnStatusListener aidlListener;
    private Printer mPrinter;
    /**
     * Null until a Bluetooth path sets it: REMOTE_BLT_PRINTER from connect2BltPrinter or a saved
     * device, INNER_BLT_PRINTER from a bonded device named innerPrinter.
     */
    private Type printType;
    /**
     * Set to true only by the Bluetooth fallback in init; together with printType it tells
     * ensureBltConnected whether to check the Bluetooth link.
     */
    public boolean isBlueToothPrinter = false;
    /**
     * Mirrors the last connect result reported by the Delegate callbacks.
     */
    public boolean isLinkBTPrinter = false;
    public BluetoothHelper mBltHelper;
    /**
     * Only read and written through getPrinterBitmapWidth and setPrinterBitmapWidth.
     */
    private int PrinterBitmapWidth = 384;

    enum Type {
        //1.内置打印机2.外置蓝牙打印机
        INNER_BLT_PRINTER,
        REMOTE_BLT_PRINTER,
        NONE_PRINTER
    }


    private PrintManager() {

    }

    /**
     * Returns early once mPrinter is set, so a second call keeps the current backend; disConnect
     * clears mPrinter so that a later init chooses again.
     */
    public void init() {
        LogUtils.d("printer init");
        if (mPrinter != null) {
            LogUtils.d("printer is init");
            return;

        }
        LogUtils.d("device info,brand=" + Build.BRAND + ",android.os.Build.MODEL=" + Build.MODEL + ",Build.DEVICE=" + Build.DEVICE);
        String brand = Build.BRAND;
        // Exact, case-sensitive match on the brand string.
        if (brand.equals("SUNMI")) {
            // Each vendor branch builds its driver with the application context, connects, and
            // returns, so only one backend is installed.
            mPrinter = SunmiPrinter.get().init(new SunmiPrinter.Builder(Utils.getApp()));
            mPrinter.connect();
            return;
        }
        if (brand.equals("") || Build.MODEL.contains("") || Build.DEVICE.contains("") || Build.DEVICE.equals("") || Build.DEVICE.contains("") || Build.DEVICE.equals("")) {
            mPrinter = LanchangPrinter.get().init(new LanchangPrinter.Builder(Utils.getApp()));
            mPrinter.connect();
            return;
        }
        // Model substring checks: 5501 selects QsPrinter; 601 or 608 selects Qs601Printer, which
        // also pads narrow images on 608 models.
        if (Build.MODEL.contains("5501")) {
            mPrinter = QsPrinter.get().init(new QsPrinter.Builder(Utils.getApp()));
            mPrinter.connect();
            return;
        }

        if (Build.MODEL.contains("601") || Build.MODEL.contains("608")) {
            mPrinter = Qs601Printer.get().init(new Qs601Printer.Builder(Utils.getApp()));
            mPrinter.connect();
            return;
        }
        LogUtils.i("");
        // Setting mPrinter right away through connect2BltPrinter("") means print calls reach
        // ensureBltConnected instead of the null branch, while the delayed task later connects
        // with a real address.
        isBlueToothPrinter = true;
        initBT();
        connect2BltPrinter("");
    }

    /**
     * Each call posts a new task and earlier ones are not removed, so calling it twice within 500
     * ms runs tryConnectBlt twice.
     */
    public void initBT() {
        bltPrintTask = new InitBltPrintTask();
        HANDLER.postDelayed(bltPrintTask, 500);
    }

    /**
     * Creates the helper only once, under the class lock; tryConnectBlt and getDefaultMac
     * dereference mBltHelper and depend on this running first.
     */
    private void initBltHelper() {
        LogUtils.i("init blt printer...");

        if (mBltHelper == null) {
            synchronized (PrintManager.class) {
                if (mBltHelper == null) {
                    mBltHelper = new BluetoothHelper(Utils.getApp());

                }
            }
        }
    }

    public void tryConnectBlt() {
        LogUtils.i("");
        initBltHelper();

        // With Bluetooth off, the address lookup is skipped and the user goes straight to the
        // selector page.
        if (mBltHelper.isEnable()) {
            // getDefaultMac also sets printType as a side effect.
            String mac = getDefaultMac();
            if (!TextUtils.isEmpty(mac)) {

                // The connect runs on its own thread, off the handler thread that usually calls
                // this method.
                new Thread(() -> {
                    connect2BltPrinter(mac);

                }).start();

            }

            //打印机未打开时进入蓝牙选择页
            if (!PrinterHelper.IsOpened()) {
                ActivityUtils.startActivity(BluetoothSelectorActivity.class);
            }
        } else {
            ActivityUtils.startActivity(BluetoothSelectorActivity.class);
        }


    }

    /**
     * 确保蓝牙打印机已连接，如果断开则尝试重连
     * @return true-已连接可用，false-不可用
     */
    private boolean ensureBltConnected() {
        // The link is not checked when the Bluetooth fallback was never chosen and the type is not
        // REMOTE. For example, a vendor backend leaves printType null and the flag false, so this
        // returns true.
        if (printType != Type.REMOTE_BLT_PRINTER && !isBlueToothPrinter) {
            return true;
        }
        try {
            BlueToothPrinter btPrinter = BlueToothPrinter.get();
            if (btPrinter.available()) {
                return true;
            }
            LogUtils.i("bluetooth printer not available, try reconnect...");
            // reconnect runs synchronously on the caller's thread, and availability is checked
            // only once more afterwards.
            btPrinter.reconnect();
            // 重连后再次判断
            if (btPrinter.available()) {
                LogUtils.i("bluetooth reconnect success");
                return true;
            }
            // 重连失败，提示搜索连接
            HANDLER.post(this::tryConnectBlt);
            ToastUtils.toast("");
            LogUtils.e("bluetooth printer not available after reconnect");
            return false;
        } catch (Exception e) {
            LogUtils.e("ensureBltConnected error: " + e.getMessage());
            return false;
        }
    }

    public void connect2BltPrinter(String mac) {
        LogUtils.i("");
        // Always marks the type as REMOTE and replaces mPrinter with the re-initialised
        // BlueToothPrinter singleton, even for an empty address.
        printType = Type.REMOTE_BLT_PRINTER;
        mPrinter = BlueToothPrinter.get().init(new BlueToothPrinter.Builder(Utils.getApp(), mac)).setDelegate(this);
        mPrinter.connect();
    }

    /**
     * 获取默认蓝牙打印机的物理地址
     */
    private String getDefaultMac() {
        // A saved DeviceItem wins over bonded devices. Otherwise each bonded device named
        // innerPrinter overwrites deviceMac, so the last one in the bonded list is used. Returns
        // the empty string when nothing is found or an error occurs, and tryConnectBlt then skips
        // the connect.
        String deviceMac = "";
        try {
            DeviceItem item = (DeviceItem) PreferenceUtil.retrieveObject(BOUND_DEVICE);
            if (item == null) {
                for (BluetoothDevice bd : mBltHelper.getBondedDevice()) {
                    if ("innerPrinter".equals(bd.getName())) {
                        printType = Type.INNER_BLT_PRINTER;
                        deviceMac = bd.getAddress();
                    }
                }
            } else {
                printType = Type.REMOTE_BLT_PRINTER;
                deviceMac = item.getDeviceAddr();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceMac;
    }

    //----------------------bluetooth Callback----------------------------
    @Override
    public void bltPrinterConnectSuccess() {
        // The listener is optional, so each forward in these callbacks is null-checked; the flag
        // is updated first.
        isLinkBTPrinter = true;

        if (bltListener != null)
            bltListener.onConnect();

        LogUtils.i("blt printer conn success");
    }

    @Override
    public void bltPrinterConnecting() {
        LogUtils.i("blt printer connecting");
    }

    @Override
    public void bltPrinterConnectFailure() {
        // Cleared on failure so isLinkBTPrinter reflects only the latest attempt.
        isLinkBTPrinter = false;

        if (bltListener != null)
            bltListener.onDisConnect();

        LogUtils.i("blt printer conn failure");

    }

    @Override
    public void bltPrinterNotSupport() {

        LogUtils.i("blt printer not support");
    }

    @Override
    public void bltPrinterDisable() {
        if (bltListener != null)
            bltListener.onBltClose();

        LogUtils.i("blt printer disable");
    }

    @Override
    public void bltOpen() {
        if (bltListener != null)
            bltListener.onBltOpen();

        LogUtils.i("");
    }

    @Override
    public void getBltPrinterMsg(String msg) {

        if (bltListener != null)
            bltListener.onMessage(msg);
        LogUtils.i("get blt message " + msg);
    }
    //----------------------bluetooth Callback--------------

    public void setlabelPrint(boolean open) {
        // Only this setter checks mPrinter for null.
        if (mPrinter != null)
            mPrinter.setlabelPrint(open);
    }

    /**
     * This setter and the next two dereference mPrinter directly, so they need a backend chosen by
     * init beforehand.
     */
    public void setUnwindPaperLen(int length) {
        mPrinter.setUnwindPaperLen(length);
    }

    public void setFeedPaperSpace(int length) {
        mPrinter.setFeedPaperSpace(length);
    }

    public void setPrintConcentration(int length) {
        mPrinter.setPrintConcentration(length);
    }

    public void print(List<PrintInfo> printInfoList) {
        // The connection check runs before the null check, so a failed Bluetooth reconnect returns
        // here without a toast from this method.
        if (!ensureBltConnected()) {
            return;
        }
        if (mPrinter != null) {
            try {
                // Exceptions thrown by the backend are caught, and their message is shown in a
                // toast.
                mPrinter.print(printInfoList);
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtils.toast("" + e.getMessage());
            }
        } else {
            // With no backend, the connect flow is posted to the handler thread.
            HANDLER.post(this::tryConnectBlt);
            LogUtils.e("printer disconnect");
            ToastUtils.toast("");
        }
    }

    public void printImage(Bitmap bitmap, boolean gap, int offset) {
        if (!ensureBltConnected()) {
            return;
        }
        if (mPrinter != null) {
            // Scaled with BitmapUtil.zoomImage, using the bitmap's own width as the target, before
            // it goes to the backend.
            Bitmap bm = BitmapUtil.zoomImage(bitmap, bitmap.getWidth());
            mPrinter.printImage(bm, gap, offset);
        } else {
            HANDLER.post(this::tryConnectBlt);
            LogUtils.e("printer disconnect");
            ToastUtils.toast("");
        }
    }


    public void printImage(Bitmap bitmap, boolean gap, int offset, int width, int height, int ms, int cm) {
        if (!ensureBltConnected()) {
            return;
        }
        if (mPrinter != null) {
            // The label variant passes the bitmap and its size arguments through unscaled.
            mPrinter.printImageLabel(bitmap, gap, offset, width, height, ms, cm);
        } else {
            HANDLER.post(this::tryConnectBlt);
            LogUtils.e("printer disconnect");
            ToastUtils.toast("");
        }
    }

    public void printBarCode(String a) {
        if (!ensureBltConnected()) {
            return;
        }
        if (mPrinter != null) {
            mPrinter.printBarCode(a);
        } else {
            HANDLER.post(this::tryConnectBlt);
            LogUtils.e("printer disconnect");
            ToastUtils.toast("");
        }
    }

    public void printByte(byte[] bytes) {
        if (!ensureBltConnected()) {
            return;
        }
        if (mPrinter != null) {
            List<PrintInfo> pl = new ArrayList<>();
            try {
                // Raw bytes are wrapped in a single PrintInfo and sent through the backend's list
                // print.
                pl.add(new PrintInfo().bytes().build(bytes));
                mPrinter.print(pl);
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtils.toast("" + e.getMessage());
            }
        } else {
            // Unlike the other print methods, a missing backend here does not post tryConnectBlt.
            LogUtils.e("printer disconnect");
            ToastUtils.toast("");
        }
    }

    private Bitmap calculateBitmap(Bitmap bitmap, int width) {
        int oWidth = bitmap.getWidth();
        int oHeight = bitmap.getHeight();
        if (oWidth != 0 && oHeight != 0) {
            int h = width * oHeight / oWidth;
            return ThumbnailUtils.extractThumbnail(bitmap, width, h);
        } else {
            return bitmap;
        }
    }

    public void disConnect() {
        // mPrinter is nulled even if it was already null, so later print calls take the null
        // branch until init or a Bluetooth connect sets it again.
        if (mPrinter != null)
            mPrinter.disconnect();
        mPrinter = null;
    }

    public void printText(String data) {
        List<PrintInfo> pl = new ArrayList<>();
        pl.add(new PrintInfo().text().build(data));
        // Goes through print, so it shares the connection check and the exception toast.
        print(pl);
    }

    public void printQRCode(String code) {
        // The size argument is the literal 384, so setPrinterBitmapWidth has no effect on QR
        // codes.
        Bitmap bitmap = BarCodeUtil.createQrCode(code, 384);
        List<PrintInfo> printInfoList = new ArrayList<>();
        printInfoList.add(new PrintInfo().image().build(bitmap));
        print(printInfoList);
    }

    public static PrintManager get() {
        return INSTANCE;

    }

    /**
     * Runs tryConnectBlt on HANDLER's thread once the initBT delay has passed.
     */
    class InitBltPrintTask implements Runnable {
        @Override
        public void run() {
            tryConnectBlt();
        }
    }


    //-----------------------------------callback------==--------------------------------
    public void setAidlStatusListener(AidlConnStatusListener listener) {
        this.aidlListener = listener;
    }

    public void setBltStatusListener(BltConnStatusListener listener) {
        this.bltListener = listener;
    }


    public Type getPrintType() {
        return printType;
    }

    public int getPrinterBitmapWidth() {
        return PrinterBitmapWidth;
    }

    public void setPrinterBitmapWidth(int printerBitmapWidth) {
        PrinterBitmapWidth = printerBitmapWidth;
    }

    public interface AidlConnStatusListener {
        void onConnect();

        void onDisConnect();
    }

    /**
     * onConnect and onDisConnect follow the connect success and failure callbacks, onBltOpen and
     * onBltClose follow bltOpen and bltPrinterDisable, and onMessage receives getBltPrinterMsg
     * text.
     */
    public interface BltConnStatusListener {
        void onConnect();

        void onDisConnect();

        void onBltOpen();

        void onBltClose();

        void onMessage(String msg);
    }

}
