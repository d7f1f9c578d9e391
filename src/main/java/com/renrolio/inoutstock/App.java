/*
 * Starts storage and utility libraries, sets up hardware barcode scanning through broadcasts,
 * launches background sync and peripheral services, and holds activities behind license and login
 * checks. One receiver listens on either a set of built-in actions or a single configured action;
 * it tries several extra keys, trims the code, drops quick repeats, and posts the code on
 * EventBus. onCreate opens the database, sets the server URL, configures the scanner, schedules
 * delayed re-applies and peripheral init on the main looper, and runs sync setup on a daemon
 * thread. Lifecycle callbacks then re-apply scanner mode, enforce auth on each start and resume,
 * and pause or resume a UHF TID scanner with each activity.
 */
package com.renrolio.inoutstock;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.device.ScanDevice;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.blankj.utilcode.util.LogUtils;
import com.renrolio.inoutstock.auth.LicenseManager;
import com.renrolio.inoutstock.core.scan.UhfTidScanner;
import com.renrolio.inoutstock.sync.AppPermissionGuard;
import com.renrolio.inoutstock.sync.ScannerPrefs;
import com.renrolio.inoutstock.sync.SyncPrefs;
import com.renrolio.inoutstock.sync.SyncScheduler;
import com.renrolio.inoutstock.ui.DeviceAuthActivity;
import com.renrolio.inoutstock.ui.LoginActivity;
import com.renrolio.inoutstock.ui.ServerConfigActivity;
import com.renrolio.inoutstock.ui.SplashActivity;
import com.renrolio.library.util.MessageEvent;
import com.renrolio.library.util.TTSService;
import com.renrolio.printerlibrary.print.PrintManager;
import com.xuexiang.xutil.XUtil;

import org.greenrobot.eventbus.EventBus;
import org.litepal.LitePal;

/**
 * Application entry – initialises LitePal, xUtils, the barcode scanner, sync and auth checks.
 */
public class App extends Application {
    /**
     * Set in onCreate and returned by get(); it stays null until onCreate has run.
     */
    private static App instance;

    /**
     * A repeat of the same code is dropped only inside this window: a code at 1000 ms repeated at
     * 1100 ms is ignored, but a repeat at 1130 ms is delivered.
     */
    private static final long DUPLICATE_SCAN_WINDOW_MS = 120L;

    /**
     * Lets applyScannerConfig unregister the receiver before registering it again, so it is never
     * registered twice.
     */
    private boolean scanReceiverRegistered;
    private ScanDevice scanDevice;
    /**
     * Together with lastScanCode, holds the last delivered scan. Both start empty, and blank codes
     * are never delivered, so the first real scan always passes the duplicate check.
     */
    private long lastScanTime = 0L;
    private String lastScanCode = "";

    private static final String QS_SCAN_ACTION = "com.qs.scancode";
    private static final String QS_SCAN_DATA_KEY = "data";

    /**
     * Only used when ScannerPrefs has no manual config; a manual config replaces this whole list
     * with one action.
     */
    private static final String[] BUILT_IN_SCAN_ACTIONS = {
            "com.scanner.broadcast",
            "scan.rcv.message",
            QS_SCAN_ACTION,
            "com.android.server.scannerservice.broadcast",
            "android.intent.ACTION_DECODE_DATA"
    };

    private final BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getExtras() == null) {
                return;
            }
            // The configured data key is tried first, then the fixed fallback keys in order. The
            // first non-blank value wins.
            String code = intent.getExtras().getString(ScannerPrefs.getDataKey(context));
            if (TextUtilsCompat.isEmpty(code)) {
                code = intent.getExtras().getString(QS_SCAN_DATA_KEY);
            }
            if (TextUtilsCompat.isEmpty(code)) {
                code = intent.getExtras().getString("barcodeData");
            }
            if (TextUtilsCompat.isEmpty(code)) {
                code = intent.getExtras().getString("barcode_string");
            }
            if (TextUtilsCompat.isEmpty(code)) {
                code = intent.getExtras().getString("scannerdata");
            }
            if (TextUtilsCompat.isEmpty(code)) {
                Log.d("BroadcastReceiver", "empty barcode, ignore");
                return;
            }
            // Trimming happens before the duplicate check, so codes that differ only by
            // surrounding whitespace count as the same scan.
            code = code.trim();
            // elapsedRealtime is monotonic, so changes to the wall clock cannot break the
            // duplicate window.
            long now = SystemClock.elapsedRealtime();
            if (code.equals(lastScanCode) && (now - lastScanTime) < DUPLICATE_SCAN_WINDOW_MS) {
                Log.d("BroadcastReceiver", "duplicate scan ignored: " + code);
                return;
            }
            lastScanTime = now;
            lastScanCode = code;
            Log.d("BroadcastReceiver", "scan delivered: " + code);
            // Subscribers receive the trimmed code as the payload of a MessageEvent tagged 17.
            EventBus.getDefault().post(new MessageEvent(17, code));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        LitePal.initialize(this);
        // Opens the LitePal database now instead of waiting for the first query.
        LitePal.getDatabase();
        XUtil.init(this);
        // Points Config.BASE_URL at the update server before any later step reads it.
        AppConfig.applyDeviceAuthServer();

        // Scanner mode and the receiver are set up at once. The scheduled calls below apply the
        // mode and the service settings again after 300 ms and 500 ms.
        configureDeviceScannerMode();
        applyScannerConfig();
        scheduleScannerModeReapply();
        schedulePeripheralInit();

        // Sync setup runs off the main thread. The thread is a daemon, so it never keeps the
        // process alive.
        Thread initThread = new Thread(this::runDeferredInit, "wms-app-init");
        initThread.setDaemon(true);
        initThread.start();

        registerActivityLifecycleCallbacks(new AuthLifecycleCallbacks());
        LicenseManager.get(this).verifyOnStartup();
    }

    /**
     * Matches DEVICE or MODEL containing "S60" or equal to "P501". A null field is treated as an
     * empty string.
     */
    private boolean isBroadcastScannerDevice() {
        String device = Build.DEVICE == null ? "" : Build.DEVICE;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        return device.contains("S60") || "P501".equals(device)
                || model.contains("S60") || "P501".equals(model);
    }

    private void configureDeviceScannerMode() {
        String device = Build.DEVICE == null ? "" : Build.DEVICE;
        String model = Build.MODEL == null ? "" : Build.MODEL;

        if (!isBroadcastScannerDevice()) {
            return;
        }

        try {
            // One ScanDevice is created lazily and reused on every later call.
            if (scanDevice == null) {
                scanDevice = new ScanDevice();
            }
            // Mode 0 is the value the log reports as broadcast scan mode.
            scanDevice.setOutScanMode(0);
            Log.i("Scanner", "broadcast scan mode applied, device=" + device
                    + ", model=" + model);
        } catch (Throwable t) {
            // Throwable is caught, errors included, so a scanner failure is only logged and
            // startup goes on.
            Log.w("Scanner", "broadcast scan mode initialization skipped", t);
        }
    }

    private void scheduleScannerModeReapply() {
        Handler handler = new Handler(getMainLooper());
        handler.postDelayed(this::configureDeviceScannerMode, 300L);
        handler.postDelayed(this::configureScannerBroadcast, 500L);
    }

    /**
     * Public and synchronized so callers can re-register after changing ScannerPrefs. An
     * unregister failure is ignored, and the flag is cleared either way.
     */
    public synchronized void applyScannerConfig() {
        if (scanReceiverRegistered) {
            try {
                unregisterReceiver(mScanReceiver);
            } catch (Exception ignored) {
            }
            scanReceiverRegistered = false;
        }
        registerScanReceiver();
        configureScannerBroadcast();
    }

    private void registerScanReceiver() {
        IntentFilter filter = new IntentFilter();
        if (ScannerPrefs.hasManualConfig(this)) {
            filter.addAction(ScannerPrefs.getBroadcastAction(this));
        } else {
            for (String action : BUILT_IN_SCAN_ACTIONS) {
                filter.addAction(action);
            }
        }
        // From API 33 the receiver is registered as exported, so scanner broadcasts sent from
        // outside the app still arrive.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mScanReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mScanReceiver, filter);
        }
        scanReceiverRegistered = true;
    }

    /**
     * Tells the scanner service which action and extra key to broadcast with. The defaults are the
     * QS action and "data", and the receiver also checks both of them.
     */
    private void configureScannerBroadcast() {
        String action = ScannerPrefs.hasManualConfig(this)
                ? ScannerPrefs.getBroadcastAction(this) : QS_SCAN_ACTION;
        String dataKey = ScannerPrefs.hasManualConfig(this)
                ? ScannerPrefs.getDataKey(this) : QS_SCAN_DATA_KEY;
        Intent intent = new Intent("com.android.scanner.service_settings");
        intent.putExtra("action_barcode_broadcast", action);
        intent.putExtra("key_barcode_broadcast", dataKey);
        sendBroadcast(intent);
    }

    private void schedulePeripheralInit() {
        // Posted rather than called, so printer and TTS init run on the main thread after onCreate
        // returns.
        new Handler(getMainLooper()).post(this::initPeripheralServices);
    }

    private void runDeferredInit() {
        ensureSyncIfNeeded();
    }

    private void ensureSyncIfNeeded() {
        // Any exception from the prefs or scheduler calls silently skips the rest of sync setup.
        try {
            SyncPrefs.getBaseUrl(this);
            // A local standalone session cancels periodic sync and never starts a sync.
            if (SyncPrefs.isLocalStandaloneSession(this)) {
                SyncScheduler.cancel(this);
                return;
            }
            SyncScheduler.ensurePeriodic(this);
            // Periodic sync is ensured for every non-standalone session, but an immediate sync
            // needs a valid remote session.
            if (SyncPrefs.hasValidRemoteSession(this)) {
                SyncScheduler.syncNow(this);
            }
        } catch (Exception ignored) {
        }
    }

    private void initPeripheralServices() {
        // Printer and TTS init are guarded separately, so one failing does not block the other.
        try {
            PrintManager.get().init();
        } catch (Exception e) {
            LogUtils.e("Print init failed", e);
        }
        try {
            TTSService.get().init();
        } catch (Exception e) {
            LogUtils.e("TTS init failed", e);
        }
    }

    private final class AuthLifecycleCallbacks implements ActivityLifecycleCallbacks {
        /**
         * One scanner is shared by all activities: it is resumed with each resumed activity and
         * paused with each paused one.
         */
        private final UhfTidScanner uhfTidScanner = new UhfTidScanner();

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Runs on both start and resume. enforceAuth may finish the activity right away.
            configureDeviceScannerMode();
            enforceAuth(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            configureDeviceScannerMode();
            enforceAuth(activity);
            uhfTidScanner.resume(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            uhfTidScanner.pause(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    /**
     * The auth and splash screens are exempt, since they do the verification themselves. Any other
     * activity is finished until startup verification completes. If business access is denied, the
     * auth page is requested first and then the activity is finished.
     */
    private void enforceAuth(Activity activity) {
        if (activity == null
                || activity instanceof DeviceAuthActivity
                || activity instanceof SplashActivity) {
            return;
        }
        LicenseManager license = LicenseManager.get(activity);
        if (!license.isStartupVerificationComplete()) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
            return;
        }
        if (!license.isBusinessAccessGranted()) {
            license.requireAuthPage();
            if (!activity.isFinishing()) {
                activity.finish();
            }
            return;
        }
        enforceLoginAndPermission(activity);
    }

    /**
     * Login and server-config screens are also exempt, so a logged-out user can still reach them.
     * Otherwise, no login opens LoginActivity in a new cleared task and finishes the current
     * screen.
     */
    private void enforceLoginAndPermission(Activity activity) {
        if (activity instanceof DeviceAuthActivity
                || activity instanceof SplashActivity
                || activity instanceof LoginActivity
                || activity instanceof ServerConfigActivity) {
            return;
        }
        if (!SyncPrefs.isLoggedIn(activity)) {
            Intent intent = new Intent(activity, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            if (!activity.isFinishing()) {
                activity.finish();
            }
            return;
        }
        // Permissions are checked only once the user is logged in.
        AppPermissionGuard.enforce(activity);
    }

    public static App get() {
        return instance;
    }

    private static final class TextUtilsCompat {
        /**
         * A whitespace-only string counts as empty here.
         */
        private static boolean isEmpty(String text) {
            return text == null || text.trim().isEmpty();
        }
    }
}
