/*
 * Lists departments and persons, either to manage them or to pick one for a caller. Online, all
 * work goes to AssetOnlineMasters and the local fields stay unset. Locally, reload resets paging
 * and calls load, which fetches a page of parties and their department names on a worker and
 * appends rows. In pick mode a tap returns the party; otherwise a tap opens a rename form and a
 * long press asks to delete. The add action opens form, for a new person only after the
 * departments have loaded. Every save or delete ends with reload, and generation drops results
 * from requests made before the latest reload.
 */
package com.renrolio.inoutstock.ui.asset;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.data.model.AssetParty;
import com.renrolio.inoutstock.data.repo.AssetRepo;
import com.renrolio.inoutstock.ui.UiIconUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Departments and persons. Online the screen is AssetOnlineMasters; locally it lists, adds,
 * renames and deletes AssetRepo parties. With the "pick" extra the type comes from the "type"
 * extra (a person list limited to the "department" extra when it is set) and a tap returns "id",
 * "name", "type" and "department".
 */
public class AssetPartyActivity extends AppCompatActivity {
    /**
     * parties and departments are parallel lists: entry i of departments is the department name
     * for party i, or "" for a department.
     */
    private static final class Page {
        List<AssetParty> parties;
        List<String> departments = new ArrayList<>();
    }

    /**
     * Set only on the online path; then tasks stays null and the overrides delegate to it.
     */
    private AssetOnlineMasters online;
    private AssetUi.Tasks tasks;
    private EditText search;
    private LinearLayout rows;
    private Button more;
    private boolean pick;
    private String type;
    /** Party pages are 0-based. */
    private int page;
    private int generation;
    private boolean loading;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        if (!AssetUi.guard(this)) return;
        // The online path returns before any local setup, so onResume finds tasks null and does
        // nothing.
        if (AssetData.online(this)) {
            online = new AssetOnlineMasters(this, false);
            online.create();
            return;
        }
        tasks = new AssetUi.Tasks(this);
        pick = getIntent().getBooleanExtra("pick", false);
        // Any type other than "person", including none, becomes "department".
        type = "person".equals(getIntent().getStringExtra("type")) ? "person" : "department";
        LinearLayout root = AssetUi.screen(this, R.string.asset_party_title);
        // Only the browse view can switch type; a picker stays on the type its caller asked for.
        if (!pick) {
            RadioGroup group = new RadioGroup(this);
            group.setOrientation(LinearLayout.HORIZONTAL);
            // Index 0 is the department button and index 1 the person button.
            for (int i = 0; i < 2; i++) {
                RadioButton button = new RadioButton(this);
                button.setId(i == 0 ? R.id.asset_party_department : R.id.asset_party_person);
                button.setText(i == 0 ? R.string.asset_dept : R.string.asset_person_type);
                button.setMinHeight(AssetUi.dp(this, 48));
                button.setButtonTintList(new ColorStateList(new int[][]{
                        new int[]{android.R.attr.state_checked}, new int[0]
                }, new int[]{0xFF1976D2, 0xFF697782}));
                button.setTextSize(14);
                button.setPadding(0, 0, AssetUi.dp(this, 16), 0);
                group.addView(button);
            }
            root.addView(group);
            // The initial check is made before the listener is attached, so it does not trigger a
            // reload.
            group.check("person".equals(type) ? R.id.asset_party_person : R.id.asset_party_department);
            group.setOnCheckedChangeListener((value, checkedId) -> {
                type = checkedId == R.id.asset_party_person ? "person" : "department";
                reload();
            });
        }
        search = AssetUi.field(root, R.string.asset_search, "");
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Any editor action, not only search, reloads with the current keyword.
        search.setOnEditorActionListener((view, actionId, event) -> {
            reload();
            return true;
        });
        AssetUi.button(root, R.string.ac_search, this::reload);
        rows = AssetUi.listBody(AssetUi.column(this));
        root.addView(rows);
        // Loads the next page without clearing the rows already shown.
        more = AssetUi.button(root, R.string.asset_more_data, this::load);
        more.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // tasks is null both online and when guard failed.
        if (tasks == null) return;
        if (!tasks.current()) finish();
        else reload();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (online != null) return online.menu(menu);
        // Add is offered only in local browse mode; a picker gets no add item.
        if (tasks != null && !pick) menu.add(0, R.id.asset_add_action, 0, R.string.asset_add)
                .setIcon(UiIconUtils.whiteIcon(this, R.drawable.ic_wms_add))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (online != null && online.action(item)) return true;
        // Checks online as well, because an online menu item might share this id.
        if (online == null && item.getItemId() == R.id.asset_add_action) {
            edit(null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (online != null) online.result(request, result, data);
    }

    /**
     * Bumps generation so in-flight results are dropped, and clears loading so a new first page
     * can be requested at once.
     */
    private void reload() {
        generation++;
        loading = false;
        page = 0;
        rows.removeAllViews();
        more.setVisibility(View.GONE);
        load();
    }

    /** A picker for persons lists only the given department; 0 lists every department. */
    private long departmentFilter() {
        // For example, a person picker opened with department 7 lists only that department's
        // persons, while a department list or a browse view always passes 0.
        return pick && "person".equals(type) ? getIntent().getLongExtra("department", 0L) : 0L;
    }

    /** Pages of 30; page advances only on success, so "more" retries a failed page. */
    private void load() {
        if (loading) return;
        loading = true;
        more.setEnabled(false);
        // The page, keyword, type and filter are captured now, so edits made while the request
        // runs do not mix into this page.
        int take = generation, requested = page;
        String keyword = AssetUi.value(search), requestType = type;
        long department = departmentFilter();
        Context app = getApplicationContext();
        tasks.run(() -> {
            Page result = new Page();
            result.parties = AssetRepo.partyPage(app, requestType, keyword, department, requested);
            // A person row shows the name of its department.
            for (AssetParty party : result.parties) {
                // Looked up on the worker so the main thread only draws names.
                result.departments.add("person".equals(party.type) ? AssetRepo.partyName(app, party.departmentId) : "");
            }
            return result;
        }, result -> {
            if (take != generation) return;
            loading = false;
            more.setEnabled(true);
            // The empty message appears only when the first page (0) is empty.
            if (requested == 0 && result.parties.isEmpty()) AssetUi.text(rows, getString(R.string.asset_empty), false);
            for (int i = 0; i < result.parties.size(); i++) {
                AssetParty party = result.parties.get(i);
                // Index i keeps each party paired with its department name.
                TextView row = AssetUi.listRow(rows, party.name, result.departments.get(i), () -> {
                    if (pick) choose(party);
                    else edit(party);
                });
                // Long press deletes only in browse mode; a picker has no delete.
                if (!pick) AssetUi.listContainer(row).setOnLongClickListener(view -> {
                    delete(party);
                    return true;
                });
            }
            // A page of exactly 30 shows "more"; fewer means the list has ended.
            more.setVisibility(result.parties.size() == 30 ? View.VISIBLE : View.GONE);
            page++;
        }, error -> {
            if (take != generation) return;
            loading = false;
            more.setEnabled(true);
            more.setVisibility(View.VISIBLE);
            AssetUi.error(this, error);
        }, this::finish);
    }

    private void choose(AssetParty party) {
        // A department returns its own departmentId as "department"; only a person's value names
        // its department.
        setResult(RESULT_OK, new Intent().putExtra("id", party.id).putExtra("name", party.name)
                .putExtra("type", party.type).putExtra("department", party.departmentId));
        finish();
    }

    /**
     * A null party adds one of the shown type; a new person first needs a department. A saved
     * party can only be renamed.
     */
    private void edit(AssetParty party) {
        // A changed session closes the screen instead of editing.
        if (!tasks.current()) {
            finish();
            return;
        }
        String editType = party == null ? type : party.type;
        // A new person needs a department, so departments are loaded first. If there are none, a
        // message is shown and no form opens.
        if (party == null && "person".equals(editType)) {
            Context app = getApplicationContext();
            tasks.run(() -> AssetRepo.listParties(app, "department", ""), departments -> {
                if (departments.isEmpty()) {
                    Toast.makeText(this, getString(R.string.asset_dept) + ": " + getString(R.string.asset_empty),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                form(null, editType, departments);
            }, error -> AssetUi.error(this, error), this::finish);
        } else {
            form(party, editType, null);
        }
    }

    private void form(AssetParty party, String editType, List<AssetParty> departments) {
        LinearLayout box = AssetUi.column(this);
        EditText name = AssetUi.field(box, R.string.asset_party_name, party == null ? "" : party.name);
        Spinner department = null;
        if (departments != null) {
            AssetUi.text(box, getString(R.string.asset_dept), false);
            List<String> names = new ArrayList<>();
            for (AssetParty value : departments) names.add(value.name);
            department = AssetOnlineMasters.spinner(box, names);
        }
        // An effectively final copy for the save lambda; it is null when no department list was
        // given.
        Spinner chosen = department;
        Context app = getApplicationContext();
        new MaterialAlertDialogBuilder(this)
                .setTitle(party == null ? R.string.asset_add : "person".equals(editType)
                        ? R.string.asset_person_type : R.string.asset_dept)
                .setView(box)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.asset_save, (dialog, which) -> {
                    AssetParty draft = new AssetParty();
                    draft.id = party == null ? 0L : party.id;
                    draft.type = editType;
                    draft.name = AssetUi.value(name);
                    // A renamed party keeps its department; a new person takes the selected
                    // department; a new department gets 0.
                    draft.departmentId = party != null ? party.departmentId
                            : chosen != null ? departments.get(chosen.getSelectedItemPosition()).id : 0L;
                    // Success reloads from page 0 so the saved name appears where the query places
                    // it.
                    tasks.run(() -> AssetRepo.saveParty(app, draft), saved -> reload(),
                            error -> AssetUi.error(this, error), this::finish);
                })
                .show();
    }

    /**
     * A changed session closes the screen before the confirmation is shown.
     */
    private void delete(AssetParty party) {
        if (!tasks.current()) {
            finish();
            return;
        }
        Context app = getApplicationContext();
        new MaterialAlertDialogBuilder(this)
                .setMessage(getString(R.string.asset_online_delete_confirm, party.name))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.delete, (dialog, which) -> tasks.run(() -> {
                    AssetRepo.deleteParty(app, party.id);
                    return true;
                }, done -> reload(), error -> AssetUi.error(this, error), this::finish))
                .show();
    }

    @Override
    protected void onDestroy() {
        // Marks pending results stale before the helpers are closed.
        generation++;
        if (online != null) online.close();
        if (tasks != null) tasks.close();
        super.onDestroy();
    }
}
