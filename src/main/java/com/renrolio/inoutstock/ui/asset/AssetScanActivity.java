/*
 * Shows a waiting prompt and forwards scanner codes delivered over EventBus to AssetUi.scan. The
 * activity is registered from onStart to onStop, so it receives events only while started, and the
 * subscriber runs on the main thread. The screen closes on resume once the session captured at
 * creation is no longer current.
 */
package com.renrolio.inoutstock.ui.asset;

import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.renrolio.inoutstock.R;
import com.renrolio.library.util.MessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Waits for scanner events and hands the scanned code to AssetUi.
 */
public class AssetScanActivity extends AppCompatActivity {

    @Nullable
    private AssetData.Session session;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!AssetUi.guard(this)) return;
        session = AssetData.session(this);
        LinearLayout root = AssetUi.screen(this, R.string.asset_scan_title);
        AssetUi.text(root, getString(R.string.asset_wait_scan), false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (session != null && !session.isCurrent()) finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void scan(MessageEvent event) {
        // Only events with message code 0x11 and a non-null payload are handled, and only while
        // the window has focus. The payload is turned into text with String.valueOf.
        if (session != null && session.isCurrent() && hasWindowFocus() && event.getEventObj() != null
                && event.getMsgCode() == 0x11) {
            AssetUi.scan(this, String.valueOf(event.getEventObj()));
        }
    }
}
