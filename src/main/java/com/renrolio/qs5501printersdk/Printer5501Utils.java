/*
 * Turns the printer on and off through GPIO lines using CommonApi, and hands all printing work to
 * PrintUtils. init first sets up PrintUtils, then toggles GPIO 84. It then picks a model-specific
 * pin from Build.MODEL into the public field pin, and reads that line as an input. Delayed Handler
 * callbacks then drive PrintUtils.pin high and send two byte commands. closePrinter runs the same
 * steps but drives the lines low. The Handler calls need a Looper on the calling thread.
 */
package com.renrolio.qs5501printersdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.zyapi.CommonApi;

import com.qs.wiget.PrintUtils;

public class Printer5501Utils {
    /**
     * Overwritten by every init and closePrinter call with one of the values below.
     */
    public static int pin = 68;
    private static int pin_H = 68;
    private static int pin_L = 84;
    private static int pin_P = 157;

    /**
     * Shared by init, closePrinter and their delayed callbacks. closePrinter replaces it with a
     * fresh instance, so it works even without an earlier init.
     */
    static CommonApi mCommonApi;
    public static void init(Context context) {
        PrintUtils.initPrintUtils(context);
        mCommonApi = new CommonApi();

        //步骤1:设置GPIO 为输入模式
        mCommonApi.setGpioDir(84, 0);
        //步骤2:获取输入状态
        mCommonApi.getGpioIn(84);
        //步骤3:恢复原先状态
        mCommonApi.setGpioDir(84, 1);
        mCommonApi.setGpioOut(84, 1);

        // The branches are tried in order, so a model matching the first test takes pin_H even if
        // it also contains "408". Only an exact "5501" gets pin_P.
        if (Build.MODEL.contains("")
                || Build.MODEL.contains("")
                || Build.MODEL.contains("0221")
                || Build.MODEL.contains("")
                || Build.MODEL.contains("")
                || Build.MODEL.contains("")
                || Build.MODEL.contains("")
                || Build.MODEL.contains("")
        ) {
            pin = pin_H;
        } else if (Build.MODEL.contains("408")) {
            pin = 58;
        } else if (Build.MODEL.equals("5501")) {
            pin = pin_P;
        } else {
            pin = pin_L;
        }
        Log.i("Printer5501Utils","init:"+pin);
        //步骤1:设置GPIO 为输入模式
        mCommonApi.setGpioDir(pin, 0);
        //步骤2:获取输入状态
        mCommonApi.getGpioIn(pin);

        // Runs one second later on the Handler's thread. It uses PrintUtils.pin, not this class's
        // pin field, and sets it as an output driven high.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                //步骤3:恢复原先状态
                mCommonApi.setGpioDir(PrintUtils.pin, 1);
                mCommonApi.setGpioOut(PrintUtils.pin, 1);
            }
        }, 1000);

        // Runs 2.5 seconds after init, which is after the one-second power step above, so the
        // commands reach PrintUtils once the output has been set.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                PrintUtils.send(new byte[]{
                });
                PrintUtils.send(new byte[]{
                });

            }
        }, 2_500);
    }

    //关闭电源
    public static void closePrinter(){
        mCommonApi = new CommonApi();

        mCommonApi.setGpioDir(84, 1);
        //获取输入状态
        mCommonApi.getGpioIn(84);
        mCommonApi.setGpioDir(84, 0);
        mCommonApi.setGpioOut(84, 0);

        if (Build.MODEL.contains("")
                || Build.MODEL.contains("")
                || Build.MODEL.contains("0221")
                || Build.MODEL.contains("")
                || Build.MODEL.contains("")
                || Build.MODEL.contains("")
                || Build.MODEL.contains("")
                || Build.MODEL.contains("")
        ) {
            pin = pin_H;
        } else if (Build.MODEL.contains("408")) {
            pin = 58;
        } else if (Build.MODEL.equals("5501")) {
            pin = pin_P;
        } else {
            pin = pin_L;
        }
        Log.i("Printer5501Utils","closePrinter:"+pin);
        //步骤1:设置GPIO 为输入模式
        mCommonApi.setGpioDir(pin, 0);
        //步骤2:获取输入状态
        mCommonApi.getGpioIn(pin);


        // The power line is driven low only after the same one-second delay used by init.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mCommonApi.setGpioDir(PrintUtils.pin, 0);
                mCommonApi.setGpioOut(PrintUtils.pin, 0);
            }
        }, 1000);
    }

    /**
     * 打印图片
     *
     * @param mode      打印模式
     * @param bitmap    打印的图片
     * @param isTobLack 是否黑白处理
     */
    public static void printBitmap(int mode, Bitmap bitmap, boolean isTobLack) {
        // The next four methods pass their arguments straight to PrintUtils and add no logic of
        // their own.
        PrintUtils.printBitmap(mode,bitmap,isTobLack);
    }


    /**
     * 生成二维码
     *
     * @param text   二维码信息
     * @param widthPix  宽度 px
     * @param heightPix  高度 px
     */
    public static Bitmap createQRImage(String text,  int widthPix,int heightPix ) {
        return PrintUtils.createQRImage(text,widthPix,heightPix);
    }

    /**
     * 发送bytes数据
     *
     * @param bytes
     */
    public static void send(final byte[] bytes) {
        PrintUtils.send(bytes);
    }

    /**
     * 打印文本
     *
     * @param position  对应打印方式说明
     * @param size
     * @param inputStr
     */
    public static void printText(int position, int size, String inputStr,boolean isTop) {
        PrintUtils.printText(position,size,inputStr,isTop);
    }
}
