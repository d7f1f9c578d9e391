/*
 * Holds the settings for drawing one barcode: its width, its height, whether its text is shown and
 * which format to use, each read and written through a plain getter and setter.
 */
package com.renrolio.printerlibrary.print.style;

import com.google.zxing.BarcodeFormat;

public class BarCodeOption {
    /**
     * Width and height start at 0 until a setter is called.
     */
    private int width;
    private int height;
    //Whether the text of barcode is displayed: 0-no 1-yes; default 1
    private int showText = 1;
    //Barcode type, a BarcodeFormat name; default CODE_128
    private String barCodeType = BarcodeFormat.CODE_128.name();

    public String getBarCodeType() {
        return barCodeType;
    }

    public int getHeight() {
        return height;
    }

    public int getShowText() {
        return showText;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Stores the string as given, with no check against the BarcodeFormat names.
     */
    public void setBarCodeType(String barCodeType) {
        this.barCodeType = barCodeType;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setShowText(int showText) {
        this.showText = showText;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
