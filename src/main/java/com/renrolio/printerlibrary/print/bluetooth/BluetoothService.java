/*
 * Keeps one RFCOMM link to a printer and reports its life cycle to the handler. connect and
 * ConnectToDevice cancel any earlier threads and start a ConnectThread. On success it hands the
 * socket to connected, which starts a ConnectedThread that reads in a loop. A connect failure or
 * read error puts the state back to 1. Callbacks compare the calling thread with mConnectThread or
 * mConnectedThread under the object lock, so a superseded thread changes nothing. write and
 * WriteGetData take the current reader thread under the lock and write outside it.
 */
package com.renrolio.printerlibrary.print.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Classic Bluetooth (SPP) link to one printer for PrintService. A connect thread opens the
 * socket, a reader thread passes everything the printer sends to the handler, and writes go
 * straight to the socket. Every change is posted to the handler with the PrintService.MESSAGE_*
 * codes. States: 0 idle, 1 started and waiting for a device, 2 connecting, 3 connected.
 */
@SuppressLint("MissingPermission")
public class BluetoothService {
    private static final String TAG = "BluetoothService";
    /**
     * The standard Serial Port Profile service UUID; the printer's RFCOMM socket is looked up by
     * it.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static final int STATE_NONE = 0;
    private static final int STATE_LISTEN = 1;
    private static final int STATE_CONNECTING = 2;
    private static final int STATE_CONNECTED = 3;

    /**
     * Address of the device last connected; "" before the first connection.
     */
    public static String deviceStr = "";

    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    /**
     * Guarded by this object's lock; every read and write of it happens in synchronized code.
     */
    private int mState = STATE_NONE;
    /**
     * Set while WriteGetData waits: the next data read goes there instead of to the handler.
     */
    private volatile BlockingQueue<byte[]> mReplyQueue;

    public BluetoothService(Context context, Handler handler) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mHandler = handler;
    }

    /**
     * Posts MESSAGE_STATE_CHANGE with the new state in arg1 on every call, even when the state
     * does not change.
     */
    private synchronized void setState(int state) {
        Log.d(TAG, "setState() " + mState + " -> " + state);
        mState = state;
        mHandler.obtainMessage(PrintService.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    public synchronized int getState() {
        return mState;
    }

    /**
     * Drops any link and waits for ConnectToDevice or connect (state 1).
     */
    public synchronized void start() {
        // Closing the sockets makes a blocked connect or read throw. Their failure callbacks then
        // find they are no longer current and return without touching the state.
        cancelThreads();
        setState(STATE_LISTEN);
    }

    /**
     * Connects to the device with this MAC address over a secure socket.
     */
    public synchronized void ConnectToDevice(String address) {
        if (mAdapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            sendToast("无效的蓝牙地址 " + address);
            return;
        }
        // Always a secure socket; an insecure one is only reached by calling connect with false.
        connect(mAdapter.getRemoteDevice(address), true);
    }

    /**
     * Drops any link and starts connecting to the device; the outcome arrives as a state change.
     */
    public synchronized void connect(BluetoothDevice device, boolean secure) {
        cancelThreads();
        mConnectThread = new ConnectThread(device, secure);
        mConnectThread.start();
        // The new thread may already be running, but connected and connectionFailed both need this
        // lock, which is held here. So STATE_CONNECTING is always posted before 3 or the fall back
        // to 1.
        setState(STATE_CONNECTING);
    }

    /**
     * Only called by a ConnectThread that holds the lock and has confirmed it is still current.
     */
    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        mConnectThread = null;
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();
        deviceStr = device.getAddress();

        String name;
        try {
            // Without BLUETOOTH_CONNECT this throws; the address is sent as the name then, and
            // also when the name is null.
            name = device.getName();
        } catch (SecurityException e) {
            name = null;
        }
        Message msg = mHandler.obtainMessage(PrintService.MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        bundle.putString(PrintService.DEVICE_NAME, name != null ? name : device.getAddress());
        msg.setData(bundle);
        mHandler.sendMessage(msg);

        // The device name is posted before state 3, so the handler already has the name when it
        // sees the connection.
        setState(STATE_CONNECTED);
    }

    public synchronized void stop() {
        cancelThreads();
        setState(STATE_NONE);
    }

    /**
     * Sends the bytes; does nothing unless connected. A write error is logged.
     */
    public void write(byte[] out) {
        ConnectedThread thread;
        synchronized (this) {
            if (mState != STATE_CONNECTED) {
                return;
            }
            // The write runs outside the lock, so a slow socket does not hold up state changes. If
            // the link is cancelled meanwhile, the write fails on the closed socket and is only
            // logged.
            thread = mConnectedThread;
        }
        try {
            thread.write(out);
        } catch (IOException e) {
            Log.e(TAG, "write failed", e);
        }
    }

    /**
     * Sends the bytes and waits up to timeoutMs for the printer's reply. Returns the reply, or an
     * empty array when none came in time.
     *
     * @throws IOException when not connected or the write fails
     */
    public byte[] WriteGetData(byte[] out, int timeoutMs) throws IOException {
        ConnectedThread thread;
        synchronized (this) {
            if (mState != STATE_CONNECTED) {
                throw new IOException("not connected");
            }
            thread = mConnectedThread;
        }
        // With capacity 1 the reader's offer succeeds only for the first chunk read. Later chunks
        // that arrive before the reset go to the handler as MESSAGE_READ, so a reply read in two
        // pieces returns only the first.
        BlockingQueue<byte[]> queue = new ArrayBlockingQueue<>(1);
        // Installed before the write, so a reply that comes back at once is still caught.
        mReplyQueue = queue;
        try {
            thread.write(out);
            // For example, with timeoutMs 500 and nothing read in 500 ms the result is an empty
            // array. A zero or negative timeout returns at once.
            byte[] reply = queue.poll(timeoutMs, TimeUnit.MILLISECONDS);
            return reply != null ? reply : new byte[0];
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller before turning it into an IOException.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("interrupted while waiting for the printer");
        } finally {
            // Runs even when the write throws, so later reads go to the handler again.
            mReplyQueue = null;
        }
    }

    /**
     * Callers must hold the lock; each caller here is synchronized.
     */
    private void cancelThreads() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    private void sendToast(String text) {
        Message msg = mHandler.obtainMessage(PrintService.MESSAGE_TOAST);
        Bundle bundle = new Bundle();
        bundle.putString(PrintService.TOAST, text);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    private void connectionFailed(ConnectThread thread) {
        synchronized (this) {
            if (mConnectThread != thread) {
                // Cancelled by stop, start or a newer connect, which already set the state.
                return;
            }
            // Cleared under the lock, so a later stop does not cancel a thread that has already
            // finished.
            mConnectThread = null;
        }
        sendToast("无法连接设备");
        setState(STATE_LISTEN);
    }

    private void connectionLost(ConnectedThread thread) {
        synchronized (this) {
            if (mConnectedThread != thread) {
                return;
            }
            mConnectedThread = null;
        }
        // The reader has ended, so its socket is closed here.
        thread.cancel();
        sendToast("设备连接已断开");
        setState(STATE_LISTEN);
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice mDevice;
        private final boolean mSecure;
        private volatile BluetoothSocket mSocket;

        ConnectThread(BluetoothDevice device, boolean secure) {
            mDevice = device;
            mSecure = secure;
            setName("BluetoothConnect-" + device.getAddress());
        }

        @Override
        public void run() {
            BluetoothSocket socket = null;
            try {
                // A running search slows the connection down.
                if (mAdapter != null) {
                    mAdapter.cancelDiscovery();
                }
                socket = mSecure ? mDevice.createRfcommSocketToServiceRecord(SPP_UUID)
                        : mDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                // Published before the blocking connect, so cancel on another thread can close the
                // socket and abort the attempt.
                mSocket = socket;
                socket.connect();
            } catch (IOException | SecurityException e) {
                Log.e(TAG, "connect failed: " + e.getMessage());
                closeQuietly(socket);
                connectionFailed(this);
                return;
            }
            // Under the lock the currency check and connected happen together with respect to
            // cancelThreads. A thread cancelled just after connect returned closes its own socket
            // instead.
            synchronized (BluetoothService.this) {
                if (mConnectThread != this) {
                    closeQuietly(socket);
                    return;
                }
                connected(socket, mDevice);
            }
        }

        void cancel() {
            closeQuietly(mSocket);
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket mSocket;
        private final InputStream mIn;
        private final OutputStream mOut;

        ConnectedThread(BluetoothSocket socket) {
            mSocket = socket;
            InputStream in = null;
            OutputStream out = null;
            try {
                in = socket.getInputStream();
                out = socket.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "socket streams not available", e);
            }
            // When the streams cannot be obtained both stay null: run reports the link lost at
            // once and write throws.
            mIn = in;
            mOut = out;
            setName("BluetoothConnected");
        }

        @Override
        public void run() {
            if (mIn == null) {
                connectionLost(this);
                return;
            }
            // Reused for every read, so each chunk of up to 1024 bytes is copied before it is
            // handed on.
            byte[] buffer = new byte[1024];
            while (true) {
                try {
                    int len = mIn.read(buffer);
                    // -1 marks end of stream and is handled like a read error.
                    if (len < 0) {
                        throw new IOException("stream closed");
                    }
                    byte[] data = Arrays.copyOf(buffer, len);
                    BlockingQueue<byte[]> queue = mReplyQueue;
                    // The offer fails when WriteGetData is not waiting or its slot is already
                    // full; the data then goes to the handler.
                    if (queue != null && queue.offer(data)) {
                        continue;
                    }
                    mHandler.obtainMessage(PrintService.MESSAGE_READ, len, -1, data).sendToTarget();
                } catch (IOException e) {
                    Log.d(TAG, "read ended: " + e.getMessage());
                    connectionLost(this);
                    break;
                }
            }
        }

        void write(byte[] buffer) throws IOException {
            if (mOut == null) {
                throw new IOException("not connected");
            }
            mOut.write(buffer);
            // The posted object is the caller's array itself.
            mHandler.obtainMessage(PrintService.MESSAGE_WRITE, buffer.length, -1, buffer).sendToTarget();
        }

        void cancel() {
            closeQuietly(mSocket);
        }
    }

    private static void closeQuietly(BluetoothSocket socket) {
        // cancel can run before the socket exists, so the socket may be null.
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (IOException e) {
            Log.d(TAG, "close failed: " + e.getMessage());
        }
    }
}
