/*
 * Decides whether this device holds a valid license and pulls device settings from the server.
 * licenseWork gathers device identifiers and checks the license text stored in a file on external
 * storage. When that check fails and a connection exists, it asks the server for a license once;
 * the deviceAuth callback saves the answer and reruns the check. deviceLogin copies server
 * settings into Config and posts a MessageEvent with code 36. The licenseOK and licenseOnline
 * flags live on the one shared instance returned by get().
 */
package com.renrolio.library.util;

import android.Manifest;
import android.bld.DeviceManager;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.google.gson.JsonObject;
import com.renrolio.auth.AuthUtil;
import com.renrolio.library.api.BaseInfoApiPresenter;
import com.renrolio.library.api.LibraryApiResult;
import com.renrolio.library.api.LibraryRequestService;
import com.renrolio.library.api.iview.IBaseInfoView;
import com.renrolio.library.common.Config;
import com.xuexiang.xutil.XUtil;
import com.xuexiang.xutil.app.AppUtils;
import com.xuexiang.xutil.file.FileIOUtils;
import com.xuexiang.xutil.net.NetworkUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

import org.greenrobot.eventbus.EventBus;

/**
 * license验证
 */
public class LicenseUtils implements IBaseInfoView {

    private static final String LICENSE_FILE_NAME = "idiytlincense.lic";
    /**
     * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000. licenseWork accepts a
     * locally checked license only while its saved download time is younger than this.
     */
    private static final long LICENSE_CACHE_WINDOW_MS = 7L * 24 * 60 * 60 * 1000;

    /**
     * Computed once at class load from the external storage root and the package name;
     * readLocalLicense reads this file and deviceAuth overwrites it.
     */
    private static String licensePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + AppUtils.getPackageName() + "/" + LICENSE_FILE_NAME;

    private static LicenseUtils instance;

    private BaseInfoApiPresenter baseInfoApiPresenter;
    /**
     * Set the first time licenseWork sends a deviceAuth request and never cleared, so an instance
     * asks for a license at most once, even when deviceAuth reruns licenseWork.
     */
    private boolean licenseOnline = false;
    /**
     * Nothing resets this once it is true, so a passed check lasts for the life of the instance.
     */
    private boolean licenseOK = false;


    /**
     * Creates the shared instance on the first call; every call still logs the path and calls
     * LibraryRequestService.init().
     */
    public static LicenseUtils get() {
        if (instance == null) {
            instance = new LicenseUtils();
        }
        LogUtils.d("license path", licensePath);
        LibraryRequestService.init();
        return instance;
    }

    /**
     * Tries three slot-0 sources in turn, moving on only while the result is null or blank. A
     * DeviceManager failure is logged and skipped.
     */
    public static String getIMEI() {
        String imei = IMEIUtil.getDeviceId(XUtil.getContext(), 0);
        if (isEmpty(imei)) {
            try {
                imei = new DeviceManager().getIMEI(0);
            } catch (Exception e) {
                LogUtils.e(e);
            }
        }
        if (isEmpty(imei)) {
            imei = IMEIUtil.getDeviceIdByReflect(XUtil.getContext());
        }
        return safeValue(imei);
    }

    public String getDeviceSN() {
        return getSN();
    }

    /**
     * With READ_PHONE_STATE granted, Build.getSerial() replaces the DeviceManager value unless it
     * throws. Each later fallback runs only while the value is blank or equals "unknown" in any
     * letter case, ending with the Android ID. The result is trimmed, and null becomes an empty
     * string.
     */
    public static String getSN() {
        String serial = "";
        try {
            serial = new DeviceManager().getSN();
        } catch (Exception e) {
            LogUtils.e(e);
        }
        if (ContextCompat.checkSelfPermission(XUtil.getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            try {
                serial = Build.getSerial();
            } catch (Exception e) {
                LogUtils.i(e);
            }
        }
        if (isUnknown(serial)) {
            serial = Build.SERIAL;
        }
        if (isUnknown(serial)) {
            serial = getPropSerial();
        }
        if (isUnknown(serial)) {
            serial = getBuildSerial();
        }
        if (isUnknown(serial)) {
            serial = IMEIUtil.getSystemProperties("persist.sys.slot_zero_imei");
        }
        if (isUnknown(serial)) {
            serial = getIMEI();
        }
        if (isUnknown(serial)) {
            serial = IMEIUtil.getSerialNumber();
        }
        if (isUnknown(serial)) {
            serial = DeviceUtils.getAndroidID();
        }
        return safeValue(serial);
    }

    private void licenseWork() {
        baseInfoApiPresenter = new BaseInfoApiPresenter(this);

        String licenseKey = readLocalLicense();
        String imei = getIMEI();
        String serialNo = getSN();
        String androidId = DeviceUtils.getAndroidID();
        String model = DeviceUtils.getModel();
        String appId = AppUtils.getPackageName();

        LogUtils.d("license work", imei, serialNo, androidId, model, appId);

        // The age test reads the time that deviceAuth stores under the license text itself as the
        // key. Example: a license saved three days ago gives 259,200,000 < 604,800,000 ms, so
        // AuthUtil.checkAuth alone decides.
        if (System.currentTimeMillis() - SPUtils.getInstance().getLong(licenseKey) < LICENSE_CACHE_WINDOW_MS && AuthUtil.checkAuth(imei, serialNo, androidId, appId, licenseKey)) {
            licenseOK = true;
        }
        // The result arrives later in deviceAuth; the licenseOnline guard stops the rerun from
        // deviceAuth from asking again.
        if (!licenseOnline && !licenseOK && NetworkUtils.isHaveInternet()) {
            licenseOnline = true;
            baseInfoApiPresenter.deviceAuth(2, imei, serialNo, androidId, model, String.valueOf(System.currentTimeMillis()), appId);
        }
        // Sent on every run with a connection, whether or not the license passed; the answer
        // arrives in deviceLogin.
        if (NetworkUtils.isHaveInternet()) {
            baseInfoApiPresenter.deviceLogin(imei, model, serialNo, androidId, "RENROLIO");
        }

    }

    /**
     * Unlike licenseWork, this skips the seven-day age test and relies only on AuthUtil.checkAuth
     * with freshly read identifiers. Once true, no identifiers are read again.
     */
    public boolean isLicenseOK() {
        if (!licenseOK) {
            String licenseKey = readLocalLicense();
            String imei = getIMEI();
            String serialNo = getSN();
            String androidId = DeviceUtils.getAndroidID();
            String model = DeviceUtils.getModel();
            String appId = AppUtils.getPackageName();

            LogUtils.d("license check", imei, serialNo, androidId, model, appId);

            if (AuthUtil.checkAuth(imei, serialNo, androidId, appId, licenseKey)) {
                licenseOK = true;
            }
        }
        return licenseOK;
    }

    @Override
    public void onError(String msg) {
        ToastUtils.showShort(msg);
    }

    /**
     * On success with a license field, the old file is deleted before writing, and the current
     * time is stored under the license text for the age test. licenseWork then runs again.
     * Failures and results without a license are only logged.
     */
    @Override
    public void deviceAuth(LibraryApiResult<JsonObject> result) {
        LogUtils.d("license", "deviceAuth", result);
        if (!result.getSuccess()) {
            LogUtils.d("license", "deviceAuth", result);
            return;
        }
        if (result.getResult() != null && result.getResult().get("license") != null) {
            //保存本地
            String license = result.getResult().get("license").getAsString();
            File licensefile = new File(licensePath);
            if (licensefile.exists()) {
                licensefile.delete();
            }

            FileIOUtils.writeFileFromString(licensefile, license);
            SPUtils.getInstance().put(license, System.currentTimeMillis());
            verifyLicense();
        }

    }

    public void verifyLicense() {
        //验证
        licenseWork();
    }


    /**
     * Each deviceconfig field is copied into Config only when present. The code-36 event is posted
     * after every response, failed or not.
     */
    @Override
    public void deviceLogin(LibraryApiResult<JsonObject> result) {
        LogUtils.d("license", "deviceLogin", result);
        if (result.getSuccess()) {
            JsonObject dieviceconfig = null;
            if (result.getResult() != null) {
                dieviceconfig = result.getResult().getAsJsonObject("deviceconfig");
            }
            if (dieviceconfig != null) {

                LogUtils.d("license", "deviceLogin", dieviceconfig);
                if (dieviceconfig.get("scanBroadcastName") != null) {
                    Config.setScanBroadcastName(dieviceconfig.get("scanBroadcastName").getAsString());
                }
                if (dieviceconfig.get("scanBroadcastKey") != null) {
                    Config.setScanBroadcaseKey(dieviceconfig.get("scanBroadcastKey").getAsString());
                }
                if (dieviceconfig.get("dcName") != null) {
                    Config.setCompanyName(dieviceconfig.get("dcName").getAsString());
                }

                //获取token
                if (dieviceconfig.get("token") != null) {
                    Config.setToken(dieviceconfig.get("token").getAsString());
                }
            } else {
                LogUtils.d("license", "deviceLogin", result.toString());
            }


        }
        EventBus.getDefault().post((new MessageEvent(36)));

    }

    private String readLocalLicense() {
        File licFile = new File(licensePath);
        if (!licFile.exists()) {
            return "";
        }
        String content = FileIOUtils.readFile2String(licFile);
        return content != null ? content.trim() : "";
    }

    private static boolean isUnknown(String value) {
        return isEmpty(value) || "unknown".equalsIgnoreCase(value);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static String safeValue(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Keeps only the first output line of the getprop command; any failure is logged and gives an
     * empty string.
     */
    private static String getPropSerial() {
        try {
            Process process = Runtime.getRuntime().exec("getprop ro.serialno");
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = reader.readLine();
            reader.close();
            process.destroy();
            return safeValue(line);
        } catch (Exception e) {
            LogUtils.e(e);
            return "";
        }
    }

    private static String getBuildSerial() {
        try {
            return safeValue(Build.getSerial());
        } catch (Exception e) {
            LogUtils.e(e);
            return "";
        }
    }

    /**
     * Reflects on android.os.SystemProperties with "unknown" as the default for an unset key. If
     * reflection fails, the result is an empty string.
     */
    public static String get(String key) {
        String value = "";
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method method = systemProperties.getMethod("get", String.class, String.class);
            value = (String) method.invoke(systemProperties, key, "unknown");
        } catch (Exception e) {
            LogUtils.e(e);
        } catch (Throwable ignored) {
        }
        return value;
    }
}
