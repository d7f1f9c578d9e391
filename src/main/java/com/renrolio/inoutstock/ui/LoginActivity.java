/*
 * Signs a user in, either against the remote server or as a local standalone administrator, and
 * opens MainActivity when that succeeds. The button checks localStandaloneMode to pick a path.
 * refreshLoginMode updates the labels and fields to match that mode, and showLocalStandalonePrompt
 * is the only place that switches it on, after the server reports an unbound device. Both paths
 * show a progress dialog that can't be cancelled and check credentials on a background thread.
 * They then write session state to SyncPrefs, LoginPrefs and the local stores on the UI thread
 * before finishing. Server and network errors become localized text through resolveLoginFailure
 * and localizeLoginMessage.
 */
package com.renrolio.inoutstock.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.sync.LocalAdminPrefs;
import com.renrolio.inoutstock.sync.LocalTenantData;
import com.renrolio.inoutstock.sync.LoginPrefs;
import com.renrolio.inoutstock.sync.PendingOpRepo;
import com.renrolio.inoutstock.sync.SyncMode;
import com.renrolio.inoutstock.sync.SyncPrefs;
import com.renrolio.inoutstock.sync.SyncScheduler;
import com.renrolio.inoutstock.sync.net.ApiResult;
import com.renrolio.inoutstock.sync.net.WmsApi;
import com.renrolio.library.util.LicenseUtils;
import com.xuexiang.xutil.tip.ToastUtils;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLException;

public class LoginActivity extends AppCompatActivity {

    private EditText etBaseUrl;
    private EditText etUser;
    private EditText etPwd;
    private CheckBox cbRememberPassword;
    private TextView btnLogin;
    private TextView tvLoginHeader;
    private TextView tvLoginSubtitle;
    private TextView tvVersionInfo;
    /**
     * Starts false, so the screen first opens in online mode. Only the confirm button of the
     * standalone prompt sets it true, and refreshLoginMode sets it back to false once standalone
     * use is no longer allowed and no standalone session is active.
     */
    private boolean localStandaloneMode;
    /**
     * Created in bindVersionInfo. The touch listener, cancelServerConfigOpen and onDestroy share
     * this one instance so that removeCallbacks can find the posted task.
     */
    private Runnable openServerConfigTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.app_name));
        }

        etBaseUrl = findViewById(R.id.et_base_url);
        etUser = findViewById(R.id.et_user);
        etPwd = findViewById(R.id.et_pwd);
        cbRememberPassword = findViewById(R.id.cb_remember_password);
        btnLogin = findViewById(R.id.btn_login);
        tvLoginHeader = findViewById(R.id.tv_login_header);
        tvLoginSubtitle = findViewById(R.id.tv_login_subtitle);
        tvVersionInfo = findViewById(R.id.tv_version_info);

        // The server URL field stays hidden but holds the stored value, so doOnlineLogin can read
        // it when SyncPrefs has none.
        String baseUrl = SyncPrefs.getBaseUrl(this);
        etBaseUrl.setText(baseUrl);
        etBaseUrl.setVisibility(View.GONE);

        bindVersionInfo();
        refreshLoginMode();
        btnLogin.setOnClickListener(v -> {
            if (localStandaloneMode) {
                doLocalLogin();
            } else {
                doOnlineLogin();
            }
        });
    }

    /**
     * Switches back to online mode only when all three hold: standalone use is not allowed, no
     * standalone session is active, and the screen is in local mode. Local mode fills in the
     * stored local admin name, clears the password and hides the remember box. Online mode
     * restores the remembered credentials instead.
     */
    private void refreshLoginMode() {
        if (!SyncPrefs.canUseLocalStandalone(this) && !SyncPrefs.isLocalStandaloneSession(this)
                && localStandaloneMode) {
            localStandaloneMode = false;
        }
        if (localStandaloneMode) {
            tvLoginHeader.setText(R.string.login_local_header);
            tvLoginSubtitle.setText(R.string.login_local_subtitle);
            etUser.setHint(R.string.login_local_hint_username);
            cbRememberPassword.setVisibility(View.GONE);
            // With no local admin stored yet, the button offers to create one rather than sign in.
            btnLogin.setText(LocalAdminPrefs.isConfigured(this)
                    ? R.string.login_local_sign_in
                    : R.string.login_local_create);
            etUser.setText(LocalAdminPrefs.getUsername(this));
            etPwd.setText("");
        } else {
            tvLoginHeader.setText(R.string.login_header);
            tvLoginSubtitle.setText(R.string.login_subtitle);
            etUser.setHint(R.string.login_hint_username);
            cbRememberPassword.setVisibility(View.VISIBLE);
            btnLogin.setText(R.string.login);
            bindRememberedLogin();
        }
    }

    /**
     * Checks again that standalone use is allowed, because the state may have changed since the
     * prompt was confirmed. If it isn't, the screen returns to online mode. The first local login
     * creates the admin account and needs at least 6 characters, so "abc12" is rejected at setup
     * but still goes to verify once an admin exists.
     */
    private void doLocalLogin() {
        if (!SyncPrefs.canUseLocalStandalone(this)) {
            ToastUtils.toast(getString(R.string.login_local_unavailable_bound));
            refreshLoginMode();
            return;
        }
        String username = etUser.getText().toString().trim();
        // Unlike the username, the password is not trimmed, so surrounding spaces count as part of
        // it.
        String password = etPwd.getText().toString();
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            ToastUtils.toast(getString(R.string.login_error_credentials));
            return;
        }
        boolean configured = LocalAdminPrefs.isConfigured(this);
        if (!configured && password.length() < 6) {
            ToastUtils.toast(getString(R.string.login_local_password_min));
            return;
        }
        View progressView = getLayoutInflater().inflate(
                R.layout.dialog_progress_small,
                null,
                false
        );
        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setView(progressView)
                .setCancelable(false)
                .create();
        dialog.show();
        // verify and create run off the main thread and use the application context, so they don't
        // depend on this activity's lifecycle.
        new Thread(() -> {
            boolean success = configured
                    ? LocalAdminPrefs.verify(getApplicationContext(), username, password)
                    : LocalAdminPrefs.create(getApplicationContext(), username, password);
            if (success) {
                // On success, pending operations are cleared and scheduled sync is cancelled
                // before the standalone session starts, so no queued server work carries over into
                // local mode. The remembered server password is also removed.
                PendingOpRepo.clearAll();
                SyncScheduler.cancel(getApplicationContext());
                SyncPrefs.activateLocalStandaloneSession(getApplicationContext(), username);
                LoginPrefs.clearRememberedPassword(getApplicationContext());
            }
            runOnUiThread(() -> {
                dialog.dismiss();
                if (!success) {
                    // The failure text depends on the branch: invalid credentials when verifying
                    // an existing admin, a generic failure when creating one failed.
                    ToastUtils.toast(getString(configured
                            ? R.string.login_local_invalid_credentials
                            : R.string.login_failed));
                    return;
                }
                if (!configured) {
                    ToastUtils.toast(getString(R.string.login_local_setup_success));
                }
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                finish();
            });
        }, "local-admin-login").start();
    }

    private void doOnlineLogin() {
        String baseUrl = SyncPrefs.getBaseUrl(this);
        // Falls back to the hidden field only when the stored URL is empty.
        if (TextUtils.isEmpty(baseUrl) && etBaseUrl.getText() != null) {
            baseUrl = etBaseUrl.getText().toString().trim();
        }
        String username = etUser.getText().toString().trim();
        String password = etPwd.getText().toString().trim();

        if (TextUtils.isEmpty(baseUrl)) {
            ToastUtils.toast(getString(R.string.login_error_server_url));
            return;
        }

        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            ToastUtils.toast(getString(R.string.login_error_credentials));
            return;
        }

        // The URL is saved before the request is built, so the stored value matches the server
        // being contacted.
        SyncPrefs.setBaseUrl(this, baseUrl);

        View progressView = getLayoutInflater().inflate(
                R.layout.dialog_progress_small,
                null,
                false
        );
        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setView(progressView)
                .setCancelable(false)
                .create();
        dialog.show();

        new Thread(() -> {
            try {
                String deviceSn = LicenseUtils.getSN();
                // The JSON body is built by hand, and escape only escapes backslashes and double
                // quotes in each value.
                String body = "{\"username\":\"" + escape(username) + "\",\"password\":\"" + escape(password) + "\",\"deviceSn\":\"" + escape(deviceSn) + "\"}";
                String raw = WmsApi.get(this).postRaw("/pda/auth/login", body);
                ApiResult<LoginResp> resp = WmsApi.get(this).gson().fromJson(raw, new TypeToken<ApiResult<LoginResp>>(){}.getType());
                // The login counts as rejected if the body doesn't parse to an object, the code is
                // not 0, data is missing, or the token is empty. The server's msg, which may be
                // null, decides between the standalone prompt and a toast.
                if (resp == null || resp.code != 0 || resp.data == null || TextUtils.isEmpty(resp.data.token)) {
                    String message = resp != null ? resp.msg : null;
                    runOnUiThread(() -> {
                        dialog.dismiss();
                        if (isDeviceNotBoundMessage(message)
                                && SyncPrefs.canUseLocalStandalone(LoginActivity.this)) {
                            showLocalStandalonePrompt();
                        } else {
                            ToastUtils.toast(localizeLoginMessage(message));
                        }
                    });
                    return;
                }
                // Detects a change of tenant. If no bound enterprise is recorded (value 0 or less)
                // but an enterprise id is, that id is adopted as the bound one first. Example:
                // bound 0 and stored 12 give previous 12. A response with 15 then clears tenant
                // data, the local admin and the remembered password. A response with 0 clears
                // nothing.
                long previousEnterpriseId = SyncPrefs.getBoundEnterpriseId(getApplicationContext());
                if (previousEnterpriseId <= 0 && SyncPrefs.getEnterpriseId(getApplicationContext()) > 0) {
                    previousEnterpriseId = SyncPrefs.getEnterpriseId(getApplicationContext());
                    SyncPrefs.setBoundEnterpriseId(getApplicationContext(), previousEnterpriseId);
                }
                if (resp.data.enterpriseId > 0
                        && previousEnterpriseId != resp.data.enterpriseId) {
                    LocalTenantData.clear(getApplicationContext());
                    LocalAdminPrefs.clear(getApplicationContext());
                    LoginPrefs.clearRememberedPassword(getApplicationContext());
                }
                // Session values are written on the UI thread, after the tenant clearing on the
                // worker thread has finished.
                runOnUiThread(() -> {
                    dialog.dismiss();
                    // The standalone session is ended before the new tokens are stored, so the two
                    // sessions never overlap in SyncPrefs.
                    SyncPrefs.deactivateLocalStandaloneSession(LoginActivity.this);
                    SyncPrefs.setToken(LoginActivity.this, resp.data.token);
                    SyncPrefs.setRefreshToken(LoginActivity.this, resp.data.refreshToken);
                    SyncPrefs.markLoginSuccess(LoginActivity.this);
                    // Stores the user name the server returned when there is one, otherwise the
                    // name typed in. The same value is later passed to LoginPrefs.
                    String loginUser = TextUtils.isEmpty(resp.data.userName)
                            ? username
                            : resp.data.userName;
                    SyncPrefs.setLoginUser(LoginActivity.this, loginUser);
                    SyncPrefs.setLoginDisplayName(LoginActivity.this, resp.data.displayName);
                    SyncPrefs.setRole(LoginActivity.this, resp.data.role);
                    if (!TextUtils.isEmpty(resp.data.enterpriseName)) {
                        SyncPrefs.setEnterpriseName(LoginActivity.this, resp.data.enterpriseName);
                    }
                    SyncPrefs.setEnterpriseId(LoginActivity.this, resp.data.enterpriseId);
                    SyncPrefs.setBoundEnterpriseId(LoginActivity.this, resp.data.enterpriseId);
                    if (!TextUtils.isEmpty(resp.data.deployMode)) {
                        SyncPrefs.setDeployMode(LoginActivity.this, resp.data.deployMode);
                    }
                    SyncPrefs.setPermissions(LoginActivity.this, resp.data.permissions);
                    // An empty syncMode or one that matches no SyncMode constant falls back to
                    // ONLINE, because valueOf throws for an unknown name.
                    String modeStr = TextUtils.isEmpty(resp.data.syncMode) ? SyncMode.ONLINE.name() : resp.data.syncMode;
                    SyncMode mode;
                    try {
                        mode = SyncMode.valueOf(modeStr);
                    } catch (Exception e) {
                        mode = SyncMode.ONLINE;
                    }
                    SyncPrefs.setMode(LoginActivity.this, mode);
                    // Periodic and immediate sync start only if SyncPrefs reports a remote session
                    // after the tokens above were written.
                    if (SyncPrefs.hasRemoteSession(LoginActivity.this)) {
                        SyncScheduler.ensurePeriodic(LoginActivity.this);
                        SyncScheduler.syncNow(LoginActivity.this);
                    }
                    // Whether the password is remembered follows the checkbox. A null checkbox
                    // counts as unchecked.
                    LoginPrefs.save(
                            LoginActivity.this,
                            loginUser,
                            password,
                            cbRememberPassword != null && cbRememberPassword.isChecked());
                    ToastUtils.toast(getString(R.string.login_success));
                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    finish();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    dialog.dismiss();
                    if (isDeviceNotBoundMessage(safeMessage(e))
                            && SyncPrefs.canUseLocalStandalone(LoginActivity.this)) {
                        showLocalStandalonePrompt();
                    } else {
                        ToastUtils.toast(resolveLoginFailure(e));
                    }
                });
            }
        }).start();
    }

    /**
     * Reached through runOnUiThread after background work, so it returns early if the activity is
     * already closing. Standalone use is checked both before the dialog is shown and again when it
     * is confirmed.
     */
    private void showLocalStandalonePrompt() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (!SyncPrefs.canUseLocalStandalone(this)) {
            ToastUtils.toast(getString(R.string.login_error_device_not_bound));
            return;
        }
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.login_local_prompt_title)
                .setMessage(R.string.login_local_prompt_message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.login_local_prompt_confirm, (dialog, which) -> {
                    if (!SyncPrefs.canUseLocalStandalone(LoginActivity.this)) {
                        ToastUtils.toast(getString(R.string.login_local_unavailable_bound));
                        return;
                    }
                    localStandaloneMode = true;
                    refreshLoginMode();
                })
                .show();
    }

    /**
     * The Chinese phrases are matched against the raw message. The English check uses a trimmed
     * lowercase copy and needs "device" together with "not bound" or "not registered". So "Device
     * not registered" matches, but "not bound" alone does not.
     */
    private static boolean isDeviceNotBoundMessage(String message) {
        if (TextUtils.isEmpty(message)) {
            return false;
        }
        String normalized = message.trim().toLowerCase(Locale.ROOT);
        return message.contains("设备未绑定企业")
                || message.contains("设备尚未绑定企业")
                || message.contains("未绑定的手持终端")
                || message.contains("请使用已绑定的手持终端登录")
                || (normalized.contains("device")
                && (normalized.contains("not bound") || normalized.contains("not registered")));
    }

    /**
     * Returns "-" for a null exception or an empty message, so callers never get null.
     */
    private String safeMessage(Exception e) {
        return e != null && !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : "-";
    }

    /**
     * Checks run in a fixed order and the first match wins. Matching ignores case through the
     * lowercase copy, so "Enterprise Expired" maps to the expired message. Unmatched text is
     * returned trimmed, except Chinese text on a UI that isn't Chinese, which becomes the generic
     * unknown error.
     */
    private String localizeLoginMessage(String message) {
        if (TextUtils.isEmpty(message)) {
            return getString(R.string.login_failed);
        }
        String trimmed = message.trim();
        String normalized = trimmed.toLowerCase(Locale.ROOT);
        if (normalized.contains("username and password are required")) {
            return getString(R.string.login_error_credentials);
        }
        if (normalized.contains("invalid username or password")
                || trimmed.contains("用户名或密码")) {
            return getString(R.string.login_error_invalid_credentials);
        }
        if (normalized.contains("user disabled") || trimmed.contains("账号已禁用")) {
            return getString(R.string.login_error_account_disabled);
        }
        if (normalized.contains("enterprise disabled") || trimmed.contains("企业已禁用")) {
            return getString(R.string.login_error_enterprise_disabled);
        }
        if (normalized.contains("enterprise expired") || trimmed.contains("企业服务已到期")) {
            return getString(R.string.login_error_enterprise_expired);
        }
        if (isDeviceNotBoundMessage(trimmed)) {
            return getString(R.string.login_error_device_not_bound);
        }
        // Looks for any character in the CJK Unified Ideographs block, U+4E00 to U+9FFF.
        if (trimmed.matches(".*[\\u4e00-\\u9fff].*") && !isChineseLocale()) {
            return getString(R.string.login_error_unknown);
        }
        return trimmed;
    }

    /**
     * Uses only the first locale in the configuration's list.
     */
    private boolean isChineseLocale() {
        return getResources().getConfiguration()
                .getLocales()
                .get(0)
                .getLanguage()
                .startsWith("zh");
    }

    /**
     * An exception message may contain " | " followed by a JSON body. For "HTTP 401 | {...}" the
     * separator is at index 8, and parsing starts at index 11. The body's msg is localized if
     * present. Otherwise the cause chain is checked in a fixed order, and the raw message is the
     * last fallback.
     */
    private String resolveLoginFailure(Exception e) {
        String raw = safeMessage(e);
        int jsonSeparator = raw.indexOf(" | ");
        if (jsonSeparator >= 0 && jsonSeparator + 3 < raw.length()) {
            try {
                ApiResult result = WmsApi.get(LoginActivity.this).gson().fromJson(
                        raw.substring(jsonSeparator + 3),
                        ApiResult.class);
                if (result != null && !TextUtils.isEmpty(result.msg)) {
                    return localizeLoginMessage(result.msg);
                }
            } catch (Exception ignored) {
                // Fall back to exception classification below.
            }
        }
        // The order matters: the first matching exception type in the cause chain decides which
        // message is shown.
        if (hasCause(e, UnknownHostException.class)) {
            return getString(R.string.login_error_server_dns);
        }
        if (hasCause(e, ConnectException.class)) {
            // The unreachable-server message includes the stored base URL.
            return getString(R.string.login_error_server_unreachable,
                    SyncPrefs.getBaseUrl(LoginActivity.this));
        }
        if (hasCause(e, SocketTimeoutException.class)) {
            return getString(R.string.login_error_server_timeout);
        }
        if (hasCause(e, SSLException.class)) {
            return getString(R.string.login_error_server_ssl);
        }
        if (hasCause(e, JsonParseException.class)
                || hasCause(e, IllegalStateException.class)) {
            return getString(R.string.login_error_response_invalid);
        }
        return localizeLoginMessage(raw);
    }

    /**
     * Walks the throwable and each of its causes in turn, and returns true at the first one that
     * is an instance of type.
     */
    private static boolean hasCause(Throwable throwable, Class<? extends Throwable> type) {
        Throwable cursor = throwable;
        while (cursor != null) {
            if (type.isInstance(cursor)) {
                return true;
            }
            cursor = cursor.getCause();
        }
        return false;
    }

    /**
     * Null becomes an empty string. Backslashes are doubled before quotes are escaped, so the
     * backslash added for a quote is not doubled again: a"b becomes a\"b.
     */
    private static String escape(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Shows the device SN above the app version. If the package lookup fails, the static
     * version_name string is shown instead.
     */
    private void bindVersionInfo() {
        if (tvVersionInfo == null) {
            return;
        }
        String sn = LicenseUtils.getSN();
        String version;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = getString(R.string.me_label_version, packageInfo.versionName);
        } catch (Exception e) {
            version = getString(R.string.version_name);
        }
        tvVersionInfo.setText(sn + "\n" + version);
        // Clears the pressed state before opening server configuration, so the label doesn't stay
        // highlighted afterwards.
        openServerConfigTask = () -> {
            if (tvVersionInfo != null) {
                tvVersionInfo.setPressed(false);
            }
            startActivity(new Intent(LoginActivity.this, ServerConfigActivity.class));
        };
        // Holding the version text for 10 seconds opens the server configuration
        tvVersionInfo.setOnTouchListener((view, event) -> {
            // Every action returns true so the whole gesture stays with this view. ACTION_DOWN
            // removes any pending task before posting a new one, so only one 10-second timer is
            // ever waiting. It also stops the parent from intercepting the touch.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    view.setPressed(true);
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    view.removeCallbacks(openServerConfigTask);
                    view.postDelayed(openServerConfigTask, 10000L);
                    return true;
                case MotionEvent.ACTION_UP:
                    cancelServerConfigOpen(view);
                    // The touch listener consumes the up event, so it calls performClick itself to
                    // keep click and accessibility handling working.
                    view.performClick();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Moving the finger outside the label's bounds cancels the pending open.
                    if (event.getX() < 0 || event.getX() > view.getWidth()
                            || event.getY() < 0 || event.getY() > view.getHeight()) {
                        cancelServerConfigOpen(view);
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    cancelServerConfigOpen(view);
                    return true;
                default:
                    return true;
            }
        });
    }

    /**
     * Uses the app's checkbox drawable and removes the button tint so the drawable's own colours
     * show. The fields are filled from LoginPrefs when the box was remembered and cleared
     * otherwise.
     */
    private void bindRememberedLogin() {
        if (cbRememberPassword == null) {
            return;
        }
        Drawable checkboxDrawable = ContextCompat.getDrawable(
                this,
                R.drawable.wms_checkbox_button
        );
        cbRememberPassword.setButtonDrawable(checkboxDrawable);
        cbRememberPassword.setButtonTintList(null);
        boolean remembered = LoginPrefs.isRememberPassword(this);
        cbRememberPassword.setChecked(remembered);
        if (remembered) {
            etUser.setText(LoginPrefs.getUserName(this));
            etPwd.setText(LoginPrefs.getPassword(this));
        } else {
            etUser.setText("");
            etPwd.setText("");
        }
    }

    /**
     * Removes the pending task, clears the pressed look and lets the parent intercept touches
     * again.
     */
    private void cancelServerConfigOpen(View view) {
        if (openServerConfigTask != null) {
            view.removeCallbacks(openServerConfigTask);
        }
        view.setPressed(false);
        view.getParent().requestDisallowInterceptTouchEvent(false);
    }

    /**
     * Removes a pending open, so a hold that is still in progress can't start ServerConfigActivity
     * after this activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (tvVersionInfo != null && openServerConfigTask != null) {
            tvVersionInfo.removeCallbacks(openServerConfigTask);
        }
        super.onDestroy();
    }

    /**
     * Gson fills this from the data field of the login response. Every field here is read except
     * userId.
     */
    public static class LoginResp {
        public String token;
        public String refreshToken;
        public long userId;
        public String userName;
        public String displayName;
        public String role;
        public long enterpriseId;
        public String enterpriseName;
        public String deployMode;
        public String syncMode;
        public List<String> permissions;
    }
}
