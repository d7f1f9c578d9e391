/*
 * Builds the asset "more" menu from code-made views inside a ScrollView. An online session gets a
 * menu loaded from the server's "lookups" and filtered by permission codes. A local standalone
 * session gets data rows, custom fields, template settings, backup and a demo-data import. Both
 * modes get the printer row, the version text and logout. Taps go through currentOnline, which
 * finishes the activity when the login session or mode changed after the view was built. The
 * generation counter discards lookup results that arrive after a newer load or after
 * onDestroyView, which also closes the online session, cancels the hidden press and dismisses the
 * import dialog.
 */
package com.renrolio.inoutstock.ui.asset;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.JsonElement;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.core.print.AssetLabelPrinter;
import com.renrolio.inoutstock.core.print.PrintSettingsPrefs;
import com.renrolio.inoutstock.data.repo.AssetDemoData;
import com.renrolio.inoutstock.sync.LoginPrefs;
import com.renrolio.inoutstock.sync.SyncPrefs;
import com.renrolio.inoutstock.ui.CustomFieldManagerActivity;
import com.renrolio.inoutstock.ui.LocalBackupActivity;
import com.renrolio.inoutstock.ui.LoginActivity;
import com.renrolio.inoutstock.ui.ServerConfigActivity;
import com.renrolio.inoutstock.ui.cloudasset.CloudAssetActivity;
import com.renrolio.inoutstock.ui.fragment.PrintSettingsDialog;
import com.renrolio.library.util.LicenseUtils;
import com.renrolio.printerlibrary.activity.BluetoothSelectorActivity;

public class AssetMoreFragment extends Fragment {
    /**
     * Main-thread handler that runs configTask; removeCallbacks on it cancels a press that ended
     * early.
     */
    private final Handler configHandler = new Handler(Looper.getMainLooper());
    private Runnable configTask;
    private AlertDialog importDialog;
    private boolean online;
    private LinearLayout onlineMenu;
    /**
     * Created only when the view is built in online mode, and cleared again in onDestroyView.
     */
    private AssetOnlineSession onlineSession;
    private AssetData.Session menuSession;
    /**
     * Incremented by each menu load and by onDestroyView. A lookup callback draws only if the
     * value it captured still equals this.
     */
    private int generation;

    @androidx.annotation.Nullable
    @Override
    public View onCreateView(@androidx.annotation.NonNull LayoutInflater inflater,
                             @androidx.annotation.Nullable ViewGroup container,
                             @androidx.annotation.Nullable Bundle savedInstanceState) {
        // The mode is read once per view, and currentOnline later checks the live session against
        // this choice.
        online = SyncPrefs.isOnlineAssetSession(requireContext());
        menuSession = AssetData.session(requireContext());
        ScrollView scroll = new ScrollView(requireContext());
        LinearLayout root = AssetUi.column(requireContext());
        scroll.addView(root);
        if (online) {
            onlineSession = new AssetOnlineSession(requireContext());
            onlineMenu = AssetUi.column(requireContext());
            onlineMenu.setPadding(0, 0, 0, 0);
            root.addView(onlineMenu);
        } else if (SyncPrefs.isLocalStandaloneSession(requireContext())) {
            localSettings(root);
        }
        AssetUi.section(root, R.string.asset_settings_section);
        // currentOnline runs again at tap time, because the menu can outlive a logout or a mode
        // switch.
        if (!online && SyncPrefs.isLocalStandaloneSession(requireContext()))
            AssetUi.row(root, R.string.custom_fields_title, () -> {
                if (currentOnline()) startActivity(new Intent(requireContext(),
                        CustomFieldManagerActivity.class)
                        .putExtra("target", 3));
            });
        AssetUi.row(root, R.string.asset_bluetooth_printer,
                () -> open(BluetoothSelectorActivity.class));
        if (!online && SyncPrefs.isLocalStandaloneSession(requireContext())) {
            AssetUi.row(root, R.string.asset_template_settings, () -> {
                if (currentOnline()) PrintSettingsDialog.newInstance(
                        PrintSettingsPrefs.load(requireContext()))
                        .show(getParentFragmentManager(), "asset_print_settings");
            });
            localTools(root);
        }
        TextView version = AssetUi.text(root, getString(R.string.usage_mode_asset), false);
        try {
            version.append("\n" + requireContext().getPackageManager()
                    .getPackageInfo(requireContext().getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException error) {
            Log.w("Assets", "Version lookup failed", error);
        }
        version.append("\n" + LicenseUtils.getSN());
        version.setGravity(Gravity.CENTER);
        version.setTextSize(12);
        version.setTextColor(0xFF697782);
        version.setMinHeight(AssetUi.dp(requireContext(), 48));
        // A ten-second press on the version text opens the server configuration
        configTask = () -> {
            if (isResumed() && currentOnline())
                open(ServerConfigActivity.class);
        };
        // Returning true consumes every event, so ACTION_UP calls performClick itself. A press
        // that ends with ACTION_CANCEL removes the pending task without a click.
        version.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                configHandler.postDelayed(configTask, 10000);
            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                configHandler.removeCallbacks(configTask);
                if (event.getAction() == MotionEvent.ACTION_UP) view.performClick();
            }
            return true;
        });
        AssetUi.button(root, R.string.logout, () ->
                new MaterialAlertDialogBuilder(requireContext())
                        .setTitle(R.string.me_sign_out_title)
                        .setMessage(R.string.me_sign_out_message)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.logout, (dialog, which) -> {
                            // The session and remembered password are cleared before the login
                            // screen starts. Finishing the host activity removes this menu from
                            // the back stack.
                            SyncPrefs.clearSession(requireContext());
                            LoginPrefs.clearRememberedPassword(requireContext());
                            startActivity(new Intent(requireContext(),
                                    LoginActivity.class));
                            requireActivity().finish();
                        }).show());
        return scroll;
    }

    private void localSettings(LinearLayout root) {
        AssetUi.section(root, R.string.asset_data_section);
        AssetUi.row(root, R.string.asset_party_title,
                () -> open(AssetPartyActivity.class));
        AssetUi.row(root, R.string.asset_category,
                () -> open(AssetCategoryActivity.class));
    }

    private void loadOnlineMenu() {
        // Each load claims a new generation. For example, if a second load starts while the first
        // is in flight, the first result sees 2 instead of 1 and is dropped.
        int requestGeneration = ++generation;
        onlineMenu.removeAllViews();
        AssetUi.text(onlineMenu, getString(R.string.ac_loading), false);
        onlineSession.run(() -> onlineSession.api.get("lookups"), lookups -> {
            if (!isAdded() || onlineMenu == null || requestGeneration != generation) return;
            onlineMenu.removeAllViews();
            // Without asset.view the menu shows only a no-actions message, whatever other
            // permissions exist.
            if (!AssetOnlineSession.has(lookups, "asset.view")) {
                AssetUi.text(onlineMenu, getString(R.string.menu_no_actions), false);
                return;
            }
            AssetUi.section(onlineMenu, R.string.asset_data_section);
            AssetUi.row(onlineMenu, R.string.asset_party_title,
                    () -> open(AssetPartyActivity.class));
            AssetUi.row(onlineMenu, R.string.asset_category,
                    () -> open(AssetCategoryActivity.class));
            if (AssetOnlineSession.has(lookups, "asset.settings"))
                AssetUi.row(onlineMenu, R.string.custom_fields_title,
                        () -> open(AssetCloudFieldActivity.class));
            if (AssetOnlineSession.has(lookups, "asset.print")
                    || AssetOnlineSession.has(lookups, "asset.settings"))
                AssetUi.row(onlineMenu, R.string.asset_template_settings, () -> {
                    if (currentOnline())
                        AssetLabelPrinter.showSettings(
                                requireContext(), R.string.asset_template_settings);
                });
            AssetUi.row(onlineMenu, R.string.ac_documents, () -> {
                if (currentOnline()) startActivity(new Intent(requireContext(),
                        CloudAssetActivity.class)
                        .putExtra("asset_documents", true));
            });
            // The request entry appears for asset.apply or for any code that starts with "asset."
            // and ends with ".apply".
            boolean applications = AssetOnlineSession.has(lookups, "asset.apply");
            for (JsonElement permission : AssetOnlineSession.array(lookups, "permissions")) {
                String code = permission.getAsString();
                applications |= code.startsWith("asset.") && code.endsWith(".apply");
            }
            if (applications)
                AssetUi.row(onlineMenu, R.string.menu_asset_requests,
                        () -> open(CloudAssetActivity.class));
            if (AssetOnlineSession.has(lookups, "asset.view"))
                AssetUi.row(onlineMenu, R.string.menu_asset_maintenance,
                        () -> open(AssetMaintenanceActivity.class));
            if (AssetOnlineSession.has(lookups, "asset.export"))
                AssetUi.row(onlineMenu, R.string.asset_online_export, () -> {
                    if (currentOnline()) exportOnline();
                });
        }, error -> {
            if (isAdded() && onlineMenu != null && requestGeneration == generation) {
                onlineMenu.removeAllViews();
                AssetUi.text(onlineMenu, getString(R.string.menu_load_failed), false);
                // Retry runs loadOnlineMenu again, which takes a fresh generation and clears the
                // error text.
                AssetUi.row(onlineMenu, R.string.ac_retry, this::loadOnlineMenu);
            }
        }, () -> {
            // The final callback finishes the host activity, but only while the fragment is still
            // attached.
            if (isAdded()) requireActivity().finish();
        });
    }

    private void localTools(LinearLayout root) {
        AssetUi.row(root, R.string.asset_backup_title, () -> {
            if (localToolsAllowed())
                open(LocalBackupActivity.class);
        });
        AssetUi.row(root, R.string.asset_demo_load, () -> {
            if (!localToolsAllowed()) return;
            new MaterialAlertDialogBuilder(requireContext())
                    .setTitle(R.string.asset_demo_load)
                    .setMessage(R.string.asset_demo_warning)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        if (!localToolsAllowed()) return;
                        // The application context is captured for the worker thread so the toast
                        // and error display do not depend on the fragment, which may be gone by
                        // then.
                        Context application = requireContext().getApplicationContext();
                        AlertDialog progress =
                                new MaterialAlertDialogBuilder(requireContext())
                                        .setTitle(R.string.asset_demo_load)
                                        .setMessage(R.string.asset_demo_loading)
                                        .setView(new ProgressBar(requireContext()))
                                        .setCancelable(false).create();
                        importDialog = progress;
                        progress.show();
                        // Demo data loads on a thread named "asset-demo", and both outcomes are
                        // posted to the main looper. The isShowing checks cover a dialog that
                        // onDestroyView already dismissed.
                        new Thread(() -> {
                            try {
                                AssetDemoData.load(application);
                                new Handler(Looper.getMainLooper())
                                        .post(() -> {
                                            if (progress.isShowing()) progress.dismiss();
                                            Toast.makeText(application,
                                                    R.string.asset_demo_done,
                                                    Toast.LENGTH_LONG).show();
                                        });
                            } catch (Exception error) {
                                new Handler(Looper.getMainLooper())
                                        .post(() -> {
                                            if (progress.isShowing()) progress.dismiss();
                                            AssetUi.error(application, error);
                                        });
                            }
                        }, "asset-demo").start();
                    }).show();
        });
    }

    private void open(Class<?> target) {
        if (currentOnline()) startActivity(new Intent(requireContext(), target));
    }

    private boolean currentOnline() {
        // Fails when the menu session is missing or no longer current, when an online view's
        // session is missing or stale, or when an offline view is no longer a local standalone
        // session. On failure it shows a toast and finishes the activity, so callers simply skip
        // their action.
        if (menuSession == null || !menuSession.isCurrent()
                || (online ? onlineSession == null || !onlineSession.current()
                : !SyncPrefs.isLocalStandaloneSession(requireContext()))) {
            Toast.makeText(requireContext(), R.string.ac_session_changed,
                    Toast.LENGTH_LONG).show();
            requireActivity().finish();
            return false;
        }
        return true;
    }

    private void exportOnline() {
        startActivity(new Intent(requireContext(), AssetExcelActivity.class)
                .putExtra("export", true));
    }

    private boolean localToolsAllowed() {
        // Needs both an offline view and a still-valid local standalone session. The demo dialog
        // checks this again when OK is pressed.
        return !online && currentOnline()
                && SyncPrefs.isLocalStandaloneSession(requireContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The menu reloads on every resume, so permission changes appear after returning from
        // another screen. Offline views have no online session and skip this.
        if (currentOnline() && onlineSession != null) loadOnlineMenu();
    }

    @Override
    public void onDestroyView() {
        // Bumping generation and clearing onlineMenu first makes any lookup callback still in
        // flight return without touching the destroyed views.
        generation++;
        onlineMenu = null;
        menuSession = null;
        if (onlineSession != null) onlineSession.close();
        onlineSession = null;
        if (configTask != null) configHandler.removeCallbacks(configTask);
        configTask = null;
        if (importDialog != null && importDialog.isShowing()) importDialog.dismiss();
        importDialog = null;
        super.onDestroyView();
    }
}
