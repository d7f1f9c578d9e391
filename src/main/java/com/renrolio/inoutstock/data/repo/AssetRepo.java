/*
 * Keeps a local asset ledger on LitePal tables: asset cards, custody parties (departments and
 * persons), categories, an event history, and stocktake checks with per-asset snapshot lines.
 * Writes run through transaction, which holds the class lock and a BusinessMaintenance operation,
 * checks the local asset session, makes sure the indexes and the identity trigger exist, and then
 * runs the work inside one SQLite transaction. Card writes store an AssetEvent whose requestJson
 * fingerprint lets a repeated opKey return the earlier result instead of writing again. Receipts,
 * issues and returns also post a one-piece InventoryIO row through IORepo. Reads call guard
 * themselves, and keyword searches use escaped LIKE patterns.
 */
package com.renrolio.inoutstock.data.repo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.core.backup.BusinessMaintenance;
import com.renrolio.inoutstock.data.model.AssetCard;
import com.renrolio.inoutstock.data.model.AssetCategory;
import com.renrolio.inoutstock.data.model.AssetCheck;
import com.renrolio.inoutstock.data.model.AssetCheckLine;
import com.renrolio.inoutstock.data.model.AssetEvent;
import com.renrolio.inoutstock.data.model.AssetParty;
import com.renrolio.inoutstock.data.model.CustomField;
import com.renrolio.inoutstock.data.model.InventoryIO;
import com.renrolio.inoutstock.data.model.Item;
import com.renrolio.inoutstock.data.model.Warehouse;
import com.renrolio.inoutstock.sync.LocalUsageMode;
import com.renrolio.inoutstock.sync.SyncPrefs;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.IntConsumer;

import org.litepal.LitePal;
import org.litepal.crud.LitePalSupport;

/** Local asset ledger. Stock moves one piece per asset receipt, issue or return. */
public final class AssetRepo {
    /**
     * Generated QR codes are this prefix followed by a random UUID, and findByScan uses the prefix
     * to tell a scanned QR code from a typed asset number.
     */
    public static final String QR_PREFIX = "IDASSET:";

    private AssetRepo() {}

    /**
     * Rejects a null context and any session that is not both a local standalone session and in
     * asset usage mode. Public methods reach this check before they touch the database, either
     * directly or through transactionLocked.
     */
    private static void guard(Context ctx) {
        if (ctx == null || !SyncPrefs.isLocalStandaloneSession(ctx) || !LocalUsageMode.isAsset(ctx)) {
            throw new IllegalStateException("Asset operations require a local asset session");
        }
    }

    /**
     * Body of a transaction; its return value becomes the result of transaction.
     */
    private interface Work<T> {
        T run();
    }

    /**
     * Synchronized on the class, so it is serialized with the other synchronized static methods
     * and can be re-entered from them, as importCards does through create. The maintenance
     * operation is closed only after the database transaction has ended. Runtime exceptions pass
     * through unchanged, and checked ones, such as a failing close, are wrapped in
     * IllegalStateException.
     */
    private static synchronized <T> T transaction(Context ctx, Work<T> work) {
        try (AutoCloseable ignored = BusinessMaintenance.operation()) {
            return transactionLocked(ctx, work);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The schema statements run on every call inside the transaction, and IF NOT EXISTS makes
     * repeat runs no-ops. The unique indexes back the checks in code at the database level: one
     * card per lowercased asset number and per QR code, one event or check per opKey, and one line
     * per asset in each check.
     */
    private static <T> T transactionLocked(Context ctx, Work<T> work) {
        guard(ctx);
        SQLiteDatabase db = LitePal.getDatabase();
        db.beginTransaction();
        try {
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS asset_no_unique ON assetcard(assetNoKey)");
            db.execSQL("CREATE INDEX IF NOT EXISTS asset_status_idx ON assetcard(status)");
            db.execSQL("CREATE INDEX IF NOT EXISTS asset_category_idx ON assetcard(categoryId,createdAt,id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS asset_event_card_idx ON assetevent(assetId,createdAt,id)");
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS asset_qr_unique ON assetcard(qrCode)");
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS asset_op_unique ON assetevent(opKey)");
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS asset_check_op_unique ON assetcheck(opKey)");
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS asset_check_line_unique ON assetcheckline(checkId,assetId)");
            // Aborts any UPDATE that changes qrCode, assetNo, assetNoKey or itemId. IS NOT treats
            // NULL as a value, so setting one of these columns to NULL also counts as a change.
            db.execSQL("CREATE TRIGGER IF NOT EXISTS asset_identity_immutable BEFORE UPDATE OF qrCode,assetNo,assetNoKey,itemId ON assetcard "
                    + "WHEN NEW.qrCode IS NOT OLD.qrCode OR NEW.assetNo IS NOT OLD.assetNo OR NEW.assetNoKey IS NOT OLD.assetNoKey OR NEW.itemId IS NOT OLD.itemId "
                    + "BEGIN SELECT RAISE(ABORT, 'Asset identity is immutable'); END");
            // If work throws, setTransactionSuccessful is skipped and endTransaction rolls back
            // everything the work wrote.
            T result = work.run();
            db.setTransactionSuccessful();
            return result;
        } finally { db.endTransaction(); }
    }

    /**
     * Callers rely on never getting null: null becomes an empty string and any other value is
     * trimmed.
     */
    private static String clean(String s) { return s == null ? "" : s.trim(); }

    /** Whole import is one operation so a stock/event failure cannot leave a partial batch. */
    public static synchronized int importCards(Context ctx, List<AssetCard> cards, boolean linkedRow, String batchOpKey) {
        return importCards(ctx, cards, linkedRow, batchOpKey, null);
    }

    /**
     * Accepts between 1 and 1000 cards. Row i uses the opKey batchOpKey + ":" + i, so rerunning
     * the same batch with the same cards replays every row instead of duplicating it. Each create
     * opens a nested transaction inside the outer one, and any row failure is rethrown, which
     * rolls back the whole batch. Progress reports the number of rows done at every tenth index
     * and at the last one: 25 cards report 1, 11, 21 and 25.
     */
    public static synchronized int importCards(Context ctx, List<AssetCard> cards, boolean linkedRow, String batchOpKey, IntConsumer progress) {
        if (cards == null || cards.isEmpty() || cards.size() > 1000)
            throw new IllegalArgumentException(ctx.getString(R.string.asset_excel_limit));
        return transaction(ctx, () -> {
            for (int i = 0; i < cards.size(); i++) {
                try {
                    create(ctx, cards.get(i), linkedRow, batchOpKey + ":" + i);
                    if (progress != null && (i % 10 == 0 || i == cards.size() - 1)) progress.accept(i + 1);
                } catch (RuntimeException e) {
                    // The message is classified by its text. "Asset number already exists" and
                    // "Operation key request collision" map to the duplicate error, and every
                    // other failure maps to the required-field error. The asset number of the
                    // failing row is named in the final message.
                    int reason = e.getMessage() != null && (e.getMessage().contains("exists") || e.getMessage().contains("collision"))
                            ? R.string.asset_duplicate_error : R.string.asset_required_error;
                    throw new IllegalArgumentException(ctx.getString(R.string.asset_excel_asset_error,
                            cards.get(i).assetNo, ctx.getString(reason)), e);
                }
            }
            return cards.size();
        });
    }

    /**
     * Returns the trimmed value. The message names the field, for example "Asset name is
     * required".
     */
    private static String required(String value, String message) {
        value = clean(value); if (value.isEmpty()) throw new IllegalArgumentException(message + " is required"); return value;
    }

    /**
     * LitePal save reports failure by returning false. Turning that into an exception makes the
     * surrounding transaction roll back.
     */
    private static void persist(LitePalSupport record) {
        if (!record.save()) throw new IllegalStateException("Asset persistence failed");
    }

    /**
     * Builds the replay fingerprint as a JSON array of string forms. For example,
     * request("category", 7, 0) gives ["category","7","0"], and a null part becomes "null".
     */
    private static String request(Object... parts) {
        JsonArray a = new JsonArray();
        for (Object part : parts) a.add(String.valueOf(part));
        return a.toString();
    }

    /**
     * Returns the stored event when opKey was already used with an identical fingerprint, so the
     * caller can return the earlier result. Returns null when the key is unused. Throws when the
     * key belongs to an asset check or was used with a different request.
     */
    private static AssetEvent replay(String opKey, String requestJson) {
        List<AssetEvent> found = LitePal.where("opKey = ?", opKey).find(AssetEvent.class);
        if (found.isEmpty()) {
            if (LitePal.where("opKey = ?", opKey).count(AssetCheck.class) > 0)
                throw new IllegalArgumentException("Operation key already belongs to an asset check");
            return null;
        }
        if (!requestJson.equals(found.get(0).requestJson)) throw new IllegalArgumentException("Operation key request collision");
        return found.get(0);
    }

    /**
     * Stock moves are whole pieces, so the item must exist, must not be deleted and must not be
     * weight-managed.
     */
    private static Item item(long itemId) {
        Item item = LitePal.find(Item.class, itemId);
        if (item == null || item.getDeleted() != 0 || item.isWeightManaged())
            throw new IllegalArgumentException("A live per-piece item is required");
        return item;
    }

    /**
     * An id of 0 means none, and negative ids are rejected. When assigned is true, both ids must
     * be set. A set department must have type department, and a set person must have type person
     * and belong to exactly the given department. For example, a person stored under department 5
     * and passed with departmentId 0 fails because 5 != 0.
     */
    private static void parties(Context ctx, long departmentId, long personId, boolean assigned) {
        if (departmentId < 0 || personId < 0 || (assigned && (departmentId == 0 || personId == 0)))
            throw new IllegalArgumentException("Department and person are required for custody");
        AssetParty department = departmentId == 0 ? null : findParty(ctx, departmentId);
        AssetParty person = personId == 0 ? null : findParty(ctx, personId);
        if ((departmentId > 0 && (department == null || !"department".equals(department.type))) || (personId > 0 &&
                (person == null || !"person".equals(person.type) || person.departmentId != departmentId)))
            throw new IllegalArgumentException("Invalid department/person relationship");
    }

    private static String warehouse(Context ctx, Item item, String warehouse, boolean required) {
        // An unknown warehouse is rejected instead of falling back; the master record's name is returned.
        Warehouse saved = WarehouseRepo.findByCodeOrName(required(warehouse, "Warehouse"));
        if (saved == null) throw new IllegalArgumentException("Warehouse does not exist locally");
        return saved.getName();
    }

    /**
     * The draft must be new: unsaved and with id 0. Validation that needs no lock runs first:
     * required fields, an ISO purchase date, a JSON-object extension and the custom fields. The
     * fingerprint covers every input field, so a retry with the same opKey must send an identical
     * draft to get the earlier card back.
     */
    public static synchronized AssetCard create(Context ctx, AssetCard draft, boolean linkedRow, String opKey) {
        guard(ctx);
        if (draft == null || draft.id != 0 || draft.isSaved()) throw new IllegalArgumentException("New asset draft required");
        String key = required(opKey, "Operation key"), assetNo = required(draft.assetNo, "Asset number"); String name = required(draft.name, "Asset name"); String purchase = clean(draft.purchaseDate);
        String ext = clean(draft.extJson);
        // Used only for validation: LocalDate.parse accepts ISO yyyy-MM-dd and throws on anything
        // else, and the parsed value is discarded.
        if (!purchase.isEmpty()) LocalDate.parse(purchase);
        if (!ext.isEmpty() && !JsonParser.parseString(ext).isJsonObject()) throw new IllegalArgumentException("Asset extension must be a JSON object");
        validateCustom(ext);
        String fingerprint = request("create", assetNo, name, draft.itemId, linkedRow, draft.departmentId, draft.personId,
                clean(draft.location), clean(draft.warehouse), purchase, ext, clean(draft.serialNo), draft.categoryId);
        return transaction(ctx, () -> {
            // On replay, the card created by the first call is returned and nothing is written.
            AssetEvent done = replay(key, fingerprint); if (done != null) return requireCard(ctx, done.assetId);
            if (draft.categoryId < 0 || (draft.categoryId > 0 && LitePal.find(AssetCategory.class, draft.categoryId) == null)) throw new IllegalArgumentException("Asset category not found");
            // Custody is required only for unlinked cards, which start in use as an opening
            // balance. The asset number is lowercased with Locale.ROOT, so "AB-1" and "ab-1"
            // collide.
            parties(ctx, draft.departmentId, draft.personId, !linkedRow); String normalized = assetNo.toLowerCase(Locale.ROOT);
            // Gives a readable error before the unique index on assetNoKey would abort the insert.
            if (LitePal.where("assetNoKey = ?", normalized).count(AssetCard.class) > 0) throw new IllegalArgumentException("Asset number already exists");
            Warehouse localDefault = WarehouseRepo.ensureLocalDefault(ctx);
            Item item;
            // A positive itemId must name a live per-piece item. Zero creates a new item for this
            // asset with a random ASSET- code, the unit 件 and the local default warehouse.
            if (draft.itemId > 0) {
                item = item(draft.itemId);
            } else if (draft.itemId < 0) throw new IllegalArgumentException("Invalid item identity");
            else {
                item = new Item(); item.setItemCode("ASSET-" + UUID.randomUUID()); item.setName(name); item.setUnit("件");
                item.setWarehouse(localDefault.getName()); persist(item);
            }
            // Linked cards enter stock, so they need an existing warehouse, and a blank one falls
            // back to the local default. Opening cards keep an empty warehouse.
            String warehouse = linkedRow
                    ? warehouse(ctx, item, clean(draft.warehouse).isEmpty() ? localDefault.getName() : draft.warehouse, true) : "";
            AssetCard card = new AssetCard(); card.assetNo = assetNo; card.assetNoKey = normalized; card.name = name; card.itemId = item.getId();
            // Linked cards start in stock with no custody; unlinked cards start in use with the
            // draft's department and person.
            card.categoryId = draft.categoryId; card.qrCode = QR_PREFIX + UUID.randomUUID(); card.status = linkedRow ? "in_stock" : "in_use";
            card.departmentId = linkedRow ? 0 : draft.departmentId; card.personId = linkedRow ? 0 : draft.personId;
            card.location = clean(draft.location); card.warehouse = warehouse; card.purchaseDate = purchase;
            card.extJson = ext; card.serialNo = clean(draft.serialNo); card.createdAt = card.updatedAt = System.currentTimeMillis(); persist(card);
            // The stock row is written after the card is saved, because it copies the card's QR
            // code, warehouse and location. The event action is receipt for linked cards and
            // opening otherwise.
            if (linkedRow) stock(ctx, card, item, true, key, "receipt");
            event(ctx, card, linkedRow ? "receipt" : "opening", key, fingerprint); return card;
        });
    }

    /**
     * Checks the extension against each custom field returned by CustomFieldRepo.query(3, ""). A
     * missing field, a JSON null or a blank primitive is skipped unless the field is required. Any
     * other non-primitive value, such as an object or array, is rejected.
     */
    private static void validateCustom(String extJson) {
        JsonObject ext = extJson.isEmpty() ? new JsonObject() : JsonParser.parseString(extJson).getAsJsonObject();
        for (CustomField f : CustomFieldRepo.query(3, "")) {
            JsonElement e = ext.get(f.getFieldKey());
            if (e == null || e.isJsonNull() || (e.isJsonPrimitive() && e.getAsString().trim().isEmpty())) {
                if (f.getRequired() == 1) throw new IllegalArgumentException("Required custom field: " + f.getLabel()); continue;
            }
            if (!e.isJsonPrimitive()) throw new IllegalArgumentException("Invalid custom field: " + f.getLabel());
            // 2 number, 3 date, 4 boolean, 5 selection
            switch (f.getType()) {
                // BigDecimal throws NumberFormatException on non-numeric text; the parsed value is
                // discarded.
                case 2: new BigDecimal(e.getAsString()); break;
                case 3: LocalDate.parse(e.getAsString()); break;
                // Only a JSON boolean passes, so the string "true" is rejected.
                case 4: if (!e.getAsJsonPrimitive().isBoolean()) throw new IllegalArgumentException("Invalid custom boolean"); break;
                // optionsJson must parse as a JSON array, and the value must equal one option
                // exactly, case included. Other type codes accept any primitive.
                case 5: boolean found = false; for (JsonElement option : JsonParser.parseString(f.getOptionsJson()).getAsJsonArray()) if (option.getAsString().equals(e.getAsString())) found = true; if (!found) throw new IllegalArgumentException("Invalid custom selection"); break;
                default: break;
            }
        }
    }

    /**
     * Issue moves a card from in_stock to in_use and posts one piece out. Return moves it from
     * in_use to in_stock, posts one piece in and clears custody. Transfer keeps the card in use,
     * changes custody and location, and posts no stock. Issue and transfer both require a
     * department and a person.
     */
    public static synchronized AssetCard act(Context ctx, long assetId, String action, long departmentId, long personId,
                                              String location, String warehouse, String opKey) {
        String key = required(opKey, "Operation key"); if (!"issue".equals(action) && !"return".equals(action) && !"transfer".equals(action)) throw new IllegalArgumentException("Unknown asset action");
        String fingerprint = request("act", assetId, action, departmentId, personId, clean(location), clean(warehouse));
        return transaction(ctx, () -> {
            AssetEvent done = replay(key, fingerprint); if (done != null) return requireCard(ctx, done.assetId); AssetCard card = requireCard(ctx, assetId);
            boolean toUse = "issue".equals(action), toStock = "return".equals(action);
            // The required current status is in_stock for issue and in_use for return and
            // transfer. For example, transferring a card that is in_stock throws.
            if (!(toUse ? "in_stock" : "in_use").equals(card.status)) throw new IllegalStateException("Asset status does not permit this action");
            if (toStock && (departmentId != 0 || personId != 0)) throw new IllegalArgumentException("Return must clear custody IDs");
            parties(ctx, departmentId, personId, !toStock); Item item = item(card.itemId);
            // A blank target means the card's own warehouse for issue and the local default
            // warehouse for return. Transfer ignores the target and keeps the card's current
            // warehouse.
            String target = clean(warehouse); if (target.isEmpty()) target = toUse ? card.warehouse : WarehouseRepo.ensureLocalDefault(ctx).getName();
            String stockWarehouse = toUse || toStock ? warehouse(ctx, item, target, true) : clean(card.warehouse);
            // An asset leaves stock only from the warehouse it is recorded in. For example, a card
            // in "Main" cannot be issued with the warehouse "Branch".
            if (toUse && !stockWarehouse.equals(card.warehouse)) throw new IllegalArgumentException("Issue warehouse mismatch");
            card.status = toStock ? "in_stock" : "in_use"; card.departmentId = departmentId; card.personId = personId;
            card.location = clean(location); card.warehouse = stockWarehouse; card.updatedAt = System.currentTimeMillis(); if (toStock) {
                // Return requires both ids to be 0. setToDefault is still needed because LitePal
                // leaves fields holding default values out of updates unless they are marked this
                // way.
                card.setToDefault("departmentId"); card.setToDefault("personId"); } persist(card);
            // The card is saved before the stock row, so the row carries the updated warehouse and
            // location.
            if (toUse || toStock) stock(ctx, card, item, toStock, key, action); event(ctx, card, action, key, fingerprint); return card;
        });
    }

    /**
     * Writes one piece: in puts 1 in inQty, and out puts 1 in outQty. The order number is "ASSET-"
     * plus the opKey and the business type is "asset_" plus the reason, for example asset_return.
     * A false result from IORepo.save throws and rolls the transaction back.
     */
    private static void stock(Context ctx, AssetCard card, Item item, boolean in, String opKey, String reason) {
        InventoryIO row = new InventoryIO(); row.setItemId(item.getId()); row.setItemName(item.getName()); row.setSpec(item.getSpec());
        row.setQrCode(card.qrCode); row.setWarehouse(card.warehouse); row.setShelf(card.location); row.setUnit(item.getUnit());
        row.setPrice(item.getPrice()); row.setOrderNo("ASSET-" + opKey); row.setBizType("asset_" + reason);
        row.setSourceNo(card.assetNo); row.setOperator(SyncPrefs.getOperator(ctx)); row.setInQty(in ? 1.0 : 0.0); row.setOutQty(in ? 0.0 : 1.0);
        if (!IORepo.save(row, false)) throw new IllegalStateException("Asset stock transaction failed");
    }

    /**
     * Records custody as it is after the change. Department and person names are copied as strings
     * at this moment, so later renames do not change earlier history rows. requestJson keeps the
     * fingerprint that replay compares against.
     */
    private static void event(Context ctx, AssetCard card, String action, String opKey, String fingerprint) {
        AssetEvent e = new AssetEvent(); e.assetId = card.id; e.action = action; e.opKey = opKey; e.requestJson = fingerprint;
        e.departmentId = card.departmentId; e.personId = card.personId; e.location = card.location;
        e.departmentName = partyName(ctx, card.departmentId); e.personName = partyName(ctx, card.personId);
        e.operator = SyncPrefs.getOperator(ctx); e.warehouse = card.warehouse; e.createdAt = System.currentTimeMillis(); persist(e);
    }

    /**
     * Returns null when no card has this id.
     */
    public static synchronized AssetCard find(Context ctx, long id) { guard(ctx); return LitePal.find(AssetCard.class, id); }

    /**
     * Returns {total cards, in_stock count, in_use count}.
     */
    public static synchronized int[] summary(Context ctx) {
        guard(ctx); return new int[]{LitePal.count(AssetCard.class), LitePal.where("status = ?", "in_stock").count(AssetCard.class),
                LitePal.where("status = ?", "in_use").count(AssetCard.class)};
    }

    /** Deletes an item only when no asset card references it. */
    public static void deleteUnlinkedItem(Context ctx, long itemId) {
        transaction(ctx, () -> {
            if (LitePal.where("itemId = ?", String.valueOf(itemId)).count(AssetCard.class) > 0)
                throw new IllegalArgumentException(ctx.getString(R.string.asset_delete_linked));
            if (LitePal.delete(Item.class, itemId) <= 0)
                throw new IllegalArgumentException(ctx.getString(R.string.asset_label_missing));
            return null;
        });
    }

    private static AssetCard requireCard(Context ctx, long id) {
        AssetCard card = find(ctx, id); if (card == null) throw new IllegalArgumentException("Asset not found"); return card;
    }

    /**
     * Input starting with the QR prefix must match a QR code exactly. Any other input matches the
     * asset number case-insensitively through the lowercased key. Serial numbers are not searched
     * here.
     */
    public static synchronized AssetCard findByScan(Context ctx, String value) {
        guard(ctx); value = clean(value);
        List<AssetCard> result = value.startsWith(QR_PREFIX)
                ? LitePal.where("qrCode = ?", value).limit(1).find(AssetCard.class)
                : LitePal.where("assetNoKey = ?", value.toLowerCase(Locale.ROOT)).limit(1).find(AssetCard.class);
        return result.isEmpty() ? null : result.get(0);
    }

    /** SQLite LIKE metacharacters must match literally in operator-entered asset search text. */
    private static String like(String text) {
        // Backslash is escaped first, so the escapes added for % and _ are not doubled. For
        // example, "50%_a" becomes "%50\%\_a%".
        return "%" + clean(text).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
    }

    /** Input can be either the user-visible asset number or the serial number. */
    public static synchronized List<AssetCard> findByIdentifier(Context ctx, String value) {
        guard(ctx);
        // The asset number is matched case-insensitively and the serial number exactly. At most
        // two rows are fetched, enough to tell a single match from more than one.
        return LitePal.where("assetNoKey = ? OR serialNo = ?", clean(value).toLowerCase(Locale.ROOT), clean(value))
                .order("id asc").limit(2).find(AssetCard.class);
    }

    /** Filters the whole ledger before paging. */
    public static List<AssetCard> list(Context ctx, String keyword, int page, int pageSize) { return list(ctx, keyword, page, pageSize, ""); }
    /**
     * A blank status and category 0 mean no filter.
     */
    public static List<AssetCard> list(Context ctx, String keyword, int page, int pageSize, String status) { return list(ctx, keyword, page, pageSize, status, 0); }
    public static synchronized List<AssetCard> list(Context ctx, String keyword, int page, int pageSize, String status, long categoryId) {
        return list(ctx, keyword, page, pageSize, status, categoryId, new AssetLedgerFilter("", "", 0, 0));
    }
    public static synchronized List<AssetCard> list(Context ctx, String keyword, int page, int pageSize, String status, long categoryId, AssetLedgerFilter filter) {
        try (AutoCloseable ignored = BusinessMaintenance.operation()) {
            return listLocked(ctx, keyword, page, pageSize, status, categoryId, filter);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<AssetCard> listLocked(Context ctx, String keyword, int page, int pageSize, String status, long categoryId, AssetLedgerFilter filter) {
        guard(ctx);
        // The page size is clamped to 1..200, and a page below 1 is treated as 1. For example,
        // page 3 with size 50 gives offset 100. The offset is computed as a long, and a page whose
        // offset would overflow int returns an empty list.
        pageSize = Math.max(1, Math.min(200, pageSize)); long offset = (long) (Math.max(1, page) - 1) * pageSize;
        // assetNoKey is stored lowercased, so it is matched with the lowercased pattern, and the
        // other columns use the keyword as entered.
        if (offset > Integer.MAX_VALUE) return new ArrayList<>(); String like = like(keyword), folded = like(clean(keyword).toLowerCase(Locale.ROOT));
        // The first element of conditions() is placed into the WHERE clause, and the remaining
        // elements are appended as its bound arguments in order.
        String[] ledger = filter.conditions(); List<String> conditions = new ArrayList<>();
        // The pairs (? = '' OR status = ?) and (? = '0' OR categoryId = ?) turn a filter off when
        // it is blank or 0, so one statement serves every combination.
        conditions.add("(assetNoKey LIKE ? ESCAPE '\\' OR name LIKE ? ESCAPE '\\' OR qrCode LIKE ? ESCAPE '\\' OR serialNo LIKE ? ESCAPE '\\') AND (? = '' OR status = ?) AND (? = '0' OR categoryId = ?) AND (" + ledger[0] + ")");
        Collections.addAll(conditions, folded, like, like, like, clean(status), clean(status), String.valueOf(categoryId), String.valueOf(categoryId));
        for (int i = 1; i < ledger.length; i++) conditions.add(ledger[i]);
        return LitePal.where(conditions.toArray(new String[0])).order("createdAt desc, id desc").limit(pageSize).offset((int) offset).find(AssetCard.class);
    }
    public static List<AssetEvent> events(Context ctx, long assetId) { return events(ctx, assetId, 1, 30); }
    /**
     * A non-positive or unknown category gives an empty name.
     */
    public static synchronized String categoryName(Context ctx, long categoryId) { guard(ctx); AssetCategory category = categoryId <= 0 ? null : LitePal.find(AssetCategory.class, categoryId); return category == null ? "" : category.name; }
    public static synchronized List<AssetCategory> categories(Context ctx, String keyword, int page) {
        guard(ctx);
        // Pages hold 30 rows and start at page 1; pages of 0 or below give the first page.
        return LitePal.where("name LIKE ? ESCAPE '\\'", like(keyword)).order("name collate nocase,id").limit(30).offset(Math.max(0, page - 1) * 30).find(AssetCategory.class);
    }
    public static synchronized AssetCategory saveCategory(Context ctx, long id, String name) {
        return transaction(ctx, () -> {
            // Names are unique case-insensitively; the id <> ? clause excludes the category being
            // renamed.
            String trimmed = required(name, "Category name"); if (LitePal.where("lower(name) = ? AND id <> ?", trimmed.toLowerCase(Locale.ROOT), String.valueOf(id)).count(AssetCategory.class) > 0) throw new IllegalArgumentException("Category already exists");
            // Id 0 creates a new category, and any other id must already exist. createdAt is set
            // only on the first save.
            AssetCategory category = id == 0 ? new AssetCategory() : LitePal.find(AssetCategory.class, id); if (category == null) throw new IllegalArgumentException("Category not found");
            category.name = trimmed; category.updatedAt = System.currentTimeMillis(); if (category.createdAt == 0) category.createdAt = category.updatedAt; persist(category); return category;
        });
    }
    public static synchronized void deleteCategory(Context ctx, long id) {
        transaction(ctx, () -> {
            // Refuses while any card uses the category; LitePal.delete returns 0 when there is no
            // row to delete.
            if (LitePal.where("categoryId = ?", String.valueOf(id)).count(AssetCard.class) > 0) throw new IllegalArgumentException("Category is referenced by asset");
            if (LitePal.delete(AssetCategory.class, id) == 0) throw new IllegalArgumentException("Category not found"); return null;
        });
    }
    public static synchronized void changeCategory(Context ctx, long assetId, long categoryId, String opKey) {
        transaction(ctx, () -> {
            // Unlike the other writers, the opKey is checked inside the transaction. A replayed
            // key returns without writing anything.
            String key = required(opKey, "Operation key"), fingerprint = request("category", assetId, categoryId); if (replay(key, fingerprint) != null) return null;
            if (categoryId < 0 || (categoryId > 0 && LitePal.find(AssetCategory.class, categoryId) == null)) throw new IllegalArgumentException("Asset category not found");
            // Category 0 clears the category. setToDefault makes LitePal write the 0, which it
            // would otherwise leave out of the update.
            AssetCard card = requireCard(ctx, assetId); card.categoryId = categoryId; if (categoryId == 0) card.setToDefault("categoryId"); card.updatedAt = System.currentTimeMillis(); persist(card);
            event(ctx, card, "category", key, fingerprint); return null;
        });
    }
    /**
     * Page size is clamped to 1..100, pages start at 1, and the newest events come first.
     */
    public static synchronized List<AssetEvent> events(Context ctx, long assetId, int page, int pageSize) { guard(ctx); return LitePal.where("assetId = ?", String.valueOf(assetId)).order("createdAt desc, id desc").limit(Math.max(1, Math.min(100, pageSize))).offset(Math.max(0, page - 1) * Math.max(1, Math.min(100, pageSize))).find(AssetEvent.class); }

    public static synchronized AssetParty findParty(Context ctx, long id) { guard(ctx); return LitePal.find(AssetParty.class, id); }
    /**
     * Returns an empty name when no party is found for the id.
     */
    public static String partyName(Context ctx, long id) { AssetParty party = findParty(ctx, id); return party == null ? "" : party.name; }
    public static synchronized AssetParty saveParty(Context ctx, AssetParty draft) {
        return transaction(ctx, () -> {
            // Id 0 creates a party. An existing party keeps its type and department: only the name
            // may change.
            if (draft == null || (!"department".equals(draft.type) && !"person".equals(draft.type))) throw new IllegalArgumentException("Invalid party type"); String name = required(draft.name, "Party name");
            AssetParty party = draft.id == 0 ? new AssetParty() : findParty(ctx, draft.id); if (party == null) throw new IllegalArgumentException("Party not found");
            if (party.id > 0 && (!draft.type.equals(party.type) || party.departmentId != draft.departmentId)) throw new IllegalArgumentException("Party type and department are immutable");
            // For persons, parties() checks that a positive departmentId names a department, and
            // the next check rejects 0. Departments themselves must have departmentId 0.
            if ("person".equals(draft.type)) parties(ctx, draft.departmentId, 0, false); if (("person".equals(draft.type) && draft.departmentId <= 0) || ("department".equals(draft.type) && draft.departmentId != 0))
                throw new IllegalArgumentException("Invalid party department");
            // A name is unique among parties with the same type and department, compared
            // case-insensitively.
            if (LitePal.where("type = ? AND lower(name) = ? AND departmentId = ? AND id <> ?", draft.type, name.toLowerCase(Locale.ROOT), String.valueOf(draft.departmentId), String.valueOf(draft.id)).count(AssetParty.class) > 0) throw new IllegalArgumentException("Party name already exists");
            party.type = draft.type; party.name = name; party.departmentId = draft.departmentId; party.updatedAt = System.currentTimeMillis(); if (party.createdAt == 0) party.createdAt = party.updatedAt; persist(party); return party;
        });
    }
    public static synchronized void deleteParty(Context ctx, long id) {
        transaction(ctx, () -> {
            // Refuses while the id appears as department or person on any card or event, or as the
            // department of any person, so event history never points to a deleted party.
            AssetParty party = findParty(ctx, id); if (party == null) throw new IllegalArgumentException("Party not found"); if (LitePal.where("departmentId = ? OR personId = ?", String.valueOf(id), String.valueOf(id)).count(AssetCard.class) > 0
                    || LitePal.where("departmentId = ? OR personId = ?", String.valueOf(id), String.valueOf(id)).count(AssetEvent.class) > 0
                    || LitePal.where("departmentId = ?", String.valueOf(id)).count(AssetParty.class) > 0) throw new IllegalArgumentException("Party is referenced by asset records"); party.delete(); return null;
        });
    }

    /**
     * Returns every match with no paging, sorted case-insensitively by name.
     */
    public static synchronized List<AssetParty> listParties(Context ctx, String type, String keyword) { guard(ctx); return LitePal.where("type = ? AND name LIKE ? ESCAPE '\\'", type, like(keyword)).order("name collate nocase asc, id asc").find(AssetParty.class); }
    /** Department-scoped paged picker source; the keyword is matched literally, never as LIKE syntax. */
    public static synchronized List<AssetParty> partyPage(Context ctx, String type, String keyword, long departmentId, int page) { guard(ctx); return LitePal.where("type = ? AND name LIKE ? ESCAPE '\\' AND (? = '0' OR departmentId = ?)", type, like(keyword), String.valueOf(departmentId), String.valueOf(departmentId)).order("name collate nocase,id").limit(30).offset(Math.max(0,page)*30).find(AssetParty.class); }

    /**
     * A key already used by an event is refused. A key used by a check returns that check when the
     * name matches and throws on a different name.
     */
    public static synchronized AssetCheck startCheck(Context ctx, String name, String opKey) {
        String checkName = required(name, "Check name"); String key = required(opKey, "Operation key");
        return transaction(ctx, () -> {
            if (LitePal.where("opKey = ?", key).count(AssetEvent.class) > 0) throw new IllegalArgumentException("Operation key already belongs to an asset event");
            List<AssetCheck> old = LitePal.where("opKey = ?", key).find(AssetCheck.class);
            if (!old.isEmpty()) { if (!checkName.equals(old.get(0).name)) throw new IllegalArgumentException("Check operation key collision"); return old.get(0); }
            // The check is saved first so that its id exists for the snapshot insert below.
            AssetCheck check = new AssetCheck(); check.name = checkName; check.opKey = key; check.status = "checking"; check.createdAt = System.currentTimeMillis(); persist(check);
            // With no assets the throw rolls back the check saved above.
            check.totalCount = LitePal.count(AssetCard.class); if (check.totalCount == 0) throw new IllegalArgumentException("No assets for check");
            // Snapshot of every asset's status, custody, location and warehouse at check start.
            LitePal.getDatabase().execSQL("INSERT INTO assetcheckline(checkId,assetId,assetNo,name,qrCode,expectedStatus,departmentId,personId,location,warehouse,found,foundAt) SELECT ?,id,assetNo,name,qrCode,status,departmentId,personId,location,warehouse,0,0 FROM assetcard", new Object[]{check.id});
            // The second save stores totalCount on the check.
            persist(check); return check;
        });
    }
    public static synchronized AssetCheck findCheck(Context ctx, long id) { guard(ctx); return LitePal.find(AssetCheck.class, id); }
    private static AssetCheck requireCheck(Context ctx, long id) { AssetCheck check = findCheck(ctx, id); if (check == null) throw new IllegalArgumentException("Asset check not found"); return check; }
    public static synchronized List<AssetCheck> listChecks(Context ctx) { guard(ctx); return LitePal.order("createdAt desc, id desc").find(AssetCheck.class); }
    /**
     * Throws when the check does not exist.
     */
    public static synchronized List<AssetCheckLine> checkLines(Context ctx, long checkId) { requireCheck(ctx, checkId); return LitePal.where("checkId = ?", String.valueOf(checkId)).order("id asc").find(AssetCheckLine.class); }
    /** Pages checks, optionally filtered by status. */
    public static synchronized List<AssetCheck> checkPage(Context ctx, int page) { return checkPage(ctx,page,""); }
    /**
     * Pages start at 0, and a blank status lists checks of every status.
     */
    public static synchronized List<AssetCheck> checkPage(Context ctx, int page, String status) { guard(ctx); return LitePal.where("(? = '' OR status = ?)", clean(status), clean(status)).order("createdAt desc,id desc").limit(30).offset(Math.max(0,page)*30).find(AssetCheck.class); }
    /**
     * Pages start at 0. An unknown check id gives an empty list rather than an error.
     */
    public static synchronized List<AssetCheckLine> checkLinePage(Context ctx, long checkId, int page) { guard(ctx); return LitePal.where("checkId = ?",String.valueOf(checkId)).order("id asc").limit(30).offset(Math.max(0,page)*30).find(AssetCheckLine.class); }
    /** Resolves an exact scanned QR code to its snapshot line in the check. */
    public static synchronized List<AssetCheckLine> checkLineByQr(Context ctx, long checkId, String qr) { guard(ctx); return LitePal.where("checkId = ? AND qrCode = ?", String.valueOf(checkId), clean(qr)).limit(1).find(AssetCheckLine.class); }
    public static synchronized AssetCheck markFound(Context ctx, long checkId, String qr) { return markFound(ctx, checkId, qr, ""); }
    /**
     * Only a check with status checking accepts scans, and the QR code must belong to its
     * snapshot. The discrepancy flag never goes back to false. It is set when a note is given or
     * when the card's current status, department, person, location or warehouse differs from the
     * snapshot. For example, an asset issued after the check started shows in_use against an
     * expected in_stock.
     */
    public static synchronized AssetCheck markFound(Context ctx, long checkId, String qr, String note) {
        return transaction(ctx, () -> {
            AssetCheck check = requireCheck(ctx, checkId); if (!"checking".equals(check.status)) throw new IllegalStateException("Asset check is completed");
            List<AssetCheckLine> lines = LitePal.where("checkId = ? AND qrCode = ?", String.valueOf(checkId), clean(qr)).find(AssetCheckLine.class);
            if (lines.isEmpty()) throw new IllegalArgumentException("Asset is not part of this check snapshot");
            // A blank note keeps any earlier note.
            AssetCheckLine line = lines.get(0); AssetCard current = requireCard(ctx,line.assetId); if (!clean(note).isEmpty()) line.note = clean(note); line.discrepancy = line.discrepancy || !clean(note).isEmpty() || !clean(current.status).equals(clean(line.expectedStatus)) || current.departmentId != line.departmentId || current.personId != line.personId || !clean(current.location).equals(clean(line.location)) || !clean(current.warehouse).equals(clean(line.warehouse));
            // A line that was already found is written again only when it carries a discrepancy,
            // which saves a note or flag change.
            if (!line.found) { line.found = true; line.foundAt = System.currentTimeMillis(); persist(line); } else if (line.discrepancy) persist(line);
            // foundCount is recounted from the lines instead of incremented, so scanning the same
            // asset twice does not count it twice. LitePal stores booleans as 1 and 0, so found is
            // matched with "1".
            check.foundCount = LitePal.where("checkId = ? AND found = ?", String.valueOf(checkId), "1").count(AssetCheckLine.class); persist(check); return check;
        });
    }
    public static synchronized AssetCheck completeCheck(Context ctx, long checkId) {
        return transaction(ctx, () -> {
            // Completing an already completed check returns it unchanged.
            AssetCheck check = requireCheck(ctx, checkId); if ("completed".equals(check.status)) return check; if (!"checking".equals(check.status)) throw new IllegalStateException("Invalid check state");
            // missingCount is totalCount - foundCount plus the number of lines with a discrepancy.
            // For example, with 10 total, 8 found and 2 discrepancies, it is 10 - 8 + 2 = 4.
            check.foundCount = LitePal.where("checkId = ? AND found = ?", String.valueOf(checkId), "1").count(AssetCheckLine.class); check.missingCount = check.totalCount - check.foundCount + LitePal.where("checkId = ? AND discrepancy = ?", String.valueOf(checkId), "1").count(AssetCheckLine.class); check.status = "completed"; check.completedAt = System.currentTimeMillis(); persist(check); return check;
        });
    }
}
