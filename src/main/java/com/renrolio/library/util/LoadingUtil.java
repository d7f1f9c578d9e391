/*
 * Shows an indeterminate progress spinner in a non-cancelable dialog and hides it again, sharing
 * that dialog through one static field.
 */
package com.renrolio.library.util;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * 加载框
 */
public class LoadingUtil {
    private static AlertDialog loadingDialog;

    public static void showLoading(Context context) {
        try {
            // A call while a dialog is already showing does nothing, so repeated calls never stack
            // dialogs. Build or show errors are printed and swallowed.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                return;
            }

            ProgressBar progressBar = new ProgressBar(context);
            progressBar.setPadding(60, 60, 60, 60);

            loadingDialog = new AlertDialog.Builder(context)
                    .setView(progressBar)
                    .setCancelable(false)
                    .create();

            loadingDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void closeLoading() {
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
