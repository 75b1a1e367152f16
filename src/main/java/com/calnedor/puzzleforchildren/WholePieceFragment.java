/*
 * Shows one horizontally scrolling row with a button for each MultiPieceLevel. Unlocked levels
 * open their puzzle through the parent activity, while locked ones get a lock image, a darker tint
 * and a purchase dialog. Taps on the scroll view are re-dispatched to every piece in each piece's
 * own coordinates. Purchase results arrive through a weakly held listener registered in onRunning,
 * and they are posted to the handler before PurchaseStore and the piece state are updated. A touch
 * gate over four views stays closed for the first 300 ms. The scroll position survives via
 * GameUtils.selectorScrollX and the saved state, and onDestroyView recycles bitmaps and releases
 * the purchase manager.
 */
package com.calnedor.puzzleforchildren;

import android.content.Context;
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

import com.calnedor.puzzleforchildren.FocusStateTracker.FocusState;
import com.calnedor.puzzleforchildren.FocusStateTracker.FocusListener;
import com.calnedor.puzzleforchildren.PurchaseManager.PurchaseListener;

import app.puzzle.ui.MultiPieceLevel;
import app.puzzle.ui.ScreenType;
import app.puzzle.ui.SharedMusicPlayer;
import app.puzzle.ui.TouchEventListener;
import app.puzzle.ui.TouchHighlightListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class WholePieceFragment extends BaseFragment implements
		FocusListener {
	private MediaPlayer clickSound;
	private ImageButton backButton;
	private GlobalTouchController globalTouchController;
	private HorizontalScrollViewWithLFlingLimit scrollView;
	private BitmapDrawable[] pieceDrawables;
	private Handler handler;
	/**
	 * Set to false while confirmPurchase runs and back to true at its end.
	 */
	private AtomicBoolean purchaseEnabled;
	private ImageButton noButton;
	private ImageButton yesButton;
	private FocusStateTracker lifecycleTracker;
	/**
	 * Four slots, filled in this order: scroll view, back button, then the no and yes dialog
	 * buttons once buildDialog runs; nviews is the next free slot.
	 */
	private View[] allTouchedViews;
	private GlobalTouchController.ViewArrayTouchController gate;
	private boolean clickable;
	private int nviews;
	/**
	 * Set when leaving for another screen of the app, so onPause and onDestroyView leave the
	 * shared music running.
	 */
	private boolean navigating;
	
	private void setParentLoading(final boolean loading) {
		final ParentActivity act = this.getParentActivity();
		if (act != null) {
			act.setPurchasing(loading);
		}
	}
	
	private List<FrameLayout> pieceLayouts;
	private Map<MultiPieceLevel, View> pieceLocks;
	private View myFragmentView;
	private List<ImageButton> pieces;
	private FrameLayout purchaseDialog;
	
	// returns true only once, so only a single piece can be opened
	private synchronized boolean isClickable(){
		if (clickable) {
			clickable = false;
			return true;
		} else {
			return false;
		}
	}
	
	
	/**
	 * Recycles every loaded cover bitmap; after this the pieces' backgrounds must not be drawn
	 * again, so it runs only from onDestroyView during teardown.
	 */
	private void recyclePieces(){
		if (pieceDrawables != null) {
			final int len = pieceDrawables.length;
			for (int i=0;i< len;i++){
				BitmapDrawable drawable = pieceDrawables[i];
				if (drawable != null) {
					drawable.getBitmap().recycle();
					pieceDrawables[i] = null;
				}
			}
			pieceDrawables = null;
			
		}
	}
	
	/**
	 * tints every piece: unlocked pieces get no tint, locked pieces a dark one
	 */
	private void updatePieceLocks() {
		Set<MultiPieceLevel> unlocked = PurchaseStore.getUnlockedPieces(getContext());
		final int size = pieces.size();
		for (int i = 0; i < size; i++) {
			if (unlocked.contains((MultiPieceLevel) pieces.get(i).getTag())) {
				TouchHighlightListener.clearColor(pieces.get(i), 0);
			} else {
				TouchHighlightListener.clearColor(pieces.get(i), 0x55000000);
			}
		}
	}
	
	/**
	 * shows a lock image on the piece layout. fills up the pieceLocks map
	 * @param pieceLayout
	 * @param mlvl
	 */
	private void showLock(FrameLayout pieceLayout, MultiPieceLevel mlvl) {
		if (!pieceLocks.containsKey(mlvl)) {
			int lockHeight = (int) (GameUtils.screenShortSide * 0.25);
			int lockWidth = GameUtils.scaledWidth(getResources(),lockHeight,
				R.drawable.lock_orange_89x111);

			int _margin = (int) (GameUtils.screenShortSide * 0.01);
			ImageView lockImage = new ImageView(getContext());
			lockImage.setImageResource(R.drawable.lock_orange_89x111);

			FrameLayout.LayoutParams ll = new FrameLayout.LayoutParams(
					lockWidth, lockHeight, Gravity.CENTER_HORIZONTAL
							| Gravity.CENTER_VERTICAL);
			ll.setMargins(_margin, 0, 0, 0);
			lockImage.setLayoutParams(ll);
			pieceLayout.addView(lockImage);
			pieceLocks.put(mlvl, lockImage);
		}
		pieceLocks.get(mlvl).setVisibility(View.VISIBLE);
	}
	
	/**
	 * hide a lock image
	 * 
	 * @param mlvl
	 */
	private void hideLock(MultiPieceLevel mlvl) {
		if (pieceLocks.containsKey(mlvl)) {
			pieceLocks.get(mlvl).setVisibility(View.GONE);
		}
	}
	/**
	 * prerequisite pieceLocks and pieceLayouts have to be set
	 */
	private void updateState(List<ImageButton> pieces) {
		final Context cx = getContext();
		Set<MultiPieceLevel> unlocked = PurchaseStore.getUnlockedPieces(cx);
		final int size = pieces.size();
		for (int i = 0; i < size; i++) {
			final MultiPieceLevel mlvl = (MultiPieceLevel)pieces.get(i).getTag();
			if (unlocked.contains(mlvl)) {
				hideLock(mlvl);
				attachPieceTouch(pieces.get(i));
			} else {
				showLock(pieceLayouts.get(i), mlvl);
				attachPurchaseTouch(pieces.get(i));
			}
		}
	}
	
	
	/**
	 * Posted to the handler so the store write and view updates run on the thread that created it
	 * in onCreateView. The purchase is written only if not already set, keeping any stored
	 * purchase date.
	 */
	private void onPurchaseGranted() {
		handler.post(
				new Runnable() {
					public void run() {
						setParentLoading(false);
						final Context cx = getContext();
						if (!PurchaseStore.isPurchased(cx)) {
							PurchaseStore.setPurchased(cx,
									true, new Date());
						}
						updateState(pieces);
						updatePieceLocks();
					}
				}
		
		);
	}
	/**
	 * setPurchased(false) removes both the flag and the date, so the Date passed here is ignored.
	 */
	protected void onPurchaseRevoked() {
		handler.post(
				new Runnable() {
					public void run() {
						setParentLoading(false);
						final Context cx = getContext();
						PurchaseStore.setPurchased(cx, false, new Date());
						// state purchased has changed
						// change state to unpaid
						// check which puzzles are unpaid
						updateState(pieces);
						
						updatePieceLocks();
					}
				}
		
		);

	}
	
	@Override
	public void onDestroyView(){
		super.onDestroyView();
		
		scrollView.removeAllViews();
		if (globalTouchController != null){
			GameUtils.recycleBackground(globalTouchController);
			globalTouchController = null;
		}
		if (backButton != null) {
			GameUtils.recycleBackground(backButton);
			backButton = null;
		}
		// When navigating is false, the fragment is going away without switching screens inside
		// the app, so the music is stopped.
		if (!navigating) {
			SharedMusicPlayer.stop(getContext());
		}
		
		
		// This fragment registered a listener in onRunning, so it releases the manager here.
		PurchaseManager.release();
		
		recyclePieces();
		

		if (clickSound != null) {

			// Reset and release can throw depending on the player's state; errors are ignored so
			// teardown finishes.
			try {
				clickSound.reset();
				clickSound.release();
				clickSound=null;
			} catch (Exception e) {
				
			}
		}
	}

	/**
	 * The key must match the one written in onSaveInstanceState.
	 */
	private void restoreScroll(Bundle savedInstanceState) {
		
		if (savedInstanceState != null) {
			// The saved scroll offset goes into the shared GameUtils.selectorScrollX, which
			// onRunning then applies to the scroll view.
			GameUtils.selectorScrollX = savedInstanceState
					.getInt("horizontalScrollBar.getScrollX");
		}

		
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				com.calnedor.puzzleforchildren.R.layout.activity_whole_piece,
				container, false);
		myFragmentView = view;
		// The counter and flags are reset on each view creation because the fragment instance can
		// outlive its view.
		nviews = 0;
		allTouchedViews = new View[4];
		navigating = false;
		
		scrollView = view
				.findViewById(R.id.swipehorScroll);

		// Slot 0. setupBackButton takes slot 1 and buildDialog takes slots 2 and 3.
		allTouchedViews[nviews++] = scrollView;
		
		lifecycleTracker = new FocusStateTracker(this);
		clickable = true;
		purchaseEnabled = new AtomicBoolean(true);

		globalTouchController = view
				.findViewById(R.id.container);

		BitmapDrawable bg = GameUtils.loadScaledDrawable(getResources(),
				R.drawable.iphone5_menu_background_2);

		GameUtils.applyBackground(globalTouchController, bg);
		
		firstScrollPending = new AtomicBoolean(true);
		
		// Needs scrollView and myFragmentView set first, and must run before setupBackButton:
		// setScrollEnabled below touches both the scroll view and the back button.
		setupPieces();
		
		setupBackButton();
		handler = new Handler();
		
		setParentLoading(false);
		//enable scrolling
		setScrollEnabled(true);
		
		restoreScroll(savedInstanceState);
		
		// The gate gets the touched-views array before the dialog buttons are added, and
		// buildDialog fills their slots later.
		gate = new GlobalTouchController.ViewArrayTouchController();
		gate.setViews(allTouchedViews);
		globalTouchController.setTouchController(gate);
		//while starting we never want to click immediately.
		gate.setEnabled(false);
		
		handler.postDelayed(
				new Runnable() {

					@Override
					public void run() {
						//enable gate after a while
						gate.setEnabled(true);
					}
				},300
		);

		return myFragmentView;
	}
	private static boolean isLastIndex(int _size, int _lastIndex){
		if (_lastIndex == _size-1){
			return true;
		} else {
			return false;
		}
	}
	private static boolean isFirstIndex(int _firstIndex){
		return _firstIndex == 0;
	}

	private void setupPieces() {
		
		final Resources res = getResources();
		
		pieces = new ArrayList<ImageButton>();
		pieceLayouts = new ArrayList<FrameLayout>();
		pieceLocks = new HashMap<MultiPieceLevel, View>();

		
		// pieceHeight comes from the 410 design height, and the width keeps the 536:410
		// proportions of the cover art.
		final int pieceHeight = GameUtils.toScaledHeight(410);

		// piece ratio is 536/410

		final int pieceWidth = GameUtils.scaleValue(pieceHeight,
				410.0f, 536.0f);

		// Neighbouring pieces are placed closer together by one sixth of a piece width.
		float overlap = ((float)pieceWidth)/6.0f;

		//set padding left and padding right so that both have center aligned in scroll view
		final int padding = (int)( (((float)( GameUtils.screenLongSide - pieceWidth)) / 2.0f) - overlap + (float)0.5);
		
		LinearLayout.LayoutParams coverViewParams = new LinearLayout.LayoutParams(
				pieceWidth, pieceHeight);

		
		
		
		LinearLayout selectorParent = myFragmentView
				.findViewById(R.id.whole_piece_sel_parent);

		final MultiPieceLevel[] mpl = MultiPieceLevel.values();
		final int length = mpl.length;
		
		pieceDrawables = new BitmapDrawable[length];
		
		int index=0;
		for (MultiPieceLevel mlvl : mpl) {
			FrameLayout.LayoutParams pieceLayout = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			
			FrameLayout l = new FrameLayout(
					getContext());
			// The first layout gets half the padding plus the overlap plus 0.5% of the long side.
			// With the numbers above, that is 141.5 + 89.3 + 6 + 0.5, which truncates to 237. The
			// last layout also gets right padding (padding + overlap, so 373), so it can scroll to
			// the middle.
			if (isFirstIndex(index)){
				l.setPadding((int)(padding*0.5f+overlap+(int)(GameUtils.screenLongSide*0.005f)+0.5f),0, 0, 0);
			} else
			if (isLastIndex(length,index)){
				l.setPadding(padding, 0, (int)(padding+overlap+0.5f), 0);
				
			} else {
				l.setPadding(padding, 0, 0, 0);
			}
			l.setLayoutParams(pieceLayout);

			BitmapDrawable drawable = GameUtils.loadScaledDrawable(
					res,
					mlvl.iconRes);
			
			// Kept by index so recyclePieces can recycle every cover bitmap in onDestroyView.
			pieceDrawables[index] = drawable;
			
			ImageButton coverTextures = new ImageButton(
					getContext());
			// The tag carries the level; updateState, updatePieceLocks and the tap handler all
			// read it back.
			coverTextures.setTag(mlvl);
			GameUtils.applyBackground(coverTextures,
					drawable);
			coverTextures.setLayoutParams(coverViewParams);
			
			
			l.addView(coverTextures);

			selectorParent.addView(l);

			pieces.add(coverTextures);
			pieceLayouts.add(l);
			
			index++;

		}
		
		

		scrollView.setTapListener(new TouchEventListener() {

			@Override
			public void onTouchDown(MotionEvent event) {

				Rect piece;
				piece = new Rect();
				
				for (ImageButton view : pieces){
					// fetch global coordinates
					// so that we do not have to worry if the scroll view is changed
					view.getGlobalVisibleRect(piece);
					
					// Shifting the event by the piece's global top-left makes its coordinates
					// relative to that button. The shift is undone after each dispatch so the next
					// piece and the caller see the original event.
					float dx = -piece.left;
					float dy = -piece.top;
					
					event.offsetLocation(dx, dy);
					view.dispatchTouchEvent(event);
					event.offsetLocation(-dx, -dy);
				}
			}

			
			@Override
			public void onTouchUp(MotionEvent event) {

				
				// The same event object is sent to every piece as ACTION_CANCEL, then its original
				// action is put back for the caller.
				final int action = event.getActionMasked();
				event.setAction(MotionEvent.ACTION_CANCEL);
				for (ImageButton view : pieces){
					view.dispatchTouchEvent(event);
				}
				event.setAction(action);
				
			
			}
		});
		
		
		updateState(pieces);
		
		return;
	}
	
	private void attachPieceTouch(ImageButton _opener){
		_opener.setOnTouchListener(createPieceTouchListener(_opener));
	}
	
	private void attachPurchaseTouch(ImageButton _opener){
		TouchHighlightListener tl = createPieceTouchListener(_opener);
		// The restore colour equals the locked tint from updatePieceLocks, so releasing a press
		// returns a locked piece to its dark state instead of clearing it.
		tl.setRestoreColor(0x55000000);
		tl.setPressColor(0x99000000);
		_opener.setOnTouchListener(tl);
	}
	
	private TouchHighlightListener createPieceTouchListener(final ImageButton button){
		TouchHighlightListener tl = new TouchHighlightListener(){

			@Override
			public void onTap() {
				if (button.getTag()!=null && button.getTag() instanceof MultiPieceLevel){
					
					// The unlocked set is checked at tap time, not when the listener was attached,
					// so a piece attached as locked opens once the purchase is stored.
					Set<MultiPieceLevel> unlocked = PurchaseStore.getUnlockedPieces(WholePieceFragment.this.getContext());
					
					final MultiPieceLevel mlvl = (MultiPieceLevel)button.getTag();
					
					if (unlocked.contains(mlvl)){
						//open only in case that the click is allowed
						//otherwise ignore the click.
						
						if (isClickable()){
							clickSound = GameUtils.playOnce(getContext(), R.raw.buttonclick);
							openPuzzle(mlvl);
						}
					} else {
						// Locked pieces play the sound and try the dialog on every tap; they are
						// not limited by isClickable.
						clickSound = GameUtils.playOnce(getContext(), R.raw.buttonclick);
						showPurchaseDialog();
					}
					
					
				}
			}
			
		};
		tl.setLongPressEnabled(true);
		return tl;
	}
	
	private void openPuzzle(MultiPieceLevel mlvl) {
		// The scroll offset is stored in GameUtils so that returning to this screen restores it
		// through onRunning.
		navigating = true;
		GameUtils.selectorScrollX = scrollView
				.getScrollX();
		ParentActivity act = this.getParentActivity();
		if (act!= null){
			act.showMultiPiecePuzzle(mlvl);
		}
	}

	private void setupBackButton() {

		backButton = myFragmentView
				.findViewById(R.id.whole_piece_backbutton);
		BitmapDrawable bg = GameUtils
				.loadScaledDrawable(getResources(),
						R.drawable.back_button_big_lightblue_2);

		GameUtils.applyBackground(backButton, bg);

		int _h = GameUtils.toScaledHeight(72);
		int _w = GameUtils.toScaledWidth(94);

		int _margin = GameUtils.toWidthPx(14);
		int _margin_top = GameUtils.toHeightPx(564);

		FrameLayout.LayoutParams backButtonParam = new FrameLayout.LayoutParams(_w, _h,
				Gravity.TOP | Gravity.START);
		backButtonParam.setMargins(_margin, _margin_top, 0, 0);

		backButton.setLayoutParams(backButtonParam);

		TouchHighlightListener thl = new TouchHighlightListener() {

			@Override
			public void onTap() {

				clickSound = GameUtils.playOnce(getContext(), R.raw.buttonclick);
				backButton.bringToFront();
				backButton.invalidate();
				openPuzzleSelector();

			}
		};

		// Slot 1 of the touch gate's views.
		allTouchedViews[nviews++] = backButton;
		
		backButton.setOnTouchListener(thl);

	}

	private void openPuzzleSelector() {
		navigating = true;
		final ParentActivity act = this.getParentActivity();
		if (act!= null) {
		act.showScreen(
				ScreenType.PuzzleTypeSelector, 0);}
	}

	@Override
	public void onPause(){
		super.onPause();

		lifecycleTracker.transition(FocusState.pause);

		// Music is paused only when not navigating inside the app; isDestroyed is a further condition from
		// BaseFragment.
		if (!navigating && !this.isDestroyed()) {
			// Shown only when the dialog has been built, because noButton and yesButton stay null
			// until buildDialog.
			SharedMusicPlayer.pause(getContext());
		}

	}

	private void setScrollEnabled(boolean state) {
		scrollView.setClickable(state);
		backButton.setClickable(state);
	}

	@Override
	public View getContentView(){

		return myFragmentView;
	}

	/**
	 * Relies on buildDialog having run; the callers are reached only after showPurchaseDialog.
	 */
	private void setPurchaseButtonsEnabled(boolean state) {
		noButton.setClickable(state);
		yesButton.setClickable(state);
	}

	@Override
	public void onResume(){
		super.onResume();
		
		lifecycleTracker.transition(FocusState.onresume_running);
		
	}

	private AtomicBoolean firstScrollPending;
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		//save the scroll position
		if (firstScrollPending.get()) {
			Log.d("eee","hor x onsave first time use util.scroll "+GameUtils.selectorScrollX);
			outState.putInt("horizontalScrollBar.getScrollX",
					GameUtils.selectorScrollX);
		} else {
			Log.d("eee","hor x onsave use scrollView.getScrollX"+scrollView.getScrollX());
			outState.putInt("horizontalScrollBar.getScrollX",
					scrollView.getScrollX());
		}
		super.onSaveInstanceState(outState);
	}

	
	/**
	 * Called through FocusListener when the tracker reaches its running state. Each call
	 * re-registers a purchase listener with PurchaseManager.
	 */
	@Override
	public void onRunning() {
		//restore the scroll when the activity resumes
		if (firstScrollPending.get()) {
			// Posted so the scroll runs after layout. The pending flag is cleared only if the
			// tracker is not paused, so a paused attempt is retried on the next onRunning.
			scrollView.post(new Runnable()
			{
			    public void run()
			    {
			    	if (!lifecycleTracker.isPaused()){
			    		scrollView.scrollTo(GameUtils.selectorScrollX, 0);
			    		firstScrollPending.set(false);
			    	}
			    }
			});
			
		}
		
		setParentLoading(false);

		updatePieceLocks();
		SharedMusicPlayer.play(getContext());

		WeakPurchaseCallback callback = new WeakPurchaseCallback(this);
		PurchaseManager.init(getContext(),callback);

	
	}
	
	/**
	 * Static with a WeakReference, so the listener held by PurchaseManager does not keep the
	 * fragment alive; a callback after collection does nothing.
	 */
	private static class WeakPurchaseCallback extends PurchaseListener {
		private WeakReference<WholePieceFragment> activityRef;

		public WeakPurchaseCallback(WholePieceFragment activity) {

			this.activityRef = new WeakReference<WholePieceFragment>(activity);
		}
		
		@Override
		public void onRevoked(){
			WholePieceFragment mainActivity = activityRef.get();
			if (mainActivity != null) {
				mainActivity.onPurchaseRevoked();
			}

		}

		@Override
		public void onGranted(){
			WholePieceFragment mainActivity = activityRef.get();
			if (mainActivity != null) {
				
				mainActivity.onPurchaseGranted();
			}

		}

	}
	
	
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	
		if (hasFocus) {
			lifecycleTracker.transition(FocusState.onWindowFocusChangedFocused);
			
		} else {
			lifecycleTracker.transition(FocusState.onWindowFocusChangedNotFocused);
			
		}

	}
	
	/**
	 * The null check makes this build only once, which also keeps the no and yes buttons from
	 * being added past the four-slot array. Sizes follow the dialog height, which is 80% of the
	 * short side: header 25%, price text 12% with the font at 70% of that, buttons 39% with a 20%
	 * gap.
	 */
	private void buildDialog() {

		if (purchaseDialog == null) {
			purchaseDialog = myFragmentView
					.findViewById(R.id.purchase_layout);

			int _dialogHeight = (int) ((GameUtils.screenShortSide * 0.8));

			int _dialogWidth = GameUtils.scaledWidth(getResources(),
					_dialogHeight, R.drawable.popup_new_background_897x577);
			int _relativeGap1 = (int) (_dialogHeight * 0.02);

			View relativeBack = myFragmentView
					.findViewById(R.id.purchase_main_box);

			FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
					_dialogWidth, _dialogHeight, Gravity.CENTER);

			View purchTemp;

			relativeBack.setLayoutParams(fl);

			int _headerHeight = (int) ((_dialogHeight) * 0.25);
			int _headerTopMargin = (int) (_dialogHeight * 0.095);
			int _headerBottomMargin = (int) (_dialogHeight * 0.03);
			// ratio 154/839
			int _headerWidth = GameUtils.scaledWidth(getResources(),
					_headerHeight, R.drawable.unlock_headline_839x154);

			View cText = myFragmentView
					.findViewById(R.id.purchase_text_header);
			
			LinearLayout.LayoutParams relativeParams = new LinearLayout.LayoutParams(
					_headerWidth, _headerHeight);
			relativeParams.gravity = Gravity.CENTER_HORIZONTAL;

			relativeParams.setMargins(0, _headerTopMargin, 0,
					_headerBottomMargin);
			cText.setLayoutParams(relativeParams);

			int _priceTextHeight = (int) ((_dialogHeight) * 0.12);

			TextView priceText = myFragmentView
					.findViewById(R.id.purchase_price_text);
			priceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, _priceTextHeight * 0.7f);
			priceText.setTypeface(GameUtils.getTypeface());

			LinearLayout.LayoutParams priceParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, _priceTextHeight);
			priceParams.gravity = Gravity.CENTER_HORIZONTAL;
			priceText.setLayoutParams(priceParams);

			purchTemp = myFragmentView
					.findViewById(R.id.purchase_button_parent);

			LinearLayout.LayoutParams purchaseTextParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			purchaseTextParams.gravity = Gravity.CENTER_HORIZONTAL;

			purchaseTextParams
					.setMargins(0, _relativeGap1, 0, 0);
			purchTemp.setLayoutParams(purchaseTextParams);

			int _buttonHeight = (int) ((_dialogHeight) * 0.39);

			int _buttonWidth = GameUtils.scaledWidth(getResources(),
					_buttonHeight, R.drawable.unlock_no_175x224);

			noButton = myFragmentView
					.findViewById(R.id.purchase_no_button);
			TouchHighlightListener noButtonTl = new TouchHighlightListener(true) {

				@Override
				public void onTap() {
					hidePurchaseDialog();

				}
			};

			noButton.setOnTouchListener(noButtonTl);

			LinearLayout.LayoutParams purchaseButtonParams = new LinearLayout.LayoutParams(
					_buttonWidth, _buttonHeight);

			int _purchaseButtonGap = (int) (_dialogHeight * 0.2);
			purchaseButtonParams.setMargins(0, 0, _purchaseButtonGap, 0);
			noButton.setLayoutParams(purchaseButtonParams);

			yesButton = myFragmentView
					.findViewById(R.id.purchase_yes_button);

			LinearLayout.LayoutParams yesParams = new LinearLayout.LayoutParams(
					_buttonWidth, _buttonHeight);

			yesButton.setLayoutParams(yesParams);

			TouchHighlightListener yesButtonTl = new TouchHighlightListener(true) {

				@Override
				public void onTap() {
					confirmPurchase();

				}
			};

			yesButton.setOnTouchListener(yesButtonTl);

			allTouchedViews[nviews++] = noButton;
			allTouchedViews[nviews++] = yesButton;
			
			
		}
	}
	
	/**
	 * Whether or not the launch happened, scrolling is re-enabled and the dialog buttons are
	 * disabled at the end. The dialog is hidden only when PurchaseManager was ready.
	 */
	public void confirmPurchase() {
		updatePieceLocks();
		purchaseEnabled.set(false);

		setScrollEnabled(false);

		if (PurchaseManager.isReady()) {

			try {
				Log.d("purchase","is initated");

				setParentLoading(true);
				// disable menu when loading

				//start a purchase with the parent activity
				final ParentActivity act = this.getParentActivity();
				if (act != null) {
					// The launch needs the parent activity; without it, the loading state set just
					// before is cleared again.
					PurchaseManager.launchPurchase(act);
				} else {
					setParentLoading(false);
					Log.e("pmanager error", "Quizview mangager is null 2");
				}

			} catch (Exception e) {
				setParentLoading(false);
				e.printStackTrace();
			}
			
			purchaseDialog.setVisibility(View.GONE);
		}

		purchaseEnabled.set(true);
		setScrollEnabled(true);
		setPurchaseButtonsEnabled(false);

	}

	public void hidePurchaseDialog() {
		updatePieceLocks();
		purchaseDialog.setVisibility(View.GONE);
		setScrollEnabled(true);
		setPurchaseButtonsEnabled(false);

	}

	private void showPurchaseDialog() {
		// When the manager is not ready, the tap is ignored and no dialog appears.
		if (!PurchaseManager.isReady()){
			Log.d("purchase", "showPurchaseDialog: Not initiated. Will return");
			return;
		}
		buildDialog();
		String price = PurchaseManager.getPrice();

		// The price is replaced only when it is non-empty, otherwise the layout's existing text
		// stays.
		if (price != null && price.length() > 0) {
			TextView tvPrice = myFragmentView.findViewById(R.id.purchase_price_text);
			tvPrice.setText(price);
		}
		
		purchaseDialog.setVisibility(View.VISIBLE);
		setPurchaseButtonsEnabled(true);
		setScrollEnabled(false);
	}

}
