/*
 * Lists, saves and deletes item categories. It uses WmsApi when the session is not local
 * standalone, and LitePal's local tables when it is. list returns a JSON array of id/code/name in
 * both modes. save validates the name first. Remotely, it then resolves an existing category's
 * code through list and posts the record. Locally, it checks name uniqueness, picks a code, and
 * writes the category together with the categoryName copied onto items in one transaction.
 * deleteLocal works only locally and refuses categories still referenced by items.
 */
package com.renrolio.inoutstock.data.repo;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.data.model.Item;
import com.renrolio.inoutstock.data.model.ItemCategory;
import com.renrolio.inoutstock.sync.SyncPrefs;
import com.renrolio.inoutstock.sync.net.WmsApi;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.LitePal;

public final class CategoryRepo {
    private CategoryRepo() {}

    /**
     * Remotely, the server's data array is returned as received, or an empty array when absent.
     * Locally, rows sort by name ignoring ASCII case, with id breaking ties.
     */
    public static JSONArray list(Context context) throws Exception {
        if (!SyncPrefs.isLocalStandaloneSession(context)) {
            JSONObject r = new JSONObject(WmsApi.get(context)
                    .getRaw("/pda/basic/categories"));
            ensureSuccess(r);
            JSONArray data = r.optJSONArray("data");
            return data == null ? new JSONArray() : data;
        }
        JSONArray data = new JSONArray();
        for (ItemCategory e : LitePal
                .order("name COLLATE NOCASE, id").find(ItemCategory.class)) {
            data.put(new JSONObject()
                    .put("id", e.getId())
                    .put("code", e.getCode())
                    .put("name", e.getName()));
        }
        return data;
    }

    /**
     * id > 0 edits an existing category; any other id creates one. A null or blank name is
     * rejected before any mode-specific work. A blank code keeps or generates one.
     */
    public static synchronized void save(Context context, long id, String rawCode, String rawName)
            throws Exception {
        String given = rawCode == null ? "" : rawCode.trim();
        String name = rawName == null ? "" : rawName.trim();
        if (name.isEmpty()) {
            throw new IllegalArgumentException(
                    context.getString(R.string.category_name_required));
        }
        if (!SyncPrefs.isLocalStandaloneSession(context)) {
            // Without a given code, an existing category keeps its code and a new one gets a
            // generated code.
            String code = automaticCode();
            if (id > 0) {
                JSONArray data = list(context);
                boolean found = false;
                for (int i = 0; i < data.length(); i++) {
                    JSONObject option = data.getJSONObject(i);
                    // An option may carry its id under "id" or "value". With neither key the
                    // result is 0, which never equals an id > 0, so such options never match.
                    long optionId = option.optLong("id", option.optLong("value"));
                    if (optionId == id) {
                        code = option.optString("code");
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    throw new IllegalArgumentException(
                            context.getString(R.string.category_not_found));
                }
            }
            if (!given.isEmpty()) code = given;
            // The id is sent unchanged, so a new category goes out with its zero or negative id.
            // status is always true.
            JSONObject body = new JSONObject().put("id", id).put("code", code)
                    .put("name", name).put("status", true);
            ensureSuccess(new JSONObject(WmsApi.get(context)
                    .postRaw("/pda/basic/categories/save", body.toString())));
            return;
        }
        // For an edit, the category's own row is excluded, so keeping or re-casing its name
        // passes. SQLite lower() folds only ASCII letters.
        if (LitePal.where("id <> ? AND lower(name) = lower(?)",
                String.valueOf(id), name).count(ItemCategory.class) > 0) {
            throw new IllegalArgumentException(
                    context.getString(R.string.category_duplicate));
        }
        // LitePal.find returns null for an id with no row, which reaches the not-found error
        // below.
        ItemCategory category = id > 0
                ? LitePal.find(ItemCategory.class, id) : new ItemCategory();
        if (category == null) {
            throw new IllegalArgumentException(
                    context.getString(R.string.category_not_found));
        }
        String code = given.isEmpty() ? category.getCode() : given;
        // A given or existing code is kept. A new code is regenerated until no local category
        // already uses it.
        if (code == null || code.trim().isEmpty()) {
            // Uniqueness is checked only against local categories; each retry draws a fresh random
            // code.
            do {
                code = automaticCode();
            } while (LitePal.where("code = ?", code)
                    .count(ItemCategory.class) > 0);
        }
        // Keep a category rename and its denormalized item labels atomic. A
        // crash must not leave items showing the old category name.
        SQLiteDatabase db = LitePal.getDatabase();
        db.beginTransaction();
        try {
            category.setCode(code);
            category.setName(name);
            if (!category.save()) {
                throw new IllegalStateException(
                        context.getString(R.string.category_save_failed));
            }
            ContentValues values = new ContentValues();
            values.put("categoryName", name);
            // Copies the new name onto every item whose categoryId matches. A failure here rolls
            // back the category save as well.
            LitePal.updateAll(Item.class, values, "categoryId = ?",
                    String.valueOf(category.getId()));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Yields 14 characters, for example "FL" plus 12 hex digits. Callers decide whether to check
     * uniqueness.
     */
    private static String automaticCode() {
        // "FL" followed by 12 upper-case hex digits taken from a random UUID.
        return "FL" + UUID.randomUUID().toString().replace("-", "")
                .substring(0, 12).toUpperCase(Locale.ROOT);
    }

    public static synchronized void deleteLocal(Context context, long id) {
        if (!SyncPrefs.isLocalStandaloneSession(context)) {
            throw new IllegalStateException(
                    context.getString(R.string.category_not_found));
        }
        // Deletion is only allowed while no item references the category.
        if (LitePal.where("categoryId = ?", String.valueOf(id))
                .count(Item.class) > 0) {
            throw new IllegalStateException(
                    context.getString(R.string.category_in_use));
        }
        // delete returns the number of rows removed, so 0 means no category had that id.
        if (LitePal.delete(ItemCategory.class, id) == 0) {
            throw new IllegalArgumentException(
                    context.getString(R.string.category_not_found));
        }
    }

    /**
     * optInt returns 0 when "code" is absent, so a response without a code passes. A nonzero code
     * throws with the server's "msg" text.
     */
    private static void ensureSuccess(JSONObject response) {
        if (response.optInt("code") != 0) {
            throw new IllegalStateException(response.optString("msg"));
        }
    }
}
