package com.renrolio.inoutstock.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.auth.LicenseManager;
import com.renrolio.inoutstock.sync.SyncPrefs;

/**
 * Launcher. Waits for LicenseManager's start-up check, which App starts, and then routes: no
 * business access to DeviceAuthActivity, no login to LoginActivity, otherwise MainActivity. The
 * App gate lets this screen through while the check is still running.
 */
public class SplashActivity extends AppCompatActivity {

    private static final long POLL_INTERVAL_MS = 200L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LicenseManager licenseManager;

    private final Runnable routeTask = new Runnable() {
        @Override
        public void run() {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            if (!licenseManager.isStartupVerificationComplete()) {
                handler.postDelayed(this, POLL_INTERVAL_MS);
                return;
            }
            route();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        licenseManager = LicenseManager.get(this);
        // Runs at most once per process; App has normally started it already.
        licenseManager.verifyOnStartup();
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.removeCallbacks(routeTask);
        handler.post(routeTask);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(routeTask);
        super.onPause();
    }

    private void route() {
        if (!licenseManager.isBusinessAccessGranted()) {
            // Opens DeviceAuthActivity, which clears the task and comes back here once granted.
            licenseManager.requireAuthPage();
            finish();
            return;
        }
        Class<?> target = SyncPrefs.isLoggedIn(this) ? MainActivity.class : LoginActivity.class;
        startActivity(new Intent(this, target));
        finish();
    }
}
