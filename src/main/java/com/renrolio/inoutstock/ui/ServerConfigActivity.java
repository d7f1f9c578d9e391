package com.renrolio.inoutstock.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.renrolio.inoutstock.App;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.sync.ScannerPrefs;
import com.renrolio.inoutstock.sync.SyncPrefs;
import com.xuexiang.xutil.tip.ToastUtils;

/**
 * Hidden settings page (10 s hold on the version text): the WMS server address kept in SyncPrefs
 * and the manual scanner broadcast (action + data key) kept in ScannerPrefs. App exempts it from
 * the login check, so the address can be fixed before the first login.
 */
public class ServerConfigActivity extends AppCompatActivity {

    private TextView tvCurrentServer;
    private EditText etBaseUrl;
    private EditText etScanAction;
    private EditText etScanDataKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_config);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.server_config_title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> finish());

        tvCurrentServer = findViewById(R.id.tv_current_server);
        etBaseUrl = findViewById(R.id.et_base_url);
        etScanAction = findViewById(R.id.et_scan_action);
        etScanDataKey = findViewById(R.id.et_scan_data_key);

        String baseUrl = SyncPrefs.getBaseUrl(this);
        tvCurrentServer.setText(getString(R.string.server_config_current, baseUrl));
        etBaseUrl.setText(baseUrl);
        etScanAction.setText(ScannerPrefs.getBroadcastAction(this));
        etScanDataKey.setText(ScannerPrefs.getDataKey(this));

        findViewById(R.id.btn_save).setOnClickListener(v -> save());
    }

    /**
     * The address is required. The scanner pair is either both filled (manual broadcast) or both
     * empty (the built-in scanner actions); a half-filled pair is refused.
     */
    private void save() {
        String baseUrl = text(etBaseUrl);
        String action = text(etScanAction);
        String dataKey = text(etScanDataKey);
        if (TextUtils.isEmpty(baseUrl)) {
            ToastUtils.toast(getString(R.string.sync_server_url_required));
            return;
        }
        if (TextUtils.isEmpty(action) != TextUtils.isEmpty(dataKey)) {
            ToastUtils.toast(getString(R.string.scanner_config_required));
            return;
        }
        SyncPrefs.setBaseUrl(this, baseUrl);
        ScannerPrefs.setBroadcastAction(this, action);
        ScannerPrefs.setDataKey(this, dataKey);
        // Re-registers the scan receiver and re-sends the scanner service settings.
        App app = App.get();
        if (app != null) {
            app.applyScannerConfig();
        }
        tvCurrentServer.setText(getString(R.string.server_config_current, SyncPrefs.getBaseUrl(this)));
        ToastUtils.toast(getString(R.string.server_config_saved));
        finish();
    }

    private static String text(EditText edit) {
        return edit.getText() == null ? "" : edit.getText().toString().trim();
    }
}
