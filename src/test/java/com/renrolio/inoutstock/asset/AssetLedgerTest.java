/*
 * Registers two assets through AssetRegisterActivity. The first is in use, with its category,
 * department and person picked through their picker screens; the second is entered as a receipt.
 * Each card is then checked in AssetRepo, along with the InventoryIO movements, the ledger list
 * and its search. The receipt extra switches the form: with it, custody is hidden and saving moves
 * one piece into stock; without it, the asset is recorded in use with no stock movement.
 */
package com.renrolio.inoutstock.asset;

import static com.renrolio.inoutstock.asset.AssetScreens.await;
import static com.renrolio.inoutstock.asset.AssetScreens.field;
import static com.renrolio.inoutstock.asset.AssetScreens.shows;
import static com.renrolio.inoutstock.asset.AssetScreens.str;
import static com.renrolio.inoutstock.asset.AssetScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.renrolio.inoutstock.AppHost;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.data.model.AssetCard;
import com.renrolio.inoutstock.data.model.AssetCategory;
import com.renrolio.inoutstock.data.model.AssetParty;
import com.renrolio.inoutstock.data.model.InventoryIO;
import com.renrolio.inoutstock.data.repo.AssetRepo;
import com.renrolio.inoutstock.ui.asset.AssetCategoryActivity;
import com.renrolio.inoutstock.ui.asset.AssetPartyActivity;
import com.renrolio.inoutstock.ui.asset.AssetRegisterActivity;
import com.renrolio.inoutstock.ui.asset.AssetSelectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;

/**
 * In a local asset session: one asset registered in use with its category and custody picked, one received
 * into stock; the ledger then lists both with their state, and its search finds one.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetLedgerTest {

    @Test
    public void twoRegisteredAssetsAreFoundInTheLedger() throws Exception {
        AssetScreens.localAssetSession();
        // The category and parties exist before the form opens, so the pickers have entries to
        // choose.
        AssetCategory computers = AssetRepo.saveCategory(AppHost.app(), 0, "电脑设备");
        AssetParty office = AssetScreens.party("department", "行政部", 0);
        AssetParty wang = AssetScreens.party("person", "王五", office.id);

        AssetRegisterActivity register = AppHost.start(AssetRegisterActivity.class,
                new Intent(AppHost.app(), AssetRegisterActivity.class).putExtra("receipt", false));
        // The department label shows the non-receipt form has loaded, since only that form has
        // custody fields.
        await(register, str(R.string.asset_department));
        field(AssetScreens.root(register), R.string.asset_number).setText("PC-001");
        field(AssetScreens.root(register), R.string.asset_name).setText("笔记本电脑");
        // A picker field is filled by tapping its label and answering the picker screen with the
        // named entry.
        tap(register, str(R.string.asset_category) + ": ");
        AssetScreens.answerPicker(register, AssetCategoryActivity.class, "电脑设备");
        tap(register, str(R.string.asset_department) + ": ");
        AssetScreens.answerPicker(register, AssetPartyActivity.class, "行政部");
        tap(register, str(R.string.asset_person) + ": ");
        AssetScreens.answerPicker(register, AssetPartyActivity.class, "王五");
        field(AssetScreens.root(register), R.string.asset_location).setText("三楼");
        AssetScreens.save(register);

        AssetRegisterActivity receipt = AppHost.start(AssetRegisterActivity.class,
                new Intent(AppHost.app(), AssetRegisterActivity.class).putExtra("receipt", true));
        await(receipt, str(R.string.asset_identity_section));
        // The receipt form hides custody, so the asset can only enter stock.
        assertFalse(shows(receipt, str(R.string.asset_department) + ": "));
        field(AssetScreens.root(receipt), R.string.asset_number).setText("PR-002");
        field(AssetScreens.root(receipt), R.string.asset_name).setText("激光打印机");
        AssetScreens.save(receipt);

        AssetCard laptop = AssetRepo.findByScan(AppHost.app(), "PC-001");
        assertEquals("in_use", laptop.status);
        assertEquals(computers.id, laptop.categoryId);
        assertEquals(office.id, laptop.departmentId);
        assertEquals(wang.id, laptop.personId);
        assertEquals("三楼", laptop.location);
        AssetCard printer = AssetRepo.findByScan(AppHost.app(), "PR-002");
        assertEquals("in_stock", printer.status);
        // Only the receipt moves a piece into stock.
        assertEquals(0, LitePal.where("sourceNo = ?", "PC-001").count(InventoryIO.class));
        assertEquals(1, LitePal.where("sourceNo = ? AND inQty = 1", "PR-002").count(InventoryIO.class));

        // Started with no extras, the ledger lists every asset in any state.
        AssetSelectActivity ledger = AppHost.start(AssetSelectActivity.class);
        await(ledger, "笔记本电脑");
        await(ledger, "激光打印机");
        assertTrue(shows(ledger, str(R.string.asset_in_use)));
        assertTrue(shows(ledger, str(R.string.asset_stocked)));
        // The search field is found by its label string.
        EditText search = field(AssetScreens.root(ledger), R.string.asset_search);
        search.setText("打印");
        // The search is triggered through the keyboard's search action; after it only the printer
        // may remain.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        await(ledger, "激光打印机");
        assertFalse(shows(ledger, "笔记本电脑"));
    }
}
