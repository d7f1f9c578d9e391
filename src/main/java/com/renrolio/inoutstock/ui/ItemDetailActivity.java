/*
 * Shows one item's master data, its stock spread over places, its custom fields and its images,
 * and offers edit, single in/out and order-history actions. onCreate resolves the item from the
 * local store by id or code, or rebuilds it from the caller's extras, then loadDetail binds
 * everything. Offline all data is local; online loadDetail first binds the item alone as stock and
 * its cover as images, then loadOnline fetches the server's item, stock rows and images on a
 * worker thread and rebinds what arrived, dropping replies older than loadGeneration. A successful
 * edit reloads the item and the whole page.
 */
package com.renrolio.inoutstock.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.data.model.CustomField;
import com.renrolio.inoutstock.data.model.ImageRef;
import com.renrolio.inoutstock.data.model.Item;
import com.renrolio.inoutstock.data.repo.ItemRepo;
import com.renrolio.inoutstock.data.repo.StockSimpleRepo;
import com.renrolio.inoutstock.sync.RolePermissions;
import com.renrolio.inoutstock.sync.SyncPrefs;
import com.renrolio.inoutstock.sync.net.WmsMasterDataService;
import com.renrolio.inoutstock.sync.net.WmsOnlineService;
import com.renrolio.inoutstock.utils.RemoteImageLoader;
import com.xuexiang.xutil.tip.ToastUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.LitePal;

/**
 * 物料详情：基本信息、库存分布、自定义字段与图片。离线读本地物料，在线时再向服务器查询库存与图片。
 * 菜单可编辑物料、带物料进入单件入库/出库，或按物料编码查看出入库单据。
 */
public class ItemDetailActivity extends AppCompatActivity {

    /**
     * Keys the calling list fills; name, spec, unit, quantity and ext JSON are read only when the
     * item has to be rebuilt from extras.
     */
    public static final String EXTRA_ITEM_ID = "extra_item_id";
    public static final String EXTRA_ITEM_CODE = "extra_item_code";
    public static final String EXTRA_ITEM_NAME = "extra_item_name";
    public static final String EXTRA_ITEM_SPEC = "extra_item_spec";
    public static final String EXTRA_ITEM_UNIT = "extra_item_unit";
    public static final String EXTRA_ITEM_QTY = "extra_item_qty";
    public static final String EXTRA_ITEM_EXT_JSON = "extra_item_ext_json";
    /** Stock filters of the calling list; empty means all warehouses or shelves. */
    public static final String EXTRA_STOCK_WAREHOUSE = "extra_stock_warehouse";
    public static final String EXTRA_STOCK_SHELF = "extra_stock_shelf";

    /**
     * refType value under which local images of items are stored; localImages queries with it.
     */
    private static final String IMAGE_REF_TYPE_ITEM = "1";
    /**
     * Only the first page of this many rows is read, both for server stock and for local stock
     * rows.
     */
    private static final int STOCK_PAGE_SIZE = 100;

    /**
     * Set in onCreate and not null afterwards; replaced by the edit reload and by the server's
     * item in loadOnline.
     */
    private Item item;
    /**
     * Both default to "" so that an absent extra means no filter.
     */
    private String stockWarehouse = "";
    private String stockShelf = "";

    private View rowItemCode, rowItemDesc, rowItemSpec, rowItemUnit, rowItemCategory, rowItemPrice;
    private View rowWarehouse, rowItemLocation, rowQty;
    private TextView tvStockLabel;
    private LinearLayout llStockDistribution;
    private LinearLayout llExtFields;
    private RecyclerView rvImages;
    private TextView tvImagesEmpty;
    private View pbLoading;
    /**
     * The image adapter holds this same list, so it is changed in place.
     */
    private final List<ImageRef> imageData = new ArrayList<>();
    /**
     * Bumped by every load; a background reply carrying an older value is dropped.
     */
    private int loadGeneration;

    /**
     * An OK result from the edit page reloads this page and is passed on, so the calling list
     * reloads too.
     */
    private final ActivityResultLauncher<Intent> editLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                // A cancelled edit changes nothing.
                if (result.getResultCode() != RESULT_OK) return;
                setResult(RESULT_OK);
                // If the item cannot be found again by id, the current copy is kept and
                // redisplayed.
                Item reloaded = ItemRepo.findById(item.getId());
                if (reloaded != null) item = reloaded;
                loadDetail();
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_detail);
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> finish());
        setTitle("物料详情");

        rowItemCode = findViewById(R.id.row_item_code);
        rowItemDesc = findViewById(R.id.row_item_desc);
        rowItemSpec = findViewById(R.id.row_item_spec);
        rowItemUnit = findViewById(R.id.row_item_unit);
        rowItemCategory = findViewById(R.id.row_item_category);
        rowItemPrice = findViewById(R.id.row_item_price);
        rowWarehouse = findViewById(R.id.row_warehouse);
        rowItemLocation = findViewById(R.id.row_item_location);
        rowQty = findViewById(R.id.row_qty);
        tvStockLabel = findViewById(R.id.tv_stock_label);
        llStockDistribution = findViewById(R.id.ll_stock_distribution);
        llExtFields = findViewById(R.id.ll_ext_fields_container);
        rvImages = findViewById(R.id.recycler_images);
        tvImagesEmpty = findViewById(R.id.tv_images_empty);
        pbLoading = findViewById(R.id.pb_loading);

        // Four columns; the adapter gets imageData itself, which bindImages refills.
        rvImages.setLayoutManager(new GridLayoutManager(this, 4));
        rvImages.setAdapter(new ReadOnlyImageAdapter(imageData));

        Intent in = getIntent();
        // A missing id is -1, which a rebuild from extras clamps to 0.
        long itemId = in.getLongExtra(EXTRA_ITEM_ID, -1L);
        String code = safe(in.getStringExtra(EXTRA_ITEM_CODE));
        stockWarehouse = safe(in.getStringExtra(EXTRA_STOCK_WAREHOUSE));
        stockShelf = safe(in.getStringExtra(EXTRA_STOCK_SHELF));

        // The local row is looked up by id first, then by code. Online stock rows are not cached
        // locally, so such a row is rebuilt from the extras the list passed.
        item = ItemRepo.findById(itemId);
        if (item == null && !TextUtils.isEmpty(code)) item = ItemRepo.findByCode(code);
        // A rebuild needs an id or a code, and the name extra must be present.
        if (item == null && (itemId > 0 || !TextUtils.isEmpty(code)) && in.hasExtra(EXTRA_ITEM_NAME)) {
            item = itemFromExtras(in, itemId, code);
        }
        // With no item the page has nothing to show, so it closes.
        if (item == null) {
            ToastUtils.toast("物料不存在");
            finish();
            return;
        }
        loadDetail();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_item_detail, menu);
        return true;
    }

    /**
     * Each action is shown only with the right its target screen checks.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        setMenuVisible(menu, R.id.action_edit, SyncPrefs.hasAnyPermission(this, "master.manage"));
        setMenuVisible(menu, R.id.action_item_in, RolePermissions.canCommitInbound(this));
        setMenuVisible(menu, R.id.action_item_out, RolePermissions.canCommitOutbound(this));
        setMenuVisible(menu, R.id.action_item_stock_records, RolePermissions.canViewIoHistory(this));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        if (id == R.id.action_edit) {
            Intent intent = new Intent(this, ItemEditActivity.class);
            intent.putExtra(ItemEditActivity.EXTRA_EDIT_MODE, ItemEditActivity.MODE_EDIT);
            intent.putExtra(ItemEditActivity.EXTRA_ITEM_ID, item.getId());
            intent.putExtra(ItemEditActivity.EXTRA_ITEM_CODE, item.getSyncCode());
            editLauncher.launch(intent);
            return true;
        }
        if (id == R.id.action_item_in) {
            openIo(IoManageActivity.MODE_IN);
            return true;
        }
        if (id == R.id.action_item_out) {
            openIo(IoManageActivity.MODE_OUT);
            return true;
        }
        if (id == R.id.action_item_stock_records) {
            // The order list searches its keyword in the line codes.
            Intent intent = OrderQueryActivity.createIntent(this, OrderQueryActivity.MODE_ALL);
            // The item's code becomes the keyword of an order list of all types.
            intent.putExtra(OrderQueryActivity.EXTRA_KEYWORD, item.getSyncCode());
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * The single in/out screen takes the item through its EXTRA_ITEM_* keys. The stock filter of
     * the calling list wins over the item's own location; merge placeholders are not passed.
     */
    private void openIo(String mode) {
        Intent intent = new Intent(this, IoManageActivity.class);
        intent.putExtra(IoManageActivity.EXTRA_MODE, mode);
        intent.putExtra(IoManageActivity.EXTRA_ITEM_ID, item.getId());
        intent.putExtra(IoManageActivity.EXTRA_ITEM_CODE, item.getSyncCode());
        intent.putExtra(IoManageActivity.EXTRA_ITEM_NAME, safe(item.getName()));
        intent.putExtra(IoManageActivity.EXTRA_ITEM_SPEC, safe(item.getSpec()));
        intent.putExtra(IoManageActivity.EXTRA_ITEM_UNIT, safe(item.getUnit()));
        intent.putExtra(IoManageActivity.EXTRA_ITEM_QTY, item.getQty());
        intent.putExtra(IoManageActivity.EXTRA_ITEM_PRICE, item.getPrice());
        intent.putExtra(IoManageActivity.EXTRA_ITEM_MEASURE_TYPE, item.getMeasureType());
        intent.putExtra(IoManageActivity.EXTRA_ITEM_EXT_JSON, safe(item.getExtJson()));
        // Example: opened from a list filtered to shelf B2, the shelf extra is B2 whatever the
        // item row names; a merge placeholder becomes empty.
        intent.putExtra(IoManageActivity.EXTRA_ITEM_WAREHOUSE,
                realLocation(TextUtils.isEmpty(stockWarehouse) ? item.getWarehouse() : stockWarehouse));
        intent.putExtra(IoManageActivity.EXTRA_ITEM_SHELF,
                realLocation(TextUtils.isEmpty(stockShelf) ? item.getShelf() : stockShelf));
        startActivity(intent);
    }

    /**
     * Offline everything comes from the local store. Online the item's own data is shown first,
     * then replaced by the server's stock rows and images.
     */
    private void loadDetail() {
        // The item rows are bound in both modes; only stock and images depend on the mode.
        bindItem();
        if (WmsOnlineService.isOnlineMode(this)) {
            // Until the server answers, the item itself is the single stock row and its cover the
            // only image.
            bindStock(Collections.singletonList(item));
            bindImages(coverOnly());
            loadOnline();
        } else {
            bindStock(localStockRows());
            bindImages(localImages());
        }
    }

    private void loadOnline() {
        // The generation is raised before the thread starts, so a reply of any earlier call is
        // dropped once this one is running.
        final int generation = ++loadGeneration;
        final long itemId = item.getId();
        // Id and code are captured, since item can be replaced before the worker runs.
        final String code = item.getSyncCode();
        pbLoading.setVisibility(View.VISIBLE);
        new Thread(() -> {
            Item master = null;
            List<Item> stock = null;
            List<ImageRef> images = null;
            Exception error = null;
            try {
                // The code lookup also refreshes the local cache, which the edit page reads.
                if (!TextUtils.isEmpty(code)) master = WmsOnlineService.findItemByCodeOnline(this, code);
                // The server id comes from the lookup. A local id is used only when there is no
                // code to search by, since rows made offline carry local ids.
                long stockItemId = master != null && master.getId() > 0 ? master.getId()
                        : (TextUtils.isEmpty(code) ? Math.max(0L, itemId) : 0L);
                // With neither an id nor a code the stock list is empty rather than unfiltered.
                List<Item> rows = stockItemId > 0 || !TextUtils.isEmpty(code)
                        ? WmsOnlineService.queryStockSummary(this, stockItemId, code,
                        stockWarehouse, stockShelf, 1, STOCK_PAGE_SIZE)
                        : new ArrayList<>();
                stock = new ArrayList<>();
                for (Item row : rows) {
                    // With no id the query was a keyword search, so only rows of this code count.
                    if (stockItemId > 0 ? row.getId() == stockItemId : code.equalsIgnoreCase(row.getSyncCode())) {
                        stock.add(row);
                    }
                }
                // Images are fetched only with a server id; otherwise images stays null and the
                // cover already shown stays.
                if (stockItemId > 0) {
                    images = new ArrayList<>();
                    for (WmsMasterDataService.RemoteImage remote : WmsMasterDataService.fetchItemImages(this, stockItemId)) {
                        ImageRef ref = new ImageRef();
                        // Server images become ImageRefs holding just the URL, which the grid
                        // loads like a local path.
                        ref.setPath(remote.url);
                        images.add(ref);
                    }
                }
            } catch (Exception e) {
                // A failure keeps the results gathered so far; the later steps simply did not run.
                error = e;
            }
            final Item masterResult = master;
            final List<Item> stockResult = stock;
            final List<ImageRef> imageResult = images;
            final Exception errorResult = error;
            runOnUiThread(() -> {
                // A dropped reply leaves the progress bar to the newer load.
                if (isFinishing() || isDestroyed() || generation != loadGeneration) return;
                pbLoading.setVisibility(View.GONE);
                // Whatever arrived before a failure is still shown.
                if (masterResult != null) {
                    // Later actions and the edit reload then use the server item's id and code.
                    item = masterResult;
                    bindItem();
                }
                if (stockResult != null) bindStock(stockResult);
                // An empty server image list falls back to the cover of the item now bound.
                if (imageResult != null) bindImages(imageResult.isEmpty() ? coverOnly() : imageResult);
                if (errorResult != null) {
                    ToastUtils.toast(WmsOnlineService.describeOperationError(errorResult, "物料详情加载失败"));
                }
            });
        }).start();
    }

    private void bindItem() {
        // Unit row example: unit "pcs" with measure label L gives "pcs（L）"; an empty unit shows
        // the label alone.
        String unit = displayUnit();
        setRow(rowItemCode, "物料编码", item.getSyncCode());
        setRow(rowItemDesc, "物料名称", item.getName());
        setRow(rowItemSpec, "规格", item.getSpec());
        setRow(rowItemUnit, "单位", TextUtils.isEmpty(unit)
                ? item.getMeasureLabel()
                : unit + "（" + item.getMeasureLabel() + "）");
        setRow(rowItemCategory, "物料分类", item.getCategoryName());
        // Price goes through trim0, so 12.5 shows as "12.5" and 12.0 as "12".
        setRow(rowItemPrice, "单价", trim0(item.getPrice()));
        setRow(rowWarehouse, "仓库", item.getWarehouse());
        setRow(rowItemLocation, "库位", item.getShelf());
        renderExtFields(item.getExtJson());
    }

    /**
     * Local rows keep one warehouse and shelf each, so the same code in other places is a
     * separate row. Rows are matched on the exact code within the caller's stock filter; the item
     * itself stands in when none match.
     */
    private List<Item> localStockRows() {
        String code = item.getSyncCode();
        List<Item> rows = new ArrayList<>();
        if (!TextUtils.isEmpty(code)) {
            // Only rows whose code equals this item's, ignoring case, are kept from the search
            // result, which is asked for in QTY_DESC order.
            List<Item> found = StockSimpleRepo.queryItemsByName(code, stockWarehouse, stockShelf,
                    "QTY_DESC", 1, STOCK_PAGE_SIZE);
            for (Item row : found) {
                if (code.equalsIgnoreCase(row.getSyncCode())) rows.add(row);
            }
        }
        // Without matches the item itself is shown as the single stock row.
        if (rows.isEmpty()) rows.add(item);
        return rows;
    }

    /**
     * The total is the sum of the rows. A row carrying server stock details lists each detail as
     * warehouse / location / batch; any other row lists its own warehouse and shelf.
     */
    private void bindStock(List<Item> rows) {
        String unit = displayUnit();
        double total = 0d;
        llStockDistribution.removeAllViews();
        for (Item row : rows) {
            // The total adds each row's own quantity, not the sums of its details.
            total += row.getQty();
            JSONArray details = stockDetails(row.getExtJson());
            if (details != null && details.length() > 0) {
                for (int i = 0; i < details.length(); i++) {
                    JSONObject detail = details.optJSONObject(i);
                    if (detail == null) continue;
                    // Place example: warehouseName "A", empty shelf, locationCode "L1" and batchNo
                    // "B7" give "A / L1 / B7"; an empty name falls back to its code.
                    String place = join(firstNonEmpty(detail.optString("warehouseName"), detail.optString("warehouseCode")),
                            firstNonEmpty(detail.optString("shelf"), detail.optString("locationCode")));
                    String batch = detail.optString("batchNo");
                    if (!TextUtils.isEmpty(batch)) place = join(place, batch);
                    // A detail with no qty counts as 0.
                    appendRow(llStockDistribution, place, trim0(detail.optDouble("qty", 0d)) + unit);
                }
            } else {
                appendRow(llStockDistribution, join(safe(row.getWarehouse()), safe(row.getShelf())),
                        trim0(row.getQty()) + unit);
            }
        }
        setRow(rowQty, "库存数量", trim0(total) + unit);
        // The label and list hide when nothing was appended, such as an empty server stock result,
        // while the total then shows 0.
        boolean hasRows = llStockDistribution.getChildCount() > 0;
        tvStockLabel.setVisibility(hasRows ? View.VISIBLE : View.GONE);
        llStockDistribution.setVisibility(hasRows ? View.VISIBLE : View.GONE);
    }

    private List<ImageRef> localImages() {
        List<ImageRef> refs = new ArrayList<>();
        // Items with id 0 or less, such as a rebuilt one, have no local images to look up.
        if (item.getId() > 0) {
            try {
                // Newest first; a query failure leaves the list empty, so the cover is used.
                refs.addAll(LitePal.where("refType=? AND refId=?", IMAGE_REF_TYPE_ITEM, String.valueOf(item.getId()))
                        .order("createdAt desc")
                        .find(ImageRef.class));
            } catch (Exception ignored) {
            }
        }
        return refs.isEmpty() ? coverOnly() : refs;
    }

    /**
     * The cover image stands in when the item has no image list.
     */
    private List<ImageRef> coverOnly() {
        List<ImageRef> refs = new ArrayList<>();
        if (!TextUtils.isEmpty(item.getCoverImageUrl())) {
            ImageRef cover = new ImageRef();
            cover.setPath(item.getCoverImageUrl());
            refs.add(cover);
        }
        return refs;
    }

    private void bindImages(List<ImageRef> refs) {
        // The whole grid is refreshed, and the empty text replaces it when there is nothing to
        // show.
        imageData.clear();
        imageData.addAll(refs);
        if (rvImages.getAdapter() != null) rvImages.getAdapter().notifyDataSetChanged();
        tvImagesEmpty.setVisibility(imageData.isEmpty() ? View.VISIBLE : View.GONE);
        rvImages.setVisibility(imageData.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Only the item custom fields (target 1) are shown, in their defined order and with their
     * labels; stock keys the server keeps in extJson are left out. Empty values are skipped and
     * the block is hidden when nothing is left.
     */
    private void renderExtFields(String extJson) {
        llExtFields.removeAllViews();
        JSONObject obj = null;
        if (!TextUtils.isEmpty(extJson)) {
            try {
                obj = new JSONObject(extJson);
            } catch (Exception ignored) {
            }
        }
        // Empty or invalid JSON leaves obj null, and the block is hidden.
        if (obj != null) {
            List<CustomField> fields = new ArrayList<>();
            try {
                // Field definitions come in id order; a query failure shows no fields.
                fields.addAll(LitePal.where("target=?", "1").order("id asc").find(CustomField.class));
            } catch (Exception ignored) {
            }
            for (CustomField field : fields) {
                String key = field.getFieldKey();
                // Keys without a definition key, absent from the JSON or holding JSON null are
                // skipped.
                if (TextUtils.isEmpty(key) || !obj.has(key) || obj.isNull(key)) continue;
                // Numbers and other values show as their text; booleans become the yes and no
                // words.
                String value = String.valueOf(obj.opt(key));
                if ("true".equalsIgnoreCase(value)) value = "是";
                if ("false".equalsIgnoreCase(value)) value = "否";
                if (TextUtils.isEmpty(value)) continue;
                // A field without a label shows its key instead.
                appendRow(llExtFields, TextUtils.isEmpty(field.getLabel()) ? key : field.getLabel(), value);
            }
        }
        llExtFields.setVisibility(llExtFields.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    private Item itemFromExtras(Intent in, long itemId, String code) {
        Item built = new Item();
        // A missing id of -1 becomes 0, which localImages and loadOnline treat as no id.
        built.setId(Math.max(0L, itemId));
        built.setItemCode(code);
        // The code serves as both the item code and the QR code.
        built.setQrCode(code);
        built.setName(safe(in.getStringExtra(EXTRA_ITEM_NAME)));
        built.setSpec(safe(in.getStringExtra(EXTRA_ITEM_SPEC)));
        built.setUnit(safe(in.getStringExtra(EXTRA_ITEM_UNIT)));
        built.setQty(in.getDoubleExtra(EXTRA_ITEM_QTY, 0d));
        built.setExtJson(safe(in.getStringExtra(EXTRA_ITEM_EXT_JSON)));
        // The place comes from the caller's stock filter, the only location known for the rebuilt
        // row.
        built.setWarehouse(stockWarehouse);
        built.setShelf(stockShelf);
        return built;
    }

    private String displayUnit() {
        // Weight-managed items are always counted in kg.
        return item.isWeightManaged() ? "kg" : safe(item.getUnit());
    }

    private static JSONArray stockDetails(String extJson) {
        if (TextUtils.isEmpty(extJson)) return null;
        try {
            // Null when the JSON is empty, invalid, or has no stockDetails array.
            return new JSONObject(extJson).optJSONArray("stockDetails");
        } catch (Exception e) {
            return null;
        }
    }

    private void setRow(View row, String label, String value) {
        ((TextView) row.findViewById(R.id.tv_label)).setText(label);
        // An empty value is shown as a dash rather than a blank cell.
        ((TextView) row.findViewById(R.id.tv_value)).setText(TextUtils.isEmpty(value) ? "—" : value);
    }

    private void appendRow(LinearLayout parent, String label, String value) {
        View row = getLayoutInflater().inflate(R.layout.include_detail_row, parent, false);
        setRow(row, label, value);
        parent.addView(row);
    }

    private static void setMenuVisible(Menu menu, int itemId, boolean visible) {
        MenuItem menuItem = menu.findItem(itemId);
        if (menuItem != null) menuItem.setVisible(visible);
    }

    /**
     * The merge placeholders of the stock lists name no real place and become "".
     */
    private static String realLocation(String value) {
        String v = safe(value);
        return "多仓库".equals(v) || "多库位".equals(v) || "无库位".equals(v) ? "" : v;
    }

    /**
     * ("A", "") gives "A", ("", "B") gives "B", ("A", "B") gives "A / B".
     */
    private static String join(String first, String second) {
        if (TextUtils.isEmpty(first)) return second;
        if (TextUtils.isEmpty(second)) return first;
        return first + " / " + second;
    }

    private static String firstNonEmpty(String first, String second) {
        // The first value is returned untrimmed; only the fallback is trimmed.
        return TextUtils.isEmpty(first) ? safe(second) : first;
    }

    /**
     * Rounds to 3 decimals half-up and drops trailing zeros, e.g. 1.23456 gives "1.235" and 10.0
     * gives "10".
     */
    private static String trim0(double v) {
        return BigDecimal.valueOf(v).setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    private static String safe(String s) {
        // Null-safe and trimmed; used for every extra and string field shown.
        return s == null ? "" : s.trim();
    }

    /* ========================= 只读图片网格适配器 ========================= */

    /**
     * Local paths and server URLs both go through RemoteImageLoader; a tap opens its preview.
     */
    private static class ReadOnlyImageAdapter extends RecyclerView.Adapter<ReadOnlyImageAdapter.VH> {
        /**
         * The activity's imageData itself, so its refills show after notifyDataSetChanged.
         */
        private final List<ImageRef> data;

        ReadOnlyImageAdapter(List<ImageRef> data) {
            this.data = data;
        }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ImageView imageView = new ImageView(parent.getContext());
            // A 72 dp square with 4 dp margins in the 4-column grid.
            int size = (int) (parent.getResources().getDisplayMetrics().density * 72);
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(size, size);
            int margin = (int) (parent.getResources().getDisplayMetrics().density * 4);
            params.setMargins(margin, margin, margin, margin);
            imageView.setLayoutParams(params);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            return new VH(imageView);
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            ImageRef ref = data.get(position);
            ImageView imageView = (ImageView) holder.itemView;
            RemoteImageLoader.load(imageView, ref.getPath());
            // The listener is set on every bind, so a recycled view previews the path of its
            // current row.
            imageView.setOnClickListener(v -> RemoteImageLoader.showPreview(v.getContext(), ref.getPath()));
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        static class VH extends RecyclerView.ViewHolder {
            VH(@NonNull View itemView) {
                super(itemView);
            }
        }
    }
}
