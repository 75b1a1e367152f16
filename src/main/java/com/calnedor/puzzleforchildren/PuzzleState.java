package com.calnedor.puzzleforchildren;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * State of a single game image: offsets, animation steps and loaded bitmaps.
 */
class PuzzleState {

    private float touchX;
    private float touchY;
    private int moveCount;
    private int startFrame;
    private int selectedPiece;
    private double angle;
    private float radius;
    private int durationMs;
    private boolean active;
    private int frameDelay;
    private boolean looping;
    private int[] pieceIds;
    private BitmapDrawable[] drawables;
    private int fallbackPiece;
    private boolean flagged;
    private int pointerIndex;
    private float offsetX;
    private float offsetY;
    private boolean flagQ;
    private int alphaDelay;
    private int scale;
    private boolean playing;
    private boolean ready;
    private boolean flagZ;
    private int[] imageResIds;
    private float step;
    private int totalSteps;
    private int stepsTaken;
    private final Object lock;
    private boolean drawablesLoaded;
    private boolean recycled;
    public AtomicInteger state;
    private boolean alphaAnimating;

    public PuzzleState() {
        this.radius = 0;
        this.angle = 0;
        this.active = false;
        this.alphaAnimating = false;
        this.frameDelay = 30;
        this.looping = false;
        this.drawablesLoaded = false;
        this.flagQ = true;
        this.alphaDelay = 0;
        this.scale = 1;
        this.playing = false;
        this.ready = true;
        this.flagZ = true;
        this.totalSteps = 0;
        this.stepsTaken = 0;
        this.lock = new Object();
        this.recycled = false;
        resetIndices();
        state = new AtomicInteger(-1);
    }

    private void updateOffset() {
        double rad = Math.toRadians(angle);
        // Y is negated because screen y grows downward while the angle is measured
        // counterclockwise.
        offsetX = GameUtils.scaleWidth((float) Math.cos(rad) * radius);
        offsetY = -GameUtils.scaleHeight((float) Math.sin(rad) * radius);
    }

    // Spreads the distance between the two touch values over frames of 33 ms.
    private void recomputeStep() {
        // Step count rounds up so a partial frame still gets a step, e.g. 100 ms / 33 = 3.03 gives
        // 4 steps. With a duration of 0, totalSteps is 0 and step becomes infinite or NaN.
        float d = (float) getDurationMs() / 33.0f;
        totalSteps = (int) Math.ceil(d);
        float y = getTouchY();
        float x = getTouchX();
        // Each step covers (touchY - touchX) / totalSteps, so after totalSteps steps the whole
        // difference is covered. For example, 0 to 66 over 66 ms moves 33 per step.
        step = (y - x) / totalSteps;
    }

    public void loadDrawables(Resources resources) {
        // This check runs without the lock, so two callers can both pass it. The recycled check
        // inside the lock stops loading once recycling has begun.
        if (this.drawablesLoaded || this.imageResIds == null) {
            return;
        }
        synchronized (this.lock) {
            // Once any recycle method has run, drawables are never loaded again for this state.
            if (this.recycled) {
                return;
            }
            this.drawables = new BitmapDrawable[this.imageResIds.length];
            int i = 0;
            for (int id : this.imageResIds) {
                this.drawables[i] = GameUtils.loadScaledDrawable(resources, id);
                i++;
            }
            this.drawablesLoaded = true;
        }
    }

    /**
     * Keeps only the bitmap at targetId and frees the rest. The selected piece's id wins over
     * fallbackPiece. If both are -1, every bitmap is recycled.
     */
    public void recycleExceptSelected() {
        synchronized (this.lock) {
            this.recycled = true;
            if (this.drawables == null) {
                return;
            }
            int targetId = -1;
            if (this.selectedPiece != -1) {
                // This reads an id from pieceIds but uses it as an index into drawables, so the
                // two arrays must line up.
                targetId = this.pieceIds[this.selectedPiece];
            } else if (this.fallbackPiece != -1) {
                targetId = this.fallbackPiece;
            }
            int previous = -1;
            for (BitmapDrawable bitmapDrawable : this.drawables) {
                previous++;
                if (previous != targetId && bitmapDrawable != null) {
                    bitmapDrawable.getBitmap().recycle();
                    this.drawables[previous] = null;
                }
            }
        }
    }

    /**
     * Frees every bitmap and drops the array, so getDrawables returns null afterwards.
     */
    public void recycleAll() {
        synchronized (this.lock) {
            this.recycled = true;
            if (this.drawables != null) {
                int previous = -1;
                for (BitmapDrawable bitmapDrawable : this.drawables) {
                    previous++;
                    if (bitmapDrawable != null) {
                        bitmapDrawable.getBitmap().recycle();
                        this.drawables[previous] = null;
                    }
                }
                this.drawables = null;
            }
        }
    }

    /**
     * Clears only the movement fields. Angle, radius, indices and drawables are kept.
     */
    public void reset() {
        this.touchX = 0.0f;
        this.touchY = 0.0f;
        this.moveCount = 0;
        this.durationMs = 0;
        this.ready = true;
        this.step = 0.0f;
        this.totalSteps = 0;
        this.stepsTaken = 0;
    }

    /**
     * Stops the movement: the speed drops to 0 while the heading is kept.
     */
    public void resetMovement() {
        setSpeed(0);
    }

    public boolean isAlphaAnimating() {
        return alphaAnimating;
    }

    public void resetIndices() {
        selectedPiece = -1;
        pointerIndex = -1;
    }

    // --- Setters ---

    public void setAlphaDuration(int durationMs) {
        this.durationMs = durationMs;
        recomputeStep();
    }

    public void setAlphaRange(float touchX, float touchY) {
        this.touchX = touchX;
        this.touchY = touchY;
        recomputeStep();
    }

    public void setAngle(double a) {
        if (this.angle != a) {
            this.angle = a;
            updateOffset();
        }
    }

    public void setFrameSequence(int[] pieceIds) {
        this.pieceIds = pieceIds;
    }

    public void setCurrentFrame(int selectedPiece) {
        this.selectedPiece = selectedPiece;
    }

    public void setReady(boolean b) {
        this.ready = b;
    }

    public void setFlagQ(boolean b) {
        this.flagQ = b;
    }

    public void setFlagZ(boolean b) {
        this.flagZ = b;
    }

    public void setFrames(int[] pieceImageIds) {
        this.imageResIds = pieceImageIds;
    }

    public void setFallbackPiece(int fallbackPiece) {
        this.fallbackPiece = fallbackPiece;
    }

    public void setVanishing(boolean flagged) {
        this.flagged = flagged;
    }

    public void setPointerIndex(int pointerIndex) {
        this.pointerIndex = pointerIndex;
    }

    public void setMoving(boolean b) {
        this.active = b;
    }

    public void setPlaying(boolean b) {
        this.playing = b;
    }

    public void setAlphaAnimating(boolean alphaAnimating) {
        this.alphaAnimating = alphaAnimating;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public void setSpeed(float radius) {
        this.radius = radius;
        updateOffset();
    }

    public void setVelocity(float radius, double angle) {
        this.radius = radius;
        this.angle = angle;
        updateOffset();
    }

    public void setMoveCount(int moveCount) {
        this.moveCount = moveCount;
    }

    public void setAlphaDelay(int alphaDelay) {
        this.alphaDelay = alphaDelay;
    }

    public void setStartFrame(int startFrame) {
        this.startFrame = startFrame;
    }

    public void setFrameDelay(int frameDelay) {
        this.frameDelay = frameDelay;
    }

    // --- Getters ---

    public float getTouchX() {
        return touchX;
    }

    /**
     * Turns a frame count into milliseconds at 33 ms per frame, e.g. 3 frames gives 99.
     */
    public void setFrameDelayFromCount(int frameCount) {
        this.frameDelay = frameCount * 33;
    }

    /**
     * Counts the step used, so isAllStepsTaken becomes true once totalSteps calls have been made.
     */
    public float nextStep() {
        this.stepsTaken++;
        return step;
    }

    public boolean isRunning() {
        return active;
    }

    public int getDurationMs() {
        return durationMs;
    }

    public boolean isPlaying() {
        return playing;
    }

    public float getTouchY() {
        return touchY;
    }

    public boolean isLooping() {
        return looping;
    }

    public double getAngle() {
        return angle;
    }

    public int[] getFrameSequence() {
        return pieceIds;
    }

    public int getFrameDelay() {
        return frameDelay;
    }

    public int getCurrentFrame() {
        return selectedPiece;
    }

    public BitmapDrawable[] getDrawables() {
        return drawables;
    }

    public int getFallbackPiece() {
        return fallbackPiece;
    }

    public int getPointerIndex() {
        return pointerIndex;
    }

    public int getScale() {
        return scale;
    }

    public float getSpeed() {
        return radius;
    }

    public int getMoveCount() {
        // Has the side effect of recomputing the step from the current touch values and duration.
        recomputeStep();
        return moveCount;
    }

    public int getAlphaDelay() {
        return alphaDelay;
    }

    public int getFrameDelayValue() {
        return frameDelay;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public int getStartFrame() {
        return startFrame;
    }

    /**
     * Is true at once when totalSteps is 0, for example before any duration is set.
     */
    public boolean isAllStepsTaken() {
        return this.stepsTaken >= this.totalSteps;
    }

    public boolean isFrameReady() {
        return ready;
    }

    public boolean isFlagQ() {
        return flagQ;
    }

    public boolean isFlagZ() {
        return flagZ;
    }

    public boolean isVanishing() {
        return flagged;
    }

    public boolean isDrawablesLoaded() {
        return drawablesLoaded;
    }
}
