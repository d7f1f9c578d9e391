/*
 * Stores trading partners in the local LitePal table. It covers paged and keyword searches,
 * filtering by the enabled and deleted flags, lookups of a single record, saves that fill in
 * timestamps, deletion, and merging server lists into the table. In queries, enabled is compared
 * with "1" and deleted with "0". filterEnabled applies a similar rule in memory, keeping rows with
 * deleted equal to 0 and enabled not equal to 0. getMaxUpdatedAt reads the newest updatedAt stored
 * locally; cacheFromServer sets that value on each record it merges, from the incoming record or
 * from the current time.
 */
package com.renrolio.inoutstock.data.repo;

import android.text.TextUtils;

import com.renrolio.inoutstock.data.model.TradingPartner;

import java.util.ArrayList;
import java.util.List;

import org.litepal.LitePal;

/**
 * 往来单位本地仓库 Repo。
 */
public class TradingPartnerRepo {

    // ---------- 查询 ----------

    public static List<TradingPartner> listAll() {
        // Lists every row, including disabled and deleted ones, sorted by name and then by newest
        // id.
        return LitePal.order("name asc, id desc").find(TradingPartner.class);
    }

    /**
     * Page and size are clamped to at least 1, so page 2 with size 20 skips 20 rows, and page 0 is
     * read as page 1.
     */
    public static List<TradingPartner> queryPaged(String keyword, int page, int pageSize) {
        int safePage = Math.max(1, page);
        int safeSize = Math.max(1, pageSize);
        int offset = (safePage - 1) * safeSize;
        if (TextUtils.isEmpty(keyword)) {
            return LitePal.order("name asc, id desc")
                    .limit(safeSize)
                    .offset(offset)
                    .find(TradingPartner.class);
        }
        String k = "%" + keyword.trim() + "%";
        // The six LIKE placeholders each take the same pattern, so a match in any of these columns
        // includes the row.
        return LitePal.where("name like ? or code like ? or contact like ? or phone like ? or address like ? or remark like ?", k, k, k, k, k, k)
                .order("name asc, id desc")
                .limit(safeSize)
                .offset(offset)
                .find(TradingPartner.class);
    }

    public static List<TradingPartner> queryEnabledPaged(String keyword, int page, int pageSize) {
        int safePage = Math.max(1, page);
        int safeSize = Math.max(1, pageSize);
        int offset = (safePage - 1) * safeSize;
        if (TextUtils.isEmpty(keyword)) {
            // Both flags are passed as strings, to be compared against the stored 1/0 values.
            return LitePal.where("enabled = ? and deleted = ?", "1", "0")
                    .order("name asc, id desc")
                    .limit(safeSize)
                    .offset(offset)
                    .find(TradingPartner.class);
        }
        String k = "%" + keyword.trim() + "%";
        // Unlike queryPaged, the keyword here searches only name, code, contact and phone, not
        // address or remark.
        return LitePal.where("enabled = ? and deleted = ? and (name like ? or code like ? or contact like ? or phone like ?)", "1", "0", k, k, k, k)
                .order("name asc, id desc")
                .limit(safeSize)
                .offset(offset)
                .find(TradingPartner.class);
    }

    /**
     * 本地最大的 updatedAt。空表返回 0。
     */
    public static long getMaxUpdatedAt() {
        // Sorts by updatedAt descending and reads only the first row. An empty table gives 0.
        List<TradingPartner> list = LitePal.order("updatedAt desc, id desc")
                .limit(1).find(TradingPartner.class);
        if (list == null || list.isEmpty()) {
            return 0;
        }
        return list.get(0).getUpdatedAt();
    }

    /** 启用且未删除的往来单位 */
    public static List<TradingPartner> listEnabled() {
        return LitePal.where("enabled = ? and deleted = ?", "1", "0")
                .order("name asc, id desc").find(TradingPartner.class);
    }

    /**
     * 按编码/名称精确匹配启用且未删除的往来单位，编码优先。
     */
    public static TradingPartner findByNameOrCode(String key) {
        // An exact code match on an enabled, undeleted row wins. Only when there is none is the
        // same trimmed key tried as a name. If neither matches, the result is null.
        if (TextUtils.isEmpty(key)) return null;
        List<TradingPartner> list = LitePal.where("code = ? and enabled = ? and deleted = ?",
                        key.trim(), "1", "0")
                .limit(1).find(TradingPartner.class);
        if (list != null && !list.isEmpty()) return list.get(0);
        list = LitePal.where("name = ? and enabled = ? and deleted = ?",
                        key.trim(), "1", "0")
                .limit(1).find(TradingPartner.class);
        return list != null && !list.isEmpty() ? list.get(0) : null;
    }

    /** 模糊搜索 */
    public static List<TradingPartner> search(String keyword) {
        if (TextUtils.isEmpty(keyword)) {
            // An empty keyword returns every row through listAll, without filtering out disabled
            // or deleted rows.
            return listAll();
        }
        String k = "%" + keyword.trim() + "%";
        return LitePal.where("name like ? or code like ? or contact like ? or phone like ? or address like ? or remark like ?", k, k, k, k, k, k)
                .order("name asc, id desc").find(TradingPartner.class);
    }

    // ---------- 增改 ----------

    public static boolean save(TradingPartner item) {
        if (item == null) {
            return false;
        }
        try {
            long now = System.currentTimeMillis();
            // A createdAt or updatedAt of 0 or less counts as unset and is filled with the current
            // time; positive values are kept.
            if (item.getCreatedAt() <= 0) {
                item.setCreatedAt(now);
            }
            if (item.getUpdatedAt() <= 0) {
                item.setUpdatedAt(now);
            }
            return item.save();
        } catch (Exception e) {
            return false;
        }
    }

    /** 物理删除本地副本。 */
    public static void deleteLocal(long id) {
        // Ids of 0 or less are ignored, and any delete failure is swallowed.
        if (id <= 0) {
            return;
        }
        try {
            LitePal.delete(TradingPartner.class, id);
        } catch (Exception ignored) {
        }
    }

    // ---------- 缓存（从服务器拉下来的合并）----------

    /**
     * 把服务器数据合并进本地表：按 id、编码、名称依次匹配本地记录，匹配到则用服务器数据覆盖，否则新增。
     *
     * @param partners 服务器返回的列表
     * @return 实际落库条数
     */
    public static int cacheFromServer(List<TradingPartner> partners) {
        // Each server record is matched to a local row by id first, then by trimmed code, then by
        // trimmed name. A null list gives 0, and null entries are skipped.
        if (partners == null) {
            return 0;
        }
        int count = 0;
        for (TradingPartner src : partners) {
            if (src == null) {
                continue;
            }
            TradingPartner local = null;
            if (src.getId() > 0) {
                local = LitePal.find(TradingPartner.class, src.getId());
            }
            if (local == null && !TextUtils.isEmpty(src.getCode())) {
                List<TradingPartner> same = LitePal.where("code = ?", src.getCode().trim())
                        .limit(1).find(TradingPartner.class);
                if (!same.isEmpty()) {
                    local = same.get(0);
                }
            }
            if (local == null && !TextUtils.isEmpty(src.getName())) {
                // 按编码未匹配到时按名称匹配
                List<TradingPartner> same = LitePal.where("name = ?", src.getName().trim())
                        .limit(1).find(TradingPartner.class);
                if (!same.isEmpty()) {
                    local = same.get(0);
                }
            }
            long nowMs = System.currentTimeMillis();
            if (local != null) {
                // A local row found by code or name takes the server's id, so the two copies line
                // up by id afterwards.
                if (src.getId() > 0) {
                    local.setId(src.getId());
                }
                // Code and name are overwritten only when the server sends a non-empty value. The
                // fields below are always overwritten, even when the server sends null.
                if (!TextUtils.isEmpty(src.getCode())) {
                    local.setCode(src.getCode());
                }
                if (!TextUtils.isEmpty(src.getName())) {
                    local.setName(src.getName());
                }
                local.setType(src.getType());
                local.setContact(src.getContact());
                local.setPhone(src.getPhone());
                local.setAddress(src.getAddress());
                local.setRemark(src.getRemark());
                local.setExtJson(src.getExtJson());
                // Any positive enabled value is stored as 1, and 0 or a negative value is stored
                // as 0.
                local.setEnabled(src.getEnabled() > 0 ? 1 : 0);
                local.setDeleted(src.getDeleted());
                // The server's updatedAt is kept when it is positive; otherwise the current time
                // is used. An existing local createdAt is kept.
                long incomingUpdated = src.getUpdatedAt() > 0 ? src.getUpdatedAt() : nowMs;
                local.setUpdatedAt(incomingUpdated);
                if (local.getCreatedAt() <= 0) {
                    local.setCreatedAt(nowMs);
                }
                if (local.save()) {
                    count++;
                }
            } else {
                // A new row keeps its own positive timestamps, and any unset one is filled with
                // the current time.
                src.setCreatedAt(src.getCreatedAt() > 0 ? src.getCreatedAt() : nowMs);
                src.setUpdatedAt(src.getUpdatedAt() > 0 ? src.getUpdatedAt() : nowMs);
                if (src.save()) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * 过滤掉空项、禁用与已删除的往来单位。
     */
    public static List<TradingPartner> filterEnabled(List<TradingPartner> partners) {
        // Returns a new list, and returns an empty list for null input.
        List<TradingPartner> result = new ArrayList<>();
        if (partners == null) {
            return result;
        }
        for (TradingPartner p : partners) {
            if (p == null) continue;
            if (p.getDeleted() != 0) continue;
            if (p.getEnabled() == 0) continue;
            result.add(p);
        }
        return result;
    }
}
