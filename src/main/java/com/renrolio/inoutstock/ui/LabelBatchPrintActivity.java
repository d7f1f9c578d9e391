/*
 * Shows a selectable list of labels and prints the selected ones, either as item labels searched
 * by keyword or as serial-number labels fetched for record ids passed in the launch intent. Item
 * rows are loaded a page at a time on background threads; each reply is applied on the UI thread
 * only if it still belongs to the latest search. The adapter reports selection changes back
 * through updateSelection, which keeps the count text and the select-all box in step. Printing
 * renders each selected row either with the built-in layout of the print settings or with the
 * chosen template, sends copies through PrintManager, and in serial mode logs the printed ids to
 * the server. The flags loading and printing are shared by every async path, so that the progress
 * bar stays visible while either one is still true.
 */
package com.renrolio.inoutstock.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.core.print.CloudLabelTemplateRenderer;
import com.renrolio.inoutstock.core.print.LabelBitmapFactory;
import com.renrolio.inoutstock.core.print.LabelTemplatePrefs;
import com.renrolio.inoutstock.core.print.PrintSettings;
import com.renrolio.inoutstock.core.print.PrintSettingsPrefs;
import com.renrolio.inoutstock.data.model.Item;
import com.renrolio.inoutstock.data.model.LabelTemplate;
import com.renrolio.inoutstock.data.repo.LabelTemplateRepo;
import com.renrolio.inoutstock.data.repo.StockSimpleRepo;
import com.renrolio.inoutstock.sync.net.CloudLabelTemplateService;
import com.renrolio.inoutstock.sync.net.WmsOnlineService;
import com.renrolio.inoutstock.ui.adapter.LabelSelectAdapter;
import com.renrolio.inoutstock.ui.fragment.PrintSettingsDialog;
import com.renrolio.library.util.MessageEvent;
import com.renrolio.printerlibrary.print.PrintManager;
import com.xuexiang.xutil.tip.ToastUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 批量打印标签。
 * - 物料标签：按关键字分页列出物料，勾选并设置份数后打印。
 * - 序列号标签（extra_serial_label_mode）：按 extra_serial_record_ids 从服务器取序列号标签，默认全选。
 * 标签按打印设置（二维码/条码版式）绘制；选中标签模板时按模板绘制，经 PrintManager 逐张打印。
 */
public class LabelBatchPrintActivity extends AppCompatActivity {

    /**
     * Boolean intent extra; when true, the activity lists serial labels instead of searching
     * items.
     */
    public static final String EXTRA_SERIAL_LABEL_MODE = "extra_serial_label_mode";
    /**
     * Long-array intent extra of serial record ids; it is only read in serial mode, and there an
     * empty or missing array stops loading with a toast.
     */
    public static final String EXTRA_SERIAL_RECORD_IDS = "extra_serial_record_ids";

    /**
     * Rows requested per item page; a reply shorter than this is taken as the last page.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * The server returns at most 100 serial labels per page.
     */
    private static final int SERIAL_PAGE_SIZE = 100;

    /**
     * Fixed in onCreate from the intent; it hides the search panel, turns off scroll paging and
     * keyword scans, and adds print logging.
     */
    private boolean serialMode;
    private long[] serialRecordIds;

    private EditText etKeyword;
    private RecyclerView rv;
    private TextView emptyView;
    private ProgressBar pbLoading;
    private CheckBox cbSelectAll;
    private TextView tvSelectedCount;
    private TextView tvTemplateSummary;
    private Button btnPrint;
    private LabelSelectAdapter adapter;

    private PrintSettings printSettings;
    /**
     * The selected label template, or null for the built-in layout of the print settings.
     */
    private LabelTemplate template;

    /**
     * The last item page that was applied; the next page asks for page + 1.
     */
    private int page = 1;
    /**
     * True while an item or serial load is running; it blocks further scroll paging and keeps the
     * empty view hidden.
     */
    private boolean loading;
    /**
     * Set once a short item page arrives, and cleared by loadFirstPage.
     */
    private boolean noMore;
    /**
     * Bumped by every first-page load; an older reply that comes back later is dropped.
     */
    private int loadGeneration;
    /**
     * True from the start of print until finishPrinting; it makes confirmAndPrint ignore repeated
     * taps.
     */
    private boolean printing;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_label_batch_print);

        serialMode = getIntent().getBooleanExtra(EXTRA_SERIAL_LABEL_MODE, false);
        // May be null when the extra is absent; loadSerialLabels checks for that before it uses
        // the array.
        serialRecordIds = getIntent().getLongArrayExtra(EXTRA_SERIAL_RECORD_IDS);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(serialMode ? R.string.serial_label_print : R.string.me_print_label);
        }
        toolbar.setNavigationOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());

        etKeyword = findViewById(R.id.et_keyword);
        rv = findViewById(R.id.recycler);
        emptyView = findViewById(R.id.empty_view);
        pbLoading = findViewById(R.id.pb_loading);
        cbSelectAll = findViewById(R.id.cb_select_all);
        tvSelectedCount = findViewById(R.id.tv_selected_count);
        tvTemplateSummary = findViewById(R.id.tv_template_summary);
        btnPrint = findViewById(R.id.btn_print);

        // Serial labels come from the ids passed in, so there is nothing to search.
        findViewById(R.id.search_panel).setVisibility(serialMode ? View.GONE : View.VISIBLE);
        emptyView.setText(serialMode ? R.string.serial_detail_empty : R.string.item_pick_empty);
        // The button and the IME search action both restart from page one with the current
        // keyword.
        findViewById(R.id.btn_search).setOnClickListener(v -> loadFirstPage());
        etKeyword.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                loadFirstPage();
                return true;
            }
            return false;
        });

        LinearLayoutManager lm = new LinearLayoutManager(this);
        rv.setLayoutManager(lm);
        rv.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        adapter = new LabelSelectAdapter(this::updateSelection);
        rv.setAdapter(adapter);
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can trigger paging, and serial mode loads everything at
                // once, so it never pages.
                if (dy <= 0 || serialMode || loading || noMore) return;
                // Fetches ahead when the last visible row is within four of the end, e.g. with 20
                // rows, once row 16 is visible; Math.max keeps the threshold at 0 for lists
                // shorter than four rows.
                if (lm.findLastVisibleItemPosition() >= Math.max(0, adapter.getItemCount() - 4)) {
                    loadNextPage();
                }
            }
        });

        // A click (not a checked-change listener) so that syncing the box from the adapter does
        // not select or clear every row.
        cbSelectAll.setOnClickListener(v -> adapter.setAllSelected(cbSelectAll.isChecked()));
        btnPrint.setOnClickListener(v -> confirmAndPrint());

        // Settings and template must be loaded before updateTemplateSummary, which reads
        // printSettings whenever no template is selected.
        printSettings = PrintSettingsPrefs.load(this);
        // A stale or empty stored id is expected to give null here, which selects the built-in
        // layout.
        template = LabelTemplateRepo.findById(LabelTemplatePrefs.getSelectedTemplateId(this));
        updateTemplateSummary();
        // Shows a count of 0 and syncs the select-all box before any rows exist.
        updateSelection(0);

        if (serialMode) {
            loadSerialLabels();
        } else {
            loadFirstPage();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The check keeps a second register call from being made if onStart runs again without a
        // matching onStop.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onStop() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_label_batch_print, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // Home finishes directly, while the toolbar's navigation listener goes through the back
        // dispatcher.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        if (id == R.id.action_select_template) {
            chooseTemplate();
            return true;
        }
        if (id == R.id.action_print_settings) {
            showPrintSettings();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A scanned label-template download code fetches and selects that template. Any other code
     * becomes the item keyword (item mode only).
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Only events with message code 17 that carry a non-null object are handled; the object is
        // read through String.valueOf and trimmed.
        if (event == null || event.getMsgCode() != 17 || event.getEventObj() == null) {
            return;
        }
        String code = String.valueOf(event.getEventObj()).trim();
        if (TextUtils.isEmpty(code)) {
            return;
        }
        // A template download link is handled in both modes and never becomes a search keyword.
        if (code.contains("/label-templates/download/")) {
            downloadTemplateByQr(code);
            return;
        }
        // Serial mode has no keyword search, so other scanned codes are ignored.
        if (serialMode) {
            return;
        }
        // The cursor is moved to the end of the scanned text before the new search starts from
        // page one.
        etKeyword.setText(code);
        etKeyword.setSelection(code.length());
        loadFirstPage();
    }

    // ===== 物料标签 =====

    private void loadFirstPage() {
        // Raising the generation makes any in-flight reply stale, so a slow older search cannot
        // overwrite the newer one's rows.
        loadGeneration++;
        page = 1;
        noMore = false;
        loadPage(true);
    }

    private void loadNextPage() {
        // Guards against a second concurrent fetch even though the scroll listener already checks
        // both flags.
        if (loading || noMore) return;
        loadPage(false);
    }

    /**
     * Online the server's item list is used, offline the local items. Both are paged by
     * PAGE_SIZE; a short page ends the paging.
     */
    private void loadPage(boolean firstPage) {
        // The generation and the keyword are captured on the UI thread, because the worker thread
        // must not read views or fields that may change.
        final int generation = loadGeneration;
        // A first page always asks for page 1; otherwise it asks for the page after the last
        // applied one, e.g. page 3 after page 2.
        final int targetPage = firstPage ? 1 : page + 1;
        final String keyword = etKeyword.getText() == null ? "" : etKeyword.getText().toString().trim();
        loading = true;
        showLoading(true);
        new Thread(() -> {
            try {
                // The online check is made for each load, so switching modes takes effect on the
                // next search or page.
                List<Item> list = WmsOnlineService.isOnlineMode(this)
                        ? WmsOnlineService.searchItems(this, keyword, targetPage, PAGE_SIZE)
                        : StockSimpleRepo.queryItemsByName(keyword, "", "", "NAME", targetPage, PAGE_SIZE);
                runOnUiThread(() -> applyPage(generation, firstPage, targetPage, list));
            } catch (Exception e) {
                runOnUiThread(() -> {
                    // A failure from a superseded search is dropped silently, so it neither clears
                    // the loading state of the newer search nor shows a toast.
                    if (generation != loadGeneration || isFinishing() || isDestroyed()) return;
                    loading = false;
                    // The progress bar stays visible if a print is still running.
                    showLoading(loading || printing);
                    updateEmpty();
                    ToastUtils.toast(WmsOnlineService.describeOperationError(e, "物料加载失败"));
                });
            }
        }).start();
    }

    private void applyPage(int generation, boolean firstPage, int loadedPage, @Nullable List<Item> list) {
        // Replies from an older generation, or replies arriving after the activity is closing, are
        // discarded without touching any state.
        if (generation != loadGeneration || isFinishing() || isDestroyed()) return;
        // A null list is treated as an empty page, which both clears the rows on a first page and
        // sets noMore.
        List<Item> rows = list == null ? new ArrayList<>() : list;
        loading = false;
        showLoading(loading || printing);
        if (firstPage) {
            // A first page replaces all rows, and the adapter is expected to report the new
            // selection through its callback.
            adapter.submitList(rows);
        } else {
            adapter.appendList(rows);
            // appendList does not report the selection, and new rows clear "all selected".
            updateSelection(adapter.getSelectedCount());
        }
        // Page is only advanced once a reply is applied, so a failed fetch asks for the same page
        // again next time.
        page = loadedPage;
        // E.g. a page of 20 leaves paging open, while a page of 7 or 0 stops it until the next
        // first-page load.
        noMore = rows.size() < PAGE_SIZE;
        updateEmpty();
    }

    // ===== 序列号标签 =====

    /**
     * Serial labels are online only. Pages are fetched until every requested id has been covered.
     */
    private void loadSerialLabels() {
        // Without online mode the list stays empty and the empty view is shown.
        if (!WmsOnlineService.isOnlineMode(this)) {
            ToastUtils.toast(getString(R.string.serial_label_online_required));
            updateEmpty();
            return;
        }
        // A missing or empty id array also ends here, before any request is made.
        if (serialRecordIds == null || serialRecordIds.length == 0) {
            ToastUtils.toast(getString(R.string.serial_label_item_missing));
            updateEmpty();
            return;
        }
        loading = true;
        showLoading(true);
        new Thread(() -> {
            try {
                List<Item> rows = new ArrayList<>();
                // Pages start at 1 and run until the break below; rows from all pages are
                // collected off the UI thread and shown in one submit.
                for (int p = 1; ; p++) {
                    List<WmsOnlineService.GeneratedSerialLabel> labels =
                            WmsOnlineService.fetchSerialLabels(this, serialRecordIds, "", "", p, SERIAL_PAGE_SIZE);
                    for (WmsOnlineService.GeneratedSerialLabel label : labels) {
                        rows.add(toLabelItem(label));
                    }
                    // Stops on an empty page or once the pages requested cover the id count, e.g.
                    // 250 ids fetch pages 1, 2 and 3 and stop when 3 × 100 = 300 ≥ 250.
                    if (labels.isEmpty() || p * SERIAL_PAGE_SIZE >= serialRecordIds.length) break;
                }
                runOnUiThread(() -> {
                    // Serial loading has no generation check, because it runs once from onCreate.
                    if (isFinishing() || isDestroyed()) return;
                    loading = false;
                    showLoading(loading || printing);
                    adapter.submitList(rows);
                    // All serial rows start selected, so the user only has to untick the ones to
                    // skip.
                    adapter.setAllSelected(true);
                    updateEmpty();
                    if (rows.isEmpty()) {
                        ToastUtils.toast(getString(R.string.serial_label_item_missing));
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    loading = false;
                    showLoading(loading || printing);
                    updateEmpty();
                    ToastUtils.toast(WmsOnlineService.describeOperationError(e, "序列号标签加载失败"));
                });
            }
        }).start();
    }

    /**
     * One label row per serial, keyed by its serial record id. The serial number is the scanned
     * code (QR/barcode) and is also in the ext JSON as serialNo for templates; the item code stays
     * the printed code.
     */
    private static Item toLabelItem(WmsOnlineService.GeneratedSerialLabel label) {
        Item item = new Item();
        // The serial record id becomes the row id, which print later collects and sends to the
        // print log.
        item.setId(label.serialRecordId);
        item.setName(label.itemName);
        item.setItemCode(label.itemCode);
        item.setQrCode(label.serialNo);
        item.setBarcode(label.serialNo);
        item.setSpec(label.spec);
        item.setUnit(label.unit);
        // The warehouse name is used when present, otherwise the warehouse code.
        item.setWarehouse(TextUtils.isEmpty(label.warehouseName) ? label.warehouseCode : label.warehouseName);
        item.setShelf(label.locationCode);
        // If building the JSON throws, the row keeps no ext JSON and is still returned.
        try {
            JSONObject ext = new JSONObject();
            ext.put("serialNo", label.serialNo);
            ext.put("sourceOrderNo", label.sourceOrderNo);
            item.setExtJson(ext.toString());
        } catch (Exception ignore) {
        }
        return item;
    }

    // ===== 模板与打印设置 =====

    private void showPrintSettings() {
        PrintSettingsDialog dialog = PrintSettingsDialog.newInstance(printSettings);
        // The saved settings only affect later prints and the summary; rows already shown are not
        // reloaded.
        dialog.setOnSavedListener(saved -> {
            printSettings = saved;
            updateTemplateSummary();
        });
        dialog.show(getSupportFragmentManager(), "label_print_settings");
    }

    /**
     * Offers the built-in layout, every local template and the cloud templates.
     */
    private void chooseTemplate() {
        List<LabelTemplate> local = LabelTemplateRepo.listAll();
        // There is one slot for the built-in layout, one per local template, and one for fetching
        // cloud templates, e.g. 3 local templates give 5 entries.
        String[] names = new String[local.size() + 2];
        names[0] = getString(R.string.print_settings_default_template);
        for (int i = 0; i < local.size(); i++) {
            LabelTemplate t = local.get(i);
            names[i + 1] = safe(t.getTemplateName()) + "（" + LabelTemplateRepo.sourceLabel(t.getSource()) + "）";
        }
        names[names.length - 1] = "获取云端模板";
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.me_print_label_manage)
                .setItems(names, (dialog, which) -> {
                    // Index 0 clears the stored selection as well, so the built-in layout is used
                    // again after a restart.
                    if (which == 0) {
                        template = null;
                        LabelTemplatePrefs.clearSelectedTemplate(this);
                        updateTemplateSummary();
                    } else if (which <= local.size()) {
                        selectTemplate(local.get(which - 1));
                    } else {
                        fetchCloudTemplates();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Templates assigned to this device come first, then the user's own.
     */
    private void fetchCloudTemplates() {
        showLoading(true);
        new Thread(() -> {
            try {
                // The two lists are filled in step, so sources.get(i) is always the origin of
                // items.get(i) when the names are built and a choice is made.
                List<LabelTemplateRepo.CloudTemplatePayload> items = new ArrayList<>();
                List<String> sources = new ArrayList<>();
                for (LabelTemplateRepo.CloudTemplatePayload p : CloudLabelTemplateService.fetchAssigned(this)) {
                    items.add(p);
                    sources.add(LabelTemplateRepo.SOURCE_CLOUD_ASSIGNED);
                }
                for (LabelTemplateRepo.CloudTemplatePayload p : CloudLabelTemplateService.fetchMine(this)) {
                    items.add(p);
                    sources.add(LabelTemplateRepo.SOURCE_CLOUD_MINE);
                }
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    // Hides the progress bar only if no load or print is still running.
                    showLoading(loading || printing);
                    showCloudTemplates(items, sources);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    // The failure path has no closing check and resets the progress bar right
                    // away.
                    showLoading(loading || printing);
                    ToastUtils.toast(WmsOnlineService.describeOperationError(e, "云端模板获取失败"));
                });
            }
        }).start();
    }

    private void showCloudTemplates(List<LabelTemplateRepo.CloudTemplatePayload> items, List<String> sources) {
        if (items.isEmpty()) {
            ToastUtils.toast("暂无云端模板");
            return;
        }
        String[] names = new String[items.size()];
        for (int i = 0; i < names.length; i++) {
            LabelTemplateRepo.CloudTemplatePayload p = items.get(i);
            // A template with an empty name is listed by its code.
            String name = TextUtils.isEmpty(p.templateName) ? p.templateCode : p.templateName;
            names[i] = safe(name) + "（" + LabelTemplateRepo.sourceLabel(sources.get(i)) + "）";
        }
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.me_print_label_manage)
                .setItems(names, (dialog, which) -> downloadTemplate(items.get(which), sources.get(which)))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * The template is stored locally (a same-name local template is replaced) and selected.
     */
    private void downloadTemplate(LabelTemplateRepo.CloudTemplatePayload summary, String source) {
        showLoading(true);
        new Thread(() -> {
            try {
                LabelTemplateRepo.CloudTemplatePayload payload =
                        CloudLabelTemplateService.ensureDownloaded(this, summary);
                // CONFLICT_OVERWRITE replaces a local template with the same name instead of
                // keeping both.
                LabelTemplate saved = LabelTemplateRepo.saveFromPayload(payload, source,
                        LabelTemplateRepo.CONFLICT_OVERWRITE);
                runOnUiThread(() -> onTemplateDownloaded(saved));
            } catch (Exception e) {
                runOnUiThread(() -> {
                    showLoading(loading || printing);
                    ToastUtils.toast(WmsOnlineService.describeOperationError(e, "模板下载失败"));
                });
            }
        }).start();
    }

    private void downloadTemplateByQr(String rawScan) {
        showLoading(true);
        new Thread(() -> {
            try {
                LabelTemplateRepo.CloudTemplatePayload payload =
                        CloudLabelTemplateService.downloadByQr(this, rawScan);
                // Scanned templates are stored with the download source, not the assigned or mine
                // sources.
                LabelTemplate saved = LabelTemplateRepo.saveFromPayload(payload,
                        LabelTemplateRepo.SOURCE_CLOUD_DOWNLOAD, LabelTemplateRepo.CONFLICT_OVERWRITE);
                runOnUiThread(() -> onTemplateDownloaded(saved));
            } catch (Exception e) {
                runOnUiThread(() -> {
                    showLoading(loading || printing);
                    ToastUtils.toast(WmsOnlineService.describeOperationError(e, "模板下载失败"));
                });
            }
        }).start();
    }

    private void onTemplateDownloaded(LabelTemplate saved) {
        // The progress bar is reset before the closing check, so it is updated even for an
        // activity that is finishing.
        showLoading(loading || printing);
        if (isFinishing() || isDestroyed()) return;
        selectTemplate(saved);
        ToastUtils.toast("已下载模板：" + safe(saved.getTemplateName()));
    }

    private void selectTemplate(LabelTemplate selected) {
        template = selected;
        // The id is stored so onCreate selects the same template next time.
        LabelTemplatePrefs.setSelectedTemplateId(this, selected.getId());
        updateTemplateSummary();
    }

    private void updateTemplateSummary() {
        if (template != null) {
            tvTemplateSummary.setText(getString(R.string.me_print_label_manage) + "："
                    + safe(template.getTemplateName())
                    + "（" + LabelTemplateRepo.sourceLabel(template.getSource()) + "）");
            return;
        }
        // With no template, the summary names the built-in type (barcode or QR) and the label
        // width.
        boolean barcode = PrintSettings.TEMPLATE_BARCODE.equals(
                PrintSettings.safeTemplateType(printSettings.defaultTemplateType));
        float mm = PrintSettings.normalizedLabelWidth(printSettings.labelWidthMm);
        // A whole width prints without decimals, e.g. 50.0 shows as "50", while 40.5 stays "40.5".
        String width = mm == Math.round(mm) ? String.valueOf(Math.round(mm)) : String.valueOf(mm);
        tvTemplateSummary.setText(getString(R.string.print_settings_default_template) + "："
                + getString(barcode ? R.string.print_settings_template_barcode : R.string.print_settings_template_qr)
                + " · " + width + "mm");
    }

    // ===== 打印 =====

    /**
     * With a template, template fields that the selected rows have no data for are listed first
     * and printing goes on only when confirmed.
     */
    private void confirmAndPrint() {
        // Ignores a tap while an earlier print job is still running.
        if (printing) return;
        List<LabelSelectAdapter.SelectItem> selected = adapter.getSelectedItems();
        if (selected.isEmpty()) {
            ToastUtils.toast("请先勾选要打印的标签");
            return;
        }
        // The template is captured now, so changing the selection while the dialog is open does
        // not change what gets printed.
        LabelTemplate useTemplate = template;
        if (useTemplate != null) {
            List<String> missing = new ArrayList<>();
            for (LabelSelectAdapter.SelectItem si : selected) {
                CloudLabelTemplateRenderer.FieldMatchResult result =
                        CloudLabelTemplateRenderer.checkFieldMatch(useTemplate, si.item, safe(si.item.getShelf()));
                for (String field : result.missingFields) {
                    // Each missing field name is listed once, however many rows lack it.
                    if (!missing.contains(field)) missing.add(field);
                }
            }
            if (!missing.isEmpty()) {
                new MaterialAlertDialogBuilder(this)
                        .setTitle("模板字段缺少数据")
                        .setMessage(TextUtils.join("、", missing))
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.print, (dialog, which) -> print(selected, useTemplate))
                        .show();
                return;
            }
        }
        print(selected, useTemplate);
    }

    /**
     * Each row is drawn once and sent printCount times. Serial labels that were sent are then
     * reported to the server's print log.
     */
    private void print(List<LabelSelectAdapter.SelectItem> selected, @Nullable LabelTemplate useTemplate) {
        // Flag, button and progress bar are set before the thread starts, so a second tap cannot
        // start a second job.
        printing = true;
        btnPrint.setEnabled(false);
        showLoading(true);
        // The settings are captured so that a settings change during printing does not alter
        // labels already queued.
        PrintSettings settings = printSettings;
        new Thread(() -> {
            int sent = 0;
            boolean failed = false;
            List<Long> printedIds = new ArrayList<>();
            try {
                PrintManager manager = PrintManager.get();
                for (LabelSelectAdapter.SelectItem si : selected) {
                    Bitmap bitmap = renderLabel(si.item, settings, useTemplate);
                    // The bitmap is rendered once per row and reused for each copy; a print count
                    // of 0 sends nothing but still records the id.
                    for (int i = 0; i < si.printCount; i++) {
                        manager.printImage(bitmap, true, 0);
                        sent++;
                    }
                    // A row is recorded only after all its copies were sent, so a failure mid-row
                    // leaves that row out of the print log.
                    printedIds.add(si.item.getId());
                }
            } catch (Exception e) {
                // The first failure ends the loop; rows already sent stay sent, and the success
                // toast is skipped.
                failed = true;
                ToastUtils.toast(getString(R.string.me_print_failed) + "："
                        + WmsOnlineService.describeOperationError(e, ""));
            }
            // Logging runs even after a failure, for the rows that finished; a logging error only
            // shows a toast.
            if (serialMode && !printedIds.isEmpty()) {
                try {
                    WmsOnlineService.recordSerialLabelPrints(this, printedIds, 0L,
                            useTemplate == null ? null : useTemplate.getTemplateCode(), null, null);
                } catch (Exception e) {
                    ToastUtils.toast(WmsOnlineService.describeOperationError(e, "打印记录上传失败"));
                }
            }
            // Copies the count into a final local so it can be used in the toast after the loop.
            int total = sent;
            // The UI is restored on the main thread whether printing succeeded or failed.
            runOnUiThread(this::finishPrinting);
            if (!failed) {
                ToastUtils.toast("已发送打印 " + total + " 张标签");
            }
        }).start();
    }

    private Bitmap renderLabel(Item item, PrintSettings settings, @Nullable LabelTemplate useTemplate) throws Exception {
        // Both renderers get the shelf as a trimmed, non-null string.
        String shelf = safe(item.getShelf());
        if (useTemplate == null) {
            return LabelBitmapFactory.renderItemLabel(this, item, shelf, settings);
        }
        // Templates are drawn at the printer canvas width and the default label height taken from
        // the settings.
        return CloudLabelTemplateRenderer.render(this, item, shelf, useTemplate,
                LabelBitmapFactory.getPrinterCanvasWidth(settings),
                LabelBitmapFactory.getDefaultLabelHeight(settings));
    }

    private void finishPrinting() {
        printing = false;
        // The flag is cleared even when closing, but the views are only updated while the activity
        // is alive.
        if (isFinishing() || isDestroyed()) return;
        btnPrint.setEnabled(true);
        showLoading(loading || printing);
    }

    // ===== 视图状态 =====

    private void updateSelection(int selectedCount) {
        tvSelectedCount.setText("已选 " + selectedCount + " 项");
        // The box is set programmatically here; because the box reacts to clicks rather than
        // checked changes, this does not select or clear rows.
        cbSelectAll.setChecked(adapter != null && adapter.isAllSelected());
    }

    private void updateEmpty() {
        boolean empty = adapter.getItemCount() == 0;
        // During a load the empty view stays hidden, so it only shows once a load has ended with
        // no rows.
        emptyView.setVisibility(empty && !loading ? View.VISIBLE : View.GONE);
    }

    private void showLoading(boolean show) {
        pbLoading.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private static String safe(String s) {
        // Turns null into an empty string and trims other values, so labels and summaries never
        // show "null".
        return s == null ? "" : s.trim();
    }
}
