/*
 * Stores and queries storage locations, each with warehouse, shelf, qrCode and remark, through
 * LitePal. Lookups cover keyword search, paged filtering by warehouse and keyword, and exact
 * matches by QR code or shelf, all ordered by id descending. save queues a successful local save
 * with SyncOps.enqueueLocation, while cacheFromServer merges server records by id and then qrCode
 * without queueing them.
 */
package com.renrolio.inoutstock.data.repo;

import com.renrolio.inoutstock.data.model.Location;
import com.renrolio.inoutstock.sync.SyncOps;

import java.util.List;

import org.litepal.LitePal;

public class LocationRepo {

    public static List<Location> listAll() {
        // Ordered by id only, newest insert first, with no updatedAt ordering.
        return LitePal.order("id desc").find(Location.class);
    }

    public static List<Location> search(String keyword) {
        // Null or blank keyword falls back to the full list.
        if (keyword == null || keyword.trim().isEmpty()) {
            return listAll();
        }
        String k = "%" + keyword.trim() + "%";
        return LitePal.where("warehouse like ? or shelf like ? or qrCode like ?", k, k, k)
                .order("id desc")
                .find(Location.class);
    }

    public static List<Location> queryPaged(String warehouse, String keyword, int pageNo, int pageSize) {
        // Picks one of four queries by which filters are non-blank: warehouse plus keyword,
        // warehouse only, keyword only, or none. Warehouse is an exact trimmed match, keyword a
        // substring match, and page 3 of size 20 gives offset 40.
        int safePage = Math.max(1, pageNo);
        int safeSize = Math.max(1, pageSize);
        int offset = (safePage - 1) * safeSize;
        boolean hasWarehouse = warehouse != null && !warehouse.trim().isEmpty();
        boolean hasKeyword = keyword != null && !keyword.trim().isEmpty();
        if (hasWarehouse && hasKeyword) {
            String k = "%" + keyword.trim() + "%";
            // With a warehouse chosen, the keyword searches shelf, qrCode and remark but not the
            // warehouse name.
            return LitePal.where("warehouse = ? AND (shelf LIKE ? OR qrCode LIKE ? OR remark LIKE ?)", warehouse.trim(), k, k, k)
                    .order("id desc")
                    .limit(safeSize)
                    .offset(offset)
                    .find(Location.class);
        }
        if (hasWarehouse) {
            return LitePal.where("warehouse = ?", warehouse.trim())
                    .order("id desc")
                    .limit(safeSize)
                    .offset(offset)
                    .find(Location.class);
        }
        if (hasKeyword) {
            String k = "%" + keyword.trim() + "%";
            // Without a warehouse, the keyword also searches the warehouse name.
            return LitePal.where("warehouse LIKE ? OR shelf LIKE ? OR qrCode LIKE ? OR remark LIKE ?", k, k, k, k)
                    .order("id desc")
                    .limit(safeSize)
                    .offset(offset)
                    .find(Location.class);
        }
        return LitePal.order("id desc").limit(safeSize).offset(offset).find(Location.class);
    }

    /**
     * 扫码识别：按二维码精确查库位。
     */
    public static Location findByQr(String qr) {
        // Blank input returns null; the query itself uses qr as passed, without trimming.
        if (qr == null || qr.trim().isEmpty()) {
            return null;
        }
        List<Location> rows = LitePal.where("qrCode = ?", qr).limit(1).find(Location.class);
        return (rows != null && !rows.isEmpty()) ? rows.get(0) : null;
    }

    /**
     * 按二维码或货架号查询库位，仓库为空时不限定仓库。
     */
    public static Location findByWarehouseAndCodeOrShelf(String warehouse, String codeOrShelf) {
        if (codeOrShelf == null || codeOrShelf.trim().isEmpty()) {
            return null;
        }
        String code = codeOrShelf.trim();
        List<Location> rows;
        // A blank warehouse searches all warehouses; the trimmed code must equal qrCode or shelf,
        // and the newest id wins when several match.
        if (warehouse == null || warehouse.trim().isEmpty()) {
            rows = LitePal.where("qrCode = ? OR shelf = ?", code, code)
                    .order("id desc")
                    .limit(1)
                    .find(Location.class);
        } else {
            String w = warehouse.trim();
            rows = LitePal.where("warehouse = ? AND (qrCode = ? OR shelf = ?)", w, code, code)
                    .order("id desc")
                    .limit(1)
                    .find(Location.class);
        }
        return (rows != null && !rows.isEmpty()) ? rows.get(0) : null;
    }

    public static boolean save(Location location) {
        if (location == null) {
            return false;
        }
        try {
            boolean success = location.save();
            // Only a persisted location is queued for sync.
            if (success) {
                SyncOps.enqueueLocation(location);
            }
            return success;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 将服务端库位列表写入本地
     */
    public static int cacheFromServer(List<Location> list) {
        // Returns the number saved; null entries and failed saves are skipped without stopping the
        // loop.
        if (list == null) {
            return 0;
        }
        int count = 0;
        for (Location location : list) {
            if (location == null) {
                continue;
            }
            Location old = null;
            // Matches by server id first, then by trimmed qrCode.
            if (location.getId() > 0) {
                old = LitePal.find(Location.class, location.getId());
            }
            if (old == null && location.getQrCode() != null && !location.getQrCode().trim().isEmpty()) {
                List<Location> r = LitePal.where("qrCode = ?", location.getQrCode().trim())
                        .limit(1)
                        .find(Location.class);
                if (!r.isEmpty()) {
                    old = r.get(0);
                }
            }
            if (old != null) {
                // The matched row takes the server id, and every field including createdAt is
                // overwritten as sent, even null or zero.
                if (location.getId() > 0) {
                    old.setId(location.getId());
                }
                old.setQrCode(location.getQrCode());
                old.setWarehouse(location.getWarehouse());
                old.setShelf(location.getShelf());
                old.setRemark(location.getRemark());
                old.setCreatedAt(location.getCreatedAt());
                old.setUpdatedAt(location.getUpdatedAt() > 0 ? location.getUpdatedAt() : System.currentTimeMillis());
                if (!old.save()) {
                    continue;
                }
            } else {
                // A new row keeps its own createdAt; only a non-positive updatedAt is defaulted to
                // now.
                if (location.getUpdatedAt() <= 0) {
                    location.setUpdatedAt(System.currentTimeMillis());
                }
                if (!location.save()) {
                    continue;
                }
            }
            count++;
        }
        return count;
    }

    public static Location findById(long id) {
        // Non-positive ids are treated as absent without a query.
        if (id <= 0) {
            return null;
        }
        return LitePal.find(Location.class, id);
    }

    /**
     * 清空缓存
     */
    public static void clearAll() {
        // Exceptions are printed and swallowed, so callers cannot tell whether rows were removed.
        try {
            LitePal.deleteAll(Location.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exact warehouse match with no trimming or blank check.
     */
    public static List<Location> listByWarehouse(String warehouse) {
        return LitePal.where("warehouse = ?", warehouse)
                .order("id desc")
                .find(Location.class);
    }

    public static List<Location> searchByWarehouse(String warehouse, String keyword) {
        String condition = "warehouse = ? AND (shelf LIKE ? OR qrCode LIKE ?)";
        // The keyword is wrapped as given and matched as a substring of shelf or qrCode within
        // that warehouse.
        String kw = "%" + keyword + "%";
        return LitePal.where(condition, warehouse, kw, kw)
                .order("id desc")
                .find(Location.class);
    }
}
