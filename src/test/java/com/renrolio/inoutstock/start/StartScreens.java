package com.renrolio.inoutstock.start;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.renrolio.inoutstock.AppHost;
import com.renrolio.inoutstock.data.model.Item;
import com.renrolio.inoutstock.data.repo.ItemRepo;
import com.renrolio.inoutstock.ui.ItemDetailActivity;
import com.renrolio.inoutstock.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Helpers of the start tests: the home screen in front, a scanner broadcast, the item details home opened. */
final class StartScreens {

    private StartScreens() {
    }

    static Item saveItem(String code, String name) {
        Item item = new Item();
        item.setItemCode(code);
        item.setName(name);
        item.setUnit("个");
        assertTrue(ItemRepo.save(item));
        return item;
    }

    /** MainActivity started as Android would (home tab in front); screens asked for so far are dropped. */
    static ActivityController<MainActivity> openMain() {
        ActivityController<MainActivity> main =
                Robolectric.buildActivity(MainActivity.class, new Intent(AppHost.app(), MainActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        itemDetailsOpened();
        return main;
    }

    /** What a scanner sends: a broadcast with the code in an extra. */
    static void scan(String action, String dataKey, String code) {
        AppHost.app().sendBroadcast(new Intent(action).putExtra(dataKey, code));
    }

    /** Ids of the items whose detail screen was asked for since the last call (other screens asked for dropped). */
    static List<Long> itemDetailsOpened() {
        List<Long> ids = new ArrayList<>();
        Intent next;
        while ((next = shadowOf(AppHost.app()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null
                    && ItemDetailActivity.class.getName().equals(next.getComponent().getClassName())) {
                ids.add(next.getLongExtra("extra_item_id", -1L));
            }
        }
        return ids;
    }

    /** Ends a screen started by the test, so its fragments leave the (process-wide) EventBus. */
    static void close(ActivityController<?> controller) {
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }
}
