/*
 * Turns Android bitmaps into monochrome byte data for a printer that is imageWidth bytes, or
 * imageWidth * 8 dots, wide. getBitmapData and StartBmpToPrintCode both shrink a picture with
 * resizeImage when it is wider than that and draw it at the left of a white canvas of full printer
 * width. encodeYUV420SP then marks each pixel 1 when dark, and the two methods pack eight pixels
 * per byte with the leftmost pixel in the high bit. getBitmapData wraps the rows in 24-row bands
 * with a GS v 0 header, while StartBmpToPrintCode puts a 4-byte header before every row.
 * convertGreyImgByFloyd dithers a picture to black and white before packing, and all static
 * methods share the class lock.
 */
package com.renrolio.printerlibrary.print.bluetooth;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

public class ImageOperation {
    public ImageOperation() {
    }


    /**
     * Pads the packed picture to a multiple of 24 rows and emits one raster command per 24-row
     * band; the result is 8 header bytes per band plus the padded rows.
     */
    public static synchronized byte[] getBitmapData(Bitmap bm) {
        int height = bm.getHeight();
        // The picture's own height is passed as the limit, so resizeImage only shrinks a picture
        // that is wider than the printer, keeping its aspect ratio.
        Bitmap resized = resizeImage(bm, PrintService.imageWidth * 8, height);

        // bm now refers to a new bitmap of full printer width, and the possibly narrower picture
        // is drawn at its left edge over white, so the right margin and any transparent areas
        // print blank.
        bm = Bitmap.createBitmap(PrintService.imageWidth * 8, resized.getHeight(), Bitmap.Config.RGB_565);
        Canvas canvasTemp = new Canvas(bm);
        Paint p = new Paint();
        canvasTemp.drawColor(Color.WHITE);
        canvasTemp.drawBitmap(resized, 0, 0, p);

        if (bm == null) {
            return null;
        }
        int w = bm.getWidth();
        int h = bm.getHeight();

        int i;
        int[] pix = new int[w * h];
        bm.getPixels(pix, 0, w, 0, 0, w, h);
        // Only the working copy is recycled; the caller's bitmap is no longer referenced by bm.
        bm.recycle();

        byte[] yuv = encodeYUV420SP(pix, w, h);
        byte data[] = new byte[w * h / 8];
        int x = 0;
        byte temp = 0;

        int index = 7;

        for (i = 0; i < (w * h); i++) {

            // Each yuv value is 0 or 1 and lands on its own bit, so adding acts as an OR even when
            // the byte wraps negative: pixels 1,0,1,0,0,0,0,1 give 0x80 + 0x20 + 0x01 = 0xA1.
            temp += (byte) (yuv[i] << index);
            index--;
            if (index < 0) {
                index = 7;
            }
            if (i % 8 == 7) {
                data[x++] = temp;
                temp = 0;
            }
        }

        //不足8时，将剩余的像素放置于data中
        if (index != 7) {
            data[x] = temp;
        }

        // w is imageWidth * 8, so this is the number of bytes in one row, 48 for the default
        // width.
        int zeroCountW = (w) / 8;//本应是可以被8整除的
        // Rows of padding up to the next multiple of 24, from 1 to 24; for example h = 50 gives
        // 22, so 72 rows in total.
        int zeroCount = 24 - (h) % 24;
        byte[] newData0 = new byte[w * h / 8 + zeroCountW * zeroCount];
        byte[] newData = new byte[zeroCountW * zeroCount];
        System.arraycopy(data, 0, newData0, 0, data.length);
        // newData is all zeros, so the padding rows print white.
        System.arraycopy(newData, 0, newData0, data.length, newData.length);

        //以上总结下， data是byte位图数据，newData0是把byte位图补到24倍数高度的数据
        int rowNum = 0;
        // Number of bands, rounded up: h = 50 gives 3.
        if (h % 24 == 0) {
            rowNum = h / 24;
        } else {
            rowNum = h / 24 + 1;
        }

        byte[] result = new byte[newData0.length + rowNum * 8];
        byte[] topData;
        int prit = 0;
        for (i = 0; i < h; i += 24) {
            // Each earlier band used 8 header bytes plus 24 rows, so band i/24 starts here; with
            // 48-byte rows and h = 50 the bands start at 0, 1160 and 2320 and the result is 3480
            // bytes.
            prit = i / 24 * 8 + i * zeroCountW;
            // GS v 0 header with m = 0, then the row width in bytes, low byte first, and a height
            // of 0x18 = 24 dots.
            topData = new byte[]{0x1D, 0x76, 0x30, 0x00, (byte) (zeroCountW & 0xff), (byte) (zeroCountW >> 8), 0x18, 0x00};
            System.arraycopy(topData, 0, result, prit, topData.length);
            // The last band reads into the zero padding, which newData0 holds because its height
            // was rounded up.
            System.arraycopy(newData0, i * zeroCountW, result, prit + topData.length, 24 * zeroCountW);//从已填入的prit+topData.length长度 起的 24行w个数据
        }

        return result;
    }


    /**
     * Uses the same scaling, thresholding and packing as getBitmapData, but returns plain rows,
     * padding rows included, each preceded by 0x1F 0x10, the width in bytes and 0x00.
     */
    public static synchronized byte[] StartBmpToPrintCode(Bitmap bMap) {
        int height = bMap.getHeight();
        Bitmap resized = ImageOperation.resizeImage(bMap, PrintService.imageWidth * 8, height);

        bMap = Bitmap.createBitmap(PrintService.imageWidth * 8, resized.getHeight(), Bitmap.Config.RGB_565);
        Canvas canvasTemp = new Canvas(bMap);
        Paint p = new Paint();
        canvasTemp.drawColor(Color.WHITE);
        canvasTemp.drawBitmap(resized, 0, 0, p);
        resized.recycle();

        if (bMap == null)
            return null;
        int w = bMap.getWidth(), h = bMap.getHeight();
        int[] allpixels = new int[w * h];
        byte[] value = new byte[w * h];

        bMap.getPixels(allpixels, 0, w, 0, 0, w, h);
        byte[] yuv = encodeYUV420SP(allpixels, w, h);
        byte data[] = new byte[w * h / 8];
        int x = 0;
        byte temp = 0;
        int index = 7;

        for (int i = 0; i < (w * h); i++) {

            temp += (byte) (yuv[i] << index);
            index--;
            if (index < 0) {
                index = 7;
            }
            if (i % 8 == 7) {
                data[x++] = temp;
                temp = 0;
            }
        }

        //不足8时，将剩余的像素放置于data中
        if (index != 7) {
            data[x] = temp;
        }
        int zeroCountW = (w) / 8;//本应是可以被8整除的
        int zeroCount = 24 - (h) % 24;


        byte[] newData0 = new byte[w * h / 8 + zeroCountW * zeroCount];
        byte[] newData = new byte[zeroCountW * zeroCount];
        System.arraycopy(data, 0, newData0, 0, data.length);
        System.arraycopy(newData, 0, newData0, data.length, newData.length);

        int rowNum = 0;
        // Each of the h + zeroCount rows takes 4 header bytes plus zeroCountW data bytes; for w =
        // 384 and h = 50 that is 72 rows of 52 bytes, 3744 bytes in all.
        byte[] result = new byte[(zeroCountW + 4) * (h + zeroCount)];
        byte[] topData;
        int prit = 0;
        rowNum = zeroCountW;

        // 每一行前加 0x1F 0x10 行宽 0x00 的行头
        for (int i = 0; i < (h + zeroCount); i++) {
            // Row i starts after i earlier rows of rowNum + 4 bytes each.
            prit = i * (rowNum) + i * 4;
            // The cast keeps only the low 8 bits of the width in bytes; with the default
            // imageWidth it is 48.
            topData = new byte[]{0x1F, 0x10, (byte) (w / 8), 0x00};

            System.arraycopy(topData, 0, result, prit, topData.length);
            System.arraycopy(newData0, i * rowNum, result, prit + topData.length, rowNum);
        }

        return result;
    }

    /**
     * Returns one byte per pixel, row by row, holding 1 for a dark pixel and 0 for a light one;
     * rgba needs at least width * height entries, and its alpha bits are ignored.
     */
    public static synchronized byte[] encodeYUV420SP(int[] rgba, int width, int height) {

        final int frameSize = width * height;

        int[] U = new int[frameSize];
        int[] V = new int[frameSize];
        int r, g, b, y;
        int index = 0;
        byte[] yuv = new byte[frameSize];
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                r = (rgba[index] & 0xff0000) >> 16;
                g = (rgba[index] & 0xff00) >> 8;
                b = rgba[index] & 0xff;


                //Y分量，系数依次作用于 红、绿、蓝 三个通道
                y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;

                y = y < 0 ? 0 : y > 255 ? 255 : y;
                // 亮度按有符号字节判断：1..127 记为 1（打印点），其余记为 0
                yuv[index] = (byte) ((byte) y > 0 ? 1 : 0);
                index++;
            }
        }
        return yuv;
    }

    /**
     * Returns a new bitmap no wider than w: 768x1000 with w = 384 is scaled by 0.5 to 384x500. A
     * picture narrower than w but taller than h is scaled by h / height, and any other is copied
     * at its own size onto white RGB_565. The callers here pass the picture's own height as h.
     */
    public static synchronized Bitmap resizeImage(Bitmap bitmap, int w, int h) { //等比例缩放

        Bitmap BitmapOrg = bitmap;
        int width = BitmapOrg.getWidth();
        int height = BitmapOrg.getHeight();
        int newWidth = w;
        int newHeight = h;

        float scaleWidth = 0;
        float scaleHeight = 0;
        Bitmap resizedBitmap;
        if (width > w) {
            scaleWidth = ((float) newWidth) / width;
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleWidth);
            // The same factor is used on both axes, so the aspect ratio is kept, and the source is
            // filtered while scaling.
            resizedBitmap = Bitmap.createBitmap(BitmapOrg, 0, 0, width, height, matrix, true);
        } else if ((height > h) && (width < w)) {
            scaleHeight = ((float) newHeight) / height;
            Matrix matrix = new Matrix();
            matrix.postScale(scaleHeight, scaleHeight);
            resizedBitmap = Bitmap.createBitmap(BitmapOrg, 0, 0, width, height, matrix, true);
        } else {
            resizedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            Canvas canvasTemp = new Canvas(resizedBitmap);
            Paint p = new Paint();
            canvasTemp.drawColor(Color.WHITE);
            canvasTemp.drawBitmap(bitmap, 0, 0, p);
        }
        return resizedBitmap;
    }

    /**
     * Scales the picture to at most the printer width, then spreads the error to reach pure black
     * and white, using the red channel as the grey level. printGrayImage passes the new RGB_565
     * bitmap to getBitmapData, where its black pixels print.
     */
    public static synchronized Bitmap convertGreyImgByFloyd(Bitmap img) {
        int width = img.getWidth();         //获取位图的宽
        int height = img.getHeight();       //获取位图的高

        img = ImageOperation.resizeImage(img, PrintService.imageWidth * 8, height);
        width = img.getWidth();         //获取位图的宽
        height = img.getHeight();       //获取位图的高

        int[] pixels = new int[width * height]; //通过位图的大小创建像素点数组

        img.getPixels(pixels, 0, width, 0, 0, width, height);
        img.recycle();
        int[] gray = new int[pixels.length];
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                int grey = pixels[width * i + j];

                // Only the red channel is kept, so a pure green or blue pixel counts as 0 and
                // turns black.
                grey = (grey & 0x00FF0000) >> 16;
                gray[width * i + j] = grey;
            }
        }
        int e = 0;
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                int g = gray[width * i + j];
                // Pixels at 128 or above become white and carry the negative error g - 255, and
                // darker ones become black and carry g. For g = 100, integer division pushes 37
                // right, 37 down and 25 diagonally.
                if (g >= 128) {
                    pixels[width * i + j] = 0xFFFFFFFF;
                    e = g - 255;
                } else {
                    pixels[width * i + j] = 0xFF000000;
                    e = g;
                }
                // The bottom row passes only a quarter of its error to the right, and the
                // bottom-right pixel matches no branch, so its error is dropped.
                if (j < width - 1 && i < height - 1) {
                    //如果不是最右边和最底层的点，向右、下、右下扩散误差
                    gray[width * i + j + 1] += 3 * e / 8;
                    gray[width * (i + 1) + j] += 3 * e / 8;
                    gray[width * (i + 1) + j + 1] += e / 4;
                } else if (j == width - 1 && i < height - 1) {
                    //如果是最右边的点（但不是最底层），向下扩散误差
                    gray[width * (i + 1) + j] += 3 * e / 8;
                } else if (j < width - 1 && i == height - 1) {
                    //如果是最底层的点（但不是最右边），向右扩散误差
                    gray[width * i + j + 1] += e / 4;
                }
            }
        }
        Bitmap mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        mBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return mBitmap;
    }

}
