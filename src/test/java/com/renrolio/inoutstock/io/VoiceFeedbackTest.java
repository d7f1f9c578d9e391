/*
 * Checks spoken feedback by counting what Robolectric's TextToSpeech shadow records while serials
 * are scanned into an online inbound form for a serial-tracked item. With the setting on, a new
 * serial and a repeated one give two different utterances. After the setting is turned off, the
 * same repeat and a new serial still update the toast, the serial summary and the quantity, but
 * the spoken list stays at two.
 */
package com.renrolio.inoutstock.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.renrolio.inoutstock.AppHost;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.sync.SyncPrefs;
import com.renrolio.inoutstock.ui.IoManageActivity;
import com.renrolio.inoutstock.ui.WarehouseManageActivity;
import com.renrolio.library.util.MessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Voice feedback. App starts TTSService; IOFragment speaks the outcome of a serial entry through it only while
 * the voice feedback setting is on. Inbound of a serial-tracked item online: serials scanned, one repeated.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceFeedbackTest {

    private final IoScreens screens = new IoScreens();

    @After
    public void tearDown() {
        screens.close();
    }

    @Test
    public void serialEntryIsSpokenOnlyWhileVoiceFeedbackIsOn() throws Exception {
        screens.startServerAndLogin();
        IoScreens.serverWarehouse("WH01", "成品仓");
        // Posted by hand rather than through serverItem, because the item needs extJson turning
        // serial tracking on.
        JsonObject item = new JsonObject();
        item.addProperty("itemCode", "P200");
        item.addProperty("barcode", "P200");
        item.addProperty("name", "齿轮");
        item.addProperty("unit", "件");
        item.addProperty("extJson", "{\"serialTrackingEnabled\":true}");
        IoScreens.post("/pda/basic/items/save", item.toString());

        // The last TextToSpeech instance created is taken as the service's one; the test fails
        // early if none exists.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertNotNull("App did not start TTSService", tts);
        ShadowTextToSpeech voice = shadowOf(tts);

        Intent intent = new Intent(AppHost.app(), IoManageActivity.class).putExtra("extra_mode", "in");
        IoManageActivity in = screens.start(IoManageActivity.class, intent);
        screens.answerPicker(in, WarehouseManageActivity.class, "成品仓");
        // The item code is scanned first; serials are only taken once the form shows the item.
        scan("P200");
        TextView itemInfo = in.findViewById(R.id.tv_item_info);
        assertTrue("item scan not taken", AppHost.waitUntil(() -> "齿轮".equals(itemInfo.getText().toString()), 10_000));
        TextView summary = in.findViewById(R.id.tv_serial_summary);
        EditText qty = in.findViewById(R.id.et_qty);

        // On (the default): the entry and the repeat are each spoken, with what the screen passes.
        assertTrue(SyncPrefs.isVoiceFeedbackEnabled(AppHost.app()));
        scan("SN1");
        assertTrue("serial not taken", AppHost.waitUntil(() -> "已选 1 个序列号".equals(summary.getText().toString()), 10_000));
        // Exactly one utterance after the first serial; its text is not fixed, only required to be
        // non-empty.
        assertTrue(AppHost.waitUntil(() -> voice.getSpokenTextList().size() == 1, 5000));
        String entered = voice.getLastSpokenText();
        assertFalse(entered.isEmpty());
        // The same serial again is a repeat: the summary stays at one, a toast reports it and a
        // second, different utterance is spoken.
        scan("SN1");
        assertTrue("repeat not spoken", AppHost.waitUntil(() -> voice.getSpokenTextList().size() == 2, 10_000));
        assertEquals("序列号已添加", IoScreens.lastToast());
        String repeated = voice.getLastSpokenText();
        assertFalse(repeated.isEmpty());
        assertNotEquals(entered, repeated);
        // The quantity follows the number of distinct serials, so the repeat leaves it at 1.
        assertEquals("1", qty.getText().toString());

        // Off: the same repeat and a new serial are still handled, but nothing more is spoken.
        SyncPrefs.setVoiceFeedbackEnabled(AppHost.app(), false);
        // Counted before the scan, because the repeat shows the same toast text as before and only
        // a rising count proves a new toast was shown.
        int toasts = ShadowToast.shownToastCount();
        scan("SN1");
        assertTrue("repeat not refused", AppHost.waitUntil(() -> ShadowToast.shownToastCount() > toasts, 10_000));
        assertEquals("序列号已添加", IoScreens.lastToast());
        scan("SN2");
        assertTrue("serial not taken", AppHost.waitUntil(() -> "已选 2 个序列号".equals(summary.getText().toString()), 10_000));
        // Gives late speech a short while to appear before the spoken list is counted, so a
        // delayed utterance is not missed.
        AppHost.idle(200);
        assertEquals("2", qty.getText().toString());
        List<String> spoken = voice.getSpokenTextList();
        // Still two utterances, the last being the earlier repeat, so neither the repeat nor SN2
        // was spoken while the setting was off.
        assertEquals(2, spoken.size());
        assertEquals(repeated, voice.getLastSpokenText());
    }

    /**
     * Posts on the default EventBus the event these tests use as a scan, where the open form
     * receives it.
     */
    private static void scan(String code) {
        EventBus.getDefault().post(new MessageEvent(17, code));
    }
}
