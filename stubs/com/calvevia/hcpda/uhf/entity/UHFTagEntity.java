// Stand-in for the UHF RFID reader SDK's com.calvevia.hcpda.uhf.entity.UHFTagEntity (vendor jar; the SDK's enums
// and VswrEntity are in src/main/java). A tag seen by an inventory; null TID when the inventory did not read TIDs.
package com.calvevia.hcpda.uhf.entity;

public class UHFTagEntity {
    private final String tidHex;

    public UHFTagEntity(String tidHex) {
        this.tidHex = tidHex;
    }

    /** 标签 TID（十六进制）。 */
    public String getTidHex() {
        return tidHex;
    }
}
