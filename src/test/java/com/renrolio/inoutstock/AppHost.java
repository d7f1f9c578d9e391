package com.renrolio.inoutstock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.renrolio.inoutstock.auth.LicenseManager;
import com.renrolio.inoutstock.sync.LocalAdminPrefs;
import com.renrolio.inoutstock.sync.SyncPrefs;
import com.renrolio.inoutstock.ui.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The host's part for the tests and the start command: starts screens as Android would and reads them. */
public final class AppHost {

    private AppHost() {
    }

    public static App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    /** Waits for App's start-up licence check (it is refused here) and then, as test code alone may, grants it. */
    public static void grantLicence() throws Exception {
        LicenseManager license = LicenseManager.get(app());
        awaitLicenceCheck();
        Field authorized = LicenseManager.class.getDeclaredField("sessionAuthorized");
        authorized.setAccessible(true);
        authorized.set(license, true);
        app().getSharedPreferences("device_auth_state", 0).edit().clear().commit();
    }

    /** A local standalone session of the local admin (created on first use, as LoginActivity does). */
    public static void loginLocal() {
        if (!LocalAdminPrefs.isConfigured(app())) {
            LocalAdminPrefs.create(app(), "admin", "admin123");
        }
        SyncPrefs.activateLocalStandaloneSession(app(), "admin");
    }

    /** Logs in through LoginActivity against a WMS server (e.g. the stand-in) as a user would; true when a session exists. */
    public static boolean loginOnline(String baseUrl, String user, String password) throws InterruptedException {
        SyncPrefs.setBaseUrl(app(), baseUrl);
        LoginActivity login = start(LoginActivity.class);
        ((EditText) login.findViewById(R.id.et_user)).setText(user);
        ((EditText) login.findViewById(R.id.et_pwd)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return waitUntil(() -> SyncPrefs.hasValidRemoteSession(app()), 10_000L);
    }

    public static void awaitLicenceCheck() throws InterruptedException {
        LicenseManager license = LicenseManager.get(app());
        long end = System.currentTimeMillis() + 20_000L;
        while (!license.isStartupVerificationComplete() && System.currentTimeMillis() < end) {
            idle(50);
        }
    }

    public static void idle(long sleepMs) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        if (sleepMs > 0) {
            Thread.sleep(sleepMs);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the main looper (and lets the app's worker threads run) until the condition holds; false on timeout. */
    public static boolean waitUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    public static <T extends Activity> T start(Class<T> cls) {
        return start(cls, new Intent(app(), cls));
    }

    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Starts each activity the app asks for, as Android would, until none is asked for within the wait. */
    @SuppressWarnings("unchecked")
    public static Activity follow(Activity front, long waitMs) throws Exception {
        long end = System.currentTimeMillis() + waitMs;
        while (System.currentTimeMillis() < end) {
            idle(50);
            Intent next = shadowOf(app()).getNextStartedActivity();
            if (next == null || next.getComponent() == null) {
                continue;
            }
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            front = start(cls, next);
            end = System.currentTimeMillis() + waitMs;
        }
        return front;
    }

    /** Title and the visible texts of a screen, one per line. */
    public static String screenText(Activity activity) {
        List<String> lines = new ArrayList<>();
        lines.add("[" + activity.getClass().getSimpleName() + "] " + activity.getTitle());
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            CharSequence title = ((AppCompatActivity) activity).getSupportActionBar().getTitle();
            if (title != null) lines.set(0, "[" + activity.getClass().getSimpleName() + "] " + title);
        }
        collect(activity.getWindow().getDecorView(), lines);
        return String.join("\n", lines);
    }

    private static void collect(View view, List<String> lines) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            CharSequence text = tv.getText();
            if ((text == null || text.length() == 0) && tv instanceof EditText && tv.getHint() != null) {
                text = "(" + tv.getHint() + ")";
            }
            if (text != null && text.length() > 0) lines.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), lines);
        }
    }

    /** Draws the screen into a PNG file; returns null when the host can't draw. */
    public static File screenshot(Activity activity, File file) {
        try {
            View root = activity.getWindow().getDecorView();
            int w = root.getWidth() > 0 ? root.getWidth() : 480;
            int h = root.getHeight() > 0 ? root.getHeight() : 800;
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            return file;
        } catch (Throwable t) {
            return null;
        }
    }
}
