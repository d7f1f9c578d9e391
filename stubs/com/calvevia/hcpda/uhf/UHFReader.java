// Stand-in for the UHF RFID reader SDK class com.calvevia.hcpda.uhf.UHFReader (vendor jar; the SDK's enums and
// VswrEntity are in src/main/java). There is no radio here. The reader is present: connect() succeeds; power and TID
// mode are kept and read back; an inventory reports the tags in the RF field to the listener every 100 ms on its own
// thread until stopInventory() or disConnect(). Calls other than connect() fail (code -1) while not connected.
//
// DEVICE INPUT: the RF field is empty until setTagsInField(...) puts tags in it (what a test or a run does in place of
// holding tags to the antenna); setTagsInField() with no tags empties it again.
package com.calvevia.hcpda.uhf;

import com.calvevia.hcpda.uhf.entity.UHFReaderResult;
import com.calvevia.hcpda.uhf.entity.UHFTagEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class UHFReader {
    private static final int SUCCESS = 0;
    private static final int FAILURE = -1;
    private static final long ROUND_MS = 100;
    private static final UHFReader INSTANCE = new UHFReader();
    private static volatile List<UHFTagEntity> field = Collections.emptyList();

    /** 盘存数据回调：每轮盘存到的标签。 */
    public interface OnInventoryDataListener {
        void onInventoryData(List<UHFTagEntity> tags);
    }

    private boolean connected;
    private int power;
    private boolean inventoryTid;
    private Thread inventory;
    private volatile OnInventoryDataListener listener;

    private UHFReader() {
    }

    public static UHFReader getInstance() {
        return INSTANCE;
    }

    /** Device input (see the top of this file): the tags now in the reader's RF field. */
    public static void setTagsInField(UHFTagEntity... tags) {
        field = Collections.unmodifiableList(new ArrayList<>(Arrays.asList(tags)));
    }

    public synchronized UHFReaderResult<Void> connect() {
        connected = true;
        return new UHFReaderResult<>(SUCCESS, null);
    }

    public synchronized UHFReaderResult<Void> disConnect() {
        inventory = null;
        connected = false;
        return new UHFReaderResult<>(SUCCESS, null);
    }

    public synchronized UHFReaderResult<Void> setPower(int dbm) {
        if (!connected) {
            return new UHFReaderResult<>(FAILURE, null);
        }
        power = dbm;
        return new UHFReaderResult<>(SUCCESS, null);
    }

    public synchronized UHFReaderResult<Integer> getPower() {
        if (!connected) {
            return new UHFReaderResult<>(FAILURE, null);
        }
        return new UHFReaderResult<>(SUCCESS, power);
    }

    /** true: the inventory reads each tag's TID too. */
    public synchronized UHFReaderResult<Void> setInventoryTid(boolean tid) {
        if (!connected) {
            return new UHFReaderResult<>(FAILURE, null);
        }
        inventoryTid = tid;
        return new UHFReaderResult<>(SUCCESS, null);
    }

    public void setOnInventoryDataListener(OnInventoryDataListener listener) {
        this.listener = listener;
    }

    public synchronized UHFReaderResult<Void> startInventory() {
        if (!connected) {
            return new UHFReaderResult<>(FAILURE, null);
        }
        if (inventory == null) {
            inventory = new Thread(this::runInventory, "uhf-inventory");
            inventory.setDaemon(true);
            inventory.start();
        }
        return new UHFReaderResult<>(SUCCESS, null);
    }

    public synchronized UHFReaderResult<Void> stopInventory() {
        inventory = null;
        return new UHFReaderResult<>(SUCCESS, null);
    }

    private void runInventory() {
        Thread self = Thread.currentThread();
        while (true) {
            boolean tid;
            synchronized (this) {
                if (inventory != self) {
                    return;
                }
                tid = inventoryTid;
            }
            List<UHFTagEntity> seen = field;
            OnInventoryDataListener l = listener;
            if (!seen.isEmpty() && l != null) {
                if (!tid) {
                    // Without TID mode the round reads no TIDs.
                    List<UHFTagEntity> noTid = new ArrayList<>();
                    for (int i = 0; i < seen.size(); i++) {
                        noTid.add(new UHFTagEntity(null));
                    }
                    seen = noTid;
                }
                l.onInventoryData(seen);
            }
            try {
                Thread.sleep(ROUND_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
