package com.renrolio.inoutstock.cloudasset;

import static com.renrolio.inoutstock.cloudasset.CloudAssetScreens.await;
import static com.renrolio.inoutstock.cloudasset.CloudAssetScreens.root;
import static com.renrolio.inoutstock.cloudasset.CloudAssetScreens.str;
import static com.renrolio.inoutstock.cloudasset.CloudAssetScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.renrolio.inoutstock.AppHost;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.ui.asset.AssetReportActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import wmsstub.WmsStubServer;

/** Online: two assets received into stock on the register screen are counted by the server's asset report. */
@RunWith(RobolectricTestRunner.class)
public class CloudAssetReportTest {

    private WmsStubServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    @Test
    public void reportCountsTheRegisteredAssets() throws Exception {
        server = CloudAssetScreens.onlineAssetSession();
        CloudAssetScreens.seed("ZC-2001", "笔记本电脑");
        CloudAssetScreens.seed("ZC-2002", "投影仪");

        AssetReportActivity report = AppHost.start(AssetReportActivity.class);
        await(report, str(R.string.asset_report_overview));
        assertEquals("2", metric(report, R.string.asset_report_total));
        assertEquals("2", metric(report, R.string.asset_stocked));
        assertEquals("0", metric(report, R.string.asset_in_use));
        // Both have no category yet: one group by category, and both counted as new and as registered this month.
        await(report, str(R.string.asset_uncategorized));
        await(report, str(R.string.asset_report_group_counts, 2, 2, 0));
        await(report, str(R.string.asset_report_activity_counts, 2, 2));
        assertTrue(row(report, str(R.string.asset_report_new)).contains(str(R.string.asset_report_count, 2L)));
    }

    /** The number in the overview cell under the label. */
    private static String metric(AssetReportActivity report, int label) {
        TextView title = text(root(report), str(label));
        return ((TextView) ((ViewGroup) title.getParent()).getChildAt(1)).getText().toString();
    }

    /** The texts of the list row whose title is given. */
    private static String row(AssetReportActivity report, String title) {
        StringBuilder all = new StringBuilder();
        ViewGroup row = (ViewGroup) text(root(report), title).getParent().getParent();
        for (TextView view : CloudAssetScreens.views(row, TextView.class)) all.append(view.getText()).append('\n');
        return all.toString();
    }
}
