/*
 * Records a single stock movement, either in or out, for one item and sends it to an order-detail
 * screen once it is saved. The user picks a warehouse, then an item. The item can come from the
 * picker activity, a scan event, launch arguments or a serial-number lookup. The user then sets a
 * quantity (typed, stepped, read from a Bluetooth scale, or counted from serial numbers) and may
 * add document fields, custom fields and photos. save checks the form and hands off to
 * performSave. performSave either submits a payload to WmsOnlineService on a worker thread and
 * mirrors the result into IORepo, or writes the record locally when offline. Most methods share
 * currentMode, selectedItem, serialInputMode, selectedSerialNumbers and stagedImages, so the order
 * in which they are updated matters throughout.
 */
package com.renrolio.inoutstock.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.core.scale.BluetoothScaleManager;
import com.renrolio.inoutstock.data.model.CustomField;
import com.renrolio.inoutstock.data.model.ImageRef;
import com.renrolio.inoutstock.data.model.InventoryIO;
import com.renrolio.inoutstock.data.model.Item;
import com.renrolio.inoutstock.data.model.TradingPartner;
import com.renrolio.inoutstock.data.repo.IORepo;
import com.renrolio.inoutstock.data.repo.ItemRepo;
import com.renrolio.inoutstock.data.repo.StockSimpleRepo;
import com.renrolio.inoutstock.data.repo.TradingPartnerRepo;
import com.renrolio.inoutstock.sync.RolePermissions;
import com.renrolio.inoutstock.sync.SyncImageHelper;
import com.renrolio.inoutstock.sync.SyncPrefs;
import com.renrolio.inoutstock.sync.net.WmsOnlineService;
import com.renrolio.inoutstock.ui.BusinessTypePicker;
import com.renrolio.inoutstock.ui.ItemPickActivity;
import com.renrolio.inoutstock.ui.LabelBatchPrintActivity;
import com.renrolio.inoutstock.ui.LocationPickActivity;
import com.renrolio.inoutstock.ui.OrderDetailActivity;
import com.renrolio.inoutstock.ui.OrderQueryActivity;
import com.renrolio.inoutstock.ui.WarehouseManageActivity;
import com.renrolio.inoutstock.ui.adapter.ImageGridAdapter;
import com.renrolio.inoutstock.ui.adapter.SerialNumberAdapter;
import com.renrolio.inoutstock.utils.ImagePreviewUtils;
import com.renrolio.inoutstock.utils.MasterDataResolver;
import com.renrolio.inoutstock.utils.RemoteImageLoader;
import com.renrolio.library.util.MessageEvent;
import com.renrolio.library.util.SoundPoolUtil;
import com.renrolio.library.util.TTSService;
import com.xuexiang.xutil.tip.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.LitePal;

/**
 * A mode chosen from the arguments drives everything else in this fragment. The scale and the
 * EventBus subscription live from onStart to onStop. Every result launcher is registered as a
 * field initialiser, which makes them exist before the fragment is created, as
 * registerForActivityResult requires.
 */
public class IOFragment extends Fragment {

    /** 选择入库或出库（{@code in} / {@code out}）。 */
    public static final String ARG_MODE = "mode";

    /**
     * MODE_NONE is the state after the role lacks the commit right for the requested mode.
     * canUseMode returns false for it, so save and switchMode both refuse while it is set.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_IN = 1;
    private static final int MODE_OUT = 2;

    private View layoutTypeSwitch;
    private View layoutItemInfo;
    private View layoutOperatorRow;
    private View layoutDocumentHeader;
    private View layoutDocumentContent;
    private View btnToggleDocumentInfo;
    private View btnAddSerialNumber;
    private View layoutSerialSummary;
    private TextView tvTypeIn;
    private TextView tvTypeOut;
    private ImageView imgItemCover;
    private TextView tvItemInfo;
    private TextView tvItemDetail;
    private TextView tvItemStock;
    private TextView tvItemMeasure;
    private TextView tvQtyUnit;
    private View btnPickItem;
    private EditText etQty;
    private EditText etWarehouse;
    private EditText etShelf;
    private EditText etBatchNo;
    private EditText etBizType;
    private EditText etPartner;
    private TextView tvOperatorValue;
    private TextView tvScaleStatus;
    private EditText etSourceNo;
    private TextView tvSerialSummary;
    private EditText etRemark;
    private View btnSave;
    private View btnSaveContinue;
    private View btnQtyMinus;
    private View btnQtyPlus;
    private LinearLayout llExtFields;
    private RecyclerView rvImages;
    private RecyclerView rvSerialNumbers;
    private BluetoothScaleManager scaleManager;
    private SerialNumberAdapter serialNumberAdapter;

    /**
     * Set from the arguments in applyInitialMode. applyPermissionState drops it to MODE_NONE, and
     * nothing in this class raises it again from MODE_NONE, so a lost permission lasts for the
     * life of this fragment instance.
     */
    private int currentMode = MODE_NONE;
    /**
     * May hold an Item assembled from intent extras rather than loaded from a repository, so its
     * id can be -1 or 0. Comparisons by id (bindSelectedItem, handleItemScan) treat two such items
     * with equal ids as the same item.
     */
    private Item selectedItem;
    /**
     * Lets handleItemScan turn a repeated scan of the same code on the same item into a quantity
     * increment. It is cleared on reset and whenever a serial-tracked item is scanned, so serial
     * items never increment this way.
     */
    private String lastScannedCode;
    /**
     * Makes the automatic warehouse prompt in ensureWarehouseSelected open at most once per
     * fragment instance. Later empty-warehouse cases open the picker from explicit actions
     * instead.
     */
    private boolean warehousePromptShown;
    /**
     * Holds "manual" or "auto". The stored value alone is not authoritative:
     * isAutomaticSerialInput also requires canAutoGenerateSerial, so "auto" is ignored in out mode
     * or for items without the auto-generate flag.
     */
    private String serialInputMode = "manual";
    /**
     * Keeps two serial lookups from running at once. It is set on the UI thread before the worker
     * starts and cleared on the UI thread when the result arrives, even if the fragment has been
     * detached by then.
     */
    private boolean serialScanResolving;
    /**
     * Set from the partner dialog or resolved from the typed text in save. applyMode clears it
     * when the new mode's partner type rule no longer allows it.
     */
    private TradingPartner selectedPartner;

    /**
     * Each entry carries a path relative to the app's external files directory, with the newest
     * image first. The files sit in images/io_staging until persistStagedImagesToIO moves them
     * after a successful save.
     */
    private final List<ImageRef> stagedImages = new ArrayList<>();
    /**
     * Kept trimmed and free of case-insensitive duplicates, and only refilled through
     * applySerialNumbers. In manual serial input its size also becomes the quantity field.
     */
    private final List<String> selectedSerialNumbers = new ArrayList<>();
    /**
     * Filled by loadExtFieldDefs in id order, which is also the order renderExtFields lays out
     * rows and gatherExtJson writes keys.
     */
    private final List<CustomField> extDefs = new ArrayList<>();
    /**
     * Maps a field key to the input built for it. Two definitions sharing a key leave only the
     * last-built view here, so both keys in the JSON read that one view.
     */
    private final Map<String, View> extViews = new HashMap<>();

    private ImageGridAdapter imageAdapter;

    /**
     * A picked location fills warehouse and shelf only for non-empty extras. The batch number is
     * then regenerated with force, which replaces any typed batch in in-mode and clears it in
     * out-mode.
     */
    private final ActivityResultLauncher<Intent> pickLocationLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) return;
                String warehouse = result.getData().getStringExtra("extra_warehouse");
                String shelf = result.getData().getStringExtra("extra_shelf");
                if (!TextUtils.isEmpty(warehouse)) etWarehouse.setText(warehouse);
                if (!TextUtils.isEmpty(shelf)) etShelf.setText(shelf);
                updateBatchSuggestion(true);
            });

    /**
     * The item picker is filtered by the current warehouse, so a warehouse change also clears the
     * shelf and drops the selected item rather than keeping an item chosen under the old filter.
     */
    private final ActivityResultLauncher<Intent> pickWarehouseLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) return;
                String warehouse = result.getData().getStringExtra("warehouse_name");
                if (!TextUtils.isEmpty(warehouse)) {
                    etWarehouse.setText(warehouse);
                    etShelf.setText("");
                    if (selectedItem != null) {
                        selectedItem = null;
                        clearSelectedItemPresentation();
                    }
                    updateItemPickerState();
                    updateBatchSuggestion(true);
                }
            });

    /**
     * The item built from extras is preferred because it carries stock and ext data from the
     * picker. The repository lookup by id is used only when the extras are too thin to build one.
     * refreshPickedItemMetadata then may fetch serial flags online.
     */
    private final ActivityResultLauncher<Intent> pickItemLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) return;
                long itemId = result.getData().getLongExtra("extra_item_id", -1L);
                Item item = buildPickedItem(result.getData());
                if (item == null && itemId > 0) item = ItemRepo.findById(itemId);
                if (item == null) return;
                bindSelectedItem(item);
                refreshPickedItemMetadata(item);
            });

    /**
     * Kept in saved instance state because the TakePicture callback can arrive in a recreated
     * fragment. Without it the callback would have no file to copy.
     */
    private Uri cameraUri;
    /**
     * The camera writes straight to cameraUri. On success the file is copied into staging like a
     * gallery pick, and copy errors become a toast with the exception message.
     */
    private final ActivityResultLauncher<Uri> takePhotoLauncher =
            registerForActivityResult(new ActivityResultContracts.TakePicture(), success -> {
                if (Boolean.TRUE.equals(success) && cameraUri != null) {
                    try {
                        addStagedImageFromUri(cameraUri);
                    } catch (Exception ex) {
                        ToastUtils.toast(getString(R.string.io_error_photo_save, ex.getMessage()));
                    }
                }
            });

    /**
     * A grant continues straight into the capture. A denial only shows a toast, and the user must
     * tap add again to retry.
     */
    private final ActivityResultLauncher<String> requestCameraPermission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                if (Boolean.TRUE.equals(granted)) actuallyLaunchCamera();
                else ToastUtils.toast(getString(R.string.io_error_camera_permission));
            });

    /**
     * Every requested permission must be granted. Any single denial, or an empty result from a
     * cancelled request, leaves the scale stopped and shows the denial status.
     */
    private final ActivityResultLauncher<String[]> requestBluetoothPermissions =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                if (result.isEmpty()) {
                    updateScaleStatus(getString(R.string.io_scale_permission_denied));
                    return;
                }
                for (Boolean value : result.values()) {
                    if (!Boolean.TRUE.equals(value)) {
                        updateScaleStatus(getString(R.string.io_scale_permission_denied));
                        return;
                    }
                }
                startBluetoothScale();
            });

    /**
     * A single pick arrives in getData and a multi-pick in ClipData, and getData wins when both
     * are present. A URI that fails to copy is skipped silently, so the others still stage. The
     * full refresh after the loop follows the per-image insert notifications from
     * addStagedImageFromUri.
     */
    private final ActivityResultLauncher<Intent> pickImagesLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) return;
                android.content.Intent data = result.getData();
                List<Uri> uris = new ArrayList<>();
                if (data.getData() != null) {
                    uris.add(data.getData());
                } else if (data.getClipData() != null) {
                    android.content.ClipData clipData = data.getClipData();
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        Uri uri = clipData.getItemAt(i).getUri();
                        if (uri != null) uris.add(uri);
                    }
                }
                for (Uri uri : uris) {
                    try {
                        addStagedImageFromUri(uri);
                    } catch (Exception ignored) {
                    }
                }
                imageAdapter.notifyDataSetChanged();
            });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restored before the view is built so that a TakePicture result delivered after process
        // recreation still finds its target URI.
        if (savedInstanceState != null) cameraUri = savedInstanceState.getParcelable("camera_uri");
        View view = inflater.inflate(R.layout.fragment_io, container, false);

        layoutTypeSwitch = view.findViewById(R.id.layout_type_switch);
        tvTypeIn = view.findViewById(R.id.tv_type_in);
        tvTypeOut = view.findViewById(R.id.tv_type_out);
        layoutItemInfo = view.findViewById(R.id.layout_item_info);
        imgItemCover = view.findViewById(R.id.img_item_cover);
        tvItemInfo = view.findViewById(R.id.tv_item_info);
        tvItemDetail = view.findViewById(R.id.tv_item_detail);
        tvItemStock = view.findViewById(R.id.tv_item_stock);
        tvItemMeasure = view.findViewById(R.id.tv_item_measure);
        tvQtyUnit = view.findViewById(R.id.tv_qty_unit);
        btnPickItem = view.findViewById(R.id.btn_pick_item);
        etQty = view.findViewById(R.id.et_qty);
        etWarehouse = view.findViewById(R.id.et_warehouse);
        etShelf = view.findViewById(R.id.et_shelf);
        etBatchNo = view.findViewById(R.id.et_batch_no);
        etBizType = view.findViewById(R.id.et_biz_type);
        etSourceNo = view.findViewById(R.id.et_source_no);
        etPartner = view.findViewById(R.id.et_partner);
        layoutOperatorRow = view.findViewById(R.id.layout_operator_row);
        tvOperatorValue = view.findViewById(R.id.tv_operator_value);
        tvScaleStatus = view.findViewById(R.id.tv_scale_status);
        layoutDocumentHeader = view.findViewById(R.id.layout_document_header);
        layoutDocumentContent = view.findViewById(R.id.layout_document_content);
        btnToggleDocumentInfo = view.findViewById(R.id.btn_toggle_document_info);
        btnAddSerialNumber = view.findViewById(R.id.btn_add_serial_number);
        layoutSerialSummary = view.findViewById(R.id.layout_serial_summary);
        tvSerialSummary = view.findViewById(R.id.tv_serial_summary);
        etRemark = view.findViewById(R.id.et_remark);
        btnSave = view.findViewById(R.id.btn_save);
        btnSaveContinue = view.findViewById(R.id.btn_save_continue);
        llExtFields = view.findViewById(R.id.ll_ext_fields);
        rvImages = view.findViewById(R.id.rv_images);
        rvSerialNumbers = view.findViewById(R.id.rv_serial_numbers);
        btnQtyMinus = view.findViewById(R.id.btn_qty_minus);
        btnQtyPlus = view.findViewById(R.id.btn_qty_plus);

        // The operator text is filled even though its row is hidden. onResume refreshes it so that
        // an operator change made elsewhere shows up.
        tvOperatorValue.setText(emptyToDash(SyncPrefs.getOperator(requireContext())));
        if (layoutOperatorRow != null) layoutOperatorRow.setVisibility(View.GONE);

        setupWarehousePicker();
        setupShelfPicker();
        etBizType.setOnClickListener(v -> showBusinessTypePicker());
        etPartner.setOnClickListener(v -> showPartnerPicker());
        setupSerialNumberList();
        if (layoutDocumentHeader != null) {
            // Toggles against the current visibility, and a missing content view counts as
            // collapsed, so a tap expands it.
            layoutDocumentHeader.setOnClickListener(v -> setDocumentInfoExpanded(layoutDocumentContent == null || layoutDocumentContent.getVisibility() != View.VISIBLE));
        }
        if (btnToggleDocumentInfo != null) {
            btnToggleDocumentInfo.setOnClickListener(v -> setDocumentInfoExpanded(layoutDocumentContent == null || layoutDocumentContent.getVisibility() != View.VISIBLE));
        }
        // The document section starts expanded. The arrow rotation and content description are set
        // here too, not left to the layout defaults.
        setDocumentInfoExpanded(true);
        if (layoutSerialSummary != null) {
            layoutSerialSummary.setOnClickListener(v -> showSerialInputModeChooser());
        }
        if (btnAddSerialNumber != null) {
            btnAddSerialNumber.setOnClickListener(v -> showManualAddSerialNumberDialog());
        }
        setupImageGrid();
        updateItemPickerState();

        btnSave.setOnClickListener(v -> save(false));
        btnSaveContinue.setOnClickListener(v -> save(true));
        btnPickItem.setOnClickListener(v -> openItemPicker());
        // Both buttons clamp to 1. An empty field reads as 0, so plus gives 1 and minus gives
        // max(1, -1) = 1. From 1.5, minus gives max(1, 0.5) = 1.
        btnQtyMinus.setOnClickListener(v -> setQty(Math.max(1d, readQty() - 1d)));
        btnQtyPlus.setOnClickListener(v -> setQty(Math.max(1d, readQty() + 1d)));

        // Custom field definitions must load before renderExtFields builds their rows. The mode is
        // applied before the initial item is bound, because bindSelectedItem consults currentMode
        // for shelf filling and auto-serial rules.
        loadExtFieldDefs();
        renderExtFields(null);
        applyInitialMode();
        applyInitialItem();
        // Posting defers the warehouse check until after this view is laid out.
        // ensureWarehouseSelected also requires the fragment to be resumed; if it is not when the
        // task runs, no picker opens and the prompt flag stays unset.
        view.post(this::ensureWarehouseSelected);

        // The provider is bound to the view lifecycle at RESUMED, so the menu is added on resume
        // and removed on pause. menu.clear drops whatever the host activity inflated before this
        // menu is added.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(Menu menu, MenuInflater inflater) {
                menu.clear();
                inflater.inflate(R.menu.menu_io_top, menu);
                MenuItem historyItem = menu.findItem(R.id.action_history);
                MenuItem toggleItem = menu.findItem(R.id.action_toggle_mode);
                if (historyItem != null) {
                    historyItem.setVisible(RolePermissions.canViewIoHistory(requireContext()));
                }
                if (toggleItem != null) {
                    toggleItem.setVisible(false);
                }
            }

            @Override
            public boolean onMenuItemSelected(MenuItem item) {
                if (item.getItemId() == R.id.action_history) {
                    boolean canOutbound = SyncPrefs.hasAnyPermission(requireContext(), "outbound.view");
                    boolean canInbound = SyncPrefs.hasAnyPermission(requireContext(), "inbound.view");
                    // Chooses which history list to open. It opens "out" when in out mode with
                    // outbound view rights, or whenever inbound view is missing. For example,
                    // MODE_IN with no inbound view right opens "out"; MODE_OUT without outbound
                    // view but with inbound view opens "in".
                    String type = (currentMode == MODE_OUT && canOutbound) || !canInbound ? "out" : "in";
                    startActivity(OrderQueryActivity.createIntent(requireContext(), type));
                    return true;
                }
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.RESUMED);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Permissions are re-read on every resume. A role that lost the commit right while away
        // ends in MODE_NONE, with the pick and save buttons hidden.
        applyPermissionState();
        if (tvOperatorValue != null) {
            tvOperatorValue.setText(emptyToDash(SyncPrefs.getOperator(requireContext())));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with the unregister in onStop. Scan events are therefore only
        // delivered while the fragment is started.
        EventBus.getDefault().register(this);
        // Runs on each start even for quantity items. On Android 12 and later this may show the
        // Bluetooth permission request before any item is chosen.
        ensureBluetoothScaleStarted();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (cameraUri != null) outState.putParcelable("camera_uri", cameraUri);
    }

    @Override
    public void onStop() {
        // The manager is stopped but kept, so the next startBluetoothScale reuses the same
        // instance and listener.
        if (scaleManager != null) scaleManager.stop();
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Maps a mode to its commit permission. Any other value, including MODE_NONE, is refused.
     */
    private boolean canUseMode(int mode) {
        if (mode == MODE_IN) return RolePermissions.canCommitInbound(requireContext());
        if (mode == MODE_OUT) return RolePermissions.canCommitOutbound(requireContext());
        return false;
    }

    /**
     * The in/out switch chips and the save-and-continue button are hidden in every case, so mode
     * comes only from arguments. When the mode is not allowed, applyMode is skipped, which leaves
     * the title, biz type and batch number untouched.
     */
    private void applyPermissionState() {
        boolean allowed = canUseMode(currentMode);
        tvTypeIn.setVisibility(View.GONE);
        tvTypeOut.setVisibility(View.GONE);
        layoutTypeSwitch.setVisibility(View.GONE);
        btnPickItem.setVisibility(allowed ? View.VISIBLE : View.GONE);
        btnSave.setVisibility(allowed ? View.VISIBLE : View.GONE);
        btnSaveContinue.setVisibility(View.GONE);

        if (!allowed) {
            currentMode = MODE_NONE;
            return;
        }
        applyMode(currentMode);
    }

    /**
     * Any value other than "out" (case-insensitive), including missing arguments, starts in
     * in-mode.
     */
    private void applyInitialMode() {
        Bundle args = getArguments();
        String m = args != null ? args.getString(ARG_MODE) : null;
        currentMode = "out".equalsIgnoreCase(m) ? MODE_OUT : MODE_IN;
        applyPermissionState();
    }

    /**
     * Runs only when the arguments carry an item id or an item code. An item found by id is
     * discarded if it does not match the given code, and the code lookup is tried instead. If both
     * lookups fail, an Item is built from the extras so the form can still show the product. When
     * online, a fresh copy is then fetched by code.
     */
    private void applyInitialItem() {
        Bundle args = getArguments();
        if (args == null) return;
        long itemId = args.getLong("extra_item_id", -1L);
        String itemCode = safe(args.getString("extra_item_code"));
        if (itemId <= 0 && TextUtils.isEmpty(itemCode)) return;

        String warehouse = safe(args.getString("extra_item_warehouse"));
        String shelf = safe(args.getString("extra_item_shelf"));
        if (!TextUtils.isEmpty(warehouse)) etWarehouse.setText(warehouse);
        if (!TextUtils.isEmpty(shelf)) etShelf.setText(shelf);

        Item selected = itemId > 0 ? ItemRepo.findById(itemId) : null;
        if (selected != null && !TextUtils.isEmpty(itemCode) && !matchesCode(selected, itemCode)) {
            selected = null;
        }
        if (selected == null && !TextUtils.isEmpty(itemCode)) selected = ItemRepo.findByCode(itemCode);
        if (selected == null) {
            selected = new Item();
            selected.setId(itemId);
            selected.setItemCode(itemCode);
            selected.setQrCode(itemCode);
            selected.setName(safe(args.getString("extra_item_name")));
            selected.setSpec(safe(args.getString("extra_item_spec")));
            selected.setUnit(safe(args.getString("extra_item_unit")));
            selected.setMeasureType(safe(args.getString("extra_item_measure_type")));
            selected.setQty(args.getDouble("extra_item_qty", 0d));
            selected.setPrice(args.getDouble("extra_item_price", 0d));
            selected.setWarehouse(warehouse);
            selected.setShelf(shelf);
            selected.setExtJson(safe(args.getString("extra_item_ext_json")));
        }
        bindSelectedItem(selected);
        updateItemPickerState();
        if (WmsOnlineService.isOnlineMode(requireContext()) && !TextUtils.isEmpty(itemCode)) {
            refreshInitialItem(itemCode);
        }
    }

    /**
     * Looks the item up again on a worker thread and rebinds it on the UI thread only if the
     * fragment is still added. Any failure leaves the locally bound item in place.
     */
    private void refreshInitialItem(String code) {
        new Thread(() -> {
            try {
                Item refreshed = findScannedItemByMode(code);
                if (refreshed == null) return;
                requireActivity().runOnUiThread(() -> {
                    if (!isAdded()) return;
                    bindSelectedItem(refreshed);
                });
            } catch (Exception ignored) {
            }
        }).start();
    }

    /**
     * Refuses with a toast when the role cannot commit in the target mode; otherwise it applies
     * the mode.
     */
    private void switchMode(int mode) {
        if (!canUseMode(mode)) {
            ToastUtils.toast("\u5f53\u524d\u89d2\u8272\u65e0\u6b64\u64cd\u4f5c\u6743\u9650");
            return;
        }
        applyMode(mode);
    }

    /**
     * The business type is overwritten only when it is empty or still holds one of the two
     * defaults written here. A type the user picked therefore survives a mode change. The forced
     * batch update at the end clears the batch in out-mode and regenerates it in in-mode.
     */
    private void applyMode(int mode) {
        currentMode = mode;
        updateModeChip(tvTypeIn, mode == MODE_IN, 0xFF2563EB);
        updateModeChip(tvTypeOut, mode == MODE_OUT, 0xFFEA580C);
        updateBatchInputState(mode == MODE_IN);
        String bizType = textOf(etBizType);
        if (TextUtils.isEmpty(bizType) || "\u91c7\u8d2d\u5165\u5e93".equals(bizType) || "\u9500\u552e\u51fa\u5e93".equals(bizType)) {
            etBizType.setText(mode == MODE_IN ? "\u91c7\u8d2d\u5165\u5e93" : "\u9500\u552e\u51fa\u5e93");
        }
        if (selectedPartner != null && !isPartnerAllowed(selectedPartner)) {
            selectedPartner = null;
            etPartner.setText("");
        }
        AppCompatActivity activity = (AppCompatActivity) requireActivity();
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setTitle(mode == MODE_IN ? R.string.io_title_in : R.string.io_title_out);
        }
        updateBatchSuggestion(true);
    }

    /**
     * Builds a fresh rounded background each call instead of mutating a shared drawable. Selected
     * chips take the given ARGB colour for fill and stroke, with white text.
     */
    private void updateModeChip(TextView view, boolean selected, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(dp(12));
        drawable.setColor(selected ? color : 0xFFF8FAFC);
        drawable.setStroke(dp(1), selected ? color : 0xFFE5E7EB);
        view.setBackground(drawable);
        view.setTextColor(selected ? 0xFFFFFFFF : 0xFF1F2937);
        view.setSelected(selected);
    }

    /**
     * The isAdded check matters because this is also reached from a posted runnable and from scan
     * events that can arrive around detach.
     */
    private void openWarehousePicker() {
        if (!isAdded()) return;
        Intent intent = new Intent(requireContext(), WarehouseManageActivity.class);
        intent.putExtra("mode", "pick");
        pickWarehouseLauncher.launch(intent);
    }

    /**
     * Opens the warehouse picker once, automatically, when the warehouse is still empty after
     * start-up. Later attempts are skipped through warehousePromptShown.
     */
    private void ensureWarehouseSelected() {
        if (!isAdded() || !isResumed() || warehousePromptShown) return;
        if (TextUtils.isEmpty(textOf(etWarehouse))) {
            warehousePromptShown = true;
            openWarehousePicker();
        }
    }

    /**
     * The field is not focusable, so no keyboard opens. The only way to change it is through the
     * picker, which keeps it to known warehouse names.
     */
    private void setupWarehousePicker() {
        etWarehouse.setFocusable(false);
        etWarehouse.setOnClickListener(v -> openWarehousePicker());
    }

    /**
     * A shelf can only be picked inside a chosen warehouse. With none set, the tap opens the
     * warehouse picker instead, and the location picker receives the warehouse as its filter.
     */
    private void setupShelfPicker() {
        etShelf.setFocusable(false);
        etShelf.setOnClickListener(v -> {
            String warehouse = textOf(etWarehouse);
            if (TextUtils.isEmpty(warehouse)) {
                openWarehousePicker();
                return;
            }
            Intent intent = new Intent(getContext(), LocationPickActivity.class);
            intent.putExtra("arg_mode", 0);
            intent.putExtra("arg_filter_warehouse", warehouse);
            pickLocationLauncher.launch(intent);
        });
    }

    /**
     * A four-column grid over stagedImages itself, so list changes made here must be followed by a
     * notify call. Delete removes by reference, which matches the exact ImageRef shown.
     */
    private void setupImageGrid() {
        rvImages.setLayoutManager(new GridLayoutManager(getContext(), 4));
        imageAdapter = new ImageGridAdapter(requireContext(), stagedImages, new ImageGridAdapter.Callback() {
            @Override
            public void onAddClick() {
                showAddImageSheet();
            }

            @Override
            public void onImageClick(ImageRef ref) {
                ImagePreviewUtils.previewImage(requireContext(), ref);
            }

            @Override
            public void onDeleteClick(ImageRef ref) {
                stagedImages.remove(ref);
                imageAdapter.notifyDataSetChanged();
            }
        });
        rvImages.setAdapter(imageAdapter);
    }

    /**
     * Removal requests go through confirmRemoveSerialNumber, so the list is never edited without
     * the dialog.
     */
    private void setupSerialNumberList() {
        if (rvSerialNumbers == null) return;
        rvSerialNumbers.setLayoutManager(new LinearLayoutManager(requireContext()));
        rvSerialNumbers.setNestedScrollingEnabled(true);
        serialNumberAdapter = new SerialNumberAdapter(this::confirmRemoveSerialNumber);
        rvSerialNumbers.setAdapter(serialNumberAdapter);
    }

    /**
     * The arrow points one way when expanded (90°) and the opposite way when collapsed (-90°). The
     * content description is switched with it so accessibility services announce the next action.
     */
    private void setDocumentInfoExpanded(boolean expanded) {
        if (layoutDocumentContent != null) {
            layoutDocumentContent.setVisibility(expanded ? View.VISIBLE : View.GONE);
        }
        if (btnToggleDocumentInfo != null) {
            btnToggleDocumentInfo.setRotation(expanded ? 90f : -90f);
            btnToggleDocumentInfo.setContentDescription(getString(expanded ? R.string.batch_collapse_doc : R.string.batch_expand_doc));
        }
    }

    /**
     * Index 0 of the dialog list is the camera; any other index opens the document picker.
     */
    private void showAddImageSheet() {
        String[] items = new String[]{getString(R.string.io_image_sheet_camera), getString(R.string.io_image_sheet_gallery)};
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.io_image_sheet_title)
                .setItems(items, (dialog, which) -> {
                    if (which == 0) launchCamera();
                    else pickImages();
                })
                .show();
    }

    /**
     * Uses the system document picker with multiple selection, which returns either one URI in
     * data or several in ClipData.
     */
    private void pickImages() {
        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(android.content.Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        intent.putExtra(android.content.Intent.EXTRA_ALLOW_MULTIPLE, true);
        pickImagesLauncher.launch(intent);
    }

    /**
     * Asks for the camera permission first. Only a grant reaches actuallyLaunchCamera, through the
     * permission launcher's callback.
     */
    private void launchCamera() {
        if (ContextCompat.checkSelfPermission(requireContext(), android.Manifest.permission.CAMERA) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission.launch(android.Manifest.permission.CAMERA);
            return;
        }
        actuallyLaunchCamera();
    }

    /**
     * The file name is the timestamp in milliseconds under images/temp in app-specific external
     * storage. The FileProvider authority built from the package name must match the provider the
     * app declares, or getUriForFile throws.
     */
    private void actuallyLaunchCamera() {
        File cameraFile = new File(requireActivity().getExternalFilesDir("images/temp"),
                "photo_" + System.currentTimeMillis() + ".jpg");
        if (cameraFile.getParentFile() != null && !cameraFile.getParentFile().exists()) {
            cameraFile.getParentFile().mkdirs();
        }
        cameraUri = FileProvider.getUriForFile(requireActivity(),
                requireActivity().getPackageName() + ".fileprovider", cameraFile);
        takePhotoLauncher.launch(cameraUri);
    }

    /**
     * Serial numbers and the serial mode are reset only when the item identity changes, and the
     * first bind counts as a change. Rebinding the same item, for example after an online refresh,
     * keeps the collected serials. Weight items show "kg" as unit and start the scale. Manual
     * serial items take their quantity from the serial count; other items get 1 when the field
     * reads 0 or less.
     */
    private void bindSelectedItem(Item item) {
        if (selectedItem == null || selectedItem.getId() != item.getId()) {
            serialInputMode = "manual";
            applySerialNumbers(new ArrayList<>());
        }
        selectedItem = item;
        boolean weightManaged = isWeightItem(item);
        String unit = weightManaged ? "kg" : safe(item.getUnit());
        updateSerialInputState(item);
        if (tvScaleStatus != null) {
            tvScaleStatus.setVisibility(weightManaged ? View.VISIBLE : View.GONE);
        }
        if (weightManaged) {
            ensureBluetoothScaleStarted();
        }
        tvItemInfo.setText(emptyToDash(item.getName()));
        tvItemDetail.setText(getString(R.string.io_item_detail_format,
                emptyToDash(item.getSyncCode()), emptyToDash(item.getSpec())));
        // The stock line uses trim, so 12.0 shows as "12" and 3.14159 shows as "3.142".
        tvItemStock.setText(getString(R.string.io_item_stock_format, trim(item.getQty()), unit));
        tvItemMeasure.setText(weightManaged ? R.string.io_measure_weight : R.string.io_measure_quantity);
        tvQtyUnit.setText(unit);
        layoutItemInfo.setVisibility(View.VISIBLE);
        boolean hasCover = !TextUtils.isEmpty(item.getCoverImageUrl());
        imgItemCover.setVisibility(hasCover ? View.VISIBLE : View.GONE);
        if (hasCover) {
            RemoteImageLoader.load(imgItemCover, item.getCoverImageUrl());
            imgItemCover.setOnClickListener(v -> RemoteImageLoader.showPreview(requireContext(), item.getCoverImageUrl()));
        } else {
            imgItemCover.setOnClickListener(null);
        }
        // The item's warehouse and shelf only fill empty fields, so a picked location is never
        // overwritten. The shelf is filled only in in-mode, where the item's own location is the
        // natural put-away target.
        if (TextUtils.isEmpty(textOf(etWarehouse)) && !TextUtils.isEmpty(item.getWarehouse())) {
            etWarehouse.setText(item.getWarehouse());
        }
        if (currentMode == MODE_IN && TextUtils.isEmpty(textOf(etShelf)) && !TextUtils.isEmpty(item.getShelf())) {
            etShelf.setText(item.getShelf());
        }
        if (isSerialTracked(item) && !isAutomaticSerialInput()) {
            setQty(selectedSerialNumbers.size());
        } else if (readQty() <= 0d) {
            setQty(1d);
        }
        // Not forced, so a batch number the user already typed is kept.
        updateBatchSuggestion(false);
    }

    /**
     * Checks run in a fixed order, and the first failure shows a toast and returns: commit right,
     * warehouse, item, positive numeric quantity, partner, serial rules, online-only serial rule,
     * offline outbound stock. Only when all pass does performSave run.
     */
    private void save(boolean continueAfter) {
        if (!canUseMode(currentMode)) {
            ToastUtils.toast("\u5f53\u524d\u89d2\u8272\u65e0\u6b64\u64cd\u4f5c\u6743\u9650");
            return;
        }
        if (TextUtils.isEmpty(textOf(etWarehouse))) {
            ToastUtils.toast(getString(R.string.io_need_warehouse));
            openWarehousePicker();
            return;
        }
        if (selectedItem == null) {
            ToastUtils.toast(getString(R.string.io_no_item));
            return;
        }
        double qty;
        try {
            qty = Double.parseDouble(textOf(etQty));
        } catch (Exception e) {
            ToastUtils.toast(getString(R.string.io_invalid_qty));
            return;
        }
        if (qty <= 0) {
            ToastUtils.toast(getString(R.string.io_invalid_qty));
            return;
        }

        String partnerText = textOf(etPartner);
        TradingPartner resolvedPartner = selectedPartner;
        // A partner typed rather than chosen is resolved by name or code. Text that matches no
        // partner blocks the save, while an empty field means no partner.
        if (resolvedPartner == null && !TextUtils.isEmpty(partnerText)) {
            resolvedPartner = TradingPartnerRepo.findByNameOrCode(partnerText);
        }
        if (!TextUtils.isEmpty(partnerText) && resolvedPartner == null) {
            ToastUtils.toast("\u8bf7\u9009\u62e9\u5df2\u6709\u5f80\u6765\u5355\u4f4d");
            return;
        }
        selectedPartner = resolvedPartner;
        List<String> serialNumbers = new ArrayList<>(selectedSerialNumbers);
        if (isSerialTracked(selectedItem)) {
            // Serial items move whole units. 3.0 passes because rint(3.0) equals it, and 2.5 is
            // rejected because rint gives 2.0.
            if (qty != Math.rint(qty)) {
                ToastUtils.toast("\u5e8f\u5217\u53f7\u7269\u6599\u6570\u91cf\u5fc5\u987b\u4e3a\u6574\u6570");
                speak("\u5e8f\u5217\u53f7\u7269\u6599\u6570\u91cf\u5fc5\u987b\u4e3a\u6574\u6570");
                return;
            }
            if (isAutomaticSerialInput()) {
                if (currentMode != MODE_IN || !canAutoGenerateSerial(selectedItem)) {
                    ToastUtils.toast("\u5f53\u524d\u7269\u6599\u672a\u542f\u7528\u81ea\u52a8\u751f\u6210\u5e8f\u5217\u53f7");
                    return;
                }
            } else if (serialNumbers.size() != (int) qty) {
                ToastUtils.toast("\u5e8f\u5217\u53f7\u6570\u91cf\u5fc5\u987b\u4e0e\u7269\u6599\u6570\u91cf\u4e00\u81f4\uff0c\u5f53\u524d "
                        + serialNumbers.size() + " \u4e2a");
                speak("\u5e8f\u5217\u53f7\u6570\u91cf\u4e0e\u7269\u6599\u6570\u91cf\u4e0d\u4e00\u81f4");
                return;
            }
        }
        // Serial-tracked items can only be saved online, because serial validation and generation
        // both need the server.
        if (isSerialTracked(selectedItem) && !WmsOnlineService.isOnlineMode(requireContext())) {
            ToastUtils.toast(getString(R.string.io_serial_online_required));
            return;
        }

        if (currentMode == MODE_OUT) {
            if (!WmsOnlineService.isOnlineMode(requireContext())) {
                // Offline outbound uses the selected item's stock and falls back to the repository
                // copy only when that reads 0 or less. Example: picked qty 0 and stored qty 5 give
                // available 5, so an input of 6 is refused as insufficient.
                Item managedItem = ItemRepo.findById(selectedItem.getId());
                double availableQty = selectedItem.getQty();
                if (availableQty <= 0d && managedItem != null) availableQty = managedItem.getQty();
                if (availableQty <= 0d) {
                    ToastUtils.toast(getString(R.string.io_no_stock_item));
                    return;
                }
                if (qty > availableQty) {
                    ToastUtils.toast(getString(R.string.io_insufficient_stock_message,
                            trim(availableQty) + safe(selectedItem.getUnit()), trim(qty)));
                    return;
                }
            }
        }

        performSave(continueAfter, qty);
    }

    /**
     * Builds the InventoryIO record from the form and the selected item, then saves it by one of
     * two paths. Online: submit, mirror locally, move images. Offline: local save, move images.
     * Both paths end in completeSave, which leaves this screen. The in/out quantity columns are
     * filled according to the mode, with the other side set to 0.
     */
    private void performSave(boolean continueAfter, double qty) {
        InventoryIO record = new InventoryIO();
        record.setItemId(selectedItem.getId());
        record.setQrCode(resolveItemSyncCode(selectedItem));
        record.setItemName(selectedItem.getName());
        record.setSpec(selectedItem.getSpec());
        record.setWarehouse(textOf(etWarehouse));
        record.setShelf(textOf(etShelf));
        record.setUnit(selectedItem.getUnit());
        record.setPrice(selectedItem.getPrice());
        record.setOperator(SyncPrefs.getOperator(requireContext()));
        record.setBatchNo(resolveBatchNo());
        record.setBizType(textOf(etBizType));
        record.setSourceNo(textOf(etSourceNo));
        record.setSerialNumbersJson(toSerialNumbersJson(selectedSerialNumbers));
        record.setPartnerCode(selectedPartner == null ? "" : safe(selectedPartner.getCode()));
        record.setPartnerName(selectedPartner == null ? "" : safe(selectedPartner.getName()));
        record.setRemark(textOf(etRemark));
        if (currentMode == MODE_IN) {
            record.setInQty(qty);
            record.setOutQty(0d);
        } else {
            record.setInQty(0d);
            record.setOutQty(qty);
        }
        String ext = gatherExtJson();
        // A null result means a required custom field is empty (a toast was already shown) or JSON
        // building failed, and the save stops silently.
        if (ext == null) return;
        record.setExtJson(ext);
        long now = System.currentTimeMillis();
        record.setCreatedAt(now);
        record.setUpdatedAt(now);

        // Before an offline outbound record is written, the local stock cache is asked to hold at
        // least the picked quantity. If it cannot, the save stops and asks for a refresh.
        if (currentMode == MODE_OUT && !WmsOnlineService.isOnlineMode(requireContext())) {
            boolean localStockReady = ItemRepo.ensureQtyAtLeast(selectedItem.getId(), selectedItem.getQty());
            if (!localStockReady) {
                ToastUtils.toast("\u672c\u5730\u5e93\u5b58\u7f13\u5b58\u4e0d\u53ef\u7528\uff0c\u8bf7\u5237\u65b0\u7269\u6599\u540e\u91cd\u8bd5");
                return;
            }
        }

        if (WmsOnlineService.isOnlineMode(requireContext())) {
            Map<String, Object> payload;
            try {
                // The payload builders throw IllegalStateException for a missing item code, an
                // unknown warehouse or a serial mismatch. These become a toast here, before any
                // network call.
                payload = currentMode == MODE_OUT ? buildOnlineOutboundPayload(record, qty) : buildOnlineInboundPayload(record, qty);
            } catch (Exception e) {
                ToastUtils.toast(WmsOnlineService.describeOperationError(e,
                        "\u65e0\u6cd5\u751f\u6210\u51fa\u5165\u5e93\u8bf7\u6c42\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u7269\u6599\u540e\u518d\u8bd5"));
                return;
            }
            // The paths are collected on the UI thread before the worker starts. The upload reads
            // the staging files, which persistStagedImagesToIO later moves, so uploading must
            // happen first.
            List<String> imagePathsToUpload = collectStagedImagePaths();
            // Disables both buttons for the duration of the request, so a second tap cannot submit
            // a duplicate order.
            setSaving(true);
            new Thread(() -> {
                try {
                    WmsOnlineService.SubmitIoResult result = WmsOnlineService.submitBatchIo(
                            requireContext().getApplicationContext(), payload);
                    if (!TextUtils.isEmpty(result.orderNo)) {
                        record.setOrderNo(result.orderNo);
                    }
                    // An image upload failure does not fail the save. The order already exists on
                    // the server, so the error is only appended to the success toast.
                    String imageMessage = "";
                    try {
                        SyncImageHelper.uploadIoImagesByPaths(
                                requireContext().getApplicationContext(), result.orderId, imagePathsToUpload);
                    } catch (Exception imageError) {
                        imageMessage = "\uff1b\u56fe\u7247\u4e0a\u4f20\u5931\u8d25\uff1a"
                                + WmsOnlineService.describeOperationError(imageError, "\u8bf7\u7a0d\u540e\u91cd\u8bd5");
                    }
                    final String finalImageMessage = imageMessage;
                    // The server-confirmed record is mirrored into the local store. Images are
                    // moved under the record id only when that worked, since without a local id
                    // they would have nothing to attach to.
                    boolean mirrored = IORepo.saveServerConfirmed(record);
                    if (mirrored) {
                        persistStagedImagesToIO(record.getId());
                    }
                    requireActivity().runOnUiThread(() -> {
                        setSaving(false);
                        // When mirroring failed the server order still exists, so the detail
                        // screen is opened with the server id and staged images are dropped. The
                        // item area is not reset, because the activity finishes anyway.
                        if (!mirrored) {
                            ToastUtils.toast("\u670d\u52a1\u5668\u5df2\u4fdd\u5b58\u6210\u529f\uff0c\u5355\u53f7\uff1a" + safe(record.getOrderNo())
                                    + "\uff1b\u672c\u5730\u7f13\u5b58\u66f4\u65b0\u5931\u8d25\uff0c\u8bf7\u5237\u65b0\u8bb0\u5f55");
                            openOrderDetail(record, result.orderId);
                            clearStagedImages();
                            return;
                        }
                        ItemRepo.updateShelf(record.getItemId(), record.getWarehouse(), record.getShelf());
                        ToastUtils.toast("\u4fdd\u5b58\u6210\u529f\uff0c\u5355\u53f7\uff1a" + safe(record.getOrderNo()) + finalImageMessage);
                        if (!result.generatedSerialLabels.isEmpty()) {
                            showGeneratedSerialLabelPrompt(result.generatedSerialLabels, continueAfter, qty, record, result.orderId);
                        } else {
                            completeSave(continueAfter, qty, record, result.orderId);
                        }
                    });
                } catch (Exception e) {
                    // When the fragment is gone by the time the request fails, no error toast is
                    // shown.
                    if (!isAdded()) return;
                    requireActivity().runOnUiThread(() -> {
                        setSaving(false);
                        ToastUtils.toast(WmsOnlineService.describeOperationError(e, "\u51fa\u5165\u5e93\u4fdd\u5b58\u5931\u8d25"));
                    });
                }
            }).start();
            return;
        }

        // Offline path: the record is written locally for later sync, and the order number shown
        // comes from that local save.
        if (!IORepo.save(record)) {
            ToastUtils.toast("\u79bb\u7ebf\u4fdd\u5b58\u5931\u8d25\uff1a\u672c\u5730\u8bb0\u5f55\u6216\u5e93\u5b58\u7f13\u5b58\u5199\u5165\u5931\u8d25");
            return;
        }
        persistStagedImagesToIO(record.getId());
        ItemRepo.updateShelf(selectedItem.getId(), record.getWarehouse(), record.getShelf());
        ToastUtils.toast("\u5df2\u79bb\u7ebf\u4fdd\u5b58\uff0c\u8054\u7f51\u540e\u81ea\u52a8\u540c\u6b65\uff0c\u5355\u53f7\uff1a" + safe(record.getOrderNo()));
        completeSave(continueAfter, qty, record, 0L);
    }

    /**
     * Dims both buttons to 0.55 alpha while a request runs and restores full opacity afterwards.
     */
    private void setSaving(boolean saving) {
        btnSave.setEnabled(!saving);
        btnSaveContinue.setEnabled(!saving);
        btnSave.setAlpha(saving ? 0.55f : 1f);
        btnSaveContinue.setAlpha(saving ? 0.55f : 1f);
    }

    /**
     * continueAfter and qty do not change the outcome: every call resets the item area, opens the
     * detail screen (which finishes the host activity) and clears the staged list.
     */
    private void completeSave(boolean continueAfter, double qty, InventoryIO record, long serverOrderId) {
        resetItemArea();
        openOrderDetail(record, serverOrderId);
        clearStagedImages();
    }

    /**
     * Builds a single-line IN request. The item is identified by its sync code, or its QR code
     * when no sync code exists, and is sent under three keys. The idempotency key joins createdAt
     * and that code, e.g. createdAt 1000 and code "A1" give "single_in_1000_A1", so a resubmitted
     * identical record maps to the same key.
     */
    private Map<String, Object> buildOnlineInboundPayload(InventoryIO record, double qty) {
        String barcode = resolveItemSyncCode(selectedItem);
        long itemId = selectedItem == null ? 0L : selectedItem.getId();
        if (TextUtils.isEmpty(barcode)) {
            throw new IllegalStateException("\u7269\u6599\u7f16\u7801\u4e3a\u7a7a\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u7269\u6599\u540e\u518d\u8bd5");
        }
        String warehouseCode = MasterDataResolver.resolveWarehouseCode(record.getWarehouse());
        if (TextUtils.isEmpty(warehouseCode)) {
            throw new IllegalStateException("\u65e0\u6cd5\u8bc6\u522b\u5165\u5e93\u4ed3\u5e93\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u4ed3\u5e93");
        }
        Map<String, Object> payload = new HashMap<>();
        payload.put("type", "IN");
        payload.put("warehouseCode", warehouseCode);
        putOnlineHeaderFields(payload, record);
        payload.put("remark", safe(record.getRemark()));
        payload.put("operator", safe(record.getOperator()));
        payload.put("extJson", safe(record.getExtJson()));
        payload.put("idempotencyKey", "single_in_" + record.getCreatedAt() + "_" + barcode);
        Map<String, Object> line = new HashMap<>();
        if (TextUtils.isEmpty(barcode) && itemId > 0) {
            line.put("itemId", itemId);
        }
        line.put("barcode", barcode);
        line.put("itemCode", barcode);
        line.put("code", barcode);
        line.put("qty", qty);
        line.put("unitPrice", selectedItem.getPrice());
        line.put("warehouseCode", warehouseCode);
        line.put("operator", safe(record.getOperator()));
        line.put("remark", safe(record.getRemark()));
        line.put("extJson", safe(record.getExtJson()));
        // Location and batch are only added when resolvable or non-empty, so the server applies
        // its own defaults otherwise.
        String locationCode = MasterDataResolver.resolveLocationCode(record.getWarehouse(), record.getShelf());
        if (!TextUtils.isEmpty(locationCode)) {
            line.put("locationCode", locationCode);
        }
        if (!TextUtils.isEmpty(record.getBatchNo())) {
            line.put("batchNo", record.getBatchNo());
        }
        // In auto mode no serial list is sent, and the server generates the numbers, which are
        // returned as generatedSerialLabels.
        String serialInputMode = isAutomaticSerialInput() ? "auto" : "manual";
        line.put("serialInputMode", serialInputMode);
        if (!"auto".equals(serialInputMode)) {
            putSerialNumbers(line, parseSerialNumbers(record.getSerialNumbersJson()));
        }
        List<Map<String, Object>> lines = new ArrayList<>();
        lines.add(line);
        payload.put("lines", lines);
        return payload;
    }

    /**
     * Builds an OUT request whose quantity is split across the stockDetails array in the item's
     * ext JSON, taking from each detail in the selected warehouse in array order. Example for
     * warehouse W1 and qty 7 with details [W1:5, W2:10, W1:4]: the first gives 5, W2 is skipped,
     * the third gives 2, and remain reaches 0. If the details cover less than qty, one more line
     * without detail carries the rest. With no details at all, one line carries the full qty.
     */
    private Map<String, Object> buildOnlineOutboundPayload(InventoryIO record, double qty) {
        String barcode = resolveItemSyncCode(selectedItem);
        long itemId = selectedItem == null ? 0L : selectedItem.getId();
        if (TextUtils.isEmpty(barcode)) {
            throw new IllegalStateException("\u7269\u6599\u7f16\u7801\u4e3a\u7a7a\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u7269\u6599\u540e\u518d\u8bd5");
        }
        String warehouseCode = MasterDataResolver.resolveWarehouseCode(record.getWarehouse());
        if (TextUtils.isEmpty(warehouseCode)) {
            throw new IllegalStateException("\u65e0\u6cd5\u8bc6\u522b\u51fa\u5e93\u4ed3\u5e93\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u4ed3\u5e93");
        }
        Map<String, Object> payload = new HashMap<>();
        payload.put("type", "OUT");
        payload.put("warehouseCode", warehouseCode);
        putOnlineHeaderFields(payload, record);
        payload.put("remark", safe(record.getRemark()));
        payload.put("operator", safe(record.getOperator()));
        payload.put("extJson", safe(record.getExtJson()));
        payload.put("idempotencyKey", "single_out_" + record.getCreatedAt() + "_" + barcode);
        List<Map<String, Object>> lines = new ArrayList<>();
        JSONArray detailArray = null;
        try {
            if (!TextUtils.isEmpty(selectedItem.getExtJson())) {
                detailArray = new JSONObject(selectedItem.getExtJson()).optJSONArray("stockDetails");
            }
        } catch (Exception ignored) {
        }
        boolean hasStockDetails = detailArray != null && detailArray.length() > 0;
        // 按库存明细（同一仓库）依次拆分出库数量
        double remain = qty;
        // A detail with no warehouse code falls back to resolving its warehouse name. If that also
        // yields nothing, the detail is not skipped, so it counts toward the selected warehouse.
        if (detailArray != null) {
            // The 0.000001 tolerance stops a near-zero double left over after subtraction from
            // producing an extra line.
            for (int i = 0; i < detailArray.length() && remain > 0.000001d; i++) {
                JSONObject detail = detailArray.optJSONObject(i);
                if (detail == null) continue;
                String detailWarehouse = detail.optString("warehouseCode", "").trim();
                if (TextUtils.isEmpty(detailWarehouse)) {
                    detailWarehouse = MasterDataResolver.resolveWarehouseCode(detail.optString("warehouseName", ""));
                }
                if (!TextUtils.isEmpty(detailWarehouse) && !warehouseCode.equalsIgnoreCase(detailWarehouse)) continue;
                double available = Math.max(0d, detail.optDouble("qty", 0d));
                if (available <= 0d) continue;
                double take = Math.min(remain, available);
                lines.add(buildOnlineOutboundLine(itemId, barcode, take, warehouseCode, detail));
                remain -= take;
            }
        }
        if (hasStockDetails && remain > 0.000001d) {
            lines.add(buildOnlineOutboundLine(itemId, barcode, remain, warehouseCode, null));
        }
        if (lines.isEmpty()) {
            lines.add(buildOnlineOutboundLine(itemId, barcode, qty, warehouseCode, null));
        }
        // Serial numbers are split across the lines in order. A mismatch throws here and is caught
        // in performSave as a toast.
        distributeSerialNumbers(lines, parseSerialNumbers(record.getSerialNumbersJson()));
        payload.put("lines", lines);
        return payload;
    }

    /**
     * A line built from a stock detail pins warehouse, location and batch ids, and each id is
     * included only when positive. A line without a detail falls back to the location resolved
     * from the form's warehouse and shelf.
     */
    private Map<String, Object> buildOnlineOutboundLine(long itemId, String barcode, double qty,
                                                        String warehouseCode, JSONObject detail) {
        Map<String, Object> line = new HashMap<>();
        if (TextUtils.isEmpty(barcode) && itemId > 0) {
            line.put("itemId", itemId);
        }
        line.put("barcode", barcode);
        line.put("itemCode", barcode);
        line.put("code", barcode);
        line.put("qty", qty);
        line.put("unitPrice", selectedItem.getPrice());
        line.put("warehouseCode", warehouseCode);
        if (detail != null) {
            long warehouseId = detail.optLong("warehouseId", 0L);
            long locationId = detail.optLong("locationId", 0L);
            long batchId = detail.optLong("batchId", 0L);
            if (warehouseId > 0) line.put("warehouseId", warehouseId);
            if (locationId > 0) line.put("locationId", locationId);
            if (batchId > 0) line.put("batchId", batchId);
            String locationCode = detail.optString("locationCode", "").trim();
            if (!TextUtils.isEmpty(locationCode)) line.put("locationCode", locationCode);
            String batchNo = detail.optString("batchNo", "").trim();
            if (!TextUtils.isEmpty(batchNo)) line.put("batchNo", batchNo);
        } else {
            String locationCode = MasterDataResolver.resolveLocationCode(textOf(etWarehouse), textOf(etShelf));
            if (!TextUtils.isEmpty(locationCode)) line.put("locationCode", locationCode);
        }
        return line;
    }

    /**
     * Returns the relative staging paths, skipping null refs and empty paths.
     */
    private List<String> collectStagedImagePaths() {
        List<String> paths = new ArrayList<>();
        for (ImageRef ref : stagedImages) {
            if (ref != null && !TextUtils.isEmpty(ref.getPath())) {
                paths.add(ref.getPath());
            }
        }
        return paths;
    }

    /**
     * Opens the detail screen without a server id, which leaves it to the order number and the
     * local fallback id.
     */
    private void openOrderDetail(InventoryIO record) {
        openOrderDetail(record, 0L);
    }

    /**
     * The server id is passed only when positive. The local record id is always sent as a
     * fallback, and the host activity is finished, so this screen is never returned to after a
     * save.
     */
    private void openOrderDetail(InventoryIO record, long serverOrderId) {
        Intent intent = new Intent(requireContext(), OrderDetailActivity.class);
        if (serverOrderId > 0) {
            intent.putExtra("extra_server_order_id", serverOrderId);
        }
        intent.putExtra("extra_order_no", record.getOrderNo());
        intent.putExtra("extra_fallback_io_id", record.getId());
        intent.putExtra("extra_display_order_no", record.getOrderNo());
        intent.putExtra("extra_order_type_label",
                getString(currentMode == MODE_IN ? R.string.io_btn_in : R.string.io_btn_out));
        startActivity(intent);
        requireActivity().finish();
    }

    /**
     * On Android 12 and later, a missing BLUETOOTH_CONNECT grant triggers a request for CONNECT
     * and SCAN together, and startBluetoothScale runs only from the permission callback. Older
     * versions start directly.
     */
    private void ensureBluetoothScaleStarted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.BLUETOOTH_CONNECT)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            requestBluetoothPermissions.launch(new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN});
            return;
        }
        startBluetoothScale();
    }

    /**
     * The manager and its listener are created once and reused across onStop/onStart. Listener
     * callbacks are moved to the UI thread. A weight only becomes the quantity for weight-managed
     * items; for others it is just reported in the status line.
     */
    private void startBluetoothScale() {
        if (scaleManager == null) {
            scaleManager = new BluetoothScaleManager(requireContext(), new BluetoothScaleManager.Listener() {
                @Override
                public void onStatus(String status) {
                    postScaleStatus(status);
                }

                @Override
                public void onWeight(double weightKg, String raw) {
                    requireActivity().runOnUiThread(() -> {
                        if (selectedItem != null && isWeightItem(selectedItem)) {
                            setQty(weightKg);
                            updateScaleStatus(getString(R.string.io_scale_weight_format, trim(weightKg)));
                        } else {
                            updateScaleStatus("\u6570\u91cf\u7269\u6599\uff0c\u5df2\u8bfb\u53d6\u79f0\u91cd " + trim(weightKg) + "kg\uff0c\u672a\u5199\u5165\u6570\u91cf");
                        }
                    });
                }

                @Override
                public void onError(String message) {
                    postScaleStatus(message);
                }
            });
        }
        updateScaleStatus(getString(R.string.io_scale_listening));
        scaleManager.start();
    }

    /**
     * Drops the status when the fragment has no activity, since the callback can outlive the
     * screen.
     */
    private void postScaleStatus(String status) {
        if (getActivity() == null) return;
        requireActivity().runOnUiThread(() -> updateScaleStatus(status));
    }

    private void updateScaleStatus(String status) {
        if (tvScaleStatus != null) tvScaleStatus.setText(status);
    }

    /**
     * Clears everything tied to the current item after a save: item, serial mode and list, scan
     * repeat state, batch, remark, custom field values and the cover view. Warehouse, shelf,
     * partner and document fields stay as they were.
     */
    private void resetItemArea() {
        selectedItem = null;
        serialInputMode = "manual";
        if (tvScaleStatus != null) tvScaleStatus.setVisibility(View.GONE);
        lastScannedCode = null;
        clearSelectedItemPresentation();
        setQty(1d);
        etBatchNo.setText("");
        applySerialNumbers(new ArrayList<>());
        etRemark.setText("");
        renderExtFields(null);
    }

    /**
     * Hides and empties the item card. The cover's click listener is removed so that a stale
     * preview URL cannot be opened.
     */
    private void clearSelectedItemPresentation() {
        if (layoutItemInfo != null) layoutItemInfo.setVisibility(View.GONE);
        if (imgItemCover != null) {
            imgItemCover.setVisibility(View.GONE);
            imgItemCover.setImageDrawable(null);
            imgItemCover.setOnClickListener(null);
        }
        if (tvItemInfo != null) tvItemInfo.setText("");
        if (tvItemDetail != null) tvItemDetail.setText("");
        if (tvItemStock != null) tvItemStock.setText("");
        if (tvItemMeasure != null) tvItemMeasure.setText("");
        if (tvQtyUnit != null) tvQtyUnit.setText("");
        if (rvSerialNumbers != null) rvSerialNumbers.setVisibility(View.GONE);
    }

    /**
     * Moves each staged file into images/io with rename instead of copying, named
     * io_<recordId>_<millis>_<index>.jpg. Each moved file gets an ImageRef with refType 2 pointing
     * at the record. Example: record 42 with two images gives io_42_<t>_0.jpg and io_42_<t>_1.jpg.
     * Missing files and failed renames are skipped, and the staged list is left for
     * clearStagedImages.
     */
    private void persistStagedImagesToIO(long targetId) {
        if (stagedImages.isEmpty()) return;
        File root = requireContext().getExternalFilesDir(null);
        File targetDir = new File(root, "images/io");
        if (!targetDir.exists()) targetDir.mkdirs();

        int index = 0;
        // The loop runs over a copy, so stagedImages is not changed while it is iterated.
        for (ImageRef ref : new ArrayList<>(stagedImages)) {
            File source = fileFromRelPath(ref.getPath());
            if (!source.exists()) continue;
            String fileName = "io_" + targetId + "_" + System.currentTimeMillis() + "_" + (index++) + ".jpg";
            File target = new File(targetDir, fileName);
            if (!source.renameTo(target)) continue;
            ImageRef saved = new ImageRef();
            saved.setRefType(2);
            saved.setRefId(targetId);
            saved.setPath("/images/io/" + fileName);
            saved.setCreatedAt(System.currentTimeMillis());
            saved.save();
        }
    }

    /**
     * Empties the staged list and redraws the grid. Files already moved by persistStagedImagesToIO
     * are unaffected.
     */
    private void clearStagedImages() {
        stagedImages.clear();
        imageAdapter.notifyDataSetChanged();
    }

    /**
     * Strips one leading slash so the path resolves under the external files root, e.g.
     * "/images/io_staging/a.jpg" becomes <root>/images/io_staging/a.jpg.
     */
    private File fileFromRelPath(String relPath) {
        File root = requireContext().getExternalFilesDir(null);
        String raw = relPath.startsWith("/") ? relPath.substring(1) : relPath;
        return new File(root, raw);
    }

    /**
     * Loads the custom field definitions whose target is "2", sorted by ascending id.
     */
    private void loadExtFieldDefs() {
        extDefs.clear();
        List<CustomField> fields = LitePal.where("target=?", "2")
                .order("id asc")
                .find(CustomField.class);
        if (fields != null) extDefs.addAll(fields);
    }

    /**
     * Rebuilds every custom field row from scratch. A null, empty or unparsable JSON string leaves
     * all inputs at their defaults, and passing null is how a reset clears them.
     */
    private void renderExtFields(String extJsonStr) {
        llExtFields.removeAllViews();
        extViews.clear();
        JSONObject obj = null;
        if (!TextUtils.isEmpty(extJsonStr)) {
            try {
                obj = new JSONObject(extJsonStr);
            } catch (Exception ignored) {
            }
        }
        for (CustomField f : extDefs) {
            View row = buildFieldRow(f, obj);
            if (row != null) llExtFields.addView(row);
        }
    }

    /**
     * Builds one label plus input per definition. Type 4 is a Switch, type 5 a Spinner over a JSON
     * string array, type 2 a decimal number field, type 3 a date field, and anything else
     * single-line text. Required fields get a red asterisk, and a missing label falls back to the
     * field key.
     */
    private View buildFieldRow(CustomField def, JSONObject obj) {
        LinearLayout row = new LinearLayout(requireContext());
        row.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        rowLp.topMargin = dp(10);
        row.setLayoutParams(rowLp);

        TextView label = new TextView(requireContext());
        String displayLabel = TextUtils.isEmpty(def.getLabel()) ? def.getFieldKey() : def.getLabel();
        if (def.getRequired() == 1) {
            String text = displayLabel + " *";
            SpannableString spannable = new SpannableString(text);
            spannable.setSpan(new ForegroundColorSpan(0xFFE53935),
                    text.length() - 1, text.length(),
                    android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            label.setText(spannable);
        } else {
            label.setText(displayLabel);
        }
        label.setTextSize(14);
        row.addView(label);

        View input;
        int type = def.getType();
        String key = def.getFieldKey();
        LinearLayout.LayoutParams editLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(44)
        );
        editLp.topMargin = dp(6);

        if (type == 4) {
            LinearLayout sw = new LinearLayout(requireContext());
            sw.setBackgroundResource(R.drawable.bg_selectable);
            sw.setLayoutParams(editLp);
            sw.setPadding(dp(12), 0, dp(12), 0);
            sw.setGravity(Gravity.CENTER_VERTICAL);
            android.widget.Switch toggle = new android.widget.Switch(requireContext());
            // Only switches and text fields restore a saved value. The spinner always starts on
            // its first option.
            if (obj != null) toggle.setChecked(obj.optBoolean(key, false));
            input = toggle;
            sw.addView(toggle);
            row.addView(sw);
        } else if (type == 5) {
            AppCompatSpinner spinner = new AppCompatSpinner(requireContext());
            input = spinner;
            List<String> options = new ArrayList<>();
            try {
                if (!TextUtils.isEmpty(def.getOptionsJson())) {
                    JSONArray arr = new JSONArray(def.getOptionsJson());
                    for (int i = 0; i < arr.length(); i++) {
                        options.add(arr.optString(i));
                    }
                }
            } catch (Exception ignored) {
            }
            // An empty or unreadable options array still gets one placeholder entry, which is what
            // gatherExtJson will then save.
            if (options.isEmpty()) options.add(getString(R.string.select));
            spinner.setAdapter(new ArrayAdapter<>(requireContext(),
                    android.R.layout.simple_spinner_item, options));
            LinearLayout sw = new LinearLayout(requireContext());
            sw.setBackgroundResource(R.drawable.bg_selectable);
            sw.setLayoutParams(editLp);
            sw.setGravity(Gravity.CENTER_VERTICAL);
            sw.addView(spinner, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            row.addView(sw);
        } else {
            EditText edit = new EditText(requireContext());
            // Every type except the date field is single-line.
            edit.setSingleLine(type != 3);
            edit.setHint(R.string.io_ext_input_hint);
            edit.setBackgroundResource(R.drawable.bg_selectable);
            edit.setPadding(dp(12), 0, dp(12), 0);
            edit.setLayoutParams(editLp);
            if (type == 2) {
                edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            } else if (type == 3) {
                edit.setFocusable(false);
                edit.setOnClickListener(v -> {
                    Calendar cal = Calendar.getInstance();
                    // The date is written as year-month-day without zero padding. DatePicker
                    // months start at 0, so month index 0 and day 5 become "-1-5" after the year.
                    new DatePickerDialog(requireContext(),
                            (picker, y, m, d) -> edit.setText(y + "-" + (m + 1) + "-" + d),
                            cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE)).show();
                });
            }
            if (obj != null) edit.setText(obj.optString(key, ""));
            input = edit;
            row.addView(edit);
        }
        extViews.put(key, input);
        return row;
    }

    /**
     * Produces the record's ext JSON: a measure block (weight in kg or a plain quantity, taken
     * from the quantity field), then one key per custom field. Example for a weight item with 1.25
     * in the field: measureType "weight", weight 1.25, weightUnit "kg". It returns null, which
     * aborts the save, when a required text field is empty or JSON building throws.
     */
    private String gatherExtJson() {
        JSONObject obj = new JSONObject();
        try {
            String measure = isWeightItem(selectedItem) ? "weight" : "quantity";
            obj.put("measureType", measure);
            obj.put("measureLabel", "weight".equals(measure) ? "\u79f0\u91cd" : "\u6570\u91cf");
            if ("weight".equals(measure)) {
                obj.put("weight", readQty());
                obj.put("weightUnit", "kg");
            } else {
                obj.put("quantity", readQty());
            }
            for (CustomField field : extDefs) {
                String key = field.getFieldKey();
                View w = extViews.get(key);
                Object val = null;
                if (w instanceof EditText) {
                    String text = ((EditText) w).getText().toString().trim();
                    val = text;
                    // The required rule is enforced for text inputs only. Switches and spinners
                    // always have a value.
                    if (field.getRequired() == 1 && TextUtils.isEmpty(text)) {
                        ToastUtils.toast(getString(R.string.field_required,
                                TextUtils.isEmpty(field.getLabel()) ? key : field.getLabel()));
                        return null;
                    }
                } else if (w instanceof android.widget.Switch) {
                    val = ((android.widget.Switch) w).isChecked();
                } else if (w instanceof Spinner) {
                    val = ((Spinner) w).getSelectedItem();
                }
                obj.put(key, val);
            }
            return obj.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Treats a null item as a quantity item.
     */
    private boolean isWeightItem(Item item) {
        return item != null && item.isWeightManaged();
    }

    /**
     * Empty or non-numeric text reads as 0, which callers use as "no quantity yet".
     */
    private double readQty() {
        try {
            return Double.parseDouble(textOf(etQty));
        } catch (Exception e) {
            return 0d;
        }
    }

    /**
     * Writes the value through trim, so whole numbers show without ".0".
     */
    private void setQty(double value) {
        etQty.setText(trim(value));
    }

    private void incQty() {
        setQty(readQty() + 1d);
    }

    /**
     * Copies the picked content into images/io_staging using a 16 KB buffer, then inserts it at
     * position 0 of the grid. A copy failure throws to the caller, which decides whether to toast
     * or skip.
     */
    private void addStagedImageFromUri(Uri uri) throws Exception {
        File dir = new File(requireContext().getExternalFilesDir(null), "images/io_staging");
        if (!dir.exists()) dir.mkdirs();
        File out = new File(dir, "io_" + System.currentTimeMillis() + ".jpg");
        try (InputStream is = requireContext().getContentResolver().openInputStream(uri);
             OutputStream os = new FileOutputStream(out)) {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while (is != null && (read = is.read(buffer)) != -1) os.write(buffer, 0, read);
        }
        ImageRef ref = new ImageRef();
        ref.setPath("/images/io_staging/" + out.getName());
        stagedImages.add(0, ref);
        imageAdapter.notifyItemInserted(0);
    }

    /**
     * Returns "" for a null view or null text and trims otherwise, so callers can test with
     * isEmpty alone.
     */
    private String textOf(TextView view) {
        return view == null || view.getText() == null ? "" : view.getText().toString().trim();
    }

    /**
     * Returns "" for null and trims everything else.
     */
    private String safe(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Whole values print with no decimals. Others are rounded half-up to three places and trailing
     * zeros are dropped: 2.0 gives "2", 1.23456 gives "1.235", 0.10 gives "0.1".
     */
    private String trim(double value) {
        long asLong = (long) value;
        if (value == asLong) return String.valueOf(asLong);
        return BigDecimal.valueOf(value).setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    /**
     * Substitutes the shared "not available" string for empty values.
     */
    private String emptyToDash(String value) {
        return TextUtils.isEmpty(value) ? getString(R.string.not_available) : value;
    }

    /**
     * Passes true for the inbound list in every mode except out, MODE_NONE included.
     */
    private void showBusinessTypePicker() {
        BusinessTypePicker.show(requireActivity(), etBizType, currentMode != MODE_OUT);
    }

    /**
     * Offers up to 200 enabled local partners that fit the current mode. Only when none exist does
     * it go online, where the same filters run on the worker thread and the dialog opens on the UI
     * thread.
     */
    private void showPartnerPicker() {
        List<TradingPartner> local = filterAllowedPartners(TradingPartnerRepo.filterEnabled(TradingPartnerRepo.queryEnabledPaged("", 1, 200)));
        if (!local.isEmpty()) {
            showPartnerPickerDialog(local);
            return;
        }
        if (!WmsOnlineService.isOnlineMode(requireContext())) {
            ToastUtils.toast("\u6682\u65e0\u53ef\u9009\u5f80\u6765\u5355\u4f4d\uff0c\u8bf7\u5148\u540c\u6b65\u57fa\u7840\u8d44\u6599");
            return;
        }
        ToastUtils.toast("\u6b63\u5728\u52a0\u8f7d\u5f80\u6765\u5355\u4f4d");
        new Thread(() -> {
            try {
                List<TradingPartner> remote = filterAllowedPartners(TradingPartnerRepo.filterEnabled(WmsOnlineService.queryTradingPartners(
                        requireContext().getApplicationContext(), "", "", 1, 1, 200)));
                requireActivity().runOnUiThread(() -> {
                    if (remote.isEmpty()) {
                        ToastUtils.toast("\u6682\u65e0\u53ef\u9009\u5f80\u6765\u5355\u4f4d");
                        return;
                    }
                    showPartnerPickerDialog(remote);
                });
            } catch (Exception e) {
                requireActivity().runOnUiThread(() -> ToastUtils.toast(WmsOnlineService.describeOperationError(e, "\u5f80\u6765\u5355\u4f4d\u52a0\u8f7d\u5931\u8d25")));
            }
        }).start();
    }

    /**
     * Drops nulls and partners whose type does not fit the current mode. A null source yields an
     * empty list.
     */
    private List<TradingPartner> filterAllowedPartners(List<TradingPartner> source) {
        List<TradingPartner> result = new ArrayList<>();
        if (source == null) return result;
        for (TradingPartner partner : source) {
            if (partner == null) continue;
            if (isPartnerAllowed(partner)) result.add(partner);
        }
        return result;
    }

    /**
     * "both" fits every mode. Out-mode accepts "customer" or its second literal, and every other
     * mode accepts "supplier" or its second literal. The type is trimmed and lower-cased first, so
     * " Supplier " matches.
     */
    private boolean isPartnerAllowed(TradingPartner partner) {
        String type = safe(partner.getType()).toLowerCase(Locale.ROOT);
        if ("both".equals(type)) return true;
        if (currentMode == MODE_OUT) {
            return "customer".equals(type) || "\u5ba2\u6237".equals(type);
        }
        return "supplier".equals(type) || "\u4f9b\u5e94\u5546".equals(type);
    }

    /**
     * Row 0 is the "no partner" entry, so row n maps to partners[n-1]. A label shows the name and
     * adds the code in parentheses when one exists. The field shows the name, or the code when the
     * name is empty.
     */
    private void showPartnerPickerDialog(List<TradingPartner> partners) {
        String[] labels = new String[partners.size() + 1];
        labels[0] = "\u4e0d\u9009\u62e9";
        for (int i = 0; i < partners.size(); i++) {
            TradingPartner partner = partners.get(i);
            labels[i + 1] = TextUtils.isEmpty(partner.getCode())
                    ? safe(partner.getName())
                    : safe(partner.getName()) + " (" + safe(partner.getCode()) + ")";
        }
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("\u9009\u62e9\u5f80\u6765\u5355\u4f4d")
                .setItems(labels, (dialog, which) -> {
                    if (which == 0) {
                        selectedPartner = null;
                        etPartner.setText("");
                        return;
                    }
                    selectedPartner = partners.get(which - 1);
                    etPartner.setText(!TextUtils.isEmpty(selectedPartner.getName()) ? selectedPartner.getName() : selectedPartner.getCode());
                })
                .show();
    }

    /**
     * Reads the serialTrackingEnabled flag from the item's ext JSON. An empty or invalid JSON
     * counts as not tracked.
     */
    private boolean isSerialTracked(Item item) {
        if (item == null || TextUtils.isEmpty(item.getExtJson())) return false;
        try {
            return new JSONObject(item.getExtJson()).optBoolean("serialTrackingEnabled", false);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Picked items may come without serial flags. When online and not already tracked, the item is
     * fetched by its first non-empty code, then name. The new ext JSON is applied only if the same
     * item, by id or by code, is still selected once the result arrives.
     */
    private void refreshPickedItemMetadata(Item picked) {
        if (isSerialTracked(picked) || !WmsOnlineService.isOnlineMode(requireContext())) return;
        final String code = firstNotEmpty(picked.getItemCode(), picked.getBarcode(), picked.getQrCode(), picked.getName());
        if (TextUtils.isEmpty(code)) return;
        new Thread(() -> {
            Item refreshed = null;
            try {
                refreshed = WmsOnlineService.findItemByCodeOnline(requireContext(), code);
            } catch (Exception ignored) {
            }
            final Item finalRefreshed = refreshed;
            requireActivity().runOnUiThread(() -> {
                if (!isAdded()) return;
                if (finalRefreshed == null || selectedItem == null) return;
                boolean sameById = selectedItem.getId() > 0 && selectedItem.getId() == finalRefreshed.getId();
                boolean sameByCode = !TextUtils.isEmpty(selectedItem.getItemCode())
                        && selectedItem.getItemCode().equalsIgnoreCase(finalRefreshed.getItemCode());
                if (!sameById && !sameByCode) return;
                selectedItem.setExtJson(finalRefreshed.getExtJson());
                updateSerialInputState(selectedItem);
                if (isSerialTracked(selectedItem) && !isAutomaticSerialInput()) {
                    setQty(selectedSerialNumbers.size());
                }
            });
        }).start();
    }

    /**
     * Returns the first non-empty argument, or "" if all are empty or the array is null.
     */
    private String firstNotEmpty(String... values) {
        if (values == null) return "";
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) return value;
        }
        return "";
    }

    /**
     * Adds serialTrackingEnabled=true when the picker reports tracking. If the existing JSON
     * cannot be parsed it is replaced by an object holding only that flag, so its other keys are
     * lost.
     */
    private String withSerialTrackingMetadata(String source, boolean enabled) {
        String safeSource = safe(source);
        if (!enabled) return safeSource;
        try {
            JSONObject obj = TextUtils.isEmpty(safeSource) ? new JSONObject() : new JSONObject(safeSource);
            obj.put("serialTrackingEnabled", true);
            return obj.toString();
        } catch (Exception e) {
            return "{\"serialTrackingEnabled\":true}";
        }
    }

    private void updateSerialInputState(Item item) {
        boolean serialTracked = isSerialTracked(item);
        if (!serialTracked || !canAutoGenerateSerial(item)) {
            serialInputMode = "manual";
        }
        boolean automatic = serialTracked && isAutomaticSerialInput();
        if (rvSerialNumbers != null) {
            rvSerialNumbers.setVisibility(serialTracked && !automatic ? View.VISIBLE : View.GONE);
            if (!serialTracked || automatic) {
                applySerialNumbers(new ArrayList<>());
            }
        }
        if (layoutSerialSummary != null) {
            layoutSerialSummary.setVisibility(serialTracked ? View.VISIBLE : View.GONE);
        }
        if (btnAddSerialNumber != null) {
            btnAddSerialNumber.setVisibility(serialTracked && !automatic ? View.VISIBLE : View.GONE);
        }
        // 人工录入序列号时数量由序列号个数决定，不可手动修改
        if (etQty != null) {
            etQty.setEnabled(!serialTracked || automatic);
        }
        if (btnQtyMinus != null) {
            btnQtyMinus.setEnabled(!serialTracked || automatic);
            btnQtyMinus.setAlpha(serialTracked && !automatic ? 0.45f : 1f);
        }
        if (btnQtyPlus != null) {
            btnQtyPlus.setEnabled(!serialTracked || automatic);
            btnQtyPlus.setAlpha(serialTracked && !automatic ? 0.45f : 1f);
        }
        refreshSerialSummary();
    }

    /**
     * Adds one serial to the manual list. Empty input is ignored, and a case-insensitive duplicate
     * is refused with a toast and voice message. A new list is built and passed to
     * applySerialNumbers, which also updates the quantity and summary.
     */
    private void appendSerialNumber(String serialNumber) {
        if (isAutomaticSerialInput()) {
            ToastUtils.toast("\u5f53\u524d\u4e3a\u81ea\u52a8\u751f\u6210\u6a21\u5f0f");
            speak("\u5f53\u524d\u4e3a\u81ea\u52a8\u751f\u6210\u6a21\u5f0f");
            return;
        }
        String value = safe(serialNumber);
        if (TextUtils.isEmpty(value)) return;
        for (String existed : selectedSerialNumbers) {
            if (existed.equalsIgnoreCase(value)) {
                ToastUtils.toast(getString(R.string.io_serial_already_added));
                speak("\u91cd\u590d\u5e8f\u5217\u53f7");
                return;
            }
        }
        List<String> next = new ArrayList<>(selectedSerialNumbers);
        next.add(value);
        applySerialNumbers(next);
        SoundPoolUtil.getInstance(getContext()).playRinging(R.raw.scan_ok);
        speak("\u5df2\u5f55\u5165\uff0c\u5f53\u524d " + selectedSerialNumbers.size() + " \u4ef6");
    }

    /**
     * Clears the field before copying, so callers must pass a separate list; passing
     * selectedSerialNumbers itself would empty it. Entries are trimmed, empties dropped and
     * case-insensitive duplicates kept only once, e.g. ["A", " a", ""] becomes ["A"]. In manual
     * input the quantity field becomes the new count.
     */
    private void applySerialNumbers(List<String> serialNumbers) {
        selectedSerialNumbers.clear();
        for (String value : serialNumbers) {
            String safeValue = safe(value);
            if (!TextUtils.isEmpty(safeValue) && !containsSerialIgnoreCase(selectedSerialNumbers, safeValue)) {
                selectedSerialNumbers.add(safeValue);
            }
        }
        if (serialNumberAdapter != null) {
            serialNumberAdapter.submit(selectedSerialNumbers);
        }
        if (!isAutomaticSerialInput()) {
            setQty(selectedSerialNumbers.size());
        }
        refreshSerialSummary();
    }

    /**
     * Updates only for tracked items. It shows the auto-generation text or the current count.
     */
    private void refreshSerialSummary() {
        if (tvSerialSummary == null || !isSerialTracked(selectedItem)) return;
        if (isAutomaticSerialInput()) {
            tvSerialSummary.setText(R.string.io_serial_auto_summary);
        } else {
            tvSerialSummary.setText(getString(R.string.io_serial_summary_format, selectedSerialNumbers.size()));
        }
    }

    /**
     * Auto-generation exists only for inbound movements of items whose ext JSON sets
     * serialAutoGenerateEnabled.
     */
    private boolean canAutoGenerateSerial(Item item) {
        if (currentMode != MODE_IN || item == null || TextUtils.isEmpty(item.getExtJson())) return false;
        try {
            return new JSONObject(item.getExtJson()).optBoolean("serialAutoGenerateEnabled", false);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Because canAutoGenerateSerial is part of the check, a stored "auto" acts as manual in
     * out-mode or for items without the flag.
     */
    private boolean isAutomaticSerialInput() {
        return "auto".equalsIgnoreCase(serialInputMode) && canAutoGenerateSerial(selectedItem);
    }

    /**
     * Offered only for tracked items that allow auto-generation. Row 1 of the choice list means
     * auto and row 0 means manual, and the choice is read from the dialog's list when OK is
     * pressed.
     */
    private void showSerialInputModeChooser() {
        if (!isSerialTracked(selectedItem)) return;
        if (!canAutoGenerateSerial(selectedItem)) {
            ToastUtils.toast("\u5f53\u524d\u7269\u6599\u4ec5\u652f\u6301\u4eba\u5de5\u626b\u7801\u5f55\u5165\u5e8f\u5217\u53f7");
            return;
        }
        String[] items = new String[]{"\u4eba\u5de5\u626b\u7801/\u8f93\u5165", "\u81ea\u52a8\u751f\u6210"};
        int checked = isAutomaticSerialInput() ? 1 : 0;
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("\u5e8f\u5217\u53f7\u5f55\u5165\u65b9\u5f0f")
                .setSingleChoiceItems(items, checked, null)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    ListView listView = ((AlertDialog) dialog).getListView();
                    serialInputMode = listView != null && listView.getCheckedItemPosition() == 1 ? "auto" : "manual";
                    // Switching to auto discards any serials already entered, since the server
                    // will generate them.
                    if (isAutomaticSerialInput()) {
                        applySerialNumbers(new ArrayList<>());
                    }
                    updateSerialInputState(selectedItem);
                })
                .show();
    }

    /**
     * Typed serials take the same server validation as scanned ones, through
     * resolveAndAppendSelectedSerial, not a direct append.
     */
    private void showManualAddSerialNumberDialog() {
        if (!isSerialTracked(selectedItem)) return;
        if (isAutomaticSerialInput()) {
            ToastUtils.toast("\u5f53\u524d\u4e3a\u81ea\u52a8\u751f\u6210\u6a21\u5f0f");
            speak("\u5f53\u524d\u4e3a\u81ea\u52a8\u751f\u6210\u6a21\u5f0f");
            return;
        }
        EditText input = new EditText(requireContext());
        input.setSingleLine(true);
        input.setSelectAllOnFocus(true);
        input.setHint(R.string.io_serial_add_hint);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.io_serial_add_title)
                .setView(input)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.add, (dialog, which) -> {
                    String value = safe(input.getText().toString());
                    if (TextUtils.isEmpty(value)) {
                        ToastUtils.toast(getString(R.string.io_serial_add_hint));
                        return;
                    }
                    resolveAndAppendSelectedSerial(value);
                })
                .show();
    }

    /**
     * Speaks only while attached and when voice feedback is enabled in sync preferences.
     */
    private void speak(String text) {
        if (isAdded() && SyncPrefs.isVoiceFeedbackEnabled(requireContext())) {
            TTSService.get().speak(text);
        }
    }

    /**
     * Lists up to five generated serials, adding an ellipsis when there are more. All three exits
     * (later, print, cancel) call completeSave. The print choice starts the label activity with
     * every serial record id before completeSave finishes this activity.
     */
    private void showGeneratedSerialLabelPrompt(List<WmsOnlineService.GeneratedSerialLabel> labels,
                                                boolean continueAfter, double qty, InventoryIO record,
                                                long serverOrderId) {
        StringBuilder message = new StringBuilder();
        int preview = Math.min(5, labels.size());
        for (int i = 0; i < preview; i++) {
            if (i > 0) message.append("\n");
            message.append(labels.get(i).serialNo);
        }
        if (labels.size() > preview) {
            message.append("\n\u2026");
        }
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("\u5df2\u751f\u6210 " + labels.size() + " \u4e2a\u5e8f\u5217\u53f7")
                .setMessage("\u5e8f\u5217\u53f7\uff1a\n" + message + "\n\n\u662f\u5426\u7acb\u5373\u8fdb\u5165\u6807\u7b7e\u6253\u5370\uff1f")
                .setNegativeButton("\u7a0d\u540e\u6253\u5370", (dialog, which) -> completeSave(continueAfter, qty, record, serverOrderId))
                .setPositiveButton("\u6253\u5370\u6807\u7b7e", (dialog, which) -> {
                    long[] ids = new long[labels.size()];
                    for (int i = 0; i < labels.size(); i++) {
                        ids[i] = labels.get(i).serialRecordId;
                    }
                    Intent intent = new Intent(requireContext(), LabelBatchPrintActivity.class);
                    intent.putExtra("extra_serial_label_mode", true);
                    intent.putExtra("extra_serial_record_ids", ids);
                    startActivity(intent);
                    completeSave(continueAfter, qty, record, serverOrderId);
                })
                .setOnCancelListener(dialog -> completeSave(continueAfter, qty, record, serverOrderId))
                .show();
    }

    /**
     * The first check uses exact contains, and the removal inside the dialog matches
     * case-insensitively and removes the first hit only.
     */
    private void confirmRemoveSerialNumber(String serialNumber) {
        if (!isSerialTracked(selectedItem) || !selectedSerialNumbers.contains(serialNumber)) return;
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.io_serial_remove_title)
                .setMessage(getString(R.string.io_serial_remove_message, serialNumber))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.delete, (dialog, which) -> {
                    List<String> next = new ArrayList<>(selectedSerialNumbers);
                    for (int i = 0; i < next.size(); i++) {
                        if (next.get(i).equalsIgnoreCase(serialNumber)) {
                            next.remove(i);
                            break;
                        }
                    }
                    applySerialNumbers(next);
                })
                .show();
    }

    /**
     * Reads stored serials either as a JSON array or, when the text does not start with "[" or
     * fails to parse, as text split on newlines, commas, semicolons and two further separator
     * characters. The result is trimmed and case-insensitively deduplicated. Example: "A, b;a"
     * gives ["A", "b"].
     */
    private List<String> parseSerialNumbers(String json) {
        List<String> result = new ArrayList<>();
        String source = safe(json);
        if (TextUtils.isEmpty(source)) return new ArrayList<>();
        if (source.startsWith("[")) {
            try {
                JSONArray array = new JSONArray(source);
                for (int i = 0; i < array.length(); i++) {
                    String value = safe(array.optString(i));
                    if (!TextUtils.isEmpty(value) && !containsSerialIgnoreCase(result, value)) {
                        result.add(value);
                    }
                }
                return result;
            } catch (Exception ignored) {
                result.clear();
            }
        }
        for (String item : source.split("[\\n,;\uff0c\uff1b]+")) {
            String value = safe(item);
            if (!TextUtils.isEmpty(value) && !containsSerialIgnoreCase(result, value)) {
                result.add(value);
            }
        }
        return result;
    }

    /**
     * Case-insensitive membership test used to keep serial lists free of duplicates.
     */
    private boolean containsSerialIgnoreCase(List<String> values, String candidate) {
        for (String value : values) {
            if (value.equalsIgnoreCase(candidate)) return true;
        }
        return false;
    }

    /**
     * Serialises the list as a JSON array, the format parseSerialNumbers reads first.
     */
    private String toSerialNumbersJson(List<String> serialNumbers) {
        return new JSONArray(serialNumbers).toString();
    }

    /**
     * Adds optional header fields only when present. orderDate comes from createdAt in the device
     * time zone with Locale.US digits. partnerId is sent only for a positive id, so a partner with
     * id 0 is sent by code and name alone.
     */
    private void putOnlineHeaderFields(Map<String, Object> payload, InventoryIO record) {
        if (!TextUtils.isEmpty(record.getBizType())) {
            payload.put("bizType", record.getBizType());
        }
        if (!TextUtils.isEmpty(record.getSourceNo())) {
            payload.put("sourceNo", record.getSourceNo());
        }
        payload.put("orderDate", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(record.getCreatedAt())));
        if (selectedPartner != null && selectedPartner.getId() > 0) {
            payload.put("partnerId", selectedPartner.getId());
        }
        if (!TextUtils.isEmpty(record.getPartnerCode())) {
            payload.put("partnerCode", record.getPartnerCode());
        }
        if (!TextUtils.isEmpty(record.getPartnerName())) {
            payload.put("partnerName", record.getPartnerName());
        }
    }

    /**
     * Adds a copy of the list, and nothing at all when it is empty, so lines in auto mode carry no
     * serial key.
     */
    private void putSerialNumbers(Map<String, Object> payload, List<String> serialNumbers) {
        if (!serialNumbers.isEmpty()) {
            payload.put("serialNumbers", new ArrayList<>(serialNumbers));
        }
    }

    // 按各出库行数量依次分配序列号
    private void distributeSerialNumbers(List<Map<String, Object>> lines, List<String> serialNumbers) {
        // Example: lines with qty 2 and 1 and serials [S1, S2, S3] give S1, S2 to the first line
        // and S3 to the second. A fractional line qty, too few serials, or serials left over each
        // throw. An empty list returns early, which is the auto-generation case.
        if (serialNumbers.isEmpty()) return;
        int serialIndex = 0;
        for (Map<String, Object> line : lines) {
            Object qtyObject = line.get("qty");
            double qty = qtyObject instanceof Number ? ((Number) qtyObject).doubleValue() : 0d;
            if (qty != Math.rint(qty)) {
                throw new IllegalStateException("\u5e8f\u5217\u53f7\u7269\u6599\u7684\u51fa\u5e93\u6570\u91cf\u5fc5\u987b\u4e3a\u6574\u6570");
            }
            int count = (int) qty;
            if (serialIndex + count > serialNumbers.size()) {
                throw new IllegalStateException("\u5e8f\u5217\u53f7\u6570\u91cf\u4e0d\u8db3");
            }
            putSerialNumbers(line, serialNumbers.subList(serialIndex, serialIndex + count));
            serialIndex += count;
        }
        if (serialIndex != serialNumbers.size()) {
            throw new IllegalStateException("\u5e8f\u5217\u53f7\u6570\u91cf\u4e0e\u51fa\u5e93\u6570\u91cf\u4e0d\u4e00\u81f4");
        }
    }

    /**
     * Forces a warehouse choice first. The picker is filtered to that warehouse and, in out-mode,
     * to items with available stock.
     */
    private void openItemPicker() {
        if (TextUtils.isEmpty(textOf(etWarehouse))) {
            openWarehousePicker();
            return;
        }
        Intent intent = new Intent(getContext(), ItemPickActivity.class);
        intent.putExtra("extra_filter_warehouse", textOf(etWarehouse));
        if (currentMode == MODE_OUT) intent.putExtra("extra_only_available", true);
        pickItemLauncher.launch(intent);
    }

    /**
     * Leaves the pick button enabled and fully opaque. Callers run it after the warehouse or the
     * item changes.
     */
    private void updateItemPickerState() {
        if (btnPickItem == null || etWarehouse == null) return;
        btnPickItem.setEnabled(true);
        btnPickItem.setAlpha(1f);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Only events with code 17 are handled, and the event object's string form is taken as the
        // scanned code.
        if (event.getMsgCode() != 17) return;
        String code = safe(String.valueOf(event.getEventObj()));
        if (TextUtils.isEmpty(code)) return;

        String warehouse = textOf(etWarehouse);
        if (TextUtils.isEmpty(warehouse)) {
            openWarehousePicker();
            return;
        }

        // With a tracked item selected, scans are treated as serial numbers. A scan of the item's
        // own code just repeats the prompt instead of being added as a serial.
        if (selectedItem != null && isSerialTracked(selectedItem)) {
            if (isAutomaticSerialInput()) {
                ToastUtils.toast("\u5f53\u524d\u4e3a\u81ea\u52a8\u751f\u6210\u6a21\u5f0f");
                speak("\u5f53\u524d\u4e3a\u81ea\u52a8\u751f\u6210\u6a21\u5f0f");
                return;
            }
            if (matchesCode(selectedItem, code)) {
                ToastUtils.toast(getString(R.string.io_serial_scan_prompt));
            } else {
                resolveAndAppendSelectedSerial(code);
            }
            return;
        }

        // Local stock is searched first: available stock for out-mode, inbound items for in-mode.
        // The online lookup runs only if nothing matches and online mode is on.
        Item target = currentMode == MODE_OUT
                ? findLocalOutboundItem(code, warehouse)
                : findLocalInboundItem(code, warehouse);
        if (target != null) {
            handleItemScan(target, code);
            return;
        }
        if (!WmsOnlineService.isOnlineMode(getContext())) {
            ToastUtils.toast(getString(R.string.io_item_not_found));
            return;
        }
        resolveUnknownScan(code);
    }

    /**
     * Serial-tracked items are bound and then wait for serial scans. For other items, scanning the
     * same code again while the same item is selected adds 1; any other scan binds the item with
     * quantity 1. Example: X, X, X gives 3, while X, Y, X gives 1.
     */
    private void handleItemScan(Item target, String code) {
        SoundPoolUtil.getInstance(getContext()).playRinging(R.raw.scan_ok);
        if (isSerialTracked(target)) {
            bindSelectedItem(target);
            lastScannedCode = null;
            ToastUtils.toast(getString(R.string.io_serial_scan_prompt));
            return;
        }
        if (code.equals(lastScannedCode)
                && selectedItem != null && selectedItem.getId() == target.getId()) {
            incQty();
        } else {
            bindSelectedItem(target);
            setQty(1d);
        }
        lastScannedCode = code;
    }

    /**
     * On a worker thread, out-mode tries the code as a serial first and as an item only if no such
     * serial exists. In-mode tries the item first and the serial only if no item is found. On the
     * UI thread an item wins, unless out-mode finds it without stock, then a resolved serial, then
     * any error, then a "not found" toast.
     */
    private void resolveUnknownScan(final String code) {
        new Thread(() -> {
            Item scannedItem = null;
            WmsOnlineService.SerialNumberResolution resolution = null;
            Exception error = null;
            try {
                if (currentMode == MODE_OUT) {
                    resolution = WmsOnlineService.resolveSerialNumber(
                            requireContext(), code, true, textOf(etWarehouse), textOf(etShelf));
                    if (!resolution.exists) {
                        scannedItem = findScannedItemByMode(code);
                    }
                } else {
                    scannedItem = findScannedItemByMode(code);
                    if (scannedItem == null) {
                        resolution = WmsOnlineService.resolveSerialNumber(
                                requireContext(), code, false, textOf(etWarehouse), textOf(etShelf));
                    }
                }
            } catch (Exception e) {
                error = e;
            }
            final Item finalScannedItem = scannedItem;
            final WmsOnlineService.SerialNumberResolution finalResolution = resolution;
            final Exception finalError = error;
            requireActivity().runOnUiThread(() -> {
                if (!isAdded()) return;
                if (finalScannedItem != null && (currentMode != MODE_OUT || !(finalScannedItem.getQty() <= 0d))) {
                    handleItemScan(finalScannedItem, code);
                    return;
                }
                if (finalResolution != null && finalResolution.exists) {
                    applyResolvedSerial(finalResolution, code);
                    return;
                }
                if (finalError != null) {
                    ToastUtils.toast(getString(R.string.io_serial_resolve_failed,
                            safe(finalError.getMessage())));
                    speak("\u5e8f\u5217\u53f7\u6821\u9a8c\u5931\u8d25");
                    return;
                }
                ToastUtils.toast(currentMode == MODE_OUT
                        ? getString(R.string.io_serial_not_available_outbound)
                        : getString(R.string.io_serial_scan_item_first));
            });
        }).start();
    }

    /**
     * Validates a serial with the server before adding it. In-mode accepts unknown serials as new
     * ones, while out-mode requires the serial to exist. Only one lookup runs at a time, and
     * offline mode refuses because there is no local validation.
     */
    private void resolveAndAppendSelectedSerial(String code) {
        if (!WmsOnlineService.isOnlineMode(requireContext())) {
            ToastUtils.toast(getString(R.string.io_serial_online_required));
            return;
        }
        if (serialScanResolving) {
            ToastUtils.toast("\u6b63\u5728\u6821\u9a8c\u4e0a\u4e00\u6761\u5e8f\u5217\u53f7\uff0c\u8bf7\u7a0d\u5019");
            return;
        }
        serialScanResolving = true;
        new Thread(() -> {
            WmsOnlineService.SerialNumberResolution resolution = null;
            Exception error = null;
            try {
                resolution = WmsOnlineService.resolveSerialNumber(
                        requireContext(), code, currentMode == MODE_OUT, textOf(etWarehouse), textOf(etShelf));
            } catch (Exception e) {
                error = e;
            }
            final WmsOnlineService.SerialNumberResolution finalResolution = resolution;
            final Exception finalError = error;
            requireActivity().runOnUiThread(() -> {
                serialScanResolving = false;
                if (!isAdded()) return;
                if (finalError != null) {
                    ToastUtils.toast(getString(R.string.io_serial_resolve_failed,
                            safe(finalError.getMessage())));
                    speak("\u5e8f\u5217\u53f7\u6821\u9a8c\u5931\u8d25");
                    return;
                }
                if (finalResolution != null && finalResolution.exists) {
                    applyResolvedSerial(finalResolution, code);
                } else if (currentMode == MODE_IN) {
                    appendSerialNumber(code);
                } else {
                    ToastUtils.toast(getString(R.string.io_serial_not_available_outbound));
                    speak("\u5e8f\u5217\u53f7\u4e0d\u5b58\u5728\u6216\u4e0d\u53ef\u51fa\u5e93");
                }
            });
        }).start();
    }

    /**
     * A resolved serial must be eligible and linked to an item with a positive id, and must belong
     * to the selected item if one exists. It then binds that item, fills an empty shelf with the
     * serial's location in out-mode, and appends the server's canonical serial text, falling back
     * to the typed code.
     */
    private void applyResolvedSerial(WmsOnlineService.SerialNumberResolution resolution, String inputCode) {
        if (!resolution.eligible) {
            ToastUtils.toast(currentMode == MODE_OUT
                    ? getString(R.string.io_serial_not_available_outbound)
                    : getString(R.string.io_serial_not_available_inbound));
            speak("\u5e8f\u5217\u53f7\u72b6\u6001\u3001\u4ed3\u5e93\u6216\u5e93\u4f4d\u4e0d\u7b26\u5408\u8981\u6c42");
            return;
        }
        if (resolution.item == null || resolution.item.getId() <= 0) {
            ToastUtils.toast(getString(R.string.io_serial_item_metadata_missing));
            speak("\u5e8f\u5217\u53f7\u672a\u5173\u8054\u6709\u6548\u7269\u6599");
            return;
        }
        if (selectedItem != null && selectedItem.getId() != resolution.item.getId()) {
            ToastUtils.toast(getString(R.string.io_serial_item_mismatch));
            speak("\u5e8f\u5217\u53f7\u4e0e\u5f53\u524d\u7269\u6599\u4e0d\u5339\u914d");
            return;
        }

        bindSelectedItem(resolution.item);
        if (currentMode == MODE_OUT && TextUtils.isEmpty(textOf(etShelf))
                && !TextUtils.isEmpty(resolution.locationCode)) {
            etShelf.setText(resolution.locationCode);
        }
        String serialNumber = !TextUtils.isEmpty(resolution.serialNo) ? resolution.serialNo : inputCode;
        appendSerialNumber(serialNumber);
    }

    /**
     * Runs on a worker thread, which is why its toast is posted to the UI thread. In-mode searches
     * the online catalogue within the warehouse. Out-mode queries online stock, skipping zero
     * stock, then falls back to the local available-stock list. Each result must match the code
     * exactly, not only appear in the search.
     */
    private Item findScannedItemByMode(String code) throws Exception {
        String warehouse = textOf(etWarehouse);
        if (TextUtils.isEmpty(warehouse)) {
            if (currentMode != MODE_OUT) return WmsOnlineService.findItemByCodeOnline(requireContext(), code);
            requireActivity().runOnUiThread(() -> ToastUtils.toast(getString(R.string.io_pick_warehouse_first)));
            return null;
        }

        if (currentMode != MODE_OUT) {
            List<Item> items = WmsOnlineService.searchItems(requireContext(), code, warehouse, 1, 20);
            for (Item item : items) {
                if (item != null && matchesCode(item, code)) return item;
            }
            return null;
        }

        List<Item> stockItems = WmsOnlineService.queryStock(requireContext(), code, warehouse, "", 1, 20);
        for (Item item : stockItems) {
            if (item != null && matchesCode(item, code)
                    && !(currentMode == MODE_OUT && item.getQty() <= 0d)) {
                return item;
            }
        }
        stockItems = StockSimpleRepo.queryAvailableItems(code, warehouse, "", "QTY_DESC", 1, 20);
        for (Item item : stockItems) {
            if (item != null && matchesCode(item, code)) return item;
        }
        return null;
    }

    /**
     * Searches the first 20 locally available items by descending quantity and returns the first
     * exact code match, so the largest stock wins among matches.
     */
    private Item findLocalOutboundItem(String code, String warehouse) {
        List<Item> stockItems = StockSimpleRepo.queryAvailableItems(code, warehouse, "", "QTY_DESC", 1, 20);
        for (Item item : stockItems) {
            if (item != null && matchesCode(item, code)) return item;
        }
        return null;
    }

    /**
     * The same first-20, largest-first search over items that can be received into this warehouse.
     */
    private Item findLocalInboundItem(String code, String warehouse) {
        List<Item> items = StockSimpleRepo.queryInboundItems(code, warehouse, "QTY_DESC", 1, 20);
        for (Item item : items) {
            if (item != null && matchesCode(item, code)) return item;
        }
        return null;
    }

    /**
     * Compares case-insensitively against seven fields, including name and spec, so a typed
     * product name also selects an item.
     */
    private boolean matchesCode(Item item, String code) {
        return code.equalsIgnoreCase(safe(item.getQrCode()))
                || code.equalsIgnoreCase(safe(item.getItemCode()))
                || code.equalsIgnoreCase(safe(item.getBarcode()))
                || code.equalsIgnoreCase(safe(item.getScanCode()))
                || code.equalsIgnoreCase(safe(item.getSyncCode()))
                || code.equalsIgnoreCase(safe(item.getName()))
                || code.equalsIgnoreCase(safe(item.getSpec()));
    }

    /**
     * Out-mode always clears the batch because outbound batches come from stock details. In-mode
     * regenerates it from the current time when forced or when the field is empty.
     */
    private void updateBatchSuggestion(boolean force) {
        if (etBatchNo == null) return;
        if (currentMode == MODE_OUT) {
            etBatchNo.setText("");
            return;
        }
        String current = textOf(etBatchNo);
        if (!force && !TextUtils.isEmpty(current)) return;
        etBatchNo.setText(IORepo.buildAutoBatchNo(System.currentTimeMillis()));
    }

    /**
     * The field stays enabled in both modes but only accepts focus, a cursor and long-press in
     * in-mode, so it reads as fixed text in out-mode.
     */
    private void updateBatchInputState(boolean inbound) {
        if (etBatchNo == null) return;
        etBatchNo.setEnabled(true);
        etBatchNo.setFocusable(inbound);
        etBatchNo.setFocusableInTouchMode(inbound);
        etBatchNo.setCursorVisible(inbound);
        etBatchNo.setLongClickable(inbound);
    }

    /**
     * Returns null when the result has no id, name or QR code, so the caller falls back to a
     * lookup by id. Weight precision defaults to 3, and the serial-tracking boolean is merged into
     * the ext JSON.
     */
    private Item buildPickedItem(Intent data) {
        if (data == null) return null;
        long itemId = data.getLongExtra("extra_item_id", -1L);
        String name = data.getStringExtra("extra_item_name");
        String qr = data.getStringExtra("extra_item_qr");
        if (itemId <= 0 && TextUtils.isEmpty(name) && TextUtils.isEmpty(qr)) return null;
        Item item = new Item();
        item.setId(itemId);
        item.setQrCode(safe(data.getStringExtra("extra_item_qr")));
        item.setItemCode(safe(data.getStringExtra("extra_item_code")));
        item.setBarcode(safe(data.getStringExtra("extra_item_barcode")));
        item.setName(safe(data.getStringExtra("extra_item_name")));
        item.setSpec(safe(data.getStringExtra("extra_item_spec")));
        item.setUnit(safe(data.getStringExtra("extra_item_unit")));
        item.setMeasureType(safe(data.getStringExtra("extra_item_measure_type")));
        item.setWeightPrecision(data.getIntExtra("extra_item_weight_precision", 3));
        item.setQty(data.getDoubleExtra("extra_item_qty", 0d));
        item.setPrice(data.getDoubleExtra("extra_item_price", 0d));
        item.setWarehouse(safe(data.getStringExtra("extra_item_warehouse")));
        item.setShelf(safe(data.getStringExtra("extra_item_shelf")));
        item.setExtJson(withSerialTrackingMetadata(
                data.getStringExtra("extra_item_ext_json"),
                data.getBooleanExtra("extra_item_serial_tracking", false)));
        return item;
    }

    /**
     * Prefers the sync code and falls back to the QR code. Null values become "", which the
     * payload builders reject.
     */
    private static String resolveItemSyncCode(Item item) {
        if (item == null) return "";
        String code = item.getSyncCode();
        if (!TextUtils.isEmpty(code)) return code;
        return item.getQrCode() == null ? "" : item.getQrCode();
    }

    /**
     * Outbound records carry no batch. Inbound records use the typed batch, or a fresh auto batch
     * when it is empty.
     */
    private String resolveBatchNo() {
        if (currentMode == MODE_OUT) return "";
        String batch = textOf(etBatchNo);
        if (TextUtils.isEmpty(batch)) return IORepo.buildAutoBatchNo(System.currentTimeMillis());
        return batch;
    }

    private int dp(float v) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 1 dp at density 1.5 gives
        // (int) 2.0 = 2, and 12 dp at density 2.75 gives (int) 33.5 = 33.
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }
}
