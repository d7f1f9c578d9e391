// Stand-in for the ESC/POS Bluetooth printer SDK class com.esc.PrinterHelper (vendor jar, not served by any registry).
// No Bluetooth link is made: PortOpen("Bluetooth,<MAC>") opens the port for any well-formed address, and what is sent
// while it is open is kept by standin.PrinterOutput (bytes in esc.bin, text in esc.txt).
package com.esc;

import android.bluetooth.BluetoothAdapter;

import standin.PrinterOutput;

public class PrinterHelper {
    private static final String OUT = "esc";
    private static volatile String openedPort;

    /** @return 0 when the port is open, -1 otherwise */
    public static synchronized int PortOpen(String portSetting) {
        if (portSetting == null || !portSetting.startsWith("Bluetooth,")
                || !BluetoothAdapter.checkBluetoothAddress(portSetting.substring("Bluetooth,".length()))) {
            return -1;
        }
        openedPort = portSetting;
        return 0;
    }

    public static boolean IsOpened() {
        return openedPort != null;
    }

    public static synchronized int PortClose() {
        openedPort = null;
        return 0;
    }

    /** @return the number of bytes sent, -1 when the port is not open */
    public static synchronized int PrintData(byte[] data) {
        if (openedPort == null) {
            return -1;
        }
        PrinterOutput.bytes(OUT, data);
        return data == null ? 0 : data.length;
    }

    /** @return 0 when sent, -1 when the port is not open */
    public static synchronized int PrintText(String text) {
        if (openedPort == null) {
            return -1;
        }
        PrinterOutput.text(OUT, text);
        return 0;
    }
}
