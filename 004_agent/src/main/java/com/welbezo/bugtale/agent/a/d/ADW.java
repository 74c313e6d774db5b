/*
 * Turns a captured stack into a rate-limited SDK event and links that event's snapshot URL to the
 * reporter's snapshot data through AD.aSD. h is the entry point: it lazily creates one SDK event
 * through a bridge, finds the first application frame after the snapshot-service frame, and builds
 * a summary text from it. It then fires the event and passes the returned URL on. All state is
 * static and shared across threads; initialization runs once, and a failed setup disables h
 * permanently.
 */
package com.welbezo.bugtale.agent.a.d;

import com.welbezo.bugtale.agent.JavaUtil;
import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;
import com.welbezo.bugtale.agent.sdk.v1.TakipiSdkInterface;
import com.takipi.sdk.v1.internal.agent.shared.p7.bridge.TakipiInternalP7AgentBridge;
import com.takipi.sdk.v1.internal.agent.shared.p7.core.events.TakipiInternalP7Event;
import com.takipi.sdk.v1.internal.agent.shared.p7.core.events.TakipiInternalP7EventResult;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ADW
{
    public static final String TYPE_NAME;
    /**
     * With TYPE_NAME, the slash-separated internal name of this class, these give the name and
     * descriptor of h(Object) returning void in bytecode form.
     */
    public static final String H_METHOD_NAME = "h";
    public static final String H_METHOD_DESC = "(Ljava/lang/Object;)V";
    private static final SimpleDateFormat dateFormat;
    private static volatile boolean initialized;
    private static volatile boolean ready;
    /**
     * Defaults to 5000 in the static block; only positive values passed to setMinIntervalMillis
     * replace it.
     */
    private static volatile int minIntervalMillis;
    /**
     * Starts at 0, so the first call's elapsed time is the whole current epoch time and always
     * passes the interval check.
     */
    private static volatile long lastFireTime;
    private static volatile TakipiInternalP7Event event;
    
    private static boolean init() {
        if (!ADW.initialized) {
            synchronized (ADW.class) {
                if (!ADW.initialized) {
                    // Runs once even when it fails; ready then stays false, and later calls return
                    // at once without retrying.
                    ADW.ready = createEvent();
                    ADW.initialized = true;
                }
            }
        }
        return ADW.ready;
    }
    
    private static boolean createEvent() {
        try {
            final TakipiInternalP7AgentBridge bridge = TakipiSdkInterface.createP7Bridge("takipi-internal-appd", "takipi-internal-appd-client-id");
            if (bridge == null) {
                LoggerUtil.warn("ADW: No bridge.");
                return false;
            }
            final TakipiInternalP7Event ev = bridge.createInternalEvent("AppDynamics Snapshot");
            if (ev == null) {
                LoggerUtil.warn("ADW: No event.");
                return false;
            }
            ADW.event = ev;
            return true;
        }
        catch (final Throwable e) {
            LoggerUtil.error("ADW: SDK failure.", e);
            return false;
        }
    }
    
    public static void setMinIntervalMillis(final int minInterval) {
        // Zero or negative values are ignored, and the current interval is kept.
        if (minInterval > 0) {
            ADW.minIntervalMillis = minInterval;
        }
    }
    
    // Fires at most one event per minIntervalMillis and attaches its snapshot link to the AppDynamics snapshot.
    public static void h(final Object throwableObj) {
        // Acts only on a StackTraceElement[]; any other argument, a Throwable included, is ignored
        // before any initialization happens.
        if (!(throwableObj instanceof StackTraceElement[])) {
            return;
        }
        if (!init()) {
            return;
        }
        try {
            final StackTraceElement[] stack = (StackTraceElement[])throwableObj;
            // Only the first five frames are searched for the snapshot-service frame; without it
            // there is no caller and nothing fires.
            final StackTraceElement caller = extractCallerFromStack(stack, 5);
            if (caller == null) {
                return;
            }
            final long now = System.currentTimeMillis();
            final long elapsed = now - ADW.lastFireTime;
            // Example with the default 5000: after a fire at time T, a call at T+3000 gives
            // elapsed 3000 and returns, while a call at T+5000 fires.
            if (elapsed < ADW.minIntervalMillis) {
                return;
            }
            // The time is stored before firing, so a fire that fails or returns no URL still uses
            // up the interval.
            ADW.lastFireTime = now;
            final String summary = buildSummary(caller);
            final String url = firePostHook(summary);
            // A null or empty URL means there is nothing to link, so the reporter is not called.
            if (url == null || url.isEmpty()) {
                return;
            }
            // The URL goes in as the second argument of aSD, and the same summary text becomes the
            // snapshot data.
            AD.aSD(summary, url);
        }
        catch (final Throwable ex) {
            // Any failure is logged and swallowed, so no exception leaves h.
            LoggerUtil.error("ADW: H failure.", ex);
        }
    }
    
    private static StackTraceElement extractCallerFromStack(final StackTraceElement[] stack, final int maxDepth) {
        // The window is capped at the stack length; a stack of length 3 scans only indexes 0 to 2.
        final int depthLimit = Math.min(maxDepth, stack.length);
        int appdIndex = -1;
        for (int i = 0; i < depthLimit; ++i) {
            final StackTraceElement elem = stack[i];
            final String clazz = elem.getClassName();
            if (clazz.startsWith("com.singularity.ee.agent.appagent.services.snapshot")) {
                appdIndex = i;
                break;
            }
        }
        // Past the snapshot-service frame, every remaining frame is scanned, not only those within
        // maxDepth.
        if (appdIndex >= 0) {
            for (int j = appdIndex + 1; j < stack.length; ++j) {
                final StackTraceElement elem = stack[j];
                final String clazz = elem.getClassName();
                // These are plain prefix tests, so "java" also skips javax and any class name
                // starting with those letters, and the same holds for the other prefixes.
                if (!clazz.startsWith("java") && !clazz.startsWith("sun") && !clazz.startsWith("ibm") && !clazz.startsWith("com.singularity")) {
                    return elem;
                }
            }
        }
        return null;
    }
    
    private static String buildSummary(final StackTraceElement caller) {
        final StringBuilder sb = new StringBuilder();
        sb.append(JavaUtil.toSimpleClassName(caller.getClassName()));
        sb.append(".");
        sb.append(caller.getMethodName());
        final int lineNo = caller.getLineNumber();
        if (lineNo > 0) {
            sb.append("(Line ");
            sb.append(lineNo);
            sb.append(")");
        }
        sb.append(" ");
        // Appends the current time in the default time zone, formatted as yyyy/MM/dd HH:mm:ss.
        sb.append(ADW.dateFormat.format(new Date()));
        return sb.toString();
    }
    
    private static String firePostHook(final String eventName) {
        if (ADW.event == null) {
            // h calls this only after init succeeded, which sets event; a null event yields no
            // URL.
            return null;
        }
        final String message = "AppDynamics snapshot for " + eventName;
        final TakipiInternalP7EventResult result = ADW.event.fire(message, true, null);
        // A null result yields null, just as a null event does, and h treats that as nothing to
        // link.
        return (result == null) ? null : result.getSnapshotUrl();
    }
    
    static {
        TYPE_NAME = Type.getInternalName(ADW.class);
        dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        ADW.minIntervalMillis = 5000;
    }
}
