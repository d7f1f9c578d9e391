package com.renrolio.inoutstock.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renrolio.inoutstock.AppHost;

import org.robolectric.shadows.ShadowActivity;

/** What the stock tests do on screens: tap list rows and answer pickers the way the picked screen does. */
final class StockScreens {

    private StockScreens() {
    }

    /** Forgets the screens asked for so far (login and start-up leave some behind). */
    static void forgetStartedScreens() {
        while (shadowOf(AppHost.app()).getNextStartedActivity() != null) {
            // dropped
        }
    }

    /** The texts of a view and its children. */
    static String text(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText() != null) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Waits for a list row showing the text and returns it (the list is laid out on a phone-sized screen). */
    static View row(RecyclerView list, String rowText) throws InterruptedException {
        View[] found = new View[1];
        AppHost.waitUntil(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 1600);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (text(list.getChildAt(i)).contains(rowText)) {
                    found[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        }, 10_000L);
        assertNotNull("no row with " + rowText, found[0]);
        return found[0];
    }

    /** Taps the row showing the text and returns the screen in front afterwards. */
    static Activity tapRow(Activity screen, RecyclerView list, String rowText) throws Exception {
        forgetStartedScreens();
        row(list, rowText).performClick();
        return AppHost.follow(screen, 300L);
    }

    /**
     * The caller has just opened a picker for a result: starts the picker as Android would, taps the row showing
     * the text and hands the picker's result back to the caller.
     */
    static void pick(Activity caller, int listId, String rowText) throws Exception {
        AppHost.idle(0);
        ShadowActivity.IntentForResult asked = shadowOf(caller).getNextStartedActivityForResult();
        assertNotNull("no picker opened", asked);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(asked.intent.getComponent().getClassName());
        Activity picker = AppHost.start(cls, asked.intent);
        row(picker.findViewById(listId), rowText).performClick();
        AppHost.idle(0);
        assertTrue(cls.getSimpleName() + " did not close", picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        shadowOf(caller).receiveResult(asked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        AppHost.idle(0);
    }
}
