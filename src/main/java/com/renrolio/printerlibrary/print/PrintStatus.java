/*
 * Connection states that a Printer reports through getStatus; both vendor drivers shown always
 * report CONNECTED.
 */
package com.renrolio.printerlibrary.print;

public enum PrintStatus {

    UNAVAILABLE,
    CONNECTING,
    CONNECTED,
    DISCONNECTED;
}
