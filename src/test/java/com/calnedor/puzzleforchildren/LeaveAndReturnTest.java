/*
 * Checks what the activity does when the user leaves and comes back. A short absence resumes where
 * it was. An absence of more than ten seconds starts ParentActivity again and finishes the current
 * activity. A screen change asked for while paused shows only after resume. Each test drives its
 * own App through Robolectric's lifecycle controller, and the @After closes all of them.
 */
package com.calnedor.puzzleforchildren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.puzzle.ui.ScreenType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LeaveAndReturnTest {
    @After
    public void close() {
        App.closeAll();
    }


    /**
     * Runs the full leave sequence, then waits with a real sleep rather than a simulated clock,
     * then runs the return sequence and idles 100 ms so work posted during resume runs.
     */
    private static void leaveAndReturn(App app, long awayMillis) throws InterruptedException {
        app.controller.userLeaving().pause().stop();
        Thread.sleep(awayMillis);
        app.controller.restart().start().resume();
        App.idle(100);
    }

    @Test
    public void leavingForMoreThanTenSecondsRestartsAtTheSplash() throws InterruptedException {
        App app = new App();
        App.idle(4000);
        leaveAndReturn(app, 1000);
        assertFalse(app.activity().isFinishing());
        assertNull(shadowOf(app.activity()).getNextStartedActivity());

        // 10_100 ms is just past ten seconds, while the 1000 ms absence above must not cause a
        // restart.
        leaveAndReturn(app, 10_100);
        Intent restart = shadowOf(app.activity()).getNextStartedActivity();
        assertEquals(ParentActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(app.activity().isFinishing());
    }

    @Test
    public void aScreenSwitchMadeWhilePausedIsShownOnReturn() {
        App app = new App();
        App.idle(4000);
        // The switch is requested while paused, and the assertion after idling shows it is held
        // back until resume.
        app.controller.pause();
        app.activity().showScreen(ScreenType.PuzzleTypeSelector, 1);
        App.idle(100);
        assertTrue(app.screen() instanceof SplashFragment);
        app.controller.resume();
        App.idle(100);
        assertTrue(String.valueOf(app.screen()), app.screen() instanceof SelectionFragment);
    }
}
