// Stand-in for XUtil's com.xuexiang.xutil.app.AppUtils (no registry serves XUtil).
package com.xuexiang.xutil.app;

import com.xuexiang.xutil.XUtil;

public final class AppUtils {
    private AppUtils() {
    }

    public static String getPackageName() {
        return XUtil.getContext().getPackageName();
    }
}
