package com.welbezo.bugtale.agent.instrument;

import java.util.Random;
import java.util.UUID;

public final class ThreadCallTracker {
	
	private static final Random random; 
	private static boolean useFallbackRandom = false; 
	
	static {
		random = new Random();
	}
	
	private static java.util.UUID randomUUID() {
		if(useFallbackRandom) {
			return new UUID(random.nextLong(), random.nextLong());
		}
		
		try {
			return java.util.UUID.randomUUID();
		} catch(Exception e) {
			useFallbackRandom = true;
			return new UUID(random.nextLong(), random.nextLong());
		}
	}
	
	public static boolean isTracked(Thread thread) {
		return !(thread.crsid1$ == 0 && thread.crsid2$ == 0);
	}

    public static final void startTracking(Thread thread) {
        UUID uuid = randomUUID();
        thread.crsid1$ = uuid.getMostSignificantBits();
        thread.crsid2$ = uuid.getLeastSignificantBits();
        thread.crsi$ = 0;
        thread.crti$ = -1;
    }

    public static final void incrementCallCount(Thread thread) {
        thread.crsi$++;
    }

    public static final void markTimeStart(Thread thread) {
        thread.crti$ = thread.crsi$;
    }

    public static final void clearTimeStart(Thread thread) {
        thread.crti$ = -1;
    }
}
