/*
 * Keeps one shared instance that stores the activation license in a file at the external storage
 * root and checks it through the native AuthUtil check. saveLicense replaces the file contents and
 * then runs verifyLicense. The result of verifyLicense also sets the licenseOK flag that
 * isLicenseOK reads.
 */
package com.renrolio.auth;

import android.os.Environment;

import com.blankj.utilcode.util.DeviceUtils;
import com.renrolio.library.util.LicenseUtils;
import com.xuexiang.xutil.app.AppUtils;
import com.xuexiang.xutil.file.FileIOUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.RandomAccessFile;

public class LicenseOfflineUtils {
    static LicenseOfflineUtils licenseUtils;
    String licensePath = Environment.getExternalStorageDirectory() + "/idiytlocallincense.lic";
    /**
     * Only ever set to true, so once a check passes, later failing checks still report success for
     * this instance.
     */
    boolean licenseOK = false;

    /**
     * Lazily created on the first call and kept in a static field.
     */
    public static LicenseOfflineUtils get() {
        if (licenseUtils == null) {
            licenseUtils = new LicenseOfflineUtils();
        }
        return licenseUtils;
    }

    /**
     * 校验本地授权文件
     */
    public boolean verifyLicense() {
        File file = new File(licensePath);
        String license = "";
        // A missing file leaves license empty, so the native check is skipped and the flag stays
        // unchanged. Trimming drops the CRLF that saveLicense writes.
        if (file.exists()) {
            license = FileIOUtils.readFile2String(file);
            if (license != null && !license.isEmpty()) {
                license = license.trim();
            }
        }

        String packageName = AppUtils.getPackageName();
        String imei = LicenseUtils.getIMEI();
        String sn = LicenseUtils.getSN();
        String android_id = DeviceUtils.getAndroidID();
        // The native check binds the license to IMEI, serial, Android ID and package name. A check
        // that cannot run (native library missing) refuses the license, as LicenseManager does.
        try {
            if (license != null && !license.isEmpty() && AuthUtil.checkAuth(imei, sn, android_id, packageName, license)) {
                licenseOK = true;
            }
        } catch (Throwable checkUnavailable) {
            // licenseOK stays as it was
        }
        return licenseOK;
    }

    public boolean saveLicense(String imei, String license) {
        String data = license + "\r\n";
        try {
            File llFile = new File(licensePath);
            if (!llFile.exists()) {
                llFile.createNewFile();
            } else {
                // An existing file is truncated to zero length by opening a writer without append.
                // The seek below therefore lands at offset 0, and the new license replaces the old
                // one.
                FileWriter fileWriter = new FileWriter(llFile);
                fileWriter.write("");
                fileWriter.flush();
                fileWriter.close();
            }
            RandomAccessFile randomFile = new RandomAccessFile(llFile, "rwd");
            randomFile.seek(llFile.length());//指向文件末尾
            randomFile.write(data.getBytes());
            randomFile.close();
            boolean verify = verifyLicense();
            return verify;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isLicenseOK() {
        return licenseOK;
    }
}
