/*
 * Draws inventory in/out receipts as 384 px wide white bitmaps with black text, either for a whole
 * order with its rows and batch suggestions or for a single row. Each public render method hands
 * off to a private one that allocates a ReceiptCanvas of a guessed height. It then lays out
 * content top to bottom by passing a running y coordinate through canvas helpers, each of which
 * draws and returns the next free y. When the final y plus a 20 px margin overflows the bitmap,
 * the private method calls itself with that exact height; otherwise the bitmap is cropped to the
 * height used. Static helpers turn nulls, times and quantities into display strings.
 */
package com.renrolio.inoutstock.core.print;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;

import com.renrolio.inoutstock.data.model.InventoryIO;
import com.renrolio.inoutstock.data.model.InventoryOrderSummary;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public final class ReceiptBitmapFactory {
    /**
     * Fixed pixel width; the LEFT and RIGHT margins leave CONTENT_WIDTH = 384 - 16 - 16 = 352 px
     * for wrapped text.
     */
    private static final int WIDTH = 384;
    private static final int LEFT = 16;
    private static final int RIGHT = 16;
    private static final int CONTENT_WIDTH = WIDTH - LEFT - RIGHT;

    private ReceiptBitmapFactory() {
    }

    public static Bitmap renderOrder(InventoryOrderSummary order, List<InventoryIO> rows,
                                     List<String> batchSuggestions, SimpleDateFormat sdf) {
        // Because a default template is passed, the template's title is printed instead of the
        // title derived from quantities; only an explicit null template reaches orderTitle.
        return renderOrder(order, rows, batchSuggestions, sdf, new ReceiptTemplate());
    }

    public static Bitmap renderOrder(InventoryOrderSummary order, List<InventoryIO> rows,
                                     List<String> batchSuggestions, SimpleDateFormat sdf,
                                     ReceiptTemplate template) {
        int rowCount = rows == null ? 0 : rows.size();
        int suggestionCount = batchSuggestions == null ? 0 : batchSuggestions.size();
        // The bitmap is sized before any text is measured. For example, 3 rows and 2 suggestions
        // give 820 + 3*132 + 2*54 = 1324 px. Long wrapped text that runs past this is drawn again
        // once on a taller bitmap.
        int estimatedHeight = 820 + rowCount * 132 + suggestionCount * 54;
        return renderOrder(order, rows, batchSuggestions, sdf, template, estimatedHeight);
    }

    private static Bitmap renderOrder(InventoryOrderSummary order, List<InventoryIO> rows,
                                      List<String> batchSuggestions, SimpleDateFormat sdf,
                                      ReceiptTemplate template, int height) {
        // The canvas raises any height below 600 px to 600, so short receipts still start on a 600
        // px bitmap before cropping.
        ReceiptCanvas canvas = new ReceiptCanvas(height);

        int y = 22;
        // A blank template title trims to an empty string and draws nothing, but the font height
        // and 16 px bottom space are still added to y.
        y = canvas.center(template == null ? orderTitle(order) : safe(template.title), y, canvas.titlePaint, 16);
        if (template != null && !TextUtils.isEmpty(safe(template.headerText))) {
            y = canvas.wrap(template.headerText, LEFT, y, canvas.textPaint, CONTENT_WIDTH, 8);
        }
        y = canvas.divider(y);
        // Prefers the display order number and falls back to the raw order number when the former
        // is null or blank.
        y = canvas.kv("单号", firstNonEmpty(order == null ? "" : order.getDisplayOrderNo(),
                order == null ? "" : order.getOrderNo()), y);
        y = canvas.kv("时间", formatTime(order == null ? 0L : order.getCreatedAt(), sdf), y);
        y = canvas.kv("仓库", join(order == null ? "" : order.getWarehouse(),
                order == null ? "" : order.getShelf()), y);
        // Optional rows are skipped when the value is null or whitespace only; with a null order
        // the check sees an empty string, so order.getPartnerName() is never reached.
        if (!TextUtils.isEmpty(safe(order == null ? "" : order.getPartnerName()))) {
            y = canvas.kv("往来单位", order.getPartnerName(), y);
        }
        if (!TextUtils.isEmpty(safe(order == null ? "" : order.getOperator()))) {
            y = canvas.kv("操作人", order.getOperator(), y);
        }
        if (!TextUtils.isEmpty(safe(order == null ? "" : order.getBatchNo()))) {
            y = canvas.kv("批次", order.getBatchNo(), y);
        }
        y = canvas.divider(y + 2);
        y = canvas.section("明细", y);
        if (rows == null || rows.isEmpty()) {
            y = canvas.wrap("暂无明细", LEFT, y, canvas.textPaint, CONTENT_WIDTH, 8);
        } else {
            for (int i = 0; i < rows.size(); i++) {
                y = canvas.lineItem(rows.get(i), i + 1, y);
            }
        }
        y = canvas.divider(y + 2);
        // Totals go through trim, so 12.0 prints as 12 and 1.23456 as 1.235.
        y = canvas.kv("合计入库", trim(order == null ? 0 : order.getTotalInQty()), y);
        y = canvas.kv("合计出库", trim(order == null ? 0 : order.getTotalOutQty()), y);
        if (order != null && !TextUtils.isEmpty(safe(order.getRemark()))) {
            y = canvas.kv("备注", order.getRemark(), y);
        }
        if (batchSuggestions != null && !batchSuggestions.isEmpty()) {
            y = canvas.divider(y + 2);
            y = canvas.section("先进先出批次", y);
            for (String suggestion : batchSuggestions) {
                y = canvas.wrap(suggestion, LEFT, y, canvas.smallPaint, CONTENT_WIDTH, 8);
            }
        }
        y = canvas.divider(y + 4);
        if (template != null && !TextUtils.isEmpty(safe(template.footerText))) {
            y = canvas.wrap(template.footerText, LEFT, y, canvas.textPaint, CONTENT_WIDTH, 8);
        }
        y += 4;
        y = canvas.center("签收：________________", y, canvas.textPaint, 22);
        // The recursive call gets exactly the height this pass needed; the second pass lays out
        // the same content, so y + 20 then fits and the result is cropped.
        if (y + 20 > canvas.bitmap.getHeight()) {
            return renderOrder(order, rows, batchSuggestions, sdf, template, y + 20);
        }
        return canvas.crop(y + 20);
    }

    public static Bitmap renderSingle(InventoryIO row, SimpleDateFormat sdf) {
        return renderSingle(row, sdf, new ReceiptTemplate());
    }

    public static Bitmap renderSingle(InventoryIO row, SimpleDateFormat sdf, ReceiptTemplate template) {
        // 760 px is the starting guess for a one-row receipt, grown by the overflow check in the
        // private overload when needed.
        return renderSingle(row, sdf, template, 760);
    }

    private static Bitmap renderSingle(InventoryIO row, SimpleDateFormat sdf, ReceiptTemplate template,
                                       int height) {
        // Starts at the given height and redraws once, taller, if the content runs past it.
        ReceiptCanvas canvas = new ReceiptCanvas(height);
        int y = 22;
        y = canvas.center(template == null ? singleTitle(row) : safe(template.title), y, canvas.titlePaint, 16);
        if (template != null && !TextUtils.isEmpty(safe(template.headerText))) {
            y = canvas.wrap(template.headerText, LEFT, y, canvas.textPaint, CONTENT_WIDTH, 8);
        }
        y = canvas.divider(y);
        y = canvas.kv("单号", row == null ? "" : row.getOrderNo(), y);
        y = canvas.kv("时间", formatTime(row == null ? 0L : row.getCreatedAt(), sdf), y);
        y = canvas.kv("仓库", join(row == null ? "" : row.getWarehouse(),
                row == null ? "" : row.getShelf()), y);
        y = canvas.divider(y + 2);
        y = canvas.section("明细", y);
        // lineItem prints a numbered placeholder for a null row, so a null row still produces a
        // receipt.
        y = canvas.lineItem(row, 1, y);
        y = canvas.divider(y + 2);
        if (row != null && !TextUtils.isEmpty(safe(row.getPartnerName()))) {
            y = canvas.kv("往来单位", row.getPartnerName(), y);
        }
        if (row != null && !TextUtils.isEmpty(safe(row.getOperator()))) {
            y = canvas.kv("操作人", row.getOperator(), y);
        }
        if (row != null && !TextUtils.isEmpty(safe(row.getRemark()))) {
            y = canvas.kv("备注", row.getRemark(), y);
        }
        y = canvas.divider(y + 4);
        if (template != null && !TextUtils.isEmpty(safe(template.footerText))) {
            y = canvas.wrap(template.footerText, LEFT, y, canvas.textPaint, CONTENT_WIDTH, 8);
        }
        y += 4;
        y = canvas.center("签收：________________", y, canvas.textPaint, 22);
        if (y + 20 > canvas.bitmap.getHeight()) {
            return renderSingle(row, sdf, template, y + 20);
        }
        return canvas.crop(y + 20);
    }

    /**
     * Only outbound quantity gives the outbound title, and only inbound gives the inbound one;
     * mixed or all-zero totals fall back to the order's type label, then to the generic title.
     */
    private static String orderTitle(InventoryOrderSummary order) {
        if (order == null) return "出入库单";
        if (order.getTotalOutQty() > 0 && order.getTotalInQty() <= 0) return "出库单";
        if (order.getTotalInQty() > 0 && order.getTotalOutQty() <= 0) return "入库单";
        String typeLabel = safe(order.getTypeLabel());
        return TextUtils.isEmpty(typeLabel) ? "出入库单" : typeLabel;
    }

    /**
     * Same rule as orderTitle but with no type-label fallback.
     */
    private static String singleTitle(InventoryIO row) {
        if (row == null) return "出入库单";
        if (row.getOutQty() > 0 && row.getInQty() <= 0) return "出库单";
        if (row.getInQty() > 0 && row.getOutQty() <= 0) return "入库单";
        return "出入库单";
    }

    /**
     * A non-positive timestamp, a null formatter or any formatting exception all yield an empty
     * string, leaving the time row with just its label.
     */
    private static String formatTime(long time, SimpleDateFormat sdf) {
        if (time <= 0 || sdf == null) return "";
        try {
            return sdf.format(new Date(time));
        } catch (Exception ignore) {
            return "";
        }
    }

    /**
     * The " / " separator appears only when both parts are non-blank; for example ("A", "") gives
     * "A" and ("A", "3") gives "A / 3".
     */
    private static String join(String first, String second) {
        String a = safe(first);
        String b = safe(second);
        if (TextUtils.isEmpty(a)) return b;
        if (TextUtils.isEmpty(b)) return a;
        return a + " / " + b;
    }

    private static String firstNonEmpty(String first, String second) {
        String a = safe(first);
        return TextUtils.isEmpty(a) ? safe(second) : a;
    }

    /**
     * Also trims, so whitespace-only values count as empty in every TextUtils.isEmpty check that
     * follows.
     */
    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Rounds half-up to three decimals, then drops trailing zeros; toPlainString avoids exponent
     * form, so 100.0 gives "100" rather than "1E+2", and 2.5004 gives "2.5".
     */
    private static String trim(double value) {
        BigDecimal bd = BigDecimal.valueOf(value).setScale(3, RoundingMode.HALF_UP);
        return bd.stripTrailingZeros().toPlainString();
    }

    /**
     * Owns one mutable bitmap and a paint for each text style; every drawing method takes the
     * current y and returns the y just below what it drew, plus its gap.
     */
    private static final class ReceiptCanvas {
        private final Bitmap bitmap;
        private final Canvas canvas;
        private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint boldPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint smallPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        ReceiptCanvas(int height) {
            bitmap = Bitmap.createBitmap(WIDTH, Math.max(height, 600), Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);

            titlePaint.setColor(Color.BLACK);
            titlePaint.setTextSize(30f);
            titlePaint.setFakeBoldText(true);

            textPaint.setColor(Color.BLACK);
            textPaint.setTextSize(23f);

            boldPaint.setColor(Color.BLACK);
            boldPaint.setTextSize(24f);
            boldPaint.setFakeBoldText(true);

            smallPaint.setColor(Color.BLACK);
            smallPaint.setTextSize(21f);

            dividerPaint.setColor(Color.BLACK);
            dividerPaint.setStrokeWidth(1f);
        }

        int center(String text, int y, Paint paint, int bottomSpace) {
            String value = safe(text);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            float textWidth = paint.measureText(value);
            // Centers the text but never starts left of the margin, so text wider than 352 px is
            // left-aligned at x = 16.
            float x = Math.max(LEFT, (WIDTH - textWidth) / 2f);
            // drawText takes a baseline, so subtracting the negative ascent puts the top of the
            // glyphs at y.
            canvas.drawText(value, x, y - metrics.ascent, paint);
            // Advances by one font height, rounded up, plus the caller's bottom space.
            return y + (int) Math.ceil(metrics.descent - metrics.ascent) + bottomSpace;
        }

        int divider(int y) {
            canvas.drawLine(LEFT, y, WIDTH - RIGHT, y, dividerPaint);
            // Each divider takes 14 px of vertical space below the line.
            return y + 14;
        }

        int section(String text, int y) {
            return wrap(text, LEFT, y, boldPaint, CONTENT_WIDTH, 8);
        }

        int kv(String key, String value, int y) {
            String line = safe(key) + "：" + safe(value);
            return wrap(line, LEFT, y, textPaint, CONTENT_WIDTH, 8);
        }

        int lineItem(InventoryIO row, int index, int y) {
            if (row == null) return wrap(index + ". -", LEFT, y, textPaint, CONTENT_WIDTH, 8);
            String name = safe(row.getItemName());
            if (!TextUtils.isEmpty(safe(row.getSpec()))) {
                name += " / " + safe(row.getSpec());
            }
            y = wrap(index + ". " + name, LEFT, y, boldPaint, CONTENT_WIDTH, 5);
            // Shows whichever quantity is positive, preferring inbound; a row with neither shows
            // its outbound value, for example 0.
            double qty = row.getInQty() > 0 ? row.getInQty() : row.getOutQty();
            String detail = "数量：" + trim(qty) + safe(row.getUnit());
            if (!TextUtils.isEmpty(safe(row.getBatchNo()))) {
                detail += "  批次：" + safe(row.getBatchNo());
            }
            // The detail line is indented 18 px and its wrap width shrinks by the same 18 px, so
            // it still ends at the right margin.
            return wrap(detail, LEFT + 18, y, textPaint, CONTENT_WIDTH - 18, 10);
        }

        int wrap(String text, int x, int y, Paint paint, int width, int gap) {
            // Turns the two-character sequence backslash-n into a real line break, so template
            // text written with \n escapes wraps onto separate lines.
            String value = safe(text).replace("\\n", "\n");
            // Empty text draws nothing and returns y unchanged, without adding the gap.
            if (TextUtils.isEmpty(value)) return y;
            // Limit -1 keeps trailing empty strings, so "a\n\n" yields three paragraphs and each
            // blank one advances a full line.
            String[] paragraphs = value.split("\n", -1);
            for (String paragraph : paragraphs) {
                String remaining = paragraph;
                if (TextUtils.isEmpty(remaining)) {
                    y += lineHeight(paint);
                    continue;
                }
                while (!TextUtils.isEmpty(remaining)) {
                    // With measureForward true, breakText counts how many leading characters fit
                    // within width.
                    int count = paint.breakText(remaining, true, width, null);
                    // Forcing at least one character keeps the loop moving even when no single
                    // character fits the width.
                    if (count <= 0) count = 1;
                    String line = remaining.substring(0, count);
                    canvas.drawText(line, x, y - paint.getFontMetrics().ascent, paint);
                    y += lineHeight(paint);
                    remaining = remaining.substring(count);
                }
            }
            return y + gap;
        }

        Bitmap crop(int height) {
            // Keeps the crop at least 120 px tall and never taller than the drawn bitmap.
            int target = Math.min(bitmap.getHeight(), Math.max(height, 120));
            return Bitmap.createBitmap(bitmap, 0, 0, WIDTH, target);
        }

        private int lineHeight(Paint paint) {
            Paint.FontMetrics metrics = paint.getFontMetrics();
            // Line height is the font's ascent-to-descent span, rounded up, plus 4 px of leading.
            return (int) Math.ceil(metrics.descent - metrics.ascent) + 4;
        }
    }
}
