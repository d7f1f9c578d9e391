/*
 * Manages label templates stored through LitePal, hiding rows whose deleted flag is 1 from lookups
 * and deleting only by setting that flag. saveFromPayload turns a CloudTemplatePayload into a
 * stored template, matching by trimmed name and handling a clash by overwrite, a numbered rename,
 * or an exception. The SOURCE_ constants record where a template came from and sourceLabel turns
 * them into display text. Reads catch Throwable: single lookups return null, and the list queries
 * retry without the deleted filter.
 */
package com.renrolio.inoutstock.data.repo;

import android.text.TextUtils;

import com.renrolio.inoutstock.data.model.LabelTemplate;

import java.util.ArrayList;
import java.util.List;

import org.litepal.LitePal;

public final class LabelTemplateRepo {

    /**
     * Values stored in a template's source field; sourceLabel maps each to display text.
     */
    public static final String SOURCE_LOCAL = "local";
    public static final String SOURCE_CLOUD_DOWNLOAD = "cloud_download";
    public static final String SOURCE_CLOUD_ASSIGNED = "cloud_assigned";
    public static final String SOURCE_CLOUD_MINE = "cloud_mine";

    /**
     * Policies for saveFromPayload when a live template of the same name exists; any other value
     * behaves like overwrite.
     */
    public static final int CONFLICT_OVERWRITE = 1;
    public static final int CONFLICT_RENAME = 2;
    public static final int CONFLICT_FAIL = 3;

    private LabelTemplateRepo() {
    }

    public static List<LabelTemplate> listAll() {
        try {
            // If the filtered query throws, the retry drops the deleted condition and so can
            // include soft-deleted rows; a second failure gives an empty list.
            return LitePal.where("deleted = ?", "0")
                    .order("updatedAt desc, id desc")
                    .find(LabelTemplate.class);
        } catch (Throwable e) {
            try {
                return LitePal.order("updatedAt desc, id desc").find(LabelTemplate.class);
            } catch (Throwable e2) {
                return new ArrayList<>();
            }
        }
    }

    public static List<LabelTemplate> queryPaged(int pageNo, int pageSize) {
        int safePage = Math.max(1, pageNo);
        int safeSize = Math.max(1, pageSize);
        // 1-based paging, e.g. page 2 of size 10 starts at offset 10.
        int offset = (safePage - 1) * safeSize;
        try {
            return LitePal.where("deleted = ?", "0")
                    .order("updatedAt desc, id desc")
                    .limit(safeSize)
                    .offset(offset)
                    .find(LabelTemplate.class);
        } catch (Throwable e) {
            // Retry without the deleted filter; unlike listAll, this retry is not itself guarded.
            return LitePal.order("updatedAt desc, id desc").limit(safeSize).offset(offset).find(LabelTemplate.class);
        }
    }

    public static LabelTemplate findById(long id) {
        if (id <= 0L) {
            return null;
        }
        try {
            LabelTemplate template = LitePal.find(LabelTemplate.class, id);
            // A soft-deleted row is reported as absent.
            return template != null && template.getDeleted() == 0 ? template : null;
        } catch (Throwable e) {
            return null;
        }
    }

    public static LabelTemplate findByName(String templateName) {
        // The name is trimmed before matching and blank names never match.
        String name = safe(templateName);
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        try {
            List<LabelTemplate> rows = LitePal.where("templateName = ? and deleted = ?", name, "0")
                    .limit(1)
                    .find(LabelTemplate.class);
            return rows == null || rows.isEmpty() ? null : rows.get(0);
        } catch (Throwable e) {
            return null;
        }
    }

    public static LabelTemplate saveFromPayload(CloudTemplatePayload payload, String forcedSource, int conflictPolicy) {
        // payload must be non-null; blank template JSON throws IllegalArgumentException before any
        // lookup.
        String templateJson = safe(payload.rawTemplateJson);
        if (TextUtils.isEmpty(templateJson)) {
            throw new IllegalArgumentException("templateJson 为空");
        }
        // The name falls back to the code, then to a fixed default when both are blank.
        String baseName = firstNonEmpty(payload.templateName, payload.templateCode, "云端模板");
        LabelTemplate existing = findByName(baseName);
        String finalName = baseName;
        // CONFLICT_FAIL throws on a clash, CONFLICT_RENAME saves a new row under a free numbered
        // name, and otherwise the existing row is updated in place.
        if (existing != null && conflictPolicy == CONFLICT_FAIL) {
            throw new IllegalStateException("本地已有同名模板");
        }
        if (existing != null && conflictPolicy == CONFLICT_RENAME) {
            finalName = nextAvailableName(baseName);
            existing = null;
        }
        long now = System.currentTimeMillis();
        LabelTemplate template = existing != null ? existing : new LabelTemplate();
        // createdAt is set only on a new or never-stamped row, so an overwrite keeps the original
        // creation time.
        if (template.getCreatedAt() <= 0) {
            template.setCreatedAt(now);
        }
        template.setTemplateCode(safe(payload.templateCode));
        template.setTemplateName(finalName);
        template.setVersion(safe(payload.version));
        template.setCloudTemplateId(safe(payload.cloudTemplateId));
        // forcedSource beats the payload's own source, and both blank falls back to cloud
        // download.
        template.setSource(firstNonEmpty(forcedSource, payload.source, SOURCE_CLOUD_DOWNLOAD));
        template.setRemark(safe(payload.remark));
        // The stored preview is kept when the payload brings none.
        template.setPreviewImage(firstNonEmpty(payload.previewImage, template.getPreviewImage()));
        template.setRawTemplateJson(templateJson);
        template.setUpdatedAt(payload.updatedAt > 0 ? payload.updatedAt : now);
        template.setDeleted(0);
        // A failed save throws instead of returning null.
        if (!template.save()) {
            throw new IllegalStateException("模板保存失败");
        }
        return template;
    }

    public static boolean updatePreviewImage(long id, String filePath) {
        String path = safe(filePath);
        // Blank path or non-positive id returns false, and findById limits updates to live
        // templates.
        if (id <= 0L || TextUtils.isEmpty(path)) {
            return false;
        }
        LabelTemplate template = findById(id);
        if (template == null) {
            return false;
        }
        template.setPreviewImage(path);
        template.setUpdatedAt(System.currentTimeMillis());
        return template.save();
    }

    /**
     * Unknown non-blank sources are shown as stored and blank ones as local.
     */
    public static String sourceLabel(String source) {
        if (SOURCE_CLOUD_DOWNLOAD.equals(source)) {
            return "扫码下载";
        }
        if (SOURCE_CLOUD_ASSIGNED.equals(source)) {
            return "后台下发";
        }
        if (SOURCE_CLOUD_MINE.equals(source)) {
            return "我的云端";
        }
        if (SOURCE_LOCAL.equals(source)) {
            return "本地";
        }
        return TextUtils.isEmpty(source) ? "本地" : source;
    }

    /**
     * Flags the row instead of removing it; a missing or already deleted id returns false because
     * findById filters both.
     */
    public static boolean softDelete(long id) {
        LabelTemplate template = findById(id);
        if (template == null) {
            return false;
        }
        template.setDeleted(1);
        template.setUpdatedAt(System.currentTimeMillis());
        return template.save();
    }

    private static String nextAvailableName(String base) {
        String seed = safe(base);
        if (TextUtils.isEmpty(seed)) {
            seed = "云端模板";
        }
        // Numbering starts at 2, e.g. base "A" tries "A (2)", then "A (3)", until no live template
        // has that name, so names of soft-deleted rows can be reused.
        int index = 1;
        while (true) {
            index++;
            String candidate = seed + " (" + index + ")";
            if (findByName(candidate) == null) {
                return candidate;
            }
        }
    }

    /**
     * Returns the first argument that is non-blank after trimming, trimmed, or an empty string if
     * none is.
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            String text = safe(value);
            if (!TextUtils.isEmpty(text)) {
                return text;
            }
        }
        return "";
    }

    private static String safe(String value) {
        // Null becomes empty and anything else is trimmed.
        return value == null ? "" : value.trim();
    }

    /**
     * saveFromPayload does not read token, downloadUrl, downloadPath, isDefault or updatedAtText.
     */
    public static class CloudTemplatePayload {
        public String token;
        public String downloadUrl;
        public String downloadPath;
        public String rawTemplateJson;
        public String templateCode;
        public String templateName;
        public String version;
        public String cloudTemplateId;
        public String source;
        public String previewImage;
        public String remark;
        public boolean isDefault;
        public String updatedAtText;
        /**
         * A non-positive value makes saveFromPayload stamp the current time instead.
         */
        public long updatedAt;
    }
}
