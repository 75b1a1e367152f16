package com.calnedor.puzzleforchildren;

import java.util.concurrent.atomic.AtomicInteger;

abstract class FrameCounter {
    private int threshold;
    private boolean running = false;
    private AtomicInteger count = new AtomicInteger(0);

    public abstract void onThreshold();

    public FrameCounter() {
    }

    public void setThreshold(int frames) {
        this.threshold = frames;
    }

    public void start() {
        count.set(0);
        running = true;
    }

    public void stop() {
        running = false;
    }

    /**
     * Ticks are 33 ms frames, so a threshold of 100 fires on the fourth tick. Each start counts
     * from zero again.
     */
    public void tick() {
        if (running) {
            int c = count.incrementAndGet();
            if (c * 33 >= threshold) {
                /**
                 * Thats it. Frames counted to threshold value. No more ticking
                 */
                stop();

                /**
                 * Run action in onThreshold method
                 */
                onThreshold();
            }
        }
    }
}
