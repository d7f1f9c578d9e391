package com.renrolio.inoutstock.data.repo;

import com.renrolio.inoutstock.data.model.Warehouse;
import com.renrolio.inoutstock.sync.SyncOps;

import java.util.List;

import org.litepal.LitePal;

public class WarehouseRepo {

    public static List<Warehouse> listAll() {
        return LitePal.order("id desc").find(Warehouse.class);
    }

    public static List<Warehouse> search(String keyword) {
        if (keyword == null || keyword.trim().isEmpty()) {
            return listAll();
        }
        String k = "%" + keyword.trim() + "%";
        return LitePal.where("name like ? or code like ? or address like ? or remark like ?", k, k, k, k)
                .order("id desc")
                .find(Warehouse.class);
    }

    public static List<Warehouse> queryPaged(String keyword, int page, int pageSize) {
        // page is 1-based, and page and size are both at least 1. Page 2 with size 10 gives offset
        // 10.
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
        // Matches the trimmed keyword against either column. When several rows match, the one with
        // the highest id is returned.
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
            // Only a successful save is queued for sync. Exceptions are printed and returned as
            // false.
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
            // Matches by server id, then trimmed code, with no name step. A matched row has every
            // field overwritten, even with null, and nothing is queued for sync.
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

    public static void clearAll() {
        // Removes every local warehouse row and queues nothing for sync.
        LitePal.deleteAll(Warehouse.class);
    }
}
