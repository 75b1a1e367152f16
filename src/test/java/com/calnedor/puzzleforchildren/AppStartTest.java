package com.calnedor.puzzleforchildren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @After
    public void close() {
        App.closeAll();
    }

    @Test
    public void theAppStartsAtTheSplashSizedToItsScreen() {
        App app = new App();
        assertTrue(String.valueOf(app.screen()), app.screen() instanceof SplashFragment);
        assertEquals(1136, GameUtils.screenLongSide);
        assertEquals(640, GameUtils.screenShortSide);
    }

    @Test
    public void playLeadsToThePuzzleTypeScreen() {
        App app = new App();
        App.idle(4000);
        app.tap(app.screen(SplashFragment.class).playButton);
        App.idle(500);
        assertTrue(String.valueOf(app.screen()), app.screen() instanceof SelectionFragment);
    }
}
