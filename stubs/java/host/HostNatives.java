/*
 * Stand-in for the native methods that the agent's native host implements (see HostStandIn, which
 * binds each native method of the agent's classes to call). Each does its plain work and prints what
 * it was given to standard error: the log lines, the string hash (Murmur3 with the native seed),
 * increasing frame indexes (keeping the locals tables and invoke classes registered with them), the
 * throwable and the hash the agent gave it at the exception hook, the message at the log hook, the
 * origin (and stack hash) of a frame list fix (F.fFL, fFL2); the SDK's metric clients, contexts and
 * metric storage (in MetricStore), and a snapshot id and URL for each event fired (AH.iH); the
 * service key a client pass sends (KH.gsuk0), the key it reads back (KH.h) and a sendError (RH.h).
 * A native with no stand-in here throws UnsatisfiedLinkError as an unlinked one does; while the agent calls each native once to
 * initialise it (Thread.inm$) each returns zero. The class passes (NativeBridge.i, XH.i, ThreadHook.i,
 * CH.i) run a.i.CI.p with the step as its visitor type and give back its bytes, or the class as it was.
 */
package host;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.welbezo.bugtale.agent.Murmur3_128Hasher;
import com.welbezo.bugtale.agent.a.i.CI;
import com.welbezo.bugtale.agent.a.i.IR;
import com.welbezo.bugtale.agent.instrument.MetricStore;

public class HostNatives {
    private static final AtomicLong frameIndex = new AtomicLong();
    private static final AtomicLong snapshots = new AtomicLong();
    private static final Map<Object, Object> localsTables = new ConcurrentHashMap<>();
    private static final Set<Object> invokeClasses = ConcurrentHashMap.newKeySet();
    private static final Map<String, Long> clients = new ConcurrentHashMap<>();
    private static final Map<Object, Map<Object, Integer>> clientContexts = new ConcurrentHashMap<>();

    public static Object call(String owner, String name, String desc, Object[] a) {
        char ret = desc.charAt(desc.indexOf(')') + 1);
        if (Thread.currentThread().inm$) {
            return ret == 'Z' ? (Object) false : ret == 'J' ? (Object) 0L : ret == 'L' || ret == '[' || ret == 'V' ? null : (Object) 0;
        }
        switch (owner.substring(owner.lastIndexOf('/') + 1) + "." + name) {
            case "TakipiAgentLogger.jniLog":
                if (a[1] != null) {
                    System.err.println("[host] log " + a[0] + ": " + a[1]);
                }
                return null;
            case "TakipiAgentLogger.jniDiagLog":
                if (a[0] != null) {
                    System.err.println("[host] diag: " + a[0]);
                }
                return null;
            case "MPP.mpc": // the agent's natives are bound as their classes load
                return null;
            case "AODI.gII": // no probe slot: the host has no switches, so the hook it would guard always runs
                return -1;
            case "UniversalHasher.jniHash":
                return a[0] == null ? 0L : Murmur3_128Hasher.hash(Murmur3_128Hasher.NATIVE_SEED, (String) a[0]);
            case "F.gFI":
                return frameIndex.incrementAndGet();
            case "F.rLT": // the names of a frame's locals, for the host to read when it captures the frame
                localsTables.put(a[0], a[2]);
                return null;
            case "F.sCHIC": // classes whose methods make invokedynamic/method handle calls
                invokeClasses.add(a[0]);
                return null;
            case "F.fFL": // the frame list fixes: nFF at the flush threshold, the hit path (fFL2, with its stack hash)
            case "F.fFL2":
                System.err.println("[host] " + name + " origin " + a[0] + (a.length > 1 ? " stack hash " + a[1] : ""));
                return null;
            case "EH.t":
            case "CH.c":
            case "ThrowableHandler.c":
                Throwable t = (Throwable) a[0];
                System.err.println("[host] exception hook " + name + ": " + t + " hash " + t.hk$ + " index " + t.hi$);
                return null;
            case "MH.cc": // a client handle per namespace and id
                return clients.computeIfAbsent(a[0] + "/" + a[1], k -> (long) clients.size() + 1);
            case "MH.cctx": { // a context index per key within the client, -1 past the client's maximum
                Map<Object, Integer> contexts = clientContexts.computeIfAbsent(a[0], k -> new ConcurrentHashMap<>());
                synchronized (contexts) {
                    Integer index = contexts.get(a[1]);
                    if (index == null && contexts.size() < (Integer) a[2]) {
                        contexts.put(a[1], index = contexts.size());
                    }
                    return index == null ? -1 : index;
                }
            }
            case "MH.cm": { // the metric's storage: offset + width slots per context, all empty
                int size = (Integer) a[8] + (Integer) a[9] * (Integer) a[10];
                int id = MetricStore.registerArrayMetric(size);
                MetricStore.getMetric(id).copyAndReset(new long[size], (Integer) a[8], (Long) a[11]);
                return (long) id;
            }
            case "AH.iH": { // the event hook: the snapshot it takes of the event, id "@@@" URL
                long id = snapshots.incrementAndGet();
                System.err.println("[host] event " + a[0] + "/" + a[1] + " " + a[2] + ": " + a[3] + (Boolean.TRUE.equals(a[4]) ? " (error) " : " ")
                        + Arrays.deepToString((Object[]) a[5]) + ", snapshot " + id);
                return id + "@@@http://localhost/snapshot/" + id;
            }
            case "KH.gsuk0": // the service's key, which the client passes send as a request header
                System.err.println("[host] service key 7");
                return 7;
            case "KH.h": // the key a client pass read from a response's header
                System.err.println("[host] response key " + a[0]);
                return null;
            case "RH.h": // a response's sendError
                System.err.println("[host] sendError " + a[0] + ": " + a[1]);
                return null;
            case "NativeBridge.i": // run the instrumentation pass of this step (CI's visitor type) on the class
            case "XH.i":
            case "ThreadHook.i":
            case "CH.i": {
                IR ir = CI.p((byte[]) a[0], (Integer) a[3], null, false, (Integer) a[1], false);
                System.err.println("[host] pass " + a[3] + " on " + a[2] + (ir == null ? ": unchanged" : ": changed"));
                return ir == null ? a[0] : ir.b;
            }
            case "XH.h":
                System.err.println("[host] log hook: level " + a[1] + ": " + a[0] + (a[2] == null ? "" : " (" + a[2] + ")"));
                return null;
        }
        throw new UnsatisfiedLinkError(owner.replace('/', '.') + "." + name + desc);
    }
}
