/*
 * Builds the "Me" page, whose buttons open other screens, pick files or folders through the
 * Storage Access Framework, and run import, export and backup jobs on plain background threads.
 * Export and backup share one folder picker: each click handler stores a PendingAction, launches
 * the picker, and the picker callback dispatches on that field and clears it. Each background job
 * first shows a blocking loading dialog and later hides it through runOnUiThread on the host
 * activity, whether it succeeds or fails. Button visibility and login controls are recomputed from
 * SyncPrefs when the view is created and again on every resume. The pending-operation badge is
 * refreshed at those same points. EventBus registration follows onStart/onStop, so scan events
 * only arrive while the fragment is started.
 */
package com.renrolio.inoutstock.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.data.model.InventoryIO;
import com.renrolio.inoutstock.data.model.Item;
import com.renrolio.inoutstock.data.repo.ItemRepo;
import com.renrolio.inoutstock.sync.LoginPrefs;
import com.renrolio.inoutstock.sync.PendingOpRepo;
import com.renrolio.inoutstock.sync.SyncPrefs;
import com.renrolio.inoutstock.sync.SyncScheduler;
import com.renrolio.inoutstock.ui.BluetoothScaleSettingsActivity;
import com.renrolio.inoutstock.ui.CustomFieldManagerActivity;
import com.renrolio.inoutstock.ui.LabelBatchPrintActivity;
import com.renrolio.inoutstock.ui.LoginActivity;
import com.renrolio.inoutstock.ui.ServerConfigActivity;
import com.renrolio.inoutstock.utils.ExcelExporter;
import com.renrolio.library.util.LicenseUtils;
import com.renrolio.library.util.MessageEvent;
import com.xuexiang.xutil.app.ActivityUtils;
import com.xuexiang.xutil.tip.ToastUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.litepal.LitePal;

/**
 * “我的”主功能页：
 * - 扫码连接状态显示（通过 MessageEvent）
 * - 打印测试：打开标签批量打印界面
 * - 数据导入：Excel -> Item（以二维码编码为唯一键），支持 bulkUpsert
 * - 数据导出：
 *   • 导出当前库存（Items）：xlsx，通过 SAF 保存
 *   • 导出有权限查看的出入库记录：xlsx，通过 SAF 保存（分页加载）
 * - 备份/恢复：
 *   • 备份：将 Items + IO 导出打包为 zip，通过 SAF 保存
 *   • 恢复：选择 zip 后仅遍历条目，并提示恢复功能尚未就绪
 */
public class MeFragment extends Fragment {
    private TextView tvScanHint;
    private TextView tvPendingBadge;
    /**
     * Both are kept only so onDestroyView can remove a still-pending delayed open and drop the
     * reference to the old view.
     */
    private TextView hiddenConfigView;
    private Runnable openServerConfigTask;

    /**
     * Tells the shared folder-picker callback which job to run once a directory comes back.
     */
    private enum PendingAction {EXPORT_ITEMS, EXPORT_IO, BACKUP}

    /**
     * Null while no folder pick is outstanding; the picker callback ignores any result that
     * arrives while this is null.
     */
    private PendingAction pendingAction;
    /**
     * At most one loading dialog exists at a time: showLoading reuses a showing one, and
     * hideLoading dismisses it and sets this back to null.
     */
    private AlertDialog loadingDialog;

    /**
     * Launchers are registered as field initializers because registerForActivityResult must be
     * called before the fragment is created.
     */
    private final ActivityResultLauncher<String[]> pickImportLauncher =
            registerForActivityResult(new ActivityResultContracts.OpenDocument(), uri -> {
                // A null uri means the user left the picker without choosing anything.
                if (uri == null) return;
                importItems(uri);
            });

    private final ActivityResultLauncher<String[]> pickRestoreLauncher =
            registerForActivityResult(new ActivityResultContracts.OpenDocument(), uri -> {
                if (uri == null) return;
                // Routing depends on the MIME type the content resolver reports: any type
                // containing "zip", such as application/zip, goes to restore. A null or any other
                // type is handled as a spreadsheet import.
                String type = requireContext().getContentResolver().getType(uri);
                if (type != null && type.contains("zip")) {
                    restoreFromZip(uri);
                } else {
                    importItems(uri);
                }
            });

    private final ActivityResultLauncher<Uri> pickDirLauncher =
            registerForActivityResult(new ActivityResultContracts.OpenDocumentTree(), uri -> {
                if (uri == null || pendingAction == null) return;
                // Persists the read/write grant on the chosen tree, so the folder stays accessible
                // beyond this single result.
                requireContext().getContentResolver()
                        .takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                switch (pendingAction) {
                    case EXPORT_ITEMS:
                        doExportItemsToDir(uri);
                        break;
                    case EXPORT_IO:
                        doExportIoToDir(uri);
                        break;
                    case BACKUP:
                        doBackupToDir(uri);
                        break;
                }
                // Reset after dispatch so a later result arriving without a new click does not
                // rerun the previous job.
                pendingAction = null;
            });

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_me, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        tvScanHint = v.findViewById(R.id.tv_scan_hint);
        tvPendingBadge = v.findViewById(R.id.tv_pending_badge);

        // 测试打印 -> 批量打印器
        v.findViewById(R.id.btn_test_print).setOnClickListener(view ->
                startActivity(new Intent(getActivity(), LabelBatchPrintActivity.class)));
        v.findViewById(R.id.btn_bluetooth_manage).setOnClickListener(view -> openBluetoothSettings());

        // Excel 导入 -> 选择文件
        v.findViewById(R.id.btn_import).setOnClickListener(view ->
                pickImportLauncher.launch(new String[]{
                        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", // xlsx
                        "application/vnd.ms-excel", // xls
                        "text/csv",
                        "*/*"
                }));

        // 导出当前库存
        v.findViewById(R.id.btn_export_stock).setOnClickListener(view -> {
            // The action must be stored before launch, because the picker callback reads it only
            // when the result arrives.
            pendingAction = PendingAction.EXPORT_ITEMS;
            // A null starting location leaves the initial folder up to the system picker.
            pickDirLauncher.launch(null);
        });

        // 导出出入库记录（InventoryIO）
        v.findViewById(R.id.btn_export_io).setOnClickListener(view -> {
            pendingAction = PendingAction.EXPORT_IO;
            pickDirLauncher.launch(null);
        });

        // 备份 -> 选择保存目录
        v.findViewById(R.id.btn_backup).setOnClickListener(view -> {
            pendingAction = PendingAction.BACKUP;
            pickDirLauncher.launch(null);
        });

        // 自定义字段管理
        v.findViewById(R.id.btn_custom_fields).setOnClickListener(view ->
                ActivityUtils.startActivity(CustomFieldManagerActivity.class));

        // 同步设置、立即同步与恢复入口默认隐藏
        View btnSyncSettings = v.findViewById(R.id.btn_sync_settings);
        View btnSyncNow = v.findViewById(R.id.btn_sync_now);
        View btnRestore = v.findViewById(R.id.btn_restore);
        // These three start hidden; nothing in this fragment, including applyPermissionVisibility,
        // sets them visible again.
        btnSyncSettings.setVisibility(View.GONE);
        btnSyncNow.setVisibility(View.GONE);
        btnRestore.setVisibility(View.GONE);

        btnSyncNow.setOnClickListener(view -> {
            if (getContext() == null) return;
            // Without a remote session, no sync is scheduled; the toast only tells the user that
            // operations stay queued.
            if (!SyncPrefs.hasRemoteSession(getContext())) {
                ToastUtils.toast(getString(R.string.me_offline_queued));
            } else {
                SyncScheduler.syncNow(getContext());
                ToastUtils.toast(getString(R.string.me_sync_started));
            }
            // Re-reads the pending count half a second later rather than immediately; postDelayed
            // runs it on the UI thread.
            v.postDelayed(this::refreshPendingBadge, 500);
        });

        btnRestore.setOnClickListener(view -> {
            pickRestoreLauncher.launch(new String[]{"application/zip", "*/*"});
        });

        View btnLogin = v.findViewById(R.id.btn_login);
        View btnLogout = v.findViewById(R.id.btn_logout);
        btnLogin.setOnClickListener(view -> startActivity(new Intent(getActivity(), LoginActivity.class)));
        btnLogout.setOnClickListener(view -> new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.me_sign_out_title)
                .setMessage(R.string.me_sign_out_message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.logout, (dialog, which) -> {
                    // Clears both the sync session and the remembered password before opening
                    // login. Finishing the host activity removes this page from the back stack.
                    SyncPrefs.clearSession(requireContext());
                    LoginPrefs.clearRememberedPassword(requireContext());
                    ToastUtils.toast(getString(R.string.me_sign_out_done));
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                    requireActivity().finish();
                })
                .show());

        TextView tvAbout = v.findViewById(R.id.tv_about);
        // The serial number line is always written. The version line is appended only if the
        // package lookup succeeds; on failure the text keeps just the serial line.
        tvAbout.setText(LicenseUtils.getSN() + "\n");
        try {
            PackageInfo info = requireActivity().getPackageManager().getPackageInfo(requireActivity().getPackageName(), 0);
            tvAbout.append(getString(R.string.me_label_version, info.versionName));
        } catch (Exception ignored) {
        }
        bindHiddenConfigEntry(tvAbout);

        // These three calls run again in onResume; calling them here covers the first display.
        applyPermissionVisibility(v);
        refreshPendingBadge();
        updateLoginActionState(v);
    }

    /**
     * Any exception from startActivity, such as a missing activity declaration, is turned into a
     * toast instead of a crash.
     */
    private void openBluetoothSettings() {
        try {
            startActivity(new Intent(requireContext(), BluetoothScaleSettingsActivity.class));
        } catch (Exception e) {
            ToastUtils.toast(getString(R.string.me_bluetooth_settings_unavailable));
        }
    }

    // 长按关于文本 10 秒打开服务器配置
    private void bindHiddenConfigEntry(TextView target) {
        // Stored so onDestroyView can cancel the callback if the fragment is torn down mid-press.
        hiddenConfigView = target;
        openServerConfigTask = () -> {
            // The runnable fires 10 seconds after the press, so it checks isAdded first;
            // requireContext would throw on a detached fragment.
            if (!isAdded()) return;
            target.setPressed(false);
            startActivity(new Intent(requireContext(), ServerConfigActivity.class));
        };

        // The listener returns true for every event and so consumes the whole gesture. Ordinary
        // clicks therefore reach the view only through performClick on ACTION_UP.
        target.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case android.view.MotionEvent.ACTION_DOWN:
                    v.setPressed(true);
                    // Stops a parent, such as a scrolling container, from intercepting the gesture
                    // during the 10-second hold.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    // Removing before posting keeps repeated presses from stacking several timers.
                    v.removeCallbacks(openServerConfigTask);
                    v.postDelayed(openServerConfigTask, 10_000L);
                    return true;
                case android.view.MotionEvent.ACTION_MOVE:
                    // Event coordinates are relative to the view, so anything outside 0..width and
                    // 0..height means the finger left it, which cancels the hold.
                    if (event.getX() < 0 || event.getX() > v.getWidth()
                            || event.getY() < 0 || event.getY() > v.getHeight()) {
                        cancelHiddenConfigOpen(v);
                    }
                    return true;
                case android.view.MotionEvent.ACTION_CANCEL:
                    cancelHiddenConfigOpen(v);
                    return true;
                case android.view.MotionEvent.ACTION_UP:
                    // Lifting the finger before 10 seconds cancels the open. performClick keeps
                    // normal click and accessibility behaviour.
                    cancelHiddenConfigOpen(v);
                    v.performClick();
                    return true;
                default:
                    return true;
            }
        });
    }

    /**
     * Undoes everything ACTION_DOWN set up: the pending timer, the pressed state and the
     * parent-intercept lock.
     */
    private void cancelHiddenConfigOpen(View v) {
        if (openServerConfigTask != null) {
            v.removeCallbacks(openServerConfigTask);
        }
        v.setPressed(false);
        v.getParent().requestDisallowInterceptTouchEvent(false);
    }

    @Override
    public void onDestroyView() {
        // Removes a still-pending opener so it cannot fire against a destroyed view, then drops
        // both references.
        if (hiddenConfigView != null && openServerConfigTask != null) {
            hiddenConfigView.removeCallbacks(openServerConfigTask);
        }
        hiddenConfigView = null;
        openServerConfigTask = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on every resume so the badge and permission-based buttons reflect changes made
        // on other screens.
        refreshPendingBadge();
        View root = getView();
        if (root != null) {
            applyPermissionVisibility(root);
            updateLoginActionState(root);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop keeps onMessageEvent limited to the
        // started state and the two calls balanced.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Rules applied: master.manage alone gates the Bluetooth, import and custom-field buttons.
     * Export of records needs either inbound.view or outbound.view. Backup appears only in
     * standalone mode.
     */
    private void applyPermissionVisibility(View root) {
        setVisible(root, R.id.btn_bluetooth_manage, SyncPrefs.hasAllPermissions(requireContext(), "master.manage"));
        setVisible(root, R.id.btn_test_print, SyncPrefs.hasAllPermissions(requireContext(), "template.manage"));
        setVisible(root, R.id.btn_import, SyncPrefs.hasAllPermissions(requireContext(), "master.manage"));
        setVisible(root, R.id.btn_export_stock, SyncPrefs.hasAnyPermission(requireContext(), "stock.view"));
        setVisible(root, R.id.btn_export_io, SyncPrefs.hasAnyPermission(requireContext(), "inbound.view", "outbound.view"));
        setVisible(root, R.id.btn_custom_fields, SyncPrefs.hasAllPermissions(requireContext(), "master.manage"));
        setVisible(root, R.id.btn_backup, SyncPrefs.isStandalone(requireContext()));
    }

    /**
     * Ids missing from the layout are skipped; all others are toggled between VISIBLE and GONE,
     * never INVISIBLE.
     */
    private void setVisible(View root, int id, boolean visible) {
        View view = root.findViewById(id);
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Exactly one of the login and logout buttons is visible, chosen by SyncPrefs.isLoggedIn. The
     * tip shows the operator name only when logged in.
     */
    private void updateLoginActionState(View root) {
        View loginButton = root.findViewById(R.id.btn_login);
        View logoutButton = root.findViewById(R.id.btn_logout);
        TextView tipView = root.findViewById(R.id.tv_login_tip);
        boolean logged = SyncPrefs.isLoggedIn(requireContext());
        if (loginButton != null) {
            loginButton.setVisibility(logged ? View.GONE : View.VISIBLE);
        }
        if (logoutButton != null) {
            logoutButton.setVisibility(logged ? View.VISIBLE : View.GONE);
        }
        if (tipView != null) {
            String operator = SyncPrefs.getOperator(requireContext());
            tipView.setText(logged
                    ? getString(R.string.me_login_tip_logged_in, operator)
                    : getString(R.string.me_login_tip_logged_out));
        }
    }

    /**
     * The count query runs inside the UI-thread runnable. Any exception is swallowed, leaving the
     * badge as it was. A count of zero or less hides the badge; for example, 3 shows "3".
     */
    private void refreshPendingBadge() {
        requireActivity().runOnUiThread(() -> {
            try {
                long count = PendingOpRepo.countPending();
                if (tvPendingBadge == null) return;
                if (count <= 0) {
                    tvPendingBadge.setVisibility(View.GONE);
                } else {
                    tvPendingBadge.setVisibility(View.VISIBLE);
                    tvPendingBadge.setText(String.valueOf(count));
                }
            } catch (Exception ignored) {
            }
        });
    }

    private void showLoading(String message) {
        // When a dialog is already showing, only its message changes, so consecutive jobs never
        // stack dialogs.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            TextView tv = loadingDialog.findViewById(R.id.tv_msg);
            if (tv != null) {
                tv.setText(message);
            }
            return;
        }
        View view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_progress_small, null, false);
        TextView tv = view.findViewById(R.id.tv_msg);
        if (tv != null) {
            tv.setText(message);
        }
        // Not cancelable, so the user cannot dismiss it; only hideLoading removes it.
        loadingDialog = new MaterialAlertDialogBuilder(requireContext())
                .setView(view)
                .setCancelable(false)
                .create();
        loadingDialog.show();
    }

    private void hideLoading() {
        if (loadingDialog != null) {
            try {
                // Dismiss errors, such as when the window is already gone, are ignored; the
                // reference is cleared either way.
                loadingDialog.dismiss();
            } catch (Exception ignored) {
            }
            loadingDialog = null;
        }
    }

    /**
     * 接收消息码为 17 的扫码结果，并显示在扫码提示中。
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final MessageEvent event) {
        // Every other message code is ignored.
        if (event.getMsgCode() != 17) return;
        final String bin = String.valueOf(event.getEventObj());
        requireActivity().runOnUiThread(() -> {
            // The hint is only overwritten with non-empty text and only while the view reference
            // exists.
            if (!TextUtils.isEmpty(bin) && tvScanHint != null) {
                tvScanHint.setText(bin);
            }
        });
    }

    // =============== 导入 Excel -> Item（以二维码编码为唯一键） ===============
    private void importItems(Uri uri) {
        // The dialog is shown on the UI thread before the worker thread starts; the worker hides
        // it when it finishes.
        showLoading(getString(R.string.me_loading_import));
        new Thread(() -> {
            // The importer receives bulkUpsertItemsByQrCode as its write callback, and r.affected
            // is shown in the completion toast.
            ExcelExporter.ImportResult r = ExcelExporter.importItems(requireContext(), uri, this::bulkUpsertItemsByQrCode);
            // The activity is fetched again after the work because the fragment may have detached
            // meanwhile; when it is null, the UI update is skipped.
            Activity activity = getActivity();
            if (activity != null) activity.runOnUiThread(() -> {
                hideLoading();
                ToastUtils.toast(activity.getString(R.string.me_import_done, r.affected));
            });
        }).start();
    }

    /**
     * Delegates to ItemRepo.bulkUpsert and returns its count to the importer that called it.
     */
    private int bulkUpsertItemsByQrCode(List<Item> items) {
        return ItemRepo.bulkUpsert(items);
    }

    // =============== 导出：当前库存（Items） ===============
    private void doExportItemsToDir(Uri treeUri) {
        showLoading(getString(R.string.me_loading_export_stock));
        new Thread(() -> {
            try {
                // Pages are 1-based: with 500 per page, page 1 reads offset 0 and page 3 reads
                // offset 1000. The id tiebreaker gives rows with equal updatedAt a fixed order
                // across pages.
                Iterable<Item> itemIter = ExcelExporter.paged((page, pageSize) ->
                        LitePal.order("updatedAt desc, id desc")
                                .limit(pageSize)
                                .offset((page - 1) * pageSize)
                                .find(Item.class), 500);
                // The workbook is first written to a local File and then copied into the chosen
                // tree.
                File report = ExcelExporter.exportItems(requireContext(), itemIter, "xlsx");
                writeFileIntoTree(treeUri, report.getName(),
                        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", report);
                Activity activity = getActivity();
                if (activity != null) activity.runOnUiThread(() -> {
                    hideLoading();
                    ToastUtils.toast(activity.getString(R.string.me_export_done, report.getName()));
                });
            } catch (Exception e) {
                Activity activity = getActivity();
                if (activity != null) activity.runOnUiThread(() -> {
                    hideLoading();
                    ToastUtils.toast(activity.getString(R.string.me_export_failed));
                });
            }
        }).start();
    }

    // =============== 导出：出入库记录（InventoryIO） ===============
    private void doExportIoToDir(Uri treeUri) {
        showLoading(getString(R.string.me_loading_export_io));
        new Thread(() -> {
            try {
                // 按当前权限分页加载出入库记录
                Iterable<InventoryIO> ioIter = ExcelExporter.paged(this::loadAuthorizedIoPage, 500);
                File xlsx = ExcelExporter.exportInventoryHistoryExcel(requireContext(), ioIter, "xlsx");
                writeFileIntoTree(treeUri, xlsx.getName(),
                        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", xlsx);
                Activity activity = getActivity();
                if (activity != null) activity.runOnUiThread(() -> {
                    hideLoading();
                    ToastUtils.toast(activity.getString(R.string.me_export_done, xlsx.getName()));
                });
            } catch (Exception e) {
                Activity activity = getActivity();
                if (activity != null) activity.runOnUiThread(() -> {
                    hideLoading();
                    ToastUtils.toast(activity.getString(R.string.me_export_failed));
                });
            }
        }).start();
    }

    private List<InventoryIO> loadAuthorizedIoPage(int page, int pageSize) {
        // Permissions are read on every page call, not once per export.
        boolean canIn = SyncPrefs.hasAnyPermission(requireContext(), "inbound.view");
        boolean canOut = SyncPrefs.hasAnyPermission(requireContext(), "outbound.view");
        // Clamping keeps the offset non-negative: page 0 with size 500 becomes page 1, so the
        // offset is 0.
        int safePage = Math.max(1, page);
        int safeSize = Math.max(1, pageSize);
        int offset = (safePage - 1) * safeSize;
        // Both view permissions return every record. Inbound only returns rows with inQty > 0, and
        // outbound only returns rows with outQty > 0. Neither returns an empty page.
        if (canIn && canOut) {
            return LitePal.order("createdAt desc, id desc")
                    .limit(pageSize)
                    .offset(offset)
                    .find(InventoryIO.class);
        }
        if (canIn) {
            return LitePal.where("inQty > ?", "0")
                    .order("createdAt desc, id desc")
                    .limit(pageSize)
                    .offset(offset)
                    .find(InventoryIO.class);
        }
        if (canOut) {
            return LitePal.where("outQty > ?", "0")
                    .order("createdAt desc, id desc")
                    .limit(pageSize)
                    .offset(offset)
                    .find(InventoryIO.class);
        }
        return new ArrayList<>();
    }

    // =============== 备份 / 恢复 ===============
    private void doBackupToDir(Uri treeUri) {
        showLoading(getString(R.string.me_loading_backup));
        new Thread(() -> {
            try {
                Iterable<Item> itemIter = ExcelExporter.paged((page, pageSize) ->
                        LitePal.order("updatedAt desc, id desc")
                                .limit(pageSize)
                                .offset((page - 1) * pageSize)
                                .find(Item.class), 500);
                // The stock workbook and the record workbook are built the same way as in the two
                // standalone exports.
                File itemsXlsx = ExcelExporter.exportItems(requireContext(), itemIter, "xlsx");

                Iterable<InventoryIO> ioIter = ExcelExporter.paged(this::loadAuthorizedIoPage, 500);
                File ioXlsx = ExcelExporter.exportInventoryHistoryExcel(requireContext(), ioIter, "xlsx");

                // The zip is built in the app cache directory under a name made from the current
                // millisecond time; its two entries always have the fixed names items.xlsx and
                // io.xlsx.
                File zip = new File(requireContext().getCacheDir(), "backup_" + System.currentTimeMillis() + ".zip");
                // try-with-resources closes the zip stream, which finishes the archive, before the
                // file is copied into the tree; copying inside the block would copy an incomplete
                // archive.
                try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
                    putFileToZip(itemsXlsx, "items.xlsx", zos);
                    putFileToZip(ioXlsx, "io.xlsx", zos);
                }
                writeFileIntoTree(treeUri, zip.getName(), "application/zip", zip);
                Activity activity = getActivity();
                if (activity != null) activity.runOnUiThread(() -> {
                    hideLoading();
                    ToastUtils.toast(activity.getString(R.string.me_backup_done));
                });
            } catch (Exception e) {
                Activity activity = getActivity();
                if (activity != null) activity.runOnUiThread(() -> {
                    hideLoading();
                    ToastUtils.toast(activity.getString(R.string.me_backup_failed));
                });
            }
        }).start();
    }

    private void restoreFromZip(Uri zipUri) {
        showLoading(getString(R.string.me_loading_restore));
        // The worker opens the picked document and steps through every entry, closing each one.
        new Thread(() -> {
            try {
                try (InputStream in = requireContext().getContentResolver().openInputStream(zipUri);
                     ZipInputStream zis = new ZipInputStream(in)) {
                    // An exception while opening or reading the stream leads to the failure toast;
                    // a read that completes always ends with the not-ready toast.
                    while ((zis.getNextEntry()) != null) {
                        zis.closeEntry();
                    }
                    Activity activity = getActivity();
                    if (activity != null) activity.runOnUiThread(() -> {
                        hideLoading();
                        ToastUtils.toast(activity.getString(R.string.me_restore_not_ready));
                    });
                }
            } catch (Exception e) {
                Activity activity = getActivity();
                if (activity != null) activity.runOnUiThread(() -> {
                    hideLoading();
                    ToastUtils.toast(activity.getString(R.string.me_restore_failed));
                });
            }
        }).start();
    }

    private void putFileToZip(File f, String entryName, ZipOutputStream zos) throws Exception {
        // The entry is opened before the copy and closed after it, so each source file becomes
        // exactly one archive entry.
        zos.putNextEntry(new ZipEntry(entryName));
        try (FileInputStream fis = new FileInputStream(f)) {
            // Copies in 16 KiB chunks until read returns -1 at end of file.
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = fis.read(buf)) != -1) {
                zos.write(buf, 0, n);
            }
        }
        zos.closeEntry();
    }

    private void writeFileIntoTree(Uri treeUri, String fileName, String mimeType, File src) throws Exception {
        // A null tree or a failed createFile throws IllegalStateException with a localized
        // message; the calling job's catch turns it into its failure toast.
        DocumentFile tree = DocumentFile.fromTreeUri(requireContext(), treeUri);
        if (tree == null) throw new IllegalStateException(getString(R.string.me_error_access_dir));
        // A new document is created in the chosen folder with the given MIME type and the local
        // file's name.
        DocumentFile out = tree.createFile(mimeType, fileName);
        if (out == null) throw new IllegalStateException(getString(R.string.me_error_create_file));
        // Both streams are closed by try-with-resources once the copy loop ends.
        try (OutputStream os = requireContext().getContentResolver().openOutputStream(out.getUri());
             FileInputStream fis = new FileInputStream(src)) {
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = fis.read(buf)) != -1 && os != null) {
                os.write(buf, 0, n);
            }
        }
    }
}
