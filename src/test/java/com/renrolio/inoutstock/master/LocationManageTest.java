/*
 * Runs the location manager and the location picker in local mode. Two warehouses are saved first.
 * The add helper then creates locations through the manager's dialog, in which the warehouse is
 * answered through the warehouse picker. After editing, deleting and filtering by a posted event,
 * the test opens a new item form and checks two things. A location cannot be picked before a
 * warehouse is chosen. Once a warehouse is chosen, the picker lists only that warehouse's
 * locations and its result fills both form fields.
 */
package com.renrolio.inoutstock.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.renrolio.inoutstock.AppHost;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.data.model.Location;
import com.renrolio.inoutstock.data.model.Warehouse;
import com.renrolio.inoutstock.data.repo.LocationRepo;
import com.renrolio.inoutstock.data.repo.WarehouseRepo;
import com.renrolio.inoutstock.ui.ItemEditActivity;
import com.renrolio.inoutstock.ui.LocationManageActivity;
import com.renrolio.inoutstock.ui.LocationPickActivity;
import com.renrolio.inoutstock.ui.WarehouseManageActivity;
import com.renrolio.library.util.MessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Locations in the local standalone mode, managed in LocationManageActivity (LocationListFragment, manage mode)
 * with the warehouse picked in the dialog, found by a scanned location code, edited, deleted behind the delete
 * password, and picked back into the item form through LocationPickActivity, which lists only the chosen
 * warehouse's locations.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationManageTest {

    /**
     * Licence, then local login, before each test.
     */
    @Before
    public void setUp() throws Exception {
        AppHost.grantLicence();
        AppHost.loginLocal();
    }

    @Test
    public void localLocationsAreManagedAndPickedIntoTheItemForm() throws Exception {
        // Two warehouses, so the picker's per-warehouse filter can be observed.
        warehouse("成品仓", "CP01");
        warehouse("原料仓", "YL01");
        LocationManageActivity screen = AppHost.start(LocationManageActivity.class);
        assertEquals("库位管理", screen.getSupportActionBar().getTitle().toString());
        RecyclerView list = screen.findViewById(R.id.recycler);

        screen.findViewById(R.id.btn_add).performClick();
        // Confirming an empty dialog is refused with the required-fields toast and stores nothing.
        MasterScreens.click(MasterScreens.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(screen.getString(R.string.location_manage_required), MasterScreens.lastToast());
        assertEquals(0, LitePal.count(Location.class));

        add(screen, "成品仓", "A-01", "LOC-A01");
        add(screen, "原料仓", "B-01", "LOC-B01");
        // An empty location code is allowed: the stored code is generated and starts with "LOC-".
        add(screen, "原料仓", "C-01", "");
        // All row texts are passed as the failure message.
        assertNotNull(MasterScreens.rows(list), MasterScreens.row(list, "成品仓 / A-01"));
        assertTrue(MasterScreens.texts(MasterScreens.row(list, "成品仓 / A-01")).contains("库位码：LOC-A01"));
        assertTrue(MasterScreens.texts(MasterScreens.row(list, "原料仓 / C-01")).contains("库位码：LOC-"));

        MasterScreens.row(list, "原料仓 / C-01").findViewById(R.id.btn_edit).performClick();
        AlertDialog edit = MasterScreens.dialog();
        // In the edit dialog the location code is disabled, so only the shelf can change.
        assertFalse(edit.findViewById(R.id.et_qr).isEnabled());
        MasterScreens.type(edit, R.id.et_shelf, "C-02");
        MasterScreens.click(edit, AlertDialog.BUTTON_POSITIVE);
        assertNotNull(MasterScreens.row(list, "原料仓 / C-02"));
        // The edit renames the location in place, so the old shelf C-01 is no longer found.
        assertNull(LocationRepo.findByWarehouseAndCodeOrShelf("原料仓", "C-01"));

        MasterScreens.row(list, "原料仓 / C-02").findViewById(R.id.btn_delete).performClick();
        // Deleting asks for the delete password first, then a final confirmation.
        MasterScreens.enterDeletePassword();
        MasterScreens.click(MasterScreens.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(screen.getString(R.string.deleted), MasterScreens.lastToast());
        assertNull(LocationRepo.findByWarehouseAndCodeOrShelf("原料仓", "C-02"));
        assertNull(MasterScreens.row(list, "C-02"));

        // Posting the event with the code LOC-A01 narrows the list to that one location.
        EventBus.getDefault().post(new MessageEvent(17, "LOC-A01"));
        AppHost.idle(0);
        assertEquals(1, list.getAdapter().getItemCount());
        assertNotNull(MasterScreens.row(list, "成品仓 / A-01"));

        Intent create = new Intent(AppHost.app(), ItemEditActivity.class).putExtra("extra_edit_mode", 1);
        ItemEditActivity form = AppHost.start(ItemEditActivity.class, create);
        // Records the last started activity so the test can check that clicking the shelf field
        // starts nothing new.
        ShadowActivity.IntentForResult none = shadowOf(form).peekNextStartedActivityForResult();
        form.findViewById(R.id.et_shelf).performClick();
        // With no warehouse chosen, the shelf field only shows a toast.
        assertEquals("请先选择库房", MasterScreens.lastToast());
        assertSame(none, shadowOf(form).peekNextStartedActivityForResult());
        form.findViewById(R.id.et_warehouse).performClick();
        MasterScreens.answerPicker(form, WarehouseManageActivity.class, "成品仓");

        form.findViewById(R.id.et_shelf).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(LocationPickActivity.class.getName(), asked.intent.getComponent().getClassName());
        LocationPickActivity picker = AppHost.start(LocationPickActivity.class, asked.intent);
        assertEquals("选择库位", picker.getSupportActionBar().getTitle().toString());
        RecyclerView choices = picker.findViewById(R.id.recycler);
        // Of the remaining A-01 (成品仓) and B-01 (原料仓), only the chosen warehouse's A-01 is listed.
        assertEquals(MasterScreens.rows(choices), 1, choices.getAdapter().getItemCount());
        MasterScreens.row(choices, "成品仓 / A-01").performClick();
        AppHost.idle(0);
        // Hands the picker's result back to the form by hand, since both activities were started
        // separately.
        shadowOf(form).receiveResult(asked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        AppHost.idle(0);
        // Locally the form shows the warehouse name and the shelf name.
        assertEquals("成品仓", ((EditText) form.findViewById(R.id.et_warehouse)).getText().toString());
        assertEquals("A-01", ((EditText) form.findViewById(R.id.et_shelf)).getText().toString());
    }

    private static void warehouse(String name, String code) {
        Warehouse warehouse = new Warehouse();
        warehouse.setName(name);
        warehouse.setCode(code);
        assertTrue(WarehouseRepo.save(warehouse));
    }

    /** Adds a location in the manage screen's dialog, the warehouse picked through the warehouse picker. */
    private static void add(LocationManageActivity screen, String warehouse, String shelf, String qr) throws Exception {
        screen.findViewById(R.id.btn_add).performClick();
        AlertDialog dialog = MasterScreens.dialog();
        // The warehouse field opens the picker from the hosting activity, so the answer is given
        // to the screen, not to the dialog.
        dialog.findViewById(R.id.et_warehouse).performClick();
        MasterScreens.answerPicker(screen, WarehouseManageActivity.class, warehouse);
        assertEquals(warehouse, ((EditText) dialog.findViewById(R.id.et_warehouse)).getText().toString());
        MasterScreens.type(dialog, R.id.et_shelf, shelf);
        // The code may be empty; an empty code is then generated.
        MasterScreens.type(dialog, R.id.et_qr, qr);
        MasterScreens.click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(screen.getString(R.string.io_save_success), MasterScreens.lastToast());
        // The new location is found by its warehouse and shelf.
        assertNotNull(LocationRepo.findByWarehouseAndCodeOrShelf(warehouse, shelf));
    }
}
