package com.renrolio.inoutstock.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.ui.fragment.InventoryCheckFragment;

/**
 * 盘点容器：承载 InventoryCheckFragment。从盘点单列表继续盘点时带入盘点单 id/单号，不带则新建盘点。
 */
public class InventoryCheckActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventory_check);
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.inventory_check_title);
        }
        toolbar.setNavigationOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());
        // Only the first creation adds the fragment; after recreation the fragment manager
        // restores it. The fragment reads the order id from this activity's intent, and gets the
        // same extras as its arguments.
        if (savedInstanceState == null) {
            InventoryCheckFragment fragment = new InventoryCheckFragment();
            Bundle args = getIntent().getExtras();
            fragment.setArguments(args == null ? new Bundle() : new Bundle(args));
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.inventory_check_container, fragment)
                    .commitNow();
        }
    }
}
