/*
 * Stores warehouses in the local LitePal table and manages a standalone default warehouse whose id
 * is kept in SharedPreferences. Lists and searches are sorted by id descending. save queues each
 * successful save for sync through SyncOps, while cacheFromServer and ensureLocalDefault write
 * rows without queueing them. ensureLocalDefault creates or adopts the default row and records its
 * id. isLocalDefault reads that record through recordedLocalDefault, which accepts the stored id
 * only while that row still has the default code.
 */
package com.renrolio.inoutstock.data.repo;

import android.content.Context;
import android.content.SharedPreferences;

import com.renrolio.inoutstock.data.model.Warehouse;
import com.renrolio.inoutstock.sync.SyncOps;

import java.util.List;

import org.litepal.LitePal;

public class WarehouseRepo {
    /** Part of the local backup, so the stored id always matches the restored database. */
    private static final String LOCAL_DEFAULTS = "local_warehouse_defaults";
    private static final String KEY_DEFAULT_ID = "default_warehouse_id";
    /**
     * The code that marks the default row. recordedLocalDefault rejects a stored id whose row has
     * any other code.
     */
    private static final String LOCAL_DEFAULT_CODE = "WH-DEFAULT";
    private static final String LOCAL_DEFAULT_NAME = "默认仓库";

    public static List<Warehouse> listAll() {
        return LitePal.order("id desc").find(Warehouse.class);
    }

    public static List<Warehouse> search(String keyword) {
        if (keyword == null || keyword.trim().isEmpty()) {
            return listAll();
        }
        String k = "%" + keyword.trim() + "%";
        // Matches the pattern against name, code, address and remark.
        return LitePal.where("name like ? or code like ? or address like ? or remark like ?", k, k, k, k)
                .order("id desc")
                .find(Warehouse.class);
    }

    public static List<Warehouse> queryPaged(String keyword, int page, int pageSize) {
        int safePage = Math.max(1, page);
        int safeSize = Math.max(1, pageSize);
        int offset = (safePage - 1) * safeSize;
        if (keyword == null || keyword.trim().isEmpty()) {
            return LitePal.order("id desc")
                    .limit(safeSize)
                    .offset(offset)
                    .find(Warehouse.class);
        }
        String k = "%" + keyword.trim() + "%";
        return LitePal.where("name like ? or code like ? or address like ? or remark like ?", k, k, k, k)
                .order("id desc")
                .limit(safeSize)
                .offset(offset)
                .find(Warehouse.class);
    }

    public static Warehouse findByCodeOrName(String keyword) {
        if (keyword == null || keyword.trim().isEmpty()) {
            return null;
        }
        // The same trimmed text is compared with both code and name. When several rows match, the
        // one with the highest id is returned.
        List<Warehouse> list = LitePal.where("code = ? or name = ?", keyword.trim(), keyword.trim())
                .order("id desc")
                .limit(1)
                .find(Warehouse.class);
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    public static boolean save(Warehouse warehouse) {
        if (warehouse == null) {
            return false;
        }
        try {
            // The warehouse is queued for sync only after a successful save. Exceptions are
            // printed and give false.
            boolean ok = warehouse.save();
            if (ok) {
                SyncOps.enqueueWarehouse(warehouse);
            }
            return ok;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** 批量缓存服务器返回的仓库：按 id 或编码匹配本地记录，匹配到则覆盖，否则新增。 */
    public static int cacheFromServer(List<Warehouse> list) {
        if (list == null) return 0;
        int n = 0;
        for (Warehouse w : list) {
            if (w == null) continue;
            Warehouse local = null;
            // Rows are matched by id and then by trimmed code, not by name. Name, address and
            // remark are overwritten even when the server sends null.
            if (w.getId() > 0) {
                local = LitePal.find(Warehouse.class, w.getId());
            }
            if (local == null && w.getCode() != null && !w.getCode().trim().isEmpty()) {
                List<Warehouse> same = LitePal.where("code = ?", w.getCode().trim())
                        .limit(1)
                        .find(Warehouse.class);
                if (!same.isEmpty()) {
                    local = same.get(0);
                }
            }
            if (local != null) {
                if (w.getId() > 0) local.setId(w.getId());
                local.setName(w.getName());
                local.setCode(w.getCode());
                local.setAddress(w.getAddress());
                local.setRemark(w.getRemark());
                if (local.save()) n++;
            } else {
                if (w.save()) n++;
            }
        }
        return n;
    }

    /**
     * Returns the standalone default warehouse, creating it on first use. A stored id whose row is
     * gone or no longer carries the default code (say, its insert was rolled back and the id
     * reused) is replaced; an existing row with the default code is adopted instead of adding a
     * second one. The row is saved directly and not queued for sync.
     */
    public static synchronized Warehouse ensureLocalDefault(Context context) {
        Warehouse warehouse = recordedLocalDefault(context);
        if (warehouse != null) {
            return warehouse;
        }
        SharedPreferences prefs = context.getSharedPreferences(LOCAL_DEFAULTS, Context.MODE_PRIVATE);
        // When several rows have the default code, the one with the lowest id is adopted.
        List<Warehouse> same = LitePal.where("code = ?", LOCAL_DEFAULT_CODE)
                .order("id")
                .limit(1)
                .find(Warehouse.class);
        if (same != null && !same.isEmpty()) {
            warehouse = same.get(0);
        } else {
            warehouse = new Warehouse();
            warehouse.setCode(LOCAL_DEFAULT_CODE);
            warehouse.setName(LOCAL_DEFAULT_NAME);
            // A failed insert throws instead of returning null, so callers never get an unsaved
            // default.
            if (!warehouse.save()) {
                throw new IllegalStateException("Local default warehouse could not be saved");
            }
        }
        // commit writes synchronously and reports the result. If it fails, the row still exists,
        // and the next call finds it by code and adopts it.
        if (!prefs.edit().putLong(KEY_DEFAULT_ID, warehouse.getId()).commit()) {
            throw new IllegalStateException("Local default warehouse could not be recorded");
        }
        return warehouse;
    }

    /**
     * True when the trimmed value is the code or name of the recorded default warehouse. Nothing
     * is created here, so before first use this is always false.
     */
    public static boolean isLocalDefault(Context context, String warehouse) {
        if (context == null || warehouse == null || warehouse.trim().isEmpty()) {
            return false;
        }
        Warehouse saved = recordedLocalDefault(context);
        if (saved == null) {
            return false;
        }
        String value = warehouse.trim();
        // getCode() cannot be null here because recordedLocalDefault only returns rows whose code
        // equals the default code. A null name is compared as "".
        return value.equals(saved.getCode().trim())
                || value.equals(saved.getName() == null ? "" : saved.getName().trim());
    }

    private static Warehouse recordedLocalDefault(Context context) {
        long id = context.getSharedPreferences(LOCAL_DEFAULTS, Context.MODE_PRIVATE)
                .getLong(KEY_DEFAULT_ID, 0);
        // An unset preference reads as 0, which skips the database lookup.
        Warehouse saved = id > 0 ? LitePal.find(Warehouse.class, id) : null;
        return saved != null && LOCAL_DEFAULT_CODE.equals(saved.getCode()) ? saved : null;
    }

    public static void clearAll() {
        // Deletes every warehouse but leaves the stored default id. Afterwards
        // recordedLocalDefault returns null, and the next ensureLocalDefault call creates a new
        // default.
        LitePal.deleteAll(Warehouse.class);
    }
}
