/*
 * Builds a drag-and-drop puzzle screen from the PuzzleSpec that the resolved PuzzleType creates.
 * onCreateView lays out hole slots as Product2 drop zones, the draggable DragPiece views,
 * the completion image and the menu buttons inside a JakeDragLayer, and picks a RewardStage for
 * the finale. The drag and touch controllers must exist before any of these views are built,
 * because each builder registers its views with them. Every drop on a slot arrives at
 * onProductLoaded, which swaps the slot for the finished piece and plays its clip. The last drop
 * plays the clip through a MediaPlayer, whose completion calls finishPuzzle to start the reward
 * stage; onDestroyView tears all of it down.
 */
package com.calnedor.puzzleforchildren;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.draglogic.JakeDragLayer;

import drag.DragController;
import drag.DragPiece;
import app.puzzle.ui.PressHoldListener;
import app.puzzle.ui.PuzzleEventListener;
import app.puzzle.ui.PuzzleSpec;
import com.calnedor.puzzleforchildren.PuzzleType;
import app.puzzle.ui.ScreenType;
import app.puzzle.ui.SelectionListener;
import app.puzzle.ui.SharedMusicPlayer;
import app.puzzle.ui.TouchHighlightListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WholePieceFragment extends BaseFragment implements FocusStateTracker.FocusListener, ProductCallback, SelectionListener, PuzzleEventListener
{
    /**
     * Accumulates a rotation target for a view while an AnimatedSprite runs. On the first
     * qualifying call, both startRotation and targetRotation are seeded from the view's current
     * rotation. Every qualifying call then adds step degrees to the target and sets the sprite
     * speed by state. Example: with step 15 and a view at 30 degrees, the first call gives start
     * 30 and target 45, and the next gives 60. advance does nothing when enabled is false or the
     * sprite is not running.
     */
    private class RotationStepper
    {
        protected float targetRotation;
        protected float startRotation;
        private int step;
        private boolean enabled;
        private boolean firstStep;

        public RotationStepper(int step)
        {
            this.step = step;
            enabled = true;
            firstStep = true;
        }

        public void advance(View view, AnimatedSprite sprite)
        {
            if (enabled && sprite.isRunning())
            {
                int state = sprite.animationState.get();
                // only states 104 and 105 add a rotation step
                if (state == 104 || state == 105)
                {
                    if (firstStep)
                    {
                        targetRotation = startRotation = view.getRotation();
                        firstStep = false;
                    }
                    targetRotation += (float) step;
                    sprite.setSpeed(state == 104 ? 220.0 : 320.0);
                }
            }
        }
    }



    /**
     * Holds the GameLoopThread created in onCreateView, which sendMusicCommand drives; it is null
     * after a full release.
     */
    private GameLoopThread overlay;
    private JakeDragLayer dragLayer;
    private Handler handler = new Handler();
    private PuzzleType puzzleType;
    private Point[] pieceStartPositions;
    private Point labelPosition;
    /**
     * Collects only the piece images placed in onProductLoaded, so setPiecesDraggable toggles
     * touch on placed pieces alone.
     */
    private List<View> movableViews;
    private GlobalTouchController.ViewListTouchController touchController;
    private RewardStage currentPuzzle;
    private View rootView;
    private int pieceCount;
    private ImageView menuHitArea;
    private DragController dragController;
    private int backgroundResId;
    private List<ImageView> pieceViews;
    private int menuResId;
    private ImageView completeImageView;
    private List<View> cornerImageViews;
    /**
     * The arrays below are read from the spec and used in parallel by index: the piece at index i
     * drops into slot i, which uses cornerResIds[i], cornerPositions[i], pieceDrawableIds[i] and
     * balloonColors[i].
     */
    private int[] pieceResIds;
    /**
     * Maps a raw sound resource id to the sample id that soundPool.load returned for it.
     */
    private SparseIntArray soundIds;
    private Point[] cornerPositions;
    private int[] cornerResIds;
    /**
     * Holds the raw sound clip ids from spec.getSoundClips(), one per slot, played when that slot
     * is filled.
     */
    private int[] balloonColors;
    private int[] pieceDrawableIds;
    private List<DragPiece> pieceItems;
    private Point completeImagePosition;
    private ImageView backButtonView;
    private ImageView menuButtonView;
    private FocusStateTracker focusController;
    private FrameLayout rootLayout;
    /**
     * Counts filled slots; the puzzle is complete when it reaches pieceCount.
     */
    private int placedCount;
    private SoundPool soundPool;
    private Point[] pieceSizes;



    /**
     * Creates one slot view per entry in cornerResIds and registers each as a Product2 drop
     * zone under its loop index. Each slot shows the pieceDrawableIds image, but its size comes
     * from the cornerResIds bitmap, so it matches the image that onProductLoaded later places
     * there. With inJustDecodeBounds set, decodeResource fills only outWidth and outHeight and
     * allocates no pixels. The pickup radius is 9% of the short screen side, so a 1080 px short
     * side gives (int) 97.2 = 97 px.
     */
    private void addCornerPieces()
    {
        cornerImageViews = new ArrayList<>();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        int proximity = (int) (GameUtils.screenShortSide * 0.09f);
        Resources res = getResources();
        int idx = 0;
        for (int resId : cornerResIds)
        {
            int backId = pieceDrawableIds[idx];
            ImageView iv = new ImageView(getContext());
            GameUtils.applyBackground(iv, GameUtils.loadScaledDrawable(res, backId));
            BitmapFactory.decodeResource(getResources(), resId, opts);
            int height = opts.outHeight;
            int width = opts.outWidth;
            int w = GameUtils.toScaledWidth(width);
            int h = GameUtils.toScaledHeight(height);
            Point pos = cornerPositions[idx];
            int xOffset = GameUtils.toWidthPx(pos.x);
            int yOffset = GameUtils.toHeightPx(pos.y);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h, Gravity.TOP | Gravity.START);
            params.setMargins(xOffset, yOffset, 0, 0);
            iv.setLayoutParams(params);
            dragLayer.addView(iv);
            cornerImageViews.add(iv);
            // The target rectangle is in drag-layer pixels and matches the view's margins and
            // size; onProductLoaded reuses these bounds to position the placed image.
            Rect area = new Rect(xOffset, yOffset, xOffset + w, yOffset + h);
            Product2 target = new Product2(this, idx, area, proximity);
            dragController.addTarget(target);
            idx++;
        }
    }



    /**
     * Builds the completion image, whose drawable comes from backgroundResId
     * (spec.getBackButtonRes()). Its width is 231 design units scaled to the screen, and its
     * height comes from GameUtils.scaledHeight using that width and the drawable. It starts fully
     * transparent. It is registered with the touch controller with false, and only the end of
     * showCompleteImage's animation calls setViewEnabled(..., true) on it; a tap then plays the
     * click and returns to the menu.
     */
    private ImageView createCompleteImage()
    {
        completeImageView = new ImageView(getContext());
        GameUtils.applyBackground(completeImageView, GameUtils.loadScaledDrawable(getResources(), backgroundResId));
        int w = GameUtils.toScaledWidth(231);
        int h = GameUtils.scaledHeight(getResources(), w, backgroundResId);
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
     * scale of 2.0. The index passed to DragPiece is the same one onProductLoaded uses to look up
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
        Drawable menuBg = GameUtils.loadScaledDrawable(res, menuResId);
        GameUtils.applyBackground(menuButtonView, menuBg);
        int menuW = GameUtils.scaledWidth(getResources(), (int)menuH, menuResId);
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
            public void onHold()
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
        if (currentPuzzle != null)
        {
            currentPuzzle.release();
            currentPuzzle = null;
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
     * Maps a GameEvent onto the overlay and returns true when one was applied, or false when
     * overlay is null. Synchronized so that lifecycle callbacks issuing commands do not
     * interleave. UNPAUSE is ignored while the focus tracker reports paused, but START resumes or
     * starts regardless. STOP_AND_FULL_RELEASE nulls the overlay, so every later command returns
     * false.
     */
    private synchronized boolean sendMusicCommand(GameLoopThread.Command command)
    {
        if (overlay != null)
        {
            switch (command)
            {
                case PAUSE:
                    overlay.requestPause();
                    return true;
                case UNPAUSE:
                    if (!focusController.isPaused())
                    {
                        if (!overlay.isAlive())
                            overlay.start();
                        else
                            overlay.wakeIfPaused();
                    }
                    return true;
                case START:
                    if (!overlay.isAlive())
                        overlay.start();
                    else
                        overlay.wakeIfPaused();
                    return true;
                case STOP_AND_SOFT_RELEASE:
                    overlay.finish();
                    return true;
                case STOP_AND_FULL_RELEASE:
                    overlay.shutdown();
                    overlay = null;
                    return true;
            }
        }
        return false;
    }



    /**
     * Chooses the RewardStage that finishPuzzle will start, by puzzle type; several types share a
     * class, and any type not listed falls to RewardFallController. The result is stored in
     * currentPuzzle.
     */
    private void createPuzzleLayout()
    {
        FrameLayout container = new FrameLayout(getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(0, 0, 0, 0);
        container.setLayoutParams(layoutParams);
        RewardStage next;
        switch (puzzleType)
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
        currentPuzzle = next;
    }



    /**
     * Resolves the type with this precedence: an already set field, then the name saved under
     * "puzzleTypeAsString" by onSaveInstanceState, then PUZZLE_1 when there is no bundle or no
     * saved name.
     */
    private PuzzleType resolvePuzzleType(Bundle args)
    {
        if (puzzleType != null)
            return puzzleType;
        if (args != null)
        {
            String typeName = args.getString("puzzleTypeAsString");
            if (typeName != null)
            {
                PuzzleType parsed = PuzzleType.valueOf(typeName);
                if (parsed != null)
                    return parsed;
            }
        }
        return PuzzleType.PUZZLE_1;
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
        for (int clip : balloonColors)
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
        rootLayout = (FrameLayout) rootView.findViewById(R.id.containerSuper);
        dragLayer = (JakeDragLayer) rootView.findViewById(R.id.container);
        SharedMusicPlayer.stop(getContext().getApplicationContext());
        focusController = new FocusStateTracker(this);
        // Reads the saved bundle, so after recreation the fragment restores the same puzzle type.
        puzzleType = resolvePuzzleType(savedInstanceState);
        PuzzleSpec spec = puzzleType.createPuzzle();
        pieceResIds = spec.getPieceImages();
        pieceStartPositions = spec.getPieceStartPoints();
        pieceDrawableIds = spec.getHoleImages();
        cornerPositions = spec.getHolePoints();
        cornerResIds = spec.getPieceIcons();
        balloonColors = spec.getSoundClips();
        pieceCount = pieceResIds.length;
        placedCount = 0;
        backgroundResId = spec.getBackButtonRes();
        completeImagePosition = spec.getDefaultPosition();
        menuResId = spec.getSmallBackButtonRes();
        labelPosition = spec.getMenuPosition();
        pieceSizes = spec.getSnapPoints();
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
        overlay = new GameLoopThread(this);
        createPuzzleLayout();
        return rootView;
    }



    @Override
    public void onPuzzleStarted(GameLoopThread source)
    {
    }



    @Override
    public void onPuzzleSelected(DragPiece item)
    {
    }



    /**
     * Runs when a piece is dropped on its slot; item.viewId indexes all the parallel arrays and
     * pieceItems. The slot view is hidden and replaced by a new image of cornerResIds[item.viewId]
     * at the target's bounds. That image replays its clip on press-hold, and it is added to
     * movableViews so finishPuzzle can lock it.
     */
    @Override
    public void onProductLoaded(Product2 item)
    {
        placedCount++;
        final int soundId = balloonColors[item.viewId];
        View slotView = cornerImageViews.get(item.viewId);
        slotView.setVisibility(View.GONE);
        ImageView pieceView = new ImageView(getContext());
        GameUtils.applyBackground(pieceView, GameUtils.loadScaledDrawable(getResources(), cornerResIds[item.viewId]));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(item.bounds.width(), item.bounds.height(), Gravity.TOP | Gravity.START);
        params.setMargins(item.bounds.left, item.bounds.top, 0, 0);
        pieceView.setLayoutParams(params);
        dragLayer.addView(pieceView);
        if (pieceViews == null)
            pieceViews = new ArrayList<>();
        pieceViews.add(pieceView);
        pieceView.setOnTouchListener(new PressHoldListener()
        {
            @Override
            public void onHold()
            {
                if (!isDestroyed())
                    GameUtils.playSound(soundPool, soundIds.get(soundId));
            }
        });
        touchController.addTouchableView(pieceView, true);
        movableViews.add(pieceView);
        dragController.removeDropTarget(item);
        dragController.removeDragPiece(pieceItems.get(item.viewId));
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
    public void onPieceMoved(GameLoopThread source)
    {

    }



    /**
     * Locks the placed pieces and starts the reward stage chosen in createPuzzleLayout;
     * currentPuzzle must still be set, which holds between onCreateView and onDestroyView.
     */
    protected void finishPuzzle()
    {
        setPiecesDraggable(false);
        currentPuzzle.start();
    }



    @Override
    public void onPuzzleSolved(GameLoopThread source)
    {
    }



    /**
     * Stops the overlay and the reward stage first, then recycles the drawables of every view this
     * fragment created and drops its references. The null checks make each block skip its part
     * when that view or list was never created.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        sendMusicCommand(GameLoopThread.Command.STOP_AND_FULL_RELEASE);
        stopCurrentPuzzle();
        if (cornerImageViews != null)
        {
            for (View view : cornerImageViews)
                GameUtils.recycleBackground(view);
            cornerImageViews.clear();
            cornerImageViews = null;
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
        focusController = null;
    }



    @Override
    public void onPause()
    {
        super.onPause();
        focusController.transition(FocusStateTracker.FocusState.pause);
        // The isDestroyed() result decides whether the overlay is soft-released or only paused.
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
        focusController.transition(FocusStateTracker.FocusState.onresume_running);
    }



    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Writes the key that resolvePuzzleType reads on recreation.
        outState.putString("puzzleTypeAsString", puzzleType.name());
        super.onSaveInstanceState(outState);
    }



    /**
     * Stage started by finishPuzzle once every piece is placed, and released by stopCurrentPuzzle
     * when the view is destroyed.
     */
    private abstract class RewardStage
    {
        public abstract void release();
        public abstract void start();
    }



}
