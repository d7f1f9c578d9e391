package com.renrolio.library.util;

import android.app.AlertDialog;
import android.content.Context;

import com.xuexiang.xutil.XUtil;

/**
 * 加载框
 */
public class LoadingSimpleUtil {
    private static AlertDialog progressDialog;


    public interface Callback {
        void onCancel();
    }

    /**
     * Default title and text; no cancel button, and the dialog cannot be dismissed by back or
     * outside touch.
     */
    public static void showLoading(Context context) {
        showLoading(context, "加载中", "请稍候...", null);
    }

    /**
     * Runs on the UI thread. Each call dismisses and replaces the stored dialog, so only the latest
     * one stays open. A cancel button appears only with a non-null callback.
     */
    public static void showLoading(Context context,String title,String msg, Callback callback) {
        XUtil.runOnUiThread(() -> {
            // 使用AlertDialog
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title).setMessage(msg).setCancelable(false);
            if (callback != null) {
                builder.setNegativeButton("取消", (dialog, which) -> {
                    if (callback != null) {
                        callback.onCancel();
                    }
                });
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = builder.create();
            progressDialog.show();

        });

    }

    public static void closeLoading() {

        // Posted to the UI thread; the reference is kept after dismissal.
        XUtil.runOnUiThread(() -> {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        });
    }
}
