package com.renrolio.inoutstock.cloudasset;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.renrolio.inoutstock.AppHost;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.ui.asset.AssetRegisterActivity;
import com.renrolio.inoutstock.sync.DeviceBindingManager;
import com.renrolio.inoutstock.sync.SyncPrefs;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import wmsstub.WmsStubServer;

/**
 * What the online asset tests do as the host and as a user: open an online asset session against the WMS stand-in
 * behind the licence gate, find the views the asset screens build in code, tap them and answer dialogs.
 */
final class CloudAssetScreens {

    static final String USER = "admin";
    static final String PASSWORD = "123456";

    private CloudAssetScreens() {
    }

    /**
     * A stand-in server whose enterprise runs in asset mode; the licence granted (as only test code may), the admin
     * logged in online, and the device profile fetched as the host does after login (DeviceBindingManager.refresh,
     * which stores the enterprise's business mode for the session).
     */
    static WmsStubServer onlineAssetSession() throws Exception {
        WmsStubServer server = WmsStubServer.start(0);
        server.addUser(USER, PASSWORD, "admin");
        server.setBusinessMode("asset");
        AppHost.grantLicence();
        assertTrue(AppHost.loginOnline(server.baseUrl(), USER, PASSWORD));
        DeviceBindingManager.refresh(AppHost.app());
        assertTrue(SyncPrefs.isOnlineAssetSession(AppHost.app()));
        return server;
    }

    static String str(int res, Object... args) {
        return AppHost.app().getString(res, args);
    }

    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(root, type, out);
        return out;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), type, out);
        }
    }

    static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The input under the floating hint. */
    static EditText field(View root, int hint) {
        for (TextInputLayout layout : views(root, TextInputLayout.class)) {
            if (layout.getHint() != null && str(hint).contentEquals(layout.getHint())) return layout.getEditText();
        }
        for (EditText edit : views(root, EditText.class)) {
            if (edit.getHint() != null && str(hint).contentEquals(edit.getHint())) return edit;
        }
        throw new AssertionError("no field " + str(hint));
    }

    /** The first shown text that starts with the given text (or has a line that does), or null. */
    static TextView text(View root, String start) {
        for (TextView view : views(root, TextView.class)) {
            if (view.getText().toString().startsWith(start)) return view;
        }
        for (TextView view : views(root, TextView.class)) {
            if (view.getText().toString().contains("\n" + start)) return view;
        }
        return null;
    }

    static boolean shows(Activity activity, String start) {
        return text(root(activity), start) != null;
    }

    /** Waits until the screen shows the text. */
    static TextView await(Activity activity, String start) throws InterruptedException {
        assertTrue("not shown: " + start + "\n" + AppHost.screenText(activity),
                AppHost.waitUntil(() -> shows(activity, start), 8000));
        return text(root(activity), start);
    }

    /** Taps the shown text, or the row or button holding it. */
    static void tap(Activity activity, String start) throws InterruptedException {
        // As a user waits for the screen to finish loading.
        AppHost.waitUntil(() -> !shows(activity, str(R.string.ac_loading)), 8000);
        View view = text(root(activity), start);
        assertNotNull("nothing to tap: " + start + "\n" + AppHost.screenText(activity), view);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        assertTrue(view.performClick());
        AppHost.idle(0);
    }

    /** Taps the shown text in the dialog in front, or the row or button holding it. */
    static void tapInDialog(String start) throws InterruptedException {
        View root = dialog().getWindow().getDecorView();
        assertTrue("not shown in the dialog: " + start, AppHost.waitUntil(() -> text(root, start) != null, 8000));
        View view = text(root, start);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        assertTrue(view.performClick());
        AppHost.idle(0);
    }

    /** The dialog in front, once one shows. */
    static AlertDialog dialog() throws InterruptedException {
        assertTrue("no dialog shown", AppHost.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 8000));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(AlertDialog dialog, int which) throws InterruptedException {
        assertTrue(dialog.getButton(which).performClick());
        AppHost.idle(0);
    }

    /**
     * Sends the request filled in on the requests screen, then submits and executes the document it became,
     * as the user does, seeing it draft, ready and posted.
     */
    static void requestSubmittedAndExecuted(Activity requests) throws InterruptedException {
        String status = str(R.string.ac_status);
        int[][] steps = {{R.string.ac_submit, R.string.ac_draft}, {R.string.ac_submit, R.string.ac_ready},
                {R.string.ac_execute, R.string.ac_posted}};
        for (int[] step : steps) {
            tap(requests, str(step[0]));
            press(dialog(), DialogInterface.BUTTON_POSITIVE);
            await(requests, str(R.string.ac_select, status, str(step[1])));
        }
    }

    /** An asset a test starts from, received into stock by the user on the app's register screen (POST cards). */
    static void seed(String number, String name) throws Exception {
        AssetRegisterActivity register = AppHost.start(AssetRegisterActivity.class,
                new Intent(AppHost.app(), AssetRegisterActivity.class).putExtra("receipt", true));
        await(register, str(R.string.asset_identity_section));
        field(root(register), R.string.asset_number).setText(number);
        field(root(register), R.string.asset_name).setText(name);
        tap(register, str(R.string.asset_save));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue("not saved\n" + AppHost.screenText(register), AppHost.waitUntil(register::isFinishing, 8000));
    }
}
