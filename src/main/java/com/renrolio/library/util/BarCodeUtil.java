/*
 * Turns text into ZXing BitMatrix images and then into Android Bitmaps, either a QR code or a
 * one-dimensional barcode. QR codes are rendered pixel by pixel from a matrix that ZXing has
 * already sized. Barcodes are encoded at their logical module size and then painted as scaled
 * rectangles onto a canvas of exactly the requested size. The Context overload can add a text
 * caption: it renders a TextView to a bitmap and stacks it below the barcode.
 */
package com.renrolio.library.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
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

/**
 * 功能描述:生成二维码或者条形码
 */
@SuppressWarnings("unused")
public class BarCodeUtil {

    /**
     * 获取支持的解码类型
     *
     * @return String[]
     */
    public static String[] getBarCodeEncoding() {
        // The names match BarcodeFormat constant names, so an entry can be passed to
        // BarcodeFormat.valueOf. A new array is built on each call, with CODE_128 first.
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

    /**
     * 生成二维码
     *
     * @param text      二维码文字
     * @param QRcodesWH 二维码长和宽
     * @param boxWH     设置的空位
     * @return bitmap
     */
    public static Bitmap createQrCode(String text, int QRcodesWH, int boxWH) {
        // boxWH is ignored; the result is the same as the two-argument overload with QRcodesWH as
        // the size.
        return createQrCode(text, QRcodesWH);
    }

    public static Bitmap createQrCode(String text, int size) {
        if (text == null) {
            return null;
        }
        // Clamps the requested size to 64–4096 pixels; for example, 30 becomes 64 and 5000 becomes
        // 4096.
        if (size < 64) {
            size = 64;
        } else if (size > 4096) {
            size = 4096;
        }
        try {

            Map<EncodeHintType, Object> hints = new HashMap<>();

            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");

            // 容错级别
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
            // 设置空白边距的宽度
            hints.put(EncodeHintType.MARGIN, 1); //default is 4
            QRCodeWriter qrCodeWriter = new QRCodeWriter();
            // The requested size is passed to ZXing, but the bitmap below is built from the
            // matrix's own reported width and height.
            BitMatrix bitMatrix = qrCodeWriter.encode(text, BarcodeFormat.QR_CODE, size, size, hints);
            int qrcodeHeight = bitMatrix.getHeight();
            int qrcodeWidth = bitMatrix.getWidth();
            // Row-major layout: with a width of 100, row 2 and column 3 land at index 203, which
            // matches the stride passed to setPixels.
            int[] pixels = new int[qrcodeWidth * qrcodeHeight];
            for (int row = 0; row < qrcodeHeight; row++) {
                for (int column = 0; column < qrcodeWidth; column++) {
                    if (bitMatrix.get(column, row)) {
                        pixels[row * qrcodeWidth + column] = 0xff000000;
                    } else {
                        pixels[row * qrcodeWidth + column] = 0xffffffff;
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(qrcodeWidth, qrcodeHeight, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, qrcodeWidth, 0, 0, qrcodeWidth, qrcodeHeight);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 生成条形码
     *
     * @param text    文本内容
     * @param boxW    条码长
     * @param boxH    条码宽
     * @return 生成的条形码图片
     */
    public static Bitmap createBarCode(String text, int boxW, int boxH) {
        return createBarCode(text, BarcodeFormat.CODE_128, boxW, boxH);
    }

    /**
     * 创建高质量 CODE_128 条码Bitmap（可横幅/标签使用）
     *
     * @param contents 要编码的字符串
     * @param widthPx  目标宽度（px）
     * @param heightPx 目标高度（px）
     * @return Bitmap
     */
    public static Bitmap createHighQualityCode128(String contents, int widthPx, int heightPx) {
        return createBarCodeHighQuality(contents, BarcodeFormat.CODE_128, widthPx, heightPx);
    }

    /**
     * 核心：使用 ZXing 编码到 BitMatrix，再用 Canvas 根据 BitMatrix 绘制“向量风格”的黑白模块
     * 避免 Bitmap 缩放导致的像素插值与模糊。
     *
     * @param contents     要编码的内容
     * @param format       条码格式
     * @param targetWidth  最终图片宽度（px）
     * @param targetHeight 最终图片高度（px）
     * @return Bitmap（ARGB_8888）
     */
    protected static Bitmap createBarCodeHighQuality(String contents, BarcodeFormat format, int targetWidth, int targetHeight) {
        // Null or empty content is replaced by a dash, so the result is always a barcode of that
        // dash rather than an error from empty input.
        if (TextUtils.isEmpty(contents)) contents = "-"; // 防空

        MultiFormatWriter writer = new MultiFormatWriter();
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.MARGIN, 0);           // 不要默认白边
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");

        BitMatrix matrix;
        try {
            // 请求原始矩阵（不放大），宽/高传1即得逻辑矩阵大小
            matrix = writer.encode(contents, format, 1, 1, hints);
        } catch (WriterException e) {
            // Wrapped as an unchecked exception: the three-argument and CODE_128 helpers let it
            // propagate, while the Context overload catches it and returns null.
            throw new RuntimeException(e);
        }

        int encW = matrix.getWidth();
        int encH = matrix.getHeight();

        // 计算逻辑像素到目标像素的缩放因子（可能不是整数）
        float scaleX = (float) targetWidth / (float) encW;
        float scaleY = (float) targetHeight / (float) encH;

        // 创建 Bitmap 与 Canvas
        Bitmap bmp = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.WHITE);

        // 画笔：关闭抗锯齿，黑色填充
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);

        // 逐像素：遇到黑点则按目标比例填充矩形（保持模块尺寸近似一致）
        for (int y = 0; y < encH; y++) {
            for (int x = 0; x < encW; x++) {
                if (matrix.get(x, y)) {
                    // Each rectangle ends where the next one starts, so module x = encW−1 ends at
                    // encW·scaleX, which equals targetWidth, and the bars fill the bitmap edge to
                    // edge.
                    float left = x * scaleX;
                    float top = y * scaleY;
                    float right = left + scaleX;
                    float bottom = top + scaleY;
                    canvas.drawRect(left, top, right, bottom, paint);
                }
            }
        }

        // 不在此 API 内生成文字（如需文字，请用 creatCodeBitmap + mixtureBitmap 或先绘制 text 再 drawBitmap）
        return bmp;
    }

    public static Bitmap createBarCode(String text, BarcodeFormat type, int boxW, int boxH) {
        // 直接用高质量实现
        return createBarCodeHighQuality(text, type, boxW, boxH);
    }

    /**
     * 生成条形码
     *
     * @param type        类型
     * @param text        文本内容
     * @param boxW        条码长
     * @param boxH        条码宽
     * @param context     上下文
     * @param showContent 是否显示文本
     * @return 生成的条形码图片
     */
    public static Bitmap createBarCode(Context context, String text, BarcodeFormat type, int boxW, int boxH, boolean showContent) {
        // The barcode is boxW by boxH. With showContent set, a caption is stacked under it, so the
        // result is taller than boxH.
        Bitmap coderBitmap = null;
        try {
            // 核心：使用高质量方法生成扁平矩阵位图
            coderBitmap = createBarCodeHighQuality(text, type, boxW, boxH);

            Bitmap contentBitmap;
            if (showContent) {
                // The caption is requested boxW + 4 wide and boxH tall. The composite keeps the
                // barcode's width, so any caption pixels past boxW fall outside it.
                Bitmap content = creatCodeBitmap(text, boxW + 4, boxH, context);
                // Drawing at y = boxH places the caption directly below the barcode, whose height
                // is exactly boxH.
                contentBitmap = mixtureBitmap(coderBitmap, content, new PointF(0, boxH));
            } else {
                contentBitmap = coderBitmap;
            }
            return contentBitmap;
        } catch (Exception e) {
            LogUtils.e(e);
        }
        return null;
    }

    /**
     * 将文字内容绘制为Bitmap
     *
     * @param text    文字内容
     * @param boxW    宽
     * @param boxH    长
     * @param context 上下文
     * @return bitmap
     */
    protected static Bitmap creatCodeBitmap(String text, int boxW, int boxH, Context context) {
        // The TextView is never attached to a window, so it is measured and laid out by hand here;
        // without that step the drawing cache would have no size to render.
        TextView tv = new TextView(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tv.setLayoutParams(layoutParams);
        tv.setText(text);
        tv.setHeight(boxH);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        tv.setWidth(boxW);
        tv.setDrawingCacheEnabled(true);
        tv.setTextColor(Color.BLACK);
        // UNSPECIFIED measure specs let the view's own setWidth and setHeight values decide its
        // measured size.
        tv.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        tv.layout(0, 0, tv.getMeasuredWidth(), tv.getMeasuredHeight());

        tv.buildDrawingCache();
        // Returns the view's own drawing-cache bitmap, which may be null; mixtureBitmap then
        // returns null.
        return tv.getDrawingCache();
    }

    /**
     * 将两个Bitmap 合并成一个
     *
     * @param first  第一个Bitmap
     * @param second 第二个Bitmap
     * @param fromPoint 从何处绘制
     * @return 两个Bitmap 合成一个Bitmap
     */
    protected static Bitmap mixtureBitmap(Bitmap first, Bitmap second, PointF fromPoint) {
        // Any null input gives null instead of a partial image.
        if (first == null || second == null || fromPoint == null) {
            return null;
        }
        // The output height is the sum of both heights and the width is taken from the first
        // bitmap only. ARGB_4444 stores colors at 4 bits per channel, and areas not covered by
        // either bitmap stay transparent.
        Bitmap newBitmap = Bitmap.createBitmap(first.getWidth(), first.getHeight() + second.getHeight(),
                Bitmap.Config.ARGB_4444);
        Canvas cv = new Canvas(newBitmap);
        cv.drawBitmap(first, 0, 0, null);
        cv.drawBitmap(second, fromPoint.x, fromPoint.y, null);
        cv.save();
        cv.restore();
        return newBitmap;
    }
}
