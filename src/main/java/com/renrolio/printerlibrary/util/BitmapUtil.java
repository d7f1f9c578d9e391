/*
 * Image helpers that prepare pictures for monochrome printing. They cover decoding a file at
 * reduced size, grey conversion, brightening, black-and-white reduction by fixed thresholds or
 * Floyd–Steinberg error diffusion, sharpening, fitting to a width on white, flipping, scaling,
 * rotating, and packing pixels as RGBA bytes. All methods are static and share no state. Each
 * takes its input and returns a new bitmap or array; ditherBitmap is the one method that also
 * writes into the bitmap passed in.
 */
package com.renrolio.printerlibrary.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ThumbnailUtils;
import android.util.Log;

public class BitmapUtil {

    /**
     * Decodes twice: first only the bounds, then the pixels with inSampleSize. A 4000 × 3000 file
     * with limits 1000 × 1000 gets min(4.0, 3.0) = 3, and a file already within the limits is
     * still sampled with 2. Running out of memory inside the try gives null, and greyBitmap adds a
     * bitmap2Gray pass.
     */
    public static Bitmap loadLocalImage(String imgePath, int maxWidth, int maxHeight, boolean greyBitmap) {
        // 加载图片
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true; // 先获取原大小
        BitmapFactory.decodeFile(imgePath, options);
        // 计算缩放比例
        int width       = options.outWidth;
        int height      = options.outHeight;
        int scaleFactor = 2;
        if (width > maxWidth || height > maxHeight) {
            scaleFactor = (int) Math.min((float) width / maxWidth, (float) height / maxHeight);
        }
        options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inSampleSize = scaleFactor;
        try {
            Bitmap resourceBitmap = BitmapFactory.decodeFile(imgePath, options);
            if (greyBitmap && resourceBitmap != null) {
                resourceBitmap = bitmap2Gray(resourceBitmap);
            }
            return resourceBitmap;
        } catch (OutOfMemoryError error) {
            return null;
        }
    }

    /**
     * 将位图转换为按行排列的 RGBA 字节数组
     *
     * @param bitmap 源图片
     * @return 每个像素 4 字节（R、G、B、A）
     */
    public static byte[] bitmapToByteArray(Bitmap bitmap) {
        // A 10 × 10 bitmap yields 400 bytes. The pixel 0xFF336699 becomes the bytes 0x33, 0x66,
        // 0x99, 0xFF.
        int      width      = bitmap.getWidth();
        int      height     = bitmap.getHeight();
        int      count      = width * height;
        int[]    tempStore  = new int[count];
        byte[]   byteStore  = new byte[count * 4];
        int      alpha      = 0;
        int      red        = 0;
        int      green      = 0;
        int      bule       = 0;
        bitmap.getPixels(tempStore, 0, width, 0, 0, width, height);
        for (int i = 0; i < count; i++) {
            alpha = 0xff & (tempStore[i] >> 24);
            red = 0xff & (tempStore[i] >> 16);
            green = 0xff & (tempStore[i] >> 8);
            bule = 0xff & tempStore[i];
            byteStore[i * 4] = (byte) red;
            byteStore[i * 4 + 1] = (byte) green;
            byteStore[i * 4 + 2] = (byte) bule;
            byteStore[i * 4 + 3] = (byte) alpha;
        }

        return byteStore;
    }


    /**
     * 图片灰度的转化
     */
    public static Bitmap bitmap2Gray(Bitmap bmSrc) {
        int      width, height;
        Canvas   c;
        Paint    paint;
        Bitmap   bmpGray;
        height = bmSrc.getHeight();
        width = bmSrc.getWidth();
        // Drawing through a zero-saturation ColorMatrix filter turns each colour into its grey.
        // The RGB_565 target holds no alpha channel.
        bmpGray = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        c = new Canvas(bmpGray);
        paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(f);
        c.drawBitmap(bmSrc, 0, 0, paint);
        return bmpGray;
    }

    /**
     * 图片提亮：各颜色通道乘以 1.1 再加 30，上限 255
     *
     * @param bmp            源图片
     * @return 处理后的图片
     */
    public static Bitmap lineGrey(Bitmap bmp) {
        int bmpWidth  = bmp.getWidth();
        int bmpHeight = bmp.getHeight();
        // Pixels are read from the original and written to a mutable ARGB_8888 copy, so the source
        // stays unchanged. Red 200 becomes 250, red 210 gives 261 and is capped at 255, and alpha
        // is carried over as is.
        Bitmap bitmap = bmp.copy(Bitmap.Config.ARGB_8888, true);
        for (int x = 0; x < bmpWidth; x++) {
            for (int y = 0; y < bmpHeight; y++) {
                int  pixColor = bmp.getPixel(x, y);
                int  newPixel;
                int  pixR        = 0xff & (pixColor >> 16);
                int  pixB        = 0xff & pixColor;
                int  pixG        = 0xff & (pixColor >> 8);
                int  newR        = (int) (pixR * 1.1 + 30);
                int  newG        = (int) (pixG * 1.1 + 30);
                int  newB        = (int) (pixB * 1.1 + 30);
                int  finalAlpha  = pixColor & 0xFF000000;
                int  finalR      = newR >= 255 ? (255 * 65536) : (newR * 65536);
                int  finalG      = newG >= 255 ? (255 * 256) : newG * 256;
                int  finalBlue   = newB >= 255 ? (255) : newB;
                // The channels sit in separate bit ranges, so adding them builds the same ARGB int
                // as OR-ing them would.
                int  finalYellow = finalAlpha + finalR + finalG;
                newPixel = finalYellow + finalBlue;
                bitmap.setPixel(x, y, newPixel);
            }
        }
        return bitmap;

    }

    public static Bitmap gray2Binary(Bitmap graymap) {
        //得到图形的宽度和长度
        int bmpWidth  = graymap.getWidth();
        int bmpHeight = graymap.getHeight();
        Bitmap bitmap = graymap.copy(Bitmap.Config.ARGB_8888, true);
        //依次循环，对图像的像素进行处理
        for (int i = 0; i < bmpWidth; i++) {
            for (int j = 0; j < bmpHeight; j++) {
                //得到当前像素的值
                int col = bitmap.getPixel(i, j);
                //得到alpha通道的值
                int alpha = col & 0xFF000000;
                //得到图像的像素RGB的值
                int r     = (col & 0x00FF0000) >> 16;
                int g     = (col & 0x0000FF00) >> 8;
                int b     = col & 0x000000FF;
                // Weighted grey in which green counts most. r = g = b = 100 gives 100, which is
                // above 95, so the pixel turns white while its alpha is kept.
                int gray = (int) ((float) r * 0.3 + (float) g * 0.59 + (float) b * 0.11);
                //对图像进行二值化处理（在0~255图片越亮值越大），这里的阀值选取为95
                if (gray <= 95) {
                    gray = 0;
                } else {
                    gray = 255;
                }
                // 新的ARGB
                int newColor = alpha | (gray << 16) | (gray << 8) | gray;
                //设置新图像的当前像素值
                bitmap.setPixel(i, j, newColor);
            }
        }
        return bitmap;
    }

    public static Bitmap convertToMonochrome(Bitmap originalBrm) {
        //得到图形的宽度和长度
        int widht  = originalBrm.getWidth();
        int height = originalBrm.getHeight();
        //创建二值化图像
        Bitmap blackAndWhiteBrm = Bitmap.createBitmap(widht, height, Bitmap.Config.ARGB_8888);
        //依次循环，对图像的像素进行处理
        for (int x = 0; x < height; x++) {
            for (int j = 0; j < widht; j++) {
                int grey;
                //获得像素的颜色
                int color = originalBrm.getPixel(j, x);
                int r     = (color >> 16) & 0xff;
                int g     = (color >> 8) & 0xff;
                int b     = color & 0xff;//取得RGB值
                //取RGB平均值作为灰度
                grey = (r + g + b) / 3;
                if (grey < 128) {
                    blackAndWhiteBrm.setPixel(j, x, Color.BLACK);
                } else {
                    blackAndWhiteBrm.setPixel(j, x, Color.WHITE);
                }
            }
        }
        return blackAndWhiteBrm;
    }


    public static Bitmap sharpenImageAmeliorate(Bitmap bm) {
        long start             = System.currentTimeMillis();
        // 拉普拉斯矩阵
        int[]  laplacian = new int[]{-1, -1, -1, -1, 9, -1, -1, -1, -1};
        //新建空位图
        int    width  = bm.getWidth();
        int    height = bm.getHeight();
        Bitmap newBit = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        //计算锐化后的像素
        int    tt, color;
        int    pix      = width * height;
        int[]  new_color = new int[pix];
        int[]  date     = new int[pix];
        bm.getPixels(date, 0, width, 0, 0, width, height);
        // The loops skip the outermost row and column on each side because the 3 × 3 window would
        // run past the array there. Those entries of new_color stay 0.
        for (int y = 1; y < height - 1; y++) {
            for (int x = 1; x < width - 1; x++) {
                //每个点的9个点(包含自己）
                tt = 0;
                int sumR = 0;
                int sumG = 0;
                int sumB = 0;
                for (int col = -1; col <= 1; col++) {
                    for (int row = -1; row <= 1; row++) {
                        // col steps through rows and row through columns, in the same order as
                        // laplacian, so tt indexes the matching weight.
                        int idx = width * (y + col) + x + row;
                        color = date[idx];
                        int r  = Color.red(color);
                        int g  = Color.green(color);
                        int b  = Color.blue(color);
                        int m  = laplacian[tt];
                        sumR += r * m * 1.0F;
                        sumG += g * m * 1.0F;
                        sumB += b * m * 1.0F;
                        tt++;
                    }
                }
                int dstR = sumR;
                int dstG = sumG;
                int dstB = sumB;
                dstR = Math.min(255, Math.max(0, dstR));
                dstG = Math.min(255, Math.max(0, dstG));
                dstB = Math.min(255, Math.max(0, dstB));
                new_color[width * y + x] = Color.argb(255, dstR, dstG, dstB);
            }
        }
        newBit.setPixels(new_color, 0, width, 0, 0, width, height);
        long end = System.currentTimeMillis();
        Log.d("may", "used time=" + (end - start));
        return newBit;
    }

    private static Bitmap calculateBitmap(Bitmap bitmap, int width) {
        int originWidth  = bitmap.getWidth();
        int originHeight = bitmap.getHeight();
        if (originWidth == 0 || originHeight == 0) {
            return bitmap;
        }

        int newWidth  = width;
        // Keeps the aspect ratio with integer arithmetic: 800 × 600 fitted to width 384 gives 600
        // × 384 / 800 = 288. A zero-sized input was returned unchanged above, which avoids
        // dividing by zero.
        int newHeight = originHeight * width / originWidth;
        return ThumbnailUtils.extractThumbnail(bitmap, newWidth, newHeight);
    }

    public static Bitmap zoomImage(Bitmap origin, int width) {
        Bitmap calculate = calculateBitmap(origin, width);
        // The fitted image is drawn onto a white RGB_565 canvas exactly width pixels wide.
        Bitmap bitmap    = Bitmap.createBitmap(width, calculate.getHeight(), Bitmap.Config.RGB_565);
        Canvas canvas    = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(calculate, 0, 0, null);
        return bitmap;
    }

    public static Bitmap applyFloydSteinbergDithering(Bitmap bitmap) {
        int    width          = bitmap.getWidth();
        int    height         = bitmap.getHeight();
        Bitmap ditheredBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        // Grey values are kept in a separate int grid, so diffused error can push them below 0 or
        // above 255 before they are thresholded.
        int[][]   grayscaleValues = new int[height][width];
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel     = pixels[y * width + x];
                int grayValue = (int) (Color.red(pixel) * 0.2989 + Color.green(pixel) * 0.5870 + Color.blue(pixel) * 0.1140);
                grayscaleValues[y][x] = grayValue;
            }
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int oldPixel = grayscaleValues[y][x];
                int newPixel;
                int newColor;
                if (oldPixel < 128) { // 阈值可以调整
                    newPixel = 0;
                } else {
                    newPixel = 255;
                }
                newColor = Color.rgb(newPixel, newPixel, newPixel);
                pixels[y * width + x] = newColor;
                // The error is spread to not-yet-visited neighbours with weights of 7, 3, 5 and 1
                // sixteenths. Integer division truncates, so an error of 100 adds 43, 18, 31 and
                // 6.
                int quantError = oldPixel - newPixel;
                if (x + 1 < width) {
                    grayscaleValues[y][x + 1] += quantError * 7 / 16;
                }
                if (x > 0 && y + 1 < height) {
                    grayscaleValues[y + 1][x - 1] += quantError * 3 / 16;
                }
                if (y + 1 < height) {
                    grayscaleValues[y + 1][x] += quantError * 5 / 16;
                }
                if (x + 1 < width && y + 1 < height) {
                    grayscaleValues[y + 1][x + 1] += quantError / 16;
                }
            }
        }

        ditheredBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return ditheredBitmap;
    }

    public static byte[] ditherBitmap(Bitmap bitmap) {
        int   width        = bitmap.getWidth();
        int   height       = bitmap.getHeight();
        // Holds one byte per pixel, 0 or 255. Stored as a Java byte, 255 reads back as −1.
        byte[] ditheredImage = new byte[width * height];

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel     = bitmap.getPixel(x, y);
                int red       = Color.red(pixel);
                int green     = Color.green(pixel);
                int blue      = Color.blue(pixel);
                int grayValue = (int) (0.299 * red + 0.587 * green + 0.114 * blue);

                int newColor = grayValue < 128 ? 0 : 255;
                ditheredImage[y * width + x] = (byte) newColor;

                // Unlike applyFloydSteinbergDithering, this writes the error straight into the
                // passed bitmap, so the bitmap must be mutable and is changed by the call. Each
                // neighbour is clamped there before later pixels read it.
                int error = grayValue - newColor;

                // 邻近像素误差扩散
                if (x < width - 1) distributeError(bitmap, x + 1, y, error, 7, 16);
                if (x > 0 && y < height - 1) distributeError(bitmap, x - 1, y + 1, error, 3, 16);
                if (y < height - 1) distributeError(bitmap, x, y + 1, error, 5, 16);
                if (x < width - 1 && y < height - 1) distributeError(bitmap, x + 1, y + 1, error, 1, 16);
            }
        }

        return ditheredImage;
    }

    /**
     * Adds num/denom of the error to the neighbour's grey and writes it back clamped to 0..255.
     * For example, grey 120 with an error of 100 gives 120 + 43 = 163.
     */
    private static void distributeError(Bitmap bitmap, int x, int y, int error, int num, int denom) {
        int pixel = bitmap.getPixel(x, y);
        int gray  = (int) (0.299 * Color.red(pixel) + 0.587 * Color.green(pixel) + 0.114 * Color.blue(pixel));
        int newColor = gray + (int) (error * num / (double) denom);

        newColor = Math.max(0, Math.min(255, newColor));
        bitmap.setPixel(x, y, Color.rgb(newColor, newColor, newColor));
    }

    public static Bitmap getFlipBitmap(Bitmap source) {
        Matrix matrix = new Matrix();
        matrix.postScale(-1, 1); // 水平镜像翻转
        // The matrix mirrors around the origin and createBitmap shifts the result back into view,
        // so the output keeps the source's size.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, false);
    }

    /**
     * 按比例缩放图片
     *
     * @param source    源图片
     * @param scaleSize 缩放比例
     * @return 缩放后的图片
     */
    public static Bitmap getScaleBitmap(Bitmap source, double scaleSize) {
        Matrix matrix = new Matrix();
        // Both axes use the same factor, so 0.5 on a 400 × 300 image gives 200 × 150.
        matrix.postScale((float) scaleSize, (float) scaleSize);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, false);
    }

    /**
     * 旋转图片
     *
     * @param source 源图片
     * @param detree 旋转角度
     * @return 旋转后的图片
     */
    public static Bitmap getRotateBitmap(Bitmap source, float detree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(detree); // 旋转角度
        // The output takes the rotated bounds: 90 degrees turns 400 × 300 into 300 × 400, and
        // other angles give a larger box.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, false);
    }
}
