/*
 * Hosts AssetListFragment for the ledger that report rows open. The content column created by
 * AssetUi.screen is replaced with a fragment container. The screen closes on resume once the
 * session captured at creation is no longer current.
 */
package com.renrolio.inoutstock.ui.asset;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.renrolio.inoutstock.R;

/**
 * Asset ledger screen hosting AssetListFragment.
 */
public class AssetSelectActivity extends AppCompatActivity {

    @Nullable
    private AssetData.Session session;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!AssetUi.guard(this)) return;
        session = AssetData.session(this);
        // The parent of the screen's column is detached from its own parent. In its place goes a
        // container with height 0 and weight 1, which fills the remaining space.
        View root = (View) AssetUi.screen(this, R.string.asset_ledger_title).getParent();
        ViewGroup parent = (ViewGroup) root.getParent();
        parent.removeView(root);
        FrameLayout content = new FrameLayout(this);
        content.setId(R.id.asset_select_container);
        parent.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                0, 1));
        // The fragment is added only on first creation. After recreation, the FragmentManager
        // restores it into the container, which has the same id.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(content.getId(), new AssetListFragment())
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (session != null && !session.isCurrent()) finish();
    }
}
