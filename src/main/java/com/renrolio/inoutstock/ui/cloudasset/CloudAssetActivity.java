/*
 * Drives the asset request and document screens against the cloud API. ready() checks the view
 * permission and any journaled card edit, then opens one document, the paged document list, or the
 * paged card list used for picking. Picked cards are collected by id in picked. confirmSelection
 * re-reads them to find the operations they all allow, and request() turns them into a request
 * document that is posted through mutate() before the created document opens. Each screen clears
 * body and rebuilds its views, passing its network work and the code that renders the result to
 * load(). Card edits are PUTs that saveCard journals under CARD_EDIT; the next ready() offers them
 * for recovery.
 */
package com.renrolio.inoutstock.ui.cloudasset;

import android.app.DatePickerDialog;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.sync.net.AssetCloudApi;
import com.renrolio.library.util.MessageEvent;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Asset requests and documents. Without extras it is the request screen: pick assets, choose an
 * operation all of them allow, fill in the targets and create the request document. With
 * asset_documents it lists the documents; asset_document_id opens one document directly. A
 * document offers the actions the server allows for it.
 */
public final class CloudAssetActivity extends CloudAssetScreen {
    /** Operations a request document can carry, in the order they are offered. */
    private static final List<String> KINDS = Arrays.asList("issue", "return", "borrow", "loan_return",
            "extend", "transfer", "repair_open", "repair_close", "retire", "lost");
    /** Journal slot of an unconfirmed card edit, which is a PUT and so outside mutate(). */
    private static final String CARD_EDIT = "card_edit_pending";

    /**
     * Selected card ids mapped to their row labels. Insertion order is kept, so cards are re-read,
     * listed and sent as lines in the order they were picked; picking an id again keeps its first
     * position.
     */
    private final Map<Long, String> picked = new LinkedHashMap<>();
    /**
     * Page of the card list and page of the document list, both 1-based; each list is rebuilt for
     * its current page.
     */
    private int page = 1;
    private int documentPage = 1;
    /**
     * Search text for the card list; it survives rebuilds of requests() until the next search.
     */
    private String keyword = "";
    /**
     * True only while the card picking list is shown. documents(), document() and the result of
     * confirmSelection set it back to false, so scans are ignored on the other screens.
     */
    private boolean picking;
    /**
     * The scan field, count text and the continue and clear buttons are recreated by every
     * requests() call and then reused by showSelection() and onScan.
     */
    private EditText code;
    private TextView count;
    private Button[] selection;

    @Override protected int title() {
        // The same activity serves both menu entries; the extra only chooses the title, and
        // ready() reads it again to choose the screen.
        return getIntent().getBooleanExtra("asset_documents", false) ? R.string.ac_documents
                : R.string.menu_asset_requests;
    }

    @Override protected void ready() {
        // Without view permission nothing is loaded at all, not even the pending card edit.
        if (!has("asset.view")) { message.setText(R.string.permission_denied); return; }
        // An unconfirmed card edit is offered for retry or discard before anything else.
        load(() -> journal.read(CARD_EDIT), pending -> {
            // A pending card edit wins over every extra, so a document id given in the intent is
            // only opened after that edit is retried or discarded.
            if (pending != null) { cardRecovery(pending); return; }
            // A missing extra reads as 0, so only a positive id opens a document directly; it
            // takes precedence over asset_documents.
            long document = getIntent().getLongExtra("asset_document_id", 0);
            if (document > 0) document(document);
            else if (getIntent().getBooleanExtra("asset_documents", false)) documents();
            else requests();
        });
    }

    /** A recovered request or action opens the document it created or changed. */
    @Override protected void recovered(JsonObject pending, JsonObject result) {
        // Only posts to documents, or to a numbered document's actions path, created or changed a
        // document whose id the result carries; any other recovered path restarts the normal entry
        // through ready().
        String path = str(pending, "path");
        if (path.equals("documents") || path.matches("documents/[0-9]+/actions")) {
            // The pending body and the server result go to AssetWireContract.confirmedWrite before
            // the result's id is used to open the document.
            AssetWireContract.confirmedWrite(path, pending.getAsJsonObject("body"), result);
            document(result.get("id").getAsLong());
        } else ready();
    }

    // ---- documents ----

    private void documents() {
        // Leaving the picking screen here stops hardware scans from adding cards behind the
        // document list.
        clear(); picking = false;
        load(() -> api.get("documents?page=" + documentPage), root -> {
            // An empty page shows the empty text, but the page line and the refresh button are
            // still added.
            JsonArray items = array(root, "items");
            if (items.size() == 0) text(getString(R.string.ac_empty));
            for (JsonElement element : items) {
                JsonObject document = element.getAsJsonObject();
                button(body, str(document, "documentNo") + " · " + getString(kind(str(document, "kind")))
                        + "\n" + getString(status(str(document, "status"))), () -> document(document.get("id").getAsLong()));
            }
            // With total 61, page 1 shows next because 30 < 61, and page 2 also shows next because
            // 60 < 61. Page 3 shows only previous, because 90 is not below 61.
            long total = root.get("total").getAsLong();
            text(getString(R.string.ac_page, documentPage, total));
            if (documentPage > 1) button(body, R.string.ac_previous, () -> { documentPage--; documents(); });
            // Pages hold 30 documents; the long product cannot overflow.
            if (documentPage * 30L < total) button(body, R.string.ac_next, () -> { documentPage++; documents(); });
            button(body, R.string.ac_refresh, this::documents);
        });
    }

    private void document(long id) {
        // Opening a document always starts from a fresh read, so the version and allowed actions
        // come from the server and not from the list row.
        clear(); picking = false;
        load(() -> api.get("documents/" + id), root -> {
            JsonObject document = root.getAsJsonObject("document");
            // The version is checked before any action button exists, because act() sends this
            // version back with every action.
            AssetWireContract.positiveLong(document, "version");
            // References are optional. A missing or non-object value becomes an empty object, so
            // the department, person and place rows below are simply skipped.
            JsonObject references = root.has("references") && root.get("references").isJsonObject()
                    ? root.getAsJsonObject("references") : new JsonObject();
            text(str(document, "documentNo") + " · " + getString(kind(str(document, "kind"))));
            text(getString(R.string.ac_select, getString(R.string.ac_status), getString(status(str(document, "status")))));
            line(R.string.ac_department, str(references, "departmentName"));
            line(R.string.asset_person, str(references, "employeeName"));
            line(R.string.ac_place, str(references, "placeName"));
            line(R.string.am_due, time(str(document, "dueAt")));
            line(R.string.asset_online_remark, str(document, "remark"));
            line(R.string.ac_reason, str(document, "cancelReason"));
            for (JsonElement element : array(root, "lines")) {
                JsonObject line = element.getAsJsonObject();
                text(str(line, "assetNo") + " · " + str(line, "name"));
            }
            // Only the actions that AssetCloudContract.documentActions extracts from the response
            // get buttons, each labelled through actionLabel().
            for (String action : AssetCloudContract.documentActions(root)) {
                button(body, getString(actionLabel(action)), () -> act(document, action));
            }
            button(body, R.string.ac_refresh, () -> document(id));
            button(body, R.string.ac_documents, this::documents);
        });
    }

    private void line(int label, String value) {
        // Empty values add no row, so a document without a due time, remark or reason shows none
        // of those lines.
        if (!value.isEmpty()) text(getString(R.string.ac_select, getString(label), value));
    }

    /** Shows an ISO time in local time; text that does not parse is shown as it is. */
    private String time(String value) {
        // An empty value yields empty text, so line() then drops the due row.
        if (value.isEmpty()) return "";
        try {
            // The instant is shown in the device's zone at minute precision. Any RuntimeException
            // from parsing or formatting falls back to the raw text instead of failing the screen.
            return AssetWireContract.instant(value).atZone(ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
        } catch (RuntimeException ignored) {
            return value;
        }
    }

    /**
     * Builds one action command for this document. The command carries the action name and the
     * version read by document(), so the server can match it against the document's current
     * version.
     */
    private void act(JsonObject document, String action) {
        long id = document.get("id").getAsLong();
        String path = "documents/" + id + "/actions";
        JsonObject request = command();
        request.addProperty("action", action);
        request.addProperty("version", document.get("version").getAsLong());
        // Editing collects new targets on its own screen, which adds them to this same request
        // before sending.
        if ("edit".equals(action)) { edit(document, path, request); return; }
        // Reject and cancel first ask for a reason on a separate screen; every other action only
        // needs a confirmation.
        if ("reject".equals(action) || "cancel".equals(action)) {
            clear();
            text(str(document, "documentNo") + " · " + getString(actionLabel(action)));
            EditText reason = field(R.string.ac_reason, 500);
            button(body, actionLabel(action), () -> {
                // The reason goes under cancelReason for cancel and under note for reject.
                // Pressing the button again overwrites the same key instead of adding a second
                // one.
                request.addProperty("cancel".equals(action) ? "cancelReason" : "note", reason.getText().toString().trim());
                confirm(actionLabel(action), () -> send(path, request));
            });
            button(body, R.string.ac_back, () -> document(id));
            return;
        }
        confirm(actionLabel(action), () -> send(path, request));
    }

    /** The server must confirm the action; a reversal opens the new reversal document. */
    private void send(String path, JsonObject request) {
        // After the response passes AssetWireContract.confirmedWrite, the document whose id it
        // returns is opened. For a reversal that is the new document; for other actions it is the
        // changed one.
        mutate(path, request, response -> {
            AssetWireContract.confirmedWrite(path, request, response);
            Toast.makeText(this, R.string.ac_saved, Toast.LENGTH_SHORT).show();
            document(response.get("id").getAsLong());
        });
    }

    /** Editing a draft changes its targets, due time and remark; the lines stay. */
    private void edit(JsonObject document, String path, JsonObject request) {
        clear();
        String kind = str(document, "kind");
        text(str(document, "documentNo") + " · " + getString(kind(kind)));
        // Target is given the document, so the draft's current target ids, due time and remark
        // prefill the fields.
        Target target = new Target(kind, document);
        button(body, R.string.ac_submit, () -> {
            // cards is null here, so put() skips the custody check and only enforces the due time
            // for borrow and extend.
            if (!target.put(request, null)) return;
            confirm(R.string.ac_edit_draft, () -> send(path, request));
        });
        button(body, R.string.ac_back, () -> document(document.get("id").getAsLong()));
    }

    // ---- requests ----

    private void requests() {
        // Rebuilding the picking screen keeps picked, keyword and page. It only recreates the
        // views, which is why scans and searches call it again after changing state.
        clear(); picking = true;
        count = text(getString(R.string.ac_selected_count, picked.size()));
        EditText search = field(R.string.ac_keyword, 256);
        search.setText(keyword);
        button(body, R.string.ac_search, () -> { keyword = search.getText().toString().trim(); page = 1; requests(); });
        code = field(R.string.ac_scan, 256);
        button(body, R.string.am_resolve, () -> scan(code.getText().toString().trim()));
        // The two buttons are kept so showSelection() can hide them while nothing is picked.
        selection = new Button[]{button(body, R.string.ac_continue, this::confirmSelection),
                button(body, R.string.ac_clear, () -> { picked.clear(); requests(); })};
        showSelection();
        // The keyword is URL-encoded into the query. The page size of 30 matches the next-page
        // test below.
        load(() -> api.get("cards?page=" + page + "&pageSize=30&keyword=" + AssetCloudApi.encode(keyword)), root -> {
            for (JsonElement element : array(root, "items")) cardRow(element.getAsJsonObject());
            long total = root.get("total").getAsLong();
            text(getString(R.string.ac_page, page, total));
            if (page > 1) button(body, R.string.ac_previous, () -> { page--; requests(); });
            if (page * 30L < total) button(body, R.string.ac_next, () -> { page++; requests(); });
        });
    }

    /** A card row toggles the card in the selection; a tick marks selected cards. */
    private void cardRow(JsonObject card) {
        long id = card.get("id").getAsLong();
        String label = str(card, "assetNo") + " · " + str(card, "name") + "\n" + getString(cardStatus(str(card, "status")));
        // A one-slot holder lets the click handler relabel the very button that this call creates.
        Button[] row = new Button[1];
        row[0] = button(body, (picked.containsKey(id) ? "✓ " : "") + label, () -> {
            // remove() returns null only when the id was not selected, so one tap adds it and the
            // next removes it. Either way the tick and the count update in place without reloading
            // the list.
            if (picked.remove(id) == null) picked.put(id, label);
            row[0].setText((picked.containsKey(id) ? "✓ " : "") + label);
            showSelection();
        });
    }

    /** The count, and the continue and clear buttons while any card is selected. */
    private void showSelection() {
        // Relies on count and selection from the current requests() build; it is only called after
        // both are set.
        count.setText(getString(R.string.ac_selected_count, picked.size()));
        for (Button button : selection) button.setVisibility(picked.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** A scan adds its single match to the selection. */
    private void scan(String value) {
        // Empty input and scans during a running load or outside the picking screen are dropped;
        // the busy check also keeps two scans from loading at once.
        if (value.isEmpty() || busy || !picking) return;
        load(() -> api.get("scan?code=" + AssetCloudApi.encode(value)), root -> {
            JsonArray items = array(root, "items");
            // Only an unambiguous single match is accepted. More than one item, or a server flag
            // saying more exist, asks the user to narrow the code.
            if (yes(root, "hasMore") || items.size() > 1) { message.setText(R.string.ac_more_matches); return; }
            if (items.size() == 0) { message.setText(R.string.asset_not_found); return; }
            JsonObject card = items.get(0).getAsJsonObject();
            // The scanned card is added to picked directly (a card already there stays where it
            // is) and the list is rebuilt so the count and ticks reflect it.
            picked.put(card.get("id").getAsLong(), str(card, "assetNo") + " · " + str(card, "name"));
            requests();
        });
    }

    /**
     * Every selected card is read again, so versions and allowed actions are current. Only the
     * operations all of them allow and the user may request are offered.
     */
    private void confirmSelection() {
        // The id list is copied before the background work so later taps cannot change what is
        // being read.
        List<Long> ids = new ArrayList<>(picked.keySet());
        load(() -> {
            JsonArray cards = new JsonArray();
            for (long id : ids) {
                JsonObject response = api.get("cards/" + id);
                // The card is copied so that adding allowedActions does not alter the response
                // object.
                JsonObject card = response.getAsJsonObject("card").deepCopy();
                // A card without allowedActions gets an empty array, which leaves no operation
                // common to the selection.
                card.add("allowedActions", response.has("allowedActions") ? response.get("allowedActions") : new JsonArray());
                cards.add(card);
            }
            // The re-read cards and the picked ids are handed to AssetWireContract.selectedCards
            // before any operation is offered.
            AssetWireContract.selectedCards(cards, ids);
            return cards;
        }, cards -> {
            clear(); picking = false;
            text(getString(R.string.ac_selected_count, cards.size()));
            for (JsonElement element : cards) {
                JsonObject card = element.getAsJsonObject();
                text(str(card, "assetNo") + " · " + str(card, "name") + " · " + getString(cardStatus(str(card, "status"))));
            }
            text(getString(R.string.ac_request_kind));
            List<String> common = AssetCloudContract.commonKinds(cards);
            int offered = 0;
            for (String kind : KINDS) {
                // A kind is offered when every card allows it and the user holds either the
                // general apply permission or the per-kind one, e.g. asset.borrow.apply for
                // borrow. The buttons follow the order of KINDS.
                if (!common.contains(kind) || !(has("asset.apply") || has("asset." + kind + ".apply"))) continue;
                offered++;
                button(body, kind(kind), () -> request(kind, cards));
            }
            // Editing a card is offered only for a single selected card that allows edit, and it
            // is counted so the empty text does not appear beside it.
            if (cards.size() == 1 && common.contains("edit")) {
                offered++;
                button(body, R.string.ac_edit_asset, () -> editCard(cards.get(0).getAsJsonObject()));
            }
            if (offered == 0) text(getString(R.string.ac_empty));
            button(body, R.string.ac_back, this::requests);
        });
    }

    private void request(String kind, JsonArray cards) {
        clear();
        text(getString(kind(kind)));
        // Target adds its fields to body now, so the custody, due and remark inputs appear above
        // any repair entries.
        Target target = new Target(kind, null);
        // Repair requests carry one repair entry per asset.
        List<EditText[]> repairs = new ArrayList<>();
        // One block of repair inputs is built per card, in the order of cards, so repairs.get(i)
        // belongs to cards.get(i).
        if (kind.startsWith("repair_")) {
            for (JsonElement element : cards) {
                JsonObject card = element.getAsJsonObject();
                text(str(card, "assetNo") + " · " + str(card, "name"));
                if ("repair_open".equals(kind)) {
                    // Each entry is a four-slot array of fault, supplier, notes and cost. An
                    // unused slot is null, and value() turns it into JSON null.
                    repairs.add(new EditText[]{field(R.string.am_fault, 1000), field(R.string.am_supplier, 128), null, null});
                } else {
                    EditText cost = field(R.string.am_cost, 20);
                    // The numeric keyboard helps entry, but the text is still parsed and checked
                    // when the request is submitted.
                    cost.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    repairs.add(new EditText[]{null, null, field(R.string.am_repair_notes, 1000), cost});
                }
            }
        }
        button(body, R.string.ac_submit, () -> {
            // A fresh command is built on each submit, so a submit that fails validation leaves
            // nothing behind for the next attempt.
            JsonObject request = command();
            request.addProperty("kind", kind);
            JsonArray lines = new JsonArray();
            // Every selected card becomes one line through AssetCloudContract.line, in selection
            // order.
            for (JsonElement element : cards) lines.add(AssetCloudContract.line(element.getAsJsonObject()));
            request.add("lines", lines);
            // Target checks run before the repair entries, so a missing custodian or due time is
            // reported first.
            if (!target.put(request, cards)) return;
            if (!repairs.isEmpty()) {
                JsonArray entries = new JsonArray();
                // For a repair_close with cost "12.50" the entry carries the number 12.50, while
                // text such as "12,5" throws NumberFormatException. That shows the invalid message
                // and sends nothing.
                for (int i = 0; i < cards.size(); i++) {
                    EditText[] inputs = repairs.get(i);
                    JsonObject entry = new JsonObject();
                    entry.addProperty("assetId", cards.get(i).getAsJsonObject().get("id").getAsLong());
                    entry.add("faultDescription", value(inputs[0]));
                    entry.add("supplierName", value(inputs[1]));
                    entry.add("completionNotes", value(inputs[2]));
                    try {
                        // The cost is sent as a number; blank means no cost.
                        entry.add("cost", value(inputs[3]).isJsonNull() ? JsonNull.INSTANCE
                                : new JsonPrimitive(new BigDecimal(value(inputs[3]).getAsString())));
                    } catch (NumberFormatException invalid) {
                        message.setText(R.string.am_invalid); return;
                    }
                    // An opening repair needs a fault description for every asset; the supplier
                    // may be blank.
                    if ("repair_open".equals(kind) && entry.get("faultDescription").isJsonNull()) {
                        message.setText(R.string.ac_required_fields); return;
                    }
                    entries.add(entry);
                }
                // The finished entries are passed to AssetWireContract.repairInformation together
                // with the cards before they are attached to the request.
                AssetWireContract.repairInformation(entries, cards);
                request.add("repairs", entries);
            }
            // A successful post is checked with AssetWireContract.confirmedWrite, then clears the
            // selection and opens the created document. A failed post leaves picked untouched.
            confirm(kind(kind), () -> mutate("documents", request, response -> {
                AssetWireContract.confirmedWrite("documents", request, response);
                picked.clear();
                Toast.makeText(this, R.string.ac_saved, Toast.LENGTH_SHORT).show();
                document(response.get("id").getAsLong());
            }));
        });
        // Going back re-reads the selected cards instead of reusing this screen's copy.
        button(body, R.string.ac_back, this::confirmSelection);
    }

    /** Blank or absent input is sent as JSON null. */
    private static JsonElement value(EditText input) {
        // A null input stands for a slot the repair kind does not use.
        String text = input == null ? "" : input.getText().toString().trim();
        return text.isEmpty() ? JsonNull.INSTANCE : new JsonPrimitive(text);
    }

    /** Custody targets, due time and remark of a request or of a draft being edited. */
    private final class Target {
        /**
         * The operation the targets belong to; it decides which inputs exist and what put()
         * requires.
         */
        private final String kind;
        private final Selection department;
        private final Selection employee;
        private final Selection place;
        private final EditText remark;
        /**
         * Due time as an ISO instant string, empty when none is set. It is filled from the draft
         * or the date picker.
         */
        private String due;

        Target(String kind, JsonObject document) {
            this.kind = kind;
            // Only issue, borrow and transfer get department, employee and place selections; for
            // other kinds the three stay null and put() sends nulls.
            boolean custody = "issue".equals(kind) || "borrow".equals(kind) || "transfer".equals(kind);
            department = custody ? new Selection("department", R.string.ac_department) : null;
            employee = custody ? new Selection("employee", R.string.asset_person) : null;
            place = custody ? new Selection("place", R.string.ac_place) : null;
            // A draft's existing target ids are carried into the selections, so an unchanged edit
            // sends the same ids back.
            if (document != null && custody) {
                keep(department, document, "targetDepartmentId");
                keep(employee, document, "targetEmployeeId");
                keep(place, document, "targetPlaceId");
            }
            // An edited draft keeps its due time even when its kind shows no picker.
            due = document == null ? "" : str(document, "dueAt");
            if ("borrow".equals(kind) || "extend".equals(kind)) {
                Button[] pick = new Button[1];
                pick[0] = button(body, dueLabel(), () -> {
                    // The picker opens on tomorrow's date.
                    LocalDate start = LocalDate.now().plusDays(1);
                    // DatePickerDialog months run from 0, hence the minus one here and the plus
                    // one in the callback. At UTC+8, the chosen day at 23:59 becomes an instant at
                    // 15:59Z on that same day.
                    new DatePickerDialog(CloudAssetActivity.this, (view, year, month, day) -> {
                        // The asset is due at the end of the chosen local day.
                        due = LocalDate.of(year, month + 1, day).atTime(23, 59)
                                .atZone(ZoneId.systemDefault()).toInstant().toString();
                        pick[0].setText(dueLabel());
                    }, start.getYear(), start.getMonthValue() - 1, start.getDayOfMonth()).show();
                });
            }
            // The remark field is added for every kind, and a draft's remark is prefilled.
            remark = field(R.string.asset_online_remark, 500);
            if (document != null) remark.setText(str(document, "remark"));
        }

        private void keep(Selection selection, JsonObject document, String key) {
            // Absent or null target ids leave the selection empty.
            if (!document.has(key) || document.get(key).isJsonNull()) return;
            selection.id = document.get(key).getAsLong();
            // Only the id is known here, so it is shown as "#id" until the user picks again.
            selection.view.setText(getString(R.string.ac_select, getString(selection.label), "#" + selection.id));
        }

        private String dueLabel() {
            // Shows the none text until a day is picked, and then the local form produced by
            // time().
            return getString(R.string.ac_select, getString(R.string.am_due), due.isEmpty() ? getString(R.string.ac_none) : time(due));
        }

        /**
         * Adds the targets to request. Returns false, with a message, when a custodian or due
         * time the operation needs is missing; cards null means an edited draft.
         */
        boolean put(JsonObject request, JsonArray cards) {
            // Custody is enforced only for custody kinds on new requests, and only when
            // AssetWireContract.needsCustody says the cards require it. Department and employee
            // are then both mandatory, while the place stays optional.
            if (department != null && cards != null && AssetWireContract.needsCustody(kind, cards)
                    && (department.id == null || employee.id == null)) {
                message.setText(R.string.ac_required_custody); return false;
            }
            // Borrow and extend cannot be sent without a due time, neither as new requests nor as
            // edited drafts.
            if (("borrow".equals(kind) || "extend".equals(kind)) && due.isEmpty()) {
                message.setText(R.string.ac_required_fields); return false;
            }
            // Unset targets are sent as explicit JSON nulls rather than left out, so all three
            // keys are always present.
            request.add("targetDepartmentId", department == null || department.id == null ? JsonNull.INSTANCE : new JsonPrimitive(department.id));
            request.add("targetEmployeeId", employee == null || employee.id == null ? JsonNull.INSTANCE : new JsonPrimitive(employee.id));
            request.add("targetPlaceId", place == null || place.id == null ? JsonNull.INSTANCE : new JsonPrimitive(place.id));
            // dueAt is left out when empty rather than sent as null.
            if (!due.isEmpty()) request.addProperty("dueAt", due);
            request.addProperty("remark", remark.getText().toString().trim());
            return true;
        }
    }

    // ---- card edit ----

    /** Name, serial number and custom fields of one card; the rest of the card is sent unchanged. */
    private void editCard(JsonObject card) {
        // The custom field definitions are loaded before the form is built, since CloudAssetFields
        // needs them together with the card's stored extJson.
        load(() -> api.fields(), fields -> {
            clear();
            text(str(card, "assetNo"));
            EditText name = field(R.string.asset_name, 128);
            name.setText(str(card, "name"));
            EditText serial = field(R.string.asset_serial_number, 128);
            serial.setText(str(card, "serialNo"));
            CloudAssetFields custom = new CloudAssetFields(this, body, fields, str(card, "extJson"));
            button(body, R.string.asset_save, () -> {
                String title = name.getText().toString().trim();
                // A blank name stops the save; a blank serial number is sent as empty text.
                if (title.isEmpty()) { message.setText(R.string.ac_required_fields); return; }
                JsonObject request = command();
                request.addProperty("version", card.get("version").getAsLong());
                request.addProperty("name", title);
                request.addProperty("serialNo", serial.getText().toString().trim());
                try {
                    // An IllegalArgumentException from the custom fields is shown with its own
                    // message, and nothing is sent.
                    request.addProperty("extJson", custom.value());
                } catch (IllegalArgumentException invalid) {
                    message.setText(invalid.getMessage()); return;
                }
                // These card values are copied only when present, so the PUT carries them as they
                // were read and the edit cannot change them.
                for (String key : new String[]{"categoryId", "brandId", "modelId", "purchaseDate"}) {
                    if (card.has(key)) request.add(key, card.get(key));
                }
                // The id and body are wrapped into one entry, which is the shape saveCard journals
                // and cardRecovery passes back for a retry.
                JsonObject entry = new JsonObject();
                entry.addProperty("id", card.get("id").getAsLong());
                entry.add("body", request);
                confirm(R.string.ac_edit_asset, () -> saveCard(entry));
            });
            button(body, R.string.ac_back, this::confirmSelection);
        });
    }

    /**
     * Journals the edit before the PUT and clears it once the server confirms or rejects it, as
     * mutate() does for posts.
     */
    private void saveCard(JsonObject entry) {
        // The journal is read and written inside the background part of load(), together with the
        // PUT.
        long id = entry.get("id").getAsLong();
        JsonObject request = entry.getAsJsonObject("body");
        load(() -> {
            JsonObject existing = journal.read(CARD_EDIT);
            // A different pending edit blocks this one. Retrying the same entry compares equal and
            // passes.
            if (existing != null && !existing.equals(entry)) throw new IllegalStateException(getString(R.string.ac_draft_recovery));
            // The entry is written before the PUT, so a failure in between still leaves it for
            // recovery.
            journal.write(CARD_EDIT, entry);
            try {
                JsonObject response = api.put("cards/" + id, request);
                AssetWireContract.confirmedWrite("cards/" + id, request, response);
                // The journal is cleared only after the response passes
                // AssetWireContract.confirmedWrite, or when the server rejects the edit. Any other
                // exception leaves the entry, and the next ready() offers it again.
                journal.write(CARD_EDIT, null);
                return response;
            } catch (AssetCloudApi.Rejected rejected) {
                journal.write(CARD_EDIT, null);
                throw rejected;
            }
        }, saved -> {
            Toast.makeText(this, R.string.ac_saved, Toast.LENGTH_SHORT).show();
            // A saved edit clears the selection and returns to the card list.
            picked.clear();
            requests();
        });
    }

    /**
     * The recovery screen shows only retry and discard, so the pending edit must be resolved
     * before any other screen opens.
     */
    private void cardRecovery(JsonObject pending) {
        clear();
        text(getString(R.string.ac_draft_recovery));
        button(body, R.string.ac_retry, () -> saveCard(pending));
        // Discarding asks for confirmation, clears the journal in the background and then restarts
        // through ready().
        button(body, R.string.ac_discard_draft, () -> confirm(R.string.ac_discard_draft,
                () -> load(() -> { journal.write(CARD_EDIT, null); return true; }, done -> ready())));
    }

    // ---- labels ----

    private static int kind(String kind) {
        // Also labels document kinds that are never offered as requests, such as reversal,
        // register, receipt and opening. Any other value shows the unknown label instead of
        // failing.
        switch (kind) {
            case "issue": return R.string.asset_issue;
            case "return": return R.string.asset_return;
            case "transfer": return R.string.asset_transfer;
            case "borrow": return R.string.ac_borrow;
            case "loan_return": return R.string.ac_loan_return;
            case "extend": return R.string.ac_extend;
            case "repair_open": return R.string.ac_repair_open;
            case "repair_close": return R.string.ac_repair_close;
            case "retire": return R.string.ac_retire;
            case "lost": return R.string.ac_lost;
            case "reversal": return R.string.ac_reversal;
            case "register": return R.string.asset_register;
            case "receipt": return R.string.asset_receipt;
            case "opening": return R.string.ac_opening_event;
            default: return R.string.ac_unknown;
        }
    }

    private static int actionLabel(String action) {
        switch (action) {
            case "edit": return R.string.ac_edit_draft;
            case "submit": return R.string.ac_submit;
            case "withdraw": return R.string.ac_withdraw;
            case "approve": return R.string.ac_approve;
            case "reject": return R.string.ac_reject;
            case "execute": return R.string.ac_execute;
            case "reverse": return R.string.ac_reverse;
            case "cancel": return R.string.ac_cancel_document;
            default: return R.string.ac_unknown;
        }
    }

    private static int status(String status) {
        switch (status) {
            case "draft": return R.string.ac_draft;
            case "pending_approval": return R.string.ac_pending_approval;
            case "ready": return R.string.ac_ready;
            case "posted": return R.string.ac_posted;
            case "rejected": return R.string.ac_rejected;
            case "cancelled": return R.string.ac_cancelled;
            case "withdrawn": return R.string.ac_withdrawn;
            case "reversed": return R.string.ac_reversed;
            default: return R.string.ac_unknown;
        }
    }

    /**
     * Retired and disposed cards share one label; unknown statuses show the unknown label.
     */
    private static int cardStatus(String status) {
        switch (status) {
            case "in_stock": return R.string.asset_stocked;
            case "in_use": return R.string.asset_in_use;
            case "in_repair": return R.string.ac_in_repair;
            case "lost": return R.string.ac_lost;
            case "retired":
            case "disposed": return R.string.ac_retired;
            default: return R.string.ac_unknown;
        }
    }

    // ---- scanner ----

    @Override protected void onStart() { super.onStart(); EventBus.getDefault().register(this); }
    /**
     * Registration lasts only from start to stop, so scans arriving while the screen is hidden are
     * not delivered.
     */
    @Override protected void onStop() { EventBus.getDefault().unregister(this); super.onStop(); }

    /** Scans count only while assets are being picked and no dialog holds the focus. */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScan(MessageEvent event) {
        // An event is used only when its message code is 17 and it carries an object. It must also
        // arrive on the picking screen while this window has focus, so open dialogs block it.
        if (picking && hasWindowFocus() && event.getMsgCode() == 17 && event.getEventObj() != null) {
            String value = String.valueOf(event.getEventObj()).trim();
            // The scanned text is mirrored into the scan field before the same lookup that the
            // resolve button runs.
            if (code != null) code.setText(value);
            scan(value);
        }
    }
}
