/*
 * Drives the asset report screen: three cards are stored through the repository, and the report's
 * metric cells, category rows and data-quality rows are read back by walking the shown views.
 * Tapping a metric is then checked to open the ledger, filtered. The helpers find a view by its
 * text, then step to parents or children by position. They rely on this layout: a metric cell is a
 * clickable group whose second child holds the number, and a list row holds a group with the title
 * at child 0 and the subtitle at child 1.
 */
package com.renrolio.inoutstock.asset;

import static com.renrolio.inoutstock.asset.AssetScreens.await;
import static com.renrolio.inoutstock.asset.AssetScreens.shows;
import static com.renrolio.inoutstock.asset.AssetScreens.str;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrolio.inoutstock.AppHost;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.data.model.AssetCategory;
import com.renrolio.inoutstock.data.model.AssetParty;
import com.renrolio.inoutstock.data.repo.AssetRepo;
import com.renrolio.inoutstock.ui.asset.AssetReportActivity;
import com.renrolio.inoutstock.ui.asset.AssetSelectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * In a local asset session: the report counts three assets (overview, distribution by category, data quality)
 * and a metric opens the ledger filtered to what it counts.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetReportTest {

    @Test
    public void theReportCountsTheAssets() throws Exception {
        // The session is opened before any category, party or card is written, so all the data
        // below is stored under it.
        AssetScreens.localAssetSession();
        AssetCategory computers = AssetRepo.saveCategory(AppHost.app(), 0, "电脑设备");
        AssetParty office = AssetScreens.party("department", "行政部", 0);
        AssetParty wang = AssetScreens.party("person", "王五", office.id);
        // AssetScreens.card passes personId == 0 as the create flag, so PC-301 (with a person)
        // differs from PC-302 and PC-303 (without one), which matches the stocked count of 2 and
        // in-use count of 1 asserted below.
        AssetScreens.card("PC-301", "笔记本电脑", computers.id, office.id, wang.id, "三楼");
        AssetScreens.card("PC-302", "台式电脑", computers.id, 0, 0, "库房");
        // PC-303 has no category and an empty location, so it is the one card counted under both
        // the uncategorized and the missing-location quality rows.
        AssetScreens.card("PC-303", "办公椅", 0, 0, 0, "");

        AssetReportActivity report = AppHost.start(AssetReportActivity.class);
        await(report, str(R.string.asset_report_overview));
        assertEquals("3", metric(report, R.string.asset_report_total));
        assertEquals("2", metric(report, R.string.asset_stocked));
        assertEquals("1", metric(report, R.string.asset_in_use));
        // Category rows are found by their counts subtitle: 电脑设备 holds PC-301 and PC-302, giving
        // 2, 1, 1, and PC-303 alone gives 1, 1, 0 under the uncategorized title, numbers that fit
        // the order total, stocked, in use.
        await(report, str(R.string.asset_report_group_counts, 2, 1, 1));
        assertEquals("电脑设备", rowTitle(report, str(R.string.asset_report_group_counts, 2, 1, 1)));
        assertEquals(str(R.string.asset_uncategorized), rowTitle(report, str(R.string.asset_report_group_counts, 1, 1, 0)));
        // rowSubtitles returns a list for every row with that title, so each check asks whether
        // the wanted count is among them rather than comparing one value.
        assertTrue(rowSubtitles(report, str(R.string.asset_report_uncategorized)).contains(str(R.string.asset_report_count, 1)));
        assertTrue(rowSubtitles(report, str(R.string.asset_report_missing_location)).contains(str(R.string.asset_report_count, 1)));
        assertTrue(rowSubtitles(report, str(R.string.asset_report_new)).contains(str(R.string.asset_report_count, 3)));

        // The stocked metric is tapped, and the next started screen must be the ledger, with
        // report_dimension "status". Started from that same intent, the ledger shows the filter
        // label and lists only the two stocked cards, not the in-use 笔记本电脑.
        tapMetric(report, R.string.asset_stocked);
        Intent drill = AssetScreens.asked(AssetSelectActivity.class);
        assertEquals("status", drill.getStringExtra("report_dimension"));
        AssetSelectActivity ledger = AppHost.start(AssetSelectActivity.class, drill);
        await(ledger, str(R.string.asset_report_filter, str(R.string.asset_stocked)));
        await(ledger, "台式电脑");
        await(ledger, "办公椅");
        assertFalse(shows(ledger, "笔记本电脑"));
    }

    /** The number a metric cell shows under its label. */
    private static String metric(AssetReportActivity report, int label) {
        ViewGroup cell = metricCell(report, label);
        // Reads the cell's child 1 by position, so the number must sit second in the cell.
        return ((TextView) cell.getChildAt(1)).getText().toString();
    }

    private static void tapMetric(AssetReportActivity report, int label) throws InterruptedException {
        metricCell(report, label).performClick();
        // Idles after the click so the work it posted runs before the caller looks for the started
        // screen.
        AppHost.idle(0);
    }

    private static ViewGroup metricCell(AssetReportActivity report, int label) {
        for (TextView view : AssetScreens.views(AssetScreens.root(report), TextView.class)) {
            // A text counts only if it equals the label exactly and its parent is a group with a
            // click listener, which sets the metric cell apart from other views carrying the same
            // words.
            if (view.getText().toString().equals(str(label)) && view.getParent() instanceof ViewGroup
                    && ((ViewGroup) view.getParent()).hasOnClickListeners()) {
                return (ViewGroup) view.getParent();
            }
        }
        // The first match in depth-first order wins; with none, the test fails naming the label.
        throw new AssertionError("no metric " + str(label));
    }

    /** The title of the list row whose subtitle is the text. */
    private static String rowTitle(AssetReportActivity report, String subtitle) {
        // AssetScreens.text matches by prefix, so the subtitle given must start the wanted row's
        // subtitle and no earlier shown text.
        View text = AssetScreens.text(AssetScreens.root(report), subtitle);
        assertNotNull(subtitle, text);
        ViewGroup row = (ViewGroup) text.getParent();
        // The row is the subtitle's parent; the title is the first child of the row's first child.
        return ((TextView) ((ViewGroup) row.getChildAt(0)).getChildAt(0)).getText().toString();
    }

    /** The subtitles of the list rows with the title. */
    private static List<String> rowSubtitles(AssetReportActivity report, String title) {
        List<String> out = new ArrayList<>();
        for (TextView view : AssetScreens.views(AssetScreens.root(report), TextView.class)) {
            // Unlike rowTitle, the title must match exactly; going up two parents reaches the row
            // that holds the title's group.
            if (view.getText().toString().equals(title) && view.getParent().getParent() instanceof ViewGroup) {
                ViewGroup row = (ViewGroup) view.getParent().getParent();
                // Rows with one child, or with no TextView at child 1, add nothing, so a title
                // with no subtitle yields an empty list.
                if (row.getChildCount() > 1 && row.getChildAt(1) instanceof TextView) {
                    out.add(((TextView) row.getChildAt(1)).getText().toString());
                }
            }
        }
        return out;
    }
}
