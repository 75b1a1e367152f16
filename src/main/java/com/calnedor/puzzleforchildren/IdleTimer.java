/*
 * Tracks idleness: start records the current time, reset clears it, and isExpired is true once 10
 * seconds pass after a start that no reset followed.
 */
package com.calnedor.puzzleforchildren;

import android.util.Log;

public class IdleTimer {
    private long idleStartMs = 0L;
    private Object lock = new Object();

    IdleTimer() {

    }

    boolean isExpired() {
        synchronized (lock) {
            return this.idleStartMs > 0L && System.currentTimeMillis() - this.idleStartMs >= 10000;
        }
    }

    public void reset() {
        synchronized (lock) {
            this.idleStartMs = 0L;
            Log.d("state", "resetKillAppTimer");
        }
    }

    public void start() {
        synchronized (lock) {
            Log.d("state", "killAppAfterCertainIdleTime");
            this.idleStartMs = System.currentTimeMillis();
        }
    }
}
