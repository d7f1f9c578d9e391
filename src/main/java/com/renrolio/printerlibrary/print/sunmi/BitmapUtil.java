/*
 * Turns text into a barcode or QR code bitmap with ZXing. generateBitmap maps an integer code to a
 * BarcodeFormat and has MultiFormatWriter encode the text into a bit matrix of the requested size.
 * It then copies each cell into a pixel array, set cells black and clear cells white, and builds
 * an RGB_565 Bitmap from that array. Empty text and encoding failures give null.
 */
package com.renrolio.printerlibrary.print.sunmi;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

public class BitmapUtil {
    /**
     * generate the corresponding printing barcode according to the barcode parameters
     *
     * @param text      barcode data
     * @param format    barcode type
     * @param widthDIP  barcode width
     * @param heightDIP barcode height
     * @return the barcode bitmap, or null if the text is empty or encoding fails
     */
    public static Bitmap generateBitmap(String text, int format, int widthDIP, int heightDIP) {
        // This runs before any encoding, so null or empty text returns null without calling ZXing.
        if (text == null || text.equals("")) {
            return null;
        }
        BarcodeFormat barcodeFormat;
        // Codes 0 to 9 each pick a fixed format at the given size; for example, 2 gives EAN_13 and
        // 9 gives a QR code of width by height.
        switch (format) {
            case 0:
                barcodeFormat = BarcodeFormat.UPC_A;
                break;
            case 1:
                barcodeFormat = BarcodeFormat.UPC_E;
                break;
            case 2:
                barcodeFormat = BarcodeFormat.EAN_13;
                break;
            case 3:
                barcodeFormat = BarcodeFormat.EAN_8;
                break;
            case 4:
                barcodeFormat = BarcodeFormat.CODE_39;
                break;
            case 5:
                barcodeFormat = BarcodeFormat.ITF;
                break;
            case 6:
                barcodeFormat = BarcodeFormat.CODABAR;
                break;
            case 7:
                barcodeFormat = BarcodeFormat.CODE_93;
                break;
            case 8:
                barcodeFormat = BarcodeFormat.CODE_128;
                break;
            case 9:
                barcodeFormat = BarcodeFormat.QR_CODE;
                break;
            default:
                // unknown type: square QR code
                barcodeFormat = BarcodeFormat.QR_CODE;
                // Only this branch forces the height to the width, so code 12 at 300 by 100
                // becomes a 300 by 300 QR code.
                heightDIP = widthDIP;
                break;
        }

        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        try {
            Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
            hints.put(EncodeHintType.CHARACTER_SET, "");
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            BitMatrix bitMatrix = multiFormatWriter.encode(text, barcodeFormat, widthDIP, heightDIP, hints);
            // Holds one int per pixel in row-major order, so the cell at (x, y) goes to index y *
            // widthDIP + x; with width 200, cell (5, 2) lands at 405.
            int[] pixels = new int[widthDIP * heightDIP];
            for (int y = 0; y < heightDIP; y++) {
                for (int x = 0; x < widthDIP; x++) {
                    if (bitMatrix.get(x, y)) {
                        pixels[y * widthDIP + x] = 0x00000000;//black
                    } else {
                        pixels[y * widthDIP + x] = 0xffffffff;//white
                    }
                }
            }
            // Offset 0 and stride widthDIP match the row-major layout above; RGB_565 keeps no
            // alpha, so the pixel value 0x00000000 comes out black.
            final Bitmap bitmap = Bitmap.createBitmap(pixels, 0, widthDIP, widthDIP,
                    heightDIP, Bitmap.Config.RGB_565);
            return bitmap;
        } catch (WriterException e) {
            // Both handlers print the stack trace and return null; IllegalArgumentException also
            // covers content the chosen format cannot encode.
            e.printStackTrace();
            return null;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }
}
