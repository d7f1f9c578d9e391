/*
 * Gives the asset screens online access through a cloud API: card lookup, ledger pages, code
 * scans, summaries, master-data pages, custom fields and event history, with JSON mapped into the
 * app's model objects. Raw card JSON, display names, parties, allowed actions and the last
 * document result are kept in bounded least-recently-used maps, and the cached getters answer from
 * them without network access. Every network call runs through work, which refuses the main
 * thread, lets one call run at a time and checks the session before and after. Writes are
 * journaled as a single pending record before any request, and perform replays that record step by
 * step, so an interrupted write can be retried, withdrawn or discarded.
 */
package com.renrolio.inoutstock.ui.asset;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renrolio.inoutstock.data.model.AssetCard;
import com.renrolio.inoutstock.data.model.AssetCategory;
import com.renrolio.inoutstock.data.model.AssetEvent;
import com.renrolio.inoutstock.data.model.AssetParty;
import com.renrolio.inoutstock.data.model.CustomField;
import com.renrolio.inoutstock.data.repo.AssetLedgerFilter;
import com.renrolio.inoutstock.sync.net.AssetCloudApi;
import com.renrolio.inoutstock.ui.cloudasset.CloudAssetJournal;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Online asset client backed by the cloud API, with a journal for unconfirmed operations. */
final class AssetOnlineData {
    /**
     * Journal key for the one pending-operation slot, so at most one unconfirmed write can exist
     * at a time.
     */
    private static final String PREF_CORE_PENDING = "core_pending";
    private static final String TARGET_PLACE = "place";
    /**
     * Target value stamped onto every custom field built by customFields.
     */
    private static final int TARGET_ASSET = 3;
    /**
     * Type codes used when the server sends a type name; a numeric type string is parsed and used
     * as is.
     */
    private static final int FIELD_TEXT = 1;
    private static final int FIELD_NUMBER = 2;
    private static final int FIELD_DATE = 3;
    private static final int FIELD_BOOL = 4;
    private static final int FIELD_OPTIONS = 5;

    private final AssetOnlineSession session;
    private final CloudAssetJournal journal;
    /**
     * Raw card JSON by id; placeId and version are later read from here, so callers that need
     * fresh values call find first.
     */
    private final Map<Long, JsonObject> cards = bounded(100);
    /**
     * Display names keyed by key(type, id), filled by find, list, categories and party.
     */
    private final Map<String, String> names = bounded(600);
    private final Map<String, AssetParty> parties = bounded(300);
    /**
     * Allowed actions per card, as returned by the latest find for that card.
     */
    private final Map<Long, List<String>> actions = bounded(30);
    /**
     * Last document result per card, filled by finishDocument and read by lastDocument.
     */
    private final Map<Long, AssetData.WriteResult> documents = bounded(30);
    /**
     * Replaced as a whole by prepare; empty until prepare succeeds, so permitted returns false
     * before that.
     */
    private volatile Set<String> permissions = Collections.emptySet();

    AssetOnlineData(Context context) {
        session = new AssetOnlineSession(context);
        journal = new CloudAssetJournal(context);
    }

    /**
     * The third constructor argument makes iteration follow access order, so each get or put moves
     * the entry to the end, and removeEldestEntry drops the least recently used entry once size
     * exceeds the limit; with limit 100, inserting a 101st card evicts the card touched longest
     * ago. Because a get also reorders entries, reads change the map too, and the cached getters
     * read outside work's lock, so the map is wrapped as synchronized.
     */
    static <K, V> Map<K, V> bounded(int limit) {
        return Collections.synchronizedMap(new LinkedHashMap<K, V>(16, .75F, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > limit;
            }
        });
    }

    /**
     * True only while the session reports itself current; the cached getters return empty results
     * otherwise.
     */
    boolean current() { return session.current(); }

    /**
     * The method is synchronized, so network calls run one at a time; nested calls such as act
     * calling find re-enter the same monitor. requireCurrent runs again after the call, so a
     * result fetched while the session changed is not returned. Runtime exceptions pass through
     * unchanged, and checked ones are wrapped in IllegalStateException with the same message.
     */
    private synchronized <T> T work(Call<T> call) {
        if (Looper.myLooper() == Looper.getMainLooper()) throw new IllegalStateException("Asset network requires a worker");
        try {
            session.requireCurrent();
            T result = call.run();
            session.requireCurrent();
            return result;
        } catch (RuntimeException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new IllegalStateException(exception.getMessage(), exception);
        }
    }

    private static String string(JsonObject object, String field) { return AssetOnlineSession.string(object, field); }
    private static long number(JsonObject object, String field) { return AssetOnlineSession.number(object, field); }
    private static JsonArray array(JsonObject object, String field) { return AssetOnlineSession.array(object, field); }

    /**
     * Maps "employee" to "person", so parties paged as employees share keys with names stored as
     * "person" by find and list; key("employee", 7) gives "person:7".
     */
    static String key(String type, long id) {
        return ("employee".equals(type) ? "person" : type) + ":" + id;
    }

    /**
     * Ids of zero or below and empty names are skipped, so a missing reference never overwrites a
     * known name.
     */
    private void name(String type, long id, String name) {
        if (id > 0 && name != null && !name.isEmpty()) names.put(key(type, id), name);
    }

    /**
     * An empty value gives 0. A value ending in Z or in a ±hh:mm offset is parsed as is; otherwise
     * Z is appended, so an offset-free timestamp is read as UTC. If that parse still fails, the
     * first ten characters are read as an ISO date at UTC midnight.
     */
    private static long time(String value) {
        if (value.isEmpty()) return 0;
        try {
            Instant instant = Instant.parse(value.endsWith("Z") || value.matches(".*[+-]\\d\\d:\\d\\d$")
                    ? value : value + "Z");
            return instant.toEpochMilli();
        } catch (DateTimeParseException exception) {
            return LocalDate.parse(value.substring(0, 10)).atStartOfDay(ZoneOffset.UTC)
                    .toInstant().toEpochMilli();
        }
    }

    /**
     * Pure mapping with no cache access: employeeId becomes personId, purchaseDate keeps only its
     * first ten characters, warehouse is always empty, and location comes from placeName.
     */
    static AssetCard mapCard(JsonObject source) {
        AssetCard card = new AssetCard();
        card.id = number(source, "id");
        card.assetNo = string(source, "assetNo");
        card.assetNoKey = string(source, "assetNoKey");
        card.name = string(source, "name");
        card.qrCode = string(source, "qrCode");
        card.serialNo = string(source, "serialNo");
        card.status = string(source, "status");
        card.categoryId = number(source, "categoryId");
        card.departmentId = number(source, "departmentId");
        card.personId = number(source, "employeeId");
        card.extJson = string(source, "extJson");
        card.purchaseDate = string(source, "purchaseDate");
        if (card.purchaseDate.length() > 10) card.purchaseDate = card.purchaseDate.substring(0, 10);
        card.createdAt = time(string(source, "createdAt"));
        card.updatedAt = time(string(source, "updatedAt"));
        card.warehouse = "";
        card.location = string(source, "placeName");
        return card;
    }

    /**
     * Caches a deep copy, so later changes to the response object cannot alter the cached card.
     * When placeName is absent, location falls back to the cached place name, which find and list
     * store before calling this.
     */
    private AssetCard card(JsonObject source) {
        cards.put(number(source, "id"), source.deepCopy());
        AssetCard card = mapCard(source);
        if (card.location.isEmpty()) {
            card.location = names.getOrDefault(key("place", number(source, "placeId")), "");
        }
        return card;
    }

    /**
     * Loads permissions and departments in one lookups request; the departments are registered as
     * parties and names of type "department".
     */
    void prepare() {
        work(() -> {
            JsonObject lookups = session.api.get("lookups");
            Set<String> capabilities = new HashSet<>();
            for (JsonElement value : array(lookups, "permissions")) {
                capabilities.add(value.getAsString());
            }
            permissions = Collections.unmodifiableSet(capabilities);
            for (JsonElement value : array(lookups, "departments")) {
                party(value.getAsJsonObject(), "department");
            }
            return null;
        });
    }

    /**
     * Returns false for a stale session even when the permission set still contains the value.
     */
    boolean permitted(String permission) {
        return current() && permissions.contains(permission);
    }

    String categoryName(long id) { return current() ? names.getOrDefault(key("category", id), "") : ""; }
    String partyName(String type, long id) { return current() ? names.getOrDefault(key(type, id), "") : ""; }
    /**
     * Online party keys need a type, so the id-only overloads always throw.
     */
    String partyName(long id) { throw new IllegalArgumentException("Online party lookup requires department/person type"); }
    AssetParty findParty(long id) { throw new IllegalArgumentException("Online party lookup requires department/person type"); }
    AssetParty findParty(String type, long id) { return current() ? parties.get(key(type, id)) : null; }
    /**
     * Returns 0 when the card is not cached or the session is not current.
     */
    long placeId(long cardId) { JsonObject card = current() ? cards.get(cardId) : null; return card == null ? 0 : number(card, "placeId"); }
    List<String> allowedActions(long cardId) { return current() ? actions.getOrDefault(cardId, Collections.emptyList()) : Collections.emptyList(); }

    /**
     * Names are stored before card(data) runs, so the place-name fallback there can already use
     * them. A response without references uses an empty object, and name() ignores the empty
     * values it yields. The allowed actions stored here are what act checks.
     */
    AssetCard find(long cardId) {
        return work(() -> {
            JsonObject response = session.api.get("cards/" + cardId);
            JsonObject data = response.getAsJsonObject("card");
            JsonObject references = response.has("references") ? response.getAsJsonObject("references")
                    : new JsonObject();
            name("category", number(data, "categoryId"), string(references, "categoryName"));
            name("department", number(data, "departmentId"), string(references, "departmentName"));
            name("person", number(data, "employeeId"), string(references, "employeeName"));
            name("place", number(data, "placeId"), string(references, "placeName"));
            actions.put(cardId, returnedActions(response));
            return card(data);
        });
    }

    /**
     * Returns an unmodifiable list, so callers of allowedActions cannot alter the cached entry.
     */
    static List<String> returnedActions(JsonObject response) {
        List<String> values = new ArrayList<>();
        for (JsonElement value : array(response, "allowedActions")) values.add(value.getAsString());
        return Collections.unmodifiableList(values);
    }

    /**
     * Slot 0 is the total over every state, slot 1 the in_stock count and slot 2 the in_use count;
     * states in_stock 5, in_use 3 and another 2 give {10, 5, 3}. Math.toIntExact throws
     * ArithmeticException for a count outside int range, and a repeated status overwrites its
     * earlier slot.
     */
    int[] summary() {
        return work(() -> {
            JsonObject response = session.api.get("summary");
            int[] value = new int[3];
            for (JsonElement item : array(response, "states")) {
                JsonObject source = item.getAsJsonObject();
                int count = Math.toIntExact(number(source, "count"));
                value[0] += count;
                if ("in_stock".equals(string(source, "status"))) value[1] = count;
                if ("in_use".equals(string(source, "status"))) value[2] = count;
            }
            return value;
        });
    }

    /**
     * Page must be at least 1 and pageSize between 1 and 100. Keyword, status, dimension and value
     * are URL-encoded, while since and until are appended as numbers. categoryId is sent only when
     * positive, so page 2 with size 20 and categoryId 0 produces no categoryId parameter.
     */
    static String ledgerQuery(
            String keyword, int page, int pageSize, String status, long categoryId,
            AssetLedgerFilter filter) {
        if (page < 1 || pageSize < 1 || pageSize > 100) throw new IllegalArgumentException("Invalid asset page");
        return "mobile/ledger?keyword=" + AssetCloudApi.encode(keyword) + "&page=" + page
                + "&pageSize=" + pageSize + "&status=" + AssetCloudApi.encode(status)
                + (categoryId > 0 ? "&categoryId=" + categoryId : "")
                + "&dimension=" + AssetCloudApi.encode(filter.dimension)
                + "&value=" + AssetCloudApi.encode(filter.value)
                + "&since=" + filter.since + "&until=" + filter.until;
    }

    /**
     * Same ledger request with an empty action filter.
     */
    List<AssetCard> list(
            String keyword, int page, int pageSize, String status, long categoryId,
            AssetLedgerFilter filter) {
        return list(keyword, page, pageSize, status, categoryId, filter, "");
    }

    /**
     * References are indexed by assetId, so each item picks up the names for its own card. An item
     * without a reference is still mapped, and its location then falls back to the names cache.
     */
    List<AssetCard> list(
            String keyword, int page, int pageSize, String status, long categoryId,
            AssetLedgerFilter filter, String action) {
        return work(() -> {
            JsonObject response = session.api.get(ledgerQuery(keyword, page, pageSize, status,
                    categoryId, filter) + "&action=" + AssetCloudApi.encode(action));
            Map<Long, JsonObject> references = new HashMap<>();
            for (JsonElement value : array(response, "references")) {
                JsonObject reference = value.getAsJsonObject();
                references.put(number(reference, "assetId"), reference);
            }
            List<AssetCard> values = new ArrayList<>();
            for (JsonElement value : array(response, "items")) {
                JsonObject item = value.getAsJsonObject();
                JsonObject reference = references.get(number(item, "id"));
                if (reference != null) {
                    name("category", number(item, "categoryId"), string(reference, "categoryName"));
                    name("department", number(item, "departmentId"), string(reference, "departmentName"));
                    name("person", number(item, "employeeId"), string(reference, "employeeName"));
                    name("place", number(item, "placeId"), string(reference, "placeName"));
                }
                values.add(card(item));
            }
            return values;
        });
    }

    /**
     * When the server reports more matches than it returned, the scan fails with
     * IllegalArgumentException instead of giving a partial list.
     */
    List<AssetCard> scan(String code) {
        return work(() -> {
            JsonObject response = session.api.get("scan?code=" + AssetCloudApi.encode(code));
            if (AssetOnlineSession.flag(response, "hasMore", false)) {
                throw new IllegalArgumentException("More than 20 matches; search by asset number");
            }
            List<AssetCard> values = new ArrayList<>();
            for (JsonElement value : array(response, "items")) values.add(card(value.getAsJsonObject()));
            return values;
        });
    }

    /**
     * Reads the type from "type", or from "fieldType" when that is empty. Known names map to the
     * codes above and an empty type means text; any other value goes through Integer.parseInt, so
     * a non-numeric name throws NumberFormatException, which work passes on unchanged. required
     * counts only "true" or "1", and missing options become "[]".
     */
    List<CustomField> customFields() {
        return work(() -> {
            List<CustomField> result = new ArrayList<>();
            for (JsonElement value : session.api.fields()) {
                JsonObject source = value.getAsJsonObject();
                CustomField field = new CustomField();
                field.setId(number(source, "id"));
                field.setTarget(TARGET_ASSET);
                field.setFieldKey(string(source, "fieldKey"));
                // The label is read from "fieldName" when "label" is empty.
                field.setLabel(string(source, string(source, "label").isEmpty() ? "fieldName" : "label"));
                String styleValue = string(source, "type");
                if (styleValue.isEmpty()) styleValue = string(source, "fieldType");
                int style;
                switch (styleValue) {
                    case "text": style = FIELD_TEXT; break;
                    case "number": style = FIELD_NUMBER; break;
                    case "bool":
                    case "boolean": style = FIELD_BOOL; break;
                    case "date": style = FIELD_DATE; break;
                    case "select": style = FIELD_OPTIONS; break;
                    default: style = styleValue.isEmpty() ? FIELD_TEXT : Integer.parseInt(styleValue);
                }
                field.setType(style);
                String requiredValue = string(source, "required");
                field.setRequired("true".equals(requiredValue) || "1".equals(requiredValue) ? 1 : 0);
                String options = string(source, "optionsJson");
                field.setOptionsJson(options.isEmpty() ? "[]" : options);
                result.add(field);
            }
            return result;
        });
    }

    /**
     * Names are cached for every returned item, disabled ones too, but only items whose enabled
     * flag is true, or absent, are returned.
     */
    List<AssetCategory> categories(String keyword, int page) {
        return work(() -> {
            List<AssetCategory> result = new ArrayList<>();
            for (JsonElement value : array(session.api.get("ui/masters?kind=category&pageSize=30"
                    + "&enabledOnly=true&page=" + page + "&keyword="
                    + AssetCloudApi.encode(keyword)), "items")) {
                JsonObject source = value.getAsJsonObject();
                AssetCategory category = new AssetCategory();
                category.id = number(source, "id");
                category.name = string(source, "name");
                name("category", category.id, category.name);
                if (AssetOnlineSession.flag(source, "enabled", true)) result.add(category);
            }
            return result;
        });
    }

    /**
     * Registers the party both in parties and in names under the same typed key, which findParty
     * and partyName later read.
     */
    private AssetParty party(JsonObject source, String type) {
        AssetParty party = new AssetParty();
        party.id = number(source, "id");
        party.name = string(source, "name");
        party.type = type;
        party.departmentId = number(source, "departmentId");
        parties.put(key(type, party.id), party);
        name(type, party.id, party.name);
        return party;
    }

    /**
     * Departments use their own endpoint without a department filter; any other type pages
     * employee masters, filtered by departmentId only when it is positive. Every item is cached,
     * but only items whose enabled and status flags are both true (absent counts as true) are
     * returned.
     */
    List<AssetParty> partyPage(String type, String keyword, long departmentId, int page) {
        return work(() -> {
            List<AssetParty> result = new ArrayList<>();
            String url = "department".equals(type)
                    ? "departments?pageSize=30&page=" + page + "&keyword="
                    + AssetCloudApi.encode(keyword)
                    : "ui/masters?kind=employee&pageSize=30&enabledOnly=true&page=" + page
                    + "&keyword=" + AssetCloudApi.encode(keyword)
                    + (departmentId > 0 ? "&departmentId=" + departmentId : "");
            for (JsonElement value : array(session.api.get(url), "items")) {
                JsonObject source = value.getAsJsonObject();
                AssetParty party = party(source, type);
                if (AssetOnlineSession.flag(source, "enabled", true)
                        && AssetOnlineSession.flag(source, "status", true)) {
                    result.add(party);
                }
            }
            return result;
        });
    }

    /**
     * Places are stored with type "place", the same key prefix card() uses for its location
     * fallback.
     */
    List<AssetParty> places(String keyword, int page) {
        return work(() -> {
            List<AssetParty> result = new ArrayList<>();
            for (JsonElement value : array(session.api.get("ui/masters?kind=place&pageSize=30"
                    + "&enabledOnly=true&page=" + page + "&keyword="
                    + AssetCloudApi.encode(keyword)), "items")) {
                JsonObject source = value.getAsJsonObject();
                AssetParty place = party(source, TARGET_PLACE);
                if (AssetOnlineSession.flag(source, "enabled", true)) result.add(place);
            }
            return result;
        });
    }

    /**
     * Department, person, place and operator names come from the event's top-level fields.
     */
    private AssetEvent event(JsonObject source) {
        AssetEvent event = new AssetEvent();
        event.id = number(source, "id");
        event.assetId = number(source, "assetId");
        event.action = string(source, "action");
        event.createdAt = time(string(source, "createdAt"));
        String payload = string(source, "afterJson");
        JsonObject data = payload.isEmpty() ? new JsonObject() : JsonParser.parseString(payload).getAsJsonObject();
        event.departmentName = string(source, "departmentName");
        event.personName = string(source, "personName");
        event.location = string(source, "placeName");
        event.operator = string(source, "operatorName");
        return event;
    }

    List<AssetEvent> events(long assetId, int page, int pageSize) {
        return work(() -> {
            List<AssetEvent> result = new ArrayList<>();
            for (JsonElement value : array(session.api.get("mobile/cards/" + assetId
                    + "/events?page=" + page + "&pageSize=" + pageSize), "items")) {
                result.add(event(value.getAsJsonObject()));
            }
            return result;
        });
    }

    /**
     * Writes an explicit JSON null for ids of zero or below, so the server receives a cleared
     * reference and not a missing field.
     */
    private static void ref(JsonObject object, String field, long id) {
        if (id > 0) object.addProperty(field, id); else object.add(field, JsonNull.INSTANCE);
    }

    /**
     * A place id of 0 is sent as a null placeId.
     */
    AssetCard create(AssetCard asset, boolean toStock, String operationKey) {
        return create(asset, toStock, 0, operationKey);
    }

    /**
     * With toStock true, openingInUse is false and the department and employee are sent as null
     * whatever the card holds. purchaseDate is added only when non-empty, and the operation key
     * travels inside the payload as well as in the journal record.
     */
    static JsonObject registrationPayload(
            AssetCard asset, boolean toStock, long placeId, String operationKey) {
        JsonObject payload = new JsonObject();
        payload.addProperty("operationKey", operationKey);
        payload.addProperty("assetNo", asset.assetNo);
        payload.addProperty("name", asset.name);
        payload.addProperty("serialNo", asset.serialNo);
        payload.addProperty("openingInUse", !toStock);
        ref(payload, "categoryId", asset.categoryId);
        ref(payload, "departmentId", toStock ? 0 : asset.departmentId);
        ref(payload, "employeeId", toStock ? 0 : asset.personId);
        ref(payload, "placeId", placeId);
        if (asset.purchaseDate != null && !asset.purchaseDate.isEmpty()) {
            payload.addProperty("purchaseDate", asset.purchaseDate);
        }
        payload.addProperty("extJson", asset.extJson);
        return payload;
    }

    /**
     * Journals the registration first, then performs it, returning the card parsed from the server
     * response.
     */
    AssetCard create(AssetCard asset, boolean toStock, long placeId, String operationKey) {
        return work(() -> perform(start("register", 0, operationKey,
                registrationPayload(asset, toStock, placeId, operationKey))).card);
    }

    /**
     * Builds a one-line document whose line carries the card id and the version the caller read
     * from the cached card; each target id of zero or below is sent as null.
     */
    static JsonObject documentPayload(
            long cardId, long version, String action, long departmentId, long personId,
            long placeId, String operationKey) {
        JsonObject payload = new JsonObject();
        payload.addProperty("operationKey", operationKey);
        payload.addProperty("kind", action);
        JsonArray lines = new JsonArray();
        JsonObject line = new JsonObject();
        line.addProperty("assetId", cardId);
        line.addProperty("version", version);
        lines.add(line);
        payload.add("lines", lines);
        ref(payload, "targetDepartmentId", departmentId);
        ref(payload, "targetEmployeeId", personId);
        ref(payload, "targetPlaceId", placeId);
        return payload;
    }

    /**
     * Free-text locations are rejected because online moves need a place id; the call delegates
     * with placeId 0.
     */
    AssetData.WriteResult act(long cardId, String action, long departmentId, long personId,
            String location, String operationKey) {
        if (location != null && !location.isEmpty()) {
            throw new IllegalArgumentException("Online location requires PlaceId");
        }
        return act(cardId, action, departmentId, personId, 0, operationKey);
    }

    /**
     * The pending check runs before the card request, so a blocked action fails without network
     * use. find refreshes the cached version and allowed actions, so the version sent and the
     * permission check both come from that fresh response.
     */
    AssetData.WriteResult act(long cardId, String action, long departmentId, long personId,
            long placeId, String operationKey) {
        return work(() -> {
            if (journal.read(PREF_CORE_PENDING) != null) {
                throw new IllegalStateException("Unconfirmed operation: retry the original request first");
            }
            find(cardId);
            if (!allowedActions(cardId).contains(action)) {
                throw new IllegalStateException("Asset action is not allowed");
            }
            return perform(start("action", cardId, operationKey, documentPayload(cardId,
                    number(cards.get(cardId), "version"), action, departmentId, personId,
                    placeId, operationKey)));
        });
    }

    /** Persists the pending operation before the first side effect. */
    private JsonObject start(String kind, long assetId, String operationKey, JsonObject payload)
            throws Exception {
        // The record is written before any request, so a crash mid-request leaves a journal entry
        // that retryPending can replay with the same operation key.
        if (journal.read(PREF_CORE_PENDING) != null) {
            throw new IllegalStateException("Unconfirmed operation: retry the original request first");
        }
        JsonObject record = new JsonObject();
        record.addProperty("kind", kind);
        record.addProperty("assetId", assetId);
        record.addProperty("operationKey", operationKey);
        record.add("payload", payload.deepCopy());
        journal.write(PREF_CORE_PENDING, record);
        return record;
    }

    /**
     * Returns the journaled record, or null when nothing is pending.
     */
    JsonObject pending() { return work(() -> journal.read(PREF_CORE_PENDING)); }

    /**
     * Replays the journaled record through perform, resuming from whatever the record says has
     * already been done.
     */
    AssetData.WriteResult retryPending() {
        return work(() -> {
            JsonObject record = journal.read(PREF_CORE_PENDING);
            if (record == null) throw new IllegalStateException("No pending operation");
            return perform(record);
        });
    }

    /**
     * Register and category records need one request each and clear the journal afterwards. Any
     * other kind is a document: it is created once, then withdrawn or pushed through submit and
     * execute, and finished.
     */
    private AssetData.WriteResult perform(JsonObject record) throws Exception {
        long cardId = number(record, "assetId");
        String kind = string(record, "kind");
        String operationKey = string(record, "operationKey");
        JsonObject payload = record.getAsJsonObject("payload");
        if ("register".equals(kind)) {
            AssetCard card = card(send(record, "register", "cards", payload, false));
            journal.write(PREF_CORE_PENDING, null);
            return new AssetData.WriteResult(card, 0, "", "");
        }
        if ("category".equals(kind)) {
            AssetCard card = card(send(record, "category", "cards/" + cardId, payload, true));
            journal.write(PREF_CORE_PENDING, null);
            return new AssetData.WriteResult(card, 0, "", "");
        }
        // A missing documentId means the document has not been created yet; once created, the id
        // and confirmed phase are journaled, so a retry skips creation.
        long documentId = number(record, "documentId");
        if (documentId == 0) {
            JsonObject savedDocument = send(record, "create", "documents", payload, false);
            documentId = number(savedDocument, "id");
            record.addProperty("documentId", documentId);
            record.addProperty("phase", "confirmed");
            journal.write(PREF_CORE_PENDING, record);
        }
        // A journaled posted response finishes without another request.
        if ("confirmed".equals(string(record, "phase")) && record.has("response")
                && "posted".equals(string(record.getAsJsonObject("response"), "status"))) {
            // Wraps the saved response in the same "document" shape that the server's document
            // responses use, which finishDocument expects.
            JsonObject terminal = new JsonObject();
            terminal.add("document", record.get("response"));
            return finishDocument(record, terminal);
        }
        JsonObject documentResponse = session.api.get("documents/" + documentId);
        // A withdraw command journaled by withdrawPending takes priority over submit and execute.
        if (record.has("withdraw")) {
            JsonObject response = send(record, "withdraw", "documents/" + documentId
                    + "/actions", record.getAsJsonObject("withdraw"), false);
            JsonObject wrapped = new JsonObject();
            wrapped.add("document", response);
            return finishDocument(record, wrapped);
        }
        // Submit has to come before execute. A stage is skipped when the server no longer offers
        // it, so after a submitted document is retried only execute runs.
        for (String stage : Arrays.asList("submit", "execute")) {
            List<String> allowed = new ArrayList<>();
            for (JsonElement value : array(documentResponse, "allowedActions")) {
                allowed.add(value.getAsString());
            }
            if (!allowed.contains(stage)) continue;
            // The command carries the document's current version, taken from the latest fetched or
            // returned document.
            JsonObject body = AssetOperationState.command(record, stage,
                    number(documentResponse.getAsJsonObject("document"), "version"));
            JsonObject response = send(record, stage, "documents/" + documentId + "/actions",
                    body, false);
            // The execute response already holds the final document; after submit the document is
            // fetched again, so execute's check sees the updated allowed actions and version.
            if ("execute".equals(stage)) {
                documentResponse = new JsonObject();
                documentResponse.add("document", response);
            } else {
                documentResponse = session.api.get("documents/" + documentId);
            }
        }
        return finishDocument(record, documentResponse);
    }

    /**
     * The stage is marked as sent and journaled before the request, so a failure with an unknown
     * outcome stays recorded. On success the phase and a copy of the response are journaled. On
     * rejection the journal is either cleared or records the rejection, as AssetOperationState
     * decides for that kind and stage, and the rejection is rethrown; other failures leave the
     * sent mark in place for a retry.
     */
    private JsonObject send(JsonObject record, String stage, String path, JsonObject body,
            boolean put) throws Exception {
        AssetOperationState.sent(record, stage);
        journal.write(PREF_CORE_PENDING, record);
        try {
            JsonObject response = put ? session.api.put(path, body) : session.api.post(path, body);
            record.addProperty("phase", "confirmed");
            record.add("response", response.deepCopy());
            journal.write(PREF_CORE_PENDING, record);
            return response;
        } catch (AssetCloudApi.Rejected rejection) {
            if (AssetOperationState.clearOnRejection(string(record, "kind"), stage)) {
                journal.write(PREF_CORE_PENDING, null);
            } else {
                AssetOperationState.rejected(record, stage, rejection.getMessage());
                journal.write(PREF_CORE_PENDING, record);
            }
            throw rejection;
        }
    }

    /**
     * A failed card refresh does not undo the confirmed document: it is logged and the result
     * carries a null card. The result is cached for lastDocument before the journal is cleared.
     */
    private AssetData.WriteResult finishDocument(JsonObject record, JsonObject response)
            throws Exception {
        long cardId = number(record, "assetId");
        JsonObject document = response.getAsJsonObject("document");
        AssetCard card = null;
        try {
            card = find(cardId);
        } catch (RuntimeException refreshFailure) {
            Log.w("Assets", "Document is confirmed; card refresh unavailable", refreshFailure);
        }
        AssetData.WriteResult result = new AssetData.WriteResult(card, number(record, "documentId"),
                string(document, "status"), string(document, "documentNo"));
        documents.put(cardId, result);
        journal.write(PREF_CORE_PENDING, null);
        return result;
    }

    /**
     * Only records that AssetOperationState accepts can be discarded; the record read may be null
     * and is passed on as is.
     */
    void discardPending() {
        work(() -> {
            if (!AssetOperationState.canDiscard(journal.read(PREF_CORE_PENDING))) {
                throw new IllegalStateException("An unknown or submitted operation cannot be discarded");
            }
            journal.write(PREF_CORE_PENDING, null);
            return null;
        });
    }

    /**
     * The withdraw command is built from the current document version and journaled before perform
     * runs, and perform takes its withdraw branch when the record holds a "withdraw" entry.
     */
    AssetData.WriteResult withdrawPending() {
        return work(() -> {
            JsonObject record = journal.read(PREF_CORE_PENDING);
            if (!AssetOperationState.canWithdraw(record)) {
                throw new IllegalStateException("This operation cannot be withdrawn");
            }
            JsonObject document = session.api.get("documents/" + number(record, "documentId"));
            boolean allowed = false;
            for (JsonElement value : array(document, "allowedActions")) {
                if ("withdraw".equals(value.getAsString())) allowed = true;
            }
            if (!allowed) throw new IllegalStateException("The server does not allow withdrawal");
            AssetOperationState.command(record, "withdraw",
                    number(document.getAsJsonObject("document"), "version"));
            journal.write(PREF_CORE_PENDING, record);
            return perform(record);
        });
    }

    /**
     * Returns only results cached in this session; nothing is fetched.
     */
    AssetData.WriteResult lastDocument(long cardId) { return current() ? documents.get(cardId) : null; }

    /**
     * find runs first so the version and field values come from a fresh card. Fields present on
     * the cached card are copied, so the request keeps them, categoryId 0 is sent as null, and
     * perform sends the payload as a PUT to the card.
     */
    void changeCategory(long cardId, long categoryId, String operationKey) {
        work(() -> {
            find(cardId);
            JsonObject existing = cards.get(cardId);
            JsonObject payload = new JsonObject();
            payload.addProperty("operationKey", operationKey);
            payload.addProperty("version", number(existing, "version"));
            for (String field : Arrays.asList("name", "serialNo", "brandId", "modelId",
                    "purchaseDate", "extJson")) {
                if (existing.has(field)) payload.add(field, existing.get(field));
            }
            ref(payload, "categoryId", categoryId);
            perform(start("category", cardId, operationKey, payload));
            return null;
        });
    }

    /**
     * Lets the lambdas passed to work throw checked exceptions, which work wraps in
     * IllegalStateException.
     */
    private interface Call<T> { T run() throws Exception; }
}
