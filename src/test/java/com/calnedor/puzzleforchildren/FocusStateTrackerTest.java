package com.calnedor.puzzleforchildren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calnedor.puzzleforchildren.FocusStateTracker.FocusState;

import org.junit.Test;

public class FocusStateTrackerTest {
    private int runs;
    private final FocusStateTracker tracker = new FocusStateTracker(() -> runs++);

    @Test
    public void reportsRunningOnlyWhenResumedAndFocusedAgain() {
        tracker.transition(FocusState.onresume_running);
        tracker.transition(FocusState.onWindowFocusChangedFocused);
        assertEquals(1, runs);

        tracker.transition(FocusState.onWindowFocusChangedNotFocused);
        tracker.transition(FocusState.pause);
        assertTrue(tracker.isPaused());
        tracker.transition(FocusState.onresume_running);
        assertFalse(tracker.isPaused());
        assertEquals("resumed without focus is not running", 1, runs);
        tracker.transition(FocusState.onWindowFocusChangedFocused);
        assertEquals(2, runs);

        tracker.transition(FocusState.onWindowFocusChangedNotFocused);
        tracker.transition(FocusState.onWindowFocusChangedFocused);
        assertEquals("a dialog that took focus and gave it back", 3, runs);
    }
}
