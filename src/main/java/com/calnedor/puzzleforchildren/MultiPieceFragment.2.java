/*
 * Runs one multi-piece drag puzzle level. onCreateView reads every layout, image and sound value
 * from the level's PuzzleLevelConfig, then builds the drop targets, draggable pieces, buttons,
 * piece groups and an end-of-level animation on top of a JakeDragLayer. Each correct drop arrives
 * in onProductLoaded, which pins a static copy of the piece into its slot, retires that target and
 * piece, and counts placements until every piece is in. Lifecycle and window-focus changes are fed
 * to a FocusStateTracker, which calls back onRunning to start play. The inner CakeEndAnimation
 * chains a scale move, a frame animation with music and a closing slide, and onDestroyView
 * releases every view background and sound.
 */
package com.calnedor.puzzleforchildren;

import android.animation.AnimatorSet;
import android.graphics.Point;
import android.graphics.Rect;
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
import app.puzzle.ui.PuzzleEventListener;
import app.puzzle.ui.PuzzleLevelConfig;
import app.puzzle.ui.SelectionListener;
import app.puzzle.ui.SharedMusicPlayer;
import app.puzzle.ui.ToggleListener;
import drag.DragController;
import drag.DragPiece;

import com.draglogic.JakeDragLayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Several listener roles are implemented, but most callbacks are empty; only onProductLoaded,
 * onPuzzleDeselected, onWindowFocusChanged and onRunning act, and the end animation handles its
 * own events.
 */
public class MultiPieceFragment extends BaseFragment
        implements FocusStateTracker.FocusListener, ProductCallback, SelectionListener, PuzzleEventListener, GameListener {
    /**
     * Given to the drag layer as its non-drag controller, and also used to switch touch on
     * mainImageView off while the end animation replays and back on when it finishes.
     */
    private GlobalTouchController.ViewListTouchController touchController;
    private SoundPool soundPool;
    private FocusStateTracker gameState;
    private View rootView;
    private JakeDragLayer dragLayer;

    private ImageView backButton;
    private ImageView helpButton;
    private ImageView overlayView;
    private ImageView placeholderView;

    private GameLoopThread spriteController;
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
    private Point[] slotPoints;
    private Point[] anchorPoints;

    /**
     * Counts drops handled by onProductLoaded; the level ends when it reaches columnCount.
     */
    private int placedCount;
    private int[] gridDimensions;
    /**
     * screenSize is filled from getPreviewOffset, and CakeEndAnimation converts its x with
     * toWidthPx to work out a horizontal shift.
     */
    private Point screenSize, boardSize;
    private int backgroundResId, completionSound, overlayResId;
    private MultiPieceLevel puzzleType;
    private int columnCount;

    private FrameLayout puzzleContainer;
    private PuzzleLevelConfig positionProvider;

    /**
     * Maps a raw sound resource id to the id that soundPool returned when loading it;
     * onProductLoaded looks up completionSound here.
     */
    private SparseIntArray soundIds;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("peoo","oncreate in multipiece");
        rootView = inflater.inflate(R.layout.activity_multi_puzzle, container, false);
        dragLayer = rootView.findViewById(R.id.container);
        puzzleContainer = rootView.findViewById(R.id.containerSuper);

        // Shared menu music is stopped before the level's own sounds start.
        SharedMusicPlayer.stop(G());

        gameState = new FocusStateTracker(this);

        // savedInstanceState carries the enum name saved under "puzzleTypeAsString" by
        // onSaveInstanceState, so a recreated fragment reopens the same level.
        puzzleType = resolvePuzzleType(savedInstanceState);
        Log.d("peoo","starting puzzletype " + puzzleType);

        // Every level value is read into fields here, before loadSounds, layoutContainer and the
        // create* builders run, since those steps follow these assignments.
        positionProvider = puzzleType.createPuzzle();

        pieceImageIds = positionProvider.getPieceResIds();
        piecePositions = positionProvider.getPieceStartPositions();
        backgroundResId = positionProvider.getPreviewResId();
        screenSize = positionProvider.getPreviewOffset();
        gridDimensions = positionProvider.getBoardSize();
        slotPoints = positionProvider.getPieceTargetPositions();
        completionSound = positionProvider.getSoundResId();
        overlayResId = positionProvider.getBigBackButtonResId();
        boardSize = positionProvider.getHomePoint();
        // columnCount is the number of piece images, so every piece must be dropped once before
        // hidePieces runs.
        columnCount = pieceImageIds.length;
        placedCount = 0;
        anchorPoints = positionProvider.getPieceHintPositions() ;

        loadSounds();

        layoutContainer(positionProvider);

        pieceGroupIndices = positionProvider.getPieceGroups();

        // Both controllers must be attached to dragLayer before createPieceTargets and
        // createDraggablePieces register targets and pieces with them.
        touchController = new GlobalTouchController.ViewListTouchController();
        dragController = new DragController(G());
        dragLayer.setDragController(dragController);
        dragLayer.setNonDragController(touchController);

        mainImageView = dragLayer.findViewById(R.id.multi_piece_end_animation);

        createPieceTargets();
        createDraggablePieces();
        createButtons();
        // The end animation view stays invisible until CakeEndAnimation.onStart sets its alpha to
        // 1 and hides placeholderView.
        mainImageView.setAlpha(0);

        // spriteController must exist before createPuzzleForType, because an end animation such as
        // CakeEndAnimation registers mainImageView with it during construction.
        spriteController = new GameLoopThread(this);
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

    public void setPuzzleType(MultiPieceLevel type) {
        // A null type falls back to PUZZLE_1.
        puzzleType = (null == type) ? MultiPieceLevel.PUZZLE_1 : type;
    }

    @Override
    public void onPause() {
        super.onPause();
        gameState.transition(FocusStateTracker.FocusState.pause);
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
        gameState.transition(FocusStateTracker.FocusState.onresume_running);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the enum constant's name is saved; onCreateView hands the bundle back to
        // resolvePuzzleType.
        outState.putString("puzzleTypeAsString", puzzleType.name());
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
        private float moveDuration;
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

            spriteController.addCallback(mainImageView);
            mainImageView.setToggleListener(this);
        }

        private void loadMusic(int themeMusicRes, int cheerMusicRes) {
            // The volume is looked up for the theme resource and applied only to themeMusic;
            // cheerMusic keeps the player default.
            float volume = GameUtils.getSoundVolume(R.raw.happy_birtday_theme_real);
            themeMusic = MediaPlayer.create(G(), themeMusicRes);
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

            cheerMusic = MediaPlayer.create(G(), cheerMusicRes);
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
        public void onPieceEvent(PlaybackCallback piece) {

        }

        @Override
        public void onDestroy(PlaybackCallback piece) {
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
        public void onAnimationEvent(final PlaybackCallback piece, int modelIndex, GameImageView.AnimationEventType animationEventType) {
            // The first completion starts the stage-2 slide from viewOrigin[0] plus
            // horizontalShift (always 0 here), over viewWidth, with the x piece offset, plays the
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

                pieceOffset = positionProvider.getPieceOffsets();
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
                // getScaleFactor supplies the last argument of createScaleAnimation, kept in
                // moveDuration.
                moveDuration = positionProvider.getScaleFactor();
                viewWidth = viewRect.width();

                float horizontalSpaceLeft = GameUtils.toWidthPx(screenSize.x) - viewOrigin[0];
                startPoint[0] += horizontalSpaceLeft;

                moveAnimator = createScaleAnimation(firstStageId, mainImageView, startPoint, startX, startY, moveDuration);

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
        public void onStopped(PlaybackCallback piece) {

        }
    }

    @Override
    public void onPuzzleStarted(GameLoopThread puzzleType) {
    }

    @Override
    public void onPieceEvent(PlaybackCallback gamePiece) {
    }

    @Override
    public void onDestroy(PlaybackCallback gamePiece) {

    }

    @Override
    public void onPuzzleSelected(DragPiece currentViewID) {

    }

    @Override
    public void onProductLoaded(Product2 view) {
        // The count goes up right away, but the comparison with columnCount happens later in the
        // posted runnable, after this method has finished adding the view.
        placedCount++;

        final int soundId = completionSound;

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isDestroyed()) {
                    GameUtils.playSoundWithVolume(soundPool, soundIds.get(soundId), GameUtils.getSoundVolume(soundId));

                    // The last placement is detected here, so hidePieces runs only once every
                    // piece image has been dropped.
                    if (placedCount == columnCount) {
                        hidePieces();
                    }
                }
            }
        });

        ImageView puzzlePiece = new ImageView(G());
        // view.viewId indexes both pieceImageIds and draggablePieces, so it must lie in
        // 0..columnCount-1.
        GameUtils.applyBackground(puzzlePiece, GameUtils.loadScaledDrawable(getResources(), pieceImageIds[view.viewId]));

        // Size and top-left margins come from the target bounds, so the static image covers the
        // slot exactly.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(view.bounds.width(), view.bounds.height(), Gravity.TOP | Gravity.START);
        params.setMargins(view.bounds.left, view.bounds.top, 0, 0);
        puzzlePiece.setLayoutParams(params);

        dragLayer.addView(puzzlePiece);

        if (null == overlayViews) {
            overlayViews = new ArrayList<>();
        }

        positionPieceGroup(view.bounds, view.viewId);
        overlayViews.add(puzzlePiece);

        // The target and its piece are removed from the controller so the same slot cannot be
        // filled or dragged again.
        dragController.removeDropTarget(view);
        dragController.removeDragPiece(draggablePieces.get(view.viewId));
    }

    @Override
    public void onAnimationEvent(PlaybackCallback gamePiece, int controlId, GameImageView.AnimationEventType controlType) {

    }

    @Override
    public void onFrameChanged(PlaybackCallback gamePiece) {

    }

    @Override
    public void onPieceMoved(GameLoopThread target) {
    }

    @Override
    public void onPause(PlaybackCallback gamePiece) {

    }

    @Override
    public void onPuzzleSolved(GameLoopThread target) {
    }

    @Override
    public void onPuzzleDeselected(DragPiece viewId) {
        // On deselection the view's scale is reset to the values stored on the DragPiece, undoing
        // any change made while it was selected.
        View view = (View) (viewId.getViewReference().get());

        if (view != null) {
            view.setScaleX(viewId.getScaleX());
            view.setScaleY(viewId.getScaleY());
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            // Focus changes are passed to the tracker, which decides when the game counts as
            // running.
            gameState.transition(FocusStateTracker.FocusState.onWindowFocusChangedFocused);
        } else {
            gameState.transition(FocusStateTracker.FocusState.onWindowFocusChangedNotFocused);
        }
    }

    @Override
    public void onPuzzleReset(GameLoopThread puzzleId) {

    }

    @Override
    public void onStopped(PlaybackCallback gamePiece) {

    }

    @Override
    public void onRunning() {
        // Called by FocusStateTracker once its state says the game may run; this is what actually
        // starts play.
        handleGameCommand(GameLoopThread.Command.START);
    }

    @Override
    public void onResume(PlaybackCallback particle) {
    }
}
