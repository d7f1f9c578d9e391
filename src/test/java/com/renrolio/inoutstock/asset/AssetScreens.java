package com.renrolio.inoutstock.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.renrolio.inoutstock.AppHost;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.data.model.AssetCard;
import com.renrolio.inoutstock.data.model.AssetParty;
import com.renrolio.inoutstock.data.repo.AssetRepo;
import com.renrolio.inoutstock.sync.LocalUsageMode;
import com.renrolio.inoutstock.ui.asset.AssetDetailActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * What the asset tests do as the host and as a user: open a local asset session behind the licence gate, find the
 * views the asset screens build in code, tap rows and dialog buttons, and answer pickers.
 */
final class AssetScreens {

    private AssetScreens() {
    }

    /**
     * The licence granted (as only test code may), the local admin logged in and "asset" stored as the local usage
     * mode, as the host's first-start mode choice does.
     */
    static void localAssetSession() throws Exception {
        AppHost.grantLicence();
        AppHost.loginLocal();
        assertTrue(LocalUsageMode.confirm(AppHost.app(), LocalUsageMode.ASSET));
        assertTrue(LocalUsageMode.isAsset(AppHost.app()));
    }

    static String str(int res, Object... args) {
        return AppHost.app().getString(res, args);
    }

    /** Data a test starts from, written through the app's own repository. */
    static AssetParty party(String type, String name, long departmentId) {
        AssetParty draft = new AssetParty();
        draft.type = type;
        draft.name = name;
        draft.departmentId = departmentId;
        return AssetRepo.saveParty(AppHost.app(), draft);
    }

    static AssetCard card(String number, String name, long categoryId, long departmentId, long personId, String location) {
        AssetCard draft = new AssetCard();
        draft.assetNo = number;
        draft.name = name;
        draft.categoryId = categoryId;
        draft.departmentId = departmentId;
        draft.personId = personId;
        draft.location = location;
        draft.extJson = "";
        return AssetRepo.create(AppHost.app(), draft, personId == 0, UUID.randomUUID().toString());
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
        throw new AssertionError("no field " + str(hint));
    }

    /** The first shown text that starts with the given text, or null. */
    static TextView text(View root, String start) {
        for (TextView view : views(root, TextView.class)) {
            if (view.getText().toString().startsWith(start)) return view;
        }
        return null;
    }

    static boolean shows(Activity activity, String start) {
        return text(root(activity), start) != null;
    }

    /** Waits until the screen shows the text. */
    static TextView await(Activity activity, String start) throws InterruptedException {
        assertTrue("not shown: " + start + "\n" + AppHost.screenText(activity),
                AppHost.waitUntil(() -> shows(activity, start), 5000));
        return text(root(activity), start);
    }

    /** Taps the shown text, or the row or button holding it. */
    static void tap(View root, String start) throws InterruptedException {
        View view = text(root, start);
        assertNotNull("nothing to tap: " + start, view);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        assertTrue(view.performClick());
        AppHost.idle(0);
    }

    static void tap(Activity activity, String start) throws InterruptedException {
        tap(root(activity), start);
    }

    /** The dialog in front, once one shows (its show callbacks run, as on a device before the user can tap). */
    static AlertDialog dialog() throws InterruptedException {
        assertTrue("no dialog shown", AppHost.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 5000));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(AlertDialog dialog, int which) throws InterruptedException {
        assertTrue(dialog.getButton(which).performClick());
        AppHost.idle(0);
    }

    /**
     * The screen has opened a picker for a result: starts it as Android would, taps the row showing the text and
     * hands the picker's result back.
     */
    static void answerPicker(Activity host, Class<? extends Activity> pickerClass, String rowText) throws Exception {
        AppHost.idle(0);
        ShadowActivity.IntentForResult asked = shadowOf(host).getNextStartedActivityForResult();
        assertNotNull("no picker was opened", asked);
        assertEquals(pickerClass.getName(), asked.intent.getComponent().getClassName());
        Activity picker = AppHost.start(pickerClass, asked.intent);
        await(picker, rowText);
        tap(picker, rowText);
        assertTrue(picker.isFinishing());
        shadowOf(host).receiveResult(asked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        AppHost.idle(0);
    }

    /**
     * Starts a screen as AppHost.start does and gives its window the input focus, as Android does for the window in
     * front (the asset screens take scans only while their window has focus).
     */
    static <T extends Activity> T startFocused(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.hasWindowFocus());
        return activity;
    }

    /** The screen the app asked for next (not for a result). */
    static Intent asked(Class<? extends Activity> expected) {
        Intent intent = shadowOf(AppHost.app()).getNextStartedActivity();
        assertNotNull("no screen was opened", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Starts the screen the app asked for next, as Android would. */
    static <T extends Activity> T next(Class<T> expected) {
        return AppHost.start(expected, asked(expected));
    }

    /** Save on an asset form, confirmed: the form closes and the app opens the saved card. */
    static Intent save(Activity form) throws Exception {
        tap(form, str(R.string.asset_save));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue("not saved\n" + AppHost.screenText(form), AppHost.waitUntil(form::isFinishing, 5000));
        return asked(AssetDetailActivity.class);
    }
}
