/*
 * Shared checks for cloud asset responses. It normalizes member names, requires members, reads
 * positive ids and versions, parses timestamps, and confirms that a response matches the selection
 * or write the client asked for. The other contract classes in this package call normalize,
 * require and positiveLong, and these helpers report contract failures as
 * IllegalArgumentException. normalize is recursive and returns a new tree, while the confirming
 * methods only read their inputs and throw on a mismatch.
 */
package com.renrolio.inoutstock.ui.cloudasset;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Asset response member names and checks; names outside the known set are kept unchanged. */
public final class AssetWireContract {
    /**
     * Known member names, compared after the first letter is lowered. A name listed twice has no
     * effect because this is a set.
     */
    private static final Set<String> MEMBERS = new HashSet<>(Arrays.asList((
            "code message msg data id version items total card document cards repairs references allowedActions "
                    + "assetEnabled warehouseEnabled onlinePostingRequired lookups permissions departments "
                    + "suppliers users assetId assetIds assetNo name serialNo qrCode barcode status usageType "
                    + "categoryId brandId modelId placeId departmentId employeeId purchaseDate extJson dueAt "
                    + "createdAt updatedAt departmentName employeeName placeName categoryName brandName modelName "
                    + "documentNo kind remark cancelReason targetDepartmentId targetEmployeeId targetPlaceId "
                    + "linesJson faultDescription supplierName completionNotes cost enabled username displayName "
                    + "parentId userId fieldKey label type required optionsJson requiresSelection "
                    + "hasMore task assignedTo createdBy lines findings found "
                    + "discrepancies discrepancy reviewed observationJson reviewNote note duplicate "
                    + "outsideSnapshot line finding jobId copies message templateCode assetCompany assetCode "
                    + "assetName assetDepartment assetUser assetLocation assetPurchaseDate assetBrand assetModel "
                    + "events action operatorId beforeJson afterJson documentId reversalOfId operatorName "
                    + "personId personName referenceNamesAreCurrent "
                    + "stocked inUse uncategorized noLocation noPurchaseDate recentNew asOf since activities "
                    + "operations assets openChecks completedChecks canCheck key content next ceiling unresolved "
                    + "token valid invalid rows rowNumber values request errors errorsCsv imported "
                    + "enterpriseId sourceOrderId sourceStockId assetNoKey applicantId approvalRolesJson "
                    + "approversJson operationKey requestHash resultJson roleId mode referenceId "
                    + "includeChildren firstRoleId secondRoleId totalCount completedAt taskId expectedVersion "
                    + "snapshotJson reviewedBy reviewedVersion foundAt observedBy prefix digits dateKey value "
                    + "assetIdsJson dataJson sentAt activeAssetId openDocumentId closeDocumentId "
                    + "openedBy closedBy openedAt closedAt voidedAt title instructions intervalDays nextDueAt "
                    + "planId completedBy notes findingsTotal observedBy currentVersion observedAt "
                    + "assetVersion assetStatus assetName repair plan completion due states count overdue").split(" ")));
    /**
     * Members holding embedded JSON or templates; their insides are copied as they are rather than
     * renamed.
     */
    private static final Set<String> OPAQUE = new HashSet<>(Arrays.asList("extJson", "linesJson",
            "approvalRolesJson", "approversJson", "beforeJson", "afterJson", "resultJson", "snapshotJson",
            "observationJson", "assetIdsJson", "dataJson", "optionsJson", "template", "templateJson",
            "rawTemplateJson", "designJson"));

    private AssetWireContract() {}

    /** Converts only known asset members to camel case; opaque JSON members are copied unchanged. */
    public static JsonElement normalize(JsonElement source) {
        // Arrays are rebuilt element by element, so objects nested in lists are normalized too.
        if (source.isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonElement child : source.getAsJsonArray()) out.add(normalize(child));
            return out;
        }
        if (!source.isJsonObject()) return source.deepCopy();
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : source.getAsJsonObject().entrySet()) {
            String key = entry.getKey();
            // Only the first character is lowered. "AssetId" becomes "assetId", but "ASSETID"
            // becomes "aSSETID", which is not known, so the original key is kept.
            String owned = key.isEmpty() ? key
                    : Character.toLowerCase(key.charAt(0)) + key.substring(1);
            String name = MEMBERS.contains(owned) ? owned : key;
            // Unknown and opaque members are deep-copied without renaming anything inside them, so
            // an unknown wrapper shields its children from normalization.
            JsonElement value = MEMBERS.contains(owned) && !OPAQUE.contains(owned)
                    ? normalize(entry.getValue()) : entry.getValue().deepCopy();
            // Two source keys can map to one name, such as "Id" and "id". Equal values are merged
            // and differing ones are rejected.
            if (out.has(name) && !out.get(name).equals(value)) {
                throw new IllegalArgumentException("Conflicting asset response members");
            }
            out.add(name, value);
        }
        return out;
    }

    /**
     * Only presence is checked, so a member holding JSON null passes.
     */
    public static void require(JsonObject object, String... names) {
        for (String name : names) {
            if (!object.has(name)) {
                throw new IllegalArgumentException("Incomplete asset response: " + name);
            }
        }
    }

    /**
     * Reads the member as an exact long greater than zero. 7 and 7.0 give 7, while 7.5, 0, -1,
     * JSON null and objects end in IllegalArgumentException. A non-numeric string throws
     * NumberFormatException, which is itself an IllegalArgumentException.
     */
    public static long positiveLong(JsonObject object, String name) {
        require(object, name);
        try {
            long value = object.get(name).getAsBigDecimal().longValueExact();
            if (value <= 0) throw new IllegalArgumentException("Invalid asset identity/version");
            return value;
        } catch (ArithmeticException | UnsupportedOperationException | NullPointerException error) {
            throw new IllegalArgumentException("Invalid asset identity/version", error);
        }
    }

    /**
     * Text with an offset is parsed as such. If that fails, the text is reread as a local
     * date-time in UTC, and a failure there propagates as DateTimeParseException.
     */
    public static Instant instant(String value) {
        try {
            return OffsetDateTime.parse(value).toInstant();
        } catch (DateTimeParseException noOffset) {
            // Timestamps without an offset are read as UTC.
            return LocalDateTime.parse(value).toInstant(ZoneOffset.UTC);
        }
    }

    /** Issue and borrow always need a custodian; a transfer does when any asset is in use. */
    public static boolean needsCustody(String kind, JsonArray assets) {
        // Any other kind, including null, needs no custodian. For a transfer, each asset's status
        // member must be present.
        if ("issue".equals(kind) || "borrow".equals(kind)) return true;
        if ("transfer".equals(kind)) {
            for (JsonElement element : assets) {
                if ("in_use".equals(element.getAsJsonObject().get("status").getAsString())) return true;
            }
        }
        return false;
    }

    /** Requires every selected id to be confirmed exactly once. */
    public static void selectedCards(JsonArray cards, Collection<Long> selected) {
        // Each card must carry a positive id and version, and no id may appear twice.
        Set<Long> confirmed = new HashSet<>();
        for (JsonElement element : cards) {
            long id = positiveLong(element.getAsJsonObject(), "id");
            positiveLong(element.getAsJsonObject(), "version");
            if (!confirmed.add(id)) throw new IllegalArgumentException("Duplicate asset response");
        }
        // The response must be non-empty and equal the selection as a set. A selection containing
        // a repeated id fails the size check even when the sets match.
        if (confirmed.isEmpty() || selected.size() != confirmed.size()
                || !confirmed.equals(new HashSet<>(selected))) {
            throw new IllegalArgumentException("Incomplete asset selection");
        }
    }

    /** Fails when the response does not confirm the requested write. */
    public static JsonObject confirmedWrite(String path, JsonObject request, JsonObject response) {
        // Every confirmed write must return a positive id and version, whatever the path.
        positiveLong(response, "id");
        positiveLong(response, "version");
        if (path.endsWith("/actions")) {
            String action = request.get("action").getAsString();
            // Expected status per action: execute and reverse need posted, cancel needs cancelled,
            // withdraw needs draft, and reject needs rejected. edit and unlisted actions have no
            // status requirement here.
            String requiredStatus = "execute".equals(action) || "reverse".equals(action) ? "posted"
                    : "cancel".equals(action) ? "cancelled"
                    : "withdraw".equals(action) ? "draft"
                    : "reject".equals(action) ? "rejected" : null;
            if (requiredStatus != null && (!response.has("status")
                    || !requiredStatus.equals(response.get("status").getAsString()))) {
                throw new IllegalArgumentException("Asset action not confirmed");
            }
            // submit and approve accept a status of either pending_approval or ready.
            if (("submit".equals(action) || "approve".equals(action))
                    && (!response.has("status") || !Arrays.asList(
                    "pending_approval", "ready").contains(response.get("status").getAsString()))) {
                throw new IllegalArgumentException("Asset workflow not confirmed");
            }
            // A reverse must also come back as a document of kind reversal, on top of the posted
            // status checked above.
            if ("reverse".equals(action)
                    && (!response.has("kind") || !"reversal".equals(response.get("kind").getAsString()))) {
                throw new IllegalArgumentException("Asset reversal not confirmed");
            }
        }
        return response;
    }

    /**
     * Checks that repair information was submitted for exactly the open repairs, matching each
     * submission's assetId against the id values of the open entries.
     */
    public static void repairInformation(JsonArray submitted, JsonArray open) {
        Set<Long> openIds = new HashSet<>();
        Set<Long> submittedIds = new HashSet<>();
        for (JsonElement element : open) openIds.add(positiveLong(element.getAsJsonObject(), "id"));
        for (JsonElement element : submitted) {
            JsonObject item = element.getAsJsonObject();
            // The four detail members must be present, though null values pass require.
            require(item, "faultDescription", "supplierName", "completionNotes", "cost");
            if (!submittedIds.add(positiveLong(item, "assetId"))) {
                throw new IllegalArgumentException("Duplicate repair information");
            }
        }
        // Missing or extra asset ids fail here (duplicates were already rejected above), so two
        // open repairs with one submission are refused.
        if (!openIds.equals(submittedIds)) throw new IllegalArgumentException("Incomplete repair information");
    }
}
