/*
 * Lets the user create or edit a single item record, covering its name and code, measure type,
 * category, warehouse and shelf, custom fields built at runtime, and an image grid. onCreate reads
 * the intent extras, looks the item up first by id and then by code, fills the form, builds inputs
 * from CustomField rows and loads images. In create or online mode, added images are staged as
 * URIs; in offline edit mode they are copied into app storage at once. Deletions are only recorded
 * in id sets until save. onSave validates, then either writes locally through ItemRepo or hands
 * the item to saveOnlineItem, which saves on a background thread and then finishes the screen.
 */
package com.renrolio.inoutstock.ui;

import android.app.DatePickerDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.data.model.CustomField;
import com.renrolio.inoutstock.data.model.ImageRef;
import com.renrolio.inoutstock.data.model.Item;
import com.renrolio.inoutstock.data.repo.CategoryRepo;
import com.renrolio.inoutstock.data.repo.ItemRepo;
import com.renrolio.inoutstock.sync.net.WmsMasterDataService;
import com.renrolio.inoutstock.sync.net.WmsOnlineService;
import com.renrolio.inoutstock.ui.adapter.ImageGridAdapter;
import com.renrolio.inoutstock.utils.RemoteImageLoader;
import com.xuexiang.xutil.tip.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.LitePal;

/** 物料新增/编辑页（含自定义字段、图片管理） */
public class ItemEditActivity extends AppCompatActivity {

    /**
     * Read with a default of -1; in edit mode only an id greater than 0 triggers
     * ItemRepo.findById, and EXTRA_ITEM_CODE is tried afterwards if that finds nothing.
     */
    public static final String EXTRA_ITEM_ID = "extra_item_id";
    /** 按编码查找当前物料；按ID未找到时使用 */
    public static final String EXTRA_ITEM_CODE = "extra_item_code";
    /**
     * Holds MODE_CREATE or MODE_EDIT; a missing extra falls back to MODE_CREATE, which also
     * decides the title and which save path onSave takes.
     */
    public static final String EXTRA_EDIT_MODE = "extra_edit_mode";
    public static final int MODE_CREATE = 1;
    public static final int MODE_EDIT = 2;

    /**
     * Starts from the intent, but saveOnlineItem can switch it to MODE_EDIT when the server save
     * succeeded and a later step failed, so a retry goes through the edit path with the saved
     * item.
     */
    private int editMode = MODE_CREATE;
    /**
     * -1 means no item; after a successful lookup it is overwritten with the found item's id, so
     * an item found by code still gets its real id.
     */
    private long itemId = -1L;
    private Item currentItem;

    private EditText etName, etCode, etSpec, etUnit, etPrice, etQty;
    private TextView tvMeasureQuantity, tvMeasureWeight;
    /**
     * Only ever "quantity" or "weight", because selectMeasureType normalises every value it is
     * given; onSave and mergeMeasureExtJson compare against these exact strings.
     */
    private String selectedMeasureType = "quantity";
    private EditText etWarehouse, etShelf, etCategory;
    /**
     * Null means uncategorised, matching entry 0 of the category picker.
     */
    private Long selectedCategoryId;
    private String selectedCategoryName = "";
    private LinearLayout llExtFields;
    private RecyclerView rvImages;
    private ImageGridAdapter imageAdapter;
    private View saveButton;

    /**
     * Filled by loadExtFieldDefsForItem; its order drives both the rows renderExtFields builds and
     * the keys gatherExtJson writes.
     */
    private final List<CustomField> extDefs = new ArrayList<>();
    /**
     * Keyed by field key, and holds the view whose value is read (EditText, Switch or Spinner),
     * not the wrapper layout added to the row.
     */
    private final Map<String, View> extViews = new HashMap<>();
    /**
     * Backing list shared with ImageGridAdapter; reloadImages clears and rebuilds it in place, so
     * the adapter must not hold a copy.
     */
    private final List<ImageRef> imageData = new ArrayList<>();
    /**
     * Server images from loadRemoteImages, kept apart from imageData so reloadImages can re-filter
     * them against deleteRemoteImageIds on every rebuild.
     */
    private final List<ImageRef> remoteImageData = new ArrayList<>();
    // 相册/拍照选择的临时Uri，等保存后复制到应用私有目录
    private final List<Uri> stagedUris = Collections.synchronizedList(new ArrayList<>());
    /**
     * Ids of local ImageRef rows the user removed; nothing is deleted until a save succeeds, so
     * leaving without saving keeps them.
     */
    private final Set<Long> deleteRefIds = Collections.synchronizedSet(new HashSet<>());
    /**
     * Server image ids to delete; syncOnlineItemImages sends them to the server during an online
     * save.
     */
    private final Set<Long> deleteRemoteImageIds = Collections.synchronizedSet(new HashSet<>());
    // 生成编码所用的字符集
    private static final char[] CODE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
    /**
     * One shared SecureRandom feeds every character produced by randomCode.
     */
    private static final SecureRandom RAND = new SecureRandom();

    /**
     * Result of the location picker: warehouse and shelf are each replaced only when the returned
     * value is non-empty, so an empty result leaves the existing text in place.
     */
    private final ActivityResultLauncher<Intent> pickLocationLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    String whName = result.getData().getStringExtra("extra_warehouse");
                    String shelf = result.getData().getStringExtra("extra_shelf");
                    if (!TextUtils.isEmpty(whName)) etWarehouse.setText(safe(whName));
                    if (!TextUtils.isEmpty(shelf)) etShelf.setText(safe(shelf));
                }
            });

    // 选择仓库
    private final ActivityResultLauncher<Intent> pickWarehouseLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                // A new warehouse clears the shelf, because the shelf picker filters by warehouse
                // name and the old shelf was chosen for the previous warehouse.
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    String whName = result.getData().getStringExtra("warehouse_name");
                    if (!TextUtils.isEmpty(whName)) {
                        etWarehouse.setText(whName);
                        etShelf.setText("");
                    }
                }
            });

    /**
     * Kept across recreation through onSaveInstanceState, so the TakePicture result can still
     * locate the file if the activity was destroyed while the camera was open.
     */
    private Uri cameraUri;
    private final ActivityResultLauncher<Uri> takePhotoLauncher =
            registerForActivityResult(new ActivityResultContracts.TakePicture(), isSuccess -> {
                // In create or online mode the photo is only staged. In offline edit mode it is
                // copied and an ImageRef row is written at once, so it persists even if the user
                // never presses save.
                if (Boolean.TRUE.equals(isSuccess) && cameraUri != null) {
                    if (editMode == MODE_CREATE || WmsOnlineService.isOnlineMode(this)) {
                        stagedUris.add(cameraUri); reloadImages();
                    } else if (editMode == MODE_EDIT && currentItem != null) {
                        try { savePickedImage(currentItem.getId(), cameraUri); } catch (Exception e) { e.printStackTrace(); ToastUtils.toast("\u4fdd\u5b58\u62cd\u7167\u56fe\u7247\u5931\u8d25\uff1a" + e.getMessage()); }
                        reloadImages();
                    }
                }
            });

    private final ActivityResultLauncher<Intent> pickImagesLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                // A single pick arrives in getData and a multiple pick in ClipData; getData is
                // checked first, and null URIs inside ClipData are skipped.
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    List<Uri> uris = new ArrayList<>();
                    Intent data = result.getData();
                    if (data.getData() != null) {
                        uris.add(data.getData());
                    } else if (data.getClipData() != null) {
                        ClipData cd = data.getClipData();
                        for (int i = 0; i < cd.getItemCount(); i++) {
                            Uri uri = cd.getItemAt(i).getUri();
                            if (uri != null) uris.add(uri);
                        }
                    }
                    for (Uri uri : uris) {
                        // Asks to keep read access to each document URI so staged images can still
                        // be opened at save time; a failure is ignored and the URI is still used.
                        try { getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Exception ignored) {}
                    }
                    // Same split as the camera path: stage in create or online mode, copy into
                    // storage immediately in offline edit mode; each failed copy shows its own
                    // toast and the rest continue.
                    if (editMode == MODE_CREATE || WmsOnlineService.isOnlineMode(this)) {
                        stagedUris.addAll(uris);
                    } else if (editMode == MODE_EDIT && currentItem != null) {
                        for (Uri uri : uris) {
                            try { savePickedImage(currentItem.getId(), uri); } catch (Exception e) { e.printStackTrace(); ToastUtils.toast("\u4fdd\u5b58\u56fe\u7247\u5931\u8d25\uff1a" + e.getMessage()); }
                        }
                    }
                    reloadImages();
                }
            });

    // 拍照权限请求回调
    private final ActivityResultLauncher<String> requestCameraPermission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                // Granted leads straight to the camera; the two denial cases are told apart below.
                if (Boolean.TRUE.equals(isGranted)) {
                    actuallyLaunchCamera();
                } else {
                    // 检查是否永久拒绝
                    if (!shouldShowRequestPermissionRationale(android.Manifest.permission.CAMERA)) {
                        // After a denial, a false rationale flag is taken to mean the user chose
                        // not to be asked again, so a dialog offers the app's system settings page
                        // instead of requesting again.
                        new MaterialAlertDialogBuilder(this)
                                .setTitle("\u9700\u8981\u76f8\u673a\u6743\u9650")
                                .setMessage("\u62cd\u7167\u529f\u80fd\u9700\u8981\u76f8\u673a\u6743\u9650\uff0c\u8bf7\u5728\u8bbe\u7f6e\u4e2d\u5f00\u542f\u3002")
                                .setPositiveButton("\u53bb\u8bbe\u7f6e", (d, w) -> {
                                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                            Uri.parse("package:" + getPackageName()));
                                    startActivity(intent);
                                })
                                .setNegativeButton("\u53d6\u6d88", null)
                                .show();
                    } else {
                        ToastUtils.toast("\u76f8\u673a\u6743\u9650\u88ab\u62d2\u7edd\uff0c\u65e0\u6cd5\u62cd\u7167");
                    }
                }
            });

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored before any launcher callback can fire, because takePhotoLauncher reads
        // cameraUri when the result is delivered.
        if (savedInstanceState != null) cameraUri = savedInstanceState.getParcelable("camera_uri");
        setContentView(R.layout.activity_item_edit);
        
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());

        // A missing item id gives -1 and a missing code gives "" through safe, so the lookups
        // below skip cleanly.
        editMode = getIntent().getIntExtra(EXTRA_EDIT_MODE, MODE_CREATE);
        itemId = getIntent().getLongExtra(EXTRA_ITEM_ID, -1);
        String requestedCode = safe(getIntent().getStringExtra(EXTRA_ITEM_CODE));
        setTitle(editMode == MODE_CREATE ? "\u65b0\u589e\u7269\u6599" : "\u7f16\u8f91\u7269\u6599");

        etName = findViewById(R.id.et_name);
        etCode = findViewById(R.id.et_code);
        etSpec = findViewById(R.id.et_spec);
        etUnit = findViewById(R.id.et_unit);
        etCategory = findViewById(R.id.et_category);
        etPrice = findViewById(R.id.et_price);
        etQty = findViewById(R.id.et_qty);
        tvMeasureQuantity = findViewById(R.id.tv_measure_quantity);
        tvMeasureWeight = findViewById(R.id.tv_measure_weight);
        // Must run after etUnit and etQty are bound above, since selectMeasureType writes to both.
        setupMeasureSelector();
        // In online mode stock is computed by the server, so quantity is made read-only and
        // dimmed; onSave never sends this field online anyway.
        if (WmsOnlineService.isOnlineMode(this)) {
            etQty.setEnabled(false);
            etQty.setFocusable(false);
            etQty.setAlpha(0.65f);
            if (editMode == MODE_CREATE) etQty.setText("0");
        }
        rvImages = findViewById(R.id.recycler_images);
        llExtFields = findViewById(R.id.ll_ext_fields);

        etWarehouse = findViewById(R.id.et_warehouse);
        etShelf = findViewById(R.id.et_shelf);
        setupWarehousePicker(etWarehouse);
        setupShelfPicker(etShelf);
        setupCategoryPicker();

        // Four thumbnails per row; the adapter's callbacks route add, preview and delete into this
        // activity.
        rvImages.setLayoutManager(new GridLayoutManager(this, 4));
        imageAdapter = new ImageGridAdapter(this, imageData, new ImageGridAdapter.Callback() {
            @Override public void onAddClick() { showAddImageSheet(); }
            @Override public void onImageClick(ImageRef ref) { previewImage(ref); }
            @Override public void onDeleteClick(ImageRef ref) { onDeleteImage(ref); }
        });
        rvImages.setAdapter(imageAdapter);

        // Lookup order: by id first, then by code, and only in edit mode; create mode never loads
        // an item.
        if (editMode == MODE_EDIT && itemId > 0) currentItem = ItemRepo.findById(itemId);
        if (editMode == MODE_EDIT && currentItem == null && !TextUtils.isEmpty(requestedCode)) {
            currentItem = ItemRepo.findByCode(requestedCode);
        }
        // An edit request with no matching item closes the screen after a toast, so every later
        // step in edit mode can rely on currentItem being non-null.
        if (editMode == MODE_EDIT) {
            if (currentItem == null) {
                ToastUtils.toast("\u672a\u627e\u5230\u9700\u8981\u7f16\u8f91\u7684\u7269\u6599\uff0c\u8bf7\u5237\u65b0\u5217\u8868\u540e\u91cd\u8bd5");
                finish();
                return;
            }
            itemId = currentItem.getId();
            etName.setText(safe(currentItem.getName()));
            // Shows the first non-empty value among itemCode, qrCode, barcode and syncCode,
            // trimmed; onSave compares against the same chain to detect an unchanged code.
            etCode.setText(firstNonEmpty(currentItem.getItemCode(), currentItem.getQrCode(), currentItem.getBarcode(), currentItem.getSyncCode()));
            etSpec.setText(safe(currentItem.getSpec()));
            etUnit.setText(safe(currentItem.getUnit()));
            // Runs after the unit is filled, so a weight item always ends up showing "kg" whatever
            // unit was stored.
            selectMeasureType(currentItem.getMeasureType());
            selectedCategoryId = currentItem.getCategoryId();
            selectedCategoryName = safe(currentItem.getCategoryName());
            etCategory.setText(selectedCategoryName);
            // Numbers appear in Java's double format, for example a price of 12 shows as "12.0".
            etPrice.setText(String.valueOf(currentItem.getPrice()));
            etQty.setText(String.valueOf(currentItem.getQty()));
            if (etWarehouse != null) etWarehouse.setText(safe(currentItem.getWarehouse()));
            if (etShelf != null) etShelf.setText(safe(currentItem.getShelf()));
        }

        // 自动生成13位大写字母编码
        ImageButton btnAutoCode = findViewById(R.id.btn_auto_code);
        // The button is optional in the layout; each press draws a fresh code and moves the cursor
        // to its end.
        if (btnAutoCode != null) {
            btnAutoCode.setOnClickListener(v -> {
                String code = generateUniqueCode();
                etCode.setText(code);
                etCode.setSelection(code.length());
                ToastUtils.toast("\u5df2\u751f\u6210\u7f16\u7801\uff1a" + code);
            });
        }

        // 实时校验编码只能大写字母+数字
        etCode.addTextChangedListener(new TextWatcher() {
            String last = "";
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Re-filters every edit; for example "ab-1" becomes "AB1". The listener is removed
            // around setText because setText would otherwise call afterTextChanged again on its
            // own output.
            @Override public void afterTextChanged(Editable s) {
                String v = sanitizeCode(s);
                if (!v.equals(s.toString())) {
                    etCode.removeTextChangedListener(this);
                    etCode.setText(v);
                    etCode.setSelection(v.length());
                    etCode.addTextChangedListener(this);
                }
                last = v;
            }
        });

        // Definitions must be loaded before rendering, since renderExtFields iterates extDefs;
        // create mode passes null, so every field starts empty.
        loadExtFieldDefsForItem();
        renderExtFields(currentItem != null ? safe(currentItem.getExtJson()) : null);

        ImageButton btnAddImage = findViewById(R.id.btn_add_image);
        if (btnAddImage != null) btnAddImage.setOnClickListener(v -> showAddImageSheet());
        saveButton = findViewById(R.id.btn_save);
        saveButton.setOnClickListener(v -> onSave());

        // Shows local and staged images now; in online edit mode, remote images join later when
        // the background fetch completes.
        reloadImages();
        if (editMode == MODE_EDIT && WmsOnlineService.isOnlineMode(this)) loadRemoteImages();
    }

    @Override protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the pending camera file is saved; staged URIs and deletion sets are not written
        // into the bundle.
        if (cameraUri != null) outState.putParcelable("camera_uri", cameraUri);
    }

    /**
     * Both labels act as a two-way toggle; the initial call applies the default "quantity" state
     * to the views.
     */
    private void setupMeasureSelector() {
        tvMeasureQuantity.setOnClickListener(v -> selectMeasureType("quantity"));
        tvMeasureWeight.setOnClickListener(v -> selectMeasureType("weight"));
        selectMeasureType(selectedMeasureType);
    }

    /**
     * Anything other than "weight", compared case-insensitively and including null, becomes
     * "quantity". Weight locks the unit field to "kg"; switching back re-enables the field but
     * leaves "kg" in it.
     */
    private void selectMeasureType(String type) {
        selectedMeasureType = "weight".equalsIgnoreCase(type) ? "weight" : "quantity";
        boolean weight = "weight".equals(selectedMeasureType);
        tvMeasureQuantity.setSelected(!weight);
        tvMeasureWeight.setSelected(weight);
        etUnit.setEnabled(!weight);
        etUnit.setAlpha(weight ? 0.65f : 1f);
        if (weight) etUnit.setText("kg");
        // Online mode always uses the read-only stock hint; otherwise the hint follows the measure
        // type.
        etQty.setHint(WmsOnlineService.isOnlineMode(this)
                ? "\u5e93\u5b58\u7531\u51fa\u5165\u5e93\u548c\u76d8\u70b9\u81ea\u52a8\u8ba1\u7b97"
                : (weight ? "\u5e93\u5b58\u91cd\u91cf (kg)" : "\u5e93\u5b58\u6570\u91cf"));
    }

    /**
     * The field cannot be typed into; a tap opens the warehouse list in pick mode and the result
     * arrives in pickWarehouseLauncher.
     */
    private void setupWarehousePicker(@NonNull EditText et) {
        et.setFocusable(false);
        et.setClickable(true);
        et.setInputType(android.text.InputType.TYPE_NULL);
        et.setHint(TextUtils.isEmpty(et.getText()) ? "\u8bf7\u9009\u62e9\u5e93\u623f" : et.getText());
        et.setOnClickListener(v -> {
            Intent intent = new Intent(this, WarehouseManageActivity.class);
            intent.putExtra("mode", "pick");
            pickWarehouseLauncher.launch(intent);
        });
    }

    /**
     * Read-only like the warehouse field; a tap is refused with a toast until a warehouse name is
     * present, because that name is passed as the location filter.
     */
    private void setupShelfPicker(@NonNull EditText et) {
        et.setFocusable(false);
        et.setClickable(true);
        et.setInputType(android.text.InputType.TYPE_NULL);
        et.setHint(TextUtils.isEmpty(et.getText()) ? "\u8bf7\u9009\u62e9\u8d27\u4f4d" : et.getText());
        et.setOnClickListener(v -> {
            String wh = (etWarehouse == null || etWarehouse.getText() == null)
                    ? "" : etWarehouse.getText().toString().trim();
            if (TextUtils.isEmpty(wh)) {
                ToastUtils.toast("\u8bf7\u5148\u9009\u62e9\u5e93\u623f");
                return;
            }
            Intent intent = new Intent(this, LocationPickActivity.class);
            intent.putExtra("arg_mode", 0);
            intent.putExtra("arg_filter_warehouse", wh);
            pickLocationLauncher.launch(intent);
        });
    }

    /**
     * Fetches categories on a background thread for each tap. Three parallel lists are filled
     * together so one dialog index maps to id, label and name. Entry 0 is uncategorised with a
     * null id, and rows with an id of 0 or less are skipped. For example, value 5, code "A1" and
     * label "Bolts" gives id 5 and the label "A1 - Bolts".
     */
    private void setupCategoryPicker() {
        etCategory.setOnClickListener(v -> new Thread(() -> {
            try {
                JSONArray data = CategoryRepo.list(this);
                List<Long> ids = new ArrayList<>();
                List<String> labels = new ArrayList<>();
                List<String> names = new ArrayList<>();
                ids.add(null); labels.add("\u672a\u5206\u7c7b"); names.add("");
                if (data != null) {
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject item = data.optJSONObject(i);
                        if (item == null) continue;
                        long id = item.optLong("value", item.optLong("id"));
                        if (id <= 0) continue;
                        String code = item.optString("code");
                        String name = item.optString("label", item.optString("name"));
                        ids.add(id);
                        labels.add((TextUtils.isEmpty(code) ? "" : code + " - ") + name);
                        names.add(name);
                    }
                }
                runOnUiThread(() -> new MaterialAlertDialogBuilder(this)
                        .setTitle("\u9009\u62e9\u7269\u6599\u5206\u7c7b")
                        .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                            selectedCategoryId = ids.get(which);
                            selectedCategoryName = names.get(which);
                            // Index 0 clears the field; any other choice shows the code-prefixed
                            // label, while selectedCategoryName keeps just the name for saving.
                            etCategory.setText(which == 0 ? "" : labels.get(which));
                        }).show());
            } catch (Exception e) {
                // Any failure, including a JSON error, only produces a toast; the current
                // selection is unchanged.
                runOnUiThread(() -> ToastUtils.toast("\u5206\u7c7b\u52a0\u8f7d\u5931\u8d25\uff1a" + e.getMessage()));
            }
        }).start());
    }

    /**
     * Without the camera permission the request goes through requestCameraPermission, whose
     * callback calls actuallyLaunchCamera on success.
     */
    private void launchCamera() {
        // 先检查拍照权限
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission.launch(android.Manifest.permission.CAMERA);
            return;
        }
        actuallyLaunchCamera();
    }

    /**
     * Creates a timestamp-named file under the app's images/temp directory and exposes it through
     * FileProvider. The authority packageName + ".fileprovider" must match a provider declared by
     * the app. The camera writes into this URI.
     */
    private void actuallyLaunchCamera() {
        File dir = new File(getExternalFilesDir("images/temp"), "photo_" + System.currentTimeMillis() + ".jpg");
        if (!dir.getParentFile().exists()) dir.getParentFile().mkdirs();
        cameraUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", dir);
        takePhotoLauncher.launch(cameraUri);
    }

    /**
     * Only CustomField rows with target "1" are loaded, in ascending id order; a query error is
     * logged and leaves no fields.
     */
    private void loadExtFieldDefsForItem() {
        extDefs.clear();
        try {
            List<CustomField> list = LitePal.where("target=?", "1").order("id asc").find(CustomField.class);
            if (list != null) extDefs.addAll(list);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Rebuilds every custom-field row from extDefs. extJson that fails to parse is treated as no
     * saved values. Type 2 gives a number input, 3 a date, 4 a switch and 5 a dropdown; any other
     * type, including 1, gives a plain text input.
     */
    private void renderExtFields(@Nullable String extJson) {
        llExtFields.removeAllViews();
        extViews.clear();
        JSONObject extObj = null;
        if (!TextUtils.isEmpty(extJson)) {
            try { extObj = new JSONObject(extJson); } catch (Exception ignore) {}
        }
        for (CustomField cf : extDefs) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = dp(10);
            row.setLayoutParams(lp);

            TextView tvLabel = new TextView(this);
            String labelText = TextUtils.isEmpty(cf.getLabel()) ? cf.getFieldKey() : cf.getLabel();
            // Required fields get " *" appended, and only the asterisk is coloured red. For the
            // label "Color" (5 characters), the text is "Color *" and the span covers 6 to 7.
            if (cf.getRequired() == 1) {
                SpannableString ss = new SpannableString(labelText + " *");
                ss.setSpan(new ForegroundColorSpan(0xFFE53935), labelText.length()+1, labelText.length()+2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tvLabel.setText(ss);
            } else {
                tvLabel.setText(labelText);
            }
            tvLabel.setTextSize(14f);
            row.addView(tvLabel);

            // 控件区（带底部分割线样式）
            LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44));
            // A new layout parameter object is made for each row, and every input type in that row
            // uses it for a 44dp height.
            clp.topMargin = dp(6);

            // fieldView 加入行布局，inputView 用于读取取值
            View fieldView;
            View inputView;
            switch (cf.getType()) {
                case 2: // number
                    EditText etNum = new EditText(this);
                    etNum.setSingleLine(true);
                    etNum.setHint("\u8bf7\u8f93\u5165\u6570\u5b57");
                    etNum.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                            | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
                            | android.text.InputType.TYPE_NUMBER_FLAG_SIGNED);
                    etNum.setBackgroundResource(R.drawable.bg_selectable);
                    etNum.setPadding(dp(12), 0, dp(12), 0);
                    etNum.setLayoutParams(clp);
                    // Saved values are written back as strings, so a stored 3.0 shows as "3.0".
                    if (extObj != null && extObj.has(cf.getFieldKey())) {
                        etNum.setText(extObj.optString(cf.getFieldKey(), ""));
                    }
                    fieldView = etNum;
                    inputView = etNum;
                    break;
                case 3: // date
                    EditText etDate = new EditText(this);
                    etDate.setSingleLine(true);
                    etDate.setHint("\u8bf7\u9009\u62e9\u65e5\u671f");
                    etDate.setFocusable(false); etDate.setClickable(true);
                    etDate.setInputType(android.text.InputType.TYPE_NULL);
                    etDate.setBackgroundResource(R.drawable.bg_selectable);
                    etDate.setPadding(dp(12), 0, dp(12), 0);
                    etDate.setLayoutParams(clp);
                    // The date dialog always opens on today rather than on the saved date, and the
                    // result is written as yyyy-MM-dd.
                    etDate.setOnClickListener(v -> {
                        Calendar cal = Calendar.getInstance();
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        new DatePickerDialog(this, (DatePicker view, int year, int month, int dayOfMonth) -> {
                            Calendar c = Calendar.getInstance();
                            c.set(year, month, dayOfMonth, 0,0,0);
                            etDate.setText(sdf.format(c.getTime()));
                        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
                    });
                    if (extObj != null && extObj.has(cf.getFieldKey())) {
                        etDate.setText(extObj.optString(cf.getFieldKey(), ""));
                    }
                    fieldView = etDate;
                    inputView = etDate;
                    break;
                case 4: // switch
                    LinearLayout swWrap = new LinearLayout(this);
                    swWrap.setBackgroundResource(R.drawable.bg_selectable);
                    swWrap.setLayoutParams(clp);
                    swWrap.setPadding(dp(12), 0, dp(12), 0);
                    swWrap.setGravity(android.view.Gravity.CENTER_VERTICAL);
                    Switch sw = new Switch(this);
                    if (extObj != null && extObj.has(cf.getFieldKey())) {
                        // Only a stored boolean is read; a missing key leaves the switch off.
                        sw.setChecked(extObj.optBoolean(cf.getFieldKey(), false));
                    }
                    swWrap.addView(sw, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    fieldView = swWrap;
                    inputView = sw;
                    break;
                case 5: // select
                    Spinner sp = new Spinner(this, Spinner.MODE_DROPDOWN);
                    List<String> options = new ArrayList<>();
                    try {
                        if (!TextUtils.isEmpty(cf.getOptionsJson())) {
                            JSONArray arr = new JSONArray(cf.getOptionsJson());
                            for (int i = 0; i < arr.length(); i++) options.add(arr.optString(i));
                        }
                    } catch (Exception ignored) {}
                    // Options come from a JSON array of strings; a missing or unparsable array
                    // leaves one placeholder entry so the spinner is never empty.
                    if (options.isEmpty()) options.add("\u2014");
                    ArrayAdapter<String> ad = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, options);
                    ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    sp.setAdapter(ad);
                    if (extObj != null && extObj.has(cf.getFieldKey())) {
                        String selected = extObj.optString(cf.getFieldKey(), "");
                        // A saved value is selected only on an exact string match; otherwise the
                        // first option stays selected.
                        int idx = options.indexOf(selected);
                        if (idx >= 0) sp.setSelection(idx);
                    }
                    LinearLayout spWrap = new LinearLayout(this);
                    spWrap.setBackgroundResource(R.drawable.bg_selectable);
                    spWrap.setLayoutParams(clp);
                    spWrap.setPadding(dp(12), 0, dp(12), 0);
                    spWrap.setGravity(android.view.Gravity.CENTER_VERTICAL);
                    spWrap.addView(sp, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    fieldView = spWrap;
                    inputView = sp;
                    break;
                case 1: // text
                default:
                    EditText et = new EditText(this);
                    et.setSingleLine(true);
                    et.setHint("\u8bf7\u8f93\u5165");
                    et.setBackgroundResource(R.drawable.bg_selectable);
                    et.setPadding(dp(12), 0, dp(12), 0);
                    et.setLayoutParams(clp);
                    if (extObj != null && extObj.has(cf.getFieldKey())) {
                        et.setText(extObj.optString(cf.getFieldKey(), ""));
                    }
                    fieldView = et;
                    inputView = et;
                }
            row.addView(fieldView);
            // Divider line
            View line = new View(this);
            line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
            line.setBackgroundColor(0x1A000000);
            line.setVisibility(View.GONE);
            row.addView(line);

            llExtFields.addView(row);
            // If two definitions share a field key, the later input replaces the earlier one here,
            // and gatherExtJson reads that one view for both.
            extViews.put(cf.getFieldKey(), inputView);
        }
    }

    /**
     * Collects one JSON value per definition. It returns null after a toast when a required field
     * is empty or a number cannot be parsed, and onSave then stops. Numbers become doubles (an
     * empty optional number becomes JSON null), dates and text are trimmed strings, switches are
     * booleans, and selects are the selected text.
     */
    private String gatherExtJson() {
        try {
            JSONObject obj = new JSONObject();
            for (CustomField cf : extDefs) {
                String key = cf.getFieldKey();
                View v = extViews.get(key);
                Object val = null;
                switch (cf.getType()) {
                    case 2: // number
                        // For example, "3.5" stores 3.5, an empty optional field stores null, and
                        // "abc" stops the save.
                        String numText = ((EditText) v).getText().toString().trim();
                        if (cf.getRequired() == 1 && TextUtils.isEmpty(numText)) {
                            ToastUtils.toast(cf.getLabel() + " \u4e3a\u5fc5\u586b"); return null;
                        }
                        if (!TextUtils.isEmpty(numText)) {
                            try { val = Double.parseDouble(numText); }
                            catch (Exception e) { ToastUtils.toast(cf.getLabel() + " \u9700\u8981\u4e3a\u6570\u5b57"); return null; }
                        } else { val = JSONObject.NULL; }
                        break;
                    case 3: // date
                        String dt = ((EditText) v).getText().toString().trim();
                        if (cf.getRequired() == 1 && TextUtils.isEmpty(dt)) {
                            ToastUtils.toast(cf.getLabel() + " \u4e3a\u5fc5\u586b"); return null; }
                        val = dt; break;
                    case 4: // switch
                        Switch sw = (Switch) v; val = sw.isChecked(); break;
                    case 5: // select
                        Spinner sp = (Spinner) v; Object sel = sp.getSelectedItem();
                        String selText = sel == null ? "" : String.valueOf(sel);
                        // The spinner always holds at least the placeholder, so this check passes
                        // as long as an item is selected.
                        if (cf.getRequired() == 1 && TextUtils.isEmpty(selText)) {
                            ToastUtils.toast(cf.getLabel() + " \u4e3a\u5fc5\u9009"); return null; }
                        val = selText; break;
                    case 1: // text
                    default:
                        String text = ((EditText) v).getText().toString().trim();
                        if (cf.getRequired() == 1 && TextUtils.isEmpty(text)) {
                            ToastUtils.toast(cf.getLabel() + " \u4e3a\u5fc5\u586b"); return null; }
                        val = text; break;
                }
                if (val == null) {
                    obj.put(key, JSONObject.NULL);
                } else {
                    obj.put(key, val);
                }
            }
            return obj.toString();
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.toast("\u6269\u5c55\u5b57\u6bb5\u89e3\u6790\u5931\u8d25\uff1a" + e.getMessage());
            return null;
        }
    }

    /**
     * Index 0 opens the camera flow and any other choice opens the document picker.
     */
    private void showAddImageSheet() {
        String[] options = {"\u62cd\u7167", "\u4ece\u76f8\u518c\u9009\u62e9"};
        new MaterialAlertDialogBuilder(this)
                .setTitle("\u6dfb\u52a0\u56fe\u7247")
                .setItems(options, (d, w) -> {
                    if (w == 0) launchCamera(); else pickImages();
                })
                .show();
    }

    /**
     * Opens the system document picker for images with multiple selection; results arrive in
     * pickImagesLauncher, which also requests persistable read access.
     */
    private void pickImages() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        pickImagesLauncher.launch(intent);
    }

    /**
     * Runs only for an item with a positive id. Each server image becomes an ImageRef with refType
     * 3, the server id in refId, the URL as path and the negated server id as id, so it never
     * shares a positive id with a local row.
     */
    private void loadRemoteImages() {
        long id = currentItem == null ? 0 : currentItem.getId();
        if (id <= 0) return;
        new Thread(() -> {
            try {
                List<WmsMasterDataService.RemoteImage> images =
                        WmsMasterDataService.fetchItemImages(this, id);
                List<ImageRef> refs = new ArrayList<>();
                for (WmsMasterDataService.RemoteImage image : images) {
                    ImageRef ref = new ImageRef();
                    ref.setId(-image.id);
                    ref.setRefType(3);
                    ref.setRefId(image.id);
                    ref.setPath(image.url);
                    refs.add(ref);
                }
                runOnUiThread(() -> {
                    remoteImageData.clear();
                    remoteImageData.addAll(refs);
                    reloadImages();
                });
            } catch (Exception e) {
                // The error text comes from WmsOnlineService.describeOperationError, with a fixed
                // fallback message.
                runOnUiThread(() -> ToastUtils.toast("\u56fe\u7247\u52a0\u8f7d\u5931\u8d25\uff1a"
                        + WmsOnlineService.describeOperationError(
                                e, "\u8bf7\u7a0d\u540e\u91cd\u8bd5")));
            }
        }).start();
    }

    /**
     * Rebuilds the grid in a fixed order: remote images not marked deleted, then (in edit mode)
     * local rows for this item newest first minus marked ones, then staged URIs. Staged entries
     * get a negative nanoTime id, refType 0 and the URI string as path, which onDeleteImage and
     * previewImage rely on.
     */
    private void reloadImages() {
        imageData.clear();
        for (ImageRef ref : remoteImageData) {
            if (!deleteRemoteImageIds.contains(ref.getRefId())) imageData.add(ref);
        }
        if (editMode == MODE_EDIT && currentItem != null) {
            List<ImageRef> list = LitePal.where("refType=? AND refId=?", "1", String.valueOf(currentItem.getId())).order("createdAt desc").find(ImageRef.class);
            if (list != null) {
                for (ImageRef r : list) {
                    if (deleteRefIds.contains(r.getId())) continue; // 已标记删除：不展示
                    imageData.add(r);
                }
            }
        }
        // 追加暂存的图片
        if (!stagedUris.isEmpty()) {
            // Iterates over a copy because stagedUris can be changed by the background save
            // thread.
            for (Uri uri : new ArrayList<>(stagedUris)) {
                ImageRef tmp = new ImageRef();
                tmp.setId(-System.nanoTime());
                tmp.setRefType(0);
                tmp.setRefId(0);
                tmp.setPath(uri.toString());
                tmp.setCreatedAt(System.currentTimeMillis());
                imageData.add(tmp);
            }
        }
        imageAdapter.notifyDataSetChanged();
    }

    /**
     * Paths starting with "http" are remote and go to RemoteImageLoader. Otherwise a positive id
     * means a local row whose relative path is resolved under external files, and any other id
     * means a staged content URI string. Remote refs have negative ids, but their http path is
     * caught first.
     */
    private void previewImage(ImageRef ref) {
        if (!TextUtils.isEmpty(ref.getPath()) && ref.getPath().startsWith("http")) {
            RemoteImageLoader.showPreview(this, ref.getPath());
            return;
        }
        try {
            Uri uri;
            if (ref.getId() > 0) {
                File f = fileFromRelPath(safe(ref.getPath()));
                uri = Uri.fromFile(f);
            } else {
                uri = Uri.parse(ref.getPath());
            }
            Intent view = new Intent(Intent.ACTION_VIEW);
            view.setDataAndType(uri, "image/*");
            view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(view);
        } catch (Exception e) { ToastUtils.toast("\u65e0\u6cd5\u9884\u89c8\u56fe\u7247"); }
    }

    /**
     * Three cases: remote images (refType 3, positive refId) are queued for server deletion, local
     * rows (positive id) are queued for deletion at save, and staged entries are dropped from
     * stagedUris by matching the parsed path string.
     */
    private void onDeleteImage(ImageRef ref) {
        if (ref.getRefType() == 3 && ref.getRefId() > 0) {
            deleteRemoteImageIds.add(ref.getRefId());
        } else if (ref.getId() > 0) {
            deleteRefIds.add(ref.getId()); // 保存时删除记录并清除文件
        } else {
            try { Uri u = Uri.parse(ref.getPath()); stagedUris.remove(u); } catch (Exception ignored) {}
        }
        reloadImages();
    }

    /**
     * Validation runs in order: name, custom fields, then code. An empty code gets a generated
     * one, and a sanitised code shorter than 2 characters is rejected, for example "a-" becomes
     * "A" and is refused.
     */
    private void onSave() {
        String name = trimmedText(etName.getText());
        if (TextUtils.isEmpty(name)) { ToastUtils.toast("\u7269\u6599\u540d\u79f0\u5fc5\u586b"); return; }
        String inputCode = trimmedText(etCode.getText());
        String spec = trimmedText(etSpec.getText());
        String unit = "weight".equals(selectedMeasureType) ? "kg" : trimmedText(etUnit.getText());
        // Unparsable or empty numbers save as 0 instead of blocking the save.
        double qty = parseDoubleSafe(etQty.getText(), 0);
        double price = parseDoubleSafe(etPrice.getText(), 0);
        String warehouse = etWarehouse == null ? "" : trimmedText(etWarehouse.getText());
        String shelf = etShelf == null ? "" : trimmedText(etShelf.getText());
        String extJson = gatherExtJson(); if (extJson == null) return;
        extJson = mergeMeasureExtJson(extJson);

        String code = sanitizeCode(inputCode);
        if (TextUtils.isEmpty(code)) {
            code = generateUniqueCode();
            etCode.setText(code);
        }
        if (code.length() < 2) { ToastUtils.toast("\u7269\u6599\u7f16\u7801\u9700\u5927\u4e8e2\u4f4d\u5927\u5199\u5b57\u6bcd\u6216\u6570\u5b57"); return; }
        // An edit that keeps the item's own code skips the duplicate check, which would otherwise
        // find the item itself. The original is uppercased so a stored lowercase code still counts
        // as unchanged.
        boolean keepingOriginalCode = editMode == MODE_EDIT && currentItem != null
                && code.equals(firstNonEmpty(currentItem.getItemCode(), currentItem.getQrCode(),
                        currentItem.getBarcode(), currentItem.getSyncCode()).toUpperCase(Locale.ROOT));
        if (!keepingOriginalCode && codeExists(code)) {
            ToastUtils.toast("\u7269\u6599\u7f16\u7801\u5df2\u5b58\u5728\uff0c\u8bf7\u91cd\u65b0\u751f\u6210");
            return;
        }

        // Online mode returns here and never reaches the local save paths. A new item starts with
        // quantity 0, and an edited item keeps its current quantity because the quantity field is
        // not applied.
        if (WmsOnlineService.isOnlineMode(this)) {
            final boolean creating = editMode == MODE_CREATE;
            Item target;
            if (creating) {
                target = new Item();
                target.setQty(0);
            } else {
                target = currentItem;
                if (target == null) {
                    ToastUtils.toast("\u672a\u627e\u5230\u9700\u8981\u7f16\u8f91\u7684\u7269\u6599");
                    return;
                }
            }
            target.setName(name);
            target.setItemCode(code);
            target.setQrCode(code);
            target.setSpec(spec);
            target.setUnit(unit);
            target.setMeasureType(selectedMeasureType);
            target.setWeightUnit("kg");
            target.setWeightPrecision(3);
            target.setCategoryId(selectedCategoryId);
            target.setCategoryName(selectedCategoryName);
            target.setPrice(price);
            target.setExtJson(extJson);
            target.setWarehouse(warehouse);
            target.setShelf(shelf);
            saveOnlineItem(target, creating);
            return;
        }

        if (editMode == MODE_CREATE) {
            Item item = new Item();
            item.setName(name); item.setItemCode(code); item.setQrCode(code); item.setSpec(spec); item.setUnit(unit);
            item.setMeasureType(selectedMeasureType); item.setWeightUnit("kg"); item.setWeightPrecision(3);
            item.setCategoryId(selectedCategoryId); item.setCategoryName(selectedCategoryName);
            item.setQty(qty); item.setPrice(price);
            item.setExtJson(extJson); item.setWarehouse(warehouse); item.setShelf(shelf);
            // Staged images are copied only after the item has an id; a failed copy is only
            // logged, and the item still counts as saved.
            if (ItemRepo.save(item)) {
                // 将暂存图片复制到私有目录并登记
                for (Uri uri : stagedUris) {
                    try { savePickedImage(item.getId(), uri); } catch (Exception e) { e.printStackTrace(); }
                }
                ToastUtils.toast("\u5df2\u4fdd\u5b58");
                setResult(RESULT_OK);
                // 保存后打开物料详情
                Intent detail = new Intent(this, ItemDetailActivity.class);
                detail.putExtra("extra_item_id", item.getId());
                startActivity(detail);
                finish();
            }
            else ToastUtils.toast("\u4fdd\u5b58\u5931\u8d25");
        } else if (editMode == MODE_EDIT && currentItem != null) {
            currentItem.setName(name); currentItem.setItemCode(code); currentItem.setQrCode(code); currentItem.setSpec(spec); currentItem.setUnit(unit);
            currentItem.setMeasureType(selectedMeasureType); currentItem.setWeightUnit("kg"); currentItem.setWeightPrecision(3);
            currentItem.setCategoryId(selectedCategoryId); currentItem.setCategoryName(selectedCategoryName);
            currentItem.setQty(qty); currentItem.setPrice(price);
            currentItem.setExtJson(extJson); currentItem.setWarehouse(warehouse); currentItem.setShelf(shelf);
            // Marked image rows are deleted only after the item save succeeds: each file is
            // removed, then its row. Images added in this mode were already stored when they were
            // picked.
            if (ItemRepo.save(currentItem)) {
                // 删除已标记的图片记录及文件
                if (!deleteRefIds.isEmpty()) {
                    List<ImageRef> list = LitePal.where("refType=? AND refId=?", "1", String.valueOf(currentItem.getId())).find(ImageRef.class);
                    for (ImageRef r : list) {
                        if (deleteRefIds.contains(r.getId())) {
                            File f = fileFromRelPath(safe(r.getPath()));
                            try { if (f.exists()) f.delete(); } catch (Exception ignored) {}
                            r.delete();
                        }
                    }
                }
                ToastUtils.toast("\u5df2\u4fdd\u5b58");
                setResult(RESULT_OK); finish();
            }
            else ToastUtils.toast("\u4fdd\u5b58\u5931\u8d25");
        }
    }

    /**
     * The button stays disabled while the thread works. The steps are: server save, image sync,
     * refetch of images so the first URL becomes the cover, then a local LitePal save.
     * returnToDetail is true only for a new item.
     */
    private void saveOnlineItem(Item target, boolean returnToDetail) {
        if (saveButton != null) saveButton.setEnabled(false);
        new Thread(() -> {
            Item saved = null;
            try {
                saved = WmsMasterDataService.saveItem(this, target);
                syncOnlineItemImages(saved.getId());
                List<WmsMasterDataService.RemoteImage> images =
                        WmsMasterDataService.fetchItemImages(this, saved.getId());
                saved.setCoverImageUrl(images.isEmpty() ? "" : images.get(0).url);
                saved.save();
                Item result = saved;
                runOnUiThread(() -> {
                    ToastUtils.toast("\u5df2\u540c\u6b65\u5230\u540e\u53f0");
                    setResult(RESULT_OK);
                    if (returnToDetail) {
                        Intent detail = new Intent(this, ItemDetailActivity.class);
                        detail.putExtra("extra_item_id", result.getId());
                        startActivity(detail);
                    }
                    finish();
                });
            } catch (Exception e) {
                // A non-null saved item means the item reached the server and a later step failed,
                // so the screen switches to edit mode on that item and the toast says which stage
                // failed.
                Item result = saved;
                runOnUiThread(() -> {
                    if (saveButton != null) saveButton.setEnabled(true);
                    if (result != null) {
                        currentItem = result;
                        itemId = result.getId();
                        editMode = MODE_EDIT;
                    }
                    ToastUtils.toast((result == null ? "\u4fdd\u5b58\u5931\u8d25\uff1a" : "\u7269\u6599\u5df2\u4fdd\u5b58\uff0c\u4f46\u56fe\u7247\u540c\u6b65\u5931\u8d25\uff1a")
                            + WmsOnlineService.describeOperationError(
                                    e, "\u8bf7\u7a0d\u540e\u91cd\u8bd5"));
                });
            }
        }).start();
    }

    /**
     * Order matters here. First the queued server deletions are sent, then each staged URI is
     * copied into a local file and ImageRef row. Then every local row for the item, oldest first,
     * is either dropped (marked or missing file) or uploaded and removed. After a full run no
     * local image rows remain for the item.
     */
    private void syncOnlineItemImages(long targetItemId) throws Exception {
        List<Long> remoteIdsToDelete = new ArrayList<>(deleteRemoteImageIds);
        WmsMasterDataService.deleteItemImages(
                this, remoteIdsToDelete);
        for (Uri uri : new ArrayList<>(stagedUris)) {
            savePickedImage(targetItemId, uri);
            // Each URI is removed right after its copy succeeds, so if a later step throws, a
            // retry does not copy that image twice.
            stagedUris.remove(uri);
        }
        List<ImageRef> refs = LitePal.where("refType=? AND refId=?", "1",
                        String.valueOf(targetItemId)).order("createdAt asc")
                .find(ImageRef.class);
        for (ImageRef ref : refs) {
            if (deleteRefIds.contains(ref.getId())) {
                deleteLocalImage(ref);
                continue;
            }
            File file = fileFromRelPath(safe(ref.getPath()));
            if (!file.exists() || !file.isFile()) {
                ref.delete();
                continue;
            }
            // An upload failure throws out of this method, leaving the unprocessed rows in place
            // for the next save.
            WmsMasterDataService.uploadItemImage(
                    this, targetItemId, file);
            deleteLocalImage(ref);
        }
        deleteRefIds.clear();
        // Only the ids snapshotted at the start are cleared, so any removed after that snapshot
        // stay queued.
        deleteRemoteImageIds.removeAll(remoteIdsToDelete);
    }

    /**
     * Removes the file, ignoring errors, and then always deletes the database row.
     */
    private void deleteLocalImage(ImageRef ref) {
        File file = fileFromRelPath(safe(ref.getPath()));
        try { if (file.exists()) file.delete(); } catch (Exception ignored) {}
        ref.delete();
    }

    /**
     * Adds measureType and measureLabel to the custom-field JSON. Weight also sets weightUnit "kg"
     * and weightPrecision 3; quantity removes both keys, so switching an item back leaves no stale
     * weight keys. Unparsable input is returned unchanged.
     */
    private String mergeMeasureExtJson(String extJson) {
        try {
            JSONObject obj = TextUtils.isEmpty(extJson) ? new JSONObject() : new JSONObject(extJson);
            obj.put("measureType", selectedMeasureType);
            obj.put("measureLabel", "weight".equals(selectedMeasureType) ? "\u79f0\u91cd" : "\u6570\u91cf");
            if ("weight".equals(selectedMeasureType)) {
                obj.put("weightUnit", "kg");
                obj.put("weightPrecision", 3);
            } else {
                obj.remove("weightUnit");
                obj.remove("weightPrecision");
            }
            return obj.toString();
        } catch (Exception ignored) {
            return extJson;
        }
    }

    /**
     * Streams the source into external files images/items/item_<itemId>_<millis>.jpg in 16 KB
     * chunks. It then saves an ImageRef with refType 1 and the path "/images/items/<name>",
     * relative to the external files directory. It throws when storage is unavailable or the
     * source cannot be opened.
     */
    private void savePickedImage(long itemId, Uri sourceUri) throws Exception {
        File externalDir = getExternalFilesDir(null);
        if (externalDir == null) throw new IllegalStateException("\u5916\u90e8\u5b58\u50a8\u4e0d\u53ef\u7528");
        File dir = new File(externalDir, "images/items");
        if (!dir.exists()) //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        String fileName = "item_" + itemId + "_" + System.currentTimeMillis() + ".jpg";
        File out = new File(dir, fileName);
        try (InputStream is = getContentResolver().openInputStream(sourceUri); OutputStream os = new FileOutputStream(out)) {
            if (is == null) throw new IllegalStateException("\u65e0\u6cd5\u8bfb\u53d6\u6e90\u56fe\u7247");
            byte[] buf = new byte[16 * 1024];
            int read; while ((read = is.read(buf)) != -1) os.write(buf, 0, read); os.flush();
        }
        ImageRef ref = new ImageRef();
        ref.setRefType(1); ref.setRefId(itemId); ref.setPath("/images/items/" + fileName); ref.setCreatedAt(System.currentTimeMillis());
        ref.save();
    }

    /**
     * Strips one leading slash and resolves the rest under the external files directory, for
     * example "/images/items/a.jpg" becomes <externalDir>/images/items/a.jpg. If the directory is
     * unavailable, the string is used as the path as it is.
     */
    private File fileFromRelPath(String rel) {
        File externalDir = getExternalFilesDir(null);
        if (externalDir == null) return new File(rel);
        String p = rel.startsWith("/") ? rel.substring(1) : rel; // relative
        return new File(externalDir, p);
    }

    private static String trimmedText(CharSequence value) {
        return value == null ? "" : value.toString().trim();
    }

    /**
     * Returns the first non-null, non-empty value trimmed; a value of only spaces counts as
     * non-empty and trims to "".
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) return "";
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) return value.trim();
        }
        return "";
    }

    /**
     * Any parse failure returns the default, so "", "abc" and null all give 0 in onSave.
     */
    private static double parseDoubleSafe(CharSequence value, double defaultValue) {
        try {
            return Double.parseDouble(trimmedText(value));
        } catch (Exception ignored) {
            return defaultValue;
        }
    }

    private static String safe(String s) { return s == null ? "" : s; }
    /**
     * Rounds half up; for example 10dp at density 2.75 is 27.5 + 0.5, which truncates to 28
     * pixels.
     */
    private int dp(float v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }

    /**
     * Each character is drawn uniformly from the 36 uppercase letters and digits.
     */
    private String randomCode(int length) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) chars[i] = CODE_CHARS[RAND.nextInt(CODE_CHARS.length)];
        return new String(chars);
    }

    /**
     * Checks only the qrCode column of local items, with an exact match; a query error counts as
     * "not found".
     */
    private boolean codeExists(String code) {
        try { return LitePal.where("qrCode = ?", code).count(Item.class) > 0; } catch (Exception ignored) { return false; }
    }

    /**
     * Makes up to 20 attempts at a random 13-character code that is not in use. The fallback joins
     * 10 random characters with millis % 1000 (1 to 3 digits), giving 11 to 13 characters. A
     * result shorter than 13, such as "ABCDEFGHIJ7", is replaced by a fresh random code without
     * another database check.
     */
    private String generateUniqueCode() {
        for (int i = 0; i < 20; i++) {
            String c = randomCode(13);
            if (!codeExists(c)) return c;
        }
        String base = randomCode(10) + (System.currentTimeMillis() % 1000);
        String code = base.substring(0, Math.min(13, base.length())).toUpperCase(Locale.ROOT)
                .replaceAll("[^A-Z0-9]", "0");
        if (code.length() != 13) code = randomCode(13);
        return code;
    }

    /**
     * Uppercases with the root locale and drops every character outside A–Z and 0–9, so "ab-12 c"
     * becomes "AB12C" and null becomes "".
     */
    private String sanitizeCode(CharSequence value) {
        String code = value == null ? "" : value.toString().toUpperCase(Locale.ROOT);
        return code.replaceAll("[^A-Z0-9]", "");
    }
}
