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
        running = true;
    }

    public void stop() {
        running = false;
    }

    /**
     * Ticks are 33 ms frames, so a threshold of 100 fires on the fourth tick. The count is never
     * reset, so a restart fires on the next tick.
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
