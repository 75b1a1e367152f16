package com.calnedor.puzzleforchildren;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void playLeadsToThePuzzleTypeScreen() {
        App app = new App();
        App.idle(4000);
        app.tap(app.screen(SplashFragment.class).playButton);
        App.idle(500);
        assertTrue(String.valueOf(app.screen()), app.screen() instanceof SelectionFragment);
    }
}
