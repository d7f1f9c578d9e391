/*
 * Shows one asset card, its allowed actions and its history. Each onResume calls load, which
 * fetches the card, its allowed actions, the custom fields and the category, department and person
 * names on a worker. render then lays out the sections and action buttons and starts the paged
 * history through loadHistory and event. load, loadHistory and onDestroy share the generation
 * counter: a callback whose captured value no longer matches drops its result. loading keeps
 * history page requests from overlapping, and render resets page and lastMarker.
 */
package com.renrolio.inoutstock.ui.asset;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.data.model.AssetCard;
import com.renrolio.inoutstock.data.model.AssetEvent;
import com.renrolio.inoutstock.data.model.CustomField;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One asset card (extra "id"): its data, the actions its state allows, each opening
 * AssetRegisterActivity, and its history as a timeline, newest first.
 */
public class AssetDetailActivity extends AppCompatActivity {
    /**
     * History page size; a page of exactly this many events means another page may follow.
     */
    private static final int PAGE_SIZE = 30;

    /**
     * Filled on the worker and handed to render. A null card means the asset was not found, and
     * then the other fields stay unset.
     */
    private static final class Detail {
        AssetCard card;
        List<String> actions;
        List<CustomField> fields;
        String category, department, person;
    }

    private AssetUi.Tasks tasks;
    private LinearLayout body;
    private LinearLayout history;
    private Button more;
    /**
     * Marker of the newest history row drawn. It is null before the first row, which is how event
     * marks the first row and how loadHistory knows there is a row to flag as last.
     */
    private AssetTimelineMarker lastMarker;
    private long assetId;
    /**
     * 1-based number of the history page to request next.
     */
    private int page;
    /** Bumped on every reload, so results of an earlier load are dropped. */
    private int generation;
    /**
     * True while a history page request is in flight; further "more" taps are ignored until it
     * answers.
     */
    private boolean loading;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // When guard fails, setup stops here and tasks stays null, which onResume checks.
        if (!AssetUi.guard(this)) return;
        tasks = new AssetUi.Tasks(this);
        assetId = getIntent().getLongExtra("id", 0L);
        body = AssetUi.screen(this, R.string.asset_detail_title);
        // A missing extra reads as 0, so the screen closes; onResume then sees isFinishing and
        // loads nothing.
        if (assetId <= 0) finish();
    }

    /** Reloads on every resume, so the card shows its new state after an action. */
    @Override
    protected void onResume() {
        super.onResume();
        if (tasks == null || isFinishing()) return;
        if (!tasks.current()) {
            finish();
            return;
        }
        load();
    }

    private void load() {
        // Each load takes a new generation, so callbacks from an earlier, slower load see a
        // mismatch and do nothing.
        int take = ++generation;
        // Cleared so the history request started by this load's render is not blocked by one from
        // a superseded load.
        loading = false;
        body.removeAllViews();
        AssetUi.text(body, getString(R.string.ac_loading), false);
        Context app = getApplicationContext();
        tasks.run(() -> {
            Detail detail = new Detail();
            AssetData.prepare(app);
            detail.card = AssetData.find(app, assetId);
            // An unknown id returns a Detail with a null card; the main-thread callback then
            // closes the screen.
            if (detail.card == null) return detail;
            detail.actions = AssetData.allowedActions(app, detail.card);
            detail.fields = AssetData.customFields(app);
            detail.category = AssetData.categoryName(app, detail.card.categoryId);
            detail.department = AssetData.partyName(app, "department", detail.card.departmentId);
            detail.person = AssetData.partyName(app, "person", detail.card.personId);
            return detail;
        }, detail -> {
            if (take != generation) return;
            if (detail.card == null) {
                finish();
                return;
            }
            render(detail);
        }, error -> {
            if (take != generation) return;
            body.removeAllViews();
            AssetUi.error(this, error);
            // Retry runs load again, which takes yet another generation.
            AssetUi.button(body, R.string.ac_retry, this::load);
        }, this::finish);
    }

    private void render(Detail detail) {
        AssetCard card = detail.card;
        body.removeAllViews();
        AssetUi.text(body, card.assetNo + "  " + card.name, true);
        AssetUi.section(body, R.string.asset_identity_section);
        AssetUi.info(body, R.string.asset_number, card.assetNo);
        AssetUi.info(body, R.string.asset_name, card.name);
        AssetUi.info(body, R.string.asset_serial_number, card.serialNo);
        // An empty category name shows the uncategorized label instead.
        AssetUi.info(body, R.string.asset_category, detail.category.isEmpty()
                ? getString(R.string.asset_uncategorized) : detail.category);
        AssetUi.info(body, R.string.asset_excel_status, AssetUi.status(this, card.status));
        AssetUi.info(body, R.string.asset_purchase_date, card.purchaseDate);
        AssetUi.info(body, R.string.asset_excel_qr, card.qrCode);
        AssetUi.section(body, R.string.asset_custody_section);
        AssetUi.info(body, R.string.asset_department, detail.department);
        AssetUi.info(body, R.string.asset_person, detail.person);
        AssetUi.info(body, R.string.asset_location, card.location);
        if (!detail.fields.isEmpty()) {
            AssetUi.section(body, R.string.asset_extra_section);
            JsonObject values = extension(card.extJson);
            for (CustomField field : detail.fields) {
                JsonElement value = values.get(field.getFieldKey());
                // A missing or JSON null value gives ""; an object or array gives its JSON text,
                // such as [1,2]; a boolean gives the yes or no label; any other primitive gives
                // its string, such as 12.5 giving "12.5".
                String text = value == null || value.isJsonNull() ? "" : !value.isJsonPrimitive()
                        ? value.toString() : value.getAsJsonPrimitive().isBoolean()
                        ? getString(value.getAsBoolean() ? R.string.asset_yes : R.string.asset_no)
                        : value.getAsString();
                AssetUi.info(body, field.getLabel(), text);
            }
        }
        if (!detail.actions.isEmpty()) {
            AssetUi.section(body, R.string.asset_business_section);
            for (String action : detail.actions) {
                // Each button keeps its own action string. The session is checked before the
                // register screen opens, and the next onResume reloads the card in its new state.
                AssetUi.button(body, AssetUi.actionLabel(action), () -> {
                    if (!tasks.current()) {
                        finish();
                        return;
                    }
                    startActivity(new Intent(this, AssetRegisterActivity.class)
                            .putExtra("id", card.id).putExtra("action", action));
                });
            }
        }
        AssetUi.section(body, R.string.asset_history);
        // A fresh container each render, so history from an earlier render is dropped with the old
        // views.
        history = AssetUi.listBody(AssetUi.column(this));
        body.addView(history);
        more = AssetUi.button(body, R.string.asset_more_data, this::loadHistory);
        // Stays hidden until a full page arrives.
        more.setVisibility(View.GONE);
        page = 1;
        lastMarker = null;
        loadHistory();
    }

    /** The extension is a JSON object; anything else shows no custom values. */
    private static JsonObject extension(String json) {
        try {
            // A null or empty string gives an empty object, and parse errors are caught below.
            JsonElement parsed = json == null || json.isEmpty() ? null : JsonParser.parseString(json);
            return parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    /** Pages of 30; page advances only on success, so "more" retries a failed page. */
    private void loadHistory() {
        if (loading) return;
        loading = true;
        more.setEnabled(false);
        // The generation and page are captured now, so a later reload or page change cannot
        // redirect this result.
        int take = generation, requested = page;
        Context app = getApplicationContext();
        tasks.run(() -> AssetData.events(app, assetId, requested, PAGE_SIZE), events -> {
            if (take != generation) return;
            loading = false;
            more.setEnabled(true);
            // The empty message appears only when the first page has no events.
            if (requested == 1 && events.isEmpty()) AssetUi.text(history, getString(R.string.asset_empty), false);
            for (AssetEvent event : events) event(event);
            // A short page ends the list, so the last row drawn is flagged last. For 45 events,
            // page 1 brings 30 and shows "more"; page 2 brings 15 and closes the timeline. With
            // exactly 30, page 2 returns 0 events and flags the row left over from page 1.
            if (events.size() < PAGE_SIZE && lastMarker != null) lastMarker.setLast(true);
            more.setVisibility(events.size() == PAGE_SIZE ? View.VISIBLE : View.GONE);
            page++;
        }, error -> {
            if (take != generation) return;
            loading = false;
            more.setEnabled(true);
            // After a failure "more" stays visible and page is unchanged, so a tap retries the
            // same page.
            more.setVisibility(View.VISIBLE);
            AssetUi.error(this, error);
        }, this::finish);
    }

    private void event(AssetEvent event) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setBackgroundColor(0xffffffff);
        // Only the first row of the timeline gets true, the case where no marker has been drawn
        // yet.
        AssetTimelineMarker marker = new AssetTimelineMarker(this, lastMarker == null);
        row.addView(marker, new LinearLayout.LayoutParams(AssetUi.dp(this, 32), LinearLayout.LayoutParams.MATCH_PARENT));
        lastMarker = marker;
        LinearLayout text = new LinearLayout(this);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setPadding(0, 0, AssetUi.dp(this, 12), AssetUi.dp(this, 12));
        // Zero width with weight 1 lets the text fill whatever the 32dp marker leaves.
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        TextView title = AssetUi.text(text, getString(AssetUi.actionLabel(event.action == null ? "" : event.action)), true);
        title.setPadding(0, AssetUi.dp(this, 2), 0, 0);
        List<String> lines = new ArrayList<>();
        // createdAt is read as epoch milliseconds and shown in the device's default locale and
        // time zone.
        lines.add(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(event.createdAt)));
        line(lines, getString(R.string.asset_department), event.departmentName);
        line(lines, getString(R.string.asset_person), event.personName);
        line(lines, getString(R.string.asset_location), event.location);
        line(lines, getString(R.string.io_label_operator), event.operator);
        TextView detail = AssetUi.text(text, String.join("\n", lines), false);
        detail.setTextSize(13);
        detail.setTextColor(0xff697782);
        detail.setPadding(0, 0, 0, 0);
        history.addView(row, new LinearLayout.LayoutParams(-1, -2));
    }

    private static void line(List<String> lines, String label, String value) {
        // Null or blank values add no line; others are trimmed.
        if (value != null && !value.trim().isEmpty()) lines.add(label + ": " + value.trim());
    }

    @Override
    protected void onDestroy() {
        // Makes every pending callback's generation stale before the tasks are closed.
        generation++;
        if (tasks != null) tasks.close();
        super.onDestroy();
    }
}
