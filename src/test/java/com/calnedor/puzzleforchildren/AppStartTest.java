package com.calnedor.puzzleforchildren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Before
    public void media() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    @Test
    public void theAppStartsAtTheSplashSizedToItsScreen() {
        ActivityController<ParentActivity> controller = Robolectric.buildActivity(ParentActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ParentActivity activity = controller.get();
        Fragment shown = activity.getSupportFragmentManager().findFragmentByTag("FragID");
        assertTrue(String.valueOf(shown), shown instanceof SplashFragment);
        assertEquals(1136, GameUtils.screenLongSide);
        assertEquals(640, GameUtils.screenShortSide);
    }
}
