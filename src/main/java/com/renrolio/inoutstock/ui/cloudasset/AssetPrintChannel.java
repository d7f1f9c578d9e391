/*
 * Sends one printer job at a time on a daemon worker thread, guarded by a single process-wide
 * flag. send first claims the flag, then has the caller persist its claim, then starts the worker
 * and waits up to the timeout. The worker releases the flag when the send ends, and send releases
 * it itself when persisting or starting the worker throws. The returned string reports what the
 * caller observed, not whether labels printed.
 */
package com.renrolio.inoutstock.ui.cloudasset;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs one printer send at a time on a worker thread.  A timed-out worker may still hold the
 * printer, so the channel stays active until the worker finishes.
 */
public final class AssetPrintChannel {
    /**
     * Shared by every send. It stays true from a successful claim until the worker finishes, which
     * can be long after send has returned on timeout.
     */
    private static final AtomicBoolean ACTIVE = new AtomicBoolean();

    private AssetPrintChannel() {}

    static boolean isActive() { return ACTIVE.get(); }

    /** Persists the claim before dispatch; SDK completion is never treated as a receipt. */
    public static String send(Claim claim, Send send, long timeoutMillis) throws Exception {
        // A second send while the flag is set fails before anything is persisted.
        if (!ACTIVE.compareAndSet(false, true)) {
            throw new IllegalStateException("Previous printer channel is still active; no labels were resent");
        }
        try {
            claim.persist();
        } catch (Exception error) {
            // Nothing was dispatched, so the flag is released before rethrowing.
            ACTIVE.set(false);
            throw error;
        }

        CountDownLatch done = new CountDownLatch(1);
        AtomicBoolean cancelled = new AtomicBoolean();
        AtomicReference<String> result =
                new AtomicReference<>("returned_without_transport_receipt");
        Thread worker = new Thread(() -> {
            try {
                send.run(cancelled);
            } catch (Exception error) {
                result.set("vendor_error:" + error.getClass().getSimpleName());
            } finally {
                // Once started, only the worker clears the flag, so a timed-out or cancelled job
                // still blocks new sends until it actually ends.
                ACTIVE.set(false);
                done.countDown();
            }
        }, "cloud-asset-print-channel");
        worker.setDaemon(true);
        try {
            worker.start();
        } catch (RuntimeException error) {
            ACTIVE.set(false);
            throw error;
        }

        boolean completed;
        try {
            completed = done.await(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException error) {
            // The send learns of cancellation only by checking the flag it was given; the worker
            // is not stopped here.
            cancelled.set(true);
            Thread.currentThread().interrupt();
            throw error;
        }
        if (!completed) {
            cancelled.set(true);
            // The caller gets transport_timeout while the worker may still be running.
            return "transport_timeout";
        }
        return result.get();
    }

    public interface Claim {
        void persist() throws Exception;
    }

    public interface Send {
        void run(AtomicBoolean cancelled) throws Exception;
    }
}
