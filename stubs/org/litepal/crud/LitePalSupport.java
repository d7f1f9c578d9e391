/*
 * Stand-in for LitePal's org.litepal.crud.LitePalSupport, written for this project because
 * LitePal is not served by any registry the build can reach. It covers the instance members the
 * project calls on its models: save(), delete(), isSaved() and setToDefault(String). Rows live in
 * the table ModelTable maps the model class to.
 *
 * save() inserts a model that is not saved yet; a model id above 0 is kept as the row id (the
 * repos' cacheFromServer and CustomFieldRepo use the server id as the local key). A saved model
 * (loaded by a query or saved before) is updated by its row id with every field, so a value set
 * back to 0, false or null is stored too (ItemRepo.adjustQty down to 0, PendingOpRepo.backToPending,
 * enabling a TradingPartner again); columns passed to setToDefault are written as their default.
 * If the caller changed the id of a saved model, the row takes the new id.
 */
package org.litepal.crud;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.litepal.LitePal;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class LitePalSupport {
    private static final String TAG = "LitePal";

    /** Row id this object was loaded from or saved to; 0 while it is not saved. */
    transient long baseObjId;
    /** Lower-case column names that the next save writes as their default. */
    private transient Set<String> fieldsToSetToDefault;

    /** Returns false when the database refuses the write (constraint, trigger) or the row is gone. */
    public boolean save() {
        ModelTable table = ModelTable.of(getClass());
        try {
            SQLiteDatabase db = LitePal.getDatabase();
            long id = table.id(this);
            if (baseObjId > 0) {
                ContentValues values = table.values(this, fieldsToSetToDefault);
                // A model without other columns still updates its id, which tells whether the row exists.
                values.put("id", id > 0 ? id : baseObjId);
                int rows = db.update(table.name, values, "id = ?", new String[]{String.valueOf(baseObjId)});
                if (rows == 0) {
                    return false;
                }
                if (id > 0) {
                    baseObjId = id;
                } else {
                    table.setId(this, baseObjId);
                }
            } else {
                ContentValues values = table.values(this, null);
                if (id > 0) {
                    values.put("id", id);
                }
                baseObjId = db.insertOrThrow(table.name, null, values);
                table.setId(this, baseObjId);
            }
            if (fieldsToSetToDefault != null) {
                fieldsToSetToDefault.clear();
            }
            return true;
        } catch (SQLException e) {
            Log.e(TAG, "save into " + table.name + " failed", e);
            return false;
        }
    }

    /**
     * Deletes the row of this model (its saved row id, or else its id field) and returns the
     * number of rows deleted. The model is no longer saved afterwards.
     */
    public int delete() {
        ModelTable table = ModelTable.of(getClass());
        long id = baseObjId > 0 ? baseObjId : table.id(this);
        if (id <= 0) {
            return 0;
        }
        int rows = LitePal.getDatabase().delete(table.name, "id = ?", new String[]{String.valueOf(id)});
        baseObjId = 0;
        return rows;
    }

    public boolean isSaved() {
        return baseObjId > 0;
    }

    /** Makes the next save of a saved model write this field's default (0, false or null). */
    public void setToDefault(String fieldName) {
        if (fieldsToSetToDefault == null) {
            fieldsToSetToDefault = new HashSet<>();
        }
        fieldsToSetToDefault.add(fieldName.toLowerCase(Locale.ROOT));
    }
}
