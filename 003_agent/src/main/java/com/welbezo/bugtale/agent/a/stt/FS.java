package com.welbezo.bugtale.agent.a.stt;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

// Frame statistics: how many frames were opened per function index (F.nFF, when lFS is on).
public class FS {
    private static final ConcurrentHashMap counts = new ConcurrentHashMap();

    public static void iFC(int fI) {
        AtomicLong count = (AtomicLong) counts.get(fI);
        if (count == null) {
            AtomicLong fresh = new AtomicLong();
            count = (AtomicLong) counts.putIfAbsent(fI, fresh);
            if (count == null) {
                count = fresh;
            }
        }
        count.incrementAndGet();
    }
}
