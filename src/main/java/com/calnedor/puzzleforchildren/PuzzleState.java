/*
 * Holds one image's animation state. Its heading and speed become per-frame x and y offsets, and
 * an alpha change is split into equal 33 ms steps; frame timing and bitmaps loaded from resource
 * ids are kept here too. The setters for speed, angle, alpha range and alpha duration recompute
 * these derived values at once, so the offsets and step read back match the latest inputs. Bitmap
 * loading and freeing share one lock. Once either recycle method has run, this state never loads
 * bitmaps again, because nothing here sets recycled back to false.
 */
package com.calnedor.puzzleforchildren;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * State of a single game image: offsets, animation steps and loaded bitmaps.
 */
class PuzzleState {

    private float alphaFrom;
    private float alphaTo;
    private int alphaTicks;
    private int startFrame;
    private int currentFrame;
    private double angle;
    private float speed;
    private int alphaDurationMs;
    private boolean moving;
    private int frameDelay;
    private boolean looping;
    private int[] frameSequence;
    private BitmapDrawable[] drawables;
    /**
     * Not set in the constructor, so it is 0 until setFallbackFrame runs; with no current frame,
     * recycleExceptCurrent then keeps image 0.
     */
    private int fallbackFrame;
    private boolean vanishing;
    private int pointerIndex;
    private float offsetX;
    private float offsetY;
    private boolean flagQ;
    private int alphaDelay;
    /**
     * Set to 1 in the constructor and changed by no method here.
     */
    private int scale;
    private boolean playing;
    private boolean ready;
    private boolean flagZ;
    private int[] imageResIds;
    private float step;
    private int totalSteps;
    private int stepsTaken;
    /**
     * Guards the drawables array and the recycled flag, so loading and freeing do not overlap.
     */
    private final Object lock;
    private boolean drawablesLoaded;
    private boolean recycled;
    /**
     * Starts at -1; after construction this class neither reads nor changes it.
     */
    public AtomicInteger state;
    private boolean alphaAnimating;

    /**
     * Defaults give a 30 ms frame delay and no selected frame or pointer (-1). Speed and angle
     * start at 0, and both offsets stay 0 until a velocity setter runs.
     */
    public PuzzleState() {
        this.speed = 0;
        this.angle = 0;
        this.moving = false;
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

    /**
     * Converts the heading in degrees into x and y offsets through GameUtils scaling. Y is negated
     * because screen y grows downward, so 90 degrees yields a negative offsetY and moves the image
     * up. For example, angle 0 with speed 5 gives offsetX = scaleWidth(5) and offsetY =
     * -scaleHeight(0).
     */
    private void updateOffset() {
        double rad = Math.toRadians(angle);
        offsetX = GameUtils.scaleWidth((float) Math.cos(rad) * speed);
        offsetY = -GameUtils.scaleHeight((float) Math.sin(rad) * speed);
    }

    // Spreads the distance between the two alpha values over frames of 33 ms.
    private void recomputeStep() {
        // Step count rounds up so a partial frame still gets a step, e.g. 100 ms / 33 = 3.03 gives
        // 4 steps. With a duration of 0, totalSteps is 0 and step becomes infinite or NaN.
        float d = getAlphaDurationMs() / 33.0f;
        totalSteps = (int) Math.ceil(d);
        // Each step covers (alphaTo - alphaFrom) / totalSteps, so after totalSteps steps the whole
        // difference is covered. For example, 0 to 66 over 66 ms moves 33 per step.
        step = (alphaTo - alphaFrom) / totalSteps;
    }

    /**
     * The unlocked check skips repeated loads, and the check inside the lock stops a load after
     * either recycle method has run. Entry i of drawables holds the image for entry i of
     * imageResIds.
     */
    public void loadDrawables(Resources resources) {
        if (this.drawablesLoaded || this.imageResIds == null) {
            return;
        }
        synchronized (this.lock) {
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
     * Keeps only the bitmap at targetId and frees the rest. The current frame's image wins over
     * fallbackFrame. If both are -1, every bitmap is recycled.
     */
    public void recycleExceptCurrent() {
        synchronized (this.lock) {
            // Set even when nothing was loaded, so a later loadDrawables does nothing.
            this.recycled = true;
            if (this.drawables == null) {
                return;
            }
            int targetId = -1;
            if (this.currentFrame != -1) {
                // The sequence entry at the current frame is the index of the image it shows.
                targetId = this.frameSequence[this.currentFrame];
            } else if (this.fallbackFrame != -1) {
                targetId = this.fallbackFrame;
            }
            // i starts at -1 and is raised before use, so it equals the array index. Example: with
            // four images and targetId 2, index 2 is kept and 0, 1 and 3 are freed.
            int i = -1;
            for (BitmapDrawable bitmapDrawable : this.drawables) {
                i++;
                if (i != targetId && bitmapDrawable != null) {
                    bitmapDrawable.getBitmap().recycle();
                    this.drawables[i] = null;
                }
            }
        }
    }

    /**
     * Frees every bitmap and also drops the array, so getDrawables returns null afterwards;
     * recycleExceptCurrent instead keeps the array with null slots.
     */
    public void recycleAll() {
        synchronized (this.lock) {
            this.recycled = true;
            if (this.drawables != null) {
                int i = -1;
                for (BitmapDrawable bitmapDrawable : this.drawables) {
                    i++;
                    if (bitmapDrawable != null) {
                        bitmapDrawable.getBitmap().recycle();
                        this.drawables[i] = null;
                    }
                }
                this.drawables = null;
            }
        }
    }

    /**
     * Clears only the movement fields. Angle, speed, indices and drawables are kept.
     */
    public void reset() {
        this.alphaFrom = 0.0f;
        this.alphaTo = 0.0f;
        this.alphaTicks = 0;
        this.alphaDurationMs = 0;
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

    /**
     * -1 in both means no frame and no pointer are selected; recycleExceptCurrent then falls back
     * to fallbackFrame.
     */
    public void resetIndices() {
        currentFrame = -1;
        pointerIndex = -1;
    }

    // --- Setters ---

    public void setAlphaDuration(int alphaDurationMs) {
        // setAlphaDuration and setAlphaRange can be called in either order, since each recomputes
        // the step from all three values. stepsTaken is not cleared here; only reset() clears it.
        this.alphaDurationMs = alphaDurationMs;
        recomputeStep();
    }

    public void setAlphaRange(float alphaFrom, float alphaTo) {
        this.alphaFrom = alphaFrom;
        this.alphaTo = alphaTo;
        recomputeStep();
    }

    public void setAngle(double a) {
        // Skips the recomputation when the angle is unchanged, while setSpeed and setVelocity
        // recompute on every call.
        if (this.angle != a) {
            this.angle = a;
            updateOffset();
        }
    }

    public void setFrameSequence(int[] frameSequence) {
        this.frameSequence = frameSequence;
    }

    public void setCurrentFrame(int currentFrame) {
        this.currentFrame = currentFrame;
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

    public void setFrames(int[] imageResIds) {
        this.imageResIds = imageResIds;
    }

    public void setFallbackFrame(int fallbackFrame) {
        this.fallbackFrame = fallbackFrame;
    }

    public void setVanishing(boolean vanishing) {
        this.vanishing = vanishing;
    }

    public void setPointerIndex(int pointerIndex) {
        this.pointerIndex = pointerIndex;
    }

    public void setMoving(boolean b) {
        this.moving = b;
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

    public void setSpeed(float speed) {
        this.speed = speed;
        updateOffset();
    }

    /**
     * Sets speed and heading together with a single offset recomputation.
     */
    public void setVelocity(float speed, double angle) {
        this.speed = speed;
        this.angle = angle;
        updateOffset();
    }

    public void setAlphaTicks(int alphaTicks) {
        this.alphaTicks = alphaTicks;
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

    public float getAlphaFrom() {
        return alphaFrom;
    }

    /**
     * Converts a count of 33 ms frames to milliseconds, e.g. 3 frames give 99.
     */
    public void setFrameDelayFromCount(int frameCount) {
        this.frameDelay = frameCount * 33;
    }

    /**
     * Returns the same step on every call and counts it. After totalSteps calls isAllStepsTaken
     * turns true: with a 100 ms duration that is the fourth call.
     */
    public float nextStep() {
        this.stepsTaken++;
        return step;
    }

    public boolean isRunning() {
        return moving;
    }

    public int getAlphaDurationMs() {
        return alphaDurationMs;
    }

    public boolean isPlaying() {
        return playing;
    }

    public float getAlphaTo() {
        return alphaTo;
    }

    public boolean isLooping() {
        return looping;
    }

    public double getAngle() {
        return angle;
    }

    public int[] getFrameSequence() {
        return frameSequence;
    }

    public int getFrameDelay() {
        return frameDelay;
    }

    public int getCurrentFrame() {
        return currentFrame;
    }

    public BitmapDrawable[] getDrawables() {
        return drawables;
    }

    public int getFallbackFrame() {
        return fallbackFrame;
    }

    public int getPointerIndex() {
        return pointerIndex;
    }

    public int getScale() {
        return scale;
    }

    public float getSpeed() {
        return speed;
    }

    public int getAlphaTicks() {
        // Has the side effect of recomputing the step from the current alpha values and duration.
        recomputeStep();
        return alphaTicks;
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
     * True at once when totalSteps is 0, which is the case before any alpha value is set and after
     * reset().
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
        return vanishing;
    }

    public boolean isDrawablesLoaded() {
        return drawablesLoaded;
    }
}
