package com.renrolio.printerlibrary.print;

/**
 * ESC/POS 指令
 */
public class PrintCommand {

    /**
     * ESC a n: justification of the following lines. n is PrintInfo.ALIGN_LEFT (0),
     * ALIGN_CENTER (1) or ALIGN_RIGHT (2).
     */
    public static byte[] set_Align(int align) {
        return new byte[]{0x1B, 0x61, (byte) align};
    }
}
