/*
 * Reports whether the file named live in rootDir is still being touched, judged by changes in its
 * modification time.
 */
package com.welbezo.bugtale.agent.instrument;

import java.io.File;

public final class HeartbeatMonitor {

    private final File liveFile;
    private long lastModified;
    private long firstSeenAt;

    public HeartbeatMonitor(final String rootDir) {
        this.liveFile = new File(rootDir, "live");
        // If the file is missing now, lastModified stays 0 and the first later check compares
        // against that.
        if(!this.liveFile.exists()) return;
        this.lastModified = this.liveFile.lastModified();
        this.firstSeenAt = 0;
    }

    public final boolean isHeartbeatAlive() {
        try {
            if (!this.liveFile.exists()) return false;
            long currentModified = this.liveFile.lastModified();

            // An unchanged time starts a timer on the first check; for example, if the time is
            // seen unchanged at 0 s, the check at 11 s returns false.
            if (this.lastModified == currentModified) {
                if (this.firstSeenAt == 0) this.firstSeenAt = System.currentTimeMillis();
                    // If I've seen the same timestamp for 10 seconds, I'm likely terminated
                else if (System.currentTimeMillis() > this.firstSeenAt + 10000) {
                    return false;
                }
            } else {
                // Timestamp changed! Reset the "seen at" timer
                this.firstSeenAt = 0;
            }
            this.lastModified = currentModified;
        } catch (final Throwable e) {
            e.printStackTrace();
        }
        return true;
    }
}
