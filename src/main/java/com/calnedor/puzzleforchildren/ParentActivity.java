/*
 * Hosts each screen as a fragment in one container and switches them with slide animations; a
 * switch requested while the FocusStateTracker reports paused is kept and shown from onRunning.
 * Touches bypass the normal window dispatch and go straight to the current fragment's content
 * view, and an up is dropped when its pointer went down before the last switch, tracked by a
 * generation counter. A background timer keeps re-hiding the system UI, the back key is ignored,
 * and coming back after the idle timer has expired restarts the app.
 */
package com.calnedor.puzzleforchildren;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.puzzle.ui.MultiPieceLevel;
import app.puzzle.ui.ScreenType;
import app.puzzle.ui.WholePieceLevel;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class ParentActivity extends FragmentActivity implements FocusStateTracker.FocusListener {
    private FragmentManager fragmentManager;
    private Timer hideUiTimer;
    private Runnable hideUiRunnable;
    private Handler uiHandler;
    /**
     * Generation number raised by each shown fragment; pointers are stamped with it on down and
     * checked on up. Saved across recreation.
     */
    private int fragmentChangeCounter;

    /**
     * While true, leaving the app does not start the idle timer.
     */
    private AtomicBoolean purchasing;

    private FocusStateTracker focusTracker;
    /**
     * True until the first fragment is added; later switches replace instead of add.
     */
    private boolean firstFragment;
    private boolean pendingFragmentOnResume;
    private IdleTimer idleTimer;
    private SparseIntArray pointerFragmentIds;
    private BaseFragment currentFragment;
    /**
     * Direction replayed by showPendingFragment; it is not saved in the instance state, so after
     * recreation it starts at 0.
     */
    private int pendingDirection;

    /**
     * Shows the fragment whose display was deferred while the activity was paused.
     */
    private void showPendingFragment() {
        // If the tracker still reports paused, showFragment defers again and sets this flag back
        // to true.
        if (pendingFragmentOnResume) {
            Log.d("fcrash", "running doNextRoundInQuiz() in doOnresumeFragments: since createAnimationOrRewardOnResume " + pendingFragmentOnResume);
            pendingFragmentOnResume = false;
            showFragment(currentFragment,pendingDirection);
        } else {
            Log.d("fcrash", "WILL NOT run doNextRoundInQuiz() in doOnresumeFragments: since createAnimationOrRewardOnResume " + pendingFragmentOnResume);

        }
    }

    private void cancelHideUiTimer() {
        // Timer.cancel stops its background thread, so no further hide tasks are posted.
        if (hideUiTimer != null) {
            hideUiTimer.cancel();
            hideUiTimer = null;
            hideUiRunnable = null;
        }
    }

    /**
     * Sets the slide animations of the transaction for the given direction.
     */
    private void setFragmentAnimation(FragmentTransaction fragmentTransaction, int directionMode) {
        // 0 uses the right-hand slides and 1 the left-hand ones; any other value, such as the 2
        // used for the splash screen, leaves the transaction without custom animations.
        if (directionMode == 0)
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right,
                    R.anim.slide_out_right);
        if (directionMode == 1)
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_left,
                    R.anim.slide_out_left);
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void lockOrientation() {
        // Locks whichever landscape side the device is in now, so the screen does not flip to the
        // other side.
        int orientation = GameUtils.isReverseLandscape(((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation()) ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        GameUtils.requestedOrientation = orientation;
        setRequestedOrientation(orientation);
    }

    private void loadFont() {
        Typeface typeface = Typeface.createFromAsset(getAssets(), "mtbold.ttf");
        GameUtils.setTypeface(typeface);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void startHideUiTimer() {
        // Created on the calling thread, the main thread when reached from onCreate, so posted
        // runnables run where window calls are allowed.
        if (uiHandler == null)
            uiHandler = new Handler();
        hideUiRunnable = new Runnable() {
            @Override
            public void run() {
                GameUtils.hideSystemUi(getWindow());
            }
        };
        hideUiTimer = new Timer();
        TimerTask hideUiTask = new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the Timer's own thread, so it only posts; removing first
                // keeps at most one hide pending.
                uiHandler.removeCallbacks(hideUiRunnable);
                uiHandler.postDelayed(hideUiRunnable, 0L);
            }
        };
        // First hide five seconds after start, then every five seconds.
        hideUiTimer.scheduleAtFixedRate(hideUiTask, 5000L, 5000L);
    }

    /**
     * Shows the given fragment, or defers it until resume while paused.
     */private void showFragment(BaseFragment fragment, int direction){
        // The fragment and direction are saved before the pause check so showPendingFragment can show
        // them later.
        this.currentFragment=fragment;
        pendingDirection=direction;
        if (!focusTracker.isPaused()) {
            Log.d("fcrash","not paused");
            currentFragment.attachActivity(this);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        setFragmentAnimation(fragmentTransaction, direction);
            // The container is empty the first time, so add is used; afterwards replace removes
            // the old fragment shown under the same tag.
            if (firstFragment) {
                firstFragment = false;
                fragmentTransaction.add(R.id.quiz_zoom_in_view, currentFragment,"FragID");
            } else {
                fragmentTransaction.replace(R.id.quiz_zoom_in_view, currentFragment,"FragID");
            }

        // Raised before the commit, which makes each pointer pressed under the old fragment stale,
        // so its up is dropped.
        fragmentChangeCounter++;
        Log.d("peoo", "fragmentCounter = " + fragmentChangeCounter);

            fragmentTransaction.commit();

            // Runs the transaction now rather than on a later loop pass, so the new fragment is
            // attached when this method returns.
            fragmentManager.executePendingTransactions();


    }else{
        Log.d("fcrash","is puase dont start fragment");
        pendingFragmentOnResume=true;
    }

    }
    public void setPurchasing(boolean b){
        purchasing.set(b);
    }
    /**
     * Shows a fragment specified by type with a direction
     */public void showScreen(ScreenType type,int direction){
        showFragment(ScreenType.create(type),direction);
    }

    public void showMultiPiecePuzzle(MultiPieceLevel level){
        // The level is set before showFragment so it is in place when the fragment attaches;
        // direction 1 selects the left-hand slides.
        MultiPieceFragment fragment=(MultiPieceFragment)ScreenType.create(ScreenType.MultiPiecePuzzle);
        fragment.setLevel(level);
        showFragment(fragment, 1);
    }
    public void showWholePiecePuzzle(WholePieceLevel level){
        WholePiecePuzzleFragment fragment=(WholePiecePuzzleFragment)ScreenType.create(ScreenType.WholePiecePuzzle);
        fragment.setLevel(level);
        showFragment(fragment, 1);
    }


    /**
     * Forwards the touch event to the current fragment's view; an up event is
     * only forwarded when its pointer went down while the same fragment was shown.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // super is never called, so the window's own dispatch does not run, and this method always
        // returns false.
        final int action = ev.getActionMasked();
        int id;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                id = ev.getPointerId(ev.getActionIndex());
                pointerFragmentIds.put(id, fragmentChangeCounter);
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                id = ev.getPointerId(ev.getActionIndex());
                // SparseIntArray returns 0 for unknown ids. A finger pressed at counter 3 and
                // lifted after a switch to 4 reads 3, so the up is dropped and its entry stays
                // until that id goes down again.
                if (pointerFragmentIds.get(id) != fragmentChangeCounter) {
                    return false;
                }
                pointerFragmentIds.delete(id);
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves are forwarded without the generation check.
                if (currentFragment != null) {
                    currentFragment.getContentView().dispatchTouchEvent(ev);
                }
                return false;
            case MotionEvent.ACTION_POINTER_DOWN:
                    id = ev.getPointerId(ev.getActionIndex());
                    pointerFragmentIds.put(id, fragmentChangeCounter);
                break;
            // Cancel and any other action never reach the fragment.
            default:
                // don't handle touch event
                return false;
        }

        if (currentFragment != null) {
            currentFragment.getContentView().dispatchTouchEvent(ev);
        }
        return false;
    }

    @Override
    protected void  onActivityResult (int requestCode, int resultCode, Intent data){
        // Results go only to these three fragment types; super is not called.
        if(currentFragment!=null &&
                (currentFragment instanceof SplashFragment || currentFragment instanceof WholePieceFragment
                        || currentFragment instanceof RewardFragment)){
                currentFragment.onActivityResult(requestCode,resultCode,data);
        }
    }
    @Override
    public void onBackPressed() {
        //disables the back button
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("peoo", "oncreate i parent");
        // Failing to inflate the layout ends the process instead of continuing without views.
        try {
            setContentView(R.layout.quiz_view);
        } catch (RuntimeException e) {
            Log.e("crash", "Probably started in pause mode ", e);
            GameUtils.killAppProcess();
        }
        idleTimer=new IdleTimer();
        final FrameLayout container = findViewById(R.id.container);
        GameUtils.initResourceUriPrefix(this);
        PurchaseStore.initDefaults(this,false);
        PurchaseStore.incrementTimesStarted(this);
        loadFont();
        startHideUiTimer();
        purchasing=new AtomicBoolean(false);
        focusTracker = new FocusStateTracker(this);
        pointerFragmentIds=new SparseIntArray();
        fragmentManager = getSupportFragmentManager();
        // A saved state with no screen in it yet starts over like a first start.
        if (savedInstanceState == null || fragmentManager.findFragmentByTag("FragID") == null) {
            this.fragmentChangeCounter =0;
            this.firstFragment=true;
            this.pendingFragmentOnResume=false;
            // Waits for layout so the container has its real size before the screen size is set
            // and the first screen is built.
            container.getViewTreeObserver().addOnGlobalLayoutListener(new android.view.ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    Log.d("Log", "Height: " + container.getHeight() + ", width "
                            + container.getWidth());
                    GameUtils.initScreenSize(ParentActivity.this,container.getWidth(),container.getHeight());
                    // Posted so the splash screen is shown after the current layout pass rather
                    // than inside the listener; direction 2 means no animation.
                    container.post(new Runnable() {
                        @Override
                        public void run() {
                            showScreen(ScreenType.SplashView,2);
                        }
                    });

                    // Removed after the first call so the splash screen is shown only once.
                    if (container.getViewTreeObserver().isAlive())
                        container.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                }
            });

        }else{
            // Continues counting from the saved generation; pointerFragmentIds starts empty.
            this.fragmentChangeCounter=savedInstanceState.getInt("fragmentChangeCounter");
            // The restored container already holds a fragment, so the next switch replaces it.
            this.firstFragment=false;
            this.pendingFragmentOnResume=savedInstanceState.getBoolean("createAnimationOrRewardOnResume");
            // On restore, the fragment is found by the tag it was shown under.
            currentFragment=(BaseFragment)fragmentManager.findFragmentByTag("FragID");
            currentFragment.attachActivity(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the background timer so nothing keeps posting hide requests for this window.
        cancelHideUiTimer();
        fragmentManager = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pause, resume and focus changes are all reported to the tracker, whose paused state
        // decides whether a switch is shown or deferred.
        focusTracker.transition(FocusStateTracker.FocusState.pause);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("restart", "ParentFragment onresume");
        focusTracker.transition(FocusStateTracker.FocusState.onresume_running);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read in onCreate's restore branch.
        outState.putInt("fragmentChangeCounter", fragmentChangeCounter);
        outState.putBoolean("createAnimationOrRewardOnResume", pendingFragmentOnResume);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onUserLeaveHint(){
        super.onUserLeaveHint();
        // Leaving while finishing or purchasing resets the timer instead, so that time does not
        // count as idle.
        if (!this.isFinishing()  && !purchasing.get()) {
            idleTimer.start();
            Log.d("powerdown", "root onUserLeaveHint start non foucused timer");
        } else {
            idleTimer.reset();
            Log.d("powerdown", "root onUserLeaveHint isfinishing() or purchasing");
        }



    }

    @Override
    public void onWindowFocusChanged(boolean isFocused) {
        super.onWindowFocusChanged(isFocused);
        focusTracker.transition(isFocused ? FocusStateTracker.FocusState.onWindowFocusChangedFocused : FocusStateTracker.FocusState.onWindowFocusChangedNotFocused);

        if(currentFragment!=null)
            currentFragment.onWindowFocusChanged(isFocused);

    }

    @Override
    public void onRunning() {
        // Past the idle limit the app restarts and nothing else here runs.
        if(idleTimer.isExpired()){
            GameUtils.restartApp(this);
            return;
        }
        idleTimer.reset();
        Log.d("restart","Parent doOnResume");
        GameUtils.hideSystemUi(this.getWindow());
        lockOrientation();
        // Shows any switch that was deferred while paused.
        showPendingFragment();
    }


}
