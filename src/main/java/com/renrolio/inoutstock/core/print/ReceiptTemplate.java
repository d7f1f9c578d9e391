/*
 * Mutable receipt texts with defaults; a blank header is not drawn.
 */
package com.renrolio.inoutstock.core.print;

public class ReceiptTemplate {
    public String title = "出入库单据";
    public String headerText = "";
    public String footerText = "谢谢使用";
}
