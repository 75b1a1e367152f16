/*
 * Builds a horizontally scrolling row of puzzle level buttons, one per WholePieceLevel, marks
 * locked levels with a lock icon and a darker tint, and shows an in-app purchase dialog when a
 * locked level is tapped. Unlocked taps and the back button hand control to the parent activity
 * and set navigating, so pause and teardown leave the shared music playing. Purchase results
 * arrive through a weakly held listener and are posted to the handler made in onCreateView, which
 * records the purchase and refreshes the locks. The scroll offset lives in
 * GameUtils.selectorScrollX: it is saved on leaving, restored from the bundle in onCreateView, and
 * applied in onRunning once the view is laid out.
 */
package com.calnedor.puzzleforchildren;

import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.puzzle.ui.ScreenType;
import app.puzzle.ui.SharedMusicPlayer;
import app.puzzle.ui.TouchEventListener;
import app.puzzle.ui.TouchHighlightListener;
import app.puzzle.ui.WholePieceLevel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/*
 * Fragment showing the whole piece puzzle selection screen.
 */
public class RewardFragment extends BaseFragment implements FocusStateTracker.FocusListener {
    private View rootView;
    private ImageButton backButton;
    private MediaPlayer clickPlayer;
    private BitmapDrawable[] pieceDrawables;
    /**
     * Views handed to the touch controller; sized 4 because exactly four are ever added: the
     * scroll view, the back button and, once the dialog is built, the No and Yes buttons.
     */
    private View[] navViews;
    /**
     * Next free slot in navViews; reset to 0 in onCreateView and advanced by each view that
     * registers itself.
     */
    private int navViewCount;
    private List<ImageButton> pieceButtons;
    /**
     * Frame wrapping each piece button, at the same index as in pieceButtons because both lists
     * are filled in the same loop; lock icons are added to these frames.
     */
    private List<FrameLayout> pieceLayouts;
    /**
     * Lock icon per level, created the first time the level is locked and afterwards only shown or
     * hidden, so each frame gets at most one icon.
     */
    private Map<WholePieceLevel, View> lockViews;

    private HorizontalScrollViewWithLFlingLimit scrollView;
    private GlobalTouchController touchContainer;
    private GlobalTouchController.ViewArrayTouchController touchController;

    private Handler handler;
    /**
     * Set to false while a purchase is being started and back to true when confirmPurchase
     * finishes.
     */
    private AtomicBoolean purchaseInProgress;
    private FrameLayout purchaseLayout;
    private ImageButton purchaseYesButton;
    private ImageButton purchaseNoButton;
    /**
     * Set to true just before handing over to another screen; onPause and onDestroyView then leave
     * the shared music alone.
     */
    private boolean navigating;
    /**
     * One-shot gate for opening an unlocked level, re-armed only when the view is created again.
     */
    private boolean tapAllowed;

    private FocusStateTracker lifecycleTracker;


    // ======================================================================
    // Purchase dialog
    // ======================================================================
    private void buildPurchaseDialog() {
        // Builds and sizes the dialog once; later calls find purchaseLayout set and do nothing.
        // Sizes derive from 80% of the short screen side: for a 1080 px side, size is 864, the
        // header is 216 px tall with margins of 82 and 25, the price line is 103 px tall with 72.1
        // px text, and each button is 336 px tall with a 172 px gap to its right.
        if (purchaseLayout == null) {
            purchaseLayout = rootView.findViewById(R.id.purchase_layout);
            int size = (int)(GameUtils.screenShortSide * 0.8);
            int mainWidth = GameUtils.scaledWidth(getResources(), size, R.drawable.popup_new_background_897x577);
            int paddingTexts = (int)(size * (0.02));

            // Main body of the dialog
            View  mainBody = rootView.findViewById(R.id.purchase_main_box);
            mainBody.setLayoutParams(
                    new FrameLayout.LayoutParams(
                            mainWidth,
                            size,
                            Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL
                    )
            );

            // Unlock header
            int heightUnlock = (int)(size * (0.25));
            int unlockHeaderWidth = GameUtils.scaledWidth(getResources(), heightUnlock, R.drawable.unlock_headline_839x154);
            LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(unlockHeaderWidth, heightUnlock);
            headerParams.gravity = Gravity.CENTER_HORIZONTAL;
            headerParams.setMargins(0, (int)(size * 0.095), 0, (int)(size * 0.03));
            rootView.findViewById(R.id.purchase_text_header).setLayoutParams(headerParams);

            // Price text
            int textHeight = (int)(size * 0.12);
            TextView textView = rootView.findViewById(R.id.purchase_price_text);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textHeight*0.7f);
            textView.setTypeface(GameUtils.getTypeface());
            LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, textHeight);
            ll.gravity = Gravity.CENTER_HORIZONTAL;
            textView.setLayoutParams(ll);

            // Buttons/line (Yes|No)
            View parent = rootView.findViewById(R.id.purchase_button_parent);
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp2.gravity = Gravity.CENTER_HORIZONTAL;
            lp2.setMargins(0, paddingTexts, 0, 0);  // top margin only
            parent.setLayoutParams(lp2);

            // No button
            int heightNo = (int)(size * (0.39));
            int no_btn_x = GameUtils.scaledWidth(getResources(), heightNo, R.drawable.unlock_no_175x224);
            int no_btn_y = heightNo;

            purchaseNoButton = rootView.findViewById(R.id.purchase_no_button);
            LinearLayout.LayoutParams purchaseNoParam = new LinearLayout.LayoutParams(no_btn_x, no_btn_y);
            purchaseNoParam.setMargins(0, 0, (int) (size * 0.20), 0);
            purchaseNoButton.setLayoutParams(purchaseNoParam);

            // No closes the dialog without starting a purchase.
            purchaseNoButton.setOnTouchListener(new TouchHighlightListener(true) {
                @Override
                public void onTap() {
                    hidePurchaseDialog();
                }
            });

            // Yes button, same size as the no button
            purchaseYesButton = rootView.findViewById(R.id.purchase_yes_button);
            purchaseYesButton.setLayoutParams(
                    new LinearLayout.LayoutParams( no_btn_x , no_btn_y )
            );

            purchaseYesButton.setOnTouchListener(new TouchHighlightListener(true) {
                @Override
                public void onTap() {
                    confirmPurchase();
                }
            });
            // Registered only inside the one-time build, so these two buttons take navViews slots
            // at most once.
            navViews[navViewCount++] = purchaseNoButton;
            navViews[navViewCount++] = purchaseYesButton;
        }
    }

    /**
     * Does nothing until PurchaseManager reports ready, so a tap on a locked level before then
     * only plays the click. When the price is null or empty, the price view keeps the text it
     * already has. While the dialog is up, the scroll view and back button are marked unclickable.
     */
    private void showPurchaseDialog() {
        if (!PurchaseManager.isReady()) {
            Log.d("purchase", "showPurchaseDialog: Not initiated. Will return");
            return;
        }
        // Build dialog if first time
        buildPurchaseDialog();
        // Set price text
        String price = PurchaseManager.getPrice();

        if (price != null && price.length()>0) {
            TextView tv = rootView.findViewById(R.id.purchase_price_text);
            tv.setText(price);
        }

        // Show dialog
        purchaseLayout.setVisibility(View.VISIBLE);
        setPurchaseButtonsEnabled(true);
        setScrollEnabled(false);
    }

    /**
     * Expects the dialog to be built already, since purchaseLayout and both buttons are assigned
     * only in buildPurchaseDialog. Retints the buttons from the stored unlock set, then hides the
     * dialog and re-enables scrolling and the back button.
     */
    public void hidePurchaseDialog() {
        updateButtonStates();
        purchaseLayout.setVisibility(View.GONE);
        setScrollEnabled(true);
        setPurchaseButtonsEnabled(false);
    }

    /**
     * Marks the parent busy before launching the store flow. If there is no activity or the launch
     * throws, the flag is cleared at once; otherwise markCompleted, markIncomplete or the next
     * onRunning clears it. The closing three statements run whether or not the manager was ready.
     */
    public void confirmPurchase() {
        updateButtonStates();
        purchaseInProgress.set(false);
        setScrollEnabled(false);
        if (PurchaseManager.isReady()) {
            try {
                Log.d("purchase", "is initated");
                setParentBusy(true);
                ParentActivity act = getParentActivity();
                if (act != null) {
                    PurchaseManager.launchPurchase(act);
                }
                else {
                    setParentBusy(false);
                    Log.e("pmanager error", "Quizview mangager is null 2");
                }
            }
            catch (Exception ex) {
                setParentBusy(false);
                ex.printStackTrace();
            }
            // The dialog is hidden right after the launch call, before any purchase result
            // arrives.
            purchaseLayout.setVisibility(View.GONE);
            purchaseInProgress.set(true);
            setScrollEnabled(true);
            setPurchaseButtonsEnabled(false);
        }
        purchaseInProgress.set(true);
        setScrollEnabled(true);
        setPurchaseButtonsEnabled(false);
    }


    // ======================================================================
    // Buttons and longpress
    // ======================================================================

    private void setupBackButton() {
        // Places the back button using fixed layout values scaled by GameUtils and registers it in
        // navViews. A tap plays the click sound and returns to the puzzle type selector.
        backButton = rootView.findViewById(R.id.whole_piece_backbutton);
        GameUtils.applyBackground(backButton,
                GameUtils.loadScaledDrawable(
                        getResources(),
                        R.drawable.back_button_big_lightblue_2
                )
        );

		int backBtnHeight = GameUtils.toScaledHeight(72);
		int backBtnWidth = GameUtils.toScaledWidth(94);
		int backBtnX = GameUtils.toWidthPx(14.0f);
		int backBtnY = GameUtils.toHeightPx(564.0f);
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                backBtnWidth,
                backBtnHeight,
                Gravity.START|Gravity.TOP
        );
        flp.setMargins(backBtnX, backBtnY, 0, 0);
        backButton.setLayoutParams(flp);
        backButton.setOnTouchListener(new TouchHighlightListener() {
            @Override
            public void onTap() {
                clickPlayer = GameUtils.playOnce(getContext(), R.raw.buttonclick);
                backButton.bringToFront();
                backButton.invalidate();
                openPuzzleSelector();
            }
        });
        // Add to array of views to correct
        navViews[navViewCount++] = backButton;
    }

    /**
     * Returns true for the first call after view creation and false afterwards. It is synchronized
     * so two near-simultaneous taps cannot both pass and open two levels.
     */
    private synchronized boolean consumeTap() {
        if (tapAllowed) {
            tapAllowed = false;
            return true;
        }
        return false;
    }

    // ======================================================================
    // Utilities
    // ======================================================================
    private void recycleDrawables() {
        // Recycles the bitmap behind each piece icon and drops the array. onDestroyView calls it
        // after the scroll view's children are removed, because a recycled bitmap cannot be drawn.
        // A second call finds the array null and does nothing.
        if(pieceDrawables!=null) {
            for (int i=0, n=pieceDrawables.length; i<n; i++) {
                if (pieceDrawables[i] != null) {
                    pieceDrawables[i].getBitmap().recycle();
                    pieceDrawables[i] = null;
                }
            }
            pieceDrawables = null;
        }
    }

    // ======================================================================
    // Buttons and longpress
    // ======================================================================
    private void refreshPieceButtons(List<ImageButton> pieceButtons) {
        // Reads each button's level from its tag and switches the button between the unlocked
        // state (lock hidden, plain listener) and the locked state (lock shown, darker press
        // colors). A level missing from the unlocked set counts as locked.
        Set<WholePieceLevel> unlockedProducts = PurchaseStore.getUnlockedProducts(getContext());
        int l = pieceButtons.size();
        for(int i=0; i<l; i++) {
            WholePieceLevel level = (WholePieceLevel)pieceButtons.get(i).getTag();
            if(unlockedProducts.contains(level)) {
                hideLockIcon(level);
                attachUnlockedListener(pieceButtons.get(i));
            }
            else {
                showLockIcon(pieceLayouts.get(i), level);
                setupLockedButton(pieceButtons.get(i));
            }
        }
    }

    private static boolean isFirstIndex(int i) {
        return i == 0;
    }

    /**
     * With n of 1, the single index is both first and last; buildPieceButtons tests for first
     * before last, so that frame gets only the first-frame padding.
     */
    private static boolean isLastIndex(int n, int i) {
        return i == n - 1;
    }

    private void buildPieceButtons() {
        Resources res = getResources();
        pieceButtons = new ArrayList<ImageButton>();
        pieceLayouts = new ArrayList<FrameLayout>();
        lockViews = new HashMap<WholePieceLevel, View>();
        int pieceHeight = GameUtils.toScaledHeight(410);
        int pieceWidth = GameUtils.scaleValue(pieceHeight, 410f, 536f );
        float spacing = pieceWidth / 6f;
        // Side padding for each frame. Example: screenLongSide 1920 and pieceWidth 536 give
        // spacing 89.33 and padding (1920 - 536) / 2 - 89.33 + 0.5 = 603. The extra half rounds to
        // nearest.
        int padding = (int)((GameUtils.screenLongSide - pieceWidth) / 2f
                - spacing
                + 0.5f);
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(pieceWidth, pieceHeight);

        // Add Parent layout for each icon and force spacing too all button
        LinearLayout parent = rootView.findViewById(R.id.whole_piece_sel_parent);
        // One button, frame and drawable slot per WholePieceLevel value, in enum order; the
        // counter i keeps the drawable array, the lists and the padding choice aligned.
        int count = WholePieceLevel.values().length;
        this.pieceDrawables = new BitmapDrawable[count];
        int i = 0;
        for (WholePieceLevel level : WholePieceLevel.values()) {
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            FrameLayout frame = new FrameLayout(getContext());
            // With screenLongSide 1920, padding 603 and spacing 89.33, the first frame's left
            // padding is (int)(301.5 + 89.33 + 9 + 0.5) = 400. Middle frames get 603 on the left,
            // and the last frame gets 603 on the left and (int)(603 + 89.33 + 0.5) = 692 on the
            // right, which leaves extra room after the final piece.
            if (isFirstIndex(i)) {
                frame.setPadding(
                        (int)(padding * 0.5f
                                + spacing
                                + (int)(GameUtils.screenLongSide * 0.005f)
                                + 0.5f),
                        0,
                        0, 0);
            }
            else {
                if (isLastIndex(count,i)) {
                    frame.setPadding(
                            padding,
                            0,
                            (int)(padding + spacing + 0.5f), 0);
                }
                else {
                    frame.setPadding(padding,
                            0,
                            0,0);
                }
            }
            frame.setLayoutParams(flp);
            // Create piece buttons with background
            BitmapDrawable bg = GameUtils.loadScaledDrawable(res, level.iconRes);
            this.pieceDrawables[i] = bg;
            ImageButton pieceButton = new ImageButton(getContext());
            pieceButton.setTag(level);
            GameUtils.applyBackground(pieceButton, bg);
            pieceButton.setLayoutParams(btnParams);
            frame.addView(pieceButton);
            parent.addView(frame);

            this.pieceButtons.add(pieceButton);
            this.pieceLayouts.add(frame);

            i++;
        }
        // Touch events reported by the scroll view are relayed to the piece buttons here.
        this.scrollView.setTapListener(new TouchEventListener() {
            @Override
            public void onTouchDown(MotionEvent event) {
                Rect rect = new Rect();
                int pointerIndex = event.getActionIndex();
                event.getX(pointerIndex);
                event.getY(pointerIndex);

                // Forward the touch to every piece button in its own coordinates
                for(ImageButton pieceButton : pieceButtons) {
                    pieceButton.getGlobalVisibleRect(rect);

                    float dx = -rect.left;
                    float dy = -rect.top;
                    // The event is shifted by minus the button's global top-left corner and
                    // shifted back after dispatch, so each button sees it relative to itself and
                    // the caller's event is left as it was. Example: with a visible rect starting
                    // at (700, 200), a touch at (750, 260) reaches that button as (50, 60).
                    event.offsetLocation(dx, dy);
                    pieceButton.dispatchTouchEvent(event);
                    event.offsetLocation(-dx, -dy);
                }
            }

            @Override
            public void onTouchUp(MotionEvent event) {
                int action = event.getActionMasked();
                // Each button receives the release as a cancel instead of an up. The original
                // action is put back afterwards so the event is unchanged for whoever handles it
                // next.
                event.setAction(MotionEvent.ACTION_CANCEL);
                for(ImageButton pieceButton : pieceButtons) {
                    pieceButton.dispatchTouchEvent(event);
                }
                event.setAction(action);
            }
        });


        // Lock state is applied only after every frame exists, because showLockIcon adds its icon
        // into the matching frame.
        this.refreshPieceButtons(this.pieceButtons);
    }

    /**
     * The lock check reads PurchaseStore at tap time, not when the listener is made, so a listener
     * attached while a level was locked opens that level once it is unlocked. Unlocked taps pass
     * through consumeTap, so only the first one opens a level. Locked taps play the click and try
     * the purchase dialog on every tap.
     */
    private TouchHighlightListener createTouchListener(final ImageButton pieceButton) {
        TouchHighlightListener touchListener = new TouchHighlightListener() {
            @Override
            public void onTap() {
                if(pieceButton.getTag()!=null
                                && pieceButton.getTag() instanceof WholePieceLevel) {
                    // Locked puzzles open the purchase dialog instead
                    Set<WholePieceLevel> unlocked = PurchaseStore.getUnlockedProducts(getContext());
                    WholePieceLevel level = (WholePieceLevel)pieceButton.getTag();
                    if(unlocked.contains(level)) {
                        if(consumeTap())
                        {
                            clickPlayer = GameUtils.playOnce(getContext(), R.raw.buttonclick);
                            openWholePiece(level);
                        }
                    }
                    else {

                        clickPlayer = GameUtils.playOnce(getContext(), R.raw.buttonclick);
                        // Show purchase dialog
                        showPurchaseDialog();
                    }
                }
            }
        };

        touchListener.setLongPressEnabled(true);
        return touchListener;
    }



    private void attachUnlockedListener(final ImageButton pieceButton) {
        // Create listener
        TouchHighlightListener touchListener = createTouchListener(pieceButton);
        pieceButton.setOnTouchListener(touchListener);
    }


    /**
     * Tints every button from the stored unlock set: 0 for unlocked levels and 0x55000000 for
     * locked ones, the same value setupLockedButton uses as its restore color.
     */
    private void updateButtonStates() {
        // Darken locked buttons
        Set<WholePieceLevel> unlocked = PurchaseStore.getUnlockedProducts(getContext());
        int l = pieceButtons.size();
        for(int i=0; i<l; i++) {
            if(unlocked.contains((WholePieceLevel)pieceButtons.get(i).getTag())) {
                TouchHighlightListener.clearColor(
                        pieceButtons.get(i),
                        0
                );
            }
            else {
                TouchHighlightListener.clearColor(
                        pieceButtons.get(i),
                        0x55000000
                );
            }
        }
    }

    /**
     * Uses purchaseNoButton and purchaseYesButton, so it may run only after buildPurchaseDialog.
     */
    private void setPurchaseButtonsEnabled(boolean enabled) {
        purchaseNoButton.setClickable(enabled);
        purchaseYesButton.setClickable(enabled);
    }

    /**
     * Toggles the back button together with the scroll view, so both are marked unclickable while
     * the purchase dialog is open.
     */
    private void setScrollEnabled(boolean enabled) {
        scrollView.setClickable(enabled);
        backButton.setClickable(enabled);
    }

    /**
     * Same tap behavior as an unlocked button, but the highlight returns to 0x55000000 after
     * release and uses 0x99000000 while pressed, which matches the locked tint from
     * updateButtonStates.
     */
    private void setupLockedButton(ImageButton pieceButton) {
        TouchHighlightListener touchListener = createTouchListener(pieceButton);
        touchListener.setRestoreColor(0x55000000);
        touchListener.setPressColor(0x99000000);
        pieceButton.setOnTouchListener(touchListener);
    }

    /**
     * Lock height is a quarter of the short screen side and the left margin is 1% of it: a 1080 px
     * side gives a 270 px tall icon with a 10 px left margin. The icon is created and added to the
     * frame only the first time the level is locked; later calls just make it visible.
     */
    private void showLockIcon(FrameLayout frame, WholePieceLevel level) {
        if(!lockViews.containsKey(level)) {
            double height = GameUtils.screenShortSide * 0.25;
            int lockHeight = (int)height;
            int lockWidth = GameUtils.scaledWidth(getResources(), lockHeight, R.drawable.lock_orange_89x111);
            double xMargin = GameUtils.screenShortSide;

            ImageView view = new ImageView(getContext());
            view.setImageResource(R.drawable.lock_orange_89x111);
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                    lockWidth,
                    lockHeight,
                    Gravity.CENTER
            );

            flp.setMargins((int)(xMargin*0.01), 0, 0, 0);
            view.setLayoutParams(flp);
            frame.addView(view);
            lockViews.put(level, view);
        }
        lockViews.get(level).setVisibility(View.VISIBLE);
    }

    /**
     * A level that was never locked has no icon, so nothing happens.
     */
    private void hideLockIcon(WholePieceLevel level) {
        if(lockViews.containsKey(level))
            lockViews.get(level).setVisibility(View.GONE);
    }

    // ======================================================================
    // Interface
    // ======================================================================
    private void setParentBusy(boolean busy) {
        // Skipped when getParentActivity returns null.
        ParentActivity act = getParentActivity();
        if(act!=null)
            act.setPurchasing(busy);
    }

    /**
     * Unlike openWholePiece, this does not store the scroll offset.
     */
    private void openPuzzleSelector() {
        navigating = true;
        ParentActivity pa = getParentActivity();
        if(pa!=null)
            pa.showScreen(ScreenType.PuzzleTypeSelector, 0);
    }

    private void openWholePiece(WholePieceLevel level) {
        // navigating is set first so the pause that follows the screen switch leaves the music
        // playing.
        navigating = true;
        // Keeps the current scroll offset in GameUtils.selectorScrollX so the row can be scrolled back
        // to this level when the screen is built again.
        GameUtils.selectorScrollX = scrollView.getScrollX();
        ParentActivity pa = getParentActivity();
        if(pa!=null)
            pa.showWholePiecePuzzle(level);
    }

    // ======================================================================
    // Listener
    // ======================================================================
    private static class WeakFragmentCallback extends PurchaseManager.PurchaseListener {
        /**
         * Held weakly so the purchase manager's listener does not keep a destroyed fragment
         * reachable; once the fragment is collected, results are dropped.
         */
        private WeakReference<RewardFragment> fragmentRef;

        public WeakFragmentCallback(RewardFragment frag) {
            fragmentRef = new WeakReference<>(frag);
        }

        @Override
        public void onGranted() {
            RewardFragment frag = fragmentRef.get();
            if(frag!=null)
                frag.markCompleted();
        }

        @Override
        public void onRevoked() {
            RewardFragment frag = fragmentRef.get();
            if(frag!=null)
                frag.markIncomplete();
        }
    }


    /**
     * Posts its work to the handler made in onCreateView so the view changes run on that thread.
     * The purchased flag is written only if it is not already set, so an existing purchase date is
     * kept; locks and tints are then refreshed.
     */
    private void markCompleted() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Set as purchased
                setParentBusy(false);
                if(PurchaseStore.isPurchased(getContext())==false)
                    PurchaseStore.setPurchased(getContext(), true, new Date());
                // Update locks
                refreshPieceButtons(pieceButtons);
                updateButtonStates();
            }
        });
    }

    /**
     * Unlike markCompleted, this always writes not-purchased with the current date before
     * refreshing locks and tints.
     */
    protected void markIncomplete() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Set as not purchased
                setParentBusy(false);
                PurchaseStore.setPurchased(getContext(), false, new Date());
                // Update locks
                refreshPieceButtons(pieceButtons);
                updateButtonStates();
            }
        });
    }

    // ======================================================================
    // State definitions
    // ======================================================================
    private AtomicBoolean restorePending;

    // ======================================================================
    // Lifecycle
    // ======================================================================

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Launch activity
        rootView = inflater.inflate(R.layout.activity_whole_piece, container, false);
        // navViews and navViewCount are reset on each view creation, because the views from an
        // earlier creation are gone.
        navViews = new View[4];
        navViewCount = 0;

        // Reset navigation request
        navigating = false;
        tapAllowed = true;

        // Load saved instance of horizontal scroll
        restorePending = new AtomicBoolean(true);
        this.scrollView = rootView.findViewById(R.id.swipehorScroll);
        // Must run before onRunning, which scrolls to GameUtils.selectorScrollX. Without a saved bundle,
        // the value left by an earlier openWholePiece is kept.
        restoreScrollPosition(savedInstanceState);
        navViews[navViewCount++] = scrollView;

        // Lifecycle
        lifecycleTracker = new FocusStateTracker(this);

        // Shop
        purchaseInProgress = new AtomicBoolean(true);

        // Background draw
        GlobalTouchController touchyLayout = rootView.findViewById(R.id.container);
        this.touchContainer = touchyLayout;

        GameUtils.applyBackground(touchyLayout,
                GameUtils.loadScaledDrawable(
                        getResources(),
                        R.drawable.iphone5_menu_background_1
                )
        );

        // Add level icons and determine lock state
        buildPieceButtons();

        // Back button and globaltouch
        setupBackButton();

        // Created before anything posts to it; markCompleted, markIncomplete and the delayed
        // enable below all use it.
        handler = new Handler();

        // Reset lifetime states
        setParentBusy(false);
        setScrollEnabled(true);

        // Global touch controller, enabled shortly after creation
        GlobalTouchController.ViewArrayTouchController arrayTouchController = new GlobalTouchController.ViewArrayTouchController();
        this.touchController = arrayTouchController;
        arrayTouchController.setViews(navViews);
        touchyLayout.setTouchController(arrayTouchController);
        // The controller starts disabled and is enabled 300 ms later, so touches in the first
        // moments after creation are not routed through it.
        touchController.setEnabled(false);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                touchController.setEnabled(true);
            }
        }, 300);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Set state
        lifecycleTracker.transition(FocusStateTracker.FocusState.pause);

        // navigating means another screen of this app is taking over, so the music keeps playing.
        if (navigating)
            return;

        // Pause music when leaving without navigating to another screen
        if (!isDestroyed())
            SharedMusicPlayer.pause(getContext());
    }

    // Save scroll position
    @Override
    public void onSaveInstanceState(Bundle state) {
        int scrollX;
        // Until onRunning has applied the restored offset, the scroll view's own position is not
        // the real one, so the pending value in GameUtils.selectorScrollX is saved instead.
        if(restorePending.get()) {
            Log.d("eee","hor x onsave first time use util.scroll "+GameUtils.selectorScrollX);
            scrollX = GameUtils.selectorScrollX;
        }
        else {
            Log.d("eee","hor x onsave use horizontalScrollBar.getScrollX" + scrollView.getScrollX());
            scrollX = scrollView.getScrollX();
        }

        // The key must match the one read in restoreScrollPosition.
        state.putInt("horizontalScrollBar.getScrollX", scrollX);
        super.onSaveInstanceState(state);
    }

    /**
     * A bundle without the key makes getInt return 0, which scrolls the row back to its start.
     */
    private void restoreScrollPosition(Bundle savedInstanceState) {
        Log.d("eee", "hor x before scrollx " + GameUtils.selectorScrollX);
        if(savedInstanceState != null) {
            GameUtils.selectorScrollX = savedInstanceState.getInt("horizontalScrollBar.getScrollX");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set state
        lifecycleTracker.transition(FocusStateTracker.FocusState.onresume_running);

    }

    /**
     * The scroll is posted to the scroll view so it runs after layout. If the tracker reports
     * paused by then, restorePending stays true and the next onRunning tries again. Each call also
     * starts the shared music and registers a new purchase callback through PurchaseManager.init.
     */
    @Override
    public void onRunning() {

        if (restorePending.get()) {
            // Restore scrolling once the view is laid out
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    if(!lifecycleTracker.isPaused()) {
                        scrollView.scrollTo(GameUtils.selectorScrollX, 0);
                        restorePending.set(false);
                    }
                }
            });
        }


        // Reset lifetime states
        setParentBusy(false);
        updateButtonStates();

        // Lifecycle play
        SharedMusicPlayer.play(getContext());

        // Check if upgrade SKU information loaded
        WeakFragmentCallback callback = new WeakFragmentCallback(this);
        PurchaseManager.init(getContext(), callback);

    }

    /**
     * Removes the row before recycling the piece bitmaps, and recycles the backgrounds of the
     * container and back button, nulling them so a second pass skips them. Music is stopped only
     * when leaving without navigation.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        scrollView.removeAllViews();
        if (touchContainer != null) {
            GameUtils.recycleBackground(touchContainer);
            touchContainer = null;
        }
        if (backButton != null) {
            GameUtils.recycleBackground(backButton);
            backButton = null;
        }

        if (!navigating) {
            SharedMusicPlayer.stop(getContext());
        }

        PurchaseManager.release();
        recycleDrawables();
        // Errors while releasing the click player are swallowed so teardown can finish.
        if (clickPlayer != null) {
            try {
                clickPlayer.reset();
                clickPlayer.release();
                clickPlayer = null;
            }
            catch (Exception ex) {
            }
        }
    }

    @Override
    public View getContentView() {
        return rootView;
    }

    /**
     * Passes window focus changes to the tracker as their own states, alongside the pause and
     * resume transitions.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus)
            lifecycleTracker.transition(FocusStateTracker.FocusState.onWindowFocusChangedFocused);
        else
            lifecycleTracker.transition(FocusStateTracker.FocusState.onWindowFocusChangedNotFocused);
    }
}
