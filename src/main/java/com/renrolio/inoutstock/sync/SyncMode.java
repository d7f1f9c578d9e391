package com.renrolio.inoutstock.sync;

/**
 * Sync mode of the session, stored by name in SyncPrefs. The server's login reply names it in
 * its syncMode field.
 */
public enum SyncMode {
    OFFLINE,
    ONLINE
}
