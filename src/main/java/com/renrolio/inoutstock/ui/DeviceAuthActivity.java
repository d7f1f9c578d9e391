/*
 * Blocking screen that keeps checking the device license until business access is granted, then
 * restarts the task at SplashActivity. Checks run on a background thread, one at a time, started
 * on create, on resume, by a button and every 30 seconds while resumed. Back does nothing until
 * access is granted. It also asks for storage and phone-state permissions and, on Android 11 and
 * later, opens the all-files access settings page.
 */
package com.renrolio.inoutstock.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.auth.LicenseManager;

import java.util.ArrayList;
import java.util.List;

public class DeviceAuthActivity extends AppCompatActivity {

    private static final long AUTO_REFRESH_MS = 30 * 1000L;
    /**
     * Request code passed to requestPermissions; no result callback handles it.
     */
    private static final int REQ_AUTH_PERMISSIONS = 10086;

    private LicenseManager licenseManager;

    private TextView tvSn;
    private TextView tvStatus;
    private TextView tvNextRefresh;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Read and written from the UI thread and from the result posted by the check thread; blocks
     * overlapping checks.
     */
    private volatile boolean checking;
    /**
     * Lets the self-posting refresh runnable stop rescheduling once the activity is destroyed.
     */
    private volatile boolean destroyed;

    /**
     * Checks and then reposts itself, giving a fixed 30-second interval for as long as it stays
     * posted.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshAuthStatus();
            if (!destroyed) {
                mainHandler.postDelayed(this, AUTO_REFRESH_MS);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_auth);

        licenseManager = LicenseManager.get(this);
        tvSn = findViewById(R.id.tv_sn);
        tvStatus = findViewById(R.id.tv_status);
        tvNextRefresh = findViewById(R.id.tv_next_refresh);
        Button btnRefresh = findViewById(R.id.btn_refresh);

        requestAuthPermissions();
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // 授权页禁止后退，仅在授权成功后允许跳出。
                if (licenseManager.isBusinessAccessGranted()) {
                    finishAuthed();
                }
            }
        });

        String sn = licenseManager.getSn();
        tvSn.setText(TextUtils.isEmpty(sn) ? getString(R.string.auth_sn_loading) : sn);

        btnRefresh.setOnClickListener(v -> refreshAuthStatus());

        // Access already granted skips the check and leaves at once. Otherwise the check started
        // here makes the one started in onResume return early through the checking flag.
        if (licenseManager.isBusinessAccessGranted()) {
            finishAuthed();
        } else {
            refreshAuthStatus();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        destroyed = false;
        // Removing before posting keeps only one refresh chain, however many times the activity
        // resumes.
        mainHandler.removeCallbacks(refreshRunnable);
        mainHandler.postDelayed(refreshRunnable, AUTO_REFRESH_MS);
        refreshAuthStatus();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Polling stops while paused and restarts with a fresh 30-second delay on resume.
        mainHandler.removeCallbacks(refreshRunnable);
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        mainHandler.removeCallbacks(refreshRunnable);
        // Clears the flag LicenseManager keeps for this screen before the activity goes away.
        licenseManager.clearAuthActivityFlag();
        super.onDestroy();
    }

    private void refreshAuthStatus() {
        if (checking) return;
        checking = true;

        updateStatus(getString(R.string.auth_status_checking), 0xFF1890FF);
        tvNextRefresh.setText(getString(R.string.auth_refresh_waiting));

        new Thread(() -> {
            // Verification runs off the UI thread. Its result is applied through runOnUiThread,
            // which also clears the checking flag.
            boolean ok = licenseManager.verifyForBusinessAccess();
            runOnUiThread(() -> {
                checking = false;
                if (ok) {
                    finishAuthed();
                    return;
                }
                // A failed check shows one of two messages, depending on whether LicenseManager
                // reports an internet connection.
                if (licenseManager.hasInternet()) {
                    updateStatus(getString(R.string.auth_status_not_authorized), 0xFFFA8C16);
                    tvNextRefresh.setText(getString(R.string.auth_refresh_interval));
                } else {
                    updateStatus(getString(R.string.auth_status_need_network), 0xFFFA8C16);
                    tvNextRefresh.setText(getString(R.string.auth_refresh_interval));
                }
            });
        }, "auth-refresh").start();
    }

    private void finishAuthed() {
        updateStatus(getString(R.string.auth_status_success), 0xFF52C41A);
        tvNextRefresh.setText(getString(R.string.auth_status_local_first));
        Toast.makeText(this, R.string.auth_status_success, Toast.LENGTH_SHORT).show();

        Intent intent = new Intent(this, SplashActivity.class);
        // Clears the task, so SplashActivity becomes the new root and back cannot return to this
        // screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void updateStatus(String text, int color) {
        if (tvStatus == null) return;
        tvStatus.setText(text);
        tvStatus.setTextColor(color);
    }

    private void requestAuthPermissions() {
        List<String> needRequest = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            needRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            needRequest.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (!needRequest.isEmpty()) {
            ActivityCompat.requestPermissions(this, needRequest.toArray(new String[0]), REQ_AUTH_PERMISSIONS);
        }

        // All-files access cannot be requested through requestPermissions, so on Android 11 and
        // later the app's settings page for it is opened whenever the access is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivity(intent);
        }
    }
}
