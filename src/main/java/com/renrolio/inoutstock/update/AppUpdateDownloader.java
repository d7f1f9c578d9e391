/*
 * Downloads the APK on the calling thread and reports through a Listener. download picks
 * app-specific external Downloads or, failing that, internal files. It streams downloadUrl into
 * update_<version>.apk, reports each change in whole percent, then verifies a hash before
 * onSuccess. Failures, including a hash mismatch, go to onError instead of being thrown.
 */
package com.renrolio.inoutstock.update;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

/** Downloads an APK into app-specific storage and optionally verifies its hash. */
public class AppUpdateDownloader {

    /**
     * All callbacks run on the thread that called download, so a UI caller must post them to the
     * main thread.
     */
    public interface Listener {
        void onProgress(int percent);
        void onSuccess(File file);
        void onError(Exception error);
    }

    public void download(Context context, AppUpdateInfo info, Listener listener) {
        HttpURLConnection connection = null;
        try {
            File directory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            // getExternalFilesDir returns null when shared storage is unavailable, so internal
            // storage is the fallback.
            if (directory == null) directory = context.getFilesDir();
            if (!directory.exists() && !directory.mkdirs()) {
                throw new IllegalStateException("无法创建更新下载目录");
            }
            // Example: versionName "1.2 beta" gives update_1.2_beta.apk. A later download of the
            // same version overwrites it, since the stream below opens with append false.
            File target = new File(directory, "update_" + safeName(info.versionName, info.versionCode) + ".apk");

            connection = (HttpURLConnection) new URL(info.downloadUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IllegalStateException("下载失败，HTTP " + status);
            }

            // This is -1 when the server sends no length. Then no intermediate progress is
            // reported, only the final 100.
            long total = connection.getContentLengthLong();
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(target, false)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int read;
                int lastPct = -1;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    done += read;
                    if (total > 0) {
                        // Uses long arithmetic so large files do not overflow. Example: 4096 of
                        // 8192 bytes gives 50. A callback fires only when the integer percent
                        // changes.
                        int pct = (int) (done * 100 / total);
                        if (pct != lastPct) {
                            lastPct = pct;
                            listener.onProgress(pct);
                        }
                    }
                }
                output.flush();
            }
            // Runs after the output is closed so the whole file is on disk. A mismatch throws
            // before onSuccess and leaves the file in place.
            verifyHash(target, info);
            listener.onProgress(100);
            listener.onSuccess(target);
        } catch (Exception e) {
            listener.onError(e);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static void verifyHash(File file, AppUpdateInfo info) throws Exception {
        // SHA-256 takes precedence over MD5; no check when neither hash is given.
        if (notEmpty(info.fileSha256)) {
            String actual = digest(file, "SHA-256");
            if (!actual.equalsIgnoreCase(info.fileSha256.trim())) {
                throw new SecurityException("安装包 SHA-256 校验失败");
            }
        } else if (notEmpty(info.fileMd5)) {
            String actual = digest(file, "MD5");
            if (!actual.equalsIgnoreCase(info.fileMd5.trim())) {
                throw new SecurityException("安装包 MD5 校验失败");
            }
        }
    }

    private static String digest(File file, String algorithm) throws Exception {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        byte[] bytes = digest.digest();
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        // value & 0xff turns the signed byte into 0–255, so -1 prints as "ff" and every byte gives
        // two lowercase hex digits.
        for (byte value : bytes) sb.append(String.format(Locale.US, "%02x", value & 0xff));
        return sb.toString();
    }

    private static String safeName(String versionName, int versionCode) {
        // Falls back to versionCode when versionName is blank. Any character outside letters,
        // digits, '.', '_' and '-' becomes '_' so the file name is valid.
        String raw = notEmpty(versionName) ? versionName : String.valueOf(versionCode);
        return raw.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private static boolean notEmpty(String value) {
        return value != null && !value.trim().isEmpty();
    }
}
