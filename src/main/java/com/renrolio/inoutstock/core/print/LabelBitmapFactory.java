/*
 * Renders an inventory item as a printable label bitmap, either as a bordered box with stacked
 * field text beside a QR code or as a label/value table above a Code 128 barcode, chosen by the
 * settings' template type. renderItemLabel picks a 384- or 576-dot printer canvas from the label
 * width, lays the content out at a logical width scaled to the label, and right-aligns a narrower
 * result on a white canvas. Both layouts start from buildPrintableFields, which gathers item
 * values into an ordered key dictionary and filters it by whatever field switches the settings
 * object exposes. Settings and item extras are read through reflection. Text is wrapped by
 * breakLines and, in the table layout, shrunk to fit. Display labels for custom fields come from a
 * database table kept in static state for one minute.
 */
package com.renrolio.inoutstock.core.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.renrolio.inoutstock.data.model.CustomField;
import com.renrolio.inoutstock.data.model.Item;
import com.renrolio.inoutstock.utils.QrUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.litepal.LitePal;

/**
 * 标签位图生成。
 * 内容按标签宽度布局，窄于打印画布时右对齐放到打印画布上。
 */
public class LabelBitmapFactory {

    /** 二维码区宽度占比 */
    private static final float QR_WIDTH_RATIO = 0.38f;
    private static final float PARAGRAPH_SPACE_TINY = 3f;
    /** 文本行高放大倍数：相对系统原始字符高度 */
    private static final float LINE_SPACING_MULT = 1.15f;

    // 自定义字段中文标签缓存
    private static Map<String, String> sItemCfLabelMap;
    /**
     * Wall-clock time in milliseconds of the last custom-label load; compared against CF_CACHE_TTL
     * to decide whether to reload.
     */
    private static long sCfLastLoadAt = 0L;
    /**
     * Sixty seconds, so edits to custom field labels show up on labels within a minute.
     */
    private static final long CF_CACHE_TTL = 60_000L;

    /**
     * Uses preferences only when no settings are passed. Any failure while loading them falls back
     * to a default PrintSettings, so a label can still be produced before delegating to the
     * context-free overload.
     */
    public static Bitmap renderItemLabel(Context ctx, Item item, String shelf, PrintSettings settings) {
        PrintSettings ps;
        try {
            ps = (settings != null ? settings : PrintSettingsPrefs.load(ctx));
        } catch (Throwable ignore) {
            ps = new PrintSettings();
        }
        return renderItemLabel(item, shelf, ps);
    }

    /**
     * Null settings become defaults here without consulting preferences, unlike the Context
     * overload.
     */
    public static Bitmap renderItemLabel(Item item, String shelf, PrintSettings settings) {
        PrintSettings ps = settings != null ? settings : new PrintSettings();
        int printerCanvasWidth = getPrinterCanvasWidth(ps);
        int defaultHeight = getDefaultLabelHeight(ps);
        float mm = PrintSettings.normalizedLabelWidth(ps.labelWidthMm);
        int logicalWidth = printerCanvasWidth;
        // Narrow labels are laid out at a proportional width. Example: a 40 mm label on the
        // 384-dot canvas gives round(384 × 40 / 58) = 265 dots, later shifted right by 119 dots.
        // The 112-dot floor keeps tiny widths usable by both layouts.
        if (mm < 58f) {
            logicalWidth = Math.max(112, Math.round(printerCanvasWidth * mm / 58f));
        }

        // Any template type other than "barcode" falls through to the QR layout.
        String type = PrintSettings.safeTemplateType(ps.defaultTemplateType);
        Bitmap logical;
        if ("barcode".equals(type)) {
            logical = renderBarcodeContent(item, shelf, logicalWidth, defaultHeight, ps, printerCanvasWidth);
        } else {
            logical = renderQrContent(item, shelf, logicalWidth, defaultHeight, ps);
        }

        // Both layouts create their bitmap at exactly the width passed in, so equality means the
        // label already spans the canvas and needs no padding.
        if (logical.getWidth() == printerCanvasWidth) {
            return logical;
        }

        // The padding canvas takes the layout's own height, which can exceed the default height
        // when the fields need more room.
        Bitmap canvas = Bitmap.createBitmap(printerCanvasWidth, logical.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas visual = new Canvas(canvas);
        visual.drawColor(Color.WHITE);
        // 较窄的内容右对齐放到打印画布上
        visual.drawBitmap(logical, printerCanvasWidth - logical.getWidth(), 0, null);
        return canvas;
    }

    /**
     * 实际送到打印机的位图宽度：宽于 58mm 按 576 点，否则按 384 点。
     */
    public static int getPrinterCanvasWidth(PrintSettings ps) {
        // Null settings count as 58 mm, which gives the 384-dot canvas; only widths strictly above
        // 58 mm switch to 576.
        float mm = PrintSettings.normalizedLabelWidth(ps == null ? 58f : ps.labelWidthMm);
        return mm > 58f ? 576 : 384;
    }

    /**
     * Both heights keep the same aspect, since 576:270 equals 384:180. This is only a minimum,
     * because the layouts grow taller when the content needs it.
     */
    public static int getDefaultLabelHeight(PrintSettings ps) {
        return getPrinterCanvasWidth(ps) > 384 ? 270 : 180;
    }

    /**
     * Always uses the QR layout, whatever the template type, at the caller's size clamped to at
     * least 112×120. The result is not padded onto a printer canvas.
     */
    public static Bitmap renderItemWithQr(Context ctx, Item item, String shelf,
                                          int widthPx, int heightPx, PrintSettings settings) {
        PrintSettings ps;
        try {
            ps = (settings != null ? settings : PrintSettingsPrefs.load(ctx));
        } catch (Throwable ignore) {
            ps = new PrintSettings();
        }
        return renderQrContent(item, shelf, Math.max(112, widthPx), Math.max(120, heightPx), ps);
    }

    /**
     * Same as the Context overload, except that null settings become defaults directly rather than
     * being loaded from preferences.
     */
    public static Bitmap renderItemWithQr(Item item, String shelf,
                                          int widthPx, int heightPx, PrintSettings settings) {
        PrintSettings ps = settings != null ? settings : new PrintSettings();
        return renderQrContent(item, shelf, Math.max(112, widthPx), Math.max(120, heightPx), ps);
    }

    /* ----------------------------- QR 版式 ----------------------------- */

    private static Bitmap renderQrContent(Item item, String shelf,
                                          int widthPx, int heightPx,
                                          PrintSettings ps) {
        // The list is never empty, so the layout below always has at least one block.
        List<FieldPair> printable = ensurePrintableFields(item, shelf, ps);
        // At 384 dots this gives a margin of 7, inner padding of 6, a QR zone of min(146, 150) =
        // 146, a text column ending at 231, and a text width of 212. At 576 dots the zone is
        // capped at 210.
        int pageMargin = Math.max(5, Math.round(widthPx * 0.018f));
        int inner = Math.max(5, Math.round(widthPx * 0.016f));
        int qrZone = Math.max(54, Math.min(Math.round(widthPx * QR_WIDTH_RATIO), widthPx >= 500 ? 210 : 150));
        int textRight = widthPx - pageMargin - qrZone;
        int textWidth = Math.max(24, textRight - pageMargin - inner * 2);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(defaultTextSize(widthPx));
        int lineHeight = textLineHeight(paint);

        List<TextBlock> blocks = new ArrayList<>();
        int contentHeight = 0;
        for (FieldPair pair : printable) {
            // The bold state is set before wrapping so the lines are broken with the same paint
            // settings that are used when they are drawn.
            paint.setFakeBoldText("name".equalsIgnoreCase(pair.key));
            List<String> lines = breakLines(safeValue(pair.value), paint, textWidth);
            // Every block is at least one line high plus padding, so a value that wraps to nothing
            // still reserves a row.
            int h = Math.max(lineHeight + inner, lines.size() * lineHeight + inner);
            blocks.add(new TextBlock(pair, lines, h));
            contentHeight += h;
        }
        paint.setFakeBoldText(false);

        // The QR square fills the zone minus padding on both sides: 146 − 12 = 134 dots at 384
        // wide.
        int qrBox = Math.max(42, qrZone - inner * 2);
        // Takes the largest of the requested height, the stacked text plus both margins, and the
        // QR square plus margins and padding. At 384 wide with 180 requested, the QR needs 134 +
        // 14 + 12 = 160, so short content stays at 180.
        int requiredHeight = Math.max(
                heightPx,
                Math.max(contentHeight + pageMargin * 2,
                        qrBox + pageMargin * 2 + inner * 2));

        Bitmap bmp = Bitmap.createBitmap(widthPx, requiredHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.WHITE);

        Paint border = borderPaint(widthPx);
        Paint grid = gridPaint();
        float left = pageMargin;
        float right = widthPx - pageMargin;
        float top = pageMargin;
        float bottom = requiredHeight - pageMargin;
        // The divider sits at textRight, which is also the left edge of the QR zone, so the zone
        // spans from the divider to the right border.
        float splitX = textRight;

        canvas.drawRect(left, top, right, bottom, border);
        canvas.drawLine(splitX, top, splitX, bottom, grid);

        float usableHeight = requiredHeight - pageMargin * 2;
        // Spare height is shared equally by integer division. Example: 166 usable, 120 content, 3
        // blocks gives 15 extra each, and the leftover dot is absorbed because the last block is
        // stretched to the border.
        int extraPerBlock = blocks.isEmpty() ? 0 : Math.max(0, (int) (usableHeight - contentHeight) / blocks.size());
        float cursor = top;
        for (int i = 0; i < blocks.size(); i++) {
            TextBlock block = blocks.get(i);
            float blockBottom = cursor + block.height + extraPerBlock;
            if (i == blocks.size() - 1) blockBottom = bottom;
            // Separators run only across the text column; the QR zone stays undivided.
            if (i > 0) canvas.drawLine(left, cursor, splitX, cursor, grid);

            paint.setFakeBoldText("name".equalsIgnoreCase(block.field.key));
            // Centres the lines in the block but never starts them less than half the padding
            // below the block top, so text taller than its block starts at the top.
            float blockContentTop = cursor + Math.max(inner / 2f,
                    (blockBottom - cursor - block.lines.size() * lineHeight) / 2f);
            drawTextLines(canvas, paint, block.lines, left + inner, blockContentTop, lineHeight);
            cursor = blockBottom;
        }

        String content = codeContent(item);
        // requiredHeight already reserves qrBox plus both margins and paddings, so the min
        // resolves to qrBox here.
        int actualQrSize = Math.max(42, Math.min(qrBox, requiredHeight - pageMargin * 2 - inner * 2));
        Bitmap qr = safeMakeQr(content, actualQrSize);
        // A failed QR render yields null; the zone is then left blank while the text still prints.
        if (qr != null) {
            // Centred horizontally within the zone and vertically between the top and bottom
            // margins.
            float qrLeft = splitX + (qrZone - actualQrSize) / 2f;
            float qrTop = top + (requiredHeight - top - pageMargin - actualQrSize) / 2f;
            canvas.drawBitmap(qr, qrLeft, qrTop, null);
        }
        return bmp;
    }

    /* --------------------------- Barcode 版式 --------------------------- */

    private static Bitmap renderBarcodeContent(Item item, String shelf,
                                               int widthPx, int heightPx,
                                               PrintSettings ps, int canvasWidth) {
        List<FieldPair> printable = ensurePrintableFields(item, shelf, ps);
        // Uses the same margin and padding formulas as the QR layout: 7 and 6 at 384 wide, giving
        // a table width of 370.
        int pageMargin = Math.max(5, Math.round(widthPx * 0.018f));
        int inner = Math.max(5, Math.round(widthPx * 0.016f));
        int tableW = widthPx - pageMargin * 2;
        // The barcode height follows the printer canvas, not the logical width, so a narrow label
        // on the 384-dot canvas still gets 80 dots.
        int barcodeZone = canvasWidth > 384
                ? 120
                : 80;

        Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(Color.BLACK);
        labelPaint.setFakeBoldText(true);
        labelPaint.setTextSize(defaultTextSize(widthPx));

        Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        valuePaint.setColor(Color.BLACK);
        valuePaint.setTextSize(defaultTextSize(widthPx));

        // Despite its name, this holds the default text size (27 at 384 dots) and is passed on as
        // a size, not a height.
        float fixedRowHeight = defaultTextSize(widthPx);
        // The label column is bounded to 34–48 % of the table width: 126 to 178 dots when the
        // table is 370 wide.
        int labelColumnWidth = calculateLabelColumnWidth(printable, labelPaint, tableW, inner, fixedRowHeight);
        int valueWidth = Math.max(24, tableW - labelColumnWidth - inner * 2);

        List<TableRow> rows = new ArrayList<>();
        int contentHeight = 0;
        for (FieldPair pair : printable) {
            String label = safeLabel(pair.label);
            // Each label is shrunk to fit one line of its column and each value to at most two
            // lines. This can reuse labelPaint, whose size changed on the previous row, because
            // the fitting helper resets the size first.
            float fittedLabelSize = fitSingleLineTextSize(label, labelPaint,
                    labelColumnWidth - inner * 2, fixedRowHeight);
            labelPaint.setTextSize(fittedLabelSize);
            int labelLineHeight = textLineHeight(labelPaint);
            FittedText value = fitTextToLineLimit(safeValue(pair.value), valuePaint,
                    valueWidth, fixedRowHeight, 2);
            int labelHeight = labelLineHeight;
            int valueHeight = value.lines.size() * value.lineHeight;
            // A row is as tall as its taller cell plus one padding.
            int rowHeight = Math.max(labelHeight, valueHeight) + inner;
            rows.add(new TableRow(Collections.singletonList(label), value.lines,
                    fittedLabelSize, value.textSize, labelLineHeight, value.lineHeight, rowHeight));
            contentHeight += rowHeight;
        }

        int barcodeTableH = barcodeZone + inner * 2;
        // The barcode band has a fixed height at the bottom, and the rows stack above it; the
        // bitmap grows past the requested height only if they do not fit.
        int requiredHeight = Math.max(heightPx, contentHeight + barcodeTableH + pageMargin * 2);
        Bitmap bmp = Bitmap.createBitmap(widthPx, requiredHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.WHITE);

        Paint border = borderPaint(widthPx);
        Paint grid = gridPaint();
        Paint shade = new Paint(Paint.ANTI_ALIAS_FLAG);
        // A light grey fill marks the label cells.
        shade.setColor(0xFFF0F0F0);

        float left = pageMargin;
        float right = widthPx - pageMargin;
        float top = pageMargin;
        float bottom = requiredHeight - pageMargin;
        float splitX = pageMargin + labelColumnWidth;
        // Rows fill the space from the top margin down to here; below it is the barcode band.
        float tableBottom = requiredHeight - pageMargin - barcodeTableH;

        canvas.drawRect(left, top, right, bottom, border);

        // Same even sharing of spare height as in the QR layout, with the last row stretched to
        // the band's edge.
        int extraPerRow = rows.isEmpty() ? 0 : Math.max(0, (int) (tableBottom - top - contentHeight) / rows.size());
        float cursor = top;
        for (int i = 0; i < rows.size(); i++) {
            TableRow row = rows.get(i);
            float rowBottom = cursor + row.height + extraPerRow;
            if (i == rows.size() - 1) rowBottom = tableBottom;
            // The shading is drawn before the grid and the text so both appear on top of it.
            canvas.drawRect(left, cursor, splitX, rowBottom, shade);
            // Unlike the QR layout, row separators span the full width.
            if (i > 0) canvas.drawLine(left, cursor, right, cursor, grid);
            // The column divider is drawn per row, so it stops at the barcode band.
            canvas.drawLine(splitX, cursor, splitX, rowBottom, grid);

            // Restores this row's fitted sizes, since the paints were last left at the final row's
            // sizes during measuring.
            labelPaint.setTextSize(row.labelTextSize);
            valuePaint.setTextSize(row.valueTextSize);
            // Label and value are each centred vertically in the row on their own line heights.
            float labelTop = cursor + (rowBottom - cursor - row.labelLines.size() * row.labelLineHeight) / 2f;
            float valueTop = cursor + (rowBottom - cursor - row.valueLines.size() * row.valueLineHeight) / 2f;
            drawTextLines(canvas, labelPaint, row.labelLines, left + inner, labelTop, row.labelLineHeight);
            drawTextLines(canvas, valuePaint, row.valueLines, splitX + inner, valueTop, row.valueLineHeight);
            cursor = rowBottom;
        }

        float barcodeTop = tableBottom;
        canvas.drawLine(left, barcodeTop, right, barcodeTop, grid);

        // The barcode keeps one padding from each side of the table: 370 − 12 = 358 dots at 384
        // wide.
        int actualBarcodeW = Math.max(40, tableW - inner * 2);
        Bitmap barcode = safeMakeBarcode(codeContent(item), actualBarcodeW, barcodeZone);
        if (barcode != null) {
            // Centred within the table width. The barcode bitmap is barcodeZone tall, so the
            // vertical gap equals the padding above and below.
            float bmpLeft = left + (tableW - barcode.getWidth()) / 2f;
            float bmpTop = barcodeTop + (barcodeTableH - barcode.getHeight()) / 2f;
            canvas.drawBitmap(barcode, bmpLeft, bmpTop, null);
        }
        return bmp;
    }

    /* --------------------------- 文本自适应 --------------------------- */

    private static List<FieldPair> ensurePrintableFields(Item item, String shelf, PrintSettings settings) {
        List<FieldPair> printable = buildPrintableFields(item, shelf, settings);
        if (printable.isEmpty()) {
            // Falls back to a single name row ("-" when there is no item), so neither layout ever
            // has zero rows.
            printable.add(new FieldPair("name", "物料名称", item == null ? "-" : safeValue(item.getName())));
        }
        return printable;
    }

    private static int textLineHeight(Paint paint) {
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        // Line height is the font's ascent-to-descent span times 1.15, floored at 18. For a font
        // reporting ascent −25 and descent 7: 32 × 1.15 = 36.8, rounded to 37.
        return Math.max(18, Math.round((fm.descent - fm.ascent) * LINE_SPACING_MULT));
    }

    private static int calculateLabelColumnWidth(List<FieldPair> printable, Paint paint, int tableW,
                                                 int inner, float maxLabelSize) {
        // Measures every label at the largest size so the column fits the widest one before any
        // shrinking.
        paint.setTextSize(maxLabelSize);
        float maxLabel = 0f;
        for (FieldPair pair : printable) {
            maxLabel = Math.max(maxLabel, paint.measureText(safeLabel(pair.label)));
        }
        int maxAllowed = Math.max(54, Math.round(tableW * 0.48f));
        int minAllowed = Math.round(tableW * 0.34f);
        // Example with a table 370 wide and padding 6: a widest label of 90 dots needs 102, raised
        // to the 126 minimum; one of 200 needs 212, capped at 178, and that label is shrunk later.
        return Math.max(54, Math.min(maxAllowed, Math.max(minAllowed, (int) Math.ceil(maxLabel) + inner * 2)));
    }

    private static float fitSingleLineTextSize(String text, Paint paint, float maxWidth, float defaultSize) {
        paint.setTextSize(defaultSize);
        float measured = paint.measureText(safeValue(text));
        // Text that fits keeps the default size. Otherwise the size scales by the width ratio: a
        // 150-dot label in 114 dots becomes 27 × 114 / 150 = 20.52. The 1-dot width floor avoids a
        // zero or negative ratio when the column is narrower than its padding.
        if (measured <= Math.max(1f, maxWidth)) return defaultSize;
        float ratio = Math.max(1f, maxWidth) / measured;
        return Math.max(0.5f, defaultSize * ratio);
    }

    private static FittedText fitTextToLineLimit(String text, Paint paint, float maxWidth,
                                                 float defaultSize, int maxLines) {
        // Line breaks and runs of tabs or spaces are flattened, so wrapping depends only on width;
        // breakLines would otherwise start a forced line at each newline and count it against the
        // limit.
        String value = safeValue(text).replace('\r', ' ').replace('\n', ' ');
        value = value.replaceAll("[\\t ]+", " ").trim();

        paint.setTextSize(defaultSize);
        List<String> lines = breakLines(value, paint, maxWidth);
        if (lines.size() <= maxLines) return new FittedText(lines, defaultSize, textLineHeight(paint));

        // Finds a lower bound that fits by starting at half the default size and halving until the
        // text fits or reaches 0.5, e.g. 27 → 13.5 → 6.75.
        float low = Math.max(0.5f, defaultSize / 2f);
        float high = defaultSize;

        paint.setTextSize(low);
        List<String> best = breakLines(value, paint, maxWidth);
        while (best.size() > maxLines && low > 0.5f) {
            low = Math.max(0.5f, low / 2f);
            paint.setTextSize(low);
            best = breakLines(value, paint, maxWidth);
        }
        // If even 0.5 does not fit, this size and its over-limit lines are returned, so callers
        // can receive more than maxLines lines.
        float bestSize = low;

        // 二分查找不超过行数限制的最大字号
        for (int i = 0; i < 14; i++) {
            float mid = (low + high) / 2f;
            paint.setTextSize(mid);
            List<String> midLines = breakLines(value, paint, maxWidth);
            if (midLines.size() <= maxLines) {
                bestSize = mid;
                best = midLines;
                low = mid;
            } else {
                high = mid;
            }
        }

        // The paint is left at the fitted size so the line height is measured at that size.
        paint.setTextSize(bestSize);
        return new FittedText(best, bestSize, textLineHeight(paint));
    }

    /**
     * One field in the QR layout: its wrapped lines and its natural height before spare space is
     * added.
     */
    private static final class TextBlock {
        final FieldPair field;
        final List<String> lines;
        final int height;
        TextBlock(FieldPair field, List<String> lines, int height) {
            this.field = field;
            this.lines = lines;
            this.height = height;
        }
    }

    /**
     * One table row; sizes and line heights are kept per row because each label and value is
     * fitted independently.
     */
    private static final class TableRow {
        final List<String> labelLines;
        final List<String> valueLines;
        final float labelTextSize;
        final float valueTextSize;
        final int labelLineHeight;
        final int valueLineHeight;
        final int height;
        TableRow(List<String> labelLines, List<String> valueLines, float labelTextSize, float valueTextSize,
                 int labelLineHeight, int valueLineHeight, int height) {
            this.labelLines = labelLines;
            this.valueLines = valueLines;
            this.labelTextSize = labelTextSize;
            this.valueTextSize = valueTextSize;
            this.labelLineHeight = labelLineHeight;
            this.valueLineHeight = valueLineHeight;
            this.height = height;
        }
    }

    /**
     * Result of shrinking a value: the wrapped lines, the size they were wrapped at, and the
     * matching line height.
     */
    private static final class FittedText {
        final List<String> lines;
        final float textSize;
        final int lineHeight;
        FittedText(List<String> lines, float textSize, int lineHeight) {
            this.lines = lines;
            this.textSize = textSize;
            this.lineHeight = lineHeight;
        }
    }

    private static Paint borderPaint(int widthPx) {
        Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
        border.setColor(Color.BLACK);
        border.setStyle(Paint.Style.STROKE);
        // The border scales with width: 384 / 256 = 1.5 dots, 576 / 256 = 2.25.
        border.setStrokeWidth(Math.max(1.5f, widthPx / 256f));
        return border;
    }

    private static Paint gridPaint() {
        Paint grid = new Paint(Paint.ANTI_ALIAS_FLAG);
        grid.setColor(Color.BLACK);
        grid.setStyle(Paint.Style.STROKE);
        grid.setStrokeWidth(1f);
        return grid;
    }

    private static List<String> breakLines(String text, Paint paint, float maxWidth) {
        List<String> out = new ArrayList<>();
        // A split limit of −1 keeps trailing empty segments, so "a\n" gives two lines. Empty
        // segments become a single space so a blank line still takes up a line.
        for (String raw : safeValue(text).split("\n", -1)) {
            if (raw.isEmpty()) { out.add(" "); continue; }
            int start = 0;
            while (start < raw.length()) {
                // breakText counts how many characters from start fit in the width, measuring
                // forward.
                int n = paint.breakText(raw, start, raw.length(), true, Math.max(1f, maxWidth), null);
                // Forces at least one character per line so a glyph wider than the column cannot
                // stall the loop.
                if (n <= 0) n = 1;
                int end = Math.min(raw.length(), start + n);
                if (end < raw.length()) {
                    int preferred = preferBreakAtSpace(raw, start, end);
                    // A space break is used only when it leaves a non-empty line; otherwise the
                    // hard break stands.
                    if (preferred > start) end = preferred;
                }
                out.add(raw.substring(start, end));
                // The next line starts at the break and skips leading spaces so wrapped lines
                // never begin with blanks.
                start = end;
                while (start < raw.length() && raw.charAt(start) == ' ') start++;
            }
        }
        // safeValue turns empty text into "-", so at least one segment is always produced and this
        // is a last guard.
        if (out.isEmpty()) out.add("-");
        return out;
    }

    private static void drawTextLines(Canvas canvas, Paint paint, List<String> lines,
                                      float x, float startTop, int lineHeight) {
        // Ascent is negative, so the first baseline sits one ascent below startTop and glyph tops
        // align with it. Lines are spaced by the given lineHeight rather than the font's own
        // spacing.
        float baseline = startTop - paint.ascent();
        for (String line : lines) {
            canvas.drawText(line, x, baseline, paint);
            baseline += lineHeight;
        }
    }

    /* --------------------------- 字段构造 --------------------------- */

    static class FieldPair {
        /**
         * Normalised field id such as "name", or "cf." plus a custom field key.
         */
        public final String key;
        public final String label;
        public final String value;
        FieldPair(String k, String l, String v) { key = k; label = l; value = v; }
    }

    /**
     * The code is the barcode if set, else the QR code, else the item code, else "-". The printed
     * "code" row shows the sync code instead, so the two can differ.
     */
    private static String codeContent(Item item) {
        if (item == null) return "-";
        String merged = safe(item.getBarcode());
        if (TextUtils.isEmpty(merged)) merged = safe(item.getQrCode());
        if (TextUtils.isEmpty(merged)) merged = safe(item.getItemCode());
        return TextUtils.isEmpty(merged) ? "-" : merged;
    }

    private static Bitmap safeMakeBarcode(String text, int w, int h) {
        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            // Zero margin keeps quiet-zone space out of the bitmap; the surrounding padding
            // provides the gap.
            hints.put(EncodeHintType.MARGIN, 0);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // At a 1×1 request, ZXing's linear writers widen to the code's natural module count
            // and a single row. The matrix then holds one cell per module rather than a pre-scaled
            // image.
            BitMatrix matrix = new MultiFormatWriter().encode(
                    TextUtils.isEmpty(text) ? "-" : text, BarcodeFormat.CODE_128, 1, 1, hints);
            int outW = Math.max(40, w);
            int outH = Math.max(24, h);
            // Fractional cell sizes stretch the modules to fill outW exactly; for example, 358
            // dots over 100 modules gives 3.58 dots each.
            float cellW = outW / (float) matrix.getWidth();
            float cellH = outH / (float) matrix.getHeight();

            Bitmap out = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(out);
            canvas.drawColor(Color.WHITE);
            Paint black = new Paint(Paint.ANTI_ALIAS_FLAG);
            black.setColor(Color.BLACK);
            black.setStyle(Paint.Style.FILL);
            for (int x = 0; x < matrix.getWidth(); x++) {
                for (int y = 0; y < matrix.getHeight(); y++) {
                    if (matrix.get(x, y)) {
                        canvas.drawRect(x * cellW, y * cellH, (x + 1) * cellW, (y + 1) * cellH, black);
                    }
                }
            }
            return out;
        } catch (Throwable ignore) {
            return null;
        }
    }

    /**
     * Blank labels print a fixed placeholder; others are trimmed.
     */
    private static String safeLabel(String v) { return TextUtils.isEmpty(v) ? "字段" : v.trim(); }

    /**
     * Blank values print "-"; others are trimmed.
     */
    private static String safeValue(String v) { return TextUtils.isEmpty(v) ? "-" : v.trim(); }

    /**
     * The dictionary keeps insertion order: name, spec, shelf, code, unit, model, brand, category,
     * desc, remark, then custom fields. Only non-empty values enter it, and that order is what
     * fallback listings show.
     */
    static List<FieldPair> buildPrintableFields(Item item, String shelf, PrintSettings settings) {
        final Map<String, String> dict = new LinkedHashMap<>();
        putIfHas(dict, "name",  getItemStr(item, "name"));
        putIfHas(dict, "spec",  getItemStr(item, "spec"));
        putIfHas(dict, "shelf", shelf);

        final String codeVal;
        // The "code" row comes only from the sync code; without one the row is omitted.
        if (item == null) codeVal = "";
        else {
            String sc = safe(item.getSyncCode());
            codeVal = !TextUtils.isEmpty(sc) ? sc : "";
        }
        if (!TextUtils.isEmpty(codeVal)) putIfHas(dict, "code", codeVal);

        putIfHas(dict, "unit",     getItemStr(item, "unit"));
        putIfHas(dict, "model",    getItemStr(item, "model"));
        putIfHas(dict, "brand",    getItemStr(item, "brand"));
        putIfHas(dict, "category", getItemStr(item, "category"));
        putIfHas(dict, "desc",     getItemStr(item, "desc"));
        putIfHas(dict, "remark",   getItemStr(item, "remark"));

        Map<String, String> extras = getAllCustomFields(item);
        // Custom keys get a "cf." prefix so they cannot collide with the built-in keys.
        if (extras != null) for (Map.Entry<String, String> e : extras.entrySet()) putIfHas(dict, "cf." + e.getKey(), e.getValue());

        final Set<String> enabled = collectEnabledKeys(settings); // null 表示全部启用
        final List<FieldPair> result = new ArrayList<>();
        // At least 6 characters, defaulting to 24 when no settings exist.
        int maxChars = (settings == null ? 24 : Math.max(6, settings.maxCharsPerField));

        // Auto-scan lists the priority keys first, in their given order, then every remaining
        // dictionary entry. containsKey stops a key from appearing twice.
        if (settings != null && settings.enableFieldAutoScan) {
            if (settings.autoPriority != null) {
                for (String k0 : settings.autoPriority) {
                    // Priority keys are normalised before the dictionary lookup, while dictionary
                    // keys are matched exactly as stored.
                    String k = normalizeKey(k0);
                    if (!isEnabled(enabled, k)) continue;
                    if (dict.containsKey(k)) {
                        String v = dict.get(k);
                        if (!TextUtils.isEmpty(v) && !containsKey(result, k)) result.add(new FieldPair(k, keyToLabel(k), safe(v)));
                    }
                }
            }
            for (Map.Entry<String, String> e : dict.entrySet()) {
                String k = e.getKey();
                if (!isEnabled(enabled, k) || containsKey(result, k)) continue;
                String v = e.getValue();
                if (TextUtils.isEmpty(v)) continue;
                result.add(new FieldPair(k, keyToLabel(k), safe(v)));
            }
        } else {
            // Manual mode takes the pairs from the settings' own field configuration.
            List<FieldPair> manual = buildFromManualConfigCompat(settings, item, shelf, dict, maxChars);
            if (!manual.isEmpty()) {
                // An empty enabled set (switches exist but none are on) does not filter manual
                // pairs here. In the auto-scan and dictionary branches the same empty set excludes
                // every key, leaving only the name fallback.
                if (enabled != null && !enabled.isEmpty()) {
                    for (FieldPair fp : manual) if (isEnabled(enabled, fp.key)) result.add(fp);
                } else result.addAll(manual);
            } else {
                // With no manual configuration, every enabled dictionary entry is listed in
                // dictionary order.
                for (Map.Entry<String, String> e : dict.entrySet()) {
                    String k = e.getKey();
                    if (!isEnabled(enabled, k)) continue;
                    String v = e.getValue();
                    if (TextUtils.isEmpty(v)) continue;
                    result.add(new FieldPair(k, keyToLabel(k), safe(v)));
                }
            }
        }
        return result;
    }

    /**
     * Tries three configuration shapes in turn: a "fields" list of objects, an "enabledKeys" list,
     * and boolean maps under three names. The first shape that yields at least one pair wins, so
     * sources are never mixed.
     */
    private static List<FieldPair> buildFromManualConfigCompat(
            PrintSettings settings, Item item, String shelf, Map<String, String> dict, int maxChars) {
        List<FieldPair> out = new ArrayList<>();
        if (settings == null) return out;

        Object f = reflectGet(settings, "fields");
        if (f instanceof List) {
            List<?> fields = (List<?>) f;
            for (Object o : fields) {
                // An entry counts only if its enabled flag reads true; an unreadable flag defaults
                // to false.
                if (o == null || !reflectBool(o, "enabled", false)) continue;
                String key = safe(reflectStr(o, "key"));
                if (TextUtils.isEmpty(key)) continue;
                String k = normalizeKey(key);
                String label = reflectStr(o, "label");
                // A configured label wins; otherwise the label comes from the key.
                if (TextUtils.isEmpty(label)) label = keyToLabel(k);
                // Dictionary values come first. Keys missing from it, such as unprefixed custom
                // keys, are resolved directly from the item.
                String val = dict.containsKey(k) ? dict.get(k) : resolveValue(item, shelf, k);
                if (TextUtils.isEmpty(val)) continue;
                out.add(new FieldPair(k, label, safe(val)));
            }
            if (!out.isEmpty()) return out;
        }

        // Accepts the list either as a field or through its getter; the field wins when both
        // exist.
        Object er = firstNonNull(reflectGet(settings, "enabledKeys"),
                callMethodNoArg(settings, "getEnabledKeys"));
        if (er instanceof List) {
            for (Object o : (List<?>) er) {
                String key = o == null ? "" : String.valueOf(o);
                if (TextUtils.isEmpty(key)) continue;
                String k = normalizeKey(key);
                String val = dict.containsKey(k) ? dict.get(k) : resolveValue(item, shelf, k);
                if (TextUtils.isEmpty(val)) continue;
                out.add(new FieldPair(k, keyToLabel(k), safe(val)));
            }
            if (!out.isEmpty()) return out;
        }

        String[] mapNames = new String[]{"fieldsEnabled", "fieldSwitch", "fieldEnableMap"};
        for (String mn : mapNames) {
            Object mp = firstNonNull(reflectGet(settings, mn),
                    callMethodNoArg(settings, "get" + upper1(mn)));
            if (mp instanceof Map) {
                Map<?, ?> m = (Map<?, ?>) mp;
                for (Map.Entry<?, ?> e : m.entrySet()) {
                    if (!(e.getKey() instanceof String)) continue;
                    boolean b;
                    Object v = e.getValue();
                    // Map values count as on when Boolean true or text equal to "true" in any
                    // case; null values are skipped.
                    if (v instanceof Boolean) b = (Boolean) v;
                    else if (v == null) continue;
                    else b = "true".equalsIgnoreCase(String.valueOf(v));
                    if (!b) continue;
                    String key = (String) e.getKey();
                    String k = normalizeKey(key);
                    String val = dict.containsKey(k) ? dict.get(k) : resolveValue(item, shelf, k);
                    if (TextUtils.isEmpty(val)) continue;
                    out.add(new FieldPair(k, keyToLabel(k), safe(val)));
                }
                if (!out.isEmpty()) return out;
            }
        }

        return out;
    }

    /**
     * Trims and lower-cases with the root locale, and maps "qrcode" to "code" so both spellings
     * select the same row.
     */
    private static String normalizeKey(String k) {
        if (TextUtils.isEmpty(k)) return "";
        k = k.trim().toLowerCase(Locale.ROOT);
        if (k.equals("qrcode")) return "code";
        return k;
    }

    /**
     * A linear scan, which suits the handful of fields on a label.
     */
    private static boolean containsKey(List<FieldPair> list, String key) {
        for (FieldPair p : list) if (key.equals(p.key)) return true;
        return false;
    }

    /**
     * Keeps null and empty values out of the dictionary, so later presence checks imply content.
     */
    private static void putIfHas(Map<String, String> m, String k, String v) {
        if (!TextUtils.isEmpty(v)) m.put(k, v);
    }

    /**
     * Unlike safeValue, this returns an empty string rather than "-", so emptiness checks still
     * work.
     */
    private static String safe(String v) {
        return v == null ? "" : v.trim();
    }

    private static Bitmap safeMakeQr(String text, int size) {
        // Any QR generation failure becomes null.
        try { return QrUtils.createQr(text, size); } catch (Throwable ignore) { return null; }
    }

    /**
     * Example: a 576 logical width gets 40.5, 384 gets 27, and a narrow logical width of 112–179
     * gets 24.
     */
    private static float defaultTextSize(int widthPx) {
        if (widthPx >= 500) return 40.5f;
        if (widthPx >= 180) return 27f;
        return 24f;
    }

    /**
     * Unlike manual mode, this takes the union of every switch source. It returns null, meaning
     * all keys are allowed, only when none of the sources exist.
     */
    private static Set<String> collectEnabledKeys(PrintSettings ps) {
        if (ps == null) return null;
        LinkedHashSet<String> all = new LinkedHashSet<>();
        boolean hasAny = false;

        Object f = reflectGet(ps, "fields");
        if (f instanceof List) {
            List<?> fields = (List<?>) f;
            for (Object o : fields) {
                if (o == null || !reflectBool(o, "enabled", false)) continue;
                String k = normalizeKey(safe(reflectStr(o, "key")));
                if (!TextUtils.isEmpty(k)) all.add(k);
            }
            // The mere presence of a source makes the result non-null, even if nothing in it is
            // enabled.
            hasAny = true;
        }

        Object er = firstNonNull(reflectGet(ps, "enabledKeys"), callMethodNoArg(ps, "getEnabledKeys"));
        if (er instanceof List) {
            for (Object o : (List<?>) er) {
                String k = normalizeKey(o == null ? "" : String.valueOf(o));
                if (!TextUtils.isEmpty(k)) all.add(k);
            }
            hasAny = true;
        }

        String[] mapNames = new String[]{"fieldsEnabled", "fieldSwitch", "fieldEnableMap"};
        for (String mn : mapNames) {
            Object mp = firstNonNull(reflectGet(ps, mn), callMethodNoArg(ps, "get" + upper1(mn)));
            if (mp instanceof Map) {
                Map<?, ?> m = (Map<?, ?>) mp;
                for (Map.Entry<?, ?> e : m.entrySet()) {
                    if (!(e.getKey() instanceof String)) continue;
                    boolean b;
                    Object v = e.getValue();
                    if (v instanceof Boolean) b = (Boolean) v;
                    else if (v == null) continue;
                    else b = "true".equalsIgnoreCase(String.valueOf(v));
                    if (b) {
                        String k = normalizeKey((String) e.getKey());
                        if (!TextUtils.isEmpty(k)) all.add(k);
                    }
                }
                hasAny = true;
            }
        }
        return hasAny ? all : null;
    }

    private static boolean isEnabled(Set<String> allow, String key) {
        // Keys are normalised before lookup, so the comparison ignores case and treats "qrcode" as
        // "code".
        if (allow == null) return true;
        return allow.contains(normalizeKey(key));
    }

    /**
     * getField finds public fields, including inherited ones; getDeclaredField then finds fields
     * of any access declared on the class itself. Any failure yields null.
     */
    private static Object reflectGet(Object obj, String fieldName) {
        if (obj == null || TextUtils.isEmpty(fieldName)) return null;
        try { Field f = obj.getClass().getField(fieldName); f.setAccessible(true); return f.get(obj); } catch (Throwable ignore) {}
        try { Field f = obj.getClass().getDeclaredField(fieldName); f.setAccessible(true); return f.get(obj); } catch (Throwable ignore) {}
        return null;
    }

    /**
     * Tries a getX() getter, then a method named exactly like the field, then the field itself.
     * Non-string values are converted with String.valueOf.
     */
    private static String reflectStr(Object obj, String fieldName) {
        if (obj == null || TextUtils.isEmpty(fieldName)) return null;
        try {
            String g = "get" + upper1(fieldName);
            java.lang.reflect.Method m = obj.getClass().getMethod(g);
            Object v = m.invoke(obj); return v == null ? null : String.valueOf(v);
        } catch (Throwable ignore) {}
        try {
            java.lang.reflect.Method m = obj.getClass().getMethod(fieldName);
            Object v = m.invoke(obj); return v == null ? null : String.valueOf(v);
        } catch (Throwable ignore) {}
        Object v = reflectGet(obj, fieldName);
        return v == null ? null : String.valueOf(v);
    }

    /**
     * Tries isX(), getX(), x() and then the field. A route that fails or returns null falls
     * through to the next, and the default applies only when all of them do.
     */
    private static boolean reflectBool(Object obj, String fieldName, boolean def) {
        if (obj == null || TextUtils.isEmpty(fieldName)) return def;
        try { java.lang.reflect.Method m = obj.getClass().getMethod("is" + upper1(fieldName));
            Object v = m.invoke(obj); if (v instanceof Boolean) return (Boolean) v; if (v != null) return "true".equalsIgnoreCase(String.valueOf(v)); } catch (Throwable ignore) {}
        try { java.lang.reflect.Method m = obj.getClass().getMethod("get" + upper1(fieldName));
            Object v = m.invoke(obj); if (v instanceof Boolean) return (Boolean) v; if (v != null) return "true".equalsIgnoreCase(String.valueOf(v)); } catch (Throwable ignore) {}
        try { java.lang.reflect.Method m = obj.getClass().getMethod(fieldName);
            Object v = m.invoke(obj); if (v instanceof Boolean) return (Boolean) v; if (v != null) return "true".equalsIgnoreCase(String.valueOf(v)); } catch (Throwable ignore) {}
        Object v = reflectGet(obj, fieldName);
        if (v instanceof Boolean) return (Boolean) v; if (v != null) return "true".equalsIgnoreCase(String.valueOf(v));
        return def;
    }

    /**
     * A missing method and a throwing one both give null, which is the same as absence.
     */
    private static Object callMethodNoArg(Object obj, String method) {
        if (obj == null || TextUtils.isEmpty(method)) return null;
        try { java.lang.reflect.Method m = obj.getClass().getMethod(method); return m.invoke(obj); } catch (Throwable ignore) { return null; }
    }

    /**
     * Capitalises only the first character, e.g. "fieldSwitch" → "FieldSwitch".
     */
    private static String upper1(String s) {
        if (TextUtils.isEmpty(s)) return s; if (s.length() == 1) return s.toUpperCase(Locale.ROOT);
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Returns the first non-null argument with an unchecked cast, so callers must expect its
     * runtime type.
     */
    private static <T> T firstNonNull(Object... objs) {
        for (Object o : objs) if (o != null) return (T) o; return null;
    }

    /**
     * Built-in getters are trimmed by safe(). The optional getters are reached by reflection and
     * turn empty results into null so putIfHas drops them. Unknown keys, including "shelf", return
     * null.
     */
    private static String getItemStr(Item item, String key) {
        if (item == null || TextUtils.isEmpty(key)) return null;
        try {
            switch (key.toLowerCase(Locale.ROOT)) {
                case "name":     return safe(item.getName());
                case "code":
                case "qrcode":   return safe(item.getSyncCode());
                case "spec":     return safe(item.getSpec());
                case "unit":     return safe(item.getUnit());
                case "model":    { String s=call(item, "getModel");    return TextUtils.isEmpty(s)?null:s; }
                case "brand":    { String s=call(item, "getBrand");    return TextUtils.isEmpty(s)?null:s; }
                case "category": { String s=call(item, "getCategory"); return TextUtils.isEmpty(s)?null:s; }
                case "desc":     { String s=call(item, "getDesc");     return TextUtils.isEmpty(s)?null:s; }
                case "remark":   { String s=call(item, "getRemark");   return TextUtils.isEmpty(s)?null:s; }
            }
        } catch (Throwable ignore) {}
        return null;
    }

    /**
     * Returns an empty string rather than null, so callers can test the result with isEmpty.
     */
    private static String resolveValue(Item item, String shelf, String key) {
        if (item == null || TextUtils.isEmpty(key)) return "";
        String k = key.toLowerCase(Locale.ROOT);
        switch (k) {
            case "name":     return safe(item.getName());
            case "code":
            case "qrcode":   return safe(item.getSyncCode());
            case "spec":     return safe(item.getSpec());
            case "unit":     return safe(item.getUnit());
            case "shelf":    return safe(shelf);
            case "model":    return safe(call(item, "getModel"));
            case "brand":    return safe(call(item, "getBrand"));
            case "category": return safe(call(item, "getCategory"));
            case "desc":     return safe(call(item, "getDesc"));
            case "remark":   return safe(call(item, "getRemark"));
            default:
                try {
                    // Asks the item for a custom value first, passing the key exactly as given.
                    java.lang.reflect.Method m = item.getClass().getMethod("getCustomValue", String.class);
                    Object o = m.invoke(item, key); if (o != null) return String.valueOf(o);
                } catch (Throwable ignore) {}
                // The extra-data getters are scanned in order, and the first JSON that yields a
                // non-empty value wins.
                String[] extFns = new String[]{"getExtJson", "getExtraJson", "getExtra", "getExtras"};
                for (String fn : extFns) {
                    try {
                        java.lang.reflect.Method m = item.getClass().getMethod(fn);
                        Object extraObj = m.invoke(item); if (extraObj != null) {
                            String v = findInJson(String.valueOf(extraObj), key); if (!TextUtils.isEmpty(v)) return v;
                        }
                    } catch (Throwable ignore) {}
                }
        }
        return "";
    }

    /**
     * A getCustomFieldMap result is preferred, with keys and values stringified and null entries
     * dropped. That map is returned even when empty, in which case the JSON extras are not
     * consulted.
     */
    private static Map<String, String> getAllCustomFields(Item item) {
        try {
            java.lang.reflect.Method m = item.getClass().getMethod("getCustomFieldMap");
            Object o = m.invoke(item); if (o instanceof Map) {
                Map<?, ?> src = (Map<?, ?>) o; Map<String, String> dst = new LinkedHashMap<>();
                for (Map.Entry<?, ?> e : src.entrySet()) if (e.getKey() != null && e.getValue() != null) dst.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                return dst;
            }
        } catch (Throwable ignore) {}
        // Otherwise every JSON extra source is merged in order, and later sources overwrite
        // earlier ones on equal keys.
        Map<String, String> dict = new LinkedHashMap<>(); String[] extFns = new String[]{"getExtJson", "getExtraJson", "getExtra", "getExtras"};
        for (String fn : extFns) {
            try { java.lang.reflect.Method m = item.getClass().getMethod(fn); Object ext = m.invoke(item); if (ext != null) mergeJsonTo(dict, String.valueOf(ext)); } catch (Throwable ignore) {}
        }
        // Returns null when nothing was found; with a null item every reflective call throws and
        // is swallowed, ending here.
        return dict.isEmpty() ? null : dict;
    }

    /**
     * Copies top-level entries only. JSON nulls are skipped, nested objects are stored as their
     * JSON text, and unparsable input leaves the map unchanged.
     */
    private static void mergeJsonTo(Map<String, String> dict, String json) {
        if (TextUtils.isEmpty(json)) return; try {
            JSONObject obj = new JSONObject(json); Iterator<String> it = obj.keys();
            while (it.hasNext()) { String k = it.next(); Object v = obj.opt(k); if (v == null || v == JSONObject.NULL) continue; String sv = String.valueOf(v);
                if (!TextUtils.isEmpty(sv)) dict.put(k, sv); }
        } catch (Throwable ignore) {}
    }

    /**
     * Lookup order: the exact key, then its lower-case and upper-case forms, then a match that
     * ignores underscores, hyphens and case, so "batch_no" finds "BatchNo". A JSON null gives an
     * empty string.
     */
    private static String findInJson(String json, String key) {
        if (TextUtils.isEmpty(json)) return ""; try {
            JSONObject obj = new JSONObject(json); if (obj.has(key)) return obj.isNull(key) ? "" : String.valueOf(obj.opt(key));
            String k1 = key.toLowerCase(Locale.ROOT); String k2 = key.toUpperCase(Locale.ROOT);
            if (obj.has(k1)) return obj.isNull(k1) ? "" : String.valueOf(obj.opt(k1)); if (obj.has(k2)) return obj.isNull(k2) ? "" : String.valueOf(obj.opt(k2));
            String norm = key.replace("_", "").replace("-", "").toLowerCase(Locale.ROOT);
            Iterator<String> it = obj.keys(); while (it.hasNext()) {
                String onk = it.next(); String onkNorm = onk.replace("_", "").replace("-", "").toLowerCase(Locale.ROOT);
                if (onkNorm.equals(norm)) return obj.isNull(onk) ? "" : String.valueOf(obj.opt(onk));
            }
        } catch (Throwable ignore) {}
        return "";
    }

    /**
     * Invokes a public no-arg method and stringifies the result. A missing method or a thrown
     * exception gives null.
     */
    private static String call(Object o, String method) {
        try { java.lang.reflect.Method m = o.getClass().getMethod(method); Object v = m.invoke(o); return v == null ? null : String.valueOf(v); }
        catch (Exception ignore) { return null; }
    }

    /**
     * Draws the label, then starts the value on the same baseline right after it, wrapping the
     * rest at the full content width from baseLeft. boxWidth acts as the right edge, since the
     * content width is boxWidth − baseLeft. Returns the last baseline plus paragraphSpace.
     */
    private static int drawLabelValueWrap(Canvas canvas, Paint labelP, Paint valueP,
                                          String label, String value,
                                          int baseLeft, int top, int boxWidth,
                                          float lineSpacingMult, float paragraphSpace) {
        String L = label == null ? "" : label; String V = value == null ? "" : value;
        int contentWidth = Math.max(0, boxWidth - baseLeft); Paint.FontMetricsInt vfm = valueP.getFontMetricsInt();
        // Line height is at least two dots more than the font's top-to-bottom span.
        int vH = vfm.bottom - vfm.top; int lh = Math.max(vH + 2, Math.round(vH * lineSpacingMult)); int y = top - vfm.top;
        float labelW = labelP.measureText(L); float firstW = Math.max(0, contentWidth - (int) Math.ceil(labelW)); float leftX = baseLeft;
        // The first value line only gets the width left over after the label.
        canvas.drawText(L, leftX, y, labelP); int idx = 0; int endByFirst = (firstW > 0) ? findLineEnd(V, 0, (int) firstW, valueP) : 0;
        int breakAt = preferBreakAtSpace(V, 0, endByFirst); if (breakAt <= 0) breakAt = endByFirst;
        if (breakAt > 0) { canvas.drawText(V, 0, breakAt, leftX + labelW, y, valueP); idx = breakAt; while (idx < V.length() && V.charAt(idx) == ' ') idx++; }
        // Later lines begin at the left edge. When no space break lies past idx, the hard cut from
        // findLineEnd is used.
        while (idx < V.length()) { y += lh; int end = findLineEnd(V, idx, contentWidth, valueP); int cut = preferBreakAtSpace(V, idx, end); if (cut <= idx) cut = end; canvas.drawText(V, idx, cut, leftX, y, valueP); idx = cut; while (idx < V.length() && V.charAt(idx) == ' ') idx++; }
        return y + (int) paragraphSpace;
    }

    /**
     * Measures growing prefixes until one is too wide and returns the last end that fits, but at
     * least start+1. Example with 10-dot characters and a 25-dot limit: the 30-dot prefix fails,
     * so the result is 2.
     */
    private static int findLineEnd(String text, int start, int maxWidthPx, Paint p) {
        int len = text.length(); int lineEnd = start + 1; for (int i = lineEnd; i <= len; i++) { if (p.measureText(text, start, i) > maxWidthPx) return Math.max(lineEnd, i - 1); } return len;
    }

    /**
     * Returns the last space strictly between start and end, else end. For "ab cd" with start 0
     * and end 4 this gives 2; the caller then skips the space.
     */
    private static int preferBreakAtSpace(String text, int start, int end) {
        for (int i = end - 1; i > start; i--) if (text.charAt(i) == ' ') return i; return end;
    }

    /**
     * Synchronized so only one thread reloads at a time. It loads CustomField rows whose target is
     * "1" and keeps trimmed pairs where both key and label are non-empty. A failed query still
     * stores an empty map and a fresh timestamp, so the next attempt waits for the TTL.
     */
    private static synchronized void ensureCustomLabelCache() {
        long now = System.currentTimeMillis();
        if (sItemCfLabelMap != null && (now - sCfLastLoadAt) < CF_CACHE_TTL) return;
        Map<String, String> map = new LinkedHashMap<>();
        try {
            List<CustomField> list = LitePal.where("target = ?", "1").find(CustomField.class);
            if (list != null) for (CustomField cf : list) {
                String key = cf.getFieldKey(); String label = cf.getLabel();
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(label)) map.put(key.trim(), label.trim());
            }
        } catch (Throwable ignore) {}
        sItemCfLabelMap = map; sCfLastLoadAt = now;
    }

    /**
     * Tries an exact key match first, then a match that ignores underscores, hyphens and case.
     */
    private static String getCustomLabel(String key) {
        if (TextUtils.isEmpty(key)) return null; ensureCustomLabelCache();
        if (sItemCfLabelMap == null || sItemCfLabelMap.isEmpty()) return null;
        String label = sItemCfLabelMap.get(key); if (!TextUtils.isEmpty(label)) return label;
        String norm = key.replace("_", "").replace("-", "").toLowerCase(Locale.ROOT);
        for (Map.Entry<String, String> e : sItemCfLabelMap.entrySet()) {
            String nk = e.getKey(); if (nk == null) continue; String nnk = nk.replace("_", "").replace("-", "").toLowerCase(Locale.ROOT);
            if (norm.equals(nnk)) return e.getValue();
        }
        return null;
    }

    /**
     * Gives fixed display labels for the common built-in keys. "cf." keys use their database
     * label, or the bare custom key when there is none. Any other key, such as "model" or "brand",
     * is shown as the key itself.
     */
    private static String keyToLabel(String key) {
        if (key == null) return ""; switch (key) {
            case "name":    return "物料名称"; case "code":    return "物料编号"; case "qrCode":  return "物料编号";
            case "spec":    return "规格型号"; case "unit":    return "单位";   case "shelf":   return "库位";
            case "remark":  return "备注";      default:        break;
        }
        if (key.startsWith("cf.")) { String customKey = key.substring(3); String customLabel = getCustomLabel(customKey); if (!TextUtils.isEmpty(customLabel)) return customLabel; return customKey; }
        return key;
    }
}
