/*
 * Checks, on a 1080 by 1704 screen, that coordinates from a 1136 by 640 design grid scale to real
 * pixels separately on each axis, and that drawables are sized from one side at their own
 * proportions. initScreenSize runs first and sets the static screen sides that the later
 * assertions read.
 */
package com.calnedor.puzzleforchildren;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameUtilsTest {

    @Test
    public void designUnitsOfA1136By640ScreenScaleToTheRealScreen() {
        GameUtils.initScreenSize(RuntimeEnvironment.getApplication(), 1080, 1704);
        assertEquals(1704, GameUtils.screenLongSide);
        assertEquals(1080, GameUtils.screenShortSide);
        // Width scales by 1704 / 1136 = 1.5, so 568 becomes 852 below. Height scales by 1080 / 640
        // = 1.6875, so 640 becomes 1080.
        assertEquals(1704, GameUtils.toWidthPx(1136f));
        assertEquals(1080, GameUtils.toHeightPx(640f));
        assertEquals(1080, GameUtils.toScaledHeight(640));
        assertEquals(852, GameUtils.toScaledWidth(568));
        assertEquals(536, GameUtils.scaleValue(410, 410f, 536f));

        Resources res = RuntimeEnvironment.getApplication().getResources();
        // 222 × 89 / 111 = 178 keeps the drawable's proportions at a height of 222; in the same
        // way, 175 × 224 / 175 = 224 below.
        assertEquals("width at the drawable's 89 x 111 aspect ratio", 178,
                GameUtils.scaledWidth(res, 222, R.drawable.lock_orange_89x111));
        assertEquals(224, GameUtils.scaledHeight(res, 175, R.drawable.unlock_no_175x224));
    }
}
