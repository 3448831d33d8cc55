package com.zalnevio.psms.medanmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Audio253256 opened from the launcher: one test per job of the screen (ScreenJobs), and Up.
@RunWith(RobolectricTestRunner.class)
public class Audio253256Test extends ScreenJobs {
    public Audio253256Test() {
        super(Audio253256.class);
    }

    /**
     * Home starts MainActivity and finishes this screen, so it does not stay on the back stack.
     */
    @Test
    public void upReturnsToTheLauncher() throws Exception {
        open();
        menu(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
