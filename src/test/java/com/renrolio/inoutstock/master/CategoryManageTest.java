package com.renrolio.inoutstock.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.renrolio.inoutstock.AppHost;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.sync.SyncPrefs;
import com.renrolio.inoutstock.ui.CategoryManageActivity;
import com.renrolio.inoutstock.ui.ItemEditActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import wmsstub.WmsStubServer;

/**
 * Item categories. Online CategoryManageActivity refuses an empty code or name without asking the server,
 * creates a category, lists it and renames it after a tap on its row; in a standalone session it keeps them locally
 * with their codes, and the item form offers them.
 */
@RunWith(RobolectricTestRunner.class)
public class CategoryManageTest {

    /**
     * Only the online test starts a server; tearDown stops it when one was set.
     */
    private WmsStubServer server;

    @Before
    public void setUp() throws Exception {
        // Both tests need the licence; each then logs in its own way.
        AppHost.grantLicence();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    @Test
    public void onlineCategoriesAreCreatedListedAndRenamed() throws Exception {
        server = WmsStubServer.start(0);
        server.addUser("admin", "123456", "admin");
        assertTrue(AppHost.loginOnline(server.baseUrl(), "admin", "123456"));
        CategoryManageActivity screen = AppHost.start(CategoryManageActivity.class);
        RecyclerView list = screen.findViewById(R.id.rv_categories);
        View empty = screen.findViewById(R.id.tv_category_empty);
        // The empty-state view becoming visible shows the first load finished with no categories.
        assertTrue(AppHost.waitUntil(() -> empty.getVisibility() == View.VISIBLE, 8000));
        EditText code = screen.findViewById(R.id.et_category_code);
        EditText name = screen.findViewById(R.id.et_category_name);
        Button save = screen.findViewById(R.id.btn_category_save);

        // Code is checked before name: the first click flags only the code, the second only the
        // name.
        save.performClick();
        assertEquals("请输入分类编码", String.valueOf(code.getError()));
        code.setText("DZ");
        save.performClick();
        assertEquals("请输入分类名称", String.valueOf(name.getError()));
        // The save button stays enabled after a refusal made on the form.
        assertTrue(save.isEnabled());

        name.setText("电子元件");
        save.performClick();
        assertTrue(AppHost.waitUntil(() -> MasterScreens.row(list, "电子元件") != null, 8000));
        assertEquals("分类已同步保存", MasterScreens.lastToast());
        // The row shows the code with its label, the empty view is hidden, and the code field is
        // cleared for the next entry.
        assertTrue(MasterScreens.texts(MasterScreens.row(list, "电子元件")).contains("编码：DZ"));
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals("", code.getText().toString());

        // Tapping a row fills both fields and switches the button to its edit label.
        MasterScreens.row(list, "电子元件").performClick();
        assertEquals("DZ", code.getText().toString());
        assertEquals("电子元件", name.getText().toString());
        assertEquals("保存修改", save.getText().toString());
        name.setText("电子器件");
        save.performClick();
        assertTrue(AppHost.waitUntil(() -> MasterScreens.row(list, "电子器件") != null, 8000));
        // Still one row: saving with a tapped row updates that category instead of adding a
        // second.
        assertEquals(1, list.getAdapter().getItemCount());
        assertNotNull(MasterScreens.row(list, "编码：DZ"));
        // After the edit is saved the button returns to its add label.
        assertEquals("新增分类", save.getText().toString());

        AppHost.idle(0);
        // A new screen loads the list again, so the rename must have been stored and not only
        // shown by the first screen.
        CategoryManageActivity reopened = AppHost.start(CategoryManageActivity.class);
        RecyclerView again = reopened.findViewById(R.id.rv_categories);
        assertTrue(AppHost.waitUntil(() -> MasterScreens.row(again, "电子器件") != null, 8000));
        assertEquals(1, again.getAdapter().getItemCount());
    }

    @Test
    public void standaloneCategoriesAreSavedLocallyAndOfferedOnTheItemForm() throws Exception {
        AppHost.loginLocal();
        CategoryManageActivity screen = AppHost.start(CategoryManageActivity.class);
        RecyclerView list = screen.findViewById(R.id.rv_categories);
        EditText code = screen.findViewById(R.id.et_category_code);
        EditText name = screen.findViewById(R.id.et_category_name);
        Button save = screen.findViewById(R.id.btn_category_save);
        assertTrue(AppHost.waitUntil(() -> screen.findViewById(R.id.tv_category_empty).getVisibility() == View.VISIBLE, 8000));

        // Each string holds a code and a name split on the single space; each save must list its
        // row before the next starts, with the last toast as the failure message.
        for (String category : new String[] {"WJ 五金件", "DZ 电子元件"}) {
            code.setText(category.split(" ")[0]);
            name.setText(category.split(" ")[1]);
            save.performClick();
            assertTrue(MasterScreens.lastToast(), AppHost.waitUntil(() -> MasterScreens.row(list, category.split(" ")[1]) != null, 8000));
        }
        MasterScreens.row(list, "电子元件").performClick();
        name.setText("电子器件");
        save.performClick();
        assertTrue(AppHost.waitUntil(() -> MasterScreens.row(list, "电子器件") != null, 8000));
        // Two rows after the rename, so editing did not add a third.
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(SyncPrefs.isLocalStandaloneSession(AppHost.app()));
        // Saving in a standalone session leaves the screen open.
        assertFalse(screen.isFinishing());

        ItemEditActivity form = AppHost.start(ItemEditActivity.class);
        form.findViewById(R.id.et_category).performClick();
        String offered = MasterScreens.entries(MasterScreens.awaitChooser(8000));
        // The chooser lists the uncategorised entry first, then the categories in the order they
        // were saved as code - name, with the rename applied.
        assertEquals("未分类\nWJ - 五金件\nDZ - 电子器件\n", offered);
    }
}
