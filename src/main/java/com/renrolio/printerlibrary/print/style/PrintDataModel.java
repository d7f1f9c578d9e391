/*
 * Describes one item to print: a type string, its content, and optional style, barcode and image
 * settings. Each is held in a plain field with a getter and setter, and the option and style
 * objects stay null until set.
 */
package com.renrolio.printerlibrary.print.style;

public class PrintDataModel {
    private BarCodeOption barCodeOption;
    /**
     * Starts as an empty string rather than null, so a model whose content is never set reads back
     * "".
     */
    private Object content = "";
    private ImageOption imageOption;
    private Style style;
    private String type;

    public BarCodeOption getBarCodeOption() {
        return barCodeOption;
    }

    /**
     * Declared as Object, but the only setter here accepts a String.
     */
    public Object getContent() {
        return content;
    }

    public ImageOption getImageOption() {
        return imageOption;
    }

    public Style getStyle() {
        return style;
    }

    public String getType() {
        return type;
    }

    public void setBarCodeOption(BarCodeOption barCodeOption) {
        this.barCodeOption = barCodeOption;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setImageOption(ImageOption imageOption) {
        this.imageOption = imageOption;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public void setType(String type) {
        this.type = type;
    }
}
