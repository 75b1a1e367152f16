/*
 * Shows a timed sequence of bitmap frames on an ImageView and reports a normal finish to a caller.
 * FrameAnimator owns the bitmaps. Each restart() launches a new AnimationThread that ticks every
 * 33 ms, picks frames by elapsed time and posts each draw to the main thread. A run that ends by
 * itself posts true back to FrameAnimator.onResult, which forwards it to the weakly held caller
 * callback. Frame order, timing and looping come from an AnimationConfig.
 */
package app.puzzle.ui;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.calnedor.puzzleforchildren.GameUtils;
import com.calnedor.puzzleforchildren.R;

import java.lang.ref.WeakReference;

/**
 * Plays a start frame animation on an ImageView on a background thread and reports
 * the result to a {@link ResultCallback}.
 */
public abstract class StartAnimator implements ResultCallback{

    /**
     * Type 1 picks the looping LongStartConfig. Type 0 and every other value get ShortStartConfig.
     */
    public static StartAnimator create(int type, ImageView animationView, ResultCallback callback) {
        switch(type) {
            case 1:
                return new FrameAnimator(animationView, callback, new LongStartConfig());
            case 0:
                return new FrameAnimator(animationView, callback, new ShortStartConfig());
            default:
                return new FrameAnimator(animationView, callback, new ShortStartConfig());
        }
    }

    public abstract void cancel();

    public abstract void stop();

    /**
     * Only restart leads to startAnimation, so an animator from create draws nothing until restart
     * is called.
     */
    public abstract void restart();

    private static class FrameAnimator extends StartAnimator {
        /**
         * Weakly held: once the callback object has been collected, get returns null and onResult
         * drops the result.
         */
        private WeakReference<ResultCallback> callbackRef;
        private ImageView view;
        private AnimationThread thread;
        private MediaPlayer sound;
        private BitmapDrawable[] frames;
        private int frameDuration;
        /**
         * Positions into frames, in play order. A position may repeat so that its bitmap is
         * reused.
         */
        private int[] frameIndices;
        /**
         * Filled from getLoopCount and used as a raw sound resource id, with -1 meaning no sound.
         */
        private int soundRes;
        private boolean looping;
        private boolean sequential;
        private int[] frameResIds;
        private boolean cancelled;
        private boolean framesLoaded;

        public FrameAnimator(ImageView view, ResultCallback callback, AnimationConfig config) {
            this.view = view;
            this.callbackRef = new WeakReference<ResultCallback>(callback);
            this.cancelled = false;
            this.frameIndices = config.getFrameIndices();
            this.frameDuration = config.getFrameDuration();
            this.soundRes = config.getLoopCount();
            this.frameResIds = config.getFrameResources(view.getResources());
            this.looping = config.isLooping();
            this.sequential = config.isSequential();
        }

        /**
         * interrupt only asks the thread to end. The reference is dropped at once, so a later
         * restart creates a fresh thread.
         */
        private synchronized void stopThread() {
            if (thread != null) {
                thread.interrupt();
                thread = null;
            }
        }

        /**
         * cancelled is set first, so a result the thread has already posted is ignored in
         * onResult. Afterwards view is null, so restart does nothing.
         */
        public void cancel() {
            this.cancelled = true;
            stopThread();
            releaseResources();
        }

        /**
         * The running thread is told to stop before the new one is created. Bitmaps are decoded on
         * the first call and reused after that.
         */
        public void restart() {
            if (view != null) {
                stopThread();
                loadFrames(view);
                startAnimation();
            }
        }

        /**
         * Keeps the bitmaps and the view, so restart can play again from the first frame with a
         * new thread.
         */
        public void stop() {
            stopThread();
        }

        /**
         * Recycled bitmaps cannot be drawn again, so frames is dropped and framesLoaded is reset.
         * view is nulled as well, which turns restart and startAnimation into no-ops.
         */
        protected void releaseResources() {
            if (thread != null) {
                thread = null;
            }
            if (sound != null) {
                sound.reset();
                sound.release();
                sound = null;
            }
            if (view != null) {
                GameUtils.applyBackground(view, null);
            }
            if (frames != null) {
                for(int i = 0; i < frames.length; i++) {
                    if (frames[i] != null) {
                        frames[i].getBitmap().recycle();
                        frames[i] = null;
                    }
                }
                frames = null;
            }
            framesLoaded = false;
            view = null;
        }

        /**
         * Decodes one scaled drawable per entry of frameResIds, so frames[i] belongs to
         * frameResIds[i]. The view only supplies Resources.
         */
        protected synchronized BitmapDrawable[] loadFrames(View view) {
            if(!framesLoaded) {
                framesLoaded = true;
                Resources r = view.getResources();
                BitmapDrawable[] scaledFrames = new BitmapDrawable[frameResIds.length];
                int j = 0;
                for (int resId : frameResIds) {
                    scaledFrames[j] = GameUtils.loadScaledDrawable(r, resId);
                    j++;
                }
                frames = scaledFrames;
            }
            return frames;
        }

        /**
         * Each call builds a new thread, since a Thread can be started only once. With soundRes
         * -1, as both configs give, the thread starts at once.
         */
        protected void startAnimation() {
            if (view != null && !cancelled) {
                thread = new AnimationThread(view, this, new FrameState(frameIndices, frames, frameDuration, looping, sequential));
                if (soundRes != -1) {
                    sound = MediaPlayer.create(view.getContext(), soundRes);
                    sound.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            thread.start();
                        }
                    });
                    sound.start();
                } else {
                    thread.start();
                }
            }
        }

        protected WeakReference<ResultCallback> getCallback() {
            return callbackRef;
        }

        /**
         * Runs on the main thread through notifyDone. thread is cleared before stopThread, so the
         * finished thread is not interrupted. Only a true result reaches the caller, and the
         * argument is returned unchanged.
         */
        public boolean onResult(boolean result) {
            if (!cancelled) {
                thread = null;
                WeakReference<ResultCallback> callbackRef = getCallback();
                final ResultCallback callback = callbackRef.get();
                stopThread();
                if (result && callback != null) {
                    callback.onResult(result);
                }
            }
            return result;

        }

        /**
         * Per-run settings for one thread. frames is the same array object that FrameAnimator
         * holds, not a copy.
         */
        private static class FrameState {
            private int[] frameIds;
            private BitmapDrawable[] frames;
            private int frameDuration;
            private boolean looping;
            private boolean sequential;

            public FrameState(int[] frameIds, BitmapDrawable[] frames, int frameDuration, boolean looping, boolean sequential) {
                this.frameIds = frameIds;
                this.frames = frames;
                this.frameDuration = frameDuration;
                this.looping = looping;
                this.sequential = sequential;
            }

            public int[] getFrameIds() {
                return frameIds;
            }

            public int getFrameDuration() {
                return frameDuration;
            }

            public BitmapDrawable[] getFrames() {
                return frames;
            }

            public boolean isLooping() {
                return looping;
            }

            public boolean isSequential() {
                return sequential;
            }
        }

        private static class AnimationThread extends Thread {
            private ImageView view;
            private ResultCallback callback;
            private FrameState state;
            private Handler handler;
            private DrawTask drawTask;
            private final int fps = 30;
            /**
             * 1000/30 in integer math gives 33 ms per tick, about 30.3 ticks per second.
             */
            private final int frameIntervalMs = 1000/fps;
            private final int noFrameIndex = -1;
            private int frameIndex = 0;
            /**
             * Position in frames chosen by advanceFrame on this thread and drawn by applyFrame on
             * the main thread.
             */
            private int currentFrame = -1;
            private long startTimeMs;
            /**
             * Milliseconds into the current pass. 33 is added per tick, and it resets to 0 when a
             * looping pass wraps.
             */
            private long elapsedMs = 0L;
            private boolean firstPass = true;

            public AnimationThread(ImageView view, ResultCallback callback, FrameState state) {
                super();
                this.view = view;
                this.callback = callback;
                this.state = state;
            }

            /**
             * One instance is posted every tick. It draws only when advanceFrame has chosen a new
             * frame.
             */
            private class DrawTask implements Runnable {
                @Override
                public void run() {
                    applyFrame(0);
                }
            }

            private void postFrame() {
                handler.post(drawTask);
            }

            /**
             * Shows frameIds[frameIndex] once elapsedMs reaches its boundary. On the first pass
             * the boundary is duration*frameIndex, so position 0 shows at once. With
             * ShortStartConfig's 433 ms, position 1 shows at elapsed 462, the first tick at or
             * past 433. After a wrap, elapsedMs restarts at 0 just as the last position is shown.
             * Later passes therefore use duration*(frameIndex+1), which keeps that last frame up
             * for a full duration.
             */
            private void advanceFrame(int frameLength) {
                int frameBoundary = firstPass ? state.getFrameDuration() * (frameIndex) : state.getFrameDuration() * (frameIndex+1);
                if (elapsedMs >= frameBoundary) {
                    //advance to next frame; it is drawn by postFrame
                    currentFrame = state.getFrameIds()[frameIndex];
                    if (state.isLooping()) {
                        // Looping wraps by modulo: LongStartConfig's nine positions run 0 to 8,
                        // then back to 0.
                        frameIndex = ++frameIndex % frameLength;
                        if (frameIndex == 0) {
                            elapsedMs = 0;
                            //after the first pass the frame boundaries use the next frame index
                            firstPass = false;
                        }
                    } else {
                        //animate to the end then stop
                        frameIndex++;
                    }
                }
            }

            /**
             * Posts through the main-looper handler, so the callback runs on the UI thread. A
             * false result is never posted.
             */
            protected void notifyDone(final boolean result) {
                if (result) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(result);
                        }
                    });
                }
            }

            /**
             * Runs on the main thread. Resetting currentFrame means each chosen frame is applied
             * once, however many DrawTasks are posted.
             */
            protected void applyFrame(Integer ... discard) {
                if (currentFrame != noFrameIndex) {
                    BitmapDrawable currentFrameDrawable = state.getFrames()[currentFrame];
                    GameUtils.applyBackground(view, currentFrameDrawable);
                    currentFrame = noFrameIndex;
                }
            }

            @Override
            public void run() {
                super.run();
                Looper.prepare();
                boolean stop = false;
                boolean result = true;
                boolean sequentialFinishing = false;
                handler = new Handler(Looper.getMainLooper());
                int frameLength = state.getFrameIds().length;
                // Absolute schedule: each tick adds 33 ms to startTimeMs and sleeps only what
                // remains, so time spent working does not add drift. When behind schedule, sleep
                // is negative and skipped.
                startTimeMs = System.currentTimeMillis();
                drawTask = new DrawTask();
                while(!stop) {
                    try {
                        // Holds the last frame for its full duration. With frameIndex equal to
                        // frameLength, ShortStartConfig's boundary is 433*4 = 1732 ms, after which
                        // the run ends with result true.
                        if (sequentialFinishing) {
                            int frameBoundary = firstPass ? state.getFrameDuration() * (frameIndex) : state.getFrameDuration() * (frameIndex+1);
                            startTimeMs += frameIntervalMs;
                            elapsedMs += frameIntervalMs;
                            long sleep = startTimeMs - System.currentTimeMillis();
                            if (sleep >= 0) {
                                Thread.sleep(sleep);
                            }
                            if (elapsedMs >= frameBoundary) {
                                stop = true;
                            }

                        } else {
                            //advance frame starts out drawing the first frame no matter what
                            advanceFrame(frameLength);

                            postFrame();

                            startTimeMs += frameIntervalMs;
                            elapsedMs += frameIntervalMs;
                            long sleep = startTimeMs - System.currentTimeMillis();

                            if (this.isInterrupted()) {
                                //thread stop requested
                                stop = true;
                                result = false;
                            } else if (state.isLooping() || frameIndex < frameLength) {
                                if (sleep >= 0) {
                                    Thread.sleep(sleep);
                                }
                            } else if (state.isSequential()) {
                                if (sleep >= 0) {
                                    Thread.sleep(sleep);
                                }
                                sequentialFinishing = true;
                            } else {
                                //animation is complete and all frames drawn
                                stop = true;
                                result = true;
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        stop = true;
                        result = false;
                    }
                }
                notifyDone(result);
            }
        }
    }

    /**
     * Nine positions over seven bitmaps, at 4500/9 = 500 ms each; positions 4 and 3 reuse their
     * bitmaps. Because it loops, its sequential flag is never reached.
     */
    private static class LongStartConfig implements AnimationConfig {

        private final int[] frameIndices = new int[] { 0,1,2,3,4,5,4,3,6 };
        private final int totalDurationMs = 4500;
        private final int frameDurationMs = totalDurationMs / frameIndices.length;

        private LongStartConfig() {
        }

        public int[] getFrameResources(Resources res) {
            return new int[] {
                    R.drawable.start_animation_4,
                    R.drawable.start_animation_5,
                    R.drawable.start_animation_6,
                    R.drawable.start_animation_7,
                    R.drawable.start_animation_8,
                    R.drawable.start_animation_9,
                    R.drawable.start_animation_3 };
        }

        public int getFrameDuration() {
            return frameDurationMs;
        }

        public boolean isSequential() {
            return true;
        }

        public boolean isLooping() {
            return true;
        }

        public int[] getFrameIndices() {
            return frameIndices;
        }

        public int getLoopCount() {
            return -1;
        }
    }

    /**
     * Plays once and finishes; the splash starts its song and the long animation on that result.
     */
    private static class ShortStartConfig implements AnimationConfig {
        /**
         * 1733/4 in integer math gives 433 ms per frame, so the held end falls at 1732 ms.
         */
        private final int[] frameIndices = new int[] { 0,1,2,3 };
        private final int totalDurationMs = 1733;
        private final int frameDurationMs = totalDurationMs / frameIndices.length;

        private ShortStartConfig() {
        }

        public int[] getFrameResources(Resources res) {
            return new int[] {
                R.drawable.start_animation_0,
                R.drawable.start_animation_1,
                R.drawable.start_animation_2,
                R.drawable.start_animation_3 };
        }

        public int getFrameDuration() {
            return frameDurationMs;
        }

        public boolean isSequential() {
            return true;
        }

        public boolean isLooping() {
            return false;
        }

        public int[] getFrameIndices() {
            return frameIndices;
        }

        public int getLoopCount() {
            return -1;
        }
    }

    /**
     * getFrameIndices entries are positions into the array from getFrameResources.
     * getFrameDuration is in milliseconds per position.
     */
    private interface AnimationConfig {
        public int[] getFrameResources(Resources resources);
        public int getFrameDuration();
        public boolean isLooping();
        public int[] getFrameIndices();
        public int getLoopCount();
        public boolean isSequential();
    }

}
