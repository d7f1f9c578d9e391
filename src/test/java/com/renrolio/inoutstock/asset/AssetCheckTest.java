/*
 * Walks an asset check end to end on AssetCheckActivity using the AssetScreens helpers. Two cards
 * are seeded directly, and a check is created through the menu dialog. Scans are simulated by
 * posting MessageEvent objects on the default EventBus, and the finish action closes the check.
 * Progress is read from the screen's progress string, built from found, total and missing counts,
 * and the final state is confirmed in the repository. rowShows finds a list row through its title
 * view so each asset's state can be checked.
 */
package com.renrolio.inoutstock.asset;

import static com.renrolio.inoutstock.asset.AssetScreens.await;
import static com.renrolio.inoutstock.asset.AssetScreens.dialog;
import static com.renrolio.inoutstock.asset.AssetScreens.field;
import static com.renrolio.inoutstock.asset.AssetScreens.press;
import static com.renrolio.inoutstock.asset.AssetScreens.shows;
import static com.renrolio.inoutstock.asset.AssetScreens.str;
import static com.renrolio.inoutstock.asset.AssetScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.renrolio.inoutstock.AppHost;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.data.model.AssetCard;
import com.renrolio.inoutstock.data.model.AssetCheck;
import com.renrolio.inoutstock.data.repo.AssetRepo;
import com.renrolio.inoutstock.ui.asset.AssetCheckActivity;
import com.renrolio.library.util.MessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * In a local asset session: a check over two assets; scanning one asset's label and confirming it marks
 * it found, an unknown code is not found, and finishing the check reports the other asset missing.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetCheckTest {

    @Test
    public void aCheckFindsOneAssetAndReportsTheOtherMissing() throws Exception {
        AssetScreens.localAssetSession();
        // Only the first card is kept, because its qrCode is what the simulated scan posts; the
        // second card is the one left missing.
        AssetCard projector = AssetScreens.card("PC-201", "投影仪", 0, 0, 0, "会议室");
        AssetScreens.card("PC-202", "白板", 0, 0, 0, "会议室");

        AssetCheckActivity screen = AssetScreens.startFocused(AssetCheckActivity.class,
                new Intent(AppHost.app(), AssetCheckActivity.class));
        // The empty-list text shows the screen has loaded with no checks before the menu is used.
        await(screen, str(R.string.asset_empty));
        // clickMenuItem returns false when the item is absent, so this also asserts the add action
        // is in the options menu.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.asset_add_action));
        AlertDialog create = dialog();
        // The name goes into the field found by its label string inside the dialog's own view
        // tree.
        field(create.getWindow().getDecorView(), R.string.asset_check_name).setText("年度盘点");
        press(create, DialogInterface.BUTTON_POSITIVE);
        await(screen, "年度盘点");
        // Progress arguments are found, total and missing, so a new check over two cards reads 0,
        // 2, 0.
        await(screen, str(R.string.asset_check_progress, 0, 2, 0));

        // A label scan opens the review of that asset's line; confirming marks it found.
        EventBus.getDefault().post(new MessageEvent(17, projector.qrCode));
        // Lets the posted event be handled, so the review dialog is showing before dialog() reads
        // it.
        AppHost.idle(0);
        AlertDialog review = dialog();
        assertTrue(AssetScreens.text(review.getWindow().getDecorView(), "PC-201  投影仪") != null);
        press(review, DialogInterface.BUTTON_POSITIVE);
        // Confirming the review moves progress to 1 found of 2, still 0 missing.
        await(screen, str(R.string.asset_check_progress, 1, 2, 0));
        assertTrue(rowShows(screen, "投影仪", str(R.string.asset_found)));
        assertTrue(rowShows(screen, "白板", str(R.string.asset_unchecked)));

        // An unknown code opens no review; the screen only reports it with a toast.
        EventBus.getDefault().post(new MessageEvent(17, "NO-SUCH-CODE"));
        AppHost.idle(0);
        assertEquals(str(R.string.asset_not_found), ShadowToast.getTextOfLatestToast());

        // Finishing asks for confirmation, after which the unscanned card counts as missing: 1
        // found, 2 total, 1 missing.
        tap(screen, str(R.string.asset_check_finish));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        await(screen, str(R.string.asset_check_progress, 1, 2, 1));
        assertFalse(shows(screen, str(R.string.asset_check_finish)));
        // get(0) is the check created above, the only one in this session.
        AssetCheck check = AssetRepo.listChecks(AppHost.app()).get(0);
        assertEquals("completed", check.status);
        assertEquals(1, check.foundCount);
        assertEquals(1, check.missingCount);
    }

    /** The list row titled with the name shows the text too. */
    private static boolean rowShows(AssetCheckActivity screen, String name, String text) {
        View title = AssetScreens.text(AssetScreens.root(screen), name);
        // The title's grandparent is taken as the whole row, so this relies on the row layout
        // nesting the title two levels deep; a different nesting would search the wrong view.
        View row = (View) title.getParent().getParent();
        return AssetScreens.text(row, text) != null;
    }
}
