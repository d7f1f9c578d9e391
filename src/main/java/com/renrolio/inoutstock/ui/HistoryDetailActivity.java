/*
 * Shows one stock in/out record read-only, loaded by the database id in the intent, after checking
 * the viewer's permission for the record's direction. onCreate fills the fixed rows, renders
 * extJson entries as label/value rows into llExtFields, loads the linked images into a four-column
 * grid, then appends partner, operator, remark and time rows after the extension rows in that same
 * container. The print menu item renders the record to a bitmap with the saved receipt template,
 * trims blank space and sends it to PrintManager. The grid adapter shares the imageData list with
 * the activity, so reloads change it in place and then notify.
 */
package com.renrolio.inoutstock.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.core.print.ReceiptBitmapFactory;
import com.renrolio.inoutstock.core.print.ReceiptTemplatePrefs;
import com.renrolio.inoutstock.data.model.CustomField;
import com.renrolio.inoutstock.data.model.ImageRef;
import com.renrolio.inoutstock.data.model.InventoryIO;
import com.renrolio.inoutstock.sync.RolePermissions;
import com.renrolio.inoutstock.sync.SyncPrefs;
import com.renrolio.inoutstock.sync.net.ReceiptTemplateService;
import com.renrolio.inoutstock.utils.ImagePreviewUtils;
import com.renrolio.library.util.BitmapUtil;
import com.renrolio.printerlibrary.print.PrintManager;
import com.xuexiang.xutil.tip.ToastUtils;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.litepal.LitePal;

public class HistoryDetailActivity extends AppCompatActivity {

    /**
     * Intent key for the record id as a long; a missing or non-positive value closes the screen.
     */
    public static final String EXTRA_IO_ID = "extra_io_id";

    /**
     * refType value that ImageRef rows use to point at InventoryIO records; reloadImages filters
     * on it together with the record id.
     */
    private static final int IMAGE_REF_TYPE_IO = 2;

    /**
     * Set once in onCreate and read later by printReceipt and reloadImages, so they rely on
     * onCreate having passed its early finish checks.
     */
    private InventoryIO record;

    /**
     * Included row layouts, each expected to contain tv_label and tv_value for setRow.
     */
    private View rowItemCode, rowItemDesc, rowWarehouse, rowItemLocation, rowOrderQty;
    /**
     * Holds the extension rows first and then the trailing fixed rows, because renderExtFields
     * clears it before onCreate appends.
     */
    private LinearLayout llExtFields;

    // 图片列表（只读）
    private RecyclerView rvImages;
    /**
     * The adapter holds this same instance, so it must be changed in place, never reassigned.
     */
    private final List<ImageRef> imageData = new ArrayList<>();

    /**
     * Used for the time row and passed to the receipt renderer; SimpleDateFormat is not
     * thread-safe.
     */
    private final SimpleDateFormat sdf =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_detail);
        // Runs in the background; printing uses whatever ReceiptTemplatePrefs.load returns at the
        // moment of printing.
        ReceiptTemplateService.refreshAsync(this);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> finish());

        // bind include rows
        rowItemCode = findViewById(R.id.row_item_code);
        rowItemDesc = findViewById(R.id.row_item_desc);
        rowWarehouse = findViewById(R.id.row_warehouse);
        rowItemLocation = findViewById(R.id.row_item_location);
        rowOrderQty = findViewById(R.id.row_order_qty);
        llExtFields = findViewById(R.id.ll_ext_fields_container);

        // images
        rvImages = findViewById(R.id.recycler_images);

        // The -1 default makes a missing extra fail the id check below.
        long id = getIntent().getLongExtra(EXTRA_IO_ID, -1L);
        if (id <= 0) {
            ToastUtils.toast("参数错误");
            finish();
            return;
        }

        // finish() does not stop onCreate, so each return after it is needed to avoid using a null
        // record below.
        record = LitePal.find(InventoryIO.class, id);
        if (record == null) {
            ToastUtils.toast("记录不存在");
            finish();
            return;
        }

        // Direction comes from the quantities, with NaN read as 0: inQty 5 and outQty 0 is in-only
        // and needs inbound.view; both positive or both zero falls back to the general IO history
        // permission.
        boolean isInOnly = safeD(record.getInQty()) > 0 && safeD(record.getOutQty()) <= 0;
        boolean isOutOnly = safeD(record.getOutQty()) > 0 && safeD(record.getInQty()) <= 0;
        boolean allowed = isInOnly
                ? SyncPrefs.hasAnyPermission(this, "inbound.view")
                : isOutOnly
                ? SyncPrefs.hasAnyPermission(this, "outbound.view")
                : RolePermissions.canViewIoHistory(this);
        if (!allowed) {
            ToastUtils.toast("无权查看该单据");
            finish();
            return;
        }

        setTitle(isInOnly
                ? "入库单明细信息"
                : isOutOnly
                ? "出库单明细信息"
                : "出入库明细信息");

        setRow(rowItemCode, "物料号", nz(record.getQrCode()));
        setRow(rowItemDesc, "物料名称", nz(record.getItemName()));
        setRow(rowWarehouse, "仓库", nz(record.getWarehouse()));
        setRow(rowItemLocation, "库位", nz(record.getShelf()));

        // Empty when neither quantity is positive; the row is then hidden instead of showing a
        // dash.
        String qtyText = buildQtyText(record);
        if (TextUtils.isEmpty(qtyText)) {
            rowOrderQty.setVisibility(View.GONE);
        } else {
            setRow(rowOrderQty, "数量", qtyText);
        }

        // 外部字段（动态）
        renderExtFields(llExtFields, nz(record.getExtJson()));

        // 图片区域
        setupImageGrid();

        // Added after renderExtFields so these rows sit below the extension fields; calling
        // renderExtFields later would remove them.
        appendRow(llExtFields, R.layout._detail_row, getString(R.string.order_detail_label_partner), nz(record.getPartnerName()));
        appendRow(llExtFields, R.layout._detail_row, "操作人", nz(record.getOperator()));
        // Turns literal backslash-n sequences stored in the remark into real line breaks.
        appendRow(llExtFields, R.layout._detail_row, "备注", nz(record.getRemark()).replace("\\n", "\n"));
        // A createdAt of zero or less is treated as unset and the time row is left out.
        if (record.getCreatedAt() > 0L) {
            appendRow(llExtFields, R.layout._detail_row, "时间", sdf.format(new Date(record.getCreatedAt())));
        }
        // Needed because renderExtFields hides the container when there are no extension fields,
        // while the rows above still belong in it.
        llExtFields.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_order_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getItemId() == R.id.action_print) {
            printReceipt();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Any exception from rendering, trimming or sending ends in a toast; a null message leaves
     * only the prefix.
     */
    private void printReceipt() {
        try {
            Bitmap bitmap = buildReceiptBitmap();
            bitmap = BitmapUtil.removeBlankSpace(bitmap);

            PrintManager.get().printImage(bitmap, false, 0);

            ToastUtils.toast("已发送打印");
        } catch (Exception e) {
            ToastUtils.toast("打印失败：" + (e.getMessage() == null ? "" : e.getMessage()));
        }
    }

    private Bitmap buildReceiptBitmap() {
        return ReceiptBitmapFactory.renderSingle(record, sdf, ReceiptTemplatePrefs.load(this));
    }

    /**
     * y is the top of the text line: with y 10, top -20, bottom 5 and spacing 4, the baseline is
     * 30 and the next y returned is 39.
     */
    private int drawText(Canvas canvas, String text, int startX, int y, Paint p, int spacing) {
        Paint.FontMetrics fm = p.getFontMetrics();
        int baseline = (int) (y - fm.top);
        canvas.drawText(text == null ? "" : text, startX, baseline, p);
        return (int) (baseline + fm.bottom + spacing);
    }

    /**
     * Draws a one-pixel grey line inset by padding on both sides and returns the y for the next
     * element, 14 pixels lower.
     */
    private int drawDivider(Canvas canvas, int widthPx, int padding, int y) {
        Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        line.setColor(0xFFBBBBBB);
        line.setStrokeWidth(1f);
        canvas.drawLine(padding, y, widthPx - padding, y, line);
        return y + 14;
    }

    /**
     * An empty value is shown as a dash; root must contain tv_label and tv_value.
     */
    private void setRow(View root, String label, String value) {
        TextView tvLabel = root.findViewById(R.id.tv_label);
        TextView tvValue = root.findViewById(R.id.tv_value);
        tvLabel.setText(label);
        tvValue.setText(TextUtils.isEmpty(value) ? "—" : value);
    }

    private void appendRow(LinearLayout parent, @LayoutRes int rowLayout, String label, String value) {
        // Inflated with attachToRoot false so the parent's layout params apply, then added
        // explicitly.
        View v = getLayoutInflater().inflate(rowLayout, parent, false);
        setRow(v, label, value);
        parent.addView(v);
    }

    /**
     * Hides and clears first, so absent, malformed or empty JSON leaves no rows; a parse error is
     * silently ignored.
     */
    private void renderExtFields(LinearLayout container, String extJson) {
        container.setVisibility(View.GONE);
        container.removeAllViews();
        if (TextUtils.isEmpty(extJson)) {
            return;
        }

        Map<String, String> labelMap = loadExtLabelMap();

        JSONObject obj;
        try {
            obj = new JSONObject(extJson);
        } catch (Exception e) {
            return;
        }
        if (obj.length() == 0) {
            return;
        }

        container.setVisibility(View.VISIBLE);

        Iterator<String> it = obj.keys();
        while (it.hasNext()) {
            String key = it.next();
            if ("fifoBatches".equalsIgnoreCase(key) || "fifoAllocations".equalsIgnoreCase(key)) {
                continue;
            }
            Object v = obj.opt(key);
            // Falls back to the raw key when no custom field defines a label for it.
            String label = labelMap.getOrDefault(key, key);
            // JSON null becomes empty and then a dash; "true" and "false" in any case become 是 and
            // 否; nested values show their JSON text.
            String value = (v == JSONObject.NULL || v == null) ? "" : String.valueOf(v);
            if ("true".equalsIgnoreCase(value)) value = "是";
            if ("false".equalsIgnoreCase(value)) value = "否";

            appendRow(container, R.layout._detail_row, label, TextUtils.isEmpty(value) ? "—" : value);
        }
    }

    /**
     * Reads custom fields with target 2 in id order; a blank label falls back to the key, blank
     * keys are skipped, a later field with the same key replaces the earlier label, and any
     * database error yields an empty map so raw keys are shown.
     */
    private Map<String, String> loadExtLabelMap() {
        Map<String, String> map = new LinkedHashMap<>();
        try {
            List<CustomField> fields = LitePal.where("target=?", "2")
                    .order("id asc")
                    .find(CustomField.class);
            if (fields != null) {
                for (CustomField f : fields) {
                    String k = f.getFieldKey();
                    String lb = TextUtils.isEmpty(f.getLabel()) ? k : f.getLabel();
                    if (!TextUtils.isEmpty(k)) {
                        map.put(k, lb);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return map;
    }

    /* ========================= 图片网格 ========================= */

    private void setupImageGrid() {
        rvImages.setLayoutManager(new GridLayoutManager(this, 4));
        // A tap on a thumbnail opens the preview for that ImageRef.
        rvImages.setAdapter(new ReadOnlyImageAdapter(imageData, ref -> ImagePreviewUtils.previewImage(this, ref)));
        reloadImages();
    }

    private void reloadImages() {
        imageData.clear();
        try {
            // Images linked to this record, newest first.
            List<ImageRef> refs = LitePal.where("refType=? AND refId=?", String.valueOf(IMAGE_REF_TYPE_IO), String.valueOf(record.getId()))
                    .order("createdAt desc")
                    .find(ImageRef.class);
            if (refs != null) {
                imageData.addAll(refs);
            }
        } catch (Exception ignored) {
        }
        // The adapter is already set when called from setupImageGrid; the null check guards calls
        // made before that.
        if (rvImages.getAdapter() != null) rvImages.getAdapter().notifyDataSetChanged();
    }

    /* ========================= 工具 ========================= */

    private static double safeD(double v) {
        // Maps NaN to 0 so the greater-than-zero checks treat it as no quantity; infinities pass
        // through.
        return Double.isNaN(v) ? 0.0 : v;
    }

    /**
     * With in 2.5, out 0 and unit kg this gives "2.5kg"; with both positive, e.g. out 1, it gives
     * "2.5kg / 1kg"; with neither it gives "".
     */
    private static String buildQtyText(InventoryIO r) {
        double in = safeD(r.getInQty());
        double out = safeD(r.getOutQty());
        String unit = nz(r.getUnit());

        StringBuilder sb = new StringBuilder();
        if (in > 0) sb.append(trim0(in)).append(unit);
        if (in > 0 && out > 0) sb.append(" / ");
        if (out > 0) sb.append(trim0(out)).append(unit);
        return sb.toString();
    }

    private static String trim0(double v) {
        // Rounds half-up to three decimals, drops trailing zeros and avoids exponent form: 1.23456
        // gives "1.235", 2.0 gives "2".
        return BigDecimal.valueOf(v).setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    /* ========================= 只读图片网格适配器 ========================= */

    private static class ReadOnlyImageAdapter extends RecyclerView.Adapter<ReadOnlyImageAdapter.VH> {

        /**
         * Receives the tapped ImageRef.
         */
        interface OnClick {
            void onClick(ImageRef ref);
        }

        private final List<ImageRef> data;
        private final OnClick click;

        ReadOnlyImageAdapter(List<ImageRef> data, OnClick click) {
            this.data = data;
            this.click = click;
        }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ImageView iv = new ImageView(parent.getContext());
            // 72dp square cells with 4dp margins: at density 2 that is 144 pixels with 8-pixel
            // margins.
            int size = (int) (72 * parent.getResources().getDisplayMetrics().density / 1);
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(size, size);
            int m = (int) (4 * parent.getResources().getDisplayMetrics().density);
            lp.setMargins(m, m, m, m);
            iv.setLayoutParams(lp);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setForeground(parent.getContext().getDrawable(android.R.drawable.list_selector_background));
            return new VH(iv);
        }

        @Override
        public void onBindViewHolder(@NonNull VH h, int pos) {
            ImageRef r = data.get(pos);
            ImageView iv = (ImageView) h.itemView;
            try {
                Uri uri;
                // Stored rows with a leading slash resolve under the app's external files dir with
                // the slash dropped, so "/img/a.jpg" becomes img/a.jpg inside it; without that dir
                // the path is used as is, and other paths are parsed as URIs.
                if (r.getId() > 0 && !TextUtils.isEmpty(r.getPath()) && r.getPath().startsWith("/")) {
                    File dir = iv.getContext().getExternalFilesDir(null);
                    uri = Uri.fromFile(dir == null
                            ? new File(r.getPath())
                            : new File(dir, r.getPath().startsWith("/") ? r.getPath().substring(1) : r.getPath()));
                } else {
                    uri = Uri.parse(r.getPath());
                }
                iv.setImageURI(uri);
            } catch (Exception e) {
                // Any failure while resolving or loading shows the placeholder image.
                iv.setImageResource(R.drawable.ic_wms_image);
            }
            // Set again on each bind so a recycled view opens its current item.
            iv.setOnClickListener(v -> {
                if (click != null) click.onClick(r);
            });
        }

        @Override
        public int getItemCount() {
            return data == null ? 0 : data.size();
        }

        static class VH extends RecyclerView.ViewHolder {
            VH(@NonNull View itemView) {
                super(itemView);
            }
        }
    }
}
