/*
 * Hosts IOFragment for either inbound or outbound work. The mode comes from the intent, or from
 * the user's role when the intent has none. The activity closes with a toast when the role cannot
 * commit in that direction. All intent extras, plus the resolved mode, are passed on to the
 * fragment as its arguments.
 */
package com.renrolio.inoutstock.ui;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.sync.RolePermissions;
import com.renrolio.inoutstock.ui.fragment.IOFragment;
import com.xuexiang.xutil.tip.ToastUtils;

/**
 * 出入库容器：进入时按角色拦截权限。
 */
public class IoManageActivity extends AppCompatActivity {

    /**
     * Intent keys callers use to choose the mode and to prefill an item. Every extra is copied
     * into the fragment's arguments.
     */
    public static final String EXTRA_MODE = "extra_mode";

    public static final String MODE_IN = "in";

    public static final String MODE_OUT = "out";

    public static final String EXTRA_ITEM_CODE = "extra_item_code";

    public static final String EXTRA_ITEM_NAME = "extra_item_name";

    public static final String EXTRA_ITEM_SPEC = "extra_item_spec";

    public static final String EXTRA_ITEM_UNIT = "extra_item_unit";

    public static final String EXTRA_ITEM_QTY = "extra_item_qty";

    public static final String EXTRA_ITEM_WAREHOUSE = "extra_item_warehouse";

    public static final String EXTRA_ITEM_SHELF = "extra_item_shelf";

    public static final String EXTRA_ITEM_MEASURE_TYPE = "extra_item_measure_type";

    public static final String EXTRA_ITEM_PRICE = "extra_item_price";

    public static final String EXTRA_ITEM_EXT_JSON = "extra_item_ext_json";

    public static final String EXTRA_ITEM_ID = "extra_item_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String mode = getIntent().getStringExtra(EXTRA_MODE);
        if (TextUtils.isEmpty(mode)) {
            // Without an explicit mode, inbound is chosen if the role may commit inbound, and
            // outbound otherwise.
            mode = RolePermissions.canCommitInbound(this) ? MODE_IN : MODE_OUT;
            // Writes the chosen mode back so later reads of the intent, such as after recreation,
            // see the same value.
            getIntent().putExtra(EXTRA_MODE, mode);
        }
        // Any mode other than "out" (case-insensitive) is checked against inbound permission.
        boolean allow = MODE_OUT.equalsIgnoreCase(mode)
                ? RolePermissions.canCommitOutbound(this)
                : RolePermissions.canCommitInbound(this);
        if (!allow) {
            ToastUtils.toast("当前角色无此操作权限");
            finish();
            return;
        }
        setContentView(R.layout.activity_io_manage);
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.io_title));
        }
        // After recreation the fragment manager restores the existing fragment, so a new one is
        // added only on first creation.
        if (savedInstanceState == null) {
            IOFragment fragment = new IOFragment();
            Bundle args = getIntent().getExtras();
            if (args == null) {
                args = new Bundle();
            } else {
                // Copies the extras into a new Bundle so adding "mode" does not change the
                // intent's own extras.
                args = new Bundle(args);
            }
            args.putString("mode", mode);
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.io_fragment_container, fragment)
                    .commitNow();
        }
    }
}
