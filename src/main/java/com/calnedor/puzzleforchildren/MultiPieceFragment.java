/*
 * Runs one multi-piece puzzle screen: it sizes a background placeholder inside the drag layer,
 * registers one proximity drop target per piece, and creates draggable piece images scaled against
 * those targets. It also adds the buttons and a hidden finished image. Three groups of invisible
 * star sprites are built and handed to gameLoop, which handleGameCommand starts, pauses and
 * releases. Completion visuals are posted to uiHandler and check isDestroyed() both when the runnable runs
 * and when the animation ends. createPieceTargets must run before createDraggablePieces, because
 * pieces look up their target by index in the controller's target list.
 */
package com.calnedor.puzzleforchildren;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.puzzle.ui.MultiPieceLevel;
import app.puzzle.ui.PlaybackCallback;
import app.puzzle.ui.PressHoldListener;
import app.puzzle.ui.PuzzleEventListener;
import app.puzzle.ui.PuzzleLevelConfig;
import app.puzzle.ui.ScreenType;
import app.puzzle.ui.SelectionListener;
import app.puzzle.ui.SharedMusicPlayer;
import app.puzzle.ui.SpriteBase;
import app.puzzle.ui.ToggleListener;
import app.puzzle.ui.TouchHighlightListener;

import com.draglogic.JakeDragLayer;

import drag.DragController;
import drag.DragPiece;
import drag.DragTarget;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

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
    /**
     * Given to the drag layer as its non-drag controller, and also used to switch touch on
     * mainImageView off while the end animation replays and back on when it finishes.
     */
    private GlobalTouchController.ViewListTouchController touchController;
    private SoundPool soundPool;
    private FocusStateTracker focusTracker;
    private View rootView;
    private JakeDragLayer dragLayer;

    private ImageView backButton;
    private ImageView helpButton;
    private ImageView overlayView;
    private ImageView placeholderView;

    private GameLoopThread gameLoop;
    private GameImageView mainImageView;
    private DragController dragController;

    private Handler uiHandler;
    /**
     * A Handler made with no Looper binds to the thread that creates the fragment; both handlers
     * post work from drop and animation callbacks.
     */
    private Handler handler = new Handler();

    private List<ImageView> overlayViews;
    private List<DragPiece> draggablePieces;
    private int[] pieceGroupIndices;
    private List<AnimatedMonsterView[]> pieceGroups;

    private AnimationBase activePuzzle;

    private int[] pieceImageIds;
    private Point[] piecePositions;
    private Point[] targetPositions;
    private Point[] pieceSizes;

    /**
     * Counts drops handled by onPieceDropped; the level ends when it reaches pieceCount.
     */
    private int placedCount;
    private int[] boardSize;
    /**
     * previewOffset is filled from getPreviewOffset, and CakeEndAnimation converts its x with
     * toWidthPx to work out a horizontal shift.
     */
    private Point previewOffset, homePoint;
    private int previewResId, completionSound, bigBackButtonResId;
    private MultiPieceLevel level;
    private int pieceCount;

    private FrameLayout puzzleContainer;
    private PuzzleLevelConfig levelConfig;

    /**
     * Maps a raw sound resource id to the id that soundPool returned when loading it;
     * onPieceDropped looks up completionSound here.
     */
    private SparseIntArray soundIds;
    private ImageView helpTouchOverlay;

    /**
     * Synchronized on this fragment, like handleGameCommand. It copies the field into a local,
     * releases it once and nulls it, so a second call does nothing.
     */
    private synchronized void releaseActivePuzzle() {
        AnimationBase anim = activePuzzle;
        if (anim != null) {
            anim.onRelease();
            activePuzzle = null;
        }
    }

    /**
     * Moves every sprite in the group chosen by pieceGroupIndices[index] to the centre of the given
     * rect, raised by 40 design units. For example, a centre of (200, 300) with toHeightPx(40) =
     * 30 gives placeAt(200, 270).
     */
    private void positionPieceGroup(Rect location, int index) {
        int listIndex = pieceGroupIndices[index];
        AnimatedMonsterView[] pieceViews = pieceGroups.get(listIndex);
        int yShift = -GameUtils.toHeightPx(40.0F);
        int centerX = location.centerX();
        int centerY = location.centerY() + yShift;
        for (AnimatedMonsterView view : pieceViews) {
            view.placeAt(centerX, centerY);
        }
    }

    private void fadeToOverlayDefault() {
        // Uses the default length of 1200 ms.
        fadeToOverlay(1200);
    }

    /**
     * Fades in the finished image and fades out the back and help buttons.
     *
     * @param duration - fade time.
     */
    private void fadeToOverlay(final int duration) {
        // The work is posted so the animators are built and started on uiHandler's thread. isDestroyed() is
        // checked inside the runnable because the state can change between the post and the run.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isDestroyed()) {
                    // Disables the help touch area straight away, so a hold during the fade cannot
                    // trigger showMenu.
                    touchController.setViewEnabled(helpTouchOverlay, false);

                    final AnimatorSet set = new AnimatorSet();
                    // With three values the keyframes fall at 0, 0.5 and 1. With 1200 ms the
                    // finished image stays hidden for 600 ms and then fades in over 600 ms, while
                    // both buttons stay opaque for 600 ms and then fade out.
                    set
                            .play(ObjectAnimator.ofFloat(overlayView, "alpha", 0f, 0f, 1f))
                            .with(ObjectAnimator.ofFloat(backButton, "alpha", 1f, 1f, 0f))
                            .with(ObjectAnimator.ofFloat(helpButton, "alpha", 1f, 1f, 0f));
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
                                overlayView.bringToFront();
                                overlayView.invalidate();
                                touchController.setViewEnabled(overlayView, true);
                                backButton.setVisibility(View.GONE);
                                helpButton.setVisibility(View.GONE);
                            }
                        }
                    });
                    set.start();
                }
            }
        });
    }

    /**
     * Same hold-then-fade pattern as fadeToOverlay without touching the buttons: over 350 ms the image
     * stays hidden for 175 ms and fades in over the last 175 ms.
     */
    private void fadeInOverlay() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isDestroyed()) {
                    final AnimatorSet set = new AnimatorSet();
                    set.play(ObjectAnimator.ofFloat(overlayView, "alpha", 0f, 0f, 1f));
                    set.setDuration(350L);
                    set.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            if (!isDestroyed()) {
                                overlayView.bringToFront();
                                overlayView.invalidate();
                                touchController.setViewEnabled(overlayView, true);
                            }
                        }
                    });
                    set.start();
                }
            }
        });
    }

    /**
     * Reverse of fadeInOverlay: over 400 ms the image stays opaque for 200 ms, then fades out.
     */
    private void fadeOutOverlay() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isDestroyed()) {
                    final AnimatorSet set = new AnimatorSet();
                    set.play(ObjectAnimator.ofFloat(overlayView, "alpha", 1f, 1f, 0f));
                    set.setDuration(400L);
                    set.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            if (!isDestroyed()) {
                                // Forces alpha to 0 and disables touch, so the invisible image can
                                // no longer take taps that would call showMenu.
                                overlayView.setAlpha(0f);
                                touchController.setViewEnabled(overlayView, false);
                            }
                        }
                    });
                    set.start();
                }
            }
        });
    }

    /**
     * Returns true for the five listed events while gameLoop exists. It returns false for any
     * other event, or once gameLoop is null. START and UNPAUSE start the view if it is not
     * alive and resume it otherwise.
     */
    private synchronized boolean handleGameCommand(GameLoopThread.Command event) {
        boolean isHandled = false;
        if (gameLoop != null) {
            switch (event) {
                case START:
                    if (!gameLoop.isAlive()) {
                        gameLoop.start();
                    } else {
                        gameLoop.wakeIfPaused();
                    }
                    isHandled = true;
                    break;
                case PAUSE:
                    gameLoop.requestPause();
                    isHandled = true;
                    break;
                case UNPAUSE:
                    // only resume when the screen isn't paused
                    if (!focusTracker.isPaused()) {
                        if (!gameLoop.isAlive()) {
                            gameLoop.start();
                        } else {
                            gameLoop.wakeIfPaused();
                        }
                    }
                    // UNPAUSE reports handled even when the paused check skipped the resume.
                    isHandled = true;
                    break;
                case STOP_AND_SOFT_RELEASE:
                    gameLoop.finish();
                    isHandled = true;
                    break;
                case STOP_AND_FULL_RELEASE:
                    gameLoop.shutdown();
                    // Dropping the reference makes every later event return false.
                    gameLoop = null;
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
    private AnimationBase createPuzzleForType() {
        switch (level) {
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
    private MultiPieceLevel resolveLevel(Bundle savedInstanceState) {
        MultiPieceLevel level;
        if (this.level != null) {
            // fragment instance already set, return it
            level = this.level;
        } else if (savedInstanceState != null) {
            String typeAsString = savedInstanceState.getString("puzzleTypeAsString");
            if (typeAsString != null) {
                level = MultiPieceLevel.valueOf(typeAsString);
            } else {
                level = MultiPieceLevel.PUZZLE_1;
            }
        } else {
            level = MultiPieceLevel.PUZZLE_1;
        }
        return level;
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
            // Each sample is loaded with priority 1 and filed under its raw resource id, which is
            // the key playSound lookups use.
            soundIds.put(soundResId, soundPool.load(getContext(), soundResId, 1));
        }
    }

    private void layoutContainer(PuzzleLevelConfig config) {
        // rootView must already be inflated, since the container view is looked up in it.
        GameUtils.applyBackground(rootView.findViewById(R.id.container),
                GameUtils.loadScaledDrawable(getResources(), config.getBackgroundResId()));
    }

    private void updateHelpTouch(boolean enabled) {
        touchController.setViewEnabled(helpTouchOverlay, enabled);
    }

    /**
     * A tap on the view runs activePuzzle.onStart() while isDestroyed() is false. The enabled flag
     * sets whether the touch controller passes touches to the view from the start.
     */
    private void registerTouchView(View view, boolean enabled) {
        view.setOnTouchListener(new PressHoldListener() {
            @Override
            public void onTap() {
                if (!isDestroyed()) {
                    activePuzzle.onStart();
                }
            }
        });
        touchController.addTouchableView(view, enabled);
    }

    /**
     * Width is derived from the scaled height, so it can differ from the directly scaled width.
     * delta is their ratio and is applied to every x. For example, targetWidth 900 and xOffset 800
     * give delta 1.125; xPos 100 then gives scaledXPos 112.5, scaledWidth 100, xShift 13, and the
     * placeholder offset (int)(112.5 - 100 - 13 + 0.5) = 0.
     */
    private void createPieceTargets() {
        Resources res = getResources();
        placeholderView = new ImageView(getContext());
        int targetHeight = GameUtils.toScaledHeight(boardSize[1]);
        int targetWidth = GameUtils.scaleValue(targetHeight, boardSize[1], boardSize[0]);
        int xOffset = GameUtils.toScaledWidth(boardSize[0]);
        int xPos = GameUtils.toWidthPx(previewOffset.x);
        int yPos = GameUtils.toHeightPx(previewOffset.y);

        final float delta = (float) targetWidth / xOffset;
        final float scaledXPos = xPos * delta;
        final float scaledWidth = targetWidth - xOffset;
        final int xShift = (int) (scaledXPos - xPos + 0.5f);

        // this is kind of tricky since the placeholder is moved when it's scaled
        int offset = (int) (scaledXPos - scaledWidth - xShift + 0.5f);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(targetWidth,
                targetHeight, Gravity.TOP | Gravity.START);
        params.setMargins(offset, yPos, 0, 0);
        placeholderView.setLayoutParams(params);

        GameUtils.applyBackground(placeholderView, GameUtils.loadScaledDrawable(res, previewResId));
        dragLayer.addView(placeholderView);

        // get the threshold, it's relative to the screen size
        int threshold = (int) (GameUtils.screenShortSide * 0.09f);

        int index = 0;
        for (Point baseLocation : targetPositions) {
            // Sizes come from the config's target size array at the same index, so it needs at
            // least as many entries as targetPositions.
            Point targetSize = levelConfig.getPieceTargetSizes()[index];
            targetHeight = GameUtils.toScaledHeight(targetSize.y);
            targetWidth = GameUtils.scaleValue(targetHeight, targetSize.y, targetSize.x);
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
            // Targets are added in targetPositions order; createDraggablePieces relies on target
            // index i belonging to piece i.
            dragController.addTarget(target);
            index++;
        }
    }

    /**
     * Width comes from the config size and height from scaledHeight for that width and drawable.
     * The image starts at alpha 0 with touch disabled, so it stays invisible and untappable until
     * fadeInOverlay or fadeToOverlay ends.
     */
    private void createOverlayView() {
        Resources res = getResources();
        Point size = levelConfig.getBigBackButtonSize();
        overlayView = new ImageView(getContext());
        GameUtils.applyBackground(overlayView, GameUtils.loadScaledDrawable(res, bigBackButtonResId));

        int imgWidth = GameUtils.toScaledWidth(size.x);
        int imgHeight = GameUtils.scaledHeight(res, imgWidth, bigBackButtonResId);
        int xPos = GameUtils.toWidthPx(homePoint.x);
        int yPos = GameUtils.toHeightPx(homePoint.y);

        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(imgWidth, imgHeight,
                Gravity.TOP | Gravity.START);
        param.setMargins(xPos, yPos, 0, 0);
        overlayView.setLayoutParams(param);

        // tapping the finished image leads back to the puzzle menu
        overlayView.setOnTouchListener(new TouchHighlightListener() {
            @Override
            public void onTap() {
                // soundPool and soundIds must be loaded before a tap, since the click sample is
                // looked up here.
                GameUtils.playSound(soundPool, soundIds.get(R.raw.buttonclick));
                showMenu();
            }
        });
        touchController.addTouchableView(overlayView, false);
        overlayView.setAlpha(0f);
        puzzleContainer.addView(overlayView);
    }

    /**
     * Each piece reads dragController's target at its own index and casts it to Product2. The
     * controller must therefore already hold at least pieceImageIds.length targets of that type,
     * added by createPieceTargets.
     */
    private void createDraggablePieces() {
        int index = 0;
        draggablePieces = new ArrayList<>();
        dragLayer.setDragController(dragController);
        Resources res = getResources();
        ArrayList<DragTarget> dropTargets = dragController.getTargets();
        for (int itemId : pieceImageIds) {
            // set up the draggable image
            ImageView dragImg = new ImageView(getContext());
            GameUtils.applyBackground(dragImg, GameUtils.loadScaledDrawable(res, itemId));

            // Drop-target bounds in pixels, used only to work out the scale below.
            Rect location = ((Product2) dropTargets.get(index)).bounds;
            int pieceWidth = GameUtils.toWidthPx(pieceSizes[index].x);
            int pieceHeight = GameUtils.scaledHeight(res, pieceWidth, itemId);

            Point pos = piecePositions[index];
            int xPos = GameUtils.toWidthPx(pos.x);
            int yPos = GameUtils.toHeightPx(pos.y);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(pieceWidth, pieceHeight,
                    Gravity.TOP | Gravity.START);
            params.setMargins(xPos, yPos, 0, 0);
            dragImg.setLayoutParams(params);
            dragLayer.addView(dragImg);

            // hook it up to the drag controller
            DragPiece dragPiece = new DragPiece(dragImg, this, index);

            // Gives the DragPiece the ratio of target size to piece size. For example, bounds 225
            // × 180 and a 150 × 120 piece give a scale of 1.5 on both axes.
            float w = (float) location.width() / pieceWidth;
            float h = (float) location.height() / pieceHeight;
            dragPiece.setScale(w, h);
            dragController.addPiece(dragPiece);

            // Pieces are kept in index order, matching their drop targets.
            draggablePieces.add(dragPiece);

            index++;
        }
    }

    /**
     * Every size and margin is a fraction of the screen. On 1920 × 1080 the back button is 153 ×
     * 116 px, 58 px from the top and 57 px from the right edge. The help image is 81 px tall, with
     * its width scaled from its drawable.
     */
    private void createButtons() {
        Resources res = getResources();

        // background click receiver
        backButton = new ImageView(getContext());
        GameUtils.applyBackground(backButton, GameUtils.loadScaledDrawable(res, R.drawable.w_puzzle_backbutton_bg));
        FrameLayout.LayoutParams backBtnParams = new FrameLayout.LayoutParams(
                (int) (GameUtils.screenLongSide * 0.08), (int) (GameUtils.screenShortSide * 0.108),
                Gravity.TOP | Gravity.END);
        backBtnParams.setMargins(0, (int) (GameUtils.screenShortSide * 0.054),
                (int) (GameUtils.screenLongSide * 0.03), 0);
        backButton.setLayoutParams(backBtnParams);

        int resId = levelConfig.getSmallBackButtonResId();
        helpButton = new ImageView(getContext());
        GameUtils.applyBackground(helpButton, GameUtils.loadScaledDrawable(res, resId));
        int btnPixelsY = (int) (GameUtils.screenShortSide * 0.075);
        int btnPixelsX = GameUtils.scaledWidth(getResources(), btnPixelsY, levelConfig.getSmallBackButtonResId());
        FrameLayout.LayoutParams helpBtnParams = new FrameLayout.LayoutParams(btnPixelsX,
                btnPixelsY, Gravity.TOP | Gravity.END);
        helpBtnParams.setMargins(0, (int) (GameUtils.screenShortSide * 0.0697),
                (int) (GameUtils.screenLongSide * 0.0394), 0);
        helpButton.setLayoutParams(helpBtnParams);
        // Sets a fully transparent colour with SRC_ATOP, which leaves the drawable as it is; the
        // hold handler later darkens it with 0x99000000.
        helpButton.getBackground().setColorFilter(0, PorterDuff.Mode.SRC_ATOP);

        // The touch area is larger than the visible help button: 230 × 172 px on 1920 × 1080. It
        // is invisible (alpha 0) and receives the holds for the button.
        FrameLayout.LayoutParams helpBtnTouchParams = new FrameLayout.LayoutParams(
                (int) (GameUtils.screenLongSide * 0.12), (int) (GameUtils.screenShortSide * 0.16),
                Gravity.TOP | Gravity.END);
        helpBtnTouchParams.setMargins(0, (int) (GameUtils.screenShortSide * 0.04),
                (int) (GameUtils.screenLongSide * 0.02), 0);
        helpTouchOverlay = new ImageView(getContext());
        helpTouchOverlay.setAlpha(0f);
        helpTouchOverlay.setLayoutParams(helpBtnTouchParams);
        helpTouchOverlay.setOnTouchListener(new PressHoldListener() {
            @Override
            public void onTap() {
                helpButton.getBackground().setColorFilter(0x99000000, PorterDuff.Mode.SRC_ATOP);
                GameUtils.playSound(soundPool, soundIds.get(R.raw.buttonclick));
                showMenu();
            }
        });
        touchController.addTouchableView(helpTouchOverlay, true);

        // Adding order sets stacking: the touch overlay goes last, so it draws above the help
        // button and gets touches first.
        puzzleContainer.addView(backButton);
        puzzleContainer.addView(helpButton);
        puzzleContainer.addView(helpTouchOverlay);
    }

    /**
     * Builds one invisible sprite at the given offsets. It shows a single frame whose id is
     * pieceType, does not loop or autoplay, and stepDelay is passed to setFrameTiming. gameLoop
     * must be set before this runs, since every sprite is registered with it.
     */
    private AnimatedMonsterView createPiece(int xOffset, int yOffset, double stepDelay,
                                            int pieceType, int height, int width, int groupIndex) {
        // set up the animation view
        AnimatedMonsterView sprite = new AnimatedMonsterView(getContext(), xOffset, yOffset, groupIndex);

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
        puzzleContainer.addView(sprite);
        gameLoop.addCallback(sprite);

        return sprite;
    }

    /**
     * The star arrays from the config need at least three entries. For each group, base[i].y sets
     * the sprite height and, with base[i].x, the width through scaleValue. All sprites in a group
     * share that size and differ only in offset and step delay.
     */
    private void createPieceGroups() {
        pieceGroups = new ArrayList<>(3);
        int[] resIds = levelConfig.getStarResIds();
        Point base[] = levelConfig.getStarPositions();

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
            pieceGroups.add(monster1);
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
            pieceGroups.add(monster2);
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
            pieceGroups.add(monster3);
        }
    }

    /**
     * activePuzzle and overlayViews must be set before this is called; the animation starts
     * before the placeholders are hidden.
     */
    protected void hidePieces() {
        activePuzzle.onStart();
        for (ImageView view : overlayViews) {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("peoo","oncreate in multipiece");
        rootView = inflater.inflate(R.layout.activity_multi_puzzle, container, false);
        dragLayer = rootView.findViewById(R.id.container);
        puzzleContainer = rootView.findViewById(R.id.containerSuper);

        // Shared menu music is stopped before the level's own sounds start.
        SharedMusicPlayer.stop(getContext());

        focusTracker = new FocusStateTracker(this);

        // savedInstanceState carries the enum name saved under "puzzleTypeAsString" by
        // onSaveInstanceState, so a recreated fragment reopens the same level.
        level = resolveLevel(savedInstanceState);
        Log.d("peoo","starting puzzletype " + level);

        // Every level value is read into fields here, before loadSounds, layoutContainer and the
        // create* builders run, since those steps follow these assignments.
        levelConfig = level.createPuzzle();

        pieceImageIds = levelConfig.getPieceResIds();
        piecePositions = levelConfig.getPieceStartPositions();
        previewResId = levelConfig.getPreviewResId();
        previewOffset = levelConfig.getPreviewOffset();
        boardSize = levelConfig.getBoardSize();
        targetPositions = levelConfig.getPieceTargetPositions();
        completionSound = levelConfig.getSoundResId();
        bigBackButtonResId = levelConfig.getBigBackButtonResId();
        homePoint = levelConfig.getHomePoint();
        // pieceCount is the number of piece images, so every piece must be dropped once before
        // hidePieces runs.
        pieceCount = pieceImageIds.length;
        placedCount = 0;
        pieceSizes = levelConfig.getPieceSizes();

        loadSounds();

        layoutContainer(levelConfig);

        pieceGroupIndices = levelConfig.getPieceGroups();

        // Both controllers must be attached to dragLayer before createPieceTargets and
        // createDraggablePieces register targets and pieces with them.
        touchController = new GlobalTouchController.ViewListTouchController();
        dragController = new DragController(getContext());
        dragLayer.setDragController(dragController);
        dragLayer.setNonDragController(touchController);

        mainImageView = dragLayer.findViewById(R.id.multi_piece_end_animation);

        createPieceTargets();
        createDraggablePieces();
        createButtons();
        // The end animation view stays invisible until CakeEndAnimation.onStart sets its alpha to
        // 1 and hides placeholderView.
        mainImageView.setAlpha(0);

        // gameLoop must exist before createPuzzleForType, because an end animation such as
        // CakeEndAnimation registers mainImageView with it during construction.
        gameLoop = new GameLoopThread(this);
        createPieceGroups();

        uiHandler = new Handler();

        activePuzzle = createPuzzleForType();

        createOverlayView();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The game is stopped with a full release first, which lets the end animation cancel its
        // animators and free its players before the views below are recycled and nulled.
        handleGameCommand(GameLoopThread.Command.STOP_AND_FULL_RELEASE);
        releaseActivePuzzle();

        if (dragLayer != null) {
            GameUtils.recycleBackground(dragLayer);
            dragLayer = null;
        }
        if (overlayView != null) {
            GameUtils.recycleBackground(overlayView);
            overlayView = null;
        }
        if (helpButton != null) {
            GameUtils.recycleBackground(helpButton);
            helpButton = null;
        }
        if (backButton != null) {
            GameUtils.recycleBackground(backButton);
            backButton = null;
        }
        if (placeholderView != null) {
            GameUtils.recycleBackground(placeholderView);
            placeholderView = null;
        }

        // overlayViews is created lazily on the first drop, so it is still null if no piece was
        // ever placed.
        if (overlayViews != null) {
            for (ImageView view : overlayViews) {
                GameUtils.recycleBackground(view);
            }
            overlayViews.clear();
            overlayViews = null;
        }

        if (draggablePieces != null) {
            for (DragPiece piece : draggablePieces) {
                // The piece holds its view through a reference that can already be cleared, hence
                // the null check before recycling.
                View view = (View) piece.getViewReference().get();
                if (view != null) {
                    GameUtils.recycleBackground(view);
                }
            }
            draggablePieces.clear();
            draggablePieces = null;
        }

        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }

        if (pieceGroups != null) {
            for (AnimatedMonsterView[] group : pieceGroups) {
                for (AnimatedMonsterView view : group) {
                    GameUtils.recycleBackground(view);
                }
            }
        }
    }

    public void setLevel(MultiPieceLevel level) {
        // A null level falls back to PUZZLE_1.
        this.level = (null == level) ? MultiPieceLevel.PUZZLE_1 : level;
    }

    @Override
    public void onPause() {
        super.onPause();
        focusTracker.transition(FocusStateTracker.FocusState.pause);
        // The tracker is told about the pause first, then the game either stops with a soft
        // release or just pauses, depending on isDestroyed().
        handleGameCommand(isDestroyed() ? GameLoopThread.Command.STOP_AND_SOFT_RELEASE
                : GameLoopThread.Command.PAUSE);
    }

    @Override
    public View getContentView() {
        return dragLayer;
    }

    @Override
    public void onResume() {
        super.onResume();
        focusTracker.transition(FocusStateTracker.FocusState.onresume_running);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the enum constant's name is saved; onCreateView hands the bundle back to
        // resolveLevel.
        outState.putString("puzzleTypeAsString", level.name());
        super.onSaveInstanceState(outState);
    }

    /**
     * End-of-level sequence. Stage 1 scales mainImageView toward its target, then an 11-image
     * frame animation plays with theme and cheer music, and on the first completion stage 2 slides
     * the view with applause. Afterwards a tap replays only the frames.
     */
    private class CakeEndAnimation extends AnimationBase implements GameListener, ToggleListener {

        private MediaPlayer themeMusic, cheerMusic;

        /**
         * Each flag is true from the moment its track is started until its completion listener
         * clears it, so pause and resume only touch tracks that are mid-play.
         */
        private AtomicBoolean themeFinished, cheerFinished;

        /**
         * Passed to createScaleAnimation and createSlideAnimation to tell the two movement stages
         * apart.
         */
        private final int firstStageId = 1, secondStageId = 2;

        private SoundPool effectPool;
        private SparseIntArray effectSoundIds;

        /**
         * Starts at -1 so the first frame index seen, 0, always triggers the theme music.
         */
        private int lastModelIndex = -1;

        private float startX, startY;
        private float[] startPoint;
        private int[] pieceOffset;
        private float[] viewOrigin;
        private float scaleFactor;
        private int viewWidth;

        private AnimatorSet moveAnimator;
        private AnimatorSet celebrateAnimator;

        /**
         * True only for the first run; model event 2 clears it, after which onStart replays frames
         * instead of moving the view.
         */
        private boolean animationActive = true;

        private int horizontalShift = 0;

        public CakeEndAnimation() {
            // The end view takes the placeholder's layout params, so it appears exactly where the
            // placeholder was when the two swap alpha.
            mainImageView.setLayoutParams(placeholderView.getLayoutParams());

            setupModels();

            registerTouchView(mainImageView, false);
        }

        private void setupModels() {
            horizontalShift = 0;

            PuzzleState model = new PuzzleState();
            int[] imageIds = new int[]{
                    R.drawable.mp_puzzle15_cake_1,
                    R.drawable.mp_puzzle15_cake_2,
                    R.drawable.mp_puzzle15_cake_3,
                    R.drawable.mp_puzzle15_cake_4,
                    R.drawable.mp_puzzle15_cake_5,
                    R.drawable.mp_puzzle15_cake_6,
                    R.drawable.mp_puzzle15_cake_7,
                    R.drawable.mp_puzzle15_cake_8,
                    R.drawable.mp_puzzle15_cake_9,
                    R.drawable.mp_puzzle15_cake_10,
                    R.drawable.mp_puzzle15_cake_11,
            };
            // Positions index imageIds, so every value must stay within 0..10. The sequence plays
            // frames 0 through 10 once, then shows 10, 3 and 2 again, 14 steps in all.
            int[] indexes = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 10, 3, 2};
            model.setFrames(imageIds);
            model.setFrameSequence(indexes);
            // Playback stays off until model event 1 posts setPlaying(true).
            model.setPlaying(false);
            model.setFrameDelayFromCount(15);
            model.setStartFrame(0);
            mainImageView.setModels(model);
            mainImageView.setAnimationListener(this);

            effectSoundIds = new SparseIntArray();
            loadEffectSounds(R.raw.success_applauds);
            loadMusic(R.raw.happy_birtday_theme_real, R.raw.cartoon_singer4_real);

            gameLoop.addCallback(mainImageView);
            mainImageView.setToggleListener(this);
        }

        private void loadMusic(int themeMusicRes, int cheerMusicRes) {
            // The volume is looked up for the theme resource and applied only to themeMusic;
            // cheerMusic keeps the player default.
            float volume = GameUtils.getSoundVolume(R.raw.happy_birtday_theme_real);
            themeMusic = MediaPlayer.create(getContext(), themeMusicRes);
            themeMusic.setVolume(volume, volume);
            themeMusic.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // A completed track clears its flag, so a later pause or resume leaves it
                    // alone, unless isDestroyed() is true.
                    if (!isDestroyed()) {
                        themeFinished.set(false);
                    }
                }
            });

            cheerMusic = MediaPlayer.create(getContext(), cheerMusicRes);
            cheerMusic.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (!isDestroyed()) {
                        cheerFinished.set(false);
                    }
                }
            });

            // The flags are created after the listeners are registered, which works because the
            // listeners read the field only when a track completes.
            themeFinished = new AtomicBoolean(false);
            cheerFinished = new AtomicBoolean(false);
        }

        private void loadEffectSounds(int... resourceIds) {
            // The set drops repeated ids, so each sound loads once and the pool is sized to the
            // distinct count; the single applause id here gives a pool of size 1.
            Set<Integer> soundIds = new HashSet<>();

            for (int resourceId : resourceIds) {
                soundIds.add(resourceId);
            }

            effectPool = GameUtils.createSoundPool(soundIds.size());
            for (int id : soundIds) {
                effectSoundIds.put(id, effectPool.load(mainImageView.getContext(), id, 1));
            }
        }

        @Override
        public void onAnimationEvent(int modelEvent) {
            // Events are ignored when isDestroyed() is true or once the first run is over. Event 1 starts
            // frame playback on the UI thread, and event 2 ends the first run and re-enables taps
            // for replays.
            if (!isDestroyed() && animationActive) {
                if (1 == modelEvent) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isDestroyed()) {
                                mainImageView.getCurrentModelInUse().setPlaying(true);
                            }
                        }
                    });
                } else if (2 == modelEvent) {
                    animationActive = false;
                    touchController.setViewEnabled(mainImageView, true);
                }
            }
        }

        @Override
        public void onToggled(final boolean toggled) {

        }

        @Override
        public void onPieceEvent(PlaybackCallback source) {

        }

        @Override
        public void onDestroy(PlaybackCallback source) {
            if (null != effectPool) {
                effectPool.release();
                effectPool = null;
            }

            if (null != themeMusic) {
                themeMusic.reset();
                themeMusic.release();
                themeMusic = null;
            }

            if (null != cheerMusic) {
                cheerMusic.reset();
                cheerMusic.release();
                cheerMusic = null;
            }

            mainImageView = null;
        }

        @Override
        public void onAnimationEvent(final PlaybackCallback source, int modelIndex, GameImageView.AnimationEventType animationEventType) {
            // The first completion starts the stage-2 slide from viewOrigin[0] plus
            // horizontalShift (always 0 here), over viewWidth, with the x source offset, plays the
            // applause and fades the overlay. Later completions only re-enable the touch that
            // onStart switched off.
            if (animationActive) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isDestroyed()) {
                            float translationX = viewOrigin[0] + horizontalShift;
                            celebrateAnimator = createSlideAnimation(secondStageId, mainImageView, translationX, viewWidth, pieceOffset[0]);

                            GameUtils.playSound(effectPool, effectSoundIds.get(R.raw.success_applauds));

                            celebrateAnimator.start();
                            fadeToOverlayDefault();
                        }
                    }
                });
            } else {
                touchController.setViewEnabled(mainImageView, true);
            }
        }

        @Override
        public void onFrameChanged(PlaybackCallback target) {
            PuzzleState model = mainImageView.getCurrentModelInUse();
            int index = model.getCurrentFrame();

            // start the matching music once each time the current index changes
            if (lastModelIndex != index && model.isPlaying()) {
                // Index 0 drives the theme and index 1 the cheer. On replays the track is paused
                // and rewound first, so it restarts from the beginning instead of continuing.
                if (0 == index) {
                    if (!animationActive) {
                        themeMusic.pause();
                        themeMusic.seekTo(0);
                    }

                    themeMusic.start();
                    themeFinished.set(true);
                } else if (1 == index) {
                    if (!animationActive) {
                        cheerMusic.pause();
                        cheerMusic.seekTo(0);
                    }

                    cheerMusic.start();
                    cheerFinished.set(true);
                }

                lastModelIndex = index;
            }
        }

        @Override
        public void onPause(PlaybackCallback target) {
            // autoPause pauses every stream in the effect pool, and onResumeAnimation undoes it
            // with autoResume.
            effectPool.autoPause();

            if (themeFinished.get()) {
                themeMusic.pause();
            }

            if (cheerFinished.get()) {
                cheerMusic.pause();
            }
        }

        @Override
        public void onResume(PlaybackCallback target) {
            effectPool.autoResume();

            if (themeFinished.get()) {
                themeMusic.start();
            }

            if (cheerFinished.get()) {
                cheerMusic.start();
            }
        }

        @Override
        public void onRelease() {
            // Animators are cancelled before the players are released so no running animation
            // touches freed resources. mainImageView is nulled afterwards, so nothing here may be
            // used after release.
            if (null != moveAnimator) {
                moveAnimator.cancel();
            }

            if (null != celebrateAnimator) {
                celebrateAnimator.cancel();
            }

            if (null != effectPool) {
                effectPool.release();
                effectPool = null;
            }

            if (null != themeMusic) {
                themeMusic.reset();
                themeMusic.release();
                themeMusic = null;
            }

            if (null != cheerMusic) {
                cheerMusic.reset();
                cheerMusic.release();
                cheerMusic = null;
            }

            mainImageView = null;
        }

        @Override
        public void onStart() {
            // The first run computes where the scale move ends; a tap after it finishes takes the
            // else branch instead.
            if (animationActive) {
                startX = mainImageView.getTranslationX();
                startY = mainImageView.getTranslationY();

                pieceOffset = levelConfig.getPieceOffsets();
                // The config's offsets are converted to pixels in place, inside the array it
                // returned.
                pieceOffset[0] = GameUtils.toWidthPx(pieceOffset[0]);
                pieceOffset[1] = GameUtils.toHeightPx(pieceOffset[1]);

                // The target point is the view's centre offset plus the piece offset, plus the
                // room to the right of the view. For example, a screen offset of 1000 px with the
                // view's left edge at 300 adds 700 to x.
                startPoint = computeCenterOffset(mainImageView, startX, startY);
                startPoint[0] += pieceOffset[0];
                startPoint[1] += pieceOffset[1];

                Rect viewRect = new Rect();
                mainImageView.getGlobalVisibleRect(viewRect);

                viewOrigin = new float[]{viewRect.left, viewRect.top};
                scaleFactor = levelConfig.getScaleFactor();
                viewWidth = viewRect.width();

                float horizontalSpaceLeft = GameUtils.toWidthPx(previewOffset.x) - viewOrigin[0];
                startPoint[0] += horizontalSpaceLeft;

                moveAnimator = createScaleAnimation(firstStageId, mainImageView, startPoint, startX, startY, scaleFactor);

                // The end view is shown and brought to front while the placeholder is hidden at
                // the same moment, so the swap is not visible.
                mainImageView.setAlpha(1);
                mainImageView.bringToFront();
                mainImageView.invalidate();
                placeholderView.setAlpha(0);

                moveAnimator.start();
            } else {
                // Replay path: touch is disabled while the frames restart from the first image
                // with playback toggled off and back on; onModelCompleted enables touch again.
                touchController.setViewEnabled(mainImageView, false);
                mainImageView.getCurrentModelInUse().setPlaying(false);
                mainImageView.resetAnimation();
                mainImageView.getCurrentModelInUse().setPlaying(true);
            }
        }

        @Override
        public void onStopped(PlaybackCallback source) {

        }
    }

    @Override
    public void onLoopFinished(GameLoopThread loop) {
    }

    @Override
    public void onPieceEvent(PlaybackCallback source) {
    }

    @Override
    public void onDestroy(PlaybackCallback source) {

    }

    @Override
    public void onPuzzleSelected(DragPiece piece) {

    }

    @Override
    public void onPieceDropped(Product2 dropTarget) {
        // The count goes up right away, but the comparison with pieceCount happens later in the
        // posted runnable, after this method has finished adding the dropTarget.
        placedCount++;

        final int soundId = completionSound;

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isDestroyed()) {
                    GameUtils.playSoundWithVolume(soundPool, soundIds.get(soundId), GameUtils.getSoundVolume(soundId));

                    // The last placement is detected here, so hidePieces runs only once every
                    // piece image has been dropped.
                    if (placedCount == pieceCount) {
                        hidePieces();
                    }
                }
            }
        });

        ImageView puzzlePiece = new ImageView(getContext());
        // dropTarget.viewId indexes both pieceImageIds and draggablePieces, so it must lie in
        // 0..pieceCount-1.
        GameUtils.applyBackground(puzzlePiece, GameUtils.loadScaledDrawable(getResources(), pieceImageIds[dropTarget.viewId]));

        // Size and top-left margins come from the target bounds, so the static image covers the
        // slot exactly.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dropTarget.bounds.width(), dropTarget.bounds.height(), Gravity.TOP | Gravity.START);
        params.setMargins(dropTarget.bounds.left, dropTarget.bounds.top, 0, 0);
        puzzlePiece.setLayoutParams(params);

        dragLayer.addView(puzzlePiece);

        if (null == overlayViews) {
            overlayViews = new ArrayList<>();
        }

        positionPieceGroup(dropTarget.bounds, dropTarget.viewId);
        overlayViews.add(puzzlePiece);

        // The target and its piece are removed from the controller so the same slot cannot be
        // filled or dragged again.
        dragController.removeDropTarget(dropTarget);
        dragController.removeDragPiece(draggablePieces.get(dropTarget.viewId));
    }

    @Override
    public void onAnimationEvent(PlaybackCallback source, int controlId, GameImageView.AnimationEventType controlType) {

    }

    @Override
    public void onFrameChanged(PlaybackCallback source) {

    }

    @Override
    public void onLoopAdvanced(GameLoopThread loop) {
    }

    @Override
    public void onPause(PlaybackCallback source) {

    }

    @Override
    public void onLoopPausedOrResumed(GameLoopThread loop) {
    }

    @Override
    public void onPuzzleDeselected(DragPiece piece) {
        // On deselection the view's scale is reset to the values stored on the DragPiece, undoing
        // any change made while it was selected.
        View view = piece.getViewReference().get();

        if (view != null) {
            view.setScaleX(piece.getScaleX());
            view.setScaleY(piece.getScaleY());
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            // Focus changes are passed to the tracker, which decides when the game counts as
            // running.
            focusTracker.transition(FocusStateTracker.FocusState.onWindowFocusChangedFocused);
        } else {
            focusTracker.transition(FocusStateTracker.FocusState.onWindowFocusChangedNotFocused);
        }
    }

    @Override
    public void onTick(GameLoopThread loop) {

    }

    @Override
    public void onStopped(PlaybackCallback source) {

    }

    @Override
    public void onRunning() {
        // Called by FocusStateTracker once its state says the game may run; this is what actually
        // starts play.
        handleGameCommand(GameLoopThread.Command.START);
    }

    @Override
    public void onResume(PlaybackCallback source) {
    }

    /*
     * Plays the reward animations on the main image view once its placeholder is swapped out, using
     * one of two inner controllers, each with its own sounds and state. Each controller builds an
     * PuzzleState, loads its sounds into a private SoundPool and attaches itself to mainImageView
     * as animation and event listener. Frame callbacks then play sounds or change layout when the
     * model reaches given frames. End and event callbacks post UI work through uiHandler and skip it
     * once the fragment is detached. Frame-based sound delays are counted by FrameCounter, which each
     * controller ticks once per model frame.
     */

    /**
     * Drives the house animation and its sounds. The first play swaps the placeholder for the
     * animated view and ends with applause. Later plays hide the view and replay the frames, with
     * touch turned off until the end callback turns it back on.
     */
    private class TreemanAnimationController extends AnimationBase implements GameListener, ToggleListener {
        private SoundPool soundPool;
        private SparseIntArray soundIds;
        private FrameCounter splashTimer;
        private FrameCounter happyTimer;
        /**
         * True until the first animation end has been handled; onStart and onAnimationEnd branch
         * on it.
         */
        private boolean initialShow = true;
        /**
         * Last frame handled by onModelFrame, so each frame's sound plays once even if the
         * callback fires several times for that frame.
         */
        private int lastModel = -1;

        /**
         * The animated view takes the placeholder's layout params so it appears where the
         * placeholder was. setupModels must run before registerTouchView because it installs the
         * model and listeners.
         */
        public TreemanAnimationController() {
            mainImageView.setLayoutParams(placeholderView.getLayoutParams());
            setupModels();
            registerTouchView(mainImageView, false);
        }

        /**
         * Duplicate resource ids are merged, so the pool is sized to the number of distinct
         * sounds. soundIds maps each resource id to the id the pool returned. The map must exist
         * before this runs.
         */
        private void loadSounds(int... resIds) {
            Set<Integer> uniqueIds = new HashSet<>();
            for (int id : resIds) uniqueIds.add(id);
            soundPool = GameUtils.createSoundPool(uniqueIds.size());
            for (int resId : uniqueIds) {
                int soundId = soundPool.load(mainImageView.getContext(), resId, 1);
                soundIds.put(resId, soundId);
            }
        }

        private void setupModels() {
            PuzzleState model = new PuzzleState();
            model.setFrames(new int[]{
                    R.drawable.mp_puzzle3_house_1,
                    R.drawable.mp_puzzle3_house_2,
                    R.drawable.mp_puzzle3_house_3,
                    R.drawable.mp_puzzle3_house_4,
                    R.drawable.mp_puzzle3_house_5,
                    R.drawable.mp_puzzle3_house_6,
                    R.drawable.mp_puzzle3_house_7,
                    R.drawable.mp_puzzle3_house_8,
                    R.drawable.mp_puzzle3_house_9,
                    R.drawable.mp_puzzle3_house_10,
                    R.drawable.mp_puzzle3_house_11,
                    R.drawable.mp_puzzle3_house_12,
                    R.drawable.mp_puzzle3_house_13
            });
            // Plays frames 0 to 12 and then steps back to 11; onModelFrame changes the end frame
            // while it runs.
            model.setFrameSequence(new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 11});
            model.setPlaying(false);
            model.setFrameDelayFromCount(13);
            model.setStartFrame(0);
            mainImageView.setAnimationListener(this);
            mainImageView.setModels(model);
            mainImageView.setToggleListener(this);
            // Created before loadSounds, which writes into it.
            soundIds = new SparseIntArray();
            loadSounds(R.raw.treeman_out, R.raw.treeman_bounce, R.raw.gum_bubble_splash, R.raw.treeman_happy, R.raw.handsflap, R.raw.success_applauds);
            gameLoop.addCallback(mainImageView);
            splashTimer = new FrameCounter() {
                @Override
                public void onThreshold() {
                    GameUtils.playSound(soundPool, soundIds.get(R.raw.gum_bubble_splash));
                }
            };
            // With 33 per tick, 100 is reached on the fourth tick (3 × 33 = 99, 4 × 33 = 132), so
            // the splash follows frame 5 by four frames.
            splashTimer.setThreshold(100);
            happyTimer = new FrameCounter() {
                @Override
                public void onThreshold() {
                    GameUtils.playSound(soundPool, soundIds.get(R.raw.treeman_happy));
                }
            };
            // Reached on the tenth tick (9 × 33 = 297, 10 × 33 = 330).
            happyTimer.setThreshold(300);
        }

        @Override
        public void onStopped(PlaybackCallback callback) {
        }

        @Override
        public void onStart() {
            // First show: the animated view is moved to the front and made visible, and the
            // placeholder is faded out before playback starts.
            if (initialShow) {
                mainImageView.setAlpha(1f);
                mainImageView.bringToFront();
                mainImageView.invalidate();
                placeholderView.setAlpha(0f);
                mainImageView.getCurrentModelInUse().setPlaying(true);
            } else {
                // Replay: touch is disabled until onAnimationEnd turns it back on.
                touchController.setViewEnabled(mainImageView, false);
                mainImageView.resetAnimation();
                mainImageView.getCurrentModelInUse().setPlaying(true);
                mainImageView.setAlpha(1f);
            }
        }

        @Override
        public void onDestroy(PlaybackCallback callback) {
            // After release the pool is nulled, so the guard makes a second release call, here or
            // in onRelease, do nothing.
            if (soundPool != null) {
                soundPool.release();
                soundPool = null;
            }
            mainImageView = null;
        }

        @Override
        public void onPause(PlaybackCallback callback) {
            soundPool.autoPause();
        }

        @Override
        public void onRelease() {
            if (soundPool != null) {
                soundPool.release();
                soundPool = null;
            }
            mainImageView = null;
        }

        @Override
        public void onPieceEvent(PlaybackCallback callback) {
        }

        @Override
        public void onToggled(boolean value) {
        }

        @Override
        public void onFrameChanged(PlaybackCallback callback) {
            splashTimer.tick();
            happyTimer.tick();
            PuzzleState model = mainImageView.getCurrentModelInUse();
            int frame = model.getCurrentFrame();
            // Acts only when the frame changed and its image is ready. Timers are ticked first on
            // every call so their delays keep counting between frame changes.
            if (lastModel != frame && model.isFrameReady()) {
                if (frame == 1) {
                    GameUtils.playSound(soundPool, soundIds.get(R.raw.treeman_out));
                } else if (frame == 4) {
                    GameUtils.playSound(soundPool, soundIds.get(R.raw.treeman_bounce));
                } else if (frame == 5) {
                    splashTimer.start();
                } else if (frame == 6) {
                    happyTimer.start();
                } else if (frame == 8) {
                    // Frame 8 lowers the end frame to 10, and frame 12 puts it back to 13, the
                    // value set in setupModels.
                    model.setFrameDelayFromCount(10);
                    GameUtils.playSound(soundPool, soundIds.get(R.raw.handsflap));
                } else if (frame == 10) {
                    GameUtils.playSound(soundPool, soundIds.get(R.raw.handsflap));
                } else if (frame == 12) {
                    model.setFrameDelayFromCount(13);
                    GameUtils.playSound(soundPool, soundIds.get(R.raw.handsflap));
                }
                lastModel = frame;
            }
        }

        @Override
        public void onAnimationEvent(int animationId) {
        }

        @Override
        public void onAnimationEvent(PlaybackCallback callback, int animationId, GameImageView.AnimationEventType eventType) {
            // Ends reported by other callbacks are ignored.
            if (callback == mainImageView) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!MultiPieceFragment.this.isDestroyed()) {
                            // Only the first end fades in the default overlay and plays the
                            // applause. Every end, first or not, enables touch again.
                            if (initialShow) {
                                initialShow = false;
                                fadeToOverlayDefault();
                                GameUtils.playSound(soundPool, soundIds.get(R.raw.success_applauds));
                            }
                            touchController.setViewEnabled(mainImageView, true);
                        }
                    }
                });
            }
        }

        @Override
        public void onResume(PlaybackCallback callback) {
            soundPool.autoResume();
        }
    }

    /**
     * Drives the deer animation. On entry the view is scaled from the piece position using offsets
     * from levelConfig. When the frames end it slides out by moveDistance and the overlay
     * fades in. Later starts slide the view back and hide it.
     */
    private class DeerAnimationController extends AnimationBase implements GameListener, ToggleListener {
        /**
         * Passed to the animation factories. They equal the event ids 1 and 2 that
         * onAnimationEvent handles.
         */
        private final int enterState = 1;
        private final int exitState = 2;
        private AnimatorSet enterAnimator;
        private AnimatorSet exitAnimator;
        private float[] startPosition;
        private float startX;
        private float startY;
        private float scaleValue;
        private float[] originalPosition;
        private int viewWidth;
        private int[] offset;
        private SoundPool soundPool;
        private SparseIntArray soundIds;
        /**
         * Used by onModelFrame. onViewUpdate keeps lastModel, so the two callbacks track frames
         * apart and one can't mark a frame as handled for the other.
         */
        private int lastModelFrame = -1;
        private int lastModel = -1;

        /**
         * Extra horizontal distance added to the view's left edge when the exit slide is built.
         */
        private int moveDistance;
        /**
         * True until event 2 arrives. It selects the entry branch in onStart and allows the
         * success music at animation end.
         */
        private boolean entering = true;
        private FrameCounter soundTimer;
        private FrameLayout.LayoutParams savedLayoutParams;

        public DeerAnimationController() {
            mainImageView.setLayoutParams(placeholderView.getLayoutParams());
            setupModels();
            registerTouchView(mainImageView, false);
        }

        private void loadSounds(int... resIds) {
            Set<Integer> uniqueIds = new HashSet<>();
            for (int id : resIds) uniqueIds.add(id);
            soundPool = GameUtils.createSoundPool(uniqueIds.size());
            for (int resId : uniqueIds) {
                int soundId = soundPool.load(mainImageView.getContext(), resId, 1);
                soundIds.put(resId, soundId);
            }
        }

        private void setupModels() {
            // 60 is added directly to getLeft() in onAnimationEnd.
            moveDistance = 60;
            PuzzleState model = new PuzzleState();
            model.setFrames(new int[]{
                    R.drawable.mp_puzzle1_deer_1,
                    R.drawable.mp_puzzle1_deer_2,
                    R.drawable.mp_puzzle1_deer_3,
                    R.drawable.mp_puzzle1_deer_4,
                    R.drawable.mp_puzzle1_deer_5,
                    R.drawable.mp_puzzle1_deer_7,
                    R.drawable.mp_puzzle1_deer_8,
                    R.drawable.mp_puzzle1_deer_9
            });
            model.setFrameSequence(new int[]{0, 1, 2, 3, 4, 5, 5, 5, 6, 7, 6, 7, 6});
            model.setPlaying(false);
            model.setFrameDelayFromCount(16);
            model.setStartFrame(0);
            mainImageView.setModels(model);
            mainImageView.setAnimationListener(this);
            soundIds = new SparseIntArray();
            loadSounds(R.raw.gum_blow_rip, R.raw.gum_bubble_pop, R.raw.oh_no_rip2, R.raw.deer_blink, R.raw.music_success_tradala);
            gameLoop.addCallback(mainImageView);
            mainImageView.setToggleListener(this);
            soundTimer = new FrameCounter() {
                @Override
                public void onThreshold() {
                    GameUtils.playSound(soundPool, soundIds.get(R.raw.gum_blow_rip));
                }
            };
            // Fires on the seventh tick (6 × 33 = 198, 7 × 33 = 231), so the rip sound follows
            // frame 0 by seven frames.
            soundTimer.setThreshold(200);
        }

        @Override
        public void onPieceEvent(PlaybackCallback callback) {
            PuzzleState model = mainImageView.getCurrentModelInUse();
            int frame = model.getCurrentFrame();
            if (lastModel != frame && model.isFrameReady()) {
                // The view fills its parent from frame 5 until frame 8 restores the saved layout.
                if (frame == 5) {
                    // Kept so frame 8 can restore the exact params the view had before it was
                    // stretched.
                    savedLayoutParams = (FrameLayout.LayoutParams) mainImageView.getLayoutParams();
                    FrameLayout.LayoutParams fillParams = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            Gravity.TOP | Gravity.START
                    );
                    mainImageView.setLayoutParams(fillParams);
                } else if (frame == 8) {
                    mainImageView.setLayoutParams(savedLayoutParams);
                }
                lastModel = frame;
            }
        }

        @Override
        public void onAnimationEvent(PlaybackCallback callback, int animationId, GameImageView.AnimationEventType eventType) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!MultiPieceFragment.this.isDestroyed()) {
                        if (entering) {
                            GameUtils.playSoundWithVolume(soundPool, soundIds.get(R.raw.music_success_tradala), GameUtils.getSoundVolume(R.raw.music_success_tradala));
                        }
                        // The exit target is the left edge recorded in onStart plus moveDistance.
                        // For example, left 100 gives a target of 160, with viewWidth and
                        // offset[0] also passed to the slide.
                        float currentX = originalPosition[0];
                        float targetX = currentX + moveDistance;
                        exitAnimator = createSlideAnimation(exitState, mainImageView, targetX, viewWidth, offset[0]);
                        exitAnimator.start();
                        fadeInOverlay();
                    }
                }
            });
        }

        @Override
        public void onToggled(boolean enabled) {
        }

        @Override
        public void onFrameChanged(PlaybackCallback callback) {
            soundTimer.tick();
            PuzzleState model = mainImageView.getCurrentModelInUse();
            int frame = model.getCurrentFrame();
            // Same guard as onViewUpdate, but tracked by lastModelFrame. Frame 0 only starts the
            // delayed rip sound, while the other listed frames play at once.
            if (lastModelFrame != frame && model.isFrameReady()) {
                if (frame == 0) {
                    soundTimer.start();
                } else if (frame == 4) {
                    GameUtils.playSound(soundPool, soundIds.get(R.raw.gum_bubble_pop));
                } else if (frame == 7) {
                    GameUtils.playSound(soundPool, soundIds.get(R.raw.oh_no_rip2));
                } else if ((frame == 9) || (frame == 11)) {
                    GameUtils.playSound(soundPool, soundIds.get(R.raw.deer_blink));
                }
                lastModelFrame = frame;
            }
        }

        @Override
        public void onAnimationEvent(int eventType) {
            if (!MultiPieceFragment.this.isDestroyed()) {
                // Event 1 starts frame playback through uiHandler. The detached check runs again
                // inside the Runnable because the fragment may detach before it runs.
                if (eventType == 1) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!MultiPieceFragment.this.isDestroyed()) {
                                mainImageView.getCurrentModelInUse().setPlaying(true);
                            }
                        }
                    });
                } else if (eventType == 2) {
                    // Event 2 ends the entry phase for good and re-enables touch.
                    if (entering) {
                        entering = false;
                    }
                    touchController.setViewEnabled(mainImageView, true);
                }
            }
        }

        @Override
        public void onStopped(PlaybackCallback callback) {
        }

        @Override
        public void onStart() {
            if (entering) {
                startX = mainImageView.getTranslationX();
                startY = mainImageView.getTranslationY();
                // The offsets come back in the provider's units and are converted to pixels in
                // place. startPosition is the view's centre offset from computeCenterOffset, moved
                // by those pixels.
                offset = levelConfig.getPieceOffsets();
                offset[0] = GameUtils.toWidthPx(offset[0]);
                offset[1] = GameUtils.toHeightPx(offset[1]);
                startPosition = computeCenterOffset(mainImageView, startX, startY);
                startPosition[0] += offset[0];
                startPosition[1] += offset[1];
                // Captured only on the entry pass. Later exits and replays reuse these values, so
                // onStart must run with entering true before any exit is built.
                originalPosition = new float[]{mainImageView.getLeft(), mainImageView.getTop()};
                scaleValue = levelConfig.getScaleFactor();
                viewWidth = mainImageView.getWidth();
                // Back, help and its touch overlay are hidden during the entry, and help touch is
                // turned off.
                backButton.setAlpha(0f);
                helpButton.setAlpha(0f);
                helpTouchOverlay.setAlpha(0f);
                updateHelpTouch(false);
                enterAnimator = createScaleAnimation(enterState, mainImageView, startPosition, startX, startY, scaleValue);
                mainImageView.setAlpha(1f);
                mainImageView.bringToFront();
                mainImageView.invalidate();
                placeholderView.setAlpha(0f);
            } else {
                // Replay: any running exit and entry are cancelled before a delayed slide back to
                // startPosition[0] replaces enterAnimator. The view is hidden with its model
                // stopped.
                touchController.setViewEnabled(mainImageView, false);
                exitAnimator.cancel();
                enterAnimator.cancel();
                enterAnimator = createDelayedSlide(enterState, mainImageView, startPosition[0], startX);
                fadeOutOverlay();
                mainImageView.getCurrentModelInUse().setPlaying(false);
                mainImageView.resetAnimation();
            }
            // Both branches leave a fresh enterAnimator, so starting it here covers entry and
            // replay.
            enterAnimator.start();
        }

        @Override
        public void onDestroy(PlaybackCallback callback) {
            if (soundPool != null) {
                soundPool.release();
                soundPool = null;
            }
            mainImageView = null;
        }

        @Override
        public void onPause(PlaybackCallback callback) {
            soundPool.autoPause();
        }

        @Override
        public void onRelease() {
            // Animators are cancelled before the pool is released and the view dropped, so a
            // running animation does not go on after release.
            if (enterAnimator != null) {
                enterAnimator.cancel();
            }
            if (exitAnimator != null) {
                exitAnimator.cancel();
            }
            if (soundPool != null) {
                soundPool.release();
                soundPool = null;
            }
            mainImageView = null;
        }

        @Override
        public void onResume(PlaybackCallback callback) {
            soundPool.autoResume();
        }
    }

    /*
     * Plays a scripted golf-ball scene on the fragment's main image: the ball blinks, is swung off the
     * right edge, re-enters from the left while spinning, and drops into a hole between grass and
     * cutout overlays. GolfSwingAnimator stores a stage number in the current PuzzleState's state
     * (0 idle, 1 swing, 2 flight, 3 drop) and reacts to GameImageView callbacks. onAnimationEvent
     * leaves stage 0, advanceFrame pushes progress forward and ticks three FrameCounter sound timers,
     * and updateAnimation moves to the next stage when position thresholds are crossed. The animator
     * shares the outer fragment's views, so those must be set before it is built, and onRelease must
     * come last.
     */

    private class GolfSwingAnimator extends AnimationBase implements ToggleListener, GameListener {

        private int lastFrame;
        private final int idleState = 0;
        private final int swingState = 1;
        private final int flightState = 2;
        /**
         * Subtracted in updateAnimation, so each update turns the ball by +7 degrees.
         */
        private final int rotationStep = -7;
        private SoundPool soundPool;
        private SparseIntArray soundIds;
        private ImageView grassView;
        private ImageView cutoutView;
        /**
         * Pixel Y at which the falling ball counts as in the hole (514 design units).
         */
        private int holeThreshold;
        /**
         * Pixel Y at or above which the flying ball switches to the drop stage (36 design units).
         */
        private int raiseThreshold;
        private FrameCounter surpriseTimer;
        private FrameCounter spinTimer;
        private FrameCounter clapTimer;
        private float[] modelOffsets;
        private float startX;
        private float startY;
        private int[] screenOffset;

        public GolfSwingAnimator() {
            // Uses the outer placeholderView and mainImageView, so both must already be set when
            // the animator is built.
            mainImageView.setLayoutParams(placeholderView.getLayoutParams());
            buildViews();
            // Set to -1 so the first ready frame in stage 0 always counts as a change.
            lastFrame = -1;
        }

        private void buildViews() {
            Resources res = getResources();
            // The cutout covers the full 1136 by 640 design screen from the top-left corner.
            FrameLayout.LayoutParams cutoutParams = new FrameLayout.LayoutParams(GameUtils.toWidthPx(1136.f),
                    GameUtils.toHeightPx(640.f), Gravity.TOP | Gravity.START);

            cutoutParams.setMargins(0, 0, 0, 0);
            cutoutView = new ImageView(getContext());
            cutoutView.setLayoutParams(cutoutParams);
            Drawable cutoutDrawable = GameUtils.loadScaledDrawable(res, R.drawable.iphone5_2_puzzle12_cutout);
            GameUtils.applyBackground(cutoutView, cutoutDrawable);

            FrameLayout.LayoutParams grassParams = new FrameLayout.LayoutParams(GameUtils.toScaledWidth(458),
                    GameUtils.toScaledHeight(198), Gravity.TOP | Gravity.START);
            // Places the grass at (132, 506) in design units, scaled to the screen.
            grassParams.setMargins(GameUtils.toWidthPx(132.f), GameUtils.toHeightPx(506.f), 0, 0);
            grassView = new ImageView(getContext());
            grassView.setLayoutParams(grassParams);
            Drawable grassDrawable = GameUtils.loadScaledDrawable(res, R.drawable.mp_puzzle12_grass);
            GameUtils.applyBackground(grassView, grassDrawable);
            raiseThreshold = GameUtils.toHeightPx(36.f);
            holeThreshold = GameUtils.toHeightPx(514.f);

            PuzzleState model1 = new PuzzleState();
            model1.setFrames(new int[]{R.drawable.mp_puzzle12_golfball_1, R.drawable.mp_puzzle12_golfball_2});
            // Frame 1 appears once per cycle, so the blink sound in advanceFrame plays once per
            // pass.
            model1.setFrameSequence(new int[]{0, 1, 0, 0});
            model1.setPlaying(false);
            model1.setFrameDelayFromCount(13);
            model1.setStartFrame(0);
            // Stage 0 is the idle blink. The model is added first, so it is index 0 in setModels.
            model1.state.set(idleState);

            PuzzleState model4 = new PuzzleState();
            model4.setVelocity(10.f, 33.0);
            model4.setFrames(new int[]{R.drawable.mp_puzzle12_golfball_4, R.drawable.mp_puzzle12_golfball_6,
                    R.drawable.mp_puzzle12_golfball_7});

            model4.setFrameSequence(new int[]{0, 1, 2});
            model4.setPlaying(false);
            model4.setFrameDelayFromCount(13);
            model4.setStartFrame(0);
            // Stage 1 is the swing. The model is index 1, which onAnimationEvent switches to.
            model4.state.set(swingState);

            mainImageView.setModels(model1, model4);
            mainImageView.setAnimationListener(this);
            soundIds = new SparseIntArray();
            // All seven ids are distinct, so the pool is sized for 7 streams.
            loadSounds(R.raw.monster_blink, R.raw.golf_swing, R.raw.golf_bounce, R.raw.golf_clapping, R.raw.golf_in_hole, R.raw.golf_surprised1, R.raw.bubble_spin_1);

            gameLoop.addCallback(mainImageView);
            // The animator's own stage logic runs through these listener callbacks.
            mainImageView.setToggleListener(this);

            (surpriseTimer = new FrameCounter() {

                @Override
                public void onThreshold() {
                    int soundId = soundIds.get(R.raw.golf_surprised1);
                    GameUtils.playSound(soundPool, soundId);
                }
            }).setThreshold(500);
            (spinTimer = new FrameCounter() {

                @Override
                public void onThreshold() {
                    int soundId = soundIds.get(R.raw.bubble_spin_1);
                    GameUtils.playSound(soundPool, soundId);
                }
            }).setThreshold(1500);
            (clapTimer = new FrameCounter() {

                @Override
                public void onThreshold() {
                    int soundId = soundIds.get(R.raw.golf_clapping);
                    GameUtils.playSound(soundPool, soundId);
                }
            }).setThreshold(600);
        }

        private void loadSounds(int... soundIds) {
            // The HashSet drops duplicate ids, so the pool is sized to distinct sounds and each
            // raw resource is loaded once.
            Set<Integer> ids = new HashSet<Integer>();
            for (int i : soundIds) {
                ids.add(i);
            }
            soundPool = GameUtils.createSoundPool(ids.size());
            for (int id : ids) {
                // The parameter shadows the field, so this. is needed to store into the map. Each
                // entry maps a raw resource id to the pool's sound id.
                this.soundIds.put(id, soundPool.load(mainImageView.getContext(), id, 1));
            }
        }

        @Override
        public void onToggled(boolean toggled) {

        }

        @Override
        public void onPieceEvent(PlaybackCallback callback) {
            PuzzleState model = mainImageView.getCurrentModelInUse();

            // Stage 1 ends once the ball's X reaches the screen's long side, that is, once it has
            // left on the right.
            if (model.state.get() == 1) {
                if (mainImageView.getX() >= GameUtils.screenLongSide) {
                    // The model is deactivated while its timing and frame duration are changed,
                    // then reactivated, so playback never runs on half-updated settings.
                    model.setMoving(false);
                    model.setPlaying(false);
                    // Restarts the ball off-screen on the left at (-326, 349) design units for the
                    // flight stage.
                    mainImageView.setNextX(GameUtils.toWidthPx(-326.f));
                    mainImageView.setNextY(GameUtils.toHeightPx(349.f));
                    model.state.set(flightState);
                    model.setFrameDelayFromCount(25);
                    model.setVelocity(5.4f, 32.5f);
                    model.setPlaying(true);
                    model.setMoving(true);
                    // The surprise sound follows about 0.5 s later and the spin sound about 1.5 s
                    // later, counted in advanceFrame ticks.
                    surpriseTimer.start();
                    spinTimer.start();
                }
            } else if (model.state.get() == flightState) {
                mainImageView.setRotation(mainImageView.getRotation() - rotationStep);
                // Y at or below the raise threshold ends the flight. The grass is revealed and the
                // angle is set to 270 for the drop.
                if (mainImageView.getY() <= raiseThreshold) {
                    grassView.setAlpha(1.f);
                    model.setAngle(270.0);
                    // Stage 3 is the drop toward the hole. advanceFrame also advances progress
                    // here.
                    model.state.set(3);
                    int soundId = soundIds.get(R.raw.golf_bounce);
                    GameUtils.playSound(soundPool, soundId);
                }
            } else if (model.state.get() == 3) {
                // On reaching the hole, the in-hole sound plays, clapping is scheduled about 0.6 s
                // later, and the model stops.
                if (mainImageView.getY() >= holeThreshold) {
                    int soundId = soundIds.get(R.raw.golf_in_hole);
                    GameUtils.playSound(soundPool, soundId);
                    clapTimer.start();
                    model.setPlaying(false);
                    model.setMoving(false);
                    fadeToOverlayDefault();
                } else {
                    mainImageView.setRotation(mainImageView.getRotation() - rotationStep);
                }
            }
        }

        @Override
        public void onStopped(PlaybackCallback callback) {

        }

        @Override
        public void onAnimationEvent(PlaybackCallback callback, int frameIndex, GameImageView.AnimationEventType type) {
            // Only reacts while the current model is still the idle one, so later events never
            // restart the swing.
            if ((callback == mainImageView) && (mainImageView.getCurrentModelInUse().state.get() == 0)) {
                if (frameIndex == 0 && type == GameImageView.AnimationEventType.ANIMATION) {
                    // Switches to the swing model (index 1, stage 1). Until the restart runs, the
                    // frames come from that model.
                    mainImageView.setCurrentModelInUse(1);
                    mainImageView.getCurrentModelInUse().setPlaying(false);
                    // The restart is posted to the UI thread and skipped if interaction is locked
                    // by then.
                    uiHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (!isDestroyed()) {
                                mainImageView.resetAnimation();
                            }
                        }
                    });
                    mainImageView.getCurrentModelInUse().setMoving(true);
                    int soundId = soundIds.get(R.raw.golf_swing);
                    GameUtils.playSound(soundPool, soundId);
                }
            }
        }

        @Override
        public void onFrameChanged(PlaybackCallback callback) {
            // Each call here is one 33 ms tick for the sound timers, whatever the current stage.
            spinTimer.tick();
            surpriseTimer.tick();
            clapTimer.tick();

            PuzzleState model = mainImageView.getCurrentModelInUse();
            int currentFrame = model.getCurrentFrame();

            if (model.state.get() == 0) {
                // lastFrame is updated only once the frame is ready, so a frame that is not yet
                // ready is checked again on the next call.
                if (lastFrame != currentFrame) {
                    if (model.isFrameReady()) {
                        if (currentFrame == 1) {
                            int soundId = soundIds.get(R.raw.monster_blink);
                            GameUtils.playSound(soundPool, soundId);
                        }
                        lastFrame = currentFrame;
                    }
                }
            } else if (model.state.get() == 1) {
                // The swing advances 0.06 progress per frame. Flight and drop below advance
                // faster, at 0.08.
                model.setSpeed(model.getSpeed() + 0.06f);
            } else if (model.state.get() == 2 || model.state.get() == 3) {
                model.setSpeed(model.getSpeed() + 0.08f);
            }
        }

        @Override
        public void onDestroy(PlaybackCallback callback) {

        }

        @Override
        public void onAnimationEvent(int frameIndex) {

        }

        @Override
        public void onRelease() {
            // Each resource is nulled after release so a second call does nothing. After this,
            // mainImageView is null in the fragment too, so no other method here may run.
            if (soundPool != null) {
                soundPool.release();
                soundPool = null;
            }
            if (cutoutView != null) {
                GameUtils.recycleBackground(cutoutView);
                cutoutView = null;
            }
            if (grassView != null) {
                GameUtils.recycleBackground(grassView);
                grassView = null;
            }
            spinTimer = null;
            clapTimer = null;
            surpriseTimer = null;
            mainImageView = null;
        }

        @Override
        public void onStart() {
            startX = mainImageView.getTranslationX();
            startY = mainImageView.getTranslationY();
            // The offsets array is converted to pixels in place.
            screenOffset = levelConfig.getPieceOffsets();
            screenOffset[0] = GameUtils.toWidthPx(screenOffset[0]);
            screenOffset[1] = GameUtils.toHeightPx(screenOffset[1]);
            // Centre offsets from the starting translation, shifted by the piece offsets in
            // pixels.
            modelOffsets = computeCenterOffset(mainImageView, startX, startY);
            modelOffsets[0] += screenOffset[0];
            modelOffsets[1] += screenOffset[1];
            Rect rect = new Rect();
            mainImageView.getGlobalVisibleRect(rect);
            mainImageView.setAlpha(1.f);
            mainImageView.bringToFront();
            mainImageView.invalidate();
            // The cutout is added after the grass, so in ViewGroup's default child order it draws
            // above it.
            dragLayer.addView(grassView);
            dragLayer.addView(cutoutView);
            // Grass stays hidden until the ball rises past the raise threshold in updateAnimation.
            grassView.setAlpha(0.f);
            placeholderView.setAlpha(0.f);
            mainImageView.getCurrentModelInUse().setPlaying(true);
        }

        @Override
        public void onPause(PlaybackCallback callback) {

        }

        @Override
        public void onResume(PlaybackCallback callback) {

        }

    }

    /*
     * Drives the finish animations for two puzzle pieces, each run by its own nested animator that
     * works on the fragment's shared fields for the animated piece, handler, touch controller and
     * layout. Each animator's constructor copies the placeholder's layout onto the piece, builds a
     * frame model and loads its sounds. onStart flies the piece in with a scale animation, and
     * animation event 1 then starts frame playback. During playback onModelStep plays sounds and
     * changes speed at chosen frames. onSuccess slides the piece back, and event 2 marks it finished,
     * so later onStart calls only replay the frames. FrameCounter times a sound by counting model
     * steps.
     */

	/**
	 * Plays a fifteen-image, twenty-step frame sequence, shows a full-size dark overlay behind the
	 * piece and lays the piece out full screen for part of the sequence.
	 */
	private class Puzzle13Animator extends AnimationBase 
		implements GameListener, ToggleListener {

		/**
		 * startState is passed to createScaleAnimation in onStart, and endState to
		 * createSlideAnimation in onSuccess.
		 */
		private final int startState = 1;
		private final int endState = 2;
		private SoundPool soundPool;
		private SparseIntArray soundIds;
		private AnimatorSet moveAnimator;
		private float startX, startY;
		private float[] pathPoints;
		private int[] offset;
		private ImageView overlayView;
		/**
		 * Both start at -1 so that frame 0 already counts as a change. They are kept apart because
		 * onModelStep and onModelUpdate each need to see every frame change once.
		 */
		private int lastModelState = -1;
		private int lastLayoutState = -1;
		/**
		 * Stays true until animation event 2 arrives. It decides whether onStart flies the piece
		 * in or only replays the frames, and whether onSuccess slides the piece.
		 */
		private boolean active = true;
		private int width;
		private FrameCounter delayedSound;
		private AnimatorSet bounceAnimator;
		private float[] originPosition;
		private float targetSize;
		/**
		 * Holds the frame rate to go back to after a temporary speed change in onModelStep. It is
		 * first set from the model in createOverlay, so it starts at 15.
		 */
		private int savedModelIndex;
		private int xOffset;
		/**
		 * Set when frame 11 lays the piece out full screen and put back at frame 14; it stays null
		 * until frame 11 has been reached.
		 */
		FrameLayout.LayoutParams  originalLayoutParams;

		public Puzzle13Animator() {
			super();
			// Gives the piece the placeholder's size and position; onStart later hides the
			// placeholder, so the piece takes its place.
			mainImageView.setLayoutParams(placeholderView.getLayoutParams());
			createOverlay();
			registerTouchView(mainImageView, false);
		}
		
		/**
		 * Builds the overlay, the frame model and the sounds. soundIds has to be created before
		 * loadSounds, because loadSounds writes into it.
		 */
		private void createOverlay() {
			Resources r = getResources();
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.START | Gravity.TOP);
			layoutParams.setMargins(0, 0, 0, 0);
			overlayView = new ImageView(getContext());
			overlayView.setLayoutParams(layoutParams);
			GameUtils.applyBackground(overlayView, GameUtils.loadScaledDrawable(r, R.drawable.iphone5_2_puzzle13_dark));
			xOffset = 0;
			
			// first create the model
			PuzzleState model = new PuzzleState();
			model.setFrames(new int[] { 
					R.drawable.mp_puzzle13_jeppe_1,
					R.drawable.mp_puzzle13_jeppe_2,
					R.drawable.mp_puzzle13_jeppe_3,
					R.drawable.mp_puzzle13_jeppe_4,
					R.drawable.mp_puzzle13_jeppe_5,
					R.drawable.mp_puzzle13_jeppe_6,
					R.drawable.mp_puzzle13_jeppe_7,
					R.drawable.mp_puzzle13_jeppe_8,
					R.drawable.mp_puzzle13_jeppe_9,
					R.drawable.mp_puzzle13_jeppe_10,
					R.drawable.mp_puzzle13_jeppe_11,
					R.drawable.mp_puzzle13_jeppe_12,
					R.drawable.mp_puzzle13_jeppe_13,
					R.drawable.mp_puzzle13_jeppe_14,
					R.drawable.mp_puzzle13_jeppe_16
			});
			
			// Entries index into the resource list above, so every value must stay below 15. Steps
			// 3 to 8 alternate images 3 and 4.
			model.setFrameSequence(new int[] {
					0,1,2,3,4,
					3,4,3,4,5,
					6,7,8,
					8,9,10,
					11,12,13,14
			});

			// Playback stays stopped until animation event 1 turns it on.
			model.setPlaying(false);
			model.setFrameDelayFromCount(15);
			model.setStartFrame(0);
			
			mainImageView.setModels(model);
			// listen for animation events from the view
			mainImageView.setAnimationListener(this);
			savedModelIndex = model.getFrameDelay();
			// create the sound pool
			soundIds = new SparseIntArray();
			loadSounds(R.raw.jeppe_pickup3,R.raw.jeppe_shake2,R.raw.jeppe_explosion1,R.raw.jeppe_oops2,R.raw.puzzle13_jihaa,R.raw.jeppe_magic,R.raw.music_success_tradala);

			// register the animation with the GameLoopThread controller
			gameLoop.addCallback(mainImageView);
			mainImageView.setToggleListener(this);
			
			delayedSound = new FrameCounter() {

				@Override
				public void onThreshold() {
					GameUtils.playSound(soundPool, soundIds.get(R.raw.jeppe_magic));
				}
			};
			// Ticks count as 33 ms, so the magic sound fires on the tenth tick after frame 9
			// enables it: 9 × 33 = 297 is still short, and 10 × 33 = 330 reaches 300.
			delayedSound.setThreshold(300);
		}
		
		/**
		 * The set drops duplicate ids, so createSoundPool receives the number of distinct sounds,
		 * seven here. The parameter hides the field, hence this.soundIds for the map from raw
		 * resource id to pool sound id.
		 */
		private void loadSounds(int... soundIds) {
			Set<Integer> keySet = new HashSet<Integer>();
			for (int i : soundIds) keySet.add(i);
			soundPool = GameUtils.createSoundPool(keySet.size());
			for (Integer id : keySet) {
				this.soundIds.put(id, soundPool.load(mainImageView.getContext(), id, 1));
			}
		}

		@Override
		public void onAnimationEvent(int id) {
			// Ignored once the fragment's isDestroyed() check is true or after the piece has finished.
			if (MultiPieceFragment.this.isDestroyed() || !active) return;
			if (id == 1) {
				// Starting playback is posted to the UI thread. isDestroyed() is checked again inside the
				// runnable because the fragment's state can change before the runnable runs.
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						if (MultiPieceFragment.this.isDestroyed()) return;
						mainImageView.getCurrentModelInUse().setPlaying(true);						
					}
				});
			} else if (id == 2) {
				// After event 2 the piece stays finished, and touch on it is turned back on.
				active = false;
				touchController.setViewEnabled(mainImageView, true);
			}
		}

		@Override
		public void onToggled(boolean toggled) {
		}

		@Override
		public void onPieceEvent(PlaybackCallback o) {
			PuzzleState model = mainImageView.getCurrentModelInUse();
			int id = model.getCurrentFrame();
			// Acts once per new frame, at that frame's first step.
			if (lastLayoutState != id && model.isFrameReady()) {
				// At frame 11 the overlay is shown fully and the piece is laid out over the whole
				// parent. The piece's old layout is kept for frame 14.
				if (id == 11) {
					overlayView.setAlpha(1.0f); 
					originalLayoutParams = (FrameLayout.LayoutParams) mainImageView.getLayoutParams();
					FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.START | Gravity.TOP);
					mainImageView.setLayoutParams(layoutParams);
				} else if (id == 14) {
					mainImageView.setLayoutParams(originalLayoutParams);
				}
				
				lastLayoutState = id;
			}
		}

		@Override
		public void onDestroy(PlaybackCallback o) {
			// destroy SoundPool
			if (soundPool != null) {
				soundPool.release();
				soundPool = null;
			}
			mainImageView = null;
		}

		@Override
		public void onAnimationEvent(final PlaybackCallback o, int mode, final GameImageView.AnimationEventType eventType) {
			// Runs on the UI thread. While the piece is still active it slides back from its
			// original left edge plus xOffset with the success music; xOffset is 0, so the start
			// is exactly the left edge. Otherwise touch is only turned back on. The overlay fades
			// in in both cases.
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					if (MultiPieceFragment.this.isDestroyed()) return;
					if (active) {
						float x = originPosition[0] + xOffset;
						bounceAnimator = Puzzle13Animator.this.createSlideAnimation(endState, mainImageView, x, width, offset[0]);
						GameUtils.playSoundWithVolume(soundPool, soundIds.get(R.raw.music_success_tradala), GameUtils.getSoundVolume(R.raw.music_success_tradala));
						bounceAnimator.start();
					} else touchController.setViewEnabled(mainImageView, true);
					fadeInOverlay();
				}
			});
		}

		@Override
		public void onFrameChanged(PlaybackCallback c) {
			// The delayed sound is ticked on every step, not only at frame changes, so its delay
			// is counted in steps.
			delayedSound.tick();
			PuzzleState model = mainImageView.getCurrentModelInUse();
			int id = model.getCurrentFrame();
			// at beginning of a new animation sequence.
			if (lastModelState != id && model.isFrameReady()) {
				// Frames 3 to 8 run at 8 fps and frames 12 to 13 at 20 fps. Each change saves the
				// current rate just before it and restores that rate afterwards. Frame 9 also arms
				// the delayed magic sound.
				if (id == 2) GameUtils.playSound(soundPool, soundIds.get(R.raw.jeppe_pickup3));
				else if (id == 3) {
					GameUtils.playSound(soundPool, soundIds.get(R.raw.jeppe_shake2));
					savedModelIndex = model.getFrameDelay();
					model.setFrameDelayFromCount(8);
				} else if (id == 8) {
					model.setFrameDelay(savedModelIndex);
				} else if (id == 9) {
					GameUtils.playSound(soundPool, soundIds.get(R.raw.jeppe_explosion1));
					delayedSound.start();
				} else if (id == 12) {
					savedModelIndex = model.getFrameDelay();
					model.setFrameDelayFromCount(20);
				} else if (id == 15) {
					GameUtils.playSound(soundPool, soundIds.get(R.raw.jeppe_oops2));
				} else if (id == 19) {
					GameUtils.playSound(soundPool, soundIds.get(R.raw.puzzle13_jihaa));
				} else if (id == 13) {
					model.setFrameDelay(savedModelIndex);
				}
				lastModelState = id;
			}
		}

		@Override
		public void onPause(PlaybackCallback c) {
			soundPool.autoPause();
		}

		@Override
		public void onStart() {
			if (active) {
				// Records the current translation, target offsets and scale, builds the fly-in
				// animation, hides the buttons and the placeholder, and then starts the animation.
				startX = mainImageView.getTranslationX();
				startY = mainImageView.getTranslationY();
				
				offset = levelConfig.getPieceOffsets();
				// The array returned by getPieceOffsets is overwritten in place with pixel values.
				offset[0] = GameUtils.toWidthPx(offset[0]);
				offset[1] = GameUtils.toHeightPx(offset[1]);
				pathPoints = computeCenterOffset(mainImageView, startX, startY);
				pathPoints[0] += offset[0];
				pathPoints[1] += offset[1];
				originPosition = new float[]{mainImageView.getLeft(), mainImageView.getTop()};
				targetSize = levelConfig.getScaleFactor();
				width = mainImageView.getWidth();
				// diff is the distance from the piece's left edge to the converted screen width,
				// and it is added to the horizontal target. For example, a converted width of 1080
				// and a left edge of 200 move the target 880 px to the right.
				float diff = GameUtils.toWidthPx(previewOffset.x) - originPosition[0];
				pathPoints[0] += diff;
				moveAnimator = createScaleAnimation(startState, mainImageView, pathPoints, startX, startY, targetSize);
				mainImageView.setAlpha(1.0f);
				overlayView.setAlpha(0.0f);
				helpButton.setAlpha(0.0f);
				backButton.setAlpha(0.0f);
				updateHelpTouch(false);
				// dark overlay @ 2nd from bottom
				dragLayer.addView(overlayView, 1);
				// Bringing the piece to the front after the overlay has been inserted keeps the
				// piece drawn above the overlay.
				mainImageView.bringToFront();
				mainImageView.invalidate();
				placeholderView.setAlpha(0.0f);
				moveAnimator.start();
			} else {
				// Once the piece is finished, touch is turned off, the overlay is hidden and the
				// frame sequence restarts from its beginning without moving the piece.
				touchController.setViewEnabled(mainImageView, false);
				fadeOutOverlay();
				overlayView.setAlpha(0.0f);
				mainImageView.getCurrentModelInUse().setPlaying(false);
				mainImageView.resetAnimation();
				mainImageView.getCurrentModelInUse().setPlaying(true);
			}
		}

		@Override
		public void onStopped(PlaybackCallback c) {
		}

		@Override
		public void onRelease() {
			// Cancels both animations and frees the sound pool and the overlay's background. Each
			// field is nulled after release, so a later call skips it.
			if (moveAnimator != null) {
				moveAnimator.cancel();
			}
			if (bounceAnimator != null) {
				bounceAnimator.cancel();
			}
			if (soundPool != null) {
				soundPool.release();
				soundPool = null;
			}
			if (overlayView != null) {
				GameUtils.recycleBackground(overlayView);
				overlayView = null;
			}
			// mainImageView is the fragment's field, so clearing it here clears it for every user
			// of that field.
			mainImageView = null;
		}

		@Override
		public void onResume(PlaybackCallback c) {
			// autoPause in onPause and autoResume here pause and resume all of this pool's streams
			// together.
			soundPool.autoResume();
		}
	}

	// Ice cream puzzle
	private class Puzzle14Animator extends AnimationBase 
		implements GameListener, ToggleListener {

		/**
		 * These states are used the same way as in Puzzle13Animator: startState for the scale
		 * animation and endState for the slide animation.
		 */
		private final int startState = 1;
		private final int endState = 2;
		private SoundPool soundPool;
		private SparseIntArray soundIds;
		private AnimatorSet moveAnimator;
		private float startX, startY;
		private float[] pathPoints;
		private int[] offset;
		private int lastModelState = -1;
		private boolean active = true;
		private int width;
		private FrameCounter delayedSound;
		private AnimatorSet bounceAnimator;
		private float[] originPosition;
		private float targetSize;
		private int xOffset;

		public Puzzle14Animator() {
			super();
			mainImageView.setLayoutParams(placeholderView.getLayoutParams());
			createAnimation();
			registerTouchView(mainImageView, false);
		}
		
		private void loadSounds(int... soundIds) {
			Set<Integer> keySet = new HashSet<Integer>();
			for (int i : soundIds) keySet.add(i);
			soundPool = GameUtils.createSoundPool(keySet.size());
			for (Integer id : keySet) {
				this.soundIds.put(id, soundPool.load(mainImageView.getContext(), id, 1));
			}
		}
		
		/**
		 * Same setup as puzzle 13 but with no overlay: six images in a fourteen-step sequence, and
		 * four sounds.
		 */
		private void createAnimation() {
			xOffset = 0;
			
			// first create the model
			PuzzleState model = new PuzzleState();
			model.setFrames(new int[] { 
					R.drawable.mp_puzzle14_icecream_1,
					R.drawable.mp_puzzle14_icecream_2,
					R.drawable.mp_puzzle14_icecream_3,
					R.drawable.mp_puzzle14_icecream_4,
					R.drawable.mp_puzzle14_icecream_5,
					R.drawable.mp_puzzle14_icecream_6
			});
			// The sequence starts on image 1 and ends on image 0, and steps 6 to 11 alternate
			// images 4 and 5.
			model.setFrameSequence(new int[] {
					1,2,3,
					4,4,5,
					4,5,4,5,4,5,
					4,0
			});

			model.setPlaying(false);
			model.setFrameDelayFromCount(15);
			model.setStartFrame(0);
			
			mainImageView.setModels(model);
			// listen for animation events from the view
			mainImageView.setAnimationListener(this);
			// create the sound pool
			soundIds = new SparseIntArray();
			loadSounds(R.raw.eat_big,R.raw.eat1,R.raw.icecream_laughter,R.raw.music_success_tradala);

			// register the animation with the GameLoopThread controller
			gameLoop.addCallback(mainImageView);
			mainImageView.setToggleListener(this);
			
			delayedSound = new FrameCounter() {

				@Override
				public void onThreshold() {
					GameUtils.playSound(soundPool, soundIds.get(R.raw.eat1));
				}
			};
			// At 33 ms per tick, eat1 fires on the sixteenth tick after enabling: 15 × 33 = 495 is
			// short of 500, and 16 × 33 = 528 reaches it.
			delayedSound.setThreshold(500);
		}

		@Override
		public void onAnimationEvent(int id) {
			if (MultiPieceFragment.this.isDestroyed() || !active) return;
			if (id == 1) {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						if (MultiPieceFragment.this.isDestroyed()) return;
						mainImageView.getCurrentModelInUse().setPlaying(true);						
					}
				});
			} else if (id == 2) {
				active = false;
				touchController.setViewEnabled(mainImageView, true);
			}
		}

		@Override
		public void onToggled(boolean toggled) {
		}

		@Override
		public void onPieceEvent(PlaybackCallback o) {
		}

		@Override
		public void onDestroy(PlaybackCallback o) {
			// destroy SoundPool
			if (soundPool != null) {
				soundPool.release();
				soundPool = null;
			}
			mainImageView = null;
		}

		@Override
		public void onAnimationEvent(final PlaybackCallback o, int mode, final GameImageView.AnimationEventType eventType) {
			// Here active is checked before the runnable is posted. The overlay goes to its
			// default fade instead of fading in.
			if (active) {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						if (MultiPieceFragment.this.isDestroyed()) return;
						float x = originPosition[0] + xOffset;
						bounceAnimator = Puzzle14Animator.this.createSlideAnimation(endState, mainImageView, x, width, offset[0]);
						GameUtils.playSoundWithVolume(soundPool, soundIds.get(R.raw.music_success_tradala), GameUtils.getSoundVolume(R.raw.music_success_tradala));
						bounceAnimator.start();
						fadeToOverlayDefault();
					}
				});
			} else touchController.setViewEnabled(mainImageView, true);
		}

		@Override
		public void onFrameChanged(PlaybackCallback c) {
			delayedSound.tick();
			PuzzleState model = mainImageView.getCurrentModelInUse();
			int id = model.getCurrentFrame();
			// at beginning of a new animation sequence.
			if (lastModelState != id && model.isFrameReady()) {
				// Frame 0 plays the big bite and arms the delayed second bite. Frame 5 slows
				// playback to 11 fps until frame 12 sets it back to 15.
				if (id == 0) { 
					GameUtils.playSound(soundPool, soundIds.get(R.raw.eat_big));
					delayedSound.start();
				} else if (id == 5) {
					GameUtils.playSound(soundPool, soundIds.get(R.raw.icecream_laughter));
					model.setFrameDelayFromCount(11);
				} else if (id == 12) model.setFrameDelayFromCount(15);
				lastModelState = id;
			}
		}

		@Override
		public void onPause(PlaybackCallback c) {
			soundPool.autoPause();
		}

		@Override
		public void onStart() {
			if (active) {
				startX = mainImageView.getTranslationX();
				startY = mainImageView.getTranslationY();
				
				offset = levelConfig.getPieceOffsets();
				offset[0] = GameUtils.toWidthPx(offset[0]);
				offset[1] = GameUtils.toHeightPx(offset[1]);
				pathPoints = computeCenterOffset(mainImageView, startX, startY);
				pathPoints[0] += offset[0];
				pathPoints[1] += offset[1];
				// The position comes from the on-screen visible rectangle instead of getLeft and
				// getTop, and diff is added to the horizontal target instead of subtracted.
				Rect bounds = new Rect();
				mainImageView.getGlobalVisibleRect(bounds);
				originPosition = new float[]{bounds.left, bounds.top};
				targetSize = levelConfig.getScaleFactor();
				width = bounds.width();
				float diff = GameUtils.toWidthPx(previewOffset.x) - originPosition[0];
				pathPoints[0] += diff;
				moveAnimator = createScaleAnimation(startState, mainImageView, pathPoints, startX, startY, targetSize);
				mainImageView.setAlpha(1.0f);
				mainImageView.bringToFront();
				mainImageView.invalidate();
				placeholderView.setAlpha(0.0f);
				moveAnimator.start();
			} else {
				// Replays the frames from the start with touch turned off; there is no overlay to
				// hide here.
				touchController.setViewEnabled(mainImageView, false);
				mainImageView.getCurrentModelInUse().setPlaying(false);
				mainImageView.resetAnimation();
				mainImageView.getCurrentModelInUse().setPlaying(true);
			}
		}

		@Override
		public void onStopped(PlaybackCallback c) {
		}

		@Override
		public void onRelease() {
			// Same release order as puzzle 13, minus the overlay.
			if (moveAnimator != null) {
				moveAnimator.cancel();
			}
			if (bounceAnimator != null) {
				bounceAnimator.cancel();
			}
			if (soundPool != null) {
				soundPool.release();
				soundPool = null;
			}
			mainImageView = null;
		}

		@Override
		public void onResume(PlaybackCallback c) {
			soundPool.autoResume();
		}
	}

    /*
     * Runs animated puzzle pieces: an elephant, a hen and a car, each driven by its own inner
     * controller that shares the fragment's main image view, placeholder, handler, touch controller
     * and level config. A controller's constructor copies the placeholder's layout onto the main view
     * and installs a frame model, a SoundPool and listeners. The first onStart slides the piece into
     * place. Event 1 then starts frame playback, and frame changes play sounds at chosen sequence
     * indices. The first finish runs the success step; any later onStart replays the frames with touch
     * switched off until the next finish.
     */

    /**
     * active stays true until an animation event with id 2 arrives. While it is true, onStart runs
     * the slide-in and a finish launches the exit slide with applause. Once it is false, onStart
     * only replays the flapping frames.
     */
    private class ElephantAnimalController extends AnimationBase implements GameListener, ToggleListener {
        /**
         * Passed to createScaleAnimation for the slide-in, and the same value, 1, is the event id
         * that onAnimationEvent treats as the cue to start frame playback.
         */
        private final int STATE_IDLE = 1;
        /**
         * Passed to createSlideAnimation for the exit; 2 is also the event id that clears active.
         */
        private final int STATE_BUSY = 2;
        private boolean active;
        /**
         * Sequence index last checked for a sound; starting at -1 lets index 0 count as new on the
         * first frame change.
         */
        private int lastState;

        private AnimatorSet slideInAnimator;
        private AnimatorSet applauseAnimator;
        private float slideDuration;
        private float[] targetPosition;
        private float startX, startY;
        private int xOffset;
        /**
         * Holds the piece offsets in pixels after onStart; entry 0 also sets the exit slide's last
         * argument.
         */
        private int[] positionOffset;
        /**
         * Left and top of the view's global visible rect, taken at start before the slide moves
         * the view.
         */
        private float[] originPosition;
        private int animalWidth;

        private SoundPool soundPool;
        private SparseIntArray soundIds;

        /**
         * The layout comes from the placeholder so the animated view fills the same slot; setup
         * installs the model, sounds and listeners before the view is registered for touch.
         */
        public ElephantAnimalController() {
            super();

            lastState = -1;
            active = true;

            mainImageView.setLayoutParams(placeholderView.getLayoutParams());

            setupElephant();

            registerTouchView(MultiPieceFragment.this.mainImageView, false);
        }

        /**
         * Sizes the pool by distinct resource IDs and maps each resource ID to the sound ID
         * returned by load, so playback looks sounds up by R.raw value. A resource passed twice
         * loads once: three IDs with one repeated give a pool of 2. soundIds must exist first,
         * which is why setup creates it beforehand.
         */
        private void loadSounds(int... soundResources) {
            Set<Integer> uniqueIds = new HashSet<Integer>();
            for (int id : soundResources) {
                uniqueIds.add(id);
            }

            soundPool = GameUtils.createSoundPool(uniqueIds.size());
            for (int id : uniqueIds) {
                soundIds.put(id, soundPool.load(MultiPieceFragment.this.mainImageView.getContext(), id, 1));
            }
        }

        private void setupElephant() {
            xOffset = 0;
            PuzzleState model = new PuzzleState();
            model.setFrames(new int[]{
                    R.drawable.mp_puzzle5_elephant_1,
                    R.drawable.mp_puzzle5_elephant_2,});
            // Entries are frame indices: steps 0 and 2 show the second drawable, steps 1 and 3 the
            // first. Playing starts false and is switched on only by event 1.
            model.setFrameSequence(new int[] { 1, 0, 1, 0 });
            model.setPlaying(false);
            model.setFrameDelayFromCount(13);
            model.setStartFrame(0);

            mainImageView.setModels(model);
            mainImageView.setAnimationListener(this);

            soundIds = new SparseIntArray();
            loadSounds(R.raw.handsflap, R.raw.elephant, R.raw.success_applauds);

            gameLoop.addCallback(MultiPieceFragment.this.mainImageView);
            mainImageView.setToggleListener(this);
        }

        @Override
        public void onAnimationEvent(int eventId) {
            // Events are dropped once isDestroyed() is true or active has been cleared.
            if (isDestroyed() || !active)
                return;

            if (eventId == 1) {
                // isDestroyed() is checked again inside because the Runnable runs after this callback has
                // returned.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isDestroyed()) {
                            mainImageView.getCurrentModelInUse().setPlaying(true);
                        }
                    }
                });
            } else if (eventId == 2) {
                // Clearing active here rather than in onAnimationFinished keeps it true until the
                // exit slide reports event 2; after that a finish only restores touch.
                active = false;
                touchController.setViewEnabled(mainImageView, true);
            }
        }

        @Override
        public void onToggled(boolean enabled) {
        }

        @Override
        public void onPieceEvent(PlaybackCallback source) {

        }

        @Override
        public void onDestroy(PlaybackCallback source) {
            // Nulling the pool after release lets onRelease skip a second release.
            if (soundPool != null) {
                soundPool.release();
                soundPool = null;
            }

            // mainImageView here is the fragment's field, so this clears it for the whole
            // fragment.
            mainImageView = null;
        }

        @Override
        public void onAnimationEvent(PlaybackCallback source, int tapCount, GameImageView.AnimationEventType type) {
            // The first finish posts the exit and applause; after event 2 a finish only re-enables
            // the touch that the replay branch of onStart switched off.
            if (active) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isDestroyed())
                            return;

                        // slide the finished piece away and applaud
                        float startPoint = originPosition[0] + ElephantAnimalController.this.xOffset;
                        // The exit starts at the captured left edge plus xOffset, which is 0 here,
                        // so an origin of 300 starts at 300; it spans animalWidth and uses the
                        // pixel x offset.
                        applauseAnimator = createSlideAnimation(STATE_BUSY, mainImageView, startPoint,
                                ElephantAnimalController.this.animalWidth, positionOffset[0]);

                        GameUtils.playSound(soundPool, soundIds.get(R.raw.success_applauds));
                        applauseAnimator.start();

                        fadeToOverlayDefault();
                    }
                });
            } else {
                touchController.setViewEnabled(mainImageView, true);
            }
        }

        @Override
        public void onFrameChanged(PlaybackCallback source) {
            PuzzleState model = MultiPieceFragment.this.mainImageView.getCurrentModelInUse();

            // play the sound of a step once when the animation reaches it
            int currentState = model.getCurrentFrame();
            // Comparing with lastState plays each index's sound once, even when several callbacks
            // report the same index, and nothing sounds while the model is stopped. With
            // {1,0,1,0}, indices 0 and 2 flap, index 3 gives the elephant call, and index 1 is
            // silent.
            if (lastState != currentState && model.isPlaying()) {
                if (currentState == 0 || currentState == 2) {
                    GameUtils.playSound(soundPool, soundIds.get(R.raw.handsflap));
                } else if (currentState == 3) {
                    GameUtils.playSound(soundPool, soundIds.get(R.raw.elephant));
                }
                lastState = currentState;
            }
        }

        @Override
        public void onPause(PlaybackCallback source) {
            // Needs a pool that has not been released; onRelease and onRemoved set it to null.
            soundPool.autoPause();
        }

        @Override
        public void onRelease() {
            // Both animators are cancelled before the pool is released, so no slide is left
            // running after release.
            if (slideInAnimator != null) {
                slideInAnimator.cancel();
            }

            if (applauseAnimator != null) {
                applauseAnimator.cancel();
            }

            if (soundPool != null) {
                soundPool.release();
                soundPool = null;
            }

            mainImageView = null;
        }

        @Override
        public void onStart() {
            // Runs the slide-in only while active; after event 2 it takes the replay branch.
            if (active) {
                startX = mainImageView.getTranslationX();
                startY = mainImageView.getTranslationY();

                // positionOffset is the very array the provider returned, so the pixel conversion
                // with toWidthPx and toHeightPx writes into it.
                int[] offset = levelConfig.getPieceOffsets();
                positionOffset = offset;
                positionOffset[0] = GameUtils.toWidthPx(offset[0]);
                positionOffset[1] = GameUtils.toHeightPx(offset[1]);

                // The target begins as computeCenterOffset's result and then adds the pixel
                // offsets.
                targetPosition = computeCenterOffset(mainImageView, startX, startY);
                targetPosition[0] += positionOffset[0];
                targetPosition[1] += positionOffset[1];

                Rect rect = new Rect();
                mainImageView.getGlobalVisibleRect(rect);
                // Taken before the slide starts, so the exit later begins from where the piece sat
                // at that moment.
                originPosition = new float[] { rect.left, rect.top };

                final float scale = levelConfig.getScaleFactor();
                // The slide duration passed to createScaleAnimation is the provider's scale factor
                // as returned.
                slideDuration = scale;
                animalWidth = rect.width();

                // The x target moves right by the distance from the piece's left edge to the
                // screen's right edge: with a width of 1136 px and a left edge at 300, it adds
                // 836.
                int screenWidth = GameUtils.toWidthPx(previewOffset.x);
                float distance = screenWidth - originPosition[0];
                targetPosition[0] += distance;

                slideInAnimator = createScaleAnimation(STATE_IDLE, mainImageView, targetPosition, startX, startY, slideDuration);
                mainImageView.setAlpha(1f);
                mainImageView.bringToFront();
                mainImageView.invalidate();

                placeholderView.setAlpha(0f);

                // Started only after the view is opaque, on top and redrawn, and the placeholder
                // is hidden.
                slideInAnimator.start();

            } else {
                // Replay: touch goes off, then playback stops, rewinds and plays again; the else
                // branch of onAnimationFinished turns touch back on.
                touchController.setViewEnabled(mainImageView, false);
                mainImageView.getCurrentModelInUse().setPlaying(false);
                mainImageView.resetAnimation();
                mainImageView.getCurrentModelInUse().setPlaying(true);
            }
        }

        @Override
        public void onStopped(PlaybackCallback source) {

        }

        @Override
        public void onResume(PlaybackCallback source) {
            // Resumes the streams that autoPause paused, and likewise needs a pool that has not
            // been released.
            soundPool.autoResume();
        }
    }

    /**
     * The hen slides into a full-scene cutout picture and plays a twelve-frame sequence with five
     * sound cues. It has no exit slide, and its first finish clears active itself.
     */
    private class HenAnimalController extends AnimationBase implements GameListener, ToggleListener {
        private final int STATE_IDLE = 1;
        private boolean active;
        private int lastState;

        private AnimatorSet slideInAnimator;
        private float slideDuration;
        private float[] targetPosition;
        private float startX, startY;

        /**
         * Created in setupHen and added to dragLayer on the first start; its layout width also
         * anchors the slide target.
         */
        private ImageView cutoutView;

        private SoundPool soundPool;
        private SparseIntArray soundIds;

        public HenAnimalController() {
            super();

            lastState = -1;
            active = true;

            mainImageView.setLayoutParams(placeholderView.getLayoutParams());

            setupHen();

            registerTouchView(MultiPieceFragment.this.mainImageView, false);
        }

        private void setupHen() {
            Resources res = getResources();

            // 1136 by 640 converted to pixels, pinned at the top-start corner with zero margins.
            ViewGroup.MarginLayoutParams lap = new FrameLayout.LayoutParams(GameUtils.toWidthPx(1136.0F),
                    GameUtils.toHeightPx(640.0F), Gravity.TOP | Gravity.START);
            lap.setMargins(0, 0, 0, 0);

            cutoutView = new ImageView(getContext());
            cutoutView.setLayoutParams(lap);

            GameUtils.applyBackground(cutoutView, GameUtils.loadScaledDrawable(res, R.drawable.iphone5_2_puzzle4_cutout));

            PuzzleState model = new PuzzleState();
            model.setFrames(new int[]{
                    R.drawable.mp_puzzle4_hen_1,
                    R.drawable.mp_puzzle4_hen_2,
                    R.drawable.mp_puzzle4_hen_3,
                    R.drawable.mp_puzzle4_hen_4,
                    R.drawable.mp_puzzle4_hen_5,
                    R.drawable.mp_puzzle4_hen_6,
                    R.drawable.mp_puzzle4_hen_7,
                    R.drawable.mp_puzzle4_hen_8,
                    R.drawable.mp_puzzle4_hen_9,
                    R.drawable.mp_puzzle4_hen_10,
                    R.drawable.mp_puzzle4_hen_11,
                    R.drawable.mp_puzzle4_hen_12});
            // Sixteen steps over twelve frames: frame 8 is held for indices 8 and 9, and indices
            // 11 to 15 alternate frames 10 and 11.
            model.setFrameSequence(new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 8, 9, 10, 11, 10, 11, 10 });
            model.setPlaying(false);
            model.setFrameDelayFromCount(12);
            model.setStartFrame(0);

            mainImageView.setModels(model);
            mainImageView.setAnimationListener(this);

            soundIds = new SparseIntArray();
            loadSounds(R.raw.deer_blink, R.raw.rooster_bounce, R.raw.rooster_swoosh, R.raw.rooster_hello, R.raw.handsflap, R.raw.success_heavy_short);

            gameLoop.addCallback(MultiPieceFragment.this.mainImageView);
            mainImageView.setToggleListener(this);
        }

        private void loadSounds(int... soundResources) {
            Set<Integer> uniqueIds = new HashSet<Integer>();
            for (int id : soundResources) {
                uniqueIds.add(id);
            }

            soundPool = GameUtils.createSoundPool(uniqueIds.size());
            for (int id : uniqueIds) {
                soundIds.put(id, soundPool.load(MultiPieceFragment.this.mainImageView.getContext(), id, 1));
            }
        }

        @Override
        public void onAnimationEvent(int eventId) {
            if (isDestroyed() || !active)
                return;

            // There is no event 2 branch, because active is cleared in onAnimationFinished
            // instead.
            if (eventId == 1) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isDestroyed()) {
                            mainImageView.getCurrentModelInUse().setPlaying(true);
                        }
                    }
                });
            }
        }

        @Override
        public void onToggled(boolean enabled) {
        }

        @Override
        public void onPieceEvent(PlaybackCallback source) {

        }

        @Override
        public void onDestroy(PlaybackCallback source) {
            if (soundPool != null) {
                soundPool.release();
                soundPool = null;
            }

            mainImageView = null;
        }

        @Override
        public void onAnimationEvent(PlaybackCallback source, int tapCount, GameImageView.AnimationEventType type) {
            // Posted on every finish. The first run plays the louder success sound, clears active,
            // restores touch and fades to the overlay with 400. Each later run follows a replay,
            // fading the overlay back in before restoring touch.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isDestroyed())
                        return;

                    // the first finish is the solved puzzle, later ones are replays
                    if (active) {
                        GameUtils.playSoundWithVolume(soundPool, soundIds.get(R.raw.success_heavy_short),
                                GameUtils.getSoundVolume(R.raw.success_heavy_short));
                        active = false;

                        touchController.setViewEnabled(mainImageView, true);

                        fadeToOverlay(400);
                    } else {
                        fadeInOverlay();
                        touchController.setViewEnabled(mainImageView, true);
                    }
                }
            });
        }

        @Override
        public void onFrameChanged(PlaybackCallback source) {
            PuzzleState model = MultiPieceFragment.this.mainImageView.getCurrentModelInUse();

            // play the sound of a step once when the animation reaches it
            int currentState = model.getCurrentFrame();
            if (lastState != currentState && model.isPlaying()) {
                // Cues go by sequence index, not frame. Indices 12 and 14 both show frame 11 and
                // both flap; with lastState starting at -1, index 0 never sounds.
                if (currentState == 1) {
                    GameUtils.playSound(soundPool, soundIds.get(R.raw.deer_blink));
                } else if (currentState == 3) {
                    GameUtils.playSound(soundPool, soundIds.get(R.raw.rooster_bounce));
                } else if (currentState == 5) {
                    GameUtils.playSound(soundPool, soundIds.get(R.raw.rooster_swoosh));
                } else if (currentState == 10) {
                    GameUtils.playSound(soundPool, soundIds.get(R.raw.rooster_hello));
                } else if (currentState == 12 || currentState == 14) {
                    GameUtils.playSound(soundPool, soundIds.get(R.raw.handsflap));
                }
                lastState = currentState;
            }
        }

        @Override
        public void onPause(PlaybackCallback source) {
            soundPool.autoPause();
        }

        @Override
        public void onRelease() {
            if (slideInAnimator != null) {
                slideInAnimator.cancel();
            }

            // The cutout's background is recycled through GameUtils before the reference is
            // dropped.
            if (cutoutView != null) {
                GameUtils.recycleBackground(cutoutView);
                cutoutView = null;
            }

            if (soundPool != null) {
                soundPool.release();
                soundPool = null;
            }

            mainImageView = null;
        }

        @Override
        public void onStart() {
            if (active) {
                startX = mainImageView.getTranslationX();
                startY = mainImageView.getTranslationY();

                // The target centre uses the cutout width minus half the piece width for x and 314
                // converted to pixels for y. Example: cutout width 1136 and piece width 200 give
                // cutoutCenterX 1036; with left 100, pieceX is 200, and with startX 0 the x target
                // is 836.
                float cutoutCenterX = cutoutView.getLayoutParams().width - (mainImageView.getWidth() / 2f);
                float cutoutCenterY = GameUtils.toHeightPx(314.0F);

                float pieceX = mainImageView.getLeft() + mainImageView.getWidth() / 2f;
                float pieceY = mainImageView.getTop() + mainImageView.getHeight() / 2f;

                // Subtracts the piece's layout centre from the target centre and adds back the
                // start translation.
                targetPosition = new float[] { cutoutCenterX - pieceX + startX, cutoutCenterY - pieceY + startY };

                final float scale = levelConfig.getScaleFactor();
                slideDuration = scale;

                slideInAnimator = createScaleAnimation(STATE_IDLE, mainImageView, targetPosition, startX, startY, slideDuration);
                mainImageView.setAlpha(1f);
                mainImageView.bringToFront();
                mainImageView.invalidate();

                placeholderView.setAlpha(0f);

                // Added only on this first-start branch, just before the slide begins.
                dragLayer.addView(cutoutView);

                slideInAnimator.start();

            } else {
                // The replay fades the overlay out, and the posted finish fades it back in.
                touchController.setViewEnabled(mainImageView, false);
                fadeOutOverlay();
                mainImageView.getCurrentModelInUse().setPlaying(false);
                mainImageView.resetAnimation();
                mainImageView.getCurrentModelInUse().setPlaying(true);
            }
        }

        @Override
        public void onStopped(PlaybackCallback source) {

        }

        @Override
        public void onResume(PlaybackCallback source) {
            soundPool.autoResume();
        }
    }

    /**
     * Follows the elephant's flow, but with three frames, one sound cue, a negative xOffset and a
     * success tune in place of applause.
     */
    private class CarAnimalController extends AnimationBase implements GameListener, ToggleListener {
        private final int STATE_IDLE = 1;
        private final int STATE_BUSY = 2;
        private boolean active;
        private int lastState;

        private AnimatorSet slideInAnimator;
        private AnimatorSet applauseAnimator;
        private float slideDuration;
        private float[] targetPosition;
        private float startX, startY;
        private int xOffset;
        private int[] positionOffset;
        private float[] originPosition;
        private int animalWidth;

        private SoundPool soundPool;
        private SparseIntArray soundIds;

        public CarAnimalController() {
            super();

            lastState = -1;
            active = true;

            mainImageView.setLayoutParams(placeholderView.getLayoutParams());

            setupCar();

            registerTouchView(MultiPieceFragment.this.mainImageView, false);
        }

        private void loadSounds(int... soundResources) {
            Set<Integer> uniqueIds = new HashSet<Integer>();
            for (int id : soundResources) {
                uniqueIds.add(id);
            }

            soundPool = GameUtils.createSoundPool(uniqueIds.size());
            for (int id : uniqueIds) {
                soundIds.put(id, soundPool.load(MultiPieceFragment.this.mainImageView.getContext(), id, 1));
            }
        }

        private void setupCar() {
            // -50 through toScaledWidth moves the exit start left of the captured edge: at a scale
            // of 1, an origin of 300 starts at 250.
            xOffset = GameUtils.toScaledWidth(-50);
            PuzzleState model = new PuzzleState();
            model.setFrames(new int[]{
                    R.drawable.mp_puzzle8_car_1,
                    R.drawable.mp_puzzle8_car_2,
                    R.drawable.mp_puzzle8_car_3,});
            // Twelve steps over three frames at 7 frames per second; frame 2 appears only in the
            // last five steps, alternating with frame 0.
            model.setFrameSequence(new int[] { 1, 0, 0, 1, 1, 1, 0, 2, 0, 2, 0, 2 });
            model.setPlaying(false);
            model.setFrameDelayFromCount(7);
            model.setStartFrame(0);

            mainImageView.setModels(model);
            mainImageView.setAnimationListener(this);

            soundIds = new SparseIntArray();
            loadSounds(R.raw.bus, R.raw.music_success_tradala);

            gameLoop.addCallback(MultiPieceFragment.this.mainImageView);
            mainImageView.setToggleListener(this);
        }

        @Override
        public void onAnimationEvent(int eventId) {
            // As with the elephant, event 1 starts playback and event 2 ends the active phase.
            if (isDestroyed() || !active)
                return;

            if (eventId == 1) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isDestroyed()) {
                            mainImageView.getCurrentModelInUse().setPlaying(true);
                        }
                    }
                });
            } else if (eventId == 2) {
                active = false;
                touchController.setViewEnabled(mainImageView, true);
            }
        }

        @Override
        public void onToggled(boolean enabled) {
        }

        @Override
        public void onPieceEvent(PlaybackCallback source) {

        }

        @Override
        public void onDestroy(PlaybackCallback source) {
            if (soundPool != null) {
                soundPool.release();
                soundPool = null;
            }

            mainImageView = null;
        }

        @Override
        public void onAnimationEvent(PlaybackCallback source, int tapCount, GameImageView.AnimationEventType type) {
            // The first finish posts the drive-away; after event 2, a finish only restores touch.
            if (active) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isDestroyed())
                            return;

                        // drive the finished piece away with the success tune
                        float startPoint = originPosition[0] + CarAnimalController.this.xOffset;
                        applauseAnimator = createSlideAnimation(STATE_BUSY, mainImageView, startPoint,
                                CarAnimalController.this.animalWidth, positionOffset[0]);

                        // Played through the volume-aware call with the level GameUtils gives for
                        // this resource.
                        GameUtils.playSoundWithVolume(soundPool, soundIds.get(R.raw.music_success_tradala),
                                GameUtils.getSoundVolume(R.raw.music_success_tradala));

                        applauseAnimator.start();

                        fadeToOverlayDefault();
                    }
                });
            } else {
                touchController.setViewEnabled(mainImageView, true);
            }
        }

        @Override
        public void onFrameChanged(PlaybackCallback source) {
            PuzzleState model = MultiPieceFragment.this.mainImageView.getCurrentModelInUse();

            // play the sound of a step once when the animation reaches it
            int currentState = model.getCurrentFrame();
            if (lastState != currentState && model.isPlaying()) {
                // Only index 0 sounds; the -1 start of lastState makes the first index 0 count as
                // new.
                if (currentState == 0) {
                    GameUtils.playSound(soundPool, soundIds.get(R.raw.bus));
                }
                lastState = currentState;
            }
        }

        @Override
        public void onPause(PlaybackCallback source) {
            soundPool.autoPause();
        }

        @Override
        public void onRelease() {
            // Animators are cancelled before the pool is released, and then the shared view field
            // is cleared.
            if (slideInAnimator != null) {
                slideInAnimator.cancel();
            }

            if (applauseAnimator != null) {
                applauseAnimator.cancel();
            }

            if (soundPool != null) {
                soundPool.release();
                soundPool = null;
            }

            mainImageView = null;
        }

        @Override
        public void onStart() {
            if (active) {
                startX = mainImageView.getTranslationX();
                startY = mainImageView.getTranslationY();

                // Same target steps as the elephant: offsets converted in place, then the centre
                // offset plus offsets, then the push to the screen's right edge.
                int[] offset = levelConfig.getPieceOffsets();
                positionOffset = offset;
                positionOffset[0] = GameUtils.toWidthPx(offset[0]);
                positionOffset[1] = GameUtils.toHeightPx(offset[1]);

                targetPosition = computeCenterOffset(mainImageView, startX, startY);
                targetPosition[0] += positionOffset[0];
                targetPosition[1] += positionOffset[1];

                Rect rect = new Rect();
                mainImageView.getGlobalVisibleRect(rect);
                originPosition = new float[] { rect.left, rect.top };

                final float scale = levelConfig.getScaleFactor();
                slideDuration = scale;
                animalWidth = rect.width();

                int screenWidth = GameUtils.toWidthPx(previewOffset.x);
                float distance = screenWidth - originPosition[0];
                targetPosition[0] += distance;

                slideInAnimator = createScaleAnimation(STATE_IDLE, mainImageView, targetPosition, startX, startY, slideDuration);
                mainImageView.setAlpha(1f);
                mainImageView.bringToFront();
                mainImageView.invalidate();

                placeholderView.setAlpha(0f);

                slideInAnimator.start();

            } else {
                // The replay keeps touch off until onAnimationFinished takes its else branch.
                touchController.setViewEnabled(mainImageView, false);
                mainImageView.getCurrentModelInUse().setPlaying(false);
                mainImageView.resetAnimation();
                mainImageView.getCurrentModelInUse().setPlaying(true);
            }
        }

        @Override
        public void onStopped(PlaybackCallback source) {

        }

        @Override
        public void onResume(PlaybackCallback source) {
            soundPool.autoResume();
        }
    }

    /*
     * Runs two animated puzzle pieces, a cave monster and a car wash, each as a nested controller that
     * takes over the fragment's shared main image view, copies the placeholder's layout, and swaps
     * that placeholder for the animated view when it starts. The controllers are driven by callbacks:
     * onStart begins a run, and frame-index callbacks fire sounds and visual swaps once per frame
     * change. Touch callbacks finish the run and re-enable touch on the view. Work that must touch
     * views is posted to the UI handler and re-checks isDestroyed before acting. Both controllers own
     * a SoundPool that is released in onRelease or onDestroy, which also clear the fragment's
     * mainImageView.
     */

    private class MonsterController extends AnimationBase implements GameListener, ToggleListener {

        private AnimatorSet enterAnimator;
        private AnimatorSet exitAnimator;

        private SoundPool soundPool;
        private SparseIntArray soundIds;

        /**
         * Destination of the entry animation: the centre offset from computeCenterOffset plus the
         * pixel piece offsets plus the horizontal step to the screen width.
         */
        private float[] targetPosition;
        private float startX;
        private float startY;
        private int[] offsetPosition;
        private int viewWidth;
        /**
         * Left and top of the view's global visible rect, captured in onStart; onPieceTouched
         * needs it, so an active touch must follow onStart.
         */
        private float[] viewLocation;
        private int startOffset;
        private int frameDelay;
        private float startScale;

        /**
         * Passed as the event id of the entry animation; onAnimationEvent compares against it to
         * start the frame animation after the entry finishes.
         */
        private final int stateOne = 1;
        /**
         * Event id of the exit slide; receiving it ends the active phase.
         */
        private final int stateTwo = 2;

        /**
         * Frame index already handled in onPieceDragStart, so each sound plays once per index
         * change rather than on every callback for the same frame.
         */
        private int lastModelIndex = -1;
        /**
         * True until the exit slide reports stateTwo; afterwards onStart replays the frames in
         * place and touches only re-enable the view.
         */
        private boolean active = true;

        public MonsterController() {
            mainImageView.setLayoutParams(placeholderView.getLayoutParams());
            initMonsterModels();
            registerTouchView(mainImageView, false);
        }

        /**
         * Duplicate ids are collapsed through the set, so the pool is sized to the distinct count
         * and each resource is loaded once; soundIds then maps the raw resource id to the pool's
         * sound id, and soundIds must already exist when this runs.
         */
        private void loadSounds(int... sounds) {
            Set<Integer> soundList = new HashSet<>();
            for (int snd : sounds)
                soundList.add(snd);

            soundPool = GameUtils.createSoundPool(soundList.size());
            for (int snd : soundList)
                soundIds.put(snd, soundPool.load(mainImageView.getContext(), snd, 1));
        }

        private void initMonsterModels() {

            // Negative scaled offset, added to the view's left edge in onPieceTouched to set where
            // the exit slide ends.
            startOffset = GameUtils.toScaledWidth(-60);
            frameDelay = 13;

            // Default model.
            PuzzleState defaultModel = new PuzzleState();
            int[] eyesDefaultFrameSet =
                    {
                            R.drawable.mp_puzzle10_cavemonster_1,
                            R.drawable.mp_puzzle10_cavemonster_2,
                            R.drawable.mp_puzzle10_cavemonster_3,
                            R.drawable.mp_puzzle10_cavemonster_4,
                            R.drawable.mp_puzzle10_cavemonster_5,
                            R.drawable.mp_puzzle10_cavemonster_7,
                            R.drawable.mp_puzzle10_cavemonster_8,
                            R.drawable.mp_puzzle10_cavemonster_9
                    };

            // Entries index into the eight drawables above, so values must stay in 0 to 7; frame 0
            // recurs as a return point between the blink and laugh sequences.
            int[] framesOrder = {1, 2, 3, 0, 4, 0, 5, 6, 7, 6, 5, 6, 7, 6, 6, 0, 4, 0};

            defaultModel.setFrames(eyesDefaultFrameSet);
            defaultModel.setFrameSequence(framesOrder);
            defaultModel.setPlaying(false);
            defaultModel.setFrameDelayFromCount(frameDelay);
            defaultModel.setStartFrame(0);

            mainImageView.setModels(defaultModel);
            mainImageView.setAnimationListener(this);

            // Must be created before loadSounds, which writes into it.
            soundIds = new SparseIntArray();
            loadSounds(R.raw.monster_blink, R.raw.monster_blink1, R.raw.monster_laughter2, R.raw.success_heavy_short);
            gameLoop.addCallback(mainImageView);
            mainImageView.setToggleListener(this);
        }

        @Override
        public void onAnimationEvent(int eventId) {
            // Events are ignored once the fragment is destroyed or the piece has finished its
            // exit.
            if (!isDestroyed() && active) {
                if (eventId == stateOne) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again inside the runnable because the fragment can be
                            // destroyed between posting and running.
                            if (!isDestroyed())
                                mainImageView.getCurrentModelInUse().setPlaying(true);
                        }
                    });
                } else if (eventId == stateTwo) {
                    // Clearing active first means later touches take the else branch of
                    // onPieceTouched and later starts take the replay branch of onStart.
                    active = false;
                    touchController.setViewEnabled(mainImageView, true);
                }
            }
        }

        @Override
        public void onToggled(boolean enabled) {

        }

        @Override
        public void onPieceEvent(PlaybackCallback source) {

        }

        @Override
        public void onDestroy(PlaybackCallback source) {
            // Null-checked because onRelease may already have released the pool.
            if (soundPool != null) {
                soundPool.release();
                soundPool = null;
            }

            // Drop the assigned image view.
            mainImageView = null;
        }

        @Override
        public void onAnimationEvent(PlaybackCallback source, int eventId, GameImageView.AnimationEventType eventType) {
            if (active) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isDestroyed()) {

                            // Example: a left edge of 200 px and a startOffset of -60 scaled px
                            // gives a target of 140 px before scaling.
                            float targetX = viewLocation[0] + startOffset;
                            // Tagged stateTwo, so the animation's completion reaches
                            // onAnimationEvent and ends the active phase there.
                            exitAnimator = createSlideAnimation(stateTwo, mainImageView, targetX, viewWidth, offsetPosition[0]);

                            // Delay of 600 ms before the slide starts; the success sound and the
                            // overlay fade begin immediately.
                            exitAnimator.setStartDelay(600);
                            exitAnimator.start();

                            GameUtils.playSoundWithVolume(soundPool, soundIds.get(R.raw.success_heavy_short), GameUtils.getSoundVolume(R.raw.success_heavy_short));
                            fadeToOverlayDefault();
                        }
                    }
                });
            } else {
                // When the source is no longer active, a touch only makes the view touchable again.
                touchController.setViewEnabled(mainImageView, true);
            }
        }

        @Override
        public void onFrameChanged(PlaybackCallback source) {

            PuzzleState model = mainImageView.getCurrentModelInUse();
            int index = model.getCurrentFrame();

            // Reacts only to a new index and only when the model reports ready, so repeated
            // callbacks for the same frame stay silent.
            if (lastModelIndex != index && model.isFrameReady()) {

                if (index == 0 || index == 1 || index == 2) {
                    // Frame 0 runs one tick shorter (frameDelay - 1); frame 5 below restores the
                    // normal duration, so the speed change lasts from index 0 until index 5 is
                    // reached.
                    if (index == 0)
                        model.setFrameDelayFromCount(frameDelay - 1);
                    GameUtils.playSound(soundPool, soundIds.get(R.raw.monster_blink));
                } else if (index == 4) {
                    GameUtils.playSound(soundPool, soundIds.get(R.raw.monster_blink1));
                } else if (index == 6) {
                    GameUtils.playSound(soundPool, soundIds.get(R.raw.monster_laughter2));
                } else if (index == 5) {
                    // set back to default duration
                    model.setFrameDelayFromCount(frameDelay);
                } else if (index == 16) {
                    GameUtils.playSound(soundPool, soundIds.get(R.raw.monster_blink));
                }

                lastModelIndex = index;
            }
        }

        @Override
        public void onPause(PlaybackCallback source) {
            // Pauses every stream this pool is playing; onResume resumes them with autoResume.
            soundPool.autoPause();
        }

        @Override
        public void onRelease() {
            // Both animators are cancelled before the view reference is dropped, so their updates
            // do not outlive it.
            if (enterAnimator != null)
                enterAnimator.cancel();
            if (exitAnimator != null)
                exitAnimator.cancel();

            if (soundPool != null) {
                soundPool.release();
                soundPool = null;
            }

            // Drop the assigned image view.
            mainImageView = null;
        }

        @Override
        public void onStart() {

            if (active) {
                startX = mainImageView.getTranslationX();
                startY = mainImageView.getTranslationY();

                // The returned array is converted to pixels in place: index 0 by width and index 1
                // by height.
                offsetPosition = levelConfig.getPieceOffsets();
                offsetPosition[0] = GameUtils.toWidthPx(offsetPosition[0]);
                offsetPosition[1] = GameUtils.toHeightPx(offsetPosition[1]);

                targetPosition = computeCenterOffset(mainImageView, startX, startY);
                targetPosition[0] += offsetPosition[0];
                targetPosition[1] += offsetPosition[1];

                Rect rc = new Rect();
                mainImageView.getGlobalVisibleRect(rc);

                viewLocation = new float[]{rc.left, rc.top};
                startScale = levelConfig.getScaleFactor();

                viewWidth = rc.width();
                // Despite its name this is the screen width in pixels; subtracting the view's left
                // edge gives the horizontal distance to the right screen edge, which is added to
                // the target x. Example: a width of 1080 and a left edge of 300 give a step of
                // 780.
                int margin = GameUtils.toWidthPx(previewOffset.x);

                float stepOffset = (float) margin - viewLocation[0];
                targetPosition[0] += stepOffset;

                // Tagged stateOne, so the frame animation starts through onAnimationEvent only
                // after this entry finishes.
                enterAnimator = createScaleAnimation(stateOne, mainImageView, targetPosition, startX, startY, startScale);

                mainImageView.setAlpha(1);
                mainImageView.bringToFront();
                mainImageView.invalidate();

                // Hidden as the animated view is shown and brought to front, so only one image of
                // the piece is visible.
                placeholderView.setAlpha(0);
                enterAnimator.start();
            } else {
                // Replay path: touch stays off until the run ends. The model is stopped before
                // reset and restarted afterwards, so playback begins from the start frame.
                touchController.setViewEnabled(mainImageView, false);
                mainImageView.getCurrentModelInUse().setPlaying(false);
                mainImageView.resetAnimation();
                mainImageView.getCurrentModelInUse().setPlaying(true);
            }
        }

        @Override
        public void onStopped(PlaybackCallback source) {

        }

        @Override
        public void onResume(PlaybackCallback source) {
            soundPool.autoResume();
        }
    }

    private class CarWashController extends AnimationBase implements GameListener, ToggleListener {

        private SoundPool soundPool;
        private SparseIntArray soundIds;

        // Secondary image view for drawing effect.
        private GameImageView secondaryView;
        /**
         * Static final car image, shown in place of the animated view when frame 11 is reached; it
         * shares the main view's layout params, so it covers the same spot.
         */
        private ImageView overlayView;

        /**
         * True until the first shine run is touched; it selects the setup branch of onStart, which
         * adds overlayView and secondaryView to the drag layer only once.
         */
        private boolean firstPlay = true;
        /**
         * Frame index already handled for sounds in onPieceDragStart, kept apart from
         * lastModelIndex so sound and visual triggers each fire once per index.
         */
        private int lastSoundModel = -1;
        /**
         * Frame index already handled for the shine and overlay swaps in onPieceEvent.
         */
        private int lastModelIndex = -1;

        public CarWashController() {
            mainImageView.setLayoutParams(placeholderView.getLayoutParams());

            initCarWashModels();
            registerTouchView(mainImageView, false);
        }

        private void initCarWashModels() {

            // Default model.
            PuzzleState defaultModel = new PuzzleState();
            int[] defaultFrameOrder =
                    {
                            R.drawable.mp_puzzle6_car_1,
                            R.drawable.mp_puzzle6_car_2,
                            R.drawable.mp_puzzle6_car_3,
                            R.drawable.mp_puzzle6_car_4,
                            R.drawable.mp_puzzle6_car_5,
                            R.drawable.mp_puzzle6_car_6,
                            R.drawable.mp_puzzle6_car_7,
                            R.drawable.mp_puzzle6_car_8,
                            R.drawable.mp_puzzle6_car_9,
                            R.drawable.mp_puzzle6_car_10,
                            R.drawable.mp_puzzle6_car_11,
                            R.drawable.mp_puzzle6_car_12
                    };

            // Plays the twelve car frames once each in order; index 10 triggers the shine and
            // index 11 the overlay swap.
            int[] frames = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};

            defaultModel.setFrames(defaultFrameOrder);
            defaultModel.setFrameSequence(frames);
            defaultModel.setPlaying(false);
            defaultModel.setFrameDelayFromCount(14);
            defaultModel.setStartFrame(0);

            mainImageView.setAnimationListener(this);
            mainImageView.setModels(defaultModel);
            mainImageView.setToggleListener(this);

            soundIds = new SparseIntArray();
            loadSounds(R.raw.carwash_start, R.raw.carwash_backsound_short, R.raw.carwash_bubbles, R.raw.carwash_water, R.raw.carwash_bubbles_small1, R.raw.treeman_happy, R.raw.success_applauds);

            gameLoop.addCallback(mainImageView);

            int screenWidth = GameUtils.toWidthPx(previewOffset.x);

            // Left margin copied from the placeholder's params in the constructor.
            int margin = ((FrameLayout.LayoutParams) mainImageView.getLayoutParams()).leftMargin;

            int scaledY = GameUtils.toScaledHeight(321);
            // The shine's width, derived by GameUtils.scaleValue from its scaled height.
            int correctedX = GameUtils.scaleValue(scaledY, 321, 433);

            int modelWidth = GameUtils.toScaledWidth(433);
            int puzzleWidth = GameUtils.toWidthPx(512.0F);

            // Place the shine effect relative to the car inside the puzzle area.
            int gap = puzzleWidth - (screenWidth - margin);
            int modelGap = modelWidth - correctedX;

            int transW = gap - modelGap;
            int transY = GameUtils.toHeightPx(80.0F);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(correctedX, scaledY, Gravity.TOP | Gravity.START);
            params.setMargins(transW, transY, 0, 0);

            secondaryView = new GameImageView(getContext());
            secondaryView.setLayoutParams(params);

            PuzzleState animModel = new PuzzleState();

            int[] effectImages =
                    {
                            R.drawable.mp_puzzle6_shine_0,
                            R.drawable.mp_puzzle6_shine_1,
                            R.drawable.mp_puzzle6_shine_2,
                            R.drawable.mp_puzzle6_shine_3
                    };

            // Six steps that loop back through frames 0 and 1 after frame 3.
            int[] playOrder = {0, 1, 2, 3, 0, 1};

            animModel.setFrames(effectImages);
            animModel.setFrameSequence(playOrder);
            animModel.setPlaying(false);

            animModel.setFrameDelayFromCount(13);
            animModel.setStartFrame(0);

            secondaryView.setModels(animModel);
            secondaryView.setAnimationListener(this);
            // Stays invisible and idle until the car reaches frame 10.
            secondaryView.setAlpha(0);

            gameLoop.addCallback(secondaryView);
            secondaryView.setToggleListener(this);

            overlayView = new ImageView(getContext());
            Drawable drawable = GameUtils.loadScaledDrawable(getResources(), R.drawable.mp_puzzle6_car_13);
            GameUtils.applyBackground(overlayView, drawable);

            overlayView.setLayoutParams(mainImageView.getLayoutParams());
            overlayView.setAlpha(0);
        }

        private void loadSounds(int... sounds) {
            Set<Integer> soundList = new HashSet<>();
            for (int snd : sounds)
                soundList.add(snd);

            soundPool = GameUtils.createSoundPool(soundList.size());
            for (int snd : soundList)
                soundIds.put(snd, soundPool.load(mainImageView.getContext(), snd, 1));
        }

        @Override
        public void onAnimationEvent(int eventId) {

        }

        @Override
        public void onToggled(boolean enabled) {

        }

        @Override
        public void onPieceEvent(PlaybackCallback source) {
            // Only frame changes of the car view are handled; events from the shine view are
            // ignored here.
            if (source == mainImageView) {
                int currIndex = mainImageView.getCurrentModelInUse().getCurrentFrame();
                if (lastModelIndex != currIndex) {
                    if (currIndex == 10) {
                        secondaryView.setAlpha(1);
                        secondaryView.getCurrentModelInUse().setPlaying(true);
                    } else if (currIndex == 11) {
                        // On the last frame the animated view is hidden and the overlay shown, so
                        // the car holds its final image.
                        mainImageView.setAlpha(0);
                        overlayView.setAlpha(1);
                    }
                    lastModelIndex = currIndex;
                }
            }
        }

        @Override
        public void onDestroy(PlaybackCallback source) {
            if (soundPool != null) {
                soundPool.release();
                soundPool = null;
            }

            // Drop the assigned image view.
            mainImageView = null;
        }

        @Override
        public void onAnimationEvent(PlaybackCallback source, int eventId, GameImageView.AnimationEventType eventType) {
            // A touch on the car only fades and applauds during the first run; after firstPlay is
            // cleared it does nothing.
            if (source == mainImageView) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        if (!isDestroyed() && firstPlay) {
                            fadeToOverlayDefault();
                            GameUtils.playSound(soundPool, soundIds.get(R.raw.success_applauds));
                        }
                    }
                });
            } else if (source == secondaryView) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isDestroyed()) {
                            if (firstPlay) {
                                touchController.setViewEnabled(mainImageView, true);
                                firstPlay = false;
                            } else {
                                touchController.setViewEnabled(mainImageView, true);
                            }
                        }
                    }
                });
            }
        }

        @Override
        public void onFrameChanged(PlaybackCallback source) {
            if (source == mainImageView) {
                PuzzleState model = mainImageView.getCurrentModelInUse();
                int index = model.getCurrentFrame();

                if (lastSoundModel != index && model.isFrameReady()) {
                    // Index 1 starts two sounds together; each index sounds once because
                    // lastSoundModel blocks repeats.
                    if (index == 1) {
                        GameUtils.playSound(soundPool, soundIds.get(R.raw.carwash_start));
                        GameUtils.playSound(soundPool, soundIds.get(R.raw.carwash_water));
                    } else if (index == 3) {
                        GameUtils.playSound(soundPool, soundIds.get(R.raw.carwash_bubbles));
                    } else if (index == 5) {
                        GameUtils.playSound(soundPool, soundIds.get(R.raw.carwash_bubbles_small1));
                    } else if (index == 11) {
                        GameUtils.playSound(soundPool, soundIds.get(R.raw.treeman_happy));
                    } else if (index == 2) {
                        GameUtils.playSound(soundPool, soundIds.get(R.raw.carwash_backsound_short));
                    }

                    lastSoundModel = index;
                }
            }
        }

        @Override
        public void onPause(PlaybackCallback source) {
            // Pauses the pool's active streams; onResume resumes them.
            soundPool.autoPause();
        }

        @Override
        public void onRelease() {

            if (soundPool != null) {
                soundPool.release();
                soundPool = null;
            }

            // Release the overlay image and drop the assigned image view.
            if (overlayView != null) {
                // The overlay's background drawable is recycled before the reference is dropped.
                GameUtils.recycleBackground(overlayView);
                overlayView = null;
            }

            mainImageView = null;
        }

        @Override
        public void onStart() {

            if (firstPlay) {
                mainImageView.setAlpha(1);
                mainImageView.bringToFront();
                mainImageView.invalidate();

                // Added only on the first run: a view that already has a parent cannot be added
                // again, which is why the replay branch only resets them.
                dragLayer.addView(overlayView);
                dragLayer.addView(secondaryView);

                placeholderView.setAlpha(0);
                mainImageView.getCurrentModelInUse().setPlaying(true);
            } else {
                // Replay: touch is off until the shine finishes. Both views restart from their
                // start frames, the overlay and shine are hidden again, and the car is visible.
                touchController.setViewEnabled(mainImageView, false);
                mainImageView.resetAnimation();
                mainImageView.getCurrentModelInUse().setPlaying(true);

                secondaryView.resetAnimation();

                overlayView.setAlpha(0);
                secondaryView.setAlpha(0);
                mainImageView.setAlpha(1);
            }
        }

        @Override
        public void onStopped(PlaybackCallback source) {

        }

        @Override
        public void onResume(PlaybackCallback source) {
            soundPool.autoResume();
        }
    }

    /*
     * Turns the fragment's main puzzle picture into a frame-by-frame sprite with sounds, in two
     * variants held by inner listener classes. Both variants share the enclosing fragment's views, UI
     * handler, touch controller, level config and screen size. Each listener's constructor copies
     * layout params and builds its animation models at once, so mainImageView and placeholderView must
     * already exist. startAnimation runs the scale-in first. Event modeOne then starts the frame
     * sequence, frame callbacks play sounds and change frame delays, and the animation event starts a
     * slide and an overlay fade.
     */

  /**
   * Knocking-monster variant: the main sprite knocks on glass, and a second sprite, crackImage,
   * shows a crack over it partway through the sequence.
   */
  private class MonsterPuzzleListener 
      extends AnimationBase implements GameListener, ToggleListener
 {
    private final int modeOne = 1;
    private final int modeTwo = 2;
    
    /**
     * True until event modeTwo arrives. It decides whether startAnimation does the first scale-in
     * or a replay, and which slide onAnimationEvent builds.
     */
    private boolean firstPhase = true;

    private SoundPool soundPool;
    private SparseIntArray soundIds;
    private AnimatorSet slideAnimator;
    private AnimatorSet bounceAnimator;
    private float[] visibleOrigin;
    private int visibleWidth;
    /**
     * Last sequence index handled by onFrameChanged, kept apart from lastModelIndex so that the
     * sound callback and the crack callback do not suppress each other.
     */
    private int lastSoundModel = -1;
    private float[] startPosition;
    private float startX;
    private float startY;
    private float scaleFactor;
    private int[] offset;
    private int lastModelIndex = -1;
    /**
     * Overlay sprite, invisible (alpha 0) until the main sequence reaches index 6.
     */
    private GameImageView crackImage;
    
    public MonsterPuzzleListener() {
      
      mainImageView.setLayoutParams(placeholderView.getLayoutParams());
      setUp();
      // Only the crack overlay is registered for touch here, not mainImageView.
      registerTouchView(crackImage, false);
    }
    
    /**
     * Builds a pool sized to the number of distinct resource ids and maps each raw resource id to
     * the id the pool returns. Duplicate ids in the arguments are loaded only once. soundIds must
     * be created before this is called.
     */
    private void loadSounds(int ... soundResIds) {
      Set<Integer> set = new HashSet<Integer>();
      
      for(int input: soundResIds) {
        set.add(input);
      }

      soundPool = GameUtils.createSoundPool(set.size());
      
      for(Integer soundResId: set) {
        soundIds.put(soundResId, soundPool.load(mainImageView.getContext(), soundResId, 1));
      }
    }
    
    private void setUp() {
      
      
      int[] animationFrames = new int[] {
          R.drawable.mp_puzzle11_knockmonster_1,
          R.drawable.mp_puzzle11_knockmonster_2,
          R.drawable.mp_puzzle11_knockmonster_3,
          R.drawable.mp_puzzle11_knockmonster_4,
          R.drawable.mp_puzzle11_knockmonster_5,
          R.drawable.mp_puzzle11_knockmonster_6
      };

      // model indices of the animation frames 
      int[] modelIndices = new int[] { 1, 2, 3, 4, 3, 4, 3, 2, 0, 5, 0};
      
      // With sequence {1,2,3,4,3,4,3,2,0,5,0}, sequence index 0 shows frame 1 (knockmonster_2) and
      // index 9 shows frame 5. The indices handled in the frame callbacks refer to positions in
      // this sequence, not to frames.
      PuzzleState model = new PuzzleState();
      model.setFrames(animationFrames);
      model.setFrameSequence(modelIndices);
      model.setPlaying(false);
      model.setFrameDelayFromCount(15);
      model.setStartFrame(0);
      
      mainImageView.setModels(model);
      mainImageView.setAnimationListener(this);

      // load sounds

      soundIds = new SparseIntArray();
      
      loadSounds(
          R.raw.knockmonster_oh2,
          R.raw.knock_glas_h2_highest,
          R.raw.windowcrack,
          R.raw.monster_blink1,
          R.raw.music_success_tradala
      );
      
      gameLoop.addCallback(mainImageView);
      mainImageView.setToggleListener(this);

      // The height is scaled from 568 reference units, and the width is derived from it with the
      // 568 and 995 reference values. The negative left margin places the overlay partly off the
      // left edge.
      int animationHeight = GameUtils.toScaledHeight(568);
      int animationWidth = GameUtils.scaleValue(animationHeight, 568f, 995f);
      int leftMarginRef = GameUtils.toWidthPx(-61f);
      
      ViewGroup.MarginLayoutParams lp = 
          new FrameLayout.LayoutParams(animationWidth, animationHeight, Gravity.TOP | Gravity.START);
      lp.setMargins(leftMarginRef, GameUtils.toHeightPx(36f), 0, 0);

      crackImage = new GameImageView(getContext());
      crackImage.setLayoutParams(lp);
      
      {
        
        // The crack model plays its three frames in order once started. It waits with
        // setRunning(false) until onFrameShown starts it.
        int[] crackAnimationFrames = new int[] {
            R.drawable.mp_puzzle11_crack_2,
            R.drawable.mp_puzzle11_crack_3,
            R.drawable.mp_puzzle11_crack_4
        };

        // model indices of the animation frames 
        int[] crackModelIndices = new int[] { 0, 1, 2 };
        
        PuzzleState model1 = new PuzzleState();
        model1.setFrames(crackAnimationFrames);
        model1.setFrameSequence(crackModelIndices);
        model1.setPlaying(false);
        model1.setFrameDelayFromCount(15);
        model1.setStartFrame(0);
        
        crackImage.setModels(model1);
        crackImage.setAnimationListener(this);
        crackImage.setAlpha(0f);
        gameLoop.addCallback(crackImage);
        crackImage.setToggleListener(this);
      }

      
      
    }

    @Override
    public void onPieceEvent(PlaybackCallback source) {
      // When the main sequence first lands on index 6 (frame knockmonster_4), this reveals the
      // crack and starts its animation. lastModelIndex makes that happen once per step, even if
      // the frame is shown several times.
      if (source == mainImageView) {
        PuzzleState model = mainImageView.getCurrentModelInUse();
        int currModelIndex = model.getCurrentFrame();
        
        if (lastModelIndex == currModelIndex || !model.isPlaying()) {
          return;
        }
        
        switch (currModelIndex) {
        case 6: {
          crackImage.setAlpha(1f);
          crackImage.getCurrentModelInUse().setPlaying(true);
          break;
        }
        default: {
          break;
        }
        } // switch
        
        lastModelIndex = currModelIndex;
      }
    }

    
    @Override
    public void onFrameChanged(PlaybackCallback source) {
      if (source == mainImageView) {
        PuzzleState mainModel = mainImageView.getCurrentModelInUse();
        int currModelIndex = mainModel.getCurrentFrame();
        
        if (lastSoundModel == currModelIndex || !mainModel.isPlaying()) {
          return;
        }

        // Sounds are played at sequence indices 0, 2, 6 and 9. The delay drops to 7 at index 0 and
        // rises to 13 at index 6. startAnimation restores it to 15 before a replay.
        switch (currModelIndex) {
        case 0: {

          int soundId = soundIds.get(R.raw.knockmonster_oh2);
          GameUtils.playSound(soundPool, soundId);
          mainModel.setFrameDelayFromCount(7);
          
          break;
        }

        case 2: {
          int soundId = soundIds.get(R.raw.knock_glas_h2_highest);
          GameUtils.playSound(soundPool, soundId);
          break;
        }

        case 6: {
          int soundId = soundIds.get(R.raw.windowcrack);
          GameUtils.playSound(soundPool, soundId);
          mainModel.setFrameDelayFromCount(13);
          break;
        }
        case 9: {
          int soundId = soundIds.get(R.raw.monster_blink1);
          GameUtils.playSound(soundPool, soundId);
          break;
        }
        default: {
          break;
        }
        }
        
        lastSoundModel = currModelIndex;
      }
    }
    
    


    @Override
    public void onPause(PlaybackCallback source) {
      soundPool.autoPause();
    }
    
    /**
     * Event ids match the modeOne and modeTwo passed to the animator factories. Nothing is done
     * while isDestroyed() is true.
     */
    @Override
    public void onAnimationEvent(final int eventId) {
      if (isDestroyed()) {
        return;
      }
      
      switch (eventId) {
      case modeOne: {
        // isDestroyed() is checked again inside the runnable, because the state can change between posting
        // and running.
        uiHandler.post(new Runnable() {
          
          @Override
          public void run() {
            if (!isDestroyed()) {
              mainImageView.getCurrentModelInUse().setPlaying(true);
              
            }
          }
        });
        
        break;
      }
      // After modeTwo, later startAnimation calls take the replay branch. The crack is hidden and
      // its touch locked until that replay unlocks it.
      case modeTwo: {
        if (firstPhase) {
          firstPhase = false;
        }
        
        touchController.setViewEnabled(crackImage, true);
        crackImage.setAlpha(0f);
        
        break;
      }
      default: {
        break;
      }
      }
    }
    

    @Override
    public void onToggled(boolean enabled) {
    }

    /**
     * Cancels both animators if they were created, releases the sound pool, and clears the
     * enclosing fragment's mainImageView field, which this listener shares.
     */
    @Override
    public void onRelease() {
      if (slideAnimator != null) {
        slideAnimator.cancel();
      }
      
      if (bounceAnimator != null) {
        bounceAnimator.cancel();
      }
      
      if (soundPool != null) {
        soundPool.release();
        soundPool = null;
      }
      
      mainImageView = null;
    }

    @Override
    public void onResume(PlaybackCallback source) {
      soundPool.autoResume();
    }

    @Override
    public void onStopped(PlaybackCallback source) {
      
    }

    /**
     * Same cleanup as release, except that the animators are left as they are.
     */
    @Override
    public void onDestroy(PlaybackCallback source) {
      if (soundPool != null) {
        soundPool.release();
        soundPool = null;
      }

      
      mainImageView = null;
      
    }

    
    /**
     * Replay branch: both sprites are reset with their delay back to 15, and the picture slides
     * from the stored start x back to startX. First-call branch: it measures and scales the
     * picture into place. Both branches end by starting slideAnimator.
     */
    @Override
    public void onStart() {
      if (!firstPhase) {
        touchController.setViewEnabled(crackImage, false);
        mainImageView.resetAnimation();
        mainImageView.getCurrentModelInUse().setFrameDelayFromCount(15);
        
        crackImage.resetAnimation();
        crackImage.getCurrentModelInUse().setFrameDelayFromCount(15);
        slideAnimator = createDelayedSlide(modeOne, mainImageView,
            startPosition[0], startX);
        slideAnimator.setStartDelay(0);
        
        fadeOutOverlay();

      } else {
        startX = mainImageView.getTranslationX();
        startY = mainImageView.getTranslationY();
  
  
        // The returned array is converted to pixels in place and kept in the offset field for the
        // later slide animators.
        offset = levelConfig.getPieceOffsets();
        
        offset[0] = GameUtils.toWidthPx(offset[0]);
        offset[1] = GameUtils.toHeightPx(offset[1]);
        
        // The start position is the picture's offset from centre plus the target offset, and is
        // then pushed right by the distance from its visible left edge to the converted screen
        // width.
        startPosition = computeCenterOffset(mainImageView, startX, startY);
        
        startPosition[0] += offset[0];
        startPosition[1] += offset[1];
  
        Rect visibleRect = new Rect();

        mainImageView.getGlobalVisibleRect(visibleRect);
        visibleOrigin = new float[] { visibleRect.left + 0, visibleRect.top + 0 };
        scaleFactor = levelConfig.getScaleFactor();
        visibleWidth = visibleRect.width();
        
        // This local float shadows the offset field, so the field keeps the converted target
        // offset. For example, a converted screen width of 1080 and a visible left of 200 move the
        // start x by 880.
        float offset = GameUtils.toWidthPx(previewOffset.x) - visibleOrigin[0]; 

        startPosition[0] += offset;
  
        slideAnimator = createScaleAnimation(modeOne, mainImageView, startPosition,
            startX, startY, scaleFactor);
        mainImageView.setAlpha(1f);
        mainImageView.bringToFront();
        mainImageView.invalidate();
        
        // The crack overlay is added to the drag layer only on this first-call branch, so it is
        // added once.
        dragLayer.addView(crackImage);
  
        placeholderView.setAlpha(0f);
      }
      
      slideAnimator.start();
      
    }
    
    /**
     * Gives the posted runnables a reference to the enclosing fragment.
     */
    final MultiPieceFragment outerFragment () {
      return MultiPieceFragment.this;
    }


    /**
     * Events from any view but mainImageView, such as crackImage, are ignored. The reaction is
     * posted and dropped if isDestroyed() is true by the time it runs.
     */
    @Override
    public void onAnimationEvent(PlaybackCallback source, int action, GameImageView.AnimationEventType type) {
      if (source != mainImageView) {
        return;
      }
      
      uiHandler.post(new Runnable() {
        
        @Override
        public void run() {
          
          if (isDestroyed()) {
            return;
          }
  
          
          // The first phase plays the success music at its per-sound volume and builds a slide-in
          // with an 800 ms overlay fade. Later phases build a plain slide and fade the overlay in.
          // Both use the visible origin, visible width and target x offset stored by
          // startAnimation.
          if (firstPhase) {
            int soundId = soundIds.get(R.raw.music_success_tradala);
            GameUtils.playSoundWithVolume(soundPool, soundId, 
                GameUtils.getSoundVolume(R.raw.music_success_tradala));
            
            bounceAnimator = createSlideInAnimation(modeTwo, outerFragment().mainImageView,
                visibleOrigin[0], visibleWidth, offset[0]);
            
            fadeToOverlay(800);
          } else {
            bounceAnimator = createSlideAnimation(modeTwo, outerFragment().mainImageView,
                (float) visibleOrigin[0], (int) visibleWidth, (int) offset[0]);
            
            fadeInOverlay();
          }
    
          
          bounceAnimator.start();
  
  
          
        }
      });
    }
  }

  /**
   * Dog variant: a single sprite whose frame delay changes step by step, and which can no longer
   * be played once event modeTwo has arrived.
   */
  private class DogPuzzleListener 
      extends AnimationBase implements GameListener, ToggleListener
 {
    
    private final int modeOne = 1;
    private final int modeTwo = 2;
    
    private SoundPool soundPool;
    private SparseIntArray soundIds;
    private AnimatorSet slideAnimator;
    private AnimatorSet bounceAnimator;
    private float[] visibleOrigin;
    private int visibleWidth;
    private float[] startPosition;
    private float scaleFactor;
    private float startX;
    private float startY;
    private int[] offset;
    private int lastModelIndex = -1;
    /**
     * Extra start x for the slide-out, scaled from 50 reference units.
     */
    private int startOffset;
    /**
     * Base frame delay, restored at the last sequence step so that the next run starts at the same
     * speed.
     */
    private int frameLimit;
    
    /**
     * Cleared by event modeTwo. While false, touch stays locked, animation events are ignored, and
     * startAnimation replays in place.
     */
    private boolean active = true;
    
    
    public DogPuzzleListener() {
      mainImageView.setLayoutParams(placeholderView.getLayoutParams());
      setUp();
      registerTouchView(mainImageView, false);
    }
    
    /**
     * Loads each distinct raw resource into a pool sized to the distinct count, and records the
     * pool id under the resource id in soundIds.
     */
    private void loadSounds(int ... soundResIds) {
      Set<Integer> set = new HashSet<Integer>();
      
      for(int input: soundResIds) {
        set.add(input);
      }

      soundPool = GameUtils.createSoundPool(set.size());
      
      for(Integer soundResId: set) {
        soundIds.put(soundResId, soundPool.load(mainImageView.getContext(), soundResId, 1));
      }
    }
    
    private void setUp() {
      
      startOffset = GameUtils.toScaledWidth(50);
      frameLimit = 12;
      
      int[] animationFrames = new int[] {
          R.drawable.mp_puzzle9_dog_1,
          R.drawable.mp_puzzle9_dog_2,
          R.drawable.mp_puzzle9_dog_3,
          R.drawable.mp_puzzle9_dog_4,
          R.drawable.mp_puzzle9_dog_5,
          R.drawable.mp_puzzle9_dog_6,
          R.drawable.mp_puzzle9_dog_7,
          R.drawable.mp_puzzle9_dog_8,
          R.drawable.mp_puzzle9_dog_9,
          R.drawable.mp_puzzle9_dog_10
      };
                  
      // model indices of the animation frames 
      int[] modelIndices = new int[] { 
          1, 
          1, 
          2,
          3,
          4, 
          5,
          6, 
          7,
          6, 
          8,
          9
      };
      
      PuzzleState model = new PuzzleState();
      model.setFrames(animationFrames);
      model.setFrameSequence(modelIndices);
      model.setPlaying(false);
      model.setFrameDelayFromCount(frameLimit);
      model.setStartFrame(0);
      
      mainImageView.setModels(model);
      mainImageView.setAnimationListener(this);
      
      // load sounds

      soundIds = new SparseIntArray();
      
      loadSounds(
          R.raw.dog_higher,
          R.raw.dog_jump,
          R.raw.dog_walk,
          R.raw.puzzle3_ooo,
          R.raw.success_applauds
      );
      
      gameLoop.addCallback(mainImageView);
      mainImageView.setToggleListener(this);
    }

    @Override
    public void onPieceEvent(PlaybackCallback source) {
    }

    
    /**
     * This callback does not check which view sent it. The delay per step goes 12, then 23 at step
     * 4, 8 at step 5, 15 at step 6, 10 at step 9, and back to 12 at step 10. Sounds play at steps
     * 0, 4, 6 and 10, and lastModelIndex keeps each step from repeating its change.
     */
    @Override
    public void onFrameChanged(PlaybackCallback source) {
      PuzzleState model = mainImageView.getCurrentModelInUse();
      int currModelIndex = model.getCurrentFrame();
      
      if (lastModelIndex == currModelIndex || !model.isPlaying()) {
        return;
      }

      switch (currModelIndex) {
      case 0: {
        int soundId = soundIds.get(R.raw.dog_higher);
        GameUtils.playSound(soundPool, soundId);
        break;
      }
      case 4: {
        model.setFrameDelayFromCount(23);
        int soundId = soundIds.get(R.raw.dog_jump);
        GameUtils.playSound(soundPool, soundId);
        break;
      }
      case 5: {
        model.setFrameDelayFromCount(8);
        
        break;
      }
      case 6: {
        model.setFrameDelayFromCount(15);
        int soundId = soundIds.get(R.raw.dog_walk);
        GameUtils.playSound(soundPool, soundId);
        break;
      }

      case 9: {
        model.setFrameDelayFromCount(10);
        break;
      }
      case 10: {
        model.setFrameDelayFromCount(frameLimit);
        int soundId = soundIds.get(R.raw.puzzle3_ooo);
        GameUtils.playSound(soundPool, soundId);
        break;
      }
      default: {
        break;
      }
      }
      
      lastModelIndex = currModelIndex;
    }
    
    
    @Override
    public void onPause(PlaybackCallback source) {
      soundPool.autoPause();
    }
    
    /**
     * modeOne starts the sprite on the UI thread. modeTwo ends the active phase and locks touch on
     * the picture. Both are ignored while isDestroyed() is true or the listener is inactive.
     */
    @Override
    public void onAnimationEvent(final int eventType) {
      if (isDestroyed()) {
        return;
      }

      
      if (!active) {
        return;
      }

      if (eventType == modeOne) {
        uiHandler.post(new Runnable() {
          
          @Override
          public void run() {
            if (!isDestroyed()) {
              mainImageView.getCurrentModelInUse().setPlaying(true);
            }
          }
        });
      } else if (eventType == modeTwo) {
        active = false;
        touchController.setViewEnabled(mainImageView, true);
      }
    }
    

    @Override
    public void onToggled(boolean enabled) {
    }

    /**
     * Cancels existing animators, releases the pool, and clears the enclosing fragment's shared
     * mainImageView field.
     */
    @Override
    public void onRelease() {
      if (slideAnimator != null) {
        slideAnimator.cancel();
      }
      
      if (bounceAnimator != null) {
        bounceAnimator.cancel();
      }
      
      if (soundPool != null) {
        soundPool.release();
        soundPool = null;
      }
      
      mainImageView = null;
    }

    @Override
    public void onResume(PlaybackCallback source) {
      soundPool.autoResume();
    }

    /**
     * Once inactive, this only keeps touch locked. Otherwise it posts a slide starting at the
     * visible left plus startOffset (for example 200 + 50 = 250), starts it after 600 ms, plays
     * the applause and fades in the default overlay.
     */
    @Override
    public void onAnimationEvent(PlaybackCallback source, int action, GameImageView.AnimationEventType type) {
      if (!active) {
        touchController.setViewEnabled(mainImageView, true);
        return;
      }
      
      uiHandler.post(new Runnable() {
        
        @Override
        public void run() {
          if (isDestroyed()) {
            return;
          }

          float startTranslation = visibleOrigin[0] + startOffset;
          bounceAnimator = createSlideAnimation(modeTwo, outerFragment().mainImageView,
              startTranslation, visibleWidth, offset[0]);
  
          bounceAnimator.setStartDelay(600);
          
          bounceAnimator.start();
          
          int soundId = soundIds.get(R.raw.success_applauds);
          GameUtils.playSound(soundPool, soundId);
          
          fadeToOverlayDefault();
        }
      });
    }

    @Override
    public void onStopped(PlaybackCallback source) {
      
    }

    /**
     * Releases the pool and clears the shared mainImageView field, but leaves the animators
     * running.
     */
    @Override
    public void onDestroy(PlaybackCallback source) {
      if (soundPool != null) {
        soundPool.release();
        soundPool = null;
      }

      
      mainImageView = null;
      
    }



    /**
     * Inactive branch: touch is unlocked and the sprite is stopped, reset and restarted from its
     * first step without any movement. The active branch computes the same start position as the
     * monster variant and then scales the picture in.
     */
    @Override
    public void onStart() {
      if (!active) {
        touchController.setViewEnabled(mainImageView, false);
        mainImageView.getCurrentModelInUse().setPlaying(false);
        mainImageView.resetAnimation();
        mainImageView.getCurrentModelInUse().setPlaying(true);
        
      } else {
        startX = mainImageView.getTranslationX();
        startY = mainImageView.getTranslationY();
  
  
        offset = levelConfig.getPieceOffsets();
        
        offset[0] = GameUtils.toWidthPx(offset[0]);
        offset[1] = GameUtils.toHeightPx(offset[1]);
        
        startPosition = computeCenterOffset(mainImageView, startX, startY);
        
        startPosition[0] += offset[0];
        startPosition[1] += offset[1];
  
        Rect visibleRect = new Rect();

        mainImageView.getGlobalVisibleRect(visibleRect);
        visibleOrigin = new float[] { visibleRect.left + 0, visibleRect.top + 0 };
        scaleFactor = levelConfig.getScaleFactor();
        visibleWidth = visibleRect.width();
        
        // Shadows the int[] offset field. The field keeps the target offset that onAnimationEvent
        // reads.
        float offset = GameUtils.toWidthPx(previewOffset.x) - visibleOrigin[0]; 

        startPosition[0] += offset;
  
        slideAnimator = createScaleAnimation(modeOne, mainImageView, startPosition,
            startX, startY, scaleFactor);
        mainImageView.setAlpha(1f);
        mainImageView.bringToFront();  
        mainImageView.invalidate();
        placeholderView.setAlpha(0f);
  
        slideAnimator.start();
      }
    }
    
    /**
     * Reference to the enclosing fragment for use inside posted runnables.
     */
    final MultiPieceFragment outerFragment () {
      return MultiPieceFragment.this;
    }

  }

    /*
     * Drives the finale animations of a puzzle scene. When a level's piece view is started, a handler
     * moves and scales it, plays a frame sequence with per-frame sounds, and then lets the view be
     * tapped to replay. MonsterPuzzleHandler and CrocodilePuzzleHandler share the scene's
     * mainImageView, placeholderView, touchController and uiHandler, and build their tweens through
     * AnimationBase, whose end listeners pass a stage number to onFrameChanged. The order is fixed:
     * the tween's end reports stage 1, which sets the model running; the model's finish then either
     * ends the active phase directly or, for the crocodile, starts a slide whose end reports stage 2.
     * FrameCounter is a tick-counted one-shot trigger, and AnimatedMonsterView spins, shrinks and
     * fades itself once placeAt marks its model as vanishing.
     */

	/**
	 * Runs the monster finale: one move-and-scale tween, then sixteen frames in order with eating
	 * sounds, then a success sound and tap-to-replay. isActive stays true only until the first
	 * full play finishes; after that onStart replays instead of moving.
	 */
	private class MonsterPuzzleHandler extends AnimationBase implements GameListener, ToggleListener {
		/**
		 * Stage number handed to the tween's end listener; onFrameChanged starts the frames when
		 * it sees 1.
		 */
		private final int typeId = 1;

		private AnimatorSet moveAnimator;
		private SoundPool soundPool;
		private SparseIntArray soundIds;
		/**
		 * Last frame a sound was handled for, so repeated playModelSound calls within one frame
		 * sound it once; -1 lets frame 0 count as new.
		 */
		private int   lastModel = -1;
		private boolean isActive = true;

		private float startX;
		private float startY;
		private float[] targetPosition;
		private int[] offset;
		private float scale;

		/**
		 * Reads placeholderView and mainImageView at once, so both must already be set when a
		 * handler is created.
		 */
		public MonsterPuzzleHandler() {
			mainImageView.setLayoutParams(placeholderView.getLayoutParams());
			setupMonsterModel();
			registerTouchView(mainImageView, false);
		}

		private void setupMonsterModel() {
			PuzzleState model = new PuzzleState();
			// Load animation items
			model.setFrames(new int[]{
					R.drawable.mp_puzzle7_monster_1,
					R.drawable.mp_puzzle7_monster_2,
					R.drawable.mp_puzzle7_monster_3,
					R.drawable.mp_puzzle7_monster_4,
					R.drawable.mp_puzzle7_monster_5,
					R.drawable.mp_puzzle7_monster_6,
					R.drawable.mp_puzzle7_monster_7,
					R.drawable.mp_puzzle7_monster_8,
					R.drawable.mp_puzzle7_monster_9,
					R.drawable.mp_puzzle7_monster_10,
					R.drawable.mp_puzzle7_monster_11,
					R.drawable.mp_puzzle7_monster_12,
					R.drawable.mp_puzzle7_monster_13,
					R.drawable.mp_puzzle7_monster_14,
					R.drawable.mp_puzzle7_monster_15,
					R.drawable.mp_puzzle7_monster_16
			});

			// Identity sequence: each of the 16 drawables is shown once, in order.
			model.setFrameSequence(new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9 ,10, 11, 12, 13, 14, 15});

			// Kept stopped until the tween ends and stage 1 sets it running.
			model.setPlaying(false);
			model.setFrameDelayFromCount(10);
			model.setStartFrame(0);

			mainImageView.setModels(model);
			mainImageView.setAnimationListener(this);

			soundIds = new SparseIntArray();
			loadSounds(R.raw.eat_big1, R.raw.eat1, R.raw.eat2, R.raw.eat3, R.raw.monster_happy,
					R.raw.success_heavy_short);

			gameLoop.addCallback(mainImageView);
			mainImageView.setToggleListener(this);
		}

		/**
		 * Deduplicates the ids first so the pool's stream count equals the number of distinct
		 * sounds, then maps each raw resource id to the pool's sound id; playback later looks
		 * sounds up in soundIds by resource id.
		 */
		private void loadSounds(int... resourceIds) {
			Set<Integer> sounds = new HashSet<Integer>();

			for (int id : resourceIds) {
				sounds.add(id);
			}

			soundPool = GameUtils.createSoundPool(sounds.size());

			for (int id : sounds) {
				soundIds.put(id, soundPool.load(mainImageView.getContext(), id, 1));
			}
		}

		/**
		 * First call: the target translation is (-10,-10) in scaled pixels plus the piece offset.
		 * For example, if the offsets convert to (40,20) and -10 converts to -12, the target is
		 * (28,8). The view tweens there while scaling from 1 to the provider's factor, and the
		 * placeholder is swapped for it. Later calls replay the frames from the start with touch
		 * off.
		 */
		@Override public void onStart() {
			if (isActive) {
				startX = mainImageView.getTranslationX();
				startY = mainImageView.getTranslationY();
				offset = levelConfig.getPieceOffsets();
				// The offsets array is converted in place, so offset holds pixel values from here
				// on.
				offset[0] = GameUtils.toWidthPx(offset[0]);
				offset[1] = GameUtils.toHeightPx(offset[1]);
				targetPosition = new float[]
						{GameUtils.toWidthPx(-10f), GameUtils.toHeightPx(-10f)};
				targetPosition[0] = targetPosition[0] + offset[0];
				targetPosition[1] = targetPosition[1] + offset[1];
				Rect rect = new Rect();
				mainImageView.getGlobalVisibleRect(rect);
				scale = levelConfig.getScaleFactor();

				moveAnimator =
						createScaleAnimation(typeId, mainImageView, targetPosition, startX, startY, scale);

				mainImageView.setAlpha(1);
				mainImageView.bringToFront();
				mainImageView.invalidate();
				placeholderView.setAlpha(0);
				moveAnimator.start();
			} else {
				// Stop, rewind and restart so a replay always begins at the first frame; touch
				// stays off until onModelFinished turns it back on.
				touchController.setViewEnabled(mainImageView, false);
				mainImageView.getCurrentModelInUse().setPlaying(false);
				mainImageView.resetAnimation();
				mainImageView.getCurrentModelInUse().setPlaying(true);
			}
		}

		@Override public void onToggled(boolean b) {
		}

		@Override public void onPieceEvent(PlaybackCallback playbackCallback) {

		}

		/**
		 * Releases the pool and clears the enclosing scene's mainImageView field, because this
		 * inner class has no field of its own by that name.
		 */
		@Override public void onDestroy(PlaybackCallback playbackCallback) {
			if (soundPool != null) {
				soundPool.release();
				soundPool = null;
			}
			mainImageView = null;
		}

		/**
		 * While active, the first full play ends here. On the UI thread it plays the success sound
		 * at its configured volume, drops isActive so later onStart calls replay, re-enables taps
		 * and fades the overlay. In the replay phase it only re-enables taps.
		 */
		@Override public void onAnimationEvent(PlaybackCallback playbackCallback, int i,
				GameImageView.AnimationEventType type) {
			if (isActive) {
				uiHandler.post(new Runnable() {
					@Override public void run() {
						if (!isDestroyed()) {
							GameUtils.playSoundWithVolume(soundPool, soundIds.get(R.raw.success_heavy_short),
									GameUtils.getSoundVolume(R.raw.success_heavy_short));
							isActive = false;
							touchController.setViewEnabled(mainImageView, true);
							fadeToOverlayDefault();
						}
					}
				});
			} else {
				touchController.setViewEnabled(mainImageView, true);
			}
		}

		/**
		 * Only stage 1 acts here: the tween has ended, so the frames are set running on the UI
		 * thread.
		 */
		@Override public void onAnimationEvent(final int i) {
			if (!isDestroyed() && isActive) {
				if (i == 1) {
					uiHandler.post(new Runnable() {
						@Override public void run() {
							if (!isDestroyed()) {
								mainImageView.getCurrentModelInUse().setPlaying(true);
							}
						}
					});
				}
			}
		}

		/**
		 * Called repeatedly. Sounds are tied to frames 1, 4, 7, 9 and 14, and lastModel makes each
		 * play once per visit to that frame. Frames reached while the model is stopped are neither
		 * sounded nor recorded.
		 */
		@Override public void onFrameChanged(PlaybackCallback playbackCallback) {
			PuzzleState model = mainImageView.getCurrentModelInUse();
			int frame = model.getCurrentFrame();

			if (lastModel != frame && model.isPlaying()) {
				if (frame == 1) {
					GameUtils.playSound(soundPool, soundIds.get(R.raw.eat_big1));
				} else if (frame == 4) {
					GameUtils.playSound(soundPool, soundIds.get(R.raw.eat1));
				} else if (frame == 7) {
					GameUtils.playSound(soundPool, soundIds.get(R.raw.eat2));
				} else if (frame == 9) {
					GameUtils.playSound(soundPool, soundIds.get(R.raw.eat3));
				} else if (frame == 14) {
					GameUtils.playSound(soundPool, soundIds.get(R.raw.monster_happy));
				}
				lastModel = frame;
			}
		}

		/**
		 * autoPause and autoResume pause and resume every active stream of this pool.
		 */
		@Override public void onPause(PlaybackCallback playbackCallback) {
			soundPool.autoPause();
		}

		@Override public void onStopped(PlaybackCallback playbackCallback) {
		}

		@Override public void onResume(PlaybackCallback playbackCallback) {
			soundPool.autoResume();
		}

		/**
		 * Cancels any tween, releases the pool and clears the scene's mainImageView; the null
		 * checks let it run more than once.
		 */
		@Override public void onRelease() {
			if (moveAnimator != null) {
				moveAnimator.cancel();
			}

			if (soundPool != null) {
				soundPool.release();
				soundPool = null;
			}

			mainImageView = null;
		}
	}

	/**
	 * Runs the crocodile finale: a tween that centres the view on screen, an eight-step frame
	 * sequence with sounds, then a slide with applause to the view's original on-screen left plus
	 * the piece offset. isActive stays true until that slide ends and reports stage 2.
	 */
	private class CrocodilePuzzleHandler extends AnimationBase implements GameListener, ToggleListener {
		/**
		 * stageA ends the centring tween and starts the frames; stageB ends the exit slide and
		 * opens tap-to-replay.
		 */
		private final int stageA = 1;
		private final int stageB = 2;

		private AnimatorSet moveAnimator;
		private AnimatorSet exitAnimator;
		private SoundPool soundPool;
		private SparseIntArray soundIds;
		private int lastModel = -1;
		private boolean isActive = true;

		private float startX;
		private float startY;
		/**
		 * Global left and top, recorded before the tween; the left is the exit slide's
		 * destination.
		 */
		private float[] viewOrigin;
		private float[] targetPosition;
		private int[] offset;
		private float scale;
		/**
		 * Visible width before the tween, compared with the view's laid-out width in
		 * createSlideAnimation.
		 */
		private int viewWidth;

		public CrocodilePuzzleHandler() {
			mainImageView.setLayoutParams(placeholderView.getLayoutParams());
			setupCrocodileModel();
			registerTouchView(mainImageView, false);
		}

		private void setupCrocodileModel() {
			PuzzleState model = new PuzzleState();
			// Load animation items
			model.setFrames(new int[]{
					R.drawable.mp_puzzle2_crocodile_1,
					R.drawable.mp_puzzle2_crocodile_2,
					R.drawable.mp_puzzle2_crocodile_3,
					R.drawable.mp_puzzle2_crocodile_4,
					R.drawable.mp_puzzle2_crocodile_5
			});

			// Indexes into the five drawables, with 2 and 3 repeated and 0 shown twice.
			model.setFrameSequence(new int[]{1, 2, 3, 2, 3, 0, 4, 0});

			model.setPlaying(false);
			model.setFrameDelayFromCount(12);
			model.setStartFrame(0);

			mainImageView.setModels(model);
			mainImageView.setAnimationListener(this);

			soundIds = new SparseIntArray();
			loadSounds(R.raw.crocodile_hoho_real, R.raw.handsflap, R.raw.monster_blink,
					R.raw.success_applauds);

			gameLoop.addCallback(mainImageView);
			mainImageView.setToggleListener(this);
		}

		private void loadSounds(int... resourceIds) {
			Set<Integer> sounds = new HashSet<Integer>();

			for (int id : resourceIds) {
				sounds.add(id);
			}

			soundPool = GameUtils.createSoundPool(sounds.size());

			for (int id : sounds) {
				soundIds.put(id, soundPool.load(mainImageView.getContext(), id, 1));
			}
		}

		@Override public void onStart() {
			if (isActive) {
				startX = mainImageView.getTranslationX();
				startY = mainImageView.getTranslationY();
				offset = levelConfig.getPieceOffsets();
				offset[0] = GameUtils.toWidthPx(offset[0]);
				offset[1] = GameUtils.toHeightPx(offset[1]);
				// Translation that puts the view's centre at half the screen's long and short
				// sides; the piece offset is added next.
				targetPosition = computeCenterOffset(mainImageView, startX, startY);
				targetPosition[0] = targetPosition[0] + offset[0];
				targetPosition[1] = targetPosition[1] + offset[1];
				Rect rect = new Rect();
				mainImageView.getGlobalVisibleRect(rect);
				// Taken before the tween starts, so it is the untransformed position.
				viewOrigin = new float[]{rect.left, rect.top};
				scale = levelConfig.getScaleFactor();
				viewWidth = rect.width();

				moveAnimator =
						createScaleAnimation(stageA, mainImageView, targetPosition, startX, startY, scale);

				mainImageView.setAlpha(1);
				mainImageView.bringToFront();
				mainImageView.invalidate();
				placeholderView.setAlpha(0);
				moveAnimator.start();
			} else {
				touchController.setViewEnabled(mainImageView, false);
				mainImageView.getCurrentModelInUse().setPlaying(false);
				mainImageView.resetAnimation();
				mainImageView.getCurrentModelInUse().setPlaying(true);
			}
		}

		@Override public void onToggled(boolean b) {
		}

		@Override public void onPieceEvent(PlaybackCallback playbackCallback) {

		}

		@Override public void onDestroy(PlaybackCallback playbackCallback) {
			if (soundPool != null) {
				soundPool.release();
				soundPool = null;
			}
			mainImageView = null;
		}

		@Override public void onAnimationEvent(PlaybackCallback playbackCallback, int i,
				GameImageView.AnimationEventType type) {
			if (isActive) {
				uiHandler.post(new Runnable() {
					@Override public void run() {
						if (!isDestroyed()) {
							// Slides to the recorded left edge plus the piece offset; its end
							// reports stageB, which closes the active phase.
							exitAnimator = createSlideAnimation(stageB, mainImageView, viewOrigin[0], viewWidth,
									offset[0]);
							GameUtils.playSound(soundPool, soundIds.get(R.raw.success_applauds));
							exitAnimator.start();
							fadeToOverlayDefault();
						}
					}
				});
			} else {
				touchController.setViewEnabled(mainImageView, true);
			}
		}

		/**
		 * Stage 1 starts the frames. Stage 2 means the exit slide has ended, so the view becomes
		 * tappable and later onStart calls replay.
		 */
		@Override public void onAnimationEvent(final int i) {
			if (!isDestroyed() && isActive) {
				if (i == 1) {
					uiHandler.post(new Runnable() {
						@Override public void run() {
							if (!isDestroyed()) {
								mainImageView.getCurrentModelInUse().setPlaying(true);
							}
						}
					});
				} else if (i == 2) {
					isActive = false;
					touchController.setViewEnabled(mainImageView, true);
				}
			}
		}

		/**
		 * Sound points are frames 0, 2, 4 and 6 of whatever getCurrentFrame reports; lastModel
		 * limits each to one play per visit.
		 */
		@Override public void onFrameChanged(PlaybackCallback playbackCallback) {
			PuzzleState model = mainImageView.getCurrentModelInUse();
			int frame = model.getCurrentFrame();

			if (lastModel != frame && model.isPlaying()) {
				if (frame == 0) {
					GameUtils.playSound(soundPool, soundIds.get(R.raw.crocodile_hoho_real));
				} else if (frame == 2 || frame == 4) {
					GameUtils.playSound(soundPool, soundIds.get(R.raw.handsflap));
				} else if (frame == 6) {
					GameUtils.playSound(soundPool, soundIds.get(R.raw.monster_blink));
				}
				lastModel = frame;
			}
		}

		@Override public void onPause(PlaybackCallback playbackCallback) {
			soundPool.autoPause();
		}

		@Override public void onStopped(PlaybackCallback playbackCallback) {
		}

		@Override public void onResume(PlaybackCallback playbackCallback) {
			soundPool.autoResume();
		}

		/**
		 * Cancels both tweens and releases the pool; like onDetached, it clears the enclosing
		 * scene's mainImageView.
		 */
		@Override public void onRelease() {
			if(moveAnimator != null) {
				moveAnimator.cancel();
			}

			if(exitAnimator != null) {
				exitAnimator.cancel();
			}

			if (soundPool != null) {
				soundPool.release();
				soundPool = null;
			}

			mainImageView = null;
		}
	}

	/**
	 * Class that is responsible for the core game animation logic.
	 */
	private abstract class AnimationBase implements SpriteBase {
		public abstract void onStart();

		public abstract void onRelease();

		/**
		 * Puts the view on a hardware layer for the tween. At the end it finishes the view's
		 * animation, drops the layer and passes type to onFrameChanged. Both steps are skipped
		 * once isDestroyed() is true.
		 */
		private AnimatorListenerAdapter createEndListener(final int type, final View view) {
			return new AnimatorListenerAdapter() {
				@Override public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);

					if(!isDestroyed()) {
						GameUtils.finishViewAnimation(view);
						GameUtils.setLayerType(View.LAYER_TYPE_NONE, view);
						onAnimationEvent(type);
					}
				}

				@Override public void onAnimationStart(Animator animation) {
					if(!isDestroyed()) {
						GameUtils.setLayerType(View.LAYER_TYPE_HARDWARE, view);
					}
				}
			};
		}

		/**
		 * Animates translationX from its current value to finalPosition - left - (width -
		 * viewWidth) + advanceWithX over 500 ms, with no delay. Example: left 100, finalPosition
		 * 100, width and viewWidth both 300, advance 40 gives 40. When isDestroyed() is true the set comes
		 * back empty and without a listener, so no stage is reported.
		 */
		public AnimatorSet createSlideAnimation(final int type, final View view, float finalPosition, int viewWidth,
				int advanceWithX) {
			AnimatorSet set = new AnimatorSet();

			if(!isDestroyed()) {
				int size = view.getWidth();
				float finalXPos = finalPosition - view.getLeft() - (size - viewWidth) + advanceWithX;
				set.play(ObjectAnimator.ofFloat(view, "translationX", finalXPos));
				set.setDuration(500);
				set.addListener(new AnimatorListenerAdapter() {
					@Override public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);

						if(!isDestroyed()) {
							GameUtils.finishViewAnimation(view);
							GameUtils.setLayerType(View.LAYER_TYPE_NONE, view);
							onAnimationEvent(type);
						}
					}

					@Override public void onAnimationStart(Animator animation) {
						super.onAnimationStart(animation);
						if(!isDestroyed()) {
							GameUtils.setLayerType(View.LAYER_TYPE_HARDWARE, view);
						}
					}
				});
			}

			return set;
		}

		/**
		 * Same target formula as createSlideAnimation, but uses the shared end listener.
		 */
		public AnimatorSet createSlideInAnimation(final int type, final View view, float finalPosition, int viewWidth,
				int advanceWithX) {
			AnimatorSet set = new AnimatorSet();

			if(!isDestroyed()) {
				int size = view.getWidth();
				float[] location = new float[2];
				location[0] = view.getLeft();
				location[1] = view.getTop();
				float currentPosX = location[0];
				float finalXPos = finalPosition - currentPosX - (size - viewWidth) + advanceWithX;
				ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationX", finalXPos);
				set.play(animator);
				set.setDuration(500);
				set.addListener(createEndListener(type, view));
			}

			return set;
		}

		/**
		 * Unlike the slides above, animates translationX between two given absolute values and
		 * waits 700 ms before its 500 ms run.
		 */
		public AnimatorSet createDelayedSlide(final int stageB, final View mainImageView, float dstX,
				float startX) {
			AnimatorSet set = new AnimatorSet();

			if(!isDestroyed()) {
				set.play(ObjectAnimator.ofFloat(mainImageView, "translationX", startX, dstX));
				set.setStartDelay(700);
				set.setDuration(500);
				set.addListener(createEndListener(stageB, mainImageView));
			}

			return set;
		}


		/**
		 * Moves translation from (startX,startY) to p while scaling both axes from 1 to scale, all
		 * together, after a 700 ms delay and over 500 ms; p needs at least two entries.
		 */
		public AnimatorSet createScaleAnimation(final int typeId, final View mainImageView, float[] p,
				float startX, float startY, float scale) {
			AnimatorSet set = new AnimatorSet();

			if(!isDestroyed()) {
				set.play(ObjectAnimator.ofFloat(mainImageView, "translationX", startX, p[0]))
						.with(ObjectAnimator.ofFloat(mainImageView, "translationY", startY, p[1]))
						.with(ObjectAnimator.ofFloat(mainImageView, "scaleX", 1, scale))
						.with(ObjectAnimator.ofFloat(mainImageView, "scaleY", 1, scale));

				set.setStartDelay(700);
				set.setDuration(500);
				set.addListener(createEndListener(typeId, mainImageView));
			}

			return set;
		}

		/**
		 * Rounds the view's layout centre to whole pixels and returns the translation that places
		 * it at half the screen's long and short sides. The offsets add the current translation
		 * because the result is absolute. Example: long side 1920, left 200, width 400 gives
		 * centre 400 and a result of 960 - 400 + 0 = 560.
		 */
		protected float[] computeCenterOffset(View view, float xOffset, float yOffset) {
			float w = view.getWidth();
			float h = view.getHeight();
			float l = view.getLeft();
			float t = view.getTop();
			int x = (int) (l + w / 2f + 0.5f);
			int y = (int) (t + h / 2f + 0.5f);
			return new float[] {
					GameUtils.screenLongSide / 2f - x + xOffset,
					GameUtils.screenShortSide / 2f - y + yOffset
			};
		}
	}

	/**
	 * Game view that, once placeAt marks its model vanishing, spins, shrinks and fades a little on
	 * every animation step until hidden. mode picks the style, and the offsets are converted to
	 * pixels once, at construction.
	 */
	private class AnimatedMonsterView extends GameImageView {
		private final int offsetX;
		private final int offsetY;
		private final int mode;

		public AnimatedMonsterView(Context context, int offsetX, int offsetY, int mode) {
			super(context);
			this.mode = mode;
			// Hardware layer from construction until onRelease drops it.
			GameUtils.setLayerType(View.LAYER_TYPE_HARDWARE, this);
			this.offsetX = GameUtils.toWidthPx(offsetX);
			this.offsetY = GameUtils.toHeightPx(offsetY);
		}

		@Override public void onBeforeRender() {
			super.onBeforeRender();

			PuzzleState model = getCurrentModelInUse();

			if(model.isVanishing()) {
				// Each step turns 8° back, scales by 0.94 and lowers alpha by 0.03. From alpha 1
				// this takes roughly 35 steps before alpha is set to 0 and vanishing stops.
				if (mode == 1) {
					setRotation(getRotation() - 8f);
					setScaleX(getScaleX() * 0.94f);
					setScaleY(getScaleY() * 0.94f);
					if (getAlpha() > 0) {
						setAlpha(getAlpha() - 0.03f);
					} else {
						setAlpha(0);
						model.setVanishing(false);
					}
				} else if (mode == 2 || mode == 3) {
					setRotation(getRotation() - 15f);
					float scale = getScaleX();

					if (getWidth() * scale > 1) {
						setScaleX(scale * 0.9f);
						setScaleY(getScaleY() * 0.9f);
						setAlpha(getAlpha() - 0.01f);
					} else {
						setAlpha(0);
						model.setVanishing(false);
					}
				}
			}
		}

		@Override public void onAfterRender(long ticks) {
			super.onAfterRender(ticks);
		}

		/**
		 * Drops the hardware layer before the superclass resets.
		 */
		@Override public void onRelease() {
			GameUtils.setLayerType(View.LAYER_TYPE_NONE, this);
			super.onRelease();
		}

		/**
		 * Resets rotation, scale and alpha, rewinds, then positions the view and starts vanishing.
		 * x is centred on the given point: x 500, width 100, offsetX 10 gives 500 - 50 + 10 + 0.5,
		 * truncated to 460. y is centred the same way.
		 */
		public void placeAt(int x, int y) {
			setRotation(0);
			setScaleX(1);
			setScaleY(1);
			setAlpha(1);
			PuzzleState model = getCurrentModelInUse();
			resetAnimation();
			x = (int) (x - getWidth() / 2f + offsetX + 0.5f);
			y = (int) (y - getHeight() / 2f + offsetY + 0.5f);
			setX(x);
			setY(y);
			model.setVanishing(true);
		}
	}
}
