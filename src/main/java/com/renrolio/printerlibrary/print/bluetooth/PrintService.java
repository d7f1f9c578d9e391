/*
 * Drives a Bluetooth printer through BluetoothService. The constructor gets the default adapter,
 * asks the user to turn Bluetooth on if needed, and starts a BluetoothService that reports to
 * mHandler. Print methods turn text, barcodes, QR codes and bitmaps (through ImageOperation) into
 * command bytes and send them with write or writeSleep, which split large buffers into 3840-byte
 * chunks. Replies and connection changes come back as messages on mHandler, which decodes status
 * bytes into the shared piInfo and passes them to the registered ICoallBack. getPrinterInfo sets
 * checkPaper so that the next reply's first byte is decoded bit by bit.
 */
package com.renrolio.printerlibrary.print.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Wraps BluetoothService with ESC/POS-style commands for text, barcodes and images. Most methods
 * call mChatService directly. It exists whenever the device has Bluetooth, so it is ready once a
 * user turns Bluetooth on after the constructor asked for it.
 */
public class PrintService {
    private static final String TAG = "PrintService";
    private static final boolean D = true;
    // Message types sent from the BluetoothService Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;

    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";

    /**
     * Printer line width in bytes; ImageOperation scales and pads images to imageWidth * 8 dots,
     * 384 by default. It is static, so a change affects every instance.
     */
    public static int imageWidth = 48;

    // 请求其它应用
    private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
    private static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
    /**
     * Request code for the enable dialog; the result is delivered to the Activity, not to this
     * class.
     */
    private static final int REQUEST_ENABLE_BT = 3;

    /**
     * Extra key that connectDevice(Intent, boolean) reads to find the device address.
     */
    private static String EXTRA_DEVICE_ADDRESS = "device_address";

    // 代表设备的连接
    private String mConnectedDeviceName = null;

    // 蓝牙适配器
    private BluetoothAdapter mBluetoothAdapter = null;

    // 真正做蓝牙的连接的服务器
    private BluetoothService mChatService = null;

    private Context context;

    private String print_Language = "GBK";
    /**
     * Set by getPrinterInfo and cleared by mHandler once a reply is decoded; volatile because it
     * can be written and read on different threads.
     */
    private volatile boolean checkPaper = false;

    /**
     * Returned to callers and updated in place by mHandler, so a caller holding it sees later
     * replies without asking again.
     */
    PrinterInfo piInfo = new PrinterInfo();
    ICoallBack icallBack = null;

    /**
     * context must be an Activity when Bluetooth is off, because it is cast to start the enable
     * request. Without an adapter the constructor returns early and mChatService stays null.
     */
    public PrintService(Context context) {
        this.context = context;

        /**
         * 查看是否打开android蓝牙的功能
         */
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            // Device does not support Bluetooth
            if (D)
                Log.d(TAG, "Bluetooth is not available");
            return;
        }

        if (!mBluetoothAdapter.isEnabled()) {
            //弹出一个请求框，要求要让蓝牙打打开
            Intent enableIntent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ((Activity) this.context).startActivityForResult(enableIntent,
                    REQUEST_ENABLE_BT);
        }
        // Setup the chat session, also while Bluetooth is still off
        if (mChatService == null) {
            // mHandler is set by a field initializer, so it already exists here, and
            // BluetoothService reports back through it.
            mChatService = new BluetoothService(this.context, mHandler);
        }

        // 状态 0：未启动
        if (mChatService != null
                && mChatService.getState() == 0) {
            mChatService.start();
        }

    }

    public synchronized void setOnPrinterStatus(ICoallBack icallBack) {
        this.icallBack = icallBack;
    }

    // 获取打印状态
    public synchronized PrinterInfo getPrinterInfo() {
        // The reply only arrives later through MESSAGE_READ, so the object returned still holds
        // earlier values, all 1 before the first reply.
        checkPaper = true;
        write(new byte[]{0x1B, 0x76});
        return piInfo;
    }

    private synchronized boolean getPrintFree() {
        byte[] data = null;
        try {
            // Sends the same status query but waits for the answer here, with 300 as the wait
            // limit. Bit 0 of the first byte is the error bit mHandler decodes, so a clear bit
            // means free; no reply, an empty reply or an IOException counts as busy.
            data = mChatService.WriteGetData(new byte[]{0x1B, 0x76}, 300);
            if (data != null && data.length > 0) {
                if ((data[0] & 0x01) == 0) return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    // 获取蓝牙地址
    public synchronized String getMacAddress() {
        if (mBluetoothAdapter == null) return "";
        // deviceStr is static in BluetoothService and is shared by all instances.
        return BluetoothService.deviceStr;
    }

    // 确定是否已经连接上蓝牙设备（状态 3：已连接）
    public synchronized boolean isConnected() {
        boolean isConnected = false;
        if (mBluetoothAdapter != null && mChatService != null) {
            if (mChatService.getState() == 3) {
                isConnected = true;
            }
        }
        return isConnected;
    }

    public synchronized String getPrint_Language() {
        return print_Language;
    }

    public synchronized void setPrint_Language(String print_Language, int nLanauge) {
        this.print_Language = print_Language;
        // Sends ESC t n with nLanauge as n; the charset name that getText uses and this table
        // number are set together but not checked against each other.
        write(new byte[]{27, 't', (byte) nLanauge});
    }

    //连接服务的处理程序
    public synchronized void connectDevice(String address) {
        mChatService.ConnectToDevice(address);
    }

    // 断开连接
    public synchronized boolean disconnect() {
        if (mChatService != null) {
            // The service is stopped but kept, so a later connectDevice uses the same instance.
            mChatService.stop();
            if (D)
                Log.e(TAG, "--- ON DESTROY ---");
            return true;
        }
        return false;
    }

    /**
     * 确认蓝牙扫描
     */
    public synchronized void ensureDiscoverable() {
        if (D)
            Log.d(TAG, "ensure discoverable");
        // Asks only when the adapter is not already connectable and discoverable; the duration
        // extra is in seconds.
        if (mBluetoothAdapter.getScanMode() !=
                BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            Intent discoverableIntent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoverableIntent.putExtra(
                    BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
            context.startActivity(discoverableIntent);
        }
    }

    /**
     * 向打印设备发送打印数据
     *
     * @param out 要发送的byte数据
     * @return 是否成功
     */
    public synchronized boolean write(byte[] out) {
        Log.d(TAG, "write: print data size=" + (out == null ? 0 : out.length));

        // Buffers under 3840 bytes go out in one call; longer ones are cut into 3840-byte chunks
        // with a 10 ms pause after each, so 8000 bytes become 3840, 3840 and 320. Null or empty
        // input sends nothing, yet the result is true here as well.
        if (out != null && out.length > 0) {
            /** 当打印数据大于pageSize字节时，分包发送 **/
            int pageSize = 3840;
            if (out.length < pageSize) mChatService.write(out);
            else {
                for (int i = 0; i < out.length; i += pageSize) {
                    // i is the byte offset of the chunk, not its number.
                    Log.d(TAG, "writeSleep,send package no." + i);
                    byte[] temp = new byte[pageSize];

                    // Only the last chunk is shorter than pageSize.
                    if (out.length - i < pageSize) {
                        temp = new byte[out.length - i];
                    }
                    System.arraycopy(out, i, temp, 0, temp.length);
                    mChatService.write(temp);
                    SystemClock.sleep(10);
                }
            }
        }
        return true;
    }

    /**
     * 分包并延时发送打印数据。
     *
     * @param data 数据
     * @return 是否成功写入
     */
    public synchronized boolean writeSleep(byte[] data) {
        // Data up to 3840 bytes is sent without checking the connection. Larger data is sent only
        // in state 3, otherwise the method returns false, and null or empty data also gives false.
        if (data != null && data.length > 0) {
            //不超过分包大小的数据直接发送
            int pageSize = 3840;

            if (data.length <= pageSize) {
                mChatService.write(data);
                return true;
            }

            //判断是否已连接打印机（状态 3：已连接）
            if (mChatService.getState() != 3) {
                Log.d(TAG, "not_connected");
                return false;
            }

            if (data != null && data.length > 0) {
                if (data.length < pageSize) {
                    mChatService.write(data);
                } else {
                    // Each chunk follows a 1 ms pause, shorter than the 10 ms that write uses.
                    for (int i = 0; i < data.length; i += pageSize) {
                        SystemClock.sleep(1);
                        Log.d(TAG, "writeSleep,send package no." + i);
                        byte[] temp = new byte[pageSize];

                        if (data.length - i < pageSize) {
                            temp = new byte[data.length - i];
                        }
                        System.arraycopy(data, i, temp, 0, temp.length);
                        mChatService.write(temp);
                    }
                }
            }
            return true;
        }
        return false;
    }

    // 为远程设备获取蓝牙对象
    public synchronized void connectDevice(Intent data, boolean secure) {
        // The intent must carry the address under EXTRA_DEVICE_ADDRESS; secure is passed straight
        // to BluetoothService.connect.
        Bundle extras = data.getExtras();
        String address = extras.getString(EXTRA_DEVICE_ADDRESS);
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        mChatService.connect(device, secure);
    }

    /**
     * 直接打印String类型的信息，按print_Language指定的编码转码（默认"GBK"）
     */

    public synchronized boolean printText(String message) {
        byte[] data = getText(message);
        return write(data);
    }

    public synchronized boolean printUnicode_1F30(String str) {
        byte[] content = getTextUnicode(str);
        int clength = content.length;
        // Layout is 0x1F 0x30, two length bytes with the high byte first, then the text as
        // UTF-16LE; "AB" becomes 1F 30 00 04 41 00 42 00.
        byte[] buffer = new byte[clength + 4];
        buffer[0] = (byte) 0x1F;
        buffer[1] = (byte) 0x30;
        buffer[2] = (byte) (clength >>> 8);
        buffer[3] = (byte) (clength & 0xff);
        System.arraycopy(content, 0, buffer, 4, clength);
        return write(buffer);
    }


    /**
     * 条形码
     *
     * @param content
     * @return true or false
     */
    public synchronized boolean printBarCode(String content) {
        byte[] value = null;
        try {
            // Barcode bytes are GBK whatever print_Language is set to.
            value = content.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        int clength = value.length;
        byte[] a = new byte[clength + 4];
        // Empty content leaves a as four zero bytes, which are still sent.
        if (clength > 0) {
            a[0] = (byte) 0x1D;// GS
            a[1] = (byte) 0x6B;// k
            a[2] = (byte) 0x49;// m
            // The length is stored in a single byte, so only its low 8 bits are kept.
            a[3] = (byte) (clength);
        }
        // GS w 2 sets the bar module width before the barcode command is sent.
        write(new byte[]{0x1D, 0x77, 2});
        System.arraycopy(value, 0, a, 4, clength);
        return write(a);
    }

    /**
     * 二维码的打印，指令为0x1F 0x11，后跟两字节数据长度（高位在前）和数据内容
     *
     * @param content。
     * @return true or false
     */
    public synchronized boolean printQrCode(String content) {
        byte[] value = getText(content);

        // The text is encoded with print_Language, and the length is two bytes with the high byte
        // first: a 300-byte payload gets 01 2C.
        byte[] a = new byte[value.length + 4];
        if (value.length > 0) {

            a[0] = (byte) 0x1F;
            a[1] = (byte) 0x11;
            a[2] = (byte) (value.length >>> 8);// 长度高8位
            a[3] = (byte) (value.length & 0xff);// 长度低8位
        }
        System.arraycopy(value, 0, a, 4, value.length);
        return write(a);
    }

    /**
     * 打印图片，将bitmap转化为byte数组后，发送到打印机，bitmap的高度不受限制
     */

    public synchronized boolean printRasterImage(Bitmap bmp) {
        byte[] pixels = ImageOperation.getBitmapData(bmp);
        if (pixels != null && pixels.length > 0) {
            return write(pixels);
        }
        return false;
    }

    /**
     * Unlike the other print methods, this one is not synchronized. It polls getPrintFree up to
     * 100 times, 100 ms apart, before and after writeSleep, and each wait stops as soon as the
     * printer is free. writeSleep's result is ignored, so true only means the bitmap gave data.
     */
    public boolean printImage(Bitmap bmp) {
        byte[] data = ImageOperation.StartBmpToPrintCode(bmp);
        if (data != null && data.length > 0) {
            for (int i = 0; i < 100; i++) {
                SystemClock.sleep(100);
                if (getPrintFree()) break;
            }
            writeSleep(data);
            for (int i = 0; i < 100; i++) {
                SystemClock.sleep(100);
                if (getPrintFree()) break;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * 打印灰度图片
     */
    public synchronized boolean printGrayImage(Bitmap bmp) {
        // Dithering first means getBitmapData gets pure black and white, so its threshold keeps
        // exactly the black dots.
        Bitmap bitmap = ImageOperation.convertGreyImgByFloyd(bmp);
        return printRasterImage(bitmap);
    }

    private synchronized byte[] getText(String message) {
        byte[] send;
        try {
            send = message.getBytes(getPrint_Language());
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name falls back to the platform default encoding.
            send = message.getBytes();
        }
        return send;
    }

    private synchronized byte[] getTextUnicode(String message) {
        byte[] send;

        send = string2Unicode(message);

        return send;
    }


    private static synchronized byte[] string2Unicode(String string) {

        try {
            // Java's "unicode" charset is UTF-16, which writes a two-byte byte-order mark and then
            // big-endian units. The loop skips the mark and swaps each pair, giving little-endian
            // bytes, so "A" becomes 41 00.
            byte[] bs = string.getBytes("unicode");
            // Two bytes shorter than bs, because the byte-order mark is dropped.
            byte[] ns = new byte[bs.length - 2];
            int j = 0;
            for (int i = 2; i < bs.length - 1; i += 2) {
                ns[j] = (byte) (bs[i + 1] & 0xff);// 将高八位装入低八位
                ns[j + 1] = (byte) (bs[i] & 0xff);
                j += 2;
            }
            return ns;

        } catch (Exception e) {
            // If the UTF-16 conversion throws, GBK bytes are returned instead.
            try {
                return string.getBytes("GBK");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
                return null;
            }

        }

    }

    // The Handler that gets information back from the BluetoothService
    private final Handler mHandler = new Handler() {
        // The no-argument Handler binds to the Looper of the thread that builds PrintService, so
        // that thread needs a Looper, and every message below is handled on it.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_STATE_CHANGE:
                    Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                    String stateStr = "";
                    switch (msg.arg1) {
                        case 3:
                            stateStr = "connected_to " + mConnectedDeviceName;
                            Log.d(TAG, stateStr);
                            // Sending a status query on connect means the first reply refreshes
                            // piInfo bit by bit.
                            getPrinterInfo();
                            break;
                        case 2:
                            stateStr = "connecting";
                            Log.d(TAG, stateStr);
                            break;
                        case 1:
                        case 0:
                            stateStr = "not_connected";
                            Log.d(TAG, stateStr);
                            break;
                    }

                    // The callback gets the raw state number and the text above, which stays empty
                    // for states other than 0 to 3.
                    if (icallBack != null) {
                        Log.d(TAG, "icallBack " + stateStr);
                        icallBack.onPrinterStatus(msg.arg1, stateStr);
                    }
                    break;
                case MESSAGE_WRITE:
                    byte[] writeBuf = (byte[]) msg.obj;
                    int writelen = msg.arg1;
                    String writeMessage = new String(writeBuf);
                    break;
                case MESSAGE_READ:
                    byte[] readBuf = (byte[]) msg.obj;
                    int readLen = msg.arg1;
                    String readMessage = new String(readBuf, 0, msg.arg1);

                    // Every reply first sets paper from its text, so a reply without "No Paper"
                    // marks paper as present.
                    if (readMessage.contains("No Paper")) //无纸 =1，有纸 =0
                        piInfo.setPaper(1);
                    else
                        piInfo.setPaper(0);

                    if (checkPaper) {
                        checkPaper = false;
                        // Bits 0 to 3 of the first byte give state, voltage, temperature and
                        // paper, overriding the text check: 0x09 sets state 1, voltage 0,
                        // temperature 0 and paper 1.
                        piInfo.setState((byte) ((readBuf[0] >> 0) & 0x01));//错误状态：0 正常 1 错误
                        piInfo.setVoltage((byte) ((readBuf[0] >> 1) & 0x01));
                        piInfo.setTemperature((byte) ((readBuf[0] >> 2) & 0x01));
                        piInfo.setPaper((byte) ((readBuf[0] >> 3) & 0x01));

                    }

                    Log.d(TAG, "MESSAGE_READ SIZE:" + readLen);
                    // Replies reach the callback with code 10, which keeps them apart from the
                    // connection states 0 to 3.
                    if (icallBack != null)
                        icallBack.onPrinterStatus(10, readMessage);
                    break;
                case MESSAGE_DEVICE_NAME:

                    // Stored only for the log text when the state changes to 3.
                    mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);

                    Log.d(TAG, "Connected to " + mConnectedDeviceName);
                    break;
                case MESSAGE_TOAST:
                    Log.d(TAG, msg.getData().getString(TOAST));
                    break;
            }
        }
    };
}
