/*
 * Counts calls for a probe id, read from the current thread's tlfi$, in one count metric with a
 * context per id. A call outside the id's window opens a window of windowMillis, and later calls
 * inside that window are counted. It also keeps a per-id payload that atl turns into a suffix for
 * an exception message. init creates the bridge and metric once and sizes the arrays; until then h
 * returns false, and atl falls back to the invalid token. Ids are 1-based: id n uses array slot
 * n-1.
 */
package com.welbezo.bugtale.agent.core.bridge;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.config.TU;
import com.welbezo.bugtale.agent.telemetry.keys.PathToken;
import com.welbezo.bugtale.agent.instrument.ContextKeys;
import com.welbezo.bugtale.agent.instrument.ExceptionMessage;
import com.welbezo.bugtale.agent.instrument.ProbeCodegen;
import com.welbezo.bugtale.agent.sdk.v1.TakipiSdkMetricUnit;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.contexts.TakipiInternalP1Context;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1CountMetric;
import com.takipi.sdk.v1.internal.agent.shared.p4.bridge.TakipiInternalP4AgentBridge;

import java.util.Collections;

public class LFH {
	public static final String H_METHOD_NAME = "h";
	public static final String H_METHOD_DESC = "()Z";
	public static final String ATL_METHOD_NAME = "atl";
	public static final String ATL_METHOD_DESC = "(Ljava/lang/Object;)Ljava/lang/String;";

	private volatile static TakipiInternalP4AgentBridge bridge;
	private volatile static TakipiInternalP1CountMetric hitCounter;

	/**
	 * Upper bound for valid ids.
	 */
	private volatile static int maxId;
	private volatile static int windowMillis;
	private volatile static long[] lastHitTimes;
	private volatile static PathToken[] payloads;

	/**
	 * Only the first successful call configures anything; later calls return the stored maxId and
	 * ignore their arguments. A maxIds of zero or less returns 0 and leaves the bridge unset.
	 */
	public static int init(int maxIds, int sendWindowMillis) {
		if (bridge == null) {
			if (maxIds <= 0) {
				return 0;
			}

			try {
				TakipiInternalP4AgentBridge lfBridge =
						ProbeCodegen.createAgentBridge(
								"takipi-internal", "takipi-internal-log-face", true);

				hitCounter = lfBridge.createInternalCountMetric(
						"logFaceHits", new Object[]{null, TakipiSdkMetricUnit.NONE.name(), null, null, Collections.emptySet()});

				bridge = lfBridge;

				int maxAllowedIds = ContextKeys.getMaxContexts();

				// Ids are capped at the maximum context count, with a warning.
				if (maxIds > maxAllowedIds) {
					maxId = maxAllowedIds;
					LoggerUtil.warn("LF: Max id capped at " + maxAllowedIds);
				} else {
					maxId = maxIds;
				}

				windowMillis = sendWindowMillis;
				lastHitTimes = new long[maxIds];
				payloads = new PathToken[maxIds];

			} catch (Exception e) {
				LoggerUtil.error("LF: init failure.", e);
				return 0;
			}
		}

		return maxId;
	}

	public static boolean h() {
		if (bridge == null) {
			return false;
		}

		Thread thread = Thread.currentThread();

		int probeId = thread.tlfi$;

		if (probeId <= 0) {
			return false;
		}

		// The first call for an id finds a stored time of 0, stores now and returns false here.
		// Later calls within windowMillis of that stored time reach emitHit and return true
		// without moving it. An invalid id also returns false.
		if (!throttled(probeId)) {
			return false;
		}

		boolean isHit = emitHit(probeId);

		return isHit;
	}

	private static boolean throttled(int id) {
		if (!isValidId(id)) {
			return false;
		}

		long now = System.currentTimeMillis();
		long lastHit = lastHitTimes[id - 1];

		// Example: with a window of 1000 and a stored time of 5000, a call at 5500 is inside the
		// window and returns true; a call at 6000 is not, and 6000 becomes the new start.
		if (lastHit + windowMillis > now) {
			return true;
		}

		lastHitTimes[id - 1] = now;

		return false;
	}

	private static boolean emitHit(int id) {
		try {
			TakipiInternalP1Context context = bridge.createInternalContext(
					LFH.class, String.valueOf(id));

			hitCounter.increment(context, 1);

			return true;
		} catch (Exception e) {
			LoggerUtil.error("LF: lf failure.", e);
			return false;
		}
	}

	private static boolean isValidId(int id) {
		// Also false before init has allocated the arrays.
		if ((lastHitTimes == null) || (payloads == null)) {
			return false;
		}

		if ((id <= 0) || (id > maxId)) {
			return false;
		}

		return true;
	}

	public static void utl(int id, byte[] data) {
		if (!isValidId(id)) {
			return;
		}

		// An invalid id, or any call before init, is ignored.
		payloads[id - 1] = new PathToken(data);
	}

	public static String atl(Object in) {
		Thread thread = Thread.currentThread();

		int probeId = thread.tlfi$;

		PathToken ctx;

		if (isValidId(probeId)) {
			ctx = payloads[probeId - 1];
		} else {
			ctx = PathToken.INVALID;
		}

		// The suffix is built from the token's data and TU.t, then appended to the message of the
		// wrapped input.
		String tail = PathToken.buildUrl(ctx.getData(), TU.t);

		return ExceptionMessage.wrap(in).appendSuffix(tail).getMessage();
	}

	public static void rS(int id) {
		// Zeroing the stored time makes the next h call for this id start a new window.
		lastHitTimes[id - 1] = 0;
	}
}
