/*
 * Drives the update flow from an activity. checkForUpdates fetches on a background thread and
 * posts the result to the main thread, where a dialog offers the update. Accepting starts an
 * AppUpdateDownloader on another thread behind a progress dialog, or opens storeUrl. A finished
 * download is kept in pendingApk and installed, or install permission is requested and retried
 * through onActivityResult. FlowCallback.onFinished marks that the flow ended without an install.
 * For a mandatory update the dialogs cannot be dismissed, and none of them calls onFinished.
 */
package com.renrolio.inoutstock.update;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

/** UI-facing update facade. */
public final class AppUpdateManager {

    /**
     * onActivityResult only acts on results carrying this request code.
     */
    public static final int REQUEST_INSTALL_PERMISSION = 9001;

    public interface FlowCallback {
        void onFinished();
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Static, so it outlives the activity across the permission screen; each successful download
     * replaces it.
     */
    private static File pendingApk;

    private AppUpdateManager() {}

    public static void checkForUpdates(AppCompatActivity activity, AppUpdateConfig config, boolean manual) {
        checkForUpdates(activity, config, manual, null);
    }

    public static void checkForUpdates(AppCompatActivity activity, AppUpdateConfig config,
                                       boolean manual, FlowCallback flowCallback) {
        new Thread(() -> {
            try {
                AppUpdateInfo info = new AppUpdateClient().check(config);
                MAIN.post(() -> {
                    // The activity may have closed while the network call ran; the UI is then
                    // skipped without notifying the callback.
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    // An update with neither downloadUrl nor storeUrl is treated like no update.
                    if (info.hasUpdate && hasDownloadTarget(info)) {
                        showUpdateDialog(activity, info, flowCallback);
                    } else if (manual) {
                        Toast.makeText(activity, "当前已是最新版本", Toast.LENGTH_SHORT).show();
                        notifyFinished(flowCallback);
                    } else {
                        notifyFinished(flowCallback);
                    }
                });
            } catch (Exception e) {
                MAIN.post(() -> {
                    // Automatic checks fail silently; only a manual check shows the error toast.
                    if (!manual || activity.isFinishing() || activity.isDestroyed()) {
                        notifyFinished(flowCallback);
                        return;
                    }
                    Toast.makeText(activity, "检查更新失败：" + safeMessage(e), Toast.LENGTH_LONG).show();
                    notifyFinished(flowCallback);
                });
            }
        }, "wms-update-check").start();
    }

    private static void showUpdateDialog(AppCompatActivity activity, AppUpdateInfo info, FlowCallback flowCallback) {
        StringBuilder message = new StringBuilder();
        if (notEmpty(info.versionName)) message.append("版本：").append(info.versionName).append('\n');
        if (info.fileSize > 0) message.append("大小：").append(Formatter.formatFileSize(activity, info.fileSize)).append('\n');
        if (notEmpty(info.changeLog)) message.append('\n').append(info.changeLog.trim());
        else if (notEmpty(info.notice)) message.append('\n').append(info.notice.trim());
        // Fallback text when there is no version, size, change log or notice to show.
        if (message.length() == 0) message.append("发现新版本，请升级后使用。");

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(info.mandatory ? "发现强制更新" : "发现新版本")
                .setMessage(message.toString())
                .setPositiveButton("立即升级", null);
        if (!info.mandatory) {
            builder.setNegativeButton("稍后再说", (d, w) -> notifyFinished(flowCallback));
        }
        AlertDialog dialog = builder.create();
        // The click handler is attached here, not through setPositiveButton, so tapping does not
        // auto-dismiss. A mandatory dialog therefore stays open and can be tapped again.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (!info.mandatory) dialog.dismiss();
            // A direct download is preferred; storeUrl is used only when downloadUrl is blank.
            if (notEmpty(info.downloadUrl)) startDownload(activity, info, flowCallback);
            else {
                openStore(activity, info.storeUrl);
                if (!info.mandatory) notifyFinished(flowCallback);
            }
        }));
        dialog.setCancelable(!info.mandatory);
        // Mandatory dialogs are already not cancelable; this guard keeps onFinished from firing
        // for them if a cancel still arrives.
        dialog.setOnCancelListener(d -> { if (!info.mandatory) notifyFinished(flowCallback); });
        dialog.show();
    }

    private static void startDownload(AppCompatActivity activity, AppUpdateInfo info, FlowCallback flowCallback) {
        ProgressDialog progress = new ProgressDialog(activity);
        progress.setTitle("正在下载更新");
        progress.setMessage("请稍候...");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setMax(100);
        progress.setCancelable(!info.mandatory);
        // A one-element array lets the lambdas set the flag. Cancelling does not stop the download
        // thread; it only makes onSuccess and onError ignore the result.
        final boolean[] cancelled = {false};
        progress.setOnCancelListener(d -> { cancelled[0] = true; if (!info.mandatory) notifyFinished(flowCallback); });
        progress.show();

        new Thread(() -> new AppUpdateDownloader().download(activity, info, new AppUpdateDownloader.Listener() {
            @Override public void onProgress(int percent) {
                MAIN.post(() -> { if (!activity.isFinishing() && !activity.isDestroyed()) progress.setProgress(percent); });
            }
            @Override public void onSuccess(File file) {
                MAIN.post(() -> {
                    if (cancelled[0] || activity.isFinishing() || activity.isDestroyed()) return;
                    progress.dismiss();
                    // Stored before installing so onActivityResult can retry with the same file
                    // after permission is granted.
                    pendingApk = file;
                    installOrRequestPermission(activity);
                });
            }
            @Override public void onError(Exception error) {
                MAIN.post(() -> {
                    if (cancelled[0] || activity.isFinishing() || activity.isDestroyed()) return;
                    progress.dismiss();
                    showDownloadError(activity, info, error, flowCallback);
                });
            }
        }), "wms-update-download").start();
    }

    private static void showDownloadError(AppCompatActivity activity, AppUpdateInfo info, Exception error,
                                          FlowCallback flowCallback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("更新下载失败")
                .setMessage(safeMessage(error))
                .setPositiveButton("重试", (d, w) -> startDownload(activity, info, flowCallback));
        if (!info.mandatory) {
            builder.setNegativeButton("稍后再说", (d, w) -> notifyFinished(flowCallback));
            builder.setCancelable(true);
        } else builder.setCancelable(false);
        builder.show();
    }

    private static void installOrRequestPermission(AppCompatActivity activity) {
        // Guards against a null or deleted file, for example when onActivityResult arrives without
        // a completed download.
        if (pendingApk == null || !pendingApk.exists()) {
            Toast.makeText(activity, "安装包不存在", Toast.LENGTH_SHORT).show();
            return;
        }
        if (AppUpdateInstaller.canInstallPackages(activity)) {
            AppUpdateInstaller.installApk(activity, pendingApk);
        } else {
            Toast.makeText(activity, "请允许安装未知来源应用后继续升级", Toast.LENGTH_LONG).show();
            // The result comes back through onActivityResult with REQUEST_INSTALL_PERMISSION,
            // which re-runs this method.
            AppUpdateInstaller.requestInstallPermission(activity, REQUEST_INSTALL_PERMISSION);
        }
    }

    private static void openStore(AppCompatActivity activity, String storeUrl) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)));
        } catch (Exception e) {
            Toast.makeText(activity, "无法打开下载地址：" + safeMessage(e), Toast.LENGTH_LONG).show();
        }
    }

    /** Call from onActivityResult to retry the install after enabling install permission. */
    public static boolean onActivityResult(AppCompatActivity activity, int requestCode) {
        // Other request codes return false so the caller can handle them itself.
        if (requestCode != REQUEST_INSTALL_PERMISSION) return false;
        installOrRequestPermission(activity);
        return true;
    }

    private static void notifyFinished(FlowCallback flowCallback) {
        if (flowCallback != null) flowCallback.onFinished();
    }

    private static boolean hasDownloadTarget(AppUpdateInfo info) {
        return notEmpty(info.downloadUrl) || notEmpty(info.storeUrl);
    }

    private static boolean notEmpty(String value) {
        return value != null && !value.trim().isEmpty();
    }

    private static String safeMessage(Exception e) {
        // A null exception or a null or blank message falls back to the generic text.
        String message = e == null ? "" : e.getMessage();
        return notEmpty(message) ? message : "未知错误";
    }
}
