/*
 * Drives the extension-field manager and the item form in local mode through Robolectric. One test
 * adds fields through the manager's dialog with the add helper and reads them back by key with
 * field. It then filters and renames a field, opens a new item form and checks which fields appear
 * there. Finally it saves an item whose extension values are stored as JSON keyed by each field's
 * key. The helpers rely on MasterScreens to find the open dialog, the last toast and list rows.
 */
package com.renrolio.inoutstock.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.renrolio.inoutstock.AppHost;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.data.model.CustomField;
import com.renrolio.inoutstock.data.model.Item;
import com.renrolio.inoutstock.data.repo.ItemRepo;
import com.renrolio.inoutstock.ui.CustomFieldManagerActivity;
import com.renrolio.inoutstock.ui.ItemEditActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Extension fields in the local standalone mode, added in CustomFieldManagerActivity (refused without a name,
 * keys made from the label and kept unique, item and in/out targets filtered) and shown in the item form, where a
 * required field must be filled and the values are stored with the item.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomFieldManagerTest {

    /**
     * Runs before each test: licence first, then local login, so every screen opens in local
     * standalone mode.
     */
    @Before
    public void setUp() throws Exception {
        AppHost.grantLicence();
        AppHost.loginLocal();
    }

    @Test
    public void localItemFieldsShowInTheItemFormAndAreStoredWithTheItem() throws Exception {
        CustomFieldManagerActivity screen = AppHost.start(CustomFieldManagerActivity.class);
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // The manager starts with no fields, so the empty view is shown.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.emptyView).getVisibility());

        screen.findViewById(R.id.fabAdd).performClick();
        // Confirming the add dialog with nothing filled in must be refused: a toast appears and no
        // CustomField row is stored.
        MasterScreens.click(MasterScreens.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("请填写显示名称", MasterScreens.lastToast());
        assertEquals(0, LitePal.count(CustomField.class));

        // Four fields: "Color" is required, "color" collides with its key, "Grade" is a select
        // (position 4) with padded options, and "Carrier" targets in/out.
        add(screen, "Color", false, 0, true, null);
        add(screen, "color", false, 0, false, null);
        add(screen, "Grade", false, 4, false, " A, B ,C");
        add(screen, "Carrier", true, 0, false, null);
        // With no filter chosen, all four fields are listed.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Color", field("color").getLabel());
        // The key comes from the lower-cased label, so "color" clashes with "Color" and gets the
        // suffix _2.
        assertEquals("color", field("color_2").getLabel());
        // The options " A, B ,C" are split on commas and trimmed, giving the JSON array A, B, C.
        assertEquals("[\"A\",\"B\",\"C\"]", field("grade").getOptionsJson());
        // Choosing the in/out radio stores target 2; the other three fields keep the item target.
        assertEquals(2, field("carrier").getTarget());
        assertTrue(MasterScreens.texts(MasterScreens.row(list, "Grade")).contains("物料信息 · 下拉 · 可选"));

        ((RadioButton) screen.findViewById(R.id.rbItem)).setChecked(true);
        // Idles before counting rows, because the filter change above only sets the radio.
        AppHost.idle(0);
        assertEquals(3, list.getAdapter().getItemCount());
        // With the item filter on, the in/out field "Carrier" drops out, leaving three rows.
        assertTrue(MasterScreens.row(list, "Carrier") == null);

        MasterScreens.row(list, "color_2").performClick();
        AlertDialog edit = MasterScreens.dialog();
        // The edit dialog shows the key as fixed, so changing the label below must not change the
        // key.
        assertEquals("唯一键（自动生成）：color_2", MasterScreens.texts(edit.findViewById(R.id.tvKeyHint)).trim());
        MasterScreens.type(edit, R.id.etLabel, "Shade");
        MasterScreens.click(edit, AlertDialog.BUTTON_POSITIVE);
        // The label becomes "Shade" while the key stays color_2, and the row shows both.
        assertEquals("Shade", field("color_2").getLabel());
        assertTrue(MasterScreens.texts(MasterScreens.row(list, "Shade")).contains("color_2"));

        // extra_edit_mode 1 opens the form for a new item.
        Intent create = new Intent(AppHost.app(), ItemEditActivity.class).putExtra("extra_edit_mode", 1);
        ItemEditActivity form = AppHost.start(ItemEditActivity.class, create);
        ViewGroup ext = form.findViewById(R.id.ll_ext_fields);
        // Only item-target fields appear, in the order they were added, with " *" after the
        // required one; the trailing newline comes from labels.
        assertEquals("Color *\nShade\nGrade\n", labels(ext));
        // The select row's second child is a container whose first child is the spinner.
        Spinner grade = (Spinner) ((ViewGroup) ((ViewGroup) ext.getChildAt(2)).getChildAt(1)).getChildAt(0);
        // The adapter holds exactly the three options, with no blank entry.
        assertEquals(3, grade.getAdapter().getCount());

        ((EditText) form.findViewById(R.id.et_name)).setText("丝光棉T恤");
        ((EditText) form.findViewById(R.id.et_code)).setText("TS01");
        form.findViewById(R.id.btn_save).performClick();
        AppHost.idle(0);
        // Name and code are filled but Color is empty, so saving is blocked with a toast and no
        // item is stored.
        assertEquals("Color 为必填", MasterScreens.lastToast());
        assertEquals(0, LitePal.count(Item.class));

        ((EditText) ((ViewGroup) ext.getChildAt(0)).getChildAt(1)).setText("藏青");
        ((EditText) ((ViewGroup) ext.getChildAt(1)).getChildAt(1)).setText("深");
        // Position 1 of A, B, C picks "B".
        grade.setSelection(1);
        form.findViewById(R.id.btn_save).performClick();
        AppHost.idle(0);
        assertEquals("已保存", MasterScreens.lastToast());
        Item saved = ItemRepo.findByCode("TS01");
        assertNotNull(saved);
        JSONObject ext2 = new JSONObject(saved.getExtJson());
        // Values are keyed by field key, not by label: "Shade" is stored under color_2.
        assertEquals("藏青", ext2.getString("color"));
        assertEquals("深", ext2.getString("color_2"));
        assertEquals("B", ext2.getString("grade"));
        // The in/out field was never shown, so the item's JSON has no carrier entry.
        assertFalse(ext2.has("carrier"));
    }

    /** Adds a field in the manager's dialog; type is the spinner position (0 text ... 4 select). */
    private static void add(CustomFieldManagerActivity screen, String label, boolean inOut, int type,
                            boolean required, String options) throws InterruptedException {
        // Each call opens a fresh dialog; the target radio is set before the label is typed.
        screen.findViewById(R.id.fabAdd).performClick();
        AlertDialog dialog = MasterScreens.dialog();
        ((RadioButton) dialog.findViewById(inOut ? R.id.rbIO : R.id.rbItem)).setChecked(true);
        MasterScreens.type(dialog, R.id.etLabel, label);
        ((Spinner) dialog.findViewById(R.id.spType)).setSelection(type);
        ((SwitchMaterial) dialog.findViewById(R.id.swRequired)).setChecked(required);
        // Options are typed only for the select field; for the others the options box is left as
        // it is.
        if (options != null) MasterScreens.type(dialog, R.id.etOptions, options);
        MasterScreens.click(dialog, AlertDialog.BUTTON_POSITIVE);
        // Each add must succeed, so a duplicate label still has to create a field under a new key.
        assertEquals("已创建", MasterScreens.lastToast());
    }

    private static CustomField field(String key) {
        // Looks the field up by key; asserting exactly one match also catches duplicate keys, and
        // the key is the failure message.
        List<CustomField> found = LitePal.where("fieldKey = ?", key).find(CustomField.class);
        assertEquals(key, 1, found.size());
        return found.get(0);
    }

    /** The label of each extension field row of the item form, one per line. */
    private static String labels(ViewGroup ext) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < ext.getChildCount(); i++) {
            // Child 0 of each extension row is its label TextView; each label is followed by a
            // newline.
            out.append(((android.widget.TextView) ((ViewGroup) ext.getChildAt(i)).getChildAt(0)).getText()).append('\n');
        }
        return out.toString();
    }
}
