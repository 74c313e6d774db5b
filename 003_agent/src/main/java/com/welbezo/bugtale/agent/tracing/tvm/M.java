/*
 * Runs a standalone class-transforming service driven by files under a base directory taken from
 * the fifth argument. The main thread creates a ready marker, starts five workers sharing one M
 * instance, and then loops while the watcher is alive. Each time flushPending is set, it moves
 * input files into a temp directory, queues them and wakes the workers. Each worker polls a file,
 * decodes a class and its options, runs ClassTransformer.transform, and writes the result to the
 * output directory together with the per-thread frame table that transform fills through
 * getFrameIndex and registerLocalsTable. When the watcher dies, stopRequested is set and every
 * worker is woken and joined.
 */
package com.welbezo.bugtale.agent.tracing.tvm;

import com.welbezo.bugtale.agent.exceptiontrack.Builder;
import com.welbezo.bugtale.agent.instrument.LiveFileWatcher;
import com.welbezo.bugtale.agent.tracing.ClassTransformer;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import sun.misc.Signal;
import sun.misc.SignalHandler;

public class M implements Runnable {
    /**
     * Shared by all workers, so every frame id handed out by getFrameIndex is unique in the
     * process; the first id is 1.
     */
    private static final AtomicLong frameCounter = new AtomicLong(0L);
    /**
     * Holds a per-worker map from frame id to InstData; run installs a fresh map before each
     * transform and removes it afterwards, so the two frame methods below only work on a worker
     * thread during a transform.
     */
    private static final ThreadLocal frameTable = new ThreadLocal<>();
    /**
     * Set once by main after its loop ends; workers check it before and after waiting.
     */
    private static boolean stopRequested = false;
    /**
     * Starts true so the first loop pass scans the input directory at once; the ALRM handler sets
     * it again and main clears it after each scan.
     */
    protected static boolean flushPending = true;
    private static File outputDir = null;
    /**
     * Monitor on which the main loop waits for up to 250 ms; the signal handler notifies it to cut
     * that wait short.
     */
    protected static final Object mainLock = new Object();
    private static final Object workLock = new Object();
    /**
     * Files already moved into the temp directory and waiting for a worker; main adds them and
     * workers poll them.
     */
    private static final ConcurrentLinkedQueue pendingFiles = new ConcurrentLinkedQueue<>();

    public static void main(String[] ss) {
        Builder b = new Builder(ss);
        // The whole argument array goes to Builder, and index 4 is the base directory for every
        // file path below.
        final String basePath = ss[4];
        LiveFileWatcher watcher;
        // If the watcher reports itself dead right after construction, main returns before
        // creating any file or thread.
        if (!(watcher = new LiveFileWatcher(basePath)).isAlive()) {
            return;
        }
        // SIGALRM asks the main loop to pick up new input files right away
        Signal.handle(new Signal("ALRM"), new SignalHandler() {
            @Override
            public final void handle(Signal signal) {
                M.flushPending = true;
                synchronized (M.mainLock) {
                    M.mainLock.notify();
                }
            }
        });
        // The ready marker is created after the handler is installed; if creation throws, the
        // process exits with status 1.
        final File readyFile = new File(basePath, "ready");

        try {
            readyFile.createNewFile();
        } catch (IOException e) {
            System.exit(1);
        }

        // Initialized before any worker starts, since each worker calls transform.
        ClassTransformer.init(b);
        M worker = new M();
        Thread[] threads = new Thread[5];

        for (int i = 0; i < 5; ++i) {
            threads[i] = new Thread(worker);
            threads[i].start();
        }

        // outputDir is assigned after the workers start; this works because no file reaches the
        // queue until enqueueInputs runs in the loop below.
        File inputDir = new File(basePath, "input");
        File tempDir = new File(basePath, "temp");
        outputDir = new File(basePath, "output");
        inputDir.mkdirs();
        tempDir.mkdirs();
        outputDir.mkdirs();

        while (Boolean.TRUE && watcher.isAlive()) {
            // Scans happen only at start-up and after each ALRM, not on every timed wake-up, so
            // new input waits for a signal.
            if (flushPending) {
                enqueueInputs(inputDir, tempDir);
                // Passing false notifies the workers only when the scan queued something.
                wakeWorkers(false);
                flushPending = false;
            }

            synchronized (mainLock) {
                Object lock = mainLock;
                long timeout = 250L;

                try {
                    lock.wait(250L);
                } catch (Throwable e) {
                    Throwable e1 = e;
                    e.printStackTrace();
                }
            }
        }

        // Shutdown sets the flag first, then force-wakes every waiting worker so none stays
        // blocked, then joins all five.
        stopRequested = true;
        wakeWorkers(true);

        for (int threadIndex = 0; threadIndex < 5; ++threadIndex) {
            try {
                threads[threadIndex].join();
            } catch (Throwable e) {
                Throwable e1 = e;
                e.printStackTrace();
            }
        }
    }

    /**
     * Takes the next global frame id, records the instruction index and key under it in this
     * thread's table, and returns the id; for example, the first two calls in the process return 1
     * and 2 whatever thread makes them.
     */
    public static long getFrameIndex(int instIndex, String key) {
        Map map = (Map) frameTable.get();
        long frameId = frameCounter.incrementAndGet();
        InstData data = new InstData(instIndex, key);
        map.put(frameId, data);
        return frameId;
    }

    /**
     * Attaches local-variable data to a frame recorded earlier; the int index is widened to long
     * to match the map keys, and an unknown index is ignored. run writes both arrays for every
     * recorded frame, so each id from getFrameIndex needs this call before transform returns.
     */
    public static void registerLocalsTable(int frameIndex, int[] localIndices, String[] names, int maxLocals) {
        Map map;
        InstData data;
        if ((data = (InstData)(map = (Map) frameTable.get()).get((long) frameIndex)) == null) {
            return;
        }
        data.names = names;
        data.localIndices = localIndices;
        data.maxLocals = maxLocals;
    }

    /**
     * Setting force wakes the workers even when the queue is empty, which shutdown needs so they
     * see stopRequested.
     */
    private static void wakeWorkers(boolean force) {
        if (!pendingFiles.isEmpty() || force) {
            try {
                synchronized (workLock) {
                    workLock.notifyAll();
                }
            } catch (Throwable e) {
                Throwable e1 = e;
                e.printStackTrace();
            }

        }
    }

    /**
     * The rename claims each entry, so a file is queued only when its move into target succeeds;
     * an entry whose rename fails stays in source for the next scan. A null listing throws inside
     * the try and is only printed.
     */
    private static void enqueueInputs(File source, File target) {
        try {
            File[] files = source.listFiles();
            File[] listed = files;
            File[] entries = files;
            int length = files.length;

            for (int i = 0; i < length; ++i) {
                File input = entries[i];
                File dest = new File(target, input.getName());
                if (input.renameTo(dest)) {
                    input.delete();
                    pendingFiles.add(dest);
                }
            }

        } catch (Throwable e) {
            Throwable e1 = e;
            e.printStackTrace();
        }
    }

    /**
     * Each worker loops taking files from the queue and processing them one at a time, until it
     * sees stopRequested.
     */
    @Override
    public void run() {
        DataOutputStream out;
        DataInputStream in;
        while (true) {
            if (!stopRequested) {
                File next;
                // Polls without the lock first; when the queue is empty, it waits under workLock
                // and polls again after every wake-up, which also covers wake-ups whose file
                // another worker already took.
                if ((next = (File)pendingFiles.poll()) == null) {
                    synchronized (workLock) {
                        for(; !stopRequested && next == null; next = (File)pendingFiles.poll()) {
                            Object lock = workLock;

                            try {
                                lock.wait();
                            } catch (Throwable e) {
                                Throwable e1 = e;
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // The shutdown notify ends the wait with stopRequested set, so the worker leaves
                // through the final return.
                if (!stopRequested) {
                    in = null;
                    out = null;
                    try {
                        File current = next;
                        if (next != null && current.exists()) {
                            // Input is big-endian: int headerA, int headerB, the name length and
                            // bytes in the platform charset, three flag bytes where only 1 means
                            // true, then the class length and bytes. headerB and headerA become
                            // the first and last arguments of transform.
                            int headerA = (in = new DataInputStream(new FileInputStream(current))).readInt();
                            int headerB = in.readInt();
                            int nameLength;
                            byte[] nameBytes = new byte[nameLength = in.readInt()];
                            in.read(nameBytes);
                            String className = new String(nameBytes);
                            boolean flagA = in.readByte() == 1;
                            boolean flagB = in.readByte() == 1;
                            boolean flagC = in.readByte() == 1;
                            int classLength;
                            byte[] classBytes = new byte[classLength = in.readInt()];
                            in.read(classBytes);
                            in.close();
                            current.delete();
                            // The fresh table collects the getFrameIndex calls that transform
                            // makes on this thread; its contents are written after the class
                            // bytes.
                            Map table = new HashMap<>();
                            frameTable.set(table);
                            byte[] result = ClassTransformer.transform(headerB, className, null, classBytes, flagA, flagB, flagC, new String[0], null, headerA);
                            // Written to a temp file first, then renamed so readers never see a partial result
                            File tempFile = new File(outputDir, current.getName() + ".temp");
                            File outFile = new File(outputDir, current.getName());
                            (out = new DataOutputStream(new FileOutputStream(tempFile))).writeInt(result.length);
                            out.write(result);
                            out.writeInt(table.size());
                            Iterator itr = table.entrySet().iterator();

                            while(itr.hasNext()) {
                                Entry entry;
                                long key = (Long)(entry = (Entry)itr.next()).getKey();
                                out.writeLong(key);
                                InstData data = (InstData)entry.getValue();
                                out.writeInt(data.instIndex);
                                byte[] keyBytes = data.key.getBytes();
                                out.writeInt(keyBytes.length);
                                out.write(keyBytes);
                                out.writeInt(data.maxLocals);
                                out.writeInt(data.localIndices.length);

                                int i;
                                for(i = 0; i < data.localIndices.length; ++i) {
                                    out.writeInt(data.localIndices[i]);
                                }

                                out.writeInt(data.names.length);

                                for(i = 0; i < data.names.length; ++i) {
                                    byte[] nameBytes1 = data.names[i].getBytes();
                                    out.writeInt(nameBytes1.length);
                                    out.write(nameBytes1);
                                }
                            }

                            out.close();
                            if (tempFile.renameTo(outFile)) {
                                tempFile.delete();
                            }

                            // This continue skips the final return, and the finally block still
                            // clears the table and closes both streams.
                            continue;
                        }
                        frameTable.remove();
                        closeQuietly(null);
                        closeQuietly((Closeable)null);
                        continue;
                    } catch (Throwable e) {
                        Throwable e1 = e;
                        e.printStackTrace();
                    } finally {
                        frameTable.remove();
                        closeQuietly(in);
                        closeQuietly(out);
                    }
                    continue;
                }
            }

            return;
        }
    }

    /**
     * Ignores null and only prints close failures, so cleanup in a finally block cannot throw.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable e) {
                Throwable e1 = e;
                e.printStackTrace();
            }

        }
    }

    /**
     * Holds one recorded frame: getFrameIndex fills instIndex and key, and registerLocalsTable
     * fills the rest.
     */
    public static class InstData {
        int instIndex;
        String key;
        int[] localIndices;
        String[] names;
        int maxLocals;

        public InstData(int instIndex, String key) {
            this.instIndex = instIndex;
            this.key = key;
        }
    }
}
