/*
 * Screen for registering or receiving a new asset, or for applying an action to an existing one,
 * chosen by the intent extras id, action and receipt. Startup runs in the background through
 * AssetUi.Tasks. It first asks AssetData for a pending write and hands over to recovery if one
 * exists; otherwise it loads the card and custom fields, checks permissions and builds the form.
 * Department, person, category and place come from other screens or a dialog and are kept as ids
 * plus display labels, while scanner events arriving over EventBus fill the number or serial
 * field. Saving asks for confirmation and writes through AssetData with an operation key kept
 * across recreation; on failure it rechecks for a pending write before re-enabling the form.
 */
package com.renrolio.inoutstock.ui.asset;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.JsonObject;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.core.scan.UhfTidScanner;
import com.renrolio.inoutstock.data.model.AssetCard;
import com.renrolio.inoutstock.data.model.AssetParty;
import com.renrolio.inoutstock.data.model.CustomField;
import com.renrolio.inoutstock.ui.UiIconUtils;
import com.renrolio.library.util.MessageEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class AssetRegisterActivity extends AppCompatActivity {
    /**
     * Carries the background load result to the UI thread; when pending is set, the other fields
     * stay unset and build is skipped.
     */
    private static final class FormData {
        JsonObject pending;
        AssetCard card;
        List<CustomField> fields;
    }

    /**
     * Custom-field inputs keyed by their definition; the linked map keeps the order they were
     * added to the form, which customValues and the draft restore both iterate. Filled only for
     * new assets.
     */
    private final Map<CustomField, View> custom = new LinkedHashMap<>();
    private AssetUi.Tasks tasks;
    private LinearLayout body;
    /**
     * Set once the user confirms a save and cleared only after a failed write that left no pending
     * record; while set it blocks repeat saves, scans and place picking.
     */
    private boolean saving;
    /**
     * True only after build finishes; save and scan ignore input before then, and
     * onSaveInstanceState writes the draft fields only when it is set, which in turn decides
     * whether build restores them.
     */
    private boolean ready;
    private boolean receipt;
    /**
     * Operation key sent with every write; created on first launch, carried through saved state,
     * and replaced only after a failed save that left no pending write.
     */
    private String opKey;
    /**
     * assetId 0 means a new asset; a positive id loads that card and applies action to it. The
     * other ids stay 0 while nothing is chosen.
     */
    private long assetId, itemId, categoryId, departmentId, personId, placeId;
    private String warehouse = "", action = "", categoryLabel = "", departmentLabel = "", personLabel = "";
    private EditText number, name, serial, date, location;
    /**
     * Field that non-TID scans fill: number by default, switched to serial when serial gains focus
     * and back when number does. Stays null for existing assets.
     */
    private EditText scanTarget;
    private TextView categoryView, deptView, personView;
    private Button saveButton;
    /**
     * For a new asset custody is required unless this is a receipt; for an existing one only for
     * issue, or for transfer of an asset whose status is in_use. When false, the department and
     * person rows are not built and 0 is sent for both.
     */
    private boolean custodyRequired;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The Excel import entry is offered only on the new-asset form.
        if (assetId == 0L) menu.add(0, R.id.asset_excel_import_action, 0, R.string.asset_excel_import).setIcon(UiIconUtils.whiteIcon(this, R.drawable.ic_wms_inbound)).setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        if (item.getItemId() == R.id.asset_excel_import_action) {
            // Passes the receipt flag on so the import screen works in the same mode as this form.
            startActivity(new Intent(this, AssetExcelActivity.class).putExtra("receipt", receipt));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // If guard refuses, the activity returns without tasks or body; onResume and onDestroy
        // check tasks for null, and scan checks ready first.
        if (!AssetUi.guard(this)) return;
        tasks = new AssetUi.Tasks(this);
        assetId = getIntent().getLongExtra("id", 0L);
        action = getIntent().getStringExtra("action");
        if (action == null) action = "";
        receipt = getIntent().getBooleanExtra("receipt", false);
        // A recreated activity keeps its earlier key, so a write retried after rotation carries
        // the same key as before.
        opKey = state == null ? UUID.randomUUID().toString() : state.getString("op");
        // Title is the action label for an existing asset, otherwise receipt or register.
        body = AssetUi.screen(this, assetId > 0 ? AssetUi.actionLabel(action) : receipt ? R.string.asset_receipt : R.string.asset_register);
        AssetUi.text(body, getString(R.string.ac_loading), false);
        bootstrap(state);
    }

    private void bootstrap(Bundle state) {
        // A pending write is checked before anything else; when one exists nothing more is loaded,
        // including prepare, and the success callback hands control to AssetUi.recover instead of
        // building the form.
        tasks.run(() -> {
            FormData form = new FormData();
            form.pending = AssetData.pending(this);
            if (form.pending != null) return form;
            AssetData.prepare(this);
            form.card = assetId == 0L ? null : AssetData.find(this, assetId);
            form.fields = AssetData.customFields(this);
            // An existing asset must allow the requested action and a new one needs the
            // asset.register permission; either failure throws, so the error callback shows the
            // message with a retry button.
            if (assetId > 0 && form.card != null && !AssetData.allowedActions(this, form.card).contains(action))
                throw new IllegalStateException(getString(R.string.asset_status_error));
            if (assetId == 0L && !AssetData.permitted(this, "asset.register"))
                throw new IllegalStateException(getString(R.string.asset_online_readonly));
            return form;
        }, form -> {
            if (form.pending != null) {
                AssetUi.recover(this, tasks);
                return;
            }
            build(state, form.card, form.fields);
        }, error -> {
            // Clears the loading text before showing the error; retry reruns the whole load with
            // the same saved state, so a restored draft is still applied.
            body.removeAllViews();
            AssetUi.error(this, error);
            AssetUi.button(body, R.string.ac_retry, () -> bootstrap(state));
        }, this::finish);
    }

    private void build(Bundle state, AssetCard card, List<CustomField> fields) {
        // An id that no longer finds a card closes the screen rather than showing an empty form.
        if (assetId > 0 && card == null) {
            finish();
            return;
        }
        // Seeds the ids from the card, so its department and person are preselected and its
        // warehouse and place go into the write unless changed.
        if (card != null) {
            itemId = card.itemId;
            categoryId = card.categoryId;
            departmentId = card.departmentId;
            personId = card.personId;
            warehouse = card.warehouse;
            placeId = AssetData.placeId(this, assetId);
        }
        // card is non-null here whenever assetId is positive, because of the early return above.
        custodyRequired = assetId == 0
                ? !receipt
                : "issue".equals(action) || ("transfer".equals(action)
                        && "in_use".equals(card.status));
        body.removeAllViews();
        AssetUi.section(body, R.string.asset_identity_section);
        if (assetId == 0L) {
            // Default number is "ZC", the current day as eight digits and the first eight
            // characters of a random UUID in upper case, 18 characters in all, well within the
            // 64-character limit applied online.
            String prefix = "ZC" + new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new Date());
            number = AssetUi.field(body, R.string.asset_number, prefix + UUID.randomUUID().toString().substring(0, 8).toUpperCase(Locale.ROOT));
            name = AssetUi.field(body, R.string.asset_name, "");
            serial = AssetUi.field(body, R.string.asset_serial_number, "");
            // Length limits apply only online; offline these fields take any length.
            if (AssetData.online(this)) {
                number.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
                name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(128)});
                serial.setFilters(new InputFilter[]{new InputFilter.LengthFilter(128)});
            }
            scanTarget = number;
            number.setOnFocusChangeListener((v, focused) -> { if (focused) scanTarget = number; });
            serial.setOnFocusChangeListener((v, focused) -> { if (focused) scanTarget = serial; });
            categoryView = AssetUi.text(body, getString(R.string.asset_category) + ": " + getString(R.string.asset_uncategorized), false);
            AssetUi.selection(categoryView);
            categoryView.setOnClickListener(v -> startActivityForResult(new Intent(this, AssetCategoryActivity.class).putExtra("pick", true), 4));
            date = AssetUi.field(body, R.string.asset_purchase_date, "");
            // Not focusable, so no keyboard opens; a tap shows a date picker set to today.
            date.setFocusable(false);
            date.setOnClickListener(v -> {
                Calendar c = Calendar.getInstance();
                // DatePickerDialog months start at 0, hence m + 1: choosing March gives m = 2 and
                // text of the form yyyy-03-dd.
                new DatePickerDialog(this, (view, y, m, d) -> date.setText(String.format(Locale.ROOT, "%04d-%02d-%02d", y, m + 1, d)), c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE)).show();
            });
        } else {
            AssetUi.text(body, card.assetNo + "  " + card.name, true);
        }
        AssetUi.section(body, R.string.asset_custody_section);
        if (custodyRequired) {
            // Rows start from the names partyName returns for the card's ids, or for id 0 on a new
            // form.
            deptView = AssetUi.text(body, getString(R.string.asset_department) + ": " + AssetData.partyName(this, "department", departmentId), false);
            deptView.setMinHeight(AssetUi.dp(this, 48));
            personView = AssetUi.text(body, getString(R.string.asset_person) + ": " + AssetData.partyName(this, "person", personId), false);
            personView.setMinHeight(AssetUi.dp(this, 48));
            AssetUi.selection(deptView);
            AssetUi.selection(personView);
            deptView.setOnClickListener(v -> startActivityForResult(new Intent(this, AssetPartyActivity.class).putExtra("pick", true).putExtra("type", "department"), 2));
            personView.setOnClickListener(v -> {
                // A person is picked within a department, so without one the user is sent to the
                // department picker first; the person picker receives departmentId to filter by.
                if (departmentId == 0L) {
                    Toast.makeText(this, R.string.asset_required_error, Toast.LENGTH_LONG).show();
                    deptView.performClick();
                    return;
                }
                startActivityForResult(new Intent(this, AssetPartyActivity.class).putExtra("pick", true).putExtra("type", "person").putExtra("department", departmentId), 3);
            });
        }
        // Online, location is chosen from the place list and cannot be typed; offline it is free
        // text and placeId keeps its loaded value.
        location = AssetUi.field(body, R.string.asset_location, card == null ? "" : card.location);
        if (AssetData.online(this)) {
            location.setFocusable(false);
            location.setOnClickListener(v -> pickPlace("", 1));
        }
        // Custom fields apply only to new assets; for existing ones the custom map stays empty.
        if (assetId == 0L) buildCustom(body, fields);
        saveButton = AssetUi.footer(body, R.string.asset_save, this::save);
        // Restore runs after all views exist so setText reaches them, and only when the earlier
        // instance had finished building; otherwise the values just loaded from the card stay.
        if (state != null && state.getBoolean("ready", false)) {
            itemId = state.getLong("item");
            categoryId = state.getLong("category");
            departmentId = state.getLong("dept");
            personId = state.getLong("person");
            // Defaults keep the card values when a key is absent.
            warehouse = state.getString("warehouse", warehouse);
            placeId = state.getLong("place", placeId);
            categoryLabel = state.getString("categoryLabel", "");
            departmentLabel = state.getString("departmentLabel", "");
            personLabel = state.getString("personLabel", "");
            location.setText(state.getString("location", ""));
            if (assetId == 0) {
                // A missing number falls back to the freshly generated one.
                number.setText(state.getString("number", AssetUi.value(number)));
                name.setText(state.getString("name", ""));
                serial.setText(state.getString("serial", ""));
                date.setText(state.getString("date", ""));
                try {
                    // Restores by field key: checkboxes from booleans, text from strings and
                    // spinners by matching option text; a saved empty choice matches no option and
                    // leaves the placeholder at position 0.
                    JSONObject values = new JSONObject(state.getString("custom", "{}"));
                    for (Map.Entry<CustomField, View> entry : custom.entrySet()) {
                        String key = entry.getKey().getFieldKey();
                        View view = entry.getValue();
                        if (view instanceof CheckBox)
                            ((CheckBox) view).setChecked(values.optBoolean(key));
                        else if (view instanceof EditText)
                            ((EditText) view).setText(values.optString(key, ""));
                        else if (view instanceof Spinner) {
                            Spinner spinner = (Spinner) view;
                            for (int i = 0; i < spinner.getCount(); i++)
                                if (spinner.getItemAtPosition(i).toString().equals(values.optString(key)))
                                    spinner.setSelection(i);
                        }
                    }
                } catch (org.json.JSONException e) {
                    // A malformed draft is reported, but the fields restored above stay in place.
                    AssetUi.error(this, e);
                }
            }
            // Refreshes the category, department and person rows from the restored labels or ids.
            updateLabels();
        }
        ready = true;
    }

    private void buildCustom(LinearLayout parent, List<CustomField> fields) {
        // Section heading only when at least one field exists.
        if (!fields.isEmpty()) AssetUi.section(parent, R.string.asset_extra_section);
        for (CustomField field : fields) {
            View input;
            // field types: 2 = number, 3 = date, 4 = checkbox, 5 = option list
            if (field.getType() != 4)
                AssetUi.text(parent, field.getLabel() + (field.getRequired() == 1 ? " *" : ""), false);
            if (field.getType() == 4) {
             CheckBox box = new CheckBox(this);
             input = box;
             box.setText(field.getLabel() + (field.getRequired() == 1 ? " *" : ""));
             box.setTextSize(14);
             box.setMinHeight(AssetUi.dp(this, 48));
             box.setButtonTintList(new android.content.res.ColorStateList(
                     new int[][]{{android.R.attr.state_checked}, {}},
                     new int[]{0xff1976d2, 0xff697782}));
             parent.addView(input);
         } else if (field.getType() == 5) {
                Spinner spinner = new Spinner(this);
                input = spinner;
                List<String> options = new ArrayList<>();
                // Position 0 is a placeholder that customValues reads as empty, so a required list
                // field fails until a real option is chosen.
                options.add(getString(R.string.asset_select));
                try {
                    // Options come from a JSON array of strings; on a parse error the options read
                    // before the failure remain and the error is shown.
                    org.json.JSONArray values = new org.json.JSONArray(field.getOptionsJson());
                    for (int i = 0; i < values.length(); i++) options.add(values.getString(i));
                } catch (org.json.JSONException e) {
                    AssetUi.error(this, e);
                }
                spinner.setAdapter(new android.widget.ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, options));
                spinner.setMinimumHeight(AssetUi.dp(this, 48));
                parent.addView(input);
            } else {
                // Number, date and any other type use a text field; number allows signed decimals,
                // and date opens a picker instead of the keyboard.
                EditText edit = AssetUi.field(parent, R.string.asset_select, "");
                input = edit;
                if (field.getType() == 2)
                    edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                if (field.getType() == 3) {
                    edit.setFocusable(false);
                    edit.setOnClickListener(v -> {
                        Calendar c = Calendar.getInstance();
                        new DatePickerDialog(this, (view, y, m, d) -> edit.setText(String.format(Locale.ROOT, "%04d-%02d-%02d", y, m + 1, d)), c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE)).show();
                    });
                }
            }
            // The same map entry serves both reading values for save and restoring drafts.
            custom.put(field, input);
        }
    }

    private JSONObject customValues() throws org.json.JSONException { return customValues(true); }
    /**
     * With required true, as in save, an empty required value throws IllegalArgumentException
     * naming the label, and a non-empty number field becomes a BigDecimal, which throws
     * NumberFormatException for text like "1.2.3". With required false, for drafts, raw strings
     * and booleans are kept unchecked. A checkbox never counts as empty, since false becomes
     * "false".
     */
    private JSONObject customValues(boolean required) throws org.json.JSONException {
        JSONObject values = new JSONObject();
        for (Map.Entry<CustomField, View> entry : custom.entrySet()) {
            CustomField field = entry.getKey();
            View view = entry.getValue();
            Object value;
            if (view instanceof CheckBox)
                value = ((CheckBox) view).isChecked();
            else if (view instanceof Spinner) {
                Spinner spinner = (Spinner) view;
                value = spinner.getSelectedItemPosition() == 0 ? "" : spinner.getSelectedItem().toString();
            } else value = AssetUi.value((EditText) view);
            if (required && field.getRequired() == 1 && String.valueOf(value).isEmpty())
                throw new IllegalArgumentException("Required custom field: " + field.getLabel());
            if (required && field.getType() == 2 && !String.valueOf(value).isEmpty())
                value = new java.math.BigDecimal(value.toString());
            values.put(field.getFieldKey(), value);
        }
        return values;
    }

    private void save() {
        // Ignored while a save is running, before build finishes, or when tasks.current() is
        // false.
        if (saving || !ready || !tasks.current()) return;
        try {
            // Missing custody opens whichever picker is still empty, department first.
            if (custodyRequired && (departmentId <= 0 || personId <= 0)) {
                Toast.makeText(this, R.string.asset_required_error, Toast.LENGTH_LONG).show();
                (departmentId <= 0L ? deptView : personView).performClick();
                return;
            }
            // A new asset needs number and name; the first empty one gets the error and focus.
            if (assetId == 0L
                    && (AssetUi.value(number).isEmpty() || AssetUi.value(name).isEmpty())) {
                EditText target = AssetUi.value(number).isEmpty() ? number : name;
                target.setError(getString(R.string.asset_required_error));
                target.requestFocus();
                return;
            }
            // Identity fields and custom JSON are filled only for a new asset; customValues may
            // throw here, and the catch below shows the message without opening the dialog.
            AssetCard card = new AssetCard();
            card.itemId = itemId;
            card.categoryId = categoryId;
            card.departmentId = departmentId;
            card.personId = personId;
            card.warehouse = warehouse;
            card.location = AssetUi.value(location);
            if (assetId == 0) {
                card.assetNo = AssetUi.value(number);
                card.name = AssetUi.value(name);
                card.serialNo = AssetUi.value(serial);
                card.purchaseDate = AssetUi.value(date);
                card.extJson = customValues().toString();
            }
            // Custody is sent only when required; otherwise 0 goes for both.
            long dept = custodyRequired ? departmentId : 0L;
            long personTarget = custodyRequired ? personId : 0L;
            new MaterialAlertDialogBuilder(this)
                    .setMessage(getString(R.string.asset_action_confirm,
                            getString(assetId == 0 ? (receipt ? R.string.asset_receipt : R.string.asset_register) : AssetUi.actionLabel(action))))
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        // Checked again so a second tap on OK cannot start a second write.
                        if (saving) return;
                        saving = true;
                        saveButton.setEnabled(false);
                        // Disables the whole form recursively, not only the button.
                        setEnabled(body, false);
                        // New assets go through create, whose result is wrapped with 0 and empty
                        // strings so both paths yield a WriteResult; existing assets go through
                        // actResult with action, custody, location, warehouse and place. Both send
                        // opKey.
                        tasks.run(() -> assetId == 0
                                ? new AssetData.WriteResult(AssetData.create(this, card, receipt, placeId, opKey), 0L, "", "")
                                : AssetData.actResult(this, assetId, action, dept, personTarget,
                                card.location, warehouse, placeId, opKey), result -> {
                            // On success the message is shown, the result is handed to openResult
                            // and the screen closes.
                            Toast.makeText(this, AssetUi.writeMessage(this, result), Toast.LENGTH_LONG).show();
                            AssetUi.openResult(this, result);
                            finish();
                        }, error -> {
                            AssetUi.error(this, error);
                            // After a failure, a pending write hands control to recovery; with
                            // none, a new key is drawn and the form is re-enabled for another try.
                            tasks.run(() -> AssetData.pending(this), pending -> {
                                if (pending != null) {
                                    AssetUi.recover(this, tasks);
                                    return;
                                }
                                opKey = UUID.randomUUID().toString();
                                saving = false;
                                saveButton.setEnabled(true);
                                setEnabled(body, true);
                            }, e -> AssetUi.error(this, e), this::finish);
                        }, this::finish);
                    }).show();
        } catch (Exception e) { AssetUi.error(this, e); }
    }

    /**
     * A label picked in this session wins; without one the name is looked up by id. Rows that were
     * never built are null and skipped.
     */
    private void updateLabels() {
        if (categoryView != null) {
            String category = categoryLabel.isEmpty() ? AssetData.categoryName(this, categoryId) : categoryLabel;
            categoryView.setText(getString(R.string.asset_category) + ": " + (category.isEmpty() ? getString(R.string.asset_uncategorized) : category));
        }
        if (deptView != null)
            deptView.setText(getString(R.string.asset_department) + ": " + (departmentLabel.isEmpty() ? AssetData.partyName(this, "department", departmentId) : departmentLabel));
        if (personView != null)
            personView.setText(getString(R.string.asset_person) + ": " + (personLabel.isEmpty() ? AssetData.partyName(this, "person", personId) : personLabel));
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled picker or missing data changes nothing.
        if (result != RESULT_OK || data == null) return;
        // request codes: 2 = department, 3 = person, 4 = category
        if (request == 4) { categoryId = data.getLongExtra("id", 0); categoryLabel = label(data); }
        else if (request == 2) { departmentId = data.getLongExtra("id", 0); departmentLabel = label(data); personId = 0; personLabel = ""; }
        else if (request == 3) { personId = data.getLongExtra("id", 0); personLabel = label(data); }
        // Labels refresh after any of the three picks; a department pick has already cleared the
        // person, since persons are picked within a department.
        updateLabels();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Ids and the op key are saved even before build finishes; draft values only once ready,
        // matching the check in build.
        out.putString("op", opKey);
        out.putLong("item", itemId);
        out.putLong("category", categoryId);
        out.putLong("dept", departmentId);
        out.putLong("person", personId);
        out.putString("warehouse", warehouse);
        out.putBoolean("ready", ready);
        if (!ready) return;
        out.putLong("place", placeId);
        out.putString("categoryLabel", categoryLabel);
        out.putString("departmentLabel", departmentLabel);
        out.putString("personLabel", personLabel);
        out.putString("location", AssetUi.value(location));
        if (assetId == 0) {
            out.putString("number", AssetUi.value(number));
            out.putString("name", AssetUi.value(name));
            out.putString("serial", AssetUi.value(serial));
            out.putString("date", AssetUi.value(date));
            // Draft custom values skip required checks and number conversion; a JSON failure is
            // logged and only the custom part of the draft is lost.
            try { out.putString("custom", customValues(false).toString()); }
            catch (org.json.JSONException e) { android.util.Log.w("Assets", "Draft field serialization failed", e); }
        }
    }

    /**
     * Walks the whole view tree so every field, row and button switches together.
     */
    private static void setEnabled(View view, boolean value) {
        view.setEnabled(value);
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                setEnabled(((android.view.ViewGroup) view).getChildAt(i), value);
    }

    /**
     * Pickers return the display name as "name"; null becomes empty so updateLabels falls back to
     * lookup by id.
     */
    private static String label(Intent data) {
        String value = data.getStringExtra("name");
        return value == null ? "" : value;
    }

    /**
     * Loads one page of places in the background and shows it in a new dialog. Search, previous
     * and more each dismiss the current dialog and call again; search restarts at page 1.
     */
    private void pickPlace(String keyword, int page) {
        if (saving) return;
        tasks.run(() -> AssetData.places(this, keyword, page), rows -> {
            LinearLayout content = AssetUi.column(this);
            EditText search = AssetUi.field(content, R.string.asset_search, keyword);
            ScrollView scroll = new ScrollView(this);
            LinearLayout list = AssetUi.column(this);
            scroll.addView(list);
            content.addView(scroll, new LinearLayout.LayoutParams(-1, AssetUi.dp(this, 260)));
            // None clears both placeId and the location text; cancel keeps the previous choice.
            androidx.appcompat.app.AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.asset_location).setView(content)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setNeutralButton(R.string.ac_none, (d, w) -> { placeId = 0; location.setText(""); })
                    .create();
            AssetUi.button(content, R.string.ac_search, () -> { dialog.dismiss(); pickPlace(AssetUi.value(search), 1); });
            if (rows.isEmpty()) AssetUi.text(list, getString(R.string.asset_empty), false);
            for (AssetParty row : rows) AssetUi.listRow(list, row.name, "", () -> {
                placeId = row.id;
                location.setText(row.name);
                dialog.dismiss();
            });
            if (page > 1) AssetUi.button(content, R.string.ac_previous, () -> { dialog.dismiss(); pickPlace(keyword, page - 1); });
            // A page of exactly 30 rows is taken as full and offers More; 29 or fewer is the last
            // page. A total that is an exact multiple of 30 still offers More on its last full
            // page.
            if (rows.size() == 30) AssetUi.button(content, R.string.asset_more_data, () -> { dialog.dismiss(); pickPlace(keyword, page + 1); });
            dialog.show();
        }, e -> AssetUi.error(this, e), this::finish);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning to a screen whose tasks are no longer current clears and closes it; tasks is
        // null only when guard refused in onCreate.
        if (tasks != null && !tasks.current()) {
            if (body != null) body.removeAllViews();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the task runner together with the activity.
        if (tasks != null) tasks.close();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Scans reach this screen only between onStart and onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void scan(MessageEvent event) {
        // Scans are taken only on a ready new-asset form that has window focus and is not saving,
        // and only for events with message code 17.
        if (!ready || !tasks.current() || !hasWindowFocus() || saving || assetId > 0
                || event.getMsgCode() != 17) return;
        if (event.getEventObj() == null) return;
        String code = String.valueOf(event.getEventObj()).trim();
        if (code.isEmpty()) return;
        // TID scans always fill the number field; other scans go to whichever of number and serial
        // had focus last.
        EditText target = event instanceof UhfTidScanner.TidScan ? number : scanTarget;
        if (target == number) {
            // beginScan may refuse a new lookup, and the scan is then dropped; every path after it
            // calls endScan, whether the lookup gives one result, several, an error or the final
            // callback.
            if (!AssetUi.beginScan(this)) return;
            tasks.run(() -> AssetData.scan(this, code), rows -> {
                // No match keeps the scanned code as the number, one match takes that asset's
                // number, and two or more let the user choose.
                if (rows.size() < 2) {
                    setScanNumber(rows.isEmpty() ? code : rows.get(0).assetNo);
                    AssetUi.endScan(this);
                    return;
                }
                String[] labels = new String[rows.size()];
                for (int i = 0; i < labels.length; i++) labels[i] = rows.get(i).assetNo + "  " + rows.get(i).name;
                new MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.asset_select)
                        .setItems(labels, (d, which) -> setScanNumber(rows.get(which).assetNo))
                        .setNegativeButton(android.R.string.cancel, null)
                        .setOnDismissListener(d -> AssetUi.endScan(this))
                        .show();
            }, error -> { AssetUi.endScan(this); AssetUi.error(this, error); },
                    () -> { AssetUi.endScan(this); finish(); });
        } else if (scanTarget != null) {
            // Serial and plain number scans are written as scanned, with the cursor at the end and
            // any error cleared.
            scanTarget.setText(code);
            scanTarget.setSelection(scanTarget.length());
            scanTarget.setError(null);
        }
    }

    private void setScanNumber(String code) {
        // Rechecked because the lookup finishes later, by which time a save may have started or
        // tasks may no longer be current.
        if (saving || !tasks.current()) return;
        number.setText(code);
        number.setSelection(number.length());
        number.setError(null);
    }
}
