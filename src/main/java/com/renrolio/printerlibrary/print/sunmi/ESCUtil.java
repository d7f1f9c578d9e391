package com.renrolio.printerlibrary.print.sunmi;

import android.graphics.Bitmap;

import com.renrolio.printerlibrary.print.bluetooth.ImageOperation;

/**
 * ESC/POS 指令
 */
public class ESCUtil {

    /**
     * The bitmap as GS v 0 raster bands at the 384-dot print width, the same data the Bluetooth
     * ESC printers get (ImageOperation.getBitmapData).
     */
    public static byte[] printBitmap(Bitmap bitmap) {
        return ImageOperation.getBitmapData(bitmap);
    }
}
