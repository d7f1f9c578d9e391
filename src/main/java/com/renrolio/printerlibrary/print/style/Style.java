package com.renrolio.printerlibrary.print.style;

public class Style {
    /**
     * Alignment method: left (default), center or right
     */
    private String align = "left";
    //Left margin, default 0
    private int leftOffset;
    //Font size
    private int fontSize;
    //The height of the line
    private int lineSpacing;
    //Whether the font is bold: 0-not bold, 1-bold
    private int bold;
    //Whether the font is italic: 0-not, 1-italic
    private int italic;
    //Whether the font has underline: 0-not, 1-underline
    private int underline;
    //Single letter width
    private int letterWidth;
    //Type of font
    private String font;

    public String getAlign() {
        return align;
    }

    public int getBold() {
        return bold;
    }

    public String getFont() {
        return font;
    }

    public int getFontSize() {
        return fontSize;
    }

    public int getItalic() {
        return italic;
    }

    public int getLeftOffset() {
        return leftOffset;
    }

    public int getLetterWidth() {
        return letterWidth;
    }

    public int getLineSpacing() {
        return lineSpacing;
    }

    public int getUnderline() {
        return underline;
    }

    public void setAlign(String align) {
        this.align = align;
    }

    public void setBold(int bold) {
        this.bold = bold;
    }

    public void setFont(String font) {
        this.font = font;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setItalic(int italic) {
        this.italic = italic;
    }

    public void setLeftOffset(int leftOffset) {
        this.leftOffset = leftOffset;
    }

    public void setLetterWidth(int letterWidth) {
        this.letterWidth = letterWidth;
    }

    public void setLineSpacing(int lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    public void setUnderline(int underline) {
        this.underline = underline;
    }
}
