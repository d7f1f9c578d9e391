/*
 * Renders a label template stored as JSON into an Android bitmap for one item, and reports which
 * data fields that template needs. parseTemplate reads the JSON, and extractTemplateMeta works out
 * the dpi, the size in millimetres and the bitmap size in dots. render then takes one of two
 * paths: positioned elements drawn through drawElementsRecursive and the per-type draw methods, or
 * a plain label/value list with a QR code on the right. Text comes from the map built by
 * LabelTemplateDataMapper.fromItem, either through an element's field key or through placeholders.
 * checkFieldMatch and bindingFields use the same key rules as drawing, so matching and printing
 * agree.
 */
package com.renrolio.inoutstock.core.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.renrolio.inoutstock.data.model.Item;
import com.renrolio.inoutstock.data.model.LabelTemplate;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 标签模板渲染器。
 *
 * <p>先从 {@link LabelTemplateDataMapper} 取数，再按模板 elements 的绝对布局绘制；
 * 没有 elements 时走字段列表。</p>
 */
public final class CloudLabelTemplateRenderer {

    /**
     * Fallback bitmap size in dots. It is also fed into extractTemplateMeta when a template gives
     * no size. Because 384 is above the 300 threshold there, this fallback is read as pixels, not
     * millimetres.
     */
    private static final int DEFAULT_WIDTH = 384;
    private static final int DEFAULT_HEIGHT = 180;
    private static final int DEFAULT_DPI = 203;
    /**
     * Physical size used when neither millimetres nor a usable width or height can be found. At
     * 203 dpi, 60 x 40 mm becomes 480 x 320 dots.
     */
    private static final float DEFAULT_WIDTH_MM = 60f;
    private static final float DEFAULT_HEIGHT_MM = 40f;
    /**
     * Matches an optional $, one or two opening braces, a key without braces and one or two
     * closing braces. Group 1 is the key with surrounding spaces trimmed, so "${sku}", "{{ qty }}"
     * and "{name}" yield "sku", "qty" and "name".
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$?\\{\\{?\\s*([^{}]+?)\\s*\\}?\\}");

    private CloudLabelTemplateRenderer() {
    }

    /**
     * With no Context, image elements can only load inline data:image URIs; content and file URIs
     * fall back to the grey placeholder outline.
     */
    public static Bitmap render(Item item, String bindKey, LabelTemplate template, int defaultWidth, int defaultHeight) throws Exception {
        return render(null, item, bindKey, template, defaultWidth, defaultHeight);
    }

    /**
     * Throws IllegalArgumentException when the template JSON is empty, or when it has neither
     * elements nor fields. JSON syntax errors surface as JSONException from parseTemplate.
     */
    public static Bitmap render(Context context, Item item, String bindKey, LabelTemplate template, int defaultWidth, int defaultHeight) throws Exception {
        JSONObject root = parseTemplate(template);
        Map<String, String> values = LabelTemplateDataMapper.fromItem(item, bindKey);
        // The meta is computed before choosing a path because both paths need the bitmap size in
        // dots.
        TplMeta meta = extractTemplateMeta(root, defaultWidth, defaultHeight);

        JSONArray elements = meta.elements;
        if (elements != null && elements.length() > 0) {
            return renderStrictElements(context, elements, values, meta);
        }

        // Only reached when no element array was found at the root or under design.elements; the
        // first of these field-list keys holding an array is used.
        JSONArray fields = firstArray(root, "fields", "fieldList", "templateFields");
        if (fields == null || fields.length() == 0) {
            throw new IllegalArgumentException("模板解析失败：未找到元素或字段");
        }
        // One field with any coordinate key or a type is enough to send the whole list down the
        // element path.
        if (hasPositionedElements(fields)) {
            // 字段对象带坐标或类型时按元素绘制。
            meta.elements = fields;
            return renderStrictElements(context, fields, values, meta);
        }
        // The field-list path gets only the dot size; its own layout grows the bitmap when the
        // list needs more room.
        return renderFieldList(fields, values, meta.widthDots, meta.heightDots);
    }

    /**
     * 检查模板所需字段在当前数据中的匹配情况，返回 ok / partial / none 三种状态。
     */
    public static FieldMatchResult checkFieldMatch(LabelTemplate template, Item item, String bindKey) {
        // Counts each required field present in the mapped values. None present gives none, some
        // gives partial, all gives ok, and a template that binds no fields is ok. For example,
        // required {name, qty, sku} with only name present gives partial with missing [qty, sku].
        try {
            JSONObject root = parseTemplate(template);
            Set<String> fields = extractRequiredFields(root);
            if (fields.isEmpty()) {
                return FieldMatchResult.ok();
            }
            Map<String, String> values = LabelTemplateDataMapper.fromItem(item, bindKey);
            List<String> missing = new ArrayList<>();
            int matched = 0;
            for (String field : fields) {
                // Presence is decided by LabelTemplateDataMapper.containsField, not by a plain map
                // lookup, so this keeps the mapper's own key rules.
                if (LabelTemplateDataMapper.containsField(values, field)) {
                    matched++;
                } else {
                    missing.add(field);
                }
            }
            if (matched == 0) {
                return FieldMatchResult.none(missing);
            }
            if (!missing.isEmpty()) {
                return FieldMatchResult.partial(missing);
            }
            return FieldMatchResult.ok();
        } catch (Exception e) {
            List<String> missing = new ArrayList<>();
            missing.add(e.getMessage() == null ? "模板解析失败" : e.getMessage());
            return FieldMatchResult.none(missing);
        }
    }

    /**
     * The data fields the template binds, in template order; manual elements and disabled fields
     * are left out. Throws when the template JSON cannot be parsed.
     */
    public static Set<String> bindingFields(LabelTemplate template) throws Exception {
        return extractRequiredFields(parseTemplate(template));
    }

    /**
     * Encodes three states with two flags: ok is (true, false), none is (false, true) and partial
     * is (false, false). missingFields is never null.
     */
    public static class FieldMatchResult {
        public final boolean fullyMatched;
        public final boolean noneMatched;
        public final List<String> missingFields;

        private FieldMatchResult(boolean fullyMatched, boolean noneMatched, List<String> missingFields) {
            this.fullyMatched = fullyMatched;
            this.noneMatched = noneMatched;
            this.missingFields = missingFields == null ? new ArrayList<String>() : missingFields;
        }

        public static FieldMatchResult ok() {
            return new FieldMatchResult(true, false, new ArrayList<String>());
        }

        public static FieldMatchResult none(List<String> missingFields) {
            return new FieldMatchResult(false, true, missingFields);
        }

        public static FieldMatchResult partial(List<String> missingFields) {
            return new FieldMatchResult(false, false, missingFields);
        }
    }

    /**
     * Fills the background, then maps element coordinates onto the bitmap. With coord "labelDot",
     * elements are already in dots: scale is 1 and the origin is 0,0. Otherwise the union of all
     * element rectangles is stretched over the whole bitmap, with independent X and Y scales, so
     * aspect ratio is not kept. Example: elements spanning x 10..110 on a 480-dot bitmap give
     * scaleX 4.8, and an element at l=10 lands at 0.
     */
    private static Bitmap renderStrictElements(Context context, JSONArray elements, Map<String, String> values, TplMeta meta) {
        Bitmap bitmap = Bitmap.createBitmap(meta.widthDots, meta.heightDots, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(meta.bgColor == null ? Color.WHITE : meta.bgColor);

        Bounds bounds = meta.labelDotCoordinates ? fullLabelBounds(meta.widthDots, meta.heightDots) : scanLogicalBounds(elements);
        // Bounds with no positive width or height mean there is nothing to place; returning the
        // plain background here also avoids a division by zero in the scales.
        if (!bounds.valid()) {
            return bitmap;
        }
        float scaleX = meta.labelDotCoordinates ? 1f : (float) meta.widthDots / (float) (bounds.maxR - bounds.minL);
        float scaleY = meta.labelDotCoordinates ? 1f : (float) meta.heightDots / (float) (bounds.maxB - bounds.minT);
        drawElementsRecursive(context, canvas, elements, bounds, scaleX, scaleY, values, meta);
        return bitmap;
    }

    /**
     * Skips nulls and elements with visible false. The canvas is translated to each element's
     * top-left, so every draw method works in local coordinates from (0,0) to (w,h); the
     * save/restore pair undoes this per element. Type dispatch uses the lowercased first of
     * several type keys, and the first branch that matches wins. A type containing both "bar" and
     * "box" therefore draws as a code, and an empty or unknown type draws as text.
     */
    private static void drawElementsRecursive(Context context, Canvas canvas, JSONArray elements, Bounds bounds, float scaleX, float scaleY, Map<String, String> values, TplMeta meta) {
        if (elements == null) {
            return;
        }
        for (int i = 0; i < elements.length(); i++) {
            JSONObject element = elements.optJSONObject(i);
            if (element == null || !element.optBoolean("visible", true)) {
                continue;
            }
            String type = firstString(element, "type", "elementType", "controlType", "kind").toLowerCase(Locale.ROOT);
            RectF r = mapBounds(element, bounds, scaleX, scaleY);
            float left = r.left;
            float top = r.top;
            float w = r.width();
            float h = r.height();
            canvas.save();
            canvas.translate(left, top);
            if ("group".equals(type)) {
                // 分组按自身区域裁剪，子元素不超出分组范围。
                int saved = canvas.save();
                canvas.clipRect(new RectF(0, 0, w, h));
                canvas.translate(-left, -top);
                drawElementsRecursive(context, canvas, element.optJSONArray("children"), bounds, scaleX, scaleY, values, meta);
                canvas.restoreToCount(saved);
            } else if ("code".equals(type) || type.contains("qr") || type.contains("bar")) {
                // Code and image sizes are rounded to whole pixels with a minimum of 1, because
                // the encoder and the destination Rect need ints.
                drawCodeElement(canvas, element, values, Math.max(1, Math.round(w)), Math.max(1, Math.round(h)));
            } else if ("rect".equals(type) || type.contains("box")) {
                drawRectElement(canvas, element, w, h);
            } else if ("line".equals(type)) {
                drawLineElement(canvas, element, w, h);
            } else if ("table".equals(type)) {
                drawTableElement(canvas, element, values, meta.dpi, w, h);
            } else if ("image".equals(type)) {
                drawImageElement(context, canvas, element, Math.max(1, Math.round(w)), Math.max(1, Math.round(h)));
            } else {
                drawTextElement(canvas, element, values, Math.max(1, w), Math.max(1, h), meta);
            }
            canvas.restore();
        }
    }

    /**
     * Precedence: root dpi, wmm, hmm and bgColor, then design.canvas overrides any of them it
     * contains. If either size is still missing, width/height keys or the caller defaults are
     * used, and after that the 60 x 40 mm default. Dots are mm x dpi / 25.4 rounded, at least 8;
     * for example, 50 mm at 203 dpi gives 400 dots.
     */
    private static TplMeta extractTemplateMeta(JSONObject root, int defaultWidth, int defaultHeight) {
        TplMeta meta = new TplMeta();
        meta.dpi = Math.max(1, Math.round((float) root.optDouble("dpi", DEFAULT_DPI)));
        meta.widthMm = (float) root.optDouble("wmm", 0d);
        meta.heightMm = (float) root.optDouble("hmm", 0d);
        meta.bgColor = parseColorFlexible(root.opt("bgColor"), Color.WHITE);
        // firstArray takes the first key holding an array even if it is empty. An empty array here
        // still lets design.elements replace it below.
        meta.elements = firstArray(root, "elements", "items", "objects", "controls", "widgets");
        // Only the exact string "labelDot" turns on dot coordinates; any other or missing value
        // means logical coordinates scaled to fit.
        meta.labelDotCoordinates = "labelDot".equals(root.optString("coord", ""));

        JSONObject design = root.optJSONObject("design");
        if (design != null) {
            JSONObject canvas = design.optJSONObject("canvas");
            if (canvas != null) {
                // A canvas object without its own dpi keeps the dpi already read from the root.
                meta.dpi = Math.max(1, Math.round((float) canvas.optDouble("dpi", meta.dpi)));
                if (canvas.has("wmm")) meta.widthMm = (float) canvas.optDouble("wmm", meta.widthMm);
                if (canvas.has("hmm")) meta.heightMm = (float) canvas.optDouble("hmm", meta.heightMm);
                if (canvas.has("bgColor")) meta.bgColor = parseColorFlexible(canvas.opt("bgColor"), meta.bgColor == null ? Color.WHITE : meta.bgColor);
            }
            JSONArray designElements = design.optJSONArray("elements");
            if ((meta.elements == null || meta.elements.length() == 0) && designElements != null) {
                meta.elements = designElements;
            }
        }

        // Dot-size fallback: at the default 203 dpi a width of 400 and height of 240 become about
        // 50.0 x 30.0 mm, while 50 and 30 are taken as millimetres directly.
        if (meta.widthMm <= 0 || meta.heightMm <= 0) {
            double w = number(root, defaultWidth > 0 ? defaultWidth : DEFAULT_WIDTH, "width", "labelWidth", "paperWidth", "canvasWidth", "templateWidth", "widthPx");
            double h = number(root, defaultHeight > 0 ? defaultHeight : DEFAULT_HEIGHT, "height", "labelHeight", "paperHeight", "canvasHeight", "templateHeight", "heightPx");
            // Both values must be at most 300 to be read as millimetres; if either is larger, both
            // are converted as pixels using the current dpi.
            if (w <= 300 && h <= 300) {
                // 不超过 300 的尺寸按毫米理解，否则按像素换算。
                meta.widthMm = (float) w;
                meta.heightMm = (float) h;
            } else {
                meta.widthMm = (float) w * 25.4f / meta.dpi;
                meta.heightMm = (float) h * 25.4f / meta.dpi;
            }
        }
        // Catches sizes that came out zero or negative, for example an explicit width of 0.
        if (meta.widthMm <= 0) meta.widthMm = DEFAULT_WIDTH_MM;
        if (meta.heightMm <= 0) meta.heightMm = DEFAULT_HEIGHT_MM;
        meta.widthDots = Math.max(8, Math.round(meta.widthMm * meta.dpi / 25.4f));
        meta.heightDots = Math.max(8, Math.round(meta.heightMm * meta.dpi / 25.4f));
        return meta;
    }

    /**
     * Returns the union of all visible element rectangles, children of groups included. It is left
     * empty, and so invalid, when no element has any extent.
     */
    private static Bounds scanLogicalBounds(JSONArray elements) {
        Bounds b = new Bounds();
        scanLogicalBoundsInner(elements, b);
        return b;
    }

    private static void scanLogicalBoundsInner(JSONArray elements, Bounds b) {
        if (elements == null) return;
        for (int i = 0; i < elements.length(); i++) {
            JSONObject e = elements.optJSONObject(i);
            if (e == null || !e.optBoolean("visible", true)) continue;
            addElementBounds(e, b);
            // Only the "type" key is checked here, case-insensitively, whereas drawing reads the
            // first of several type keys.
            if ("group".equalsIgnoreCase(e.optString("type", ""))) {
                scanLogicalBoundsInner(e.optJSONArray("children"), b);
            }
        }
    }

    /**
     * Used for labelDot coordinates, so mapBounds subtracts zero and elements keep their dot
     * positions.
     */
    private static Bounds fullLabelBounds(int widthDots, int heightDots) {
        Bounds b = new Bounds();
        b.include(0, 0, Math.max(1, widthDots), Math.max(1, heightDots));
        return b;
    }

    /**
     * Edge keys are read with short names first and long names as fallback. A missing or
     * non-positive right or bottom edge is derived from width or height: x 10 with w 40 gives r
     * 50. An element with neither keeps r at 0, so it still pulls the minimum corner but adds no
     * extent.
     */
    private static void addElementBounds(JSONObject e, Bounds b) {
        double l = e.optDouble("l", e.optDouble("x", 0));
        double t = e.optDouble("t", e.optDouble("y", 0));
        double r = e.optDouble("r", e.optDouble("right", 0));
        double bottom = e.optDouble("b", e.optDouble("bottom", 0));
        double w = e.optDouble("w", e.optDouble("width", 0));
        double h = e.optDouble("h", e.optDouble("height", 0));
        if (r <= 0 && w > 0) r = l + w;
        if (bottom <= 0 && h > 0) bottom = t + h;
        b.include(l, t, r, bottom);
    }

    /**
     * Reads the element's edges with exactly the same rules as addElementBounds, so the two must
     * change together. The position is offset by the bounds minimum and scaled, and width and
     * height are at least 1 so tiny or inverted boxes still draw. Example: minL 10 and scaleX 4.8
     * map l=20, r=60 to left 48 and width 192.
     */
    private static RectF mapBounds(JSONObject e, Bounds bounds, float scaleX, float scaleY) {
        double l = e.optDouble("l", e.optDouble("x", 0));
        double t = e.optDouble("t", e.optDouble("y", 0));
        double r = e.optDouble("r", e.optDouble("right", 0));
        double b = e.optDouble("b", e.optDouble("bottom", 0));
        double w = e.optDouble("w", e.optDouble("width", 0));
        double h = e.optDouble("h", e.optDouble("height", 0));
        if (r <= 0 && w > 0) r = l + w;
        if (b <= 0 && h > 0) b = t + h;
        float left = (float) ((l - bounds.minL) * scaleX);
        float top = (float) ((t - bounds.minT) * scaleY);
        float width = Math.max(1, (float) ((r - l) * scaleX));
        float height = Math.max(1, (float) ((b - t) * scaleY));
        return new RectF(left, top, left + width, top + height);
    }

    /**
     * The text is the first of text/content/value/defaultValue, resolved through placeholders and
     * the element's field key. When resolution yields an empty string, the raw text, placeholders
     * included, is drawn instead.
     */
    private static void drawTextElement(Canvas canvas, JSONObject e, Map<String, String> values, float boxW, float boxH, TplMeta meta) {
        String rawText = firstString(e, "text", "content", "value", "defaultValue");
        String resolved = resolveText(rawText, elementFieldKey(e), values, firstString(e, "format"));
        String text = TextUtils.isEmpty(resolved) ? rawText : resolved;
        // Size comes from "ts", then fontSize/textSize/size, with 16 as the default.
        float fontSize = (float) e.optDouble("ts", number(e, 16f, "fontSize", "textSize", "size"));
        // Dot-coordinate templates give sizes in density-independent units, so they are scaled by
        // dpi/160; for example, ts 10 at 203 dpi becomes about 12.7 px.
        if (meta.labelDotCoordinates) {
            fontSize = fontSize * meta.dpi / 160f;
        }
        double fontMm = e.optDouble("fontSizeMm", -1);
        // A positive fontSizeMm overrides both rules: 3 mm at 203 dpi is about 24 px.
        if (fontMm > 0) {
            fontSize = (float) (fontMm * meta.dpi / 25.4f);
        }
        if (fontSize <= 0) {
            fontSize = 24f;
        }

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(parseColorFlexible(firstExisting(e, "tc", "color", "textColor", "fontColor"), Color.BLACK));
        paint.setTextSize(fontSize);
        paint.setFakeBoldText(e.optInt("bd", 0) == 1 || e.optBoolean("bold", e.optBoolean("isBold", false)));
        // Text alignment names win; otherwise the numeric "al" code maps 1 to center, 2 to right
        // and anything else to left.
        String align = firstString(e, "align", "textAlign", "gravity");
        if (TextUtils.isEmpty(align)) {
            int al = e.optInt("al", 0);
            align = al == 1 ? "center" : al == 2 ? "right" : "left";
        }
        boolean autoWrap = e.optBoolean("autoWrap", true);
        float lineSpacing = (float) e.optDouble("lineSpacingPx", 0);
        // A missing or zero spacing becomes a quarter of the font size; a negative value is kept
        // and pulls lines closer.
        if (lineSpacing == 0) lineSpacing = fontSize * 0.25f;

        int saved = canvas.save();
        // Clipping to the box keeps overflowing or too-tall text from spilling onto neighbouring
        // elements.
        canvas.clipRect(0, 0, boxW, boxH);
        if (!autoWrap) {
            drawOneLine(canvas, text, paint, align, boxW, boxH);
        } else {
            List<String> lines = breakText(paint, text, boxW);
            Paint.FontMetrics fm = paint.getFontMetrics();
            float lineHeight = fm.bottom - fm.top;
            float blockHeight = lines.size() * lineHeight + Math.max(0, lines.size() - 1) * lineSpacing;
            // The whole wrapped block is centred vertically. fm.top is negative, so subtracting it
            // moves the first baseline below the block's top edge. Example: box 100 high with two
            // 30-px lines and 6-px spacing gives a 66-px block starting at 17.
            float y = (boxH - blockHeight) / 2f - fm.top;
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i);
                float x = alignedX(paint, align, line, boxW);
                // x is clamped to 0, so a line wider than the box starts at the left edge instead
                // of being pushed off to the left.
                canvas.drawText(line, Math.max(0, x), y + i * (lineHeight + lineSpacing), paint);
            }
        }
        canvas.restoreToCount(saved);
    }

    /**
     * When the text is too wide, one trailing character at a time is dropped until the text plus
     * an ellipsis fits. At least one character is always kept, so a single character is never
     * shortened and may still overflow into the clip.
     */
    private static void drawOneLine(Canvas canvas, String text, Paint paint, String align, float boxW, float boxH) {
        String safe = text == null ? "" : text;
        if (paint.measureText(safe) > boxW && safe.length() > 1) {
            while (paint.measureText(safe + "…") > boxW && safe.length() > 1) {
                safe = safe.substring(0, safe.length() - 1);
            }
            safe = safe + "…";
        }
        Paint.FontMetrics fm = paint.getFontMetrics();
        float y = (boxH - (fm.bottom - fm.top)) / 2f - fm.top;
        float x = alignedX(paint, align, safe, boxW);
        canvas.drawText(safe, Math.max(0, x), y, paint);
    }

    /**
     * Matches by substring on the lowercased name, so "center_vertical" centres and "end" counts
     * as right. Anything else is left. The result is negative when the text is wider than the box;
     * callers clamp it.
     */
    private static float alignedX(Paint paint, String align, String text, float boxW) {
        String a = align == null ? "" : align.toLowerCase(Locale.ROOT);
        float width = paint.measureText(text == null ? "" : text);
        if (a.contains("center")) {
            return (boxW - width) / 2f;
        }
        if (a.contains("right") || a.contains("end")) {
            return boxW - width;
        }
        return 0;
    }

    /**
     * "content" is preferred as the code source, then text/value/defaultValue. The result goes
     * through the same placeholder and field-key resolution as text, and nothing is drawn when it
     * is empty. QR codes are square with side min(w, h), centred in the box; other codes fill the
     * box from its top-left corner.
     */
    private static void drawCodeElement(Canvas canvas, JSONObject e, Map<String, String> values, int w, int h) {
        String source = firstNonEmpty(firstString(e, "content"), firstString(e, "text", "value", "defaultValue"));
        String content = resolveText(source, elementFieldKey(e), values, firstString(e, "format"));
        if (TextUtils.isEmpty(content)) {
            return;
        }
        String type = firstString(e, "type", "elementType", "controlType", "kind").toLowerCase(Locale.ROOT);
        boolean isQr = e.optInt("qr", 0) == 1 || type.contains("qr") || type.contains("qrcode");
        int targetW = isQr ? Math.max(1, Math.min(w, h)) : Math.max(1, w);
        int targetH = isQr ? Math.max(1, Math.min(w, h)) : Math.max(1, h);
        try {
            BarcodeFormat format = isQr ? BarcodeFormat.QR_CODE : BarcodeFormat.CODE_128;
            String formatName = firstString(e, "barcodeFormat", "formatName");
            // A barcodeFormat/formatName is honoured only for non-QR codes, and only when it names
            // a ZXing BarcodeFormat constant. An unknown name keeps CODE_128.
            if (!TextUtils.isEmpty(formatName) && !isQr) {
                try {
                    format = BarcodeFormat.valueOf(formatName.toUpperCase(Locale.ROOT));
                } catch (Exception ignored) {
                }
            }
            BitMatrix matrix = new MultiFormatWriter().encode(content, format, Math.max(1, targetW), Math.max(1, targetH));
            Bitmap bitmap = bitMatrixToBitmap(matrix);
            float left = isQr ? (w - bitmap.getWidth()) / 2f : 0;
            float top = isQr ? (h - bitmap.getHeight()) / 2f : 0;
            canvas.drawBitmap(bitmap, left, top, null);
        } catch (WriterException | IllegalArgumentException ignored) {
            // 条码生成失败时跳过该元素，不影响整张标签。
        }
    }

    /**
     * Fill is drawn only when a non-transparent fill colour is given or fill is true. fill true
     * with no colour fills white, and a colour that parses to 0 counts as no fill. The outline is
     * always drawn, at least 0.5 px wide, in black unless a stroke colour is given, with corner
     * radius from ra or radius.
     */
    private static void drawRectElement(Canvas canvas, JSONObject e, float w, float h) {
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        int fc = parseColorFlexible(firstExisting(e, "fc", "fillColor"), Color.TRANSPARENT);
        float cornerRadius = (float) e.optDouble("ra", e.optDouble("radius", 0));
        if (fc != Color.TRANSPARENT || e.optBoolean("fill", false)) {
            fill.setStyle(Paint.Style.FILL);
            fill.setColor(fc == Color.TRANSPARENT ? Color.WHITE : fc);
            canvas.drawRoundRect(new RectF(0, 0, w, h), cornerRadius, cornerRadius, fill);
        }
        Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setColor(parseColorFlexible(firstExisting(e, "sc", "color", "borderColor", "strokeColor"), Color.BLACK));
        stroke.setStrokeWidth(Math.max(0.5f, (float) e.optDouble("sw", e.optDouble("strokeWidth", 1))));
        canvas.drawRoundRect(new RectF(0, 0, w, h), cornerRadius, cornerRadius, stroke);
    }

    /**
     * Endpoints are fractions of the box, so the default is a horizontal line through the middle
     * from edge to edge. In a 200 x 10 box that is (0,5) to (200,5).
     */
    private static void drawLineElement(Canvas canvas, JSONObject e, float w, float h) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(Math.max(0.5f, (float) e.optDouble("sw", e.optDouble("strokeWidth", 1))));
        paint.setColor(parseColorFlexible(firstExisting(e, "sc", "color", "lineColor"), Color.BLACK));
        float x1 = w * (float) e.optDouble("rx1", 0);
        float y1 = h * (float) e.optDouble("ry1", 0.5);
        float x2 = w * (float) e.optDouble("rx2", 1);
        float y2 = h * (float) e.optDouble("ry2", 0.5);
        canvas.drawLine(x1, y1, x2, y2, paint);
    }

    /**
     * Supports inline data:image URIs, where the bytes are the Base64 text after the first comma,
     * and content or file URIs read through the ContentResolver when a Context is given. Any other
     * source, a missing source, an undecodable image or any exception draws the placeholder. The
     * decoded image is stretched to the box without keeping its aspect ratio.
     */
    private static void drawImageElement(Context context, Canvas canvas, JSONObject e, int w, int h) {
        try {
            String src = firstString(e, "src", "url", "path", "image");
            Bitmap bitmap = null;
            if (TextUtils.isEmpty(src)) {
                drawImagePlaceholder(canvas, w, h);
                return;
            }
            if (src.startsWith("data:image/")) {
                int comma = src.indexOf(',');
                if (comma > 0) {
                    byte[] bytes = Base64.decode(src.substring(comma + 1), Base64.DEFAULT);
                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                }
            } else if (context != null) {
                Uri uri = Uri.parse(src);
                if ("content".equalsIgnoreCase(uri.getScheme()) || "file".equalsIgnoreCase(uri.getScheme())) {
                    InputStream in = context.getContentResolver().openInputStream(uri);
                    if (in != null) {
                        bitmap = BitmapFactory.decodeStream(in);
                        in.close();
                    }
                }
            }
            if (bitmap == null) {
                drawImagePlaceholder(canvas, w, h);
                return;
            }
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setFilterBitmap(true);
            canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                    new Rect(0, 0, w, h), paint);
        } catch (Exception ignored) {
            drawImagePlaceholder(canvas, w, h);
        }
    }

    /**
     * A 1-px light grey outline marks where an image would go.
     */
    private static void drawImagePlaceholder(Canvas canvas, int w, int h) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.LTGRAY);
        paint.setStrokeWidth(1f);
        canvas.drawRect(new RectF(0, 0, w, h), paint);
    }

    /**
     * Draws an outer frame around the summed row and column sizes, which can differ from the
     * element box when explicit sizes are given. Every cell is also outlined separately, so shared
     * inner edges are drawn twice. Cell contents are then drawn as text elements.
     */
    private static void drawTableElement(Canvas canvas, JSONObject e, Map<String, String> values, float dpi, float w, float h) {
        int rows = Math.max(1, e.optInt("rows", 1));
        int cols = Math.max(1, e.optInt("cols", 1));
        float strokeWidth = (float) e.optDouble("sw", e.optDouble("strokeWidth", 1));
        int strokeColor = parseColorFlexible(firstExisting(e, "sc", "lineColor", "color"), Color.BLACK);

        Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(strokeWidth);
        linePaint.setColor(strokeColor);

        // 优先用像素尺寸，其次毫米尺寸，都没有时平均切分。
        float[] colWidths = resolveTableSizes(e.optJSONArray("colWidthsPx"), e.optJSONArray("colWidthsMm"), cols, w, dpi);
        float[] rowHeights = resolveTableSizes(e.optJSONArray("rowHeightsPx"), e.optJSONArray("rowHeightsMm"), rows, h, dpi);

        float tableW = sum(colWidths);
        float tableH = sum(rowHeights);
        canvas.drawRect(new RectF(0, 0, tableW, tableH), linePaint);

        float y = 0f;
        for (int r = 0; r < rows; r++) {
            float x = 0f;
            for (int c = 0; c < cols; c++) {
                canvas.drawRect(new RectF(x, y, x + colWidths[c], y + rowHeights[r]), linePaint);
                x += colWidths[c];
            }
            y += rowHeights[r];
        }

        // 单元格内容按文本元素绘制，bindKey 从同一份 values 取值。
        JSONArray cells = e.optJSONArray("cells");
        if (cells != null) {
            for (int i = 0; i < cells.length(); i++) {
                JSONObject cell = cells.optJSONObject(i);
                if (cell == null) {
                    continue;
                }
                int row = cell.optInt("r", 0);
                int col = cell.optInt("c", 0);
                int rowSpan = Math.max(1, cell.optInt("rowspan", 1));
                int colSpan = Math.max(1, cell.optInt("colspan", 1));
                RectF cellRect = getCellRect(row, col, rowSpan, colSpan, colWidths, rowHeights);

                // Only text, bindKey, align, fontSize, color and bold are copied from a cell.
                // Other cell keys, such as format, have no effect here.
                JSONObject syntheticText = new JSONObject();
                try {
                    syntheticText.put("type", "text");
                    syntheticText.put("text", cell.optString("text", ""));
                    syntheticText.put("bindKey", cell.optString("bindKey", ""));
                    syntheticText.put("align", cell.optString("align", "center"));
                    syntheticText.put("fontSize", cell.optDouble("fontSize", 22));
                    if (cell.has("color")) syntheticText.put("color", cell.opt("color"));
                    if (cell.has("bold")) syntheticText.put("bold", cell.optBoolean("bold"));
                } catch (Exception ignored) {
                }
                int saved = canvas.save();
                canvas.translate(cellRect.left, cellRect.top);
                // The cell meta turns on dot coordinates, so cell font sizes are scaled by
                // dpi/160: the default 22 becomes about 27.9 px at 203 dpi.
                TplMeta cellMeta = new TplMeta();
                cellMeta.dpi = Math.max(1, Math.round(dpi));
                cellMeta.labelDotCoordinates = true;
                drawTextElement(canvas, syntheticText, values, cellRect.width(), cellRect.height(), cellMeta);
                canvas.restoreToCount(saved);
            }
        }

    }

    /**
     * Pixel sizes are used only when their count matches exactly, then millimetre sizes converted
     * at dpi, and otherwise equal shares of fallbackTotal. Non-numeric entries fall back to an
     * equal share, and a non-positive total resets every entry to equal shares. Example: count 3
     * and mm [10, 20, 30] at 203 dpi give about 79.9, 159.8 and 239.8 dots.
     */
    private static float[] resolveTableSizes(JSONArray px, JSONArray mm, int count, float fallbackTotal, float dpi) {
        float[] result = new float[count];
        float total = 0;
        if (px != null && px.length() == count) {
            for (int i = 0; i < count; i++) {
                result[i] = (float) px.optDouble(i, fallbackTotal / count);
                total += result[i];
            }
        } else if (mm != null && mm.length() == count) {
            for (int i = 0; i < count; i++) {
                result[i] = (float) (mm.optDouble(i, fallbackTotal / count) * dpi / 25.4f);
                total += result[i];
            }
        } else {
            float each = fallbackTotal / count;
            for (int i = 0; i < count; i++) {
                result[i] = each;
                total += result[i];
            }
        }
        if (total <= 0) {
            for (int i = 0; i < count; i++) result[i] = fallbackTotal / count;
        }
        return result;
    }

    /**
     * Out-of-range row and column indexes are clamped into the grid, and spans are cut at the grid
     * edge. With three 50-px columns, col 1 with colspan 5 gives left 50 and width 100.
     */
    private static RectF getCellRect(int row, int col, int rowSpan, int colSpan, float[] colWidths, float[] rowHeights) {
        int safeRow = clamp(row, 0, rowHeights.length - 1);
        int safeCol = clamp(col, 0, colWidths.length - 1);
        float left = 0f;
        float top = 0f;
        for (int c = 0; c < safeCol; c++) left += colWidths[c];
        for (int r = 0; r < safeRow; r++) top += rowHeights[r];
        float width = 0f;
        for (int c = safeCol; c < Math.min(colWidths.length, safeCol + colSpan); c++) width += colWidths[c];
        float height = 0f;
        for (int r = safeRow; r < Math.min(rowHeights.length, safeRow + rowSpan); r++) height += rowHeights[r];
        return new RectF(left, top, left + width, top + height);
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    private static float sum(float[] values) {
        float total = 0;
        if (values != null) {
            for (float v : values) {
                total += v;
            }
        }
        return total;
    }

    /**
     * Builds one line per enabled field that has a key and a non-empty value, labelled by its
     * display label or else its key; no such line throws. The bitmap is at least 384 wide and at
     * least max(height, lines x 18 + 180) tall. Example: 3 lines and height 320 give height 320
     * and a QR side of min(170, max(64, 296)) = 170.
     */
    private static Bitmap renderFieldList(JSONArray fields, Map<String, String> values, int width, int height) throws Exception {
        List<FieldLine> lines = new ArrayList<>();
        for (int i = 0; i < fields.length(); i++) {
            JSONObject f = fields.optJSONObject(i);
            if (f == null) continue;
            if (!f.optBoolean("enabled", true)) continue;
            String key = templateFieldKey(f);
            if (TextUtils.isEmpty(key)) continue;
            String label = firstNonEmpty(displayLabel(f), key);
            String value = LabelTemplateDataMapper.resolve(values, key);
            if (TextUtils.isEmpty(value)) continue;
            lines.add(new FieldLine(label, value));
        }
        if (lines.isEmpty()) {
            throw new IllegalArgumentException("当前数据源字段与模板字段不匹配");
        }

        int contentHeight = Math.max(height, lines.size() * 18 + 180);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(width, DEFAULT_WIDTH), contentHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        // The QR content prefers the qrCode value over code; with neither, drawQr draws nothing
        // but its space is still reserved.
        String code = firstNonEmpty(LabelTemplateDataMapper.resolve(values, "qrCode"), LabelTemplateDataMapper.resolve(values, "code"));
        int qrSize = Math.min(170, Math.max(64, contentHeight - 24));
        drawQr(canvas, code, bitmap.getWidth() - qrSize - 10, (contentHeight - qrSize) / 2f, qrSize, qrSize);

        Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(Color.BLACK);
        labelPaint.setFakeBoldText(true);
        labelPaint.setTextSize(22);
        Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        valuePaint.setColor(Color.BLACK);
        valuePaint.setTextSize(22);

        float y = 4;
        // Values are cut at this width by drawLabelValue without an ellipsis. Rows stop once the
        // next baseline would fall within 8 px of the bottom.
        int maxValueWidth = bitmap.getWidth() - qrSize - 10 - 4;
        for (FieldLine line : lines) {
            y = drawLabelValue(canvas, labelPaint, valuePaint, line.label + ":", line.value, 0, y, maxValueWidth);
            if (y > contentHeight - 8) break;
        }
        return bitmap;
    }

    /**
     * Ordered and duplicate-free. The size defaults passed here do not matter, because only the
     * element array from the meta is used.
     */
    private static Set<String> extractRequiredFields(JSONObject root) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        TplMeta meta = extractTemplateMeta(root, DEFAULT_WIDTH, DEFAULT_HEIGHT);
        collectFields(meta.elements, out);

        JSONArray fields = firstArray(root, "fields", "fieldList", "templateFields");
        if (fields != null) {
            for (int i = 0; i < fields.length(); i++) {
                JSONObject f = fields.optJSONObject(i);
                if (f == null || !f.optBoolean("enabled", true) || isManualElement(f)) {
                    continue;
                }
                String key = templateFieldKey(f);
                if (!TextUtils.isEmpty(key)) {
                    out.add(key);
                }
            }
        }
        return out;
    }

    /**
     * Collects explicit keys and placeholder keys from text/content/value/format, recursing into
     * group children and table cells. Manual elements are skipped together with their children.
     * The visible flag is not checked here, so hidden elements still count as required.
     */
    private static void collectFields(JSONArray elements, Set<String> out) {
        if (elements == null) return;
        for (int i = 0; i < elements.length(); i++) {
            JSONObject e = elements.optJSONObject(i);
            if (e == null || isManualElement(e)) continue;
            String key = elementFieldKey(e);
            if (!TextUtils.isEmpty(key)) out.add(key);
            String raw = firstString(e, "text", "content", "value", "format");
            collectPlaceholders(raw, out);
            JSONArray children = e.optJSONArray("children");
            if (children != null) collectFields(children, out);
            JSONArray cells = e.optJSONArray("cells");
            if (cells != null) collectFields(cells, out);
        }
    }

    /**
     * Placeholders are replaced first. A non-empty value for the element's key then replaces the
     * whole text, so a key wins over surrounding fixed text: "Qty: {{qty}}" with key qty prints
     * only the qty value.
     */
    private static String resolveText(String raw, String key, Map<String, String> values, String format) {
        String text = raw == null ? "" : raw;
        if (containsPlaceholder(text)) {
            text = replacePlaceholders(text, values);
        }
        if (!TextUtils.isEmpty(key)) {
            String resolved = LabelTemplateDataMapper.resolve(values, key);
            if (!TextUtils.isEmpty(resolved)) {
                text = resolved;
            }
        }
        return text;
    }

    /**
     * Matches by substring, so a type such as "textInput" or a source such as "manualEntry" both
     * mark the element as manual.
     */
    private static boolean isManualElement(JSONObject e) {
        // 手工输入项不参与自动取数。
        String type = firstString(e, "type", "elementType", "controlType", "kind").toLowerCase(Locale.ROOT);
        String source = firstString(e, "source", "dataSource", "inputType").toLowerCase(Locale.ROOT);
        return e.optBoolean("manual", false)
                || e.optBoolean("isManual", false)
                || type.contains("manual")
                || type.contains("input")
                || source.contains("manual")
                || source.contains("input");
    }

    /**
     * Explicit binding keys win. Otherwise key or name is used only for field, text, QR, barcode
     * or code types, and only when the element has no fixed text.
     */
    private static String elementFieldKey(JSONObject e) {
        String key = templateFieldKey(e);
        if (!TextUtils.isEmpty(key)) {
            return key;
        }
        // 写有固定文本（不含占位符）的元素不从 key/name 取值。
        String raw = firstString(e, "text", "content", "value", "defaultValue");
        // Static text such as a caption with no placeholder must not be looked up by its name, or
        // the caption would be replaced by data.
        if (!TextUtils.isEmpty(raw) && !containsPlaceholder(raw)) {
            return "";
        }
        String type = firstString(e, "type", "elementType", "controlType", "kind").toLowerCase(Locale.ROOT);
        if (!type.contains("field") && !type.contains("text") && !type.contains("qr") && !type.contains("bar") && !"code".equals(type)) {
            return "";
        }
        return firstString(e, "key", "name");
    }

    /**
     * Falls back to the label only for data/field formats or QRCODE/BARCODE types, compared
     * case-insensitively by substring. With no label, QR and barcode types default to qrCode and
     * barcode. Example: type "barcode" with label "SKU:" gives "SKU".
     */
    private static String templateFieldKey(JSONObject field) {
        if (field == null) {
            return "";
        }
        // 扫描、匹配和渲染都使用同一组 key 来源。
        String explicit = firstString(field, "fieldKey", "field", "dataKey", "bindKey", "binding", "sourceField", "prop", "property");
        if (!TextUtils.isEmpty(explicit)) {
            return explicit;
        }
        String format = firstString(field, "formatStr", "format", "dataType").toUpperCase(Locale.ROOT);
        String type = firstString(field, "type", "elementType", "controlType", "kind").toUpperCase(Locale.ROOT);
        boolean autoField = "DATA".equals(format) || "FIELD".equals(format) || type.contains("QRCODE") || type.contains("BARCODE");
        if (autoField) {
            String label = normalizeTemplateLabel(firstString(field, "label", "title", "caption"));
            if (!TextUtils.isEmpty(label)) {
                return label;
            }
            if (type.contains("QRCODE")) {
                return "qrCode";
            }
            if (type.contains("BARCODE")) {
                return "barcode";
            }
        }
        return "";
    }

    /**
     * Uses the raw label when normalizing leaves nothing, as with a label that is only a colon.
     */
    private static String displayLabel(JSONObject field) {
        String label = normalizeTemplateLabel(firstString(field, "label", "title", "caption"));
        return TextUtils.isEmpty(label) ? firstString(field, "label", "title", "caption") : label;
    }

    /**
     * Example: "__TABLE_CELL__[1,2] Name：" becomes "Name", and "${sku}" becomes "sku". Colons are
     * stripped before the brace checks, so "{{qty}}:" also becomes "qty".
     */
    private static String normalizeTemplateLabel(String label) {
        if (TextUtils.isEmpty(label)) {
            return "";
        }
        String text = label.trim();
        // 以 __TABLE_CELL__[x,y] 开头的内部 label 去掉定位前缀，只保留后面的名称。
        int markerEnd = text.lastIndexOf(']');
        if (text.startsWith("__TABLE_CELL__") && markerEnd >= 0 && markerEnd + 1 < text.length()) {
            text = text.substring(markerEnd + 1).trim();
        }
        while (text.endsWith(":") || text.endsWith("：")) {
            text = text.substring(0, text.length() - 1).trim();
        }
        if (text.startsWith("${") && text.endsWith("}") && text.length() > 3) {
            text = text.substring(2, text.length() - 1).trim();
        }
        if (text.startsWith("{{") && text.endsWith("}}") && text.length() > 4) {
            text = text.substring(2, text.length() - 2).trim();
        }
        return text;
    }

    /**
     * Returns true as soon as any object in the array has a coordinate key or a non-empty type;
     * null entries are skipped.
     */
    private static boolean hasPositionedElements(JSONArray array) {
        if (array == null) {
            return false;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject e = array.optJSONObject(i);
            if (e == null) {
                continue;
            }
            if (e.has("x") || e.has("y") || e.has("w") || e.has("h")
                    || e.has("l") || e.has("t") || e.has("r") || e.has("b")
                    || e.has("width") || e.has("height")
                    || !TextUtils.isEmpty(firstString(e, "type", "elementType", "controlType", "kind"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * quoteReplacement keeps $ and backslash in data values literal instead of treating them as
     * group references.
     */
    private static String replacePlaceholders(String text, Map<String, String> values) {
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String key = matcher.group(1);
            String value = LabelTemplateDataMapper.resolve(values, key);
            matcher.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * Keys are collected in text order into the caller's set, so duplicates collapse and
     * first-seen order is kept.
     */
    private static void collectPlaceholders(String text, Set<String> out) {
        if (TextUtils.isEmpty(text)) return;
        Matcher matcher = PLACEHOLDER.matcher(text);
        while (matcher.find()) {
            String key = matcher.group(1);
            if (!TextUtils.isEmpty(key)) {
                out.add(key.trim());
            }
        }
    }

    private static boolean containsPlaceholder(String text) {
        return !TextUtils.isEmpty(text) && PLACEHOLDER.matcher(text).find();
    }

    /**
     * Splits on measured width only, not at word boundaries. If a character cannot fit even alone,
     * breakText returns 0 and the rest is dropped. If nothing fits at all, the whole text becomes
     * one line for the clip to cut. Empty text gives one empty line so the height math still has a
     * line.
     */
    private static List<String> breakText(Paint paint, String text, float maxWidth) {
        List<String> lines = new ArrayList<>();
        if (TextUtils.isEmpty(text)) {
            lines.add("");
            return lines;
        }
        int start = 0;
        while (start < text.length()) {
            int chars = paint.breakText(text, start, text.length(), true, maxWidth, null);
            if (chars <= 0) break;
            lines.add(text.substring(start, start + chars));
            start += chars;
        }
        if (lines.isEmpty()) lines.add(text);
        return lines;
    }

    /**
     * Catches every Throwable, so any encoding failure just leaves the area blank.
     */
    private static void drawQr(Canvas canvas, String content, float x, float y, float w, float h) {
        if (TextUtils.isEmpty(content)) return;
        try {
            int size = Math.max(1, Math.round(Math.min(w, h)));
            BitMatrix matrix = new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, size, size);
            canvas.drawBitmap(bitMatrixToBitmap(matrix), x, y, null);
        } catch (Throwable ignored) {
            // 二维码生成失败时不画码，不阻塞整张标签。
        }
    }

    /**
     * Copies the encoder's matrix one bit per pixel, black for set bits and white otherwise.
     * Scaling to the requested size is already done by the writer.
     */
    private static Bitmap bitMatrixToBitmap(BitMatrix matrix) {
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }

    /**
     * Both paints use size 22, so the value paint's metrics place both texts on one baseline.
     * Returns the top of the next row: baseline plus descent plus an 8-px gap.
     */
    private static float drawLabelValue(Canvas canvas, Paint labelPaint, Paint valuePaint, String label, String value, float x, float y, float maxWidth) {
        Paint.FontMetrics fm = valuePaint.getFontMetrics();
        float baseline = y - fm.ascent;
        float labelWidth = labelPaint.measureText(label);
        canvas.drawText(label, x, baseline, labelPaint);
        String safeValue = value == null ? "" : value;
        int fit = valuePaint.breakText(safeValue, true, Math.max(0, maxWidth - labelWidth), null);
        canvas.drawText(safeValue, 0, fit, x + labelWidth, baseline, valuePaint);
        return baseline + fm.descent + 8;
    }

    /**
     * A null template or empty JSON throws IllegalArgumentException. When the root has a
     * designJson string but no top-level elements, the parsed inner string replaces the root
     * entirely, so root-level keys such as dpi are then ignored.
     */
    private static JSONObject parseTemplate(LabelTemplate template) throws Exception {
        String rawJson = template == null ? "" : template.getRawTemplateJson();
        if (TextUtils.isEmpty(rawJson)) {
            throw new IllegalArgumentException("templateJson 为空");
        }
        JSONObject root = new JSONObject(rawJson);
        if (root.has("designJson") && !root.has("elements")) {
            String designJson = root.optString("designJson", "");
            if (!TextUtils.isEmpty(designJson)) {
                return new JSONObject(designJson);
            }
        }
        return root;
    }

    /**
     * optJSONArray returns null for missing or non-array values, so a key with the wrong type is
     * skipped in favour of the next one.
     */
    private static JSONArray firstArray(JSONObject root, String... keys) {
        if (root == null || keys == null) return null;
        for (String key : keys) {
            JSONArray array = root.optJSONArray(key);
            if (array != null) return array;
        }
        return null;
    }

    /**
     * Returns the raw value rather than a string because colours may be given as numbers or text.
     */
    private static Object firstExisting(JSONObject object, String... keys) {
        if (object == null || keys == null) return null;
        for (String key : keys) {
            if (object.has(key) && !object.isNull(key)) {
                return object.opt(key);
            }
        }
        return null;
    }

    /**
     * Skips missing, null and empty values and trims the result. optString turns numbers into
     * text, so numeric keys also work.
     */
    private static String firstString(JSONObject object, String... keys) {
        if (object == null || keys == null) return "";
        for (String key : keys) {
            if (object.has(key) && !object.isNull(key)) {
                String value = object.optString(key, "");
                if (!TextUtils.isEmpty(value)) return value.trim();
            }
        }
        return "";
    }

    private static String firstNonEmpty(String... values) {
        if (values == null) return "";
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) return value.trim();
        }
        return "";
    }

    /**
     * optDouble returns the fallback for values it cannot read as numbers, so a non-numeric first
     * key still ends the search with the fallback.
     */
    private static float number(JSONObject object, float fallback, String... keys) {
        if (object == null || keys == null) return fallback;
        for (String key : keys) {
            if (object.has(key) && !object.isNull(key)) {
                try {
                    return (float) object.optDouble(key, fallback);
                } catch (Throwable ignored) {
                }
            }
        }
        return fallback;
    }

    private static double number(JSONObject object, double fallback, String... keys) {
        if (object == null || keys == null) return fallback;
        for (String key : keys) {
            if (object.has(key) && !object.isNull(key)) {
                try {
                    return object.optDouble(key, fallback);
                } catch (Throwable ignored) {
                }
            }
        }
        return fallback;
    }

    /**
     * Numbers are used as ARGB ints directly. "#..." strings go through Color.parseColor, six hex
     * digits get a # prefix and stay opaque, and eight hex digits are read as ARGB, so "FF000000"
     * is opaque black. Any other string is read as a decimal int. Six decimal digits match the hex
     * rule first, and any failure returns the fallback.
     */
    private static int parseColorFlexible(Object value, int fallback) {
        if (value == null || value == JSONObject.NULL) {
            return fallback;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        String raw = String.valueOf(value).trim();
        if (TextUtils.isEmpty(raw)) {
            return fallback;
        }
        try {
            if (raw.startsWith("#")) {
                return Color.parseColor(raw);
            }
            if (raw.matches("^[0-9a-fA-F]{6}$")) {
                return Color.parseColor("#" + raw);
            }
            if (raw.matches("^[0-9a-fA-F]{8}$")) {
                long argb = Long.parseLong(raw, 16);
                return (int) argb;
            }
            return (int) Long.parseLong(raw);
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Mutable holder filled by extractTemplateMeta. Table cells build one with only dpi and
     * labelDotCoordinates set. A null bgColor draws white.
     */
    private static final class TplMeta {
        int dpi = DEFAULT_DPI;
        float widthMm = DEFAULT_WIDTH_MM;
        float heightMm = DEFAULT_HEIGHT_MM;
        int widthDots = DEFAULT_WIDTH;
        int heightDots = DEFAULT_HEIGHT;
        JSONArray elements;
        Integer bgColor;
        boolean labelDotCoordinates;
    }

    /**
     * Starts empty with infinite limits and becomes valid only after a rectangle with positive
     * width and height is included.
     */
    private static final class Bounds {
        double minL = Double.POSITIVE_INFINITY;
        double minT = Double.POSITIVE_INFINITY;
        double maxR = Double.NEGATIVE_INFINITY;
        double maxB = Double.NEGATIVE_INFINITY;

        void include(double l, double t, double r, double b) {
            if (l < minL) minL = l;
            if (t < minT) minT = t;
            if (r > maxR) maxR = r;
            if (b > maxB) maxB = b;
        }

        boolean valid() {
            return minL < maxR && minT < maxB;
        }
    }

    private static final class FieldLine {
        final String label;
        final String value;

        FieldLine(String label, String value) {
            this.label = label;
            this.value = value;
        }
    }

}
