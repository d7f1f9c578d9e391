/*
 * Shows trading partners in a paged, searchable list and lets the user add, edit and delete them.
 * Each operation works against the local TradingPartnerRepo or the online WmsOnlineService, chosen
 * by WmsOnlineService.isOnlineMode at call time. Every fresh query goes through performSearch,
 * which resets paging and bumps queryGeneration. loadPage then fetches one page and passes it to
 * applyPageData, which fills PartnerAdapter and settles the page, loading and noMore fields.
 * Scrolling near the end requests the next page through loadMore, and every save and delete that
 * succeeds calls performSearch so the list is read again from page 1. The EventBus subscription is
 * live only between onStart and onStop.
 */
package com.renrolio.inoutstock.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.data.model.TradingPartner;
import com.renrolio.inoutstock.data.repo.TradingPartnerRepo;
import com.renrolio.inoutstock.sync.net.WmsOnlineService;
import com.renrolio.inoutstock.utils.DeleteAuthGuard;
import com.renrolio.library.util.MessageEvent;
import com.xuexiang.xutil.tip.ToastUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TradingPartnerManageActivity extends AppCompatActivity {

    /**
     * Rows per request, used by both the local and the online page queries. A page shorter than
     * this marks the end of the list.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * Item ids for the two toolbar entries added in code, matched in the menu click listener.
     */
    private static final int MENU_SEARCH = 9201;
    private static final int MENU_ADD = 9202;
    /**
     * Canonical type values stored on a TradingPartner. Their order (customer, supplier, other)
     * matches the spinner positions 0, 1 and 2 used by resolveTypeSelection and resolveTypeValue.
     */
    private static final String TYPE_CUSTOMER = "customer";
    private static final String TYPE_SUPPLIER = "supplier";
    private static final String TYPE_OTHER = "other";

    private ImageButton btnAdd;
    private ImageButton btnClear;
    private ImageButton btnSearch;
    private EditText etKeyword;

    private RecyclerView recyclerView;
    private View emptyView;
    private SwipeRefreshLayout swipeRefreshLayout;

    private PartnerAdapter adapter;
    /**
     * One-based number of the last page requested. loadMore advances it before loading, and
     * applyPageData moves it back when a load-more page comes back empty.
     */
    private int page = 1;
    /**
     * True while a page request is outstanding; loadPage and loadMore refuse to start another
     * while it is set, and only applyPageData or a reset clears it.
     */
    private boolean loading = false;
    /**
     * Set once a page returns fewer than PAGE_SIZE rows, which stops further scroll-triggered
     * loads until the next performSearch.
     */
    private boolean noMore = false;
    /**
     * Counter captured by each online request; a result is applied only if the counter still has
     * the same value when it returns.
     */
    private int queryGeneration = 0;
    /**
     * Records in onStop whether a load was still running, so onStart can issue it again.
     */
    private boolean reloadOnStart = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trading_partner_manage);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.partner_manage_title);
        }
        toolbar.setNavigationOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());
        // The toolbar menu is cleared and rebuilt here, so search always shows as an action icon
        // while add stays in the overflow menu.
        toolbar.getMenu().clear();
        MenuItem searchItem = toolbar.getMenu().add(0, MENU_SEARCH, 0, R.string.search);
        searchItem.setIcon(UiIconUtils.whiteIcon(this, R.drawable.ic_wms_search));
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItem addItem = toolbar.getMenu().add(0, MENU_ADD, 1, R.string.add);
        addItem.setIcon(R.drawable.ic_wms_add);
        addItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == MENU_SEARCH) {
                showKeywordSearch();
                return true;
            }
            if (item.getItemId() == MENU_ADD) {
                showAddDialog();
                return true;
            }
            return false;
        });

        etKeyword = findViewById(R.id.et_keyword);
        btnClear = findViewById(R.id.btn_clear);
        btnSearch = findViewById(R.id.btn_search);
        btnAdd = findViewById(R.id.btn_add);
        View searchPanel = findViewById(R.id.search_panel);
        // The search panel is forced visible whenever the layout contains it.
        if (searchPanel != null) searchPanel.setVisibility(View.VISIBLE);
        recyclerView = findViewById(R.id.recycler);
        emptyView = findViewById(R.id.empty_view);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PartnerAdapter(new ArrayList<>());
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls count, and nothing is requested while a page is in flight
                // or the end has been reached.
                if (dy <= 0 || loading || noMore) return;
                LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (lm == null) return;
                int lastVisible = lm.findLastVisibleItemPosition();
                // Loading starts when the last visible row is within the final four rows. With 20
                // items the trigger index is 16; with 3 items it clamps to 0, so any downward
                // scroll asks for more.
                int triggerIndex = Math.max(0, adapter.getItemCount() - 4);
                if (lastVisible >= triggerIndex) {
                    loadMore();
                }
            }
        });

        // Edit and delete buttons in each row call back here with the bound TradingPartner object,
        // the same instance held in the adapter's list.
        adapter.setRowActionListener(new PartnerAdapter.RowActionListener() {
            @Override
            public void onEdit(TradingPartner tp) {
                showEditDialog(tp);
            }

            @Override
            public void onDelete(TradingPartner tp) {
                confirmDelete(tp);
            }
        });

        btnClear.setOnClickListener(v -> etKeyword.setText(""));
        btnSearch.setOnClickListener(v -> performSearch());
        btnAdd.setOnClickListener(v -> showAddDialog());

        etKeyword.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                performSearch();
                return true;
            }
            return false;
        });

        etKeyword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button is shown only while the keyword field has text.
                btnClear.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        if (swipeRefreshLayout != null) {
            // Pull-to-refresh asks the online service first and reloads through performSearch only
            // if that succeeds.
            swipeRefreshLayout.setOnRefreshListener(() -> refreshFromServer(true));
        }

        // The first load runs as soon as views are wired, using an empty keyword.
        performSearch();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration is guarded because onStart can run again after onStop. Registering the same
        // subscriber twice would make EventBus throw.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        if (reloadOnStart) {
            reloadOnStart = false;
            // loading must be cleared by hand, because the request cut off in onStop was dropped
            // by the generation check and never reached applyPageData. If page is still 1 the list
            // is reset; otherwise the pending load-more page is appended.
            loading = false;
            loadPage(page <= 1);
        }
    }

    @Override
    protected void onStop() {
        // Bumping the generation means any page still loading in the background is dropped when it
        // returns after the screen has stopped; that page is requested again on the next start.
        queryGeneration++;
        reloadOnStart = loading;
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Only events with code 17 and a non-null payload are handled, and they arrive on the main
        // thread because of ThreadMode.MAIN.
        if (event == null || event.getMsgCode() != 17 || event.getEventObj() == null) {
            return;
        }
        // The payload is turned into trimmed text and used as the search keyword. The caret goes
        // to the end of the field, and a fresh search runs.
        String report = String.valueOf(event.getEventObj()).trim();
        if (TextUtils.isEmpty(report) || etKeyword == null) {
            return;
        }
        etKeyword.setText(report);
        etKeyword.setSelection(report.length());
        performSearch();
    }

    private void performSearch() {
        // Bumping the generation before clearing loading means a request still in flight is
        // ignored when it returns, while the new first-page load can start at once.
        queryGeneration++;
        loading = false;
        page = 1;
        noMore = false;
        loadPage(true);
    }

    private void showKeywordSearch() {
        // The dialog is prefilled with the current keyword. Its result is written back to the
        // field, so currentKeyword returns it to loadPage.
        SearchDialogHelper.show(this, getString(R.string.search), getString(R.string.partner_manage_hint_keyword), currentKeyword(), keyword -> {
            etKeyword.setText(keyword);
            performSearch();
        });
    }

    private void loadMore() {
        if (loading || noMore) return;
        // The page number moves ahead before the request. If the page comes back empty,
        // applyPageData moves it back.
        page++;
        loadPage(false);
    }

    private void loadPage(boolean reset) {
        if (loading) return;
        loading = true;
        // Generation, page and keyword are captured now, so later changes to the field or to
        // paging do not alter this request.
        final int requestGeneration = queryGeneration;
        final int requestPage = page;
        final String keyword = currentKeyword();
        // Offline, the page is read from the repository on the calling thread and applied at once,
        // without the generation check that online results go through.
        if (!WmsOnlineService.isOnlineMode(this)) {
            List<TradingPartner> localRows = loadLocalPage(keyword, requestPage);
            applyPageData(reset, requestPage, localRows, false);
            return;
        }
        new Thread(() -> {
            List<TradingPartner> result;
            boolean failed = false;
            try {
                // Any exception becomes an empty list with failed set, so applyPageData still runs
                // and releases the loading flag.
                result = WmsOnlineService.queryTradingPartners(this, keyword, "", null, requestPage, PAGE_SIZE);
            } catch (Exception e) {
                result = new ArrayList<>();
                failed = true;
            }
            List<TradingPartner> finalResult = result;
            boolean finalFailed = failed;
            runOnUiThread(() -> {
                // Drop results of a query that has since been superseded
                if (requestGeneration != queryGeneration || isFinishing() || isDestroyed()) return;
                applyPageData(reset, requestPage, finalResult, finalFailed);
            });
        }).start();
    }

    private void refreshFromServer(boolean showResult) {
        if (!WmsOnlineService.isOnlineMode(this)) {
            if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
            return;
        }
        new Thread(() -> {
            try {
                // One online query for page 1 with a size of 50, the larger of PAGE_SIZE and 50.
                // Its rows are not used here; on success performSearch reloads the visible list,
                // and any exception goes to the failure branch.
                WmsOnlineService.queryTradingPartners(this, currentKeyword(), "", null, 1, Math.max(PAGE_SIZE, 50));
                runOnUiThread(() -> {
                    if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
                    performSearch();
                    if (showResult) {
                        ToastUtils.toast(getString(R.string.partner_manage_refresh_success));
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
                    // showResult decides whether the user sees a toast; the spinner is stopped in
                    // either case.
                    if (showResult) {
                        ToastUtils.toast(getString(R.string.partner_manage_refresh_failed, safeMessage(e)));
                    }
                });
            }
        }).start();
    }

    private List<TradingPartner> loadLocalPage(String keyword, int pageNo) {
        return TradingPartnerRepo.queryPaged(keyword, pageNo, PAGE_SIZE);
    }

    private void applyPageData(boolean reset, int requestPage, List<TradingPartner> result, boolean failed) {
        // A null result is treated as an empty page, so the adapter and the size checks below
        // never see null.
        List<TradingPartner> normalized = result != null ? result : new ArrayList<>();
        if (reset) {
            // A reset replaces the whole list, while a load-more page is added after the existing
            // rows.
            adapter.submit(normalized);
        } else {
            adapter.append(normalized);
        }
        // The failure toast is shown for both a fresh query and a failed load-more.
        if (failed) {
            ToastUtils.toast("数据加载失败，请检查网络或权限");
        }
        // A full page of 20 leaves noMore false, and a page of 7 sets it true. A failed load never
        // sets it, so scrolling can try again.
        noMore = !failed && normalized.size() < PAGE_SIZE;
        // An empty load-more page rolls the counter back so the next attempt asks for the same
        // page again. For example, requestPage 3 sets page back to 2, and page never goes below 1.
        // A failed load-more arrives here as an empty list, so it also rolls back the page but
        // leaves noMore false and skips the no-more toast.
        if (!reset && normalized.isEmpty()) {
            page = Math.max(1, requestPage - 1);
            if (!failed) ToastUtils.toast(getString(R.string.list_no_more));
        }
        // The empty view and the list swap visibility based on the adapter's total count, not on
        // the size of this page.
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(adapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
        // Cleared last, after all state is updated, so a scroll event fired by the adapter change
        // cannot start a new load in the middle of this one.
        loading = false;
    }

    private void showAddDialog() {
        showPartnerDialog(null);
    }

    private void showEditDialog(TradingPartner partner) {
        showPartnerDialog(partner);
    }

    /**
     * A null source means add; otherwise the dialog edits that partner. Field values are trimmed
     * when read on save, and an unknown stored type shows as the third spinner entry.
     */
    private void showPartnerDialog(@Nullable TradingPartner source) {
        View content = LayoutInflater.from(this).inflate(R.layout.dialog_trading_partner_edit, null, false);
        EditText etCode = content.findViewById(R.id.et_code);
        EditText etName = content.findViewById(R.id.et_name);
        Spinner spType = content.findViewById(R.id.sp_type);
        EditText etContact = content.findViewById(R.id.et_contact);
        EditText etPhone = content.findViewById(R.id.et_phone);
        EditText etAddress = content.findViewById(R.id.et_address);
        EditText etRemark = content.findViewById(R.id.et_remark);
        SwitchCompat swEnabled = content.findViewById(R.id.sw_enabled);

        ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item,
                Arrays.asList(
                        getString(R.string.partner_manage_type_customer),
                        getString(R.string.partner_manage_type_supplier),
                        getString(R.string.partner_manage_type_other)
                ));
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spType.setAdapter(typeAdapter);

        if (source != null) {
            etCode.setText(safe(source.getCode()));
            etName.setText(safe(source.getName()));
            spType.setSelection(resolveTypeSelection(source.getType()));
            etContact.setText(safe(source.getContact()));
            etPhone.setText(safe(source.getPhone()));
            etAddress.setText(safe(source.getAddress()));
            etRemark.setText(safe(source.getRemark()));
            // Any nonzero enabled value counts as enabled.
            swEnabled.setChecked(source.getEnabled() != 0);
        } else {
            // A new partner starts as type other and enabled.
            spType.setSelection(resolveTypeSelection(TYPE_OTHER));
            swEnabled.setChecked(true);
        }

        new MaterialAlertDialogBuilder(this)
                .setTitle(source == null ? R.string.partner_manage_add_title : R.string.partner_manage_edit_title)
                .setView(content)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.save, (d, w) -> savePartner(
                        source,
                        text(etCode),
                        text(etName),
                        resolveTypeValue(spType.getSelectedItemPosition()),
                        text(etContact),
                        text(etPhone),
                        text(etAddress),
                        text(etRemark),
                        swEnabled.isChecked()))
                .show();
    }

    private void savePartner(@Nullable TradingPartner source,
                             String code,
                             String name,
                             String type,
                             String contact,
                             String phone,
                             String address,
                             String remark,
                             boolean enabled) {
        // A blank name stops the save before anything is changed, because text() trims, so spaces
        // alone count as blank. The dialog has already closed at this point.
        if (TextUtils.isEmpty(name)) {
            ToastUtils.toast(getString(R.string.partner_manage_name_required));
            return;
        }
        // When editing, the fields are written onto the source object itself, which is also the
        // row instance in the adapter's list. It is changed even if the save below fails, and the
        // list is then reloaded.
        TradingPartner target = source != null ? source : new TradingPartner();
        target.setCode(code);
        target.setName(name);
        target.setType(normalizeType(type));
        target.setContact(contact);
        target.setPhone(phone);
        target.setAddress(address);
        target.setRemark(remark);
        target.setEnabled(enabled ? 1 : 0);
        // The deleted flag always mirrors enabled, so disabling a partner also marks it deleted,
        // and enabling it clears that mark.
        target.setDeleted(enabled ? 0 : 1);
        target.setUpdatedAt(System.currentTimeMillis());

        // Offline saves run on the UI thread through the repository. Both outcomes reload the
        // list.
        if (!WmsOnlineService.isOnlineMode(this)) {
            boolean saved = TradingPartnerRepo.save(target);
            if (saved) {
                ToastUtils.toast(getString(R.string.partner_manage_save_success));
                performSearch();
            } else {
                ToastUtils.toast(getString(R.string.partner_manage_save_failed));
                performSearch();
            }
            return;
        }

        new Thread(() -> {
            try {
                WmsOnlineService.saveTradingPartner(this, target);
                runOnUiThread(() -> {
                    ToastUtils.toast(getString(R.string.partner_manage_save_success));
                    performSearch();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    ToastUtils.toast(getString(R.string.partner_manage_save_failed_detail, safeMessage(e)));
                    performSearch();
                });
            }
        }).start();
    }

    private void confirmDelete(TradingPartner source) {
        DeleteAuthGuard.confirm(this, () -> new AlertDialog.Builder(this)
                .setMessage(R.string.partner_manage_delete_confirm)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.delete, (d, w) -> deletePartner(source))
                .show());
    }

    private void deletePartner(TradingPartner source) {
        // Rows whose id is zero or negative are removed only from the local store, even in online
        // mode.
        if (!WmsOnlineService.isOnlineMode(this) || source.getId() <= 0L) {
            TradingPartnerRepo.deleteLocal(source.getId());
            ToastUtils.toast(getString(R.string.partner_manage_delete_success));
            performSearch();
            return;
        }
        new Thread(() -> {
            try {
                // The server delete runs first, and the local row is removed only if that call did
                // not throw.
                WmsOnlineService.deleteTradingPartners(this, Collections.singletonList(source.getId()));
                TradingPartnerRepo.deleteLocal(source.getId());
                runOnUiThread(() -> {
                    ToastUtils.toast(getString(R.string.partner_manage_delete_success));
                    performSearch();
                });
            } catch (Exception e) {
                // On failure only a toast is shown; the list is not reloaded.
                runOnUiThread(() -> ToastUtils.toast(getString(R.string.partner_manage_delete_failed, safeMessage(e))));
            }
        }).start();
    }

    private String currentKeyword() {
        return text(etKeyword);
    }

    private static String text(EditText editText) {
        // Null-safe and trimmed, so a missing view or text gives an empty string, never null.
        return editText != null && editText.getText() != null ? editText.getText().toString().trim() : "";
    }

    private static String safe(String value) {
        // Turns null into an empty string and trims everything else, for display and form prefill.
        return value == null ? "" : value.trim();
    }

    private static String safeMessage(Throwable throwable) {
        // Falls back to "-" when there is no throwable or its message is null or empty, so the
        // formatted toast always has text.
        return throwable == null || TextUtils.isEmpty(throwable.getMessage()) ? "-" : throwable.getMessage();
    }

    /**
     * Maps any raw type to a spinner index; unrecognised values land on 2, the other entry.
     */
    private int resolveTypeSelection(String rawType) {
        String normalized = normalizeType(rawType);
        if (TYPE_CUSTOMER.equals(normalized)) return 0;
        if (TYPE_SUPPLIER.equals(normalized)) return 1;
        return 2;
    }

    /**
     * Empty or null gives other. English names are matched case-insensitively after trimming, so "
     * Vendor " becomes vendor and then supplier. Fixed Chinese labels are matched exactly, and any
     * other value, such as "partner", also gives other.
     */
    private static String normalizeType(String rawType) {
        if (TextUtils.isEmpty(rawType)) return TYPE_OTHER;
        String value = rawType.trim();
        String lower = value.toLowerCase();
        if ("客户".equals(value) || TYPE_CUSTOMER.equals(lower)) return TYPE_CUSTOMER;
        if ("供应商".equals(value) || TYPE_SUPPLIER.equals(lower) || "vendor".equals(lower)) return TYPE_SUPPLIER;
        if ("其它".equals(value) || "其他".equals(value) || TYPE_OTHER.equals(lower)) return TYPE_OTHER;
        return TYPE_OTHER;
    }

    /**
     * Display text for a row's type, using the same normalisation so stored values in any accepted
     * form show one of the three labels.
     */
    private static String resolveTypeLabel(Context context, String rawType) {
        String normalized = normalizeType(rawType);
        if (TYPE_CUSTOMER.equals(normalized)) return context.getString(R.string.partner_manage_type_customer);
        if (TYPE_SUPPLIER.equals(normalized)) return context.getString(R.string.partner_manage_type_supplier);
        return context.getString(R.string.partner_manage_type_other);
    }

    /**
     * Reverse of resolveTypeSelection. Any position other than 0 or 1, including -1 when nothing
     * is selected, gives other.
     */
    private String resolveTypeValue(int selection) {
        if (selection == 0) return TYPE_CUSTOMER;
        if (selection == 1) return TYPE_SUPPLIER;
        return TYPE_OTHER;
    }

    /**
     * Holds the rows shown in the list and forwards row button taps to the activity through
     * RowActionListener.
     */
    private static class PartnerAdapter extends RecyclerView.Adapter<PartnerAdapter.VH> {
        /**
         * The list passed to the constructor is used directly and changed in place by submit and
         * append.
         */
        private final List<TradingPartner> data;
        private PartnerAdapter.RowActionListener rowActionListener;

        PartnerAdapter(List<TradingPartner> data) {
            this.data = data;
        }

        void submit(List<TradingPartner> source) {
            // Clears the list and copies the new rows in, then redraws everything. A null source
            // leaves the list empty.
            data.clear();
            if (source != null) data.addAll(source);
            notifyDataSetChanged();
        }

        void append(List<TradingPartner> source) {
            // Empty or null pages are ignored, so no empty range insert is reported. With 20 rows
            // already shown and 20 appended, the insert is reported at position 20 with count 20.
            if (source == null || source.isEmpty()) return;
            int old = data.size();
            data.addAll(source);
            notifyItemRangeInserted(old, source.size());
        }

        @Override
        public @NonNull VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_trading_partner_item, parent, false);
            return new VH(view);
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            TradingPartner row = data.get(position);
            holder.tvName.setText(safe(row.getName()));
            // A partner without a code shows a fixed placeholder label instead of an empty field.
            holder.tvCode.setText(TextUtils.isEmpty(row.getCode())
                    ? holder.itemView.getContext().getString(R.string.partner_manage_code_auto)
                    : row.getCode());
            holder.tvType.setText(resolveTypeLabel(holder.itemView.getContext(), row.getType()));
            holder.tvContact.setText(joinLabel(holder.itemView.getContext().getString(R.string.partner_manage_label_contact), safe(row.getContact())));
            holder.tvPhone.setText(joinLabel(holder.itemView.getContext().getString(R.string.partner_manage_label_phone), safe(row.getPhone())));
            holder.tvAddress.setText(joinLabel(holder.itemView.getContext().getString(R.string.partner_manage_label_address), safe(row.getAddress())));
            holder.tvStatus.setText(row.getEnabled() == 0
                    ? holder.itemView.getContext().getString(R.string.partner_manage_status_disabled)
                    : holder.itemView.getContext().getString(R.string.partner_manage_status_enabled));
            // The selected state follows enabled, so the status view can style enabled and
            // disabled rows differently.
            holder.tvStatus.setSelected(row.getEnabled() != 0);
            // Listeners are set on every bind and capture this row's object, so a recycled holder
            // always acts on the row it currently shows.
            holder.btnEdit.setOnClickListener(v -> {
                if (rowActionListener != null) rowActionListener.onEdit(row);
            });
            holder.btnDelete.setOnClickListener(v -> {
                if (rowActionListener != null) rowActionListener.onDelete(row);
            });
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        private String joinLabel(String label, String value) {
            // Builds "label: value" and puts "-" in place of an empty value.
            return label + ": " + (TextUtils.isEmpty(value) ? "-" : value);
        }

        void setRowActionListener(PartnerAdapter.RowActionListener rowActionListener) {
            this.rowActionListener = rowActionListener;
        }

        /**
         * Implemented by the activity in onCreate; a null listener makes the row buttons do
         * nothing.
         */
        interface RowActionListener {
            void onEdit(TradingPartner row);

            void onDelete(TradingPartner row);
        }

        /**
         * Caches the row's views once per holder so binding does not look them up again.
         */
        static class VH extends RecyclerView.ViewHolder {
            TextView tvName;
            TextView tvCode;
            TextView tvType;
            TextView tvStatus;
            TextView tvContact;
            TextView tvPhone;
            TextView tvAddress;
            ImageButton btnEdit;
            ImageButton btnDelete;

            VH(@NonNull View itemView) {
                super(itemView);
                tvName = itemView.findViewById(R.id.tv_name);
                tvCode = itemView.findViewById(R.id.tv_code);
                tvType = itemView.findViewById(R.id.tv_type);
                tvStatus = itemView.findViewById(R.id.tv_status);
                tvContact = itemView.findViewById(R.id.tv_contact);
                tvPhone = itemView.findViewById(R.id.tv_phone);
                tvAddress = itemView.findViewById(R.id.tv_address);
                btnEdit = itemView.findViewById(R.id.btn_edit);
                btnDelete = itemView.findViewById(R.id.btn_delete);
            }
        }
    }
}
