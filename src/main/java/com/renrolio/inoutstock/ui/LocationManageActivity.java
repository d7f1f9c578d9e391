/*
 * Hosts LocationListFragment, created with argument 1, inside the shared container layout with a
 * toolbar that goes back.
 */
package com.renrolio.inoutstock.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.ui.fragment.LocationListFragment;

/**
 * 库位管理：复用 LocationListFragment。
 */
public class LocationManageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The navigation icon sends a back press through the dispatcher, so any registered back
        // callbacks run before the activity closes.
        toolbar.setNavigationOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());
        // Added only on first creation; after recreation the restored fragment is reused.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, LocationListFragment.newInstance(1))
                    .commitNow();
        }
    }
}
