package com.renrolio.inoutstock.ui.cloudasset;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.core.print.CloudLabelTemplateRenderer;
import com.renrolio.inoutstock.core.print.LabelBitmapFactory;
import com.renrolio.inoutstock.core.print.LabelTemplateDataMapper;
import com.renrolio.inoutstock.core.print.PrintSettings;
import com.renrolio.inoutstock.core.print.PrintSettingsPrefs;
import com.renrolio.inoutstock.data.model.Item;
import com.renrolio.inoutstock.data.model.LabelTemplate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Renders one prepared asset label (an item of a print job's data) to a bitmap, either with a
 * cloud label template or with the default asset layout: the asset's values on the left and its
 * qrCode as a QR code on the right.
 */
final class CloudAssetLabelRenderer {
    /** Members the default layout cannot do without. */
    private static final String[] DEFAULT_REQUIRED = {"assetNo", "assetName"};

    private CloudAssetLabelRenderer() {
    }

    private static final class Row {
        final String caption;
        final String text;
        final float indent;

        Row(String caption, String text, float indent) {
            this.caption = caption;
            this.text = text;
            this.indent = indent;
        }
    }

    /**
     * The fields the label leaves empty: the template's binding fields, or for the default layout
     * the asset number and name.
     */
    static List<String> missing(JsonObject label, LabelTemplate template) throws Exception {
        List<String> missing = new ArrayList<>();
        if (template == null) {
            for (String key : DEFAULT_REQUIRED) if (value(label, key).isEmpty()) missing.add(key);
            return missing;
        }
        Map<String, String> values = LabelTemplateDataMapper.fromItem(item(label), "");
        for (String field : CloudLabelTemplateRenderer.bindingFields(template)) {
            if (LabelTemplateDataMapper.resolve(values, field).isEmpty()) missing.add(field);
        }
        return missing;
    }

    /**
     * fields are the asset custom field definitions; the default layout prints those with a value
     * in the label's extJson. A template brings its own bindings and ignores them.
     */
    static Bitmap render(Context context, JsonObject label, LabelTemplate template, JsonArray fields) throws Exception {
        PrintSettings settings = PrintSettingsPrefs.load(context);
        int width = LabelBitmapFactory.getPrinterCanvasWidth(settings);
        int height = LabelBitmapFactory.getDefaultLabelHeight(settings);
        if (template != null) {
            return CloudLabelTemplateRenderer.render(context, item(label), "", template, width, height);
        }
        List<String[]> lines = new ArrayList<>();
        line(lines, context.getString(R.string.asset_name), value(label, "assetName"));
        line(lines, context.getString(R.string.asset_number), value(label, "assetNo"));
        line(lines, context.getString(R.string.asset_department), value(label, "assetDepartment"));
        line(lines, context.getString(R.string.asset_person), value(label, "assetUser"));
        line(lines, context.getString(R.string.asset_location), value(label, "assetLocation"));
        line(lines, context.getString(R.string.asset_purchase_date), value(label, "assetPurchaseDate"));
        JsonObject extra = AssetFieldValues.parse(value(label, "extJson"));
        for (JsonElement element : fields) {
            JsonObject definition = element.getAsJsonObject();
            JsonElement stored = extra.get(value(definition, "fieldKey"));
            if (stored == null || stored.isJsonNull() || !stored.isJsonPrimitive()) continue;
            String text = stored.getAsJsonPrimitive().isBoolean()
                    ? context.getString(stored.getAsBoolean() ? R.string.asset_yes : R.string.asset_no)
                    : stored.getAsString();
            line(lines, value(definition, "label"), text);
        }

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(22);
        Paint bold = new Paint(paint);
        bold.setFakeBoldText(true);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float lineHeight = metrics.descent - metrics.ascent + 4;
        String company = value(label, "assetCompany");
        int qrSize = Math.min(height - 16, width * 2 / 5);
        float textWidth = width - qrSize - 24;
        // Long values wrap onto further lines, indented under their value, so the label grows
        // downwards instead of cutting text.
        List<Row> rows = new ArrayList<>();
        if (!company.isEmpty()) for (String part : wrap(bold, company, textWidth)) rows.add(new Row(part, "", 0));
        for (String[] line : lines) {
            String caption = line[0] + "：";
            float indent = bold.measureText(caption);
            List<String> parts = wrap(paint, line[1], textWidth - indent);
            for (int i = 0; i < parts.size(); i++) rows.add(new Row(i == 0 ? caption : "", parts.get(i), indent));
        }
        int contentHeight = Math.max(height, Math.round(rows.size() * lineHeight + 16));
        Bitmap bitmap = Bitmap.createBitmap(width, contentHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        float y = 8 - metrics.ascent;
        for (Row row : rows) {
            canvas.drawText(row.caption, 8, y, bold);
            canvas.drawText(row.text, 8 + row.indent, y, paint);
            y += lineHeight;
        }
        String code = value(label, "qrCode");
        if (!code.isEmpty()) {
            BitMatrix matrix = new MultiFormatWriter().encode(code, BarcodeFormat.QR_CODE, qrSize, qrSize);
            Bitmap qr = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
            for (int qy = 0; qy < matrix.getHeight(); qy++) {
                for (int qx = 0; qx < matrix.getWidth(); qx++) {
                    qr.setPixel(qx, qy, matrix.get(qx, qy) ? Color.BLACK : Color.WHITE);
                }
            }
            canvas.drawBitmap(qr, width - qrSize - 8, (contentHeight - qrSize) / 2f, null);
            qr.recycle();
        }
        return bitmap;
    }

    private static void line(List<String[]> lines, String caption, String value) {
        if (!value.isEmpty()) lines.add(new String[]{caption, value});
    }

    private static List<String> wrap(Paint paint, String text, float width) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        while (start < text.length()) {
            int count = Math.max(1, paint.breakText(text, start, text.length(), true, Math.max(1f, width), null));
            parts.add(text.substring(start, start + count));
            start += count;
        }
        return parts;
    }

    /**
     * The label as a stock item, so the template renderer's names (name, qrCode, barcode, ...)
     * find the asset values. Every label member, and every custom field of its extJson, is also
     * reachable under its own name.
     */
    private static Item item(JsonObject label) {
        Item item = new Item();
        item.setName(value(label, "assetName"));
        item.setItemCode(value(label, "assetNo"));
        item.setQrCode(value(label, "qrCode"));
        item.setBarcode(value(label, "barcode"));
        item.setSpec(value(label, "assetModel"));
        item.setShelf(value(label, "assetLocation"));
        item.setRemark(value(label, "assetUser"));
        JsonObject values = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : label.entrySet()) {
            if (!"extJson".equals(entry.getKey()) && entry.getValue().isJsonPrimitive()) {
                values.add(entry.getKey(), entry.getValue());
            }
        }
        for (Map.Entry<String, JsonElement> entry : AssetFieldValues.parse(value(label, "extJson")).entrySet()) {
            if (!values.has(entry.getKey()) && entry.getValue().isJsonPrimitive()) {
                values.add(entry.getKey(), entry.getValue());
            }
        }
        item.setExtJson(values.toString());
        return item;
    }

    private static String value(JsonObject object, String key) {
        return object.has(key) && !object.get(key).isJsonNull() && object.get(key).isJsonPrimitive()
                ? object.get(key).getAsString() : "";
    }
}
