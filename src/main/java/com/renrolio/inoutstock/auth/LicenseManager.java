/*
 * Decides whether the device may use business features by combining an online device-authorization
 * call, license text stored in files on external storage, and a persisted server-denied flag.
 * verifyForBusinessAccess tries the server first when a network is present, and falls back to the
 * local file check unless the denied flag is set; the outcome is kept in sessionAuthorized. A
 * license returned by the server is written to files by saveLicense, which then re-runs the local
 * check, so an online grant counts only once the local check accepts the stored text. Startup
 * verification runs once on a background thread and opens the auth screen on failure.
 */
package com.renrolio.inoutstock.auth;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.SPUtils;
import com.renrolio.auth.AuthUtil;
import com.renrolio.auth.LicenseOfflineUtils;
import com.renrolio.inoutstock.ui.DeviceAuthActivity;
import com.renrolio.library.util.LicenseUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class LicenseManager {
    private static final String TAG = "LicenseManager";
    private static final String LICENSE_FILE_NAME = "vendorlincense.lic";
    private static final String LEGACY_LICENSE_FILE_NAME = "vendorlocallincense.lic";
    private static final String AUTH_STATE_PREFS = "device_auth_state";
    private static final String KEY_SERVER_DENIED = "server_denied";
    private static final int DEVICE_AUTH_COMPANY_CODE = 2;
    private static final String DEVICE_LOGIN_COMPANY_CODE = "VENDOR";

    /**
     * Volatile so the double-checked locking in get publishes a fully constructed instance to
     * other threads.
     */
    private static volatile LicenseManager instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set when the auth screen is launched and reset only by clearAuthActivityFlag; until then,
     * further calls to openAuthActivity do nothing.
     */
    private final AtomicBoolean authActivityOpening = new AtomicBoolean(false);
    /**
     * Makes verifyOnStartup start its thread at most once per process.
     */
    private final AtomicBoolean startupVerificationStarted = new AtomicBoolean(false);

    /**
     * Cached result of the last local check, which lets isLicenseOk skip the file read when it is
     * already true.
     */
    private volatile boolean licenseOk;
    private volatile boolean startupVerificationComplete;
    private volatile boolean sessionAuthorized;

    private LicenseManager(Context context) {
        // Keeps the application context so the singleton does not hold on to whichever Activity
        // was passed in.
        this.appContext = context.getApplicationContext();
    }

    /**
     * Only the first caller's context is used; contexts passed on later calls are ignored.
     */
    public static LicenseManager get(Context context) {
        if (instance == null) {
            synchronized (LicenseManager.class) {
                if (instance == null) {
                    instance = new LicenseManager(context);
                }
            }
        }
        return instance;
    }

    public void verifyOnStartup() {
        if (!startupVerificationStarted.compareAndSet(false, true)) {
            return;
        }
        new Thread(() -> {
            boolean ok = false;
            try {
                ok = verifyForBusinessAccess();
            } catch (Throwable t) {
                Log.e(TAG, "startup license verification failed", t);
            } finally {
                // Runs even when the check throws; ok then stays false, so the auth screen still
                // opens.
                startupVerificationComplete = true;
            }
            if (!ok) {
                openAuthActivity();
            }
        }, "license-verify").start();
    }

    public void requireAuthPage() {
        if (isBusinessAccessGranted()) {
            return;
        }
        openAuthActivity();
    }

    /**
     * Synchronized so only one thread at a time runs the online-then-local sequence. Online
     * success grants access; online failure with the denied flag set refuses it without looking at
     * files; no network, or failure without the flag, falls through to the local file check.
     */
    public synchronized boolean verifyForBusinessAccess() {
        if (hasInternet()) {
            if (verifyOnlineLicense()) {
                sessionAuthorized = true;
                return true;
            }
            // verifyOnlineLicense sets the flag for an unsuccessful answer or one with no result
            // or no license. An exception leaves the flag as it was, so a flag set earlier still
            // blocks the local fallback here.
            if (isServerDenied()) {
                sessionAuthorized = false;
                return false;
            }
        }
        sessionAuthorized = verifyLocalLicense();
        return sessionAuthorized;
    }

    public boolean isBusinessAccessGranted() {
        // The denied flag is checked again because it can be set after the session was authorized.
        return sessionAuthorized && !isServerDenied();
    }

    public boolean verifyLocalLicense() {
        // A server denial overrides any license file on the device.
        if (isServerDenied()) {
            licenseOk = false;
            return false;
        }
        String license = readLocalLicense();
        if (TextUtils.isEmpty(license)) {
            licenseOk = false;
            return false;
        }
        try {
            String imei = getImei();
            String sn = getSn();
            String androidId = getAndroidId();
            String packageName = appContext.getPackageName();
            boolean ok = AuthUtil.checkAuth(imei, sn, androidId, packageName, license);
            // Identifiers are masked and only the license length is logged, so the license text
            // never reaches the log from here.
            Log.d(TAG, "verifyLocalLicense: ok=" + ok
                    + ", sn=" + maskIdentifier(sn)
                    + ", androidId=" + maskIdentifier(androidId)
                    + ", packageName=" + packageName
                    + ", licenseLen=" + license.length());
            licenseOk = ok;
            if (ok) {
                // Stores the current time under the license text as key in the default SPUtils
                // preferences.
                SPUtils.getInstance().put(license, System.currentTimeMillis());
                // Copies a license found only in the legacy file to the primary path; an existing
                // primary file is left untouched.
                syncLicenseToPrimaryFile(license);
            }
            return ok;
        } catch (Throwable t) {
            Log.e(TAG, "verifyLocalLicense failed", t);
            licenseOk = false;
            return false;
        }
    }

    public boolean verifyOnlineLicense() {
        if (!hasInternet()) {
            return false;
        }
        // One snapshot of identifiers is used for both the login and the auth request.
        DeviceInfo deviceInfo = collectDeviceInfo();
        // Errors from the login post are caught and logged inside postDeviceLogin, so they never
        // stop the auth request.
        postDeviceLogin(deviceInfo);
        try {
            JSONObject body = new JSONObject();
            body.put("companycode", DEVICE_AUTH_COMPANY_CODE);
            body.put("imei", deviceInfo.imei);
            body.put("sn", deviceInfo.sn);
            body.put("androidid", deviceInfo.androidId);
            body.put("model", deviceInfo.model);
            body.put("pkgname", deviceInfo.packageName);

            JSONObject response = postJson("api/Wms/DeviceAuth", body);
            // A non-2xx status makes postJson throw and lands in the catch below, so only a 2xx
            // reply without a true success field reaches this denial.
            if (!isSuccess(response)) {
                setServerDenied(true);
                licenseOk = false;
                sessionAuthorized = false;
                Log.w(TAG, "DeviceAuth success=false: " + compactJson(response));
                return false;
            }
            // Both lowercase and capitalized key spellings are accepted.
            JSONObject result = optJSONObject(response, "result", "Result");
            if (result == null) {
                setServerDenied(true);
                Log.w(TAG, "DeviceAuth missing result: " + compactJson(response));
                return false;
            }
            String license = optString(result, "license", "License");
            if (TextUtils.isEmpty(license)) {
                setServerDenied(true);
                Log.w(TAG, "DeviceAuth missing license: " + compactJson(response));
                return false;
            }
            // The flag must be cleared before saveLicense, because saveLicense ends in
            // verifyLocalLicense, which returns false while the flag is set.
            setServerDenied(false);
            sessionAuthorized = saveLicense(deviceInfo.sn, license);
            return sessionAuthorized;
        } catch (Throwable t) {
            Log.e(TAG, "verifyOnlineLicense failed", t);
            // Exceptions leave the denied flag and sessionAuthorized unchanged.
            return false;
        }
    }

    /**
     * Expects the serial number, a pipe, then the license. For sn "ABC123" and input " ABC123|XYZ
     * ", trimming gives "ABC123|XYZ", the prefix "ABC123|" has length 7, and the license is "XYZ".
     */
    public boolean activateByCode(String inputCode) {
        String sn = getSn();
        if (TextUtils.isEmpty(sn) || TextUtils.isEmpty(inputCode)) {
            return false;
        }
        String trimmed = inputCode.trim();
        String prefix = sn + "|";
        if (!trimmed.startsWith(sn) || !trimmed.contains("|")) {
            return false;
        }
        String license = trimmed.substring(prefix.length()).trim();
        // The denied flag is not cleared here, so while it is set, saveLicense's final local check
        // makes activation return false.
        return saveLicense(sn, license);
    }

    public String getSn() {
        return safe(LicenseUtils.getSN());
    }

    public String getImei() {
        return safe(LicenseUtils.getIMEI());
    }

    public String getAndroidId() {
        try {
            // Any exception from DeviceUtils becomes an empty string.
            return safe(DeviceUtils.getAndroidID());
        } catch (Throwable t) {
            return "";
        }
    }

    public void clearAuthActivityFlag() {
        authActivityOpening.set(false);
    }

    public boolean isLicenseOk() {
        // When the cached licenseOk is false, the local check runs again and reads the files.
        return !isServerDenied() && (licenseOk || verifyLocalLicense());
    }

    public boolean hasInternet() {
        try {
            ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }
            Network network = cm.getActiveNetwork();
            if (network == null) {
                return false;
            }
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
            if (capabilities == null) {
                return false;
            }
            // Only Wi-Fi, cellular or Ethernet transports count; any other active network is
            // treated as offline.
            return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
        } catch (Throwable t) {
            return false;
        }
    }

    private boolean saveLicense(String sn, String license) {
        if (TextUtils.isEmpty(license)) {
            return false;
        }
        try {
            // A failure writing the primary file throws to the outer catch and aborts the whole
            // save.
            writeLicenseFile(getPrimaryLicenseFile(), license);
            try {
                // The legacy file is written only when the offline utility's save throws.
                LicenseOfflineUtils.get().saveLicense(sn, license);
            } catch (Throwable ignored) {
                writeLicenseFile(getLegacyLicenseFile(), license);
            }
            SPUtils.getInstance().put(license.trim(), System.currentTimeMillis());
            // The save reports success only if the text just written passes the local check.
            boolean ok = verifyLocalLicense();
            return ok;
        } catch (Throwable t) {
            Log.e(TAG, "saveLicense failed, sn=" + sn, t);
            return false;
        }
    }

    private boolean isServerDenied() {
        // Kept in private preferences so a denial survives restarts; it reads false until first
        // set.
        return appContext.getSharedPreferences(AUTH_STATE_PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_SERVER_DENIED, false);
    }

    private void setServerDenied(boolean denied) {
        // apply writes to disk asynchronously, but the in-memory value is visible at once to later
        // isServerDenied calls in this process.
        appContext.getSharedPreferences(AUTH_STATE_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_SERVER_DENIED, denied)
                .apply();
    }

    private void syncLicenseToPrimaryFile(String license) {
        File primaryFile = getPrimaryLicenseFile();
        if (primaryFile.exists()) {
            return;
        }
        try {
            writeLicenseFile(primaryFile, license);
        } catch (Throwable t) {
            Log.w(TAG, "syncLicenseToPrimaryFile failed", t);
        }
    }

    /**
     * Creates missing parent directories, overwrites any existing content, and writes the trimmed
     * license followed by CRLF.
     */
    private void writeLicenseFile(File file, String license) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            if (!parent.mkdirs()) {
                throw new IOException("Create license dir failed: " + parent);
            }
        }
        try (BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(file, false), StandardCharsets.UTF_8))) {
            writer.write(license.trim());
            writer.write("\r\n");
        }
    }

    private String readLocalLicense() {
        // The primary file wins; the legacy file is read only when the primary is missing, empty
        // or unreadable.
        String license = readLicenseFile(getPrimaryLicenseFile());
        if (!TextUtils.isEmpty(license)) {
            return license;
        }
        return readLicenseFile(getLegacyLicenseFile());
    }

    private String readLicenseFile(File file) {
        if (file == null || !file.exists()) {
            return "";
        }
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
             BufferedReader bufferedReader = new BufferedReader(reader)) {
            StringBuilder sb = new StringBuilder();
            String line;
            // Lines are joined without separators, so the CRLF written by writeLicenseFile is
            // dropped and wrapped text is rejoined.
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString().trim();
        } catch (IOException e) {
            Log.e(TAG, "readLicenseFile failed: " + file, e);
            return "";
        }
    }

    private File getPrimaryLicenseFile() {
        // Resolves to the package-named folder under the external storage root.
        return new File(Environment.getExternalStorageDirectory(), appContext.getPackageName() + "/" + LICENSE_FILE_NAME);
    }

    private File getLegacyLicenseFile() {
        return new File(Environment.getExternalStorageDirectory(), LEGACY_LICENSE_FILE_NAME);
    }

    private void openAuthActivity() {
        // Repeat requests are dropped until clearAuthActivityFlag resets the guard.
        if (!authActivityOpening.compareAndSet(false, true)) {
            return;
        }
        // Posted to the main looper because startActivity is reached from the background
        // verification thread.
        mainHandler.post(() -> {
            Intent intent = new Intent(appContext, DeviceAuthActivity.class);
            // NEW_TASK is required when starting from the application context; CLEAR_TASK removes
            // the task's existing activities so the auth screen stands alone.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            appContext.startActivity(intent);
        });
    }

    private void postDeviceLogin(DeviceInfo deviceInfo) {
        try {
            JSONObject body = new JSONObject();
            body.put("companycode", DEVICE_LOGIN_COMPANY_CODE);
            body.put("imei", deviceInfo.imei);
            body.put("sn", deviceInfo.sn);
            body.put("androidid", deviceInfo.androidId);
            body.put("model", deviceInfo.model);
            postJson("api/Wms/DeviceLogin", body);
        } catch (Throwable t) {
            Log.e(TAG, "postDeviceLogin failed", t);
        }
    }

    private JSONObject postJson(String relativePath, JSONObject body) throws Exception {
        HttpURLConnection connection = null;
        try {
            // normalizeBaseUrl guarantees a trailing slash so the relative path joins correctly.
            URL url = new URL(normalizeBaseUrl("https://app.license.example") + relativePath);
            connection = (HttpURLConnection) url.openConnection();
            // Connect and read each time out after 20 seconds, so one call can block for up to
            // about 40 seconds.
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            try (OutputStream os = connection.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // Non-2xx replies are read from the error stream, which can be null; readStream then
            // returns an empty string.
            String text = readStream(code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream());
            Log.d(TAG, relativePath + " HTTP " + code + ": " + compactText(text));
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + ": " + text);
            }
            // A 2xx body that is not JSON throws JSONException to the caller.
            return new JSONObject(text);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private String readStream(InputStream stream) throws IOException {
        if (stream == null) {
            return "";
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        }
    }

    private static boolean isSuccess(JSONObject response) {
        // Reads "success" first and falls back to "Success" only when the first key is absent;
        // when both are missing the result is false.
        return response != null && response.optBoolean("success", response.optBoolean("Success", false));
    }

    private static JSONObject optJSONObject(JSONObject source, String... keys) {
        if (source == null) {
            return null;
        }
        for (String key : keys) {
            JSONObject child = source.optJSONObject(key);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    private static String optString(JSONObject source, String... keys) {
        if (source == null) {
            return "";
        }
        for (String key : keys) {
            // Empty values are skipped, so the first non-empty value across the given keys is
            // returned.
            String value = source.optString(key, "");
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return "";
    }

    private DeviceInfo collectDeviceInfo() {
        DeviceInfo info = new DeviceInfo();
        info.imei = getImei();
        info.sn = getSn();
        info.androidId = getAndroidId();
        info.model = safe(DeviceUtils.getModel());
        info.packageName = appContext.getPackageName();
        return info;
    }

    private static String normalizeBaseUrl(String baseUrl) {
        String value = TextUtils.isEmpty(baseUrl) ? "https://app.license.example" : baseUrl.trim();
        return value.endsWith("/") ? value : value + "/";
    }

    private static String compactJson(JSONObject json) {
        return compactText(json == null ? "" : json.toString());
    }

    // Single-line, license-masked and truncated text for logging.
    private static String compactText(String value) {
        if (value == null) {
            return "";
        }
        String compact = value.replace('\r', ' ').replace('\n', ' ').trim();
        // Case-insensitively replaces every JSON license value, so "license":"abc" is logged as
        // "license":"***".
        compact = compact.replaceAll("(?i)(\"license\"\\s*:\\s*\")[^\"]*(\")", "$1***$2");
        // Longer text is cut to its first 500 characters plus "...".
        if (compact.length() > 500) {
            return compact.substring(0, 500) + "...";
        }
        return compact;
    }

    private static String maskIdentifier(String value) {
        String text = safe(value);
        // Six or fewer characters show nothing; "ABCDEFGH" becomes "ABC***FGH".
        if (text.length() <= 6) {
            return "***";
        }
        return text.substring(0, 3) + "***" + text.substring(text.length() - 3);
    }

    private static String safe(String value) {
        // Turns null into an empty string and trims surrounding whitespace.
        return value == null ? "" : value.trim();
    }

    /**
     * True once the startup thread has finished, whatever its result.
     */
    public boolean isStartupVerificationComplete() {
        return startupVerificationComplete;
    }

    /**
     * Snapshot of device identifiers filled by collectDeviceInfo and sent in the login and auth
     * requests.
     */
    private static final class DeviceInfo {
        String imei;
        String sn;
        String androidId;
        String model;
        String packageName;
    }
}
