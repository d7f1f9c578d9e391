// Stand-in for XUtil's com.xuexiang.xutil.tip.ToastUtils (no registry serves XUtil): shows a real short Toast on the
// main thread.
package com.xuexiang.xutil.tip;

import android.widget.Toast;

import com.xuexiang.xutil.XUtil;

public final class ToastUtils {
    private ToastUtils() {
    }

    public static void toast(String msg) {
        XUtil.runOnUiThread(() -> Toast.makeText(XUtil.getContext(), msg, Toast.LENGTH_SHORT).show());
    }
}
