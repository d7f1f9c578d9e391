/*
 * Hosts the app's main navigation after confirming a login; onCreate sends a logged-out user to
 * the login screen instead and returns early. It wires the toolbar and bottom navigation to a
 * NavController. Tab taps navigate manually, clearing back to the graph's start destination. A
 * destination listener keeps the checked tab in step and sends permission-gated screens back to
 * home. applyRoleNavigation hides the in/out tab by role, and onResume refreshes permissions,
 * recreating the activity when that refresh succeeds.
 */
package com.renrolio.inoutstock.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.NavOptions;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.sync.PermissionSessionManager;
import com.renrolio.inoutstock.sync.RolePermissions;
import com.renrolio.inoutstock.sync.SyncPrefs;
import com.xuexiang.xutil.tip.ToastUtils;

public class MainActivity extends AppCompatActivity {

    private NavController navController;
    private BottomNavigationView bottomNav;
    /**
     * Time of the last back press that only showed the exit toast; zero means none yet, so the
     * first press never passes through.
     */
    private long lastBackPressedTime = 0;
    private static final long EXIT_INTERVAL = 2000; // 两次点击返回，间隔时间

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked before setContentView so a logged-out user never sees the main layout; finish
        // removes this activity so backing out of login does not land here.
        if (!SyncPrefs.isLoggedIn(this)) {
            startActivity(new Intent(this, com.renrolio.inoutstock.ui.LoginActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        bottomNav = findViewById(R.id.bottom_nav);

        // The nav host must exist in activity_main; failing fast here means navController is set
        // for everything wired below.
        Fragment hostFragment = getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        if (hostFragment instanceof NavHostFragment) {
            navController = ((NavHostFragment) hostFragment).getNavController();
        } else {
            throw new IllegalStateException("nav_host_fragment not found");
        }

        setSupportActionBar(toolbar);

        // 仅三个顶级目的地
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.menu_home,   // 首页
                R.id.menu_io,     // 出入库
                R.id.menu_me      // 个人中心
        ).build();

        // 顶部 ActionBar 联动 Navigation
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);

        // 手动处理底部导航选择
        bottomNav.setOnItemSelectedListener(item -> {
            // Runs on each tab tap; returning true lets the tapped tab show as selected, false
            // leaves the selection unchanged.
            int targetId = item.getItemId();
            // With no current destination this yields 0, which matches no menu id, so navigation
            // goes ahead.
            int currentId = navController.getCurrentDestination() != null
                    ? navController.getCurrentDestination().getId() : 0;

            if (currentId == targetId) return true; // 已在该目的地

            // Popping up to the start destination, not inclusive, keeps the back stack to the
            // start screen plus the chosen tab, and single-top avoids stacking a second copy of
            // the same destination.
            NavOptions options = new NavOptions.Builder()
                    .setLaunchSingleTop(true)
                    .setPopUpTo(navController.getGraph().getStartDestinationId(), false)
                    .build();

            // If navigate throws, for example for an id that is not in the graph, returning false
            // keeps the previous tab checked instead of crashing.
            try {
                navController.navigate(targetId, null, options);
                return true;
            } catch (Exception e) {
                return false;
            }
        });

        // 重选首页：弹回首页
        bottomNav.setOnItemReselectedListener(item -> {
            // Only home reacts to reselection, popping screens above it such as stock query or
            // inventory check; the other tabs ignore a second tap.
            if (item.getItemId() == R.id.menu_home) {
                navController.popBackStack(R.id.menu_home, false);
            }
        });

        // 目的地变化时，关闭搜索弹窗 + 同步勾选 + 进入无权限页时阻止并返回首页
        navController.addOnDestinationChangedListener((controller, destination, arguments) -> {
            // Fires on every navigation, including navigation not started from the bottom bar.
            SearchDialogHelper.dismiss(MainActivity.this);
            int currentId = destination.getId();
            // Stock query needs stock.view; inventory check needs both stockcheck.view and
            // stockcheck.manage. Returning early skips the tab sync because denyDestination is
            // about to leave.
            if (currentId == R.id.stockQueryFragment
                    && !SyncPrefs.hasAnyPermission(MainActivity.this, "stock.view")) {
                denyDestination();
                return;
            }
            if (currentId == R.id.inventoryCheckFragment
                    && !SyncPrefs.hasAllPermissions(MainActivity.this, "stockcheck.view", "stockcheck.manage")) {
                denyDestination();
                return;
            }
            // Stock query and inventory check count as part of the home tab, so home stays checked
            // while they are open.
            if (currentId == R.id.menu_home
                    || currentId == R.id.stockQueryFragment
                    || currentId == R.id.inventoryCheckFragment) {
                bottomNav.getMenu().findItem(R.id.menu_home).setChecked(true);
            } else if (currentId == R.id.menu_io) {
                bottomNav.getMenu().findItem(R.id.menu_io).setChecked(true);
            } else if (currentId == R.id.menu_me) {
                bottomNav.getMenu().findItem(R.id.menu_me).setChecked(true);
            }
        });

        // 顶部标题
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.app_name));
        }
        // Called again in onResume; the guard inside returns early unless both bottomNav and
        // navController are set.
        applyRoleNavigation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyRoleNavigation();
        // Tab visibility is applied first from the cached role, then permissions are refreshed.
        // The callback is marshalled to the UI thread. Success recreates the activity so every
        // screen re-reads permissions, failure reapplies tab visibility, and errors are ignored.
        PermissionSessionManager.refresh(this, false, new PermissionSessionManager.Callback() {
            @Override public void onComplete(boolean success) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    if (success) {
                        recreate();
                    } else {
                        applyRoleNavigation();
                    }
                });
            }
            @Override public void onError(Exception e) { }
        });
    }

    /**
     * Hides the in/out tab when RolePermissions denies history viewing; if that tab is the current
     * destination, it moves to home so the user is not left on a hidden tab.
     */
    private void applyRoleNavigation() {
        if (bottomNav == null || navController == null) return;
        MenuItem ioItem = bottomNav.getMenu().findItem(R.id.menu_io);
        if (ioItem != null) {
            ioItem.setVisible(RolePermissions.canViewIoHistory(this));
            if (!ioItem.isVisible()
                    && navController.getCurrentDestination() != null
                    && navController.getCurrentDestination().getId() == R.id.menu_io) {
                navController.navigate(R.id.menu_home);
            }
        }
    }

    /**
     * Shows a toast, then posts the pop back to home so it runs after the current
     * destination-change callback has finished, not during it.
     */
    private void denyDestination() {
        ToastUtils.toast("当前账号无此功能权限");
        bottomNav.post(() -> {
            if (!isFinishing() && navController != null) {
                navController.popBackStack(R.id.menu_home, false);
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Lets the NavController handle Up first, falling back to the default when it has nothing
        // to go up to.
        return (navController != null && navController.navigateUp()) || super.onSupportNavigateUp();
    }

    @Override
    public void onBackPressed() {
        // Double press: a second press within EXIT_INTERVAL (2000 ms) goes to the default back
        // handling. For example, presses 1500 ms apart pass through, but presses 2500 ms apart
        // only re-arm the timer and show the toast again.
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastBackPressedTime < EXIT_INTERVAL) {
            super.onBackPressed();
        } else {
            lastBackPressedTime = currentTime;
            ToastUtils.toast(getString(R.string.main_press_again_exit));
        }
    }

}
