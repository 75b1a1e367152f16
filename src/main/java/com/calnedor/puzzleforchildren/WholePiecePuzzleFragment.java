/*
 * Builds a drag-and-drop puzzle screen from the PuzzleSpec that the resolved WholePieceLevel creates.
 * onCreateView lays out hole slots as Product2 drop zones, the draggable DragPiece views,
 * the completion image and the menu buttons inside a JakeDragLayer, and picks a RewardStage for
 * the finale. The drag and touch controllers must exist before any of these views are built,
 * because each builder registers its views with them. Every drop on a slot arrives at
 * onPieceDropped, which swaps the slot for the finished piece and plays its clip. The last drop
 * plays the clip through a MediaPlayer, whose completion calls finishPuzzle to start the reward
 * stage; onDestroyView tears all of it down.
 */
package com.calnedor.puzzleforchildren;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.puzzle.ui.PlaybackCallback;
import app.puzzle.ui.PressHoldListener;
import app.puzzle.ui.PuzzleEventListener;
import app.puzzle.ui.PuzzleSpec;
import app.puzzle.ui.ScreenType;
import app.puzzle.ui.SelectionListener;
import app.puzzle.ui.SharedMusicPlayer;
import app.puzzle.ui.ToggleListener;
import app.puzzle.ui.TouchHighlightListener;
import app.puzzle.ui.ViewBoundsListener;
import app.puzzle.ui.WholePieceLevel;

import com.calnedor.puzzleforchildren.GameImageView.AnimationEventType;

import com.draglogic.JakeDragLayer;

import drag.DragController;
import drag.DragPiece;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class WholePiecePuzzleFragment extends BaseFragment implements FocusStateTracker.FocusListener, ProductCallback, SelectionListener, PuzzleEventListener
{
    /**
     * Delay in milliseconds before startTimer shows the balloons and starts the lullaby.
     */
    private static final int ALPHA_DELAY = 1300;

    /**
     * Duration handed to the fade overlay's model for its alpha animation.
     */
    private static final int ALPHA_DURATION = 400;

    /**
     * Raw sound played at every pop and also used as the key into soundIds.
     */
    private static final int POP_SOUND = R.raw.bubble_pop_3;

    /**
     * Holds the GameLoopThread created in onCreateView, which sendMusicCommand drives; it is null
     * after a full release.
     */
    private GameLoopThread gameLoop;

    private JakeDragLayer dragLayer;

    private Handler handler = new Handler();

    private WholePieceLevel level;

    private Point[] pieceStartPositions;

    private Point menuPosition;

    /**
     * Collects only the piece images placed in onPieceDropped, so setPiecesDraggable toggles
     * touch on placed pieces alone.
     */
    private List<View> movableViews;

    private GlobalTouchController.ViewListTouchController touchController;

    private RewardStage rewardStage;

    private View rootView;

    private int pieceCount;

    private ImageView menuHitArea;

    private DragController dragController;

    private int backButtonResId;

    private List<ImageView> pieceViews;

    private int smallBackButtonResId;

    private ImageView completeImageView;

    private List<View> holeViews;

    /**
     * The arrays below are read from the spec and used in parallel by index: the piece at index i
     * drops into slot i, which uses pieceIconIds[i], holePositions[i], holeImageIds[i] and
     * soundClips[i].
     */
    private int[] pieceResIds;

    /**
     * Maps a raw sound resource id to the sample id that soundPool.load returned for it.
     */
    private SparseIntArray soundIds;

    private Point[] holePositions;

    private int[] pieceIconIds;

    /**
     * Holds the raw sound clip ids from spec.getSoundClips(), one per slot, played when that slot
     * is filled.
     */
    private int[] soundClips;

    private int[] holeImageIds;

    private List<DragPiece> pieceItems;

    private Point completeImagePosition;

    private ImageView backButtonView;

    private ImageView menuButtonView;

    private FocusStateTracker focusTracker;

    private FrameLayout rootLayout;

    /**
     * Counts filled slots; the puzzle is complete when it reaches pieceCount.
     */
    private int placedCount;

    private SoundPool soundPool;

    private Point[] pieceSizes;

    /**
     * Creates one slot view per entry in pieceIconIds and registers each as a Product2 drop
     * zone under its loop index. Each slot shows the holeImageIds image, but its size comes
     * from the pieceIconIds bitmap, so it matches the image that onPieceDropped later places
     * there. With inJustDecodeBounds set, decodeResource fills only outWidth and outHeight and
     * allocates no pixels. The pickup radius is 9% of the short screen side, so a 1080 px short
     * side gives (int) 97.2 = 97 px.
     */
    private void addCornerPieces()
    {
        holeViews = new ArrayList<>();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        int proximity = (int) (GameUtils.screenShortSide * 0.09f);
        Resources res = getResources();
        int idx = 0;
        for (int resId : pieceIconIds)
        {
            int backId = holeImageIds[idx];
            ImageView iv = new ImageView(getContext());
            GameUtils.applyBackground(iv, GameUtils.loadScaledDrawable(res, backId));
            BitmapFactory.decodeResource(getResources(), resId, opts);
            int height = opts.outHeight;
            int width = opts.outWidth;
            int w = GameUtils.toScaledWidth(width);
            int h = GameUtils.toScaledHeight(height);
            Point pos = holePositions[idx];
            int xOffset = GameUtils.toWidthPx(pos.x);
            int yOffset = GameUtils.toHeightPx(pos.y);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h, Gravity.TOP | Gravity.START);
            params.setMargins(xOffset, yOffset, 0, 0);
            iv.setLayoutParams(params);
            dragLayer.addView(iv);
            holeViews.add(iv);
            // The target rectangle is in drag-layer pixels and matches the view's margins and
            // size; onPieceDropped reuses these bounds to position the placed image.
            Rect area = new Rect(xOffset, yOffset, xOffset + w, yOffset + h);
            Product2 target = new Product2(this, idx, area, proximity);
            dragController.addTarget(target);
            idx++;
        }
    }

    /**
     * Builds the completion image, whose drawable comes from backButtonResId
     * (spec.getBackButtonRes()). Its width is 231 design units scaled to the screen, and its
     * height comes from GameUtils.scaledHeight using that width and the drawable. It starts fully
     * transparent. It is registered with the touch controller with false, and only the end of
     * showCompleteImage's animation calls setViewEnabled(..., true) on it; a tap then plays the
     * click and returns to the menu.
     */
    private ImageView createCompleteImage()
    {
        completeImageView = new ImageView(getContext());
        GameUtils.applyBackground(completeImageView, GameUtils.loadScaledDrawable(getResources(), backButtonResId));
        int w = GameUtils.toScaledWidth(231);
        int h = GameUtils.scaledHeight(getResources(), w, backButtonResId);
        int xOffset = GameUtils.toWidthPx(completeImagePosition.x);
        int yOffset = GameUtils.toHeightPx(completeImagePosition.y);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h, Gravity.TOP | Gravity.START);
        params.setMargins(xOffset, yOffset, 0, 0);
        completeImageView.setLayoutParams(params);
        completeImageView.setOnTouchListener(new TouchHighlightListener(false) {
            @Override
            public void onTap()
            {
                GameUtils.playSound(soundPool, soundIds.get(R.raw.buttonclick));
                goToMenu();
            }
        });
        touchController.addTouchableView(completeImageView, false);
        dragLayer.addView(completeImageView);
        completeImageView.setAlpha(0f);
        return completeImageView;
    }

    /**
     * Creates one draggable DragPiece per entry in pieceResIds, placed at pieceStartPositions[idx]
     * and laid out at pieceSizes[idx]. setScale gets the ratio of the bitmap's natural scaled size
     * to that layout size. For example, a natural width of 200 px laid out at 100 px gives an x
     * scale of 2.0. The index passed to DragPiece is the same one onPieceDropped uses to look up
     * pieceItems, so pieces and slots must share ordering.
     */
    private void createPieces()
    {
        pieceItems = new ArrayList<>();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        Resources res = getResources();
        int idx = 0;
        for (int resId : pieceResIds)
        {
            ImageView iv = new ImageView(getContext());
            GameUtils.applyBackground(iv, GameUtils.loadScaledDrawable(res, resId));
            BitmapFactory.decodeResource(res, resId, opts);
            int w = GameUtils.toScaledWidth(opts.outWidth);
            int h = GameUtils.toScaledHeight(opts.outHeight);
            Point size = pieceSizes[idx];
            int scaledW = GameUtils.toScaledWidth(size.x);
            int scaledH = GameUtils.toScaledHeight(size.y);
            Point startPos = pieceStartPositions[idx];
            int startX = GameUtils.toWidthPx(startPos.x);
            int startY = GameUtils.toHeightPx(startPos.y);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(scaledW, scaledH, Gravity.TOP | Gravity.START);
            params.setMargins(startX, startY, 0, 0);
            iv.setLayoutParams(params);
            dragLayer.addView(iv);
            DragPiece piece = new DragPiece(iv, this, idx);
            piece.setScale((float)w / scaledW, (float)h / scaledH);
            dragController.addPiece(piece);
            pieceItems.add(piece);
            idx++;
        }
    }

    /**
     * Places three views at the top-end corner, all sized and offset as fractions of the screen
     * sides. The back button is inserted at child index 0, so it draws beneath every other child
     * of the drag layer. The menu button is 7.5% of the short side tall, and its width follows its
     * drawable. A transparent color filter is set first so that the press handler can later darken
     * the same Drawable.
     */
    private void createButtons()
    {
        Resources res = getResources();

        double backBtnH = GameUtils.screenLongSide * 0.08;
        double backBtnV = GameUtils.screenShortSide * 0.108;
        backButtonView = new ImageView(getContext());
        Drawable bgDrawable = GameUtils.loadScaledDrawable(res, R.drawable.w_puzzle_backbutton_bg);
        GameUtils.applyBackground(backButtonView, bgDrawable);
        FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams((int) backBtnH, (int) backBtnV,
                Gravity.TOP | Gravity.END);
        backParams.setMargins(0, (int)(GameUtils.screenShortSide * 0.054), (int)(GameUtils.screenLongSide * 0.03), 0);
        backButtonView.setLayoutParams(backParams);

        double menuH = GameUtils.screenShortSide * 0.075;
        menuButtonView = new ImageView(getContext());
        Drawable menuBg = GameUtils.loadScaledDrawable(res, smallBackButtonResId);
        GameUtils.applyBackground(menuButtonView, menuBg);
        int menuW = GameUtils.scaledWidth(getResources(), (int)menuH, smallBackButtonResId);
        FrameLayout.LayoutParams menuParams = new FrameLayout.LayoutParams(menuW, (int)menuH,
                Gravity.TOP | Gravity.END);
        menuParams.setMargins(0, (int)(GameUtils.screenShortSide * 0.0697), (int)(GameUtils.screenLongSide * 0.0394), 0);
        menuButtonView.setLayoutParams(menuParams);
        menuButtonView.getBackground().setColorFilter(0x00000000, PorterDuff.Mode.SRC_ATOP);

        // The invisible hit area is larger than the menu button (12% by 16% of the screen sides)
        // and sits over it to take the touches. On a 1920x1080 screen it is 230 by 172 px.
        double hitW = GameUtils.screenLongSide * 0.12;
        double hitH = GameUtils.screenShortSide * 0.16;
        menuHitArea = new ImageView(getContext());
        menuHitArea.setAlpha(0f);
        FrameLayout.LayoutParams hitParams = new FrameLayout.LayoutParams((int) hitW, (int) hitH, Gravity.TOP | Gravity.END);
        hitParams.setMargins(0, (int)(GameUtils.screenShortSide * 0.04), (int)(GameUtils.screenLongSide * 0.02), 0);
        menuHitArea.setLayoutParams(hitParams);
        menuHitArea.setOnTouchListener(new PressHoldListener() {
            @Override
            public void onTap()
            {
                // Tints the menu button with a translucent black layer as press feedback before
                // leaving the screen.
                menuButtonView.getBackground().setColorFilter(0x99000000, PorterDuff.Mode.SRC_ATOP);
                GameUtils.playSound(soundPool, soundIds.get(R.raw.buttonclick));
                goToMenu();
            }
        });
        dragLayer.addView(backButtonView, 0);
        dragLayer.addView(menuButtonView);
        dragLayer.addView(menuHitArea);
        touchController.addTouchableView(menuHitArea, true);
    }

    private void stopCurrentPuzzle()
    {
        if (rewardStage != null)
        {
            rewardStage.release();
            rewardStage = null;
        }
    }

    /**
     * Posts to the handler so the animation starts from the handler's thread after the current
     * work finishes. The keyframes 0,0,1 keep the completion image invisible for the first half of
     * the 1000 ms run and fade it in during the second half, while both buttons fade out over the
     * same span. Only when the animation ends is the image raised to the front and enabled for
     * touch, so it cannot be tapped while it is still fading in.
     */
    private void showCompleteImage()
    {
        handler.post(new Runnable() {
            @Override
            public void run()
            {
                if (!isDestroyed())
                {
                    AnimatorSet set = new AnimatorSet();
                    set.play(ObjectAnimator.ofFloat(completeImageView, "alpha", 0f, 0f, 1f))
                            .with(ObjectAnimator.ofFloat(backButtonView, "alpha", 1f, 1f, 0f))
                            .with(ObjectAnimator.ofFloat(menuButtonView, "alpha", 1f, 1f, 0f));


                    set.setDuration(1000);
                    set.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            if (!isDestroyed())
                            {
                                super.onAnimationEnd(animation);
                                completeImageView.bringToFront();
                                completeImageView.invalidate();
                                touchController.setViewEnabled(completeImageView, true);
                            }
                        }
                    });
                    set.start();
                }
            }
        });
    }

    /**
     * Maps a GameEvent onto the game loop and returns true when one was applied, or false when
     * gameLoop is null. Synchronized so that lifecycle callbacks issuing commands do not
     * interleave. UNPAUSE is ignored while the focus tracker reports paused, but START resumes or
     * starts regardless. STOP_AND_FULL_RELEASE nulls the overlay, so every later command returns
     * false.
     */
    private synchronized boolean sendMusicCommand(GameLoopThread.Command command)
    {
        if (gameLoop != null)
        {
            switch (command)
            {
                case PAUSE:
                    gameLoop.requestPause();
                    return true;
                case UNPAUSE:
                    if (!focusTracker.isPaused())
                    {
                        if (!gameLoop.isAlive())
                            gameLoop.start();
                        else
                            gameLoop.wakeIfPaused();
                    }
                    return true;
                case START:
                    if (!gameLoop.isAlive())
                        gameLoop.start();
                    else
                        gameLoop.wakeIfPaused();
                    return true;
                case STOP_AND_SOFT_RELEASE:
                    gameLoop.finish();
                    return true;
                case STOP_AND_FULL_RELEASE:
                    gameLoop.shutdown();
                    gameLoop = null;
                    return true;
            }
        }
        return false;
    }

    /**
     * Chooses the RewardStage that finishPuzzle will start, by puzzle type; several types share a
     * class, and any type not listed falls to RewardFallController. The result is stored in
     * rewardStage.
     */
    private void createPuzzleLayout()
    {
        FrameLayout container = new FrameLayout(getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(0, 0, 0, 0);
        container.setLayoutParams(layoutParams);
        RewardStage next;
        switch (level)
        {
            case PUZZLE_3:
                next = new RewardScene2(container);
                break;
            case PUZZLE_11:
                next = new RewardScene(container);
                break;
            case PUZZLE_6:
                next = new BubbleScene(container);
                break;
            case PUZZLE_2:
                next = new BalloonRewardLayer(container);
                break;
            case PUZZLE_4:
            case PUZZLE_10:
                next = new RewardSequence2(container);
                break;
            case PUZZLE_5:
                next = new BalloonRewardStage(container);
                break;
            case PUZZLE_1:
                next = new RewardSequence(container, false);
                break;
            case PUZZLE_14:
                next = new RewardSequence(container, false);
                break;
            case PUZZLE_15:
                next = new BubbleScene(container);
                break;
            case PUZZLE_12:
                next = new RewardScene2(container);
                break;
            case PUZZLE_18:
                next = new RewardScene2(container);
                break;
            case PUZZLE_9:
                next = new RewardFallController(container);
                break;
            case PUZZLE_13:
                next = new BalloonRewardLayer(container);
                break;
            case PUZZLE_16:
                next = new BalloonRewardStage(container);
                break;
            case PUZZLE_17:
                next = new BalloonLevel(container);
                break;
            case PUZZLE_7:
                next = new BalloonLevel(container);
                break;
            case PUZZLE_19:
                next = new RewardFallController(container);
                break;
            case PUZZLE_8:
                next = new RewardSequence(container, true);
                break;
            default:
                next = new RewardFallController(container);
                break;
        }
        rewardStage = next;
    }

    /**
     * Resolves the type with this precedence: an already set field, then the name saved under
     * "puzzleTypeAsString" by onSaveInstanceState, then PUZZLE_1 when there is no bundle or no
     * saved name.
     */
    private WholePieceLevel resolveLevel(Bundle args)
    {
        if (level != null)
            return level;
        if (args != null)
        {
            String typeName = args.getString("puzzleTypeAsString");
            if (typeName != null)
            {
                WholePieceLevel parsed = WholePieceLevel.valueOf(typeName);
                if (parsed != null)
                    return parsed;
            }
        }
        return WholePieceLevel.PUZZLE_1;
    }

    /**
     * Does nothing when getParentActivity() returns null.
     */
    private void goToMenu()
    {
        ParentActivity host = getParentActivity();
        if (host != null)
            host.showScreen(ScreenType.WholePieceSwiper, 0);
    }

    /**
     * Collects the click sound and every slot clip into a set so that repeated ids load once, and
     * sizes the pool to the distinct count. For example, clips A, A, B and C plus the click give
     * four loads.
     */
    private void loadSounds()
    {
        Set<Integer> idSet = new HashSet<>();
        idSet.add(R.raw.buttonclick);
        for (int clip : soundClips)
            idSet.add(clip);
        soundIds = new SparseIntArray();
        soundPool = GameUtils.createSoundPool(idSet.size());
        for (int id : idSet)
            soundIds.put(id, soundPool.load(getContext(), id, 1));
    }

    private void setBackground(PuzzleSpec spec)
    {
        Drawable bg = GameUtils.loadScaledDrawable(getResources(), spec.getBackgroundRes());
        GameUtils.applyBackground(dragLayer, bg);
    }

    /**
     * Enables or disables touch on every placed piece image registered in movableViews.
     */
    private void setPiecesDraggable(boolean state)
    {
        for (View v : movableViews)
        {
            touchController.setViewEnabled(v, state);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Order matters below: the spec arrays must be read and sounds loaded before the builders
        // run, because touch listeners look up soundIds. The touch and drag controllers must also
        // exist before createCompleteImage, createButtons, addCornerPieces and createPieces
        // register views with them.
        rootView = inflater.inflate(R.layout.activity_whole_puzzle, container, false);
        rootLayout = rootView.findViewById(R.id.containerSuper);
        dragLayer = rootView.findViewById(R.id.container);
        SharedMusicPlayer.stop(getContext().getApplicationContext());
        focusTracker = new FocusStateTracker(this);
        // Reads the saved bundle, so after recreation the fragment restores the same puzzle type.
        level = resolveLevel(savedInstanceState);
        PuzzleSpec spec = level.createPuzzle();
        pieceResIds = spec.getPieceImages();
        pieceStartPositions = spec.getPieceStartPoints();
        holeImageIds = spec.getHoleImages();
        holePositions = spec.getHolePoints();
        pieceIconIds = spec.getPieceIcons();
        soundClips = spec.getSoundClips();
        pieceCount = pieceResIds.length;
        placedCount = 0;
        backButtonResId = spec.getBackButtonRes();
        completeImagePosition = spec.getDefaultPosition();
        smallBackButtonResId = spec.getSmallBackButtonRes();
        menuPosition = spec.getMenuPosition();
        pieceSizes = spec.getPieceSizes();
        movableViews = new ArrayList<>();
        setBackground(spec);
        loadSounds();
        touchController = new GlobalTouchController.ViewListTouchController();
        dragController = new DragController(getContext());
        dragLayer.setDragController(dragController);
        dragLayer.setNonDragController(touchController);
        createCompleteImage();
        createButtons();
        addCornerPieces();
        createPieces();
        gameLoop = new GameLoopThread(this);
        createPuzzleLayout();
        return rootView;
    }

    @Override
    public void onLoopFinished(GameLoopThread loop)
    {
    }

    @Override
    public void onPuzzleSelected(DragPiece item)
    {
    }

    /**
     * Runs when a piece is dropped on its slot; dropTarget.viewId indexes all the parallel arrays
     * and pieceItems. The slot view is hidden and replaced by a new image of
     * pieceIconIds[dropTarget.viewId] at the target's bounds. That image replays its clip on a tap,
     * and it is added to movableViews so finishPuzzle can lock it.
     */
    @Override
    public void onPieceDropped(Product2 dropTarget)
    {
        placedCount++;
        final int soundId = soundClips[dropTarget.viewId];
        View slotView = holeViews.get(dropTarget.viewId);
        slotView.setVisibility(View.GONE);
        ImageView pieceView = new ImageView(getContext());
        GameUtils.applyBackground(pieceView, GameUtils.loadScaledDrawable(getResources(), pieceIconIds[dropTarget.viewId]));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dropTarget.bounds.width(), dropTarget.bounds.height(), Gravity.TOP | Gravity.START);
        params.setMargins(dropTarget.bounds.left, dropTarget.bounds.top, 0, 0);
        pieceView.setLayoutParams(params);
        dragLayer.addView(pieceView);
        if (pieceViews == null)
            pieceViews = new ArrayList<>();
        pieceViews.add(pieceView);
        pieceView.setOnTouchListener(new PressHoldListener()
        {
            @Override
            public void onTap()
            {
                if (!isDestroyed())
                    GameUtils.playSound(soundPool, soundIds.get(soundId));
            }
        });
        touchController.addTouchableView(pieceView, true);
        movableViews.add(pieceView);
        dragController.removeDropTarget(dropTarget);
        dragController.removeDragPiece(pieceItems.get(dropTarget.viewId));
        // On the last piece, the menu hit area is disabled and the clip is played through a
        // MediaPlayer instead of the SoundPool. The MediaPlayer's completion callback delays
        // finishPuzzle until the sound ends and then releases the player. Every earlier piece just
        // plays its clip from the pool.
        if (placedCount == pieceCount)
        {
            touchController.setViewEnabled(menuHitArea, false);
            MediaPlayer mp = MediaPlayer.create(getContext(), soundId);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp)
                {
                    if (!isDestroyed())
                        finishPuzzle();
                    mp.reset();
                    mp.release();
                }
            });
            mp.start();
        }
        else
            GameUtils.playSound(soundPool, soundIds.get(soundId));
    }

    @Override
    public void onLoopAdvanced(GameLoopThread loop)
    {

    }

    /**
     * Locks the placed pieces and starts the reward stage chosen in createPuzzleLayout;
     * rewardStage must still be set, which holds between onCreateView and onDestroyView.
     */
    protected void finishPuzzle()
    {
        setPiecesDraggable(false);
        rewardStage.start();
    }

    @Override
    public void onLoopPausedOrResumed(GameLoopThread loop)
    {
    }

    /**
     * Stops the game loop and the reward stage first, then recycles the drawables of every view this
     * fragment created and drops its references. The null checks make each block skip its part
     * when that view or list was never created.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        sendMusicCommand(GameLoopThread.Command.STOP_AND_FULL_RELEASE);
        stopCurrentPuzzle();
        if (holeViews != null)
        {
            for (View view : holeViews)
                GameUtils.recycleBackground(view);
            holeViews.clear();
            holeViews = null;
        }
        if (soundPool != null)
        {
            soundPool.release();
            soundPool = null;
        }
        if (menuButtonView != null)
        {
            GameUtils.recycleBackground(menuButtonView);
            menuButtonView = null;
        }
        if (backButtonView != null)
        {
            GameUtils.recycleBackground(backButtonView);
            backButtonView = null;
        }
        if (completeImageView != null)
        {
            GameUtils.recycleBackground(completeImageView);
            completeImageView = null;
        }
        if (movableViews != null)
        {
            movableViews.clear();
            movableViews = null;
        }
        if (pieceItems != null)
        {
            for (DragPiece p : pieceItems)
            {
                View vRef = p.getViewReference().get();
                if (vRef != null)
                    GameUtils.recycleBackground(vRef);
            }
            pieceItems.clear();
            pieceItems = null;
        }
        if (pieceViews != null)
        {
            for (ImageView v : pieceViews)
                GameUtils.recycleBackground(v);
            pieceViews.clear();
            pieceViews = null;
        }
        if (dragLayer != null)
        {
            GameUtils.recycleBackground(dragLayer);
            dragLayer = null;
        }
        menuHitArea = null;
        dragController.release();
        dragController = null;
        handler = null;
        focusTracker = null;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        focusTracker.transition(FocusStateTracker.FocusState.pause);
        // The isDestroyed() result decides whether the game loop is soft-released or only paused.
        sendMusicCommand(isDestroyed()? GameLoopThread.Command.STOP_AND_SOFT_RELEASE:GameLoopThread.Command.PAUSE);
    }

    @Override
    public View getContentView()
    {
        return dragLayer;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Only updates the focus tracker here; sendMusicCommand is not called from this method.
        focusTracker.transition(FocusStateTracker.FocusState.onresume_running);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Writes the key that resolveLevel reads on recreation.
        outState.putString("puzzleTypeAsString", level.name());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPuzzleDeselected(final DragPiece selection)
    {
        // The piece's view is reached through a reference that may already be cleared, so the
        // scale is restored only when the view still exists.
        final View piece = (View) selection.getViewReference().get();

        if(piece != null)
        {
            piece.setScaleX(selection.getScaleX());
            piece.setScaleY(selection.getScaleY());
        }

    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus)
    {

        // focusTracker must be assigned before the first focus change arrives.
        if(hasFocus)
            focusTracker.transition(FocusStateTracker.FocusState.onWindowFocusChangedFocused);
        else
            focusTracker.transition(FocusStateTracker.FocusState.onWindowFocusChangedNotFocused);
    }

    @Override
    public void onTick(final GameLoopThread loop)
    {
    }

    @Override
    public void onRunning()
    {
        sendMusicCommand(GameLoopThread.Command.START);
    }

    public void setLevel(final WholePieceLevel level)
    {
        // Null falls back to PUZZLE_2, so later code can read level without a null check.
        this.level = level == null ? WholePieceLevel.PUZZLE_2 : level;
    }

    /**
     * Hit-tests touch-downs against the active balloons. The array is held weakly, so the listener
     * does not keep the balloons alive after RewardScene.release() drops its own reference.
     */
    private class BalloonTouchListener implements View.OnTouchListener
    {

        private WeakReference<AnimatedImageView[]> balloonsRef;

        public BalloonTouchListener(final AnimatedImageView[] balloons)
        {
            balloonsRef = new WeakReference<AnimatedImageView[]>(balloons);
        }

        @Override
        public boolean onTouch(final View view, final MotionEvent event)
        {

            boolean result = false;

            // The masked action drops the pointer index bits, so a second finger's down event
            // compares equal to ACTION_POINTER_DOWN.
            final int action = event.getActionMasked();

            if ((balloonsRef != null) && (action == MotionEvent.ACTION_DOWN) || (action == MotionEvent.ACTION_POINTER_DOWN))
            {

                final AnimatedImageView[] balloons = balloonsRef.get();

                if (balloons != null)
                {

                    // Uses the index of the pointer that just went down, so a second finger is
                    // tested at its own position rather than the first finger's.
                    final int pointerIdx = event.getActionIndex();

                    final int touchX = (int) event.getX(pointerIdx);
                    final int touchY = (int) event.getY(pointerIdx);

                    // One Rect is reused for every balloon, which avoids an allocation per balloon
                    // per touch.
                    final Rect balloonBounds = new Rect();
                    int balloonX, balloonY;

                    // Array order decides overlaps: the first active balloon containing the point
                    // is popped and the loop stops, so a touch over both index 0 and index 2 pops
                    // only index 0.
                    for (final AnimatedImageView balloon : balloons)
                    {

                        if (balloon.isActive())
                        {

                            // getX/getY include translation and are in the parent's coordinates;
                            // they line up with the touch coordinates because the touch layer
                            // fills the same container the balloons sit in.
                            balloonX = (int) balloon.getX();
                            balloonY = (int) balloon.getY();

                            balloonBounds.set(balloonX, balloonY, (balloonX + balloon.getWidth()), (balloonY + balloon.getHeight()));

                            if (balloonBounds.contains(touchX, touchY))
                            {
                                balloon.notifyBounds(balloonBounds);
                                // Only a hit consumes the event; a miss returns false so other
                                // handlers still see it.
                                result = true;
                                break;
                            }

                        }

                    }

                }

            }

            return result;

        }

    }

    /*
     * Hosts a puzzle level and, once it is complete, builds and runs a balloon reward scene on top of
     * the fragment's root layout. Window focus changes are forwarded to a focus state tracker, and
     * deselected drag pieces get their stored scale back. The nested RewardScene builds all its views,
     * sounds and timers in its constructor, attaches them in start() and drops them in release(). It
     * shares rootLayout, gameLoop, touchController and handler with the outer fragment. A single touch
     * layer hit-tests taps against the balloons, and each popped balloon reports back through its
     * bounds listener.
     */

    // Reward shown when the puzzle is complete: a fading backdrop, balloons that pop when touched or when
    // they leave the screen, sounds and music.
    private class RewardScene extends RewardStage implements GameListener, ToggleListener
    {

        private FrameLayout container;

        private ImageView touchLayer;
        private final BalloonTouchListener touchListener;

        /**
         * Full-screen dim layer, faded in by addBackdrop and out by fadeTimer.
         */
        private GameImageView backdrop;
        private AnimatedImageView[] balloons;
        private final FrameCounter startTimer;
        private FrameCounter fadeTimer;

        private SoundPool soundPool;
        /**
         * Keys are raw resource ids; values are the ids SoundPool returned for them.
         */
        private SparseIntArray soundIds;

        private MediaPlayer music;
        /**
         * Set when the start timer begins the music and cleared by the completion listener, so
         * pause and resume leave a finished or never-started track alone.
         */
        private AtomicBoolean musicPlaying;

        @Override
        public void onAnimationEvent(final PlaybackCallback owner, final int count, final GameImageView.AnimationEventType event)
        {
            if(!isDestroyed())
            {

                // The first fade ends at alpha 0.7 and is ignored; only the fadeTimer fade ends at
                // 0, and that is when the puzzle pieces become draggable again.
                if((backdrop != null) && (owner == backdrop) && (event == GameImageView.AnimationEventType.ALPHA) &&
                    (backdrop.getAlpha() == 0.0f))
                {
                    setPiecesDraggable(true);
                }

            }
        }

        @Override
        public void onStopped(PlaybackCallback owner)
        {
        }

        @Override
        public void onResume(PlaybackCallback owner)
        {
            // autoResume and autoPause act on every stream in the pool at once.
            soundPool.autoResume();
            if (musicPlaying.get())
            {
                music.start();
            }
        }

        @Override
        public void onPause(PlaybackCallback owner)
        {
            soundPool.autoPause();
            if (musicPlaying.get())
            {
                music.pause();
            }
        }

        @Override
        public void onFrameChanged(PlaybackCallback owner)
        {

            // Every balloon registers this scene as its lifecycle listener, so only the first
            // balloon (the turquoise one) cancels the timers, which avoids cancelling them eight
            // times.
            if (owner == balloons[0])
            {
                fadeTimer.tick();
                startTimer.tick();
            }

        }

        @Override
        public void onPieceEvent(PlaybackCallback owner)
        {
        }

        @Override
        public void onDestroy(PlaybackCallback owner)
        {
            // Balloons and bursts all report here, so this can run more than once; nulling the
            // fields turns later calls into no-ops.
            if (soundPool != null)
            {
                soundPool.release();
                soundPool = null;
            }

            if (music != null)
            {
                music.reset();
                music.release();
                music = null;
            }

        }

        public RewardScene(final FrameLayout container)
        {
            // Runs first so music and musicPlaying exist before any timer or pause callback can
            // touch them.
            initMusic();
            this.container = container;

            touchLayer = new ImageView(getContext());

            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

            // Removing the background makes the layer invisible while it still catches touches
            // across the whole container.
            touchLayer.setBackgroundResource(0);

            touchLayer.setLayoutParams(params);

            // Balloons must exist before the listener is created, because the listener captures
            // the array itself.
            createBalloons();

            touchListener = new BalloonTouchListener(balloons);

            touchLayer.setOnTouchListener(touchListener);

            loadSounds(R.raw.bubble_pop_3,
                R.raw.rewardfall_falling_fear_moan_real,
                R.raw.rewardfall_chipmunk_laughing_at_2,
                R.raw.rewardfall_joke_funny_laughter_real,
                R.raw.rewardfall_fear_male_voices_1,
                R.raw.reward_jippie);

            (fadeTimer = new FrameCounter()
            {
                @Override
                public void onThreshold()
                {
                    if (isDestroyed() || backdrop == null)
                    {
                        return;
                    }

                    final PuzzleState model = backdrop.getCurrentModelInUse();

                    model.setAlphaAnimating(false);
                    model.reset();

                    model.setAlphaRange(0.7f, 0.0f);
                    model.setAlphaDuration(1000);
                    model.setAlphaAnimating(true);
                    showCompleteImage();
                }

            }).setThreshold(9500);

            // Fires 1.3 s after start(), starts the music and sets every balloon moving and
            // animating. Each alpha change is posted to the fragment's handler, so the view update
            // runs on that handler's thread.
            startTimer = new FrameCounter()
            {

                @Override
                public void onThreshold()
                {

                    if (isDestroyed() || (balloons == null))
                    {
                        return;
                    }

                    music.start();
                    musicPlaying.set(true);

                    for (final AnimatedImageView balloon : balloons)
                    {
                        final PuzzleState model = balloon.getCurrentModelInUse();

                        model.setMoving(true);
                        model.setPlaying(true);

                        WholePiecePuzzleFragment.this.handler.post(new Runnable()
                        {

                            @Override
                            public void run()
                            {

                                if (!isDestroyed())
                                {
                                    balloon.setAlpha(1.0f);
                                }

                            }

                        });

                    }

                }

            };
            startTimer.setThreshold(1300);

        }

        // The single balloon creation method
        private AnimatedImageView createBalloon(final int imgWidth, final int imgHeight, final int x, final int y, final int[] drawables, final int[] sequence, final int frameDelay,
                                                final float maxSpeed, final SwayPattern sway, final BubbleBase bubble)
        {

            // The width is scaled from the design width, and the height is derived from it to keep
            // the image's width-to-height ratio.
            final int width = GameUtils.toScaledHeight(imgWidth);
            final int height = GameUtils.scaleValue(width, imgWidth, imgHeight);

            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(height, width, Gravity.TOP | Gravity.START);
            final AnimatedImageView balloon = new AnimatedImageView(getContext(), 0);

            balloon.setLayoutParams(params);
            // x and y are design coordinates converted to pixels along the width and height axes.
            balloon.setX(GameUtils.toWidthPx(x));
            balloon.setY(GameUtils.toHeightPx(y));

            final PuzzleState model = new PuzzleState();

            model.setLooping(true);
            model.setFrames(drawables);
            model.setFrameSequence(sequence);
            // The balloon stays still and unanimated until the start timer switches it on; state
            // 100 is the state SwayPattern starts swinging from.
            model.setPlaying(false);
            model.setMoving(false);
            model.setFrameDelayFromCount(frameDelay);
            model.setStartFrame(0);
            // The model is given maxSpeed with a direction value of 90.0.
            model.setVelocity(maxSpeed, 90.0);
            model.state.set(100);

            balloon.setModels(model);
            balloon.setAnimationListener(this);
            // The exit offset is the negative scaled width.
            balloon.setMaxY(-width);
            balloon.setSwayPattern(sway);
            balloon.setToggleListener(this);
            balloon.setBurst(bubble);

            balloon.setBoundsListener(new ViewBoundsListener()
            {
                @Override
                public void onBoundsComputed(final View view, final Rect bounds)
                {
                    // Popping a plain balloon stops it, marks it inactive so later touches skip
                    // it, sets state 101 and hides it. Its burst view is then shown at the same
                    // bounds, with the pop sound.
                    if(!isDestroyed())
                    {

                        final PuzzleState model = balloon.getCurrentModelInUse();
                        model.setMoving(false);
                        balloon.setActive(false);

                        model.state.set(101);

                        final BubbleBase burst = balloon.getBurst();
                        balloon.setAlpha(0);

                        if (burst != null)
                        {
                            burst.positionAt(bounds);
                            GameUtils.playSound(soundPool, soundIds.get(R.raw.bubble_pop_3));
                        }

                    }

                }
            });

            bubble.setToggleListener(this);

            // The burst is added after the balloon, so it draws above it.
            container.addView(balloon);
            container.addView(bubble);

            return balloon;

        }

        // Creates a balloon that plays a further animation and runs a callback when popped
        private AnimatedImageView createRewardBalloon(final int imgWidth, final int imgHeight, final int x, final int y, final int[] drawables, final int[] sequence, final int startAnim,
                                                      final int frameDelay, final float maxSpeed, final SwayPattern sway, final BubbleBase bubble, final int[] loopFrames, final int startIndex, final PopCallback callback)
        {

            // Same setup as createBalloon, except for the view type 1, a chosen starting frame, a
            // travel limit and loop frames.
            final int width = GameUtils.toScaledHeight(imgWidth);
            final int height = GameUtils.scaleValue(width, imgWidth, imgHeight);

            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(height, width, Gravity.TOP | Gravity.START);
            final AnimatedImageView balloon = new AnimatedImageView(getContext(), 1);

            balloon.setLayoutParams(params);
            balloon.setX(GameUtils.toWidthPx(x));
            balloon.setY(GameUtils.toHeightPx(y));

            final PuzzleState model = new PuzzleState();

            model.setLooping(true);
            model.setFrames(drawables);
            model.setFrameSequence(sequence);
            model.setPlaying(false);
            model.setMoving(false);
            model.setFrameDelayFromCount(frameDelay);
            model.setStartFrame(startAnim);
            model.setVelocity(maxSpeed, 90.0);
            model.state.set(100);

            balloon.setModels(model);
            balloon.setAnimationListener(this);
            balloon.setMaxY(-width);

            balloon.setMinY(GameUtils.screenShortSide);
            balloon.setFrameIndexes(loopFrames);
            balloon.setStartFrame(startIndex);
            balloon.setSwayPattern(sway);
            balloon.setToggleListener(this);
            balloon.setBurst(bubble);

            balloon.setBoundsListener(new ViewBoundsListener()
            {
                @Override
                public void onBoundsComputed(final View view, final Rect bounds)
                {
                    if(!isDestroyed())
                    {
                        // Unlike a plain balloon, this one stays visible. It stops moving, calls
                        // launch() and then runs the callback, which plays its own sound after the
                        // pop.
                        balloon.setActive(false);

                        final PuzzleState model = balloon.getCurrentModelInUse();

                        model.setPlaying(false);
                        model.setMoving(false);

                        balloon.startReturn();

                        final BubbleBase burst = balloon.getBurst();

                        if (burst != null)
                        {
                            burst.positionAt(bounds);
                            GameUtils.playSound(soundPool, soundIds.get(R.raw.bubble_pop_3));
                        }

                        if (callback != null)
                        {
                            callback.onPop();
                        }

                    }

                }
            });

            bubble.setToggleListener(this);

            container.addView(balloon);
            container.addView(bubble);

            return balloon;

        }

        /**
         * The completion listener refers to musicPlaying before it is assigned, which holds only
         * because completion cannot happen before the start timer plays the track.
         */
        private void initMusic()
        {

            music = MediaPlayer.create(getContext(), R.raw.music_success_newsong);

            music.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(final MediaPlayer player)
                {

                    if (!isDestroyed())
                    {
                        musicPlaying.set(false);
                    }

                }

            });

            musicPlaying = new AtomicBoolean(false);

        }

        private void loadSounds(final int... soundFiles)
        {

            // The HashSet removes repeated ids, so the pool is sized to the distinct count; the
            // six ids given here size it to 6.
            final Set<Integer> sounds = new HashSet<Integer>();

            for (final int file : soundFiles)
            {
                sounds.add(file);
            }

            soundIds = new SparseIntArray();
            soundPool = GameUtils.createSoundPool(sounds.size());

            for (final Integer id : sounds)
            {
                // Each sound is loaded with priority 1 and stored under its resource id, so play
                // calls can look it up by R.raw value.
                soundIds.put(id, soundPool.load(getContext(), id, 1));
            }

        }

        // The Joke Balloon
        private AnimatedImageView createJokeBalloon()
        {

            final int[] drawables =
                    {
                        R.drawable.reward_balloon2_00,
                        R.drawable.reward_balloon2_01,
                        R.drawable.reward_balloon2_02,
                        R.drawable.reward_balloon2_03,
                        R.drawable.reward_balloon2_04,
                        R.drawable.reward_balloon2_05,
                    };

            // The frame sequence indexes into drawables; frames 4 and 5 are used only by the loop
            // after the pop.
            final int[] sequence = {0, 1, 0, 1, 2, 1};
            final int frameDelay = 14;
            final int[] loopFrames = {4, 5, 4, 5};

            final PopCallback callback = new PopCallback()
            {
                @Override
                public void onPop()
                {
                    GameUtils.playSound(soundPool, soundIds.get(R.raw.rewardfall_joke_funny_laughter_real));
                }

            };

            final int imgWidth = 608;
            final int imgHeight = 262;
            final int startX = 549;
            final int endX = 1156;

            final int swayAngle = 11;
            final int swayPeriod = 2;
            final float maxSpeedFactor = 4.3f;

            // startX and endX are passed as the x and y positions. The SwayPattern swings 11
            // degrees either side of 90 and flips every 2 calls. The starting frame index is 3.
            return createRewardBalloon(imgWidth, imgHeight, startX, endX, drawables, sequence, 0, frameDelay,
                    maxSpeedFactor, new SwayPattern(swayAngle, swayPeriod), new BalloonAnchor(getContext(), 1), loopFrames, 3, callback);

        }

        // The Chipmunk Balloon
        private AnimatedImageView createChipmunkBalloon()
        {

            final int[] drawables =
                    {
                        R.drawable.reward_balloon1_00,
                        R.drawable.reward_balloon1_01,
                        R.drawable.reward_balloon1_02,
                        R.drawable.reward_balloon1_03,
                        R.drawable.reward_balloon1_04,
                        R.drawable.reward_balloon1_05,
                        R.drawable.reward_balloon1_06,
                    };

            final int[] sequence = {0, 1, 0, 1, 2, 1};
            final int frameDelay = 14;
            final int[] loopFrames = {6, 5, 6, 5, 4, 5};

            final PopCallback callback = new PopCallback()
            {
                @Override
                public void onPop()
                {
                    GameUtils.playSound(soundPool, soundIds.get(R.raw.rewardfall_chipmunk_laughing_at_2));
                }

            };

            final int imgWidth = 581;
            final int imgHeight = 359;
            final int startX = 417;
            final int endX = 489;

            final int halfSwayFactor = 5;
            final float maxSpeedFactor = 3.5f;

            // A sway period of 0 means this balloon gets only its first swing target.
            return createRewardBalloon(imgWidth, imgHeight, startX, endX, drawables, sequence, 0, frameDelay,
                    maxSpeedFactor, new SwayPattern(halfSwayFactor, 0), new BalloonAnchor(getContext(), 1), loopFrames, 3, callback);

        }

        // The Green Balloon
        private AnimatedImageView createGreenBalloon()
        {

            final int[] drawables =
                    {R.drawable.balloon_green_02,};

            final int[] sequence = {0,};
            final int frameDelay = 12;
            final float maxSpeedFactor = 3.5f;
            final int swayPeriod = 14;
            final int halfSwayFactor = 12;

            final int imgWidth = 240;
            final int imgHeight = 225;
            final int startX = 888;
            final int endY = 640;

            // A single drawable with sequence {0} keeps the plain balloons on one frame.
            return createBalloon(imgWidth, imgHeight, startX, endY, drawables, sequence, frameDelay,
                    maxSpeedFactor, new SwayPattern(halfSwayFactor, swayPeriod), new BalloonAnchor(getContext(), 1));

        }

        // The Light Blue Balloon
        private AnimatedImageView createLightBlueBalloonLeft()
        {

            final int[] drawables =
                    {R.drawable.balloon_lightblue_02,};

            final int[] sequence = {0,};
            final int frameDelay = 12;
            final float maxSpeedFactor = 3.7f;

            final int imgWidth = 234;
            final int imgHeight = 219;
            final int startX = 51;
            final int endY = 1023;

            final int swayPeriod = 12;
            final int halfSwayFactor = 4;

            return createBalloon(imgWidth, imgHeight, startX, endY, drawables, sequence, frameDelay,
                    maxSpeedFactor, new SwayPattern(halfSwayFactor, swayPeriod), new BalloonAnchor(getContext(), 1));

        }

        // The other Light Blue Balloon
        private AnimatedImageView createLightBlueBalloonRight()
        {

            final int[] drawables =
                    {R.drawable.balloon_lightblue_02,};

            final int[] sequence = {0,};
            final int frameDelay = 12;
            final float maxSpeedFactor = 3.7f;
            final int swayPeriod = 5;
            final int halfSwayFactor = 7;

            final int imgWidth = 213;
            final int imgHeight = 199;
            final int startX = 750;
            final int endY = 914;

            return createBalloon(imgWidth, imgHeight, startX, endY, drawables, sequence, frameDelay,
                    maxSpeedFactor, new SwayPattern(halfSwayFactor, swayPeriod), new BalloonAnchor(getContext(), 1));

        }

        // The Purple Balloon
        private AnimatedImageView createPurpleBalloonLeft()
        {

            final int[] drawables =
                    {R.drawable.balloon_purple_02,};

            final int[] sequence = {0,};
            final int frameDelay = 12;
            final float maxSpeedFactor = 3.3f;
            // A period of 0 sets a single swing target, like the chipmunk balloon.
            final int swayPeriod = 0;
            final int halfSwayFactor = 6;

            final int imgWidth = 223;
            final int imgHeight = 209;
            final int startX = 356;
            final int endY = 1089;

            return createBalloon(imgWidth, imgHeight, startX, endY, drawables, sequence, frameDelay,
                    maxSpeedFactor, new SwayPattern(halfSwayFactor, swayPeriod), new BalloonAnchor(getContext(), 1));

        }

        // The other Purple Balloon
        private AnimatedImageView createPurpleBalloonRight()
        {

            final int[] drawables =
                    {R.drawable.balloon_purple_02,};

            final int[] sequence = {0,};
            final int frameDelay = 12;
            final float maxSpeedFactor = 4.5f;
            final int swayPeriod = 9;
            final int halfSwayFactor = 12;

            final int imgWidth = 213;
            final int imgHeight = 199;
            final int startX = 880;
            final int endY = 1274;

            return createBalloon(imgWidth, imgHeight, startX, endY, drawables, sequence, frameDelay,
                    maxSpeedFactor, new SwayPattern(halfSwayFactor, swayPeriod), new BalloonAnchor(getContext(), 1));

        }

        // The Turquoise Balloon
        private AnimatedImageView createTurquoiseBalloon()
        {

            final int[] drawables =
                    {R.drawable.balloon_turquoise_02,};

            final int[] sequence = {0,};
            final int frameDelay = 12;
            final float maxSpeedFactor = 3.9f;
            final int swayPeriod = 25;
            final int halfSwayFactor = 7;

            final int imgWidth = 234;
            final int imgHeight = 219;
            final int startX = 85;
            final int endY = 663;

            return createBalloon(imgWidth, imgHeight, startX, endY, drawables, sequence, frameDelay,
                    maxSpeedFactor, new SwayPattern(halfSwayFactor, swayPeriod), new BalloonAnchor(getContext(), 1));

        }

        private void addBackdrop()
        {

            final PuzzleState model = new PuzzleState();

            model.setAlphaRange(0.0f, 0.7f);
            model.setAlphaDuration(1000);
            // Fades from 0 to 0.7 over one second after a 400 ms delay; the view starts at alpha 0
            // so it does not flash before the delay ends.
            model.setAlphaDelay(400);
            model.setAlphaAnimating(true);

            backdrop = new GameImageView(getContext());

            backdrop.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.START));
            backdrop.setModels(model);
            backdrop.setAnimationListener(this);
            backdrop.setAlpha(0.0f);

            GameUtils.applyBackground(backdrop, GameUtils.loadScaledDrawable(getResources(), R.drawable.reward_background_black));
            // Inserted at index 0, so it draws beneath the balloons, their bursts and the touch
            // layer.
            container.addView(backdrop, 0);
            GameUtils.setLayerType(View.LAYER_TYPE_HARDWARE, backdrop);

        }

        private void createBalloons()
        {
            // Array order is both the hit-test priority and what onDetached relies on: index 0
            // must stay the balloon whose detach cancels the timers.
            balloons = new AnimatedImageView[]{
                createTurquoiseBalloon(), createChipmunkBalloon(), createGreenBalloon(), createLightBlueBalloonLeft(),
                createPurpleBalloonLeft(), createLightBlueBalloonRight(), createJokeBalloon(), createPurpleBalloonRight()
            };

        }

        @Override
        public void release(){

            // Switches the hardware layer off before the reference is dropped.
            if (backdrop != null)
            {
                GameUtils.setLayerType(View.LAYER_TYPE_NONE, backdrop);
                backdrop = null;
            }

            if(soundIds != null){
                soundIds.clear();
                soundIds = null;
            }

            // The sound pool and music player are freed in onDestroyed, not here. Nulling balloons
            // leaves the touch listener's weak reference free to clear.
            fadeTimer = null;
            touchLayer = null;
            balloons = null;
            container = null;
        }

        @Override
        public void onToggled(boolean status)
        {

        }

        @Override
        public void start()
        {

            // The backdrop must be created before overlay.addCallback(backdrop) below.
            addBackdrop();
            rootLayout.addView(container);

            // Balloons and bursts were added in the constructor, so adding the touch layer last
            // puts it on top, where it receives every touch.
            container.addView(touchLayer);
            touchController.addTouchableView(touchLayer, true);
            gameLoop.addCallback(backdrop);

            for (final AnimatedImageView balloon : balloons)
            {
                // Hidden until the start timer sets alpha to 1.
                balloon.setAlpha(0.0f);
                gameLoop.addCallback(balloon);
                gameLoop.addCallback(balloon.getBurst());
            }

            // Both timers start together, so the balloons appear 1.3 s in and the backdrop fades
            // out at 9.5 s.
            fadeTimer.start();
            startTimer.start();

            // Plays at once, before the start timer begins the music.
            GameUtils.playSound(soundPool, soundIds.get(R.raw.reward_jippie));

        }

    }

    /*
     * Builds and runs a reward scene: six frame-animated balloons rise over a background that darkens,
     * with sound effects and background music. RewardFallController builds its views and loads sounds
     * in its constructor, and start() attaches them and starts two timers. At 1300 ms the music starts
     * and the balloons appear and begin to move; at 9500 ms the background fades out and
     * showCompleteImage() runs. Once the background's alpha reaches 0, pieces become draggable.
     * SwayPattern and SpinEffect steer a balloon's heading through the shared PuzzleState state
     * codes, and audio is freed separately from views through releaseAudio().
     */

	// Reward scene of rising balloons with music and sound effects.
	private class RewardFallController extends RewardStage implements ToggleListener, GameListener {
		/**
		 * Holds balloon5, balloon6, balloon2, balloon4, balloon1, balloon3 in that order. Index 0
		 * is the one onSequenceEnd watches.
		 */
		private AnimatedImageView[] balloons;
		private SoundPool balloonSounds;
		/**
		 * Maps each raw resource id to the sound id SoundPool returned for it; lookups in the pop
		 * callbacks go through this map.
		 */
		private SparseIntArray toneEntries;
		private MediaPlayer bgm;
		/**
		 * True only between the delayed music start and playback completion. Pause and resume read
		 * it so a finished track is not restarted.
		 */
		private AtomicBoolean bgmActive;
		private GameImageView root;
		private FrameLayout balloonClip;
		private ImageView balloonsContainer;
		private final BalloonTouchListener balloonListener;
		private FrameCounter rewardTimer;
		private final FrameCounter langTimer;

		public RewardFallController(FrameLayout balloonClip) {
			super();
			// The music player must exist first, because langTimer and the pause and resume
			// handlers use bgm and bgmActive.
			createMusicPlayer();
			this.balloonClip = balloonClip;
			balloonsContainer = new ImageView(getActivity());
			// Both sizes are -1, which is MATCH_PARENT, so this empty view covers the whole clip.
			// start() adds it last, so it sits above the balloons and receives their touches for
			// BalloonTouchListener.
			FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT);
			balloonsContainer.setBackgroundResource(0);
			balloonsContainer.setLayoutParams(fp);
			// The balloons must be created before BalloonTouchListener, which is handed the finished
			// array.
			createBalloons();
			balloonListener = new BalloonTouchListener(balloons);
			balloonsContainer.setOnTouchListener(balloonListener);
			loadSound(R.raw.bubble_pop_3, R.raw.rewardfall_happy_hero_0,
					R.raw.rewardfall_falling_fear_moan_real,
					R.raw.rewardfall_chipmunk_laughing_at_2,
					R.raw.rewardfall_joke_funny_laughter_real,
					R.raw.rewardfall_fear_male_voices_1,
					R.raw.rewardfall_happy_hero_3_real,
					R.raw.reward_jippie);

			// After 9500 ms, restarts the background model so it fades from 0.7 to 0 over 1000 ms.
			// When it reaches 0, onModelChanged enables dragging.
			rewardTimer = new FrameCounter() {
				@Override
				public void onThreshold() {
					if (isDestroyed()) {
						return;
					}

					if (root != null) {
						PuzzleState model = root.getCurrentModelInUse();
						model.setAlphaAnimating(false);
						model.reset();
						model.setAlphaRange(0.7f, 0.0f);
						model.setAlphaDuration(1000);
						model.setAlphaAnimating(true);
						showCompleteImage();
					}
				}
			};
			rewardTimer.setThreshold(9500);
			// Fires 1300 ms after start(). Balloons stay invisible and still until then, because
			// createBalloon leaves moving and frame animation off and start() sets their alpha to
			// 0.
			langTimer = new FrameCounter() {
				@Override
				public void onThreshold() {
					if (isDestroyed()) {
						return;
					}

					if (balloons != null) {
						bgm.start();
						bgmActive.set(true);

						for (final AnimatedImageView b : balloons) {
							PuzzleState model = b.getCurrentModelInUse();
							model.setMoving(true);
							model.setPlaying(true);

							WholePiecePuzzleFragment.this.handler.post(new Runnable() {
								@Override
								public void run() {
									if (!isDestroyed()) {
										b.setAlpha(1.0f);
									}
								}
							});
						}
					}
				}
			};
			langTimer.setThreshold(760 + 540);
		}

		/**
		 * Duplicate ids are collapsed through the set, so each sound loads once and the pool is
		 * sized to the distinct count. With the eight ids passed here the pool holds eight
		 * streams.
		 */
		private void loadSound(int... begin) {
			Set<Integer> soundKeys = new HashSet<Integer>();

			for (int key : begin) {
				soundKeys.add(key);
			}

			toneEntries = new SparseIntArray();
			balloonSounds = GameUtils.createSoundPool(soundKeys.size());

			for (int key : soundKeys) {
				toneEntries.put(key, balloonSounds.load(getActivity(), key, 1));
			}
		}

		private AnimatedImageView createBalloon5() {
			int[] frames = { R.drawable.reward_balloon5_00,
					R.drawable.reward_balloon5_01,
					R.drawable.reward_balloon5_02,
					R.drawable.reward_balloon5_03,
					R.drawable.reward_balloon5_04,
					R.drawable.reward_balloon5_05,
					R.drawable.reward_balloon5_06 };
			int[] frameSequence = { 0, 1, 0, 1, 2, 1 };
			int[] popFrames = { 4, 5, 4, 5, 6, 5 };

			// Arguments run height, width, x, y in design pixels, then frames, frame sequence,
			// start frame, frame rate, speed, sway, anchor, pop frames and pop frame rate. Each
			// balloon differs only in these values and its pop sound.
			return createBalloon(630, 367, 5, 495, frames, frameSequence, 0,
					15, 4f, new SwayPattern(7, 25), new BalloonAnchor(
							getActivity(), 1), popFrames, 3,
					new PopCallback() {
						@Override
						public void onPop() {
							GameUtils.playSound(
									balloonSounds,
									toneEntries
											.get(R.raw.rewardfall_fear_male_voices_1));
						}
					});
		}

		private AnimatedImageView createBalloon2() {
			int[] frames = { R.drawable.reward_balloon2_00,
					R.drawable.reward_balloon2_01,
					R.drawable.reward_balloon2_02,
					R.drawable.reward_balloon2_03,
					R.drawable.reward_balloon2_04,
					R.drawable.reward_balloon2_05 };
			int[] frameSequence = { 0, 1, 0, 1, 2, 1 };
			// This balloon has only six drawables (indices 0 to 5), so its pop sequence is shorter
			// and stays within range.
			int[] popFrames = { 4, 5, 4, 5 };

			return createBalloon(624, 268, 838, 488, frames, frameSequence,
					0, 14, 3.6f, new SwayPattern(8, 10), new BalloonAnchor(
							getActivity(), 1), popFrames, 3,
					new PopCallback() {
						@Override
						public void onPop() {
							GameUtils.playSound(
									balloonSounds,
									toneEntries
											.get(R.raw.rewardfall_joke_funny_laughter_real));
						}
					});
		}

		private AnimatedImageView createBalloon3() {
			int[] frames = { R.drawable.reward_balloon3_00,
					R.drawable.reward_balloon3_01,
					R.drawable.reward_balloon3_02,
					R.drawable.reward_balloon3_03,
					R.drawable.reward_balloon3_04,
					R.drawable.reward_balloon3_05,
					R.drawable.reward_balloon3_06 };
			int[] frameSequence = { 0, 1, 0, 1, 2, 1 };
			int[] popFrames = { 4, 5, 4, 5, 6, 5 };

			return createBalloon(603, 333, 790, 1219, frames, frameSequence,
					0, 14, 4f, new SwayPattern(9, 13), new BalloonAnchor(
							getActivity(), 1, 0, (int) (603 / 5.0f + 0.5f)),
					popFrames, 3, new PopCallback() {
						@Override
						public void onPop() {
							GameUtils.playSound(
									balloonSounds,
									toneEntries
											.get(R.raw.rewardfall_happy_hero_3_real));
						}
					});
		}

		private AnimatedImageView createBalloon4() {
			int[] frames = { R.drawable.reward_balloon4_00,
					R.drawable.reward_balloon4_01,
					R.drawable.reward_balloon4_02,
					R.drawable.reward_balloon4_03,
					R.drawable.reward_balloon4_04,
					R.drawable.reward_balloon4_05,
					R.drawable.reward_balloon4_06 };
			int[] frameSequence = { 0, 1, 0, 1, 2, 1 };
			int[] popFrames = { 4, 5, 4, 5, 6, 5 };

			return createBalloon(577, 371, 9, 1171, frames, frameSequence,
					0, 13, 3.8f, new SwayPattern(4, 12), new BalloonAnchor(
							getActivity(), 1, 0, 0), popFrames, 3,
					new PopCallback() {
						@Override
						public void onPop() {
							GameUtils.playSound(
									balloonSounds,
									toneEntries
											.get(R.raw.rewardfall_falling_fear_moan_real));
						}
					});
		}

		private AnimatedImageView createBalloon6() {
			int[] frames = { R.drawable.reward_balloon6_00,
					R.drawable.reward_balloon6_01,
					R.drawable.reward_balloon6_02,
					R.drawable.reward_balloon6_03,
					R.drawable.reward_balloon6_04,
					R.drawable.reward_balloon6_05 };
			int[] frameSequence = { 0, 1, 0, 1, 2, 1 };
			// With six drawables the pop frames are shifted down to 3, 4 and 5 so they stay within
			// this balloon's frame array.
			int[] popFrames = { 3, 4, 3, 4, 5, 4 };

			return createBalloon(614, 262, 457, 553, frames, frameSequence,
					0, 18, 3.8f, new SwayPattern(9, 27), new BalloonAnchor(
							getActivity(), 1, 0, (int) (614 / 5.0f + 0.5f)),
					popFrames, 3, new PopCallback() {
						@Override
						public void onPop() {
							GameUtils.playSound(
									balloonSounds,
									toneEntries
											.get(R.raw.rewardfall_happy_hero_0));
						}
					});
		}

		private AnimatedImageView createBalloon1() {
			int[] frames = { R.drawable.reward_balloon1_00,
					R.drawable.reward_balloon1_01,
					R.drawable.reward_balloon1_02,
					R.drawable.reward_balloon1_03,
					R.drawable.reward_balloon1_04,
					R.drawable.reward_balloon1_05,
					R.drawable.reward_balloon1_06 };
			int[] frameSequence = { 0, 1, 0, 1, 2, 1 };
			int[] popFrames = { 6, 5, 6, 5, 4, 5 };

			return createBalloon(526, 325, 400, 1233, frames, frameSequence,
					0, 14, 3.8f, new SwayPattern(4, 12), new BalloonAnchor(
							getActivity(), 1), popFrames, 3,
					new PopCallback() {
						@Override
						public void onPop() {
							GameUtils
									.playSound(balloonSounds,
											toneEntries.get(
													R.raw.rewardfall_chipmunk_laughing_at_2));
						}
					});
		}

		private void addBackgroundLayer() {
			PuzzleState model = new PuzzleState();
			// Fades the background in from 0 to 0.7 over 1000 ms after a 400 ms delay. rewardTimer
			// later fades it back out from 0.7.
			model.setAlphaRange(0f, 0.7f);
			model.setAlphaDuration(1000);
			model.setAlphaDelay(400);
			model.setAlphaAnimating(true);

			root = new GameImageView(getActivity());
			root.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
					Gravity.TOP | Gravity.START));
			root.setModels(model);
			root.setAnimationListener(this);
			root.setAlpha(0f);

			GameUtils.applyBackground(
					root,
					GameUtils.loadScaledDrawable(getResources(),
							R.drawable.reward_background_black));
			// Inserted at index 0 so the background draws beneath every balloon, anchor and the
			// touch layer already in the clip.
			balloonClip.addView(root, 0);
			GameUtils.setLayerType(View.LAYER_TYPE_HARDWARE, root);
		}

		private void createBalloons() {
			balloons = new AnimatedImageView[] { createBalloon5(),
					createBalloon6(), createBalloon2(), createBalloon4(),
					createBalloon1(), createBalloon3() };
		}

		// height and width are in design pixels; the width is scaled along with the height
		private AnimatedImageView createBalloon(int height, int width, int x, int y,
				int[] frames, int[] frameSequence, int startFrame,
				int frameRate, float speed, SwayPattern swayPattern,
				BubbleBase bubbleAnchor, int[] popFrames, int popFrameRate,
				final PopCallback popCallback) {
			int calculatedHeight = GameUtils.toScaledHeight(height);
			// Only the height is scaled to the screen; the width keeps the design aspect ratio
			// relative to it.
			int calculatedWidth = GameUtils.scaleValue(calculatedHeight, height, width);

			FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
					calculatedWidth, calculatedHeight, Gravity.TOP
							| Gravity.START);

			final AnimatedImageView pieceImageView = new AnimatedImageView(
					getActivity(), 1);

			pieceImageView.setLayoutParams(layout);
			pieceImageView.setX(GameUtils.toWidthPx(x));
			pieceImageView.setY(GameUtils.toHeightPx(y));

			PuzzleState model = new PuzzleState();

			model.setLooping(true);
			model.setFrames(frames);
			model.setFrameSequence(frameSequence);

			model.setPlaying(false);
			model.setMoving(false);
			model.setFrameDelayFromCount(frameRate);
			model.setStartFrame(startFrame);
			// Starts heading 90 in state 100, the initial state that SwayPattern turns into its
			// first swing.
			model.setVelocity(speed, 90.0);
			model.state.set(100);

			pieceImageView.setModels(model);
			pieceImageView.setAnimationListener(this);
			// A top limit of minus the balloon's own height lets it rise fully out of view before
			// it reaches the limit.
			pieceImageView.setMaxY(-calculatedHeight);
			pieceImageView.setMinY(GameUtils.screenShortSide);
			pieceImageView.setFrameIndexes(popFrames);
			pieceImageView.setStartFrame(popFrameRate);
			pieceImageView.setSwayPattern(swayPattern);
			pieceImageView.setToggleListener(this);
			pieceImageView.setBurst(bubbleAnchor);

			pieceImageView
					.setBoundsListener(new ViewBoundsListener() {
						@Override
						public void onBoundsComputed(View view, Rect rect) {
							if (isDestroyed()) {
								return;
							}
							pieceImageView.setActive(false);

							PuzzleState model = pieceImageView
									.getCurrentModelInUse();
							model.setPlaying(false);
							model.setMoving(false);
							pieceImageView.startReturn();

							BubbleBase burst = pieceImageView.getBurst();

							if (burst != null) {
								burst.positionAt(rect);
								GameUtils.playSound(
										balloonSounds,
										toneEntries
												.get(R.raw.bubble_pop_3));
							}

							if (popCallback != null) {
								popCallback.onPop();
							}
						}
					});
			bubbleAnchor.setToggleListener(this);

			balloonClip.addView(pieceImageView);
			// Added after its balloon, so the anchor draws above it inside the clip.
			balloonClip.addView(bubbleAnchor);

			return pieceImageView;
		}

		private void createMusicPlayer() {
			bgm = MediaPlayer.create(getActivity(),
					R.raw.start_song_short);
			// The listener is set before bgmActive exists; this works because completion can only
			// fire after langTimer has started playback.
			bgm.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					if (!isDestroyed()) {
						bgmActive.set(false);
					}
				}
			});
			bgmActive = new AtomicBoolean(false);
		}

		@Override
		public void release() {
			if (root != null) {
				GameUtils.setLayerType(View.LAYER_TYPE_NONE, root);
				root = null;
			}

			if (toneEntries != null) {
				toneEntries.clear();
				toneEntries = null;
			}

			rewardTimer = null;
			balloonsContainer = null;
			balloons = null;
			balloonClip = null;
		}

		@Override
		public void onToggled(boolean enabled) {
		}

		@Override
		public void start() {
			// The order matters: the background must exist before it is registered with the game loop.
			// balloonClip must join rootLayout before the touch layer goes on top of it.
			addBackgroundLayer();
			rootLayout.addView(balloonClip);
			balloonClip.addView(balloonsContainer);
			touchController.addTouchableView(balloonsContainer, true);
			gameLoop.addCallback(root);
			for (AnimatedImageView b : balloons) {
				b.setAlpha(0.0f);
				gameLoop.addCallback(b);
				gameLoop.addCallback(b.getBurst());
			}
			rewardTimer.start();
			langTimer.start();
			GameUtils.playSound(balloonSounds,
					toneEntries.get(R.raw.reward_jippie));
		}

		@Override
		public void onStopped(PlaybackCallback o) {
		}

		@Override
		public void onDestroy(PlaybackCallback control) {
			if (balloonSounds != null) {
				balloonSounds.release();
				balloonSounds = null;
			}

			if (bgm != null) {
				// reset() runs before release() so that a playing or paused track is stopped
				// first.
				bgm.reset();
				bgm.release();
				bgm = null;
			}
		}

		@Override
		public void onAnimationEvent(PlaybackCallback o, int historyDepth,
				GameImageView.AnimationEventType t) {
			if (isDestroyed()) {
				return;
			}
			View background = root;
			// Reacts only to the background's own alpha events, and only when the alpha is exactly
			// 0. That happens at the end of the fade-out, not at the start of the fade-in, because
			// the view only reaches 0 when fading out.
			if (background != null && o == background
					&& t == GameImageView.AnimationEventType.ALPHA
					&& background.getAlpha() == 0.0f) {
				setPiecesDraggable(true);
			}
		}

		@Override
		public void onFrameChanged(PlaybackCallback o) {
			// Only the first balloon's sequence end cancels the pending timers; the other balloons
			// ending have no effect here.
			if (o == balloons[0]) {
				rewardTimer.tick();
				langTimer.tick();
			}
		}

		@Override
		public void onPause(PlaybackCallback o) {
			// Assumes releaseAudio() has not run yet, since it dereferences balloonSounds and
			// bgmActive directly.
			balloonSounds.autoPause();

			if (bgmActive.get()) {
				bgm.pause();
			}
		}

		@Override
		public void onPieceEvent(PlaybackCallback v) {
		}

		@Override
		public void onResume(PlaybackCallback o) {
			// Music resumes only when bgmActive shows it had started and had not yet finished.
			balloonSounds.autoResume();

			if (bgmActive.get()) {
				bgm.start();
			}
		}
	}

    /*
     * Runs a balloon-popping reward stage inside a puzzle fragment. BalloonLevel builds fifteen
     * drifting balloons, a reward image, a full-screen touch overlay, a pop sound and a music track,
     * and start() attaches them to rootLayout, the game loop and the touch controller.
     * Two timers drive the stage: at 700 ms the balloons appear, become interactive and the music
     * starts; at 7700 ms the reward image animates again and showCompleteImage is called. When a
     * balloon's bounds callback fires, the balloon hides, its burst anchor is placed there and the pop
     * plays. SwayPattern and SpinEffect steer each PuzzleState's angle and frame on every tick, and
     * playback callbacks pause, resume or free the sounds.
     */

	/**
	 * Also acts as the animation listener for every balloon, burst anchor and the reward, and as a
	 * ToggleListener that ignores toggles.
	 */
	private class BalloonLevel extends RewardStage implements GameListener, ToggleListener{
				
		private FrameLayout container;
		private GameImageView reward;
		private AnimatedImageView[] balloons;
		private ImageView touchOverlay;
		private FrameCounter startTimer;
		private FrameCounter endTimer;
		private BalloonTouchListener touchListener;
		private SoundPool popSounds;	
		private SparseIntArray popSoundIds;
		private AtomicBoolean musicIsOn;
		private MediaPlayer music;

		public BalloonLevel(final FrameLayout container){
			super();
			// The music and its flag must exist before any timer or playback callback uses them.
			initMusic();
			this.container = container;
			touchOverlay = new ImageView(getContext());
			FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT);
			touchOverlay.setBackgroundResource(0);
			touchOverlay.setLayoutParams(overlayParams);
			// Runs after container is assigned, because createBalloon adds each balloon and its
			// anchor to container.
			createBalloons();
			touchListener = new BalloonTouchListener(balloons);
			touchOverlay.setOnTouchListener(touchListener);
			loadPopSounds(R.raw.bubble_pop_3);
			// Restarts the reward model with a new offset of (.7, 0) and a 1000 ms duration. The
			// model is switched off during reset and setup and then back on. The guards skip the
			// work once the fragment is destroyed or release() has cleared reward.
			endTimer = new FrameCounter(){
				@Override
				public void onThreshold() {
					if(isDestroyed() == false && reward != null){
						PuzzleState animModel = reward.getCurrentModelInUse();
						animModel.setAlphaAnimating(false);
						animModel.reset();
						animModel.setAlphaRange(.7f, 0);
						animModel.setAlphaDuration(1000);
						animModel.setAlphaAnimating(true);
						showCompleteImage();
					}
				}
			};
			// The delays count from when the timers are started in start(): 7700 ms for the end
			// and 700 ms for the balloons.
			endTimer.setThreshold(7700);
			// Makes every balloon interactive and auto-starting at the same moment and marks the
			// music as playing, so onPause and onResume know to act on it.
			startTimer = new FrameCounter(){

				@Override
				public void onThreshold() {
					if(isDestroyed() == false && balloons != null){
						music.start();
						musicIsOn.set(true);
						for(final AnimatedImageView balloon : balloons){
							final PuzzleState animModel = balloon.getCurrentModelInUse(); 
							animModel.setMoving(true);
							animModel.setPlaying(true);
							// Alpha is set through the handler so the view change runs on the
							// handler's thread rather than the timer's, and it is checked again in
							// case the fragment is destroyed in between.
							handler.post(new Runnable(){
								@Override
								public void run() {
									if(isDestroyed() == false){
										balloon.setAlpha(1);
									}
								}
							});
						}
					}
				}
			};
			startTimer.setThreshold(700);
		}

		/**
		 * The reward goes in first at index 0 of container and the touch overlay last, so the
		 * overlay sits above the balloons and gets every touch. The balloons start invisible until
		 * startTimer shows them.
		 */
		@Override
		public void start() {
			addRewardView();						
			rootLayout.addView(container);
			container.addView(touchOverlay);
			gameLoop.addCallback(reward);
			// Registers the overlay with the shared touch controller, which lets
			// BalloonTouchListener see the fragment's touches.
			touchController.addTouchableView(touchOverlay, true);
			for(AnimatedImageView balloon : balloons){
				balloon.setAlpha(0);
				gameLoop.addCallback(balloon);
				gameLoop.addCallback(balloon.getBurst());
			}
			endTimer.start();
			startTimer.start();
		}

		/**
		 * Only drops view references and the pop-sound map. The SoundPool and MediaPlayer are
		 * freed in onDestroy instead.
		 */
		@Override
		public void release() {
			if(reward != null){
				// Undoes the hardware layer set in addRewardView before the reference is dropped.
				GameUtils.setLayerType(View.LAYER_TYPE_NONE, reward);
				reward = null;
			}
			if(popSoundIds != null){
				popSoundIds.clear();
				popSoundIds = null;
			}
			endTimer = null;
			touchOverlay = null;
			balloons = null;
			container = null;
		}

		@Override
		public void onPieceEvent(PlaybackCallback source) {
			
		}

		/**
		 * autoPause pauses every active pop stream. The music is paused only while the flag says
		 * it is playing, so a finished track is not touched.
		 */
		@Override
		public void onPause(PlaybackCallback source) {
			popSounds.autoPause();
			if(musicIsOn.get()){
				music.pause();
			}
		}

		@Override
		public void onStopped(PlaybackCallback source) {
			
		}

		/**
		 * Pieces become draggable once the reward has faded fully to alpha 0; other sources and
		 * event types are ignored.
		 */
		@Override
		public void onAnimationEvent(PlaybackCallback source, int activationFrame, GameImageView.AnimationEventType event) {
			if(isDestroyed() == false && reward != null){
				if(source == reward && event == GameImageView.AnimationEventType.ALPHA){
					if(reward.getAlpha() == 0){
						setPiecesDraggable(true);
					}
				}
			}
		}

		/**
		 * Mirrors onPause, so the music restarts only if it was playing and had not finished.
		 */
		@Override
		public void onResume(PlaybackCallback source) {
			popSounds.autoResume();
			if(musicIsOn.get()){
				music.start();
			}
		}

		@Override
		public void onDestroy(PlaybackCallback source) {
			if(popSounds != null){
				popSounds.release();
				popSounds = null;
			}
			if(music != null){
				music.reset();
				music.release();
				music = null;
			}
		}		

		/**
		 * The reward starts fully transparent with a 400 ms start delay and a hardware layer.
		 * Index 0 keeps it behind the balloons that are already in container.
		 */
		private void addRewardView() {

			final PuzzleState reward_0 = new PuzzleState();
			reward_0.setAlphaRange(0, 0.7f);
			reward_0.setAlphaDuration(1000);
			reward_0.setAlphaDelay(400);
			reward_0.setAlphaAnimating(true);
			reward = new GameImageView(getContext());
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT,
					Gravity.TOP | Gravity.START);
			reward.setLayoutParams(params);
			reward.setModels(reward_0);
			reward.setAnimationListener(this);
			reward.setAlpha(0f);
			GameUtils.applyBackground(reward,
					GameUtils.loadScaledDrawable(getResources(), R.drawable.reward_background_black));
			container.addView(reward, 0);
			GameUtils.setLayerType(View.LAYER_TYPE_HARDWARE, reward);
		}

		private void createBalloons() {
			// Array order matters: onSequenceEnd only watches balloons[0], the left turquoise
			// balloon.
			balloons = new AnimatedImageView[]{
					createTurquoiseBalloonLeft(),
					createGreenBalloonTop(),
					createRedBalloonTop(),
					createLightBlueBalloonTop(),
					createYellowBalloonHigh(),
					createLightBlueBalloonLeft(),
					createPinkBalloonLeft(),
					createPurpleBalloon(),
					createGreenBalloonRight(),
					createYellowBalloonLow(),
					createPinkBalloonRight(),
					createTurquoiseBalloonRight(),
					createRedBalloonLow(),
					createLightBlueBalloonRight(),
					createTurquoiseBalloonLow(),
					
			};
		}	
	
		/**
		 * Every factory passes the design size, the design left and top positions, one frame, loop
		 * frame 0, delay 12, a top speed and a sway pattern. Only these numbers differ between the
		 * balloons.
		 */
		private AnimatedImageView createTurquoiseBalloonLeft(){
			final BalloonAnchor bubble = new BalloonAnchor(getContext(), 1);
			final AnimatedImageView balloon = createBalloon(293, 274,
					79, 574, 
					new int[]{R.drawable.balloon_turquoise_02},
					new int[]{0}, 
					12, 
					4.4f, 
					new SwayPattern(7, 25), 
					bubble);
			return balloon;
		}
		
		private AnimatedImageView createTurquoiseBalloonRight(){
			final BalloonAnchor bubble = new BalloonAnchor(getContext(), 1);
			final AnimatedImageView balloon = createBalloon(312, 292,
					14, 1364, 
					new int[]{R.drawable.balloon_turquoise_02},
					new int[]{0}, 
					12, 
					5.8f, 
					new SwayPattern(10, 12), 
					bubble);
			return balloon;
		}
	
		private AnimatedImageView createTurquoiseBalloonLow(){
			final BalloonAnchor bubble = new BalloonAnchor(getContext(), 1);
			final AnimatedImageView balloon = createBalloon(312, 292,
					854, 1378, 
					new int[]{R.drawable.balloon_turquoise_02},
					new int[]{0}, 
					12, 
					6f, 
					new SwayPattern(18, 17), 
					bubble);
			return balloon;
		}

		private AnimatedImageView createYellowBalloonHigh(){
			final BalloonAnchor bubble = new BalloonAnchor(getContext(), 1);
			final AnimatedImageView balloon = createBalloon(312, 292,
					70, 844,
					new int[]{R.drawable.balloon_yellow_02},
					new int[]{0}, 
					12, 
					4.4f, 
					new SwayPattern(4, 12), 
					bubble);
			return balloon;
		}
		
		private AnimatedImageView createYellowBalloonLow(){
			final BalloonAnchor bubble = new BalloonAnchor(getContext(), 1);
			final AnimatedImageView balloon = createBalloon(312, 292,
					550, 1164,
					new int[]{R.drawable.balloon_yellow_02},
					new int[]{0}, 
					12, 
					5.6f, 
					new SwayPattern(4, 12), 
					bubble);
			return balloon;
		}

		private AnimatedImageView createGreenBalloonTop(){
			final BalloonAnchor bubble = new BalloonAnchor(getContext(), 1);
			final AnimatedImageView balloon = createBalloon(275, 258,
					327, 582,
					new int[]{R.drawable.balloon_green_02},
					new int[]{0}, 
					12,
					4.2f, 
					new SwayPattern(9, 27),
					bubble);
			return balloon;
		}
	
		private AnimatedImageView createGreenBalloonRight(){
			final BalloonAnchor bubble = new BalloonAnchor(getContext(), 1);
			final AnimatedImageView balloon = createBalloon(293, 274,
					337, 1154,
					new int[]{R.drawable.balloon_green_02},
					new int[]{0}, 
					12,
					4.8f, 
					new SwayPattern(10, 17),
					bubble);
			return balloon;
		}		
		
		private AnimatedImageView createLightBlueBalloonTop(){
			final BalloonAnchor bubble = new BalloonAnchor(getContext(), 1);
			final AnimatedImageView balloon = createBalloon(293, 274,
					863, 594,
					new int[]{R.drawable.balloon_lightblue_02},
					new int[]{0}, 
					12,
					4.8f, 
					new SwayPattern(12, 14),
					bubble);
			return balloon;
		}
		
		private AnimatedImageView createLightBlueBalloonLeft(){
			final BalloonAnchor bubble = new BalloonAnchor(getContext(), 1);
			final AnimatedImageView balloon = createBalloon(293, 274,
					359, 844,
					new int[]{R.drawable.balloon_lightblue_02},
					new int[]{0}, 
					12,
					4, 
					new SwayPattern(6, 0),
					bubble);
			return balloon;
		}
		
		private AnimatedImageView createLightBlueBalloonRight(){
			final BalloonAnchor bubble = new BalloonAnchor(getContext(), 1);
			final AnimatedImageView balloon = createBalloon(293, 274,
					739, 1354,
					new int[]{R.drawable.balloon_lightblue_02},
					new int[]{0}, 
					12,
					6.6f, 
					new SwayPattern(6, 0),
					bubble);
			return balloon;
		}
		
		private AnimatedImageView createPinkBalloonLeft(){
			final BalloonAnchor bubble = new BalloonAnchor(getContext(), 1);
			final AnimatedImageView balloon = createBalloon(312, 292,
					530, 814,
					new int[]{R.drawable.balloon_pink_02},
					new int[]{0}, 
					12,
					4.2f, 
					new SwayPattern(11, 2),
					bubble);
			return balloon;
		}
		
		private AnimatedImageView createPinkBalloonRight(){
			final BalloonAnchor bubble = new BalloonAnchor(getContext(), 1);
			final AnimatedImageView balloon = createBalloon(293, 274,
					759, 1154,
					new int[]{R.drawable.balloon_pink_02},
					new int[]{0}, 
					12,
					5.4f, 
					new SwayPattern(6, 5),
					bubble);
			return balloon;
		}		
		
		private AnimatedImageView createRedBalloonTop(){
			final BalloonAnchor bubble = new BalloonAnchor(getContext(), 1);
			final AnimatedImageView balloon = createBalloon(312, 292,
					590, 564,
					new int[]{R.drawable.balloon_red_02},
					new int[]{0}, 
					12,
					4.4f, 
					new SwayPattern(5, 0),
					bubble);
			return balloon;
		}
		
		private AnimatedImageView createRedBalloonLow(){
			final BalloonAnchor bubble = new BalloonAnchor(getContext(), 1);
			final AnimatedImageView balloon = createBalloon(312, 292,
					130, 1364,
					new int[]{R.drawable.balloon_red_02},
					new int[]{0}, 
					12,
					7.4f, 
					new SwayPattern(10, 17),
					bubble);
			return balloon;
		}
		
		private AnimatedImageView createPurpleBalloon(){
			final BalloonAnchor bubble = new BalloonAnchor(getContext(), 1);
			final AnimatedImageView balloon = createBalloon(312, 292,
					794, 824, 
					new int[]{R.drawable.balloon_purple_02},
					new int[]{0}, 
					12, 
					4.4f, 
					new SwayPattern(1, 0), 
					bubble);
			return balloon;
		}
		
		/**
		 * Builds one balloon with a looping, non-interactive model that waits for startTimer. The
		 * balloon is positioned from design coordinates, given its sway controller and burst
		 * anchor, and added to container.
		 */
		private AnimatedImageView createBalloon(int width, final int height,
				int horizontalLeft, int verticalTop, 
				int[] colors, 
				int[] loopFrames, 
				int delay, float maxSpeed,
				SwayPattern swaying, 
				final BubbleBase anchor) {
			
			// The layout height comes from the first design number and the width from the design
			// pair, so both factories using (312, 292) get the same on-screen size.
			final int targetHeight = GameUtils.toScaledHeight(width);
			final int targetWidth = GameUtils.scaleValue(targetHeight, width, height);
			final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					targetWidth,
					targetHeight,
					Gravity.TOP | Gravity.START);
			
			final AnimatedImageView balloon = new AnimatedImageView(getContext(), 0);
			balloon.setLayoutParams(params);
			balloon.setX(GameUtils.toWidthPx(horizontalLeft));
			balloon.setY(GameUtils.toHeightPx(verticalTop));
			final PuzzleState animModel = new PuzzleState();			
			animModel.setLooping(true);
			animModel.setFrames(colors);
			animModel.setFrameSequence(loopFrames);
			animModel.setPlaying(false);
			animModel.setMoving(false);
			animModel.setFrameDelayFromCount(delay);
			animModel.setStartFrame(0);
			// Heading 90 matches SwayPattern's straight-up angle, and the sway then tilts it to
			// either side.
			animModel.setVelocity(maxSpeed, 90);
			// Frame 100 is the starting state that SwayPattern expects on its first tick.
			animModel.state.set(100);
			balloon.setModels(animModel);
			balloon.setAnimationListener(this);
			// A Y of minus the scaled height puts the balloon's bottom edge at the container's
			// top.
			balloon.setMaxY(-targetHeight);
			balloon.setSwayPattern(swaying);
			balloon.setToggleListener(this);
			anchor.setToggleListener(this);
			balloon.setBurst(anchor);
			// Runs once the balloon's bounds are known. It stops interaction, deactivates the
			// balloon, moves the model to frame 101 and hides it, then places the burst at those
			// bounds and plays the pop sound.
			balloon.setBoundsListener(new ViewBoundsListener() {					
				@Override
				public void onBoundsComputed(View view, Rect bounds) {
					if(isDestroyed() == false){
						final PuzzleState balloonAnim = balloon.getCurrentModelInUse();
						balloonAnim.setMoving(false);
						balloon.setActive(false);
						balloonAnim.state.set(101);
						final BubbleBase anchor = balloon.getBurst();
						balloon.setAlpha(0);
						if(anchor != null){
							anchor.positionAt(bounds);
							// Looks up the pool id by the same resource id that loadPopSounds used
							// as the key.
							GameUtils.playSound(popSounds, popSoundIds.get(R.raw.bubble_pop_3));
						}
					}
				}
			});
			// The anchor is added after its balloon, so the burst draws above it.
			container.addView(balloon);
			container.addView(anchor);		
			return balloon;
		}
				
		/**
		 * The completion listener clears the flag when the track ends, so a later onResume does
		 * not replay it.
		 */
		private void initMusic(){
			final float volume = GameUtils.getSoundVolume(R.raw.success_heavy_long);
			music = MediaPlayer.create(getContext(), R.raw.success_heavy_long);
			music.setVolume(volume, volume);
			music.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					if(isDestroyed() == false){
						musicIsOn.set(false);
					}
				}
			});
			musicIsOn = new AtomicBoolean(false);
		}
		
		/**
		 * The HashSet drops repeated ids, so each distinct resource loads once and the pool is
		 * sized to the distinct count: one id here gives a pool of 1. Each loaded id is stored by
		 * resource id with priority 1.
		 */
		private void loadPopSounds(int...resIds) {
			final Set<Integer> resIdSet = new HashSet<Integer>();
			for(int resId : resIds){
				resIdSet.add(resId);
			}
			popSoundIds = new SparseIntArray();
			popSounds = GameUtils.createSoundPool(resIdSet.size());
			for (int resId : resIdSet) {
				popSoundIds.put(resId,
						popSounds.load(getContext(), resId, 1));
			}
		}

		@Override
		public void onToggled(boolean isOn) {
			
		}

		/**
		 * Only the first balloon's sequence end cancels both timers; ends from other balloons are
		 * ignored.
		 */
		@Override
		public void onFrameChanged(PlaybackCallback source) {
			if(source == balloons[0]){
				endTimer.tick();
				startTimer.tick();
			}
		}		
	}

    /*
     * Runs a balloon reward sequence over the puzzle. A dark overlay fades in and eight balloons float
     * upward with a sway while a lullaby plays. Touching a balloon pops it with a sound and a burst
     * bubble, and later the overlay fades out, the complete image is shown and pieces can be dragged
     * again. BalloonRewardStage owns the sequence: its constructor builds views, sounds and timers
     * into a container, start() attaches everything to rootLayout, gameLoop and touchController, and
     * release() drops the references. SwayPattern sets each balloon's angle as it flies, and
     * SpinEffect turns a model while its state is 104 or 105. Callbacks check isDestroyed() because
     * timers, posts and sound completion can fire after the fragment is gone.
     */

    /**
     * Listens to animation and toggle events from its own balloons and fade view, and to pause,
     * resume, destroy and finish callbacks for its sound and lullaby.
     */
    private class BalloonRewardStage extends RewardStage implements GameListener, ToggleListener
    {
        ///////////////
        // MEMBERS   //
        ///////////////
        // Touch target for floating balloons, added to the container with MATCH_PARENT so the whole screen responds.
        private ImageView touchView;

        // Sound effects for the reward stage, keyed by raw resource id.
        private SoundPool soundPool;
        /**
         * Maps a raw resource id to the id SoundPool returned on load, so sounds are played by
         * their resource id.
         */
        private SparseIntArray soundIds;

        // All balloon GameImageView's added to the game loop for rendering.
        private AnimatedImageView[] balloons;

        // Black background that fades in behind the balloons and out again at the end.
        private GameImageView fadeView;

        // Lullaby played while the balloons fly; lullabyPlaying tells whether it should resume after a pause.
        private MediaPlayer lullaby;
        /**
         * Set when startTimer starts the lullaby and cleared on completion, so pause and resume
         * never restart a lullaby that has already ended.
         */
        private AtomicBoolean lullabyPlaying;

        // startTimer shows the balloons and starts the lullaby.
        // popTimer fades the background out again.
        private final FrameCounter startTimer;
        /**
         * Not final because release() sets it to null.
         */
        private FrameCounter popTimer;

        // Forwards touches on touchView to the balloons.
        private final BalloonTouchListener touchHandler;

        // Container for the balloon stage.  Added to rootLayout on start(); dropped on release().
        private FrameLayout container;

        ////////////////
        // METHODS    //
        ////////////////
        @Override
        public void onPause(final PlaybackCallback playCallback)
        {
            // autoPause pauses every stream of this pool, so pops that are still sounding stop as
            // well.
            soundPool.autoPause();
            // The flag is not cleared here, so onViewResume knows to continue the lullaby.
            if (lullabyPlaying.get()) {
                lullaby.pause();
            }
        }

        /**
         * Resumes only what was playing before the pause, by the same rule as onViewPause.
         */
        @Override
        public void onResume(final PlaybackCallback playCallback)
        {
            soundPool.autoResume();
            if (lullabyPlaying.get()) {
                lullaby.start();
            }
        }

        /**
         * SoundPool and MediaPlayer are freed only here, not in release(); both are null-checked
         * so a second call does nothing.
         */
        @Override
        public void onDestroy(final PlaybackCallback playCallback)
        {
            if (soundPool != null) {
                soundPool.release();
                soundPool = null;
            }
            // reset() before release() returns the player to its idle state before its resources
            // are freed.
            if (lullaby != null) {
                lullaby.reset();
                lullaby.release();
                lullaby = null;
            }
        }

        @Override
        public void onFrameChanged(final PlaybackCallback playCallback)
        {
            // Only the first balloon in the array, the light blue one from createBalloons, stops
            // the pending timers when it finishes.
            if (playCallback == balloons[0]) {
                popTimer.tick();
                startTimer.tick();
            }
        }

        @Override
        public void onPieceEvent(final PlaybackCallback playCallback)
        {

        }

        @Override
        public void onStopped(final PlaybackCallback playCallback)
        {

        }

        /**
         * Builds a balloon that plays launch frames after it pops, adds it and its bubble to the
         * container, and returns the balloon. The container must be set before this runs.
         */
        private AnimatedImageView createSwayBalloon(
                int width, int height, int xpos, int ypos, int[] resIds, int[] frameOrder, int firstIndex,
                int frameCount, float f, SwayPattern swayPattern,
                BubbleBase bubble, final int[] frameIndexes, final int startFrame, final PopCallback popCallback
        )
        {
            // The first size argument becomes the on-screen height, and scaleValue derives the
            // width from that height and both given sizes.
            int scaledHeight = GameUtils.toScaledHeight(width);
            int scaledWidth = GameUtils.scaleValue(scaledHeight, width, height);
            final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    scaledWidth, scaledHeight, Gravity.TOP | Gravity.START
            );
            final AnimatedImageView swayView =
                    new AnimatedImageView(getContext(), 1);
            swayView.setLayoutParams(layoutParams);
            // Positions are given in layout units and converted to pixels, so the same numbers
            // place the balloon on any screen size.
            swayView.setX(GameUtils.toWidthPx(xpos));
            swayView.setY(GameUtils.toHeightPx(ypos));
            final PuzzleState state = new PuzzleState();
            state.setLooping(true);
            state.setFrames(resIds);
            state.setFrameSequence(frameOrder);
            // Starts neither movable nor solid, so the balloon ignores touches until startTimer
            // enables both.
            state.setPlaying(false);
            state.setMoving(false);
            state.setFrameDelayFromCount(frameCount);
            state.setStartFrame(firstIndex);
            state.setVelocity(f, 90d);
            // State 100 is the neutral state that SwayPattern starts its first swing from, with
            // the angle also set to 90.
            state.state.set(100);
            swayView.setModels(state);
            swayView.setAnimationListener(this);

            // Fly off the top of the screen, then play the launch frames once popped.
            swayView.setMaxY(-layoutParams.height);
            swayView.setMinY(GameUtils.screenShortSide);
            swayView.setFrameIndexes(frameIndexes);
            swayView.setStartFrame(startFrame);
            swayView.setSwayPattern(swayPattern);
            swayView.setToggleListener(this);
            swayView.setBurst(bubble);
            // Runs when the balloon's bounds are reported, which this stage treats as the pop, and
            // makes the balloon stop taking part in touches.
            swayView.setBoundsListener(new ViewBoundsListener() {
                @Override
                public void onBoundsComputed(View view, Rect coords)
                {
                    if (!isDestroyed()) {
                        swayView.setActive(false);
                        final PuzzleState state = swayView.getCurrentModelInUse();
                        state.setPlaying(false);
                        state.setMoving(false);
                        // Unlike fixed balloons, this one stays visible and plays the launch
                        // frames set above.
                        swayView.startReturn();
                        final BubbleBase bubble = swayView.getBurst();
                        if (bubble != null) {
                            bubble.positionAt(coords);
                            // The bubble is moved to the balloon's bounds before the pop sound so
                            // the burst appears where the balloon was.
                            GameUtils.playSound(soundPool, soundIds.get(POP_SOUND));
                        }
                        // The voice sound from the factory plays right after the pop sound. It is
                        // optional, and a null callback gives only the pop.
                        if (popCallback != null) {
                            popCallback.onPop();
                        }
                    }
                }
            });
            // The bubble reports toggles to this stage as well, and onToggled ignores them.
            bubble.setToggleListener(this);
            container.addView(swayView);
            // The bubble is added after the balloon, so it is drawn above it in the container.
            container.addView(bubble);
            return swayView;
        }

        private void loadSounds(int... ids)
        {
            // A set removes repeated ids, so the pool is sized for distinct sounds and each is
            // loaded once. The five ids passed by the constructor are all distinct, so the pool
            // gets five.
            Set<Integer> sounds = new HashSet<>();
            for (int id : ids) {
                sounds.add(id);
            }
            soundIds = new SparseIntArray();
            soundPool = GameUtils.createSoundPool(sounds.size());
            for (int id : sounds) {
                // SoundPool.load works asynchronously, so a sound played right after start() may
                // not be ready yet.
                int soundId = soundPool.load(getContext(), id, 1);
                soundIds.put(id, soundId);
            }
        }

        private void initLullaby()
        {
            // Created here but started only by startTimer.
            lullaby = MediaPlayer.create(getContext(), R.raw.lyllaby);
            lullaby.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(final MediaPlayer mediaPlayer)
                {
                    // The flag is cleared only while the fragment is alive. After that,
                    // onViewDestroy frees the player.
                    if (!isDestroyed()) { lullabyPlaying.set(false); }
                }
            });
            // Created after the listener is set. This is safe because completion can only follow a
            // start, and start comes later from startTimer.
            lullabyPlaying = new AtomicBoolean(false);
        }

        private AnimatedImageView createBalloonSet5()
        {
            final int[] frameIds = {
                    R.drawable.reward_balloon5_00,
                    R.drawable.reward_balloon5_01,
                    R.drawable.reward_balloon5_02,
                    R.drawable.reward_balloon5_03,
                    R.drawable.reward_balloon5_04,
                    R.drawable.reward_balloon5_05,
                    R.drawable.reward_balloon5_06,
            };
            // Frame order while floating, and the frames played after the pop.
            final int[] order = { 0, 1, 0, 1, 2, 1 };
            // Frames 4 to 6 of the seven images play after the pop, while order cycles frames 0 to
            // 2 during flight.
            final int[] frameIndexes = { 4, 5, 4, 5, 6, 5 };
            // Frame index 3 is where the launch animation starts.
            final int launchFrameIndex = 3;
            final PopCallback popSound = new PopCallback() {
                @Override
                public void onPop()
                {
                    GameUtils.playSound(soundPool, soundIds.get(R.raw.rewardfall_fear_male_voices_1));
                }
            };
            // Arguments: size 630 by 367, position 167,835, first index 0, frame count 15, scale
            // 3.8, and a sway of 4 degrees each side every 12 steps, so rotations alternate
            // between 94 and 86.
            return createSwayBalloon(630, 367, 167, 835, frameIds, order, 0, 15, 3.8f, new SwayPattern(4, 12), new BalloonAnchor(getContext(), 1), frameIndexes, launchFrameIndex, popSound);
        }

        private AnimatedImageView createBalloonSet4()
        {
            final int[] frameIds = {
                    R.drawable.reward_balloon4_00,
                    R.drawable.reward_balloon4_01,
                    R.drawable.reward_balloon4_02,
                    R.drawable.reward_balloon4_03,
                    R.drawable.reward_balloon4_04,
                    R.drawable.reward_balloon4_05,
                    R.drawable.reward_balloon4_06,
            };
            final int[] order = { 0, 1, 0, 1, 2, 1 };
            // Same frame layout as set 5, with a different voice on pop.
            final int[] frameIndexes = { 4, 5, 4, 5, 6, 5 };
            final int launchFrameIndex = 3;
            final PopCallback popSound = new PopCallback() {
                @Override
                public void onPop()
                {
                    GameUtils.playSound(soundPool, soundIds.get(R.raw.rewardfall_falling_fear_moan_real));
                }
            };
            // This anchor uses zero deltas, so its burst sits at the balloon's reported bounds
            // without an offset. Sway is 9 degrees every 27 steps.
            return createSwayBalloon(668, 429, 395, 596, frameIds, order, 0, 13, 3.8f, new SwayPattern(9, 27), new BalloonAnchor(getContext(), 1, 0, 0), frameIndexes, launchFrameIndex, popSound);
        }

        private AnimatedImageView createBalloonSet6()
        {
            final int[] frameIds = {
                    R.drawable.reward_balloon6_00,
                    R.drawable.reward_balloon6_01,
                    R.drawable.reward_balloon6_02,
                    R.drawable.reward_balloon6_03,
                    R.drawable.reward_balloon6_04,
                    R.drawable.reward_balloon6_05,
            };
            final int[] order = { 0, 1, 0, 1, 2, 1 };
            // Set 6 has only six images, so the post-pop frames are 3 to 5.
            final int[] frameIndexes = { 3, 4, 3, 4, 5, 4 };
            final int launchFrameIndex = 3;
            final PopCallback popSound = new PopCallback() {
                @Override
                public void onPop()
                {
                    GameUtils.playSound(soundPool, soundIds.get(R.raw.rewardfall_happy_hero_0));
                }
            };
            // Rounds 561 divided by 5 to the nearest integer: 112.2 plus 0.5 gives 112.7,
            // truncated to 112, which becomes the anchor's y delta.
            int scaledHeight = (int) (561 / 5.0f + 0.5f);
            // The sway of 8 degrees every 4 steps swings faster than the other balloons.
            return createSwayBalloon(561, 240, 690, 879, frameIds, order, 0,
                    18, 3.8f, new SwayPattern(8, 4),
                    new BalloonAnchor(getContext(), 1, 0, scaledHeight),
                    frameIndexes, launchFrameIndex, popSound
            );
        }

        private AnimatedImageView createFixedBalloon(
                int assetHeightPx, int assetWidthPx, int x, int y, int[] frameIds,
                int[] frameOrder,
                int frameCount, float scale, SwayPattern swayPattern,
                BubbleBase anchorView
        )
        {
            // Same sizing as createSwayBalloon, but the arguments are named height first, so
            // factories pass the asset height, then the width.
            int height = GameUtils.toScaledHeight(assetHeightPx);
            int width = GameUtils.scaleValue(height, assetHeightPx, assetWidthPx);
            final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    width, height, Gravity.TOP | Gravity.START
            );
            // Built with type 0, while sway balloons use type 1.
            final AnimatedImageView balloonView =
                    new AnimatedImageView(getContext(), 0);
            balloonView.setLayoutParams(layoutParams);
            balloonView.setX(GameUtils.toWidthPx(x));
            balloonView.setY(GameUtils.toHeightPx(y));
            final PuzzleState balloonState = new PuzzleState();
            balloonState.setLooping(true);
            balloonState.setFrames(frameIds);
            balloonState.setFrameSequence(frameOrder);
            // As with sway balloons, startTimer later makes it solid and movable.
            balloonState.setPlaying(false);
            balloonState.setMoving(false);
            balloonState.setFrameDelayFromCount(frameCount);
            balloonState.setStartFrame(0);
            balloonState.setVelocity(scale, 90d);
            balloonState.state.set(100);
            balloonView.setModels(balloonState);
            balloonView.setAnimationListener(this);

            // Fly off the top of the screen.
            balloonView.setMaxY(-layoutParams.height);
            // No launch frames are set, so popping one of these makes it vanish rather than
            // animate.
            balloonView.setSwayPattern(swayPattern);

            // Pop the balloon when its bounds are reported.
            balloonView.setToggleListener(this);
            balloonView.setBurst(anchorView);
            // The pop marks the model state 101, hides the balloon at once with alpha 0, and plays
            // only the pop sound, with no voice.
            balloonView.setBoundsListener(new ViewBoundsListener() {
                @Override
                public void onBoundsComputed(View view, Rect coords)
                {
                    if (!isDestroyed()) {
                        final PuzzleState state = balloonView.getCurrentModelInUse();
                        state.setMoving(false);
                        balloonView.setActive(false);
                        // State 101 takes the model out of the neutral state 100 that SwayPattern
                        // checks.
                        state.state.set(101);
                        final BubbleBase bubble = balloonView.getBurst();
                        // Hidden before the bubble is placed, so the balloon and its burst are
                        // never shown together.
                        balloonView.setAlpha(0.0f);
                        if (bubble != null) {
                            bubble.positionAt(coords);
                            GameUtils.playSound(soundPool, soundIds.get(POP_SOUND));
                        }
                    }
                }
            });
            anchorView.setToggleListener(this);
            container.addView(balloonView);
            container.addView(anchorView);
            return balloonView;
        }

        private AnimatedImageView createLightBlueBalloon()
        {
            // A single image with a one-entry order shows a static balloon that only sways and
            // rises.
            final int[] frameIds = { R.drawable.balloon_lightblue_02, };
            final int[] order = { 0 };
            // Arguments: asset height 234, width 219, position 61,703, frame count 12, scale 4.0,
            // sway 7 degrees every 25 steps.
            return createFixedBalloon(234, 219, 61, 703, frameIds, order, 12, 4.0f, new SwayPattern(7, 25), new BalloonAnchor(getContext(), 1));
        }

        private AnimatedImageView createLightBlueBalloonLarge()
        {
            final int[] frameIds = { R.drawable.balloon_lightblue_02, };
            final int[] order = { 0 };
            // Same image as the small light blue balloon, but larger, with a larger scale and
            // placed lower at y 1440.
            return createFixedBalloon(240, 225, 538, 1440, frameIds, order, 12, 4.7f, new SwayPattern(14, 12), new BalloonAnchor(getContext(), 1));
        }

        private AnimatedImageView createPurpleBalloon()
        {
            final int[] frameIds = { R.drawable.balloon_purple_02, };
            final int[] order = { 0 };
            return createFixedBalloon(213, 199, 66, 1014, frameIds, order, 12, 3.8f, new SwayPattern(4, 12), new BalloonAnchor(getContext(), 1));
        }

        private AnimatedImageView createPurpleBalloonLarge()
        {
            final int[] frameIds = { R.drawable.balloon_purple_02, };
            final int[] order = { 0 };
            return createFixedBalloon(240, 225, 906, 1444, frameIds, order, 12, 4.9f, new SwayPattern(10, 19), new BalloonAnchor(getContext(), 1));
        }

        private AnimatedImageView createYellowBalloon()
        {
            final int[] frameIds = { R.drawable.balloon_yellow_02 };
            final int[] order = { 0 };
            return createFixedBalloon(246, 231, 885, 681, frameIds, order, 12, 3.6f, new SwayPattern(11, 17), new BalloonAnchor(getContext(), 1));
        }

        private void addFadeOverlay()
        {
            // A GameImageView with a solid color fades the screen behind the balloons.
            final PuzzleState balloonState = new PuzzleState();
            // The alpha animates from 0 to 0.7, so the background darkens but does not turn fully
            // black.
            balloonState.setAlphaRange(0f, 0.7f);
            // The timeout and ALPHA_DURATION are handed to the model. popTimer reuses the same
            // timeout for the fade-out.
            balloonState.setAlphaDuration(1000);
            balloonState.setAlphaDelay(ALPHA_DURATION);
            balloonState.setAlphaAnimating(true);
            fadeView = new GameImageView(getContext());
            fadeView.setLayoutParams(new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            Gravity.TOP | Gravity.START
                    )
            );
            fadeView.setModels(balloonState);
            fadeView.setAnimationListener(this);
            // Starts invisible so the screen darkens only when the model's alpha animation runs.
            fadeView.setAlpha(0.0f);
            GameUtils.applyBackground(fadeView, GameUtils.loadScaledDrawable(getResources(), R.drawable.reward_background_black));

            // Keep the dark background behind the balloons.
            container.addView(fadeView, 0);
            // A hardware layer keeps the repeated alpha changes on the full-screen view cheap.
            // release() sets the layer type back to none.
            GameUtils.setLayerType(View.LAYER_TYPE_HARDWARE, fadeView);
        }

        private void createBalloons()
        {
            // The array order matters: index 0 is checked in onViewFinished, and
            // BalloonTouchListener receives this array. Each factory also adds its views to the
            // container in this order.
            balloons = new AnimatedImageView[] {
                    createLightBlueBalloon(), createBalloonSet4(),
                    createYellowBalloon(), createPurpleBalloon(),
                    createBalloonSet5(), createBalloonSet6(),

                    // Add large versions of the
                    // light blue and purple balloons.
                    createLightBlueBalloonLarge(),
                    createPurpleBalloonLarge(),
            };
        }

        ////////////////
        // METHODS   //
        ///////////////

        public BalloonRewardStage(FrameLayout rewardLayout)
        {
            // Done first so lullabyPlaying exists before any pause or resume callback can read it.
            initLullaby();
            // Must be assigned before createBalloons, because every balloon factory adds its views
            // to this container.
            this.container = rewardLayout;
            // The touchContainer needs to cover the whole screen.
            touchView = new ImageView(getContext());
            final FrameLayout.LayoutParams touchParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            );
            touchView.setBackgroundResource(0);
            touchView.setLayoutParams(touchParams);
            // Balloons must exist before the touch handler is built from the array below.
            createBalloons();

            // Create a touch handler to respond to balloon touch events.
            touchHandler = new BalloonTouchListener(balloons);
            touchView.setOnTouchListener(touchHandler);
            // Sounds load after the balloons, which is fine because pop callbacks read soundPool
            // and soundIds only when a pop happens.
            loadSounds(
                    POP_SOUND,
                    R.raw.rewardfall_falling_fear_moan_real,
                    R.raw.rewardfall_happy_hero_0,
                    R.raw.rewardfall_fear_male_voices_1,
                    R.raw.reward_jippie
            );

            // Fade the dark background out again and show the finished picture.
            popTimer = new FrameCounter() {
                @Override
                public void onThreshold()
                {
                    // Does nothing if the fragment was destroyed or start() never created the fade
                    // view.
                    if (!isDestroyed()) {
                        if (fadeView != null) {
                            final PuzzleState balloonState = fadeView.getCurrentModelInUse();
                            balloonState.setAlphaAnimating(false);
                            balloonState.reset();
                            // Reverses the fade-in, from 0.7 back to 0. Reaching 0 is what
                            // onAnimationEvent waits for to re-enable dragging.
                            balloonState.setAlphaRange(0.7f, 0.0f);
                            balloonState.setAlphaDuration(1000);
                            balloonState.setAlphaAnimating(true);
                            // The finished picture is shown while the overlay fades away.
                            showCompleteImage();
                        }
                    }
                }
            };
            // The fade-out begins 8500 ms after start(), whether or not the balloons have been
            // popped.
            popTimer.setThreshold(8500);

            // Show the balloons and start the lullaby after a short delay.
            startTimer = new FrameCounter() {
                @Override
                public void onThreshold()
                {
                    // The balloons check guards against a timer that fires after release() has set
                    // the array to null.
                    if (!isDestroyed() && balloons != null) {
                        lullaby.start();
                        lullabyPlaying.set(true);
                        for (final AnimatedImageView balloon : balloons) {
                            final PuzzleState state = balloon.getCurrentModelInUse();
                            // Solid and movable from here on, so the balloons can now be touched
                            // and can fly.
                            state.setMoving(true);
                            state.setPlaying(true);
                            // The alpha change is posted through the fragment's handler so it runs
                            // on the thread that owns the views.
                            handler.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    if (!isDestroyed()) {
                                        balloon.setAlpha(1.0f);
                                    }
                                }
                            });
                        }
                    }
                }
            };
            // With ALPHA_DELAY, the balloons appear and the lullaby starts 1300 ms after start().
            startTimer.setThreshold(ALPHA_DELAY);
        }

        @Override
        public void onToggled(final boolean until)
        {
        }

        @Override
        public void onAnimationEvent(
                final PlaybackCallback view, final int frameIndex, final GameImageView.AnimationEventType type
        )
        {
            // Returns early after release() has cleared fadeView.
            if (!isDestroyed() && fadeView != null) {
                // Only the fade view's alpha events count, and only at exactly 0, where the
                // popTimer fade-out ends.
                if (view == fadeView && type == GameImageView.AnimationEventType.ALPHA && fadeView.getAlpha() == 0.0f) {

                    // Reenable piece movement at the end of the fade-out animation.
                    setPiecesDraggable(true);
                }
            }
        }

        @Override
        public void start()
        {
            // Must come first, because fadeView is null until here and is added to the overlay
            // below.
            addFadeOverlay();
            // The container is attached once per start(); calling start() twice would add the same
            // view to rootLayout again.
            rootLayout.addView(container);
            // Added last, so the full-screen touch view is the topmost child of the container and
            // receives touches for all balloons.
            container.addView(touchView);
            touchController.addTouchableView(touchView, true);
            gameLoop.addCallback(fadeView);
            for (final AnimatedImageView balloon : balloons) {
                // Hidden until startTimer's posted runnables make each balloon visible.
                balloon.setAlpha(0.0f);
                gameLoop.addCallback(balloon);
                gameLoop.addCallback(balloon.getBurst());
            }
            // popTimer is started before startTimer, but its 8500 ms delay means it fires long
            // after the 1300 ms startTimer.
            popTimer.start();
            startTimer.start();
            // The cheer sound plays immediately, before the balloons appear.
            GameUtils.playSound(soundPool, soundIds.get(R.raw.reward_jippie));
        }

        @Override
        public void release()
        {
            // Drops the hardware layer before the reference so the view does not keep its layer.
            if (fadeView != null) {
                GameUtils.setLayerType(View.LAYER_TYPE_NONE, fadeView);
                fadeView = null;
            }
            if (soundIds != null) {
                soundIds.clear();
                soundIds = null;
            }
            // Only popTimer is cleared. startTimer is final and still holds its action, whose
            // balloons null check guards a late run.
            popTimer = null;
            touchView = null;
            balloons = null;
            container = null;
        }
    }

    /*
     * Plays a reward sequence over the fragment's layout: RewardSequence2 builds a dimming background,
     * a monster animation and a fireworks animation inside a container, then start() attaches that
     * container to rootLayout and hands the views to gameLoop. When timer runs, the success sound
     * starts and the monster and fireworks become visible. Each finished fireworks pass is replayed
     * from the opposite side until maxBursts passes have been counted. The monster's ANIMATION event
     * fades the background and monster out, calls showCompleteImage() and makes pieces draggable
     * again. Callback view changes go through the shared handler and are guarded by isDestroyed().
     */

    /** Non-static, private inner class for displaying the monster and fireworks images. */
    private class RewardSequence2 extends RewardStage implements GameListener, ToggleListener {
        /**
         * Built and given animationDelay in the constructor, started in start(), and cancelled
         * from onAnimationState() whenever the fireworks report state.
         */
        private final FrameCounter timer;
        private GameImageView monsterView;
        private GameImageView backgroundView;
        private GameImageView fireworksView;
        private ImageView flashView;
        private FrameLayout container;
        private final int animationDelay = 1000;
        private SoundPool soundPool;
        private SparseIntArray soundIds;
        private MediaPlayer successPlayer;
        /**
         * True from timer.run() until the completion listener clears it; pauseMedia() and
         * resumeMedia() act on successPlayer only while it is set.
         */
        private AtomicBoolean successPlaying;
        private MediaPlayer fanfarePlayer;
        private AtomicBoolean fanfarePlaying;
        private final int maxBursts = 4;
        private final int repeatCount = 2;
        /**
         * Counts fireworks ANIMATION events. The first maxBursts - 1 of them post a replay, and
         * any later one hides the fireworks.
         */
        private int fireworkCount;
        /**
         * Starts at -1 so the first reported fireworks frame, including 0, counts as a change in
         * onAnimationState().
         */
        private int lastFrame;
        /**
         * Cleared the first time the monster reports frame 1, so the fanfare starts at most once
         * even though frame 1 comes up again.
         */
        private boolean waitingForLanding = true;

        public RewardSequence2(FrameLayout container) {
            // Runs first so that successPlayer, fanfarePlayer and their flags exist before timer
            // is created to use them.
            setupSounds();
            fireworkCount = 0;
            lastFrame = -1;
            this.container = container;
            // addView order sets drawing order: background at the bottom, fireworks above it and
            // the monster on top. The flash view added later in start() lies above all three.
            setupBackground();
            setupFireworks();
            setupMonster();

            loadSounds(R.raw.bubble_pop_3);
            timer = new FrameCounter() {

                @Override
                public void onThreshold() {
                    // release() nulls monsterView, so if the timer runs after release it returns
                    // here before touching any view or player.
                    if (isDestroyed() || null == monsterView) {
                        return;
                    }

                    // Starting playback and setting the flag together keeps pauseMedia() and
                    // resumeMedia() aware that this player is active.
                    successPlayer.start();
                    successPlaying.set(true);
                    monsterView.getCurrentModelInUse().setPlaying(true);
                    PuzzleState model = fireworksView.getCurrentModelInUse();
                    model.setPlaying(true);
                    model.setMoving(true);

                    // The alpha changes are posted to the handler's thread and run later, so
                    // isDestroyed() is checked again inside the Runnable.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isDestroyed()) {
                                monsterView.setAlpha(1);
                                fireworksView.setAlpha(1);
                            }
                        }
                    });
                    
                }
            };
            // Only passes the delay here. Nothing runs until start() calls timer.start(), so
            // construction and start() may happen at different times.
            timer.setThreshold(animationDelay);
        }

        /**
         * Adds a full-size ImageView on top of the other reward views. The monster's end handler
         * removes it again. setBackgroundResource(0) leaves it with no background drawable.
         */
        private void addFlashView() {
            ViewGroup.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.TOP
                    | Gravity.START);

            flashView = new ImageView(getContext());
            flashView.setLayoutParams(layout);
            flashView.setBackgroundResource(0);
            container.addView(flashView);
        }

        /**
         * Sizes the monster from a scaled height of 639 and derives its width from that height
         * through scaleValue with 639 and 764. It starts invisible (alpha 0) and not looping until
         * timer runs.
         */
        private void setupMonster() {
            monsterView = new GameImageView(getContext());
            int height = GameUtils.toScaledHeight(639);
            int width = GameUtils.scaleValue(height, 639, 764);
            int marginStart = GameUtils.toWidthPx(186);
            int marginTop = GameUtils.toHeightPx(1);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.START);
            lp.setMargins(marginStart, marginTop, 0, 0);
            monsterView.setLayoutParams(lp);

            PuzzleState model = new PuzzleState();
            int[] ids = new int[] { R.drawable.reward_monster1_00, R.drawable.reward_monster1_01, R.drawable.reward_monster1_03, R.drawable.reward_monster1_04,
                    R.drawable.reward_monster1_05 }; // unique
            // The 15 entries replay the 5 unique drawables in this order. Every value must stay
            // below ids.length, which is 5.
            int[] framesIndex = new int[] { 0, 1, 0, 2, 3, 1, 4, 1, 0, 1, 0, 2, 3, 1, 0 }; // ids index
            model.setFrames(ids);
            model.setFrameSequence(framesIndex);
            model.setPlaying(false);
            // The monster steps with delay 13, much slower than the fireworks' 2.
            model.setFrameDelayFromCount(13);
            model.setStartFrame(0);
            monsterView.setModels(model);
            monsterView.setAnimationListener(this);
            monsterView.setToggleListener(this);
            monsterView.setAlpha(0);
            container.addView(monsterView);
        }

        /**
         * The fireworks start in phase 0, rotated 10 and paused, at a negative start margin. This
         * matches what the phase-0 replay in onAnimationEvent sets up again.
         */
        private void setupFireworks() {

            fireworksView = new GameImageView(getContext());

            int height = GameUtils.toScaledHeight(832);
            int width = GameUtils.scaleValue(height, 832, 706);
            // Starts at the far left margin (-415). onFrameUpdate stops a phase-0 pass once x
            // reaches toWidthPx(420).
            int marginStart = GameUtils.toWidthPx(-415);
            int marginTop = GameUtils.toHeightPx(287);

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.START);
            lp.setMargins(marginStart, marginTop, 0, 0);
            fireworksView.setLayoutParams(lp);

            PuzzleState model = new PuzzleState();
            int[] ids = new int[] { R.drawable.reward_fireworks3_0, R.drawable.reward_fireworks3_1, R.drawable.reward_fireworks3_2, R.drawable.reward_fireworks3_3,
                    R.drawable.reward_fireworks3_4, R.drawable.reward_fireworks3_7, R.drawable.reward_fireworks3_8, R.drawable.reward_fireworks3_9,
                    R.drawable.reward_fireworks3_10, R.drawable.reward_fireworks3_11 }; // unique
            int[] framesIndex = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 }; // ids index

            model.setFrames(ids);
            model.setFrameSequence(framesIndex);
            model.setPlaying(false);
            model.setFrameDelayFromCount(2);
            model.setStartFrame(0);
            // Called with the same 67.4/26 pair as the phase-0 replay, which uses 26 as its angle.
            model.setVelocity(67.4f, 26);
            // Stays paused until timer.run() sets it playing and looping.
            model.setMoving(false);
            fireworksView.setRotation(10);
            model.setLooping(true);
            model.state.set(0);
            fireworksView.setModels(model);
            fireworksView.setAnimationListener(this);
            fireworksView.setToggleListener(this);
            fireworksView.setAlpha(0);
            container.addView(fireworksView);
        }

        /**
         * The background fade runs from alpha 0 to 0.7 over 1000 after a 400 start delay. begin()
         * is called before the view is attached. The monster's end handler later reverses the
         * range to fade it out.
         */
        private void setupBackground() {
            PuzzleState model = new PuzzleState();
            model.setAlphaRange(0, 0.7f);
            model.setAlphaDuration(1000);
            model.setAlphaDelay(400);
            model.setAlphaAnimating(true);
            model.setFrames(new int[] { R.drawable.reward_background_black });
            model.setFrameSequence(new int[] { 0 });
            model.setPlaying(true);
            model.setStartFrame(0);

            backgroundView = new GameImageView(getContext());

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.TOP
                    | Gravity.START);
            backgroundView.setLayoutParams(lp);
            backgroundView.setModels(model);
            backgroundView.setAnimationListener(this);
            backgroundView.start();
            backgroundView.setAlpha(0);
            container.addView(backgroundView);
        }

        /**
         * Each MediaPlayer gets the per-resource volume from GameUtils on both channels. Its
         * completion listener clears its flag so a finished sound is not restarted on resume. The
         * flags are created after the listeners, but the listeners read them only on completion.
         */
        private void setupSounds() {

            float volume = GameUtils.getSoundVolume(R.raw.success_heavy_short);
            successPlayer = MediaPlayer.create(getContext(), R.raw.success_heavy_short);
            successPlayer.setVolume(volume, volume);
            successPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (!isDestroyed()) {
                        successPlaying.set(false);
                    }
                }
            });
            successPlaying = new AtomicBoolean(false);

            volume = GameUtils.getSoundVolume(R.raw.success_fanfar_fireworks_real1);
            fanfarePlayer = MediaPlayer.create(getContext(), R.raw.success_fanfar_fireworks_real1);
            fanfarePlayer.setVolume(volume, volume);
            fanfarePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (!isDestroyed()) {
                        fanfarePlaying.set(false);
                    }
                }
            });
            fanfarePlaying = new AtomicBoolean(false);
        }

        /**
         * Removes duplicate ids through a HashSet so the pool is sized to the distinct count. For
         * example, loadSounds(a, a, b) creates a pool for 2 sounds. soundIds maps each raw
         * resource id to the id returned by load().
         */
        private void loadSounds(int... ids) {
            Set<Integer> newIds = new HashSet<Integer>();
            for (int sound : ids) {
                newIds.add(sound);
            }

            soundIds = new SparseIntArray();
            soundPool = GameUtils.createSoundPool(newIds.size());

            for (int sound : newIds) {
                soundIds.put(sound, soundPool.load(getContext(), sound, 1));
            }
        }

        /**
         * Resets the layer type to none and drops the view and container references. It does not
         * free audio; that is left to releasePlayers(). Once this has run, the timer's monsterView
         * check makes it return early.
         */
        @Override
        public void release() {
            GameUtils.setLayerType(View.LAYER_TYPE_NONE, backgroundView);
            GameUtils.setLayerType(View.LAYER_TYPE_NONE, monsterView);
            GameUtils.setLayerType(View.LAYER_TYPE_NONE, fireworksView);

            backgroundView = null;
            monsterView = null;
            fireworksView = null;

            if (soundIds != null) {
                soundIds.clear();
                soundIds = null;
            }

            container = null;
        }

        /**
         * Must follow construction, because timer and all views are built in the constructor. It
         * adds the flash view, shows the container, switches the three views to hardware layers
         * and registers them with gameLoop before starting the timer.
         */
        @Override
        public void start() {
            addFlashView();
            rootLayout.addView(container);

            GameUtils.setLayerType(View.LAYER_TYPE_HARDWARE, backgroundView);
            GameUtils.setLayerType(View.LAYER_TYPE_HARDWARE, monsterView);
            GameUtils.setLayerType(View.LAYER_TYPE_HARDWARE, fireworksView);

            // add the animations
            gameLoop.addCallback(backgroundView);
            gameLoop.addCallback(monsterView);
            gameLoop.addCallback(fireworksView);
            // start timer
            timer.start();
        }

        @Override
        public void onToggled(boolean enabled) {

        }

        @Override
        public void onPieceEvent(PlaybackCallback callback) {
            if (callback == fireworksView) {
                PuzzleState current = fireworksView.getCurrentModelInUse();
                int phase = current.state.get();
                float x = fireworksView.getX();

                // Ends each pass at a horizontal bound. Phase 0 starts near toWidthPx(-470) and
                // stops at x >= toWidthPx(420). Phase 1 starts at toWidthPx(665) and stops at x <=
                // 0.
                if (((phase == 0) && current.isRunning() && (x >= GameUtils.toWidthPx(420)))
                        || ((phase == 1) && current.isRunning() && (x <= GameUtils.toWidthPx(0)))) {
                    current.setMoving(false);
                }
            }
        }

        /**
         * Frees the sound pool and both players. Each field is nulled after release, so a second
         * call skips what was already freed.
         */
        @Override
        public void onDestroy(PlaybackCallback callback) {
            if (soundPool != null) {
                soundPool.release();
                soundPool = null;
            }

            if (successPlayer != null) {
                successPlayer.reset();
                successPlayer.release();
                successPlayer = null;
            }

            if (fanfarePlayer != null) {
                fanfarePlayer.reset();
                fanfarePlayer.release();
                fanfarePlayer = null;
            }
        }

        /**
         * With maxBursts 4, events 1, 2 and 3 post a replay and event 4 hides the fireworks. The
         * phases alternate 0→1→0→1 because each replay flips phase.
         */
        @Override
        public void onAnimationEvent(PlaybackCallback callback, int id, AnimationEventType event) {
            if (callback == fireworksView && event == AnimationEventType.ANIMATION) {
                ++fireworkCount;
                if (fireworkCount < maxBursts) {
                    final GameImageView child = fireworksView;
                    final PuzzleState model = child.getCurrentModelInUse();

                    Runnable repeat;

                    // Reads the phase before posting, so the branch follows the pass that just
                    // ended, and the Runnable then writes the opposite phase.
                    if (model.state.get() == 0) {
                        // change model other direction
                        repeat = new Runnable() {

                            @Override
                            public void run() {
                                if (!isDestroyed()) {
                                    fireworksView.setAlpha(0);
                                    int marginStart = GameUtils.toWidthPx(665);
                                    int marginTop = GameUtils.toHeightPx(220);
                                    fireworksView.setX(marginStart);
                                    fireworksView.setY(marginTop);
                                    // A negative scaleX mirrors the burst, which together with
                                    // angle 154 and rotation -10 runs it from the right side.
                                    fireworksView.setScaleX(-1);

                                    model.setAngle(154);
                                    // Restores delay 2, undoing the 14 that onAnimationState sets
                                    // when frame 7 is reached.
                                    model.setFrameDelayFromCount(2);
                                    model.setStartFrame(0);
                                    model.setStartFrame(0);

                                    model.state.set(1);
                                    fireworksView.setRotation(-10);
                                    fireworksView.resetAnimation();
                                    fireworksView.setAlpha(1f);
                                    model.setMoving(true);
                                    model.setPlaying(true);
                                }
                            }
                        };

                    } else {
                        repeat = new Runnable() {

                            @Override
                            public void run() {
                                if (!isDestroyed()) {
                                    // change model original direction
                                    fireworksView.setAlpha(0);
                                    int marginStart = GameUtils.toWidthPx(-470);
                                    int marginTop = GameUtils.toHeightPx(220);
                                    fireworksView.setX(marginStart);
                                    fireworksView.setY(marginTop);
                                    fireworksView.setScaleX(1);

                                    model.setAngle(26);
                                    model.setFrameDelayFromCount(2);

                                    model.state.set(0);
                                    fireworksView.setRotation(10);
                                    fireworksView.resetAnimation();
                                    fireworksView.setAlpha(1f);
                                    model.setMoving(true);
                                    model.setPlaying(true);
                                }
                            }
                        };
                    }
                    handler.post(repeat);

                } else {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (!isDestroyed()) {
                                fireworksView.setAlpha(0); //remove fireworks
                            }

                        }
                    });
                }
            }

            // The background fade runs from its current 0.7 down to 0 and the monster from 1 to 0.
            // Fade is switched off before reset() and the new range, then switched on again.
            if (!isDestroyed() && callback == monsterView && event == AnimationEventType.ANIMATION) {
                PuzzleState model = backgroundView.getCurrentModelInUse();
                model.setAlphaAnimating(false);
                model.reset();
                model.setAlphaRange(0.7f, 0);
                model.setAlphaDuration(1000);
                model.setAlphaAnimating(true);

                model = monsterView.getCurrentModelInUse();
                model.setAlphaAnimating(false);
                model.reset();
                model.setAlphaRange(1f, 0);
                model.setAlphaDuration(1000);
                model.setAlphaAnimating(true);

                showCompleteImage();

                // Removing the flash view and re-enabling dragging are posted, so they run on the
                // handler's thread after this callback returns.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (!isDestroyed()) {
                            container.removeView(flashView);
                            setPiecesDraggable(true);
                        }

                    }
                });

            }
        }

        /**
         * Fireworks state callbacks cancel the timer and, once per frame change, slow the delay to
         * 14 when frame 7 is reached. Any other callback is checked only for the monster reaching
         * frame 1, which starts the fanfare.
         */
        @Override
        public void onFrameChanged(PlaybackCallback callback) {
            if (callback == fireworksView) {
                timer.tick();
                PuzzleState current = fireworksView.getCurrentModelInUse();
                int currentFrame = current.getCurrentFrame();

                // Because lastFrame is compared first, setFrameDelay(14) is called once on
                // entering frame 7, not on every callback while frame 7 is shown.
                if (lastFrame != currentFrame) {
                    if (current.getCurrentFrame() == 7) {
                        current.setFrameDelayFromCount(14);
                    }
                    lastFrame = currentFrame;
                }
            } else {    // if waiting for monster
                if (waitingForLanding && (callback == monsterView) && (monsterView.getCurrentModelInUse().getCurrentFrame() == 1)) {
                    waitingForLanding = false;
                    fanfarePlayer.start();
                    fanfarePlaying.set(true);
                }
            }
        }

        /**
         * autoPause() pauses every active pool stream. Each MediaPlayer is paused only while its
         * flag shows it is playing.
         */
        @Override
        public void onPause(PlaybackCallback callback) {
            soundPool.autoPause();

            if (successPlaying.get()) {
                successPlayer.pause();
            }

            if (fanfarePlaying.get()) {
                fanfarePlayer.pause();
            }
        }

        @Override
        public void onStopped(PlaybackCallback callback) {
            
        }

        /**
         * Resumes the pool streams. It restarts only players whose flag is still set, so a sound
         * that already completed is not played again.
         */
        @Override
        public void onResume(PlaybackCallback callback) {
            soundPool.autoResume();

            if (successPlaying.get()) {
                successPlayer.start();
            }

            if (fanfarePlaying.get()) {
                fanfarePlayer.start();
            }

        }
    }

    /*
     * Plays a timed reward scene over the fragment: RewardScene2 fills a container with a dimmed
     * backdrop, a full-screen touch layer and 17 rising bubbles, then wires them to the fragment's
     * game loop and touch controller. Bubble motion comes from PuzzleState actions: SwayPattern
     * steers the heading around 90, SpinEffect sets spin angles for the reward bubbles, and bounds
     * callbacks turn a hit into a pop or a spin. start() keeps the bubbles frozen and invisible. One
     * timer releases them and the music after 1300 ms, and another fades the backdrop out after 7700
     * ms. When that fade reaches zero, dragging of pieces is re-enabled. release() and releaseAudio()
     * drop the scene's views and audio separately.
     */

    /**
     * The only concrete reward scene: bubbles that pop on touch or spin and then pop, a startup
     * sound, background music and a dark backdrop that fades in and later out. It receives bubble
     * toggle and animation callbacks itself, as ToggleListener and GameListener.
     */
    private class RewardScene2 extends RewardStage implements ToggleListener, GameListener {

        /**
         * Delay in milliseconds, counted from start(), before bubbles become visible and move and
         * the music starts.
         */
        private final static int BUBBLES_ENABLE_ACTION_TIME = 1300;
        /**
         * Delay in milliseconds, counted from start(), before the backdrop fades out and the
         * complete image is shown.
         */
        private final static int REWARD_OVERLAY_ACTION_START_TIME = 7700;
        /**
         * Seventeen views in creation order; index 0 (the first plain bubble) is the one whose
         * sequence end cancels both timers.
         */
        private AnimatedImageView[] bubbles;
        private SoundPool soundPool;
        /**
         * Maps a raw resource id to the id the sound pool returned for it; a missing key reads as
         * 0.
         */
        private SparseIntArray soundIds;
        private MediaPlayer mediaPlayer;
        /**
         * Set when the start timer begins playback and cleared on completion, so pause and resume
         * only touch the player while the song is actually playing.
         */
        private AtomicBoolean musicPlaying;
        private GameImageView overlay;
        /**
         * Alternates between the two spin sounds on every reward-bubble hit.
         */
        private boolean spinSoundToggle;
        private FrameLayout container;
        private ImageView touchView;
        /**
         * Built from the bubbles array, so bubbles must exist before it is created.
         */
        private final BalloonTouchListener touchListener;
        private FrameCounter overlayTimer;
        private final FrameCounter startTimer;
        public RewardScene2 (FrameLayout rewardContainer) {
            super();
            // Runs first so that mediaPlayer and musicPlaying exist before any timer or pause
            // callback can use them.
            initMediaPlayer();
            spinSoundToggle = true;
            container = rewardContainer;
            // Transparent full-size view that carries the touch listener; start() adds it last so
            // it sits above the bubbles.
            touchView = new ImageView(getContext());
            FrameLayout.LayoutParams bounds = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            touchView.setBackgroundResource(0);
            touchView.setLayoutParams(bounds);
            // Must follow the container assignment because every bubble factory adds its views to
            // container right away.
            createBubbles();
            touchListener = new BalloonTouchListener(bubbles);
            touchView.setOnTouchListener(touchListener);
            // The sound pool loads these four resources once; duplicates in the list would share a
            // single pool slot.
            loadSounds(R.raw.bubble_pop_3, R.raw.reward_jippie, R.raw.bubble_spin_1, R.raw.bubble_spin_2);
            overlayTimer = new FrameCounter() {
                @Override
                public void onThreshold() {
                    // Both checks let a timer that fires after the fragment is destroyed, or after
                    // release() cleared the overlay, do nothing.
                    if (!isDestroyed() && overlay != null) {
                        // Fade out the overlay image
                        PuzzleState model = overlay.getCurrentModelInUse();
                        // The alpha animation is switched off and reset before the new 0.7 to 0.0
                        // range is set, so the fade starts from the fully dimmed level instead of
                        // where the earlier animation stopped.
                        model.setAlphaAnimating(false);
                        model.reset();
                        model.setAlphaRange(0.7f, 0.0f);
                        model.setAlphaDuration(1000);
                        model.setAlphaAnimating(true);
                        // Fade in the whole image
                        showCompleteImage();
                    }
                }
            };
            overlayTimer.setThreshold(REWARD_OVERLAY_ACTION_START_TIME);
            // After 1300 ms, starts the music and un-freezes every bubble that start() froze and
            // hid.
            startTimer = new FrameCounter() {
                @Override
                public void onThreshold() {
                    // The bubbles check skips the work once release() has cleared the array.
                    if (!isDestroyed() && bubbles != null) {
                        mediaPlayer.start();
                        musicPlaying.set(true);
                        for (AnimatedImageView balloon : bubbles) {
                            PuzzleState m = balloon.getCurrentModelInUse();
                            m.setMoving(true);
                            m.setPlaying(true);
                            // The alpha change is posted to handler rather than applied directly,
                            // and it re-checks isDestroyed() because it runs later.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isDestroyed()) {
                                        balloon.setAlpha(1.0f);
                                    }
                                }
                            });
                        }
                    }
                }
            };
            startTimer.setThreshold(BUBBLES_ENABLE_ACTION_TIME);
        }

        // ====== BUBBLES GAMMA - KAPPA ======
        private AnimatedImageView createBubbleGamma () {
            // The plain bubbles below differ only in reference position, rise speed and sway; each
            // uses a 173 x 173 reference size, a single drawable frame and its own burst.
            final BubbleTarget bubbleBurst = new BubbleTarget(getContext(), 1);
            // Placed at reference point (84, 664) with rise 3.4, it swings 17 either side of 90
            // and changes direction every 10 steps.
            return createBubble(173, 173, 84, 664, new int[] {
                            R.drawable.bubble3}, new int[] {0}, 3.4f, new SwayPattern(17, 10)
                    , bubbleBurst);
        }
        private AnimatedImageView createBubbleEpsilon () {
            final BubbleTarget bubbleBurst = new BubbleTarget(getContext(), 1);
            return createBubble(173, 173, 334, 664, new int[] {
                            R.drawable.bubble3}, new int[] {0}, 3.6f, new SwayPattern(16, 12)
                    , bubbleBurst);
        }
        private AnimatedImageView createBubbleZeta () {
            final BubbleTarget bubbleBurst = new BubbleTarget(getContext(), 1);
            return createBubble(173, 173, 678, 664, new int[] {
                            R.drawable.bubble3}, new int[] {0}, 3.8f, new SwayPattern(13, 15)
                    , bubbleBurst);
        }
        private AnimatedImageView createBubbleEta () {
            final BubbleTarget bubbleBurst = new BubbleTarget(getContext(), 1);
            return createBubble(173, 173, 884, 664, new int[] {
                            R.drawable.bubble3}, new int[] {0}, 3.4f, new SwayPattern(18, 9)
                    , bubbleBurst);
        }
        private AnimatedImageView createBubbleTheta () {
            final BubbleTarget bubbleBurst = new BubbleTarget(getContext(), 1);
            return createBubble(173, 173, 424, 834, new int[] {
                            R.drawable.bubble3}, new int[] {0}, 3.6f, new SwayPattern(11, 10)
                    , bubbleBurst);
        }
        private AnimatedImageView createBubbleIota () {
            final BubbleTarget bubbleBurst = new BubbleTarget(getContext(), 1);
            return createBubble(173, 173, 624, 884, new int[] {
                            R.drawable.bubble3}, new int[] {0}, 4.0f, new SwayPattern(17, 10)
                    , bubbleBurst);
        }
        private AnimatedImageView createBubbleKappa () {
            final BubbleTarget bubbleBurst = new BubbleTarget(getContext(), 1);
            return createBubble(173, 173, 84, 994, new int[] {
                            R.drawable.bubble3}, new int[] {0}, 3.4f, new SwayPattern(17, 14)
                    , bubbleBurst);
        }
        // ====== BUBBLES ALPHA - DELTA ======
        private AnimatedImageView createBubbleAlpha () {
            final BubbleTarget bubbleBurst = new BubbleTarget(getContext(), 1);
            return createBubble(173, 173, 324, 994, new int[] {
                            R.drawable.bubble3}, new int[] {0}, 3.2f, new SwayPattern(16, 10)
                    , bubbleBurst);
        }
        private AnimatedImageView createBubbleBeta () {
            final BubbleTarget bubbleBurst = new BubbleTarget(getContext(), 1);
            return createBubble(173, 173, 664, 1114, new int[] {
                            R.drawable.bubble3}, new int[] {0}, 3.6f, new SwayPattern(16, 10)
                    , bubbleBurst);
        }
        private AnimatedImageView createBubbleDelta () {
            final BubbleTarget bubbleBurst = new BubbleTarget(getContext(), 1);
            return createBubble(173, 173, 854, 1154, new int[] {
                            R.drawable.bubble3}, new int[] {0}, 3.6f, new SwayPattern(19, 14)
                    , bubbleBurst);
        }
        // ====== SPECIAL BUBBLES ALPHA - ETA ======
        private AnimatedImageView createRewardBubbleAlpha () {
            // Each reward bubble has two drawables: frame 0 is shown while it rises, and the swap
            // list names frame 1 as the alternative.
            int[] frameIds = { R.drawable.reward_bubbles1_05, R.drawable.reward_bubbles1_5 };
            int[] frames = { 0 };
            int[] swapFrames = { 1 };
            final BubbleTarget bubbleBurst = new BubbleTarget(getContext(), 1);
            // Reference size 185 x 187 at (477, 658); loop 0, rise 3.2, and a sway of 14 either
            // side of 90 every 9 steps.
            return createRewardBubble(185, 187, 477, 658, frameIds, frames,
                            0, 3.2f, new SwayPattern(14, 9), bubbleBurst,
                            swapFrames, 1
                    );
        }
        private AnimatedImageView createRewardBubbleBeta () {
            int[] frameIds = { R.drawable.reward_bubbles1_04, R.drawable.reward_bubbles1_4 };
            int[] frames = { 0 };
            int[] swapFrames = { 1 };
            final BubbleTarget bubbleBurst = new BubbleTarget(getContext(), 1);
            return createRewardBubble(205, 207, 106, 777, frameIds, frames,
                            0, 3.2f, new SwayPattern(14, 12), bubbleBurst,
                            swapFrames, 1
                    );
        }
        private AnimatedImageView createRewardBubbleGamma () {
            int[] frameIds = { R.drawable.reward_bubbles1_03, R.drawable.reward_bubbles1_3 };
            int[] frames = { 0 };
            int[] swapFrames = { 1 };
            final BubbleTarget bubbleBurst = new BubbleTarget(getContext(), 1);
            return createRewardBubble(231, 233, 813, 785, frameIds, frames,
                            0, 3.8f, new SwayPattern(16, 14), bubbleBurst,
                            swapFrames, 1
                    );
        }
        private AnimatedImageView createRewardBubbleDelta () {
            int[] frameIds = { R.drawable.reward_bubbles1_02, R.drawable.reward_bubbles1_2 };
            int[] frames = { 0 };
            int[] swapFrames = { 1 };
            final BubbleTarget bubbleBurst = new BubbleTarget(getContext(), 1);
            return createRewardBubble(205, 207, 546, 967, frameIds, frames,
                            0, 3.8f, new SwayPattern(15, 15), bubbleBurst,
                            swapFrames, 1
                    );
        }
        private AnimatedImageView createRewardBubbleEpsilon () {
            int[] frameIds = { R.drawable.reward_bubbles1_05, R.drawable.reward_bubbles1_5 };
            int[] frames = { 0 };
            int[] swapFrames = { 1 };
            final BubbleTarget bubbleBurst = new BubbleTarget(getContext(), 1);
            return createRewardBubble(218, 220, 780, 921, frameIds, frames,
                            0, 3.4f, new SwayPattern(17, 16), bubbleBurst,
                            swapFrames, 1
                    );
        }
        private AnimatedImageView createRewardBubbleZeta () {
            int[] frameIds = { R.drawable.reward_bubbles1_03, R.drawable.reward_bubbles1_3 };
            int[] frames = { 0 };
            int[] swapFrames = { 1 };
            final BubbleTarget bubbleBurst = new BubbleTarget(getContext(), 1);
            return createRewardBubble(185, 187, 297, 848, frameIds, frames,
                            0, 3.6f, new SwayPattern(14, 11), bubbleBurst,
                            swapFrames, 1
                    );
        }
        private AnimatedImageView createRewardBubbleEta () {
            int[] frameIds = { R.drawable.reward_bubbles1_04, R.drawable.reward_bubbles1_4 };
            int[] frames = { 0 };
            int[] swapFrames = { 1 };
            final BubbleTarget bubbleBurst = new BubbleTarget(getContext(), 1);
            return createRewardBubble(205, 207, 426, 1117, frameIds, frames,
                            0, 3.74f, new SwayPattern(17, 14), bubbleBurst,
                            swapFrames, 1
                    );
        }
        /**
         * Builds one poppable bubble sized and placed in reference units, adds it and its burst to
         * the container, and returns it. The container must already be set. The first bounds
         * callback hides the bubble for good and shows the burst instead.
         */
        private AnimatedImageView createBubble (final int heightReference, int widthReference, int srcX, int srcY,
            int[] frameIds, int[] frames, float rise, SwayPattern sway, final BubbleBase balloonBurst) {
            // Size comes from the reference height; the width is computed from that scaled height
            // and the reference width/height pair, so 173 x 173 stays square on any screen.
            int height = GameUtils.toScaledHeight(heightReference);
            int width = GameUtils.scaleValue(height, heightReference, widthReference);
            FrameLayout.LayoutParams balloonBounds = new FrameLayout.LayoutParams(
                    width, height, Gravity.START|Gravity.TOP);
            final AnimatedImageView balloon =
                    new AnimatedImageView(getContext(), 3);
            balloon.setLayoutParams(balloonBounds);
            // The reference x and y coordinates are converted to pixels separately, by width and
            // by height.
            balloon.setX(GameUtils.toWidthPx(srcX));
            balloon.setY(GameUtils.toHeightPx(srcY));
            PuzzleState balloonModel = new PuzzleState();
            balloonModel.setFrames(frameIds);
            balloonModel.setFrameSequence(frames);
            balloonModel.setPlaying(false);
            balloonModel.setMoving(true);
            // Plain bubbles always use loop 0, while reward bubbles take the loop value from their
            // caller.
            balloonModel.setStartFrame(0);
            balloonModel.setVelocity(rise, 90.0);
            // Action 100 is the starting state that SwayPattern reads as 'swing right first'.
            balloonModel.state.set(100);
            balloon.setModels(balloonModel);
            balloon.setAnimationListener(this);
            // Gives the bubble a y limit one bubble height above zero.
            balloon.setMaxY(-height);
            balloon.setSwayPattern(sway);
            balloon.setToggleListener(this);
            balloon.setBurst(balloonBurst);
            // Turns the hit into a pop: the bubble stops, becomes inactive and hidden, and its
            // action becomes 101.
            balloon.setBoundsListener(new ViewBoundsListener() {
                @Override
                public void onBoundsComputed(View v, Rect bd) {
                    if (!isDestroyed()) {
                        PuzzleState m = balloon.getCurrentModelInUse();
                        m.setMoving(false);
                        balloon.setActive(false);
                        m.state.set(101);
                        BubbleBase b = balloon.getBurst();
                        // The bubble is hidden even when it has no burst, so it always vanishes on
                        // a hit.
                        balloon.setAlpha(0.0f);
                        if (b != null) {
                            b.positionAt(bd);
                            // The pop sound plays only when a burst view exists to show the pop.
                            GameUtils.playSound(soundPool, soundIds.get(R.raw.bubble_pop_3));
                        }
                    }
                }
            });
            // The scene listens to both the bubble and its burst, but onToggled ignores every
            // toggle.
            balloonBurst.setToggleListener(this);
            container.addView(balloon);
            // The burst is added right after its own bubble, so later bubbles draw above earlier
            // bursts.
            container.addView(balloonBurst);
            return balloon;
        }
        /**
         * Like createBubble, but the bubble spins through actions 104/105 through SpinEffect,
         * keeps its second frame set, and bounces instead of disappearing when popped.
         */
        private AnimatedImageView createRewardBubble (final int heightReference, int widthReference, int srcX, int srcY,
            int[] frameIds, int[] frames, int loop, float rise, SwayPattern sway, final BubbleBase balloonBurst,
            final int[] swapFrames, final int rate) {
            int height = GameUtils.toScaledHeight(heightReference);
            int width = GameUtils.scaleValue(height, heightReference, widthReference);
            FrameLayout.LayoutParams balloonBounds = new FrameLayout.LayoutParams(
                    width, height, Gravity.START|Gravity.TOP);
            final AnimatedImageView balloon =
                    new AnimatedImageView(getContext(), 2);
            balloon.setLayoutParams(balloonBounds);
            balloon.setX(GameUtils.toWidthPx(srcX));
            balloon.setY(GameUtils.toHeightPx(srcY));
            PuzzleState balloonModel = new PuzzleState();
            balloonModel.setFrames(frameIds);
            balloonModel.setFrameSequence(frames);
            balloonModel.setPlaying(false);
            balloonModel.setMoving(true);
            balloonModel.setStartFrame(loop);
            balloonModel.setVelocity(rise, 90.0);
            balloonModel.state.set(100);
            balloon.setModels(balloonModel);
            balloon.setAnimationListener(this);
            balloon.setMaxY(-height);
            // Unlike plain bubbles, reward bubbles also get a lower y limit equal to the screen's
            // short side.
            balloon.setMinY(GameUtils.screenShortSide);
            balloon.setFrameIndexes(swapFrames);
            balloon.setStartFrame(rate);
            balloon.setSwayPattern(sway);
            // 25 is the step SpinEffect adds to its running rotation on each qualifying call.
            balloon.setRotator(new SpinEffect(25));
            balloon.setToggleListener(this);
            balloon.setBurst(balloonBurst);
            // Every hit plays a spin sound. While the action is 104 or 105 the hit just flips it,
            // which moves the SpinEffect target between 220 and 320. Any other action ends the
            // bubble's flight with a bounce and a burst.
            balloon.setBoundsListener(new ViewBoundsListener() {
                @Override
                public void onBoundsComputed(View v, Rect bd) {
                    if (!isDestroyed()) {
                        PuzzleState m = balloon.getCurrentModelInUse();
                        int action = m.state.get();
                        // The toggle flips on every hit, so spin_1 and spin_2 alternate across all
                        // reward bubbles, not per bubble.
                        int soundId = spinSoundToggle ? R.raw.bubble_spin_1 : R.raw.bubble_spin_2;
                        spinSoundToggle = !spinSoundToggle;
                        GameUtils.playSound(soundPool, soundIds.get(soundId));
                        if (action == 104) {
                            m.state.set(105);
                        }
                        else if (action == 105) {
                            m.state.set(104);
                        }
                        else {
                            // Frame animation and movement stop before bounce(), so the model no
                            // longer steers the view while it bounces.
                            m.setPlaying(false);
                            m.setMoving(false);
                            balloon.startPick(bd);
                            BubbleBase b = balloon.getBurst();
                            if (b != null) {
                                b.positionAt(bd);
                                GameUtils.playSound(soundPool, soundIds.get(R.raw.bubble_pop_3));
                            }
                            // Raises the popped bubble above its siblings so its bounce is not
                            // hidden by bubbles added later.
                            v.bringToFront();
                        }
                    }
                }
            });
            balloonBurst.setToggleListener(this);
            container.addView(balloon);
            container.addView(balloonBurst);
            return balloon;
        }
        /**
         * Removes duplicate ids first, so the pool is sized to the distinct count (4 for the
         * constructor's call) and each resource loads once.
         */
        private void loadSounds (int ... resIds) {
            Set<Integer> resIdSet = new HashSet<>();
            for (int id : resIds)
                resIdSet.add(id);
            soundIds = new SparseIntArray();
            soundPool = GameUtils.createSoundPool(resIdSet.size());
            for (int id : resIdSet) {
                // Stores the pool's id under the raw resource id so callers look sounds up by
                // resource, for example soundIds.get(R.raw.bubble_pop_3).
                soundIds.put(id, soundPool.load(getContext(), id, 1));
            }
        }
        /**
         * Adds the dark backdrop. It starts at alpha 0 and, 400 ms after its animation begins,
         * fades up to 0.7 over 1000 ms; overlayTimer later reverses it.
         */
        private void addBackgroundOverlay () {
            PuzzleState overlayModel = new PuzzleState();
            overlayModel.setAlphaRange(0.0f, 0.7f);
            overlayModel.setAlphaDuration(1000);
            overlayModel.setAlphaDelay(400);
            overlayModel.setAlphaAnimating(true);
            overlay = new GameImageView(getContext());
            overlay.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START|Gravity.TOP));
            overlay.setModels(overlayModel);
            overlay.setAnimationListener(this);
            // Setting alpha to 0 up front keeps the backdrop invisible until its delayed fade-in
            // runs.
            overlay.setAlpha(0.0f);
            GameUtils.applyBackground(overlay, GameUtils.loadScaledDrawable(getResources(), R.drawable.reward_background_black));
            // Index 0 places the backdrop beneath every bubble and burst already in the container;
            // the touch view added later sits above it.
            container.addView(overlay, 0);
            // start() registers this view with the top overlay; release() switches the layer back
            // to LAYER_TYPE_NONE.
            GameUtils.setLayerType(View.LAYER_TYPE_HARDWARE, overlay);
        }
        /**
         * Creates the song player, which does not start playing here, along with the playing flag
         * that the completion callback clears.
         */
        private void initMediaPlayer () {
            mediaPlayer = MediaPlayer.create(getContext(), R.raw.startsong_ultrashort2);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (!isDestroyed()) {
                        musicPlaying.set(false);
                    }
                }
            });
            musicPlaying = new AtomicBoolean(false);
        }
        /**
         * autoPause pauses all streams in the sound pool; the song is paused only if it is
         * actually playing, so resume cannot start it early.
         */
        @Override
        public void onPause(PlaybackCallback g_) {
            soundPool.autoPause();
            if (musicPlaying.get()) {
                mediaPlayer.pause();
            }
        }
        @Override
        public void onResume(PlaybackCallback g_) {
            soundPool.autoResume();
            // Resumes the song only if it was playing, so a pause before the 1300 ms start timer
            // does not start the music too early.
            if (musicPlaying.get()) {
                mediaPlayer.start();
            }
        }
        @Override
        public void onPieceEvent(PlaybackCallback g_) {
        }
        @Override
        public void onStopped(PlaybackCallback g_) {
        }
        /**
         * Only the first bubble's end matters: it cancels both pending timers, even though the
         * other bubbles may still be moving.
         */
        @Override
        public void onFrameChanged(PlaybackCallback g_) {
            if (g_ == bubbles[0]) {
                startTimer.tick();
                overlayTimer.tick();
            }
        }
        /**
         * Watches only the backdrop's alpha events; pieces become draggable again once an alpha
         * event finds the backdrop fully transparent, which happens at the end of the 0.7 to 0.0
         * fade set by overlayTimer.
         */
        @Override
        public void onAnimationEvent(PlaybackCallback g_, int action, GameImageView.AnimationEventType eventType) {
            if (!isDestroyed() && overlay != null && g_ == overlay && eventType == GameImageView.AnimationEventType.ALPHA) {
                // the background overlay has faded out
                if (overlay.getAlpha() == 0.0f) {
                    setPiecesDraggable(true);
                }
            }
        }
        /**
         * Frees the pool and the player and clears both fields so a second call does nothing;
         * release() does not do this, so both calls are needed.
         */
        @Override
        public void onDestroy(PlaybackCallback g_) {
            if (soundPool != null) {
                soundPool.release();
                soundPool = null;
            }
            if (mediaPlayer != null) {
                // reset() runs before release() on the player, and the field is cleared so later
                // checks see it as gone.
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
        /**
         * Array order is also the order views join the container, so later entries draw above
         * earlier ones, and index 0 is the bubble watched by onSequenceEnd.
         */
        private void createBubbles () {
            bubbles = new AnimatedImageView[] {
                createBubbleGamma(), createBubbleEpsilon(), createRewardBubbleAlpha(), createBubbleZeta(),
                createBubbleEta(), createRewardBubbleBeta(), createBubbleTheta(), createBubbleIota(),
                createRewardBubbleGamma(), createBubbleKappa(), createBubbleAlpha(), createRewardBubbleDelta(),
                createRewardBubbleEpsilon(), createRewardBubbleZeta(), createBubbleBeta(), createRewardBubbleEta(),
                createBubbleDelta()
            };
        }
        @Override
        public void onToggled(boolean toggled) {
        }
        /**
         * Shows the scene. rootLayout, touchController and overlay must be set, and the
         * constructor must have run, because the bubbles and sounds already exist. Bubbles stay
         * frozen and transparent until startTimer fires.
         */
        @Override
        public void start() {
            // The backdrop is created here rather than in the constructor, so it goes in at index
            // 0 beneath the bubbles that are already there.
            addBackgroundOverlay();
            rootLayout.addView(container);
            // Added after everything else so the touch view is topmost and receives the touches
            // its listener passes to the bubbles.
            container.addView(touchView);
            touchController.addTouchableView(touchView, true);
            gameLoop.addCallback(overlay);
            for (AnimatedImageView balloon : bubbles) {
                PuzzleState m = balloon.getCurrentModelInUse();
                m.setMoving(false);
                m.setPlaying(false);
                // Hides each bubble so none shows before startTimer sets alpha back to 1.
                balloon.setAlpha(0.0f);
                gameLoop.addCallback(balloon);
                // The burst views are registered too, so pops appear on the top overlay as well.
                gameLoop.addCallback(balloon.getBurst());
            }
            // perform the delayed actions in this scene
            overlayTimer.start();
            // Both timers count from this moment, so the bubbles appear at 1300 ms and the
            // backdrop fades out at 7700 ms.
            startTimer.start();
            // play startup sound
            GameUtils.playSound(soundPool, soundIds.get(R.raw.reward_jippie));
        }
        /**
         * Drops view and sound-map references; the pool and player are freed only by
         * releaseAudio().
         */
        @Override
        public void release() {
            if (overlay != null) {
                GameUtils.setLayerType(View.LAYER_TYPE_NONE, overlay);
                overlay = null;
            }
            // Clearing the map means later lookups would find no sound ids.
            if (soundIds != null) {
                soundIds.clear();
                soundIds = null;
            }
            // Pending timers see overlay and bubbles as null, so their bodies skip all work after
            // this point.
            overlayTimer = null;
            touchView = null;
            bubbles = null;
            container = null;
        }
    }

    /*
     * Runs the celebration shown when a puzzle is finished. A dimmed background fades in, a set of
     * balloons and bubbles rises and sways, and each balloon pops with its bubble bursting and a sound
     * playing. The BalloonRewardLayer constructor builds the views, sounds, music and two
     * FrameCounter timers, and start() attaches them to rootLayout, overlay and touchController
     * before starting both timers. After a 1300 ms delay releaseTimer shows the balloons, sets them
     * moving and starts the music; after a 9500 ms delay showTimer fades the background out and calls
     * showCompleteImage. View callbacks such as onModelReady and onPropertyChanged come back into the
     * layer, and release() and releaseAudio() let go of views and audio.
     */

    // Reward layer of floating balloons that pop and play sounds

    private class BalloonRewardLayer extends RewardStage implements GameListener, ToggleListener {

        /**
         * Set to true when releaseTimer starts the music and to false on completion. onPause and
         * onResume check it so only music that was actually playing is paused or restarted.
         */
        private AtomicBoolean musicPlaying;
        private SoundPool soundPool;
        /**
         * Maps a raw resource id to the sample id that SoundPool.load returned. Playback always
         * looks the sound up by resource id.
         */
        private SparseIntArray soundIds;
        private GameImageView congratsView;
        private MediaPlayer music;
        private FrameCounter showTimer, releaseTimer;
        /**
         * Index 0 is the turquoise bubble, the only playback that onModelReady reacts to.
         */
        private AnimatedImageView balloons[];
        private View touchView;
        private final BalloonTouchListener touchListener;
        private FrameLayout container;


        @Override
        public void onFrameChanged(PlaybackCallback playback) {
            // Events from any other balloon or view are ignored, so the timers reset only on the
            // first balloon's model.
            if(playback == balloons[0]) {
                showTimer.tick();
                releaseTimer.tick();
            }
        }

        /**
         * The congrats view goes in at index 0 of a container that already holds the balloons and
         * bubbles, so it sits behind them. The container is attached to rootLayout only after
         * that.
         */
        @Override
        public void start() {
            addCongratsView();
            rootLayout.addView(container);
            container.addView(touchView);
            touchController.addTouchableView(touchView, true);
            gameLoop.addCallback(congratsView);

            // Balloons built by addBalloonWithSound start animating and moving. Here they are
            // frozen and hidden until releaseTimer turns them back on.
            for (AnimatedImageView img:balloons) {
                PuzzleState model = img.getCurrentModelInUse();
                model.setMoving(false);
                model.setPlaying(false);
                img.setAlpha(0);
                gameLoop.addCallback(img);
                gameLoop.addCallback(img.getBurst());
            }


            showTimer.start();
            releaseTimer.start();

            // The cheer plays as soon as the stage starts, before any timer fires.
            GameUtils.playSound(soundPool, soundIds.get(R.raw.reward_jippie));
        }

        /**
         * Only references are dropped here. The SoundPool and MediaPlayer are freed separately in
         * releaseAudio.
         */
        @Override
        public void release() {
            if(congratsView != null) {
                // The hardware layer set in addCongratsView is removed before the reference is
                // cleared.
                GameUtils.setLayerType(View.LAYER_TYPE_NONE, congratsView);
                congratsView = null;
            }
            if(soundIds != null) {
                soundIds.clear();
                soundIds = null;
            }
            showTimer = null;
            touchView = null;
            balloons = null;
            container = null;
        }

        @Override
        public void onPause(PlaybackCallback playback) {
            // autoPause pauses every active SoundPool stream; autoResume in onResume restarts
            // them.
            soundPool.autoPause();
            if(musicPlaying.get())
                music.pause();
        }
        @Override
        public void onResume(PlaybackCallback playback) {
            soundPool.autoResume();
            if(musicPlaying.get()) {
                music.start();

            }
        }

        private void initMusic() {
            // The MediaPlayer is created from the raw resource. Its completion listener returns
            // early when isDestroyed() is true and otherwise marks the music as no longer playing.
            music = MediaPlayer.create(getContext(), R.raw.music_success_newsong);
            music.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if(isDestroyed())
                        return;
                    musicPlaying.set(false);

                }
            });

            musicPlaying = new AtomicBoolean(false);
        }

        /**
         * Ids are collected into a set so each resource is loaded only once, and the pool is sized
         * to the number of distinct ids. The six ids passed in the constructor are all different,
         * so the pool gets 6 streams.
         */
        private void loadSounds(int ...ids) {
            Set<Integer> soundSet = new HashSet<Integer>();
            for(int id:ids) {
                soundSet.add(id);
            }
            soundIds = new SparseIntArray();
            soundPool = GameUtils.createSoundPool(soundSet.size());
            for(int id:soundSet) {
                // Each load uses priority 1, and its returned sample id is stored under the
                // resource id.
                soundIds.put(id, soundPool.load(getContext(), id, 1));
            }
        }

        /**
         * Seven frames. sequence picks image indices, animFrames and startFrame 3 go to the view,
         * and the pop callback adds a voice clip after the bubble sound.
         */
        private AnimatedImageView createBalloonSet1() {

            final int []imgs = { R.drawable.reward_balloon5_00, R.drawable.reward_balloon5_01, R.drawable.reward_balloon5_02, R.drawable.reward_balloon5_03, R.drawable.reward_balloon5_04, R.drawable.reward_balloon5_05, R.drawable.reward_balloon5_06 };
            int []sequence = { 0, 1, 0, 1, 2, 1 };
            int animFrames[] = { 4, 5, 4, 5, 6, 5 };
            PopCallback callback = new PopCallback() {
                @Override
                public void onPop() {
                    GameUtils.playSound(soundPool, soundIds.get(R.raw.rewardfall_fear_male_voices_1));
                }
            };
            // Source size 630 x 367, placed at design coordinates (757, 1005), with animation
            // delay 15, scale 3.8 and a sway of 9 degrees that flips every 13 steps.
            return addBalloonWithSound(345+285, 367, 757, 1005, imgs, sequence,
                    0, 15, 3.8f, new SwayPattern(9, 13), new BalloonAnchor(getContext(), 1), animFrames, 3, callback);


        }

        /**
         * Six frames with a laughter clip on pop. Source size 565 x 243, placed at (449, 1198),
         * with a sway of 4 degrees every 12 steps.
         */
        private AnimatedImageView createBalloonSet2() {
            final int []imgs = { R.drawable.reward_balloon2_00, R.drawable.reward_balloon2_01, R.drawable.reward_balloon2_02, R.drawable.reward_balloon2_03, R.drawable.reward_balloon2_04, R.drawable.reward_balloon2_05 };
            int []sequence = { 0, 1, 0, 1, 2, 1 };
            int animFrames[] = { 4, 5, 4, 5 };
            PopCallback cb = new PopCallback() {
                @Override
                public void onPop() {
                    GameUtils.playSound(soundPool, soundIds.get(R.raw.rewardfall_joke_funny_laughter_real));
                }
            };
            return addBalloonWithSound(181+384, 214+29, 449, 1198, imgs, sequence,
                    0, 14, 3.6f, new SwayPattern(4, 12), new BalloonAnchor(getContext(), 1), animFrames, 3, cb);
        }


        /**
         * Its bubble sits 130 units lower than the default anchor. It has the slowest sway here, 9
         * degrees every 27 steps.
         */
        private AnimatedImageView createBalloonSet3() {
            final int []imgs = { R.drawable.reward_balloon6_00, R.drawable.reward_balloon6_01, R.drawable.reward_balloon6_02, R.drawable.reward_balloon6_03, R.drawable.reward_balloon6_04, R.drawable.reward_balloon6_05 };
            int []sequence = { 0, 1, 0, 1, 2, 1 };
            int animFrames[] = { 3, 4, 3, 4, 5, 4 };
            PopCallback cb = new PopCallback() {
                @Override
                public void onPop() {
                    GameUtils.playSound(soundPool, soundIds.get(R.raw.rewardfall_happy_hero_0));
                }
            };
            return addBalloonWithSound(166+482, 136+141, 451, 586, imgs, sequence,
                    0, 18, 3.6f, new SwayPattern(9, 27), new BalloonAnchor(getContext(), 1, 0, (int)(648/5.0f+0.5f)), animFrames, 3, cb);
        }



        /**
         * animFrames counts down from 6 instead of up. Source size 502 x 310, placed at (35,
         * 1009).
         */
        private AnimatedImageView createBalloonSet4() {
            final int []imgs = { R.drawable.reward_balloon1_00, R.drawable.reward_balloon1_01, R.drawable.reward_balloon1_02, R.drawable.reward_balloon1_03, R.drawable.reward_balloon1_04, R.drawable.reward_balloon1_05, R.drawable.reward_balloon1_06  };
            int []sequence = { 0, 1, 0, 1, 2, 1 };
            int animFrames[] = { 6, 5, 6, 5, 4, 5 };
            PopCallback cb = new PopCallback() {
                @Override
                public void onPop() {
                    GameUtils.playSound(soundPool, soundIds.get(R.raw.rewardfall_chipmunk_laughing_at_2));
                }
            };

            return addBalloonWithSound(13+489, 150+160, 35, 1009, imgs, sequence,
                    0, 14, 3.6f, new SwayPattern(4, 12), new BalloonAnchor(getContext(), 1), animFrames, 3, cb);
        }

        /**
         * A plain bubble with one image. It goes through addBalloon, so it has no pop animation or
         * extra sound.
         */
        private AnimatedImageView createBubble() {
            final  int[] imgs = {R.drawable.balloon_lightblue_02};
            int []sequence = { 0 };

            return addBalloon(260,243, 848, 670, imgs, sequence,
                    12, 3.4f, new SwayPattern(8, 10), new BalloonAnchor(getContext(), 1));
        }

        private AnimatedImageView createTurquoiseBubble() {
            final int[] imgs = {R.drawable.balloon_turquoise_02};
            int []sequence = { 0 };

            return addBalloon(246,231, 75, 687, imgs, sequence,
                    12, 3.8f, new SwayPattern(7, 25), new BalloonAnchor(getContext(), 1));

        }


        @Override
        public void onPieceEvent(PlaybackCallback playback) {
        }

        @Override
        public void onStopped(PlaybackCallback playback) {

        }

        /**
         * The MediaPlayer is reset before it is released. Both fields are set to null, so a second
         * call does nothing.
         */
        @Override
        public void onDestroy(PlaybackCallback playback) {
            if(soundPool != null) {

                soundPool.release();
                soundPool = null;
            }

            if(music != null) {
                music.reset();
                music.release();
                music = null;
            }
        }

        /**
         * Dragging is turned back on only when the congrats view's alpha animation lands exactly
         * on 0. That happens after showTimer reverses its range to 0.7 to 0.
         */
        @Override
        public void onAnimationEvent(PlaybackCallback playback, int propId, GameImageView.AnimationEventType event) {
            if(isDestroyed())
                return;
            if(congratsView != null) {

                // background faded out: the pieces can be moved again
                if(playback == congratsView && event == GameImageView.AnimationEventType.ALPHA && congratsView.getAlpha() == 0f) {
                    setPiecesDraggable(true);
                }
            }
        }

        /**
         * The background fades from 0 to 0.7 alpha over 1000 ms after a 400 ms delay. The view
         * starts fully transparent.
         */
        private void addCongratsView() {

            PuzzleState bgModel = new PuzzleState();
            bgModel.setAlphaRange(0,0.7f);
            bgModel.setAlphaDuration(1000);
            bgModel.setAlphaDelay(400);
            bgModel.setAlphaAnimating(true);

            congratsView = new GameImageView(getContext());
            congratsView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.START | Gravity.TOP));
            congratsView.setModels(bgModel);
            congratsView.setAnimationListener(this);
            congratsView.setAlpha(0f);
            GameUtils.applyBackground(congratsView, GameUtils.loadScaledDrawable(getResources(), R.drawable.reward_background_black));
            container.addView(congratsView, 0);
            // A hardware layer is used during the alpha animation; release() turns it off again.
            GameUtils.setLayerType(View.LAYER_TYPE_HARDWARE, congratsView);

        }

        /**
         * The order of these calls sets both the z-order inside the container and the array index.
         * Each call needs container to be set already, because it adds views to it.
         */
        private void createBalloons() {

            balloons = new AnimatedImageView[6];
            balloons[0] = createTurquoiseBubble();
            balloons[1] = createBalloonSet3();
            balloons[2] = createBubble();

            balloons[3] = createBalloonSet4();

            balloons[4] = createBalloonSet2();
            balloons[5] = createBalloonSet1();

        }

        /**
         * Builds a single-image balloon: view type 0, not animating, but marked as moving, with
         * its bubble added to the container straight after it.
         */
        private AnimatedImageView addBalloon(int sourceWidth, int sourceHeight, int offseterX, int offsetY,
                                             final int []balloonImages, int []animationSequence, int animationDelay,
                                             float scaleInPercentOfLargeScreenSide,
                                             final SwayPattern swayPattern, final BubbleBase bubble) {

            // mainValue becomes the layout height and sideValue the layout width, both derived
            // from the source size through GameUtils.
            int mainValue = GameUtils.toScaledHeight(sourceWidth);
            int sideValue = GameUtils.scaleValue(mainValue, sourceWidth, sourceHeight);

            final  AnimatedImageView balloon = new AnimatedImageView(getContext(), 0);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(sideValue, mainValue,  Gravity.START | Gravity.TOP);

            balloon.setLayoutParams(params);
            balloon.setX(GameUtils.toWidthPx(offseterX));
            balloon.setY(GameUtils.toHeightPx(offsetY));
            PuzzleState model = new PuzzleState();
            model.setLooping(true);
            model.setFrames(balloonImages);
            model.setFrameSequence(animationSequence);
            model.setPlaying(false);
            model.setMoving(true);
            model.setFrameDelayFromCount(animationDelay);
            model.setStartFrame(0);
            model.setVelocity(scaleInPercentOfLargeScreenSide, 90.0);
            // Every balloon starts in state 100, the state SwayPattern treats as its starting
            // side.
            model.state.set(100);


            balloon.setModels(model);
            balloon.setAnimationListener(this);
            // The exit offset is minus the view's own height.
            balloon.setMaxY(-mainValue);
            balloon.setSwayPattern(swayPattern);

            balloon.setToggleListener(this);

            balloon.setBurst(bubble);
            balloon.setBoundsListener(new ViewBoundsListener() {
                @Override
                public void onBoundsComputed(View view, Rect bounds) {
                    PuzzleState model = balloon.getCurrentModelInUse();
                    model.setMoving(false);
                    balloon.setActive(false);
                    model.state
                            .set(101);
                    BubbleBase bubble = balloon.getBurst();
                    balloon.setAlpha(0);
                    if(bubble != null) {
                        bubble.positionAt(bounds);
                        GameUtils.playSound(soundPool, soundIds.get(R.raw.bubble_pop_3));
                    }
                }
            });

            bubble.setToggleListener(this);

            container.addView(balloon);
            container.addView(bubble);

            return balloon;

        }

        /**
         * Same setup as addBalloon, but with view type 1, frame animation running, a
         * caller-supplied frame offset, the screen's short side as the reference size, and
         * per-frame data.
         */
        private AnimatedImageView addBalloonWithSound(int sourceWidth, int sourceHeight, int offseterX, int offsetY,
                                             final int []balloonImages, int []animationSequence,
                                             int frameOffset, int animationDelay,
                                             float scaleInPercentOfLargeScreenSide,
                                             final SwayPattern swayPattern, final BubbleBase bubble, int []animFrames, int startFrame, final PopCallback popCallback) {

            int mainValue = GameUtils.toScaledHeight(sourceWidth);
            int sideValue = GameUtils.scaleValue(mainValue, sourceWidth, sourceHeight);
            final AnimatedImageView balloon = new AnimatedImageView(getContext(), 1);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(sideValue, mainValue,  Gravity.START | Gravity.TOP);

            balloon.setLayoutParams(params);
            balloon.setX(GameUtils.toWidthPx(offseterX));
            balloon.setY(GameUtils.toHeightPx(offsetY));
            PuzzleState model = new PuzzleState();
            model.setLooping(true);
            model.setFrames(balloonImages);
            model.setFrameSequence(animationSequence);
            model.setPlaying(true);
            model.setMoving(true);
            model.setFrameDelayFromCount(animationDelay);
            model.setStartFrame(frameOffset);
            model.setVelocity(scaleInPercentOfLargeScreenSide, 90.0);
            model.state.set(100);

            balloon.setModels(model);
            balloon.setAnimationListener(this);
            balloon.setMaxY(-mainValue);
            balloon.setMinY(GameUtils.screenShortSide);
            balloon.setFrameIndexes(animFrames);
            balloon.setStartFrame(startFrame);

            balloon.setSwayPattern(swayPattern);

            balloon.setToggleListener(this);

            balloon.setBurst(bubble);

            balloon.setBoundsListener(new ViewBoundsListener() {
                @Override
                public void onBoundsComputed(View view, Rect bounds) {
                    balloon.setActive(false);

                    PuzzleState model = balloon.getCurrentModelInUse();
                    model.setPlaying(false);
                    model.setMoving(false);
                    balloon.startReturn();

                    BubbleBase bubble = balloon.getBurst();
                    if(bubble != null) {
                        bubble.positionAt(bounds);
                        GameUtils.playSound(soundPool, soundIds.get(R.raw.bubble_pop_3));
                    }

                    if(popCallback != null) {
                        popCallback.onPop();
                    }
                }
            });
            bubble.setToggleListener(this);
            container.addView(balloon);
            container.addView(bubble);
            return balloon;

        }

        /**
         * The order matters: container must be set before createBalloons, which adds views to it,
         * and touchListener needs the finished balloons array.
         */
        public BalloonRewardLayer(FrameLayout container) {
            initMusic();
            this.container = container;
            touchView = new ImageView(getContext());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            // Resource 0 clears any background, so the touch view stays invisible.
            touchView.setBackgroundResource(0);
            touchView.setLayoutParams(params);

            createBalloons();
            touchListener = new BalloonTouchListener(balloons);

            touchView.setOnTouchListener(touchListener);

            loadSounds(R.raw.bubble_pop_3, R.raw.rewardfall_happy_hero_0, R.raw.rewardfall_chipmunk_laughing_at_2,
                    R.raw.rewardfall_joke_funny_laughter_real, R.raw.rewardfall_fear_male_voices_1, R.raw.reward_jippie);

            showTimer = new FrameCounter() {
                @Override
                public void onThreshold() {
                    if(isDestroyed())
                        return;

                    if(congratsView != null) {
                        PuzzleState model = congratsView.getCurrentModelInUse();
                        model.setAlphaAnimating(false);
                        model.reset();
                        model.setAlphaRange(0.7f, 0f);
                        model.setAlphaDuration(1000);
                        model.setAlphaAnimating(true);
                        showCompleteImage();
                    }
                }

            };

            // 9500 ms delay.
            showTimer.setThreshold(9500);

            releaseTimer = new FrameCounter() {
                @Override
                public void onThreshold() {
                    if(isDestroyed()) {
                        return;
                    }

                    if(balloons != null) {
                        music.start();
                        musicPlaying.set(true);
                        for(final AnimatedImageView balloon:balloons) {
                            PuzzleState model = balloon.getCurrentModelInUse();
                            model.setMoving(true);
                            model.setPlaying(true);
                            // Each balloon's alpha is set to 1 through a handler post, so it
                            // changes in a later message; the post is skipped if isDestroyed() is true by
                            // then.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if(isDestroyed()) {
                                        return;
                                    }
                                    balloon.setAlpha(1);
                                }
                            });
                        }
                    }
                }
            };

            // 1300 ms delay, so the balloons appear well before the background fades out.
            releaseTimer.setThreshold(1300);
        }

        @Override
        public void onToggled(boolean enabled) {

        }


    }

    /*
     * Stages a reward celebration on top of the puzzle screen, and defines the animated views, burst
     * images and motion helpers the fragment uses for its moving pieces. RewardSequence builds a
     * background, circle, stars and monster view inside a container. start() attaches them to
     * rootLayout, registers them with the game loop for rendering and schedules two timers. The end
     * of the background fade triggers the monster and sound, and the end of the monster's sequence
     * fades everything out and calls showCompleteImage. AnimatedImageView, SwayPattern and SpinEffect
     * coordinate only through the integer state codes 100 to 105 kept in each PuzzleState's state
     * field, while handler moves view changes onto the thread that created the fragment.
     */

	/**
	 * The constructor builds every view and timer but puts nothing on screen; start() must be
	 * called afterwards to attach and schedule, and release() drops the view references. Views are
	 * added to the container in setup order, so the monster draws above the stars, the stars above
	 * the circle and the circle above the background.
	 */
	private class RewardSequence extends RewardStage implements GameListener, ToggleListener
	{
		private GameImageView backgroundView;
		private GameImageView monsterView;
		private GameImageView starsView;
		private GameImageView circleView;
		private FrameLayout container; // all the reward views are added to this container
		private ImageView overlayImage; // transparent view on top of the reward views
		
		private MediaPlayer sound; // reward sound
		private AtomicBoolean soundPlaying;
		
		/**
		 * Also chooses the monster's frame sequence and frame rate in setupMonster, so the
		 * animation length follows the chosen sound.
		 */
		private final boolean useHeavySound; // heavy success sound, otherwise the applause sound
		
		private FrameCounter endTimer;
		private final FrameCounter startTimer;
		
		private final int timeoutMs = 1000;
		
		public RewardSequence(FrameLayout view, boolean play)
		{
			super();
			
			// Must be assigned before setupSound and setupMonster run, since both branch on it.
			useHeavySound = play;
			
			// create sound
			setupSound();
			
			// Must be set before the setup calls below, because each of them adds its view to this
			// container.
			container = view;
			
			setupBackground();
			setupCircle();
			setupStars();
			setupMonster();
			
			// fallback timer that fades out the background and shows the image, in case the monster animation never ends
			endTimer = new FrameCounter()
			{
				@Override
				public void onThreshold()
				{
					// Guards against firing after the fragment is destroyed or after release() has
					// nulled the views. The background's current alpha run is stopped and reset
					// before it is reversed from 0.7 to 0 over 1000 ms.
					if (!isDestroyed() && backgroundView != null)
					{
						PuzzleState model = backgroundView.getCurrentModelInUse();
						model.setAlphaAnimating(false);
						model.reset();
						model.setAlphaRange(0.7f, 0.0f);
						model.setAlphaDuration(1000);
						model.setAlphaAnimating(true);
							
						showCompleteImage(); // notify fragment to show image
					}
				}
			};
			// Counted from endTimer.start() in start(). If the monster's sequence ends first,
			// onAnimationEnd4 performs the same background fade and also calls showCompleteImage.
			endTimer.setThreshold(9500);
			
			// set up second timer to start the animation after the backround has shown for a bit
			startTimer = new FrameCounter()
			{
				@Override
				public void onThreshold()
				{
					// monsterView is null once release() has run, so a late timer does nothing.
					if (!isDestroyed() && monsterView != null)
					{
						sound.start();
						// Set right after start so onViewPause and onViewResume only touch the
						// player while it is actually playing; the completion listener clears it
						// again.
						soundPlaying.set(true);
						
						monsterView.getCurrentModelInUse().setPlaying(true);
						starsView.getCurrentModelInUse().setPlaying(true);
						// The view alpha changes are posted through handler rather than applied in
						// this callback; they reveal the three views that were created at alpha 0.
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								if (!isDestroyed())
								{
									monsterView.setAlpha(1.0f);
									starsView.setAlpha(1.0f);
									circleView.setAlpha(1.0f);
								}
							}
						});
					}
				}
			};
			// start() schedules this timer, and onViewFinished also calls trigger() on it when the
			// background view finishes.
			startTimer.setThreshold(700);
		}
		
		private void addOverlay()
		{
			// create the transparent overlay on top of everything
            FrameLayout.LayoutParams flpOverlay = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.START | Gravity.TOP);
            overlayImage = new ImageView(getContext());
            overlayImage.setLayoutParams(flpOverlay);
            // With no background resource the overlay stays transparent. Because start() adds it
            // last, it sits above every reward view until the runnable posted from onAnimationEnd4
            // removes it.
            overlayImage.setBackgroundResource(0);
            container.addView(overlayImage);
		}
		
		private void setupMonster()
		{
			// scale according to screen size
            monsterView = new GameImageView(getContext());
            
            // monster
            // the original image was 546 x 662
            int h = GameUtils.toScaledHeight(662);
            int w = GameUtils.scaleValue(h, 662.0f, 546.0f);
            int lPad = GameUtils.toWidthPx(303.0f);
            int tPad = GameUtils.toHeightPx(-10.0f);
            
            int []frames;
            
            // sound specific settings
            int fc;
            // Both sequences index into the nine monster images (0 to 8). The heavy sound plays 19
            // entries at 9 fps, and the applause plays 15 entries at 10 fps.
            if (useHeavySound)
            {
            	frames = new int[] {0,1,2,7,5,4,2,7,8,1,2,4,2,7,6,4,5,1,0};
            	fc = 9;
            }
            else
            {
            	frames = new int[] {0,1,2,7,5,4,2,7,8,1,2,4,2,7,6};
            	fc = 10;
            }
            
            // create monster
            PuzzleState mmodel = new PuzzleState();
            mmodel.setFrames(new int[] {R.drawable.reward_monster3_1, R.drawable.reward_monster3_2, R.drawable.reward_monster3_3, R.drawable.reward_monster3_4,
            		R.drawable.reward_monster3_5, R.drawable.reward_monster3_6, R.drawable.reward_monster3_7, R.drawable.reward_monster3_8, R.drawable.reward_monster3_9});
            mmodel.setFrameSequence(frames);
            // The monster stays still and at alpha 0 until startTimer turns animation on and posts
            // alpha 1.
            mmodel.setPlaying(false);
            mmodel.setFrameDelayFromCount(fc);
            mmodel.setStartFrame(0);
            
            // add subviews
            FrameLayout.LayoutParams plp1 = new FrameLayout.LayoutParams(w, h, Gravity.START | Gravity.TOP);
            plp1.setMargins(lPad, tPad, 0, 0);
            
            monsterView.setLayoutParams(plp1);
            monsterView.setModels(mmodel);
            // The animation listener makes the end of the monster's sequence reach
            // onAnimationEnd4. The state listener makes pause, resume and destroy reach this
            // sequence.
            monsterView.setAnimationListener(this);
            monsterView.setToggleListener(this);
            monsterView.setAlpha(0.0f);
            container.addView(monsterView);
		}
		
		private void setupCircle()
		{
			// scale according to screen size
            circleView = new GameImageView(getContext());
        
            // circle
            // the original image was 960 x 640
            int h = GameUtils.toScaledHeight(640);
            int w = GameUtils.scaleValue(h, 640.0f, 960.0f);
            int lPad = GameUtils.toWidthPx(88.0f);
            int tPad = GameUtils.toHeightPx(0.0f);
            
            // create circle
            PuzzleState cmodel = new PuzzleState();
            cmodel.setFrames(new int[] {R.drawable.star_circle_background});
            cmodel.setFrameSequence(new int[] {0});
            cmodel.setPlaying(false);
            cmodel.setStartFrame(0);
            
            // add subviews
            FrameLayout.LayoutParams plp1 = new FrameLayout.LayoutParams(w, h, Gravity.START | Gravity.TOP);
            plp1.setMargins(lPad, tPad, 0, 0);
            
            circleView.setLayoutParams(plp1);
            circleView.setModels(cmodel);
            // The circle registers only a state listener, so it never sends animation-end events
            // and only fades together with the others.
            circleView.setToggleListener(this);
            circleView.setAlpha(0.0f);
            container.addView(circleView);
		}
		
		private void setupStars()
		{
			// scale according to screen size
            starsView = new GameImageView(getContext());
            
            // stars overlay
            // the original image was 793 x 684
            int h = GameUtils.toScaledHeight(684);
            int w = GameUtils.scaleValue(h, 684.0f, 793.0f);
            int lPad = GameUtils.toWidthPx(172.0f);
            int tPad = GameUtils.toHeightPx(-21.0f);
            
            // create loop
            PuzzleState smodel = new PuzzleState();
            // Looping keeps the stars blinking until onAnimationEnd4 stops their frames and fades
            // them out.
            smodel.setLooping(true);
            smodel.setFrames(new int[] {R.drawable.stars_blink_large1, R.drawable.stars_blink_large2, R.drawable.stars_blink_large3, R.drawable.stars_blink_large4,
            		R.drawable.stars_blink_large5, R.drawable.stars_blink_large6, R.drawable.stars_blink_large7});
            smodel.setFrameSequence(new int[]{0, 1, 2, 3, 4, 5, 6});
            smodel.setPlaying(false);
            smodel.setFrameDelayFromCount(9);
            smodel.setStartFrame(0);
            
            // add subviews
            FrameLayout.LayoutParams plp1 = new FrameLayout.LayoutParams(w, h, Gravity.START | Gravity.TOP);
            plp1.setMargins(lPad, tPad, 0, 0);
            
            starsView.setLayoutParams(plp1);
            starsView.setModels(smodel);
            starsView.setAnimationListener(this);
            starsView.setToggleListener(this);
            starsView.setAlpha(0.0f);
            container.addView(starsView);
		}
		
		private void setupBackground()
		{
			// create the background animation
            PuzzleState model1 = new PuzzleState();
            
            // create the background fading animation
            model1.setAlphaRange(0.0f, 0.7f);
            model1.setAlphaDuration(1000);
            model1.setAlphaDelay(400);
            model1.setAlphaAnimating(true);
            
            // setup view rendering
            model1.setFrames(new int[] {R.drawable.reward_background_black});
            model1.setFrameSequence(new int[] {0});
            model1.setPlaying(true);
            model1.setStartFrame(0);

            backgroundView = new GameImageView(getContext());
            backgroundView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.START | Gravity.TOP));
            backgroundView.setModels(model1);
            backgroundView.setAnimationListener(this);
            backgroundView.setToggleListener(this);
            backgroundView.setAlpha(0.0f);
            container.addView(backgroundView);
		}
		
		private void setupSound()
		{
			// prepare success sounds
			int res;
			float volume = 1.0f;
            if (useHeavySound)
            {
            	res = R.raw.success_heavy_short;
            	// Only the heavy sound takes a per-resource volume from GameUtils; the applause
            	// plays at full volume 1.0 on both channels.
            	volume = GameUtils.getSoundVolume(res);
            }
            else
            {
            	res = R.raw.success_applauds;
            }
            
            // create sound
            sound = MediaPlayer.create(getContext(), res);
            sound.setVolume(volume, volume);
            // Clearing soundPlaying on completion keeps onViewResume from restarting a sound that
            // has already finished.
            sound.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
				@Override
				public void onCompletion(MediaPlayer mp)
				{
					if (!isDestroyed())
						soundPlaying.set(false);
				}
            });
            // Created after the listener is attached. The listener can only run once playback
            // begins, which happens in startTimer after construction.
            soundPlaying = new AtomicBoolean(false);
		}
		
		@Override
		public void start()
		{
			// Adding the overlay before the container joins rootLayout makes it the container's
			// last child, so it covers all four reward views.
			addOverlay();
			rootLayout.addView(container);
			
			// Hardware layers stay on for the life of the sequence; release() sets all four back
			// to LAYER_TYPE_NONE.
			GameUtils.setLayerType(View.LAYER_TYPE_HARDWARE, backgroundView);
			GameUtils.setLayerType(View.LAYER_TYPE_HARDWARE, monsterView);
			GameUtils.setLayerType(View.LAYER_TYPE_HARDWARE, starsView);
			GameUtils.setLayerType(View.LAYER_TYPE_HARDWARE, circleView);

            // add views rendering to gameLoop
			gameLoop.addCallback(backgroundView);
			gameLoop.addCallback(monsterView);
			gameLoop.addCallback(starsView);
			gameLoop.addCallback(circleView);
			
			endTimer.start();
			startTimer.start();
		}

		@Override
		public void release()
		{
			// remove hardware layers for all models
			GameUtils.setLayerType(View.LAYER_TYPE_NONE, backgroundView);
			GameUtils.setLayerType(View.LAYER_TYPE_NONE, monsterView);
			GameUtils.setLayerType(View.LAYER_TYPE_NONE, starsView);
			GameUtils.setLayerType(View.LAYER_TYPE_NONE, circleView);
			
			backgroundView = null;
			monsterView = null;
			starsView = null;
			circleView = null;
			
			// cleanup resources
			endTimer = null;
			container = null;
		}
		
		@Override
		public void onToggled(boolean renderEnabled)
		{
		}

		@Override
		public void onPieceEvent(PlaybackCallback source) {}
		
		@Override
		public void onFrameChanged(PlaybackCallback source)
		{
			// The stars and monster also report finishing here, but only the background's finish
			// starts the monster timer.
			if (source == backgroundView)
			{
				// after fade in finished, start timer to allow monster to appear after
				startTimer.tick();
			}
		}

		@Override
		public void onStopped(PlaybackCallback source) {}
		
		@Override
		public void onPause(PlaybackCallback source)
		{
			// soundPlaying is true only between startTimer firing and the sound's completion, so
			// pausing before playback or after the end leaves the player alone.
			if (soundPlaying.get())
				sound.pause();
		}

		@Override
		public void onResume(PlaybackCallback source)
		{
			if (soundPlaying.get())
				sound.start();
		}

		@Override
		public void onDestroy(PlaybackCallback source)
		{
			// All four views register this sequence as a state listener, so destroy can arrive
			// several times. The null check makes only the first call reset and release the
			// player.
			if (sound != null)
			{
				sound.reset();
				sound.release();
				sound = null;
			}
		}
		
		@Override
		public void onAnimationEvent(PlaybackCallback source, int index, GameImageView.AnimationEventType type)
		{
			// must not be destroyed
			if (isDestroyed())
				return;
			
			// The stars loop and the background also send events, but only the monster's
			// full-sequence ANIMATION event ends the reward.
			if (source != monsterView || type != GameImageView.AnimationEventType.ANIMATION)
				return;
			
			// Every model's current alpha run is stopped and reset before a new range is set. The
			// background fades from 0.7 to 0, and the monster, stars and circle fade from 1 to 0,
			// all over 1000 ms.
			PuzzleState model1 = backgroundView.getCurrentModelInUse();
			model1.setAlphaAnimating(false);
			model1.reset();
			model1.setAlphaRange(0.7f, 0.0f);
			model1.setAlphaDuration(1000);
			model1.setAlphaAnimating(true);
			
			// set end animation for monster and stars
			PuzzleState model2 = monsterView.getCurrentModelInUse();
			model2.setAlphaAnimating(false);
			model2.reset();
			model2.setAlphaRange(1.0f, 0.0f);
			model2.setAlphaDuration(1000);
			model2.setAlphaAnimating(true);
			
			PuzzleState model3 = starsView.getCurrentModelInUse();
			model3.setAlphaAnimating(false);
			// Turning off frame animation freezes the stars on whatever frame they reached, while
			// their alpha fade still runs.
			model3.setPlaying(false); // keep the last frame
			model3.reset();
			model3.setAlphaRange(1.0f, 0.0f);
			model3.setAlphaDuration(1000);
			model3.setAlphaAnimating(true);
			
			PuzzleState model4 = circleView.getCurrentModelInUse();
			model4.setAlphaAnimating(false);
			model4.reset();
			model4.setAlphaRange(1.0f, 0.0f);
			model4.setAlphaDuration(1000);
			model4.setAlphaAnimating(true);
			
			showCompleteImage(); // notify fragment to show image
			
			// Removing the overlay and re-enabling dragging are posted through handler, and are
			// skipped if the fragment was destroyed before the runnable ran.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// must not be destroyed
					if (isDestroyed())
						return;
					
					// pack up
					container.removeView(overlayImage);
					setPiecesDraggable(true); // make sure draggable is on
				}
			});
		}
	}

    /*
     * Runs a reward scene in which bubbles drift up the screen and pop or spin when tapped. A
     * BubbleScene stage builds thirteen bubble views, each with a burst view, in its constructor.
     * start() adds a darkening overlay, the bubbles and a full-screen touch view to the root layout
     * and registers them with the shared GameLoopThread. When the first bubble's model reports ready, two
     * timers start: an intro timer that plays music and sets the bubbles moving, and an idle timer
     * that fades the overlay out and shows the complete image. Once the overlay's alpha reaches 0, the
     * pieces become draggable. release() drops the stage's references, and onDestroy frees the sound
     * pool and the music player.
     */

    /**
     * While the stage is active, bubbles drift upwards; tapping pops them with a sound and shows a
     * burst at the bubble's bounds.
     */
    private class BubbleScene extends RewardStage implements GameListener,
        ToggleListener {
      private FrameLayout container;
      /**
       * Built after createBubbles, because it is handed the bubbles array.
       */
      private final BalloonTouchListener touchListener;
      private AnimatedImageView[] bubbles;
      /**
       * When fired, fades the overlay back out and calls showCompleteImage. The fade-out is what
       * makes the pieces draggable.
       */
      private FrameCounter idleTimer;
      private final FrameCounter introTimer;
      private SoundPool soundPool;
      private MediaPlayer music;
      /**
       * Records whether the music is playing, so that onPause and onResume only touch a player
       * that was started and has not completed.
       */
      private AtomicBoolean musicPlaying;
      /**
       * Maps a raw sound resource id to the sample id that SoundPool.load returned for it.
       */
      private SparseIntArray soundIds;
      private GameImageView overlay;
      private ImageView touchView;
      /**
       * Flipped on every reward-bubble tap, so the two spin sounds alternate.
       */
      private boolean spinSoundToggle;

  
      /** Builds the bubbles, sounds and timers of the stage. */
      public BubbleScene(FrameLayout container) {
        // Runs first so that music and musicPlaying exist before any timer or callback can use
        // them.
        initMusic();
        spinSoundToggle = true;
        this.container = container;

      // Init touch view and wire to events
      touchView = new ImageView(getContext());
      // Matches the parent so that the touch view covers the whole container and takes every tap.
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

      // No background
      touchView.setBackgroundResource(0);
      touchView.setLayoutParams(params);
      createBubbles();

      touchListener = new BalloonTouchListener(bubbles);
      touchView.setOnTouchListener(touchListener);

      loadSounds(R.raw.bubble_pop_3, R.raw.bubble_spin_1, R.raw.bubble_spin_2);

      idleTimer = new FrameCounter() {
        @Override
        public void onThreshold() {
          // Also covers a timer that fires after release() has set overlay to null.
          if (isDestroyed() || overlay == null) {
            return;
          }

          PuzzleState model = overlay.getCurrentModelInUse();
          // The fade is switched off and reset before the new 0.7 to 0 range is set, so it runs
          // afresh instead of continuing the fade-in from addOverlay.
          model.setAlphaAnimating(false);
          model.reset();
          model.setAlphaRange(0.7f, 0f);
          model.setAlphaDuration(1000);
          model.setAlphaAnimating(true);
          showCompleteImage();
        }
      };
      idleTimer.setThreshold(8000);

      introTimer = new FrameCounter() {
        @Override
        public void onThreshold() {
          // A null bubbles array means release() has already run, so nothing is started.
          if (isDestroyed() || bubbles == null) {
            return;
          }

          music.start();
          musicPlaying.set(true);
          for (final AnimatedImageView bubble : bubbles) {
            PuzzleState model = bubble.getCurrentModelInUse();
            model.setMoving(true);
            model.setPlaying(true);
            // The alpha change is posted to the handler, which runs it on that handler's looper
            // thread, and it is checked again there in case the screen was destroyed in between.
            handler.post(new Runnable() {
              public void run() {
                if (!isDestroyed()) {
                  bubble.setAlpha(1f);
                }
              }
            });
          }
        }
      };
      introTimer.setThreshold(700);
    }
  
      private void createBubbles() {
        // Each builder adds its view and burst to the container, so later entries draw above
        // earlier ones. Index 0 matters because only that bubble's onModelReady starts the timers.
        bubbles = new AnimatedImageView[] {
            buildBubbleLeft(),
            buildBubbleCenterLeft(),
            buildBubbleRight(),
            buildRewardMidLeft(),
            buildRewardMidRight(),
            buildBubbleUpperLeft(),
            buildBubbleBottom(),
            buildRewardUpperRight(),
            buildRewardLowerLeft(),
            buildBubbleLower(),
            buildRewardRight(),
            buildRewardLower(),
            buildRewardLeft()
        };
      }
  
      /**
       * Every builder passes a design size and position, a drawable list, a speed and a
       * SwayPattern of swing angle and period. The values differ from bubble to bubble, so the
       * bubbles sway out of step with each other.
       */
      private AnimatedImageView buildBubbleUpperLeft() {
        int height = 173;
        int width = 173;
        int x = 104;
        int y = 794;
        int[] drawables = new int[] {R.drawable.bubble3};
        int[] images = new int[] {0};
        float scale = 3.2f;
        return createBubble(height, width, x, y, drawables, images, scale, new SwayPattern(17, 12), new BubbleTarget(getContext(), 1));
      }

      private AnimatedImageView buildBubbleLeft() {
        int height = 173;
        int width = 173;
        int x = 74;
        int y = 664;
        int[] drawables = new int[] {R.drawable.bubble3};
        int[] images = new int[] {0};
        float scale = 3.4f;
        return createBubble(height, width, x, y, drawables, images, scale, new SwayPattern(17, 10), new BubbleTarget(getContext(), 1));
      }

      private AnimatedImageView buildBubbleCenterLeft() {
        int height = 173;
        int width = 173;
        int x = 508;
        int y = 664;
        int[] drawables = new int[] {R.drawable.bubble3};
        int[] images = new int[] {0};
        float scale = 3.2f;
        return createBubble(height, width, x, y, drawables, images, scale, new SwayPattern(17, 9), new BubbleTarget(getContext(), 1));
      }

      private AnimatedImageView buildBubbleRight() {
        int height = 166;
        int width = 166;
        int x = 903;
        int y = 667;
        int[] drawables = new int[] {R.drawable.bubble3};
        int[] images = new int[] {0};
        float scale = 3.4f;
        return createBubble(height, width, x, y, drawables, images, scale, new SwayPattern(17, 9), new BubbleTarget(getContext(), 1));
      }

      /**
       * Reward bubbles carry two drawables. Frame order {0} is the resting image, and the frame
       * index list {1}, starting at 1, is handed to the view for its frame swing.
       */
      private AnimatedImageView buildRewardMidLeft() {
        int height = 231;
        int width = 233;
        int x = 263;
        int y = 635;
        int[] drawables = new int[] {
            R.drawable.reward_bubbles1_07,
            R.drawable.reward_bubbles1_7};
        int[] images = new int[] {0};
        int[] sprites = new int[] {1};
        float scale = 3.6f;
        return createRewardBubble(height, width, x, y, drawables, images, 0, scale,
            new SwayPattern(17, 12), new BubbleTarget(getContext(), 1), sprites, 1);
      }

      private AnimatedImageView buildRewardMidRight() {
        int height = 231;
        int width = 233;
        int x = 663;
        int y = 635;
        int[] drawables = new int[] {
            R.drawable.reward_bubbles1_011,
            R.drawable.reward_bubbles1_11};
        int[] images = new int[] {0};
        int[] sprites = new int[] {1};
        float scale = 3.8f;
        // The arguments are swapped compared with its neighbours: a 12-degree swing with a period
        // of 17 calls.
        return createRewardBubble(height, width, x, y, drawables, images, 0, scale,
            new SwayPattern(12, 17), new BubbleTarget(getContext(), 1), sprites, 1);
      }

      private AnimatedImageView buildBubbleLower() {
        int height = 197;
        int width = 197;
        int x = 491;
        int y = 1011;
        int[] drawables = new int[] {R.drawable.bubble3};
        int[] images = new int[] {0};
        float scale = 3.8f;
        return createBubble(height, width, x, y, drawables, images, scale, new SwayPattern(17, 15), new BubbleTarget(getContext(), 1));
      }

      private AnimatedImageView buildRewardUpperRight() {
        int height = 231;
        int width = 233;
        int x = 763;
        int y = 835;
        int[] drawables = new int[] {
            R.drawable.reward_bubbles1_08,
            R.drawable.reward_bubbles1_8};
        int[] images = new int[] {0};
        int[] sprites = new int[] {1};
        float scale = 3.8f;
        return createRewardBubble(height, width, x, y, drawables, images, 0, scale,
            new SwayPattern(17, 14), new BubbleTarget(getContext(), 1), sprites, 1);
      }

      private AnimatedImageView buildRewardLowerLeft() {
        int height = 277;
        int width = 280;
        int x = 320;
        int y = 822;
        int[] drawables = new int[] {
            R.drawable.reward_bubbles1_09,
            R.drawable.reward_bubbles1_9};
        int[] images = new int[] {0};
        int[] sprites = new int[] {1};
        float scale = 3.8f;
        return createRewardBubble(height, width, x, y, drawables, images, 0, scale,
            new SwayPattern(14, 17), new BubbleTarget(getContext(), 1), sprites, 1);
      }

      private AnimatedImageView buildRewardRight() {
        int height = 277;
        int width = 280;
        int x = 700;
        int y = 952;
        int[] drawables = new int[] {
            R.drawable.reward_bubbles1_011,
            R.drawable.reward_bubbles1_11};
        int[] images = new int[] {0};
        int[] sprites = new int[] {1};
        float scale = 3.4f;
        return createRewardBubble(height, width, x, y, drawables, images, 0, scale,
            new SwayPattern(17, 14), new BubbleTarget(getContext(), 1), sprites, 1);
      }

      private AnimatedImageView buildRewardLower() {
        int height = 277;
        int width = 280;
        int x = 450;
        int y = 1118;
        int[] drawables = new int[] {
            R.drawable.reward_bubbles1_08,
            R.drawable.reward_bubbles1_8};
        int[] images = new int[] {0};
        int[] sprites = new int[] {1};
        float scale = 3.4f;
        return createRewardBubble(height, width, x, y, drawables, images, 0, scale,
            new SwayPattern(17, 13), new BubbleTarget(getContext(), 1), sprites, 1);
      }

      private AnimatedImageView buildRewardLeft() {
        int height = 231;
        int width = 233;
        int x = 163;
        int y = 1005;
        int[] drawables = new int[] {
            R.drawable.reward_bubbles1_07,
            R.drawable.reward_bubbles1_7};
        int[] images = new int[] {0};
        int[] sprites = new int[] {1};
        float scale = 3.2f;
        return createRewardBubble(height, width, x, y, drawables, images, 0, scale,
            new SwayPattern(17, 12), new BubbleTarget(getContext(), 1), sprites, 1);
      }

      private AnimatedImageView buildBubbleBottom() {
        int height = 166;
        int width = 166;
        int x = 597;
        int y = 915;
        int[] drawables = new int[] {R.drawable.bubble3};
        int[] images = new int[] {0};
        float scale = 4.0f;
        return createBubble(height, width, x, y, drawables, images, scale, new SwayPattern(17, 10), new BubbleTarget(getContext(), 1));
      }
  
      /**
       * Layers a translucent overlay under the bubbles and fades it in after a short delay.
       */
      private void addOverlay() {
        // The fade runs from 0 to 0.7 over 1000 after a 400 delay, starting once start() calls
        // this method.
        PuzzleState model = new PuzzleState();
        model.setAlphaRange(0f, 0.7f);
        model.setAlphaDuration(1000);
        model.setAlphaDelay(400);
        model.setAlphaAnimating(true);

        overlay = new GameImageView(getContext());
        overlay.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
            Gravity.TOP | Gravity.START));
        overlay.setModels(model);
        overlay.setAnimationListener(this);
        // Hidden at first, so the overlay only shows through the model fade.
        overlay.setAlpha(0f);
        GameUtils.applyBackground(overlay, GameUtils.loadScaledDrawable(getResources(), R.drawable.reward_background_black));
        // Index 0 puts the overlay beneath every bubble and burst that the constructor added
        // earlier.
        container.addView(overlay, 0);
        // A hardware layer is kept while the overlay animates, and release() turns it off again.
        GameUtils.setLayerType(View.LAYER_TYPE_HARDWARE, overlay);
      }
  
      private AnimatedImageView createBubble(int vHeight, int vWidth, int x, int y, int[] drawables, int[] images, float scale, SwayPattern rotator, BubbleBase burst) {
        // Create sprite view and initial positioning
        int h = GameUtils.toScaledHeight(vHeight);
        // The width is derived by GameUtils.scaleValue from the scaled height and the design
        // height and width, so a square design size gives a view of scaled height by the matching
        // width.
        int w = GameUtils.scaleValue(h, vHeight, vWidth);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h,
            Gravity.TOP | Gravity.START);

        AnimatedImageView view = new AnimatedImageView(getContext(), 3);
        view.setLayoutParams(lp);
        view.setX(GameUtils.toWidthPx(x));
        view.setY(GameUtils.toHeightPx(y));

        // Model: drawables and frame order, stopped until the intro
        PuzzleState model = new PuzzleState();
        model.setFrames(drawables);
        model.setFrameSequence(images);
        // Motion and frame animation stay off until the intro timer enables them. Until then the
        // bubble is also kept at alpha 0 by start().
        model.setPlaying(false);
        model.setMoving(false);
        model.setStartFrame(0);
  
        // Speed and a heading of 90 degrees
        model.setVelocity(scale, 90);
        // State 100 is the starting state that SwayPattern treats as a hold or as the start of a
        // swing.
        model.state.set(100);
  
        view.setModels(model);
        view.setAnimationListener(this);
        view.setMaxY(-h);
        view.setSwayPattern(rotator);
        view.setToggleListener(this);
        view.setBurst(burst);
        // Called with the tapped bubble's bounds. It stops the bubble, marks it inactive, sets
        // state 101 and hides it. The burst is moved onto the bounds, and the pop sound plays only
        // when a burst exists.
        view.setBoundsListener(new ViewBoundsListener() {
          @Override
          public void onBoundsComputed(View v, final Rect r) {
            if (isDestroyed()) {
              return;
            }

            final PuzzleState model = view.getCurrentModelInUse();
            model.setMoving(false);
            view.setActive(false);
            model.state.set(101);
            BubbleBase burst = view.getBurst();
            view.setAlpha(0f);
            if (burst != null) {
              burst.positionAt(r);
              GameUtils.playSound(soundPool, soundIds.get(R.raw.bubble_pop_3));
            }
          }
        });
  
        burst.setToggleListener(this);
        // The burst is added after its bubble, so it draws above it.
        container.addView(view);
        container.addView(burst);
        return view;
      }
  
      /**
       * Works like createBubble, with these differences: layer picks the start frame index, a
       * lower Y limit of GameUtils.screenShortSide is set, the frame swing indices are set, and a
       * SpinEffect of 25 degrees per step is attached.
       */
      private AnimatedImageView createRewardBubble(int vHeight, int vWidth, int x, int y, int[] drawables, int[] images, int layer, float scale, SwayPattern rotator, BubbleBase burst, int[] swing, int swingStart) {
        // Create sprite view and initial positioning
        int h = GameUtils.toScaledHeight(vHeight);
        int w = GameUtils.scaleValue(h, vHeight, vWidth);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h,
            Gravity.TOP | Gravity.START);

        AnimatedImageView view = new AnimatedImageView(getContext(), 2);
        view.setLayoutParams(lp);
        view.setX(GameUtils.toWidthPx(x));
        view.setY(GameUtils.toHeightPx(y));
  
        // Model: drawables and frame order, stopped until the intro
        PuzzleState model = new PuzzleState();
        model.setFrames(drawables);
        model.setFrameSequence(images);
        model.setPlaying(false);
        model.setMoving(false);
        model.setStartFrame(layer);
  
        // Speed and a heading of 90 degrees
        model.setVelocity(scale, 90);
        model.state.set(100);
  
        view.setModels(model);
        view.setAnimationListener(this);
        view.setMaxY(-h);
        view.setMinY(GameUtils.screenShortSide);
        view.setFrameIndexes(swing);
        view.setStartFrame(swingStart);
        view.setSwayPattern(rotator);
        view.setRotator(new SpinEffect(25));
        view.setToggleListener(this);
        view.setBurst(burst);
        view.setBoundsListener(new ViewBoundsListener() {
          @Override
          public void onBoundsComputed(View v, final Rect r) {
            if (isDestroyed()) {
              return;
            }

            final PuzzleState model = view.getCurrentModelInUse();
            final int frame = model.state.get();
            final int soundId = spinSoundToggle ? R.raw.bubble_spin_1 : R.raw.bubble_spin_2;
            spinSoundToggle = !spinSoundToggle;
            GameUtils.playSound(soundPool, soundIds.get(soundId));
            if (frame == 104) {
              model.state.set(105);
              return;
            } else if (frame == 105) {
              model.state.set(104);
              return;
            }

            model.setPlaying(false);
            model.setMoving(false);
            view.startPick(r);
            BubbleBase burst = view.getBurst();
            if (burst != null) {
              burst.positionAt(r);
              GameUtils.playSound(soundPool, soundIds.get(R.raw.bubble_pop_3));
            }

            // Moves the bubble to the end of the container's children, so it draws above the other
            // bubbles and above its own burst.
            v.bringToFront();
          }
        });
  
        burst.setToggleListener(this);
        container.addView(view);
        container.addView(burst);
        return view;
      }
  
      private void initMusic() {
        // The volume comes from GameUtils for this resource and is used for both channels.
        float volume = GameUtils.getSoundVolume(R.raw.success_heavy_long);
        music = MediaPlayer.create(getContext(), R.raw.success_heavy_long);
        music.setVolume(volume, volume);

        music.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

          @Override
          public void onCompletion(MediaPlayer mp) {
            // Clears the flag when playback ends, so a later onResume does not restart a finished
            // track.
            if (!isDestroyed()) {
              musicPlaying.set(false);
            }
          }
        });

        musicPlaying = new AtomicBoolean(false);
      }
  
      private void loadSounds(int... sounds) {
        // The set removes duplicate ids, so the pool is sized to the number of distinct sounds and
        // each is loaded once. For example, three distinct ids give a pool of 3 with three loads
        // at priority 1.
        Set<Integer> indices = new HashSet<>();
  
        for (int id : sounds) {
          indices.add(id);
        }
  
        soundIds = new SparseIntArray();
        soundPool = GameUtils.createSoundPool(indices.size());

        for (int id : indices) {
          soundIds.put(id, soundPool.load(getContext(), id, 1));
        }
      }
  
      @Override
      public void release() {
        if (overlay != null) {
          GameUtils.setLayerType(View.LAYER_TYPE_NONE, overlay);
          overlay = null;
        }

        if (soundIds != null) {
          soundIds.clear();
          soundIds = null;
        }

        idleTimer = null;
        touchView = null;
        bubbles = null;
        container = null;
      }
  
      @Override
      public void onToggled(boolean active) {
        // No specific toggle handling in BubbleScene
      }
  
      @Override
      public void start() {
        // Steps run in this order: the overlay goes in at index 0 behind the bubbles, the
        // container is attached to the root layout, and the touch view is added last so that it
        // sits on top and receives the touches.
        addOverlay();

        rootLayout.addView(container);
        container.addView(touchView);
  
        // Enable touch
        touchController.addTouchableView(touchView, true);
        gameLoop.addCallback(overlay);
  
        // Bubbles start invisible and are made visible by the intro timer. Each bubble and its
        // burst are registered with the outer GameLoopThread.
        for (AnimatedImageView bubble : bubbles) {
          bubble.setAlpha(0f);
          gameLoop.addCallback(bubble);
          gameLoop.addCallback(bubble.getBurst());
        }
  
        // The timers are only prepared here. They start when the first bubble's model reports
        // ready.
        idleTimer.start();
        introTimer.start();
      }
  
      @Override
      public void onPieceEvent(PlaybackCallback view) {
        // Not used in BubbleScene
      }
  
      @Override
      public void onDestroy(PlaybackCallback view) {
        // Every bubble and the overlay report to this listener, so the null checks make release
        // happen once and turn later calls into no-ops.
        if (soundPool != null) {
          soundPool.release();
          soundPool = null;
        }
  
        if (music != null) {
          // The player is reset before it is released, whatever its playback state.
          music.reset();
          music.release();
          music = null;
        }
      }
  
      @Override
      public void onAnimationEvent(PlaybackCallback view, int what, AnimationEventType property) {
        // Once the overlay has faded out, continue with the pieces
        if (!isDestroyed() && overlay != null && view == overlay && property == AnimationEventType.ALPHA
            && overlay.getAlpha() == 0f) {
          // The overlay's alpha reaches 0 here only after the idle timer's fade-out, because that
          // view starts at alpha 0 with its model fading toward 0.7.
          setPiecesDraggable(true);
        }
      }
  
      @Override
      public void onFrameChanged(PlaybackCallback view) {
        // All bubbles and the overlay report readiness. Checking for bubbles[0] starts each timer
        // from a single view.
        if (view == bubbles[0]) {
          idleTimer.tick();
          introTimer.tick();
        }
      }
  
      @Override
      public void onPause(PlaybackCallback view) {
        // Pauses every active SoundPool stream. The music is paused only if it was started and has
        // not completed.
        soundPool.autoPause();
  
        if (musicPlaying.get()) {
          music.pause();
        }
      }
  
      @Override
      public void onStopped(PlaybackCallback view) {
        // Not used in BubbleScene
      }
  
      @Override
      public void onResume(PlaybackCallback view) {
        soundPool.autoResume();
  
        if (musicPlaying.get()) {
          // musicPlaying stays true while the music is paused, so playback continues from where
          // onPause stopped it.
          music.start();
        }
      }
    }

	/**
	 * Animated image whose movement depends on its mode and on the state of its model
	 *
	 */
	private class AnimatedImageView extends GameImageView
	{
		/**
		 * Mode 0 or 1 gives top behaviour: a stop check before render and speed and sway updates
		 * after. Any other value gives bottom behaviour: rotation before render and speed, sway
		 * and spin updates after.
		 */
		private final int mode;
		private int[] frameIndexes;
		private int startFrame;
		/**
		 * Counts ticks only while the model is in state 100, 102 or 103, and nothing shown resets
		 * it. Speed boosts fall on ticks 0, 30, 60 and so on in top mode, and on ticks 0, 15, 30
		 * and so on in bottom mode.
		 */
		private int tickCount;
		/**
		 * Integer.MAX_VALUE means "no limit"; checkStopBounds ignores a bound still holding it.
		 */
		private int maxY = Integer.MAX_VALUE;
		private int minY = Integer.MAX_VALUE;
		private boolean active;
		
		private ViewBoundsListener boundsListener;
		private SwayPattern angleController;
		private SpinEffect rotator;
		private BubbleBase burst;
		
		public AnimatedImageView(Context c, int m)
		{
			super(c);
			
			mode = m;
			tickCount = 0;
			active = false;
		}
		
		/**
		 * Returns whether bounds notifications are passed on
		 */
		public boolean isActive()
		{
			return active;
		}
		
		/**
		 * Controls whether bounds notifications are passed on
		 */
		public void setActive(boolean s)
		{
			active = s;
		}
		
		/**
		 * Set the frame indexes to use during the normal playback
		 */
		public void setFrameIndexes(int[] i)
		{
			frameIndexes = i;
		}
		
		/**
		 * Set the start frame index to use during the normal playback
		 */
		public void setStartFrame(int i)
		{
			startFrame = i;
		}
		
		/**
		 * Set the bounds listener and activate the view
		 */
		public void setBoundsListener(ViewBoundsListener l)
		{
			boundsListener = l;
			active = true;
		}
		
		/**
		 * Passes the bounds to the bounds listener while active
		 */
		public void notifyBounds(Rect rect)
		{
			// Bounds are dropped silently while no listener is set or the view is inactive.
			if (boundsListener != null && active)
				boundsListener.onBoundsComputed(this, rect);
		}
		
		/**
		 * Set the min Y value for the stop check
		 */
		public void setMinY(int y)
		{
			minY = y;
		}
		
		/**
		 * Set the max Y value for the stop check
		 */
		public void setMaxY(int y)
		{
			maxY = y;
		}
		
		/**
		 * Set the sway pattern for the animation
		 */
		public void setSwayPattern(SwayPattern c)
		{
			angleController = c;
		}
		
		/**
		 * Set the rotation effect
		 */
		public void setRotator(SpinEffect sc)
		{
			rotator = sc;
		}
		
		/**
		 * Set the burst animation
		 */
		public void setBurst(BubbleBase b)
		{
			burst = b;
		}
		
		/**
		 * Get the burst animation
		 */
		public BubbleBase getBurst()
		{
			return burst;
		}
		
		/**
		 * Called before a render cycle
		 */
		@Override
		public void onBeforeRender()
		{
			super.onBeforeRender();
			
			// Both render hooks bail out before the model is prepared, so none of the mode logic
			// runs on an unprepared model.
			if (!isPrepared())
				return; // refuse to process this event when unprepared
			
			switch (mode)
			{
				case 0:
				case 1:
					checkStopBounds();
					break;
					
				default:
					updateRotation();
					break;
			}
		}
		
		/**
		 * Called after a render cycle
		 */
		@Override
		public void onAfterRender(long elapsed)
		{
			super.onAfterRender(elapsed);
			
			if (!isPrepared())
				return; // refuse to process this event when unprepared
			
			switch (mode)
			{
				case 0:
				case 1:
					updateTopPosition();
					break;
					
				default:
					updateBottomPosition();
					break;
			}
		}

		@Override
		public void onRelease()
		{
			super.onRelease();
		}
		
		/**
		 * Restart the normal frames and move in state 101
		 */
		public void startReturn()
		{
			// Movement and animation are switched off first and back on last, so the frame
			// sequence, speed, angle and state 101 are all changed while the model is stopped. In
			// state 101 updateTopPosition adds 0.04 speed per tick, and checkStopBounds stops the
			// view once y reaches minY.
			PuzzleState model = getCurrentModelInUse();
			model.setMoving(false);
			model.setPlaying(false);
			
			if (angleController != null)
				angleController.setEnabled(false);
			model.setFrameSequence(frameIndexes);
			model.setStartFrame(startFrame);
			model.resetMovement();
			model.setFrameDelayFromCount(6);
			model.setAngle(270.0);
			
			resetPosition();
			model.state.set(101);
			
			model.setMoving(true);
			model.setPlaying(true);
		}
		
		/**
		 * Start the picking sequence
		 */
		public void startPick(Rect bounds)
		{
			// Unlike startReturn, this keeps the current frame rate and angle and never turns
			// frame animation back on; only movement restarts.
			PuzzleState model = getCurrentModelInUse();
			model.setMoving(false);
			model.setPlaying(false);
			
			if (angleController != null)
				angleController.setEnabled(false);
			model.setFrameSequence(frameIndexes);
			model.setStartFrame(startFrame);
			model.resetMovement();
			
			// make sure we replay from the initial position on return
			resetPosition();
			
			// state depends on which half of the screen the bounds are in
			if (bounds.centerX() > (GameUtils.screenLongSide / 2.0f + 0.5f))
				model.state.set(104);
			else
				model.state.set(105);
			// Adds 6 to whatever speed the model already had, so repeated picks keep raising it.
			model.setSpeed(model.getSpeed() + 6.0f);
			
			model.setMoving(true);
		}
		
		/**
		 * Top image update: stops the model once it passes its Y limits
		 */
		private void checkStopBounds()
		{
			PuzzleState model = getCurrentModelInUse();
			if (!model.isRunning())
				return;
			
			// check for termination
			float y = getY();
			// The maxY stop applies in every state, but the minY stop applies only in return state
			// 101. For example, with maxY 100 a view at y 99.5 stops at once, whatever its state.
			if ((maxY != Integer.MAX_VALUE) && (y <= maxY))
			{
				model.setMoving(false);
				model.setPlaying(false);
			}
			else if (model.state.get() == 101 && (minY != Integer.MAX_VALUE) && (y >= minY))
			{
				model.setMoving(false);
				model.setPlaying(false);
			}
		}
		
		/**
		 * Bottom image update
		 */
		private void updateRotation()
		{
			if (rotator != null)
				setRotation(rotator.baseRotation);
		}
		
		/**
		 * Top position update
		 */
		private void updateTopPosition()
		{
			PuzzleState model = getCurrentModelInUse();
			if (!model.isRunning())
				return;
			
			int m = model.state.get();
			if (m == 101)
			{
				// Return state 101 accelerates steadily by 0.04 per rendered tick.
				model.setSpeed(model.getSpeed() + 0.04f);
			}
			else if (m == 100 || m == 103 || m == 102)
			{
				// activated animation
				if (angleController != null)
					angleController.advance(model);
				
				// For example, with screenShortSide 720 the threshold is 360. A view at y 200
				// gains 0.1 speed on ticks 0, 30 and 60, while one at y 500 gains 0.05.
				if ((tickCount % 30) == 0)
				{
					// faster in the upper half of the screen
					float offset = getY();
					float normal = GameUtils.screenShortSide / 2.0f;
					float shift = ((offset <= normal) ? 0.1f : 0.05f);
					model.setSpeed(model.getSpeed() + shift);
				}
				
				tickCount++;
			}
		}
		
		/**
		 * Bottom position update
		 */
		private void updateBottomPosition()
		{
			PuzzleState model = getCurrentModelInUse();
			if (!model.isRunning())
				return;
			
			int m = model.state.get();
			if (m == 100 || m == 103 || m == 102)
			{
				// activated animation
				if (angleController != null)
					angleController.advance(model);
				
				// Bottom views speed up twice as often as top views and by more: +0.16 above the
				// middle of the short side and +0.10 below it.
				if ((tickCount % 15) == 0)
				{
					// faster in the upper half of the screen
					float offset = getY();
					float normal = GameUtils.screenShortSide / 2.0f;
					float shift = ((offset <= normal) ? 0.16f : 0.10f);
					model.setSpeed(model.getSpeed() + shift);
				}
				
				tickCount++;
			}
			
			// animate bottom objects
			if (rotator != null)
				rotator.applyRotation(this, model);
		}
	}

	private abstract class BubbleBase extends GameImageView
	{
		private final int offsetX;
		private final int offsetY;
		
		public BubbleBase(Context c, int mode, int x, int y)
		{
			super(c);
			// Offsets are converted from design units to pixels once and added on every positionAt
			// call.
			offsetX = GameUtils.toWidthPx(x);
			offsetY = GameUtils.toHeightPx(y);
			configureSize(mode);
		}
		
		private void configureSize(int t)
		{
			int w, h;
			int []resources;
			// The three burst frames play once at 4 fps with no looping, so the end of the
			// sequence produces the ANIMATION event handled in onAnimationEvent.
			int []imageMap = {0, 1, 2};

			// Mode 0 selects the 168-unit bubble; any other mode value selects the 336-unit one.
			if (t == 0)
			{
				// small bubble
	            h = GameUtils.toScaledHeight(168);
	            w = GameUtils.scaleValue(h, 168.0f, 168.0f);
	            resources = new int[] {R.drawable.bubble_burst_2_0, R.drawable.bubble_burst_2_1, R.drawable.bubble_burst_2_2};
			}
			else
			{
				// big bubble
	            h = GameUtils.toScaledHeight(336);
	            w = GameUtils.scaleValue(h, 336.0f, 336.0f);
	            resources = new int[] {R.drawable.bubble_burst_1_0, R.drawable.bubble_burst_1_1, R.drawable.bubble_burst_1_2};
			}
			
			// load model and scale
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(w, h, Gravity.START | Gravity.TOP);
			setLayoutParams(layoutParams);
			
			// burst animation
            PuzzleState mburst = new PuzzleState();
            mburst.setFrames(resources);
            mburst.setFrameSequence(imageMap);
            mburst.setPlaying(false);
            mburst.setFrameDelayFromCount(4);
            mburst.setStartFrame(0);
            
            // attach burst animation
            setModels(mburst);
            setAlpha(0.0f);
		}
		
		public void positionAt(Rect r)
		{
			// Centres the view on the rect's centre plus the offset, rounding by adding 0.5 before
			// truncating. For example, centre (500, 300), size 168 and an offsetY of -20 px give
			// sx = 500 - 84 + 0.5 = 416 and sy = 300 - 84 - 20 + 0.5 = 196. Before the first
			// layout getWidth() and getHeight() are 0.
			int sx = (int)((float)r.centerX() - (float)getWidth() / 2.0f + offsetX + 0.5f);
			int sy = (int)((float)r.centerY() - (float)getHeight() / 2.0f + offsetY + 0.5f);
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
			lp.leftMargin = sx;
			lp.topMargin = sy;
			setLayoutParams(lp);
			
			// enable
			setAlpha(1.0f);
			getCurrentModelInUse().setPlaying(true);
		}
		
		// hides the object when the burst animation is finished
		@Override
		public void onAnimationEvent(int index, GameImageView.AnimationEventType type)
		{
			// Only the end of the full burst sequence hides the view, and the alpha change is
			// posted to the handler's thread; the next positionAt shows it again.
			if (type == GameImageView.AnimationEventType.ANIMATION)
			{
				WholePiecePuzzleFragment.this.handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (!WholePiecePuzzleFragment.this.isDestroyed())
							setAlpha(0.0f);
					}
				});
			}
		}
	}

	// burst with a default vertical offset of -20
	private class BubbleTarget extends BubbleBase
	{
		public BubbleTarget(Context c, int mode)
		{
			// The -20 is in design units and is converted by GameUtils.toHeightPx in BubbleBase.
			this(c, mode, 0, -20);
		}
		
		public BubbleTarget(Context c, int mode, int x, int y)
		{
			super(c, mode, x, y);
		}
	}

	// burst with a default vertical offset of -106
	private class BalloonAnchor extends BubbleBase
	{
		public BalloonAnchor(Context c, int mode)
		{
			// The -106 is in design units and is converted by GameUtils.toHeightPx in BubbleBase.
			this(c, mode, 0, -106);
		}
		
		public BalloonAnchor(Context c, int mode, int x, int y)
		{
			super(c, mode, x, y);
		}
	}

	/**
	 * Generates a sway by adjusting the movement angle of the model
	 *
	 */
	private class SwayPattern
	{
		private final int swingAngle;
		private final int maxAngle;
		private final int period;
		private int counter;
		private boolean enabled;
		
		/**
		 * Create a sway pattern with the given swing angle and period
		 */
		public SwayPattern(int angle, int p)
		{
			maxAngle = 90;
			swingAngle = angle;
			period = p;
			counter = 0;
			enabled = true;
		}
		
		public void setEnabled(boolean e)
		{
			enabled = e;
		}
		
		/**
		 * Alternates the angle every period ticks. For example, with angle 20 and period 4, state
		 * 100 at counter 0 sets 110 and state 103. Counter then runs 1, 2, 3 and wraps to 0, then
		 * state 103 at counter 0 sets 70 and state 102, and 102 at counter 0 sets 110 again. State
		 * 100 arriving mid-cycle pins the angle to 90 and holds the counter.
		 */
		public void advance(PuzzleState m)
		{
			// expect a valid model in a non-pause state
			if (!enabled || !m.isRunning())
				return;
			
			int s = m.state.get();
			if (s == 100 && counter != 0)
			{
				if (m.getAngle() != 90.0)
					m.setAngle(90.0);
			}
			else
			{
				if (counter == 0 && (s == 102 || s == 100))
				{
					m.setAngle(swingAngle + 90);
					m.state.set(103);
				}
				else if (counter == 0)
				{
					m.setAngle(90 - swingAngle);
					m.state.set(102);
				}
				
				// work the counter
				counter++;
				if (counter == period)
					counter = 0;
			}
		}
	}

	private class SpinEffect
	{
		private boolean active;
		/**
		 * Cleared after the first tick in state 104 or 105 and never set again, so a later pick
		 * keeps spinning from the accumulated baseRotation instead of the view's rotation at that
		 * moment.
		 */
		private boolean firstFrame;
		private int amplitude;
		protected float startRotation;
		protected float baseRotation;
		
		public SpinEffect(int a)
		{
			amplitude = a;
			active = true;
			firstFrame = true;
		}
		
		public void applyRotation(View v, PuzzleState m)
		{
			if (!active || !m.isRunning())
				return;
			
			int s = m.state.get();
			if (s == 104 || s == 105)
			{
				if (firstFrame)
				{
					baseRotation = v.getRotation();
					startRotation = baseRotation;
					firstFrame = false;
				}
				
				// Grows by amplitude every running tick in states 104 and 105. For example, with
				// amplitude 5, ten ticks add 50 degrees.
				baseRotation += amplitude;
				m.setAngle(s == 104 ? 220.0 : 320.0);
			}
		}
	}

	/**
	 * Lifecycle contract for a reward stage: start() puts it on screen and begins its timers, and
	 * release() drops its view references.
	 */
	private abstract class RewardStage
	{
		public abstract void release();
		public abstract void start();
	}
}
