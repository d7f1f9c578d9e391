/*
 * Lets a user with manage rights edit two lists of business-type codes, one per direction, chosen
 * by a toggle group. The lists are fetched with BusinessTypeSettings.refresh on a worker thread.
 * After every add, edit or delete, the whole pair goes to BusinessTypeSettings.save, and the lists
 * it returns replace the local ones. The loading flag, set through busy, blocks back, editing and
 * the row menus while a thread runs. Saved instance state restores the lists, the dirty flag and
 * the tab without fetching again.
 */
package com.renrolio.inoutstock.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.sync.BusinessTypeSettings;
import com.xuexiang.xutil.tip.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Editor for the inbound and outbound business-type lists. Each change saves the
 * full lists; back is blocked while loading or saving.
 */
public class BusinessTypeSettingsActivity extends AppCompatActivity {
    /**
     * These are the working copies of both lists; current() picks the one for the selected tab.
     */
    private final List<String> inbound = new ArrayList<>();
    private final List<String> outbound = new ArrayList<>();
    private boolean inboundSelected = true;
    /**
     * This is true while a load or save thread is running.
     */
    private boolean loading;
    /**
     * Each local change sets this, and only a successful load or save clears it, so after a failed
     * save back still asks before discarding.
     */
    private boolean dirty;
    /**
     * This stays false until the lists are loaded or restored. edit, save and instance-state
     * saving all require it, so lists from a failed load are never saved.
     */
    private boolean ready;
    private MaterialToolbar toolbar;
    private LinearLayout rows;
    private View progress;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Without manage rights the screen closes before inflating, so no views or listeners are
        // set up.
        if (!BusinessTypeSettings.canManage(this)) { finish(); return; }
        setContentView(R.layout.activity_business_type_settings);
        toolbar = findViewById(R.id.toolbar);
        // The toolbar arrow goes through the dispatcher, so it gets the same loading and discard
        // checks as system back.
        toolbar.setNavigationOnClickListener(view -> getOnBackPressedDispatcher().onBackPressed());
        rows = findViewById(R.id.type_rows);
        progress = findViewById(R.id.type_progress);
        MaterialButtonToggleGroup tabs = findViewById(R.id.type_tabs);
        tabs.addOnButtonCheckedListener((group, id, isChecked) -> {
            // Only the checked event switches tabs; the unchecked event of the previous button is
            // ignored.
            if (isChecked) { inboundSelected = id == R.id.type_tab_in; render(); }
        });
        findViewById(R.id.type_add).setOnClickListener(v -> edit(-1));
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                // Back does nothing while loading or saving, so finishing cannot make the running
                // thread's result be discarded.
                if (loading) return;
                if (!dirty) { finish(); return; }
                new MaterialAlertDialogBuilder(BusinessTypeSettingsActivity.this)
                        .setMessage(R.string.business_type_discard)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.confirm, (dialog, which) -> finish())
                        .show();
            }
        });
        // Both lists are stored only when ready was true at save time; otherwise the screen
        // fetches again.
        if (saved != null && saved.getStringArrayList("inbound") != null
                && saved.getStringArrayList("outbound") != null) {
            inbound.addAll(saved.getStringArrayList("inbound"));
            outbound.addAll(saved.getStringArrayList("outbound"));
            dirty = saved.getBoolean("dirty");
            ready = true;
            // Checking the out tab fires the listener above, which sets inboundSelected before
            // render runs.
            if (!saved.getBoolean("inboundSelected", true)) tabs.check(R.id.type_tab_out);
            busy(false);
            render();
        } else {
            load();
        }
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        // Nothing is stored until the lists exist, so rotating mid-load restarts the load instead
        // of restoring empty lists.
        if (ready) {
            outState.putStringArrayList("inbound", new ArrayList<>(inbound));
            outState.putStringArrayList("outbound", new ArrayList<>(outbound));
            outState.putBoolean("dirty", dirty);
            outState.putBoolean("inboundSelected", inboundSelected);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * The add button needs both idle and ready, so it stays disabled after a failed first load.
     */
    private void busy(boolean active) {
        loading = active;
        progress.setVisibility(active ? View.VISIBLE : View.GONE);
        findViewById(R.id.type_add).setEnabled(!active && ready);
    }

    private void load() {
        // ready is cleared first, so nothing edits or saves the lists while they are being
        // replaced.
        ready = false;
        busy(true);
        new Thread(() -> {
            try {
                BusinessTypeSettings settings =
                        BusinessTypeSettings.refresh(getApplicationContext());
                runOnUiThread(() -> {
                    // Results that arrive after the screen has closed are ignored.
                    if (isFinishing() || isDestroyed()) return;
                    inbound.clear(); inbound.addAll(settings.inbound);
                    outbound.clear(); outbound.addAll(settings.outbound);
                    dirty = false; ready = true; busy(false); render();
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    busy(false);
                    ToastUtils.toast(getString(
                            R.string.business_type_load_failed, error.getMessage()));
                });
            }
        }, "business-types-load").start();
    }

    private void render() {
        // rows is null when onCreate returned early for missing rights.
        if (rows == null) return;
        rows.removeAllViews();
        for (int i = 0; i < current().size(); i++) {
            View row = getLayoutInflater().inflate(R.layout.item_business_type, rows, false);
            ((TextView) row.findViewById(R.id.type_name))
                    .setText(BusinessTypePicker.label(this, current().get(i), inboundSelected));
            // Each row captures its position; every change re-renders, so the captured positions
            // match the list again.
            int index = i;
            row.setOnClickListener(v -> edit(index));
            ImageButton menu = row.findViewById(R.id.type_menu);
            menu.setOnClickListener(v -> {
                // The row menu ignores taps while busy, and remove is reached only through this
                // menu.
                if (loading) return;
                PopupMenu popup = new PopupMenu(this, menu);
                popup.getMenu().add(0, 1, 0, R.string.edit);
                popup.getMenu().add(0, 2, 1, R.string.delete);
                popup.setOnMenuItemClickListener(item -> {
                    if (item.getItemId() == 1) edit(index); else remove(index);
                    return true;
                });
                popup.show();
            });
            rows.addView(row);
        }
    }

    /**
     * A replaceIndex of -1 adds a new entry; any other value edits that position. The positive
     * button's listener is attached in onShow, so a validation error keeps the dialog open,
     * whereas the builder's listener would always dismiss it.
     */
    private void edit(int replaceIndex) {
        if (loading || !ready) return;
        List<String> target = current();
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setHint(R.string.business_type_name);
        input.setBackgroundResource(R.drawable.wms_bg_input);
        // 12dp is converted to pixels, which gives the frame 24dp side margins and 12dp vertical
        // padding.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        input.setPadding(padding, padding, padding, padding);
        if (replaceIndex >= 0) input.setText(target.get(replaceIndex));
        FrameLayout wrap = new FrameLayout(this);
        int margin = padding * 2;
        wrap.setPadding(margin, padding, margin, padding);
        wrap.addView(input, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setTitle(replaceIndex < 0 ? R.string.add : R.string.edit)
                .setView(wrap)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, null)
                .create();
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(view -> {
                    String text = input.getText().toString().trim();
                    if (text.isEmpty()) {
                        input.setError(getString(R.string.business_type_required));
                        return;
                    }
                    // Duplicates are compared case-insensitively and the edited row is skipped. So
                    // renaming "Sale" to "sale" is allowed, but adding "SALE" next to "Sale" is
                    // not.
                    for (int i = 0; i < target.size(); i++) {
                        if (i != replaceIndex && target.get(i).equalsIgnoreCase(text)) {
                            input.setError(getString(R.string.business_type_duplicate));
                            return;
                        }
                    }
                    // The 30-entry cap applies only to adds, since an edit never changes the size.
                    if (replaceIndex < 0 && target.size() >= 30) {
                        input.setError(getString(R.string.business_type_limit));
                        return;
                    }
                    if (replaceIndex < 0) target.add(text); else target.set(replaceIndex, text);
                    // The change is shown at once, and the save's reply later overwrites the lists
                    // with what the server returns.
                    dirty = true; render(); dialog.dismiss(); save();
                }));
        dialog.show();
    }

    private void remove(int index) {
        // Each direction must keep at least one entry.
        if (current().size() <= 1) {
            ToastUtils.toast(getString(R.string.business_type_keep_one));
            return;
        }
        // The list is captured now, so the confirm removes from the list that was shown.
        List<String> target = current();
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.delete)
                .setMessage(getString(R.string.business_type_delete_confirm, target.get(index)))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, (dialog, which) -> {
                    target.remove(index); dirty = true; render(); save();
                })
                .show();
    }

    private void save() {
        // This skips when the lists were never loaded or rights were revoked; the edit then stays
        // local and dirty.
        if (!ready || !BusinessTypeSettings.canManage(this)) return;
        BusinessTypeSettings edited = new BusinessTypeSettings(inbound, outbound);
        busy(true);
        new Thread(() -> {
            try {
                BusinessTypeSettings saved =
                        BusinessTypeSettings.save(getApplicationContext(), edited);
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    // Whatever the save returns becomes the local state for both directions.
                    inbound.clear(); inbound.addAll(saved.inbound);
                    outbound.clear(); outbound.addAll(saved.outbound);
                    dirty = false; busy(false); render();
                    ToastUtils.toast(getString(R.string.business_type_saved));
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    // On failure the local edits remain and dirty stays true.
                    busy(false);
                    ToastUtils.toast(getString(
                            R.string.business_type_save_failed, error.getMessage()));
                });
            }
        }, "business-types-save").start();
    }

    private List<String> current() { return inboundSelected ? inbound : outbound; }
}
