package com.calnedor.puzzleforchildren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.puzzle.ui.PlaybackCallback;
import app.puzzle.ui.PuzzleEventListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameLoopThreadTest implements GameListener, PuzzleEventListener {
    private final List<String> events = new ArrayList<>();

    @Override public void onAnimationEvent(PlaybackCallback cb, int model, GameImageView.AnimationEventType type) {
        events.add(type + " " + model);
    }
    @Override public void onPieceEvent(PlaybackCallback cb) { }
    @Override public void onStopped(PlaybackCallback cb) { }
    @Override public void onPause(PlaybackCallback cb) { events.add("paused"); }
    @Override public void onResume(PlaybackCallback cb) { events.add("resumed"); }
    @Override public void onDestroy(PlaybackCallback cb) { events.add("released"); }
    @Override public void onFrameChanged(PlaybackCallback cb) { }
    @Override public void onLoopFinished(GameLoopThread loop) { }
    @Override public void onLoopAdvanced(GameLoopThread loop) { }
    @Override public void onLoopPausedOrResumed(GameLoopThread loop) { }
    @Override public void onTick(GameLoopThread loop) { }

    @Test
    public void theLoopStepsAViewThroughItsFramesUntilTheSequenceEndsOnce() {
        GameImageView view = new GameImageView(RuntimeEnvironment.getApplication());
        PuzzleState model = new PuzzleState();
        model.setFrames(new int[]{R.drawable.star3, R.drawable.star4, R.drawable.star5});
        model.setFrameSequence(new int[]{0, 1, 2, 1});
        model.setFrameDelayFromCount(3);
        model.setAlphaRange(0f, 1f);
        model.setAlphaDuration(330);
        model.setAlphaAnimating(true);
        view.setModels(model);
        view.setAnimationListener(this);
        GameLoopThread loop = new GameLoopThread(this);
        loop.addCallback(view);
        loop.start();

        Ticks.until(() -> events.contains("ALPHA 0"), 2000);
        assertEquals(1f, view.getAlpha(), 0f);
        assertEquals("frames wait until played", 0, model.getCurrentFrame());

        model.setPlaying(true);
        Ticks.until(() -> model.getCurrentFrame() == 2, 2000);
        loop.requestPause();
        Ticks.until(() -> events.contains("paused"), 2000);
        int frame = model.getCurrentFrame();
        Ticks.run(400);
        assertEquals("no stepping while paused", frame, model.getCurrentFrame());

        loop.wakeIfPaused();
        Ticks.until(() -> events.contains("ANIMATION 0"), 3000);
        assertTrue(events.contains("resumed"));
        assertEquals(3, model.getCurrentFrame());
        Ticks.run(300);
        assertEquals("reported once", 1, events.stream().filter("ANIMATION 0"::equals).count());

        loop.shutdown();
        assertTrue(events.contains("released"));
    }

    @Test
    public void aLoopStoppedBeforeOrRightAfterItsStartHasEndedWhenTheStopReturns() {
        new GameLoopThread(this).shutdown();
        GameLoopThread loop = new GameLoopThread(this);
        loop.start();
        loop.finish();
        assertFalse(loop.isAlive());
    }

    @Test
    public void anAlphaRampCoversExactlyItsRangeWhenItsDurationIsNoWholeNumberOfTicks() {
        PuzzleState model = new PuzzleState();
        model.setAlphaRange(0f, 0.5f);
        model.setAlphaDuration(100);
        float alpha = 0f;
        while (!model.isAllStepsTaken()) {
            alpha += model.nextStep();
        }
        assertEquals(0.5f, alpha, 0.001f);
    }

    @Test
    public void aFrameCounterFiresOnceWhenItsCountIsReached() {
        int[] fired = {0};
        FrameCounter counter = new FrameCounter() {
            @Override
            public void onThreshold() {
                fired[0]++;
            }
        };
        counter.setThreshold(100);
        counter.tick();
        counter.start();
        counter.tick();
        counter.tick();
        counter.tick();
        assertEquals(0, fired[0]);
        counter.tick();
        counter.tick();
        assertEquals(1, fired[0]);
    }
}
