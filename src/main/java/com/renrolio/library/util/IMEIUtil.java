package com.renrolio.library.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.LogUtils;

import java.lang.reflect.Method;

/**
 * 设备 IMEI / 序列号 获取
 * Each lookup gives "" (or "unknown" for an unset system property) when the device or the
 * missing READ_PHONE_STATE permission does not allow it; LicenseUtils then tries its next source.
 */
@SuppressLint({"MissingPermission", "HardwareIds"})
public class IMEIUtil {

    /**
     * IMEI of the given SIM slot (0 = first). Needs READ_PHONE_STATE; Android 10 and later refuse
     * it to ordinary apps, which gives "".
     */
    public static String getDeviceId(Context context, int slotIndex) {
        try {
            if (context == null || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return "";
            }
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) {
                return "";
            }
            String imei;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                imei = tm.getImei(slotIndex);
            } else {
                imei = tm.getDeviceId(slotIndex);
            }
            return imei == null ? "" : imei;
        } catch (Throwable e) {
            LogUtils.e(e);
            return "";
        }
    }

    /**
     * Calls TelephonyManager.getDeviceId() through reflection, for systems whose public slot
     * lookup gives nothing.
     */
    public static String getDeviceIdByReflect(Context context) {
        try {
            if (context == null) {
                return "";
            }
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) {
                return "";
            }
            Method method = tm.getClass().getMethod("getDeviceId");
            Object value = method.invoke(tm);
            return value == null ? "" : value.toString();
        } catch (Throwable e) {
            LogUtils.e(e);
            return "";
        }
    }

    /**
     * Reads a system property; the same lookup as LicenseUtils.get ("unknown" when unset, "" when
     * the lookup fails).
     */
    public static String getSystemProperties(String key) {
        return LicenseUtils.get(key);
    }

    /**
     * Serial number from the system properties that some devices fill instead of ro.serialno.
     */
    public static String getSerialNumber() {
        String[] keys = {"ro.boot.serialno", "ril.serialnumber"};
        for (String key : keys) {
            String value = getSystemProperties(key);
            if (value != null && !value.trim().isEmpty() && !"unknown".equalsIgnoreCase(value.trim())) {
                return value.trim();
            }
        }
        return "";
    }
}
