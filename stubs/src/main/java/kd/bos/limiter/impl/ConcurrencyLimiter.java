// Stand-in for the host platform: the limiter of concurrent runs; the scheduler shows each slot given back.
package kd.bos.limiter.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.standin.Client;

public class ConcurrencyLimiter {
    /** The slots taken, by limiter id. */
    private static final Map<String, Integer> TAKEN = new HashMap<>();

    /** Gives back one slot of the limiter; a limiter with no slot taken stays at none. */
    public static synchronized void release(String concurrentId) {
        int taken = TAKEN.getOrDefault(concurrentId, 0);
        TAKEN.put(concurrentId, Math.max(0, taken - 1));
        Client.show("task", "concurrency slot " + concurrentId + " released");
    }
}
