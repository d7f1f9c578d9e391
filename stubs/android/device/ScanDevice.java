// Stand-in for the vendor scanner SDK class android.device.ScanDevice (built into S60/P501 firmware, not served by any
// registry). There is no scan engine here: it only keeps the output mode it was given.
package android.device;

public class ScanDevice {
    private int outScanMode;

    public ScanDevice() {
    }

    /** 0 = the scan engine hands results out as a broadcast. */
    public void setOutScanMode(int mode) {
        outScanMode = mode;
    }
}
