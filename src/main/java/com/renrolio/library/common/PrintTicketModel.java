/*
 * Holds four boolean flags used as print-ticket options, each with a getter and setter. Config
 * keeps one shared instance, so a flag changed through it affects every later reader. Each flag
 * starts as true until its setter clears it.
 */
package com.renrolio.library.common;

//参数配置项
public class PrintTicketModel {
    private boolean copyrightInfo = true;//版权声明
    private boolean customerName = true;
    private boolean proNo = true;
    private boolean pruPrice = true;

    public boolean isCopyrightInfo() {
        return copyrightInfo;
    }

    public boolean isCustomerName() {
        return customerName;
    }

    public boolean isProNo() {
        return proNo;
    }

    public boolean isPruPrice() {
        return pruPrice;
    }

    public void setCopyrightInfo(boolean copyrightInfo) {
        this.copyrightInfo = copyrightInfo;
    }

    public void setCustomerName(boolean customerName) {
        this.customerName = customerName;
    }

    public void setProNo(boolean proNo) {
        this.proNo = proNo;
    }

    public void setPruPrice(boolean pruPrice) {
        this.pruPrice = pruPrice;
    }
}
