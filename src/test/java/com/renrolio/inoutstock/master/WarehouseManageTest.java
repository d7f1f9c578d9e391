/*
 * Checks warehouses end to end in local mode: after the licence and local login, the single test
 * drives WarehouseManageActivity through MasterScreens and checks the LitePal table. add saves one
 * warehouse per call and asserts its stored name and address. The later steps assume the earlier
 * ones: the scan filter leaves a single row, the rename keeps the code, the delete empties the
 * filtered list, and the remaining warehouse is then picked into the item form.
 */
package com.renrolio.inoutstock.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.renrolio.inoutstock.AppHost;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.data.model.Warehouse;
import com.renrolio.inoutstock.data.repo.WarehouseRepo;
import com.renrolio.inoutstock.ui.ItemEditActivity;
import com.renrolio.inoutstock.ui.WarehouseManageActivity;
import com.renrolio.library.util.MessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;

/**
 * Warehouses in the local standalone mode, managed in WarehouseManageActivity as the home screen opens it
 * (created, refused without a name, found by a scanned code, renamed, deleted behind the delete password) and
 * picked back into the item form.
 */
@RunWith(RobolectricTestRunner.class)
public class WarehouseManageTest {

    @Before
    public void setUp() throws Exception {
        AppHost.grantLicence();
        AppHost.loginLocal();
    }

    @Test
    public void localWarehousesAreManagedAndPickedIntoTheItemForm() throws Exception {
        WarehouseManageActivity screen = AppHost.start(WarehouseManageActivity.class);
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Counted first because the table may not start empty; the refused save must leave this
        // count unchanged.
        int before = (int) LitePal.count(Warehouse.class);

        screen.findViewById(R.id.btn_add).performClick();
        // Saving the untouched dialog must be refused with the name-required toast.
        MasterScreens.click(MasterScreens.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(screen.getString(R.string.warehouse_manage_name_required), MasterScreens.lastToast());
        assertEquals(before, LitePal.count(Warehouse.class));

        add(screen, "原料仓", "YL01", "一号楼");
        add(screen, "成品仓", "CP01", "二号楼");
        // Rows show the code after a label, so the row is found by label plus code; the failure
        // message is the dump of all rows.
        assertNotNull(MasterScreens.rows(list), MasterScreens.row(list, "编码：YL01"));
        assertTrue(MasterScreens.texts(MasterScreens.row(list, "编码：YL01")).contains("一号楼"));
        assertNotNull(MasterScreens.row(list, "成品仓"));

        // The event carrying YL01 leaves only that warehouse in the list.
        EventBus.getDefault().post(new MessageEvent(17, "YL01"));
        AppHost.idle(0);
        assertEquals(1, list.getAdapter().getItemCount());
        assertNotNull(MasterScreens.row(list, "原料仓"));

        MasterScreens.row(list, "原料仓").findViewById(R.id.btn_edit).performClick();
        AlertDialog edit = MasterScreens.dialog();
        // The code field is disabled when editing, so a rename keeps the code that the lookup
        // below uses.
        assertFalse(edit.findViewById(R.id.et_code).isEnabled());
        MasterScreens.type(edit, R.id.et_name, "原料一仓");
        MasterScreens.click(edit, AlertDialog.BUTTON_POSITIVE);
        Warehouse renamed = WarehouseRepo.findByCodeOrName("YL01");
        assertEquals("原料一仓", renamed.getName());
        assertNotNull(MasterScreens.row(list, "原料一仓"));

        MasterScreens.row(list, "原料一仓").findViewById(R.id.btn_delete).performClick();
        AlertDialog guard = MasterScreens.dialog();
        // A wrong password must be refused by toast and must keep the guard dialog open for
        // another try.
        MasterScreens.findEditText(guard.getWindow().getDecorView()).setText("9999");
        MasterScreens.click(guard, AlertDialog.BUTTON_POSITIVE);
        assertEquals("密码不正确（应为当前时间HHmm）", MasterScreens.lastToast());
        assertTrue(guard.isShowing());
        // The latest dialog is still the guard, so enterDeletePassword answers that same dialog.
        MasterScreens.enterDeletePassword();
        AlertDialog confirm = MasterScreens.dialog();
        MasterScreens.click(confirm, AlertDialog.BUTTON_POSITIVE);
        assertNull(WarehouseRepo.findByCodeOrName("YL01"));
        assertEquals(screen.getString(R.string.deleted), MasterScreens.lastToast());
        // The list was still filtered to YL01, so deleting that warehouse leaves no rows.
        assertEquals(0, list.getAdapter().getItemCount());

        Intent create = new Intent(AppHost.app(), ItemEditActivity.class).putExtra("extra_edit_mode", 1);
        ItemEditActivity form = AppHost.start(ItemEditActivity.class, create);
        // Tapping the warehouse field starts the warehouse screen for a result; answerPicker taps
        // the 成品仓 row and delivers it back to the form.
        form.findViewById(R.id.et_warehouse).performClick();
        MasterScreens.answerPicker(form, WarehouseManageActivity.class, "成品仓");
        assertEquals("成品仓", ((EditText) form.findViewById(R.id.et_warehouse)).getText().toString());
    }

    private static void add(WarehouseManageActivity screen, String name, String code, String address)
            throws InterruptedException {
        screen.findViewById(R.id.btn_add).performClick();
        AlertDialog dialog = MasterScreens.dialog();
        MasterScreens.type(dialog, R.id.et_name, name);
        MasterScreens.type(dialog, R.id.et_code, code);
        MasterScreens.type(dialog, R.id.et_address, address);
        MasterScreens.click(dialog, AlertDialog.BUTTON_POSITIVE);
        // The save reports with the shared io_save_success string rather than a warehouse-specific
        // one.
        assertEquals(screen.getString(R.string.io_save_success), MasterScreens.lastToast());
        Warehouse saved = WarehouseRepo.findByCodeOrName(code);
        assertNotNull(saved);
        assertEquals(name, saved.getName());
        assertEquals(address, saved.getAddress());
    }
}
