/*
 * Builds a department and a person through the party screen's add dialog and seeds one stocked
 * card and one card already held. An issue and then a return are walked through
 * AssetSelectActivity ledgers, opened with an "action" extra, and the AssetRegisterActivity form
 * each tap leads to. Custody is chosen by answering the party picker. After each save the card's
 * status and custody are read back, and the stock movement is counted as InventoryIO rows keyed by
 * asset number and business type.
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

import androidx.appcompat.app.AlertDialog;

import com.renrolio.inoutstock.AppHost;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.data.model.AssetCard;
import com.renrolio.inoutstock.data.model.AssetParty;
import com.renrolio.inoutstock.data.model.InventoryIO;
import com.renrolio.inoutstock.data.repo.AssetRepo;
import com.renrolio.inoutstock.ui.asset.AssetPartyActivity;
import com.renrolio.inoutstock.ui.asset.AssetRegisterActivity;
import com.renrolio.inoutstock.ui.asset.AssetSelectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * In a local asset session: a department and a person are added on the party screen; a stocked asset is
 * issued to that person from the issue ledger and then returned from the return ledger, moving one piece out of and
 * back into stock.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetIssueReturnTest {

    @Test
    public void anAssetIsIssuedToAPersonAndReturned() throws Exception {
        AssetScreens.localAssetSession();
        AssetPartyActivity parties = AppHost.start(AssetPartyActivity.class);
        add(parties, "技术部");
        await(parties, "技术部");
        // The person list is selected before the second add, so that add creates a person, as the
        // department check below confirms.
        parties.findViewById(R.id.asset_party_person).performClick();
        AppHost.idle(0);
        add(parties, "张三");
        await(parties, "张三");
        List<AssetParty> people = AssetRepo.listParties(AppHost.app(), "person", "张三");
        AssetParty tech = AssetRepo.listParties(AppHost.app(), "department", "技术部").get(0);
        // The person was filed under the only department, the first one the add form offers.
        assertEquals(tech.id, people.get(0).departmentId);

        AssetCard monitor = AssetScreens.card("PC-100", "显示器", 0, 0, 0, "");
        // The second card is created already held by the person, so the issue ledger must not
        // offer it.
        AssetScreens.card("PC-101", "键盘", 0, tech.id, people.get(0).id, "");

        // Issue: the ledger offers only the stocked asset.
        AssetSelectActivity issueLedger = ledger("issue");
        await(issueLedger, "显示器");
        assertFalse(shows(issueLedger, "键盘"));
        tap(issueLedger, "显示器");
        AssetRegisterActivity issue = AssetScreens.next(AssetRegisterActivity.class);
        // The department label with its empty value shows the issue form has loaded.
        await(issue, str(R.string.asset_department) + ": ");
        tap(issue, str(R.string.asset_department) + ": ");
        AssetScreens.answerPicker(issue, AssetPartyActivity.class, "技术部");
        tap(issue, str(R.string.asset_person) + ": ");
        AssetScreens.answerPicker(issue, AssetPartyActivity.class, "张三");
        field(AssetScreens.root(issue), R.string.asset_location).setText("五楼");
        AssetScreens.save(issue);

        AssetCard issued = AssetRepo.find(AppHost.app(), monitor.id);
        assertEquals("in_use", issued.status);
        assertEquals(tech.id, issued.departmentId);
        assertEquals(people.get(0).id, issued.personId);
        assertEquals("五楼", issued.location);
        // Issue records one piece out: one asset_issue row with outQty 1 for this asset number.
        assertEquals(1, LitePal.where("sourceNo = ? AND bizType = ? AND outQty = 1", "PC-100", "asset_issue")
                .count(InventoryIO.class));

        // Return: no custody to pick; custody is cleared and the piece goes back into stock.
        AssetSelectActivity returnLedger = ledger("return");
        await(returnLedger, "显示器");
        tap(returnLedger, "显示器");
        AssetRegisterActivity back = AssetScreens.next(AssetRegisterActivity.class);
        await(back, str(R.string.asset_custody_section));
        // The return form shows no person field, so no custody is picked.
        assertFalse(shows(back, str(R.string.asset_person) + ": "));
        AssetScreens.save(back);

        AssetCard returned = AssetRepo.find(AppHost.app(), monitor.id);
        assertEquals("in_stock", returned.status);
        // 0 is the cleared value for both custody ids.
        assertEquals(0, returned.departmentId);
        assertEquals(0, returned.personId);
        assertEquals(1, LitePal.where("sourceNo = ? AND bizType = ? AND inQty = 1", "PC-100", "asset_return")
                .count(InventoryIO.class));
    }

    /** Menu add, a name, and save; a person is added to the first department the form offers. */
    private static void add(AssetPartyActivity parties, String name) throws Exception {
        // clickMenuItem returns false when the add item is missing.
        assertTrue(shadowOf(parties).clickMenuItem(R.id.asset_add_action));
        AlertDialog form = dialog();
        field(form.getWindow().getDecorView(), R.string.asset_party_name).setText(name);
        press(form, DialogInterface.BUTTON_POSITIVE);
    }

    private static AssetSelectActivity ledger(String action) {
        // The action extra decides which assets the ledger offers; for issue only stocked ones are
        // listed.
        return AppHost.start(AssetSelectActivity.class,
                new Intent(AppHost.app(), AssetSelectActivity.class).putExtra("action", action));
    }
}
