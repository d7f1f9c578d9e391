package com.renrolio.inoutstock.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.renrolio.inoutstock.AppHost;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.data.model.InventoryIO;
import com.renrolio.inoutstock.data.model.Item;
import com.renrolio.inoutstock.ui.HistoryDetailActivity;
import com.renrolio.inoutstock.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The records tab of the main screen (RecordFragment + RecordListFragment) in a local standalone
 * session lists the local in/out rows, the toolbar search narrows every page to the keyword, and a
 * history row opens HistoryDetailActivity with that row.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordsTabTest {

    @Test
    public void recordsListLocalRowsSearchNarrowsEveryPageAndRowOpensDetail() throws Exception {
        AppHost.grantLicence();
        AppHost.loginLocal();
        Item screw = ShellHost.item("螺丝M6", "SCR-6", 0);
        Item washer = ShellHost.item("垫片W8", "WSH-8", 0);
        ShellHost.io(screw, 10, 0, "IN-0001", "甲供应商");
        ShellHost.io(washer, 4, 0, "IN-0002", "乙供应商");
        InventoryIO out = ShellHost.io(screw, 0, 3, "OUT-0001", "丙客户");

        MainActivity main = AppHost.start(MainActivity.class);
        main.findViewById(R.id.menu_io).performClick();
        AppHost.idle(50);

        TabLayout tabs = main.findViewById(R.id.tab_layout);
        ViewPager2 pager = main.findViewById(R.id.view_pager);
        assertEquals(3, tabs.getTabCount());
        assertEquals(main.getString(R.string.record_tab_history), String.valueOf(tabs.getTabAt(0).getText()));

        List<String> history = rowsOfPage(pager);
        assertEquals(history.toString(), 3, history.size());
        assertTrue(history.toString(), history.get(0).contains("螺丝M6"));

        // Open the in-orders page (a second page now listens for the keyword), then go back to history.
        tabs.getTabAt(1).select();
        AppHost.idle(50);
        assertEquals(2, rowsOfPage(pager).size());
        tabs.getTabAt(0).select();
        AppHost.idle(50);

        // Toolbar search: the keyword reaches the history page and the in-orders page alike (each page
        // listens under its own result key).
        assertTrue(shadowOf(main).clickMenuItem(9501));
        AppHost.idle(50);
        ShellHost.answer(ShellHost.dialog(), "螺丝");
        history = rowsOfPage(pager);
        assertEquals(history.toString(), 2, history.size());
        for (String row : history) assertTrue(row, row.contains("螺丝M6"));
        assertFalse(history.toString(), history.toString().contains("垫片W8"));
        tabs.getTabAt(1).select();
        AppHost.idle(50);
        List<String> inOrders = rowsOfPage(pager);
        assertEquals(inOrders.toString(), 1, inOrders.size());
        assertTrue(inOrders.get(0), inOrders.get(0).contains("IN-0001"));
        tabs.getTabAt(0).select();
        AppHost.idle(50);

        // A history row opens the local detail of that row.
        View outRow = ShellHost.rowWith(currentList(pager), "OUT-0001");
        assertNotNull(outRow);
        outRow.performClick();
        Intent next = ShellHost.nextStarted();
        assertEquals(HistoryDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(out.getId(), next.getLongExtra(HistoryDetailActivity.EXTRA_IO_ID, -1));
        Activity detail = ShellHost.open(next);
        assertFalse(detail.isFinishing());
        String screen = AppHost.screenText(detail);
        assertTrue(screen, screen.contains("出库单明细信息"));
        assertTrue(screen, screen.contains("螺丝M6"));
        assertTrue(screen, screen.contains("3个"));
        assertTrue(screen, screen.contains("丙客户"));
    }

    /** The list of the page in front of the pager. */
    private static RecyclerView currentList(ViewPager2 pager) {
        RecyclerView inner = (RecyclerView) pager.getChildAt(0);
        View page = inner.getLayoutManager().findViewByPosition(pager.getCurrentItem());
        return page.findViewById(R.id.recycler);
    }

    private static List<String> rowsOfPage(ViewPager2 pager) {
        return ShellHost.rows(currentList(pager));
    }
}
