package com.renrolio.inoutstock.core.backup;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Process-wide gate between business data work and local backup maintenance.
 *
 * <p>Repositories hold an {@link #operation()} lease around each read or write of the business
 * data. {@link LocalBackupService} takes the exclusive barrier through {@link #get()}: entering
 * it refuses new leases and waits for the running ones to close, so files are never copied or
 * replaced under an open transaction. After a restore or reset has started, every later lease is
 * refused until the process restarts.</p>
 */
public final class BusinessMaintenance implements LocalBackupService.MaintenanceCoordinator {

    /** How long entering maintenance waits for running operations before giving up. */
    private static final long DRAIN_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(30);
    private static final Object LOCK = new Object();
    private static final BusinessMaintenance INSTANCE = new BusinessMaintenance();
    private static int operations;
    private static boolean maintenance;
    private static boolean restartRequired;

    private BusinessMaintenance() {
    }

    /** The coordinator to pass to LocalBackupService. */
    public static BusinessMaintenance get() {
        return INSTANCE;
    }

    /**
     * Opens a shared lease; close it when the work is done. Refused while maintenance runs or
     * after data was replaced. Leases do not wait: a nested lease taken once maintenance has
     * started is refused too, so the drain never deadlocks.
     */
    public static AutoCloseable operation() throws Exception {
        synchronized (LOCK) {
            if (restartRequired) throw new IllegalStateException("Local data was replaced; restart the application");
            if (maintenance) throw new IllegalStateException("Local data maintenance in progress");
            operations++;
        }
        AtomicBoolean open = new AtomicBoolean(true);
        return () -> {
            if (!open.getAndSet(false)) return;
            synchronized (LOCK) {
                operations--;
                LOCK.notifyAll();
            }
        };
    }

    /**
     * Blocks new leases, then waits for the running ones. Fails, and lifts the block again, when
     * they do not finish in time or the wait is interrupted. Closing the returned barrier ends
     * maintenance.
     */
    @Override
    public AutoCloseable enterAndDrain() throws Exception {
        synchronized (LOCK) {
            if (restartRequired) throw new IOException("Restart required before further maintenance");
            if (maintenance) throw new IOException("Maintenance already active");
            maintenance = true;
            boolean drained = false;
            try {
                long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(DRAIN_TIMEOUT_MS);
                while (operations > 0) {
                    long leftMs = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
                    if (leftMs <= 0) throw new IOException("Business operations still running");
                    LOCK.wait(leftMs);
                }
                drained = true;
            } finally {
                if (!drained) maintenance = false;
            }
        }
        AtomicBoolean open = new AtomicBoolean(true);
        return () -> {
            if (!open.getAndSet(false)) return;
            synchronized (LOCK) {
                maintenance = false;
            }
        };
    }

    /** Refuses every later lease in this process. */
    @Override
    public void requireProcessRestart() {
        synchronized (LOCK) {
            restartRequired = true;
        }
    }
}
