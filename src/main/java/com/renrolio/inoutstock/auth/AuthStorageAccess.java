/*
 * Reports whether the app may write shared storage: from API 30 it needs all-files access through
 * Environment.isExternalStorageManager, and on earlier versions it needs the
 * WRITE_EXTERNAL_STORAGE runtime permission.
 */
package com.renrolio.inoutstock.auth;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.ContextCompat;

public final class AuthStorageAccess {
    private AuthStorageAccess() {
    }

    public static boolean granted(Context context) {
        if (Build.VERSION.SDK_INT >= 30) {
            return !needsAllFilesAccess(
                    Build.VERSION.SDK_INT, Environment.isExternalStorageManager());
        }
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Takes plain values instead of reading Build or Environment itself, for example (29, false)
     * gives false and (30, false) gives true.
     */
    public static boolean needsAllFilesAccess(int sdkInt, boolean manager) {
        return sdkInt >= 30 && !manager;
    }
}
