/*
 * Runs a timing loop on its own thread. Every 33 ms it seeks each registered PlaybackCallback to
 * the elapsed time, then posts a tick to the main thread, where the callbacks tick and the
 * listener hears onTick. A pause flag makes the loop wait on the thread's own monitor until
 * wakeIfPaused notifies it. finish and shutdown both stop the loop and join the thread. finish
 * then gives the callbacks a last tick and releases them, while shutdown recycles them and drops
 * every reference; stateLock keeps the two from interleaving.
 */
package com.calnedor.puzzleforchildren;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.puzzle.ui.PlaybackCallback;
import app.puzzle.ui.PuzzleEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GameLoopThread extends Thread {
    /**
     * Bound to the main looper in run(), so tickRunnable executes on the main thread; it is null
     * until run() starts and again after shutdown.
     */
    private Handler handler;
    private TickRunnable tickRunnable;
    private PuzzleEventListener listener;
    // Running from construction, so a stop that comes before run() begins still ends the loop.
    private volatile boolean running = true;
    private List<PlaybackCallback> callbacks;
    /**
     * Set by the first releaseAll; callbacks get start() before release or recycle only while this
     * is still false.
     */
    private boolean released = false;
    private volatile boolean paused = false;
    private long startDelayMs;
    /**
     * Milliseconds passed to seekTo; it grows by 33 on each loop pass and is written only by the
     * loop thread.
     */
    private long elapsed = 0;
    private Object stateLock = new Object();

    public GameLoopThread(PuzzleEventListener listener) {
        this(listener, 0);
    }

    public GameLoopThread(PuzzleEventListener listener, int startDelayMs) {
        this.listener = listener;
        callbacks = Collections.synchronizedList(new ArrayList<>());
        released = false;
        paused = false;
        this.startDelayMs = startDelayMs;
    }

    /**
     * The first call starts each callback and then releases it; later calls only release, because
     * started reads the flag before it is set.
     */
    private void releaseAll() {
        if (callbacks != null) {
            boolean started = released;
            released = true;
            synchronized (callbacks) {
                for (PlaybackCallback cb : callbacks) {
                    if (!started) {
                        cb.start();
                    }
                    cb.release();
                }
            }
        }
    }

    public enum Command {
        CREATE,
        STOP_AND_FULL_RELEASE,
        STOP_AND_SOFT_RELEASE,
        PAUSE,
        START,
        UNPAUSE
    }

    /**
     * Null is ignored. Adding under the list's lock keeps the list from changing while any loop
     * over the callbacks is in progress.
     */
    public void addCallback(PlaybackCallback cb) {
        if (cb != null) {
            synchronized (callbacks) {
                callbacks.add(cb);
            }
        }
    }

    /**
     * Only sets the flag; the loop sees it at the top of its next pass, so one more seek and tick
     * can still follow.
     */
    public void requestPause() {
        this.paused = true;
    }

    /**
     * Stops the thread, recycles all callbacks and drops them together with the listener.
     */
    public void shutdown() {
        synchronized (stateLock) {
            stopAndJoin();
            if (callbacks != null) {
                synchronized (callbacks) {
                    for (PlaybackCallback cb : this.callbacks) {
                        if (!released) {
                            cb.start();
                        }
                        cb.recycle();
                    }
                }
            }
            this.listener = null;
            this.callbacks = null;
            // Passing null removes every pending callback and message on the handler. That handler
            // is on the main looper, so this clears more than the tick. A loop that never ran has
            // no handler.
            if (handler != null)
                handler.removeCallbacks(null);
            this.handler = null;
            this.tickRunnable = null;
        }
    }

    /**
     * A second call does nothing, since running is already false. Join on a thread that was never
     * started returns at once, so this also works before start(). The wake comes first so a loop
     * blocked in wait() can go on, see running is false and exit; without it join would block
     * while the loop waits.
     */
    private void stopAndJoin() {
        if (running) {
            this.running = false;
            wakeIfPaused();
            try {
                this.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ends the loop, then on the caller's thread gives each callback one last tick, tells the
     * listener the loop finished and releases the callbacks.
     */
    public void finish() {
        synchronized (stateLock) {
            stopAndJoin();
            finishCallbacks();
        }
    }

    private void finishCallbacks() {
        if (callbacks != null) {
            synchronized (callbacks) {
                for (PlaybackCallback cb : callbacks) {
                    cb.tick();
                }
            }
        }
        if (this.listener != null) {
            this.listener.onLoopFinished(this);
        }
        releaseAll();
    }

    /**
     * Posted to the main thread once per loop pass. It checks running before each callback, so a
     * stop in mid-list skips the remaining callbacks and the listener's onTick.
     */
    private class TickRunnable implements Runnable {
        @Override
        public void run() {
            if (GameLoopThread.this.running) {
                synchronized (GameLoopThread.this.callbacks) {
                    for (PlaybackCallback cb : GameLoopThread.this.callbacks) {
                        if (!GameLoopThread.this.running) {
                            break;
                        }
                        cb.tick();
                    }
                }
                if (GameLoopThread.this.running && GameLoopThread.this.listener != null) {
                    GameLoopThread.this.listener.onTick(GameLoopThread.this);
                }
            }
        }
    }

    /**
     * Clears the flag before notify so the loop, reading it under the same monitor, does not wait
     * again.
     */
    public void wakeIfPaused() {
        if (this.paused) {
            this.paused = false;
            synchronized (this) {
                notify();
            }
        }
    }

    /**
     * Runs on the loop thread while it holds the thread's monitor; it stops calling callbacks as
     * soon as running turns false.
     */
    private void reportPaused() {
        if (running) {
            synchronized (callbacks) {
                for (PlaybackCallback cb : callbacks) {
                    if (running) {
                        cb.onLoopPaused();
                    } else {
                        break;
                    }
                }
            }
            if (running) {
                this.listener.onLoopPausedOrResumed(this);
            }
        }
    }

    /**
     * Also runs when the wait ended because of a stop, and then does nothing since running is
     * false.
     */
    private void reportResumed() {
        if (running) {
            synchronized (callbacks) {
                for (PlaybackCallback cb : callbacks) {
                    if (running) {
                        cb.onLoopResumed();
                    } else {
                        break;
                    }
                }
            }
            if (running) {
                this.listener.onLoopPausedOrResumed(this);
            }
        }
    }

    private void postTick() {
        handler.post(tickRunnable);
    }

    /**
     * Seeks every callback to the same elapsed value, then tells the listener the loop advanced.
     * The first pass seeks to 0 and the second to 33, because the increment comes after this call.
     */
    private void seekAll() {
        if (running) {
            synchronized (callbacks) {
                for (PlaybackCallback cb : callbacks) {
                    if (running) {
                        cb.seekTo(elapsed);
                    } else {
                        break;
                    }
                }
            }
            if (running && this.listener != null) {
                this.listener.onLoopAdvanced(this);
            }
        }
    }

    @Override
    public void run() {
        super.run();
        // Clears a pause requested before the thread started, so the first pass runs unpaused.
        wakeIfPaused();
        Looper.prepare();
        handler = new Handler(Looper.getMainLooper());
        tickRunnable = new TickRunnable();
        try {
            // Initial delay; an interrupt during it ends the thread before a single pass.
            Thread.sleep(startDelayMs);
        } catch (InterruptedException e) {
            running = false;
            Log.d("thethread", "is leaving thread");
            handler.removeCallbacks(null);
            Log.d("thethread", "last row in thread leaving thread");
            return;
        }
        while (running) {
            // wait if paused
            if (paused) {
                synchronized (this) {
                    try {
                        // Callbacks hear of the pause, and of the resumption once woken. Both
                        // steps report onLoopPausedOrResumed while the loop is running. The flag is
                        // read again under the lock, so a wake that came before wait() is not lost.
                        reportPaused();
                        if (paused)
                            wait();
                        reportResumed();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }
            // advance callbacks to the elapsed time
            seekAll();
            // run the tick on the main thread
            postTick();
            // elapsed time calculation
            this.elapsed += 33;
            // An interrupt that arrives outside sleep is caught here, ending the loop before the
            // next sleep.
            if (isInterrupted()) {
                running = false;
                break;
            }
            // sleep
            try {
                // Skips the sleep once stopped, so a caller blocked in join is not held another 33
                // ms.
                if (running) {
                    Thread.sleep(33);
                }
            } catch (InterruptedException e) {
                running = false;
                break;
            }
        }
        Log.d("thethread", "is leaving thread");
        handler.removeCallbacks(null);
        Log.d("thethread", "last row in thread leaving thread");
    }
}
