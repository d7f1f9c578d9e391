/*
 * Runs the item management list and the item form end to end in two tests. One runs online against
 * a stub WMS server and one runs in local mode. In both, masterData or direct repository saves
 * first create a category, an extension field, a warehouse and a location. Then the new item is
 * created through the form, found by keyword and by a posted event, edited, and deleted. Because
 * each screen is started on its own, a form's result has to be handed back to the list with
 * receiveResult before the list reflects the change. The online test waits with AppHost.waitUntil
 * because server calls finish later, while the local test checks right after idling.
 */
package com.renrolio.inoutstock.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.renrolio.inoutstock.AppHost;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.data.model.CustomField;
import com.renrolio.inoutstock.data.model.Item;
import com.renrolio.inoutstock.data.model.Location;
import com.renrolio.inoutstock.data.model.Warehouse;
import com.renrolio.inoutstock.data.model.ItemCategory;
import com.renrolio.inoutstock.data.repo.CategoryRepo;
import com.renrolio.inoutstock.data.repo.CustomFieldRepo;
import com.renrolio.inoutstock.data.repo.ItemRepo;
import com.renrolio.inoutstock.data.repo.LocationRepo;
import com.renrolio.inoutstock.data.repo.WarehouseRepo;
import com.renrolio.inoutstock.sync.SyncPrefs;
import com.renrolio.inoutstock.sync.net.WmsApi;
import com.renrolio.inoutstock.sync.net.WmsMasterDataService;
import com.renrolio.inoutstock.sync.net.WmsOnlineService;
import com.renrolio.inoutstock.ui.ItemDetailActivity;
import com.renrolio.inoutstock.ui.ItemEditActivity;
import com.renrolio.inoutstock.ui.ItemPickActivity;
import com.renrolio.inoutstock.ui.LocationPickActivity;
import com.renrolio.inoutstock.ui.WarehouseManageActivity;
import com.renrolio.library.util.MessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import wmsstub.WmsStubServer;

/**
 * Items in the item management list (ItemPickActivity, manage mode, as the home screen opens it) and the item
 * form (ItemEditActivity), online against the WMS server and in the local standalone mode: an item is created with a
 * category, an extension field value, a warehouse and a location chosen in their pickers (online also with a photo,
 * uploaded to the server and removed again in the edit form); it is found by a keyword and by a scanned code,
 * renamed, and deleted behind the local delete password.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ItemMasterTest {

    /**
     * A stub WMS server, started fresh for each test in setUp and stopped in tearDown.
     */
    private WmsStubServer server;
    /**
     * Set by masterData from the id the server returns, and later compared with the saved item's
     * category.
     */
    private long categoryId;

    @Before
    public void setUp() throws Exception {
        // Started for both tests; the local test also points the app's base URL at it.
        server = WmsStubServer.start(0);
        // The account the online test logs in with.
        server.addUser("admin", "123456", "admin");
        AppHost.grantLicence();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void onlineItemIsCreatedFoundEditedAndDeleted() throws Exception {
        // Login must succeed before masterData, which posts through the app's own API client.
        assertTrue(AppHost.loginOnline(server.baseUrl(), "admin", "123456"));
        masterData();
        // extra_mode 2 opens ItemPickActivity in manage mode.
        Intent manage = new Intent(AppHost.app(), ItemPickActivity.class).putExtra("extra_mode", 2);
        ItemPickActivity screen = AppHost.start(ItemPickActivity.class, manage);
        RecyclerView list = screen.findViewById(R.id.recycler);
        View empty = screen.findViewById(R.id.empty_view);
        // The list loads from the server after the screen starts, so the empty view is awaited
        // rather than checked at once.
        assertTrue(AppHost.waitUntil(() -> empty.getVisibility() == View.VISIBLE, 8000));

        // Menu item 9002 starts the item form for a result, in create mode (extra_edit_mode 1).
        shadowOf(screen).clickMenuItem(9002);
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(1, asked.intent.getIntExtra("extra_edit_mode", 0));
        ItemEditActivity form = AppHost.start(ItemEditActivity.class, asked.intent);
        // Online, the quantity field is disabled in the new-item form; the local test fills it in.
        assertFalse(form.findViewById(R.id.et_qty).isEnabled());
        ((EditText) form.findViewById(R.id.et_name)).setText("不锈钢螺丝");
        ((EditText) form.findViewById(R.id.et_code)).setText("ls-01");
        // The code field rewrites input: "ls-01" becomes "LS01", upper-cased with the hyphen
        // removed.
        assertEquals("LS01", text(form, R.id.et_code));
        ((EditText) form.findViewById(R.id.et_spec)).setText("M4×10");
        ((EditText) form.findViewById(R.id.et_unit)).setText("个");

        form.findViewById(R.id.et_category).performClick();
        AlertDialog categories = MasterScreens.awaitChooser(8000);
        // The category chooser lists "未分类" first, then each category as "code - name".
        assertEquals("未分类\nWJ - 五金件\n", MasterScreens.entries(categories));
        MasterScreens.choose(categories, "WJ - 五金件");
        assertEquals("WJ - 五金件", text(form, R.id.et_category));

        form.findViewById(R.id.et_warehouse).performClick();
        MasterScreens.answerPicker(form, WarehouseManageActivity.class, "成品仓");
        form.findViewById(R.id.et_shelf).performClick();
        // Clicking the shelf field opens the location picker, and the warehouse field still shows
        // the chosen name at that point.
        assertEquals("成品仓", text(form, R.id.et_warehouse));
        MasterScreens.answerPicker(form, LocationPickActivity.class, "CP01 / A-01");
        // Picking the online location row "CP01 / A-01" replaces the warehouse field with the
        // warehouse code.
        assertEquals("CP01", text(form, R.id.et_warehouse));
        assertEquals("A-01", text(form, R.id.et_shelf));

        // Writes a real 8×8 JPEG to the cache so the gallery result points to a readable file.
        File photo = new File(AppHost.app().getCacheDir(), "screw.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        form.findViewById(R.id.btn_add_image).performClick();
        MasterScreens.choose(MasterScreens.awaitChooser(2000), "从相册选择");
        ShadowActivity.IntentForResult gallery = shadowOf(form).getNextStartedActivityForResult();
        // Choosing the gallery option starts a document picker (ACTION_OPEN_DOCUMENT), and its
        // result is fed back with the file's URI.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, gallery.intent.getAction());
        shadowOf(form).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        RecyclerView images = form.findViewById(R.id.recycler_images);
        // The image list holds one more entry than there are photos: 2 after one photo here, 1
        // after deleting the only photo in the edit form.
        assertEquals(2, images.getAdapter().getItemCount());

        ViewGroup ext = form.findViewById(R.id.ll_ext_fields);
        // Only the item-target field "材质" appears; the in/out field saved in masterData is left
        // out.
        assertEquals(1, ext.getChildCount());
        assertEquals("材质", MasterScreens.texts(((ViewGroup) ext.getChildAt(0)).getChildAt(0)).trim());
        ((EditText) ((ViewGroup) ext.getChildAt(0)).getChildAt(1)).setText("304不锈钢");

        form.findViewById(R.id.btn_save).performClick();
        // Online saving finishes later, so the test waits for the form to close.
        assertTrue(AppHost.waitUntil(form::isFinishing, 10000));
        assertEquals("已同步到后台", MasterScreens.lastToast());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // After saving, the app starts the item detail screen.
        Intent detail = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(ItemDetailActivity.class.getName(), detail.getComponent().getClassName());

        // Checks the server copy by searching for the code.
        List<Item> onServer = WmsOnlineService.searchItems(AppHost.app(), "LS01", 1, 10);
        assertEquals(1, onServer.size());
        Item saved = onServer.get(0);
        assertEquals("不锈钢螺丝", saved.getName());
        assertEquals("M4×10", saved.getSpec());
        // The category name is read from the local repository, so the online save also leaves a
        // local copy.
        assertEquals("五金件", ItemRepo.findById(saved.getId()).getCategoryName());
        assertEquals(Long.valueOf(categoryId), saved.getCategoryId());
        assertEquals("CP01", saved.getWarehouse());
        // Online, the item's shelf is stored as the location code LOC-A01, not the shelf name
        // A-01.
        assertEquals("LOC-A01", saved.getShelf());
        assertEquals("304不锈钢", new JSONObject(saved.getExtJson()).getString("material"));
        List<WmsMasterDataService.RemoteImage> uploaded = WmsMasterDataService.fetchItemImages(AppHost.app(), saved.getId());
        assertEquals(1, uploaded.size());
        // The uploaded image's URL becomes the item's cover image.
        assertEquals(uploaded.get(0).url, ItemRepo.findById(saved.getId()).getCoverImageUrl());

        // Hands the form's result to the list by hand, since the two activities were started
        // separately; the list then reloads and shows the new row.
        shadowOf(screen).receiveResult(asked.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertTrue(AppHost.waitUntil(() -> MasterScreens.row(list, "不锈钢螺丝") != null, 8000));
        assertTrue(MasterScreens.texts(MasterScreens.row(list, "不锈钢螺丝")).contains("LS01"));

        // A keyword that matches nothing empties the list; the matching keyword brings the row
        // back.
        search(screen, "不存在的物料");
        assertTrue(AppHost.waitUntil(() -> empty.getVisibility() == View.VISIBLE, 8000));
        search(screen, "螺丝");
        assertTrue(AppHost.waitUntil(() -> MasterScreens.row(list, "不锈钢螺丝") != null, 8000));
        search(screen, "不存在的物料");
        assertTrue(AppHost.waitUntil(() -> empty.getVisibility() == View.VISIBLE, 8000));
        // Starting from an empty search, the posted event carrying the code makes the list show
        // the item again and puts the code into the keyword field.
        EventBus.getDefault().post(new MessageEvent(17, "LS01"));
        assertTrue(AppHost.waitUntil(() -> MasterScreens.row(list, "不锈钢螺丝") != null, 8000));
        assertEquals("LS01", text(screen, R.id.et_keyword));

        MasterScreens.row(list, "不锈钢螺丝").findViewById(R.id.btn_more).performClick();
        // The row's "编辑" popup entry opens the form in edit mode (extra_edit_mode 2).
        MasterScreens.choosePopup("编辑");
        asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(2, asked.intent.getIntExtra("extra_edit_mode", 0));
        ItemEditActivity edit = AppHost.start(ItemEditActivity.class, asked.intent);
        assertEquals("不锈钢螺丝", text(edit, R.id.et_name));
        assertEquals("LS01", text(edit, R.id.et_code));
        // The stored extension value is loaded back into the edit form.
        assertEquals("304不锈钢", MasterScreens.texts(((ViewGroup) ((ViewGroup) edit.findViewById(R.id.ll_ext_fields))
                .getChildAt(0)).getChildAt(1)).trim());
        RecyclerView editImages = edit.findViewById(R.id.recycler_images);
        // Existing images load from the server later: one photo plus the extra entry gives 2.
        assertTrue(AppHost.waitUntil(() -> editImages.getAdapter().getItemCount() == 2, 8000));
        // Matching on "" finds the photo row; its delete button drops the count to 1.
        MasterScreens.row(editImages, "").findViewById(R.id.btn_delete).performClick();
        assertEquals(1, editImages.getAdapter().getItemCount());
        ((EditText) edit.findViewById(R.id.et_name)).setText("不锈钢螺丝钉");
        edit.findViewById(R.id.btn_save).performClick();
        assertTrue(AppHost.waitUntil(edit::isFinishing, 10000));
        assertEquals("不锈钢螺丝钉", WmsOnlineService.searchItems(AppHost.app(), "LS01", 1, 10).get(0).getName());
        // The photo removed in the form is deleted on the server when the form is saved.
        assertTrue(WmsMasterDataService.fetchItemImages(AppHost.app(), saved.getId()).isEmpty());
        shadowOf(screen).receiveResult(asked.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertTrue(AppHost.waitUntil(() -> MasterScreens.row(list, "不锈钢螺丝钉") != null, 8000));
        // The rename updates the one item rather than adding a second.
        assertEquals(1, list.getAdapter().getItemCount());

        MasterScreens.row(list, "不锈钢螺丝钉").findViewById(R.id.btn_more).performClick();
        MasterScreens.choosePopup("删除");
        // Deleting requires the local delete password first, then a final confirmation.
        MasterScreens.enterDeletePassword();
        MasterScreens.click(MasterScreens.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(AppHost.waitUntil(() -> empty.getVisibility() == View.VISIBLE, 8000));
        assertEquals(screen.getString(R.string.deleted), MasterScreens.lastToast());
        assertTrue(WmsOnlineService.searchItems(AppHost.app(), "LS01", 1, 10).isEmpty());
        // After the delete the item is gone both from the server and from the local store.
        assertNull(ItemRepo.findById(saved.getId()));
    }

    @Test
    public void localItemIsCreatedFoundEditedAndDeleted() throws Exception {
        // Local mode; the base URL is still set to the stub server.
        AppHost.loginLocal();
        SyncPrefs.setBaseUrl(AppHost.app(), server.baseUrl());
        // Saved with an empty code, so the test reads the stored code back rather than expecting a
        // literal.
        CategoryRepo.save(AppHost.app(), 0, "", "五金件");
        ItemCategory category = LitePal.findAll(ItemCategory.class).get(0);
        CustomField field = new CustomField();
        // Target 1 puts the field in the item form; the form shows it as the first extension row.
        field.setTarget(1);
        field.setFieldKey("material");
        field.setLabel("材质");
        field.setType(1);
        CustomFieldRepo.insert(field);
        Warehouse warehouse = new Warehouse();
        warehouse.setName("成品仓");
        warehouse.setCode("CP01");
        assertTrue(WarehouseRepo.save(warehouse));
        Location location = new Location();
        location.setWarehouse("成品仓");
        location.setShelf("A-01");
        location.setQrCode("LOC-A01");
        assertTrue(LocationRepo.save(location));

        Intent manage = new Intent(AppHost.app(), ItemPickActivity.class).putExtra("extra_mode", 2);
        ItemPickActivity screen = AppHost.start(ItemPickActivity.class, manage);
        RecyclerView list = screen.findViewById(R.id.recycler);
        View empty = screen.findViewById(R.id.empty_view);
        // Locally the list is filled synchronously, so the empty view is checked without waiting.
        assertEquals(View.VISIBLE, empty.getVisibility());

        shadowOf(screen).clickMenuItem(9002);
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        ItemEditActivity form = AppHost.start(ItemEditActivity.class, asked.intent);
        // Saving without a name is refused with a toast, and the form stays open.
        form.findViewById(R.id.btn_save).performClick();
        assertEquals("物料名称必填", MasterScreens.lastToast());
        assertFalse(form.isFinishing());
        ((EditText) form.findViewById(R.id.et_name)).setText("六角螺母");
        ((EditText) form.findViewById(R.id.et_code)).setText("LM01");
        ((EditText) form.findViewById(R.id.et_qty)).setText("12");
        form.findViewById(R.id.et_category).performClick();
        AlertDialog categories = MasterScreens.awaitChooser(8000);
        // The chooser label is built from the stored category code, matching the "code - name"
        // format.
        String label = category.getCode() + " - 五金件";
        assertEquals("未分类\n" + label + "\n", MasterScreens.entries(categories));
        MasterScreens.choose(categories, label);
        form.findViewById(R.id.et_warehouse).performClick();
        MasterScreens.answerPicker(form, WarehouseManageActivity.class, "成品仓");
        form.findViewById(R.id.et_shelf).performClick();
        // Local picker rows read "warehouse name / shelf", and the warehouse field keeps the name.
        MasterScreens.answerPicker(form, LocationPickActivity.class, "成品仓 / A-01");
        ViewGroup ext = form.findViewById(R.id.ll_ext_fields);
        ((EditText) ((ViewGroup) ext.getChildAt(0)).getChildAt(1)).setText("碳钢");
        form.findViewById(R.id.btn_save).performClick();
        AppHost.idle(0);
        assertEquals("已保存", MasterScreens.lastToast());
        assertTrue(form.isFinishing());
        assertEquals(ItemDetailActivity.class.getName(),
                shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());
        Item saved = ItemRepo.findByCode("LM01");
        assertEquals(Long.valueOf(category.getId()), saved.getCategoryId());
        assertEquals("五金件", saved.getCategoryName());
        assertEquals("成品仓", saved.getWarehouse());
        // Locally the shelf is stored as "A-01", not as the location code.
        assertEquals("A-01", saved.getShelf());
        assertEquals(12d, saved.getQty(), 0.0001);
        assertEquals("碳钢", new JSONObject(saved.getExtJson()).getString("material"));

        shadowOf(screen).receiveResult(asked.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        AppHost.idle(0);
        // All row texts are passed as the failure message; the row must show the shelf as
        // "库位：A-01".
        assertTrue(MasterScreens.rows(list), MasterScreens.texts(MasterScreens.row(list, "六角螺母")).contains("库位：A-01"));
        search(screen, "无此物料");
        assertEquals(View.VISIBLE, empty.getVisibility());
        search(screen, "螺母");
        assertNotNull(MasterScreens.row(list, "六角螺母"));
        search(screen, "无此物料");
        // Starting from an empty search, the posted event with the code brings the row back after
        // idling.
        EventBus.getDefault().post(new MessageEvent(17, "LM01"));
        AppHost.idle(0);
        assertNotNull(MasterScreens.row(list, "六角螺母"));

        MasterScreens.row(list, "六角螺母").findViewById(R.id.btn_more).performClick();
        MasterScreens.choosePopup("编辑");
        asked = shadowOf(screen).getNextStartedActivityForResult();
        ItemEditActivity edit = AppHost.start(ItemEditActivity.class, asked.intent);
        // The edit form shows only the category name, without the "code - " prefix used in the
        // chooser.
        assertEquals("五金件", text(edit, R.id.et_category));
        assertEquals("A-01", text(edit, R.id.et_shelf));
        ((EditText) edit.findViewById(R.id.et_name)).setText("六角螺母M8");
        edit.findViewById(R.id.btn_save).performClick();
        AppHost.idle(0);
        assertTrue(edit.isFinishing());
        assertEquals("六角螺母M8", ItemRepo.findById(saved.getId()).getName());
        // Renaming keeps the chosen category.
        assertEquals(Long.valueOf(category.getId()), ItemRepo.findById(saved.getId()).getCategoryId());
        shadowOf(screen).receiveResult(asked.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        AppHost.idle(0);
        assertNotNull(MasterScreens.row(list, "六角螺母M8"));

        MasterScreens.row(list, "六角螺母M8").findViewById(R.id.btn_more).performClick();
        MasterScreens.choosePopup("删除");
        MasterScreens.enterDeletePassword();
        MasterScreens.click(MasterScreens.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(screen.getString(R.string.deleted), MasterScreens.lastToast());
        assertNull(ItemRepo.findById(saved.getId()));
        // Deleting the only item leaves the list empty straight away.
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    /** The category, extension field, warehouse and location the item uses, saved to the server by the app's services. */
    private void masterData() throws Exception {
        // The category is created with a raw POST, and its id is read from the reply's data
        // object.
        JSONObject category = new JSONObject(WmsApi.get(AppHost.app()).postRaw("/pda/basic/categories/save",
                new JSONObject().put("id", 0).put("code", "WJ").put("name", "五金件").put("status", true).toString()));
        categoryId = category.getJSONObject("data").getLong("id");
        CustomField field = new CustomField();
        field.setTarget(1);
        field.setFieldKey("material");
        field.setLabel("材质");
        field.setType(1);
        WmsOnlineService.saveCustomField(AppHost.app(), field);
        // A second field with in/out target 2, so the test can check that the item form leaves it
        // out.
        CustomField inOut = new CustomField();
        inOut.setTarget(2);
        inOut.setFieldKey("carrier");
        inOut.setLabel("承运商");
        inOut.setType(1);
        WmsOnlineService.saveCustomField(AppHost.app(), inOut);
        Warehouse warehouse = new Warehouse();
        warehouse.setName("成品仓");
        warehouse.setCode("CP01");
        WmsMasterDataService.saveWarehouse(AppHost.app(), warehouse);
        Location location = new Location();
        location.setWarehouse("成品仓");
        location.setShelf("A-01");
        location.setQrCode("LOC-A01");
        // The location's code LOC-A01 is what the online item later stores as its shelf.
        WmsMasterDataService.saveLocation(AppHost.app(), location);
    }

    private static void search(ItemPickActivity screen, String keyword) throws InterruptedException {
        // Menu item 9001 opens the keyword dialog; the keyword goes into the first EditText in its
        // view tree.
        shadowOf(screen).clickMenuItem(9001);
        AlertDialog dialog = MasterScreens.dialog();
        MasterScreens.findEditText(dialog.getWindow().getDecorView()).setText(keyword);
        MasterScreens.click(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    private static String text(Activity activity, int id) {
        // The id must belong to an EditText, otherwise the cast fails.
        return ((EditText) activity.findViewById(id)).getText().toString();
    }
}
