/*
 * Shows a paged, searchable list of assets, 30 per page, filtered by keyword, category and the
 * report extras of the launching intent, and also by status in picking mode. The intent's action
 * extra switches between browsing, where rows open asset details and the menu offers add and Excel
 * export, and picking, where rows and scans open the register screen for that action. reset()
 * starts again at page 1 and bumps generation. load() fetches the next page in the background and
 * appends rows only if the generation it captured is still current.
 */
package com.renrolio.inoutstock.ui.asset;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.data.model.AssetCard;
import com.renrolio.inoutstock.data.repo.AssetLedgerFilter;
import com.renrolio.inoutstock.ui.UiIconUtils;
import com.renrolio.library.util.MessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AssetListFragment extends Fragment {
    private EditText search; private TextView category; private LinearLayout rows; private Button more;
    /**
     * page is the next page to fetch, loading blocks overlapping fetches, and generation lets
     * reset or expiry discard pages still in flight.
     */
    private AssetUi.Tasks tasks; private long categoryId; private int page = 1, generation; private boolean loading;
    @Override public void onCreate(Bundle state){super.onCreate(state);setHasOptionsMenu(true);}
    /**
     * Add and export are offered only when browsing, not when an action extra puts the screen into
     * picking mode.
     */
    @Override public void onCreateOptionsMenu(Menu m,MenuInflater i){super.onCreateOptionsMenu(m,i);if(!requireActivity().getIntent().hasExtra("action")){m.add(0,R.id.asset_excel_export_action,1,R.string.asset_excel_export).setIcon(UiIconUtils.whiteIcon(requireContext(),R.drawable.ic_wms_outbound)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);}if(!requireActivity().getIntent().hasExtra("action"))m.add(0,R.id.asset_add_action,0,R.string.asset_add).setIcon(UiIconUtils.whiteIcon(requireContext(),R.drawable.ic_wms_add)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);}

    /**
     * Visibility follows the register and export permissions, and the items are disabled once
     * tasks is no longer current. load() calls invalidateOptionsMenu after each page, so this is
     * evaluated again.
     */
    @Override public void onPrepareOptionsMenu(Menu m){super.onPrepareOptionsMenu(m);if(tasks==null)return;MenuItem add=m.findItem(R.id.asset_add_action);MenuItem export=m.findItem(R.id.asset_excel_export_action);if(add!=null)add.setVisible(AssetData.permitted(requireContext(),"asset.register")).setEnabled(tasks.current());if(export!=null)export.setVisible(AssetData.permitted(requireContext(),"asset.export")).setEnabled(tasks.current());}
    /**
     * Export forwards every extra of the launching intent, so report filters carry over, plus the
     * current keyword and category.
     */
    @Override public boolean onOptionsItemSelected(MenuItem i){if(tasks==null||!tasks.current()){expired();return true;}if(i.getItemId()==R.id.asset_add_action){create();return true;}if(i.getItemId()==R.id.asset_excel_export_action){Intent it=new Intent(requireContext(),AssetExcelActivity.class);it.putExtras(requireActivity().getIntent());it.putExtra("export",true).putExtra("keyword",AssetUi.value(search)).putExtra("category",categoryId);startActivity(it);return true;}return super.onOptionsItemSelected(i);}

    /**
     * Choosing item index 1 (receipt) sets receipt true; index 0 registers a new asset.
     */
    private void create(){new MaterialAlertDialogBuilder(requireContext()).setTitle(R.string.asset_add).setItems(new String[]{getString(R.string.asset_register),getString(R.string.asset_receipt)},(d,w)-> startActivity(new Intent(requireContext(),AssetRegisterActivity.class).putExtra("receipt",w==1))).show();}

    /**
     * A report title extra adds a header line. The category picker is hidden when the report
     * already filters by category or missing category, and a restored state brings back the chosen
     * category id. The list's scroll view takes all remaining height through weight 1, which
     * leaves the more-data button below it.
     */
    @Override public View onCreateView(LayoutInflater f, ViewGroup p, Bundle s){tasks=new AssetUi.Tasks(requireContext()); LinearLayout c=AssetUi.column(requireContext());String reportTitle=requireActivity().getIntent().getStringExtra("report_title");if(reportTitle!=null&&!reportTitle.isEmpty()){AssetUi.text(c,getString(R.string.asset_report_filter,reportTitle),true).setTextSize(14f);}search=AssetUi.field(c,R.string.asset_search,"");search.setText(requireActivity().getIntent().getStringExtra("keyword"));search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);search.setOnEditorActionListener((v,a,e)->{reset();return true;}); if(s!=null)categoryId=s.getLong("category");category=AssetUi.text(c,getString(R.string.asset_all_categories),false);AssetUi.selection(category);String reportDimension=requireActivity().getIntent().getStringExtra("report_dimension");if("category".equals(reportDimension)||"missing_category".equals(reportDimension))category.setVisibility(View.GONE);category.setOnClickListener(v->startActivityForResult(new Intent(requireContext(),AssetCategoryActivity.class).putExtra("pick",true).putExtra("filter",true),40));ScrollView sv=new ScrollView(requireContext());rows=AssetUi.listBody(AssetUi.column(requireContext()));sv.addView(rows);c.addView(sv,new LinearLayout.LayoutParams(-1,0,1));more=AssetUi.button(c,R.string.asset_more_data,this::load);return c; }

    /**
     * The label is reset for category 0 or renamed from stored data; if a non-zero id has no
     * stored name, the previous label is kept. Every resume reloads from page 1.
     */
    @Override public void onResume(){super.onResume();if(tasks==null)return;if(!tasks.current()){expired();return;}String saved=AssetData.categoryName(requireContext(),categoryId);if(categoryId==0L||!saved.isEmpty())category.setText(categoryId==0L?getString(R.string.asset_all_categories):saved);reset();}

    /**
     * Request 40 with RESULT_OK (-1) sets the filter, and id 0 from the picker means all
     * categories. The list itself reloads in the onResume that follows.
     */
    @Override public void onActivityResult(int r,int c,Intent d){super.onActivityResult(r,c,d);if(r==40&&c==-1&&d!=null){categoryId=d.getLongExtra("id",0);category.setText(categoryId==0?getString(R.string.asset_all_categories):d.getStringExtra("name"));}}
    @Override public void onSaveInstanceState(Bundle s){super.onSaveInstanceState(s);s.putLong("category",categoryId);}

    /**
     * Setting loading to false lets load run even while an older fetch is pending; that fetch's
     * result is then discarded by the generation check.
     */
    private void reset(){page=1; generation++; loading=false; rows.removeAllViews(); load();}
    /**
     * The status filter comes from action: none gives all statuses, issue needs in_stock, return
     * and offline transfer need in_use, and online transfer uses none. A full page of 30 keeps the
     * more button visible, while a shorter page hides it. page advances only on success, so after
     * an error the button shows again and retries the same page. An empty first page shows a
     * notice, plus an add button when browsing.
     */
    private void load(){if(loading||!isAdded())return;loading=true;more.setEnabled(false);int p=page,g=generation;long cat=categoryId;String key=AssetUi.value(search);Context app=requireContext();String action=requireActivity().getIntent().getStringExtra("action");AssetLedgerFilter filter=reportFilter();tasks.run(()->{String status=action==null?"":("issue".equals(action)?"in_stock":(!AssetData.online(app)||!"transfer".equals(action)?"in_use":""));AssetData.prepare(app);return AssetData.list(app,key,p,30,status,cat,filter,action==null?"":action);},l->{if(!isAdded()||g!=generation||getView()==null)return;loading=false;more.setEnabled(true);more.setVisibility(l.size()==30?View.VISIBLE:View.GONE);page++;requireActivity().invalidateOptionsMenu();if(p==1&&l.isEmpty()){AssetUi.text(rows,getString(R.string.asset_empty),false);if(action==null)AssetUi.button(rows,R.string.asset_add,this::create);}
  // The location goes on a second line only when it is set, and the row flag is true for in-stock
  // assets. Taps re-check tasks.current() before opening anything.
  for(AssetCard card:l)AssetUi.listRow(rows,card.name,card.assetNo+(card.location==null||card.location.isEmpty()?"":"\n"+getString(R.string.asset_location)+": "+card.location),AssetUi.status(app,card.status),"in_stock".equals(card.status),()->{if(!tasks.current()){expired();return;}if(action==null)AssetUi.open(app,card.id);else startActivity(new Intent(app,AssetRegisterActivity.class).putExtra("id",card.id).putExtra("action",action));});},e->{if(!isAdded()||getView()==null||g!=generation)return;loading=false;more.setEnabled(true);more.setVisibility(View.VISIBLE);AssetUi.error(app,e);},this::expired);}
    /**
     * Missing since and until extras default to 0.
     */
    private AssetLedgerFilter reportFilter(){Intent intent=requireActivity().getIntent();return new AssetLedgerFilter(intent.getStringExtra("report_dimension"),intent.getStringExtra("report_value"),intent.getLongExtra("report_since",0),intent.getLongExtra("report_until",0));}

    @Override public void onStart(){super.onStart();EventBus.getDefault().register(this);}
    @Override public void onStop(){EventBus.getDefault().unregister(this);super.onStop();}
    /**
     * Invalidates pending pages, replaces the list with a session-changed notice and hides the
     * more button.
     */
    private void expired(){generation++;loading=false;if(rows!=null){rows.removeAllViews();AssetUi.text(rows,getString(R.string.ac_session_changed),false);}if(more!=null)more.setVisibility(View.GONE);}
    @Override public void onDestroyView(){generation++;if(tasks!=null)tasks.close();rows=null;super.onDestroyView();}
    /**
     * Follows the same routing as list taps: a scanned asset opens its details when browsing, or
     * the register screen for the action when picking.
     */
    @Subscribe(threadMode = ThreadMode.MAIN) public void onScan(MessageEvent e){if(!isResumed()||!tasks.current()||!requireActivity().hasWindowFocus()||e.getMsgCode()!=17||e.getEventObj()==null)return;AssetUi.scan(requireContext(),String.valueOf(e.getEventObj()),card->{String action=requireActivity().getIntent().getStringExtra("action");if(action==null)AssetUi.open(requireContext(),card.id);else startActivity(new Intent(requireContext(),AssetRegisterActivity.class).putExtra("id",card.id).putExtra("action",action));});}
}
