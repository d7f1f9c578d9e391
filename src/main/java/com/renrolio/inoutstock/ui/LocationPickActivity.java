/*
 * Hosts LocationListFragment, created with argument 0, for picking a location. An optional
 * warehouse filter is forwarded from the intent. The toolbar navigates back through the back
 * dispatcher.
 */
package com.renrolio.inoutstock.ui;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.ui.fragment.LocationListFragment;

/**
 * 库位挑选：复用 LocationListFragment，可按传入的仓库过滤。
 */
public class LocationPickActivity extends AppCompatActivity {

    public static final String EXTRA_WAREHOUSE = "extra_warehouse";
    public static final String EXTRA_SHELF = "extra_shelf";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());
        if (savedInstanceState == null) {
            LocationListFragment fragment = LocationListFragment.newInstance(0);
            // Reuses the bundle newInstance created so its existing arguments are kept, and starts
            // an empty one if there is none.
            Bundle args = fragment.getArguments() != null ? fragment.getArguments() : new Bundle();
            // The filter is read from the intent under the literal key "arg_filter_warehouse" and
            // stored in the fragment under the same key.
            String wh = getIntent().getStringExtra("arg_filter_warehouse");
            // A missing or empty warehouse leaves the arguments unfiltered.
            if (!TextUtils.isEmpty(wh)) {
                args.putString("arg_filter_warehouse", wh);
            }
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, fragment)
                    .commitNow();
        }
    }
}
