/*
 * The mode is chosen once in onCreate. Online, create, menu, item and result calls go to an
 * AssetOnlineMasters and nothing else is built; locally the screen builds a search field, a list
 * and a more button, and loads from AssetRepo through AssetUi.Tasks. Each reload bumps generation,
 * and every callback compares it with the value captured when its request began, so replies from
 * an older search or a destroyed screen are dropped. Saving or deleting reloads from page 1, and
 * onResume closes the screen when tasks.current() is false.
 */
package com.renrolio.inoutstock.ui.asset;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.data.model.AssetCategory;
import com.renrolio.inoutstock.data.repo.AssetRepo;
import com.renrolio.inoutstock.ui.UiIconUtils;

/**
 * Asset categories. Online the screen is AssetOnlineMasters; locally it lists, adds, renames and
 * deletes AssetRepo categories. With the "pick" extra a tap returns "id" and "name"; unless
 * "required" is set, the first row returns id 0, shown as all categories with "filter" and as
 * uncategorized otherwise.
 */
public class AssetCategoryActivity extends AppCompatActivity {
    /**
     * Non-null only in online mode; the menu, item and result handlers test it to choose their
     * path.
     */
    private AssetOnlineMasters online;
    /**
     * Null in online mode, so onResume returns early for that mode.
     */
    private AssetUi.Tasks tasks;
    private EditText search;
    private LinearLayout rows;
    private Button more;
    private boolean pick;
    /** Category pages are 1-based. */
    private int page = 1;
    /**
     * Incremented by every reload and by onDestroy; a load callback holding an older value does
     * nothing.
     */
    private int generation;
    /**
     * Stops a second load while one is running; reload clears it so that a new search is not held
     * back by a stale request.
     */
    private boolean loading;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // When the guard fails nothing below runs, so online and tasks both stay null and the
        // handlers below add no behaviour of their own.
        if (!AssetUi.guard(this)) return;
        if (AssetData.online(this)) {
            online = new AssetOnlineMasters(this, true);
            online.create();
            return;
        }
        tasks = new AssetUi.Tasks(this);
        pick = getIntent().getBooleanExtra("pick", false);
        LinearLayout root = AssetUi.screen(this, R.string.asset_category);
        search = AssetUi.field(root, R.string.asset_search, "");
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setOnEditorActionListener((view, actionId, event) -> {
            reload();
            return true;
        });
        AssetUi.button(root, R.string.ac_search, this::reload);
        rows = AssetUi.listBody(AssetUi.column(this));
        root.addView(rows);
        more = AssetUi.button(root, R.string.asset_more_data, this::load);
        more.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (tasks == null) return;
        // Reloading on every resume refreshes the list after the user comes back from another
        // screen.
        if (!tasks.current()) finish();
        else reload();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (online != null) return online.menu(menu);
        // The add button is offered only when browsing locally, not while picking.
        if (tasks != null && !pick) menu.add(0, R.id.asset_add_action, 0, R.string.asset_add)
                .setIcon(UiIconUtils.whiteIcon(this, R.drawable.ic_wms_add))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (online != null && online.action(item)) return true;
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

    private void reload() {
        // Bumping generation first makes any reply to the previous request stale before the list
        // is cleared.
        generation++;
        // Cleared so the load below is not blocked by the old request, whose reply will be
        // ignored.
        loading = false;
        page = 1;
        rows.removeAllViews();
        more.setVisibility(View.GONE);
        load();
    }

    /** Pages of 30; page advances only on success, so "more" retries a failed page. */
    private void load() {
        if (loading) return;
        loading = true;
        more.setEnabled(false);
        // The generation and page are copied now because both fields can change before the task
        // replies.
        int take = generation, requested = page;
        String keyword = AssetUi.value(search);
        Context app = getApplicationContext();
        tasks.run(() -> AssetRepo.categories(app, keyword, requested), list -> {
            if (take != generation) return;
            loading = false;
            more.setEnabled(true);
            // The extra id-0 row is added only with page 1, so later pages never repeat it.
            if (requested == 1 && pick && !getIntent().getBooleanExtra("required", false)) {
                AssetUi.row(rows, getIntent().getBooleanExtra("filter", false)
                        ? R.string.asset_all_categories : R.string.asset_uncategorized, () -> choose(0L, ""));
            }
            // An empty page 1 shows the empty text; in pick mode it appears below the id-0 row.
            if (requested == 1 && list.isEmpty()) AssetUi.text(rows, getString(R.string.asset_empty), false);
            for (AssetCategory category : list) {
                TextView row = AssetUi.listRow(rows, category.name, "", () -> {
                    if (pick) choose(category.id, category.name);
                    else edit(category);
                });
                // Long press deletes only when not picking.
                if (!pick) AssetUi.listContainer(row).setOnLongClickListener(view -> {
                    delete(category);
                    return true;
                });
            }
            // Example: a full page of 30 rows keeps more visible, while 29 rows hide it, since a
            // short page is taken as the last one.
            more.setVisibility(list.size() == 30 ? View.VISIBLE : View.GONE);
            page++;
        }, error -> {
            if (take != generation) return;
            loading = false;
            more.setEnabled(true);
            // After an error the more button is shown even on page 1, so the same page can be
            // asked for again.
            more.setVisibility(View.VISIBLE);
            AssetUi.error(this, error);
        }, this::finish);
    }

    private void choose(long id, String name) {
        setResult(RESULT_OK, new Intent().putExtra("id", id).putExtra("name", name));
        finish();
    }

    /** A null category adds a new one; otherwise the category is renamed. */
    private void edit(AssetCategory category) {
        // Same check as in onResume, made again because the dialog can be opened long after the
        // last resume.
        if (!tasks.current()) {
            finish();
            return;
        }
        LinearLayout box = AssetUi.column(this);
        EditText name = AssetUi.field(box, R.string.asset_category_name, category == null ? "" : category.name);
        // A new category passes id 0 and an existing one passes its own id, so the same
        // saveCategory call both adds and renames.
        long id = category == null ? 0L : category.id;
        Context app = getApplicationContext();
        new MaterialAlertDialogBuilder(this)
                .setTitle(category == null ? R.string.asset_add : R.string.asset_category)
                .setView(box)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.asset_save, (dialog, which) -> {
                    String value = AssetUi.value(name);
                    // A successful save reloads from page 1, dropping the rows and the page
                    // reached so far.
                    tasks.run(() -> AssetRepo.saveCategory(app, id, value), saved -> reload(),
                            error -> AssetUi.error(this, error), this::finish);
                })
                .show();
    }

    private void delete(AssetCategory category) {
        if (!tasks.current()) {
            finish();
            return;
        }
        Context app = getApplicationContext();
        new MaterialAlertDialogBuilder(this)
                .setMessage(getString(R.string.asset_online_delete_confirm, category.name))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.delete, (dialog, which) -> tasks.run(() -> {
                    // Returns true only so the success callback has a value; that callback just
                    // reloads the list.
                    AssetRepo.deleteCategory(app, category.id);
                    return true;
                }, done -> reload(), error -> AssetUi.error(this, error), this::finish))
                .show();
    }

    @Override
    protected void onDestroy() {
        // Bumping generation makes any reply that still arrives after destroy return at once.
        generation++;
        if (online != null) online.close();
        if (tasks != null) tasks.close();
        super.onDestroy();
    }
}
