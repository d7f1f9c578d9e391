/*
 * Reads and writes simple delimited text through a ContentResolver, so the Uri can come from the
 * Storage Access Framework or any other provider. read takes the first line as the header, picks
 * comma or tab from it, and splits each later line with split into one name-to-value map per row.
 * write emits a comma-joined header and quotes only the cells that need it, using the same
 * doubled-quote escape that split undoes.
 */
package com.renrolio.inoutstock.utils;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Minimal CSV reader/writer over the Storage Access Framework (ContentResolver streams).
 * Handles simple comma-separated files with a header row.
 */
public final class CsvUtils {

    private CsvUtils() {
    }

    /**
     * Read rows, keyed by the first header row -> map of column name to value.
     * Values are trimmed; missing cells become empty strings. Accepts comma- or tab-delimited files.
     */
    public static List<Map<String, String>> read(Context ctx, Uri uri) throws IOException {
        List<Map<String, String>> out = new ArrayList<>();
        try (InputStream in = ctx.getContentResolver().openInputStream(uri);
             BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String headerLine = br.readLine();
            if (headerLine == null) {
                // A stream with no lines at all gives an empty list, not null.
                return out;
            }
            // A leading UTF-8 byte-order mark would otherwise stay attached to the first column
            // name.
            if (headerLine.startsWith("\uFEFF")) {
                headerLine = headerLine.substring(1);
            }
            // The delimiter is fixed once from the header: any comma there selects comma,
            // otherwise tab, so a header of "sku\tqty" makes every row tab-split.
            char delim = headerLine.indexOf(',') >= 0 ? ',' : '\t';
            String[] headers = split(headerLine, delim);
            String line;
            while ((line = br.readLine()) != null) {
                String[] cells = split(line, delim);
                Map<String, String> row = new LinkedHashMap<>();
                // Cells past the header count are dropped and short rows are padded with empty
                // strings. If two headers trim to the same name, the later column's value replaces
                // the earlier one at that key's first position.
                for (int i = 0; i < headers.length; i++) {
                    String val = i < cells.length ? cells[i] : "";
                    row.put(headers[i].trim(), val.trim());
                }
                out.add(row);
            }
        }
        return out;
    }

    /**
     * A quote opens a quoted span only at the start of a cell, and inside that span a doubled
     * quote gives one literal quote. For a,"b,""c""",d it returns a, b,"c" and d. An empty line
     * gives one empty cell, and a trailing delimiter gives a trailing empty cell.
     */
    static String[] split(String line, char delim) {
        List<String> cells = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (quoted) {
                if (ch == '"') {
                    if (i + 1 < line.length() && line.charAt(i + 1) == '"') {
                        cur.append('"');
                        i++;
                    } else {
                        quoted = false;
                    }
                } else {
                    cur.append(ch);
                }
            } else if (ch == '"' && cur.length() == 0) {
                quoted = true;
            } else if (ch == delim) {
                cells.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(ch);
            }
        }
        // The last cell has no delimiter after it, so it is added here.
        cells.add(cur.toString());
        return cells.toArray(new String[0]);
    }

    public static void write(Context ctx, Uri uri, List<String> headers, List<List<String>> rows)
            throws IOException {
        try (OutputStream out = ctx.getContentResolver().openOutputStream(uri, "w");
             BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8))) {
            // Header names are joined as given, without the quoting that row cells get.
            bw.write(String.join(",", headers));
            bw.newLine();
            for (List<String> row : rows) {
                List<String> escaped = new ArrayList<>(row.size());
                for (String c : row) {
                    String s = c == null ? "" : c;
                    // A cell like say "hi" is written as "say ""hi""", and null becomes an empty
                    // cell; cells with none of these characters are written unchanged.
                    if (s.contains(",") || s.contains("\"") || s.contains("\n")) {
                        s = "\"" + s.replace("\"", "\"\"") + "\"";
                    }
                    escaped.add(s);
                }
                bw.write(String.join(",", escaped));
                bw.newLine();
            }
            bw.flush();
        }
    }
}
