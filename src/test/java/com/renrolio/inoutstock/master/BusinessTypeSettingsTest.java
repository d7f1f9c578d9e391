/*
 * Walks a local administrator through the business type settings screen and then into the inbound
 * form. The four default inbound and four default outbound types are listed, the add dialog
 * refuses an empty and a duplicate name before accepting a new one, and an outbound type is
 * renamed. The stored settings and the form's picker are then checked to hold both edits.
 * MasterScreens supplies the dialog, list and chooser helpers, and AppHost starts the screens.
 */
package com.renrolio.inoutstock.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.renrolio.inoutstock.AppHost;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.data.model.Warehouse;
import com.renrolio.inoutstock.data.repo.WarehouseRepo;
import com.renrolio.inoutstock.sync.BusinessTypeSettings;
import com.renrolio.inoutstock.ui.BusinessTypeSettingsActivity;
import com.renrolio.inoutstock.ui.IoManageActivity;
import com.renrolio.inoutstock.ui.WarehouseManageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

/**
 * The local administrator edits the in/out business types in BusinessTypeSettingsActivity (an empty or
 * duplicate name is refused, an added and a renamed type are saved) and the single in/out form's business-type
 * picker (BusinessTypePicker) offers the saved types.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BusinessTypeSettingsTest {

    @Before
    public void setUp() throws Exception {
        // Every test needs a licence and a standalone local session before any screen starts.
        AppHost.grantLicence();
        AppHost.loginLocal();
    }

    @Test
    public void savedBusinessTypesAreOfferedByTheInOutForm() throws Exception {
        BusinessTypeSettingsActivity screen = AppHost.start(BusinessTypeSettingsActivity.class);
        ViewGroup rows = screen.findViewById(R.id.type_rows);
        // Rows can be built after start, so the test waits for the four inbound defaults.
        assertTrue(AppHost.waitUntil(() -> rows.getChildCount() == 4, 5000));
        assertEquals("采购入库\n退货入库\n盘盈入库\n其他入库\n", MasterScreens.texts(rows));

        screen.findViewById(R.id.type_add).performClick();
        // The dialog's name field is found by searching its view tree.
        AlertDialog add = MasterScreens.dialog();
        EditText name = MasterScreens.findEditText(add.getWindow().getDecorView());
        // An empty name sets an error on the field, and a refused entry keeps the dialog open.
        MasterScreens.click(add, AlertDialog.BUTTON_POSITIVE);
        assertEquals(screen.getString(R.string.business_type_required), String.valueOf(name.getError()));
        name.setText("采购入库");
        MasterScreens.click(add, AlertDialog.BUTTON_POSITIVE);
        // An existing inbound name is refused as a duplicate, with the dialog still showing.
        assertEquals(screen.getString(R.string.business_type_duplicate), String.valueOf(name.getError()));
        assertTrue(add.isShowing());
        name.setText("委外入库");
        // A new name closes the dialog and is listed last, after the defaults.
        MasterScreens.click(add, AlertDialog.BUTTON_POSITIVE);
        assertFalse(add.isShowing());
        assertTrue(AppHost.waitUntil(() -> screen.getString(R.string.business_type_saved).equals(MasterScreens.lastToast()), 5000));
        assertEquals("采购入库\n退货入库\n盘盈入库\n其他入库\n委外入库\n", MasterScreens.texts(rows));

        // The outbound tab reuses the same row container, now filled with the outbound defaults.
        screen.findViewById(R.id.type_tab_out).performClick();
        AppHost.idle(0);
        assertEquals("销售出库\n退供应商出库\n领用出库\n其他出库\n", MasterScreens.texts(rows));
        // Index 3 is the fourth outbound type; tapping it opens a rename dialog filled with its
        // current name.
        rows.getChildAt(3).performClick();
        AlertDialog rename = MasterScreens.dialog();
        EditText outName = MasterScreens.findEditText(rename.getWindow().getDecorView());
        assertEquals("其他出库", outName.getText().toString());
        outName.setText("样品出库");
        MasterScreens.click(rename, AlertDialog.BUTTON_POSITIVE);
        // Saving may finish later, so the stored settings are polled until the new name appears.
        assertTrue(AppHost.waitUntil(() -> BusinessTypeSettings.load(AppHost.app()).outbound.contains("样品出库"), 5000));
        BusinessTypeSettings saved = BusinessTypeSettings.load(AppHost.app());
        // The rename replaced the fourth outbound entry in place, and the inbound list kept the
        // added type, so both edits were stored.
        assertEquals(Arrays.asList("采购入库", "退货入库", "盘盈入库", "其他入库", "委外入库"), saved.inbound);
        assertEquals(Arrays.asList("销售出库", "退供应商出库", "领用出库", "样品出库"), saved.outbound);

        // A warehouse must exist so the form's own warehouse picker has a row to answer.
        Warehouse warehouse = new Warehouse();
        warehouse.setName("成品仓");
        warehouse.setCode("CP01");
        assertTrue(WarehouseRepo.save(warehouse));
        Intent inbound = new Intent(AppHost.app(), IoManageActivity.class).putExtra("extra_mode", "in");
        IoManageActivity form = AppHost.start(IoManageActivity.class, inbound);
        MasterScreens.answerPicker(form, WarehouseManageActivity.class, "成品仓");
        EditText bizType = form.findViewById(R.id.et_biz_type);
        // The form preselects the first inbound type.
        assertEquals("采购入库", bizType.getText().toString());
        bizType.performClick();
        // Tapping the field opens a chooser listing the saved inbound types in stored order,
        // including the added one.
        AlertDialog picker = MasterScreens.awaitChooser(5000);
        assertEquals("采购入库\n退货入库\n盘盈入库\n其他入库\n委外入库\n", MasterScreens.entries(picker));
        MasterScreens.choose(picker, "委外入库");
        assertEquals("委外入库", bizType.getText().toString());
    }
}
