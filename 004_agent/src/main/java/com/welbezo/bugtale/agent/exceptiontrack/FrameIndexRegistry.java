/*
 * Runs as a worker process that takes class files dropped into an input directory, instruments
 * them and writes the results, plus a table of frame records, to an output directory. main moves
 * files from input into temp whenever dumpPending is set, which happens at startup and on each
 * ALRM signal. Five threads share one instance and poll the static queue; each reads a file, calls
 * TT.transform and writes the output through a temp file and a rename. While
 * transform runs on a worker, calls to getFrameIndex and registerLocalsTable fill a per-thread map
 * that run then writes after the class bytes. The loop runs only while HeartbeatMonitor reports a
 * live heartbeat; then the workers are stopped and joined.
 */
package com.welbezo.bugtale.agent.exceptiontrack;

import com.welbezo.bugtale.agent.a.tvm.TT;
import com.welbezo.bugtale.agent.instrument.HeartbeatMonitor;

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
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import sun.misc.Signal;
import sun.misc.SignalHandler;

public class FrameIndexRegistry implements Runnable {
    /**
     * Ids come from this one process-wide counter, so they stay unique across all worker threads
     * and files; the first id handed out is 1.
     */
    private static final AtomicLong frameCounter = new AtomicLong(0);

    /**
     * Holds the Long-to-InstData map for the file the current worker is transforming; run installs
     * a fresh map before transform and removes it in finally.
     */
    private static final ThreadLocal frameTable = new ThreadLocal();

    /**
     * Set only by main after the heartbeat loop ends; workers check it before and after waiting
     * and return once it is true.
     */
    private static boolean quit = false;

    /**
     * Starts true so the first pass of the main loop stages whatever is already in input without
     * waiting for a signal.
     */
    protected static boolean dumpPending = true;

    /**
     * Assigned in main after the workers start, but before the first file can be queued, so a
     * worker never reads it while it is null.
     */
    private static File outputDir = null;

    /**
     * Lets the ALRM handler cut the main loop's 250 ms wait short.
     */
    protected static final Object signalLock = new Object();

    private static final Object queueLock = new Object();

    /**
     * Holds File objects already moved into temp; workers take them with poll, so each file goes
     * to exactly one worker.
     */
    private static final ConcurrentLinkedQueue pendingFiles = new ConcurrentLinkedQueue();

    public static void main(String[] args) {
        Builder cfgbuilder = new Builder(args);
        // The directory holding ready, input, temp and output is taken from args[4].
        String ipcPath = args[4];
        HeartbeatMonitor watchdog = new HeartbeatMonitor(ipcPath);
        // With no live heartbeat the process returns before installing the handler or creating any
        // file or directory.
        if (!watchdog.isHeartbeatAlive()) {
            return;
        }
        // The handler only flags a dump and notifies; the staging itself happens on the main
        // thread at its next loop pass.
        Signal.handle(new Signal("ALRM"), new SignalHandler() {
            @Override
            public final void handle(Signal signal) {
                FrameIndexRegistry.dumpPending = true;
                synchronized (FrameIndexRegistry.signalLock) {
                    FrameIndexRegistry.signalLock.notify();
                }
            }
        });
        // ready is created only after the handler is installed, so an ALRM sent once ready exists
        // reaches the handler; createNewFile returns false without throwing if the file already
        // exists, so only an I/O error exits with status 1.
        File ready = new File(ipcPath, "ready");
        try {
            ready.createNewFile();
        } catch (IOException e) {
            System.exit(1);
        }
        TT.initialize(cfgbuilder);
        // All five threads run this same instance, and everything they share is static.
        FrameIndexRegistry worker = new FrameIndexRegistry();
        Thread[] workers = new Thread[5];
        for (int i = 0; i < 5; i++) {
            workers[i] = new Thread(worker);
            workers[i].start();
        }
        File input = new File(ipcPath, "input");
        File temp  = new File(ipcPath, "temp");
        outputDir  = new File(ipcPath, "output");
        input.mkdirs();
        temp.mkdirs();
        outputDir.mkdirs();
        // Each pass waits at most 250 ms, so the heartbeat is rechecked about four times a second,
        // while a signal wakes the loop sooner.
        while (Boolean.TRUE && watchdog.isHeartbeatAlive()) {
            if (dumpPending) {
                stageInput(input, temp);
                wakeWorkers(false);
                dumpPending = false;
            }
            synchronized (signalLock) {
                try {
                    signalLock.wait(250);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
        // Shutdown sets quit, wakes every waiting worker even with an empty queue, then joins all
        // five, so main returns only after files already in progress are finished.
        quit = true;
        wakeWorkers(true);
        for (int i = 0; i < 5; i++) {
            try {
                workers[i].join();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Precondition: the calling thread must have a map installed by run, which holds only while
     * transform runs on a worker; otherwise get returns null and put throws NullPointerException.
     * The stored InstData keeps its locals fields null until registerLocalsTable fills them.
     */
    public static long getFrameIndex(int lineNumber, String key) {
        Map myframes = (Map) frameTable.get();
        long frameIndex = frameCounter.incrementAndGet();
        InstData v = new InstData(lineNumber, key);
        myframes.put((Object) new Long(frameIndex), (Object) v);
        return frameIndex;
    }

    /**
     * The int index is boxed as a Long so it matches keys made by getFrameIndex, and an index not
     * recorded on this thread is ignored. Every frame must pass through here before run writes it,
     * because its slotIndices and names are read without a null check.
     */
    public static void registerLocalsTable(int frameIndex, int[] slotIndices, String[] names, int maxLocals) {
        Map myframes = (Map) frameTable.get();
        InstData v = (InstData) myframes.get((Object) new Long(frameIndex));
        if (v == null) return;
        v.names = names;
        v.slotIndices = slotIndices;
        v.maxLocals = maxLocals;
    }

    /**
     * Without force, no wakeup is sent when nothing is queued; shutdown passes true so that
     * waiting workers see quit.
     */
    private static void wakeWorkers(boolean force) {
        if (pendingFiles.isEmpty() && !force) {
            return;
        }
        try {
            synchronized (queueLock) {
                queueLock.notifyAll();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Renaming into temp claims a file so the next scan does not queue it again; a file whose
     * rename fails stays in input and is tried again on the next dump. If input is not a
     * directory, listFiles returns null and the exception is caught and printed, so nothing is
     * staged.
     */
    private static void stageInput(File input, File temp) {
        try {
            for (final File pending : input.listFiles()) {
                File newFile = new File(temp, pending.getName());
                if (!pending.renameTo(newFile)) continue;
                pending.delete();
                pendingFiles.add((Object) (newFile));
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void run() {
        File file;
        while (true) {
            if (quit) return;
            // The fast path takes a queued file without locking; only an empty queue leads to
            // waiting.
            if ((file = (File) pendingFiles.poll()) == null) {
                synchronized (queueLock) {
                    // notifyAll wakes all five workers but each file goes to only one, so every
                    // wakeup re-polls and the workers that got nothing go back to waiting.
                    while (!quit && file == null) {
                        try {
                            queueLock.wait();
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                        file = (File) pendingFiles.poll();
                    }
                }
            }
            if (quit) return;
            DataInputStream dis = null;
            DataOutputStream dos = null;
            try {
                File inFile = file;
                // The input layout is int vmIndex, int insts, int length plus name bytes, three
                // flag bytes where 1 means true, then int length plus class bytes.
                if (file != null && inFile.exists()) {
                    dis = new DataInputStream(new FileInputStream(inFile));
                    int vmIndex = dis.readInt();
                    int insts = dis.readInt();
                    byte[] nameBytes = new byte[dis.readInt()];
                    dis.read(nameBytes);
                    String name = new String(nameBytes);
                    boolean debug = dis.readByte() == 1;
                    boolean basicBlocks = dis.readByte() == 1;
                    boolean localsIndexes = dis.readByte() == 1;
                    byte[] classBytes = new byte[dis.readInt()];
                    dis.read(classBytes);
                    dis.close();
                    // The input is deleted before transforming, so a file whose transform throws
                    // is not tried again; the error is only printed.
                    inFile.delete();
                    Map frames = new HashMap();
                    frameTable.set((Object) frames);
                    byte[] newBytes = TT.transform(insts, name, null, classBytes, debug, basicBlocks, localsIndexes, new String[0], null, vmIndex);
                    // Writing to name.temp and then renaming means output never holds a
                    // half-written file under its final name.
                    File tempFile = new File(outputDir, inFile.getName() + ".temp");
                    File outputFile = new File(outputDir, inFile.getName());
                    dos = new DataOutputStream(new FileOutputStream(tempFile));
                    dos.writeInt(newBytes.length);
                    dos.write(newBytes);
                    // one record per frame registered while transforming
                    dos.writeInt(frames.size());
                    // Each record is long id, int line, int length plus key bytes, int maxLocals,
                    // int count plus slot ints, then int count plus length-prefixed names; strings
                    // use the platform default charset. Records follow HashMap order, not id
                    // order, so frames 41 and 42 may be written as 42 then 41 after a count of 2.
                    Iterator iter = frames.entrySet().iterator();
                    Map.Entry me;
                    while (iter.hasNext()) {
                        me = (Map.Entry) iter.next();
                        dos.writeLong(((Long) me.getKey()).longValue());
                        InstData v = (InstData) me.getValue();
                        dos.writeInt(v.lineNumber);
                        byte[] pc = v.key.getBytes();
                        dos.writeInt(pc.length);
                        dos.write(pc);

                        dos.writeInt(v.maxLocals);
                        dos.writeInt(v.slotIndices.length);
                        for (int x = 0; x < v.slotIndices.length; x++) {
                            dos.writeInt(v.slotIndices[x]);
                        }

                        dos.writeInt(v.names.length);
                        for (int x = 0; x < v.names.length; x++) {
                            byte[] localsName = v.names[x].getBytes();
                            dos.writeInt(localsName.length);
                            dos.write(localsName);
                        }
                    }
                    dos.close();
                    if (tempFile.renameTo(outputFile))
                        tempFile.delete();
                    // The continue still runs the finally block, which clears the thread's map and
                    // closes both streams again.
                    continue;
                }
                // Reached when the file is null or already gone; nothing was opened, so both
                // closes do nothing.
                closeQuietly(dis);
                closeQuietly(dos);
                continue;
            } catch (Throwable t) {
                t.printStackTrace();
            }
            finally {
                // Removing the map keeps frames from one file out of the next file this thread
                // handles.
                frameTable.remove();
                closeQuietly(dis);
                closeQuietly(dos);
            }
        }
    }

    /**
     * Null is accepted and close errors are printed, not thrown, so cleanup in finally cannot hide
     * an earlier error.
     */
    private static void closeQuietly(Closeable o) {
        if (o == null) return;
        try {
            o.close();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

}
