/*
 * Holds one device's name, address and connection status as a Serializable value object. The
 * status getter carries the ConnStatus int definition so lint checks its use against the three
 * STATUS_ constants, while the constructor and setter accept any int.
 */
package com.renrolio.printerlibrary.print;

import androidx.annotation.IntDef;

import java.io.Serializable;

public class DeviceItem implements Serializable {
    /**
     * A fixed version id keeps serialized instances readable across rebuilds as long as the fields
     * stay compatible.
     */
    public static final long serialVersionUID = 585478544L;
    private String deviceName;
    private String deviceAddr;
    private int deviceStatus;
    /**
     * 断开连接
     */
    public static final int STATUS_DISCONNECT = 3;
    /**
     * 已连接
     */
    public static final int STATUS_CONNECTED = 1;
    /**
     * 正在连接
     */
    public static final int STATUS_CONNECTING = 2;

    @ConnStatus
    public int getDeviceStatus() {
        return deviceStatus;
    }

    public void setDeviceStatus(int deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    public DeviceItem(String deviceName, String deviceAddr, int deviceStatus) {
        this.deviceName = deviceName;
        this.deviceAddr = deviceAddr;
        this.deviceStatus = deviceStatus;
    }

    public String getDeviceAddr() {
        return deviceAddr;
    }

    public void setDeviceAddr(String deviceAddr) {
        this.deviceAddr = deviceAddr;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * The allowed set is connected 1, connecting 2 and disconnect 3; no constant is 0, so a zero
     * status falls outside it.
     */
    @IntDef(value = {STATUS_CONNECTED, STATUS_DISCONNECT, STATUS_CONNECTING})
    @interface ConnStatus {

    }
}
