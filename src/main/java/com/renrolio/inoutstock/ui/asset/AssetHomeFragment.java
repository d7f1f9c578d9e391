/*
 * Builds the asset home screen: three count cards and a three-column grid of action tiles, all
 * inside a scroll view. In a local standalone session the tiles are fixed and built once, in
 * onCreateView. In an online session each onResume clears the screen, prepares data in the
 * background, rebuilds the tiles from permissions and then loads the counts. A generation counter
 * is bumped on every refresh, expiry and view teardown, so late background results drop
 * themselves. current() compares the session type with the mode captured at creation, and a
 * mismatch replaces the whole view with a session-changed message.
 */
package com.renrolio.inoutstock.ui.asset;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;

import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.sync.SyncPrefs;
import com.renrolio.inoutstock.ui.cloudasset.CloudAssetActivity;
import com.renrolio.library.util.MessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AssetHomeFragment extends Fragment {
    private GridLayout grid;
    private LinearLayout summary;
    /**
     * The three count views, in card order ledger, stocked, in use. The field is null once
     * expired() or onDestroyView has run, and refresh() and the callbacks use that as a stop
     * signal.
     */
    private TextView[] totals;
    private AssetUi.Tasks tasks;
    private LinearLayout menuState;
    /**
     * Incremented on each refresh and on expiry or teardown; each background call captures its
     * value as take and applies its result only if it still matches. Example: refresh captures 5,
     * the user leaves and returns so refresh captures 6, and the late result for 5 is ignored.
     */
    private int generation;
    /**
     * Session mode captured once per view; current() later checks that the same mode still holds.
     */
    private boolean online;

    @Override public View onCreateView(LayoutInflater f, ViewGroup p, Bundle s) {
        tasks=new AssetUi.Tasks(requireContext());
        online = SyncPrefs.isOnlineAssetSession(requireContext());
        ScrollView scroll=new ScrollView(requireContext());
        LinearLayout c=AssetUi.column(requireContext()); scroll.addView(c);
        summary = new LinearLayout(requireContext()); summary.setOrientation(LinearLayout.HORIZONTAL);
        int[] ids={R.string.asset_ledger_title,R.string.asset_stocked,R.string.asset_in_use}; totals=new TextView[3];
        // Each card opens the asset list filtered by its index j: 0 passes an empty dimension and
        // value (the whole ledger), 1 passes status/in_stock and 2 passes status/in_use, with the
        // card label as the report title. j copies i because the lambda needs an effectively final
        // value. The counts auto-size from 24sp down to 12sp so large numbers stay on one line.
        for(int i=0;i<3;i++){int j=i;LinearLayout card=AssetUi.column(requireContext());card.setGravity(Gravity.CENTER);card.setPadding(AssetUi.dp(requireContext(),4),0,AssetUi.dp(requireContext(),4),0);card.setBackgroundResource(R.drawable.wms_bg_card);TextView label=AssetUi.text(card,getString(ids[i]),false);label.setGravity(Gravity.CENTER);label.setTextSize(13f);label.setTextColor(0xFF697782);totals[i]=AssetUi.text(card,"0",true);totals[i].setGravity(Gravity.CENTER);totals[i].setTextSize(24f);totals[i].setTextColor(0xFF1976D2);totals[i].setMaxLines(1);TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(totals[i],12,24,1,TypedValue.COMPLEX_UNIT_SP);LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(0,AssetUi.dp(requireContext(),104),1f);cp.setMargins(AssetUi.dp(requireContext(),4),AssetUi.dp(requireContext(),4),AssetUi.dp(requireContext(),4),AssetUi.dp(requireContext(),4));summary.addView(card,cp);card.setOnClickListener(v->{if(!current()){expired();return;}startActivity(new Intent(requireContext(),AssetSelectActivity.class).putExtra("report_dimension",j==0?"":"status").putExtra("report_value",j==1?"in_stock":(j==2?"in_use":"")).putExtra("report_title",getString(ids[j])));});card.setFocusable(true);}
        c.addView(summary,new LinearLayout.LayoutParams(-1,-2)); AssetUi.section(c,R.string.asset_business_section);
        // menuState holds the loading, empty and error messages above the grid, so those can be
        // swapped without touching the tiles.
        menuState=AssetUi.column(requireContext());menuState.setPadding(0,0,0,0);c.addView(menuState);grid=new GridLayout(requireContext()); grid.setColumnCount(3); c.addView(grid,new LinearLayout.LayoutParams(-1,-2));
        // Local tiles need no permission check and are built only here; online tiles are built
        // later by onlineMenu, after the data is prepared. When neither session type holds, the
        // grid stays empty and the first refresh finds current() false.
        if(!online&&SyncPrefs.isLocalStandaloneSession(requireContext()))localMenu();
        return scroll;
    }

    private void localMenu() {
        tool(grid, R.string.asset_register, R.drawable.ic_wms_add, () -> open(false));
        tool(grid, R.string.asset_receipt, R.drawable.ic_wms_inbound, () -> open(true));
        tool(grid, R.string.asset_issue, R.drawable.ic_wms_outbound, () -> ledger("issue"));
        tool(grid, R.string.asset_return, R.drawable.ic_wms_warehouse, () -> ledger("return"));
        tool(grid, R.string.asset_transfer, R.drawable.ic_wms_swap, () -> ledger("transfer"));
        tool(grid, R.string.asset_check_title, R.drawable.ic_wms_inventory_check, () -> startActivity(new Intent(requireContext(), AssetCheckActivity.class)));
        tool(grid, R.string.asset_scan_title, R.drawable.ic_wms_scan, () -> startActivity(new Intent(requireContext(), AssetScanActivity.class)));
        tool(grid, R.string.asset_ledger_title, R.drawable.ic_wms_inventory_list, () -> startActivity(new Intent(requireContext(), AssetSelectActivity.class)));
        tool(grid, R.string.asset_reports, R.drawable.ic_asset_report, () -> startActivity(new Intent(requireContext(), AssetReportActivity.class)));
    }

    private void onlineMenu() {
        // Clears earlier tiles and messages first, since this runs again on every online refresh.
        grid.removeAllViews(); menuState.removeAllViews(); Context app=requireContext();
        // Without asset.view every tile below is skipped, the summary is hidden and only the
        // no-actions message remains.
        boolean view=AssetData.permitted(app,"asset.view"); summary.setVisibility(view?View.VISIBLE:View.GONE);
        if(view&&AssetData.permitted(app,"asset.register")){tool(grid,R.string.asset_register,R.drawable.ic_wms_add,()->open(false));tool(grid,R.string.asset_receipt,R.drawable.ic_wms_inbound,()->open(true));}
        // Each of issue, return and transfer gets a tile if the user has the general asset.apply
        // permission or that action's own asset.<action>.apply permission.
        if(view)for(String t:new String[]{"issue","return","transfer"})if(AssetData.permitted(app,"asset.apply")||AssetData.permitted(app,"asset."+t+".apply"))tool(grid,AssetUi.actionLabel(t),"issue".equals(t)?R.drawable.ic_wms_outbound:("return".equals(t)?R.drawable.ic_wms_warehouse:R.drawable.ic_wms_swap),()->ledger(t));
        if(view&&AssetData.permitted(app,"asset.check.view"))tool(grid,R.string.asset_check_title,R.drawable.ic_wms_inventory_check,()->startActivity(new Intent(app,AssetCheckActivity.class)));
        if(view)tool(grid,R.string.asset_scan_title,R.drawable.ic_wms_scan,()->startActivity(new Intent(app,AssetScanActivity.class)));
        if(view)tool(grid,R.string.asset_ledger_title,R.drawable.ic_wms_inventory_list,()->startActivity(new Intent(app,AssetSelectActivity.class)));
        if(view)tool(grid,R.string.asset_reports,R.drawable.ic_asset_report,()->startActivity(new Intent(app,AssetReportActivity.class)));
        // The requests tile appears when any one of eleven apply permissions is granted, either
        // the general one or an action-specific one.
        if(view&&(AssetData.permitted(app,"asset.apply")||AssetData.permitted(app,"asset.issue.apply")||AssetData.permitted(app,"asset.return.apply")||AssetData.permitted(app,"asset.borrow.apply")||AssetData.permitted(app,"asset.loan_return.apply")||AssetData.permitted(app,"asset.extend.apply")||AssetData.permitted(app,"asset.transfer.apply")||AssetData.permitted(app,"asset.repair_open.apply")||AssetData.permitted(app,"asset.repair_close.apply")||AssetData.permitted(app,"asset.retire.apply")||AssetData.permitted(app,"asset.lost.apply")))tool(grid,R.string.menu_asset_requests,R.drawable.ic_wms_add,()->startActivity(new Intent(app,CloudAssetActivity.class)));
        if(view)tool(grid,R.string.ac_documents,R.drawable.ic_wms_inventory_list,()->startActivity(new Intent(app,CloudAssetActivity.class).putExtra("asset_documents",true)));
        // An empty grid means no permission matched, so a message takes the place of the tiles.
        if(grid.getChildCount()==0)AssetUi.text(menuState,getString(R.string.menu_no_actions),false);
    }

    @Override public void onResume(){super.onResume(); refresh();}

    /**
     * The counts show "-" until new numbers arrive. Online, the menu and summary are cleared and a
     * loading message is shown while AssetData.prepare runs in the background. Its success handler
     * rebuilds the tiles and loads the counts only with asset.view, so otherwise the summary stays
     * hidden. Offline goes straight to the counts. Every handler first checks that the fragment is
     * attached, totals is set and take still equals generation.
     */
    private void refresh(){ if(totals==null)return; if(!current()){expired();return;} final int take=++generation; Context app=requireContext().getApplicationContext(); for(TextView t:totals)t.setText("-"); if(online){grid.removeAllViews();summary.setVisibility(View.GONE);menuState.removeAllViews();AssetUi.text(menuState,getString(R.string.ac_loading),false);tasks.run(()->{AssetData.prepare(app);return true;},ignored->{if(!isAdded()||totals==null||take!=generation)return;onlineMenu();if(AssetData.permitted(app,"asset.view"))loadSummary(app,take);},e->showError(take),this::expired);}else loadSummary(app,take);}
    /**
     * Writes n[i] into card i in order; stale or detached results are dropped by the same check as
     * in refresh.
     */
    private void loadSummary(Context app,int take){tasks.run(()->AssetData.summary(app),n->{if(!isAdded()||totals==null||take!=generation)return;for(int i=0;i<totals.length;i++)totals[i].setText(String.valueOf(n[i]));},e->showError(take),this::expired);}
    /**
     * Shows the failure message with a retry row that calls refresh again; a failure from an older
     * generation is ignored.
     */
    private void showError(int take){if(!isAdded()||menuState==null||take!=generation)return;menuState.removeAllViews();AssetUi.text(menuState,getString(R.string.menu_load_failed),false);AssetUi.row(menuState,R.string.ac_retry,this::refresh);}

    /**
     * False once tasks is closed, when tasks reports itself not current, or when the session type
     * no longer matches the one captured in onCreateView.
     */
    private boolean current(){return tasks!=null&&tasks.current()&&(online?SyncPrefs.isOnlineAssetSession(requireContext()):SyncPrefs.isLocalStandaloneSession(requireContext()));}

    /**
     * Bumps generation so pending results are ignored and replaces every child of the root view
     * with a session-changed notice. It also nulls totals, so later refresh calls return at once.
     */
    private void expired() {
        generation++;
        if (getView() instanceof ViewGroup) {
            ViewGroup root = (ViewGroup) getView(); root.removeAllViews();
            LinearLayout message = AssetUi.column(requireContext()); root.addView(message);
            AssetUi.text(message, getString(R.string.ac_session_changed), false);
        }
        totals = null;
    }

    /**
     * Bumps generation and drops the view references before closing tasks, so a result arriving
     * after teardown fails the totals or generation check.
     */
    @Override public void onDestroyView(){generation++;totals=null;grid=null;menuState=null;summary=null;if(tasks!=null)tasks.close();tasks=null;super.onDestroyView();}

    /**
     * Adds one tile to the grid: a blue-tinted icon over a label of up to two lines, in an
     * equal-weight column so three tiles share a row. The click re-checks current() at tap time,
     * so a tile built for an old session shows the expiry notice instead of running its action.
     */
    private void tool(GridLayout g, int label, int icon, Runnable action) {
        LinearLayout t=AssetUi.column(requireContext());t.setGravity(Gravity.CENTER);t.setPadding(AssetUi.dp(requireContext(),4),AssetUi.dp(requireContext(),8),AssetUi.dp(requireContext(),4),AssetUi.dp(requireContext(),8));t.setBackgroundResource(R.drawable.bg_selectable);
        ImageView img=new ImageView(requireContext());img.setImageResource(icon);img.setColorFilter(0xFF1976D2);t.addView(img,new LinearLayout.LayoutParams(AssetUi.dp(requireContext(),28),AssetUi.dp(requireContext(),28)));
        TextView txt=AssetUi.text(t,getString(label),false);txt.setGravity(Gravity.CENTER);txt.setTextSize(13f);txt.setMaxLines(2);
        GridLayout.LayoutParams lp=new GridLayout.LayoutParams();lp.width=0;lp.height=AssetUi.dp(requireContext(),104);lp.columnSpec=GridLayout.spec(GridLayout.UNDEFINED,1f);int m=AssetUi.dp(requireContext(),5);lp.setMargins(m,m,m,m);
        g.addView(t,lp);t.setOnClickListener(v->{if(current())action.run();else expired();});t.setFocusable(true);t.setContentDescription(getString(label));
    }
    /**
     * receipt true opens the register screen in receipt mode; ledger() below opens the asset list
     * in picking mode for the given action.
     */
    private void open(boolean receipt) { startActivity(new Intent(requireContext(), AssetRegisterActivity.class).putExtra("receipt", receipt)); }
    private void ledger(String action) { startActivity(new Intent(requireContext(), AssetSelectActivity.class).putExtra("action", action)); }

    /**
     * Registered only between onStart and onStop, so no scan is delivered while the fragment is
     * stopped.
     */
    @Override public void onStart(){super.onStart();EventBus.getDefault().register(this);}
    @Override public void onStop(){EventBus.getDefault().unregister(this);super.onStop();}
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScan(MessageEvent e) {
        // Online users also need asset.view before a scan is acted on.
        if (!isResumed() || !current() || (online && !AssetData.permitted(requireContext(), "asset.view"))) return;
        // Only code 17 events that carry a payload are treated as scans, and only while this
        // activity's window has focus, so no scan is handled while a dialog or another window
        // holds focus.
        if (requireActivity().hasWindowFocus() && e.getEventObj() != null && e.getMsgCode() == 17)
            AssetUi.scan(requireContext(), String.valueOf(e.getEventObj()));
    }
}
