/*
 * Crops the white margins off a bitmap. The picture is first turned to grey pixel by pixel. Four
 * scans then count the fully white rows and columns coming in from the top, left, right and bottom
 * edges. Finally the grey pixels inside those margins are copied into a new ARGB_8888 bitmap.
 */
package com.renrolio.qs5501printersdk;

import android.graphics.Bitmap;
import android.graphics.Color;

public class BitmapDeleteNoUseSpaceUtil {
    //将图像变为灰度图像
    private static Bitmap getGrayImg(int W, int H, int[] mPiex) {
        int i, j, r, g, b, gray;
        for (i = 0; i < H; i++) {
            for (j = 0; j < W; j++) {
                int grey = mPiex[W * i + j];
                //分离三原色
                r = ((grey & 0x00ff0000) >> 16);
                g = ((grey & 0x0000ff00) >> 8);
                b = ((grey & 0x000000ff));
                // Weighted luminance, cut down to an int. For example, r=200, g=100, b=50 gives
                // 60+59+5.5=124.5, which becomes 124.
                gray = (int) (((float) r) * 0.3 + ((float) g) * 0.59 + ((float) b) * 0.11);
                //转化成灰度像素
                grey = ((255 << 24) | (gray << 16) | (gray << 8) | gray);//不进行四舍五入
                mPiex[W * i + j] = grey;
            }
        }
        //新建图片：
        Bitmap newBmp = Bitmap.createBitmap(W, H, Bitmap.Config.RGB_565);
        //设置图片数据
        newBmp.setPixels(mPiex, 0, W, 0, 0, W, H);
        return newBmp;
    }

    /**
     * 如果有白色区域将除开白色区域的截取出来
     */
    public static Bitmap deleteNoUseWhiteSpace(Bitmap bitmap) {
        int[] mPiex = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(mPiex, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        //将像素转换为灰色色彩
        Bitmap grayImg = getGrayImg(bitmap.getWidth(), bitmap.getHeight(), mPiex);

        // Each counter holds how many fully white lines sit at that edge before the first line
        // holding any non-white pixel.
        int topNoMM = 0;
        int leftNoMM = 0;
        int rightNoMM = 0;
        int bottomNoMM = 0;
        /**
         * 上
         */
        label:
        for (int i = 0; i < grayImg.getHeight(); i++) {
            for (int j = 0; j < grayImg.getWidth(); j++) {
                int pixel = grayImg.getPixel(j, i);
                // This is an exact match with opaque white, so a near-white grey stops the scan
                // and is kept in the image.
                if (pixel != Color.WHITE) {
                    break label;
                }
            }
            topNoMM++;
        }
        /**
         * 左
         */
        label:
        for (int i = 0; i < grayImg.getWidth(); i++) {
            for (int j = 0; j < grayImg.getHeight(); j++) {
                int pixel = grayImg.getPixel(i, j);
                if (pixel != Color.WHITE) {
                    break label;
                }
            }
            leftNoMM++;
        }
        /**
         * 右
         */
        label:
        for (int i = grayImg.getWidth() - 1; i >= 0; i--) {
            for (int j = 0; j < grayImg.getHeight(); j++) {
                int pixel = grayImg.getPixel(i, j);
                if (pixel != Color.WHITE) {
                    break label;
                }
            }
            rightNoMM++;
        }
        /**
         * 下
         */
        label:
        for (int i = grayImg.getHeight() - 1; i >= 0; i--) {
            for (int j = 0; j < grayImg.getWidth(); j++) {
                int pixel = grayImg.getPixel(j, i);
                if (pixel != Color.WHITE) {
                    break label;
                }
            }
            bottomNoMM++;
        }
        // For a 100x50 image whose content spans rows 10..39 and columns 5..94, this gives top=10
        // and bottom=10, so height=30; left=5 and right=5, so width=90. The image needs at least
        // one non-white pixel, or the margins overlap and these sizes go negative.
        int height = grayImg.getHeight() - bottomNoMM - topNoMM;
        int width = grayImg.getWidth() - leftNoMM - rightNoMM;
        int[] mPiex2 = new int[width * height];
        int index = 0;
        // Copies row by row, so index follows the row-major order that createBitmap expects for a
        // stride equal to width.
        for (int i = topNoMM; i < topNoMM + height; i++) {
            for (int j = leftNoMM; j < leftNoMM + width; j++) {
                int pixel = grayImg.getPixel(j, i);
                mPiex2[index] = pixel;
                index++;
            }
        }
        return Bitmap.createBitmap(mPiex2, width, height, Bitmap.Config.ARGB_8888);
    }


}
