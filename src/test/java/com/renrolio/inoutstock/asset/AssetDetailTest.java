/*
 * Checks AssetDetailActivity for a card built straight through AssetRepo: created in stock, issued
 * to a person in a department, then returned. The history section is read as screen text from its
 * heading on. The order of the receipt, issue and return labels in that text proves newest first,
 * and slices between those labels isolate each step's custody lines. The offered action is checked
 * only by the intent its tap fires.
 */
package com.renrolio.inoutstock.asset;

import static com.renrolio.inoutstock.asset.AssetScreens.await;
import static com.renrolio.inoutstock.asset.AssetScreens.shows;
import static com.renrolio.inoutstock.asset.AssetScreens.str;
import static com.renrolio.inoutstock.asset.AssetScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.renrolio.inoutstock.AppHost;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.data.model.AssetCard;
import com.renrolio.inoutstock.data.model.AssetParty;
import com.renrolio.inoutstock.data.repo.AssetRepo;
import com.renrolio.inoutstock.ui.asset.AssetDetailActivity;
import com.renrolio.inoutstock.ui.asset.AssetRegisterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * In a local asset session: the card of an asset received, issued and returned shows its data, its history newest
 * first with the custody of each step, and the action its state allows, which opens the action form.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetDetailTest {

    @Test
    public void theDetailShowsTheHistory() throws Exception {
        AssetScreens.localAssetSession();
        AssetParty tech = AssetScreens.party("department", "技术部", 0);
        AssetParty zhang = AssetScreens.party("person", "张三", tech.id);
        AssetCard monitor = AssetScreens.card("PC-501", "显示器", 0, 0, 0, "");
        // Issue then return, plus the card's own receipt, gives three history steps; the return
        // passes 0 for department and person.
        AssetRepo.act(AppHost.app(), monitor.id, "issue", tech.id, zhang.id, "五楼", "", "op-issue");
        AssetRepo.act(AppHost.app(), monitor.id, "return", 0, 0, "库房", "", "op-return");

        AssetDetailActivity detail = AppHost.start(AssetDetailActivity.class,
                new Intent(AppHost.app(), AssetDetailActivity.class).putExtra("id", monitor.id));
        await(detail, "PC-501  显示器");
        await(detail, str(R.string.asset_history));
        // The rows can appear after the heading, so the wait holds until the oldest step, the
        // receipt, is on screen.
        assertTrue(AppHost.waitUntil(() -> history(detail).contains(str(R.string.asset_receipt)), 5000));
        String history = history(detail);
        int returned = history.indexOf(str(R.string.asset_return));
        int issued = history.indexOf(str(R.string.asset_issue));
        int received = history.indexOf(str(R.string.asset_receipt));
        // Newest first means return comes before issue and issue before receipt in the text; the
        // whole history is the failure message.
        assertTrue(history, returned >= 0 && returned < issued && issued < received);
        // The issue step's text runs from its label up to the receipt label.
        String issueStep = history.substring(issued, received);
        assertTrue(issueStep, issueStep.contains(str(R.string.asset_person) + ": 张三"));
        assertTrue(issueStep, issueStep.contains(str(R.string.asset_location) + ": 五楼"));
        // The return step's slice must not show the person, so the custody shown belongs to each
        // step.
        assertFalse(history.substring(returned, issued).contains("张三"));

        // The stocked asset offers issue, and the action opens the form for this card.
        assertTrue(shows(detail, str(R.string.asset_stocked)));
        tap(detail, str(R.string.asset_issue));
        // The register screen's intent fired by the tap is fetched so its extras can be checked.
        Intent form = AssetScreens.asked(AssetRegisterActivity.class);
        assertEquals(monitor.id, form.getLongExtra("id", 0));
        assertEquals("issue", form.getStringExtra("action"));
    }

    /** The screen text from the history heading on. */
    private static String history(AssetDetailActivity detail) {
        String screen = AppHost.screenText(detail);
        // indexOf gives -1 if the heading is missing, which makes substring throw; callers wait
        // for the heading first.
        return screen.substring(screen.indexOf(str(R.string.asset_history)));
    }
}
