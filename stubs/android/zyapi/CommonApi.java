// Stand-in for the vendor GPIO SDK class android.zyapi.CommonApi (QS-5501 firmware, not served by any registry). There
// are no GPIO lines here: it keeps each pin's direction and output level, and an input read gives the level last set.
package android.zyapi;

import java.util.HashMap;
import java.util.Map;

public class CommonApi {
    private static final Map<Integer, Integer> DIRECTION = new HashMap<>();
    private static final Map<Integer, Integer> LEVEL = new HashMap<>();

    public CommonApi() {
    }

    public void setGpioDir(int pin, int dir) {
        synchronized (DIRECTION) {
            DIRECTION.put(pin, dir);
        }
    }

    public int getGpioIn(int pin) {
        synchronized (DIRECTION) {
            Integer level = LEVEL.get(pin);
            return level == null ? 0 : level;
        }
    }

    public void setGpioOut(int pin, int value) {
        synchronized (DIRECTION) {
            LEVEL.put(pin, value);
        }
    }
}
