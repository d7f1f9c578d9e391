/*
 * Keeps one Bluetooth connection to a printer through the static PrinterHelper port API and
 * reports progress to an optional Delegate. init must be called first: setDelegate and available
 * throw IllegalArgumentException without it, while the other entry points catch that exception
 * themselves. connect registers a receiver for adapter and ACL events, checks the adapter, and
 * then opens the port to the MAC address held by the Builder. printStatus is updated by connect,
 * by print failures, by the receiver and by onPrinterStatus, and disconnect events schedule
 * ReconnectTask on the main looper. Whenever a connection cannot be made, the device selector
 * activity is launched, at most once per 1.5 s.
 */
package com.renrolio.printerlibrary.print.bluetooth;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.StringUtils;
import com.esc.PrinterHelper;
import com.renrolio.printerlibrary.activity.BluetoothSelectorActivity;
import com.renrolio.printerlibrary.print.PrintCommand;
import com.renrolio.printerlibrary.print.PrintInfo;
import com.renrolio.printerlibrary.print.PrintManager;
import com.renrolio.printerlibrary.print.PrintStatus;
import com.renrolio.printerlibrary.print.Printer;
import com.renrolio.printerlibrary.print.tspl.TsplCommandHelper;

import java.util.List;

public class BlueToothPrinter implements Printer, ICoallBack {
    private static final String TAG = "BlueToothPrinter";
    /**
     * Minimum gap in milliseconds between two selector launches, measured with elapsedRealtime in
     * openBluetoothSelectorIfNeed.
     */
    private static final long OPEN_SELECTOR_INTERVAL = 1500L;

    private static final BlueToothPrinter INSTANCE = new BlueToothPrinter();
    /**
     * Static, so the most recent init decides the MAC address and the reconnect interval for the
     * single instance.
     */
    private static Builder mBuilder;
    private Delegate mDelegate;
    /**
     * Written from caller threads and from the main thread; getStatus overrides it with CONNECTED
     * whenever the port reports open.
     */
    private PrintStatus printStatus = PrintStatus.DISCONNECTED;
    private BluetoothHelper bluetoothHelper;
    /**
     * Bound to the main looper; used for delayed reconnects and for launching the selector
     * activity.
     */
    private final Handler HANDLER = new Handler(Looper.getMainLooper());
    private BluetoothStatusBroadcastReceive mReceiver;
    /**
     * Lets connect register the receiver only once; disconnect clears it so that the next connect
     * registers again.
     */
    private boolean isRegisterBroadcast;
    private long lastOpenSelectorTime = 0L;
    /**
     * A single task instance, so removeCallbacks before each postDelayed leaves at most one
     * reconnect pending.
     */
    private final ReconnectTask reconnectTask = new ReconnectTask();

    private BlueToothPrinter() {
    }

    public BlueToothPrinter init(Builder builder) {
        mBuilder = builder;
        // The helper is taken from PrintManager only the first time; later init calls replace the
        // builder but keep the helper.
        if (bluetoothHelper == null) {
            synchronized (BlueToothPrinter.class) {
                bluetoothHelper = PrintManager.get().mBltHelper;
            }
        }

        return this;
    }

    public BlueToothPrinter setDelegate(Delegate delegate) {
        if (mBuilder == null) {
            throw new IllegalArgumentException("please invoke method init first");
        }
        this.mDelegate = delegate;
        return this;
    }

    public boolean available() {
        if (mBuilder == null) {
            throw new IllegalArgumentException("please invoke method init first");
        }
        return PrinterHelper.IsOpened();
    }


    @Override
    public synchronized void connect() {
        try {
            if (mBuilder == null) {
                throw new IllegalArgumentException("please invoke method init first");
            }
            if (!isRegisterBroadcast) {
                registerBluetoothBroadcast(mBuilder.context);
            }
            if (bluetoothHelper == null) {
                printStatus = PrintStatus.DISCONNECTED;
                notifyConnectFailureAndOpenSelector();
            } else if (!bluetoothHelper.supportBluetooth()) {
                printStatus = PrintStatus.UNAVAILABLE;
                if (mDelegate != null) {
                    mDelegate.bltPrinterNotSupport();
                }
            } else if (!bluetoothHelper.isEnable()) {
                // Only requests that the adapter be enabled and does not wait; the later STATE_ON
                // broadcast schedules ReconnectTask to retry.
                bluetoothHelper.open();
                printStatus = PrintStatus.DISCONNECTED;
                if (mDelegate != null) {
                    mDelegate.bltPrinterDisable();
                }
                openBluetoothSelectorIfNeed();
            } else {
                if (StringUtils.isTrimEmpty(mBuilder.defaultDeviceMac)) {
                    printStatus = PrintStatus.DISCONNECTED;
                    notifyConnectFailureAndOpenSelector();
                } else {
                    printStatus = PrintStatus.CONNECTING;
                    if (mDelegate != null) {
                        mDelegate.bltPrinterConnecting();
                    }
                    // 连接前先确保旧连接已关闭
                    safeClosePort();
                    // The pause blocks the calling thread while the lock is held, so connect
                    // should not be called on the main thread.
                    SystemClock.sleep(300);
                    // The address string is "Bluetooth," followed by the configured MAC.
                    int result = PrinterHelper.PortOpen("Bluetooth," + mBuilder.defaultDeviceMac);
                    LogUtils.i(TAG, "PortOpen result=" + result + ", mac=" + mBuilder.defaultDeviceMac);
                    // Success needs both a zero return and IsOpened; otherwise the port is closed
                    // before the failure is reported.
                    if (result == 0 && PrinterHelper.IsOpened()) {
                        printStatus = PrintStatus.CONNECTED;
                        // Cancels any pending ReconnectTask, because its reconnect would close
                        // this newly opened port first.
                        HANDLER.removeCallbacks(reconnectTask);
                        if (mDelegate != null) {
                            mDelegate.bltPrinterConnectSuccess();
                        }
                    } else {
                        printStatus = PrintStatus.DISCONNECTED;
                        safeClosePort();
                        notifyConnectFailureAndOpenSelector();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure ends here, including the init check above, so connect itself never
            // throws: status becomes DISCONNECTED, the port is closed and the selector is opened.
            e.printStackTrace();
            printStatus = PrintStatus.DISCONNECTED;
            safeClosePort();
            notifyConnectFailureAndOpenSelector();
        }
    }

    @Override
    public synchronized void disconnect() {
        try {
            if (mBuilder == null) {
                throw new IllegalArgumentException("please invoke method init first");
            }
            // Cancelled first, so that a queued retry cannot reopen the port after it is closed.
            HANDLER.removeCallbacks(reconnectTask);
            safeClosePort();
            printStatus = PrintStatus.DISCONNECTED;

            if (isRegisterBroadcast && mReceiver != null) {
                try {
                    // unregisterReceiver throws if the receiver is not registered; that exception
                    // is swallowed so the state below is still reset.
                    mBuilder.context.unregisterReceiver(mReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                isRegisterBroadcast = false;
                mReceiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void reconnect() {
        try {
            if (mBuilder == null) {
                throw new IllegalArgumentException("please invoke method init first");
            }

            // connect closes the port and sleeps 300 ms again, so a reconnect blocks for at least
            // about 600 ms. Calling connect here is allowed because Java monitors are reentrant.
            safeClosePort();
            SystemClock.sleep(300);
            connect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void print(List<PrintInfo> printInfos) {
        try {
            if (mBuilder == null) {
                throw new IllegalArgumentException("please invoke method init first");
            }
            // A null or empty list returns before any connection attempt.
            if (printInfos == null || printInfos.isEmpty()) {
                return;
            }
            // May block for a full reconnect; returns false after opening the selector when the
            // port is still closed.
            if (!ensureConnectedOrOpenSelector()) {
                return;
            }
            for (PrintInfo printInfo : printInfos) {
                if (printInfo == null) {
                    continue;
                }
                // 1 = 位图, 2 = 文本
                if (printInfo.getType() == 1) {
                    PrinterHelper.PrintData(ImageOperation.getBitmapData(printInfo.getBitmap()));
                    if (printInfo.getBitmap() != null && !printInfo.getBitmap().isRecycled()) {
                        printInfo.getBitmap().recycle();
                    }
                } else if (printInfo.getType() == 2) {
                    PrinterHelper.PrintData(PrintCommand.set_Align(printInfo.getAlign()));
                    PrinterHelper.PrintText(printInfo.getText());
                }
            }
            // Whether the label positioning commands are sent depends only on the first item's
            // flag, and they are sent once after all items.
            if (printInfos.get(0).islabelEnable()) {
                Log.d(TAG, "print: islabelEnable 发送定位标签指令");
                PrinterHelper.PrintData(new byte[]{});
                PrinterHelper.PrintData(new byte[]{});
                PrinterHelper.PrintData(new byte[]{});
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failure while sending closes the port and marks the printer disconnected, so the
            // next print goes through reconnect.
            safeClosePort();
            printStatus = PrintStatus.DISCONNECTED;
            notifyConnectFailureAndOpenSelector();
        }
    }

    /**
     * 始终按 TSC 模式打印，使用默认偏移、列数和间隙。
     */
    @Override
    public void printImage(Bitmap bitmap, boolean labelEnable, int printCommand) {
        // Fixed values: TSC mode, offsets 0 and 0, one column and a 2-dot gap; labelEnable has no
        // effect because only the mode-0 branch reads it.
        printImageLabel(bitmap, labelEnable, 1, 0, 0, 1, 2);
    }

    /**
     * @param bitmap       要打印的位图
     * @param labelEnable  是否在末尾发送定位标签指令（仅 ESC POS 模式）
     * @param printCommand 打印模式：0-ESC POS普通位图打印模式，1-TSC 打印模式
     * @param labelWidth   水平偏移
     * @param labelHight   垂直偏移
     * @param labelCol     标签列数
     * @param dropHight    两标签间隙（点）
     */
    @Override
    public void printImageLabel(Bitmap bitmap,
                                boolean labelEnable,
                                int printCommand,
                                int labelWidth,
                                int labelHight,
                                int labelCol,
                                int dropHight) {
        try {
            // A null or recycled bitmap returns before any connection attempt; a printCommand
            // other than 0 or 1 sends nothing after the connection check.
            if (bitmap == null || bitmap.isRecycled()) {
                return;
            }
            if (!ensureConnectedOrOpenSelector()) {
                return;
            }
            if (printCommand == 0) {
                PrinterHelper.PrintData(new byte[]{});
                PrinterHelper.PrintData(ImageOperation.getBitmapData(bitmap));

                if (labelEnable) {
                    Log.d(TAG, "print: islabelEnable 发送定位标签指令");
                    PrinterHelper.PrintData(new byte[]{});
                }
            } else if (printCommand == 1) {
                int PrinterDpi = 203;
                // Pixels are converted at 203 dpi and truncated toward zero, e.g. 576 px gives 576
                // × 25.4 / 203 ≈ 72.07, so 72 mm, and 400 px gives ≈ 50.05, so 50 mm.
                int labelWidthMM = (int) px2mm(bitmap.getWidth(), PrinterDpi);
                int labelHightMM = (int) px2mm(bitmap.getHeight(), PrinterDpi);
                // The label size in millimetres comes from the bitmap itself; the four caller
                // values are passed after it unchanged.
                byte[] labelData = TsplCommandHelper.createTsplCommand(bitmap,
                        labelWidthMM,
                        labelHightMM,
                        labelWidth, labelHight, labelCol, dropHight);
                LogUtils.d(TAG, "TSPL print bytes=" + labelData.length
                        + ", size=" + labelWidthMM +  labelHightMM + "mm"
                        + ", offset=" + labelWidth + "," + labelHight
                        + ", columns=" + labelCol
                        + ", gapDots=" + dropHight);
                PrinterHelper.PrintData(labelData);
            }
        } catch (Exception e) {
            e.printStackTrace();
            safeClosePort();
            printStatus = PrintStatus.DISCONNECTED;
            notifyConnectFailureAndOpenSelector();
        }
    }

    @Override
    public void conntct(String ip, int port) {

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
        // An open port always wins. Otherwise the cached value is returned, which may still hold
        // CONNECTING or CONNECTED from an earlier event.
        if (PrinterHelper.IsOpened()) {
            printStatus = PrintStatus.CONNECTED;
        } else if (printStatus == null) {
            printStatus = PrintStatus.DISCONNECTED;
        }
        return printStatus;
    }

    @Override
    public void onPrinterStatus(int printerStatus, String establish) {
        switch (printerStatus) {
            case 0:
            case 1:
                printStatus = PrintStatus.DISCONNECTED;
                HANDLER.removeCallbacks(reconnectTask);
                // Uses the builder's interval, or 500 ms when init has not run; removing the task
                // first keeps repeated callbacks from stacking retries.
                HANDLER.postDelayed(reconnectTask, mBuilder != null ? mBuilder.reconnectInterval : 500);
                if (mDelegate != null) {
                    mDelegate.bltPrinterConnectFailure();
                }
                break;
            case 2:
                printStatus = PrintStatus.CONNECTING;
                if (mDelegate != null) {
                    mDelegate.bltPrinterConnecting();
                }
                break;
            case 3:
                printStatus = PrintStatus.CONNECTED;
                HANDLER.removeCallbacks(reconnectTask);
                if (mDelegate != null) {
                    mDelegate.bltPrinterConnectSuccess();
                }
                break;
            case 10:
                if (mDelegate != null) {
                    mDelegate.getBltPrinterMsg(establish);
                }
                break;
            default:
                Log.d(TAG, "onPrinterStatus: " + printerStatus + " " + establish);
        }
    }

    @Override
    public void setlabelPrint(boolean checked) {

    }


    public static BlueToothPrinter get() {
        return INSTANCE;
    }

    private void registerBluetoothBroadcast(Context context) {
        // The flag is set before registering; the three filters share one receiver, so a single
        // unregisterReceiver in disconnect removes all of them.
        isRegisterBroadcast = true;
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        IntentFilter filter1 = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        IntentFilter filter2 = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        mReceiver = new BluetoothStatusBroadcastReceive();
        context.registerReceiver(mReceiver, filter);
        context.registerReceiver(mReceiver, filter1);
        context.registerReceiver(mReceiver, filter2);
    }

    /**
     * Returns true only when the port is open, either at once or after one blocking reconnect;
     * otherwise it opens the selector and returns false.
     */
    private boolean ensureConnectedOrOpenSelector() {
        if (PrinterHelper.IsOpened()) {
            printStatus = PrintStatus.CONNECTED;
            return true;
        }
        reconnect();
        if (PrinterHelper.IsOpened()) {
            printStatus = PrintStatus.CONNECTED;
            return true;
        }
        openBluetoothSelectorIfNeed();
        return false;
    }

    private void notifyConnectFailureAndOpenSelector() {
        if (mDelegate != null) {
            mDelegate.bltPrinterConnectFailure();
        }
        openBluetoothSelectorIfNeed();
    }

    /**
     * Swallows any exception from PortClose, so callers can close without first checking that a
     * port is open.
     */
    private void safeClosePort() {
        try {
            PrinterHelper.PortClose();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openBluetoothSelectorIfNeed() {
        try {
            long now = SystemClock.elapsedRealtime();
            // Drops calls within 1500 ms of the last accepted launch: with a launch at 10000 ms, a
            // call at 11200 is dropped and one at 11600 proceeds.
            if (now - lastOpenSelectorTime < OPEN_SELECTOR_INTERVAL) {
                return;
            }
            lastOpenSelectorTime = now;
            // Posted to the main looper because the callers may run on background threads.
            HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        ActivityUtils.startActivity(BluetoothSelectorActivity.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    class ReconnectTask implements Runnable {
        @Override
        public void run() {
            // Posted to the main looper; the reconnect sleeps and opens the port, so it runs on
            // its own thread.
            new Thread(() -> {
                try {
                    reconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
        }
    }

    static float px2mm(int px, int dpi) {
        // 25.4 mm per inch, divided by dots per inch.
        return (px * 25.4f / dpi);
    }

    public static class Builder {
        public Application context;
        /**
         * Package-private; used for PortOpen and to filter ACL broadcasts. A blank value makes
         * connect report failure and open the selector.
         */
        String defaultDeviceMac;
        long reconnectInterval = 500;

        public Builder(Application context, String defaultDeviceMac) {
            this.context = context;
            this.defaultDeviceMac = defaultDeviceMac;
        }

        public Builder setReconnectInterval(int reconnectInterval) {
            // Used as the postDelayed delay in milliseconds when onPrinterStatus reports codes 0
            // or 1.
            this.reconnectInterval = reconnectInterval;
            return this;
        }
    }

    public class BluetoothStatusBroadcastReceive extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            // STATE_OFF closes the port and reports the adapter disabled without scheduling a
            // retry; STATE_ON schedules a reconnect after a fixed 500 ms, not the builder
            // interval.
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // The default of -1 matches no case, so a missing extra is ignored.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        LogUtils.i(TAG, "BluetoothAdapter.STATE_OFF");
                        printStatus = PrintStatus.DISCONNECTED;
                        safeClosePort();
                        if (mDelegate != null) {
                            mDelegate.bltPrinterDisable();
                        }
                        break;
                    case BluetoothAdapter.STATE_ON:
                        LogUtils.i(TAG, "BluetoothAdapter.STATE_ON");
                        if (mDelegate != null) {
                            mDelegate.bltOpen();
                        }
                        HANDLER.removeCallbacks(reconnectTask);
                        HANDLER.postDelayed(reconnectTask, 500);
                        break;
                }
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)
                    || BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                BluetoothDevice fromDevice;
                try {
                    // A failed lookup or cast drops the event.
                    fromDevice = ((BluetoothDevice) (intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)));
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                if (fromDevice != null && mBuilder != null) {
                    String mac = fromDevice.getAddress();
                    //防止手机其他的蓝牙设备干扰
                    if (mac != null && mac.equalsIgnoreCase(mBuilder.defaultDeviceMac)) {
                        // ACL connected only marks CONNECTED and cancels any retry without
                        // touching the port; ACL disconnected closes the port and retries after
                        // 800 ms.
                        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                            LogUtils.i(TAG, "" + mac);
                            printStatus = PrintStatus.CONNECTED;
                            HANDLER.removeCallbacks(reconnectTask);
                        } else {
                            LogUtils.i(TAG, "" + mac);
                            printStatus = PrintStatus.DISCONNECTED;
                            safeClosePort();
                            if (mDelegate != null) {
                                mDelegate.bltPrinterConnectFailure();
                            }
                            HANDLER.removeCallbacks(reconnectTask);
                            HANDLER.postDelayed(reconnectTask, 800);
                        }
                    }
                }
            }
        }
    }

    /**
     * The callbacks run on whichever thread raised the event: the caller's thread in connect or
     * print, and the main thread in the receiver.
     */
    public interface Delegate {
        void bltOpen();

        void bltPrinterNotSupport();

        void bltPrinterDisable();

        void bltPrinterConnecting();

        void bltPrinterConnectSuccess();

        void bltPrinterConnectFailure();

        void getBltPrinterMsg(String msg);
    }
}
