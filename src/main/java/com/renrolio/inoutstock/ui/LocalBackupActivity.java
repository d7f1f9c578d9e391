/*
 * Lets the administrator of a local standalone session write the local data to a zip document
 * picked through the system file picker, or restore it from a picked zip after confirming. Each
 * button launches an activity-result contract. Its callback starts runBackup, or confirmRestore
 * and then runRestore, on a background thread. That thread opens LocalBackupService through
 * openService, closes it with try-with-resources and reports back on the UI thread. The working
 * flag, kept by setWorking, disables both buttons and blocks back and up navigation while a thread
 * runs. A successful restore, or a failed one that leaves business operations refused, ends in a
 * dialog that can only restart the process.
 */
package com.renrolio.inoutstock.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.core.backup.BusinessMaintenance;
import com.renrolio.inoutstock.core.backup.LocalBackupService;
import com.renrolio.inoutstock.sync.SyncPrefs;
import com.xuexiang.xutil.tip.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Backup and restore of the whole local data set (database, images, templates, business
 * settings) through LocalBackupService, for the administrator of a local standalone session.
 * A restore replaces the data in place, after which the process has to start again.
 */
public class LocalBackupActivity extends AppCompatActivity {

    private TextView tvInfo;
    private View btnBackup;
    private View btnRestore;
    private View pbLoading;
    /**
     * True from setWorking(true) until the worker thread's UI callback calls setWorking(false);
     * back and up navigation read it.
     */
    private boolean working;

    /**
     * Activity-result launchers have to be registered before the activity is started, hence field
     * initializers; the String passed to launch is the suggested file name, and a null Uri means
     * the user cancelled the picker.
     */
    private final ActivityResultLauncher<String> createBackupLauncher =
            registerForActivityResult(new ActivityResultContracts.CreateDocument("application/zip"), uri -> {
                if (uri != null) runBackup(uri);
            });

    private final ActivityResultLauncher<String[]> pickRestoreLauncher =
            registerForActivityResult(new ActivityResultContracts.OpenDocument(), uri -> {
                if (uri != null) confirmRestore(uri);
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_backup);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.asset_backup_title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> {
            if (!working) finish();
        });

        tvInfo = findViewById(R.id.tv_info);
        btnBackup = findViewById(R.id.btn_backup);
        btnRestore = findViewById(R.id.btn_restore);
        pbLoading = findViewById(R.id.pb_loading);

        // The suggested name carries a yyyyMMdd_HHmmss timestamp in the device locale, so each
        // backup proposes a distinct name down to the second.
        btnBackup.setOnClickListener(v -> createBackupLauncher.launch("inoutstock_backup_"
                + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + ".zip"));
        btnRestore.setOnClickListener(v -> pickRestoreLauncher.launch(new String[]{"application/zip", "*/*"}));

        // The service itself refuses anyone else; the buttons only show it early.
        boolean allowed = SyncPrefs.isLocalStandaloneSession(this) && SyncPrefs.isAdministrator(this);
        tvInfo.setText(allowed ? R.string.local_backup_hint : R.string.local_backup_unavailable);
        // setWorking(false) enables both buttons, so the permission check below has to come after
        // it; swapping the order would enable them for a user who is not allowed.
        setWorking(false);
        btnBackup.setEnabled(allowed);
        btnRestore.setEnabled(allowed);
    }

    @Override
    public void onBackPressed() {
        // The data files are being copied or replaced; leaving would not stop the work.
        if (working) return;
        super.onBackPressed();
    }

    private void runBackup(Uri target) {
        setWorking(true);
        // The thread captures the application context rather than the activity.
        final Context appContext = getApplicationContext();
        new Thread(() -> {
            String error = null;
            // try-with-resources closes the service before the UI is told; an exception thrown by
            // backup or by close lands in the same catch.
            try (LocalBackupService service = openService(appContext)) {
                service.backup(target);
            } catch (Exception e) {
                error = messageOf(e);
            }
            // The lambda passed to runOnUiThread needs an effectively final copy of the error.
            final String failure = error;
            runOnUiThread(() -> {
                setWorking(false);
                ToastUtils.toast(failure == null
                        ? getString(R.string.me_backup_done)
                        : getString(R.string.me_backup_failed) + "：" + failure);
            });
        }, "local-backup").start();
    }

    private void confirmRestore(Uri source) {
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.me_restore)
                .setMessage(R.string.local_backup_restore_confirm)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, (dialog, which) -> runRestore(source))
                .show();
    }

    private void runRestore(Uri source) {
        setWorking(true);
        final Context appContext = getApplicationContext();
        new Thread(() -> {
            String error = null;
            try (LocalBackupService service = openService(appContext)) {
                service.restore(source);
            } catch (Exception e) {
                error = messageOf(e);
            }
            final String failure = error;
            // Once the replacement has started, even a rolled-back one, business data stays
            // locked until the process starts again.
            final boolean restart = failure == null || restartRequired();
            runOnUiThread(() -> {
                setWorking(false);
                String message = failure == null
                        ? getString(R.string.local_backup_restore_done)
                        : getString(R.string.me_restore_failed) + "：" + failure;
                // Without a restart the activity stays usable, and only a toast is shown.
                if (!restart) {
                    ToastUtils.toast(message);
                    return;
                }
                new MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.me_restore)
                        .setMessage(message + "\n" + getString(R.string.local_backup_restart))
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, (dialog, which) -> restartApp())
                        .show();
            });
        }, "local-restore").start();
    }

    /**
     * An interrupted earlier restore is rolled back first; the service refuses to start while its
     * recovery marker is present.
     */
    private static LocalBackupService openService(Context context) throws Exception {
        // recoverInterrupted runs before the constructor; otherwise the constructor would meet the
        // marker and refuse.
        if (LocalBackupService.recoveryMarker(context).exists()) {
            LocalBackupService.recoverInterrupted(context);
        }
        return new LocalBackupService(context, BusinessMaintenance.get());
    }

    /** After the service is closed a lease is refused only when a restart is required. */
    private static boolean restartRequired() {
        // Takes a lease and releases it at once; if the lease is granted, the answer is false, and
        // any exception from operation() or from closing the lease answers true.
        try (AutoCloseable ignored = BusinessMaintenance.operation()) {
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    private void restartApp() {
        // NEW_TASK with CLEAR_TASK starts SplashActivity as the root of a fresh task, and
        // finishAffinity closes this task's activities; killing the process then forces the next
        // start to load the restored data into a new process.
        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finishAffinity();
        Process.killProcess(Process.myPid());
    }

    /**
     * Enables both buttons whenever busy is false; onCreate re-applies the permission afterwards.
     */
    private void setWorking(boolean busy) {
        working = busy;
        pbLoading.setVisibility(busy ? View.VISIBLE : View.GONE);
        btnBackup.setEnabled(!busy);
        btnRestore.setEnabled(!busy);
    }

    private static String messageOf(Exception e) {
        // A null or empty message falls back to the class's simple name, so a bare
        // NullPointerException is shown as "NullPointerException".
        return TextUtils.isEmpty(e.getMessage()) ? e.getClass().getSimpleName() : e.getMessage();
    }
}
