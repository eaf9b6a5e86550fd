/*
 * Measures UAspectFrameLayout under Robolectric screen qualifiers and checks the sizes it settles
 * on. In full mode the ratio is turned to match the screen's orientation and the layout may grow
 * past the size it was given. In ORIGIN mode it collapses to its padding until a ratio is set,
 * then takes the whole container.
 */
package com.selvalio.ulive.widget;

import static org.junit.Assert.assertEquals;

import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * At mdpi one dp is one pixel, so the screen is 320x480 portrait unless a test overrides it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public class UAspectFrameLayoutTest {

    private static int[] measure(UAspectFrameLayout layout, int width, int height) {
        return measure(layout, width, height, MeasureSpec.EXACTLY);
    }

    private static int[] measure(UAspectFrameLayout layout, int width, int height, int mode) {
        layout.measure(MeasureSpec.makeMeasureSpec(width, mode), MeasureSpec.makeMeasureSpec(height, mode));
        return new int[]{layout.getMeasuredWidth(), layout.getMeasuredHeight()};
    }

    @Test
    public void fullModeFillsThePortraitScreenWithTheRatioTurnedUpright() {
        UAspectFrameLayout layout = new UAspectFrameLayout(RuntimeEnvironment.getApplication());
        layout.setAspectRatio(16 / 9f); // turned to 9/16 in portrait
        // screen height 480 * 0.5625 = 270 is narrower than the screen, so the width 320 wins
        assertEquals(320, measure(layout, 320, 480)[0]);
        // 320 / 0.5625 is about 568.9, expected as 568, which is taller than the 480 given.
        assertEquals(568, measure(layout, 320, 480)[1]);
    }

    @Test
    @Config(qualifiers = "w480dp-h320dp-land-mdpi")
    public void fullModeInLandscapeTurnsTheRatioWide() {
        UAspectFrameLayout layout = new UAspectFrameLayout(RuntimeEnvironment.getApplication());
        layout.setAspectRatio(9 / 16f); // turned to 16/9 in landscape
        int[] size = measure(layout, 480, 320);
        // 320 * 16 / 9 is about 568.9, expected as 568: wider than the 480 given, with the height
        // kept at 320.
        assertEquals(568, size[0]);
        assertEquals(320, size[1]);
    }

    @Test
    public void originModeTakesTheWholeContainerOnlyOnceARatioIsSet() {
        UAspectFrameLayout layout = new UAspectFrameLayout(RuntimeEnvironment.getApplication());
        layout.setShowMode(UAspectFrameLayout.Mode.ORIGIN);
        layout.setPadding(10, 10, 10, 10);
        int[] unset = measure(layout, 300, 400, MeasureSpec.AT_MOST);
        assertEquals(20, unset[0]); // an empty frame: its padding only
        assertEquals(20, unset[1]);

        layout.setAspectRatio(0.5f);
        // With the ratio set, the layout fills the full 300x400 rather than a box of ratio 0.5
        // inside it.
        int[] size = measure(layout, 300, 400, MeasureSpec.AT_MOST);
        assertEquals(300, size[0]);
        assertEquals(400, size[1]);
    }
}
