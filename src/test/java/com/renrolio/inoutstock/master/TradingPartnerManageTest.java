/*
 * Checks trading partners end to end in local mode under Robolectric: setUp grants the licence and
 * logs in locally before the test, and the single test drives TradingPartnerManageActivity through
 * MasterScreens. It checks both the list rows and the LitePal table. The add helper fills the
 * manage dialog, saves, and asserts the stored record, so each call leaves one enabled partner.
 * The steps depend on their order: the disable, the delete and the extra customer decide which
 * partners the inbound form's picker should offer at the end.
 */
package com.renrolio.inoutstock.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.renrolio.inoutstock.AppHost;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.data.model.TradingPartner;
import com.renrolio.inoutstock.data.model.Warehouse;
import com.renrolio.inoutstock.data.repo.TradingPartnerRepo;
import com.renrolio.inoutstock.data.repo.WarehouseRepo;
import com.renrolio.inoutstock.ui.IoManageActivity;
import com.renrolio.inoutstock.ui.TradingPartnerManageActivity;
import com.renrolio.inoutstock.ui.WarehouseManageActivity;
import com.renrolio.library.util.MessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;

/**
 * Trading partners in the local standalone mode, managed in TradingPartnerManageActivity (created, refused
 * without a name, disabled, found by a scanned code, deleted behind the delete password) and picked into the single
 * inbound form, whose picker offers only enabled suppliers.
 */
@RunWith(RobolectricTestRunner.class)
public class TradingPartnerManageTest {

    @Before
    public void setUp() throws Exception {
        // Both must run before any screen starts, since the screens are meant to open in local
        // standalone mode.
        AppHost.grantLicence();
        AppHost.loginLocal();
    }

    @Test
    public void localPartnersAreManagedAndPickedIntoTheInboundForm() throws Exception {
        TradingPartnerManageActivity screen = AppHost.start(TradingPartnerManageActivity.class);
        RecyclerView list = screen.findViewById(R.id.recycler);

        // A code without a name must be refused with the name-required toast and must leave the
        // table empty.
        screen.findViewById(R.id.btn_add).performClick();
        MasterScreens.type(MasterScreens.dialog(), R.id.et_code, "GYS00");
        MasterScreens.click(MasterScreens.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(screen.getString(R.string.partner_manage_name_required), MasterScreens.lastToast());
        assertEquals(0, LitePal.count(TradingPartner.class));

        add(screen, "华东供应商", "GYS01", 1, "张三");
        add(screen, "本地客户", "KH01", 0, "李四");
        add(screen, "备用供应商", "GYS02", 1, "王五");
        // Three saves give three rows: two suppliers (type 1) and one customer (type 0).
        assertEquals(3, list.getAdapter().getItemCount());
        String supplierRow = MasterScreens.texts(MasterScreens.row(list, "华东供应商"));
        // The row shows type, status, code, contact and phone in this order, each on its own line
        // as texts joins them.
        assertTrue(supplierRow, supplierRow.contains("供应商\n启用\nGYS01\n联系人: 张三\n电话: 13800000000"));

        MasterScreens.row(list, "备用供应商").findViewById(R.id.btn_edit).performClick();
        AlertDialog edit = MasterScreens.dialog();
        assertEquals("GYS02", ((EditText) edit.findViewById(R.id.et_code)).getText().toString());
        ((SwitchCompat) edit.findViewById(R.id.sw_enabled)).setChecked(false);
        MasterScreens.click(edit, AlertDialog.BUTTON_POSITIVE);
        // After disabling, findByNameOrCode no longer finds GYS02, yet the record stays in the
        // table with enabled 0 and deleted 1, and the list still shows it with the disabled label.
        assertNull(TradingPartnerRepo.findByNameOrCode("GYS02"));
        TradingPartner disabled = LitePal.where("code = ?", "GYS02").find(TradingPartner.class).get(0);
        assertEquals(0, disabled.getEnabled());
        assertEquals(1, disabled.getDeleted());
        assertTrue(MasterScreens.texts(MasterScreens.row(list, "备用供应商")).contains("已停用"));

        MasterScreens.row(list, "本地客户").findViewById(R.id.btn_delete).performClick();
        // Delete asks for the password first and then shows a confirmation dialog, whose positive
        // button does the delete.
        MasterScreens.enterDeletePassword();
        MasterScreens.click(MasterScreens.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(screen.getString(R.string.partner_manage_delete_success), MasterScreens.lastToast());
        assertNull(TradingPartnerRepo.findByNameOrCode("KH01"));
        assertNull(MasterScreens.row(list, "本地客户"));

        // The event carrying GYS01 narrows the list to the one partner with that code, out of the
        // two rows left after the delete.
        EventBus.getDefault().post(new MessageEvent(17, "GYS01"));
        AppHost.idle(0);
        assertEquals(1, list.getAdapter().getItemCount());
        assertNotNull(MasterScreens.row(list, "华东供应商"));

        // A second customer is added so that the picker below has an enabled partner that is not a
        // supplier and must be left out.
        add(screen, "零售客户", "KH02", 0, "赵六");
        Warehouse warehouse = new Warehouse();
        warehouse.setName("成品仓");
        warehouse.setCode("CP01");
        assertTrue(WarehouseRepo.save(warehouse));
        // The inbound form needs a warehouse first; it opens the warehouse picker itself, which is
        // answered here with the warehouse just saved.
        Intent inbound = new Intent(AppHost.app(), IoManageActivity.class).putExtra("extra_mode", "in");
        IoManageActivity form = AppHost.start(IoManageActivity.class, inbound);
        MasterScreens.answerPicker(form, WarehouseManageActivity.class, "成品仓");
        form.findViewById(R.id.et_partner).performClick();
        AlertDialog picker = MasterScreens.dialog();
        // Of the four partners left, the picker lists only the enabled supplier, after a "不选择" (no
        // selection) entry; both customers and the disabled supplier are left out.
        assertEquals("不选择\n华东供应商 (GYS01)\n", MasterScreens.entries(picker));
        MasterScreens.choose(picker, "华东供应商 (GYS01)");
        // Picking fills the field with the name alone, without the code that the chooser shows.
        assertEquals("华东供应商", ((EditText) form.findViewById(R.id.et_partner)).getText().toString());
    }

    /** Adds a partner in the manage screen's dialog; type 0 customer, 1 supplier, 2 other. */
    private static void add(TradingPartnerManageActivity screen, String name, String code, int type, String contact)
            throws InterruptedException {
        screen.findViewById(R.id.btn_add).performClick();
        AlertDialog dialog = MasterScreens.dialog();
        MasterScreens.type(dialog, R.id.et_code, code);
        MasterScreens.type(dialog, R.id.et_name, name);
        ((Spinner) dialog.findViewById(R.id.sp_type)).setSelection(type);
        MasterScreens.type(dialog, R.id.et_contact, contact);
        MasterScreens.type(dialog, R.id.et_phone, "13800000000");
        MasterScreens.click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(screen.getString(R.string.partner_manage_save_success), MasterScreens.lastToast());
        TradingPartner saved = TradingPartnerRepo.findByNameOrCode(code);
        assertNotNull(saved);
        assertEquals(name, saved.getName());
        assertEquals(type == 0 ? "customer" : type == 1 ? "supplier" : "other", saved.getType());
        assertEquals(1, saved.getEnabled());
    }
}
