/*
 * Lets an owner pass one at a time, by the injected clock. enter locks the owner with
 * Long.MAX_VALUE until leave, which reopens it 700 ms later. The methods are synchronized, and
 * weak keys let entries vanish when their owners are collected.
 */
package com.renrolio.inoutstock.ui.asset;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.LongSupplier;

final class AssetScanGate {

    private final LongSupplier clock;
    private final Map<Object, Long> owners = new WeakHashMap<>();

    AssetScanGate(LongSupplier clock) {
        this.clock = clock;
    }

    synchronized boolean enter(Object owner) {
        Long releasedAt = owners.get(owner);
        // Example: leave at 1000 stores 1700, so enter fails at 1500 and passes at 1700. A second
        // enter before leave always fails.
        if (releasedAt != null && releasedAt > clock.getAsLong()) return false;
        owners.put(owner, Long.MAX_VALUE);
        return true;
    }

    // Blocks the owner for another 700 ms after it leaves.
    synchronized void leave(Object owner) {
        owners.put(owner, clock.getAsLong() + 700L);
    }
}
