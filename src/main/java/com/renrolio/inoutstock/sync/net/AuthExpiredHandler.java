/*
 * Reacts to an expired login by clearing the saved session and then, on the main thread, showing a
 * toast and opening LoginActivity.
 */
package com.renrolio.inoutstock.sync.net;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.renrolio.inoutstock.sync.SyncPrefs;
import com.renrolio.inoutstock.ui.LoginActivity;
import com.xuexiang.xutil.tip.ToastUtils;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 授权失效处理：清空会话并回到登录界面。
 */
public class AuthExpiredHandler {

    private static final AtomicBoolean SHOWING = new AtomicBoolean(false);

    public static void onUnauthorized(Context context) {
        if (context == null) return;
        final Context app = context.getApplicationContext();
        SyncPrefs.clearSession(app);
        // The session is cleared on every call, but only the caller that flips SHOWING to true
        // posts the redirect. Later callers skip it until the posted task resets the flag in
        // finally.
        if (!SHOWING.compareAndSet(false, true)) return;

        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                ToastUtils.toast("登录已失效，请重新登录");
                Intent intent = new Intent(app, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                app.startActivity(intent);
            } finally {
                SHOWING.set(false);
            }
        });
    }
}
