/*
 * Describes one print entry that is text, an image or raw bytes. Calling text(), image() or
 * bytes() creates a fresh inner builder, records the type, and returns that builder, whose
 * build(...) stores the content and hands back the same PrintInfo for chaining. Getters read from
 * the matching builder and throw IllegalStateException when it was never created. Calling a second
 * selector changes type but keeps the earlier builder, so getters for the earlier kind still
 * answer.
 */
package com.renrolio.printerlibrary.print;

import android.graphics.Bitmap;

import androidx.annotation.IntDef;

public class PrintInfo {
    /**
     * 打印图片
     */
    public static final int TYPE_IMAGE = 1;
    /**
     * 打印文字
     */
    public static final int TYPE_TEXT = 2;
    public static final int TYPE_BYTES = 3;
    /**
     * Stays 0 until a selector runs, and 0 is outside the Type set.
     */
    private int type;
    /**
     * Alignment is 0-based; LanchangPrinter adds one before passing it to the SDK.
     */
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_CENTER = 1;
    public static final int ALIGN_RIGHT = 2;

    @Type
    public int getType() {
        return type;
    }

    /**
     * Each is null until its selector runs; more than one can be set if several selectors are
     * called on the same object.
     */
    private ImageBuilder imageBuilder;
    private TextBuilder textBuilder;
    private ByteArrayBuilder byteArrayBuilder;
    /**
     * 获取文字大小
     */
    public int getSize() {
        // Text attributes fall back to 0 or false when the setter was skipped, but a missing text
        // builder throws.
        if (textBuilder != null) {
            return textBuilder.size;
        }
        throw new IllegalStateException("not support this attribution");
    }

    /**
     * 获取文字对齐方式
     */
    public int getAlign() {
        if (textBuilder != null) {
            return textBuilder.align;
        }
        throw new IllegalStateException("not support this attribution");
    }

    /**
     * 获取文字是否加粗
     */
    public boolean isBold() {
        if (textBuilder != null) {
            return textBuilder.bold;
        }
        throw new IllegalStateException("not support this attribution");
    }

    /**
     * 获取文字是否加下划线
     */
    public boolean isUnderLine() {
        if (textBuilder != null) {
            return textBuilder.underLine;
        }
        throw new IllegalStateException("not support this attribution");
    }

    /**
     * 获取文字一个英文字符对应的字体格式
     */
    public int getFontType() {
        if (textBuilder != null) {
            return textBuilder.fontType;
        }
        throw new IllegalStateException("not support this attribution");
    }

    /**
     * 获取要打印的bitmap
     */
    public Bitmap getBitmap() {
        // Returns null when image() was called but build was not.
        if (imageBuilder != null) {
            return imageBuilder.bitmap;
        }
        throw new IllegalStateException("not support this attribution");
    }

    /**
     * 获取要打印的字节数组
     */
    public byte[] getBytes() {
        // Byte entries carry no label flag, so islabelEnable throws for a bytes-only entry.
        if (byteArrayBuilder != null) {
            return this.byteArrayBuilder.bytes;
        }
        throw new IllegalStateException("not support this attribution");
    }

    /**
     * 获取要打印的文字
     */
    public String getText() {
        if (textBuilder != null) {
            return textBuilder.content;
        }
        throw new IllegalStateException("not support this attribution");
    }

    public boolean islabelEnable() {
        // The text builder takes precedence: after text() then image(), the type is image but the
        // label flag comes from the text settings.
        if (textBuilder != null||imageBuilder!=null) {
            return textBuilder!=null?textBuilder.labelEnable:imageBuilder.labelEnable;
        }
        throw new IllegalStateException("not support this attribution");
    }

    /**
     * 打印指定的bitmap
     */
    public ImageBuilder image() {
        // Each call replaces any earlier image builder, dropping its bitmap and label flag.
        imageBuilder = new ImageBuilder();
        this.type = TYPE_IMAGE;
        return imageBuilder;
    }

    /**
     * 打印指定的文字
     */
    public TextBuilder text() {
        textBuilder = new TextBuilder();
        this.type = TYPE_TEXT;
        return textBuilder;
    }

    /**
     * 打印指定的字节数组
     */
    public ByteArrayBuilder bytes() {
        byteArrayBuilder = new ByteArrayBuilder();
        this.type = TYPE_BYTES;
        return byteArrayBuilder;
    }

    /**
     * An inner class, so build can return the owning PrintInfo; its private constructor makes
     * text() the only way to get one.
     */
    public class TextBuilder {
        private String content;
        private int size;
        private boolean bold;
        private boolean underLine;
        private boolean labelEnable;
        private int align;
        private int fontType;

        private TextBuilder() {
        }

        /**
         * 设置字体大小
         */
        public TextBuilder size(int size) {
            this.size = size;
            return this;
        }
        public TextBuilder labelEnable(boolean labelEnable) {
            this.labelEnable = labelEnable;
            return this;
        }

        /**
         * 设置字体对齐方式
         *
         * @param align {@link #ALIGN_LEFT}, {@link #ALIGN_CENTER}, {@link #ALIGN_RIGHT}
         */
        public TextBuilder align(@Align int align) {
            // The Align annotation lets lint reject values other than the three ALIGN_ constants.
            this.align = align;
            return this;
        }

        /**
         * 文字是否加粗
         */
        public TextBuilder bold(boolean bold) {
            this.bold = bold;
            return this;
        }

        /**
         * 文字是否加下划线
         *
         * @param underLine true：加
         */
        public TextBuilder underLine(boolean underLine) {
            this.underLine = underLine;
            return this;
        }

        /**
         * 设置一个英文汉字的所占点阵
         */
        public TextBuilder fontType(int fontType) {
            this.fontType = fontType;
            return this;
        }

        /**
         * Content stays null until build is called with the text.
         */
        public PrintInfo build(String text) {
            this.content = text;
            return PrintInfo.this;
        }

    }

    public class ImageBuilder {
        private Bitmap bitmap;
        private boolean labelEnable;

        private ImageBuilder() {
        }

        public ImageBuilder labelEnable(boolean labelEnable) {
            this.labelEnable = labelEnable;
            return this;
        }

        /**
         * The bitmap is kept as given; LanchangPrinter.print recycles it after printing.
         */
        public PrintInfo build(Bitmap bitmap) {
            this.bitmap = bitmap;

            return PrintInfo.this;
        }
    }

    public class ByteArrayBuilder {
        private byte[] bytes;

        private ByteArrayBuilder() {
        }

        /**
         * Keeps the caller's array itself, so later changes to it show up in getBytes.
         */
        public PrintInfo build(byte[] bytes) {
            this.bytes = bytes;
            return PrintInfo.this;
        }
    }

    /**
     * Lets lint check getType against the three TYPE_ constants.
     */
    @IntDef(value = {TYPE_IMAGE, TYPE_BYTES, TYPE_TEXT})
    @interface Type {

    }

    @IntDef(value = {ALIGN_CENTER, ALIGN_LEFT, ALIGN_RIGHT})
    @interface Align {

    }
}
