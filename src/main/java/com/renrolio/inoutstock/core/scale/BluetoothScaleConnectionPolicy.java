/*
 * Decides the ordered list of Bluetooth transports to try when connecting to a scale. A forced
 * classic or BLE preference yields a one-entry list. Otherwise plan() returns two entries, the
 * preferred transport then the other one as fallback. The preferred one is the last recorded mode
 * when settled is true, or else is chosen from the device type.
 */
package com.renrolio.inoutstock.core.scale;

import java.util.ArrayList;
import java.util.List;

final class BluetoothScaleConnectionPolicy {
    private static final int DEVICE_TYPE_CLASSIC = 1;
    private static final int DEVICE_TYPE_LE = 2;

    private BluetoothScaleConnectionPolicy() {
    }

    /**
     * Every mode string goes through normalizeConnectionMode first, so null or unknown values
     * count as auto and never reach the list.
     */
    static List<String> plan(String preference, int deviceType, String lastConnectionMode, boolean settled) {
        String mode = BluetoothScalePrefs.normalizeConnectionMode(preference);
        List<String> plan = new ArrayList<>(2);
        if (BluetoothScalePrefs.CONNECTION_CLASSIC.equals(mode) || BluetoothScalePrefs.CONNECTION_BLE.equals(mode)) {
            plan.add(mode);
            return plan;
        }

        String last = BluetoothScalePrefs.normalizeConnectionMode(lastConnectionMode);
        if (settled && (BluetoothScalePrefs.CONNECTION_CLASSIC.equals(last)
                || BluetoothScalePrefs.CONNECTION_BLE.equals(last))) {
            addWithFallback(plan, last);
            return plan;
        }

        // Only type 2 starts with BLE; type 1 and any other value, such as 0 or 3, start with
        // classic.
        if (deviceType == DEVICE_TYPE_LE) {
            addWithFallback(plan, BluetoothScalePrefs.CONNECTION_BLE);
        } else {
            addWithFallback(plan, BluetoothScalePrefs.CONNECTION_CLASSIC);
        }
        return plan;
    }

    /**
     * Always appends exactly two distinct modes; any mode other than classic gets classic as its
     * fallback.
     */
    private static void addWithFallback(List<String> plan, String mode) {
        plan.add(mode);
        plan.add(BluetoothScalePrefs.CONNECTION_CLASSIC.equals(mode)
                ? BluetoothScalePrefs.CONNECTION_BLE
                : BluetoothScalePrefs.CONNECTION_CLASSIC);
    }
}
