/*
 * Hosts AssetMoreFragment and AssetHomeFragment each in a bare FragmentActivity built from a
 * class-name extra, so each fragment runs on its own. The demo-data action on More is confirmed
 * and then waited on through its toast, and the repository counts are checked. The home dashboard
 * is then read as screen text, where each card's label is followed by its count on the next line.
 * The ledger card's tap is checked by the intent it fires.
 */
package com.renrolio.inoutstock.asset;

import static com.renrolio.inoutstock.asset.AssetScreens.await;
import static com.renrolio.inoutstock.asset.AssetScreens.dialog;
import static com.renrolio.inoutstock.asset.AssetScreens.press;
import static com.renrolio.inoutstock.asset.AssetScreens.str;
import static com.renrolio.inoutstock.asset.AssetScreens.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.renrolio.inoutstock.AppHost;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.data.model.AssetCard;
import com.renrolio.inoutstock.data.repo.AssetRepo;
import com.renrolio.inoutstock.ui.asset.AssetHomeFragment;
import com.renrolio.inoutstock.ui.asset.AssetMoreFragment;
import com.renrolio.inoutstock.ui.asset.AssetSelectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * In a local asset session, the two fragments hosted as a host activity would: "More" loads the demo data, and
 * the home dashboard then counts it and opens the ledger.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetHomeMoreTest {

    /** A plain host for one fragment, named by the "fragment" extra. */
    public static class Host extends FragmentActivity {
        @Override
        protected void onCreate(Bundle state) {
            // The theme is set before super.onCreate so it applies before any view is inflated.
            setTheme(R.style.Theme_InOutStock);
            super.onCreate(state);
            FrameLayout content = new FrameLayout(this);
            // The container needs an id for the fragment transaction to target.
            content.setId(View.generateViewId());
            setContentView(content);
            // On a recreate the fragment manager restores the fragment itself, so adding it again
            // would make a second copy.
            if (state == null) {
                Fragment fragment = getSupportFragmentManager().getFragmentFactory()
                        .instantiate(getClassLoader(), getIntent().getStringExtra("fragment"));
                // commitNow attaches the fragment synchronously, so its view exists once onCreate
                // returns.
                getSupportFragmentManager().beginTransaction().add(content.getId(), fragment).commitNow();
            }
        }
    }

    private static Host host(Class<? extends Fragment> fragment) {
        return AppHost.start(Host.class, new Intent(AppHost.app(), Host.class).putExtra("fragment", fragment.getName()));
    }

    @Test
    public void demoDataLoadsAndTheHomeCountsIt() throws Exception {
        AssetScreens.localAssetSession();
        Host more = host(AssetMoreFragment.class);
        await(more, str(R.string.asset_demo_load));
        tap(more, str(R.string.asset_demo_load));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The load ends after the press returns, so its done toast is awaited.
        assertTrue(AppHost.waitUntil(() -> str(R.string.asset_demo_done).equals(ShadowToast.getTextOfLatestToast()), 10000));

        // The demo data holds 5 assets in all, 3 in stock and 2 in use, the counts the home cards
        // must show below.
        assertArrayEquals(new int[]{5, 3, 2}, AssetRepo.summary(AppHost.app()));
        assertEquals(3, AssetRepo.categories(AppHost.app(), "", 1).size());
        AssetCard laptop = AssetRepo.findByScan(AppHost.app(), "DEMO-0001");
        assertEquals("张三", AssetRepo.partyName(AppHost.app(), laptop.personId));

        Host home = host(AssetHomeFragment.class);
        // Screen text puts a card's label and its count on successive lines, so label plus "\n3"
        // pins the stocked count.
        assertTrue(AppHost.waitUntil(() -> AppHost.screenText(home).contains(str(R.string.asset_stocked) + "\n3"), 5000));
        String screen = AppHost.screenText(home);
        assertTrue(screen, screen.contains(str(R.string.asset_ledger_title) + "\n5"));
        assertTrue(screen, screen.contains(str(R.string.asset_in_use) + "\n2"));
        // The total card opens the whole ledger.
        tap(home, str(R.string.asset_ledger_title));
        Intent ledger = AssetScreens.asked(AssetSelectActivity.class);
        // The whole ledger is asked for with an empty report_dimension extra.
        assertEquals("", ledger.getStringExtra("report_dimension"));
    }
}
