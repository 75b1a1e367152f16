/*
 * Runs one multi-piece puzzle screen: it sizes a background placeholder inside the drag layer,
 * registers one proximity drop target per piece, and creates draggable piece images scaled against
 * those targets. It also adds the buttons and a hidden finished image. Three groups of invisible
 * star sprites are built and handed to balloonView, which processAnimEvent starts, pauses and
 * releases. Completion visuals are posted to msgThread and check isDestroyed() both when the runnable runs
 * and when the animation ends. setupDragLayer must run before initializeDraggablePieces, because
 * pieces look up their target by index in the controller's target list.
 */
package com.calnedor.puzzleforchildren;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.puzzle.ui.MultiPieceLevel;
import app.puzzle.ui.PressHoldListener;
import app.puzzle.ui.PuzzleEventListener;
import app.puzzle.ui.PuzzleLevelConfig;
import app.puzzle.ui.ScreenType;
import app.puzzle.ui.SelectionListener;
import app.puzzle.ui.TouchHighlightListener;

import com.draglogic.JakeDragLayer;

import drag.DragController;
import drag.DragPiece;
import drag.DragTarget;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implements the listener interfaces itself so it can be passed as owner or callback to
 * Product2, DragPiece and AnimatedMonsterView.
 */
public class MultiPieceFragment extends BaseFragment implements
        FocusStateTracker.FocusListener,
        ProductCallback,
        SelectionListener,
        PuzzleEventListener,
        GameListener {

    /* ===============================
     * Private Members
     * =============================== */
    private Handler msgThread;
    /**
     * Supplies drop positions, the finished image size, star resources and positions, the small
     * back button resource and the background resource.
     */
    private PuzzleLevelConfig puzzleConfig;
    private int finishedImageId;
    private Point finishedImagePos;
    private AnimationBase puzzleAnim;
    private ImageView finishedImage;
    private MultiPieceLevel puzzleType;
    private ImageView helpBtnTouch;
    private FrameLayout containerRef;
    /**
     * Maps a piece index to an entry of images; initializePiecePositions reads
     * images.get(shapeOffsets[index]), so every value must be 0 to 2.
     */
    private int[] shapeOffsets;
    /**
     * Holds the three sprite groups in the order initPieceAnimations adds them: 10, 14 and 11
     * sprites.
     */
    private List<AnimatedMonsterView[]> images;
    private SoundPool soundPool;
    /**
     * Maps a raw sound resource id to the sample id that SoundPool.load returned, filled by
     * loadSounds.
     */
    private SparseIntArray soundIds;
    private View baseView;
    private GlobalTouchController.ViewListTouchController touchThread;
    private FocusStateTracker stateTracker;
    /**
     * pieceStartPositions, pieceResIds and pieceSizes are read by the same index in
     * initializeDraggablePieces, so each needs at least as many entries as pieceResIds.
     */
    private Point[] pieceStartPositions;
    private int[] pieceResIds;
    /**
     * One entry per drop target; setupDragLayer walks it in order, and that order fixes each
     * target's index.
     */
    private Point[] dropPositions;
    private List<DragPiece> droppablePieces;
    private DragController dragger;
    private int completionSound;
    private int piecesPlacedCount;
    private int pieceCount;
    private ImageView backBtn;
    private ImageView helpBtn;
    private Point[] pieceSizes;
    private int puzzleBackgroundId;
    /**
     * Placeholder top-left corner in design units, turned into pixels by toWidthPx and toHeightPx.
     */
    private Point mainViewBounds;
    /**
     * Placeholder size in design units: gridSize[0] is the width and gridSize[1] is the height.
     */
    private int[] gridSize;
    private ImageView placeholderPiece;
    private List<ImageView> placeholderPieces;
    private GameLoopThread balloonView;
    private JakeDragLayer jakeDragLayer;
    private GameImageView puzzleImg;
    private Handler defaultHandler = new Handler();

    /**
     * Synchronized on this fragment, like processAnimEvent. It copies the field into a local,
     * releases it once and nulls it, so a second call does nothing.
     */
    private synchronized void releasePuzzleAnim() {
        AnimationBase anim = puzzleAnim;
        if (anim != null) {
            anim.onRelease();
            puzzleAnim = null;
        }
    }

    /**
     * Moves every sprite in the group chosen by shapeOffsets[index] to the centre of the given
     * rect, raised by 40 design units. For example, a centre of (200, 300) with toHeightPx(40) =
     * 30 gives placeAt(200, 270).
     */
    private void initializePiecePositions(Rect location, int index) {
        int listIndex = shapeOffsets[index];
        AnimatedMonsterView[] pieceViews = images.get(listIndex);
        int yShift = -GameUtils.toHeightPx(40.0F);
        int centerX = location.centerX();
        int centerY = location.centerY() + yShift;
        for (AnimatedMonsterView view : pieceViews) {
            view.placeAt(centerX, centerY);
        }
    }

    private void fadeToMax() {
        // Uses the default length of 1200 ms.
        fadeToMax(1200);
    }

    /**
     * Fades in the finished image and fades out the back and help buttons.
     *
     * @param duration - fade time.
     */
    private void fadeToMax(final int duration) {
        // The work is posted so the animators are built and started on msgThread's thread. isDestroyed() is
        // checked inside the runnable because the state can change between the post and the run.
        msgThread.post(new Runnable() {
            @Override
            public void run() {
                if (!isDestroyed()) {
                    // Disables the help touch area straight away, so a hold during the fade cannot
                    // trigger showMenu.
                    touchThread.setViewEnabled(helpBtnTouch, false);

                    final AnimatorSet set = new AnimatorSet();
                    // With three values the keyframes fall at 0, 0.5 and 1. With 1200 ms the
                    // finished image stays hidden for 600 ms and then fades in over 600 ms, while
                    // both buttons stay opaque for 600 ms and then fade out.
                    set
                            .play(ObjectAnimator.ofFloat(finishedImage, "alpha", 0f, 0f, 1f))
                            .with(ObjectAnimator.ofFloat(backBtn, "alpha", 1f, 1f, 0f))
                            .with(ObjectAnimator.ofFloat(helpBtn, "alpha", 1f, 1f, 0f));
                    set.setDuration(duration);
                    set.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // Checked again because the end callback can arrive after the screen
                            // state has changed.
                            if (!isDestroyed()) {
                                // Raises the image above pieces and sprites and only now makes it
                                // tappable. The buttons become GONE, so they take no further
                                // layout or touches.
                                finishedImage.bringToFront();
                                finishedImage.invalidate();
                                touchThread.setViewEnabled(finishedImage, true);
                                backBtn.setVisibility(View.GONE);
                                helpBtn.setVisibility(View.GONE);
                            }
                        }
                    });
                    set.start();
                }
            }
        });
    }

    /**
     * Same hold-then-fade pattern as fadeToMax without touching the buttons: over 350 ms the image
     * stays hidden for 175 ms and fades in over the last 175 ms.
     */
    private void showFinishedImage() {
        msgThread.post(new Runnable() {
            @Override
            public void run() {
                if (!isDestroyed()) {
                    final AnimatorSet set = new AnimatorSet();
                    set.play(ObjectAnimator.ofFloat(finishedImage, "alpha", 0f, 0f, 1f));
                    set.setDuration(350L);
                    set.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            if (!isDestroyed()) {
                                finishedImage.bringToFront();
                                finishedImage.invalidate();
                                touchThread.setViewEnabled(finishedImage, true);
                            }
                        }
                    });
                    set.start();
                }
            }
        });
    }

    /**
     * Reverse of showFinishedImage: over 400 ms the image stays opaque for 200 ms, then fades out.
     */
    private void hideFinishedImage() {
        msgThread.post(new Runnable() {
            @Override
            public void run() {
                if (!isDestroyed()) {
                    final AnimatorSet set = new AnimatorSet();
                    set.play(ObjectAnimator.ofFloat(finishedImage, "alpha", 1f, 1f, 0f));
                    set.setDuration(400L);
                    set.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            if (!isDestroyed()) {
                                // Forces alpha to 0 and disables touch, so the invisible image can
                                // no longer take taps that would call showMenu.
                                finishedImage.setAlpha(0f);
                                touchThread.setViewEnabled(finishedImage, false);
                            }
                        }
                    });
                    set.start();
                }
            }
        });
    }

    /**
     * Returns true for the five listed events while balloonView exists. It returns false for any
     * other event, or once balloonView is null. START and UNPAUSE start the view if it is not
     * alive and resume it otherwise.
     */
    private synchronized boolean processAnimEvent(GameLoopThread.Command event) {
        boolean isHandled = false;
        if (balloonView != null) {
            switch (event) {
                case START:
                    if (!balloonView.isAlive()) {
                        balloonView.start();
                    } else {
                        balloonView.wakeIfPaused();
                    }
                    isHandled = true;
                    break;
                case PAUSE:
                    balloonView.requestPause();
                    isHandled = true;
                    break;
                case UNPAUSE:
                    // only resume when the screen isn't paused
                    if (!stateTracker.isPaused()) {
                        if (!balloonView.isAlive()) {
                            balloonView.start();
                        } else {
                            balloonView.wakeIfPaused();
                        }
                    }
                    // UNPAUSE reports handled even when the paused check skipped the resume.
                    isHandled = true;
                    break;
                case STOP_AND_SOFT_RELEASE:
                    balloonView.finish();
                    isHandled = true;
                    break;
                case STOP_AND_FULL_RELEASE:
                    balloonView.shutdown();
                    // Dropping the reference makes every later event return false.
                    balloonView = null;
                    isHandled = true;
                    break;
                default:
                    break;
            }
        }
        return isHandled;
    }

    /**
     * Picks the completion animation for the level by this switch alone; class names do not follow
     * level numbers. Unlisted values fall back to the PUZZLE_1 handler.
     */
    private AnimationBase createAnimator() {
        switch (puzzleType) {
            case PUZZLE_1:
                return new CrocodilePuzzleHandler();
            case PUZZLE_2:
                return new MonsterPuzzleHandler();
            case PUZZLE_3:
                return new MonsterPuzzleListener();
            case PUZZLE_4:
                return new DogPuzzleListener();
            case PUZZLE_5:
                return new MonsterController();
            case PUZZLE_6:
                return new CarWashController();
            case PUZZLE_7:
                return new CarAnimalController();
            case PUZZLE_8:
                return new HenAnimalController();
            case PUZZLE_9:
                return new ElephantAnimalController();
            case PUZZLE_10:
                return new Puzzle14Animator();
            case PUZZLE_11:
                return new Puzzle13Animator();
            case PUZZLE_12:
                return new GolfSwingAnimator();
            case PUZZLE_13:
                return new DeerAnimationController();
            case PUZZLE_14:
                return new TreemanAnimationController();
            case PUZZLE_15:
                return new CakeEndAnimation();
            default:
                return new CrocodilePuzzleHandler();
        }
    }

    /**
     * Priority order is the field already set, then the "puzzleTypeAsString" entry in the saved
     * state, then PUZZLE_1. MultiPieceLevel.valueOf throws IllegalArgumentException for a string
     * that names no constant.
     */
    private MultiPieceLevel getPuzzleType(Bundle savedInstanceState) {
        MultiPieceLevel puzzleType;
        if (this.puzzleType != null) {
            // fragment instance already set, return it
            puzzleType = this.puzzleType;
        } else if (savedInstanceState != null) {
            String typeAsString = savedInstanceState.getString("puzzleTypeAsString");
            if (typeAsString != null) {
                puzzleType = MultiPieceLevel.valueOf(typeAsString);
            } else {
                puzzleType = MultiPieceLevel.PUZZLE_1;
            }
        } else {
            puzzleType = MultiPieceLevel.PUZZLE_1;
        }
        return puzzleType;
    }

    private void showMenu() {
        ParentActivity activity = getParentActivity();
        // A null activity skips the screen change instead of failing.
        if (activity != null) {
            activity.showScreen(ScreenType.MultiPieceSwiper, 0);
        }
    }

    /**
     * completionSound must be set before this runs. The HashSet removes duplicates, so if
     * completionSound equals the click sound only one sample is loaded and the pool is sized for
     * 1.
     */
    private void loadSounds() {
        int[] soundResIds = new int[2];
        soundResIds[0] = R.raw.buttonclick;
        soundResIds[1] = completionSound;
        Set<Integer> uniqueIds = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            uniqueIds.add(soundResIds[i]);
        }
        soundIds = new SparseIntArray();
        soundPool = GameUtils.createSoundPool(uniqueIds.size());
        for (Integer soundResId : uniqueIds) {
            int resId = soundResId;
            // Each sample is loaded with priority 1 and filed under its raw resource id, which is
            // the key playSound lookups use.
            soundIds.put(resId, soundPool.load(G(), resId, 1));
        }
    }

    private void setContainerBackground(PuzzleLevelConfig config) {
        // baseView must already be inflated, since the container view is looked up in it.
        GameUtils.applyBackground(baseView.findViewById(R.id.container),
                GameUtils.loadScaledDrawable(getResources(), config.getBackgroundResId()));
    }

    private void setHelpTouchEnabled(boolean enabled) {
        touchThread.setViewEnabled(helpBtnTouch, enabled);
    }

    /**
     * A press-and-hold on the view runs puzzleAnim.onStart() while isDestroyed() is false. The enabled flag
     * sets whether the touch controller passes touches to the view from the start.
     */
    private void registerAnimTrigger(View view, boolean enabled) {
        view.setOnTouchListener(new PressHoldListener() {
            @Override
            public void onHold() {
                if (!isDestroyed()) {
                    puzzleAnim.onStart();
                }
            }
        });
        touchThread.addTouchableView(view, enabled);
    }

    /**
     * Width is derived from the scaled height, so it can differ from the directly scaled width.
     * delta is their ratio and is applied to every x. For example, targetWidth 900 and xOffset 800
     * give delta 1.125; xPos 100 then gives scaledXPos 112.5, scaledWidth 100, xShift 13, and the
     * placeholder offset (int)(112.5 - 100 - 13 + 0.5) = 0.
     */
    private void setupDragLayer() {
        Resources res = getResources();
        placeholderPiece = new ImageView(G());
        int targetHeight = GameUtils.toScaledHeight(gridSize[1]);
        int targetWidth = GameUtils.scaleValue(targetHeight, gridSize[1], gridSize[0]);
        int xOffset = GameUtils.toScaledWidth(gridSize[0]);
        int xPos = GameUtils.toWidthPx(mainViewBounds.x);
        int yPos = GameUtils.toHeightPx(mainViewBounds.y);

        final float delta = (float) targetWidth / xOffset;
        final float scaledXPos = xPos * delta;
        final float scaledWidth = targetWidth - xOffset;
        final int xShift = (int) (scaledXPos - xPos + 0.5f);

        // this is kind of tricky since the placeholder is moved when it's scaled
        int offset = (int) (scaledXPos - scaledWidth - xShift + 0.5f);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(targetWidth,
                targetHeight, Gravity.TOP | Gravity.START);
        params.setMargins(offset, yPos, 0, 0);
        placeholderPiece.setLayoutParams(params);

        GameUtils.applyBackground(placeholderPiece, GameUtils.loadScaledDrawable(res, puzzleBackgroundId));
        jakeDragLayer.addView(placeholderPiece);

        // get the threshold, it's relative to the screen size
        int threshold = (int) (GameUtils.screenShortSide * 0.09f);

        int index = 0;
        for (Point baseLocation : dropPositions) {
            // Sizes come from the config's drop position array at the same index, so it needs at
            // least as many entries as dropPositions.
            Point currentLoc = puzzleConfig.getPieceDropPositions()[index];
            targetHeight = GameUtils.toScaledHeight(currentLoc.y);
            targetWidth = GameUtils.scaleValue(targetHeight, currentLoc.y, currentLoc.x);
            xPos = GameUtils.toWidthPx(baseLocation.x);
            yPos = GameUtils.toHeightPx(baseLocation.y);

            // Uses the same delta, scaledWidth and xShift as the placeholder, so targets line up
            // with it. Continuing the example, a base x of 300 px gives (int)(337.5 - 100 - 13 +
            // 0.5) = 225.
            offset = (int) (xPos * delta - scaledWidth - xShift + 0.5f);
            params = new FrameLayout.LayoutParams(targetWidth, targetHeight,
                    Gravity.TOP | Gravity.START);
            params.setMargins(offset, yPos, 0, 0);

            // the drop region for this piece
            Rect bounds = new Rect(offset, yPos, offset + targetWidth, yPos + targetHeight);

            // set up an invisible drop target using the placeholder position and our threshold
            Product2 target = new Product2(this, index, bounds, threshold);
            // Targets are added in dropPositions order; initializeDraggablePieces relies on target
            // index i belonging to piece i.
            dragger.addTarget(target);
            index++;
        }
    }

    /**
     * Width comes from the config size and height from scaledHeight for that width and drawable.
     * The image starts at alpha 0 with touch disabled, so it stays invisible and untappable until
     * showFinishedImage or fadeToMax ends.
     */
    private void initializeFinishedImage() {
        Resources res = getResources();
        Point size = puzzleConfig.getFinishedImageSize();
        finishedImage = new ImageView(G());
        GameUtils.applyBackground(finishedImage, GameUtils.loadScaledDrawable(res, finishedImageId));

        int imgWidth = GameUtils.toScaledWidth(size.x);
        int imgHeight = GameUtils.scaledHeight(res, imgWidth, finishedImageId);
        int xPos = GameUtils.toWidthPx(finishedImagePos.x);
        int yPos = GameUtils.toHeightPx(finishedImagePos.y);

        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(imgWidth, imgHeight,
                Gravity.TOP | Gravity.START);
        param.setMargins(xPos, yPos, 0, 0);
        finishedImage.setLayoutParams(param);

        // tapping the finished image leads back to the puzzle menu
        finishedImage.setOnTouchListener(new TouchHighlightListener() {
            @Override
            public void onTap() {
                // soundPool and soundIds must be loaded before a tap, since the click sample is
                // looked up here.
                GameUtils.playSound(soundPool, soundIds.get(R.raw.buttonclick));
                showMenu();
            }
        });
        touchThread.addTouchableView(finishedImage, false);
        finishedImage.setAlpha(0f);
        containerRef.addView(finishedImage);
    }

    /**
     * Each piece reads dragger's target at its own index and casts it to Product2. The
     * controller must therefore already hold at least pieceResIds.length targets of that type,
     * added by setupDragLayer.
     */
    private void initializeDraggablePieces() {
        int index = 0;
        droppablePieces = new ArrayList<>();
        jakeDragLayer.setDragController(dragger);
        Resources res = getResources();
        ArrayList<DragTarget> dropTargets = dragger.getTargets();
        for (int itemId : pieceResIds) {
            // set up the draggable image
            ImageView dragImg = new ImageView(G());
            GameUtils.applyBackground(dragImg, GameUtils.loadScaledDrawable(res, itemId));

            // Drop-target bounds in pixels, used only to work out the scale below.
            Rect location = ((Product2) dropTargets.get(index)).bounds;
            int jakeSize = GameUtils.toWidthPx(pieceSizes[index].x);
            int jakeHeight = GameUtils.scaledHeight(res, jakeSize, itemId);

            Point pos = pieceStartPositions[index];
            int xPos = GameUtils.toWidthPx(pos.x);
            int yPos = GameUtils.toHeightPx(pos.y);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(jakeSize, jakeHeight,
                    Gravity.TOP | Gravity.START);
            params.setMargins(xPos, yPos, 0, 0);
            dragImg.setLayoutParams(params);
            jakeDragLayer.addView(dragImg);

            // hook it up to the drag controller
            DragPiece dragPiece = new DragPiece(dragImg, this, index);

            // Gives the DragPiece the ratio of target size to piece size. For example, bounds 225
            // × 180 and a 150 × 120 piece give a scale of 1.5 on both axes.
            float w = (float) location.width() / jakeSize;
            float h = (float) location.height() / jakeHeight;
            dragPiece.setScale(w, h);
            dragger.addPiece(dragPiece);

            // Pieces are kept in index order, matching their drop targets.
            droppablePieces.add(dragPiece);

            index++;
        }
    }

    /**
     * Every size and margin is a fraction of the screen. On 1920 × 1080 the back button is 153 ×
     * 116 px, 58 px from the top and 57 px from the right edge. The help image is 81 px tall, with
     * its width scaled from its drawable.
     */
    private void initializeButtons() {
        Resources res = getResources();

        // background click receiver
        backBtn = new ImageView(G());
        GameUtils.applyBackground(backBtn, GameUtils.loadScaledDrawable(res, R.drawable.w_puzzle_backbutton_bg));
        FrameLayout.LayoutParams backBtnParams = new FrameLayout.LayoutParams(
                (int) (GameUtils.screenLongSide * 0.08), (int) (GameUtils.screenShortSide * 0.108),
                Gravity.TOP | Gravity.END);
        backBtnParams.setMargins(0, (int) (GameUtils.screenShortSide * 0.054),
                (int) (GameUtils.screenLongSide * 0.03), 0);
        backBtn.setLayoutParams(backBtnParams);

        int resId = puzzleConfig.getSmallBackButtonResId();
        helpBtn = new ImageView(G());
        GameUtils.applyBackground(helpBtn, GameUtils.loadScaledDrawable(res, resId));
        int btnPixelsY = (int) (GameUtils.screenShortSide * 0.075);
        int btnPixelsX = GameUtils.scaledWidth(getResources(), btnPixelsY, puzzleConfig.getSmallBackButtonResId());
        FrameLayout.LayoutParams helpBtnParams = new FrameLayout.LayoutParams(btnPixelsX,
                btnPixelsY, Gravity.TOP | Gravity.END);
        helpBtnParams.setMargins(0, (int) (GameUtils.screenShortSide * 0.0697),
                (int) (GameUtils.screenLongSide * 0.0394), 0);
        helpBtn.setLayoutParams(helpBtnParams);
        // Sets a fully transparent colour with SRC_ATOP, which leaves the drawable as it is; the
        // hold handler later darkens it with 0x99000000.
        helpBtn.getBackground().setColorFilter(0, PorterDuff.Mode.SRC_ATOP);

        // The touch area is larger than the visible help button: 230 × 172 px on 1920 × 1080. It
        // is invisible (alpha 0) and receives the holds for the button.
        FrameLayout.LayoutParams helpBtnTouchParams = new FrameLayout.LayoutParams(
                (int) (GameUtils.screenLongSide * 0.12), (int) (GameUtils.screenShortSide * 0.16),
                Gravity.TOP | Gravity.END);
        helpBtnTouchParams.setMargins(0, (int) (GameUtils.screenShortSide * 0.04),
                (int) (GameUtils.screenLongSide * 0.02), 0);
        helpBtnTouch = new ImageView(G());
        helpBtnTouch.setAlpha(0f);
        helpBtnTouch.setLayoutParams(helpBtnTouchParams);
        helpBtnTouch.setOnTouchListener(new PressHoldListener() {
            @Override
            public void onHold() {
                helpBtn.getBackground().setColorFilter(0x99000000, PorterDuff.Mode.SRC_ATOP);
                GameUtils.playSound(soundPool, soundIds.get(R.raw.buttonclick));
                showMenu();
            }
        });
        touchThread.addTouchableView(helpBtnTouch, true);

        // Adding order sets stacking: the touch overlay goes last, so it draws above the help
        // button and gets touches first.
        containerRef.addView(backBtn);
        containerRef.addView(helpBtn);
        containerRef.addView(helpBtnTouch);
    }

    /**
     * Builds one invisible sprite at the given offsets. It shows a single frame whose id is
     * pieceType, does not loop or autoplay, and stepDelay is passed to setFrameTiming. balloonView
     * must be set before this runs, since every sprite is registered with it.
     */
    private AnimatedMonsterView createPiece(int xOffset, int yOffset, double stepDelay,
                                            int pieceType, int height, int width, int groupIndex) {
        // set up the animation view
        AnimatedMonsterView sprite = new AnimatedMonsterView(G(), xOffset, yOffset, groupIndex);

        sprite.setLayoutParams(new FrameLayout.LayoutParams(width, height,
                Gravity.TOP | Gravity.START));

        int[] startingFrame = {0};
        int[] frameIds = {pieceType};
        PuzzleState animationModel = new PuzzleState();
        animationModel.setFrames(frameIds);
        animationModel.setFrameSequence(startingFrame);
        animationModel.setLooping(false);
        animationModel.setVelocity(4.0f, stepDelay);
        animationModel.setPlaying(false);
        animationModel.setStartFrame(0);
        sprite.setModels(animationModel);

        sprite.setAnimationListener(this);
        // The sprite is started yet left at alpha 0, so it stays hidden until its alpha is raised
        // elsewhere.
        sprite.start();
        sprite.setAlpha(0f);

        // add to layout and put in our list
        containerRef.addView(sprite);
        balloonView.addCallback(sprite);

        return sprite;
    }

    /**
     * The star arrays from the config need at least three entries. For each group, base[i].y sets
     * the sprite height and, with base[i].x, the width through scaleValue. All sprites in a group
     * share that size and differ only in offset and step delay.
     */
    private void initPieceAnimations() {
        images = new ArrayList<>(3);
        int[] resIds = puzzleConfig.getStarResIds();
        Point base[] = puzzleConfig.getStarPositions();

        AnimatedMonsterView[] monster1;
        AnimatedMonsterView[] monster2;
        AnimatedMonsterView[] monster3;

        // first group
        {
            int pieceType = resIds[0];
            Point pos = base[0];
            int plusView = GameUtils.toScaledHeight(pos.y);
            int width = GameUtils.scaleValue(plusView, pos.y, pos.x);
            // Serves as the write cursor into the group array and ends equal to pieces. The last
            // argument is the group number 1 to 3, while the list index is 0 to 2.
            int startFrame = 0;
            int pieces = 10;
            monster1 = new AnimatedMonsterView[pieces];
            monster1[startFrame++] = createPiece(10, 0, 0, pieceType, plusView, width, 1);
            monster1[startFrame++] = createPiece(10, 0, 40, pieceType, plusView, width, 1);
            monster1[startFrame++] = createPiece(10, 0, 80, pieceType, plusView, width, 1);
            monster1[startFrame++] = createPiece(0, 80, 160, pieceType, plusView, width, 1);
            monster1[startFrame++] = createPiece(0, 80, 180, pieceType, plusView, width, 1);
            monster1[startFrame++] = createPiece(0, 80, 200, pieceType, plusView, width, 1);
            monster1[startFrame++] = createPiece(-39, 40, 240, pieceType, plusView, width, 1);
            monster1[startFrame++] = createPiece(-39, 40, 310, pieceType, plusView, width, 1);
            monster1[startFrame++] = createPiece(-39, 40, 320, pieceType, plusView, width, 1);
            monster1[startFrame++] = createPiece(-39, 40, 360, pieceType, plusView, width, 1);
            images.add(monster1);
        }

        // next group
        {
            int pieceType = resIds[1];
            Point pos = base[1];
            int plusView = GameUtils.toScaledHeight(pos.y);
            int width = GameUtils.scaleValue(plusView, pos.y, pos.x);
            int startFrame = 0;
            int pieces = 14;
            monster2 = new AnimatedMonsterView[pieces];
            monster2[startFrame++] = createPiece(30, 0, 0, pieceType, plusView, width, 2);
            monster2[startFrame++] = createPiece(20, -9, 40, pieceType, plusView, width, 2);
            monster2[startFrame++] = createPiece(10, -9, 45, pieceType, plusView, width, 2);
            monster2[startFrame++] = createPiece(20, -19, 60, pieceType, plusView, width, 2);
            monster2[startFrame++] = createPiece(10, -19, 87, pieceType, plusView, width, 2);
            monster2[startFrame++] = createPiece(0, 10, 270, pieceType, plusView, width, 2);
            monster2[startFrame++] = createPiece(6, 10, 290, pieceType, plusView, width, 2);
            monster2[startFrame++] = createPiece(-5, 10, 310, pieceType, plusView, width, 2);
            monster2[startFrame++] = createPiece(-5, 0, 300, pieceType, plusView, width, 2);
            monster2[startFrame++] = createPiece(-9, 0, 130, pieceType, plusView, width, 2);
            monster2[startFrame++] = createPiece(-9, -5, 150, pieceType, plusView, width, 2);
            monster2[startFrame++] = createPiece(-3, -9, 140, pieceType, plusView, width, 2);
            monster2[startFrame++] = createPiece(0, 0, 145, pieceType, plusView, width, 2);
            monster2[startFrame++] = createPiece(-29, 0, 180, pieceType, plusView, width, 2);
            images.add(monster2);
        }

        // and last group
        {
            int pieceType = resIds[2];
            Point pos = base[2];
            int plusView = GameUtils.toScaledHeight(pos.y);
            int width = GameUtils.scaleValue(plusView, pos.y, pos.x);
            int startFrame = 0;
            int pieces = 11;
            monster3 = new AnimatedMonsterView[pieces];
            monster3[startFrame++] = createPiece(30, 0, 0, pieceType, plusView, width, 3);
            monster3[startFrame++] = createPiece(20, -9, 40, pieceType, plusView, width, 3);
            monster3[startFrame++] = createPiece(10, -9, 45, pieceType, plusView, width, 3);
            monster3[startFrame++] = createPiece(10, -9, 50, pieceType, plusView, width, 3);
            monster3[startFrame++] = createPiece(10, -19, 87, pieceType, plusView, width, 3);
            monster3[startFrame++] = createPiece(-9, -19, 170, pieceType, plusView, width, 3);
            monster3[startFrame++] = createPiece(-9, -19, 190, pieceType, plusView, width, 3);
            monster3[startFrame++] = createPiece(-9, 20, 270, pieceType, plusView, width, 3);
            monster3[startFrame++] = createPiece(-19, 10, 210, pieceType, plusView, width, 3);
            monster3[startFrame++] = createPiece(-19, 10, 225, pieceType, plusView, width, 3);
            monster3[startFrame++] = createPiece(-29, 0, 170, pieceType, plusView, width, 3);
            images.add(monster3);
        }
    }

    /**
     * puzzleAnim and placeholderPieces must be set before this is called; the animation starts
     * before the placeholders are hidden.
     */
    protected void hidePieces() {
        puzzleAnim.onStart();
        for (ImageView view : placeholderPieces) {
            view.setVisibility(View.GONE);
        }
    }
}
