/*
 * Drives an Android screen that lists, picks and edits online master records (categories,
 * departments or people) through a session API. The constructor fixes the mode from the launching
 * intent. create() builds the views and fetches "lookups", whose permission flag turns on
 * management and triggers the first reload(). reload() bumps a generation counter and resets
 * paging, and load() fetches pages of 100, discarding responses that belong to an older generation
 * or type. In pick mode, tapping a row returns it as the activity result; otherwise edit dialogs,
 * toggle and delete post changes, with busy and mutating blocking overlapping requests until the
 * response arrives.
 */
package com.renrolio.inoutstock.ui.asset;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.sync.net.AssetCloudApi;
import com.renrolio.inoutstock.ui.UiIconUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

final class AssetOnlineMasters implements AutoCloseable {
    private final AppCompatActivity activity;
    private final AssetOnlineSession session;
    /**
     * True for the category screen; false for the party screen, which switches between departments
     * and people.
     */
    private final boolean category;
    /**
     * Pick mode lists only selectable items and returns the tapped one to the caller instead of
     * editing it.
     */
    private final boolean pick;
    private LinearLayout rows;
    private EditText search;
    private TextView status;
    private Button more;
    /**
     * Set while a page load or a mutation is in flight; load, edit, save and actions do nothing
     * while it is set.
     */
    private boolean busy;
    private boolean manage;
    /**
     * Set while a save or delete is in flight; reload() is skipped and radio changes are reverted
     * so the type cannot change under the request.
     */
    private boolean mutating;
    private AlertDialog dialog;
    /**
     * Filled from the "lookups" response with the permission list, users and department names; it
     * stays an empty object until that request succeeds.
     */
    private JsonObject lookups = new JsonObject();
    /**
     * Callback for a pending reference pick, run by result() and cleared there whether or not it
     * ran.
     */
    private Consumer<Intent> selection;
    private String type;
    /**
     * Incremented by every reload(); a page response is applied only if this still equals the
     * value captured when the request was sent.
     */
    private int generation;
    /**
     * Next page to fetch, 1-based, advanced after each successful page.
     */
    private int page = 1;

    AssetOnlineMasters(AppCompatActivity activity, boolean category) {
        this.activity = activity;
        this.category = category;
        this.pick = activity.getIntent().getBooleanExtra("pick", false);
        // The category screen is always "category"; otherwise only the exact extra "person"
        // selects people, and any other value, including a missing one, means departments.
        this.type = category ? "category" : ("person".equals(activity.getIntent().getStringExtra("type"))
                ? "person" : "department");
        session = new AssetOnlineSession(activity);
    }

    void create() {
        LinearLayout root = AssetUi.screen(activity, category ? R.string.asset_category : R.string.asset_party_title);
        // The type switch appears only on the party screen outside pick mode, so a picker keeps
        // the type it was launched with.
        if (!category && !pick) {
            RadioGroup group = new RadioGroup(activity);
            group.setOrientation(LinearLayout.HORIZONTAL);
            for (int i = 0; i < 2; i++) {
                RadioButton button = new RadioButton(activity);
                button.setId(i == 0 ? R.id.asset_party_department : R.id.asset_party_person);
                button.setText(i == 0 ? R.string.asset_dept : R.string.asset_person_type);
                button.setMinHeight(AssetUi.dp(activity, 48));
                // The first color applies to the checked state and the second, under the empty
                // state set, to every other state.
                button.setButtonTintList(new ColorStateList(new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[0]
                }, new int[]{0xFF1976D2, 0xFF697782}));
                button.setTextSize(14);
                button.setPadding(0, 0, AssetUi.dp(activity, 16), 0);
                group.addView(button);
            }
            root.addView(group);
            // The initial check happens before the listener is attached, so it does not trigger a
            // reload.
            group.check("person".equals(type) ? R.id.asset_party_person : R.id.asset_party_department);
            group.setOnCheckedChangeListener((value, checkedId) -> {
                // A change during a mutation is undone by re-checking the button for the current
                // type; that re-check fires the listener again with the expected id, which matches
                // and stops.
                if (mutating) {
                    int expected = "person".equals(type)
                            ? R.id.asset_party_person
                            : R.id.asset_party_department;
                    if (checkedId != expected) {
                        value.check(expected);
                    }
                } else {
                    // Any id other than the person button maps to department.
                    type = checkedId == R.id.asset_party_person ? "person" : "department";
                    reload();
                }
            });
        }
        search = AssetUi.field(root, R.string.asset_search, "");
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Every editor action reloads, not only search, and returning true consumes it.
        search.setOnEditorActionListener((view, actionId, event) -> {
            reload();
            return true;
        });
        AssetUi.button(root, R.string.ac_search, this::reload);
        status = AssetUi.text(root, "", false);
        LinearLayout body = AssetUi.listBody(AssetUi.column(activity));
        rows = body;
        root.addView(body);
        // Loads the next page without clearing the list; it stays hidden until a page reports that
        // more remain.
        more = AssetUi.button(root, R.string.asset_more_data, this::load);
        more.setVisibility(View.GONE);
        // Permissions decide the add menu, the status text and row long-press, so the first reload
        // waits for lookups; if the lookups request fails, the list stays empty and the error is
        // shown.
        session.run(() -> session.api.get("lookups"), result -> {
            lookups = result;
            manage = AssetOnlineSession.has(result, "asset.master.manage");
            activity.invalidateOptionsMenu();
            reload();
        }, this::error, this::expired);
    }

    /**
     * The add item is shown only with manage permission; invalidateOptionsMenu() after lookups
     * load makes this run again with the updated flag.
     */
    boolean menu(Menu menu) {
        if (manage) {
            menu.add(0, R.id.asset_add_action, 0, R.string.asset_add)
                    .setIcon(UiIconUtils.whiteIcon(activity, R.drawable.ic_wms_add))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    boolean action(MenuItem item) {
        if (item.getItemId() != R.id.asset_add_action) {
            return false;
        }
        edit(null);
        return true;
    }

    /**
     * Clearing busy lets load() start at once even while an older page request is pending, and the
     * bumped generation makes that older response be ignored. Save and delete clear mutating
     * before they call this.
     */
    private void reload() {
        if (mutating) {
            return;
        }
        generation++;
        busy = false;
        page = 1;
        rows.removeAllViews();
        more.setVisibility(View.GONE);
        load();
    }

    private boolean department() {
        return "department".equals(type);
    }

    /**
     * The generation, page, type and keyword are captured before the asynchronous call so the
     * response can be matched to the request that produced it.
     */
    private void load() {
        if (busy || !current()) {
            return;
        }
        busy = true;
        more.setEnabled(false);
        status.setText(R.string.ac_loading);
        int requestGeneration = generation;
        int requestPage = page;
        String requestType = type;
        String keyword = AssetUi.value(search);
        // 0 means no department filter.
        long filterDepartmentId = activity.getIntent().getLongExtra("department", 0);
        // Departments use their own endpoint, where includeDisabled is the inverse of pick;
        // categories and people go through ui/masters, with kind "employee" for people and
        // enabledOnly equal to pick.
        String base = department()
                ? "departments?includeDisabled=" + !pick
                : "ui/masters?kind=" + (category ? "category" : "employee")
                + "&enabledOnly=" + pick;
        // A person picker can be narrowed to one department; the same filter is applied again
        // client-side below.
        if (pick && "person".equals(type) && filterDepartmentId > 0) {
            base += "&departmentId=" + filterDepartmentId;
        }
        String requestPath = base + "&pageSize=100";
        // Example: a person pick filtered to department 5, on page 2, gives
        // "ui/masters?kind=employee&enabledOnly=true&departmentId=5&pageSize=100&page=2&keyword="
        // followed by the encoded keyword.
        String path = requestPath + "&page=" + requestPage + "&keyword=" + AssetCloudApi.encode(keyword);
        session.run(() -> session.api.get(path), result -> {
            // The response is dropped after a reload or a type switch; busy has already been reset
            // by reload().
            if (requestGeneration != generation || !requestType.equals(type)) {
                return;
            }
            busy = false;
            more.setEnabled(true);
            // The read-only notice appears only when browsing without manage permission.
            status.setText(manage || pick ? "" : activity.getString(R.string.asset_online_readonly));
            JsonArray items = AssetOnlineSession.array(result, "items");
            // The first page of an optional category pick starts with a row that calls choose with
            // no item; it is labelled "all categories" when the filter extra is set and
            // "uncategorized" otherwise.
            if (requestPage == 1 && category && pick
                    && !activity.getIntent().getBooleanExtra("required", false)) {
                AssetUi.row(rows, activity.getIntent().getBooleanExtra("filter", false)
                        ? R.string.asset_all_categories
                        : R.string.asset_uncategorized, () -> choose(null));
            }
            int rendered = 0;
            for (int i = 0; i < items.size(); i++) {
                JsonObject item = items.get(i).getAsJsonObject();
                // Departments keep their enabled state under "status" and the others under
                // "enabled", with true passed as the fallback.
                boolean enabled = AssetOnlineSession.flag(item, department() ? "status" : "enabled", true);
                // In pick mode, rows are skipped if they are disabled, match the excludeId extra
                // (the record being edited, so it cannot become its own parent), or are people
                // outside the filter department.
                if ((pick && (!enabled
                        || AssetOnlineSession.number(item, "id") == activity.getIntent()
                        .getLongExtra("excludeId", 0)))
                        || (pick && "person".equals(type) && filterDepartmentId > 0
                        && AssetOnlineSession.number(item, "departmentId") != filterDepartmentId)) {
                    continue;
                }
                rendered++;
                TextView row = AssetUi.listRow(rows, AssetOnlineSession.string(item, "name"),
                        AssetOnlineSession.string(item, "code"),
                        activity.getString(enabled ? R.string.asset_online_enabled
                                : R.string.asset_online_disabled),
                        enabled,
                        () -> {
                            if (pick) {
                                choose(item);
                            } else {
                                edit(item);
                            }
                        });
                // Long-press actions exist only for managers who are browsing, not picking.
                if (!pick && manage) {
                    AssetUi.listContainer(row).setOnLongClickListener(value -> {
                        actions(item);
                        return true;
                    });
                }
            }
            // The empty note is added only when the first page renders nothing; later pages that
            // are fully filtered out add nothing.
            if (requestPage == 1 && rendered == 0) {
                AssetUi.text(rows, activity.getString(R.string.asset_empty), false);
            }
            // The page advances even when every item on it was filtered out.
            page++;
            // Example with total 250: after page 1, 100 is less than 250 so More stays visible;
            // after page 3, 300 is at least 250 so it hides. The long cast keeps the product from
            // overflowing.
            more.setVisibility((long) requestPage * 100L >= AssetOnlineSession.number(result, "total")
                    ? View.GONE : View.VISIBLE);
        }, failure -> {
            if (requestGeneration == generation) {
                busy = false;
                more.setEnabled(true);
                more.setVisibility(View.VISIBLE);
                status.setText(failure.getMessage());
            }
        }, this::expired);
    }

    /**
     * Returns the picked record's id, name, type and department as an OK result and closes the
     * screen.
     */
    private void choose(JsonObject item) {
        Intent data = new Intent().putExtra("id", AssetOnlineSession.number(item, "id"))
                .putExtra("name", AssetOnlineSession.string(item, "name"))
                .putExtra("type", type)
                .putExtra("department", AssetOnlineSession.number(item, "departmentId"));
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }

    /**
     * A deep copy keeps edits away from the listed item until a save reloads the list. A new
     * record starts with id 0 and both enabled flags set to true.
     */
    private void edit(JsonObject existing) {
        if (!manage || busy || !current()) {
            return;
        }
        JsonObject body = existing == null ? new JsonObject() : existing.deepCopy();
        if (existing == null) {
            body.addProperty("id", 0);
            body.addProperty("status", true);
            body.addProperty("enabled", true);
        }
        // kind is always "category" or "employee" here, even for departments, which are posted to
        // their own endpoint.
        body.addProperty("kind", category ? "category" : "employee");
        LinearLayout form = AssetUi.column(activity);
        TextInputEditText code = AssetUi.field(form, R.string.asset_online_code,
                AssetOnlineSession.string(body, "code"));
        TextInputEditText name = AssetUi.field(form, category ? R.string.asset_category_name : R.string.asset_party_name,
                AssetOnlineSession.string(body, "name"));
        // Departments and categories get a parent reference; the category flag decides which
        // activity the picker launches.
        if (department() || category) {
            reference(form, body, "parentId", R.string.asset_online_parent, category);
        }
        EditText sort = null;
        TextInputEditText remark = null;
        Spinner user = null;
        List<Long> userIds = new ArrayList<>();
        // userIds runs parallel to the spinner labels, and index 0 is "none" with id 0.
        if ("person".equals(type)) {
            reference(form, body, "departmentId", R.string.asset_dept, false);
            List<String> labels = new ArrayList<>();
            userIds.add(0L);
            labels.add(activity.getString(R.string.ac_none));
            for (JsonElement entry : AssetOnlineSession.array(lookups, "users")) {
                JsonObject value = entry.getAsJsonObject();
                userIds.add(AssetOnlineSession.number(value, "id"));
                String name2 = AssetOnlineSession.string(value, "displayName");
                labels.add(name2.isEmpty() ? AssetOnlineSession.string(value, "username") : name2);
            }
            long selectedUser = AssetOnlineSession.number(body, "userId");
            // A linked user missing from lookups is appended as "#id" so the current link stays
            // selected; for example, userId 42 shows as "#42".
            if (selectedUser > 0 && !userIds.contains(selectedUser)) {
                userIds.add(selectedUser);
                labels.add("#" + selectedUser);
            }
            AssetUi.text(form, activity.getString(R.string.asset_online_user), false);
            user = spinner(form, labels);
            // indexOf returns -1 only for an id not in the list; max() then falls back to "none".
            user.setSelection(Math.max(0, userIds.indexOf(selectedUser)));
        }
        if (department()) {
            // New departments start with sort order 0.
            sort = AssetUi.field(form, R.string.asset_online_sort,
                    existing == null ? "0" : AssetOnlineSession.string(body, "sortOrder"));
            sort.setInputType(InputType.TYPE_CLASS_NUMBER);
            remark = AssetUi.field(form, R.string.asset_online_remark,
                    AssetOnlineSession.string(body, "remark"));
        }
        // Effectively final copies so the click lambda can capture the fields that were created
        // conditionally.
        EditText sortField = sort;
        TextInputEditText remarkField = remark;
        Spinner userField = user;
        List<Long> selectableUsers = userIds;
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(form);
        // The positive button gets no listener here; it is attached in the show listener instead,
        // so a failed validation does not close the dialog.
        AlertDialog created = new MaterialAlertDialogBuilder(activity)
                .setTitle(category ? R.string.asset_category : R.string.asset_party_title)
                .setView(scroll).setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.asset_save, null).create();
        // Kept so that close() can dismiss the dialog.
        dialog = created;
        created.setOnShowListener(value -> created.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
            String saveCode = AssetUi.value(code);
            String saveName = AssetUi.value(name);
            // The code must be 1 to 64 characters and the name 1 to 100 characters for departments
            // or 1 to 128 otherwise; the error is shown on the name field whichever value fails.
            if (saveCode.isEmpty() || saveName.isEmpty()
                    || saveCode.length() > 64 || saveName.length() > (department() ? 100 : 128)) {
                name.setError(activity.getString(R.string.asset_online_length));
                return;
            }
            body.addProperty("code", saveCode);
            body.addProperty("name", saveName);
            if (userField != null) {
                long selected = selectableUsers.get(userField.getSelectedItemPosition());
                // Choosing "none" (id 0) sends JSON null, which clears the link.
                body.add("userId", selected == 0 ? JsonNull.INSTANCE : new JsonPrimitive(selected));
            }
            if (sortField != null) {
                try {
                    // A non-integer sort order, including an empty one, stops the save and marks
                    // the sort field.
                    body.addProperty("sortOrder", Integer.parseInt(AssetUi.value(sortField)));
                } catch (NumberFormatException exception) {
                    sortField.setError(activity.getString(R.string.asset_online_length));
                    return;
                }
            }
            if (remarkField != null) {
                body.addProperty("remark", AssetUi.value(remarkField));
            }
            // The dialog is dismissed by save() only on success, so a failed request leaves the
            // form open for another try.
            save(body, created);
        }));
        created.show();
    }

    /**
     * Adds a row tagged with the property name that opens a department-type picker. For parentId,
     * the edited record's own id is excluded. The picked value comes back through selection and
     * result(), and the clear button sets the property to null.
     */
    private void reference(LinearLayout container, JsonObject body, String property, int label, boolean category) {
        AssetUi.row(container, label, () -> {
            if (!current()) {
                return;
            }
            selection = data -> {
                long id = data.getLongExtra("id", 0);
                // An id of 0 or a missing id is stored as JSON null.
                body.add(property, id > 0 ? new JsonPrimitive(id) : JsonNull.INSTANCE);
                refreshReference(container, body, property, label, data.getStringExtra("name"));
            };
            Intent intent = new Intent(activity, category ? AssetCategoryActivity.class : AssetPartyActivity.class)
                    .putExtra("pick", true)
                    .putExtra("type", "department")
                    .putExtra("excludeId", property.equals("parentId") ? AssetOnlineSession.number(body, "id") : 0L);
            // The same request code is checked in result().
            activity.startActivityForResult(intent, 7401);
        }).setTag(property);
        refreshReference(container, body, property, label, null);
        AssetUi.button(container, R.string.ac_clear, () -> {
            body.add(property, JsonNull.INSTANCE);
            refreshReference(container, body, property, label, activity.getString(R.string.ac_none));
        });
    }

    /**
     * Finds the row by its property tag. The displayed name is, in order of preference: the name
     * the picker passed back, then a department name from lookups (party screen only), then "#id",
     * then "none".
     */
    private void refreshReference(LinearLayout container, JsonObject body, String property, int label, String known) {
        TextView row = container.findViewWithTag(property);
        if (row == null) {
            return;
        }
        long id = AssetOnlineSession.number(body, property);
        String name = known != null ? known : id > 0 ? "#" + id : activity.getString(R.string.ac_none);
        if (known == null && !category) {
            // The loop does not stop early, so the last matching department wins.
            for (JsonElement entry : AssetOnlineSession.array(lookups, "departments")) {
                JsonObject value = entry.getAsJsonObject();
                if (AssetOnlineSession.number(value, "id") == id) {
                    name = AssetOnlineSession.string(value, "name");
                }
            }
        }
        row.setText(activity.getString(R.string.ac_select, activity.getString(label), name));
    }

    /**
     * Flips the enabled flag on a copy after confirmation and saves it with no dialog to lock; the
     * message depends on the current state.
     */
    private void toggle(JsonObject item) {
        if (!current() || busy) {
            return;
        }
        String property = department() ? "status" : "enabled";
        boolean enabled = AssetOnlineSession.flag(item, property, true);
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.asset_online_toggle)
                .setMessage(activity.getString(enabled ? R.string.asset_online_disable_confirm
                        : R.string.asset_online_enable_confirm, AssetOnlineSession.string(item, "name")))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, button) -> {
                    JsonObject body = item.deepCopy();
                    body.addProperty(property, !enabled);
                    save(body, null);
                })
                .show();
    }

    /**
     * Index 0 toggles the record and any other index deletes it.
     */
    private void actions(JsonObject item) {
        if (busy || !current()) {
            return;
        }
        new MaterialAlertDialogBuilder(activity).setTitle(AssetOnlineSession.string(item, "name"))
                .setItems(new String[]{
                        activity.getString(R.string.asset_online_toggle),
                        activity.getString(R.string.delete)
                }, (dialog, which) -> {
                    if (which == 0) {
                        toggle(item);
                    } else {
                        delete(item);
                    }
                }).show();
    }

    /**
     * Busy and session are checked again when the delete is confirmed, because state may change
     * while the dialog is open. Unlike edit, kind is "department" for departments. The list
     * reloads on success.
     */
    private void delete(JsonObject item) {
        new MaterialAlertDialogBuilder(activity).setTitle(R.string.delete)
                .setMessage(activity.getString(R.string.asset_online_delete_confirm,
                        AssetOnlineSession.string(item, "name")))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.delete, (dialog, button) -> {
                    if (busy || !current()) return;
                    busy = true;
                    mutating = true;
                    JsonObject body = new JsonObject();
                    body.addProperty("id", AssetOnlineSession.number(item, "id"));
                    body.addProperty("kind", department() ? "department"
                            : category ? "category" : "employee");
                    session.run(() -> session.api.post("ui/masters/delete", body), value -> {
                        busy = false; mutating = false; reload();
                    }, failure -> {
                        busy = false; mutating = false; error(failure);
                    }, this::expired);
                }).show();
    }

    /**
     * Departments post to "departments" and everything else to "masters". The edit dialog is
     * locked, not cancelable and with both buttons disabled, until the response arrives. The flags
     * are cleared before reload(), which would otherwise return early while mutating is set.
     */
    private void save(JsonObject value, AlertDialog created) {
        if (busy || !current()) {
            return;
        }
        busy = true;
        mutating = true;
        if (created != null) {
            created.setCancelable(false);
            created.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            created.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
        }
        String operation = department() ? "departments" : "masters";
        session.run(() -> session.api.post(operation, value), ignored -> {
            busy = false;
            mutating = false;
            if (created != null) {
                created.dismiss();
            }
            Toast.makeText(activity, R.string.ac_saved, Toast.LENGTH_SHORT).show();
            reload();
        }, failure -> {
            busy = false;
            mutating = false;
            if (created != null) {
                created.setCancelable(true);
                created.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                created.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
            }
            error(failure);
        }, this::expired);
    }

    /**
     * The selection runs only for request 7401 with an OK result, data and a pending callback
     * while the session is still current; it is cleared in every case so a stale callback cannot
     * run later.
     */
    void result(int request, int result, Intent data) {
        if (request == 7401 && result == Activity.RESULT_OK && data != null
                && selection != null && current()) {
            selection.accept(data);
        }
        selection = null;
    }

    /**
     * When the session has changed, this also ends the screen through expired(), so callers only
     * need to return.
     */
    boolean current() {
        if (session.current()) {
            return true;
        }
        expired();
        return false;
    }

    private void expired() {
        Toast.makeText(activity, R.string.ac_session_changed, Toast.LENGTH_LONG).show();
        activity.finish();
    }

    /**
     * Failures are shown both in the status line and in a toast.
     */
    private void error(Exception failure) {
        status.setText(failure.getMessage());
        Toast.makeText(activity, failure.getMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * A full-width spinner with a 48dp minimum height that uses the dropdown item layout for the
     * given labels.
     */
    static Spinner spinner(LinearLayout parent, List<String> options) {
        Spinner spinner = new Spinner(parent.getContext());
        spinner.setMinimumHeight(AssetUi.dp(parent.getContext(), 48));
        spinner.setAdapter(new ArrayAdapter<>(parent.getContext(),
                android.R.layout.simple_spinner_dropdown_item, options));
        parent.addView(spinner, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return spinner;
    }

    @Override
    public void close() {
        // Dismisses the last edit dialog, which may already be closed, before closing the session.
        if (dialog != null) {
            dialog.dismiss();
        }
        session.close();
    }
}
