/*
 * Builds barcode and QR code bitmaps with ZXing. QR codes are encoded straight at the requested
 * size and copied pixel by pixel into an ARGB bitmap. 1D codes are encoded at their smallest
 * matrix and then each module is drawn as a scaled rectangle on a white canvas. The Context
 * overload can render the content as text in an off-screen TextView and stack it under the bars
 * through mixtureBitmap.
 */
package com.renrolio.printerlibrary.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.LogUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BarCodeUtil {

    /**
     * Returns 13 names, each spelling a ZXing BarcodeFormat constant, in a fixed order with
     * CODE_128 first.
     */
    public static String[] getBarCodeEncoding() {
        List<String> list = new ArrayList<>();
        list.add("CODE_128");
        list.add("AZTEC");
        list.add("CODABAR");
        list.add("CODE_39");
        list.add("CODE_93");
        list.add("EAN_8");
        list.add("EAN_13");
        list.add("ITF");
        list.add("RSS_14");
        list.add("RSS_EXPANDED");
        list.add("UPC_A");
        list.add("UPC_E");
        list.add("UPC_EAN_EXTENSION");
        return list.toArray(new String[0]);
    }

    public static Bitmap createQrCode(String content, int size, int margin) {
        return createQrCode(content, size);
    }

    /**
     * 生成二维码
     *
     * @param content 要编码的字符串内容
     * @param size    二维码的宽高（正方形，单位 px）
     * @return 生成的二维码 Bitmap
     */
    public static Bitmap createQrCode(String content, int size) {
        // Null content gives null. Sizes outside 64..4096 are pulled in, so 30 becomes 64 and 5000
        // becomes 4096.
        if (content == null) return null;

        // 最小尺寸保护，防止解码失败
        if (size < 64) size = 64;
        if (size > 4096) size = 4096;

        try {
            QRCodeWriter writer                                  = new QRCodeWriter();
            Map<EncodeHintType, Object>                     hints = new HashMap<>();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
            hints.put(EncodeHintType.MARGIN, 1); // 最小边距（单位：模块数）

            // QRCodeWriter scales the modules up to fill the requested square, and the matrix's
            // own dimensions then drive the pixel array below.
            BitMatrix bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, size, size, hints);

            int   width  = bitMatrix.getWidth();
            int   height = bitMatrix.getHeight();
            int[] pixels = new int[width * height];

            for (int y = 0; y < height; y++) {
                int offset = y * width;
                for (int x = 0; x < width; x++) {
                    // Set cells become opaque black and clear cells opaque white, written row by
                    // row at offset y × width.
                    pixels[offset + x] = bitMatrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 生成一个条形码，默认编码 CODE_128
     *
     * @param content 条码内容
     * @param width   条码宽度（像素）
     * @param height  条码高度（像素）
     * @return 条码 Bitmap
     */
    public static Bitmap createBarCode(String content, int width, int height) {
        // Uses CODE_128 through the same scaled drawing path as the other overloads.
        return createBarCode(content, BarcodeFormat.CODE_128, width, height);
    }


    public static Bitmap createHighQualityCode128(String content, int width, int height) {
        return createBarCodeHighQuality(content, BarcodeFormat.CODE_128, width, height);
    }

    /**
     * 生成一个条形码
     *
     * @param content 条码内容
     * @param barCode 条码格式
     * @param width   条码宽度（像素）
     * @param height  条码高度（像素）
     * @return 条码 Bitmap
     */
    protected static Bitmap createBarCodeHighQuality(String content, BarcodeFormat barCode, int width, int height) {
        // Empty or null content is replaced by "-", so the writer always has something to encode.
        if (TextUtils.isEmpty(content)) {
            content = "-";
        }

        // 1. 获取底层正规网格矩阵结果
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix         matrix;
        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.MARGIN, 0); // 去掉条码侧面的无用空白边距
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // Requesting 1 × 1 makes the writer return its smallest matrix, one column per bar
            // module. Scaling to the target size happens later, when drawing.
            matrix = writer.encode(content, barCode, 1, 1, hints);
        } catch (WriterException e) {
            // The checked WriterException becomes unchecked. The Context overload of createBarCode
            // catches it and returns null; the other overloads let it propagate.
            throw new RuntimeException(e);
        }

        int   bitmapWidth  = matrix.getWidth();
        int   bitmapHeight = matrix.getHeight();
        // 每个黑白方块放大成几个像素根据实际情况调整
        float blockWidth  = ((float) width / (float) bitmapWidth);
        float blockHeight = ((float) height / (float) bitmapHeight);

        Bitmap bitmap   = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas   = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);

        // 2. 将 MultiFormatWriter 返回的单纯状态（bitmap）按高清物理方块画出
        for (int i = 0; i < bitmapWidth; i++) {
            for (int j = 0; j < bitmapHeight; j++) {
                if (matrix.get(i, j)) {
                    // Only set cells are drawn, since the canvas was already cleared to white.
                    canvas.drawRect(i * blockWidth, j * blockHeight, i * blockWidth + blockWidth, j * blockHeight + blockHeight, paint);
                }
            }
        }
        return bitmap;
    }
    /**
     * 生成一个条形码
     *
     * @param content 条码内容
     * @param barCode 条码格式
     * @param width   条码宽度（像素）
     * @param height  条码高度（像素）
     * @return 条码 Bitmap
     */
    public static Bitmap createBarCode(String content, BarcodeFormat barCode, int width, int height) {
        return createBarCodeHighQuality(content, barCode, width, height);
    }

    /**
     * 生成一个条形码
     *
     * @param context 上下文
     * @param barcode 条码内容
     * @param barCode 条码格式
     * @param width   条码宽度（像素）
     * @param height  条码高度（像素）
     * @param bEdit   是否在条码下方显示条码文字
     * @return 条码 Bitmap
     */
    public static Bitmap createBarCode(Context context, String barcode, BarcodeFormat barCode, int width, int height,
                                       boolean bEdit) {
        Bitmap codeBitmap;
        try {
            // The bars fill width × height. With bEdit a caption of the same height is stacked
            // underneath, so 300 × 80 comes out 300 × 160.
            codeBitmap = createBarCodeHighQuality(barcode, barCode, width, height);
            if (bEdit) {
                Bitmap codeText = creatCodeBitmap(barcode, width + 4, height, context);
                // 拼接两张图，形成一张大图片
                codeBitmap = mixtureBitmap(codeBitmap, codeText, new PointF(0, height));
            }
            return codeBitmap;

        } catch (Exception e) {
            // Any failure, including the rethrown WriterException, is logged and gives null.
            LogUtils.e(e);
            return null;
        }
    }

    /**
     * 文字转换成Bitmap
     *
     * @param text 文本
     * @return Bitmap
     */
    protected static Bitmap creatCodeBitmap(String text, int width, int height, Context context) {
        // The TextView is never attached to a window, so it has to be measured and laid out by
        // hand before its drawing cache can be built.
        TextView tv = new TextView(context);
        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams
                .WRAP_CONTENT));
        tv.setText(text);
        tv.setHeight(height);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        tv.setWidth(width);
        tv.setDrawingCacheEnabled(true);
        tv.setTextColor(Color.BLACK);
        // setWidth and setHeight fix the view size, so even with UNSPECIFIED specs the measured
        // size is the requested width × height.
        tv.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View
                .MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        tv.layout(0, 0, tv.getMeasuredWidth(), tv.getMeasuredHeight());
        tv.buildDrawingCache();
        // The returned bitmap is the view's drawing cache. mixtureBitmap draws it into a new
        // bitmap rather than keeping it.
        return tv.getDrawingCache();
    }

    /**
     * 将两个Bitmap合并成一个
     *
     * @param first  叠加在下面的图片
     * @param second 叠加在上面的图片
     * @param point  第二幅图的绘制位置，以第一幅图的左上角为原点
     * @return 合成好的Bitmap
     */
    protected static Bitmap mixtureBitmap(Bitmap first, Bitmap second, PointF point) {
        // Any null argument gives null instead of a picture.
        if (first == null || second == null || point == null) {
            return null;
        }

        // The result keeps the first image's width and is tall enough for both images stacked.
        // This suits a point placed directly below the first image; anything drawn past that width
        // is not kept.
        Bitmap newBitmap = Bitmap.createBitmap(first.getWidth(), first.getHeight() + second.getHeight(), Bitmap
                .Config.ARGB_4444);

        Canvas cv = new Canvas(newBitmap);
        cv.drawBitmap(first, 0, 0, null);
        cv.drawBitmap(second, point.x, point.y, null);
        cv.save();
        cv.restore();
        return newBitmap;
    }
}
