/*
 * Reads rows from a spreadsheet or CSV behind a content Uri and imports them as Item or
 * InventoryIO records; it also writes streams of those records out to .xlsx or .xls files. On
 * import, readRows turns the file into maps keyed by header title. buildAliasTitleMap then links
 * canonical keys to the real titles, val and the parsers pull typed values, and the finished list
 * goes to a caller-supplied upserter in one call. Custom field definitions stored through LitePal
 * (target 1 for items, 2 for in/out records) drive the extra columns in both directions, with
 * their values kept in the extJson string. Warehouse and location records are inserted on first
 * sight and remembered in two static sets that live as long as the process.
 */
package com.renrolio.inoutstock.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import com.renrolio.inoutstock.data.model.CustomField;
import com.renrolio.inoutstock.data.model.InventoryIO;
import com.renrolio.inoutstock.data.model.Item;
import com.renrolio.inoutstock.data.model.Location;
import com.renrolio.inoutstock.data.model.Warehouse;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONObject;
import org.litepal.LitePal;

public class ExcelExporter {
    /**
     * Subfolder of the app's external Documents directory that receives every export file.
     */
    private static final String SUB_DIR = "exports";
    /**
     * Shared formatter for date-formatted Excel cells, the export time column and the last parse
     * attempt in parseTimeFlexible; it uses the device's default locale.
     */
    private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    /**
     * Called by paged with page numbers starting at 1 and the clamped page size.
     */
    public interface PageLoader<T> { List<T> load(int page, int pageSize) throws Exception; }
    /**
     * Each call to iterator() builds a new iterator that starts again at page 1, so iterating
     * twice loads every page twice. A pageSize below 1 is raised to 1.
     */
    public static <T> Iterable<T> paged(PageLoader<T> loader, int pageSize) {
        final int ps = Math.max(1, pageSize);
        return () -> new Iterator<T>() {
            private int page = 1;
            private List<T> cur = java.util.Collections.emptyList();
            private int idx = 0;
            private boolean end = false;
            @Override public boolean hasNext() {
                // A new page is loaded only when the current one is used up and no end has been
                // seen. A short page marks the end and saves one query: with ps=100 and pages of
                // 100, 100 and 37, there are three loads. Pages of exactly 100 and 100 need a
                // third load, which comes back empty. Checked exceptions from the loader are
                // wrapped because Iterator methods cannot declare them.
                if (idx >= cur.size() && !end) {
                    try { cur = loader.load(page++, ps); } catch (Exception e) { throw new IllegalStateException(e); }
                    // A null or empty page ends the iteration, and no further load is attempted.
                    if (cur == null || cur.isEmpty()) { cur = java.util.Collections.emptyList(); end = true; return false; }
                    idx = 0; if (cur.size() < ps) end = true;
                }
                return idx < cur.size();
            }
            // next depends on hasNext both to load the following page and to detect the end.
            @Override public T next() { if (!hasNext()) throw new NoSuchElementException(); return cur.get(idx++); }
        };
    }

    /**
     * affected holds whatever the upserter returns. skipped counts rows dropped by the import
     * rules. errors receives the message of the exception that aborted an import, so the import
     * methods add at most one entry.
     */
    public static class ImportResult {
        public int affected;
        public int skipped;
        public List<String> errors = new ArrayList<>();
    }
    /**
     * Receives the whole parsed list in a single call; its return value becomes
     * ImportResult.affected.
     */
    public interface ItemUpserter { int bulkUpsert(List<Item> items); }
    public interface InventoryIOUpserter {
        int bulkUpsert(List<InventoryIO> ios);
    }

    private static String getFileName(Context ctx, Uri uri) {
        String scheme = uri.getScheme();
        if ("content".equalsIgnoreCase(scheme)) {
            try (Cursor cursor = ctx.getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (idx >= 0) return cursor.getString(idx);
                }
            } catch (Exception ignore) {}
        }
        String path = uri.getPath();
        if (path == null) return "";
        int i = path.lastIndexOf('/');
        return i >= 0 ? path.substring(i + 1) : path;
    }

    /**
     * Returns the lowercase text after the last dot, or "" when there is none: "Data.XLSX" gives
     * "xlsx" and "a.tar.gz" gives "gz".
     */
    private static String getExt(String name) {
        if (TextUtils.isEmpty(name)) return "";
        int i = name.lastIndexOf('.');
        return i >= 0 ? name.substring(i + 1).toLowerCase(Locale.ROOT) : "";
    }

    private static void closeQuietly(Closeable c){ try { if (c!=null) c.close(); } catch (Exception ignore){} }

    /**
     * The format is chosen by file extension. An unknown or missing extension first tries Excel
     * and falls back to CSV if Excel parsing throws. Each map is keyed by header title in column
     * order, so every row shares the header set of the file's first line.
     */
    public static List<Map<String, String>> readRows(Context ctx, Uri uri) throws Exception {
        String name = getFileName(ctx, uri);
        String ext = getExt(name);
        if ("xlsx".equals(ext) || "xls".equals(ext)) return readExcel(ctx, uri);
        if ("csv".equals(ext)) return readCsv(ctx, uri);
        try { return readExcel(ctx, uri); } catch (Exception ignore) {}
        return readCsv(ctx, uri);
    }

    /**
     * Only the first sheet is read, and its first row supplies the titles. An empty sheet yields
     * an empty list.
     */
    private static List<Map<String, String>> readExcel(Context ctx, Uri uri) throws Exception {
        List<Map<String, String>> rows = new ArrayList<>();
        InputStream is = null; Workbook wb = null;
        try {
            is = ctx.getContentResolver().openInputStream(uri);
            if (is == null) throw new IllegalStateException("无法打开文件流");
            try {
                // The .xlsx parser is tried first. If it throws, the file is read again with the
                // .xls parser.
                wb = new XSSFWorkbook(is);
            } catch (Exception e) {
                // The failed attempt has consumed the stream, so it is closed and a fresh stream
                // is opened for the second parser.
                closeQuietly(is);
                is = ctx.getContentResolver().openInputStream(uri);
                wb = new HSSFWorkbook(is);
            }
            Sheet sheet = wb.getSheetAt(0);
            Iterator<Row> it = sheet.iterator();
            List<String> headers = new ArrayList<>();
            if (it.hasNext()) {
                Row header = it.next();
                // Titles come from the header row's defined cells in iteration order. If two
                // columns share a title, the later column's value overwrites the earlier one in
                // each row map.
                for (Cell c : header) headers.add(getCellString(c));
            } else return rows;
            while (it.hasNext()) {
                Row r = it.next();
                Map<String, String> map = new LinkedHashMap<>();
                boolean allEmpty = true;
                for (int i = 0; i < headers.size(); i++) {
                    // Missing or blank cells are returned as null and become "", so short rows
                    // still produce every header key.
                    Cell c = r.getCell(i, Row.MissingCellPolicy.RETURN_BLANK_AS_NULL);
                    String v = getCellString(c);
                    if (!TextUtils.isEmpty(v)) allEmpty = false;
                    map.put(headers.get(i), v);
                }
                // A row whose cells are all empty is dropped, so trailing blank lines in a sheet
                // add nothing.
                if (!allEmpty) rows.add(map);
            }
        } finally { closeQuietly(wb); closeQuietly(is); }
        return rows;
    }

    /**
     * Text cells are returned as they are, and date-formatted numbers are formatted with SDF.
     * Booleans become "true" or "false". Formula, blank and error cells, or any exception while
     * reading, give "".
     */
    private static String getCellString(Cell c) {
        if (c == null) return "";
        try {
            if (c.getCellType() == CellType.STRING) return c.getStringCellValue();
            if (c.getCellType() == CellType.NUMERIC) {
                if (DateUtil.isCellDateFormatted(c)) return SDF.format(c.getDateCellValue());
                double d = c.getNumericCellValue();
                long l = (long) d;
                // Whole numbers lose the decimal part: 42.0 gives "42" and 3.5 gives "3.5". The
                // 1e-9 tolerance absorbs tiny floating-point residue.
                return (Math.abs(d - l) < 1e-9) ? String.valueOf(l) : String.valueOf(d);
            }
            if (c.getCellType() == CellType.BOOLEAN) return String.valueOf(c.getBooleanCellValue());
        } catch (Exception ignore) {}
        return "";
    }

    private static List<Map<String, String>> readCsv(Context ctx, Uri uri) throws Exception {
        List<Map<String, String>> rows = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(ctx.getContentResolver().openInputStream(uri), StandardCharsets.UTF_8))) {
            // An empty file gives no rows. A leading byte-order mark is removed so the first title
            // can match its alias.
            String line = br.readLine(); if (line == null) return rows;
            if (line.startsWith("\uFEFF")) line = line.substring(1);
            List<String> headers = Arrays.asList(CsvUtils.split(line, ','));
            while ((line = br.readLine()) != null) {
                // Commas separate fields; a quoted field may hold commas and doubled quotes, as
                // CsvUtils writes them. Missing trailing fields become "" by the length check.
                // Values are trimmed, header titles are not.
                String[] parts = CsvUtils.split(line, ',');
                Map<String, String> map = new LinkedHashMap<>();
                boolean allEmpty = true;
                // Fields beyond the header count are ignored, and the loop is driven by the header
                // list.
                for (int i = 0; i < headers.size(); i++) {
                    String v = i < parts.length ? parts[i].trim() : "";
                    if (!v.isEmpty()) allEmpty = false;
                    map.put(headers.get(i), v);
                }
                if (!allEmpty) rows.add(map);
            }
        }
        return rows;
    }

    /**
     * Any exception, including one from the upserter, is caught and recorded in errors. affected
     * stays 0 unless bulkUpsert returns, and custom fields, warehouses and locations created
     * before the failure remain in the database.
     */
    public static ImportResult importItems(Context ctx, Uri uri, ItemUpserter upserter) {
        ImportResult res = new ImportResult();
        try {
            List<Map<String, String>> rows = readRows(ctx, uri);
            if (rows.isEmpty()) return res;

            Map<String, String> aliases = new LinkedHashMap<>();
            // Each value is a comma-separated alias list. Aliases are compared after norm, so case
            // and spaces in the file's titles do not matter.
            aliases.put("qrCode", "二维码,条码,编码,物料编码,资产编码,code,qrcode,barcode");
            aliases.put("name", "物资名称,名称,品名,物料名称,name");
            aliases.put("spec", "规格型号,规格,型号,spec");
            aliases.put("unit", "单位,unit");
            aliases.put("qty", "数量,库存,在库,qty");
            aliases.put("price", "单价,价格,price");
            aliases.put("warehouse", "仓库,库房,warehouse");
            aliases.put("shelf", "货位,库位,货架,位置,shelf");
            aliases.put("remark", "备注,描述,说明,remark");
            aliases.put("extJson", "扩展,扩展字段,扩展JSON,extJson");

            // Only the first row's key set is read, which is enough because every row map carries
            // the same header keys.
            Map<String, String> titleByAlias = buildAliasTitleMap(rows.get(0).keySet(), aliases);

            // 识别未被“系统别名”命中的未知列，自动创建对应自定义字段
            Set<String> knownTitles = new HashSet<>();
            // These are the titles claimed by some alias; every other column is treated as custom
            // data.
            for (String t : titleByAlias.values()) if (!TextUtils.isEmpty(t)) knownTitles.add(t);

            LinkedHashSet<String> allHeaderTitles = new LinkedHashSet<>(rows.get(0).keySet());
            List<String> unknownHeaders = new ArrayList<>();
            // For example, a column titled "Color" matches no alias and is collected here to
            // become a custom field.
            for (String h : allHeaderTitles) if (!knownTitles.contains(h)) unknownHeaders.add(h);

            // 为每个未知列创建/获取一个 ITEM 自定义字段（中文标题也支持）
            Map<String, CustomField> dynamicFieldMap = new LinkedHashMap<>(); // header -> field
            for (String header : unknownHeaders) {
                // A title made only of spaces normalizes to "" and is not turned into a field.
                if (TextUtils.isEmpty(norm(header))) continue;
                // The field definition is looked up or saved at this point, before any row is
                // read, so it persists even if the rows are later skipped or the upsert fails.
                CustomField cf = getOrCreateItemFieldByTitle(header);
                dynamicFieldMap.put(header, cf);
            }

            List<Item> list = new ArrayList<>();
            for (Map<String, String> row : rows) {
                Item it = new Item();
                it.setQrCode(val(row, titleByAlias, "qrCode"));
                it.setName(val(row, titleByAlias, "name"));
                // A row with no name, after trimming, is counted as skipped and contributes
                // nothing further.
                if (TextUtils.isEmpty(it.getName())) { res.skipped++; continue; }
                it.setSpec(val(row, titleByAlias, "spec"));
                it.setUnit(val(row, titleByAlias, "unit"));
                it.setWarehouse(val(row, titleByAlias, "warehouse"));
                it.setShelf(val(row, titleByAlias, "shelf"));
                it.setRemark(val(row, titleByAlias, "remark"));
                it.setQty(parseDoubleOrZero(val(row, titleByAlias, "qty")));
                it.setPrice(parseDoubleOrZero(val(row, titleByAlias, "price")));

                long nowMs = System.currentTimeMillis();
                it.setUpdatedAt(nowMs);
                // A creation time is stamped only when the new Item reports none, while updatedAt
                // is set to now on every imported row.
                if (it.getCreatedAt() <= 0) it.setCreatedAt(nowMs);
                // 自动补齐仓库信息（基础数据）
                ensureWarehouseExists(it.getWarehouse());
                ensureLocationExists(it.getWarehouse(), it.getShelf());
                // Build ITEM 扩展
                String extAll = val(row, titleByAlias, "extJson");

                JSONObject ext = new JSONObject();
                // 写入“未知标题→自定义字段”的值（别名/中文标题都可）
                for (Map.Entry<String, CustomField> en : dynamicFieldMap.entrySet()) {
                    String header = en.getKey();
                    CustomField cf = en.getValue();
                    String v = row.get(header);
                    if (!TextUtils.isEmpty(v)) {
                        try { ext.put(cf.getFieldKey(), parseValWithBoolSemantics(v)); } catch (Exception ignore) {}
                    }
                }

                // Keys from the custom-field columns override the same keys taken from the extJson
                // column.
                it.setExtJson(mergeExtJson(extAll, ext.length() == 0 ? "" : ext.toString()));

                list.add(it);
            }
            res.affected = upserter.bulkUpsert(list);
        } catch (Exception e) { res.errors.add(e.getMessage()); }
        return res;
    }

// ========== 物资数据：导出 ==========
    public static File exportItems(Context ctx, Iterable<Item> items, String type) throws Exception {
        // Writes one header row and one row per item to a timestamped file and returns that file.
        // The first nine columns are fixed, and one extra column follows for each item custom
        // field. A null iterable produces a file with only the header row.
        Iterable<Item> it = items == null ? java.util.Collections.emptyList() : items;
        // Any type other than "xls", compared without case and including null, produces an .xlsx
        // file.
        boolean isXlsx = !"xls".equalsIgnoreCase(type);

        // The streaming workbook keeps 100 rows in memory and flushes older rows to temporary
        // files, which lets a paged iterable of any length be written.
        Workbook wb = isXlsx ? new SXSSFWorkbook(100) : new HSSFWorkbook();
        try {
            Sheet sheet = wb.createSheet("物料数据");

            // 自定义字段（ITEM）
            List<CustomField> defs = loadCustomFields(1);

            // 表头（9 列基础字段 + 扩展字段标题）
            List<String> titles = new ArrayList<>(Arrays.asList(
                    "二维码","物资名称","规格型号","单位","数量","单价","仓库","货位","备注"
            ));
            // A column shows the label, or the fieldKey when there is no label. Cells below follow
            // the same defs order, so the columns line up.
            for (CustomField d : defs) {
                titles.add(!TextUtils.isEmpty(d.getLabel()) ? d.getLabel() : d.getFieldKey());
            }

            CellStyle headerStyle = wb.createCellStyle();
            Font headerFont = wb.createFont(); headerFont.setBold(true);
            headerStyle.setFont(headerFont);
            headerStyle.setAlignment(HorizontalAlignment.CENTER);

            Row head = sheet.createRow(0);
            for (int i = 0; i < titles.size(); i++) {
                Cell c = head.createCell(i); c.setCellValue(titles.get(i)); c.setCellStyle(headerStyle);
            }

            int r = 1;
            for (Item x : it) {
                Row row = sheet.createRow(r++);
                int c = 0;
                // 基础字段
                row.createCell(c++).setCellValue(nullToEmpty(x.getQrCode()));
                row.createCell(c++).setCellValue(nullToEmpty(x.getName()));
                row.createCell(c++).setCellValue(nullToEmpty(x.getSpec()));
                row.createCell(c++).setCellValue(nullToEmpty(x.getUnit()));
                // Quantity and price are written as numeric cells, so a spreadsheet can sum them.
                row.createCell(c++).setCellValue(x.getQty());
                row.createCell(c++).setCellValue(x.getPrice());
                row.createCell(c++).setCellValue(nullToEmpty(x.getWarehouse()));
                row.createCell(c++).setCellValue(nullToEmpty(x.getShelf()));
                row.createCell(c++).setCellValue(nullToEmpty(x.getRemark()));

                // 扩展字段列
                for (CustomField d : defs) {
                    String key = d.getFieldKey();
                    String val = extVal(x.getExtJson(), key);
                    row.createCell(c++).setCellValue(val); // 布尔=是/否；空=空串
                }
            }

            // 设列宽（扩展列也一起设置）
            for (int i = 0; i < titles.size(); i++) {
                // Width is measured in characters: the title length plus 6, but at least 12. POI
                // counts width in 1/256 of a character, so a 4-character title gives 12×256 = 3072
                // and a 9-character label gives 15×256 = 3840.
                int width = Math.max(titles.get(i).length() + 6, 12); // 至少宽些
                sheet.setColumnWidth(i, width * 256);
            }

            // The directory is app-specific external storage and is created when it is missing.
            File dir = new File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), SUB_DIR);
            if (!dir.exists()) dir.mkdirs();
            // The name is the prefix, a stamp of the local time down to the second, and the chosen
            // extension.
            String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            File out = new File(dir, "物料数据_" + stamp + "." + (isXlsx ? "xlsx" : "xls"));

            try (FileOutputStream fos = new FileOutputStream(out)) { wb.write(fos); }
            return out;
        } finally {
            // dispose removes the streaming workbook's temporary files. It runs in finally, so
            // they are cleared even when writing throws.
            if (wb instanceof SXSSFWorkbook) ((SXSSFWorkbook) wb).dispose();
            closeQuietly(wb);
        }
    }

    // ========== 出入库记录：导出 ==========
    public static File exportInventoryHistoryExcel(Context ctx, Iterable<InventoryIO> ioIt, String type) throws Exception {
        // Writes one row per in/out record, then a totals row, to a timestamped file and returns
        // that file. The fourteen fixed columns are followed by one column for each record custom
        // field (target 2). Quantities and amounts are summed as the rows are written.
        Iterable<InventoryIO> it = ioIt == null ? java.util.Collections.emptyList() : ioIt;
        boolean isXlsx = !"xls".equalsIgnoreCase(type);

        Workbook wb = isXlsx ? new SXSSFWorkbook(100) : new HSSFWorkbook();
        try {
            Sheet sheet = wb.createSheet("出入库记录");

            // 自定义字段（IO）
            List<CustomField> defs = loadCustomFields(2);

            List<String> titles = new ArrayList<>(Arrays.asList(
                    "时间","物资名称","规格型号","单位","单价","入库数量","出库数量","入库金额","出库金额","仓库","货位","操作人","备注","二维码"
            ));
            for (CustomField d : defs) {
                titles.add(!TextUtils.isEmpty(d.getLabel()) ? d.getLabel() : d.getFieldKey());
            }

            CellStyle headerStyle = wb.createCellStyle();
            Font headerFont = wb.createFont(); headerFont.setBold(true);
            headerStyle.setFont(headerFont);
            headerStyle.setAlignment(HorizontalAlignment.CENTER);

            Row head = sheet.createRow(0);
            for (int i = 0; i < titles.size(); i++) {
                Cell c = head.createCell(i); c.setCellValue(titles.get(i)); c.setCellStyle(headerStyle);
            }

            // Sums are kept in BigDecimal built with valueOf, so they add in decimal terms. Adding
            // 0.1 and 0.2 gives 0.3 here, not the 0.30000000000000004 that double addition gives.
            BigDecimal sumIn = BigDecimal.ZERO, sumOut = BigDecimal.ZERO, sumInAmt = BigDecimal.ZERO, sumOutAmt = BigDecimal.ZERO;

            int r = 1;
            for (InventoryIO x : it) {
                Row row = sheet.createRow(r++);
                int c = 0;
                // A creation time of zero or less leaves the time cell blank.
                row.createCell(c++).setCellValue(x.getCreatedAt() > 0 ? SDF.format(new Date(x.getCreatedAt())) : "");
                row.createCell(c++).setCellValue(nullToEmpty(x.getItemName()));
                row.createCell(c++).setCellValue(nullToEmpty(x.getSpec()));
                row.createCell(c++).setCellValue(nullToEmpty(x.getUnit()));
                row.createCell(c++).setCellValue(x.getPrice());
                // Amounts are price times quantity for each row. For example, a price of 2.5 with
                // an in-quantity of 4 gives 10.0, and an out-quantity of 0 gives 0.0.
                double inAmt = x.getPrice() * x.getInQty();
                double outAmt = x.getPrice() * x.getOutQty();
                row.createCell(c++).setCellValue(x.getInQty());
                row.createCell(c++).setCellValue(x.getOutQty());
                row.createCell(c++).setCellValue(inAmt);
                row.createCell(c++).setCellValue(outAmt);
                row.createCell(c++).setCellValue(nullToEmpty(x.getWarehouse()));
                row.createCell(c++).setCellValue(nullToEmpty(x.getShelf()));
                row.createCell(c++).setCellValue(nullToEmpty(x.getOperator()));
                row.createCell(c++).setCellValue(nullToEmpty(x.getRemark()));
                row.createCell(c++).setCellValue(nullToEmpty(x.getQrCode()));

                // 扩展字段列
                for (CustomField d : defs) {
                    String key = d.getFieldKey();
                    String val = extVal(x.getExtJson(), key);
                    row.createCell(c++).setCellValue(val); // 布尔=是/否；空=空串
                }

                sumIn = sumIn.add(BigDecimal.valueOf(x.getInQty()));
                sumOut = sumOut.add(BigDecimal.valueOf(x.getOutQty()));
                sumInAmt = sumInAmt.add(BigDecimal.valueOf(inAmt));
                sumOutAmt = sumOutAmt.add(BigDecimal.valueOf(outAmt));
            }
            // The totals row sits right after the last data row, or at row 1 when there are no
            // records. Indexes 5 to 8 are the in-quantity, out-quantity, in-amount and out-amount
            // columns in the title order above, so reordering the titles means changing these
            // indexes too.
            Row total = sheet.createRow(r);
            total.createCell(0).setCellValue("合计");
            total.createCell(5).setCellValue(sumIn.doubleValue());
            total.createCell(6).setCellValue(sumOut.doubleValue());
            total.createCell(7).setCellValue(sumInAmt.doubleValue());
            total.createCell(8).setCellValue(sumOutAmt.doubleValue());

            // 设列宽
            for (int i = 0; i < titles.size(); i++) {
                int width = Math.max(titles.get(i).length() + 6, 12);
                sheet.setColumnWidth(i, width * 256);
            }

            File dir = new File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), SUB_DIR);
            if (!dir.exists()) dir.mkdirs();
            String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            File out = new File(dir, "出入库记录_" + stamp + "." + (isXlsx ? "xlsx" : "xls"));

            try (FileOutputStream fos = new FileOutputStream(out)) { wb.write(fos);}
            return out;
        } finally {
            if (wb instanceof SXSSFWorkbook) ((SXSSFWorkbook) wb).dispose();
            closeQuietly(wb);
        }
    }

// ========= 工具方法 =========

    // 别名→真实表头 映射
    private static Map<String, String> buildAliasTitleMap(Collection<String> headers, Map<String, String> aliasToCsv) {
        // Every alias of every key is tested against every header, and later hits overwrite
        // earlier ones. With both "物资名称" and "名称" as headers, "物资名称" maps first and "名称" then
        // replaces it, so "name" ends up pointing to "名称". Keys that match no header are absent.
        Map<String, String> map = new HashMap<>();
        for (Map.Entry<String, String> e : aliasToCsv.entrySet()) {
            String key = e.getKey();
            for (String alias : e.getValue().split(",")) {
                for (String h : headers) {
                    if (norm(h).equals(norm(alias))) {
                        map.put(key, h);
                    }
                }
            }
        }
        return map;
    }

    /**
     * A key with no mapped title, or a title missing from the row, gives "". Found values are
     * trimmed.
     */
    private static String val(Map<String, String> row, Map<String, String> alias2Title, String aliasKey) {
        String real = alias2Title.get(aliasKey);
        String v = real == null ? "" : row.get(real);
        return v == null ? "" : v.trim();
    }

    private static double parseDoubleOrZero(String s) {
        if (TextUtils.isEmpty(s)) return 0d;
        try {
            // Whitespace and commas are stripped before parsing with a Locale.ROOT
            // NumberFormat, so "1,234.5" gives 1234.5. NumberFormat stops at the first non-numeric
            // character, so "12kg" gives 12. Anything else unparseable yields 0.
            Number n = NumberFormat.getNumberInstance(Locale.ROOT).parse(s.replaceAll("[\\s,]", ""));
            return n == null ? 0d : n.doubleValue();
        } catch (ParseException e) {
            // This fallback runs only when NumberFormat throws, and it parses the original string.
            // For example, "abc" fails both parsers and yields 0.
            try { return Double.parseDouble(s); } catch (Exception ignore) { return 0d; }
        }
    }

    private static String norm(String s) {
        // Lowercases with Locale.ROOT and removes ASCII spaces only, so "Qr Code" and "QRCODE"
        // both become "qrcode".
        return s == null ? "" : s.toLowerCase(Locale.ROOT).replace(" ", "");
    }

    /** 读取某个目标(ITEM/IO)的自定义字段定义（按 id 升序） */
    private static List<CustomField> loadCustomFields(int target) {
        // If the query fails, the result is an empty list, and the exports then contain only their
        // fixed columns.
        try {
            List<CustomField> list = LitePal.where("target=?", String.valueOf(target)).order("id asc").find(CustomField.class);
            return list == null ? Collections.emptyList() : list;
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    /** 安全取扩展JSON中的值，布尔转“是/否”，不存在返回空串 */
    private static String extVal(String extJson, String fieldKey) {
        // Invalid JSON, a missing key or a JSON null give "". Other values go through
        // String.valueOf, so the number 3 becomes "3".
        if (TextUtils.isEmpty(extJson)) return "";
        try {
            JSONObject ob = new JSONObject(extJson);
            if (!ob.isNull(fieldKey)) {
                Object v = ob.opt(fieldKey);
                if (v == null) return "";
                if (v instanceof Boolean) return ((Boolean) v) ? "是" : "否";
                return String.valueOf(v);
            }
        } catch (Exception ignore) {}
        return "";
    }

    // 已知仓库缓存，避免重复查询与插入
    private static final Set<String> KNOWN_WAREHOUSES = new HashSet<>();
    // 已知“仓库@货位”组合缓存
    private static final Set<String> KNOWN_LOCATIONS = new HashSet<>();

    // 仅在首次出现时插入基础数据仓库
    private static void ensureWarehouseExists(String warehouseName) {
        String name = warehouseName == null ? "" : warehouseName.trim();
        if (TextUtils.isEmpty(name)) return;
        // The cache key is lowercase, while the database lookup uses the trimmed name exactly. A
        // name that differs from a cached one only in case is therefore treated as known and not
        // looked up.
        String key = name.toLowerCase(Locale.ROOT);
        if (KNOWN_WAREHOUSES.contains(key)) return;
        try {
            List<Warehouse> list = org.litepal.LitePal.where("name=?", name).limit(1).find(Warehouse.class);
            if (list == null || list.isEmpty()) {
                Warehouse w = new Warehouse();
                w.setName(name);
                w.save();
            }
            // The name is cached only after the lookup or insert succeeds. Errors are swallowed,
            // so a later row with the same name tries again.
            KNOWN_WAREHOUSES.add(key);
        } catch (Throwable ignore) {}
    }

    // 仅在首次出现时插入基础数据货位（库位）
    private static void ensureLocationExists(String warehouseName, String shelf) {
        String wh = warehouseName == null ? "" : warehouseName.trim();
        String sh = shelf == null ? "" : shelf.trim();
        if (TextUtils.isEmpty(wh) || TextUtils.isEmpty(sh)) return;
        // The warehouse and shelf are joined with "@@" and lowercased, so one key stands for the
        // pair. The caching and retry rules are the same as for warehouses.
        String key = (wh + "@@" + sh).toLowerCase(Locale.ROOT);
        if (KNOWN_LOCATIONS.contains(key)) return;
        try {
            List<Location> list = org.litepal.LitePal.where("warehouse=? AND shelf=?", wh, sh).limit(1).find(Location.class);
            if (list == null || list.isEmpty()) {
                Location loc = new Location();
                loc.setWarehouse(wh);
                loc.setShelf(sh);
                long now = System.currentTimeMillis();
                loc.setCreatedAt(now);
                loc.setUpdatedAt(now);
                loc.save();
            }
            KNOWN_LOCATIONS.add(key);
        } catch (Throwable ignore) {}
    }

    // ========== 出入库记录：导入 ==========
    public static ImportResult importInventoryIO(Context ctx, Uri uri, InventoryIOUpserter upserter) {
        // Each row's time, basic fields, quantities and extension JSON are parsed into an
        // InventoryIO, and the rows are sent to the upserter in one call. Rows with no positive
        // quantity are skipped. Exceptions are caught and recorded in errors, as in importItems,
        // and custom fields are only matched here, never created.
        ImportResult res = new ImportResult();
        try {
            List<Map<String, String>> rows = readRows(ctx, uri);
            if (rows.isEmpty()) return res;

            // 预先加载自定义字段，便于按标题或 fieldKey 映射列
            List<CustomField> defs = loadCustomFields(2);

            Map<String, String> aliases = new LinkedHashMap<>();
            aliases.put("time", "时间,日期,发生时间,ioTime,createdAt");
            aliases.put("itemName", "物资名称,名称,品名,物料名称,name,itemName");
            aliases.put("spec", "规格型号,规格,型号,spec");
            aliases.put("unit", "单位,unit");
            aliases.put("price", "单价,价格,price");
            aliases.put("inQty", "入库数量,入数,入库,inQty");
            aliases.put("outQty", "出库数量,出数,出库,outQty");
            aliases.put("qty", "数量,qty,变动数量");
            aliases.put("direction", "类型,方向,出入库类型,入出,ioType,direction");
            aliases.put("warehouse", "仓库,库房,warehouse");
            aliases.put("shelf", "货位,库位,货架,位置,shelf");
            aliases.put("operator", "操作人,经手人,operator,用户,User,操作员");
            aliases.put("remark", "备注,描述,说明,remark");
            aliases.put("qrCode", "二维码,条码,编码,物料编码,资产编码,code,qrcode,barcode");
            aliases.put("extJson", "扩展,扩展字段,扩展JSON,extJson");

            // 入库/出库金额列仅做识别，不写入记录
            aliases.put("_inAmt", "入库金额,入金额,inAmount");
            aliases.put("_outAmt", "出库金额,出金额,outAmount");

            // Mapping is done once from the first row's titles, which every row shares.
            Map<String, String> titleByAlias = buildAliasTitleMap(rows.get(0).keySet(), aliases);

            List<InventoryIO> list = new ArrayList<>();
            for (Map<String, String> row : rows) {
                InventoryIO io = new InventoryIO();

                // 时间（缺失用当前时间）
                String sTime = val(row, titleByAlias, "time");
                long t = parseTimeFlexible(sTime);
                // A missing or unparseable time falls back to the moment of import.
                if (t <= 0) t = System.currentTimeMillis();
                io.setCreatedAt(t);

                // 基本字段
                io.setItemName(val(row, titleByAlias, "itemName"));
                io.setSpec(val(row, titleByAlias, "spec"));
                io.setUnit(val(row, titleByAlias, "unit"));
                io.setPrice(parseDoubleOrZero(val(row, titleByAlias, "price")));
                String wh = val(row, titleByAlias, "warehouse");
                String sh = val(row, titleByAlias, "shelf");
                io.setWarehouse(wh);
                io.setShelf(sh);

                io.setOperator(val(row, titleByAlias, "operator"));
                io.setRemark(val(row, titleByAlias, "remark"));
                io.setQrCode(val(row, titleByAlias, "qrCode"));

                // 出入库：优先显式 inQty/outQty；否则 qty + direction 推断
                double inQty = parseDoubleOrZero(val(row, titleByAlias, "inQty"));
                double outQty = parseDoubleOrZero(val(row, titleByAlias, "outQty"));
                // For example, a quantity of "5" with a direction of "出库" gives dir -1 and so
                // outQty 5. If the explicit columns hold a non-zero value such as -3, this path is
                // bypassed.
                if (inQty == 0 && outQty == 0) {
                    double q = parseDoubleOrZero(val(row, titleByAlias, "qty"));
                    int dir = parseDirection(val(row, titleByAlias, "direction")); // +1入，-1出，0未知
                    if (dir > 0) inQty = q; else if (dir < 0) outQty = q;
                }
                io.setInQty(inQty);
                io.setOutQty(outQty);

                // 扩展字段：兼容 extJson 列 + 自定义字段列映射
                String extraJson = buildExtJsonForIO(row, defs); // 匹配自定义字段的列→扩展字段
                String extFromCell = val(row, titleByAlias, "extJson"); // extJson 列
                io.setExtJson(mergeExtJson(extFromCell, extraJson));

                // 同步基础数据：仓库/货位（允许缺失；存在则不重复新增）
                ensureWarehouseExists(wh);
                ensureLocationExists(wh, sh);

                // 若没有有效方向与数量则跳过
                if (!(inQty > 0 || outQty > 0)) { res.skipped++; continue; }
                io.setUpdatedAt(System.currentTimeMillis());

                list.add(io);
            }
            res.affected = upserter.bulkUpsert(list);
        } catch (Exception e) {
            res.errors.add(e.getMessage());
        }
        return res;
    }

    /** 时间解析：支持 epoch(毫秒/秒) 与多种常见字符串格式 */
    private static long parseTimeFlexible(String s) {
        // Returns -1 for empty or unparseable input, and the caller treats that as missing.
        if (TextUtils.isEmpty(s)) return -1;
        String t = s.trim();
        // 纯数字：小于 10^12 按秒，否则按毫秒
        if (t.matches("^-?\\d+$")) {
            try {
                long v = Long.parseLong(t);
                // 秒 → 毫秒
                if (v < 1000000000000L) return v * 1000L; else return v;
            } catch (Exception ignore) {}
        }
        // 多格式尝试
        String[] pats = new String[]{
                "yyyy-MM-dd HH:mm:ss", "yyyy/MM/dd HH:mm:ss",
                "yyyy-MM-dd HH:mm", "yyyy/MM/dd HH:mm",
                "yyyy-MM-dd", "yyyy/MM/dd"
        };
        // Patterns are tried in order using the device locale and time zone. A value with minutes
        // but no seconds fails the first two patterns and matches the third, and a date alone
        // falls through to the last two.
        for (String p : pats) {
            try { return new java.text.SimpleDateFormat(p, Locale.getDefault()).parse(t).getTime(); } catch (Exception ignore) {}
        }
        try { Date d = SDF.parse(t); return d != null ? d.getTime() : -1; } catch (Exception ignore) {}
        return -1;
    }

    /** 文本到方向：入=+1，出=-1，未知=0 */
    private static int parseDirection(String s) {
        // Text is tested for "入" before "出", so a value containing both, such as "出入库", gives +1.
        // English words must match exactly after norm: "Stock In" becomes "stockin" and gives +1,
        // while "inbound" gives 0.
        if (TextUtils.isEmpty(s)) return 0;
        String t = norm(s);
        if (t.contains("入")) return 1;
        if (t.contains("出")) return -1;
        if (t.equals("in") || t.equals("stockin") || t.equals("instock")) return 1;
        if (t.equals("out") || t.equals("stockout") || t.equals("outstock")) return -1;
        return 0;
    }

    /** 从当前行中，把与自定义字段 label 或 fieldKey 匹配的列合成为扩展字段 */
    private static String buildExtJsonForIO(Map<String, String> row, List<CustomField> defs) {
        // For each definition, the first header whose normalized text equals the label or the
        // fieldKey supplies the value. Values are stored under the fieldKey, and "是", "true" and
        // "1" become true while "否", "false" and "0" become false. No definitions, no values, or
        // an exception give "".
        if (defs == null || defs.isEmpty()) return "";
        try {
            JSONObject ob = new JSONObject();
            for (CustomField d : defs) {
                String key = d.getFieldKey();
                String label = TextUtils.isEmpty(d.getLabel()) ? key : d.getLabel();
                String v = "";
                // 在 row 的表头里找到匹配 label 或 fieldKey 的那个列
                for (String header : row.keySet()) {
                    if (norm(header).equals(norm(label)) || norm(header).equals(norm(key))) {
                        v = row.get(header);
                        break;
                    }
                }
                if (!TextUtils.isEmpty(v)) {
                    v = v.trim();
                    // 布尔语义：
                    if (v.equals("是") || v.equalsIgnoreCase("true") || v.equals("1")) ob.put(key, true);
                    else if (v.equals("否") || v.equalsIgnoreCase("false") || v.equals("0")) ob.put(key, false);
                    else ob.put(key, v);
                }
            }
            return ob.length() == 0 ? "" : ob.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** 合并扩展字段 JSON（后者覆盖前者） */
    private static String mergeExtJson(String ext1, String ext2) {
        // Keys from the second JSON replace those in the first: {"a":1,"b":2} merged with {"b":3}
        // gives {"a":1,"b":3}. If either string fails to parse, the first string is returned as it
        // is.
        if (TextUtils.isEmpty(ext1)) return TextUtils.isEmpty(ext2) ? "" : ext2;
        if (TextUtils.isEmpty(ext2)) return ext1;
        try {
            JSONObject base = new JSONObject(ext1);
            JSONObject add = new JSONObject(ext2);
            Iterator<String> it = add.keys();
            while (it.hasNext()) { String k = it.next(); base.put(k, add.get(k)); }
            return base.toString();
        } catch (Exception e) {
            return ext1; // 解析失败，保守返回
        }
    }

    /** 生成一个不与现有 fieldKey 冲突的唯一 key（基于标题转换），基础部分最长 32 */
    private static String genUniqueFieldKeyForLabel(int target, String label) {
        // 仅保留字母数字下划线，并转小写
        String base = label == null ? "f" : label.toLowerCase(Locale.ROOT);
        // Every character outside a–z, 0–9 and underscore becomes "_", and runs collapse to one.
        // "Color Code" gives "color_code", "2nd" gives "f_2nd", and a label made only of Chinese
        // characters gives "_".
        base = base.replaceAll("[^a-z0-9_]", "_").replaceAll("_+", "_");
        if (TextUtils.isEmpty(base)) base = "f";
        if (base.matches("^[0-9].*")) base = "f_" + base; // 不能以数字开头
        if (base.length() > 32) base = base.substring(0, 32);
        int n = 1;
        String key = base;
        while (true) {
            // 查是否存在
            List<CustomField> ex = org.litepal.LitePal.where("target=? AND fieldKey=?", String.valueOf(target), key).limit(1).find(CustomField.class);
            // Each candidate costs one database query. The first clash tries base_2, then base_3,
            // and so on.
            if (ex == null || ex.isEmpty()) return key;
            n++;
            key = base + "_" + n;
            // The base is at most 32 characters, so this cut applies only once the suffix number
            // runs past seven digits.
            if (key.length() > 40) key = key.substring(0, 40); // 安全兜底
        }
    }

    /** 按 fieldKey 或 label 归一匹配，返回第一个命中的自定义字段 */
    private static CustomField findCustomFieldByLabelOrKey(int target, String header) {
        // All fields of the target are loaded and scanned in query order. The first one whose
        // normalized fieldKey or label equals the normalized header wins, and an empty header
        // gives null.
        if (TextUtils.isEmpty(header)) return null;
        String h = norm(header);
        List<CustomField> all = org.litepal.LitePal.where("target=?", String.valueOf(target)).find(CustomField.class);
        if (all == null) return null;
        for (CustomField d : all) {
            String k = norm(d.getFieldKey());
            String l = norm(TextUtils.isEmpty(d.getLabel()) ? "" : d.getLabel());
            if (h.equals(k) || h.equals(l)) return d;
        }
        return null;
    }

    /** 按标题获取或创建一个 ITEM 自定义字段 */
    private static CustomField getOrCreateItemFieldByTitle(String title) {
        // 先找
        CustomField exist = findCustomFieldByLabelOrKey(1, title);
        // Reusing a field found by label or key keeps repeated imports of the same column from
        // creating duplicate definitions.
        if (exist != null) return exist;
        // 再建
        CustomField cf = new CustomField();
        // Target 1 is the value loadCustomFields(1) reads for item export, so the new field also
        // becomes an export column.
        cf.setTarget(1);
        String key = genUniqueFieldKeyForLabel(1, title);
        cf.setFieldKey(key);
        cf.setLabel(title);
        cf.setType(1);
        cf.setRequired(0);
        cf.setCreatedAt(System.currentTimeMillis());
        cf.setUpdatedAt(System.currentTimeMillis());
        // The definition is saved right away, separately from the item upsert that follows.
        cf.save();
        return cf;
    }

    /** 严格布尔语义的“值→临时值”；写入 JSON 时仍为布尔，展示时保持 是/否 */
    private static Object parseValWithBoolSemantics(String v) {
        // Null gives "", and other values are trimmed. The boolean words are the same ones
        // buildExtJsonForIO accepts, so "1" is stored as true rather than as a number.
        if (v == null) return "";
        String s = v.trim();
        if (s.equals("是") || s.equalsIgnoreCase("true") || s.equals("1")) return true;
        if (s.equals("否") || s.equalsIgnoreCase("false") || s.equals("0")) return false;
        return s;
    }
    private static String nullToEmpty(String s){ return s == null ? "" : s; }
}
