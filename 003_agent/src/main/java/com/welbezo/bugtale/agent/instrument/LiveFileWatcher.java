/*
 * Polls a file named live inside a given directory. It reports not alive once the file disappears
 * or its modification time stops changing.
 */
package com.welbezo.bugtale.agent.instrument;

import java.io.File;

public final class LiveFileWatcher {

    private final File liveFile;
    private long lastModified;
    private long staleSince;

    public LiveFileWatcher(String path) {
        this.liveFile = new File(path, "live");
        // If the file is missing now, lastModified stays 0. The first isAlive that finds the file
        // then sees a change and resets the stale timer.
        if (!this.liveFile.exists()) {
            return;
        }

        this.lastModified = this.liveFile.lastModified();
        this.staleSince = 0L;
    }

    // False once the file is gone or its timestamp has not changed for more than 10 seconds.
    public final boolean isAlive() {
        try {
            if (!this.liveFile.exists()) {
                return false;
            } else {
                long lm = this.liveFile.lastModified();
                if (this.lastModified == lm) {
                    // The 10-second window counts from the first poll that sees no change. With
                    // polls at 0 s and 11 s showing the same time, the second poll returns false,
                    // and later calls keep returning false until the time changes.
                    if (this.staleSince == 0L) {
                        this.staleSince = System.currentTimeMillis();
                    } else if (System.currentTimeMillis() > this.staleSince + 10000L) {
                        return false;
                    }
                } else {
                    this.staleSince = 0L;
                }
                
                this.lastModified = lm;
            }
        } catch (Throwable t) {
            // Any failure during the check is printed and treated as alive.
            t.printStackTrace();
        }

        return true;
    }
}
