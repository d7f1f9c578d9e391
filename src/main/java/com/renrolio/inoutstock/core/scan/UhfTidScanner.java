/*
 * Reads a single UHF tag TID when a hardware scan key is pressed in a foreground activity, and
 * posts it as an EventBus event. resume wraps the window callback in a proxy that catches scan
 * keys. On one background thread it then stops any running inventory, connects (throttled), sets
 * RF power and TID mode, and verifies the power. A key press calls read(), which starts inventory,
 * delivers the first valid TID with a sound, then stops; after three seconds without a tag it
 * shows a toast. pause schedules a disconnect, and the shared generation counter lets queued work
 * notice that it has gone stale.
 */
package com.renrolio.inoutstock.core.scan;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.sync.SyncPrefs;
import com.renrolio.inoutstock.ui.asset.AssetRegisterActivity;
import com.renrolio.library.util.MessageEvent;
import com.renrolio.library.util.SoundPoolUtil;
import com.calvevia.hcpda.uhf.UHFReader;
import com.calvevia.hcpda.uhf.entity.UHFReaderResult;
import com.calvevia.hcpda.uhf.entity.UHFTagEntity;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;

/** Foreground-only UHF TID scanner driven by the hardware scan keys. */
public final class UhfTidScanner {
    /**
     * Event carrying the normalized TID string, posted from the main thread.
     */
    public static final class TidScan extends MessageEvent {
        public TidScan(String tid) {
            super(17, tid);
        }
    }

    /**
     * Every reader call and each update of lastConnect run on this one thread, so connect,
     * configure, start and stop never overlap.
     */
    private final ScheduledExecutorService io = Executors.newSingleThreadScheduledExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A weak reference, so a paused activity is not kept alive; a null referent means no activity
     * owns the scan keys.
     */
    private WeakReference<Activity> foreground = new WeakReference<>(null);
    /**
     * connected gates key interception in ScanCallback; reading is true while an inventory is
     * running.
     */
    private volatile boolean connected, reading;
    /**
     * Bumped by each resume and pause; queued tasks and callbacks capture it and do nothing once
     * it has changed.
     */
    private volatile int generation;
    private long lastConnect;
    /**
     * Uses the same condition that ScanCallback checks before consuming a key.
     */
    public boolean ownsHardwareScan() {
        return connected && foreground.get() != null;
    }

    /**
     * Asset registration and the issue, return and transfer scenarios get low power, which power()
     * maps to 15 rather than 33.
     */
    public static boolean lowPower(boolean assetCapture, String scenario) {
        return assetCapture || "issue".equals(scenario) || "return".equals(scenario)
                || "transfer".equals(scenario);
    }

    /**
     * Returns without taking the keys when logged out, when outside the ui package, or when the
     * simple name matches, e.g. "LoginActivity" matches ".*Login.*".
     */
    public void resume(Activity activity) {
        if (!SyncPrefs.isLoggedIn(activity)
                || !activity.getClass().getName().startsWith("com.renrolio.inoutstock.ui.")
                || activity.getClass().getSimpleName()
                .matches(".*(Settings|Config|Auth|Login|Splash).*")) {
            return;
        }
        foreground = new WeakReference<>(activity);
        int token = ++generation;
        Window.Callback original = activity.getWindow().getCallback();
        // isProxyClass is checked first because getInvocationHandler rejects non-proxy objects;
        // skipping an existing ScanCallback keeps repeated resumes from stacking proxies.
        if (!Proxy.isProxyClass(original.getClass()) || !(Proxy.getInvocationHandler(original) instanceof ScanCallback)) {
            activity.getWindow().setCallback((Window.Callback) Proxy.newProxyInstance(
                    Window.Callback.class.getClassLoader(),
                    new Class[]{Window.Callback.class},
                    new ScanCallback(original)));
        }
        // When the extra is absent the scenario is null, so only AssetRegisterActivity gets low
        // power.
        String scenario = activity.getIntent().getStringExtra("action");
        int power = power(lowPower(activity instanceof AssetRegisterActivity, scenario));
        io.execute(() -> {
            try {
                // Any inventory still running is stopped before the reader is reconfigured.
                stop();
                if (!connected) {
                    long now = SystemClock.elapsedRealtime();
                    // Throttle reconnect attempts to one every 30 seconds.
                    if (lastConnect != 0 && now - lastConnect < 30000) {
                        return;
                    }
                    lastConnect = now;
                    // lastConnect is 0 at first or after a pause disconnect, so that attempt
                    // always runs; after a failed attempt, resumes within 30 seconds return with
                    // connected still false.
                    connected = ok(UHFReader.getInstance().connect());
                }
                if (connected) {
                    // If either setting fails, the reader is disconnected so that keys are not
                    // captured by a half-configured reader.
                    if (!ok(UHFReader.getInstance().setPower(power))
                            || !ok(UHFReader.getInstance().setInventoryTid(true))) {
                        connected = false;
                        UHFReader.getInstance().disConnect();
                        return;
                    }

                    // Read the power back to verify the reader really applied it.
                    UHFReaderResult<Integer> actual = UHFReader.getInstance().getPower();
                    // The null check comes before the unboxing comparison; e.g. a request of 33
                    // read back as 30 disconnects.
                    if (!ok(actual) || actual.getData() == null || actual.getData() != power) {
                        connected = false;
                        UHFReader.getInstance().disConnect();
                        Log.w("UhfTid", "RF power verification failed");
                        return;
                    }
                    Log.i("UhfTid", "RF power configured: " + power + " dBm");
                }
            } catch (Throwable e) {
                // Any failure, including a missing reader, leaves connected false, so scan keys
                // pass to the window unchanged.
                connected = false;
                Log.w("UhfTid", "UHF initialization unavailable", e);
            }
        });
    }

    public void pause(Activity activity) {
        // Ignores a late pause from an older activity after a newer one has resumed.
        if (foreground.get() != activity) {
            return;
        }
        foreground.clear();
        int token = ++generation;
        io.execute(this::stop);
        // The one-second delay lets a quick switch between activities keep the connection, because
        // the next resume bumps generation and cancels this disconnect.
        io.schedule(() -> {
            if (token == generation && foreground.get() == null && connected) {
                try {
                    UHFReader.getInstance().disConnect();
                } catch (Throwable e) {
                    Log.w("UhfTid", "Disconnect failed", e);
                } finally {
                    connected = false;
                    // Reset so the next resume connects at once instead of being throttled.
                    lastConnect = 0;
                }
            }
        }, 1, TimeUnit.SECONDS);
    }

    private boolean ok(UHFReaderResult<?> r) {
        // A result code of 0 is success; a null result counts as failure.
        return r != null && r.getResultCode() == 0;
    }

    private void stop() {
        // reading is cleared even when stopInventory throws, so a later read can still start.
        if (reading) {
            try {
                UHFReader.getInstance().stopInventory();
            } catch (Throwable e) {
                Log.w("UhfTid", "Stop failed", e);
            }
            reading = false;
        }
    }

    private void read() {
        Activity activity = foreground.get();
        // A quick check on the main thread; both conditions are checked again on the io thread,
        // where they can have changed.
        if (activity == null || reading) {
            return;
        }
        // Captured without incrementing, so a resume or pause before the task runs cancels this
        // read.
        int token = generation;
        WeakReference<Activity> target = new WeakReference<>(activity);
        io.execute(() -> {
            if (token != generation || reading) {
                return;
            }
            try {
                reading = true;
                // Makes exactly one outcome win per read: the first valid tag or the three-second
                // timeout.
                AtomicBoolean delivered = new AtomicBoolean();
                UHFReader.getInstance().setOnInventoryDataListener(tags -> {
                    if (token != generation || !reading || tags == null) {
                        return;
                    }
                    for (UHFTagEntity tag : tags) {
                        String tid = tag.getTidHex();
                        if (tid == null) {
                            continue;
                        }
                        String normalized = tid.replaceAll("\\s+", "").toUpperCase(Locale.ROOT);
                        // E.g. "e200 1234 5678 9abc" becomes "E200123456789ABC", 16 hex digits,
                        // and is accepted; 7 digits fail the regex and 9 digits fail the
                        // even-length check.
                        if (!normalized.matches("[0-9A-F]{8,}") || normalized.length() % 2 != 0) {
                            continue;
                        }
                        if (delivered.compareAndSet(false, true)) {
                            main.post(() -> {
                                Activity current = target.get();
                                // Drops the result if a resume or pause came in between, or if the
                                // activity is finishing or has lost focus; a sound failure does
                                // not stop the event.
                                if (token == generation && current != null
                                        && !current.isFinishing() && current.hasWindowFocus()) {
                                    try {
                                        SoundPoolUtil.getInstance(
                                                current.getApplicationContext())
                                                .playRinging(R.raw.uhf_dingdj5);
                                    } catch (RuntimeException e) {
                                        Log.w("UhfTid", "Scan sound unavailable", e);
                                    }
                                    EventBus.getDefault().post(new TidScan(normalized));
                                }
                            });
                            io.execute(() -> {
                                if (token == generation) {
                                    stop();
                                }
                            });
                        }
                        // The first valid tag ends handling of this batch whether or not it won
                        // delivered.
                        return;
                    }
                });
                // The listener is set before starting so early tags are not lost; a failed start
                // resets reading and shows the failure toast.
                if (!ok(UHFReader.getInstance().startInventory())) {
                    stop();
                    feedback(target, R.string.uhf_read_failed);
                    return;
                }
                io.schedule(() -> {
                    // Fires only if no tag was delivered first; a delivered tag already set the
                    // flag, so this does nothing.
                    if (token == generation && delivered.compareAndSet(false, true)) {
                        stop();
                        feedback(target, R.string.uhf_no_tid);
                    }
                }, 3, TimeUnit.SECONDS);
            } catch (Throwable e) {
                stop();
                Log.w("UhfTid", "Inventory failed", e);
                feedback(target, R.string.uhf_read_failed);
            }
        });
    }

    /**
     * The toast is dropped if the activity is gone or unfocused.
     */
    private void feedback(WeakReference<Activity> target, int text) {
        main.post(() -> {
            Activity a = target.get();
            if (a != null && a.hasWindowFocus()) {
                Toast.makeText(a, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Values are in dBm, as the resume log line shows.
     */
    public static int power(boolean low) {
        return low ? 15 : 33;
    }

    public static boolean scanKey(int key) {
        return key == 0 || key == 11 || key == 293
                || key == 290 || key == 287
                || key == 286;
    }

    /**
     * Invocation handler behind the proxy Window.Callback; scan keys are handled here and every
     * other call goes to the wrapped callback.
     */
    private final class ScanCallback implements InvocationHandler {
        private final Window.Callback wrapped;

        ScanCallback(Window.Callback wrapped) {
            this.wrapped = wrapped;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if ("dispatchKeyEvent".equals(method.getName()) && args != null
                    && args.length == 1 && args[0] instanceof KeyEvent) {
                KeyEvent event = (KeyEvent) args[0];
                if (connected && foreground.get() != null && scanKey(event.getKeyCode())) {
                    // Scan keys are consumed on both down and up; holding a key gives one read,
                    // because repeats are ignored.
                    if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                        read();
                    }
                    return true;
                }
            }
            try {
                return method.invoke(wrapped, args);
            } catch (InvocationTargetException e) {
                // Unwraps the reflection wrapper so the wrapped callback's own exception reaches
                // the caller unchanged.
                throw e.getCause();
            }
        }
    }
}
