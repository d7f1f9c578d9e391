package com.renrolio.printerlibrary.print.bluetooth;

/**
 * 打印机状态回调
 */
public interface ICoallBack {
    /**
     * @param state 0 idle, 1 waiting for a device, 2 connecting, 3 connected (the BluetoothService
     *              states); 10 when the printer sent data back
     * @param msg   the state as text, or for 10 the data read
     */
    void onPrinterStatus(int state, String msg);
}
