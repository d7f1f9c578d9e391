/*
 * On every resume it rebuilds a status line chosen by session kind, with the server address when
 * signed in to a remote session, and shows the queued count from PendingOpRepo. The voice switch
 * writes SyncPrefs at once on each change. A manual sync is refused for a standalone session or
 * when there is no remote session; otherwise SyncScheduler starts it and the same refresh runs
 * again half a second later, through a callback posted on the pending-count view.
 */
package com.renrolio.inoutstock.ui;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.sync.PendingOpRepo;
import com.renrolio.inoutstock.sync.SyncPrefs;
import com.renrolio.inoutstock.sync.SyncScheduler;
import com.xuexiang.xutil.tip.ToastUtils;

/**
 * Sync status page: connection state, the number of queued operations, a manual sync through
 * SyncScheduler and the voice feedback switch read by the in/out screens.
 */
public class SyncSettingsActivity extends AppCompatActivity {

    private TextView tvInfo;
    private TextView tvPending;

    /**
     * Kept as one instance so that the same Runnable can be removed before it is posted again and
     * when the screen is destroyed.
     */
    private final Runnable refreshTask = this::refreshState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_settings);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.sync_settings_title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> finish());

        tvInfo = findViewById(R.id.tv_info);
        tvPending = findViewById(R.id.tv_pending);

        SwitchCompat swVoice = findViewById(R.id.sw_voice_feedback);
        // The saved value is set before the listener is attached, so showing it does not write it
        // back.
        swVoice.setChecked(SyncPrefs.isVoiceFeedbackEnabled(this));
        swVoice.setOnCheckedChangeListener((button, checked) ->
                SyncPrefs.setVoiceFeedbackEnabled(this, checked));

        findViewById(R.id.btn_sync_now).setOnClickListener(v -> syncNow());
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshState();
    }

    @Override
    protected void onDestroy() {
        // Removes a delayed refresh that may still be queued on the view, so it does not run after
        // the screen is gone.
        if (tvPending != null) {
            tvPending.removeCallbacks(refreshTask);
        }
        super.onDestroy();
    }

    /**
     * A standalone session never syncs; without a remote session the queue stays until the next
     * online login.
     */
    private void syncNow() {
        if (SyncPrefs.isLocalStandaloneSession(this)) {
            ToastUtils.toast(getString(R.string.sync_local_standalone_sync_disabled));
            return;
        }
        if (!SyncPrefs.hasRemoteSession(this)) {
            ToastUtils.toast(getString(R.string.me_offline_queued));
            return;
        }
        SyncScheduler.syncNow(this);
        ToastUtils.toast(getString(R.string.sync_started));
        // The worker runs in the background; the count is read again shortly after.
        tvPending.removeCallbacks(refreshTask);
        // A second tap within 500 ms replaces the earlier queued refresh instead of adding
        // another.
        tvPending.postDelayed(refreshTask, 500);
    }

    private void refreshState() {
        // The delayed refresh can fire while the screen is closing; the views are left alone then.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        String status;
        // A standalone session is reported before the login check. The online test here uses
        // hasValidRemoteSession, while syncNow only requires hasRemoteSession.
        if (SyncPrefs.isLocalStandaloneSession(this)) {
            status = getString(R.string.sync_local_standalone_status);
        } else if (!SyncPrefs.isLoggedIn(this)) {
            status = getString(R.string.sync_not_signed_in_local_cache);
        } else if (SyncPrefs.hasValidRemoteSession(this)) {
            status = getString(R.string.sync_status_online) + "\n" + SyncPrefs.getBaseUrl(this);
        } else {
            status = getString(R.string.sync_status_offline) + "\n" + SyncPrefs.getBaseUrl(this);
        }
        tvInfo.setText(status);
        // The count is read on the main thread each time the state is refreshed.
        tvPending.setText(getString(R.string.sync_pending_count, PendingOpRepo.countPending()));
    }
}
