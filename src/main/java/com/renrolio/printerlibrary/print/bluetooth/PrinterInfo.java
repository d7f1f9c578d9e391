/*
 * Holds four printer status flags that PrintService's handler fills in from decoded replies, and
 * that callers read through getters. Each starts at 1, so until the first reply is decoded the
 * printer reads as in error and out of paper.
 */
package com.renrolio.printerlibrary.print.bluetooth;

public class PrinterInfo {
    private int state = 1; // 错误状态 0-正常;1-错误
    private int paper = 1;//缺纸状态 1-缺纸;0-有纸
    private int voltage = 1; //电压状态
    private int temperature = 1; //温度状态


    public PrinterInfo() {

    }

    public int getPaper() {
        return paper;
    }

    public int getState() {
        return state;
    }

    public int getTemperature() {
        return temperature;
    }

    public int getVoltage() {
        return voltage;
    }

    public void setPaper(int paper) {
        this.paper = paper;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public void setVoltage(int voltage) {
        this.voltage = voltage;
    }

}
