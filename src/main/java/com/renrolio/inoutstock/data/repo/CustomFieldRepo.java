/*
 * Reads and writes CustomField rows through static LitePal calls. Both query methods collect SQL
 * clauses and matching arguments, join the clauses with AND, and pass the condition followed by
 * its values to LitePal.where, newest update first. cacheFromServer merges a server list into
 * local rows by id and can first clear one target. existsKey checks that a field key is unused
 * within a target.
 */
package com.renrolio.inoutstock.data.repo;

import com.renrolio.inoutstock.data.model.CustomField;

import java.util.ArrayList;
import java.util.List;

import org.litepal.LitePal;

public class CustomFieldRepo {
    public static List<CustomField> query(int target, String keyword) {
        List<String> clauses = new ArrayList<>();
        List<String> args = new ArrayList<>();
        // only targets 1 and 2 narrow the query; any other value lists all targets
        if (target == 1 || target == 2) {
            clauses.add("target = ?");
            args.add(String.valueOf(target));
        }
        // Unlike queryPaged, the keyword is not trimmed here, so " ab" matches only text
        // containing that leading space. Any % or _ in the keyword acts as a LIKE wildcard.
        if (keyword != null && !keyword.isEmpty()) {
            clauses.add("(fieldKey like ? or label like ?)");
            args.add("%" + keyword + "%");
            args.add("%" + keyword + "%");
        }
        String where = String.join(" AND ", clauses);
        String[] argArr = args.toArray(new String[0]);
        List<CustomField> result;
        if (clauses.isEmpty()) {
            result = LitePal.order("updatedAt desc").find(CustomField.class);
        } else {
            // where() takes the condition as its first element, followed by the bound values. For
            // example, target 1 and keyword "ab" give {"target = ? AND (fieldKey like ? or label
            // like ?)", "1", "%ab%", "%ab%"}.
            String[] sqlArgs = new String[argArr.length + 1];
            sqlArgs[0] = where;
            System.arraycopy(argArr, 0, sqlArgs, 1, argArr.length);
            result = LitePal.where(sqlArgs)
                    .order("updatedAt desc")
                    .find(CustomField.class);
        }
        // Turns a null result into an empty list; queryPaged returns LitePal's result without this
        // guard.
        return result == null ? new ArrayList<>() : result;
    }

    public static List<CustomField> queryPaged(int target, String keyword, int page, int pageSize) {
        List<String> clauses = new ArrayList<>();
        List<String> args = new ArrayList<>();
        if (target == 1 || target == 2) {
            clauses.add("target = ?");
            args.add(String.valueOf(target));
        }
        if (keyword != null && !keyword.trim().isEmpty()) {
            clauses.add("(fieldKey like ? or label like ?)");
            String like = "%" + keyword.trim() + "%";
            args.add(like);
            args.add(like);
        }
        // A page or size below 1 becomes 1, so page 0 behaves as page 1, and page 3 of size 20
        // reads from offset 40.
        int safePage = Math.max(1, page);
        int safeSize = Math.max(1, pageSize);
        if (clauses.isEmpty()) {
            // Ordering by id desc breaks ties between equal updatedAt values, so rows keep their
            // order from one page to the next.
            return LitePal.order("updatedAt desc, id desc")
                .limit(safeSize)
                .offset((safePage - 1) * safeSize)
                .find(CustomField.class);
        }
        String[] sqlArgs = new String[args.size() + 1];
        sqlArgs[0] = String.join(" AND ", clauses);
        for (int i = 0; i < args.size(); i++) {
            sqlArgs[i + 1] = args.get(i);
        }
        return LitePal.where(sqlArgs)
            .order("updatedAt desc, id desc")
            .limit(safeSize)
            .offset((safePage - 1) * safeSize)
            .find(CustomField.class);
    }

    public static void cacheFromServer(List<CustomField> items, int target, boolean replaceTarget) {
        // The delete runs before the null check, so replaceTarget with null items still empties
        // that target.
        if (replaceTarget && (target == 1 || target == 2)) {
            LitePal.deleteAll(CustomField.class, "target = ?", String.valueOf(target));
        }
        if (items == null) return;
        for (CustomField incoming : items) {
            // Matching is by id, so null entries and entries without a positive id are skipped.
            if (incoming == null || incoming.getId() <= 0) continue;
            CustomField exists = LitePal.find(CustomField.class, incoming.getId());
            if (exists == null) {
                incoming.save();
                continue;
            }
            // Copies every field except id onto the local row, overwriting its timestamps as well.
            exists.setTarget(incoming.getTarget());
            exists.setFieldKey(incoming.getFieldKey());
            exists.setLabel(incoming.getLabel());
            exists.setType(incoming.getType());
            exists.setOptionsJson(incoming.getOptionsJson());
            exists.setRequired(incoming.getRequired());
            exists.setCreatedAt(incoming.getCreatedAt());
            exists.setUpdatedAt(incoming.getUpdatedAt());
            exists.save();
        }
    }

    /**
     * insert and update both call the same save(); LitePal inserts or updates depending on whether
     * the object is already stored.
     */
    public static void insert(CustomField field) {
        field.save();
    }

    public static void update(CustomField field) {
        field.save();
    }

    /**
     * A positive exceptId leaves that row out, so saving an edited field does not clash with its
     * own key. Zero or less checks every row of the target.
     */
    public static boolean existsKey(int target, String key, long exceptId) {
        if (exceptId > 0) {
            return LitePal.where("target = ? and fieldKey = ? and id != ?", String.valueOf(target), key, String.valueOf(exceptId)).count(CustomField.class) > 0;
        }
        return LitePal.where("target = ? and fieldKey = ?", String.valueOf(target), key).count(CustomField.class) > 0;
    }

    public static void delete(long id) {
        LitePal.delete(CustomField.class, id);
    }
}
