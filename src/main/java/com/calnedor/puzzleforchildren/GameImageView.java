package com.calnedor.puzzleforchildren;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import app.puzzle.ui.PlaybackCallback;
import app.puzzle.ui.ToggleListener;

/**
 * An image animated by the game loop. It shows the current model's frame, steps the model's frame
 * sequence, moves by the model's speed and heading and ramps its alpha as the model says, one
 * 33 ms tick at a time, and reports to its listeners. The loop's calls arrive as: seekTo, the
 * elapsed time, on the loop thread; tick on the UI thread; onLoopPaused and onLoopResumed when the
 * loop pauses and goes on; release and recycle when it is let go.
 */
public class GameImageView extends ImageView implements PlaybackCallback {

    public enum AnimationEventType {
        ALPHA, ANIMATION
    }

    private static final int TICK_MS = 33;

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private PuzzleState[] models = new PuzzleState[0];
    private int modelIndex;
    private GameListener animationListener;
    private ToggleListener toggleListener;
    private volatile long elapsed;
    private int frameElapsedMs;
    private boolean prepared;
    private boolean released;
    private float homeX;
    private float homeY;
    private Integer nextX;
    private Integer nextY;

    public GameImageView(Context context) {
        this(context, null);
    }

    public GameImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_XY);
    }

    public void setModels(PuzzleState... models) {
        this.models = models;
        setCurrentModelInUse(0);
    }

    public PuzzleState getCurrentModelInUse() {
        return models[modelIndex];
    }

    public void setCurrentModelInUse(int index) {
        modelIndex = index;
        frameElapsedMs = 0;
        if (prepared) {
            render(getCurrentModelInUse());
        }
    }

    public void setAnimationListener(GameListener listener) {
        animationListener = listener;
    }

    public void setToggleListener(ToggleListener listener) {
        toggleListener = listener;
    }

    /**
     * Goes back to the start frame of the current model's sequence.
     */
    public void resetAnimation() {
        PuzzleState model = getCurrentModelInUse();
        model.setCurrentFrame(model.getStartFrame());
        model.setReady(true);
        frameElapsedMs = 0;
        if (prepared) {
            render(model);
        }
    }

    /**
     * Places the view at x on the next tick.
     */
    public void setNextX(int x) {
        nextX = x;
    }

    public void setNextY(int y) {
        nextY = y;
    }

    protected boolean isPrepared() {
        return prepared;
    }

    /**
     * Puts the view back where it stood when it was first shown.
     */
    protected void resetPosition() {
        setTranslationX(homeX);
        setTranslationY(homeY);
    }

    /**
     * Called at the start of each tick.
     */
    public void onBeforeRender() {
    }

    /**
     * Called at the end of each tick with the loop's elapsed time.
     */
    public void onAfterRender(long elapsed) {
    }

    /**
     * Called once, when the loop lets the view go.
     */
    public void onRelease() {
    }

    /**
     * Called when a model's sequence or alpha ramp ends, before the listener hears of it.
     */
    public void onAnimationEvent(int modelIndex, AnimationEventType type) {
    }

    private void prepare() {
        for (PuzzleState model : models) {
            model.loadDrawables(getResources());
            if (model.getCurrentFrame() < 0) {
                model.setCurrentFrame(model.getStartFrame());
            }
        }
        homeX = getTranslationX();
        homeY = getTranslationY();
        prepared = true;
        render(getCurrentModelInUse());
        if (toggleListener != null) {
            toggleListener.onToggled(true);
        }
    }

    private void render(PuzzleState model) {
        BitmapDrawable[] drawables = model.getDrawables();
        int[] sequence = model.getFrameSequence();
        int position = Math.max(model.getCurrentFrame(), 0);
        int image = sequence != null && position < sequence.length ? sequence[position] : position;
        if (drawables != null && image < drawables.length && drawables[image] != getDrawable()) {
            setImageDrawable(drawables[image]);
        }
    }

    /**
     * Steps the frame sequence; true when a sequence that does not loop has ended.
     */
    private boolean stepFrames(PuzzleState model) {
        model.setReady(false);
        int[] sequence = model.getFrameSequence();
        if (!model.isPlaying() || sequence == null) {
            return false;
        }
        frameElapsedMs += TICK_MS;
        if (frameElapsedMs < model.getFrameDelay()) {
            return false;
        }
        frameElapsedMs = 0;
        int next = model.getCurrentFrame() + 1;
        if (next < sequence.length) {
            model.setCurrentFrame(next);
            model.setReady(true);
            return false;
        }
        if (model.isLooping()) {
            model.setCurrentFrame(Math.min(model.getStartFrame(), sequence.length - 1));
            model.setReady(true);
            return false;
        }
        model.setPlaying(false);
        return true;
    }

    /**
     * Steps the alpha ramp after its start delay; true when the ramp has ended.
     */
    private boolean stepAlpha(PuzzleState model) {
        if (!model.isAlphaAnimating()) {
            return false;
        }
        int ticks = model.getAlphaTicks();
        model.setAlphaTicks(ticks + 1);
        int delayTicks = (model.getAlphaDelay() + TICK_MS - 1) / TICK_MS;
        if (ticks < delayTicks) {
            return false;
        }
        if (ticks == delayTicks) {
            setAlpha(model.getAlphaFrom());
        }
        if (!model.isAllStepsTaken()) {
            setAlpha(Math.max(0f, Math.min(1f, getAlpha() + model.nextStep())));
        }
        if (model.isAllStepsTaken()) {
            setAlpha(model.getAlphaTo());
            model.setAlphaAnimating(false);
            return true;
        }
        return false;
    }

    private void report(AnimationEventType type) {
        onAnimationEvent(modelIndex, type);
        if (animationListener != null) {
            animationListener.onAnimationEvent(this, modelIndex, type);
        }
    }

    @Override
    public void start() {
        if (!prepared && !released) {
            prepare();
        }
    }

    /**
     * One tick of the game loop, on the UI thread.
     */
    @Override
    public void tick() {
        if (released || models.length == 0) {
            return;
        }
        if (!prepared) {
            prepare();
        }
        onBeforeRender();
        PuzzleState model = getCurrentModelInUse();
        if (nextX != null) {
            setX(nextX);
            nextX = null;
        }
        if (nextY != null) {
            setY(nextY);
            nextY = null;
        }
        boolean sequenceEnded = stepFrames(model);
        if (model.isRunning()) {
            setTranslationX(getTranslationX() + model.getOffsetX());
            setTranslationY(getTranslationY() + model.getOffsetY());
        }
        boolean alphaEnded = stepAlpha(model);
        render(model);
        if (animationListener != null) {
            animationListener.onPieceEvent(this);
            animationListener.onFrameChanged(this);
        }
        onAfterRender(elapsed);
        if (sequenceEnded) {
            report(AnimationEventType.ANIMATION);
        }
        if (alphaEnded) {
            report(AnimationEventType.ALPHA);
        }
    }

    @Override
    public void seekTo(long pos) {
        elapsed = pos;
    }

    /**
     * Tells the listener, on the UI thread, that the loop paused or went on.
     */
    private void reportLoop(final boolean paused) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (animationListener == null || released) {
                    return;
                }
                if (paused) {
                    animationListener.onPause(GameImageView.this);
                } else {
                    animationListener.onResume(GameImageView.this);
                }
            }
        });
    }

    /**
     * The loop goes on after a pause.
     */
    @Override
    public void onLoopResumed() {
        reportLoop(false);
    }

    /**
     * The loop pauses.
     */
    @Override
    public void onLoopPaused() {
        reportLoop(true);
    }

    /**
     * The loop is let go while the screen stays: the view stops and its listener frees its
     * players.
     */
    @Override
    public void release() {
        if (!released) {
            released = true;
            onRelease();
            if (toggleListener != null) {
                toggleListener.onToggled(false);
            }
        }
        if (animationListener != null) {
            animationListener.onDestroy(this);
        }
    }

    /**
     * The loop is shut down with its screen: as release, and the frames are freed too.
     */
    @Override
    public void recycle() {
        release();
        for (PuzzleState model : models) {
            model.recycleAll();
        }
        setImageDrawable(null);
    }
}
