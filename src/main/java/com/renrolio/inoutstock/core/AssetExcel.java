/*
 * Imports and exports asset cards for the local standalone asset mode: it builds an .xlsx
 * template, parses a filled sheet into unsaved AssetCard objects, and streams the filtered ledger
 * as CSV. Each public method calls guard first. Template headers end in "(key)", and read takes a
 * column's meaning from that trailing key, so the localized label part may differ. All three paths
 * load custom fields through the same CustomFieldRepo query, and their values travel as a JSON
 * object in extJson keyed by field key. read throws on the first bad row, so callers get either
 * every row or an exception.
 */
package com.renrolio.inoutstock.core;

import android.content.Context;

import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.core.backup.BusinessMaintenance;
import com.renrolio.inoutstock.data.model.AssetCard;
import com.renrolio.inoutstock.data.model.AssetCategory;
import com.renrolio.inoutstock.data.model.AssetParty;
import com.renrolio.inoutstock.data.model.CustomField;
import com.renrolio.inoutstock.data.repo.AssetLedgerFilter;
import com.renrolio.inoutstock.data.repo.AssetRepo;
import com.renrolio.inoutstock.data.repo.CustomFieldRepo;
import com.renrolio.inoutstock.sync.LocalUsageMode;
import com.renrolio.inoutstock.sync.SyncPrefs;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.LitePal;

public final class AssetExcel {
    /**
     * KEYS and LABELS are parallel: index i of each names the same column, and their order fixes
     * the template's column order and the export's first eight columns.
     */
    private static final String[] KEYS = {"assetNo", "name", "category", "serialNo", "purchaseDate", "department", "person", "location"};
    private static final int[] LABELS = {R.string.asset_number, R.string.asset_name, R.string.asset_category, R.string.asset_serial_number,
            R.string.asset_purchase_date, R.string.asset_department, R.string.asset_person, R.string.asset_location};

    private AssetExcel() {
    }

    /**
     * Throws unless the session is local standalone and the usage mode is asset.
     */
    private static void guard(Context context) {
        if (!SyncPrefs.isLocalStandaloneSession(context) || !LocalUsageMode.isAsset(context))
            throw new IllegalStateException(context.getString(R.string.asset_mode_denied));
    }

    public static void template(Context context, OutputStream out) throws Exception {
        guard(context);
        try (Workbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet("Assets");
            Row header = sheet.createRow(0);
            for (int i = 0; i < KEYS.length; i++) {
                // A header reads "label (key)", for example "Name (name)", and read matches only
                // the part in parentheses. 6144 is 24 characters in POI's 1/256-character width
                // units.
                header.createCell(i).setCellValue(context.getString(LABELS[i]) + " (" + KEYS[i] + ")");
                sheet.setColumnWidth(i, 6144);
            }
            int col = KEYS.length;
            // Custom field columns follow the fixed ones and are tagged "cf:" plus the field key,
            // which keeps them apart from the built-in keys.
            for (CustomField field : CustomFieldRepo.query(3, "")) {
                header.createCell(col).setCellValue(field.getLabel() + " (cf:" + field.getFieldKey() + ")");
                sheet.setColumnWidth(col++, 6144);
            }
            // Freezes row 0 so the header stays visible while scrolling.
            sheet.createFreezePane(0, 1);
            Sheet guide = workbook.createSheet("Instructions");
            guide.createRow(0).createCell(0).setCellValue(context.getString(R.string.asset_excel_rules));
            // 100 * 256 gives a column 100 characters wide.
            guide.setColumnWidth(0, 100 * 256);
            workbook.write(out);
        }
    }

    /** Returns the key in the header's trailing parentheses, or the header itself. */
    private static String key(String header) {
        // For example "Serial (serialNo)" gives "serialNo", while "a (b) c" does not end in ")"
        // and is returned whole.
        int open = header.lastIndexOf('(');
        if (open >= 0 && header.endsWith(")")) return header.substring(open + 1, header.length() - 1);
        return header;
    }

    /**
     * Parses the first sheet into AssetCard objects without saving them. When receipt is true,
     * department and person must be blank; otherwise both are required and resolved to ids.
     */
    public static List<AssetCard> read(Context context, InputStream in, boolean receipt) throws Exception {
        guard(context);
        // Buffers the whole stream in memory and stops with the size-limit error once more than 10
        // MiB would be held, before POI parses anything.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int size; (size = in.read(buffer)) != -1; ) {
            if (bytes.size() + size > 10 * 1024 * 1024)
                throw new IllegalArgumentException(context.getString(R.string.asset_excel_limit));
            bytes.write(buffer, 0, size);
        }
        List<AssetCard> rows = new ArrayList<>();
        Set<String> numbers = new HashSet<>();
        Map<String, CustomField> fields = new LinkedHashMap<>();
        // Maps each "cf:key" header to its field; LinkedHashMap keeps the query order, which is
        // the order values are added to the ext JSON.
        for (CustomField field : CustomFieldRepo.query(3, "")) fields.put("cf:" + field.getFieldKey(), field);
        try (Workbook workbook = new XSSFWorkbook(new ByteArrayInputStream(bytes.toByteArray()))) {
            if (workbook.getNumberOfSheets() == 0) throw new IllegalArgumentException(context.getString(R.string.asset_excel_headers));
            Sheet sheet = workbook.getSheetAt(0);
            Row first = sheet.getRow(0);
            // Rejects a missing header row, more than 128 header cells, or any merged region on
            // the sheet.
            if (first == null || first.getLastCellNum() > 128 || sheet.getNumMergedRegions() > 0)
                throw new IllegalArgumentException(context.getString(R.string.asset_excel_headers));
            Map<String, Integer> columns = new LinkedHashMap<>();
            DataFormatter formatter = new DataFormatter(Locale.ROOT);
            for (int i = 0; i < first.getLastCellNum(); i++) {
                String text = formatter.formatCellValue(first.getCell(i)).trim();
                if (text.isEmpty()) continue;
                String name = key(text);
                // An unknown key or a key seen twice fails the whole import, and the message names
                // the offending header text.
                if (!Arrays.asList(KEYS).contains(name) && !fields.containsKey(name))
                    throw new IllegalArgumentException(context.getString(R.string.asset_excel_headers) + ": " + text);
                if (columns.put(name, i) != null)
                    throw new IllegalArgumentException(context.getString(R.string.asset_excel_headers) + ": " + text);
            }
            if (!columns.containsKey("assetNo") || !columns.containsKey("name"))
                throw new IllegalArgumentException(context.getString(R.string.asset_excel_headers));
            // getLastRowNum is zero-based, so this allows up to 1000 data rows below the header.
            if (sheet.getLastRowNum() > 1000)
                throw new IllegalArgumentException(context.getString(R.string.asset_excel_limit));
            for (int i = 1; i <= sheet.getLastRowNum(); i++) {
                Row row = sheet.getRow(i);
                if (row == null) continue;
                try {
                    Map<String, String> values = new HashMap<>();
                    for (Map.Entry<String, Integer> entry : columns.entrySet()) {
                        Cell cell = row.getCell(entry.getValue());
                        // Formula cells are rejected instead of being evaluated.
                        if (cell != null && cell.getCellType() == CellType.FORMULA)
                            throw new IllegalArgumentException(context.getString(R.string.asset_excel_no_formula));
                        String value = formatter.formatCellValue(cell).trim();
                        if (value.length() > 2000)
                            throw new IllegalArgumentException(context.getString(R.string.asset_excel_limit));
                        // A numeric cell with a date format becomes ISO yyyy-MM-dd, which the
                        // LocalDate checks below accept; text dates must already be in ISO form.
                        if (cell != null && cell.getCellType() == CellType.NUMERIC && DateUtil.isCellDateFormatted(cell))
                            value = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(cell.getDateCellValue());
                        values.put(entry.getKey(), value);
                    }
                    // A row whose mapped cells are all blank is skipped, not reported; cells in
                    // unmapped columns don't count.
                    if (values.values().stream().allMatch(String::isEmpty)) continue;
                    AssetCard item = new AssetCard();
                    item.assetNo = required(context, values.get("assetNo"), context.getString(R.string.asset_number));
                    item.name = required(context, values.get("name"), context.getString(R.string.asset_name));
                    // Asset numbers must be unique within the file regardless of case, so "A1" and
                    // "a1" clash.
                    if (!numbers.add(item.assetNo.toLowerCase(Locale.ROOT)))
                        throw new IllegalArgumentException(context.getString(R.string.asset_excel_duplicate));
                    item.serialNo = values.getOrDefault("serialNo", "");
                    item.location = values.getOrDefault("location", "");
                    item.purchaseDate = values.getOrDefault("purchaseDate", "");
                    // The parsed date is discarded; a bad value throws DateTimeParseException,
                    // which the catch turns into the invalid-date message.
                    if (!item.purchaseDate.isEmpty()) LocalDate.parse(item.purchaseDate);
                    String category = values.getOrDefault("category", "");
                    if (!category.isEmpty()) {
                        // The category name must match exactly one AssetCategory; zero or several
                        // matches both fail.
                        List<AssetCategory> matches = LitePal.where("name = ?", category).find(AssetCategory.class);
                        if (matches.size() != 1) throw new IllegalArgumentException(context.getString(R.string.asset_excel_reference, category));
                        item.categoryId = matches.get(0).id;
                    }
                    String department = values.getOrDefault("department", "");
                    String person = values.getOrDefault("person", "");
                    if (receipt && (!department.isEmpty() || !person.isEmpty())) throw new IllegalArgumentException(context.getString(R.string.asset_excel_receipt_custody));
                    else if (!receipt) {
                        // The person is looked up with the resolved department id, so it must
                        // belong to that department.
                        item.departmentId = party(context, required(context, department, context.getString(R.string.asset_department)), "department", 0);
                        item.personId = party(context, required(context, person, context.getString(R.string.asset_person)), "person", item.departmentId);
                    }
                    JSONObject ext = new JSONObject();
                    for (Map.Entry<String, CustomField> entry : fields.entrySet()) {
                        CustomField field = entry.getValue();
                        String value = values.getOrDefault(entry.getKey(), "");
                        // Blank custom values are left out of the ext JSON, and required fields
                        // throw instead.
                        if (value.isEmpty()) {
                            if (field.getRequired() == 1) required(context, value, field.getLabel());
                            continue;
                        }
                        Object typed = value;
                        // Type 2 is stored as a BigDecimal, and a malformed number throws
                        // NumberFormatException, shown as the number error. Type 3 is only checked
                        // as an ISO date and stays a string.
                        if (field.getType() == 2) typed = new BigDecimal(value);
                        if (field.getType() == 3) LocalDate.parse(value);
                        if (field.getType() == 4) {
                            // Type 4 accepts the listed tokens in any letter case and stores a
                            // JSON boolean.
                            if (Arrays.asList("true", "1", "是").contains(value.toLowerCase(Locale.ROOT))) typed = true;
                            else if (Arrays.asList("false", "0", "否").contains(value.toLowerCase(Locale.ROOT))) typed = false;
                            else throw new IllegalArgumentException(context.getString(R.string.asset_excel_boolean));
                        }
                        // Type 5 must equal one of the field's option strings exactly, with case
                        // counted.
                        if (field.getType() == 5) {
                            JSONArray options = new JSONArray(field.getOptionsJson());
                            boolean found = false;
                            for (int o = 0; o < options.length(); o++) if (value.equals(options.getString(o))) found = true;
                            if (!found) throw new IllegalArgumentException(context.getString(R.string.asset_excel_option, field.getLabel()));
                        }
                        ext.put(field.getFieldKey(), typed);
                    }
                    item.extJson = ext.toString();
                    rows.add(item);
                } catch (Exception error) {
                    // Every failure in a row is rethrown with i + 1, the 1-based row number a
                    // spreadsheet shows, so data row i = 1 reports row 2. Date and number parse
                    // errors get their own messages, and others keep theirs.
                    String message = error instanceof DateTimeParseException ? context.getString(R.string.asset_invalid_date)
                            : error instanceof NumberFormatException ? context.getString(R.string.asset_excel_number_error) : error.getMessage();
                    throw new IllegalArgumentException(context.getString(R.string.asset_excel_row_error, i + 1, message), error);
                }
            }
        }
        // A sheet with valid headers but no non-blank rows is rejected.
        if (rows.isEmpty()) throw new IllegalArgumentException(context.getString(R.string.asset_excel_empty));
        return rows;
    }

    private static String required(Context context, String value, String label) {
        // null counts as missing, since values has no entry for a column absent from the header.
        if (value == null || value.isEmpty()) throw new IllegalArgumentException(context.getString(R.string.asset_custom_required, label));
        return value;
    }

    /**
     * Resolves a name to exactly one party of the given type. A department of 0 makes "'0' = '0'"
     * true, so departmentId is ignored; department 7 binds "7" twice and matches only parties
     * whose departmentId is 7.
     */
    private static long party(Context context, String name, String type, long department) {
        List<AssetParty> items = LitePal.where("name = ? AND type = ? AND (? = '0' OR departmentId = ?)",
                name, type, String.valueOf(department), String.valueOf(department)).find(AssetParty.class);
        if (items.size() != 1) throw new IllegalArgumentException(context.getString(R.string.asset_excel_reference, name));
        return items.get(0).id;
    }

    /**
     * Writes one CSV record with every field quoted, inner quotes doubled and a CRLF ending, and
     * null written as empty.
     */
    private static void csv(Writer out, List<String> values) throws IOException {
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) out.write(',');
            String value = values.get(i) == null ? "" : values.get(i);
            // Prefix values a spreadsheet would treat as formulas
            if (!value.isEmpty() && "=+-@\t\r".indexOf(value.charAt(0)) >= 0) value = "'" + value;
            out.write('"');
            out.write(value.replace("\"", "\"\""));
            out.write('"');
        }
        out.write("\r\n");
    }

    /**
     * Writes assets matching query, department and filter as UTF-8 CSV and returns how many asset
     * rows were written, leaving out the header.
     */
    public static int export(Context context, OutputStream out, String query, long department, AssetLedgerFilter filter) throws Exception {
        guard(context);
        // Holds the AssetRepo class lock and a BusinessMaintenance operation for the whole export.
        synchronized (AssetRepo.class) {
            try (AutoCloseable ignored = BusinessMaintenance.operation()) {
                Writer writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
                // A leading BOM lets spreadsheet apps detect UTF-8.
                writer.write('\ufeff');
                List<CustomField> fields = CustomFieldRepo.query(3, "");
                List<String> head = new ArrayList<>();
                // This header has localized labels without "(key)" suffixes, and the file is CSV
                // rather than .xlsx, so read cannot take it back in.
                for (int label : LABELS) head.add(context.getString(label));
                head.add(context.getString(R.string.asset_excel_status));
                head.add(context.getString(R.string.asset_excel_qr));
                for (CustomField field : fields) head.add(field.getLabel());
                csv(writer, head);
                int count = 0;
                // Fetches pages of 200 until one comes back short; exactly 400 assets cost a
                // third, empty query.
                for (int page = 1; ; page++) {
                    List<AssetCard> rows = AssetRepo.list(context, query, page, 200, "", department, filter);
                    for (AssetCard item : rows) {
                        List<String> row = new ArrayList<>(Arrays.asList(item.assetNo, item.name, AssetRepo.categoryName(context, item.categoryId),
                                item.serialNo, item.purchaseDate, AssetRepo.partyName(context, item.departmentId),
                                AssetRepo.partyName(context, item.personId), item.location));
                        // Any status other than "in_stock" is printed as in use.
                        row.add(context.getString("in_stock".equals(item.status) ? R.string.asset_stocked : R.string.asset_in_use));
                        row.add(item.qrCode);
                        // null or empty extJson is read as an empty object.
                        JSONObject ext = new JSONObject(item.extJson == null || item.extJson.isEmpty() ? "{}" : item.extJson);
                        // Type 4 values print as localized yes or no, and other fields print
                        // optString, with missing keys left empty.
                        for (CustomField field : fields) row.add(field.getType() == 4 && ext.has(field.getFieldKey())
                                ? context.getString(ext.optBoolean(field.getFieldKey()) ? R.string.asset_yes : R.string.asset_no)
                                : ext.optString(field.getFieldKey(), ""));
                        csv(writer, row);
                        count++;
                    }
                    if (rows.size() < 200) break;
                }
                // Flushes without closing the writer, which leaves out open for the caller.
                writer.flush();
                return count;
            }
        }
    }
}
